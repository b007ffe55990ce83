/*
 * Shades a gridded field on an osmdroid map as colored bands at ten fixed thresholds, from 25 to
 * 3500, and projects grid coordinates to screen pixels. The constructor takes a row-major value
 * grid and an array of interleaved lon/lat pairs. It derives the grid spacing in microdegrees and
 * records where the smallest and largest values lie. Each draw pass calls drawGrid once per
 * threshold. drawGrid picks the visible cells, finds where the threshold crosses each cell edge by
 * linear interpolation, and fills the part above the threshold as a triangle, quadrangle, pentagon
 * or hexagon, using the shared Path and scratch GeoPoint and Point fields. draw must set the
 * projection field before any drawing helper runs.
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

/**
 * Keeps the input grid together with mutable scratch state: path, vertices, pixels and view
 * bounds. The drawing methods overwrite these fields on every call, so they must run one at a
 * time.
 */
public class CAPEMapOverlay  extends Overlay {
	
	public static final String TAG = CAPEMapOverlay.class.getSimpleName();
	public Logger log = Logger.getLogger(CAPEMapOverlay.class);

	/**
	 * Number of columns; drawGrid also uses it as the row stride when indexing values and coords.
	 */
	public int gridWidth;
	public int gridHeight ;
	/**
	 * Grid values in row-major order: the value for row r, column c is at index r*gridWidth + c.
	 */
	public float[] values;
	/**
	 * Caps the vertex count used to choose the cell stride in drawGrid; draw renders nothing
	 * unless it is above 2.
	 */
	public int maxPoints;
	/**
	 * Assigned by draw on each pass; drawGrid and every polygon helper project through it, so none
	 * of them may run before draw.
	 */
	public Projection projection;
	/**
	 * Translucent paint for the band fills; setColorForValue recolors it for each threshold.
	 */
	public Paint linePaint;
	public Paint textPaint;
	/**
	 * Opaque black or white, depending on satellite view; it draws the contour segments when
	 * showEdges is set.
	 */
	public Paint fillPaint;
	public float density;
	public int lineAlpha;
	public SharedPreferences prefs;
	public int fillAlpha;
	/**
	 * Geographic corners of the visible map, recomputed by drawGrid on every threshold pass.
	 */
	public GeoPoint topLeft;
	public GeoPoint bottomRight;
	/**
	 * The smallest value and the largest value below 200000, found in the constructor and drawn as
	 * labels when showExtremes is set.
	 */
	public double minValue;
	public double maxValue;
	/**
	 * One lon/lat pair per grid point, in degrees: point i has longitude coords[2i] and latitude
	 * coords[2i+1].
	 */
	public double[] coords;
	/**
	 * Scratch color components that setColorForValue writes and then applies to the paint.
	 */
	public int red;
	public int green;
	public int blue;
	public boolean showEdges = true;
	/**
	 * Target number of visible vertices per grid step; it feeds the stride calculation in
	 * drawGrid.
	 */
	public int cellDivisor = 900;
	public boolean satelliteView;
	/**
	 * Grid spacing in microdegrees (degrees × 1E6), derived in the constructor.
	 */
	public double latStep;
	public double lonStep;
	/**
	 * Reusable corner points; drawGrid rewrites them for every cell, and draw reuses vertexA to
	 * place the labels.
	 */
	public GeoPoint vertexA;
	public GeoPoint vertexB;
	public GeoPoint vertexC;
	public GeoPoint vertexD;
	public GeoPoint vertexE;
	public GeoPoint vertexF;
	public Path path;
	public GeoPoint mapCenter;
	/**
	 * Microdegree positions of the minimum and maximum values, used for label placement.
	 */
	public int minLat;
	public int minLon;
	public int maxLat;
	public int maxLon;
	/**
	 * False by default, so the extreme-value labels are skipped unless this field is changed.
	 */
	public boolean showExtremes = false;
	/**
	 * Screen points holding the most recently projected corners; drawLabel reads pixelU, so pixelU
	 * must be set right before a label is drawn.
	 */
	public Point pixelU;
	public Point pixelV;
	public Point pixelW;
	public Point pixelX;
	public Point pixelY;
	public Point pixelZ;

