/*
 * Shows the points of a slow zone's first polygon as draggable map markers and keeps the polygon
 * in step with each drag. addItem builds rotated markers and repopulates. onTouchEvent works in
 * three steps: on ACTION_DOWN it lifts the hit marker, on ACTION_MOVE it moves a floating
 * ImageView, and on ACTION_UP it re-adds the item and writes the new position into the polygon
 * point whose index is the item's snippet. It then redraws the great-circle segments and passes
 * the zone list to the slow-zone overlay. Snippets must be numeric strings. Point 0 and the item
 * whose snippet equals the remaining item count move together as the polygon's closing pair.
 */
package com.valtarel.slow_zone;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.GreatCircleLineOverlay;
import com.valtarel.paid.SailGribApp;
import com.valtarel.slow_zone.SlowZone.Point2;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class SlowZonePointsOverlay extends ItemizedOverlay<OverlayItem> {
	public Activity activity;
	public Context context;
	/**
	 * Backing list read by createItem and size; populate() must follow every change so the base
	 * class rebuilds its own item list.
	 */
	public ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	/**
	 * Non-null only between an ACTION_DOWN that hit a marker and the matching ACTION_UP; the MOVE
	 * and UP branches act only while it is set.
	 */
	public OverlayItem draggedItem = null;
    public ImageView dragImage=null;
    /**
     * Read from the drag image in the constructor and used by moveDragImage so that the image's
     * bottom center lands on the target point.
     */
    public int halfImageWidth=0;
	public int imageHeight=0;
	/**
	 * Pixel distance from the marker's screen point to the finger, recorded at pickup and
	 * subtracted when moving the image and when converting the drop point.
	 */
	public int offsetX=0;
	public int offsetY=0;
	/**
	 * Starts as the constructor's marker, but onTouchEvent overwrites it with the drawable of each
	 * item it tests. The drop reuses the dragged item's drawable, and later addItem calls rotate
	 * whatever is stored here.
	 */
	public Drawable markerDrawable;
	/**
	 * Set to true in the constructor; while false, onTouchEvent returns false for every event.
	 */
	public boolean enabled;
	public MapView mapView;
	public Logger logger = Logger.getLogger(SlowZonePointsOverlay.class);
	public ArrayList<SlowZone> zones;
	/**
	 * Item count left after the start point is lifted; ACTION_UP uses it as the snippet of the
	 * re-created closing item.
	 */
	public int pointCount;
	/**
	 * Overlay-list size just before drawGreatCircleLines last added segments, and the index of the
	 * last segment it added.
	 */
	public int overlayCount=0;
	public int greatCircleIndex=0;
	public SharedPreferences prefs;
	public SlowZone slowZone;

	/**
	 * The activity's layout must hold the drag_waypoint ImageView with a drawable set, because its
	 * intrinsic size is read here.
	 */
	public SlowZonePointsOverlay(Activity activity, ArrayList<SlowZone> zones, SlowZone slowZone, Drawable marker, MapView mapView) {
		super(marker);

		this.activity=activity;
		this.markerDrawable = marker;
		// always enabled
		this.enabled = true;

		this.zones=zones;
		this.slowZone=slowZone;
		this.mapView=mapView;

		this.dragImage = (ImageView) activity.findViewById(R.id.drag_waypoint);
		halfImageWidth  = dragImage.getDrawable().getIntrinsicWidth()/2;
		imageHeight 	= dragImage.getDrawable().getIntrinsicHeight();
		this.context = SailGribApp.getAppContext();
		prefs  = PreferenceManager.getDefaultSharedPreferences(this.context);
	}


	@Override
	public OverlayItem createItem(int i) {
		return (items.get(i));
	}

	@Override
	public int size() {
		return (items.size());
	}

	/**
	 * Sets the top-left margins so the image's bottom center sits at (x,y) shifted by the offsets.
	 * For example, a 40x60 image at (200,300) with zero offsets gets margins (180,240). The image
	 * must sit in a RelativeLayout for the cast to hold.
	 */
	private void moveDragImage(int x, int y) {
		RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) this.dragImage.getLayoutParams();
		layoutParams.setMargins(x-this.halfImageWidth-this.offsetX, y-this.imageHeight-this.offsetY, 0, 0);
		this.dragImage.setLayoutParams(layoutParams);
	}

	/**
	 * A BitmapDrawable's own bitmap is returned directly. Any other drawable is drawn into a new
	 * ARGB_8888 bitmap at its intrinsic size, which must be positive; as a side effect, setBounds
	 * changes that drawable's bounds.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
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
	 * Type 0 anchors the marker at its bottom center and any other type at its center. The marker
	 * is rotated by rotation degrees about its middle. The snippet must be the polygon point index
	 * as a decimal string, because onTouchEvent parses it.
	 */
	public void addItem(GeoPoint pt, String title, String snippet, double rotation, int pointType) {
		OverlayItem item = new OverlayItem(title, snippet, pt);

		if (pointType==0) {
			item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
		} else {
			item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		}
		
		
		Bitmap source = drawableToBitmap(markerDrawable);
		int sourceHeight = source.getHeight();
		int sourceWidth = source.getWidth();
		// Integer division happens before widening, so a 25-pixel width gives a pivot of 12.0.
		float pivotX = sourceWidth / 2;
		float pivotY = sourceHeight / 2;
		Matrix matrix = new Matrix();
		matrix.setRotate((float) rotation, pivotX, pivotY);
		Resources resources = context.getResources(); 
		// Rotating by an angle that is not a multiple of 90 makes createBitmap return the rotated
		// bounding box, which is larger than the source.
		BitmapDrawable bd = new BitmapDrawable(resources,Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, false));

		item.setMarker(bd);
		item.setMarker(bd);
		items.add(item);

		populate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (enabled) { // enabled?
			final int action=event.getAction();
			final int x=(int)event.getX();
			final int y=(int)event.getY();
			
			boolean result=false;

			Drawable draggedMarker;

			// The projection is fetched per event so conversions match the current pan and zoom.
			Projection pj = mapView.getProjection();  // important to get current viewing window
			Point mapCoords = new Point(0, 0);
			Point mapCenterCoords = new Point(0, 0);


			// Subtracting this rect's left/top from toPixels results turns them into view-relative
			// pixels comparable with the event's x and y.
			Rect intrinsicScreen   = pj.getIntrinsicScreenRect();      // must use Intrinscreen to get right values

			if (action==MotionEvent.ACTION_DOWN) {
				// The first item whose hit test succeeds is lifted; an item without a drawable
				// ends the search with false.
				for (OverlayItem item : items) {
					pj.fromPixels(x, y);

					pj.toPixels(item.getPoint(), mapCoords);
					draggedMarker=item.getDrawable();
					markerDrawable=draggedMarker;

					if(draggedMarker==null) {
						return false;
					}
					
					// The hit test receives the touch point relative to the marker's view
					// position, shifted by half the marker bounds' right edge.
					if (hitTest(item,draggedMarker,   
							x-(mapCoords.x-intrinsicScreen.left)-draggedMarker.getBounds().right/2,
							y-(mapCoords.y-intrinsicScreen.top)+markerDrawable.getBounds().right/2)) {		  

						draggedItem=item;

						// The return below leaves the loop at once, so iteration does not continue
						// over the modified list.
						items.remove(draggedItem);
						
						//if start or end point, we must delete the bissector too
						if (Integer.parseInt(draggedItem.getSnippet())==0) {
							// Example: five items with snippets 0 to 4, where 4 duplicates point
							// 0. Removing 0 leaves four, so pointCount is 4 and the item with
							// snippet 4 is also lifted.
							pointCount=items.size();
							for (int i=0; i<items.size(); i++) {
								if (Integer.parseInt(items.get(i).getSnippet())==pointCount) {
									items.remove(i);
								}
							}
						}

						populate();

						// With zero offsets, the image first appears with its bottom center under
						// the finger. The offsets stored next keep the marker's original distance
						// from the finger for later moves and the drop.
						offsetX=offsetY=0;
						moveDragImage(x,y);
						dragImage.setVisibility(View.VISIBLE);    //show image at correct position

						offsetX=x-(mapCoords.x-intrinsicScreen.left);   // remember the offset from drag point and marker
						offsetY=y-(mapCoords.y-intrinsicScreen.top);

						return true;

					} 
				}	 
				return(super.onTouchEvent(event, mapView));
			}
			else if (action==MotionEvent.ACTION_MOVE && (draggedItem!=null)) {
				dragImage.setVisibility(View.VISIBLE);    //show image at correct position
				moveDragImage(x,y);
				result=true;
			}
			else if (action==MotionEvent.ACTION_UP && (draggedItem!=null)) {
				dragImage.setVisibility(View.GONE);

				// The drop point is the release point minus the pickup offset. Example: marker at
				// (100,200) and touch at (110,205) give offsets (10,5); releasing at (310,405)
				// places the point at pixel (300,400).
				GeoPoint pt = (GeoPoint) pj.fromPixels(x-offsetX, y-offsetY);

				OverlayItem toDrop=new OverlayItem(draggedItem.getTitle(),
						draggedItem.getSnippet(), 
						pt);
				
				toDrop.setMarker(markerDrawable);

				items.add(toDrop);
				
				//add the bissector point if first point
				if (Integer.parseInt(toDrop.getSnippet())==0) {
					OverlayItem closingItem = new OverlayItem(draggedItem.getTitle(),
							String.valueOf(pointCount), 
							pt);
					closingItem.setMarker(markerDrawable);
					items.add(closingItem);
				}
				
				//update the coordinates of the dragged point				    
				slowZone.getPolygons().get(0).getPoints().get(Integer.parseInt(toDrop.getSnippet())).setLatitude(pt.getLatitude());
				// Writes the dropped position into the polygon point whose index is the snippet.
				slowZone.getPolygons().get(0).getPoints().get(Integer.parseInt(toDrop.getSnippet())).setLongitude(pt.getLongitude());

				//if we have edited the starting point, update the ending point too to make sure the polygon is closed!
				if (Integer.parseInt(toDrop.getSnippet())==0) {
					int lastPoint= slowZone.getPolygons().get(0).getPointCount()-1;
					slowZone.getPolygons().get(0).getPoints().get(lastPoint).setLatitude(pt.getLatitude());
					slowZone.getPolygons().get(0).getPoints().get(lastPoint).setLongitude(pt.getLongitude());
				}
				
				
				populate();
				
				// Segments are rebuilt from the updated polygon points, not from the overlay
				// items.
				drawGreatCircleLines();

				((SlowZoneOverlay) mapView.getOverlays().get(SailGribApp.getStaticOverlaySlowzones())).setSlowZone(zones);
				// The slow-zone overlay, found at the index SailGribApp reports, now has the
				// edited zones. Clearing draggedItem sends later MOVE and UP events to the base
				// class.
				draggedItem=null;

				pj.fromPixels(x,y);
				mapView.postInvalidate();
				result=true;
			}
			else {
				// Any action not handled above, including MOVE and UP with no drag active, is left
				// to ItemizedOverlay.
				return(super.onTouchEvent(event, mapView));
			}

			return(result);
		} else {
			return false;
		}
	}

	@Override
	public boolean onTap(int index) {
		OverlayItem item = items.get(index);

		Toast.makeText(this.context, 
				"SlowZone : "+slowZone.getZoneName()+"\n"+
				"Pt : "+item.getTitle()+"\n"+
				"Lat : "+GeoMath.convertLatitudeE6toDegMin(item.getPoint().getLatitudeE6())+"\n"+
				"Lon : "+GeoMath.convertLongitudeE6toDegMin(item.getPoint().getLongitudeE6()),
				Toast.LENGTH_LONG).show();

		return true;
	}

	@Override
	public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
		return false;
	}

	//remove the previously added great circle segments, then draw one
	//between each pair of consecutive polygon points
	public void drawGreatCircleLines() {
		double lat1,lng1,lat2,lng2;
		// Each segment is sampled at 21 fractions of the way along it: 0, 0.05, and so on up to
		// about 1.0, with the step summed each time.
		double[] y = new double[21];
		double[] x = new double[21];

		int node;

		List<Overlay> overlays = this.mapView.getOverlays();

		node = overlays.size();
		//number of points
		int count = this.slowZone.getPolygons().get(0).getPointCount();
		ArrayList<Point2> points = this.slowZone.getPolygons().get(0).getPoints();

		// Removes the overlays added by the previous call, from greatCircleIndex down to
		// overlayCount, and only when both counters exceed 8. Example: 10 and 14 remove indices 14
		// to 10, five overlays; going downward keeps the lower indices valid.
		if (overlayCount > 8 && greatCircleIndex > 8) {
			for (int i=greatCircleIndex; i>=overlayCount; i--) {
				overlays.remove(i);
			}
		}
		// Marks where this call's segments begin, for the next call's removal.
		overlayCount = overlays.size();

		GeoPoint gp1;
		for (int i=0; i<points.size();i++) {
			int latitude = (int) (points.get(i).getLatitude()*1000000);
			int longitude = (int) (points.get(i).getLongitude()*1000000);
			gp1 = new GeoPoint(latitude, longitude);
			if (i>= 1) {

				lat1=points.get(i-1).getLatitude();
				lng1=points.get(i-1).getLongitude();
				lat2=points.get(i).getLatitude();
				lng2=points.get(i).getLongitude();

				// Consecutive points whose latitude and longitude both differ by at most 0.0001
				// degrees get no segment.
				if (Math.abs(lat1 - lat2) > 0.0001 || Math.abs(lng1 - lng2) > 0.0001) {
					double convertor = 0.0;
					for (int p = 0; p < 21; p++) {
						y[p] = GeoMath.intermediate(lat1, lng1, lat2, lng2, convertor, "lat");
						x[p] = GeoMath.intermediate(lat1, lng1, lat2, lng2, convertor, "lng");
						convertor = convertor + 0.05;
					}

					GreatCircleLineOverlay glineOverlay = new GreatCircleLineOverlay(
							this.activity, y, x);
					overlays.add(glineOverlay);
					// Ends as the index of the last segment added, the top of the range the next
					// call removes.
					greatCircleIndex = overlays.size() - 1;
				}
			}
		}

	}

}
