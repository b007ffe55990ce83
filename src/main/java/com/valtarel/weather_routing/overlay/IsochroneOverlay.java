package com.valtarel.weather_routing.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.GeoMath;
import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws one isochrone as segments between consecutive selected points. Segments across gaps or
 * unrelated bearing sectors are skipped.
 */
public class IsochroneOverlay extends Overlay {

	public static final String logTag = "IsochroneOverlay";
	public Paint paint;
	public boolean debug = false;
	public Projection projection;
	public Point startPixel;
	public Point endPixel;
	public GeoPoint startPoint,endPoint;
	public Isochrone isochrone;
	public int bearingSectorAngle;
	public RoutingPoint previousPoint;
	public RoutingPoint currentPoint; 
 	/** 
	 * Isochrone overlay
	 * Draw lines between isochrone points
	 * @param context
	 * @param isochrone isochrone whose points are drawn
	 */

	public IsochroneOverlay (Context context, Isochrone isochrone){
	
		super(context);
		this.isochrone = isochrone;
		
		paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(2);
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.rgb(128, 128, 128));
		paint.setAntiAlias(true);
		float density = context.getResources().getDisplayMetrics().density;
		paint.setTextSize(10 * density);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A non-numeric stored value throws NumberFormatException.
		bearingSectorAngle = Integer.parseInt(prefs.getString("bearing_sector_angle", "2"));
		
		// if we calculate automatically the parameters make sure we have at least 10 degree angle for isochrone bearing sector
		// to avoid having isochrones not displaying at all on the map (too few points)
		Boolean autoParameters = prefs.getBoolean("auto_parameters", true);
		if (autoParameters) {
			bearingSectorAngle = 10;
		}
		
		// These objects are reused by draw, which overwrites them on every frame.
		startPoint = new GeoPoint(0, 0);
		endPoint = new GeoPoint(0, 0);
		startPixel = new Point();
		endPixel = new Point();
		previousPoint = new RoutingPoint();
		currentPoint = new RoutingPoint();

		// The VR mode only thins the line; the colour stays the same grey.
		if (prefs.getBoolean("is_vr", false)) {
            paint.setStrokeWidth(1);
            paint.setColor(Color.rgb(128, 128, 128));
        }

