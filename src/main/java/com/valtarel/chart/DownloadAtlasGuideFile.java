/*
 * Downloads a PDF guide over HTTP into the app's Download folder and opens it in an external PDF
 * viewer. getAtlasGuideFile builds localFilePath and then takes one of three paths: if a local
 * copy exists it asks whether to re-download or open it, otherwise it starts
 * AtlasGuideDownloadTask when online, or shows a no-network toast. The task streams the response
 * body to localFilePath on a background thread and stores the HTTP status in responseCode.
 * onPostExecute then reads that status on the UI thread to choose between a failure toast and
 * opening the file through openPdf. openPdf reads localFilePath, so getAtlasGuideFile must run
 * first to set it.
 */
package com.valtarel.chart;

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

public class DownloadAtlasGuideFile {

		/**
		 * The request URL is this prefix plus the chart_help_file_name string, the same name used
		 * for the local file.
		 */
		public final String baseUrl = "http://downloads.example/help/";
		/**
		 * Timeouts are in milliseconds: 10 s to connect and 120 s of waiting for data on each
		 * read.
		 */
		public final int connectTimeoutMillis = 10000;
		public final int readTimeoutMillis = 120000;
    /**
     * Subfolder of the app base path that receives the downloaded guide.
     */
    public final String downloadDirName = "Download";
    public String localFilePath;
    /**
     * Written by the background task and read by onPostExecute; 0 means no HTTP status was
     * received.
     */
    public int responseCode;
    public Context context;
    public Activity activity;

		public static Logger logger = Logger.getLogger(DownloadAtlasGuideFile.class);
    public static final String LOG_TAG = "DownloadAtlasGuideFile";

    public DownloadAtlasGuideFile(Activity activity, Context context) {
    	this.activity = activity;
        this.context = context;
    }

    public static Logger getLogger() {
        return logger;
    }
    
