/*
 * Downloads a GRIB file for a request string appended to a fixed server address, saves it under
 * external storage and reports progress in the calling activity. The constructor does all the
 * work: it builds the URL, shows the download progress bar, checks connectivity, and then either
 * starts a background task or shows a no-network toast. The task streams the response to disk and
 * publishes progress strings, which the UI thread turns into progress bar updates and throttled
 * toasts. The task returns either the file name or an HTTP status code as text. On success the
 * file name and an open flag are written to default shared preferences; known error codes become
 * toasts.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class GMN_GribRequestGet {
    private static final String TAG = "GMN_GribRequestGet";
    private final String baseUrl = "http://gribs2.gmn-usa.com/cgi-bin/weather_fetchdev.pl?";
    /**
     * Timeouts are in milliseconds: 10 seconds to connect and 2 minutes between reads of the
     * response.
     */
    private final int connectTimeout = 10000;
    private final int readTimeout = 120000;
    /**
     * Fallback folder under external storage, used when the directory preference is missing or
     * empty.
     */
    private final String defaultDirectory = "Download";
    private Logger logger = Logger.getLogger(GMN_GribRequestGet.class);
    private Context context;
    private Activity activity;
    private String fileName;
    private String url;
    private SharedPreferences preferences;
    private ProgressBar progressBar;
    private ProgressBar secondaryProgressBar;
    /**
     * Gates the extra verbose logging; nothing in this class changes it from false.
     */
    private Boolean verbose = false;
    /**
     * Starting the download is a side effect of construction, so callers make no further call. It
     * must be constructed on the UI thread because it touches views and executes an AsyncTask.
     */
    public GMN_GribRequestGet(Activity activity, Context context, String url, String filename) {
        this.setParent(activity);
        this.context = context;
        this.fileName = filename;
        try {
            // The caller's url argument is only the query part; it is appended after the "?" that
            // ends baseUrl.
            this.url = this.baseUrl + url;
            preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

            // The bar is made visible before the connectivity check and is hidden again on every
            // path that does not download.
            this.progressBar = (ProgressBar) this.activity.findViewById(R.id.progressBarDownload);
            this.progressBar.setVisibility(View.VISIBLE);

            if (isOnline()) {
                Log.v(TAG, "GMN grib file URL:" + this.url);

                new GribDownloadTask().execute();
            } else {
                this.progressBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_no_network), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            logger.error(this.TAG + " " + e.getMessage());
            Log.v(this.TAG, "" + e.getMessage());
            this.progressBar.setVisibility(View.GONE);
            if (this.verbose) {
                Log.v(this.TAG, "Download task was canceled");
            }
        }
    }

    public Activity getParent() {
        return this.activity;
    }

    public void setParent(Activity activity) {
        this.activity = activity;
    }

    /**
     * isConnectedOrConnecting also counts a link that is still being set up, so a request can pass
     * this check and still fail later with an IOException.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Parameters are unused; progress values travel as strings; the result is the file name on
     * success or an HTTP status code as text.
     */
    private class GribDownloadTask extends AsyncTask<String, String, String> {
        /**
         * Starts at 0 so the first non-zero progress update always shows a toast.
         */
        private long lastToastTime = 0;
        /**
         * Set on the background thread and read on the UI thread when building the toast text.
         */
        private int kilobytes;

        /**
         * Logs close failures instead of throwing, so the finally blocks can close both streams
         * even if one close fails.
         */
        private void closeStream(Closeable stream) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException: " + e.getMessage(), e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // On success the file name is returned, otherwise the HTTP error code
            String res = fileName;
            String my_grib_directory = preferences.getString("my_grib_directory", defaultDirectory);
            if (my_grib_directory.length() == 0) {
                my_grib_directory = defaultDirectory;
            }
            // For example, the directory "Download" and the name "a.grb" give <external
            // storage>/Download/a.grb. If the folder does not exist, FileOutputStream throws an
            // IOException and the task is cancelled.
            final String path = SailGribApp.getExternalStoragePath() + "/" + my_grib_directory + "/" + fileName;

            // The check is case-insensitive on the first four characters, so both http and https
            // URLs take the HttpURLConnection branch.
            String protocole = url.substring(0, 4);
            // total is a long so that total * 100 cannot overflow an int on large files.
            long total = 0;
            if (protocole.equalsIgnoreCase("http")) {
                HttpURLConnection connection = null;
                OutputStreamWriter out = null;
                FileOutputStream fos = null;
                InputStream inputStream = null;
                try {
                    // Create a URL for the desired page
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    out = new OutputStreamWriter(connection.getOutputStream());

                    // Write the request
                    out.write(url);
                    out.flush();

                    // Read the response
                    int statusCode = connection.getResponseCode();

                    // Only a 200 response writes a file; any other status leaves res as the code
                    // in text form.
                    if (statusCode == HttpURLConnection.HTTP_OK) {

                        // The UI thread treats "0" as the signal to swap the primary bar for the
                        // secondary one.
                        publishProgress("0");

                        fos = new FileOutputStream(new File(path));


                        inputStream = connection.getInputStream();
                        // getContentLength returns -1 when the length is unknown; kilobytes is
                        // then 0, no percentages are published and the toast shows "? kb". For
                        // example, 2,500,000 bytes gives 2441 kb.
                        long fileSize = connection.getContentLength();
                        kilobytes = (int) (fileSize / 1024);
                        publishProgress("" + kilobytes);
                        byte[] buffer = new byte[1024];
                        int bufferLength = 0;

                        // The loop stops when read returns -1 at the end of the stream.
                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            total += bufferLength;

                            if (fileSize > 0) {
                                // For example, 1,250,000 of 2,500,000 bytes gives 1,250,000 * 100
                                // / 2,500,000 = 50.
                                publishProgress(String.valueOf((int) (total * 100 / fileSize)));
                                if (verbose) {
                                    Log.v(TAG, "dowloading file:" + (int) (total * 100 / fileSize) + "% done");
                                }
                            }
                            fos.write(buffer, 0, bufferLength);
                        }
                        fos.close();

                    } else {
                        // Each branch yields the numeric code as a string; onPostExecute shows a
                        // toast only for 400, 401, 403, 415 and 444.
                        if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            res = "400";
                        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            res = "401";
                        } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            res = "403";
                        } else if (statusCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE) {
                            res = "415";
                        } else if (statusCode == 444) {
                            res = "444";
                        } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            res = "500";
                        } else {
                            res = String.valueOf(statusCode);
                        }

                    }
                } catch (MalformedURLException e) {
                    Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
                    logger.error("" + TAG + " MalformedURLException: " + e.getMessage());

                    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute.
                    // The bar is hidden, but no toast appears and the preferences are not changed.
                    this.cancel(true);


                } catch (IOException e) {
                    Log.e(TAG, "IOException: " + e.getMessage(), e);
                    logger.error("" + TAG + " IOException: " + e.getMessage());

                    this.cancel(true);

                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        this.cancel(true);
                    }
                    closeStream(fos);
                    closeStream(inputStream);
                }
                // Disconnect runs after the finally block has closed the writer and both streams.
                connection.disconnect();
            } else {
                // This branch reads no status code, so whenever it finishes without an exception
                // it returns the file name.
                FileOutputStream fos = null;
                InputStream inputStream = null;
                try {

                    // Create a URL for the desired page
                    URL url_ = new URL(url);

                    URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url_.openConnection());
                    fos = new FileOutputStream(new File(path));
                    inputStream = connection.getInputStream();
                    long fileSize = connection.getContentLength();
                    kilobytes = (int) (fileSize / 1024);
                    // With an unknown size, "1" is published because a zero value would show no
                    // toast. Since "0" is never published here, the primary bar is not swapped
                    // out.
                    if (fileSize <= 0) {
                        publishProgress("1");
                    } else {
                        publishProgress("" + kilobytes);
                    }
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        total += bufferLength;
                        if (fileSize > 0) {
                            publishProgress(String.valueOf((int) (total * 100 / fileSize)));
                            if (verbose) {
                                Log.v(TAG, "dowloading file:" + (int) (total * 100 / fileSize) + "% done");
                            }
                        }
                        fos.write(buffer, 0, bufferLength);
                    }
                    fos.close();

                } catch (MalformedURLException e) {
                    Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
                    logger.error("ConnectToOtherGribServer" + " doInBackground" + " MalformedURLException: " + e.getMessage());

                    this.cancel(true);

                } catch (IOException e) {
                    Log.e(TAG, "IOException: " + e.getMessage(), e);
                    logger.error("" + TAG + " IOException: " + e.getMessage());

                    this.cancel(true);
                } finally {
                    closeStream(fos);
                    closeStream(inputStream);
                }
            }

            if (verbose) {
                Log.v(TAG, "Disconnected from grib server");
            }
            return res;
        }

        /**
         * Runs on the UI thread. Each value is parsed as an int, and the kilobyte count and the
         * percentages both go to setProgress. The secondary bar is looked up on every call; if it
         * is missing, only toasts are shown.
         */
        protected void onProgressUpdate(String... progress) {
            long now = System.currentTimeMillis();
            secondaryProgressBar = (ProgressBar) activity.findViewById(R.id.progressBarDownload2);
            if (secondaryProgressBar != null) {
                if (Integer.parseInt(progress[0]) == 0) {
                    progressBar.setVisibility(View.GONE);
                    secondaryProgressBar.setVisibility(View.VISIBLE);
                }
                secondaryProgressBar.setProgress(Integer.parseInt(progress[0]));
            }

            // Toasts are throttled to at most one every 2 seconds, and a value of 0 never produces
            // one.
            if (now - lastToastTime > 2000) {
                if (Integer.parseInt(progress[0]) != 0) {
                    String message = context.getString(R.string.gc_gribrequestpost_downloading) + fileName + " / ";

                    if (kilobytes > 0) {
                        message += kilobytes + " kb";
                    } else {
                        message += "? kb";
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    lastToastTime = now;
                }
            }
        }

        /**
         * Receives the result only when the task was not cancelled. It first hides both bars, then
         * maps the result to a toast or to a preference update.
         */
        protected void onPostExecute(String results) {
            try {
                progressBar.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                Log.e(TAG, "IOException: " + e.getMessage(), e);
                logger.error(TAG + " IOException: " + e.getMessage());
            }

            if (secondaryProgressBar != null) {
                try {
                    secondaryProgressBar.setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    Log.e(TAG, "IOException: " + e.getMessage(), e);
                    logger.error(TAG + " IOException: " + e.getMessage());
                }
            }

            if (results.equals("400")) {
                Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
            } else if (results.equals("401")) {
                Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_autentication_failed), Toast.LENGTH_LONG).show();
            } else if (results.equals("403")) {
                Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_invalid_email), Toast.LENGTH_LONG).show();
            } else if (results.equals("415")) {
                Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_unvailabe_model), Toast.LENGTH_LONG).show();
            } else if (results.equals("444")) {
                Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
            } else if (results.equals(fileName)) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putBoolean("open_gc_grib_file", true);
                preferencesEditor.putString("gc_grib_file_name", results);
                // commit writes the preferences synchronously on the UI thread before returning.
                preferencesEditor.commit();
            }
        }

        @Override
        protected void onCancelled(String file) {
            progressBar.setVisibility(View.GONE);
            if (verbose) {
                Log.v(TAG, "Download task was canceled");
            }
        }

    }

}
