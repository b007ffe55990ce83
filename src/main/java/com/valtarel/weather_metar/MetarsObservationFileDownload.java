/*
 * Downloads recent METAR weather-station observations for a square area around a map point and
 * hands the parsed list to a callback. getLatestObsFileBoundingBox computes the box corners, the
 * file name and a signed query string, and stores them in shared fields. It then starts the inner
 * MetarDownloadTask, which reads those fields on a pool thread. The task streams the bz2 response
 * to disk, unpacks it, and on the main thread parses the file, calls didFinishDownload and deletes
 * the file.
 */
package com.valtarel.weather_metar;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.MD5;
import com.valtarel.util.NetworkConnectivity;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;

import org.osmdroid.util.GeoPoint;

public class MetarsObservationFileDownload {

    public static final String TAG = MetarsObservationFileDownload.class.getSimpleName();
    public final String baseUrl = "https://metar-server.example/cgi-bin/";
    public final int connectTimeout = 10000;
    /**
     * Read timeout of 120 seconds, kept much longer than the 10 second connect timeout because the
     * whole body is streamed under it.
     */
    public final int readTimeout = 1000 * 120;
    public final String scriptName = "get_observations_metars.pl";
    /**
     * Appended to the rounded coordinates before hashing; only the hash, not this key, goes into
     * the query string.
     */
    public final String authKey = "REQUEST_AUTH_KEY";
    /**
     * Receives the parsed observations from onDownloadFinished; it must be set before the task
     * finishes, which getLatestObsFileBoundingBox does first.
     */
    public MetarFileDownloadCallbacks callbacks;
    /**
     * The task reads filePath, fileName and queryString live from this object when it runs, so a
     * second request started before the first ends overwrites them.
     */
    public String filePath;
    public String fileName;
    public String queryString;

    /**
     * Nothing is set up here; getLatestObsFileBoundingBox fills every per-request field before it
     * starts the task.
     */
    public MetarsObservationFileDownload() {


    }


    /**
     * Get the IP address of the device the app is running on
     *
     * @param useIPv4 - true to return an IPv4 address, false to return an IPv6 address
     * @return String - the IP address, or an empty string if none was found
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Walks every interface and address in order and returns the first non-loopback one of
            // the requested family, upper-cased; IPv6 results have any zone suffix after '%'
            // removed.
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
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // exceptions are ignored
        // Reached when no address matched or enumeration threw, so callers get an empty string
        // rather than null.
        return "";

    }

    /**
     * Start the download. Always returns true.
     * <p>
     * Download bounding box around a center point (GeoPoint) with a boxside_nm distance in NM
     *
     * @param mapCenter  the map center point
     * @param boxside_nm distance in NM from mapCenter to the top-left and bottom-right corners of the bounding box
     * @param callbacks  receives the downloaded observations
     */

