/*
 * Lets the user edit or delete one waypoint of a route stored as a KML file, with coordinates
 * entered as degrees and decimal minutes. onCreate takes the waypoint index and file name from the
 * intent, loads every waypoint of that file into a Route, and fills the name field, six number
 * pickers, hemisphere radios and buoy-type radios from the chosen waypoint. Save copies the
 * widgets back into that Route, recomputes its length and rewrites the KML, then optionally a GPX
 * copy; delete removes the waypoint and rewrites the same files; cancel only closes. The buoy type
 * travels in the waypoint's altitude field, and the route and throughButton fields are shared
 * between onCreate and the listeners.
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

public class RouteWaypointEditActivityDDM extends BaseActivity {

    public static final String TAG = RouteWaypointEditActivityDDM.class.getSimpleName();

    public Logger logger = Logger.getLogger(RouteWaypointEditActivityDDM.class);

    public String coordinateUnit;
    /**
     * Built in onCreate from the KML file and edited in place by the save and delete listeners,
     * which then write it back out.
     */
    public Route route;

    /**
     * Position of the edited waypoint in the route's waypoint list; every read and write of the
     * waypoint goes through this index, so it must be valid for the loaded file.
     */
    public int waypointIndex;
    /**
     * Relative to SailGribApp.getAppBasePath(); the KML path is this plus the file name, and the
     * GPX path adds "/gpx".
     */
    public String routeDirPath = "/sailgrib/route";
    public String gpxDirPath = routeDirPath + "/gpx";
    public String kmlFileName;

    /**
     * Kept so the buoy-type listener can put the selection back to "through" when the limit check
     * fails.
     */
    public RadioButton throughButton;
    /**
     * Altitude as loaded from the file; it is not updated when the user picks another buoy type,
     * so the limit check always compares against the saved type.
     */
    public double waypointAltitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.waypoint_editor_ddm);

        // Receive waypoint index and route file name
        waypointIndex = getIntent().getExtras().getInt("myWaypointId");
        // Read with the index; getExtras() is dereferenced directly, so the caller must supply
        // both extras.
        kmlFileName = getIntent().getExtras().getString("myKmlFileName");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        coordinateUnit = prefs.getString("unit_coordinates", "ddm");

        // Avoid virtual keyboard to be shown by default
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final EditText nameEditText = (EditText) findViewById(R.id.editTextWaypointName);
        final NumberPicker latDegPicker = (NumberPicker) findViewById(R.id.numberPickerLatDeg);

        // The degree pickers hold only magnitudes; the sign comes from the N/S and E/W radio
        // groups.
        latDegPicker.setMaxValue(90);
        latDegPicker.setMinValue(0);
        latDegPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        final NumberPicker latMinPicker = (NumberPicker) findViewById(R.id.numberPickerLatMin);

        // Minutes run 0 to 60 and are shown with two digits, e.g. 7 as "07".
        latMinPicker.setMaxValue(60);
        latDegPicker.setMinValue(0);
        latMinPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        final NumberPicker latMinDecPicker = (NumberPicker) findViewById(R.id.numberPickerLatMinDec);

        // Three-digit fraction field for the minutes, padded so 7 shows as "007" and 45 as "045".
        latMinDecPicker.setMaxValue(999);
        latMinDecPicker.setMinValue(0);
        latMinDecPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%03d", value);
            }
        });

        final NumberPicker lonDegPicker = (NumberPicker) findViewById(R.id.numberPickerLonDeg);

        // Longitude degrees run 0 to 180 and are padded to three digits, e.g. 5 as "005".
        lonDegPicker.setMaxValue(180);
        lonDegPicker.setMinValue(0);
        lonDegPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%03d", value);
            }
        });

        final NumberPicker lonMinPicker = (NumberPicker) findViewById(R.id.numberPickerLonMin);

        lonMinPicker.setMaxValue(60);
        lonDegPicker.setMinValue(0);
        lonMinPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        final NumberPicker lonMinDecPicker = (NumberPicker) findViewById(R.id.numberPickerLonMinDec);

        lonMinDecPicker.setMaxValue(999);
        lonMinDecPicker.setMinValue(0);
        lonMinDecPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%03d", value);
            }
        });

        final RadioGroup latNsGroup = (RadioGroup) findViewById(R.id.radioLatNS);
        final RadioButton latNRadio = (RadioButton) findViewById(R.id.radioLatN);
        final RadioButton latSRadio = (RadioButton) findViewById(R.id.radioLatS);
        final RadioGroup lonEwGroup = (RadioGroup) findViewById(R.id.radioLonEW);
        final RadioButton lonERadio = (RadioButton) findViewById(R.id.radioLonE);
        final RadioButton lonWRadio = (RadioButton) findViewById(R.id.radioLonW);
        final Button activateButton = (Button) findViewById(R.id.buttonActivate);
        final Button deleteButton = (Button) findViewById(R.id.buttonDelete);
        final Button cancelButton = (Button) findViewById(R.id.buttonCancel);

        final RadioGroup buoyTypeGroup = (RadioGroup) findViewById(R.id.radioGroupBuoyType);
        // Final copy so the anonymous click listeners can read the save_gpx_route preference at
        // click time.
        final SharedPreferences finalPrefs = prefs;
        buoyTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = buoyTypeGroup.findViewById(checkedId);
                // The child index, not the view id, selects the case, so the layout's order of
                // buttons (through, starboard, port) decides the mapping.
                int radioId = buoyTypeGroup.indexOfChild(radioButton);

                //display selected buoy icon
                ImageView buoyIcon = (ImageView) findViewById(R.id.imageView_BuoyType);

                if (radioId == 0) {
                    buoyIcon.setImageResource(R.drawable.pin_blue);
                } else if (radioId == 1) {
                    buoyIcon.setImageResource(R.drawable.buoy_starboard);
                } else if (radioId == 2) {
                    buoyIcon.setImageResource(R.drawable.buoy_port);
                }

                // A non-through type is refused once the route is at its limit: if the waypoint
                // was saved as through (altitude 0) the threshold is a count of 5 or more,
                // otherwise only a count above 5, e.g. count 5 blocks a through waypoint but lets
                // an already-marked one change side.
                if ((route.getIntermediaryWaypointsCount() >= 5 && waypointAltitude == 0 && radioId != 0) || (route.getIntermediaryWaypointsCount() > 5 && waypointAltitude != 0 && radioId != 0)) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.route_editor_warn_max_intermediary_points_msg), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    // Checking the through button fires this listener again with index 0, which
                    // shows the pin icon and skips the warning.
                    throughButton.setChecked(true);
                }
            }

        });

        final RadioButton radioThrough = (RadioButton) findViewById(R.id.radioBuoyThrough);
        final RadioButton radioStarboard = (RadioButton) findViewById(R.id.radioBuoyStarboard);
        final RadioButton radioPort = (RadioButton) findViewById(R.id.radioBuoyPort);

        final ImageView imageViewBuoyType = (ImageView) findViewById(R.id.imageView_BuoyType);
        // Must be set, like route below, before the setChecked calls further down, because those
        // fire the buoy-type listener, which dereferences both.
        this.throughButton = radioThrough;

        File kmlRouteFullPath = new File(SailGribApp.getAppBasePath() + routeDirPath + "/" + kmlFileName);

        RouteKmlFileReader routeKmlFileReader = new RouteKmlFileReader();

        List<Waypoint> wpts = routeKmlFileReader.getWaypoints(kmlRouteFullPath);

        // Route name is the file name up to its first dot, e.g. "Brest.kml" gives "Brest", later
        // reused for "Brest.gpx".
        String routeName = kmlFileName.split("\\.")[0];

        route = new Route(routeName);

        for (int i = 0; i < wpts.size(); i++) {
            // Each waypoint is copied into the new Route with its id, position, altitude and name,
            // keeping file order so waypointIndex points to the same entry.
            route.addWaypoint(wpts.get(i).getId(), wpts.get(i).getLatitude(), wpts.get(i).getLongitude(),
                    wpts.get(i).getAltitude(), wpts.get(i).getName());
        }

        waypointAltitude = route.getWaypoints().get(waypointIndex).getAltitude();
        nameEditText.setText(route.getWaypoints().get(waypointIndex).getName());

        // Latitude degrees numberpicker
        latDegPicker.setValue(GeoMath.getCoordDecDeg(route.getWaypoints().get(waypointIndex).getLatitude()));

        // Latitude minutes numberpicker
        latMinPicker.setValue(GeoMath.getCoordDecMin(route.getWaypoints().get(waypointIndex).getLatitude()));

        // Latitude decimal minutes numberpicker
        latMinDecPicker.setValue(GeoMath.getCoordDecMinDec(route.getWaypoints().get(waypointIndex).getLatitude()));

        // Only a strictly positive value selects N, so a latitude of exactly 0 selects S; the
        // longitude check below works the same way.
        if (route.getWaypoints().get(waypointIndex).getLatitude()>0) {
            latNRadio.setChecked(true);
        } else {
            latSRadio.setChecked(true);
        }

        // Longitude degrees numberpicker
        lonDegPicker.setValue(GeoMath.getCoordDecDeg(route.getWaypoints().get(waypointIndex).getLongitude()));

        // Longitude minutes numberpicker
        lonMinPicker.setValue(GeoMath.getCoordDecMin(route.getWaypoints().get(waypointIndex).getLongitude()));

        // Longitude decimal minutes numberpicker
        lonMinDecPicker.setValue(GeoMath.getCoordDecMinDec(route.getWaypoints().get(waypointIndex).getLongitude()));

        if (route.getWaypoints().get(waypointIndex).getLongitude()>0) {
            lonERadio.setChecked(true);
        } else {
            lonWRadio.setChecked(true);
        }

        // Through is checked first as the default; the altitude test then overrides it, negative
        // giving port and positive starboard.
        radioThrough.setChecked(true);

        // Buoy type
        if (route.getWaypoints().get(waypointIndex).getAltitude() < 0) {
            radioPort.setChecked(true);
        } else if (route.getWaypoints().get(waypointIndex).getAltitude() > 0) {
            radioStarboard.setChecked(true);
        }

        activateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int latDeg, latMin, latMinDec, lonDeg, lonMin, lonMinDec;
                double lat, lon;
                String latNs, lonEw;
                File kmlRouteFullPath;

                // The name is written to the in-memory waypoint at once; it only reaches disk if
                // the KML write below succeeds.
                route.getWaypoints().get(waypointIndex).setName(nameEditText.getText().toString());

                int latNsId = latNsGroup.getCheckedRadioButtonId();

                View radioButton = latNsGroup.findViewById(latNsId);
                int radioId = latNsGroup.indexOfChild(radioButton);
                RadioButton btn = (RadioButton) latNsGroup.getChildAt(radioId);
                // The checked button's label text itself is passed to GeoMath as the hemisphere,
                // so the layout labels must match what the converter expects.
                latNs = btn.getText().toString();

                int lonEwId = lonEwGroup.getCheckedRadioButtonId();

                radioButton = lonEwGroup.findViewById(lonEwId);
                radioId = lonEwGroup.indexOfChild(radioButton);
                btn = (RadioButton) lonEwGroup.getChildAt(radioId);
                lonEw = btn.getText().toString();

                latDeg = latDegPicker.getValue();
                latMin = latMinPicker.getValue();
                latMinDec = latMinDecPicker.getValue();

                lonDeg = lonDegPicker.getValue();
                lonMin = lonMinPicker.getValue();
                lonMinDec = lonMinDecPicker.getValue();

                // The converted latitude is clamped to -90..90, e.g. 90° 60' N would give 91.0 and
                // is stored as 90.0; longitude below is stored unclamped.
                lat = Math.max(-90.0, Math.min(90.0, GeoMath.convertLatitudeDegMinToDecimal(latDeg, latMin, latMinDec, latNs)));
                lon = GeoMath.convertLongitudeDegMinToDecimal(lonDeg, lonMin, lonMinDec, lonEw);

                route.getWaypoints().get(waypointIndex).setLatitude(lat);
                route.getWaypoints().get(waypointIndex).setLongitude(lon);

                int buoyTypeId = buoyTypeGroup.getCheckedRadioButtonId();

                View radioButtonBuoy = buoyTypeGroup.findViewById(buoyTypeId);
                // Same index mapping as the listener; if no button were checked, none of the cases
                // match and the altitude is left as it was.
                int radioIdBuoy = buoyTypeGroup.indexOfChild(radioButtonBuoy);

                // Buoy type is stored as altitude: 0 through, 1 starboard, -1 port
                if (radioIdBuoy == 0) {
                    route.getWaypoints().get(waypointIndex).setAltitude(0);
                } else if (radioIdBuoy == 1) {
                    route.getWaypoints().get(waypointIndex).setAltitude(1);
                } else if (radioIdBuoy == 2) {
                    route.getWaypoints().get(waypointIndex).setAltitude(-1);
                }

                // Recomputed after the edit so the route length written out reflects the moved
                // waypoint.
                route.calcShortestRouteLength();

                kmlRouteFullPath = new File(SailGribApp.getAppBasePath() + routeDirPath + "/" + kmlFileName);

                try {
                    // A failed write is reported and the screen stays open, so the save can be
                    // tried again.
                    RouteKmlFileWriter.writeKmlRouteFile(route.getName(), route.getWaypoints(), kmlRouteFullPath);
                } catch (IOException e1) {
                    // Logged to both Android's log and log4j, and shown to the user with the
                    // exception text.
                    Log.e(TAG, "IOException: " + e1.getMessage(), e1);
                    logger.error("MyWaypointEditActivity onCreate IOException: " + e1.getMessage());
                    Toast.makeText(getApplicationContext(),
                            "Route file could not be written: " + e1.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }

                // GPX export defaults to on when the preference was never set.
                boolean gpxRouteSave = finalPrefs.getBoolean("save_gpx_route", true);

                if (gpxRouteSave) {
                    String gpxRouteFileName = route.getName() + ".gpx";
                    File gpxFullPath = new File(SailGribApp.getAppBasePath() + gpxDirPath + "/" + gpxRouteFileName);

                    try {
                        GPXFileWriter.writeGpxRouteFile(route.getName(), route.getWaypoints(), gpxFullPath);
                    } catch (IOException e) {
                        Log.e(TAG, "IOException: " + e.getMessage(), e);
                        // A GPX failure is only logged; the KML is already saved, so the screen
                        // still closes.
                        logger.error(TAG + " onCreate ExcIOExceptioneption: " + e.getMessage());
                    }
                }

                RouteWaypointEditActivityDDM.this.finish();
            }//onClick
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                File kmlRouteFullPath;

                // Removes the waypoint from the in-memory route only; the files change only if the
                // write below succeeds.
                route.removeWaypoint(waypointIndex);

                kmlRouteFullPath = new File(SailGribApp.getAppBasePath() + routeDirPath + "/" + kmlFileName);

                try {
                    RouteKmlFileWriter.writeKmlRouteFile(route.getName(), route.getWaypoints(), kmlRouteFullPath);
                } catch (IOException e1) {
                    Log.e(TAG, "IOException: " + e1.getMessage(), e1);
                    logger.error("MyWaypointEditActivity onCreate IOException: " + e1.getMessage());
                    Toast.makeText(getApplicationContext(),
                            "Route file could not be written, waypoint not deleted: " + e1.getMessage(),
                            Toast.LENGTH_LONG).show();
                    // On a failed write the screen closes anyway, so the in-memory removal is
                    // discarded with the activity.
                    RouteWaypointEditActivityDDM.this.finish();
                    return;
                }

                boolean gpxRouteSave = finalPrefs.getBoolean("save_gpx_route", true);

                // Keeps the GPX copy in step with the KML after the deletion, under the same route
                // name as on save.
                if (gpxRouteSave) {
                    String gpxRouteFileName = route.getName() + ".gpx";
                    File gpxFullPath = new File(SailGribApp.getAppBasePath() + gpxDirPath + "/" + gpxRouteFileName);

                    try {
                        GPXFileWriter.writeGpxRouteFile(route.getName(), route.getWaypoints(), gpxFullPath);
                    } catch (IOException e) {
                        Log.e(TAG, "IOException: " + e.getMessage(), e);
                        logger.error(TAG + " onCreate ExcIOExceptioneption: " + e.getMessage());
                    }
                }

                RouteWaypointEditActivityDDM.this.finish();

            }//onClick
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written, so every change made on this screen is dropped.
                RouteWaypointEditActivityDDM.this.finish();
            }
        });

    }

}
