/*
 * Shows the Meteo-consult grib files page in a WebView and turns any download the page starts into
 * a background DownloadTask. The task saves the file under the external storage path. The download
 * listener stores the URL in downloadUrl, starts the task and closes the activity at once; the
 * task then reads the activity's fields (downloadUrl, fileName, preferences, context) through the
 * static accessors after finish(). On success the task records the saved name and sets a flag in
 * preferences. Listed HTTP codes and failures become toasts. A page whose title contains "404"
 * opens a dialog offering the same page in Chrome.
 */
package com.valtarel.paid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * This class presents the Meteo-consult grib files download service
 */
public class MeteoConsultActivity extends BaseActivity {

    public static final String logTag = "MeteoConsultActivity";
    public Logger logger = Logger.getLogger(MeteoConsultActivity.class);

    /**
     * First page loaded, and also the address handed to Chrome from the 404 dialog.
     */
    public final String gribUrl = "http://marine.meteoconsult.fr/carte/meteo-marine/fichiers_grib.php";
    /**
     * Folder under external storage used when the "my_grib_directory" preference is missing or
     * empty.
     */
    public final String defaultDirectory = "Download";
    public final int connectTimeoutMs = 10000;
    public final int readTimeoutMs = 120000;

    /**
     * Set by the download listener and read by downloadFile. The task is executed without
     * arguments, so this field is its only source of the URL.
     */
    public String downloadUrl;
    /**
     * Set by downloadFile; onDownloadResult compares the result with it to recognise success.
     */
    public String fileName;

    public boolean canceled = false;
    public Context context;
    public SharedPreferences preferences;

    /**
     * Activity reference used to build the AlertDialog, which needs an activity context rather
     * than the application context held in context.
     */
    public Activity activity = this;

    public WebView webView;

    /**
     * Enables JavaScript, loads gribUrl and installs the page, title and download handlers.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.meteoconsult);
        setTitle(getString(R.string.app_name));

        context = SailGribApp.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(gribUrl);
        webView.setWebViewClient(new MeteoWebViewClient());

        webView.setWebChromeClient(new MeteoWebChromeClient());

        // Called when the page starts a file download; only the URL is kept, and user agent, MIME
        // type and length are not used.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String urlString, String userAgent, String contentDisposition, String mimeType, long contentLength) {

                downloadUrl = urlString;

                DownloadTask downloadTask = new DownloadTask();
                // execute() receives no arguments, so sUrl in doInBackground is empty.
                downloadTask.execute();
                // Closes the page at once while the task keeps running; the inner task still holds
                // this activity for its fields.
                finish();
            }
        });
    }

    /**
     * When activity starts
     */
    @Override
    public void onStart() {

        super.onStart();
    }

