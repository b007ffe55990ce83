/*
 * Builds an osmdroid marker layer from the isochrone's selected points so the user can tap one and
 * make it the pivot point for a new routing run. The constructor picks marker sizes from the zoom
 * level, then adds a red marker for each point within 0.01 GeoMath distance of the isochrone's
 * closest point and, above zoom 6, a grey marker for every other point. The items list backs
 * createItem and size, and each add calls populate. A tap stores the item in selectedItem and
 * opens a confirmation dialog whose positive button writes the pivot coordinates and flags to the
 * default shared preferences.
 */
package com.valtarel.weather_routing.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.Route;
import com.valtarel.paid.SailGribApp;
import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class IsochronePivotOverlayItems extends ItemizedOverlay<OverlayItem>
{
	public static final String						LOG_TAG							= "IsochronePivotOverlayItems";
	
	/**
	 * Red items are added before grey ones, so a tap index follows this insertion order, not the
	 * isochrone order.
	 */
	public ArrayList<OverlayItem>					items							= new ArrayList<OverlayItem>();
	/**
	 * Read at button click through getSelectedItem, so it holds whichever item was tapped last.
	 */
	public OverlayItem								selectedItem;	// Item selected by the user via tapping
	public MapView									mapView;		// Map view
	public Drawable									redMarker;		// Red Point Marker
	public Drawable									greyMarker;		// Grey Point Marker

	public Isochrone								isochrone;		// The isochrone to display
	public Route									route;
	public Activity									activity;		// Activity holding the overlay
	public Context									context;
	/**
	 * Fetched once in the constructor, so a later change on the isochrone does not recolour
	 * existing markers.
	 */
	public RoutingPoint								closestPoint;	// the closest point of the isochrone, marked in red

	public IsochronePivotOverlayItems(Isochrone isochrone, Route route, Drawable defaultMarker, MapView mapView, Activity activity)
	{
		super(defaultMarker);
		this.isochrone = isochrone;
		this.route = route;
		this.mapView = mapView;
		this.activity = activity;
		context = SailGribApp.getAppContext();
		closestPoint = isochrone.getClosetPoint();

		// Get the grey and red point icons for displaying isochrone points, sized by zoom level
		if (mapView.getZoomLevel() >= 14)
		{
			// Zoom 14 and above gives large icons, zoom 10 to 13 gives normal icons, and anything
			// lower gives tiny ones. For example, zoom 8 uses tiny icons. Both drawables must be
			// set before the add methods below run.
			greyMarker = toBitmapDrawable(context.getResources().getDrawable(R.drawable.isochrone_point_round_large_grey));
			redMarker = toBitmapDrawable(context.getResources().getDrawable(R.drawable.isochrone_point_round_large_red));
		}
		else
		if (mapView.getZoomLevel() >= 10)
		{
			greyMarker = toBitmapDrawable(context.getResources().getDrawable(R.drawable.isochrone_point_round_grey));
			redMarker = toBitmapDrawable(context.getResources().getDrawable(R.drawable.isochrone_point_round_red));
		}
		else
		{
			greyMarker = toBitmapDrawable(context.getResources().getDrawable(R.drawable.isochrone_point_round_tiny_grey));
			redMarker = toBitmapDrawable(context.getResources().getDrawable(R.drawable.isochrone_point_round_tiny_red));
		}

		// Populate the list of markers for each isochrone point
		if (mapView.getZoomLevel() > 6) {
			// Zoom 8 shows every point, while zoom 5 shows only the red closest point(s).
			addIsochronePoints();
		} else {
			addClosestPoint();
		}
	}
	
	/**
	 * Rasterizes the resource drawable at its intrinsic size onto an ARGB_8888 bitmap. The
	 * drawable needs positive intrinsic width and height, because createBitmap rejects zero or
	 * negative sizes.
	 */
	private Drawable toBitmapDrawable(Drawable d)
	{
		Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap); 
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		d.draw(canvas);
		
		// Convert bitmap into drawable
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Same as addItem except that it uses the red marker. Calling populate after each add keeps
	 * the base class in step with the items list.
	 */
	public void addClosestItem(GeoPoint p, String title, String snippet, int sortIndex)
	{
		OverlayItem overlayItem = new OverlayItem(title, snippet, p);
		overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		overlayItem.setMarker(redMarker);
		items.add(overlayItem);
		populate();
	}

	/**
	 * The red-only path used at zoom 6 and below. It can add several red markers if more than one
	 * point falls within the threshold, and none if no point does.
	 */
	public void addClosestPoint() {
		// Add markers for the isochrone points
		List<RoutingPoint> isochronePoints = isochrone.getSelectedIsochronePoints();
		for (int i = 0; i < isochronePoints.size(); i++)
		{
			// Truncates to integer microdegrees, as the E6 GeoPoint constructor expects. For
			// example, 43.1234567 becomes 43123456.
			int lat = (int)(isochronePoints.get(i).getLat2()*1E6);
			int lng = (int)(isochronePoints.get(i).getLng2()*1E6);
			GeoPoint p = new GeoPoint(lat, lng, 0);
			double distance = GeoMath.distance(p.getLatitude(), p.getLongitude(), closestPoint.getLat2(), closestPoint.getLng2());
			// The snippet keeps the isochrone index i, because the item's own index in items can
			// differ from it.
			if (distance < 0.01) {
				addClosestItem(p, "", Integer.toString(i), 0);
            }
		}
	}

	/**
	 * Runs two passes over the points so that all red items come first in the items list and the
	 * grey items follow.
	 */
	public void addIsochronePoints()
	{
		// Add markers for the isochrone points
		List<RoutingPoint> isochronePoints = isochrone.getSelectedIsochronePoints();

		//first, add the red marker that coincide with the closest point
		for (int i = 0; i < isochronePoints.size(); i++)
		{
			int lat = (int)(isochronePoints.get(i).getLat2()*1E6);
			int lng = (int)(isochronePoints.get(i).getLng2()*1E6);
			GeoPoint p = new GeoPoint(lat, lng, 0);
			double distance = GeoMath.distance(p.getLatitude(), p.getLongitude(), closestPoint.getLat2(), closestPoint.getLng2());
			if (distance < 0.01) {
				addClosestItem(p, "", Integer.toString(i), 0);
            }
		}

		//then, add all other markers as grey points.
		for (int i = 0; i < isochronePoints.size(); i++)
		{
			int lat = (int)(isochronePoints.get(i).getLat2()*1E6);
			int lng = (int)(isochronePoints.get(i).getLng2()*1E6);
			GeoPoint p = new GeoPoint(lat, lng, 0);
			double distance = GeoMath.distance(p.getLatitude(), p.getLongitude(), closestPoint.getLat2(), closestPoint.getLng2());
			// The negated test is the exact complement of the red pass, so each point is added
			// once, and a NaN distance also falls into the grey set.
			if (!(distance < 0.01)) {
				addItem(p, "", Integer.toString(i), 0);
            }
		}
	}

	public void addItem(GeoPoint p, String title, String snippet, int sortIndex)
	{
		OverlayItem overlayItem = new OverlayItem(title, snippet, p);
		overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		overlayItem.setMarker(greyMarker);
		items.add(overlayItem);
		populate();		// will call createItem() for each OverlayItem in the list.
	}
	
	@Override
	public OverlayItem createItem(int i)
	{
		// The index i refers to the items list, which is the order the add methods used.
		return items.get(i);
	}
	
	@Override
	public int size()
	{
		return items.size();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		// Returning false passes raw touch events on to the map and the other overlays.
		return false;
	}

	@Override
	public boolean onTap(int i)
	{
		// The index i is the position in items, so the isochrone index is available only from the
		// item's snippet.
		selectedItem = items.get(i);
		Log.d(LOG_TAG, " Isochrone Pivot Overlay Item tapped (index: " + i + ")");
		SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Cleared before the dialog opens, so cancelling or dismissing the dialog leaves it false.
		preferencesEditor.putBoolean("runPivotWr", false);
		preferencesEditor.commit();
		new AlertDialog.Builder(activity)
				.setTitle(context.getString(R.string.weatherrouting_messages_set_pivot_title))
				.setMessage(context.getString(R.string.weatherrouting_messages_set_pivot_text))
				.setPositiveButton(context.getString(R.string.weatherrouting_messages_set_pivot_button_positive), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Update the pivot point on preferences
						SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext(IsochronePivotOverlayItems.this)).edit();
						// Coordinates are narrowed to float, which limits their precision, and
						// each flag is committed as it is set.
						prefsEditor.putFloat("pivot_point_latitude", (float)getSelectedItem(IsochronePivotOverlayItems.this).getPoint().getLatitude());
						prefsEditor.putFloat("pivot_point_longitude", (float)getSelectedItem(IsochronePivotOverlayItems.this).getPoint().getLongitude());
						prefsEditor.commit();
						prefsEditor.putBoolean("update_start_position_if_at_sea", false);
						prefsEditor.commit();
						prefsEditor.putBoolean("isPivotWr", true);
						prefsEditor.commit();
						// Set last, after the pivot coordinates and isPivotWr are already stored.
						prefsEditor.putBoolean("runPivotWr", true);
						prefsEditor.commit();
					}
				})
				.setNegativeButton(context.getString(R.string.weatherrouting_messages_set_pivot_button_negative), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					// Do nothing
				}
				}).show();
		// Returning true consumes the tap, so it is not handed on to other overlays.
		return true;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView)
	{
		// Returning false means no snapping to an item is reported.
		return false;
	}

	// Accessors
	public static Context getContext(IsochronePivotOverlayItems overlay)
	{
		// Static accessors that let the anonymous dialog listener reach the overlay's context and
		// its tapped item.
		return overlay.context;
	}
	
	public static OverlayItem getSelectedItem(IsochronePivotOverlayItems overlay)
	{
		return overlay.selectedItem;
	}
}
