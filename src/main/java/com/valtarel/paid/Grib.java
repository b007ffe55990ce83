/*
 * Opens a GRIB file with jgrib, indexes its records in a DB_wind database, and for a chosen time
 * turns the stored fields into arrays that map overlays draw on an osmdroid MapView. LoadGrib
 * calls readFile to set gribFile, then inserts the kept records into db inside one transaction,
 * sending progress messages through handler. CreateAnyTimeOverlay later asks db for the record
 * numbers just before and after the chosen time for each parameter type, reads those records from
 * gribFile through getValues, interpolateValues and the grid helpers, and rebuilds the overlay
 * list. It returns early while db or gribFile is null, so LoadGrib (or readFile plus an existing
 * db) must run first. Display choices, the currentGrib flag and the last map center are shared
 * with the rest of the app through the default SharedPreferences.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtarel.vr.PositionFile;
import com.valtarel.weather_charts.WeatherChart;
import com.valtarel.weather_routing.RoutingRun;
import com.valtarel.weather_routing.overlay.RoutingDraw;
import com.valtarel.weather_routing.overlay.RoutingOverlayItems;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.NoValidGribException;
import net.sourceforge.jgrib.NotSupportedException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An instance serves one GRIB file name. The gribFile and db fields are filled by readFile and
 * LoadGrib and are then read by the value and grid helpers, which take record numbers returned by
 * db and pass them back to gribFile.getRecord.
 */
public class Grib {
    public Logger logger = Logger.getLogger(Grib.class);
    public static final String logTag = Grib.class.getSimpleName();

    /**
     * Record index created by LoadGrib and null before that. CreateAnyTimeOverlay stops while it
     * is null or closed, and interpolateValues reads record times from it.
     */
    public DB_wind db;

    public Context context;
    public String gribFileName;
    /**
     * Parsed file set by readFile or readFileRaw. It is null when opening failed, which makes
     * CreateAnyTimeOverlay and isInGribFile return early.
     */
    public GribFile gribFile;
    public SharedPreferences preferences;

    /**
     * File length in KiB by integer division of the byte count by 1024. readFile and readFileRaw
     * set it, and it appears at the end of LoadGrib's log line.
     */
    public int fileSize;

    public DB_current dbCurrent;
    /**
     * Receives LoadGrib's progress messages. The one-argument constructor leaves it null, so
     * LoadGrib needs an instance built with the four-argument constructor.
     */
    public Handler handler;

    /**
     * useGmt picks UTC or the device zone for routing button labels, and isVr and newMethod come
     * from preferences at construction. Both constructors set debug to false, which keeps the
     * verbose Log.v calls silent.
     */
    public boolean useGmt, debug, isVr, newMethod;
    /**
     * Taken from the map's static overlay slot at getStaticOverlayMapcentertarget. Its drawing is
     * switched off while the value readout or routings take over the map center.
     */
    public MapCenterTargetOverlay mapCenterTargetOverlay;
    /**
     * Center readout created anew by each CreateAnyTimeOverlay call once the overlays are built.
     * Later steps of the same call enable or disable its drawing depending on routings and boat
     * tracking.
     */
    public DisplayMapCenterValues displayValues;
    /**
     * Set to false at the start of each CreateAnyTimeOverlay call and to true when a uogrd record
     * exists for the chosen time. The value is mirrored into the currentGrib preference and
     * returned by getCurrentGrib.
     */
    public boolean currentGrib;
    public Activity activity;

    /**
     * Cache of Routing objects read from KML files, matched by case-insensitive name against the
     * comma-separated loaded_routing_files preference. It is replaced by an empty list whenever
     * its size differs from the number of names.
     */
    public ArrayList routings;
    public FloatingActionButton fabMeteogram;

    /**
     * The context argument is not stored: the application context from SailGribApp is used for
     * preferences and resources. db stays null until LoadGrib, and gribFile stays null until
     * readFile or readFileRaw.
     */
    public Grib(String fileName, Context context, Handler handler, Activity activity) {
        this.context = SailGribApp.getAppContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.dbCurrent = null;
        this.useGmt = preferences.getBoolean("use_gmt", false);
        this.debug = false;
        this.isVr = preferences.getBoolean("is_vr", false);
        this.newMethod = preferences.getBoolean("new_method", true);
        this.db = null;
        this.gribFileName = fileName;
        this.handler = handler;
        this.activity = activity;
    }

    /**
     * Builds an instance without handler or activity. That is enough for readFileRaw, isInGribFile
     * and the value helpers, but not for LoadGrib's progress messages or the routing views in
     * CreateAnyTimeOverlay.
     */
    public Grib(String fileName) {
        this.context = SailGribApp.getAppContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.dbCurrent = null;
        this.useGmt = preferences.getBoolean("use_gmt", false);
        this.debug = false;
        this.isVr = preferences.getBoolean("is_vr", false);
        this.newMethod = preferences.getBoolean("new_method", true);
        this.db = null;
        this.gribFileName = fileName;
        this.context = SailGribApp.getAppContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.useGmt = preferences.getBoolean("use_gmt", false);
        this.isVr = preferences.getBoolean("is_vr", false);
    }


    /**
     * Closes the record index if LoadGrib created one. The field keeps its reference afterwards,
     * so CreateAnyTimeOverlay's isOpen check is what stops later use of a closed index.
     */
    public void CloseDb() {
        if (this.db != null) {
            this.db.close();
        }
    }

