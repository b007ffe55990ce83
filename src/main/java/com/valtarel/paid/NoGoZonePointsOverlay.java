/*
 * Shows the points of one no-go zone's first polygon as draggable, rotated markers on an osmdroid
 * map and writes moved positions back into the zone. Each marker's snippet holds its point index
 * as a decimal string, and point 0 has a twin closing marker whose index is the last one. On touch
 * down the hit marker is taken out of the list and an ImageView follows the finger. On touch up a
 * new marker is added at the drop position, the polygon coordinates are rewritten, the
 * great-circle line overlays are redrawn and the zone overlay is refreshed; cancel puts the
 * removed markers back.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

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

public class NoGoZonePointsOverlay extends ItemizedOverlay<OverlayItem> {

	public Logger log = Logger.getLogger(NoGoZonePointsOverlay.class);
	public ArrayList<NoGoZone> noGoZones;
	public Context context;
	public ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	public OverlayItem draggedItem = null;
	public ImageView dragImage = null;
	public int halfDragWidth = 0;
	public int halfDragHeight = 0;
	public int touchOffsetX = 0;
	public int touchOffsetY = 0;
	public Drawable markerDrawable;
	public boolean enabled;
	public NoGoZone noGoZone;
	public MapView mapView;
	public SharedPreferences preferences;
	public int savedItemCount;

	/**
	 * Needs the activity layout to contain R.id.drag_waypoint with a drawable. halfDragHeight
	 * holds the full height, so the drag image's bottom edge sits at the finger.
	 */
	public NoGoZonePointsOverlay(Activity activity, ArrayList<NoGoZone> noGoZones, NoGoZone noGoZone,Drawable marker,  MapView mapView){
		super(marker);
		this.activity = activity;
		this.markerDrawable = marker;
		this.enabled = true;
		this.noGoZones = noGoZones;
		this.noGoZone = noGoZone;
		this.mapView = mapView;

		dragImage = (ImageView) this.activity.findViewById(R.id.drag_waypoint);
		halfDragWidth = dragImage.getDrawable().getIntrinsicWidth() / 2;
		halfDragHeight = dragImage.getDrawable().getIntrinsicHeight() / 1;
		context = SailGribApp.getAppContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public Activity activity;
	public int lastOverlayCount = 0;
	public int lastLineIndex = 0;

	/**
	 * A first of 0 anchors the marker at its bottom centre, and any other value anchors it at its
	 * centre. The marker is rotated clockwise by bearingDeg about its middle. rX comes from
	 * integer division, so a width of 31 gives 15.0.
	 */
	public void addItem(GeoPoint p, String title, String snippet, double bearingDeg, int first) {
		// create a new item
		OverlayItem item = new OverlayItem(title, snippet, p);

		// set the proper marker hotspot
		if (first==0)							
			item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
		else
			item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		
		Bitmap originalMarketBmp = drawableToBitmap(markerDrawable);
		int h = originalMarketBmp.getHeight();
		int w = originalMarketBmp.getWidth();
		float rX = w / 2;
		float rY = h / 2;
		Matrix mtx = new Matrix();
		mtx.setRotate((float)bearingDeg, rX, rY);
		Bitmap rotatedBMP = Bitmap.createBitmap(originalMarketBmp, 0, 0 , w, h, mtx, false);
		Resources res = context.getResources();
		BitmapDrawable bmd = new BitmapDrawable(res, rotatedBMP);
		item.setMarker(bmd);

		// add item to ArrayList
		items.add(item);
		// ItemizedOverlay rebuilds its items from size() and createItem(i) only in populate(), so
		// every change to items must be followed by it.
		populate();
	}

	@Override
	public OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	/**
	 * Tapping shows a long toast with the zone name, the point title and its latitude and
	 * longitude in degrees and minutes.
	 */
	@Override
	public boolean onTap(int i) {

		OverlayItem item = items.get(i);
		Toast.makeText(context, "NoGoZone : "+noGoZone.getZoneName() + "\nPt : "+ item.getTitle() + "\nLat : " + GeoMath.convertLatitudeE6toDegMin(item.getPoint().getLatitudeE6()) +"\nLon : "+ GeoMath.convertLongitudeE6toDegMin(item.getPoint().getLongitudeE6()) , Toast.LENGTH_LONG).show();

		return true;
	}

	/**
	 * Returning false means no snap point is ever offered.
	 */
	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView){
		return false;
	}


	/**
	 * While disabled, every event is declined. A touch down that hits no marker falls through to
	 * the superclass.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {

		if (enabled) {

			int action = event.getAction();
			final int x = (int)event.getX();
			final int y = (int)event.getY();

			Projection proj = mapView.getProjection();
			Point itemPoint = new Point(0,0);
			Point itemsPoint2 = new Point(0,0);

			Rect displayRect = proj.getIntrinsicScreenRect();

			// start dragging
			if (action == MotionEvent.ACTION_DOWN) {
				// check for tapped items
				for (OverlayItem item : items) {

					proj.fromPixels(x, y);
					proj.toPixels(item.getPoint(), itemPoint);

					// The field is overwritten with each tested item's drawable, so after a hit it
					// holds the dragged marker. Later addItem calls rotate whatever it holds then.
					markerDrawable = item.getDrawable();
					if(null==markerDrawable)
					{
						return false;
					}

					if (hitTest(item, markerDrawable,
							x + displayRect.left - itemPoint.x
							- this.markerDrawable.getBounds().right / 2,
							y + displayRect.top - itemPoint.y
							+ this.markerDrawable.getBounds().right / 2)) {

						draggedItem = item;
						items.remove(draggedItem);
						// Dragging point 0 also removes its closing twin. For example, with items
						// 0..4, where 4 closes the ring, removing 0 leaves 4, so savedItemCount is
						// 4 and the item with snippet "4" is removed.
						if(Integer.parseInt(draggedItem.getSnippet())==0)
						{
							savedItemCount = items.size();
							for(int j=0; j<items.size(); j++){
								if(Integer.parseInt(items.get(j).getSnippet())== savedItemCount)
									items.remove(j);
							}
						}
						populate();

						// Offsets are cleared first so the image starts centred on the finger.
						// They are then set to the finger's distance from the marker's screen
						// point, so moves and the drop keep that distance.
						touchOffsetX = 0;
						touchOffsetY = 0;

						moveDragImage(x, y);

						dragImage.setVisibility(View.VISIBLE);

						touchOffsetX = x + displayRect.left - itemPoint.x;
						touchOffsetY = y + displayRect.top - itemPoint.y;

						return true;
					}
				}
				// move the dragged item
			} else if (action == MotionEvent.ACTION_MOVE && draggedItem != null) {
				dragImage.setVisibility(View.VISIBLE);

				moveDragImage(x, y);

				return true;

				// stop dragging
			} else if (action == MotionEvent.ACTION_UP && draggedItem != null) {
				dragImage.setVisibility(View.GONE);

				// Subtracting the offset turns the finger position back into the marker anchor's
				// screen position before converting it to a GeoPoint.
				GeoPoint newPos = (GeoPoint) proj.fromPixels(x-touchOffsetX, y-touchOffsetY);

				OverlayItem newItem = new OverlayItem(draggedItem.getTitle(), draggedItem.getSnippet(), newPos);
				newItem.setMarker(markerDrawable);
				items.add(newItem);

				// repair first-last point, if it is
				if(Integer.parseInt(newItem.getSnippet())==0)
				{
					// The closing twin is rebuilt at the same spot under the index saved at touch
					// down, so both ends of the ring stay together.
					OverlayItem lastPt = new OverlayItem(draggedItem.getTitle(), String.valueOf(savedItemCount), newPos);
					lastPt.setMarker(markerDrawable);
					items.add(lastPt);
				}

				// update noGoZone
				noGoZone.getPolygons().get(0).getPoints().get(Integer.parseInt(newItem.getSnippet())).setLatitude(newPos.getLatitude());
				noGoZone.getPolygons().get(0).getPoints().get(Integer.parseInt(newItem.getSnippet())).setLongitude(newPos.getLongitude());
				if(Integer.parseInt(newItem.getSnippet())==0)
				{
					int index = noGoZone.getPolygons().get(0).getPointCount();
					noGoZone.getPolygons().get(0).getPoints().get(index-1).setLatitude(newPos.getLatitude());
					noGoZone.getPolygons().get(0).getPoints().get(index-1).setLongitude(newPos.getLongitude());
				}

				populate();
				drawGreatCircleLines();

				// update polygon	
				((NoGoZoneOverlay)mapView.getOverlays().get(SailGribApp.getStaticOverlayNogozones())).setNoGoZone(noGoZones);

				draggedItem = null;

				proj.fromPixels(x, y);

				mapView.postInvalidate();

				return true;
			} else if (action == MotionEvent.ACTION_CANCEL && draggedItem != null) {
				// The gesture was taken away: put the point, and the closing point with point 0, back.
				dragImage.setVisibility(View.GONE);
				items.add(draggedItem);
				if(Integer.parseInt(draggedItem.getSnippet())==0)
				{
					OverlayItem lastPt = new OverlayItem(draggedItem.getTitle(), String.valueOf(savedItemCount), draggedItem.getPoint());
					lastPt.setMarker(markerDrawable);
					items.add(lastPt);
				}
				populate();
				draggedItem = null;
				mapView.postInvalidate();

				return true;
			}
			return super.onTouchEvent(event, mapView);
		}
		return false;
	}

	/**
	 * Margins set the top-left corner relative to the RelativeLayout. A finger at (200,300) with
	 * halfDragWidth 16, height 40 and zero offsets gives margins (184,260).
	 */
	private void moveDragImage(int x, int y) {
		RelativeLayout.LayoutParams dragImageParams = (RelativeLayout.LayoutParams)dragImage.getLayoutParams();

		dragImageParams.setMargins(x - halfDragWidth - touchOffsetX, y - halfDragHeight - touchOffsetY, 0, 0);
		dragImage.setLayoutParams(dragImageParams);
	}

	/**
	 * A BitmapDrawable's own bitmap is returned as is. Any other drawable is drawn into a new
	 * ARGB_8888 bitmap at its intrinsic size, which changes its bounds, and Bitmap.createBitmap
	 * throws if that size is not positive.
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

	public void drawGreatCircleLines()
	{	
		GeoPoint geoPoint1 =null;
		List<Overlay> mapOverlays= mapView.getOverlays();
		double[] a =null;
		double[] b =null;

		int size = mapOverlays.size();

		noGoZone.getPolygons().get(0).getPointCount();
		ArrayList<NoGoZone.NoGoZoneCoordinate> layerPoints = noGoZone.getPolygons().get(0).getPoints();

		//cleanup lines
		if((lastOverlayCount>8) && (lastLineIndex>8))
		{
			for(int i = lastLineIndex;i>=lastOverlayCount;i--)
			{
				mapOverlays.remove(i);
			}
		}
		// Records where this call's lines will start, for the next cleanup.
		lastOverlayCount = mapOverlays.size();

		for(int i=0; i<layerPoints.size(); i++)
		{
			a = new double[21];
			b = new double[21];
			int cLat1 = (int) (layerPoints.get(i).getLatitude() *1E6);
			int cLong1= (int) (layerPoints.get(i).getLongitude() *1E6);
			geoPoint1 = new GeoPoint(cLat1, cLong1);

			if(i>=1)
			{
				double aLat = layerPoints.get(i-1).getLatitude();
				double aLong = layerPoints.get(i-1).getLongitude();
				double bLat = layerPoints.get(i).getLatitude();
				double bLong = layerPoints.get(i).getLongitude();

				// Neighbouring points less than 0.0001 degrees apart in both latitude and
				// longitude get no line.
				if((Math.abs(aLat-bLat)>0.0001) || (Math.abs(aLong-bLong)>0.0001))
				{
					double fraction = 0.0;
					// Samples 21 points at fractions 0, 0.05, …, about 1.0 along the great circle,
					// as separate latitude and longitude arrays.
					for(int j=0; j<21; j++)
					{
						a[j] = GeoMath.intermediate(aLat, aLong, bLat, bLong, fraction, "lat");
						b[j] = GeoMath.intermediate(aLat, aLong, bLat, bLong, fraction, "lng");
						fraction += 0.05;
					}
					// add great circle polyline
					mapOverlays.add(new GreatCircleLineOverlay(activity, a, b));
					lastLineIndex = mapOverlays.size()-1;
				}
			}
		}

	}

}
