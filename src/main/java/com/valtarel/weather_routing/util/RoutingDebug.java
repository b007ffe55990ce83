/*
 * Writes a one-off summary of a weather routing run's settings, and later progress lines, to two
 * logs: Android Logcat under the tag "&&&" and a log4j logger. printDebugInfo_1 takes its run
 * parameters as arguments and reads the polar, wind file, wind speed multiplier and auto speed
 * mode from the app's default shared preferences. printDebugInfo_3 and printDebugInfo_5 report
 * when the destination is reached and how long the main loop took. All times are formatted in UTC,
 * and each call builds its own formatters, so no state is kept between calls.
 */
package com.valtarel.weather_routing.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.Route;
import com.valtarel.paid.SailGribApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class RoutingDebug {

    /**
     * Shared by every call; only the run summary goes to it, while the other two methods log to
     * Logcat alone.
     */
    public static Logger logger = Logger.getLogger(RoutingDebug.class);

    public static void printDebugInfo_1(final long startMillis, final Date time1, final int intTimestep, final double maxSpeed,
                                        final double finePrecision, final double initialTimestep, final boolean hasAutoParameters, final int bearingSweepAngle, final int bearingSectorAngle, final int min_bearing_sector, final double maxPointsDistOnIsochrone,
                                        final boolean isConstantWind, final double xconstantWindSpeed, final double xconstantWindDirection, final int iStartAtSea, int endAtSea,
                                        final String SEAMASK_FILE, final String cur_gribfile, final Route r, final boolean debug_enabled) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        DateFormat sdf_timestep = new SimpleDateFormat("mm:ss.SSS");
        DateFormat sdf_hours = new SimpleDateFormat("HH:mm:ss");
        // Forcing UTC keeps the printed times independent of the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf_timestep.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf_hours.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Needs the application context from SailGribApp to exist before this is called.
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

        // Debugging info
        String polar = mPrefs.getString("polar", "sunfast3200.pol");
        String wind_gribfile = mPrefs.getString("wind_gribfile_name", "");
        // get the wind speed multiplier
        int wind_speed_multiplier = Integer.parseInt(mPrefs.getString("grib_wind_speed_multiplier", "100"));

        // Both preference strings are parsed even when debug_enabled is false, so a stored value
        // that is not an integer throws NumberFormatException before anything is logged.
        int auto_speed_mode = Integer.parseInt(mPrefs.getString("auto_speed_mode", "2"));
        // debug_enabled gates only the Logcat copy. The log4j lines below are always sent, subject
        // to the logger's level, and they leave out the wind speed multiplier and the bs
        // multiplier.
        if (debug_enabled) {
            Log.v("&&&", "============ New Run ====================");
            // Passing the long to format treats it as epoch milliseconds.
            Log.v("&&&", " Device Time = " + sdf.format(startMillis));
            Log.v("&&&", " Start Time = " + sdf.format(time1));
            Log.v("&&&", " Route = " + r.getName());
            Log.v("&&&", " Route length = " + r.getLength());
            Log.v("&&&", " Route waypoints = " + r.getWaypointsCount());
            Log.v("&&&", " Polar = " + polar);
            Log.v("&&&", " Wind grib file = " + wind_gribfile);
            Log.v("&&&", " Wind speed multiplier = " + wind_speed_multiplier + "%");
            Log.v("&&&", " Current grib file = " + cur_gribfile);
            Log.v("&&&", " Shapefile = " + SEAMASK_FILE);
            Log.v("&&&", " time step = " + intTimestep);
            Log.v("&&&", " isAutoParameters = " + hasAutoParameters);
            if (hasAutoParameters) {
                Log.v("&&&", " auto_speed_mode = " + auto_speed_mode);
            }
            Log.v("&&&", " bearingSweepAngle = " + bearingSweepAngle + " / bearingSectorAngle = " + bearingSectorAngle);
            Log.v("&&&", " bs multiplier = " + mPrefs.getInt("bs_multiplier", 1));
            Log.v("&&&", " min_bearing_sector = " + min_bearing_sector + " / maxPointsDistOnIsochrone = " + maxPointsDistOnIsochrone);
            if (isConstantWind) {
                Log.v("&&&", " isConstantWind = " + isConstantWind + " Speed/direction" + xconstantWindSpeed + " knt / " + xconstantWindDirection + "\u00b0");
            }
            Log.v("&&&", " startAtSea = " + iStartAtSea + " / endAtSea = " + endAtSea);
        }
        logger.debug("============ New Run ====================");
        logger.debug(" Device Time = " + sdf.format(startMillis));
        logger.debug(" Start Time = " + sdf.format(time1));
        logger.debug(" Route = " + r.getName());
        logger.debug(" Route length = " + r.getLength());
        logger.debug(" Route waypoints = " + r.getWaypointsCount());
        logger.debug(" Polar = " + polar);
        logger.debug(" Wind grib file = " + wind_gribfile);
        logger.debug(" Current grib file = " + cur_gribfile);
        logger.debug(" Shapefile = " + SEAMASK_FILE);
        logger.debug(" time step = " + intTimestep);
        logger.debug(" isAutoParameters = " + hasAutoParameters);
        if (hasAutoParameters) {
            logger.debug(" auto_speed_mode = " + auto_speed_mode);
        }
        logger.debug(" bearingSweepAngle = " + bearingSweepAngle + " / bearingSectorAngle = " + bearingSectorAngle);
        logger.debug(" min_bearing_sector = " + min_bearing_sector + " / maxPointsDistOnIsochrone = " + maxPointsDistOnIsochrone);
        if (isConstantWind) {
            logger.debug(" isConstantWind = " + isConstantWind + " Speed/direction" + xconstantWindSpeed + " knt / " + xconstantWindDirection + "\u00b0");
        }
        logger.debug(" startAtSea = " + iStartAtSea + " / endAtSea = " + endAtSea);
    }

    public static void printDebugInfo_3(final int i, final long time1, final long startMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        SimpleDateFormat sdf_timestep = new SimpleDateFormat("HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf_timestep.setTimeZone(TimeZone.getTimeZone("UTC"));
        Log.v("&&&", " Destination reached on loop i = " + i + " / End time :" + sdf.format(time1));
        // routetime is the elapsed route duration in milliseconds, taken from the start time.
        final long routetime = time1 - startMillis;
        // The whole days come from integer division, and the remainder is shown by formatting the
        // duration as a UTC time of day. For example, 90,000,000 ms gives 1 day and prints "1days
        // 01:00:00.000".
        Log.v("&&&", " Destination reached on loop i = " + i + " / Route time :" + routetime/86400000 + "days " + sdf_timestep.format(routetime));
    }

    public static void printDebugInfo_5(final long startMillis) {
        SimpleDateFormat sdf_timestep = new SimpleDateFormat("mm:ss.SSS");
        sdf_timestep.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The elapsed wall time is formatted as minutes, seconds and milliseconds only, so whole
        // hours are not shown. For example, 3,725,000 ms prints as 02:05.000.
        Log.v("&&&", " Finished the main weather routing loop in " + sdf_timestep.format(System.currentTimeMillis() - startMillis));
    }

}
