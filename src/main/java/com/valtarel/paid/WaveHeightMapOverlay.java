/*
 * Draws a grid of wave heights on an osmdroid map as colored, filled bands, with optional
 * isolines. The constructor stores the grid, reads the view mode and finds the lowest and highest
 * values. Each draw call takes the current projection and then runs one marching-squares pass per
 * level, from 0.5 m up to 10 m. Each pass fills the visible cells, or the parts of them, that are
 * at or above its level with a translucent color, and later levels are laid over earlier ones. The
 * polygon helpers share one Path and a set of scratch points, and all of them need the projection
 * that draw sets first.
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
import android.util.Log;

import org.apache.log4j.Logger;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * The grid, its steps and its extremes are fixed by the constructor. The drawing state
 * (projection, screen bounds, vertices, pixels, path and color) is rewritten on every draw.
 */
public class WaveHeightMapOverlay extends Overlay {
	public static final String TAG = "WaveHeightMapOverlay";
	/**
	 * Grid width and height. Heights are read row-major, so the point in row i and column j is
	 * waveHeights[i*cols + j].
	 */
	public int cols;
	public int rows;
	/**
	 * Set by draw on every frame and null until the first draw, so every helper that projects
	 * points must run after draw has set it.
	 */
	public Projection projection;
	/**
	 * Interleaved pairs, with the longitude at 2k and the latitude at 2k+1 for grid point k, in
	 * the same row-major order as waveHeights. drawContours reads cell longitudes from the first
	 * row and cell latitudes from the first column.
	 */
	public double[] coords;
	public float[] waveHeights;

	public SharedPreferences prefs;
	public boolean satelliteView;
	public float density; // screen density
	public Paint fillPaint;
	public Paint linePaint;
	public Paint textPaint;
	public Path path;
	/**
	 * Scratch corners that are set before each polygon is projected, reused for every cell and
	 * every level instead of allocating new points.
	 */
	public GeoPoint vertexA;
	public GeoPoint vertexB;
	public GeoPoint vertexC;
	public GeoPoint vertexD;
	public GeoPoint vertexE;
	public GeoPoint vertexF;
	/**
	 * Screen positions of the current polygon, replaced by each toPixels result.
	 */
	public Point pixelA;
	public Point pixelB;
	public Point pixelC;
	public Point pixelD;
	public Point pixelE;
	public Point pixelF;
	public Logger log = Logger.getLogger(WaveHeightMapOverlay.class); // log4j logger
	/**
	 * Geographic corners of the screen and its center, refreshed at the start of each drawContours
	 * call.
	 */
	public GeoPoint bottomRight;
	public GeoPoint topLeft;
	public GeoPoint mapCenter;
	/**
	 * draw renders nothing unless this is above 2. It also caps the visible-cell estimate that
	 * sets the grid stride.
	 */
	public int sampleCount;
	/**
	 * Smallest height and largest height below 200000. Their grid positions are stored in E6
	 * degrees and used to place the labels.
	 */
	public double minWave;
	public double maxWave;
	public int minLatE6;
	public int minLonE6;
	public int maxLatE6;
	public int maxLonE6;
	/** latitude spacing in E6 format between grid points of the data */
	public double latStepE6;
	/** longitude spacing in E6 format between grid points of the data */
	public double lonStepE6;
	/**
	 * Cell budget for the stride formula in drawContours. Each time the estimated visible cells
	 * pass a larger multiple of it, the stride grows.
	 */
	public int maxCells = 1800;
	/**
	 * showIsolines gates every drawSegment call. showLabels gates the minimum and maximum labels
	 * in draw and starts off.
	 */
	public boolean showIsolines = true;
	public boolean showLabels = false;
	/**
	 * Last color chosen by applyWaveColor. It is kept between calls, so a level that matches no
	 * band reuses the previous color.
	 */
	public int red;
	public int green;
	public int blue;
	/**
	 * Opacity of fillPaint, which draws the isolines at full strength.
	 */
	public int alpha;
	/**
	 * Opacity of the filled areas, 80 of 255 or about 31%, so lower bands still show through
	 * higher ones.
	 */
	public int fillAlpha;

	/**
	 * Keeps references to the given arrays, prepares the paints and scratch objects, and derives
	 * the grid steps and extremes. It needs at least one height, and coords must reach index
	 * 2*cols+1, that is, the first point of row 1. An empty height array throws
	 * ArrayIndexOutOfBoundsException at waveHeight[0].
	 */
	public WaveHeightMapOverlay(Context context, int cols, int rows, float[] waveHeight, double[] coords, int sampleCount) {
		super(context);

		this.coords = coords;
		this.waveHeights = waveHeight;
		this.sampleCount = sampleCount;
		this.cols = cols;
		this.rows = rows;

		// get default SharedPreferences object
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		satelliteView = prefs.getBoolean("satellite_view", false); // true => satellite view, false => streets view
		
		// difference between virtual pixels and hardware pixels
		density = context.getResources().getDisplayMetrics().density;

		// init paints with the appropriate color depending on the view mode		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(1);
		alpha = 255;
		// White paint on satellite and black on streets. draw applies the same choice again on
		// every frame, so a later change of the setting is picked up.
		if( satelliteView ){
			fillPaint.setARGB(alpha, 255, 255, 255);
		}
		else{
			fillPaint.setARGB(alpha, 0, 0, 0);
		}

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		// Despite its name, this paint fills the level areas. applyWaveColor sets its color, with
		// fillAlpha, before each level.
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(1);
		fillAlpha = 80;
		
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(4);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if( satelliteView ){
			textPaint.setColor(Color.rgb(255, 255, 255));
		}
		else{
			textPaint.setColor(Color.rgb(0, 0, 0));
		}

		path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);

