/*
 * Sends one JSON POST to a server and reports the file location it returns, for a later download.
 * The constructor stores the activity, preferences and callbacks, then starts a GetFileNameTask at
 * once. Its background step writes the body and reads the reply through readStream. On completion
 * the reply is added to the on-screen log, saved under the preference key go_download_url and
 * announced through didGetFileNameToDownload. A failure, or cancelTaskByUser, cancels the task, so
 * the end is reported through onCancelled and downloadCanceled instead.
 */
package com.valtarel.iridiumgo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class IridiumGoFileGetNamePost {

    public static final String TAG = "IridiumGoFileGetNamePost";
    public Logger logger = Logger.getLogger(IridiumGoFileGetNamePost.class);
    /**
     * Controls the extra Logcat and log4j debug lines in every method; error lines from
     * doInBackground are logged regardless.
     */
    public boolean debugEnabled = true;

    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects. Exceeding either raises the
     * SocketTimeoutException handled in doInBackground.
     */
    public final int connectTimeout = 60000; // 60 seconds
    public final int readTimeout = 30000; // 30 seconds
    /**
     * Kept so that cancelTaskByUser and readStream can cancel the same running task.
     */
    public GetFileNameTask downloadTask;
    public Activity activity;
    public Context context;
    public String requestBody;
    public String url;
    public InternetFileDownloadCallbacks callbacks;
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    /**
     * Gives the 24-hour prefix of each log line, e.g. 14:05:09.
     */
    public DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
    public TextView logView;


    /**
     * Every field the task reads (url, requestBody, logView, callbacks) is assigned before execute
     * runs. Construction alone starts the request, so there is no separate start call.
     */
    public IridiumGoFileGetNamePost(Activity activity, Context context, String url, String jsonRequestBody, InternetFileDownloadCallbacks downloadCallbacks) {
        this.activity = activity;
        this.context = context;
        this.url = url;
        this.requestBody = jsonRequestBody;
        this.callbacks = downloadCallbacks;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.preferencesEditor = preferences.edit();
        // Looked up here, so the activity's layout must already contain tv_log; otherwise the
        // later setText calls would fail.
        this.logView = (TextView) activity.findViewById(R.id.tv_log);

        downloadTask = new GetFileNameTask();
        downloadTask.execute();

        if (debugEnabled) {
            Log.v(TAG, "Iridium Go - mURL:" + url);
            logger.debug(TAG + " - Iridium Go - mURL:" + url);
        }
    }


    /**
     * If the task has not finished yet, AsyncTask also runs onCancelled, which calls
     * downloadCanceled. Listeners can therefore receive both downloadCanceledByUser and
     * downloadCanceled.
     */
    public void cancelTaskByUser() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        if (debugEnabled) {
            Log.v(TAG, "Iridium Go - Download task was canceled by the user");
            logger.debug(TAG + " - Iridium Go - Download task was canceled by the user");
        }
        String log = "";
        log = timeFormatter.print(new DateTime()) + " " + context.getString(R.string.iridium_go_download_download_canceled_by_user);
        // New entries go above the existing text, so the newest line is always shown first.
        logView.setText(log + "\n" + logView.getText());
        callbacks.downloadCanceledByUser();
    }


    /**
     * Runs the POST off the UI thread and returns a single string. That string is the reply body
     * on HTTP 200 and a status code otherwise.
     */
    public class GetFileNameTask extends AsyncTask<String, String, String> {
        public long startTime = 0;


        @Override
        public String doInBackground(String... params) {
            String response = "";
            HttpURLConnection urlConnection = null;

            try {

                URL url = new URL(IridiumGoFileGetNamePost.this.url);
                // The connection is wrapped by Firebase Performance monitoring, which records the
                // request's timing.
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setRequestMethod("POST");
                // Needed before getOutputStream can be used to send a request body.
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setReadTimeout(readTimeout);
                urlConnection.setRequestProperty("Content-Type", "application/json");

                // use try-with-resources
                try (OutputStream os = urlConnection.getOutputStream()) {
                    // The body is sent as UTF-8 to match the JSON content type. The
                    // try-with-resources closes the stream, finishing the body before the response
                    // is requested.
                    byte[] input = requestBody.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }



                // getResponseCode sends the request if it has not been sent yet, and blocks until
                // the status line arrives or the read timeout expires.
                int responseCode = urlConnection.getResponseCode();
                Log.v(TAG, "Iridium Go - GetFileName response code:" + responseCode);
                logger.debug(TAG + " - Iridium Go - GetFileName response code:" + responseCode);

                if (responseCode == 200) {
                    InputStream inputStream = urlConnection.getInputStream();
                    response = readStream(inputStream);
                } else { // Error: return the response code
                    // Maps selected error codes to their own digits and folds the rest into "999".
                    // For example, 404 and 503 both give "999", while 401 gives "401".
                    switch (responseCode){
                        case 400:
                            response = "400";
                            break;
                        case 401:
                            response = "401";
                            break;
                        case 403:
                            response = "403";
                            break;
                        case 415:
                            response = "415";
                            break;
                        case 444:
                            response = "444";
                            break;
                        case 500:
                            response = "500";
                            break;
                        default:
                            response = "999";
                            break;
                    }

                }

            } catch (MalformedURLException e) {

                Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
                // Cancelling inside doInBackground means AsyncTask calls onCancelled instead of
                // onPostExecute. The empty response is therefore never shown or saved.
                this.cancel(true);
                if (debugEnabled) {
                    Log.v(TAG, "Iridium Go - Download task was canceled - MalformedURLException: " + e.getMessage());
                    logger.debug(TAG + " - Iridium Go - Download task was canceled - MalformedURLException: " + e.getMessage());
                }

            } catch (SocketTimeoutException e) {
                // A connect or read timeout happens (unreliable Internet connection?)
                Log.e(TAG, "SocketTimeoutException: " + e.getMessage(), e);
                this.cancel(true);

                if (debugEnabled) {
                    Log.v(TAG, "Iridium Go - Download task was canceled - SocketTimeoutException: " + e.getMessage());
                    logger.debug(TAG + " - Iridium Go - Download task was canceled - SocketTimeoutException: " + e.getMessage());
                }
                // onProgressUpdate has an empty body, so this has no visible effect.
                publishProgress("SocketTimeoutException");
            } catch (IOException e) {

                Log.e(TAG, "IOException: " + e.getMessage(), e);
                this.cancel(true);
                if (debugEnabled) {
                    Log.v(TAG, "Iridium Go - Download task was canceled - IOException: " + e.getMessage());
                    logger.debug(TAG + " - Iridium Go - Download task was canceled - IOException: " + e.getMessage());
                }

            }

            // Runs on every path, including the caught exceptions, because each catch returns
            // control to this point.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (debugEnabled) {
                Log.v(TAG, "Iridium Go - Disconnecting from grib server");
                logger.debug(TAG + " - Iridium Go - Disconnecting from grib server");
            }
            return response;
        }

        /**
         * Left empty, so progress messages from doInBackground are ignored.
         */
        @Override
        public void onProgressUpdate(String... progress) {

        }

        @Override
        public void onPostExecute(String result) {

            String log = "";

            // Shows only the text after the last slash. For example, "dir/sub/x.grb" becomes
            // "x.grb", and a reply with no slash gives lastIndexOf -1, so the whole string is
            // shown.
            log = timeFormatter.print(new DateTime()) + " " + context.getString(R.string.iridium_go_download_file_created_on_server) + " " + result.substring(result.lastIndexOf("/")+1);
            logView.setText(log + "\n" + logView.getText());


            // commit writes synchronously on the UI thread before the callback fires, so the
            // callback can read go_download_url right away.
            preferencesEditor.putString("go_download_url", result);
            preferencesEditor.commit();

            if (debugEnabled) {
                Log.v(TAG, "Iridium Go - " + log);
                logger.debug(TAG + " - Iridium Go - " + log);
            }
            callbacks.didGetFileNameToDownload();

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reached instead of onPostExecute whenever the task was cancelled, whether from
         * doInBackground, readStream or cancelTaskByUser.
         */
        @Override
        public void onCancelled(String result) {
            if (debugEnabled) {

                Log.v(TAG, "Iridium Go - task was canceled");
                logger.debug(TAG + " - Iridium Go - task was canceled");

            }
            callbacks.downloadCanceled();
        }

    }


    /**
     * Joins lines without separators, so line breaks in the body are lost. It reads with the
     * platform default charset. On an IOException it returns whatever was read so far and cancels
     * the download task, so the partial text is not reported as a result.
     */
    public final String readStream(InputStream is) {
        StringBuffer sb = new StringBuffer();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String read;

            // readLine drops each line terminator, so a reply of "a\nb" comes back as "ab".
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }
        } finally {
            // Closing the reader also closes the wrapped InputStreamReader and the connection's
            // input stream.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
