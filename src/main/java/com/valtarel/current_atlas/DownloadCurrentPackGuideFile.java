/*
 * Lets the user get the current-atlas guide PDF into the "Download" folder under the app base path
 * and view it. getAtlasGuideFile builds the target path, then asks whether to download again or
 * open the existing copy, or, when there is no copy, starts a download if the device reports a
 * network. GuideFileDownloadTask does the HTTP GET in the background into a ".part" file, renames
 * it over the target and stores the HTTP status in the shared responseCode field. The UI-thread
 * callback reads that status and either shows a failure toast or opens the PDF through
 * openDownloadedPdf.
 */
package com.valtarel.current_atlas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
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

public class DownloadCurrentPackGuideFile {
	public final static String TAG = DownloadCurrentPackGuideFile.class
			.getSimpleName();
	public static Logger LOGGER = Logger
			.getLogger(DownloadCurrentPackGuideFile.class);
	/**
	 * Set only by getAtlasGuideFile and read later by the download task and openDownloadedPdf, so
	 * getAtlasGuideFile must run before either of them.
	 */
	public String filePath;
	public Context context;
	public Activity activity;
	/**
	 * Written on the background thread and read on the UI thread in handleResult. That is the only
	 * way the task reports success, because the returned result string is always empty.
	 */
	public int responseCode;
	public final String helpUrl = "http://files.example/help/";
	/**
	 * Both timeouts are in milliseconds: 10 s to connect, and up to 120 s waiting on any single
	 * read.
	 */
	public final int connectTimeout = 10000;
	public final int readTimeout = 120000;
	public final String downloadFolderName = "Download";

