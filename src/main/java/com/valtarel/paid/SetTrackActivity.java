/*
 * Shows the track recording settings screen, keeps each field's summary in line with its stored
 * value, and resets bad numeric input to fallback values. onCreate loads the layout, keeps
 * references to the preferences, sets the seek bar summaries and wires the reset button to a
 * confirmation dialog that clears the stored track through DB_track. onResume fills the text
 * summaries and registers the change listener, and onStop unregisters it. When a text value is
 * corrected, the corrected value is saved and fires the listener again, where it now passes the
 * check.
 */
package com.valtarel.paid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.valtarel.util.LocaleHelper;
import com.valtarel.util.SeekBarPreference;

/**
 * Settings screen for GPS track recording and the COG arrow, which validates and summarizes its
 * own stored values.
 */
public class SetTrackActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public SharedPreferences prefs;
    /**
     * One editor is made in onCreate and reused by the listener for the COG arrow correction.
     */
    public SharedPreferences.Editor prefsEditor;
    public EditTextPreference reloadTrackDays, keepTrackDays, trackMinDist, trackMinTime, trackMinAccuracy;
    public SeekBarPreference trackWidth, cogArrowHours;
    /**
     * Set to this in onCreate; activityOf reads it so the click handler can build its dialog on
     * this activity.
     */
    public PreferenceActivity activity;

    public static PreferenceActivity activityOf(SetTrackActivity activity) {
        return activity.activity;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Applies the app's chosen language to this screen through LocaleHelper.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.track_preferences);

        activity = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        reloadTrackDays = (EditTextPreference) getPreferenceScreen().findPreference("reload_track_days");
        keepTrackDays = (EditTextPreference) getPreferenceScreen().findPreference("keep_track_days");
        trackMinDist = (EditTextPreference) getPreferenceScreen().findPreference("track_min_dist");
        trackMinTime = (EditTextPreference) getPreferenceScreen().findPreference("track_min_time");
        trackMinAccuracy = (EditTextPreference) getPreferenceScreen().findPreference("track_min_accuracy");
        trackWidth = (SeekBarPreference) getPreferenceScreen().findPreference("track_width");
        cogArrowHours = (SeekBarPreference) getPreferenceScreen().findPreference("cog_predictor_arrow_hours");

        int trackWidth_pixels = Math.max(1, prefs.getInt("track_width", 5));
        // Summaries clamp to at least 1 only for display. For example, a stored width of 0 is
        // shown as 1 followed by " pixels".
        trackWidth.setSummary(getString(R.string.meteogram_settings_summary_track_width).replace("$1", trackWidth_pixels + "") + " pixels");
        int cogArrow_hours = Math.max(1, prefs.getInt("cog_predictor_arrow_hours", 1));
        cogArrowHours.setSummary(getString(R.string.meteogram_settings_summary_cog_predictor_arrow_hours).replace("$1", cogArrow_hours + ""));

        // reset the recorded track after confirmation
        Preference button = findPreference("buttonReset");
        // Shows a yes or no dialog. Only yes deletes the recorded track, and no closes the dialog
        // without action. Returning true marks the click as handled.
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                new AlertDialog.Builder(activityOf(SetTrackActivity.this))
                        .setTitle(getString(R.string.display_parameters_title_track_reset))
                        .setMessage(getString(R.string.display_parameters_message_track_reset))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Context context = SailGribApp.getAppContext();
                                // Opens DB_track with the application context, not the dialog's
                                // activity.
                                DB_track myTrack = new DB_track(context);
                                myTrack.deletePreviousData();
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
                return true;
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Each summary is the stored text, or its default, followed by a localized unit string.
        reloadTrackDays.setSummary(prefs.getString("reload_track_days", "2") + this.getString(R.string.track_parameters_days));
        keepTrackDays.setSummary(prefs.getString("keep_track_days", "15") + this.getString(R.string.track_parameters_days));
        trackMinDist.setSummary(prefs.getString("track_min_dist", "1") + this.getString(R.string.track_parameters_meters));
        trackMinTime.setSummary(prefs.getString("track_min_time", "5") + this.getString(R.string.track_parameters_seconds));
        trackMinAccuracy.setSummary(prefs.getString("track_min_accuracy", "60") + this.getString(R.string.track_parameters_meters));

        //Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Only the changed key is checked; the summaries below are then refreshed for all five
        // fields.
        if (key.equals("reload_track_days")) {
            try {
                // Values below 1 or not a number become 1. setText saves the value, so the
                // listener runs again with the corrected text.
                if (Integer.parseInt(reloadTrackDays.getText())<1)
                    reloadTrackDays.setText(Integer.toString(1));
            } catch (NumberFormatException nfe) {
                reloadTrackDays.setText(Integer.toString(1));
            }
        } else if (key.equals("keep_track_days")) {
            try {
                // A value below 1 becomes 1, but a value that is not a number falls back to 15.
                if (Integer.parseInt(keepTrackDays.getText())<1)
                    keepTrackDays.setText(Integer.toString(1));
            } catch (NumberFormatException nfe) {
                keepTrackDays.setText(Integer.toString(15));
            }
        } else if (key.equals("track_width")) {
            int trackWidth_pixels = prefs.getInt("track_width" , 5);
            // make sure it is not lower than 1
            trackWidth_pixels = Math.max(1, trackWidth_pixels);
            this.trackWidth.setSummary(getString(R.string.meteogram_settings_summary_track_width).replace("$1", trackWidth_pixels + "")  + " pixels");
        } else if (key.equals("cog_predictor_arrow_hours")) {
            // Only a stored 0 is corrected. Writing 1 through the editor changes the value, so the
            // listener is called again and shows 1 in the summary.
            int cogArrow_hours = prefs.getInt("cog_predictor_arrow_hours", 1);
            // make sure it is not lower than 1
            if (cogArrow_hours == 0) {
                cogArrow_hours = Math.max(1, prefs.getInt("cog_predictor_arrow_hours", 1));
                prefsEditor.putInt("cog_predictor_arrow_hours", cogArrow_hours);
                prefsEditor.commit();
            }
            this.cogArrowHours.setSummary(getString(R.string.meteogram_settings_summary_cog_predictor_arrow_hours).replace("$1", cogArrow_hours + ""));
        } else if (key.equals("track_min_dist")) {
            try {
                if (Integer.parseInt(trackMinDist.getText())<1)
                    trackMinDist.setText(Integer.toString(1));
            } catch (NumberFormatException nfe) {
                trackMinDist.setText(Integer.toString(1));
            }
        } else if (key.equals("track_min_time")) {
            try {
                // A minimum time below 1 second, or text that is not a number, is replaced with 5.
                // For example, "0" becomes "5" and the next pass keeps it.
                if (Integer.parseInt(trackMinTime.getText())<1)
                    trackMinTime.setText(Integer.toString(5));
            } catch (NumberFormatException nfe) {
                trackMinTime.setText(Integer.toString(5));
            }
        } else if (key.equals("track_min_accuracy")) {
            try {
                // Accuracy below 1, or text that is not a number, is replaced with 50 meters.
                if (Integer.parseInt(trackMinAccuracy.getText())<1)
                    trackMinAccuracy.setText(Integer.toString(50));
            } catch (NumberFormatException nfe) {
                trackMinAccuracy.setText(Integer.toString(50));
            }
        }

        // Reads from the prefs passed to the listener, so each summary shows the value just saved,
        // including any correction made above.
        reloadTrackDays.setSummary(prefs.getString("reload_track_days", "2") + this.getString(R.string.track_parameters_days));
        keepTrackDays.setSummary(prefs.getString("keep_track_days", "15") + this.getString(R.string.track_parameters_days));
        trackMinDist.setSummary(prefs.getString("track_min_dist", "1") + this.getString(R.string.track_parameters_meters));
        trackMinTime.setSummary(prefs.getString("track_min_time", "5") + this.getString(R.string.track_parameters_seconds));
        trackMinAccuracy.setSummary(prefs.getString("track_min_accuracy", "50") + this.getString(R.string.track_parameters_meters));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregisters before the base stop so no change events reach the screen after it stops;
        // onResume registers the listener again.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }
}
