/*
 * Edits one waypoint of a KML route stored under sailgrib/route, chosen by the file name and
 * waypoint index passed as intent extras. onCreate reads the file into a Route and loads the
 * chosen waypoint into a name field, degree/minute/fraction pickers and N/S and E/W radio groups,
 * then wires three buttons. Save writes the edited name and position back, and delete removes the
 * waypoint. Both rewrite the whole KML file and, when the save_gpx_route preference is on (default
 * true), a GPX copy named after the route in sailgrib/route/gpx. Cancel closes without writing.
 */
package com.valtarel.paid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valtarel.weather_routing.util.GPXFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class RouteWaypointEditActivity extends BaseActivity {
	public static final String LOG_TAG = RouteWaypointEditActivity.class.getSimpleName();
	public Logger logger = Logger.getLogger(RouteWaypointEditActivity.class);
	public static final String getLogTag() { return LOG_TAG; }
	public static final Logger getLogger(RouteWaypointEditActivity act) {return act.logger; }
	/**
	 * List index into route.getWaypoints(), set in onCreate and shared with the button listeners;
	 * it must lie within the list bounds or every get call throws.
	 */
	public int waypointId;
	/**
	 * Rebuilt from the KML file on each onCreate; the listeners change this in-memory copy and
	 * then serialize all of it.
	 */
	public Route route;
	/**
	 * Both directories are relative to SailGribApp.getAppBasePath(); routeDir names the same
	 * folder onCreate reads the KML from.
	 */
	public String routeDir = "/sailgrib/route";
	public String gpxDir = "/sailgrib/route/gpx";
	public String kmlFileName;
	public String coordinateUnit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waypoint_editor);
		Bundle extras = getIntent().getExtras(); 
		// A missing myWaypointId reads as 0, while a missing myKmlFileName leaves null, which
		// fails at the split below.
		waypointId = extras.getInt("myWaypointId");
		kmlFileName = extras.getString("myKmlFileName");
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		coordinateUnit = sharedPref.getString("unit_coordinates", "ddm"); 
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Initialize numberpickers
		final EditText waypointNameEdit = (EditText) findViewById(R.id.editTextWaypointName);
		
		final NumberPicker latDegPick = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
		latDegPick.setMaxValue(90);
		latDegPick.setMinValue(0);
		
		final NumberPicker latMinPick = (NumberPicker) findViewById(R.id.numberPickerLatMin);
		latMinPick.setMaxValue(60);
		latDegPick.setMinValue(0);
		
		final NumberPicker latMinDecPick = (NumberPicker) findViewById(R.id.numberPickerLatMinDec);
		// The third picker of each coordinate ranges 0 to 999 and is filled from
		// GeoMath.getCoordDecMinDec below.
		latMinDecPick.setMaxValue(999);
		latMinDecPick.setMinValue(0);
		
		final NumberPicker lonDegPick = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
		lonDegPick.setMaxValue(180);
		lonDegPick.setMinValue(0);
		
		final NumberPicker lonMinPick = (NumberPicker) findViewById(R.id.numberPickerLonMin);
		lonMinPick.setMaxValue(60);
		lonDegPick.setMinValue(0);
		
		final NumberPicker lonMinDecPick = (NumberPicker) findViewById(R.id.numberPickerLonMinDec);
		lonMinDecPick.setMaxValue(999);
		lonMinDecPick.setMinValue(0);
		
		// Initialize radio groups
		final RadioGroup latRadioGroup = (RadioGroup) findViewById(R.id.radioLatNS);
		final RadioButton latN = (RadioButton) findViewById(R.id.radioLatN);
		final RadioButton latS = (RadioButton) findViewById(R.id.radioLatS);
		
		final RadioGroup lonRadioGroup = (RadioGroup) findViewById(R.id.radioLonEW);
		final RadioButton lonE = (RadioButton) findViewById(R.id.radioLonE);
		final RadioButton lonW = (RadioButton) findViewById(R.id.radioLonW);
		
		final Button activateButton = (Button) findViewById(R.id.buttonActivate);
		final Button deleteButton = (Button) findViewById(R.id.buttonDelete);
		final Button cancelButton = (Button) findViewById(R.id.buttonCancel);
		
		File fileKml = new File(SailGribApp.getAppBasePath() + "/sailgrib/route/" + kmlFileName);
		
		// Reads every waypoint from the KML file; ids, coordinates, altitudes and names are copied
		// into the Route below.
		List<Waypoint> wp = new RouteKmlFileReader().getWaypoints(fileKml);
		
		// Keeps the name up to its first dot: "trip.kml" gives "trip", but "my.trip.kml" gives
		// "my", which also names the GPX file written later.
		String routeName = kmlFileName.split("\\.")[0];
		
		route = new Route(routeName);

		for (int i = 0;i<wp.size() ;i++){
			route.addWaypoint(wp.get(i).getId(), wp.get(i).getLatitude(), wp.get(i).getLongitude(), wp.get(i).getAltitude(), wp.get(i).getName());
		}
		// initialize UI with current Waypoint data

		waypointNameEdit.setText(route.getWaypoints().get(waypointId).getName());

		// Degrees, minutes and fraction come from the signed decimal value via GeoMath, and the
		// sign is shown only by the radio buttons, so a value of exactly 0 selects S (or W below).
		latDegPick.setValue(GeoMath.getCoordDecDeg(route.getWaypoints().get(waypointId).getLatitude()));
		latMinPick.setValue(GeoMath.getCoordDecMin(route.getWaypoints().get(waypointId).getLatitude()));
		latMinDecPick.setValue(GeoMath.getCoordDecMinDec(route.getWaypoints().get(waypointId).getLatitude()));
		if (route.getWaypoints().get(waypointId).getLatitude() > 0 ){
			latN.setChecked(true);
		}else{
			latS.setChecked(true);
		}
		lonDegPick.setValue(GeoMath.getCoordDecDeg(route.getWaypoints().get(waypointId).getLongitude()));
		lonMinPick.setValue(GeoMath.getCoordDecMin(route.getWaypoints().get(waypointId).getLongitude()));
		lonMinDecPick.setValue(GeoMath.getCoordDecMinDec(route.getWaypoints().get(waypointId).getLongitude()));
		if (route.getWaypoints().get(waypointId).getLongitude() > 0 ){
			lonE.setChecked(true);
		}else{
			lonW.setChecked(true);
		}




		activateButton.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						route.getWaypoints().get(waypointId).setName(waypointNameEdit.getText().toString());

						// The checked button's label text is passed to GeoMath as the hemisphere;
						// onCreate always checks one button per group, so a checked id exists
						// here.
						int selectedIdLat = latRadioGroup.getCheckedRadioButtonId();
						View rbLat = latRadioGroup.findViewById(selectedIdLat);
						int idx = latRadioGroup.indexOfChild(rbLat);
						RadioButton childLat = (RadioButton) latRadioGroup.getChildAt(idx);
						String latDir = (String) childLat.getText();

						int selectedIdLon = lonRadioGroup.getCheckedRadioButtonId();
						View rbLon = lonRadioGroup.findViewById(selectedIdLon);
						idx = lonRadioGroup.indexOfChild(rbLon);
						RadioButton childLon = (RadioButton) lonRadioGroup.getChildAt(idx);
						String lonDir = (String) childLon.getText();
						
						// Latitude is clamped to [-90, 90], so a conversion giving 90.5 is stored
						// as 90.0; longitude is stored as converted.
						double newLat = Math.max(-90.0, Math.min(90.0, GeoMath.convertLatitudeDegMinToDecimal(latDegPick.getValue(),latMinPick.getValue(),latMinDecPick.getValue(), latDir)));
						double newLon = GeoMath.convertLongitudeDegMinToDecimal(lonDegPick.getValue(),lonMinPick.getValue(),lonMinDecPick.getValue(),lonDir);
						
						route.getWaypoints().get(waypointId).setLatitude(newLat);
						route.getWaypoints().get(waypointId).setLongitude(newLon);
						
						// Built from routeDir, which names the same folder onCreate read from, so
						// the edit overwrites the source file.
						final File fileKml = new File(SailGribApp.getAppBasePath() + routeDir + "/" + kmlFileName);
						
						
						try {
							// The file is rewritten from the whole route. If an IOException occurs
							// it is logged, the user is told, and the activity stays open.
							RouteKmlFileWriter.writeKmlRouteFile (route.getName(), route.getWaypoints(), fileKml);
						} catch (IOException e) {
							Log.e(getLogTag(), "IOException: "+e.getMessage(), e);
							getLogger(RouteWaypointEditActivity.this).error("MyWaypointEditActivity onCreate IOException: "+e.getMessage());
							Toast.makeText(RouteWaypointEditActivity.this, "Could not save the route file", Toast.LENGTH_LONG).show();
							return;
						}
						
						// GPX failures are only logged: the KML is already saved, so the activity
						// still closes.
						if(sharedPref.getBoolean("save_gpx_route", true)) {
							final String gpxFileName = route.getName() + ".gpx";
							final File fileGpx = new File(SailGribApp.getAppBasePath() + gpxDir + "/" + gpxFileName);
							try {
								GPXFileWriter.writeGpxRouteFile(route.getName(),route.getWaypoints(),fileGpx);
							} catch (IOException e) {
								Log.e(getLogTag(), "IOException: "+e.getMessage(), e);
								getLogger(RouteWaypointEditActivity.this).error(getLogTag() + " onCreate ExcIOExceptioneption: "+e.getMessage());
							}
						}
						// Reached only after the KML write succeeded.
						finish();
						}
				}
				);

		deleteButton.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Removes the waypoint at index waypointId from the in-memory route; the
						// file changes only when the write below succeeds.
						route.removeWaypoint(waypointId);
						
						final File fileKml = new File(SailGribApp.getAppBasePath() + routeDir + "/" + kmlFileName);
						try {
							RouteKmlFileWriter.writeKmlRouteFile (route.getName(), route.getWaypoints(), fileKml);
						} catch (IOException e) {
							Log.e(getLogTag(), "IOException: "+e.getMessage(), e);
							getLogger(RouteWaypointEditActivity.this).error("MyWaypointEditActivity onCreate IOException: "+e.getMessage());
							Toast.makeText(RouteWaypointEditActivity.this, "Could not save the route file", Toast.LENGTH_LONG).show();
							// Unlike save, a failed write here still closes the screen and drops
							// the in-memory removal.
							finish();
							return;
						}
						
						// Same GPX export as the save button, now from the shortened waypoint
						// list.
						if(sharedPref.getBoolean("save_gpx_route", true)) {
							final String gpxFileName = route.getName() + ".gpx";
							final File fileGpx = new File(SailGribApp.getAppBasePath() + gpxDir + "/" + gpxFileName);
							try {
								GPXFileWriter.writeGpxRouteFile(route.getName(),route.getWaypoints(),fileGpx);
							} catch (IOException e) {
								Log.e(getLogTag(), "IOException: "+e.getMessage(), e);
								getLogger(RouteWaypointEditActivity.this).error(getLogTag() + " onCreate ExcIOExceptioneption: "+e.getMessage());
							}
						}
						finish();
					}

				}
				);
		cancelButton.setOnClickListener(

				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// close without saving
						finish();
					}

				}
				);
	}

   

}
