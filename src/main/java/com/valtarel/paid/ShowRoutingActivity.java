/*
 * Lets the user pick one of the saved routing files named in a comma-separated preference, parses
 * the chosen KML file into a Routing object and shows it two ways: a multi-line text summary and a
 * per-waypoint list. onCreate fills the spinner and wires the buttons. Both a spinner selection
 * and onResume call displayRoute, which reads the file, stores the result in the routing field,
 * writes the summary and then calls updateWaypointList. The inner adapter reads that routing field
 * and the preferences field while drawing rows, so displayRoute must have run before the list is
 * drawn. formatDuration turns millisecond spans into day, hour and minute text for the summary,
 * the motoring time and each leg.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarel.weather_routing.WaypointRouting;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ShowRoutingActivity extends BaseActivity {

    // Properties
    public String routingDirectory = "/sailgrib/routing";
    /**
     * Built by splitting the stored preference on commas; an empty preference still yields a
     * one-element array holding an empty string, so the spinner always has at least one entry.
     */
    public String[] routingFiles;
    /**
     * Holds the most recently parsed routing; it is replaced on every displayRoute call and read
     * later by updateWaypointList and by every adapter row.
     */
    public Routing routing = null;
    public Context context;
    public Spinner routingSpinner;
    public ListView waypointList;
    public SharedPreferences preferences;
    public ArrayAdapter spinnerAdapter;
    /**
     * Raw preference value; displayRoute treats a value of length 0 or 1 as meaning no saved
     * routing exists.
     */
    public String loadedRoutingFiles;
    /**
     * State for the switch button: while true, the next click reveals the waypoint list and hides
     * the summary; while false, it does the reverse.
     */
    public boolean showingWaypoints;

    // logger
    public static Logger logger = Logger.getLogger(ShowRoutingActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routing_info_main);
        context = this;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadedRoutingFiles = this.preferences.getString("loaded_routing_files", "");
        routingFiles = loadedRoutingFiles.split(",");

        routingSpinner = (Spinner) findViewById(R.id.spinnerRouting);
        // The spinner shows the file names as they are, so spinner position n maps to
        // routingFiles[n] in displayRoute.
        spinnerAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_item_routing, routingFiles);
        routingSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        routingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View v, int Position,
                                       long id) {
                try {
                    displayRoute(Position);
                } catch (Exception e) {
                    // Failures while reading or formatting the route are only logged, so the
                    // previous summary and list stay on screen.
                    Log.e("ShowRoutingActivity", e.getMessage());
                    logger.error("ShowRoutingActivity " + e.getMessage());
                }
            }

            public void onNothingSelected(AdapterView parent) {
                // Do nothing.
            }
        });

        final ListView waypointListView = (ListView) findViewById(R.id.listViewRaceBoat);
        final EditText summaryEditText = (EditText) findViewById(R.id.route_info_summary);
        final Button switchButton = (Button) findViewById(R.id.buttonSwitch);
        Button cancelButton = (Button) findViewById(R.id.buttonCancel);
        showingWaypoints = true;

        switchButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Each branch flips the flag, swaps which of the two views is visible and relabels
                // the button with the view the next click will show.
                if (showingWaypoints) {
                    switchButton.setText(getString(R.string.weatherrouting_show_show_summary));
                    showingWaypoints = !showingWaypoints;
                    summaryEditText.setVisibility(View.GONE);
                    waypointListView.setVisibility(View.VISIBLE);
                } else {
                    switchButton.setText(getString(R.string.weatherrouting_show_show_waypoints));
                    showingWaypoints = !showingWaypoints;
                    summaryEditText.setVisibility(View.VISIBLE);
                    waypointListView.setVisibility(View.GONE);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Cancel only closes this screen and starts nothing else.
                finish();
            }
        });

    }

    /**
     * The int argument is not read; the file always comes from the spinner's current selection. A
     * preference of length 0 or 1 takes the else branch and returns the user to MainActivity.
     */
    private void displayRoute(int i) {
        if (loadedRoutingFiles.length() > 1) {
            // Get the currently selected file
            String name = routingFiles[routingSpinner.getSelectedItemPosition()];
            // Path is the app base path plus routingDirectory plus the file name, e.g. base +
            // "/sailgrib/routing/" + name.
            File f = new File(SailGribApp.getAppBasePath() + routingDirectory
                    + "/" + name);
            RoutingKmlFileReader routingKmlReader = new RoutingKmlFileReader();
            Log.v("ShowRoutingActivity", "143 Calling KMLRoutingFileReader ");
            // Kept in the field rather than a local because updateWaypointList and the row adapter
            // read it after this method returns.
            routing = routingKmlReader.getRouting(f);

            // Display route summary
            double startLat = routing.getRoute().getStartLat();
            double startLon = routing.getRoute().getStartLon();
            double endLat = routing.getRoute().getEndLat();
            double endLon = routing.getRoute().getEndLon();
            // Start and end positions become degree-minute text for the From and To lines.
            String mone = GeoMath.convertLatitudeDectoDegMin(startLat);
            String mtwo = GeoMath.convertLongitudeDectoDegMin(startLon);
            String mthree = GeoMath.convertLatitudeDectoDegMin(endLat);
            String mfour = GeoMath.convertLongitudeDectoDegMin(endLon);

		/*
         * ##################################
		 * 
		 * Start time
		 */

            // Get if display in LT/UI is desired
            boolean useGmt = this.preferences.getBoolean("use_gmt", false);

            // Get default locale to see if US date format needed
            DateTimeZone tz = DateTimeZone.getDefault();
            // Languages whose ISO3 code is in this list get day and month names from the device
            // locale; any other language falls back to US English names. The pattern prints
            // weekday, day, month, year, 24-hour time and UTC offset.
            String country = Locale.getDefault().getISO3Language();
            List<String> locals = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
            DateTimeFormatter fmt = DateTimeFormat.forPattern(
                    "EEE dd MMM yyy - HH:mm Z").withLocale(Locale.US);
            if (locals.contains(country)) {
                fmt = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm Z")
                        .withLocale(Locale.getDefault());
            }

            long routingStartTime = routing.getStartTime();
            String startLocal = "";
            // With use_gmt set, times print in UTC; otherwise they print in the device's default
            // zone. Joda's print(long) takes epoch milliseconds, so the routing times are
            // milliseconds.
            if (useGmt) {
                startLocal = fmt.withZone(DateTimeZone.UTC).print(
                        routingStartTime);
            } else {
                startLocal = fmt.withZone(tz).print(routingStartTime);
            }

		/*
         * ##################################
		 * 
		 * End time
		 */

            long routingEndTime = routing.getEndTime();
            String endlocal = "";
            if (useGmt) {
                endlocal = fmt.withZone(DateTimeZone.UTC).print(routingEndTime);
            } else {
                endlocal = fmt.withZone(tz).print(routingEndTime);
            }

		/*
         * ###################################
		 * 
		 * Duration
		 */
            long duration = routingEndTime - routingStartTime;

            String sduration = formatDuration(duration);

            double totalDistance = routing.getLength();
            // Converts distance per millisecond to distance per hour; e.g. 60 nm over 7,200,000 ms
            // gives 60 / 7,200,000 * 3,600,000 = 30 knots. The division is done in double, so a
            // zero duration gives Infinity or NaN rather than an exception.
            double sog = totalDistance / duration * 3600D * 1000D;
            double gcLength = routing.getRoute().getLength();
            // Sailed distance over great-circle length, minus one; 110 nm against 100 nm gives
            // 0.1.
            double over = totalDistance / gcLength - 1D;
            double llbearing = GeoMath.loxo_bearing(startLat, startLon, endLat, endLon);
            double maxTWS = routing.getMaxTWS();
            double minTWS = routing.getMinTWS();
            double avgTWS = routing.getAvgTWS();
            double bearingMaxTWS = routing.getTWDForMaxTWS();
            double bearingMinTWS = routing.getTWDForMinTWS();
            double avgTWD = routing.getAvgTWD();
            double avgSWA = routing.getAvgSWA();
            String grib = routing.getGribFile();
            int gribSpeedMultiplier = routing.getGribFileSpeedMultiplier();
            String polar = routing.getPolar();
            double polarEfficiencyLow = routing.getLowWindEfficiency();
            double polarEfficiencyHigh = routing.getHighWindEfficiency();
            double nightLosses = routing.getNightEfficiencyLoss();
            boolean mixedRouting = routing.getMixedRouting();
            double mixedSailingSpeedLimit = routing.getMixedRoutingSpeedLimit();
            double mixedMotoringSpeed = routing.getMixedRoutingMotoringSpeed();
            double mixedMotoringDistance = routing.getTotDogMotoring();
            boolean windLimits = routing.getWindLimits();
            double minWindLimitUp = routing.getMinWindLimitUp();
            double minWindLimitDown = routing.getMinWindLimitDown();
            double maxWindLimitUp = routing.getMaxWindLimitUp();
            double maxWindLimitDown = routing.getMaxWindLimitDown();
            double minWindAngleLimitUp = routing.getMinWindAngleLimitUp();
            double maxWindAngleLimitDown = routing.getMaxWindAngleLimitDown();
            boolean landAvoidance = routing.getLandAvoidance();
            // The label starts as the enabled text and is swapped for the disabled text when land
            // avoidance is off.
            String landAvoidanceString = this.getString( R.string.weatherrouting_show_route_land_avoidance_true);;
            if( ! landAvoidance) {
                landAvoidanceString = this.getString( R.string.weatherrouting_show_route_land_avoidance_false);
            }
            String shorelineFileDesc = routing.getShorelineShapefileDesc();
            boolean useCurrent = routing.getGribCurrent();
            String currentFile = routing.getGribCurrentFile();

            String summary = "";
            String over_string = "";
            // Only a route longer than the great circle gets the excess text, printed as a
            // percentage with one decimal, e.g. 0.1 becomes "10.0%".
            if (over > 0) {
                over_string = String.format("%1$,.1f", Math.abs( over * 100D ) ) + "%" + getString(R.string.weatherrouting_show_route_over);
            }
            // Present data
            summary = getString(R.string.weatherrouting_show_route_end_time) + endlocal
                    + "\n" + getString(R.string.weatherrouting_show_route_duration) + sduration
                    + "\n" + getString(R.string.weatherrouting_show_route_start_time) + startLocal
                    + "\n" + getString(R.string.weatherrouting_show_route_from) + mone + " / " + mtwo + "\n"
                    + getString(R.string.weatherrouting_show_route_to) + mthree + " / " + mfour + "\n" + getString(R.string.weatherrouting_show_route_dog)
                    + String.format("%1$,.1f", totalDistance) + getString(R.string.weatherrouting_show_route_sog) + String.format("%1$,.1f", sog) + getString(R.string.weatherrouting_show_route_knots) + "\n"
                    + getString(R.string.weatherrouting_show_route_rhumb_line_bearing) + String.format("%1$,.0f", llbearing) + "°\n"
                    + getString(R.string.weatherrouting_show_route_great_circle_line) + String.format("%1$,.1f", gcLength) + getString(R.string.weatherrouting_show_route_best_route) + over_string + "\n\n"
                    + getString(R.string.weatherrouting_show_route_wind)
                    + "\n\t- " + getString(R.string.weatherrouting_show_route_max) + String.format("%1$,.0f", maxTWS) + getString(R.string.weatherrouting_show_route_knots_from) + String.format("%1$,.0f", bearingMaxTWS) + "°"
                    + "\n\t- " + getString(R.string.weatherrouting_show_route_min) + String.format("%1$,.0f", minTWS) + getString(R.string.weatherrouting_show_route_knots_from) + String.format("%1$,.0f", bearingMinTWS) + "°"
                    + "\n\t- " + getString(R.string.weatherrouting_show_route_avg) + String.format("%1$,.0f", avgTWS) + getString(R.string.weatherrouting_show_route_knots_from) + String.format("%1$,.0f", avgTWD) + "°"
                    + "\n\t- " + getString(R.string.weatherrouting_show_route_avg_swa) + String.format("%1$,.0f", avgSWA) + "°\n\n"
                    + getString(R.string.weatherrouting_show_route_polar) + "\n\t- " + polar + "\n\t- " + getString(R.string.weatherrouting_show_route_polar_efficiency_low) + polarEfficiencyLow + "%\n\t- " + getString(R.string.weatherrouting_show_route_polar_efficiency_high)
                    + polarEfficiencyHigh + "%\n\t- " + getString(R.string.weatherrouting_show_route_polar_night_efficiency_loss) + nightLosses + "%\n\n" + getString(R.string.weatherrouting_show_route_grib) + grib + "\n" + getString(R.string.weatherrouting_show_route_grib_speed_multiplier) + gribSpeedMultiplier + "%\n";

            if( useCurrent )
            {
                // The current file line appears only when the routing used a current GRIB.
                summary +=  getString(R.string.weatherrouting_show_route_grib_current) + currentFile + "\n";
            }
            summary +=  getString(R.string.weatherrouting_show_route_land_avoidance) + landAvoidanceString;
            if( landAvoidance ) {
                // The shoreline description appears only when land avoidance was on.
                summary += "\n" + getString(R.string.weatherrouting_show_route_shorelineFileDesc) + shorelineFileDesc;
            }
            // Mixed routing
            if (mixedRouting) {
                String sMotoringDuration = "";
                // Motoring time in milliseconds from distance over speed; e.g. 12 nm at 6 knots
                // gives 2 h, or 7,200,000 ms.
                long mixedDuration = (long) (mixedMotoringDistance / mixedMotoringSpeed * 3600D * 1000D);
                sMotoringDuration = formatDuration(mixedDuration);

                // formatDuration returns an empty string for spans of 30 seconds or less, and that
                // case is shown as the engine never having run.
                if (sMotoringDuration.length() > 0) {
                    sMotoringDuration = "\n\t- " + getString(R.string.weatherrouting_show_route_under_power_during) + sMotoringDuration;
                } else {
                    sMotoringDuration = "\n\t- " + getString(R.string.weatherrouting_show_route_never_started_engine);
                }
                summary += "\n" + getString(R.string.weatherrouting_show_route_mixed_routing) + "\n\t- " + getString(R.string.weatherrouting_show_route_under_power_at) + String.format("%1$,.1f", mixedMotoringSpeed) + getString(R.string.weatherrouting_show_route_sailing_speed_under) + String.format("%1$,.1f", mixedSailingSpeedLimit) + getString(R.string.weatherrouting_show_route_knots) + sMotoringDuration;
            }

            // Wind limits
            if (windLimits) {
                // Added only when wind limits were enabled; the speed ranges and angle limits
                // print unrounded.
                summary += "\n" + getString(R.string.weatherrouting_show_route_wind_limits) + "\n\t- " + getString(R.string.weatherrouting_show_route_upwind) + minWindLimitUp + " - " + maxWindLimitUp + getString(R.string.weatherrouting_show_route_knots)
                        + "\n\t- " + getString(R.string.weatherrouting_show_route_downwind) + minWindLimitDown + " - " + maxWindLimitDown + "\n " + getString(R.string.weatherrouting_show_route_min_wind_angle_limit_up) + minWindAngleLimitUp + "°\n " + getString(R.string.weatherrouting_show_route_max_wind_angle_limit_down) + maxWindAngleLimitDown + "°";
            }

            TextView summaryText = (TextView) findViewById(R.id.route_info_summary);
            summaryText.setCursorVisible(false);
            // The summary view is an EditText; dropping its key listener and cursor stops typing
            // into it.
            summaryText.setKeyListener(null);
            summaryText.setText(summary);

            // Rebuilt after each load so the list matches the routing just parsed.
            updateWaypointList();

        } else {
            // Reached when no routing file names are stored: the user sees a message, this
            // activity finishes and MainActivity is started.
            Toast.makeText(this, getString(R.string.weatherrouting_show_route_no_route_calculated), Toast.LENGTH_SHORT).show();
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }

    }

    /**
     * Binds a fresh adapter over routing's waypoints; routing must already be set, so this runs
     * only after displayRoute has loaded a file.
     */
    public final void updateWaypointList() {
        waypointList = (ListView) findViewById(R.id.listViewRaceBoat);

        List<WaypointRouting> waypoints = routing.getWaypoints();
        RoutingWaypointArrayAdapter adapter = new RoutingWaypointArrayAdapter(
                this, R.layout.row_layout_waypoint, waypoints);
        waypointList.setAdapter(adapter);
    }

    /**
     * Formats a duration in milliseconds as days, hours and minutes
     */
    public final String formatDuration(long ms) {
        long d, h, m;
        String rz = "";
        // Days and hours are truncated, but minutes add 29,999 ms before dividing, so a leftover
        // above 30 s rounds up; e.g. 90,001 ms gives m = 120,000 / 60,000 = 2.
        d = ms / 24 / 3600 / 1000;
        h = ms / 3600 / 1000 - d * 24;
        m = (ms + 29999) / 60 / 1000 - h * 60 - 1440 * d;
        // Rounding can push minutes to 60 and then hours to 24. E.g. 86,371,000 ms (23 h 59 min 31
        // s) gives m = 86,400,999 / 60,000 - 1,380 = 60, which carries to h = 24 and then to d =
        // 1, h = 0, printing only one day.
        if (m == 60) {
            h++;
            m = 0;
        }
        if (h == 24) {
            d++;
            h = 0;
        }
        // A value of 1 takes the singular string and larger values the plural; zero or negative
        // parts are left out, so a span of 30 s or less returns an empty string.
        if (d > 0 && d < 2) {
            rz = d + getString(R.string.weatherrouting_show_route_day);
        } else if (d > 0 && d > 1) {
            rz = d + getString(R.string.weatherrouting_show_route_days);
        }
        if (h > 0 && h < 2) {
            rz += h +  getString(R.string.weatherrouting_show_route_hour);
        } else if (h > 0 && h > 1) {
            rz += h + getString(R.string.weatherrouting_show_route_hours);
        }
        if (m > 0 && m < 2) {
            rz += m + getString(R.string.weatherrouting_show_route_minute);
        } else if (m > 0 && m > 1) {
            rz += m + getString(R.string.weatherrouting_show_route_minutes);
        }
        return rz;
    }

    /**
     * Row adapter for the waypoint list; it reads the outer activity's routing and preferences, so
     * it relies on displayRoute having loaded a routing.
     */
    public class RoutingWaypointArrayAdapter extends ArrayAdapter<WaypointRouting> {

        public final Context context;
        public final List<WaypointRouting> waypoints;

        public RoutingWaypointArrayAdapter(Context c, int textViewResourceId, List<WaypointRouting> objects) {
            // The layout id passed by the caller is not used; rows always use
            // R.layout.routing_info.
            super(c, R.layout.routing_info, objects);
            this.context = c;
            this.waypoints = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is never reused.
            View rowView = inflater.inflate(R.layout.routing_info, parent, false);
            TextView date = (TextView) rowView.findViewById(R.id.loop_timenr);
            TextView lat_lon = (TextView) rowView.findViewById(R.id.lat1);
            TextView dist_speed = (TextView) rowView.findViewById(R.id.course_over_ground);
            TextView speed = (TextView) rowView.findViewById(R.id.speed_over_ground);
            TextView tws = (TextView) rowView.findViewById(R.id.true_wind_speed);
            TextView twa = (TextView) rowView.findViewById(R.id.surface_wind_angle);
            TextView currentSpeed = (TextView) rowView.findViewById(R.id.current_speed);
            TextView currentSpeeText = (TextView) rowView.findViewById(R.id.textView7);
            // Get if display in LT/UI is desired
            boolean useGmt = preferences.getBoolean("use_gmt", false);

            // Get default locale to see if US date format needed
            DateTimeZone tz = DateTimeZone.getDefault();
            // Same locale and zone rules as the summary, so row times line up with its start and
            // end times.
            String country = Locale.getDefault().getISO3Language();
            List<String> locals = Arrays.asList("fre", "fra", "eng", "spa",
                    "ger", "deu");
            DateTimeFormatter fmt = DateTimeFormat.forPattern(
                    "EEE dd MMM yyy - HH:mm Z").withLocale(Locale.US);
            if (locals.contains(country)) {
                fmt = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm Z")
                        .withLocale(Locale.getDefault());
            }

            if (useGmt) {
                // Time and position come from routing.getWaypoint(position), while the other
                // fields come from the list given to the constructor; both are indexed by the same
                // position.
                date.setText(fmt.withZone(DateTimeZone.UTC).print( ShowRoutingActivity.this.routing.getWaypoint(position).getTimenr()));
            } else {
                date.setText(fmt.withZone(tz).print(ShowRoutingActivity.this.routing.getWaypoint(position).getTimenr()));
            }

            lat_lon.setText( GeoMath.convertLatitudeDectoDegMin(routing.getWaypoint(position).getLatitude())
                            + " / "
                            + GeoMath.convertLongitudeDectoDegMin(ShowRoutingActivity.this.routing.getWaypoint(position).getLongitude()));
            // Leg time is distance over speed in hours, converted to ms; the 1e-7 keeps a zero
            // speed from dividing by zero and gives a very large time instead. E.g. 5 nm at 10
            // knots gives about 1,800,000 ms, shown as 30 minutes.
            double durationMillis = this.waypoints.get(position).getDistanceOverGround()
                    / ( this.waypoints.get(position).getSpeedOverGround() + 1e-7 )
                    * 3600D * 1000D;
            String duration = ShowRoutingActivity.this.formatDuration((long)durationMillis);
            String speedAndDuration = String.format("%1$,.1f", this.waypoints.get(position).getDistanceOverGround()) + ShowRoutingActivity.this.getString(R.string.weatherrouting_show_route_nm_in) + duration;
            dist_speed.setText(speedAndDuration);
            String hint = "";
            // The under-power hint is added only when getIsMotoring is exactly 1.0.
            if( this.waypoints.get(position).getIsMotoring() == 1.0 ) {
                hint = ", " + getString(R.string.weatherrouting_show_route_under_power);
            }
            speed.setText(String.format("%1$,.1f", this.waypoints.get(position).getSpeedOverGround()) + ShowRoutingActivity.this.getString(R.string.weatherrouting_show_route_knots_towards) + String.format("%1$,.0f", this.waypoints.get(position).getCourseOverGround()) + "°" + hint);
            tws.setText(String.format("%1$,.0f", this.waypoints.get(position).getTrueWindSpeed()) + ShowRoutingActivity.this.getString(R.string.weatherrouting_show_route_knots_from)
                    + String.format("%1$,.0f", this.waypoints.get(position).getTrueWindDirection()) + "°");

            // calcTack takes course over ground and true wind direction; any result other than 1
            // is labelled starboard.
            int tack = Wind.calcTack(this.waypoints.get(position).getCourseOverGround(), this.waypoints.get(position).getTrueWindDirection());
            String tackST;
            // 1 is shown as port tack
            if( tack == 1 )
            {
                tackST = ShowRoutingActivity.this.getString(R.string.weatherrouting_show_route_port);
            } else {
                tackST = ShowRoutingActivity.this.getString(R.string.weatherrouting_show_route_starboard);
            }
            twa.setText(String.format("%1$,.0f", this.waypoints.get(position).getSurfaceWindAngle()) + "°" + ShowRoutingActivity.this.getString(R.string.weatherrouting_show_route_on) + tackST);

            // The current speed and its label appear only when the current is positive; otherwise
            // both views are set to GONE.
            if( this.waypoints.get(position).getCurrentSpeed() > 0 ) {
                currentSpeed.setVisibility(View.VISIBLE);
                currentSpeeText.setVisibility(View.VISIBLE);
                currentSpeed.setText(String.format("%1$,.1f", this.waypoints.get(position).getCurrentSpeed()) + ShowRoutingActivity.this.getString(R.string.weatherrouting_show_route_knots_towards) + String.format("%1$,.0f", this.waypoints.get(position).getCurrentDirection()) + "°");
            } else {
                currentSpeed.setVisibility(View.GONE);
                currentSpeeText.setVisibility(View.GONE);
            }

            return rowView;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloads the selected file every time the activity returns to the foreground; with no
            // saved routing this also finishes the activity and opens MainActivity.
            displayRoute(routingSpinner.getSelectedItemPosition());
        } catch (Exception e) {
            // String.valueOf keeps a null message from reaching Log as null, and the exception is
            // also passed so the stack trace is logged.
            Log.e("ShowRoutingActivity", String.valueOf(e.getMessage()), e);
            logger.error("ShowRoutingActivity " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Static accessor for the class-wide logger that the catch blocks write to.
     */
    public static Logger getLogger() {
        return logger;
    }

}
