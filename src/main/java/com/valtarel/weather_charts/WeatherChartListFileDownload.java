/*
 * Fetches the weather fax list CSV from a chart server in the background and puts it in place of
 * the stored list once a large enough copy has arrived. getWeatherFaxListFile fills the shared
 * path and request-body fields, then, if a network is up, starts DownloadTask. Its doInBackground
 * writes the response into a temporary file, and onPostExecute renames that file over the list
 * file. status starts as the list file name and is overwritten with the HTTP code when the server
 * answers with a recognised error. md5 builds the request's auth value, and getIPAddress only
 * feeds log lines.
 */
package com.valtarel.weather_charts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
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

public class WeatherChartListFileDownload {

    final String baseUrl = "https://charts.example/cgi-bin/";

    private static final String logTag = WeatherChartListFileDownload.class.getSimpleName();
    private final int connectTimeout = 10000; // 10s
    private final int readTimeout = 120000; //120s
    private final String scriptName = "get_weatherfax_list_s2.pl";
    private final String authKey = "YOUR_AUTH_KEY";
    /**
     * getWeatherFaxListFile sets these and DownloadTask reads them, so that method must run before
     * a task executes.
     */
    private String listFilePath, tempFilePath, tempFileName, requestBody;
    /**
     * doInBackground returns this value: it keeps the list file name unless an error code listed
     * in the switch replaces it.
     */
    private String status;

