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

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Overlay that displays arrows representing the current.
 * 
 */
public class CurrentArrowOverlay extends Overlay {

	public static final String TAG = "CurrentArrowOverlay";


	public Context context;
	public int rowCount;
	public int gridRows;
	public Paint fillPaint;
	public Paint textPaint;
	public Projection projection;
	public Path arrowPath;
	public Point centerPixel;

	public int columnCount;

	public float[] uComponents;
	public float[] vComponents;
	public double[] data;
	public boolean hasData;

	public int minLatE6;
	public int minLonE6;
	public int maxLatE6;
	public int maxLonE6;
	public GeoPoint minPoint;
	public GeoPoint maxPoint;
	// size of the arrows in pixels
	public int arrowScale = 1000;
	public Point originPixel;
	public Point targetPixel;
	public GeoPoint topLeft;
	public GeoPoint bottomRight;
	public GeoPoint mapCenter;
	public int topLatE6;
	public int leftLonE6;
	public int bottomLatE6;
	public int rightLonE6;
	public GeoPoint gridPoint;
	public int gridLatE6;
	public int gridLonE6;

	public double latStep;
	public double lonStep;
	public boolean satelliteView;
	public boolean monochrome;
	
	public SharedPreferences prefs;

	// used when thinning out the grid
	public int maxPoints = 400;
	public int totalSteps;
	public int stride;
	public int latSteps;
	public int lonSteps;
	public double shaftLength;
	public double headSize;
	public double wingSize;
	public double shaftDx;
	public double shaftDy;
	public double wingOffsetX;
	public double wingOffsetY;
	public double wingOffsetX2;
	public double wingOffsetY2;
	public double tipOffsetX;
	public double tipOffsetY;

	public double speed;
	public double direction;

	public float arrowX1;
	public float arrowY1;
	public float arrowX2;
	public float arrowY2;
	public float arrowX3;
	public float arrowY3;


	public boolean debug = false;


	public CurrentArrowOverlay(Context context, int nx, int ny, float u[], float v[], double data[], int rowCount) {
		super(context);
		this.context = context;
		this.data = data;

		this.uComponents = u;
		this.vComponents = v;
		this.rowCount = rowCount;
		this.columnCount = nx;
		this.gridRows = ny;

		if (data.length >= 4) {
			hasData = true;

			// min and max are simply the first and second grid points as stored in data; draw
			// sizes arrows from their pixel distance.
			minLatE6 = (int) (data[1] * 1E6);
			minLonE6 = (int) (data[0] * 1E6);
			maxLatE6 = (int) (data[3] * 1E6);
			maxLonE6 = (int) (data[2] * 1E6);

			minPoint = new GeoPoint(minLatE6, minLonE6);
			maxPoint = new GeoPoint(maxLatE6, maxLonE6);
			originPixel = new Point();
			targetPixel = new Point();
			gridPoint = new GeoPoint(0,0);

			// data holds lon/lat pairs per grid point, row after row. So index 2*nx+1 is the
			// latitude one row down and index 2 is the longitude one column over. A 0.25° grid
			// gives steps of 250000 in E6 units.
			latStep = Math.abs(data[1 + 2 * nx] - data[1]) * 1E6;
			lonStep = Math.abs(data[2] - data[0]) * 1E6;
		} else {
			hasData = false;
		}


		prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		arrowPath = new Path();
		arrowPath.setFillType(Path.FillType.EVEN_ODD);
		fillPaint = new Paint();
		// Get a drawing configuration
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(1);
		// Preference 0 gives alpha 250 and 20 gives 200; anything above 100 clamps to fully
		// transparent.
		fillPaint.setAlpha(Math.max(0, (int)(250 - ((prefs.getInt("current_atlas_arrow_transparency", 0) * 2.5))))); // start with 250 and decrease by our preference number times 2.5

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

		// set text size dependent on screen resolution
		float scale = context.getResources().getDisplayMetrics().density;
		int texttSize =  (int) (20 * scale);
		textPaint.setTextSize(texttSize);

		monochrome = prefs.getBoolean("monochrome_windbarbs", false);
		satelliteView = prefs.getBoolean("satellite_view", false);


		if (monochrome) {
			if (satelliteView) {
				textPaint.setColor(Color.rgb(255, 255, 255));
			} else { 
				textPaint.setColor(Color.rgb(0, 0, 0));
			}
		}

	}

