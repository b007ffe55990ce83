/*
 * Stores beacons (named sea marks with comment, light, position and image file) in one SQLite
 * table and answers lookups by id, name, text match, bounding box and distance from a point. Both
 * constructors open the shared database and compile the insert statement that insertBeacon reuses.
 * The helper and database are static, so every instance works on the same connection: close shuts
 * it for all of them, and mOpenDb must run before further use. On first run, populateOnFirstRun
 * starts ImportBeaconsTask, which empties the table, reads a CSV asset inside a single transaction
 * and records completion in shared preferences.
 */
package com.valtarel.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Class handling db interactions with Beacon Database
 * 
 */
public class DB_Beacons {
	/* constants */
	public static final String tag = Beacon.class.getSimpleName();
	
	/**
	 * Only the Activity constructor sets this; populateOnFirstRun and ImportBeaconsTask read
	 * preferences and assets through it.
	 */
	public Context context;
	
	/**
	 * The text in str_updated and the millis in updated are taken from the same UTC DateTime, so
	 * the two columns always describe the same instant.
	 */
	public DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyMMdd.HHmmss");
 	/**
 	 * When true, the import publishes one progress update per CSV row; both constructors set it to
 	 * false, which leaves only the final row count.
 	 */
 	public boolean reportProgress = false;
 	
	/** Internal used handle for DB operations. */
	public static OpenHelper helper = null;
	/** DB */
	public static SQLiteDatabase database;
	/**
	 * Compiled against the database open at construction, compiled again by mOpenDb, and reused for
	 * every insertBeacon call.
	 */
	public SQLiteStatement insertStatement; // for fast bulk inserts.
	
	/**
	 * Static accessor the inner import task uses to reach the outer instance's context.
	 */
	public static Context getContext(DB_Beacons beacons) { return beacons.context; }
	public static String getTag() { return tag; }
	
	/* constructor */
	public DB_Beacons() {
	     // The helper and database are static, so this reassigns the connection seen by every
	     // existing instance.
	     helper = OpenHelper.getInstance(SailGribApp.getAppContext());
		 database = helper.getWritableDatabase();
		 // Column 1 is id and is bound to null on each insert so SQLite assigns the AUTOINCREMENT
		 // key.
		 insertStatement = database.compileStatement(
         "insert into beacon (id, name,comment,light, latitude,longitude,image_filename,str_updated, updated)values (?,?,?,?,?,?,?,?,?);");
         insertStatement.clearBindings();
		
		 reportProgress =  false;
	
	}
	/* constructor */
	public DB_Beacons(Activity activity) {
		// The Activity argument is not used; the application context is used instead.
		this.context = SailGribApp.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
		helper = OpenHelper.getInstance(context);
		 database = helper.getWritableDatabase();
		 insertStatement = database.compileStatement(
        "insert into beacon (id, name,comment,light, latitude,longitude,image_filename,str_updated, updated)values (?,?,?,?,?,?,?,?,?);");
        insertStatement.clearBindings();
        
        reportProgress =  false;
		
	}

	
	/**
	 * Simple helper to create the table.
	 */
	public static class OpenHelper extends SQLiteOpenHelper {
		/**
		 * Cached helper; the first getInstance call decides which context it holds.
		 */
		public static OpenHelper instance;
		public OpenHelper(Context context) {
			super(context, "sailgrib_beacons.db", null, 1);
		}
		
		public static OpenHelper getInstance(Context context) {
			// The application context is stored, not the caller's, so the cached helper refers to
			// the application and not to an Activity.
			if (instance == null) instance = new OpenHelper(context.getApplicationContext());
			return instance;
		}
		
