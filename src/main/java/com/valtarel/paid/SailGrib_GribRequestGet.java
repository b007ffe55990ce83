/*
 * Downloads a GRIB weather file for one model from a weather server into external storage, and
 * reports progress and errors through progress bars, toasts and dialogs. Building the object
 * starts the whole flow. If a network is active, CanReachSailGribServerAsync probes the server. A
 * 200 reply launches DownloadGribTask; any other result offers the Wi-Fi settings when Wi-Fi is
 * connected, or shows a toast. DownloadGribTask sends mParams to the model's script, writes the
 * reply body to mFilePath, and turns non-200 statuses into string codes that its onPostExecute
 * maps to messages. Shared preferences carry flags between runs: they are read at construction and
 * rewritten when a download completes.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class SailGrib_GribRequestGet {
	public static final String TAG = SailGrib_GribRequestGet.class.getSimpleName();
	public static Logger LOG = org.apache.log4j.Logger.getLogger(SailGrib_GribRequestGet.class);
	/**
	 * Both values are in milliseconds: 10 s to connect and 120 s per read. The reachability probe
	 * sets only the connect timeout.
	 */
	public final int CONNECTION_TIMEOUT = 10 * 1000;
	public final int READ_TIMEOUT = 120 * 1000;

	/**
	 * Gates only the logcat calls in this class; the log4j LOG.debug lines are written regardless.
	 */
	public boolean debug = true;

	/**
	 * Request body, written verbatim to the connection's output stream in DownloadGribTask.
	 */
	public String mParams;
	public Activity activity;
	public Context mContext;
	public GribModel mModel;
	public String mModelName;
	/**
	 * Assigned only at the start of DownloadGribTask.doInBackground. The error handlers and
	 * onPostExecute read it after that point.
	 */
	public String mFilePath;
	public String mFileName;
	/**
	 * mProgressBar3 is shown from construction until the first progress update or the end of a
	 * task. mProgressBar2 is looked up in onProgressUpdate and shows the percentage.
	 */
	public ProgressBar mProgressBar2, mProgressBar3;
	/**
	 * Both flags are read once in the constructor, so later preference writes, including the one
	 * made by the Wi-Fi dialog, do not change this instance.
	 */
	public boolean mOpenWifiSettings;
	public boolean mForWeatherRouting;
	/**
	 * doInBackground cancels and clears this timer as soon as a response code arrives, if one has
	 * been set.
	 */
	public CountDownTimer mTimer;
	public Toast mToast;
	public SharedPreferences mSharedPrefs;
	public final String DEFAULT_DIR = "Download";

	/**
	 * Has side effects: it shows the busy bar and immediately executes an AsyncTask, so it must be
	 * called on the main thread as AsyncTask requires.
	 */
	public SailGrib_GribRequestGet(Activity activity, Context context, GribModel model, String params,
			String filename) {
		setParent(activity);
		mContext = context; // Retain the context
		mModel = model;
		mParams = params;
		mFileName = filename;
		mModelName= mModel.getModelName();
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The view may be missing from the activity's layout, which is why every use of
		// mProgressBar3 is null-checked.
		mProgressBar3 = (ProgressBar) activity.findViewById(R.id.progressBarDownload);
		if (mProgressBar3 != null)
			mProgressBar3.setVisibility(View.VISIBLE);

		mOpenWifiSettings = mSharedPrefs.getBoolean("openBackWifiSettings", false);
		mForWeatherRouting = mSharedPrefs.getBoolean("for_weather_routing", false);

		// This only tells whether some network is connected or connecting. Whether the server
		// itself answers is tested separately by the asynchronous probe.
		if (isOnline()) {
				new CanReachSailGribServerAsync().execute();
			
		} else {
				
			if (mProgressBar3 != null)
				mProgressBar3.setVisibility(View.GONE);
			String msg=mContext.getString(R.string.sg_grib_request_no_network);
			Toast.makeText(context,msg, Toast.LENGTH_LONG).show();
		}
		if (true)
			Log.v(TAG, "mParams:" + params);
	}

	/**
	 * Returns the lowercase hex MD5 of the string's default-charset bytes, always 32 characters
	 * long.
	 */
	public static String MD5_Hash(String s) {
		MessageDigest m = null;

		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException: " + e.getMessage(), e);
			LOG.error("SailGrib_GribRequestGet MD5_Hash NoSuchAlgorithmException: " + e.getMessage());
		}
		m.update(s.getBytes());
		String hash = new BigInteger(1, m.digest()).toString(16);
		// BigInteger.toString drops leading zeros, so a digest starting with byte 0x00 yields at
		// most 30 digits; this loop prepends "0" until the length is 32.
		while (hash.length() < 32) {
			hash = "0" + hash;
		}
		return hash;
	}

	/**
	 * Walks every interface and address, skips loopback, and returns the first address of the
	 * requested family in upper case. An IPv6 result loses its zone suffix, so "FE80::1%WLAN0"
	 * becomes "FE80::1". Returns "" when nothing matches or enumeration throws. Here it only feeds
	 * log lines.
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
								int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
								return delim < 0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		} // for now eat exceptions
		return "";
	}

	public Activity getParent() {
		return activity;

	}

	/**
	 * True when an active network exists and is connected or connecting; false when there is no
	 * active network.
	 */
	public boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs a plain HTTP request to the server root on a background thread. Only status 200 counts
	 * as reachable; any other status or an IOException counts as unreachable. onPostExecute then
	 * acts on the main thread.
	 */
	public class CanReachSailGribServerAsync extends AsyncTask<Void, Void, Boolean> {
		@Override
		public Boolean doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				String urlString = "http://weatherfiles.example";
				final URL url = new URL(urlString);
				connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				connection.setRequestProperty("User-Agent", "Test");
				connection.setRequestProperty("Connection", "close");
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.connect();
				if (connection.getResponseCode() == 200) {
					return true;
				} else
					return false;

			} catch (IOException e) {
				Log.e(TAG, "Error checking if Seaweather server is online", e);
				return false;
			} finally {
				// Runs on both return paths and after an IOException, so the probe connection is
				// always released.
				if (connection != null) connection.disconnect();
			}
		}

		@Override
		public void onPostExecute(final Boolean success) {
			// The real download starts only after a 200 probe, so DownloadGribTask never runs
			// against a server that failed the check.
			if (success) {
				new DownloadGribTask().execute();
			} else {
				// check if we are connected to a wifi network
				if (isWifiConnected()) {
					if (mProgressBar3 != null)
						mProgressBar3.setVisibility(View.GONE);
					Context c = SailGribApp.getAppContext();
					final String title = c.getString(R.string.sg_grib_request_server_not_reachable_title);
					final String message = c.getString(R.string.sg_grib_request_server_not_reachable_message);
					final String buttonNeg = c.getString(R.string.sg_grib_request_server_not_reachable_negative);
					final String buttonPos = c.getString(R.string.sg_grib_request_server_not_reachable_positive);

					new AlertDialog.Builder(activity).setTitle(title)
							.setMessage(message)
							.setNegativeButton(buttonNeg, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
									return;
								}
							}).setPositiveButton(buttonPos, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// save preferences
									SharedPreferences.Editor editor = mSharedPrefs.edit();
									// Sets openBackWifiSettings to true, so the next download
									// built after the user returns offers to reopen Wi-Fi
									// settings. Also resets nmea_service_started. commit writes
									// synchronously before the settings screen opens.
									editor.putBoolean("nmea_service_started", false);
									editor.putBoolean("openBackWifiSettings", true);
									editor.commit();
									Intent myIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
									activity.startActivity(myIntent);
									return;

								}
							}).show();
				} else {
					if (mProgressBar3 != null)
						mProgressBar3.setVisibility(View.GONE);
					String err = mContext.getString(R.string.sg_grib_request_server_not_reachable_not_wifi);
					Toast.makeText(mContext, err, Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	/**
	 * Progress values are percentages passed as strings. The result is either mFileName or one of
	 * the codes "400", "401", "403", "404", "415", "444" or "500"; onPostExecute treats any other
	 * string as the file name.
	 */
	public class DownloadGribTask extends AsyncTask<String, String, String> {
		/**
		 * Content length in whole kilobytes, shown in the progress toasts. An unknown length of -1
		 * gives 0, because -1 / 1024 truncates to 0.
		 */
		public int KB;
		/**
		 * Starts at 0, so the first non-zero progress update always shows a toast; after that,
		 * toasts come at most every 2000 ms.
		 */
		public long mLastTime = 0;

		@Override
		public String doInBackground(String... s) {
			OutputStreamWriter wr = null;
			HttpURLConnection conn = null;
			// unless the server returns an error code, the result is the file name
			String code=mFileName;
			String directory=mSharedPrefs.getString("my_grib_directory",DEFAULT_DIR);
			if (directory.length()==0) directory=DEFAULT_DIR;
			mFilePath = SailGribApp.getExternalStoragePath() + "/"+directory+"/" + mFileName;

			try {
				URL url = new URL("https://weatherfiles.example/cgi-bin/" + mModel.getScript() + "?");
				conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				conn.setRequestMethod("GET");
				// Enabling output and writing a body makes HttpURLConnection send the request as
				// POST, whatever method was set above.
				conn.setDoOutput(true);
				conn.setConnectTimeout(CONNECTION_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setRequestProperty("connection", "close");
				wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(mParams);
				wr.flush();

				// Blocks until the server answers, which can take up to the read timeout while it
				// prepares the file.
				int mCode = conn.getResponseCode();
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				if (mCode == 200) {
					// Sending "0" first makes onProgressUpdate swap the busy bar for the
					// percentage bar before any bytes are counted.
					publishProgress("" + 0);
					// The file is created only on a 200 reply, so error statuses never create a
					// file at mFilePath.
					FileOutputStream mFileOutputStream = new FileOutputStream(new File(mFilePath));
					InputStream mInputStream = null;
					try {
					mInputStream = conn.getInputStream();
					// Returns -1 when the server sends no length; then only the initial 0 is
					// published. For example, with 3,145,728 bytes, KB is 3072 and progress reads
					// "50" after 1,572,864 bytes.
					long fileLength = conn.getContentLength();
					KB = (int) (fileLength / 1024);
					LOG.debug("connected to Seaweather Server - ip: "+getIPAddress(true)+" - mCode; " + mCode+" / FileLength: "+KB);
					if (debug)
						Log.d(TAG, "connected to Seaweather Server - ip: "+getIPAddress(true)+" - mCode; " + mCode+" / FileLength: "+KB);

					byte[] buffer = new byte[1024];
					int bytesRead;
					long downloaded = 0;

					while ((bytesRead = mInputStream.read(buffer)) > 0) {
						downloaded += bytesRead;
						if (fileLength > 0)
							publishProgress("" + (int) ((downloaded * 100) / fileLength));
						mFileOutputStream.write(buffer, 0, bytesRead);
					}
					} finally {
						mFileOutputStream.close();
						if (mInputStream != null) mInputStream.close();
					}
				}else if (mCode==415){
					code="415";
					LOG.debug("connected to Seaweather Server - ip: "+getIPAddress(true)+" - mCode; " + mCode);
				}else if (mCode==444){
					code="444";
					LOG.debug("connected to Seaweather Server - ip: "+getIPAddress(true)+" - mCode; " + mCode);
				}else if (mCode==500){
					code="500";
					LOG.debug("connected to Seaweather Server - ip: "+getIPAddress(true)+" - mCode; " + mCode);
				}else if (mCode==400){
					code="400";
					LOG.debug("connected to Seaweather Server - ip: "+getIPAddress(true)+" - mCode; " + mCode);
				}else if (mCode==401){
					code="401";
					LOG.debug("connected to Seaweather Server - ip: "+getIPAddress(true)+" - mCode; " + mCode);
				}else if (mCode==403){
					code="403";
					LOG.debug("connected to Seaweather Server - ip: "+getIPAddress(true)+" - mCode; " + mCode);
				}else if (mCode==404){
					code="404";
					LOG.debug("connected to Seaweather Server - ip: "+getIPAddress(true)+" - mCode; " + mCode);
				}else{
					LOG.debug("connected to Seaweather Server - unknown mCode; " + mCode);
					code="500";
				}
			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException " + e.getMessage(), e);
				LOG.error("SailGrib_GribRequestGet doInBackground MalformedURLException " + e.getMessage());
				// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so every
				// failure shows the generic server-error toast. No file has been created at this
				// point.
				cancel(true);
			} catch (EOFException e) {
				Log.e(TAG, "EOFException: " + e.getMessage(), e);
				LOG.error("SailGrib_GribRequestGet doInBackground EOFException " + e.getMessage());
				// EOFException is a subclass of IOException, so it must be caught first. Both
				// branches delete any partial file.
				new File(mFilePath).delete();
				cancel(true);
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.getMessage(), e);
				LOG.error("SailGrib_GribRequestGet doInBackground IOException " + e.getMessage());
				new File(mFilePath).delete();
				cancel(true);
			} finally {// close the writer
				try {
					wr.close();
					if (debug)
						Log.v(TAG, "Writer closed");

				} catch (Exception e) {
					Log.e(TAG, "Exception " + e.getMessage());
					cancel(true);
				}

			}

			conn.disconnect();

			if (debug)
				Log.v(TAG, "Disconnected from grib server");
			return code;
		}

		@Override
		public void onCancelled(String code) {
			Toast.makeText(mContext, mContext.getString(R.string.gc_gribrequestpost_server_error), Toast.LENGTH_LONG).show();
			if (mProgressBar3 != null)
				mProgressBar3.setVisibility(View.GONE);
			if (debug)
				Log.v(TAG, "Download task was canceled");

		}

		@Override
		public void onPostExecute(String code) {
			// set download progress bar to GONE

			try {
				if (mProgressBar3 != null)mProgressBar3.setVisibility(View.GONE);
				if (mProgressBar2 != null)	mProgressBar2.setVisibility(View.GONE);
			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException: " + e.getMessage(), e);
				LOG.error("SailGrib_GribRequestGet onPostExecute NullPointerException: " + e.getMessage());
			}

			try {
				// "400" and "444" share the cannot-execute message.
				if (code.equals("400")) {
					Toast.makeText(mContext, mContext.getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
				}else if (code.equals("401")) {
					Toast.makeText(mContext, mContext.getString(R.string.gc_gribrequestpost_autentication_failed), Toast.LENGTH_LONG).show();
				}else if (code.equals("403")) {
					Toast.makeText(mContext, mContext.getString(R.string.gc_gribrequestpost_invalid_email), Toast.LENGTH_LONG).show();
				}else if (code.equals("404")) {
					Toast.makeText(mContext, mContext.getString(R.string.gc_gribrequestpost_404), Toast.LENGTH_LONG).show();
				}else if (code.equals("415")) {
					Toast.makeText(mContext, mContext.getString(R.string.gc_gribrequestpost_unvailabe_model), Toast.LENGTH_LONG).show();
				}else if (code.equals("444")) {
					Toast.makeText(mContext, mContext.getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
				}else if (code.equals("500")) {
					Toast.makeText(mContext, mContext.getString(R.string.gc_gribrequestpost_server_error), Toast.LENGTH_LONG).show();
				}else {
					// A length of 0 covers both a 200 reply with an empty body and a file that
					// does not exist.
					File file = new File(mFilePath);
					Log.v(TAG,"File: "+mFileName+" / size: "+file.length()/1024+"kb");
					long size = file.length();
					if (size==0) {
						Toast.makeText(mContext, mContext.getString(R.string.gc_gribrequestpost_empty_file), Toast.LENGTH_LONG).show();
					}else {
						// preference so that the downloaded file gets opened
						SharedPreferences.Editor editor = mSharedPrefs.edit();
						editor.putBoolean("open_gc_grib_file",true);
						editor.putString("gc_grib_file_name",code);
						editor.commit();
					}
				}
			} catch (WindowManager.BadTokenException e) {
				Log.e(TAG, "Did not Display Toast");
			}
			
			// the user left for the wifi settings before this download: offer to open them again
			if(mOpenWifiSettings && !mForWeatherRouting)	{
				Context c = SailGribApp.getAppContext();
				final String title = c.getString(R.string.sg_grib_request_open_wifi_setings_title);
				final String message = c.getString(R.string.sg_grib_request_open_wifi_setings_message);
				final String buttonNeg = c.getString(R.string.sg_grib_request_server_not_reachable_negative);
				final String buttonPos = c.getString(R.string.sg_grib_request_server_not_reachable_positive);

				new AlertDialog.Builder(activity).setTitle(title)
						.setMessage(message)
				.setNegativeButton(buttonNeg, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
						return;
					}
				}).setPositiveButton(buttonPos, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Intent myIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						activity.startActivity(myIntent);
						return;

					}
				}).show();

			}
			
			//put back default
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putBoolean("openBackWifiSettings", false);	
			editor.commit();
			
			// Hands off to weather routing by setting run_wr_after_grib_download and clearing
			// for_weather_routing, so the next plain request is not treated as a routing one.
			if (mForWeatherRouting) {
				editor.putBoolean("run_wr_after_grib_download", true);
				editor.putBoolean("for_weather_routing", false);
				editor.commit();
			}
			// Set after every completed download. The same editor is reused, and each commit
			// writes the changes made so far.
			editor.putBoolean("force_nmea_restart", true);
			editor.commit();
		}


		@Override
		public void onPreExecute() {
			super.onPreExecute();

			if (mToast != null)
				mToast.cancel();
			mToast = Toast.makeText(mContext, mContext.getString(R.string.sg_getting_grib_preparing_file) +
					"(" + mModel.getProvider() + " - " + mModelName + ")"+mContext.getString(R.string.sg_getting_grib_preparing_file_1),
					Toast.LENGTH_LONG);
			mToast.show();
		}

		@Override
		public void onProgressUpdate(String... progress) {
			long now = System.currentTimeMillis();
			mProgressBar2 = (ProgressBar) activity.findViewById(R.id.progressBarDownload2);
			if (Integer.parseInt(progress[0]) == 0) {
				if (mProgressBar3 != null)
					mProgressBar3.setVisibility(View.GONE);
				mProgressBar2.setVisibility(View.VISIBLE);
			}
			if (now - mLastTime > 2000 && Integer.parseInt(progress[0])!=0) {

				String msg = mContext.getString(R.string.gc_gribrequestpost_downloading)+mFileName+" / ";
				String msg2 = msg+KB+" kb";
				
				Toast.makeText(mContext, msg2, Toast.LENGTH_SHORT).show();
				mLastTime = now;
			}
			mProgressBar2.setProgress(Integer.parseInt(progress[0]));
		}
	}

	/**
	 * Called by the constructor before any UI work. The activity supplies views, dialogs and the
	 * Wi-Fi settings launch.
	 */
	public void setParent(Activity a) {
		this.activity = a;

	}

	/**
	 * Checks every network reported, not just the active one. Returns true if any network of type
	 * "WIFI", in any letter case, is connected.
	 */
	public final boolean isWifiConnected() {
		boolean wifiConnected = false;
		ConnectivityManager connManager = (ConnectivityManager) mContext
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		final android.net.NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();
		for (NetworkInfo mNetworkInfo : networkInfo) {
			if (mNetworkInfo.getTypeName().equalsIgnoreCase("WIFI"))
				if (mNetworkInfo.isConnected())
					wifiConnected = true;
		}
		return wifiConnected;
	}

}
