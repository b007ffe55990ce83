/*
 * Downloads a boat's position XML file for the race and boat saved in the default preferences,
 * then parses it and records that it was parsed. The constructor reads both settings and creates
 * the vrtools folder. When the device is online and both settings are present, it starts a
 * reachability check against the grib server, and only a 200 answer from that check launches the
 * download task. The download task builds an MD5-signed query in onPreExecute and streams a 200
 * body to localFilePath. It stores either the file name or the HTTP code in the shared
 * responseStatus field, which handleResponse reads to decide whether to parse.
 */
package com.valtarel.vr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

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
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Telecharge le fichier XML position.xml a partir du serveur SailGrib
 */

public class PositionFileDownloadV2 {
	private static final String TAG = PositionFileDownloadV2.class.getSimpleName();
	private static Logger LOG = Logger.getLogger(PositionFileDownloadV2.class);
	private final int connectTimeout = 10 * 1000; // 10 seconds
	private final int readTimeout = 120 * 1000; // 2 minutes
	private final String scriptName = "get_position.pl";
	/**
	 * Used only inside the MD5 signature built in onPreExecute, together with race and boat; the
	 * key itself is not added to params.
	 */
	private final String authKey = "YOUR_AUTH_KEY";

	private Activity parent;
	private Context context;
	private SharedPreferences prefs;
	private boolean verbose = true;
	private CountDownTimer timer;

	private String localFilePath; // full pathname on local storage
	/**
	 * Starts as the file name "position.xml", and the download task replaces it with the numeric
	 * code on any non-200 answer, so that name alone signals success to handleResponse.
	 */
	private String responseStatus;
	private String regattaAddress = "";
	private String boatName = "";
	private PositionFile positionFile;

	/**
	 * Built on the main thread by onPreExecute and read by doInBackground on the worker thread, so
	 * it must be set before the download runs.
	 */
	private String params;

	public PositionFileDownloadV2(Activity parent, Context context) {
		this.setParent(parent);
		this.context = context;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// default return value is the name of the downloaded file
		responseStatus = "position.xml";

		// Stays true when the folder already exists and becomes false only if mkdir fails, which
		// blocks the download.
		boolean isPathCreated = true;
		// Create base folder if it does not exists
		File base = new File(SailGribApp.getAppBasePath() + "/sailgrib/vrtools");
		if (!base.exists()) {
			isPathCreated = base.mkdir();
		}

		localFilePath = SailGribApp.getAppBasePath() + "//sailgrib/vrtools/" + responseStatus;

		regattaAddress = prefs.getString("vr_regatta_list_address", "");
		boatName = prefs.getString("vr_boat_name", "");

		/* check that race and boat are set */
		boolean postSettings = false;
		// The race address needs at least three characters and the boat name at least one; for
		// example, an address of "ab" leaves postSettings false and no request is made.
		if (regattaAddress.length() >= 3 && boatName.length() > 0) {
			postSettings = true;
		}

		boolean valid = false;

		if (isOnline()) {
			valid = true;
		}
		// check the host is reachable from the outside world

		if (valid && isPathCreated && postSettings) {
			// The reachability check runs off the main thread, and the download is started only
			// from its onPostExecute.
			new CanReachSailGribServerAsync().execute(new Void[0]);
		} else {

			// These branches only log; a mkdir failure with network and settings present reaches
			// neither of them.
			if (!isOnline()) {
				Log.d(TAG, "No network connection");

			} else if (!postSettings) {
				Log.d(TAG, "boat or race not set");

			}

		}

	}

	/*
	 * Check the SailGrib gribserver is up and running
	 */
	public class CanReachSailGribServerAsync extends AsyncTask<Void, Void, Boolean> {

		@Override
		public Boolean doInBackground(Void... params) {
			HttpURLConnection urlc = null;
			try {
				// Only a 200 from the server root counts as reachable; any IOException, including
				// the 10 second connect timeout, yields false.
				urlc = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL("http://gribserver.example").openConnection());
				urlc.setRequestProperty("User-Agent", "Test");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(10 * 1000); /* 10 secondes */

				urlc.connect();
				return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
			} catch (IOException e) {
				Log.e(TAG, "Error checking if SailGrib server is online", e);
				return false;
			} finally {
				if (urlc != null) urlc.disconnect();
			}
		}