    public boolean getLatestObsFileBoundingBox(GeoPoint mapCenter, double boxside_nm, MetarFileDownloadCallbacks callbacks) {
        // Stored so the inner task's onDownloadFinished can reach it after the asynchronous
        // download.
        this.callbacks = callbacks;
        Log.d(TAG, " getLatestObsFileBoundingBox called for mapcenter " + mapCenter.toString());

        // Define file name
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // UTC keeps the timestamp in the name independent of the device time zone; the pattern
        // yields yyyyMMdd_HHmmss.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.fileName = "metar_sg_" + format.format(Calendar.getInstance().getTime()) + ".xml.bz2";
        // The external files directory is the app's own folder, so no storage permission is needed
        // for this path.
        this.filePath = SailGribApp.getAppContext().getExternalFilesDir(null) + "/" + fileName;

        // Defined Bounding box for query.
        double toplat, leftlon, bottomlat, rightlon;
        // Bearing 315 is north-west and 135 is south-east, so boxside_nm runs along the box's
        // diagonal from the centre to each corner, not along a side.
        GeoPoint topleft = GeoMath.destinationGeoPoint(mapCenter, 315d, boxside_nm);
        GeoPoint bottomright = GeoMath.destinationGeoPoint(mapCenter, 135d, boxside_nm);

        toplat = topleft.getLatitude();
        leftlon = topleft.getLongitude();
        bottomlat = bottomright.getLatitude();
        rightlon = bottomright.getLongitude();

        // Each corner value is rounded to one decimal with Locale.US, so 43.27 becomes "43.3" and
        // never "43,3" under a comma-decimal locale; the hash input uses the same four strings
        // that are sent in the query.
        String request_auth = MD5.MD5_Hash(String.format(Locale.US, "%.1f", toplat) + String.format(Locale.US, "%.1f", leftlon) + String.format(Locale.US, "%.1f", bottomlat) + String.format(Locale.US, "%.1f", rightlon) + this.authKey);

        // Only the rounded corners and the hash are sent, not the map centre or the distance.
        this.queryString = "request_auth=" + request_auth
                + "&toplat=" + String.format(Locale.US, "%.1f", toplat)
                + "&leftlon=" + String.format(Locale.US, "%.1f", leftlon)
                + "&bottomlat=" + String.format(Locale.US, "%.1f", bottomlat)
                + "&rightlon=" + String.format(Locale.US, "%.1f", rightlon)
                + "&iridiumgo=no";

        MetarDownloadTask metarDownloader = new MetarDownloadTask();
        try {
            // The thread pool executor lets this download run alongside other AsyncTasks instead
            // of queuing behind them on the serial executor.
            metarDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            Log.e(TAG, " " + e.getMessage());
        }
        Log.d(TAG, "Downloading metar weather stations observations file for mapCenter: " + mapCenter.getLatitude() + " | " + mapCenter.getLongitude());
        // A rejected start is only logged, so true does not mean a download is running.
        return true;
    }

    public class MetarDownloadTask extends AsyncTask<String, String, String> {

