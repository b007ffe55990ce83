package com.valtarel.paid;

import android.content.Context;
import android.os.Bundle;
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
    }
}
