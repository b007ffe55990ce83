/*
 * Stores AIS traffic in a local SQLite database and reads it back as display objects: vessel
 * static data, live position reports and a separate position log, aids to navigation, base
 * stations, safety messages and meteo/hydro readings. The constructor opens the database through
 * the singleton OpenHelper and precompiles one insert statement per table. Insert methods bind
 * model objects into those statements, and update methods rewrite rows by mmsi. Read methods join
 * position reports with static_data, keep each vessel's latest report, compute distance and CPA
 * against the caller's own position, attach recent meteo/hydro data and a time-windowed track,
 * then sort by distance. The database handle and helper are static, so all instances share one
 * connection; close() and mOpenDb() act on it for every instance.
 */
package com.valtarel.nmea;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateUtils;
import android.util.Log;

import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Each instance holds its own compiled insert statements but works through the static database
 * handle. A new instance therefore compiles fresh statements against whatever connection the
 * helper currently returns.
 */
public class DB_AIS_Target {

    public static final String TAG = DB_AIS_Target.class.getSimpleName();

    /**
     * Static and reassigned by every constructor call, so the last instance built decides which
     * helper all instances use; OpenHelper.getInstance keeps that the same object.
     */
    public static OpenHelper openHelper;
    /**
     * Shared by every instance and every query method; after close() the handle is closed for all
     * of them until mOpenDb() fetches a writable one again.
     */
    public static SQLiteDatabase database;
    /**
     * Each statement is bound, executed and cleared inside one insert method, so two threads
     * inserting into the same table through one instance would overwrite each other's bindings
     * between bind and execute.
     */
    public SQLiteStatement insertStaticDataStatement;
    public SQLiteStatement insertPositionReportStatement;
    public SQLiteStatement insertPositionReportLogStatement;
    public SQLiteStatement insertNavAidStatement;
    public SQLiteStatement insertBaseStationStatement;
    public SQLiteStatement insertSafetyMessageStatement;
    public SQLiteStatement insertMeteoHydroStatement;
    public Context context;

    public DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyMMdd.HHmmss");
    /**
     * When true, the list and track queries log row counts and timings; the constructor and clear
     * methods log regardless.
     */
    public boolean verbose = false;

