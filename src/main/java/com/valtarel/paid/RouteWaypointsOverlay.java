/*
 * Shows one pin per route waypoint and can add a great-circle line overlay for each leg.
 * osmdroid's ItemizedOverlay draws the pins, reading them from the items list through createItem
 * and size. drawWaypoints fills that list from the route in order, using each waypoint's list
 * index as the snippet; drawGreatCircleLines is a separate call that adds overlays to the map
 * itself. A tap shows the route name and waypoint name in a toast, while onTouchEvent and
 * onSnapToItem return false and leave those events to other overlays.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Pins for the waypoints of a route, each with the icon of its mark side (the waypoint's altitude
 * code, as the route editor shows it), and the great-circle legs between them.
 */
public class RouteWaypointsOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Backs createItem and size; every add is followed by populate so the base class re-reads the
	 * count.
	 */
	public ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	public Activity activity;
	public Route route;
	public Drawable marker;
	public boolean draggable;
	public MapView mapView;

	public RouteWaypointsOverlay(Activity activity, Route route, Drawable marker, boolean draggable, MapView mapView) {
		super(marker);
		this.activity = activity;
		this.route = route;
		this.marker = marker;
		this.draggable = draggable;
		this.mapView = mapView;
		// populate must run after items changes so the base class sees the current size; here it
		// registers the still empty list.
		populate();
	}

	/**
	 * Adds a pin. markCode is the waypoint's mark side: -3/-2 buoys and -1 pin to port, 1 pin and
	 * 2/3 buoys to starboard; any other value keeps the overlay's marker.
	 */
	public void addItem(GeoPoint p, String title, String snippet, double markCode, int gpsObject) {
		OverlayItem newItem = new OverlayItem(title, snippet, p);
		int icon = 0;
		if (markCode == -3.0) {
			icon = R.drawable.buoy_port_2;
		} else if (markCode == -2.0) {
			icon = R.drawable.buoy_port;
		} else if (markCode == -1.0) {
			icon = R.drawable.pin_red;
		} else if (markCode == 1.0) {
			icon = R.drawable.pin_green;
		} else if (markCode == 2.0) {
			icon = R.drawable.buoy_starboard;
		} else if (markCode == 3.0) {
			icon = R.drawable.buoy_starboard_2;
		}
		if (icon != 0) {
			Drawable drawable = activity.getResources().getDrawable(icon);
			// These bounds put the icon's bottom centre on the point, so a pin's tip sits on the
			// waypoint: a 32×48 icon spans x -16..16 and y -48..0.
			drawable.setBounds(-drawable.getIntrinsicWidth() / 2, -drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth() / 2, 0);
			newItem.setMarker(drawable);
		}
		items.add(newItem);
		populate();
	}

	public void drawWaypoints() {
		List<Waypoint> waypoints = route.getWaypoints();
		for (int i = 0; i < waypoints.size(); i++) {
			Waypoint waypoint = waypoints.get(i);
			// The waypoint's altitude is passed as the mark code that picks the icon, and its list
			// index becomes the snippet.
			addItem(new GeoPoint(waypoint.getLatitude(), waypoint.getLongitude()), waypoint.getName(), Integer.toString(i), waypoint.getAltitude(), 0);
		}
	}

	/**
	 * Adds one GreatCircleLineOverlay per leg, sampled at 21 points; legs shorter than 0.0001
	 * degree are skipped.
	 */
	public void drawGreatCircleLines() {
		List<Waypoint> waypoints = route.getWaypoints();
		for (int i = 1; i < waypoints.size(); i++) {
			double startLat = waypoints.get(i - 1).getLatitude();
			double startLng = waypoints.get(i - 1).getLongitude();
			double endLat = waypoints.get(i).getLatitude();
			double endLng = waypoints.get(i).getLongitude();
			// A leg whose ends differ by no more than 0.0001° in both latitude and longitude gets
			// no line.
			if ((Math.abs(startLat - endLat) > 0.0001) || (Math.abs(startLng - endLng) > 0.0001)) {
				double[] lats = new double[21];
				double[] lngs = new double[21];
				for (int j = 0; j < 21; j++) {
					// Fractions 0, 0.05, … up to 1.0 at j = 20 sample the leg from its start to
					// its end.
					lats[j] = GeoMath.intermediate(startLat, startLng, endLat, endLng, j * 0.05, "lat");
					lngs[j] = GeoMath.intermediate(startLat, startLng, endLat, endLng, j * 0.05, "lng");
				}
				// Each call adds new line overlays to the map without removing any added before.
				mapView.getOverlays().add(new GreatCircleLineOverlay(activity, lats, lngs));
			}
		}
		mapView.invalidate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = items.get(index);
		// The route name on the first line, then the tapped waypoint's title.
		Toast.makeText(activity, route.getName() + "\n" + item.getTitle(), Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}
}
