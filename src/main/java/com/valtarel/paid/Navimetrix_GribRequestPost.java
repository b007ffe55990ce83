/*
 * Downloads a GRIB file by POSTing a JSON parameter string to a fixed extraction endpoint and
 * saving the response body into the user's grib folder on external storage. The constructor does
 * all the work: it reads preferences, shows the progress bar and checks for a network. If one is
 * present it starts CanReachSailGribServerAsync, which probes a second host and, on HTTP 200,
 * starts GribDownloadTask. The download task streams the body to filePath and reports progress to
 * the UI thread. onPostExecute turns the result string into a toast, or records a non-empty file
 * in preferences for other screens to open.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class Navimetrix_GribRequestPost {
    /**
     * Log tag for every Logcat call in this class and its inner tasks.
     */
    public static final String TAG = Navimetrix_GribRequestPost.class.getSimpleName();

    /**
     * Gates only the Log.d and Log.v calls; Log.e and the log4j logger write regardless.
     */
    public boolean debug = true;

    /**
     * Connect timeout in milliseconds (10 s), applied to both the reachability probe and the
     * download POST.
     */
    public final int connectTimeout = 10000;
    /**
     * Read timeout (120 s), set only on the POST so the server has time to extract the data before
     * the first byte arrives.
     */
    public final int readTimeout = 120000;
    /**
     * Subfolder used when the "my_grib_directory" preference is missing or empty.
     */
    public final String defaultDirectory = "Download";

    public Context context;
    public Activity parent;

    public GribModelNavimetrix model;
    /**
     * params is sent verbatim as the JSON request body; fileName names the saved file and is the
     * task's result string on success.
     */
    public String modelName, fileName, params;

    public SharedPreferences preferences;

    public ProgressBar downloadProgressBar;
    public ProgressBar secondDownloadProgressBar;
    /**
     * The download cancels and nulls this timer as soon as the server returns any status code.
     */
    public CountDownTimer timeoutTimer;
    public Toast toast;
    /**
     * Read from "openBackWifiSettings" at construction; when true, onPostExecute offers to reopen
     * Wi-Fi settings.
     */
    public boolean openWifiSettings;
    /**
     * Read from "for_weather_routing"; suppresses the Wi-Fi prompt and makes onPostExecute request
     * a weather-routing run.
     */
    public boolean forWeatherRouting;

    /**
     * Built in doInBackground and read again in onPostExecute to check the saved file's size.
     */
    public String filePath;


    /**
     * log4j logger that records server status codes and errors alongside Logcat.
     */
    public static Logger logger = Logger.getLogger(Navimetrix_GribRequestPost.class);

    /**
     * Hashes the input's bytes in the platform default charset. BigInteger with signum 1 reads the
     * digest as a positive number, so toString(16) has no minus sign but drops leading zero
     * digits.
     */
    public static String MD5_Hash(String input) {
        String md5 = null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException: " + e.getMessage(), e);
            logger.error("SailGrib_GribRequestGet MD5_Hash NoSuchAlgorithmException: " + e.getMessage());
        }
        digest.update(input.getBytes());
        md5 = new BigInteger(1, digest.digest()).toString(16);
        while (md5.length() < 32) md5 = "0" + md5;
        return md5;
    }

    /**
     * Returns the first non-loopback address of the requested family, scanning interfaces and
     * their addresses in enumeration order. Here it only feeds log messages.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Uppercasing changes only IPv6 hex letters; dotted IPv4 text is
                        // unaffected.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                // An IPv6 link-local address such as "FE80::1%WLAN0" becomes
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
        // Reached when no matching address exists or enumeration threw, so callers get "" rather
        // than null.
        return "";
    }

    /**
     * Probes the server before any download. It returns true only for HTTP 200; any other status
     * or an IOException yields false.
     */
    public class CanReachSailGribServerAsync extends AsyncTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... params) {
            HttpURLConnection urlc = null;
            try {
                // The Firebase Performance wrapper instruments the connection for network metrics
                // and still returns an HttpURLConnection.
                urlc = (HttpURLConnection) FirebasePerfUrlConnection.instrument((new URL("http://gribserver.sailgrib.com").openConnection()));
                urlc.setRequestProperty("User-Agent", "Test");
                // "Connection: close" stops the probe socket from being kept alive for reuse.
                urlc.setRequestProperty("Connection", "close");
                // Only the connect timeout is set here; reading the status line uses the platform
                // default read timeout.
                urlc.setConnectTimeout(connectTimeout);
                urlc.connect();
                return (urlc.getResponseCode() == 200);
            } catch (IOException e) {
                Log.e(getTag(), "Error checking if SailGrib server is online", e);
                return false;
            } finally {
                // Runs on every path, including after the return inside try, so the probe
                // connection is always released.
                if (urlc != null) urlc.disconnect();
            }
        }

        @Override
        public void onPostExecute(Boolean isServerReachable) {

            // onPostExecute runs on the UI thread, which is where AsyncTask.execute must be
            // called.
            if (isServerReachable) {
                new Navimetrix_GribRequestPost.GribDownloadTask().execute();
            } else {
                // With Wi-Fi up, the network the phone is on probably cannot reach the host, so
                // the user is offered Wi-Fi settings. Without Wi-Fi, only a toast is shown.
                if (isWifiConnected()) {
                    if (getDownloadProgressBar() != null)
                        getDownloadProgressBar().setVisibility(View.GONE);
                    // Strings come from the application context, but the dialog is built on the
                    // activity because a dialog needs an activity window.
                    Context context = SailGribApp.getAppContext();
                    String title = context.getString(R.string.sg_grib_request_server_not_reachable_title);
                    String message = context.getString(R.string.sg_grib_request_server_not_reachable_message);
                    String button1 = context.getString(R.string.sg_grib_request_server_not_reachable_negative);
                    String button2 = context.getString(R.string.sg_grib_request_server_not_reachable_positive);
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            getActivity()).create();

                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, button1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Close the dialog
                                    return;
                                }
                            });

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, button2,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Before leaving for Wi-Fi settings, "openBackWifiSettings" is
                                    // set so the next instance starts with openWifiSettings true.
                                    // commit writes synchronously, so the flags are saved before
                                    // the settings activity opens.
                                    SharedPreferences.Editor editor = getPreferences().edit();
                                    editor.putBoolean("nmea_service_started", false);
                                    editor.putBoolean("openBackWifiSettings", true);
                                    editor.commit();
                                    getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                }
                            });
                    alertDialog.show();


                } else {
                    if (getDownloadProgressBar() != null)
                        getDownloadProgressBar().setVisibility(View.GONE);
                    String message = getContext().getString(R.string.sg_grib_request_server_not_reachable_not_wifi);
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //This is the AsyncTask writing the file

    public class GribDownloadTask extends AsyncTask<String, String, String> {

        /**
         * Set in the background thread from Content-Length and read on the UI thread for the toast
         * text. An unknown length (-1) gives 0 through integer division.
         */
        public int fileSizeKb;
        /**
         * Time of the last progress toast, used to throttle toasts to one per 2 s.
         */
        public long lastToastTime = 0;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Cancels any earlier toast so the "preparing" message shows at once instead of
            // queuing.
            if (getToast() != null) getToast().cancel();
            setToast(Toast.makeText(getContext(), getContext().getString(R.string.sg_getting_grib_preparing_file) + "(" + getModel().getProvider() + " - " + getModelName() + ")" + getContext().getString(R.string.sg_getting_grib_preparing_file_1), Toast.LENGTH_LONG));
            getToast().show();
        }

        /**
         * Returns fileName for HTTP 200 and for any unlisted status, or the status as a string for
         * the listed errors. The varargs are not read because the endpoint is fixed. IOExceptions
         * call cancel(true), so onCancelled runs instead of onPostExecute.
         */
        @Override
        public String doInBackground(String... sUrl) {
            String mResult = getFileName();
            HttpURLConnection urlConnection = null;
            int mCode;

            String gribPath = getPreferences().getString("my_grib_directory", defaultDirectory);
            // An empty stored value falls back to "Download". With "Grib" the path becomes
            // <external storage>/Grib/<fileName>.
            if (gribPath.length() == 0) gribPath = defaultDirectory;
            setFilePath(SailGribApp.getExternalStoragePath() + "/" + gribPath + "/" + mResult);

            try {
                URL url = new URL("https://gserv.navimetrix.com/extract_grib");
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setRequestMethod("POST");
                // setDoOutput enables the request body; it must be written before getResponseCode,
                // which sends the request and waits for the headers.
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setReadTimeout(readTimeout);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // Encoded explicitly as UTF-8 so the bytes match the JSON content type regardless
                // of the device charset.
                byte[] out = getParams().getBytes(StandardCharsets.UTF_8);
                OutputStream os = urlConnection.getOutputStream();
                try {
                    os.write(out, 0, out.length);
                } finally {
                    if (os != null) os.close();
                }


                // Blocks until headers arrive or readTimeout expires; a timeout surfaces as an
                // IOException and cancels the task.
                mCode = urlConnection.getResponseCode();

                if (timeoutTimer != null) {
                    //Cancel timeout counter
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }

                switch (mCode) {
                    case HttpURLConnection.HTTP_OK: {
                        // "0" is the signal for onProgressUpdate to hide the first bar and show
                        // the second before any data arrives.
                        publishProgress("0");
                        // Creates or truncates the target file. A missing directory raises
                        // FileNotFoundException, an IOException, which cancels the task.
                        FileOutputStream fos = new FileOutputStream(new File(getFilePath()));
                        InputStream inputStream = null;
                        try {
                        inputStream = urlConnection.getInputStream();
                        long fileLenght = urlConnection.getContentLength();
                        // Example: a Content-Length of 3,500,000 bytes gives 3417 kb.
                        fileSizeKb = (int) (fileLenght / 1024);
                        getLogger().debug("connected to Navimetrix Server - ip: " + getIPAddress(true) + " - mCode; " + mCode + " / FileLength: " + fileSizeKb);
                        if (isDebug())
                            Log.d(getTag(), "connected to Navimetrix Server - ip: " + getIPAddress(true) + " - mCode; " + mCode + " / FileLength: " + fileSizeKb);

                        // The size goes through the same progress channel as percentages, so
                        // onProgressUpdate also passes it to setProgress; a size under 1 kb
                        // arrives as 0 and repeats the bar swap.
                        publishProgress("" + fileSizeKb);

                        int count;
                        byte[] data = new byte[1024];
                        long bytesWritten = 0;
                        // read returns -1 at end of stream, which ends the loop.
                        while ((count = inputStream.read(data)) > 0) {

                            bytesWritten += count;
                            // Percent is computed in long to avoid overflow and only when the
                            // length is known. For example, 512,000 of 2,048,000 bytes gives 25.
                            if (fileLenght > 0)
                                publishProgress("" + (int) (bytesWritten * 100 / fileLenght));
                            fos.write(data, 0, count);
                        }
                        } finally {
                            // Both streams are closed whether the copy finishes or throws.
                            fos.close();
                            if (inputStream != null) inputStream.close();
                        }
                        break;
                    }
                    case 404:
                        // Error statuses skip reading the body and create no file; the string
                        // result lets onPostExecute choose the message.
                        mResult = "404";
                        getLogger().debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 403:
                        mResult = "403";
                        getLogger().debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 401:
                        mResult = "401";
                        getLogger().debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 400:
                        mResult = "400";
                        getLogger().debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 444:
                        mResult = "444";
                        getLogger().debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 415:
                        mResult = "415";
                        getLogger().debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    case 500:
                        mResult = "500";
                        getLogger().debug("connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
                        break;
                    default:
                        // An unlisted status leaves mResult as the file name, so onPostExecute
                        // checks the file's size and shows the empty-file toast if it is missing
                        // or empty.
                        getLogger().debug("connected to SailGrib Server - unknown mCode; " + mCode);
                }

            } catch (MalformedURLException e) {
                Log.e(getTag(), "MalformedURLException " + e.getMessage(), e);
                logger.error("SailGrib_GribRequestGet doInBackground MalformedURLException " + e.getMessage());
                // cancel(true) makes the framework call onCancelled with this result instead of
                // onPostExecute.
                cancel(true);
            } catch (EOFException e) {
                // EOFException must be caught before IOException because it is a subclass; both
                // lead to the same cancel.
                Log.e(getTag(), "EOFException: " + e.getMessage(), e);
                logger.error("SailGrib_GribRequestGet doInBackground EOFException " + e.getMessage());
                cancel(true);
            } catch (IOException e) {
                Log.e(getTag(), "IOException: " + e.getMessage(), e);
                logger.error("SailGrib_GribRequestGet doInBackground IOException " + e.getMessage());
                cancel(true);
            }
            // Sits after the try/catch, so it runs after success and after any of the caught
            // exceptions.
            if (urlConnection != null) urlConnection.disconnect();
            if (isDebug()) Log.v(getTag(), "Disconnected from grib server");

            return mResult;
        }

        @Override
        public void onProgressUpdate(String... progress) {

            // The second bar is looked up from the activity on every update, so it tracks the
            // current view hierarchy.
            setSecondDownloadProgressBar((ProgressBar) getActivity().findViewById(R.id.progressBarDownload2));

            // A value of 0 marks the start of the body: the indeterminate first bar gives way to
            // the second.
            if (Integer.parseInt(progress[0]) == 0) {
                if (getDownloadProgressBar() != null)
                    getDownloadProgressBar().setVisibility(View.GONE);
                getSecondDownloadProgressBar().setVisibility(View.VISIBLE);

            }

            // Prevent issue with too many toasts
            long currentTime = System.currentTimeMillis();

            // Throttles toasts. An update 1500 ms after the last toast is skipped; one at 2500 ms
            // shows and resets the clock.
            if (currentTime - lastToastTime > 2000) {
                if (Integer.parseInt(progress[0]) != 0) {
                    String mes = getContext().getString(R.string.gc_gribrequestpost_downloading) + getFileName() + " / ";
                    mes = mes + fileSizeKb + " kb";
                    Toast.makeText(getContext(), mes, Toast.LENGTH_SHORT).show();
                    lastToastTime = currentTime;
                }
            }

            // Receives the kb size once and then percentages from 0 to 100.
            getSecondDownloadProgressBar().setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        public void onCancelled(String result) {
            // Every cancellation comes from a failed connection or transfer, so the generic
            // server-error message is shown.
            Toast.makeText(getContext(), getContext().getString(R.string.gc_gribrequestpost_server_error), Toast.LENGTH_LONG).show();
            if (getDownloadProgressBar() != null)
                getDownloadProgressBar().setVisibility(View.GONE);
            if (isDebug()) Log.v(getTag(), "Download task was canceled");
        }

        @Override
        public void onPostExecute(String result) {

            // Hiding the bars is wrapped so a missing view cannot stop the result handling below.
            try {
                if (getDownloadProgressBar() != null)
                    getDownloadProgressBar().setVisibility(View.GONE);
                if (getSecondDownloadProgressBar() != null)
                    getSecondDownloadProgressBar().setVisibility(View.GONE);
            } catch (NullPointerException e) {
                Log.e(getTag(), "NullPointerException: " + e.getMessage(), e);
                logger.error("SailGrib_GribRequestGet onPostExecute NullPointerException: " + e.getMessage());
            }
            try {
                // Maps each status string to a message; 400 and 444 share the same "cannot
                // execute" text.
                if (result.equals("400")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
                } else if (result.equals("401")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.gc_gribrequestpost_autentication_failed), Toast.LENGTH_LONG).show();
                } else if (result.equals("403")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.gc_gribrequestpost_invalid_email), Toast.LENGTH_LONG).show();
                } else if (result.equals("404")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.gc_gribrequestpost_404), Toast.LENGTH_LONG).show();
                } else if (result.equals("415")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.gc_gribrequestpost_unvailabe_model), Toast.LENGTH_LONG).show();
                } else if (result.equals("444")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
                } else if (result.equals("500")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.gc_gribrequestpost_server_error), Toast.LENGTH_LONG).show();
                } else {
                    File file = new File(getFilePath());
                    Log.v(getTag(), "File: " + getFileName() + " / size: " + file.length() / 1024 + "kb");
                    // A zero length also covers a file that was never written, since File.length
                    // returns 0 for a missing file.
                    if (file.length() == 0) {
                        Toast.makeText(getContext(), getContext().getString(R.string.gc_gribrequestpost_empty_file), Toast.LENGTH_LONG).show();
                    } else {
                        // Success is recorded only through preferences: another screen reads
                        // "open_gc_grib_file" and "gc_grib_file_name" to load the GRIB.
                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putBoolean("open_gc_grib_file", true);
                        editor.putString("gc_grib_file_name", result);
                        editor.commit();
                    }
                }
            } catch (WindowManager.BadTokenException e) {
                Log.e(getTag(), "Did not Display Toast");
            }

            // When the user came back from Wi-Fi settings, offers to return there; skipped during
            // a weather-routing download.
            if (openWifiSettings && !forWeatherRouting) {

                Context context = SailGribApp.getAppContext();
                String title = context.getString(R.string.sg_grib_request_open_wifi_setings_title);
                String message = context.getString(R.string.sg_grib_request_open_wifi_setings_message);
                String button1 = context.getString(R.string.sg_grib_request_server_not_reachable_negative);
                String button2 = context.getString(R.string.sg_grib_request_server_not_reachable_positive);
                AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).create();

                alertDialog.setTitle(title);
                alertDialog.setMessage(message);

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, button1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Close the dialog
                                return;
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, button2,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        });
                alertDialog.show();
            }
            SharedPreferences.Editor editor = getPreferences().edit();
            // Cleared on every completion, so the Wi-Fi prompt appears at most once per trip to
            // settings.
            editor.putBoolean("openBackWifiSettings", false);
            editor.commit();
            if (forWeatherRouting) {
                // Hands control to weather routing and clears the request flag so the next
                // download is a normal one.
                editor.putBoolean("run_wr_after_grib_download", true);
                editor.putBoolean("for_weather_routing", false);
                editor.commit();
            }
            // Set after every download that reaches onPostExecute, including error statuses.
            editor.putBoolean("force_nmea_restart", true);
            editor.commit();
        }

    }

    //Constructor
    public Navimetrix_GribRequestPost(Activity parent, Context context, GribModelNavimetrix model, String params, String file_name) {
        // Starts the whole flow, so the object must be created on the UI thread; the AsyncTasks it
        // launches hold references to this instance.
        this.setParent(parent);
        this.context = context;
        this.model = model;
        this.params = params;
        this.fileName = file_name;

        // Cached for the "preparing" toast text.
        modelName = model.getModel_name();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The bar may be absent from the parent layout, so every later use checks for null.
        downloadProgressBar = (ProgressBar) parent.findViewById(R.id.progressBarDownload);
        if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.VISIBLE);

        openWifiSettings = preferences.getBoolean("openBackWifiSettings", false);
        forWeatherRouting = preferences.getBoolean("for_weather_routing", false);

        // Without a connected or connecting network, no task starts and only a toast is shown.
        if (isOnline()) {
            new Navimetrix_GribRequestPost.CanReachSailGribServerAsync().execute();
        } else {
            if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.GONE);
            Toast.makeText(context, context.getString(R.string.sg_grib_request_no_network), Toast.LENGTH_LONG).show();
        }
        Log.v(TAG, "mParams:" + params);

    }

    /**
     * Counts a network that is still connecting as online, so the probe can still fail and reach
     * the unreachable-server branch.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    public Activity getParent() {
        return parent;
    }

    public void setParent(Activity parent) {
        this.parent = parent;
    }

    private static Logger getLogger() {
        return logger;
    }

    private String getFilePath() {
        return filePath;
    }

    private void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    private String getParams() {
        return params;
    }

    private SharedPreferences getPreferences() {
        return preferences;
    }

    private String getFileName() {
        return fileName;
    }

    private GribModelNavimetrix getModel() {
        return model;
    }

    private String getModelName() {
        return modelName;
    }

    private Context getContext() {
        return context;
    }

    private boolean isDebug() {
        return debug;
    }

    private static String getTag() {
        return TAG;
    }

    /**
     * Scans every network by type name and returns true if any Wi-Fi network is connected.
     */
    public final boolean isWifiConnected() {
        //Check wifi is connected
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = conMan.getAllNetworkInfo();
        boolean connected = false;
        for (NetworkInfo netInfo : networkInfo) {
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (netInfo.isConnected())
                    connected = true;
        }
        return connected;
    }

    /**
     * Returns the same parent activity as getParent; it is used for dialogs, view lookups and
     * starting settings.
     */
    private Activity getActivity() {
        return parent;
    }

    private Toast getToast() {
        return toast;
    }

    private ProgressBar getDownloadProgressBar() {
        return downloadProgressBar;
    }

    private ProgressBar getSecondDownloadProgressBar() {
        return secondDownloadProgressBar;
    }

    private void setSecondDownloadProgressBar(ProgressBar secondDownloadProgressBar) {
        this.secondDownloadProgressBar = secondDownloadProgressBar;
    }

    private void setToast(Toast toast) {
        this.toast = toast;
    }

}
