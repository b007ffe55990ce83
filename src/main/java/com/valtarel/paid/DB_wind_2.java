/*
 * Keeps one metadata row per GRIB record (type, forecast time in milliseconds, a display date
 * string, unit, precipitation divisor and grid size) in the SQLite table records, and answers time
 * and type lookups over it. Every instance shares the static OpenHelper singleton and database
 * handle, so all of them use one connection, and close affects them all. The Context constructor,
 * or the boolean one given true, compiles the insert statement and empties the table. Records are
 * then added through insert, usually between mBeginTransaction and mCommitTransaction, and queried
 * for neighbouring forecast times and record ids. Methods returning a Cursor leave closing it to
 * the caller; methods returning a number close their own cursor.
 */
package com.valtarel.paid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.GribRecordGDS;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;


public class DB_wind_2 {    
    public static Logger logger = Logger.getLogger(DB_wind_2.class);

    /**
     * Compiled once per instance and reused for every insert by rebinding all eight parameters, so
     * the bound values never carry over from one record to the next.
     */
    public SQLiteStatement insertStatement;
    public Context context;
    /**
     * Static, so each constructor call overwrites these for every existing instance.
     */
    public static OpenHelper openHelper = null;
    public static SQLiteDatabase database = null;

    /**
     * Only record types whose names match one of these constants exactly, in lower case, are
     * stored by insert.
     */
    public enum Parameter {
        ugrd, vgrd, prmsl, tcdc, apcp, tmp, htsgw, wvdir, wvper, cape, hgt, uogrd, vogrd, wind, wdir;

        /**
         * Same constants in the same order as values().
         */
        public static Parameter[] all() {
            return new Parameter[]{ugrd, vgrd, prmsl, tcdc, apcp, tmp, htsgw, wvdir, wvper, cape, hgt, uogrd, vogrd, wind, wdir};
        }
    }


    /**
     * Constructing an instance deletes every stored row, so data from a previously loaded file is
     * gone before new records are inserted.
     */
    public DB_wind_2(Context context) {
        this.context = context;
        DB_wind_2.openHelper = OpenHelper.getInstance(context);
        DB_wind_2.database = openHelper.getWritableDatabase();
        String sql = "insert into records" + " (" + "id, " + "type, " + "datetime, " + "datetimenr, "
                + "unit," + "divisor, " + "nx, " + "ny" + ") values " + "(" + "?,?,?,?,?,?,?,?" + ");";
        this.insertStatement = DB_wind_2.database.compileStatement(sql);
        this.insertStatement.clearBindings();

        database.execSQL("delete from records");
    }

    /**
     * Linear scan with case-sensitive comparison: "ugrd" is known, "UGRD" is not, and a null name
     * gives false.
     */
    public static boolean knownParameter(String paramName) {
        for (Parameter rec : Parameter.values()) {
            if (rec.name().equals(paramName)) {
                return true;
            }
        }
        return false;
    }

    public static class OpenHelper extends SQLiteOpenHelper {

        /**
         * Created on the first getInstance call and returned unchanged afterwards.
         */
        public static OpenHelper instance;

        public OpenHelper(Context context) {
            // Raising the version number makes SQLite call onUpgrade on the next open.
            super(context, "sailgrib_wind_2.db", null, 3);
        }

        public static OpenHelper getInstance(Context context) {
            if (instance == null) {
                // Holds the application context, so the helper does not keep an Activity alive.
                instance = new OpenHelper(context.getApplicationContext());
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is INTEGER PRIMARY KEY, so inserting a uid that is already present makes
            // executeInsert throw a constraint exception.
            String sql = "CREATE TABLE records (id INTEGER PRIMARY KEY, type TEXT, datetime TEXT, datetimenr INTEGER, unit TEXT, divisor DOUBLE,"
                    + "nx INTEGER, ny TEXT);";
            db.execSQL(sql);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the stored data along with the table, then recreates only records.
            db.execSQL("DROP TABLE IF EXISTS records;");
            db.execSQL("DROP TABLE IF EXISTS valuesdata;");
            onCreate(db);
        }
    }


