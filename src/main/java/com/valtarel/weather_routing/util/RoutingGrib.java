package com.valtarel.weather_routing.util;

import android.database.Cursor;
import android.util.Log;

import com.valtarel.paid.DB_current;
import com.valtarel.paid.DB_seastate;
import com.valtarel.paid.DB_wind;
import com.valtarel.paid.DB_wind_2;

import java.io.IOException;
import java.util.NoSuchElementException;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.NoValidGribException;
import net.sourceforge.jgrib.NotSupportedException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Get the gribfile(s) data for a given waypoint/time and keep track of getting
 * a grib time forward
 */
public class RoutingGrib {
    public static final String TAG = "RoutingGrib";
    public static Logger logger = Logger.getLogger(RoutingGrib.class);
    /**
     * Static, so it is shared by all instances. It gates only the Log.d output of the record-based
     * getBestWindGribFile.
     */
    public static boolean debugEnabled = false;

    public DB_wind db_wind;
    public DB_wind_2 db_wind_2;
    public DB_current db_current;
    public DB_seastate db_seastate;

    public RoutingGrib() {
        db_wind = new DB_wind(false);
        db_wind_2 = new DB_wind_2(false);
        db_current = new DB_current(false);
        db_seastate = new DB_seastate(false);
        // The returned time is discarded; this only runs a seastate query while constructing the
        // object.
        getPrevGribTime(1590431400001L, "htsgw");
    }

    /**
     * Get best wind grib file for a given waypoint/time
     * returns integer with value of best grib file : 1 for first grib file / 2 for second grib file
     * Choice of best file is done on smallest grid size / higher resolution
     *
     * @return 1 or 2
     */
    public int getBestWindGribFile(GribFile gribfile_1, GribFile gribfile_2, final double lat, final double lon, final long time) {
        // Grid spacing is the cell area DX*DY. For example, 0.25*0.25=0.0625 beats 0.5*0.5=0.25.
        // On a tie, file 1 wins because the comparison is <=.
        boolean is_geopoint_in_gribfile_1, is_geopoint_in_gribfile_2;
        double grid_spacing_1 = 10000, grid_spacing_2 = 10000;
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
        int best_gribfile = 1;


        // if second grib wind file is null at least return file 1
        if (gribfile_2 == null) {
            // File 1 is returned without checking that gribfile_1 holds the point or the time.
            return 1;
        }

        // A next time of 0 means no later forecast step. The single-file branches require it, but
        // the both-files branch ignores it.
        long prev_time_1 = getPrevWindGribTime(1, time, "ugrd");
        long next_time_1 = getNextWindGribTime(1, time, "ugrd");

        // This fetches the same record as the next line, so each file's ugrd record is read twice.
        is_geopoint_in_gribfile_1 = isGeoPointInGribFile(lat, lon, 1, gribfile_1, prev_time_1);
        GribRecord grib_record_1 = getWindGribRecord(1, gribfile_1, prev_time_1, "ugrd");
        if (grib_record_1 != null) {
            grid_spacing_1 = Math.abs(grib_record_1.getGDS().getGridDX() * grib_record_1.getGDS().getGridDY());
        }

        long prev_time_2 = getPrevWindGribTime(2, time, "ugrd");
        long next_time_2 = getNextWindGribTime(2, time, "ugrd");

        is_geopoint_in_gribfile_2 = isGeoPointInGribFile(lat, lon, 2, gribfile_2, prev_time_2);
        GribRecord grib_record_2 = getWindGribRecord(2, gribfile_2, prev_time_2, "ugrd");
        if (grib_record_2 != null) {
            grid_spacing_2 = Math.abs(grib_record_2.getGDS().getGridDX() * grib_record_2.getGDS().getGridDY());
        }

        // Rules to select best grib file :
        // - if point only in 1 grib file / no test on grid spacing and return selected file.
        // - if point in 2 grib files / select file with smallest grid spacing
        // - if point not in either gribfiles  / return first file by default (although this case should not present : parent functions should have made sure
        // to call this function with lat/lon within grib file range
        // - file return should be valid with forcasted data needed for given date
        //
        if (is_geopoint_in_gribfile_1 && !is_geopoint_in_gribfile_2 && grib_record_1 != null && next_time_1 > 0) {
            best_gribfile = 1;
        } else if (!is_geopoint_in_gribfile_1 && is_geopoint_in_gribfile_2 && grib_record_2 != null && next_time_2 > 0) {
            best_gribfile = 2;
        } else if (is_geopoint_in_gribfile_1 && is_geopoint_in_gribfile_2) {
            if (grid_spacing_1 <= grid_spacing_2) {
                best_gribfile = 1;
            } else {
                best_gribfile = 2;
            }
        } else {
            // Reached when neither file holds the point, or when the only file holding it has no
            // record or next time. The result stays 1, and this log is not gated by debugEnabled.
            Log.d(TAG, "no best gib file found for lat: " + String.format("%.2f", lat) + " lon: " + String.format("%.2f", lon) + " time " + fmt.print(new DateTime(time)));
        }
        return best_gribfile;
    }

