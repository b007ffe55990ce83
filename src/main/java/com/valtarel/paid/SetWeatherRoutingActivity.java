/*
 * Builds and maintains the weather-routing settings screen: a preference activity whose visible
 * options, list choices and summaries follow the stored flags, and whose button hands the settings
 * over to a routing run. onCreate binds each preference object to a field, onResume rebuilds the
 * screen from SharedPreferences (route and GRIB lists, the UTC start time, and the VR or non-VR
 * option sets), and onSharedPreferenceChanged reacts to each key as it changes. Outside VR mode,
 * the update button opens the optional second wind, waves and current GRIB files, and each file
 * opened starts an AsyncTask that copies its records into a database. Each loader, or its failed
 * open, sets its own finished_loading_* flag; the last one sets finished_loading_other_grib_files,
 * which the change listener turns into checking run_wr and closing the screen. Static fields (GRIB
 * paths and files, the activity context, the run_wr checkbox and the current route) carry state
 * between these steps and the tasks.
 */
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
import com.valtarel.vr.Regatta;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.NoValidGribException;
import net.sourceforge.jgrib.NotSupportedException;
import org.apache.log4j.Logger;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.app.ActivityManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import com.valtarel.util.MD5;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TimeZone;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import android.app.AlertDialog;
import org.apache.commons.lang3.StringUtils;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.MenuItem;
import java.util.NoSuchElementException;
import net.sourceforge.jgrib.GribRecord;

