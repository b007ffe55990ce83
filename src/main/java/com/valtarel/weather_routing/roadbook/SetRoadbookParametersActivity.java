/*
 * Preference screen for roadbook settings, loaded from R.xml.roadbook_preferences. The summaries
 * of its two seek bars show their current values: raw font size and lines between subtitles. A
 * change listener refreshes those summaries and closes the waiting dialog. Pressing Back shows a
 * non-cancelable dialog, sets "preparing_roadbook" to true and finishes the activity. The dialog
 * is dismissed when a later change sets that key to false.
 */
package com.valtarel.weather_routing.roadbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.valtarel.R;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.SeekBarPreference;

public class SetRoadbookParametersActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public SharedPreferences	preferences;
	public SeekBarPreference	rawFontSizePreference, linesBetweenSubtitlePreference;
	public AlertDialog			dialog;

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.roadbook_preferences);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The same listener is also registered on the screen's preferences below and again in
		// onResume.
		preferences.registerOnSharedPreferenceChangeListener(this);

		rawFontSizePreference = (SeekBarPreference) findPreference("roadbook_raw_font_size");
		linesBetweenSubtitlePreference = (SeekBarPreference) findPreference("roadbook_lines_between_subtitle");

		SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
		settings.registerOnSharedPreferenceChangeListener(this);

		// set summaries of SeekBar preferences
		int value = preferences.getInt("roadbook_raw_font_size", 12);
		// The "$1" placeholder in the localised text is replaced by the stored value. With nothing
		// stored, the font-size summary shows 12 and the lines summary shows 40.
		String summary = getString(R.string.weatherrouting_roadbook_settings_summary_roadbook_raw_font_size).replace("$1", "" + value);
		rawFontSizePreference.setSummary(summary);

		value = preferences.getInt("roadbook_lines_between_subtitle", 40);
		summary = getString(R.string.weatherrouting_roadbook_settings_summary_roadbook_lines_between_subtitle).replace("$1", "" + value);
		linesBetweenSubtitlePreference.setSummary(summary);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// if Back key was pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// show a dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.weatherrouting_roadbook_dialog_title1));
			// Not cancelable, so the user cannot close it; only onSharedPreferenceChanged
			// dismisses it.
			builder.setMessage(getString(R.string.weatherrouting_roadbook_dialog_title3)).setCancelable(false);
			dialog = builder.create();
			dialog.show();
			SharedPreferences.Editor ed = preferences.edit();
			// Setting the flag to true also fires onSharedPreferenceChanged. There the false check
			// fails, so the dialog stays open.
			ed.putBoolean("preparing_roadbook", true);
			ed.commit();
			finish();
			// Returning true marks the Back press as consumed.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
		settings.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// update summary description on SeekBar
		int value = sharedPreferences.getInt("roadbook_raw_font_size", 12);
		String summary = getString(R.string.weatherrouting_roadbook_settings_summary_roadbook_raw_font_size).replace("$1", "" + value);
		rawFontSizePreference.setSummary(summary);

		value = sharedPreferences.getInt("roadbook_lines_between_subtitle", 40);
		summary = getString(R.string.weatherrouting_roadbook_settings_summary_roadbook_lines_between_subtitle).replace("$1", "" + value);
		linesBetweenSubtitlePreference.setSummary(summary);

		// roadbook preparation finished: close the waiting dialog
		if (key.equals("preparing_roadbook") && !sharedPreferences.getBoolean("preparing_roadbook", false)) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
