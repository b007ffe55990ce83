package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * The Class ShowHelpUserGuideActivity shows the user guide in a web view and
 * offers a button to download the help file for offline use.
 */
public class ShowHelpUserGuideActivity extends BaseActivity
{
	// used for logging purposes
		public static final String logTag = ShowHelpUserGuideActivity.class.getSimpleName();
		
		// constants used for downloading help file
		public final String baseUrl = "http://help.example/help/";
		public final int connectTimeout = 10000;
		public final int readTimeout = 120000;
		public final String downloadDirName = "Download";
		
		public static Logger log = Logger.getLogger(ShowHelpUserGuideActivity.class);

		public Context context;
		
		public ProgressBar progressBar;
		
		public int statusCode;
		
		/**
		 * calculates the MD5 hash for a supplied string
		 * 
		 * @param md5String
		 *            the md5 string
		 *            
		 * @return the string
		 */
		public static String MD5_Hash(String md5String) {
			MessageDigest m = null;

			try {
				m = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException nsae) {
				Log.e(logTag, "NoSuchAlgorithmException: " + nsae.getMessage(), nsae);
				log.error("SailGrib_GribRequestGet MD5_Hash NoSuchAlgorithmException: " + nsae.getMessage());
			}

			// update the hash value
			m.update(md5String.getBytes());
			String md5 = new BigInteger(1, m.digest()).toString(16);

			// BigInteger strips starting zeroes, so we have to prepend anything
			// necessary
			while (md5.length() < 32) {
				md5 = "0" + md5;
			}
			return md5;
		}
		
