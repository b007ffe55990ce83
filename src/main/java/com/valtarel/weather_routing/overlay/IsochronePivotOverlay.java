package com.valtarel.weather_routing.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;
import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the selected isochrone points as one red path. The path breaks where a segment wraps
 * across the world edge, where neighbouring points are far apart, or where their bearing sectors
 * are not adjacent. It then adds a closing line between the first and last point.
 */
public class IsochronePivotOverlay extends Overlay
{
	public Paint					paint;
	public Isochrone				isochrone;					// isochrone to display
	public RoutingPoint				currentPoint;
	public RoutingPoint				nextPoint;					// next point on the isochrone after currentPoint
	public int						sectorAngle;
	public Projection				projection;
	public GeoPoint					startGeoPoint;				// GeoPoint of the first point of the closing line
	public GeoPoint					endGeoPoint;				// GeoPoint of the last point of the closing line
	public Point					startPoint;					// Pixel coordinates of the first point of the closing line
	public Point					endPoint;					// Pixel coordinates of the last point of the closing line
	public boolean					enabled;					// flag set to true if the overlay is visible or not
	public WindowManager			windowManager;
	public Display					display;
	public Point					screenSize;
	public int						screenWidth;
	public int						centerY;					// pixel Y coordinate of the lower edge of the world map, used to detect wrap-around
	public ArrayList				projectedPoints;			// list of projected points using the latest map projection
	public boolean					pointsProjected;			// when true, the previously projected points are reused
	public Path						path;
	public int						halfMapSize;


	public IsochronePivotOverlay(Context ctx, Isochrone isochrone)
	{
		super(ctx);
		this.isochrone = isochrone;

		paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(4);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(255, 0, 0));
		paint.setAntiAlias(true);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The preference is stored as a string, and a non-numeric value makes parseInt throw here
		// in the constructor.
		sectorAngle = Integer.parseInt(settings.getString("bearing_sector_angle", "2"));

		startGeoPoint = new GeoPoint(0, 0);
		endGeoPoint = new GeoPoint(0, 0);
		startPoint = new Point();
		endPoint = new Point();
		currentPoint = new RoutingPoint();
		nextPoint = new RoutingPoint();
		enabled = true;
		pointsProjected = false;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		if (shadow) return;
		if (!enabled) return;
		if (this.isochrone == null) return;
		if (this.isochrone.getSelectedIsochronePoints() == null) return;
		if (this.isochrone.getSelectedIsochronePoints().size() == 0) return;

		// Get the current projection and the map size. This can change when the user zooms or moves the map
		projection = mapView.getProjection();
		// Half the world width in pixels at the current zoom; with 256-pixel tiles, zoom 3 gives a
		// map size of 2048 and halfMapSize 1024.
		halfMapSize = TileSystem.MapSize(projection.getZoomLevel()) / 2;
		// Mercator y equal to the full map size is the bottom edge of the world, so centerY is
		// where that edge sits on screen.
		Point pixelPoint = projection.toPixelsFromMercator(0, halfMapSize * 2, null);
		centerY = pixelPoint.y;

		// Get device dimensions
		windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		screenSize = new Point();
		display.getSize(screenSize);
		screenWidth = screenSize.x;

		Point previousPixel = new Point();
		Point currentPixel = new Point();
		path = new Path();
		double averageDistance = isochrone.getAverageDistanceBetweenSelectedIsochronePoints();

		// Project the points with the current map projection unless they are already projected
		if (!pointsProjected)
		{
			projectedPoints = new ArrayList(21);
			// Every selected point is projected; the drawing loop below reads index i + 1 for
			// each segment.
			for (int i = 0; i < this.isochrone.getSelectedIsochronePoints().size(); i++)
			{
				currentPoint = this.isochrone.getSelectedIsochronePoints().get(i);
				// x holds latitude and y longitude in microdegrees, e.g. 45.5 degrees becomes
				// 45500000, and toProjectedPixels then overwrites the same Point in place.
				Point mapPoint = new Point((int) (currentPoint.getLat2() * 1E6), (int) (currentPoint.getLng2() * 1E6));
				projectedPoints.add(mapPoint);

				Point projectedPoint = (Point) projectedPoints.get(i);
				projection.toProjectedPixels(projectedPoint.x, projectedPoint.y, projectedPoint);
			}
		}

		// With a single selected point the loop below draws no segment.
		if (projectedPoints.size() == 0) return;
		Point projectedPoint = (Point) projectedPoints.get(0);
		Point previousPoint = projection.toPixelsFromProjected(projectedPoint, previousPixel);

