/*
 * Draws translucent solar-radiation contour bands on an osmdroid map from a regular grid of values
 * whose coordinates arrive as interleaved longitude/latitude pairs. The constructor stores the
 * grid, derives the row and column spacing, and finds where the lowest and highest values lie.
 * draw calls drawRadiationCells once per level. That method walks the visible grid cells
 * marching-squares style, picks the polygon of each cell that lies at or above the level, and
 * passes its vertices to the triangle, quad, pentagon and hexagon helpers. The helpers all use the
 * projection field, which draw must set first, and they overwrite the same corner, pixel, path and
 * paint objects.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import org.apache.log4j.Logger;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class SolarRadiationMapOverlay extends Overlay
{
	/**
	 * Shared by every shape helper; each helper rewinds it before tracing, and the constructor
	 * sets its fill type to EVEN_ODD.
	 */
	public Path path;
	/**
	 * Last colour chosen by setRadiationColor; these persist between calls, so a level that falls
	 * in no colour band reuses the previous colour.
	 */
	public int red;
	public int green;
	public int blue;
	/**
	 * Alpha for the outline paint (fillPaint), reapplied on every draw.
	 */
	public int alpha;
	/**
	 * Fill alpha for contour polygons (20 of 255); each level is painted separately, so areas
	 * above several levels are covered by several translucent layers.
	 */
	public int contourAlpha;
	public float[] radiationValues;
	/**
	 * Point k has its longitude at index 2k and its latitude at 2k+1, stored row by row with
	 * columns points per row.
	 */
	public double[] gridCoords;
	/**
	 * Scratch vertices, overwritten for each polygon; their letters mean perimeter order, not the
	 * cell corners A to D named in drawRadiationCells.
	 */
	public GeoPoint cornerA;
	public GeoPoint cornerB;
	public GeoPoint cornerC;
	public GeoPoint cornerD;
	public GeoPoint cornerE;
	public GeoPoint cornerF;	
	public GeoPoint topLeft;
	public GeoPoint bottomRight;	
	/**
	 * Replaced by the new Point that projection.toPixels returns on each call, because null is
	 * passed as the reuse argument.
	 */
	public Point pixelA;
	public Point pixelB;
	public Point pixelC;
	public Point pixelD;
	public Point pixelE;
	public Point pixelF;
	/**
	 * Despite its name, this paint strokes the contour outline segments; contourPaint fills the
	 * bands.
	 */
	public Paint fillPaint;
	public Paint contourPaint;
	public Paint textPaint;
	public double minRadiation;
	public double maxRadiation;
	/**
	 * Grid positions of the lowest and highest values in microdegrees (degrees times 1e6), used to
	 * place the labels.
	 */
	public int minLatE6;
	public int minLonE6;
	public int maxLatE6;	
	public int maxLonE6;	
	public int pointCount;
	public int rows;
	public int columns;
	/**
	 * Grid spacing between rows (lat) and columns (lon), in microdegrees.
	 */
	public double latStep;
	public double lonStep;
	public float density;
	/**
	 * Set at the start of every draw; drawRadiationCells and all shape helpers read it.
	 */
	public Projection projection;
	public GeoPoint mapCenter;
	public Logger logger = Logger.getLogger(SolarRadiationMapOverlay.class);
	public static final String LOG_TAG = "SolarRadiationMapOverlay";  
	// Grid cells are stepped over so that roughly this many cells are processed per view.
	// A larger value renders the contour outlines with more detail but is slower.
	public int maxCellsPerTile = 900;
	public boolean drawOutlines = true;
	public boolean showLabels = false;
	public boolean satelliteView;
	public SharedPreferences preferences;
	
	/**
	 * gribCols and gribRows give the grid shape; solarRad holds one value per grid point in the
	 * same row-major order as the coordinate pairs in coords. numPoints is stored as pointCount,
	 * which draw requires to be above 2 and which bounds the cell step.
	 */
	public SolarRadiationMapOverlay(Context ctx, int gribCols, int gribRows, float[] solarRad, double[] coords, int numPoints)
	{
		super(ctx);		
		this.gridCoords = coords;
		this.radiationValues = solarRad;
		this.pointCount = numPoints;
		this.columns = gribCols;
		this.rows = gribRows;
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		satelliteView = preferences.getBoolean("satellite_view", false);

		final DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		density = metrics.density;

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(1.0f);
		alpha = 255;
		if (satelliteView)
		{
			fillPaint.setARGB(255, 255, 255, 255);
		} else{
			fillPaint.setARGB(255, 0, 0, 0);
		}

		contourPaint = new Paint();
		contourPaint.setAntiAlias(true);
		contourPaint.setStyle(Paint.Style.FILL);
		contourPaint.setStrokeWidth(1.0f);		
		contourAlpha = 20;

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(4.0f);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (satelliteView)
		{
			textPaint.setColor(Color.rgb(255, 255, 255));
		} else {
			textPaint.setColor(Color.rgb(0, 0, 0));
		}

		path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);

		cornerA = new GeoPoint(0, 0);
		cornerB = new GeoPoint(0, 0);
		cornerC = new GeoPoint(0, 0);
		cornerD = new GeoPoint(0, 0);
		cornerE = new GeoPoint(0, 0);
		cornerF = new GeoPoint(0, 0);
		pixelA = new Point();
		pixelB = new Point();
		pixelC = new Point();
		pixelD = new Point();
		pixelE = new Point();
		pixelF = new Point();

		// Index of the latitude of point gribCols, which is the first point of the second row.
		// Example: with 10 columns, sz is 21, so coords[21] minus coords[1] gives the row spacing.
		int sz = 1+gribCols*2;
		try {
			latStep = Math.abs(coords[sz] - coords[1])*1e6;
			lonStep = Math.abs(coords[2] - coords[0])*1e6;
		}
		catch (Exception e)
		{
			// When coords is too short for the spacing lookup, the constructor stops here. The
			// min/max values and their positions keep their default 0.
			Log.e(LOG_TAG, "Exception: " + e.getMessage(), e);
			logger.error("SolarRadiationMapOverlay, Exception: " + e.getMessage());
			return;
		}

		// Both extremes start from the first value, so an empty solarRad array throws here.
		minRadiation = solarRad[0];
		maxRadiation = solarRad[0];     

		int idxMin = 0;
		int idxMax = 0;

		for(int i = 0; i < solarRad.length; i++) 
		{	
			if (solarRad[i] < minRadiation)
			{
				minRadiation = solarRad[i];
				idxMin = i;
			}			
			// Only the maximum ignores values of 200000 or more; the minimum search has no such
			// bound.
			if ((solarRad[i] > maxRadiation) && (solarRad[i] < 200000))
			{
				maxRadiation = solarRad[i];
				idxMax = i;
			}			
		}
		// find location of min and max solar radiation values
		minLatE6 = (int)(coords[1+2*idxMin]*1e6);
		// Value k pairs with coordinate pair k. Example: idxMax 7 reads its longitude from
		// coords[14] and its latitude from coords[15].
		minLonE6 = (int)(coords[2*idxMin]*1e6);
		maxLatE6 = (int)(coords[1+2*idxMax]*1e6);
		maxLonE6 = (int)(coords[2*idxMax]*1e6);

		Log.d(LOG_TAG, "max solar radiation: " + maxRadiation);
		Log.d(LOG_TAG, "min solar radiation: " + minRadiation);
	}	

	/**
	 * Maps a level to a colour along a blue, cyan, green, yellow, red ramp and writes it into
	 * paint with contourAlpha. The ramp index runs over 0 to 1020, four bands of 255 each.
	 */
	private void setRadiationColor(double radCutoff, Paint paint){  	
		
		double deltaRad = 200.0;   // solar radiation range
		int a0 = 255;
		int counter = (int)(4.0 * a0);

		// Example: radCutoff 250 gives floor(250 * 1020 / 200) = 1275, capped to 1020. That lands
		// in the last band: red 255, green 0, blue 0. A negative radCutoff gives a negative index
		// and matches no band.
		int ii = (int)Math.min((double)counter, Math.floor(radCutoff * 1.0 * counter / deltaRad));
		
		// values outside every range keep the previous color
		if (ii >= 0 && ii < a0) {
			  red = 0;
			  green = ii;
			  blue = 200;
		} else if (ii >= a0 && ii < 2*a0) {
			  red = 0;
			  green = a0;
			  blue = Math.min(200, 2 * a0 - ii);
		} else if (ii >= 2 * a0 && ii < 3*a0) {
			  red = ii - 2 * a0;
			  green = a0;
			  blue = 0;
		} else if (ii >= 3 * a0 && ii <= 4*a0) {
			  red = a0;
			  green = 4 * a0 - ii;
			  blue = 0;
		}
		// The stored red/green/blue are applied even when no band matched above.
		paint.setARGB(contourAlpha, red, green, blue);

	}
	
	/**
	 * Projects the six vertices to screen pixels, traces them as one closed path and fills it with
	 * paint.
	 */
	private void drawHexagon(GeoPoint a, GeoPoint b, GeoPoint c, GeoPoint d, GeoPoint e, GeoPoint f,
			double isoRadiation, Canvas canvas, Paint paint, MapView mapView)
	{


		pixelA = projection.toPixels(a, null);
		pixelB = projection.toPixels(b, null);
		pixelC = projection.toPixels(c, null);
		pixelD = projection.toPixels(d, null);
		pixelE = projection.toPixels(e, null);
		pixelF = projection.toPixels(f, null);

		// rewind clears the previous shape but keeps the EVEN_ODD fill type.
		path.rewind();
		path.moveTo(pixelA.x, pixelA.y);
		path.lineTo(pixelB.x, pixelB.y);
		path.lineTo(pixelC.x, pixelC.y);
		path.lineTo(pixelD.x, pixelD.y);
		path.lineTo(pixelE.x, pixelE.y);
		path.lineTo(pixelF.x, pixelF.y);
		path.lineTo(pixelA.x, pixelA.y);
		path.close();
		canvas.drawPath(path, paint);
	}


	/**
	 * Fills, for one level, every visible cell area at or above isoRadiation, optionally stroking
	 * the contour line. isoStep is the gap to the next level and only feeds the early skip test.
	 * Each cell corner value is compared with the level. Crossing points are placed on the cell
	 * edges by linear interpolation, and the pattern of crossings chooses a triangle, quad,
	 * pentagon or hexagon covering the high side.
	 */
	private void drawRadiationCells(int cols, int rows, double isoRadiation, int isoStep, 
			double[] coords, float[] values, Canvas canvas, MapView mapView){

		int latAe6;
		int latCe6;
		int lonAe6;
		int lonCe6;
		// points where the contour crosses the cell edges; they keep their values from earlier cells
		int latABe6 = 0;
		int lonABe6 = 0;
		int latBDe6 = 0;
		int lonBDe6 = 0;
		int latCDe6 = 0;
		int lonCDe6 = 0;
		int latACe6 = 0;
		int lonACe6 = 0;
		double a, b, c, d;
		int crossAB, crossBD, crossCD, crossAC;
		int highLeft, highBottom;

      	// One colour per level, so it is set once before the cell loop.
      	setRadiationColor(isoRadiation, contourPaint);  
	
		// View corners in geographic coordinates, used to cull cells outside the screen.
		topLeft = (GeoPoint)projection.fromPixels(0,0);
		bottomRight = (GeoPoint)projection.fromPixels(mapView.getWidth()-1, mapView.getHeight()-1);
		mapCenter = (GeoPoint) mapView.getMapCenter();

		// Test for wrapping on antemeridian and readjust edge longitudes
		if ((mapCenter.getLongitudeE6() < 0) && (Math.abs(topLeft.getLongitudeE6() + 180000000) < 1000000)) {
			topLeft.setLongitude(2* mapCenter.getLongitude() + 360d - bottomRight.getLongitude());
		}
		// Example: centre 170 and topLeft 160 give bottomRight = 340 - 360 - 160 = -180, which the
		// shift below turns into 180.
		if ((mapCenter.getLongitudeE6() > 0) && (Math.abs(bottomRight.getLongitudeE6() - 180000000) < 1000000)) {
			bottomRight.setLongitude(2* mapCenter.getLongitude() - 360d - topLeft.getLongitude());
		}

		int topLatE6 = topLeft.getLatitudeE6();
		int topLonE6 = topLeft.getLongitudeE6();
		int bottomLatE6 = bottomRight.getLatitudeE6();
		int bottomLonE6 = bottomRight.getLongitudeE6();

		// If bottomLon is on other side of 180 meridian from top Lon, Then shift bottom lon by 360
		if ((topLonE6 > 0) && (bottomLonE6 < 0)) {
			bottomLonE6 += 360000000;
		}

		// This is computed in E6 units after the shift above, and is only used to choose
		// cellStep.
		int numTilePoints = (int)(Math.abs(topLatE6-bottomLatE6)/latStep)*(int)(Math.abs(topLonE6-bottomLonE6)/lonStep);
		
		// small offset so that grid values rarely equal the contour level exactly
		double isoR = isoRadiation - 3.1415926535897933e-06;

		// step over cells to limit the number of cells processed
		int cellStep = (int)(1.0 + Math.sqrt(Math.min(pointCount, numTilePoints) / maxCellsPerTile));
				
		// Loop over all gridded cells
		// corners: A (latA, lonA), B (latA, lonC), C (latC, lonA), D (latC, lonC)
		for( int i = 0; i < rows - cellStep; i += cellStep ) {
			for( int j = 0; j < cols - cellStep; j += cellStep ) {
				// Longitudes come from the first row and latitudes from the first column.
				lonAe6 = (int)(coords[2*j] * 1000000.0);
				lonCe6 = (int)(coords[2*(j + cellStep)] * 1000000.0);
				latAe6 = (int)(coords[2*i*cols + 1] * 1000000.0);
				latCe6 = (int)(coords[2*(i + cellStep)*cols + 1] * 1000000.0);

				// only draw cells within current map view
				if ((latCe6 < (bottomLatE6 - 1000000)) || (latAe6 > (topLatE6 + 1000000)) 
				|| (lonCe6 < (topLonE6 - 1000000)) || (lonAe6 > (bottomLonE6 + 1000000))) {
					continue;
				}

				// if map view crosses antemeridian (wrapping), adjust longitudes to the left
				if ((lonAe6 >= 180000000) && (lonCe6 >= 180000000)) {
					lonAe6 -= 360000000;
					lonCe6 -= 360000000;
				}

				// Same indices as the corners: a at A, b at B (next column), c at C (next row), d
				// at D.
				a = values[i*cols + j];
				b = values[i*cols + j + cellStep];
				c = values[(i + cellStep)*cols + j];
				d = values[(i + cellStep)*cols + j + cellStep];
				
				// Skip cells lying entirely below this level band
				if ( (a - isoR + isoStep < 0)
				&&   (c - isoR + isoStep < 0)
				&&   (b - isoR + isoStep < 0)
				&&   (d - isoR + isoStep < 0) ) {
					// Example: level 500 with isoStep 250 skips cells whose corners are all below
					// about 250. The last level, 1000, has isoStep 0 and skips cells that lie
					// wholly below 1000.
					continue;
				}
				
				// Check if contour passes through edge CD
				if ((c - isoR)*(d - isoR) > 0d) {
					// A positive product means both ends lie on the same side of the level.
					// highLeft is reset here and then counts the horizontal edges whose lonA end
					// is higher.
					highLeft = 0;
					crossCD = 0;
				} else {
					// Linear interpolation from D (at lonC) toward C (at lonA). Example: c 600, d
					// 400 and a level near 500 put the crossing halfway between the two
					// longitudes.
					lonCDe6 = (int)(lonCe6 + (lonAe6 - lonCe6)/(c - d)*(isoR - d));
					latCDe6 = latCe6;
					if (c > d) {
						highLeft = 1;
					} else {
						highLeft = 0;
					}
					crossCD = 1;
				}

				// Check if contour passes through edge AB
				if ((a - isoR)*(b - isoR) > 0d) {
					crossAB = 0;
				} else {
					// Same interpolation along AB, where A sits at lonA and B at lonC.
					lonABe6 = (int)(lonCe6 + (lonAe6 - lonCe6)/(a - b)*(isoR - b));
					if (a > b){
						highLeft += 1; 
					} 
					latABe6 = latAe6;
					crossAB = 1;
				}
				
				// Check if contour passes through edge AC
				if (!((a - isoR)*(c - isoR) > 0d) && a != isoR && c != isoR) {
					// Unlike CD and AB, a corner exactly equal to the level does not count as a
					// crossing on the vertical edges.
					latACe6 = (int)(latCe6 + (latAe6 - latCe6)/(a - c)*(isoR - c));
					lonACe6 = lonAe6;
					if (c > a) {
						// highBottom counts the vertical edges whose latC end is higher.
						highBottom = 1;
					} else {
						highBottom = 0;
					}
					crossAC = 1;
				} else {
					highBottom = 0;
					crossAC = 0;
				}
				
				// Check if contour passes through edge BD
				if (!((b - isoR)*(d - isoR) > 0d) && b != isoR && d != isoR) {
					latBDe6 = (int)(latCe6 + (latAe6 - latCe6)/(b - d)*(isoR - d));
					if (d > b){
						highBottom += 1;
					}  
					crossBD = 1;
					lonBDe6 = lonCe6;
				} else {
					crossBD = 0;
				}

				// Only 0, 2 or 4 crossings lead to drawing; 1 or 3 crossings draw nothing for this
				// cell.
				int crossHorizontal = crossCD + crossAB;
				int crossings = crossHorizontal + crossAC + crossBD;

				// With no crossing, corner A stands for the whole cell, so the full cell is filled
				// when it is at or above the level.
				if (crossings == 0 && a >= isoR) {
					// filled cell without contour
					cornerA.setLatitude(latAe6/1000000d);
					cornerA.setLongitude(lonAe6/1000000d);
					cornerB.setLatitude(latAe6/1000000d);
					cornerB.setLongitude(lonCe6/1000000d);
					cornerC.setLatitude(latCe6/1000000d);
					cornerC.setLongitude(lonCe6/1000000d);
					cornerD.setLatitude(latCe6/1000000d);
					cornerD.setLongitude(lonAe6/1000000d);
					drawQuad(cornerA, cornerB, cornerC, cornerD, isoR, canvas, contourPaint, mapView);
				}

				// All four edges crossed means opposite corners are high: a saddle cell.
				if (crossings == 4) {
					// The corner average decides whether the centre counts as low (two separate
					// corner triangles) or high (one hexagon joining the high corners).
					if ((a + b + c + d)/4 <= isoR) {
						// In a saddle, a and b lie on opposite sides, so a >= b means A and D are
						// the high corners.
						if (a >= b) {
							// triangles around corners A and D
							cornerA.setLatitude(latABe6/1000000d);
							cornerA.setLongitude(lonABe6/1000000d);
							cornerB.setLatitude(latACe6/1000000d);
							cornerB.setLongitude(lonACe6/1000000d);
							cornerC.setLatitude(latAe6/1000000d);
							cornerC.setLongitude(lonAe6/1000000d);
							drawTriangle(cornerA, cornerB, cornerC, isoR, canvas, contourPaint, mapView);
							if (drawOutlines) {
								drawSegment(cornerA, cornerB, isoR, canvas, fillPaint, mapView);	
							}
							cornerD.setLatitude(latCDe6/1000000d);
							cornerD.setLongitude(lonCDe6/1000000d);
							cornerE.setLatitude(latBDe6/1000000d);
							cornerE.setLongitude(lonBDe6/1000000d);
							cornerF.setLatitude(latCe6/1000000d);
							cornerF.setLongitude(lonCe6/1000000d);
							drawTriangle(cornerD, cornerE, cornerF, isoR, canvas, contourPaint, mapView);
							if (drawOutlines) {
								drawSegment(cornerD, cornerE, isoR, canvas, fillPaint, mapView);	
							}
						} else {
							// triangles around corners B and C
							cornerA.setLatitude(latBDe6/1000000d);
							cornerA.setLongitude(lonBDe6/1000000d);
							cornerB.setLatitude(latABe6/1000000d);
							cornerB.setLongitude(lonABe6/1000000d);
							cornerC.setLatitude(latAe6/1000000d);
							cornerC.setLongitude(lonCe6/1000000d);
							drawTriangle(cornerA, cornerB, cornerC, isoR, canvas, contourPaint, mapView);
							if (drawOutlines) {
								drawSegment(cornerA, cornerB, isoR, canvas, fillPaint, mapView);	
							}
							cornerD.setLatitude(latACe6/1000000d);
							cornerD.setLongitude(lonACe6/1000000d);
							cornerE.setLatitude(latCDe6/1000000d);
							cornerE.setLongitude(lonCDe6/1000000d);
							cornerF.setLatitude(latCe6/1000000d);
							cornerF.setLongitude(lonAe6/1000000d);
							drawTriangle(cornerD, cornerE, cornerF, isoR, canvas, contourPaint, mapView);
							if (drawOutlines) {
								drawSegment(cornerD, cornerE, isoR, canvas, fillPaint, mapView);	
							}
						}
					} else if (a >= b) {
						// hexagon through corners D and A
						cornerA.setLatitude(latABe6/1000000d);
						cornerA.setLongitude(lonABe6/1000000d);
						cornerB.setLatitude(latBDe6/1000000d);
						cornerB.setLongitude(lonBDe6/1000000d);
						cornerC.setLatitude(latCe6/1000000d);
						cornerC.setLongitude(lonCe6/1000000d);
						cornerD.setLatitude(latCDe6/1000000d);
						cornerD.setLongitude(lonCDe6/1000000d);
						cornerE.setLatitude(latACe6/1000000d);
						cornerE.setLongitude(lonACe6/1000000d);
						cornerF.setLatitude(latAe6/1000000d);
						cornerF.setLongitude(lonAe6/1000000d);
						// The hexagon covers A and D and leaves out the low corners B and C.
						drawHexagon(cornerA, cornerB, cornerC, cornerD, cornerE, cornerF, isoR, canvas, contourPaint, mapView);
						// Two outline pieces: from the AB crossing to the BD crossing, and from
						// the CD crossing to the AC crossing.
						if (drawOutlines) {
							drawSegment(cornerA, cornerB, isoR, canvas, fillPaint, mapView);	
						}
						if (drawOutlines) {
							drawSegment(cornerD, cornerE, isoR, canvas, fillPaint, mapView);	
						}
					} else {
						// hexagon through corners B and C
						cornerA.setLatitude(latABe6/1000000d);
						cornerA.setLongitude(lonABe6/1000000d);
						cornerB.setLatitude(latAe6/1000000d);
						cornerB.setLongitude(lonCe6/1000000d);
						cornerC.setLatitude(latBDe6/1000000d);
						cornerC.setLongitude(lonBDe6/1000000d);
						cornerD.setLatitude(latCDe6/1000000d);
						cornerD.setLongitude(lonCDe6/1000000d);
						cornerE.setLatitude(latCe6/1000000d);
						cornerE.setLongitude(lonAe6/1000000d);
						cornerF.setLatitude(latACe6/1000000d);
						cornerF.setLongitude(lonACe6/1000000d);
						drawHexagon(cornerA, cornerB, cornerC, cornerD, cornerE, cornerF, isoR, canvas, contourPaint, mapView);
						if (drawOutlines) {
							drawSegment(cornerA, cornerF, isoR, canvas, fillPaint, mapView);	
						}
						if (drawOutlines) {
							drawSegment(cornerC, cornerD, isoR, canvas, fillPaint, mapView);	
						}
					}
				} else if (crossings == 2) {
					// Two crossings form one contour segment across the cell. Each branch below
					// fills whichever side holds the high corners, using highLeft or highBottom
					// from the edge tests.
					if (crossHorizontal == 2) {
						// contour crosses AB and CD
						cornerA.setLatitude(latABe6/1000000d);
						cornerA.setLongitude(lonABe6/1000000d);
						cornerB.setLatitude(latCDe6/1000000d);
						cornerB.setLongitude(lonCDe6/1000000d);
						// highLeft 2 means a > b and c > d, so the lonA half of the cell is
						// filled.
						if (highLeft == 2) {
							cornerC.setLatitude(latCe6/1000000d);
							cornerC.setLongitude(lonAe6/1000000d);
							cornerD.setLatitude(latAe6/1000000d);
							cornerD.setLongitude(lonAe6/1000000d);
							drawQuad(cornerA, cornerB, cornerC, cornerD, isoR, canvas, contourPaint, mapView);
						} else {
							cornerC.setLatitude(latCe6/1000000d);
							cornerC.setLongitude(lonCe6/1000000d);
							cornerD.setLatitude(latAe6/1000000d);
							cornerD.setLongitude(lonCe6/1000000d);
							drawQuad(cornerA, cornerB, cornerC, cornerD, isoR, canvas, contourPaint, mapView);
						}
						if (drawOutlines) {
							drawSegment(cornerA, cornerB, isoR, canvas, fillPaint, mapView);	
						}
					} else if (crossCD + crossBD == 2) {
						// contour crosses BD and CD
						cornerA.setLatitude(latBDe6/1000000d);
						cornerA.setLongitude(lonBDe6/1000000d);
						cornerB.setLatitude(latCDe6/1000000d);
						cornerB.setLongitude(lonCDe6/1000000d);
						// Only CD set highLeft here, so 1 means c > d: D alone is low and the
						// pentagon covers C, A and B.
						if (highLeft == 1) {
							cornerC.setLatitude(latCe6/1000000d);
							cornerC.setLongitude(lonAe6/1000000d);
							cornerD.setLatitude(latAe6/1000000d);
							cornerD.setLongitude(lonAe6/1000000d);
							cornerE.setLatitude(latAe6/1000000d);
							cornerE.setLongitude(lonCe6/1000000d);
							drawPentagon(cornerA, cornerB, cornerC, cornerD, cornerE, isoR, canvas, contourPaint, mapView);
						} else {
							cornerC.setLatitude(latCe6/1000000d);
							cornerC.setLongitude(lonCe6/1000000d);
							drawTriangle(cornerA, cornerB, cornerC, isoR, canvas, contourPaint, mapView);
						}
						if (drawOutlines) {
							drawSegment(cornerA, cornerB, isoR, canvas, fillPaint, mapView);	
						}
					} else if (crossCD + crossAC == 2) {
						// contour crosses CD and AC
						cornerA.setLatitude(latCDe6/1000000d);
						cornerA.setLongitude(lonCDe6/1000000d);
						cornerB.setLatitude(latACe6/1000000d);
						cornerB.setLongitude(lonACe6/1000000d);
						// highLeft 1 means c > d, so C alone is high and gets the triangle.
						if (highLeft == 1) {
							cornerC.setLatitude(latCe6/1000000d);
							cornerC.setLongitude(lonAe6/1000000d);
							drawTriangle(cornerA, cornerB, cornerC, isoR, canvas, contourPaint, mapView);
						} else {
							cornerC.setLatitude(latAe6/1000000d);
							cornerC.setLongitude(lonAe6/1000000d);
							cornerD.setLatitude(latAe6/1000000d);
							cornerD.setLongitude(lonCe6/1000000d);
							cornerE.setLatitude(latCe6/1000000d);
							cornerE.setLongitude(lonCe6/1000000d);
							drawPentagon(cornerA, cornerB, cornerC, cornerD, cornerE, isoR, canvas, contourPaint, mapView);
						}
						if (drawOutlines) {
							drawSegment(cornerA, cornerB, isoR, canvas, fillPaint, mapView);	
						}
					} else if (crossAC + crossBD == 2) {
						// contour crosses AC and BD
						cornerA.setLatitude(latACe6/1000000d);
						cornerA.setLongitude(lonACe6/1000000d);
						cornerB.setLatitude(latBDe6/1000000d);
						cornerB.setLongitude(lonBDe6/1000000d);
						// highBottom 2 means c > a and d > b, so the latC half is filled.
						if (highBottom == 2) {
							cornerC.setLatitude(latCe6/1000000d);
							cornerC.setLongitude(lonCe6/1000000d);
							cornerD.setLatitude(latCe6/1000000d);
							cornerD.setLongitude(lonAe6/1000000d);
							drawQuad(cornerA, cornerB, cornerC, cornerD, isoR, canvas, contourPaint, mapView);
						} else {
							cornerC.setLatitude(latAe6/1000000d);
							cornerC.setLongitude(lonCe6/1000000d);
							cornerD.setLatitude(latAe6/1000000d);
							cornerD.setLongitude(lonAe6/1000000d);
							drawQuad(cornerA, cornerB, cornerC, cornerD, isoR, canvas, contourPaint, mapView);
						}
						if (drawOutlines) {
							drawSegment(cornerA, cornerB, isoR, canvas, fillPaint, mapView);	
						}
					} else if (crossAC + crossAB == 2) {
						// contour crosses AC and AB
						cornerA.setLatitude(latACe6/1000000d);
						cornerA.setLongitude(lonACe6/1000000d);
						cornerB.setLatitude(latABe6/1000000d);
						cornerB.setLongitude(lonABe6/1000000d);
						// highLeft comes only from AB here; 1 means a > b, so A alone is high.
						if (highLeft == 1) {
							cornerC.setLatitude(latAe6/1000000d);
							cornerC.setLongitude(lonAe6/1000000d);
							drawTriangle(cornerA, cornerB, cornerC, isoR, canvas, contourPaint, mapView);
						} else {
							cornerC.setLatitude(latAe6/1000000d);
							cornerC.setLongitude(lonCe6/1000000d);
							cornerD.setLatitude(latCe6/1000000d);
							cornerD.setLongitude(lonCe6/1000000d);
							cornerE.setLatitude(latCe6/1000000d);
							cornerE.setLongitude(lonAe6/1000000d);
							drawPentagon(cornerA, cornerB, cornerC, cornerD, cornerE, isoR, canvas, contourPaint, mapView);
						}
						if (drawOutlines) {
							drawSegment(cornerA, cornerB, isoR, canvas, fillPaint, mapView);	
						}
					} else if (crossBD + crossAB == 2) {
						// contour crosses AB and BD
						cornerA.setLatitude(latABe6/1000000d);
						cornerA.setLongitude(lonABe6/1000000d);
						cornerB.setLatitude(latBDe6/1000000d);
						cornerB.setLongitude(lonBDe6/1000000d);
						// highLeft 1 means a > b, so B alone is low and the pentagon covers D, C
						// and A.
						if (highLeft == 1) {
							cornerC.setLatitude(latCe6/1000000d);
							cornerC.setLongitude(lonCe6/1000000d);
							cornerD.setLatitude(latCe6/1000000d);
							cornerD.setLongitude(lonAe6/1000000d);
							cornerE.setLatitude(latAe6/1000000d);
							cornerE.setLongitude(lonAe6/1000000d);
							drawPentagon(cornerA, cornerB, cornerC, cornerD, cornerE, isoR, canvas, contourPaint, mapView);
						} else {
							cornerC.setLatitude(latAe6/1000000d);
							cornerC.setLongitude(lonCe6/1000000d);
							drawTriangle(cornerA, cornerB, cornerC, isoR, canvas, contourPaint, mapView);
						}
						if (drawOutlines) {
							drawSegment(cornerA, cornerB, isoR, canvas, fillPaint, mapView);	
						}
					}
				}
			}
		}
	}


	/**
	 * Strokes a straight line between the two projected points; the contour segments use
	 * fillPaint.
	 */
	private void drawSegment(GeoPoint a, GeoPoint b, double isoRadiation, Canvas canvas, Paint paint, MapView mapView){		

		pixelA = projection.toPixels(a, null);
		pixelB = projection.toPixels(b, null);

		canvas.drawLine(pixelA.x, pixelA.y, pixelB.x, pixelB.y, paint);

	}


	/**
	 * Five-vertex version of drawHexagon; it reuses the shared path and pixel fields in the same
	 * way.
	 */
	private void drawPentagon(GeoPoint a, GeoPoint b, GeoPoint c, GeoPoint d, GeoPoint e,
			double isoRadiation, Canvas canvas, Paint paint, MapView mapView)
	{

		pixelA = projection.toPixels(a, null);
		pixelB = projection.toPixels(b, null);
		pixelC = projection.toPixels(c, null);
		pixelD = projection.toPixels(d, null);
		pixelE = projection.toPixels(e, null);

		path.rewind();
		path.moveTo(pixelA.x, pixelA.y);
		path.lineTo(pixelB.x, pixelB.y);
		path.lineTo(pixelC.x, pixelC.y);
		path.lineTo(pixelD.x, pixelD.y);
		path.lineTo(pixelE.x, pixelE.y);
		path.lineTo(pixelA.x, pixelA.y);
		path.close();
		canvas.drawPath(path, paint);
	}

	/**
	 * The text is centred (textPaint aligns CENTER) on the shared pixelA field, which draw sets
	 * just before each call.
	 */
	private void drawValueLabel(Canvas canvas, Point pixel, double radiation) {
		// Example: 812.4 is formatted as "812 W/m²".
		String strTemp = String.format("%3.0f", radiation) + " W/m²";

		canvas.drawText(strTemp, pixelA.x, pixelA.y, textPaint);

	}

	/**
	 * Fills the closed four-vertex outline; the crossing cases use it both for whole cells and for
	 * half cells.
	 */
	private void drawQuad(GeoPoint a, GeoPoint b, GeoPoint c, GeoPoint d,
			double isoRadiation, Canvas canvas, Paint paint, MapView mapView)
	{

		pixelA = projection.toPixels(a, null);
		pixelB = projection.toPixels(b, null);
		pixelC = projection.toPixels(c, null);
		pixelD = projection.toPixels(d, null);

		path.rewind();
		path.moveTo(pixelA.x, pixelA.y);
		path.lineTo(pixelB.x, pixelB.y);
		path.lineTo(pixelC.x, pixelC.y);
		path.lineTo(pixelD.x, pixelD.y);
		path.lineTo(pixelA.x, pixelA.y);
		path.close();
		canvas.drawPath(path, paint);

	}

	/**
	 * Fills the closed three-vertex outline around a single corner cut off by the contour.
	 */
	private void drawTriangle(GeoPoint a, GeoPoint b, GeoPoint c,
			double isoRadiation, Canvas canvas, Paint paint, MapView mapView)
	{

		pixelA = projection.toPixels(a, null);
		pixelB = projection.toPixels(b, null);
		pixelC = projection.toPixels(c, null);

		path.rewind();
		path.moveTo(pixelA.x, pixelA.y);
		path.lineTo(pixelB.x, pixelB.y);
		path.lineTo(pixelC.x, pixelC.y);
		path.lineTo(pixelA.x, pixelA.y);

		path.close();
		canvas.drawPath(path, paint);

	}

	/**
	 * osmdroid calls this for a shadow pass and a normal pass; only the normal pass draws, and
	 * only while both preferences allow it. Paint colours are refreshed from the satellite
	 * preference on each frame, so a toggle takes effect without rebuilding the overlay.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) 
	{
		if (shadow){
			return;
		}
		
		boolean isGribOverlayVisible = preferences.getBoolean("display_grib", true);
		if (!isGribOverlayVisible){
			return;
		}

		boolean showRadiation = preferences.getBoolean("display_solar_radiation", true);
		if (!showRadiation) {
			return;
		}

		if (preferences.getBoolean("satellite_view", false))
		{
			fillPaint.setARGB(alpha, 255, 255, 255);		
			textPaint.setColor(Color.rgb(255, 255, 255));			
		} else   	{
			fillPaint.setARGB(alpha, 0, 0, 0);						
			textPaint.setColor(Color.rgb(0, 0, 0));	
		}


		// Must come before drawRadiationCells and the label code, which all project through this
		// field.
		projection = mapView.getProjection(); 

		if (pointCount > 2) {

			// Levels are drawn in ascending order, one translucent layer each. Areas above 750 are
			// filled by three layers and so appear more opaque.
			int levels [] = {250, 500, 750, 1000};
			int isoStep;
			for (int i = 0; i <= 3; i++) {
				if (i < 3){
					// Example: level 250 gets isoStep 250. The last level gets 0, so its skip test
					// compares with the level itself.
					isoStep = levels[i + 1] - levels[i];
				} else{
					isoStep = 0;
				}
				int isoRadiation = levels[i];
				drawRadiationCells(columns, rows, isoRadiation,  isoStep, gridCoords, radiationValues, canvas, mapView);				
			}

			if (showLabels){
	
				// Draw labels for min and max solar radiation values	
				if (mapView.getZoomLevel() <= 13) {
					// Scaled by screen density. Example: density 2.0 gives 31 px.
					textPaint.setTextSize(15.5f*density);	
				} else {
					textPaint.setTextSize(20.5f*density);
				}
				cornerA.setLatitude(minLatE6/1000000d);
				cornerA.setLongitude(minLonE6/1000000d);			
				pixelA = projection.toPixels(cornerA, null);	
	
				drawValueLabel(canvas, pixelA, minRadiation);
	
				cornerA.setLatitude(maxLatE6/1000000d);
				cornerA.setLongitude(maxLonE6/1000000d);		
				pixelA = projection.toPixels(cornerA, null);	
			
				drawValueLabel(canvas, pixelA, maxRadiation);
			}
		}

	}
}
