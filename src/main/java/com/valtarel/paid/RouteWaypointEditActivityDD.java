/*
 * Loads a route's waypoints from a KML file, shows one waypoint in an editor and writes the route
 * back. The editor offers degree and decimal pickers, hemisphere buttons and a buoy-side choice.
 * The KML file name and waypoint index come from the launching intent, and onCreate rebuilds the
 * route in memory for the button listeners to share. Activate copies the edits into the waypoint,
 * recomputes the route length and rewrites the KML file, then the GPX file if enabled. Delete
 * removes the waypoint and rewrites both files, and Cancel closes without writing. The waypoint's
 * altitude stores the buoy side: 0 pass through, 1 starboard, -1 port.
 */
package com.valtarel.paid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valtarel.weather_routing.util.GPXFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class RouteWaypointEditActivityDD extends BaseActivity {
	public Logger logger = Logger.getLogger(RouteWaypointEditActivityDD.class);
	public static final String TAG = "RouteWaypointEditActivityDD";
	public Route route;
	/**
	 * Used as an index into route.getWaypoints() by every get call below, so it must lie within
	 * the list read from the KML file.
	 */
	public int waypointId;
	public String kmlFileName;
	/**
	 * Both directories are relative to SailGribApp.getAppBasePath().
	 */
	public String gpxDirPath = "/sailgrib/route/gpx";
    public String routeDirPath = "/sailgrib/route";
    public String coordinateUnit;
    public RadioButton buoyThroughButton;
    /**
     * Snapshot of the waypoint's buoy side at load time. The buoy listener uses it to choose
     * between the two limit tests.
     */
    public double altitude;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waypoint_editor_dd);
		// Both extras are required. getExtras() returns null when the intent carries none, and
		// this line would then throw.
		this.waypointId = getIntent().getExtras().getInt("myWaypointId");
		this.kmlFileName = getIntent().getExtras().getString("myKmlFileName");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		coordinateUnit = prefs.getString("unit_coordinates", "ddm");
		
		// Keeps the soft keyboard hidden when the editor opens, even though the name field can
		// take focus.
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		final EditText nameEditText = (EditText)findViewById(R.id.editTextWaypointName);
		
		// Lat and long pickers
		final NumberPicker nPLatDeg = (NumberPicker)findViewById(R.id.numberPickerLatDeg);
		// The pickers hold only the coordinate's magnitude, as whole degrees plus a three-digit
		// decimal part. The sign comes from the N/S and E/W radio buttons.
		nPLatDeg.setMaxValue(89);
		nPLatDeg.setMinValue(0);
		final NumberPicker nPLatDec = (NumberPicker)findViewById(R.id.numberPickerLatDec);
		nPLatDec.setMaxValue(999);
		nPLatDec.setMinValue(0);
		final NumberPicker nPLonDeg = (NumberPicker)findViewById(R.id.numberPickerLonDeg);
		nPLonDeg.setMaxValue(179);
		nPLonDeg.setMinValue(0);
		final NumberPicker nPLonDec = (NumberPicker)findViewById(R.id.numberPickerLonDec);
		nPLonDec.setMaxValue(999);
		nPLonDec.setMinValue(0);
		
		File routeFile = new File(SailGribApp.getAppBasePath() + routeDirPath + "/" + kmlFileName);
		
		RouteKmlFileReader routeKmlFileReader = new RouteKmlFileReader();
		
		List<Waypoint> waypointList = routeKmlFileReader.getWaypoints(routeFile);
		
		// The route name is the file name up to its first dot, so "bay.race.kml" gives "bay".
		String routeName = kmlFileName.split("\\.")[0];
		this.route = new Route(routeName);
		// Copies each parsed waypoint into a fresh Route, keeping its id, position, altitude and
		// name.
		for (int i=0;i<waypointList.size();i++){
			route.addWaypoint(waypointList.get(i).getId(), waypointList.get(i).getLatitude(), waypointList.get(i).getLongitude(), waypointList.get(i).getAltitude(), waypointList.get(i).getName());
		}
		altitude = route.getWaypoints().get(waypointId).getAltitude();
		
		nameEditText.setText(route.getWaypoints().get(waypointId).getName());
		
		final RadioGroup latNSRadioGroup = (RadioGroup)findViewById(R.id.radioLatNS);
		final RadioButton latNRadioButton = (RadioButton)findViewById(R.id.radioLatN);
		final RadioButton latSRadioButton = (RadioButton)findViewById(R.id.radioLatS);
		
		final RadioGroup lonEWRadioGroup = (RadioGroup)findViewById(R.id.radioLonEW);
		final RadioButton lonERadioButton = (RadioButton)findViewById(R.id.radioLonE);
		final RadioButton lonWRadioButton = (RadioButton)findViewById(R.id.radioLonW);
		
		final Button activateButton = (Button)findViewById(R.id.buttonActivate);
		final Button deleteButton = (Button)findViewById(R.id.buttonDelete);
		final Button cancelButton = (Button)findViewById(R.id.buttonCancel);
		final RadioGroup buoyTypeRadioGroup = (RadioGroup)findViewById(R.id.radioGroupBuoyType);
		
		// Registered before the buttons are checked below, so the setChecked calls there fire it
		// and set the matching buoy image. Indices 0, 1 and 2 depend on the child order in the
		// layout: through, starboard, port.
		buoyTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(RadioGroup rg, int checkedId) {
	        	View radioButton = buoyTypeRadioGroup.findViewById(checkedId);
	            int buoyTypeRadioId = buoyTypeRadioGroup.indexOfChild(radioButton);
	            ImageView buoyImageView = (ImageView) findViewById(R.id.imageView_BuoyType);
	          if (buoyTypeRadioId == 0){	// default
	        	  buoyImageView.setImageResource(R.drawable.pin_blue);
	          } else if (buoyTypeRadioId == 1){	// Starboard
	        	  buoyImageView.setImageResource(R.drawable.buoy_starboard);
	          } else if (buoyTypeRadioId == 2){	// Port
	        	  buoyImageView.setImageResource(R.drawable.buoy_port);
	          }
	          // Picking a buoy side can be refused. If the loaded altitude is 0, a count of 5
	          // already trips the limit; otherwise only a count above 5 does. For example, with a
	          // count of 5 and altitude 0, choosing Port (index 2) shows the toast and reverts to
	          // through. With altitude 1, the same choice is allowed.
	          if ( ((route.getIntermediaryWaypointsCount() >=5) && (altitude==0)  && (buoyTypeRadioId!=0)) ||
	        	   ((route.getIntermediaryWaypointsCount() >5) &&(altitude!=0) && (buoyTypeRadioId!=0))  ){
					  Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.route_editor_warn_max_intermediary_points_msg), Toast.LENGTH_SHORT);
					  toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
					  toast.show();
					  // Reverting re-enters this listener with index 0, which resets the image to
					  // the default pin.
					  buoyThroughButton.setChecked(true);
				  } 
	        }
	      });
		// Assigned after the listener is registered but before any check change, so the listener
		// never reads it as null.
		buoyThroughButton = (RadioButton)findViewById(R.id.radioBuoyThrough);	// defaults to through
		final RadioButton buoyStarboardRadioButton = (RadioButton)findViewById(R.id.radioBuoyStarboard);
		final RadioButton buoyPortRadioButton = (RadioButton)findViewById(R.id.radioBuoyPort);
		ImageView buoyImageView = (ImageView) findViewById(R.id.imageView_BuoyType);
		
        nPLatDeg.setValue(GeoMath.getCoordDecDeg(route.getWaypoints().get(waypointId).getLatitude()));
        nPLatDec.setValue(GeoMath.getCoordDecDec(route.getWaypoints().get(waypointId).getLatitude()));
        
        nPLonDeg.setValue(GeoMath.getCoordDecDeg(route.getWaypoints().get(waypointId).getLongitude()));
        nPLonDec.setValue(GeoMath.getCoordDecDec(route.getWaypoints().get(waypointId).getLongitude()));

        // A latitude of exactly 0 selects S, and a longitude of 0 selects W. With a zero
        // magnitude, the hemisphere has no effect on the value.
        if (route.getWaypoints().get(waypointId).getLatitude() > 0 )
            latNRadioButton.setChecked(true);
        else 
        	latSRadioButton.setChecked(true);

        if (route.getWaypoints().get(waypointId).getLongitude() > 0 )
            lonERadioButton.setChecked(true);
        else 
        	lonWRadioButton.setChecked(true);
        // Through is checked first, so an altitude of 0 keeps it selected. A non-zero altitude
        // then switches to port or starboard, firing the listener.
        buoyThroughButton.setChecked(true);
        if (route.getWaypoints().get(waypointId).getAltitude() < 0)
            buoyPortRadioButton.setChecked(true);
        else if (route.getWaypoints().get(waypointId).getAltitude() > 0)
        	buoyStarboardRadioButton.setChecked(true);
		
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				route.getWaypoints().get(waypointId).setName(nameEditText.getText().toString());
				
                // The hemisphere is taken from the checked button's label text and passed to
                // GeoMath, so the conversion depends on those labels.
                int latNSRadioId = latNSRadioGroup.getCheckedRadioButtonId();
                View radioButton = latNSRadioGroup.findViewById(latNSRadioId);
                int radioId = latNSRadioGroup.indexOfChild(radioButton);
                RadioButton latNSRB = (RadioButton) latNSRadioGroup.getChildAt(radioId);
                String latNS = latNSRB.getText().toString();
                
                int lonEWRadioId = lonEWRadioGroup.getCheckedRadioButtonId();
                radioButton = lonEWRadioGroup.findViewById(lonEWRadioId);
                radioId = lonEWRadioGroup.indexOfChild(radioButton);
                RadioButton lonEWRB = (RadioButton) lonEWRadioGroup.getChildAt(radioId);
                String lonEW = lonEWRB.getText().toString();
				
				double latitude = GeoMath.convertLatitudeDegDecimalToDecimal(nPLatDeg.getValue(), nPLatDec.getValue(), latNS);
				double longitude = GeoMath.convertLongitudeDegDecimalToDecimal(nPLonDeg.getValue(), nPLonDec.getValue(), lonEW);
				route.getWaypoints().get(waypointId).setLatitude(latitude);
				route.getWaypoints().get(waypointId).setLongitude(longitude);
				
				// If no buoy button is checked, indexOfChild gives -1 and the waypoint keeps its
				// previous altitude.
				int buoyTypeRadioId = buoyTypeRadioGroup.getCheckedRadioButtonId();
                radioButton = buoyTypeRadioGroup.findViewById(buoyTypeRadioId);
                radioId = buoyTypeRadioGroup.indexOfChild(radioButton);
                if (radioId == 0){
                	route.getWaypoints().get(waypointId).setAltitude(0);	// pass through
                } else if (radioId == 1){
                	route.getWaypoints().get(waypointId).setAltitude(1);	// Starboard
                } else if (radioId == 2){
                	route.getWaypoints().get(waypointId).setAltitude(-1);	// Port
                }
				
				// Recomputed after the edits are applied and before the route is written.
				route.calcShortestRouteLength();
				
				File routeFile = new File(SailGribApp.getAppBasePath() + routeDirPath + "/" + kmlFileName);
		    	// A write failure is logged and shown to the user. The editor stays open, so the
		    	// edits kept in memory can be saved again.
		    	try {
					RouteKmlFileWriter.writeKmlRouteFile ( route.getName(), route.getWaypoints(), routeFile);
				} catch (IOException e) {
                    Log.e(TAG, "IOException: " + e.getMessage(), e);
                    logger.error("MyWaypointEditActivity onCreate IOException: " + e.getMessage());
                    Toast.makeText(getApplicationContext(), "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
				}
				
				// GPX export is on unless the preference is false. The file takes the route's name
				// in the gpx directory.
				boolean saveGPXRoute = prefs.getBoolean("save_gpx_route", true);
				if (saveGPXRoute){
					String gpxFileName = route.getName() + ".gpx";
					File gpxFile = new File(SailGribApp.getAppBasePath() + gpxDirPath + "/" + gpxFileName);

					try {
						GPXFileWriter.writeGpxRouteFile (route.getName(), route.getWaypoints(), gpxFile);
					} catch (IOException e) {
						Log.e(TAG, "IOException: " + e.getMessage(), e);
						logger.error(TAG + " onCreate ExcIOExceptioneption: " + e.getMessage());
					}
				}

				finish();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The waypoint is removed from the in-memory route before both files are
				// rewritten.
				route.removeWaypoint(waypointId);
				
				File routeFile = new File(SailGribApp.getAppBasePath() + routeDirPath + "/" + kmlFileName);
		    	try {
					RouteKmlFileWriter.writeKmlRouteFile ( route.getName(), route.getWaypoints(), routeFile);
				} catch (IOException e) {
                    Log.e(TAG, "IOException: " + e.getMessage(), e);
                    logger.error("MyWaypointEditActivity onCreate IOException: " + e.getMessage());
                    Toast.makeText(getApplicationContext(), "IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                    return;
				}
				
				boolean saveGPXRoute = prefs.getBoolean("save_gpx_route", true);
				if (saveGPXRoute){
					String gpxFileName = route.getName() + ".gpx";
					File gpxFile = new File(SailGribApp.getAppBasePath() + gpxDirPath + "/" + gpxFileName);

					try {
						GPXFileWriter.writeGpxRouteFile (route.getName(), route.getWaypoints(), gpxFile);
					} catch (IOException e) {
						Log.e(TAG, "IOException: " + e.getMessage(), e);
						logger.error(TAG + " onCreate ExcIOExceptioneption: " + e.getMessage());
					}
				}
				
				finish();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without writing, so picker and name edits are discarded and both files
				// stay as they were.
				finish();
			}
		});
	}
}