	/**
	 * Keeps references to the arrays, reads satellite_view to pick black or white contour and text
	 * colors, then derives spacing and extremes. If the spacing lookup throws, for example because
	 * coords has fewer than 2*gridWidth+2 entries, the error is logged and the constructor returns
	 * early. The extremes and their positions then keep their default of zero.
	 */
	public CAPEMapOverlay(Context ctx, int gWidth, int gHeight, float[] vals, double[] inputCoords, int maxPoints) {
		super(ctx);
		coords = inputCoords;
		values = vals;
		this.maxPoints = maxPoints;
		gridWidth = gWidth;
		gridHeight = gHeight;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        satelliteView = prefs.getBoolean("satellite_view", false);

        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Scales the label text size in draw.
        density = metrics.density;

		// Initialize paints
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(1);
		// Opaque, unlike the band fills, which use lineAlpha.
		fillAlpha = 255;
		if (satelliteView)
			fillPaint.setARGB(fillAlpha, 255, 255, 255);
		else
			fillPaint.setARGB(fillAlpha, 0, 0, 0);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(1);
		// Alpha for the band fills, applied in setColorForValue; at 80 of 255, overlapping bands
		// and the map underneath show through.
		lineAlpha=80;

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(4);
		// Labels are centered horizontally on the projected point.
		textPaint.setTextAlign(Paint.Align.CENTER); // Horizontal alignment
		if (satelliteView)
			textPaint.setColor( Color.rgb(255, 255, 255));
		else
			textPaint.setColor( Color.rgb(0, 0, 0));

		path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		vertexA = new GeoPoint(0, 0);
		vertexB = new GeoPoint(0, 0);
		vertexC = new GeoPoint(0, 0);
		vertexD = new GeoPoint(0, 0);
		vertexE = new GeoPoint(0, 0);
		vertexF = new GeoPoint(0, 0);

		pixelU = new Point();
		pixelV = new Point();
		pixelW = new Point();
		pixelX = new Point();
		pixelY = new Point();
		pixelZ = new Point();

		try {
			// Latitude spacing compares point 0 with point gridWidth, the first point of the
			// second row; longitude spacing compares points 0 and 1. Example: latitudes 40.0 and
			// 40.5 give latStep 500000.
			latStep = Math.abs(coords[1+gridWidth*2]-coords[1]) * 1E6; // lat step in E6
			lonStep = Math.abs(coords[2]-coords[0]) * 1E6; // lon step in E6

		} catch (Exception e) {
			// Logged through both the Android log and log4j before the early return.
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			log.error("CapeMapOverlay, Exception: " + e.getMessage());
			return;
		}

		// Find minimal/maximal value

		minValue=values[0];
		// values must be non-empty, because values[0] is read without a check.
		maxValue=values[0];
		int idMin=0;
		int idMax=0;
		// One pass tracks the indices too, so the positions of the extremes can be looked up in
		// coords; the comparisons are strict, so on ties the first index wins.
		for (int i=0; i<values.length; i++) {
			if (values[i]<minValue) {
				minValue=values[i];
				idMin=i;
			}
			if (values[i] > maxValue && values[i] < 200000) { // ignore implausibly large values
				maxValue=values[i];
				idMax=i;
			}
		}
		// Positions are truncated to integer microdegrees.
		minLat = (int) (coords[1+2*idMin]*1E6);
		minLon = (int) (coords[2*idMin]*1E6);
		maxLat = (int) (coords[1+2*idMax]*1E6);
		maxLon = (int) (coords[2*idMax]*1E6);

	}

	/**
	 * Maps a value to one of eleven colors, from pure blue below 25 to dark red at 3500 and above,
	 * and applies it with lineAlpha. The bins are half-open [low, high), so each threshold passed
	 * by draw selects the color of the band that starts at it: 200 gives (102, 204, 51).
	 */
	private void setColorForValue(double v, Paint paintIn) {

		// The tests are separate ifs, but their ranges do not overlap, so exactly one branch
		// assigns for any ordinary number.
		if (v<25 ){
			red = 0; green=0; blue=255;
		}
		if ((v>=25. && v<50.)) {
			red = 0; green=85; blue=204;
		}
		if ((v>=50 && v<100. )) {
			red = 0; green=170; blue=153;
		}
		if ((v>=100. && v<200.)) {
			red = 0; green=255; blue=102;
		}
		if ((v>=200. && v<400.)) {
			red = 102; green=204; blue=51;
		}
		if ((v>=400. && v<700.)) {
			red = 204; green=153; blue=0;
		}
		if ((v>=700.&& v<1500.)) {
			red = 194; green=122; blue=0;
		}
		if ((v>=1500.&& v<2000.)) {
			red = 184; green=92; blue=0;
		}
		if ((v>=2000.&& v<2500.)) {
			red = 173; green=61; blue=0;
		}
		if ((v>=2500.&& v<3500.)) {
			red = 163; green=31; blue=0;
		}
		if ((v >=3500.)) {
			red = 153; green=0; blue=0;
		}
		// Applies the chosen color through the red/green/blue fields, with alpha lineAlpha.
		paintIn.setARGB(lineAlpha, red, green, blue);

	}

	/** Draw quadrangle ABCD on a canvas
	 *
	 * @param paint to be used
	 * @param view to be drawn into
	 */
	private void drawQuad(GeoPoint A, GeoPoint B, GeoPoint C, GeoPoint D, double val, Canvas canvas, Paint paint, MapView view) {

		// Projects each corner through the projection field that draw set for this frame.
		pixelU = projection.toPixels(A, null);
		pixelV = projection.toPixels(B, null);
		pixelW = projection.toPixels(C, null);
		pixelX = projection.toPixels(D, null);

		// Clears the shared path left over from the previous polygon.
		path.rewind();
		path.moveTo(pixelU.x, pixelU.y);
		path.lineTo(pixelV.x, pixelV.y);
		path.lineTo(pixelW.x, pixelW.y);
		path.lineTo(pixelX.x, pixelX.y);
		path.lineTo(pixelU.x, pixelU.y);
		path.close();
		canvas.drawPath(path, paint);
	}

