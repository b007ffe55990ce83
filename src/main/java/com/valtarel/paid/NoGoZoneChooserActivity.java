/*
 * Lists the KML files of the no-go zone directory as a multiple-choice list and pre-checks the
 * ones named in the comma-separated "loaded_nogozone_files" preference. The user can change the
 * selection by hand, check all or none, or check the zones whose first polygon lies within radius
 * of the centre passed in the intent extras. Activate saves the checked names back to the
 * preference and finishes with RESULT_OK. Delete moves the checked files into a "back" subfolder,
 * clears the preference and reloads the list. The kmlFiles array, the adapter rows and noGoZones
 * all share one index.
 */
package com.valtarel.paid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.valtarel.util.LocaleHelper;

import java.io.File;
import java.util.ArrayList;

public class NoGoZoneChooserActivity extends ListActivity {
	/**
	 * Row i of the adapter is kmlFiles[i]; the array is replaced after a delete.
	 */
	public String[] kmlFiles;
	public SharedPreferences prefs;
	public String loadedFiles;
	public String kmlDirectory;
	public Context context;
	public ArrayAdapter adapter;
	public double centerLat, centerLon;
	public double radius = 500.0;
	/**
	 * Holds one entry per kmlFiles index, with null for any file that was skipped; it is rebuilt
	 * on each Around Me click.
	 */
	public ArrayList noGoZones;
	@Override
	public void attachBaseContext(Context newBase) {

		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nogozone_chooser);

		Bundle extras = getIntent().getExtras();
		// Bundle.getDouble returns 0.0 when the key is absent.
		centerLat = extras.getDouble("centerLat");
		centerLon = extras.getDouble("centerLon");

		context = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		kmlDirectory = getString(R.string.nogozone_parameters_default_nogozone_kml_directory);
		loadedFiles = prefs.getString("loaded_nogozone_files", "");
		// String.split drops trailing empty strings, so "a.kml,b.kml," yields two names.
		String[] fileslist = loadedFiles.split(",");

		kmlFiles = KmlFileList.getKmlList(kmlDirectory, "alphabetical");
		
		adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_multiple_choice, kmlFiles);
		setListAdapter(adapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Names are matched ignoring case; a saved name that matches no file in the directory is
		// simply ignored.
		for (int i=0; i<kmlFiles.length; i++) {
			getListView().setItemChecked(i, false);
			for (int k=0; k<fileslist.length; k++) 
				if (kmlFiles[i].equalsIgnoreCase(fileslist[k])) {
					getListView().setItemChecked(i, true);
				}
		}

		// Set up click-handlers
		Button activate_ok_button = (Button) findViewById(R.id.buttonActivate);
		Button delete_nogozone_button = (Button) findViewById(R.id.buttonDelete);
		Button cancel_button = (Button) findViewById(R.id.buttonCancel);
		Button arounf_me_button = (Button) findViewById(R.id.buttonAroundMe);
		Button all_button = (Button) findViewById(R.id.buttonAll);
		Button none_button = (Button) findViewById(R.id.buttonNone);

		arounf_me_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				noGoZones = new ArrayList();
				for (int i = 0; i < kmlFiles.length; i++) {
					// Names of three characters or fewer, directories and files of 10 bytes or
					// less get a null placeholder, so that index i still lines up with row i.
					if (kmlFiles[i].length()>3) {
						File file = new File(SailGribApp.getAppBasePath() +  "/" + kmlDirectory + "/" + kmlFiles[i]);
						if (!file.isDirectory() && file.length()>10) {
							NoGoZoneKmlFileReader noGoZoneKmlFileReader = new NoGoZoneKmlFileReader();
							NoGoZone noGoZone = noGoZoneKmlFileReader.getNoGoZone(file);
							noGoZones.add(noGoZone);
							continue;
						}
					}
					noGoZones.add(null);
				}
				if (noGoZones.size() > 0) {
					// Every row is unchecked first, so Around Me replaces the selection rather
					// than adding to it.
					for (int i = 0; i < kmlFiles.length; i++) {
						getListView().setItemChecked(i, false);
						if (noGoZones.get(i) == null)
							continue;
						// Only the first polygon counts. For example, a polygon spanning lat 10 to
						// 12 and lon 20 to 24 gives the centre (11, 22), which is then compared
						// with radius (500.0).
						final NoGoZone.NoGoZonePolygon polygon = ((NoGoZone)noGoZones.get(i)).getPolygons().get(0);
						// Centre of the polygon's bounding box
						double noGoZoneLat = (polygon.getMinLat() + polygon.getMaxLat()) / 2.0;
						double noGoZoneLon = (polygon.getMinLon() + polygon.getMaxLon()) / 2.0;
						double distance = GeoMath.distance(centerLat, centerLon, noGoZoneLat, noGoZoneLon);
						if (distance <= radius) 
							getListView().setItemChecked(i, true);
					}
				}
			}
		});

		all_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (int i = 0; i < kmlFiles.length; i++) 
					getListView().setItemChecked(i, true);
			}
		});

		none_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (int i = 0; i < kmlFiles.length; i++) 
					getListView().setItemChecked(i, false);
			}
		});

		activate_ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadedFiles = "";
				SparseBooleanArray checked = getListView()
						.getCheckedItemPositions();
				// getCheckedItemPositions can hold false entries for rows that were unchecked,
				// hence the valueAt test. Keys ascend, so names are saved in list order, each
				// followed by a comma, as in "a.kml,c.kml,".
				for (int i = 0; i < checked.size(); i++) {
					if (checked.valueAt(i))
						loadedFiles = loadedFiles + getListView().getItemAtPosition(checked.keyAt(i)) + ",";
				}

				// Save the nogozone files list
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("loaded_nogozone_files", loadedFiles);
				// commit writes synchronously, so the preference is stored before finish returns
				// to the caller.
				editor.commit();

				// go back to previous activity
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}
		});	
		
		delete_nogozone_button.setOnClickListener(new View.OnClickListener() {

			@Override 
			public void onClick(View arg0) {
				new AlertDialog.Builder(context)
				.setTitle(getString(R.string.nogozone_chooser_alertDialogDelete_title))
				.setMessage(getString(R.string.nogozone_chooser_alertDialogDelete_message))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SparseBooleanArray checked = getListView()
								.getCheckedItemPositions();

						for (int i = 0; i < checked.size(); i++) {
							if (checked.valueAt(i)) {

								// The list item is the file name string taken from kmlFiles.
								String selectedFileName = (String) getListView().getItemAtPosition(checked.keyAt(i));
								File externalRoot = SailGribApp.getAppBasePath();
								String filepath = externalRoot + "/" + kmlDirectory + "/";
								File from = new File(filepath, selectedFileName);
								// renameTo moves the file rather than deleting it, so a removed
								// zone can still be found in the back folder, which is created on
								// demand.
								File path = new File(externalRoot + "/" + kmlDirectory + "/back");
								if (!path.exists()) {
									path.mkdir();
								}
								if (from.renameTo(new File(externalRoot + "/" + kmlDirectory + "/back", selectedFileName))) {
									Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.nogozone_chooser_message_file_moved), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
									toast.show();

								}
								else {
									Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.nogozone_chooser_message_file_moved_failed), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
									toast.show();
								}

							}
						}

						SharedPreferences.Editor editor = prefs.edit();
						// The whole selection is cleared once after the loop, including names that
						// were checked but not moved.
						editor.putString("loaded_nogozone_files", "");
						editor.commit();

						// Reload the file list and refresh
						kmlFiles = KmlFileList.getKmlList(kmlDirectory, "alphabetical");
						adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_multiple_choice, kmlFiles);
						setListAdapter(adapter);

					}})
					.setNegativeButton(android.R.string.no, null).show();
			}
		});

		cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				// Cancel leaves the saved preference untouched.
				setResult(RESULT_CANCELED, data);
				finish();
			}
		});

	}

	/**
	 * Checking and unchecking rows is handled by the ListView's multiple-choice mode, so no
	 * per-click work is done here.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

	}

}