    /**
     * Rebuilds the map for one forecast time. It finds the bracketing records for each parameter
     * in db, interpolates their grids to selectedTime, removes the non-static overlays, and adds
     * one overlay per enabled parameter plus the center readout. It can then recenter the map and
     * draws the route, isochrones and loaded routings on top. It returns without touching the
     * overlays when selectedTime, db or gribFile is missing, when db is closed, or when a ugrd
     * record has no vgrd partner.
     */
    public void CreateAnyTimeOverlay(DateTime selectedTime, MapView myMap, MainActivity mainActivity, boolean centerOnGrib,
                                     int maxLabelWidth, Route selectedRoute, RoutingRun selectedRouting, PositionFile positionFileImported, WeatherChart mWeatherChart, long millisChart) {
        // Grid bounds used only for centering. If none of the centering branches below finds a
        // grid, they stay 0 and the computed center is latitude 0, longitude 0.
        double minGribLat = 0;
        double maxGribLat = 0;
        double minGribLng = 0;
        double maxGribLng = 0;

        Context context = SailGribApp.getAppContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Looked up on every call and passed to DisplayMapCenterValues, so the readout can reach
        // the meteogram button of the current activity.
        fabMeteogram = (FloatingActionButton) mainActivity.findViewById(R.id.fab_meteogram);
        // The currentGrib flag is cleared first and saved at once. It is set back to true further
        // down only when a uogrd record is found, so a file without currents clears the preference
        // left by an earlier file.
        currentGrib = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("currentGrib", currentGrib);
        editor.commit();

        // null check, some how selectedTime can be null...sometimes

        if (selectedTime == null) {
            return;
        }

        // The single time, in epoch milliseconds, used by every record lookup, interpolation and
        // boat position below.
        long millis = selectedTime.getMillis();

        if (db == null) {
            return;
        }


        // The custom region is hidden and this file is saved as cur_gribfile_name before the
        // isOpen check, so these two steps happen even when the call then stops.
        mainActivity.hideCustomGribRegion();
        editor = prefs.edit();
        editor.putString("cur_gribfile_name", gribFileName);
        editor.commit();

        // Closed after CloseDb. Querying a closed SQLite-style index would fail, so the call stops
        // here.
        if (!db.isOpen()) {
            return;
        }

        // The first forecast time is read from the firstfdatetimenr column. If the cursor has no
        // row it stays 0, and the label built below then shows the epoch start.
        Cursor cur1 = db.getFirstForecastTime();
        long firstForecastTime = 0;
        if (cur1.moveToFirst()) {
            firstForecastTime = cur1.getLong(cur1.getColumnIndex("firstfdatetimenr"));
        }
        cur1.close();

        String getGMTHour = new SimpleDateFormat("HH").format(firstForecastTime);

        // Run label passed to both readouts. It is formatted in UTC whatever useGmt says, and for
        // gfs_vr_100 files it is replaced by a label built from the file name.
        SimpleDateFormat sdfGMT = new SimpleDateFormat("EEE dd MMM yyyy - HH:mm 'UTC'");

        sdfGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        String firstForecastTimeGMT = sdfGMT.format(firstForecastTime);

        // For gfs_vr_100 files the run date and hour are taken from the file name
        if (gribFileName.contains("gfs_vr_100")) {
            // Fallback values if parsing the name fails. runTime -1 matches none of the branches
            // below, so the database-based label is kept.
            int day = 1;
            int month = 1;
            int year = 2015;
            int startIndex = 0;
            int endIndex = 0;
            int runTime = -1;

            // try to get date from filename
            try {
                // GFS_GULF_VR_20181206_1812.g2
                startIndex = gribFileName.lastIndexOf("_");
                // startIndex lands on the last underscore and endIndex on the one before it. The
                // four characters after endIndex are read as the year, the next two as the month
                // and the next two as the day, and the two characters after startIndex give
                // runTime.
                endIndex = gribFileName.lastIndexOf("_", Math.max(0, startIndex - 1));
                year = Integer.parseInt(gribFileName.substring((endIndex + 1), (endIndex + 5)));
                month = Integer.parseInt(gribFileName.substring((endIndex + 5), (endIndex + 7)));
                day = Integer.parseInt(gribFileName.substring((endIndex + 7), (endIndex + 9)));
                // Wind forecast time
                runTime = Integer.parseInt(gribFileName.substring(startIndex + 1, startIndex + 3));

            } catch (Exception ex) {
                Log.e(logTag, "Exception: " + ex.getMessage());
            }

            // Joda pattern printed with withZoneUTC, so the zone part of the label shows UTC.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm zz");

            // runTime maps to a run hour: 0 to 3 gives 12:00 UTC of the previous day, 4 to 9 gives
            // 00:00, 10 to 15 gives 06:00, 16 to 21 gives 12:00, and 22 or more gives 18:00.
            // Example: runTime 18 labels 12:00 UTC of the parsed day.
            if (runTime >= 0 && runTime < 4) {
                DateTime dt = new DateTime(year, month, day, 12, 0, DateTimeZone.UTC);
                dt = dt.minusDays(1);
                firstForecastTimeGMT = dtf.withZoneUTC().print(dt);

            } else if (runTime >= 4 && runTime < 10) {
                DateTime dt = new DateTime(year, month, day, 0, 0, DateTimeZone.UTC);
                firstForecastTimeGMT = dtf.withZoneUTC().print(dt);
            } else if (runTime >= 10 && runTime < 16) {
                DateTime dt = new DateTime(year, month, day, 6, 0, DateTimeZone.UTC);
                firstForecastTimeGMT = dtf.withZoneUTC().print(dt);
            } else if (runTime >= 16 && runTime < 22) {
                DateTime dt = new DateTime(year, month, day, 12, 0, DateTimeZone.UTC);
                firstForecastTimeGMT = dtf.withZoneUTC().print(dt);
            } else if (runTime >= 22) {
                DateTime dt = new DateTime(year, month, day, 18, 0, DateTimeZone.UTC);
                firstForecastTimeGMT = dtf.withZoneUTC().print(dt);
            }
        }

        // need second front time in given record type
        Cursor cur2 = db.getNextForecastTime(String.valueOf(firstForecastTime));
        // Used in the same way as in LoadGrib's log step. When the file holds a single forecast
        // time, the first time stands in as the next one.
        long secondForecastTime = 0;
        if (cur2.moveToFirst()) {
            secondForecastTime = cur2.getLong(cur2.getColumnIndex("nextfdatetimer"));
        } else {
            // if only one record, use it
            secondForecastTime = firstForecastTime;
        }
        cur2.close();

        String gmtSecondForecastHour = new SimpleDateFormat("HH").format(secondForecastTime);
        int intFrequencyForecast = Integer.parseInt(gmtSecondForecastHour);


        // Each getPrevRecordForType and getNextRecordForType pair returns the record numbers
        // bracketing millis for one parameter type, and 0 is handled as no record. The blocks
        // below test these numbers with > 0 before reading values, and the same numbers are later
        // handed to gribFile.getRecord.
        int jd = db.getPrevRecordForType(millis, "ugrd");
        int jd2 = db.getNextRecordForType(millis, "ugrd");

        int jz = db.getPrevRecordForType(millis, "vgrd");
        int jz2 = db.getNextRecordForType(millis, "vgrd");

        int ke = db.getPrevRecordForType(millis, "var180");
        int ke2 = db.getNextRecordForType(millis, "var180");

        int jh = db.getPrevRecordForType(millis, "prmsl");
        int jh2 = db.getNextRecordForType(millis, "prmsl");

        // accumulated precipitation records
        int ji = db.getPrevRecordForType(millis, "apcp");
        // The next apcp and prate lookups start one second after millis, unlike the other types,
        // which search from millis itself.
        int ji2 = db.getNextRecordForType(millis + 1000, "apcp");

        // Length of the accumulation period of each precipitation record
        double apcpIncrement = db.getAPCPDuration(ji);
        // Their reciprocals are passed below as factor1 and factor2, so each accumulated record is
        // divided by its own accumulation length before the time weighting.
        double apcpIncrement2 = db.getAPCPDuration(ji2);


        // for case where don't have accumulated precip.
        int pre0 = db.getPrevRecordForType(millis, "prate");
        int pre1 = db.getNextRecordForType(millis + 1000, "prate");

        int k854 = db.getPrevRecordForType(millis, "tcdc");
        int k854_2 = db.getNextRecordForType(millis, "tcdc");

        int k995 = db.getPrevRecordForType(millis, "tmp");
        int k995_2 = db.getNextRecordForType(millis, "tmp");

        int jm = db.getPrevRecordForType(millis, "htsgw");
        int jm2 = db.getNextRecordForType(millis, "htsgw");

        int jn = db.getPrevRecordForType(millis, "wvdir");
        int jn2 = db.getNextRecordForType(millis, "wvdir");

        int jp = db.getPrevRecordForType(millis, "wvper");
        int jp2 = db.getNextRecordForType(millis, "wvper");

        int jo = db.getPrevRecordForType(millis, "swdir");
        int jo2 = db.getNextRecordForType(millis, "swdir");

        int cape = db.getPrevRecordForType(millis, "cape");
        int cape2 = db.getNextRecordForType(millis, "cape");

        int hgt500 = db.getPrevRecordForType(millis, "hgt");
        int hgt500_2 = db.getNextRecordForType(millis, "hgt");

        // Wind needs both components. A ugrd record without any vgrd record is reported as a
        // corrupt file, and the method stops before any overlay is removed.
        if (jd > 0 && jz == 0) {
            Toast.makeText(context, context.getResources().getString(R.string.grib_messages_corrupt_grib_file), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Current data
        int uogrd = db.getPrevRecordForType(millis, "uogrd");
        int uogrd2 = db.getNextRecordForType(millis, "uogrd");

        int vogrd = db.getPrevRecordForType(millis, "vogrd");
        int vogrd2 = db.getNextRecordForType(millis, "vogrd");

        // Solar radiation
        int acdwrf = db.getPrevRecordForType(millis, "dswrf");
        int dswrf2 = db.getNextRecordForType(millis, "dswrf");

        // All lookups so far used only db. From here on the values come from gribFile, so without
        // it nothing can be drawn.
        if (gribFile == null) {
            return;
        }

        /*------------------------------------------------------*/
        /*                        WIND                           */
        /*------------------------------------------------------*/
        double[] gribAdjusted10mGridData = null;
        // nX, nY, windSize and gribAdjusted10mGridData describe the wind grid. They are also
        // passed to the pressure, rain, cloud, temperature, cape, hgt500 and solar overlays, which
        // are therefore drawn on the wind grid's shape.
        int nX = 0;
        int nY = 0;

        if (jd > 0 && jd2 > 0) {
            double[] windGridCoords = getGridCoords(millis, jd, jd2);
            // For ifremer_ww3 files the coordinates are rebuilt as a regular grid from record jd
            // alone by getAdjustedGridCoords. Otherwise the array chosen by getGridCoords from the
            // jd and jd2 pair is used.
            gribAdjusted10mGridData = gribFileName.contains("ifremer_ww3") ? getAdjustedGridCoords(jd) : windGridCoords;
            nY = getGridNY3(millis, jd, jd2);
            nX = getGridNX3(millis, jd, jd2);
        }

        int windSize = 0;
        if (jd > 0 && jd2 > 0) {
            // Value count of the record picked by getValueCount's time test. It stays 0 without
            // wind, which gives empty wgrd and wpow arrays rather than null ones.
            windSize = getValueCount(millis, jd, jd2);
        }

        double[] wgrd;
        double[] wpow;
        // The allocation is guarded because a grid can hold many points. On OutOfMemoryError the
        // whole call ends before the existing overlays are removed.
        try {
            wgrd = new double[windSize];
            wpow = new double[windSize];
        } catch (OutOfMemoryError ex) {
            Log.e("Grib", "OutOfMemoryError creating wgrd wpow ");
            return;
        }

        if (jd > 0 && jd2 > 0) {
            // U and V are interpolated to millis separately and only then turned into direction
            // and speed, so speed comes from the interpolated components.
            float average_wgrd_x[] = getValues(millis, jd, jd2, false, 0, 0);
            float average_wgrd_y[] = getValues(millis, jz, jz2, false, 0, 0);

            int w = 0;
            if (average_wgrd_x != null && average_wgrd_y != null) {
                // w is the shortest of windSize and the two component arrays. A V grid of another
                // size or a null result leaves the remaining entries of wgrd and wpow at 0.
                w = Math.min(windSize, Math.min(average_wgrd_x.length, average_wgrd_y.length));
            }
            for (int kd = 0; kd < w; kd++) {
                double windU = average_wgrd_x[kd];
                double windV = average_wgrd_y[kd];
                // direction the wind comes from, in radians
                wgrd[kd] = Math.atan2(windU, windV) + Math.PI;
                // Examples: U 0 and V 5 give wgrd atan2(0, 5) + PI = PI and wpow 5; U -3 and V -4
                // give atan2(-3, -4) + PI ≈ 0.64 and wpow 5.
                wpow[kd] = Math.sqrt(windU * windU + windV * windV);
            }
        }

        //-----------------WIND GUST-------------------//
        float average_gust[] = null;
        if (ke > 0 && ke2 > 0) {
            // Gust values at millis. They stay null without a var180 pair, and the readouts
            // receive that null.
            average_gust = getValues(millis, ke, ke2, false, 0, 0);
        }

        // gust minus mean wind
        double[] wgust = null;
        // The difference is built only when wind exists too, because it subtracts wpow. Its length
        // is the shorter of the wind and gust counts, and negative results are clamped. Example:
        // gust 12 and mean 9 give 3, while gust 8 and mean 9 give 0.
        if (jd > 0 && jd2 > 0 && ke > 0 && ke2 > 0) {
            int gustSize = 0;
            if (average_gust != null) {
                gustSize = Math.min(windSize, average_gust.length);
            }
            wgust = new double[gustSize];

            for (int k = 0; k < gustSize; k++) {
                try {
                    wgust[k] = Math.max(0.0, average_gust[k] - wpow[k]);
                } catch (Exception ex) {
                    Log.e(logTag, " " + ex.getMessage());
                    wgust[k] = 0;
                }
            }
        }


        //-------------- Air pressure -------//
        float average_press[] = null;
        if (jh > 0 && jh2 > 0) {
            // Pressure is interpolated without missing-value replacement and is used both by the
            // pressure overlay and by the readouts.
            average_press = getValues(millis, jh, jh2, false, 0, 0);
        }


        float[] precipitationDifferenceOverlay = null;
        float[] precipitationDifferenceAnyTimeOverlay = null;

        // For file names containing both _nx_ and ecmwf, the rate comes from the difference of the
        // two accumulated records through getScaledDifference. Other files interpolate the two
        // accumulated records in time, each divided by its own accumulation length.
        if (gribFileName.contains("_nx_") && gribFileName.contains("ecmwf") && ji > 0 && ji2 > 0) {
            precipitationDifferenceOverlay = getScaledDifference(millis, ji, ji2, (float) (1.0 / apcpIncrement), (float) (1.0 / apcpIncrement2), true, 1000, 0);
        } else if (ji > 0 && ji2 > 0) {
            precipitationDifferenceOverlay = interpolateValues(millis, ji, ji2, (float) (1.0 / apcpIncrement), (float) (1.0 / apcpIncrement2),
                    true, 1000, 0);
        }

        // precipitation rate is only used when there is no accumulated precipitation
        if (ji == 0 && ji2 == 0 && pre0 > 0 && pre1 > 0) {
            // Used only when there is no accumulated precipitation at all. The rate itself is
            // interpolated in time, from kg/m2/s to mm/h.
            precipitationDifferenceAnyTimeOverlay = interpolateValues(millis, pre0, pre1, 3600f, 3600f,
                    true, 1000, 0);
        } else {
            // Otherwise the accumulated result, which may be null, is used. The rain overlay and
            // both readouts then read one array whichever source it came from.
            precipitationDifferenceAnyTimeOverlay = precipitationDifferenceOverlay;
        }


        float[] cloudCoverValues = null;
        // Cloud cover and temperature values above 1000 are replaced by 0, treating them as
        // missing.
        if (k854 > 0 && k854_2 > 0) {
            // TCDC in %
            cloudCoverValues = getValues(millis, k854, k854_2, true, 1000, 0);

        }
        float[] temperatureValues = null;
        if (k995 > 0 && k995_2 > 0) {
            temperatureValues = getValues(millis, k995, k995_2, true, 1000, 0);
        }

        float[] waveCapeValues = null;
        if (cape > 0 && cape2 > 0) {
            // CAPE values are interpolated without replacement. The 1000 passed is only read when
            // removeMissingValues is true.
            waveCapeValues = getValues(millis, cape, cape2, false, 1000, 0);
        }

        float[] hgt500Values = null;
        if (hgt500 > 0 && hgt500_2 > 0) {
            // hgt500 values are drawn on the wind grid by HGT500MapOverlay, using nX, nY and
            // windSize.
            hgt500Values = getValues(millis, hgt500, hgt500_2, false, 0, 0);
        }

        // solar radiation dswrf
        float[] solarRadiationValues = null;
        if (acdwrf > 0 && dswrf2 > 0) {
            // Solar radiation follows the same interpolation with no missing-value replacement.
            solarRadiationValues = getValues(millis, acdwrf, dswrf2, false, 0, 0);
        }


        //------------ Waves ---------------------
        float waveHeightValues[] = null;
        double[] gribAdjustedWaveGridData = null;
        int waveNX = 0;
        int waveNY = 0;
        // Without wave records waveSize stays 2. The display count below treats windSize 0
        // together with waveSize 2 as having no waves and falls back to the current count.
        int waveSize = 2;

        // check if have wave data from grib file
        if (jm > 0 && jm2 > 0) {
            // Wave heights above 100 are capped at 100, and the wave arrays take their length from
            // this result.
            waveHeightValues = getValues(millis, jm, jm2, true, 100, 100);
            waveSize = waveHeightValues.length;

            double[] waveGridCoords = getGridCoords(millis, jm, jm2);
            // The wave grid is kept apart from the wind grid, because wave and wind fields can
            // come on different grids in one file.
            gribAdjustedWaveGridData = gribFileName.contains("ifremer_ww3") ? getAdjustedGridCoords(jm) : waveGridCoords;
            waveNY = getGridNY3(millis, jm, jm2);
            waveNX = getGridNX3(millis, jm, jm2);
        }

        float waveDirValues[] = null;
        if (jn > 0 && jn2 > 0) {
            // Wave direction, wave period and swell direction keep values up to 1000, and anything
            // above 1000 is set to 1000.
            waveDirValues = getValues(millis, jn, jn2, true, 1000, 1000);
        }

        float wavePeriodValues[] = null;
        if (jp > 0 && jp2 > 0) {
            wavePeriodValues = getValues(millis, jp, jp2, true, 1000, 1000);
        }

        float swellDirValues[] = null;
        if (jo > 0 && jo2 > 0) {
            swellDirValues = getValues(millis, jo, jo2, true, 1000, 1000);
        }

        //------------ Sea currents ---------------------
        float oguCurrentValues[] = null;
        float ogvCurrentValues[] = null;
        double[] gribAdjustedCurrentGridData = null;
        int currentNX = 0;
        int currentNY = 0;
        // Like waveSize, currentSize defaults to 2 when there are no current records.
        int currentSize = 2;

        // 1000 indicates missing value
        if (uogrd > 0) {
            // Only uogrd is tested here. Both components have values above 1000 clamped to exactly
            // 1000, which is the marker getSmoothedCurrentValues looks for.
            currentGrib = true;
            editor.putBoolean("currentGrib", currentGrib);
            editor.commit();
            if (debug) {
                Log.v(logTag, "createAnytimeOverlay currentGrib :  " + currentGrib);
            }

            oguCurrentValues = getValues(millis, uogrd, uogrd2, true, 1000, 1000);
            ogvCurrentValues = getValues(millis, vogrd, vogrd2, true, 1000, 1000);

            if (oguCurrentValues != null) {
                currentSize = oguCurrentValues.length;
                // Current coordinates are rebuilt as a regular grid from the uogrd record,
                // whatever the file name.
                gribAdjustedCurrentGridData = getAdjustedGridCoords(uogrd);
                currentNY = getGridNY3(millis, uogrd, uogrd2);
                currentNX = getGridNX3(millis, uogrd, uogrd2);

                // Each component is smoothed with its own record's header. The arrays are edited
                // in place and then kept for the arrow overlay and the readout.
                oguCurrentValues = getSmoothedCurrentValues(uogrd, oguCurrentValues, currentSize);
                ogvCurrentValues = getSmoothedCurrentValues(vogrd, ogvCurrentValues, currentSize);
            }
        }

        // This is the map's own overlay list, so adding or removing entries here changes what the
        // map draws.
        List<Overlay> mapOverlays = myMap.getOverlays();

        // Overlays after the static ones are removed from the back, which keeps the static indexes
        // such as getStaticOverlayMapcentertarget valid. Example: 9 overlays with last static
        // index 3 remove indexes 8 down to 4.
        int firstMapOverlay = mapOverlays.size() - 1;
        int lastCustomOverlay = SailGribApp.getStaticOverlaysLastIndex();

        // remove the overlays added after the static ones
        for (int i = firstMapOverlay; i > lastCustomOverlay; i--) {
            mapOverlays.remove(i);
        }


        // If the static slot holds another overlay type, the cast fails, the error is logged, and
        // the field keeps whatever it held before.
        if (mapOverlays.size() > 1) {
            try {
                mapCenterTargetOverlay = (MapCenterTargetOverlay) mapOverlays.get(SailGribApp.getStaticOverlayMapcentertarget());
                mapCenterTargetOverlay.disableDrawing();

            } catch (ClassCastException ex) {
                Log.e(logTag, " " + ex.getMessage());
            }
        }

        // Display preferences are read once per call, so a change made while the method runs takes
        // effect on the next call.
        boolean displayWind = prefs.getBoolean("display_wind", true);
        boolean displayPressure = prefs.getBoolean("display_pressure", true);
        boolean displayPrecipitation = prefs.getBoolean("display_precipitation", false);
        boolean displayCloudCover = prefs.getBoolean("display_cloud_cover", false);
        boolean displayAirTemperature = prefs.getBoolean("display_air_temperature", false);
        boolean displaySolarRadiation = prefs.getBoolean("display_solar_radiation", false);
        boolean displayCape = prefs.getBoolean("display_cape", false);
        boolean displayHgt500 = prefs.getBoolean("display_hgt500", false);
        boolean displayGridCoordinates = prefs.getBoolean("grid_coordinates", false);
        try {

            // The wave preferences are forced off when the file has no such record, and forced on
            // when it has them and no uogrd record. When current data is also present, the user's
            // stored choice is kept.
            if (jn == 0) {
                editor.putBoolean("display_wave_direction", false);
                editor.commit();
            } else if (uogrd == 0) {
                editor.putBoolean("display_wave_direction", true);
                editor.commit();
            }
            boolean displayWaveDirection = prefs.getBoolean("display_wave_direction", true);

            if (jm == 0) {
                editor.putBoolean("display_wave_height", false);
                editor.commit();
            } else if (uogrd == 0) {
                editor.putBoolean("display_wave_height", true);
                editor.commit();
            }
            boolean displayWaveHeight = prefs.getBoolean("display_wave_height", true);
            // Turn display current to true if don't have wind and waves but do have current grib files
            if (jd == 0 && jm == 0 && jn == 0 && uogrd > 0) {
                editor.putBoolean("display_current", true);
                editor.commit();
            }
            boolean displayCurrent = prefs.getBoolean("display_current", false);


            // Overlays are drawn in list order, so the scalar fields added first lie under the
            // wave arrows, the wind barbs, the pressure overlay and finally the readout.
            if (displayHgt500 && hgt500 > 0 && hgt500_2 > 0 && hgt500Values != null) {
                mapOverlays.add(new HGT500MapOverlay(this.context, nX, nY, hgt500Values, gribAdjusted10mGridData, windSize));
            }
            if (displayCurrent && uogrd > 0 && uogrd2 > 0 && oguCurrentValues != null) {
                mapOverlays.add(new CurrentArrowOverlay(this.context, currentNX, currentNY, oguCurrentValues, ogvCurrentValues, gribAdjustedCurrentGridData, oguCurrentValues.length));
            }
            if (displayCape && cape > 0 && cape2 > 0 && waveCapeValues != null) {
                mapOverlays.add(new CAPEMapOverlay(this.context, nX, nY, waveCapeValues, gribAdjusted10mGridData, windSize));
            }
            // Wave height is drawn on its own grid with waveNX, waveNY and waveSize, not on the
            // wind grid.
            if (displayWaveHeight && jm > 0 && jm2 > 0) {
                mapOverlays.add(new WaveHeightMapOverlay(this.context, waveNX, waveNY, waveHeightValues, gribAdjustedWaveGridData, waveSize));
            }

            if (displayAirTemperature && k995 > 0 && k995_2 > 0 && temperatureValues != null) {
                mapOverlays.add(new AirTemperatureMapOverlay(this.context, nX, nY, temperatureValues, gribAdjusted10mGridData, windSize));
            }

            if (displayCloudCover && k854 > 0 && k854_2 > 0 && cloudCoverValues != null) {
                mapOverlays.add(new CloudCoverMapOverlay(this.context, nX, nY, cloudCoverValues, gribAdjusted10mGridData, windSize));
            }

            if (displaySolarRadiation && acdwrf > 0 && dswrf2 > 0 && solarRadiationValues != null) {
                mapOverlays.add(new SolarRadiationMapOverlay(this.context, nX, nY, solarRadiationValues, gribAdjusted10mGridData, windSize));
            }

            // The first branch covers accumulated precipitation and the second the rate-only case.
            // Both draw the same array built above.
            if (displayPrecipitation && ji > 0 && ji2 > 0 && precipitationDifferenceAnyTimeOverlay != null) {
                mapOverlays.add(new RainMapOverlay(this.context, nX, nY, precipitationDifferenceAnyTimeOverlay, gribAdjusted10mGridData, windSize));
            } else if (displayPrecipitation && pre0 > 0 && pre1 > 0 && precipitationDifferenceAnyTimeOverlay != null) {
                mapOverlays.add(new RainMapOverlay(this.context, nX, nY, precipitationDifferenceAnyTimeOverlay, gribAdjusted10mGridData, windSize));
            }
            // The arrow overlay receives heights, swell directions and wave directions together,
            // so it needs the height array as well as a wave direction pair.
            if (displayWaveDirection && jn > 0 && jn2 > 0 && waveHeightValues != null) {
                mapOverlays.add(new WaveArrowOverlay(this.context, waveNX, waveNY, waveHeightValues, swellDirValues, waveDirValues, gribAdjustedWaveGridData, waveSize));
            }

            if (jd > 0 && jd2 > 0) {

                // With monochrome_windbarbs on, a speed gradient built from wpow is placed under
                // the barbs. The barbs also get the map's pixel size.
                if (prefs.getBoolean("monochrome_windbarbs", false)) {
                    mapOverlays.add(new WindGradientOverlay(this.context, nX, nY, wpow, gribAdjusted10mGridData, windSize,
                            40.0, 160.0));
                }
                mapOverlays.add(new WindBarbOverlay(this.context, nX, nY, myMap.getWidth(), myMap.getHeight(),
                        wgrd, wpow, gribAdjusted10mGridData, windSize));
            }

            if (jd > 0 && jd2 > 0) {

                // With gust_minus_wind_overlay on, the gust-minus-wind array is drawn as a
                // gradient. wgust is non-null here only when a var180 pair exists.
                if (prefs.getBoolean("gust_minus_wind_overlay", false)) {
                    mapOverlays.add(new WindGradientOverlay(this.context, nX, nY, wgust, gribAdjusted10mGridData, windSize,
                            15.0, 150.0));
                }
                mapOverlays.add(new WindBarbOverlay(this.context, nX, nY, myMap.getWidth(), myMap.getHeight(),
                        wgrd, wpow, gribAdjusted10mGridData, windSize));
            }

            // Pressure is added after the wind barbs, so it draws above them.
            if (displayPressure && jh > 0 && jh2 > 0 && average_press != null) {
                mapOverlays.add(new PressureMapOverlay(this.context, nX, nY, average_press, gribAdjusted10mGridData, windSize));
            }

            // value count: wind if available, else waves, else currents
            int valueCount = (windSize == 0) ? waveSize : windSize;
            // Examples: with no wind and no waves, windSize is 0 and waveSize stays 2, so
            // displayCount is currentSize. With a wind grid of 1000 points, displayCount is 1000.
            int displayCount = (windSize == 0 && valueCount == 2) ? currentSize : valueCount;

            // The readout receives every parameter array, with nulls for missing ones, plus the
            // three grids. It is enabled here and may be disabled again below while routings are
            // shown.
            displayValues = new DisplayMapCenterValues(this.context, selectedTime.getMillis(), nX, nY, waveNX, waveNY, currentNX, currentNY,
                    wgrd, wpow, average_gust,
                    average_press, precipitationDifferenceAnyTimeOverlay, cloudCoverValues, temperatureValues, waveCapeValues, hgt500Values, solarRadiationValues,
                    waveHeightValues, swellDirValues, waveDirValues, wavePeriodValues, oguCurrentValues, ogvCurrentValues,
                    gribAdjusted10mGridData,
                    gribAdjustedWaveGridData, gribAdjustedCurrentGridData, displayCount, waveSize, maxLabelWidth, firstForecastTimeGMT, gribFileName, fabMeteogram, activity);
            displayValues.enableDrawing();
            mapOverlays.add(displayValues);
        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoSuchElementException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, OutOfMemoryError: " + ex.getMessage());

            // Unlike the other two failures, memory exhaustion is also shown to the user as a
            // short toast.
            String myOutOfMemoryProblem = this.context.getString(R.string.out_of_memory_msg);
            Toast.makeText(this.context, myOutOfMemoryProblem, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException ex) {
            Log.e("com.sailgrib.Grib", "NullPointerException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NullPointerException: " + ex.getMessage());

        }

        // Bounds come from the first and last coordinate pairs of the first grid found among wind,
        // waves and currents. Each grid array stores longitude at the even index and latitude at
        // the odd index of each point.
        if (centerOnGrib) {

            // center map on grib with max zoom
            if (jd > 0 && jd2 > 0 && windSize > 0 && gribAdjusted10mGridData != null) {
                // Example: windSize 100 gives lastIndex 198, so the last point's longitude sits at
                // index 198 and its latitude at 199.
                int lastIndex = (windSize - 1) * 2;
                minGribLat = gribAdjusted10mGridData[1];
                minGribLng = gribAdjusted10mGridData[0];
                maxGribLat = gribAdjusted10mGridData[lastIndex + 1];
                maxGribLng = gribAdjusted10mGridData[lastIndex];

            } else if (((jn > 0 && jn2 > 0) || (jm > 0 && jm2 > 0)) && waveSize > 0 && gribAdjustedWaveGridData != null) {
                // The same bounds rule is applied to the wave grid when there is no wind grid.
                int lastIndex = (waveSize - 1) * 2;
                minGribLat = gribAdjustedWaveGridData[1];
                minGribLng = gribAdjustedWaveGridData[0];
                maxGribLat = gribAdjustedWaveGridData[lastIndex + 1];
                maxGribLng = gribAdjustedWaveGridData[lastIndex];

            } else if (uogrd > 0 && uogrd2 > 0 && currentSize > 0 && gribAdjustedCurrentGridData != null) {
                int lastIndex = (currentSize - 1) * 2;
                minGribLat = gribAdjustedCurrentGridData[1];
                minGribLng = gribAdjustedCurrentGridData[0];
                maxGribLat = gribAdjustedCurrentGridData[lastIndex + 1];
                maxGribLng = gribAdjustedCurrentGridData[lastIndex];

            }

            // grid crossing the date line
            if (minGribLng > 0 && maxGribLng < 0) {
                // The grid crosses the date line. Example: minimum 170 and maximum -170 become 170
                // and 190, giving a center longitude of 180.
                maxGribLng += 360;
            }

            // The center is stored in microdegrees. Example: latitudes 40 and 51 give 45.5, stored
            // as 45500000.
            int centerLonE6 = (int) (1000000 * (minGribLng + maxGribLng) / 2);
            int centerLatE6 = (int) (1000000 * (minGribLat + maxGribLat) / 2);

            // Only go to new center if have a different file
            if (Math.abs(Double.parseDouble(prefs.getString("lat_prevfile", "0.0")) - centerLatE6) > 1) {
                // lat_prevfile holds the last centered latitude in the same microdegree units, so
                // a move of more than one microdegree counts as a different file. Only latitude is
                // compared, and the longitude is saved alongside it.
                GeoPoint gR = new GeoPoint(centerLatE6, centerLonE6);
                IMapController mapControl = myMap.getController();
                mapControl.setCenter(gR);
                mapControl.animateTo(gR);
                // The span is given in microdegrees of the grid's latitude and longitude extent.
                mapControl.zoomToSpan((int) Math.abs(minGribLat * 1E6 - maxGribLat * 1E6), (int) Math.abs(minGribLng * 1E6 - maxGribLng * 1E6));
                mapControl.setZoom(myMap.getZoomLevel());
                mapControl.animateTo(new GeoPoint(centerLatE6, centerLonE6));
                editor = prefs.edit();
                editor.putString("lat_prevfile", String.valueOf(centerLatE6));
                editor.commit();
                editor = prefs.edit();
                editor.putString("lng_prevfile", String.valueOf(centerLonE6));
                editor.commit();

            }

        }

        // show_wr turns route drawing on or off, and track_boat decides below whether the boat
        // readout replaces the center readout.
        boolean displayWr = prefs.getBoolean("show_wr", true);
        boolean trackBoat = prefs.getBoolean("track_boat", false);

        int isochroneCount = 0;

        // Route waypoints are drawn when show_wr is on and a route is selected. isochroneCount
        // stays 0 otherwise, which skips the isochrone block.
        if (displayWr) {
            if (selectedRoute != null) {
                RoutingDraw.drawRouteWaypoints(activity, myMap, selectedRoute);

                if (selectedRouting != null) {
                    isochroneCount = selectedRouting.getIsochrones().size();
                }

            }
        }


        // The isochrone block needs a route and a routing run with at least one isochrone. It
        // reads is_vr again from preferences rather than using the field.
        if (isochroneCount > 0 && displayWr && selectedRoute != null && selectedRouting != null) {

            boolean drawIsochrone = prefs.getBoolean("draw_isochrone", true);
            boolean drawIsochrone_Pivot_Points = prefs.getBoolean("draw_isochrone_pivot_points", true);
            boolean isVr = prefs.getBoolean("is_vr", false);
            boolean drawVrPivotIsochronesOnly = prefs.getBoolean("vr_draw_pivot_only", true);

            // Isochrones 1 to size - 1 are drawn, and at least index 1. Outside VR mode this
            // happens whenever draw_isochrone is on, and in VR mode only when vr_draw_pivot_only
            // is off. Example: 5 isochrones draw indexes 1 to 4.
            if (drawIsochrone && (!isVr || (isVr && !drawVrPivotIsochronesOnly))) {
                for (int i = 1; i <= Math.max(1, selectedRouting.getIsochrones().size() - 1); i++) {
                    selectedRouting.drawIsochrone(i);
                }
            }

            // Pivot points are drawn only outside VR mode, over the same index range.
            if (drawIsochrone_Pivot_Points && !isVr) {
                for (int i = 1; i <= Math.max(1, selectedRouting.getIsochrones().size() - 1); i++) {
                    selectedRouting.drawPivotIsochronePoints(i);
                }
            }

            // Draw wind shift isochrone
            if (isVr && drawIsochrone) {
                // In VR mode the wind-shift isochrones and then their points are drawn over the
                // same index range.
                for (int i = 1; i <= Math.max(1, selectedRouting.getIsochrones().size() - 1); i++) {
                    selectedRouting.drawVrWindShiftIsochrone(i);
                }
            }

            // Draw wind shift isochrone points
            if (isVr && drawIsochrone) {
                for (int i = 1; i <= Math.max(1, selectedRouting.getIsochrones().size() - 1); i++) {
                    selectedRouting.drawVrWindShiftIsochronePoints(i);
                }
            }

            // Draw the imported VR path
            if (isVr && positionFileImported != null) {
                // The imported VR position file is drawn as a path only in VR mode and only when
                // one was passed in.
                selectedRouting.drawVrPath(positionFileImported);
            }

            boolean isochroneDrawingCloud = prefs.getBoolean("draw_points_cloud", false);
            if (isochroneDrawingCloud) {
                // The points cloud and segment loops run from 1 to isochroneCount - 1. This is the
                // same range as above, except that with one isochrone these loops draw nothing.
                for (int i = 1; i < isochroneCount; i++) {
                    selectedRouting.drawPointsCloud(i);
                }
            }

            boolean isochroneDrawingSegment = prefs.getBoolean("draw_isochrone_segment", false);

            if (isochroneDrawingSegment) {
                for (int i = 1; i < isochroneCount; i++) {
                    selectedRouting.drawIsochroneSegments(i);
                }
            }
            // Without boat tracking the center readout is re-enabled in both branches, whether or
            // not isochrones were drawn.
            if (!trackBoat) {
                waveSize = (waveHeightValues == null) ? 0 : waveSize;
                displayValues.enableDrawing();
            }
        } else {
            // display values all the time, not just during routing
            if (!trackBoat) {
                waveSize = (waveHeightValues == null) ? 0 : waveSize;
                displayValues.enableDrawing();
            }
        }

        // routing overlay again after values so it will draw on top of contour line.
        String routingFilesStr = prefs.getString("loaded_routing_files", "");
        // An empty preference splits into one empty name. The drawing block below only runs when
        // the stored string is longer than one character.
        String[] routingFilesArray = routingFilesStr.split(",");

        // Cached Routing objects survive only while the number of names is unchanged. Any change
        // in count starts an empty cache, and the KML files are read again.
        if (routings == null || !(routings.size() == routingFilesArray.length)) {
            routings = new ArrayList<Routing>();
        }

        if (prefs.getString("loaded_routing_files", "").length() > 1) {

            // The buttons are looked up by the ids radioR0 to radioR4. The loop hides those from
            // the number of names up to 4, so 2 names hide radioR2, radioR3 and radioR4.
            RadioGroup routeRadioGroup = (RadioGroup) activity.findViewById(R.id.radioGroupRoutings);

            routeRadioGroup.setVisibility(View.VISIBLE);

            for (int i = routingFilesArray.length; i < 5; i++) {
                RadioButton myRadBtn = null;

                int radioRId = activity.getResources().getIdentifier("radioR" + (i), "id", context.getPackageName());
                myRadBtn = (RadioButton) activity.findViewById(radioRId);

                myRadBtn.setVisibility(View.GONE);

            }

            // While routings are shown, the center target and the center readout are disabled. The
            // boat readout or the re-enable after the loop takes over.
            mapCenterTargetOverlay = (MapCenterTargetOverlay) mapOverlays.get(SailGribApp.getStaticOverlayMapcentertarget());
            mapCenterTargetOverlay.disableDrawing();

            displayValues.disableDrawing();

            // This starts as an empty Routing and is replaced for each name in turn. After the
            // loop it still holds the last routing drawn.
            Routing aRoutingOverlay = new Routing();

            // a NullPointerException stops drawing the remaining routings
            try {
                for (int i = 0; i < routingFilesArray.length; i++) {
                    String myRoutingFileName = routingFilesArray[i];

                    boolean foundRouting = false;

                    // A cached routing is reused when its name matches the file name, ignoring
                    // case.
                    for (int j = 0; j < routings.size(); j++) {
                        Routing routing = (Routing) routings.get(j);

                        if (routing.getName().equalsIgnoreCase(myRoutingFileName)) {
                            aRoutingOverlay = routing;
                            foundRouting = true;
                            break;
                        }
                    }
                    if (!foundRouting) {

                        // Routing files are read from the routing folder under the app base path,
                        // and the stored name is appended as it stands.
                        String routingFileName = SailGribApp.getAppBasePath() + "/sailgrib/routing/" + myRoutingFileName;

                        File infile = new File(routingFileName);

                        RoutingKmlFileReader reader = new RoutingKmlFileReader();
                        aRoutingOverlay = reader.getRouting(infile);

                        // A routing is cached only when its start time is positive, but it is
                        // still drawn in this pass either way.
                        if (aRoutingOverlay.getStartTime() > 0) {
                            routings.add(aRoutingOverlay);
                        }
                    }

                    // Radio button i belongs to routing i, so the order of names in the preference
                    // fixes both the button and the color.
                    int radioRiId = activity.getResources().getIdentifier("radioR" + (i), "id", context.getPackageName());

                    RadioButton myRoutingRadBtn = (RadioButton) activity.findViewById(radioRiId);

                    // stop at the first missing radio button
                    if (myRoutingRadBtn == null) {
                        break;
                    }

                    myRoutingRadBtn.setBackgroundResource(R.drawable.backgroundradiobutton);

                    DateTime myBeginDate = new DateTime(aRoutingOverlay.getStartTime(), DateTimeZone.UTC);
                    DateTime myEndDate = new DateTime(aRoutingOverlay.getEndTime(), DateTimeZone.UTC);

                    String myRoutingRadioBtnText = "";

                    // Begin and end times go on separate lines, in UTC or the device zone
                    // according to useGmt. The duration added after them uses getTimeStringDDHHMM.
                    if (useGmt) {
                        myRoutingRadioBtnText = DateTimeFormat.forPattern("ddMMM HH:mm").withZone(DateTimeZone.UTC).print(myBeginDate) + "\n";
                        myRoutingRadioBtnText = myRoutingRadioBtnText + DateTimeFormat.forPattern("ddMMM HH:mm").withZone(DateTimeZone.UTC).print(myEndDate) + "\n";
                    } else {
                        myRoutingRadioBtnText = DateTimeFormat.forPattern("ddMMM HH:mm").withZone(DateTimeZone.getDefault()).print(myBeginDate) + "\n";
                        myRoutingRadioBtnText = myRoutingRadioBtnText + DateTimeFormat.forPattern("ddMMM HH:mm").withZone(DateTimeZone.getDefault()).print(myEndDate) + "\n";
                    }


                    myRoutingRadioBtnText = myRoutingRadioBtnText + DisplayBoatPointValues.getTimeStringDDHHMM(aRoutingOverlay.getEndTime() - aRoutingOverlay.getStartTime());
                    myRoutingRadBtn.setText(myRoutingRadioBtnText);

                    int myRadioButtonColor;
                    // Index 0 takes one color in VR mode and another otherwise, indexes 1 to 4
                    // have fixed colors, and any later index gets the default. The same color is
                    // used for the button text and the routing line.
                    switch (i) {
                        case 0:
                            if (prefs.getBoolean("is_vr", false)) {
                                myRadioButtonColor = Color.rgb(235, 12, 12);
                            } else {
                                myRadioButtonColor = Color.rgb(0, 0, 205);
                            }
                            break;
                        case 1:
                            myRadioButtonColor = Color.rgb(0, 100, 0);
                            break;
                        case 2:
                            myRadioButtonColor = Color.rgb(255, 140, 0);
                            break;
                        case 3:
                            myRadioButtonColor = Color.rgb(255, 20, 147);
                            break;
                        case 4:
                            myRadioButtonColor = Color.rgb(139, 69, 19);
                            break;
                        default:
                            myRadioButtonColor = Color.rgb(30, 144, 255);
                    }
                    myRoutingRadBtn.setTextColor(myRadioButtonColor);
                    myRoutingRadBtn.setVisibility(RadioButton.VISIBLE);

                    mapOverlays.add(new RoutingOverlay(this.context, aRoutingOverlay, myRadioButtonColor));

                    Drawable wp = myMap.getResources().getDrawable(R.drawable.isochrone_point);
                    mapOverlays.add(new RoutingOverlayItems(aRoutingOverlay, wp, myMap, activity));
                    // The boat position at millis uses the first four entries of getBoatData. The
                    // marker color name follows the routing index, and indexes above 4 use clear.
                    double[] myBoatInfo = aRoutingOverlay.getBoatData(millis);
                    String boatColor;

                    switch (i) {
                        case 0:
                            boatColor = "red";
                            break;
                        case 1:
                            boatColor = "green";
                            break;
                        case 2:
                            boatColor = "orange";
                            break;
                        case 3:
                            boatColor = "pink";
                            break;
                        case 4:
                            boatColor = "brown";
                            break;
                        default:
                            boatColor = "clear";

                    }


                    RoutingKml.drawBoatPoint(myMap, myBoatInfo[0], myBoatInfo[1],
                            myBoatInfo[2], myBoatInfo[3], boatColor);
                } // end for loop
            } catch (NullPointerException ex) {
                Log.e(logTag, "" + ex.getMessage());
            }

            // The boat readout is added only when display_routing_data and track_boat are both on
            // and a checked button falls within the list of names. Otherwise the center readout is
            // enabled again.
            boolean selectedRoutingDisplay = prefs.getBoolean("display_routing_data", true);
            int selectedRadioButtonId = routeRadioGroup.getCheckedRadioButtonId();
            // With no button checked, findViewById finds no child for the -1 id, indexOfChild
            // returns -1, and the else branch re-enables the center readout.
            int selectedRadioButtonIndex = routeRadioGroup.indexOfChild(routeRadioGroup.findViewById(selectedRadioButtonId));

            if (selectedRoutingDisplay && trackBoat && selectedRadioButtonIndex >= 0 && selectedRadioButtonIndex < routingFilesArray.length) {
                String myRoutingFileName = routingFilesArray[selectedRadioButtonIndex];

                // The routing is found by name in the cache. If no name matches, aRoutingOverlay
                // keeps the last routing from the drawing loop.
                for (int j = 0; j < Math.min(routings.size(), routingFilesArray.length); j++) {
                    Routing routing = (Routing) routings.get(j);
                    if (routing.getName().equalsIgnoreCase(myRoutingFileName)) {
                        aRoutingOverlay = (Routing) routings.get(j);
                        break;
                    }
                }

                // waveCount is 0 when there are no wave values, so the boat readout receives a
                // count that matches its null height array.
                int waveCount = (waveHeightValues == null) ? 0 : waveSize;

                // The boat readout gets the same arrays as the center readout, plus gribFile and
                // the chosen routing, so it can show values at the boat's position.
                mapOverlays.add(new DisplayBoatPointValues(aRoutingOverlay, this.context, nX, nY, waveNX, waveNY,
                        wgrd, wpow, average_gust, average_press, precipitationDifferenceAnyTimeOverlay, cloudCoverValues, temperatureValues, waveCapeValues, hgt500Values, solarRadiationValues, waveHeightValues, waveDirValues, wavePeriodValues, swellDirValues, gribAdjusted10mGridData, gribAdjustedWaveGridData,
                        windSize, waveCount, maxLabelWidth, millis, firstForecastTimeGMT, gribFileName, gribFile, activity));
            } else {
                displayValues.enableDrawing();
            }

        }

        if (mWeatherChart != null) {
            // The chart is drawn only when its time is within 60 seconds of the selected time.
            // Example: 30 seconds apart draws it, 90 seconds apart hides it.
            if (Math.abs(millisChart - millis) < 60000) {

                mWeatherChart.setDoDraw(true);
            } else {
                mWeatherChart.setDoDraw(false);
            }

        }
    }

    /**
     * Reads the file and stores its records in a fresh database, reporting progress through
     * handler. Returns early if readFile cannot open the file.
     */
    public void LoadGrib(Spinner spinnerGribFiles) {
        // Licence values are read from app-wide preferences, while the show_wr write below goes
        // through the preferences field; both are the default preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

        // This stored millisecond value is compared with the current time below. While the current
        // time has not passed it, records are stored without the 48-hour limit.
        long beta_out_date_millis = Long.parseLong(prefs.getString("beta_out_date_milli", "1357430400000"));
        // A stored value of 1, like isPremium true, lifts the 48-hour limit below.
        int isSailGribFreePaid = Integer.parseInt(prefs.getString("sailgrib_free_paid", "0"));
        boolean isPremium = prefs.getBoolean("isPremium", false);

        SharedPreferences.Editor editor = preferences.edit();
        // Each load switches route drawing back on.
        editor.putBoolean("show_wr", true);
        editor.commit();


        // A fresh index is created before the file is opened, so db is set even when readFile
        // fails. CreateAnyTimeOverlay then stops at its gribFile check.
        dbCurrent = new DB_current();
        db = new DB_wind(context);
        // readFile writes the loaded-file preferences and sets gribFile. A false result leaves
        // grib_loaded unwritten and sends no progress messages.
        if (!readFile()) {
            return;
        }

        long timeFirstForecast = 0;

        int numrecs = gribFile.getRecordCount();

        // The init message carries the record count as max and the file name. Each record then
        // sends its 1-based number as total, before that record is stored.
        Message msg = this.handler.obtainMessage();
        Bundle msgBundle = new Bundle();
        msgBundle.putString("act", "init");
        msgBundle.putInt("max", numrecs);
        msgBundle.putString("fileName", gribFileName);
        msg.setData(msgBundle);
        this.handler.sendMessage(msg);


        try {
            // The time of record 1 is the reference for the 48-hour limit. If reading it fails,
            // the value stays 0.
            timeFirstForecast = gribFile.getRecord(1).getTime().getTimeInMillis();

        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, NotSupportedException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, OutOfMemoryError: " + ex.getMessage());
        }


        try {
            GribRecord gr = null;
            String GMTTime = "";

            // All inserts run in one transaction that is committed after the loop. An exception
            // from any record skips the mCommitTransaction call.
            db.mBeginTransaction();
            for (int i = 1; i < numrecs + 1; i++) {

                // jgrib records are numbered from 1 to numrecs, and the same number i is stored by
                // db.insert. It is later returned by the type lookups and passed back to
                // gribFile.getRecord.
                gr = gribFile.getRecord(i);

                long curRecTime = gr.getTime().getTimeInMillis();

                Message msg1 = this.handler.obtainMessage();
                Bundle b1 = new Bundle();
                b1.putInt("total", i);
                msg1.setData(b1);
                this.handler.sendMessage(msg1);
                // GMTTime changes only on ugrd records and is reused for the records that follow
                // until the next ugrd record. Records before the first ugrd record get an empty
                // string.
                if (gr.getType().equalsIgnoreCase("ugrd")) {
                    SimpleDateFormat sdfGMT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
                    DateTime dt = new DateTime(gr.getTime().getTimeInMillis());
                    DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withZoneUTC();
                    GMTTime = fmt.print(dt);
                }
                // Store only the first 48 hours unless paid, premium or before the beta end date
                if (curRecTime <= timeFirstForecast + 3600000 * 48 ||
                        isSailGribFreePaid == 1 || System.currentTimeMillis() <= beta_out_date_millis || isPremium) {
                    // Example: with the first forecast at hour 0, records up to hour 48 inclusive
                    // are kept, and a record at hour 51 is skipped unless one of the other three
                    // conditions holds.
                    db.insert(i, gr, gribFileName, GMTTime);
                }

            }
            db.mCommitTransaction();

        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, NotSupportedException: " + ex.getMessage());
        }

        // Keep track if grib file is loaded
        editor.putBoolean("grib_loaded", true);
        // grib_loaded is set even when the record loop ended with an exception.
        editor.commit();

        // Log grib file characteristics
        String types = "";
        int numtypes = 0;
        // Type names are joined with trailing spaces, and numtypes counts them for the grid
        // estimate below.
        for (int i = 0; i < gribFile.getTypeNames().length; i++) {
            types += gribFile.getTypeNames()[i] + " ";
            numtypes++;
        }

        int totalRecords = gribFile.getRecordCount();

        try {
            Cursor cur1 = db.getFirstForecastTime();
            if (cur1.moveToFirst()) {
                timeFirstForecast = cur1.getLong(cur1.getColumnIndex("firstfdatetimenr"));
            }
            cur1.close();

            // need second front time in given record type
            Cursor cur2 = db.getNextForecastTime(Long.toString(timeFirstForecast));
            long secondForecastTime = 0;
            if (cur2.moveToFirst()) {
                secondForecastTime = cur2.getLong(cur2.getColumnIndex("nextfdatetimer"));
            }
            cur2.close();

            // Step between forecasts in hours. Example: first time 00:00 and next 06:00 give 6.
            long frequencyForecastTime = ((secondForecastTime - timeFirstForecast)) / 1000 / 3600;

            // Example: 40 records, a 6-hour step and 5 types give 40 * 6 / 5 = 48.
            long gridNumber = (totalRecords * frequencyForecastTime) / numtypes;

            // get filename from complete pathname
            this.logger.info("readFile,"
                    + gribFileName.substring(gribFileName.lastIndexOf('/') + 1, gribFileName.length()) + ","
                    + types + "," + Long.toString(gridNumber) + "," + Long.toString(frequencyForecastTime) + ","
                    + gribFile.getRecord(1).getGDS().getGridDX() + "," + gribFile.getRecord(1).getGDS().getGridDY() + ","
                    + gribFile.getRecordCount() + "," + gribFile.getRecord(1).getGDS().getGridLat1() + "," + gribFile.getRecord(1).getGDS().getGridLat2() + ","
                    + gribFile.getRecord(1).getGDS().getGridLon1() + "," + gribFile.getRecord(1).getGDS().getGridLon2() + ","
                    + fileSize);

        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, NotSupportedException: " + ex.getMessage());
        }

    }

    // Values at lTime interpolated between two records
    public final float[] getValues(long lTime, int jj, int jj2, boolean removeMissingValues,
                                   float replaceNumber, float maxValueAllowed) {
        // Factors of 1 keep the file's units. When removeMissingValues is true, every value above
        // replaceNumber becomes maxValueAllowed. Example: replaceNumber 1000 and maxValueAllowed 0
        // turn 9999 into 0.
        return interpolateValues(lTime, jj, jj2, 1.0f, 1.0f, removeMissingValues, replaceNumber, maxValueAllowed);
    }

    /**
     * Fills gaps in one current component, but only for files whose record header has center 255,
     * subcenter 0 and table version 3 and whose name after the last slash starts with
     * bsh_current_, ignoring case. The passed array is edited in place and returned, with 1000 as
     * the missing marker. Arrays from other files come back untouched.
     */
    public final float[] getSmoothedCurrentValues(int id, float[] thisFile_ogu, int size) {
        GribRecord gr = null;

        try {
            gr = gribFile.getRecord(id);
        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NotSupportedException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, OutOfMemoryError: " + ex.getMessage());
        }


        File appBasePath = SailGribApp.getAppBasePath();
        // The name relative to the app base path is used only to test the file name after its last
        // slash.
        String strDirectory = gribFileName.replaceFirst(appBasePath.getAbsolutePath(), "");

        int indexSlash = strDirectory.lastIndexOf("/");

        if ((gr.getPDS().getCenterId() == 255) && (gr.getPDS().getSubcenterId() == 0)
                && (gr.getPDS().getTableVersion() == 3)) {
            // BSH file
            if (strDirectory.regionMatches(true, (indexSlash + 1), "bsh_current_", 0, 12)) {
                for (int i = 1; i < size - 1; i++) {

                    // single missing value between two valid ones: use their average
                    if ((thisFile_ogu[i] == 1000) && ((thisFile_ogu[i - 1] < 1000) && (thisFile_ogu[i + 1] < 1000))) {
                        // Example: 3.0, 1000, 5.0 become 3.0, 4.0, 5.0. The first and last entries
                        // are not filled by this pass.
                        thisFile_ogu[i] = (thisFile_ogu[i - 1] + thisFile_ogu[i + 1]) / 2.0f;
                    }
                }

                // fill completely missing rows with the average of their neighbours
                int ny = gr.getGDS().getGridNY();
                int nx = gr.getGDS().getGridNX();
                double sum;
                // Rows 0 and ny - 1 are not scanned, because they lack a row on one side.
                for (int index1 = 1; index1 < ny - 1; index1++) {
                    sum = 0;

                    for (int index2 = 0; index2 < nx; index2++) {
                        sum += thisFile_ogu[index2 + (index1 * nx)];
                    }
                    // A row counts as missing only when all of its nx values equal 1000. Example:
                    // with nx 4 the sum is exactly 4000.
                    if (sum == (nx * 1000)) {
                        for (int index3 = 0; index3 < nx; index3++) {
                            thisFile_ogu[index3 + (index1 * nx)] = (thisFile_ogu[(index3 + (index1 - 1) * nx)] + thisFile_ogu[(index3 + (index1 + 1) * nx)]) / 2.0f;
                        }
                    }
                }

                // same for completely missing columns, stepping down the rows by nx
                for (int index1 = 1; index1 < nx - 1; index1++) {
                    sum = 0;

                    for (int index2 = 0; index2 < ny; index2++) {
                        sum += thisFile_ogu[index1 + (index2 * nx)];
                    }
                    // Column cells are nx apart in the flat array, so cell (column c, row r) sits
                    // at index c + r * nx.
                    if (sum == (ny * 1000)) {
                        for (int index3 = 0; index3 < ny; index3++) {
                            thisFile_ogu[index1 + (index3 * nx)] = (thisFile_ogu[(index1 - 1) + (index3 * nx)] + thisFile_ogu[(index1 + 1) + (index3 * nx)]) / 2.0f;
                        }
                    }
                }

                // After filling, any magnitude above 100 goes back to 1000. This also catches
                // averages that took one missing side. Example: a row filled from neighbours 2 and
                // 1000 gets 501, which is reset to 1000.
                for (int i = 0; i < size; i++) {

                    if (Math.abs(thisFile_ogu[i]) > 100) {
                        // don't make this value 0, it will mess up againstCurrent status.
                        thisFile_ogu[i] = 1000;

                    }
                }

            }
        }
        return thisFile_ogu;
    }


    /**
     * Builds longitude and latitude pairs for record jm as a regular grid. It starts at the
     * record's first coordinate and steps by the header's span divided by the point count minus
     * one. It writes into and returns the array given by gr.getGridCoords().
     */
    public final double[] getAdjustedGridCoords(int jm) {
        GribRecord gr = null;

        try {
            gr = gribFile.getRecord(jm);
        } catch (NoSuchElementException ex) {
            Log.e(logTag, "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e(logTag, "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e(logTag, "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e(logTag, "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NotSupportedException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e(logTag, "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, OutOfMemoryError: " + ex.getMessage());
        }

        File appBasePath = SailGribApp.getAppBasePath();
        String basePathGribFile = appBasePath.getAbsolutePath();
        // startIndex is -1 only when the relative name has no slash, and in that case the
        // coordinates from the file are returned unchanged.
        String dirGribName = gribFileName.replaceFirst(basePathGribFile, "");
        int startIndex = dirGribName.lastIndexOf("/");


        double lat1 = 0.0f;
        double lat2 = 0.0f;
        double lng1 = 0.0f;
        double lng2 = 0.0f;
        int nY = 0;
        int nX = 0;
        double dX = 0.0f;
        double dY = 0.0f;
        double[] gribCoord = null;
        int nbRec;

        // The header corners and point counts drive the steps. Any dX and dY stored in the header
        // are only printed in the log line below.
        lat1 = gr.getGDS().getGridLat1();
        lat2 = gr.getGDS().getGridLat2();
        lng1 = gr.getGDS().getGridLon1();
        lng2 = gr.getGDS().getGridLon2();
        nY = gr.getGDS().getGridNY();
        nX = gr.getGDS().getGridNX();
        // Example: longitudes -10 to 10 over 81 points give dX 0.25. Latitudes 50 to 40 over 41
        // points give dY 0.25, so rows go south. Math.max keeps a one-point axis from dividing by
        // zero.
        dX = (lng2 - lng1) / Math.max(1, nX - 1);
        dY = -(lat2 - lat1) / Math.max(1, nY - 1);


        float[] val = null;
        try {
            gribCoord = gr.getGridCoords();
            val = gr.getValues();
            nbRec = val.length;

            // rebuild a regular grid from the first point and the computed steps
            if ((nbRec > 0) && (startIndex != -1)) {
                // k % nX is the column and k / nX the row. Example: with nX 81, k = 83 is column
                // 2, row 1, so its longitude is first + 2 * dX and its latitude is first - 1 * dY.
                for (int k = 0; k < Math.min(nbRec, nX * nY); k++) {
                    gribCoord[2 * k] = gribCoord[0] + (k % nX) * dX;
                    gribCoord[2 * k + 1] = gribCoord[1] - (k / nX) * dY;
                }
            }
            Log.d(logTag, "adjusted GribCoordinates: dLat:" + dY + " was: " + gr.getGDS().getGridDY() + " dLng: " + dX + " was: " + gr.getGDS().getGridDX());

        } catch (OutOfMemoryError ex) {
            Log.e(logTag, "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib loadGrib, NotSupportedException: " + ex.getMessage());
            String myOutOfMemoryProblem = this.context.getString(R.string.out_of_memory_msg);
            Toast.makeText(this.context, myOutOfMemoryProblem, Toast.LENGTH_SHORT).show();
        }

        // When memory runs out during the rebuild, the method shows a toast and returns whatever
        // gribCoord held at that point.
        return gribCoord;


    }


    /**
     * Returns the coordinate array of record jj when both records share grid dimensions. Otherwise
     * it takes the record chosen by the time test below, and for a grid crossing the date line it
     * shifts negative longitudes by 360. It returns null when either record could not be read.
     */
    public final double[] getGridCoords(long lTime, int jj, int jj2) {
        GribRecord gr = null;
        GribRecord gr2 = null;

        try {
            gr = gribFile.getRecord(jj);
            gr2 = gribFile.getRecord(jj2);

        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NotSupportedException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, OutOfMemoryError: " + ex.getMessage());
        }

        double gridCoord[] = null;

        // Both records must be readable. Otherwise null is returned, and the wind and wave blocks
        // pass that null to their overlays.
        if (gr != null && gr2 != null) {
            int nY = 0;
            int nX = 0;
            int nY2 = 0;
            int nX2 = 0;

            try {
                nY = gr.getGDS().getGridNY();
                nX = gr.getGDS().getGridNX();
                nY2 = gr2.getGDS().getGridNY();
                nX2 = gr2.getGDS().getGridNX();
                // Check if coordinates are the same for this parameter in the grib file
                if (nY == nY2 && nX == nX2) {
                    // Equal dimensions are taken to mean equal coordinates, so jj's coordinates
                    // serve both records.
                    gridCoord = gr.getGridCoords();
                } else {
                    long time = gr.getTime().getTimeInMillis();
                    long time2 = gr2.getTime().getTimeInMillis();

                    long df1 = lTime - time;
                    long df2 = time2 - time;

                    // df1 <= df2 chooses jj for any lTime up to jj2's time. Example: jj at 00:00,
                    // jj2 at 06:00 and lTime 04:00 give 4 h <= 6 h, so jj is chosen. Only an lTime
                    // after 06:00 picks jj2.
                    if (df1 <= df2) {
                        gridCoord = gr.getGridCoords();
                    } else {
                        gridCoord = gr2.getGridCoords();
                        nX = nX2;
                        nY = nY2;
                    }

                }
            } catch (NoSuchElementException ex) {
                Log.e("Grib", "NoSuchElementException: " + ex.getMessage());
                nY = 0;
                nX = 0;
            } catch (OutOfMemoryError ex) {
                Log.e("Grib", "OutOfMemoryError getting coords ");
                return null;
            }

            // grid crossing the date line: shift negative longitudes by 360
            double firstLon = gridCoord[0];
            // 2 * nX * nY - 2 is the longitude index of the last point, so nX and nY must describe
            // the array that was chosen.
            double lastLon = gridCoord[2 * nX * nY - 2];
            if (firstLon >= 0 && lastLon < 0) {
                // Only even indexes, the longitudes, are shifted, and a longitude of exactly 0
                // also moves to 360. Example: first 170 and last -170, so -175 becomes 185 while
                // 175 is unchanged.
                for (int i = 0; i <= 2 * nX * nY - 2; i += 2) {
                    if (gridCoord[i] <= 0) {
                        gridCoord[i] += 360.0;
                    }
                }
            }
        } // have coordinates

        // The array also serves wave grids through the same call in CreateAnyTimeOverlay.
        return gridCoord;
    }

    // Number of values of the record used at lTime
    public final int getValueCount(long lTime, int jj, int jj2) {
        try {
            GribRecord gr = gribFile.getRecord(jj);
            GribRecord gr2 = gribFile.getRecord(jj2);

            long time = gr.getTime().getTimeInMillis();
            long time2 = gr2.getTime().getTimeInMillis();

            long df1 = lTime - time;
            long df2 = time2 - time;

            // This is the same time test as in getGridCoords: jj's count unless lTime is later
            // than jj2's time. Any read failure gives 0, which CreateAnyTimeOverlay turns into
            // empty wind arrays.
            if (df1 <= df2) {
                return gr.getValues().length;
            } else {
                return gr2.getValues().length;
            }
        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NotSupportedException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, OutOfMemoryError: " + ex.getMessage());
        }

        return 0;

    }

    /**
     * Row count of the record chosen by the same time test as getValueCount. It is 0 if a record
     * cannot be read.
     */
    public final int getGridNY3(long lTime, int jj, int jj2) {
        try {
            GribRecord gr = gribFile.getRecord(jj);
            GribRecord gr2 = gribFile.getRecord(jj2);

            long time = gr.getTime().getTimeInMillis();
            long time2 = gr2.getTime().getTimeInMillis();

            long df1 = lTime - time;
            long df2 = time2 - time;

            if (df1 <= df2) {
                return gr.getGDS().getGridNY();
            } else {
                return gr2.getGDS().getGridNY();
            }
        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NotSupportedException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, OutOfMemoryError: " + ex.getMessage());
        }

        return 0;

    }

    /**
     * Column count of the record chosen by the same time test as getGridNY3. It is 0 if a record
     * cannot be read.
     */
    public final int getGridNX3(long lTime, int jj, int jj2) {
        try {
            GribRecord gr = gribFile.getRecord(jj);
            GribRecord gr2 = gribFile.getRecord(jj2);

            long time = gr.getTime().getTimeInMillis();
            long time2 = gr2.getTime().getTimeInMillis();

            long df1 = lTime - time;
            long df2 = time2 - time;

            if (df1 <= df2) {
                return gr.getGDS().getGridNX();
            } else {
                return gr2.getGDS().getGridNX();
            }
        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NotSupportedException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, OutOfMemoryError: " + ex.getMessage());
        }

        return 0;

    }


    // Rate from the difference of two accumulated records, times 1000 / 3.6
    public final float[] getScaledDifference(long lTime, int jj, int jj2, float factor1, float factor2, boolean removeMissingValues, float replaceNumber, float maxValueAllowed) {

        GribRecord gr = null;
        GribRecord gr2 = null;

        float rValue[] = null;

        try {
            gr = gribFile.getRecord(jj);
            gr2 = gribFile.getRecord(jj2);
        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NotSupportedException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, OutOfMemoryError: " + ex.getMessage());
        }

        // A record that could not be read makes the result null. CreateAnyTimeOverlay then leaves
        // the precipitation array null.
        if (gr == null || gr2 == null) {
            Log.e("Grib", "prevRec or nextRec null ");
            return null;
        }

        int nbRec1 = gr.getValues().length;
        int nbRec2 = gr2.getValues().length;

        // The difference is taken only when both records have the same number of values. Otherwise
        // rValue stays null and the replacement step is skipped.
        if (nbRec1 == nbRec2) {

            rValue = new float[nbRec1];

            float[] v1 = gr.getValues();
            float[] v2 = gr2.getValues();


            for (int j = 0; j < nbRec1; j++) {
                // Example: accumulated 2.0 at jj and 2.9 at jj2 give 0.9 * 277.77777 ≈ 250.
                rValue[j] = (v2[j] - v1[j]) * 277.77777f;
            }
        }


        // With the caller's 1000 and 0, a result above 1000 is shown as 0.
        if (removeMissingValues && rValue != null) {
            for (int i = 0; i <= rValue.length - 1; i++) {
                if (rValue[i] > replaceNumber) {
                    rValue[i] = maxValueAllowed;
                }
            }
        }
        return rValue;
    }


    /**
     * This is the core of getValues. It weights the two records by how far lTime lies from their
     * times stored in db, scales them by factor1 and factor2, and falls back to one record when
     * the value counts differ. It returns null if either record cannot be read.
     */
    public final float[] interpolateValues(long lTime, int jj, int jj2, float factor1, float factor2, boolean removeMissingValues, float replaceNumber, float maxValueAllowed) {
        //Return values at given lTime between given indices
        float rValue[] = null;

        GribRecord gr = null;
        GribRecord gr2 = null;

        try {
            gr = gribFile.getRecord(jj);
            gr2 = gribFile.getRecord(jj2);

        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NotSupportedException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, OutOfMemoryError: " + ex.getMessage());
        }

        if (gr == null || gr2 == null) {
            Log.e("Grib", "prevRec or nextRec null ");
            return null;
        }

        // Record times come from db rather than from the GRIB headers, so db must be the index
        // built from this gribFile.
        long MillisPreTime = db.getRecDateTimeMilli(jj);
        long MillisNextTime = db.getRecDateTimeMilli(jj2);

        int nbRec1 = gr.getValues().length;
        int nbRec2 = gr2.getValues().length;

        if (nbRec1 == nbRec2) {
            rValue = new float[nbRec1];

            float[] v1 = gr.getValues();
            float[] v2 = gr2.getValues();
            // These are the weights used when dt is not positive, for example when jj equals jj2.
            // The result is then jj's values times factor1.
            float weight1 = factor1 * 1;
            float weight2 = factor2 * 0;

            long dt = MillisNextTime - MillisPreTime;
            // Interpolate between times
            if (dt > 0) {
                // Example: factors 1/6 and 1/3 with lTime at the midpoint give weights 1/12 and
                // 1/6, so accumulated values 6 and 9 give 0.5 + 1.5 = 2.
                float dtFloat = dt;
                // Linear weights that sum to factor1 and factor2 shares. Example: records at 00:00
                // and 06:00, lTime 02:00, factors 1 gives weight1 = 4/6 and weight2 = 2/6, so values 10 and
                // 16 give 12. An lTime outside the pair makes one weight negative and
                // extrapolates.
                weight1 = (MillisNextTime - lTime) * factor1 / dtFloat;
                weight2 = (lTime - MillisPreTime) * factor2 / dtFloat;
            }

            for (int j = 0; j < nbRec1; j++) {
                rValue[j] = v1[j] * weight1 + v2[j] * weight2;
            }
        }
        // different grids: just pick the record for the nearest time
        else if (lTime - MillisPreTime <= MillisNextTime - MillisPreTime) {
            // Example: records at 00:00 and 06:00 with lTime 06:00 still take jj, since 6 h <= 6
            // h. The values are then multiplied by factor1 only.
            rValue = new float[nbRec1];
            float[] v1 = gr.getValues();

            for (int j = 0; j < nbRec1; j++) {
                rValue[j] = v1[j] * factor1;
            }
        } else {
            rValue = new float[nbRec2];
            float[] v2 = gr2.getValues();

            for (int j = 0; j < nbRec2; j++) {
                rValue[j] = v2[j] * factor2;
            }
        }


        // This runs on whichever array was built, with every value above replaceNumber set to
        // maxValueAllowed.
        if (removeMissingValues) {
            for (int i = 0; i <= rValue.length - 1; i++) {
                if (rValue[i] > replaceNumber) {
                    rValue[i] = maxValueAllowed;
                }
            }
        }
        return rValue;
    }

    // Rate from the difference of two records divided by 3.6
    public final float[] getDifferenceKmh(long lTime, int jj, int jj2, float factor1, float factor2, boolean removeMissingValues, float replaceNumber, float maxValueAllowed) {

        GribRecord gr = null;
        GribRecord gr2 = null;

        float rValue[] = null;

        try {
            gr = gribFile.getRecord(jj);
            gr2 = gribFile.getRecord(jj2);

        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NotSupportedException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e("com.sailgrib.Grib", "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, OutOfMemoryError: " + ex.getMessage());
        }

        if (gr == null || gr2 == null) {
            Log.e("Grib", "prevRec or nextRec null ");
            return null;
        }

        // Like getScaledDifference, this returns null when the two records differ in length,
        // because rValue is then never created.
        int nbRec1 = gr.getValues().length;
        int nbRec2 = gr2.getValues().length;

        if (nbRec1 == nbRec2) {

            rValue = new float[nbRec1];

            float[] v1 = gr.getValues();
            float[] v2 = gr2.getValues();


            for (int j = 0; j < nbRec1; j++) {
                // Example: values 10 and 46 give (46 - 10) / 3.6 = 10.
                rValue[j] = (v2[j] - v1[j]) / 3.6f;
            }
        }


        // The replacement rule matches interpolateValues: values above replaceNumber become
        // maxValueAllowed.
        if (removeMissingValues && rValue != null) {
            for (int i = 0; i <= rValue.length - 1; i++) {
                if (rValue[i] > replaceNumber) {
                    rValue[i] = maxValueAllowed;
                }
            }
        }
        return rValue;
    }


    /**
     * Opens gribFileName with jgrib, stores its size in KiB, logs a Flurry event carrying that
     * size, and saves the name with wind_gribfile_loaded true in preferences. It returns whether
     * gribFile was created. The preferences are written whether or not opening succeeded.
     */
    public boolean readFile() {
        File appBasePath = SailGribApp.getAppBasePath();
        // The base path prefix is stripped and the rest resolved against the base path. Example:
        // base B and name B/grib/a.grb give /grib/a.grb, which resolves back to B/grib/a.grb.
        File file = new File(appBasePath, gribFileName.replaceFirst(appBasePath.getAbsolutePath(), ""));
        // Example: 2,500,000 bytes give 2441 KiB after integer division.
        fileSize = (int) (file.length() / 1024);

        // Log using Flurry
        Map<String, String> parameters = new HashMap<String, String>();
        // The Flurry event parameters hold only the size as text, under the key fileSize.
        String sizeFileStr = String.valueOf(fileSize);
        parameters.put("fileSize", sizeFileStr);
        FlurryAgent.logEvent("Grib_Request_Read", parameters);


        String filePathWithExtension = gribFileName.replaceFirst(appBasePath.getAbsolutePath(), "");
        gribFile = null;

        try {
            // jgrib parses the file in the constructor. Any of the three failures leaves gribFile
            // null, and the method then returns false.
            gribFile = new GribFile(gribFileName);
        } catch (IOException ex) {
            Log.e("com.sailgrib.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib readFile, IOException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib readFile, NotSupportedException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib readFile, NoValidGribException: " + ex.getMessage());
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("wind_gribfile_name", gribFileName);
        editor.putBoolean("wind_gribfile_loaded", true);
        editor.commit();

        return (gribFile != null);

    }

    /**
     * Performs the same open and size step as readFile, without the Flurry event and the
     * preference writes, and logs only the exception message.
     */
    public boolean readFileRaw() {

        File appBasePath = SailGribApp.getAppBasePath();
        File file = new File(appBasePath, gribFileName.replaceFirst(appBasePath.getAbsolutePath(), ""));
        fileSize = (int) (file.length() / 1024);

        gribFile = null;

        try {
            gribFile = new GribFile(gribFileName);
        } catch (IOException ex) {
            Log.e(logTag, " " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e(logTag, " " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e(logTag, " " + ex.getMessage());
        }

        return (gribFile != null);

    }

    /**
     * Returns the index created by LoadGrib, or null before it has run.
     */
    public DB_wind getDb() {
        return this.db;
    }


    public GribFile getGribFile() {
        return this.gribFile;
    }

    public String getGribFileName() {
        return this.gribFileName;
    }

    // True if the position lies strictly inside the grid of the first record
    public boolean isInGribFile(double lat, double lng) {

        // Without a parsed file there is no grid to test against, so the point counts as outside.
        if (gribFile == null) { // No file
            return false;
        }

        boolean inside = false;

        GribRecord gr = null;

        try {
            // Only record 1 is checked, so the test uses that record's grid even when other
            // parameters in the file have different grids.
            gr = gribFile.getRecord(1);

        } catch (NoSuchElementException ex) {
            Log.e("com.sailgrib.paid.Grib", "NoSuchElementException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoSuchElementException: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("com.sailgrib.paid.Grib", "IOException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, IOException: " + ex.getMessage());
        } catch (NoValidGribException ex) {
            Log.e("com.sailgrib.paid.Grib", "NoValidGribException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NoValidGribException: " + ex.getMessage());
        } catch (NotSupportedException ex) {
            Log.e("com.sailgrib.paid.Grib", "NotSupportedException: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, NotSupportedException: " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            Log.e("com.sailgrib.paid.Grib", "OutOfMemoryError: " + ex.getMessage(), ex);
            this.logger.error("Grib CreateOverlay, OutOfMemoryError: " + ex.getMessage());
        }

        if (gr == null) {
            return false;
        }

        // gc holds longitude and latitude pairs. The first pair and the pair at 2 * nx * ny - 2
        // and - 1 give the corners. Latitudes are ordered with min and max because grids may run
        // north to south.
        double[] gc = gr.getGridCoords();

        int nbPt1 = gr.getGDS().getGridNY();
        int nbPt0 = gr.getGDS().getGridNX();

        double L1 = gc[1];
        double L2 = gc[2 * nbPt0 * nbPt1 - 1];
        double L0v = gc[0];
        double L0v2 = gc[2 * nbPt0 * nbPt1 - 2];
        double l1 = Math.min(L1, L2);
        double l2 = Math.max(L1, L2);

        // Grids that reach 180 or beyond are compared in 0 to 360 longitudes, so a point at -170
        // becomes 190. A grid whose last longitude is 0 or less while the first is not is treated
        // as crossing the date line, and 360 is added to its end.
        if (L0v >= 0 && L0v2 >= 180) {
            if (lng < 0) {
                lng += 360;
            }
        }
        if (L0v >= 0 && L0v2 <= 0) {
            L0v2 += 360;
            if (lng < 0) {
                lng += 360;
            }
        }

        // The bounds are strict, so a point exactly on an edge is outside. Example: a grid from
        // 170 to -170 ends at 190, and a point at -175 becomes 185 and falls inside if its
        // latitude does.
        if (lat > l1 && lat < l2 && lng > L0v && lng < L0v2) {
            inside = true;
        }

        return inside;


    }

    /**
     * Returns the flag set by the last CreateAnyTimeOverlay call, or false before any call because
     * the field starts as false.
     */
    public boolean getCurrentGrib() {
        if (debug) {
            Log.v(logTag, "getCurrentGrib :  " + currentGrib);
        }

        return currentGrib;
    }

}
