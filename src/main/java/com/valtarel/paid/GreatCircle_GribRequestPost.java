/*
 * Sends a form-encoded POST carrying an account email, an account password and an XML request to
 * the GRIB server, and streams a 200 response into a file in the user's GRIB directory on external
 * storage. The constructor does all the work: it shows the parent activity's progress bar, checks
 * connectivity, and then either starts the background task or hides the bar and shows a no-network
 * toast. The task returns the file name, a status code as text, or an empty string. The UI-thread
 * completion turns codes into toasts and records a file name in shared preferences.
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
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class GreatCircle_GribRequestPost {
	/*
	 * Posts a GRIB request to the Great Circle server and downloads the
	 * returned GRIB file into the GRIB directory.
	 */
	private Logger logger = Logger.getLogger(GreatCircle_GribRequestPost.class);
	private final String serverUrl = "https://grib-server.greatcircle.be/sailgrib/grib_request_post.php";
	private final String defaultDirectory = "Download";
	/**
	 * HTTP authentication credentials for the default Authenticator, separate from the email and
	 * accountPassword sent in the request body.
	 */
	private String username, password;
	private String email;
	private String accountPassword;
	private String xml;
	private String fileName;
	private ProgressBar progressBar;
	private Activity parent;
	Context context;

	private static final String logTag = GreatCircle_GribRequestPost.class
			.getSimpleName();

	/**
	 * Starting the download is a side effect of construction, so the parent must already host a
	 * view with id progressBarDownload.
	 */
	public GreatCircle_GribRequestPost(Activity parent, Context context,
			String username, String password, String email,
			String accountPassword, String xml, String fileName) {
		super();

		this.setParent(parent);
		this.context = context;
		this.username = username;
		this.password = password;
		this.email = email;
		this.accountPassword = accountPassword;
		this.xml = xml;
		this.fileName = fileName;

		progressBar = (ProgressBar) parent
				.findViewById(R.id.progressBarDownload);
		progressBar.setVisibility(View.VISIBLE);

		if (isOnline()) {
			new DownloadTask().execute();

		} else {
			progressBar.setVisibility(View.GONE);
			Toast.makeText(context,
					context.getString(R.string.gc_gribrequestpost_no_network),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * True only when an active network exists and reports connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * Ignores its execute parameters; progress values are decimal integers as strings.
	 */
	private class DownloadTask extends AsyncTask<String, String, String> {

		/**
		 * Response size in KiB, truncated: 250000 bytes gives 244, and an unknown length of -1
		 * gives 0; shown in every toast.
		 */
		int totalKb;
		private boolean verbose = false;
		/**
		 * Time of the last progress toast, in epoch milliseconds, used to throttle toasts.
		 */
		private long lastToastTime = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {

			final String TAG = "doInBackGround";

			OutputStreamWriter out = null;
			HttpURLConnection conn = null;
			FileOutputStream fos = null;
			InputStream is = null;

			String fName = fileName;
			URL url;
			String data = "";
			// Once downloaded, the result is the file name; otherwise an error code or empty
			String result = "";

			// get grib directory name with default value
			Context context = SailGribApp.getAppContext();
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			String gribDirectory = sharedPrefs.getString("my_grib_directory",
					defaultDirectory);

			// A stored but empty preference falls back to the default directory, the same as a
			// missing one.
			if (gribDirectory.length() == 0) {
				gribDirectory = defaultDirectory;
			}

			String SdCardPath = SailGribApp.getExternalStoragePath().getAbsolutePath();
			// For example, storage root /sdcard, directory Download and name a.grb give
			// /sdcard/Download/a.grb.
			String path = (SdCardPath + "/" + gribDirectory + "/" + fName);

			try {
				url = new URL(serverUrl);
				// Required for download as username and password are requested
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(username, password
								.toCharArray());
					}
				});
				conn = (HttpURLConnection) FirebasePerfUrlConnection
						.instrument(url.openConnection());

				conn.setRequestMethod("POST");
				conn.setDoOutput(true);

				// Each key and value is URL-encoded so that characters such as & or = in the XML
				// cannot split the body into extra fields.
				data = URLEncoder.encode("email", "UTF-8") + "="
						+ URLEncoder.encode(email, "UTF-8");

				data += "&" + URLEncoder.encode("password", "UTF-8") + "="
						+ URLEncoder.encode(accountPassword, "UTF-8");
				data += "&" + URLEncoder.encode("xml", "UTF-8") + "="
						+ URLEncoder.encode(xml, "UTF-8");

				// When verbose is set, the body is rebuilt without encoding and logged with the
				// password masked.
				if (verbose) {
					data = "email=" + email + "&password=" + accountPassword
							+ "&xml=" + xml;

					Log.v(logTag, "Post parameters: " + "email=" + email
							+ "&password=****" + "&xml=" + xml);
				}

				out = new OutputStreamWriter(conn.getOutputStream());
				out.write(data);
				out.flush();

				// Reading the status code completes the request; only 200 creates the file.
				int resCode = conn.getResponseCode();
				if (resCode == 200) {
					fos = new FileOutputStream(new File(path));
					is = conn.getInputStream();
					long totalBytes = conn.getContentLength();
					totalKb = (int) (totalBytes / 1024);
					// This first update passes the size in KiB, which onProgressUpdate also gives
					// to setProgress before the percentages follow.
					publishProgress("" + totalKb);
					byte[] buffer = new byte[1024];
					int length;
					long totalBytesRead = 0;
					// The loop stops when read returns -1 at end of stream; a percentage is
					// published only when the length is known, for example 512000 of 1024000 bytes
					// gives 50.
					while ((length = is.read(buffer)) > 0) {
						totalBytesRead += length;
						if (totalBytes > 0) {
							publishProgress(""
									+ (int) ((totalBytesRead * 100) / totalBytes));
						}
						if (verbose) {
							Log.v("gct",
									"dowloading file:"
											+ (int) ((totalBytesRead * 100) / totalBytes)
											+ "% done");
						}
						fos.write(buffer, 0, length);
					}
					fos.close();

					// A file name as result tells onPostExecute that the download succeeded.
					result = fName;

				} else if (resCode == 415) {

					result = "415";
				} else if (resCode == 403) {

					result = "403";

				} else if (resCode == 400) {

					result = "400";
				} else if (resCode == 444) {

					result = "444";
				} else if (resCode == 401) {

					// Any other status leaves result empty, and onPostExecute then does nothing.
					result = "401";
				}

			} catch (MalformedURLException e) {
				Log.e(logTag, "MalformedURLException", e);
				logger.error("GreatCircle_GribRequestPost " + TAG
						+ ", MalformedURLException: " + e.getMessage());
			} catch (IOException e) {
				Log.e(logTag, "IOException", e);
				logger.error("GreatCircle_GribRequestPost " + TAG
						+ ", IOException: " + e.getMessage());
			} finally {
				try {
					out.close();
				} catch (Exception e) {
					Log.e(logTag, "Exception", e);
				}
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
					Log.e(logTag, "Exception", e);
				}
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
					Log.e(logTag, "Exception", e);
				}
			}
			conn.disconnect();
			if (verbose) {
				Log.v(logTag, "Disconnected from grib server");
			}

			return result;

		}

		@Override
		protected void onProgressUpdate(String... progress) {

			long currentTime = System.currentTimeMillis();
			// Throttles toasts to at most one per 2000 ms; updates arriving at 0, 1500 and 2600 ms
			// after the last toast show only the first and third.
			if ((currentTime - lastToastTime) > 2000) {
				Toast.makeText(
						context,
						context.getString(R.string.gc_gribrequestpost_downloading)
								+ fileName + " / " + totalKb + " kb",
						Toast.LENGTH_SHORT).show();
				lastToastTime = currentTime;
			}
			// Every update moves the bar, even when no toast is shown.
			progressBar.setProgress(Integer.parseInt(progress[0]));

		}

		@Override
		protected void onPostExecute(String result) {

			final Context context = SailGribApp.getAppContext();

			final SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			// 400 and 444 both show the cannot-execute message.
			if (result.equals("400")) {
				Toast.makeText(
						context,
						context.getString(R.string.gc_gribrequestpost_cannot_execute),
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

			} else if (result.length() > 0) {
				SharedPreferences.Editor edit = sharedPrefs.edit();
				edit.putBoolean("open_gc_grib_file", true);
				edit.putString("gc_grib_file_name", result);
				edit.commit();
			}

		}
	}

	public Activity getParent() {
		return parent;
	}

	public void setParent(Activity parent) {
		this.parent = parent;
	}
}
