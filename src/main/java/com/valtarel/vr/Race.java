/*
 * Fetches a race list file from a remote script, then requests polar files for each line of it.
 * getRaceFile clears a shared preference flag, prepares the local directory and raceFilePath, and,
 * when a network is available, starts RaceFileDownloader on the thread pool. The task's background
 * step saves the response body to raceFilePath or stores an HTTP status text in raceFileName. Its
 * UI-thread step reads the saved file line by line, asks Polar objects to download for each line,
 * deletes the file and sets the flag back to true. downloadPolarsFromVR is a separate path over
 * the fixed polars list.
 */
package com.valtarel.vr;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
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

/**
 * VR race: downloads the race file and the polar files it lists.
 */
public class Race {


    // polars for each sail
    public ArrayList<Polar> polars = new ArrayList<Polar>() {{
        // Ids are distinct powers of two, 1 through 64, one per sail name; onPostExecute rebuilds
        // the same seven pairs itself, so a change here is not seen there.
        add(new Polar(1, "jib"));
        add(new Polar(2, "spinnaker"));
        add(new Polar(4, "genoa"));
        add(new Polar(8, "solent"));
        add(new Polar(16, "code_0"));
        add(new Polar(32, "heavy_gennaker"));
        add(new Polar(64, "light_gennaker"));
    }};


    public String raceName;
    public String userName;
    /**
     * raceFilePath and raceDirName stay null until getRaceFile runs; a refused request later
     * overwrites raceFileName with a status code such as "403", while raceFilePath keeps the
     * original name.
     */
    public String raceFilePath;
    public String raceDirName;
    public String raceFileName;
    public final String serverUrl = "https://gribserver.example/cgi-bin/";
    /**
     * The connect timeout is 10 s and the read timeout is 120 s; the read timeout bounds each
     * blocking read, not the whole download.
     */
    public final int connectTimeoutMs = 10000;
    public final int readTimeoutMs = 120000;
    public final String scriptName = "get_races_s3.pl";
    /**
     * Sent as the request body of the race file request; authToken is not used there.
     */
    public final String authQuery = "request_auth=YOUR_REQUEST_AUTH";

    public String logTag = Race.class.getSimpleName();
    public String authToken;

    /**
     * New race with username
     * @param raceName
     * @param userName
     * @param authToken
     */
    public Race(String raceName, String userName, String authToken) {
        // userName and authToken are handed to every Polar by downloadPolarsFromVR.
        this.raceName = raceName;
        this.userName = userName;
        this.authToken = authToken;
    }

    /**
     * New race without username
     * @param authToken
     */
    public Race(String authToken) {
        // userName stays null with this constructor, so downloadPolarsFromVR passes null to each
        // Polar.
        this.authToken = authToken;
    }