		vertexA = new GeoPoint(0, 0);
		vertexB = new GeoPoint(0, 0);
		vertexC = new GeoPoint(0, 0);
		vertexD = new GeoPoint(0, 0);
		vertexE = new GeoPoint(0, 0);
		vertexF = new GeoPoint(0, 0);

		pixelA = new Point();
		pixelB = new Point();
		pixelC = new Point();
		pixelD = new Point();
		pixelE = new Point();
		pixelF = new Point();

		// compute the latitude and longitude steps between grid data vertices
		latStepE6 = Math.abs(coords[2 * cols + 1] - coords[1]) * 1E6;
		// The row spacing is taken between the first point of row 0 and the first point of row 1,
		// and the column spacing between the first two points of row 0. abs keeps both positive
		// whichever way the grid runs. For example, latitudes 45.0 and 44.5 give 500000.
		lonStepE6 = Math.abs(coords[2] - coords[0]) * 1E6;

		// Both extremes start at the first height. The minimum considers every value, while the
		// maximum skips values of 200000 and above. If the first value is that large, maxWave
		// stays at it.
		minWave = maxWave = waveHeight[0];
		int minPosition = 0;
		int maxPosition = 0; 
		for (int i = 0; i < waveHeight.length; i++) {
			if (waveHeight[i] < minWave) {
				minWave = waveHeight[i];
				minPosition = i;
			}
			// values of 200000 and above are ignored for the maximum
			if (waveHeight[i] > maxWave && waveHeight[i] < 200000F) {
				maxWave = waveHeight[i];
				maxPosition = i;
			}
		}		
		// Turns the grid indexes of the extremes into E6 coordinates by reading their interleaved
		// pairs. The cast truncates toward zero.
		minLatE6 = (int) ( coords[ 2*minPosition + 1 ] * 1E6);					
		minLonE6 = (int) ( coords[ 2*minPosition ] * 1E6);					
		maxLatE6 = (int) ( coords[ 2*maxPosition + 1 ] * 1E6);					
		maxLonE6 = (int) ( coords[ 2*maxPosition ] * 1E6);
	}
	
	/**
	 * Picks a color in 1 m bands, from blue below 1 m through cyan and green to red at 10 m and
	 * above, and sets it with fillAlpha on the given paint. A level of 4 gives 0x22, 0xFF, 0x55.
	 * The bands are tested one after another with no else, and a NaN level matches none of them,
	 * so the previous color stays.
	 */
	private void applyWaveColor(double wave, Paint linePaint){
		if( wave < 1.0 ){
			red = 0;
			green = 0;
			blue = 255;			
		}
		if( (wave >= 1.0) && (wave < 2.0) ){
			red = 0;
			green = 128;
			blue = 255;			
		}			
		if( (wave >= 2.0) && (wave < 3.0) ){
			red = 0;
			green = 255;
			blue = 255;			
		}
		if( (wave >= 3.0) && (wave < 4.0) ){
			red = 0x11;
			green = 255;
			blue = 0xAA;			
		}
		if( (wave >= 4.0) && (wave < 5.0) ){
			red = 0x22;
			green = 255;
			blue = 0x55;
		}
		if( (wave >= 5.0) && (wave < 6.0) ){
			red = 0x33;
			green = 255;
			blue = 0;			
		}
		if( (wave >= 6.0) && (wave < 7.0) ){
			red = 153;
			green = 255;
			blue = 0;			
		}
		if( (wave >= 7.0) && (wave < 8.0) ){
			red = 204;
			green = 255;
			blue = 0;			
		}
		if( (wave >= 8.0) && (wave < 9.0) ){
			red = 204;
			green = 119;
			blue = 0;			
		}
		if( (wave >= 9.0) && (wave < 10.0) ){
			red = 230;
			green = 77;
			blue = 0;			
		}
		if( wave >= 10 ){
			red = 255;
			green = 0;
			blue = 0;			
		}
		linePaint.setARGB(fillAlpha, red, green, blue);				
	}
	/**
	 * Projects six geographic vertices to pixels with the projection from draw and fills the
	 * closed outline with the given paint. wave and view are not read. The shared path is rewound
	 * first, so each call draws only its own shape.
	 */
	private void fillHexagon(GeoPoint vertexA, GeoPoint vertexB, GeoPoint vertexC,
			GeoPoint vertexD, GeoPoint vertexE, GeoPoint vertexF, double wave,	Canvas canvas,
			Paint linePaint, MapView view) {
		pixelA = projection.toPixels(vertexA, null);
		pixelB = projection.toPixels(vertexB, null);
		pixelC = projection.toPixels(vertexC, null);
		pixelD = projection.toPixels(vertexD, null);
		pixelE = projection.toPixels(vertexE, null);
		pixelF = projection.toPixels(vertexF, null);

		path.rewind();
		path.moveTo(pixelA.x, pixelA.y);
		path.lineTo(pixelB.x, pixelB.y);
		path.lineTo(pixelC.x, pixelC.y);
		path.lineTo(pixelD.x, pixelD.y);
		path.lineTo(pixelE.x, pixelE.y);
		path.lineTo(pixelF.x, pixelF.y);
		path.lineTo(pixelA.x, pixelA.y);
		path.close();
		canvas.drawPath(path, linePaint);
	}

	/**
	 * Fills, cell by cell over the visible part of the grid (marching squares), the area where
	 * the wave height is at or above the given level, and optionally draws the isoline.
	 */
	private void drawContours( int cols, int rows, double wave, double previousWave,
			double[] coords, float[] waveHeights, Canvas canvas, MapView view) {

		// set color depending on the wave height level
		applyWaveColor(wave, linePaint);
		
		// screen geographical bounds
		topLeft = (GeoPoint) projection.fromPixels(0, 0);
		// The points under the top-left and bottom-right screen pixels are the visible bounds for
		// the cell culling below.
		bottomRight = (GeoPoint) projection.fromPixels( view.getWidth()-1, view.getHeight()-1 );
		mapCenter = (GeoPoint) view.getMapCenter(); 

		// recompute longitude of upper leftmost and lower rightmost corners of the visible map near +/- 180
		if( (mapCenter.getLongitudeE6() < 0)  && ( (Math.abs(topLeft.getLongitudeE6() + 180000000 ) < 1000000)) ){
			// When the center is west of 0 and the left edge is within one degree (1000000 E6) of
			// -180, the left edge is rebuilt by mirroring the right edge about the center and
			// adding 360. Center -170 and right edge -150 give 2*(-170) + 360 + 150 = 170.
			topLeft.setLongitude( 2*mapCenter.getLongitude() + 360. - bottomRight.getLongitude() );					
		}
		if( (mapCenter.getLongitudeE6() > 0)  && ( (Math.abs(bottomRight.getLongitudeE6() - 180000000 ) < 1000000)) ){
			// The mirror case, for a center east of 0 with the right edge near 180. Center 170 and
			// left edge 150 give 340 - 360 - 150 = -170.
			bottomRight.setLongitude( 2*mapCenter.getLongitude() - 360. - topLeft.getLongitude() );					
		}

		// estimate how many cells are visible on the screen
		int topLat = topLeft.getLatitudeE6();
		int leftLon = topLeft.getLongitudeE6();
		int bottomLat = bottomRight.getLatitudeE6();
		int rightLon = bottomRight.getLongitudeE6();
		// Cells on screen are counted in grid steps from the bounds as they stand before the
		// longitude unwrap below. For example, 10 degrees of latitude at 500000 per step gives 20.
		int latCells = (int) (Math.abs(topLat - bottomLat) / latStepE6);
		int lonCells = (int) ( Math.abs(leftLon - rightLon) / lonStepE6);
		int estimatedVisibleCells = latCells * lonCells;

		// A left edge east of 0 with a right edge west of 0 means the view spans 180. Adding 360
		// degrees to the right edge makes longitudes increase from left to right, so 170 to -150
		// becomes 170 to 210.
		if( leftLon > 0 && rightLon < 0){
			rightLon = rightLon + 360000000;
		}
		
		// a small offset keeps grid values from lying exactly on the level
		double epsilon = Math.PI / 1e6;
		// epsilonDiff, the level lowered by about 3.14e-6, is the threshold that every corner test
		// below uses. A height equal to the level counts as above it and lands on the threshold
		// far less often.
		double epsilonDiff = wave - epsilon;

		// grid step, growing with the number of visible cells
		int latStepIncr2 = (int) ( 1.0 + Math.sqrt( Math.min(sampleCount, estimatedVisibleCells) / maxCells ) ) ;

		// min(...)/maxCells is an integer division done before the square root. Below 1800 cells
		// the stride is 1, 7200 cells give 1 + sqrt(4) = 3, and 5000 cells give (int)(1 + sqrt(2))
		// = 2. Each cell spans latStepIncr2 grid steps both ways, and the loop bounds keep i +
		// latStepIncr2 and j + latStepIncr2 inside the grid, so rows or columns past the last full
		// stride are not visited.
		for (int i = 0; i < rows - latStepIncr2; i += latStepIncr2) {
			for (int j = 0; j < cols - latStepIncr2; j+=latStepIncr2) {
				// The work for each cell sits in a try, so an index past the arrays ends the pass
				// for this level through the catch below.
				try {
					// longitude left
					int lonLeft = (int) ( coords[2 * j] * 1E6 );
					// longitude right
					int lonRight = (int) ( coords[2 * (j + latStepIncr2)] * 1E6 );

					// flag indicating whether the isoline crosses the left edge
					boolean leftCrossing = false;
					// longitude where the isoline crosses the left edge
					int leftLonCrossing = 0;
					// latitude where the isoline crosses the left edge
					int leftLatCrossing = 0;

					// flag indicating whether the isoline crosses the right edge
					boolean rightCrossing = false;
					// longitude where the isoline crosses the right edge
					int rightLonCrossing = 0;
					// latitude where the isoline crosses the right edge
					int rightLatCrossing = 0;

					// flag indicating whether the isoline crosses the bottom edge
					boolean bottomCrossing = false;
					// longitude where the isoline crosses the bottom edge
					int bottomLonCrossing = 0;
					// latitude where the isoline crosses the bottom edge
					int bottomLatCrossing = 0;

					// flag indicating whether the isoline crosses the top edge
					boolean topCrossing = false;
					// longitude where the isoline crosses the top edge
					int topLonCrossing = 0;
					// latitude where the isoline crosses the top edge
					int topLatCrossing = 0;

					// number of crossed horizontal edges whose left value is the higher one
					int leftHigherCount = 0;
					// number of crossed vertical edges whose bottom value is the higher one
					int bottomHigherCount = 0;

					// latitude top
					int latTop = (int)( coords[2 * i * cols + 1] * 1e6 );
					// latitude bottom
					int latBottom = (int)( coords[2 * (i + latStepIncr2) * cols + 1] * 1e6 );

					// skip cells lying outside the visible area (with a one degree margin)
					if(  
							( latBottom < bottomLat - 1000000)  ||
							( latTop > topLat + 1000000) ||
							( lonRight < leftLon - 1000000) ||
							( lonLeft > rightLon + 1000000) 
					){
						continue;
					}

					// Cells whose two longitudes are both at or past 180 degrees are moved by
					// -360, so a grid given in 0..360 draws in -180..180 and 200 becomes -160.
					// This runs after the visibility test, which sees the unshifted values.
					if( lonLeft >= 180000000 && lonRight >= 180000000 ){
						lonLeft -= 360000000;
						lonRight -= 360000000;
					}

					// Corner heights of the cell, a stride apart in row-major order: the top row
					// is i and the bottom row is i + latStepIncr2.
					double hTopLeft = waveHeights[ i * cols + j];
					double hTopRight = waveHeights[ i * cols + j + latStepIncr2];
					double hBottomLeft = waveHeights[ ( i + latStepIncr2) * cols + j];
					double hBottomRight = waveHeights[(i + latStepIncr2) * cols + j + latStepIncr2];

					// The signed distance from the threshold tells which side a corner is on. The
					// skip test that follows adds previousWave, the gap to the next level. For
					// level 3 with a gap of 1, a cell is dropped when all four corners are below
					// about 2. A cell with corners between 2 and 3 still passes, but it has no
					// crossing and gets no fill. A corner of exactly 100 also skips the cell.
					double topLPCrossing = hTopLeft - epsilonDiff;

					// skip cells whose corners are all below the level, and cells with a corner value of 100
					if (
							(topLPCrossing + previousWave < 0 &&
							hBottomLeft - epsilonDiff + previousWave < 0 &&
							hTopRight - epsilonDiff + previousWave < 0 &&
							hBottomRight - epsilonDiff + previousWave < 0) ||
							hTopLeft == 100 || hBottomLeft == 100 || hTopRight == 100 || hBottomRight == 100
						) continue;

					// bottom edge: linear interpolation of the longitude where the level is crossed
					double bottomLPCrossing = hBottomLeft - epsilonDiff;
					// An edge is crossed when its two end distances have opposite signs or one of
					// them is zero. The crossing longitude is interpolated from the right end.
					// lonLeft 10e6, lonRight 11e6, heights 4 and 2 and level 3 give 11e6 -
					// 1e6/2*(3 - 2), about 10.5e6.
					double bottomRPCrossing = hBottomRight - epsilonDiff;
					if( bottomLPCrossing * bottomRPCrossing > 0.0 ){
						bottomCrossing = false;
					}
					else{
						bottomLonCrossing = (int)(lonRight + (lonLeft - lonRight) / (hBottomLeft - hBottomRight) * (epsilonDiff - hBottomRight));
						bottomLatCrossing = latBottom;
						// leftHigherCount records which side of each crossed horizontal edge is
						// higher. The two-crossing cases use it to choose which part of the cell
						// to fill.
						if( hBottomLeft > hBottomRight ){
							leftHigherCount = 1;
						}
						bottomCrossing = true;
					}

					// top edge
					double topRPCrossing = hTopRight - epsilonDiff;
					if( topLPCrossing * topRPCrossing > 0.0 ){
						topCrossing = false;
					}
					else{
						// Same interpolation on the top edge. The count is incremented, so 2 means
						// both horizontal edges are higher on the left.
						topLonCrossing = (int)(lonRight + (lonLeft - lonRight) / (hTopLeft - hTopRight) * (epsilonDiff - hTopRight));
						if( hTopLeft > hTopRight ){
							leftHigherCount++;
						}
						topLatCrossing = latTop;
						topCrossing = true;
					}

					// left edge
					if( topLPCrossing * bottomLPCrossing > 0.0 ){
						leftCrossing = false;
					}
					else if( (hTopLeft == epsilonDiff) || (hBottomLeft == epsilonDiff) ){
						// A vertical edge with an end exactly on the threshold is not counted as
						// crossed. This also keeps the interpolation below from dividing by zero
						// when both ends equal epsilonDiff.
						leftCrossing = false;																						
					}
					else{
						// The crossing latitude is interpolated from the bottom end. latBottom
						// 44e6, latTop 45e6, bottom height 2, top height 4 and level 3 give 44e6 +
						// 1e6/2*(3 - 2), about 44.5e6.
						leftLatCrossing = (int)(latBottom + (latTop - latBottom) / (hTopLeft - hBottomLeft) * (epsilonDiff - hBottomLeft));
						leftLonCrossing = lonLeft;
						// bottomHigherCount does for the vertical edges what leftHigherCount does
						// for the horizontal ones, so 2 means both vertical edges are higher at
						// the bottom.
						if( hBottomLeft > hTopLeft ){
							bottomHigherCount = 1;
						}
						leftCrossing = true;
					}

					// right edge
					if( topRPCrossing * bottomRPCrossing > 0.0 ){
						rightCrossing = false;
					}
					else if( (hTopRight == epsilonDiff) || (hBottomRight == epsilonDiff) ){
						rightCrossing = false;																																																		
					}
					else{
						// Same interpolation on the right edge.
						rightLatCrossing = (int)(latBottom + (latTop - latBottom) / (hTopRight - hBottomRight) * (epsilonDiff - hBottomRight));
						if( hBottomRight > hTopRight ){
							bottomHigherCount++;
						}
						rightLonCrossing = lonRight;
						rightCrossing = true;
					}

					// When every corner lies strictly on one side of the threshold, sign changes
					// around the closed cell come in pairs, so only 0, 2 or 4 crossings occur. An
					// odd count needs a corner on the threshold or a NaN height, whose product
					// test is false and so counts as a crossing.
					int crossingCount = (bottomCrossing ? 1 : 0) + (topCrossing ? 1 : 0) +
							(leftCrossing ? 1: 0) + (rightCrossing ? 1 : 0);

					// no crossing: fill the whole cell if it lies above the level
					if( crossingCount == 0 && hTopLeft >= epsilonDiff ){
						// With no crossing, all four corners are strictly on the same side, so the
						// top-left corner alone decides whether the whole cell is filled.
						vertexA.setLatitude( latTop / 1.0e6);
						vertexA.setLongitude( lonLeft / 1.0e6);												
						vertexB.setLatitude( latTop / 1.0e6);
						vertexB.setLongitude( lonRight / 1.0e6);												
						vertexC.setLatitude( latBottom / 1.0e6);
						vertexC.setLongitude( lonRight / 1.0e6);												
						vertexD.setLatitude( latBottom / 1.0e6);
						vertexD.setLongitude( lonLeft / 1.0e6);												
						fillQuad(vertexA, vertexB, vertexC, vertexD, epsilonDiff, canvas, linePaint, view);	
					}

					switch ( crossingCount ) {
					// four crossings: saddle cell
					case 4:
						// mean height value at or below the level: two separate corner triangles
						if( (hTopLeft + hTopRight + hBottomLeft + hBottomRight)/4.0 <=  epsilonDiff ){
							// Saddle cell: the corners alternate high and low. In this branch the
							// high corners are cut off separately. hTopLeft >= hTopRight means the
							// high pair is top-left and bottom-right, and each of them gets a
							// triangle with its two adjacent crossings.
							if(hTopLeft >= hTopRight){
								// upper triangle
								vertexA.setLatitude( topLatCrossing / 1.0e6);
								vertexA.setLongitude( topLonCrossing / 1.0e6);																								
								vertexB.setLatitude( leftLatCrossing / 1.0e6);
								vertexB.setLongitude( leftLonCrossing / 1.0e6);																								
								vertexC.setLatitude( latTop / 1.0e6);
								vertexC.setLongitude( lonLeft / 1.0e6);																								
								// Isolines use fillPaint, the opaque black or white paint, not the
								// translucent level color.
								fillTriangle(vertexA, vertexB, vertexC, epsilonDiff, canvas, linePaint, view);	
								if( this.showIsolines ){
									drawSegment(vertexA, vertexB, epsilonDiff, canvas, fillPaint, view);																												
								}

								// lower triangle
								vertexD.setLatitude( bottomLatCrossing / 1.0e6);
								vertexD.setLongitude( bottomLonCrossing / 1.0e6);																								
								vertexE.setLatitude( rightLatCrossing / 1.0e6);
								vertexE.setLongitude( rightLonCrossing / 1.0e6);																								
								vertexF.setLatitude( latBottom / 1.0e6);
								vertexF.setLongitude( lonRight / 1.0e6);																								
								fillTriangle(vertexD, vertexE, vertexF, epsilonDiff, canvas, linePaint, view);										
								if( this.showIsolines ){
									drawSegment(vertexD, vertexE, epsilonDiff, canvas, fillPaint, view);																												
								}
							}
							else{
								// upper triangle
								vertexA.setLatitude( rightLatCrossing / 1.0e6);
								vertexA.setLongitude( rightLonCrossing / 1.0e6);																								
								vertexB.setLatitude( topLatCrossing / 1.0e6);
								vertexB.setLongitude( topLonCrossing / 1.0e6);																								
								vertexC.setLatitude( latTop / 1.0e6);
								vertexC.setLongitude( lonRight / 1.0e6);																								
								fillTriangle(vertexA, vertexB, vertexC, epsilonDiff, canvas, linePaint, view);	
								if( this.showIsolines ){
									drawSegment(vertexA, vertexB, epsilonDiff, canvas, fillPaint, view);																												
								}

								// lower triangle
								vertexD.setLatitude( leftLatCrossing / 1.0e6);
								vertexD.setLongitude( leftLonCrossing / 1.0e6);																								
								vertexE.setLatitude( bottomLatCrossing / 1.0e6);
								vertexE.setLongitude( bottomLonCrossing / 1.0e6);																								
								vertexF.setLatitude( latBottom / 1.0e6);
								vertexF.setLongitude( lonLeft / 1.0e6);																								
								fillTriangle(vertexD, vertexE, vertexF, epsilonDiff, canvas, linePaint, view);										
								if( this.showIsolines ){
									drawSegment(vertexD, vertexE, epsilonDiff, canvas, fillPaint, view);																												
								}
							}

						}
						// mean height value above the level: one hexagon
						else{
							// Joined case: one hexagon keeps both high corners and leaves out the
							// two low ones, and the isoline is drawn as two segments, one across
							// each low corner. Corners 4, 2, 4, 2 at level 3 land here, because
							// their mean of 3 is above epsilonDiff by about 3.14e-6.
							if(hTopLeft >= hTopRight){
								vertexA.setLatitude( topLatCrossing / 1.0e6);
								vertexA.setLongitude( topLonCrossing / 1.0e6);																								
								vertexB.setLatitude( rightLatCrossing / 1.0e6);
								vertexB.setLongitude( rightLonCrossing / 1.0e6);																								
								vertexC.setLatitude( latBottom / 1.0e6);
								vertexC.setLongitude( lonRight / 1.0e6);																								
								vertexD.setLatitude( bottomLatCrossing / 1.0e6);
								vertexD.setLongitude( bottomLonCrossing / 1.0e6);																								
								vertexE.setLatitude( leftLatCrossing / 1.0e6);
								vertexE.setLongitude( leftLonCrossing / 1.0e6);																								
								vertexF.setLatitude( latTop / 1.0e6);
								vertexF.setLongitude( lonLeft / 1.0e6);																								
								fillHexagon(vertexA, vertexB, vertexC, vertexD, vertexE, vertexF, epsilonDiff, canvas, linePaint, view);
								
								if( this.showIsolines ){
									drawSegment(vertexA, vertexB, epsilonDiff, canvas, fillPaint, view);								
								}
								if( this.showIsolines ){
									drawSegment(vertexD, vertexE, epsilonDiff, canvas, fillPaint, view);
								}
							}
							else{
								// High corners top-right and bottom-left: the hexagon runs around
								// them, and the segments cut off the top-left and bottom-right
								// corners.
								vertexA.setLatitude( topLatCrossing / 1.0e6);
								vertexA.setLongitude( topLonCrossing / 1.0e6);																
								vertexB.setLatitude( latTop / 1.0e6);
								vertexB.setLongitude( lonRight / 1.0e6);																
								vertexC.setLatitude( rightLatCrossing / 1.0e6);
								vertexC.setLongitude( rightLonCrossing / 1.0e6);																
								vertexD.setLatitude( bottomLatCrossing / 1.0e6);
								vertexD.setLongitude( bottomLonCrossing / 1.0e6);														
								vertexE.setLatitude( latBottom / 1.0e6);
								vertexE.setLongitude( lonLeft / 1.0e6);
								vertexF.setLatitude( leftLatCrossing / 1.0e6);
								vertexF.setLongitude( leftLonCrossing / 1.0e6);																																				
								fillHexagon(vertexA, vertexB, vertexC, vertexD, vertexE, vertexF, epsilonDiff, canvas, linePaint, view);
								
								if( this.showIsolines ){
									drawSegment(vertexA, vertexF, epsilonDiff, canvas, fillPaint, view);								
								}
								if( this.showIsolines ){
									drawSegment(vertexC, vertexD, epsilonDiff, canvas, fillPaint, view);								
								}								
							}

						}
						break;
						// one or three crossings: nothing to fill
					case 1: case 3:
						// An odd count gives no pairs of crossings, so the cell draws nothing at
						// this level.
						break;
						// two crossings: quadrilateral, triangle or pentagon
					case 2: 
						// Exactly one of the following branches matches two crossings, and each
						// draws one isoline segment. A quad is filled when opposite edges are
						// crossed, a triangle when the high side is a single corner, and a
						// pentagon when it is every corner but one.
						if( bottomCrossing && topCrossing ){
							vertexA.setLatitude( topLatCrossing / 1.0e6);
							vertexA.setLongitude( topLonCrossing / 1.0e6);
							vertexB.setLatitude( bottomLatCrossing / 1.0e6);
							vertexB.setLongitude( bottomLonCrossing / 1.0e6);
							// With top and bottom crossed, the left and right sides each lie on
							// one side of the threshold, so leftHigherCount is 0 or 2, and 2 fills
							// the left strip.
							if( leftHigherCount == 2 ){
								vertexC.setLatitude( latBottom / 1.0e6);
								vertexC.setLongitude( lonLeft / 1.0e6);
								vertexD.setLatitude( latTop / 1.0e6);
								vertexD.setLongitude( lonLeft / 1.0e6);
								fillQuad(vertexA, vertexB, vertexC, vertexD, epsilonDiff, canvas, linePaint, view);
							}
							else{
								vertexC.setLatitude( latBottom / 1.0e6);
								vertexC.setLongitude( lonRight / 1.0e6);
								vertexD.setLatitude( latTop / 1.0e6);
								vertexD.setLongitude( lonRight / 1.0e6);
								fillQuad(vertexA, vertexB, vertexC, vertexD, epsilonDiff, canvas, linePaint, view);
							}
							if( this.showIsolines ){
								drawSegment(vertexA, vertexB, epsilonDiff, canvas, fillPaint, view);
							}
						}
						else if( bottomCrossing && rightCrossing ){
							vertexA.setLatitude( rightLatCrossing / 1.0e6);
							vertexA.setLongitude( rightLonCrossing / 1.0e6);
							vertexB.setLatitude( bottomLatCrossing / 1.0e6);
							vertexB.setLongitude( bottomLonCrossing / 1.0e6);
							// Bottom and right crossed cut off the bottom-right corner. Here
							// leftHigherCount comes from the bottom edge, so 1 means that corner
							// is low and the pentagon of the other three corners is filled.
							// Top-left 4, top-right 4, bottom-left 4 and bottom-right 2 at level 3
							// take this path.
							if( leftHigherCount == 1 ){
								vertexC.setLatitude( latBottom / 1.0e6);
								vertexC.setLongitude( lonLeft / 1.0e6);
								vertexD.setLatitude( latTop / 1.0e6);
								vertexD.setLongitude( lonLeft / 1.0e6);
								vertexE.setLatitude( latTop / 1.0e6);
								vertexE.setLongitude( lonRight / 1.0e6);
								fillPentagon(vertexA, vertexB, vertexC, vertexD, vertexE, epsilonDiff, canvas, linePaint, view);
							}
							else{
								vertexC.setLatitude( latBottom / 1.0e6);
								vertexC.setLongitude( lonRight / 1.0e6);
								fillTriangle(vertexA, vertexB, vertexC, epsilonDiff, canvas, linePaint, view);
							}
							if( this.showIsolines ){
								drawSegment(vertexA, vertexB, epsilonDiff, canvas, fillPaint, view);
							}
						}
						else if( bottomCrossing && leftCrossing ){
							vertexA.setLatitude( bottomLatCrossing / 1.0e6);
							vertexA.setLongitude( bottomLonCrossing / 1.0e6);
							vertexB.setLatitude( leftLatCrossing / 1.0e6);
							vertexB.setLongitude( leftLonCrossing / 1.0e6);
							// The bottom-left corner is cut off, and leftHigherCount 1 means it is
							// the high one and gets the triangle.
							if( leftHigherCount == 1 ){
								vertexC.setLatitude( latBottom / 1.0e6);
								vertexC.setLongitude( lonLeft / 1.0e6);
								fillTriangle(vertexA, vertexB, vertexC, epsilonDiff, canvas, linePaint, view);
							}
							else{
								vertexC.setLatitude( latTop / 1.0e6);
								vertexC.setLongitude( lonLeft / 1.0e6);
								vertexD.setLatitude( latTop / 1.0e6);
								vertexD.setLongitude( lonRight / 1.0e6);
								vertexE.setLatitude( latBottom / 1.0e6);
								vertexE.setLongitude( lonRight / 1.0e6);
								fillPentagon(vertexA, vertexB, vertexC, vertexD, vertexE, epsilonDiff, canvas, linePaint, view);
							}
							if( this.showIsolines ){
								drawSegment(vertexA, vertexB, epsilonDiff, canvas, fillPaint, view);
							}
						}
						else if( leftCrossing && rightCrossing ){
							vertexA.setLatitude( leftLatCrossing / 1.0e6);
							vertexA.setLongitude( leftLonCrossing / 1.0e6);
							vertexB.setLatitude( rightLatCrossing / 1.0e6);
							vertexB.setLongitude( rightLonCrossing / 1.0e6);
							// With left and right crossed, bottomHigherCount 2 fills the bottom
							// strip and any other value fills the top strip.
							if( bottomHigherCount == 2 ){
								vertexC.setLatitude( latBottom / 1.0e6);
								vertexC.setLongitude( lonRight / 1.0e6);
								vertexD.setLatitude( latBottom / 1.0e6);
								vertexD.setLongitude( lonLeft / 1.0e6);
								fillQuad(vertexA, vertexB, vertexC, vertexD, epsilonDiff, canvas, linePaint, view);
							}
							else{
								vertexC.setLatitude( latTop / 1.0e6);
								vertexC.setLongitude( lonRight / 1.0e6);
								vertexD.setLatitude( latTop / 1.0e6);
								vertexD.setLongitude( lonLeft / 1.0e6);
								fillQuad(vertexA, vertexB, vertexC, vertexD, epsilonDiff, canvas, linePaint, view);
							}
							if( this.showIsolines ){
								drawSegment(vertexA, vertexB, epsilonDiff, canvas, fillPaint, view);
							}
						}
						else if( leftCrossing && topCrossing ){
							vertexA.setLatitude( leftLatCrossing / 1.0e6);
							vertexA.setLongitude( leftLonCrossing / 1.0e6);
							vertexB.setLatitude( topLatCrossing / 1.0e6);
							vertexB.setLongitude( topLonCrossing / 1.0e6);
							// The top-left corner is cut off. leftHigherCount comes only from the
							// top edge here, so 1 means that corner is high.
							if( leftHigherCount == 1 ){
								vertexC.setLatitude( latTop / 1.0e6);
								vertexC.setLongitude( lonLeft / 1.0e6);
								fillTriangle(vertexA, vertexB, vertexC, epsilonDiff, canvas, linePaint, view);
							}
							else{
								vertexC.setLatitude( latTop / 1.0e6);
								vertexC.setLongitude( lonRight / 1.0e6);
								vertexD.setLatitude( latBottom / 1.0e6);
								vertexD.setLongitude( lonRight / 1.0e6);
								vertexE.setLatitude( latBottom / 1.0e6);
								vertexE.setLongitude( lonLeft / 1.0e6);
								fillPentagon(vertexA, vertexB, vertexC, vertexD, vertexE, epsilonDiff, canvas, linePaint, view);
							}
							if( this.showIsolines ){
								drawSegment(vertexA, vertexB, epsilonDiff, canvas, fillPaint, view);
							}
						}
						else if( rightCrossing && topCrossing ){
							vertexA.setLatitude( topLatCrossing / 1.0e6);
							vertexA.setLongitude( topLonCrossing / 1.0e6);
							vertexB.setLatitude( rightLatCrossing / 1.0e6);
							vertexB.setLongitude( rightLonCrossing / 1.0e6);
							// The top-right corner is cut off, and leftHigherCount 1 means it is
							// low, so the other three corners form the pentagon.
							if( leftHigherCount == 1 ){
								vertexC.setLatitude( latBottom / 1.0e6);
								vertexC.setLongitude( lonRight / 1.0e6);
								vertexD.setLatitude( latBottom / 1.0e6);
								vertexD.setLongitude( lonLeft / 1.0e6);
								vertexE.setLatitude( latTop / 1.0e6);
								vertexE.setLongitude( lonLeft / 1.0e6);
								fillPentagon(vertexA, vertexB, vertexC, vertexD, vertexE, epsilonDiff, canvas, linePaint, view);
							}
							else{
								vertexC.setLatitude( latTop / 1.0e6);
								vertexC.setLongitude( lonRight / 1.0e6);
								fillTriangle(vertexA, vertexB, vertexC, epsilonDiff, canvas, linePaint, view);
							}
							if( this.showIsolines ){
								drawSegment(vertexA, vertexB, epsilonDiff, canvas, fillPaint, view);
							}
						}
						break;		
					} // end switch
				} catch (ArrayIndexOutOfBoundsException e) {
					// The error goes to both the Android log and log4j. The return ends only this
					// pass, and draw goes on with the next level.
					Log.e(TAG, "ArrayIndexOutOfBoundsException: " + e.getMessage(), e);
					log.error("WaveHeightMapMapOverlay, ArrayIndexOutOfBoundsException: " + e.getMessage());
					return;
				}
			}
		}
	}

	/**
	 * Draws an isoline segment between two points
	 */
	private void drawSegment(GeoPoint vertexA, GeoPoint vertexB,
			double wave, Canvas canvas, Paint linePaint, MapView view) {
		// wave and view are not read. The line takes its color, alpha and stroke width from the
		// given paint.
		pixelA = projection.toPixels(vertexA, null);
		pixelB = projection.toPixels(vertexB, null);
		canvas.drawLine(pixelA.x, pixelA.y, pixelB.x, pixelB.y, linePaint);
	}


	private void fillPentagon(GeoPoint vertexA, GeoPoint vertexB, GeoPoint vertexC,
			GeoPoint vertexD, GeoPoint vertexE, double wave, Canvas canvas,
			Paint linePaint, MapView view) {
		// Same steps as fillHexagon with five vertices, overwriting the shared pixel fields and
		// path.
		pixelA = projection.toPixels(vertexA, null);
		pixelB = projection.toPixels(vertexB, null);
		pixelC = projection.toPixels(vertexC, null);
		pixelD = projection.toPixels(vertexD, null);
		pixelE = projection.toPixels(vertexE, null);
		path.rewind();
		path.moveTo(pixelA.x, pixelA.y);
		path.lineTo(pixelB.x, pixelB.y);
		path.lineTo(pixelC.x, pixelC.y);
		path.lineTo(pixelD.x, pixelD.y);
		path.lineTo(pixelE.x, pixelE.y);
		path.lineTo(pixelA.x, pixelA.y);
		path.close();
		canvas.drawPath(path, linePaint);
	}

	/**
	 * Draws a wave height label at the current label pixel
	 */
	private void drawWaveLabel(Canvas canvas, Point pixelA, double Wave) {
		// %3.0f rounds to whole metres and pads to three characters, so 2.6 gives "  3 m" and 12.4
		// gives " 12 m", in the default locale. The text is drawn at the pixelA field, which the
		// callers set to the same point they pass.
		String mId = String.format("%3.0f", Wave) + " m";
		canvas.drawText(mId, this.pixelA.x, this.pixelA.y, textPaint);
	}


	private void fillQuad(GeoPoint vertexA, GeoPoint vertexB, GeoPoint vertexC,
			GeoPoint vertexD, double wave, Canvas canvas, Paint linePaint, MapView view) {
		// Four-vertex version of the same projection and fill.
		pixelA = projection.toPixels(vertexA, null);
		pixelB = projection.toPixels(vertexB, null);
		pixelC = projection.toPixels(vertexC, null);
		pixelD = projection.toPixels(vertexD, null);
		path.rewind();
		path.moveTo(pixelA.x, pixelA.y);
		path.lineTo(pixelB.x, pixelB.y);
		path.lineTo(pixelC.x, pixelC.y);
		path.lineTo(pixelD.x, pixelD.y);
		path.lineTo(pixelA.x, pixelA.y);
		path.close();
		canvas.drawPath(path, linePaint);
	}


	private void fillTriangle(GeoPoint vertexA, GeoPoint vertexB, GeoPoint vertexC,	double wave,
			Canvas canvas, Paint linePaint, MapView view) {

		// Three-vertex version. The path closes back to the first vertex before it is filled.
		pixelA = projection.toPixels(vertexA, null);
		pixelB = projection.toPixels(vertexB, null);
		pixelC = projection.toPixels(vertexC, null);

		path.rewind();
		path.moveTo(pixelA.x, pixelA.y);
		path.lineTo(pixelB.x, pixelB.y);
		path.lineTo(pixelC.x, pixelC.y);
		path.lineTo(pixelA.x, pixelA.y);
		path.close();
		canvas.drawPath(path, linePaint);

	}

	@Override
	public void draw(Canvas canvas, MapView view, boolean shadow) {
		// The shadow pass draws nothing, and all drawing happens in the normal pass.
		if (shadow) {
			return;
		}

		// check if GRIB overlay is activated in the preferences
		if(!prefs.getBoolean("display_grib", true)){
			return;
		}

		// check if this layer is activated in the preferences
		if(!prefs.getBoolean("display_wave_height", true)){
			return;
		}

		// true => satellite view, false => streets view
		if( prefs.getBoolean("satellite_view", false) ){
			// Colors are taken from the preference again on every frame, so switching the base map
			// changes the isolines and labels without building a new overlay.
			fillPaint.setARGB(alpha, 255, 255, 255);
			textPaint.setColor(Color.rgb(255, 255, 255));
		}
		else{
			fillPaint.setARGB(alpha, 0, 0, 0);
			textPaint.setColor(Color.rgb(0, 0, 0));
		}

		// The projection must be set before drawContours and the polygon helpers run, because they
		// all read this field.
		projection = view.getProjection();

		// With three or fewer samples, nothing is drawn.
		if( sampleCount > 2 ){

			// wave height levels, each filled in turn
			double[] wave = {0.5, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10.0};
			// Levels run from low to high, so each translucent fill lands on top of the lower
			// ones. previousWave is the gap to the next level: 0.5 for 0.5, 1 for the levels from
			// 1 to 9, and 0 for 10. It widens the early skip in drawContours.
			for (int i = 0; i <= 10; i++) {
				double previousWave = 0.0;
				if( i < 10 ){
					previousWave = wave[i + 1] - wave[i];
				}				
				drawContours( cols, rows, wave[i], previousWave, coords, waveHeights, canvas, view);
			}
			// labels at the minimal and the maximal wave heights
			if( showLabels ){
				// Smaller labels up to zoom 13 and larger ones beyond. Both sizes are multiplied
				// by the screen density.
				if( view.getZoomLevel() <= 13 ){
					textPaint.setTextSize(15.5f * density);				
				}
				else{
					textPaint.setTextSize(20.5f * density);											
				}			
				// Each label point is rebuilt from its E6 coordinates and projected into the
				// pixelA field, which drawWaveLabel reads.
				vertexA.setLatitude( minLatE6 / 1.0e6);
				vertexA.setLongitude( minLonE6 / 1.0e6);
				pixelA = projection.toPixels(vertexA, null);
				this.drawWaveLabel(canvas, pixelA, minWave);				
				vertexA.setLatitude( maxLatE6 / 1.0e6);
				vertexA.setLongitude( maxLonE6 / 1.0e6);
				pixelA = projection.toPixels(vertexA, null);
				this.drawWaveLabel(canvas, pixelA, maxWave);		
			}
		}		
	}	
}
