/*
 * Settings screen for meteogram options, inflated from a preference XML resource. onCreate looks
 * up four list preferences and two seek-bar preferences by key and fills in the seek-bar
 * summaries. onResume rewrites the list titles to show the current choice, and
 * onSharedPreferenceChanged repeats both refreshes whenever a stored preference changes. Pressing
 * back shows a dialog that cannot be cancelled, stores preparing_meteogram as true and finishes
 * the activity. That dialog is dismissed when the flag later changes to false, or in onDestroy,
 * which also unregisters the listener.
 */
package com.valtarel.meteogram;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.valtarel.R;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.SeekBarPreference;

import org.apache.log4j.Logger;

public class SetMeteogramParametersActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * The {@link org.apache.log4j.Logger} for this class.
	 */

	public static Logger log = Logger.getLogger(SetMeteogramParametersActivity.class);
	public SharedPreferences preferences;
	public ListPreference unitCoordinatesPreference;
	public ListPreference unitTmpPreference;
	public ListPreference unitWindSpeedPreference;
	public ListPreference unitWindDirectionPreference;
	public AlertDialog dialog;
	public SeekBarPreference maxDistToHarborPreference;
	public SeekBarPreference rawFontSizePreference;

	@Override
	public void attachBaseContext(Context base) {
		// The context returned by LocaleHelper.onAttach replaces the given one, so every getString
		// call in this activity resolves against it.
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before the findPreference calls below. Otherwise those
		// lookups return null and the later setSummary and setTitle calls fail.
		addPreferencesFromResource(R.xml.meteogram_preferences);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);

		// Each cast assumes the XML declares this key with the matching preference type. A
		// different type throws ClassCastException here.
		unitCoordinatesPreference = (ListPreference) getPreferenceScreen().findPreference("unit_coordinates");
		unitTmpPreference = (ListPreference) getPreferenceScreen().findPreference("unit_tmp");
		unitWindSpeedPreference = (ListPreference) getPreferenceScreen().findPreference("unit_wind_speed");
		unitWindDirectionPreference = (ListPreference) getPreferenceScreen().findPreference("unit_wind_direction");

		maxDistToHarborPreference = (SeekBarPreference) getPreferenceScreen().findPreference("max_dist_to_harbor");

		rawFontSizePreference = (SeekBarPreference) findPreference("raw_font_size");

		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// Worked example: with no stored value the distance defaults to 20, so "$1" in the summary
		// string becomes "20" and "NM" is appended after it.
		int distToHarbor = preferences.getInt("max_dist_to_harbor", 20);
		maxDistToHarborPreference.setSummary(
				getString(R.string.meteogram_settings_summary_max_dist_to_harbor).replace("$1",distToHarbor+"") + "NM");



		// The font size falls back to 12 when unset, and its summary gets no unit suffix.
		int fontSize = preferences.getInt("raw_font_size", 12);
		rawFontSizePreference.setSummary(getString(R.string.meteogram_settings_summary_meteogram_font_size).replace("$1",fontSize+""));


	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the back key is intercepted. Every other key falls through to the default handling
		// at the end.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.meteogram_dialog_title2));
			// setCancelable(false) keeps the user from dismissing the dialog. It closes only
			// through the dismiss calls in onSharedPreferenceChanged or onDestroy.
			builder.setMessage(getString(R.string.meteogram_dialog_message3))
					.setCancelable(false);

			dialog = builder.create();
			dialog.show();

			// put preparing_meteogram as true.
			SharedPreferences.Editor edit = preferences.edit();
			edit.putBoolean("preparing_meteogram", true);
			// commit writes synchronously, so the flag is stored before finish runs. Listeners on
			// these preferences are told of the change, but the value true does not dismiss the
			// dialog.
			edit.commit();

			// and close the settings screen
			finish();
			// Returning true consumes the key, so the default back handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onResume() {
		super.onResume();

		// Titles are rebuilt on every resume so they reflect values changed while the screen was
		// hidden. The coordinates and temperature titles append the raw stored value. The wind
		// titles go through setListPreferenceTitle to show the matching entry label.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		unitCoordinatesPreference.setTitle(getString(R.string.display_parameters_title_unit_coordinates) + settings.getString("unit_coordinates", getString(R.string.display_parameters_default_unit_coordinates)));

		unitTmpPreference.setTitle(getString(R.string.display_parameters_title_unit_tmp) + settings.getString("unit_tmp", getString(R.string.display_parameters_default_unit_tmp)));

		setListPreferenceTitle(unitWindSpeedPreference, getString(R.string.display_parameters_title_unit_wind_speed), settings.getString("unit_wind_speed", "1"));

		setListPreferenceTitle(unitWindDirectionPreference, getString(R.string.display_parameters_title_unit_wind_direction), settings.getString("unit_wind_direction", "1"));


		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The dialog is shown just before finish, so it is dismissed here as the activity goes
		// away.
		if (dialog != null) dialog.dismiss();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	//Listener for shared preferences
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each unit key refreshes only its own title. The temperature branch falls back to an
		// empty string rather than the resource default used in onResume.
		if (key.equals("unit_coordinates")) {

			unitCoordinatesPreference.setTitle(getString(R.string.display_parameters_title_unit_coordinates) + sharedPreferences.getString("unit_coordinates", getString(R.string.display_parameters_default_unit_coordinates)));

		}
		if (key.equals("unit_tmp")) {

			unitTmpPreference.setTitle(getString(R.string.display_parameters_title_unit_tmp) + sharedPreferences.getString("unit_tmp", ""));
		}
		if (key.equals("unit_wind_speed")) {

			setListPreferenceTitle(unitWindSpeedPreference, getString(R.string.display_parameters_title_unit_wind_speed), sharedPreferences.getString("unit_wind_speed", "1"));

		}
		if (key.equals("unit_wind_direction")) {

			setListPreferenceTitle(unitWindDirectionPreference, getString(R.string.display_parameters_title_unit_wind_direction), sharedPreferences.getString("unit_wind_direction", "1"));

		}

		// Both seek-bar summaries are rebuilt on every change, whatever the key, with the same
		// defaults of 20 and 12 as in onCreate.
		int distToHarbor = sharedPreferences.getInt("max_dist_to_harbor", 20);
		maxDistToHarborPreference.setSummary(
				getString(R.string.meteogram_settings_summary_max_dist_to_harbor).replace("$1",distToHarbor+"") + "NM");



		int fontSize = sharedPreferences.getInt("raw_font_size", 12);
		rawFontSizePreference.setSummary(getString(R.string.meteogram_settings_summary_meteogram_font_size).replace("$1",fontSize+""));


		// Only a change of preparing_meteogram to false closes the dialog.
		if (key.equals("preparing_meteogram")) {
			boolean preparing = sharedPreferences.getBoolean("preparing_meteogram", false);
			if (preparing == false) {
				if (dialog!=null)   dialog.dismiss();
			}

		}
	}

	/**
	 * The third argument is matched against the list's entry values, not used as a preference key.
	 * Example: if "1" is the value at index 0, the title becomes title + " " + entries[0]. If
	 * nothing matches, the index is -1 and the bare title is kept.
	 */
	public final void setListPreferenceTitle(ListPreference preference, String title, String key) {
		int index = preference.findIndexOfValue(key);
		if (index >= 0) {
			title += " " + preference.getEntries()[index];
		}
		preference.setTitle(title);
	}


}
