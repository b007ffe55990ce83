/*
 * Lets the user pick one of the loaded no-go zone KML files, see and rename its zone, open a point
 * editor for its first polygon, move the file to a backup folder, or cancel. onCreate reads the
 * comma-separated file list from preferences and keeps only entries that point to a real file. It
 * fills the spinner with those names and parses each file into zones. Choosing a spinner item, or
 * returning to the activity, rereads the selected file through reloadZone, which replaces
 * currentZone and rebinds the point list. Save and a successful move finish with RESULT_OK; cancel
 * and a failed move finish with RESULT_CANCELED.
 */
package com.valtarel.paid;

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

import com.valtarel.paid.NoGoZone.NoGoZoneCoordinate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class NoGoZoneEditActivity extends BaseActivity
{
	private Context context = this;
	private SharedPreferences preferences;
	private String loadedFilesPref;
	private Spinner zoneSpinner;
	private String selectedFileName;
	private String[] fileNames;
	private String[] loadedFileNames;
	/**
	 * Entries of the saved list that passed the checks; rebuilt the same way after a file is
	 * moved.
	 */
	private ArrayList validFileNames;
	/**
	 * Zones parsed from fileNames in the same order, so one spinner position indexes both.
	 */
	private ArrayList zones;
	/**
	 * Zone being edited. reloadZone swaps in a freshly parsed copy, so renaming and saving act on
	 * that copy rather than on the entry in zones.
	 */
	private NoGoZone currentZone;
	private PointArrayAdapter pointAdapter;
	private ListView pointList;
	private String kmlDirectory;
	private ArrayAdapter spinnerAdapter;
	public static final String TAG = "NoGoZoneEditActivity";
	private EditText zoneNameEdit;
	private Logger log = Logger.getLogger(NoGoZoneEditActivity.class);
	/**
	 * Read once in onCreate. "dms" and "dd" pick those formats; any other value falls back to
	 * degrees and decimal minutes.
	 */
	private String coordinateUnit;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nogozone_editor);

		// directory of the KML files
		kmlDirectory = getString(R.string.nogozone_parameters_default_nogozone_kml_directory);
		// get the preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		coordinateUnit = preferences.getString("unit_coordinates", "ddm");
		// Keeps the keyboard closed at start even though the name field can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		zoneNameEdit = (EditText) findViewById(R.id.editTextNoGoZoneName);
		zoneSpinner = (Spinner) findViewById(R.id.spinnerNoGoZone);
		// String files list
		loadedFilesPref = preferences.getString("loaded_nogozone_files", "");
		// String files list to array
		loadedFileNames = loadedFilesPref.split(",");
		// remove invalid kml files
		validFileNames = new ArrayList();
		for (int i = 0; i < loadedFileNames.length; i++)
		{
			// Names of three characters or fewer are skipped. An empty preference splits to a
			// single "" and ends up here.
			if (loadedFileNames[i].length() > 3)
			{
				File tmp = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + loadedFileNames[i]);
				// File.length() is 0 for a missing file, so names whose file is gone are dropped
				// too.
				if (tmp.isDirectory() || tmp.length() <= 10)
				{
					// skip invalid file
				}
				else
				{
					validFileNames.add(loadedFileNames[i]);
				}
			}
		}

		if (validFileNames.size() == 0)
		{
			// finish() only asks for the activity to close. The rest of onCreate still runs, with
			// empty arrays.
			finish();
		}

		// copy the valid file names into an array
		fileNames = new String[validFileNames.size()];
		validFileNames.toArray(fileNames);

		// Spinner positions map directly to indexes in fileNames.
		spinnerAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_route, fileNames);
		zoneSpinner.setAdapter(spinnerAdapter);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// load zone from KML files
		zones = new ArrayList();
		for (int i = 0; i < fileNames.length; i++)
		{
			if (fileNames[i].length() > 3)
			{
				File tmp = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + fileNames[i]);
				if (tmp.isDirectory() || tmp.length() <= 10)
				{
					// skip invalid file
				}
				else
				{
					// new KML files reader
					NoGoZoneKmlFileReader myReader = new NoGoZoneKmlFileReader();
					// After the loop currentZone holds the last file's zone until a spinner
					// selection replaces it.
					currentZone = myReader.getNoGoZone(tmp);
					zones.add(currentZone);
				}
			}
		}

		// spinner zone's listener
		zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			// The spinner also reports its initial selection, so the first file is loaded without
			// a tap.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					currentZone = (NoGoZone) zones.get(position);
					selectedFileName = fileNames[zoneSpinner.getSelectedItemPosition()];
					// Rereads the file from disk, so point changes saved by the point editor show
					// up here.
					reloadZone(zoneSpinner.getSelectedItemPosition());
				}
				catch (Exception e)
				{
					Log.e(TAG, e.getMessage());
					log.error(TAG + " " + e.getMessage());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		final Button buttonOk = (Button) findViewById(R.id.buttonActivate);
		final Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
		final Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

		buttonOk.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Strips a lowercase ".kml" suffix, so "Reef.kml" becomes "Reef". The file name on
				// disk is not changed, only the zone's name.
				String gribName = zoneNameEdit.getText().toString();
				if (gribName.endsWith(".kml"))
				{
					// cut basename
					gribName = gribName.substring(0, (gribName.length() - 4));
					// show basename in TextView
					zoneNameEdit.setText(gribName);
					// set zone name
					currentZone.setZoneName(gribName);
				}

				// set zone name
				currentZone.setZoneName(zoneNameEdit.getText().toString());
				// connect to KML writer
				File destFile = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + selectedFileName);

				// A failed write is logged and shown, and the activity stays open without a result.
				try
				{
					// Writes to the same path the zone was read from, selectedFileName inside the
					// KML directory.
					NoGoZoneKmlFileWriter.writeKmlNoGoZoneFile(currentZone, destFile);
				}
				catch (IOException e)
				{
					Log.e(TAG, "IOException: " + e.getMessage(), e);
					log.error("MyNoGoZoneEditActivity onCreate ExcIOExceptioneption: " + e.getMessage());
					// String.valueOf turns a null message into "null" so the toast still has text.
					Toast.makeText(getApplicationContext(), String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
					return;
				}

				// RESULT_OK tells the caller that zone data changed.
				Intent myIntent = new Intent();
				// something changed
				setResult(RESULT_OK, myIntent);
				finish();
			}
		});

		buttonDelete.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The file is moved into a "back" subfolder of the KML directory rather than
				// deleted, and only after the user confirms.
				new AlertDialog.Builder(context).setTitle(getString(R.string.nogozone_editor_alertDialogDeleteNoGoZone_title))
						.setMessage(getString(R.string.nogozone_editor_alertDialogDeleteNoGoZone_message_1) + selectedFileName
								+ getString(R.string.nogozone_editor_alertDialogDeleteNoGoZone_message_2))
						.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// yes : move the file to the backup directory
								String sdpath = SailGribApp.getAppBasePath() + "/";
								File myKmlRepertory = new File(sdpath + kmlDirectory + "/");
								File from = new File(myKmlRepertory, selectedFileName);

								String backupDir = SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/back";

								File to = new File(backupDir);

								if (!to.exists())
								{
									// mkdir creates only the last level of the path, so the KML
									// directory itself must already exist.
									to.mkdir();
								}

								to = new File(backupDir, selectedFileName);
								// renameTo reports failure by returning false. The preference list
								// is only rewritten when the move succeeds.
								if (from.renameTo(to))
								{
									// remove file name from list
									List<String> list = new ArrayList<String>(Arrays.asList(fileNames));
									for (int i = 0; i < list.size(); i++)
									{
										// Names are matched without regard to case.
										if (list.get(i).equalsIgnoreCase(selectedFileName))
										{
											list.remove(i);
										}
									}
									// save file list in preference
									loadedFilesPref = "";
									// Rebuilds the list as names each followed by a comma, e.g.
									// ["A.kml","B.kml"] gives "A.kml,B.kml,". The trailing comma
									// is harmless because split drops trailing empty strings.
									for (int i = 0; i < list.size(); i++)
									{
										loadedFilesPref += list.get(i) + ",";
									}
									// save
									SharedPreferences.Editor editor = preferences.edit();
									editor.putString("loaded_nogozone_files", loadedFilesPref);
									// commit writes synchronously, so reading the preference back
									// just below sees the new value.
									editor.commit();
									// reloaded file list after it was changed
									// get the list of no-go zone files
									loadedFilesPref = preferences.getString("loaded_nogozone_files", "");
									loadedFileNames = loadedFilesPref.split(",");
									// split again and remove KML files that no longer exist
									loadedFileNames = loadedFilesPref.split(",");
									validFileNames = new ArrayList();
									// Same filter as in onCreate: short names, directories and
									// files of 10 bytes or less are dropped.
									for (int i = 0; i < loadedFileNames.length; i++)
									{
										if (loadedFileNames[i].length() > 3)
										{
											File tmp = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + loadedFileNames[i]);
											if (tmp.isDirectory() || tmp.length() <= 10)
											{
												// skip invalid file
											}
											else
											{
												validFileNames.add(loadedFileNames[i]);
											}
										}
									}

									if (validFileNames.size() == 0)
									{
										finish();
									}
									// copy the valid file names into an array
									fileNames = new String[validFileNames.size()];
									validFileNames.toArray(fileNames);
									// set the spinner adapter with new files list
									spinnerAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item_route, fileNames);
									zoneSpinner.setAdapter(spinnerAdapter);
									// remove current deleted
									zones.remove(currentZone);

									// display message deleted
									Toast toast = Toast.makeText(getApplicationContext(),
											getString(R.string.nogozone_editor_message_file_moved_1) + selectedFileName
													+ getString(R.string.nogozone_editor_message_file_moved_2), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
									toast.show();
									Intent myIntent = new Intent();
									// something changed
									setResult(RESULT_OK, myIntent);
									finish();
								}
								else
								{
									// problem backup file
									// display failure message
									Toast toast = Toast.makeText(getApplicationContext(),
											getString(R.string.nogozone_editor_message_file_failed_moved_1) + selectedFileName
													+ getString(R.string.nogozone_editor_message_file_failed_moved_2), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
									toast.show();
									Intent myIntent = new Intent();
									// RESULT_CANCELED tells the caller that nothing changed on
									// disk.
									setResult(RESULT_CANCELED, myIntent);
									finish();
								}
							}
						}).setNegativeButton(android.R.string.no, null).show();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent myIntent = new Intent();
				setResult(RESULT_CANCELED, myIntent);
				finish();
			}
		});

	}

	/**
	 * Rereads fileNames[pos] from disk into currentZone, binds the first polygon's points to the
	 * list and copies the zone name into the edit field. A null zone or a zone without polygons
	 * returns early and leaves the previous list and name in place. An invalid pos, such as -1 for
	 * no selection, throws; both callers catch that.
	 */
	public final void reloadZone(int pos)
	{
		File tmp = new File(SailGribApp.getAppBasePath() + "/" + kmlDirectory + "/" + fileNames[pos]);
		// new KML files reader
		NoGoZoneKmlFileReader myReader = new NoGoZoneKmlFileReader();
		// load the selected zone
		currentZone = myReader.getNoGoZone(tmp);

		if (currentZone == null)
		{
			return;
		}

		if (currentZone.getPolygons().size() == 0)
		{
			// zone empty
			return;
		}

		// Only the first polygon is listed and editable; any other polygons are not shown.
		pointList = (ListView) findViewById(R.id.listViewPoint);
		// Reloaded points
		final List polygon1Pt = currentZone.getPolygons().get(0).getPoints();
		// The adapter wraps the polygon's own point list. Its layout argument is not used, because
		// the adapter always passes its own row layout.
		pointAdapter = new PointArrayAdapter(this, R.layout.row_layout_waypoint, polygon1Pt);
		pointList.setAdapter(pointAdapter);
		// Edit point detail
		pointList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id)
			{
				Intent myIntent;
				if (coordinateUnit.equals("dms"))
				{
					myIntent = new Intent(childView.getContext(), NoGoZonePointEditActivityDMS.class);
				}
				else if (coordinateUnit.equals("dd"))
				{
					myIntent = new Intent(childView.getContext(), NoGoZonePointEditActivityDD.class);
				}
				else
				{
					myIntent = new Intent(childView.getContext(), NoGoZonePointEditActivityDDM.class);
				}

				myIntent.putExtra("kmlFileName", selectedFileName);
				// the last point of the polygon repeats the first one
				int myId = position;
				// Example: with 5 points where point 4 repeats point 0, tapping row 4 sends
				// pointId 0, so both copies are edited as one point.
				if (position == (polygon1Pt.size() - 1))
				{
					// edit the first point instead
					myId = 0;
				}

				// The point editor gets only the file name and index and is not started for a
				// result. onResume reloads the file when it closes.
				myIntent.putExtra("pointId", myId);
				startActivity(myIntent);
			}
		});
		// Overwrites the name field after every reload, so a name typed but not saved is replaced
		// on resume.
		zoneNameEdit.setText(currentZone.getZoneName());
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Runs after onCreate and each time the activity comes back, e.g. from the point editor, so
	 * the list reflects the file on disk.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			// init points list
			if (zoneSpinner.getAdapter().getCount() > 0)
			{
				reloadZone(zoneSpinner.getSelectedItemPosition());
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
			log.error(TAG + " " + e.getMessage());
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Shows one row per coordinate: a label numbered from 1, then latitude and longitude in the
	 * unit chosen by coordinateUnit.
	 */
	public class PointArrayAdapter extends ArrayAdapter<NoGoZoneCoordinate>
	{

		private final Context context;
		private final List points;

		public PointArrayAdapter(Context context, int textViewResourceId, List<NoGoZoneCoordinate> objects)
		{
			// The textViewResourceId argument is ignored; every row uses the point row layout.
			super(context, R.layout.row_layout_nogozone_point, objects);
			this.context = context;
			this.points = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.row_layout_nogozone_point, parent, false);
			TextView pointName = (TextView) rowView.findViewById(R.id.ptName);
			TextView pointLatitude = (TextView) rowView.findViewById(R.id.ptLat);
			TextView pointLongitude = (TextView) rowView.findViewById(R.id.ptLon);

			// Position 0 is shown with the suffix "_1".
			pointName.setText(getString(R.string.nogozone_editor_text_point) + "_" + Integer.toString(position + 1));
			// pointLatitude
			String latdeg = GeoMath.convertLatitudeDectoDegMin(((NoGoZoneCoordinate) points.get(position)).getLatitude());
			if (coordinateUnit.equals("dd"))
			{
				latdeg = GeoMath.convertLatitudeDectoDec(((NoGoZoneCoordinate) points.get(position)).getLatitude());
			}
			else if (coordinateUnit.equals("dms"))
			{
				latdeg = GeoMath.convertLatitudeDectoDegMinSec(((NoGoZoneCoordinate) points.get(position)).getLatitude());
			}
			pointLatitude.setText(latdeg);
			// pointLongitude
			String longdeg = GeoMath.convertLongitudeDectoDegMin(((NoGoZoneCoordinate) points.get(position)).getLongitude());
			if (coordinateUnit.equals("dd"))
			{
				longdeg = GeoMath.convertLongitudeDectoDec(((NoGoZoneCoordinate) points.get(position)).getLongitude());
			}
			else if (coordinateUnit.equals("dms"))
			{
				longdeg = GeoMath.convertLongitudeDectoDegMinSec(((NoGoZoneCoordinate) points.get(position)).getLongitude());
			}
			pointLongitude.setText(longdeg);

			return rowView;
		}
	}

}
