/*
 * Downloads a GRIB file from a URL into a folder under external storage, showing progress on the
 * parent activity with two progress bars and toasts. The constructor does all the work: it shows
 * the first bar, checks connectivity, and starts one of two AsyncTasks depending on the URL. Each
 * task downloads in doInBackground and sends values through publishProgress to onProgressUpdate on
 * the UI thread. onPostExecute then turns the result string into an error toast or into preference
 * entries. The bars, preferences, URL and file name are fields of the outer instance that both
 * tasks share.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class Other_GribDownload {

	private static final String TAG = Other_GribDownload.class.getSimpleName();
	private Activity parent;
	private Context context;
	private Logger logger = Logger.getLogger(Other_GribDownload.class);
	private String url;
	private String fileName;
	private SharedPreferences preferences;
	private boolean debug = false;
	private final int connectTimeout = 10000; //10 secondes
	private final int readTimeout = 1000*120; //2 minutes
	/**
	 * Used when the "my_grib_directory" preference is missing or set to an empty string.
	 */
	private final String defaultDirectory = "Download";
	private ProgressBar progressBar;
	private ProgressBar progressBar2;

	public Other_GribDownload(Activity activity, Context context, String url, String fileName) {
		super();
		// parent must be assigned before the findViewById call below, which reads the field.
		this.setParent(activity);
		this.context = context;
		this.url = url;
		this.fileName = fileName;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);


		// The parent layout must hold progressBarDownload. It stays visible until the first
		// progress update, the end or a cancellation hides it.
		progressBar = (ProgressBar) parent.findViewById(R.id.progressBarDownload);
		progressBar.setVisibility(View.VISIBLE);
		// When offline, no task is started: the bar is hidden again and a toast is shown instead.
		if (isOnline()) {
			// URLs containing "weatherpal" use the plain GET task; any other URL uses
			// PostDownloadTask, which also writes the URL into the request body.
			if (url.contains("weatherpal"))
				new GetDownloadTask().execute();
			else new PostDownloadTask().execute();
		}else {
			progressBar.setVisibility(View.GONE);
			Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_no_network), Toast.LENGTH_LONG).show();
		}
		
		if (debug) Log.v("othergr", "mURL:"+ url);
	}

	/**
	 * sizeKb and lastToastTime belong to one task run, so each download starts its toast throttle
	 * from zero.
	 */
	private class GetDownloadTask extends AsyncTask<String, String, String> {
		private int sizeKb;
		private long lastToastTime = 0;
		@Override
		protected String doInBackground(String... arg0) {

			// On success the file name is returned, otherwise the error code
			String errorReturn = fileName;
			String fileToWriteName = fileName;
			String myGribDirectory = preferences.getString("my_grib_directory", defaultDirectory);
			if (myGribDirectory.length() == 0) {
				myGribDirectory = defaultDirectory;			}
			// For example, storage path "/sdcard", directory "Download" and name "a.grb" give
			// "/sdcard/Download/a.grb".
			String fileToWritePath = SailGribApp.getExternalStoragePath() + "/" + myGribDirectory + "/"+ fileToWriteName;

			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(Other_GribDownload.this.url);
				// The connection is wrapped by Firebase Performance so the request is recorded by
				// its network monitoring.
				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(connectTimeout); //set timeout to 10 seconds
				urlConnection.setReadTimeout(readTimeout);

				urlConnection.connect();

				int responseCode = urlConnection.getResponseCode();
				switch (responseCode) {
				case 200: // All right!
					// Publishing "0" first makes onProgressUpdate hide the first bar and show
					// progressBarDownload2 before any bytes arrive.
					publishProgress("0");
					File file2Write = new File(fileToWritePath);
					FileOutputStream downloadedFile = new FileOutputStream(file2Write);
					InputStream serverResponse = null;
					try {
					serverResponse = urlConnection.getInputStream();

					byte[] buffer = new byte[1024];
					int readed;
					long total =  0;
					// getContentLength gives -1 when the server sends no length; sizeKb is then 0
					// and the loop publishes no percentages.
					long fileLength = urlConnection.getContentLength();
					sizeKb = (int)(fileLength/1024);
					publishProgress(""+sizeKb);
					while ((readed = serverResponse.read(buffer)) > 0) {
						total += readed;
						if (fileLength > 0)
							publishProgress("" + (int) ((total * 100) / fileLength));
						downloadedFile.write(buffer, 0, readed);
					}
					} finally {
						downloadedFile.close();
						if (serverResponse != null) serverResponse.close();
					}
					break;
				case 400: // Bad parameters
					errorReturn = "400";
					break;
				case 401: // Unauthorized
					errorReturn = "401";
					break;
				case 403: // Forbidden
					errorReturn = "403";
					break;
				case 405:	// Handled as 405
					errorReturn = "405";
					break;
				case 415: // Unavailable Model
					errorReturn = "415";
					break;
				case 444: // Can't execute the file
					errorReturn = "444";
					break;
				case 500: // Server error
					errorReturn = "500";
					break;

				// A status not listed here returns its code as the result, which onPostExecute
				// does not treat as success.
				default:
					errorReturn = "" + responseCode;
					break;
				}

			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
				logger.error("ConnectToOtherGribServer doInBackground MalformedURLException: " + e.getMessage());
				// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no
				// result toast or preference is written.
				cancel(true);
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.getMessage(), e);
				logger.error("ConnectToOtherGribServer doInBackground IOException: " + e.getMessage());
				cancel(true);
			} 
			// Runs after the catches, so the connection is released on success, on an error status
			// and on an exception.
			if (urlConnection != null) urlConnection.disconnect();
			if (debug) Log.v(TAG, "Disconnected from grib server");

			return errorReturn;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		};

		@Override
		protected void onProgressUpdate(String... values) {
			long currentTime = System.currentTimeMillis();

			// progressBar2 is only looked up here, so it stays null when no progress was ever
			// published, for example on a non-200 status.
			progressBar2 = (ProgressBar) parent.findViewById(R.id.progressBarDownload2);
			// A percentage can also be 0. With a file over 102,400 bytes, the first 1024-byte
			// chunk gives 102400 / fileLength = 0, which just repeats the swap.
			if (Integer.parseInt(values[0]) == 0) {
				progressBar.setVisibility(View.GONE);
				progressBar2.setVisibility(View.VISIBLE);
			}
			// Calling Toast too often is a bad idea
			if( ((currentTime - lastToastTime) > 2000) && ((Integer.parseInt(values[0])) != 0)) {
				String toastMsg = context.getString(R.string.gc_gribrequestpost_downloading) + fileName + " / ";
				toastMsg += sizeKb + " kb";
				Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
				lastToastTime = currentTime;
			}
			// Every value is an integer string from doInBackground, so parseInt does not fail
			// here.
			progressBar2.setProgress(Integer.parseInt(values[0]));
		};

		@Override
		protected void onCancelled(String result) {

			// Both bars are hidden; progressBar2 is null when no progress was published.
			progressBar.setVisibility(View.GONE);
			if (progressBar2 != null) progressBar2.setVisibility(View.GONE);
			if (debug) Log.v(TAG, "Download task was canceled");
		}

		@Override
		protected void onPostExecute(String errorNumber) {
			progressBar.setVisibility(View.GONE);
			try {
				// progressBar2 is null when the server answered with an error status, because no
				// progress was published; the NullPointerException is caught and logged.
				progressBar2.setVisibility(View.GONE);
			} catch (NullPointerException e) {
				Log.e(TAG, "IOException: " + e.getMessage(), e);
				logger.error("ConnectToOtherGribServer onPostExecute IOException: " + e.getMessage());
			}
			// Results are compared as exact strings. Only the expected file name is taken as
			// success, so a file name must not equal one of these codes.
			if (errorNumber.equals("400")) { // Bad parameters
				Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
			} else if (errorNumber.equals("401")) {
				// Autentication failed
				Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_autentication_failed), Toast.LENGTH_LONG).show();
			} else if (errorNumber.equals("403")) {
				// Invalid email
				Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_invalid_email), Toast.LENGTH_LONG).show();
			} else if (errorNumber.equals("415")) {
				Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_unvailabe_model), Toast.LENGTH_LONG).show();
			} else if (errorNumber.equals("444")) {
				// Cannot execute the file
				Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
			} else if (errorNumber.equals(fileName)) {
				//Open GC grib file manager
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("open_gc_grib_file", true);
				editor.putString("gc_grib_file_name", errorNumber);
				editor.commit();
			}

		};
	}

	/**
	 * Same download, progress and result handling as GetDownloadTask. It differs in the request:
	 * output is enabled and the full URL string is written as the request body before the response
	 * code is read.
	 */
	class PostDownloadTask extends AsyncTask<String, String, String> {
		private int sizeKb;
		private long lastToastTime = 0;
		@Override
		protected String doInBackground(String... arg0) {

			String fileToWriteName = fileName;
			String myGribDirectory = preferences.getString("my_grib_directory", defaultDirectory);
			if (myGribDirectory.length() == 0) {
				myGribDirectory = defaultDirectory;			}
			String fileToWritePath = SailGribApp.getExternalStoragePath() + "/" + myGribDirectory + "/"+ fileToWriteName;
			HttpURLConnection connexion = null;
			OutputStreamWriter wr = null;
			// On success the file name is returned, otherwise the error code
			String errorReturn = fileName;

			try {
				//Create connection
				URL url = new URL(Other_GribDownload.this.url);
				connexion = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				connexion.setRequestMethod("GET");
				connexion.setDoOutput(true);
				// The same values as the connectTimeout and readTimeout fields, written as
				// literals.
				connexion.setConnectTimeout(10000); //10 seconds
				connexion.setReadTimeout(1000*120); //2 minutes

				//Send request
				wr = new OutputStreamWriter(connexion.getOutputStream());
				// The body is the URL string itself and is flushed before getResponseCode sends
				// the request.
				wr.write(Other_GribDownload.this.url);
				wr.flush();

				//Get server response, if 200 == everything is alright, download the file
				int responseCode = connexion.getResponseCode();
				switch (responseCode) {
				case 200: // All right!
					// As in the GET task, "0" switches from the first bar to progressBarDownload2.
					publishProgress("0");
					File file2Write = new File(fileToWritePath);
					FileOutputStream downloadedFile = new FileOutputStream(file2Write);
					InputStream serverResponse = null;
					try {
					serverResponse = connexion.getInputStream();

					byte[] buffer = new byte[1024];
					int readed;
					long total =  0;
					long fileLength = connexion.getContentLength();
					sizeKb = (int)(fileLength/1024);
					publishProgress(""+sizeKb);
					
					while ((readed = serverResponse.read(buffer)) > 0) {
						total += readed;
						if (fileLength > 0)
							publishProgress("" + (int) ((total * 100) / fileLength));
						if (debug) Log.v("othergr","dowloading file:" + (int) ((total * 100) / fileLength)+"% done");
						downloadedFile.write(buffer, 0, readed);
						
					}
					} finally {
						downloadedFile.close();
						if (serverResponse != null) serverResponse.close();
					}
					break;
				case 400: // Bad parameters
					errorReturn = "400";
					break;
				case 401: // Unauthorized
					errorReturn = "401";
					break;
				case 403: // Forbidden
					errorReturn = "403";
					break;
				case 415: // Unavailable Model
					errorReturn = "415";
					break;
				case 444: // Can't execute the file
					errorReturn = "444";
					break;
				case 500: // Server error
					errorReturn = "500";
					break;
				default:
					errorReturn = "" + responseCode;
					break;
				}

			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
				logger.error("ConnectToOtherGribServer doInBackground MalformedURLException: " + e.getMessage());
				cancel(true);
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.getMessage(), e);
				logger.error("ConnectToOtherGribServer doInBackground IOException: " + e.getMessage());
				cancel(true);
			} 
			finally {
				// wr is null when the failure happened before getOutputStream; the resulting
				// exception is caught here, logged, and the task is cancelled.
				try {
					wr.close();
				}catch (Exception e) {
					Log.e(TAG, "Exception",e);
					cancel(true);
				}
			}
			// Reached on every path after the finally block, so the connection is disconnected
			// once.
			if (connexion != null) connexion.disconnect();
			if (debug) Log.v(TAG, "Disconnected from grib server");

			return errorReturn;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		};

		@Override
		protected void onProgressUpdate(String... values) {
			long currentTime = System.currentTimeMillis();

			// As in the GET task, progressBar2 stays null until the first progress value arrives.
			progressBar2 = (ProgressBar) parent.findViewById(R.id.progressBarDownload2);
			if (Integer.parseInt(values[0]) == 0) {
				progressBar.setVisibility(View.GONE);
				progressBar2.setVisibility(View.VISIBLE);
			}
			// Calling Toast too often is a bad idea
			if( ((currentTime - lastToastTime) > 2000) && ((Integer.parseInt(values[0])) != 0)) {
				String toastMsg = context.getString(R.string.gc_gribrequestpost_downloading) + fileName + " / ";
				toastMsg += sizeKb + " kb";
				Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
				lastToastTime = currentTime;
			}
			progressBar2.setProgress(Integer.parseInt(values[0]));
		};

		@Override
		protected void onCancelled(String result) {

			progressBar.setVisibility(View.GONE);
			// The null check covers a cancellation before any progress was published.
			if (progressBar2 != null) progressBar2.setVisibility(View.GONE);
			if (debug) Log.v(TAG, "Download task was canceled");
		}

		@Override
		protected void onPostExecute(String errorNumber) {
			progressBar.setVisibility(View.GONE);
			try {
				// Null when the response had no 200 status; the exception is only logged.
				progressBar2.setVisibility(View.GONE);
			} catch (NullPointerException e) {
				Log.e(TAG, "IOException: " + e.getMessage(), e);
				logger.error("ConnectToOtherGribServer onPostExecute IOException: " + e.getMessage());
			}
			// Results are matched as exact strings; 500 and unlisted codes show no message.
			if (errorNumber.equals("400")) { // Bad parameters
				Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
			} else if (errorNumber.equals("401")) {
				// Autentication failed
				Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_autentication_failed), Toast.LENGTH_LONG).show();
			} else if (errorNumber.equals("403")) {
				// Invalid email
				Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_invalid_email), Toast.LENGTH_LONG).show();
			} else if (errorNumber.equals("415")) {
				Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_unvailabe_model), Toast.LENGTH_LONG).show();
			} else if (errorNumber.equals("444")) {
				// Cannot execute the file
				Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
			} else if (errorNumber.equals(fileName)) {
				//Open GC grib file manager
				SharedPreferences.Editor editor = preferences.edit();
				// The success branch stores the flag and file name for the file manager, as in the
				// GET task.
				editor.putBoolean("open_gc_grib_file", true);
				editor.putString("gc_grib_file_name", errorNumber);
				editor.commit();
			}

		};
	}

	public Activity getParent() {
		return parent;
	}

	public void setParent(Activity parent) {
		this.parent = parent;
	}

	/**
	 * True only when an active network exists and it is connected or connecting; no active network
	 * gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
	}

}
