/*
 * Checks for a network when constructed and, if one is present, runs a background task that saves
 * the chart's URL to a file in the Download folder under the app's external storage path. The task
 * reports progress to the second progress bar and shows throttled toasts. When it finishes without
 * being cancelled, it stores the chart's root file name and saved path in default shared
 * preferences, records the path in the weather chart database, and opens ViewWeatherChartActivity
 * from the parent activity. The activity passed in must contain both progress bars, because the
 * task's callbacks on the UI thread use them.
 */
package com.valtarel.weather_charts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Downloads a weather chart file and opens it for viewing
 *
 */
public class WeatherChartDownload {

	public Logger logger = Logger.getLogger(WeatherChartDownload.class);
	
	private static final String TAG = WeatherChartDownload.class.getSimpleName();
	private Context context;
	private String fileName;
	private Activity parent;
	
	/**
	 * When true, verbose download traces go to logcat.
	 */
	private boolean debug = false;

	private final DB_weather_charts database = new DB_weather_charts(false);

	private Toast toast;

	private WeatherChart chart;

	private ProgressBar progressBar, progressBar2;

	private SharedPreferences preferences;
	
	/**
	 * Timeouts in milliseconds: 10 seconds to connect and 2 minutes between reads, so a stalled
	 * transfer fails with an IOException and cancels the task.
	 */
	private final int connectTimeout = 10000;
	private final int readTimeout = 120000;

	
	/**
	 * Subfolder of the external storage path where every downloaded chart is written.
	 */
	private final String downloadName = "Download";

	/**
	 * Filled by doInBackground from chart.getUrl().
	 */
	String url;

	/**
	 * Construction starts the download at once, so callers do not call anything else to begin it.
	 */
	public WeatherChartDownload(Activity activity, Context Context,
			WeatherChart chart, String fileName) {
		setParent(activity);
		context = Context;
		this.chart = chart;
		this.fileName = fileName;
		preferences = PreferenceManager.getDefaultSharedPreferences(Context);
		progressBar = (ProgressBar) activity.findViewById(R.id.progressBarDownload);
		progressBar2 = (ProgressBar) activity
				.findViewById(R.id.progressBarDownload2);
		
		// isOnline reads the context field, so it must already be assigned before this check.
		if (isOnline()) {
			new ConnectToOtherGribServer().execute();
		} else {
			toast =  Toast.makeText(Context, Context.getString(R.string.gc_gribrequestpost_no_network), Toast.LENGTH_LONG);
			toast.show();

		}

		if (debug)
			Log.v("othergr", "mURL:" + url);

	}

	/**
	 * Downloads on a background thread and passes the saved file path to onPostExecute, or to
	 * onCancelled if cancel(true) was called during the download.
	 */
	public class ConnectToOtherGribServer extends AsyncTask<String, String, String> {
		/**
		 * Time of the last size toast, used to show that toast at most once every 2 seconds.
		 */
		long lastToastTime = 0;
		/**
		 * Content length in whole kilobytes. For example, 2,560,000 bytes gives 2500. An unknown
		 * length of -1 gives 0 through integer division.
		 */
		int sizeKb;
		
		@Override
		public String doInBackground(String... arg0) {

			String downloadFileName = SailGribApp.getExternalStoragePath()+"/"+downloadName+"/"+fileName;
			
			// Create a URL for the desired page
			URL myUrl;
			
			HttpURLConnection conn = null;
			
			try {
				url = chart.getUrl();
						
				myUrl = new URL(url);
				// Wraps the connection so Firebase Performance Monitoring records the request; the
				// wrapped object is still used as an HttpURLConnection.
				conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(myUrl.openConnection());
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);

				
				// Only a 200 response writes the file; any other code cancels the task.
				if (conn.getResponseCode() != 200) {
					this.cancel(true);
				} else {
					

					// A value of 0 sets the bar to zero without triggering a toast, because
					// onProgressUpdate skips toasts for 0.
					publishProgress(0 + "");
					
					
					try (FileOutputStream fos = new FileOutputStream(new File(downloadFileName));
						 InputStream is = conn.getInputStream()) {
					// This is -1 when the server sends no length; the check below then skips the
					// percentage updates.
					long fileSize = conn.getContentLength();
					sizeKb = (int)(fileSize/1024);
				
					publishProgress(sizeKb+"");

					byte[] buffer = new byte[1024];
					int readSize = 0;
					long total = 0;

					while ((readSize = is.read(buffer)) > 0) {
						total += readSize; // total = total + readSize
						// The multiplication is done in long before dividing. For example, 512,000
						// of 2,048,000 bytes gives 25.
						if (fileSize > 0) publishProgress(Integer.valueOf((int) ((total * 100) / fileSize))+"");
						if (debug)
							Log.v("othergr", "dowloading file:" + (int) ((total * 100) / fileSize) + "% done");
						fos.write(buffer, 0, readSize);
					}
					}


				}

			} catch (MalformedURLException mue) {
				Log.e(TAG, "MalformedURLException: " + mue.getMessage(), mue);
				logger.error("ConnectToOtherGribServer doInBackground MalformedURLException: "
						+ mue.getMessage());
				this.cancel(true);
			} catch (IOException ioe) {
				Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
				logger.error("ConnectToOtherGribServer doInBackground IOException: "
						+ ioe.getMessage());
				this.cancel(true);
			}

			
			// Reached after success and after either caught exception, so the connection is
			// released in every handled case. The path is returned even when the task was
			// cancelled.
			if (conn != null)
				conn.disconnect();
			return downloadFileName;

		}