	public DownloadCurrentPackGuideFile(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	/**
	 * The file name comes from a string resource, so the local path and the download URL always
	 * use the same name.
	 */
	public void getAtlasGuideFile() {
		// Help file must be downloaded from server
		String usersGuideFileName = context
				.getString(R.string.current_help_file_name);
        // For example, a base path "/x" and the name "guide.pdf" give "/x/Download/guide.pdf".
        this.filePath = SailGribApp.getAppBasePath() + "/" + downloadFolderName + "/" + usersGuideFileName;
		File file = new File(this.filePath);
		// Check if file exists
		Boolean fileExists = file.exists();
		// If the file already exists
		if (fileExists == true) {
			// ask the user whether to download the file again
			new AlertDialog.Builder(this.activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setTitle(
							this.context
									.getString(R.string.current_help_user_guide_button_text))
					.setMessage(
							this.context
									.getString(R.string.current_update_help_file))
					.setPositiveButton(
							this.context
									.getString(R.string.current_help_positive_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Download file
									new GuideFileDownloadTask().execute();
								}
							})
					.setNegativeButton(
							this.context
									.getString(R.string.current_help_negative_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									openDownloadedPdf();
								}
							}).show();
		} else {
			// The check happens only here, so a device with no network gets a toast and no task is
			// started.
			if (isOnline()) {
				new GuideFileDownloadTask().execute();
			} else {
				String noNet = context
						.getString(R.string.gc_gribrequestpost_no_network);
				Toast.makeText(context, noNet, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Check if the deice is connected to internet
	 * 
	 * @return true if connected, false otherwise
	 */
	public static boolean isOnline() {

		// Uses the application context rather than the instance fields, so this static check works
		// without an instance.
		ConnectivityManager connectivityManager = (ConnectivityManager) SailGribApp.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when there is no default network, and the null test
		// keeps the second call from running in that case.
		return (connectivityManager.getActiveNetworkInfo() != null && connectivityManager
				.getActiveNetworkInfo().isConnectedOrConnecting());
	}

	/**
	 * The String parameters and progress values are never used, and the result is always the empty
	 * string.
	 */
	public class GuideFileDownloadTask extends
			AsyncTask<String, String, String> { //BEGIN PUBLIC CLASS

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the user sees the toast before the
			// network request starts.
			Toast.makeText(
					context,
					context.getString(R.string.current_downloading_help_file),
					Toast.LENGTH_LONG).show();
		}

		public String downloadGuideFile(String... params) {

			HttpURLConnection connection = null;

			try {

				URL url = new URL(helpUrl + context.getString(R.string.current_help_file_name));
				// The Firebase Performance wrapper records the request timing, and the cast relies
				// on it returning an HTTP connection.
				connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				// Asks the server to close the connection after this single response.
				connection.setRequestProperty("connection", "close");

				// Reset first, so an exception thrown before getResponseCode leaves 0, which
				// handleResult treats as a failure.
				responseCode = 0;
				// Send the request
				responseCode = connection.getResponseCode();

				// Response is ok
				if (responseCode == HttpURLConnection.HTTP_OK) {

					// Guide file will be saved on the sd card
					File partFile = new File(filePath + ".part");
					FileOutputStream file = new FileOutputStream(partFile);
					InputStream inputstream = null;
					try {
						// Get socket input stream
						inputstream = connection.getInputStream();

						// The body is copied in 1 KB chunks until read returns -1 at end of stream.
						// Any copy already at filePath is replaced only once the body is complete.
						int count;
						byte data[] = new byte[1024];

						// Write to file on sd card
						while ((count = inputstream.read(data)) > 0) {
							file.write(data, 0, count);
						}
					} finally {
						file.close();
						if (inputstream != null) {
							inputstream.close();
						}
					}
					// The target is replaced only here, after the full body has been written and
					// the streams closed.
					if (!partFile.renameTo(new File(filePath))) {
						throw new IOException("Could not replace " + filePath);
					}
				} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					LOGGER.debug("connected to SailGrib Server - mCode; "
							+ responseCode);
				}

			} catch (MalformedURLException e) { 
				Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
				LOGGER.error("SailGrib_GribRequestGet doInBackground MalformedURLException: "
						+ e.getMessage());
				// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, and
				// handleCancelled is empty, so the user gets no result toast.
				this.cancel(true);
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.getMessage(), e);
				LOGGER.error("SailGrib_GribRequestGet doInBackground IOException: "
						+ e.getMessage());
				this.cancel(true);
			}

			connection.disconnect();

			// This empty string is what the success toast appends after its newline.
			return "";
		}

		@Override
		public String doInBackground(String... params) {
			return downloadGuideFile(params);
		}

		public void handleProgress(String... progress) {
			// Not used
		}

		@Override
		public void onProgressUpdate(String... progress) {
			handleProgress(progress);
		}

		public void handleResult(String result) {

			// Display a message depending on result

			try {

				// Any status other than 200 counts as a failure, including the 0 left by an early
				// exception.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Toast.makeText(
									context,
									context.getString(R.string.current_failed_downloading_help_file),
									Toast.LENGTH_LONG).show();

				} else { 
					// Succeeded
					// Toast
					Toast.makeText(
							context,
							context.getString(R.string.current_finished_downloading_help_file)
									+ "\n" + result, Toast.LENGTH_LONG).show();
					// Open the PdfReader to view the file
					openDownloadedPdf();
				}

			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException: " + e.getMessage(), e);
				LOGGER.error("SailGrib_GribRequestGet onPostExecute NullPointerException: "
						+ e.getMessage());
			}

		}

		@Override
		public void onPostExecute(String result) {
			handleResult(result);
		}

		public void handleCancelled(String result) {

		}

		@Override
		public void onCancelled(String result) {
			handleCancelled(result);
		}

	}// END PUBLIC CLASS

	/**
	 * Does nothing when filePath does not exist yet, so a failed first download opens nothing.
	 */
	public final void openDownloadedPdf() {
		File file = new File(this.filePath);
		if (file.exists()) {
			Uri path = Uri.fromFile(file);
			Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets startActivity work when context is not an Activity.
			pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pdfOpenintent.setDataAndType(path, "application/pdf");
			try {
				context.startActivity(pdfOpenintent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(
						context,
						context.getString(R.string.current_download_pdf_reader),
						Toast.LENGTH_LONG).show();
			}

		}
	}

}
