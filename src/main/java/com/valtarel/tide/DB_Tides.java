/*
 * Stores harbor and sub-harbor tide records in one SQLite database and answers lookups on them.
 * The Activity constructor opens the shared database through the OpenHelper singleton and compiles
 * the two insert statements. It may then start HarborImportTask and SubHarborImportTask, which
 * parse CSV assets and pass each row to insertHarborTransac or insertSub_HarborTransac inside a
 * single transaction. The database handle and the helper are static, so every instance reads and
 * replaces the same ones, and a constructor must run before any query. Query methods look up ids,
 * names and positions, mostly across both tables through UNION, and compute distance and bearing
 * with GeoMath. They also return harmonic and adjustment parameters, which are all zeros when the
 * id is absent.
 */
package com.valtarel.tide;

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

public class DB_Tides {

	public static final String TAG = DB_Tides.class.getSimpleName();
	/**
	 * Only the Activity constructor sets this field; the no-argument constructor leaves it null.
	 * Both import tasks read it through getContext to open the CSV assets, so imports work only on
	 * an instance made by the Activity constructor.
	 */
	public Context context;
	/**
	 * Static, so all instances share one helper and one database handle. Each constructor
	 * reassigns both, and every query method reads db directly, so a constructor must have run
	 * before any query.
	 */
	public static OpenHelper openHelper;
	public static SQLiteDatabase db;

	/**
	 * Both statements are compiled once in the Activity constructor and reused for every row. Each
	 * insert method binds all of the statement's parameters, executes it and then clears the
	 * bindings, so no value carries over to the next row.
	 */
	public SQLiteStatement harborInsertStatement;
	public SQLiteStatement subHarborInsertStatement;
	
	/**
	 * When true, the import tasks publish one progress message per CSV row carrying the harbor
	 * name, and logProgress writes it to the verbose log; otherwise only the final count is
	 * logged. No setter is shown, so the public field is set directly.
	 */
	public boolean verbose = false;
	
