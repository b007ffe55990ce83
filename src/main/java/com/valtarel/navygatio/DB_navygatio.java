/*
 * Stores logbook events in one SQLite table, logbook, through a singleton SQLiteOpenHelper. The
 * helper and the open database sit in static fields, so all instances share them and each
 * constructor reopens the database. Rows are added through one precompiled insert statement and
 * read back per boat and event, newest first. They are removed by uuid or by class. A schema
 * version change drops the table and recreates it empty.
 */
package com.valtarel.navygatio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.valtarel.navygatio.model.LogBookEvent;
import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DB_navygatio {

    /**
     * The {@link Logger} for this class.
     */
    public static Logger log = Logger.getLogger(DB_navygatio.class);

	public static final String TAG = "DB_navygatio";
	/**
	 * Static and reassigned by each constructor and by mOpenDb, so all instances work on the same
	 * handle.
	 */
	public static SQLiteDatabase database;

	public static OpenHelper openHelper = null;
	/**
	 * Per instance. It stays null when the boolean constructor gets false, and insert then has no
	 * statement to use.
	 */
	public SQLiteStatement insertStatement;


	public DB_navygatio() {
		// getInstance wraps the application context, so the helper does not keep a reference to an
		// activity.
		openHelper = OpenHelper.getInstance(SailGribApp.getAppContext());
		database = openHelper.getWritableDatabase();
		insertStatement = database
			    .compileStatement("insert into logbook (id, timestamp, latitude, longitude, altitude,logbook_class, boat_id, event_id,uuid,is_valid,is_public,value, filename ) values (?,?,?,?,?,?,?,?,?,?,?,?,?);");
		insertStatement.clearBindings();
	}
	public DB_navygatio(boolean deleteLogbook) {
		openHelper = OpenHelper.getInstance(SailGribApp.getAppContext());
		database = openHelper.getWritableDatabase();
		if (deleteLogbook){
			insertStatement = database
				    .compileStatement("insert into logbook (id, timestamp, latitude, longitude, altitude,logbook_class, boat_id, event_id,uuid,is_valid,is_public,value, filename ) values (?,?,?,?,?,?,?,?,?,?,?,?,?);");
			insertStatement.clearBindings();
			// Passing true empties the whole table, for every boat and event.
			database.execSQL("delete from logbook");
		}
	}
	public void close(){
		// Closes the shared helper, which closes the database for all instances. mOpenDb reopens
		// it.
		if (openHelper!=null) {
			openHelper.close();
		}
	}

	public void deleteLogbookEvent(String uuid) {
		String deleteString = "DELETE  from logbook WHERE uuid = ? ";
		// String.valueOf turns a null uuid into the text "null", which then matches only rows
		// stored with that literal.
		database.execSQL(deleteString, new Object[]{String.valueOf(uuid)});

	}

	public void deletePhotos() {

		String deleteString = "DELETE  from logbook WHERE logbook_class ='boat.photo' ";
		database.execSQL(deleteString);

	}

    public ArrayList<LogBookEvent> getLogBookEvents(String boat_id, String event_id){
        ArrayList<LogBookEvent> LogBookEvents = new ArrayList<LogBookEvent>();

        // DISTINCT applies to the five selected columns. Rows that differ only in position, ids or
        // flags come back once.
        String sql = "SELECT DISTINCT logbook_class, timestamp, value, filename, uuid FROM logbook WHERE boat_id = ? AND event_id = ? ORDER BY timestamp desc";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(boat_id), String.valueOf(event_id)});
        cursor.moveToFirst();
        // On an empty result, moveToFirst leaves the cursor after the last row. The loop then does
        // not run and an empty list is returned.
        while (cursor.isAfterLast() == false) {
            LogBookEvent logBookEvent = new LogBookEvent();
            logBookEvent.setLogbook_class(cursor.getString(0));
            logBookEvent.setTimestamp(cursor.getLong(1));
            logBookEvent.setValue(cursor.getString(2));
            logBookEvent.setFilename(cursor.getString(3));
            logBookEvent.setUuid(cursor.getString(4));
            LogBookEvents.add(logBookEvent);
            cursor.moveToNext();
        }
        cursor.close();
        return LogBookEvents;
    }


	 public void insert(long timeMilli, float latitude, float longitude, float altitude, String logbook_class, String boat_id, String event_id, String uuid,  int is_valid,  int is_public, String value,  String filename)  {
		 // The id is bound as NULL so SQLite assigns the INTEGER PRIMARY KEY itself. All 13
		 // parameters are rebound on each call, so nothing carries over from the previous insert.
		 insertStatement.bindNull(1);
		 insertStatement.bindLong(2, timeMilli);
		 insertStatement.bindDouble(3, latitude);
	     insertStatement.bindDouble(4, longitude);
	     insertStatement.bindDouble(5, altitude);

	     // bindString throws IllegalArgumentException for null, so each string argument must be
	     // non-null.
	     insertStatement.bindString(6, logbook_class);
	     insertStatement.bindString(7, boat_id);

	     insertStatement.bindString(8, event_id);
	     insertStatement.bindString(9,uuid);
	     insertStatement.bindLong(10, is_valid);
	     insertStatement.bindLong(11,is_public);


	     insertStatement.bindString(12,value);
	     insertStatement.bindString(13,filename);

	     insertStatement.executeInsert();
	     Log.d(TAG, "Inserted "+logbook_class+" for boat_id: "+ boat_id+ " event_id: "+  event_id+" value: "+value+" filename: "+filename);

	   
	}
	 
	public boolean isOpen() {
		
		if (database.isOpen()){
			return true;
		}
		else return false;
		
	}
	
	
	public void mBeginTransaction(){
		database.beginTransaction();
	}
	
	public void mCommitTransaction(){
		// Must follow mBeginTransaction on the same thread. Marking success before endTransaction
		// commits everything inserted in between as one unit.
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	public int mIsOpen() {
		
		if (database.isOpen()){
			return 1;
		}
		else return 0;
		
	}
	public void mOpenDb() {
		database = openHelper.getWritableDatabase();
		
	}

	public static class OpenHelper extends SQLiteOpenHelper {
	
		private static final String DB_NAME = "sailgrib_navygatio.db";
		/**
		 * Raising this number makes onUpgrade run on existing databases.
		 */
		private static final int DB_VERSION = 2;
		public static OpenHelper instance;

		
		
		public OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);

		}
		
		public static OpenHelper getInstance(Context context) {
		    // Created on first use. Later calls ignore their context argument and return the same
		    // helper.
		    if (instance == null) {
		      instance = new OpenHelper(context.getApplicationContext());
		    }
		    return instance;
		  }
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The uuid column has no declared type, so SQLite keeps whatever type is bound. insert
			// binds it as text.
			db.execSQL("CREATE TABLE logbook (id INTEGER PRIMARY KEY, " +
			   		"timestamp INTEGER, latitude REAL, longitude REAL, altitude REAL, logbook_class TEXT, boat_id TEXT, event_id TEXT, uuid , is_valid INTEGER, is_public INTEGER, value TEXT, filename TEXT);");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading discards every stored logbook row before recreating the table.
			db.execSQL("DROP TABLE IF EXISTS logbook;");
			// create tables
			onCreate(db);
		}

	}
}
