/*
 * Keeps tidal current atlases in a local SQLite database and answers map queries from it.
 * Reference tables for atlases, purchasable packs and pack membership are refilled from bundled
 * asset files when the stored atlas count disagrees with the assets. The bulky current table is
 * filled per atlas by AtlasLoadTask, which populateCurrent starts for atlases whose loaded flag is
 * 1. Drawing and point queries blend stored u/v current components between the bracketing high
 * tides and between the lowest and highest coefficient. The helper and database handle are static,
 * so every instance shares one connection and close() ends it for all.
 */
package com.valtarel.current_atlas;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.osmdroid.views.MapView;

/**
 * The three constructors set up different amounts of state. The no-argument one only fetches the
 * shared helper. The other two also open the shared database and compile the four insert
 * statements that loadAtlasDataFromAssets, insertCurrentTransac and AtlasLoadTask bind. Only the
 * three-argument constructor stores an activity and a map view, and populateCurrent and
 * AtlasLoadTask dereference both.
 */
public class DB_Current_atlas {

    private static final String logTag = DB_Current_atlas.class.getSimpleName();

    /**
     * Ten placeholders in column order. insertCurrentTransac and AtlasLoadTask bind them by
     * position 1 to 10 and leave position 1 null, so AUTOINCREMENT assigns the id.
     */
    private static final String INSERT_CURRENT_SQL = "insert into current (id, harbor_id,atlas_id,coefficient,high_tide_dt,latitude,longitude,ucurr,vcurr,timestamp) values (?,?,?,?,?,?,?,?,?,?);";
    /**
     * Fifteen placeholders. loadAtlasDataFromAssets binds every one by position and takes the id
     * from the asset file instead of letting SQLite choose it.
     */
    private static final String INSERT_ATLAS_SQL = "insert into atlas (id, name,type,file_name,description,harbor_id,top_latitude,bottom_latitude,left_longitude,right_longitude,d_latitude,d_longitude,loaded, timestamp, owned) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    /**
     * loadAtlasDataFromAssets binds a null id, zero ownership, zero purchase time and an empty
     * price. setOwned, setPurchaseTime and setPrice later overwrite those fields, matching rows by
     * sku.
     */
    private static final String INSERT_PACK_SQL = "insert into pack (id, sku, active, source,name,description,westlong,northlat,eastlong,southlat,polygon,owned,purchasetime,price, timestamp) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    /**
     * Each row links one pack sku to one atlas id. setOwned reads these rows to carry a pack's
     * ownership over to its atlases.
     */
    private static final String INSERT_PACK_MEMBER_SQL = "insert into pack_member (id, pack_sku, atlas_id, timestamp) values (?,?,?,?);";

	/**
	 * Static, so every instance shares the helper from OpenHelper.getInstance. Each constructor
	 * reassigns it to that same singleton.
	 */
	private static OpenHelper openHelper;
	/**
	 * Static handle shared by all instances. Only the two fuller constructors and mOpenDb assign
	 * it, so an instance made with the no-argument constructor queries whatever connection an
	 * earlier instance opened.
	 */
	private static SQLiteDatabase database;
    /**
     * Snapshot of every atlas id, taken by populateCurrent. AtlasLoadTask walks it to purge the
     * rows of unchecked atlases, so the task depends on populateCurrent having run first.
     */
    private ArrayList<Integer> atlasIds;
	private MapView mapView;

	/**
	 * Ids with loaded = 1 as of the last populateCurrent call. AtlasLoadTask inserts current data
	 * only for these.
	 */
	private ArrayList<Integer> checkedAtlasIds;

	/**
	 * Ids with loaded = 0 as of the last populateCurrent call. They are used there to detect
	 * current rows that should no longer be present.
	 */
	private ArrayList<Integer> uncheckedAtlasIds;

	// flag to enable / disable debugging messages
	private boolean debug = false;
    /**
     * When true, the three-argument constructor takes the reload branch whatever the counts and
     * the refresh preference say.
     */
    private boolean forceRebuild = false;

    private Context context;
	private Activity activity;

	/**
	 * Compiled once per instance against the shared connection. The same statement serves every
	 * row because its bindings are cleared after each executeInsert.
	 */
	private SQLiteStatement insertCurrentStatement;
	private SQLiteStatement insertAtlasStatement;
	private SQLiteStatement insertPackStatement;
	private SQLiteStatement insertPackMemberStatement;

	/**
	 * Creates the four tables on first open. On any version change it drops and recreates all
	 * four, so an upgrade discards loaded currents, loaded flags and ownership until the reference
	 * data is reloaded and setOwned is applied again.
	 */
	public static class OpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "sailgrib_currentatlas.db";
		private static final int DATABASE_VERSION = 2;
		/**
		 * Built lazily by getInstance, which hands every caller the same helper bound to the
		 * application context.
		 */
		private static OpenHelper instance;

