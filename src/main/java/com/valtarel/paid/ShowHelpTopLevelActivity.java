package com.valtarel.paid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtarel.util.NetworkUtil;

import java.io.File;

/**
 * The Class ShowHelpTopLevelActivity is the help top level standalone
 * activity called from the app. Offers buttons for various help options.
 */
public class ShowHelpTopLevelActivity extends BaseActivity {

	// used for logging purposes
	public static final String logTag = ShowHelpTopLevelActivity.class.getSimpleName();

	public Activity activity;

	/**
	 * configure the "chart guide" button to bring up the help file in the
	 * web browser
	 */
	public final void setupChartGuideButton() {
		View.OnClickListener buttonlistener = new View.OnClickListener() {
			public void onClick(View v) {
				showHelp();
			}
		};
		Button button = (Button) this.findViewById(R.id.buttonChartGuide);
		button.setOnClickListener(buttonlistener);
		registerForContextMenu(button);
	}
	
	/**
	 * configure the "current pack read-me" button to bring up the help file in
	 * the web browser
	 */
	public final void setupCurrentPackButton() {
		View.OnClickListener buttonlistener = new View.OnClickListener() {
			public void onClick(View v) {
				showHelp();
			}
		};
		Button button = (Button) this.findViewById(R.id.buttonCurrentPackGuide);
		button.setOnClickListener(buttonlistener);
		registerForContextMenu(button);	
	}
	
	/**
	 * configure the "FAQ" button to bring up the help file in
	 * the web browser
	 */
	public final void setupFaqButton() {
		View.OnClickListener buttonlistener = new View.OnClickListener() {
			public void onClick(View v) {
				showHelp();
			}
		};
		Button button = (Button) this.findViewById(R.id.ButtonFAQ);
		button.setOnClickListener(buttonlistener);
		registerForContextMenu(button);
	}

	/**
	 * configure the "Activate" button to close this screen
	 */
	public final void setupActivateButton() {
		View.OnClickListener buttonlistener = new View.OnClickListener() {
			public void onClick(View v) {
				// close this activity
				ShowHelpTopLevelActivity.this.finish();
			}
		};
		Button button = (Button) this.findViewById(R.id.buttonActivate);
		button.setOnClickListener(buttonlistener);
		registerForContextMenu(button);	
	}

	/**
	 * configure the "user guide" button to bring up the help file in the
	 * web browser
	 */
	public final void setupUserGuideButton() {
		View.OnClickListener buttonlistener = new View.OnClickListener() {
			public void onClick(View v) {
				showHelp();
			}
		};

		Button button = (Button) this.findViewById(R.id.buttonUserGuide);
		button.setOnClickListener(buttonlistener);
		registerForContextMenu(button);	
	}
	
	/**
	 * configure the "video channel" button to open the video channel
	 */
	public final void setupVideoChannelButton() {
		View.OnClickListener buttonlistener = new View.OnClickListener() {
			public void onClick(View v) {
				String url = "https://www.youtube.com/channel/VIDEO_CHANNEL_ID";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		};

		Button button = (Button) this.findViewById(R.id.buttonVideoChannel);
		button.setOnClickListener(buttonlistener);
		registerForContextMenu(button);	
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

		// setup screen content from layout
		this.setContentView(R.layout.help_toplevel);

		// save activity handle
		activity = this;

		// get default shared preferences
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		int version = Integer.parseInt(sharedPrefs.getString(
				"sailgrib_free_paid", "0"));
		boolean isPremium = sharedPrefs.getBoolean("isPremium", false);
		setTitle(getString(R.string.app_name));
		if (version == 0 && isPremium) {
			setTitle(getString(R.string.premium_app_name));
		}

		// show message that this is first use or not
		if (sharedPrefs.getBoolean("splash_first_run", true)) {
			// set to false so this message will not show a second time
			editor.putBoolean("splash_first_run", false);
			editor.commit();
		} else {
			// do not show first_use message
			((TextView) this.findViewById(R.id.textFirstUse))
					.setVisibility(View.GONE);
		}
		
		//Configure the various help buttons
		this.setupFaqButton();
		this.setupUserGuideButton();
		this.setupChartGuideButton();
		this.setupCurrentPackButton();
		this.setupVideoChannelButton();
		this.setupActivateButton();
		
	}

	/**
	 * On start activity call.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * On stop activity call.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/** 
	 * Launch the browser or PDF reader for the help file (depending on internet availability)
	 */
	public void showHelp() {
		Context context = SailGribApp.getAppContext();

		// Default to the online help file if available
		if (NetworkUtil.isNetworkAvailable()) {
			
			// get the url of the online help file
			String helpFileOnlineURL = context.getString(R.string.help_file_url);
			
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpFileOnlineURL));
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Try to open in the Chrome browser.  If no such app, then
			// try to open in other app.
			myIntent.setPackage("com.android.chrome");
			try {
				try {
					context.startActivity(myIntent);
				} catch (ActivityNotFoundException ex1) {
					// Chrome browser app not present, try a third-party app.
					myIntent.setPackage(null);
					context.startActivity(myIntent);
				}
			}
			// also handle generic exception
			catch(Exception ex) {
				Log.e(logTag, " " + ex.getMessage());
			}
					
		} 
		// otherwise, open app to view the PDF version of the help file if one exists on the SD card
		else {
			
			String helpFileNamePDF = context.getString(R.string.offline_help_file_name_pdf);
			
			// open the PDF version (if one exists)
			String pdfFilePath = SailGribApp.getAppBasePath().getAbsolutePath()
					+ "/sailgrib/help/" + helpFileNamePDF;

			File pdfFile = new File(pdfFilePath); 
			
			if(pdfFile.exists()) {
				 
				 //launch the help file
				 Uri pdfPath = Uri.fromFile(pdfFile);
				 Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
				 pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 pdfIntent.setDataAndType(pdfPath, "application/pdf");
				 pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				 
				 try{
				     context.startActivity(pdfIntent);
				 } catch(ActivityNotFoundException e){
					//we did not have a PDF reader app so can only go with plain text
					String helpFileNameTXT = context.getString(R.string.offline_help_file_name_txt);
					
					//copy the help file from APK assets to SD card
					FileUtil.coyFileFromAsset("help",
							helpFileNameTXT, true, false);
					
					// open the TXT version
					String textFilePath = SailGribApp.getAppBasePath().getAbsolutePath()
						+ "/sailgrib/help/" + helpFileNameTXT;

					File textFile = new File(textFilePath); 
					
					if(textFile.exists()) {
						
						//launch the help file in any text document viewing app that the user may have
						Uri textPath = Uri.fromFile(textFile);
						
						Intent txtIntent = new Intent(Intent.ACTION_VIEW);
						txtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						txtIntent.setDataAndType(textPath, "text/plain");
						txtIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						 try{
						     context.startActivity(txtIntent);
						 } catch(ActivityNotFoundException t) {
						     // no app present to view plain text
						     Log.e(logTag, " " + t.getMessage());
						 }		
					}
				 }
			}
		}			
	}
	
	public static void showHelpWebview() {
	}
}
