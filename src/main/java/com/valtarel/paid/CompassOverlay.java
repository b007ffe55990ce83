/*
 * Lets the user drag two compass pins on an osmdroid map and shows their coordinates in info
 * bubbles, along with the distance in NM and the rhumb-line bearing between them. When sail-chart
 * navigation is on, the bubbles also show an angle against the boat's course and a sail name.
 * showCompass must run first: it places both pins, creates the two Marker bubbles and fills the
 * item list that ItemizedOverlay reads through createItem and size. onTouchEvent then lifts a hit
 * pin out of that list on touch down and moves a floating ImageView while dragging. On release it
 * rebuilds both items, moves the Markers, recomputes the bubble text and redraws the optional
 * great circle line, with waypoint1 and waypoint2 holding the shared positions of the two pins.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtarel.sailchart.SailChart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * ItemizedOverlay with two draggable compass markers on the map,
 * showing the distance and loxodromic bearing between them.
 *
 */
public class CompassOverlay extends ItemizedOverlay<OverlayItem> {
	
	public final static String TAG = "CompassOverlay";
	public Logger log = Logger.getLogger(CompassOverlay.class);
	/**
	 * Backing list for the overlay; every change must be followed by populate() so the base class
	 * re-reads it through size() and createItem().
	 */
	public ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	/**
	 * The item taken out of overlayItems while a drag is in progress; MOVE, UP and CANCEL are
	 * handled here only while it is non-null.
	 */
	public OverlayItem draggedItem = null;
	public MapView mapView; 
	public Activity activity;
	/**
	 * Drawable that addItem rotates into each new marker; onTouchEvent overwrites it with the
	 * drawable of each item it hit-tests, so later addItem calls and the dropped item reuse that
	 * drawable.
	 */
	public Drawable itemDrawable;
	public ImageView dragImage = null;

	/**
	 * Taken from the drag image's intrinsic size so moveDragImage can put the image's bottom
	 * centre at the touch point.
	 */
	public int iconHalfWidth = 0;
	public int iconHeight = 0;

	/**
	 * Touch position relative to the grabbed pin's anchor, set on ACTION_DOWN and subtracted on
	 * move and drop so the pin does not jump to the finger.
	 */
	public int grabOffsetX = 0;
	public int grabOffsetY = 0;
	public Context context;

	/**
	 * Current positions of pin 1 and pin 2; drop handling reads the position of the pin that was
	 * not moved from here.
	 */
	public Waypoint waypoint1 = new Waypoint();
	public Waypoint waypoint2 = new Waypoint();
	
	/**
	 * Info-bubble markers created by showCompass and moved along with the pins on each drop.
	 */
	public Marker compassMarker1, compassMarker2;
	
	//great circle
	public GreatCircleLineOverlay greatCircleLine;
	public boolean greatCircleEnabled = false;
	
	public String coordinateFormat;
	public DecimalFormat distanceFormat;
	
	/**
	 * Speed and course passed to showCompass; the angle and sail lines are added only when the
	 * speed is above zero.
	 */
	public double boatSpeed, heading;
	/**
	 * Loaded in the constructor when the sailchart preference is on, otherwise created the first
	 * time a sail line is built.
	 */
	public SailChart sailChart;
	
	public SharedPreferences preferences;

	/**
	 * Creates a draggable marker overlay
	 * @param activity The activity holding the drag image view
	 * @param defaultMarker The marker to use as the default marker
	 * @param mapView The MapView the markers should be added to
	 * @param greatCircleLine The great circle line overlay between the markers
	 * @param greatCircleEnabled Whether the great circle line is enabled
	 */
	public CompassOverlay(Activity activity, Drawable defaultMarker, MapView mapView, GreatCircleLineOverlay greatCircleLine, boolean greatCircleEnabled) {
		super(defaultMarker);
		this.activity = activity;
		this.itemDrawable = defaultMarker;
		this.mapView = mapView;
		this.greatCircleLine = greatCircleLine; //the great circle line overlay
		this.greatCircleEnabled = greatCircleEnabled;
		this.context = SailGribApp.getAppContext();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Read again on each drop, so a changed preference takes effect at the next drag; "dd" and
		// "dms" select other formats, and any other value gives degrees with decimal minutes.
		coordinateFormat = PreferenceManager.getDefaultSharedPreferences(context).getString("unit_coordinates", "ddm");
	
		// The activity layout must contain drag_waypoint with a drawable set, since its intrinsic
		// size is read right away.
		dragImage = (ImageView)activity.findViewById(R.id.drag_waypoint);
		iconHalfWidth = dragImage.getDrawable().getIntrinsicWidth() / 2;
		iconHeight = dragImage.getDrawable().getIntrinsicHeight();
		
		distanceFormat = new DecimalFormat("0.0");
		
		//load the sailchart for sail choice
		if (preferences.getBoolean("sailchart", false)) {
			sailChart = new SailChart(preferences.getString("sailchart_name", "sunfast3200.sail"));
		}
	}
	
