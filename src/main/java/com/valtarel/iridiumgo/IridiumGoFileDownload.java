/*
 * Starts a file download as soon as an instance is built and exposes its state to DownloadTask.
 * The constructor stores the URL, file name and callbacks, opens the default shared preferences
 * with one editor, and looks up the status, size, speed and two progress views in the activity. It
 * then creates the task with this instance and executes it. Public static accessors that take an
 * instance hand the private fields to the task, and setProgress writes back the progress it
 * reports. cancelTaskByUser stops the task, prepends a timestamped line to the status view and
 * notifies the callbacks.
 */
package com.valtarel.iridiumgo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtarel.paid.R;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import com.valtarel.iridiumgo.DownloadTask;

public class IridiumGoFileDownload {
    private static final String TAG = "IridiumGoFileDownload";
    private Logger logger = Logger.getLogger(IridiumGoFileDownload.class);
    /**
     * Checked before every verbose log call in this class; while it is false, the Log.v and
     * logger.debug lines are skipped.
     */
    private boolean debug = false;
    private Context context;
    private Activity activity;
    private String url;
    /**
     * Written only through setProgress and read back through getProgress.
     */
    private int progress;
    private InternetFileDownloadCallbacks callbacks;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    final int connectTimeout = 30000;
    final int readTimeout = 30000;

    private String fileName;
    final String taskName = "download";

    /**
     * Assigned in the constructor, so it is set once construction finishes; the null check in
     * cancelTaskByUser guards only the cancel call.
     */
    DownloadTask downloadTask;

    // Progress bar and status
    private TextView statusView;
    private ProgressBar progressBar;
    private ProgressBar progressBar2;
    private TextView sizeView;
    private TextView speedView;

    public int progressPercent;
    // Time formatting
    public DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm:ss");

    // Accessors used by the download task
    public static int setProgress(IridiumGoFileDownload download, int progress) {
        // Stores the value and returns it unchanged, so a caller can assign and use it in one
        // expression.
        download.progress = progress;
        return progress;
    }

    public static String getTag() {
        return TAG;
    }

    public static String getFileName(IridiumGoFileDownload download) {
        return download.fileName;
    }

    public static SharedPreferences getPrefs(IridiumGoFileDownload download) {
        return download.prefs;
    }

    public static String getUrl(IridiumGoFileDownload download) {
        return download.url;
    }

    public static Logger getLogger(IridiumGoFileDownload download) {
        return download.logger;
    }

    public static SharedPreferences.Editor getPrefsEditor(IridiumGoFileDownload download) {
        return download.prefsEditor;
    }

    public static boolean isDebug(IridiumGoFileDownload download) {
        return download.debug;
    }

    public static Context getContext(IridiumGoFileDownload download) {
        return download.context;
    }

    public static TextView getStatusView(IridiumGoFileDownload download) {
        return download.statusView;
    }

    public static ProgressBar getProgressBar(IridiumGoFileDownload download) {
        return download.progressBar;
    }

    public static ProgressBar getProgressBar2(IridiumGoFileDownload download) {
        return download.progressBar2;
    }

    public static TextView getSizeView(IridiumGoFileDownload download) {
        return download.sizeView;
    }

    public static TextView getSpeedView(IridiumGoFileDownload download) {
        return download.speedView;
    }

    public static int getProgress(IridiumGoFileDownload download) {
        return download.progress;
    }

    public static InternetFileDownloadCallbacks getCallbacks(IridiumGoFileDownload download) {
        return download.callbacks;
    }

    public IridiumGoFileDownload(Activity activity, final Context context, String url, String fileName, InternetFileDownloadCallbacks callbacks) {
        this.activity = activity;
        this.context = context;

        this.url = url;
        this.fileName = fileName;
        this.callbacks = callbacks;

        // Get a copy of the default shared preferences
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor is created here and shared through getPrefsEditor, so edits made through it
        // are saved only when a holder calls commit or apply on it.
        this.prefsEditor = prefs.edit();

        // findViewById returns null when the id is not in the activity's current layout, so these
        // views must already exist at construction; cancelTaskByUser uses statusView without a
        // null check.
        statusView = (TextView) activity.findViewById(R.id.iridium_go_config_files_download_status);
        progressBar = (ProgressBar) activity.findViewById(R.id.progressBar1);
        progressBar2 = (ProgressBar) activity.findViewById(R.id.progressBar2);
        sizeView = (TextView) activity.findViewById(R.id.iridium_go_config_files_download_size);
        speedView = (TextView) activity.findViewById(R.id.iridium_go_config_files_download_current_speed);


        // Start the download task
        downloadTask = new DownloadTask(IridiumGoFileDownload.this);
        // Runs after every field is assigned, so each accessor the task calls returns a set value;
        // building the object is what begins the download.
        downloadTask.execute();
        if (debug) Log.v(TAG, "mURL:" + url);
    }


    public void cancelTaskByUser(){
        if (downloadTask != null){
            // Passing true asks the task to cancel even if it is already running.
            downloadTask.cancel(true);
        }
        if (debug) {
            Log.v(TAG, "Iridium Go - Download task was canceled by the user");
            logger.debug("IridiumGoFileDownload - Iridium Go - Download task was canceled by the user");

        }
        // The timestamp uses the 24-hour HH:mm:ss pattern, for example 14:03:07, followed by the
        // text of the download_timeout string resource.
        String message = timeFormat.print(new DateTime()) + " " + context.getString(R.string.download_timeout);
        // Prepends rather than appends, so the status log reads newest first: with existing text
        // "A" the view becomes "14:03:07 msg\nA".
        statusView.setText(message + "\n" + statusView.getText());
        // Runs on every call after the status update, whether or not a task existed.
        callbacks.downloadCanceledByUser();
    }
}
