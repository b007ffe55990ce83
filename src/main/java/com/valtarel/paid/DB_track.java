/*
 * Stores GPS fixes in a local SQLite table, track_points, and reads them back by day window, by
 * latest point or by nearness to a given point. The constructor opens the shared writable database
 * through a singleton helper and compiles the insert statement. insertPoint then appends one row
 * per fix, stamped with the insert time. Readers and deleters select on the timestamp column, in
 * epoch milliseconds, using day windows measured from local midnight. The database handle and
 * helper are static, so the static readers work only after an instance has been constructed, and
 * close() closes the database for everyone. vacuumDb compacts the file once it reaches a size
 * limit.
 */
package com.valtarel.paid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.util.GeoPoint;

public class DB_track {

	/**
	 * Compiled once in the constructor and reused by insertPoint, which clears its bindings after
	 * each row.
	 */
	public SQLiteStatement insertStatement;
	public static SQLiteDatabase database;
	public static OpenHelper openHelper;
	/**
	 * Used to print the cutoff instant in the deletePreviousDays log message, in the device's
	 * default zone.
	 */
	public DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
	public final static String tag = DB_track.class.getSimpleName();	
	public Context context;

	/**
	 * Constructor: init database. 
	 */
	public DB_track (Context context) {
		// Kept for vacuumDb, which needs it to locate the database file.
		this.context = context;
		DB_track.openHelper = OpenHelper.getInstance(context);
		DB_track.database = openHelper.getWritableDatabase();
		String insertSql = "insert into track_points (id, latitude, longitude, altitude, accuracy,speed, bearing, str_timestamp, timestamp) values" +
				" (?,?,?,?,?,?,?,?,?);";
		this.insertStatement = DB_track.database.compileStatement(insertSql);
		insertStatement.clearBindings();
	}
	/*--------------------------------------------------------------------------------*/
	/**
	 * Get the last location saved in the track database
	 * @return mLastSavedPoint
	 */	
	public static Location getLastSavedLocation (){

		// With MAX as the only aggregate, SQLite takes the other columns from the row with the
		// largest timestamp. The query yields one row even on an empty table, with null columns.
		Location mLastSavedPoint = new Location("track_db");
		String selectSql = "SELECT latitude, longitude,altitude, accuracy, speed, bearing, MAX(timestamp) as maxtimestamp FROM track_points";
		Cursor mCursor = DB_track.database.rawQuery(selectSql, null);

		if(mCursor != null && mCursor.moveToFirst()) {
			mLastSavedPoint.setLatitude(mCursor.getDouble(mCursor.getColumnIndex("latitude")));
			mLastSavedPoint.setLongitude(mCursor.getDouble(mCursor.getColumnIndex("longitude")));
			mLastSavedPoint.setAltitude(mCursor.getDouble(mCursor.getColumnIndex("altitude")));
			mLastSavedPoint.setAccuracy(mCursor.getFloat(mCursor.getColumnIndex("accuracy")));
			mLastSavedPoint.setSpeed(mCursor.getFloat(mCursor.getColumnIndex("speed")));
			mLastSavedPoint.setBearing(mCursor.getFloat(mCursor.getColumnIndex("bearing")));
			mLastSavedPoint.setTime(mCursor.getLong(mCursor.getColumnIndex("maxtimestamp")));
		}

		mCursor.close();

		return mLastSavedPoint;

	}
	/*--------------------------------------------------------------------------------*/
	/**
	 * Get the locations saved in the track database since the start of the day delta-1 days ago. 
	 * @return The points
	 * Parameter: delta day. Set to 1 for today, 2 from yesterday, etc. 
	 *             
	 */	
	public static ArrayList<Location> getLocations(int delta){

		ArrayList<Location> mPoints = new ArrayList<Location>();
		DateTimeZone mCurrentDateTimeZone = DateTimeZone.getDefault();
		// Local midnight shifted by 1-delta days: delta 1 gives the start of today and delta 2 the
		// start of yesterday. withZone(UTC) keeps the same instant, so getMillis is unchanged.
		long mMinDay = new DateTime(mCurrentDateTimeZone).withTimeAtStartOfDay().plusDays(-delta+1).withZone(DateTimeZone.UTC).getMillis();
		String selectSql = "SELECT latitude, longitude,altitude, accuracy, speed, bearing, timestamp" +
				" FROM track_points WHERE timestamp >=" +  mMinDay +" ORDER BY timestamp ASC" ;
		Cursor mCursor = DB_track.database.rawQuery(selectSql, null);

		// Rows arrive in ascending timestamp order, so the list is chronological; an empty result
		// gives an empty list.
		if(mCursor != null && mCursor.moveToFirst())
		{
			while (!mCursor.isAfterLast()) {
				Location mPoint = new Location("track_db");
				mPoint.setLatitude(mCursor.getDouble(mCursor.getColumnIndex("latitude")));
				mPoint.setLongitude(mCursor.getDouble(mCursor.getColumnIndex("longitude")));
				mPoint.setAltitude(mCursor.getDouble(mCursor.getColumnIndex("altitude")));
				mPoint.setAccuracy(mCursor.getFloat(mCursor.getColumnIndex("accuracy")));
				mPoint.setSpeed(mCursor.getFloat(mCursor.getColumnIndex("speed")));
				mPoint.setBearing(mCursor.getFloat(mCursor.getColumnIndex("bearing")));
				mPoint.setTime(mCursor.getLong(mCursor.getColumnIndex("timestamp")));
				mPoints.add(mPoint);
				mCursor.moveToNext();
			}
		}
		mCursor.close();
		return mPoints;
	}
	/*--------------------------------------------------------------------------------*/
	/**
	 * Close database. 
	 */	
	public void close() {

		if (null != DB_track.openHelper)
			DB_track.openHelper.close();
	}
	/*--------------------------------------------------------------------------------*/
	/**
	 * Delete all track points. 
	 */	
	public void deletePreviousData() {
		// Removes every point unconditionally.
		String deleteSql = "delete from track_points";
		DB_track.database.execSQL(deleteSql);	
		Log.d(tag," Removed all points from the track db");	
	}
	/*--------------------------------------------------------------------------------*/
	/**
	 * Delete all records from the track db up to the start of the day delta-1 days ago.
	 * Set to 0 to also delete today's points, 1 to keep today's, etc.
	 *             
	 */	
	public void deletePreviousDays(int delta) {
		DateTimeZone mCurrentDateTimeZone = DateTimeZone.getDefault();
		// delta 0 gives the start of tomorrow and clears everything saved so far, while delta 1
		// keeps only points after today's local midnight. The comparison is inclusive, so a point
		// exactly at the cutoff is removed.
		Long mMinDay = new DateTime(mCurrentDateTimeZone).withTimeAtStartOfDay().plusDays(-delta+1).withZone(DateTimeZone.UTC).getMillis();
		// The count only feeds the log message; the DELETE below does the work.
		String selectSqlNr = "SELECT count(timestamp) as mCount from track_points WHERE timestamp <=" + mMinDay;

		Cursor mCursorNr = DB_track.database.rawQuery(selectSqlNr, null);
		int mNrPointsToDelete = 0;
		if(mCursorNr != null && mCursorNr.moveToFirst()) {
			mNrPointsToDelete = mCursorNr.getInt(mCursorNr.getColumnIndex("mCount"));
		}
		mCursorNr.close();
		Log.d(tag, mNrPointsToDelete + " positions older than " + delta +" days ("+formatter.print(mMinDay) + ") days will be removed from the track db");
		
		String deleteSql = "DELETE  from track_points WHERE timestamp <=" + mMinDay;
		DB_track.database.execSQL(deleteSql);	
		   
	}
	/*--------------------------------------------------------------------------------*/
	/**
	 * Get the saved track point closest to the given point. 
	 * @param mPoint
	 *            
	 */	
	public Location getClosestLocation (GeoPoint mPoint) {

		Location mClosestPoint = new Location("track_db");

		// r is cos² of the latitude, which shrinks longitude differences toward the poles in the
		// squared-distance ordering. At 60° latitude, cos is 0.5 and r is 0.25, so 1° of longitude
		// weighs like 0.5° of latitude.
		double r = Math.pow(Math.cos(Math.toRadians(mPoint.getLatitude())),2);

		// Every row is ordered by this flat-earth squared distance, and only the first row, the
		// nearest one, is read.
		String selectSql = "SELECT latitude, longitude,altitude, accuracy, speed, bearing, timestamp" +
			" FROM track_points ORDER BY" +
			" ((" + mPoint.getLatitude() + " - latitude) * (" + mPoint.getLatitude() + " - latitude)+" +
				" (" +  mPoint.getLongitude() + " - longitude) * (" + mPoint.getLongitude() + "- longitude)"+" * "+r +")"
		;

		Cursor mCursor = DB_track.database.rawQuery(selectSql, null);

		// On an empty table the new Location is returned untouched, at latitude and longitude 0.
		if(mCursor != null && mCursor.moveToFirst())
		{
			mClosestPoint.setLatitude(mCursor.getDouble(mCursor.getColumnIndex("latitude")));
			mClosestPoint.setLongitude(mCursor.getDouble(mCursor.getColumnIndex("longitude")));
			mClosestPoint.setAltitude(mCursor.getDouble(mCursor.getColumnIndex("altitude")));
			mClosestPoint.setAccuracy(mCursor.getFloat(mCursor.getColumnIndex("accuracy")));
			mClosestPoint.setSpeed(mCursor.getFloat(mCursor.getColumnIndex("speed")));
			mClosestPoint.setBearing(mCursor.getFloat(mCursor.getColumnIndex("bearing")));
			mClosestPoint.setTime(mCursor.getLong(mCursor.getColumnIndex("timestamp")));
		}
		mCursor.close();

		return mClosestPoint;
	}
	/*--------------------------------------------------------------------------------*/
	/**
	 * Get the number of locations saved in the track database since the start of the day delta-1 days ago.
	 * @return The nb of points in the DB
	 * Parameter: delta day. Set to 1 for today, 2 from yesterday, etc. 
	 *             
	 */	
	public int getPointsCount(int delta){

		int mcount = 0;

		DateTimeZone mCurrentDateTimeZone = DateTimeZone.getDefault();
		// Same window as getLocations: points at or after local midnight, 1-delta days from today.
		long mMinDay = new DateTime(mCurrentDateTimeZone).withTimeAtStartOfDay().plusDays(-delta+1).withZone(DateTimeZone.UTC).getMillis();
		String selectSql = "SELECT count(timestamp) as mCount FROM track_points WHERE timestamp >=" +  mMinDay +" ORDER BY timestamp ASC" ;
		Cursor mCursor = DB_track.database.rawQuery(selectSql, null);

		if(mCursor != null && mCursor.moveToFirst()) {
			mcount = mCursor.getInt(mCursor.getColumnIndex("mCount"));

		}
		mCursor.close();

		return mcount;
	}

