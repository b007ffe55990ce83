/*
 * Lets the user edit or delete one waypoint of a route stored as a KML file, entering its position
 * as degrees, minutes and seconds. onCreate takes the waypoint index and file name from the intent
 * extras, loads the file's waypoints into a new Route, and fills the name field, pickers,
 * hemisphere radios and buoy-type radios from the chosen waypoint. The save button turns the
 * picker values back into decimal degrees and stores the buoy type as the waypoint's altitude. It
 * then recomputes the route length, rewrites the KML file and, if the preference allows, a GPX
 * copy. Delete removes the waypoint and writes the same files, and cancel closes without writing.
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

public class RouteWaypointEditActivityDMS extends BaseActivity {
	/**
	 * Log4j logger, used beside android.util.Log when a route file fails to write.
	 */
	public Logger logger = Logger.getLogger(RouteWaypointEditActivityDMS.class);
	
	public static final String logTag = RouteWaypointEditActivityDMS.class.getSimpleName();
	
	/**
	 * Built in onCreate from the KML file; both button listeners change and write back this same
	 * instance.
	 */
	public Route route;
	/**
	 * Position of the edited waypoint in route.getWaypoints(), taken from the "myWaypointId"
	 * extra.
	 */
	public int waypointIndex;
	public String kmlFileName;
	public String routeDir = "/sailgrib/route";
	public String gpxRouteDir = routeDir + "/gpx";
	public String coordinateUnit;
	/**
	 * Altitude as loaded from the file; later radio changes do not update it, so the buoy limit
	 * check always sees the stored type.
	 */
	public double waypointAltitude;
	/**
	 * Kept as a field so the buoy-type listener can reset the choice to a plain waypoint.
	 */
	public RadioButton throughRadio;

	public static String getLogtag() {
		return logTag;
	}

	public static Logger getLogger(RouteWaypointEditActivityDMS activity) {
		return activity.logger;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waypoint_editor_dms);
	
		// get data from intent
		waypointIndex = getIntent().getExtras().getInt("myWaypointId");
		kmlFileName = getIntent().getExtras().getString("myKmlFileName");

		SharedPreferences rp = PreferenceManager.getDefaultSharedPreferences(this);
		coordinateUnit = rp.getString("unit_coordinates", "ddm");
		
		// Held in a final local so the anonymous button listeners below can capture it.
		final SharedPreferences prefs = rp;

		// Prevent soft keyboard from show on activity loading
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final EditText nameEditText = (EditText) findViewById(R.id.editTextWaypointName);

		// Configure lat deg, min, sec pickers  
		final NumberPicker ltdnp = (NumberPicker) findViewById(R.id.numberPickerLatDeg);
		// The pickers hold degree magnitudes only; the sign comes from the N/S and E/W radio
		// groups.
		ltdnp.setMaxValue(89);
		ltdnp.setMinValue(0);
		ltdnp.setFormatter(TWO_DIGIT_FORMATTER);

		final NumberPicker ltmnp = (NumberPicker) findViewById(R.id.numberPickerLatMin);
		ltmnp.setMaxValue(59);
		ltmnp.setMinValue(0);
		ltmnp.setFormatter(TWO_DIGIT_FORMATTER);

		final NumberPicker ltsnp = (NumberPicker) findViewById(R.id.numberPickerLatSec);
		ltsnp.setMaxValue(59);
		ltsnp.setMinValue(0);
		ltsnp.setFormatter(TWO_DIGIT_FORMATTER);

		// Configure lon deg, min, sec pickers
		final NumberPicker lgdnp = (NumberPicker) findViewById(R.id.numberPickerLonDeg);
		// Longitude degrees run to 179 and use three-digit padding, so 7 shows as "007".
		lgdnp.setMaxValue(179);
		lgdnp.setMinValue(0);
		lgdnp.setFormatter(THREE_DIGIT_FORMATTER);

		final NumberPicker lgmnp = (NumberPicker) findViewById(R.id.numberPickerLonMin);
		lgmnp.setMaxValue(59);
		lgmnp.setMinValue(0);
		lgmnp.setFormatter(TWO_DIGIT_FORMATTER);

		final NumberPicker lgsnp = (NumberPicker) findViewById(R.id.numberPickerLonSec);
		lgsnp.setMaxValue(59);
		lgsnp.setMinValue(0);
		lgsnp.setFormatter(TWO_DIGIT_FORMATTER);

		// The route file is read from the app base path plus "/sailgrib/route/" and the name from
		// the intent.
		final File routeFile = new File(SailGribApp.getAppBasePath() + routeDir + "/" + kmlFileName);
		RouteKmlFileReader rkfr = new RouteKmlFileReader();
		List<Waypoint> myWaypoints = rkfr.getWaypoints(routeFile);
		// set route name
		String routeName = kmlFileName.split("\\.")[0];
		route = new Route(routeName);
	
		for (int i = 0; i < myWaypoints.size(); i++) {
			// Each waypoint is copied into the Route with its id, position, altitude and name,
			// keeping the file's order.
			route.addWaypoint(myWaypoints.get(i).getId(), myWaypoints.get(i).getLatitude(), myWaypoints.get(i).getLongitude(), myWaypoints.get(i).getAltitude(), myWaypoints.get(i).getName());
		}
		waypointAltitude = route.getWaypoints().get(waypointIndex).getAltitude();

		nameEditText.setText(route.getWaypoints().get(waypointIndex).getName());
		final RadioGroup ltdhg = (RadioGroup) findViewById(R.id.radioLatNS);
		final RadioButton ltdnRadio = (RadioButton) findViewById(R.id.radioLatN);
		final RadioButton ltdsRadio = (RadioButton) findViewById(R.id.radioLatS);

		final RadioGroup lgdhg = (RadioGroup) findViewById(R.id.radioLonEW);
		final RadioButton lgdeRadio = (RadioButton) findViewById(R.id.radioLonE);
		final RadioButton lgdwRadio = (RadioButton) findViewById(R.id.radioLonW);

		final Button activateButton = (Button) findViewById(R.id.buttonActivate);
		final Button deleteButton = (Button) findViewById(R.id.buttonDelete);
		final Button cancelButton = (Button) findViewById(R.id.buttonCancel);
		final RadioGroup buoyTypeRadioGroup = (RadioGroup) findViewById(R.id.radioGroupBuoyType);
		// This listener is set before the buoy radios are checked further down, so those first
		// setChecked calls also run it and set the icon.
		buoyTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// find which radioButton is checked by id
				View radioButton = buoyTypeRadioGroup.findViewById(checkedId);
				// The type is the button's position among the group's children: 0 is a plain
				// waypoint, 1 starboard, 2 port, so the layout order matters.
				int buoyRadioId = buoyTypeRadioGroup.indexOfChild(radioButton);

				ImageView icon = (ImageView) findViewById(R.id.imageView_BuoyType);

				if (buoyRadioId == 0) {
					icon.setImageResource(R.drawable.pin_blue);
				} else if (buoyRadioId == 1) {
					icon.setImageResource(R.drawable.buoy_starboard);
				} else if (buoyRadioId == 2) {
					icon.setImageResource(R.drawable.buoy_port);
				}

				// With 5 intermediary points, a waypoint stored at altitude 0 cannot become a
				// buoy, but one already stored with a nonzero altitude keeps its buoy type until
				// the count exceeds 5.
				if ((route.getIntermediaryWaypointsCount() >= 5 && waypointAltitude == 0 && buoyRadioId != 0)
						|| (route.getIntermediaryWaypointsCount() > 5 && waypointAltitude != 0 && buoyRadioId != 0)) {
		    		Toast t = Toast.makeText(getApplicationContext(), getString(R.string.route_editor_warn_max_intermediary_points_msg), Toast.LENGTH_SHORT);
		    		t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		    		t.show();
					// Checking the through button runs this listener again with index 0, which
					// shows the pin icon and skips the test, so it does not loop.
					throughRadio.setChecked(true);
				}

			}
		});
		throughRadio = (RadioButton) findViewById(R.id.radioBuoyThrough);
		final RadioButton starboardRadio = (RadioButton) findViewById(R.id.radioBuoyStarboard);
		final RadioButton portRadio = (RadioButton) findViewById(R.id.radioBuoyPort);
		final ImageView icon = (ImageView) findViewById(R.id.imageView_BuoyType);

		// set latitude deg, min, sec
		ltdnp.setValue(GeoMath.getCoordDecDeg(route.getWaypoints().get(
				waypointIndex).getLatitude()));
		ltmnp.setValue(GeoMath.getCoordDecMin(route.getWaypoints().get(
				waypointIndex).getLatitude()));
		ltsnp.setValue(GeoMath.getCoordDecSec(route.getWaypoints().get(
				waypointIndex).getLatitude()));

		// A latitude of exactly 0 selects S, since only positive values select N.
		if (route.getWaypoints().get(waypointIndex).getLatitude() > 0) {
			ltdnRadio.setChecked(true);
		} else {
			ltdsRadio.setChecked(true);
		}

		// set longitude deg, min, sec
		lgdnp.setValue(GeoMath.getCoordDecDeg(route.getWaypoints().get(
				waypointIndex).getLongitude()));
		lgmnp.setValue(GeoMath.getCoordDecMin(route.getWaypoints().get(
				waypointIndex).getLongitude()));
		lgsnp.setValue(GeoMath.getCoordDecSec(route.getWaypoints().get(
				waypointIndex).getLongitude()));

		// Likewise a longitude of exactly 0 selects W.
		if (route.getWaypoints().get(waypointIndex).getLongitude() > 0) {
			lgdeRadio.setChecked(true);
		} else {
			lgdwRadio.setChecked(true);
		}
		
		//set pin type
		throughRadio.setChecked(true);
		if(route.getWaypoints().get(waypointIndex).getAltitude() < 0) {
			portRadio.setChecked(true);
		}
		else if(route.getWaypoints().get(waypointIndex).getAltitude() > 0) {
			starboardRadio.setChecked(true);
		}
			
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				route.getWaypoints().get(waypointIndex).setName(
						nameEditText.getText().toString());
	
				int selectedId = ltdhg.getCheckedRadioButtonId();
				// find which radioButton is checked by id
				View radioButton = ltdhg.findViewById(selectedId);
				int latNS = ltdhg.indexOfChild(radioButton);
				// The hemisphere goes to GeoMath as the button's label text, not as its id or
				// index.
				String latNSString = ((RadioButton) ltdhg.getChildAt(latNS)).getText().toString();
				
				selectedId = lgdhg.getCheckedRadioButtonId();
				// find which radioButton is checked by id
				radioButton = lgdhg.findViewById(selectedId);
				int lonEW = lgdhg.indexOfChild(radioButton);
				String lonEWString = ((RadioButton) lgdhg.getChildAt(lonEW)).getText().toString();
				
				// The pickers and hemisphere labels are turned back into signed decimal degrees
				// before the waypoint is updated.
				double latDec = GeoMath.convertLatitudeDegMinSecToDecimal(ltdnp.getValue(), ltmnp.getValue(), ltsnp.getValue(), latNSString);
				double lonDec = GeoMath.convertLongitudeDegMinSecToDecimal(lgdnp.getValue(), lgmnp.getValue(), lgsnp.getValue(), lonEWString);
				
				route.getWaypoints().get(waypointIndex).setLatitude(latDec);
				route.getWaypoints().get(waypointIndex).setLongitude(lonDec);
				
				selectedId = buoyTypeRadioGroup.getCheckedRadioButtonId();
				// find which radioButton is checked by id
				radioButton = buoyTypeRadioGroup.findViewById(selectedId);
				int buoyRadioId = buoyTypeRadioGroup.indexOfChild(radioButton);

				// The buoy type is stored in the altitude: 0.0 plain, 1.0 starboard, -1.0 port,
				// matching how onCreate reads it.
				if( buoyRadioId == 0 ) {
					route.getWaypoints().get(waypointIndex).setAltitude(0.0);
				}
				else if( buoyRadioId == 1 ) {
					route.getWaypoints().get(waypointIndex).setAltitude(1.0);
				}
				else if( buoyRadioId == 2 ) {
					route.getWaypoints().get(waypointIndex).setAltitude(-1.0);
				}

				// recalculate the shortest route length
				route.calcShortestRouteLength();

				// write changes to KML file
				File routeFile = new File(SailGribApp.getAppBasePath() + routeDir + "/" + kmlFileName);

				// A write failure is logged and shown to the user, and the activity stays open so
				// the save can be tried again.
				try {
					// The whole KML file is rewritten from every waypoint in the route, not just
					// the edited one.
					RouteKmlFileWriter.writeKmlRouteFile(route.getName(), route.getWaypoints(), routeFile);
				} catch (IOException e) {
					Log.e(getLogtag(),"IOException: " + e.getMessage() , e);
					getLogger(RouteWaypointEditActivityDMS.this).error("MyWaypointEditActivity onCreate IOException: " + e.getMessage()); 
					Toast.makeText(getApplicationContext(), "Could not write route file: " + e.getMessage(), Toast.LENGTH_LONG).show();
					return;
				}

				// The GPX copy is written by default; a failure there is only logged, and the
				// activity still closes.
				if (prefs.getBoolean("save_gpx_route", true)) {
					String fileName = route.getName() + ".gpx";
		
					File gpxFile = new File(
							SailGribApp.getAppBasePath() + gpxRouteDir + "/"
								+ fileName);
			
					try {
						GPXFileWriter.writeGpxRouteFile(route.getName(), route.getWaypoints(), gpxFile);
					} catch (IOException e) {
						Log.e(getLogtag(),"IOException: " + e.getMessage() , e);
						getLogger(RouteWaypointEditActivityDMS.this).error(getLogtag() + " onCreate ExcIOExceptioneption: " + e.getMessage());
					}
				}
				finish();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removing the waypoint moves every later waypoint down one index before the route
				// is written.
				route.removeWaypoint(waypointIndex);

				// write changes to KML file
				File routeFile = new File(SailGribApp.getAppBasePath() + routeDir + "/" + kmlFileName);

				try {
					RouteKmlFileWriter.writeKmlRouteFile(route.getName(), route.getWaypoints(), routeFile);
				} catch (IOException e) {
					Log.e(getLogtag(),"IOException: " + e.getMessage() , e);
					getLogger(RouteWaypointEditActivityDMS.this).error("MyWaypointEditActivity onCreate IOException: " + e.getMessage()); 
					Toast.makeText(getApplicationContext(), "Could not write route file: " + e.getMessage(), Toast.LENGTH_LONG).show();
					// Unlike save, a failed delete write closes the activity, leaving the KML file
					// as it was written last.
					finish();
					return;
				}

				if (prefs.getBoolean("save_gpx_route", true)) {
					String fileName = route.getName() + ".gpx";
		
					File gpxFile = new File(
							SailGribApp.getAppBasePath() + gpxRouteDir + "/"
								+ fileName);
			
					try {
						GPXFileWriter.writeGpxRouteFile(route.getName(), route.getWaypoints(), gpxFile);
					} catch (IOException e) {
						Log.e(getLogtag(),"IOException: " + e.getMessage() , e);
						getLogger(RouteWaypointEditActivityDMS.this).error(getLogtag() + " onCreate ExcIOExceptioneption: " + e.getMessage());
					}
				}
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Nothing is written, so the picker and name changes are discarded.
				finish();
			} 
		}); 
	}
	
	/**
	 * Define how the NumberPicker displays a minute or second number
	 */
	public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER =  new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
		// Pads to two digits, so 5 shows as "05".
		return String.format("%02d", value);
		}
	};
		
	/**
	 * Define how the NumberPicker displays a longitude degrees number
	 */
	public static final NumberPicker.Formatter THREE_DIGIT_FORMATTER =  new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
		return String.format("%03d", value);
		}
	};
	
	
}
