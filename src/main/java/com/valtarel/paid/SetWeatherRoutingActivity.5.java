package com.valtarel.paid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.valtarel.util.DatePreference;
import com.valtarel.util.TimePreference;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.NoSuchElementException;
import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.NoValidGribException;
import net.sourceforge.jgrib.NotSupportedException;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

// Routing preference screen: the slow-the-boat settings, the start waypoint
// choice, the no-route dialog, and the background tasks that load the second
// wind, the waves and the current grib files.
public class SetWeatherRoutingActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public CheckBoxPreference sailchart;
    public ListPreference sailchartName;
    public static final String TAG;
    public static Route currentRoute;
    public static Logger logger;
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    public ListPreference routeWaypointList;
    public boolean currentLoaded;
    public CheckBoxPreference updateStartPositionIfAtSea;
    public EditTextPreference bpSlowTheBoatDurationHours1;
    public EditTextPreference overallSweepAngle, bearingSectorAngle;
    public EditTextPreference timeStepPreference, maxDurationPreference;
    public CheckBoxPreference wavesCheckBox, currentCheckBox;
    public ListPreference shorelineList;
    public ListPreference wavesGribfileName, currentGribfileName, routingSourceList;
    public DatePreference routingStartDate;
    public TimePreference routingStartTime;

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows a dialog that cannot be cancelled; its only button finishes the activity, so the
     * screen closes once the user acknowledges there is no route.
     */
    public final void showNoRouteDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The cast needs getAppContext() to return an Activity at this point; any
                        // other context type throws ClassCastException.
                        Activity mActivity = (Activity) getAppContext();
                        mActivity.finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.no_route_msg))
                .setPositiveButton(getString(R.string.dialog_msg_ok), dialogClickListener)
                .setCancelable(false).show();
    }

    public EditTextPreference bpSlowTheBoatSpeedLimit1;
    public TimePreference bpSlowTheBoatStartTime1;
    public DatePreference bpSlowTheBoatStartDate1;
    public CheckBoxPreference bpSlowTheBoat;

    /**
     * With a false argument, slow-the-boat is unticked and the stored duration set to "0". With a
     * true argument, the four detail preferences are shown and filled in when bp_slow_the_boat is
     * set, and removed otherwise. Nothing is shown or removed when bp_category is not found.
     */
    public final void updateSlowTheBoatPreferences(boolean bpSlowTheBoatDepChecked) {


        // Formatters for date and time, date only, time only and long date
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm");
        DateTimeFormatter formatter2 = DateTimeFormat.forPattern("yyyy.MM.dd");
        DateTimeFormatter formatter3 = DateTimeFormat.forPattern("HH:mm");
        DateTimeFormatter formatterLong = DateTimeFormat.forPattern("EEEE dd MMM yyyy");
        DateTime bpSlowTheBoatStartDate = new DateTime();
        DateTimeZone dtzUTC = DateTimeZone.UTC;
        DateTimeZone dtzLocal = DateTimeZone.getDefault();

        PreferenceCategory bp = (PreferenceCategory) findPreference("bp_category");
        if (bpSlowTheBoatDepChecked) {

            if (bp != null) {
                if (preferences.getBoolean("bp_slow_the_boat", false)) {
                    bp.addPreference(bpSlowTheBoatStartDate1);
                    bp.addPreference(bpSlowTheBoatStartTime1);
                    bp.addPreference(bpSlowTheBoatDurationHours1);
                    bp.addPreference(bpSlowTheBoatSpeedLimit1);

                    try {

                        // If the stored date does not match yyyy.MM.dd, the error is only logged
                        // and the summary falls back to today's date from new DateTime().
                        bpSlowTheBoatStartDate = formatter2.parseDateTime(preferences.getString("bp_slow_the_boat_start_date1", "2020.01.01"));
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "" + e.getMessage());
                        logger.error("" + e.getMessage());
                    }
                    bpSlowTheBoatStartDate1.setSummary(formatterLong.print(bpSlowTheBoatStartDate));

                    // currentLoaded decides how the entered time is read: as UTC when true, or as
                    // device local time (labelled with the zone ID) when false. The same choice
                    // drives the conversion below.
                    if (currentLoaded) {
                        bpSlowTheBoatStartTime1.setSummary(preferences.getString("bp_slow_the_boat_start_time1", "00:00") + " " + getString(R.string.weatherrouting_messages_utc));

                    } else {
                        bpSlowTheBoatStartTime1.setSummary(preferences.getString("bp_slow_the_boat_start_time1", "00:00") + " " + dtzLocal.getID());

                    }
                    // Writing the values back, or their defaults, makes sure both keys exist in
                    // preferences even if the user never edited them.
                    preferencesEditor.putString("bp_slow_the_boat_start_date1", preferences.getString("bp_slow_the_boat_start_date1", "2020.01.01"));
                    preferencesEditor.putString("bp_slow_the_boat_start_time1", preferences.getString("bp_slow_the_boat_start_time1", "00:00"));
                    String startDateTime = preferences.getString("bp_slow_the_boat_start_date1", "2020.01.01") + " " + preferences.getString("bp_slow_the_boat_start_time1", "00:00");
                    if (!currentLoaded) {
                        // the time entered by the user is local time. Convert it to UTC and save in sharedpreferences
                        DateTime dtLocal = formatter.withZone(dtzLocal).parseDateTime(startDateTime);
                        String newDate = formatter.withZone(dtzUTC).print(dtLocal);
                        startDateTime = newDate;

                    }
                    // we convert this date+time to UTC to get the weather for that datetime
                    preferencesEditor.putString("bp_slow_the_boat_start_date_time1_utc", startDateTime);
                    // commit() writes synchronously, so the UTC key is available as soon as this
                    // method returns.
                    preferencesEditor.commit();


                    bpSlowTheBoatDurationHours1.setSummary(preferences.getString("bp_slow_the_boat_duration_hours1", "24") + " " + getString(R.string.mpandroidchart_hours_full));

                    bpSlowTheBoatSpeedLimit1.setSummary(preferences.getString("bp_slow_the_boat_speed_limit1", "0.0") + " " + getString(R.string.weatherrouting_messages_knots));


                } else {

                    if (bpSlowTheBoatStartDate1 != null) {

                        bp.removePreference(bpSlowTheBoatStartDate1);
                    }
                    if (bpSlowTheBoatStartTime1 != null) {

                        bp.removePreference(bpSlowTheBoatStartTime1);
                    }
                    if (bpSlowTheBoatDurationHours1 != null) {

                        bp.removePreference(bpSlowTheBoatDurationHours1);
                    }
                    if (bpSlowTheBoatSpeedLimit1 != null) {

                        bp.removePreference(bpSlowTheBoatSpeedLimit1);
                    }


                }
            }
        } else {

            bpSlowTheBoat.setChecked(false);
            preferencesEditor.putString("bp_slow_the_boat_duration_hours1", "0");
            preferencesEditor.commit();

        }
    }

    /**
     * The waypoint picker is shown only when the update-at-sea option is on and the route has more
     * than two waypoints. Otherwise it is removed from first_category.
     */
    public final void updateStartWaypointPreference() {

        // currentRoute is dereferenced without a check, so it must be set before this runs.
        if (preferences.getBoolean("update_start_position_if_at_sea", false) && currentRoute.getWaypointsCount() > 2) {
            // We must include the option for the user to select the new starting point
            List<Waypoint> waypoints = currentRoute.getWaypoints();
            // Index 0 is left out of the choices. With 4 waypoints the list has 3 entries, taken
            // from indexes 1 to 3.
            CharSequence[] waypointNames = new CharSequence[waypoints.size() - 1];
            for (int i = 0; i < waypointNames.length; i++) {
                waypointNames[i] = waypoints.get(i + 1).getName();
            }
            routeWaypointList.setEntries(waypointNames);
            routeWaypointList.setEntryValues(waypointNames);
            boolean found = false;
            String selectedWaypoint = preferences.getString("routing_route_waypoint", "");
            for (int i = 0; i < waypoints.size(); i++) {

                if (selectedWaypoint.equals(waypoints.get(i).getName())) {
                    found = true;
                    break;

                }
            }

            // If the stored name matches no waypoint, or is empty, the selection is reset to
            // waypoints.get(1).
            if (!found) {
                preferencesEditor.putString("routing_route_waypoint", waypoints.get(1).getName()); // first waypoint after the start
                preferencesEditor.commit();

            }

            routeWaypointList.setSummary(preferences.getString("routing_route_waypoint", ""));
            PreferenceCategory current = (PreferenceCategory) findPreference("first_category");
            current.addPreference(routeWaypointList);


        }else{
            PreferenceCategory current = (PreferenceCategory) findPreference("first_category");
            if (routeWaypointList != null)
                current.removePreference(routeWaypointList);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning false lets normal menu item processing go on.
        return false;
    }

    public ListPreference windGribfile2Name;
    public CheckBoxPreference windGribFile2;

    /**
     * Copies every record of the second wind grib file into the second wind database in one
     * transaction, then sets its finished flag.
     */
    public class LoadSecondWindGribFileTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... params) {

            int totalRecords = getSecondWindGribFile(SetWeatherRoutingActivity.this).getRecordCount();

            GribRecord record;
            String time = "";
            // Reads the default shared preferences through the application context, not through
            // this activity's preferences field.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
            long beta_expiry_date_milli = Long.parseLong(preferences.getString("beta_out_date_milli", "1357430400000")); // 6 January 2013
            String fileName = preferences.getString("wind_gribfile_2_name", "");
            try {
                // Records are numbered from 1, so the loop covers 1 through totalRecords
                // inclusive. Record 1's time is the start of the 48-hour window.
                long firstTimestamp = getSecondWindGribFile(SetWeatherRoutingActivity.this).getRecord(1).getTime().getTimeInMillis();
                // Every insert runs inside one transaction. An exception caught below skips
                // mCommitTransaction.
                getWindDb2(SetWeatherRoutingActivity.this).mBeginTransaction();

                for (int i = 1; i < totalRecords + 1; i++) {

                    record = getSecondWindGribFile(SetWeatherRoutingActivity.this).getRecord(i);
                    long recordTimestamp = record.getTime().getTimeInMillis();

                    if (record.getType().equalsIgnoreCase("ugrd")) { // record containing U component of wind
                        // time changes only on ugrd records. A record of another type is stored
                        // with the time of the last ugrd record before it, or with "" if none has
                        // been read yet.
                        time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'").format(record.getTime().getTime());

                    }

                    // records within 48 hours of the first one are always stored
                    if ((recordTimestamp <= firstTimestamp + 172800000L) || getSourceIndex(SetWeatherRoutingActivity.this) == 1 ||        System.currentTimeMillis() <= beta_expiry_date_milli) {
                        // 172800000 ms is 48 h (48 × 3600 × 1000). A record outside that window is
                        // still inserted when the source index is 1, or when the current time is
                        // not past the beta expiry milliseconds read above.
                        getWindDb2(SetWeatherRoutingActivity.this).insert(i, record, fileName, time);
                    }
                    // Integer percentage: record 5 of 20 gives 25, and the last record gives 100.
                    // When totalRecords is 0 the loop body never runs, so there is no division by
                    // zero.
                    publishProgress("" + (int) ((i * 100) / (totalRecords)));

                }

                getWindDb2(SetWeatherRoutingActivity.this).mCommitTransaction();


            } catch (NoSuchElementException e) {
                Log.e(getTag(), "NoSuchElementException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadCurrentGribFile NoSuchElementException: " + e.getMessage());
            } catch (IOException e) {
                Log.e(getTag(), "IOException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadCurrentGribFile IOException: " + e.getMessage());
            } catch (NoValidGribException e) {
                Log.e(getTag(), "NoValidGribException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadCurrentGribFile NoSNoValidGribExceptionuchElementException: " + e.getMessage());
            } catch (NotSupportedException e) {
                Log.e(getTag(), "NotSupportedException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadCurrentGribFile NotSupportedException: " + e.getMessage());
            }

            return null;
        }


        @Override
        public void onPostExecute(final String result) {
            // updating UI from Background Thread

            Log.d(getTag(), "finished_loading_wind_gribfile_2");
            // The flag is set even when loading failed, because doInBackground catches its
            // exceptions and returns null.
            getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_wind_gribfile_2", true);
            getPrefsEditor(SetWeatherRoutingActivity.this).commit();
            // Each of the three load tasks sets its own flag and then checks the other two.
            // Whichever task finishes last sets finished_loading_other_grib_files.
            if (getPrefs(SetWeatherRoutingActivity.this).getBoolean("finished_loading_waves_gribfile", false) && getPrefs(SetWeatherRoutingActivity.this).getBoolean("finished_loading_current_gribfile", false)) {
                Log.d(getTag(), "finished_loading_wind_gribfile_2 - finished_loading_other_grib_files");
                getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_other_grib_files", true);
                getPrefsEditor(SetWeatherRoutingActivity.this).commit();

            }
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread, so showing a Toast here is allowed.
            Toast.makeText(getAppContext(), getAppContext().getString(R.string.weatherrouting_messages_loading_second_wind_grib_file), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Copies every waves grib record, numbered from 1, into the sea state database in one
     * transaction, then sets the waves finished flag.
     */
    public class LoadWavesGribFileTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... params) {

            int totalRecords = getWavesGribFile().getRecordCount();

            GribRecord record;
            Log.d(getTag(), "Loading waves grib file mWavesGribFile record count: " + getWavesGribFile ().getRecordCount());
            try {
                // An exception caught below skips mCommitTransaction.
                getSeaStateDb(SetWeatherRoutingActivity.this).mBeginTransaction();

                for (int i = 1; i < totalRecords + 1; i++) {

                    record = getWavesGribFile ().getRecord(i);
                    getSeaStateDb(SetWeatherRoutingActivity.this).insert(i, record);
                    // Same integer percentage as the wind task: record 5 of 20 gives 25.
                    publishProgress("" + (int) ((i * 100) / (totalRecords)));

                }

                getSeaStateDb(SetWeatherRoutingActivity.this).mCommitTransaction();

            } catch (NoSuchElementException e) {
                Log.e(getTag(), "NoSuchElementException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadWavesGribFile NoSuchElementException: " + e.getMessage());
            } catch (IOException e) {
                Log.e(getTag(), "IOException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadWavesGribFile IOException: " + e.getMessage());
            } catch (NoValidGribException e) {
                Log.e(getTag(), "NoValidGribException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadWavesGribFile NoSNoValidGribExceptionuchElementException: " + e.getMessage());
            } catch (NotSupportedException e) {
                Log.e(getTag(), "NotSupportedException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadWavesGribFile NotSupportedException: " + e.getMessage());
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... progress) {


        }


        @Override
        public void onPostExecute(final String result) {
            // updating UI from Background Thread

            Log.d(getTag(), "finished_loading_waves_gribfile");
            getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_waves_gribfile", true);
            getPrefsEditor(SetWeatherRoutingActivity.this).commit();
            // finished_loading_other_grib_files is set only once the wind 2, waves and current
            // flags are all true.
            if (getPrefs(SetWeatherRoutingActivity.this).getBoolean("finished_loading_wind_gribfile_2", false) && getPrefs(SetWeatherRoutingActivity.this).getBoolean("finished_loading_current_gribfile", false)) {
                Log.d(getTag(), "finished_loading_waves_gribfile - finished_loading_other_grib_files");
                getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_other_grib_files", true);
                getPrefsEditor(SetWeatherRoutingActivity.this).commit();

            }
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();

            Toast.makeText(getAppContext(), getAppContext().getString(R.string.weatherrouting_messages_loading_waves_grib_file), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Copies every current grib record, numbered from 1, into the current database in one
     * transaction, then sets the current finished flag.
     */
    public class CurrentGribLoadTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... params) {

            int totalRecords = getCurrentGribFile().getRecordCount();

            GribRecord record;

            Log.d(getTag(), "loading current grib file mCurrentGribFile record count: " + getCurrentGribFile().getRecordCount());
            try {
                // An exception caught below skips mCommitTransaction.
                getCurrentDb(SetWeatherRoutingActivity.this).mBeginTransaction();

                for (int i = 1; i < totalRecords + 1; i++) {

                    record = getCurrentGribFile().getRecord(i);
                    getCurrentDb(SetWeatherRoutingActivity.this).insert(i, record);
                    publishProgress("" + (int) ((i * 100) / (totalRecords)));

                }

                getCurrentDb(SetWeatherRoutingActivity.this).mCommitTransaction();


            } catch (NoSuchElementException e) {
                Log.e(getTag(), "NoSuchElementException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadCurrentGribFile NoSuchElementException: " + e.getMessage());
            } catch (IOException e) {
                Log.e(getTag(), "IOException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadCurrentGribFile IOException: " + e.getMessage());
            } catch (NoValidGribException e) {
                Log.e(getTag(), "NoValidGribException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadCurrentGribFile NoSNoValidGribExceptionuchElementException: " + e.getMessage());
            } catch (NotSupportedException e) {
                Log.e(getTag(), "NotSupportedException: " + e.getMessage(), e);
                getLog().error("SetWeatherRoutingActivity LoadCurrentGribFile NotSupportedException: " + e.getMessage());
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... progress) {


        }


        @Override
        public void onPostExecute(final String result) {
            // updating UI from Background Thread

            Log.d(getTag(), "finished_loading_current_gribfile");
            getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_current_gribfile", true);
            getPrefsEditor(SetWeatherRoutingActivity.this).commit();
            // Whichever of the three tasks finishes last sets finished_loading_other_grib_files,
            // so the order they finish in does not matter.
            if (getPrefs(SetWeatherRoutingActivity.this).getBoolean("finished_loading_wind_gribfile_2", false) && getPrefs(SetWeatherRoutingActivity.this).getBoolean("finished_loading_waves_gribfile", false)) {
                Log.d(getTag(), "finished_loading_current_gribfile - finished_loading_other_grib_files");
                getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_other_grib_files", true);
                getPrefsEditor(SetWeatherRoutingActivity.this).commit();

            }
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();

            Toast.makeText(getAppContext(), getAppContext().getString(R.string.weatherrouting_messages_loading_current_grib_file), Toast.LENGTH_LONG).show();

        }
    }
}
