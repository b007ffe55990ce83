/*
 * Fetches the latest grib parameter table in the background and swaps it in for the local copy.
 * getGribParamFile sets the shared file names, makes sure the data directory exists and, when a
 * network is up, starts ParamTableDownloadTask. The task streams the server response into a temp
 * file and on completion renames it over the table file. It reads and writes the outer instance's
 * fields, so those names must be set before it runs.
 */
package com.valtarel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class GribParamFileDownload {

	public String fileName;
	public String directory;
	public String filePath;

	public final String baseUrl = "https://gribserver.example/cgi-bin/";
	public final int connectTimeoutMs = 10000;
	public final int readTimeoutMs = 120000;
	public final String scriptName = "get_gribparamtable.pl";
	public final String authParams = "request_auth=YOUR_REQUEST_AUTH";
	public String tempFileName;


	public String logTag = GribParamFileDownload.class.getSimpleName();

	/**
	 * Always returns true; the download is asynchronous, so the table may not be replaced yet on
	 * return, and nothing starts when offline or when the directory could not be created.
	 */
	public boolean getGribParamFile() {
		PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		tempFileName = "gribparamtable_temp.txt";
		fileName = "gribparamtable.txt";
		directory = "/sailgrib";
		boolean directoryReady = true;

		File dir = new File(SailGribApp.getAppBasePath() + directory);
		if (!dir.exists()) {
			directoryReady = dir.mkdir();
		}

		filePath = SailGribApp.getAppBasePath() + "/" + directory + "/" + fileName;

		//Grab latest version of the grib parameter table if we have an Internet connection
		if (isOnline()) {
			if (directoryReady) {
				new ParamTableDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Log.d(logTag, "Downloading grib parameter table file");
			}
		}

		return true;

	}

	public boolean isOnline() {
		ConnectivityManager cm =(ConnectivityManager) SailGribApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
	}

	/**
	 * Walks every interface and returns the first non-loopback address of the requested family in
	 * upper case, or an empty string when none matches or enumeration throws.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = addr instanceof Inet4Address;
						if (useIPv4) {
							if (isIPv4)
								return sAddr;
						} else {
							if (!isIPv4) {
								// For IPv6 the zone suffix after '%' is cut, so "FE80::1%WLAN0"
								// becomes "FE80::1".
								int delim = sAddr.indexOf('%'); // drop IPv6 zone
								// suffix
								return delim < 0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ex) { } // exceptions are ignored
		return "";
	}


	/**
	 * Downloads the table off the main thread; as an inner class it uses the outer instance's
	 * names, URL pieces and timeouts. Cancelling on an I/O error makes AsyncTask call onCancelled
	 * instead of onPostExecute, so the temp file is then not promoted.
	 */
	public class ParamTableDownloadTask  extends AsyncTask<String, String, String> {

		public int contentLength;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... strUrl) {
			int BUFFER_SIZE = 1024;
			String remoteUrl = baseUrl + scriptName + "?";
			URL url;
			HttpURLConnection connection = null;
			OutputStreamWriter request = null;
			FileOutputStream outputStream = null;

			byte[] buffer = null;
			InputStream inputStream = null;

			try {
				int mCode;

				// Create connection
				url = new URL(remoteUrl);
				connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				connection.setRequestMethod("GET");
				connection.setDoOutput(true);
				connection.setConnectTimeout(connectTimeoutMs);
				connection.setReadTimeout(readTimeoutMs);
				connection.setRequestProperty("connection", "close");

				// The auth parameters go in the request body, while the query string after '?'
				// stays empty.
				request = new OutputStreamWriter(connection.getOutputStream());
				request.write(authParams);
				request.flush();
				mCode = connection.getResponseCode();
				switch (mCode) {

					// Known error statuses only log and set the outer fileName to the code text;
					// nothing is written, and onPostExecute later uses that name as the rename
					// target.
					case 400: fileName = "400";
						Log.d(logTag,   "connected to Grib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
						break;
					case 401: fileName = "401";
						Log.d(logTag,   "connected to Grib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
						break;
					case 403: fileName = "403";
						Log.d(logTag,   "connected to Grib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
						break;
					case 444: fileName = "444";
						Log.d(logTag,   "connected to Grib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
						break;
					case 415: fileName = "415";
						Log.d(logTag,   "connected to Grib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
						break;
					case 500: fileName = "500";
						Log.d(logTag,   "connected to Grib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
						break;
					case 200:
						publishProgress("0");

						// Write the response to the table file
						outputStream = new FileOutputStream(new File(SailGribApp.getAppBasePath() + directory + "/" + tempFileName));
						inputStream = connection.getInputStream();
						long total = 0;
						// getContentLength returns -1 when the size is unknown; percentages are
						// then skipped and contentLength keeps -1 for the final log.
						long length = connection.getContentLength();

						contentLength = (int) length;
						publishProgress("" + (int) length);

						buffer = new byte[BUFFER_SIZE];
						int read_count;
						while ((read_count = inputStream.read(buffer)) > 0) {
							total += read_count;
							if (length > 0)
								publishProgress(String.valueOf((int) (total * 100 / length)));
							outputStream.write(buffer, 0, read_count);
						}
						outputStream.close();
						break;
					default:
						Log.d(logTag, "connected to Grib Server - unknown mCode; " + mCode);
						break;
				}
			}
			catch (MalformedURLException e) {
				Log.e(logTag, "MalformedURLException: " + e.getMessage(), e);
				cancel(true);
			}
			catch (IOException e) {
				String message = "IOException: failed to connect to " + baseUrl + " after " + connectTimeoutMs + "ms";
				Log.e(logTag, message);
				// A failed transfer removes any partial temp file before cancelling.
				new File(SailGribApp.getAppBasePath() + directory + "/" + tempFileName).delete();
				cancel(true);
			} finally {
				// Close streams
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						Log.e(logTag, "Exception", e);
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e(logTag, "Exception", e);
					}
				}
				if (request != null) {
					try {
						request.close();
					} catch (Exception e) {
						Log.e(logTag, "Exception", e);
						cancel(true);
					}

				}
			}

			// Disconnect
			connection.disconnect();

			//Return name of file that tells of error or returns name of successfully downloaded file
			return fileName;
		}

		/**
		 * Progress strings published during the download arrive here and are ignored.
		 */
		@Override
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onCancelled(String fileName) {
		}


		@Override
		protected void onPostExecute(String fileName)   {
			Log.d(logTag, "Downloaded grib parameter table file of size: " + contentLength + "b");

			File forecastFile = new File(SailGribApp.getAppBasePath() + directory + "/" +tempFileName);
			File destForecastFile =  new File(SailGribApp.getAppBasePath() + directory + "/" +GribParamFileDownload.this.fileName);
			// Only a temp file longer than 10 bytes replaces the table, so an empty or near-empty
			// response leaves the existing file in place; the target name comes from the outer
			// fileName, not the task result parameter.
			if (forecastFile.exists() && forecastFile.length() > 10)
			{
				// a non-trivial temp file is available, use it as the new table

				if (forecastFile.renameTo(destForecastFile))
				{
					Log.d(logTag, "Replaced grib parameter table file");

				}
			}
		}

	}

}