    // get a record for a given data time and a type of grib
    public Cursor getRecordForType(String dateTime, String gribtype)
    {
        String query = "SELECT id, nx, ny FROM records WHERE datetime=? AND type IN (?,?)";
        // The type is matched as given and upper-cased, so "apcp" also finds rows stored as
        // "APCP"; datetime is the formatted display string, not milliseconds.
        Cursor result = database.rawQuery(query, new String[]{dateTime, gribtype, gribtype.toUpperCase()});
        return result;

    }

    // ids of the records of a grib type at an exact datetimenr
    public Cursor getRecordIdForTypeDatetimenr(long wantedTime_millis, String gribtype)
    {
        // Unlike getRecordForType, the type comparison here is case-sensitive.
        String query = "SELECT id FROM records WHERE type=? AND datetimenr = '" +wantedTime_millis+ "'";
        return database.rawQuery(query, new String[]{gribtype});
    }


    public double getAPCPDuration(int recid)
    {
    	double divisor = 1.0;
        // Returns 1.0 when no record has this id.
        String query = "SELECT divisor FROM records WHERE id =" +recid;
        Cursor localRecordCurs = database.rawQuery(query, null);
        if (localRecordCurs.moveToFirst())
        	divisor = localRecordCurs.getDouble(localRecordCurs.getColumnIndex("divisor"));

        localRecordCurs.close();
        return divisor;
    }


    /**
     * Builds the row for one GRIB record, adjusting its time and divisor by service and type
     * before binding. Branches run in order and later ones overwrite the divisor: an apcp record
     * from a service containing both "sg" and "GFS" keeps the time shift from the sg branch but
     * ends with the GFS divisor.
     */
    public void insert(int uid, GribRecord record, String service, String initdate) {
        double divisor = 1.0;
        GribRecordGDS gds = record.getGDS();
        String timeRange =  record.getPDS().getTimeRange();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");

        Long datetimenr = record.getTime().getTimeInMillis();
        DateTime recordDT = new DateTime(datetimenr);
        // Used only in the log output for rejected records.
        String dateaiso = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withZoneUTC().print(recordDT);

        // Falls back to the current time, but that value is never read, because the only use of
        // initDT requires a non-empty initdate.
        DateTime initDT = new DateTime(DateTimeZone.UTC);
        if (initdate.length() > 0) {
        	// Parsed as an ISO date string by Joda; a malformed value throws
        	// IllegalArgumentException before anything is inserted.
        	initDT = new DateTime(initdate, DateTimeZone.UTC);
        }

        // Unknown types are logged and dropped, so the divisor logged here is always the initial
        // 1.0.
        if (!knownParameter(record.getType())) {
            Log.v("@@@", "----------- new grib record -----------");
            Log.v("@@@", "Record not inserted - unknown parameter "+record.getType());
            Log.v("@@@", Long.toString(uid));
            Log.v("@@@", record.getType());
            Log.v("@@@", timeRange);
            Log.v("@@@", dateaiso);
            Log.v("@@@", String.format("%.2f", divisor));
            Log.v("@@@", Long.toString(recordDT.getMillis()));
            return;
        }

        if (service.contains("sg")) {
            /*
             * apcp: the divisor is the number of hours between the record time
             * and the initialisation time, and the record takes the initialisation time
             */
            if (record.getType().equals("apcp") && initdate.length() > 0) {
                // Hours from record time to initialisation time: init at 12:00 UTC and record at
                // 06:00 UTC give 21600000 / 3600 / 1000 = 6.0. A record later than the init time
                // yields a negative divisor.
                divisor = (double) (initDT.getMillis() - datetimenr) / 3600.0 / 1000.0;
                // From here on the apcp row is stored and displayed under the initialisation time,
                // not the record's own time.
                recordDT = new DateTime(initdate, DateTimeZone.UTC);
                datetimenr = recordDT.getMillis();
            }

            /*
             * tcdc: the record takes the initialisation time of the file
             */
            if (record.getType().equals("tcdc") && initdate.length() > 0) {
                recordDT = new DateTime(initdate, DateTimeZone.UTC);
                datetimenr = recordDT.getMillis();
            }
        }
        // The match on "GFS" is case-sensitive. The divisor follows the UTC hour: 12:00 is a
        // 6-hour boundary and gives 6.0, while 09:00 gives 3.0.
        if (service.contains("GFS") && record.getType().equals("apcp")) {
        	Log.v("@@@", "----------- new grib record  - SailDocs apcp -----------");

        	int recdtHour = recordDT.withZone(DateTimeZone.UTC).hourOfDay().get();
        	if (recdtHour == 0 ||recdtHour == 6 || recdtHour == 12 || recdtHour == 18)
        		divisor = 6.0;
        	else
        		divisor = 3.0;
        }
        // Checks lower-case "gc" and "gfs". The record is moved one hour later before the hour is
        // tested: 05:00 becomes 06:00 and gets 6.0, while 08:00 becomes 09:00 and gets 3.0.
        if (service.contains("gc") && service.contains("gfs") && record.getType().equals("apcp")) {
        	recordDT = recordDT.plusHours(1);
        	datetimenr = recordDT.getMillis();
        	int recdtHour = recordDT.withZone(DateTimeZone.UTC).hourOfDay().get();
        	if (recdtHour == 0 ||recdtHour == 6 || recdtHour == 12 || recdtHour == 18)
        		divisor = 6.0;
        	else
        		divisor = 3.0;
        }
        // The datetime column stores this display string, so it depends on the default locale and
        // on the zone of recordDT. That zone is UTC after the sg branches and the device default
        // otherwise. Lookups by datetime must use strings produced the same way.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm Z");
        String userLocale = Locale.getDefault().getISO3Language();
        // Both ISO 639-2 codes for French and for German are listed, because getISO3Language may
        // return either form. Any other language falls back to US English day and month names.
        final List<String> Languages = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
        String formatted = "";
        if (Languages.contains(userLocale))
        	formatted = fmt.withLocale(Locale.getDefault()).print(recordDT).toString();
        else
        	formatted = fmt.withLocale(Locale.US).print(recordDT).toString();

        // Binding positions follow the column order of the compiled insert.
        this.insertStatement.bindLong(1, uid);
        this.insertStatement.bindString(2, record.getType());
        this.insertStatement.bindString(3, formatted);
        this.insertStatement.bindLong(4, datetimenr);
        this.insertStatement.bindString(5, record.getUnit());
        this.insertStatement.bindDouble(6, divisor);
        this.insertStatement.bindLong(7, gds.getGridNX());
        this.insertStatement.bindLong(8, gds.getGridNY());
        this.insertStatement.executeInsert();
    }

