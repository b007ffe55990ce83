/*
 * Refreshes the stored chart list CSV from a chart server and then constructs a ChartInventory.
 * getChartListFile fills in the paths and the signed request body, checks connectivity and starts
 * a reachability task. Only when that task gets HTTP 200 does its onPostExecute start the download
 * task on the thread pool. The download writes to a temp file, which is renamed over the chart
 * list when it is larger than 10 bytes, and then ChartInventory(true) is constructed. Offline,
 * unreachable or cancelled runs construct ChartInventory(false) instead. Both inner tasks read the
 * instance fields that getChartListFile writes, so that method must run first.
 */
package com.valtarel.chart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.ConnectException;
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

public class ChartListFileDownload {

    private static final String TAG = ChartListFileDownload.class.getSimpleName();
    /**
     * Joined with scriptName to form the download address; the reachability check uses a different
     * address taken from SailGribApp.
     */
    private final String baseUrl = "https://charts.example/cgi-bin/";
    private final int connectTimeoutMs = 10000;
    /**
     * Applies to each blocking read of the list body: 120 s, against 10 s allowed for connecting.
     */
    private final int readTimeoutMs = 120000;
    private final String scriptName = "get_chartlist_s2.pl";
    /**
     * Appended to the prod/dev number before hashing with md5 to form the request_auth value in
     * requestBody.
     */
    private final String secretKey = "YOUR_REQUEST_AUTH_SALT";
    /**
     * Set by getChartListFile and read by the inner tasks, so they are null until that call.
     */
    private String chartListPath, tempChartListPath, tempFileName;
    private String requestBody;
    /**
     * Starts as the chart list file name and becomes the HTTP code text for the listed error
     * replies; it is the download task's result.
     */
    private String status;

    public ChartListFileDownload() {

    }

    /**
     * Returns the MD5 of s as 32 lowercase hex digits. Signum 1 keeps the BigInteger positive, so
     * no minus sign appears. Its toString drops leading zeros, so the loop pads them back: a
     * digest starting with byte 0x0a yields 31 digits and gets one '0' prefixed.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(MD5);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException: " + e.getMessage(), e);
        }
        digest.update(s.getBytes(), 0, s.length());
        String hash = new BigInteger(1, digest.digest()).toString(16);
        while (hash.length() < 32) {
            hash = "0" + hash;
        }
        return hash;
    }

    /**
     * Walks every network interface and returns the first non-loopback address of the requested
     * family, upper-cased. For IPv6 the zone suffix is cut, so "FE80::1%WLAN0" becomes "FE80::1".
     * Returns an empty string when nothing matches or enumeration throws; here it feeds only log
     * lines.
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
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone index
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        } // exceptions are ignored
        return "";
    }

    /**
     * Sets the paths and requestBody that both tasks read, so it must precede them. Always returns
     * true; the real outcome shows up later as the true or false passed to ChartInventory.
     */
    public boolean getChartListFile() {

        tempFileName = "chartlist_temp.csv";
        status = "chartlist.csv";
        chartListPath = SailGribApp.getAppBasePath() + "/sailgrib/" + status;
        tempChartListPath = SailGribApp.getAppBasePath() + "/sailgrib/" + tempFileName;

        // request_auth is the MD5 of the prod/dev number followed by the salt, and file_version
        // repeats that number in clear. For example, number 2 gives
        // request_auth=md5("2"+salt)&file_version=2.
        requestBody = "request_auth=" + md5(Integer.toString(SailGribApp.getProdDev()) + this.secretKey)
                + "&file_version=" + Integer.toString(SailGribApp.getProdDev());

        // Offline skips both network tasks and goes straight to the inventory with false.
        if (isOnline()) {
            //check that the server is online
            new CanReachSailGribServerAsync().execute();
        } else {
            new ChartInventory(false);
        }
        return true;
    }

    /**
     * True when the system reports an active network that is connected or connecting. It says
     * nothing about whether the chart server answers; the reachability task checks that.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) SailGribApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Checks that the server answers before downloading the chart list
     */
    private class CanReachSailGribServerAsync extends AsyncTask<Void, Void, Boolean> {

        /**
         * Returns true only for HTTP 200 from the app's grib server address; connection failures
         * and other I/O errors give false, and finally disconnects in every case.
         */
        @Override
        protected Boolean doInBackground(final Void... params) {
            HttpURLConnection urlConnection = null;
            try {
                final URL url = new URL(SailGribApp.getSailgribGribServerIp());
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setRequestProperty("User-Agent", "Test");
                urlConnection.setRequestProperty("Connection", "close");
                urlConnection.setConnectTimeout(connectTimeoutMs);
                urlConnection.connect();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    return false;
                }
            } catch (java.net.ConnectException e) {
                Log.e(TAG, "ConnectException: failed to connect to " + baseUrl + " after " + connectTimeoutMs + "ms: isConnected failed: ENETUNREACH (Network is unreachable");
                return false;
            } catch (java.io.IOException e) {
                Log.e(TAG, "Error checking if Chart server is online", e);
                return false;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        //Start the download if the server answered
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread after doInBackground; the thread pool executor lets the
            // download run in parallel instead of queueing on the serial AsyncTask executor.
            if (success) {
                new ChartListDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Log.d(TAG, "Downloading chartlist.csv file");
            } else {
                //server unreachable: rebuild the inventory with the existing chart list
                new ChartInventory(false);
            }
        }
    }

