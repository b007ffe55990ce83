/*
 * Shows the AIS target list preferences from an XML resource and keeps the summary of the
 * raw_font_size seek bar in step with its stored value. The summary is set once in onCreate and
 * again in onSharedPreferenceChanged. Each time, the stored integer (default 12) replaces "$1" in
 * a string resource. The listener is registered in onCreate and onResume and removed in onStop.
 */
package com.valtarel.nmea;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.valtarel.R;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.SeekBarPreference;

import org.apache.log4j.Logger;

public class SetAISTargetListParametersActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static Logger log =  Logger.getLogger(SetAISTargetListParametersActivity.class);
    public SharedPreferences preferences;
    public SeekBarPreference fontSizePreference;

    @Override
    public void attachBaseContext(Context base) {
        // The base context passes through LocaleHelper.onAttach before the superclass attaches it,
        // so every resource lookup in this activity goes through the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ais_target_list_preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
        fontSizePreference = (SeekBarPreference) findPreference("raw_font_size");
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        int fontSize = preferences.getInt("raw_font_size", 12);
        // With a stored value of 14, each "$1" in the template becomes "14"; a missing key gives
        // 12. getInt throws ClassCastException if the key holds a non-integer value.
        fontSizePreference.setSummary(getString(R.string.ais_target_list_settings_summary_meteogram_font_size).replace("$1", "" + fontSize));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Runs for any changed key, not only raw_font_size, and recomputes the same summary each
        // time.
        int fontSize = prefs.getInt("raw_font_size", 12);
        fontSizePreference.setSummary(getString(R.string.ais_target_list_settings_summary_meteogram_font_size).replace("$1", "" + fontSize));

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

}
