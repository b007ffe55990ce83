/*
 * Downloads the latest UK buoy observations as a bz2-compressed file, unpacks it and hands the
 * parsed result to a caller's callbacks. getFullLatestObsFile fills the shared fields (callbacks,
 * file names, paths and the signed request query) and then starts an ObservationDownloadTask on
 * the thread pool. The task reads those fields in the background, saves the body to a ".bz2" temp
 * file, decompresses it, and on the UI thread moves the temp file over the final file before
 * parsing it. getFullLatestObsFile must run first, because the task has no other source for its
 * paths or query.
 */
package com.valtarel.weather_buoy_uk;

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

@SuppressWarnings ( "MismatchedReadAndWriteOfArray" )
public class BuoysUkObservationFileDownload {

  private static final String logTag = "BuoysUkObservationFileDownload";

  private final String baseUrl = "https://observations.example/cgi-bin/";
  // Both timeouts are in milliseconds: 10 s to connect and 120 s between reads of the body.
  private final int connectTimeout = 10000;
  private final int readTimeout = 120000;
  private final String scriptName = "get_observations_uk_buoys.pl";
  // key for the uk buoys script:
  private final String authKey = "YOUR_AUTH_KEY";
  // Built by getFullLatestObsFile and read by the task both as the URL query and as the request
  // body.
  private String requestQuery;
  // Holds "latest_uk_obs.json" on success, but the task overwrites it with an HTTP status such as
  // "403", and this value becomes the task's result.
  private String fileName;
  private String tempFileName;
  private String filePath;
  private String tempFilePath;
  // Set on each getFullLatestObsFile call; handleResult calls it only after the file has been
  // replaced.
  private BuoyUkObservationFileDownloadCallbacks callbacks;

  /**
   * getIPAddress
   * <p/>
   * retrieve the current device IP Address
   *
   * @param useIPv4 - should IPv4 addresses be returned?
   * @return - IP V4 or V6 address
   */
  @SuppressWarnings ( "WeakerAccess" )
  public static String getIPAddress (boolean useIPv4) {
    try {
      // Walks every interface and address in enumeration order and returns the first non-loopback
      // address of the requested family.
      List<NetworkInterface> interfaces = Collections.list (NetworkInterface.getNetworkInterfaces ());
      for (NetworkInterface intf : interfaces) {
        List<InetAddress> addrs = Collections.list (intf.getInetAddresses ());
        for (InetAddress addr : addrs) {
          if (!addr.isLoopbackAddress ()) {
            String sAddr = addr.getHostAddress ().toUpperCase ();
            boolean isIPv4 = addr instanceof Inet4Address;
            if (useIPv4) {
              if (isIPv4)
                return sAddr;
            } else {
              if (!isIPv4) {
                int delim = sAddr.indexOf ('%'); // drop ip6 zone suffix
                return delim < 0 ? sAddr : sAddr.substring (0, delim);
              }
            }
          }
        }
      }
    } catch (Exception ignored) {
    }
    // Reached when no address matches or the enumeration throws.
    return "";
  }

