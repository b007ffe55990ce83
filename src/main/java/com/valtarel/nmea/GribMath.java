/*
 * Loads the wind GRIB file and, when enabled, the ocean-current GRIB file named in shared
 * preferences, each on its own AsyncTask, then answers point queries for a given time. Record ids
 * and the bracketing earlier and later times come from the static wind and current databases,
 * keyed by "ugrd"/"vgrd" for wind and "uogrd"/"vogrd" for current. The loaded GribFile objects
 * only supply records by those ids. Until a loader has stored its file, getWindGrib and
 * getCurrentGrib return a four-element array of zeros. The file fields are written on the loader's
 * background thread and read by the query methods.
 */
package com.valtarel.nmea;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.Current;
import com.valtarel.paid.DB_current;
import com.valtarel.paid.DB_wind;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.Wind;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.NoValidGribException;
import net.sourceforge.jgrib.NotSupportedException;

public class GribMath {

	private final static String TAG = GribMath.class.getSimpleName();


	private String windGribFileName;
	private String currentGribFileName;
	/**
	 * Only gates the debug log lines in the loaders' onPostExecute.
	 */
	private boolean verbose = false;
	/**
	 * Null until CurrentFileLoader finishes, and also when loading fails; getCurrentGrib returns
	 * zeros while it is null.
	 */
	private GribFile currentGribFile;
	/**
	 * Null until WindFileLoader finishes, and also when loading fails; getWindGrib returns zeros
	 * while it is null.
	 */
	private GribFile windGribFile;
	private Context context;
	/**
	 * Read once in the constructor, so a later change of the preference takes effect only in a new
	 * GribMath.
	 */
	private boolean gribCurrentEnabled;
	private SharedPreferences preferences;
	/**
	 * Passed through unchanged as the last argument of Wind.getWind.
	 */
	private boolean isVr;

	/**
	 * Static, so every GribMath instance shares one wind database and one current database.
	 */
	public static DB_wind windDb = new DB_wind(false);
	public static DB_current currentDb = new DB_current(false);

	/**
	 * Reads all preferences once, then starts the file loads, and returns before either load is
	 * done.
	 */
	public GribMath() {

		context = SailGribApp.getAppContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		gribCurrentEnabled = preferences.getBoolean("grib_current", false);
      	isVr = preferences.getBoolean("is_vr", false);

		try {
			// The wind preference holds a full path, while the current path on the next branch is
			// built from the directory preference.
			windGribFileName = preferences.getString("wind_gribfile_name", "");

			if (!(new File(windGribFileName).exists())) {
				Log.w(TAG, "Wind grib file does not exist: " + this.windGribFileName);
			} else {
				// A missing file only logs a warning and leaves windGribFile null, which makes the
				// wind queries return zeros.
				new WindFileLoader().execute(windGribFileName);
			}
		} catch(Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}

		// When current is disabled, currentGribFileName and currentGribFile both stay null.
		if (gribCurrentEnabled) {
			// Path is the GRIB folder (external storage + directory preference, default "Download") + current file name.
			currentGribFileName = SailGribApp.getExternalStoragePath().getAbsolutePath() + "/" + preferences.getString("my_grib_directory", "Download") + "/" + preferences.getString("grib_current_file", "");


			if (!(new File(currentGribFileName).exists())) {
				Log.w(TAG, "Current grib file does not exist: " + this.currentGribFileName);
			} else {
				new CurrentFileLoader().execute(currentGribFileName);
			}
		}
	}