    /**
     * One row per distinct grid width among the stored records.
     */
    public Cursor getNXs() {
        String query = "SELECT distinct nx FROM records";
        Cursor result = database.rawQuery(query, null);
        return result;
    }

 
    public Cursor getDateStringforDateTime(String timenr) {
        // timenr is concatenated into the SQL, so it must be a numeric string.
        String query = "SELECT distinct(datetime) as fdatetime, datetimenr FROM records WHERE datetimenr="+timenr;
        Cursor result = database.rawQuery(query, null);
        return result;
    }



	/*
	 *  get previous closest forecast hour for dateTimeNr in a file for gribtype 
	 */
    public Cursor getPreviousGribTimeforDateTime(long dateTimeNr, String gribtype) {
        // Strictly earlier times only. With no match the single result row holds NULL.
        String query = "SELECT max(datetimenr) as prevgribtime FROM records WHERE datetimenr<" +dateTimeNr
                     +" AND type=?";
        return database.rawQuery(query, new String[]{gribtype});
    }    


    public Cursor getFirstForecastTime() {
        String query = "SELECT min(datetimenr) as firstfdatetimenr FROM records";
        Cursor gfdat = database.rawQuery(query, null);
        return gfdat;
    }

    /**
     * A NULL minimum, which is what an empty table gives, reads as 0, so 0 means no records.
     */
    public long getFirstForecastTimemilli() {
        Cursor result = getFirstForecastTime();
        long nextForecastTime = 0L;
        if (result.moveToFirst()) {
            nextForecastTime = result.getLong(result.getColumnIndex("firstfdatetimenr"));
        }
        result.close();
        return nextForecastTime;
    }