    /**
     * The caller supplies each file's record and previous forecast time. A prev time of 0 means no
     * earlier forecast step exists for that file. If grib_record_2 is null, the result is 1 even
     * when grib_record_1 is also null.
     */
    public int getBestWindGribFile(final long time1, final long prev_time1, final GribRecord grib_record_1,
                                   final long time2, final long prev_time2, final GribRecord grib_record_2,
                                   final double lat, final double lon, final long time) {
        boolean  is_geopoint_in_gribfile_1, is_geopoint_in_gribfile_2;
        double grid_spacing_1 = 10000, grid_spacing_2 = 10000;
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
        int best_gribfile = 1;


        // if second grib wind record is null keep file 1
        if (grib_record_2 != null) {

            // grib_record_1 may be null here; the test then returns false and the spacing keeps
            // its 10000 default.
            is_geopoint_in_gribfile_1 = isGeoPointInGribFile(lat, lon, grib_record_1);
            if (grib_record_1 != null) {
                grid_spacing_1 = Math.abs(grib_record_1.getGDS().getGridDX() * grib_record_1.getGDS().getGridDY());
            }

            is_geopoint_in_gribfile_2 = isGeoPointInGribFile(lat, lon, grib_record_2);
            grid_spacing_2 = Math.abs(grib_record_2.getGDS().getGridDX() * grib_record_2.getGDS().getGridDY());

            // Rules to select best grib file :
            // - if point only in 1 grib file / no test on grid spacing and return selected file.
            // - if point in 2 grib files / select file with smallest grid spacing
            // - if point not in either gribfiles  / return first file by default (although this case should not present : parent functions should have made sure
            // to call this function with lat/lon within grib file range
            // - file return should be valid with forecast data needed for given date
            //
            if (is_geopoint_in_gribfile_1 && !is_geopoint_in_gribfile_2 ) {
                if (grib_record_1 != null && prev_time1 > 0) {
                    best_gribfile = 1;
                }
                else if (debugEnabled) {
                    Log.d(TAG, "No best grib file found - point in grib file 1 only but not in its timerange for lat: " + String.format("%.2f", lat) + " lon: " + String.format("%.2f", lon) + " time " + fmt.print(new DateTime(time)));
                }
            } else if (!is_geopoint_in_gribfile_1 && is_geopoint_in_gribfile_2 ) {
                // grib_record_2 is known to be non-null inside this block, so only its time is
                // checked.
                if (prev_time2 > 0) {
                    best_gribfile = 2;
                }
                else if (debugEnabled) {
                    Log.d(TAG, "No best grib file found - point in grib file 2 only but not in its timerange for lat: " + String.format("%.2f", lat) + " lon: " + String.format("%.2f", lon) + " time " + fmt.print(new DateTime(time)));
                }
            } else if (is_geopoint_in_gribfile_1 && is_geopoint_in_gribfile_2) {
                if (grib_record_1 != null && prev_time1 > 0 && prev_time2 > 0) {
                    if (grid_spacing_1 <= grid_spacing_2) {
                        best_gribfile = 1;
                    } else {
                        best_gribfile = 2;
                    }
                }
                else if (grib_record_1 != null && prev_time1 > 0 && prev_time2 == 0) {
                    best_gribfile = 1;
                }
                else if (prev_time2 > 0 && (grib_record_1 == null || prev_time1 == 0)) {
                    best_gribfile = 2;
                }
                else {
                    if (debugEnabled){
                        Log.d(TAG, "No best grib file found - point in grib file 1 and 2 only but not in their timerange for lat: " + String.format("%.2f", lat) + " lon: " + String.format("%.2f", lon) + " time " + fmt.print(new DateTime(time)));
                    }
                }

            }
        }
        if (debugEnabled) {
            Log.d(TAG,"Best grib file retruned is " + best_gribfile + " for lat: " + String.format("%.2f", lat) + " lon: " + String.format("%.2f", lon) + " time " + fmt.print(new DateTime(time)));
        }
        return best_gribfile;
    }
    /**
     * Get the first time step cached into database
     *
     * @param bestwindgribfile : wind grib file used (1 or 2)
     * @return the first forecast time in milliseconds
     */
    public long getFirstForecastTimemilli(int bestwindgribfile) {
        long first_forecast_time;

        // Any value other than 1 reads the second wind database.
        if (bestwindgribfile == 1)
            first_forecast_time = db_wind.getFirstForecastTimemilli();
        else
            first_forecast_time = db_wind_2.getFirstForecastTimemilli();
        return first_forecast_time;
    }