  /* Get the latest observation file.
   */
  @SuppressWarnings ( { "WeakerAccess", "SameReturnValue" } )
  public boolean getFullLatestObsFile (BuoyUkObservationFileDownloadCallbacks callbacks) {
    // These fields must be set before the task starts, since doInBackground and handleResult read
    // them from this instance.
    this.callbacks = callbacks;
    // the filename is latest_uk_obs.json:
    tempFileName = "latest_uk_obs_temp.json";
    fileName = "latest_uk_obs.json";
    // Both files live in the app's external files directory, so the temp file can be renamed over
    // the final one in place.
    filePath = SailGribApp.getAppContext ().getExternalFilesDir (null) + "/" + fileName;
    tempFilePath = SailGribApp.getAppContext ().getExternalFilesDir (null) + "/" + tempFileName;
    // now create the request
    Locale posixLocale = Locale.US;
    // The hash input is the four bounds, each formatted to one decimal with Locale.US,
    // concatenated as top, left, bottom, right and then the key; the same bounds follow as plain
    // parameters.
    requestQuery = "request_auth=" + MD5.MD5_Hash (String.format (posixLocale, "%.1f", 80.0) +
            String.format (posixLocale, "%.1f", -180.0) +
            String.format (posixLocale, "%.1f", -80.0) +
            String.format (posixLocale, "%.1f", 180.0) +
            authKey) + "&toplat=" +
            String.format (posixLocale, "%.1f", 80.0) + "&leftlon=" +
            String.format (posixLocale, "%.1f", -180.0) + "&bottomlat=" +
            String.format (posixLocale, "%.1f", -80.0) + "&rightlon=" +
            String.format (posixLocale, "%.1f", 180.0) + "&iridiumgo=no";
    // if no network, then do not try to download anything and return
    if (NetworkUtil.isNetworkAvailable ()) {
      // A new task is made for each request, as an AsyncTask instance can be executed only once.
      ObservationDownloadTask task = new ObservationDownloadTask ();
      try {
        // The thread pool executor lets this download run alongside other tasks instead of waiting
        // behind them on the serial executor.
        task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
      } catch (RejectedExecutionException e) {
        Log.e (logTag, " " + e.getMessage ());
      }
    } else {
      Log.d (logTag, "No network, did not try to download weather buoy stations latest_obs.txt file");
    }
    // The return value is true whether or not a download was started.
    return true;
  }

  @SuppressWarnings ( "FieldCanBeLocal" )
  public class ObservationDownloadTask extends AsyncTask<String, String, String> {
    // Holds the server-reported size of the compressed body, used only in the log in handleResult.
    public int contentLength;

    @Override
    public void onPreExecute () {
      super.onPreExecute ();
    }

