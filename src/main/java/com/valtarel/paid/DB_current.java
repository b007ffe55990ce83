/*
 * Keeps a SQLite table of GRIB record metadata, one row per record with its id, type, forecast
 * time as epoch milliseconds and as a display string, unit and grid size, and answers lookups by
 * time and type. Every instance shares one static database handle from a single OpenHelper, so
 * opening or closing through any instance affects them all. Constructing for processing prepares
 * the insert statement and empties the table. insert is then called once per record, optionally
 * between mBeginTransaction and mCommitTransaction. The query methods return raw Cursors for the
 * caller to read.
 */
package com.valtarel.paid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.GribRecordGDS;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DB_current {
	
	public static Logger LOG = Logger.getLogger(DB_current.class);
	
	public static SQLiteDatabase db;
	public static OpenHelper helper = null;
	
	public SQLiteStatement insertStatement;

	/**
	 * Deletes every existing row, so each new instance starts from an empty table before records
	 * are inserted.
	 */
	public DB_current() {
		DB_current.helper = OpenHelper.getInstance(SailGribApp.getAppContext());
		DB_current.db = helper.getWritableDatabase();
		insertStatement = DB_current.db
		.compileStatement("insert into records (id, type, datetime, datetimenr, unit, nx, ny) values (?,?,?,?,?,?,?);");
		insertStatement.clearBindings();
		DB_current.db.execSQL("delete from records");
	}
	
	public void mOpenDb() {
		DB_current.db = helper.getWritableDatabase();
	}
	
	public int mIsOpen() {
		if (DB_current.db.isOpen()) {
			return 1;
		} else return 0;
	}
	
	/**
	 * With processing false the insert statement stays null, so insert must not be called on such
	 * an instance; only reading queries are usable.
	 */
	@SuppressWarnings("unused")
	public DB_current(boolean processing) {
		DB_current.helper = OpenHelper.getInstance(SailGribApp.getAppContext());
		DB_current.db = helper.getWritableDatabase();
		
		if (processing) {
			insertStatement = DB_current.db
			.compileStatement("insert into records (id, type, datetime, datetimenr, unit, nx, ny) values (?,?,?,?,?,?,?);");
			insertStatement.clearBindings();
			DB_current.db.execSQL("delete from records");			
		}
	}

	public static class OpenHelper extends SQLiteOpenHelper {
		
		public static OpenHelper instance;
		
		/**
		 * Uses the application context so the singleton does not hold on to whatever component
		 * first asked for it.
		 */
		public static OpenHelper getInstance(Context context) {
			if (OpenHelper.instance == null) {
				OpenHelper.instance = new OpenHelper(context.getApplicationContext());
			}
			return OpenHelper.instance;
		}

		public OpenHelper(Context context) {		
			// Raising the version number triggers onUpgrade, which discards all stored rows.
			super(context, "sailgrib_current.db", null, 8);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE records (id INTEGER PRIMARY KEY, type TEXT, datetime TEXT, datetimenr INTEGER, unit TEXT, nx INTEGER, ny TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// easiest way: destroy all and recreate from scratch for new DB version!
			db.execSQL("DROP TABLE IF EXISTS records;");
			// Also drops valuesdata so no leftover table survives an upgrade.
			db.execSQL("DROP TABLE IF EXISTS valuesdata;");
			
			onCreate(db);
		}
	}
	
	
	/**
	 * Bind positions follow the column order of the compiled insert, not the order of the calls
	 * here: 3 is the display string, 4 the millisecond timestamp.
	 */
	public void insert(int id, GribRecord gr) {
        GribRecordGDS gds = gr.getGDS();

        insertStatement.bindLong(1, id);
        insertStatement.bindString(2, gr.getType());
        
        	SimpleDateFormat mysimpledateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
        	// read Unix timestamp to long
            Long timest = gr.getTime().getTimeInMillis();
        	// Create timestamp
            DateTime dt = new DateTime(timest);
        	// This pattern formats dt in UTC, for example 2020-01-01T12:00:00Z.
        	DateTimeFormatter parser = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withZoneUTC();
        	String timeString = parser.print(dt);
        	insertStatement.bindLong(4, timest);
        
        // Write the date for displaying
		DateTimeFormatter fmt = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm Z");
		
		// Format to the correct language
		String lang = Locale.getDefault().getISO3Language();
		// ISO 639-2 codes for French, English, Spanish and German, in both the bibliographic and
		// terminology forms where they differ; any other language falls back to US English names.
		List<String> langlist = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
		// Locale default is used for formatter, if language is listed in langlist, else we assume an english default 
		String formattedDate;
		if (langlist.contains(lang)) {
			formattedDate = fmt.withLocale(Locale.getDefault()).print(dt);
		} else {
			formattedDate = fmt.withLocale(Locale.US).print(dt);
		}
		
		// The datetime column holds this locale-dependent text, which is what getRecordForType and
		// getDateTimeforDateString match against, so rows written under one language won't match a
		// string formatted in another.
		insertStatement.bindString(3, formattedDate);
        
    	
        insertStatement.bindString(5, gr.getUnit());
        insertStatement.bindLong(6, gds.getGridNX());
        insertStatement.bindLong(7, gds.getGridNY());

        insertStatement.executeInsert();
      }

	/**
	 * Closing the shared helper closes the database for every instance; mOpenDb reopens it.
	 */
	public void close() {
		
		if (helper != null) {
			helper.close();			
		}
	}
	
	public Cursor getRecordCountForType(String type) {
		
		return db.rawQuery("SELECT count(id) as cntid " +
				"FROM records WHERE type="+type, null);
		
	}	
	
	// to get the nx value
	public Cursor getRecordForType(String datetime, String type) {
		
		// Matches the type both as given and upper-cased, so 'ugrd' also finds 'UGRD'.
		String[] args = {String.valueOf(datetime), type, type.toUpperCase()};
		return db.rawQuery("SELECT id, nx, ny " +
				"FROM records WHERE datetime=? AND type IN (?,?)", args);
		
	}	
	
	/**
	 * Latest apcp record strictly before the given time; aggregate queries return one row with
	 * null when nothing matches.
	 */
	public Cursor getRecordIdForTypeAPCP(String datetimenr) {
		
		return db.rawQuery("SELECT max(id) as maxid " +
				"FROM records WHERE type='apcp' AND datetimenr<"+datetimenr, null);
		
	}	
	
	/**
	 * Earliest apcp record at exactly the given time, the counterpart of the strictly-before
	 * lookup above.
	 */
	public Cursor getRecordIdForTypeAPCP3(String datetimenr) {
		
		return db.rawQuery("SELECT min(id) as minid " +
				"FROM records WHERE type='apcp' AND datetimenr="+datetimenr, null);
		
	}	
	
	public Cursor getRecordIdForTypeTCDC(String datetimenr) {
		
		return db.rawQuery("SELECT max(id) as maxid " +
				"FROM records WHERE type='tcdc' AND datetimenr<"+datetimenr, null);
		
	}		
	
	public Cursor getRecordIdForTypeTCDC3(String datetimenr) {
		
		return db.rawQuery("SELECT min(id) as minid " +
				"FROM records WHERE type='tcdc' AND datetimenr="+datetimenr, null);
		
	}	
	
	public Cursor getFirstForecastTime() {
		return db.rawQuery("SELECT min(datetimenr) as firstfdatetimenr " +
		"FROM records", null);
	}		
	
	public Cursor getNextForecastTime(String currentTime) {

		// Strictly greater, so passing the current forecast time yields the one after it.
		return db.rawQuery("SELECT min(datetimenr) as nextfdatetimer " +
		
				"FROM records WHERE datetimenr>"+currentTime, null);

		
	}		
	
	/**
	 * SQLite fills the bare datetime column from the row holding the maximum.
	 */
	public Cursor getPreviousDateTimeforDateTime(String currentDateTime){
		return db.rawQuery("SELECT max(datetimenr) as pfdatetimenr, datetime FROM records" +
				" WHERE datetimenr<"+currentDateTime, null);		
	}
	
	public Cursor getNextGribTimeforDateTime(long theDateTime, String theType){
		String[] args = {String.valueOf(theType)};
		// Inclusive (>=), while the previous-time lookup below is strictly before, so a time that
		// matches a record counts as next, not previous.
		return db.rawQuery("SELECT min(datetimenr) as nextgribtime" +
				" FROM records" +
				" WHERE datetimenr>="+theDateTime+" AND type=?", args);
	}	
	
public Cursor getPreviousGribTimeforDateTime(long theDateTime, String theType){
	String[] args = {String.valueOf(theType)};
	return db.rawQuery("SELECT max(datetimenr) as prevgribtime" +
			" FROM records" +
			" WHERE datetimenr<"+theDateTime+" AND type=?", args);
}		
	
	public Cursor getDateTimeforDateString(String formattedDate){
		String[] args = {formattedDate};
		return db.rawQuery("SELECT distinct(datetimenr) as fdatetimenr, datetime FROM records" +

				" WHERE datetime=?", args);
	}	
	
	
	public Cursor getDateStringforDateTime(String forecastTime) {

		return db.rawQuery("SELECT distinct(datetime) as fdatetime, datetimenr FROM records" +
				" WHERE datetimenr="+forecastTime, null);
		
	}
	
	/**
	 * One row per display string, ordered by its numeric time.
	 */
	public Cursor getDates(){
		return db.rawQuery("SELECT datetime,datetimenr FROM records " +
				"GROUP BY " +
				"datetime " +
				"order by datetimenr asc", null);
	}
	
	public Cursor getNXs(){
		return db.rawQuery("SELECT distinct nx FROM records", null);
	}	
	
	public Cursor getRecordIdForTypeDatetimenr(long theDateNr, String theType){
		String[] args = {String.valueOf(theType)};
		return db.rawQuery("SELECT id FROM records WHERE type=? AND datetimenr = '"+theDateNr+"'", args);
	}	
	
	public boolean isOpen() {
		if (db.isOpen()) {
			return true;
		} else return false;
	}
	
	/**
	 * Must follow mBeginTransaction; marking success before ending commits the inserts made in
	 * between.
	 */
	public void mCommitTransaction() {
    	db.setTransactionSuccessful();	
    	db.endTransaction();
	}
	
	public void mBeginTransaction() {
		db.beginTransaction();
	}
	
	
}
