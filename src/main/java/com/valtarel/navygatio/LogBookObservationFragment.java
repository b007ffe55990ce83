/*
 * Shows a form for one weather observation (wind speed and direction, pressure, cloud type and
 * cover, precipitation, air and sea temperature, sea state) and seeds each control from string
 * values in the default shared preferences. On Set it builds one text line in a
 * time/position/name{labels}{attributes} "values" layout, writes it to a timestamped .gts file
 * under sailgrib/navygatio/logbook and gzip-compresses it. Unless writing throws, it then records
 * the same data through DB_navygatio. Only the two spinners write their choice back to
 * preferences, and they do so when an item is selected. Set, Cancel and the close icon all end in
 * showLogBook, which swaps this form for a fresh LogBookFragment and hands back the coordinates it
 * received.
 */
package com.valtarel.navygatio;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.AutoResizeTextView;
import com.valtarel.util.HorizontalNumberPicker;
import com.valtarel.util.mFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LogBookObservationFragment extends Fragment {
	
	public final static String logTag = "LogBookObservationFragment";
	private SharedPreferences prefs;
	/**
	 * Created once in onCreateView and shared by both spinner listeners; each put is followed by
	 * commit, which writes synchronously.
	 */
	private SharedPreferences.Editor prefsEditor;
	
	private HorizontalNumberPicker twsPicker ;
	private HorizontalNumberPicker twdPicker;
	private HorizontalNumberPicker pressurePicker;
	private HorizontalNumberPicker nebulosityPicker;
	private HorizontalNumberPicker airTemperaturePicker;
	private HorizontalNumberPicker seaTemperaturePicker;
	private Switch precipitationSwitch;
	private Spinner cloudTypeSpinner;
	private ArrayAdapter cloudTypeAdapter;
	private Spinner seaStateSpinner;
	private ArrayAdapter seaStateAdapter;
	private AutoResizeTextView seaStateDescView;
	private ImageView cloudImageView;
	private DB_navygatio database;
	
	/**
	 * Read from the fragment arguments. They are not used for the observation, whose position
	 * comes from the mLatitude and mLongitude preferences; showLogBook passes them back unchanged
	 * to LogBookFragment.
	 */
	private double latitude;
    private double longitude;
	
    /**
     * Used with the UTC zone to build observation file names, so names have one-second resolution.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyyMMdd_HHmmss");
    /**
     * Locale.US symbols keep these formats independent of the device locale; the "0" pattern
     * prints a whole number with no fraction digits.
     */
    private DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.US);
    private DecimalFormat integerFormat = new DecimalFormat("0", formatSymbols);
	private DecimalFormat decimalFormat = new DecimalFormat("0.0", formatSymbols);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The caller must supply arguments; a missing key reads as 0.0.
		latitude = getArguments().getDouble("currentLatitude");
		longitude = getArguments().getDouble("currentLongitude");
		
		View v = inflater.inflate(R.layout.logbook_observation_fragment, null);
		
		// The default shared preferences hold both the seed values read below and the spinner
		// choices written back.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefsEditor = prefs.edit();
      
      
		twsPicker = (HorizontalNumberPicker) v.findViewById(R.id.logbook_observation_np_tws);
		twsPicker.setUnit("kt");
	    twsPicker.displayButton(-5);
		twsPicker.displayButton(-1);
		twsPicker.displayButton(1);
		twsPicker.displayButton(5);
        twsPicker.setMax(100);
        twsPicker.setMin(0);
		// Preferences hold numbers as strings; a stored value that is not an integer string makes
		// parseInt throw NumberFormatException and aborts view creation. Speed is bounded to 0–100
		// kt with a default of 10.
		twsPicker.setValue(Integer.parseInt(prefs.getString("logbook_tws", "10")));
		
		twdPicker = (HorizontalNumberPicker) v.findViewById(R.id.logbook_observation_np_twd);
		twdPicker.setUnit("\u00B0");
		twdPicker.displayButton(-10);
		twdPicker.displayButton(-5);
		twdPicker.displayButton(5);
		twdPicker.displayButton(10);
        // Direction gets no min or max here; it is marked circular instead, with a default of
        // 180°.
        twdPicker.setCircular(true);
		twdPicker.setValue(Integer.parseInt(prefs.getString("logbook_twd", "180")));
		
		pressurePicker = (HorizontalNumberPicker) v.findViewById(R.id.logbook_observation_np_pmsl);
		pressurePicker.setUnit("hPa");
		pressurePicker.displayButton(-1);
		pressurePicker.displayButton(-5);
		pressurePicker.displayButton(1);
		pressurePicker.displayButton(5);
		pressurePicker.setMax(1050);
		pressurePicker.setMin(920);
		// Pressure is bounded to 920–1050 hPa with 1013 as the default.
		pressurePicker.setValue(Integer.parseInt(prefs.getString("logbook_pressure", "1013")));
        pressurePicker.setNpWeight(1.5f); // make bigger
		
		AutoResizeTextView cloudView = (AutoResizeTextView) v.findViewById(R.id.logbook_observation_fragment_tv_cloud);
		cloudView.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	              
	              // Open the local cloud atlas PDF in a viewer
	              int language = Integer.parseInt(prefs.getString("app_language", "0"));
	              boolean isFrench = false;
	              
	              // Every branch of the switch below assigns a name, so this initial value is
	              // always replaced before use.
	              String cloudATLFile = "WMD2017_poster_JN162028_FR.pdf"; // default name
	              
	              // app_language 0 follows the system locale, 1 forces English, 2 forces French,
	              // and any other value falls back to English.
	              switch(language){
                    case 0: // system locale
                       
                       // if system language is french, use french pdf name
                       isFrench=false;
                       // getISO3Language gives a three-letter ISO 639-2 code, and French has both
                       // "fre" and "fra" forms, so either one selects the French atlas.
                       String currentLocale = Locale.getDefault().getISO3Language();
                       String[] localeArray = {"fre", "fra"};
                       if(Arrays.asList(localeArray).contains(currentLocale)){
                          isFrench=true;
                       }
                       
                       if(isFrench){
                     	  cloudATLFile = "WMD2017_poster_JN162028_FR.pdf";
                       }
                       else{
                     	  cloudATLFile = "WMD2017_poster_JN162028_EN.pdf";
                       }
                       break;

                    case 1: // local language is english
                       cloudATLFile = "WMD2017_poster_JN162028_EN.pdf";
                       break;
                       
			           case 2: // local language is french
			              cloudATLFile = "WMD2017_poster_JN162028_FR.pdf";
                       break;

                    default:
                       cloudATLFile = "WMD2017_poster_JN162028_EN.pdf";
                       break;
	              }

	              // check that file exists
	              File outputFile = new File(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/" + cloudATLFile);
	              // If the atlas is not in the app's sailgrib folder, the tap does nothing and
	              // shows no message.
	              if (!outputFile.exists()) {
	                  return;
	              }
	              
	              Intent intent = new Intent(Intent.ACTION_VIEW);
	              intent.setDataAndType(Uri.fromFile(outputFile), "application/pdf");
	              // NO_HISTORY keeps the viewer activity out of the back stack once the user
	              // leaves it.
	              intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	      
	              Intent chooser = Intent.createChooser(intent, "Open File");
	              // An ActivityNotFoundException is caught and ignored, so the tap then has no
	              // visible effect.
	              try {
	                  startActivity(chooser);
	              } catch (ActivityNotFoundException ex) {
	              }
	          }
	     });
			
		cloudTypeSpinner = (Spinner) v.findViewById(R.id.logbook_observation_fragment_sp_cloud);
		cloudImageView = (ImageView) v.findViewById(R.id.logbook_observation_fragment_iv_cloud);
		cloudTypeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.logbook_cloud_type_array, R.layout.msimple_spinner_item_logbook);
		cloudTypeAdapter.setDropDownViewResource(R.layout.msimple_spinner_item_logbook);
		cloudTypeSpinner.setAdapter(cloudTypeAdapter);
		// The stored index selects both the spinner entry and the icon. It must fall inside
		// logbook_cloud_type_array, while setCloudIcon maps any unknown index to the no-cloud
		// image.
		cloudTypeSpinner.setSelection(Integer.parseInt(prefs.getString("logbook_cloud_type", "0")));
		setCloudIcon(Integer.parseInt(prefs.getString("logbook_cloud_type", "0")));
		cloudTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	           @Override
	           public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	              // Stores the index, which restores the spinner next time, and the lowercased
	              // label, which is the same text used for the record's cloud type.
	              prefsEditor.putString("logbook_cloud_type", Integer.toString(cloudTypeSpinner.getSelectedItemPosition()));
	              prefsEditor.putString("logbook_cloud_type_string", cloudTypeSpinner.getSelectedItem().toString().toLowerCase());
	              prefsEditor.commit();
	              
	              // position is the index just stored, so the icon follows the spinner.
	              setCloudIcon(position);
	           }

	           @Override
	           public void onNothingSelected(AdapterView<?> parent) {
	           }

	       });  
		
		nebulosityPicker = (HorizontalNumberPicker) v.findViewById(R.id.logbook_observation_np_nebulosity);
		nebulosityPicker.setUnit("%");
		nebulosityPicker.displayButton(-10);
		nebulosityPicker.displayButton(-5);
		nebulosityPicker.displayButton(5);
		nebulosityPicker.displayButton(10);
		nebulosityPicker.setMax(100);
		nebulosityPicker.setMin(0);
		nebulosityPicker.setValue(Integer.parseInt(prefs.getString("logbook_nebulosity", "0")));
		
		precipitationSwitch = (Switch) v.findViewById(R.id.logbook_observation_fragment_sw_precipitation);
		precipitationSwitch.setChecked(prefs.getBoolean("logbook_precipitation", false));
		
		airTemperaturePicker = (HorizontalNumberPicker) v.findViewById(R.id.logbook_observation_np_air_temperature);
		airTemperaturePicker.setUnit("\u00B0C");
		airTemperaturePicker.displayButton(-5);
		airTemperaturePicker.displayButton(-1);
		airTemperaturePicker.displayButton(1);
		airTemperaturePicker.displayButton(5);
		airTemperaturePicker.setMax(60);
		airTemperaturePicker.setMin(-40);
		airTemperaturePicker.setValue(Integer.parseInt(prefs.getString("logbook_air_temperature", "18")));
		
		seaTemperaturePicker = (HorizontalNumberPicker) v.findViewById(R.id.logbook_observation_np_sea_temperature);
		seaTemperaturePicker.setUnit("\u00B0C");
		seaTemperaturePicker.displayButton(-5);
		seaTemperaturePicker.displayButton(-1);
		seaTemperaturePicker.displayButton(1);
		seaTemperaturePicker.displayButton(5);
		seaTemperaturePicker.setMax(60);
		seaTemperaturePicker.setMin(-10);
		seaTemperaturePicker.setValue(Integer.parseInt(prefs.getString("logbook_sea_temperature", "18")));
		
		seaStateSpinner = (Spinner) v.findViewById(R.id.logbook_observation_fragment_sp_sea_state);
		seaStateDescView = (AutoResizeTextView) v.findViewById(R.id.logbook_observation_fragment_tv_sea_state_desc);
		
		seaStateAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.logbook_sea_state_array, R.layout.msimple_spinner_item_logbook);
		seaStateAdapter.setDropDownViewResource(R.layout.msimple_spinner_item_logbook);
		seaStateSpinner.setAdapter(seaStateAdapter);
		seaStateSpinner.setSelection(Integer.parseInt(prefs.getString("logbook_sea_state", "0")));
		// Descriptions are looked up by spinner index, so this array needs an entry for every sea
		// state position, in the same order; otherwise the lookups below and in the listener throw
		// ArrayIndexOutOfBoundsException. It is final so the listener can capture it.
		final String[] seaStateDescriptions = getResources().getStringArray(R.array.logbook_sea_state_desc_array);
		seaStateDescView.setText(seaStateDescriptions[Integer.parseInt(prefs.getString("logbook_sea_state", "0"))]);
		seaStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	           @Override
	           public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	   // Only the index is stored; the record later takes its sea state text directly
	        	   // from the spinner label.
	        	   prefsEditor.putString("logbook_sea_state", Integer.toString(seaStateSpinner.getSelectedItemPosition()));
	              prefsEditor.commit();
	              seaStateDescView.setText(seaStateDescriptions[position]);
	           }

	           @Override
	           public void onNothingSelected(AdapterView<?> parent) {
	           }

	       }); 
		
		
		Button setBtn = (Button) v.findViewById(R.id.logbook_observation_fragment_btn_set);
		setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// The observation position comes from the float preferences mLatitude and
            	// mLongitude, not from the fragment arguments. A zero in either counts as no fix,
            	// so a position exactly on the equator or the prime meridian is also refused.
            	float navyLatitude = prefs.getFloat("mLatitude", 0);
            	float navyLongitude = prefs.getFloat("mLongitude", 0);
            	boolean positionOK = true;
            	if (navyLatitude == 0 || navyLongitude == 0){
            		positionOK = false;
            		Log.d(logTag, " Navygatio - logbook observation not recorded - no valid position");
            		Toast.makeText(getActivity(), getString(R.string.logbook_no_valid_position), Toast.LENGTH_SHORT).show();
            		showLogBook();
            	}
            	
            	if(positionOK == true){
            		
            		// Both ids default to empty. An empty id stops the save further down, but only
            		// after the record line has been built and logged.
            		final String navygatioSelectedBoatUid = prefs.getString("navygatioSelectedBoatUid", "");
            		final String navygatioEventId = prefs.getString("navygatioEventId", "");
            		String fileName = LogBookUtil.createLogBookUUID();
            		
            		
            		// The sea state label is normalised: " (" becomes "_", ")" is dropped and the
            		// text is lowercased, so "Calm (Rippled)" becomes "calm_rippled". The cloud
            		// label is only lowercased. Sea temperature is passed before air temperature,
            		// matching the values string below.
            		GTSObservationRecord gtsObsRecord = new GTSObservationRecord(
            				System.currentTimeMillis(),
            				navyLatitude,
            				navyLongitude,
            				navygatioSelectedBoatUid,
            				navygatioEventId,
            				fileName,
            				true,
            				false,
            				twsPicker.getValue(),
            				twdPicker.getValue(),
            				pressurePicker.getValue(),
            				nebulosityPicker.getValue(),
            				seaTemperaturePicker.getValue(),
            				airTemperaturePicker.getValue(),
            				cloudTypeSpinner.getSelectedItem().toString().toLowerCase(),
            				seaStateSpinner.getSelectedItem().toString().replace(" (", "_").replace(")", "").toLowerCase(),
            				precipitationSwitch.isChecked()
            				);
            		
            		
            		// Multiplies the stored time by 1000, so 1700000000123 becomes
            		// 1700000000123000. This larger figure is both the line's timestamp and the
            		// time stored in the database.
            		long messageTime = gtsObsRecord.getTimeMilli() * 1000L;
					// Nine space-separated fields in a fixed order: wind speed, direction,
					// pressure, cloud type, cover, precipitation flag, sea temperature, air
					// temperature, sea state, for example "10 180 1013 cumulus 50 false 18 18
					// calm_rippled". The database insert rebuilds the same expression, so the two
					// must change together.
					String observationValues =
							integerFormat.format(gtsObsRecord.getTws()) + " " + integerFormat.format(gtsObsRecord.getTwd()) + " " + integerFormat.format(gtsObsRecord.getPressure()) + " " + gtsObsRecord.getCloud_type() + " "
							+ integerFormat.format(gtsObsRecord.getNebulosity()) + " " + gtsObsRecord.isPrecipitation() + " " + integerFormat.format(gtsObsRecord.getSea_temperature()) + " " + integerFormat.format(gtsObsRecord.getAir_temperature()) + " " + gtsObsRecord.getSea_state();
					// Coordinates use five decimals with Locale.US, so 43.29 and 5.37 print as
					// 43.29000:5.37000. The result reads time/lat:lon/
					// boat.observation{boat_id=..,event_id=..,uuid=..}{is_valid=..,is_public=..}
					// followed by one space.
					String gtsObservationRecordLine = 
							String.valueOf(messageTime) + "/" 
							+ String.format(Locale.US,"%.5f", gtsObsRecord.getmLatitude()) + ":" + String.format(Locale.US,"%.5f", gtsObsRecord.getmLongitude()) + "/ " 
							+ "boat.observation" 
							+ "{" + "boat_id=" + navygatioSelectedBoatUid
							+ "," + "event_id=" + navygatioEventId 
							+ ",uuid=" + gtsObsRecord.getUuid()  
							+ "}{"
							+ "is_valid=" + gtsObsRecord.isIs_valid() 
							+ "," + "is_public=" + gtsObsRecord.isIs_public() 
							+ "}"
							+ " ";
					// The values are wrapped in double quotes, so they form one quoted field after
					// the attributes.
					gtsObservationRecordLine = gtsObservationRecordLine + "\"" + observationValues + "\"";    
					Log.d(logTag, " Navygatio - logged Observation record: " + gtsObservationRecordLine);
            		// This check runs only after the line is built and logged, so an empty boat or
            		// event id still gives a log entry but no file and no database row.
            		if(navygatioEventId.length() == 0 || navygatioSelectedBoatUid.length() == 0){
            			Log.d(logTag, " Navygatio - logbook observation not recorded - no valid event_id or boat_id");
                		Toast.makeText(getActivity(), getString(R.string.logbook_no_valid_boat_or_event_id), Toast.LENGTH_SHORT).show();
                		showLogBook();
            		}
            		else{
            			
            			// Save event to commit file 
						String gtsObservationRecordFileName = "navygatio_observation_" + dateTimeFormatter.withLocale(Locale.US).withZoneUTC().print(new DateTime())  ;
						// The logbook folder must already exist, since createNewFile does not
						// create parent directories; otherwise it throws IOException, which the
						// general catch turns into writeFailed.
						File gtsObservationRecordFile = new File(SailGribApp.getAppBasePath()
            					+ "/sailgrib" + File.separator + "navygatio"  + "/logbook" + File.separator + gtsObservationRecordFileName + ".gts");
						// Only the catch blocks set this flag, and it decides whether the database
						// insert runs.
						boolean writeFailed = false;

						try {
							// When the file is already there, the whole write, compress and toast
							// block is skipped and no error is raised.
							if (!gtsObservationRecordFile.exists()) {
								gtsObservationRecordFile.createNewFile();

								// Append mode has no effect on a file that was just created empty.
								// The finally block closes the stream even if write throws.
								FileOutputStream f = new FileOutputStream(gtsObservationRecordFile, true);
								BufferedOutputStream bw = new BufferedOutputStream(f);
								try {
									// getBytes() with no argument encodes with the platform
									// default charset.
									bw.write(gtsObservationRecordLine.getBytes());
									bw.flush();
								} finally {
									bw.close();
								}
								// compressGzipFile receives the full .gts path and reports success
								// as a boolean. Only on success is the plain file deleted and the
								// saved toast shown; on failure the uncompressed file stays in
								// place.
								if (mFileUtils.compressGzipFile(SailGribApp.getAppBasePath()
										+ "/sailgrib" + File.separator + "navygatio"  + "/logbook" + File.separator
										+ gtsObservationRecordFile.getName())) {
									// delete original file
									gtsObservationRecordFile.delete();
									Toast.makeText(getActivity(), getString(R.string.logbook_entry_saved), Toast.LENGTH_SHORT).show();
								}
								else{
									Toast.makeText(getActivity(), getString(R.string.logbook_entry_not_saved), Toast.LENGTH_SHORT).show();
								}
							}
						} catch (FileNotFoundException fne) {
							// File errors are logged, and the database insert below is skipped.
							Log.e(logTag, " " + fne.getMessage());
							writeFailed = true;
						} catch (Exception e) {
						   Log.e(logTag, "" + e.getMessage());
						   writeFailed = true;
						}
            			
						// A new DB_navygatio instance is created for every save.
						database = new DB_navygatio();
						// This runs when the file step succeeded or was skipped. The
						// stored path is the .gts name, not the compressed file.
						if (!writeFailed) database.insert(messageTime,
								gtsObsRecord.getmLatitude(),
								gtsObsRecord.getmLongitude(),
								0.0f,
								"boat.observation",
								navygatioSelectedBoatUid,
								navygatioEventId,
								gtsObsRecord.getUuid(),
								gtsObsRecord.isIs_valid() ? 1 : 0,
								gtsObsRecord.isIs_public() ? 1 : 0,
								integerFormat.format(gtsObsRecord.getTws()) + " " + integerFormat.format(gtsObsRecord.getTwd()) + " " + integerFormat.format(gtsObsRecord.getPressure()) + " " + gtsObsRecord.getCloud_type() + " "
								+ integerFormat.format(gtsObsRecord.getNebulosity()) + " " + gtsObsRecord.isPrecipitation() + " " + integerFormat.format(gtsObsRecord.getSea_temperature()) + " " + integerFormat.format(gtsObsRecord.getAir_temperature()) + " " + gtsObsRecord.getSea_state()
								,
								gtsObservationRecordFile.getAbsolutePath()
								
								);
            			
            			// Closes the soft keyboard
            			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            			// getView() returns the view built in onCreateView, and its window token
            			// identifies whose soft keyboard to hide.
            			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            			
            			showLogBook();
            		}
            	}
            }
       });
		
		
		Button cancelBtn = (Button) v.findViewById(R.id.logbook_observation_fragment_btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Cancel discards the form: picker values are not written anywhere, and only
            	// spinner choices already committed by their listeners remain.
            	showLogBook();
            }
       });

		ImageView closeBtnImage = (ImageView) v.findViewById(R.id.logbook_observation_fragment_close);
		closeBtnImage.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View view) {
	              showLogBook();
	           }
	      });

		return v;
	}
	
	/**
	 * Uses two transactions. The first removes whatever fragment is in
	 * logbook_child_fragment_container; the second adds a new LogBookFragment to
	 * logbook_fragment_container under the tag "HELLO", carrying this fragment's latitude and
	 * longitude. commit() is asynchronous, so the swap takes effect after the calling click
	 * handler returns.
	 */
	private void showLogBook() {
       FragmentManager fm = getFragmentManager();
       FragmentTransaction removeTransaction = fm.beginTransaction();
       Fragment current_child_fragment = fm.findFragmentById(R.id.logbook_child_fragment_container);
       removeTransaction.remove(current_child_fragment).commit();
       
       FragmentTransaction transaction = fm.beginTransaction();
       Fragment mFragment = new LogBookFragment();
       Bundle args = new Bundle();
       args.putDouble("currentLatitude", latitude);
       args.putDouble("currentLongitude", longitude);
       mFragment.setArguments(args);
       transaction.add(R.id.logbook_fragment_container, mFragment, "HELLO");

       transaction.commit();
    }
	
	/**
	 * Maps the cloud spinner index to its 80x60 drawable. The case order must follow
	 * logbook_cloud_type_array (0 is none, 10 is cumulonimbus), and any other index falls back to
	 * the no-cloud image.
	 */
	private void setCloudIcon(int position){
		switch(position){
		
		case 0:
			cloudImageView.setBackgroundResource(R.drawable.cloud_none_80x60);
			break;
		
		case 1:
			cloudImageView.setBackgroundResource(R.drawable.cloud_cirrus_80x60);
			break;
	
		case 2:
			cloudImageView.setBackgroundResource(R.drawable.cloud_cirrocumulus_80x60);
			break;
			
		case 3:
			cloudImageView.setBackgroundResource(R.drawable.cloud_cirrostratus_80x60);
			break;
	
		case 4:
			cloudImageView.setBackgroundResource(R.drawable.cloud_altocumulus_80x60);
			break;
	
		case 5:
			cloudImageView.setBackgroundResource(R.drawable.cloud_altostratus_80x60);
			break;
	
		case 6:
			cloudImageView.setBackgroundResource(R.drawable.cloud_nimbostrtus_80x60);
			break;
			
		case 7:
			cloudImageView.setBackgroundResource(R.drawable.cloud_stratocumulus_80x60);
			break;
			
		case 8:
			cloudImageView.setBackgroundResource(R.drawable.cloud_stratus_80x60);
			break;
	
		case 9:
			cloudImageView.setBackgroundResource(R.drawable.cloud_cumulus_80x60);
			break;
		
		case 10:
			cloudImageView.setBackgroundResource(R.drawable.cloud_cumulonimbus_80x60);
			break;
		default:
			cloudImageView.setBackgroundResource(R.drawable.cloud_none_80x60);
			break;
		
		}
	}
}
