/*
 * Exports a finished routing in two phases. The background step increments the run count and, when
 * the is_vr preference is set, writes the VRTools file. onPostExecute then writes the KML, GPX and
 * Excel files on the UI thread and registers the KML. Every output shares the one UTC stamp taken
 * at construction.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.vr.VRTools;
import com.valtarel.weather_routing.RoutingRun;
import com.valtarel.weather_routing.util.RoutingCounter;
import com.valtarel.weather_routing.util.RoutingTools;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Exports a computed routing: the routing KML (added to loaded_routing_files, which the map's
 * routing choices and ShowRoutingActivity read), the GPX route and the Excel sheets; in VR mode
 * also the VRTools file. Counts the routings run in routing_counter.txt.
 */
public class ExportTask extends AsyncTask<String, String, String> {
	public static final String TAG = "ExportTask";
	public static final String COUNTER_FILE = "routing_counter.txt";
	public static Logger logger = Logger.getLogger(ExportTask.class);

	public Activity activity;
	public RoutingRun routingRun;
	public SharedPreferences prefs;
	public String dateStr;
	public String kmlFileName;
	/**
	 * Optional; when it is set, its position file goes to VRTools and its draw() runs after the
	 * export.
	 */
	public RoutingTask routingTask;

	public ExportTask(Activity activity, RoutingRun routingRun) {
		this.activity = activity;
		this.routingRun = routingRun;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateStr = format.format(new Date());
	}

	@Override
	public String doInBackground(String... params) {
		// Adds one to the stored count for each routing exported.
		RoutingCounter.writeFileCounterToInternalStorage(COUNTER_FILE, RoutingCounter.readFileCounterFromInternalStorage(COUNTER_FILE) + 1);
		if (prefs.getBoolean("is_vr", false)) {
			try {
				new VRTools(routingRun, routingTask != null ? routingTask.positionFile : null).writeVRToolsFile("wr_" + dateStr + ".txt");
			} catch (IOException e) {
				// A failed VRTools write is logged to both logcat and log4j, and the export still
				// goes on to onPostExecute.
				Log.e(TAG, "IOException: " + e.getMessage(), e);
				logger.error("ExportTask writeVRToolsFile IOException: " + e.getMessage());
			}
		}
		return null;
	}

	// the writers show their toasts, so they run on the UI thread
	@Override
	public void onPostExecute(String result) {
		kmlFileName = RoutingTools.WriteRoutingKMLFile(routingRun, dateStr);
		RoutingTools.WriteRouteGPXFile(routingRun, dateStr);
		RoutingTools.WriteRouteExcelFile(routingRun, dateStr);
		if (kmlFileName.length() > 0) {
			String loaded = prefs.getString("loaded_routing_files", "");
			// Skipped for an empty name. Appends to the comma-separated list with no leading comma
			// when the list is empty, and makes this KML the current routing_file; commit() writes
			// synchronously.
			prefs.edit().putString("loaded_routing_files", loaded.length() > 0 ? loaded + "," + kmlFileName : kmlFileName)
					.putString("routing_file", kmlFileName).commit();
		}
		if (routingTask != null) routingTask.draw();
	}
}