    @Override
    public String doInBackground (String... f_url) {
      // first check if the computer running the program is on the Internet so we don't even try to download anything if not
      if (NetworkConnectivity.isInternetReachable ()) {
        Log.d (logTag, "Downloading weather buoy stations latest_uk_obs.json file");
        URL observationURL;
        HttpURLConnection connection = null;
        OutputStreamWriter out = null;
        try {
          observationURL = new URL (baseUrl + scriptName + "?" + requestQuery);
          connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument (observationURL.openConnection ());
          connection.setRequestMethod ("GET");
          // The query is sent twice: in the URL and again written to the output stream below.
          connection.setDoOutput (true);
          connection.setConnectTimeout (connectTimeout);
          connection.setReadTimeout (readTimeout);
          // ask the server to close the connection after the response
          connection.setRequestProperty ("connection", "close");
          out = new OutputStreamWriter (connection.getOutputStream ());
          out.write (requestQuery);
          out.flush ();

          // Reading the response code completes the request; each non-200 code listed below only
          // changes fileName and logs.
          int mCode = connection.getResponseCode ();
          if (mCode == HttpURLConnection.HTTP_OK) {

            // first notify the progress to 0%:
            publishProgress ("0");

            // The body is stored compressed under the temp path plus ".bz2"; decompression comes
            // after the connection is closed.
            FileOutputStream fos = new FileOutputStream (new File (tempFilePath + ".bz2"));
            InputStream is = null;
            try {
              is = connection.getInputStream ();

              long total = 0;
              long mContentLength = connection.getContentLength ();
              // save the content length for later logging
              contentLength = (int) mContentLength;
              // notify the content length:
              publishProgress ("" + contentLength);
              byte data[] = new byte[1024];

              int count;
              while ((count = is.read (data)) > 0) {
                total += count;
                // publishing the progress....
                publishProgress ("" + (int) ((total * 100) / mContentLength));
                fos.write (data, 0, count);
              }
            } finally {
              // The nested finally closes the input stream even when closing the file stream
              // throws.
              try {
                fos.close ();
              } finally {
                if (is != null) {
                  is.close ();
                }
              }
            }

          } else if (mCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            fileName = "400";
            Log.d (logTag, "connected to Tidewave Server - ip: " + getIPAddress (true) + " - mCode; " + mCode);
          } else if (mCode == 444) {
            fileName = "444";
            Log.d (logTag, "connected to Tidewave Server - ip: " + getIPAddress (true) + " - mCode; " + mCode);
          } else if (mCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE) {
            fileName = "415";
            Log.d (logTag, "connected to Tidewave Server - ip: " + getIPAddress (true) + " - mCode; " + mCode);
          } else if (mCode == HttpURLConnection.HTTP_FORBIDDEN) {
            fileName = "403";
            Log.d (logTag, "connected to Tidewave Server - ip: " + getIPAddress (true) + " - mCode; " + mCode);
          } else if (mCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            fileName = "401";
            Log.d (logTag, "connected to Tidewave Server - ip: " + getIPAddress (true) + " - mCode; " + mCode);
          } else if (mCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            fileName = "500";
            Log.d (logTag, "connected to Tidewave Server - ip: " + getIPAddress (true) + " - mCode; " + mCode);
          } else {
            Log.d (logTag, "connected to Tidewave Server - unknown mCode; " + mCode);
          }

        } catch (MalformedURLException e) {
          // should not happen since we control the URL
          Log.e (logTag, "MalformedURLException: " + e.getMessage (), e);
          // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so
          // handleResult and the callbacks are skipped.
          cancel (true);
        } catch (IOException e) {
          // Error connecting to server
          Log.e (logTag, "IOException: failed to connect to " + baseUrl + " after " + connectTimeout + "ms");
          cancel (true);
        } finally {
          try {
            if (out != null) {
              out.close ();
            }
          } catch (Exception e) {
            Log.e (logTag, "Exception", e);
            cancel (true);
          }
        }
        // Disconnecting before decompression frees the connection while the slower file work runs.
        connection.disconnect ();

        try {
          // This runs whatever the response code was; any IOException is only logged.
          mFileUtils.decompressbz2 (tempFilePath + ".bz2", true);
        } catch (IOException e) {
          Log.e (logTag, "IOException: " + e.getMessage (), e);
        }
      } else {
        Log.d (logTag, "Not on the Internet, impossible to download weather uk buoy stations latest_uk_obs.json file");
      }

      // Returns the file name on success or the status-code string set above.
      return fileName;
    }

    /**
     * Progress updates are not displayed
     */
    public void updateProgress (String... progress) {
    }

    // Cancellation produces no callback, so the caller hears nothing when the download fails this
    // way.
    public void handleCancelled (String result) {
    }

    public void handleResult (String result) {
      // The temp path is the downloaded ".bz2" path without its suffix, where the decompressed
      // data is expected.
      final File tmpfile = new File (tempFilePath);
      final File file = new File (filePath);
      // only replace the file if the temp file exists and is not empty
      if (tmpfile.exists () && tmpfile.length () > 14) {
        Log.d (logTag, "Downloaded latest_uk_obs.json file of size: " + contentLength + "b");
        // If the rename fails, nothing is parsed and the callbacks are not called.
        if (tmpfile.renameTo (file)) {
          Log.d (logTag, "Replaced latest_uk_obs.json file. Its size is " + file.length () + " b");
          // This runs on the UI thread, as onPostExecute does, so the parse happens there too.
          callbacks.didFinishDownload (BuoyUkObservationsFileReader.parseBuoyObservationFile (filePath));
        }
      }
    }

    @Override
    public void onCancelled (String result) {
      // Delegates so the empty handler can be changed without touching the AsyncTask override.
      handleCancelled (result);
    }

    @Override
    public void onPostExecute (String result) {
      // The result string is passed on, but handleResult decides only from the temp file on disk.
      handleResult (result);
    }

    @Override
    public void onProgressUpdate (String... progress) {
      // Progress strings carry either "0", the content length or a percentage, all of which
      // updateProgress ignores.
      updateProgress (progress);
    }
  }
}
