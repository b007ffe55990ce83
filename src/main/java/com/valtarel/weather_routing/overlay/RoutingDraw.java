/*
 * Draws a route's waypoints on an osmdroid map and frames the map around the route.
 * drawRouteWaypoints attaches a RouteWaypointsOverlay to the map's overlay list, then asks it to
 * draw the waypoints and the great-circle lines. zoomToRoute pads the route's minimum and maximum
 * latitude and longitude, centres and zooms the map on that box, and saves the resulting zoom
 * level in the default shared preferences under "zoom_level". The two methods are static and share
 * no state.
 */
package com.valtarel.weather_routing.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.Route;
import com.valtarel.paid.RouteWaypointsOverlay;
import com.valtarel.paid.SailGribApp;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class RoutingDraw{

	/**
	 * A null route does nothing. Each call appends a new overlay to the map's overlay list.
	 */
	public static void drawRouteWaypoints(final Activity activity, final MapView mapView, Route currentRoute) {

	    Context context = SailGribApp.getAppContext();
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	    if (currentRoute != null) {

	        currentRoute.getWaypoints();
	        Drawable waypointDrawable = context.getResources().getDrawable(R.drawable.pin_waypoint);
	        mapView.getOverlays();

	        RouteWaypointsOverlay routeWaypoints = new RouteWaypointsOverlay(activity, currentRoute, waypointDrawable, false, mapView);

	        mapView.getOverlays().add(routeWaypoints);

	        routeWaypoints.drawWaypoints();
	        routeWaypoints.drawGreatCircleLines();
	    }
	}

	public static void zoomToRoute(MapView mapView, Route currentRoute) {

	    // A null route, or one with fewer than two waypoints, leaves the map unchanged. A single
	    // waypoint would give a box of zero size.
	    if (currentRoute == null) {
	        return;
	    } else {
	        if (currentRoute.getWaypointsCount() < 2) {
	            return;
	        }
	    }

	    // Padding in degrees added outward to each side of the box: deltaY for latitude,
	    // deltaXPlus for longitude.
	    double deltaY = 0.4;
	    double deltaXPlus = deltaY;

	    double latPlus = currentRoute.getMaxLat();
	    double latMin = currentRoute.getMinLat();
	    double lonPlus = currentRoute.getMaxLon();
	    double lonMin = currentRoute.getMinLon();
	    // Measures the diagonal of the box, from its north-west corner to its south-east corner.
	    double miles = GeoMath.distance(latPlus, lonMin, latMin, lonPlus);
	    if (miles < 100) // for zoom, the distance in miles with deltaY and deltaX results into a huge distance for small (nm) distance. We need to set smaller deltas.
	    {
	        deltaY = 0.1;
	        deltaXPlus = deltaY;
	    }

	    // route crossing the antimeridian
	    if ((lonPlus >= 0 && lonMin < 0) || (lonPlus <= 0 && lonMin > 0)) {
	        // This applies when the longitudes differ in sign, span more than 200 degrees and one
	        // of them lies beyond 100. lonMin is then moved by 360 so the box spans across 180.
	        // Example: lonPlus 170 and lonMin -170 give lonMin 190 and padding 2. After padding,
	        // east is 172 and west is 188.
	        if (Math.abs(lonPlus - lonMin) > 200) {
	            if (Math.abs(lonPlus) > 100 || Math.abs(lonMin) > 100) {
	                lonMin += 360;
	                deltaXPlus = 2;
	            }
	        }
	    }

	    // Above 75 degrees of latitude, both paddings become 4. This overrides the 0.1, 0.4 and
	    // antimeridian values.
	    if (Math.max(Math.abs(latPlus), Math.abs(latMin)) > 75) {
	        deltaY = deltaXPlus = 4;
	    }

	    // Both branches of each test do the same thing: latitude bounds grow by deltaY and
	    // longitude bounds by deltaXPlus.
	    if (latPlus >= 0) {
	        latPlus = latPlus + deltaY;
	    } else {
	        latPlus = latPlus + deltaY;
	    }

	    if (latMin >= 0) {
	        latMin = latMin - deltaY;
	    } else {
	        latMin = latMin - deltaY;
	    }

	    if (lonPlus >= 0) {
	        lonPlus = lonPlus + deltaXPlus;
	    } else {
	        lonPlus = lonPlus + deltaXPlus;
	    }

	    if (lonMin >= 0) {
	        lonMin = lonMin - deltaXPlus;
	    } else {
	        lonMin = lonMin - deltaXPlus;
	    }

	    if (currentRoute.getWaypointsCount() > 1 || (latPlus + latMin + lonPlus + lonMin) == 0) {

	        // The centre is the point GeoMath.intermediate returns at fraction 0.5 between the
	        // padded north-east and south-west corners, asked for once for latitude and once for
	        // longitude.
	        double itLat = GeoMath.intermediate(latPlus, lonPlus, latMin, lonMin, 0.5, "lat");
	        double itLng = GeoMath.intermediate(latPlus, lonPlus, latMin, lonMin, 0.5, "lng");
	        GeoPoint center = new GeoPoint(itLat, itLng);

	        IMapController mapController = mapView.getController();
	        mapController.setCenter(center);
	        // Fits the padded box with animation, after the centre has been set explicitly.
	        mapView.zoomToBoundingBox(new BoundingBox(latPlus, lonPlus, latMin, lonMin), true);
	        // When either latitude bound is beyond 40 degrees, the fitted zoom is reduced by one
	        // level. This happens only from level 3 upward, so this step never goes below level 2.
	        if (Math.max(Math.abs(latPlus), Math.abs(latMin)) > 40) {
	            int zoomLevel = mapView.getZoomLevel();
	            if (zoomLevel >= 3) {
	                mapController.setZoom(zoomLevel - 1);
	            }
	        }

	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

	        // save current zoom level in preferences
	        SharedPreferences.Editor ed = preferences.edit();
	        // The value is read after the optional one-level zoom-out, so the stored level
	        // includes it.
	        ed.putInt("zoom_level", mapView.getZoomLevel());
	        ed.commit();
	    }
	}

}