	/**
	 * draw an arrow starting at the point specified.
	 */
	public final void drawArrow(GeoPoint courant, double uCurrent, double vCurrent, Canvas canvas, MapView osmv, boolean shadow, Context context){
		// the projection translates from geoPoints to pixels
		centerPixel = projection.toPixels(courant, null);

		speed = Math.sqrt(uCurrent * uCurrent + vCurrent * vCurrent);

		direction = 0;
		if (uCurrent >= 0 && vCurrent >= 0) {
			// Compass bearing of the flow, with u east and v north: 0 is north, clockwise,
			// truncated to whole degrees. u=1, v=-1 gives 180-45=135; u=-1, v=1 gives 360-45=315.
			// A zero vector yields NaN, which the int cast turns into 0.
			direction = (int) (180 * Math.atan(uCurrent / (vCurrent)) / Math.PI);
		} else if (uCurrent >= 0 && vCurrent < 0) {
			direction = (int) (180 + 180 * Math.atan(uCurrent / (vCurrent)) / Math.PI);
		} else if (uCurrent <= 0 && vCurrent < 0) {
			direction = (int) (180 + 180 * Math.atan(uCurrent / (vCurrent)) / Math.PI);
		} else if (uCurrent <= 0 && vCurrent >= 0) {
			direction = (int)(360 + 180 * Math.atan(uCurrent / (vCurrent)) / Math.PI);
		}
		if (debug) Log.v(TAG, "curdir: " + direction + "/ curspeed: " + speed * 1.94384449);

		setColorForSpeed(speed, fillPaint);

		
		arrowScale = 160;
		double factor = 1;
		// The shaft grows with speed up to 1 m/s, then stays at 160/3, about 53 px; 0.5 m/s gives
		// about 27 px.
		shaftLength = (Math.min(speed, factor) * arrowScale / 3);
		shaftDx = (float) (shaftLength  * Math.sin(Math.toRadians(direction)));
        shaftDy  = (float) (shaftLength  * Math.cos(Math.toRadians(direction)));
        headSize = arrowScale / 10.0;
        wingSize = headSize / 3;
        
        // Left wing (90° rotation):
        wingOffsetX = wingSize * Math.sin(Math.toRadians(direction + 90));
        wingOffsetY = wingSize * Math.cos(Math.toRadians(direction + 90));
        arrowX1 = (float) (centerPixel.x + wingOffsetX);
        arrowY1 = (float)(centerPixel.y - wingOffsetY);

        // Right wing (-90° rotation)
        wingOffsetX2 = wingSize * Math.sin(Math.toRadians(direction - 90));
        wingOffsetY2 = wingSize * Math.cos(Math.toRadians(direction - 90));
        arrowX2 = (float)(centerPixel.x + wingOffsetX2);
        arrowY2 = (float)(centerPixel.y - wingOffsetY2);

        // Fill the shaft:
        arrowPath.rewind(); // keeps inner allocations
        // The shaft is a quad 2*wingSize (about 11 px) wide, made from the base wing points moved
        // by the shaft vector.
        arrowPath.moveTo(arrowX1, arrowY1);
        arrowPath.lineTo(arrowX2, arrowY2);
        arrowPath.lineTo((float)(arrowX2 + shaftDx), (float)(arrowY2 - shaftDy));
        arrowPath.lineTo((float)(arrowX1 + shaftDx), (float)(arrowY1 - shaftDy));
        arrowPath.close();
        canvas.drawPath(arrowPath, fillPaint);
        
        
        // Left head wing (90° rotation)
        wingOffsetX = headSize * Math.sin(Math.toRadians(direction + 90));
        wingOffsetY = headSize * Math.cos(Math.toRadians(direction + 90));
        arrowX1 = (float) (centerPixel.x + wingOffsetX + shaftDx);
        arrowY1 = (float) (centerPixel.y - wingOffsetY - shaftDy);

        // Right head wing (-90° rotation)
        wingOffsetX2 = headSize * Math.sin(Math.toRadians(direction - 90));
        wingOffsetY2 = headSize * Math.cos(Math.toRadians(direction - 90));
        arrowX2 = (float) (centerPixel.x + wingOffsetX2 + shaftDx);
        arrowY2 = (float) (centerPixel.y - wingOffsetY2 - shaftDy);

        // Tip of the arrow head:
        tipOffsetX = headSize * Math.sin(Math.toRadians(direction));
        tipOffsetY = headSize * Math.cos(Math.toRadians(direction));
        arrowX3 = (float) (centerPixel.x + tipOffsetX + shaftDx);
        arrowY3 = (float) (centerPixel.y - tipOffsetY - shaftDy);
        
        // Draw filled triangle as arrow head using a path
        arrowPath.rewind(); // keeps inner allocations
        arrowPath.moveTo(arrowX1, arrowY1);
        arrowPath.lineTo(arrowX2, arrowY2);
        arrowPath.lineTo(arrowX3, arrowY3);
        arrowPath.close();
        canvas.drawPath(arrowPath, fillPaint);

		// display current speed in knots next to the arrow
		if (osmv.getZoomLevel() > 12 && prefs.getBoolean("show_current_speed_at_high_zoom", false) ) {
			// Arrows pointing to the southern half run downward, so the label baseline sits on the
			// point; otherwise it moves 22 px down, away from the arrow.
			if (direction > 90 && direction < 270) {

				// 1.94384449 converts m/s to knots; "%,.1f" uses the default locale's grouping and
				// decimal sign.
				canvas.drawText(String.format("%,." + 1 + "f", speed * 1.94384449), centerPixel.x-22, centerPixel.y, textPaint);
				if (debug) {
					canvas.drawText(String.format("%,." + 3 + "f", uCurrent), centerPixel.x-22, centerPixel.y + 25, textPaint);
					canvas.drawText(String.format("%,." + 3 + "f", vCurrent), centerPixel.x-22, centerPixel.y + 50, textPaint);
					if (osmv.getZoomLevel() > 13) {
						canvas.drawText(String.format("%,." + 3 + "f", courant.getLatitudeE6()), centerPixel.x-22, centerPixel.y + 75, textPaint);
						canvas.drawText(String.format("%,." + 3 + "f", courant.getLongitudeE6()), centerPixel.x-22, centerPixel.y + 100, textPaint);	
					}
				}
			} else {
				canvas.drawText(String.format("%,." + 1 + "f", speed * 1.94384449), centerPixel.x-22, centerPixel.y + 22, textPaint);			
				if (debug) {
					canvas.drawText(String.format("%,." + 3 + "f", uCurrent), centerPixel.x-22, centerPixel.y + 47, textPaint);
					canvas.drawText(String.format("%,." + 3 + "f", vCurrent), centerPixel.x-22, centerPixel.y + 72, textPaint);
					if (osmv.getZoomLevel() > 13) {
						canvas.drawText(String.format("%,." + 3 + "f", courant.getLatitudeE6()), centerPixel.x-22, centerPixel.y + 97, textPaint);
						canvas.drawText(String.format("%,." + 3 + "f", courant.getLongitudeE6()), centerPixel.x-22, centerPixel.y + 122, textPaint);	
					}
				}
			}
		}


	}
	