    public static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * True only when an active network exists and is connected or connecting; a null active
     * network gives false.
     */
    public static boolean isOnline () {
        ConnectivityManager cm = (ConnectivityManager) SailGribApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return  (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    /**
     * Needs context to resolve strings and activity to host the dialog; both are set by the
     * constructor.
     */
    public void getAtlasGuideFile() {
    final String file = context.getString(R.string.chart_help_file_name);
    		
        // For example base + "/Download/" + file name; openPdf and the download task both use this
        // path.
        localFilePath = SailGribApp.getAppBasePath() + "/" + downloadDirName +"/" + file;
        File localFile = new File(localFilePath);
        // With a local copy present, the positive button re-downloads and overwrites it, and the
        // negative button opens the existing copy; this branch does not check isOnline first.
        if (localFile.exists()) {
				new AlertDialog.Builder(activity)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false)
								.setTitle(context.getString(R.string.chart_help_user_guide_button_text))
								.setMessage(context.getString(R.string.chart_update_help_file))
								.setPositiveButton(context.getString(R.string.chart_help_positive_button), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										new AtlasGuideDownloadTask().execute();
										}
								})
								.setNegativeButton(context.getString(R.string.chart_help_negative_button), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
												openDownloadedGuide(DownloadAtlasGuideFile.this);
										}
								})
								.show();
				}else if (isOnline()) {
				new AtlasGuideDownloadTask().execute();
				}else {
                // Reached only when there is no local copy and no network.
                String noNetWork = context.getString(R.string.gc_gribrequestpost_no_network);
                Toast.makeText(context, noNetWork, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Static bridge so the anonymous listeners and the inner task can open the outer instance's
     * file.
     */
    public static void openDownloadedGuide(DownloadAtlasGuideFile downloadAtlasGuideFile) {
    	downloadAtlasGuideFile.openPdf();
    }
    
    
    /**
     * Does nothing when the file is absent, for example after a failed download deleted the
     * partial file.
     */
    public final void openPdf() {
    		File file = new File(localFilePath);  
    		if (file.exists())   {
    				Uri path = Uri.fromFile(file);   
    				Intent intent = new Intent(Intent.ACTION_VIEW);   
    				// A new task is needed because context may not be an Activity.
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
    				intent.setDataAndType(path, "application/pdf");   
    				try {     
    						context.startActivity(intent);   
    				}   
    				catch (ActivityNotFoundException e)   {     
    						// Shown when no installed app handles application/pdf.
    						Toast.makeText(context, context.getString(R.string.chart_download_pdf_reader), Toast.LENGTH_LONG).show();   
    				} 
    		} 
		}



        /**
         * Non-static inner class, so it reads and writes the outer instance's localFilePath,
         * responseCode and context.
         */
        public class AtlasGuideDownloadTask extends AsyncTask<String, String, String> {

                /**
                 * Downloads the guide file to the local file path.
                 */
                @Override
                public String doInBackground(String... params) {

                    URL url;
                    HttpURLConnection httpURLConnection = null;
                    try {
                        url = new URL(baseUrl+context.getString(R.string.chart_help_file_name));
                        // Wrapped by Firebase Performance so that the request is measured.
                        httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        httpURLConnection.setRequestMethod("GET");
                        httpURLConnection.setDoOutput(false);
                        httpURLConnection.setConnectTimeout(connectTimeoutMillis);
                        httpURLConnection.setReadTimeout(readTimeoutMillis);
                        // Asks the server not to keep the connection alive after this single
                        // download.
                        httpURLConnection.setRequestProperty("connection", "close");


												// If getResponseCode throws, the value stays 0,
												// which onPostExecute would treat as a failure.
												responseCode = 0; // reset http response code
												responseCode = httpURLConnection.getResponseCode();
												
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                        		// Server received the request and sent data. 
													
													final FileOutputStream out = new FileOutputStream(new File(localFilePath));
													InputStream in = null;
													// Set only after every byte is written and the
													// stream is closed; the finally block uses it to
													// tell a full download from a broken one.
													boolean complete = false;
													try {
															in = httpURLConnection.getInputStream();

															int count;
															final int buffer_size=1024;
															byte[] data = new byte[buffer_size];
															// read returns -1 at end of stream, which ends the
															// loop.
															while ((count=in.read(data)) > 0) {
																	out.write(data, 0, count);
															}
															out.close();
															complete = true;
													} finally {
															// On an interrupted copy the partial file is
															// deleted, so a later getAtlasGuideFile call does
															// not take a truncated file for an existing guide.
															if (!complete) {
																	try {
																			out.close();
																	} catch (IOException ignored) {
																	}
																	new File(localFilePath).delete();
															}
															if (in != null) {
																	try {
																			in.close();
																	} catch (IOException ignored) {
																	}
															}
													}
                        }
												
                        else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            // Server received the request, but the requested file does not exist
                            DownloadAtlasGuideFile.getLogger().debug("connected to ChartApp Server - mCode; " + responseCode);
                        }
                        

                    } catch (MalformedURLException e) {
                        Log.e(DownloadAtlasGuideFile.getLogTag(), "MalformedURLException: " + e.getMessage(), e);
                        DownloadAtlasGuideFile.getLogger().error("SailGrib_GribRequestGet doInBackground MalformedURLException: " + e.getMessage());
                        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                        // an exception produces neither toast nor viewer.
                        cancel(true);
                    } catch (IOException e) {
                        Log.e(DownloadAtlasGuideFile.getLogTag(), "IOException: " + e.getMessage(), e);
                        DownloadAtlasGuideFile.getLogger().error("SailGrib_GribRequestGet doInBackground IOException: " + e.getMessage());
                        cancel(true);
                    }
                    httpURLConnection.disconnect();
                    // The result is always empty, so the success toast ends with an empty line.
                    return "";
                }
						
								@Override
								public void onProgressUpdate(String... values) {
								}
                @Override
                public void onPreExecute() {
										super.onPreExecute();
									// Runs on the UI thread before doInBackground starts.
									Toast.makeText(context, context.getString(R.string.chart_downloading_help_file), Toast.LENGTH_LONG).show();
								}
                @Override
                public void onPostExecute(String result) {
                    try {
                        // Only an exact 200 counts as success; 0, 404 and other codes all show the
                        // failure toast.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            Toast.makeText(context, context.getString(R.string.chart_failed_downloading_help_file), Toast.LENGTH_LONG).show();
                    } else { // we have received the file successfully
    						Toast.makeText(context, context.getString(R.string.chart_finished_downloading_help_file) + "\n" + result, Toast.LENGTH_LONG).show();
    						// Opens the freshly written file through openPdf.
    						openDownloadedGuide(DownloadAtlasGuideFile.this);
              }
                    } catch (NullPointerException e) {
                        // A null context or resource lookup here is logged rather than crashing
                        // the UI thread.
                        Log.e(DownloadAtlasGuideFile.getLogTag(), "NullPointerException: " + e.getMessage(), e);
                        DownloadAtlasGuideFile.getLogger().error("SailGrib_GribRequestGet onPostExecute NullPointerException: " + e.getMessage());

                    }
                }

                /**
                 * Left empty, so a cancelled download gives the user no message.
                 */
                @Override
                public void onCancelled(String result) {
                }
        }

        public static int getResponseCode(DownloadAtlasGuideFile downloadAtlasGuideFile) {
                return downloadAtlasGuideFile.responseCode;
        }
 
        /**
         * Assigns the field and returns the value just set.
         */
        public static int setResponseCode(DownloadAtlasGuideFile downloadAtlasGuideFile, int responseCode) {
        		return downloadAtlasGuideFile.responseCode = responseCode;
        }

        public static Context getContext(DownloadAtlasGuideFile dl) {
                return dl.context;
        }
        public static String getLocalFilePath(DownloadAtlasGuideFile dl) {
        	return dl.localFilePath;
        }
}
