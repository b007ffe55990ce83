package com.valtarel.paid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.valtarel.util.DatePreference;
import com.valtarel.util.LocaleHelper;
import com.valtarel.util.NetworkConnectivity;
import com.valtarel.util.SeekBarPreference;
import com.valtarel.util.TimePreference;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.NoValidGribException;
import net.sourceforge.jgrib.NotSupportedException;
import org.apache.log4j.Logger;

public class SetWeatherRoutingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "SetWeatherRoutingActivity";
    public static Logger logger = Logger.getLogger(SetGribParametersActivity.class);
    /**
     * These statics are shared by every instance and outlive it, so a new instance sees the
     * previous instance's values until it overwrites them.
     */
    public static String currentGribPath;
    public static String wavesGribPath;
    public static GribFile currentGribFile;
    public static GribFile wavesGribFile;
    public static Context activityContext;
    public static CheckBoxPreference finishCheck2;
    public static Route currentRoute;

    public EditTextPreference isochroneTimeStep, bearingSectorAngle, minWindAngleLimitUp, maxWindAngleLimitDown, overallSweepAngle, shorelineFilename, crossedSeaMinWavesHeight;
    public EditTextPreference crossedSeaEfficiency, constantWindDirection, constantWindSpeed, gribWindMinutesOffset, gribWindSpeedMultiplier, maxWindLimitDown, maxWindLimitUp;
    public EditTextPreference lowWindEfficiency, highWindEfficiency, constantCurrentDirection, constantCurrentSpeed, currentSpeedMultiplier;
    public EditTextPreference routingName, gribWindSpeedMultiplier2;
    public EditTextPreference vrWindEfficiency, nightEfficiencyLoss, bearingSectorAngle2;
    public EditTextPreference bpSlowTheBoatSpeedLimit1, mixedRoutingSpeedLimit, mixedRoutingMotoringSpeed;
    public EditTextPreference bpSlowTheBoatDurationHours1;
    public EditTextPreference myRouteGpxDirectory;

    public CheckBoxPreference useCurrent, bpSlowTheBoat, tackPenalty, sailChangePenalty, sailchart, atlasCurrent, constantWind, tackPenaltyDT, sailChangePenaltyDT, atlasPolar, atlasPolar2;
    public CheckBoxPreference constantCurrent, solCurrent, bestCmgRouting, updateStartPositionIfAtSea, isBpPartner, drawIsochrone, useInKnots;
    public CheckBoxPreference constantWindT, constantCurrentT, atlasCurrentT, sailchartT, solCurrentT;

    public DatePreference startDate;
    public TimePreference startTime;
    public DatePreference bpSlowTheBoatStartDate1;
    public TimePreference bpSlowTheBoatStartTime1;

    public SeekBarPreference routingDaysMax, tackPenaltyPct, tackPenaltySeconds, sailChangePenaltyPct, sailChangePenaltySeconds;
    public SeekBarPreference minimumWindKts;

    public ListPreference polar, shorelineList, gribWavesFile, gribCurrentFile, autoSpeedMode, startSail;
    public ListPreference routeList, sailchartName, windGribFile2List, routingWaypointList;

    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    public DB_current currentDb;
    public DB_seastate seaStateDb;
    public boolean currentLoaded;
    public boolean isVr;
    public String currentGribFileName;
    public String startDate2;
    public int sailgribFreePaid;
    public boolean zipOrKml;
    public GribFile secondWindGribFile;
    public DB_wind_2 windDb2;
    public boolean isPremium = false;


    /**
     * Static accessors taking the activity let the anonymous click listener reach instance fields
     * as SetWeatherRoutingActivity.this.
     */
    public static SharedPreferences.Editor PrefsEditor(SetWeatherRoutingActivity setWeatherRoutingActivity) {
        return setWeatherRoutingActivity.preferencesEditor;
    }

    public static GribFile getSecondWindGribFile(SetWeatherRoutingActivity setWeatherRoutingActivity) {
        return setWeatherRoutingActivity.secondWindGribFile;
    }

    public static int getSailgribFreePaid(SetWeatherRoutingActivity setWeatherRoutingActivity) {
        return setWeatherRoutingActivity.sailgribFreePaid;
    }

    public static GribFile getWavesGribFile() {
        return wavesGribFile;
    }

    public static GribFile getCurrentGribFile1() {
        return currentGribFile;
    }

    public static DB_current getCurrentDb(SetWeatherRoutingActivity setWeatherRoutingActivity) {
        return setWeatherRoutingActivity.currentDb;
    }

    public static DB_seastate getSeaStateDb(SetWeatherRoutingActivity setWeatherRoutingActivity) {
        return setWeatherRoutingActivity.seaStateDb;
    }

    public static CheckBoxPreference getUpdateCheckBox() {
        return finishCheck2;
    }

    public static DB_wind_2 getWindDb2(SetWeatherRoutingActivity setWeatherRoutingActivity) {
        return setWeatherRoutingActivity.windDb2;
    }

    public static SharedPreferences getPrefs(SetWeatherRoutingActivity setWeatherRoutingActivity) {
        return setWeatherRoutingActivity.preferences;
    }

    public static String getTag() {
        return TAG;
    }

    public static Context getAppContext() {
        return activityContext;
    }

    public static boolean isUpdateMode(SetWeatherRoutingActivity setWeatherRoutingActivity) {
        return setWeatherRoutingActivity.isVr;
    }

    public static Route getRoute() {
        return currentRoute;
    }

    public static Logger getLog() {
        return logger;
    }

    /**
     * Returns its argument so the call can be used inline.
     */
    public static String setCurrentGribPath(String currentGribPath) {
        SetWeatherRoutingActivity.currentGribPath = currentGribPath;
        return currentGribPath;
    }

    public static String setWavesGribPath(String wavesGribPath) {
        SetWeatherRoutingActivity.wavesGribPath = wavesGribPath;
        return wavesGribPath;
    }

    /**
     * matches() tests the whole string, not a substring. An invalid pattern or a null argument
     * raises a RuntimeException, which is logged and turns into false.
     */
    public static boolean matchesPattern(String string, String pattern) {
        try {
            Pattern thisPattern = Pattern.compile(pattern);

            Matcher thisMatcher = thisPattern.matcher(string);

            return thisMatcher.matches();


        } catch (RuntimeException e) {
            Log.e(TAG, "RuntimeException: " + e.getMessage(), e);
            logger.error("SetWeatherRoutingActivity IsMatch RuntimeException: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // The base context is replaced by the one LocaleHelper.onAttach returns, so this
        // activity's resources and strings are resolved from it.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    public boolean OpenCurrentGribFile() {

        SailGribApp.getAppContext();
        currentDb = new DB_current();

        // Reset first so a failure cannot leave the previous file in place, since this field is
        // static and shared.
        currentGribFile = null;
        try {

            // GribFile reads from the static currentGribPath, so setCurrentGribPath must run
            // first. A failure leaves currentGribFile null, and the check below depends on that.
            currentGribFile = new GribFile(SetWeatherRoutingActivity.currentGribPath);

        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage(), e);
            logger.error("SetWeatherRoutingActivity OpenCurrentGribFile IOException: " + e.getMessage());
        } catch (NotSupportedException e) {
            Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);
            logger.error("SetWeatherRoutingActivity OpenCurrentGribFile NotSupportedException: " + e.getMessage());
        } catch (NoValidGribException e) {
            Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
            logger.error("SetWeatherRoutingActivity OpenCurrentGribFile NoValidGribException: " + e.getMessage());
        }

        if (currentGribFile != null) {

            new CurrentGribLoadTask().execute(new String[0]);
            return true;
        } else {
            Log.d(TAG, "mCurrentGribFile == null - finished_loading_current_gribfile");
            // An unreadable or missing current file counts as finished for this source, so waiting
            // for the other GRIB sources is not blocked. On success this method leaves the flag
            // untouched.
            preferencesEditor.putBoolean("finished_loading_current_gribfile", true);
            preferencesEditor.commit();
            // finished_loading_other_grib_files is set only once all three per-source flags are
            // true. Whichever source finishes last sets it, so the three Open methods must keep
            // checking the same set of keys.
            if (preferences.getBoolean("finished_loading_wind_gribfile_2", false)) {
                if (preferences.getBoolean("finished_loading_waves_gribfile", false)) {
                    Log.d(TAG, "mCurrentGribFile == null - finished_loading_current_gribfile - finished_loading_other_grib_files");
                    preferencesEditor.putBoolean("finished_loading_other_grib_files", true);
                    preferencesEditor.commit();
                }
            }
        }
        return false;

    }

    public boolean OpenSecondWindGribFile(String secondGribFile) {

        Context appContext = SailGribApp.getAppContext();
        windDb2 = new DB_wind_2(appContext);

        secondWindGribFile = null;
        try {

            // On success RoutingTask is started for this file; on any of the three exceptions
            // secondWindGribFile stays null.
            secondWindGribFile = new GribFile(secondGribFile);

        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage(), e);
            logger.error("SetWeatherRoutingActivity OpenCurrentGribFile IOException: " + e.getMessage());
        } catch (NotSupportedException e) {
            Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);
            logger.error("SetWeatherRoutingActivity OpenCurrentGribFile NotSupportedException: " + e.getMessage());
        } catch (NoValidGribException e) {
            Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
            logger.error("SetWeatherRoutingActivity OpenCurrentGribFile NoValidGribException: " + e.getMessage());
        }

        if (secondWindGribFile != null) {

            new RoutingTask().execute(new String[0]);
            return true;
        } else {
            Log.d(TAG, "secondWindGribFile == null - finished_loading_wind_gribfile_2");
            // Failing to open the second wind file still counts as finished for that source, so
            // the combined flag can become true without its data.
            preferencesEditor.putBoolean("finished_loading_wind_gribfile_2", true);
            preferencesEditor.commit();
            if (preferences.getBoolean("finished_loading_waves_gribfile", false)) {
                if (preferences.getBoolean("finished_loading_current_gribfile", false)) {
                    Log.d(TAG, "secondWindGribFile == null - finished_loading_wind_gribfile_2 - finished_loading_other_grib_files");
                    preferencesEditor.putBoolean("finished_loading_other_grib_files", true);
                    preferencesEditor.commit();
                }
            }
        }
        return false;
    }

    public boolean OpenWavesGribFile() {

        SailGribApp.getAppContext();
        seaStateDb = new DB_seastate();

        wavesGribFile = null;
        try {

            // Reads the static wavesGribPath, which setWavesGribPath must set first. On success
            // ExportTask is started.
            wavesGribFile = new GribFile(SetWeatherRoutingActivity.wavesGribPath);

        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage(), e);
            logger.error("SetWeatherRoutingActivity OpenwavesGribFile IOException: " + e.getMessage());
        } catch (NotSupportedException e) {
            Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);
            logger.error("SetWeatherRoutingActivity OpenWavesGribFile NotSupportedException: " + e.getMessage());
        } catch (NoValidGribException e) {
            Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
            logger.error("SetWeatherRoutingActivity OpenWAvesGribFile NoValidGribException: " + e.getMessage());
        }

        if (wavesGribFile != null) {

            new ExportTask().execute(new String[0]);
            return true;
        } else {
            Log.d(TAG, "mWavesGribFile == null - finished_loading_waves_gribfile");
            // Same rule as the other sources: a waves file that fails to open counts as finished,
            // and the combined flag follows when wind 2 and current are also finished.
            preferencesEditor.putBoolean("finished_loading_waves_gribfile", true);
            preferencesEditor.commit();
            if (preferences.getBoolean("finished_loading_wind_gribfile_2", false)) {
                if (preferences.getBoolean("finished_loading_current_gribfile", false)) {
                    Log.d(TAG, "mWavesGribFile == null - finished_loading_waves_gribfile - finished_loading_other_grib_files");
                    preferencesEditor.putBoolean("finished_loading_other_grib_files", true);
                    preferencesEditor.commit();
                }
            }
        }
        return false;

    }

    public final void setupUpdateAtlasButton() {
        final View.OnClickListener update_atlas = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Context appContext = SailGribApp.getAppContext();
                boolean use_waves = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("use_waves", false);
                boolean use_current = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("use_current", false);
                boolean grib_current = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("grib_current", false);
                boolean constant_current = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("constant_current", false);
                boolean wind_gribfile_2_use = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("wind_gribfile_2_use", false);
                String wind_gribfile_2_name = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("wind_gribfile_2_name", "");


                if (!isUpdateMode(SetWeatherRoutingActivity.this)) {


                    if (SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("update_start_position_if_at_sea", false)) {


                        // Only routes with more than two waypoints are rebuilt. Shorter routes
                        // keep the stored route preference unchanged.
                        if (getRoute().getWaypointsCount() > 2) {

                            String routeName = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("route", "");

                            new File(SailGribApp.getAppBasePath() + "/sailgrib/route/" + routeName);

                            // Derives the route that starts at the chosen waypoint. Example:
                            // "Atlantic_WP3.kml" with routing waypoint "WP5" gives "Atlantic"
                            // after both splits, so the new file is route/Atlantic_WP5.kml.
                            String routeNameTest = routeName.split("\\.")[0];
                            String routeNametest2 = routeNameTest.split("\\_WP")[0];

                            String newRouteNameTest = routeNametest2 + "_" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("routing_route_waypoint", "");


                            File myRoutefile = new File(SailGribApp.getAppBasePath() + "/sailgrib/route/" + newRouteNameTest + ".kml");


                            // Builds the route starting from the routing waypoint
                            Route currentRoute;
                            currentRoute = new Route(newRouteNameTest);
                            List<Waypoint> waypoints = getRoute().getWaypoints();


                            // Waypoint 0 is always kept as the start. The waypoints from the
                            // chosen one to the end are appended after it.
                            currentRoute.addWaypointKeepName((Waypoint) getRoute().getWaypoints().get(0));

                            String routingWaypointName = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("routing_route_waypoint", "");

                            // If no waypoint has the chosen name, indexWP stays 0 and the loop
                            // copies from the first waypoint.
                            int indexWP = 0;
                            for (int i = 0; i < waypoints.size(); i++) {
                                if (routingWaypointName.equals(waypoints.get(i).getName())) {
                                    indexWP = i;
                                    break;
                                }
                            }

                            for (int i = indexWP; i < waypoints.size(); i++) {

                                currentRoute.addWaypointKeepName((Waypoint) getRoute().getWaypoints().get(i));
                            }

                            try {
                                RouteKmlFileWriter.writeKmlRouteFile(newRouteNameTest, currentRoute.getWaypoints(), myRoutefile);
                            } catch (IOException e) {
                                Log.e(getTag(), "IOException: " + e.getMessage(), e);
                                getLog().error("MyRouteEditActivity onCreate ExcIOExceptioneption: " + e.getMessage());
                            }


                            // Put the new route in parameters
                            String ROUTE_NAME = "route";
                            // The stored route now names the newly written file, even if writing
                            // it failed above.
                            SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).putString(ROUTE_NAME, newRouteNameTest + ".kml");
                            SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).commit();
                        }
                    }


                    // With no second wind file, no waves and no GRIB current, there is nothing
                    // else to load. GRIB current is needed only when use_current and grib_current
                    // are set and constant_current is not. The update checkbox is ticked and the
                    // activity closes straight away.
                    if (!wind_gribfile_2_use && !use_waves && (!use_current || !grib_current || constant_current)) {
                        getUpdateCheckBox().setChecked(true);
                        ((Activity) SetWeatherRoutingActivity.getAppContext()).finish();
                    } else {
                        // Flags must be reset and committed before any Open call below, because a
                        // failing Open call reads the other two flags at once. A source that is
                        // not in use starts as finished, so it never holds back
                        // finished_loading_other_grib_files.
                        SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_other_grib_files", false);

                        if (wind_gribfile_2_use) {
                            SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_wind_gribfile_2", false);
                        } else {
                            SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_wind_gribfile_2", true);
                        }
                        if (use_waves) {
                            SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_waves_gribfile", false);
                        } else {
                            SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_waves_gribfile", true);
                        }
                        // Same test as the current-file branch further down; both must stay in
                        // step or the flag and the actual load will disagree.
                        if (use_current && grib_current && !constant_current) {
                            SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_current_gribfile", false);
                        } else {
                            SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_current_gribfile", true);
                        }

                        SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).commit();


                    }


                    if (wind_gribfile_2_use) {
                        // Names of four characters or fewer, including the empty default, skip
                        // opening, and the wind_gribfile_2 flag then stays false.
                        if (wind_gribfile_2_name.length() > 4) {
                            // GRIB files are read from the external storage path joined with
                            // my_grib_directory, which defaults to "Download".
                            String gribDirectory = SailGribApp.getExternalStoragePath().getAbsolutePath() + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("my_grib_directory", "Download");
                            String gribFileName = gribDirectory + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("wind_gribfile_2_name", "");


                            OpenSecondWindGribFile(gribFileName);
                        }
                    } else if (getWindDb2(SetWeatherRoutingActivity.this) != null) {
                        getWindDb2(SetWeatherRoutingActivity.this).deletePreviousData();
                    }


                    if (use_waves) {

                        String gribDirectory = SailGribApp.getExternalStoragePath().getAbsolutePath() + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("my_grib_directory", "Download");
                        setWavesGribPath(gribDirectory + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("grib_waves_file", ""));


                        if (!OpenWavesGribFile()) {
                            // Shown only when the waves file could not be opened; the finished
                            // flag for waves has already been set by then.
                            Toast.makeText(appContext, getString(R.string.weatherrouting_messages_unable_to_open_waves_grib), Toast.LENGTH_LONG).show();
                        }
                    }


                    if (use_current && grib_current && !constant_current) {


                        String gribDirectory = SailGribApp.getExternalStoragePath().getAbsolutePath() + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("my_grib_directory", "Download");
                        setCurrentGribPath(gribDirectory + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("grib_current_file", ""));


                        if (!OpenCurrentGribFile()) {
                            Toast.makeText(appContext, getString(R.string.weatherrouting_messages_unable_to_open_current_grib), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // In this mode the activity closes when there is no network, or when
                    // vr_polar_files_updated is true. When online with vr_polar_files_updated
                    // false, the click does nothing.
                    NetworkConnectivity networkConnectivity = new NetworkConnectivity();
                    if (networkConnectivity.isNetworkAvailable()) {
                        if (SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("vr_polar_files_updated", false)) {
                            if (SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("update_start_position_if_at_sea", false)) {
                                // Set and committed before finishing, so the flag is already
                                // stored when the activity closes.
                                SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).putBoolean("run_wr_after_position_download", true);
                                SetWeatherRoutingActivity.PrefsEditor(SetWeatherRoutingActivity.this).commit();

                                getUpdateCheckBox().setChecked(true);
                                ((Activity) SetWeatherRoutingActivity.getAppContext()).finish();

                            } else {
                                getUpdateCheckBox().setChecked(true);
                                ((Activity) SetWeatherRoutingActivity.getAppContext()).finish();
                            }

                        }
                    } else {
                        getUpdateCheckBox().setChecked(true);
                        ((Activity) SetWeatherRoutingActivity.getAppContext()).finish();
                    }


                }

            }

        };


        Button but_update_atlas = (Button) findViewById(R.id.but_update_atlas);
        but_update_atlas.setOnClickListener(update_atlas);

        // The button is also registered for a context menu, besides the click listener set above.
        registerForContextMenu(but_update_atlas);
    }

}
