/*
 * Downloads a user's great-circle account file from a server, stores its validity date and
 * subscription type in the default shared preferences, and shows a toast about the subscription
 * state. The constructor keeps the credentials, reads the soft key from preferences and, when a
 * network is active, starts FetchAccountTask; otherwise it shows a no-network toast. The task's
 * background step builds the GET query, installs an Authenticator, and streams the response into a
 * file under the app base path. Its UI-thread step then parses that file through filePath, which
 * the background step sets, and compares the result with the previously stored validity.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class GreatCircle_Update_User_Acount {
	private static final String TAG = GreatCircle_Update_User_Acount.class.getSimpleName();
	private Logger logger = Logger.getLogger(GreatCircle_Update_User_Acount.class);
	
	private Context context;
	private String authUser;
	private String authPassword;
	private String email;
	private String password;
	private String includeModels;
	private String fileName;
	private String softKey;
	
	private File accountFile;
	
	/**
	 * Set by FetchAccountTask.doInBackground and read in onPostExecute, so it stays null until the
	 * task has run.
	 */
	private String filePath;

	/**
	 * Ends with '?', so the query parameters are appended directly after it.
	 */
	private final String baseUrl = "https://grib-server.example/api/user_account_get.php?";
	private final String greatCirclePath = "sailgrib/greatcircle";
	
	/**
	 * Stores the account data and starts fetching the account when online.
	 * 
	 * @param context
	 * @param authUser
	 * @param authPassword
	 * @param email
	 * @param password
	 * @param includeModels
	 * @param fileName
	 */
	public GreatCircle_Update_User_Acount(Context context, String authUser, String authPassword, String email, String password, String includeModels, String fileName) {
		this.context = context;
		this.authUser = authUser;
		this.authPassword = authPassword;
		this.email = email;
		this.password = password;
		this.includeModels = includeModels;
		this.fileName = fileName;
		// Sent as the soft_key query parameter on every fetch.
		softKey = PreferenceManager.getDefaultSharedPreferences(context).getString("great_circle_soft_key", "YOUR_SOFT_KEY");
	    
	    // The fetch starts from the constructor, so creating an instance is enough to trigger it;
	    // AsyncTask requires execute to be called on the main thread.
	    if(isOnline()) {
	    	new FetchAccountTask().execute();
		}else{
			Toast.makeText(context, context.getString(R.string.gc_update_user_account_no_network), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * InnerClass : Fetch a user account specific data in the background
	 *
	 */
	public class FetchAccountTask extends AsyncTask<String, String, Long> {

		protected Long doInBackground(String... args) {
	    	// Stays -1 when the server gives no valid response or when any caught exception ends
	    	// the try block.
	    	Long account_file_length = Long.valueOf(-1);
	    	
	    	filePath = SailGribApp.getAppBasePath()+"/"+greatCirclePath+"/"+fileName;
	    	accountFile = new File(filePath);
	    	
	    	try {
	    		URL url = null;
	    		
	    		url = new URL(baseUrl+"email="+URLEncoder.encode(email, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8")+"&include_models="+URLEncoder.encode(includeModels, "UTF-8")+"&soft_key="+URLEncoder.encode(softKey, "UTF-8")+"&version=1");
	    		// Init Authenticator
	    		Authenticator.setDefault(new Authenticator() {
	    				// Answers any HTTP credential challenge with authUser and authPassword;
	    				// because it is installed with setDefault, it applies to every later
	    				// connection in the process, not only this one.
	    				protected PasswordAuthentication getPasswordAuthentication() {
	    					return new PasswordAuthentication(authUser, authPassword.toCharArray());
	    			    }
	    		}); 
	    		
				// Create a new HttpURLConnection and set to GET
				HttpURLConnection httpUrlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				httpUrlConnection.setRequestMethod("GET");
				httpUrlConnection.setDoOutput(true);
				// Start the connection
				httpUrlConnection.connect();
				
				// HttpURLConnection returns -1 when the response is not valid HTTP; for status 400
				// and above, getInputStream throws instead, after FileOutputStream has already
				// created or emptied the account file.
				if (httpUrlConnection.getResponseCode() == -1){
					return account_file_length;
				}else{
					// Same directory that filePath points into; it must exist before the
					// FileOutputStream opens, or opening throws FileNotFoundException.
					File folder = new File(SailGribApp.getAppBasePath()+"/sailgrib/greatcircle");
					if (! folder.exists()){
						folder.mkdirs();
					}
					
					// Write account file to disk
					FileOutputStream out = new FileOutputStream(accountFile);
					InputStream in = httpUrlConnection.getInputStream();
					
					byte[] buffer = new byte[1024];
					int len;
					// Copies in chunks of up to 1024 bytes until read returns -1; for example,
					// 2500 bytes may arrive as 1024, 1024 and 452.
					while((len = in.read(buffer)) > 0){
					   out.write(buffer, 0, len);
					}
					out.close();
					   
					httpUrlConnection.disconnect();
					Log.v("gct", "Disconnected");
					
					// The file size tells whether something was downloaded
					account_file_length = accountFile.length();
				}
			} catch (MalformedURLException e) {
				Log.e(TAG,"MalformedURLException", e);
				logger.error("GreatCircle_Update_User_Acount doInBackGround, MalformedURLException: "+e.getMessage());
				
			} catch (ProtocolException e) {
				Log.e(TAG,"ProtocolException", e);
				logger.error("GreatCircle_Update_User_Acount doInBackGround, ProtocolException: "+e.getMessage());
				
			} catch (FileNotFoundException e) {
				Log.e(TAG,"FileNotFoundException", e);
				logger.error("GreatCircle_Update_User_Acount doInBackGround, FileNotFoundException: "+e.getMessage());
				
			} catch (IOException e) {
				Log.e(TAG,"IOException", e);
				logger.error("GreatCircle_Update_User_Acount doInBackGround, IOException: "+e.getMessage());
				
			}catch (Throwable t) {
		        throw t;
		    }

	    	return account_file_length;
	    }
	    
		protected void onPreExecute() {
			super.onPreExecute();
		}
	    
	    protected void onProgressUpdate(String... progress) {
	    	
	    }
	    
	    /**
	     * Runs on the main thread after doInBackground, so it can show toasts. It parses the file
	     * at filePath whatever happened in the background, and valid_to_date stays -1 if either
	     * lookup throws.
	     */
	    protected void onPostExecute(Long length) {
	    	String subs_type = "";
	    	long valid_to_date = -1;
	    	try {
	    		// the account file lookups may rethrow an undeclared IOException
	    		if (false) {
	    			throw new IOException();
	    		}
	    		valid_to_date = GreatCircle_Verify_User_Account.getUserAccountValidityDate(filePath);
	    		subs_type = GreatCircle_Verify_User_Account.getUserAccountSubscriptionType(filePath);
	    		
	    	} catch (NumberFormatException e) {
				Log.e(TAG," NumberFormatException " + e.getMessage());
				logger.error("GreatCircle_Update_User_Acount onPostExecute, NumberFormatException: "+e.getMessage());
				
			} catch (IOException e) {
				Log.e(TAG," IOException " + e.getMessage());
				logger.error("GreatCircle_Update_User_Acount onPostExecute, IOException: "+e.getMessage());
			}
    		
    		// Seconds since the epoch, stored as text; a failed lookup is stored as "-1".
    		String validity_date_new = String.valueOf(valid_to_date);
    		
    		//Get current validity date
    		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    		// Read before the edit below, so the comparison further down uses the previously
    		// stored date; a non-numeric stored value would make parseLong throw here.
    		String validity_date_old = sharedPref.getString("great_circle_validity", "0");
    		long validity_date = Long.parseLong(validity_date_old);
    		
    		SharedPreferences.Editor editor = sharedPref.edit();
    		editor.putString("great_circle_validity", validity_date_new);
    		editor.putString("great_circle_subscription", subs_type);
    		// Stored in milliseconds, unlike the validity date, which is in seconds.
    		editor.putLong("great_circle_account_update", System.currentTimeMillis());
    		// commit writes synchronously before returning.
    		editor.commit();
    		
    		//Print a message depending on the remaining validity
    		long difference = valid_to_date - (System.currentTimeMillis() / 1000);
    		
    		// Checked first, because -1 would otherwise give a negative difference and be reported
    		// as expired in 1970.
    		if(valid_to_date == -1){
    			/*
    			 * Invalid account!
    			 */
    			String message = context.getString(R.string.gc_update_user_account_invalid_account);
    			
    			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    		}else if(difference > 0) {
    			String message = "";
    			
    			// Shows the expiry toast only when the date differs from the stored one; on a
    			// first update the stored value is "0", so the toast appears.
    			if((validity_date -  valid_to_date) != 0){
    				// Account is valid and its validity date changed
    				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
    				// Date takes milliseconds, so the seconds value is multiplied by 1000.
    				Date valid_to = new Date(valid_to_date * 1000);
    				message = context.getString(R.string.gc_update_user_account_subscriptions_expires_on) +sdf.format(valid_to);
    				
    				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    			}
			}else if(difference < 0){
				/*
				 * AccountValidity Expired!
				 */
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date valid_to = new Date(valid_to_date * 1000);
				String message = context.getString(R.string.gc_update_user_account_subscriptions_expired_on) +sdf.format(valid_to);
				
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}else{
				// Reached only when the difference is exactly 0, that is, when the validity ends
				// in this very second.
				String message = context.getString(R.string.gc_update_user_account_subscriptions_unable);
				
    			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
	    	
	    }
	}
	
    /**
     * Gets the state of Internet connectivity
     * 
     * @return boolean true if online
     */
    public boolean isOnline() {
        // getActiveNetworkInfo returns null when there is no default network, which the null check
        // covers before isConnectedOrConnecting is called.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && 
        		cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