		@Override
		public void onCancelled(String result) {
			progressBar2.setVisibility(View.GONE);

			if (toast != null)
				toast.cancel();

			if (debug)
				Log.v(TAG, "Download task was canceled");

		}

		@Override
		public void onPostExecute(String result) {
			try {
				progressBar2.setVisibility(View.GONE);
				if (toast != null)
					toast.cancel();
			} catch (NullPointerException e) {
				Log.e(TAG, "IOException: " + e.getMessage(), e);
				logger.error("ConnectToOtherGribServer onPostExecute IOException: "
						+ e.getMessage());
			}

			
			if (result.equals("400")) {
				Toast.makeText(
						context,
						context.getString(R.string.gc_gribrequestpost_downloading),
						Toast.LENGTH_LONG).show();

			} else if (result.equals("401")) {
				Toast.makeText(
						context,
						context.getString(R.string.gc_gribrequestpost_autentication_failed),
						Toast.LENGTH_LONG).show();
			} else if (result.equals("403")) {
				Toast.makeText(
						context,
						context.getString(R.string.gc_gribrequestpost_invalid_email),
						Toast.LENGTH_LONG).show();
			} else if (result.equals("415")) {
				Toast.makeText(
						context,
						context.getString(R.string.gc_gribrequestpost_unvailabe_model),
						Toast.LENGTH_LONG).show();
			

			} else if (result.equals("444")) {
				Toast.makeText(
						context,
						context.getString(R.string.gc_gribrequestpost_cannot_execute),
						Toast.LENGTH_LONG).show();

			} else {

				// commit writes synchronously, so both keys are stored before the viewer activity
				// is started.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("weather_chart_root_file_name",
						chart.getFile_name());

				editor.putString("weather_chart_path", result);

				editor.commit();

				database.insertWeatherChartFile(result);
				if (toast != null)
					toast.cancel();

				Intent myIntent = new Intent(parent,
						ViewWeatherChartActivity.class);
				// Request code 1 identifies this launch in the parent's onActivityResult.
				parent.startActivityForResult(myIntent, 1);

			}
			
		}

		@Override
		public void onProgressUpdate(String... values) {
			
			long currentTime = System.currentTimeMillis();
			
			// The bar is looked up again from the parent on every update.
			progressBar2 = (ProgressBar) parent.findViewById(R.id.progressBarDownload2);
			
			// For example, updates at 1000 ms and 2500 ms show only the first toast, because 1500
			// ms is not more than 2000 ms.
			if ((currentTime-lastToastTime>2000) && Integer.parseInt(values[0])!=0){
				String text = context.getString(R.string.gc_gribrequestpost_downloading) + fileName + " / ";
				text =  text + sizeKb + " kb";
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				lastToastTime = currentTime;
			}
			
			progressBar2.setProgress(Integer.parseInt(values[0]));
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Hides the other download bar so that only this task's bar is shown.
			progressBar.setVisibility(View.GONE);
			progressBar2.setVisibility(View.VISIBLE);
		}

	}

	public boolean isOnline() {

		ConnectivityManager connMgr = (ConnectivityManager) (context
				.getSystemService(Context.CONNECTIVITY_SERVICE));

		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline here.
		return (connMgr.getActiveNetworkInfo() != null && connMgr
				.getActiveNetworkInfo().isConnectedOrConnecting());
	}

	
	
	public void setParent(Activity parent) {
		this.parent = parent;
	}

	public Activity getParent() {
		return parent;
	}
}
