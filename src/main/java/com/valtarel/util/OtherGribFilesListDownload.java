/*
 * Downloads a list file from a fixed server into app storage, and reads region records from such
 * list files. getGribFilesList stores the request name, target file name and folder in instance
 * fields, makes sure the folder exists and, when a network is up, starts GribListDownloadTask.
 * That task reads the same fields from a background thread, so an instance should serve one
 * download at a time. The task streams the response into a temporary file and renames it to the
 * final name only when it ends without cancellation. The static readers each parse one
 * space-separated line per region from a file in the sailgrib subfolder of the app base path.
 */
package com.valtarel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OtherGribFilesListDownload {
    final private String serverUrl = "https://files.example/cgi-bin/";
    private String localPath;
    private String fileName;
    private String folderName;
    private static String TAG = "OtherGribFilesListDownload";
    /**
     * Set to "tmp_" plus the target name, so an existing list file stays in place until a complete
     * download replaces it.
     */
    private String tempFileName;
    /**
     * Both timeouts are in milliseconds: 10 s to connect and 120 s of silence allowed between
     * reads.
     */
    private final int connectTimeout = 10000;
    private final int readTimeout = 120000;
    private final String authParams = "request_auth=YOUR_REQUEST_AUTH";
    private String requestName ;


    /**
     * Records the request and target before starting the task, because downloadFile and
     * onDownloadFinished build their URL and paths from these fields rather than from task
     * arguments.
     */
    public boolean getGribFilesList(String req, String localFileName, String folderName) {

        this.requestName = req;

        fileName = localFileName;
        this.folderName = folderName;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        tempFileName = "tmp_" + fileName;
        boolean folderCreated = true;
        //check if the folder exists and create it if not
        File gribFolder = new File(SailGribApp.getAppBasePath()+folderName);
        if (!gribFolder.exists()) {
            // mkdir creates only the last path segment; if it fails, no download is started.
            folderCreated = gribFolder.mkdir();
        }
        // localPath is stored but the download code builds its own paths from folderName and the
        // temp or final name.
        localPath = SailGribApp.getAppBasePath() + "/" + folderName +"/" + fileName;

        //check for internet and folder
        if (isOnline() && folderCreated) {
            (new GribListDownloadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Log.d(TAG, "Downloading grib list files");
        }
        // Returns true whether or not a download was started, so callers cannot learn from it that
        // the device was offline.
        return true;
    }


    /**
     * Runs downloadFile on a pool thread; it is started with THREAD_POOL_EXECUTOR, so it may run
     * alongside other AsyncTasks instead of waiting in the serial queue.
     */
    public class GribListDownloadTask extends AsyncTask<String, String, String> {

        /**
         * Holds the server's Content-Length, which is -1 when the server sends none; it is used
         * only for the finish log.
         */
        public int fileSize;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            String result = downloadFile();
            return result;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            onDownloadProgress(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            // Called only when the task was not cancelled, so every cancel(true) in downloadFile
            // also skips the rename step.
            onDownloadFinished(result);
        }

        @Override
        protected void onCancelled(String result) {
            onDownloadCancelled(result);
        }

        /**
         * Returns the target file name on success or on an unknown status, and the status code as
         * text for the listed error codes.
         */
        protected String downloadFile() {
            // Setup the GET request to the server.
            URL url;
            HttpURLConnection urlConnection = null;
            OutputStreamWriter out = null;
            try {
                url = new URL(serverUrl + requestName + "?");
                // Wraps the connection so that Firebase Performance Monitoring records the
                // request.
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setReadTimeout(readTimeout);
                // Asks the server to close the socket after the response instead of keeping it
                // alive.
                urlConnection.setRequestProperty("connection", "close");
                out = new OutputStreamWriter(urlConnection.getOutputStream());

                // The authentication parameters are sent as the request body, not in the URL.
                out.write(authParams);

                out.flush();

                // check server response codes and catch IO exceptions
                int mCode = urlConnection.getResponseCode();
                // For these error statuses nothing is written to disk and the code becomes the
                // task's result.
                switch (mCode) {
                    case 401: // 401: Unauthorized
                        // Overwrites the outer fileName, so the rename in onDownloadFinished would
                        // also target a file named after the code.
                        setFileName("401");
                        Log.d(TAG, "connected to Forecast Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 400: // 400: Bad Request
                        setFileName("400");
                        Log.d(TAG, "connected to Forecast Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 403: // 403: Forbidden
                        setFileName("403");
                        Log.d(TAG, "connected to Forecast Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 415: // 415: Unsupported Media Type
                        setFileName("415");
                        Log.d(TAG, "connected to Forecast Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 500: // 500: Internal Server Error
                        setFileName("500");
                        Log.d(TAG, "connected to Forecast Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 444: // 444: No Response
                        setFileName("444");
                        Log.d(TAG, "connected to Forecast Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 200: //OK data found
                        // Reports 0 first, then the total size, then percentages, all through the
                        // same string channel.
                        publishProgress("0");

                        // The temp file is created or truncated before any bytes arrive, so a
                        // failed read leaves an empty or partial file.
                        FileOutputStream out_file = new FileOutputStream(new File(SailGribApp.getAppBasePath() + getFolderName() + "/" + getTempFileName()));
                        try {
                        InputStream inputStream = urlConnection.getInputStream();
                        try {
// total size, used for a 0-100% progress
                        long totalBytes = urlConnection.getContentLength();
                        // getContentLength is -1 when the length is unknown, and the int cast also
                        // fails for bodies over 2 GB.
                        fileSize = (int) totalBytes;
                        publishProgress("" + fileSize);

// bytes read so far, used for the download percentage
                        long currentBytes = 0;

                        byte[] buffer = new byte[1024];
                        int len;

                        // read returns -1 at end of stream; the loop stops on that and on any read
                        // of 0 bytes.
                        while ((len = inputStream.read(buffer)) > 0) {
                            currentBytes += len;
                            // For example, with a total of 2048 bytes, the first 1024-byte chunk
                            // reports 50 and the second reports 100; with an unknown length, no
                            // percentage is sent.
                            if (totalBytes > 0)
                                publishProgress(String.valueOf((int) ((currentBytes * 100) / totalBytes)));
                            out_file.write(buffer, 0, len);
                        }

                        } finally {
                            inputStream.close();
                        }
                        } finally {
                            out_file.close();
                        }
                        break;
                    default:
                        // Any other status, for example 404, writes nothing and leaves fileName
                        // unchanged, so the result looks like a success.
                        Log.d(getTag(), "connected to Forecast Server - unknown mCode; " + mCode);
                }

            } catch (MalformedURLException e) {
                Log.e(getTag(), "MalformedURLException: " + e.getMessage(), e);
                // cancel(true) routes completion to onCancelled instead of onPostExecute.
                cancel(true);
            } catch (IOException ex) {
                Log.e(getTag(), "IOException: failed to connect to " + serverUrl + " after " + connectTimeout + "ms");
                // Removes the partial temp file so that a later rename cannot install a truncated
                // list.
                new File(SailGribApp.getAppBasePath() + getFolderName() + "/" + getTempFileName()).delete();
                cancel(true);
            } finally {
                // Closes the request writer on every path; a failure here also cancels the task.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        Log.e(getTag(), "Exception", e);
                        cancel(true);
                    }
                }
            }

            urlConnection.disconnect();
            return getFileName();
        }

        /**
         * Does nothing here; onProgressUpdate forwards every published value to it.
         */
        protected void onDownloadProgress(String... progress) {
        }

        /**
         * Uses getFileName rather than result, so it sees whatever downloadFile last set.
         */
        protected void onDownloadFinished(String result) {
            Log.d(getTag(), "Downloaded grib file list file" + getFileName() + " of size: " + fileSize + "b");
            File oldFile = new File(SailGribApp.getAppBasePath() + getFolderName() +"/" + getTempFileName());
            File newFile = new File(SailGribApp.getAppBasePath() + getFolderName() + "/" + getFileName());
            // Files of 10 bytes or fewer are treated as no data and left under the temp name.
            if (oldFile.exists() && oldFile.length() > 10) {

                // Rename file (or directory)
                boolean success = oldFile.renameTo(newFile);

                if (success) {
                    // File was successfully renamed
                    Log.d(getTag(), "Replaced grib file list: " + getFileName());
                }
            }
        }

        protected void onDownloadCancelled(String result) {
        }
    }


    /**
     * True when the active network is connected or still connecting; false when there is no active
     * network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)SailGribApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }


    private String getLocalPath() {
        return localPath;
    }

    private String getTempFileName() {
        return tempFileName;
    }

    private String getFileName() {
        return fileName;
    }

    private void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private static String getTag() {
        return TAG;
    }


    private String getFolderName() {
        return folderName;
    }

    /**
     * Returns the first non-loopback address of the requested family across all interfaces, or an
     * empty string if there is none or enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing changes only IPv6 hex digits and zone names.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                // For example, FE80::1%WLAN0 becomes FE80::1.
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // exceptions are ignored
        return "";
    }

    /**
     * Looks up the line whose first token equals regionName, ignoring case, and returns its third
     * token as an int; it returns 55 if the file is missing, no line matches or parsing fails.
     */
    public static int getRegionfileSize(String dnFileName, String regionName) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

        // Unlike the download code, these readers always look in the sailgrib subfolder rather
        // than a caller-given folder.
        String regionFileName = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/" + dnFileName;
        FileInputStream fStream = null;
        try {
            fStream = new FileInputStream(regionFileName);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: " + e.getMessage(), e);
        }
        if (fStream == null) {
            return 55;
        }
        String gribListRegion;
        int gribListRegionOct = 55;
        try {
            gribListRegion = "";

            DataInputStream in = new DataInputStream(fStream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            try {
                while ((strLine = br.readLine()) != null) {
                    strLine = strLine.trim();
                    if (strLine.length() != 0) {
                        String[] tagValList = strLine.split(" ");
                        // If several lines match, the last one wins; for example, with regionName
                        // europe, the line "EUROPE x 120" yields 120.
                        if (tagValList[0].equalsIgnoreCase(regionName)) {
                            if (tagValList.length < 3) {
                                continue;
                            }
                            gribListRegion = tagValList[2];
                            // A non-numeric third token throws NumberFormatException, which the
                            // catch below turns into 55.
                            gribListRegionOct = Integer.parseInt(gribListRegion);
                        }

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
                // fall back to the default size on a read error
                gribListRegionOct = 55;
            }

            in.close();
            return gribListRegionOct;
        } catch (Exception e) {//Catch exception if any
            Log.e(TAG, "Exception: " + e.getMessage(), e);
        }
        return gribListRegionOct;
    }

    /**
     * Returns one display string per non-blank line, built from the four comma-separated numbers
     * in the second token; it returns null if the file cannot be opened.
     */
    public static String[] readRegionfileCoordinates(String dnFileName) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

        ArrayList<String> regionStringArray = new ArrayList<>();
        String regionFileName = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/" + dnFileName;
        FileInputStream fStream = null;
        try {
            fStream = new FileInputStream(regionFileName);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: " + e.getMessage(), e);
        }
        if (fStream == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(fStream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            // dd selects decimal degrees and dms selects degrees, minutes and seconds; any other
            // value keeps the degrees and minutes string built first.
            String unitCoord = settings.getString("unit_coordinates", "ddm");
            while ((strLine = br.readLine()) != null) {
                strLine = strLine.trim();
                if (strLine.length() != 0) {
                    String[] tagValList = strLine.split(" ");
                    // Indices 0 and 1 are the longitude bounds and 2 and 3 the latitude bounds;
                    // for example, "R1 -10,5,40,50" shows latitude 40 to 50 and longitude -10 to
                    // 5.
                    String[] latlonArray = tagValList[1].split(",");

                    strLine = " Lat:  " + GeoMath.convertLatitudeDectoDegMin(Double.parseDouble(latlonArray[2])) + " - " + GeoMath.convertLatitudeDectoDegMin(Double.parseDouble(latlonArray[3]))
                            + " / Lon: " + GeoMath.convertLongitudeDectoDegMin(Double.parseDouble(latlonArray[0])) + " - " + GeoMath.convertLongitudeDectoDegMin(Double.parseDouble(latlonArray[1]));
                    if (unitCoord.equals("dd")) {
                        strLine = " Lat:  " + GeoMath.convertLatitudeDectoDec(Double.parseDouble(latlonArray[2])) + " - " + GeoMath.convertLatitudeDectoDec(Double.parseDouble(latlonArray[3]))
                                + " / Lon: " + GeoMath.convertLongitudeDectoDec(Double.parseDouble(latlonArray[0])) + " - " + GeoMath.convertLongitudeDectoDec(Double.parseDouble(latlonArray[1]));

                    } else if (unitCoord.equals("dms")) {
                        strLine = " Lat:  " + GeoMath.convertLatitudeDectoDegMinSec(Double.parseDouble(latlonArray[2])) + " - " + GeoMath.convertLatitudeDectoDegMinSec(Double.parseDouble(latlonArray[3]))
                                + " / Lon: " + GeoMath.convertLongitudeDectoDegMinSec(Double.parseDouble(latlonArray[0])) + " - " + GeoMath.convertLongitudeDectoDegMinSec(Double.parseDouble(latlonArray[1]));
                    }
                    // A line with too few fields throws and ends the loop, so only the lines read
                    // before it are returned.
                    regionStringArray.add(strLine);
                }
            }
            in.close();

        } catch (Exception e) {//Catch exception if any
            Log.e(TAG, "Exception: " + e.getMessage(), e);
        } finally {
            try {
                // This closes the stream even when parsing stopped early.
                fStream.close();
            } catch (IOException ignored) {
            }
        }
        String[] stringArray = new String[regionStringArray.size()];

        return regionStringArray.toArray(stringArray);
    }

    /**
     * Collects the first space-separated token of each non-blank line, in file order; it returns
     * null if the file cannot be opened.
     */
    public static String[] readRegionfileNames(String dnFileName) {

        ArrayList<String> regionStringArray = new ArrayList<>();
        String regionFileName = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/" + dnFileName;
        FileInputStream fStream = null;
        try {
            fStream = new FileInputStream(regionFileName);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: " + e.getMessage(), e);
        }
        if (fStream == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(fStream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                strLine = strLine.trim();
                if (strLine.length() != 0) {
                    String[] tagValList = strLine.split(" ");
                    // Names come out in the same order as the entries from
                    // readRegionfileCoordinates, as both skip only blank lines.
                    regionStringArray.add(tagValList[0]);
                }
            }
            in.close();

        } catch (Exception e) {//Catch exception if any
            Log.e(TAG, "Exception: " + e.getMessage(), e);
        }
        String[] stringArray = new String[regionStringArray.size()];

        return regionStringArray.toArray(stringArray);
    }


}