		public OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * The helper holds the application context rather than the caller's context, so the
		 * singleton does not keep an activity reachable.
		 */
		public static OpenHelper getInstance(Context context) {

			if (instance == null) {
				instance = new OpenHelper(context.getApplicationContext());
			}
			return instance;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Holds one row per grid node, coefficient and high tide time. The id is left null on
			// insert so AUTOINCREMENT numbers the rows.
			String CREATE_TABLE_CURRENT = "CREATE TABLE current (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "harbor_id INTEGER, " +
                    "atlas_id INTEGER, " +
                    "coefficient INTEGER, " +
                    "high_tide_dt INTGER, " +
                    "latitude DOUBLE, " +
                    "longitude DOUBLE, " +
                    "ucurr DOUBLE, " +
                    "vcurr DOUBLE, " +
                    "timestamp LONG);";
			db.execSQL(CREATE_TABLE_CURRENT);

            // Atlas ids are plain INTEGER PRIMARY KEY values taken from the asset files. loaded is
            // the checked flag that populateCurrent and AtlasLoadTask act on. owned comes from a
            // per-pack default and from setOwned.
            String CREATE_TABLE_ATLAS = "CREATE TABLE atlas (id INTEGER PRIMARY KEY, " +
                    "name TEXT, " +
                    "type TEXT, " +
                    "file_name TEXT, " +
                    "description TEXT, " +
                    "harbor_id INTEGER, " +
                    "top_latitude DOUBLE, " +
                    "bottom_latitude DOUBLE, " +
                    "left_longitude DOUBLE, " +
                    "right_longitude DOUBLE, " +
                    "d_latitude DOUBLE, " +
                    "d_longitude DOUBLE, " +
                    "loaded INTEGER, " +
                    "timestamp LONG," +
                    "owned INT);";
            db.execSQL(CREATE_TABLE_ATLAS);

            // Pack rows get an autoincrement id, but every update in this class locates a pack by
            // its sku text.
            String CREATE_TABLE_PACK = "CREATE TABLE pack (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "sku TEXT, " +
                    "active INTEGER, " +
                    "source TEXT, " +
                    "name TEXT, " +
                    "description TEXT, " +
                    "westlong DOUBLE, " +
                    "northlat DOUBLE, " +
                    "eastlong DOUBLE, " +
                    "southlat DOUBLE, " +
                    "polygon TEXT, " +
                    "owned INT," +
                    "purchasetime LONG," +
                    "price STRING," +
                    "timestamp LONG);";
            db.execSQL(CREATE_TABLE_PACK);

            // Join table between pack skus and atlas ids. The sku is stored as text, so matching
            // is by exact string.
            String CREATE_TABLE_PACK_MEMBER = "CREATE TABLE pack_member (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "pack_sku TEXT, " +
                    "atlas_id INTEGER, " +
                    "timestamp LONG);";
            db.execSQL(CREATE_TABLE_PACK_MEMBER);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping instead of migrating leaves the atlas table empty. The next three-argument
            // construction then sees 0 atlases against a nonzero asset count and refills the
            // reference tables.
            db.execSQL("DROP TABLE IF EXISTS current;");
            db.execSQL("DROP TABLE IF EXISTS atlas;");
            db.execSQL("DROP TABLE IF EXISTS pack;");
            db.execSQL("DROP TABLE IF EXISTS pack_member;");
			onCreate(db);
		}
	}

	/**
	 * Lightweight instance for reads. It opens nothing and compiles no statements, so it relies on
	 * another instance having assigned the static database.
	 */
	public DB_Current_atlas() {
		if (context == null)
			context = SailGribApp.getAppContext();
		openHelper = OpenHelper.getInstance(context);
	}

	/**
	 * Full setup used by the UI. It opens the database, prepares the insert statements, and then
	 * brings the reference tables in line with the bundled assets.
	 */
	public DB_Current_atlas(Context context, Activity activity, MapView mapView) {
		this.context = context;
		this.activity = activity;
		this.mapView = mapView;
		openHelper = OpenHelper.getInstance(context);
		database = openHelper.getWritableDatabase();
		insertCurrentStatement = database.compileStatement(INSERT_CURRENT_SQL);
		insertCurrentStatement.clearBindings();
		insertAtlasStatement = database.compileStatement(INSERT_ATLAS_SQL);
		insertAtlasStatement.clearBindings();
		insertPackStatement = database.compileStatement(INSERT_PACK_SQL);
		insertPackStatement.clearBindings();
		insertPackMemberStatement = database.compileStatement(INSERT_PACK_MEMBER_SQL);
		insertPackMemberStatement.clearBindings();

		// atlas_refresh is a one-shot request. It forces the reload branch below and is reset to
		// false once that reload has run.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		boolean atlasRefresh = prefs.getBoolean("atlas_refresh", false);
		// reload the reference data when the assets changed or a refresh was requested
		if (getAtlasCount() == getAtlasCountFromAssets() && !forceRebuild && !atlasRefresh) {
			// Counts match, so the stored reference rows are kept. CurrentPackInventory is still
			// constructed, as loadAtlasDataFromAssets also does at its end, so both branches reach
			// that call.
			new CurrentPackInventory(false);
		} else {
			// Wiping atlas clears every loaded and owned flag, so after the reload all atlases
			// start unchecked and only mercator_ocean ones are owned. Example: adding one line to
			// an asset file makes the counts differ by one, which sends construction down this
			// path.
			database.execSQL("delete from atlas");
			database.execSQL("delete from pack");
			database.execSQL("delete from pack_member");
			loadAtlasDataFromAssets();
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("atlas_refresh", false);
			// commit writes synchronously, so the flag is already false when the constructor
			// returns.
			prefsEditor.commit();
		}
	}

	/**
	 * Setup without UI objects. The reference tables are wiped and reloaded only when
	 * reloadAtlasData is true, with no comparison against the asset count.
	 */
	public DB_Current_atlas(boolean reloadAtlasData) {
		if (context == null)
			context = SailGribApp.getAppContext();
		openHelper = OpenHelper.getInstance(context);
		database = openHelper.getWritableDatabase();
		insertCurrentStatement = database.compileStatement(INSERT_CURRENT_SQL);
		insertCurrentStatement.clearBindings();
		insertAtlasStatement = database.compileStatement(INSERT_ATLAS_SQL);
		insertAtlasStatement.clearBindings();
		insertPackStatement = database.compileStatement(INSERT_PACK_SQL);
		insertPackStatement.clearBindings();
		insertPackMemberStatement = database.compileStatement(INSERT_PACK_MEMBER_SQL);
		insertPackMemberStatement.clearBindings();

		if (reloadAtlasData) {
			database.execSQL("delete from atlas");
			database.execSQL("delete from pack");
			database.execSQL("delete from pack_member");
			loadAtlasDataFromAssets();
		}
	}

	/**
	 * Closing the shared helper closes the connection that every instance uses. mOpenDb can reopen
	 * it.
	 */
	public void close() {
		if (openHelper != null) {
			openHelper.close();
		}
	}

	/**
	 * Copies the database file into the app base path for inspection. It does nothing unless debug
	 * is true, and skips the copy without a message when that directory is not writable.
	 */
	public void copyDbToSDCard() {
		if (debug) {
			try {
				File sd = SailGribApp.getAppBasePath();
				File data = Environment.getDataDirectory();

				if (sd.canWrite()) {
					String currentDBPath = "/data/com.sailgrib.sailgrib_tides/databases/" + OpenHelper.DATABASE_NAME;
					String backupDBPath  = OpenHelper.DATABASE_NAME;
					File currentDB = new File(data, currentDBPath);
					File backupDB = new File(sd, backupDBPath);

					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					// transferFrom copies the whole source file in one call, writing from offset 0
					// of the destination.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					Toast.makeText(context, backupDB.toString(), Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {
				Log.e(logTag, "IOException: " + e.getMessage(), e);
				Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Clears currents and atlas rows but leaves pack and pack_member. The next three-argument
	 * construction then counts 0 atlases and reloads all three reference tables.
	 */
	public void deletePreviousData() {
		database.execSQL("delete from current");
		database.execSQL("delete from atlas");
	}

    /**
     * Maps an atlas grid spacing in degrees to the zoom level stored on each drawn point, using
     * the finer of the two steps. Example: dLat 0.05 and dLon 0.25 give minStep 0.05, which fails
     * the 0.03 test and passes the 0.1 test, so 8 is returned. A step of 0 returns 10.
     */
    private int zoomLevelForStep (double dLat, double dLon) {
        double minStep = Math.min(dLat, dLon);
        if (minStep <=0.03)
            return 10;
        else if (minStep <=0.1)
            return 8;
        else if (minStep <= 0.2)
            return 7;
        else if (minStep <= 0.5)
            return 5;
        else return 4;
    }

	/**
	 * Refills atlas, pack and pack_member from bundled assets, each file in its own transaction,
	 * and stamps every row with the same start time. Callers empty the three tables first, because
	 * atlas ids come from the files and are the primary key, so they must be unique across both
	 * packs.
	 */
	public void loadAtlasDataFromAssets() {
        AssetManager assetManager = context.getAssets();
        DateTime dateTimeUTC = new DateTime(DateTimeZone.UTC);
        long startTimeMilli = dateTimeUTC.getMillis();
        // Each name is both a subfolder under current/ and the prefix stored in front of atlas
        // file names and descriptions.
        ArrayList<String> packs = new ArrayList<>();
        packs.add("mercator_ocean");
        packs.add("shom");
        try {
            // do it for atlases
            for(int i=0; i<packs.size(); i++) {
                // Each line needs at least 12 semicolon-separated fields in this order: id, name,
                // type, file name, description, harbor id, top, bottom, left and right bounds,
                // then the latitude and longitude steps.
                InputStream cin = assetManager.open("current/" + packs.get(i) + "/atlas.cur");
                BufferedReader in = new BufferedReader(new InputStreamReader(cin, "UTF-8"));
                String line = "";
                // Grouping a whole pack file in one transaction means its inserts are committed
                // together rather than one by one.
                mBeginTransaction();
                Log.v(logTag, "Inserting " + packs.get(i) + " atlases details into the atlas table");
                while ((line = in.readLine()) != null) {
                    String[] columns = line.split(";");
                    Log.v(logTag, "inserting ref data for atlas : " + packs.get(i) + "/" +  columns[3]);
                    insertAtlasStatement.bindLong(1, Integer.parseInt(columns[0]));
                    insertAtlasStatement.bindString(2, columns[1]);
                    insertAtlasStatement.bindString(3, columns[2]);
                    // The pack folder prefix makes file_name relative to current/, which is the
                    // path AtlasLoadTask opens. For example, a file field abc.txt in the shom pack
                    // is stored as shom/abc.txt.
                    insertAtlasStatement.bindString(4, packs.get(i) + "/" + columns[3]);
                    // The description gets the same pack prefix, so it shows that way in
                    // getAtlasDescriptions and in the load progress toast.
                    insertAtlasStatement.bindString(5, packs.get(i) + "/" +  columns[4]);
                    insertAtlasStatement.bindLong(6, Integer.parseInt(columns[5]));
                    insertAtlasStatement.bindDouble(7, Double.parseDouble(columns[6]));
                    insertAtlasStatement.bindDouble(8, Double.parseDouble(columns[7]));
                    insertAtlasStatement.bindDouble(9, Double.parseDouble(columns[8]));
                    insertAtlasStatement.bindDouble(10, Double.parseDouble(columns[9]));
                    insertAtlasStatement.bindDouble(11, Double.parseDouble(columns[10]));
                    insertAtlasStatement.bindDouble(12, Double.parseDouble(columns[11]));
                    // default not loaded
                    insertAtlasStatement.bindLong(13, 0);
                    // The millisecond timestamp is bound as a double into a LONG column. A double
                    // holds integers of this size exactly, so no precision is lost.
                    insertAtlasStatement.bindDouble(14, startTimeMilli);
                    // mercator_ocean atlases are owned by default, the others are not
                    if (packs.get(i).equalsIgnoreCase("mercator_ocean")) {
                        insertAtlasStatement.bindLong(15, 1);
                    } else
                        insertAtlasStatement.bindLong(15, 0);
                    insertAtlasStatement.executeInsert();

                    insertAtlasStatement.clearBindings();
                }
                mCommitTransaction();
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        dateTimeUTC = new DateTime(DateTimeZone.UTC);
        long stopTimeMilli = dateTimeUTC.getMillis();
        long elapsedTime = stopTimeMilli - startTimeMilli;
        if (debug)
            Log.v(logTag, "Time to insert into the Atlas table :  " + elapsedTime + " milli seconds");

        // do it for packs
        try {
            // Pack list lines hold, in order: sku, active flag, source, name, description, west,
            // north, east and south bounds, and a polygon string.
            InputStream cin = assetManager.open("current/currentpacklist.csv");
            BufferedReader in = new BufferedReader(new InputStreamReader(cin, "UTF-8"));
            String line = "";
            mBeginTransaction();
            Log.v(logTag, "Inserting packs into the pack table");
            while ((line = in.readLine()) != null) {
                String[] columns = line.split(";");
                if (columns[0].contains("sku")) continue; // skip the header line
                if (debug)
                    Log.v(logTag, "inserting ref data for atlas : " +  columns[0]);
                // A null id lets AUTOINCREMENT number pack rows, unlike atlas rows, which keep the
                // ids from their files.
                insertPackStatement.bindNull(1);
                insertPackStatement.bindString(2, columns[0]);
                insertPackStatement.bindLong(3, Integer.parseInt(columns[1]));
                insertPackStatement.bindString(4, columns[2]);
                insertPackStatement.bindString(5, columns[3]);
                insertPackStatement.bindString(6, columns[4]);
                insertPackStatement.bindDouble(7, Double.parseDouble(columns[5]));
                insertPackStatement.bindDouble(8, Double.parseDouble(columns[6]));
                insertPackStatement.bindDouble(9, Double.parseDouble(columns[7]));
                insertPackStatement.bindDouble(10, Double.parseDouble(columns[8]));
                insertPackStatement.bindString(11, columns[9]);
                // Ownership, purchase time and price start empty on every reload. Any purchase
                // state must be written again afterwards through setOwned, setPurchaseTime and
                // setPrice.
                insertPackStatement.bindLong(12, 0);
                insertPackStatement.bindLong(13, 0);
                insertPackStatement.bindString(14, "");
                insertPackStatement.bindDouble(15, startTimeMilli);

                insertPackStatement.executeInsert();
                insertPackStatement.clearBindings();
            }
            mCommitTransaction();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // do it for pack members
        try {
            // Each line is a pack sku and an atlas id. There is no header check here, so every
            // line must be data and its second field must parse as an integer.
            InputStream cin = assetManager.open("current/currentpackmember.csv");
            BufferedReader in = new BufferedReader(new InputStreamReader(cin, "UTF-8"));
            String line = "";
            mBeginTransaction();
            Log.v(logTag, "Inserting pack members into the pack_member table");
            while ((line = in.readLine()) != null) {
                String[] columns = line.split(";");
                if (debug)
                    Log.v(logTag, "inserting ref data for atlas : " +  columns[0]);
                insertPackMemberStatement.bindNull(1);
                insertPackMemberStatement.bindString(2, columns[0]);
                insertPackMemberStatement.bindLong(3, Integer.parseInt(columns[1]));
                insertPackMemberStatement.bindDouble(4, startTimeMilli);

                insertPackMemberStatement.executeInsert();
                insertPackMemberStatement.clearBindings();
            }
            mCommitTransaction();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        new CurrentPackInventory(false);
	}

	/**
	 * Gets all the details of all the current points to draw
	 *
	 * @param atlasId the current atlas ID
	 * @param dateTimeMilli the UTC time
	 * @param currentCoefficient the tide coefficient
	 * @return an ArrayList<CurrentPoint> containing all the current points for drawing
	 */
	public ArrayList<CurrentPoint> getAllCurrentPoints(int atlasId, long dateTimeMilli, int currentCoefficient) {
		// Builds the whole atlas grid in four passes. Rows at the lowest coefficient for the high
		// tides just before and after dateTimeMilli are blended by time into allCurrentsA. The
		// same is done at the highest coefficient into allCurrentsB, and each node of allCurrentsC
		// mixes A and B by coefficient. Rows are matched by list position, which relies on every
		// row query sorting by latitude descending, then longitude ascending.
		ArrayList<CurrentPoint> prevCurrentList = new ArrayList<>();
		ArrayList<CurrentPoint> nextCurrentList = new ArrayList<>();
		ArrayList<CurrentPoint> allCurrentsA = new ArrayList<>();
		ArrayList<CurrentPoint> allCurrentsB = new ArrayList<>();
		ArrayList<CurrentPoint> allCurrentsC = new ArrayList<>();

		CurrentPoint cp;
		Random random = new Random();

		// Grid steps come from the atlas row. An unknown id yields 0 for both, which
		// zoomLevelForStep maps to 10.
		double dlat = getAtlasLatitudeStep(atlasId);
		double dlon = getAtlasLongitudeStep(atlasId);

        int minZoomLevel = zoomLevelForStep(dlat, dlon);

		int minCoefficient;
		int prevHighTideDateTime = 0;
		int nextHighTideDateTime = 0;

		// weights of the previous and next high tide data
		double leftStencilWeight;
		double rightStencilWeight;

		leftStencilWeight = 1.00;
		rightStencilWeight = 0.00;

		// SELECT min value for coefficient to use as a base.  probably 45 everywhere
		String query = "SELECT min(coefficient) as min_coeff from current WHERE  atlas_id = " + atlasId;

		// Lowest coefficient stored for this atlas, used as the low end of the coefficient blend.
		// 45 applies only when the cursor has no row.
		Cursor cursor = database.rawQuery(query, null);

		if (cursor.moveToFirst()){
			minCoefficient = cursor.getInt(cursor.getColumnIndex("min_coeff"));
		} else {
			minCoefficient = 45;
		}
		cursor.close();

		// select max high tide timestamp as prev high tide dt from timestamp  and min coefficient
        String query_prev_high_tide = "SELECT max(high_tide_dt) as prev_high_tide_dt from current WHERE  high_tide_dt <= " + dateTimeMilli + " AND coefficient = " + minCoefficient + " AND atlas_id = " + atlasId;

		// Latest stored high tide at or before the requested time for that coefficient. It is read
		// with getInt, so high_tide_dt values must fit in an int; the loader guarantees this by
		// parsing them with Integer.parseInt.
		cursor = database.rawQuery(query_prev_high_tide, null);
		if (cursor.moveToFirst()) {
			prevHighTideDateTime = cursor.getInt(cursor.getColumnIndex("prev_high_tide_dt"));
		}
		cursor.close();

		// select min high tide timestamp as prev high tide dt from timestamp and min coefficient
        String query_next_high_tide = "SELECT min(high_tide_dt) as prev_high_tide_dt from current WHERE  high_tide_dt >= " + dateTimeMilli +  " AND coefficient = " + minCoefficient + " AND atlas_id = " + atlasId;

		// The next-tide query keeps the alias prev_high_tide_dt, and the getColumnIndex call below
		// looks up that same alias, so the two strings must change together.
		cursor = database.rawQuery(query_next_high_tide, null);
		if (cursor.moveToFirst()) {
			nextHighTideDateTime = cursor.getInt(cursor.getColumnIndex("prev_high_tide_dt"));
		}
		cursor.close();

		// Worked example: prev 1000, next 2000 and time 1250 give a range of 1000, left weight 750
		// / 1000.01 ≈ 0.74999 and right weight 250 / 1000.01 ≈ 0.24999. The added 0.01 keeps their
		// sum just under 1. When the time equals a stored high tide, both queries return it, the
		// range is 0, and the previous-tide values are used unchanged.
		int stencilTideHeightRange = nextHighTideDateTime - prevHighTideDateTime;
        if(stencilTideHeightRange == 0) {
            rightStencilWeight = 0;
            leftStencilWeight = 1;
        }
        else {
            leftStencilWeight = (double)(nextHighTideDateTime - dateTimeMilli)/((double)(stencilTideHeightRange) + 0.01);
            rightStencilWeight = (double)(dateTimeMilli - prevHighTideDateTime)/((double)(stencilTideHeightRange) + 0.01);
        }

		// select all currents for a given coefficient and a given high tide before $time in $atlas_id
        String query_currents_coefficient_prev= "SELECT latitude, longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + prevHighTideDateTime;

		// This ordering lets the blend loops pair rows by index, so the previous-tide and
		// next-tide queries must keep identical ORDER BY clauses.
		query_currents_coefficient_prev += " ORDER BY latitude DESC, longitude ASC";
		Cursor cursorCurrentsCoefficientPrev = database.rawQuery(query_currents_coefficient_prev, null);

		if (cursorCurrentsCoefficientPrev != null) {
			if (cursorCurrentsCoefficientPrev.moveToFirst()) {
				while (!cursorCurrentsCoefficientPrev.isAfterLast()) {
					cp = new CurrentPoint();
					cp.setLatitude(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("latitude")));
					cp.setLongitude(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("longitude")));
					cp.setUCurr(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("ucurr")));
					cp.setVCurr(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("vcurr")));
                    cp.setAtlasId(atlasId);
                    cp.setMinZoomLevel(minZoomLevel);
					prevCurrentList.add(cp);
					cursorCurrentsCoefficientPrev.moveToNext();
				}
			}
		}
		cursorCurrentsCoefficientPrev.close();

        String query_currents_coefficient_next = "SELECT latitude, longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + nextHighTideDateTime;

        query_currents_coefficient_next += " ORDER BY latitude DESC, longitude ASC";
        Cursor cursorCurrentsCoefficientNext = database.rawQuery(query_currents_coefficient_next, null);

        if (cursorCurrentsCoefficientNext != null) {
            if (cursorCurrentsCoefficientNext.moveToFirst()) {
                while (!cursorCurrentsCoefficientNext.isAfterLast()) {
                    cp = new CurrentPoint();
                    cp.setLatitude(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("latitude")));
                    cp.setLongitude(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("longitude")));
                    cp.setUCurr(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("ucurr")));
                    cp.setVCurr(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("vcurr")));
                    cp.setAtlasId(atlasId);
                    cp.setMinZoomLevel(minZoomLevel);
                    nextCurrentList.add(cp);
                    cursorCurrentsCoefficientNext.moveToNext();
                }
            }
        }
        cursorCurrentsCoefficientNext.close();

        // This pairs prev and next by index. When the next-tide list is shorter, the previous-tide
        // row stands in for the missing next-tide row.
        for(int i =0; i<prevCurrentList.size(); i++) {
            cp = new CurrentPoint();
            cp.setLatitude(prevCurrentList.get(i).getLatitude());
            cp.setLongitude(prevCurrentList.get(i).getLongitude());
            CurrentPoint nextCp = i < nextCurrentList.size() ? nextCurrentList.get(i) : prevCurrentList.get(i);
            cp.setUCurr(prevCurrentList.get(i).getUCurr() *leftStencilWeight + nextCp.getUCurr() *rightStencilWeight);
            cp.setVCurr(prevCurrentList.get(i).getVCurr() *leftStencilWeight + nextCp.getVCurr() *rightStencilWeight);
            cp.setAtlasId(atlasId);
            allCurrentsA.add(cp);
        }

		// Highest coefficient stored for this atlas. The fallback 95 applies only when the cursor
		// has no row.
		String query_max_coeff = "SELECT max(coefficient) as max_coeff from current WHERE  atlas_id = " + atlasId;

		cursor = database.rawQuery(query_max_coeff, null);
		int maxCoefficient;
		if (cursor.moveToFirst()){
			maxCoefficient = cursor.getInt(cursor.getColumnIndex("max_coeff"));
		} else {
			maxCoefficient = 95;
		}
		cursor.close();

		// select max value of high tide timestamp before time
        query_prev_high_tide = "SELECT max(high_tide_dt) as prev_high_tide_dt from current WHERE  high_tide_dt <= " + dateTimeMilli + " AND coefficient = " + maxCoefficient + " AND atlas_id = " + atlasId;

		// The tide bracket is looked up again because the high tide times stored for the highest
		// coefficient need not match those of the lowest.
		cursor = database.rawQuery(query_prev_high_tide, null);
		if (cursor.moveToFirst()) {
			prevHighTideDateTime = cursor.getInt(cursor.getColumnIndex("prev_high_tide_dt"));
		}
		cursor.close();

		// select min value of high tide timestamp after time
        query_next_high_tide = "SELECT min(high_tide_dt) as prev_high_tide_dt from current WHERE  high_tide_dt >= " + dateTimeMilli + " AND coefficient = " + maxCoefficient + " AND atlas_id = " + atlasId;

		cursor = database.rawQuery(query_next_high_tide, null);
		if (cursor.moveToFirst()) {
			nextHighTideDateTime = cursor.getInt(cursor.getColumnIndex("prev_high_tide_dt"));
		}
		cursor.close();

		// Same weighting as above, recomputed for the high-coefficient tide pair. Both weight
		// variables are overwritten, so the low-coefficient weights are gone from here on.
		stencilTideHeightRange = nextHighTideDateTime - prevHighTideDateTime;
        if(stencilTideHeightRange == 0) {
            rightStencilWeight = 0;
            leftStencilWeight = 1;
        }
        else {
            leftStencilWeight = (double)(nextHighTideDateTime - dateTimeMilli)/((double)(stencilTideHeightRange) + 0.01);
            rightStencilWeight = (double)(dateTimeMilli - prevHighTideDateTime)/((double)(stencilTideHeightRange) + 0.01);
        }

		// The list is reused, so it must be emptied first; otherwise low-coefficient rows would be
		// blended into allCurrentsB.
		prevCurrentList.clear();

        query_currents_coefficient_prev= "SELECT latitude, longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + maxCoefficient + " AND high_tide_dt =" + prevHighTideDateTime;

        query_currents_coefficient_prev += " ORDER BY latitude DESC, longitude ASC";
        cursorCurrentsCoefficientPrev = database.rawQuery(query_currents_coefficient_prev, null);

        if (cursorCurrentsCoefficientPrev != null) {
            if (cursorCurrentsCoefficientPrev.moveToFirst()) {
                while (!cursorCurrentsCoefficientPrev.isAfterLast()) {
                    cp = new CurrentPoint();
                    cp.setLatitude(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("latitude")));
                    cp.setLongitude(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("longitude")));
                    cp.setUCurr(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("ucurr")));
                    cp.setVCurr(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("vcurr")));
                    cp.setAtlasId(atlasId);
                    cp.setMinZoomLevel(minZoomLevel);
                    prevCurrentList.add(cp);
                    cursorCurrentsCoefficientPrev.moveToNext();
                }
            }
        }
        cursorCurrentsCoefficientPrev.close();

        nextCurrentList.clear();

        query_currents_coefficient_next = "SELECT latitude, longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + maxCoefficient + " AND high_tide_dt =" + nextHighTideDateTime;

        query_currents_coefficient_next += " ORDER BY latitude DESC, longitude ASC";
        cursorCurrentsCoefficientNext = database.rawQuery(query_currents_coefficient_next, null);

        if (cursorCurrentsCoefficientNext != null) {
            if (cursorCurrentsCoefficientNext.moveToFirst()) {
                while (!cursorCurrentsCoefficientNext.isAfterLast()) {
                    cp = new CurrentPoint();
                    cp.setLatitude(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("latitude")));
                    cp.setLongitude(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("longitude")));
                    cp.setUCurr(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("ucurr")));
                    cp.setVCurr(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("vcurr")));
                    cp.setAtlasId(atlasId);
                    cp.setMinZoomLevel(minZoomLevel);
                    nextCurrentList.add(cp);
                    cursorCurrentsCoefficientNext.moveToNext();
                }
            }
        }
        cursorCurrentsCoefficientNext.close();

        // The time blend for the max coefficient runs when the previous high tide returned rows. A
        // missing next-tide row is replaced by the previous-tide row.
        if(prevCurrentList.size()>0) {
            for (int i = 0; i < prevCurrentList.size(); i++) {
                cp = new CurrentPoint();
                cp.setLatitude(prevCurrentList.get(i).getLatitude());
                cp.setLongitude(prevCurrentList.get(i).getLongitude());
                CurrentPoint nextCp = i < nextCurrentList.size() ? nextCurrentList.get(i) : prevCurrentList.get(i);
                cp.setUCurr(prevCurrentList.get(i).getUCurr() * leftStencilWeight + nextCp.getUCurr() * rightStencilWeight);
                cp.setVCurr(prevCurrentList.get(i).getVCurr() * leftStencilWeight + nextCp.getVCurr() * rightStencilWeight);
                cp.setAtlasId(atlasId);
                cp.setMinZoomLevel(minZoomLevel);
                allCurrentsB.add(cp);
            }
        }

		// interpolate between the coefficient 45 and coefficient 95 currents
		for(int i =0; i<prevCurrentList.size();i++) {
			// The blend uses the fixed anchors 45 and 50, not the minCoefficient and
			// maxCoefficient read above. Example: coefficient 70 gives offset 25, so each
			// component is A + (B − A) · 0.5, halfway between them. Coefficient 95 gives B
			// exactly, and values below 45 or above 95 extrapolate.
			double coefficientOffset = currentCoefficient - 45;
			// The loop indexes allCurrentsA and allCurrentsB by i up to the size of the
			// high-coefficient list, so both must hold at least that many entries. Positions come
			// from the high-coefficient previous-tide rows.
			cp = new CurrentPoint(prevCurrentList.get(i).getLatitude(), prevCurrentList.get(i).getLongitude(),
					allCurrentsA.get(i).getUCurr() + (allCurrentsB.get(i).getUCurr() - allCurrentsA.get(i).getUCurr()) * coefficientOffset / 50.0,
					allCurrentsA.get(i).getVCurr() + coefficientOffset * (allCurrentsB.get(i).getVCurr() - allCurrentsA.get(i).getVCurr()) / 50.0);
            cp.setAtlasId(atlasId);
            cp.setMinZoomLevel(minZoomLevel);
			allCurrentsC.add(cp);
		}
		return allCurrentsC;
	}

    /**
     * Midpoint of the atlas latitude bounds, computed in SQL, or 0 when the id is absent.
     * updateAtlasStatusAroundMe uses it as the atlas centre.
     */
    public double getAtlasCenterLatitude(int atlasId) {
        String query =	"SELECT ( top_latitude + bottom_latitude) / 2.0 as center_latitude FROM atlas WHERE id = " + atlasId;

        Cursor cursor = database.rawQuery(query, null);

        double centerLatitude = 0;
        if (cursor.moveToFirst()) {
            centerLatitude = cursor.getDouble(cursor.getColumnIndex("center_latitude"));
        }
        cursor.close();
        return centerLatitude;
    }

    /**
     * Plain arithmetic mean of the left and right longitudes; for example, -5 and 3 give -1.
     */
    public double getAtlasCenterLongitude(int atlasId) {
        String query =	"SELECT ( left_longitude + right_longitude) / 2.0 as center_longitude FROM atlas WHERE id = " + atlasId;

        Cursor cursor = database.rawQuery(query, null);

        double centerLongitude = 0;
        if (cursor.moveToFirst()) {
            centerLongitude = cursor.getDouble(cursor.getColumnIndex("center_longitude"));
        }
        cursor.close();
        return centerLongitude;
    }


	// get atlas count
	public int getAtlasCount() {
		// The three-argument constructor compares this count with getAtlasCountFromAssets to
		// decide whether to rebuild the reference tables.
		int atlasCount = 0;
		String query = "SELECT count(*) as mCount FROM atlas";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			atlasCount = cursor.getInt(cursor.getColumnIndex("mCount"));
		}

		cursor.close();
		if (debug)
			Log.v(logTag, "getAtlasCount = " + atlasCount);
		return atlasCount;
	}

    /**
     * Counts lines across both packs' atlas.cur files, blank lines included, so it equals
     * getAtlasCount only when every line produced one atlas row. An IOException ends the count
     * early, and packs after the failing file are not counted.
     */
    public int getAtlasCountFromAssets() {
        AssetManager assetManager = context.getAssets();
        int atlasCount = 0;
        DateTime dateTimeUTC = new DateTime(DateTimeZone.UTC);
        ArrayList<String> packs = new ArrayList<>();
        packs.add("mercator_ocean");
        packs.add("shom");

        try {
            // do it for atlases
            for (int i = 0; i < packs.size(); i++) {
                InputStream cin = assetManager.open("current/" + packs.get(i) + "/atlas.cur");
                BufferedReader in = new BufferedReader(new InputStreamReader(cin, "UTF-8"));
                String line = "";
                while ((line = in.readLine()) != null) {
                    atlasCount++;
                }
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return atlasCount;
    }

	/**
	 * Results come in id order, like getAtlasIds and getAtlasesStatus, so the same list position
	 * in all three refers to the same atlas. Each description gets an owned suffix when the stored
	 * value is exactly 1, and not owned otherwise.
	 */
	public ArrayList<String> getAtlasDescriptions() {
		String query =	"SELECT description, owned FROM atlas ORDER BY id ASC";
		String atlasDescription;
		ArrayList<String> atlasDescriptionsList;
		atlasDescriptionsList = new ArrayList<>();
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
                atlasDescription = cursor.getString(0);
                int ownedInt = cursor.getInt(1);
				if (ownedInt == 1)
					atlasDescription += " " + "owned";
				else
					atlasDescription += " " + "not owned";
				atlasDescriptionsList.add(atlasDescription);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return atlasDescriptionsList;
	}

	/**
	 * Returns an empty string when no atlas has this id.
	 */
	public String getAtlasFileDescription(int atlasId) {
		String query =	"SELECT description FROM atlas WHERE id = " + atlasId;
		Cursor cursor = database.rawQuery(query, null);
		String atlasDescription = "";
		if (cursor.moveToFirst()) {
                atlasDescription = cursor.getString(cursor.getColumnIndex("description"));
		}
		cursor.close();
	    return atlasDescription;
	}

	/**
	 * The stored value already carries its pack folder prefix, so AtlasLoadTask only prepends
	 * current/ when opening it.
	 */
	public String getAtlasFileName(int atlasId) {
		String query =	"SELECT file_name FROM atlas WHERE id = " + atlasId;
		Cursor cursor = database.rawQuery(query, null);
		String fileName = "";
		if (cursor.moveToFirst()) {
            fileName = cursor.getString(cursor.getColumnIndex("file_name"));
		}
		cursor.close();
	    return fileName;
	}

    /**
     * Among loaded atlases whose bounds contain the point, SQLite takes the bare id column from
     * the row with the smallest d_latitude · d_longitude, which is the finest grid. Example: two
     * covering atlases with steps 0.1 × 0.1 and 0.02 × 0.05 have products 0.01 and 0.001, so the
     * second wins.
     */
    public int getAtlasIdForCurrentPoint (double latitude, double longitude) {
        // get the atlas id from our loaded atlas list that should have current data arround latitude / longitude
        // it returns the one with the finest grid.
        String query =	"SELECT id, min(d_latitude * d_longitude) as mindlatlon from atlas WHERE  loaded == 1 AND bottom_latitude <= " + latitude +
                " AND top_latitude >= " + latitude + " AND left_longitude <= " + longitude + " AND right_longitude >=" + longitude;

        Cursor cursor = database.rawQuery(query, null);
        int atlasId = 0;

        if (cursor.moveToFirst()) {
            atlasId = cursor.getInt(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return atlasId;
    }

    /**
     * Ids in ascending order, the same order that getAtlasDescriptions and getAtlasesStatus use.
     */
    public ArrayList<Integer> getAtlasIds() {

        String query =	"SELECT id FROM atlas ORDER BY id ASC";
        ArrayList<Integer> allAtlasIds = new ArrayList<Integer>();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                allAtlasIds.add(cursor.getInt(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return allAtlasIds;
    }

    /**
     * Returns 0 for an unknown id. getAllCurrentPoints and getCurrentPoints pass the result to
     * zoomLevelForStep.
     */
    public double getAtlasLatitudeStep(int atlasId) {
		String query =	"SELECT d_latitude FROM atlas WHERE id = " + atlasId;

		Cursor cursor = database.rawQuery(query, null);

		double latitudeStep = 0;
		if (cursor.moveToFirst()) {
			latitudeStep = cursor.getDouble(cursor.getColumnIndex("d_latitude"));
		}
		cursor.close();
		if (debug)
			Log.v(logTag, "getAtlasLatitudeStep = " + latitudeStep);
		return latitudeStep;
	}

	public double getAtlasLongitudeStep(int atlasId) {
		String query =	"SELECT d_longitude FROM atlas WHERE id = " + atlasId;

		Cursor cursor = database.rawQuery(query, null);
		double longitudeStep = 0;
		if (cursor.moveToFirst()) {
			longitudeStep = cursor.getDouble(cursor.getColumnIndex("d_longitude"));
		}
		cursor.close();
		if (debug)
			Log.v(logTag, "getAtlasLongitudeStep = " + longitudeStep);
		return longitudeStep;
	}

	/**
	 * Returns 0 when no atlas has this id.
	 */
	public int getAtlasRefHarborId(int atlasId) {
		int refharborId = 0;
		String query =	"SELECT harbor_id FROM atlas WHERE id = " + atlasId;
		Cursor cursor = database.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			refharborId = cursor.getInt(cursor.getColumnIndex("harbor_id"));
		}
		cursor.close();
		if (debug)
			Log.v(logTag, "getAtlasRefHarborId = " + refharborId);
		return refharborId;
	}

	/**
	 * Reads the loaded flag that AtlasLoadTask checks before purging. A result of 0 covers both
	 * unchecked and unknown ids.
	 */
	public int getAtlasStatus(int atlasId) {
		String query =	"SELECT loaded FROM atlas WHERE id= " + atlasId;
        int status = 0;
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			status = cursor.getInt(cursor.getColumnIndex("loaded"));
		}
		cursor.close();
		return status;
	}

    /**
     * Returns the atlas type column, or high_tide when the id is unknown.
     */
    public String getAtlasTideRef(int atlasId) {
        String tideRef = "high_tide";
        String query =	"SELECT type FROM atlas WHERE id = " + atlasId;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            tideRef = cursor.getString(cursor.getColumnIndex("type"));
        }
        cursor.close();
        if (debug)
            Log.v(logTag, "getAtlasTideRef = " + tideRef);
        return tideRef;
    }

	/**
	 * Returns 0 when no atlas has this id.
	 */
	public double getAtlasTopLatitudep(int atlasId) {
		double topLatitude = 0;
		String query =	"SELECT top_latitude FROM atlas WHERE id = " + atlasId;
		Cursor cursor = database.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			topLatitude = cursor.getDouble(cursor.getColumnIndex("top_latitude"));
		}
		cursor.close();
		if (debug)
			Log.v(logTag, "getAtlasTopLatitude = " + topLatitude);
		return topLatitude;
	}

	/**
	 * Loaded flags in id order, aligned position by position with getAtlasIds.
	 */
	public ArrayList<Integer> getAtlasesStatus() {
		String query =	"SELECT loaded FROM atlas ORDER BY id ASC";
		ArrayList<Integer> atlasesStatus;
		atlasesStatus = new ArrayList<Integer>();

		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				atlasesStatus.add(cursor.getInt(0));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return atlasesStatus;
	}

	/**
	 * The do/while starts only after moveToFirst succeeds, so an empty result gives an empty list.
	 */
	public ArrayList<Integer> getCheckedAtlasIds() {
		ArrayList<Integer> checkedAtlasIdsList = new ArrayList<>();
		String query =	"SELECT id FROM atlas where loaded = 1 ORDER BY id ASC";

		// execute query
		Cursor atlasesCursor = database.rawQuery(query, null);
		// collect the ids
		if (atlasesCursor.moveToFirst()) {
			do {
				checkedAtlasIdsList.add(atlasesCursor.getInt(0));

			} while (atlasesCursor.moveToNext());
		}
		atlasesCursor.close();
		return checkedAtlasIdsList;
	}

    // get number of current entry in the current table
    public int getCurrentCount() {
        int rowCount = 0;
        String query = "SELECT count(*) as mCount FROM current";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            rowCount = cursor.getInt(cursor.getColumnIndex("mCount"));
        }
        cursor.close();
        if (debug)
            Log.v("DB_Current_atlas", "getCurrentCount = " + rowCount);
        return rowCount;
    }

    // get number of current entry in the current table for a given current atlas Id
	public int getCurrentCount(int atlasId) {
		// populateCurrent and AtlasLoadTask use this count to tell whether an atlas holds data;
		// zero means it still has to be loaded.
		int rowCount = 0;
		String query = "SELECT count(*) as mCount FROM current WHERE atlas_id = " + atlasId;
		Cursor cursor = database.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			rowCount = cursor.getInt(cursor.getColumnIndex("mCount"));
		}
		cursor.close();
		if (debug)
			Log.v(logTag, "atlas_id: " + atlasId + " / Current records: " +  rowCount);
		return rowCount;
	}

	/**
	 *
	 * Returns the number of latitude point for the current atlas for a given rectangle
	 *
	 * @param maxLatitude max lat of the rectangle
	 * @param minLongitude min lon of the rectangle
	 * @param minLatitude min lat of the rectangle
	 * @param maxLongitude max lon of the rectangle
	 * @param dateTimeMilli the UTC time in ms
	 * @param currentCoefficient the current atlas coefficient
	 *
	 * @return the number of latitude point for the current atlas
	 */
	public int getCurrentCountLat(double maxLatitude, double minLongitude, double minLatitude, double maxLongitude,  long dateTimeMilli, int currentCoefficient) {
		// Counts distinct latitudes inside the rectangle for one exact coefficient and one exact
		// high_tide_dt, so dateTimeMilli must equal a stored high tide value, not an arbitrary
		// time. Example: grid rows at 45.0, 45.1 and 45.2 inside the bounds give 3.
		int rowCount = 0;

		String query = "SELECT count(DISTINCT latitude) as countLat from current WHERE latitude <=" + maxLatitude + " AND latitude >=" + minLatitude  + " AND longitude >=" + minLongitude + " AND longitude <= " + maxLongitude + " AND coefficient =" + currentCoefficient + " AND high_tide_dt =" + dateTimeMilli + " ORDER BY latitude DESC, longitude ASC";

		Cursor cursor = database.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			rowCount = cursor.getInt(cursor.getColumnIndex("countLat"));
		}
		cursor.close();
		return rowCount;
	}

	/**
	 *
	 * Returns the number of longitude point for the current atlas for a given rectangle
	 *
	 * @param maxLatitude max lat of the rectangle
	 * @param minLongitude min lon of the rectangle
	 * @param minLatitude min lat of the rectangle
	 * @param maxLongitude max lon of the rectangle
	 * @param dateTimeMilli the UTC time in ms
	 * @param currentCoefficient the current atlas coefficient
	 *
	 * @return the number of longitude point for the current atlas
	 */
	public int getCurrentCountLon(double maxLatitude, double minLongitude, double minLatitude, double maxLongitude, long dateTimeMilli, int currentCoefficient) {
		// Same filter as getCurrentCountLat but counts distinct longitudes, which gives the number
		// of grid columns inside the rectangle.
		int rowCount = 0;

		String query = "SELECT count( DISTINCT longitude) as countLon from current WHERE latitude <=" + maxLatitude + " AND latitude >=" + minLatitude  + " AND longitude >=" + minLongitude  + " AND longitude <= " + maxLongitude + " AND coefficient =" + currentCoefficient + " AND high_tide_dt =" + dateTimeMilli + " ORDER BY latitude DESC, longitude ASC";

		Cursor cursor = database.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			rowCount = cursor.getInt(cursor.getColumnIndex("countLon"));
		}

		cursor.close();
		return rowCount;
	}

    /**
     * The source filter always applies as a substring match, and a non-empty text filter must also
     * match the source, name or description. text_filter must not be null. Packs are kept only
     * when show_all is true or their owned or active value is 1, and the results are sorted by
     * source, then name.
     */
    public ArrayList<CurrentPack> getCurrentPacksLike(String source_filter, String text_filter, boolean show_all) {
        String query;
        ArrayList<CurrentPack> currentPackArrayList = new ArrayList<>();

        ArrayList<CurrentPack> allPointsList = new ArrayList<>();
        Cursor cursor;
        // Values are passed as bound parameters, so the percent wildcards are added in Java.
        // Example: source shom and text bay bind %shom% once and %bay% three times.
        if(text_filter.length() > 0) {
            query = "SELECT source, name, description, westlong,northlat,eastlong,southlat, sku, owned, purchasetime, price, active, polygon FROM pack  WHERE (source LIKE ? AND (source LIKE ? OR name LIKE ? OR description LIKE ?)) " +
                    " ORDER BY source, name ASC";
            String[] params = new String[4];
            params[0] = "%" + source_filter + "%";
            params[1] = "%" + text_filter + "%";
            params[2] = "%" + text_filter + "%";
            params[3] = "%" + text_filter + "%";
            cursor = database.rawQuery(query, params);
        } else {
            query = "SELECT source, name, description,westlong,northlat,eastlong,southlat, sku, owned, purchasetime, price, active, polygon FROM pack WHERE source LIKE ?" +
                    " ORDER BY source, name ASC";
            cursor = database.rawQuery(query, new String[]{"%" + source_filter + "%"});
        }
        CurrentPack cp;
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                cp = new CurrentPack();
                cp.setSource(cursor.getString(0));
                cp.setName(cursor.getString(1));
                cp.setDescription(cursor.getString(2));
                cp.setWestlong(cursor.getDouble(3));
                cp.setNorthlat(cursor.getDouble(4));
                cp.setEastlong(cursor.getDouble(5));
                cp.setSouthlat(cursor.getDouble(6));
                cp.setSku(cursor.getString(7));

                boolean owned;
                if (cursor.getLong(8) == 1)
                    owned = true;
                else
                    owned = false;

                cp.setOwned(owned);

                cp.setPurchase_time(cursor.getLong(9));
                cp.setPrice(cursor.getString(10));

                boolean active;
                if (cursor.getLong(11) == 1)
                    active = true;
                else
                    active = false;
                cp.setActive(active);

                cp.setPolygon_string(cursor.getString(12));

                if (show_all || owned || active)
                    allPointsList.add(cp);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return allPointsList;
    }

    /**
     * Returns the uCurr and vCurr for a given latitude and longitude
     *
     * @param latitude the current latitude
     * @param longitude the current longitude
     * @param atlasId the current atlas ID
     * @param atlasCoefficient the current atlas coefficient
     * @param dateTimeMilli the UTC time in ms
     * @return the ucurr , vcurr for a given latitude and longitude
     */

    public double[] getCurrentPoint(double latitude, double longitude, int atlasId, int atlasCoefficient, long dateTimeMilli) {
        // Interpolates one point's current in three stages. First, a bilinear value over the
        // enclosing grid cell at the low coefficient is taken for the previous and next high tides
        // and blended by time. Second, the same is done at the high coefficient. Third, the two
        // results are blended by coefficient. Returns {u, v}, or {0, 0} when no grid node lies
        // within one step of the point.
        double dLatitude = 0;
        double dLongitude= 0;
        double[] currentPoint =  {0, 0};
        // corners: latitude, longitude, ucurr, vcurr
        double[] northWestCorner = {0, 0, 0, 0};
        double[] northEastCorner = {0, 0, 0, 0};
        double[] southEastCorner = {0, 0, 0, 0};
        double[] southWestCorner = {0, 0, 0, 0};
        double lat_max_prev;
        double lat_min_prev;
        double lon_max_prev;
        double lon_min_prev;
        int minCoefficient;
        int prevHighTideDateTime = 0;
        int nextHighTideDateTime = 0;

        double leftStencilWeight;
        double rightStencilWeight;

        String query =	"SELECT d_latitude,d_longitude FROM atlas WHERE  id = " + atlasId;

        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            dLatitude = cursor.getDouble(cursor.getColumnIndex("d_latitude"));
            dLongitude = cursor.getDouble(cursor.getColumnIndex("d_longitude"));
        }
        cursor.close();

        // Search box of one grid step on each side of the point. The four corner queries below
        // look only inside it.
        lat_min_prev = latitude - dLatitude;
        lat_max_prev = latitude + dLatitude;
        lon_max_prev = longitude + dLongitude;
        lon_min_prev = longitude - dLongitude;

        // SELECT min value for coefficient to use as a base.  probably 45 everywhere
        query = "SELECT min(coefficient) as min_coeff from current WHERE  atlas_id = " + atlasId;

        cursor = database.rawQuery(query, null);

        if (cursor.moveToFirst()){
            minCoefficient = cursor.getInt(cursor.getColumnIndex("min_coeff"));
        } else {
            minCoefficient = 45;
        }
        cursor.close();

        // select max high tide timestamp as prev high tide dt from timestamp  and min coefficient
        String query_prev_high_tide = "SELECT max(high_tide_dt) as prev_high_tide_dt from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + minCoefficient+ " AND high_tide_dt <= " + dateTimeMilli;

        cursor = database.rawQuery(query_prev_high_tide, null);
        if (cursor.moveToFirst()) {
            prevHighTideDateTime = cursor.getInt(cursor.getColumnIndex("prev_high_tide_dt"));
        }
        cursor.close();

        // select min high tide timestamp as next high tide dt from timestamp and min coefficient
        String query_next_high_tide = "SELECT min(high_tide_dt) as next_high_tide_dt from current WHERE  atlas_id = " + atlasId +  " AND coefficient = " + minCoefficient + " AND high_tide_dt >= " + dateTimeMilli;

        cursor = database.rawQuery(query_next_high_tide, null);
        if (cursor.moveToFirst()) {
            nextHighTideDateTime = cursor.getInt(cursor.getColumnIndex("next_high_tide_dt"));
        }
        cursor.close();

        // left weight applies to the previous high tide data, right weight to the next one
        int stencilTideHeightRange = nextHighTideDateTime - prevHighTideDateTime;
        if(stencilTideHeightRange == 0) {
            leftStencilWeight = 1;
            rightStencilWeight = 0;
        }
        else {
            // The 0.00001 added to the range keeps the weights summing just under 1. With prev 0,
            // next 100 and time 40 they come out as 0.6 and 0.4 to five decimals.
            leftStencilWeight = (double)(nextHighTideDateTime - dateTimeMilli)/((double)(stencilTideHeightRange) + 0.00001);
            rightStencilWeight = (double)(dateTimeMilli - prevHighTideDateTime)/((double)(stencilTideHeightRange) + 0.00001);
        }

        // north west corner at the previous high tide
        String query_currents_lowest_lat = "SELECT min(latitude) as latitude, max(longitude) as longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient +  " AND high_tide_dt =" + prevHighTideDateTime + " AND latitude >= " + latitude + " AND longitude <= " + longitude + " AND latitude <=" +lat_max_prev + " AND longitude >=" + lon_min_prev ;

        // Nearest node not south and not east of the point: the smallest latitude at or above it
        // and the largest longitude at or below it. ucurr and vcurr are bare columns beside two
        // aggregates, so SQLite takes them from one of the matching rows. A corner left at 0
        // counts as missing in the rebuild step.
        Cursor cursor_currents_lowest_lat = database.rawQuery(query_currents_lowest_lat, null);
        if (cursor_currents_lowest_lat.moveToFirst()) {
            northWestCorner[0] = cursor_currents_lowest_lat.getDouble(cursor_currents_lowest_lat.getColumnIndex("latitude"));
            northWestCorner[1] = cursor_currents_lowest_lat.getDouble(cursor_currents_lowest_lat.getColumnIndex("longitude"));
            northWestCorner[2] = cursor_currents_lowest_lat.getDouble(cursor_currents_lowest_lat.getColumnIndex("ucurr"));
            northWestCorner[3] = cursor_currents_lowest_lat.getDouble(cursor_currents_lowest_lat.getColumnIndex("vcurr"));
        }
        cursor_currents_lowest_lat.close();

        // north east corner at the previous high tide
        String query_currents_highest_lon = "SELECT min(latitude) as latitude, min(longitude) as longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + prevHighTideDateTime + " AND latitude >= " + latitude + " AND longitude > " + longitude + " AND latitude <=" + lat_max_prev + " AND longitude <=" + lon_max_prev ;

        // The strict longitude > test keeps this node apart from the north-west one when the point
        // lies exactly on a grid column.
        Cursor cursor_currents_highest_lon = database.rawQuery(query_currents_highest_lon, null);
        if (cursor_currents_highest_lon.moveToFirst()) {
            northEastCorner[0] = cursor_currents_highest_lon.getDouble(cursor_currents_highest_lon.getColumnIndex("latitude"));
            northEastCorner[1] = cursor_currents_highest_lon.getDouble(cursor_currents_highest_lon.getColumnIndex("longitude"));
            northEastCorner[2] =  cursor_currents_highest_lon.getDouble(cursor_currents_highest_lon.getColumnIndex("ucurr"));
            northEastCorner[3] = cursor_currents_highest_lon.getDouble(cursor_currents_highest_lon.getColumnIndex("vcurr"));
        }
        cursor_currents_highest_lon.close();

        // south east corner at the previous high tide
        String query_currents_lowest_lon = "SELECT max(latitude) as latitude, min(longitude) as longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + prevHighTideDateTime + " AND latitude < " + latitude + " AND longitude > " + longitude + " AND latitude >=" + lat_min_prev + " AND longitude <=" + lon_max_prev;

        // The strict latitude < test separates the southern row from the northern one, so a point
        // lying exactly on a grid row takes that row as its north edge.
        Cursor cursor_currents_lowest_lon = database.rawQuery(query_currents_lowest_lon, null);
        if (cursor_currents_lowest_lon.moveToFirst()) {
            southEastCorner[0] = cursor_currents_lowest_lon.getDouble(cursor_currents_lowest_lon.getColumnIndex("latitude"));
            southEastCorner[1] = cursor_currents_lowest_lon.getDouble(cursor_currents_lowest_lon.getColumnIndex("longitude"));
            southEastCorner[2] = cursor_currents_lowest_lon.getDouble(cursor_currents_lowest_lon.getColumnIndex("ucurr"));
            southEastCorner[3] = cursor_currents_lowest_lon.getDouble(cursor_currents_lowest_lon.getColumnIndex("vcurr"));
        }
        cursor_currents_lowest_lon.close();

        // south west corner at the previous high tide
        String query_currents_highest_lat = "SELECT max(latitude) as latitude, max(longitude) as longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + prevHighTideDateTime + " AND latitude < " + latitude + " AND longitude <= " + longitude + " AND latitude >=" + lat_min_prev + " AND longitude >=" + lon_min_prev;

        // The south-west search combines the strict south test with the non-strict west test used
        // by the north-west search.
        Cursor cursor_currents_highest_lat = database.rawQuery(query_currents_highest_lat, null);
        if (cursor_currents_highest_lat.moveToFirst()) {
            southWestCorner[0] = cursor_currents_highest_lat.getDouble(cursor_currents_highest_lat.getColumnIndex("latitude"));
            southWestCorner[1] = cursor_currents_highest_lat.getDouble(cursor_currents_highest_lat.getColumnIndex("longitude"));
            southWestCorner[2] = cursor_currents_highest_lat.getDouble(cursor_currents_highest_lat.getColumnIndex("ucurr"));
            southWestCorner[3] = cursor_currents_highest_lat.getDouble(cursor_currents_highest_lat.getColumnIndex("vcurr"));
        }
        cursor_currents_highest_lat.close();

        // rebuild the grid cell position from the first valid corner found
        if(northWestCorner[0] != 0 && northWestCorner[1] != 0) {
            // Only the first corner found, checked in the order NW, NE, SE, SW, positions the
            // cell; the other three positions are derived from it in whole grid steps. Example: NW
            // at (45.1, -1.1) with steps of 0.1 gives NE (45.1, -1.0), SE (45.0, -1.0) and SW
            // (45.0, -1.1). A corner with a latitude or longitude of exactly 0 counts as missing,
            // and derived corners keep the u and v read by their own queries.
            northEastCorner[1] = northWestCorner[1] + dLongitude;
            southEastCorner[0] = northWestCorner[0] - dLatitude;
            southWestCorner[0] = southEastCorner[0];
            northEastCorner[0] = northWestCorner[0];
            southWestCorner[1] = northWestCorner[1];
            southEastCorner[1] = northEastCorner[1];
        } else if(northEastCorner[0] != 0 && northEastCorner[1] != 0) {
            northWestCorner[1] = northEastCorner[1] - dLongitude;
            southEastCorner[0] = northEastCorner[0] - dLatitude;
            southWestCorner[0] = southEastCorner[0];
            northWestCorner[0] = northEastCorner[0];
            southWestCorner[1] = northWestCorner[1];
            southEastCorner[1] = northEastCorner[1];
        } else if(southEastCorner[0] != 0 && southEastCorner[1] != 0) {
            northWestCorner[0] = southEastCorner[0] + dLatitude;
            northWestCorner[1] = southEastCorner[1] - dLongitude;
            southWestCorner[0] = southEastCorner[0];
            northEastCorner[0] = northWestCorner[0];
            southWestCorner[1] = northWestCorner[1];
            northEastCorner[1] = southEastCorner[1];
        } else if(southWestCorner[0] != 0 && southWestCorner[1] != 0) {
            northWestCorner[0] = southWestCorner[0] + dLatitude;
            northEastCorner[1] = southWestCorner[1] + dLongitude;
            southEastCorner[0] = southWestCorner[0];
            northWestCorner[1] = southWestCorner[1];
            northEastCorner[0] = northWestCorner[0];
            southEastCorner[1] = northEastCorner[1];
        } else {
            // No node lies within one grid step, so the zero vector is returned.
            return currentPoint;
        }

        // search windows around each corner
        double nwLatMin = northWestCorner[0] - 0.005;
        // A window of ±0.005 degrees matches the stored node even when a derived position differs
        // slightly from it. It holds only that node as long as the grid step exceeds 0.005.
        double nwLatMax = northWestCorner[0] + 0.005;
        double nwLonMax = northWestCorner[1] + 0.005;
        double nwLonMin = northWestCorner[1] - 0.005;
        double neLatMax = northEastCorner[0] + 0.005;
        double neLatMin = northEastCorner[0] - 0.005;
        double neLonMax = northEastCorner[1] + 0.005;
        double neLonMin = northEastCorner[1] - 0.005;
        double seLatMax = southEastCorner[0] + 0.005;
        double seLatMin = southEastCorner[0] - 0.005;
        double seLonMax = southEastCorner[1] + 0.005;
        double seLonMin = southEastCorner[1] - 0.005;
        double swLatMax = southWestCorner[0] + 0.005;
        double swLatMin = southWestCorner[0] - 0.005;
        double swLonMax = southWestCorner[1] + 0.005;
        double swLonMin = southWestCorner[1] - 0.005;

        // bilinear interpolation weights inside the cell
        double cellHeight = northWestCorner[0] - southWestCorner[0];
        // Example: a cell from latitude 45.0 to 45.1 and longitude -1.1 to -1.0, with the point at
        // (45.025, -1.075). westDistToSouth 0.025 and westDistToNorth 0.075 over height 0.1 give
        // NW weight 0.25 and SW weight 0.75. distToEast 0.075 over width 0.1 gives the west column
        // weight 0.75, so NW contributes 0.1875 of the result.
        double westDistToSouth = latitude - southWestCorner[0];
        double westDistToNorth = northWestCorner[0] - latitude;
        double eastDistToSouth = latitude - southEastCorner[0];
        double eastCellHeight = northEastCorner[0] - southEastCorner[0];
        double eastDistToNorth = northEastCorner[0] - latitude;
        double distToEast = southEastCorner[1] - longitude;
        double cellWidth = southEastCorner[1] - southWestCorner[1];
        double distToWest = longitude - southWestCorner[1];

        // min coefficient, previous high tide
        double uCurrPrevMinCoeff;
        double vCurrPrevMinCoeff;
        // Only the cell height is tested. After the rebuild it equals dLatitude, so an atlas with
        // a zero latitude step yields a zero current at this stage.
        if (cellHeight != 0) {
            uCurrPrevMinCoeff = (northWestCorner[2] * westDistToSouth / cellHeight + southWestCorner[2] * westDistToNorth / cellHeight) * distToEast / cellWidth
                    + (northEastCorner[2] * eastDistToSouth / eastCellHeight + southEastCorner[2] * eastDistToNorth / eastCellHeight) * distToWest / cellWidth;
            vCurrPrevMinCoeff = (northWestCorner[3] * westDistToSouth / cellHeight + southWestCorner[3] * westDistToNorth / cellHeight) * distToEast / cellWidth
                    + (northEastCorner[3] * eastDistToSouth / eastCellHeight + southEastCorner[3] * eastDistToNorth / eastCellHeight) * distToWest / cellWidth;
        } else {
            uCurrPrevMinCoeff = 0;
            vCurrPrevMinCoeff = 0;
        }

        // min coefficient, next high tide
        query = "SELECT min(latitude) as latitude, max(longitude) as longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + nextHighTideDateTime + " AND latitude >= " + nwLatMin + " AND latitude <= " + nwLatMax + " AND longitude >= " + nwLonMin + " AND longitude <= " + nwLonMax;
        // Next-tide values overwrite the u and v in the corner arrays, which the previous-tide
        // stage no longer needs. If a window finds no row, that corner keeps its previous-tide
        // values.
        cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            northWestCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            northWestCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        query = "SELECT min(latitude) as latitude, min(longitude) as longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + nextHighTideDateTime + " AND latitude >= " + neLatMin + " AND latitude <= " + neLatMax + " AND longitude >= " + neLonMin + " AND longitude <= " + neLonMax;
        cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            northEastCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            northEastCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        query = "SELECT max(latitude) as latitude, min(longitude) as longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + nextHighTideDateTime + " AND latitude >= " + seLatMin + " AND latitude <= " + seLatMax + " AND longitude >= " + seLonMin + " AND longitude <= " + seLonMax;
        cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            southEastCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            southEastCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        query = "SELECT max(latitude) as latitude, max(longitude) as longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + nextHighTideDateTime + " AND latitude >= " + swLatMin + " AND latitude <= " + swLatMax + " AND longitude >= " + swLonMin + " AND longitude <= " + swLonMax;
        cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            southWestCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            southWestCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        double uCurrNextMinCoeff;
        double vCurrNextMinCoeff;
        if (cellHeight != 0) {
            uCurrNextMinCoeff = (northWestCorner[2] * westDistToSouth / cellHeight + southWestCorner[2] * westDistToNorth / cellHeight) * distToEast / cellWidth
                    + (northEastCorner[2] * eastDistToSouth / eastCellHeight + southEastCorner[2] * eastDistToNorth / eastCellHeight) * distToWest / cellWidth;
            vCurrNextMinCoeff = (northWestCorner[3] * westDistToSouth / cellHeight + southWestCorner[3] * westDistToNorth / cellHeight) * distToEast / cellWidth
                    + (northEastCorner[3] * eastDistToSouth / eastCellHeight + southEastCorner[3] * eastDistToNorth / eastCellHeight) * distToWest / cellWidth;
        } else {
            uCurrNextMinCoeff = 0;
            vCurrNextMinCoeff = 0;
        }

        // Time blend at the low coefficient: the previous-tide field is weighted by left and the
        // next-tide field by right.
        double uCurrMinCoeff = uCurrPrevMinCoeff * leftStencilWeight + uCurrNextMinCoeff * rightStencilWeight;
        double vCurrMinCoeff = leftStencilWeight * vCurrPrevMinCoeff + rightStencilWeight * vCurrNextMinCoeff;

        String query_max_coeff = "SELECT max(coefficient) as max_coeff from current WHERE  atlas_id = " + atlasId;

        cursor = database.rawQuery(query_max_coeff, null);
        int maxCoefficient;
        if (cursor.moveToFirst()){
            maxCoefficient = cursor.getInt(cursor.getColumnIndex("max_coeff"));
        } else {
            maxCoefficient = 95;
        }
        cursor.close();

        // select max value of high tide timestamp before time
        query_prev_high_tide = "SELECT max(high_tide_dt) as prev_high_tide_dt from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + maxCoefficient + " AND high_tide_dt <= " + dateTimeMilli;

        // Tide bracket recomputed for the high coefficient. The weights overwritten below apply to
        // both u and v at that coefficient.
        cursor = database.rawQuery(query_prev_high_tide, null);
        if (cursor.moveToFirst()) {
            prevHighTideDateTime = cursor.getInt(cursor.getColumnIndex("prev_high_tide_dt"));
        }
        cursor.close();

        // select min value of high tide timestamp after time
        query_next_high_tide = "SELECT min(high_tide_dt) as next_high_tide_dt from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + maxCoefficient + " AND high_tide_dt >= " + dateTimeMilli;

        cursor = database.rawQuery(query_next_high_tide, null);
        if (cursor.moveToFirst()) {
            nextHighTideDateTime = cursor.getInt(cursor.getColumnIndex("next_high_tide_dt"));
        }
        cursor.close();

        stencilTideHeightRange = nextHighTideDateTime - prevHighTideDateTime;
        if(stencilTideHeightRange == 0) {
            leftStencilWeight = 1;
            rightStencilWeight = 0;
        }
        else {
            leftStencilWeight = (double)(nextHighTideDateTime - dateTimeMilli)/((double)(stencilTideHeightRange) + 0.00001);
            rightStencilWeight = (double)(dateTimeMilli - prevHighTideDateTime)/((double)(stencilTideHeightRange) + 0.00001);
        }

        // max coefficient, previous high tide
        query_prev_high_tide = "SELECT ucurr, vcurr  from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + maxCoefficient + " AND high_tide_dt = " + prevHighTideDateTime + " AND latitude >= " + nwLatMin + " AND latitude <= " + nwLatMax + " AND longitude >= " + nwLonMin  + " AND longitude <= " + nwLonMax;

        // Plain first-row read. While the grid step exceeds 0.005, the window holds a single node
        // for this coefficient and tide.
        cursor = database.rawQuery(query_prev_high_tide, null);
        if (cursor.moveToFirst()) {
            northWestCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            northWestCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        query_prev_high_tide = "SELECT ucurr, vcurr from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + maxCoefficient + " AND high_tide_dt =" + prevHighTideDateTime +  " AND latitude >= " + neLatMin + " AND latitude <= " + neLatMax + " AND longitude >= " + neLonMin  + " AND longitude <= " + neLonMax;

        cursor = database.rawQuery(query_prev_high_tide, null);
        if (cursor.moveToFirst()) {
            northEastCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            northEastCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        query_prev_high_tide = "SELECT ucurr, vcurr from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + maxCoefficient + " AND high_tide_dt =" + prevHighTideDateTime +  " AND latitude >= " + seLatMin + " AND latitude <= " + seLatMax + " AND longitude >= " + seLonMin  + " AND longitude <= " + seLonMax;

        cursor = database.rawQuery(query_prev_high_tide, null);
        if (cursor.moveToFirst()) {
            southEastCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            southEastCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        query_prev_high_tide = "SELECT ucurr, vcurr from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + maxCoefficient + " AND high_tide_dt =" + prevHighTideDateTime +  " AND latitude >= " + swLatMin + " AND latitude <= " + swLatMax + " AND longitude >= " + swLonMin  + " AND longitude <= " + swLonMax;

        cursor = database.rawQuery(query_prev_high_tide, null);
        if (cursor.moveToFirst()) {
            southWestCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            southWestCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        double uCurrPrevMaxCoeff;
        double vCurrPrevMaxCoeff;
        if (cellHeight != 0) {
            uCurrPrevMaxCoeff = (northWestCorner[2] * westDistToSouth / cellHeight + southWestCorner[2] * westDistToNorth / cellHeight) * distToEast / cellWidth
                    + (northEastCorner[2] * eastDistToSouth / eastCellHeight + southEastCorner[2] * eastDistToNorth / eastCellHeight) * distToWest / cellWidth;
            vCurrPrevMaxCoeff = (northWestCorner[3] * westDistToSouth / cellHeight + southWestCorner[3] * westDistToNorth / cellHeight) * distToEast / cellWidth
                    + (northEastCorner[3] * eastDistToSouth / eastCellHeight + southEastCorner[3] * eastDistToNorth / eastCellHeight) * distToWest / cellWidth;
        } else {
            uCurrPrevMaxCoeff = 0;
            vCurrPrevMaxCoeff = 0;
        }

        // max coefficient, next high tide
        query_next_high_tide = "SELECT ucurr, vcurr  from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + maxCoefficient + " AND high_tide_dt = " + nextHighTideDateTime + " AND latitude >= " + nwLatMin + " AND latitude <= " + nwLatMax + " AND longitude >= " + nwLonMin  + " AND longitude <= " + nwLonMax;

        cursor = database.rawQuery(query_next_high_tide, null);
        if (cursor.moveToFirst()) {
            northWestCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            northWestCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        query_next_high_tide = "SELECT ucurr, vcurr from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + maxCoefficient + " AND high_tide_dt =" + nextHighTideDateTime +  " AND latitude >= " + neLatMin + " AND latitude <= " + neLatMax + " AND longitude >= " + neLonMin  + " AND longitude <= " + neLonMax;

        cursor = database.rawQuery(query_next_high_tide, null);
        if (cursor.moveToFirst()) {
            northEastCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            northEastCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        query_next_high_tide = "SELECT ucurr, vcurr from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + maxCoefficient + " AND high_tide_dt =" + nextHighTideDateTime +  " AND latitude >= " + seLatMin + " AND latitude <= " + seLatMax + " AND longitude >= " + seLonMin  + " AND longitude <= " + seLonMax;

        cursor = database.rawQuery(query_next_high_tide, null);
        if (cursor.moveToFirst()) {
            southEastCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            southEastCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        query_next_high_tide = "SELECT ucurr, vcurr from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + maxCoefficient + " AND high_tide_dt =" + nextHighTideDateTime +  " AND latitude >= " + swLatMin + " AND latitude <= " + swLatMax + " AND longitude >= " + swLonMin  + " AND longitude <= " + swLonMax;

        cursor = database.rawQuery(query_next_high_tide, null);
        if (cursor.moveToFirst()) {
            southWestCorner[2] = cursor.getDouble(cursor.getColumnIndex("ucurr"));
            southWestCorner[3] = cursor.getDouble(cursor.getColumnIndex("vcurr"));
        }
        cursor.close();

        double uCurrNextMaxCoeff;
        double vCurrNextMaxCoeff;
        if (cellHeight != 0) {
            vCurrNextMaxCoeff = (northWestCorner[3] * westDistToSouth / cellHeight + southWestCorner[3] * westDistToNorth / cellHeight) * distToEast / cellWidth
                    + (northEastCorner[3] * eastDistToSouth / eastCellHeight + southEastCorner[3] * eastDistToNorth / eastCellHeight) * distToWest / cellWidth;
            uCurrNextMaxCoeff = (northWestCorner[2] * westDistToSouth / cellHeight + southWestCorner[2] * westDistToNorth / cellHeight) * distToEast / cellWidth
                    + (northEastCorner[2] * eastDistToSouth / eastCellHeight + southEastCorner[2] * eastDistToNorth / eastCellHeight) * distToWest / cellWidth;
        } else {
            vCurrNextMaxCoeff = 0;
            uCurrNextMaxCoeff = 0;
        }

        // Only v's time blend at the high coefficient is kept in a variable. The u equivalent is
        // computed inline in the final formula with the same weights.
        double vCurrMaxCoeff = leftStencilWeight * vCurrPrevMaxCoeff + rightStencilWeight * vCurrNextMaxCoeff;

        // interpolate between the coefficient 45 and coefficient 95 currents
        double coefficientOffset = atlasCoefficient - 45;

        // Coefficient blend with the fixed anchors 45 and 50. atlasCoefficient 95 returns the
        // high-coefficient time blend, 45 returns the low one, and 70 returns their midpoint.
        currentPoint[0] = uCurrMinCoeff + (leftStencilWeight * uCurrPrevMaxCoeff + uCurrNextMaxCoeff * rightStencilWeight - uCurrMinCoeff) * coefficientOffset / 50.0;

        currentPoint[1] = vCurrMinCoeff + coefficientOffset * (vCurrMaxCoeff - vCurrMinCoeff) / 50.0;

        return currentPoint;
    }

    /**
     * Same four-pass blend as getAllCurrentPoints, restricted to a rectangle. A bound of exactly 0
     * adds no filter on that side, so passing all zeros returns the whole grid. The identical
     * bound clauses and ORDER BY on all four row queries keep the rows aligned by index. Unlike
     * getAllCurrentPoints, the points returned here carry no atlas id.
     */
    public ArrayList<CurrentPoint> getCurrentPoints(int atlasId, long dateTimeMilli, int currentCoefficient, double maxLatitude, double minLongitude, double minLatitude, double maxLongitude) {
        ArrayList<CurrentPoint> prevCurrentList = new ArrayList<>();
        ArrayList<CurrentPoint> nextCurrentList = new ArrayList<>();
        ArrayList<CurrentPoint> allCurrentsA = new ArrayList<>();
        ArrayList<CurrentPoint> allCurrentsB = new ArrayList<>();
        ArrayList<CurrentPoint> allCurrentsC = new ArrayList<>();

        CurrentPoint cp;

        int minZoomLevel = zoomLevelForStep(getAtlasLatitudeStep(atlasId), getAtlasLongitudeStep(atlasId));

        int minCoefficient;
        int prevHighTideDateTime = 0;
        int nextHighTideDateTime = 0;

        // weights of the previous and next high tide data
        double leftStencilWeight;
        double rightStencilWeight;

        leftStencilWeight = 1.00;
        rightStencilWeight = 0.00;

        // SELECT min value for coefficient to use as a base.  probably 45 everywhere
        String query = "SELECT min(coefficient) as min_coeff from current WHERE  atlas_id = " + atlasId;

        Cursor cursor = database.rawQuery(query, null);

        if (cursor.moveToFirst()){
            minCoefficient = cursor.getInt(cursor.getColumnIndex("min_coeff"));
        } else {
            minCoefficient = 45;
        }
        cursor.close();

        // select max high tide timestamp as prev high tide dt from timestamp  and min coefficient
        String query_prev_high_tide = "SELECT max(high_tide_dt) as prev_high_tide_dt from current WHERE  high_tide_dt <= " + dateTimeMilli + " AND coefficient = " + minCoefficient + " AND atlas_id = " + atlasId;

        cursor = database.rawQuery(query_prev_high_tide, null);
        if (cursor.moveToFirst()) {
            prevHighTideDateTime = cursor.getInt(cursor.getColumnIndex("prev_high_tide_dt"));
        }
        cursor.close();

        // select min high tide timestamp as prev high tide dt from timestamp and min coefficient
        String query_next_high_tide = "SELECT min(high_tide_dt) as prev_high_tide_dt from current WHERE  high_tide_dt >= " + dateTimeMilli +  " AND coefficient = " + minCoefficient + " AND atlas_id = " + atlasId;

        cursor = database.rawQuery(query_next_high_tide, null);
        if (cursor.moveToFirst()) {
            nextHighTideDateTime = cursor.getInt(cursor.getColumnIndex("prev_high_tide_dt"));
        }
        cursor.close();

        int stencilTideHeightRange = nextHighTideDateTime - prevHighTideDateTime;
        if(stencilTideHeightRange == 0) {
            leftStencilWeight = 1;
            rightStencilWeight = 0;
        }
        else {
            leftStencilWeight = (double)(nextHighTideDateTime - dateTimeMilli)/((double)(stencilTideHeightRange) + 0.01);
            rightStencilWeight = (double)(dateTimeMilli - prevHighTideDateTime)/((double)(stencilTideHeightRange) + 0.01);
        }
        // select all currents for a given coefficient and a given high tide before $time in $atlas_id
        String query_currents_coefficient_prev= "SELECT latitude, longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + prevHighTideDateTime;
        // A bound equal to 0 counts as absent, so a rectangle edge lying on the equator or the
        // prime meridian is not applied.
        if(maxLatitude != 0) {
            query_currents_coefficient_prev += " AND latitude <=" + maxLatitude;
        }
        if(minLatitude != 0) {
            query_currents_coefficient_prev += " AND latitude >=" + minLatitude;
        }
        if(minLongitude != 0) {
            query_currents_coefficient_prev += " AND longitude >=" + minLongitude;
        }
        if(maxLongitude != 0) {
            query_currents_coefficient_prev += " AND longitude <=" + maxLongitude;
        }
        query_currents_coefficient_prev += " ORDER BY latitude DESC, longitude ASC";
        Cursor cursorCurrentsCoefficientPrev = database.rawQuery(query_currents_coefficient_prev, null);

        if (cursorCurrentsCoefficientPrev != null) {
            if (cursorCurrentsCoefficientPrev.moveToFirst()) {
                while (!cursorCurrentsCoefficientPrev.isAfterLast()) {
                    cp = new CurrentPoint();
                    cp.setLatitude(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("latitude")));
                    cp.setLongitude(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("longitude")));
                    cp.setUCurr(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("ucurr")));
                    cp.setVCurr(cursorCurrentsCoefficientPrev.getDouble(cursorCurrentsCoefficientPrev.getColumnIndex("vcurr")));
                    cp.setMinZoomLevel(minZoomLevel);
                    prevCurrentList.add(cp);
                    cursorCurrentsCoefficientPrev.moveToNext();
                }
            }
        }
        cursorCurrentsCoefficientPrev.close();

        String query_currents_coefficient_next = "SELECT latitude, longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + nextHighTideDateTime;

        if(maxLatitude != 0) {
            query_currents_coefficient_next += " AND latitude <=" + maxLatitude;
        }
        if(minLatitude != 0) {
            query_currents_coefficient_next += " AND latitude >=" + minLatitude;
        }
        if(minLongitude != 0) {
            query_currents_coefficient_next += " AND longitude >=" + minLongitude;
        }
        if(maxLongitude != 0) {
            query_currents_coefficient_next += " AND longitude <=" + maxLongitude;
        }
        query_currents_coefficient_next += " ORDER BY latitude DESC, longitude ASC";
        Cursor cursorCurrentsCoefficientNext = database.rawQuery(query_currents_coefficient_next, null);

        if (cursorCurrentsCoefficientNext != null) {
            if (cursorCurrentsCoefficientNext.moveToFirst()) {
                while (!cursorCurrentsCoefficientNext.isAfterLast()) {
                    cp = new CurrentPoint();
                    cp.setLatitude(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("latitude")));
                    cp.setLongitude(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("longitude")));
                    cp.setUCurr(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("ucurr")));
                    cp.setVCurr(cursorCurrentsCoefficientNext.getDouble(cursorCurrentsCoefficientNext.getColumnIndex("vcurr")));
                    cp.setMinZoomLevel(minZoomLevel);
                    nextCurrentList.add(cp);
                    cursorCurrentsCoefficientNext.moveToNext();
                }
            }
        }
        cursorCurrentsCoefficientNext.close();

        // The pairing relies on both queries sharing filters and ORDER BY. When the next list is
        // shorter, the previous row stands in for the missing next row.
        for(int i =0; i<prevCurrentList.size(); i++) {
            cp = new CurrentPoint();
            cp.setLatitude(prevCurrentList.get(i).getLatitude());
            cp.setLongitude(prevCurrentList.get(i).getLongitude());
            CurrentPoint nextCp = i < nextCurrentList.size() ? nextCurrentList.get(i) : prevCurrentList.get(i);
            cp.setUCurr(prevCurrentList.get(i).getUCurr() *leftStencilWeight + nextCp.getUCurr() *rightStencilWeight);
            cp.setVCurr(prevCurrentList.get(i).getVCurr() *leftStencilWeight + nextCp.getVCurr() *rightStencilWeight);
            allCurrentsA.add(cp);
        }

        String query_max_coeff = "SELECT max(coefficient) as max_coeff from current WHERE  atlas_id = " + atlasId;

        cursor = database.rawQuery(query_max_coeff, null);
        int maxCoefficient;
        if (cursor.moveToFirst()){
            maxCoefficient = cursor.getInt(cursor.getColumnIndex("max_coeff"));
        } else {
            maxCoefficient = 95;
        }
        cursor.close();

        // select max value of high tide timestamp before time
        query_prev_high_tide = "SELECT max(high_tide_dt) as prev_high_tide_dt from current WHERE  high_tide_dt <= " + dateTimeMilli + " AND coefficient = " + maxCoefficient + " AND atlas_id = " + atlasId;

        cursor = database.rawQuery(query_prev_high_tide, null);
        if (cursor.moveToFirst()) {
            prevHighTideDateTime = cursor.getInt(cursor.getColumnIndex("prev_high_tide_dt"));
        }
        cursor.close();

        // select min value of high tide timestamp after time
        query_next_high_tide = "SELECT min(high_tide_dt) as prev_high_tide_dt from current WHERE  high_tide_dt >= " + dateTimeMilli + " AND coefficient = " + maxCoefficient + " AND atlas_id = " + atlasId;

        cursor = database.rawQuery(query_next_high_tide, null);
        if (cursor.moveToFirst()) {
            nextHighTideDateTime = cursor.getInt(cursor.getColumnIndex("prev_high_tide_dt"));
        }
        cursor.close();

        stencilTideHeightRange = nextHighTideDateTime - prevHighTideDateTime;
        if(stencilTideHeightRange == 0) {
            rightStencilWeight = 0;
            leftStencilWeight = 1;
        }
        else {
            leftStencilWeight = (double)(nextHighTideDateTime - dateTimeMilli)/((double)(stencilTideHeightRange) + 0.01);
            rightStencilWeight = (double)(dateTimeMilli - prevHighTideDateTime)/((double)(stencilTideHeightRange) + 0.01);
        }

        prevCurrentList.clear();

        query_currents_coefficient_prev= "SELECT latitude, longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + maxCoefficient + " AND high_tide_dt =" + prevHighTideDateTime;
        if(maxLatitude != 0) {
            query_currents_coefficient_prev += " AND latitude <=" + maxLatitude;
        }
        if(minLatitude != 0) {
            query_currents_coefficient_prev += " AND latitude >=" + minLatitude;
        }
        if(minLongitude != 0) {
            query_currents_coefficient_prev += " AND longitude >=" + minLongitude;
        }
        if(maxLongitude != 0){
            query_currents_coefficient_prev += " AND longitude <=" + maxLongitude;
        }
        query_currents_coefficient_prev += " ORDER BY latitude DESC, longitude ASC";
        Cursor cursorCurrentsMaxCoefficientPrev = database.rawQuery(query_currents_coefficient_prev, null);

        if (cursorCurrentsMaxCoefficientPrev != null) {
            if (cursorCurrentsMaxCoefficientPrev.moveToFirst()) {
                while (!cursorCurrentsMaxCoefficientPrev.isAfterLast()) {
                    cp = new CurrentPoint();
                    cp.setLatitude(cursorCurrentsMaxCoefficientPrev.getDouble(cursorCurrentsMaxCoefficientPrev.getColumnIndex("latitude")));
                    cp.setLongitude(cursorCurrentsMaxCoefficientPrev.getDouble(cursorCurrentsMaxCoefficientPrev.getColumnIndex("longitude")));
                    cp.setUCurr(cursorCurrentsMaxCoefficientPrev.getDouble(cursorCurrentsMaxCoefficientPrev.getColumnIndex("ucurr")));
                    cp.setVCurr(cursorCurrentsMaxCoefficientPrev.getDouble(cursorCurrentsMaxCoefficientPrev.getColumnIndex("vcurr")));
                    cp.setMinZoomLevel(minZoomLevel);
                    prevCurrentList.add(cp);
                    cursorCurrentsMaxCoefficientPrev.moveToNext();
                }
            }
        }
        cursorCurrentsMaxCoefficientPrev.close();

        nextCurrentList.clear();

        query_currents_coefficient_next = "SELECT latitude, longitude, ucurr, vcurr from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + maxCoefficient + " AND high_tide_dt =" + nextHighTideDateTime;

        if(maxLatitude != 0) {
            query_currents_coefficient_next += " AND latitude <=" + maxLatitude;
        }
        if(minLatitude != 0) {
            query_currents_coefficient_next += " AND latitude >=" + minLatitude;
        }
        if(minLongitude != 0) {
            query_currents_coefficient_next += " AND longitude >=" + minLongitude;
        }
        if(maxLongitude != 0) {
            query_currents_coefficient_next += " AND longitude <=" + maxLongitude;
        }
        query_currents_coefficient_next += " ORDER BY latitude DESC, longitude ASC";
        Cursor cursorCurrentsMaxCoefficientNext = database.rawQuery(query_currents_coefficient_next, null);

        if (cursorCurrentsMaxCoefficientNext != null) {
            if (cursorCurrentsMaxCoefficientNext.moveToFirst()) {
                while (!cursorCurrentsMaxCoefficientNext.isAfterLast()) {
                    cp = new CurrentPoint();
                    cp.setLatitude(cursorCurrentsMaxCoefficientNext.getDouble(cursorCurrentsMaxCoefficientNext.getColumnIndex("latitude")));
                    cp.setLongitude(cursorCurrentsMaxCoefficientNext.getDouble(cursorCurrentsMaxCoefficientNext.getColumnIndex("longitude")));
                    cp.setUCurr(cursorCurrentsMaxCoefficientNext.getDouble(cursorCurrentsMaxCoefficientNext.getColumnIndex("ucurr")));
                    cp.setVCurr(cursorCurrentsMaxCoefficientNext.getDouble(cursorCurrentsMaxCoefficientNext.getColumnIndex("vcurr")));
                    cp.setMinZoomLevel(minZoomLevel);
                    nextCurrentList.add(cp);
                    cursorCurrentsMaxCoefficientNext.moveToNext();
                }
            }
        }
        cursorCurrentsMaxCoefficientNext.close();

        for (int i = 0; i < prevCurrentList.size(); i++) {
            cp = new CurrentPoint();
            cp.setLatitude(prevCurrentList.get(i).getLatitude());
            cp.setLongitude(prevCurrentList.get(i).getLongitude());
            CurrentPoint nextCp = i < nextCurrentList.size() ? nextCurrentList.get(i) : prevCurrentList.get(i);
            cp.setUCurr(prevCurrentList.get(i).getUCurr() * leftStencilWeight + nextCp.getUCurr() * rightStencilWeight);
            cp.setVCurr(prevCurrentList.get(i).getVCurr() * leftStencilWeight + nextCp.getVCurr() * rightStencilWeight);
            cp.setMinZoomLevel(minZoomLevel);
            allCurrentsB.add(cp);
        }

        // interpolate between the coefficient 45 and coefficient 95 currents
        for(int i =0; i<prevCurrentList.size();i++) {
            // Same fixed-anchor blend as getAllCurrentPoints. It pairs allCurrentsA, allCurrentsB
            // and the high-coefficient previous-tide list by position.
            double coefficientOffset = currentCoefficient - 45;
            cp = new CurrentPoint(prevCurrentList.get(i).getLatitude(), prevCurrentList.get(i).getLongitude(),
                    allCurrentsA.get(i).getUCurr() + (allCurrentsB.get(i).getUCurr() - allCurrentsA.get(i).getUCurr()) * coefficientOffset / 50.0,
                    allCurrentsA.get(i).getVCurr() + coefficientOffset * (allCurrentsB.get(i).getVCurr() - allCurrentsA.get(i).getVCurr()) / 50.0);
            cp.setMinZoomLevel(minZoomLevel);
            allCurrentsC.add(cp);
        }
        return allCurrentsC;
    }

	/**
	 * Owned atlases only, in id order, so the results line up with getFreeAndBoughtAtlasIds and
	 * getFreeAndBoughtAtlasesStatus.
	 */
	public ArrayList<String> getFreeAndBoughtAtlasDescriptions() {
		String query =	"SELECT description FROM atlas WHERE owned == 1 ORDER BY id ASC";
		String atlasDescription;
		ArrayList<String> atlasDescriptionsList;
		atlasDescriptionsList = new ArrayList<>();
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				atlasDescription = cursor.getString(0);
				atlasDescriptionsList.add(atlasDescription);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return atlasDescriptionsList;
	}

    public ArrayList<Integer> getFreeAndBoughtAtlasIds() {
        String query =	"SELECT id FROM atlas WHERE owned == 1 ORDER BY id ASC";
        ArrayList<Integer> atlasIdsList;
        atlasIdsList = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                atlasIdsList.add(cursor.getInt(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return atlasIdsList;
    }

	public ArrayList<Integer> getFreeAndBoughtAtlasesStatus() {
		String query =	"SELECT loaded FROM atlas WHERE owned == 1 ORDER BY id ASC";
		ArrayList<Integer> atlasesStatus;
		atlasesStatus = new ArrayList<>();

		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				atlasesStatus.add(cursor.getInt(0));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return atlasesStatus;
	}

	/**
	 * Returns pack names, not descriptions, for packs whose owned value is 1, ordered by row id.
	 */
	public ArrayList<String> getFreeAndBoughtPacks() {
		String query =	"SELECT name FROM pack WHERE owned == 1 ORDER BY id ASC";
		String pack_description;
		ArrayList<String> packDescriptionList;
		packDescriptionList = new ArrayList<>();
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				pack_description = cursor.getString(0);
				packDescriptionList.add(pack_description);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return packDescriptionList;
	}

    /**
     * The localized all-sources label is always element 0, followed by each distinct pack source
     * in alphabetical order. An empty pack table yields only that label.
     */
    public String[] getSources() {
        ArrayList<String> sourceList = new ArrayList<>();
        String query =	"SELECT DISTINCT source FROM pack ORDER BY source ASC";
        sourceList.add(SailGribApp.getAppContext().getString(R.string.current_pack_sources_all));
        Cursor cursor = database.rawQuery(query, null);
        String source;
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                source = cursor.getString(0);
                sourceList.add(source);
                cursor.moveToNext();
            }
        }
        cursor.close();
        String[] sources = new String[sourceList.size()];
        sources = sourceList.toArray(sources);
        return sources;
    }

	public ArrayList<Integer> getUncheckedAtlasIds() {
		ArrayList<Integer> uncheckedAtlasIdsList = new ArrayList<>();
		String query =	"SELECT id FROM atlas where loaded = 0 ORDER BY id ASC";

		Cursor atlasesCursor = database.rawQuery(query, null);

		if (atlasesCursor.moveToFirst()) {
			do {
				uncheckedAtlasIdsList.add(atlasesCursor.getInt(0));
			} while (atlasesCursor.moveToNext());
		}
		atlasesCursor.close();
		return uncheckedAtlasIdsList;
	}

	/**
	 * Adds one current row through the prepared statement and leaves the id to AUTOINCREMENT.
	 * Outside a transaction each call commits on its own; mBeginTransaction and mCommitTransaction
	 * group several calls. The statement exists only on instances built by the two fuller
	 * constructors.
	 */
	public void insertCurrentTransac(CurrentRec currentRecToInsert) {
		insertCurrentStatement.bindNull(1);
		insertCurrentStatement.bindLong(2, currentRecToInsert.getHarborId());
		insertCurrentStatement.bindLong(3, currentRecToInsert.getAtlasId());
		insertCurrentStatement.bindLong(4, currentRecToInsert.getCoefficient());
		insertCurrentStatement.bindLong(5, currentRecToInsert.getHighTideDt());
		insertCurrentStatement.bindDouble(6, currentRecToInsert.getLatitude());
		insertCurrentStatement.bindDouble(7, currentRecToInsert.getLongitude());
		insertCurrentStatement.bindDouble(8, currentRecToInsert.getUCurr());
		insertCurrentStatement.bindDouble(9, currentRecToInsert.getVCurr());
		insertCurrentStatement.bindDouble(10, currentRecToInsert.getTimeStamp());
		insertCurrentStatement.executeInsert();

		insertCurrentStatement.clearBindings();
	}

    /**
     * Substring match on the atlas name that reads only the first matching row; owned means its
     * stored value is exactly 1. Example: asking for bay checks whichever atlas with bay in its
     * name comes back first.
     */
    public boolean isAtlasOwned(String atlasName) {
        String query = "SELECT owned FROM  atlas WHERE name LIKE ?";
        String[] params = new String[1];
        params[0] = "%" + atlasName + "%";
        boolean owned = false;
        Cursor cursor;
        cursor = database.rawQuery(query, params);
        if (cursor.moveToFirst()) {
            long ownedInt = cursor.getLong(cursor.getColumnIndex("owned"));
            if (ownedInt == 1)
                owned = true;
        }
        cursor.close();
        if (debug)
            Log.d(logTag, "Current atlas " + atlasName + " is owned: " + owned);
        return owned;
    }

    /**
     * Runs the same four corner searches as getCurrentPoint, but reads coordinates only and uses a
     * single high tide: the latest one stored for the lowest coefficient, whatever the time.
     * Returns true as soon as any corner has both coordinates nonzero.
     */
    public boolean isCurrentPoint (double latitude, double longitude, int atlasId) {

        double dLatitude = 0;
        double dLongitude= 0;
        double[] northWestCorner = {0, 0};
        double[] northEastCorner = {0, 0};
        double[] southEastCorner = {0, 0};
        double[] southWestCorner = {0, 0};
        double lat_max_prev;
        double lat_min_prev;
        double lon_max_prev;
        double lon_min_prev;

        String query =	"SELECT d_latitude,d_longitude FROM atlas WHERE  id = " + atlasId;

        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            dLatitude = cursor.getDouble(cursor.getColumnIndex("d_latitude"));
            dLongitude = cursor.getDouble(cursor.getColumnIndex("d_longitude"));
        }
        cursor.close();

        lat_min_prev = latitude - dLatitude;
        lat_max_prev = latitude + dLatitude;
        lon_max_prev = longitude + dLongitude;
        lon_min_prev = longitude - dLongitude;

        // SELECT min value for coefficient to use as a base.  probably 45 everywhere
        query = "SELECT min(coefficient) as min_coeff from current WHERE  atlas_id = " + atlasId;

        cursor = database.rawQuery(query, null);
        int minCoefficient;
        if (cursor.moveToFirst()){
            minCoefficient = cursor.getInt(cursor.getColumnIndex("min_coeff"));
        } else {
            minCoefficient = 45;
        }
        cursor.close();

        // select max high tide timestamp for the min coefficient
        String query_prev_high_tide = "SELECT max(high_tide_dt) as prev_high_tide_dt from current WHERE  atlas_id = " + atlasId + " AND coefficient = " + minCoefficient+ " AND atlas_id = " + atlasId;

        cursor = database.rawQuery(query_prev_high_tide, null);
        int prevHighTideDateTime = 0;
        if (cursor.moveToFirst()) {
            prevHighTideDateTime = cursor.getInt(cursor.getColumnIndex("prev_high_tide_dt"));
        }
        cursor.close();

        // north west corner
        String query_currents_lowest_lat = "SELECT min(latitude) as latitude, max(longitude) as longitude from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + prevHighTideDateTime + " AND latitude >= " + latitude + " AND longitude <= " + longitude + " AND latitude <=" +lat_max_prev + " AND longitude >=" + lon_min_prev ;

        Cursor cursor_currents_lowest_lat = database.rawQuery(query_currents_lowest_lat, null);
        if (cursor_currents_lowest_lat.moveToFirst()) {
            northWestCorner[0] = cursor_currents_lowest_lat.getDouble(cursor_currents_lowest_lat.getColumnIndex("latitude"));
            northWestCorner[1] = cursor_currents_lowest_lat.getDouble(cursor_currents_lowest_lat.getColumnIndex("longitude"));
        }
        cursor_currents_lowest_lat.close();

        // north east corner
        String query_currents_highest_lon = "SELECT min(latitude) as latitude, min(longitude) as longitude from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + prevHighTideDateTime + " AND latitude >= " + latitude + " AND longitude > " + longitude + " AND latitude <=" + lat_max_prev + " AND longitude <=" + lon_max_prev ;

        Cursor cursor_currents_highest_lon = database.rawQuery(query_currents_highest_lon, null);
        if (cursor_currents_highest_lon.moveToFirst()) {
            northEastCorner[0] = cursor_currents_highest_lon.getDouble(cursor_currents_highest_lon.getColumnIndex("latitude"));
            northEastCorner[1] = cursor_currents_highest_lon.getDouble(cursor_currents_highest_lon.getColumnIndex("longitude"));
        }
        cursor_currents_highest_lon.close();

        // south east corner
        String query_currents_lowest_lon = "SELECT max(latitude) as latitude, min(longitude) as longitude from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + prevHighTideDateTime + " AND latitude < " + latitude + " AND longitude > " + longitude + " AND latitude >=" + lat_min_prev + " AND longitude <=" + lon_max_prev;

        Cursor cursor_currents_lowest_lon = database.rawQuery(query_currents_lowest_lon, null);
        if (cursor_currents_lowest_lon.moveToFirst()) {
            southEastCorner[0] = cursor_currents_lowest_lon.getDouble(cursor_currents_lowest_lon.getColumnIndex("latitude"));
            southEastCorner[1] = cursor_currents_lowest_lon.getDouble(cursor_currents_lowest_lon.getColumnIndex("longitude"));
        }
        cursor_currents_lowest_lon.close();

        // south west corner
        String query_currents_highest_lat = "SELECT max(latitude) as latitude, max(longitude) as longitude from current WHERE  atlas_id = " + atlasId +
                " AND coefficient = " + minCoefficient + " AND high_tide_dt =" + prevHighTideDateTime + " AND latitude < " + latitude + " AND longitude <= " + longitude + " AND latitude >=" + lat_min_prev + " AND longitude >=" + lon_min_prev;

        Cursor cursor_currents_highest_lat = database.rawQuery(query_currents_highest_lat, null);
        if (cursor_currents_highest_lat.moveToFirst()) {
            southWestCorner[0] = cursor_currents_highest_lat.getDouble(cursor_currents_highest_lat.getColumnIndex("latitude"));
            southWestCorner[1] = cursor_currents_highest_lat.getDouble(cursor_currents_highest_lat.getColumnIndex("longitude"));
        }
        cursor_currents_highest_lat.close();

        // the point has current data if any surrounding corner was found
        if(northWestCorner[0] != 0 && northWestCorner[1] != 0) {
            return true;
        }
        if(northEastCorner[0] != 0 && northEastCorner[1] != 0) {
            return true;
        }
        if(southEastCorner[0] != 0 && southEastCorner[1] != 0) {
            return true;
        }
        return southWestCorner[0] != 0 && southWestCorner[1] != 0;
    }

    public boolean isOpen() {
        if (database.isOpen())
            return true;
        else
            return false;
    }

	/**
	 * Starts a transaction on the shared connection. Each call must be matched by
	 * mCommitTransaction on the same thread.
	 */
	public void mBeginTransaction() {
		database.beginTransaction();

	}

	/**
	 * Marks the transaction successful before ending it, so everything done since
	 * mBeginTransaction is committed. This class has no rollback counterpart.
	 */
	public void mCommitTransaction() {
		database.setTransactionSuccessful();
		database.endTransaction();
	}

    /**
     * Same test as isOpen, returned as 1 or 0.
     */
    public int mIsOpen() {
        int isOpen;
        if (database.isOpen())
            isOpen = 1;
        else
            isOpen = 0;
        return isOpen;
    }

	/**
	 * Reopens the database through the shared helper, for example after close(). The insert
	 * statements compiled by the constructors are not recompiled here.
	 */
	public void mOpenDb() {
		database = openHelper.getWritableDatabase();
	}

	/**
	 * Decides whether the current rows disagree with the loaded flags. If they do, it starts
	 * AtlasLoadTask on the UI thread two seconds later; otherwise it hides the progress bar. It
	 * also stores the three id lists that AtlasLoadTask reads, and it needs the activity given to
	 * the three-argument constructor.
	 */
	public void populateCurrent() {
		ScheduledExecutorService newScheduler = Executors.newSingleThreadScheduledExecutor();

		checkedAtlasIds = getCheckedAtlasIds();
		uncheckedAtlasIds = getUncheckedAtlasIds();
		atlasIds = getAtlasIds();
		boolean loadCurAtlas = true;
		// In debug mode every current row is deleted and a load is always scheduled.
		if (debug)
			database.execSQL("delete from current");
		else {
			// Example: atlas 3 checked with 0 rows, or atlas 7 unchecked with 1200 rows, each sets
			// the flag. When all checked atlases hold data and all unchecked ones are empty, it
			// stays false.
			loadCurAtlas = false;
			// or maybe we have atlases checked, but no data in the current table
			for (final int atlasId : checkedAtlasIds) {
				// check if we have any current data
				if (getCurrentCount(atlasId) == 0)
					loadCurAtlas = true;
			}

			// or maybe we have atlases unchecked, but data in the current table
			for (final int atlasId : uncheckedAtlasIds) {
				// check if we have current data
				if (getCurrentCount(atlasId) > 0) {
					loadCurAtlas = true;
				}
			}
		}

		// if invalid data
		if (loadCurAtlas) {
			// AsyncTask.execute must be called on the main thread, so the delayed job only posts
			// to the UI thread and starts the task there.
			newScheduler.schedule(new Runnable() {
				@Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AtlasLoadTask().execute();
						}
					});
				}
			}, 2000, TimeUnit.MILLISECONDS);
			// shutdown still lets the already scheduled job run, because a scheduled executor runs
			// pending delayed tasks after shutdown by default. Its thread ends afterwards.
			newScheduler.shutdown();

		} else {
			// hide progress bar
			ProgressBar pb = (ProgressBar) activity
					.findViewById(R.id.progressBarLoadCurrentAtlas);
			if (pb != null)
				pb.setVisibility(View.GONE);
		}
	}

    /**
     * Writes the owned value onto the pack with this sku, then onto every atlas listed for that
     * sku in pack_member; the atlas updates share one transaction. Example: a pack with members 4
     * and 9 and owned 1 marks atlases 4 and 9 owned. An unknown sku changes nothing.
     */
    public void setOwned(String itemSku, int owned) {
        // do the query on the pack table
        String query = "UPDATE pack SET owned = " + owned + " WHERE sku = ?;";
        database.execSQL(query, new Object[]{itemSku});

        ArrayList<Integer> atlas_ids = new ArrayList<>();
        // now do the query for pack members
        query = "SELECT atlas_id FROM pack_member WHERE pack_sku = ? ORDER BY atlas_id ASC";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(itemSku)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    atlas_ids.add(cursor.getInt(cursor.getColumnIndex("atlas_id")));
                    cursor.moveToNext();
                }
            }
        }
        cursor.close();

        mBeginTransaction();
        for (int i = 0; i < atlas_ids.size(); i++) {
            // The id is written as quoted text, yet it still matches, because SQLite applies the
            // id column's integer affinity to the literal before comparing.
            query = "UPDATE atlas SET owned = " + owned + " WHERE id = '" + atlas_ids.get(i) + "';";
            database.execSQL(query);
        }
        mCommitTransaction();
    }

    /**
     * The price is stored exactly as given. A reference reload resets it to an empty string.
     */
    public void setPrice(String itemSku, String price) {
        String query = "UPDATE pack SET price = ? WHERE sku = ?;";
        database.execSQL(query, new Object[]{price, itemSku});
    }

    /**
     * Stores the purchase time on the pack row. A reference reload resets it to 0.
     */
    public void setPurchaseTime(String itemSku, long purchase_time) {
        String query = "UPDATE pack SET purchasetime = " + purchase_time + " WHERE sku = ?;";

        database.execSQL(query, new Object[]{itemSku});
    }

	/**
	 * Changes flags only. populateCurrent later compares them with the current table and schedules
	 * AtlasLoadTask when they disagree.
	 */
	public void updateAllAtlasStatusToChecked() {
		if (database == null) {
			return;
		}
		String query = "UPDATE atlas SET loaded = 1";
		database.execSQL(query);
	}

	public void updateAllAtlasStatusToUnchecked() {
		if (database == null) {
			return;
		}
		String query = "UPDATE atlas SET loaded = 0";
		database.execSQL(query);
	}

    /**
     * Sets an atlas to loaded when GeoMath.distance from the map position to its centre is at most
     * 300, and to unloaded otherwise. It rewrites the flag of every atlas, each with two centre
     * queries and one update, outside any transaction.
     */
    public void updateAtlasStatusAroundMe(double dCurMapLat, double dCurMapLong) {
        ArrayList<Integer> atlasIds;

        atlasIds = getAtlasIds();
        for (int i = 0; i < atlasIds.size(); i++) {
            int theAtlasId = atlasIds.get(i);
            if (GeoMath.distance(dCurMapLat, dCurMapLong, getAtlasCenterLatitude(theAtlasId), getAtlasCenterLongitude(theAtlasId)) <= 300) {
                String query = "UPDATE atlas SET loaded = 1 WHERE id = " + theAtlasId;
                database.execSQL(query);

            } else {
                String query = "UPDATE atlas SET loaded = 0 WHERE id = " + theAtlasId;
                database.execSQL(query);
            }
        }
    }

	/**
	 * Only the flag changes. The atlas's current rows are added or purged when AtlasLoadTask next
	 * runs.
	 */
	public void updateAtlasStatusToChecked(int atlasId) {
		if (database == null) {
			return;
		}
		String query = "UPDATE atlas SET loaded = 1 WHERE id = " + atlasId;
		database.execSQL(query);
	}

	public void updateAtlasStatusToUnChecked(int atlasId) {
		if (database == null) {
			return;
		}
		String query = "UPDATE atlas SET loaded = 0 WHERE id = " + atlasId;
		database.execSQL(query);
	}

	/**
	 * Runs VACUUM only when the file is at least triggerMo megabytes, counted as 1,000,000 bytes
	 * each. Example: a 25,000,000-byte file measures 25.0, so a trigger of 20 vacuums and a
	 * trigger of 30 does not. Returns true only when VACUUM completes without an SQLiteException.
	 */
	public boolean vacuumDb(double triggerMo) {
		final long startTimeMillis = System.currentTimeMillis();
		File dbFile = context.getDatabasePath(database.getPath());
		double dbSize = dbFile.length() / 1000000.0;
		boolean vacuumExecuted;
		if (dbSize < triggerMo) {
			vacuumExecuted = false;
			Log.i(logTag,
					"Database Vacuum not run. Size "
							+ String.format("%.1fMo", dbSize)
							+ " under the trigger size of "
							+ triggerMo
							+ "Mo");
		}
		else {
			try {
				database.execSQL("VACUUM;");
				long elapsedTimeMillis = System.currentTimeMillis()
						- startTimeMillis;
				double dbSizeAfter = dbFile.length() / 1000000.0;
				vacuumExecuted = true;
				Log.i(logTag, "Database Vacuum successfully ran in "
						+ elapsedTimeMillis + " ms"
						+ " - Db size changed from "
						+ String.format("%.1fMo", dbSize) + " to "
						+ String.format("%.1fMo", dbSizeAfter));

			} catch (SQLiteException sqlEx) {
				vacuumExecuted = false;
				long elapsedTimeMillis = System.currentTimeMillis()
						- startTimeMillis;
				Log.i(logTag, "Database Vacuum failed after "
						+ elapsedTimeMillis + " ms");
			}
		}
		return vacuumExecuted;
	}

	/**
	 * Bulk loader for the current table. onPreExecute shows the progress bar on the UI thread, and
	 * doInBackground purges and inserts rows while publishing coded progress arrays.
	 * onLoadProgress turns those arrays into log lines and toasts, and onLoadFinished updates the
	 * preferences and the map overlay. The task reads atlasIds and checkedAtlasIds as
	 * populateCurrent last set them.
	 */
	public class AtlasLoadTask extends AsyncTask<Integer, String, Long> {

		@Override
		protected Long doInBackground(Integer... params) {
			AssetManager assetManager = context.getAssets();
			DateTime dateTimeUTC = new DateTime(DateTimeZone.UTC);
			long startTimeMilli = dateTimeUTC.getMillis();
			String[] progress_params;

			// destroy current data of atlases that are not checked anymore
			for (final int atlasId : atlasIds) {
				if (getAtlasStatus(atlasId) == 0) {
					if (getCurrentCount(atlasId) > 0) {
						database.execSQL("delete from current where atlas_id = " + atlasId);
					}
				}
			}
			// The first pass only counts empty checked atlases, so the progress toast can show a
			// position out of a total. Example: three empty atlases produce 1/3, 2/3 and 3/3.
			int index = 0;
			// count the checked atlases without data in the current table
			for (final int atlasId : checkedAtlasIds) {
				// check if we have current data
				if (getCurrentCount(atlasId) == 0)
					index++;
			}
			int emptyAtlases = index;
			index = 0;

			for (final int atlasId : checkedAtlasIds) {
				// check if we have any current data or in debug mode where we force reload
				if (getCurrentCount(atlasId) == 0 || debug) {
					// Progress code 0 carries five fields: the code, file name, description, index
					// and total. onLoadProgress reads them by position.
					progress_params = new String[5];
					progress_params[0] = "0";
					index++;
					// delete data in all cases
					database.execSQL("delete from current where atlas_id = " + atlasId);

					String filename = getAtlasFileName(atlasId);
					String theAtlasDescription = getAtlasFileDescription(atlasId);
					try {
						// read current data from assets
						InputStream cin = assetManager.open("current/" + filename);
						BufferedReader in = new BufferedReader(new InputStreamReader(cin, "UTF-8"));
						progress_params[1] = filename;
						progress_params[2] = theAtlasDescription;
						progress_params[3] = Integer.toString(index);
						progress_params[4] = Integer.toString(emptyAtlases);

						publishProgress(progress_params);

						// One transaction per atlas file. If reading or parsing throws,
						// setTransactionSuccessful is skipped and endTransaction rolls back that
						// atlas's rows.
						database.beginTransaction();
						String line = "";
						int lineCount = 0;
						try {
							while ((line = in.readLine()) != null) {
								// Lines are space-separated: harbor id, atlas id, coefficient,
								// high tide time, latitude, longitude, u and v. The atlas id comes
								// from the file, not from the atlas row being loaded.
								String[] columns = line.split(" ");

								// Only in debug mode: a code 1 update is sent every 1000 lines,
								// including at lineCount 0.
								if (lineCount % 1000 == 0 && debug) {
									progress_params = new String[3];
									progress_params[0] = "1";
									progress_params[1] = filename;
									progress_params[2] = Integer.toString(lineCount);
									publishProgress(progress_params);
								}
								insertCurrentStatement.bindNull(1);
								insertCurrentStatement.bindLong(2, Integer.parseInt(columns[0]));
								insertCurrentStatement.bindLong(3, Integer.parseInt(columns[1]));
								insertCurrentStatement.bindLong(4, Integer.parseInt(columns[2]));
								insertCurrentStatement.bindLong(5, Integer.parseInt(columns[3]));
								insertCurrentStatement.bindDouble(6, Double.parseDouble(columns[4]));
								insertCurrentStatement.bindDouble(7, Double.parseDouble(columns[5]));
								insertCurrentStatement.bindDouble(8, Double.parseDouble(columns[6]));
								insertCurrentStatement.bindDouble(9, Double.parseDouble(columns[7]));
								insertCurrentStatement.bindDouble(10, startTimeMilli);

								insertCurrentStatement.executeInsert();
								insertCurrentStatement.clearBindings();
								lineCount++;
							}
							database.setTransactionSuccessful();
						} finally {
							// Code 4, with the inserted line count, is published even after a
							// failure, because it sits in finally.
							database.endTransaction();
							progress_params = new String[3];
							progress_params[0] = "4";
							progress_params[1] = filename;
							progress_params[2] = Integer.toString(lineCount);
							publishProgress(progress_params);
						}

						in.close();
					} catch (IOException e) {
						// atlas file not found
						e.printStackTrace();
					}
				}
			}

			// Code 2 reports the insert time before indexing, and code 3 later reports the total.
			// Both are whole seconds from integer division.
			String[] done_params = new String[2];
			done_params[0] = "3";
			progress_params = new String[2];
			progress_params[0] = "2";
			DateTimeZone durationTimeZone = DateTimeZone.UTC;
			long endTimeMilli = (new DateTime(durationTimeZone)).getMillis();

			long elapsedTime = (endTimeMilli - startTimeMilli) / 1000;
			progress_params[1] = Long.toString(elapsedTime);

			publishProgress(progress_params);

			// create the indices
			database.execSQL("CREATE INDEX if not exists atlas_id_index ON current(atlas_id)");
			// Built after the inserts. draw_index covers the equality filters on atlas_id,
			// coefficient and high_tide_dt, plus the latitude and longitude ranges, used by the
			// drawing and point queries.
			database.execSQL("CREATE INDEX if not exists coefficient_index ON current(coefficient)");
			database.execSQL("CREATE INDEX if not exists high_tide_dt_index ON current(high_tide_dt)");
			database.execSQL("CREATE INDEX if not exists latitude_index ON current(latitude)");
			database.execSQL("CREATE INDEX if not exists longitude_index ON current(longitude)");
			database.execSQL("CREATE INDEX if not exists draw_index ON current(atlas_id,coefficient,high_tide_dt,latitude,longitude)");
			database.execSQL("CREATE INDEX if not exists draw_index_1 ON current(atlas_id,coefficient,high_tide_dt)");

			endTimeMilli = (new DateTime(durationTimeZone)).getMillis();
			long totalElapsedTime = (endTimeMilli - startTimeMilli) / 1000;

			done_params[1] = Long.toString(totalElapsedTime);
			publishProgress(done_params);
			return totalElapsedTime;
		}

		@Override
		protected void onPostExecute(Long result) {
			onLoadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, which is why the progress bar can be
			// touched here.
			super.onPreExecute();
			// show progress bar

			ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressBarLoadCurrentAtlas);
			if (pb != null)
				pb.setVisibility(View.VISIBLE);

			// drop indices if any
			database.execSQL("drop index if exists current.atlas_id_index");
			database.execSQL("drop index if exists current.coefficient_index");
			database.execSQL("drop index if exists current.high_tide_dt_index");
			database.execSQL("drop index if exists current.latitude_index");
			database.execSQL("drop index if exists current.longitude_index");
			database.execSQL("drop index if exists current.draw_index");
			database.execSQL("drop index if exists current.draw_index_1");
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			onLoadProgress(progress);
		}

		/**
		 * Dispatches on the code in element 0; how many elements follow, and what they mean,
		 * depends on that code as set by doInBackground. Codes 0, 2, 3 and 5 show a toast, and the
		 * rest only log in debug mode.
		 */
		protected void onLoadProgress(String... progress) {
			if (progress[0].equalsIgnoreCase("-1")) {
				// emergency display of message
				if (debug)
					Log.v(logTag, progress[1]);
			} else if (progress[0].equalsIgnoreCase("0")) {
				if (debug)
					Log.v(logTag, "DB_Current_Insert : begin insert for " + progress[1]);
				Toast.makeText(context, progress[3] + "/" + progress[4] + " : " + context.getString(R.string.current_atlas_prepare_atlas) + progress[2], Toast.LENGTH_LONG).show();

			} else if (progress[0].equalsIgnoreCase("1")) {
				if (debug)
					Log.v(logTag, "Atlas:" + progress[1] + " inserting into current : " + progress[2]);
			} else if (progress[0].equalsIgnoreCase("2")) {
				if (debug)
					Log.v(logTag, "Time to insert : " + progress[1] + " seconds");
				Toast.makeText(context, context.getString(R.string.current_atlas_prepare_atlas_almost_done), Toast.LENGTH_LONG).show();
			} else if (progress[0].equalsIgnoreCase("3")) {
				if (debug)
					Log.v(logTag, "Time to insert and index:" + progress[1] + " seconds");
				Toast.makeText(context, context.getString(R.string.current_atlas_prepare_atlas_done), Toast.LENGTH_LONG).show();
			} else if (progress[0].equalsIgnoreCase("4")) {
				if (debug)
					Log.v(logTag, "Inserted " + progress[2] + " records from atlas " + progress[1]);
			} else if (progress[0].equalsIgnoreCase("5")) {
				if (debug)
					Log.v(logTag, "Can't import shom atlas, not a beta tester");
				Toast.makeText(context, context.getString(R.string.current_atlas_not_a_beta_tester), Toast.LENGTH_LONG).show();
			}
		}

		// after the load is done
		protected void onLoadFinished(Long result) {
			if (debug)
				Log.v(logTag, "DB_Current_Insert :  " + result + " seconds");

			// current_atlas_loaded is set even when some atlas files failed to open, because
			// doInBackground catches those IOExceptions and moves on.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("current_atlas_loaded", true);
			prefsEditor.commit();

			// hide progress bar
			ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressBarLoadCurrentAtlas);
			if (pb != null)
				pb.setVisibility(View.GONE);

			try {
				DateTime currentDateTime = new DateTime(DateTimeZone.UTC);

				// The overlay is found by position in the map's overlay list, using the index from
				// SailGribApp.getStaticOverlayCurrentatlas, and cast to CurrentsOverlay.
				CurrentsOverlay currentsOverlay = (CurrentsOverlay) mapView.getOverlays().get(SailGribApp.getStaticOverlayCurrentatlas());
				// persist this allowing to update the currents overlay during the hour
				prefsEditor.putLong("currentsOverlayUpdateDateTimeMilli", currentDateTime.getMillis());
				prefsEditor.commit();

				// The refresh takes the activity as a MainActivity, so the three-argument
				// constructor must have received one.
				currentsOverlay.updateOverlay(currentDateTime.toDateTime(), (MainActivity) activity);
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.e(logTag, " " + e.getMessage());
			}
		}
	}
}