	/** Draw triangle ABC on a canvas
	 *
	 * @param paint to be used
	 * @param view to be drawn into
	 */
	private void drawTriangle(GeoPoint A, GeoPoint B, GeoPoint C, double val, Canvas canvas, Paint paint, MapView view) {

		// Same steps as drawQuad, with three corners.
		pixelU = projection.toPixels(A, null);
		pixelV = projection.toPixels(B, null);
		pixelW = projection.toPixels(C, null);

		path.rewind();

		path.moveTo(pixelU.x, pixelU.y);
		path.lineTo(pixelV.x, pixelV.y);
		path.lineTo(pixelW.x, pixelW.y);
		path.lineTo(pixelU.x, pixelU.y);
		path.close();

		canvas.drawPath(path, paint);
	}

	/** Draw pentagon ABCDE on a canvas
	 *
	 * @param paint to be used
	 * @param view to be drawn into
	 */
	private void drawPentagon(GeoPoint A, GeoPoint B, GeoPoint C, GeoPoint D, GeoPoint E, double val, Canvas canvas, Paint paint, MapView view) {
		// Same steps as drawQuad, with five corners.
		pixelU = projection.toPixels(A, null);
		pixelV = projection.toPixels(B, null);
		pixelW = projection.toPixels(C, null);
		pixelX = projection.toPixels(D, null);
		pixelY = projection.toPixels(E, null);

		path.rewind();
		path.moveTo(pixelU.x, pixelU.y);
		path.lineTo(pixelV.x, pixelV.y);
		path.lineTo(pixelW.x, pixelW.y);
		path.lineTo(pixelX.x, pixelX.y);
		path.lineTo(pixelY.x, pixelY.y);
		path.lineTo(pixelU.x, pixelU.y);
		path.close();
		canvas.drawPath(path, paint);

	}

	/** Draw hexagon ABCDEF on a canvas
	 *
	 * @param paint to be used
	 * @param view to be drawn into
	 */
	private void drawHexagon(GeoPoint A, GeoPoint B, GeoPoint C, GeoPoint D, GeoPoint E, GeoPoint F, double val, Canvas canvas, Paint paint, MapView view) {

		// Same steps as drawQuad, with six corners.
		pixelU = projection.toPixels(A, null);
		pixelV = projection.toPixels(B, null);
		pixelW = projection.toPixels(C, null);
		pixelX = projection.toPixels(D, null);
		pixelY = projection.toPixels(E, null);
		pixelZ = projection.toPixels(F, null);

		path.rewind();
		path.moveTo(pixelU.x, pixelU.y);
		path.lineTo(pixelV.x, pixelV.y);
		path.lineTo(pixelW.x, pixelW.y);
		path.lineTo(pixelX.x, pixelX.y);
		path.lineTo(pixelY.x, pixelY.y);
		path.lineTo(pixelZ.x, pixelZ.y);
		path.lineTo(pixelU.x, pixelU.y);
		path.close();
        canvas.drawPath(path, paint);
	}

	/**
	 * Draws the straight contour segment between two crossing points; it overwrites pixelU and
	 * pixelV.
	 */
	private void drawSegment(GeoPoint A, GeoPoint B, double val, Canvas canvas, Paint paint, MapView view) {

		pixelU = projection.toPixels(A, null);
		pixelV = projection.toPixels(B, null);
		canvas.drawLine(pixelU.x, pixelU.y, pixelV.x, pixelV.y, paint);
	}

