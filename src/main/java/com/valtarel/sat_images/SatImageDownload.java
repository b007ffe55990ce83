/*
 * Downloads one satellite image over HTTP into the Download folder of external storage, then
 * records it and opens ViewSatImageActivity. The constructor starts the work at once: if a network
 * is active it runs DownloadTask, otherwise it shows a no-network toast. DownloadTask streams the
 * response to disk on a background thread, reporting the size and then percentages to the UI
 * thread, which updates a progress bar and shows throttled toasts. On success the path goes to
 * shared preferences and the database; a non-200 response or an I/O error cancels the task, so
 * onCancelled runs instead of onPostExecute.
 */
package com.valtarel.sat_images;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class SatImageDownload {
	private final String downloadDir = "Download";
	private Activity parent = null;
	private Context context = null;
	private String url;
	private String serverUrl ="";
	private Logger logger = null;
	/**
	 * Source of the download URL and of the file name saved to preferences; read when the task
	 * runs, not in the constructor.
	 */
	private SatImage satImage= null;
	private ProgressBar progressBar = null;
	private ProgressBar progressBar2 = null;
	private SharedPreferences prefs= null;
	/**
	 * Kept in a field only so the task callbacks can cancel the no-network toast.
	 */
	private Toast toast= null;	
	private static final String TAG = SatImageDownload.class.getSimpleName();
	/**
	 * Gates verbose logging only; with false, no debug line is written.
	 */
	private boolean debug = false;
	private final int connectTimeout = 10000; // 10secs
    private final int readTimeout = 120000; // 120secs
    
    private final DB_sat_images database = new DB_sat_images(Boolean.FALSE);

	public SatImageDownload(Activity parent, Context context, SatImage satImage,String url) {
		this.logger= Logger.getLogger(SatImageDownload.class);
		this.parent = parent;

		this.context = context;
		this.satImage=satImage;
		// The constructor's url argument becomes the local file name and toast text, not the
		// address fetched.
		this.serverUrl=url;
		prefs= PreferenceManager.getDefaultSharedPreferences(context);
		
		// Views are looked up in the parent activity's layout, so that layout must contain both
		// progress bars.
		progressBar= (ProgressBar)parent.findViewById(R.id.progressBarDownload);
		progressBar2=(ProgressBar) parent.findViewById(R.id.progressBarDownload2);
	
		if(isOnline()){
			// Starting the task here means each construction triggers exactly one download
			// attempt.
			new DownloadTask().execute();
		}else{
			this.toast = Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_no_network), Toast.LENGTH_LONG);
			toast.show();
		}

		if(debug){Log.v("othergr","mURL:"+this.url);}
	}

	/** Check if we have a network access **/
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	private class DownloadTask extends AsyncTask<String, String, String> { 

		/**
		 * Time of the last progress toast in milliseconds; starting at 0 lets the first toast show
		 * immediately.
		 */
		long mLastToastTime = 0;
		/**
		 * Content length in kilobytes, set in the background and read by onProgressUpdate for the
		 * toast text.
		 */
		int kilobytes;
		
		@Override
		protected String doInBackground(String... params) {
			String nomFichier= serverUrl;
			// For example, a serverUrl of "img.jpg" gives "<external storage>/Download/img.jpg";
			// this path is returned whether or not the download succeeds.
			String nomChemin= SailGribApp.getExternalStoragePath()+"/"+downloadDir+"/"+nomFichier;
			HttpURLConnection urlConnection=null;
			try {
				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int fileLength = 0;
			
				url=satImage.getUrl();
				
				URL imageUrl = new URL(url);
			        urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(imageUrl.openConnection());

					urlConnection.setRequestMethod("GET");

				urlConnection.setConnectTimeout(connectTimeout);
				urlConnection.setReadTimeout(readTimeout);
								
			    // Get the response
				if (urlConnection.getResponseCode() != 200) {
					// Cancelling before any file is opened means nothing is written for an error
					// status, and onCancelled rather than onPostExecute receives the result.
					cancel(true);
				} else {
					 // now, let's read the data from the server
					File imageFile;
					FileOutputStream fos;
					InputStream is = null;
					long total = 0;
					publishProgress("0");
					imageFile = new File(nomChemin);
					// Opened before the inner try so the finally block can always close it, even
					// if getInputStream throws.
					fos = new FileOutputStream(imageFile);
					try {
			        is = urlConnection.getInputStream();
					// getContentLength gives -1 when the server sends no length, which makes
					// kilobytes 0 and skips the percentage updates below.
					fileLength = urlConnection.getContentLength();
					// Published first so the toast can show the size; e.g. 204800 bytes gives 200.
					kilobytes = fileLength / 1024;
					publishProgress(""+kilobytes);
					
					// open a byte array output buffer and write the contents of the response
					byte buffer[] = new byte[1024];
					
					int bufferLength = 0;
					// read returns -1 at end of stream, which ends the loop.
					while((bufferLength = is.read(buffer)) > 0 ){
						total += bufferLength;
						// total is a long so total*100 does not overflow; e.g. 51200 of 204800
						// bytes gives 25.
						if(fileLength > 0){publishProgress(""+(int)((total*100)/fileLength));}
						
			            if(debug){Log.v("othergr", "dowloading file:"+(int)((total*100)/fileLength)+"% done");}

						fos.write(buffer, 0, bufferLength);
					 
					} //end while
					} finally {
						fos.close();
						if(is!=null)is.close();
					}

				}
				
			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException: "+ e.getMessage(),e);
				logger.error( "ConnectToOtherGribServer doInBackground MalformedURLException: "+e.getMessage());
				cancel(true);
			} catch (IOException e) {
				Log.e(TAG, "IOException: "+ e.getMessage(),e);
				logger.error( "ConnectToOtherGribServer doInBackground IOException: "+e.getMessage());
				cancel(true);
			} //end catch IOException e1
			// Reached after both success and the caught errors, so the connection is released in
			// each of those cases.
			if(urlConnection!=null)urlConnection.disconnect();
			return nomChemin;

		}

		/**
		 * Runs on the UI thread before doInBackground, swapping the first progress bar for the
		 * second.
		 */
		protected void onPreExecute() {
		    super.onPreExecute();
		    // Things to be done before execution of long running operation. For
			// example showing ProgessDialog
			progressBar.setVisibility(View.GONE);
			progressBar2.setVisibility(View.VISIBLE);

		}

			/**
			 * Runs on the UI thread only when the task was not cancelled; result is the path from
			 * doInBackground.
			 */
			protected void onPostExecute(String result) {

				
				try{
				progressBar2.setVisibility(View.GONE);
				if(toast!=null)toast.cancel();

				}catch(NullPointerException e){
					Log.e(TAG, "IOException: "+ e.getMessage(),e);
					logger.error( "ConnectToOtherGribServer onPostExecute IOException: "+e.getMessage());
				}
				if(result.equals("400")){
					Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_downloading), Toast.LENGTH_LONG).show();
				
				}else if(result.equals("401")){
					Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_autentication_failed), Toast.LENGTH_LONG).show();
				}else if(result.equals("403")){
					Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_invalid_email), Toast.LENGTH_LONG).show();
				}else if(result.equals("415")){
					Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_unvailabe_model), Toast.LENGTH_LONG).show();
				}else if(result.equals("444")){
					Toast.makeText(context, context.getString(R.string.gc_gribrequestpost_cannot_execute), Toast.LENGTH_LONG).show();
				}else{
					// Saves the file name and path so the viewer can find the image, then records
					// the path in the database.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("sat_image_root_file_name",satImage.getFile_name());
					editor.putString("sat_image_path", result);
					editor.commit();
					
					database.insertSatImageFile(result);
					if(toast!=null)toast.cancel();
					// Request code 1 is passed, but this class has no result handler.
					Intent i = new Intent(parent,ViewSatImageActivity.class);
					parent.startActivityForResult(i, 1);

				}
			}
			
	          /**
	           * Called instead of onPostExecute after cancel(true), so it must hide the bar and
	           * drop any pending toast itself.
	           */
	          protected void onCancelled(String result) {
	        	  	progressBar2.setVisibility(View.GONE);
	        	  	if(toast!=null)toast.cancel();
	        		if(debug){Log.v(TAG, "Download task was canceled");}
	        	  	
	          }

			protected void onProgressUpdate(String... values) {
				
				long currentTime = System.currentTimeMillis();

				// Looked up again on each update so a changed parent activity is used; after the
				// toast check the bar is set to the published value.
				progressBar2=(ProgressBar) parent.findViewById(R.id.progressBarDownload2);
				
				//we are showing the Toast no more often than once every two seconds
				if((currentTime-mLastToastTime > 2000) && (Integer.parseInt(values[0]) != 0)){ 

              	// Shown at most once per 2000 ms and never for a value of 0, so a fast stream does
              	// not queue a toast per buffer.
              	String text = context.getString(R.string.gc_gribrequestpost_downloading)+(serverUrl)+" / ";

              	text=text+kilobytes+" kb";

                Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
				toast.show();
				//we keep track of the time when we showed the Toast
				mLastToastTime = currentTime;
				}
				
				
				//updating the progress bar
				progressBar2.setProgress(Integer.parseInt(values[0]));


			}
			
	}
	
	public Activity getParent() {
		return parent;
	}

	/**
	 * Changes which activity later supplies the progress bar and starts the viewer.
	 */
	public void setParent(Activity parent) {
		this.parent = parent;
	}

}