		/**
		 * starts the download by showing a message and calling download
		 * facilities
		 */
		public final void startDownload() {
			context = SailGribApp.getAppContext();
			
			if (isOnline()){
				HelpDownloadTask downloadTask = new HelpDownloadTask();
				downloadTask.execute();
			}else{
				String text = context
						.getString(R.string.gc_gribrequestpost_no_network);
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
		}
		
		/**
		 * configure the download button
		 */
		public final void setupDownloadButton() {
			View.OnClickListener buttonlistener = new View.OnClickListener() {
				public void onClick(View v) {
					ShowHelpUserGuideActivity.this.startDownload();
				}
			};
			Button button = (Button) this.findViewById(R.id.buttonDownload);
			button.setOnClickListener(buttonlistener);
			registerForContextMenu(button);	
		}

		/**
		 * helper method to check if the device has Internet connectivity
		 * 
		 * @return true, if device has Internet connectivity
		 */
		public boolean isOnline() {
			ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		
		
	/**
	 * on Create activity call.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help);
		WebView webView = (WebView) this.findViewById(R.id.webview);	  
		webView.loadUrl(this.getString(R.string.help_url));
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		int version = Integer.parseInt(sharedPrefs.getString("sailgrib_free_paid", "0"));
		boolean isPremium = sharedPrefs.getBoolean("isPremium", false);
		setTitle(getString(R.string.app_name));
		if (version == 0 && isPremium)
		{
			setTitle(getString(R.string.premium_app_name));
		}
		
		progressBar = (ProgressBar) this.findViewById(R.id.progressBarDownload);
		
		this.setupDownloadButton();
	} 
	
	/**
	 * On start activity call.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * On stop activity call.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
		/**
		 * Asynchronously downloads the help file into the download directory
		 * and reports the result to the user.
		 */
		public class HelpDownloadTask extends
				AsyncTask<String, String, String>
		{
			
			public String downloadFile(String... filename)
			{
				String helpFileName = context.getString(R.string.help_file_name);
				
				String externalStorageDir = SailGribApp.getAppBasePath()
						+ "/" + downloadDirName + "/" + helpFileName;

				URL url = null;
				HttpURLConnection conn = null;
				try
				{
					String downloadUrl = baseUrl + context.getString(R.string.help_file_name);
					
					url = new URL(downloadUrl);
					
					conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setConnectTimeout(connectTimeout);
					conn.setReadTimeout(readTimeout);
					
					// ask the server to close the connection afterwards
					conn.setRequestProperty("connection", "close");
					
					statusCode = 0;
					statusCode = conn.getResponseCode();
					
					switch(statusCode)  {
				    case HttpURLConnection.HTTP_OK:
				            InputStream is;
				            is = conn.getInputStream();

				    		FileOutputStream fstream;
				    		fstream = new FileOutputStream(new File(externalStorageDir)); 
				    
				            byte[] buffer = new byte[1024];
				            int len1 = 0;

				            // read bytes from the server and write them to
				            // our local file; a broken download leaves no partial guide
				            try {
				            while ((len1 = is.read(buffer)) > 0) {
				              fstream.write(buffer, 0, len1);
				            }
				            } catch (IOException e) {
				            	new File(externalStorageDir).delete();
				            	throw e;
				            } finally {
				            // close streams
				            fstream.close();
				            is.close();
				            }
				            break;
				    default:
				        if (statusCode == 404) {
				        	getLog().debug("connected to Help Server - mCode; " + statusCode);
				        }
					}
					
				}
				catch (MalformedURLException mue)
				{
					Log.e(ShowHelpUserGuideActivity.getLogTag(), "MalformedURLException: " + mue.getMessage(), mue);
					getLog().error("SailGrib_GribRequestGet doInBackground MalformedURLException: " + mue.getMessage());

					cancel(true);
				}
				catch (IOException ioe)
				{
					Log.e(ShowHelpUserGuideActivity.getLogTag(), "IOException: " + ioe.getMessage(), ioe);
					getLog().error("SailGrib_GribRequestGet doInBackground IOException: " + ioe.getMessage());

					cancel(true);
				}
				conn.disconnect();

				return helpFileName;
			}
			
			public void onDownloadProgress(String... progress)
			{
			}

			public void onDownloadCancelled(String results)
			{
				Toast.makeText(context, context.getString(R.string.failed_downloading_help_file), Toast.LENGTH_LONG).show();
				// the download has stopped so hide the progress bar
				if (progressBar != null)
				{
					progressBar.setVisibility(View.GONE);
				}
			}
			
			public void onDownloadFinished(String results)
			{
				try {
					if (statusCode != 200) {
						Toast.makeText(context, context.getString(R.string.failed_downloading_help_file), Toast.LENGTH_LONG).show();
					} else {
						String messageText = context.getString(R.string.finished_downloading_help_file) + "\n" + results;
						
						Toast.makeText(context, messageText, Toast.LENGTH_LONG).show();
					}
					// the download is finished so hide the progress bar
					if (progressBar != null)
					{
						progressBar.setVisibility(View.GONE);
					}

				} catch (NullPointerException npe) {
					Log.e(ShowHelpUserGuideActivity.getLogTag(), "NullPointerException: " + npe.getMessage(), npe);
					getLog().error("SailGrib_GribRequestGet onPostExecute NullPointerException: " + npe.getMessage());
				}
			}
			
			@Override
			public String doInBackground(String... files)
			{
				return downloadFile(files);
			}

			@Override
			public void onProgressUpdate(String... progress)
			{
				onDownloadProgress(progress);
			}
			
			@Override
			public void onPostExecute(String result)
			{
				onDownloadFinished(result);
			}
			
			@Override
			public void onCancelled(String result)
			{
				onDownloadCancelled(result);
			}
			
			@Override
			public void onPreExecute()
			{
				super.onPreExecute();
				
				// the download is starting so show the progress bar
				progressBar.setVisibility(View.VISIBLE);
				
				String toastMsgText = context.getString(R.string.downloading_help_file);
				
				Toast.makeText(context, toastMsgText, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * static function to trigger the download of the help file
		 */
		public static void triggerDownload(ShowHelpUserGuideActivity downloadActivity)
		{		
			downloadActivity.startDownload();
		}

		/**
		 * accessor to the log variable
		 */
		public static Logger getLog()
		{
			return log;
		}

		public static String getLogTag()
		{
			return logTag;
		}
}