    /**
     * Sends requestBody to the chart list script, saves a 200 reply into the temp file and returns
     * status. An IOException cancels the task, which routes completion to onCancelled instead of
     * onPostExecute.
     */
    private class ChartListDownloadTask extends AsyncTask<String, String, String> {

        private int contentLength;

        ChartListDownloadTask() {
        }

        //pre download
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... sUrl) {

            HttpURLConnection connection = null;
            String url = baseUrl + scriptName + "?";
            OutputStreamWriter out = null;
            //drop any temp file left by an earlier run
            new File(tempChartListPath).delete();
            // With the stale temp file gone, onPostExecute finds a temp file only if this run
            // wrote one, so a non-200 reply leaves the current chart list in place.
            try {
                URL url_temp = new URL(url);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url_temp.openConnection());
                connection.setRequestMethod("GET");
                connection.setDoOutput(true);
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                connection.setRequestProperty("connection", "close");
                // The body is written through the output stream before getResponseCode, so it goes
                // out as the request content.
                out = new OutputStreamWriter(connection.getOutputStream());

                out.write(requestBody);
                out.flush();

                //read the results
                int mCode = connection.getResponseCode();
                // Only 200 writes a file. The listed error codes store their number in status and
                // log the device IPv4 address; any other code is only logged.
                switch (mCode) {
                    case 200:
                        int count;
                        publishProgress("0");

                        // download the file
                        String path = tempChartListPath;
                        FileOutputStream output = new FileOutputStream(new File(path));
                        InputStream input = null;
                        try {
                            input = connection.getInputStream();

                            // getContentLength gives -1 when the server sends no length. The value
                            // is kept as a long for the percentage and as an int in contentLength
                            // for the final log.
                            long totalBytes = connection.getContentLength();
                            this.contentLength = (int) totalBytes;
                            long bytesRead = 0;
                            // Progress strings go to onProgressUpdate, which does nothing with
                            // them.
                            publishProgress(contentLength + "");

                            byte data[] = new byte[1024];
                            while ((count = input.read(data)) > 0) {
                                bytesRead += count;
                                // The percentage is computed in long so that 100*bytesRead cannot
                                // overflow an int. With 2048 total bytes, the first 1024-byte
                                // chunk publishes 50.
                                publishProgress(String.valueOf((int) (100 * bytesRead / totalBytes)));
                                output.write(data, 0, count);
                            }
                        } finally {
                            // closing streams
                            try {
                                // Output is closed first; the nested finally still closes input if
                                // that close throws.
                                output.close();
                            } finally {
                                if (input != null) {
                                    input.close();
                                }
                            }
                        }
                        break;
                    case 403:
                        status = "403";
                        Log.d(TAG, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 400:
                        status = "400";
                        Log.d(TAG, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 415:
                        status = "415";
                        Log.d(TAG, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 401:
                        status = "401";
                        Log.d(TAG, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 444:
                        status = "444";
                        Log.d(TAG, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 500:
                        status = "500";
                        Log.d(TAG, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    default:
                        Log.d(TAG, "connected to Chart Server - unknown mCode; " + mCode);
                        break;
                }

            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
                this.cancel(true);
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage(), e);
                // Cancelling makes AsyncTask call onCancelled rather than onPostExecute once this
                // method returns, so a failed download rebuilds the inventory with false.
                this.cancel(true);
            } finally {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                    this.cancel(true);
                }
            }

            // disconnect
            connection.disconnect();

            // After a 200 reply this still holds the chart list file name; onPostExecute does not
            // read it.
            return status;
        }

        protected void onProgressUpdate(String... progress) {
        }

        //when downloads ends
        protected void onPostExecute(String result) {
            // Runs only when the task was not cancelled, which includes non-200 replies.
            Log.d(TAG, "Downloaded chartlist.csv file of size: " + contentLength + "b");

            File file = new File(tempChartListPath);
            File new_file = new File(chartListPath);

            //only replace file if new one is above 10b
            if (file.exists() && (file.length() > 10)) {
                // renameTo replaces the existing chart list. If it returns false, the old list
                // stays and the temp file remains until the next run deletes it.
                if (file.renameTo(new_file)) {
                    Log.d(TAG, "Replaced chartlist.csv file");
                }
            }

            //inventory charts
            new ChartInventory(true);

        }

        // onCancelled
        @Override
        protected void onCancelled(String result) {
            //download failed: rebuild the inventory with the existing chart list
            new ChartInventory(false);
        }
    }


}