	/**
	 * Given x/y values, this updates the dragImage's position
	 *
	 * @param x_touch The horizontal position of the dragImage
	 * @param y_touch The vertical position of the dragImage
	 */
	private void moveDragImage(int x_touch, int y_touch) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)dragImage.getLayoutParams();
		// Places the image so its bottom centre, shifted by the grab offset, sits under the touch;
		// e.g. touch (100,200), half width 16, height 40 and zero offsets give a left margin of 84
		// and a top margin of 160.
		int x = x_touch - iconHalfWidth - grabOffsetX;
		int y = y_touch - iconHeight - grabOffsetY;
		params.setMargins(x,y,0,0);
		dragImage.setLayoutParams(params);
	}
	
	/**
	 * Converts a Drawable to a Bitmap
	 * @param drawable The drawable to convert
	 * 
	 * @return Bitmap
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable hands back its own bitmap; any other drawable is painted onto a new
		// ARGB_8888 bitmap of its intrinsic size.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable)drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	     
		Canvas canvas = new Canvas(bitmap); 
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
		drawable.draw(canvas);
	 	
		return bitmap;
	}

	/**
	 * Adds a marker to the list of markers displayed in the overlay
	 * @param geoPoint GeoPoint at which marker will be added
	 * @param title A title for the marker
	 * @param snippet A snippet for the marker
	 * @param bearing The rotation applied to the marker icon
	 * @param type 0 for a bottom centered hotspot, otherwise centered
	 */
	public void addItem(GeoPoint geoPoint, String title, String snippet, double bearing, int type) {
		OverlayItem item = new OverlayItem(title, snippet, geoPoint); 		
		
		//Set different place of overlayItem based on type:
		//0 = bottom center, otherwise center
		if (type == 0) {
			item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
		}
		else {
			item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		}
		
		// Add rotation to our overlay marker
		Drawable overlayMarker = this.itemDrawable; 
		// The floating drag image is reset to the compass pin each time an item is added.
		dragImage.setImageResource(R.drawable.pin_compass);
		Bitmap icon = drawableToBitmap(overlayMarker); 
		int w = icon.getWidth();
		int h = icon.getHeight();
		float px = w / 2;
		float py = h / 2;
		Matrix matrix = new Matrix();
		// Rotates about the bitmap centre; w / 2 is integer division, so an odd width such as 33
		// pivots at 16.
		matrix.setRotate((float) bearing, px, py);
		Resources resource = context.getResources();
		BitmapDrawable newOverlayMarker = new BitmapDrawable(resource, Bitmap.createBitmap(icon, 0, 0, w, h, matrix, false));
		// ..and apply it 
		item.setMarker(newOverlayMarker);

		overlayItems.add(item);
		// Makes the base class rebuild its item list from overlayItems.
		this.populate();		
	}

	@Override
	public OverlayItem createItem(int i) {
		return this.overlayItems.get(i);
	}	
	
	@Override
	public int size() {
		return this.overlayItems.size();
	}
	
	public void drawGreatCircleLines() {		
		List<Overlay> mapOverlays;
		mapOverlays = mapView.getOverlays();
		 
		//drawgreatCircleLine
		double[] pLat = new double[21];
		double[] pLon = new double[21];
		double latA = waypoint1.getLatitude();
		double lonA = waypoint1.getLongitude();
		double latB = waypoint2.getLatitude();
		double lonB = waypoint2.getLongitude();
		// Draws only when enabled and when the pins differ by more than 0.0001 degrees in latitude
		// or longitude; otherwise the line is left as it was.
		if (greatCircleEnabled && ((Math.abs(latA-latB) > 0.0001) || (Math.abs(lonA-lonB) > 0.0001)) ) {
			double step = 0.0;
			// Samples 21 points at fractions 0, 0.05, ... up to about 1.0 of the way from pin 1 to
			// pin 2, so both ends are included.
			for(int p=0 ; p<21 ; p++) 
			{
				pLat[p] = GeoMath.intermediate(latA,lonA,latB,lonB,step,"lat");
				pLon[p] = GeoMath.intermediate(latA,lonA,latB,lonB,step,"lng");
				step = step + 0.05;
			}
			greatCircleLine.setGreatCircleLineCoordinates(pLat,pLon);
			greatCircleLine.show();
			mapView.postInvalidate();
		}
	}	
	
	/**
	 * erase the items on overlay
	 */
	public void eraseWaypoints() {
		overlayItems.clear();
		populate();
			
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView){
        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        boolean result = false;
        Point markerPoint = new Point(0,0);
        Point touchPoint = new Point(0,0);

        // Convert screen coordinates to geopoint
        final Projection pj = mapView.getProjection();
        
        // Its left and top are subtracted from the projected marker point when measuring how far
        // the touch is from a pin.
        Rect screenRect = pj.getIntrinsicScreenRect();

        if (action == MotionEvent.ACTION_DOWN) {

			// do we hit an marker?
			for (OverlayItem overlayItem : overlayItems) {			
				// Touch occurred within bounds of current overlay item - without rotating				
				pj.fromPixels(x, y);
				pj.toPixels(overlayItem.getPoint(), markerPoint);
				this.itemDrawable = overlayItem.getDrawable(); 
				if (this.itemDrawable != null) {										
					if (hitTest(overlayItem, itemDrawable, x - markerPoint.x + (screenRect.left) , y - markerPoint.y + (screenRect.top))) {
						draggedItem = overlayItem;
						// The pin is hidden so only the floating image shows during the drag; it
						// comes back on drop or cancel, and the return right after the removal
						// ends the iteration.
						this.overlayItems.remove(overlayItem);
						populate();

						// start drag and drop
						grabOffsetX = 0;
						grabOffsetY = 0;
						moveDragImage(x,y);
						dragImage.setVisibility(View.VISIBLE);
						grabOffsetX = x - markerPoint.x + (screenRect.left) ;
						grabOffsetY = y - markerPoint.y + (screenRect.top);
						return true;
					}
				} else {					
					return false;
				}
			}
		} else if (action == MotionEvent.ACTION_MOVE && draggedItem != null) {

            dragImage.setVisibility(View.VISIBLE);
            moveDragImage(x,y);
            return true;


		} else if (action == MotionEvent.ACTION_UP && draggedItem != null) {
			dragImage.setVisibility(View.GONE);
					
			// Convert screen coordinates to geopoint
			GeoPoint geoPoint = (GeoPoint)pj.fromPixels(x - grabOffsetX, y - grabOffsetY);
			OverlayItem myOverlayItem = new OverlayItem(draggedItem.getTitle(), draggedItem.getSnippet(), geoPoint);
			
			myOverlayItem.setMarker(this.itemDrawable);
			// The snippet 1 and 2 branches below clear the list and rebuild both items through
			// addItem; only an unknown snippet keeps this item.
			this.overlayItems.add(myOverlayItem);
			
			coordinateFormat = PreferenceManager.getDefaultSharedPreferences(context).getString("unit_coordinates", "ddm");
			
			double loxo_bearing;
			String drop_info = "";
			
			//get new draggedItem info
			int snippet = Integer.parseInt(draggedItem.getSnippet()); 		
						
			//recalculate distance and loxodromic course
			if (snippet == 1) {				
				// Both items are rebuilt so pin 1 stays first and pin 2 second in the list.
				overlayItems.clear();
				addItem(geoPoint, "geoPoint1", "1", 0.0, 0);
				GeoPoint geoPoint2 = new GeoPoint(waypoint2.getLatitude(), waypoint2.getLongitude(), 0.0);
				addItem(geoPoint2, "geoPoint2", "2", 0.0, 0);
				waypoint1.setLatitude(geoPoint.getLatitude());
				waypoint1.setLongitude(geoPoint.getLongitude());
				compassMarker1.setPosition(geoPoint);
				compassMarker2.setPosition(geoPoint2);

				drop_info = GeoMath.convertLatitudeDectoDegMin(geoPoint.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMin(geoPoint.getLongitude());
				if (coordinateFormat.equals("dd")) {
					drop_info = GeoMath.convertLatitudeDectoDec(geoPoint.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDec(geoPoint.getLongitude());
				} else if (coordinateFormat.equals("dms")) {
					drop_info = GeoMath.convertLatitudeDectoDegMinSec(geoPoint.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMinSec(geoPoint.getLongitude());
				}
				// The other pin's position goes first, matching the argument order showCompass
				// uses for this marker's bubble.
				loxo_bearing = GeoMath.loxo_bearing(geoPoint2.getLatitude(), geoPoint2.getLongitude(), geoPoint.getLatitude(), geoPoint.getLongitude());
				drop_info += "\n" + distanceFormat.format(GeoMath.distance(geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint2.getLatitude(), geoPoint2.getLongitude()))+"NM - " + distanceFormat.format(loxo_bearing) + "\u00B0";
				
				//Calc TWA / sail choice
				if (preferences.getBoolean("in_navigation", false) && boatSpeed > 0 && preferences.getBoolean("sailchart", false)) {
					if(sailChart == null) sailChart = new SailChart(preferences.getString("sailchart_name", "sunfast3200.sail"));
					// Folds the difference between course and bearing into 0..180; e.g. heading
					// 350 and bearing 10 give 340, folded to 20.
					double twa = Math.abs(heading-loxo_bearing) % 360.0;
					if (!(twa <= 180.0)) {
						twa = 360.0 - twa;
					}
					
					//get starboard/ port tack
					int tack = Wind.calcTack(loxo_bearing, heading);
					// A tack value of 0 selects the starboard label; any other value selects the
					// port label.
					drop_info += "\nTWA: " + Math.round(twa) + "\u00B0" + this.context.getResources().getString((tack == 0) ? R.string.tack_starboard_short : R.string.tack_port_short);
					drop_info += "\n" + this.context.getResources().getString(R.string.sailchart_sail) + " " + sailChart.getBoatSail(twa, boatSpeed);
				}
							
				compassMarker1.setTitle(drop_info);
				compassMarker1.showInfoWindow();
				
			} else if (snippet == 2) {
				// Mirrors the pin 1 branch with the roles swapped: pin 1 is rebuilt from
				// waypoint1, and waypoint2 takes the drop point.
				overlayItems.clear();
				GeoPoint geoPoint1 = new GeoPoint(waypoint1.getLatitude(), waypoint1.getLongitude(), 0.0);
				addItem(geoPoint1, "geoPoint1", "1", 0.0, 0);
				addItem(geoPoint, "geoPoint2", "2", 0.0, 0);
				waypoint2.setLatitude(geoPoint.getLatitude());
				waypoint2.setLongitude(geoPoint.getLongitude());
				compassMarker1.setPosition(geoPoint1);
				compassMarker2.setPosition(geoPoint);
				drop_info = GeoMath.convertLatitudeDectoDegMin(geoPoint.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMin(geoPoint.getLongitude());
				if (coordinateFormat.equals("dd")) {
					drop_info = GeoMath.convertLatitudeDectoDec(geoPoint.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDec(geoPoint.getLongitude());
				} else if (coordinateFormat.equals("dms")) {
					drop_info = GeoMath.convertLatitudeDectoDegMinSec(geoPoint.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMinSec(geoPoint.getLongitude());
				}
				// Pin 1's position goes first for pin 2's bubble, as in showCompass.
				loxo_bearing = GeoMath.loxo_bearing(geoPoint1.getLatitude(), geoPoint1.getLongitude(), geoPoint.getLatitude(), geoPoint.getLongitude());
				drop_info += "\n" + distanceFormat.format(GeoMath.distance(geoPoint1.getLatitude(), geoPoint1.getLongitude(), geoPoint.getLatitude(), geoPoint.getLongitude()))+"NM - " + distanceFormat.format(loxo_bearing) + "\u00B0";

				//Calc TWA / sail choice
				if (preferences.getBoolean("in_navigation", false) && boatSpeed > 0 && preferences.getBoolean("sailchart", false)) {
					if(sailChart == null) sailChart = new SailChart(preferences.getString("sailchart_name", "sunfast3200.sail"));
					double twa = Math.abs(heading-loxo_bearing) % 360.0;
					if (!(twa <= 180.0)) {
						twa = 360.0 - twa;
					}
					
					//get starboard/ port tack
					int tack = Wind.calcTack(loxo_bearing, heading);
					drop_info += "\nTWA: " + Math.round(twa) + "\u00B0" + this.context.getResources().getString((tack == 0) ? R.string.tack_starboard_short : R.string.tack_port_short);
					drop_info += "\n" + this.context.getResources().getString(R.string.sailchart_sail) + " " + sailChart.getBoatSail(twa, boatSpeed);
				}
				
				compassMarker2.setTitle(drop_info);
				compassMarker2.showInfoWindow();
				
			} else {
				// For an unknown snippet the dropped item stays in the list as added above, and no
				// waypoint or bubble changes.
				Log.w(TAG, "wrong snippet");
			}
						
			// Redrawn from waypoint1 and waypoint2, which now hold the dropped position.
			drawGreatCircleLines();
			
			// Clearing ends the drag, so later MOVE and UP events go to the base class.
			draggedItem = null;
			
			pj.fromPixels(x, y);
	
			mapView.postInvalidate();
            return true;
		} else if (action == MotionEvent.ACTION_CANCEL && draggedItem != null) {
			// The gesture was taken away: put the pin back where it was.
			dragImage.setVisibility(View.GONE);
			// draggedItem still holds the original position, so re-adding it restores the pin, now
			// at the end of the list.
			this.overlayItems.add(draggedItem);
			populate();
			draggedItem = null;
			mapView.postInvalidate();
			return true;
		}

        // Events not handled above, including a down that hits no pin, go to ItemizedOverlay; true
        // is returned only if it consumed them.
        if (!super.onTouchEvent(event, mapView)) {
            return result;
        }
        return true;
    }

	/**
	 * Display compass rose
	 * @param geoPoint
	 */
	public void showCompass(final GeoPoint geoPoint, final boolean createCenterOnMeMarker, final double sog, final double cog) {
		// Kept for the drop handler, which repeats the angle and sail calculation with these
		// values.
		this.boatSpeed = sog;
		this.heading = cog;
		if (waypoint1 == null) {
			waypoint1 = new Waypoint();
		}
		if (waypoint2 == null) {
			waypoint2 = new Waypoint();
		}
		
		float latituteStart,longitudeStart;
		// Pin 1 starts at the map centre, or at geoPoint when createCenterOnMeMarker is true.
		if (createCenterOnMeMarker == false) {
			//set the point on the center of the map
			GeoPoint mapCenter = (GeoPoint) mapView.getMapCenter();
			latituteStart = mapCenter.getLatitudeE6() / 1E6f;
			longitudeStart = mapCenter.getLongitudeE6() / 1E6f;
			waypoint1.setLatitude(latituteStart);
			waypoint1.setLongitude(longitudeStart);
		} else {
			latituteStart = (float) geoPoint.getLatitude();
			longitudeStart = (float) geoPoint.getLongitude();
			waypoint1.setLatitude(geoPoint.getLatitude());
			waypoint1.setLongitude(geoPoint.getLongitude());
		}
		//second point halfway between the first point and the top of the screen
		float latitudeEnd = latituteStart + (((GeoPoint)mapView.getProjection().fromPixels(0, 0)).getLatitudeE6()/ 1E6f - latituteStart )/2;		
		waypoint2.setLatitude(latitudeEnd);
		waypoint2.setLongitude(longitudeStart);
		
		GeoPoint item1 = new GeoPoint(latituteStart, longitudeStart, 0.0);		
		addItem(item1, "geoPoint1", "1", 0.0, 0);
		GeoPoint item2 = new GeoPoint(latitudeEnd, longitudeStart, 0.0);		
		addItem(item2, "geoPoint2", "2", 0.0, 0);
		
		String drop_info1 = "";
		String drop_info2 = "";
		
		drop_info1 = GeoMath.convertLatitudeDectoDegMin(item1.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMin(item1.getLongitude());
		drop_info2 = GeoMath.convertLatitudeDectoDegMin(item2.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMin(item2.getLongitude());
		if (coordinateFormat.equals("dd")) {
			drop_info1 = GeoMath.convertLatitudeDectoDec(item1.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDec(item1.getLongitude());
			drop_info2 = GeoMath.convertLatitudeDectoDec(item2.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDec(item2.getLongitude());
		} else if (coordinateFormat.equals("dms")) {
			drop_info1 = GeoMath.convertLatitudeDectoDegMinSec(item1.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMinSec(item1.getLongitude());
			drop_info2 = GeoMath.convertLatitudeDectoDegMinSec(item2.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMinSec(item2.getLongitude());
		}		
		
		//add Compass rose overlay marker
		double loxo_bearing;
		
		// The bottom-centre anchor matches the BOTTOM_CENTER hotspot that addItem gives these type
		// 0 items.
		compassMarker1 = new Marker(mapView);
		compassMarker1.setPosition(item1);
		compassMarker1.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		compassMarker1.setIcon(context.getResources().getDrawable(R.drawable.pin_compass));
		// Pin 2 goes first here and pin 1 first for marker 2 below, the same order the drop
		// handler uses.
		loxo_bearing = GeoMath.loxo_bearing(item2.getLatitude(), item2.getLongitude(), item1.getLatitude(), item1.getLongitude());		
		drop_info1 += "\n" + distanceFormat.format(GeoMath.distance(item1.getLatitude(), item1.getLongitude(), item2.getLatitude(), item2.getLongitude()))+"NM - " + distanceFormat.format(loxo_bearing) + "\u00B0";
		
		//Calc TWA / sail choice
		if (preferences.getBoolean("in_navigation", false) && sog > 0 && preferences.getBoolean("sailchart", false)) {
			if(sailChart == null) sailChart = new SailChart(preferences.getString("sailchart_name", "sunfast3200.sail"));
			double twa = Math.abs(cog-loxo_bearing) % 360.0;
			if (!(twa <= 180.0)) {
				twa = 360.0 - twa;
			}

			//get starboard/ port tack
			int tack = Wind.calcTack(loxo_bearing, cog);
			drop_info1 += "\nTWA: " + Math.round(twa) + "\u00B0" + this.context.getResources().getString((tack == 0) ? R.string.tack_starboard_short : R.string.tack_port_short);
			drop_info1 += "\n" + this.context.getResources().getString(R.string.sailchart_sail) + " " + sailChart.getBoatSail(twa, sog);
		}
		
		compassMarker1.setTitle(drop_info1);
		//marker bubble
		mapView.getOverlays().add(compassMarker1);
			
		compassMarker2 = new Marker(mapView);
		compassMarker2.setPosition(item2);
		compassMarker2.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		compassMarker2.setIcon(context.getResources().getDrawable(R.drawable.pin_compass));
		loxo_bearing = GeoMath.loxo_bearing(item1.getLatitude(), item1.getLongitude(), item2.getLatitude(), item2.getLongitude());
		drop_info2 += "\n" + distanceFormat.format(GeoMath.distance(item1.getLatitude(), item1.getLongitude(), item2.getLatitude(), item2.getLongitude()))+"NM - " + distanceFormat.format(loxo_bearing) + "\u00B0";

		//Calc TWA / sail choice
		if (preferences.getBoolean("in_navigation", false) && sog > 0 && preferences.getBoolean("sailchart", false)) {
			if(sailChart == null) sailChart = new SailChart(preferences.getString("sailchart_name", "sunfast3200.sail"));
			double twa = Math.abs(cog-loxo_bearing) % 360.0;
			if (!(twa <= 180.0)) {
				twa = 360.0 - twa;
			}
			
			//get starboard/ port tack
			int tack = Wind.calcTack(loxo_bearing, cog);
			drop_info2 += "\nTWA: " + Math.round(twa) + "\u00B0" + this.context.getResources().getString((tack == 0) ? R.string.tack_starboard_short : R.string.tack_port_short);
			drop_info2 += "\n" + this.context.getResources().getString(R.string.sailchart_sail) + " " + sailChart.getBoatSail(twa, sog);
		}
		
		compassMarker2.setTitle(drop_info2);
		//marker bubble
		mapView.getOverlays().add(compassMarker2);		
		
		// Only pin 2's bubble is opened here; pin 1's opens after pin 1 is dragged.
		compassMarker2.showInfoWindow();
		
		//draw great circle line between markers		
		drawGreatCircleLines();
	}
	
	/**
	 * Remove all compass overlays and reset all values
	 */
	public void hideCompass() {
		List<Overlay> mapOverlays;
		mapOverlays = mapView.getOverlays();

		//remove the markers added after the static overlays; other overlays fail the cast and are skipped
		for ( int i = mapOverlays.size()-1; i > SailGribApp.getStaticOverlaysLastIndex(); i--) {
			try {
				Marker itemOverlay = (Marker) mapOverlays.get(i);
				itemOverlay.closeInfoWindow();
				mapOverlays.remove(itemOverlay);
			} catch (Exception e) {
			}
		}
		// Also empties the pin list; waypoint1 and waypoint2 keep their last values.
		this.overlayItems.clear();
		populate();
		greatCircleLine.hide();
		mapView.postInvalidate();
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}
}