    /**
     * When activity stops
     */
    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Watches page titles to catch a not-found page by its text rather than by an HTTP status.
     */
    public class MeteoWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Any title containing "404" stops loading and opens the dialog; Yes opens Chrome, and
            // No closes the activity.
            if (title.contains("404")) {
                view.stopLoading();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(getString(R.string.meteoconsult_404_alert_title))
                        .setMessage(getString(R.string.meteoconsult_404_alert_message))
                        .setPositiveButton(getString(R.string.meteoconsult_404_alert_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Explicitly targets Chrome's main component with gribUrl as
                                    // data. If that component is absent, startActivity throws
                                    // ActivityNotFoundException and the catch below shows a toast.
                                    // The activity finishes in both paths.
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    intent.setData(Uri.parse(gribUrl));
                                    startActivity(intent);
                                    finish();
                                } catch (ActivityNotFoundException e) {
                                    // Chrome is not installed
                                    Toast.makeText(context, getString(R.string.meteoconsult_404_alert_chrome_not_installed), Toast.LENGTH_SHORT).show();
                                    finish();

                                }

                            }
                        }).setNegativeButton(getString(R.string.meteoconsult_404_alert_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).show();

            }
        }
    }

    /**
     * Shows load errors as a toast. Every link is loaded into this same WebView, with true
     * returned so the system does not also handle it.
     */
    public class MeteoWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Background task to download grib file
     */
    public class DownloadTask extends AsyncTask<String, String, String> {

        /**
         * Whole kilobytes from Content-Length by integer division. For example 5000 bytes gives 4,
         * while an unknown length of -1, or anything under 1024 bytes, gives 0, which turns off
         * progress updates.
         */
        public int downloadedKb;
        /**
         * Starts at 0, so the first progress update always passes the 2000 ms check.
         */
        public long lastToastTime = 0;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... sUrl) {
            return downloadFile(sUrl);
        }

        /**
         * Downloads downloadUrl to a timestamped file. It returns the HTTP status as text when it
         * is not 200, "444" when any exception occurs (the file at filePath is then deleted), or
         * fileName on success.
         */
        public String downloadFile(String... sUrl) {

            URL url;
            HttpURLConnection connection = null;

            // Form file_name
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // UTC keeps the name independent of the device's time zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar c = Calendar.getInstance();

            // Name is "MeteoConsult_", then eight date digits, an underscore, six time digits, and
            // ".grb"; two downloads within the same second get the same name.
            fileName = "MeteoConsult_" + dateFormat.format(c.getTime()) + ".grb";
            String directory = preferences.getString("my_grib_directory", defaultDirectory);
            if (directory.length() == 0) {
                directory = defaultDirectory;
            }
            // Full target path: external storage root, the chosen folder, then the file name.
            String filePath = SailGribApp.getExternalStoragePath() + "/" + directory + "/" + fileName;

            InputStream in = null;
            OutputStream out = null;

            String result = "";

            try {
                url = new URL(downloadUrl);
                // Wraps the connection so Firebase Performance records the request; the returned
                // object is still used as an HttpURLConnection.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A status such as 404 is returned as "404" before any output stream is
                    // opened, so no file is created on this path.
                    result = String.valueOf(connection.getResponseCode());
                } else {
                    downloadedKb = connection.getContentLength() / 1024;


                    // download the file
                    in = connection.getInputStream();
                    // Creating the stream overwrites an existing file, and throws if the folder
                    // does not exist; the catch then returns "444".
                    out = new FileOutputStream(filePath);
                    byte data[] = new byte[4096];
                    int count;
                    while ((count = in.read(data)) != -1) {
                        // allow canceling with back button
                        if (isCancelled()) {
                            in.close();
                        }
                        // Publish download progress
                        if (downloadedKb > 0) {
                            // Published once per 4096-byte read; the value is the total size, not
                            // the bytes read so far, and onProgressUpdate limits how often it is
                            // shown.
                            this.publishProgress("" + downloadedKb);
                        }
                        out.write(data, 0, count);
                    }


                    //Return the filename to downloaded grib
                    result = fileName;
                }

            } catch (Exception e) {
                result = "444";
                // Removes a partly written file; when the file was never created, delete() just
                // returns false.
                new File(filePath).delete();
            } finally {

                // close connections
                try {
                    // Runs on success and failure alike. An IOException while closing is ignored,
                    // and the connection is always disconnected afterwards.
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {

                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }

        @Override
        public void onPostExecute(String result) {

            onDownloadResult(result);
        }

        /**
         * Handles result from downloadFile() method
         *
         * @param result errorcode or file name
         */
        public void onDownloadResult(String result) {

            // Editor on the activity's default preferences, loaded in onCreate.
            SharedPreferences.Editor sp_editor = getPreferences(MeteoConsultActivity.this).edit();

            //TODO: Handle errors
            if (result.equals("400")) { //Bad request, cannot continue downloading
                Toast.makeText(getContext(MeteoConsultActivity.this), getContext(MeteoConsultActivity.this).getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
            } else if (result.equals("401")) { //wrong email/username or password
                Toast.makeText(getContext(MeteoConsultActivity.this), getContext(MeteoConsultActivity.this).getString(R.string.gc_gribrequestpost_autentication_failed), Toast.LENGTH_LONG).show();
            } else if (result.equals("403")) { //wrong email/username or password
                Toast.makeText(getContext(MeteoConsultActivity.this), getContext(MeteoConsultActivity.this).getString(R.string.gc_gribrequestpost_invalid_email), Toast.LENGTH_LONG).show();
            } else if (result.equals("415")) { //model not activated
                Toast.makeText(getContext(MeteoConsultActivity.this), getContext(MeteoConsultActivity.this).getString(R.string.gc_gribrequestpost_unvailabe_model), Toast.LENGTH_LONG).show();
            } else if (result.equals("444")) { //Other cause if there is a connection to GribCloud
                Toast.makeText(getContext(MeteoConsultActivity.this), getContext(MeteoConsultActivity.this).getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
            } else if (result.equals(fileName)) {
                sp_editor.putBoolean("open_gc_grib_file", true);
                sp_editor.putString("gc_grib_file_name", result);
                sp_editor.commit();
            }
        }

        @Override
        public void onProgressUpdate(String... progress) {

            //Toast only every 2 seconds interval, only when server returns file size
            long toastTime = System.currentTimeMillis();
            int dlKb = Integer.parseInt(progress[0]);
            // Shows a toast at most once every 2000 ms, and only when the published size is
            // non-zero.
            if ((toastTime - lastToastTime > 2000) && Integer.parseInt(progress[0]) != 0) {

                // Text is the downloading message, the file name, " / " and the size, e.g. the
                // name followed by " / 4 kb".
                String Text = getContext(MeteoConsultActivity.this).getString(R.string.gc_gribrequestpost_downloading);
                Text += fileName + " / ";
                Text += downloadedKb + " kb";
                Toast.makeText(getContext(MeteoConsultActivity.this), Text, Toast.LENGTH_SHORT).show();
                lastToastTime = toastTime;
            }
        }

        @Override
        public void onCancelled(String result) {
            onDownloadCancelled(result);
        }

        public void onDownloadCancelled(String result) {
            // Logs only when the activity's canceled flag is true.
            if (isCanceled(MeteoConsultActivity.this))
                Log.v(getLogTag(), "Download task was canceled");
        }
    }

    /**
     * Static accessors let the inner task reach the fields of a given MeteoConsultActivity
     * instance.
     */
    public static String getLogTag() {
        return logTag;
    }

    //Getter and setters
    public static Context getContext(MeteoConsultActivity meteoConsultActivity) {
        return meteoConsultActivity.context;
    }

    public static Activity getActivity(MeteoConsultActivity meteoConsultActivity) {
        return meteoConsultActivity.activity;
    }

    public static String getDownloadUrl(MeteoConsultActivity meteoConsultActivity) {
        return meteoConsultActivity.downloadUrl;
    }

    /**
     * Setters store the value and also return it.
     */
    public static String setDownloadUrl(MeteoConsultActivity meteoConsultActivity, String downloadUrl) {
        meteoConsultActivity.downloadUrl = downloadUrl;
        return downloadUrl;
    }

    public static String getFileName(MeteoConsultActivity meteoConsultActivity) {
        return meteoConsultActivity.fileName;
    }

    public static String setFileName(MeteoConsultActivity meteoConsultActivity, String fileName) {
        meteoConsultActivity.fileName = fileName;
        return fileName;
    }

    /**
     * Returns the preferences loaded in onCreate; the field is null if read before onCreate runs.
     */
    public static SharedPreferences getPreferences(MeteoConsultActivity meteoConsultActivity) {
        return meteoConsultActivity.preferences;
    }

    public static boolean isCanceled(MeteoConsultActivity meteoConsultActivity) {
        return meteoConsultActivity.canceled;
    }

}
