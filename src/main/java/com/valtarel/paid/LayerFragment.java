/*
 * Dialog panel for choosing the map layer and toggling which forecast parameters are drawn, backed
 * by the default SharedPreferences. onCreateView restores the saved layer and checkbox states,
 * wires listeners that write each change back immediately through one shared editor, and shows a
 * checkbox only when the loaded data contains the matching record type. The close button restores
 * the host activity's floating buttons and spinner, then removes the fragment from its container.
 * MainActivity is told that the panel closed only when the view is destroyed outside a
 * configuration change.
 */
package com.valtarel.paid;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brinotor.android.nms.BrinotorMobileServices;

import java.util.ArrayList;

public class LayerFragment extends DialogFragment  {
	public RadioGroup layerGroup;
	public Context context;
	public SharedPreferences prefs;
	public View rootView;
	final public static String TAG = LayerFragment.class.getSimpleName();
	public SharedPreferences.Editor prefsEditor;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
       
        // The application context is used for preferences, so they stay reachable even if the host
        // activity changes.
        context = SailGribApp.getAppContext(); 
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// One editor is created here and reused by every listener below; each listener commits
		// right after writing.
		prefsEditor = prefs.edit();
			
		rootView = inflater.inflate(R.layout.layer_fragment, null);
		// The layer radio buttons are addressed by child position, so the stored index relies on
		// the order of the children in the layout.
		layerGroup= (RadioGroup) rootView.findViewById(R.id.radioLayer);
		
		// which map layer is selected ?
		int mapLayerIndex = prefs.getInt("map_layer_index", 0);
		((RadioButton) layerGroup.getChildAt(mapLayerIndex)).setChecked(true);
		