	/**
	 * Replaces the contents of the harbor table with the rows of the harbor CSV asset.
	 * onPreExecute empties the table, and doInBackground parses and inserts every data line inside
	 * one transaction. Progress comes back as a code ("0" for each row, "1" for the total)
	 * followed by a value.
	 */
	public class HarborImportTask extends AsyncTask<Void, String, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Runs on the thread that calls execute, before the background work starts, so the
			// table is already empty when the first insert happens.
			getDatabase().execSQL("delete from harbor");
		}

		@Override
		public Void doInBackground(Void... params) {

			AssetManager am = getContext(DB_Tides.this).getAssets();
			InputStream is;
			BufferedReader r;
			try {
				is = am.open("tides_data/harbor.csv");
				r = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				String[] RowBuff ;
				String Buff;
				int i = 0;
				// A fresh record is made for every row. insertHarborTransac binds its values, and
				// columns 27 to 34 are set only for rows that carry them.
				HarborRec outRec = new HarborRec();
			
				// All inserts share one transaction, which is committed once after the last line.
				// A row whose insert throws is logged by insertHarborTransac and skipped, and the
				// transaction carries on.
				mBeginTransaction();
				while ((Buff = r.readLine()) != null)
				{
					// String.split drops trailing empty fields, so a line that ends in empty
					// values comes out with fewer fields than the header.
					RowBuff = Buff.split(",");
					// first line is the CSV header
					if(i > 0) {
						if(isVerbose(DB_Tides.this) ) {
							publishProgress("0",RowBuff[1]);
						}
						// Because each row gets a new record, a row without the optional columns
						// never inherits the values of the row before it.
						outRec = new HarborRec();
						outRec.setId(Integer.parseInt(RowBuff[0]));
						// Apostrophes in both names become spaces before they are stored, so a
						// later exact lookup such as getHarborId must pass the name in its
						// replaced form.
						outRec.setName(RowBuff[1].replaceAll("'", " "));
						outRec.setNameSearch(RowBuff[2].replaceAll("'", " "));
						outRec.setLatitude(Double.parseDouble(RowBuff[3]));
						outRec.setLongitude(Double.parseDouble(RowBuff[4]));
						outRec.setZ0(Integer.parseInt(RowBuff[5]));
						outRec.setSa_a(Integer.parseInt(RowBuff[6]));
						outRec.setQ1_a(Integer.parseInt(RowBuff[7]));
						outRec.setO1_a(Integer.parseInt(RowBuff[8]));
						outRec.setK1_a(Integer.parseInt(RowBuff[9]));	
						outRec.setN2_a(Integer.parseInt(RowBuff[10]));	
						outRec.setM2_a(Integer.parseInt(RowBuff[11]));
						outRec.setS2_a(Integer.parseInt(RowBuff[12]));
						outRec.setMN4_a(Integer.parseInt(RowBuff[13]));
						outRec.setM4_a(Integer.parseInt(RowBuff[14]));
						outRec.setMS4_a(Integer.parseInt(RowBuff[15]));
						outRec.setSa_p(Integer.parseInt(RowBuff[16]));
						outRec.setQ1_p(Integer.parseInt(RowBuff[17]));
						outRec.setO1_p(Integer.parseInt(RowBuff[18]));
						outRec.setK1_p(Integer.parseInt(RowBuff[19]));
						outRec.setN2_p(Integer.parseInt(RowBuff[20]));
						outRec.setM2_p(Integer.parseInt(RowBuff[21]));
						outRec.setS2_p(Integer.parseInt(RowBuff[22]));
						outRec.setMN4_p(Integer.parseInt(RowBuff[23]));
						outRec.setM4_p(Integer.parseInt(RowBuff[24]));
						outRec.setMS4_p(Integer.parseInt(RowBuff[25]));
						outRec.setTZ(Integer.parseInt(RowBuff[26]));
						
						// Columns 27 to 34 are optional. A line with 27 fields (indices 0 to 26)
						// skips this block and keeps the fresh record's starting values. A line
						// with 35 fields fills all eight.
						if(RowBuff.length > 27) {
							outRec.setPV_h(Double.parseDouble(RowBuff[27]));
							outRec.setPM_h(Double.parseDouble(RowBuff[28]));
							outRec.setBM_h(Double.parseDouble(RowBuff[29]));
							outRec.setBV_h(Double.parseDouble(RowBuff[30]));	
							outRec.setPV_t(Double.parseDouble(RowBuff[31]));
							outRec.setPM_t(Double.parseDouble(RowBuff[32]));
							outRec.setBM_t(Double.parseDouble(RowBuff[33]));
							outRec.setBV_t(Double.parseDouble(RowBuff[34]));
						}	
					
						insertHarborTransac(outRec);
					}
					// i counts every line read, header included, so the total published at the end
					// is one more than the number of data lines.
					i++;
				}
				// Marks the transaction successful and ends it, which writes all the inserted rows
				// at once.
				mCommitTransaction();
				r.close();
				if(i > 0) {
					publishProgress("1",Integer.toString(i));
				}			
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}		

		@Override
		public void onProgressUpdate(String... progress) {	
			logProgress(progress);
		}

		/**
		 * Code "0" carries a harbor name and code "1" the line count; any other code logs nothing.
		 */
		public void logProgress(String... progress) {
			if(progress[0].equalsIgnoreCase("0")) {
				Log.v(getTag(), "inserting into harbor : " + progress[1]);
			} else if(progress[0].equalsIgnoreCase("1")) {
				Log.v(getTag(), "inserted " + progress[1] + " rows into harbor : ");
			}
		}
	}

	/**
	 * Follows the same flow as HarborImportTask, but for the sub_harbor table and its own CSV
	 * asset. Each row also carries, in field 3, the id of the harbor it is attached to.
	 */
	public class SubHarborImportTask extends AsyncTask<Void, String, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			getDatabase().execSQL("delete from sub_harbor");
		}

		@Override
		public Void doInBackground(Void... params) {
			AssetManager am = getContext(DB_Tides.this).getAssets();
			InputStream is;
			BufferedReader r;
			try {
				is = am.open("tides_data/sub_harbor.csv");
				r = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				String[] RowBuff ;
				String Buff;
				int i = 0;
				// One record is reused for every row. This works because each row sets all
				// fourteen fields of the record before it is inserted.
				Sub_HarborRec outRec = new Sub_HarborRec();

				mBeginTransaction();
				while ((Buff = r.readLine()) != null)
				{
					RowBuff = Buff.split(",");
					// first line is the CSV header
					if(i > 0) {
						if(isVerbose(DB_Tides.this) ) {
							publishProgress("0",RowBuff[1]);
						}
						outRec.setId(Integer.parseInt(RowBuff[0]));
						outRec.setName(RowBuff[1].replaceAll("'", " "));
						outRec.setNameSearch(RowBuff[2].replaceAll("'", " "));
						// Links the sub-harbor to a harbor row; getPrincipalHarborId reads this
						// value back.
						outRec.setId_principal(Integer.parseInt(RowBuff[3]));
						outRec.setLatitude(Double.parseDouble(RowBuff[4]));
						outRec.setLongitude(Double.parseDouble(RowBuff[5]));
						outRec.setPV_h(Double.parseDouble(RowBuff[6]));
						outRec.setPM_h(Double.parseDouble(RowBuff[7]));
						outRec.setBM_h(Double.parseDouble(RowBuff[8]));
						outRec.setBV_h(Double.parseDouble(RowBuff[9]));	
						outRec.setPV_t(Double.parseDouble(RowBuff[10]));
						outRec.setPM_t(Double.parseDouble(RowBuff[11]));
						outRec.setBM_t(Double.parseDouble(RowBuff[12]));
						outRec.setBV_t(Double.parseDouble(RowBuff[13]));				
						insertSub_HarborTransac(outRec);

					}
					i++;
				}
				mCommitTransaction();
				r.close();
				if(i > 0) {
					publishProgress("1",Integer.toString(i));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}		

		@Override
		public void onProgressUpdate(String... progress) {
			logProgress(progress);
		}

		public void logProgress(String... progress) {
			if(progress[0].equalsIgnoreCase("0")) {
				Log.v(getTag(), "inserting into sub_harbor : " + progress[1]);
			} else if(progress[0].equalsIgnoreCase("1")) {
				Log.v(getTag(), "inserted " + progress[1] + " rows into sub_harbor");
			}
		}
	}



	public DB_Tides(Activity activity){
		SharedPreferences settings;
		context = SailGribApp.getAppContext();
		settings = PreferenceManager.getDefaultSharedPreferences(context);		

		// The helper is a process-wide singleton, so repeated construction reuses it. The first
		// getWritableDatabase call creates the tables through onCreate.
		openHelper = OpenHelper.getInstance(context);
		db = openHelper.getWritableDatabase();
		// Harbor
		harborInsertStatement = db.compileStatement("insert into harbor (id, name,name_search, latitude,longitude,Z0,Sa_a,Q1_a,O1_a,K1_a,N2_a,M2_a,S2_a,MN4_a,M4_a,MS4_a,Sa_p,Q1_p,O1_p,K1_p,N2_p,M2_p,S2_p,MN4_p,M4_p,MS4_p,TZ,PV_h, PM_h, BM_h, BV_h,PV_t, PM_t, BM_t, BV_t) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
		harborInsertStatement.clearBindings();
	

		// Sub_Harbor
		subHarborInsertStatement = db.compileStatement("insert into sub_harbor (id, name,name_search, id_principal,latitude,longitude,PV_h, PM_h, BM_h, BV_h,PV_t, PM_t, BM_t, BV_t) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
		subHarborInsertStatement.clearBindings();

		// Start Harbor import
		boolean isHarborEmpty_settings = settings.getBoolean("harbor_populated", false);
		// An import runs when the table is empty and its populated flag is still false, or when
		// its refresh flag is true. Example: on first launch the count is 0 and the flag is false,
		// so the import starts and the flag becomes true. If the table is emptied later, no import
		// starts until harbor_refresh is set to true.
		boolean h_refresh = settings.getBoolean("harbor_refresh", false);		
		if( (getHarborCount() == 0 && !isHarborEmpty_settings) || h_refresh == true) {
			new HarborImportTask().execute();
			// The flags are written as soon as the task is started, before any row is inserted.
			// The refresh flag is reset here, so one refresh request causes one import.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("harbor_populated", true);
			editor.putBoolean("harbor_refresh", false);
			editor.commit();
		}		

		boolean isSubHarborEmpty_settings = settings.getBoolean("sub_harbor_populated", false);
		h_refresh = settings.getBoolean("sub_harbor_refresh", false);
		// Start Sub_Harbor import
		if( (getSub_HarborCount() == 0 && !isSubHarborEmpty_settings) || h_refresh == true) {
			// Uses the same rule as the harbor import with its own pair of flags, so either table
			// can be reimported on its own.
			new SubHarborImportTask().execute();
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("sub_harbor_populated", true);
			editor.putBoolean("sub_harbor_refresh", false);
			editor.commit();
		}
	}

	/**
	 * Opens the shared database without compiling the insert statements or setting context. An
	 * instance made this way supports queries, but not the import tasks or the insert methods.
	 */
	public DB_Tides(){
		openHelper = OpenHelper.getInstance(SailGribApp.getAppContext());
		db = openHelper.getWritableDatabase();
	}

	
	/**
	 * Returns the static handle, which is null until a constructor has run.
	 */
	public static SQLiteDatabase getDatabase() {
		return db;
	}

	/**
	 * Manages version 1 of sailgrib_tides.db. Raising the version makes onUpgrade drop both tables
	 * and rebuild them empty. The populated flags in preferences stay true after that, so the data
	 * comes back only if the refresh flags are set.
	 */
	public static class OpenHelper extends SQLiteOpenHelper {
		public static OpenHelper instance;

		public OpenHelper(Context context) {
			super(context, "sailgrib_tides.db", null, 1);	
		}

		public static OpenHelper getInstance( Context context ) {
			// Keeps the application context rather than the caller's context, so the single helper
			// is not tied to any one activity.
			if ( instance == null ) instance = new OpenHelper(context.getApplicationContext() );
			return instance;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// id is the primary key in both tables. A repeated id within one CSV therefore fails
			// on insert, and the insert method's catch skips that row.
			db.execSQL("CREATE TABLE harbor (id INTEGER PRIMARY KEY, name TEXT, name_search TEXT, latitude DOUBLE, longitude DOUBLE, Z0 INTEGER, Sa_a INTEGER, Q1_a INTEGER, O1_a INTEGER, K1_a INTEGER, N2_a INTEGER, M2_a INTEGER, S2_a INTEGER, MN4_a INTEGER, M4_a INTEGER, MS4_a INTEGER, Sa_p INTEGER, Q1_p INTEGER, O1_p INTEGER, K1_p INTEGER, N2_p INTEGER, M2_p INTEGER, S2_p INTEGER, MN4_p INTEGER, M4_p INTEGER, MS4_p INTEGER, TZ INTEGER, PV_h DOUBLE, PM_h DOUBLE, BM_h DOUBLE, BV_h DOUBLE, PV_t DOUBLE, PM_t DOUBLE, BM_t DOUBLE, BV_t DOUBLE);" );
			db.execSQL("CREATE TABLE sub_harbor (id INTEGER PRIMARY KEY, name TEXT, name_search TEXT, id_principal INT, latitude DOUBLE, longitude DOUBLE, PV_h DOUBLE, PM_h DOUBLE, BM_h DOUBLE, BV_h DOUBLE, PV_t DOUBLE, PM_t DOUBLE, BM_t DOUBLE, BV_t DOUBLE);" );			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS harbor;");
			db.execSQL("DROP TABLE IF EXISTS sub_harbor;");
			onCreate(db);
		}
	}

	public void close() {
		// Closes the shared helper and its database for every instance at once; queries after this
		// need mOpenDb first.
		if(openHelper!=null) openHelper.close();
	}

	/**
	 * Empties both tables directly without touching the preference flags, so the Activity
	 * constructor will not reimport them unless a refresh flag is set.
	 */
	public void deletePreviousData(){
		db.execSQL("delete from harbor");
		db.execSQL("delete from sub_harbor");
	}

	/**
	 * Looks the id up in both tables. UNION removes a name that appears twice, and when the two
	 * tables hold different names for the same id, the first row the cursor yields wins. Returns
	 * the empty string when neither table has the id.
	 */
	public String getAllHarborName(int id) {
		String s = "";
		int colIndex;
		Cursor c = db.rawQuery("SELECT name FROM harbor WHERE id=" + id + " UNION SELECT name FROM sub_harbor WHERE id=" + id, null);
		if (c.moveToFirst()) {	
			colIndex = c.getColumnIndex("name");
			s = c.getString(colIndex);
		}
		c.close();
		return s;
	}

	/**
	 * Returns 0.0 when neither table has the id. Otherwise returns GeoMath.bearing from the given
	 * position to the stored position of the first matching row.
	 */
	public double getBearingToHarbor(double latitude, double longitude, int App_id) {
		int colIndex;
		double harbor_latitude, harbor_longitude;
		double bearing = 0.0;
		Cursor c = db.rawQuery("SELECT id, latitude, longitude FROM harbor WHERE id = " + App_id
				+ " UNION SELECT id, latitude, longitude FROM sub_harbor WHERE id = " + App_id, null);
		if (c.moveToFirst()) {
			colIndex = c.getColumnIndex("latitude");
			harbor_latitude = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("longitude");
			harbor_longitude = c.getDouble(colIndex);
			bearing = GeoMath.bearing(latitude, longitude, harbor_latitude, harbor_longitude);
		}		
		c.close();
		return bearing;
	}

	/**
	 * Keeps rows whose latitude lies between w_lat and e_lat and whose longitude lies between
	 * s_lon and n_lon, all bounds inclusive. Harbor rows also need id > 0; sub-harbor rows have no
	 * id filter. If s_lon is greater than n_lon, no row matches. Every distance is stored as 0 and
	 * the list is left in cursor order.
	 */
	public ArrayList<Harbor> getBoundedHarbourList(double e_lat, double w_lat, double n_lon, double s_lon, boolean sub_harbor){
		ArrayList<Harbor> harborList = new ArrayList<Harbor>();	
		Cursor c;
		int colIndex;
		int id;
		String name;
		double harbor_latitude, harbor_longitude, distance;
		if(sub_harbor) {
			c = db.rawQuery("SELECT id, name, latitude, longitude FROM harbor WHERE latitude <= " + e_lat + " AND latitude >= " + w_lat
					+ " AND longitude <= " + n_lon + " AND longitude >= " + s_lon
					+ " AND id > 0 UNION  SELECT id, name, latitude, longitude FROM sub_harbor WHERE latitude <= " + e_lat
					+ " AND latitude >= " + w_lat + " AND longitude <= " + n_lon + " AND longitude >= " + s_lon, null);
		} else {
			c = db.rawQuery("SELECT id, name, latitude, longitude FROM harbor WHERE latitude <= " + e_lat + " AND latitude >= " + w_lat
					+ " AND longitude <= " + n_lon + " AND longitude >= " + s_lon + " AND id > 0", null);
		}

		if (c.moveToFirst()) {
			while (c.isAfterLast() == false) {
				colIndex = c.getColumnIndex("id");
				id = c.getInt(colIndex);				
				colIndex = c.getColumnIndex("name");
				name = c.getString(colIndex);
				colIndex = c.getColumnIndex("latitude");
				harbor_latitude = c.getDouble(colIndex);
				colIndex = c.getColumnIndex("longitude");
				harbor_longitude = c.getDouble(colIndex);
				distance = 0;
				harborList.add(new Harbor (id,name, harbor_latitude, harbor_longitude, distance));
				c.moveToNext();
			}
		}
		c.close();
		return harborList;

	}

	/**
	 * Scans every row of both tables, including harbor rows with id 0 or below, and keeps the row
	 * with the strictly smallest GeoMath.distance, so on a tie the earlier row wins. When both
	 * tables are empty, or no row is nearer than 100000, it returns 1000.
	 */
	public int getClosestHarbourId(double latitude, double longitude){
		int colIndex;
		Cursor c = db.rawQuery("SELECT id, latitude, longitude FROM harbor UNION SELECT id, latitude, longitude FROM sub_harbor", null );
		int min_id = 1000;
		if (c.moveToFirst()) {
			double min_distance = 100000;
			double harbor_latitude, harbor_longitude;
			int id;
			while (c.isAfterLast() == false) {
				colIndex = c.getColumnIndex("id");
				id = c.getInt(colIndex);
				colIndex = c.getColumnIndex("latitude");
				harbor_latitude = c.getDouble(colIndex);
				colIndex = c.getColumnIndex("longitude");
				harbor_longitude = c.getDouble(colIndex);
				double dist = GeoMath.distance(latitude, longitude, harbor_latitude, harbor_longitude);
				if (dist < min_distance) {
					min_distance = dist;
					min_id = id;
				}

				c.moveToNext();
			}
		}
		c.close();
		return min_id;
	}

	/**
	 * Does the same lookup as getBearingToHarbor but returns GeoMath.distance, or 0.0 when the id
	 * is absent.
	 */
	public double getDistanceToHarbor(double latitude, double longitude, int App_id) {
		int colIndex;
		double distance, harbor_latitude, harbor_longitude;
		distance=0.0;
		Cursor c = db.rawQuery("SELECT id, latitude, longitude FROM harbor WHERE id = " + App_id
				+ " UNION SELECT id, latitude, longitude FROM sub_harbor WHERE id = " + App_id, null);
		if (c.moveToFirst()) {
			colIndex = c.getColumnIndex("latitude");
			harbor_latitude = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("longitude");
			harbor_longitude = c.getDouble(colIndex);
			distance = GeoMath.distance(latitude, longitude, harbor_latitude, harbor_longitude);
		}
		c.close();
		return distance;
	}

	/**
	 * Also used by the Activity constructor to decide whether the harbor import must run.
	 */
	public int getHarborCount(){
		int cnt = 0;
		int colIndex = 0;
		Cursor c = db.rawQuery("SELECT count(*) as mCount FROM harbor",null);
		if (c.moveToFirst()) {
			colIndex = c.getColumnIndex("mCount");
			cnt = c.getInt(colIndex);
		}
		c.close();
		return cnt;
	}

	/**
	 * Reads only the harbor table. Row 0 holds the ten _a columns and row 1 the ten _p columns,
	 * both in the order Sa, Q1, O1, K1, N2, M2, S2, MN4, M4, MS4 at indices 0 to 9; for example,
	 * result[1][5] is M2_p. An unknown id leaves both rows all zeros. Z0 and TZ have their own
	 * getters.
	 */
	public int[][] getHarborHarmonicParameters(int App_id) {
		int[][] result = new int[2][10];
		int colIndex;
		Cursor c = db.rawQuery("SELECT id, name, latitude,longitude,Z0,Sa_a,Q1_a,O1_a,K1_a,N2_a,M2_a,S2_a,MN4_a,M4_a,MS4_a,Sa_p,Q1_p,O1_p,K1_p,N2_p,M2_p,S2_p,MN4_p,M4_p,MS4_p FROM harbor WHERE id="
				+ App_id,null);
		if (c.moveToFirst()) {			
			colIndex = c.getColumnIndex("Sa_a");
			result[0][0] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("Q1_a");
			result[0][1] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("O1_a");
			result[0][2] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("K1_a");
			result[0][3] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("N2_a");
			result[0][4] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("M2_a");
			result[0][5] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("S2_a");
			result[0][6] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("MN4_a");
			result[0][7] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("M4_a");
			result[0][8] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("MS4_a");
			result[0][9] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("Sa_p");
			result[1][0] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("Q1_p");
			result[1][1] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("O1_p");
			result[1][2] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("K1_p");
			result[1][3] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("N2_p");
			result[1][4] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("M2_p");
			result[1][5] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("S2_p");
			result[1][6] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("MN4_p");
			result[1][7] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("M4_p");
			result[1][8] = c.getInt(colIndex);
			colIndex = c.getColumnIndex("MS4_p");
			result[1][9] = c.getInt(colIndex);
		}
		c.close();
		return result;
	}

	/**
	 * Needs an exact match on the stored name, with the name passed as a bound argument. The
	 * harbor table is tried first, and sub_harbor only when harbor has no match. Returns -1 when
	 * neither table has the name.
	 */
	public int getHarborId(String name) {
		int i = -1;
		int colIndex;
		Cursor c = db.rawQuery("SELECT id FROM harbor WHERE name=?", new String[]{name});
		if (c.moveToFirst()) {
			colIndex = c.getColumnIndex("id");
			i = c.getInt(colIndex);
		}
		c.close();
		if(i != -1 ){
			return i;
		}
		c = db.rawQuery("SELECT id FROM sub_harbor WHERE name=?", new String[]{name});
		if (c.moveToFirst()) {
			colIndex = c.getColumnIndex("id");
			i = c.getInt(colIndex);
		}
		c.close();
		return i;
	}

	/**
	 * pos indexes the name-sorted list returned by getHarborLike for the same name, which holds each
	 * name once; a name shared by several harbors gives the id of the first of them.
	 */
	public int getHarborIdLike(String name, int pos) {
		// The % on each side lets the text match anywhere in name or name_search, and a % or _
		// inside name also acts as a LIKE wildcard. An empty name lists every row instead.
		String nameSrch = "%" + name + "%";
		Cursor c;
		int i = -1;
		int colIndex;
		if (name.length() > 0) {
			// UNION here works on (id, name) pairs, so a name shared by several ids appears once
			// per id. The loop below therefore has to skip the repeats to stay in step with
			// getHarborLike.
			c = db.rawQuery("SELECT id, name FROM harbor WHERE (name_search LIKE ? OR name LIKE ?) AND id > 0 UNION SELECT id, name FROM sub_harbor WHERE name_search LIKE ? OR name LIKE ? ORDER BY name ASC",
					new String[]{nameSrch,nameSrch,nameSrch,nameSrch});
		}
		else {
			c = db.rawQuery("SELECT id, name FROM harbor WHERE id > 0 UNION SELECT id, name FROM sub_harbor ORDER BY name ASC", null);
		}
		// The rows of a shared name count once, as in getHarborLike.
		String lastName = null;
		// Steps through the rows and decrements pos at each new name, stopping with the cursor on
		// the row where pos went negative. Example: with rows A(3), A(7), B(2) and pos 1, the
		// first A makes pos 0, the second A leaves it at 0, and B makes it -1, so the result is 2.
		while (pos >= 0 && c.moveToNext()) {
			if (!c.getString(1).equals(lastName)) pos--;
			lastName = c.getString(1);
		}
		// If pos starts negative, the loop never moves and the cursor stays before the first row,
		// giving -1. If pos is past the last name, the cursor runs off the end with pos still
		// non-negative, which also gives -1.
		if(pos < 0 && !c.isBeforeFirst()) {
			colIndex = c.getColumnIndex("id");
			i = c.getInt(colIndex);
		}
		c.close();
		return i;
	}

	/**
	 * Searches both tables and returns 0.0 when the id is absent, so a missing harbor can't be
	 * told apart from one at latitude 0.
	 */
	public double getHarborLatitude(int App_id) {
		double lat=0.0;
		int colIndex;
		Cursor c = db.rawQuery("SELECT latitude FROM harbor WHERE id=" + App_id
				+ " UNION SELECT latitude FROM sub_harbor WHERE id = " + App_id,null);
		if (c.moveToFirst()) {			
			colIndex = c.getColumnIndex("latitude");
			lat = c.getDouble(colIndex);
		}
		c.close();
		return lat;
	}

	/**
	 * Returns each distinct matching name once, sorted ascending, from both tables, with harbor
	 * rows limited to id > 0. An empty name returns every name, and no match returns an empty
	 * list. Positions in this list are the pos values that getHarborIdLike takes.
	 */
	public ArrayList<String> getHarborLike(String name){
		Cursor c;
		String nameSrch = "%" + name + "%";
		ArrayList<String> result = new ArrayList<String>();	
		if (name.length() > 0) {
			c = db.rawQuery("SELECT name FROM harbor WHERE (name_search LIKE ? OR name LIKE ?) AND id > 0 UNION SELECT name FROM sub_harbor WHERE name_search LIKE ? OR name LIKE ? ORDER BY name ASC",
					new String[]{nameSrch,nameSrch,nameSrch,nameSrch});
		}
		else {
			c = db.rawQuery("SELECT name FROM harbor WHERE id > 0 UNION SELECT name FROM sub_harbor ORDER BY name ASC", null);
		}
		// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
		// runs.
		c.moveToFirst();
		while(!c.isAfterLast()) {
			result.add(c.getString(0));
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Counterpart of getHarborLatitude for longitude, returning 0.0 when the id is absent from
	 * both tables.
	 */
	public double getHarborLongitude(int App_id) {
		double lon=0.0;
		int colIndex;
		Cursor c = db.rawQuery("SELECT longitude FROM harbor WHERE id=" + App_id
				+ " UNION SELECT longitude FROM sub_harbor WHERE id = " + App_id,null);
		if (c.moveToFirst()) {			
			colIndex = c.getColumnIndex("longitude");
			lon = c.getDouble(colIndex);
		}
		c.close();
		return lon;
	}

	/**
	 * Reads the harbor table only; getAllHarborName also covers sub-harbors. Returns the empty
	 * string when the id is absent.
	 */
	public String getHarborName(int App_id) {
		String s = "";
		int colIndex;
		Cursor c = db.rawQuery("SELECT name FROM harbor WHERE id=" + App_id,null);
		if (c.moveToFirst()) {	
			colIndex = c.getColumnIndex("name");
			s = c.getString(colIndex);
		}
		c.close();
		return s;
	}

	/**
	 * Reads the harbor table only and returns 0 when the id is absent, so a missing harbor looks
	 * the same as one stored with TZ 0.
	 */
	public int getHarborTZ(int App_id) {
		int i = 0;
		int colIndex;
		Cursor c = db.rawQuery("SELECT TZ FROM harbor WHERE id=" + App_id,null);
		if (c.moveToFirst()) {
			colIndex = c.getColumnIndex("TZ");
			i = c.getInt(colIndex);
		}
		c.close();
		return i;
	}

	/**
	 * Follows the same pattern as getHarborTZ for the Z0 column, and also returns 0 when the id is
	 * absent.
	 */
	public int getHarborZ0(int App_id) {
		int i = 0;
		int colIndex;
		Cursor c = db.rawQuery("SELECT Z0 FROM harbor WHERE id=" + App_id,null);
		if (c.moveToFirst()) {
			colIndex = c.getColumnIndex("Z0");
			i = c.getInt(colIndex);
		}
		c.close();
		return i;
	}

	/**
	 * Row 0 holds PV_h, PM_h, BM_h and BV_h, and row 1 holds the _t columns in the same order.
	 * Both rows are zeros when the id is absent. For a harbor imported from a 27-field line, these
	 * are the starting values its fresh HarborRec held.
	 */
	public double[][] getPrincipalHarborAdjustmentParameters(int App_id) {
		double[][] result = new double[2][4];
		int colIndex;
		Cursor c = db.rawQuery("SELECT id,PV_h, PM_h, BM_h, BV_h,PV_t, PM_t, BM_t, BV_t FROM harbor WHERE id=" + App_id, null);
		if (c.moveToFirst()) {
			colIndex = c.getColumnIndex("PV_h");
			result[0][0] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("PM_h");
			result[0][1] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("BM_h");
			result[0][2] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("BV_h");
			result[0][3] = c.getDouble(colIndex);

			colIndex = c.getColumnIndex("PV_t");
			result[1][0] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("PM_t");
			result[1][1] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("BM_t");
			result[1][2] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("BV_t");
			result[1][3] = c.getDouble(colIndex);
		}
		c.close();
		return result;
	}

	/**
	 * Returns the harbor id stored with the sub-harbor, or 0 when the sub-harbor id is absent.
	 */
	public int getPrincipalHarborId(int App_id_sub) {
		int colIndex;
		int i = 0;
		Cursor c = db.rawQuery("SELECT id_principal FROM sub_harbor WHERE id=" + App_id_sub,null);
		if (c.moveToFirst()) {	
			colIndex = c.getColumnIndex("id_principal");
			i = c.getInt(colIndex);
		}
		c.close();
		return i;
	}

	/**
	 * Computes GeoMath.distance from the given point to every harbor with id > 0, and also to
	 * every sub-harbor when sub_harbor is true. It then sorts the list nearest first with
	 * CustomComparator.
	 */
	public ArrayList<Harbor> getSortedHarbourList(double latitude, double longitude, boolean sub_harbor){
		ArrayList<Harbor> harborList = new ArrayList<Harbor>();	
		Cursor c;
		int colIndex;
		int id;
		String name;
		double harbor_latitude, harbor_longitude, distance;
		if(sub_harbor) {
			c = db.rawQuery("SELECT id, name, latitude, longitude FROM harbor WHERE id > 0 UNION SELECT id, name, latitude, longitude FROM sub_harbor", null);
		} else {
			c = db.rawQuery("SELECT id, name, latitude, longitude FROM harbor WHERE id > 0", null);
		}
					
		if (c.moveToFirst()) {
			while (c.isAfterLast() == false) {
				colIndex = c.getColumnIndex("id");
				id = c.getInt(colIndex);				
				colIndex = c.getColumnIndex("name");
				name = c.getString(colIndex);
				colIndex = c.getColumnIndex("latitude");
				harbor_latitude = c.getDouble(colIndex);
				colIndex = c.getColumnIndex("longitude");
				harbor_longitude = c.getDouble(colIndex);
				distance = GeoMath.distance(latitude, longitude, harbor_latitude, harbor_longitude);
				harborList.add(new Harbor (id,name, harbor_latitude, harbor_longitude, distance));
				c.moveToNext();
			}
		}
		c.close();
		Collections.sort(harborList, new CustomComparator());

		return harborList;

	}

	/**
	 * Sub_harbor counterpart of getPrincipalHarborAdjustmentParameters, with the same 2 by 4
	 * layout and zeros for an absent id.
	 */
	public double[][] getSubHarborAdjustmentParameters(int App_id) {
		double[][] result = new double[2][4];
		int colIndex;
		Cursor c = db.rawQuery("SELECT id,PV_h, PM_h, BM_h, BV_h,PV_t, PM_t, BM_t, BV_t FROM sub_harbor WHERE id=" + App_id, null);
		if (c.moveToFirst()) {
			colIndex = c.getColumnIndex("PV_h");
			result[0][0] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("PM_h");
			result[0][1] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("BM_h");
			result[0][2] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("BV_h");
			result[0][3] = c.getDouble(colIndex);

			colIndex = c.getColumnIndex("PV_t");
			result[1][0] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("PM_t");
			result[1][1] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("BM_t");
			result[1][2] = c.getDouble(colIndex);
			colIndex = c.getColumnIndex("BV_t");
			result[1][3] = c.getDouble(colIndex);
		}
		c.close();
		return result;
	}

	/**
	 * Reads the sub_harbor table only and returns the empty string when the id is absent.
	 */
	public String getSubHarborName(int App_id) {
		String s = "";
		int colIndex;
		Cursor c = db.rawQuery("SELECT name FROM sub_harbor WHERE id=" + App_id,null);
		if (c.moveToFirst()) {	
			colIndex = c.getColumnIndex("name");
			s = c.getString(colIndex);
		}
		c.close();
		return s;
	}

	/**
	 * Unlike getHarborCount, this closes the cursor in a finally block, so it is closed even if
	 * reading it throws.
	 */
	public int getSub_HarborCount(){
		int cnt=0;
		int colIndex;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT count(*) as mCount FROM sub_harbor",null);
			if (c.moveToFirst()) {
				colIndex = c.getColumnIndex("mCount");
				cnt = c.getInt(colIndex);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}

		}
		return cnt;
	}
	
	/**
	 * Orders harbors by ascending distance. Collections.sort is stable, so harbors at equal
	 * distances keep their cursor order.
	 */
	public class CustomComparator implements Comparator<Harbor> {
		@Override
		public int compare(Harbor harbor1, Harbor harbor2) {
			return Double.compare(harbor1.getDistance(), harbor2.getDistance());
		}
	}

	public static Context getContext(DB_Tides db_tides) {
		return db_tides.context;
	}

	public static String getTag() {
		return TAG;
	}

	/**
	 * Binds the 35 parameters in the column order of harborInsertStatement, then inserts the row
	 * and clears the bindings. A RuntimeException, such as a constraint failure on a repeated id,
	 * is logged and the row is skipped. The caller never sees the exception, and its transaction
	 * goes on.
	 */
	public void insertHarborTransac(HarborRec harbor) {
		try {
			harborInsertStatement.bindLong( 1, harbor.getId() );
			harborInsertStatement.bindString(2, harbor.getName() );
			harborInsertStatement.bindString(3, harbor.getNameSearch() );
			harborInsertStatement.bindDouble(4, harbor.getLatitude() );
			harborInsertStatement.bindDouble(5, harbor.getLongitude() );
			harborInsertStatement.bindLong( 6, harbor.getZ0() );
			harborInsertStatement.bindLong( 7, harbor.getSa_a() );
			harborInsertStatement.bindLong( 8, harbor.getQ1_a() );	 
			harborInsertStatement.bindLong( 9, harbor.getO1_a() );
			harborInsertStatement.bindLong( 10, harbor.getK1_a() );
			harborInsertStatement.bindLong( 11, harbor.getN2_a() );
			harborInsertStatement.bindLong( 12, harbor.getM2_a() );	 
			harborInsertStatement.bindLong( 13, harbor.getS2_a() );
			harborInsertStatement.bindLong( 14, harbor.getMN4_a() );
			harborInsertStatement.bindLong( 15, harbor.getM4_a() );
			harborInsertStatement.bindLong( 16, harbor.getMS4_a() );
			harborInsertStatement.bindLong( 17, harbor.getSa_p() );
			harborInsertStatement.bindLong( 18, harbor.getQ1_p() );	 
			harborInsertStatement.bindLong( 19, harbor.getO1_p() );
			harborInsertStatement.bindLong( 20, harbor.getK1_p() );
			harborInsertStatement.bindLong( 21, harbor.getN2_p() );
			harborInsertStatement.bindLong( 22, harbor.getM2_p() );
			harborInsertStatement.bindLong( 23, harbor.getS2_p() );
			harborInsertStatement.bindLong( 24, harbor.getMN4_p() );
			harborInsertStatement.bindLong( 25, harbor.getM4_p() );
			harborInsertStatement.bindLong( 26, harbor.getMS4_p() );
			harborInsertStatement.bindLong( 27, harbor.getTZ() );
			harborInsertStatement.bindDouble(28, harbor.getPV_h() );
			harborInsertStatement.bindDouble(29, harbor.getPM_h() );
			harborInsertStatement.bindDouble(30, harbor.getBM_h() );
			harborInsertStatement.bindDouble(31, harbor.getBV_h() );	
			harborInsertStatement.bindDouble(32, harbor.getPV_t() );
			harborInsertStatement.bindDouble(33, harbor.getPM_t() );
			harborInsertStatement.bindDouble(34, harbor.getBM_t() );
			harborInsertStatement.bindDouble(35, harbor.getBV_t() );
			harborInsertStatement.executeInsert();
			harborInsertStatement.clearBindings();
		}
		catch (RuntimeException exc) {
			Log.e( DB_Tides.class.getSimpleName(), "RuntimeException "+exc.getMessage() );

		}
	}
	
	/**
	 * Follows the same pattern as insertHarborTransac with the 14 parameters of
	 * subHarborInsertStatement, in its column order.
	 */
	public void insertSub_HarborTransac(Sub_HarborRec sub_harbor) {
		try {
			subHarborInsertStatement.bindLong( 1, sub_harbor.getId() );
			subHarborInsertStatement.bindString(2, sub_harbor.getName() );
			subHarborInsertStatement.bindString(3, sub_harbor.getNameSearch() );
			subHarborInsertStatement.bindLong( 4, sub_harbor.getId_principal() );
			subHarborInsertStatement.bindDouble(5, sub_harbor.getLatitude() );
			subHarborInsertStatement.bindDouble(6, sub_harbor.getLongitude() );
			subHarborInsertStatement.bindDouble(7, sub_harbor.getPV_h() );
			subHarborInsertStatement.bindDouble(8, sub_harbor.getPM_h() );
			subHarborInsertStatement.bindDouble(9, sub_harbor.getBM_h() );
			subHarborInsertStatement.bindDouble(10, sub_harbor.getBV_h() );	
			subHarborInsertStatement.bindDouble(11, sub_harbor.getPV_t() );
			subHarborInsertStatement.bindDouble(12, sub_harbor.getPM_t() );
			subHarborInsertStatement.bindDouble(13, sub_harbor.getBM_t() );
			subHarborInsertStatement.bindDouble(14, sub_harbor.getBV_t() );
			subHarborInsertStatement.executeInsert();
			subHarborInsertStatement.clearBindings();
		}
		catch (RuntimeException exc) {
			Log.e( DB_Tides.class.getSimpleName(), "RuntimeException "+exc.getMessage() );
		}
	}
	
	
	
	/**
	 * isOpen and mIsOpen report the same state, one as a boolean and the other as 1 or 0.
	 */
	public boolean isOpen() {
		if (db.isOpen())return true;
		return false; 
	}

	/**
	 * Must be paired with mCommitTransaction on the same thread; the import tasks wrap all of
	 * their inserts between the two calls.
	 */
	public void mBeginTransaction() {
		db.beginTransaction();		
	}

	/**
	 * Marks the transaction successful before ending it, so everything since mBeginTransaction is
	 * written; without setTransactionSuccessful, endTransaction would roll the work back.
	 */
	public void mCommitTransaction() {
	    db.setTransactionSuccessful();
	    db.endTransaction();		
	}

	public int mIsOpen() {
		if (db.isOpen()) return 1;
		return 0; 
	}
	/**
	 * Reopens through the shared helper after close(), which replaces the static handle for every
	 * instance.
	 */
	public void mOpenDb() {
		db = openHelper.getWritableDatabase();
	}
	
	/**
	 * @return the verbose flag of the given instance
	 */
	public static boolean isVerbose(DB_Tides db_tides) {
		return db_tides.verbose;
	}
	
}