	/**
	 * Set the color depending on current speed.
	 * 
	 * @param currentSpeed speed of the current in m/s
	 * @param fillPaint paint that receives the tri-color and transparency
	 */
	public final void setColorForSpeed(double currentSpeed, Paint fillPaint) {
		
		//speed converted to knots
		int col = (int)Math.min(1020, Math.floor(currentSpeed * 3600 / 1852 * 1020 / 5));
		
		int red = 0;
		int green = 0;
		int blue = 0;
		
		// col is knots times 204, capped at 1020, so 5 knots and above is full red. Each 1.25
		// knots moves one segment: blue, cyan, green, yellow, red. 1 m/s is 1.94 knots, col 396,
		// giving blue 114 with full green.
		if (col >= 0 && col < 255) {
			red = 0;
			green = col;
			blue = 255;
		}
		
		if (col >= 255 && col < 510) {
			red = 0;
			green = 255;
			blue = 510 - col;
		}
		
		if (col >= 510 && col < 765) {
			red = col - 510;
			green = 255;
			blue = 0;
		}
		
		if (col >= 765 && col <= 1020) {
			red = 255;
			green = 1020 - col;
			blue = 0;
		}
		
		// Color.rgb is opaque and setColor replaces the alpha too, so transparency must be
		// reapplied after it; the default of 20 here gives alpha 200.
		fillPaint.setColor(Color.rgb(red, green, blue)); // red + green + blue

		// set transparency
		fillPaint.setAlpha(Math.max(0, (int)(250 - ((prefs.getInt("current_atlas_arrow_transparency", 20) * 2.5))))); // start with 250 and decrease by our preference number times 2.5
		
	}
	