		// Persists the selection as its child index, both as an int and as its string form under a
		// second key.
		layerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener () {
			public void onCheckedChanged(RadioGroup group, int radioButtonID) {
				RadioButton rb = (RadioButton) group.findViewById(radioButtonID);
				// The index is taken from the currently checked button rather than from
				// radioButtonID, so it reflects the state after the change.
				int checkedID = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
				// Guards against the callback fired while clearing a selection, when no button is
				// found for the id.
				if (rb!=null && radioButtonID>-1) {
					// Choosing the child at index 4 also sets a flag asking for an alert dialog to
					// be shown.
					if (checkedID == 4) {
						// display alert window
						prefsEditor.putBoolean("show_noaa_no_longer_available_dialog", true);
						prefsEditor.commit();
					}
					// Example: checking the third child stores 2 under map_layer_index and "2"
					// under map_style.
					prefsEditor.putInt("map_layer_index", checkedID);
					prefsEditor.putString("map_style", String.valueOf(checkedID));
					prefsEditor.commit();
				}
			} 
		});

        // Hide Brinotor layer if no Brinotor provisioning

        if (!BrinotorMobileServices.isBrinotorUserLoggedIn() || (Integer.parseInt(prefs.getString("sailgrib_free_paid", Integer.toString(SailGribApp.getVersion()))) == 0 && !prefs.getBoolean("isPremium", false))) {
            ((RadioButton) layerGroup.getChildAt(8)).setVisibility(View.GONE);
            // Child 8 is hidden when the user is not logged in to the mobile services, or when the
            // stored free/paid value parses to 0 and isPremium is false; otherwise it is shown.
            // Child 9's label then gets "$1" replaced by a newline plus the stored geogarage_layer
            // name, or by nothing when that name is empty.
            Log.d(TAG, "User not connected - hiding SonarChart radio button");
        } else {
            ((RadioButton) layerGroup.getChildAt(8)).setVisibility(View.VISIBLE);
        }

		((RadioButton) layerGroup.getChildAt(9)).setText(getString(R.string.layer_radio_geogarage).replace("$1", (prefs.getString("geogarage_layer","").length()>0 ? "\n" +prefs.getString("geogarage_layer","") : "")));
		
		// Get which data to display
		boolean displayWind = prefs.getBoolean("display_wind",true);
		// Wind, pressure, precipitation and cloud cover default to shown when never set.
		boolean displayPressure = prefs.getBoolean("display_pressure",true);
		boolean displayRain = prefs.getBoolean("display_precipitation",true);
		boolean displayClouds = prefs.getBoolean("display_cloud_cover",true);

		// Air temperature, CAPE, solar radiation and hgt500 default to hidden.
		boolean displayAirTemperature = prefs.getBoolean("display_air_temperature",false);
		boolean displayCape = prefs.getBoolean("display_cape",false);
		boolean displaySolarRadiation = prefs.getBoolean("display_solar_radiation",false);
		boolean displayHgt500 = prefs.getBoolean("display_hgt500",false);

		boolean displayWave = prefs.getBoolean("display_wave_height",true);
		boolean displayWaveDirection = prefs.getBoolean("display_wave_direction",true);
		boolean displayCurrent = prefs.getBoolean("display_current",false);
		// Read once at creation; the close handler below uses this captured value, not a fresh
		// read.
		boolean gribLoaded = prefs.getBoolean("grib_loaded", false);
		
		// close button
		ImageView closeButton = (ImageView) rootView.findViewById(R.id.imageView_close);
		closeButton.setOnClickListener (new OnClickListener(){
			// close the grib list
			public void onClick(View v) {
				
				// Views are looked up in the host activity at click time; any of them may be
				// absent, hence the null checks below.
				Spinner windSpinner = (Spinner) getActivity().findViewById(R.id.spinner);
				FloatingActionButton nextGribFabButton =(FloatingActionButton)getActivity().findViewById(R.id.fab_next);
				FloatingActionButton openGriblistFabButton =(FloatingActionButton)getActivity().findViewById(R.id.fab_meteogram);
				FloatingActionButton gribActionFabButton = (FloatingActionButton)getActivity().findViewById(R.id.fab_action);
				FloatingActionButton layerFabButton =(FloatingActionButton)getActivity().findViewById(R.id.fab_layer);
				FloatingActionButton myLocationFabButton =(FloatingActionButton)getActivity().findViewById(R.id.fab_mylocation);		
				FloatingActionButton routeActionFabButton =(FloatingActionButton)getActivity().findViewById(R.id.fab_action);
				FloatingActionButton panelFabButton =(FloatingActionButton)getActivity().findViewById(R.id.fab_panel);
				RadioGroup routingsRadioGroup = (RadioGroup) getActivity().findViewById(R.id.radioGroupRoutings);

				
				// The layer, location and action buttons come back whatever the data state.
				if (layerFabButton!=null) layerFabButton.setVisibility(View.VISIBLE);
				if (myLocationFabButton!=null) myLocationFabButton.setVisibility(View.VISIBLE);
				if (routeActionFabButton!=null) routeActionFabButton.setVisibility(View.VISIBLE);
					
				
				// With data loaded, the grib controls reappear and the action button is drawn
				// small in the accent color; without it they are hidden and the action button is
				// drawn full size in red.
				if (gribLoaded) {
					if (windSpinner!=null) windSpinner.setVisibility(View.VISIBLE);
					if (nextGribFabButton!=null) nextGribFabButton.setVisibility(View.VISIBLE);
					if (openGriblistFabButton!=null) openGriblistFabButton.setVisibility(View.VISIBLE);
					if (gribActionFabButton!=null) {
						gribActionFabButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));		
						gribActionFabButton.setSize(FloatingActionButton.SIZE_MINI);

					}
				}
				else {
					if (windSpinner!=null) windSpinner.setVisibility(View.GONE);
					if (nextGribFabButton!=null) nextGribFabButton.setVisibility(View.GONE);
					if (openGriblistFabButton!=null) openGriblistFabButton.setVisibility(View.GONE);
					if (gribActionFabButton!=null) {
						gribActionFabButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorRedButton)));
						gribActionFabButton.setSize(FloatingActionButton.SIZE_NORMAL);

					}
				}
				
				// The panel button is only shown again when the NMEA service flag is set.
				if (getPrefs(LayerFragment.this).getBoolean("nmea_service_started", false)) {
							if (panelFabButton!=null) {
								panelFabButton.setVisibility(View.VISIBLE);
							}
						}

				// The routings group is shown only when the stored list of loaded routing files is
				// longer than four characters.
				if (getPrefs(LayerFragment.this).getString("loaded_routing_files", "").length()>4) {
						if (routingsRadioGroup!=null) routingsRadioGroup.setVisibility(View.VISIBLE);
				}

				// The fragment removed is whatever occupies layer_fragment_container, so this
				// panel must have been added to that container for the removal to work.
				FragmentManager fm = getFragmentManager();
				Fragment fragment = (fm.findFragmentById(R.id.layer_fragment_container));
				fm.beginTransaction().remove(fragment).commit();
			}});
		
		// What data to display
		CheckBox displayWindCheckBox = (CheckBox) rootView.findViewById(R.id.cb_display_wind);
		displayWindCheckBox.setChecked(displayWind);
		// Each checkbox writes its key as soon as it is toggled, with no separate confirm step.
		displayWindCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("display_wind", isChecked);
				prefsEditor.commit();
			}
		});
		
		CheckBox displayPressureCheckBox = (CheckBox) rootView.findViewById(R.id.cb_display_pressure);
		displayPressureCheckBox.setChecked(displayPressure);
		displayPressureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("display_pressure", isChecked);
				prefsEditor.commit();
			}
		});

		CheckBox displayRainCheckBox = (CheckBox) rootView.findViewById(R.id.cb_display_precipitation);
		displayRainCheckBox.setChecked(displayRain);
		displayRainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("display_precipitation", isChecked);
				prefsEditor.commit();
			}
		});

		CheckBox displayCloudCoverCheckBox = (CheckBox) rootView.findViewById(R.id.cb_display_cloud_cover);
		displayCloudCoverCheckBox.setChecked(displayClouds);
		displayCloudCoverCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("display_cloud_cover", isChecked);
				prefsEditor.commit();
			}
		});
		
		CheckBox displayAirTemperatureCheckBox = (CheckBox) rootView.findViewById(R.id.cb_display_air_temperature);
		displayAirTemperatureCheckBox.setChecked(displayAirTemperature);
		displayAirTemperatureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("display_air_temperature", isChecked);
				prefsEditor.commit();
			}
		});
		
		
		CheckBox displayCapeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_display_cape);
		displayCapeCheckBox.setChecked(displayCape);
		displayCapeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("display_cape", isChecked);
				prefsEditor.commit();
			}
		});
		
		CheckBox displayHgt500CheckBox = (CheckBox) rootView.findViewById(R.id.cb_display_hgt500);
		displayHgt500CheckBox.setChecked(displayHgt500);
		displayHgt500CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("display_hgt500", isChecked);
				prefsEditor.commit();
			}
		});
		
		CheckBox displaySolarRadiationCheckBox = (CheckBox) rootView.findViewById(R.id.cb_display_solar_radiation);
		displaySolarRadiationCheckBox.setChecked(displaySolarRadiation);
		displaySolarRadiationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("display_solar_radiation", isChecked);
				prefsEditor.commit();
			}
		});

		CheckBox displayWaveCheckBox = (CheckBox) rootView.findViewById(R.id.cb_display_wave_height);
		displayWaveCheckBox.setChecked(displayWave);
		displayWaveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("display_wave_height", isChecked);
				prefsEditor.commit();
			}
		});
		
		CheckBox displayWaveDirectionCheckBox = (CheckBox) rootView.findViewById(R.id.cb_display_wave_direction);
		displayWaveDirectionCheckBox.setChecked(displayWaveDirection);
		displayWaveDirectionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("display_wave_direction", isChecked);
				prefsEditor.commit();
			}
		});
		
		CheckBox displayCurrentCheckBox = (CheckBox) rootView.findViewById(R.id.cb_display_current);
		displayCurrentCheckBox.setChecked(displayCurrent);
		displayCurrentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefsEditor.putBoolean("display_current", isChecked);
				prefsEditor.commit();
			}
		});
		
		// Reads the record types present in the loaded data; each type found decides one
		// checkbox's visibility below.
		DB_wind gribFile = new DB_wind(false);
		ArrayList<String> al = gribFile.getRecordTypes();
		
		
		// Every checkbox starts hidden so that only those matched by a record type are shown.
		displayWindCheckBox.setVisibility(View.GONE);
		displayPressureCheckBox.setVisibility(View.GONE);
		displayCloudCoverCheckBox.setVisibility(View.GONE);
		displayRainCheckBox.setVisibility(View.GONE);
		displayAirTemperatureCheckBox.setVisibility(View.GONE);
		displayCapeCheckBox.setVisibility(View.GONE);
		displayHgt500CheckBox.setVisibility(View.GONE);
		displayWaveCheckBox.setVisibility(View.GONE);
		displayWaveDirectionCheckBox.setVisibility(View.GONE);
		displayCurrentCheckBox.setVisibility(View.GONE);
		displaySolarRadiationCheckBox.setVisibility(View.GONE);
		
		// The parameter list and its divider appear only when data is flagged as loaded and the
		// record-type list is not null.
		if (gribLoaded) { 
			if (al != null) {
				rootView.findViewById(R.id.v_divider).setVisibility(View.VISIBLE);
				((ScrollView) rootView.findViewById(R.id.sv_display_parameter)).setVisibility(View.VISIBLE);
				// A non-null but empty list leaves the list area visible with every checkbox
				// hidden.
				if (al.size()>0) {
					for (String recordType : al) {
						// Matching ignores case, and each type reveals at most one checkbox;
						// unmatched types are skipped.
						if (recordType.equalsIgnoreCase("UGRD"))  displayWindCheckBox.setVisibility(View.VISIBLE);
				    	else if (recordType.equalsIgnoreCase("PRMSL"))  displayPressureCheckBox.setVisibility(View.VISIBLE);
				    	else if (recordType.equalsIgnoreCase("TCDC"))  displayCloudCoverCheckBox.setVisibility(View.VISIBLE);
				    	else if (recordType.equalsIgnoreCase("APCP"))  displayRainCheckBox.setVisibility(View.VISIBLE);
				    	else if (recordType.equalsIgnoreCase("TMP"))  displayAirTemperatureCheckBox.setVisibility(View.VISIBLE);
				    	else if (recordType.equalsIgnoreCase("CAPE"))  displayCapeCheckBox.setVisibility(View.VISIBLE);
				    	else if (recordType.equalsIgnoreCase("HGT"))  displayHgt500CheckBox.setVisibility(View.VISIBLE);
				    	else if (recordType.equalsIgnoreCase("HTSGW"))  displayWaveCheckBox.setVisibility(View.VISIBLE);
				    	else if (recordType.equalsIgnoreCase("WVDIR"))  displayWaveDirectionCheckBox.setVisibility(View.VISIBLE);
						else if (recordType.equalsIgnoreCase("UOGRD"))  displayCurrentCheckBox.setVisibility(View.VISIBLE);
						else if (recordType.equalsIgnoreCase("DSWRF"))  displaySolarRadiationCheckBox.setVisibility(View.VISIBLE);
				    }	
				}
			}
			else {
				// Without a record list, the divider and the scrolling checkbox area are hidden.
				rootView.findViewById(R.id.v_divider).setVisibility(View.GONE);
				((ScrollView) rootView.findViewById(R.id.sv_display_parameter)).setVisibility(View.GONE);
			}
	    }
		else {
			rootView.findViewById(R.id.v_divider).setVisibility(View.GONE);
			((ScrollView) rootView.findViewById(R.id.sv_display_parameter)).setVisibility(View.GONE);
		}
		return rootView;
	}
	
	@Override
	public void onDestroyView(){
	    super.onDestroyView();
	    
	    // Skipped during configuration changes such as rotation, so the activity is only notified
	    // when the panel is really closed.
	    if ( getActivity() instanceof MainActivity && !getActivity().isChangingConfigurations() )
	    	((MainActivity) getActivity()).onLayerPanelClosed();
	}

	/**
	 * Returns the preferences set in onCreateView, so the result is null before the view has been
	 * created.
	 */
	public static SharedPreferences getPrefs(LayerFragment layerFragment) {
		return layerFragment.prefs;
	}

	public static SharedPreferences.Editor getEditor(LayerFragment layerFragment) {
		return layerFragment.prefsEditor;
	}

	/**
	 * Checking the default button fires the group listener above, which stores the new index;
	 * layerGroup must already exist, so this works only after onCreateView.
	 */
	public void setToDefaultlayer() {
		RadioButton defaultLayer = (RadioButton) layerGroup.findViewById(R.id.default_layer);
		defaultLayer.setChecked(true);
		
	}
	
}
