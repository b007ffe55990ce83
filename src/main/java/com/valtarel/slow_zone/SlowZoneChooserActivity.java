/*
 * Lets the user choose which slow-zone KML files are active and saves the choice as a
 * comma-separated list of names under the "loaded_slowzone_files" preference. onCreate reads a
 * center position from the intent extras, lists the KML directory alphabetically and pre-checks
 * the rows whose names are already in that preference. Buttons then check all rows, no rows, or
 * the rows whose zone lies within radius of the center. Activate saves the checked names and
 * returns RESULT_OK, Delete moves the checked files into a "back" subfolder, and Cancel returns
 * RESULT_CANCELED. Row positions, kmlFiles indexes and slowZones indexes all match one to one.
 */
package com.valtarel.slow_zone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.KmlFileList;
import com.valtarel.paid.ListActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Multiple-choice list screen whose result tells the caller whether the preference was rewritten
 * (RESULT_OK) or left alone (RESULT_CANCELED).
 */
public class SlowZoneChooserActivity extends ListActivity {
	public static final String TAG = "SlowZoneChooserActivity";

	public Context context;
	public SharedPreferences prefs;
	public String loadedFiles;
	public ArrayAdapter adapter;
	public String kmlDirectory;
	public String[] kmlFiles;
	public double centerLat;
	public double centerLon;
	/**
	 * Upper bound, inclusive, for the distance GeoMath.distance returns from the center to a
	 * zone's midpoint, in that method's units.
	 */
	public double radius = 500.0;
	/**
	 * Filled by the around-me button with exactly one entry per kmlFiles index, null where a file
	 * was skipped, so entry i always describes list row i.
	 */
	public ArrayList slowZones;


	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slowzone_chooser);

		// Get intent extras
		Bundle extras = getIntent().getExtras();
		// Bundle.getDouble returns 0.0 when a key is absent, so a missing extra puts the center at
		// 0,0.
		centerLat = extras.getDouble("centerLat");
		centerLon = extras.getDouble("centerLon");

		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		kmlDirectory = getString(R.string.slowzone_parameters_default_slowzone_kml_directory);
		loadedFiles = prefs.getString("loaded_slowzone_files", "");
		// An empty preference splits to a single empty string, which matches no file. A saved
		// "a.kml,b.kml," splits to two names because split drops trailing empty strings.
		String[] loadedFilesArray = loadedFiles.split(",");
		kmlFiles = KmlFileList.getKmlList(kmlDirectory, "alphabetical");
		adapter = new ArrayAdapter(this, R.layout.simple_list_item_multiple_choice, kmlFiles);
		setListAdapter(adapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// show already loaded files as selected - default to none
		for (int i = 0; i < kmlFiles.length; i++) {
			// Each row is cleared first and then checked if any saved name matches it, ignoring
			// case, so a name saved twice still checks its row only once.
			getListView().setItemChecked(i, false);
			for (int j = 0; j < loadedFilesArray.length; j++) {
				if (kmlFiles[i].equalsIgnoreCase(loadedFilesArray[j])) {
					getListView().setItemChecked(i, true);
				}
			}
		}

		Button activateButton = (Button) findViewById(R.id.buttonActivate);
		Button deleteButton = (Button) findViewById(R.id.buttonDelete);
		Button cancelButton = (Button) findViewById(R.id.buttonCancel);
		Button aroundMeButton = (Button) findViewById(R.id.buttonAroundMe);
		Button allButton = (Button) findViewById(R.id.buttonAll);
		Button noneButton = (Button) findViewById(R.id.buttonNone);

		// Select all zones around the initial position
		aroundMeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				slowZones = new ArrayList();

				// Parse and store slowzones for distance checking
				for (int i = 0; i < kmlFiles.length; i++) {
					// Names of three characters or fewer, directories and files of 10 bytes or
					// less are not parsed. They get a null entry so later indexes stay aligned.
					if (kmlFiles[i].length() > 3) {

						File f = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + kmlFiles[i]);
						if(!f.isDirectory() && f.length() > 10) {
							SlowZoneKmlFileReader slowzoneKmlFileReader = new SlowZoneKmlFileReader();
							SlowZone slowZone = slowzoneKmlFileReader.getSlowZone(f);
							slowZones.add(slowZone);
							continue;
						}
					}
					slowZones.add(null);
				}

				if(kmlFiles.length > 0) {
					for (int i = 0; i < kmlFiles.length; i++) {
						getListView().setItemChecked(i, false);
						try {
							// A null entry, or a zone with no polygons, throws inside this try.
							// The exception is logged and that row stays unchecked.
							SlowZone sz = (SlowZone) slowZones.get(i);

							// Get middle of first polygon as point for distance
							SlowZone.Polygon polygon = sz.getPolygons().get(0);
							// The midpoint of the first polygon's bounding box stands for the
							// whole zone. For example, latitudes from 10 to 12 give 11.
							double lat = (polygon.getMinLat() + polygon.getMaxLat()) / 2;
							double lon = (polygon.getMinLon() + polygon.getMaxLon()) / 2;

							// check for distance
							double distance = GeoMath.distance(centerLat, centerLon, lat, lon);
							if(distance <= radius) {
								getListView().setItemChecked(i, true);
							}
						}
						catch(Exception ex) {
							Log.e(TAG, " " + ex.getMessage());
						}
					}
				}
			}
		});

		// All button
		allButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(kmlFiles.length > 0) {
					for (int i = 0; i < kmlFiles.length; i++) {
						getListView().setItemChecked(i, true);
					}
				}
			}
		});

		// None button
		noneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(kmlFiles.length > 0) {
					for (int i = 0; i < kmlFiles.length; i++) {
						getListView().setItemChecked(i, false);
					}
				}
			}
		});

		// Activate button
		activateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// store files selected in preferences and return
				loadedFiles = "";
				SparseBooleanArray checked = getListView().getCheckedItemPositions();
				// The array can still hold positions that were unchecked with a false value, so
				// only entries whose value is true are saved. Checking rows "a.kml" and "c.kml"
				// gives "a.kml,c.kml,", and the trailing comma is dropped again by the split in
				// onCreate.
				for (int i = 0; i < checked.size(); i++) {
					// Item position in adapter
					if (checked.valueAt(i)) {
						loadedFiles = loadedFiles + getListView().getItemAtPosition(checked.keyAt(i)) + ",";
					}
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("loaded_slowzone_files", loadedFiles);
				// commit writes synchronously, so the new list is stored before finish returns
				// control to the caller.
				editor.commit();
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Delete button
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ask the user if they want to delete the selected files
				new AlertDialog.Builder(context)
						.setTitle(getString(R.string.slowzone_chooser_alertDialogDelete_title))
						.setMessage(getString(R.string.slowzone_chooser_alertDialogDelete_message))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								//delete (move) all selected files
								SparseBooleanArray checked = getListView().getCheckedItemPositions();
								// Each checked file is moved on its own and gets its own toast, so
								// a failed move does not stop the remaining files.
								for (int i = 0; i < checked.size(); i++) {
									// Item position in adapter
									if (checked.valueAt(i)) {
										String fileName = (String) getListView().getItemAtPosition(checked.keyAt(i));
										File gpxDir = SailGribApp.getAppBasePath();
										String path = gpxDir + "/" + kmlDirectory + "/";
										File fromFile = new File(path, fileName);
										String pathBackup = gpxDir + "/" + kmlDirectory + "/back";
										File backupDir = new File(pathBackup);
										if(!backupDir.exists())
											backupDir.mkdir();
										// move to back directory
										File toFile = new File(pathBackup, fileName);
										// renameTo signals failure by returning false rather than
										// throwing, and that result chooses which toast to show.
										boolean result = fromFile.renameTo(toFile);
										if (result) {
											Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.slowzone_chooser_message_file_moved), Toast.LENGTH_SHORT);
											toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
											toast.show();
										} else {
											Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.slowzone_chooser_message_file_moved_failed), Toast.LENGTH_SHORT);
											toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
											toast.show();
										}
									}
								}

								// clear previous loaded files
								SharedPreferences.Editor editor = prefs.edit();
								// The saved list is cleared as a whole, so files that were loaded
								// but not deleted are also no longer active.
								editor.putString("loaded_slowzone_files", "");
								editor.commit();

								// The directory is listed again and a new adapter is set so the
								// moved files disappear from the list. Row positions then follow
								// the new kmlFiles array.
								kmlFiles = KmlFileList.getKmlList(kmlDirectory, "alphabetical");

								adapter = new ArrayAdapter(context, R.layout.simple_list_item_multiple_choice, kmlFiles);
								setListAdapter(adapter);
							}
						})
						.setNegativeButton(android.R.string.no, null).show();
			}
		});


		// Cancel button
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Cancel leaves the preference as it was, so any checks made on this screen are
				// discarded.
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

	}

	// When the user clicks on an item in the list
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
	}

	/**
	 * Returns the same TAG value this class uses for its own log entries.
	 */
	public static String getTag() {
		return TAG;
	}

	}
