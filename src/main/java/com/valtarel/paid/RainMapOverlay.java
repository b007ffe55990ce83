package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.log4j.Logger;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Fills rain-rate bands on an osmdroid map by marching squares over a regular grid. Each contour
 * level lays another translucent fill over every area at or above it, so heavier rain ends up
 * under more layers.
 */
public class RainMapOverlay extends Overlay {
	/** for logging **/
	public static final String TAG = RainMapOverlay.class.getSimpleName();
	public Logger logger = Logger.getLogger(RainMapOverlay.class);
	
	/** number of grid points per screen used to compute the drawing step */
	public int gridStep = 600;
	
	/** rain values grid **/
	public double[] gridCoords;
	/**
	 * gridCoords holds (longitude, latitude) pairs in degrees, row by row with columns points per
	 * row, so point k sits at 2*k and 2*k+1. gridValues holds one value per point in the same
	 * order.
	 */
	public float[] gridValues;
	/** number of valid points in gridCoords **/
	public int gridSize;
	
	/** grid longitude step (in micro-degrees)*/
	public double lonStep;
	/** grid latitude step (in micro-degrees)*/
	public double latStep;
	/** columns number **/
	public int columns;
	/** rows number **/
	public int rows;

	// grid value ranges
	public double minValue, maxValue;
	// grid extremum coordinates
	public int minValueLon,minValueLat;
	public int maxValueLon,maxValueLat;
	
	// boundaries
	public GeoPoint topLeft, bottomRight;
	public GeoPoint mapCenter;

	
	/** drawing setting : set to true to draw the contour lines */
	public boolean drawOutlines = true;
	/** drawing setting : set to true to show precipitations extremum location */
	public boolean showExtremes = false;
	
	/** drawing paints **/
	public Paint linePaint;
	public Paint shapePaint;
	public Paint textPaint;
	
	// color of the cell to draw
	public int colorRed;
	public int colorGreen;
	public int colorBlue;
	
	// alpha values for the shapes
	public int colorAlpha;
	// alpha values for the lines
	public int fillAlpha;

	// drawing paths
	public Path path;
	/**
	 * Set at the start of each draw pass; drawContour and the shape helpers read it, so they need
	 * a draw call first.
	 */
	public Projection projection;

	// polygons vertice
	public GeoPoint cornerA;
	public GeoPoint cornerB;
	public GeoPoint cornerC;
	public GeoPoint cornerD;
	public GeoPoint cornerE;
	public GeoPoint cornerF;
	// pixels of theses vertices
	public Point pixelU;
	public Point pixelV;
	public Point pixelW;
	public Point pixelX;
	public Point pixelY;
	public Point pixelZ;
	
	public float density;
	
	/** to get the settings **/
	public SharedPreferences prefs;
	
	public boolean satelliteView;

	
	/**
	 * The arrays are kept by reference, not copied. An index error is logged and leaves any field
	 * not yet assigned at zero.
	 */
	public RainMapOverlay(Context context, int columns, int rows, float[] gridValues, double[] gridCoords, int gridSize) {
		super(context);
		
 		this.gridCoords = gridCoords;
		this.gridValues = gridValues;
		this.gridSize = gridSize;
		this.columns = columns;
		this.rows = rows;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        satelliteView = prefs.getBoolean("satellite_view", false);
		
		density = context.getResources().getDisplayMetrics().density;
		
		// init  drawing
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(1);
		fillAlpha = 255;
		if (satelliteView) {
			linePaint.setARGB(fillAlpha, 255, 255, 255);
		} else {
			linePaint.setARGB(fillAlpha, 0, 0, 0);
		}
		
		shapePaint = new Paint();
		shapePaint.setAntiAlias(true);
		shapePaint.setStyle(Paint.Style.FILL);
		shapePaint.setStrokeWidth(1);
		
		colorAlpha  = 40;
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(4);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (satelliteView) {
			textPaint.setColor(Color.rgb(255, 255, 255));
		} else {
			textPaint.setColor(Color.rgb(0, 0, 0));
		}

		// init drawing objects
		path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);

		cornerA = new GeoPoint(0,0);
		cornerB = new GeoPoint(0,0);
		cornerC = new GeoPoint(0,0);
		cornerD = new GeoPoint(0,0);
		cornerE = new GeoPoint(0,0);
		cornerF = new GeoPoint(0,0);
		
		pixelU = new Point();
		pixelV = new Point();
		pixelW = new Point();
		pixelX = new Point();
		pixelY = new Point();
		pixelZ = new Point();
		