    /**
     * Returns the MD5 digest of the input as lowercase hexadecimal text.
     */
    public static String md5(String in) {
        MessageDigest digest = null;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "NoSuchAlgorithmException: " + e.getMessage(), e);
        }
        digest.update(in.getBytes(), 0, in.length());
        String result = new BigInteger(1, digest.digest()).toString(16);
        // toString(16) of the positive BigInteger drops leading zero nibbles, so the loop pads to
        // 32 digits. For example, a digest whose first byte is 0x0A gives 31 digits, and one "0"
        // is prepended.
        while (result.length() < 32) { // 40 for SHA-1
            result = "0" + result;
        }
        return result;
    }

    /**
     * Walks every interface and returns the upper-cased text of the first non-loopback address of
     * the requested family. It returns an empty string if none matches or if enumeration throws.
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
                                // An IPv6 zone suffix is cut off, e.g. "FE80::1%WLAN0" becomes
                                // "FE80::1".
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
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
     * Returns true without waiting for the download, so the result says nothing about whether a
     * new list arrived. Both paths point into the app-specific external files directory.
     */
    public boolean getWeatherFaxListFile() {
        tempFileName = "weatherfaxlist_temp.csv";
        status = "weatherfaxlist.csv";
        listFilePath = SailGribApp.getAppContext().getExternalFilesDir(null) + "/" + status;
        tempFilePath = SailGribApp.getAppContext().getExternalFilesDir(null) + "/" + tempFileName;
        // The auth value is the MD5 of the product/dev number followed by authKey, and the same
        // number is sent again as file_version.
        requestBody = "request_auth=" + md5(Integer.toString(SailGribApp.getProdDev()) + authKey) + "&file_version=" + Integer.toString(SailGribApp.getProdDev());
        // When offline no task starts and the existing list file is left as it is.
        if (isOnline()) {
            DownloadTask downloadFile = new DownloadTask();
            // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing it
            // behind them on the default serial executor.
            downloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            Log.d(logTag, "Downloading weatherfaxlist.csv file");
        }
        return true;
    }

    /**
     * A network that is still connecting already counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) SailGribApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }


    // Downloads the weather fax list file in the background and records the server's error code, if any, as status.
    public class DownloadTask extends AsyncTask<String, String, String> {

        /**
         * Filled from the Content-Length header on a 200 response and otherwise left at 0, which
         * onPostExecute then logs.
         */
        public int contentLength;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... sUrl) {
            HttpURLConnection urlConnection = null;
            OutputStreamWriter oWriter = null;
            try {
                // The query string is empty; the parameters travel in the request body written
                // below.
                URL url = new URL(baseUrl + scriptName + "?");

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setReadTimeout(readTimeout);
                // Asks the server to close the connection after this response, so no kept-alive
                // connection is reused.
                urlConnection.setRequestProperty("connection", "close");

                oWriter = new OutputStreamWriter(urlConnection.getOutputStream());

                oWriter.write(requestBody);
                oWriter.flush();

                // Sends the request and blocks, within the configured timeouts, until the status
                // line arrives.
                final int responseCode = urlConnection.getResponseCode();

                switch (responseCode) {
                    case 200:
                        // Progress values are strings: "0" first, then the content length, then
                        // percentages. onProgressUpdate ignores all of them.
                        publishProgress("0"); // report start of download

                        // this is our output stream for the list file.
                        FileOutputStream fOut = new FileOutputStream(new File(tempFilePath));
                        // complete turns true only after the whole body is read. The finally block
                        // deletes a partial temp file, so onPostExecute cannot promote a truncated
                        // download.
                        boolean complete = false;
                        try {

                        // input stream to read response.
                        InputStream in = urlConnection.getInputStream();

                        // Report the expected size, then the progress in percent.
                        contentLength = urlConnection.getContentLength();
                        publishProgress(contentLength + "");

                        int n = 1;
                        byte buffer[] = new byte[1024];
                        long total = 0;


                        while ((n = in.read(buffer)) > 0) {
                            total += n;
                            // Percentage of the expected bytes written so far, e.g. 512 of 2048
                            // bytes gives 25.
                            publishProgress(String.valueOf((int) (total * 100 / contentLength)));
                            fOut.write(buffer, 0, n);
                        }
                        complete = true;
                        } finally {
                            fOut.close();
                            if (!complete)
                                new File(tempFilePath).delete();
                        }
                        break;
                    // Each listed error code is stored in status as text and logged together with
                    // the device's first IPv4 address.
                    case 401:
                        status = "401";
                        Log.d(logTag, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
                        break;
                    case 403:
                        status = "403";
                        Log.d(logTag, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
                        break;
                    case 444:
                        status = "444";
                        Log.d(logTag, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
                        break;
                    case 500:
                        status = "500";
                        Log.d(logTag, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
                        break;
                    case 400:
                        status = "400";
                        Log.d(logTag, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
                        break;
                    case 415:
                        status = "415";
                        Log.d(logTag, "connected to Chart Server - ip: " + getIPAddress(true) + " - mCode; " + responseCode);
                        break;
                    // Unlisted codes leave status as the list file name.
                    default:
                        Log.d(logTag, "connected to Chart Server - unknown mCode; " + responseCode);
                }
            } catch (MalformedURLException e) {
                Log.e(logTag, "MalformedURLException: " + e.getMessage(), e);
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so no
                // rename is attempted after a failure.
                cancel(true);
            } catch (java.io.IOException e) {
                //This catches the Network Unreachable Error when no internet connection
                Log.e(logTag, "IOException: failed to connect to " + baseUrl + " after " + connectTimeout + "ms");
                cancel(true);
            } finally {

                try {
                    if (oWriter != null)
                        oWriter.close();
                } catch (Exception e) {
                    Log.e(logTag, "Exception", e);
                    cancel(true);
                }
            }
            urlConnection.disconnect();
            return status;
        }

        @Override
        public void onProgressUpdate(String... values) {
        }

        @Override
        public void onCancelled(String result) {
        }

        /**
         * Runs on the UI thread after a run that was not cancelled. The returned status is not
         * consulted here: only the temp file's existence and size decide the replacement.
         */
        @Override
        public void onPostExecute(String result) {
            Log.d(logTag, "Downloaded weatherfaxlist.csv file of size: " + contentLength + "b");
            File temp = new File(tempFilePath);
            File list = new File(listFilePath);
            if (temp.exists() && temp.length() > 10) // check the file was downloaded and is greater than 10 bytes, as no good file is that small
            {
                // renameTo moves the temp file onto the list path, and its boolean result decides
                // only whether the replacement is logged.
                if (temp.renameTo(list))
                    Log.d(logTag, "Replaced weatherfaxlist.csv file");
            }
        }
    }
}