		@Override
		public void onPostExecute(Boolean result) {
			// False ends the flow with no download and no message to the user.
			if (result == true) {
				new PositionFileDownloadTask().execute(new String[0]);
			}
		}
	} // End check SailGrib server is up and running

	/*
	 * Download the position file
	 */
	public class PositionFileDownloadTask extends AsyncTask {

		/**
		 * Both values are derived from Content-Length and used for the size and percentage
		 * progress values.
		 */
		private int fileSizeKb;
		private long totalFileSizeBytes;

		/**
		 * Private, so only the enclosing class creates this task, from the reachability check's
		 * onPostExecute.
		 */
		private PositionFileDownloadTask() {
			super();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// The race address, boat name and key are concatenated in that order before hashing,
			// so the same values in another order would give a different signature.
			String hash = MD5_Hash(regattaAddress + boatName + authKey);

			params = "request_auth=" + hash;

			// Encoding keeps spaces and ampersands from breaking the query; for example, "My Boat"
			// becomes "My+Boat".
			params += "&race=" + URLEncoder.encode(regattaAddress);
			params += "&boat=" + URLEncoder.encode(boatName);

			// The hash is masked before logging.
			if (verbose)
				Log.v(TAG, "mParams=" + params.replace(hash, "***"));

		}

		@Override
		public String doInBackground(Object[] params) {
			long bytesRead = 0;
			int fileFullSize;
			FileOutputStream fileOutputStream = null;
			InputStream inputStream = null;

			HttpURLConnection urlConnection = null;

			OutputStreamWriter writer = null;

			try {
				// The parameters are not appended after the '?' but written to the request body
				// below.
				URL url = new URL("https://gribserver.example/cgi-bin/" + scriptName + "?");

				urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

				int responseCode;
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(true);
				urlConnection.setConnectTimeout(connectTimeout);
				urlConnection.setReadTimeout(readTimeout);
				urlConnection.setRequestProperty("connection", "close");
				// Getting the output stream opens the connection, so the method, timeouts and
				// headers must be set before this line.
				writer = new OutputStreamWriter(urlConnection.getOutputStream());

				writer.write(PositionFileDownloadV2.this.params);

				writer.flush();
				// Waiting for the status line here is bounded by readTimeout.
				responseCode = urlConnection.getResponseCode();

				if (timer != null) { // Cancel pending timer
					timer.cancel();
					timer = null;
				}

				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					/*
					 * SERVEUR OK !
					 */

					publishProgress(new String[] { "0" }); // Notify start of download
					// The local file is opened only on a 200 answer, so an error response leaves
					// any earlier position.xml untouched.
					fileOutputStream = new FileOutputStream(new File(localFilePath));

					inputStream = urlConnection.getInputStream();
					fileFullSize = urlConnection.getContentLength();
					totalFileSizeBytes = fileFullSize;
					// For example, a Content-Length of 1,536,000 bytes gives a fileSizeKb of 1500.
					fileSizeKb = (int) (totalFileSizeBytes / 1024);
					LOG.debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode + " / FileLength: " + fileSizeKb);
					if (verbose)
						Log.d(TAG, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode + " / FileLength: " + fileSizeKb);
					publishProgress(new String[] { "" + fileSizeKb });// Notify size of file in kB
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					// read returns -1 at end of stream, and each chunk holds at most 1024 bytes.
					while ((bufferLength = inputStream.read(buffer)) > 0) {

						bytesRead += bufferLength;
						// Multiplying before dividing keeps integer precision; for example,
						// 512,000 of 1,024,000 bytes publishes "50".
						publishProgress(new String[] { String.valueOf((int) ((bytesRead * 100) / totalFileSizeBytes)) });// Notify download progress %

						fileOutputStream.write(buffer, 0, bufferLength);
					}
					fileOutputStream.close();

					break;
				// Known error codes only set responseStatus and log the device IP, leaving the
				// error text to handleResponse.
				case 403:
					responseStatus = "403";
					LOG.debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
					break;

				case 415:

					responseStatus = "415";
					LOG.debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
					break;
				case 444:
					responseStatus = "444";
					LOG.debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
					break;
				case 500:
					responseStatus = "500";
					LOG.debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
					break;
				case 400:
					responseStatus = "400";
					LOG.debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
					break;
				case 401:
					responseStatus = "401";
					LOG.debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
					break;
				// Any other code, such as 404, is stored as its number and reaches the generic
				// branch of handleResponse.
				default:
					responseStatus = String.valueOf(responseCode);
					LOG.debug("connected to SailGrib Server - unknown mCode; " + responseCode);
					break;
				}

			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException " + e.getMessage(), e);
				LOG.error("SailGrib_GribRequestGet doInBackground " + "MalformedURLException " + e.getMessage());
				// cancel(true) makes AsyncTask call onCancelled with the returned value instead of
				// onPostExecute, so the user sees the server-error toast.
				this.cancel(true);
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.getMessage(), e);
				LOG.error("SailGrib_GribRequestGet doInBackground IOException " + e.getMessage());
				this.cancel(true);
			} finally {
				// Both streams are closed on every path; the 200 branch has already closed
				// fileOutputStream, and closing a FileOutputStream a second time has no effect.
				try {
					if (inputStream != null)
						inputStream.close();
					if (fileOutputStream != null)
						fileOutputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException " + e.getMessage());
				}
				try {
					writer.close();
					if (verbose)
						Log.v(TAG, "Writer closed");

				} catch (Exception e) {
					Log.e(TAG, "Exception " + e.getMessage());
					this.cancel(true);
				}
			}

			// Disconnecting after the streams are closed releases the connection.
			urlConnection.disconnect();
			if (verbose)
				Log.v(TAG, "Disconnected from grib server");

			return responseStatus;
		}

		/**
		 * Receives "0", then the size in kB, then the percentages published by doInBackground, and
		 * does nothing with them.
		 */
		public void updateProgress(String... progress) {
			// progress is not displayed
		}

		@Override
		public void onProgressUpdate(Object[] values) {

			// The cast holds because every publishProgress call in this task passes a String[].
			String[] progress = (String[]) values;
			updateProgress(progress);
		}

		@Override
		public void onCancelled(Object result) {
			// Shows one generic toast whatever the status; the responseStatus argument is not
			// used.
			showServerError((String) result);
		}

		public void showServerError(String responseStatus) {
			Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_server_error), Toast.LENGTH_LONG).show();
			if (verbose)
				Log.v(TAG, "Position download task was canceled");
		}

		@Override
		public void onPostExecute(Object result) {
			handleResponse((String) result);
		}

		/**
		 * Known codes and any other value except "position.xml" are only logged, and only that
		 * untouched file name leads to parsing.
		 */
		public void handleResponse(String responseStatus) {

			if (responseStatus.equals("400")) {
				Log.e(TAG, "error 400 while downloding position file");
			} else if (responseStatus.equals("401")) {
				Log.e(TAG, "error 401 while downloding position file");
			} else if (responseStatus.equals("403")) {
				Log.e(TAG, "error 403 while downloding position file");
			} else if (responseStatus.equals("415")) {
				Log.e(TAG, "error 415 while downloding position file");
			} else if (responseStatus.equals("444")) {
				Log.e(TAG, "error 444 while downloding position file");
			} else if (responseStatus.equals("500")) {
				Log.e(TAG, "error 500 while downloding position file");
			} else if (!responseStatus.equals("position.xml")) {
				Log.e(TAG, "error " + responseStatus + " while downloding position file");
			} else {

				// A non-null result commits the positionFileDownloaded flag synchronously and is
				// kept for getPositionFile.
				PositionFileReader positionFileReader = new PositionFileReader();
				positionFile = positionFileReader.getPositionFile();
				if (positionFile != null) {
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean("positionFileDownloaded", true);
					prefsEditor.commit();
					Log.v(TAG, "Position File downloaded and parsed for " + positionFile.getPseudo() + " at " + positionFile.getPosition().getDateGMT());
					// With verbose off, the local XML is deleted after parsing; verbose is
					// initialised to true, so the file is kept.
					if (!verbose) {
						File old_file = new File(localFilePath);
						if (old_file.exists())
							old_file.delete();

					}

				} else {
					Log.w(TAG, "Position File is null");
				}
			}
		}

	}// End PositionFileDownloadTask

	public Activity getParent() {
		return parent;
	}

	public void setParent(Activity parent) {
		this.parent = parent;
	}

	/**
	 * Null until a downloaded file has been parsed into a non-null result.
	 */
	public PositionFile getPositionFile() {
		return positionFile;
	}

	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, padded
	 * to 32 characters.
	 */
	public static String MD5_Hash(String s) {
		MessageDigest m = null;

		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			String tag = PositionFileDownloadV2.class.getSimpleName();
			Log.e(tag, "NoSuchAlgorithmException: " + e.getMessage(), e);
			LOG.error("SailGrib_GribRequestGet MD5_Hash " + "NoSuchAlgorithmException: " + e.getMessage());
		}

		byte[] bytes = s.getBytes();
		m.update(bytes, 0, bytes.length);
		// Sign 1 makes the digest a positive number, and toString(16) drops leading zeros; for
		// example, a digest starting with byte 0x0A gives 31 characters, and the loop below
		// prepends one "0".
		String hash = new BigInteger(1, m.digest()).toString(16);
		while (hash.length() < 32) {
			hash = "0" + hash;
		}
		return hash;
	}

	/*
	 * Returns the first non-loopback IP address of the device
	 */
	public static String getIPAddress(boolean useIPv4) {
		// Scans interfaces and addresses in enumeration order and returns the first non-loopback
		// address of the requested family, in upper case; returns "" when none matches or
		// enumeration throws.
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
								// For example, "fe80::1%wlan0" is upper-cased to "FE80::1%WLAN0"
								// and then cut to "FE80::1".
								int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
								return delim < 0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ignored) {
		} // exceptions are ignored
		return "";
	}

	/**
	 * A network that is still connecting counts as online, so the check can pass before traffic
	 * actually flows.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

}// End PositionFileDownloadV2
