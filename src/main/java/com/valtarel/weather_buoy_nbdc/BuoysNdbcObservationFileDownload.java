/*
 * Downloads a bzip2-compressed file of the latest buoy observations from a web service and hands
 * the parsed list to a caller-supplied callback. getFullLatestObsFile sets the shared instance
 * fields, file paths and a signed query string, and starts LatestObsDownloadTask on the thread
 * pool. The task streams the response into a .bz2 file and decompresses it on a worker thread;
 * onPostExecute, on the main thread, renames the result over latest_obs.txt and parses it with
 * BuoyNdbcObservationsFileReader. The callback runs only when that file exists, is over 14 bytes
 * and the rename succeeds; otherwise the outcome appears only in the log.
 */
package com.valtarel.weather_buoy_nbdc;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.MD5;
import com.valtarel.util.NetworkConnectivity;
import com.valtarel.util.NetworkUtil;
import com.valtarel.util.mFileUtils;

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
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class BuoysNdbcObservationFileDownload {
    public static final String logTag = "BuoysNdbcObservationFileDownload";
    /**
     * The remote base URL of the GRIB server.
     */
    public final String baseUrl = "https://wxserver.example/cgi-bin/";

    /**
     * The web-service script to query for data.
     * <p>
     * Appended to the base URL.
     */
    public final String scriptName = "get_observations_ndbc_buoys.pl";

    /**
     * Key used to sign the requests sent to the server
     */
    public final String authKey = "YOUR_REQUEST_AUTH_KEY";
    /**
     * Query string built by getFullLatestObsFile; used in the URL and written again, unchanged, as
     * the request body.
     */
    public String requestParams;
    /**
     * Starts as the output file name latest_obs.txt and is overwritten with the HTTP status as
     * text for the handled error codes; the task returns it, but onPostExecute does not read it.
     */
    public String resultCode;
    public String tempFileName;
    /**
     * Both paths sit in the app's external files directory; the download goes to tempFilePath plus
     * ".bz2", and onPostExecute looks for tempFilePath itself and renames it to latestObsPath.
     */
    public String tempFilePath;
    public String latestObsPath;
    /**
     * Timeouts in milliseconds: 10 s to connect, and 120 s allowed for each read of the response.
     */
    public final int connectTimeoutMs = 10000;
    public final int readTimeoutMs = 120000;
    /**
     * Kept so onPostExecute can deliver the parsed list after the background work ends.
     */
    public BuoyNdbcObservationFileDownloadCallbacks callback;

    /**
     * The fields set here are shared instance state that the task reads later, so a second call on
     * the same object before the first task finishes reassigns them under it. Returns true on
     * every path, whether or not a download starts.
     */
    public boolean getFullLatestObsFile(final BuoyNdbcObservationFileDownloadCallbacks callback) {

        this.callback = callback;

        //Set the temp observations filename and its path

        tempFileName = "latest_obs_temp.txt";
        resultCode = "latest_obs.txt";
        // getExternalFilesDir(null) gives app-specific storage; string concatenation turns that
        // File into its path.
        latestObsPath = SailGribApp.getAppContext().getExternalFilesDir(null) + "/" + resultCode;
        tempFilePath = SailGribApp.getAppContext().getExternalFilesDir(null) + "/" + tempFileName;

        // request_auth is the MD5 of the four bounds followed by the auth key

        requestParams =
                "request_auth=" +
                        MD5.MD5_Hash(String.format(Locale.US, "%.1f", 80.0) + // north
                                String.format(Locale.US, "%.1f", -180.0) + //west
                                String.format(Locale.US, "%.1f", -80.0) + // south
                                String.format(Locale.US, "%.1f", 180.0) + //east

                                authKey) +
                        "&toplat=" + String.format(Locale.US, "%.1f", 80.0) + // north
                        "&leftlon=" + String.format(Locale.US, "%.1f", -180.0) + //west
                        "&bottomlat=" + String.format(Locale.US, "%.1f", -80.0) + // south
                        "&rightlon=" + String.format(Locale.US, "%.1f", 180.0) + //east
                        "&iridiumgo=no";

        // The bounds above span all longitudes between latitudes 80 and -80; Locale.US prints each
        // with a period, so the hashed text is "80.0-180.0-80.0180.0" followed by authKey, and a
        // locale with a comma separator would give a different signature.
        if (NetworkUtil.isNetworkAvailable()) {
            LatestObsDownloadTask download = new LatestObsDownloadTask();
            try {
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // waiting behind them on the default serial executor; if the pool refuses it, the
                // error is logged and the callback never fires.
                download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                Log.e(logTag, " " + e.getMessage());
            }
        } else {
            Log.d(logTag, "No network, dit not try to download weather buoy stations latest_obs.txt file");
        }
        return true;
    }

    /**
     * Inner class, so it reads the outer instance's paths, query and callback; its String result
     * is resultCode.
     */
    public class LatestObsDownloadTask extends AsyncTask<String, String, String> {
        /**
         * Length reported by the server in bytes, or -1 when the header is absent; used for
         * progress values and the onPostExecute log.
         */
        public int contentLength;

        @Override
        public String doInBackground(final String... strings) {
            // Second connectivity test, run on the worker thread; when it fails, no request is
            // made and resultCode is returned unchanged.
            if (NetworkConnectivity.isInternetReachable()) {
                Log.d(logTag, "Downloading weather buoy stations latest_obs.txt file");
                HttpURLConnection urlConnection = null;
                OutputStreamWriter out = null;
                try {
                    //Set request to the webservice
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(baseUrl + scriptName + "?" + requestParams).openConnection());

                    //Open Request for writing
                    urlConnection.setRequestMethod("GET");
                    // Needed for the body written below, which repeats requestParams already
                    // present in the URL.
                    urlConnection.setDoOutput(true);
                    urlConnection.setConnectTimeout(connectTimeoutMs);
                    urlConnection.setReadTimeout(readTimeoutMs);
                    // Asks the server to close the connection after the response instead of
                    // keeping it open for reuse.
                    urlConnection.setRequestProperty("connection", "close");
                    out = new OutputStreamWriter(urlConnection.getOutputStream());

                    //Check response status
                    out.write(requestParams);
                    out.flush();
                    //check response code
                    final int mCode = urlConnection.getResponseCode();
                    // Only status 200 writes a file; each listed error code is stored in
                    // resultCode and logged with this device's first IPv4 address, and any other
                    // code is only logged.
                    switch (mCode) {
                        case 200:
                            //Everything is fine, we can download the compressed observations file
                            int readSize;
                            // Progress is published as strings, first 0, then the content length,
                            // then percentages, but onProgressUpdate ignores them all.
                            publishProgress("0");

                            //Set file output stream
                            try (FileOutputStream mOutputStream = new FileOutputStream(new File(tempFilePath + ".bz2"));

                            //Set the stream reader and read the data
                                 final InputStream mInputStream = urlConnection.getInputStream()) {
                            contentLength = urlConnection.getContentLength();
                            publishProgress("" + contentLength);

                            byte[] mBuffer = new byte[1024];


                            long total = 0;
                            // read returns -1 at the end of the stream, which ends the loop.
                            while ((readSize = mInputStream.read(mBuffer)) > 0) {
                                total += readSize;

                                // Percent received so far; for example with a content length of
                                // 2048, the first 1024-byte read gives 1024 * 100 / 2048 = 50, and
                                // total is a long so the product cannot overflow an int on large
                                // files.
                                publishProgress(String.valueOf((int) (total * 100 / contentLength)));
                                mOutputStream.write(mBuffer, 0, readSize);


                            }
                            mOutputStream.close();
                            }


                            break;
                        case 400:
                            //Log error
                            resultCode = "400";
                            //Get IP Address for debugging
                            String ip = getIPAddress(true);

                            Log.d(logTag, "connected to Seabird Server - ip: " + ip + " - mCode; " + mCode);
                            break;
                        case 401:
                            //Log error
                            resultCode = "401";
                            //Get IP Address for debugging
                            String ip401 = getIPAddress(true);

                            Log.d(logTag, "connected to Seabird Server - ip: " + ip401 + " - mCode; " + mCode);
                            break;
                        case 403:
                            //Log error
                            resultCode = "403";
                            //Get IP Address for debugging
                            String ip403 = getIPAddress(true);

                            Log.d(logTag, "connected to Seabird Server - ip: " + ip403 + " - mCode; " + mCode);
                            break;
                        case 415:
                            //Log error
                            resultCode = "415";
                            //Get IP Address for debugging
                            String ip415 = getIPAddress(true);

                            Log.d(logTag, "connected to Seabird Server - ip: " + ip415 + " - mCode; " + mCode);
                            break;
                        case 444:
                            //Log error
                            resultCode = "444";
                            //Get IP Address for debugging
                            String ip444 = getIPAddress(true);

                            Log.d(logTag, "connected to Seabird Server - ip: " + ip444 + " - mCode; " + mCode);
                            break;
                        case 500:
                            //Log error
                            resultCode = "500";
                            //Get IP Address for debugging
                            String ip500 = getIPAddress(true);

                            Log.d(logTag, "connected to Seabird Server - ip: " + ip500 + " - mCode; " + mCode);

                            break;
                        default:
                            Log.d(logTag, "connected to Seabird Server - unknown mCode; " + mCode);
                            break;
                    }
                } catch (MalformedURLException e) {
                    Log.e(logTag, "MalformedURLException: " + e.getMessage(), e);
                    // cancel(true) marks the task as cancelled, so AsyncTask calls onCancelled
                    // instead of onPostExecute and the callback does not run.
                    cancel(true);

                } catch (IOException e) {
                    Log.e(logTag, "IOException: failed to connect to " + baseUrl + " after " + connectTimeoutMs + "ms");
                    cancel(true);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            Log.e(logTag, "Exception", e);
                            cancel(true);
                        }
                    }
                }
                // Reached after both success and error responses, so the connection is released
                // either way.
                urlConnection.disconnect();
                //We have a compressed file, we need to extract it
                try {
                    // Decompression is attempted whatever the response code was; a failure is only
                    // logged.
                    mFileUtils.decompressbz2(tempFilePath + ".bz2", true);

                } catch (java.io.IOException e) {
                    Log.e(logTag, "IOException: " + e.getMessage(), e);
                }

            } else {
                Log.d(logTag, "Not on the Internet, impossible to download weather buoy stations latest_obs.txt file");
            }
            // Either the file name set earlier or an HTTP status string; onPostExecute does not
            // use it.
            return resultCode;
        }

        /**
         * Progress strings are discarded, so publishProgress has no visible effect.
         */
        @Override
        public void onProgressUpdate(String... progress) {
        }

        @Override
        public void onPostExecute(final String code) {
            // Load the new obs file
            final File fLatestObsTemp = new File(tempFilePath);
            final File fLatestObs = new File(latestObsPath);
            // Runs on the main thread; a temp file of 14 bytes or less counts as no data and is
            // left in place, and the previous latest_obs.txt is kept.
            if (fLatestObsTemp.exists() && fLatestObsTemp.length() > 14) {
                Log.d(logTag, "Downloaded latest_obs.txt file of size: " + contentLength + "b");
                // If renameTo returns false, the previous latest_obs.txt stays and the callback is
                // not called; on success the file is parsed on the main thread before the callback
                // gets the list.
                if (fLatestObsTemp.renameTo(fLatestObs)) {
                    Log.d(logTag, "Replaced latest_obs.txt file. Its size is " + fLatestObs.length() + " b");
                    // send notification to the calling class
                    callback.didFinishDownload(BuoyNdbcObservationsFileReader.parseBuoyObservationFile(latestObsPath));
                }
            }
        }

        /**
         * Empty, so a cancelled download ends without notifying the callback.
         */
        @Override
        public void onCancelled(final String code) {

        }
    }


    /**
     * Returns the first non-loopback address of the requested family across all interfaces,
     * upper-cased; IPv6 results lose their zone suffix, so "FE80::1%WLAN0" becomes "FE80::1", and
     * an empty string comes back when none matches or the lookup throws.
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
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone index suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        return "";
    }

}