	/*--------------------------------------------------------------------------------*/
	public void insertPoint(Location location) {

		// A null id lets the AUTOINCREMENT primary key assign the next value.
		this.insertStatement.bindNull(1);
		this.insertStatement.bindDouble(2, location.getLatitude());
		this.insertStatement.bindDouble(3, location.getLongitude());
		// A missing altitude, accuracy, speed or bearing is stored as 0, so it cannot be told
		// apart from a real zero.
		if(location.hasAltitude()){
			this.insertStatement.bindDouble(4,location.getAltitude());	
		}
		else {
			this.insertStatement.bindDouble(4, 0);
		}
		if(location.hasAccuracy()){
			this.insertStatement.bindDouble(5,location.getAccuracy());
		}
		else {
			this.insertStatement.bindDouble(5, 0);
		}
		if(location.hasSpeed()){
			this.insertStatement.bindDouble(6,location.getSpeed());	
		}
		else {
			this.insertStatement.bindDouble(6, 0);
		}
		if(location.hasBearing()){
			this.insertStatement.bindDouble(7,location.getBearing());	
		}
		else {
			this.insertStatement.bindDouble(7, 0);
		}
		//UTC formatted time
		Long mLong = new DateTime().getMillis();
		// The row is stamped with the insert time, not location.getTime(); the text copy is
		// formatted in UTC with US day and month names.
		DateTime mDateForJodaTime = new DateTime(mLong,  DateTimeZone.UTC);
		DateTimeFormatter fmt0 = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm:ss Z");
		String mUTCTime = fmt0.withLocale(Locale.US).withZoneUTC().print(mDateForJodaTime);
		this.insertStatement.bindString(8,mUTCTime);


		this.insertStatement.bindLong(9,mLong);
		this.insertStatement.executeInsert();
		// Clearing after the insert leaves no stale values for the next point.
		this.insertStatement.clearBindings();
	}
	public boolean isOpen(){
		if (DB_track.database.isOpen())
			return true;
		else
			return false;

	}
	/**
	 * Pair with mCommitTransaction to group many inserts into one transaction.
	 */
	public void mBeginTransaction(){
		DB_track.database.beginTransaction();
	}
	/**
	 * Commits the open transaction; it needs a preceding mBeginTransaction.
	 */
	public void mCommitTransaction(){
		DB_track.database.setTransactionSuccessful();
		DB_track.database.endTransaction();
	}
	public int mIsOpen(){
		if (DB_track.database.isOpen()) return 1;
		else return 0;
	}

