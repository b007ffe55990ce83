/*
 * Shows an editor for slow zone KML files and saves or removes the file the user picks. onCreate
 * reads the comma-separated list stored under "loaded_slowzone_files", keeps the names of real
 * files in the kml directory, parses them into slowZones and fills the spinner. Picking a file
 * calls loadZone, which rereads that file and fills the point list and the name and efficiency
 * fields. Tapping a point opens a point editor chosen by the coordinate unit, and onResume calls
 * loadZone again so its changes appear. Activate writes the name and efficiency back into the same
 * file, delete moves the file into a "back" subdirectory, and both end the activity with a result.
 */
package com.valtarel.slow_zone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class SlowZoneEditActivity extends BaseActivity {

	public static final String TAG = "SlowZoneEditActivity";
	public Logger logger = Logger.getLogger(SlowZoneEditActivity.class);

	// App preferences
	public SharedPreferences preferences;

	// Activity variables
	public Context context;
	/**
	 * Raw preference value, for example "a.kml,b.kml,"; split drops the trailing empty entry,
	 * giving two names.
	 */
	public String loadedSlowZoneFiles;
	public String[] loadedFiles;
	/**
	 * Names from loadedFiles that passed the length and size checks; fileNames is the same list as
	 * an array, and it backs the spinner.
	 */
	public ArrayList validFiles;
	public String[] fileNames;
	/**
	 * File currently selected; the save, the delete and the point editors all use this name, so
	 * renaming the zone never renames the file.
	 */
	public String kmlFileName;
	public Spinner fileSpinner;
	public ArrayAdapter fileAdapter;

	// Directory holding the slow zone kml files
	public String kmlDirectory;

	public ListView pointList;
	public PointArrayAdapter pointAdapter;
	public EditText nameEdit;
	public EditText efficiencyEdit;

	/**
	 * Zone now shown; onItemSelected takes it from slowZones, but loadZone then replaces it with a
	 * fresh read of the file.
	 */
	public SlowZone slowZone;
	public ArrayList slowZones;

	/**
	 * "dd" or "dms" select those formats; any other value, including the default, is shown and
	 * edited as ddm.
	 */
	public String coordinateUnit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slowzone_editor);

		kmlDirectory = getString(R.string.slowzone_parameters_default_slowzone_kml_directory);
		context = this;

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Get the coordinate unit
		coordinateUnit = preferences.getString("unit_coordinates", "ddm");

		// Hide soft keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		nameEdit = (EditText)findViewById(R.id.editTextSlowZoneName);
		efficiencyEdit = (EditText)findViewById(R.id.editTextSlowZoneEfficiency);

		fileSpinner = (Spinner) findViewById(R.id.spinnerSlowZone);

		// Build the file list
		loadedSlowZoneFiles = preferences.getString("loaded_slowzone_files", "");
		// An empty preference splits into a single empty string, which the length check below
		// rejects.
		loadedFiles = loadedSlowZoneFiles.split(",");

		// put only the real files in an array
		validFiles = new ArrayList();
		for (int i = 0; i < loadedFiles.length; i++) {
			// Names of three characters or fewer are skipped, as is any entry that is a directory
			// or 10 bytes or smaller; File.length returns 0 for a missing file, so missing files
			// drop out too.
			if (loadedFiles[i].length() > 3) {
				File f = new File (SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + loadedFiles[i]);
				if (!f.isDirectory() && f.length() > 10) {
				    validFiles.add(loadedFiles[i]);
				}
			}
		}
		// finish does not return, so the rest of onCreate still runs with an empty array and the
		// activity closes afterwards.
		if (validFiles.size() == 0)
			finish();
		fileNames = new String[validFiles.size()];
		validFiles.toArray(fileNames);

		fileAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_route , fileNames);
		fileSpinner.setAdapter(fileAdapter);

		// Specify the layout to use when the list of choices appears
		fileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Load ALL slow zones in memory
		slowZones = new ArrayList();
		// Every file is parsed up front with the same checks as above, so slowZones normally lines
		// up index by index with the spinner entries.
		for (int i = 0; i < fileNames.length; i++) {
			if (fileNames[i].length() > 3) {
				File f = new File (SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + fileNames[i]);
				if (!f.isDirectory() && f.length() > 10) {
					slowZone = new SlowZoneKmlFileReader().getSlowZone(f);
					slowZones.add(slowZone);
				}
			}
		}

		// When a file is selected, load and show its zone
		fileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> a, View v, int i, long id) {

	        	try{
	        		// The position the listener receives equals the spinner's selected position,
	        		// so kmlFileName and the zone refer to the same file.
	        		slowZone = (SlowZone) slowZones.get(i);
	        		kmlFileName = fileNames[fileSpinner.getSelectedItemPosition()];
	        		loadZone(fileSpinner.getSelectedItemPosition());
	        	}catch (Exception ex){
	        		Log.e(TAG, ex.getMessage());
	        		logger.error(TAG + " " + ex.getMessage());
	        	}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Buttons' handler
		Button activateButton = (Button)findViewById(R.id.buttonActivate);
		Button deleteButton = (Button)findViewById(R.id.buttonDelete);
		Button cancelButton = (Button)findViewById(R.id.buttonCancel);

		activateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// A file that could not be read gives a zone without a polygon, which the writer cannot save.
				if (slowZone == null || slowZone.getPolygons().size() == 0)
					return;

				// Remove .kml in name (important)
				String name = nameEdit.getText().toString();
				// For example "Reef.kml" becomes "Reef"; the zone name changes, but the file still
				// saves under kmlFileName.
				if (name.endsWith(".kml")) {
					name = name.substring(0, name.length() - 4);
					nameEdit.setText(name);
					slowZone.setZoneName(name);
				}

				// Set name and efficiency
				slowZone.setZoneName(nameEdit.getText().toString());
				try {
					// The field holds a percentage, so "85" is stored as 0.85; input such as
					// "85.5" or an empty field throws, and the click then ends without saving.
					slowZone.setPolarEfficiency(Integer.parseInt(efficiencyEdit.getText().toString()) / 100.0);
				} catch (NumberFormatException e) {
					return;
				}

				// Save kml file
				File slowZoneFile = new File (SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFileName);
				try {
					SlowZoneKmlFileWriter.writeKmlSlowZoneFile(slowZone, slowZoneFile);
				} catch (IOException e) {
					Log.e(TAG, "IOException: " + e.getMessage(), e);
					logger.error("MySlowZoneEditActivity onCreate ExcIOExceptioneption: " + e.getMessage());
					Toast.makeText(getApplicationContext(), String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
					return;
				}

				// At the end
				Intent resultIntent = new Intent();
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

		        // The file is moved only when the positive button is pressed; the negative button
		        // has no listener and just closes the dialog.
		        new AlertDialog.Builder(context)
		        .setTitle(getString(R.string.slowzone_editor_alertDialogDeleteSlowZone_title))
		        .setMessage(getString(R.string.slowzone_editor_alertDialogDeleteSlowZone_message_1) + kmlFileName + getString(R.string.slowzone_editor_alertDialogDeleteSlowZone_message_2))
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            @Override
					public void onClick(DialogInterface dialog, int whichButton) {

	            		// We will move the slowZone file into the "back" subdirectory of the kml directory
	            		File sourceFile = new File (SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/", kmlFileName);

	            		// check that the back directory exists, if needed we create it
	            		File backDirectory = new File (SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/back");
	            		// If the directory cannot be created, the rename below returns false and
	            		// the failure branch runs.
	            		if (backDirectory.exists()==false) {
	            			backDirectory.mkdir();
	            		}
	            		// do the move
	            		File targetFile = new File (SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/back", kmlFileName);
	            		// renameTo reports failure by returning false rather than throwing; the
	            		// preference is changed only when the move worked.
	            		if (sourceFile.renameTo(targetFile)) {

	            			// Update the preferences to remove the file from the list of loaded slowZone files
	            			// we turn the array into an Java ArrayList
	            			ArrayList filesToBeLoaded = new ArrayList(Arrays.asList(fileNames));

	            			for(int i=0;i<filesToBeLoaded.size();i++){ // Loop Around the ArrayList
	            			    String curName = (String) filesToBeLoaded.get(i);
	            			    // Matching ignores case, so "Reef.KML" and "reef.kml" count as the
	            			    // same entry.
	            			    if(curName.equalsIgnoreCase(kmlFileName)){
	            			    	filesToBeLoaded.remove(i);
	            			    }
	            			}

	            			// Update the list of slow zone files in the preferences
	            			loadedSlowZoneFiles = "";
	        				// Rebuilds the list in the format onCreate reads, each name followed
	        				// by a comma, for example "a.kml,b.kml,".
	        				for (int i = 0; i < filesToBeLoaded.size(); i++) {
	        					loadedSlowZoneFiles = loadedSlowZoneFiles + (String)filesToBeLoaded.get(i) + ",";
	        				}

	        				// Save and commit all settings in preferences
	            			SharedPreferences.Editor editor = preferences.edit();
	                    	editor.putString("loaded_slowzone_files", loadedSlowZoneFiles);
	                    	// commit writes synchronously, so the read just below sees the new
	                    	// value.
	                    	editor.commit();

	    	        		// Load again list of files
		        			loadedSlowZoneFiles = preferences.getString("loaded_slowzone_files", "");
		        			loadedFiles = loadedSlowZoneFiles.split(",");

		        			loadedFiles = loadedSlowZoneFiles.split(",");

		        			// put only the real files in an array
		        			validFiles = new ArrayList();
		        			// Same filter as in onCreate, applied to the shortened list before the
		        			// spinner gets a new adapter.
		        			for (int i = 0; i < loadedFiles.length; i++) {
		        				if (loadedFiles[i].length() > 3) {
			        				File f = new File (SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + loadedFiles[i]);
		        					if (!f.isDirectory() && f.length() > 10)
			            			    validFiles.add(loadedFiles[i]);
		        				}
		        			}
		        			if (validFiles.size() == 0)
		        				finish();
		        			fileNames = new String[validFiles.size()];
		        			validFiles.toArray(fileNames);

	    		     		fileAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item_route , fileNames);
		        			fileSpinner.setAdapter(fileAdapter);


	    		     		// Remove this zone from the ArrayList
	    		     		slowZones.remove(slowZone);

	            			// Print a message to notify the user
	            	    	Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.slowzone_editor_message_file_moved_1) + kmlFileName + getString(R.string.slowzone_editor_message_file_moved_2), Toast.LENGTH_SHORT);
	            	    	toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
	            	    	toast.show();

							// Now that we have deleted one file, close the editor
	    					Intent resultIntent = new Intent();
	    					setResult(Activity.RESULT_OK, resultIntent);
	    					// Closes the editor even if other files remain, so the caller sees the
	    					// shorter list when it resumes.
	    					finish();
	            		}
	            		else {
	            			// There was a problem with the move
	            	    	Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.slowzone_editor_message_file_failed_moved_1) + kmlFileName + getString(R.string.slowzone_editor_message_file_failed_moved_2), Toast.LENGTH_SHORT);
	            	    	toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
	            	    	toast.show();

	    					Intent resultIntent = new Intent();
	    					// A failed move ends with RESULT_CANCELED and leaves the preference
	    					// list as it was.
	    					setResult(Activity.RESULT_CANCELED, resultIntent);
	    					finish();
	            		}
		        	}
		        })
		        .setNegativeButton(android.R.string.no, null).show();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent resultIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();
			}
		});
	}

	/**
	 * @param position index in a list of slow zone file names
	 */
	private void loadZone(int position){

		// Load slow zone file
		File slowZoneFile = new File (SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + fileNames[position]);
		// Reads the file from disk, not from slowZones, so points saved by a point editor show up
		// when onResume calls this again.
		slowZone = new SlowZoneKmlFileReader().getSlowZone(slowZoneFile);
		if (slowZone == null)
			return;

		// A zone without a polygon leaves the point list and the fields showing whatever they held
		// before.
		if (slowZone.getPolygons().size() ==0)
			return;

		// Fill the point list
		pointList = (ListView)findViewById(R.id.listViewPoint);
		// Only the first polygon's points are listed and editable.
		final List points = slowZone.getPolygons().get(0).getPoints();
		pointAdapter = new PointArrayAdapter(SlowZoneEditActivity.this, R.layout.row_layout_waypoint, points);
		pointList.setAdapter(pointAdapter);

		pointList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

    			Intent intent;
    			// The point editor must match the format the rows are shown in, so the same unit
    			// test as in getView picks the activity.
    			if (coordinateUnit.equals("dms")) {
    				intent = new Intent(view.getContext(),SlowZonePointEditActivityDMS.class);
    			}
    			else if (coordinateUnit.equals("dd")) {
    				intent = new Intent(view.getContext(),SlowZonePointEditActivityDD.class);
    			}
    			else {
    				intent = new Intent(view.getContext(),SlowZonePointEditActivityDDM.class);
    			}
				intent.putExtra("kmlFileName", kmlFileName);
				// if it's the last point, use the ID of the first point
				int pointid = 0;
				// The last entry is treated as the first point: in a list of 5 rows, row 4 sends
				// pointId 0, while rows 0 to 3 send their own index.
				if (position != points.size() - 1) pointid=position;
				intent.putExtra("pointId", pointid);
				startActivity(intent);

		    }
		});

		// Fill the zone variables
		nameEdit.setText(slowZone.getZoneName());
		// The efficiency is shown as a whole number, the same form the activate button parses and
		// divides by 100.
		efficiencyEdit.setText(Integer.toString(slowZone.getPolarEfficiencyInt()));

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
			// An empty spinner skips the reload; any exception from loading the file is logged and
			// the screen is left as it was.
			if (fileSpinner.getAdapter().getCount() > 0)
				loadZone(fileSpinner.getSelectedItemPosition());
		}catch (Exception ex){
        		Log.e(TAG, ex.getMessage());
        		logger.error(TAG + " " + ex.getMessage());
        }

	}

	@Override
	public void onStop() {
		super.onStop();
	}


	/**
	 * Shows each polygon point as a row with a label, a latitude and a longitude, formatted in the
	 * unit chosen in the preferences.
	 */
	public class PointArrayAdapter extends ArrayAdapter<SlowZone.Point2> {
		public final Context context;
		public final List points;

		public PointArrayAdapter(Context context, int textViewResourceId, List<SlowZone.Point2> objects) {
			// The row layout is fixed here; the textViewResourceId argument is not used.
			super(context, R.layout.row_layout_slowzone_point, objects);
			this.context = context;
			this.points = objects;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a new row and does not reuse convertView.
			View rowView = inflater.inflate(R.layout.row_layout_slowzone_point, parent, false);
			TextView txtName = (TextView)rowView.findViewById(R.id.ptName);
			TextView txtLat = (TextView)rowView.findViewById(R.id.ptLat);
			TextView txtLon = (TextView)rowView.findViewById(R.id.ptLon);

			// point name
			txtName.setText(getString(R.string.slowzone_editor_text_point) + "_" +  Integer.toString(position+1));

			// Degrees and decimal minutes is the default format, and dd or dms overwrite it; the
			// variable lat is reused below for the longitude text.
			String lat = GeoMath.convertLatitudeDectoDegMin(((SlowZone.Point2)points.get(position)).getLatitude());
			if (coordinateUnit.equals("dd")) {
				lat = GeoMath.convertLatitudeDectoDec(((SlowZone.Point2)points.get(position)).getLatitude());
			}
			if (coordinateUnit.equals("dms")) {
				lat = GeoMath.convertLatitudeDectoDegMinSec(((SlowZone.Point2)points.get(position)).getLatitude());
			}
			txtLat.setText(lat);

			lat = GeoMath.convertLongitudeDectoDegMin(((SlowZone.Point2)points.get(position)).getLongitude());
			if (coordinateUnit.equals("dd")) {
				lat = GeoMath.convertLongitudeDectoDec(((SlowZone.Point2)points.get(position)).getLongitude());
			}
			if (coordinateUnit.equals("dms")) {
				lat = GeoMath.convertLongitudeDectoDegMinSec(((SlowZone.Point2)points.get(position)).getLongitude());
			}
			txtLon.setText(lat);

			return rowView;
		}
	}

}