	/**
	 * Fills the parts of the visible grid cells whose value lies above the given level
	 * and draws the level line through the cells.
	 */
	private void drawGrid(int W, int H, double bin_center, int bin_width, double coord[], float z[], Canvas canvas, MapView view) {

		// The band color depends only on the threshold, so it is set once for the whole pass.
		setColorForValue(bin_center, linePaint);

		// Get current map borders
		topLeft = (GeoPoint) projection.fromPixels(0, 0);
		// Uses the last pixel index rather than the width, so the corner lies on the screen.
		bottomRight = (GeoPoint) projection.fromPixels(view.getWidth() - 1, view.getHeight() - 1);
		mapCenter = (GeoPoint)view.getMapCenter();
		// When the center is west of 0° and topLeft lies within 1° of -180°, topLeft is rebuilt as
		// the mirror of bottomRight about the center. Example: center -170°, bottomRight -150°
		// give topLeft = -340 + 360 + 150 = 170°.
		if (mapCenter.getLongitudeE6()<0 &&  Math.abs(topLeft.getLongitudeE6()+180000000)<1000000) {
			topLeft.setLongitude(mapCenter.getLongitude()*2+360-bottomRight.getLongitude());
		}
		// Mirror case on the east side: center 170° and topLeft 150° give bottomRight = 340 - 360
		// - 150 = -170°.
		if (mapCenter.getLongitudeE6()>0 && Math.abs(bottomRight.getLongitudeE6()-180000000)<1000000) {
			bottomRight.setLongitude(mapCenter.getLongitude()*2-360-topLeft.getLongitude());
		}

		// Bounds are in microdegrees to match the integer cell bounds computed below.
		int topLat = topLeft.getLatitudeE6();
		int leftLon = topLeft.getLongitudeE6();
		int bottomLat = bottomRight.getLatitudeE6();
		int rightLon = bottomRight.getLongitudeE6();

		// A view that spans the antimeridian has a positive left and a negative right longitude;
		// shifting the right edge by 360° keeps leftLon below rightLon, so -170° becomes 190°.
		if (leftLon>0 && rightLon<0) 
			rightLon+=360000000;
		// Estimates how many grid points are on screen, e.g. a 10° by 20° view with 0.5° steps
		// gives 20 × 40 = 800. The stride below caps this count at maxPoints and divides it by
		// cellDivisor as integers before the square root: 800 gives 0 and factor 1, so every cell
		// is drawn; 10000 gives 11, sqrt 3.32 + 1, factor 4, so each drawn cell spans 4 × 4 grid
		// cells.
		int numberOfVisibleVertices = (int) (Math.abs(topLat-bottomLat)/latStep) * (int) (Math.abs(leftLon-rightLon)/lonStep) ;
		// level slightly below the bin value
		double level = bin_center - 3.1415926535897933e-06;

		// grid step in cells, grows with the number of visible vertices
		int factor = (int) (Math.sqrt(Math.min(maxPoints,numberOfVisibleVertices )/cellDivisor) + 1);

		// points where the level crosses the cell edges
		int bottomCrossLat = 0;
		// These persist from cell to cell, but they are read only for edges flagged as crossed in
		// the current cell.
		int bottomCrossLon = 0;
		int rightCrossLat = 0;
		int rightCrossLon = 0;
		int topCrossLat = 0;
		int topCrossLon = 0;
		int leftCrossLat = 0;
		int leftCrossLon = 0;

		// The bounds keep jj+factor and kk+factor inside the grid; for example, H = 10 with factor
		// 4 visits rows 0 and 4 and reads up to row 8.
		for (int jj = 0; jj < H-factor; jj+=factor) {
			for (int kk = 0; kk < W-factor; kk+=factor) {
				// check if cell is visible on screen
				int cell_minLon = (int) (coord[2 * kk] * 1000000);
				// Cell longitudes come from row 0 and latitudes from column 0, so every row must
				// share the same longitudes and every column the same latitudes.
				int cell_maxLon = (int) (coord[2 * (kk + factor)] * 1000000);
				int cell_minLat = (int) (coord[2 * jj * W + 1] * 1000000);
				int cell_maxLat = (int) (coord[2 * (jj + factor) * W + 1] * 1000000);

				// A cell counts as visible when it overlaps the view widened by 1° on every side.
				if (cell_maxLat>=bottomLat-1000000 && cell_minLat<=topLat+1000000 && cell_maxLon >=leftLon-1000000 && cell_minLon <= rightLon+1000000) {
					// cell is visible
					if (cell_minLon >=180000000 && cell_maxLon>=180000000) {
						// Cells at 180° and beyond move into the -180..0 range for drawing; this
						// happens after the visibility test, which compared them with the shifted
						// rightLon.
						cell_minLon -=360000000;
						cell_maxLon -=360000000;
					}
					// a1 and b1 are the longitudes of columns kk and kk+factor, and a2 and c2 the
					// latitudes of rows jj and jj+factor. a3 and b3 are the values on row jj, c3
					// and d3 those on row jj+factor, each pair left to right.
					double a1 = cell_minLon;
					double a2 = cell_minLat;
					int index = jj * W + kk;
					double a3 = z[index];
					double b3 = z[index+factor] ;
					double b1 = cell_maxLon;
					index = (jj+factor) * W + kk;
					double c3 = z[index];
					double d3 = z[index+factor];
					// The following test skips a cell when all four corners lie more than
					// bin_width below the level. Example: with level about 100 and bin_width 100,
					// it skips cells whose corners are all below about 0; for the last threshold,
					// bin_width is 0.
					double c2 = cell_maxLat;

			        if (a3 - level + bin_width < 0 && b3 - level + bin_width < 0
			                && c3 - level + bin_width < 0 && d3 - level + bin_width < 0)
			          continue;

			          // top edge (c3 - d3)
			          int topCrossed;
			          // leftHigher counts the top and bottom crossings whose left corner is the
			          // higher one, from 0 to 2; the two-crossing cases use it to tell which side
			          // lies above the level.
			          int leftHigher;
			          // A product that is not positive means the level lies between the two
			          // corners. Since level sits a tiny amount below the threshold, a corner
			          // exactly at the threshold counts as above and makes no zero factor.
			          if ((c3 - level) * (d3 - level) > 0) {
			            leftHigher = 0;
			            topCrossed = 0;
			          } else {
			            // Linear interpolation from the right end: the crossing moves from b1 when
			            // the level equals d3 to a1 when it equals c3. Example: a1 = 0, b1 =
			            // 1000000, c3 = 300, d3 = 100 and level 200 give 1000000 - 1000000/200 ×
			            // 100 = 500000, the midpoint.
			            topCrossLon = (int) (b1 + (cell_minLon - cell_maxLon) / (c3 - d3) * (level - d3));
			            topCrossLat = cell_maxLat;
			            leftHigher = (c3 > d3) ? 1 : 0;
			            topCrossed = 1;
			          }
			          // bottom edge (a3 - b3)
			          int bottomCrossed;
			          if ((a3 - level) * (b3 - level) > 0) {
			            bottomCrossed = 0;
			          } else {
			            // Same interpolation along the bottom edge, between a3 and b3.
			            bottomCrossLon = (int) (b1 + (cell_minLon - cell_maxLon) / (a3 - b3) * (level - b3));
			            if (a3 > b3) {
			              leftHigher++;
			            }
			            bottomCrossLat = cell_minLat;
			            bottomCrossed = 1;
			          }
			          // left edge (a3 - c3)
			          int leftCrossed;
			          // topHigher counts the left and right crossings whose row jj+factor corner
			          // is the higher one.
			          int topHigher;
			          // Unlike the top and bottom tests, a corner exactly at the level excludes
			          // the left or right edge here, so z_steps can come out odd.
			          if ((a3 - level) * (c3 - level) > 0 || a3 == level || c3 == level) {
			            topHigher = 0;
			            leftCrossed = 0;
			          } else {
			            // Interpolates latitude from c2, when the level equals c3, toward a2, when
			            // it equals a3.
			            leftCrossLat = (int) (c2 + (cell_minLat - cell_maxLat) / (a3 - c3) * (level - c3));
			            leftCrossLon = cell_minLon;
			            topHigher = (c3 > a3) ? 1 : 0;
			            leftCrossed = 1;
			          }
			          // right edge (b3 - d3)
			          int rightCrossed;
			          if ((b3 - level) * (d3 - level) > 0 || b3 == level || d3 == level) {
			            rightCrossed = 0;
			          } else {
			            rightCrossLat = (int) (c2 + (cell_minLat - cell_maxLat) / (b3 - d3) * (level - d3));
			            if (d3 > b3) {
			              topHigher++;
			            }
			            rightCrossed = 1;
			            rightCrossLon = cell_maxLon;
			          }

			          // s counts the top and bottom crossings, and z_steps all crossed edges. The
			          // cases below handle 0, 2 and 4; any other count draws nothing for the cell.
			          int s = topCrossed + bottomCrossed;
			          int z_steps = s + leftCrossed + rightCrossed;

			          // No crossing and one corner above the level means the whole cell is above,
			          // so it is filled as a rectangle; a cell entirely below draws nothing.
			          if (z_steps == 0 && (a3 >= level)) {

			        		// all cell is above the level
			        	    vertexA.setLatitude (a2 / 1E6);
			        	    vertexA.setLongitude (a1 / 1E6);
			        	    vertexB.setLatitude(a2 / 1E6);
			        	    vertexB.setLongitude(b1 / 1E6);
			        	    vertexC.setLatitude(c2 / 1E6);
			        	    vertexC.setLongitude(b1 / 1E6);
			        	    vertexD.setLatitude(c2 / 1E6);
			        	    vertexD.setLongitude(a1 / 1E6);
			        	    drawQuad(vertexA, vertexB, vertexC, vertexD, level, canvas, linePaint, view); 

			          }

			          // All four edges are crossed: a saddle in which diagonally opposite corners
			          // lie on the same side. The corner mean decides whether the two corners
			          // above the level become separate triangles or are joined through the center
			          // as one hexagon.
			          if (z_steps == 4) {
			        	  // With the mean at or below the level, each corner above the level gets
			        	  // its own triangle, cut off by the segment between its two edge
			        	  // crossings.
			        	  if ((a3 + b3 + c3 + d3) / 4 <= level) {
			        		  // two opposite corners are above the level
			        		  if (a3 >= b3) {
			        			  // a3 >= b3 with the bottom edge crossed puts corners a and d
			        			  // above; the first triangle joins the bottom and left crossings
			        			  // to corner a.
			        			  vertexA.setLatitude (bottomCrossLat / 1E6);
			        			  vertexA.setLongitude (bottomCrossLon / 1E6);
			        			  vertexB.setLatitude (leftCrossLat / 1E6);
			        			  vertexB.setLongitude (leftCrossLon / 1E6);
			        			  vertexC.setLatitude (a2 / 1E6);
			        			  vertexC.setLongitude (a1 / 1E6);
			        			  drawTriangle(vertexA, vertexB, vertexC, level, canvas, linePaint, view); 
			        			  if (showEdges) {
			        				  drawSegment(vertexA, vertexB, level, canvas, fillPaint, view); 
			        			  }
			        			  // Draw second triangle
			        			  vertexD.setLatitude (topCrossLat / 1E6);
			        			  // The second triangle joins the top and right crossings to
			        			  // corner d.
			        			  vertexD.setLongitude (topCrossLon / 1E6);
			        			  vertexE.setLatitude (rightCrossLat / 1E6);
			        			  vertexE.setLongitude (rightCrossLon / 1E6);
			        			  vertexF.setLatitude (c2 / 1E6);
			        			  vertexF.setLongitude (b1 / 1E6);
			        			  drawTriangle(vertexD, vertexE, vertexF, level, canvas, linePaint, view); 
			        			  if (showEdges) {
			        				  drawSegment(vertexD, vertexE, level, canvas, fillPaint, view); 
			        			  }
			        		  }
			        		  else {
			        			  // Here corners b and c are above: one triangle joins the right
			        			  // and bottom crossings at b, the other the left and top
			        			  // crossings at c.
			        			  vertexA.setLatitude (rightCrossLat / 1E6);
			        			  vertexA.setLongitude (rightCrossLon / 1E6);
			        			  vertexB.setLatitude (bottomCrossLat / 1E6);
			        			  vertexB.setLongitude (bottomCrossLon / 1E6);
			        			  vertexC.setLatitude (a2 / 1E6);
			        			  vertexC.setLongitude (b1 / 1E6);
			        			  drawTriangle(vertexA, vertexB, vertexC, level, canvas, linePaint, view); 
			        			  if (showEdges) {
			        				  drawSegment( vertexA,  vertexB,  level, canvas, fillPaint, view); 
			        			  }
			        			  // Draw second triangle
			        			  vertexD.setLatitude (leftCrossLat / 1E6);
			        			  vertexD.setLongitude (leftCrossLon / 1E6);
			        			  vertexE.setLatitude (topCrossLat / 1E6);
			        			  vertexE.setLongitude (topCrossLon / 1E6);
			        			  vertexF.setLatitude (c2 / 1E6);
			        			  vertexF.setLongitude (a1 / 1E6);
			        			  drawTriangle(vertexD, vertexE, vertexF, level, canvas, linePaint, view); 
			        			  if (showEdges) {
			        				  drawSegment( vertexD,  vertexE,  level, canvas, fillPaint, view); 
			        			  }
			        			  
			        		  }
			        	  }
			        	  else {
			        		  // With the mean above the level, the region above spans the cell: a
			        		  // hexagon runs through the above corners a and d and all four
			        		  // crossings, and the two segments cut off corners b and c, which are
			        		  // below.
			        		  if (a3 >= b3) {
			        			  vertexA.setLatitude(bottomCrossLat / 1E6);
			        			  vertexA.setLongitude(bottomCrossLon / 1E6);
			        			  vertexB.setLatitude(rightCrossLat / 1E6);
			        			  vertexB.setLongitude(rightCrossLon / 1E6);
			        			  vertexC.setLatitude(c2 / 1E6);
			        			  vertexC.setLongitude(b1 / 1E6);
			        			  vertexD.setLatitude(topCrossLat / 1E6);
			        			  vertexD.setLongitude(topCrossLon / 1E6);
			        			  vertexE.setLatitude(leftCrossLat / 1E6);
			        			  vertexE.setLongitude(leftCrossLon / 1E6);
			        			  vertexF.setLatitude(a2 / 1E6);
			        			  vertexF.setLongitude(a1 / 1E6);
			        			  drawHexagon(vertexA, vertexB, vertexC, vertexD, vertexE, vertexF, level, canvas, linePaint, view); 
			        			  if (showEdges) {
				                	  drawSegment(vertexA, vertexB, level, canvas, fillPaint, view); 
			        			  }
			        			  if (showEdges) {
				                 	  drawSegment(vertexD, vertexE, level, canvas, fillPaint, view); 
			        			  }

			        		  }
	                         else {
	                        	  // Corners b and c are above: the hexagon passes corner b and
	                        	  // then corner c, and the bottom-left and right-top segments cut
	                        	  // off a and d.
	                        	  vertexA.setLatitude(bottomCrossLat / 1E6);
	                        	  vertexA.setLongitude(bottomCrossLon / 1E6);
	                        	  vertexB.setLatitude(a2 / 1E6);
	                        	  vertexB.setLongitude(b1 / 1E6);
	                        	  vertexC.setLatitude(rightCrossLat / 1E6);
	                        	  vertexC.setLongitude(rightCrossLon / 1E6);
	                        	  vertexD.setLatitude(topCrossLat / 1E6);
	                        	  vertexD.setLongitude(topCrossLon / 1E6);
	                        	  vertexE.setLatitude(c2 / 1E6);
	                        	  vertexE.setLongitude(a1 / 1E6);
	                        	  vertexF.setLatitude(leftCrossLat / 1E6);
	                        	  vertexF.setLongitude(leftCrossLon / 1E6);
	                        	  drawHexagon(vertexA, vertexB, vertexC, vertexD, vertexE, vertexF, level, canvas, linePaint, view); 
	                			  if (showEdges) {
	                				  drawSegment( vertexA,  vertexF,  level, canvas, fillPaint, view); 
	                			  }
	                			  if (showEdges) {
	                            	  drawSegment(vertexC, vertexD, level, canvas, fillPaint, view); 
	                			  }
	                         }

			        	  }  
			          }
			          else if (z_steps == 2) {
			                // The line runs across the cell from top to bottom; leftHigher == 2
			                // means both left corners are above, so the left part is filled,
			                // otherwise the right part.
			                if (s == 2) {
			                	// level crosses the top and bottom edges
			                	  vertexA.setLatitude(bottomCrossLat / 1E6);
			                	  vertexA.setLongitude(bottomCrossLon / 1E6);
			                	  vertexB.setLatitude(topCrossLat / 1E6);
			                	  vertexB.setLongitude(topCrossLon / 1E6);
			                	  if (leftHigher == 2) {
			                		  vertexC.setLatitude(c2 / 1E6);
			                		  vertexC.setLongitude(a1 / 1E6);
			                		  vertexD.setLatitude(a2 / 1E6);
			                		  vertexD.setLongitude(a1 / 1E6);
			                		  drawQuad(vertexA, vertexB, vertexC, vertexD, level, canvas,linePaint,  view); 
			                	  } else {
			                		  vertexC.setLatitude(c2 / 1E6);
			                		  vertexC.setLongitude(b1 / 1E6);
			                		  vertexD.setLatitude(a2 / 1E6);
			                		  vertexD.setLongitude(b1 / 1E6);
			                		  drawQuad(vertexA, vertexB, vertexC, vertexD, level, canvas,linePaint,  view);
			                	  } 
			                	  if (showEdges) {
			                		  drawSegment(vertexA, vertexB, level, canvas, fillPaint, view); 
			                	  }
			                }
			                else if (topCrossed + rightCrossed == 2) {
			                	// level crosses the top and right edges
			                	  vertexA.setLatitude(rightCrossLat / 1E6);
			                	  // Top and right crossed isolates corner d. With the bottom edge
			                	  // uncrossed, leftHigher comes from the top edge only, so 1 means
			                	  // c3 > d3: d is below and the other three corners form a
			                	  // pentagon; otherwise the triangle at d is filled.
			                	  vertexA.setLongitude (rightCrossLon / 1E6);
			                	  vertexB.setLatitude(topCrossLat / 1E6);
			                	  vertexB.setLongitude(topCrossLon / 1E6);
			                	  if (leftHigher == 1) {
				            		  vertexC.setLatitude(c2 / 1E6);
				            		  vertexC.setLongitude(a1 / 1E6);
				            		  vertexD.setLatitude(a2 / 1E6);
				            		  vertexD.setLongitude(a1 / 1E6);
				            		  vertexE.setLatitude(a2 / 1E6);
				            		  vertexE.setLongitude(b1 / 1E6);
				            		  drawPentagon(vertexA, vertexB, vertexC, vertexD, vertexE, level, canvas, linePaint, view); 
			                	  } 
								  else {	              				   
				            		  vertexC.setLatitude(c2 / 1E6);
				            		  vertexC.setLongitude(b1 / 1E6);
				            		  drawTriangle(vertexA, vertexB, vertexC, level, canvas, linePaint, view);
			                	  }
								  if (showEdges) {
				                	  drawSegment(vertexA, vertexB, level, canvas,fillPaint, view); 
				                	}
							}
							else if (topCrossed + leftCrossed == 2) {
								// level crosses the top and left edges
				            	  vertexA.setLatitude(topCrossLat / 1E6);
				            	  // Top and left crossed isolates corner c; leftHigher == 1 (c3 >
				            	  // d3) means c is above and only its triangle is filled,
				            	  // otherwise the pentagon through a, b and d.
				            	  vertexA.setLongitude(topCrossLon / 1E6);
				            	  vertexB.setLatitude(leftCrossLat / 1E6);
				            	  vertexB.setLongitude(leftCrossLon / 1E6);
				            	  if (leftHigher == 1) {
				            		  vertexC.setLatitude(c2 / 1E6);
				            		  vertexC.setLongitude(a1 / 1E6);
				                	  drawTriangle(vertexA, vertexB, vertexC, level, canvas, linePaint, view);
				                	  } 
								else {	              				   
				            		  vertexC.setLatitude(a2 / 1E6);
				            		  vertexC.setLongitude(a1 / 1E6);
				            		  vertexD.setLatitude(a2 / 1E6);
				            		  vertexD.setLongitude(b1 / 1E6);
				            		  vertexE.setLatitude(c2 / 1E6);
				            		  vertexE.setLongitude(b1 / 1E6);
				                	  drawPentagon(vertexA, vertexB, vertexC, vertexD, vertexE, level, canvas, linePaint, view); 
								}
				                if (showEdges) {
				                	drawSegment(vertexA, vertexB, level, canvas, fillPaint, view); 
				                }
			                }
							else if (leftCrossed + rightCrossed == 2) {
								// level crosses the left and right edges
								vertexA.setLatitude(leftCrossLat / 1E6);
			                	// Left and right crossed: topHigher == 2 means both corners on row
			                	// jj+factor are above, so that half is filled, otherwise the row
			                	// jj half.
			                	vertexA.setLongitude(leftCrossLon / 1E6);
			                	vertexB.setLatitude(rightCrossLat / 1E6);
			                	vertexB.setLongitude(rightCrossLon / 1E6);
				                if (topHigher == 2) {
				            		  vertexC.setLatitude(c2 / 1E6);
				            		  vertexC.setLongitude(b1 / 1E6);
				            		  vertexD.setLatitude(c2 / 1E6);
				            		  vertexD.setLongitude(a1 / 1E6);
				                	  drawQuad(vertexA, vertexB, vertexC, vertexD, level, canvas, linePaint, view); 
				                  } 
								else {	              				   
				            		  vertexC.setLatitude(a2 / 1E6);
				            		  vertexC.setLongitude(b1 / 1E6);
				            		  vertexD.setLatitude(a2 / 1E6);
				            		  vertexD.setLongitude(a1 / 1E6);
				                	  drawQuad(vertexA, vertexB, vertexC, vertexD, level, canvas, linePaint, view);
								}

					            if (showEdges) {
					        		drawSegment( vertexA,  vertexB,  level, canvas, fillPaint, view); 
					       	  }
							}
							else if (leftCrossed + bottomCrossed == 2) {
								// level crosses the left and bottom edges
								vertexA.setLatitude(leftCrossLat / 1E6);
								// Left and bottom crossed isolates corner a; here leftHigher comes
								// from the bottom edge, so 1 (a3 > b3) fills the triangle at a,
								// otherwise the pentagon through b, d and c.
								vertexA.setLongitude(leftCrossLon / 1E6);
								vertexB.setLatitude(bottomCrossLat / 1E6);
								vertexB.setLongitude(bottomCrossLon / 1E6);
								if (leftHigher == 1) {
									vertexC.setLatitude(a2 / 1E6);
									vertexC.setLongitude(a1 / 1E6);
									drawTriangle(vertexA, vertexB, vertexC, level, canvas, linePaint, view);
								}
								else {
									vertexC.setLatitude(a2 / 1E6);
									vertexC.setLongitude(b1 / 1E6);
									vertexD.setLatitude(c2 / 1E6);
									vertexD.setLongitude(b1 / 1E6);
									vertexE.setLatitude(c2 / 1E6);
									vertexE.setLongitude(a1 / 1E6);
									drawPentagon(vertexA, vertexB, vertexC, vertexD, vertexE, level, canvas, linePaint, view);
								}
								if (showEdges) {
									drawSegment(vertexA, vertexB, level, canvas, fillPaint, view);
								}
							}
							else if (rightCrossed + bottomCrossed == 2) {
								// level crosses the right and bottom edges
								vertexA.setLatitude(bottomCrossLat / 1E6);
								// Right and bottom crossed isolates corner b; leftHigher == 1 (a3
								// > b3) means b is below, so the pentagon through d, c and a is
								// filled, otherwise the triangle at b.
								vertexA.setLongitude(bottomCrossLon / 1E6);
								vertexB.setLatitude(rightCrossLat / 1E6);
								vertexB.setLongitude(rightCrossLon / 1E6);
								if (leftHigher == 1) {
									vertexC.setLatitude(c2 / 1E6);
									vertexC.setLongitude(b1 / 1E6);
									vertexD.setLatitude(c2 / 1E6);
									vertexD.setLongitude(a1 / 1E6);
									vertexE.setLatitude(a2 / 1E6);
									vertexE.setLongitude(a1 / 1E6);
									drawPentagon(vertexA, vertexB, vertexC, vertexD, vertexE, level, canvas, linePaint, view);
								}
								else {
									vertexC.setLatitude(a2 / 1E6);
									vertexC.setLongitude(b1 / 1E6);
									drawTriangle(vertexA, vertexB, vertexC, level, canvas, linePaint, view);
								}
								if (showEdges) {
									drawSegment(vertexA, vertexB, level, canvas, fillPaint, view);
								}
							}
					}
				}
			}
		}     
	}