	/**
	 * Parses the wind file off the UI thread and stores it in windGribFile; the String result is
	 * always null and unused.
	 */
	private class WindFileLoader extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... paths) {
			try {
				// readGribFile returns null on parse or memory failure, so the field can end up
				// null even after the task runs.
				windGribFile = readGribFile(paths[0]);
			} catch(Exception e) {
				Log.e(TAG, "" + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {

			// Runs on the UI thread after doInBackground has assigned the field.
			if (verbose)
				Log.d(TAG, "Read wind grib file in GribMath: " + windGribFileName);
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

	/**
	 * Same pattern as WindFileLoader, but it fills currentGribFile.
	 */
	private class CurrentFileLoader extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... paths) {
			try {
				currentGribFile = readGribFile(paths[0]);
			} catch(Exception e) {
				Log.e(TAG, "" + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {

			if (verbose)
				Log.d(TAG, "Read current grib file in GribMath: " + currentGribFileName);
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

	/**
	 * Brackets gribtime with the previous and next current times, fetches the u and v records at
	 * both times, and lets Current.getCurrent interpolate. For example, with stored times 1000 and
	 * 4000 and a gribtime of 2500, tmin is 1000 and tmax is 4000. It returns zeros when the file
	 * is not loaded, when current is disabled, when a bracket time is missing, or when any
	 * exception occurs.
	 */
	public double[] getCurrentGrib(double lat, double lon, long gribtime) {
		double[] data = new double[]{0, 0, 0, 0};

		if (currentGribFile == null)
			return data;

			try {
				if (gribCurrentEnabled) {
					long tmin = getPrevGribTime(gribtime, "uogrd");
					long tmax = getNextGribTime(gribtime, "uogrd");

                    // With a two-record file there may be no later time step; tmax is then set to
                    // tmin so both brackets use the same step and the query does not give up.
                    if (currentGribFile.getRecordCount() == 2 && tmax == 0)
                        tmax = tmin;

					// A time of 0 is the not-found value from getPrevGribTime and getNextGribTime.
					if (tmin > 0 && tmax > 0) {

						GribRecord grib1u = getGribRecord(currentGribFile, tmin, "uogrd");
						GribRecord grib1v = getGribRecord(currentGribFile, tmin, "vogrd");
						GribRecord grib2u = getGribRecord(currentGribFile, tmax, "uogrd");
						GribRecord grib2v = getGribRecord(currentGribFile, tmax, "vogrd");

						// The records may still be null here, because this path checks times, not
						// records; any exception from the call is caught below and yields zeros.
						data = Current.getCurrent(currentGribFileName, lat, lon, gribtime, tmin, tmax, grib1u, grib1v, grib2u, grib2v);

					}
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
			}
		return data;
	}

	/**
	 * Looks up the record id for datetime and parameter in the matching database, then reads that
	 * record from gribFile. Only "uogrd" and "vogrd" use the current database, and every other id
	 * uses the wind database. It returns null when the database is absent, no row matches, or the
	 * read fails.
	 */
	public GribRecord getGribRecord(GribFile gribFile, long datetime, String records_id) {

		GribRecord gribRecord = null;
		int id = 0;
		Cursor records;

		if (records_id.equals("uogrd") || records_id.equals("vogrd")) {
			if (currentDb == null)
				return null;
			records = currentDb.getRecordIdForTypeDatetimenr(datetime, records_id);
		} else {
			if (windDb == null)
				return null;
			records = windDb.getRecordIdForTypeDatetimenr(datetime, records_id);
		}

		if (records.moveToFirst()) {
			// Only the first matching row is used; any further rows for the same time and
			// parameter are ignored.
			id = records.getInt(records.getColumnIndex("id"));
		}
		// The cursor is closed before the file is read, so the database handle is released even if
		// the read fails.
		records.close();

		// An id of 0 cannot be told apart from no row, and both give null.
		if (id == 0) {
			return null;
		}

		try {
			gribRecord = gribFile.getRecord(id);
		} catch (NoSuchElementException e) {
			Log.e(TAG, "NoSuchElementException: " + e.getMessage(), e);
		}catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage(), e);
		}catch (NoValidGribException e) {
			Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
		} catch (NotSupportedException e) {
			Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);
		} catch (NullPointerException e) {
			Log.e(TAG, "NullPointerException: " + e.getMessage(), e);
		} catch(OutOfMemoryError e) {
			// OutOfMemoryError is caught like the exceptions, so a record too large to decode
			// yields null instead of ending the app.
			Log.e(TAG, "OutOfMemoryError: " + e.getMessage(), e);
			return null;
		}

		return gribRecord;
	}

	/**
	 * @return next grib time for given time
	 */
	public long getNextGribTime(long timestamp, String records_id) {

		// Each pair is queried by its u name, so the u and v components are taken to share the
		// same time steps; a result of 0 means no later time.
		Cursor c = null;
		long nextgribtime = 0;

		if (records_id.equals("ugrd") || records_id.equals("vgrd")) {
			if (windDb == null)
				return 0;
			c = windDb.getNextGribTimeforDateTime(timestamp, "ugrd");
		}else if (records_id.equals("uogrd") || records_id.equals("vogrd")) {
			if (currentDb == null)
				return 0;
			c = currentDb.getNextGribTimeforDateTime(timestamp, "uogrd");
		}

		if (c.moveToFirst()) {
			nextgribtime = c.getLong(c.getColumnIndex("nextgribtime"));
		}

		c.close();

		return nextgribtime;
	}

	/**
	 * @return previous grib time for given time
	 */
	public long getPrevGribTime(long timestamp, String records_id) {

		// Unlike getNextGribTime, the wind branch handles every non-current id and passes
		// records_id through unchanged.
		Cursor c = null;
		long prevgribtime = 0;

		if (records_id.equals("uogrd") || records_id.equals("vogrd")) {
			if (currentDb == null)
				return 0;
			c = currentDb.getPreviousGribTimeforDateTime(timestamp, "uogrd");
		} else {
			if (windDb == null)
				return 0;
			c = windDb.getPreviousGribTimeforDateTime(timestamp, records_id);
		}

		if (c.moveToFirst()) {
			prevgribtime = c.getLong(c.getColumnIndex("prevgribtime"));
		}

		c.close();

		return prevgribtime;
	}

	/**
	 * Unlike getCurrentGrib, this path ignores any enabled flag and does not check the times; it
	 * requires all four records to be non-null before calling Wind.getWind.
	 */
	public double[] getWindGrib(double lat, double lon, long gribtime) {
		double[] data = new double[]{0, 0, 0, 0};

		if (windGribFile == null)
			return data;

		try {
			long tmin = getPrevGribTime(gribtime, "ugrd");
			long tmax = getNextGribTime(gribtime, "ugrd");

			GribRecord grib1u = getGribRecord(windGribFile, tmin, "ugrd");
			GribRecord grib1v = getGribRecord(windGribFile, tmin, "vgrd");
			GribRecord grib2u = getGribRecord(windGribFile, tmax, "ugrd");
			GribRecord grib2v = getGribRecord(windGribFile, tmax, "vgrd");

			if (grib1u != null && grib1v != null && grib2u != null && grib2v != null)
				data = Wind.getWind(lat, lon, gribtime, tmin, tmax, grib1u, grib1v, grib2u, grib2v, 100.0, isVr);

		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}

		return data;
	}

	/**
	 * Moves the grid's corner longitudes and the point's longitude into one notation, then tests
	 * inclusively against the box. Each branch covers one way the corners can straddle 0° or 180°.
	 * Latitude is compared as given.
	 */
	public boolean isGeoPointInGribFile(double lat, double lon, GribRecord grib) {
		double lat1 = grib.getGDS().getGridLat1();
		double lat2 = grib.getGDS().getGridLat2();
		double lon1 = grib.getGDS().getGridLon1();
		double lon2 = grib.getGDS().getGridLon2();

		// 49°N 175°E to 49°N 80°W => 49°N 175°E to 49°N 280°E
		if (lon1 > 0 && lon2 < 0) {
			lon2 += 360;
			if (lon < 0)
				lon += 360;
		}

		// grid crossing 180° in 0..360 notation: move western longitudes into 0..360
		if (lon1 < 180 && lon2 > 180 && lon < 0)
			lon += 360;



		// A grid from 350° to 10° becomes -10..10, so a point at -5 falls inside.
		if (lon1 > 180 && lon2 < 180) {
			lon1 = lon1-360;
		}

		// A grid from 200° to 260° becomes -160..-100 to match a western point such as -120.
		if (lon1 > 180 && lon2 > 180 && lon < 0) {
			lon1 = lon1-360;
			lon2 = lon2-360;
		}

		// A grid from 350° to 370° keeps its corners, and a point at 5° becomes 365°, which falls
		// inside.
		if (lon1 < 360 && lon2 > 360) {
			if (lon < 360)
				lon += 360;
		}

		// min and max let the corners come in either order.
		if (lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2)
				&& lon >= Math.min(lon1, lon2) && lon <= Math.max(lon1, lon2)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns null on IO, format, unsupported-feature or memory failures; other runtime exceptions
	 * reach the caller, and both loaders catch them.
	 */
	public GribFile readGribFile(String gribFileName) {
		GribFile gribFile = null;
		try {
			gribFile = new GribFile(gribFileName);
			Log.v(TAG, " Loaded grib file " + gribFileName);
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage(), e);
		} catch (NotSupportedException e) {
			Log.e(TAG, "NotSupportedException: " + e.getMessage(), e);
		}catch (NoValidGribException e) {
			Log.e(TAG, "NoValidGribException: " + e.getMessage(), e);
		} catch(OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError: " + e.getMessage(), e);
			return null;
		}

		return gribFile;
	}

	/**
	 * Asks only the wind database; it logs a warning and returns false when that database is null.
	 */
	public boolean isTypeIn(String type) {
		if (windDb != null)
			return windDb.isTypeIn(type);
		else
			Log.w(TAG, "db== null ");
			return false;
	}

}