    public Cursor getLastForecastTime() {
        String query = "SELECT max(datetimenr) as lastfdatetimenr FROM records";
        Cursor gfdat = database.rawQuery(query, null);
        return gfdat;
    }
    	
    public Cursor getNextForecastTime(String timenr) {
        // Strictly later than timenr; the result column is named nextfdatetimer, and callers must
        // read it by that name.
        String query = "SELECT min(datetimenr) as nextfdatetimer FROM records WHERE datetimenr>"+timenr;
        Cursor gfdat = database.rawQuery(query, null);
        return gfdat;
    }


    public Cursor getPreviousDateTimeforDateTime(String timenr) {
        // With max() SQLite fills the bare datetime column from the row that holds the maximum.
        String query = "SELECT max(datetimenr) as pfdatetimenr, datetime FROM records WHERE datetimenr<"+timenr;
        return database.rawQuery(query, null);
    }

    // used to get the exact value of the previous or same hour (depending what we want to do)
    public long getPreviousDateTimeforDateTime(long timenr, boolean exactvalue) {
        String query;
        if (exactvalue) query = "SELECT max(datetimenr) as pfdatetimenr, datetime FROM records WHERE datetimenr<"+timenr;
        else query = "SELECT max(datetimenr) as pfdatetimenr, datetime FROM records WHERE datetimenr<="+timenr;
        long result = 0l;
        Cursor recordCurs = database.rawQuery(query, null);
        if (recordCurs.moveToFirst())
        	result = recordCurs.getLong(recordCurs.getColumnIndex("pfdatetimenr"));
        
        recordCurs.close();
        return result;
    }
 
    // used to get the exact value of the next or same hour (depending what we want to do)
    public long getNextDateTimeforDateTime(long timenr, boolean excludecurrent) {
        String query;
        if (excludecurrent) query = "SELECT min(datetimenr) as pfdatetimenr, datetime FROM records WHERE datetimenr>"+timenr;
        else query = "SELECT min(datetimenr) as pfdatetimenr, datetime FROM records WHERE datetimenr>="+timenr;
        Cursor recordCurs = database.rawQuery(query, null);
        long result = 0l;
        if (recordCurs.moveToFirst())
        	result = recordCurs.getLong(recordCurs.getColumnIndex("pfdatetimenr"));
        
        recordCurs.close();
        return result;
    }
   
    public Cursor getNextGribTimeforDateTime(long timenr, String gribtype) {
        // Inclusive: a record exactly at timenr counts as the next one.
        String query = "SELECT min(datetimenr) as nextgribtime FROM records WHERE datetimenr>="
                +timenr+" AND type=?";
        return database.rawQuery(query, new String[]{gribtype});
    }

   
    /**
     * True when at least one row has this type, in the given case or upper case.
     */
    public boolean isTypeIn( String types)
    {
        String query = "SELECT count(id) as countid FROM records WHERE type IN (?,?)";

        Cursor result = database.rawQuery(query, new String[]{types, types.toUpperCase()});
        if (result.moveToFirst()) {
            if (result.getInt(result.getColumnIndex("countid")) > 0) {
            	result.close();
            	return true;
            }
  
        }
        result.close();
        return false;
    }
    public long getRecDateTimeMilli(int recId)
    {
    	 long recDTMilli = 0;
        // Returns 0 when no record has this id.
        String query = "SELECT datetimenr FROM records WHERE id="+recId;
        Cursor recDTCurs = database.rawQuery(query, null);
        if (recDTCurs.moveToFirst())
        	recDTMilli = recDTCurs.getLong(recDTCurs.getColumnIndex("datetimenr"));
      
        recDTCurs.close();
         return recDTMilli;
    }