		path.rewind();
		path.moveTo(previousPoint.x, previousPoint.y);
		for (int i = 0; i < this.isochrone.getSelectedIsochronePoints().size() - 1; i++)
		{
			currentPoint = this.isochrone.getSelectedIsochronePoints().get(i);
			nextPoint = this.isochrone.getSelectedIsochronePoints().get(i + 1);
			int s1 = currentPoint.getBearing_sector();
			int s2 = nextPoint.getBearing_sector();
			double distance = GeoMath.distance(currentPoint.getLat2(), currentPoint.getLng2(), nextPoint.getLat2(), nextPoint.getLng2());

			// Display a segment to the current point, if the adjacent points are less than five times the average distance apart
			Point currentProjectedPoint = (Point) projectedPoints.get(i + 1);
			currentPixel = mapView.getProjection().toPixelsFromProjected(currentProjectedPoint, currentPixel);
			// previousPoint is only advanced when this test passes, so the next point is measured
			// against the last point actually accepted.
			if (Math.abs(currentPixel.x - previousPoint.x) + Math.abs(currentPixel.y - previousPoint.y) > 1) // avoid drawing when the point is of top of itself or is at distance 1
			{
				// If the segment crosses the map border, transform line to two half segments going to the border
				if (Math.abs(currentPixel.x - previousPoint.x) > halfMapSize || // if the line crosses the side border
						currentPixel.y < centerY && previousPoint.y >= centerY || // if the line crosses the lower map edge upwards
						currentPixel.y >= centerY && previousPoint.y < centerY) // if the line crosses the lower map edge downwards
				{
					// Each end is shifted by one world width so the line runs past the border on
					// one side and resumes from the other. With halfMapSize 1024, current x 50 and
					// previous x 2000, the path draws to 2098 and restarts at -48.
					int x21 = currentPixel.x;
					int y21 = currentPixel.y;
					int x22 = previousPoint.x;
					int y22 = previousPoint.y;
					if (Math.abs(x21 - x22) > halfMapSize)
					{
						// The shift direction depends on the direction of the jump.
						if (x21 < x22)
						{
							x21 += (halfMapSize * 2);
							x22 -= (halfMapSize * 2);
						}
						else
						{
							x21 -= (halfMapSize * 2);
							x22 += (halfMapSize * 2);
						}
					}
					if (currentPixel.y < centerY && previousPoint.y >= centerY ||
							currentPixel.y >= centerY && previousPoint.y < centerY)
					{
						if (currentPixel.y >= centerY)
						{
							y21 -= (halfMapSize * 2);
							y22 += (halfMapSize * 2);
						}
						else
						{
							y21 += (halfMapSize * 2);
							y22 -= (halfMapSize * 2);
						}
					}

					path.lineTo(x21, y21);
					path.moveTo(x22, y22);
				}

				// Points five or more times the average spacing apart are not joined; the pen just
				// moves.
				if (distance < averageDistance * 5)		// if the distance between the two points is less than five times the average distance
				{
					// display point only if the bearing sectors of the two points are adjacent
					int sLength = s2 - s1;
					// Sectors count as adjacent when they differ by at most sectorAngle + 1, or by
					// at least 359 - sectorAngle across the 0/360 wrap. With sectorAngle 2, a
					// difference of 3 passes, and so do sectors 0 and 358.
					if (Math.abs(sLength) <= sectorAngle + 1 ||
							Math.abs(sLength) >= 359 - sectorAngle)
					{
						path.lineTo(currentPixel.x, currentPixel.y);
					}
					else
					{
						path.moveTo(currentPixel.x, currentPixel.y);
					}
				}
				else
				{
					path.moveTo(currentPixel.x, currentPixel.y);
				}

				previousPoint.x = currentPixel.x;
				previousPoint.y = currentPixel.y;
			}
		}
		canvas.drawPath(path, paint);

		// display a line between the first and last point on the isochrone if their bearing sectors wrap around
		int n = this.isochrone.getSelectedIsochronePoints().size();
		// Fewer than five points get no closing line.
		if (n >= 5)		// only if the isochrone has at least 5 points
		{
			int s1 = isochrone.getSelectedIsochronePoints().get(0).getBearing_sector();
			// The closing line is drawn only when the first and last bearing sectors sit on either
			// side of the 0/360 wrap.
			if (Math.abs(isochrone.getSelectedIsochronePoints().get(n - 1).getBearing_sector() - s1) >= 359 - sectorAngle)
			{
				int x1 = (int) (isochrone.getSelectedIsochronePoints().get(0).getLat2() * 1E6);
				int y1 = (int) (isochrone.getSelectedIsochronePoints().get(0).getLng2() * 1E6);
				int x2 = (int) (isochrone.getSelectedIsochronePoints().get(n - 1).getLat2() * 1E6);
				int y2 = (int) (isochrone.getSelectedIsochronePoints().get(n - 1).getLng2() * 1E6);
				double distanceBetweenCurrentPoints = GeoMath.distance(isochrone.getSelectedIsochronePoints().get(0).getLat2(), isochrone.getSelectedIsochronePoints().get(0).getLng2(), isochrone.getSelectedIsochronePoints().get(n - 1).getLat2(), isochrone.getSelectedIsochronePoints().get(n - 1).getLng2());	// distance between the first and last isochrone points

				if (distanceBetweenCurrentPoints > 0 && distanceBetweenCurrentPoints < averageDistance * 5)
				{
					// Example: -185 degrees (-185000000) becomes 175 degrees (175000000).
					if (y1 < -180E6) y1 += 360E6;	// Lon greater than -180 degrees
					if (y2 < -180E6) y2 += 360E6;	// Lon greater than -180 degrees

					startGeoPoint.setCoords(x1 / 1E6, y1 / 1E6);
					endGeoPoint.setCoords(x2 / 1E6, y2 / 1E6);
					startPoint = projection.toPixels(startGeoPoint, null);
					endPoint = projection.toPixels(endGeoPoint, null);

					canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
				}
			}
		}
	}
}