        /**
         * The server's Content-Length, or -1 when the server does not send one; used only for the
         * size log line.
         */
        public int totLength;
        @Override
        public String doInBackground(String... urls) {
            // When the network is unreachable nothing is downloaded and the unchanged timestamp
            // file name is returned, so onDownloadFinished finds no file and does nothing.
            if (NetworkConnectivity.isInternetReachable()) {

                HttpURLConnection connection = null;
                OutputStreamWriter out = null;
                FileOutputStream f = null;
                InputStream in = null;
                try {

                    URL url = new URL(baseUrl + scriptName + "?" + queryString);

                    Log.d(TAG, "Downloading Metars with URL: " + url);

                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(connectTimeout);
                    connection.setReadTimeout(readTimeout);
                    // Asks for the connection to be closed after this response rather than kept
                    // alive for reuse.
                    connection.setRequestProperty("connection", "close");

                    // The query string is also written to the request body
                    out = new OutputStreamWriter(connection.getOutputStream());
                    out.write(queryString);
                    out.flush();
                    // Sends the request and blocks until the status line arrives; every branch
                    // below depends on this code.
                    int mCode = connection.getResponseCode();
                    switch (mCode) {
                        case HttpURLConnection.HTTP_OK:
                            // The first progress value is "0", then the total byte count, then
                            // percentages, so onDownloadProgress receives values with two
                            // different meanings.
                            publishProgress("0");

                            // filePath already ends in ".xml.bz2", so the compressed download is
                            // stored under filePath plus a further ".bz2", keeping filePath free
                            // for the unpacked file.
                            f = new FileOutputStream(new File(getFilePath() + ".bz2"));
                            in = connection.getInputStream();

                            long fileLength = connection.getContentLength();
                            totLength = (int)fileLength;
                            publishProgress("" + totLength);

                            byte[] buffer = new byte[1024];
                            int readSize;
                            long total = 0;

                            // Stream the file
                            while ((readSize = in.read(buffer)) > 0) {
                                total += readSize;

                                // Notify progress in percent
                                if (fileLength > 0) {
                                    // Percent from bytes so far, computed in long to avoid
                                    // overflow: with a 2048 byte body the first 1024-byte read
                                    // gives 50 and the second gives 100.
                                    publishProgress(String.valueOf((int)((total * 100) / fileLength)));
                                }

                                f.write(buffer, 0, readSize);
                            }
                            f.close();

                            break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            // Known error statuses replace fileName with the status text, which
                            // becomes the task's result; no file is written for these.
                            setFileName("403");
                            Log.d(TAG, "connected to Metar Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            setFileName("400");
                            Log.d(TAG, "connected to Metar Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            setFileName("401");
                            Log.d(TAG, "connected to Metar Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                            break;
                        case 415:
                            setFileName("415");
                            Log.d(TAG, "connected to Metar Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                            break;
                        case 444:
                            setFileName("444");
                            Log.d(TAG, "connected to Metar Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                            break;
                        case 500:
                            setFileName("500");
                            Log.d(TAG, "connected to Metar Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                            break;
                        // Any other status leaves fileName as the timestamp name and writes no
                        // file.
                        default:
                            Log.d(TAG, "connected to Metar Server - unknown mCode; " + mCode);
                    }
                } catch (MalformedURLException e) {
                    Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no
                    // observations reach the callback.
                    this.cancel(true);
                } catch (IOException e) {
                    Log.e(TAG, "IOException: failed to connect to " + baseUrl + " after " + connectTimeout + "ms");
                    this.cancel(true);
                } finally {
                    // Each stream is closed separately so one failing close does not stop the
                    // others.
                    if (f != null) {
                        try {
                            f.close();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                            this.cancel(true);
                        }
                    }
                }
                connection.disconnect();
                try {
                    // Runs after every branch, including error statuses and cancellation; a
                    // missing file only ends up in the IOException log.
                    mFileUtils.decompressbz2(getFilePath() + ".bz2", true);
                } catch (IOException e) {
                    Log.e(TAG, "IOException: " + e.getMessage(), e);
                }
            } else {
                Log.d(TAG, "Not on the Internet, impossible to downloading Metars");
            }

            // Either the timestamp file name or a status text such as "403", as set by
            // setFileName.
            return getFileName();
        }

        @Override
        public void onProgressUpdate(String... values) {
            // Runs on the main thread; forwards to onDownloadProgress.
            onDownloadProgress(values);
        }

        /**
         * Empty hook for progress values; an override could show them in the UI.
         */
        public void onDownloadProgress(String... values) {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onCancelled(String result) {
            // Called instead of onPostExecute after cancel(true); forwards to an empty hook.
            onDownloadCancelled(result);

        }

        public void onDownloadCancelled(String result) {

        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the main thread after doInBackground returns without being cancelled.
            onDownloadFinished(result);
        }

        /**
         * The parameter is not used; the unpacked file at filePath decides what happens, and the
         * log uses the stored fileName.
         */
        public void onDownloadFinished(String downloadedFileName) {

            File obsFile = new File(getFilePath());
            if (obsFile.exists()) {

                // Only files longer than 14 bytes are parsed; shorter ones are deleted without any
                // callback.
                if (obsFile.length() > 14) {
                    Log.d(TAG, "Downloaded metar observations file - " + getFileName() + " of size: " + totLength + "b");

                    MetarXmlFileReader asyncReader = new MetarXmlFileReader();

                    List<MetarObservation> observations = asyncReader.getMetarObservations(obsFile);

                    // Parsing happens here on the main thread, and the callback receives a new
                    // list copied from the reader's result.
                    MetarsObservationFileDownload.this.callbacks.didFinishDownload(new ArrayList<>(observations));

                }
                try {
                    // The file is deleted whether or not it was parsed, so repeated requests do
                    // not pile up files.
                    if (obsFile.delete()) {
                        Log.d(TAG, "Deleted processed Metar file");
                    } else {
                        Log.d(TAG, "Failed to delete processed Metar file");
                    }
                } catch (Exception e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            }
        }
    }

    private String getFilePath() {
        return filePath;
    }

    private String getFileName() {
        return fileName;
    }

    /**
     * Returns the new name as well, though the callers here ignore it.
     */
    private String setFileName(String name) {
        this.fileName = name;
        return this.fileName;
    }
}
