/*
 * Lets the user pick a polar file and a wind range, draws that polar in a PolarView, and keeps
 * every choice in the default SharedPreferences. onCreate fills the polar spinner from PolarList
 * and stores the starting file and its position under "polar_pol" and "polar_pol_id". onStart then
 * hooks listeners to the three spinners, and onResume reads the stored file, fills both wind
 * spinners with its wind speeds and draws it. The listeners write the chosen file and the wind
 * values and positions back, so the next onResume restores them. The disabled flag, set when no
 * polar exists or loading fails, turns all of this off.
 */
package com.valtarel.paid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.apache.log4j.Logger;

public class PolarEditActivity extends BaseActivity {

	public static final String TAG = PolarEditActivity.class.getSimpleName();
	public Context context;
	/**
	 * Names from PolarList.getPolarList; the polar spinner's positions index into this array, and
	 * the listeners read the chosen name from it.
	 */
	public CharSequence[] polarNames;
	public Spinner polarSpinner;
	/**
	 * Starting polar resolved in onCreate; the polar listener uses its own local variable of the
	 * same name.
	 */
	public String selectedPolar;
	/**
	 * Adapter of polarNames for polarSpinner; each wind spinner is given a local adapter built
	 * from the current polar's wind list.
	 */
	public ArrayAdapter windAdapter;
	public Spinner minWindSpinner, maxWindSpinner;
	public SharedPreferences prefs;
	public PolarView polarView;
	public int mode = 0; // mode 0 => polaire .pol, mode 1 => .xls
	
	/**
	 * Set when no polar was found in onCreate or loading failed in onResume; nothing in this class
	 * clears it, so later onStart and onResume calls of this instance skip their work.
	 */
	public boolean disabled;
	
