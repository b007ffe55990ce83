/*
 * A logbook screen where the user types or dictates a comment and then saves it, cancels, or
 * closes. On save, the last known position is read from shared preferences and turned into a
 * one-line GTS record: a microsecond timestamp, latitude:longitude, a boat.comment class with
 * boat, event and uuid labels, and the URL-encoded comment in quotes. The record is written to a
 * timestamped .gts file that is then gzipped, and its fields are inserted into DB_navygatio. Every
 * exit path calls showLogBookFragment, which swaps this fragment for a new LogBookFragment and
 * passes it the coordinates received in the arguments.
 */
package com.valtarel.navygatio;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.mFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LogBookCommentFragment extends Fragment {
		
	private static final String TAG = "LogBookCommentFragment";
	private Context appContext;
	private SharedPreferences preferences; 
	private EditText commentField;
	/**
	 * Read from the arguments and only handed back to LogBookFragment; the saved record uses the
	 * preference position instead.
	 */
	private double longitude;
	private double latitude;
	/**
	 * Gives the file name a stamp that changes once per second; it is printed in UTC with a US
	 * locale so the digits do not depend on device settings.
	 */
	DateTimeFormatter timestampFormatter = DateTimeFormat.forPattern("yyyyMMdd_HHmmss");
	
	private DB_navygatio logBookDb;
	
	/**
	 * Uses the application context, so preferences can be read before the fragment is attached to
	 * an activity.
	 */
	public LogBookCommentFragment(){
		this.appContext = SailGribApp.getAppContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
	}
		
	/**
	 * Removes whatever sits in the child container and adds a fresh LogBookFragment to the main
	 * container. These run as two separate commits, so the removal is queued ahead of the add.
	 */
	private void showLogBookFragment(){
		FragmentManager fm = getFragmentManager();

        // we need to remove this child fragment 
            
        // Lookup in Fragment manager
    	Fragment fragment =  fm.findFragmentById(R.id.logbook_child_fragment_container);
        
        // removing 
        fm.beginTransaction().remove(fragment).commit();
            
      // initialize the transaction
        FragmentTransaction ft = fm.beginTransaction();
        LogBookFragment newLogBookFragment = new LogBookFragment();
        Bundle args = new Bundle();
		args.putDouble("currentLatitude", latitude);
		args.putDouble("currentLongitude", longitude);
		newLogBookFragment.setArguments(args);
        // putting the fragment inside this container
        ft.add(R.id.logbook_fragment_container, newLogBookFragment, "HELLO");
        ft.commit();
	}
	
    // Start speech recognition process by firing intent
    private void startSpeechRecognition() {
 
        // The language tag comes from the device locale, and request code 666 is what
        // onActivityResult matches on.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
 
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak something...");
        try {
            startActivityForResult(intent, 666);
        } catch (ActivityNotFoundException a) {
            Toast t = Toast.makeText(getActivity(),
                    getString(R.string.logbook_comment_fragment_no_speech_to_text),
                    Toast.LENGTH_SHORT);
            t.show();
        }
    }
    
    
    @Override    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {    
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
 
        case 666:
        	// Only the first, highest-ranked transcription is used, and it replaces any text
        	// already typed.
        	if (resultCode==Activity.RESULT_OK && data!=null){		
				
				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String someText = text.get(0);
				commentField.setText(someText);
		
        }
        break;
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle b){
		// The fragment must be created with arguments; missing keys read as 0.0.
		latitude = getArguments().getDouble("currentLatitude");
		longitude = getArguments().getDouble("currentLongitude");


		// Inflated without a parent, so layout params from the XML root are not applied against a
		// container.
		View v = inflater.inflate(R.layout.logbook_comment_fragment, null);
		 
	  	commentField = (EditText) v.findViewById(R.id.logbook_comment_fragment_et_comment);
     
	  	ImageView speechToTextImageView = (ImageView) v.findViewById(R.id.logbook_comment_fragment_microphone);
	  	speechToTextImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startSpeechRecognition();
			}
	    });

	  	
	  	Button btnSet = (Button) v.findViewById(R.id.logbook_comment_fragment_btn_set);
		btnSet.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {				
				// Shown before any checks, so this toast also appears when nothing is recorded.
				Toast.makeText(getActivity(), "Comment was saved: " + commentField.getText(), Toast.LENGTH_SHORT).show();
							
				// Note:
				// distance, heading and speed are computed later based on positions
				
				float mLatitude = preferences.getFloat("mLatitude", 0);
				// A default of 0 stands for "no fix yet", and the check below skips saving when
				// either coordinate is exactly 0.
				float mLongitude = preferences.getFloat("mLongitude", 0);
				
				// exclude the case that there is still no GPS signal. info would be useless
				if (mLatitude!=0 && mLongitude!=0){

					String boatId = preferences.getString("navygatioSelectedBoatUid", "");
					String eventId = preferences.getString("navygatioEventId", "");
					String uuid = LogBookUtil.createLogBookUUID();

					GTSCommentRecord rec = new GTSCommentRecord(System.currentTimeMillis(), 
																mLatitude, mLongitude, 
																boatId, eventId, uuid, true, false, 
																String.valueOf(commentField.getText()));

					// GTS timestamp: UTC microseconds since the epoch
					long utc_timeGTS = rec.getTimeMilli()*(long)1000;
					
					// make a GTS sentence with it
					String commentGtsSentence = String.valueOf(utc_timeGTS) +
							"/" + String.format(Locale.US,"%.5f",rec.getmLatitude()) + 
							":" + String.format(Locale.US,"%.5f",rec.getmLongitude())+
							"/ ";

					// The first braces hold the labels (boat, event, uuid) and the second hold the
					// is_valid and is_public attributes as "true"/"false".
					commentGtsSentence += "boat.comment{boat_id="+ 
							boatId +
							",event_id=" +
							eventId + 
							",uuid=" + rec.getUuid() +  
							"}{is_valid="+
							rec.getIs_valid().toString()+
							",is_public="+
							rec.getIs_public().toString() +
							"}"+
							" ";

					// URL-encode the user comment
					String encodedComment = "";
					try {
						// URLEncoder turns spaces into '+', which is replaced by %20. A typed '+'
						// is already %2B and is not affected, so "wind 20 kt" becomes
						// "wind%2020%20kt".
						encodedComment = URLEncoder.encode(rec.getComment(), "utf-8").replace("+", "%20");

					} catch (UnsupportedEncodingException uee) {
						// On failure the comment stays empty and the record ends with "".
						Log.e(TAG," " +uee.getMessage());	        		
					}
					
					// and quotes !
					commentGtsSentence += "\""+encodedComment+"\"";
					
					Log.d(TAG, " Navygatio - logbook Comment GTS: "+commentGtsSentence);
					
					// Both ids are required for a file or database entry; otherwise the user only
					// gets a toast.
					if (eventId.length()!=0 && boatId.length()!=0){		
						// Two saves within the same UTC second produce the same name, and the
						// second file is then not written.
						String filename = "navygatio_comment_" + timestampFormatter.withLocale(Locale.US).withZoneUTC().print(new DateTime());

						File file = new File(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + filename + ".gts");

						// write to file
						try{
							// A new file is written only when none exists under this name; append
							// mode makes no difference on a freshly created file.
							if (!file.exists()){
								file.createNewFile();

								FileOutputStream fOut = new FileOutputStream(file,true);
								BufferedOutputStream bos = new BufferedOutputStream(fOut);

								try {
									bos.write(commentGtsSentence.getBytes());
									bos.flush();
								} finally {
									bos.close();
								}

								// gzip it
								if(mFileUtils.compressGzipFile(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + file.getName())==true){
									// delete source file
									file.delete();			
								}
							}						
						}catch (FileNotFoundException fnf){
							Log.e(TAG," " +fnf.getMessage());
							// An early return skips the database insert, keyboard hiding and
							// navigation, so the user stays on this screen.
							return;
						}catch (Exception e) {
							Log.e(TAG,"" +e.getMessage());
							return;
						}

						
						// add it to db
						logBookDb = new DB_navygatio();		
						// This runs even when the file was skipped; a failed write returns
						// before this point. It stores the raw, unencoded comment
						// and the microsecond timestamp.
						logBookDb.insert(utc_timeGTS, 
										rec.getmLatitude(), 
										rec.getmLongitude(), 
										0, 
										"boat.comment", 
										boatId, 
										eventId, 
										rec.getUuid(), 
										rec.getIs_valid()? 1:0 , 
										rec.getIs_public()? 1:0 ,
										rec.getComment(),
										file.getAbsolutePath());
	

						// Hides the keyboard before the view is replaced, so it does not stay open
						// over the logbook.
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);	
						imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

						// and show the logbook fragment
						showLogBookFragment();
						
					}else{
						Log.d(TAG," Navygatio - logbook comment not recorded - no valid event_id or boat_id");
						
						// Even without ids the screen still returns to the logbook, so the typed
						// comment is discarded.
						Toast.makeText(getActivity(), getString(R.string.logbook_no_valid_boat_or_event_id),Toast.LENGTH_SHORT).show();
						

						// and show the logbook fragment
						showLogBookFragment();
					}
					
					
				}else{
					// Without a position fix the comment is dropped, and only the earlier "saved"
					// toast was shown.
					Log.d(TAG, " Navygatio - logbook status not recorded - no valid position");

					// and show the logbook fragment
					showLogBookFragment();
				}
				
				
			}
		});
		
		// Cancel and the close icon below both leave without saving anything.
		Button btnCancel = (Button) v.findViewById(R.id.logbook_comment_fragment_btn_cancel);
		
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// and show the logbook fragment
				showLogBookFragment();
			}
		});
		
		
		ImageView closeBtnImage = (ImageView) v.findViewById(R.id.logbook_comment_fragment_close);
		closeBtnImage.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// and show the logbook fragment
				showLogBookFragment();
			}
		});
		return v;
	}	    
}