    /**
     * Get a grib record (gribtype[currentGrib,seaStateGrib,windGrib]
     * will need to update test on grib type below if add new grib type
     *
     * @return the grib record
     */
    public GribRecord getGribRecord(GribFile gribFile, final long time, final String gribtype) {
        Cursor cursor;
        GribRecord record;
        int idGribFile = 0;

        // Current types go to the current DB and seastate types to the seastate DB. Every other
        // name, including unknown ones, goes to the first wind DB only, never db_wind_2.
        if (gribtype.equals("uogrd") || gribtype.equals("vogrd")) {
            cursor = db_current.getRecordIdForTypeDatetimenr(time, gribtype);
        } else if (gribtype.equals("htsgw") || gribtype.equals("wvdir") || gribtype.equals("swdir") || gribtype.equals("wvper")) {
            cursor = db_seastate.getRecordIdForTypeDatetimenr(time, gribtype);
        } else {
            cursor = db_wind.getRecordIdForTypeDatetimenr(time, gribtype);
        }

        if (cursor.moveToFirst()) {
            idGribFile = cursor.getInt(cursor.getColumnIndex("id"));
        }
        // The cursor is closed before the file read, so it is released on every return path that
        // follows.
        cursor.close();

        // if there is no record, return null
        if (idGribFile == 0) {
            return null;
        }

        // try to get the grib data
        try {
            // Every read failure, including NullPointerException and OutOfMemoryError, returns
            // null. Callers cannot tell a missing record from an unreadable one.
            record = gribFile.getRecord(idGribFile);
        } catch (final NoSuchElementException e) {
            Log.e(TAG, "NoSuchElementException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord NoSuchElementException: " + e.getMessage());
            return null;
        } catch (final IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord IOException: " + e.getMessage());
            return null;
        } catch (final NoValidGribException e) {
            Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord NoValidGribException: " + e.getMessage());
            return null;
        } catch (final NotSupportedException e) {
            Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord NotSupportedException: " + e.getMessage());
            return null;
        } catch (final NullPointerException e) {
            Log.e(TAG, "NullPointerException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord NullPointerException: " + e.getMessage());
            return null;
        } catch (final OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord OutOfMemoryError: " + e.getMessage());
            return null;
        }

        return record;
    }

    /**
     * Get the next grib time to use when following a route
     *
     * @param time     time to search from
     * @param gribType type of grib record
     *                 * types implemented = wind, current, seastate
     *                 * will need to update getNextGribTime query functions for different db for each grib type (wind, current & seastate)
     * @return a long containing the time of the next grib record
     */
    public long getNextGribTime(final long time, final String gribType) {
        Cursor cursor = null;
        long next_grib_time = 0L;

        // Wind and current v components are queried under the u type name, so both components
        // share one time series. Any type not listed leaves cursor null, and moveToFirst then
        // throws NullPointerException.
        if (gribType.equals("ugrd") || gribType.equals("vgrd"))
            cursor = db_wind.getNextGribTimeforDateTime(time, "ugrd");
        else if (gribType.equals("uogrd") || gribType.equals("vogrd"))
            cursor = db_current.getNextGribTimeforDateTime(time, "uogrd");
        else if (gribType.equals("htsgw") || gribType.equals("wvdir") || gribType.equals("swdir") || gribType.equals("wvper"))
            cursor = db_seastate.getNextGribTimeforDateTime(time, gribType);

        // An empty result returns 0, which callers read as no next time.
        if (cursor.moveToFirst()) {
            next_grib_time = cursor.getLong(cursor.getColumnIndex("nextgribtime"));
        }
        cursor.close();

        return next_grib_time;
    }