	/**
	 * Rounds the value to whole units in a field of width 3, so 1234.6 becomes "1235 j/Kg" and 5
	 * becomes "  5 j/Kg". The text is drawn centered at the pixelU field, which draw assigns just
	 * before each call.
	 */
	private void  drawLabel(Canvas canvas, Point coord, double value) {

		String	label = String.format("%3.0f", value) + " j/Kg";
		canvas.drawText(label, pixelU.x,pixelU.y, textPaint );

	}

	/**
	 * Renders one frame. It skips the shadow pass and returns when either display_grib or
	 * display_cape is off; both default to on.
	 */
	@Override
	public void draw(android.graphics.Canvas canvas, org.osmdroid.views.MapView mapView, boolean shadow) {

		if (shadow ) return;

		if (!prefs.getBoolean("display_grib", true))
			return;
		
		if (!prefs.getBoolean("display_cape", true))
			return;
		
        // Colors are re-read from satellite_view on every frame, so a preference change takes
        // effect without rebuilding the overlay.
        if (prefs.getBoolean("satellite_view", false)) {
            // Satellite view
            fillPaint.setARGB(fillAlpha, 255, 255, 255);
            textPaint.setColor( Color.rgb(255, 255, 255));
        } 
        else {
            // Cartographic view
            fillPaint.setARGB(fillAlpha, 0, 0, 0);
            textPaint.setColor( Color.rgb(0, 0, 0));
        }

		// Must be stored before drawGrid and the label code run, since both project through this
		// field.
		projection = mapView.getProjection();
		// Grids with maxPoints of 2 or fewer draw nothing.
		if (maxPoints>2 ) {
			// Thresholds in ascending order. Each pass fills the area above its threshold, so
			// later passes paint over earlier ones, and at alpha 80 the layers blend.
			int[] cape_vals = new int[]{25, 50,  100,  200,  400,  700, 1500, 2000, 2500, 3500};
			for (int k = 0; k <= 9; k ++) {
				// The bin width is the gap to the next threshold, e.g. 200 for threshold 200,
				// whose next is 400; the last threshold gets 0.
				int binw = (k < 9) ? cape_vals[k + 1] - cape_vals[k] : 0;  
				drawGrid(gridWidth, gridHeight, cape_vals[k], binw, coords, values, canvas,mapView);
			}
			if (showExtremes) {
				// Label size scales with display density: at density 2, zoom 13 or less gives 31
				// px text, and closer zooms give 41 px.
				if (mapView.getZoomLevel() <= 13) {
					textPaint.setTextSize(15.5f * density);
				}

				else {
					textPaint.setTextSize(20.5f * density);
				}

				// vertexA serves as scratch to project each extreme's stored microdegree position
				// into pixelU.
				vertexA.setLatitude (minLat/1E6);
				vertexA.setLongitude (minLon/1E6);
				pixelU = projection.toPixels(vertexA, null);
				drawLabel(canvas, pixelU, minValue+0.);
				vertexA.setLatitude (maxLat/1E6);
				vertexA.setLongitude (maxLon/1E6);

				pixelU = projection.toPixels(vertexA, null);
				drawLabel(canvas, pixelU,  maxValue+0.);

			}
		}
	}

}
