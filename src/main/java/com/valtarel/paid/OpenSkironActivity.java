package com.valtarel.paid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * This class displays the www.openskiron.org site in a web view and downloads the GRIB files picked there
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class OpenSkironActivity extends BaseActivity {
	
	private String pageUrl;
	private WebView webView;
	private SharedPreferences prefs;
	private String downloadUrl;
	private String fileName;
	private Context context;
	private Logger logger = Logger.getLogger(OpenSkironActivity.class);
	
	private final String homeUrl = "http://www.openskiron.org/en";
	private final String defaultDirectory = "Download";
	private final int connectTimeout = 10000; // 10 seconds
	private final int readTimeout = 120000; // 2 minutes
	private Boolean canceled = false;
    private ProgressBar progressBar;
	private Activity activity = this;
	
	static final String TAG = OpenSkironActivity.class.getSimpleName();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.openskiron);
		this.setTitle(this.getString(R.string.app_name));
		
		this.context = SailGribApp.getAppContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.pageUrl = extras.getString("url");
		}
		
		// Set WebView
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true); 

		webView.loadUrl(this.pageUrl);
		webView.setWebViewClient(new WebClient()); 
		webView.setWebChromeClient(new ChromeClient()); // For alert box
		
		// Web view download management
		webView.setDownloadListener(new DownloadListener() {  
		    @Override  
		    public void onDownloadStart(String url, String userAgent,  
		                                    String contentDisposition, String mimetype,  
		                                    long contentLength) {  
		    	DownloadTask downloadTask;

			    downloadUrl = url;
		    	downloadTask = new DownloadTask();
		        downloadTask.execute();  
		    }  
		});  
    }
	
	@Override
	public void onStart()
	{
	  super.onStart();
	}

	@Override
	public void onStop()
	{
	  super.onStop();
	}
    
	/**
	 * WebClient class overloads the WebViewClient class to report loading errors and
	 * to keep all links inside the WebView
	 */
	private class WebClient extends WebViewClient {
		
		WebClient() { }

		/*
		 * Loading error: show its description
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		 {
			Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
		 }
		
		/*
		 * Display all links in WebView without redirecting to browser
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url)
		{
		   view.loadUrl(url);
		   return true;
		}
	}
	
	/**
	 * Class ChromeClient overloads the WebChromeclient class to trap the onReceivedTitle event
	 * in order to handle a 404 from the web server and offer the user the option to open the page in a browser.
	 * 
	 * Other WebChromeClient methods for alert and popup windows can be overloaded here.
	 */
	private class ChromeClient extends WebChromeClient {
		
		ChromeClient() { }

		@Override
		public void onReceivedTitle(WebView view, String title)
		{
			super.onReceivedTitle(view, title);

			// The server reports 404 in the title
			if (title.contains("404")) {

				view.stopLoading();

				// Display an alertbox to ask for opening the page in Google Chrome explorer
				new AlertDialog.Builder(activity)
				.setTitle(getString(R.string.meteoconsult_404_alert_title))
				.setMessage(getString(R.string.meteoconsult_404_alert_message))
				.setPositiveButton(getString(R.string.meteoconsult_404_alert_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						try {

							// Try Opening page with Chrome Browser
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
							i.addCategory(Intent.CATEGORY_LAUNCHER);
							i.setData(Uri.parse(pageUrl));
							startActivity(i);
							
							finish();

						} catch (ActivityNotFoundException e) {
						    // Chrome is not installed
							Toast.makeText(context, getString(R.string.meteoconsult_404_alert_chrome_not_installed), Toast.LENGTH_SHORT).show();
							finish();
						}
					}

				})
				.setNegativeButton(getString(R.string.meteoconsult_404_alert_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
			}

		}
	}
	
	private class DownloadTask extends AsyncTask<String, String, String> {
		
		int downloadedKb = 0;
		
		long lastPublishTime = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) activity.findViewById(R.id.progressBarDownload2);
            progressBar.setVisibility(View.VISIBLE);
        }

		@Override
		protected String doInBackground(String... sUrl) {
			
			int count = 0;
			
			InputStream input = null;
	        OutputStream output = null;
	        HttpURLConnection connection = null;
	        
	        fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
			
			// Target directory from the preferences
			String directory = prefs.getString("my_grib_directory", defaultDirectory);
			if (directory.length() == 0) {
				directory = defaultDirectory;
			}
			String targetFileName = SailGribApp.getExternalStoragePath() + "/" + directory + "/" + fileName;
			
	        try {
	            URL url = new URL(downloadUrl);
				connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				connection.connect();

	            // expect HTTP 200 OK, so we don't mistakenly save error report
	            // instead of the file
	            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	                return "Server returned HTTP " + connection.getResponseCode()
	                        + " " + connection.getResponseMessage();
	            }

	            // this will be useful to display download percentage
	            // might be -1: server did not report the length
	            int fileLength = connection.getContentLength();
	    		downloadedKb = fileLength / 1024;
	    		
	            // download the file
	            input = connection.getInputStream();

	            output = new FileOutputStream(targetFileName);


	            byte data[] = new byte[4096];
	            long total = 0;
	            while ((count = input.read(data)) != -1) {
	                // allow canceling
	                if (isCancelled()) {
	                    input.close();
	                    return "null";
	                }
	                total += count;
	                // publishing the progress....
	                if (downloadedKb > 0) {								
	                	publishProgress("" + (int) (total * 100 / fileLength));
	               }
	                output.write(data, 0, count);
	            }
	        } catch (Exception e) {
	        	return e.toString();
	        } finally {
	            try {
	                if (output != null)
	                    output.close();
	                if (input != null)
	                    input.close();
	            } catch (IOException ignored) {
	            }

	            if (connection != null)
	                connection.disconnect();
	        }
	        return fileName;
		}
		
		protected void onProgressUpdate(String... progress) {
			long currentTime = System.currentTimeMillis();
			
			// Show the download progress in a toast, at most every 2 seconds
			if (currentTime - this.lastPublishTime > 2000 && Integer.parseInt(progress[0]) != 0) {
				String text = context.getString(R.string.gc_gribrequestpost_downloading) + fileName + " / ";
				text += downloadedKb + " kb";
				
				text +=  " / " + Integer.parseInt(progress[0]) + "%";
				
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				this.lastPublishTime = currentTime;
			}

			// If we get here, length is known, now set indeterminate to false and set progress with 100 max
			progressBar.setIndeterminate(false);
			progressBar.setMax(100);
			progressBar.setProgress(Integer.parseInt(progress[0]));
	    }

        protected void onPostExecute(String result) {
        	
        	if (result.equalsIgnoreCase("null")) {
        		finish();
        	}
        	
        	// Hide ProgressBar
        	try {
            progressBar.setVisibility(View.GONE);
	        } catch (NullPointerException e) {
	            Log.e(TAG, "IOException: " + e.getMessage(), e);
	            logger.error("ConnectToOtherGribServer onPostExecute IOException: " + e.getMessage());
	        }  
        	
			// Display error message
        	if (result.equals("400")) {
        		Toast.makeText(context,
        				context.getString(R.string.gc_gribrequestpost_downloading),
        				Toast.LENGTH_LONG).show();
        	} else if (result.equals("401")) {
        		Toast.makeText(context,
        				context.getString(R.string.gc_gribrequestpost_autentication_failed),
        				Toast.LENGTH_LONG).show();
        	} else if (result.equals("403")) {
        		Toast.makeText(context,
        				context.getString(R.string.gc_gribrequestpost_invalid_email),
        				Toast.LENGTH_LONG).show();
        	} else if (result.equals("415")) {
        		Toast.makeText(context,
        				context.getString(R.string.gc_gribrequestpost_unvailabe_model),
        				Toast.LENGTH_LONG).show();
        	} else if (result.equals("444")) {
        		Toast.makeText(context,
        				context.getString(R.string.gc_gribrequestpost_cannot_execute),
        				Toast.LENGTH_LONG).show();
        	} else if (result.equals(fileName)) {
				// Flag the downloaded GRIB file to be opened
				SharedPreferences.Editor editor = prefs.edit();
    			editor.putBoolean("open_gc_grib_file", true);
    			editor.putString("gc_grib_file_name", result);
				editor.commit();
        	} else if (!result.equalsIgnoreCase("null")) {
        		Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        	}
        	finish();
        }
        
        protected void onCancelled(String result) {
    		if (canceled) {
    			Log.v(TAG, "Download task was canceled");
    		}
        }
	}
}
