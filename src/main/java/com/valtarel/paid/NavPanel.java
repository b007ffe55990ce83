/*
 * Fills a navigation panel layout with the current route name, a waypoint spinner, and bearing and
 * distance to the active waypoint. The active waypoint is persisted in shared preferences under
 * the nav_panel_active_wpt keys. The two-argument constructor and setRoute read those keys back,
 * so a restart restores the previous target. Selecting a spinner item saves the waypoint and
 * updates the BTW and DTW fields from the last known device location. refreshActiveWaypoint shows
 * a lone waypoint without a route, and resetRoute blanks the panel. setScaled_width must be called
 * before the text is set, because its default of 0 selects the short labels.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarel.util.AutoFitTextView;

import org.osmdroid.util.GeoPoint;

public class NavPanel {
    /** Tag for Log messages. */
    private static final String TAG = "NavPanel";
    private Context context;
    private LinearLayout layout;
    /**
     * Screen width below 480 selects the short label forms without the "Route:", "BTW:" and "DTW:"
     * prefixes.
     */
    private float scaled_width;
    private Route route;
    private Waypoint activeWaypoint;
    private Spinner spinnerWaypoints;
    private ArrayAdapter waypointAdapter;
    private SharedPreferences preferences;
    /**
     * Backing array for the spinner adapter; it is rebuilt whenever the route or the lone waypoint
     * changes.
     */
    private CharSequence[] waypointNames;

    public NavPanel (LinearLayout linearLayout) {
        this.context = SailGribApp.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.layout = linearLayout;

    }

    public NavPanel (LinearLayout linearLayout, Route newRoute) {
        this.context = SailGribApp.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.layout = linearLayout;

        this.route = newRoute;
        // A saved waypoint is restored only when its status flag is true and at least one of its
        // coordinates is non-zero, because 0 is the missing-key default.
        if (this.route != null) {
            setRoute(newRoute);
        }
        else if (preferences.getBoolean("nav_panel_active_wpt_status", false) && (preferences.getFloat("nav_panel_active_wpt_latitude", 0)!= 0||
                preferences.getFloat("nav_panel_active_wpt_longitude", 0)!= 0)) { //restore last waypoint
            activeWaypoint = new Waypoint( preferences.getFloat("nav_panel_active_wpt_latitude", 0), preferences.getFloat("nav_panel_active_wpt_longitude",0 ));
            activeWaypoint.setName(preferences.getString("nav_panel_active_wpt_name", "WP"));
            // The restored waypoint is shown alone and not saved again, so the stored cross-track
            // start point keeps its earlier value.
            refreshActiveWaypoint(activeWaypoint);
        }

    }

    /** Returns the current route displayed in nav panel.
     * @return the route
     */
    public Route getRoute() {
        return this.route;
    }

    public void setScaled_width(float scaled_width) {
        this.scaled_width = scaled_width;
    }

    /**
     * Sets the route.
     *
     * @param route
     *            the new route to display.
     */
    public void setRoute(Route route) {
        this.route = route;
        // Storing null and returning leaves the panel's views as they were; resetRoute is the call
        // that blanks them.
        if (route == null) {
            return;
        }

        TextView routeNameTV =  (AutoFitTextView) layout.findViewById(R.id.textViewNavPanelRoute);

        if (scaled_width < 480) {
            routeNameTV.setText(this.route.getName());
        } else {
            routeNameTV.setText("Route: " + this.route.getName());
        }

        Spinner spinner = (Spinner) layout.findViewById(R.id.spinnerNavPanelWaypoint);

        waypointNames = new CharSequence[this.route.getWaypoints().size()];
        for (int i = 0; i < this.route.getWaypoints().size() ; i++) {
            waypointNames[i] = (CharSequence) this.route.getWaypoints().get(i).getName();
        }

        // The adapter gets the names in route order, so a spinner position doubles as an index
        // into route.getWaypoints().
        waypointAdapter= new ArrayAdapter(SailGribApp.getAppContext(), R.layout.simple_spinner_item_route, waypointNames);
        spinner.setAdapter(waypointAdapter);
        waypointAdapter.setDropDownViewResource(R.layout.msimple_spinner_item_wpt_navpanel);

        /** Defining Spinner Listener event*/
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                try {

                    // Saves the selection, which also resets the stored cross-track start time and
                    // position.
                    setActiveWaypointFromPosition(position);
                    if (activeWaypoint == null) {
                        return;
                    }
                    GeoPoint p = getCurrentPosition();
                    // Zero latitude serves as "no fix" here. getCurrentPosition returns (0,0)
                    // without a location, so a position or waypoint exactly on the equator also
                    // skips the update.
                    if (p.getLatitude() != 0 && activeWaypoint.getLatitude() != 0) {
                        AutoFitTextView tv = (AutoFitTextView) layout.findViewById(R.id.textViewNavPanelBTW);
                        tv.setEnableSizeCache(false);
                        if (scaled_width < 480) { //smaller screens
                            // Bearing is printed with no decimals and a grouping separator, for
                            // example 87.6 becomes "88°".
                            tv.setText(String.format("%1$,.0f\u00b0", activeWaypoint.getBearingToWaypoint(p.getLatitude(),p.getLongitude() ) ));
                        }
                        else {
                            tv.setText(String.format("BTW: %1$,.0f\u00b0", activeWaypoint.getBearingToWaypoint(p.getLatitude(),p.getLongitude() ) ));
                        }
                        tv = (AutoFitTextView) layout.findViewById(R.id.textViewNavPanelDTW);

                        if (scaled_width < 480) { //smaller screens
                            // Distance is printed with one decimal in nautical miles, for example
                            // 12.34 becomes "12.3nm".
                            tv.setText(String.format("%1$,.1fnm", activeWaypoint.getDistanceToWaypoint(p.getLatitude(),p.getLongitude() ) ));
                        }
                        else {
                            tv.setText(String.format("DTW: %1$,.1fnm", activeWaypoint.getDistanceToWaypoint(p.getLatitude(),p.getLongitude() ) ));
                        }
                        tv.setEnableSizeCache(false);
                        tv = (AutoFitTextView) layout.findViewById(R.id.textViewNavPanelVMC);

                        tv.setText("VMC:");
                        TextView tv2 = (TextView) layout.findViewById(R.id.textViewNavPanelTTG);
                        tv2.setText("TTG:");
                        tv2 = (TextView) layout.findViewById(R.id.textViewNavPanelETA);
                        tv2.setText("ETA:");
                    }
                }
                catch (Exception e) {
                    // Any failure in the update is logged and swallowed, so a bad selection never
                    // reaches the spinner's caller.
                    Log.e(TAG, "" + e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //check if saved active wpt on same route as current active route

        if (!preferences.getBoolean("nav_panel_active_wpt_status", false)) {
            //set as default waypoint next to start
            try {
                // With no saved target, the second waypoint is chosen, since the first is the
                // start; a route with fewer than two waypoints gets no default.
                if (this.route.getWaypoints().size()>=2) {
                    spinner.setSelection(1);
                    activeWaypoint = this.route.getWaypoints().get(1);
                    saveActiveWaypoint();
                }

            }
            catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
            }
        }
        else {
            // Route names are compared without case; a waypoint saved without a route stores "",
            // which matches only a route with an empty name.
            if (preferences.getString("nav_panel_active_wpt_route_name", "").equalsIgnoreCase(route.getName())) {
                // same route


                //add info into activeWpt

                activeWaypoint = new Waypoint();
                activeWaypoint.setLatitude(preferences.getFloat("nav_panel_active_wpt_latitude",0 ));
                activeWaypoint.setLongitude(preferences.getFloat("nav_panel_active_wpt_longitude",0 ));
                activeWaypoint.setName(preferences.getString("nav_panel_active_wpt_name", ""));


                // set spinner
                for (int i = 0; i < this.route.getWaypoints().size() ; i++) {
                    // The first waypoint whose name matches without case wins. If none matches,
                    // the restored waypoint stays active and the spinner keeps its current item.
                    if (this.route.getWaypoints().get(i).getName().equalsIgnoreCase(preferences.getString("nav_panel_active_wpt_name", ""))) {
                        spinner.setSelection(i);
                        return;

                    }
                }
            }
            else {
                // other route: show the saved waypoint alone
                activeWaypoint = new Waypoint();
                activeWaypoint.setLatitude(preferences.getFloat("nav_panel_active_wpt_latitude",0 ));
                activeWaypoint.setLongitude(preferences.getFloat("nav_panel_active_wpt_longitude",0 ));
                activeWaypoint.setName(preferences.getString("nav_panel_active_wpt_name", ""));
                // The listener is removed first, so the spinner's own selection callback cannot
                // replace the saved waypoint from another route.
                spinner.setOnItemSelectedListener(null);
                refreshActiveWaypoint(activeWaypoint);


            }

        }

    }

    /**
     * Sets the active waypoint and saves it in the preferences.
     */
    public void setActiveWaypoint(Waypoint savedActiveWaypoint) {
        this.activeWaypoint = savedActiveWaypoint;
        saveActiveWaypoint();
    }

    public Waypoint getActiveWaypoint() {
        return activeWaypoint;
    }
    /**
     * Shows the given waypoint as the only active waypoint in the nav panel.
     */
    public void refreshActiveWaypoint(Waypoint newWaypoint) {
        // Only the in-memory target and the views change; nothing is written to preferences, and
        // the route field is left as it is.
        activeWaypoint = newWaypoint;
        TextView routeNameTV =  (AutoFitTextView) layout.findViewById(R.id.textViewNavPanelRoute);
        String routeText = context.getString(R.string.beacon_route_to) + newWaypoint.getName();
        if (scaled_width < 480) {
            routeNameTV.setText(routeText);
        } else {
            routeNameTV.setText("Route: " + routeText);
        }

        waypointNames = new CharSequence[1];
        waypointNames[0] = (CharSequence) newWaypoint.getName();
        waypointAdapter= new ArrayAdapter(SailGribApp.getAppContext(), R.layout.simple_spinner_item_route, waypointNames);
        Spinner spinner = (Spinner) layout.findViewById(R.id.spinnerNavPanelWaypoint);
        spinner.setAdapter(waypointAdapter);
    }

    /**
     * Set active waypoint in the nav panel from position
     * @param position
     */
    public void setActiveWaypointFromPosition(int position) {
        if (route == null) {
            return;
        }
        // The position must be a valid index into the route's waypoints; it comes from the
        // spinner, which was filled from that same list.
        activeWaypoint = this.route.getWaypoints().get(position);
        saveActiveWaypoint();
    }

    /**
     * Save active waypoint in the preferences
     */
    private void saveActiveWaypoint() {
        // activeWaypoint must be set before calling; a waypoint set without a route (a point or a
        // beacon gone to from the map) saves an empty route name.
        SharedPreferences.Editor editor = preferences.edit();
        // The route name written here is what setRoute later compares to decide whether the saved
        // waypoint belongs to the new route.
        editor.putString("nav_panel_active_wpt_route_name", route == null ? "" : route.getName());
        editor.putString("nav_panel_active_wpt_name", activeWaypoint.getName());
        editor.putFloat("nav_panel_active_wpt_latitude", (float) activeWaypoint.getLatitude());
        editor.putFloat("nav_panel_active_wpt_longitude", (float) activeWaypoint.getLongitude());
        if (activeWaypoint == null) {
            editor.putBoolean("nav_panel_active_wpt_status", false);
        } else {
            editor.putBoolean("nav_panel_active_wpt_status", true);
        }
        Log.d(TAG, "nav_panel_active_wpt set to " + (float) activeWaypoint.getLatitude() + " | " + (float) activeWaypoint.getLongitude());
        // Each save restarts cross-track tracking from now and from the last location other code
        // stored under the mLastLocation keys; 0 is written when those keys are missing.
        editor.putLong("nav_panel_start_xtrack_timemmili", System.currentTimeMillis());
        editor.putFloat("nav_panel_start_xtrack_latitude", preferences.getFloat("mLastLocationLatitude", 0));
        editor.putFloat("nav_panel_start_xtrack_longitude", preferences.getFloat("mLastLocationLongitude", 0));
        // commit writes synchronously, so a constructor running right after sees the new values.
        editor.commit();
        Log.d(TAG, "nav_panel_start_xtrack set to " + preferences.getFloat("mLastLocationLatitude", 0) + " | " + preferences.getFloat("mLastLocationLongitude", 0));

    }

    /** Resets the current route and active waypoint displayed in the nav panel. */
    public void resetRoute() {
        this.route=null;
        this.activeWaypoint = null;

        SharedPreferences.Editor editor = preferences.edit();
        // Only the status flag is cleared; the old coordinates stay stored but are ignored because
        // the constructor and setRoute check this flag first.
        editor.putBoolean("nav_panel_active_wpt_status", false);
        editor.commit();

        TextView tv = (AutoFitTextView) layout.findViewById(R.id.textViewNavPanelRoute);
        tv.setText("Route: ______");
        waypointNames = new CharSequence[1];
        waypointNames[0] = "___";

        waypointAdapter= new ArrayAdapter(SailGribApp.getAppContext(), R.layout.simple_spinner_item_route, waypointNames);
        // The spinner view is looked up once and cached for later resets.
        if (spinnerWaypoints == null) {
            spinnerWaypoints = (Spinner) layout.findViewById(R.id.spinnerNavPanelWaypoint);
        }
        spinnerWaypoints.setAdapter(waypointAdapter);
        spinnerWaypoints.setSelection(0);
    }

    /**
     * Gets the linear layout displayed in the nav panel.
     *
     * @return the layout view used to display the route info.
     */
    public LinearLayout getLinearLayoutNavPanel() {

        return layout;
    }


    private GeoPoint getCurrentPosition() {
        GeoPoint lastKnownPosition;
        Context context = SailGribApp.getAppContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Coarse accuracy with enabledOnly true picks among enabled providers; if none fits, the
        // result stays at (0,0).
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String bestProvider = lm.getBestProvider(criteria, true);

        lastKnownPosition = new GeoPoint(0,0);

        if (bestProvider != null) {
            Location location = lm.getLastKnownLocation(bestProvider);
            if (location != null) {
                lastKnownPosition = new GeoPoint(location.getLatitude(), location.getLongitude());
            }
        }

        return lastKnownPosition;
    }


}
