/*
 * Lets the user pick a saved KML route from a spinner, see its waypoints with coordinates,
 * distances and bearings, rename or reverse it, and then save, delete or leave it. loadRoute reads
 * the file selected in the spinner, fills the list through WaypointArrayAdapter and rebuilds the
 * shared route field that the adapter queries for distances. It runs from onCreate, from each
 * spinner selection and from onResume, so an unsaved rename or reversal is replaced by the file's
 * contents after returning from the waypoint editor. Ok writes route as KML and optionally GPX,
 * Delete moves the file into a back folder after confirmation, and Cancel leaves, each ending the
 * activity with its own result code.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarel.weather_routing.util.GPXFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class RouteEditActivity extends BaseActivity {

	/**
	 * Rebuilt by loadRoute and by Reverse; its values list is the same waypoint list the list view
	 * shows.
	 */
	public WaypointArrayAdapter adapter;
	public ArrayAdapter adapter1;
	public ListView listView;
	public TextView textViewLength;
	/**
	 * Set to the activity in onCreate so the anonymous listeners can build dialogs and adapters
	 * from it.
	 */
	public Context context;

	/**
	 * Both paths are appended to SailGribApp.getAppBasePath(); route file names from the spinner
	 * are resolved inside ROUTE_DIRECTORY.
	 */
	public String ROUTE_DIRECTORY = "/sailgrib/route";
	public String GPX_DIRECTORY = "/sailgrib/route/gpx";

	public final static String TAG = "RouteEditActivity";
	public EditText editTextRouteName;
	public Spinner spinnerRoute;
	/**
	 * Route file names in spinner order; the spinner's selected position indexes this array
	 * directly.
	 */
	public CharSequence[] routeList;
	public int myIndex = 0;
	/**
	 * Built by loadRoute from the file's waypoints and replaced by Reverse; the adapter reads
	 * distances and bearings from it, so it must hold the rows shown in the same order.
	 */
	public Route route = null;
	/**
	 * Set by loadRoute; once it is true, Cancel returns 1 instead of RESULT_CANCELED.
	 */
	public boolean routeLoaded = false;
	/**
	 * Flips on each Reverse and is cleared on each load, so two reversals map rows back to file
	 * order.
	 */
	public boolean reversed = false;
	public SharedPreferences settings;
	/**
	 * Read once in onCreate: "dd", "dms" or the default "ddm"; any other value falls back to
	 * degree-minute display and the DDM waypoint editor.
	 */
	public String coordinatesUnit;

	public Logger logger = Logger.getLogger(RouteEditActivity.class);

	/*******************************************************************************************************************
	 * Inner class to display a list of waypoints in a ListView
	 * */
	public class WaypointArrayAdapter extends ArrayAdapter<Waypoint> {
		public final Context context;
		public final List values;

		public WaypointArrayAdapter(Context context, int textViewResourceId, List<Waypoint> values) {
			// The row layout is fixed here; the textViewResourceId argument does not change it.
			super(context, R.layout.row_layout_waypoint, values);
			this.context = context;
			this.values = values;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.row_layout_waypoint, parent, false);

			ImageView imageView = (ImageView) rowView.findViewById(R.id.wptIcon);
			TextView wptNumView = (TextView) rowView.findViewById(R.id.wptNum);
			TextView wptNameView = (TextView) rowView.findViewById(R.id.wptName);
			TextView latitudeView = (TextView) rowView.findViewById(R.id.wptLat);
			TextView longitudeView = (TextView) rowView.findViewById(R.id.wptLon);
			TextView wptDTW = (TextView) rowView.findViewById(R.id.wptDTW);
			TextView wptBTW = (TextView) rowView.findViewById(R.id.wptBTW);
			TextView wptDFS = (TextView) rowView.findViewById(R.id.wptDFS);
			TextView wptDTE = (TextView) rowView.findViewById(R.id.wptDTE);


			wptNumView.setText(Integer.toString(((Waypoint) values.get(position)).getId()));
			wptNameView.setText(((Waypoint) values.get(position)).getName());

			// Degree-minute text is the default and "dd" or "dms" override it, so an unknown unit
			// still shows degree-minutes.
			String lat = GeoMath.convertLatitudeDectoDegMin(((Waypoint) values.get(position)).getLatitude());
			if (coordinatesUnit.equals("dd"))
				lat = GeoMath.convertLatitudeDectoDec(((Waypoint) values.get(position)).getLatitude());
			else if (coordinatesUnit.equals("dms"))
				lat = GeoMath.convertLatitudeDectoDegMinSec(((Waypoint) values.get(position)).getLatitude());
			latitudeView.setText(lat);

			String lon = GeoMath.convertLongitudeDectoDegMin(((Waypoint) values.get(position)).getLongitude());
			if (coordinatesUnit.equals("dd"))
				lon = GeoMath.convertLongitudeDectoDec(((Waypoint) values.get(position)).getLongitude());
			else if (coordinatesUnit.equals("dms"))
				lon = GeoMath.convertLongitudeDectoDegMinSec(((Waypoint) values.get(position)).getLongitude());
			longitudeView.setText(lon);

			// Change icon
			imageView.setImageResource(R.drawable.pin_blue);
			// The altitude value picks the icon: -3, -2, -1, 1, 2 and 3 each map to a port or
			// starboard drawable, while any other value, e.g. 0 or 2.5, keeps the blue pin because
			// the comparisons are exact.
			if (((Waypoint) values.get(position)).getAltitude() == -3.0) {
				imageView.setImageResource(R.drawable.buoy_port_2);
			} else if (((Waypoint) values.get(position)).getAltitude() == -2.0) {
				imageView.setImageResource(R.drawable.buoy_port);
			} else if (((Waypoint) values.get(position)).getAltitude() == -1.0) {
				imageView.setImageResource(R.drawable.pin_red);
			} else if (((Waypoint) values.get(position)).getAltitude() == 1.0) {
				imageView.setImageResource(R.drawable.pin_green);
			} else if (((Waypoint) values.get(position)).getAltitude() == 2.0) {
				imageView.setImageResource(R.drawable.buoy_starboard);
			} else if (((Waypoint) values.get(position)).getAltitude() == 3.0) {
				imageView.setImageResource(R.drawable.buoy_starboard_2);
			}



			double dtw = 0;
			// Distances come from route rather than values, so route must list the same waypoints
			// in the same order. A negative distance to end blanks both cells; otherwise distance
			// from start is length minus it, e.g. length 12.0 and 4.5 to end give 7.5.
			double altitude = route.getDistanceToEnd(position);

			if (altitude>=0){
				// String.format uses the default locale, so the decimal separator may be a comma.
				wptDTE.setText(String.format("%.1f", altitude));
				wptDFS.setText(String.format("%.1f",(route.getLength()-altitude)));
			}
			else{
				wptDTE.setText("");
				wptDFS.setText("");
			}
			
			dtw = route.getDistanceToNextConstraintWaypoint(position);
			double btw = route.getBearingToNextConstraintWaypoint(position);
			// A zero or negative distance to the next constraint waypoint blanks distance and
			// bearing together.
			if (dtw > 0) {
				wptDTW.setText(String.format("%.1f", dtw));
				wptBTW.setText(String.format("%.0f°", btw));
			} else {
				wptDTW.setText("");
				wptBTW.setText("");
			}

			return rowView;
		}
	} /************************* End of Inner Class ***************************/

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.route_editor);

		context = this;
		this.settings = PreferenceManager.getDefaultSharedPreferences(this);
		coordinatesUnit = settings.getString("unit_coordinates", "ddm");

		// Keep the keyboard hidden when activity starts
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		editTextRouteName = (EditText) findViewById(R.id.editTextRouteName);
		spinnerRoute = (Spinner) findViewById(R.id.spinnerRoute);

		routeList = RouteList.getRouteList();
		adapter1 = new ArrayAdapter(this, R.layout.simple_spinner_item_route, routeList);

		spinnerRoute.setAdapter(adapter1);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Each selection loads the chosen file; exceptions here are logged and swallowed, unlike
		// the direct loadRoute calls in onCreate and onResume.
		spinnerRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View view, int index, long id) {

				try {
					loadRoute(index);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					logger.error(TAG + " " + e.getMessage());
				}
			}

			public void onNothingSelected(AdapterView arg0) {
			}
		});

		// Display the first route in the list if there is one
		loadRoute(spinnerRoute.getSelectedItemPosition());

		Button buttonReverseRoute = (Button) findViewById(R.id.buttonReverseRoute);
		Button buttonOk = (Button) findViewById(R.id.buttonOk);
		Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

		/*************************** Reverse Button ***************************************************/
		buttonReverseRoute.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Builds a new Route from the same Waypoint objects in reverse order. Their ids
				// are renumbered to the new order. Nothing is written until Ok is pressed.
				reversed = !reversed;
				Route routeReversed = new Route();
				int nwpts = route.getWaypointsCount();

				for (int i = nwpts - 1; i >= 0; i--) {
					routeReversed.addWaypoint(route.getWaypoints().get(i));
				}

				// getName already carries any earlier suffix, so reversing twice appends the
				// suffix twice.
				routeReversed.setName(route.getName() + getString(R.string.route_editor_set_reverse_name_txt));
				route = routeReversed;
				editTextRouteName.setText(route.getName().toString());

				List<Waypoint> wp = route.getWaypoints();
				// The click listener set by loadRoute stays on the list view and uses the reversed
				// flag to map these rows back to file positions.
				adapter = new WaypointArrayAdapter(context, R.layout.row_layout_waypoint, wp);
				listView.setAdapter(adapter);

			}
		}); /*************************** End Reverse Button *******************************************/

		/*************************** Ok Button ***************************************************/
		buttonOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The edited text becomes the file name, so a rename writes a new file and leaves
				// the old one where it was.
				route.setName(editTextRouteName.getText().toString());
				String routeName = route.getName() + ".kml";
				File kmlRouteFile = new File(SailGribApp.getAppBasePath() + ROUTE_DIRECTORY + "/" + routeName);
				try {
					RouteKmlFileWriter.writeKmlRouteFile(route.getName(), route.getWaypoints(), kmlRouteFile);
				} catch (IOException e) {
					Log.e(TAG, "IOException: " + e.getMessage(), e);
					logger.error(TAG + " onCreate ExcIOExceptioneption: " + e.getMessage());
				}
				// The GPX copy is written unless the preference is explicitly false.
				if (settings.getBoolean("save_gpx_route", true)) {
					String routeNameG = route.getName() + ".gpx";
					File gpxRouteFile = new File(SailGribApp.getAppBasePath() + GPX_DIRECTORY + "/" + routeNameG);
					try {
						GPXFileWriter.writeGpxRouteFile(route.getName(), route.getWaypoints(), gpxRouteFile);
					} catch (IOException e) {
						Log.e(TAG, "IOException: " + e.getMessage(), e);
						logger.error(TAG + " onCreate ExcIOExceptioneption: " + e.getMessage());
					}
				}
				// save route name
				SharedPreferences.Editor edit = settings.edit();
				// The stored value and the result extra both include the extension, e.g.
				// "Brest.kml".
				edit.putString("route", routeName);
				edit.commit();
				Intent i = new Intent();
				i.putExtra("routeFileName", routeName);
				setResult(RESULT_OK, i);
				finish();
			}
		}); /*************************** End Ok Button ********************************************/

		/*************************** Delete Button ***************************************************/
		buttonDelete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final String shownRouteName = (String) routeList[spinnerRoute.getSelectedItemPosition()];

				new AlertDialog.Builder(context).setTitle(getString(R.string.route_editor_alertDialogDeleteRoute_title))
						.setMessage(getString(R.string.route_editor_alertDialogDeleteRoute_message_1) + shownRouteName
								+ getString(R.string.route_editor_alertDialogDeleteRoute_message_2))
						.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								File appPath = SailGribApp.getAppBasePath();
								// The selection is read again when the delete is confirmed; the
								// shownRouteName above only feeds the dialog text.
								String routeName = (String) routeList[spinnerRoute.getSelectedItemPosition()];
								// The spinner entry already carries its extension, so it is
								// resolved directly inside the route directory.
								File file = new File(appPath + ROUTE_DIRECTORY + "/",routeName);
								
								// check if the "back" directory exists or not, if not, create it.
								String backPath = appPath + ROUTE_DIRECTORY + "/back";
								File dir = new File(backPath);
								// mkdir creates only the last level, so the route directory itself
								// has to exist already.
								if (!dir.exists())
									dir.mkdir();
								
								File newFile = new File(backPath,routeName);
								// The file is moved into back rather than deleted, so it stays on
								// disk under the same name.
								boolean success = file.renameTo(newFile);
								if (success) {
									Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.route_editor_message_file_moved_1)
											+ routeName + getString(R.string.route_editor_message_file_moved_2),
											Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
									toast.show();
								} else {
									Toast toast = Toast.makeText(getApplicationContext(),
											getString(R.string.route_editor_message_file_failed_moved_1)
													+ routeName
													+ getString(R.string.route_editor_message_file_failed_moved_2),
											Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
									toast.show();
								}
								Intent i = new Intent();
								// Result code 2 is sent whether or not the move succeeded.
								setResult(2, i);
								finish();
							}
						}).setNegativeButton(android.R.string.no, null).show();
			}
		}); /*************************** End Delete Button ********************************************/

		/*************************** Cancel Button ***************************************************/
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent();
				
				if (!routeLoaded) {
					setResult(RESULT_CANCELED, i);
					finish();
				} else {
					setResult(1, i);
					finish();
				}
			}
		}); /*************************** End Cancel Button ********************************************/

	}

	/**
	 * Reads the spinner's current selection rather than index; for the selection listener both are
	 * the same position.
	 */
	public final void loadRoute(int index) {

		String routeName = (String) routeList[this.spinnerRoute.getSelectedItemPosition()];
		File kmlFileName = new File(SailGribApp.getAppBasePath() + ROUTE_DIRECTORY + "/" + routeName);

		RouteKmlFileReader kmlFileReader = new RouteKmlFileReader();
		listView = (ListView) findViewById(R.id.listViewWpt);
		// A missing or malformed file yields only the waypoints parsed before the error, so the
		// list can be empty or partial.
		List<Waypoint> wp = kmlFileReader.getWaypoints(kmlFileName);

		adapter = new WaypointArrayAdapter(this, R.layout.row_layout_waypoint, wp);

		listView.setAdapter(adapter);

		// Handle waypoint click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Start a new activity
				Intent myIntent;
				if (coordinatesUnit.equals("dms"))
				{
					myIntent = new Intent(view.getContext(), RouteWaypointEditActivityDMS.class);
				}
				else if (coordinatesUnit.equals("dd"))
				{
					myIntent = new Intent(view.getContext(), RouteWaypointEditActivityDD.class);
				}
				else
				{
					myIntent = new Intent(view.getContext(), RouteWaypointEditActivityDDM.class);
				}
				// The waypoint editor receives the file name with its extension and the
				// waypoint's position in that file: the rows of an unsaved reversal count from the end.
				myIntent.putExtra("myKmlFileName", routeName); // sending data
				// Example: with 5 waypoints and reversed set, row 1 sends file position 3.
				myIntent.putExtra("myWaypointId", reversed ? wp.size() - 1 - position : position);
				startActivity(myIntent);
			}
		}); // end set OnItemClickListener

		routeLoaded = true;
		// The list now shows file order again, so the flag is cleared to match.
		reversed = false;

		// Set route name in EditText
		myIndex = 0;
		// Only the text before the first dot becomes the route name, e.g. "Brest.Camaret.kml"
		// gives "Brest".
		String[] fileName = routeName.split("\\.");
		route = new Route(fileName[myIndex]);
		editTextRouteName.setText(fileName[myIndex]);

		// The route is rebuilt from each waypoint's id, position, altitude and name in file order,
		// which keeps the adapter's per-row distance lookups aligned with the rows.
		for (int i = 0; i < wp.size(); i++)
			route.addWaypoint(wp.get(i).getId(), wp.get(i).getLatitude(), wp.get(i).getLongitude(), wp.get(i).getAltitude(), wp.get(i).getName());

		textViewLength = (TextView) findViewById(R.id.textViewLength);
		// The length is shown with one decimal and the NM suffix, e.g. 12.34 becomes "12.3 NM".
		textViewLength.setText(String.format("%.1f NM", route.getLength()));

	} // end loadRoute

	public void onPause() {
		super.onPause();
	}

	/***********************************************************************************************************
	 * on Resume
	 * 
	 ***********************************************************************************************************/
	public void onResume() {
		super.onResume();
		// Reloads from disk so changes made in the waypoint editor appear when the user returns.
		loadRoute(this.spinnerRoute.getSelectedItemPosition());

	}

	public void onStop() {
		super.onStop();
	}
}