		// Steps are the distance from the first point to the next row and to the next column, in
		// micro-degrees: rows 0.25 degrees apart give latStep 250000. The grid is taken as
		// regular, so these two distances stand for every cell.
		try {
				
				// Compute latitude and longitude steps from grid coords
				latStep = Math.abs(gridCoords[2 * columns + 1] - gridCoords[1]) * 1e6;
				lonStep = Math.abs(gridCoords[2] - gridCoords[0]) * 1e6;
				
				
				// parse values in grid
				minValue = gridValues[0];
				maxValue = gridValues[0];
				int minValuePos = 0;
				int maxValuePos = 0;
				// Only the maximum has the 200000 cap below; the minimum takes any value.
				for (int i = 0; i < gridValues.length; i++) {
					if (gridValues[i] < minValue) {
						// update min value
						minValue = gridValues[i];
						// save position for later
						minValuePos = i;
					}
					// ignore values of 200000 and above
					if (gridValues[i] > maxValue && gridValues[i] < 200000) {
						// update max value
						maxValue = gridValues[i];
						// save position for later
						maxValuePos = i;
					}
				}
				// compute grid coordinate of extreme value
				minValueLat = (int) (gridCoords[2*minValuePos+1] * 1e6);
				// Positions index the value array, so the matching coordinates sit at 2*pos and
				// 2*pos+1. If no smaller or larger value is found they stay at point 0.
				minValueLon = (int) (gridCoords[2*minValuePos] * 1e6);
				// compute grid coordinate of extreme value
				maxValueLat = (int) (gridCoords[2*maxValuePos+1] * 1e6);
				maxValueLon = (int) (gridCoords[2*maxValuePos] * 1e6);
				

		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, "ArrayIndexOutOfBoundsException: " + e.getMessage(),e);
			logger.error("RainMapOverlay, ArrayIndexOutOfBoundsException: " + e.getMessage());
		}
		
	}


	
	/**
	 * Set current color according to rain rate value
	 * @param value rain rate value
	 * @param p paint to set the color of
	 */
	private void setColorForValue(double value, Paint p) { 
		
		// get a gradient value from the rain rate
		int gradient = (int) Math.floor(value*102);

		// gradient is floor(value*102): 0.5 gives 51, green 204 and blue 102; blue reaches 255
		// from value 2.0 and green 0 at 2.5. In the red branch red stays 0 and blue 255 up to
		// 5.0, 6.5 gives 663, red 153 and blue 102, and from 7.5 on red is 255 and blue 0.
		if (gradient <= 255)  { // shades of blue
			colorRed = 0;
			colorGreen = 255 - gradient;
			colorBlue =  Math.min(255,gradient + 51);
		} else { // shades of red
			colorRed=Math.max(0, Math.min(255, (gradient - 255*2)));
			colorGreen = 0;
			colorBlue = Math.max(0, 255 - colorRed);
		}
		// Alpha is colorAlpha (40), so one fill is faint and overlapping levels darken it.
		p.setARGB(colorAlpha, colorRed, colorGreen, colorBlue);
	}
	

	private void drawHexagon(GeoPoint pointU, GeoPoint pointV, GeoPoint pointW,
			GeoPoint pointX, GeoPoint pointY, GeoPoint pointZ, double value, Canvas c, Paint p, MapView mapView) {

		// Each helper replaces the shared pixel fields and reuses the one path, so drawing calls
		// must not run concurrently or nest.
		pixelU = projection.toPixels(pointU, null);
		pixelV = projection.toPixels(pointV, null);
		pixelW = projection.toPixels(pointW, null);
		pixelX = projection.toPixels(pointX, null);
		pixelY = projection.toPixels(pointY, null);
		pixelZ = projection.toPixels(pointZ, null);

		// Rewinding empties the path so only this polygon is filled.
		path.rewind();
		path.moveTo(pixelU.x, pixelU.y);
		path.lineTo(pixelV.x, pixelV.y);
		path.lineTo(pixelW.x, pixelW.y);
		path.lineTo(pixelX.x, pixelX.y);
		path.lineTo(pixelY.x, pixelY.y);
		path.lineTo(pixelZ.x, pixelZ.y);
		path.lineTo(pixelU.x, pixelU.y);
		path.close();
		c.drawPath(path, p);
	}

	/**
	 * Draw on the line between the two supplied vertices. 
	 * @param pointU
	 * @param pointV
	 * @param value
	 * @param c
	 * @param p
	 * @param mapView
	 */
	private void drawLine(GeoPoint pointU, GeoPoint pointV,
			double value, Canvas c, Paint p, MapView mapView) {
		
		pixelU = projection.toPixels(pointU, null);
		pixelV = projection.toPixels(pointV, null);
		
		c.drawLine(pixelU.x, pixelU.y, pixelV.x, pixelV.y, p);
	}

	
	private void drawPentagon(GeoPoint pointU, GeoPoint pointV, GeoPoint pointW,
			GeoPoint pointX, GeoPoint pointY, double value, Canvas c, Paint p,
			MapView mapView) {

		pixelU = projection.toPixels(pointU, null);
		pixelV = projection.toPixels(pointV, null);
		pixelW = projection.toPixels(pointW, null);
		pixelX = projection.toPixels(pointX, null);
		pixelY = projection.toPixels(pointY, null);

		path.rewind();
		path.moveTo(pixelU.x, pixelU.y);
		path.lineTo(pixelV.x, pixelV.y);
		path.lineTo(pixelW.x, pixelW.y);
		path.lineTo(pixelX.x, pixelX.y);
		path.lineTo(pixelY.x, pixelY.y);
		path.lineTo(pixelU.x, pixelU.y);
		path.close();
		c.drawPath(path, p);
	}
	/**
	 * Display grid maximum and minimum values.
	 * @param c
	 * @param pointA
	 * @param value
	 */
	private void drawValueLabel(Canvas c, Point pointA, double value) {
		// One decimal in the default locale, padded to at least three characters: 2.34 becomes
		// "2.3".
		String label = String.format("%3.1f", value);
		// Text goes at the pixelU field, not at pointA, so callers set pixelU to the label
		// position first.
		c.drawText(label, pixelU.x, pixelU.y, textPaint);
		
	}

	private void drawQuad(GeoPoint pointU, GeoPoint pointV, 
			GeoPoint pointW, GeoPoint pointX, double value, Canvas c, Paint p,
			MapView mapView) {

		pixelU = projection.toPixels(pointU, null);
		pixelV = projection.toPixels(pointV, null);
		pixelW = projection.toPixels(pointW, null);
		pixelX = projection.toPixels(pointX, null);

		path.rewind();
		path.moveTo(pixelU.x, pixelU.y);
		path.lineTo(pixelV.x, pixelV.y);
		path.lineTo(pixelW.x, pixelW.y);
		path.lineTo(pixelX.x, pixelX.y);
		path.lineTo(pixelU.x, pixelU.y);
		path.close();
		c.drawPath(path, p);
	}
	private void drawTriangle(GeoPoint pointU, GeoPoint pointV, GeoPoint pointW, double value, Canvas c, Paint p,
			MapView mapView) {

		pixelU = projection.toPixels(pointU, null);
		pixelV = projection.toPixels(pointV, null);
		pixelW = projection.toPixels(pointW, null);

		path.rewind();
		path.moveTo(pixelU.x, pixelU.y);
		path.lineTo(pixelV.x, pixelV.y);
		path.lineTo(pixelW.x, pixelW.y);
		path.lineTo(pixelU.x, pixelU.y);
		path.close();
		c.drawPath(path, p);
	}


	/**
	 * Draw a contour of a given value.
	 * @param nx number of columns in grid
	 * @param ny number of rows in grid
	 * @param contourValue : the value to draw the contour of
	 * @param threshold margin below the contour level under which a grid square is skipped
	 * @param coords grid coordinates (longitude, latitude pairs)
	 * @param v grid values
	 * @param canvas 
	 * @param mapView
	 */
	public final void drawContour(int nx, int ny, double contourValue,  double threshold, double[] coords, float[] v, Canvas canvas, MapView mapView) {
		
		// Corners are v1 top-left, v2 top-right, v3 bottom-left, v4 bottom-right; lat1/lon1 are
		// the top-left coordinates and lat2/lon2 the bottom-right, in micro-degrees. The area at
		// or above the level is filled and, with drawOutlines, the crossing line is stroked.
		double lat1, lon1, lon2, lat2;
		double v1, v2, v3, v4;
		int edge1, edge2, edge3, edge4;
		int segs, k1, k2;
		// crossing points on the right (p1), left (p2), top (p3) and bottom (p4) edges, kept between squares
		int p1lon = 0, p1lat = 0, p2lat = 0, p2lon = 0, p3lat = 0, p3lon = 0, p4lat = 0, p4lon = 0;
		// number of crossed top/bottom edges whose first column value is higher,
		// and of crossed left/right edges whose second row value is higher
		int horizontalDir, verticalDir;

		
		setColorForValue(contourValue, shapePaint);

		// get current visible region boundaries
		topLeft = (GeoPoint) projection.fromPixels(0,0);
		bottomRight = (GeoPoint) projection.fromPixels(mapView.getWidth() -1, mapView.getHeight() -1);
		mapCenter = (GeoPoint) mapView.getMapCenter();
		
		// when crossing +/- 180 meridian, the computed right/left coordinates for the top-left/bottom-right corners are wrong (off by 360° in longitude).
		// Thus, we need to correct them....
		if (mapCenter.getLongitudeE6() < 0 && Math.abs(topLeft.getLongitudeE6() + 180e6) < 1e6 ) {
			// Example: center -170 with bottomRight -160 gives topLeft 2*(-170)+360+160 = 180, the
			// mirror of bottomRight about the center moved to the east side.
			topLeft.setLongitude(2.0 * mapCenter.getLongitude() + 360.0 - bottomRight.getLongitude());
		} 
		if (mapCenter.getLongitudeE6() > 0 && Math.abs(bottomRight.getLongitudeE6() - 180e6) < 1e6 ) {
			// Example: center 170 with topLeft 160 gives bottomRight 340-360-160 = -180; the shift
			// below then turns it into 180.
			bottomRight.setLongitude(2.0 * mapCenter.getLongitude() + (-360.0) - topLeft.getLongitude());
		} 
		int topyE6 = topLeft.getLatitudeE6();
		int topxE6 = topLeft.getLongitudeE6();
		int boty2E6 = bottomRight.getLatitudeE6();
		int botx2E6 = bottomRight.getLongitudeE6();

		// compute the number of points that should be drawn on this part of the screen 
		int drawnSize = (int) (Math.abs(topyE6 - boty2E6) / latStep)  * (int) (Math.abs(topxE6 - botx2E6 ) / lonStep);
		
		// A box crossing the antimeridian gets its right edge moved past 180 so the bounds stay
		// ordered: 170 to -170 becomes 170 to 190. drawnSize above uses the unshifted values.
		if (topxE6 > 0 && botx2E6 < 0 ) botx2E6 += 360e6; // across -180/180
		// Lowered by a tiny amount so a value exactly equal to the contour value, such as 1.5,
		// counts as above the level instead of landing on it and zeroing the crossing products.
		double level = contourValue - Math.PI * 1e-6;

		/*
		 * step adjustment depending on zoom level and the the number of points
		 * that should be drawn 
		 */
		
		int step = (int) (Math.sqrt(Math.min(gridSize, drawnSize)/gridStep) + 1.0);

		// Example: a 10 by 20 degree view on a 0.25 degree grid gives drawnSize 40*80 = 3200;
		// 3200/600 is 5 in integer division, sqrt gives 2.24, so step is 3. Fewer than 600 points
		// give step 1. The bound ny - step keeps j1 + step inside the grid, so rows past the last
		// full step are not drawn.
		for (int j1 = 0; j1 < ny - step; j1 += step) {
			for (int i1 = 0; i1 < nx - step; i1 += step) {
				
				try {
					// Longitudes come from row 0 and latitudes from column 0, which holds only for
					// a regular grid. The int cast truncates to whole micro-degrees.
					k1 = i1 * 2;
					// going from top-left to bottom-right
					lon1 = (int) (coords[k1] * 1e6);
					k2 = (i1 + step) * 2;
					lon2 = (int) (coords[k2] * 1e6);

					k1 = j1 * 2 * nx + 1;
					k2 = (j1 + step) * 2 * nx + 1;


					lat1 = (int) (coords[k1] * 1e6);
					lat2 = (int) (coords[k2] * 1e6);

					// Skip this square if it is outside the drawing box.
					if ((lat2 < (boty2E6 - 1e6)) || (lat1 > (topyE6 + 1e6))
							|| (lon2 < (topxE6 - 1e6))
							|| (lon1 > (botx2E6 + 1e6))) {
						// Bounds take lat1 as the northern row; the 1e6 margin keeps cells up to
						// one degree outside the view, so cells partly on screen are still drawn.
						continue;
					}
					// adjust longitude across -180/180
					if (lon1 >= 180e6 && lon2 >= 180e6) {
						// Grids given in 0..360 degrees move to -180..180 only when both edges are
						// past 180; a cell straddling 180 keeps its raw values.
						lon1 -= 360e6;
						lon2 -= 360e6;
					}

					// Same indices without the factor 2: v1 and v2 on row j1, v3 and v4 on row j1
					// + step.
					k1 = j1 * nx + i1;
					v1 = v[k1];
					v2 = v[k1 + step];
					k1 = (j1 + step) * nx + i1;
					v3 = v[k1];
					v4 = v[k1 + step];

					// Cells whose four values are all more than threshold below the level are
					// skipped: with threshold 1 at level 1.5, values 0.2, 0.3, 0.4 and 0.1 draw
					// nothing.
					if (!(((v1 - level + threshold < 0.d)
							&& (v3 - level + threshold < 0.d)
							&& (v2 - level + threshold < 0.d) && (v4 - level + threshold < 0.d)))) {

						
						edge1 = 0; edge2 = 0; edge3 = 0; edge4 = 0;
						horizontalDir = 0; verticalDir = 0;

						// bottom edge, between v3 and v4
						if (!(((v3 - level) * (v4 - level) > 0.d))) {
							// A product of zero or less means the level lies between the two
							// values. Interpolation from lon2: v3 = 2, v4 = 1, level 1.5 puts p4
							// halfway between lon2 and lon1.
							p4lon = (int) (lon2 + (lon1 - lon2)
									/ (v3 - v4) * (level - v4));
							p4lat = (int) lat2;
							if (v3 > v4) {
								horizontalDir = 1;
							}
							edge1 = 1;
						}
						// top edge, between v1 and v2
						if (!(((v1 - level) * (v2 - level) > 0.d))) {
							p3lon = (int) (lon2 + (lon1 - lon2)
									/ (v1 - v2) * (level - v2));
							if (v1 > v2) {
								horizontalDir += 1;
							}
							p3lat = (int) lat1;
							edge3 = 1;
						}
						// left edge, between v1 and v3
						if (!(((v1 - level) * (v3 - level) > 0.d)) && (v1 != level) && (v3 != level)) {
							// Left and right edges also skip corners exactly on the level, which
							// would divide by zero when both ends equal it.
							p2lat = (int) (lat2 + (lat1 - lat2)
									/ (v1 - v3) * (level - v3));
							p2lon = (int) lon1;
							if (v3 > v1) {
								verticalDir = 1;
							}
							edge4 = 1;
						}
						// right edge, between v2 and v4
						if (!(((v2 - level) * (v4 - level) > 0.d)) && (v2 != level) && (v4 != level)) {
							p1lat = (int) (lat2 + (lat1 - lat2)
									/ (v2 - v4) * (level - v4));
							p1lon = (int) lon2;
							if (v4 > v2) {
								verticalDir += 1;
							}
							edge2 = 1;
						}
						// 0 crossed edges means the cell is wholly on one side, 2 the normal case,
						// 4 a saddle; 1 or 3 draw nothing.
						segs = edge1 + edge3 + edge4 + edge2;
						// Only a cell wholly at or above the level is filled; one wholly below
						// stays empty.
						if ((segs == 0) && (v1 >= level)) {
							
							cornerA.setLatitude(lat1 / 1.e6);
							cornerA.setLongitude(lon1/1.e6);
							cornerB.setLatitude(lat1/ 1.e6);
							cornerB.setLongitude(lon2/1.e6);
							cornerC.setLatitude(lat2/1.e6);
							cornerC.setLongitude(lon2/1.e6);
							cornerD.setLatitude(lat2/1.e6);
							cornerD.setLongitude(lon1/1.e6);
							
							drawQuad(cornerA, cornerB, cornerC, cornerD, level, canvas, shapePaint, mapView);

						}
						if (segs == 4)  {
							
							// In a saddle the high corners are diagonal. At or below the level
							// they get two separate corner triangles; above it a hexagon joins
							// them across the middle.
							double average = (v1 + v2 + v3 + v4) / 4.0;
							if (average <= level) {
								// With four crossings, v1 >= v2 means v1 and v4 are the high
								// corners; otherwise v2 and v3 are.
								if (v1 >= v2) {
									cornerA.setLatitude(p3lat / 1.e6);
									cornerA.setLongitude(p3lon / 1.e6);
									cornerB.setLatitude(p2lat / 1.e6);
									cornerB.setLongitude(p2lon / 1.e6);
									cornerC.setLatitude(lat1/ 1.e6);
									cornerC.setLongitude(lon1/ 1.e6);
									
									drawTriangle(cornerA, cornerB, cornerC, level, canvas, shapePaint, mapView);
									if (drawOutlines) drawLine(cornerA, cornerB, level, canvas, linePaint, mapView);
									
									
									cornerD.setLatitude(p4lat / 1.e6);
									cornerD.setLongitude(p4lon / 1.e6);
									cornerE.setLatitude(p1lat / 1.e6);
									cornerE.setLongitude(p1lon / 1.e6);
									cornerF.setLatitude(lat2/ 1.e6);
									cornerF.setLongitude(lon2/ 1.e6);
									
									drawTriangle(cornerD, cornerE, cornerF, level, canvas, shapePaint, mapView);
									
									if (drawOutlines) drawLine(cornerD, cornerE, level, canvas, linePaint, mapView);
								} else {
									cornerA.setLatitude(p1lat/1.e6);
									cornerA.setLongitude(p1lon/1.e6);
									cornerB.setLatitude(p3lat/1.e6);
									cornerB.setLongitude(p3lon/1.e6);
									cornerC.setLatitude(lat1/1.e6);
									cornerC.setLongitude(lon2/1.e6);
									
									drawTriangle(cornerA, cornerB, cornerC, level, canvas, shapePaint, mapView);
									if (drawOutlines) drawLine(cornerA, cornerB, level, canvas, linePaint, mapView);
									
									cornerD.setLatitude(p2lat/1.e6);
									cornerD.setLongitude(p2lon/1.e6);
									cornerE.setLatitude(p4lat/1.e6);
									cornerE.setLongitude(p4lon/1.e6);
									cornerF.setLatitude(lat2/1.e6);
									cornerF.setLongitude(lon1/1.e6);
									
									drawTriangle(cornerD, cornerE, cornerF, level, canvas, shapePaint, mapView);
									if (drawOutlines) drawLine(cornerD, cornerE, level, canvas, linePaint, mapView);
								}

							} else {
								if (v1 >= v2) {
									cornerA.setLatitude(p3lat/1.e6);
									cornerA.setLongitude(p3lon/1.e6);
									cornerB.setLatitude(p1lat/1.e6);
									cornerB.setLongitude(p1lon/1.e6);
									cornerC.setLatitude(lat2/1.e6);
									cornerC.setLongitude(lon2/1.e6);
									cornerD.setLatitude(p4lat/1.e6);
									cornerD.setLongitude(p4lon/1.e6);
									cornerE.setLatitude(p2lat/1.e6);
									cornerE.setLongitude(p2lon/1.e6);
									cornerF.setLatitude(lat1/1.e6);
									cornerF.setLongitude(lon1/1.e6);
									
									drawHexagon(cornerA, cornerB, cornerC, cornerD, cornerE, cornerF, level, canvas, shapePaint, mapView);
									if (drawOutlines) drawLine(cornerA,cornerB, level, canvas, linePaint, mapView);
									if (drawOutlines) drawLine(cornerD, cornerE, level, canvas, linePaint, mapView);
								} else {
									cornerA.setLatitude(p3lat/1.e6);
									cornerA.setLongitude(p3lon/1.e6);
									cornerB.setLatitude(lat1/1.e6);
									cornerB.setLongitude(lon2/1.e6);
									cornerC.setLatitude(p1lat/1.e6);
									cornerC.setLongitude(p1lon/1.e6);
									cornerD.setLatitude(p4lat/1.e6);
									cornerD.setLongitude(p4lon/1.e6);
									cornerE.setLatitude(lat2/1.e6);
									cornerE.setLongitude(lon1/1.e6);
									cornerF.setLatitude(p2lat/1.e6);
									cornerF.setLongitude(p2lon/1.e6);
									
									drawHexagon(cornerA, cornerB, cornerC, cornerD, cornerE, cornerF, level, canvas, shapePaint, mapView);
									if (drawOutlines) drawLine(cornerA, cornerF, level, canvas, linePaint, mapView);
									if (drawOutlines)
										drawLine(cornerC, cornerD, level, canvas, linePaint, mapView);
								} 

							} // average > level
						} else {
							if ((segs != 1) && (segs != 3)) {
								if (segs == 2) {
									if ((edge1 + edge3) == 2) {
										// bottom and top edges
										cornerA.setLatitude(p3lat / 1.e6);
										cornerA.setLongitude(p3lon / 1.e6);
										cornerB.setLatitude(p4lat / 1.e6);
										cornerB.setLongitude(p4lon / 1.e6);

										// horizontalDir 2 means the left value is higher on both
										// edges, so the left side is filled; otherwise the right
										// side.
										if (horizontalDir == 2) {
											cornerC.setLatitude(lat2 / 1.e6);
											cornerC.setLongitude(lon1 / 1.e6);
											cornerD.setLatitude(lat1 / 1.e6);
											cornerD.setLongitude(lon1 / 1.e6);
											drawQuad(cornerA, cornerB, cornerC, cornerD, level, canvas, shapePaint, mapView);
										} else {
											cornerC.setLatitude(lat2 / 1.e6);
											cornerC.setLongitude(lon2 / 1.e6);
											cornerD.setLatitude(lat1 / 1.e6);
											cornerD.setLongitude(lon2 / 1.e6);
											
											drawQuad(cornerA, cornerB, cornerC, cornerD, level, canvas, shapePaint, mapView);
										}
										if (drawOutlines) drawLine(cornerA, cornerB, level, canvas, linePaint, mapView);
										
									} else if ((edge1 + edge2) == 2) {
										// bottom and right edges
										cornerA.setLatitude(p1lat / 1.e6);
										cornerA.setLongitude(p1lon / 1.e6);
										cornerB.setLatitude(p4lat / 1.e6);
										cornerB.setLongitude(p4lon / 1.e6);
										
										// horizontalDir 1 here means v3 > v4, so only the
										// bottom-right corner is low and the pentagon covers the
										// rest; otherwise a triangle covers that corner alone.
										if (horizontalDir == 1) {
											cornerC.setLatitude( lat2 / 1.e6);
											cornerC.setLongitude(lon1 / 1.e6);
											cornerD.setLatitude(lat1 / 1.e6);
											cornerD.setLongitude(lon1 / 1.e6);
											cornerE.setLatitude(lat1 / 1.e6);
											cornerE.setLongitude(lon2 / 1.e6);
											
											drawPentagon(cornerA, cornerB, cornerC, cornerD, cornerE, level, canvas, shapePaint, mapView);
										} else {
											cornerC.setLatitude(lat2 / 1.e6);
											cornerC.setLongitude( lon2 / 1.e6);
											
											drawTriangle(cornerA, cornerB, cornerC, level, canvas, shapePaint, mapView);
										}
										if (drawOutlines) drawLine(cornerA, cornerB, level, canvas, linePaint, mapView);
									} else if ((edge1 + edge4) == 2) {
										// bottom and left edges
										cornerA.setLatitude(p4lat / 1.e6);
										cornerA.setLongitude(p4lon / 1.e6);
										cornerB.setLatitude(p2lat / 1.e6);
										cornerB.setLongitude(p2lon / 1.e6);
										
										// horizontalDir 1 means only the bottom-left corner is
										// high, so a triangle covers it; otherwise the pentagon
										// covers everything else.
										if (horizontalDir == 1) {
											cornerC.setLatitude(lat2 / 1.e6);
											cornerC.setLongitude(lon1 / 1.e6);
											
											drawTriangle(cornerA, cornerB, cornerC, level, canvas, shapePaint, mapView);
										} else {
											cornerC.setLatitude(lat1 /1.e6);
											cornerC.setLongitude(lon1/1.e6);
											cornerD.setLatitude(lat1/1.e6);
											cornerD.setLongitude(lon2/1.e6);
											cornerE.setLatitude(lat2/ 1.e6);
											cornerE.setLongitude(lon2/ 1.e6);
											
											drawPentagon(cornerA, cornerB, cornerC, cornerD, cornerE, level, canvas, shapePaint, mapView);
										}
										if (drawOutlines) drawLine(cornerA, cornerB, level, canvas, linePaint, mapView);
										
									} else if ((edge4 + edge2) == 2) {
										// left and right edges
										cornerA.setLatitude(p2lat/1.e6);
										cornerA.setLongitude(p2lon/1.e6);
										cornerB.setLatitude(p1lat/1.e6);
										cornerB.setLongitude(p1lon/1.e6);
										// verticalDir 2 means the bottom value is higher on both
										// edges, so the bottom part is filled.
										if (verticalDir == 2) {
											cornerC.setLatitude(lat2/1.e6);
											cornerC.setLongitude(lon2/1.e6);
											cornerD.setLatitude(lat2/1.e6);
											cornerD.setLongitude(lon1/1.e6);
											
											drawQuad(cornerA, cornerB, cornerC, cornerD, level, canvas, shapePaint, mapView);
										} else {
											cornerC.setLatitude(lat1/1.e6);
											cornerC.setLongitude(lon2/1.e6);
											cornerD.setLatitude(lat1/1.e6);
											cornerD.setLongitude(lon1/1.e6);
											
											drawQuad(cornerA, cornerB, cornerC, cornerD, level, canvas, shapePaint, mapView);
										}
										if (drawOutlines) drawLine(cornerA, cornerB, level, canvas, linePaint, mapView);
										

									} else if ((edge4 + edge3) == 2) {
										// left and top edges
										cornerA.setLatitude(p2lat/1.e6);
										cornerA.setLongitude(p2lon/1.e6);
										cornerB.setLatitude(p3lat/1.e6);
										cornerB.setLongitude(p3lon/1.e6);
										// horizontalDir 1 means v1 > v2, so only the top-left
										// corner is high and a triangle covers it; otherwise the
										// pentagon covers the rest.
										if (horizontalDir == 1) {
											cornerC.setLatitude(lat1/1.e6);
											cornerC.setLongitude(lon1/1.e6);
											
											drawTriangle( cornerA, cornerB, cornerC, level, canvas, shapePaint, mapView);
										} else {
											cornerC.setLatitude(lat1/1.e6);
											cornerC.setLongitude(lon2/1.e6);
											cornerD.setLatitude(lat2/1.e6);
											cornerD.setLongitude(lon2/1.e6);
											cornerE.setLatitude(lat2/1.e6);
											cornerE.setLongitude(lon1/1.e6);
											
											drawPentagon(cornerA, cornerB, cornerC, cornerD, cornerE, level, canvas, shapePaint, mapView);
										}
										if (drawOutlines) drawLine(cornerA, cornerB, level, canvas, linePaint, mapView);
										
									} else if ((edge2 + edge3) == 2) {
										// right and top edges
										cornerA.setLatitude(p3lat/1.e6);
										cornerA.setLongitude(p3lon/1.e6);
										cornerB.setLatitude(p1lat/1.e6);
										cornerB.setLongitude(p1lon/1.e6);
										// horizontalDir 1 means v1 > v2, so only the top-right
										// corner is low and the pentagon fills around it;
										// otherwise a triangle covers that corner.
										if (horizontalDir == 1) {
											cornerC.setLatitude(lat2/1.e6);
											cornerC.setLongitude(lon2/1.e6);
											cornerD.setLatitude(lat2/1.e6);
											cornerD.setLongitude(lon1/1.e6);
											cornerE.setLatitude(lat1/1.e6);
											cornerE.setLongitude(lon1/1.e6);
											
											drawPentagon(cornerA, cornerB, cornerC, cornerD, cornerE, level, canvas, shapePaint, mapView);
										} else {
											cornerC.setLatitude(lat1/1.e6);
											cornerC.setLongitude(lon2/1.e6);
											
											drawTriangle(cornerA, cornerB, cornerC, level, canvas, shapePaint, mapView);
										}
										if (drawOutlines) drawLine(cornerA, cornerB, level, canvas, linePaint, mapView);
										
									}
								}
							}
						} // segs = 1 or 3
					}

				} catch (ArrayIndexOutOfBoundsException e) {
					Log.e(TAG, "ArrayIndexOutOfBoundsException: " + e.getMessage(),e);
					logger.error("RainMapOverlay, ArrayIndexOutOfBoundsException: " + e.getMessage());
					// An index error abandons the rest of this level; later levels are still
					// tried.
					return;
				}
			}
		}
		
	}

	@Override
	public void draw(Canvas c, MapView mapView, boolean shadow) {
		if (shadow)
			return;

		// check that grib display is active
		if (!prefs.getBoolean("display_grib", true)) return;
		
		// check that precipitation display is active
		if (!prefs.getBoolean("display_precipitation", true)) return;

		
		// Read on every draw so a change of the satellite view setting takes effect without a new
		// overlay.
		if (prefs.getBoolean("satellite_view", false)) {
			linePaint.setARGB(fillAlpha, 255, 255, 255);
			textPaint.setColor(Color.rgb(255, 255, 255));
		} else {
			linePaint.setARGB(fillAlpha, 0, 0, 0);
			textPaint.setColor(Color.rgb(0, 0, 0));
		}
		
		projection = mapView.getProjection();

		// Fewer than three valid points draw nothing, labels included.
		if (gridSize > 2) {
			
			// draw contours every interval starting at 0.5, up to above maxValue
			double interval = 1.0;
			// Example: maxValue 3.2 gives maxVal 4 and levels 0.5 to 4.5, one above the maximum. A
			// maxValue at or below 0 still gives levels 0.5 and 1.5.
			int maxVal = (int) Math.max(1.0,Math.floor(maxValue / interval) + 1.0);

			
			double contourLevel;

			for (int n = 0; n <= maxVal; n++) {

				contourLevel = interval * (n) + 0.5; 
				
				
				// Threshold 1 with interval 1 skips only cells lying wholly below the previous
				// level.
				drawContour(columns, rows, contourLevel,  1, gridCoords, gridValues, c, mapView);

			}
			
			if (showExtremes) {
				// draw labels of minimum and maximum values in this view
				// set a font size according to zoom level
				if (mapView.getZoomLevel() <= 13) {
					textPaint.setTextSize(density * 15.5f);
				} else {
					textPaint.setTextSize(density * 20.5f);
				}
				
				// draw the minimum value label
				cornerA.setLatitude(minValueLat / 1.e6);
				cornerA.setLongitude(minValueLon / 1.e6);
				// The position goes through pixelU because drawValueLabel draws at that field.
				pixelU = projection.toPixels(cornerA, null);
				drawValueLabel(c, pixelU, minValue);
				
				// draw the maximum value label
				cornerA.setLatitude(maxValueLat/ 1.e6);
				cornerA.setLongitude(maxValueLon / 1.e6);
				pixelU = projection.toPixels(cornerA, null);
				drawValueLabel(c, pixelU, maxValue);
					
			}

		}
	}

}
