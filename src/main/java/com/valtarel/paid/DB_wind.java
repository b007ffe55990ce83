/*
 * Keeps an SQLite table of metadata for decoded GRIB records (id, parameter type, formatted date,
 * epoch milliseconds, unit, divisor, grid size) and answers time and type lookups over it.
 * Constructing a DB_wind gets the singleton OpenHelper, opens the database into static fields
 * shared by every instance, and usually compiles the insert statement and empties the table.
 * Callers then feed records through insert, optionally between mBeginTransaction and
 * mCommitTransaction, and later use the query methods to find record ids by time and type. Many
 * queries return a raw Cursor that the caller must close; the others close theirs and return 0 or
 * 1 when nothing is found.
 */
package com.valtarel.paid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.GribRecordGDS;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DB_wind {

    public static final String TAG = "DB_wind";
    public static Logger log = Logger.getLogger(DB_wind.class);
    /**
     * Parameter names accepted by insert; a record whose type is not one of these names is never
     * stored.
     */
    public static enum GribParameter {
        ugrd,
        vgrd,
        prmsl,
        tcdc,
        apcp,
        prate,
        tmp,
        htsgw,
        wvdir,
        wvper,
        cape,
        hgt,
        uogrd,
        vogrd,
        wind,
        wdir,
        swdir,
        var180,
        dswrf;
        /**
         * Lists the same 19 constants in the same order as values().
         */
        public static GribParameter[] all(){
            return new GribParameter[]{ugrd, vgrd, prmsl, tcdc, apcp, prate, tmp, htsgw, wvdir, wvper, cape, hgt, uogrd, vogrd, wind, wdir, swdir, var180, dswrf};
        }
        private GribParameter(){};

    }
    /**
     * Matching is exact and case-sensitive, so "UGRD" gives false while "ugrd" gives true.
     */
    public static boolean knownParameter(String name){
        GribParameter[] allParameters = GribParameter.values();
        for (GribParameter p : allParameters) {
            if (p.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
    public SQLiteStatement insertStatement;
    /**
     * Static, so every instance shares one helper and one database; building a new DB_wind
     * reassigns both.
     */
    public static OpenHelper openHelper = null;
    public static SQLiteDatabase database;
    public Context context;

    /**
     * Compiles the insert and deletes every existing row, so creating an instance this way starts
     * an empty table.
     */
    public DB_wind(Context context) {
        this.context = context;
        openHelper = OpenHelper.getInstance(context);
        database = openHelper.getWritableDatabase();
        insertStatement = database.compileStatement("insert into records (id, type, datetime, datetimenr, unit,divisor, nx, ny) values (?,?,?,?,?,?,?,?);");
        insertStatement.clearBindings();
        database.execSQL("delete from records");
    }

    /**
     * Opens the database with the application context; when mOpenDb is true the insert
     * statement is prepared and all previous records are deleted.
     */
    public DB_wind( boolean mOpenDb) {
        // Only with mOpenDb true is insertStatement compiled; an instance built with false can
        // query but must not call insert.
        openHelper = OpenHelper.getInstance(SailGribApp.getAppContext());
        database = openHelper.getWritableDatabase();
        if (mOpenDb) {
            insertStatement = database.compileStatement("insert into records (id, type, datetime, datetimenr, unit,divisor, nx, ny) values (?,?,?,?,?,?,?,?);");
            insertStatement.clearBindings();
            database.execSQL("delete from records");
        }
    }

    /**
     * Closing the shared helper closes the database for every instance; mOpenDb reopens it.
     */
    public void close() {
        if(openHelper != null){
            openHelper.close();
        }
    }

    public void deletePreviousData() {
        database.execSQL("delete from records");
    }
    /**
     * @param id
     * @return the duration in hours of the parameter from GRIB with that id
     */
    public double getAPCPDuration(int id) {
        // Returns the stored divisor, which insert sets to the accumulation period in hours for
        // some apcp records; 1 is returned when no row has that id.
        String sqlQuery = "SELECT divisor FROM records WHERE id =" + id;
        Cursor cursor = database.rawQuery(sqlQuery, null);
        double duration = 1d;
        if (cursor.moveToFirst()) {
            duration = cursor.getDouble(cursor.getColumnIndex("divisor"));
        }
        cursor.close();
        return duration;
    }

    public Cursor getDateStringforDateTime(String iDateTime) {
        // iDateTime is epoch milliseconds as text, pasted into the query as a number.
        String sqlQuery = "SELECT distinct(datetime) as fdatetime, datetimenr FROM records WHERE datetimenr=" + iDateTime;
        return database.rawQuery(sqlQuery, null);
    }

    public Cursor getDateTimeforDateString(String iDateTime) {
        // Matches the formatted display string exactly, so the caller must pass a string built the
        // same way insert builds it.
        return database.rawQuery("SELECT distinct(datetimenr) as fdatetimenr, datetime FROM records WHERE datetime=?", new String[] {iDateTime});
    }

    /**
     * @return a list with all available DateTimes from the downloaded forecasts
     */
    public ArrayList<DateTime> getDateTimes() {
        ArrayList<DateTime> list = new ArrayList<DateTime>();
        // One entry per distinct timestamp, oldest first; an empty table gives an empty list
        // because the cursor is already after the last row.
        Cursor cursor = database.rawQuery("SELECT DISTINCT datetimenr FROM records order by datetimenr asc", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Long datetimenrLong = cursor.getLong(0);
            list.add(new DateTime(datetimenrLong,DateTimeZone.UTC));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public Cursor getDates() {

        // Groups by the display string, so one row comes back for each distinct formatted date,
        // ordered by its milliseconds.
        Cursor cursor= database.rawQuery("SELECT datetime,datetimenr FROM records GROUP BY datetime order by datetimenr asc", null);
        return cursor;
    }

    public Cursor getFirstForecastTime() {
        String sqlQuery = "SELECT min(datetimenr) as firstfdatetimenr FROM records";
        Cursor cursor = database.rawQuery(sqlQuery, null);
        return cursor;
    }

    /**
     * Reads the minimum timestamp through getFirstForecastTime and closes the cursor; 0 stays when
     * no row is read.
     */
    public long getFirstForecastTimemilli() {
        long time = 0;
        Cursor cursor = getFirstForecastTime();
        if (cursor.moveToFirst()) {
            time = cursor.getLong(cursor.getColumnIndex("firstfdatetimenr"));
        }
        cursor.close();
        return time;
    }

    public Cursor getLastForecastTime() {
        String sqlQuery = "SELECT max(datetimenr) as lastfdatetimenr FROM records";
        Cursor cursor = database.rawQuery(sqlQuery, null);
        return cursor;
    }

    /**
     * @return a Cursor that contain all the available nx in the db
     */
    public Cursor getNXs() {
        String sqlQuery = "SELECT distinct nx FROM records";
        return database.rawQuery(sqlQuery, null);
    }

    /**
     * isreallyNext chooses a strict bound: with stored times 03:00 and 06:00 and iDateTime at
     * 03:00, true gives 06:00 and false gives 03:00.
     */
    public long getNextDateTimeforDateTime(long iDateTime, boolean isreallyNext) {
        long time = 0;
        String sqlQuery = "";
        if (isreallyNext) {
            sqlQuery = "SELECT min(datetimenr) as pfdatetimenr, datetime FROM records WHERE datetimenr>" + iDateTime;
        } else {
            sqlQuery = "SELECT min(datetimenr) as pfdatetimenr, datetime FROM records WHERE datetimenr>=" + iDateTime;
        }
        Cursor cursor = database.rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            time = cursor.getLong(cursor.getColumnIndex("pfdatetimenr"));
        }
        cursor.close();
        return time;
    }

    public Cursor getNextForecastTime(String iDateTime) {
        
        String sqlQuery = "SELECT min(datetimenr) as nextfdatetimer FROM records WHERE datetimenr>" + iDateTime;
        Cursor cursor = database.rawQuery(sqlQuery, null);
        return cursor;
    }

    public Cursor getNextGribTimeforDateTime(long iDateTime, String iGRIBParameter) {
        
        String sqlQuery = "SELECT min(datetimenr) as nextgribtime FROM records WHERE datetimenr>=" + iDateTime + " AND type='" + iGRIBParameter + "'";
        Cursor cursor = database.rawQuery(sqlQuery, null);
        return cursor;
    }

    public int getNextRecordForType(long iDateTime, String iGribType) {
        
        // SQLite fills bare columns of a min() query from the row holding the minimum, so id is
        // that of the earliest record of this type at or after iDateTime, in either lower or upper
        // case.
        String sqlQuery = "SELECT min(datetimenr) as mindatetimenr, datetime,id, nx, ny FROM records WHERE datetimenr>=" + iDateTime + " AND type IN ('"
                + iGribType + "','" + iGribType.toUpperCase() + "')";
        Cursor cursor = database.rawQuery(sqlQuery, null);
        // 0 is returned when no row is read.
        int dbId = 0;
        if (cursor.moveToFirst()) {
            dbId = cursor.getInt(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return dbId;

    }

    public ArrayList<String> getParameters() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT DISTINCT type FROM records order by type asc", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public int getPrevRecordForType(long iDateTime, String iGribType) {
        // Same lookup as getNextRecordForType but backwards: the id of the latest record of this
        // type at or before iDateTime.
        String sqlQuery = "SELECT max(datetimenr) as maxdatetimenr,datetime, id, nx, ny FROM records WHERE datetimenr<=" + iDateTime + " AND type IN ('"
                + iGribType + "','" + iGribType.toUpperCase() + "')";
        Cursor cursor = database.rawQuery(sqlQuery, null);
        int dbId = 0;
        if (cursor.moveToFirst()) {
            dbId = cursor.getInt(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return dbId;
    }

    public Cursor getPreviousDateTimeforDateTime(String iDateTime) {
        
        String sqlQuery = "SELECT max(datetimenr) as pfdatetimenr, datetime FROM records WHERE datetimenr<" + iDateTime;
        Cursor cursor = database.rawQuery(sqlQuery, null);
        return cursor;
    }

    public Cursor getPreviousGribTimeforDateTime(long iDateTime, String iGRIBParameter) {
        

        String sqlQuery = "SELECT max(datetimenr) as prevgribtime FROM records WHERE datetimenr<" + iDateTime + " AND type='" + iGRIBParameter + "'";
        Cursor cursor = database.rawQuery(sqlQuery, null);
        return cursor;
    }

    /**
     * @param dbID
     * @return the timestamps as milliseconds of the parameter from GRIB with that id
     */
    public long getRecDateTimeMilli(int dbID) {
        String sqlQuery = "SELECT datetimenr FROM records WHERE id=" + dbID;
        
        Cursor cursor = database.rawQuery(sqlQuery, null);
        long datetime = 0;
        if (cursor.moveToFirst()) {
            datetime = cursor.getLong(cursor.getColumnIndex("datetimenr"));
        }
        cursor.close();
        return datetime;
    }

    public Cursor getRecordCountForType(String iType) {
        
        String sqlQuery = "SELECT count(id) as cntid FROM records WHERE type=?";
        Cursor cursor = database.rawQuery(sqlQuery, new String[] {iType});
        return cursor;
    }

    @SuppressWarnings("unused")
    public Cursor getRecordForType(String iTime, String iGribType) {
       
        String sqlQuery = "SELECT id, nx, ny FROM records WHERE datetime='" + iTime + "' AND type IN ('" + iGribType + "','" + iGribType.toUpperCase() + "')";
        Cursor cursor = database.rawQuery(sqlQuery, null);
        return cursor;
    }

    public int getRecordIdForAPCPorTCDC(long iDateTime, String iGribType) {
        // The hour is read in UTC and picks the strategy; hours 0, 6, 12 and 18 give a zero
        // remainder.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH").withZoneUTC();

        int h = Integer.parseInt(formatter.print(iDateTime));
        // Example: 12:00 gives 0, so the highest id of this type before 12:00 is taken; 09:00
        // gives 3 and uses the other branch.
        int modulo = h % 6;
        int retID = 0;
        if (modulo == 0) {
            // take the highest id of this type with a date prior to iDateTime
            String sqlQuery = "SELECT max(id) as mId FROM records WHERE type IN ('" + iGribType + "','" + iGribType.toUpperCase() + "') AND datetimenr<" + iDateTime;
            Cursor cursor = database.rawQuery(sqlQuery, null);
            if (cursor.moveToFirst()) {
                retID = cursor.getInt(cursor.getColumnIndex("mId"));
            }
            cursor.close();
        } else {
            // take the lowest id of this type at the previous available date
            long m = getPreviousDateTimeforDateTime(iDateTime, true);

            String sqlQuery = "SELECT min(id) as mId FROM records WHERE type IN ('" + iGribType + "','" + iGribType.toUpperCase() + "') AND datetimenr=" + m;
            Cursor cursor = database.rawQuery(sqlQuery, null);
            if (cursor.moveToFirst()) {
                retID = cursor.getInt(cursor.getColumnIndex("mId"));
            }
            cursor.close();
        }
        return retID;
    }

    public Cursor getRecordIdForTypeAPCP(String iDateTime) {

        String sqlQuery = "SELECT max(id) as maxid FROM records WHERE type='apcp' AND datetimenr<" + iDateTime;
        return database.rawQuery(sqlQuery, null);

    }
    public Cursor getRecordIdForTypeAPCP3(String iDateTime) {

        
        String sqlQuery = "SELECT min(id) as minid FROM records WHERE type='apcp' AND datetimenr=" + iDateTime;
        return database.rawQuery(sqlQuery, null);
        
    }

    public Cursor getRecordIdForTypeDatetimenr(long datetimenr, String iType) {
        
        // The timestamp is quoted, but the INTEGER affinity of datetimenr makes SQLite compare it
        // as a number.
        String sqlQuery = "SELECT id FROM records WHERE type='" + iType + "' AND datetimenr = '" + datetimenr + "'";
        return database.rawQuery(sqlQuery, null);
        
    }

    public Cursor getRecordIdForTypeTCDC(String iDateTime) {

        String sqlQuery = "SELECT max(id) as maxid FROM records WHERE type='tcdc' AND datetimenr<" + iDateTime;
        return database.rawQuery(sqlQuery, null);

    }
    public Cursor getRecordIdForTypeTCDC3(String iDateTime) {
        
        String sqlQuery = "SELECT min(id) as minid FROM records WHERE type='tcdc' AND datetimenr=" + iDateTime;
        return database.rawQuery(sqlQuery, null);
        
    }

    /**
     * @return the GRIB types available in the db
     */
    public ArrayList<String> getRecordTypes() {
        ArrayList<String> types = new ArrayList<String>();
        String sqlQuery = "SELECT distinct type FROM records";
        Cursor cursor = database.rawQuery(sqlQuery, null);
        // The null check does not guard the close call below, which runs on the cursor in every
        // case.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                types.add(cursor.getString(cursor.getColumnIndex("type")));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return types;
    }

    /**
     * 
     * @param id             id of the record
     * @param r              GribRecord
     * @param lName          Name of wx_model
     * @param zoneLocalTime  local time string; parsed when not empty, the result is not used
     */
    public void insert(int id, GribRecord r, String lName, String zoneLocalTime) {
        // Derives the timestamp, display string and divisor for one record and writes a row;
        // insertStatement must have been compiled by the constructor.
        GribRecordGDS gds = r.getGDS();
        String firstTime = r.getPDS().getTimeRange();

        // for some models the record time is taken from the record's second time
        String DATETIME_TEMPLATE = "yyyy-MM-dd'T'HH:mm:ss'+00:00'";
        
        DateFormat formatter = new SimpleDateFormat(DATETIME_TEMPLATE);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // mTime starts in the default time zone, so the display string below uses that zone unless
        // a branch below rebuilds mTime in UTC.
        Long someMilliSeconds = r.getTime().getTimeInMillis();
        DateTime mTime = new DateTime(someMilliSeconds);
        String firstDate = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withZoneUTC().print(mTime);

        if (lName.contains("nx") && lName.contains("ecmwf") && r.getType().equals("apcp")) {
            // For these models the end time of the record is used: it is formatted as a UTC ISO
            // string and parsed back, so the stored milliseconds equal those of getTime2.
            firstDate = formatter.format(r.getTime2().getTime());
            mTime = new DateTime(firstDate, DateTimeZone.UTC);
            someMilliSeconds = mTime.getMillis();
        }

        if (lName.contains("nx") && r.getType().equals("prate")) {
            firstDate = formatter.format(r.getTime2().getTime());
            mTime = new DateTime(firstDate, DateTimeZone.UTC);
            someMilliSeconds = mTime.getMillis();
        }
             
        Log.d(TAG, "Inserted " + id + " " + r.getType() + " for " + firstDate + " / millis: " + someMilliSeconds);
        log.debug("Inserted " + r.getType() + " for " + firstDate + " / millis: " + someMilliSeconds);
        DateTimeZone localZone = DateTimeZone.UTC;

        // the local time is only parsed; the record keeps its GRIB time
        new DateTime(localZone);
        // zoneLocalTime must not be null; a non-empty value that Joda cannot parse as an ISO date
        // throws here, before anything is inserted.
        if (zoneLocalTime.length() > 0) {
            new DateTime(zoneLocalTime, localZone);
        }

        // skip grib records with unknown types
        if (!knownParameter(r.getType())) {
            Log.v("@@@", "----------- new grib record -----------");
            Log.v("@@@", "Record not inserted - unknown parameter " + r.getType());
            Log.v("@@@", Long.toString(id));
            Log.v("@@@", r.getType());
            Log.v("@@@", firstTime);
            Log.v("@@@", firstDate);
            Log.v("@@@", String.format("%.2f", (1.0d)));
            Log.v("@@@", Long.toString(someMilliSeconds));
            return;
        }

        double divisor = 1d;
        if ((lName.contains("sg")) && (r.getType().equals("apcp"))) {
            // The record period is given in milliseconds; a period of 10,800,000 gives a divisor
            // of 3 hours.
            divisor = r.getPeriod() / (3600000L);
        }

        
        // The model-name test is case-sensitive, so "GFS" here and "gfs" below match different
        // names. The divisor is 6 at hours 0, 6, 12 and 18, and 3 otherwise: 03:00 gives 3, 06:00
        // gives 6. The hour is read in UTC.
        if ((lName.contains("GFS")) && (r.getType().equals("apcp"))) {
           
            Log.v("@@@", "----------- new grib record  - SailDocs apcp -----------");
            int h = mTime.withZone(DateTimeZone.UTC).hourOfDay().get();
            divisor = 3;
            if (h == 0 || h == 6) divisor = 6d;
            else if (h == 12 || h == 18) divisor = 6d;
            
        }

        // add one hour to dates if the model is gc
        if ((lName.contains("gc")) && ((lName.contains("gfs")) && (r.getType().equals("apcp")))) {
            mTime = mTime.plusHours(1);
            someMilliSeconds = mTime.getMillis();
            divisor = 3;
            int h = mTime.withZone(DateTimeZone.UTC).hourOfDay().get();
            if (h == 0 || h == 6) divisor = 6d;
            else if (h == 12 || h == 18) divisor = 6d;
            
        }

        // This string is what getDates, getDateTimeforDateString and getRecordForType match on, so
        // all rows of one load should be formatted with the same locale and zone.
        DateTimeFormatter formatter2  = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm Z");
        String lang = Locale.getDefault().getISO3Language();
        String s = "";
        List<String> europeLang = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
        // French, English, Spanish and German devices get their own locale for day and month
        // names; any other language gets US names.
        if (europeLang.contains(lang)) {
            s = formatter2.withLocale(Locale.getDefault()).print(mTime);
        }
        else {
            s = formatter2.withLocale(Locale.US).print(mTime);
        }
        
        // Bind positions follow the column order in the compiled insert: id, type, datetime,
        // datetimenr, unit, divisor, nx, ny.
        insertStatement.bindLong(1, id);
        insertStatement.bindString(2, r.getType());
        insertStatement.bindString(3, s);
        insertStatement.bindLong(4, someMilliSeconds);
        insertStatement.bindString(5, r.getUnit());
        insertStatement.bindDouble(6, divisor);
        insertStatement.bindLong(7, gds.getGridNX());
        insertStatement.bindLong(8, gds.getGridNY());
        insertStatement.executeInsert();
    }

    public boolean isOpen() {
        if (database.isOpen())
            return true;
        else
            return false;
    }

    public boolean isTypeIn(String type) {
        
        // A count above zero in either lower or upper case means the type is present.
        String sqlQuery = "SELECT count(id) as countid FROM records WHERE type IN ('" + type + "','" + type.toUpperCase() + "')";
        Cursor cursor = database.rawQuery(sqlQuery, null);
        int n = 0;
        if (cursor.moveToFirst())
            n = cursor.getInt(cursor.getColumnIndex("countid"));
        cursor.close();
        if (n > 0)
            return true;
        else
            return false;
    }

    /**
     * Each call must be matched by mCommitTransaction; no rollback method is offered here.
     */
    public void mBeginTransaction() {
        database.beginTransaction();
    }

    public void mCommitTransaction() {
        // Marking success before ending commits the rows; endTransaction alone would roll them
        // back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * @return 1 if the database is open, else 0
     */
    public int mIsOpen() {
        return database.isOpen() ? 1 : 0;
    }

    public void mOpenDb() {
        // Reopens the shared database after close, using the helper kept in the static field.
        database = openHelper.getWritableDatabase();
    }

    /**
     * Mirror of getNextDateTimeforDateTime: true finds the latest time strictly before iDateTime,
     * false allows an equal time; 0 stays when no row is read.
     */
    public long getPreviousDateTimeforDateTime(long iDateTime, boolean isreallyNext) {
        long time = 0;
        String sqlQuery = "";
        if (isreallyNext) {
            sqlQuery = "SELECT max(datetimenr) as pfdatetimenr, datetime FROM records WHERE datetimenr<" + iDateTime;
        } else {
            sqlQuery = "SELECT max(datetimenr) as pfdatetimenr, datetime FROM records WHERE datetimenr<=" + iDateTime;
        }
        Cursor cursor = database.rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            time = cursor.getLong(cursor.getColumnIndex("pfdatetimenr"));
        }
        cursor.close();
        return time;
    }

    /**
     * Singleton helper for the database file holding the records table.
     */
    public static class OpenHelper extends SQLiteOpenHelper {

        public static OpenHelper instance;

        public static OpenHelper getInstance(Context context) {
            if (instance == null) {
                // The application context is kept instead of the caller's context, so the
                // singleton holds no shorter-lived context.
                instance = new OpenHelper(context.getApplicationContext());
            } 
            return instance;
        }

        public OpenHelper(Context context) {
            // Schema version 3; raising it runs onUpgrade on existing installs.
            super(context, "sailgrib.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE records (id INTEGER PRIMARY KEY, type TEXT, datetime TEXT, datetimenr INTEGER, unit TEXT, divisor DOUBLE,nx INTEGER, ny TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading discards all stored data, dropping records and valuesdata before
            // recreating records.
            db.execSQL("DROP TABLE IF EXISTS records;");
            db.execSQL("DROP TABLE IF EXISTS valuesdata;");
            onCreate(db);
        }

    }

}