	@Override
	public void draw(Canvas canvas, MapView osmv, boolean shadow) {

		if (shadow) {
			// Ignore "shadow" draw pass
			return;
		}

		if (!hasData) {
			return;
		}

		if (!(prefs.getBoolean("display_grib", true))) {
			return;
		}
		
		if (!(prefs.getBoolean("display_current", true))) {
			return;
		}

		if (prefs.getBoolean("satellite_view", false)) {
			textPaint.setColor(Color.rgb(255, 255, 255));
		} else {
			textPaint.setColor(Color.rgb(0, 0, 0));
		}

		if (prefs.getBoolean("monochrome_windbarbs", false)) {
			if (prefs.getBoolean("satellite_view", false)) {
				textPaint.setColor(Color.rgb(255, 255, 255));
			} else { 
				textPaint.setColor(Color.rgb(0, 0, 0));
			}		
		}

		projection = osmv.getProjection();

		// we get the pixel distance between the first two grid points and use this for the
		// calculation of the arrow scaling
		if (rowCount > 2) {
			
			

			// get the pixels for min and max point
			originPixel = projection.toPixels(minPoint, null);
			targetPixel = projection.toPixels(maxPoint, null);

			// Pixel width between the first two grid points, clamped to 50..150. If they share a
			// pixel column, the vertical distance is used, held only to the 50 minimum.
			arrowScale = Math.abs(targetPixel.x - originPixel.x);

			if (arrowScale == 0) {
				// most likely viewing data next to some pole
				arrowScale = Math.max(50, Math.abs(targetPixel.y - originPixel.y));
			} else if (arrowScale < 50) {
				// arrow scale can't be lower than 50
				arrowScale = 50;
			} else if (arrowScale > 150) {
				// arrow scale can't be higher than 150
				arrowScale = 150;
			}

			// variables for map size and center
			topLeft = (GeoPoint) projection.fromPixels(0, 0);
			bottomRight = (GeoPoint) projection.fromPixels(osmv.getWidth() - 1, osmv.getHeight() - 1);
			mapCenter = (GeoPoint) osmv.getMapCenter();

			// we have the problem at 180°E/W, that only for values leftLon > 0 the available values are between
			// 0 and 360. Therefore we have to correct for this. The best would be to have both leftLon and rightLon
			// on the same side, < 0 or > 0 respectively

			// To display the complete map at the 180° longitude, we have to change the eastern longitude to >180. 
			if (mapCenter.getLongitudeE6() < 0 && Math.abs(topLeft.getLongitudeE6() + 180000000) < 1000000) {
				// mirror the bottomRight longitude around the map center to get the topLeft longitude
				topLeft.setLongitude(2 * (180 + mapCenter.getLongitude()) - bottomRight.getLongitude() );
			} 
			if (mapCenter.getLongitudeE6() > 0 && Math.abs(bottomRight.getLongitudeE6() - 180000000) < 1000000) {
				// mirror the topLeft longitude around the map center to get the bottomRight longitude
				bottomRight.setLongitude(2 * (-180 + mapCenter.getLongitude()) - topLeft.getLongitude() );
			} 


			topLatE6 = topLeft.getLatitudeE6();
			leftLonE6 = topLeft.getLongitudeE6();
			bottomLatE6 = bottomRight.getLatitudeE6();
			rightLonE6 = bottomRight.getLongitudeE6();

			// Example: centre 179, left edge 170, right edge pinned near 180. The line above makes
			// the right edge 2*(-180+179)-170 = -172, and this adds 360 to give 188, a window
			// symmetric about 179.
			if (leftLonE6 > 0 && rightLonE6 < 0) {
				rightLonE6 = rightLonE6 + 360000000;
			}

			// Step counts across the view, taken after the right edge is moved past 180.
			latSteps = (int) (Math.abs(topLatE6 - bottomLatE6) / latStep );
			lonSteps = (int) (Math.abs(leftLonE6 - rightLonE6) / lonStep );

			totalSteps = latSteps * lonSteps;

			// If there are many relevant grid points, i.e. on a low zoom-level, we plot fewer points
			stride = (int)(1+Math.sqrt(Math.min(rowCount, totalSteps) / maxPoints));

			// stride is 1 + sqrt(min(rowCount, totalSteps)/400) with integer division. Under 400
			// points it is 1, 400 to 1599 gives 2, and 1600 gives 3. Arrows go on every stride-th
			// row and column, so the scale grows with it.
			arrowScale = arrowScale * stride;
			
			// the grid is stored in one array, so the index is row * columnCount + column
			for (int s = 0; s < gridRows; s+=stride) {
				// Every stride-th row and column is visited, up to the last ones.
				for (int t = 0; t < columnCount; t+=stride) {


					int gridRef = s * columnCount + t;

					gridLatE6 = (int) (data[1 + 2 * gridRef] * 1E6);
					gridLonE6 = (int) (data[2 * gridRef] * 1E6);

					// correct gridLonE6
					if (gridLonE6 > 180000000) gridLonE6 = gridLonE6 - 360000000;

					// Grids in 0..360 are folded to -180..180 above, so 185 becomes -175 for the
					// projection. gridPoint is one shared instance, refilled per grid point and
					// turned into pixels at once by drawArrow.
					gridPoint.setLatitude(gridLatE6/1E6);
					gridPoint.setLongitude(gridLonE6/1E6);

					
					// Only for the range test below: when the window reaches past 180, western
					// points are shifted by 360, so -175 becomes 185 and falls inside a 170..188
					// window.
					if (rightLonE6 >= 180000000 && gridLonE6 < 0) {
						gridLonE6 = gridLonE6 + 360000000;
					}

					speed = Math.sqrt(uComponents[s * columnCount + t] * uComponents[s * columnCount + t] + vComponents[s * columnCount + t] * vComponents[s * columnCount + t]);

					// check if the point lies within the displayed latitudes and longitudes
					if (gridLatE6 >= bottomLatE6 && gridLatE6 <= topLatE6) {
						if (gridLonE6 >= leftLonE6 && gridLonE6 <= rightLonE6) {
							// Components of 1000 or more, and speeds of 0.1 knot (about 0.05 m/s)
							// or less, are not drawn.
							if (uComponents[s * columnCount + t] < 1000.0f && vComponents[s * columnCount + t] < 1000.0f &&
									speed * 1.94384449 > 0.1) {
								drawArrow(gridPoint, uComponents[s * columnCount + t], vComponents[s * columnCount + t], canvas, osmv, shadow, context);
							}
						}
					}

				}

			}
		}
	}
}
