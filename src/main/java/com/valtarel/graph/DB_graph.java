/*
 * Stores timed boat performance samples in the SQLite table graph_points and reads, counts or
 * deletes them by time window. The openHelper and database fields are static, so every DB_graph
 * instance shares one helper singleton and one open handle, and close or mOpenDb on one affects
 * all of them. The constructor opens the writable database and compiles the insert statement that
 * insertPoint reuses. Each point is stamped with the current epoch millis when inserted, and every
 * window query compares that column with a cutoff computed from the current time.
 * mBeginTransaction and mCommitTransaction wrap a batch of work in one transaction.
 */
package com.valtarel.graph;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DB_graph {
    public static final String LOG_TAG = DB_graph.class.getSimpleName();
    public static OpenHelper openHelper;
    public static SQLiteDatabase database;
    public Context context;
    /**
     * Compiled once per instance and reused by insertPoint, with its bindings cleared after each
     * use.
     */
    public SQLiteStatement insertStatement;

    public DB_graph(Context context)
    {
        this.context = context;
        openHelper = OpenHelper.getInstance(context);
        database = openHelper.getWritableDatabase();
        String sql = "insert into graph_points " +
                "(id, latitude, longitude, sog, cog, stw, ctw, tws, twd, twa, cs, cd, stw_eff, vmg_eff, polar, timestamp) " +
                "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        this.insertStatement = database.compileStatement(sql);
        insertStatement.clearBindings();
    }

    public void close() {
        // Closes the shared static helper, so the handle used by other DB_graph instances is
        // closed as well.
        if (openHelper != null) openHelper.close();
    }

    public void insertPoint(GraphPoint pt)
    {
        // Binding NULL to the AUTOINCREMENT id lets SQLite assign the next row id.
        insertStatement.bindNull(1);
        insertStatement.bindDouble(2, pt.getLatitude());
        insertStatement.bindDouble(3, pt.getLongitude());
        insertStatement.bindDouble(4, pt.getSog());
        insertStatement.bindDouble(5, pt.getCog());
        insertStatement.bindDouble(6, pt.getStw());
        insertStatement.bindDouble(7, pt.getCtw());
        insertStatement.bindDouble(8, pt.getTws());
        insertStatement.bindDouble(9, pt.getTwd());
        insertStatement.bindDouble(10, pt.getTwa());
        insertStatement.bindDouble(11, pt.getCs());
        insertStatement.bindDouble(12, pt.getCd());
        insertStatement.bindDouble(13, pt.getStw_eff());
        insertStatement.bindDouble(14, pt.getVmg_eff());
        insertStatement.bindString(15, pt.getPolar());
        // The stored timestamp is the insert time in epoch millis, not a value taken from pt.
        insertStatement.bindLong(16, new DateTime().getMillis());
        insertStatement.executeInsert();
        // Clearing the bindings leaves the statement blank for the next point.
        insertStatement.clearBindings();
    }

    /**
     * Removes every stored point, whatever its time.
     */
    public void deletePreviousData(){
        String sql = "delete from graph_points";
        database.execSQL(sql);
    }

    /**
     * Deletes rows at or before now minus (hours - 1) hours, so hours = 3 keeps only the last 2
     * hours and hours = 1 deletes everything up to now.
     */
    public void deletePreviousHours(int hours){
        DateTimeZone dateTimeZone = DateTimeZone.getDefault();
        DateTime utcDt = new DateTime(dateTimeZone).plusHours(-hours+1);
        // withZone changes only the zone used for display; getMillis returns the same instant, so
        // the cutoff does not depend on the local zone.
        utcDt = utcDt.withZone(DateTimeZone.UTC);
        Long previoushoursMilli = utcDt.getMillis();
        String sql = "DELETE  from graph_points WHERE timestamp <=" + previoushoursMilli;
        database.execSQL(sql);
    }
    /**
     * Same rule counted in days: days = 2 deletes rows at or before this time yesterday.
     */
    public void deletePreviousDays(int days){
        DateTimeZone dateTimeZone = DateTimeZone.getDefault();
        DateTime utcDt = new DateTime(dateTimeZone).plusDays(-days+1);
        utcDt = utcDt.withZone(DateTimeZone.UTC);
        Long previousDaysMilli = utcDt.getMillis();
        String sql = "DELETE  from graph_points WHERE timestamp <=" + previousDaysMilli;
        database.execSQL(sql);
    }

    /**
     * For example, minutes = 10 deletes rows at or before now minus 9 minutes.
     */
    public void deletePreviousMinutes(int minutes){
        DateTime dt = new DateTime();
        DateTime minDt = dt.plusMinutes(-minutes+1);
        Long previousminutesMilli = minDt.getMillis();
        String sql = "DELETE  from graph_points WHERE timestamp <=" + previousminutesMilli;
        database.execSQL(sql);
    }

    /**
     * Counts the rows that deletePreviousMinutes with the same minutes would delete, using the
     * same cutoff formula.
     */
    public int getDeletePreviousMinutesCount(int minutes){
        DateTime dt = new DateTime();
        DateTime minDt = dt.plusMinutes(-minutes+1);
        Long previousminutesMilli = minDt.getMillis();
        // count(latitude) counts rows whose latitude is not null, and insertPoint always binds a
        // double there.
        String sql = "SELECT count(latitude)as points_count FROM graph_points WHERE timestamp <=" + previousminutesMilli;
        Cursor recordSet = database.rawQuery(sql, null);
        int pointscount = 0;
        if(recordSet != null && recordSet.moveToFirst()){
            pointscount = recordSet.getInt(recordSet.getColumnIndex("points_count"));
        }
        recordSet.close();
        return  pointscount;
    }
    /**
     * Total number of stored points, with no time filter.
     */
    public int getPerformancePointsCount() {
        String sql = "SELECT count(latitude)as points_count FROM graph_points";
        Cursor recordSet = database.rawQuery(sql, null);
        int pointscount = 0;
        if(recordSet != null && recordSet.moveToFirst()){
            pointscount = recordSet.getInt(recordSet.getColumnIndex("points_count"));
        }
        recordSet.close();
        return  pointscount;
    }

    //returns points since local start of day, (days - 1) days ago
    public ArrayList<GraphPoint> getPerformancePoints(int days) {
        ArrayList<GraphPoint> pointArray = new ArrayList<GraphPoint>();
        DateTimeZone dateTimeZone = DateTimeZone.getDefault();
        // The window starts at local midnight, so days = 1 returns points since midnight today and
        // days = 3 since midnight two days ago, whatever the hour now.
        DateTime dt = new DateTime(dateTimeZone).withTimeAtStartOfDay();
        DateTime utcDt = dt.plusDays(-days+1);
        utcDt = utcDt.withZone(DateTimeZone.UTC);
        Long previousdayMilli = utcDt.getMillis();
        String sql = "SELECT latitude, longitude,sog,cog,stw,ctw,tws,twd,twa,cs,cd,stw_eff,vmg_eff,polar,timestamp FROM graph_points WHERE " +
                "timestamp >=" + previousdayMilli + " ORDER BY timestamp ASC";
        // Rows come back oldest first; the column indexes 0 to 14 below follow the order of the
        // SELECT list, and getFloat narrows each stored REAL to float.
        Cursor recordSet = database.rawQuery(sql, null);
        if(recordSet != null && recordSet.moveToFirst())
            while (!recordSet.isAfterLast()) {
                GraphPoint currentPoint = new GraphPoint();
                currentPoint.setLatitude(recordSet.getFloat(0));
                currentPoint.setLongitude(recordSet.getFloat(1));
                currentPoint.setSog(recordSet.getFloat(2));
                currentPoint.setCog(recordSet.getFloat(3));
                currentPoint.setStw(recordSet.getFloat(4));
                currentPoint.setCtw(recordSet.getFloat(5));
                currentPoint.setTws(recordSet.getFloat(6));
                currentPoint.setTwd(recordSet.getFloat(7));
                currentPoint.setTwa(recordSet.getFloat(8));
                currentPoint.setCs(recordSet.getFloat(9));
                currentPoint.setCd(recordSet.getFloat(10));
                currentPoint.setStw_eff(recordSet.getFloat(11));
                currentPoint.setVmg_eff(recordSet.getFloat(12));
                currentPoint.setPolar(recordSet.getString(13));
                currentPoint.setTimestamp(recordSet.getLong(14));
                pointArray.add(currentPoint);
                recordSet.moveToNext();
            }
        recordSet.close();
        return  pointArray;
    }

    //returns points since now - minutes + 1
    public ArrayList<GraphPoint> getPerformancePointsMinutes(int minutes) {
        ArrayList<GraphPoint> pointArray = new ArrayList<GraphPoint>();
        DateTimeZone dateTimeZone = DateTimeZone.getDefault();
        // For example, minutes = 60 starts the window 59 minutes ago.
        DateTime dt = new DateTime(dateTimeZone).plusMinutes(-minutes+1);
        DateTime utcDt = dt;
        utcDt = utcDt.withZone(DateTimeZone.UTC);
        Long previousdayMilli = utcDt.getMillis();
        // The logged count comes from a second query, so each call runs two reads.
        Log.d(LOG_TAG, "points count " + minutes + " " + getPerformancePointsMinutesCount(minutes));

        String sql = "SELECT latitude, longitude,sog,cog,stw,ctw,tws,twd,twa,cs,cd,stw_eff,vmg_eff,polar,timestamp FROM graph_points WHERE " +
                 "timestamp >=" + previousdayMilli + " ORDER BY timestamp ASC";
        // Rows are read with the same oldest-first column mapping as getPerformancePoints.
        Cursor recordSet = database.rawQuery(sql, null);
        if(recordSet != null && recordSet.moveToFirst())
            while (!recordSet.isAfterLast()) {
                GraphPoint currentPoint = new GraphPoint();
                currentPoint.setLatitude(recordSet.getFloat(0));
                currentPoint.setLongitude(recordSet.getFloat(1));
                currentPoint.setSog(recordSet.getFloat(2));
                currentPoint.setCog(recordSet.getFloat(3));
                currentPoint.setStw(recordSet.getFloat(4));
                currentPoint.setCtw(recordSet.getFloat(5));
                currentPoint.setTws(recordSet.getFloat(6));
                currentPoint.setTwd(recordSet.getFloat(7));
                currentPoint.setTwa(recordSet.getFloat(8));
                currentPoint.setCs(recordSet.getFloat(9));
                currentPoint.setCd(recordSet.getFloat(10));
                currentPoint.setStw_eff(recordSet.getFloat(11));
                currentPoint.setVmg_eff(recordSet.getFloat(12));
                currentPoint.setPolar(recordSet.getString(13));
                currentPoint.setTimestamp(recordSet.getLong(14));
                pointArray.add(currentPoint);
                recordSet.moveToNext();
            }
        recordSet.close();
        return  pointArray;
    }

    //returns count of points since now - minutes + 1
    public int getPerformancePointsMinutesCount(int minutes) {
        DateTimeZone dateTimeZone = DateTimeZone.getDefault();
        DateTime dt = new DateTime(dateTimeZone);
        DateTime minDt = dt.plusMinutes(-minutes+1);
        DateTime utcDt = minDt.withZone(DateTimeZone.UTC);
        Long previousdayMilli = utcDt.getMillis();
        String sql = "SELECT count(latitude)as points_count FROM graph_points WHERE timestamp >=" + previousdayMilli;
        Cursor recordSet = database.rawQuery(sql, null);
        int pointscount = 0;
        if(recordSet != null && recordSet.moveToFirst()){
            pointscount = recordSet.getInt(recordSet.getColumnIndex("points_count"));
        }
        recordSet.close();
        return  pointscount;
    }

    /**
     * Counts rows strictly older than the now minus (minutes - 1) cutoff, the opposite side of the
     * >= test used by getPerformancePointsMinutesCount.
     */
    public int getPerformancePointsMinutesCountReversed(int minutes) {
        DateTimeZone dateTimeZone = DateTimeZone.getDefault();
        DateTime dt = new DateTime(dateTimeZone);
        DateTime minDt = dt.plusMinutes(-minutes+1);
        DateTime utcDt = minDt.withZone(DateTimeZone.UTC);
        Long previousdayMilli = utcDt.getMillis();
        String sql = "SELECT count(latitude)as points_count FROM graph_points WHERE timestamp <" + previousdayMilli;
        Cursor recordSet = database.rawQuery(sql, null);
        int pointscount = 0;
        if(recordSet != null && recordSet.moveToFirst()){
            pointscount = recordSet.getInt(recordSet.getColumnIndex("points_count"));
        }
        recordSet.close();
        return  pointscount;
    }

    /**
     * Newest insert time in epoch millis, as stamped by insertPoint.
     */
    public long getMaxTimestamp(){
        String sql = "SELECT max(timestamp)as max_timestamp FROM graph_points";
        Cursor recordSet = database.rawQuery(sql, null);
        long max_timestamp = 0l;
        if(recordSet != null && recordSet.moveToFirst()){
            max_timestamp = recordSet.getLong(recordSet.getColumnIndex("max_timestamp"));
        }
        recordSet.close();
        return  max_timestamp;
    }

    /**
     * parameter is placed into the SQL as a column name, so it must name a numeric column of
     * graph_points. The result is true when that column sums to a nonzero value over the window:
     * values 0 and 0 give false, and so do 3.2 and -3.2, whose sum is 0.
     */
    public boolean isParameterAvailable(String parameter, int previousMinutes){
        DateTimeZone dateTimeZone = DateTimeZone.getDefault();
        DateTime dt = new DateTime(dateTimeZone);
        DateTime minDt = dt.plusMinutes(-previousMinutes+1);
        DateTime utcDt = minDt.withZone(DateTimeZone.UTC);
        Long previousMinutesMilli = utcDt.getMillis();
        String sql = "SELECT sum(" + parameter + ") as sum_parameter FROM graph_points WHERE timestamp >=" + previousMinutesMilli;
        Cursor recordSet = database.rawQuery(sql, null);
        float sum_parameter = 0.0f;
        if(recordSet != null && recordSet.moveToFirst()){
            sum_parameter = recordSet.getFloat(recordSet.getColumnIndex("sum_parameter"));
        }
        recordSet.close();
        return Math.abs(sum_parameter) > 0;
    }

    public boolean isOpen(){
        if (database.isOpen()){
            return true;
        }else return false;
    }

    /**
     * Runs VACUUM only when the database file is at least minDbSizeMb megabytes, counting 1e6
     * bytes per megabyte; a 4.2 MB file with a 5 MB threshold is left alone and false is returned.
     * True means VACUUM finished, and an SQLiteException is logged and gives false.
     */
    public boolean vacuumDb(double minDbSizeMb) {
        long start = System.currentTimeMillis();
        File databasePath = context.getDatabasePath(database.getPath());
        double sizeBefore = databasePath.length() / 1.0e6;
        if (sizeBefore >= minDbSizeMb) {
            try {
                database.execSQL("VACUUM;");
                long elapsed = System.currentTimeMillis() - start;
                double sizeAfter = databasePath.length() / 1.0e6;
                Log.i(LOG_TAG, "Database Vacuum successfully ran in " + elapsed + " ms - Db size changed from " + String.format("", sizeBefore) + "" + String.format("", sizeAfter) + "");
                return true;
            } catch (SQLiteException e) {
                long elapsed = System.currentTimeMillis() - start;
                Log.i(LOG_TAG, "Database Vacuum failed after " + elapsed + "");
                return false;
            }
        } else {
            Log.i(LOG_TAG, "Database Vacuum not run. Size " + String.format( "", sizeBefore) + " under the trigger size of " + minDbSizeMb + "");
            return false;
        }
    }

    /**
     * Starts a transaction on the shared handle; it is meant to be paired with mCommitTransaction.
     */
    public void mBeginTransaction(){
        database.beginTransaction();
    }

    /**
     * Marks the transaction successful before ending it so its changes are committed; it must
     * follow mBeginTransaction on the same thread.
     */
    public void mCommitTransaction(){
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Integer form of isOpen: 1 when the shared handle is open, 0 otherwise.
     */
    public int mIsOpen(){
        if (database.isOpen()){
            return 1;
        }else return 0;
    }

    /**
     * Reassigns the shared static handle from the helper, for use after the database was closed.
     */
    public void mOpenDb(){
        database = openHelper.getWritableDatabase();
    }

    /**
     * Creates the performance database file and rebuilds its schema when the version changes.
     */
    public static class OpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "sailgrib_performance.db";
        private static final int DATABASE_VERSION = 11;
        public static OpenHelper instance;

        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Lazily creates one helper bound to the application context, so it keeps no reference to
         * the Context passed in.
         */
        public static OpenHelper getInstance(Context context)
        {
            if(instance == null)
                instance = new OpenHelper(context.getApplicationContext());
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            final String performance_table_sql = "CREATE TABLE graph_points (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL, sog REAL, cog REAL, stw REAL, ctw REAL, " +
                    "tws REAL, twd REAL, twa REAL, cs REAL, cd REAL, stw_eff REAL, vmg_eff REAL, polar STRING, timestamp LONG);";
            // The timestamp index serves the range filters and the ORDER BY timestamp of the
            // queries above.
            final String performance_timestamp_index_sql = "CREATE INDEX timpestamp_idx ON graph_points (timestamp);";
            db.execSQL(performance_table_sql);
            db.execSQL(performance_timestamp_index_sql);
        }

        /**
         * Any version change drops graph_points and rebuilds it empty, so all stored points are
         * lost on upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            final String dropperformance_sql = "DROP TABLE IF EXISTS graph_points;";
            db.execSQL(dropperformance_sql);
            onCreate(db);
        }
    }
}
