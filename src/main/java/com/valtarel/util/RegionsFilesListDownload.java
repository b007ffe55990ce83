/*
 * Reads space-separated region list files from the app's sailgrib folder and downloads a fresh
 * copy of such a file from a weather server. The static readers open the named file on each call
 * and parse every non-blank line: the first field names a region, the second holds four
 * comma-separated bounds, and the third holds a size. getRegionsFiles stores the request name,
 * file name and folder in instance fields, then starts a background task that reads those fields.
 * The task streams the server response into a temporary file and, when it finishes, renames that
 * file onto the target name if it holds more than 10 bytes.
 */
package com.valtarel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegionsFilesListDownload {

	private static String TAG = "RegionsFilesListDownload";

	/**
	 * The request name and a "?" are appended to this base to form the full URL.
	 */
	private final String baseUrl = "https://gribserver.example/cgi-bin/";
	/**
	 * These fields are written by getRegionsFiles and later read by the background task, so a
	 * second call on the same instance changes what a running task uses.
	 */
	private String requestName;
	private String fileName;
	private String tempFileName;
	private String regionDir;
	private String filePath;
	/**
	 * Both timeouts are in milliseconds: 10 s to connect and 2 min for each read.
	 */
	private final int connectTimeout = 10000;
	private final int readTimeout = 120000;
	/**
	 * This string is sent as the request body, not in the URL.
	 */
	private final String requestAuth = "request_auth=YOUR_REQUEST_AUTH";

	/**
	 * Walks the interfaces in enumeration order and returns the first non-loopback address of the
	 * requested family, uppercased. For IPv6 the zone suffix is cut, so "FE80::1%WLAN0" becomes
	 * "FE80::1". Returns "" when nothing matches or any exception occurs.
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
								return delim<0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ignored) { }
		return "";
	}

	/**
	 * Returns the third field of the last line whose first field equals sizeType, ignoring case.
	 * For example, the line "gfs 1,2,3,4 120" with sizeType "GFS" gives 120. Returns 55 when the
	 * file is missing, no line matches, or reading or parsing fails.
	 */
	public static int getRegionfileSize(String fileName, String sizeType) {
		int fileSize = 55;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

		FileInputStream fstream = null;
		File regionFile = new File(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/" + fileName);
		try {
			fstream = new FileInputStream(regionFile);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException: " + e.getMessage(), e);
		}
		if (fstream != null) {
			try {
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				// size found so far; only kept if the whole file is read without error
				int foundSize = 55;
				try {
					// Read File Line By Line
					while ((strLine = br.readLine()) != null) {
						strLine = strLine.trim();
						if (strLine.length() == 0) {
							continue;
						}
						// split strLine by ' '
						String[] parts = strLine.split(" ");
						// split always yields at least one element, so parts[0] is safe here.
						// Lines with fewer than three fields are ignored even when the name
						// matches.
						if (parts[0].equalsIgnoreCase(sizeType) &&
	                            parts.length >= 3) {
							foundSize = Integer.parseInt(parts[2]);
						}
					}
					// Because this is the only place the result is committed, a bad number on any
					// later line throws first, and 55 is returned even if an earlier line matched.
					fileSize = foundSize;
				} catch (Exception e) {
					Log.e(TAG, "" + e.getMessage());
				}
				// Closing the wrapper also closes fstream.
				in.close();
			}
			catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage(), e);
			}
		}
		return fileSize;
	}

	/**
	 * Returns null when the file cannot be opened. Otherwise it returns one display string per
	 * non-blank line. If a line is malformed, reading stops and the strings built so far are
	 * returned.
	 */
	public static String[] readRegionfileCoordinates(String fileName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

		List<String> items = new ArrayList<>();

		FileInputStream fstream = null;
		File regionFile = new File(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/" + fileName);
		try {
			fstream = new FileInputStream(regionFile);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException: " + e.getMessage(), e);
		}
		if (fstream == null) {
			return null;
		}
		try {
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			// Any value other than "dd" or "dms", including the default "ddm", keeps the
			// degree-minute text built first below.
			String coordinateFormat = prefs.getString("unit_coordinates", "ddm");
			// Read File Line By Line
			while ((strLine = br.readLine()) != null)   {
				strLine = strLine.trim();
				if (strLine.length() == 0)
					continue;
				// split strLine by ' '
				String[] parts = strLine.split(" ");
				// Indexes 0 and 1 are longitudes and 2 and 3 are latitudes. For example,
				// "-10,5,40,50" is shown as Lat 40 to 50 / Lon -10 to 5, each value formatted by
				// GeoMath.
				String[] coordinates = parts[1].split(",");
				String regionCoordinates = " Lat:  " +
						GeoMath.convertLatitudeDectoDegMin(Double.parseDouble(coordinates[2])) + " - " +
						GeoMath.convertLatitudeDectoDegMin(Double.parseDouble(coordinates[3])) + " / Lon: " +
						GeoMath.convertLongitudeDectoDegMin(Double.parseDouble(coordinates[0])) + " - " +
						GeoMath.convertLongitudeDectoDegMin(Double.parseDouble(coordinates[1]));
				if (coordinateFormat.equals("dd")) {
					regionCoordinates = " Lat:  " +
							GeoMath.convertLatitudeDectoDec(Double.parseDouble(coordinates[2])) + " - " +
							GeoMath.convertLatitudeDectoDec(Double.parseDouble(coordinates[3])) + " / Lon: " +
							GeoMath.convertLongitudeDectoDec(Double.parseDouble(coordinates[0])) + " - " +
							GeoMath.convertLongitudeDectoDec(Double.parseDouble(coordinates[1]));
				} else if (coordinateFormat.equals("dms")) {
					regionCoordinates = " Lat:  " +
							GeoMath.convertLatitudeDectoDegMinSec(Double.parseDouble(coordinates[2])) + " - " +
							GeoMath.convertLatitudeDectoDegMinSec(Double.parseDouble(coordinates[3])) + " / Lon: " +
							GeoMath.convertLongitudeDectoDegMinSec(Double.parseDouble(coordinates[0])) + " - " +
							GeoMath.convertLongitudeDectoDegMinSec(Double.parseDouble(coordinates[1]));
				}
				items.add(regionCoordinates);
			}
			in.close();
		}
		catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		} finally {
			try {
				// This runs even when parsing threw before in.close, so the stream is closed on
				// every path after a successful open.
				fstream.close();
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.getMessage(), e);
			}
		}
		String[] regionsList = new String[items.size()];
		items.toArray(regionsList);

		return regionsList;
	}

	/**
	 * Returns the first field of each non-blank line in file order, or null when the file cannot
	 * be opened. On a read error it returns the names gathered so far. Blank lines are skipped
	 * here just as in readRegionfileCoordinates, so for a file whose lines all parse, both arrays
	 * line up index by index.
	 */
	public static String[] readRegionfileNames(String fileName) {
		List<String> items = new ArrayList<>();

		FileInputStream fstream = null;
		File regionFile = new File(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/" + fileName);
		try {
			fstream = new FileInputStream(regionFile);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException: " + e.getMessage(), e);
		}
		if (fstream == null) {
			return null;
		}
		try {
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			//Read File Line By Line
			while ((strLine = br.readLine()) != null)   {
				strLine = strLine.trim();
				if (strLine.length() == 0) continue;
				//split strLine by ' '
				String[] parts = strLine.split(" ");
				items.add(parts[0]);
			}
			in.close();
		}catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
		String[] regionsList = new String[items.size()];
		items.toArray(regionsList);

		return regionsList;
	}

	/**
	 * Always returns true, whether or not a download is started. No download starts when the
	 * device is offline or the folder cannot be created. The task runs on the thread-pool
	 * executor, so it can run alongside other tasks.
	 */
	public boolean getRegionsFiles(String name, String file, String fileDir) {
		this.requestName = name;
		this.fileName = file;
		this.regionDir = fileDir;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		// The download goes to "tmp_" plus the file name, for example "tmp_regions.txt", so an
		// existing copy is left untouched until the final rename.
		tempFileName = "tmp_" + file;
		boolean dirExists = true;

		File dir = new File(SailGribApp.getAppBasePath() + fileDir);
		if (!dir.exists()) {
			// mkdir creates only the last path element; if a parent is missing it fails, and no
			// download is started.
			dirExists =  dir.mkdir();
		}
		filePath = SailGribApp.getAppBasePath() + "/" + fileDir + "/" + tempFileName;
		
		if (isOnline() && dirExists) {
			RegionFilesDownloadTask dl = new RegionFilesDownloadTask();
			dl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			Log.d(TAG, "Downloading region files");
		}
		return true;
	}

	/**
	 * The string parameters are not used. The result is fileName, which is replaced by the status
	 * code text for the listed error codes.
	 */
	public class RegionFilesDownloadTask extends AsyncTask<String, String, String> {
		private int fileSize;

		protected String doInBackground(String... files) {
			OutputStreamWriter wr = null;
			URL url = null;
			HttpURLConnection myConnection = null;
			try {
				String urlString = baseUrl + requestName + "?";
				url = new URL(urlString);
				myConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				myConnection.setRequestMethod("GET");
				//need to do a "POST"
				myConnection.setDoOutput(true);
				myConnection.setConnectTimeout(connectTimeout);
				myConnection.setReadTimeout(readTimeout);
				myConnection.setRequestProperty("connection", "close");

				wr = new OutputStreamWriter(myConnection.getOutputStream());
				wr.write(requestAuth);
				// Sends the request
				wr.flush();
				// The request is sent by the flush and the response code is read here.
				int mCode = myConnection.getResponseCode();
				if (mCode == 200) {
					// 200 - connected
					int count;
					long total = 0;
					// Progress is published in this order: "0", then the content length, then
					// percentages. A receiver must know this order to tell the values apart.
					publishProgress("0");
					// download the file
					FileOutputStream output = new FileOutputStream(new File(filePath));
					InputStream input = null;
					try {
						input = myConnection.getInputStream();
						// getContentLength returns -1 when the length is unknown. In that case no
						// percentages are published and fileSize stays -1.
						long lengthOfFile = (long) myConnection.getContentLength();
						fileSize = (int)lengthOfFile;
						publishProgress("" + fileSize);
						byte data[] = new byte[1024];

						while ((count = input.read(data)) > 0) {
							total += count;
							// publishing the progress
							if (lengthOfFile > 0) {
								// total is a long, so total * 100 cannot overflow for large files.
								// For a 2048-byte file read in 1024-byte chunks, this publishes
								// "50" and then "100".
								publishProgress(String.valueOf((int) (total * 100 / lengthOfFile)));
							}
							output.write(data, 0, count);
						}
					} finally {
						output.close();
						if (input != null) {
							input.close();
						}
					}
				} else if (mCode == 401) {
					// For these codes nothing is written to the temp file, and the code string
					// becomes the task result and the name used in onDownloadFinished.
					fileName = "401";
					Log.d(TAG, "connected to Weather Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
				} else if (mCode == 403) {
					fileName = "403";
					Log.d(TAG, "connected to Weather Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
				} else if (mCode == 415) {
					fileName = "415";
					Log.d(TAG, "connected to Weather Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
				} else if (mCode == 500) {
					fileName = "500";
					Log.d(TAG, "connected to Weather Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
				} else if (mCode == 444) {
					fileName = "444";
					Log.d(TAG, "connected to Weather Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
				} else if (mCode == 400) {
					fileName = "400";
					Log.d(TAG, "connected to Weather Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
				} else {
					Log.d(TAG, "connected to Weather Server - unknown mCode; " + mCode);
				}

			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
				this.cancel(true);
			} catch (IOException e) {
				Log.e(TAG, "IOException: failed to connect to " + baseUrl + " after " + connectTimeout + "ms");
				// Deleting the partial temp file means a truncated download is never renamed into
				// place. Cancelling makes AsyncTask call onCancelled instead of onPostExecute.
				new File(filePath).delete();
				this.cancel(true);
			} finally {
				if (wr != null) {
					try {
						wr.close();
					} catch (Exception e) {
						Log.e(TAG, "Exception", e);
						this.cancel(true);
					}
				}
			}

			myConnection.disconnect();

			return fileName;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * AsyncTask runs these callbacks on the main thread and forwards them to the overridable
		 * hooks below.
		 */
		protected void onProgressUpdate(String... progress) {
			onDownloadProgress(progress);
		}

		protected void onPostExecute(String file) {
			onDownloadFinished(file);
		}

		protected void onCancelled(String file) {
			onDownloadCancelled(file);
		}

		/**
		 * These hooks do nothing by default; a subclass can override them to react to progress or
		 * cancellation.
		 */
		protected void onDownloadProgress(String... progress) {
			// default
		}

		protected void onDownloadCancelled(String file) {
			// default
		}

		/**
		 * Temp files of 10 bytes or less are left in place and the target file is kept.
		 */
		protected void onDownloadFinished(String file) {
			
			Log.d(TAG, "Downloaded regions file " + fileName + " of size: " + fileSize + "b");
			
			File file1 = new File(SailGribApp.getAppBasePath() + regionDir + "/" + fileName);
			File tmpFile = new File(SailGribApp.getAppBasePath() + regionDir + "/" + tempFileName);
			if (tmpFile.exists() && tmpFile.length() > 10) {
				if (tmpFile.renameTo(file1)  == true) {
					Log.d(TAG, "Replaced region file: " + fileName);
				}
			}
		}
	}

	/**
	 * Returns true only when there is an active network that is connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)SailGribApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
}
