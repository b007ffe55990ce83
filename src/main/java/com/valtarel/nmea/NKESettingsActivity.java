/*
 * Preference screen for eight NKE dynamic display slots. Each slot's ListPreference stores a
 * numeric string, and its summary shows the entry at that index in the nke_dynamic_source array.
 * The summaries are set in onResume and refreshed by the change listener, which is registered in
 * onResume and unregistered in onPause, so updates arrive only while the screen is visible.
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

public class NKESettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences preferences;
	/**
	 * Both fields are this activity, held under the two types.
	 */
	private Activity activity = this;
	private Context context = this;
	/**
	 * Static and reassigned in every onCreate; onResume and the listener only read it by index.
	 */
	private static String[] dynamicSources;
	private ListPreference dynamicPref1;
	private ListPreference dynamicPref2;
	private ListPreference dynamicPref3;
	private ListPreference dynamicPref4;
	private ListPreference dynamicPref5;
	private ListPreference dynamicPref6;
	private ListPreference dynamicPref7;
	private ListPreference dynamicPref8;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context through LocaleHelper so the screen's resources use the app's
		// chosen locale.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the findPreference calls below, which would otherwise find nothing.
		addPreferencesFromResource(R.xml.nke_settings_preferences);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		dynamicPref1 = (ListPreference) this.getPreferenceScreen().findPreference("nke_dynamic_1");
		dynamicPref2 = (ListPreference) this.getPreferenceScreen().findPreference("nke_dynamic_2");
		dynamicPref3 = (ListPreference) this.getPreferenceScreen().findPreference("nke_dynamic_3");
		dynamicPref4 = (ListPreference) this.getPreferenceScreen().findPreference("nke_dynamic_4");
		dynamicPref5 = (ListPreference) this.getPreferenceScreen().findPreference("nke_dynamic_5");
		dynamicPref6 = (ListPreference) this.getPreferenceScreen().findPreference("nke_dynamic_6");
		dynamicPref7 = (ListPreference) this.getPreferenceScreen().findPreference("nke_dynamic_7");
		dynamicPref8 = (ListPreference) this.getPreferenceScreen().findPreference("nke_dynamic_8");
		// Loaded here so it is ready before onResume indexes into it.
		dynamicSources = context.getResources().getStringArray(R.array.nke_dynamic_source);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The stored string is parsed as a zero-based index, and slot N defaults to "N". For
		// example, slot 1 with nothing stored shows dynamicSources[1], the second entry. Each
		// stored value must parse as an int inside the array's bounds.
		dynamicPref1.setSummary(dynamicSources[Integer.parseInt(preferences.getString("nke_dynamic_1", "1"))]);
		dynamicPref2.setSummary(dynamicSources[Integer.parseInt(preferences.getString("nke_dynamic_2", "2"))]);
		dynamicPref3.setSummary(dynamicSources[Integer.parseInt(preferences.getString("nke_dynamic_3", "3"))]);
		dynamicPref4.setSummary(dynamicSources[Integer.parseInt(preferences.getString("nke_dynamic_4", "4"))]);
		dynamicPref5.setSummary(dynamicSources[Integer.parseInt(preferences.getString("nke_dynamic_5", "5"))]);
		dynamicPref6.setSummary(dynamicSources[Integer.parseInt(preferences.getString("nke_dynamic_6", "6"))]);
		dynamicPref7.setSummary(dynamicSources[Integer.parseInt(preferences.getString("nke_dynamic_7", "7"))]);
		dynamicPref8.setSummary(dynamicSources[Integer.parseInt(preferences.getString("nke_dynamic_8", "8"))]);
		// Registered only after the summaries are filled, so the listener never has to handle a
		// screen that has not been initialised.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the registration in onResume, so no callbacks reach a paused screen.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Each key refreshes only its own slot's summary, and keys outside the eight slots are
	 * ignored; the value is read from the prefs argument.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		if (key.equals("nke_dynamic_1")) {
			dynamicPref1.setSummary(dynamicSources[Integer.parseInt(prefs.getString("nke_dynamic_1", "1"))]);
		}
		if (key.equals("nke_dynamic_2")) {
			dynamicPref2.setSummary(dynamicSources[Integer.parseInt(prefs.getString("nke_dynamic_2", "2"))]);
		}
		if (key.equals("nke_dynamic_3")) {
			dynamicPref3.setSummary(dynamicSources[Integer.parseInt(prefs.getString("nke_dynamic_3", "3"))]);
		}
		if (key.equals("nke_dynamic_4")) {
			dynamicPref4.setSummary(dynamicSources[Integer.parseInt(prefs.getString("nke_dynamic_4", "4"))]);
		}
		if (key.equals("nke_dynamic_5")) {
			dynamicPref5.setSummary(dynamicSources[Integer.parseInt(prefs.getString("nke_dynamic_5", "5"))]);
		}
		if (key.equals("nke_dynamic_6")) {
			dynamicPref6.setSummary(dynamicSources[Integer.parseInt(prefs.getString("nke_dynamic_6", "6"))]);
		}
		if (key.equals("nke_dynamic_7")) {
			dynamicPref7.setSummary(dynamicSources[Integer.parseInt(prefs.getString("nke_dynamic_7", "7"))]);
		}
		if (key.equals("nke_dynamic_8")) {
			dynamicPref8.setSummary(dynamicSources[Integer.parseInt(prefs.getString("nke_dynamic_8", "8"))]);
		}
	}

}