    /**
     * Get the next wind grib time to use when following a route
     *
     * @param time     time to search from
     * @return a long containing the time of the next wind grib record
     */
    public long getNextWindGribTime(final int best_wind_grib_file, final long time, final String gribType) {
        Cursor cursor = null;
        long next_grib_time = 0L;

        // Any value other than 2 uses the first file. This differs from getWindGribRecord, where
        // any value other than 1 uses the second file. For example, 0 selects file 1 here and file
        // 2 there.
        if (best_wind_grib_file == 2)
            cursor = db_wind_2.getNextGribTimeforDateTime(time, gribType);
        else
            cursor = db_wind.getNextGribTimeforDateTime(time, gribType);

        if (cursor.moveToFirst()) {
            next_grib_time = cursor.getLong(cursor.getColumnIndex("nextgribtime"));
        }
        cursor.close();

        return next_grib_time;
    }

    public long getPrevGribTime(final long time, final String gribtype) {
        Cursor cursor = null;
        long prev_grib_time = 0L;

        // Unlike getNextGribTime, the type is passed through unchanged and unknown types fall back
        // to the wind DB, so the cursor is never left null.
        if (gribtype.equals("uogrd") || gribtype.equals("vogrd")) {
            cursor = db_current.getPreviousGribTimeforDateTime(time, gribtype);
        } else if (gribtype.equals("htsgw") || gribtype.equals("wvdir") || gribtype.equals("swdir") || gribtype.equals("wvper")) {
            cursor = db_seastate.getPreviousGribTimeforDateTime(time, gribtype);
        } else {
            cursor = db_wind.getPreviousGribTimeforDateTime(time, gribtype);
        }

        // An empty result returns 0, meaning no earlier forecast time.
        if (cursor.moveToFirst()) {
            prev_grib_time = cursor.getLong(cursor.getColumnIndex("prevgribtime"));
        }
        cursor.close();

        return prev_grib_time;
    }

    /**
     * Get the previous wind grib time to use when following a route
     *
     * @param best_wind_grib_file which grid will be used to get data
     * @return a long containing the time of the previous grib record
     */
    public long getPrevWindGribTime(final int best_wind_grib_file, final long time, final String gribtype) {
        Cursor cursor = null;
        long prev_grib_time = 0L;

        if (best_wind_grib_file == 2)
            cursor = db_wind_2.getPreviousGribTimeforDateTime(time, gribtype);
        else
            cursor = db_wind.getPreviousGribTimeforDateTime(time, gribtype);

        if (cursor.moveToFirst()) {
            prev_grib_time = cursor.getLong(cursor.getColumnIndex("prevgribtime"));
        }
        cursor.close();

        return prev_grib_time;
    }

    /**
     * Get a grib record
     * Specific to wind only as functions are on db_wind and db_wind_2 classes
     *
     * @return the grib record
     */
    public GribRecord getWindGribRecord(final int wind_grib_file, GribFile gribFile, final long time, final String gribtype) {
        Cursor cursor = null;
        GribRecord record;
        int idGribFile = 0;

        // if gribfile null return
        if (gribFile == null) {
            return null;
        }

        if (wind_grib_file == 1) {
            cursor = db_wind.getRecordIdForTypeDatetimenr(time, gribtype);
        } else {
            cursor = db_wind_2.getRecordIdForTypeDatetimenr(time, gribtype);
        }

        if (cursor.moveToFirst()) {
            idGribFile = cursor.getInt(cursor.getColumnIndex("id"));
        }
        cursor.close();

        // if there is no record, return null
        if (idGribFile == 0) {
            return null;
        }

        // try to get the grib data
        try {
            record = gribFile.getRecord(idGribFile);
        } catch (final NoSuchElementException e) {
            Log.e(TAG, "NoSuchElementException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord NoSuchElementException: " + e.getMessage());
            return null;
        } catch (final IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord IOException: " + e.getMessage());
            return null;
        } catch (final NoValidGribException e) {
            Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord NoValidGribException: " + e.getMessage());
            return null;
        } catch (final NotSupportedException e) {
            Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord NotSupportedException: " + e.getMessage());
            return null;
        } catch (final NullPointerException e) {
            Log.e(TAG, "NullPointerException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord NullPointerException: " + e.getMessage());
            return null;
        } catch (final OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools getGribRecord OutOfMemoryError: " + e.getMessage());
            return null;
        }

        return record;
    }

