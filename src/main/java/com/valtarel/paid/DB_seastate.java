/*
 * Keeps an index of GRIB records in a SQLite table named records, so callers can look up forecast
 * times and record ids by parameter type. A constructor opens the shared writable database through
 * the singleton helper. When it is building the table, it also compiles the insert statement and
 * empties the table. insert then adds one row per GribRecord: id, type, a localized date label,
 * epoch milliseconds, unit and grid size. Some queries return open Cursors that the caller must
 * close; others read one value and close their own cursor. The database and helper are static, so
 * every instance shares them and close() affects all of them.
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
import java.util.Locale;

import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.GribRecordGDS;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DB_seastate {
	public static Logger logger = Logger.getLogger(DB_seastate.class);
	/**
	 * Static and reassigned by each constructor and by mOpenDb, so every instance works on the
	 * most recently opened handle.
	 */
	public static SQLiteDatabase database;
    /**
     * Compiled only by the no-argument constructor or by the constructor with createdb true;
     * insert needs an instance built one of those ways.
     */
    public SQLiteStatement insertStatement;
    public static OpenHelper openHelper = null;
    public final static String tag = DB_seastate.class.getSimpleName();


    /**
     * Prepares for a fresh load: all existing rows are deleted, so records from an earlier file
     * are gone before new ids are inserted.
     */
    public DB_seastate() {
    	DB_seastate.openHelper = OpenHelper.getInstance(SailGribApp.getAppContext());
    	DB_seastate.database = openHelper.getWritableDatabase();

        String insertSql = "insert into records (id, type, datetime, datetimenr, unit, nx, ny) values (?,?,?,?,?,?,?);";
        this.insertStatement = DB_seastate.database.compileStatement(insertSql);
        this.insertStatement.clearBindings();
        database.execSQL("delete from records");
    }
    /**
     * With createdb false it only opens the shared database, leaving existing rows in place and
     * insertStatement unset.
     */
    public DB_seastate(boolean createdb) {
    	DB_seastate.openHelper = OpenHelper.getInstance(SailGribApp.getAppContext());
    	DB_seastate.database = openHelper.getWritableDatabase();
    	if (createdb) {
	        String insertSql = "insert into records (id, type, datetime, datetimenr, unit, nx, ny) values (?,?,?,?,?,?,?);";
	        this.insertStatement = DB_seastate.database.compileStatement(insertSql);
	        this.insertStatement.clearBindings();
	        database.execSQL("delete from records");
    	}
    }

    /**
     * Closing the helper closes the database shared by every instance; mOpenDb reopens it.
     */
    public void close() {
    	if (null != DB_seastate.openHelper)
    		DB_seastate.openHelper.close();
    }

    /**
     * datetimenr must be the decimal epoch-milliseconds text, because it is concatenated unquoted
     * into the WHERE clause.
     */
    public Cursor getDateStringforDateTime(String datetimenr) {
		String selectSql = "SELECT distinct(datetime) as fdatetime, datetimenr FROM records WHERE datetimenr=" + datetimenr;
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    
    /**
     * Reverse lookup with a bound argument; it matches only the exact label that insert wrote, and
     * that label depends on the locale in use at insert time.
     */
    public Cursor getDateTimeforDateString(String datetimestr) {
    	String selectSql = "SELECT distinct(datetimenr) as fdatetimenr, datetime FROM records WHERE datetime=?";
    	String[] selectionArgs = {datetimestr};
		return DB_seastate.database.rawQuery(selectSql, selectionArgs);

    }
    
    /**
     * Grouping by label and ordering by datetimenr gives one row per forecast time in
     * chronological order.
     */
    public Cursor getDates() {
    	String selectSql = "SELECT datetime,datetimenr FROM records GROUP BY datetime order by datetimenr asc";
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    /**
     * An aggregate query always yields one row; on an empty table that row's column is null.
     */
    public Cursor getFirstForecastTime() {
		String selectSql = "SELECT min(datetimenr) as firstfdatetimenr FROM records";
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    public Cursor getNXs() {
		String selectSql = "SELECT distinct nx FROM records";
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    
    /**
     * Strictly greater, so passing the current step's time yields the following step, or null
     * after the last one.
     */
    public Cursor getNextForecastTime(String datetimenr) {
		String selectSql = "SELECT min(datetimenr) as nextfdatetimer FROM records WHERE datetimenr>" + datetimenr;
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    /**
     * Inclusive >=, unlike getNextForecastTime, and the type is matched with its exact case only.
     */
    public Cursor getNextGribTimeforDateTime(long datetimenr,String type) {
		String selectSql = "SELECT min(datetimenr) as nextgribtime FROM records WHERE datetimenr>=" + datetimenr + " AND type='"+type+"'";
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    /**
     * The type is matched as given and upper-cased, e.g. "abc" matches both "abc" and "ABC". With
     * min() as the only aggregate, SQLite takes id from the row holding the minimum datetimenr. If
     * the cursor has no row, the result is 0.
     */
    public int getNextRecordForType(long datetimenr,String type) {
    	Cursor mCursor = null;
    	int id = 0;
		String selectSql = "SELECT min(datetimenr) as mindatetimenr, datetime,id, nx, ny FROM records WHERE datetimenr>=" + datetimenr 
		+ " AND type IN " + "('" + type + "','" + type.toUpperCase() + "')";
		mCursor = DB_seastate.database.rawQuery(selectSql, null);
    	if (mCursor.moveToFirst()) {
            id = mCursor.getInt(mCursor.getColumnIndex("id"));
    	}
    	mCursor.close();
		return id;
    }
    
    /**
     * Also safe on an empty table: when moveToFirst fails on a zero-row cursor, isAfterLast
     * reports true and the loop is skipped.
     */
    public ArrayList<String> getParameters() {
    	Cursor mCursor;
    	ArrayList<String> allParameters=new ArrayList<String>();
		String selectSql = "SELECT DISTINCT type FROM records order by type asc";
		mCursor = DB_seastate.database.rawQuery(selectSql, null);
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			allParameters.add(mCursor.getString(0));
			mCursor.moveToNext();
		}
		mCursor.close();
		return allParameters;
    }

    /**
     * Mirror of getNextRecordForType: max() with <= picks the latest record at or before the time,
     * and id comes from that row.
     */
    public int getPrevRecordForType(long datetimenr,String type) {
    	Cursor mCursor = null;
    	int id = 0;
    	String selectSql = "SELECT max(datetimenr) as maxdatetimenr,datetime, id, nx, ny FROM records WHERE datetimenr<=" + datetimenr 
		+ " AND type IN " + "('" + type + "','" + type.toUpperCase() + "')";
		
		mCursor = DB_seastate.database.rawQuery(selectSql, null);
		if (mCursor.moveToFirst()) {
			
	            id = mCursor.getInt(mCursor.getColumnIndex("id"));
	    }
		mCursor.close();
		return id;
    }
    /**
     * Strictly earlier time; the result is null when datetimenr is already the first step.
     */
    public Cursor getPreviousDateTimeforDateTime(String datetimenr) {
		String selectSql = "SELECT max(datetimenr) as pfdatetimenr, datetime FROM records WHERE datetimenr<" + datetimenr ;
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    public Cursor getPreviousGribTimeforDateTime(long datetimenr,String type) {
		String selectSql = "SELECT max(datetimenr) as prevgribtime FROM records WHERE datetimenr<" + datetimenr + " AND type='"+type+"'";
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    /**
     * Returns 0 when no row has this id.
     */
    public long getRecDateTimeMilli(int id) {
		String selectSql = "SELECT datetimenr FROM records WHERE id=" + id;
		Cursor mCursor = null;
		long mTime = 0;
		mCursor = DB_seastate.database.rawQuery(selectSql, null);
		if (mCursor.moveToFirst()) {
			
	            mTime = mCursor.getLong(mCursor.getColumnIndex("datetimenr"));  
		}
		mCursor.close();
		return mTime;
    }

    /**
     * Counts exact-case matches only, unlike the lookups that also accept the upper-cased type.
     */
    public Cursor getRecordCountForType(String type) {
		String selectSql = "SELECT count(id) as cntid FROM records WHERE type='"+ type + "'";
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    public int getRecordCountForTypeInt(String type){
    	int count = 0;
		String selectSql = "SELECT count(id) as cntid FROM records WHERE type='"+ type + "'";
		Cursor cursor = DB_seastate.database.rawQuery(selectSql, null);
    	if (cursor.moveToFirst()) {
    		count = cursor.getInt(cursor.getColumnIndex("cntid"));
    		}
		cursor.close();
		Log.d(tag,"db_seastate waves record count: " + count);
    	return count;
    }
    public Cursor getRecordForType(String datetime, String type) {
    	String selectSql = "SELECT id, nx, ny FROM records WHERE datetime='"+ datetime + "' AND type IN " + "('" + type + "','" + type.toUpperCase() + "')";
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    /**
     * Highest id among 'apcp' rows strictly before the time; the ...3 variant below takes the
     * lowest id at exactly that time.
     */
    public Cursor getRecordIdForTypeAPCP(String datetimenr) {
    	String selectSql = "SELECT max(id) as maxid FROM records WHERE type='apcp' AND datetimenr<" +datetimenr;
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    public Cursor getRecordIdForTypeAPCP3(String datetimenr) {
    	String selectSql = "SELECT min(id) as minid FROM records WHERE type='apcp' AND datetimenr=" +datetimenr;
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    /**
     * datetimenr is quoted, but the INTEGER affinity of the column converts the text to a number
     * before comparing.
     */
    public Cursor getRecordIdForTypeDatetimenr(long datetimenr,String type) {
		String selectSql = "SELECT id FROM records WHERE type='" + type + "' AND datetimenr = '"+datetimenr+"'";
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    public Cursor getRecordIdForTypeTCDC(String datetimenr) {
    	String selectSql = "SELECT max(id) as maxid FROM records WHERE type='tcdc' AND datetimenr<" + datetimenr ;
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    public Cursor getRecordIdForTypeTCDC3(String datetimenr) {
    	String selectSql = "SELECT min(id) as minid FROM records WHERE type='tcdc' AND datetimenr=" + datetimenr ;
		return DB_seastate.database.rawQuery(selectSql, null);
    }
    /**
     * recordId becomes the primary key, so a duplicate id makes executeInsert throw. Bindings are
     * not cleared afterwards; every slot is rebound on each call.
     */
    public void insert(int recordId, GribRecord rec) {
	
			GribRecordGDS gds = rec.getGDS();
			
			this.insertStatement.bindLong(1, recordId);
			this.insertStatement.bindString(2, rec.getType());	
			
			SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
			
			 Long mLong = rec.getTime().getTimeInMillis();
			 DateTime mDateForJodaTime = new DateTime(mLong);
	         DateTimeFormatter fmt0 = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withZoneUTC();
	         fmt0.print(mDateForJodaTime);
	        
	         // No zone is set, so the label is printed in the DateTime's zone, which is the device
	         // default, and ends with that zone's offset.
	         DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm Z");
     	 
		     // Three-letter ISO codes; only French, English, Spanish and German keep the device
		     // locale, and any other language gets US day and month names.
		     String lang_s = Locale.getDefault().getISO3Language();
		     if (!Arrays.asList("fre","fra","eng","spa","ger","deu").contains(lang_s)){
		    	//english format as fallback
		    	this.insertStatement.bindString(3, formatter.withLocale(java.util.Locale.US).print(mDateForJodaTime));
			 	
		     }
		     else {
		    	this.insertStatement.bindString(3, formatter.withLocale(java.util.Locale.getDefault()).print(mDateForJodaTime));
			 	
		     }
		     // Epoch milliseconds; every ordering and range query works on this column.
		     this.insertStatement.bindLong(4, mLong);
		     this.insertStatement.bindString(5, rec.getUnit());
	         
			this.insertStatement.bindLong(6, gds.getGridNX());
			this.insertStatement.bindLong(7, gds.getGridNY());
			
	        this.insertStatement.executeInsert();
        
    	}
    public boolean isOpen(){
    	if (database.isOpen())
    		return true;
    	else 
    		return false;
    	
    }
    /**
     * Pair with mCommitTransaction so a batch of inserts commits as one transaction.
     */
    public void mBeginTransaction(){
    	database.beginTransaction();
    }
    /**
     * Marks the transaction successful before ending it, so the changes commit; this needs an open
     * transaction from mBeginTransaction.
     */
    public void mCommitTransaction(){
    	database.setTransactionSuccessful();
    	database.endTransaction();
    }
    public int mIsOpen(){
    	if (database.isOpen()) return 1;
    	else return 0;
    }
    
    /**
     * Reassigns the shared static handle after close().
     */
    public void mOpenDb() {
    	DB_seastate.database = DB_seastate.openHelper.getWritableDatabase();
    }

    /**
     * Process-wide singleton built on the application context, so each DB_seastate shares one
     * helper.
     */
    public static class OpenHelper extends SQLiteOpenHelper {
    	public static OpenHelper instance;
    	public static OpenHelper getInstance(Context context)
        {
            if (instance == null)
            {
                instance = new OpenHelper(context.getApplicationContext());
            }
            return instance;
        }
        public OpenHelper(Context context) {
            // Version 8; raising this number triggers onUpgrade, which drops and recreates the
            // table.
            super(context, "sailgrib_seastate.db", null, 8);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	//table to hold the forecast data for each grib record
            String sql =
            	"CREATE TABLE records (id INTEGER PRIMARY KEY, type TEXT, datetime TEXT, datetimenr INTEGER, unit TEXT, nx INTEGER, ny TEXT);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int    newVersion) {
        	// An upgrade discards all records, and it also drops a valuesdata table if one exists.
        	db.execSQL("DROP TABLE IF EXISTS records;");
        	db.execSQL("DROP TABLE IF EXISTS valuesdata;");

            onCreate(db);
        }
    } 

}