		if (debug) {
			Log.d(logTag, "Added Leg: " + isochrone.getLeg_id() +  " | isochrone: " + isochrone.getIsochrone_id() + " | avgDist: " + this.isochrone.getAverageDistanceBetweenSelectedIsochronePoints());
		}
	}

	@Override
	public void draw (Canvas canvas, MapView mapView, boolean shadow)
	{
		// nothing to draw in shadow mode
		if (shadow) {
			return;
		}
		if (isochrone == null) {
			return;

		}
		// A null or empty point list draws nothing.
		if (isochrone.getSelectedIsochronePoints() == null) {
			return;
		}

		if (isochrone.getSelectedIsochronePoints().size() == 0) {
			return;
		}
		// get projection for converting waypoints coordinates to screen pixels
		projection = mapView.getProjection();
		previousPoint = isochrone.getSelectedIsochronePoints().get(0);

		double averageDistanceBetweenPoints = this.isochrone.getAverageDistanceBetweenSelectedIsochronePoints();
		// draw lines between consecutive isochrone points
		for (int i = 0; i < isochrone.getSelectedIsochronePoints().size() - 1; i++) {
			currentPoint = isochrone.getSelectedIsochronePoints().get(i+1);
			// Coordinates become integer microdegrees, which truncates anything beyond six
			// decimals.
			int previousPointLat2 = (int) (previousPoint.getLat2() * 1E6);
			int previousPointLon2 = (int) (previousPoint.getLng2() * 1E6);
			int previousPointBearingBoat = previousPoint.getBearing_sector(); 
			int currentPointLat2 = (int) (currentPoint.getLat2() * 1E6);
			int currentPointLon2 = (int) (currentPoint.getLng2() * 1E6);
			int currentPointBearingBoat = currentPoint.getBearing_sector();
			//test distance between the 2 points to see if it is more than avg for this isochrone, in which case it means we have
			// a gap in the points for this isochrone
			double distance = GeoMath.distance(previousPoint.getLat2(), previousPoint.getLng2(), currentPoint.getLat2(), currentPoint.getLng2());
			// Advanced before the skip checks, so a skipped segment still moves the walk forward.
			previousPoint = currentPoint;
			// Moves longitudes below -180 into range; for example, -181.5 becomes 178.5. 360E6
			// still fits in an int.
			if (previousPointLon2 < -180E6) {
				previousPointLon2 += 360E6;
			}
			if (currentPointLon2 < -180E6) {
				currentPointLon2 += 360E6;
			}
			// A segment longer than five times the isochrone's average spacing marks a gap and is
			// not drawn.
			if (distance < averageDistanceBetweenPoints * 5 ) {
				int difference = currentPointBearingBoat - previousPointBearingBoat;
				// Adjacent points must be in neighbouring bearing sectors. With angle 10,
				// differences of 0-11 and 349 or more are drawn (the latter wrap across north),
				// while 12-348 are skipped.
				if ( Math.abs(difference) > bearingSectorAngle + 1 && Math.abs(difference) < 359 - bearingSectorAngle ) {
					continue;
				}
				startPoint.setCoords(previousPointLat2/1E6, previousPointLon2/1E6);
				endPoint.setCoords(currentPointLat2/1E6, currentPointLon2/1E6);
				startPixel = projection.toPixels(startPoint, null);
				endPixel = projection.toPixels(endPoint, null);
				// Segments no more than 1 pixel long (in x plus y) are skipped.
				if ( Math.abs(startPixel.x - endPixel.x) + Math.abs(startPixel.y - endPixel.y) > 1 ){  
					canvas.drawLine((float) startPixel.x, (float) startPixel.y,
							(float) endPixel.x, (float) endPixel.y, paint);
					if (debug) {
						canvas.drawText(previousPoint.getLoop_id() + " " + previousPoint.getBearing_sector(), startPixel.x, startPixel.y, paint);

					}
				}
			}
		}
		
		
		//close the isochrone as long as we have at least 5 isochrone points
		//and we calculated a full circle and not just a route plus stop point 
		final int selectedIsochronePointsListSize = isochrone.getSelectedIsochronePoints().size();
		// Closing needs at least 5 points.
		if (selectedIsochronePointsListSize >= 5) {
			int bearingSector1 = isochrone.getSelectedIsochronePoints().get(0).getBearing_sector();
			//if start and end point when calculating the isochrone turned around the boat (or at least more than 359 -  bearingSectorAngle)
			//draw a line joining the last point and first point of this isochrone
			if (Math.abs(isochrone.getSelectedIsochronePoints().get(selectedIsochronePointsListSize - 1).getBearing_sector() - bearingSector1) >= 359 - bearingSectorAngle) {
				int lat21 = (int) (isochrone.getSelectedIsochronePoints().get(0).getLat2() * 1E6);
				int lon21 = (int) (isochrone.getSelectedIsochronePoints().get(0).getLng2() * 1E6);
				int lat22 = (int) (isochrone.getSelectedIsochronePoints().get(selectedIsochronePointsListSize - 1).getLat2() * 1E6);
				int lon22 = (int) (isochrone.getSelectedIsochronePoints().get(selectedIsochronePointsListSize - 1).getLng2() * 1E6);
				RoutingPoint firstPoint = isochrone.getSelectedIsochronePoints().get(0);
				RoutingPoint lastPoint = isochrone.getSelectedIsochronePoints().get(selectedIsochronePointsListSize - 1);
				double distance = GeoMath.distance(firstPoint.getLat2(), firstPoint.getLng2(), lastPoint.getLat2(), lastPoint.getLng2());
				// distance > 0 skips the join when the first and last points coincide.
				if ( distance > 0 && distance < averageDistanceBetweenPoints * 5 ) {
					if (lon21 < -180E6) {
						lon21 += 360E6;
					}
					if (lon22 < -180E6) {
						lon22 += 360E6;
					}
					startPoint.setCoords(lat21/1E6, lon21/1E6);
					endPoint.setCoords(lat22/1E6, lon22/1E6);
					startPixel = projection.toPixels(startPoint, null);
					endPixel = projection.toPixels(endPoint, null);
					canvas.drawLine((float) startPixel.x, (float) startPixel.y,
							(float) endPixel.x, (float) endPixel.y, paint);
				}
			}
		}

	}
	

}
