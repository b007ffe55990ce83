package com.valtarel.iridiumgo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * 
 * IridiumGoFileGetName
 * 
 * Download the name of the GRIB file to download from Iridium Go webserver
 *
 */

public class IridiumGoFileGetName {

	public static final String TAG = "IridiumGoFileGetName";

	public boolean debugEnabled = true;
	public Logger logger = Logger.getLogger(IridiumGoFileGetName.class);
	public DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");

	public SharedPreferences.Editor editor;
	public SharedPreferences preferences;
	public InternetFileDownloadCallbacks callbacks;
	public Activity activity;
	public Context context;
	public TextView logView;

	public FileNameDownloadTask task;
	public String url;

	/**
	 * 30 000 ms each. The read timeout applies to each read, not to the whole transfer.
	 */
	public final int connectTimeout = 1000 * 30; // milliseconds

	public final int readTimeout = 1000 * 30; // milliseconds


	/** constructor **/
	public IridiumGoFileGetName(Activity activity, Context context, String url, InternetFileDownloadCallbacks callbacks) {

		this.activity = activity;
		this.context = context;
		this.url = url;
		this.callbacks = callbacks;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
		
		// Must find a TextView in the activity, or every later log line throws.
		logView = (TextView) activity.findViewById(R.id.tv_log);

		// start async task to download the GRIB file name

		task = new FileNameDownloadTask();
		// AsyncTask.execute must run on the UI thread and only once per task, so this constructor
		// must run on the UI thread too.
		task.execute();

		if (debugEnabled) {
			Log.v(TAG, "Iridium Go - mURL:" + url);
			logger.debug(TAG + " - Iridium Go - mURL:" + url);
		}

	}

	/**
	 * event handler for UI cancel event
	 */
	public void cancelTaskByUser() {

		// cancel the task
		if (task != null) {
			// If the task is still running, onCancelled then calls downloadCanceled as well, so
			// the listener can get both cancel callbacks.
			task.cancel(true);
		}

		if (debugEnabled) {
			Log.v(TAG, "Iridium Go - Download task was canceled by the user");
			logger.debug(TAG + " - Iridium Go - Download task was canceled by the user");
		}

		String text = timeFormatter.print(new DateTime()) + " "
				+ context.getString(R.string.iridium_go_download_download_canceled_by_user);
		// The newest line goes on top.
		logView.setText(text + "\n" + logView.getText());
		
		// notify the listener
		callbacks.downloadCanceledByUser();
	}

