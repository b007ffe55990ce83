/*
 * Shows the routing's waypoints as tappable markers on an osmdroid map. The constructor turns the
 * round routing-point drawable into a bitmap marker. It then adds one OverlayItem per waypoint
 * except the last, calling populate() after each add. createItem and size serve ItemizedOverlay
 * from the items list. A tap looks up the waypoint at the same index in the routing, writes 0 to
 * preference "c", and stores the waypoint time under "routingSetTimeMilli" when it is positive.
 * The touch and snap handlers return false, so those events are not consumed here.
 */
package com.valtarel.weather_routing.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import com.valtarel.R;
import com.valtarel.paid.Routing;
import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Itemized overlay placing the routing points on the map. Tapping a point stores its time as the routing time.
 */
public class RoutingOverlayItems extends ItemizedOverlay<OverlayItem>{

	public static final String	logTag	= RoutingOverlayItems.class.getSimpleName();
	/**
	 * Position i in this list holds routing waypoint i; onTap relies on this to turn a tapped
	 * index into a waypoint time.
	 */
	public ArrayList				items	= new ArrayList();
	public Activity					activity;
	public MapView					mapView;

	public OverlayItem				tappedItem;
	public Context					context;
	
	public Routing 					routing;
	public Drawable 				marker;
	
	public RoutingOverlayItems(Routing routing, Drawable drawable, MapView mapView, final Activity activity) {

		super(drawable);
		this.routing = routing;
		this.mapView = mapView;
		this.activity = activity;
		this.context = SailGribApp.getAppContext();
		
		// marker used for every routing point
		marker = toBitmapDrawable(context.getResources().getDrawable(R.drawable.routing_point_round_transparent));
		// Must run after marker is assigned, because addItem sets marker on every new item.
		addRoutingPoints();
		
	}
	
	/**
	 * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap. Bitmap.createBitmap
	 * throws if the drawable reports no positive intrinsic width or height.
	 */
	private Drawable toBitmapDrawable(Drawable drawable) {
		Bitmap bitmap;
		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        return bitmapDrawable;
	}

	public void addItem(GeoPoint p, String title, String snippet, int GPS_object) {
		OverlayItem newItem = new OverlayItem(title, snippet, p);
		// The centre hotspot puts the middle of the marker on the geographic point rather than its
		// bottom edge.
		newItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

		 newItem.setMarker(marker);

		items.add(newItem);
		populate();
	}

	
	public void addRoutingPoints(){
		
		// The loop stops before the last waypoint, so it gets no marker. A routing with 0 or 1
		// waypoint adds nothing. The snippet carries the index as text.
		for(int i = 0; i < routing.getWaypointsCount()-1; i++){
			// Degrees are scaled to integer micro-degrees and the cast truncates, so 47.1234567
			// becomes 47123456.
			int latE6 = (int) (routing.getWaypoint(i).getLatitude() * 1E6);
			int lonE6 = (int) (routing.getWaypoint(i).getLongitude() * 1E6);
			addItem(new GeoPoint(latE6, lonE6, 0), "", Integer.toString(i), 0);
		}
		
	}
	
	
	@Override
	public OverlayItem createItem(int position) {
		return (OverlayItem) items.get(position);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}

	@Override
	public boolean onTap(int index) {
		
		// Kept in a public field so other code can read the last tapped item.
		tappedItem = (OverlayItem) items.get(index);
		Log.d(logTag, " Routing Overlay Item tapped (index: " + index + ")");

		long t = routing.getWaypoint(index).getTimenr();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		// "c" is reset to 0 and committed on every tap, before the time is considered.
		ed.putLong("c", 0L);
		ed.commit();
		// A time of 0 or less leaves any earlier routingSetTimeMilli in place.
		if (t > 0L) {
			ed.putLong("routingSetTimeMilli", t);
			ed.commit();
		}
		
		return true;
	}

}
