/*
 * Lists the GPX files in the route directory, newest first, and turns a tapped file into a KML
 * route file while a long press offers to delete it. refreshFileList rebuilds two parallel lists,
 * file names and display descriptions, through updateFileList, so a list position indexes both. A
 * tap reads the points and route name with GPXFileReader, builds a Route, and writes it with
 * RouteKmlFileWriter. Success and failure both end in a dialog whose OK button finishes the
 * activity.
 */
package com.valtarel.paid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valtarel.util.LocaleHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;


public class GPXFileListActivity extends ListActivity {

	/**
	 * Holds no trailing slash; the stored file names keep their leading slash, so base plus name
	 * rebuilds the full path.
	 */
	public static final String routeBasePath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/route";
	private static final String logTag = GPXFileListActivity.class.getSimpleName();

	ListView listView;
	public String szSelectedFile = "";
	private List<String> fileNames = new ArrayList<>();

	private String routeDirPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/route";

	/**
	 * @return the routeBasePath
	 */
	public static String getRouteBasePath() {
		return routeBasePath;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
	      // The base context is passed through LocaleHelper.onAttach before the activity uses it.
	      super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	/**
	 * Tell the user that the GPX file could not be imported and close the activity.
	 */
	private void showImportFailedDialog() {
		// Shown when the file has fewer than two readable points or the KML write throws; OK
		// closes the activity.
		new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_gpx_file_failed_to_import)).setMessage(getString(
				R.string.dialog_message_gpx_file_failed_to_import)).setPositiveButton(getString(R.string.msg_update_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				}).show();

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gpxfileslist);

		this.listView = (ListView) findViewById(R.id.list);

		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Names start with a slash, so this rebuilds the absolute path of the pressed
				// file.
				szSelectedFile = getRouteBasePath() + getFileNames().get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(GPXFileListActivity.this);
				// The message shows the name up to its first dot, so "route.v2.gpx" appears as
				// "route".
				builder.setTitle(getString(R.string.file_list_confirm_deletion_title_gpx)).setMessage(
						getString(R.string.file_list_confirm_deletion_message_gpx) + "\n"
								+ getFileNames().get(position).split("\\.")[0])
						.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										File fileSelected = new File(szSelectedFile);
										if (fileSelected.exists()) {
											fileSelected.delete();
										}
										// The list is rebuilt from disk whether or not the delete
										// succeeded.
										refreshFileList();
										listView.invalidateViews();
									}
								}).setNegativeButton(android.R.string.no, null).show();
				// Returning true consumes the long press, so it does not also start an import.
				return true;
			}

		});

		// The preference is parsed as an integer and must hold digits; it defaults to "0" when
		// absent.
		String freePaidSetting = PreferenceManager.getDefaultSharedPreferences(this).getString("sailgrib_free_paid", "0");
		int freePaid = Integer.parseInt(freePaidSetting);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isPremium = prefs.getBoolean("isPremium", false);

		// check if activity is free- or paid-version
		setTitle(getString(R.string.app_name));
		// The premium title is used only when the setting is 0 and the premium flag is set.
		if ((freePaid == 0) && (isPremium)) {
			setTitle(getString(R.string.premium_app_name));
		}
		szSelectedFile = "";

		this.refreshFileList();

	}

	/**
	 * @return the file names relative to the route directory
	 */
	private List<String> getFileNames() {
		return this.fileNames;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Uses the same position as the adapter, which holds because both lists are filled in the
		// same loop.
		szSelectedFile = routeBasePath + this.fileNames.get(position);

		GPXFileReader gpxReader = new GPXFileReader();
		File gpxFile = new File(szSelectedFile);
		List<Location> locationPointList = new ArrayList<Location>();
		locationPointList = gpxReader.getPoints(gpxFile);

		// The name of the route in the GPX file (or "GPX imported")
		String routeName = gpxReader.getRouteName(gpxFile).replace(" ", "_").replace("/", "_").replace(".", "_");

		// A route needs at least two points; a null list from a read failure also takes the
		// failure branch.
		if (locationPointList != null && locationPointList.size() >= 2) {
			Route fromGpxTrack = new Route();
			fromGpxTrack.setName(routeName);
			// Waypoints are numbered by their order in the file, starting at 0.
			for (int pointIndex = 0; pointIndex < locationPointList.size(); pointIndex++) {
				fromGpxTrack.addWaypoint(pointIndex, locationPointList.get(pointIndex).getLatitude(), locationPointList.get(pointIndex)
						.getLongitude());
			}

			// Target KML file name
			String targetFileName = fromGpxTrack.getName().trim().replace(" ", "_").replace("/", "_").replace(".", "_").toLowerCase()
					+ ".kml";

			// A route named "Leg 1/a.b" becomes "Leg_1_a_b" and then the file "leg_1_a_b.kml" in
			// this directory.
			File targetFile = new File(routeDirPath + "/" + targetFileName);

			try {
				RouteKmlFileWriter.writeKmlRouteFile(fromGpxTrack.getName(), fromGpxTrack.getWaypoints(), targetFile);
				// The "$1" placeholder in the message is replaced by the KML file name.
				new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_gpx_file_imported)).setMessage(
						getString(R.string.dialog_message_gpx_file_imported).replace("$1", targetFileName)).setPositiveButton(
						getString(R.string.msg_update_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}

						}).show();
			} catch (Exception e) {
				Log.e(logTag, "Exception: " + e.getMessage(), e);
				showImportFailedDialog();
			}
		} else {
			showImportFailedDialog();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Read the list of all GPX files and refresh display
	 */
	@SuppressWarnings("unchecked")
	public void refreshFileList() {
		// Fresh lists are made on each refresh so deleted files do not linger.
		this.fileNames = new ArrayList<String>();
		this.fileDescriptions = new ArrayList<String>();
		// The adapter holds the description list itself, so entries added later by updateFileList
		// are what it displays.
		ArrayAdapter<String> fileListAdapter = new ArrayAdapter<String>(this, R.layout.fileitem, this.fileDescriptions);
		fileListAdapter.clear();

		this.updateFileList();
		setListAdapter(fileListAdapter);
	}

	private List<String> fileDescriptions = new ArrayList<String>();

	/**
	 * Build the file listing of all files found in the working directory.
	 */
	@SuppressLint("SimpleDateFormat")
	public void updateFileList() {
		File workingDir = new File(routeBasePath);
		File[] fileList = workingDir.listFiles(new GpxFileFilter());
		// A missing or unreadable directory leaves both lists empty.
		if (fileList == null) {
			return;
		}

		if (fileList.length > 0) {
			// Sort files by date of modification
			Arrays.sort(fileList, new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					// Compares right to left for newest first: a file modified at 200 ms sorts
					// before one at 100 ms.
					return Long.valueOf(rhs.lastModified()).compareTo(Long.valueOf(lhs.lastModified()));
				}
			});
			for (int i = 0; i < fileList.length; i++) {
				File f = fileList[i];
				// set filename without base path
				this.fileNames.add(f.getAbsolutePath().replaceFirst(routeBasePath, ""));
				SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM HH:mm");

				// The directory part is the path minus the file name, with the base removed; the
				// size is whole kilobytes truncated, so 2047 bytes shows as 1 kb.
				this.fileDescriptions.add(getString(R.string.file_list_directory)
						+ f.getAbsolutePath().substring(0, f.getAbsolutePath().length() - f.getName().length()).replaceFirst(routeBasePath, "") + getString(R.string.file_list_file_name) + f.getName()
						+ getString(R.string.file_list_file_size) + (int) (f.length() / 1024) + " kb" + getString(R.string.file_list_file_last_modified)
						+ dateFormatter.format(f.lastModified()) );

			}
		}
	}
}