    /**
     * Downloads the race file from the server in the background.
     */
    public boolean getRaceFile() {

        Context context = SailGribApp.getAppContext();
        SharedPreferences.Editor prefEditor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // Cleared here and set to true only at the end of onPostExecute; if the device is offline
        // or the task is cancelled, it stays false. commit writes synchronously.
        prefEditor.putBoolean("vr_polar_files_updated", false);
        prefEditor.commit();

        // Create destination directory (if needed)
        this.raceFileName = "race_v3.txt";
        this.raceDirName = "/sailgrib/vrtools";

        // Only the last directory level is created; if mkdir fails, status is false and the
        // download is skipped.
        File fichier = new File(SailGribApp.getAppBasePath() + raceDirName);
        boolean status = true;
        if (!fichier.exists())
            status = fichier.mkdir();
        this.raceFilePath = SailGribApp.getAppBasePath() + "/" + raceDirName + "/" + this.raceFileName;

        // Both branches end by returning true, so the result does not tell the caller whether a
        // download started.
        if (isOnline() && status) {
            RaceFileDownloader fileDownloader = new RaceFileDownloader();
            // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks rather
            // than in the default serial queue.
            fileDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Log.v(logTag, "Downloading race file");
        } else {
            Toast.makeText(context, context.getString(R.string.global_settings_no_network_msg_vr_position_url), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Download race polars from VR server
     * @return true if every polar was downloaded
     */
    public boolean downloadPolarsFromVR() {
        // Every polar is tried even after a failure; one false makes the result false, and an
        // empty list yields true.
        boolean result = true;
        for (Polar polar : polars) {
            if (polar.downloadPolarFromVR(userName, this.authToken) == false) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Check if we have network connection or not.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) SailGribApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active NetworkInfo means there is no active network; otherwise the network must
        // be connected or connecting.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    /**
     * Background task downloading the race file, then the polar files named in it (one name per line).
     */
    public class RaceFileDownloader extends AsyncTask<String, String, String> {

        /**
         * Content length divided by 1024 with integer division, e.g. 5000 bytes gives 4.
         */
        public int fileSizeKb;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... params) {

            // Download race file and save it locally

            OutputStreamWriter wr = null;
            HttpURLConnection conn = null;
            URL url = null;

            try {
                // The URL carries no parameters after "?"; authentication goes in the body written
                // below.
                String myUrl = serverUrl + scriptName+"?";
                url = new URL(myUrl);
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn.setRequestMethod("GET");
                conn.setDoOutput(true);
                conn.setConnectTimeout(connectTimeoutMs);
                conn.setReadTimeout(readTimeoutMs);
                conn.setRequestProperty("connection", "close");

                // authQuery must be written and flushed before getResponseCode, which sends the
                // request and waits for the status line.
                wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(authQuery);
                wr.flush();
                int mCode = conn.getResponseCode();

                switch (mCode) {
                    case HttpURLConnection.HTTP_OK:

                        // publishProgress values (0, size in KB, then percent) reach
                        // onProgressUpdate, which is empty, so they have no visible effect.
                        publishProgress("0");

                        // The race file is created or truncated only on HTTP 200.
                        FileOutputStream f = new FileOutputStream(new File(getRaceFilePath(Race.this)));
                        InputStream in = null;
                        try {

                        in = conn.getInputStream();

                        //get file size
                        long content_length = conn.getContentLength();

                        //get file size in kb
                        fileSizeKb = (int) (content_length / 1024);
                        //send file size in kb to task
                        publishProgress(fileSizeKb + "");

                        int bytes_read;
                        long progress = 0;
                        byte[] buffer = new byte[1024];
                        // read returns -1 at end of stream, so the loop stops on any count that is
                        // not positive.
                        while ((bytes_read = in.read(buffer)) > 0) {
                            progress += bytes_read;
                            //send progress info (between 0-100) to task
                            publishProgress(String.valueOf((int) (progress * 100 / content_length)));
                            f.write(buffer, 0, bytes_read);
                        }
                        } finally {
                            // The nested finally closes the output file even if closing the input
                            // throws.
                            try {
                                if (in != null) in.close();
                            } finally {
                                f.close();
                            }
                        }

                        break;
                    // Each listed error status replaces raceFileName with its code text, which
                    // becomes the task result; no file is written, so onPostExecute reads whatever
                    // is at raceFilePath. Unlisted statuses leave raceFileName unchanged.
                    case 500:
                        setRaceFileName(Race.this, "500");
                        // Logs the device's first non-loopback IPv4 address alongside the status.
                        Log.d(logTag, "connected to SailGrib Server - ip: " + Race.getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 444:
                        setRaceFileName(Race.this, "444");
                        Log.d(logTag, "connected to SailGrib Server - ip: " + Race.getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 415:
                        setRaceFileName(Race.this, "415");
                        Log.d(logTag, "connected to SailGrib Server - ip: " + Race.getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 403:
                        setRaceFileName(Race.this, "403");
                        Log.d(logTag, "connected to SailGrib Server - ip: " + Race.getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 401:
                        setRaceFileName(Race.this, "401");
                        Log.d(logTag, "connected to SailGrib Server - ip: " + Race.getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 400:
                        setRaceFileName(Race.this, "400");
                        Log.d(logTag, "connected to SailGrib Server - ip: " + Race.getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    default:
                        Log.d(logTag, "connected to SailGrib Server - unknown mCode; " + mCode);
                        break;
                }

            } catch (MalformedURLException e) {
                Log.e(logTag, "MalformedURLException: " + e.getMessage(), e);
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no
                // polars are requested and the preference flag stays false.
                this.cancel(true);

            } catch (IOException e) {
                Log.e(logTag, "IOException: " + e.getMessage(), e);
                this.cancel(true);
            } finally {
                try {
                    wr.close();
                } catch (Exception e) {
                    Log.e(logTag, "Exception", e);
                    this.cancel(true);
                }
            }

            conn.disconnect();

            // Yields "race_v3.txt" on success or a status text; onPostExecute receives it as mCode
            // but does not read it.
            return getRaceFileName(Race.this);
        } //end do in background


        @Override
        public void onProgressUpdate(String... progress) {
        }

        @Override
        public void onCancelled(String s) {
        }

        @Override
        public void onPostExecute(String mCode) {
            // Runs on the UI thread, only for a task that was not cancelled.
            Context context = SailGribApp.getAppContext();

            try {
                File newFile = new File(Race.getRaceFilePath(Race.this));
                Log.v(logTag, "File: " + Race.getRaceFileName(Race.this) + " / size: " + newFile.length() + " b");
                // File.length also returns 0 for a missing file, so a refused request with no
                // earlier file ends up here.
                if (newFile.length() == 0) {
                    Toast.makeText(context, context.getString(R.string.global_settings_message_update_vr_polars_race_file_empty), Toast.LENGTH_LONG).show();
                } else {

                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(Race.getRaceFilePath(Race.this));
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;


                        while ((line = reader.readLine()) != null) {
                            // Copied into a final local so the anonymous list initializer below
                            // can capture it.
                            final String currentLine = line;
                            // For each line, eight polars are built (the seven fixed sails plus
                            // one with id 1000 named by the line itself), and each is given the
                            // line.
                            for (Polar polar : new ArrayList<Polar>() {{
                                add(new Polar(1, "jib"));
                                add(new Polar(2, "spinnaker"));
                                add(new Polar(4, "genoa"));
                                add(new Polar(8, "solent"));
                                add(new Polar(16, "code_0"));
                                add(new Polar(32, "heavy_gennaker"));
                                add(new Polar(64, "light_gennaker"));
                                add(new Polar(1000, currentLine));
                            }}) {
                                if (polar.downloadPolarFromSG(line)) {
                                    // Sleeps 2 ms after each call that returns true, on the UI
                                    // thread.
                                    Thread.sleep(2);
                                    Log.i(logTag, "Started downloading " + line + " - " + polar.getSailName() + ", waiting for 5 ms");
                                }
                            }
                        }


                        inputStream.close();

                        // delete the downloaded race file
                        new File(Race.getRaceFilePath(Race.this)).delete();
                        Log.i(logTag, "Done downloading polar files");
                        Toast.makeText(context, context.getString(R.string.global_settings_message_update_vr_polars_done), Toast.LENGTH_SHORT).show();
                    } catch (FileNotFoundException e) {
                        //Can't find data file!
                        Log.e(logTag, "FileNotFoundException " + e.getMessage());
                    } catch (IOException e) {
                        //Can't read data file!
                        Log.e(logTag, "IOException " + e.getMessage());
                    } finally {
                        // An IOException from this close propagates to the outer catch of
                        // Exception and is logged there.
                        if (inputStream != null) inputStream.close();
                    }
                }

            } catch (NullPointerException e) {
                Log.e(logTag, "NullPointerException: " + e.getMessage(), e);
            }
            catch (Exception e) {
                Log.e(logTag, "Exception: " + e.getMessage(), e);
            }
            // Reached after success and after any caught failure, so the flag marks that the task
            // finished, not that polars were fetched.
            SharedPreferences.Editor prefEditor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            prefEditor.putBoolean("vr_polar_files_updated", true);
            prefEditor.commit();
        }
    } // end class RaceFileDownloader


    public static String getRaceFileName(Race race) {
        return race.raceFileName;
    }

    /**
     * Returns the value just stored.
     */
    public static String setRaceFileName(Race race, String raceFileName) {
        race.raceFileName = raceFileName;
        return race.raceFileName;

    }

    public static String getRaceFilePath(Race race) {
        return race.raceFilePath;
    }

    public static String getLogTag(Race race) {
        return race.logTag;
    }


    /**
     * Returns the first non-loopback address of the requested family, scanning interfaces and
     * addresses in enumeration order.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing makes IPv6 hex digits upper case; it has no effect on IPv4
                        // dotted digits.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // For example, "FE80::1%WLAN0" becomes "FE80::1".
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // exceptions are ignored
        // The empty string is returned when no matching address exists or when enumeration throws.
        return "";
    }


}
