package com.valtarel.paid;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valtarel.util.LocaleHelper;

/**
 * GRIB settings screen: the provider, model, area, times and parameters of a GRIB request, and the
 * Iridium GO connection. GribRequest reads them when a GRIB is asked for.
 */
public class SetSettingsActivity extends PreferenceActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.grib_preferences);
        // A new provider takes its own default model, the one GribRequest reads when none is set.
        findPreference("source").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!newValue.equals(((ListPreference) preference).getValue())) {
                    ((ListPreference) findPreference("model")).setValue(newValue.equals("SailGrib") ? "gfs_050"
                            : newValue.equals("Great_Circle") ? "gfs_0_5" : "GFS");
                }
                return true;
            }
        });
    }
}
