/*
 * Fetches the regatta list from a remote CGI script into the app's sailgrib folder without
 * blocking the caller. getRegattaListFile sets the shared names and target path and creates the
 * folder if needed. When the device has a network and the folder exists, it starts
 * RegattaListDownloadTask on the thread pool. The task streams the HTTP body into a temporary file
 * and, on normal completion, renames it to the name held in resultCode. The task overwrites
 * resultCode with the status code for the listed error statuses. In this file getIPAddress only
 * adds the device address to error log lines.
 */
package com.valtarel.vr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class RegattaListFileDownload {
    public String tag = RegattaListFileDownload.class.getSimpleName();
    /**
     * These names are assigned by getRegattaListFile and read by the task, so they are null until
     * that method has run.
     */
    public String subDirectory;
    public String tempFileName;
    // Holds the regatta list file name, overwritten with the HTTP error code on failure
    public String resultCode;
    public final String baseUrl = "https://regatta-data.example/cgi-bin/";
    /**
     * Timeouts are in milliseconds: 10 s to connect and 120 s to read the body.
     */
    public final int connectTimeout = 10000;
    public final int readTimeout = 120000;
    public final String scriptName = "get_regattalist.pl";
    public final String authParams = "request_auth=YOUR_REQUEST_AUTH";
    public String regattaListFilePath;

    /**
     * Returns the host address of the first non-loopback interface address of the requested
     * family, in enumeration order, upper-cased. It returns an empty string when none matches or
     * when enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        final String NO_ADDRESS = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                // For example "FE80::1%WLAN0" becomes "FE80::1", and an address
                                // with no '%' is returned whole.
                                return delim<0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return NO_ADDRESS;
    }

    /**
     * Always returns true. The download runs asynchronously, so neither its outcome nor the
     * presence of the file is known when this returns.
     */
    public boolean getRegattaListFile() {
        PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        tempFileName = "regattalist_temp.txt";
        resultCode = "regattalist.txt";
        subDirectory = "/sailgrib";

        File replayCacheDir = new File(SailGribApp.getAppBasePath() + subDirectory);
        boolean hasDirectory = true;
        // mkdir creates only the last path level; if it fails, hasDirectory is false and no
        // download is started.
        if (!replayCacheDir.exists()) {
            hasDirectory = replayCacheDir.mkdir();
        }
        regattaListFilePath = SailGribApp.getAppBasePath() + "/" + subDirectory + "/" + resultCode;

        // Download regatta list file.
        if (isOnline() && hasDirectory) {
            RegattaListDownloadTask regattaListDownloadTask = new RegattaListDownloadTask();
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run in parallel with other
            // AsyncTasks instead of queuing on the default serial executor.
            regattaListDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Log.d(tag, "Downloading regattalist.txt file");
        }

        return true;
    }

    /**
     * The task writes the response to tempFileName, and only the onPostExecute path renames it.
     * Any cancel(true) in doInBackground routes completion to onCancelled, so no rename happens.
     */
    public class RegattaListDownloadTask extends AsyncTask<String, String, String> {

        public int contentLength;

        @Override
        protected String doInBackground(String... params) {
            OutputStreamWriter wr = null;
            HttpURLConnection mUrlConnection = null;
            try {
                // The query string is empty; the auth parameters are written to the request body
                // below instead.
                URL url = new URL(baseUrl + "" + scriptName + "?");
                mUrlConnection = (HttpURLConnection) url.openConnection();
                mUrlConnection.setRequestMethod("GET");
                mUrlConnection.setDoOutput(true);
                mUrlConnection.setConnectTimeout(connectTimeout);
                mUrlConnection.setReadTimeout(readTimeout);
                mUrlConnection.setRequestProperty("connection", "close");


                // The auth parameters must be written and flushed before getResponseCode, which
                // completes the request and reads the status.
                wr = new OutputStreamWriter(mUrlConnection.getOutputStream());
                wr.write(authParams);
                wr.flush();

                int mCode = mUrlConnection.getResponseCode();
                switch (mCode) {
                    case HttpURLConnection.HTTP_OK: // Connected OK, server responded with data
                        // Progress goes out as "0", then the content length, then percentages.
                        // onProgressUpdate is empty, so none of it is shown by this class.
                        publishProgress("0");

                        InputStream mInput = mUrlConnection.getInputStream();
                        FileOutputStream mOutputStream = null;
                        try {
                            mOutputStream = new FileOutputStream(new File(SailGribApp.getAppBasePath() + subDirectory + "/" + tempFileName));
                            // getContentLength returns -1 when the server sends no length.
                            long mContentLength = (long) mUrlConnection.getContentLength();
                            contentLength = (int) mContentLength;
                            publishProgress("" + contentLength);
                            byte data[] = new byte[1024];

                            long total = 0;

                            int count;
                            // The loop stops when read returns -1 at end of stream, and also on a
                            // zero-byte read.
                            while ((count = mInput.read(data)) > 0) {
                                total += count;
                                // publishing the progress....
                                publishProgress("" + (int) ((total * 100) / mContentLength));
                                mOutputStream.write(data, 0, count);
                            }
                        } finally {
                            // The nested finally closes the input stream even when closing the
                            // output stream throws.
                            try {
                                if (mOutputStream != null) {
                                    mOutputStream.close();
                                }
                            } finally {
                                mInput.close();
                            }
                        }

                        break;
                    // For each listed error status, resultCode is set to the status digits and no
                    // file is written. Unlisted codes leave resultCode unchanged.
                    case 401:
                        resultCode = "401";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 400:
                        resultCode = "400";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 403:
                        resultCode = "403";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 415:
                        resultCode = "415";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 500:
                        resultCode = "500";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 444:
                        resultCode = "444";
                        Log.d(tag, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    default:
                        Log.d(tag, "connected to SailGrib Server - unknown mCode; " + mCode);
                        break;
                }
            } catch (MalformedURLException e) {
                Log.e(tag, "MalformedURLException: " + e.getMessage(), e);
                // cancel(true) makes the framework call onCancelled instead of onPostExecute, so
                // the temporary file is not renamed.
                this.cancel(true);
            } catch (IOException e) {
                Log.e(tag, "IOException: failed to connect to " + baseUrl + " after " + connectTimeout + "ms");
                this.cancel(true);
            } finally {
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (Exception e) {
                        Log.e(tag, "Exception", e);
                        this.cancel(true);
                    }
                }
            }

            mUrlConnection.disconnect();

            // renameDownloadedFile reads the resultCode field directly rather than this returned
            // value.
            return resultCode;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onProgressUpdate(String... values) {
        }


        @Override
        protected void onCancelled(String result) {
            // handleCancelled has an empty body here, so cancellation only leaves the earlier log
            // line.
            handleCancelled(result);
        }

        @Override
        protected void onPostExecute(String result) {
            renameDownloadedFile(result);
        }


        protected void handleCancelled(String result) {

        }

        /**
         * The target name is whatever resultCode holds at this point, in the same folder as the
         * temporary file.
         */
        protected void renameDownloadedFile(String result) {
            Log.d(tag, "Downloaded regattalist.txt file of size: " + contentLength + "b");
            File tempFile = new File(SailGribApp.getAppBasePath() + subDirectory + "/" + tempFileName);
            File permanentFile = new File(SailGribApp.getAppBasePath() + subDirectory + "/" + resultCode);
            // The temporary file is moved only if it holds more than 10 bytes, and a failed
            // renameTo is silent apart from the missing log line.
            if (tempFile.exists() && tempFile.length() > 10) {
                if (tempFile.renameTo(permanentFile)) {
                    Log.d(tag, "Replaced regattalist.txt file");
                }
            }
        }

    }


    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) SailGribApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is still connecting also counts as online.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