	/**
	 * Read the received input stream and concatenate it into a single string
	 * 
	 * @param inputStream
	 *            input stream to read.
	 * 
	 * @return content of the input stream as a single string.
	 **/
	public final String readAllLines(InputStream inputStream) {

		// Line breaks are dropped, so "a\nb" comes back as "ab". On a read error null is
		// returned. Closing the reader also closes the stream.
		BufferedReader reader = null;

		StringBuffer sb = new StringBuffer();

		try {
			reader = new BufferedReader(new InputStreamReader(inputStream));

			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			sb = null;
		} finally {

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb != null ? sb.toString() : null;
	}

	/**
	 * Establish a separate http connection to fetch the filename of GRIB to download
	 */
	public class FileNameDownloadTask extends
			AsyncTask<String, String, String> {

		public long startedAt = 0;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... params) {
			return fetchFileName(params);
		}

		@Override
		public void onProgressUpdate(String... values) {
			handleProgress(values);
		}

		@Override
		public void onPostExecute(String result) {
			handleFileName(result);
		}

		@Override
		public void onCancelled(String result) {
			handleCancelled(result);
		}

		/**
		 * Returns the body on 200, the code as text for the listed errors, "999" for any other
		 * code, "" after a connection error and null after a read error.
		 */
		public String fetchFileName(String... params) {

			HttpURLConnection urlConnection = null;

			String result = "";

			try {

				URL mURL = new URL(url);

				// instrument wraps the connection for Firebase Performance, and the double cast
				// gives back an HttpURLConnection.
				urlConnection = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(mURL.openConnection());

				urlConnection.setConnectTimeout(connectTimeout);
				urlConnection.setReadTimeout(readTimeout);

				// Sends the request. The body is read only for 200.
				int statusCode = urlConnection.getResponseCode();

				Log.v(TAG, "Iridium Go - GetFileName response code:" + statusCode);
				logger.debug(TAG + " - Iridium Go - GetFileName response code:" + statusCode);

				switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {

					InputStream inputStream = urlConnection.getInputStream();

					result = readAllLines(inputStream);
					if (result == null) {
						throw new IOException("Reading the file name failed");
					}

					break;
				}
				// These codes do not cancel the task, so onPostExecute passes them to
				// handleFileName like a file name.
				case HttpURLConnection.HTTP_BAD_REQUEST: {
					result = "400";
					break;
				}
				case HttpURLConnection.HTTP_UNAUTHORIZED: {
					result = "401";
					break;
				}
				case HttpURLConnection.HTTP_FORBIDDEN: {
					result = "403";
					break;
				}
				case 444: {
					result = "444";
					break;
				}
				case 415: {
					result = "415";
					break;
				}
				case HttpURLConnection.HTTP_INTERNAL_ERROR: {
					result = "500";
					break;
				}
				default: {
					result = "999";
					break;
				}
				} // switch

			} catch (MalformedURLException e) {

				Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
				// Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so no
				// file name is stored.
				cancel(true);

				if (debugEnabled) {
					Log.v(TAG, "Iridium Go - Download task was canceled - MalformedURLException: "
							+ e.getMessage());
					logger.debug(TAG + " - Iridium Go - Download task was canceled - MalformedURLException: "
							+ e.getMessage());
				}

			} catch (SocketTimeoutException e) {

				Log.e(TAG, "SocketTimeoutException: " + e.getMessage(), e);
				cancel(true);

				if (debugEnabled) {
					Log.v(TAG, "Iridium Go - Download task was canceled - SocketTimeoutException: "
							+ e.getMessage());
					logger.debug(TAG + " - Iridium Go - Download task was canceled - SocketTimeoutException: "
							+ e.getMessage());
				}

				publishProgress("SocketTimeoutException");

			} catch (IOException e) {

				Log.e(TAG, "IOException: " + e.getMessage(), e);
				cancel(true);

				if (debugEnabled) {
					Log.v(TAG, "Iridium Go - Download task was canceled - IOException: " + e.getMessage());
					logger.debug(TAG + " - Iridium Go - Download task was canceled - IOException: " + e.getMessage());
				}
			}

			// the connection is null when the URL could not be opened
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			if (debugEnabled) {
				Log.v(TAG, "Iridium Go - Disconnecting from grib server");
				logger.debug(TAG + " - Iridium Go - Disconnecting from grib server");
			}

			return result;

		} // fetchFileName

		/**
		 * progress updates are ignored
		 * 
		 * @param progress current progress
		 */
		public void handleProgress(String... progress) {

		} // handleProgress

		/**
		 * handle the retrieved filename when download completes
		 * 
		 * @param filename the path of the file to download
		 */
		public void handleFileName(String filename)
		{

			// Only the part after the last "/" is shown, so "/grib/a.grb" gives "a.grb". With no
			// "/", lastIndexOf returns -1 and the whole string is kept.
			String text = timeFormatter.print(new DateTime()) + " "
					+ context.getString(R.string.iridium_go_download_file_created_on_server) + " "
					+ filename.substring(filename.lastIndexOf("/") + 1);
			logView.setText(text + "\n" + logView.getText());

			// The full path is stored. commit writes synchronously, so the listener below already
			// reads the new value.
			editor.putString("go_download_url", filename);
			editor.commit();

			if (debugEnabled) {
				Log.v(TAG, "Iridium Go - " + text);
				logger.debug(TAG + " - Iridium Go - " + text);
			}

			// notify the listener
			callbacks.didGetFileNameToDownload();

		} // handleFileName

		/**
		 * handle task cancellation upon download error or when cancel button is clicked
		 * 
		 * @param result cancellation result.
		 */
		public void handleCancelled(String result)
		{

			// The result is not used here.
			if (debugEnabled) {
				Log.v(TAG, "Iridium Go - task was canceled");
				logger.debug(TAG + " - Iridium Go - task was canceled");
			}

			// notify the listener to take any necessary action
			callbacks.downloadCanceled();
		} // handleCancelled

	}

} // IridiumGoFileGetName
