/*
 * Shows the Tacktick settings from an XML resource and labels four list preferences,
 * tacktick_dynamic_1 to tacktick_dynamic_4, with the name of the source each one stores. Each
 * preference holds a string index into the nke_dynamic_source array, which onCreate loads into a
 * static field. onResume sets all four summaries and registers the change listener, onPause
 * removes it, and onSharedPreferenceChanged updates only the summary whose key changed. onCreate
 * must run before onResume, because both the preference fields and the array are assigned there.
 */
package com.valtarel.nmea;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.valtarel.R;
import com.valtarel.util.LocaleHelper;

public class TacktickSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Both fields refer to this activity itself.
     */
    public Activity activity = this;
    public Context context = this;
    public SharedPreferences preferences;
    public ListPreference tacktickDynamic1Preference;
    public ListPreference tacktickDynamic2Preference;
    public ListPreference tacktickDynamic3Preference;
    public ListPreference tacktickDynamic4Preference;
    /**
     * Static, so it is shared by every instance and replaced on each onCreate. Reads in onResume
     * and in the listener depend on it having been loaded.
     */
    public static String[] dynamicSourceNames;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.tacktick_settings_preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        tacktickDynamic1Preference = (ListPreference) this.getPreferenceScreen().findPreference("tacktick_dynamic_1");
        tacktickDynamic2Preference = (ListPreference) this.getPreferenceScreen().findPreference("tacktick_dynamic_2");
        tacktickDynamic3Preference = (ListPreference) this.getPreferenceScreen().findPreference("tacktick_dynamic_3");
        tacktickDynamic4Preference = (ListPreference) this.getPreferenceScreen().findPreference("tacktick_dynamic_4");

        dynamicSourceNames = context.getResources().getStringArray(R.array.nke_dynamic_source);

    }



    @Override
    public void onResume() {
        super.onResume();
        // The stored string is parsed as an index, so "3" shows dynamicSourceNames[3]; when the
        // key is absent, the defaults are "1" to "4". A non-numeric value throws
        // NumberFormatException, and an index past the array's end throws
        // ArrayIndexOutOfBoundsException.
        tacktickDynamic1Preference.setSummary(dynamicSourceNames[Integer.parseInt(preferences.getString("tacktick_dynamic_1", "1"))]);
        tacktickDynamic2Preference.setSummary(dynamicSourceNames[Integer.parseInt(preferences.getString("tacktick_dynamic_2", "2"))]);
        tacktickDynamic3Preference.setSummary(dynamicSourceNames[Integer.parseInt(preferences.getString("tacktick_dynamic_3", "3"))]);
        tacktickDynamic4Preference.setSummary(dynamicSourceNames[Integer.parseInt(preferences.getString("tacktick_dynamic_4", "4"))]);

        this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Each check stands alone, so one call updates at most one summary; a change to any other
        // key leaves all four untouched.
        if (key.equals("tacktick_dynamic_1")) {
            tacktickDynamic1Preference.setSummary(dynamicSourceNames[Integer.parseInt(prefs.getString("tacktick_dynamic_1", "1"))]);
        }

        if (key.equals("tacktick_dynamic_2")) {
            tacktickDynamic2Preference.setSummary(dynamicSourceNames[Integer.parseInt(prefs.getString("tacktick_dynamic_2", "2"))]);
        }

        if (key.equals("tacktick_dynamic_3")) {
            tacktickDynamic3Preference.setSummary(dynamicSourceNames[Integer.parseInt(prefs.getString("tacktick_dynamic_3", "3"))]);
        }

        if (key.equals("tacktick_dynamic_4")) {
            tacktickDynamic4Preference.setSummary(dynamicSourceNames[Integer.parseInt(prefs.getString("tacktick_dynamic_4", "4"))]);
        }

    }


}
