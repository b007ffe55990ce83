package com.valtarel.sat_images;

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

/**
 * Downloads the satellite image list file from the server.
 */
public class SatImageListFileDownload {

  /** Main tag */
  public final static String TAG = SatImageListFileDownload.class.getSimpleName();

  public String listFilePath;
  public String tempFilePath;
  public String tempFileName;

  // connection parameters
  public final String baseUrl = "https://gribserver.example/cgi-bin/";
  public final int connectTimeout = 10000;
  public final int readTimeout = 120000;
  public final String scriptName = "get_sat_image_list_s2.pl";
  public final String apiKey = "YOUR_API_KEY";
  public String requestBody;
  // holds the list file name, then the error code returned by the server
  public String status;

  // SatImageListFileDownload constructor
  public SatImageListFileDownload() {
  }

  /**
   * Generate an md5 hash of a message
   * @param msg the message to be hashed
   * @return the hex encoded hash
   */
  public static String md5(String msg) {
    MessageDigest dig = null;
    try {
      dig = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, "NoSuchAlgorithmException: " + e.getMessage(), e);
    }
    dig.update(msg.getBytes(), 0, msg.length());
    BigInteger messageDigestBi = new BigInteger(1, dig.digest());
    String result = messageDigestBi.toString(16);
    while (result.length() < 32) { //32 is length for md5
      result = "0" + result;
    }
    return result;
  }

  /**
   * Returns the first non-loopback IP address of this device.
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
   * Sets up the file paths and request parameters, then starts downloading the
   * satellite image list file if the device is online.
   *
   * @return always true
   */
  public boolean getSatImageListFile() {
    tempFileName = "satimagelist_temp.csv";  // temp file name
    status = "satimagelist.csv";

    // 1. Determine the path of the final list file
    listFilePath = SailGribApp.getAppContext().getExternalFilesDir(null) + "/" + status;

    // 2. Set up the path of the temporary list file
    tempFilePath = SailGribApp.getAppContext().getExternalFilesDir(null) + "/" + tempFileName;

    // 3. Set up POST request parameters
    requestBody = "request_auth=" + md5(Integer.toString(SailGribApp.getProdDev()) + apiKey) + "&file_version=" + Integer.toString(SailGribApp.getProdDev());

    // 4. Perform the http-request only when online
    if (isOnline()) {

      // 5. Create the network communication task
      ListFileDownloadTask listFileDownloadTask = new ListFileDownloadTask();

      // 6. Launch task
      listFileDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

      Log.d(TAG, "Downloading satimagelist.csv file");
    }

    return true;
  }

  /**
   * This function checks if we are online.
   *
   * @return True if we are online.
   */
  public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) SailGribApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
  }

  /**
   * This task creates a thread to download the list file from the server.
   */
  public class ListFileDownloadTask extends AsyncTask<String, String, String> {

    public int contentLength;

    public ListFileDownloadTask() {
      // Do nothing
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // Do nothing
    }

    @Override
    public String doInBackground(String... aurl) {

      HttpURLConnection urlConnection = null;
      OutputStreamWriter streamWriter = null;
      long total = 0;
      // remove any temp file left by an earlier download
      new File(tempFilePath).delete();

      try {
        // Set parameters for connection
        URL url = new URL(baseUrl + scriptName + "?");

        urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoOutput(true);
        urlConnection.setConnectTimeout(connectTimeout);
        urlConnection.setReadTimeout(readTimeout);
        urlConnection.setRequestProperty("connection", "close");

        streamWriter = new OutputStreamWriter(urlConnection.getOutputStream());

        // Send the request parameters
        streamWriter.write(requestBody);
        streamWriter.flush();
        int mCode = urlConnection.getResponseCode();
        switch (mCode) {
          // Normal connection response
          case 200:
            //Publish that 0% has been downloaded so that a "waiting to download" message may be erased
            publishProgress("0");

            // download the file into the temporary file
            try (FileOutputStream output = new FileOutputStream(new File(tempFilePath));
                 InputStream input = urlConnection.getInputStream()) {

              // this will be useful so that you can show a typical 0-100% progress bar
              int lengthOfFile = urlConnection.getContentLength();

              byte data[] = new byte[1024];
              contentLength = lengthOfFile;
              publishProgress("" + lengthOfFile);
              int count;
              // Read in the file with nonzero bytes
              while ((count = input.read(data)) > 0) {
                total += count;
                // publish the progress....
                publishProgress("" + (int) (total * 100 / lengthOfFile));
                // write data to file
                output.write(data, 0, count);
              }
            }

            break;
          case 401:
            // Unauthorized
            status = "401";
            Log.d(TAG, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
            break;
          case 403:
            // Forbidden
            status = "403";
            Log.d(TAG, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
            break;
          case 444:
            status = "444";
            Log.d(TAG, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
            break;
          case 400:
            // Bad Request
            status = "400";
            Log.d(TAG, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
            break;
          case 415:
            // Unsupported media type
            status = "415";
            Log.d(TAG, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
            break;
          case 500:
            // Internal Server error
            status = "500";
            Log.d(TAG, "connected to SailGrib Server - ip: " + getIPAddress(true) + " - mCode; " + mCode);
            break;
          default:
            Log.d(TAG, "connected to SailGrib Server - unknown mCode; " + mCode);
        }

      } catch (MalformedURLException e) {
        Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
        this.cancel(true);
      } catch (IOException e) {
        Log.e(TAG, "IOException: failed to connect to " + baseUrl + " after " + connectTimeout + "ms");
        this.cancel(true);
      } finally
      {
        if (streamWriter != null) {
          try {
            streamWriter.close();
          } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            this.cancel(true);
          }
        }
      }
      urlConnection.disconnect();

      return status;

    }

    @Override
    public void onProgressUpdate(String... progress) {

    }

    @Override
    public void onPostExecute(String result) {
      Log.d(TAG, "Downloaded " + "satimagelist.csv" + " file of size: " + contentLength + "b");

      File tempFile = new File(tempFilePath);
      File listFile = new File(listFilePath);
      // If the download is real and now the file size is not near zero, rename the temp file to overwrite the active file
      if (tempFile.exists() && tempFile.length() > 10) {
        if (tempFile.renameTo(listFile)) {
          Log.d(TAG, "Replaced " + "satimagelist.csv" + " file");
        }
      }
    }

    @Override
    public void onCancelled(String result) {
      // Do nothing
    }

  }

}