		@Override
		public void onCreate(final SQLiteDatabase db) {
			
		    // id is the only key; names are not unique, so several rows may share a name.
		    db.execSQL("CREATE TABLE beacon (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, comment TEXT, light TEXT, latitude DOUBLE, longitude DOUBLE, image_filename TEXT, str_updated TEXT, updated LONG);");
		    
		    
		}
		
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// drop the table and recreate it
			db.execSQL("DROP TABLE IF EXISTS beacon;");
			// With the version fixed at 1 this is not reached yet; if the version is raised, every
			// stored beacon is discarded and the table is rebuilt empty.
			onCreate(db);
		}
		
	} // end OpenHelper
	
	/**
	 * Inserts a new Beacon data. Errors are logged and the insert is skipped.
	 */
	public void insertBeacon(final Beacon mBeacon) {
		// All nine parameters are rebound on every call, so a failed earlier call leaves no stale
		// value behind. A null field makes bindString throw and a null name makes replace throw;
		// both are RuntimeExceptions caught below, so that beacon is skipped.
		try {
			// ID , name,updated
			insertStatement.bindNull(1);

			// Names are stored with underscores, so a lookup by name through getBeaconId must use
			// the underscored form, for example "Tour_Richelieu" and not "Tour Richelieu".
			insertStatement.bindString(2, mBeacon.getName().replace(" ", "_")); // replace whitespace with _
			insertStatement.bindString(3, mBeacon.getComment());
			insertStatement.bindString(4, mBeacon.getLight());
			insertStatement.bindDouble(5, mBeacon.getLatitude());
			insertStatement.bindDouble(6, mBeacon.getLongitude());
			insertStatement.bindString(7, mBeacon.getImage_filename());			
			// Each insert stamps the current UTC time, not a time carried by the Beacon.
			DateTime dt = new DateTime(DateTimeZone.UTC);
			long dateTimeMillis = dt.getMillis();
			String dateTime = dateFormatter.withLocale(Locale.US).print(dt);					
			insertStatement.bindString(8, dateTime);
			insertStatement.bindLong(9, dateTimeMillis);


			insertStatement.executeInsert();
			// Clearing after execution keeps the reused statement from holding this beacon's
			// values until the next call.
			insertStatement.clearBindings();		

		} catch (RuntimeException e) {
			Log.e(tag, "RuntimeException "+e.getMessage());
		}		
	}
	
	/* return beacon */
	public Beacon getBeacon(final int id) {
		// If no row has this id, the Beacon comes back as built by its no-argument constructor;
		// the id itself is never copied into the result.
		Beacon mBeacon = new Beacon();
		final String selectQuery = "SELECT name,comment, light, latitude, longitude,image_filename, updated FROM beacon WHERE id=" + id; 
        Cursor cursor = database.rawQuery(selectQuery, null);
                
        if (cursor.moveToFirst()) {
        	 mBeacon.setName( cursor.getString( cursor.getColumnIndex("name") ) );
        	 mBeacon.setComment( cursor.getString( cursor.getColumnIndex("comment") ) );
        	 mBeacon.setLight( cursor.getString( cursor.getColumnIndex("light") ) );
        	 mBeacon.setLatitude( cursor.getDouble( cursor.getColumnIndex("latitude") ) );
        	 mBeacon.setLongitude( cursor.getDouble( cursor.getColumnIndex("longitude") ) );
        	 mBeacon.setImage_filename( cursor.getString( cursor.getColumnIndex("image_filename") ) );
        	 mBeacon.setUpdatetimemilli(cursor .getLong( cursor.getColumnIndex("updated") ));
        }
        
        cursor.close(); 
        return mBeacon;
	}
	
	/* return number of beacons */
	public int getBeaconCount() {
		// The alias gives getColumnIndex a fixed name to find the count under.
		String countQuery = "SELECT count(*) as mCount FROM beacon";
		int beaconCount =0;
        Cursor cursor = database.rawQuery(countQuery, null);
         if (cursor.moveToFirst()) {
        	 beaconCount = cursor.getInt(cursor.getColumnIndex("mCount"));        	
         }
        cursor.close();
        return beaconCount;
	}
	/* get beacon id from name */
	public int getBeaconId(final String name) {
		// -1 means no row has exactly this name; if several rows share it, the id of whichever row
		// the cursor returns first is used.
		int beaconId = -1;

		final String selectQuery = "SELECT id FROM beacon WHERE name=?"; 

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(name)});
   
        if (cursor.moveToFirst()) {
        	 beaconId = cursor.getInt(cursor.getColumnIndex("id"));
        }

        cursor.close();
        
        return beaconId;
	
	}
	/* get beacon id from list of "like" names */
	 public int getBeaconIdLike( String inputBeaconName, int rowIndex) {
		 int beaconId = -1;
		 Cursor cursor;
		  // The WHERE clause and ORDER BY match getBeaconLike, so rowIndex is a position in the
		  // list that method returns. For input "port" the pattern "%port%" matches any name or
		  // comment containing it, and rowIndex 2 selects the third match by name.
		  if (inputBeaconName.length() > 0){
			    final String selectString = "SELECT id, name FROM beacon WHERE " +
		                "(name LIKE ? OR comment LIKE ?) AND id > 0 ORDER BY name ASC"; 
			    String queryString = "%"+inputBeaconName+"%";
			    String[] args = {queryString,queryString};
			    cursor =  database.rawQuery(selectString, args);
		  } else {
			  String[] args = {"'"+inputBeaconName+"'"}; 
			    final String selectString = "SELECT id, name FROM beacon WHERE id > 0 ORDER BY name ASC"; 

			    // An empty input matches every beacon with a positive id, still ordered by name.
			    cursor =  database.rawQuery(selectString, null);
		  }
		  // moveToPosition fails when rowIndex is negative or past the last match, which leaves
		  // the -1 result.
		  if (cursor.moveToPosition(rowIndex)) {
			  beaconId = cursor.getInt(cursor.getColumnIndex("id"));
	        } 
	        cursor.close();
	        
	        return beaconId;			

	 }
	 /* return beacon name */
	public String getBeaconName(final int id) {
		// An empty string is returned when the id does not exist.
		String beaconName = "";

		final String selectQuery = "SELECT name FROM beacon WHERE id=" + id; 

        Cursor cursor = database.rawQuery(selectQuery, null);
   
        if (cursor.moveToFirst()) {
        	beaconName = cursor.getString(cursor.getColumnIndex("name"));
        }

        cursor.close();
        
        return beaconName;		
	}
	
	public double getBeaconLatitude(final int id) {
		// A missing id returns 0.0, the same as a beacon that really lies on the equator.
		double beaconLatitude = 0.0;

		final String selectQuery = "SELECT latitude FROM beacon WHERE id=" + id; 

        Cursor cursor = database.rawQuery(selectQuery, null);
   
        if (cursor.moveToFirst()) {
        	beaconLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        }

        cursor.close();
        
        return beaconLatitude;		
	}
	
	public double getBeaconLongitude(final int id) {
		// A missing id returns 0.0, the same as a beacon on longitude zero.
		double beaconLongitude = 0.0;

		final String selectQuery = "SELECT longitude FROM beacon WHERE id=" + id; 

        Cursor cursor = database.rawQuery(selectQuery, null);
   
        if (cursor.moveToFirst()) {
        	beaconLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        }

        cursor.close();
        
        return beaconLongitude;		
	}
	/* get list of name from list of "like" names */
	public ArrayList<String> getBeaconLike( final String inputBeaconName) {
		final ArrayList<String> matchingNames = new ArrayList<String>();
		Cursor cursor;
		
		// SQLite's LIKE ignores case for ASCII letters, so "PORT" and "port" match the same rows.
		if (inputBeaconName.length() > 0){
		    final String selectString = "SELECT name FROM beacon WHERE " +
	                "(name LIKE ? OR comment LIKE ?) AND id > 0 ORDER BY name ASC"; 
		    String queryString = "%"+inputBeaconName+"%";
		    String[] args = {queryString,queryString};
		    cursor =  database.rawQuery(selectString, args);
		} else {
			  String[] args = {"'"+inputBeaconName+"'"}; 
			    final String selectString = "SELECT name FROM beacon WHERE id > 0 ORDER BY name ASC"; 
	
			    cursor =  database.rawQuery(selectString, null);
		}
		
	    // On an empty result moveToFirst fails and isAfterLast is already true, so the loop adds
	    // nothing and an empty list is returned.
	    cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            matchingNames.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return matchingNames;
	}
	
	 /* return beacon list  */
	public ArrayList<Beacon> getBeaconList() {

		// Rows come back ordered by name, and the list keeps that order.
		String selectQuery = "SELECT id, name, comment, light, latitude, longitude,image_filename FROM beacon WHERE id > 0 ORDER BY name ASC";
		Cursor cursor;
		  cursor =  database.rawQuery(selectQuery, null);
		  
		  ArrayList<Beacon>  mBeaconList = new ArrayList<Beacon>();
		  
		  if (cursor.moveToFirst()) {
		       do {
		    	  int id = cursor.getInt(cursor.getColumnIndex("id"));
		    	  String name = cursor.getString(cursor.getColumnIndex("name"));
		    	  String comment = cursor.getString(cursor.getColumnIndex("comment"));
		    	  String light = cursor.getString(cursor.getColumnIndex("light"));
		    	  double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
		    	  double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
		    	  String image_filename = cursor.getString(cursor.getColumnIndex("image_filename"));
		    	  mBeaconList.add(new Beacon (name,comment,light,latitude,longitude,image_filename));
		       } while (cursor.moveToNext());
		   }
		   cursor.close(); 
		   return mBeaconList;
	}
	
	/* return beacons within latitude and longitude range */
	public ArrayList<Beacon> getBoundedBeaconList (double maxLat,double minLat,double maxLon,double minLon) {
		
		ArrayList<Beacon> mBeaconList = new ArrayList<Beacon>();

		// All four bounds are inclusive and compared directly with the stored degrees. A box with
		// minLon greater than maxLon, such as one crossing 180°, matches nothing.
		String selectQuery = "SELECT id, name, latitude, longitude FROM beacon WHERE " +
				"latitude <= "+ maxLat+
				" AND latitude >= "+ minLat + 
				" AND longitude <= "+ maxLon +
				" AND longitude >= "+ minLon + 
				" AND id > 0"; 

	    Cursor cursor = database.rawQuery(selectQuery, null);
	    
	    if (cursor.moveToFirst()) {
        	do {    

        		int id = cursor.getInt(cursor.getColumnIndex("id"));
            	String name = cursor.getString(cursor.getColumnIndex("name"));
            	double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            	double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            	Beacon mBeacon = new Beacon (id,name,latitude,longitude,0.0);
	        	
	        	mBeaconList.add(mBeacon);
        	} while (cursor.moveToNext());
	     }
	     cursor.close(); 
			
	    return mBeaconList;
	}
	// custom comparator sorting Beacon by distance
		public class CustomComparator implements Comparator<Beacon> {
		    @Override
		    public int compare(Beacon obj1, Beacon obj2) {
		        return Double.compare (obj1.getDistance(), obj2.getDistance());
		    }
		}
    /* return an arraylist of beacons sorted by distance to a give location */
	 public ArrayList<Beacon> getDistanceSortedBeaconList(double lat, double lon) {     
		    ArrayList<Beacon>  mBeaconList = new ArrayList<Beacon>();   

			// The query has no ORDER BY; the distance to the given point is computed in Java for
			// each row before sorting.
			String selectQuery = "SELECT id, name, comment, light, latitude, longitude, image_filename FROM beacon WHERE id > 0"; 
			
		    Cursor cursor = database.rawQuery(selectQuery, null);
		    
		    if (cursor.moveToFirst()) {
	        	do {    
	        		int id = cursor.getInt(cursor.getColumnIndex("id"));
	            	String name = cursor.getString(cursor.getColumnIndex("name"));
	            	String comment = cursor.getString(cursor.getColumnIndex("comment"));
	            	String light = cursor.getString(cursor.getColumnIndex("light"));
	            	double beaconlatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
	            	double beaconlongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
	            	String image_filename = cursor.getString(cursor.getColumnIndex("image_filename"));
	        		double distance = GeoMath.distance(lat, lon, beaconlatitude, beaconlongitude);
	            	Beacon  mBeacon = new Beacon (name,comment,light,beaconlatitude,beaconlongitude,image_filename,distance);
		        	
		        	mBeaconList.add(mBeacon);
	        	} while (cursor.moveToNext());
		     }
		     cursor.close(); 
		    
        	// Collections.sort is stable, so beacons at equal distance keep the order the query
        	// returned them in.
        	Collections.sort(mBeaconList, new CustomComparator());
	    	
	        return mBeaconList;
	    }
	 
	public double getBearingToBeacon(double lat, double lon, int beaconId) {
		// A missing id yields 0.0, which the caller cannot tell apart from a computed bearing of
		// 0.0.
		double bearing = 0.0;
		String selectQuery = "SELECT id, latitude, longitude FROM beacon WHERE id = " + beaconId;
		
		Cursor cursor =  database.rawQuery(selectQuery, null);
	    if (cursor.moveToFirst()) {
    		double beaconlatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        	double beaconlongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

            bearing = GeoMath.bearing(lat, lon, beaconlatitude, beaconlongitude);
        }
	    cursor.close();
	    return  bearing;
	}
	
	public double getDistanceToBeacon(double lat, double lon, int beaconId) {
		// A missing id yields 0.0, the same as a beacon lying exactly at the given point.
		double distance = 0.0;
		String selectQuery = "SELECT id, latitude, longitude FROM beacon WHERE id = " + beaconId;
		
		Cursor cursor =  database.rawQuery(selectQuery, null);
	    if (cursor.moveToFirst()) {
    		double beaconlatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        	double beaconlongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

            distance = GeoMath.distance(lat, lon, beaconlatitude, beaconlongitude);
        }
	    cursor.close();
	    return  distance;
	}
	
	/* return closest beacon id */
	 public int getClosestBeaconId (double lat, double lon) {
		 // -2 is returned when the table is empty or when no beacon is closer than the starting
		 // minimum below. Unlike the list queries, this scan has no id > 0 filter.
		 int closestBeaconId = -2;
		 String selectQuery = "SELECT id, latitude, longitude FROM beacon"; 

	    Cursor cursor = database.rawQuery(selectQuery, null);
	    // Any beacon whose distance is 100000.0 or more, in GeoMath.distance's units, is never
	    // chosen.
	    double minDistance = 100000.0;
	    double distance;
	    if (cursor.moveToFirst()) {
        	do {    

        		int id = cursor.getInt(cursor.getColumnIndex("id"));
            	double beaconlatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            	double beaconlongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            	distance = GeoMath.distance(lat, lon, beaconlatitude, beaconlongitude);
            	
            	// Strict less-than keeps the first of several beacons at the same minimum
            	// distance.
            	if (distance < minDistance) {
            		minDistance = distance;
            		closestBeaconId = id;
            	}
	        	
        	} while (cursor.moveToNext());
	     }
	     cursor.close(); 
			
	    return closestBeaconId;
	}

	 public int getClosestBeaconIdLessThanMaxDist (double lat, double lon, double maxDist) {
		 int closestBeaconId = -2;
		 String selectQuery = "SELECT id, latitude, longitude FROM beacon"; 

	    Cursor cursor = database.rawQuery(selectQuery, null);
	    // Starting at maxDist means only beacons strictly closer than maxDist can win; with
	    // maxDist 5.0, a beacon at exactly 5.0 is rejected and -2 is returned if it is the only
	    // one.
	    double minDistance = maxDist;
	    double distance;
	    if (cursor.moveToFirst()) {
        	do {    

        		int id = cursor.getInt(cursor.getColumnIndex("id"));
            	double beaconlatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            	double beaconlongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            	distance = GeoMath.distance(lat, lon, beaconlatitude, beaconlongitude);
            	
            	if (distance < minDistance) {
            		minDistance = distance;
            		closestBeaconId = id;
            	}
	        	
        	} while (cursor.moveToNext());
	     }
	     cursor.close(); 
			
	    return closestBeaconId;
	}	
	
	public void updateBeaconName(final int id, String newName) {
		DateTime dt = new DateTime(DateTimeZone.UTC);
		long dateTimeMillis = dt.getMillis();
		String dateTime = dateFormatter.withLocale(Locale.US).print(dt);
		// The new name is a bound parameter, while the timestamp and id are inserted as text.
		// Spaces become underscores here, the same as in insertBeacon, so renamed beacons stay
		// findable by getBeaconId.
		String updateQuery = "UPDATE beacon SET name = ?, str_updated = '" + dateTime + "', updated = " + dateTimeMillis + " WHERE id = " + id;

		database.execSQL(updateQuery, new Object[]{newName.replace(" ", "_")});
	}
	public void updateBeaconLight(final int id, String newLight) {
		DateTime dt = new DateTime(DateTimeZone.UTC);
		long dateTimeMillis = dt.getMillis();
		String dateTime = dateFormatter.withLocale(Locale.US).print(dt);
		// Only the light text is bound; unlike the name, its spaces are kept.
		String updateQuery = "UPDATE beacon SET light = ?, str_updated = '" + dateTime + "', updated = " + dateTimeMillis + " WHERE id = " + id;

		database.execSQL(updateQuery, new Object[]{newLight});
	}
	public void updateBeaconComment(final int id, String newComment) {
		DateTime dt = new DateTime(DateTimeZone.UTC);
		long dateTimeMillis = dt.getMillis();
		String dateTime = dateFormatter.withLocale(Locale.US).print(dt);
		// Only the comment is bound; unlike the name, its spaces are kept.
		String updateQuery = "UPDATE beacon SET comment = ?, str_updated = '" + dateTime + "', updated = " + dateTimeMillis + " WHERE id = " + id;

		database.execSQL(updateQuery, new Object[]{newComment});
	}
	
	public void updateBeaconImageFilename(final int id, String newFilename) {
		DateTime dt = new DateTime(DateTimeZone.UTC);
		long dateTimeMillis = dt.getMillis();
		String dateTime = dateFormatter.withLocale(Locale.US).print(dt);
		// Only the file name is bound; it is stored as given.
		String updateQuery = "UPDATE beacon SET image_filename = ?, str_updated = '" + dateTime + "', updated = " + dateTimeMillis + " WHERE id = " + id;

		database.execSQL(updateQuery, new Object[]{newFilename});
	}
	
	public void updateBeaconDistance(final int id, double distance) {
		DateTime dt = new DateTime(DateTimeZone.UTC);
		long dateTimeMillis = dt.getMillis();
		String dateTime = dateFormatter.withLocale(Locale.US).print(dt);
		String updateQuery = "UPDATE beacon SET distance = '"+ distance+"', str_updated = '" + dateTime + "', updated = " + dateTimeMillis + " WHERE id = " + id;

		database.execSQL(updateQuery);
	}
	
	public void updateBeaconLocation(final int id, double newLat,double newLon) {
		DateTime dt = new DateTime(DateTimeZone.UTC);
		long dateTimeMillis = dt.getMillis();
		String dateTime = dateFormatter.withLocale(Locale.US).print(dt);
		// Double's string form always uses a '.' decimal separator whatever the device locale, so
		// the concatenated SQL stays valid, for example "latitude = 46.15".
		String updateQuery = "UPDATE beacon SET latitude = " + newLat + ", longitude = " + newLon + ", str_updated = '" + dateTime + "', updated = " + dateTimeMillis + " WHERE id = " + id;

		database.execSQL(updateQuery);
	}
	/* delete location */
	public void deleteLocation(final int id) {

		// Deleting an id that does not exist changes nothing and raises no error.
		String deleteQuery = "DELETE FROM beacon WHERE id = " + id;

		database.execSQL(deleteQuery);
	}
	
	/* delete previous table */
	public void deletePreviousData() {
		// Called from ImportBeaconsTask.onPreExecute, so every import starts from an empty table.
		database.execSQL("delete from beacon");
	}
	
	/* delete data */
	public void deleteAll(){

		// Removes every row; AUTOINCREMENT keeps counting up afterwards, so later ids do not
		// restart at 1.
		final String sql = "DELETE FROM beacon ";

		database.execSQL(sql);

	}
	
	/** 
	 * Close the DB connection, must be called after calling DB operation
	 */
	public void close() {
		// Closing the shared helper closes the static database for every instance; call mOpenDb
		// before any further query or insert.
		if (helper !=null){
			helper.close();
		}
	}
	public boolean isOpen() {
		// Checks the static connection, which may already be closed by another instance's close
		// call.
		if (database.isOpen()) {			
			return true;
		}else {
			return false;
		}
	}
	/* open database */
	public void mOpenDb() {
		 // insertStatement must be compiled again because the old one belongs to the connection
		 // that was closed.
		 database = helper.getWritableDatabase();
		 insertStatement = database.compileStatement(
        "insert into beacon (id, name,comment,light, latitude,longitude,image_filename,str_updated, updated)values (?,?,?,?,?,?,?,?,?);");
        insertStatement.clearBindings();
	}
		
	/* transaction */
	public void mBeginTransaction() {
		// Must be paired with mCommitTransaction, or with endTransaction in a finally block as the
		// import does; an end without setTransactionSuccessful rolls back.
		database.beginTransaction();
	}
	
	/* transaction */
	public void mCommitTransaction() {
		// Marks success before ending, so every insert since mBeginTransaction is committed
		// together.
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	/* is open */
	public int mIsOpen() {
		// Integer form of isOpen: 1 when the static connection is open, 0 otherwise.
		if (database.isOpen()) {			
			return 1;
		}else {
			return 0;
		}
	}
	public void populateOnFirstRun() {
		// Needs context, which is null unless the Activity constructor was used.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isPopulated = prefs.getBoolean("beacon_populated", false);
		boolean refreshBeacons = prefs.getBoolean("beacon_refresh", false);


		// Java gives && priority over ||, so this reads (empty table and not yet populated) or
		// refresh requested. An empty table with beacon_populated already true and no refresh
		// request starts no import.
		if (getBeaconCount()== 0 && !isPopulated || refreshBeacons) {
			new ImportBeaconsTask().execute();
		}
	}

	
	/** Allows doing the import in a background task, with progress reported. */
	public class ImportBeaconsTask extends AsyncTask<Void, String, String> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// This deletion runs on the main thread before the worker starts, and outside the
			// import transaction, so it is not undone if the import later fails.
			deletePreviousData();
		}

		@Override
		public String doInBackground(final Void... params) {
			final AssetManager assets = getContext(DB_Beacons.this).getAssets();
			
			BufferedReader reader = null;
			try {// in assets folder
				// The asset is read as UTF-8; each line after the header must hold at least six
				// comma-separated fields.
				InputStream inputStream = assets.open( "marks/larochelle_marks.csv") ;

				reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

				String line = "";
				int lineIndex = 0;
				// One Beacon is reused for every row; this works because insertBeacon binds its
				// values at once and keeps no reference to it.
				Beacon mBeacon = new Beacon();
				String[] temp;
				// All inserts go into one transaction, so a failure partway rolls the whole import
				// back in the finally block.
				DB_Beacons.this.mBeginTransaction();
				while ((line = reader.readLine()) != null) {
					// split(",") cuts at every comma, so no field can itself contain a comma; a
					// short line makes temp[5] throw and ends the import.
					temp = line.split(",");
				    
					// first line is the header
					if (lineIndex > 0) {
						if (reportProgress){
							publishProgress("0", temp[1]);
						}
					    
						// csv is name,description,light,latitude,longitude,img filename
						mBeacon.setName(temp[0].replaceAll("'", "_").replace(" ", "_"));
						mBeacon.setComment(temp[1].replaceAll("'", " "));
						mBeacon.setLight(temp[2].replaceAll("'", " ")); 
						// A value that is not a number throws NumberFormatException here, before
						// insertBeacon, so it is not caught there; it aborts and rolls back the
						// whole import.
						mBeacon.setLatitude(Double.parseDouble(temp[3].replace(",",".")));
						mBeacon.setLongitude(Double.parseDouble(temp[4].replace(",",".")));
						mBeacon.setImage_filename(temp[5]);

						insertBeacon(mBeacon);
					}
					lineIndex++;
				}
				// After the commit inTransaction is false, so the finally block does not end the
				// transaction again.
				DB_Beacons.this.mCommitTransaction();
				// The finally block closes the reader a second time; closing a BufferedReader that
				// is already closed has no effect.
				reader.close();
				// lineIndex counts the header, so it is subtracted from the reported row count.
				if (lineIndex > 0) {
					// A header plus 120 data lines gives lineIndex 121 and reports 120. An empty
					// file gives lineIndex 0, publishes nothing and returns "-1", which
					// finishImport still treats as success.
					publishProgress("1", Integer.toString(lineIndex - 1));	
				}
				// Only a completed import returns a result; a failed one returns null below.
				return Integer.toString(lineIndex - 1);
			} catch (final IOException exception) {
				Log.e(DB_Beacons.getTag(), " "+exception.getMessage());
			} catch (final Exception exception) {
				Log.e(DB_Beacons.getTag(), " "+exception.getMessage());
			} finally {
				// Reached after an exception before the commit; ending without
				// setTransactionSuccessful discards every row inserted in this run.
				if (database.inTransaction()) {
					database.endTransaction();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException exception) {
						Log.e(DB_Beacons.getTag(), " "+exception.getMessage());
					}
				}
			}
			return null;
		}

		@Override
		public void onProgressUpdate(final String... values) {
			// Delegates to showProgress on the main thread.
			showProgress(values);
		}

		public void showProgress(final String... values) {
            // "0" carries the comment field of the row being inserted, "1" the final row count;
            // any other code is ignored.
            if(values[0].equalsIgnoreCase("0")) {
            	Log.v(DB_Beacons.getTag(), "inserting into beacon : "  + values[1]);
            }else if(values[0].equalsIgnoreCase("1")) {
            	Log.v(DB_Beacons.getTag(), "inserted " +  values[1] + " rows into beacon : ");
            	
            }
		}

		@Override
		public void onPostExecute(final String result) {
			// Runs on the main thread once doInBackground returns, with null after a failure.
			finishImport(result);
		}

		public void finishImport(final String result) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext(DB_Beacons.this));
            SharedPreferences.Editor edit = prefs.edit();
            // Set only when the import completed: a failed one rolled back its rows, so the
            // empty table is imported again on the next start.
            if (result != null) edit.putBoolean("beacon_populated", true);
            // The refresh request is cleared even when the import failed, so a failed refresh is
            // not retried through this flag.
            edit.putBoolean("beacon_refresh", false);
            edit.commit();       
            
			// This count is a fresh query on the shared database and shows the table after commit
			// or rollback.
			Log.d(DB_Beacons.getTag(), "beacons inserted, number of beacons in the database is " + getBeaconCount());

		}

	}
	
}