    /**
     * Compiles every insert statement once so the many inserts that follow reuse parsed SQL; the
     * SQL column lists must stay in the same order as the bind indexes used by the matching insert
     * method.
     */
    public DB_AIS_Target() {
        context = SailGribApp.getAppContext();
        // Open database if it hasn't been open yet, else get the writable one.
        openHelper = OpenHelper.getInstance(context);
        database = openHelper.getWritableDatabase();

        // Parameter positions 1 to 17 match the column list; insertStaticData binds all of them,
        // while insertStaticDataPartA and insertStaticDataPartB bind only 1 to 14, which leaves
        // the three alarm columns NULL for those rows.
        insertStaticDataStatement = database.compileStatement(
                "insert into static_data (" +
                        "id, " +
                        "mmsi, " +
                        "callsign, " +
                        "shipname, " +
                        "shiptype, " +
                        "to_bow, " +
                        "to_stern, " +
                        "to_port, " +
                        "to_starboard, " +
                        "epfd, " +
                        "draught, " +
                        "destination, " +
                        "str_updated, " +
                        "updated," +
                        "alarm_status," +
                        "alarm_updated, " +
                        "alarm_acknowledged" +
                        ")" +
                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        // Clearing right after compiling guarantees that every parameter not bound by a later call
        // starts as NULL.
        insertStaticDataStatement.clearBindings();

        // Positions 16 to 19 take the derived distance, cpa, tcpa and crossing_behind values
        // stored alongside each report.
        insertPositionReportStatement = database.compileStatement(
                "insert into position_report (" +
                        "id, " +
                        "source, " +
                        "msg_type, " +
                        "mmsi, " +
                        "status," +
                        "speed, " +
                        "accuracy, " +
                        "lon, " +
                        "lat, " +
                        "course," +
                        "heading, " +
                        "second, " +
                        "maneuver, " +
                        "str_updated, " +
                        "updated, " +
                        "distance, " +
                        "cpa, " +
                        "tcpa, " +
                        "crossing_behind" +
                        ")" +
                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

        insertPositionReportStatement.clearBindings();

        // Same columns and order as the live statement, so insertPositionReportLog can bind the
        // same PositionReport fields to the same indexes.
        insertPositionReportLogStatement = database.compileStatement(
                "insert into position_report_log (" +
                        "id, " +
                        "source, " +
                        "msg_type, " +
                        "mmsi, " +
                        "status," +
                        "speed, " +
                        "accuracy, " +
                        "lon, " +
                        "lat, " +
                        "course," +
                        "heading, " +
                        "second, " +
                        "maneuver, " +
                        "str_updated, " +
                        "updated, " +
                        "distance, " +
                        "cpa, " +
                        "tcpa," +
                        "crossing_behind" +
                        ")" +
                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

        insertPositionReportLogStatement.clearBindings();


        // Twenty parameters; insertNavAid binds each boolean flag as 0 or 1 at positions 5, 14,
        // 16, 17 and 18.
        insertNavAidStatement = database.compileStatement(
                "insert into nav_aid (" +
                        "id, " +
                        "mmsi," +
                        "aid_type, " +
                        "name, " +
                        "accuracy, " +
                        "lon, " +
                        "lat, " +
                        "to_bow, " +
                        "to_stern, " +
                        "to_port, " +
                        "to_starboard," +
                        "epfd, " +
                        "second, " +
                        "off_position, " +
                        "regional, " +
                        "raim, " +
                        "virtual_aid, " +
                        "assigned, " +
                        "str_updated, " +
                        "updated" +
                        ")" +
                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        insertNavAidStatement.clearBindings();


        // Accuracy at position 3 is stored as 0 or 1 and read back in getBaseStations, where only
        // 1 counts as high accuracy.
        insertBaseStationStatement = database.compileStatement(
                "insert into base_station (" +
                        "id, " +
                        "mmsi, " +
                        "accuracy, " +
                        "lon, " +
                        "lat, " +
                        "epfd, " +
                        "str_updated, " +
                        "updated" +
                        ")" +
                        "values (?,?,?,?,?,?,?,?);");
        insertBaseStationStatement.clearBindings();


        // Only mmsi and message come from the caller; insertSafetyRelatedMessage fills both
        // timestamps from one clock reading.
        insertSafetyMessageStatement = database.compileStatement(
                "insert into safety_related_message (" +
                        "id, " +
                        "mmsi, " +
                        "message, " +
                        "str_updated, " +
                        "updated" +
                        ")" +
                        "values (?,?,?,?,?);");
        insertSafetyMessageStatement.clearBindings();


        // Stores no str_updated column, unlike the other tables; updated is the millisecond time
        // used by isRecentMeteoHydro and the cleanup deletes.
        insertMeteoHydroStatement = database.compileStatement(
                "insert into meteo_hydro (" +
                        "id, " +
                        "mmsi, " +
                        "lon, " +
                        "lat, " +
                        "wind_speed, " +
                        "wind_direction, " +
                        "gust_speed, " +
                        "gust_direction, " +
                        "air_temperature, " +
                        "air_pressure, " +
                        "current_speed, " +
                        "current_direction, " +
                        "water_temperature, " +
                        "updated" +
                        ")" +
                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        insertMeteoHydroStatement.clearBindings();

        // Runs two count queries on every construction, so mOpenDb, which builds a new instance,
        // also logs these counts.
        Log.d(TAG, "Database has " + getPositionReportCount() + " position reports for " + getStaticDataCount() + " different targets");

    }

    /**
     * Removes every meteo_hydro row for the mmsi; the table allows several rows per mmsi because
     * its mmsi column carries no UNIQUE constraint.
     */
    public void clearMeteoHydro(int mmsi) {

        String query = "delete from meteo_hydro WHERE mmsi = " + mmsi;
        try {
            database.execSQL(query);
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }

    }

    /**
     * keepMinutes 30 gives keepDuration 1,800,000 ms, and every report with updated below now
     * minus that is removed. A failure in one delete is logged and the following deletes still
     * run.
     */
    public void clearOldPositionReports(int keepMinutes) {
        long keepDuration = 1000 * 60 * keepMinutes;
        long updated = System.currentTimeMillis() - keepDuration;
        // With 0 minutes the cutoff is the current time, so pciCount is effectively the whole
        // table and ppcCount the subset the delete will remove; both are read before the delete so
        // the log shows the counts as they were.
        int pciCount = getOldPositionReports(0);
        int ppcCount = getOldPositionReports(keepMinutes);
        String query = "delete from position_report where updated <" + updated;
        try {
            database.execSQL(query);
            Log.d(TAG, "deleted " + ppcCount + " position records from ais positions older than " + keepMinutes + " minutes out of " + pciCount + " position reports");
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }

        // Uses the same cutoff as the position delete, so meteo data expires together with
        // position data.
        query = "delete from meteo_hydro where updated <" + updated;
        try {
            database.execSQL(query);
            Log.d(TAG, "deleted records from meteo_hydro older than " + keepMinutes + " minutes");
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }

        // Rows stamped more than one minute ahead of now would otherwise never pass the age cutoff
        // and would keep satisfying isRecentMeteoHydro.
        query = "delete from meteo_hydro where updated >" + (System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS);
        try {
            database.execSQL(query);
            Log.d(TAG, "deleted records from meteo_hydro with a timestamp in the future");
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }

    }

    /**
     * Empties the whole log table; there is no age filter, unlike clearOldPositionReports.
     */
    public void clearPositionReportLog() {
        String query = "delete from position_report_log";
        try {
            database.execSQL(query);
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }

    }

    /**
     * Closing the shared helper closes the static database for every instance; query methods then
     * need mOpenDb before they can run.
     */
    public void close() {
        if (openHelper != null) {
            openHelper.close();
        }
    }

    /**
     * Returns a bare ActiveShip(mmsi) when the vessel has no joined static_data and
     * position_report rows, because only the first phase replaces it. Distance and CPA are
     * computed here from the own position and the target's latest position, speed and course.
     */
    public ActiveShip getActiveShip(int mmsi, double own_lat, double own_lon, double own_sog, double own_cog, int historyMinutes ) {

        long t = System.currentTimeMillis();
        // With a single Max() aggregate SQLite takes the bare columns from the row holding the
        // largest updated, so speed, lon, lat, course and heading all come from the newest report.
        // INNER JOIN drops vessels with no static_data row.
        String query = "SELECT position_report.source, position_report.msg_type, static_data.mmsi, shipname, status, speed, lon, lat, course, heading, " +
                "Max(position_report.updated) as latest_updated, " +
                "position_report.distance, cpa, tcpa, crossing_behind, " +
                "alarm_status, alarm_updated, alarm_acknowledged " +
                "FROM position_report " +
                "INNER JOIN static_data  ON position_report.mmsi = static_data.mmsi  " +
                "WHERE static_data.mmsi = " + mmsi + " " +
                "GROUP BY static_data.mmsi " +
                "ORDER BY static_data.mmsi";

        Cursor cursor = database.rawQuery(query, null);
        int diff_minutes = historyMinutes;

        ActiveShip activeShip = new ActiveShip(mmsi);

        MeteoHydro meteoHydro;

        // At most one row comes back because the query filters and groups on a single mmsi.
        if (cursor.moveToFirst()) {
            int source = cursor.getInt(cursor.getColumnIndex("source"));
            int msg_type = cursor.getInt(cursor.getColumnIndex("msg_type"));
            int ship_mmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
            String shipname = cursor.getString(cursor.getColumnIndex("shipname"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            double speed = cursor.getDouble(cursor.getColumnIndex("speed"));
            double targetLon = cursor.getDouble(cursor.getColumnIndex("lon"));
            double targetLat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double course = cursor.getDouble(cursor.getColumnIndex("course"));
            double heading = cursor.getDouble(cursor.getColumnIndex("heading"));
            long latest_updated = cursor.getLong(cursor.getColumnIndex("latest_updated"));
            int alarm_status = cursor.getInt(cursor.getColumnIndex("alarm_status"));
            long alarm_updated = cursor.getLong(cursor.getColumnIndex("alarm_updated"));
            long alarm_acknowledged = cursor.getLong(cursor.getColumnIndex("alarm_acknowledged"));

            double distance;
            CPA cpa;
            // Distance and CPA are recalculated rather than read from the stored distance and cpa
            // columns, so they reflect the own position passed in now.
            distance = GeoMath.distance(own_lat, own_lon, targetLat, targetLon);
            cpa = CPAMath.calcCpa(own_lat, own_lon, own_sog, own_cog, targetLat, targetLon, speed, course);

            // Starts from an empty MeteoHydro so the ship always carries one; it is replaced only
            // when a reading lies within 12 hours before the ship's latest report.
            meteoHydro = new MeteoHydro(ship_mmsi);
            // Look for meteo_hydro messages
            if (isRecentMeteoHydro(ship_mmsi, latest_updated)) {
                meteoHydro = getMeteoHydro(ship_mmsi);
            }

            activeShip = new ActiveShip(source, msg_type, ship_mmsi, shipname, status, speed, targetLon, targetLat, course, heading, latest_updated, distance, cpa.getCpa(), cpa.getTimeToCpa(), cpa.getCrossingBehind(), alarm_status,alarm_updated,alarm_acknowledged, meteoHydro);

        }

        cursor.close();
        long t2 = System.currentTimeMillis();
        Log.d(TAG, "AIS getActiveShip phase 1: " + (t2 - t) + " ms");

        // The track window is relative to the current clock: historyMinutes 30 keeps rows with
        // updated at or after now minus 1,800,000 ms, oldest first.
        String trackQuery = "SELECT mmsi, lon, lat, course, updated FROM position_report WHERE updated >= " + (System.currentTimeMillis() - (1000 * 60 * diff_minutes)) + " AND mmsi = " + mmsi + " ORDER BY mmsi, updated";

        Cursor trackCursor = database.rawQuery(trackQuery, null);
        if (verbose) {
            Log.d(TAG, "Found " + trackCursor.getCount() + " track reports for mmsi " + mmsi);
        }
        ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
        // When the window holds no rows the track is never set, so the ship keeps whatever track
        // ActiveShip starts with.
        if (trackCursor.moveToFirst()) {
            while (!trackCursor.isAfterLast()) {
                try {
                    double targetLon, targetLat;
                    long position_updated;

                    targetLon = trackCursor.getDouble(trackCursor.getColumnIndex("lon"));
                    targetLat = trackCursor.getDouble(trackCursor.getColumnIndex("lat"));
                    position_updated = trackCursor.getLong(trackCursor.getColumnIndex("updated"));

                    trackPoints.add(new TrackPoint(targetLat, targetLon, position_updated));
                    trackCursor.moveToNext();
                } catch (Exception ex) {
                    Log.e(TAG, "" + ex.getMessage());
                }
            }
            // The track is attached even when phase 1 found no row, in which case it lands on the
            // bare ActiveShip(mmsi).
            activeShip.setTrackPoints(trackPoints);

        }

        trackCursor.close();
        long t4 = System.currentTimeMillis();

        Log.d(TAG, "AIS getActiveShip phase 2: " + (t4 - t2) + " ms");
        return activeShip;

    }

    /**
     * Same two-phase lookup as getActiveShip but reads position_report_log for both the latest
     * report and the track, without the timing logs.
     */
    public ActiveShip getActiveShipLog(int mmsi, double own_lat, double own_lon, double own_sog, double own_cog, int historyMinutes ) {

        String query = "SELECT position_report_log.source, position_report_log.msg_type, static_data.mmsi, shipname, status, speed, lon, lat, course, heading, " +
                "Max(position_report_log.updated) as latest_updated, " +
                "position_report_log.distance, cpa, tcpa, crossing_behind, " +
                "alarm_status, alarm_updated, alarm_acknowledged " +
                "FROM position_report_log " +
                "INNER JOIN static_data  ON position_report_log.mmsi = static_data.mmsi  " +
                "WHERE static_data.mmsi = " + mmsi + " " +
                "GROUP BY static_data.mmsi " +
                "ORDER BY static_data.mmsi";

        Cursor cursor = database.rawQuery(query, null);
        int diff_minutes = historyMinutes;

        ActiveShip activeShip = new ActiveShip(mmsi);

        MeteoHydro meteoHydro;

        if (cursor.moveToFirst()) {
            int source = cursor.getInt(cursor.getColumnIndex("source"));
            int msg_type = cursor.getInt(cursor.getColumnIndex("msg_type"));
            int ship_mmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
            String shipname = cursor.getString(cursor.getColumnIndex("shipname"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            double speed = cursor.getDouble(cursor.getColumnIndex("speed"));
            double targetLon = cursor.getDouble(cursor.getColumnIndex("lon"));
            double targetLat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double course = cursor.getDouble(cursor.getColumnIndex("course"));
            double heading = cursor.getDouble(cursor.getColumnIndex("heading"));
            long latest_updated = cursor.getLong(cursor.getColumnIndex("latest_updated"));
            int alarm_status = cursor.getInt(cursor.getColumnIndex("alarm_status"));
            long alarm_updated = cursor.getLong(cursor.getColumnIndex("alarm_updated"));
            long alarm_acknowledged = cursor.getLong(cursor.getColumnIndex("alarm_acknowledged"));

            double distance;
            CPA cpa;
            distance = GeoMath.distance(own_lat, own_lon, targetLat, targetLon);
            cpa = CPAMath.calcCpa(own_lat, own_lon, own_sog, own_cog, targetLat, targetLon, speed, course);

            meteoHydro = new MeteoHydro(ship_mmsi);
            // Look for meteo_hydro messages
            if (isRecentMeteoHydro(ship_mmsi, latest_updated)) {
                meteoHydro = getMeteoHydro(ship_mmsi);
            }

            activeShip = new ActiveShip(source, msg_type, ship_mmsi, shipname, status, speed, targetLon, targetLat, course, heading, latest_updated, distance, cpa.getCpa(), cpa.getTimeToCpa(), cpa.getCrossingBehind(), alarm_status,alarm_updated,alarm_acknowledged, meteoHydro);

        }

        cursor.close();
        // The window still counts back from the current clock, not from the last logged time, so
        // an old log yields no track points unless historyMinutes reaches back to it.
        String trackQuery = "SELECT mmsi, lon, lat, course, updated FROM position_report_log WHERE updated >= " + (System.currentTimeMillis() - (1000 * 60 * diff_minutes)) + " AND mmsi = " + mmsi + " ORDER BY mmsi, updated";

        Cursor trackCursor = database.rawQuery(trackQuery, null);
        if (verbose) {
            Log.d(TAG, "Found " + trackCursor.getCount() + " track reports for mmsi " + mmsi);
        }
        ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
        if (trackCursor.moveToFirst()) {
            while (!trackCursor.isAfterLast()) {
                try {
                    double targetLon, targetLat;
                    long position_updated;

                    targetLon = trackCursor.getDouble(trackCursor.getColumnIndex("lon"));
                    targetLat = trackCursor.getDouble(trackCursor.getColumnIndex("lat"));
                    position_updated = trackCursor.getLong(trackCursor.getColumnIndex("updated"));

                    trackPoints.add(new TrackPoint(targetLat, targetLon, position_updated));
                    trackCursor.moveToNext();
                } catch (Exception ex) {
                    Log.e(TAG, "" + ex.getMessage());
                }
            }
            activeShip.setTrackPoints(trackPoints);

        }
        trackCursor.close();


        return activeShip;

    }

    /**
     * count(message) counts only rows whose message is not NULL; an unknown mmsi gives 0 because
     * count always returns one row.
     */
    public int getAisSartCount(int mmsi){
        String query = "SELECT count(message) as msg_count FROM safety_related_message WHERE mmsi=" + mmsi;
        Cursor cursor = database.rawQuery(query, null);
        int msgCount = 0;
        if (cursor.moveToFirst()) {
            msgCount = cursor.getInt(cursor.getColumnIndex("msg_count"));
        }
        cursor.close();
        return msgCount;
    }

    /**
     * An mmsi with no static_data row yields an AISAlarm built only from the mmsi, with the other
     * fields as that constructor sets them.
     */
    public AISAlarm getAlarmStatus(int mmsi) {
        String query = "SELECT alarm_status, alarm_updated, alarm_acknowledged FROM static_data WHERE mmsi=" + mmsi;

        Cursor cursor = database.rawQuery(query, null);

        AISAlarm aisAlarm = new AISAlarm(mmsi);

        if (cursor.moveToFirst()) {
            aisAlarm.setAlarm_status( cursor.getInt(cursor.getColumnIndex("alarm_status")));
            aisAlarm.setAlarm_updated( cursor.getLong(cursor.getColumnIndex("alarm_updated")));
            aisAlarm.setAlarm_acknowledged( cursor.getLong(cursor.getColumnIndex("alarm_acknowledged")));
        }
        cursor.close();
        return aisAlarm;
    }

    /**
     * One AISAlarm per static_data row, in the order SQLite returns them; an empty table yields an
     * empty list.
     */
    public ArrayList<AISAlarm> getAlarmStatuses() {
        String query = "SELECT mmsi, alarm_status, alarm_updated, alarm_acknowledged FROM static_data";

        Cursor cursor = database.rawQuery(query, null);
        ArrayList<AISAlarm> aisAlarms = new ArrayList<AISAlarm>();
        AISAlarm aisAlarm = new AISAlarm();

        if (cursor.moveToFirst()) {
            do {
                aisAlarm = new AISAlarm();
                aisAlarm.setMmsi( cursor.getInt(cursor.getColumnIndex("mmsi")));
                aisAlarm.setAlarm_status( cursor.getInt(cursor.getColumnIndex("alarm_status")));
                aisAlarm.setAlarm_updated( cursor.getLong(cursor.getColumnIndex("alarm_updated")));
                aisAlarm.setAlarm_acknowledged( cursor.getLong(cursor.getColumnIndex("alarm_acknowledged")));
                aisAlarms.add(aisAlarm);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return aisAlarms;

    }

    /**
     * keepMinutes 10 keeps stations whose updated is at or after now minus 600,000 ms; results are
     * ordered by mmsi.
     */
    public ArrayList<BaseStation> getBaseStations(int keepMinutes) {

        long updated = System.currentTimeMillis() - 60000 * keepMinutes;

        String query = "SELECT mmsi, accuracy, lon, lat, updated FROM base_station WHERE updated >= " + updated + " ORDER BY mmsi";
        Cursor cursor = database.rawQuery(query, null);
        ArrayList<BaseStation> baseStations = new ArrayList<BaseStation>();
        if (cursor.moveToFirst()) {
            do {
                int mmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
                boolean highAccuracy = false;
                if (cursor.getInt(cursor.getColumnIndex("accuracy")) == 1) {
                    highAccuracy = true;
                }
                double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                long reported = cursor.getLong(cursor.getColumnIndex("updated"));
                BaseStation baseStation = new BaseStation(mmsi, highAccuracy, lon, lat, reported);

                // Look for meteo_hydro messages
                MeteoHydro meteoHydro = new MeteoHydro(mmsi);
                // The station's own report time is the reference, so a reading counts if it is
                // newer than 12 hours before that report. Without one, setMeteoHydro is not
                // called.
                if (isRecentMeteoHydro(mmsi, reported)) {
                    meteoHydro = getMeteoHydro(mmsi);
                    baseStation.setMeteoHydro(meteoHydro);
                }

                baseStations.add(baseStation);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (verbose) {
            Log.d(TAG, "Found " + baseStations.size() + " baseStations");
        }
        return baseStations;

    }

    /**
     * Lists every vessel except own_mmsi whose latest report is newer than minutes ago, with
     * distance and CPA, then attaches each vessel's track from the last historyMinutes and sorts
     * nearest first. Vessels beyond radius stay in the list with their distance but default CPA
     * values.
     */
    public ArrayList<ActiveShip> getClosestActiveShips(double own_lat, double own_lon, double own_sog, double own_cog, int minutes, int radius, int historyMinutes, int own_mmsi) {


        long t = System.currentTimeMillis();
        // minutes 15 gives a cutoff of now minus 900,000 ms; the age filter is applied in the loop
        // below, not in SQL, so the query returns every joined vessel.
        long time = System.currentTimeMillis() - (1000 * 60 * minutes);

        // As in getActiveShip, the single Max() makes the bare columns come from each vessel's
        // newest row; alarm columns are qualified because static_data is their only source in the
        // join.
        String query = "SELECT position_report.source, position_report.msg_type, static_data.mmsi, shipname, status, speed, lon, lat, course, heading," +
               "Max(position_report.updated) as latest_updated, " +
                "position_report.distance, cpa, tcpa, crossing_behind, " +
                "static_data.alarm_status, static_data.alarm_updated, static_data.alarm_acknowledged " +
                "FROM position_report " +
                "INNER JOIN static_data  ON position_report.mmsi = static_data.mmsi  " +
                "WHERE static_data.mmsi != " + own_mmsi + " " +     // exclude the MMSI we're sending from
                "GROUP BY static_data.mmsi " +
                "ORDER BY static_data.mmsi";

        Cursor cursor = database.rawQuery(query, null);
        int diff_minutes = historyMinutes;

        ArrayList<ActiveShip> activeShips = new ArrayList<ActiveShip>();

        MeteoHydro meteoHydro;

        if (cursor.moveToFirst()) {
            do {
                int source = cursor.getInt(cursor.getColumnIndex("source"));
                int msg_type = cursor.getInt(cursor.getColumnIndex("msg_type"));
                int mmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
                String shipname = cursor.getString(cursor.getColumnIndex("shipname"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                double speed = cursor.getDouble(cursor.getColumnIndex("speed"));
                double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                double course = cursor.getDouble(cursor.getColumnIndex("course"));
                double heading = cursor.getDouble(cursor.getColumnIndex("heading"));
                long latest_updated = cursor.getLong(cursor.getColumnIndex("latest_updated"));
                int alarm_status = cursor.getInt(cursor.getColumnIndex("alarm_status"));
                long alarm_updated = cursor.getLong(cursor.getColumnIndex("alarm_updated"));
                long alarm_acknowledged = cursor.getLong(cursor.getColumnIndex("alarm_acknowledged"));

                // 999 and -1 mark values not computed; they remain when the own position is
                // missing or the vessel lies beyond radius.
                double distance = 999;
                double cpa = 999;
                double tcpa = 999;
                int crossing_behind = -1;

                meteoHydro = new MeteoHydro(mmsi);
                // Look for meteo_hydro messages
                if (isRecentMeteoHydro(mmsi, latest_updated)) {
                    meteoHydro = getMeteoHydro(mmsi);
                }
                
                // Vessels whose newest report is older than the cutoff are skipped entirely, even
                // though their meteo lookup above has already run.
                if ((latest_updated >= time)) {

                    // Without an own position, distance and cpa keep their default values
                    if ((own_lat == 0) || (own_lon == 0)) {
                        activeShips.add(new ActiveShip(source, msg_type, mmsi, shipname, status, speed, lon, lat, course, heading, latest_updated, distance, cpa, tcpa, crossing_behind, alarm_status,alarm_updated,alarm_acknowledged, meteoHydro));
                    } else {
                        // Units follow GeoMath.distance and must match radius; a vessel exactly at
                        // radius counts as inside.
                        distance = GeoMath.distance(own_lat, own_lon, lat, lon);
                        if (distance <= radius) {
                            CPA myCpa = CPAMath.calcCpa(own_lat, own_lon, own_sog, own_cog, lat, lon, speed, course);
                            cpa = myCpa.getCpa();
                            tcpa = myCpa.getTimeToCpa();
                            crossing_behind = myCpa.getCrossingBehind();

                            activeShips.add(new ActiveShip(source, msg_type, mmsi, shipname, status, speed, lon, lat, course, heading, latest_updated, distance, cpa, tcpa, crossing_behind, alarm_status,alarm_updated,alarm_acknowledged, meteoHydro));
                        } else {
                            // Outside the radius the real distance is kept, so the sort by
                            // distance still orders these vessels correctly after the nearer ones.
                            activeShips.add(new ActiveShip(source, msg_type, mmsi, shipname, status, speed, lon, lat, course, heading, latest_updated, distance, cpa, tcpa, crossing_behind, alarm_status,alarm_updated,alarm_acknowledged, meteoHydro));
                        }
                    }
                }
            } while (cursor.moveToNext());

        }

        cursor.close();

        long t2 = System.currentTimeMillis();
        // One query fetches every track row for all vessels, ordered by mmsi then time, so the
        // loop can hand out tracks by watching mmsi change instead of querying once per ship.
        String trackQuery = "SELECT mmsi, lon, lat, course, updated FROM position_report WHERE updated >= " + (System.currentTimeMillis() - (1000 * 60 * diff_minutes)) + " AND mmsi != " +  own_mmsi + " ORDER BY mmsi, updated";
        cursor = database.rawQuery(trackQuery, null);
        // oldMmsi is the mmsi whose points are being collected and activeShipIdx its position in
        // activeShips, or -1 when that mmsi has no active ship.
        int oldMmsi = 0;
        int activeShipIdx = 0;
        int activeShipCount = activeShips.size();
        ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
        if (activeShipCount > 0) {
            if (cursor.moveToFirst()) {
                double lon, lat;
                long updated;
                int mmsi;
                // Primes the group state from the first row so that row joins the first group
                // rather than triggering a change.
                oldMmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
                activeShipIdx = findActiveShipIdx(activeShips, oldMmsi);
                while (!cursor.isAfterLast()) {
                    try {

                        mmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
                        lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                        lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                        updated = cursor.getLong(cursor.getColumnIndex("updated"));

                        // Rows for an mmsi with no active ship leave oldMmsi unchanged, so each
                        // such row re-enters this branch, starts a fresh list and is never
                        // attached. Example: rows for 7 (inactive) reset the list on every row
                        // until a listed mmsi appears.
                        if (mmsi != oldMmsi) {
                            // Add trackpoints to the previous active ship
                            if (trackPoints.size() > 0 && activeShipIdx >= 0) {
                                activeShips.get(activeShipIdx).setTrackPoints(trackPoints);
                            }
                            // Resetting to -1 before the search keeps points of an unlisted mmsi
                            // from being attached to the previous ship.
                            activeShipIdx = -1;
                            for (int i = 0; i < activeShipCount; i++) {
                                if (mmsi == activeShips.get(i).getMmsi()) {
                                    oldMmsi = mmsi;
                                    activeShipIdx = i;
                                    break;
                                }
                            }

                            trackPoints = new ArrayList<TrackPoint>();

                        }
                        // The point joins the list just created on an mmsi change, so each list
                        // holds only one vessel's rows in time order.
                        trackPoints.add(new TrackPoint(lat, lon, updated));
                        cursor.moveToNext();
                    } catch (Exception ex) {
                        Log.e(TAG, "" + ex.getMessage());
                    }
                }

                // Add trackpoints to the final ActiveShip
                if (activeShipIdx >= 0) {
                    // The last group never meets an mmsi change inside the loop, so it is attached
                    // here; an empty last group can still be attached.
                    activeShips.get(activeShipIdx).setTrackPoints(trackPoints);
                }

            }
        }
        // Sort activeShips by distance
        Collections.sort(activeShips, new DistanceComparator());

        if (verbose) {
            // getCount runs before the close below, which it needs; it reports track rows, not
            // ships.
            Log.d(TAG, "AIS getClosestActiveShips: " + (System.currentTimeMillis() - t) + " ms for " + cursor.getCount() + " track reports");
        }
        cursor.close();
        return activeShips;

    }

    /**
     * Replays getClosestActiveShips at a past moment: only log rows at or before time are
     * considered, both for each vessel's latest report and for its track, and the age and history
     * windows count back from time instead of the clock.
     */
    public ArrayList<ActiveShip> getClosestActiveShipsLog(double own_lat, double own_lon, double own_sog, double own_cog, int minutes, int radius, int historyMinutes, int own_mmsi, long time) {

        // Example: time 1,000,000,000 with minutes 5 gives windowStart = 999,700,000.
        long windowStart = time - (1000 * 60 * minutes);
        String query = "SELECT position_report_log.source, position_report_log.msg_type, static_data.mmsi, shipname, status, speed, lon, lat, course, heading, " +
                "Max(position_report_log.updated) as latest_updated, " +
                "position_report_log.distance, cpa, tcpa, crossing_behind, " +
                "static_data.alarm_status, static_data.alarm_updated, static_data.alarm_acknowledged " +
                "FROM position_report_log " +
                "INNER JOIN static_data  ON position_report_log.mmsi = static_data.mmsi  " +
                "WHERE static_data.mmsi != " + own_mmsi + " " +     // exclude the MMSI we're sending from
                "AND position_report_log.updated <= ? " +
                "GROUP BY static_data.mmsi " +
                "ORDER BY static_data.mmsi";

        // The time bound is passed as a string argument for the single placeholder in the query.
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(time)});
        int diff_minutes = historyMinutes;

        ArrayList<ActiveShip> activeShips = new ArrayList<ActiveShip>();

        MeteoHydro meteoHydro;

        if (cursor.moveToFirst()) {
            do {
                int source = cursor.getInt(cursor.getColumnIndex("source"));
                int msg_type = cursor.getInt(cursor.getColumnIndex("msg_type"));
                int mmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
                String shipname = cursor.getString(cursor.getColumnIndex("shipname"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                double speed = cursor.getDouble(cursor.getColumnIndex("speed"));
                double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                double course = cursor.getDouble(cursor.getColumnIndex("course"));
                double heading = cursor.getDouble(cursor.getColumnIndex("heading"));
                long latest_updated = cursor.getLong(cursor.getColumnIndex("latest_updated"));
                int alarm_status = cursor.getInt(cursor.getColumnIndex("alarm_status"));
                long alarm_updated = cursor.getLong(cursor.getColumnIndex("alarm_updated"));
                long alarm_acknowledged = cursor.getLong(cursor.getColumnIndex("alarm_acknowledged"));

                double distance = 999;
                double cpa = 999;
                double tcpa = 999;
                int crossing_behind = -1;

                meteoHydro = new MeteoHydro(mmsi);
                // Look for meteo_hydro messages
                if (isRecentMeteoHydro(mmsi, latest_updated)) {
                    meteoHydro = getMeteoHydro(mmsi);
                }
                
                // Because the query already capped updated at time, this keeps vessels whose last
                // logged report falls between windowStart and time.
                if ((latest_updated >= windowStart)) {

                    // Without an own position, distance and cpa keep their default values
                    if ((own_lat == 0) || (own_lon == 0)) {
                        activeShips.add(new ActiveShip(source, msg_type, mmsi, shipname, status, speed, lon, lat, course, heading, latest_updated, distance, cpa, tcpa, crossing_behind, alarm_status,alarm_updated,alarm_acknowledged, meteoHydro));
                    } else {
                        distance = GeoMath.distance(own_lat, own_lon, lat, lon);
                        if (distance <= radius) {
                            CPA myCpa = CPAMath.calcCpa(own_lat, own_lon, own_sog, own_cog, lat, lon, speed, course);
                            cpa = myCpa.getCpa();
                            tcpa = myCpa.getTimeToCpa();
                            crossing_behind = myCpa.getCrossingBehind();

                            activeShips.add(new ActiveShip(source, msg_type, mmsi, shipname, status, speed, lon, lat, course, heading, latest_updated, distance, cpa, tcpa, crossing_behind, alarm_status,alarm_updated,alarm_acknowledged,meteoHydro));
                        } else {
                            activeShips.add(new ActiveShip(source, msg_type, mmsi, shipname, status, speed, lon, lat, course, heading, latest_updated, distance, cpa, tcpa, crossing_behind, alarm_status,alarm_updated,alarm_acknowledged,meteoHydro));
                        }
                    }
                }
            } while (cursor.moveToNext());

        }

        cursor.close();
        if (verbose) {
            Log.d(TAG, "Found " + activeShips.size() + " active ships");
        }


        // Track rows start at the supplied time minus historyMinutes and end at the supplied time.
        String trackQuery = "SELECT mmsi, lon, lat, course, updated FROM position_report_log WHERE updated >= " + (time - (1000 * 60 * diff_minutes)) + " AND updated <= ? AND mmsi != " + own_mmsi + " ORDER BY mmsi, updated";
        // The track window runs from time minus historyMinutes to time, so historyMinutes 20 and
        // time 1,000,000,000 keep rows updated from 998,800,000 through 1,000,000,000.
        cursor = database.rawQuery(trackQuery, new String[]{String.valueOf(time)});
        if (verbose) {
            Log.d(TAG, "Found " + cursor.getCount() + " track reports");
        }
        int oldMmsi = 0;
        int activeShipIdx = 0;
        int activeShipCount = activeShips.size();
        ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
        if (activeShipCount > 0) {
            if (cursor.moveToFirst()) {
                double lon, lat;
                long updated;
                int mmsi;
                oldMmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
                activeShipIdx = findActiveShipIdx(activeShips, oldMmsi);
                while (!cursor.isAfterLast()) {
                    try {

                        mmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
                        lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                        lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                        updated = cursor.getLong(cursor.getColumnIndex("updated"));

                        // Same grouping walk as in getClosestActiveShips: a change of mmsi hands
                        // the gathered points to the previous ship and searches activeShips for
                        // the new one.
                        if (mmsi != oldMmsi) {
                            // Add trackpoints to the previous active ship
                            if (trackPoints.size() > 0 && activeShipIdx >= 0) {
                                activeShips.get(activeShipIdx).setTrackPoints(trackPoints);
                            }
                            activeShipIdx = -1;
                            for (int i = 0; i < activeShipCount; i++) {
                                if (mmsi == activeShips.get(i).getMmsi()) {
                                    oldMmsi = mmsi;
                                    activeShipIdx = i;
                                    break;
                                }
                            }

                            trackPoints = new ArrayList<TrackPoint>();

                        }
                        trackPoints.add(new TrackPoint(lat, lon, updated));
                        cursor.moveToNext();
                    } catch (Exception ex) {
                        Log.e(TAG, "" + ex.getMessage());
                    }
                }

                // Add trackpoints to the final ActiveShip
                if (activeShipIdx >= 0) {
                    activeShips.get(activeShipIdx).setTrackPoints(trackPoints);
                }

            }
        }
        cursor.close();
        // Sort activeShips by distance
        Collections.sort(activeShips, new DistanceComparator());

        return activeShips;

    }


    /**
     * Returns a MeteoHydro built only from the mmsi when no row exists. With several rows for the
     * mmsi, the first row returned is used, and the query sets no order.
     */
    public MeteoHydro getMeteoHydro(int mmsi) {
        String query = "SELECT mmsi, lon, lat, wind_speed, wind_direction, gust_speed, gust_direction, air_temperature, air_pressure, current_speed, current_direction, water_temperature, updated FROM meteo_hydro WHERE mmsi=" + mmsi;
        Cursor cursor = database.rawQuery(query, null);
        MeteoHydro meteoHydro = new MeteoHydro(mmsi);
        if (cursor.moveToFirst()) {
            meteoHydro.setMmsi(cursor.getInt(cursor.getColumnIndex("mmsi")));
            meteoHydro.setLongitude(cursor.getDouble(cursor.getColumnIndex("lon")));
            meteoHydro.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
            meteoHydro.setWind_speed(cursor.getDouble(cursor.getColumnIndex("wind_speed")));
            meteoHydro.setWind_direction(cursor.getInt(cursor.getColumnIndex("wind_direction")));
            meteoHydro.setGust_speed(cursor.getDouble(cursor.getColumnIndex("gust_speed")));
            meteoHydro.setGust_direction(cursor.getInt(cursor.getColumnIndex("gust_direction")));
            meteoHydro.setAir_temperature(cursor.getDouble(cursor.getColumnIndex("air_temperature")));
            meteoHydro.setAir_pressure(cursor.getInt(cursor.getColumnIndex("air_pressure")));
            meteoHydro.setCurrent_speed(cursor.getDouble(cursor.getColumnIndex("current_speed")));
            meteoHydro.setCurrent_direction(cursor.getInt(cursor.getColumnIndex("current_direction")));
            meteoHydro.setWater_temperature(cursor.getDouble(cursor.getColumnIndex("water_temperature")));
            meteoHydro.setUpdated(cursor.getLong(cursor.getColumnIndex("updated")));
        }
        cursor.close();
        return meteoHydro;
    }
    /**
     * Only rows with source 0 count; the result is 0 when moveToFirst fails, and a NULL max from
     * an mmsi without such rows is read through getLong.
     */
    public long getMostRecentLocalPositionReportTimeMilli(int mmsi) {
        String query = "SELECT max(updated) as latest FROM position_report WHERE mmsi=" + mmsi + " AND source=0";
        Cursor cursor = database.rawQuery(query, null);
        long latest = 0;
        if (cursor.moveToFirst()) {
            latest = cursor.getLong(cursor.getColumnIndex("latest"));
        }
        cursor.close();
        return latest;
    }

    /**
     * With max() SQLite returns the id from the row holding the largest updated, so this is the
     * newest report's id; -1 only when moveToFirst fails.
     */
    public int getMostRecentPositionReportId(int mmsi) {
        String query = "SELECT id, max(updated) as latest FROM position_report WHERE mmsi=" + mmsi;
        Cursor cursor = database.rawQuery(query, null);
        int id = -1;
        if (cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return id;
    }

    /**
     * Same lookup against position_report_log; returns the id of the newest logged report for the
     * mmsi.
     */
    public int getMostRecentPositionReportIdLog(int mmsi) {
        String query = "SELECT id, max(updated) as latest FROM position_report_log WHERE mmsi=" + mmsi;
        Cursor cursor = database.rawQuery(query, null);
        int id = -1;
        if (cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return id;
    }
    /**
     * Covers all vessels and sources; an empty table makes max NULL, which is read through
     * getLong.
     */
    public long getMostRecentPositionReportTimeMilli() {
        String query = "SELECT max(updated) as latest FROM position_report";
        Cursor cursor = database.rawQuery(query, null);
        long latest = 0;
        if (cursor.moveToFirst()) {
            latest = cursor.getLong(cursor.getColumnIndex("latest"));
        }
        cursor.close();
        return latest;
    }

    /**
     * Every returned NavAid carries a MeteoHydro, filled from meteo_hydro only when a reading lies
     * within 12 hours before the aid's report time.
     */
    public ArrayList<NavAid> getNavAids(int keepMinutes) {

        long updated = System.currentTimeMillis() - 60000 * keepMinutes;

        String query = "SELECT mmsi, aid_type, name, accuracy, lon, lat, off_position,virtual_aid,updated " +
                "FROM nav_aid " +
                "WHERE updated >= " + updated + " " +
                "ORDER BY mmsi";

        Cursor cursor = database.rawQuery(query, null);
        ArrayList<NavAid> navAids = new ArrayList<NavAid>();
        if (cursor.moveToFirst()) {
            do {
                int mmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
                String aidtype = cursor.getString(cursor.getColumnIndex("aid_type"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                boolean highAccuracy = false;
                // Flags are stored as 0 or 1 by insertNavAid and updateNavAid; any value other
                // than 1 reads back as false.
                if( cursor.getInt(cursor.getColumnIndex("accuracy")) == 1){
                    highAccuracy = true;
                }
                double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                boolean offPosition = false;
                if( cursor.getInt(cursor.getColumnIndex("off_position")) == 1){
                    offPosition = true;
                }
                boolean virtualAid = false;
                if( cursor.getInt(cursor.getColumnIndex("virtual_aid")) == 1){
                    virtualAid = true;
                }
                long reported = cursor.getLong(cursor.getColumnIndex("updated"));
                MeteoHydro meteoHydro = new MeteoHydro(mmsi);

                if (isRecentMeteoHydro(mmsi, reported)) {
                    meteoHydro = getMeteoHydro(mmsi);
                }

                NavAid navAid = new NavAid(mmsi, aidtype, name, highAccuracy, lon, lat, offPosition,virtualAid, reported, meteoHydro);

                navAids.add(navAid);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (verbose) {
            Log.d(TAG, "Found " + navAids.size() + " navAids");
        }
        return navAids;

    }

    /**
     * Counts reports strictly older than now minus minutes; clearOldPositionReports uses it with 0
     * and with its keepMinutes to log before and after figures.
     */
    public int getOldPositionReports(int minutes) {
        int pcCount = 0;
        long updated = System.currentTimeMillis() - (60000 * minutes);
        String query = "select count(*) as mCount from position_report where updated <" + updated;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            pcCount = cursor.getInt(cursor.getColumnIndex("mCount"));
        }
        cursor.close();
        return pcCount;
    }

    /**
     * count(*) always returns a row, so 0 means an empty table rather than a failed query.
     */
    public int getPositionReportCount() {
        int pcCount = 0;
        String query = "SELECT count(*) as mCount FROM position_report";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            pcCount = cursor.getInt(cursor.getColumnIndex("mCount"));
        }
        cursor.close();
        return pcCount;
    }

    public int getPositionReportLogCount() {
        int pcCount = 0;
        String query = "SELECT count(*) as mCount FROM position_report_log";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            pcCount = cursor.getInt(cursor.getColumnIndex("mCount"));
        }
        cursor.close();
        return pcCount;
    }

    /**
     * An unknown mmsi returns a new Ship with no setter applied. The alarm columns are not read
     * here; getAlarmStatus supplies them.
     */
    public Ship getShip(int mmsi) {
        String query = "SELECT mmsi, callsign, shipname, shiptype, to_bow, to_stern, to_port, to_starboard, epfd, draught, destination, str_updated, updated " +
                "FROM static_data " +
                "WHERE mmsi=" + mmsi;
        Cursor cursor = database.rawQuery(query, null);
        Ship ship = new Ship();
        if (cursor.moveToFirst()) {
            ship.setMmsi(cursor.getInt(cursor.getColumnIndex("mmsi")));
            ship.setCallsign(cursor.getString(cursor.getColumnIndex("callsign")));
            ship.setName(cursor.getString(cursor.getColumnIndex("shipname")));
            ship.setShiptype(cursor.getString(cursor.getColumnIndex("shiptype")));
            ship.setTo_bow(cursor.getInt(cursor.getColumnIndex("to_bow")));
            ship.setTo_stern(cursor.getInt(cursor.getColumnIndex("to_stern")));
            ship.setTo_port(cursor.getInt(cursor.getColumnIndex("to_port")));
            ship.setTo_starboard(cursor.getInt(cursor.getColumnIndex("to_starboard")));
            ship.setEpfd(cursor.getString(cursor.getColumnIndex("epfd")));
            ship.setDraught(cursor.getDouble(cursor.getColumnIndex("draught")));
            ship.setDestination(cursor.getString(cursor.getColumnIndex("destination")));
            ship.setStrUpdated(cursor.getString(cursor.getColumnIndex("str_updated")));
            ship.setUpdated(cursor.getLong(cursor.getColumnIndex("updated")));
        }
        cursor.close();
        return ship;

    }

    /**
     * Returns the empty string when the mmsi has no static_data row, and whatever getString gives
     * when the stored name is NULL.
     */
    public String getShipName(int mmsi) {
        String query = "SELECT shipname FROM static_data WHERE mmsi=" + mmsi;
        Cursor cursor = database.rawQuery(query, null);
        String name = "";
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("shipname"));
        }
        cursor.close();
        return name;

    }

    /**
     * Every live report for the vessel, oldest first, including the stored distance and CPA values
     * written at insert time.
     */
    public ArrayList<PositionReport> getShipPositionReports(int mmsi) {

        ArrayList<PositionReport> positionReports = new ArrayList<PositionReport>();

        String query = "SELECT source, msg_type, mmsi, status,speed, accuracy, lon, lat, course, heading, second, maneuver, str_updated, updated, distance, cpa, tcpa, crossing_behind " +
                "FROM position_report WHERE mmsi=" + mmsi + " ORDER BY updated";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                int source = cursor.getInt(cursor.getColumnIndex("source"));
                int msg_type = cursor.getInt(cursor.getColumnIndex("msg_type"));
                int ship_mmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                double speed = cursor.getDouble(cursor.getColumnIndex("speed"));
                boolean accuracy = false;
	if (cursor.getInt(cursor.getColumnIndex("accuracy")) == 1) {
	    accuracy = true;
	}
	double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
	double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
	double course = cursor.getDouble(cursor.getColumnIndex("course"));
	int heading = cursor.getInt(cursor.getColumnIndex("heading"));
	int second = cursor.getInt(cursor.getColumnIndex("second"));
	String maneuver = cursor.getString(cursor.getColumnIndex("maneuver"));
                String str_updated = cursor.getString(cursor.getColumnIndex("str_updated"));
                long updated = cursor.getLong(cursor.getColumnIndex("updated"));
                double distance = cursor.getDouble(cursor.getColumnIndex("distance"));
                double cpa = cursor.getDouble(cursor.getColumnIndex("cpa"));
                double tcpa = cursor.getDouble(cursor.getColumnIndex("tcpa"));
                int crossing_behind = cursor.getInt(cursor.getColumnIndex("crossing_behind"));

                positionReports.add(new PositionReport(source, msg_type, ship_mmsi, status, speed, accuracy, lon, lat, course, heading, second, maneuver, str_updated, updated, distance, cpa, tcpa, crossing_behind));

            } while (cursor.moveToNext());
        }

        cursor.close();

        return positionReports;

    }

    /**
     * Unlike getClosestActiveShips, the age filter runs in SQL through HAVING on each vessel's
     * newest report, and no CPA is computed, so cpa, tcpa and crossing_behind keep their default
     * values. A vessel outside radius is kept when it has meteo data.
     */
    public ArrayList<ActiveShip> getShipsInsideCircle(double own_lat, double own_lon, int radius, int minutes) {

        long t = System.currentTimeMillis();
        long updated = System.currentTimeMillis() - (1000 * 60 * minutes);

        String query = "SELECT position_report.source, position_report.msg_type, static_data.mmsi, shipname, status, speed, lon, lat, course, heading, " +
                 "Max(position_report.updated) as latest_updated, " +
                 "position_report.distance, cpa, tcpa, crossing_behind, " +
                "static_data.alarm_status, static_data.alarm_updated, static_data.alarm_acknowledged " +
                "FROM position_report " +
                "INNER JOIN static_data ON position_report.mmsi = static_data.mmsi " +
                "GROUP BY static_data.mmsi " +
                "HAVING Max(position_report.updated) >=" + updated + " " +
                "ORDER BY static_data.mmsi";

        Cursor cursor = database.rawQuery(query, null);
        ArrayList activeShips = new ArrayList<ActiveShip>();

        MeteoHydro meteoHydro;

        if (cursor.moveToFirst()) {
            // Counts vessels with meteo data for the summary log line below.
            int meteoHydroCount = 0;

            do {
                int source = cursor.getInt(cursor.getColumnIndex("source"));
                int msg_type = cursor.getInt(cursor.getColumnIndex("msg_type"));
                int ship_mmsi = cursor.getInt(cursor.getColumnIndex("mmsi"));
                String shipname = cursor.getString(cursor.getColumnIndex("shipname"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                double speed = cursor.getDouble(cursor.getColumnIndex("speed"));
                double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                double course = cursor.getDouble(cursor.getColumnIndex("course"));
                double heading = cursor.getDouble(cursor.getColumnIndex("heading"));
                long latest_updated = cursor.getLong(cursor.getColumnIndex("latest_updated"));

                int alarm_status = cursor.getInt(cursor.getColumnIndex("alarm_status"));
                long alarm_updated = cursor.getLong(cursor.getColumnIndex("alarm_updated"));
                long alarm_acknowledged = cursor.getLong(cursor.getColumnIndex("alarm_acknowledged"));


                double distance = 999;
                double cpa = 999;
                double tcpa = 999;
                int crossing_behind = -1;

                meteoHydro = new MeteoHydro(ship_mmsi);
                // Look for meteo_hydro messages
                if (isRecentMeteoHydro(ship_mmsi, latest_updated)) {
                    meteoHydro = getMeteoHydro(ship_mmsi);
                    meteoHydroCount++;
                    Log.d(TAG, "AIS getShipsInsideCircle: MeteoHydro report for mmsi " + ship_mmsi +  " shipname " +
                            shipname + "  lat/lon  " + String.format("%.3f", lat)+ "/"+ String.format("%.3f",lon));
                }

                // HAVING already removed older vessels, so every returned row passes this check.
                if ((latest_updated >= updated)) {

                    // Distance is computed even when the own position is 0, unlike
                    // getClosestActiveShips, which skips it in that case.
                    distance = GeoMath.distance(own_lat, own_lon, lat, lon);

                    // getUpdated() above 0 is taken to mean the MeteoHydro was filled from the
                    // table rather than left empty, so vessels reporting meteo data appear at any
                    // range.
                    if ((distance <= radius) || meteoHydro.getUpdated() > 0) {

                        activeShips.add(new ActiveShip(source, msg_type, ship_mmsi, shipname, status, speed, lon, lat, course, heading, latest_updated, distance, cpa, tcpa, crossing_behind, alarm_status,alarm_updated,alarm_acknowledged, meteoHydro));

                    } // distance <= radius
                } //latest_updated >= updated

            } while (cursor.moveToNext());

            // getCount here is the number of vessels returned by the query, before the radius
            // filter.
            Log.d(TAG, "AIS getShipsInsideCircle: " + (System.currentTimeMillis() - t) + " ms for " + cursor.getCount() + " ships found with " + meteoHydroCount + " MeteoHydro reports");
        }

        cursor.close();
        // Sort activeShips by distance
        Collections.sort(activeShips, new DistanceComparator());

        return activeShips;

    }

    /**
     * Orders ships by ascending distance; vessels left at the default 999 sort after every nearer
     * computed distance.
     */
    public class DistanceComparator implements Comparator<ActiveShip> {
        @Override
        public int compare(ActiveShip o1, ActiveShip o2) {
            // Double.compare gives a total order, including NaN, which it places after every other
            // value.
            return Double.compare(o1.getDistance(), o2.getDistance());
        }

    }

    /**
     * Linear search by mmsi; returns the first match or -1 when none exists.
     */
    private int findActiveShipIdx(ArrayList<ActiveShip> ships, int mmsi) {
        for (int i = 0; i < ships.size(); i++) {
            if (ships.get(i).getMmsi() == mmsi) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Used with getPositionReportCount in the constructor's log line; each static_data row has a
     * distinct mmsi because of the UNIQUE constraint.
     */
    public int getStaticDataCount() {
        int staticDataCount = 0;
        String query = "SELECT count(*) as mCount FROM static_data";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            staticDataCount = cursor.getInt(cursor.getColumnIndex("mCount"));
        }
        cursor.close();
        return staticDataCount;
    }

    /**
     * Each insert method binds id as NULL so AUTOINCREMENT assigns it. A second insert for an mmsi
     * already present violates base_station's UNIQUE mmsi; executeInsert then throws and the error
     * is only logged, so an existing station goes through updateBaseStation.
     */
    public void insertBaseStation(BaseStation baseStation) {
        try {
            insertBaseStationStatement.bindNull(1);
            insertBaseStationStatement.bindLong(2, baseStation.getMmsi());
            if (!baseStation.getAccuracy()) {
                insertBaseStationStatement.bindLong(3, 0);
            } else {
                insertBaseStationStatement.bindLong(3, 1);
            }
            insertBaseStationStatement.bindDouble(4, baseStation.getLongitude());
            insertBaseStationStatement.bindDouble(5, baseStation.getLatitude());
            insertBaseStationStatement.bindString(6, baseStation.getEpfd());
            insertBaseStationStatement.bindString(7, baseStation.getStrUpdated());
            insertBaseStationStatement.bindLong(8, baseStation.getUpdated());

            // clearBindings runs only after a successful insert; when executeInsert throws, the
            // bindings stay until the next call overwrites them.
            insertBaseStationStatement.executeInsert();
            insertBaseStationStatement.clearBindings();
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }

    /**
     * meteo_hydro has no UNIQUE constraint, so each call adds a row even for an mmsi already
     * stored; updateMeteoHydro or clearMeteoHydro handle the existing rows.
     */
    public void insertMeteoHydro(MeteoHydro meteoHydro) {
        try {
            insertMeteoHydroStatement.bindNull(1);
            insertMeteoHydroStatement.bindLong(2, meteoHydro.getMmsi());
            insertMeteoHydroStatement.bindDouble(3, meteoHydro.getLongitude());
            insertMeteoHydroStatement.bindDouble(4, meteoHydro.getLatitude());
            insertMeteoHydroStatement.bindDouble(5, meteoHydro.getWind_speed());
            insertMeteoHydroStatement.bindLong(6, meteoHydro.getWind_direction());
            insertMeteoHydroStatement.bindDouble(7, meteoHydro.getGust_speed());
            insertMeteoHydroStatement.bindLong(8, meteoHydro.getGust_direction());
            insertMeteoHydroStatement.bindDouble(9, meteoHydro.getAir_temperature());
            insertMeteoHydroStatement.bindLong(10, meteoHydro.getAir_pressure());
            insertMeteoHydroStatement.bindDouble(11, meteoHydro.getCurrent_speed());
            insertMeteoHydroStatement.bindLong(12, meteoHydro.getCurrent_direction());
            insertMeteoHydroStatement.bindDouble(13, meteoHydro.getWater_temperature());
            insertMeteoHydroStatement.bindLong(14, meteoHydro.getUpdated());
            insertMeteoHydroStatement.executeInsert();
            insertMeteoHydroStatement.clearBindings();
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }

    /**
     * Booleans are written as 1 or 0 so the reads in getNavAids, which test for 1, round-trip
     * them.
     */
    public void insertNavAid(NavAid navAid) {
        try {
            insertNavAidStatement.bindNull(1); // id (null)
            insertNavAidStatement.bindLong(2, navAid.getMmsi());
            insertNavAidStatement.bindString(3, navAid.getAid_type());
            insertNavAidStatement.bindString(4, navAid.getName());
            if (!navAid.getAccuracy()) {
                insertNavAidStatement.bindLong(5, 0);
            } else {
                insertNavAidStatement.bindLong(5, 1);
            }

            insertNavAidStatement.bindDouble(6, navAid.getLongitude());
            insertNavAidStatement.bindDouble(7, navAid.getLatitude());
            insertNavAidStatement.bindLong(8,navAid.getTo_bow());
            insertNavAidStatement.bindLong(9,navAid.getTo_stern());
            insertNavAidStatement.bindLong(10,navAid.getTo_port());
            insertNavAidStatement.bindLong(11,navAid.getTo_starboard());
            insertNavAidStatement.bindString(12,navAid.getEpfd());
            insertNavAidStatement.bindLong(13,navAid.getSecond());

            if (!navAid.getOff_position()) {
                insertNavAidStatement.bindLong(14, 0);
            } else {
                insertNavAidStatement.bindLong(14, 1);
            }
            insertNavAidStatement.bindLong(15,navAid.getRegional());

            if (!navAid.getRaim()) {
                insertNavAidStatement.bindLong(16, 0);
            } else {
                insertNavAidStatement.bindLong(16, 1);
            }

            if (!navAid.getVirtual_aid()) {
                insertNavAidStatement.bindLong(17, 0);
            } else {
                insertNavAidStatement.bindLong(17, 1);
            }

            if (!navAid.getAssigned()) {
                insertNavAidStatement.bindLong(18, 0);
            } else {
                insertNavAidStatement.bindLong(18, 1);
            }

            insertNavAidStatement.bindString(19, navAid.getStrUpdated());
            insertNavAidStatement.bindLong(20, navAid.getUpdated());

            insertNavAidStatement.executeInsert();
            insertNavAidStatement.clearBindings();
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }


    /**
     * A live report row; insertPositionReportLog writes the same fields to the log table, and the
     * two tables are filled independently.
     */
    public void insertPositionReport(PositionReport positionReport) {
        try {
            insertPositionReportStatement.bindNull(1);
            insertPositionReportStatement.bindLong(2, positionReport.getSource());
            insertPositionReportStatement.bindLong(3, positionReport.getMsg_type());
            insertPositionReportStatement.bindLong(4, positionReport.getMmsi());
            insertPositionReportStatement.bindString(5, positionReport.getStatus());
            insertPositionReportStatement.bindDouble(6, positionReport.getSpeed());
            if (!positionReport.getAccuracy()) {
                insertPositionReportStatement.bindLong(7, 0);
            } else {
                insertPositionReportStatement.bindLong(7, 1);
            }
            insertPositionReportStatement.bindDouble(8, positionReport.getLongitude());
            insertPositionReportStatement.bindDouble(9, positionReport.getLatitude());
            insertPositionReportStatement.bindDouble(10, positionReport.getCourse());
            insertPositionReportStatement.bindLong(11, positionReport.getHeading());
            insertPositionReportStatement.bindLong(12, positionReport.getSecond());
            insertPositionReportStatement.bindString(13, positionReport.getManeuver());
            insertPositionReportStatement.bindString(14, positionReport.getStrUpdated());
            insertPositionReportStatement.bindLong(15, positionReport.getUpdated());

            insertPositionReportStatement.bindDouble(16, positionReport.getDistance());
            insertPositionReportStatement.bindDouble(17, positionReport.getCpa());
            insertPositionReportStatement.bindDouble(18, positionReport.getTcpa());
            // crossing_behind is bound as a double into an INTEGER column; SQLite integer affinity
            // stores a whole value such as 1.0 as the integer 1.
            insertPositionReportStatement.bindDouble(19, positionReport.getCrossing_behind());

            insertPositionReportStatement.executeInsert();
            insertPositionReportStatement.clearBindings();
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }
    public void insertPositionReportLog(PositionReport positionReport) {
        try {
            insertPositionReportLogStatement.bindNull(1);
            insertPositionReportLogStatement.bindLong(2, positionReport.getSource());
            insertPositionReportLogStatement.bindLong(3, positionReport.getMsg_type());
            insertPositionReportLogStatement.bindLong(4, positionReport.getMmsi());
            insertPositionReportLogStatement.bindString(5, positionReport.getStatus());
            insertPositionReportLogStatement.bindDouble(6, positionReport.getSpeed());
            if (!positionReport.getAccuracy()) {
                insertPositionReportLogStatement.bindLong(7, 0);
            } else {
                insertPositionReportLogStatement.bindLong(7, 1);
            }
            insertPositionReportLogStatement.bindDouble(8, positionReport.getLongitude());
            insertPositionReportLogStatement.bindDouble(9, positionReport.getLatitude());
            insertPositionReportLogStatement.bindDouble(10, positionReport.getCourse());
            insertPositionReportLogStatement.bindLong(11, positionReport.getHeading());
            insertPositionReportLogStatement.bindLong(12, positionReport.getSecond());
            insertPositionReportLogStatement.bindString(13, positionReport.getManeuver());
            insertPositionReportLogStatement.bindString(14, positionReport.getStrUpdated());
            insertPositionReportLogStatement.bindLong(15, positionReport.getUpdated());

            insertPositionReportLogStatement.bindDouble(16, positionReport.getDistance());
            insertPositionReportLogStatement.bindDouble(17, positionReport.getCpa());
            insertPositionReportLogStatement.bindDouble(18, positionReport.getTcpa());
            insertPositionReportLogStatement.bindDouble(19, positionReport.getCrossing_behind());

            insertPositionReportLogStatement.executeInsert();
            insertPositionReportLogStatement.clearBindings();
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }

    /**
     * Rows accumulate per mmsi; isTestingAisSart reads the newest one and getAisSartCount counts
     * them.
     */
    public void insertSafetyRelatedMessage(int mmsi, String message) {
        try {
            insertSafetyMessageStatement.bindNull(1);
            insertSafetyMessageStatement.bindLong(2, mmsi);
            insertSafetyMessageStatement.bindString(3, message);
            // One DateTime feeds both timestamps, so the ISO text and the millisecond value
            // describe the same instant.
            DateTime nowUTC = new DateTime(DateTimeZone.UTC);
            DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
            insertSafetyMessageStatement.bindString(4, fmt.print(nowUTC));
            insertSafetyMessageStatement.bindLong(5, nowUTC.getMillis());

            insertSafetyMessageStatement.executeInsert();
            insertSafetyMessageStatement.clearBindings();
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }


    /**
     * The full insert that also writes the three alarm columns; a duplicate mmsi breaks the UNIQUE
     * constraint and is only logged.
     */
    public void insertStaticData(Ship ship) {
        try {
            insertStaticDataStatement.bindNull(1); // id (null)
            insertStaticDataStatement.bindLong(2, ship.getMmsi());
            insertStaticDataStatement.bindString(3, ship.getCallsign());
            insertStaticDataStatement.bindString(4, ship.getName());
            insertStaticDataStatement.bindString(5, ship.getShiptype());
            insertStaticDataStatement.bindLong(6, ship.getTo_bow());
            insertStaticDataStatement.bindLong(7, ship.getTo_stern());
            insertStaticDataStatement.bindLong(8,ship.getTo_port());
            insertStaticDataStatement.bindLong(9,ship.getTo_starboard());
            insertStaticDataStatement.bindString(10,ship.getEpfd());
            insertStaticDataStatement.bindDouble(11,ship.getDraught());
            insertStaticDataStatement.bindString(12,ship.getDestination());
            insertStaticDataStatement.bindString(13, ship.getStrUpdated());
            insertStaticDataStatement.bindLong(14, ship.getUpdated());
            insertStaticDataStatement.bindLong(15, ship.getAlarm_status());
            insertStaticDataStatement.bindLong(16, ship.getAlarm_updated());
            insertStaticDataStatement.bindLong(17, ship.getAlarm_acknowledged());
            insertStaticDataStatement.executeInsert();
            insertStaticDataStatement.clearBindings();
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }

    /**
     * Binds positions 1 to 14 with an empty callsign; positions 15 to 17 stay NULL from the last
     * clearBindings, so the alarm columns are stored as NULL.
     */
    public void insertStaticDataPartA(Ship ship) {
        try {
            insertStaticDataStatement.bindNull(1); // id (null)
            insertStaticDataStatement.bindLong(2, ship.getMmsi());
            insertStaticDataStatement.bindString(3, "");
            insertStaticDataStatement.bindString(4, ship.getName());
            insertStaticDataStatement.bindString(5, ship.getShiptype());
            insertStaticDataStatement.bindLong(6, ship.getTo_bow());
            insertStaticDataStatement.bindLong(7, ship.getTo_stern());
            insertStaticDataStatement.bindLong(8,ship.getTo_port());
            insertStaticDataStatement.bindLong(9,ship.getTo_starboard());
            insertStaticDataStatement.bindString(10,ship.getEpfd());
            insertStaticDataStatement.bindDouble(11,ship.getDraught());
            insertStaticDataStatement.bindString(12,ship.getDestination());
            insertStaticDataStatement.bindString(13, ship.getStrUpdated());
            insertStaticDataStatement.bindLong(14, ship.getUpdated());
            insertStaticDataStatement.executeInsert();
            insertStaticDataStatement.clearBindings();
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }

    /**
     * Mirror of PartA: the callsign is written and the name left empty, with the alarm columns
     * again left NULL.
     */
    public void insertStaticDataPartB(Ship ship) {
        try {
            insertStaticDataStatement.bindNull(1);
            insertStaticDataStatement.bindLong(2, ship.getMmsi());
            insertStaticDataStatement.bindString(3, ship.getCallsign());
            insertStaticDataStatement.bindString(4, "");
            insertStaticDataStatement.bindString(5, ship.getShiptype());
            insertStaticDataStatement.bindLong(6, ship.getTo_bow());
            insertStaticDataStatement.bindLong(7, ship.getTo_stern());
            insertStaticDataStatement.bindLong(8,ship.getTo_port());
            insertStaticDataStatement.bindLong(9,ship.getTo_starboard());
            insertStaticDataStatement.bindString(10,ship.getEpfd());
            insertStaticDataStatement.bindDouble(11,ship.getDraught());
            insertStaticDataStatement.bindString(12,ship.getDestination());
            insertStaticDataStatement.bindString(13, ship.getStrUpdated());
            insertStaticDataStatement.bindLong(14, ship.getUpdated());
            insertStaticDataStatement.executeInsert();
            insertStaticDataStatement.clearBindings();
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }

    /**
     * A yes/no lookup on the UNIQUE mmsi column, used to tell whether an insert would collide.
     */
    public boolean isBaseStation(int mmsi) {
        String query = "SELECT mmsi FROM base_station WHERE mmsi=" + mmsi;
        Cursor cursor = database.rawQuery(query, null);
        boolean baseStationExists = false;
        if (cursor.moveToFirst()) {
            // A base station with the mmsi exists
            baseStationExists = true;
        }
        cursor.close();
        return baseStationExists;
    }



    /**
     * True when any meteo_hydro row exists for the mmsi, regardless of age; isRecentMeteoHydro
     * adds the 12 hour limit.
     */
    public boolean isMeteoHydro(int mmsi) {
        String query = "SELECT mmsi FROM meteo_hydro WHERE mmsi=" + mmsi;
        Cursor cursor = database.rawQuery(query, null);
        boolean meteoHydroReportExists = false;
        if (cursor.moveToFirst()) {
            // A  report with the mmsi exists
            meteoHydroReportExists = true;
        }
        cursor.close();
        return meteoHydroReportExists;
    }

    /**
     * Only the existence of a row matters; the selected name is never read.
     */
    public boolean isNavAid(int mmsi) {
        String query = "SELECT mmsi, name FROM nav_aid WHERE mmsi=" + mmsi;
        Cursor cursor = database.rawQuery(query, null);
        boolean navAidExists = false;
        if (cursor.moveToFirst()) {
            // A nav aid with the mmsi exists
            navAidExists = true;
        }
        cursor.close();
        return navAidExists;
    }

    public boolean isOpen() {
        if (database.isOpen()) {
            return true;
        } else {
            return false;
        }
    }

    // Check if there is a recent meteoHydro record
    public boolean isRecentMeteoHydro(int mmsi, long ref_updated) {
        // ref_updated 100,000,000 gives a cutoff of 56,800,000 because 12 hours is 43,200,000 ms;
        // only rows with updated strictly above it count.
        boolean recentProduct = false;
        // Accept meteoHydro reports at most 12 hours older than the reference time
        long latest_updated = ref_updated - (60000 * 60 * 12);
        String query = "SELECT mmsi FROM meteo_hydro WHERE mmsi=" + mmsi + " AND updated >" + latest_updated;
        Cursor meteoHydroCursor = database.rawQuery(query, null);
        if (meteoHydroCursor.moveToFirst()) {
            // A recent meteoHydro report exists
            recentProduct = true;
        }
        meteoHydroCursor.close();
        return recentProduct;
    }

    /**
     * Existence check on static_data, which the INNER JOIN in the ship queries needs for a vessel
     * to appear.
     */
    public boolean isStaticData(int mmsi) {
        String query = "SELECT mmsi, shipname FROM static_data WHERE mmsi=" + mmsi;
        Cursor cursor = database.rawQuery(query, null);
        boolean staticDataExists = false;
        if (cursor.moveToFirst()) {
            // A static report with the mmsi exists
            staticDataExists = true;
        }
        cursor.close();
        return staticDataExists;
    }

    /**
     * True only when the newest safety message for the mmsi is under 25 minutes old (1,500,000 ms)
     * and contains the text test in any letter case.
     */
    public boolean isTestingAisSart(int mmsi)   {
        // With max() the bare message column comes from the row with the largest updated, so the
        // age and text tests apply to the same message.
        String query = "SELECT message, max(updated) as max_updated FROM safety_related_message WHERE mmsi=" + mmsi;
        Cursor cursor = database.rawQuery(query, null);
        long updated = 0;
        String message = "";
        if (cursor.moveToFirst()) {
            updated = cursor.getLong(cursor.getColumnIndex("max_updated"));
            message = cursor.getString(cursor.getColumnIndex("message"));
        }
        cursor.close();

        DateTime n = new DateTime(DateTimeZone.UTC);
        long now = n.getMillis();
        long delta_last_updated_millis =  now - updated;
        // Example: a message stored 10 minutes ago gives a delta of 600,000 ms, below 1,500,000,
        // so its text decides the result.
        if( ((delta_last_updated_millis < DateUtils.MINUTE_IN_MILLIS * 25)) ) {
            // Lowercasing first makes the match case-insensitive, so TEST and Test both count.
            String testMessage = message.toLowerCase();
            if (testMessage.contains("test")) {
                return true;
            }
            else {
                return false;
            }
        } else{
            return false;
        }

    }

    /**
     * Must be paired with mCommitTransaction on the same thread; batching inserts between the two
     * commits them together.
     */
    public void mBeginTransaction() {
        database.beginTransaction();
    }
    /**
     * Marks the transaction successful before ending it, so everything since mBeginTransaction is
     * committed rather than rolled back.
     */
    public void mCommitTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }
    /**
     * Integer form of isOpen: 1 when the shared database is open, 0 otherwise.
     */
    public int mIsOpen() {
        if (database.isOpen()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Reassigns the static handle first, then builds a second instance whose constructor compiles
     * new statements and reassigns the static helper and database again; this instance then adopts
     * those statements.
     */
    public void mOpenDb() {
        database = openHelper.getWritableDatabase();
        // Statements compiled before close() stay tied to the closed connection, so take ones
        // compiled against the reopened database.
        DB_AIS_Target reopened = new DB_AIS_Target();
        insertStaticDataStatement = reopened.insertStaticDataStatement;
        insertPositionReportStatement = reopened.insertPositionReportStatement;
        insertPositionReportLogStatement = reopened.insertPositionReportLogStatement;
        insertNavAidStatement = reopened.insertNavAidStatement;
        insertBaseStationStatement = reopened.insertBaseStationStatement;
        insertSafetyMessageStatement = reopened.insertSafetyMessageStatement;
        insertMeteoHydroStatement = reopened.insertMeteoHydroStatement;
    }


    /**
     * Writes only alarm_acknowledged; alarm_status and alarm_updated keep their values.
     */
    public void updateAlarmAck(int mmsi, long ack) {
        String query = "UPDATE static_data SET alarm_acknowledged = " + ack + " WHERE mmsi = " + mmsi;
        try {
            database.execSQL(query);
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }
    /**
     * alarm_updated is stamped with the current clock, not a time supplied by the caller, so it
     * records when the status was stored.
     */
    public void updateAlarmStatus(int mmsi, int status) {
        String query = "UPDATE static_data SET alarm_status = " + status + ", alarm_updated = " +  System.currentTimeMillis() + " WHERE mmsi = " + mmsi;
        try {
            database.execSQL(query);
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }

    /**
     * Numbers are written into the SQL text while the two text fields go through placeholders in
     * order: epfd, then str_updated.
     */
    public void updateBaseStation(BaseStation baseStation) {

        // The plus before the accuracy value is a unary plus in SQL, so 1 or 0 is stored
        // unchanged.
        String query = "UPDATE base_station SET " +
                "accuracy = + " + ( baseStation.getAccuracy() ? 1 : 0) + ", lon = " + baseStation.getLongitude()  + ", lat = " + baseStation.getLatitude() +
                ", epfd = ?, str_updated = ?, updated = " + baseStation.getUpdated() +
                " WHERE mmsi = " + baseStation.getMmsi();
        try {
            database.execSQL(query, new Object[]{baseStation.getEpfd(), baseStation.getStrUpdated()});
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }


    /**
     * Rewrites every meteo_hydro row with this mmsi, since the table can hold several; all values
     * are written into the SQL text.
     */
    public void updateMeteoHydro(MeteoHydro meteoHydro) {
        String query = "UPDATE meteo_hydro SET " +
                "lon = + " + meteoHydro.getLongitude() + ", lat = " + meteoHydro.getLatitude() + ", wind_speed = " + meteoHydro.getWind_speed() +
                ", wind_direction = " + meteoHydro.getWind_direction() + ", gust_speed = " + meteoHydro.getGust_speed() +
                ", gust_direction = " + meteoHydro.getGust_direction() + ", air_temperature = " + meteoHydro.getAir_temperature() +
                ", air_pressure = " + meteoHydro.getAir_pressure() +
                ", current_speed = " + meteoHydro.getCurrent_speed() + ", current_direction = " + meteoHydro.getCurrent_direction() +
                ", water_temperature = " + meteoHydro.getWater_temperature() + ", updated = " + meteoHydro.getUpdated() +
                " WHERE mmsi = " + meteoHydro.getMmsi();
        try {
            database.execSQL(query);
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }


    /**
     * Boolean fields are converted to 1 or 0 first so the SQL stores the same encoding
     * insertNavAid uses.
     */
    public void updateNavAid(NavAid navAid) {

        int accuracy= navAid.getAccuracy() ? 1 : 0;
        int raim = navAid.getRaim() ? 1 : 0;
        int virtual_aid = navAid.getVirtual_aid() ? 1 : 0;
        int offPosition = navAid.getOff_position() ? 1 : 0;
        int assigned = navAid.getAssigned() ? 1 : 0;

        // The four placeholders are filled in order by aid_type, name, epfd and str_updated; the
        // argument array below must keep that order.
        String query = "UPDATE nav_aid SET " +
                "aid_type = ?" +
                ", name = ?" +
                ", accuracy = + " + accuracy +
                ", lon = " + navAid.getLongitude() +
                ", lat = " + navAid.getLatitude() +
                ", to_bow = " + navAid.getTo_bow() +
                ", to_stern = " + navAid.getTo_stern() +
                ", to_port = " + navAid.getTo_port() +
                ", to_starboard = " + navAid.getTo_starboard() +
                ", epfd = ?" +
                ", second = " + navAid.getSecond() +
                ", off_position = " + offPosition +
                ", regional = " + navAid.getRegional() +
                ", raim = " + raim +
                ", virtual_aid = " + virtual_aid +
                ", assigned = " + assigned +
                ", str_updated = ?" +
                ", updated = " + navAid.getUpdated() +
                " WHERE mmsi = " + navAid.getMmsi();
        try {
            database.execSQL(query, new Object[]{navAid.getAid_type(), navAid.getName(), navAid.getEpfd(), navAid.getStrUpdated()});
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }

    /**
     * Updates every static field except destination and the alarm columns, which keep their stored
     * values.
     */
    public void updateStaticData(Ship ship) {

        // Strip quotes from callsign and vessel name
        String callsign = ship.getCallsign().replace("'", "");
        // Apostrophes are removed before binding, so a name such as O'HARA is stored as OHARA.
        String shipName = ship.getName().replace("'", "");

        String query = "UPDATE static_data SET " +
                "callsign = ?, shipname = ?, " +
                "shiptype = ?, to_bow = " + ship.getTo_bow() +
                ", to_stern = " + ship.getTo_stern() +
                ", to_port = " + ship.getTo_port() +
                ", to_starboard = " + ship.getTo_starboard() +
                ", epfd = ?" +
                ", draught = " + ship.getDraught() + ", str_updated = ?" +
                ", updated = " + ship.getUpdated() +
                " WHERE mmsi = " + ship.getMmsi();

        try {
            database.execSQL(query, new Object[]{callsign, shipName, ship.getShiptype(), ship.getEpfd(), ship.getStrUpdated()});
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }

    }

    /**
     * Touches only the name and timestamps, leaving callsign and dimensions as earlier updates
     * wrote them.
     */
    public void updateStaticDataPartA(Ship ship) {
        String query = "UPDATE static_data SET " +
                "shipname = ?, str_updated = ?" +
                ", updated = " + ship.getUpdated() +
                " WHERE mmsi = " + ship.getMmsi();

        try {
            database.execSQL(query, new Object[]{ship.getName(), ship.getStrUpdated()});
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }

    }

    /**
     * Writes callsign, type, dimensions, epfd and draught but leaves the ship name unchanged.
     */
    public void updateStaticDataPartB(Ship ship) {
        String query = "UPDATE static_data SET " +
                "callsign = ?, " +
                "shiptype = ?, to_bow = " + ship.getTo_bow() +
                ", to_stern = " + ship.getTo_stern() +
                ", to_port = " + ship.getTo_port() +
                ", to_starboard = " + ship.getTo_starboard() +
                ", epfd = ?" +
                ", draught = " + ship.getDraught() + ", str_updated = ?" +
                ", updated = " + ship.getUpdated() +
                " WHERE mmsi = " + ship.getMmsi();

        try {
            database.execSQL(query, new Object[]{ship.getCallsign(), ship.getShiptype(), ship.getEpfd(), ship.getStrUpdated()});
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }


    }

    /**
     * Runs VACUUM only when the file has reached triggerSizeMo; returns true only when it ran
     * without an SQLiteException.
     */
    public boolean vacuumDb(double triggerSizeMo) {
        long t = System.currentTimeMillis();
        File dbFile = context.getDatabasePath(database.getPath());
        // Size in units of 1,000,000 bytes: a 25,300,000 byte file gives 25.3, which against a
        // trigger of 20 lets the vacuum run.
        double beforeMo = dbFile.length() / 1000000.0;
        if (beforeMo < triggerSizeMo) {
            Log.i(TAG, "Database Vacuum not run. Size " + String.format("%.1fMo", beforeMo) + " under the trigger size of " + triggerSizeMo + "Mo");
            return false;
        }
        try {
            // VACUUM rebuilds the file to reclaim space left by deleted rows and cannot run inside
            // an open transaction; that failure surfaces as an SQLiteException and returns false.
            database.execSQL("VACUUM;");
            Log.i(TAG, "Database Vacuum successfully ran in " + (System.currentTimeMillis() - t) + " ms " + "- Db size changed from " + String.format("%.1fMo", beforeMo) + " to " + String.format("%.1fMo", dbFile.length() / 1000000.0));
            return true;
        } catch (SQLiteException ex) {
            Log.i(TAG, "Database Vacuum failed after " + (System.currentTimeMillis() - t) + " ms");
            return false;
        }
    }

    /**
     * Same delete as clearMeteoHydro(int), keyed on the reading's mmsi.
     */
    public void clearMeteoHydro(MeteoHydro meteoHydro) {

        String query = "delete from meteo_hydro WHERE mmsi = " + meteoHydro.getMmsi();
        try {
            database.execSQL(query);
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }

    }

    /**
     * Clears first so that only id, mmsi and callsign are set; every other column of the new row
     * is NULL, and a duplicate mmsi fails the UNIQUE constraint and is only logged.
     */
    public void insertStaticDataPartB(int mmsi, String callsign) {
        try {
            insertStaticDataStatement.clearBindings();
            insertStaticDataStatement.bindNull(1);
            insertStaticDataStatement.bindLong(2, mmsi);
            insertStaticDataStatement.bindString(3, callsign);
            insertStaticDataStatement.executeInsert();
            insertStaticDataStatement.clearBindings();
        } catch (RuntimeException ex) {
            Log.e(TAG, "RuntimeException " + ex.getMessage());
        }
    }

    /**
     * Creates the schema on first open and rebuilds it on a version change; getInstance keeps one
     * helper per process.
     */
    public static class OpenHelper extends SQLiteOpenHelper {

        /**
         * Lazily set by getInstance and never cleared, so later calls reuse the first helper even
         * after it is closed.
         */
        public static OpenHelper instance;

        public OpenHelper(final Context context) {
            // Version 8: opening a file with a lower version triggers onUpgrade.
            super(context, "sailgrib_ais_targets.db", null, 8);
        }

        public static OpenHelper getInstance(final Context context) {
            if (instance == null) {
                // The application context is kept so the long-lived helper does not hold on to an
                // activity.
                instance = new OpenHelper(context.getApplicationContext());
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // mmsi is UNIQUE here, as in nav_aid and base_station, which is why their insert
            // methods fail for a known mmsi and the update methods exist.
            db.execSQL("CREATE TABLE " + "static_data " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "mmsi INTEGER UNIQUE, " +
                    "callsign TEXT, " +
                    "shipname TEXT, " +
                    "shiptype TEXT, " +
                    "to_bow INTEGER, " +
                    "to_stern INTEGER, " +
                    "to_port INTEGER, " +
                    "to_starboard INTEGER, " +
                    "epfd TEXT, " +
                    "draught DOUBLE, " +
                    "destination TEXT, " +
                    "str_updated TEXT, " +
                    "updated LONG," +
                    "alarm_status INTEGER," +
                    "alarm_updated LONG," +
                    "alarm_acknowledged LONG);");

            db.execSQL("CREATE TABLE " + "nav_aid " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "mmsi INTEGER UNIQUE, " +
                    "aid_type TEXT, " +
                    "name TEXT, " +
                    "accuracy INTEGER, " +
                    "lon DOUBLE, " +
                    "lat DOUBLE, " +
                    "to_bow INTEGER, " +
                    "to_stern INTEGER, " +
                    "to_port INTEGER, " +
                    "to_starboard INTEGER, " +
                    "epfd TEXT, " +
                    "second INTEGER, " +
                    "off_position INTEGER, " +
                    "regional INTEGER, " +
                    "raim INTEGER, " +
                    "virtual_aid INTEGER, " +
                    "assigned INTEGER, " +
                    "str_updated TEXT, " +
                    "updated LONG);");

            // position_report keeps many rows per mmsi, one per received report; readers pick the
            // newest with Max(updated).
            db.execSQL("CREATE TABLE " + "position_report " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "source INTEGER , " +
                    "msg_type INTEGER , " +
                    "mmsi INTEGER , " +
                    "status TEXT, " +
                    "speed DOUBLE, " +
                    "accuracy INTEGER, " +
                    "lon DOUBLE, " +
                    "lat DOUBLE, " +
                    "course DOUBLE, " +
                    "heading INTEGER, " +
                    "second INTEGER, " +
                    "maneuver TEXT, " +
                    "str_updated TEXT, " +
                    "updated LONG, " +
                    "distance DOUBLE, " +
                    "cpa DOUBLE, " +
                    "tcpa DOUBLE, " +
                    "crossing_behind INTEGER);");

            db.execSQL("CREATE TABLE " + "position_report_log " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "source INTEGER , " +
                    "msg_type INTEGER , " +
                    "mmsi INTEGER , " +
                    "status TEXT, " +
                    "speed DOUBLE, " +
                    "accuracy INTEGER, " +
                    "lon DOUBLE, " +
                    "lat DOUBLE, " +
                    "course DOUBLE, " +
                    "heading INTEGER, " +
                    "second INTEGER, " +
                    "maneuver TEXT, " +
                    "str_updated TEXT, " +
                    "updated LONG, " +
                    "distance DOUBLE, " +
                    "cpa DOUBLE, " +
                    "tcpa DOUBLE, " +
                    "crossing_behind INTEGER);");



            // One row per station by UNIQUE mmsi; updateBaseStation rewrites it in place.
            db.execSQL("CREATE TABLE " + "base_station " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "mmsi INTEGER UNIQUE, " +
                    "accuracy INTEGER, " +
                    "lon DOUBLE, " +
                    "lat DOUBLE, " +
                    "epfd TEXT, " +
                    "str_updated TEXT, " +
                    "updated LONG" +
                    ");");


            db.execSQL("CREATE TABLE " + "safety_related_message " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "mmsi INTEGER, " +
                    "message TEXT, " +
                    "str_updated TEXT, " +
                    "updated LONG" +
                    ");");


            // No UNIQUE on mmsi, so repeated inserts leave several readings per vessel.
            db.execSQL("CREATE TABLE " + "meteo_hydro " +
                    "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "mmsi INTEGER, " +
                    "lon DOUBLE, " +
                    "lat DOUBLE, " +
                    "wind_speed DOUBLE, " +
                    "wind_direction INTEGER, " +
                    "gust_speed DOUBLE, " +
                    "gust_direction INTEGER, " +
                    "air_temperature DOUBLE, " +
                    "air_pressure INTEGER, " +
                    "current_speed DOUBLE, " +
                    "current_direction INTEGER, " +
                    "water_temperature DOUBLE, " +
                    "updated LONG" +
                    ");");


            // Index for static data reports
            db.execSQL("CREATE INDEX static_data_mmsi_idx ON static_data (mmsi);");
            // Index for position reports
            db.execSQL("CREATE INDEX position_report_mmsi_idx ON position_report (source, mmsi, updated);");
            // Index for  meteo_hydro products
            db.execSQL("CREATE INDEX meteo_hydro_mmsi_idx ON meteo_hydro(mmsi);");

        }

        /**
         * Drops all seven tables and recreates them, so every stored vessel, report and reading is
         * lost on any version change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS static_data;");
            db.execSQL("DROP TABLE IF EXISTS nav_aid;");
            db.execSQL("DROP TABLE IF EXISTS position_report;");
            db.execSQL("DROP TABLE IF EXISTS position_report_log;");
            db.execSQL("DROP TABLE IF EXISTS base_station;");
            db.execSQL("DROP TABLE IF EXISTS safety_related_message;");
            db.execSQL("DROP TABLE IF EXISTS meteo_hydro;");
            onCreate(db);
        }
    }




}