    /**
     * Tests if a grib file includes a given lat / lon / time
     * gribfile is a file that will be tested as a wind gribfile (and not current of sea state file)
     * @return true or false
     */
    public boolean isGeoPointInGribFile(final double lat, final double lon, int file_number, GribFile gribFile, final long time) {
        // get wind grib data
        GribRecord record = getWindGribRecord(file_number, gribFile, time, "ugrd");
        // test if given lat / lon is in grib file
        return isGeoPointInGribFile(lat, lon, record);
    }

    /**
     * @param pos_lat  latitude of given point
     * @param pos_long longitude of given point
     * @param grib     grib record to use
     * @return boolean if geopoint in grib file
     */
    public boolean isGeoPointInGribFile(final double pos_lat, double pos_long, GribRecord grib) {
        boolean isInGribFile = false;
        double grib_min_pos_lat, grib_max_pos_lat, grib_min_pos_long, grib_max_pos_long;

        // Having no record counts as "not in file", so a missing time step excludes the file in
        // both getBestWindGribFile overloads.
        if (grib == null) {
            return false;
        }

        // get the min and max lat/long
        grib_min_pos_lat = grib.getGDS().getGridLat1();
        grib_max_pos_lat = grib.getGDS().getGridLat2();
        grib_min_pos_long = grib.getGDS().getGridLon1();
        grib_max_pos_long = grib.getGDS().getGridLon2();

        // convert longitude values
        // --- if min long > 0 && max long < 0  =>  max long += 360
        if (grib_min_pos_long > 0 && grib_max_pos_long < 0) {
            grib_max_pos_long += 360;
            // --- also make sure that if the given longitude is negative to make it positive
            if (pos_long < 0) pos_long += 360;
        }

        // --- if min long < 180 && max long > 180 && pos_long < 0 => pos_long += 360
        if (grib_min_pos_long < 180 && grib_max_pos_long > 180 && pos_long < 0) {
            pos_long += 360;
        }

        // --- if min long > 180 and max long < 180 => min long = min long - 360
        if (grib_min_pos_long > 180 && grib_max_pos_long < 180) {
            grib_min_pos_long -= 360;
        }

        // --- if grib_min_pos_long > 180 && grib_max_pos_long > 180 && pos_long < 0
        // ===> grib_min_pos_long -= 360 and grib_max_pos_long -= 360
        if (grib_min_pos_long > 180 && grib_max_pos_long > 180 && pos_long < 0) {
            grib_min_pos_long -= 360;
            grib_max_pos_long -= 360;
        }

        // --- if grib_min_pos_long < 360 && grib_max_pos_long > 360 && pos_long < 360 => pos_long += 360
        if (grib_min_pos_long < 360 && grib_max_pos_long > 360 && pos_long < 360) {
            pos_long += 360;
        }

        // test if point in grib files min/max coordinate
        isInGribFile = (pos_lat >= Math.min(grib_min_pos_lat, grib_max_pos_lat) && pos_lat <= Math.max(grib_min_pos_lat, grib_max_pos_lat) && pos_long >= Math.min(grib_min_pos_long, grib_max_pos_long) && pos_long <= Math.max(grib_min_pos_long, grib_max_pos_long));
        return isInGribFile;
    }

    /**
     * Tests if a given grib type exists in the wind database
     * @param type grib type
     * @return true is type exits in grib file, false otherwise
     */
    public  boolean isTypeIn(final String type) {
        // Only the first wind database is checked; db_wind_2 is not consulted.
        if (db_wind != null) {
            return db_wind.isTypeIn(type);
        } else {
            Log.w(TAG, "db_wind== null ");
            logger.warn(TAG + "db_wind== null");
        }
        return false;
    }
    
    /**
     * Returns null after logging on any load failure, including OutOfMemoryError, so callers must
     * null-check. A null second wind file makes getBestWindGribFile return 1.
     */
    public  GribFile readGribFile(final String gribfile_name) {
        GribFile gribfile = null;
        try {
            gribfile = new GribFile(gribfile_name);
            Log.v(TAG, " Loaded grib file " + gribfile_name);
        } catch (final IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools readGribFile IOException: " + e.getMessage());
        } catch (final NotSupportedException e) {
            Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools readGribFile NotSupportedException: " + e.getMessage());
        } catch (final NoValidGribException e) {
            Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools readGribFile NoValidGribException: " + e.getMessage());
        } catch (final OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError: " + e.getMessage(), e);
            logger.error("WeatherRoutingCalcTools readGribFile OutOfMemoryError: " + e.getMessage());
        }

        return gribfile;
    }
}