	public void mOpenDb() {
		DB_track.database = DB_track.openHelper.getWritableDatabase();
	}
	/**
	 * Calculate the track database size. Run the database vacuuming if it is
	 * at least the given limit (avoid database to grow and slow) 
	 *             
	 */
	public boolean vacuumDb(double limit){
		long start = System.currentTimeMillis();
		File sourceFile = context.getDatabasePath(DB_track.database.getPath());
		// Bytes divided by 1E6, so a 12,500,000-byte file counts as 12.5 and is compared with
		// limit in the same unit.
		double mOriginalDbSize = (sourceFile.length()/1E6);

		if (mOriginalDbSize < limit) {
			Log.i(tag,	"Database Vacuum not run. Size "+String.format("%.1fMo",mOriginalDbSize) + " under the trigger size of "+limit + "Mo");
			return false;
		}
		try {
			// VACUUM rebuilds the file to reclaim space freed by deletes; SQLite refuses it inside
			// an open transaction, which lands in the catch and returns false.
			DB_track.database.execSQL("VACUUM;");
		} catch (SQLiteException e) {
			long end = System.currentTimeMillis();
			long duration =  end-start;
			Log.i(tag,	"Database Vacuum failed after "+duration + " ms");
			return false;
		}
		long end = System.currentTimeMillis();
		long duration =  end-start;
		// The file length is read again after the rebuild so the log can report the saving.
		double mNewDbSize = (sourceFile.length()/1E6);
		Log.i(tag, "Database Vacuum successfully ran in "+duration+" ms - Db size changed from "+String.format("%.1fMo",mOriginalDbSize) +" to "+String.format("%.1fMo",mNewDbSize) );
		return true;
	}

	public static class OpenHelper extends SQLiteOpenHelper {

		public static OpenHelper instance;

		/**
		 * Process-wide singleton built on the application context, shared by every DB_track.
		 */
		public static OpenHelper getInstance(Context context)
		{
			if (instance == null)
			{
				instance = new OpenHelper(context.getApplicationContext());
			}
			return instance;
		}

		public OpenHelper(Context context) {
			// Version 1; raising it triggers onUpgrade.
			super(context, "sailgrib_track.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			//table to hold the gps track points
			String sql = 
				"CREATE TABLE track_points (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL,"
				+" altitude REAL, accuracy REAL, speed REAL, bearing REAL, str_timestamp STRING, timestamp INTEGER);";
			db.execSQL(sql);
			// The timestamp index serves the range selects, the deletes and MAX(timestamp).
			sql = "CREATE INDEX timpestamp_idx ON track_points (timestamp);";
			db.execSQL(sql);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int    newVersion) {
			// An upgrade discards all saved points before recreating the table.
			db.execSQL("DROP TABLE IF EXISTS track_points;");
			onCreate(db);
		}
	} 

}