public class SetWeatherRoutingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "SetWeatherRoutingActivity";
    public static Logger logger = Logger.getLogger(SetWeatherRoutingActivity.class);
    /**
     * Full path of the current GRIB file. The update button sets it through setCurrentGribPath,
     * and the grib_current_file change assembles it directly; OpenCurrentGribFile reads it, so it
     * must be set before that call or the open uses whatever path was stored last.
     */
    public static String currentGribPath;
    /**
     * Full path of the waves GRIB file, set by setWavesGribPath and read by OpenWavesGribFile in
     * that order.
     */
    public static String wavesGribPath;
    /**
     * Opened current GRIB file, shared with CurrentGribLoadTask, which reads it through
     * getCurrentGribFile1 on its background thread. OpenCurrentGribFile sets it to null before
     * each attempt, so a failed open never leaves an earlier file for the task to load.
     */
    public static GribFile currentGribFile;
    /**
     * Opened waves GRIB file, shared with LoadWavesGribFileTask through getWavesGribFile.
     * OpenWavesGribFile sets it to null before each attempt.
     */
    public static GribFile wavesGribFile;
    /**
     * Set to this activity at the start of onCreate, so it points at the instance whose onCreate
     * ran last. The tasks use it for toasts, and the update button, the no-route dialog and the
     * finished-loading branch cast it back to Activity to close the screen.
     */
    public static Context activityContext;
    /**
     * The run_wr checkbox, bound in onCreate. Code checks it just before the screen closes after a
     * completed update. onResume removes it from the second category, so it is not offered to the
     * user.
     */
    public static CheckBoxPreference finishCheck;
    /**
     * Route built from the name stored under route. onResume sets it, and so does the route change
     * branch; updateStartWaypointPreference and the update button read its waypoints, so it must
     * be set before either runs.
     */
    public static Route currentRoute;

    /**
     * Preference objects bound once in onCreate. Holding them in fields matters because
     * findPreference returns null for a key once its item has been removed from the hierarchy.
     * Only these references let onResume and the change listener add a removed item back later.
     */
    public EditTextPreference isochroneTimeStep, bearingSectorAngle, minWindAngleLimitUp, maxWindAngleLimitDown, overallSweepAngle, shorelineFilename, crossedSeaMinWavesHeight;
    public EditTextPreference crossedSeaEfficiency, constantWindDirection, constantWindSpeed, gribWindMinutesOffset, gribWindSpeedMultiplier, maxWindLimitDown, maxWindLimitUp;
    public EditTextPreference lowWindEfficiency, highWindEfficiency, constantCurrentDirection, constantCurrentSpeed, currentSpeedMultiplier;
    public EditTextPreference routingName, gribWindSpeedMultiplier2;
    public EditTextPreference vrWindEfficiency, nightEfficiencyLoss, bearingSectorAngle2;
    public EditTextPreference bpSlowTheBoatSpeedLimit1, mixedRoutingSpeedLimit, mixedRoutingMotoringSpeed;
    public EditTextPreference bpSlowTheBoatDurationHours1;
    public EditTextPreference myRouteGpxDirectory;

    public CheckBoxPreference useCurrent, bpSlowTheBoat, tackPenalty, sailChangePenalty, sailchart, atlasCurrent, constantWind, tackPenaltyDT, sailChangePenaltyDT, atlasPolar, atlasPolar2;
    public CheckBoxPreference constantCurrent, solCurrent, bestCmgRouting, updateStartPositionIfAtSea, drawIsochrone, useInKnots;
    public CheckBoxPreference constantWindT, constantCurrentT, atlasCurrentT, sailchartT, solCurrentT;

    public DatePreference startDate;
    public TimePreference startTime;
    public DatePreference bpSlowTheBoatStartDate1;
    public TimePreference bpSlowTheBoatStartTime1;

    public SeekBarPreference routingDaysMax, tackPenaltyPct, tackPenaltySeconds, sailChangePenaltyPct, sailChangePenaltySeconds;
    public SeekBarPreference minimumWindKts;

    public ListPreference polar, shorelineList, gribWavesFile, gribCurrentFile, autoSpeedMode, startSail;
    public ListPreference routeList, sailchartName, windGribFile2List, routingWaypointList;

    /**
     * Default SharedPreferences of this activity and the one Editor that every writer in the class
     * shares, the tasks' onPostExecute callbacks included. onCreate sets both. Values put through
     * the editor become visible to readers only at the next commit.
     */
    public SharedPreferences preferences;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Databases that receive the current, sea-state and second-wind records. Each Open*GribFile
     * call replaces its database object with a new one before the matching task fills it.
     */
    public DB_current currentDb;
    public DB_seastate seaStateDb;
    /**
     * Holds the use_gmt flag, not a load state. When it is true, the routing start and the
     * slow-the-boat start are entered and shown in UTC; otherwise they are in the device time zone
     * and converted to UTC before storing.
     */
    public boolean currentLoaded;
    /**
     * Copy of is_vr. It is refreshed in onResume and at the top of every preference change.
     * isUpdateMode returns it, so true sends the update button down the VR path.
     */
    public boolean isVr;
    /**
     * Holds the vr_boat_name value read in onResume. Together with startDate2, it decides whether
     * the VR start-position option is offered.
     */
    public String currentGribFileName;
    /**
     * Holds the vr_regatta_list value read in onResume.
     */
    public String startDate2;
    /**
     * Parsed from the sailgrib_free_paid string in onResume. A value of 1 lets the second-wind
     * loader keep records beyond its 48-hour window, and 0 together with isPremium switches the
     * screen title.
     */
    public int sailgribFreePaid;
    public boolean zipOrKml;
    /**
     * Second wind GRIB file, opened by OpenSecondWindGribFile and read by
     * LoadSecondWindGribFileTask through getSecondWindGribFile.
     */
    public GribFile secondWindGribFile;
    public DB_wind_2 windDb2;
    public boolean isPremium = false;


    /**
     * These static accessors take the activity as an argument, so the inner tasks and anonymous
     * listeners reach instance state by passing SetWeatherRoutingActivity.this. The editor
     * returned is the shared instance, so puts from different callers accumulate until one of them
     * commits.
     */
    public static SharedPreferences.Editor getPrefsEditor(SetWeatherRoutingActivity setWeatherRoutingActivity) {
        return setWeatherRoutingActivity.prefsEditor;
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
        return finishCheck;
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

    /**
     * Returns the activity stored in onCreate, typed as Context. Callers that need to close the
     * screen cast it to Activity.
     */
    public static Context getAppContext() {
        return activityContext;
    }

    /**
     * Returns isVr. The update button takes its VR branch when this is true.
     */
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
     * Stores the path in the static field that OpenCurrentGribFile reads and returns the same
     * string. The button's current branch calls it just before that open, which is the order
     * required.
     */
    public static String setCurrentGribPath(String currentGribPath) {
        SetWeatherRoutingActivity.currentGribPath = currentGribPath;
        return currentGribPath;
    }

    /**
     * Stores the path in the static field that OpenWavesGribFile reads and returns it. It must run
     * before that open.
     */
    public static String setWavesGribPath(String wavesGribPath) {
        SetWeatherRoutingActivity.wavesGribPath = wavesGribPath;
        return wavesGribPath;
    }

    /**
     * Full-string check of a value against a regular expression, used to validate coordinate
     * input; the pattern is compiled on each call. matches() requires the whole string to fit, so
     * a valid value followed by extra text fails. Any RuntimeException, such as a malformed
     * pattern or a null value passed to matcher, is logged and reported as no match.
     */
    public static boolean matchesPattern(String string, String pattern) {
        try {
            Pattern thisPattern = Pattern.compile(pattern);

            Matcher thisMatcher = thisPattern.matcher(string);

            // Against the latitude pattern used by the change listener, "47°15.500'N" matches.
            // "47°15.5'N" fails because the minutes have one decimal instead of the required
            // three.
            return thisMatcher.matches();


        } catch (RuntimeException e) {
            Log.e(TAG, "RuntimeException: " + e.getMessage(), e);
            logger.error("SetWeatherRoutingActivity IsMatch RuntimeException: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs before onCreate. The base context goes through LocaleHelper.onAttach before the
     * framework stores it, so every resource this activity loads is resolved against the context
     * that helper returns.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Opens the GRIB file at currentGribPath. On success it starts CurrentGribLoadTask to copy the
     * records into a fresh DB_current and returns true. When the open fails, it returns false
     * after marking the current load as finished, so the flag rendezvous can still complete.
     * Callers must set currentGribPath first.
     */
    public boolean OpenCurrentGribFile() {

        SailGribApp.getAppContext();
        // A new DB_current is made on every call, so the task always writes into the object
        // created here, not into one left from an earlier update.
        currentDb = new DB_current();

        currentGribFile = null;
        try {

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
            // A failed open still counts as finished. Without this flag,
            // finished_loading_other_grib_files could never become true through this load, and the
            // screen would not close through that flag.
            prefsEditor.putBoolean("finished_loading_current_gribfile", true);
            prefsEditor.commit();
            // The combined flag is set only when the other two loads are also finished; its change
            // listener then checks run_wr and closes the screen. Example: waves already loaded,
            // second wind unused (the button marked it true), and current fails here, so all three
            // flags are true and the combined flag follows.
            if (preferences.getBoolean("finished_loading_wind_gribfile_2", false)) {
                if (preferences.getBoolean("finished_loading_waves_gribfile", false)) {
                    Log.d(TAG, "mCurrentGribFile == null - finished_loading_current_gribfile - finished_loading_other_grib_files");
                    prefsEditor.putBoolean("finished_loading_other_grib_files", true);
                    prefsEditor.commit();
                }
            }
        }
        return false;

    }

    /**
     * Opens a second wind GRIB file at the given full path and replaces windDb2 with a new
     * DB_wind_2 built on the application context. Success starts LoadSecondWindGribFileTask and
     * returns true. Failure marks the second-wind load as finished, checks the other two flags the
     * way OpenCurrentGribFile does, and returns false.
     */
    public boolean OpenSecondWindGribFile(String secondGribFile) {

        Context appContext = SailGribApp.getAppContext();
        windDb2 = new DB_wind_2(appContext);

        secondWindGribFile = null;
        try {

            // On success LoadSecondWindGribFileTask is started for this file; on any of the three exceptions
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

            new LoadSecondWindGribFileTask().execute(new String[0]);
            return true;
        } else {
            Log.d(TAG, "secondWindGribFile == null - finished_loading_wind_gribfile_2");
            prefsEditor.putBoolean("finished_loading_wind_gribfile_2", true);
            prefsEditor.commit();
            if (preferences.getBoolean("finished_loading_waves_gribfile", false)) {
                if (preferences.getBoolean("finished_loading_current_gribfile", false)) {
                    Log.d(TAG, "secondWindGribFile == null - finished_loading_wind_gribfile_2 - finished_loading_other_grib_files");
                    prefsEditor.putBoolean("finished_loading_other_grib_files", true);
                    prefsEditor.commit();
                }
            }
        }
        return false;
    }

    /**
     * Opens the waves GRIB file into the static wavesGribFile and prepares a new DB_seastate for
     * LoadWavesGribFileTask. The return value tells the update button whether to show its
     * unable-to-open toast.
     */
    public boolean OpenWavesGribFile() {

        SailGribApp.getAppContext();
        seaStateDb = new DB_seastate();

        wavesGribFile = null;
        try {

            // Reads the static wavesGribPath, which setWavesGribPath must set first. On success
            // LoadWavesGribFileTask is started.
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

            new LoadWavesGribFileTask().execute(new String[0]);
            return true;
        } else {
            // A failed open marks the waves load as finished. When the second wind and current
            // loads are already finished, it also sets the combined flag, so the screen can still
            // close.
            Log.d(TAG, "mWavesGribFile == null - finished_loading_waves_gribfile");
            prefsEditor.putBoolean("finished_loading_waves_gribfile", true);
            prefsEditor.commit();
            if (preferences.getBoolean("finished_loading_wind_gribfile_2", false)) {
                if (preferences.getBoolean("finished_loading_current_gribfile", false)) {
                    Log.d(TAG, "mWavesGribFile == null - finished_loading_waves_gribfile - finished_loading_other_grib_files");
                    prefsEditor.putBoolean("finished_loading_other_grib_files", true);
                    prefsEditor.commit();
                }
            }
        }
        return false;

    }

    /**
     * Wires the but_update_atlas button of the content view; setContentView must run first, which
     * onCreate ensures. The click handler reads the routing flags at click time, so it always acts
     * on the latest stored values. The button is also registered for a context menu.
     */
    public final void setupUpdateAtlasButton() {
        final View.OnClickListener update_atlas = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The routing flags are read once per click. Later decisions about which loads to
                // start use these locals, so a change made during the click does not alter the
                // plan.
                Context appContext = SailGribApp.getAppContext();
                boolean use_waves = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("use_waves", false);
                boolean use_current = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("use_current", false);
                boolean grib_current = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("grib_current", false);
                boolean constant_current = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("constant_current", false);
                boolean wind_gribfile_2_use = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("wind_gribfile_2_use", false);
                String wind_gribfile_2_name = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("wind_gribfile_2_name", "");


                // isUpdateMode returns isVr, so this branch is the non-VR path: optionally cut the
                // route at the chosen waypoint, then start the needed GRIB loads.
                if (!isUpdateMode(SetWeatherRoutingActivity.this)) {


                    if (SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("update_start_position_if_at_sea", false)) {


                        // A route of two waypoints or fewer has no intermediate waypoint to start
                        // from, so it is left as it is.
                        if (getRoute().getWaypointsCount() > 2) {

                            String routeName = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("route", "");

                            new File(SailGribApp.getAppBasePath() + "/sailgrib/route/" + routeName);

                            // The new name drops the extension and any earlier _WP suffix before
                            // adding the chosen waypoint, so repeated runs do not pile up
                            // suffixes. Example: route "Trip_WP2.kml" with waypoint "WP4" gives
                            // "Trip_WP2", then "Trip", then "Trip_WP4".
                            String routeNameTest = routeName.split("\\.")[0];
                            String routeNametest2 = routeNameTest.split("\\_WP")[0];

                            String newRouteNameTest = routeNametest2 + "_" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("routing_route_waypoint", "");


                            File myRoutefile = new File(SailGribApp.getAppBasePath() + "/sailgrib/route/" + newRouteNameTest + ".kml");


                            // Builds the route starting from the routing waypoint
                            Route currentRoute;
                            // A local Route, separate from the static currentRoute. getRoute()
                            // keeps returning the static one while this copy is built.
                            currentRoute = new Route(newRouteNameTest);
                            List<Waypoint> waypoints = getRoute().getWaypoints();


                            // The original start waypoint stays first, and the new route then
                            // resumes at the chosen waypoint.
                            currentRoute.addWaypointKeepName(getRoute().getWaypoints().get(0));

                            String routingWaypointName = SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("routing_route_waypoint", "");

                            // If no waypoint has the stored name, indexWP stays 0, and the loop
                            // below copies every waypoint, the start included, after the start
                            // added above.
                            int indexWP = 0;
                            for (int i = 0; i < waypoints.size(); i++) {
                                if (routingWaypointName.equals(waypoints.get(i).getName())) {
                                    indexWP = i;
                                    break;
                                }
                            }

                            for (int i = indexWP; i < waypoints.size(); i++) {

                                currentRoute.addWaypointKeepName(getRoute().getWaypoints().get(i));
                            }

                            try {
                                // The cut route is written as a KML file in the route folder. A
                                // write failure is only logged, and the route preference is still
                                // switched to the new name below.
                                RouteKmlFileWriter.writeKmlRouteFile(newRouteNameTest, currentRoute.getWaypoints(), myRoutefile);
                            } catch (IOException e) {
                                Log.e(getTag(), "IOException: " + e.getMessage(), e);
                                getLog().error("MyRouteEditActivity onCreate ExcIOExceptioneption: " + e.getMessage());
                            }


                            // Put the new route in parameters
                            String ROUTE_NAME = "route";
                            // Switches the route preference to the new file name, so onResume and
                            // the route change branch build currentRoute from that name from then
                            // on.
                            SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).putString(ROUTE_NAME, newRouteNameTest + ".kml");
                            SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).commit();
                        }
                    }


                    // Nothing extra needs loading: no second wind, no waves, and current either
                    // off, not from GRIB, or constant. The current part of this test is the exact
                    // negation of the current-load test further down. finish() does not stop this
                    // handler, so the steps below still run. With all three options off, the only
                    // one that can act is the deletion of earlier second-wind data.
                    if (!wind_gribfile_2_use && !use_waves && (!use_current || !grib_current || constant_current)) {
                        getUpdateCheckBox().setChecked(true);
                        ((Activity) SetWeatherRoutingActivity.getAppContext()).finish();
                    } else {
                        // A flag starts false only for a load that will run; loads not needed are
                        // marked finished now, so the rendezvous waits only for the loads actually
                        // started. All four values are committed together before any file is
                        // opened, so no loader can read a stale flag.
                        SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_other_grib_files", false);

                        if (wind_gribfile_2_use) {
                            SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_wind_gribfile_2", false);
                        } else {
                            SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_wind_gribfile_2", true);
                        }
                        if (use_waves) {
                            SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_waves_gribfile", false);
                        } else {
                            SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_waves_gribfile", true);
                        }
                        if (use_current && grib_current && !constant_current) {
                            SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_current_gribfile", false);
                        } else {
                            SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_current_gribfile", true);
                        }

                        SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).commit();


                    }


                    if (wind_gribfile_2_use) {
                        // Names of four characters or fewer, including the empty default, skip
                        // opening, and the wind_gribfile_2 flag is then set as finished.
                        if (wind_gribfile_2_name.length() > 4) {
                            // GRIB files are looked up under external storage in the
                            // my_grib_directory folder, Download by default. The stored
                            // wind_gribfile_2_name is a bare file name joined onto that folder.
                            String gribDirectory = SailGribApp.getExternalStoragePath().getAbsolutePath() + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("my_grib_directory", "Download");
                            String gribFileName = gribDirectory + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("wind_gribfile_2_name", "");


                            OpenSecondWindGribFile(gribFileName);
                        } else {
                            SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_wind_gribfile_2", true);
                            SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).commit();
                            if (SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("finished_loading_waves_gribfile", false) && SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("finished_loading_current_gribfile", false)) {
                                SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_other_grib_files", true);
                                SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).commit();
                            }
                        }
                    } else if (getWindDb2(SetWeatherRoutingActivity.this) != null) {
                        // With the second wind file switched off, data from an earlier load is
                        // cleared. This happens only when a DB_wind_2 already exists from an
                        // earlier open in this activity.
                        getWindDb2(SetWeatherRoutingActivity.this).deletePreviousData();
                    }


                    if (use_waves) {

                        String gribDirectory = SailGribApp.getExternalStoragePath().getAbsolutePath() + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("my_grib_directory", "Download");
                        // setWavesGribPath must come before OpenWavesGribFile, which reads the
                        // static path rather than taking it as an argument.
                        setWavesGribPath(gribDirectory + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("grib_waves_file", ""));


                        // A false return means the file could not be opened. The waves flag has
                        // already been marked finished, so only the user message remains to show.
                        if (!OpenWavesGribFile()) {
                            Toast.makeText(appContext, getString(R.string.weatherrouting_messages_unable_to_open_waves_grib), Toast.LENGTH_LONG).show();
                        }
                    }


                    if (use_current && grib_current && !constant_current) {


                        String gribDirectory = SailGribApp.getExternalStoragePath().getAbsolutePath() + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("my_grib_directory", "Download");
                        // As for waves, the static path must be set before OpenCurrentGribFile
                        // reads it; the file name comes from grib_current_file.
                        setCurrentGribPath(gribDirectory + "/" + SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getString("grib_current_file", ""));


                        if (!OpenCurrentGribFile()) {
                            Toast.makeText(appContext, getString(R.string.weatherrouting_messages_unable_to_open_current_grib), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // VR path. With a network, once vr_polar_files_updated is set, run_wr is
                    // checked and the screen closes; with update_start_position_if_at_sea on, the
                    // routing is also flagged to run after the position download. With a network
                    // but polars not yet updated, the click does nothing. Without a network, the
                    // screen closes at once.
                    NetworkConnectivity networkConnectivity = new NetworkConnectivity();
                    if (networkConnectivity.isNetworkAvailable()) {
                        if (SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("vr_polar_files_updated", false)) {
                            if (SetWeatherRoutingActivity.getPrefs(SetWeatherRoutingActivity.this).getBoolean("update_start_position_if_at_sea", false)) {
                                SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("run_wr_after_position_download", true);
                                SetWeatherRoutingActivity.getPrefsEditor(SetWeatherRoutingActivity.this).commit();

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


        // findViewById needs the layout set by setContentView, which is why onCreate calls this
        // method only after that step.
        Button but_update_atlas = (Button) findViewById(R.id.but_update_atlas);
        but_update_atlas.setOnClickListener(update_atlas);

        registerForContextMenu(but_update_atlas);
    }
    /**
     * More preference objects bound in onCreate. They are kept in fields for the same reason as
     * the ones above: a removed item can only be added back through its reference.
     */
    public	ListPreference				routeWaypointList;
	public	EditTextPreference			windGribfile1Name;
	public	CheckBoxPreference			windGribfile2Use;
    public	ListPreference				windGribfile2Name;
	public	CheckBoxPreference			raceStart;
	public	CheckBoxPreference			proSails;
	public	CheckBoxPreference			vrFoils;
	public	CheckBoxPreference			vrPolish;
	public	CheckBoxPreference			vrProWinches;
	public	CheckBoxPreference			useWaves;
	public	CheckBoxPreference			gribCurrent;
	public	CheckBoxPreference			autoModeCheck;
	public CheckBoxPreference			gpxVersion11;
	public EditTextPreference			myRouteExcelDirectory;
	public CheckBoxPreference			greatCircleRouting;
	public	CheckBoxPreference			gribWindTimeOffset;
	public	CheckBoxPreference			drawIsochronePivotPoints;
	public	CheckBoxPreference			vrDrawPivotOnly;
	public	EditTextPreference			vrBoatName;
	public	ListPreference				vrRegattaList;
	/**
	 * Regattas read from the downloaded list during a VR-mode onResume. The change listener looks
	 * up the chosen name here to store its address and polar. Until a VR-mode resume fills it, the
	 * list is empty, and choosing a regatta stores nothing.
	 */
	public	ArrayList<Regatta>			regattas = new ArrayList<Regatta>();

	/**
	 * The regattas of the list the map downloads in VR mode (sailgrib/regattalist.txt), one
	 * "name;address;polar" line each.
	 */
	public ArrayList<Regatta> readRegattaList() {
		ArrayList<Regatta> regattaList = new ArrayList<Regatta>();
		// try-with-resources closes the reader on every path. A missing file raises an
		// IOException, which is logged, and the list built so far, possibly empty, is returned.
		try (BufferedReader reader = new BufferedReader(new FileReader(SailGribApp.getAppBasePath() + "/sailgrib/regattalist.txt"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split(";");
				// Lines with fewer than three fields are skipped, and fields past the third are
				// ignored. String.split drops trailing empty fields, so "Race;addr;" yields two
				// fields and is skipped as well.
				if (fields.length > 2) {
					Regatta regatta = new Regatta();
					regatta.setName(fields[0]);
					regatta.setAddress(fields[1]);
					regatta.setPolar_name(fields[2]);
					regattaList.add(regatta);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
		}
		return regattaList;
	}

	/**
	 * Order matters here: the preference XML must be inflated before any findPreference call, and
	 * setContentView must come before setupUpdateAtlasButton, which looks the button up in the
	 * layout. activityContext is set first so that static users see this instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;

		addPreferencesFromResource(R.xml.weatherrouting_preferences);
		setContentView(R.layout.wr_parameters_layout);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // One Editor is kept for the whole activity. Every put goes through it and takes effect at
        // the next commit.
        prefsEditor = preferences.edit();

        setupUpdateAtlasButton();


		//ROUTE
		routeList = (ListPreference) getPreferenceScreen().findPreference("route");

        routeWaypointList = (ListPreference) getPreferenceScreen().findPreference("routing_route_waypoint");

		updateStartPositionIfAtSea = (CheckBoxPreference) getPreferenceScreen().findPreference("update_start_position_if_at_sea");
		vrBoatName = (EditTextPreference) getPreferenceScreen().findPreference("vr_boat_name");
		vrRegattaList = (ListPreference) getPreferenceScreen().findPreference("vr_regatta_list");

		//SHORELINE
		shorelineList = (ListPreference) getPreferenceScreen().findPreference("shoreline");
		shorelineFilename = (EditTextPreference) getPreferenceScreen().findPreference("shoreline_filename");

        startDate = (DatePreference) getPreferenceScreen().findPreference("start_date");
        startTime = (TimePreference) getPreferenceScreen().findPreference("start_time");
		
		windGribfile1Name = (EditTextPreference) getPreferenceScreen().findPreference("wind_gribfile_name");
		// The first wind GRIB name is shown for information only and cannot be edited. onResume
		// fills its summary from wind_gribfile_name.
		windGribfile1Name.setEnabled(false);
		
		windGribfile2Use = (CheckBoxPreference) getPreferenceScreen().findPreference("wind_gribfile_2_use");
		windGribfile2Name = (ListPreference) getPreferenceScreen().findPreference("wind_gribfile_2_name");
		
		isochroneTimeStep = (EditTextPreference) getPreferenceScreen().findPreference("isochrone_time_step");

		raceStart = (CheckBoxPreference) getPreferenceScreen().findPreference("race_start");
        polar = (ListPreference) getPreferenceScreen().findPreference("polar");
        startSail = (ListPreference) getPreferenceScreen().findPreference("start_sail");
		proSails = (CheckBoxPreference) getPreferenceScreen().findPreference("pro_sails");
		vrFoils = (CheckBoxPreference) getPreferenceScreen().findPreference("vr_foils");
		vrPolish = (CheckBoxPreference) getPreferenceScreen().findPreference("vr_polish");
		vrProWinches = (CheckBoxPreference) getPreferenceScreen().findPreference("vr_pro_winches");


		minimumWindKts = (SeekBarPreference) getPreferenceScreen().findPreference("minimum_wind_kts");
		
		sailchart = (CheckBoxPreference) getPreferenceScreen().findPreference("sailchart");
		sailchartName = (ListPreference) getPreferenceScreen().findPreference("sailchart_name");
		
		gribWavesFile = (ListPreference) getPreferenceScreen().findPreference("grib_waves_file");
		useWaves = (CheckBoxPreference) getPreferenceScreen().findPreference("use_waves");
		crossedSeaMinWavesHeight = (EditTextPreference) getPreferenceScreen().findPreference("crossed_sea_min_waves_height");
		crossedSeaEfficiency = (EditTextPreference) getPreferenceScreen().findPreference("crossed_sea_efficiency");

		gribCurrentFile = (ListPreference) getPreferenceScreen().findPreference("grib_current_file");
		constantCurrent = (CheckBoxPreference) getPreferenceScreen().findPreference("constant_current");
		constantCurrentDirection = (EditTextPreference) getPreferenceScreen().findPreference("constant_current_direction");
		constantCurrentSpeed = (EditTextPreference) getPreferenceScreen().findPreference("constant_current_speed");
		
		overallSweepAngle = (EditTextPreference) getPreferenceScreen().findPreference("overall_sweep_angle");
		bearingSectorAngle = (EditTextPreference) getPreferenceScreen().findPreference("bearing_sector_angle");
		autoModeCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("ellipseFilter");
		
		constantWindDirection = (EditTextPreference) getPreferenceScreen().findPreference("constant_wind_direction");
		constantWindSpeed = (EditTextPreference) getPreferenceScreen().findPreference("constant_wind_speed");
		gribWindSpeedMultiplier = (EditTextPreference) getPreferenceScreen().findPreference("grib_wind_speed_multiplier");
		lowWindEfficiency = (EditTextPreference) getPreferenceScreen().findPreference("low_wind_efficiency");
		highWindEfficiency = (EditTextPreference) getPreferenceScreen().findPreference("high_wind_efficiency");
		nightEfficiencyLoss = (EditTextPreference) getPreferenceScreen().findPreference("night_efficiency_loss");
		vrWindEfficiency = (EditTextPreference) getPreferenceScreen().findPreference("vr_wind_efficiency");
		maxWindLimitUp = (EditTextPreference) getPreferenceScreen().findPreference("max_wind_limit_up");
		maxWindLimitDown = (EditTextPreference) getPreferenceScreen().findPreference("max_wind_limit_down");
		// The two lower wind limits are forced to "0" on every creation, whatever was stored
		// before.
		prefsEditor.putString("min_wind_limit_down", "0");
		prefsEditor.putString("min_wind_limit_up", "0");
		prefsEditor.commit();
		minWindAngleLimitUp = (EditTextPreference) getPreferenceScreen().findPreference("min_wind_angle_limit_up");
		maxWindAngleLimitDown = (EditTextPreference) getPreferenceScreen().findPreference("max_wind_angle_limit_down");
		
		mixedRoutingSpeedLimit = (EditTextPreference) getPreferenceScreen().findPreference("mixed_routing_speed_limit");
		mixedRoutingMotoringSpeed = (EditTextPreference) getPreferenceScreen().findPreference("mixed_routing_motoring_speed");

		routingName = (EditTextPreference) getPreferenceScreen().findPreference("routing_name");
		myRouteGpxDirectory = (EditTextPreference) getPreferenceScreen().findPreference("my_route_gpx_directory");
		gpxVersion11 = (CheckBoxPreference) getPreferenceScreen().findPreference("gpx_version_11");
		myRouteExcelDirectory = (EditTextPreference) getPreferenceScreen().findPreference("my_route_excel_directory");

		// finishCheck is the static handle to the run_wr box, used by the update path and by the
		// finished-loading branch.
		finishCheck = (CheckBoxPreference) getPreferenceScreen().findPreference("run_wr");
		greatCircleRouting = (CheckBoxPreference) getPreferenceScreen().findPreference("great_circle_routing");
		
        useCurrent = (CheckBoxPreference) getPreferenceScreen().findPreference("use_current");
		// held, like the fields above, for the VR switch to put back what it took off the screen
		constantWind = (CheckBoxPreference) findPreference("constant_wind");
		windLimits = (CheckBoxPreference) findPreference("wind_limits");
		continueAfterGribEnd = (CheckBoxPreference) findPreference("continue_after_grib_end");
		mixedRouting = (CheckBoxPreference) findPreference("mixed_routing");
		atlasCurrent = (CheckBoxPreference) getPreferenceScreen().findPreference("atlas_current");
		
		gribCurrent = (CheckBoxPreference) getPreferenceScreen().findPreference("grib_current");
		constantCurrent = (CheckBoxPreference) getPreferenceScreen().findPreference("constant_current");

		currentSpeedMultiplier = (EditTextPreference) getPreferenceScreen().findPreference("current_speed_multiplier");
		
		gribWindTimeOffset = (CheckBoxPreference) getPreferenceScreen().findPreference("grib_wind_time_offset");
		gribWindMinutesOffset = (EditTextPreference) getPreferenceScreen().findPreference("grib_wind_minutes_offset");
		
		tackPenalty = (CheckBoxPreference) getPreferenceScreen().findPreference("tack_penalty");
		tackPenaltyPct = (SeekBarPreference) getPreferenceScreen().findPreference("tack_penalty_pct");
		tackPenaltySeconds = (SeekBarPreference) getPreferenceScreen().findPreference("tack_penalty_seconds");
		sailChangePenalty = (CheckBoxPreference) getPreferenceScreen().findPreference("sail_change_penalty");
		sailChangePenaltyPct = (SeekBarPreference) getPreferenceScreen().findPreference("sail_change_penalty_pct");
		sailChangePenaltySeconds = (SeekBarPreference) getPreferenceScreen().findPreference("sail_change_penalty_seconds");
		routingDaysMax = (SeekBarPreference) getPreferenceScreen().findPreference("routing_days_max");
		autoSpeedMode = (ListPreference) getPreferenceScreen().findPreference("auto_speed_mode");

		drawIsochrone = (CheckBoxPreference) getPreferenceScreen().findPreference("draw_isochrone");
		drawIsochronePivotPoints = (CheckBoxPreference) getPreferenceScreen().findPreference("draw_isochrone_pivot_points");
		vrDrawPivotOnly = (CheckBoxPreference) getPreferenceScreen().findPreference("vr_draw_pivot_only");

		bpSlowTheBoat = (CheckBoxPreference) getPreferenceScreen().findPreference("bp_slow_the_boat");
		bpSlowTheBoatStartDate1 = (DatePreference) getPreferenceScreen().findPreference("bp_slow_the_boat_start_date1");
		bpSlowTheBoatStartTime1 = (TimePreference) getPreferenceScreen().findPreference("bp_slow_the_boat_start_time1");
		bpSlowTheBoatDurationHours1 = (EditTextPreference) getPreferenceScreen().findPreference("bp_slow_the_boat_duration_hours1");
		bpSlowTheBoatSpeedLimit1 = (EditTextPreference) getPreferenceScreen().findPreference("bp_slow_the_boat_speed_limit1");

		// routing_name is cleared on each creation, so its summary shows the default routing name
		// until the user types one.
		prefsEditor.putString("routing_name", "");
        prefsEditor.commit();

	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The listener added at the end of onResume is removed here, so changes made while the screen
	 * is paused are not seen. The next onResume rebuilds everything from the stored values.
	 */
	@Override
	public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
    }
	/**
	 * Set in onResume by the partner check. The change listener passes it to
	 * updateSlowTheBoatPreferences, so the slow-the-boat items appear only for a partner.
	 */
	public boolean isBpPartner = false;
	public ListPreference routeWaypoint;

	// display preference hidden in VR mode
	public CheckBoxPreference nonVrDisplayOption;
	/**
	 * Held so that leaving VR mode can add these three checkboxes back after VR mode removed them
	 * by key.
	 */
	public CheckBoxPreference windLimits, continueAfterGribEnd, mixedRouting;

	/** Host Activity is resumed. Refresh the routing preference screen and its list choices. */
	@Override
	public void onResume() {
		super.onResume();
		
		// These three values are re-read on every resume. The change listener later refreshes
		// isVr, but not the other two.
		currentLoaded = preferences.getBoolean("use_gmt", false);
		
		isVr = preferences.getBoolean("is_vr", false);
		startDate2 = preferences.getString("vr_regatta_list", "");
		currentGribFileName = preferences.getString("vr_boat_name", "");
		
		// display Slow the boat BP parameters if BP auth
		String authCode = "8a8f68da190628ede5ea61e1d4798f14";
		// The stored partner code is hashed and compared with a fixed digest. A match outside VR
		// mode shows the slow-the-boat group; anything else removes the bp_category group and
		// clears the option through updateSlowTheBoatPreferences(false).
		String partnerAuthentication = MD5.MD5_Hash(preferences.getString("partner_authentication", ""));
		if (partnerAuthentication.equals(authCode) && !isVr) {
				updateSlowTheBoatPreferences(true);
				isBpPartner = true;
		} else {
			// Removing the category takes the whole group off the screen. findPreference returns
			// null once the group is gone, hence the null check on later resumes.
			PreferenceCategory mybpPrefCat = (PreferenceCategory) findPreference("bp_category");
			if (mybpPrefCat!=null)
				getPreferenceScreen().removePreference(mybpPrefCat);
			updateSlowTheBoatPreferences(false);
			isBpPartner = false;
		}
		
		Log.d(TAG, "Partner authentication isBpPartner: "+isBpPartner);
		
		// routes
		CharSequence[] routes = null;
		// mkdirs creates the route folder if needed. A SecurityException is ignored, and exists()
		// below decides whether listing happens at all.
		File gpxFileFile = new File(SailGribApp.getAppBasePath()
				+ "/sailgrib/route/");
		try {
			gpxFileFile.mkdirs();
		} catch (SecurityException e) {
		}

		if (gpxFileFile.exists()) {
			// The filter uses contains, not endsWith, so any name holding ".kml" anywhere is
			// listed.
			File[] gpxFiles = gpxFileFile.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.contains(".kml") ;
				}
			});

			// listFiles returns null when the folder cannot be read. The user is warned with the
			// no_polar message string, and the route list is left null below.
			if (gpxFiles == null) {
				Toast toast = Toast
						.makeText(
								this,
								this.getString(R.string.weatherrouting_messages_no_polar),
								Toast.LENGTH_LONG);
				toast.show();
			}

			if (gpxFiles != null && gpxFiles.length > 0) {
				// order by last modification, newest first
				Arrays.sort(gpxFiles, new Comparator()
				{
					@Override
					public int compare(Object o1, Object o2) {

					    return  compareFiles((File)o1, (File)o2);

					}

					// Comparing file2 with file reverses the natural order. Modification times of
					// 100 and 200 sort as 200 first, then 100.
					public int compareFiles(File file, File file2) {
						Long l_file = file.lastModified();
					    Long l_file2 = file2.lastModified();
						  return  l_file2.compareTo(l_file);
					}
				});
				routes = new CharSequence[gpxFiles.length];
				for (int i = 0; i < gpxFiles.length; i++) {
					routes[i] = gpxFiles[i].getName();
				}
			} else {
				// With no route file, the single entry is placeholder text rather than a file
				// name. Selecting it stores that text as the route.
				CharSequence none[] = { "no route found" };
				routes = none;
			}

		}

		// If the route folder does not exist, routes stays null and the list gets no entries.
		routeList.setEntries(routes);
		routeList.setEntryValues(routes);

		routeList.setSummary(preferences.getString("route", ""));
		
		// Only the part before the first dot names the route, so "Trip.v2.kml" becomes "Trip".
		String route = preferences.getString("route", "");
		String[] routeName = route.split("\\.");
		
		// The placeholder value means no route has been picked. The dialog closes the screen, and
		// returning here skips the rest of the rebuild, including the listener registration at the
		// end.
		if (route.equalsIgnoreCase("pick a route")) {
			// alert and exit
			showNoRouteDialog();
			return;
		} else {
			// read the route file, route file name is routeName[0]
			currentRoute = new Route(routeName[0], true);
			
			// updateStartWaypointPreference reads currentRoute, so it runs only after the route
			// above is built.
			updateStartWaypointPreference();
		}
		
	
		// Start date and time
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd");
		SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf3.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The current time, printed in UTC or in the device zone depending on use_gmt, supplies
		// the default start date and time when none is stored.
		DateTime dateTimeUtc = new DateTime();
		DateTimeZone utcTimeZone = DateTimeZone.UTC;
		DateTimeZone localTimeZone = DateTimeZone.getDefault();
		
		DateTimeFormatter formatDateTime = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm");
		DateTimeFormatter formatDate = DateTimeFormat.forPattern("yyyy.MM.dd");
		DateTimeFormatter formatTime = DateTimeFormat.forPattern("HH:mm");
		DateTimeFormatter formatDisplayDate = DateTimeFormat.forPattern("EEEE dd MMM yyyy");
		
		String dateString = null;
		String timeString = null;
		
		if (currentLoaded) {
			 dateString = formatDate.withZone(utcTimeZone).print(dateTimeUtc);
			 timeString = formatTime.withZone(utcTimeZone).print(dateTimeUtc);
			 
			 startTime.setSummary(preferences.getString("start_time", timeString) +" "+this.getString(R.string.weatherrouting_messages_utc));
		} else {
			 dateString = formatDate.withZone(localTimeZone).print(dateTimeUtc);
			 timeString = formatTime.withZone(localTimeZone).print(dateTimeUtc);
			 
			 startTime.setSummary(preferences.getString("start_time", timeString) +" "+localTimeZone.getID());
		}

		String dateTimeString2 = preferences.getString("start_date", dateString) +" "+preferences.getString("start_time", timeString);
		
		if (!currentLoaded) {
			// if in local time, translate start date and time to UTC when starting weather routing calculation
			DateTime localDateTime = formatDateTime.withZone(localTimeZone).parseDateTime(dateTimeString2);
			// Example: 14:00 in a zone two hours ahead of UTC is stored as 12:00 UTC, and a local
			// time before 02:00 moves the stored date back one day.
			dateTimeString2 = formatDateTime.withZone(utcTimeZone).print(localDateTime);
		}
		
		// save values
		prefsEditor.putString("start_date", preferences.getString("start_date", dateString));
		// The defaults computed above are written back, so start_date and start_time exist as
		// stored values for later reads and for the change listener.
		prefsEditor.putString("start_time", preferences.getString("start_time", timeString));
		// Holds the combined start in "yyyy.MM.dd HH:mm" form, always in UTC.
		prefsEditor.putString("start_date_time_utc", dateTimeString2 );
		prefsEditor.commit();

		
		// VR mode: offer the boat and regatta fields, remove the non-VR options, and force the
		// routing inputs that VR mode does not let the user change.
		if (isVr) {
			PreferenceCategory firstCat = (PreferenceCategory) findPreference("first_category");
			
			// The start-position option is offered only once both a boat name and a regatta are
			// stored. Otherwise it is removed from the first category.
			if (currentGribFileName.length() > 0 && startDate2.length() > 0) {
				// "update_start_position_if_at_sea"
				updateStartPositionIfAtSea.setTitle(this.getString(R.string.weatherrouting_parameters_title_update_start_position_if_at_sea_vr));
				updateStartPositionIfAtSea.setSummary(this.getString(R.string.weatherrouting_parameters_summary_update_start_position_if_at_sea_vr));
				
				
			} else {
				CheckBoxPreference updateStartPositionPref = (CheckBoxPreference) findPreference("update_start_position_if_at_sea");
				if (updateStartPositionPref!=null)
					firstCat.removePreference(updateStartPositionPref);
			}
			// the boat name, and the regattas of the downloaded list to choose from
			firstCat.addPreference(vrBoatName);
			firstCat.addPreference(vrRegattaList);
			// Regatta names serve as both entries and values, so the stored choice is the name.
			// The change listener maps the name back to an address and a polar.
			regattas = readRegattaList();
			CharSequence[] regattaNames = new CharSequence[regattas.size()];
			for (int i = 0; i < regattas.size(); i++) {
				regattaNames[i] = regattas.get(i).getName();
			}
			vrRegattaList.setEntries(regattaNames);
			vrRegattaList.setEntryValues(regattaNames);
			vrBoatName.setSummary(currentGribFileName);
			vrRegattaList.setSummary(startDate2);
			// The null checks cover keys the XML may not define. Removing an item the category no
			// longer holds just returns false.
			if (windGribfile1Name!=null)
				firstCat.removePreference(windGribfile1Name);
			if (windGribfile2Use!=null)
				firstCat.removePreference(windGribfile2Use);
			
			if (windGribfile2Name!=null)
				firstCat.removePreference(windGribfile2Name);  // "wind_gribfile_2_name"
			if (lowWindEfficiency!=null)
				firstCat.removePreference(lowWindEfficiency); //  "low_wind_efficiency"
			if (highWindEfficiency!=null)
				firstCat.removePreference(highWindEfficiency); //"high_wind_efficiency"
			if (nightEfficiencyLoss!=null)
				firstCat.removePreference(nightEfficiencyLoss);  //  "night_efficiency_loss"
			if ( maxWindLimitUp!=null)
				firstCat.removePreference(maxWindLimitUp); // "max_wind_limit_up"
			
			if (maxWindLimitDown!=null)
				firstCat.removePreference(maxWindLimitDown); 
			if (minWindAngleLimitUp!=null)
				firstCat.removePreference(minWindAngleLimitUp); 
			if (maxWindAngleLimitDown!=null)
				firstCat.removePreference(maxWindAngleLimitDown);
			if (gribWavesFile!=null)
				firstCat.removePreference(gribWavesFile); // "grib_waves_file"
			if (useWaves!=null)
				firstCat.removePreference(useWaves);
			if (crossedSeaMinWavesHeight!=null)
				firstCat.removePreference(crossedSeaMinWavesHeight);
			if (crossedSeaEfficiency!=null)
				firstCat.removePreference(crossedSeaEfficiency);
			
			if (currentSpeedMultiplier!=null)
				firstCat.removePreference(currentSpeedMultiplier); // "current_speed_multiplier"
			
			// mixed_routing_speed_limit  mixed_routing_motoring_speed
			if (mixedRoutingSpeedLimit!=null)
				firstCat.removePreference(mixedRoutingSpeedLimit);
			if (mixedRoutingMotoringSpeed!=null)
				firstCat.removePreference(mixedRoutingMotoringSpeed);
			
			// These five are looked up by key rather than through fields, so a null result means
			// they are already off the screen.
			EditTextPreference my_gribWindSpeedMultiplier = (EditTextPreference) findPreference("grib_wind_speed_multiplier");
			if (my_gribWindSpeedMultiplier!=null)
				firstCat.removePreference(my_gribWindSpeedMultiplier);
			
			CheckBoxPreference my_windLimits = (CheckBoxPreference) findPreference("wind_limits");
			if (my_windLimits!=null)
				firstCat.removePreference(my_windLimits);
			
			
			CheckBoxPreference my_continueAfterGribEnd = (CheckBoxPreference) findPreference("continue_after_grib_end");
			if (my_continueAfterGribEnd!=null)
				firstCat.removePreference(my_continueAfterGribEnd);
			
			CheckBoxPreference my_constantWind = (CheckBoxPreference) findPreference("constant_wind");
			if (my_constantWind!=null)
				firstCat.removePreference(my_constantWind);
			
			CheckBoxPreference my_useCurrent = (CheckBoxPreference) findPreference("use_current");
			if (my_useCurrent!=null)
				firstCat.removePreference(my_useCurrent);
			
			
			CheckBoxPreference my_mixedRouting = (CheckBoxPreference) findPreference("mixed_routing");
			if (my_mixedRouting!=null)
				firstCat.removePreference(my_mixedRouting);
			
			PreferenceCategory secondCat = (PreferenceCategory) findPreference("second_category");
			
			if (nonVrDisplayOption!=null)
				secondCat.removePreference(nonVrDisplayOption);
			
			// Adding an item the category already holds leaves it unchanged, so this call and the
			// other addPreference calls can repeat on every resume without creating duplicates.
			firstCat.addPreference(vrWindEfficiency);
			vrWindEfficiency.setSummary(preferences.getString("vr_wind_efficiency", "100")+"%");
			
			// draw isochrone if option selected
			PreferenceCategory focCateg = (PreferenceCategory) findPreference("second_category");
			// draw_isochrone defaults to true. When it is on, the checkbox is added to the second
			// category; when it is off, the checkbox is removed from there.
			boolean vr_draw_isochrone = preferences.getBoolean("draw_isochrone", true);
			if (vr_draw_isochrone)
				focCateg.addPreference(drawIsochrone);
			else if (drawIsochrone!=null)
				focCateg.removePreference(drawIsochrone);
			
			// force routing parameters
			// disable grib_wind_speed_multiplier
			prefsEditor.putString("grib_wind_speed_multiplier", "100");
			// vr_wind_efficiency
			prefsEditor.putString("low_wind_efficiency", preferences.getString("vr_wind_efficiency", "100"));
			prefsEditor.putString("high_wind_efficiency", preferences.getString("vr_wind_efficiency", "100"));
			prefsEditor.putString("night_efficiency_loss", "0");
			// uncheck wind_limits
			prefsEditor.putBoolean("wind_limits", false);
			prefsEditor.putBoolean("continue_after_grib_end", false); // uncheck continue_after_grib_end
			prefsEditor.putBoolean("constant_wind", false);
			prefsEditor.putBoolean("use_current", false);
			prefsEditor.putBoolean("mixed_routing", false);
			// Both run-after-download flags are cleared on each VR resume, so an automatic run
			// flagged earlier is dropped when this screen is shown again.
			prefsEditor.putBoolean("run_wr_after_position_download", false); 
			prefsEditor.putBoolean("run_wr_after_grib_download", false);
			prefsEditor.commit();
		
			// pro_sails
			if (preferences.getBoolean("pro_sails", false)) {
				//is_round_wind_angle
				prefsEditor.putBoolean("is_round_wind_angle", true);
				prefsEditor.commit();
			} else {
				//is_round_wind_angle
				prefsEditor.putBoolean("is_round_wind_angle", false);
				prefsEditor.commit();
			}
	
			// Pro sails widen the start-sail choices. Without them, any stored start sail other
			// than "jib" or "spinnaker" is reset to "jib", and the summary below then shows "jib".
			if (preferences.getBoolean("pro_sails", false)) {
				startSail.setEntries(R.array.vr_pro_sails);
				startSail.setEntryValues(R.array.vr_pro_sails);
			} else {
				startSail.setEntries(R.array.vr_sails);
				startSail.setEntryValues(R.array.vr_sails);
				if (!preferences.getString("start_sail", "jib").equals("jib") && !preferences.getString("start_sail", "jib").equals("spinnaker")){
					prefsEditor.putString("start_sail", "jib");
					prefsEditor.commit();
				}
			}
			startSail.setSummary(preferences.getString("start_sail", "jib"));
			
			
			// atlas current
			prefsEditor.putBoolean("show_current_atlases", false);
			prefsEditor.commit();
			
		} else {
			// "update_start_position_if_at_sea"
			updateStartPositionIfAtSea.setTitle(this.getString(R.string.weatherrouting_parameters_title_update_start_position_if_at_sea));
			updateStartPositionIfAtSea.setSummary(this.getString(R.string.weatherrouting_parameters_summary_update_start_position_if_at_sea));
			
			// Non-VR mode: restore the options that VR mode removes, drop the VR-only ones, and
			// reset the settings VR mode forces.
			PreferenceCategory firstCat = (PreferenceCategory) findPreference("first_category");
		
			// set grib name
			firstCat.addPreference(windGribfile1Name);
		
			// The second wind file list is shown only while wind_gribfile_2_use is checked;
			// otherwise it is removed from the category.
			firstCat.addPreference(windGribfile2Use);
			//windGribfile2Name
			if (preferences.getBoolean("wind_gribfile_2_use", false)) {
				firstCat.addPreference(windGribfile2Name);
			} else {
				if (windGribfile2Name!=null)
					firstCat.removePreference(windGribfile2Name);
			}
			firstCat.addPreference(lowWindEfficiency);
			//high_wind_efficiency
			firstCat.addPreference(highWindEfficiency); //"high_wind_efficiency"
			firstCat.addPreference(nightEfficiencyLoss);  //  "night_efficiency_loss"
			firstCat.addPreference( maxWindLimitUp); // "max_wind_limit_up"
			firstCat.addPreference(maxWindLimitDown); 
			firstCat.addPreference(minWindAngleLimitUp); 
			firstCat.addPreference(maxWindAngleLimitDown);
			
			firstCat.addPreference(currentSpeedMultiplier);
			//mixed_routing_speed_limit  mixed_routing_motoring_speed
			firstCat.addPreference(mixedRoutingSpeedLimit);
			firstCat.addPreference(mixedRoutingMotoringSpeed);
	
			EditTextPreference gribWindSpeedMultiplierPref = (EditTextPreference) findPreference("grib_wind_speed_multiplier");
				firstCat.addPreference(gribWindSpeedMultiplierPref);
			
			CheckBoxPreference windLimitsPref = (CheckBoxPreference) findPreference("wind_limits");
				firstCat.addPreference(windLimitsPref);
				
			CheckBoxPreference continueAfterGribEndPref = (CheckBoxPreference) findPreference("continue_after_grib_end");
				firstCat.addPreference(continueAfterGribEndPref);
			
			CheckBoxPreference constantWindPref = (CheckBoxPreference) findPreference("constant_wind");
				firstCat.addPreference(constantWindPref);
		
			CheckBoxPreference useCurrentPref = (CheckBoxPreference) findPreference("use_current");
				firstCat.addPreference(useCurrentPref);
			
			CheckBoxPreference mixedRoutingPref = (CheckBoxPreference) findPreference("mixed_routing");
				firstCat.addPreference(mixedRoutingPref);
					
			// remove the VR only preferences
			firstCat.removePreference(vrBoatName);
			// VR-only items leave the first category outside VR mode. They remain available
			// through their fields if VR mode is switched on later.
			firstCat.removePreference(vrRegattaList);
			if (raceStart!=null)
				firstCat.removePreference(raceStart);
		
			if (proSails!=null)
				firstCat.removePreference(proSails);
			
			if (startSail!=null)
				firstCat.removePreference(startSail); // vr_sails
			if (vrFoils!=null)
				firstCat.removePreference(vrFoils);
			if (vrPolish!=null)
				firstCat.removePreference(vrPolish);
			if (vrProWinches!=null)
				firstCat.removePreference(vrProWinches);
			if (minimumWindKts!=null)
				firstCat.removePreference(minimumWindKts);
			if (sailChangePenalty!=null)
				firstCat.removePreference(sailChangePenalty);
			if (sailChangePenaltyPct!=null)
				firstCat.removePreference(sailChangePenaltyPct);
			if (sailChangePenaltySeconds!=null)
				firstCat.removePreference(sailChangePenaltySeconds);
			
			// remove auto_speed_mode
			PreferenceCategory autoParameters = (PreferenceCategory) findPreference("first_category");
			ListPreference removeAutoSpeedMode = (ListPreference) findPreference("auto_speed_mode");
			if (removeAutoSpeedMode!=null)
				autoParameters.removePreference(removeAutoSpeedMode);
			
			// Outside VR mode, the best-route sail colour option, the VR efficiency field and the
			// isochrone drawing checkbox are hidden as well.
			PreferenceCategory to_remove = (PreferenceCategory) findPreference("second_category");
			CheckBoxPreference best_route_sail_color_pref = (CheckBoxPreference) findPreference("best_route_sail_color");
			if (best_route_sail_color_pref!=null)
				to_remove.removePreference(best_route_sail_color_pref);
			//vr_wind_efficiency
			PreferenceCategory to_remove2 = (PreferenceCategory) findPreference("first_category");
			EditTextPreference vrWindEfficiency_pref = (EditTextPreference) findPreference("vr_wind_efficiency");
			if (vrWindEfficiency_pref!=null)
				to_remove2.removePreference(vrWindEfficiency_pref);
			
			// isochrone pivot pref
			PreferenceCategory focCateg2 = (PreferenceCategory) findPreference("second_category");
			if (drawIsochrone!=null)
				focCateg2.removePreference(drawIsochrone);
			
			// force routing parameters
			// bs_multiplier 
			prefsEditor.putInt("bs_multiplier", 1);
			// Outside VR mode, the automatic routing settings are fixed on every resume at
			// bs_multiplier 1 and auto_sector_increment 2, and wind-angle rounding is turned off.
			prefsEditor.putInt("auto_sector_increment", 2);
			prefsEditor.commit();
			//is_round_wind_angle
			prefsEditor.putBoolean("is_round_wind_angle", false);
			prefsEditor.commit();
		}

		// A stored start date that cannot be parsed leaves dt at the current time, so the summary
		// shows today instead of failing.
		DateTime dt = new DateTime();
		try {
			dt = formatDate.parseDateTime(preferences.getString("start_date", dateString));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, ""+e.getMessage());
			logger.error(""+e.getMessage());
		}

		startDate.setSummary(formatDisplayDate.print(dt));
		
		
		if (preferences.getBoolean("wind_gribfile_loaded", false)) {
      	  String gribfile = preferences.getString("wind_gribfile_name", "");
      	  // keep only filename, do not display whole path
      	 
      	  String noPathGribFile = "";
      	  // Only the part after the last slash is shown, so "/storage/Download/gfs.grb" appears as
      	  // "gfs.grb". Names of four characters or fewer show nothing.
      	  if (gribfile.length() > 4) {
      		  noPathGribFile = gribfile.substring(gribfile.lastIndexOf("/") + 1);
      	  }
          windGribfile1Name.setSummary(noPathGribFile);
        } else {
        	windGribfile1Name.setSummary(this.getString(R.string.weather_routing_parameters_summary_wind_gribfile_1_not_loaded));
        }
		
		// Each summary joins the stored text with its unit. A key missing from storage shows its
		// default, or just the unit when that default is empty.
		isochroneTimeStep.setSummary(preferences.getString("isochrone_time_step", "60")+this.getString(R.string.weatherrouting_messages_minutes));
		overallSweepAngle.setSummary(preferences.getString("overall_sweep_angle", "180")+"°");
		bearingSectorAngle.setSummary(preferences.getString("bearing_sector_angle", "2")+"°");
		constantCurrentDirection.setSummary(preferences.getString("constant_current_direction", "")+"°"); 
		constantCurrentSpeed.setSummary(preferences.getString("constant_current_speed", "")+this.getString(R.string.weatherrouting_messages_knots));
		constantWindDirection.setSummary(preferences.getString("constant_wind_direction", "")+"°");
		constantWindSpeed.setSummary(preferences.getString("constant_wind_speed", "")+this.getString(R.string.weatherrouting_messages_knots));
		gribWindSpeedMultiplier.setSummary(preferences.getString("grib_wind_speed_multiplier", "")+"%");
		lowWindEfficiency.setSummary(preferences.getString("low_wind_efficiency", "")+"%");
		highWindEfficiency.setSummary(preferences.getString("high_wind_efficiency", "")+"%");
		nightEfficiencyLoss.setSummary(preferences.getString("night_efficiency_loss", "")+"%");
		maxWindLimitUp.setSummary(preferences.getString("max_wind_limit_up", "")+this.getString(R.string.weatherrouting_messages_knots));
		maxWindLimitDown.setSummary(preferences.getString("max_wind_limit_down", "")+this.getString(R.string.weatherrouting_messages_knots));
		minWindAngleLimitUp.setSummary(preferences.getString("min_wind_angle_limit_up", "")+"°");
		maxWindAngleLimitDown.setSummary(preferences.getString("max_wind_angle_limit_down", "")+"°");
		currentSpeedMultiplier.setSummary(preferences.getString("current_speed_multiplier", "")+"%");
		mixedRoutingSpeedLimit.setSummary(preferences.getString("mixed_routing_speed_limit", "")+this.getString(R.string.weatherrouting_messages_knots));
		mixedRoutingMotoringSpeed.setSummary(preferences.getString("mixed_routing_motoring_speed", "")+this.getString(R.string.weatherrouting_messages_knots));
		
		// A routing name of one character or none shows the default routing name instead.
		if (preferences.getString("routing_name", "").length() > 1)
		routingName.setSummary(preferences.getString("routing_name", ""));
		else
			routingName.setSummary(this.getString(R.string.weatherrouting_parameters_default_routing_name));
	
		// An empty GPX folder is replaced by the default through setText, which also stores it.
		// The Excel folder below follows the same rule.
		if(preferences.getString("my_route_gpx_directory", "").length()==0)
			myRouteGpxDirectory.setText(this.getString(R.string.weatherrouting_parameters_default_my_route_gpx_directory));
		myRouteGpxDirectory.setSummary(preferences.getString("my_route_gpx_directory", this.getString(R.string.weatherrouting_parameters_default_my_route_gpx_directory)));
		
		if(preferences.getString("my_route_excel_directory", "").length()==0)
			myRouteExcelDirectory.setText(this.getString(R.string.weatherrouting_parameters_default_my_route_excel_directory));
		myRouteExcelDirectory.setSummary(preferences.getString("my_route_excel_directory", this.getString(R.string.weatherrouting_parameters_default_my_route_excel_directory)));
		
		gribWindMinutesOffset.setSummary(preferences.getString("grib_wind_minutes_offset", "0")+this.getString(R.string.weatherrouting_messages_minutes));
		
		tackPenaltyPct.setSummary(preferences.getInt("tack_penalty_pct", 50)+this.getString(R.string.weatherrouting_messages_percent));
		tackPenaltySeconds.setSummary(preferences.getInt("tack_penalty_seconds", 75)+" "+this.getString(R.string.weatherrouting_parameters_text_tack_penalty_seconds));
		minimumWindKts.setSummary(preferences.getInt("minimum_wind_kts", 2)+this.getString(R.string.unit_knots));
		
		boolean my_tackPenalty_pref = preferences.getBoolean("tack_penalty", false);
		
		// The tack-penalty summary shows the percent and duration only while the penalty is on.
		// With 50 and 75 it reads "50", the percent text, the during text, "75 " and the seconds
		// text. The sail-change summary below is built the same way.
		if (!my_tackPenalty_pref) {
			tackPenalty.setSummary(this.getString(R.string.weatherrouting_parameters_summary_tack_penalty));
		} else {
			tackPenalty.setSummary(preferences.getInt("tack_penalty_pct", 50)+this.getString(R.string.weatherrouting_messages_percent)
					+this.getString(R.string.weatherrouting_messages_during)
					+preferences.getInt("tack_penalty_seconds", 75)+" "
					+this.getString(R.string.weatherrouting_parameters_text_tack_penalty_seconds));
		}
		
		sailChangePenaltyPct.setSummary(preferences.getInt("sail_change_penalty_pct", 50)+this.getString(R.string.weatherrouting_messages_percent));
		sailChangePenaltySeconds.setSummary(preferences.getInt("sail_change_penalty_seconds", 75)+" "
				+this.getString(R.string.weatherrouting_parameters_text_sail_change_penalty_seconds));
		
		boolean my_sailChangePenalty_pref = preferences.getBoolean("sail_change_penalty", false);
		
		if (!my_sailChangePenalty_pref) {
			sailChangePenalty.setSummary(this.getString(R.string.weatherrouting_parameters_summary_sail_change_penalty));
		} else {
			sailChangePenalty.setSummary(preferences.getInt("sail_change_penalty_pct", 50)+this.getString(R.string.weatherrouting_messages_percent)
					+this.getString(R.string.weatherrouting_messages_during)
					+preferences.getInt("sail_change_penalty_seconds", 75)+" "
					+this.getString(R.string.weatherrouting_parameters_text_sail_change_penalty_seconds));
		}
		
		// The singular day text is used for 1 or 0 days, and the plural for anything above.
		if (preferences.getInt("routing_days_max", 8) > 1)
			routingDaysMax.setSummary(preferences.getInt("routing_days_max", 8)+
					this.getString(R.string.weatherrouting_messages_days));
		else
			routingDaysMax.setSummary(preferences.getInt("routing_days_max", 8)+
					this.getString(R.string.weatherrouting_messages_day));
		
		// The shoreline list stores its level as a string. Shoreline turns the level into a
		// description and a shapefile name, and the file name field is updated to match.
		int value = Integer.parseInt(preferences.getString("shoreline", "0"));
		Shoreline shoreline = new Shoreline(value);
		shorelineList.setSummary(shoreline.getShapefileDesc());
		shorelineFilename.setText(shoreline.getInShapefile());
		
		// my auto param
		if (preferences.getBoolean("auto_parameters", true)) {
			// Automatic parameters, on by default, replace the manual isochrone, sweep, sector and
			// ellipse settings with the speed-mode list.
			PreferenceCategory myAutoParameters = (PreferenceCategory) findPreference("first_category");
			EditTextPreference isochrone_time_step = (EditTextPreference) findPreference("isochrone_time_step");
			if (isochrone_time_step!=null)
				myAutoParameters.removePreference(isochrone_time_step);
			EditTextPreference overall_sweep_angle = (EditTextPreference) findPreference("overall_sweep_angle");
			if (overall_sweep_angle!=null)
				myAutoParameters.removePreference(overall_sweep_angle);
			EditTextPreference bearing_sector_angle = (EditTextPreference) findPreference("bearing_sector_angle");
			if (bearing_sector_angle!=null)
				myAutoParameters.removePreference(bearing_sector_angle);
			CheckBoxPreference ellipseFilter = (CheckBoxPreference) findPreference("ellipseFilter");
			if (ellipseFilter!=null)
				myAutoParameters.removePreference(ellipseFilter);

			myAutoParameters = (PreferenceCategory) findPreference("first_category");
			myAutoParameters.addPreference(autoSpeedMode);

			// This local int shadows the autoSpeedMode field, which is why the switch reaches the
			// list preference through this.autoSpeedMode.
			int autoSpeedMode = Integer.parseInt(preferences.getString("auto_speed_mode", "2"));
			// If getLargeMemoryClass throws, memClass keeps 96, which falls on the low side of the
			// 128 test below.
			int memClass = 96;
			ActivityManager mgr = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
		    try {
		       memClass = mgr.getLargeMemoryClass();
		    } catch (Exception e) {
		         Log.e(TAG, "Exception "+e.getMessage());
		    }
			
			// Only VR mode writes settings here; outside it, the switch just sets the summary.
			// Above a large memory class of 128 MB: fast uses increment 3, regular 1, and precise
			// bs_multiplier 2 with increment 1. At 128 or less: fast 4, regular 2, and precise 1
			// and 1. Fast and regular keep the ellipse filter on, precise turns it off. Other mode
			// values change nothing.
			switch (autoSpeedMode) {
			case 1:
				// fast
				this.autoSpeedMode.setSummary(this.getString(R.string.weatherrouting_parameters_text_auto_speed_mode_fast));
				// force routing parameters if vr
				if (isVr) {
					prefsEditor.putBoolean("ellipseFilter", true);
					if (memClass > 128) {
						prefsEditor.putInt("bs_multiplier", 1);
						prefsEditor.putInt("auto_sector_increment", 3);
					} else {
						prefsEditor.putInt("bs_multiplier", 1);
						prefsEditor.putInt("auto_sector_increment", 4);
					}
					prefsEditor.commit();  
				}
				
				break;
			case 2:
				this.autoSpeedMode.setSummary(this.getString(R.string.weatherrouting_parameters_text_auto_speed_mode_regular));
				// force routing parameters if vr
				if (isVr) {
					prefsEditor.putBoolean("ellipseFilter", true);
					if (memClass > 128) {
						prefsEditor.putInt("bs_multiplier", 1);
						prefsEditor.putInt("auto_sector_increment", 1);
					} else {
						prefsEditor.putInt("bs_multiplier", 1);
						prefsEditor.putInt("auto_sector_increment", 2);
					}
					prefsEditor.commit();  
				}
				break;
			case 3:
				this.autoSpeedMode.setSummary(this.getString(R.string.weatherrouting_parameters_text_auto_speed_mode_precise));
				// force routing parameters if vr
				if (isVr) {
					prefsEditor.putBoolean("ellipseFilter", false);
					if (memClass > 128) {
						prefsEditor.putInt("bs_multiplier", 2);
						prefsEditor.putInt("auto_sector_increment", 1);
					} else {
						prefsEditor.putInt("bs_multiplier", 1);
						prefsEditor.putInt("auto_sector_increment", 1);
					}
					prefsEditor.commit();  
				}
			}
		} else {
			// Manual mode hides the speed-mode list and pins bs_multiplier to 1.
			PreferenceCategory myAutoParameters = (PreferenceCategory) findPreference("first_category");
			ListPreference autoSpeedMode = (ListPreference) findPreference("auto_speed_mode");
			if (autoSpeedMode!=null)
				myAutoParameters.removePreference(autoSpeedMode);
			// force bs_multiplier to 1
			prefsEditor.putInt("bs_multiplier", 1);
			prefsEditor.commit();  
			
		}

		if (!preferences.getBoolean("land_avoidance", true)) {
			PreferenceCategory myAutoParameters = (PreferenceCategory) findPreference("first_category");
			ListPreference shorelineList = (ListPreference) findPreference("shoreline");
			if (shorelineList!=null)
				myAutoParameters.removePreference(shorelineList);
		}
		
		// The shapefile name field is always hidden, because it is set from the shoreline level
		// rather than typed.
		PreferenceCategory myAutoParameters = (PreferenceCategory) findPreference("first_category");
		EditTextPreference shorelineFilename = (EditTextPreference) findPreference("shoreline_filename");
		if (shorelineFilename!=null)
			myAutoParameters.removePreference(shorelineFilename);
		
		// Without wind limits, the limit fields are hidden. Lookups by key return null for fields
		// that are already off the screen, so those removals are skipped.
		if (!preferences.getBoolean("wind_limits", false)) {
			myAutoParameters = (PreferenceCategory) findPreference("first_category");
			EditTextPreference maxWindLimitUp = (EditTextPreference) findPreference("min_wind_limit_up");
			if (maxWindLimitUp!=null)
				myAutoParameters.removePreference(maxWindLimitUp);
			maxWindLimitUp = (EditTextPreference) findPreference("max_wind_limit_up");
			if (maxWindLimitUp!=null)
				myAutoParameters.removePreference(maxWindLimitUp);
			EditTextPreference maxWindLimitDown = (EditTextPreference) findPreference("min_wind_limit_down");
			if (maxWindLimitDown!=null)
				myAutoParameters.removePreference(maxWindLimitDown);
			maxWindLimitDown = (EditTextPreference) findPreference("max_wind_limit_down");
			if (maxWindLimitDown!=null)
				myAutoParameters.removePreference(maxWindLimitDown);
		}
		
		if (!preferences.getBoolean("constant_wind", false)) {
			PreferenceCategory myAutoParameters2 = (PreferenceCategory) findPreference("first_category");
			EditTextPreference constantWindSpeed = (EditTextPreference) findPreference("constant_wind_direction");
			if (constantWindSpeed!=null)
				myAutoParameters2.removePreference(constantWindSpeed);
			constantWindSpeed = (EditTextPreference) findPreference("constant_wind_speed");
			if (constantWindSpeed!=null)
				myAutoParameters2.removePreference(constantWindSpeed);
		}
		
		if (!preferences.getBoolean("mixed_routing", false)) {
			PreferenceCategory myAutoParameters2 = (PreferenceCategory) findPreference("first_category");
			EditTextPreference mixedRoutingSpeedLimit = (EditTextPreference) findPreference("mixed_routing_speed_limit");
			if (mixedRoutingSpeedLimit!=null)
				myAutoParameters2.removePreference(mixedRoutingSpeedLimit);
			mixedRoutingSpeedLimit = (EditTextPreference) findPreference("mixed_routing_motoring_speed");
			if (mixedRoutingSpeedLimit!=null)
				myAutoParameters2.removePreference(mixedRoutingSpeedLimit);
		}
				
		// the routing file directories are always hidden
		preferences.getBoolean("create_route_gpx_file", false);
		{
			PreferenceCategory create_cat = (PreferenceCategory) findPreference("create_routing_files_category");
			EditTextPreference mercatorCoastDB = (EditTextPreference) findPreference("my_route_gpx_directory");
			if (mercatorCoastDB!=null)
				create_cat.removePreference(mercatorCoastDB);
			
			CheckBoxPreference gpx_version_11 = (CheckBoxPreference) findPreference("gpx_version_11");
			if (gpx_version_11!=null)
				create_cat.removePreference(gpx_version_11);
		}
		
		preferences.getBoolean("create_route_excel_file", false);
		{
			PreferenceCategory create_cat = (PreferenceCategory) findPreference("create_routing_files_category");
			EditTextPreference mercatorCoastDB = (EditTextPreference) findPreference("my_route_excel_directory");
			if (mercatorCoastDB!=null)
				create_cat.removePreference(mercatorCoastDB);
			
		}
				
		{
			// run_wr is always taken off the screen. Code checks it; the user does not.
			PreferenceCategory create_cat = (PreferenceCategory) findPreference("second_category");
			CheckBoxPreference boatChartSailColor = (CheckBoxPreference) findPreference("run_wr");
			if (boatChartSailColor!=null)
				create_cat.removePreference(boatChartSailColor);
		}
				
		// get the paid free state
		sailgribFreePaid = Integer.parseInt(preferences.getString("sailgrib_free_paid", "0"));
		// The title becomes the premium name only when the stored paid state is 0 and isPremium is
		// set.
		isPremium = preferences.getBoolean("isPremium", false);
		this.setTitle(getString(R.string.app_name));
		if (sailgribFreePaid==0 && isPremium) {
			// if premium change name from sailgrib  to sailgrib premium
			this.setTitle(getString(R.string.premium_app_name));
		}
		
		// GRIB File
		String defaultGribDirectory = preferences.getString("my_grib_directory", "Download");
		// GRIB files are listed from the my_grib_directory folder under external storage, which is
		// created if missing. A failure to create it is only logged.
		File gribFileFile = new File(SailGribApp.getExternalStoragePath()
				+ "/" + defaultGribDirectory + "/");
		try {
			gribFileFile.mkdirs();
		} catch (SecurityException e) {
			Log.e(TAG, "Uunable to write on sd card ");
		}
		// browse to the place where gribfile is stored
		CharSequence[] gribfiles = null;
		
		if (gribFileFile.exists()) {
			// Both names containing ".grb" and subfolders are listed, newest first, and the result
			// fills the second wind file list.
			File[] listOfGrib = gribFileFile.listFiles(new FilenameFilter() {
		
				@Override
				public boolean accept(File dir, String filename) {
					File fileOrDirectory = new File(dir, filename);
					// if the file extension is .grb return true, else false
					return filename.contains(".grb") || fileOrDirectory.isDirectory();
				}
			});
		
			preferences.getBoolean("grib_current", false);
		
			if (listOfGrib != null) {
		
				if (listOfGrib.length > 0) {
					Arrays.sort(listOfGrib, new Comparator()
					{
						@Override
						public int compare(Object o1, Object o2) {

						    return  compareFiles((File)o1, (File)o2);

						}

						public int compareFiles(File file, File file2) {
							Long l_file = file.lastModified();
						    Long l_file2 = file2.lastModified();
							// newest first
							  return  l_file2.compareTo(l_file);
						}
					});
					gribfiles = new CharSequence[listOfGrib.length];
					
					for (int i = 0; i < listOfGrib.length; i++) {
						gribfiles[i] = listOfGrib[i].getName();
					}
				} else {
					CharSequence[] no_gribfile = { "no grib found" };
					gribfiles = no_gribfile;
				}
			}
		}
		// With the folder missing or unreadable, gribfiles stays null and the list has no entries.
		this.windGribfile2Name.setEntries(gribfiles);
		this.windGribfile2Name.setEntryValues(gribfiles);
	
		this.windGribfile2Name.setSummary(preferences.getString("wind_gribfile_2_name", ""));
		
		
		// polar
		File polarFile = new File(SailGribApp.getAppBasePath()
				+ "/sailgrib/polar/");
		
		// VR mode reads polars from polar_vr, where each polar is a folder, so the listing below
		// keeps only folders.
		if (isVr)
			polarFile = new File(SailGribApp.getAppBasePath()
					+ "/sailgrib/polar_vr/");

		
		try {
			polarFile.mkdirs();
		} catch (SecurityException e) {
		}
		// Non-VR polars are names containing ".pol" plus folders, sorted by name ignoring case, so
		// "alpha.pol" comes before "Beta.pol".
		if (!isVr) {
			CharSequence[] cs_polarFiles = null;
			if (polarFile.exists()) {
				File[] polarFiles = polarFile.listFiles(new FilenameFilter() {
		
					@Override
					public boolean accept(File dir, String filename) {
						File fileOrDirectory = new File(dir, filename);
						// if the file extension is .pol return true, else false
						return filename.contains(".pol") || fileOrDirectory.isDirectory();
		
					}
				});
		
				if (polarFiles == null) {
					Toast toast = Toast
							.makeText(
									this,
									this.getString(R.string.weatherrouting_messages_no_polar),
									Toast.LENGTH_LONG);
					toast.show();
				}
		
				if (polarFiles != null && polarFiles.length > 0) {
					Arrays.sort(polarFiles, new Comparator()
					{
						@Override
						public int compare(Object o1, Object o2) {

						    return  compareFiles((File)o1, (File)o2);

						}

						public int compareFiles(File file, File file2) {
							return  String.valueOf(file.getName().toLowerCase())
									.compareTo(file2.getName().toLowerCase());

						}
					});
					cs_polarFiles = new CharSequence[polarFiles.length];
					for (int i = 0; i < polarFiles.length; i++) {
						cs_polarFiles[i] = polarFiles[i].getName();
					}
				} else {
					CharSequence none[] = { "no polar found" };
					cs_polarFiles = none;
					Toast toast = Toast
							.makeText(
									this,
									this.getString(R.string.weatherrouting_messages_no_polar),
									Toast.LENGTH_LONG);
					toast.show();
				}
		
			}
		
			// The polar summary falls back to a default file name when no polar is stored. The VR
			// branch below uses its own default.
			polar.setEntries(cs_polarFiles);
			polar.setEntryValues(cs_polarFiles);
		
			polar.setSummary(preferences.getString("polar", "sunfast3200.pol"));
		} else {
			CharSequence[] cs_polarFiles = null;
			if (polarFile.exists()) {
				File[] polarFiles = polarFile.listFiles(new FilenameFilter() {
		
					@Override
					public boolean accept(File dir, String filename) {
						File fileOrDirectory = new File(dir, filename);
						// VR polars are directories
						return fileOrDirectory.isDirectory();
		
					}
				});
		
				if (polarFiles == null) {
					Toast toast = Toast
							.makeText(
									this,
									this.getString(R.string.weatherrouting_messages_no_polar),
									Toast.LENGTH_LONG);
					toast.show();
				}
		
				if (polarFiles != null && polarFiles.length > 0) {
					Arrays.sort(polarFiles, new Comparator()
					{
						@Override
						public int compare(Object o1, Object o2) {

						    return  compareFiles((File)o1, (File)o2);

						}

						public int compareFiles(File file, File file2) {
							return  String.valueOf(file.getName().toLowerCase())
									.compareTo(file2.getName().toLowerCase());

						}
					});
					cs_polarFiles = new CharSequence[polarFiles.length];
					for (int i = 0; i < polarFiles.length; i++) {
						cs_polarFiles[i] = polarFiles[i].getName();
					}
				} else {
					CharSequence none[] = { "no polar found" };
					cs_polarFiles = none;
					Toast toast = Toast
							.makeText(
									this,
									this.getString(R.string.weatherrouting_messages_no_polar),
									Toast.LENGTH_LONG);
					toast.show();
				}
		
			}
		
			polar.setEntries(cs_polarFiles);
			polar.setEntryValues(cs_polarFiles);
		
			polar.setSummary(preferences.getString("polar", "imoca_60_new"));
			
		}
		// sailchart
		File sailchartFile = new File(SailGribApp.getAppBasePath()
				+ "/sailgrib/sailchart/");
		try {
			sailchartFile.mkdirs();
		} catch (SecurityException e) {
		}
		
		// Sailcharts exist only outside VR mode. In VR mode the option is unchecked and both its
		// items are removed.
		if (!isVr) {
			CharSequence[] cs_sailchartFiles = null;
			if (sailchartFile.exists()) {
				File[] sailchartFiles = sailchartFile
						.listFiles(new FilenameFilter() {
		
							@Override
							public boolean accept(File dir, String filename) {
								File fileOrDirectory = new File(dir, filename);
								// if the file extension is .sail return true, else false
								return filename.contains(".sail") || fileOrDirectory.isDirectory();
		
							}
						});
		
				if (sailchartFiles != null && sailchartFiles.length > 0) {
					Arrays.sort(sailchartFiles, new Comparator()
					{
						@Override
						public int compare(Object o1, Object o2) {
		
						    return  compareFiles((File)o1, (File)o2);
		
						}
		
						public int compareFiles(File file, File file2) {
							return  String.valueOf(file.getName().toLowerCase())
									.compareTo(file2.getName().toLowerCase());
		
						}
					});
					cs_sailchartFiles = new CharSequence[sailchartFiles.length];
					for (int i = 0; i < sailchartFiles.length; i++) {
						cs_sailchartFiles[i] = sailchartFiles[i].getName();
					}
				} else {
					CharSequence none[] = { "no sailchart found" };
					cs_sailchartFiles = none;
					Toast toast = Toast
							.makeText(
									this,
									this.getString(R.string.weatherrouting_messages_no_polar),
									Toast.LENGTH_LONG);
					toast.show();
				}
		
			}
			
			sailchartName.setEntries(cs_sailchartFiles);
			sailchartName.setEntryValues(cs_sailchartFiles);
		
			sailchartName.setSummary(preferences.getString("sailchart_name", "sunfast3200.sail"));
			
			if (preferences.getBoolean("sailchart", false)) {
				
				// The sailchart name list is shown only while the sailchart option is on.
				PreferenceCategory myEnble2 = (PreferenceCategory) findPreference("first_category");
				myEnble2.addPreference(sailchartName);
				
			} else {
				
				PreferenceCategory myEnble = (PreferenceCategory) findPreference("first_category");
				
				if (sailchartName!=null)
					myEnble.removePreference(sailchartName);
				
			}
		} else {
			// setChecked(false) stores false for sailchart as well as clearing the box.
			sailchart.setChecked(false);
			
			PreferenceCategory myEnble = (PreferenceCategory) findPreference("first_category");
			
			if (sailchart!=null)
				myEnble.removePreference(sailchart);
			
			if (sailchartName!=null)
				myEnble.removePreference(sailchartName);
			
		}

		// The waves list repeats the folder scan. The user is warned only when use_waves is on and
		// no file is found.
		boolean use_waves = preferences.getBoolean("use_waves", false);
		
		String defaultGribDirectory2= preferences.getString("my_grib_directory", "Download");
		File gribFileFile2 = new File(SailGribApp.getExternalStoragePath()
				+ "/" + defaultGribDirectory2 + "/");
		try {
			gribFileFile2.mkdirs();
		} catch (SecurityException e) {
			Log.e("com.valtarel.swra", "unable to write on sd card ");
		}
		// browse to the place where gribfile is stored
		CharSequence[] gribfiles2 = null;
		if (gribFileFile2.exists()) {
			File[] listOfGrib = gribFileFile2.listFiles(new FilenameFilter() {
		
				@Override
				public boolean accept(File dir, String filename) {
					File fileOrDirectory = new File(dir, filename);
					// if the file extension is .grb return true, else false
					return filename.contains(".grb") || fileOrDirectory.isDirectory();
				}
			});

			if (listOfGrib == null) {
				if (use_waves) {
					Toast toast = Toast.makeText(this, this.getString(R.string.weatherrouting_messages_no_grib_waves), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		
			if (listOfGrib != null && listOfGrib.length > 0) {
				Arrays.sort(listOfGrib, new Comparator()
				{
					@Override
					public int compare(Object o1, Object o2) {

					    return  compareFiles((File)o1, (File)o2);

					}

					public int compareFiles(File file, File file2) {
						Long l_file = file.lastModified();
					    Long l_file2 = file2.lastModified();
						// newest first
						  return  l_file2.compareTo(l_file);
					}
				});
				gribfiles2 = new CharSequence[listOfGrib.length];
				
				for (int i = 0; i < listOfGrib.length; i++) {
					gribfiles2[i] = listOfGrib[i].getName();
				}
			} else {
				CharSequence[] no_gribfile = { "no grib with waves data found" };
				gribfiles2 = no_gribfile;
				if (use_waves) {
					Toast toast = Toast.makeText(this, this.getString(R.string.weatherrouting_messages_no_grib_waves), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		this.gribWavesFile.setEntries(gribfiles2);
		this.gribWavesFile.setEntryValues(gribfiles2);
		
		this.gribWavesFile.setSummary(preferences.getString("grib_waves_file", ""));
		
		// getString returns a stored empty string rather than the default, so an emptied field is
		// caught by its length and refilled with 2. The default applies only to a key that was
		// never stored.
		if (preferences.getString("crossed_sea_min_waves_height", "2").length() == 0)
			crossedSeaMinWavesHeight.setText(Integer.toString(2));
		crossedSeaMinWavesHeight.setSummary(preferences.getString("crossed_sea_min_waves_height", "2")+"m");
		if (preferences.getString("crossed_sea_efficiency", "85").length() == 0)
			crossedSeaEfficiency.setText(Integer.toString(85));
		crossedSeaEfficiency.setSummary(preferences.getString("crossed_sea_efficiency", "85")+"%");
		
		String defaultGribDirectory3= preferences.getString("my_grib_directory", "Download");
		File gribFileFile3 = new File(SailGribApp.getExternalStoragePath()
				+ "/" + defaultGribDirectory3 + "/");
		try {
			gribFileFile3.mkdirs();
		} catch (SecurityException e) {
			Log.e("com.valtarel.swra", "unable to write on sd card ");
		}
		// browse to the place where gribfile is stored
		CharSequence[] gribfiles3 = null;
		if (gribFileFile3.exists()) {
			File[] listOfGrib3 = gribFileFile3.listFiles(new FilenameFilter() {
		
				@Override
				public boolean accept(File dir, String filename) {
					File fileOrDirectory = new File(dir, filename);
					// if the file extension is .grb return true, else false
					return filename.contains(".grb") || fileOrDirectory.isDirectory();
				}
			});

			// The current GRIB list is built the same way, with the warning tied to grib_current.
			boolean grib_current_pref = preferences.getBoolean("grib_current", false);

			if (listOfGrib3==null) {
				if (grib_current_pref) {
					Toast toast = Toast.makeText(this, this.getString(R.string.weatherrouting_messages_no_grib_current), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		
			if (listOfGrib3 != null && listOfGrib3.length > 0) {
				Arrays.sort(listOfGrib3, new Comparator()
				{
					@Override
					public int compare(Object o1, Object o2) {

					    return  compareFiles((File)o1, (File)o2);

					}

					public int compareFiles(File file, File file2) {
						Long l_file = file.lastModified();
					    Long l_file2 = file2.lastModified();
						// newest first
						  return  l_file2.compareTo(l_file);
					}
				});
				gribfiles3 = new CharSequence[listOfGrib3.length];
				
				for (int i = 0; i < listOfGrib3.length; i++) {
					gribfiles3[i] = listOfGrib3[i].getName();
				}
			} else {
				CharSequence[] no_gribfile = { "no grib of current found" };
				gribfiles3 = no_gribfile;
				if (grib_current_pref) {
					Toast toast = Toast.makeText(this, this.getString(R.string.weatherrouting_messages_no_grib_current), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		this.gribCurrentFile.setEntries(gribfiles3);
		this.gribCurrentFile.setEntryValues(gribfiles3);
		
		this.gribCurrentFile.setSummary(preferences.getString("grib_current_file", ""));
		
		
		// Current options: with use_current off, every current item is hidden. With it on, each of
		// the three blocks below shows the four common items and then its own fields, and the last
		// matching block wins. Example: atlas and constant both stored true shows the constant
		// direction and speed, because the constant block runs last.
		boolean use_current = preferences.getBoolean("use_current", false);
		if (!use_current) {
			PreferenceCategory to_remove = (PreferenceCategory) findPreference("first_category");
			
			EditTextPreference currentSpeedMultiplier = (EditTextPreference) findPreference("current_speed_multiplier");
			if (currentSpeedMultiplier!=null)
				to_remove.removePreference(currentSpeedMultiplier);
			
			CheckBoxPreference atlasCurrentPref = (CheckBoxPreference) findPreference("atlas_current");
			if (atlasCurrentPref!=null)
				to_remove.removePreference(atlasCurrentPref);
			CheckBoxPreference gribCurrent_pref = (CheckBoxPreference) findPreference("grib_current");
			if (gribCurrent_pref!=null)
				to_remove.removePreference(gribCurrent_pref);
			ListPreference gribCurrentFile_pref = (ListPreference) findPreference("grib_current_file");
			if (gribCurrentFile_pref!=null)
				to_remove.removePreference(gribCurrentFile_pref);
			CheckBoxPreference constantCurrent_pref = (CheckBoxPreference) findPreference("constant_current");
			if (constantCurrent_pref!=null)
				to_remove.removePreference(constantCurrent_pref);
			EditTextPreference constantCurrentDirection_pref = (EditTextPreference) findPreference("constant_current_direction");
			if (constantCurrentDirection_pref!=null)
				to_remove.removePreference(constantCurrentDirection_pref);
			EditTextPreference constantCurrentSpeed_pref = (EditTextPreference) findPreference("constant_current_speed");
			if (constantCurrentSpeed_pref!=null)
				to_remove.removePreference(constantCurrentSpeed_pref);
		}
		
		PreferenceCategory myEnble2 = (PreferenceCategory) findPreference("first_category");
	
		boolean atlas_current_pref = preferences.getBoolean("atlas_current", true);
		// Atlas current defaults to true. It shows the common items and hides the GRIB file and
		// the constant fields.
		if (use_current && atlas_current_pref) {
			myEnble2 = (PreferenceCategory) findPreference("first_category");
			myEnble2.addPreference(currentSpeedMultiplier);
			myEnble2.addPreference(atlasCurrent);
			myEnble2.addPreference(gribCurrent);
			myEnble2.addPreference(constantCurrent);
			
			ListPreference gribCurrentFile_pref = (ListPreference) findPreference("grib_current_file");
			if (gribCurrentFile_pref!=null)
				myEnble2.removePreference(gribCurrentFile_pref);
			EditTextPreference constantCurrentDirection_pref = (EditTextPreference) findPreference("constant_current_direction");
			if (constantCurrentDirection_pref!=null)
				myEnble2.removePreference(constantCurrentDirection_pref);
			EditTextPreference constantCurrentSpeed_pref = (EditTextPreference) findPreference("constant_current_speed");
			if (constantCurrentSpeed_pref!=null)
				myEnble2.removePreference(constantCurrentSpeed_pref);
			
		}
		
		// is use_waves checked ?
		if (use_waves) {
			PreferenceCategory wavesCat = (PreferenceCategory) findPreference("first_category");
			wavesCat.addPreference(crossedSeaMinWavesHeight);
			wavesCat.addPreference(crossedSeaEfficiency);
			wavesCat.addPreference(gribWavesFile);
		} else {
			// Removing items that are already off the category just returns false, so no null
			// checks are needed here.
			myEnble2.removePreference(gribWavesFile);
			myEnble2.removePreference(crossedSeaMinWavesHeight);
			myEnble2.removePreference(crossedSeaEfficiency);
		}
		
		// is use current checked and grib current checked
		boolean grib_current_pref = preferences.getBoolean("grib_current", false);
		// GRIB current shows the file list and hides the constant direction and speed.
		if (use_current && grib_current_pref) {
			myEnble2 = (PreferenceCategory) findPreference("first_category");
			myEnble2.addPreference(currentSpeedMultiplier);
			myEnble2.addPreference(atlasCurrent);
			myEnble2.addPreference(gribCurrent);
			myEnble2.addPreference(constantCurrent);
			
			myEnble2.addPreference(gribCurrentFile);
		
			EditTextPreference constantCurrentDirection_pref = (EditTextPreference) findPreference("constant_current_direction");
			if (constantCurrentDirection_pref!=null)
				myEnble2.removePreference(constantCurrentDirection_pref);
			EditTextPreference constantCurrentSpeed_pref = (EditTextPreference) findPreference("constant_current_speed");
			if (constantCurrentSpeed_pref!=null)
				myEnble2.removePreference(constantCurrentSpeed_pref);
		}
		
		// is constant current clicked
		boolean constant_current_pref = preferences.getBoolean("constant_current", false);
		// Constant current also forces the current speed multiplier to 100, which setText stores.
		if (use_current && constant_current_pref) {
			myEnble2 = (PreferenceCategory) findPreference("first_category");
			myEnble2.addPreference(currentSpeedMultiplier);
			myEnble2.addPreference(atlasCurrent);
			myEnble2.addPreference(gribCurrent);
			myEnble2.addPreference(constantCurrent);
		
			
			ListPreference gribCurrentFile_pref = (ListPreference) findPreference("grib_current_file");
			if (gribCurrentFile_pref!=null)
				myEnble2.removePreference(gribCurrentFile_pref);
			myEnble2.addPreference(constantCurrentDirection);
			myEnble2.addPreference(constantCurrentSpeed);
			// force  current_speed_multiplier to 100
			currentSpeedMultiplier.setText("100");
		}
		
		// The minutes offset field is shown only while the GRIB wind time offset option is on.
		boolean grib_wind_time_offset = preferences.getBoolean("grib_wind_time_offset", false);
		if (!grib_wind_time_offset) {
			PreferenceCategory to_remove = (PreferenceCategory) findPreference("first_category");
			EditTextPreference grib_wind_minutes_offset = (EditTextPreference) findPreference("grib_wind_minutes_offset");
			if (grib_wind_minutes_offset!=null)
				to_remove.removePreference(grib_wind_minutes_offset);
		}
		
		if (!my_tackPenalty_pref) {
			PreferenceCategory to_remove = (PreferenceCategory) findPreference("first_category");
			SeekBarPreference tack_penalty_pct = (SeekBarPreference) findPreference("tack_penalty_pct");
			if (tack_penalty_pct!=null)
				to_remove.removePreference(tack_penalty_pct);
			SeekBarPreference tack_penalty_seconds = (SeekBarPreference) findPreference("tack_penalty_seconds");
			if (tack_penalty_seconds!=null)
				to_remove.removePreference(tack_penalty_seconds);
		}
		
		if (!my_sailChangePenalty_pref) {
			PreferenceCategory to_remove = (PreferenceCategory) findPreference("first_category");
			SeekBarPreference sail_change_penalty_pct = (SeekBarPreference) findPreference("sail_change_penalty_pct");
			if (sail_change_penalty_pct!=null)
				to_remove.removePreference(sail_change_penalty_pct);
			SeekBarPreference sail_change_penalty_seconds = (SeekBarPreference) findPreference("sail_change_penalty_seconds");
			if (sail_change_penalty_seconds!=null)
				to_remove.removePreference(sail_change_penalty_seconds);
		}
		// isPivotWr is cleared on every resume that gets this far.
		prefsEditor.putBoolean("isPivotWr", false);
		prefsEditor.commit();
		
		// The reset item writes the default of every routing setting over several commits, then
		// restarts this activity with its own intent, so the screen is rebuilt from the new
		// values. The change listener is registered while this runs, so each commit also triggers
		// the per-key reactions before the restart.
		findPreference("reset_routing_parameters").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// The routing name, start waypoint and day limit are reset first, then the wind,
				// VR, efficiency, sailchart, routing, current, penalty and display groups.
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("routing_name", "");
				
				// routing start
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("update_start_position_if_at_sea", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("routing_route_waypoint", "");
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("routing_days_max", 8);
				
				//  routing parameters
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("wind_gribfile_2_use", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("wind_gribfile_2_name", "");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("grib_wind_speed_multiplier", "100");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("grib_wind_time_offset", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("grib_wind_minutes_offset", "0");
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				//VR
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("race_start", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("vr_wind_efficiency", "100");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("pro_sails", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("start_sail", "jib");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("vr_foils", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("vr_polish", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("vr_pro_winches", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("minimum_wind_kts", 2);
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				//"low_wind_efficiency"
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("low_wind_efficiency", "100");
				//"high_wind_efficiency"
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("high_wind_efficiency", "100");
				// night_efficiency_loss
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("night_efficiency_loss", "0");
				// "min_wind_angle_limit_up"
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("min_wind_angle_limit_up", "0");
				
				// "max_wind_angle_limit_down"
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("max_wind_angle_limit_down", "180");
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				// sailchart
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("sailchart", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("sailchart_name", getString(R.string.weather_routing_parameters_default_sailchart_name));
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				// routing parameters
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("auto_parameters", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("auto_speed_mode", "2");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("isochrone_time_step", "60");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("overall_sweep_angle", "160");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("bearing_sector_angle", "2");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("ellipseFilter", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("land_avoidance", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("shoreline", "0");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("shoreline_filename", "sailgrib/shapefile/GSHHS_i_L1.shp");
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("nogozone", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("slowzone", false);
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("wind_limits", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("max_wind_limit_up", "60");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("max_wind_limit_down", "60");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("continue_after_grib_end", false);
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("constant_wind", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("constant_wind_direction", "0");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("constant_wind_speed", "12");
				// current
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("use_current", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("current_speed_multiplier", "100");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("atlas_current", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("grib_current", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("grib_current_file", "");
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("constant_current", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("constant_current_direction", "0");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("constant_current_speed", "2");
				// mixed_routing_speed_limit 3   mixed_routing_motoring_speed
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("mixed_routing", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("mixed_routing_speed_limit", "3");
				getPrefsEditor(SetWeatherRoutingActivity.this).putString("mixed_routing_motoring_speed", "6");
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("tack_penalty", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("tack_penalty_pct", 50);
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("tack_penalty_seconds", 75);
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("sail_change_penalty", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("sail_change_penalty_pct", 50);
				getPrefsEditor(SetWeatherRoutingActivity.this).putInt("sail_change_penalty_seconds", 75);
				
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("tack_inside_isochrone", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				// BP only
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("bp_slow_the_boat", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				
				// boat display
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_shoreline", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_best_route_windbarbs", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_best_route_current_arrows", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_best_route_cogs", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("best_route_sail_color", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_isochrone", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("vr_draw_pivot_only", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_isochrone_pivot_points", true);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("draw_isochrone_segment", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("run_wr", false);
				getPrefsEditor(SetWeatherRoutingActivity.this).commit();
				// restart parameters gui
				
				SetWeatherRoutingActivity.this.finish();
				// Calling finish and then startActivity with the same intent gives a fresh
				// instance, which runs onCreate and onResume on the reset values.
				SetWeatherRoutingActivity.this.startActivity(SetWeatherRoutingActivity.this.getIntent());
				
				return true;
			}
		});
		
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	public CheckBoxPreference vrTackPenaltyCheck;
	public CheckBoxPreference vrProBoatCheck;
	public CheckBoxPreference vrOptionsCheck;

	/**
	 * Called after each stored change while the listener is registered, including changes this
	 * class makes itself. setText, setChecked and prefsEditor.commit inside a branch come back
	 * here for the keys they write, which is how clamped values get checked again. Every call
	 * first refreshes all summaries, then handles the changed key.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
			String prefKey) {

		// show the selected route in preference summary
		routeList.setSummary(sharedPrefs.getString("route", ""));
		routeWaypointList.setSummary(sharedPrefs.getString(
				"routing_route_waypoint", ""));
		// The use_gmt value read at the last resume decides whether the start time is labelled UTC
		// or with the device zone.
		if (currentLoaded) {
			startTime
					.setSummary(sharedPrefs.getString("start_time", "")
							+ " "
							+ getString(R.string.weatherrouting_messages_utc));

		} else {
			DateTimeZone tz = DateTimeZone.getDefault();
			startTime.setSummary(sharedPrefs.getString("start_time", "") + " "
					+ tz.getID());
		}
		// isVr is re-read before any branch runs, so the is_vr branch below already sees the new
		// value.
		isVr = sharedPrefs.getBoolean("is_vr", false);
		isochroneTimeStep
				.setSummary(sharedPrefs.getString("isochrone_time_step", "60")
						+ getString(R.string.weatherrouting_messages_minutes));
		polar.setSummary(sharedPrefs.getString("polar", ""));
		sailchartName.setSummary(sharedPrefs.getString("sailchart_name",
				"sunfast3200.sail"));
		gribCurrentFile.setSummary(sharedPrefs.getString("grib_current_file",
				""));
		gribWavesFile.setSummary(sharedPrefs.getString("grib_waves_file", ""));
		overallSweepAngle.setSummary(sharedPrefs.getString(
				"overall_sweep_angle", "180")
				+ "°");
		bearingSectorAngle.setSummary(sharedPrefs.getString(
				"bearing_sector_angle", "2")
				+ "°");
		constantCurrentDirection.setSummary(sharedPrefs.getString(
				"constant_current_direction", "")
				+ "°");
		constantCurrentSpeed.setSummary(sharedPrefs.getString(
				"constant_current_speed", "")
				+ getString(R.string.weatherrouting_messages_knots));
		constantWindDirection.setSummary(sharedPrefs.getString(
				"constant_wind_direction", "")
				+ "°");
		constantWindSpeed.setSummary(sharedPrefs.getString(
				"constant_wind_speed", "")
				+ getString(R.string.weatherrouting_messages_knots));
		gribWindSpeedMultiplier
				.setSummary(sharedPrefs.getString("grib_wind_speed_multiplier",
						"100") + "%");
		vrWindEfficiency.setSummary(sharedPrefs.getString(
				"vr_wind_efficiency", "") + "%");
		lowWindEfficiency.setSummary(sharedPrefs.getString(
				"low_wind_efficiency", "") + "%");
		highWindEfficiency.setSummary(sharedPrefs.getString(
				"high_wind_efficiency", "") + "%");
		nightEfficiencyLoss.setSummary(sharedPrefs.getString(
				"night_efficiency_loss", "") + "%");
		maxWindLimitUp.setSummary(sharedPrefs.getString("max_wind_limit_up", "")
				+ getString(R.string.weatherrouting_messages_knots));
		maxWindLimitDown.setSummary(sharedPrefs.getString("max_wind_limit_down",
				"") + getString(R.string.weatherrouting_messages_knots));
		minWindAngleLimitUp.setSummary(sharedPrefs.getString(
				"min_wind_angle_limit_up", "")
				+ "°");
		maxWindAngleLimitDown.setSummary(sharedPrefs.getString(
				"max_wind_angle_limit_down", "")
				+ "°");
		currentSpeedMultiplier.setSummary(sharedPrefs.getString(
				"current_speed_multiplier", "100")
				+ "%");
		mixedRoutingSpeedLimit.setSummary(sharedPrefs.getString(
				"mixed_routing_speed_limit", "")
				+ getString(R.string.weatherrouting_messages_knots));
		mixedRoutingMotoringSpeed.setSummary(sharedPrefs.getString(
				"mixed_routing_motoring_speed", "")
				+ getString(R.string.weatherrouting_messages_knots));
		if (sharedPrefs.getString("routing_name", "").length() > 1) {
			routingName.setSummary(sharedPrefs.getString("routing_name", ""));
		} else {
			routingName
					.setSummary(getString(R.string.weatherrouting_parameters_default_routing_name));

		}
		myRouteGpxDirectory
				.setSummary(sharedPrefs
						.getString(
								"my_route_gpx_directory",
								getString(R.string.weatherrouting_parameters_default_my_route_gpx_directory)));
		gribWindMinutesOffset.setSummary(sharedPrefs.getString(
				"grib_wind_minutes_offset", "0")
				+ getString(R.string.weatherrouting_messages_minutes));
		tackPenaltyPct.setSummary(sharedPrefs.getInt("tack_penalty_pct", 50)
				+ getString(R.string.weatherrouting_messages_percent));
		tackPenaltySeconds.setSummary(sharedPrefs.getInt(
				"tack_penalty_seconds", 75)
				+ getString(R.string.weatherrouting_parameters_text_tack_penalty_seconds));
		minimumWindKts.setSummary(sharedPrefs.getInt("minimum_wind_kts", 2)
				+ getString(R.string.unit_knots));
		sailChangePenaltyPct.setSummary(sharedPrefs.getInt(
				"sail_change_penalty_pct", 50)
				+ getString(R.string.weatherrouting_messages_percent));
		sailChangePenaltySeconds.setSummary(sharedPrefs.getInt(
				"sail_change_penalty_seconds", 75)
				+ getString(R.string.weatherrouting_parameters_text_sail_change_penalty_seconds));

		// The regatta name is matched against the list read at the last VR resume. A match stores
		// its address and polar, and the polar write comes back here, where the polar summary is
		// refreshed.
		if (prefKey.equals("vr_boat_name") || prefKey.equals("vr_regatta_list")) {
			vrBoatName.setSummary(sharedPrefs.getString("vr_boat_name", ""));
			vrRegattaList.setSummary(sharedPrefs.getString("vr_regatta_list", ""));
			// the regatta chosen gives the race address the position download asks for, and its polar
			for (Regatta regatta : regattas) {
				if (regatta.getName().equals(sharedPrefs.getString("vr_regatta_list", ""))) {
					prefsEditor.putString("vr_regatta_list_address", regatta.getAddress());
					prefsEditor.putString("polar", regatta.getPolar_name());
					prefsEditor.commit();
				}
			}
			// In VR mode, the start-position option depends on both fields. With both set, it is
			// shown with VR wording; otherwise it is unchecked and removed.
			if (isVr) {
				if (sharedPrefs.getString("vr_boat_name", "").length() > 0
						&& sharedPrefs.getString("vr_regatta_list", "").length() > 0) {
					((PreferenceCategory) findPreference("first_category")).addPreference(updateStartPositionIfAtSea);
					updateStartPositionIfAtSea
							.setTitle(getString(R.string.weatherrouting_parameters_title_update_start_position_if_at_sea_vr));
					updateStartPositionIfAtSea
							.setSummary(getString(R.string.weatherrouting_parameters_summary_update_start_position_if_at_sea_vr));
				} else {
					prefsEditor.putBoolean("update_start_position_if_at_sea",
							false);
					prefsEditor.commit();
					CheckBoxPreference myPref = (CheckBoxPreference) findPreference("update_start_position_if_at_sea");
					PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
					if (myPref != null) {
						targetCategory.removePreference(myPref);
					}
				}
			}
		} else if (prefKey.equals("is_vr")) {
			// Switching VR on mirrors the VR part of onResume: show the VR items, hide the non-VR
			// ones, and force the values VR mode fixes. The start-position test uses startDate2
			// and currentGribFileName as read at the last resume.
			if (isVr) {
				// the regatta list, race file and polars per sail that the map fetches when it
				// starts in VR mode; the update button closes this screen once they are in
				new com.valtarel.vr.RegattaListFileDownload().getRegattaListFile();
				new com.valtarel.vr.Race("").getRaceFile();

				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				if ((startDate2.length() > 0 && currentGribFileName.length() > 0)) {
					updateStartPositionIfAtSea
							.setTitle(getString(R.string.weatherrouting_parameters_title_update_start_position_if_at_sea_vr));
					updateStartPositionIfAtSea
							.setSummary(getString(R.string.weatherrouting_parameters_summary_update_start_position_if_at_sea_vr));
				} else {
					CheckBoxPreference myPref = (CheckBoxPreference) findPreference("update_start_position_if_at_sea");
					if (myPref != null) {
						targetCategory.removePreference(myPref);
					}
				}

				// autoSpeedMode and proSails are added back because the non-VR layout removes
				// them.
				targetCategory.addPreference(autoSpeedMode);
				targetCategory.addPreference(proSails);
				targetCategory.addPreference(vrWindEfficiency);
				vrWindEfficiency.setSummary(sharedPrefs.getString(
						"vr_wind_efficiency", "100")
						+ "%");
				// The non-VR items are removed through their fields, with null checks for keys the
				// layout may not define.
				EditTextPreference myPref = lowWindEfficiency;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = highWindEfficiency;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = nightEfficiencyLoss;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = maxWindLimitUp;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = maxWindLimitDown;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = minWindAngleLimitUp;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = maxWindAngleLimitDown;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				ListPreference listPref = gribWavesFile;
				if (listPref != null) {
					targetCategory.removePreference(listPref);
				}
				CheckBoxPreference checkPref = useWaves;
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				myPref = crossedSeaMinWavesHeight;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = crossedSeaEfficiency;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = currentSpeedMultiplier;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = mixedRoutingSpeedLimit;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = mixedRoutingMotoringSpeed;
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = (EditTextPreference) findPreference("grib_wind_speed_multiplier");
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				checkPref = (CheckBoxPreference) findPreference("wind_limits");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				checkPref = (CheckBoxPreference) findPreference("continue_after_grib_end");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				checkPref = (CheckBoxPreference) findPreference("constant_wind");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				checkPref = (CheckBoxPreference) findPreference("use_current");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				checkPref = (CheckBoxPreference) findPreference("mixed_routing");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				// Efficiency is taken from vr_wind_efficiency for both low and high efficiency.
				// Each commit here comes back to this method for the keys it writes.
				prefsEditor.putString("grib_wind_speed_multiplier", "100");
				prefsEditor.putString("low_wind_efficiency",
						sharedPrefs.getString("vr_wind_efficiency", "100"));
				prefsEditor.putString("high_wind_efficiency",
						sharedPrefs.getString("vr_wind_efficiency", "100"));
				prefsEditor.putString("night_efficiency_loss", "0");
				prefsEditor.putBoolean("wind_limits", false);
				prefsEditor.putBoolean("continue_after_grib_end", false);
				prefsEditor.putBoolean("constant_wind", false);
				prefsEditor.putBoolean("use_current", false);
				prefsEditor.putBoolean("mixed_routing", false);
				prefsEditor.commit();
				if (sharedPrefs.getBoolean("pro_sails", false)) {
					prefsEditor.putBoolean("is_round_wind_angle", true);
					prefsEditor.commit();
				} else {
					prefsEditor.putBoolean("is_round_wind_angle", false);
					prefsEditor.commit();
				}

				prefsEditor.putBoolean("show_current_atlases", false);
				prefsEditor.commit();
				// Pro winches set both penalties to 75 seconds at 50 percent, and polish sets the
				// VR efficiency to 100.3.
				if (sharedPrefs.getBoolean("vr_pro_winches", false)) {
					prefsEditor.putInt("tack_penalty_seconds", 75);
					prefsEditor.putInt("tack_penalty_pct", 50);
					prefsEditor.putInt("sail_change_penalty_seconds", 75);
					prefsEditor.putInt("sail_change_penalty_pct", 50);
					prefsEditor.commit();
				}
				if (sharedPrefs.getBoolean("vr_polish", false)) {
					prefsEditor.putString("vr_wind_efficiency", "100.3");
					prefsEditor.commit();
				}
				if (sharedPrefs.getBoolean("pro_sails", false)) {
					startSail.setEntries(R.array.vr_pro_sails);
					startSail.setEntryValues(R.array.vr_pro_sails);
				} else {
					startSail.setEntries(R.array.vr_sails);
					startSail.setEntryValues(R.array.vr_sails);
				}

				startSail
						.setSummary(sharedPrefs.getString("start_sail", "jib"));
			} else {
				// Switching VR off restores the non-VR items kept in fields, removes the VR ones,
				// and turns wind-angle rounding off.
				updateStartPositionIfAtSea
						.setTitle(getString(R.string.weatherrouting_parameters_title_update_start_position_if_at_sea));
				updateStartPositionIfAtSea
						.setSummary(getString(R.string.weatherrouting_parameters_summary_update_start_position_if_at_sea));
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(lowWindEfficiency);
				targetCategory.addPreference(highWindEfficiency);
				targetCategory.addPreference(nightEfficiencyLoss);
				targetCategory.addPreference(maxWindLimitUp);
				targetCategory.addPreference(maxWindLimitDown);
				targetCategory.addPreference(minWindAngleLimitUp);
				targetCategory.addPreference(maxWindAngleLimitDown);

				targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(crossedSeaMinWavesHeight);
				targetCategory.addPreference(crossedSeaEfficiency);
				targetCategory.addPreference(gribWavesFile);

				targetCategory.addPreference(currentSpeedMultiplier);

				targetCategory.addPreference(mixedRoutingSpeedLimit);
				targetCategory.addPreference(mixedRoutingMotoringSpeed);

				// These six come back through fields because the VR branch removed them by key,
				// after which findPreference can no longer find them.
				targetCategory.addPreference(gribWindSpeedMultiplier);
				targetCategory.addPreference(windLimits);
				targetCategory.addPreference(continueAfterGribEnd);
				targetCategory.addPreference(constantWind);
				targetCategory.addPreference(useCurrent);
				targetCategory.addPreference(mixedRouting);

				targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference myPref = (EditTextPreference) findPreference("vr_wind_efficiency");
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				// The VR-only items are removed through their fields. Any field that was never
				// bound is null and is skipped.
				CheckBoxPreference myCheckedBoxPref = vrOptionsCheck;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				myCheckedBoxPref = proSails;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				ListPreference myListPref = startSail;
				if (myListPref != null) {
					targetCategory.removePreference(myListPref);
				}
				myCheckedBoxPref = vrPolish;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				myCheckedBoxPref = vrTackPenaltyCheck;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				myCheckedBoxPref = vrProBoatCheck;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				SeekBarPreference mySeekbarPref = minimumWindKts;
				if (mySeekbarPref != null) {
					targetCategory.removePreference(mySeekbarPref);
				}
				myCheckedBoxPref = sailChangePenalty;
				if (myCheckedBoxPref != null) {
					targetCategory.removePreference(myCheckedBoxPref);
				}
				mySeekbarPref = sailChangePenaltyPct;
				if (mySeekbarPref != null) {
					targetCategory.removePreference(mySeekbarPref);
				}
				mySeekbarPref = sailChangePenaltySeconds;
				if (mySeekbarPref != null) {
					targetCategory.removePreference(mySeekbarPref);
				}
				targetCategory = (PreferenceCategory) findPreference("first_category");
				prefsEditor.putBoolean("is_round_wind_angle", false);
				prefsEditor.commit();
			}
		} else if (prefKey.equals("pro_sails")) {
			// Pro sails turn wind-angle rounding on and offer the full sail list. Without them, a
			// start sail other than jib or spinnaker is reset to jib.
			if (sharedPrefs.getBoolean("pro_sails", false)) {
				prefsEditor.putBoolean("is_round_wind_angle", true);
				prefsEditor.commit();
			} else {
				prefsEditor.putBoolean("is_round_wind_angle", false);
				prefsEditor.commit();
			}
			if (sharedPrefs.getBoolean("pro_sails", false)) {
				startSail.setEntries(R.array.vr_pro_sails);
				startSail.setEntryValues(R.array.vr_pro_sails);
			} else {
				startSail.setEntries(R.array.vr_sails);
				startSail.setEntryValues(R.array.vr_sails);
				if (!sharedPrefs.getString("start_sail", "jib").equals("jib")
						&& !sharedPrefs.getString("start_sail", "jib").equals(
								"spinnaker")) {
					prefsEditor.putString("start_sail", "jib");
					prefsEditor.commit();
				}

			}
			startSail.setSummary(sharedPrefs.getString("start_sail", "jib"));
		} else if (prefKey.equals("route")) {
			// Loads the newly chosen route by its name before the first dot, with a fixed file as
			// the default, then refreshes the start-waypoint choice for that route.
			String routeName = sharedPrefs.getString("route",
					"Pornic_Baiona.kml").split("\\.")[0];
			currentRoute = new Route(routeName, true);

			updateStartWaypointPreference();

		} else if (prefKey.equals("update_start_position_if_at_sea")) {

			updateStartWaypointPreference();
		} else if (prefKey.equals("start_latitude")) {
			// The alert only warns, and the value stays stored. The pattern takes degrees 00 to
			// 90, minutes 00 to 59 with three decimals, and N or S, as in "47°15.500'N".
			if (!matchesPattern(
					sharedPrefs.getString("start_latitude", ""),
					"([0-8][0-9]|[9][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[NS]")) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.weatherrouting_parameters_msg_title_bad_lat_input));
				builder.setMessage(getString(R.string.weatherrouting_parameters_msg_txt_bad_lat_input));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		} else if (prefKey.equals("end_latitude")) {

			if (!matchesPattern(
					sharedPrefs.getString("end_latitude", ""),
					"([0-8][0-9]|[9][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[NS]")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.weatherrouting_parameters_msg_title_bad_lat_input));
				builder.setMessage(getString(R.string.weatherrouting_parameters_msg_txt_bad_lat_input));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		} else if (prefKey.equals("start_longitude")) {

			// Longitude needs three-digit degrees from 000 to 180, then minutes as for latitude
			// and E or W, as in "003°20.250'W".
			if (!matchesPattern(
					sharedPrefs.getString("start_longitude", ""),
					"([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.weatherrouting_parameters_msg_title_bad_lng_input));
				builder.setMessage(getString(R.string.weatherrouting_parameters_msg_txt_bad_lng_input));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		} else if (prefKey.equals("end_longitude")) {

			if (!matchesPattern(
					sharedPrefs.getString("end_longitude", ""),
					"([0][0-9][0-9]|[1][0-7][0-9]|[1][8][0])°[0-5][0-9]\\.[0-9][0-9][0-9]'[EW]")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.weatherrouting_parameters_msg_title_bad_lng_input));
				builder.setMessage(getString(R.string.weatherrouting_parameters_msg_txt_bad_lng_input));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
			}
		} else if (prefKey.equals("start_date") || prefKey.equals("start_time")) {

			// Recomputes start_date_time_utc from the stored date and time. In local mode the pair
			// is parsed in the device zone and printed in UTC, as onResume does.
			DateTimeZone utcTimeZone = DateTimeZone.UTC;
			DateTimeZone localTimeZone = DateTimeZone.getDefault();
			DateTimeFormatter format = DateTimeFormat
					.forPattern("yyyy.MM.dd HH:mm");
			String s = sharedPrefs.getString("start_date", "") + " "
					+ sharedPrefs.getString("start_time", "");
			if (!currentLoaded) {
				DateTime startTime = format.withZone(localTimeZone)
						.parseDateTime(s);
				s = format.withZone(utcTimeZone).print(startTime);
			}
			prefsEditor.putString("start_date_time_utc", s);
			prefsEditor.commit();
		} else if (prefKey.equals("constant_wind_direction")) {
			// Directions of 360 or more are reset to 0 rather than wrapped, so 370 becomes 0, not
			// 10.
			double constantWindDiredction = Double.parseDouble(sharedPrefs
					.getString("constant_wind_direction", "0"));
			if (constantWindDiredction >= 360) {
				constantWindDirection.setText(Integer.toString(0));
			}
		} else if (prefKey.equals("isochrone_time_step")) {
			if (sharedPrefs.getString("isochrone_time_step", "60").length() == 0) {
				isochroneTimeStep.setText(Integer.toString(60));
			}
		} else if (prefKey.equals("overall_sweep_angle")) {
			// An emptied sweep angle is refilled with 160, then the value is kept between 10 and
			// 360: 5 becomes 10 and 400 becomes 360. Each setText stores the new value and calls
			// this method again, where that value now passes.
			if (sharedPrefs.getString("overall_sweep_angle", "180").length() == 0) {
				overallSweepAngle.setText(Integer.toString(160));
			}
			int sweepAngle = Integer.parseInt(sharedPrefs.getString(
					"overall_sweep_angle", "180"));
			if (sweepAngle < 10) {
				overallSweepAngle.setText(Integer.toString(10));
			} else if (sweepAngle > 360) {
				overallSweepAngle.setText(Integer.toString(360));
			}
		} else if (prefKey.equals("bearing_sector_angle")) {
			// The sector angle is kept between 1 and half the sweep angle. With a sweep of 160, a
			// sector of 100 becomes 80. With a sweep of 15 the limit is 7.5, and the value stored
			// is 7.
			if (sharedPrefs.getString("bearing_sector_angle", "2").length() == 0) {
				bearingSectorAngle.setText(Integer.toString(2));
			}
			int sectorAngle = Integer.parseInt(sharedPrefs.getString(
					"bearing_sector_angle", "2"));
			if (sectorAngle < 1) {
				bearingSectorAngle.setText(Integer.toString(1));
			}
			double maxSectorAngle = Integer.parseInt(sharedPrefs.getString(
					"overall_sweep_angle", "160")) / 2.0;
			if (sectorAngle > maxSectorAngle) {
				bearingSectorAngle.setText(Integer.toString((int) maxSectorAngle));
			}
		} else if (prefKey.equals("auto_parameters")) {
			// Turning automatic parameters on hides the manual fields, forces the ellipse filter
			// on and shows the speed mode. Turning them off brings the manual fields back, hides
			// the speed mode and pins bs_multiplier to 1.
			if (sharedPrefs.getBoolean("auto_parameters", true)) {

				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference myPref = (EditTextPreference) findPreference("isochrone_time_step");
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = (EditTextPreference) findPreference("overall_sweep_angle");
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				myPref = (EditTextPreference) findPreference("bearing_sector_angle");
				if (myPref != null) {
					targetCategory.removePreference(myPref);
				}
				CheckBoxPreference checkPref = (CheckBoxPreference) findPreference("ellipseFilter");
				if (checkPref != null) {
					targetCategory.removePreference(checkPref);
				}
				prefsEditor.putBoolean("ellipseFilter", true);
				prefsEditor.commit();
				targetCategory.addPreference(autoSpeedMode);
				int speedMode = Integer.parseInt(sharedPrefs.getString(
						"auto_speed_mode", "2"));
				switch (speedMode) {
				case 1:
					autoSpeedMode
							.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_fast));
					break;
				case 2:
					autoSpeedMode
							.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_regular));

					break;
				case 3:
					autoSpeedMode
							.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_precise));
					break;
				default:
					break;
				}
				// VR only, keyed on a large memory class above 128: fast gives increment 3 (4
				// otherwise), regular gives 2 either way, and precise gives bs_multiplier 2 with
				// increment 1 (1 and 1 otherwise). Precise turns the ellipse filter off. A read
				// failure counts as 96.
				if (isVr) {
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					int memoryClassLarge;
					try {
						memoryClassLarge = am.getLargeMemoryClass();
					} catch (Exception e) {
						Log.e(TAG, "Exception " + e.getMessage());
						memoryClassLarge = 96;
					}
					switch (speedMode) {
					case 1:
						if (memoryClassLarge > 128) {
							prefsEditor.putInt("bs_multiplier", 1);
							prefsEditor.putInt("auto_sector_increment", 3);
							prefsEditor.putBoolean("ellipseFilter", true);

						} else {
							prefsEditor.putInt("bs_multiplier", 1);
							prefsEditor.putInt("auto_sector_increment", 4);
							prefsEditor.putBoolean("ellipseFilter", true);

						}
						prefsEditor.commit();
						break;
					case 2:
						if (memoryClassLarge > 128) {
							prefsEditor.putInt("bs_multiplier", 1);
							prefsEditor.putInt("auto_sector_increment", 2);
							prefsEditor.putBoolean("ellipseFilter", true);
						} else {
							prefsEditor.putInt("bs_multiplier", 1);
							prefsEditor.putInt("auto_sector_increment", 2);
							prefsEditor.putBoolean("ellipseFilter", true);
						}
						prefsEditor.commit();
						break;
					case 3:
						if (memoryClassLarge > 128) {
							prefsEditor.putInt("bs_multiplier", 2);
							prefsEditor.putInt("auto_sector_increment", 1);
							prefsEditor.putBoolean("ellipseFilter", false);
						} else {
							prefsEditor.putInt("bs_multiplier", 1);
							prefsEditor.putInt("auto_sector_increment", 1);
							prefsEditor.putBoolean("ellipseFilter", false);
						}
						prefsEditor.commit();
						break;
					default:
						break;
					}
				}

			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(isochroneTimeStep);
				targetCategory.addPreference(overallSweepAngle);
				targetCategory.addPreference(bearingSectorAngle);
				targetCategory.addPreference(autoModeCheck);
				ListPreference autoSpeedModeListPreference = (ListPreference) findPreference("auto_speed_mode");
				if (autoSpeedModeListPreference != null) {
					targetCategory.removePreference(autoSpeedModeListPreference);
				}
				prefsEditor.putInt("bs_multiplier", 1);
				prefsEditor.commit();
			}

		} else if (prefKey.equals("auto_speed_mode")) {
			// A new speed mode applies in both VR and non-VR mode. Fast keeps the ellipse filter
			// with increment 3 above a memory class of 128, else 4. Regular keeps it with
			// increment 1 above 128, else 2. Precise drops the filter and uses bs_multiplier 2
			// above 128, else 1, with increment 1. A read failure counts as 96.
			int speedMode = Integer.parseInt(sharedPrefs.getString(
					"auto_speed_mode", "2"));
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

			int memoryClassLarge;
			try {
				memoryClassLarge = am.getLargeMemoryClass();
			} catch (Exception e) {
				Log.e(TAG, "Exception " + e.getMessage());
				memoryClassLarge = 96;
			}
			switch (speedMode) {
			case 1:
				autoSpeedMode
						.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_fast));
				prefsEditor.putBoolean("ellipseFilter", true);
				if (memoryClassLarge > 128) {
					prefsEditor.putInt("bs_multiplier", 1);
					prefsEditor.putInt("auto_sector_increment", 3);
				} else {
					prefsEditor.putInt("bs_multiplier", 1);
					prefsEditor.putInt("auto_sector_increment", 4);
				}
				prefsEditor.commit();
				break;
			case 2:
				autoSpeedMode
						.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_regular));
				prefsEditor.putBoolean("ellipseFilter", true);
				if (memoryClassLarge > 128) {
					prefsEditor.putInt("bs_multiplier", 1);
					prefsEditor.putInt("auto_sector_increment", 1);
				} else {
					prefsEditor.putInt("bs_multiplier", 1);
					prefsEditor.putInt("auto_sector_increment", 2);
				}
				prefsEditor.commit();
				break;
			case 3:
				autoSpeedMode
						.setSummary(getString(R.string.weatherrouting_parameters_text_auto_speed_mode_precise));
				prefsEditor.putBoolean("ellipseFilter", false);
				if (memoryClassLarge > 128) {
					prefsEditor.putInt("bs_multiplier", 2);
					prefsEditor.putInt("auto_sector_increment", 1);
				} else {
					prefsEditor.putInt("bs_multiplier", 1);
					prefsEditor.putInt("auto_sector_increment", 1);
				}
				prefsEditor.commit();
				break;
			default:
				break;
			}

		} else if (prefKey.equals("land_avoidance")) {
			// With land avoidance off, the shoreline list is hidden; with it on, the list is added
			// back from its field.
			if (!sharedPrefs.getBoolean("land_avoidance", true)) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				ListPreference shorelinePreference = (ListPreference) findPreference("shoreline");
				if (shorelinePreference != null) {
					targetCategory.removePreference(shorelinePreference);
				}

			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(shorelineList);
			}
		} else if (prefKey.equals("shoreline")) {
			// Every level, level 0 included, updates the summary and the stored shapefile name.
			int shorelineProtectionLevel = Integer.parseInt(sharedPrefs
					.getString("shoreline", "0"));
			Shoreline shoreline = new Shoreline(shorelineProtectionLevel);
			shorelineList.setSummary(shoreline.getShapefileDesc());
			if (shorelineProtectionLevel >= 0) {
				shorelineFilename.setText(shoreline.getInShapefile());
			}

		} else if (prefKey.equals("use_waves")) {
			// Waves on shows the waves file and the crossed-sea fields; waves off hides them.
			boolean isUseWaves = sharedPrefs.getBoolean("use_waves", false);
			PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
			if (isUseWaves) {
				targetCategory.addPreference(gribWavesFile);
				targetCategory.addPreference(crossedSeaMinWavesHeight);
				targetCategory.addPreference(crossedSeaEfficiency);
			} else {
				if (gribWavesFile != null) {
					targetCategory.removePreference(gribWavesFile);
				}
				if (crossedSeaMinWavesHeight != null) {
					targetCategory.removePreference(crossedSeaMinWavesHeight);
				}
				if (crossedSeaEfficiency != null) {
					targetCategory.removePreference(crossedSeaEfficiency);
				}
			}
		} else if (prefKey.equals("use_current")) {
			// use_current off hides every current item. With it on, the four common items are
			// shown, then the fields of whichever sub-mode is stored, in the same order as
			// onResume.
			boolean useCurrent = sharedPrefs.getBoolean("use_current", false);
			if (!useCurrent) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference viewElem = (EditTextPreference) findPreference("current_speed_multiplier");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("atlas_current");
				if (checkBox != null) {
					targetCategory.removePreference(checkBox);
				}
				CheckBoxPreference checkBox1 = (CheckBoxPreference) findPreference("grib_current");
				if (checkBox1 != null) {
					targetCategory.removePreference(checkBox1);
				}
				ListPreference listPref = (ListPreference) findPreference("grib_current_file");
				if (listPref != null) {
					targetCategory.removePreference(listPref);
				}
				CheckBoxPreference checkBox2 = (CheckBoxPreference) findPreference("constant_current");
				if (checkBox2 != null) {
					targetCategory.removePreference(checkBox2);
				}
				EditTextPreference cc1 = (EditTextPreference) findPreference("constant_current_direction");
				if (cc1 != null) {
					targetCategory.removePreference(cc1);
				}
				EditTextPreference cc2 = (EditTextPreference) findPreference("constant_current_speed");
				if (cc2 != null) {
					targetCategory.removePreference(cc2);
				}

			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(currentSpeedMultiplier);
				targetCategory.addPreference(atlasCurrent);
				targetCategory.addPreference(gribCurrent);
				targetCategory.addPreference(constantCurrent);

				boolean atlasCurrent = sharedPrefs.getBoolean("atlas_current",
						true);
				if (useCurrent && atlasCurrent) {
					ListPreference listPref = (ListPreference) findPreference("grib_current_file");
					if (listPref != null) {
						targetCategory.removePreference(listPref);
					}
					EditTextPreference viewElem2 = (EditTextPreference) findPreference("constant_current_direction");
					if (viewElem2 != null) {
						targetCategory.removePreference(viewElem2);
					}
					EditTextPreference viewElem3 = (EditTextPreference) findPreference("constant_current_speed");
					if (viewElem3 != null) {
						targetCategory.removePreference(viewElem3);
					}
				}
				boolean gribCurrent = sharedPrefs.getBoolean("grib_current",
						false);
				if (useCurrent && gribCurrent) {

					targetCategory = (PreferenceCategory) findPreference("first_category");
					targetCategory.addPreference(gribCurrentFile);
					EditTextPreference viewElem = (EditTextPreference) findPreference("constant_current_direction");
					if (viewElem != null) {
						targetCategory.removePreference(viewElem);
					}
					EditTextPreference viewElem2 = (EditTextPreference) findPreference("constant_current_speed");
					if (viewElem2 != null) {
						targetCategory.removePreference(viewElem2);
					}
				}
				boolean constantCurrent = sharedPrefs.getBoolean(
						"constant_current", false);
				if (useCurrent && constantCurrent) {
					targetCategory = (PreferenceCategory) findPreference("first_category");
					ListPreference listPref = (ListPreference) findPreference("grib_current_file");
					if (listPref != null) {
						targetCategory.removePreference(listPref);
					}
					targetCategory.addPreference(constantCurrentDirection);
					targetCategory.addPreference(constantCurrentSpeed);
				}

			}
		} else if (prefKey.equals("current_speed_multiplier")) {
			// constant_current defaults to true when the key is absent. With constant current on,
			// any edit of the multiplier snaps back to 100, as does an emptied field.
			boolean constantCurrent = sharedPrefs.getBoolean(
					"constant_current", true);
			if (sharedPrefs.getString("current_speed_multiplier", "100")
					.length() == 0 || constantCurrent) {
				currentSpeedMultiplier.setText(Integer.toString(100));
			}
		} else if (prefKey.equals("atlas_current")) {
			// Atlas, GRIB and constant current act as one choice: checking one unchecks the other
			// two through setChecked. The nested calls then do nothing, because each of these
			// branches acts only on true. Unchecking an option hides nothing.
			boolean isAtlasCurrent = sharedPrefs.getBoolean("atlas_current", true);

			if (isAtlasCurrent) {

				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				gribCurrent.setChecked(false);
				constantCurrent.setChecked(false);
				ListPreference listPref = (ListPreference) findPreference("grib_current_file");
				if (listPref != null) {
					targetCategory.removePreference(listPref);
				}
				EditTextPreference viewElem = (EditTextPreference) findPreference("constant_current_direction");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				EditTextPreference viewElem2 = (EditTextPreference) findPreference("constant_current_speed");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}

			}
		} else if (prefKey.equals("grib_current")) {
			boolean gribCurrent = sharedPrefs.getBoolean("grib_current", true);
			if (gribCurrent) {

				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				atlasCurrent.setChecked(false);
				constantCurrent.setChecked(false);
				// GRIB current shows the file list and hides the constant direction and speed.
				targetCategory.addPreference(gribCurrentFile);
				EditTextPreference viewElem = (EditTextPreference) findPreference("constant_current_direction");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				EditTextPreference viewElem2 = (EditTextPreference) findPreference("constant_current_speed");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}

			}
		} else if (prefKey.equals("constant_current")) {
			boolean constantCurrent = sharedPrefs.getBoolean(
					"constant_current", true);
			if (constantCurrent) {

				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				// Constant current also forces the multiplier to 100, which returns here under
				// current_speed_multiplier and stays at 100.
				currentSpeedMultiplier.setText(Integer.toString(100));
				atlasCurrent.setChecked(false);
				gribCurrent.setChecked(false);

				ListPreference listPref = (ListPreference) findPreference("grib_current_file");
				if (listPref != null) {
					targetCategory.removePreference(listPref);
				}
				targetCategory.addPreference(constantCurrentDirection);
				targetCategory.addPreference(constantCurrentSpeed);

			}
		} else if (prefKey.equals("grib_current_file")) {
			// Builds the full path into the static currentGribPath, then opens the file only to
			// check that it holds current data.
			currentGribPath = SailGribApp.getExternalStoragePath().getAbsolutePath() + "/"
					+ sharedPrefs.getString("my_grib_directory", "Download");
			currentGribPath += "/"
					+ sharedPrefs.getString("grib_current_file", "");
			// This local file shadows the static currentGribFile, so the file opened for the check
			// is not kept. OutOfMemoryError is caught along with the GRIB errors and leaves the
			// file null.
			GribFile currentGribFile = null;
			try {
				currentGribFile = new GribFile(currentGribPath);
			} catch (IOException e2) {
				Log.e(TAG, "IOException: " + e2.getMessage(), e2);
				logger.error("SetWeatherRoutingActivity onSharedPreferenceChanged IOException: "
						+ e2.getMessage());
			} catch (NotSupportedException e1) {
				Log.e(TAG, "NotSupportedException: " + e1.getMessage(), e1);
				logger.error("SetWeatherRoutingActivity onSharedPreferenceChanged NotSupportedException: "
						+ e1.getMessage());
			} catch (NoValidGribException e) {
				Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
				logger.error("SetWeatherRgeoutingActivity onSharedPreferenceChanged NoValidGribException: "
						+ e.getMessage());
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError: " + e.getMessage(), e);
				logger.error("SetWeatherRoutingActivity onSharedPreferenceChanged OutOfMemoryError: "
						+ e.getMessage());
			}

			// whether the grib file holds a current (uogrd) component
			boolean currentInGrib = false;
			if (currentGribFile != null) {

				for (int i = 0; i < currentGribFile.getTypeNames().length; i++) {
					if (currentGribFile.getTypeNames()[i]
							.equalsIgnoreCase("uogrd")) {
						currentInGrib = true;
					}
				}
			}
			// Any failure to open counts as no current: the user is told, and use_current is
			// unchecked. That change comes back here and hides every current item.
			if (currentInGrib == false) {
				Toast.makeText(
						SetWeatherRoutingActivity.this,
						getString(R.string.weather_routing_parameters_message_no_current_in_grib),
						Toast.LENGTH_LONG).show();
				useCurrent.setChecked(false);
			}
		} else if (prefKey.equals("wind_limits")) {
			boolean windLimits = sharedPrefs.getBoolean("wind_limits", false);
			if (!windLimits) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference viewElem = (EditTextPreference) findPreference("max_wind_limit_up");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				EditTextPreference viewElem2 = (EditTextPreference) findPreference("max_wind_limit_down");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}
			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(maxWindLimitUp);
				targetCategory.addPreference(maxWindLimitDown);
			}
		} else if (prefKey.equals("max_wind_limit_up")) {
			// Emptied limit fields are refilled with their defaults: 60 for both speed limits, 0
			// and 180 for the two angle limits.
			if (sharedPrefs.getString("max_wind_limit_up", "60").length() == 0) {
				maxWindLimitUp.setText(Integer.toString(60));
			}
		} else if (prefKey.equals("max_wind_limit_down")) {
			if (sharedPrefs.getString("max_wind_limit_down", "60").length() == 0) {
				maxWindLimitDown.setText(Integer.toString(60));
			}
		} else if (prefKey.equals("min_wind_angle_limit_up")) {
			if (sharedPrefs.getString("min_wind_angle_limit_up", "0").length() == 0) {
				minWindAngleLimitUp.setText(Integer.toString(0));
			}
		} else if (prefKey.equals("max_wind_angle_limit_down")) {
			if (sharedPrefs.getString("max_wind_angle_limit_down", "180")
					.length() == 0) {
				maxWindAngleLimitDown.setText(Integer.toString(180));
			}
		} else if (prefKey.equals("constant_wind")) {
			boolean constantWind = sharedPrefs.getBoolean("constant_wind",
					false);
			if (!constantWind) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference viewElem = (EditTextPreference) findPreference("constant_wind_direction");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				EditTextPreference viewElem2 = (EditTextPreference) findPreference("constant_wind_speed");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}
			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(constantWindDirection);
				targetCategory.addPreference(constantWindSpeed);
			}
		} else if (prefKey.equals("grib_wind_speed_multiplier")) {
			if (sharedPrefs.getString("grib_wind_speed_multiplier", "100")
					.length() == 0) {
				gribWindSpeedMultiplier.setText(Integer.toString(100));
			}
		} else if (prefKey.equals("vr_wind_efficiency")) {
			if (sharedPrefs.getString("vr_wind_efficiency", "100").length() == 0) {
				vrWindEfficiency.setText(Integer.toString(100));
			}

			// Every change of the VR efficiency, including the ones that vr_polish writes, is
			// copied into both low and high efficiency.
			prefsEditor.putString("low_wind_efficiency",
					sharedPrefs.getString("vr_wind_efficiency", "100"));
			prefsEditor.putString("high_wind_efficiency",
					sharedPrefs.getString("vr_wind_efficiency", "100"));
			prefsEditor.commit();

		} else if (prefKey.equals("low_wind_efficiency")) {
			if (sharedPrefs.getString("low_wind_efficiency", "100").length() == 0) {
				lowWindEfficiency.setText(Integer.toString(100));
			}
			// The night loss must stay below the efficiency it is taken from. Low efficiency 20
			// with a night loss of 25 gives -5, so the night loss is reset to 0 with a message.
			double figure1 = Double.parseDouble(sharedPrefs.getString(
					"low_wind_efficiency", "100"));
			double figure2 = Double.parseDouble(sharedPrefs.getString(
					"night_efficiency_loss", "0"));
			if (figure1 - figure2 <= 0) {
				nightEfficiencyLoss.setText(Integer.toString(0));
				Toast.makeText(
						SetWeatherRoutingActivity.this,
						getString(R.string.weather_routing_parameters_message_night_efficiency_loss),
						Toast.LENGTH_LONG).show();
			}
		} else if (prefKey.equals("high_wind_efficiency")) {
			if (sharedPrefs.getString("high_wind_efficiency", "100").length() == 0) {
				highWindEfficiency.setText(Integer.toString(100));
			}
			double figure1 = Double.parseDouble(sharedPrefs.getString(
					"high_wind_efficiency", "100"));
			double figure2 = Double.parseDouble(sharedPrefs.getString(
					"night_efficiency_loss", "0"));
			if (figure1 - figure2 <= 0) {
				nightEfficiencyLoss.setText(Integer.toString(0));
				Toast.makeText(
						SetWeatherRoutingActivity.this,
						getString(R.string.weather_routing_parameters_message_night_efficiency_loss),
						Toast.LENGTH_LONG).show();
			}
		} else if (prefKey.equals("night_efficiency_loss")) {
			if (sharedPrefs.getString("night_efficiency_loss", "0").length() == 0) {
				nightEfficiencyLoss.setText(Integer.toString(0));
			}
			// A changed night loss is checked against both low and high efficiency, and a failed
			// check resets it to 0.
			double figure1 = Double.parseDouble(sharedPrefs.getString(
					"low_wind_efficiency", "100"));
			double figure2 = Double.parseDouble(sharedPrefs.getString(
					"night_efficiency_loss", "0"));
			if (figure1 - figure2 <= 0) {
				nightEfficiencyLoss.setText(Integer.toString(0));
				Toast.makeText(
						SetWeatherRoutingActivity.this,
						getString(R.string.weather_routing_parameters_message_night_efficiency_loss),
						Toast.LENGTH_LONG).show();
			}
			figure1 = Double.parseDouble(sharedPrefs.getString(
					"high_wind_efficiency", "100"));
			figure2 = Double.parseDouble(sharedPrefs.getString(
					"night_efficiency_loss", "0"));
			if (figure1 - figure2 <= 0) {
				nightEfficiencyLoss.setText(Integer.toString(0));
				Toast.makeText(
						SetWeatherRoutingActivity.this,
						getString(R.string.weather_routing_parameters_message_night_efficiency_loss),
						Toast.LENGTH_LONG).show();
			}
		} else if (prefKey.equals("mixed_routing")) {
			boolean mixedRouting = sharedPrefs.getBoolean("mixed_routing",
					false);
			if (!mixedRouting) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference viewElem = (EditTextPreference) findPreference("mixed_routing_speed_limit");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				EditTextPreference viewElem2 = (EditTextPreference) findPreference("mixed_routing_motoring_speed");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}
			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(mixedRoutingSpeedLimit);
				targetCategory.addPreference(mixedRoutingMotoringSpeed);
			}
		} else if (prefKey.equals("mixed_routing_speed_limit")) {
			if (sharedPrefs.getString("mixed_routing_speed_limit", "3")
					.length() == 0) {
				mixedRoutingSpeedLimit.setText(Integer.toString(3));
			}
			// Speeds with two or more dots are cut before the second dot, so "3.5.2" becomes
			// "3.5". ordinalIndexOf returns -1 when there are fewer than two dots, so those values
			// pass unchanged.
			String s = sharedPrefs.getString("mixed_routing_speed_limit", "3");
			if (StringUtils.ordinalIndexOf(s, ".", 2) > 1) {
				s = s.substring(0, StringUtils.ordinalIndexOf(s, ".", 2));
				mixedRoutingSpeedLimit.setText(s);
			}
		} else if (prefKey.equals("mixed_routing_motoring_speed")) {
			if (sharedPrefs.getString("mixed_routing_motoring_speed", "6")
					.length() == 0) {
				mixedRoutingMotoringSpeed.setText(Integer.toString(6));
			}
			String s = sharedPrefs.getString("mixed_routing_motoring_speed",
					"6");
			if (StringUtils.ordinalIndexOf(s, ".", 2) > 1) {
				s = s.substring(0, StringUtils.ordinalIndexOf(s, ".", 2));
				mixedRoutingMotoringSpeed.setText(s);
			}
		} else if (prefKey.equals("create_route_gpx_file")) {
			// Whichever value the box takes, the GPX folder and version items are removed, as in
			// onResume.
			boolean createGpx = sharedPrefs.getBoolean("create_route_gpx_file",
					false);
			PreferenceCategory createRoutingFilesCategory = (PreferenceCategory) findPreference("create_routing_files_category");
			EditTextPreference myPref = (EditTextPreference) findPreference("my_route_gpx_directory");
			if (myPref != null) {
				createRoutingFilesCategory.removePreference(myPref);
			}
			CheckBoxPreference myCheckBoxPref = (CheckBoxPreference) findPreference("gpx_version_11");
			if (myCheckBoxPref != null) {
				createRoutingFilesCategory.removePreference(myCheckBoxPref);
			}

		} else if (prefKey.equals("my_route_gpx_directory")) {
			if (sharedPrefs.getString("my_route_gpx_directory", "").length() == 0) {
				myRouteGpxDirectory
						.setText(getString(R.string.weatherrouting_parameters_default_my_route_gpx_directory));
				myRouteGpxDirectory
						.setSummary(sharedPrefs
								.getString(
										"my_route_gpx_directory",
										getString(R.string.weatherrouting_parameters_default_my_route_gpx_directory)));
			}
		} else if (prefKey.equals("create_route_excel_file")) {
			boolean excelFile = sharedPrefs.getBoolean(
					"create_route_excel_file", false);
			PreferenceCategory createRoutingFilesCategory = (PreferenceCategory) findPreference("create_routing_files_category");
			EditTextPreference myPref = (EditTextPreference) findPreference("my_route_excel_directory");
			if (myPref != null) {
				createRoutingFilesCategory.removePreference(myPref);
			}

		} else if (prefKey.equals("my_route_excel_directory")) {

			if (sharedPrefs.getString("my_route_excel_directory", "").length() == 0) {
				myRouteExcelDirectory
						.setText(getString(R.string.weatherrouting_parameters_default_my_route_excel_directory));
				myRouteExcelDirectory
						.setSummary(sharedPrefs
								.getString(
										"my_route_excel_directory",
										getString(R.string.weatherrouting_parameters_default_my_route_excel_directory)));
			}
		} else if (prefKey.equals("great_circle_routing")) {
			sharedPrefs.getBoolean("great_circle_routing", false);
		} else if (prefKey.equals("best_cmg_routing")) {
			// Best CMG routing unchecks great-circle routing. Nothing here unchecks best CMG when
			// great-circle routing is turned on.
			boolean bestCmgRouting = sharedPrefs.getBoolean("best_cmg_routing",
					false);
			if (bestCmgRouting) {
				greatCircleRouting.setChecked(false);
			}
		} else if (prefKey.equals("grib_wind_time_offset")) {
			boolean gribWindTimeOffset = sharedPrefs.getBoolean(
					"grib_wind_time_offset", false);
			if (!gribWindTimeOffset) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				EditTextPreference viewElem = (EditTextPreference) findPreference("grib_wind_minutes_offset");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}

			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(gribWindMinutesOffset);
			}

		} else if (prefKey.equals("grib_wind_minutes_offset")) {
			if (sharedPrefs.getString("grib_wind_minutes_offset", "0")
					.length() == 0) {
				gribWindMinutesOffset.setText(Integer.toString(0));
			}

		} else if (prefKey.equals("tack_penalty")
				|| prefKey.equals("tack_penalty_seconds")
				|| prefKey.equals("tack_penalty_pct")) {
			// Any of the three tack keys refreshes the whole group. Off hides the sliders and
			// restores the plain summary; on shows them and writes the percent and seconds into
			// the main summary.
			boolean isTackPenalty = sharedPrefs.getBoolean("tack_penalty",
					false);
			if (!isTackPenalty) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				SeekBarPreference viewElem = (SeekBarPreference) findPreference("tack_penalty_pct");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				SeekBarPreference viewElem2 = (SeekBarPreference) findPreference("tack_penalty_seconds");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}
				tackPenalty
						.setSummary(getString(R.string.weatherrouting_parameters_summary_tack_penalty));
			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(tackPenaltyPct);
				targetCategory.addPreference(tackPenaltySeconds);
				tackPenaltyPct.setSummary(sharedPrefs.getInt(
						"tack_penalty_pct", 50)
						+ getString(R.string.weatherrouting_messages_percent));
				tackPenaltySeconds
						.setSummary(sharedPrefs.getInt("tack_penalty_seconds",
								75)
								+ getString(R.string.weatherrouting_parameters_text_tack_penalty_seconds));
				tackPenalty
						.setSummary(sharedPrefs.getInt("tack_penalty_pct", 50)
								+ getString(R.string.weatherrouting_messages_percent)
								+ getString(R.string.weatherrouting_messages_during)
								+ sharedPrefs.getInt("tack_penalty_seconds",
										75)
								+ getString(R.string.weatherrouting_parameters_text_tack_penalty_seconds));
			}

		} else if (prefKey.equals("sail_change_penalty")
				|| prefKey.equals("sail_change_penalty_seconds")
				|| prefKey.equals("sail_change_penalty_pct")) {
			boolean isSailChangePenalty = sharedPrefs.getBoolean(
					"sail_change_penalty", false);
			if (!isSailChangePenalty) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				SeekBarPreference viewElem = (SeekBarPreference) findPreference("sail_change_penalty_pct");
				if (viewElem != null) {
					targetCategory.removePreference(viewElem);
				}
				SeekBarPreference viewElem2 = (SeekBarPreference) findPreference("sail_change_penalty_seconds");
				if (viewElem2 != null) {
					targetCategory.removePreference(viewElem2);
				}
				sailChangePenalty
						.setSummary(getString(R.string.weatherrouting_parameters_summary_sail_change_penalty));

			} else {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
				targetCategory.addPreference(sailChangePenaltyPct);
				targetCategory.addPreference(sailChangePenaltySeconds);
				sailChangePenaltyPct
						.setSummary(sharedPrefs.getInt(
								"sail_change_penalty_pct", 50)
								+ getString(R.string.weatherrouting_messages_percent));
				sailChangePenaltySeconds
						.setSummary(sharedPrefs.getInt(
								"sail_change_penalty_seconds", 75)
								+ getString(R.string.weatherrouting_parameters_text_sail_change_penalty_seconds));
				sailChangePenalty
						.setSummary(sharedPrefs.getInt(
								"sail_change_penalty_pct", 50)
								+ getString(R.string.weatherrouting_messages_percent)
								+ getString(R.string.weatherrouting_messages_during)
								+ sharedPrefs.getInt(
										"sail_change_penalty_seconds", 75)
								+ getString(R.string.weatherrouting_parameters_text_sail_change_penalty_seconds));
			}

		} else if (prefKey.equals("routing_days_max")) {
			// A day limit of 0 is raised to 1, both on the slider and in storage.
			if (sharedPrefs.getInt("routing_days_max", 8) == 0) {
				routingDaysMax.setProgress(1);
				prefsEditor.putInt("routing_days_max", 1);
				prefsEditor.commit();
			}
			int days = sharedPrefs.getInt("routing_days_max", 8);
			if (days > 1) {
				routingDaysMax
						.setSummary(sharedPrefs.getInt("routing_days_max", 8)
								+ getString(R.string.weatherrouting_messages_days));
			} else {
				routingDaysMax
						.setSummary(sharedPrefs.getInt("routing_days_max", 8)
								+ getString(R.string.weatherrouting_messages_day));
			}

		} else if (prefKey.equals("wind_gribfile_2_use")) {

			PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
			boolean windGribFile2Use = sharedPrefs.getBoolean(
					"wind_gribfile_2_use", false);
			if (windGribFile2Use) {
				targetCategory.addPreference(windGribfile2Name);
			} else {
				ListPreference listPref = windGribfile2Name;
				if (listPref != null) {
					targetCategory.removePreference(listPref);
				}
			}
		} else if (prefKey.equals("wind_gribfile_2_name")) {
			windGribfile2Name.setSummary(sharedPrefs.getString(
					"wind_gribfile_2_name", ""));
		} else if (prefKey.equals("draw_isochrone")) {
			if (isVr) {
				PreferenceCategory targetCategory = (PreferenceCategory) findPreference("second_category");
				boolean isDrawIsochrone = sharedPrefs.getBoolean(
						"draw_isochrone", true);
				if (isDrawIsochrone) {
					targetCategory.addPreference(drawIsochrone);
				} else {
					CheckBoxPreference checkPreference = drawIsochrone;
					if (checkPreference != null) {
						targetCategory.removePreference(checkPreference);
					}
				}
			}
		} else if (prefKey.equals("vr_pro_winches")) {
			// With pro winches, both penalties are switched on at 75 seconds and 50 percent.
			// Without them, both durations go to 300 seconds while the on/off flags stay as they
			// were.
			if (isVr) {
				boolean isVrProWinches = sharedPrefs.getBoolean(
						"vr_pro_winches", false);
				if (isVrProWinches) {
					prefsEditor.putBoolean("tack_penalty", true);
					prefsEditor.putInt("tack_penalty_seconds", 75);
					prefsEditor.putInt("tack_penalty_pct", 50);
					prefsEditor.putBoolean("sail_change_penalty", true);
					prefsEditor.putInt("sail_change_penalty_seconds", 75);
					prefsEditor.putInt("sail_change_penalty_pct", 50);
					prefsEditor.commit();
				} else {
					prefsEditor.putInt("tack_penalty_seconds", 300);
					prefsEditor.putInt("tack_penalty_pct", 50);
					prefsEditor.putInt("sail_change_penalty_seconds", 300);
					prefsEditor.putInt("sail_change_penalty_pct", 50);
					prefsEditor.commit();
				}
			}

		} else if (prefKey.equals("vr_polish")) {
			// The stored value comes back through the vr_wind_efficiency branch, which copies it
			// into low and high efficiency.
			if (isVr) {
				boolean isVrPolish = sharedPrefs.getBoolean("vr_polish", false);
				if (isVrPolish) {
					prefsEditor.putString("vr_wind_efficiency", "100.3");
					prefsEditor.commit();
				} else {
					prefsEditor.putString("vr_wind_efficiency", "100.0");
					prefsEditor.commit();
				}
			}

		} else if (prefKey.equals("start_sail")) {
			if (isVr) {
				startSail
						.setSummary(sharedPrefs.getString("start_sail", "jib"));
			}
		} else if (prefKey.equals("sailchart")) {
			if (!isVr) {
				boolean isSailchartFileUsed = sharedPrefs.getBoolean(
						"sailchart", false);
				if (isSailchartFileUsed) {
					PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
					targetCategory.addPreference(sailchartName);
				} else {
					PreferenceCategory targetCategory = (PreferenceCategory) findPreference("first_category");
					ListPreference listPref = sailchartName;
					if (listPref != null) {
						targetCategory.removePreference(listPref);
					}
				}
			}
		} else if (prefKey.equals("sailchart_name")) {
			sailchartName.setSummary(sharedPrefs.getString("sailchart_name",
					"sunfast3200.sail"));

		} else if (prefKey.equals("bp_slow_the_boat")
				|| prefKey.equals("bp_slow_the_boat_start_date1")
				|| prefKey.equals("bp_slow_the_boat_start_time1")
				|| prefKey.equals("bp_slow_the_boat_duration_hours1")
				|| prefKey.equals("bp_slow_the_boat_speed_limit1")) {
			// Any slow-the-boat key rebuilds the group. A non-partner gets the option unchecked
			// and the duration set to 0.
			updateSlowTheBoatPreferences(isBpPartner);
		} else if (prefKey.equals("finished_loading_other_grib_files")) {
			// Last step of the load chain: when the final loader, or a failed open, sets this
			// flag, run_wr is checked and the screen closes through activityContext.
			boolean isFinished = sharedPrefs.getBoolean(
					"finished_loading_other_grib_files", false);
			if (isFinished) {
				finishCheck.setChecked(true);
				((Activity) activityContext).finish();
			}
		} else if (prefKey.equals("crossed_sea_efficiency")) {
			// Emptied crossed-sea fields are refilled with their defaults, 85 percent and 2
			// metres, and the summaries are updated.
			if (sharedPrefs.getString("crossed_sea_efficiency", "85").length() == 0) {
				crossedSeaEfficiency.setText(Integer.toString(85));
			}
			crossedSeaEfficiency
					.setSummary(sharedPrefs.getString(
							"crossed_sea_efficiency", "85")
							+ "%");
		} else if (prefKey.equals("crossed_sea_min_waves_height")) {
			if (sharedPrefs.getString("crossed_sea_min_waves_height", "2").length() == 0) {
				crossedSeaMinWavesHeight.setText(Integer.toString(2));
			}
			crossedSeaMinWavesHeight
					.setSummary(sharedPrefs.getString(
							"crossed_sea_min_waves_height", "2")
							+ "m");
		}

	}
    public EditTextPreference timeStepPreference, maxDurationPreference;
    public CheckBoxPreference wavesCheckBox, currentCheckBox;
    public ListPreference wavesGribfileName, currentGribfileName, routingSourceList;
    public DatePreference routingStartDate;
    public TimePreference routingStartTime;

    /**
     * Only the framework's default behaviour runs here. The listener is tied to onResume and
     * onPause instead.
     */
    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows a notice that no route is chosen, which cannot be cancelled. OK closes the screen
     * through activityContext, so the screen cannot stay open without a route.
     */
    public final void showNoRouteDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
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

    /**
     * With true, shows or hides the four slow-the-boat items according to bp_slow_the_boat, fills
     * their summaries and stores the start in UTC. With false, it unchecks the option and stores a
     * duration of "0". With true, nothing happens once bp_category has been removed.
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

        // findPreference returns null once onResume has removed this group for a non-partner.
        PreferenceCategory bp = (PreferenceCategory) findPreference("bp_category");
        if (bpSlowTheBoatDepChecked) {

            if (bp != null) {
                if (preferences.getBoolean("bp_slow_the_boat", false)) {
                    bp.addPreference(bpSlowTheBoatStartDate1);
                    bp.addPreference(bpSlowTheBoatStartTime1);
                    bp.addPreference(bpSlowTheBoatDurationHours1);
                    bp.addPreference(bpSlowTheBoatSpeedLimit1);

                    try {

                        // A stored date that cannot be parsed leaves the current date in the
                        // summary.
                        bpSlowTheBoatStartDate = formatter2.parseDateTime(preferences.getString("bp_slow_the_boat_start_date1", "2020.01.01"));
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "" + e.getMessage());
                        logger.error("" + e.getMessage());
                    }
                    bpSlowTheBoatStartDate1.setSummary(formatterLong.print(bpSlowTheBoatStartDate));

                    if (currentLoaded) {
                        bpSlowTheBoatStartTime1.setSummary(preferences.getString("bp_slow_the_boat_start_time1", "00:00") + " " + getString(R.string.weatherrouting_messages_utc));

                    } else {
                        bpSlowTheBoatStartTime1.setSummary(preferences.getString("bp_slow_the_boat_start_time1", "00:00") + " " + dtzLocal.getID());

                    }
                    // The start date and time are written back so their defaults become stored
                    // values, as onResume does for the routing start.
                    prefsEditor.putString("bp_slow_the_boat_start_date1", preferences.getString("bp_slow_the_boat_start_date1", "2020.01.01"));
                    prefsEditor.putString("bp_slow_the_boat_start_time1", preferences.getString("bp_slow_the_boat_start_time1", "00:00"));
                    String startDateTime = preferences.getString("bp_slow_the_boat_start_date1", "2020.01.01") + " " + preferences.getString("bp_slow_the_boat_start_time1", "00:00");
                    if (!currentLoaded) {
                        // the time entered by the user is local time. Convert it to UTC and save in sharedpreferences
                        DateTime dtLocal = formatter.withZone(dtzLocal).parseDateTime(startDateTime);
                        String newDate = formatter.withZone(dtzUTC).print(dtLocal);
                        startDateTime = newDate;

                    }
                    // we convert this date+time to UTC to get the weather for that datetime
                    prefsEditor.putString("bp_slow_the_boat_start_date_time1_utc", startDateTime);
                    prefsEditor.commit();


                    // When nothing is stored, the summaries show a duration of 24 hours and a
                    // speed limit of 0.0 knots.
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

            // setChecked stores false. When the listener is registered, that change calls back
            // into this method with isBpPartner.
            bpSlowTheBoat.setChecked(false);
            prefsEditor.putString("bp_slow_the_boat_duration_hours1", "0");
            prefsEditor.commit();

        }
    }

    /**
     * Offers the start-waypoint choice only when the start-position option is on and the route has
     * more than two waypoints, leaving out the first waypoint. Example: waypoints Start, A and B
     * give the choices A and B, and a stored name that matches no waypoint is replaced by A.
     * currentRoute must be set before this call.
     */
    public final void updateStartWaypointPreference() {

        if (preferences.getBoolean("update_start_position_if_at_sea", false) && currentRoute.getWaypointsCount() > 2) {
            // We must include the option for the user to select the new starting point
            List<Waypoint> waypoints = currentRoute.getWaypoints();
            // The array has one slot fewer than the waypoints because the first waypoint, the
            // start, is never offered.
            CharSequence[] waypointNames = new CharSequence[waypoints.size() - 1];
            for (int i = 0; i < waypointNames.length; i++) {
                waypointNames[i] = waypoints.get(i + 1).getName();
            }
            routeWaypointList.setEntries(waypointNames);
            routeWaypointList.setEntryValues(waypointNames);
            boolean found = false;
            String selectedWaypoint = preferences.getString("routing_route_waypoint", "");
            // The search covers every waypoint, the first one included, while the choices start at
            // index 1.
            for (int i = 0; i < waypoints.size(); i++) {

                if (selectedWaypoint.equals(waypoints.get(i).getName())) {
                    found = true;
                    break;

                }
            }

            if (!found) {
                prefsEditor.putString("routing_route_waypoint", waypoints.get(1).getName()); // first waypoint after the start
                prefsEditor.commit();

            }

            routeWaypointList.setSummary(preferences.getString("routing_route_waypoint", ""));
            PreferenceCategory current = (PreferenceCategory) findPreference("first_category");
            // Adding the list leaves it in place if it is already shown.
            current.addPreference(routeWaypointList);


        }else{
            PreferenceCategory current = (PreferenceCategory) findPreference("first_category");
            if (routeWaypointList != null)
                current.removePreference(routeWaypointList);
        }
    }

    /**
     * No menu item is handled here. Returning false lets normal menu processing continue.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return false;
    }
    public CheckBoxPreference windGribFile2;

    /**
     * On a background thread, copies the second wind GRIB file into windDb2 within one
     * transaction, then marks its load as finished on the UI thread. Only OpenSecondWindGribFile
     * starts it, after a successful open.
     */
    public class LoadSecondWindGribFileTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... params) {

            // Records are read by 1-based index up to this count, matching the loop below.
            int totalRecords = getSecondWindGribFile(SetWeatherRoutingActivity.this).getRecordCount();

            GribRecord record;
            String time = "";
            // A local preferences object from the application context shadows the activity field.
            // The name stored under wind_gribfile_2_name is written with each record.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
            // Expiry time in milliseconds, read from a stored string. While it has not passed,
            // every record is kept.
            long beta_expiry_date_milli = Long.parseLong(preferences.getString("beta_out_date_milli", "1357430400000")); // 6 January 2013
            String fileName = preferences.getString("wind_gribfile_2_name", "");
            try {
                // The time of record 1 is the reference for the 48-hour window below.
                long firstTimestamp = getSecondWindGribFile(SetWeatherRoutingActivity.this).getRecord(1).getTime().getTimeInMillis();
                // The transaction begins only after record 1 has been read, so a failure on that
                // read leaves no transaction open.
                getWindDb2(SetWeatherRoutingActivity.this).mBeginTransaction();

                for (int i = 1; i < totalRecords + 1; i++) {

                    record = getSecondWindGribFile(SetWeatherRoutingActivity.this).getRecord(i);
                    long recordTimestamp = record.getTime().getTimeInMillis();

                    // time is updated only on ugrd records and reused for the records that follow,
                    // so each stored record carries the time of the latest ugrd record seen. A
                    // record before any ugrd record gets an empty time.
                    if (record.getType().equalsIgnoreCase("ugrd")) { // record containing U component of wind
                        time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'").format(record.getTime().getTime());

                    }

                    // records within 48 hours of the first one are always stored
                    if ((recordTimestamp <= firstTimestamp + 172800000L) || getSailgribFreePaid(SetWeatherRoutingActivity.this) == 1 ||        System.currentTimeMillis() <= beta_expiry_date_milli) {
                        // Past 48 hours (172800000 ms), a record is kept only when
                        // sailgribFreePaid is 1 or the expiry time is still ahead. Example: a
                        // record 54 hours after the first is skipped when both of these fail.
                        getWindDb2(SetWeatherRoutingActivity.this).insert(i, record, fileName, time);
                    }
                    // Progress is an integer percent, so record 3 of 8 gives 37. This task defines
                    // no onProgressUpdate, so the value is not displayed.
                    publishProgress("" + ((i * 100) / (totalRecords)));

                }

                // The commit is skipped when an exception leaves the loop, and the exceptions are
                // only logged.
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
            // Runs after doInBackground even when the load failed, because every exception is
            // caught there, so this flag is always set. Whichever of the three loads ends last
            // sets the combined flag.
            getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_wind_gribfile_2", true);
            getPrefsEditor(SetWeatherRoutingActivity.this).commit();
            if (getPrefs(SetWeatherRoutingActivity.this).getBoolean("finished_loading_waves_gribfile", false) && getPrefs(SetWeatherRoutingActivity.this).getBoolean("finished_loading_current_gribfile", false)) {
                Log.d(getTag(), "finished_loading_wind_gribfile_2 - finished_loading_other_grib_files");
                getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_other_grib_files", true);
                getPrefsEditor(SetWeatherRoutingActivity.this).commit();

            }
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();

            Toast.makeText(getAppContext(), getAppContext().getString(R.string.weatherrouting_messages_loading_second_wind_grib_file), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Copies every record of the waves GRIB file into the sea-state database in one transaction,
     * then marks the waves load as finished. Unlike the second-wind task, it stores all records
     * without a time window.
     */
    public class LoadWavesGribFileTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... params) {

            // Reads the static wavesGribFile, so OpenWavesGribFile must have set it before
            // starting this task.
            int totalRecords = getWavesGribFile().getRecordCount();

            GribRecord record;
            Log.d(getTag(), "Loading waves grib file mWavesGribFile record count: " + getWavesGribFile ().getRecordCount());
            try {
                getSeaStateDb(SetWeatherRoutingActivity.this).mBeginTransaction();

                for (int i = 1; i < totalRecords + 1; i++) {

                    record = getWavesGribFile ().getRecord(i);
                    getSeaStateDb(SetWeatherRoutingActivity.this).insert(i, record);
                    publishProgress("" + ((i * 100) / (totalRecords)));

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

        /**
         * Progress is published from the loop but not shown.
         */
        @Override
        public void onProgressUpdate(String... progress) {


        }


        @Override
        public void onPostExecute(final String result) {
            // updating UI from Background Thread

            Log.d(getTag(), "finished_loading_waves_gribfile");
            // Same rendezvous as the other tasks: the waves flag is set even after a failed load,
            // and the combined flag follows when the second-wind and current loads are already
            // finished.
            getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_waves_gribfile", true);
            getPrefsEditor(SetWeatherRoutingActivity.this).commit();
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
     * Copies every record of the current GRIB file into the current database in one transaction,
     * then marks the current load as finished. It reads the static currentGribFile, so
     * OpenCurrentGribFile must have set it.
     */
    public class CurrentGribLoadTask extends AsyncTask<String, String, String> {

        @Override
        public String doInBackground(String... params) {

            // The count is read once, and the loop below uses indices 1 to count.
            int totalRecords = getCurrentGribFile1().getRecordCount();

            GribRecord record;

            Log.d(getTag(), "loading current grib file mCurrentGribFile record count: " + getCurrentGribFile1().getRecordCount());
            try {
                getCurrentDb(SetWeatherRoutingActivity.this).mBeginTransaction();

                for (int i = 1; i < totalRecords + 1; i++) {

                    record = getCurrentGribFile1().getRecord(i);
                    // Each record is inserted together with its index.
                    getCurrentDb(SetWeatherRoutingActivity.this).insert(i, record);
                    publishProgress("" + ((i * 100) / (totalRecords)));

                }

                // The commit is reached only when every record has been inserted. Any caught
                // exception skips it and is only logged.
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
            // Example of the last step: with the second wind unused and waves already loaded,
            // finishing here makes all three flags true, so the combined flag is set and the
            // change listener closes the screen.
            getPrefsEditor(SetWeatherRoutingActivity.this).putBoolean("finished_loading_current_gribfile", true);
            getPrefsEditor(SetWeatherRoutingActivity.this).commit();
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