    // Determine the next grib to load for the current date 
    public int getNextRecordForType(long timenr, String gribtype)
    {
    	int nextId = 0;
        // The bare id column comes from the row with the smallest datetimenr at or after timenr. A
        // NULL id, when nothing matches, reads as 0.
        String query = "SELECT min(datetimenr) as mindatetimenr, datetime,id, nx, ny FROM records WHERE datetimenr>="
                +timenr+" AND type IN (?,?)";
        Cursor nextgribIDCurs = database.rawQuery(query, new String[]{gribtype, gribtype.toUpperCase()});
        if (nextgribIDCurs.moveToFirst())
        	nextId= nextgribIDCurs.getInt(nextgribIDCurs.getColumnIndex("id"));
      
        nextgribIDCurs.close();
        return nextId;
    }
    public int getPrevRecordForType(long timenr, String gribtype)
    {
    	int prevId = 0;
        // Mirror of getNextRecordForType: the latest record of the type at or before timenr, or 0.
        String query = "SELECT max(datetimenr) as maxdatetimenr,datetime, id, nx, ny FROM records WHERE datetimenr<=" +timenr+
                " AND type IN (?,?)";
        Cursor nextgribIDCurs = database.rawQuery(query, new String[]{gribtype, gribtype.toUpperCase()});
        if (nextgribIDCurs.moveToFirst())
        	prevId= nextgribIDCurs.getInt(nextgribIDCurs.getColumnIndex("id"));
          nextgribIDCurs.close();
        return prevId;
    }

    /*
     * on a 6-hour boundary, take the last record of the type before timenr,
     * else the first record of the type at the previous forecast time
     */
    public int getRecordIdForAPCPorTCDC(long timenr, String gribtype)
    {
        String upperType = gribtype.toUpperCase();
        // UTC hour modulo 6: 12:00 gives 0 and takes the first branch, 15:00 gives 3 and takes the
        // second.
        int hourInPeriod = Integer.parseInt(DateTimeFormat.forPattern("HH").withZoneUTC().print(timenr)) % 6;
        int recordId = 0;
        if (hourInPeriod == 0) {
            // Takes the highest id, not the latest time, among rows of the type strictly before
            // timenr, so it relies on ids rising with time.
            String query = "SELECT max(id) as mId FROM records WHERE type IN (?,?) AND datetimenr<" + timenr;
            Cursor recordCurs = database.rawQuery(query, new String[]{gribtype, upperType});
            if (recordCurs.moveToFirst())
                recordId = recordCurs.getInt(recordCurs.getColumnIndex("mId"));
            recordCurs.close();
        } else {
            // Uses the previous forecast time across all types. When no earlier time exists that
            // time is 0, nothing matches, and the result stays 0.
            String query = "SELECT min(id) as mId FROM records WHERE type IN (?,?) AND datetimenr="
                    + getPreviousDateTimeforDateTime(timenr, true);
            Cursor recordCurs = database.rawQuery(query, new String[]{gribtype, upperType});
            if (recordCurs.moveToFirst())
                recordId = recordCurs.getInt(recordCurs.getColumnIndex("mId"));
            recordCurs.close();
        }
        return recordId;
    }

  
    public Cursor getDateTimeforDateString(String querydate) {
        // Exact match on the locale-formatted display string written by insert.
        String query = "SELECT distinct(datetimenr) as fdatetimenr, datetime FROM records WHERE datetime=?";
        String[] args = { querydate };
        Cursor result = database.rawQuery(query, args);
        return result;
    }

    public Cursor getDates() {
        // One row per display string, ordered by time; datetimenr comes from one row of each
        // group.
        String query = "SELECT datetime,datetimenr FROM records GROUP BY datetime order by datetimenr asc";
        Cursor result = database.rawQuery(query, null);
        return result;
    }

    /**
     * Returns a cursor with the number of records of a type
     * @param gribtype type to count
     * @return cursor with the column cntid
     */
    public Cursor getRecordCountForType(String gribtype) {
        String query = "SELECT count(id) as cntid FROM records WHERE type=?";
        Cursor result = database.rawQuery(query, new String[]{gribtype});
        return result;
    }


    public Cursor getRecordIdForTypeAPCP(String mydate) {
        // mydate is concatenated as a number; only lower-case apcp rows match, and the highest id
        // strictly before mydate is returned as maxid.
        String query = "SELECT max(id) as maxid FROM records WHERE type='apcp' AND datetimenr<" +mydate;
        Cursor result = database.rawQuery(query, null);
        return result;
    }