	public Logger log = Logger.getLogger(PolarEditActivity.class);

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.polarview);
        
        
        polarView = (PolarView) findViewById(R.id.polarView);
        polarSpinner = (Spinner) findViewById(R.id.spinnerPolar);
        minWindSpinner = (Spinner) findViewById(R.id.spinnerMinWind);
        maxWindSpinner = (Spinner) findViewById(R.id.spinnerMaxWind);
        
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        disabled = false;
      
        // The list holds .pol files and folders sorted by name; a single placeholder entry means
        // none were found.
        polarNames = PolarList.getPolarList();
	 	if (polarNames[0].toString().equalsIgnoreCase("no polar found")) {
	 		
	 		// build alert message
	 		String msg = getString(R.string.polar_edit_msg_polar_not_found);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.polar_edit_title_polar_not_found));
			builder.setMessage(msg)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Closing the dialog closes the screen, as there is nothing to draw.
			        	   finish();
			           }
			       });
			// show warning message
			builder.show();
	 		disabled = true;

	    }
	    
	    
	    if (!disabled) {
	
			windAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, polarNames);
		    polarSpinner.setAdapter(windAdapter);
		    windAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    
		    // set default polar
		    String defaultPolar = "sunfast3200.pol";
		    // Prefers the file last stored under "polar", falling back on the default name when
		    // nothing is stored.
		    selectedPolar = prefs.getString("polar", defaultPolar);
		    // A folder of sail polars, which the routing also takes, is no file to draw here.
		    if (!selectedPolar.toLowerCase().endsWith(".pol"))
		    	selectedPolar = prefs.getString("polar_pol", defaultPolar);
		    
		    int defaultId;
		    try {
		    	// Resolves the name to a spinner position, falling back first to the default file
		    	// and then to the first entry; for example, a stored "old.pol" that is not listed,
		    	// with no default file listed either, gives position 0 and the first name.
		    	defaultId = windAdapter.getPosition(selectedPolar);
		    	if (defaultId < 0) {
		    		selectedPolar = defaultPolar;
		    		defaultId = windAdapter.getPosition(defaultPolar);
		    	}
		    	if (defaultId < 0) {
		    		selectedPolar = polarNames[0].toString();
		    		defaultId = 0;
		    	}
		    } catch (Exception e) {
		    	// If anything above throws, the default name is stored even when it is not listed,
		    	// in which case getPosition gives -1.
		    	selectedPolar = defaultPolar;
		    	defaultId = windAdapter.getPosition(defaultPolar);
		    }
	 		// Stores the resolved file and position for onResume, which reads them back to load
	 		// the polar and select it.
	 		SharedPreferences.Editor editor = prefs.edit();
	 		editor.putString("polar_pol", selectedPolar);
	 		editor.putString("polar_pol_id", Integer.toString(defaultId));
	 		editor.commit();
	    }
	    
    }
    @Override
	public void onResume() {

		super.onResume();

		// Declared outside the try so the catch can compare the file that failed with the "polar"
		// preference.
		String polarFile = "";

		int minWindId, maxWindId;
		int polarId = 0;
		
		try {
			if (!disabled) {
				
				// These are positions in a wind list, not wind speeds; they may exceed this
				// polar's list, so they are clamped below.
				minWindId = Integer.parseInt(prefs.getString("min_wind_id", "0"));
				maxWindId = Integer.parseInt(prefs.getString("max_wind_id", "5"));
				
				String[] windData = null;
				
				// Mode 0 reads a .pol file through Polar, mode 1 a spreadsheet through PolarExcel,
				// each with its own pair of preference keys.
				if (mode == 0) {
					polarFile = prefs.getString("polar_pol", "a31.pol");
					polarId = Integer.parseInt(prefs.getString("polar_pol_id", "0"));
					windData = Polar.extractWindToStringArray(Polar.readPolar(polarFile));
				} else {
					polarFile = prefs.getString("polar_xls", "a31.xls");
					polarId = Integer.parseInt(prefs.getString("polar_xls_id", "0"));
					windData = PolarExcel.extractWindToStringArray(polarFile);
				}
				
				// The position comes from "polar_pol_id", saved alongside the file name, so the
				// two keys must be written together.
				polarSpinner.setSelection(polarId);
				
				// A one-entry wind list counts as an unreadable polar: the user is warned and
				// nothing is drawn.
				if (windData.length == 1) {
	
					// build alert message
			 		String msg = getString(R.string.polar_edit_text_invalid_polar);
			        AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.polar_edit_title_invalid_polar));
					builder.setMessage(msg)
					       .setPositiveButton(getString(R.string.msg_update_ok), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					           }
					       });
					// show warning message
					builder.show();
	
			    } else {
			    	
		    		// A list of five or fewer speeds sets the maximum to the fourth entry, or the
		    		// last if shorter; a longer list keeps the saved maximum capped at its last
		    		// index, and the minimum is capped at the maximum. For example, 8 speeds with
		    		// saved max 9 and min 8 give max 7 and min 7; 3 speeds give max 2.
		    		if (windData.length <= 5) {
		    			maxWindId = Math.min(windData.length - 1, 3);
		    		}
		    		maxWindId = Math.min(maxWindId, windData.length - 1);
		    		minWindId = Math.min(minWindId, maxWindId);
					
					// One adapter serves both wind spinners, so a position means the same speed in
					// either.
					ArrayAdapter windAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, windData);
				    windAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				    
				    // set default wind values
				    minWindSpinner.setAdapter(windAdapter);
				    minWindSpinner.setSelection(minWindId);
				    maxWindSpinner.setAdapter(windAdapter);
				    maxWindSpinner.setSelection(maxWindId);
				    
				    // Items are parsed as double and truncated to int for drawing, so "12.5" is
				    // drawn as 12.
				    int selectedMinWind = (int) Double.parseDouble((String) minWindSpinner.getSelectedItem());
					int selectedMaxWind =  (int) Double.parseDouble((String) maxWindSpinner.getSelectedItem());
		 	 	    
					polarView.setPolar(polarFile, selectedMinWind, selectedMaxWind, mode);
		    	}	
			}
		} catch (Exception e) {
			
			// Any failure while loading ends here, including a parse error or a null wind list
			// from the readers.
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			log.error("PolarEditActivity InitEditPolarButton Exception: " + e.getMessage());
			
			// restore default polar
		    String defaultPolar = "sunfast3200.pol";
			// Falls back to the default .pol file for the next start; "polar" is reset only when
			// it named the file that failed, so a different choice stored there is kept.
			SharedPreferences.Editor editor = prefs.edit();
			if (polarFile.equals(prefs.getString("polar", "")))
				editor.putString("polar", defaultPolar);
			editor.putString("polar_pol", defaultPolar);
			editor.commit();
			
			// Stops this instance; the spinners keep whatever they showed.
			disabled = true;
		}
	}

	@Override
    public void onStart() {
		super.onStart();
		
		// When disabled was set in onCreate, the polar spinner has no adapter, so no listeners are
		// hooked.
		if (!disabled) {
			
			polarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
		        public void onItemSelected(AdapterView parent, View view, int position, long id) {
		        	
		        	// Takes the name from polarNames by the spinner's current position, the same
		        	// array the adapter was built from.
		        	String selectedPolar = (String) polarNames[polarSpinner.getSelectedItemPosition()];

		        	String[] windData = null;
		        	
		        	// Only names whose last three letters match the mode's extension are loaded;
		        	// anything else, such as a folder, returns before any preference is written.
		        	if (mode == 0 && selectedPolar.substring(selectedPolar.length()-3, selectedPolar.length()).equalsIgnoreCase("pol")) {
				    	SharedPreferences.Editor editor = prefs.edit();
				    	// The polar onResume shows again is no new choice: a folder of sails kept in
				    	// "polar" for the routing stays.
				    	if (!selectedPolar.equals(prefs.getString("polar_pol", "")))
				    		editor.putString("polar", selectedPolar);
				    	editor.putString("polar_pol", selectedPolar);
				    	// Saves the position with the name so onResume can reselect it.
				    	editor.putString("polar_pol_id", String.valueOf(polarSpinner.getSelectedItemPosition()));
				    	editor.commit();
				    	
						windData = Polar.extractWindToStringArray(Polar.readPolar(selectedPolar));
		        	} else if (mode == 1 && selectedPolar.substring(selectedPolar.length()-3, selectedPolar.length()).equalsIgnoreCase("xls")) {
		        		SharedPreferences.Editor editor = prefs.edit();
				    	editor.putString("polar_xls", selectedPolar);
				    	editor.putString("polar_xls_id", String.valueOf(polarSpinner.getSelectedItemPosition()));
				    	editor.commit();
				    	
						windData = PolarExcel.extractWindToStringArray(selectedPolar);
		        	} else {
		        		// not a polar file for the current mode (e.g. a directory)
				    	return;
		        	}
		    		
		    		// The "min_wind" and "max_wind" keys hold wind speeds, the "_id" keys
		    		// positions in the wind list; the wind spinners' listeners write both.
		    		String minWindSaved = prefs.getString("min_wind", "0");
		    		int minWindIdSaved = Integer.parseInt(prefs.getString("min_wind_id", "0"));
		    		String maxWindSaved = prefs.getString("max_wind", "0");
		    		int maxWindIdSaved = Integer.parseInt(prefs.getString("max_wind_id", "5"));
					
				    if (windData.length == 1) {

						// build alert message
						String msg = getString(R.string.polar_edit_text_invalid_polar);
						AlertDialog.Builder builder = new AlertDialog.Builder(PolarEditActivity.this);
						builder.setTitle(getString(R.string.polar_edit_title_invalid_polar));
						builder.setMessage(msg)
							   .setPositiveButton(getString(R.string.msg_update_ok), new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {}
								   });
						// show warning message
						builder.show();			    
			    	} else {
					    	
			    		// Starts from the saved positions, clamped to this polar's wind list.
			    		int minWindId = minWindIdSaved;
			    		int maxWindId = maxWindIdSaved;
			    					    		
			    		// Same clamping as in onResume, applied to the new polar's wind list.
			    		if (windData.length <= 5) {
			    			maxWindId = Math.min(windData.length - 1, 3);
						} 
			    		maxWindId = Math.min(maxWindId, windData.length - 1);
			    		minWindId = Math.min(minWindId, maxWindId);
			    			
						ArrayAdapter windAdapter = new ArrayAdapter(PolarEditActivity.this, android.R.layout.simple_spinner_item, windData);
					    windAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					    // set default wind values
					    minWindSpinner.setAdapter(windAdapter);
					    minWindSpinner.setSelection(minWindId);
					    maxWindSpinner.setAdapter(windAdapter);
					    maxWindSpinner.setSelection(maxWindId);
		 	 	    
					    // Draws with the saved wind speeds rather than the items just selected in
					    // the wind spinners.
					    int minWindSelected = Integer.parseInt(minWindSaved);
						int maxWindSelected =  Integer.parseInt(maxWindSaved);
				    	
						polarView.setPolar(selectedPolar, minWindSelected, maxWindSelected, mode);
			    	}	
		        }
		        
		        public void onNothingSelected(AdapterView parent) {}
		    });

		    minWindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    	
		        public void onItemSelected(AdapterView parent, View view, int position, long id) 
		        {		        	
		    		String selectedPolar = (String) polarNames[polarSpinner.getSelectedItemPosition()];
		    		String selectedMinWind = (String) minWindSpinner.getSelectedItem();
					int selectedMinWindValue = (int) Double.parseDouble((String) minWindSpinner.getSelectedItem());
					// Both values are read from the spinners as they stand now, so either listener
					// compares the full current pair.
					int selectedMaxWindValue =  (int) Double.parseDouble((String) maxWindSpinner.getSelectedItem());
		    		
		    		// A minimum above the maximum moves the minimum spinner to the maximum's
		    		// position; for example, choosing 20 while the maximum shows 15 moves it to
		    		// 15, though the value stored and drawn in this call is still 20.
		    		if (selectedMinWindValue > selectedMaxWindValue) {
		    			minWindSpinner.setSelection(maxWindSpinner.getSelectedItemPosition());
		    		}
		        	
		    		SharedPreferences.Editor editor = prefs.edit();
		    		// The speed feeds the redraw after a polar change; the position refills the
		    		// spinner in onResume.
		    		editor.putString("min_wind", String.valueOf(selectedMinWindValue));
		    		editor.putString("min_wind_id", String.valueOf(minWindSpinner.getSelectedItemPosition()));
		    		editor.commit();
		    		
		    		polarView.setPolar(selectedPolar, selectedMinWindValue, selectedMaxWindValue, mode);
		        }
		        
		        public void onNothingSelected(AdapterView parent) {}
		    });

		    maxWindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		        public void onItemSelected(AdapterView parent, View view, int position, long id) 
		        {		        	
		    		String selectedPolar = (String) polarNames[polarSpinner.getSelectedItemPosition()];
					int selectedMinWindValue = (int) Double.parseDouble((String) minWindSpinner.getSelectedItem());
					int selectedMaxWindValue =  (int) Double.parseDouble((String) maxWindSpinner.getSelectedItem());
					
					// Mirrors the minimum listener: a maximum below the minimum moves the maximum
					// spinner to the minimum's position.
					if (selectedMinWindValue > selectedMaxWindValue) {
						maxWindSpinner.setSelection(minWindSpinner.getSelectedItemPosition());
					}
					
		    		SharedPreferences.Editor editor = prefs.edit();
		    		editor.putString("max_wind", String.valueOf(selectedMaxWindValue));
		    		editor.putString("max_wind_id", String.valueOf(maxWindSpinner.getSelectedItemPosition()));
		    		editor.commit();
		    		
		    		polarView.setPolar(selectedPolar, selectedMinWindValue, selectedMaxWindValue, mode);
		        }

		        public void onNothingSelected(AdapterView parent) {}
		    });
	    
		}
    }
}