    public Cursor getRecordIdForTypeTCDC(String mydate) {
        // Same as getRecordIdForTypeAPCP for lower-case tcdc rows.
        String query = "SELECT max(id) as maxid FROM records WHERE type='tcdc' AND datetimenr<" +mydate;
        Cursor result = database.rawQuery(query, null);
        return result;
    }

    public Cursor getRecordIdForTypeAPCP3(String mydate) {
        // Lowest id among apcp rows at exactly mydate, returned as minid.
        String query = "SELECT min(id) as minid FROM records WHERE type='apcp' AND datetimenr="+mydate;
        Cursor result = database.rawQuery(query, null);
        return result;
    }

    public Cursor getRecordIdForTypeTCDC3(String mydate) {
        // Same as getRecordIdForTypeAPCP3 for lower-case tcdc rows.
        String query = "SELECT min(id) as minid FROM records WHERE type='tcdc' AND datetimenr="+mydate;
        Cursor result = database.rawQuery(query, null);
        return result;
    }


    /**
     * Distinct types in the case they were stored, in no guaranteed order.
     */
    public ArrayList<String> getRecordTypes() {
        ArrayList<String> results = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT distinct type FROM records", null);
        if ((cursor != null) && cursor.moveToFirst()) {
            do {
                results.add(cursor.getString(cursor.getColumnIndex("type")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        return results;
    }
    
    
    public ArrayList<String> getParameters() {
        ArrayList<String> parameters = new ArrayList<String>();

        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list comes back.
        Cursor cursor = database.rawQuery("SELECT DISTINCT type FROM records order by type asc", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String nom = cursor.getString(0);

            parameters.add(nom);
            cursor.moveToNext();
        }
        cursor.close();

        return parameters;
    }


    /**
     * Distinct forecast times in ascending order as UTC DateTimes, matching the milliseconds
     * stored by insert.
     */
    public ArrayList<DateTime> getDateTimes() {
        ArrayList<DateTime> dateTimes = new ArrayList<DateTime>();

        Cursor cursor = database.rawQuery("SELECT DISTINCT datetimenr FROM records order by datetimenr asc", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Long date = cursor.getLong(0);
            dateTimes.add(new DateTime((long) date, DateTimeZone.UTC));
            cursor.moveToNext();
        }
        cursor.close();

        return dateTimes;
    }
    
    /**
     * Same wipe the constructors perform.
     */
    public void deletePreviousData() {
        database.execSQL("delete from records");
    }

    public boolean isOpen() {
        if (database.isOpen()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Closes the shared helper and with it the static database for every instance; mOpenDb reopens
     * it.
     */
    public void close() {
        if (DB_wind_2.openHelper != null) {
            DB_wind_2.openHelper.close();
        }
    }

    public void mBeginTransaction() {
        DB_wind_2.database.beginTransaction();
    }


    /**
     * Marks the transaction successful and ends it, so it must follow mBeginTransaction on the
     * same thread.
     */
    public void mCommitTransaction() {
        DB_wind_2.database.setTransactionSuccessful();
        DB_wind_2.database.endTransaction();
    }

    /**
     * Integer form of isOpen: 1 when open, 0 otherwise.
     */
    public int mIsOpen() {
        if (DB_wind_2.database.isOpen()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Reassigns the shared static handle, so every instance uses the reopened connection.
     */
    public void mOpenDb() {
        DB_wind_2.database = openHelper.getWritableDatabase();
    }

    /**
     * Takes the context from SailGribApp instead of a parameter. With false the table keeps its
     * rows and no insert statement is compiled.
     */
    public DB_wind_2(boolean isOpen) {
        DB_wind_2.openHelper = OpenHelper.getInstance(SailGribApp.getAppContext());
        DB_wind_2.database = openHelper.getWritableDatabase();
        if (isOpen) {
            String sql = "insert into records" + " (" + "id, " + "type, " + "datetime, " + "datetimenr, "
                    + "unit," + "divisor, " + "nx, " + "ny" + ") values " + "(" + "?,?,?,?,?,?,?,?"
                    + ");";
            this.insertStatement = DB_wind_2.database.compileStatement(sql);
            this.insertStatement.clearBindings();
            database.execSQL("delete from records");

        }
    }
}
