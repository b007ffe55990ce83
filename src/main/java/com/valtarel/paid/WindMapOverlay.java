/*
 * Draws wind speed as translucent filled contour bands over an osmdroid map, from a regular grid
 * of longitude/latitude pairs and matching speeds given to the constructor. The constructor stores
 * the arrays, builds the paints and reusable geometry, derives the grid step and finds the lowest
 * and highest speeds with their positions. On each frame draw() refreshes colours from
 * preferences, takes the map projection and calls drawWindGrid once per level from 0 upward. Each
 * call sets the fill colour with speedColor, walks the visible grid cells, interpolates where the
 * level crosses each cell side, and fills the part at or above the level with the triangle, quad,
 * five- or six-point helpers. Since every layer is semi-transparent and painted over the lower
 * ones, stronger wind collects more overlapping fills. All helpers share the projection field and
 * the scratch corner, pixel and path fields, so they depend on draw() having set the projection
 * first and must not run concurrently.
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
 * Map overlay that draws wind speed as filled contour areas,
 * one level every 5 knots.
 */

public class WindMapOverlay extends Overlay {


    public Logger log = Logger.getLogger(WindMapOverlay.class);
    public static final String	LOG_TAG = "WindMapOverlay";

    /**
     * Read once in the constructor and again on every draw() call, so a change to the
     * satellite_view preference shows up at the next redraw.
     */
    public SharedPreferences prefs; 
    public boolean satelliteView;        // user preference: satellite background
    /**
     * Point k of the grid uses index 2k for longitude and 2k+1 for latitude; points run row by row
     * with columnCount points per row, so point (r, c) starts at 2·(r·columnCount + c).
     */
    public double coordinates[];         // longitude/latitude pairs
    /**
     * Indexed r·columnCount + c, in the same point order as coordinates; drawWindGrid skips any
     * cell with a corner above 500, and the maximum search ignores values of 500 or more.
     */
    public double speeds[];              // wind speeds, one per grid point
    /**
     * Nothing is drawn unless this exceeds 2, and drawWindGrid uses it to cap the cell estimate
     * that sets the sampling step.
     */
    public int dataCount;                // number of data points
    public int columnCount;
    public int rowCount;
    /**
     * Replaced from the MapView at the start of every draw(); every drawing helper converts
     * GeoPoints through it, so it is null until the first draw() call.
     */
    public Projection projection;
    /**
     * Divisor in drawWindGrid's step formula; a larger value keeps more grid points and draws
     * finer, more numerous cells.
     */
    public int gridCellSize = 600;       // target number of cells to draw
    public Paint edgePaint;
    public Paint fillPaint;
    public Paint textPaint;              // labels
    public float displayDensity;
    /**
     * Low alpha (0x28 out of 0xFF) lets the layers of successive levels overlap, so stronger wind
     * shows through several stacked fills.
     */
    public int fillAlpha;                // transparency
    public int lineAlpha;
    /**
     * Recomputed from the projection in each drawWindGrid call, adjusted near the date line, and
     * used to discard cells outside the view.
     */
    public GeoPoint topLeft;
    public GeoPoint bottomRight;
    public GeoPoint mapCenter;
    /**
     * One Path reused by every polygon helper; each helper rewinds it before adding vertices.
     */
    public Path path;                    // drawing paths
    /**
     * Scratch corners rewritten for every cell, so their contents only mean something between the
     * set calls and the helper call that follows them.
     */
    public GeoPoint cornerA, cornerB, cornerC, cornerD, cornerE, cornerF;
    /**
     * Each helper replaces these with the Points returned by projection.toPixels; drawSpeedLabel
     * reads pixelU as set just before it runs.
     */
    public Point pixelU, pixelV, pixelW, pixelX, pixelY, pixelZ;
    /**
     * Written by speedColor and kept between calls, so a value that matches none of its ranges
     * leaves the previous colour in place.
     */
    public int red, green, blue;         // interpolated color
    public boolean drawEdges = false;    // draw contour edges
    public boolean showLabels = false;   // draw min/max speed labels
    public double minSpeed, maxSpeed;    // lowest/highest wind speed values, in m/s
    public int minSpeedLatE6, minSpeedLonE6;    // location of the lowest wind speed 
    public int maxSpeedLatE6, maxSpeedLonE6;    // location of the highest wind speed 
    /**
     * Computed once in the constructor from the first two points and the first point of the second
     * row, then used only to estimate how many cells fit in the view.
     */
    public double latStepE6, lonStepE6;  // grid step, in degrees * 1E6
    


    // Constructor
    public WindMapOverlay(final Context ctx, final int columns, final int rows, final double windSpeedM[], final double coord[], final int count) {
        super(ctx);

        // An out-of-range index in the arrays below ends the constructor early through the catch;
        // fields set before that point keep their values and the rest keep their defaults.
        try{
            coordinates = coord;
            speeds = windSpeedM;
            dataCount = count;
            columnCount = columns;
            rowCount = rows;
            
            // Preferences
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    
            // Satellite background selected?
            satelliteView = prefs.getBoolean("satellite_view", false);
            
            // Used in draw() to scale label text so it keeps the same physical size on screens of
            // different density.
            displayDensity = ctx.getResources().getDisplayMetrics().density;
    
            edgePaint = new Paint();
            edgePaint.setAntiAlias(true);
            edgePaint.setStyle(Paint.Style.FILL);
            edgePaint.setStrokeWidth(1); 
    
            lineAlpha = 0xFF;
            // Initial edge and text colours contrast with the background; draw() sets them again
            // from the preference on each call, so these values only matter until the first draw.
            if (satelliteView == true) {
                edgePaint.setARGB(lineAlpha,255,255,255);		// white edges for satellite images 
            } else {
                edgePaint.setARGB(lineAlpha,0,0,0);			    // black edges for sea charts
            }
    
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeWidth(1);
    
            fillAlpha = 0x28;									// wind area transparency
    
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeWidth(4);
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (satelliteView == true) {
                textPaint.setColor(Color.rgb(255, 255, 255));	// white labels for satellite images 
            } else { 
                textPaint.setColor(Color.rgb(0, 0, 0));			// black labels for sea charts 
            }
           
            // The EVEN_ODD fill rule applies to every polygon drawn through this shared path.
            path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            cornerA = new GeoPoint(0,0);         // reusable polygon corners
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
            


            // Calculate the step latitude and longitude used as a grid in the contour plot
            final int secondRowLatIdx = columnCount * 2 + 1;			// column 0, second row latitude
            // Example: with columnCount 4, secondRowLatIdx is 9, the latitude of point 4, which
            // begins the second row; latitudes 45.25 and 45.0 give latStepE6 = 250000. This needs
            // at least two full rows in coordinates.
            latStepE6 = Math.abs(coordinates[secondRowLatIdx] - coordinates[1]) * 1E6;
            // The longitude step comes from the first two points of row 0, so it needs at least
            // two columns.
            lonStepE6 = Math.abs(coordinates[2] - coordinates[0]) * 1E6;

            // Look for the maximum and minimum wind speed values
            minSpeed = maxSpeed = speeds[0];
            // Indexes of the extremes start at point 0, so if no later value beats speeds[0] the
            // label falls on the first grid point.
            int minLatLonIndex = 0;
            int maxLatLonIndex = 0;
            // Strict comparisons keep the first occurrence when an extreme value appears more than
            // once; an empty speeds array already throws at speeds[0] and lands in the catch.
            for (int i=0; i<speeds.length; i++) {
                double s = speeds[i];
                if (s < minSpeed) {
                    minSpeed = s;
                    minLatLonIndex = i;
                }
                if ((s > maxSpeed) && (s < 500)) {							// ignore invalid values
                    maxSpeed = s;
                    maxLatLonIndex = i;
                }
            }

            // Speed index i maps to coordinate index 2i for longitude and 2i+1 for latitude; for i
            // = 5 that is coordinates[10] and coordinates[11]. The (int) cast truncates toward
            // zero.
            final int minSpeedIndex = minLatLonIndex * 2;
            minSpeedLatE6 = (int)(coordinates[minSpeedIndex+1] * 1E6);	
            minSpeedLonE6 = (int)(coordinates[minSpeedIndex] * 1E6);	
            
            final int maxSpeedIndex = maxLatLonIndex * 2;
            maxSpeedLatE6 = (int)(coordinates[maxSpeedIndex+1] * 1E6);	
            maxSpeedLonE6 = (int)(coordinates[maxSpeedIndex] * 1E6);	
            
        } catch (ArrayIndexOutOfBoundsException npx) {
            // Logged to both the Android log and log4j; the overlay is still created with whatever
            // fields were set before the failure.
            Log.e(LOG_TAG,"ArrayIndexOutOfBoundsException: " + npx.getMessage(), npx);  
            log.error(LOG_TAG + " " + npx.getMessage());     
        }
    }

    
    // Set the paint color for the given speed (m/s, scaled as knots): blue, cyan, green, yellow, red
    private void speedColor(double s, Paint paint) {

        // Converts m/s to knots (times 3600/1852), then scales so 35 knots maps to 0x03FC (1020),
        // capped there. Example: s = 5 m/s is 9.72 knots, times 1020/35 gives 283.2, so v = 283; s
        // = 10 m/s is 19.44 knots and gives v = 566.
        int v = (int)Math.min(0x03FC , Math.floor(1.0*s * 3600/1852 * 0x03FC/35));
                
        // Four bands of 255 each, with borders at about 8.75, 17.5 and 26.25 knots: v = 283 falls
        // in the second band (green 255, blue min(200, 227) = 200), v = 566 in the third (red 56,
        // green 255, blue 0). A negative s gives a negative v and matches no band.
        if ((v>=0x0000) && (v<0x00FF)) {
            red = 0;
            green = v;
            blue = 200;
        } else if ((v>=0x00FF) && (v<0x01FE)) {
            red = 0;
            green = 0x00FF;
            // Blue stays at 200 until v passes 310, then fades down to 1 at the top of this band.
            blue = Math.min(200, 0x01FE - v);
        } else if ((v>=0x01FE) && (v<0x02FD)) {
            red = v-0x01FE;
            green = 0x00FF;
            blue = 0;
        } else if ((v>=0x02FD) && (v<=0x03FC)) {
            red = 0x00FF;
            green = 0x03FC-v;
            blue = 0;
        } 
        
        // Alpha is always fillAlpha, so every level is painted equally translucent whatever its
        // colour.
        paint.setARGB(fillAlpha,red,green,blue);
       
    }

 
    // Draw a six-point polygon for the contour plot
    private void drawSixPointPolygon(GeoPoint u, GeoPoint v, GeoPoint w, GeoPoint x, GeoPoint y, GeoPoint z, double mapScale, 
            Canvas canvas, Paint paint, MapView mapView) {

        // Corners become screen pixels through the current projection, and the path visits them in
        // the order given, so callers pass them in boundary order to get a simple outline.
        pixelU = projection.toPixels(u, null);
        pixelV = projection.toPixels(v, null);
        pixelW = projection.toPixels(w, null);
        pixelX = projection.toPixels(x, null);
        pixelY = projection.toPixels(y, null);
        pixelZ = projection.toPixels(z, null);
        
        // rewind drops the previous polygon but keeps the path's storage for reuse.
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
 
    
    // Draw a simple segment 
    private void drawSegment(GeoPoint u, GeoPoint v, double mapScale, 
            Canvas canvas, Paint paint, MapView mapView) {

        // Draws a straight line between two projected points; drawWindGrid uses it with edgePaint
        // along the contour between the two crossing points of a cell.
        pixelU = projection.toPixels(u, null);
        pixelV = projection.toPixels(v, null);
        
        canvas.drawLine(pixelU.x, pixelU.y, pixelV.x, pixelV.y, paint);
        
    }
 
    
    // Draw a five-point polygon for the contour plot
    private void drawFivePointPolygon(GeoPoint u, GeoPoint v, GeoPoint w, GeoPoint x, GeoPoint y, 
            double mapScale, Canvas canvas, Paint paint, MapView mapView) {

        // Used when the contour cuts off one corner of a cell and the larger, five-cornered
        // remainder is the part to fill.
        pixelU = projection.toPixels(u, null);
        pixelV = projection.toPixels(v, null);
        pixelW = projection.toPixels(w, null);
        pixelX = projection.toPixels(x, null);
        pixelY = projection.toPixels(y, null);
        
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

 
    // Display the value at the current pixel position
    private void drawSpeedLabel(Canvas canvas, Point point, double speed) {
        
      // One decimal place, so 12.345 becomes "12.3"; String.format uses the default locale, so the
      // decimal separator follows the device setting.
      final String s = String.format("%3.1f", speed);
      // Text is centred horizontally on the pixelU field, which draw() sets to the label's
      // projected position just before each call and also passes as point.
      canvas.drawText(s, pixelU.x, pixelU.y, textPaint);
      
    }

    
    // Draw a four-point polygon
    private void drawQuad(GeoPoint u, GeoPoint v, GeoPoint w, GeoPoint x, double mapScale, 
            Canvas canvas, Paint paint, MapView mapView) {

        // Four corners in boundary order; drawWindGrid uses it for whole cells and for cells cut
        // straight across between two opposite sides.
        pixelU = projection.toPixels(u, null);
        pixelV = projection.toPixels(v, null);
        pixelW = projection.toPixels(w, null);
        pixelX = projection.toPixels(x, null);
        
        // Build path
        path.rewind();
        path.moveTo(pixelU.x, pixelU.y);
        path.lineTo(pixelV.x, pixelV.y);
        path.lineTo(pixelW.x, pixelW.y);
        path.lineTo(pixelX.x, pixelX.y);
        path.lineTo(pixelU.x, pixelU.y);
        path.close();
        canvas.drawPath(path, paint);	
		
    }

    
    // Draw a triangle
    private void drawTriangle(GeoPoint u, GeoPoint v, GeoPoint w, double mapScale, 
            Canvas canvas, Paint paint, MapView mapView) {

        // Used for a single corner cut off by the contour, and in pairs for saddle cells where the
        // two higher corners are separate.
        pixelU = projection.toPixels(u, null);
        pixelV = projection.toPixels(v, null);
        pixelW = projection.toPixels(w, null);
        
        // Build path
        path.rewind();
        path.moveTo(pixelU.x, pixelU.y);
        path.lineTo(pixelV.x, pixelV.y);
        path.lineTo(pixelW.x, pixelW.y);
        path.lineTo(pixelU.x, pixelU.y);
        path.close();
        canvas.drawPath(path, paint);	
        
    }

    
    // Fill the grid area where the wind speed is above the given level
    public final void drawWindGrid(final int col, final int row, final double windSpeed, final double maxValue, 
            final double coordinates[], final double speeds[], final Canvas canvas, final MapView mapView) {

        // The whole level uses one colour, chosen from the level's own speed rather than from each
        // cell's values.
        speedColor(windSpeed, fillPaint);
       
        // Projection area, as geographic coordinates
        topLeft = (GeoPoint)projection.fromPixels(0, 0);
        // Corners of the visible view; the bottom-right one comes from the last pixel row and
        // column.
        bottomRight = (GeoPoint)projection.fromPixels(mapView.getWidth()-1, mapView.getHeight()-1);

        // Look for the map center
        mapCenter = (GeoPoint)mapView.getMapCenter();

        // Limit the projection area inside the -180/+180 degrees border 
        if ((mapCenter.getLongitudeE6() < 0) && (Math.abs(topLeft.getLongitudeE6() + 180E6) < 1E6)) {
            // Example: a centre at −170° and a right edge at −150° give 2·(−170) + 360 − (−150) =
            // 170, the right edge mirrored about the centre and wrapped across 180°, in place of a
            // left edge within 1° of −180°.
            topLeft.setLongitude((2 * mapCenter.getLongitude()) + 360 - bottomRight.getLongitude());
        }
        if ((mapCenter.getLongitudeE6() > 0) && (Math.abs(bottomRight.getLongitudeE6() - 180E6) < 1E6)) {
            // Mirror case: a centre at 170° and a left edge at 150° give 340 − 360 − 150 = −170
            // for the right edge.
            bottomRight.setLongitude((2 * mapCenter.getLongitude()) - 360 - topLeft.getLongitude());
        }
        
        // Estimate how many cells are within the map area
        final int cellCount = (int)(Math.abs(topLeft.getLatitudeE6() - bottomRight.getLatitudeE6()) / latStepE6)
                * (int)(Math.abs(topLeft.getLongitudeE6() - bottomRight.getLongitudeE6()) / lonStepE6);

        // Right edge longitude, continued past 180 degrees when the map crosses the date line
        final int rightLonE6 = (topLeft.getLongitudeE6() > 0 && bottomRight.getLongitudeE6() < 0)
                ? bottomRight.getLongitudeE6() + 360000000 : bottomRight.getLongitudeE6();

        // Level slightly below the requested speed, so grid values never fall exactly on it
        final double level = windSpeed - 3.1415926535897933e-06;

        // Skip grid points so that about gridCellSize cells are processed
        final int step = (int)(Math.sqrt(Math.min(dataCount, cellCount) / gridCellSize) + 1.0);
        
        // cellCount above divides the view's span by the grid step on each axis, and step thins
        // the grid to about gridCellSize cells: a 10° by 20° view over a 0.25° grid gives 40 × 80
        // = 3200 cells; with more data points than that, 3200 / 600 is 5 by integer division, and
        // sqrt(5) + 1 truncates to 3. Under 600 cells the quotient is 0 and step is 1.
        int lat1E6, lon1E6, lat2E6, lon2E6;
        int crossLat1 = 0, crossLat2 = 0, crossLat3 = 0, crossLat4 = 0;
        int crossLon1 = 0, crossLon2 = 0, crossLon3 = 0, crossLon4 = 0;
        
        // Look successively for each rectangle corner
        for (int r=0; r<row-step; r+=step) {
            // r + step and c + step stay below row and col, so all four corner indices stay inside
            // the grid; if step is not smaller than row or col, no cell is visited.
            for (int c=0; c<col-step; c+=step) {
                        
                // An index out of range in any cell ends the whole level through the catch below.
                try {
                    // Get array indexes for coordinates
                    lon1E6 = (int)(coordinates[c*2] * 1E6);                         // column c longitude
                    // Longitudes come from row 0 and latitudes from column 0, so this relies on a
                    // regular grid where every row shares row 0's longitudes and every column
                    // shares column 0's latitudes.
                    lon2E6 = (int)(coordinates[(c+step)*2] * 1E6);                  // column c+step longitude
                    lat1E6 = (int)(coordinates[r*2*col+1] * 1E6);                   // row r latitude
                    lat2E6 = (int)(coordinates[(r+step)*2*col+1] * 1E6);            // row r+step latitude
                    
                    // Keeps cells overlapping the view plus a 1° margin (1E6 in E6 units); the
                    // tests take lat2 and lon2 as the larger bounds, so they rely on latitude
                    // rising with row and longitude with column.
                    if (lat2E6 < (bottomRight.getLatitudeE6() - 1E6)) continue;     // cell below bottom?  
                    if (lat1E6 > (topLeft.getLatitudeE6() + 1E6)) continue;         // cell above top? 
                    if (lon2E6 < (topLeft.getLongitudeE6() - 1E6)) continue;  
                    // rightLonE6 continues past 180° when the view crosses it: with a left edge at
                    // 170° and a right edge at −150°, it is 210E6, so a cell at 200° still passes.
                    if (lon1E6 > (rightLonE6 + 1E6)) continue;  
                    
                    // Both longitudes beyond 180 degrees: shift them back by 360
                    if ((lon1E6 >= 180E6) && (lon2E6 >= 180E6)) {
                        // A cell at 190° to 190.5° becomes −170° to −169.5° before projection; a
                        // cell with only one longitude past 180° is not shifted.
                        lon1E6 = lon1E6 - 360000000;
                        lon2E6 = lon2E6 - 360000000;
                    }
                    
                    final double x1 = lon1E6;
                    final double y1 = lat1E6;
                    // Corner layout: u2 at (y1, x1), u1 at (y1, x2), u3 at (y2, x1), u0 at (y2,
                    // x2); the branches below work on the sides row r (y1), row r+step (y2),
                    // column c (x1) and column c+step (x2).
                    final double u2 = speeds[r*col + c];                         // speed at row r, column c
                    final double x2 = lon2E6;
                    final double y2 = lat2E6;
                    final double u1 = speeds[r*col + (c+step)];                  // speed at row r, column c+step
                    final double u3 = speeds[(r+step)*col + c];                  // speed at row r+step, column c
                    final double u0 = speeds[(r+step)*col + (c+step)];           // speed at row r+step, column c+step

                    // Do nothing if all corners are more than one step below the level, or if any value is invalid
                    if( ((u2 - level) + maxValue < 0) && ((u1 - level) + maxValue < 0) && ((u3 - level) + maxValue < 0) && 
                            ((u0 - level) + maxValue < 0) || (u2 > 500) || (u1 > 500) || (u3 > 500) || (u0 > 500)) continue;
            
                    // The test above skips a cell when every corner lies below level − maxValue,
                    // or any corner exceeds 500: with a level near 10 and maxValue 2.5, corners
                    // all under 7.5 are skipped. border counts row sides where the column c end is
                    // the higher one; border2 counts column sides where the row r+step end is
                    // higher.
                    int border = 0, border2 = 0;                // number of crossings where the speed decreases along the side
                    // left, right, bottom and top mark crossings on row r+step, row r, column c
                    // and column c+step respectively.
                    boolean left = false;						
                    boolean right = false;					
                    boolean bottom = false;						
                    boolean top = false;						
                    
                    // Process row r+step
                    if (((u3 - level) * (u0 - level)) > 0) {			// both on the same side of the level
                        // No crossing on row r+step; border starts at 0.
                        border = 0;
                    } else {
                        // Intersects lines ui-vj
                        crossLon1 = (int)((x1 - x2) / (u3 - u0) * (level - u0) + x2);
                        // crossLon1 is linear interpolation along row r+step: with x1 = 10E6, x2 =
                        // 11E6, u3 = 6, u0 = 2 and level 4, it is (−1E6 / 4)·2 + 11E6 = 10.5E6.
                        // Both branches mark the side crossed; border is 1 only when the column c
                        // end is higher.
                        if (u3 > u0) {
                            border = 1;
                            left = true;
                            crossLat1 = lat2E6;
                        } else {
                            border = 0; 
                            left = true;
                            crossLat1 = lat2E6;
                        }
                    }
                    
                    // Process row r
                    if (((u2 - level) * (u1 - level)) <= 0 || Double.isNaN((u2 - level) * (u1 - level))) {
                        // Intersects lines ui-vj
                        crossLon2 = (int)((x1 - x2) / (u2 - u1) * (level - u1) + x2);
                        // Row r counts as crossed when its product is zero, negative or NaN;
                        // border then adds 1 when the column c end is higher, so border reaches 2
                        // only when both row sides fall from column c toward column c+step.
                        if (u2 > u1) {
                            border++;
                        }
                        right = true;
                        crossLat2 = lat1E6;
                    }
                    
                    // Process column c
                    if (((u2 - level) * (u3 - level) > 0) || (u2 == level) || (u3 == level)) {  // side entirely above or below the level
                        // Unlike the row sides, a corner exactly equal to level counts as no
                        // crossing on the column sides.
                        border2 = 0;
                    } else {
                        // Intersects lines ui-vj
                        crossLat3 = (int)((y1 - y2) / (u2 - u3) * (level - u3) + y2);	
                        // crossLat3 interpolates latitude along column c the same way as
                        // crossLon1; border2 is 1 when the row r+step end is higher.
                        if (u3 > u2) {
                            border2 = 1;
                            bottom = true;
                        } else {
                            border2 = 0;
                            bottom = true;
                        }
                        crossLon3 = lon1E6;
                    }
                        
                    // Process column c+step
                    if (!((u1 - level) * (u0 - level) > 0) && (u1 != level) && (u0 != level)) {
                        // Intersects lines ui-vj
                        crossLat4 = (int)((y1 - y2) / (u1 - u0) * (level - u0) + y2);	
                        // border2 adds 1 when the row r+step end of column c+step is higher, so
                        // border2 = 2 means the higher values lie along row r+step.
                        if (u0 > u1) {
                            border2++;
                        }
                        top = true;
                        crossLon4 = lon2E6;
                    }
                                
                    // A count other than 0, 2 or 4 matches no branch below, so such a cell stays
                    // unfilled.
                    final int crossCount = (left ? 1 : 0) + (right ? 1 : 0) + (bottom ? 1 : 0) + (top ? 1 : 0);
        
                    // With no crossing all four corners share one side of the level; u2 tells
                    // which, and a cell entirely below draws nothing.
                    if ((crossCount == 0) && (u2 >= level)) { 	// whole cell above the level
                        cornerA.setLatitude(y1 / 1E6); 
                        cornerA.setLongitude(x1 / 1E6); 
                        
                        cornerB.setLatitude(y1 / 1E6); 
                        cornerB.setLongitude(x2 / 1E6); 
                        
                        cornerC.setLatitude(y2 / 1E6);
                        cornerC.setLongitude(x2 / 1E6);
                        
                        cornerD.setLatitude(y2 / 1E6);
                        cornerD.setLongitude(x1 / 1E6);
                        
                        drawQuad(cornerA, cornerB, cornerC, cornerD, level, canvas, fillPaint, mapView);
                    } 
                    
                    // Four crossings form a saddle: the two diagonal corner pairs lie on opposite
                    // sides of the level.
                    if (crossCount == 4) {
                        // Four crossings: the average value decides how the cell is split
                        final double avg = (u2 + u3 + u1 + u0) / 4;
                        
                        // Average at or below the level: the two higher corners are kept apart,
                        // each filled as a triangle bounded by its two adjacent crossings.
                        if (avg <= level) {
                            
                            // u2 ≥ u1 means u2 and its diagonal partner u0 are the higher pair, so
                            // the triangles sit at (y1, x1) and (y2, x2); otherwise at (y1, x2)
                            // and (y2, x1).
                            if (u2 >= u1) {
                            
                                cornerA.setLatitude(crossLat2 / 1E6);
                                cornerA.setLongitude(crossLon2 / 1E6);
                                
                                cornerB.setLatitude(crossLat3 / 1E6);
                                cornerB.setLongitude(crossLon3 / 1E6);
                                
                                cornerC.setLatitude(y1 / 1E6);
                                cornerC.setLongitude(x1 / 1E6);
                                
                                 drawTriangle(cornerA, cornerB, cornerC, level, canvas, fillPaint, mapView);    
                                 
                                 if (drawEdges == true) {
                                     drawSegment(cornerA, cornerB, level, canvas, edgePaint, mapView);
                                 }
                                 
                                 // Draw second triangle
                                 cornerD.setLatitude(crossLat1 / 1E6);
                                 cornerD.setLongitude(crossLon1 / 1E6);
                                 
                                 cornerE.setLatitude(crossLat4 / 1E6); 
                                 cornerE.setLongitude(crossLon4 / 1E6); 
                             
                                 cornerF.setLatitude(y2 / 1E6);
                                 cornerF.setLongitude(x2 / 1E6);

                                 drawTriangle(cornerD, cornerE, cornerF, level, canvas, fillPaint, mapView);
                                 
                                 if (drawEdges == true) {
                                     drawSegment(cornerD, cornerE, level, canvas, edgePaint, mapView);
                                 }
                            
                            } else {
                         
                                cornerA.setLatitude(crossLat4 / 1E6);
                                cornerA.setLongitude(crossLon4 / 1E6);
    
                                cornerB.setLatitude(crossLat2 / 1E6);
                                cornerB.setLongitude(crossLon2 / 1E6);
                                
                                cornerC.setLatitude(y1 / 1E6);
                                cornerC.setLongitude(x2 / 1E6);
                                
                                drawTriangle(cornerA, cornerB, cornerC, level, canvas, fillPaint, mapView);
                                
                                if (drawEdges == true) {
                                    drawSegment(cornerA, cornerB, level, canvas, edgePaint, mapView);
                                }
                            
                                cornerD.setLatitude(crossLat3 / 1E6);
                                cornerD.setLongitude(crossLon3 / 1E6);

                                cornerE.setLatitude(crossLat1 / 1E6); 
                                cornerE.setLongitude(crossLon1 / 1E6); 
                            
                                cornerF.setLatitude(y2 / 1E6);
                                cornerF.setLongitude(x1 / 1E6);

                                drawTriangle(cornerD, cornerE, cornerF, level, canvas, fillPaint, mapView);
                                
                                if (drawEdges == true) {
                                    drawSegment(cornerD, cornerE, level, canvas, edgePaint, mapView);
                                }
                            
                            } 
                            
                        // Average above the level: one six-point polygon
                        } else {

                            // Same pairing test as above; the hexagon joins both higher corners
                            // through the four crossings and cuts off the two lower ones.
                            if (u2 >= u1) {
                            
                                cornerA.setLatitude(crossLat2 / 1E6);
                                cornerA.setLongitude(crossLon2 / 1E6);
                                
                                cornerB.setLatitude(crossLat4 / 1E6); 
                                cornerB.setLongitude(crossLon4 / 1E6); 
        
                                cornerC.setLatitude(y2 / 1E6);
                                cornerC.setLongitude(x2 / 1E6);
                             
                                cornerD.setLatitude(crossLat1 / 1E6); 
                                cornerD.setLongitude(crossLon1 / 1E6); 
                                
                                cornerE.setLatitude(crossLat3 / 1E6);
                                cornerE.setLongitude(crossLon3 / 1E6);
                                
                                cornerF.setLatitude(y1 / 1E6);
                                cornerF.setLongitude(x1 / 1E6);
                                
                                drawSixPointPolygon(cornerA, cornerB, cornerC, cornerD, cornerE, cornerF, level, canvas, fillPaint, mapView);
                                
                                if (drawEdges == true) {
                                    drawSegment(cornerA, cornerB, level, canvas, edgePaint, mapView);
                                }
                                if (drawEdges == true) {
                                    drawSegment(cornerD, cornerE, level, canvas, edgePaint, mapView);
                                }

                            } else {
                                cornerA.setLatitude(crossLat2 / 1E6);
                                cornerA.setLongitude(crossLon2 / 1E6); 
                                                        
                                cornerB.setLatitude(y1 / 1E6); 
                                cornerB.setLongitude(x2 / 1E6); 
                                
                                cornerC.setLatitude(crossLat4 / 1E6);
                                cornerC.setLongitude(crossLon4 / 1E6); 
        
                                cornerD.setLatitude(crossLat1 / 1E6); 
                                cornerD.setLongitude(crossLon1 / 1E6); 
                                     
                                cornerE.setLatitude(y2 / 1E6);
                                cornerE.setLongitude(x1 / 1E6);
                                
                                cornerF.setLatitude(crossLat3 / 1E6);
                                cornerF.setLongitude(crossLon3 / 1E6);
                                
                                drawSixPointPolygon(cornerA, cornerB, cornerC, cornerD, cornerE, cornerF, level, canvas, fillPaint, mapView);
                                
                                if (drawEdges == true) {
                                    drawSegment(cornerA, cornerF, level, canvas, edgePaint, mapView);
                                }
                                if (drawEdges == true) {
                                    drawSegment(cornerC, cornerD, level, canvas, edgePaint, mapView);
                                }

                            }
                        }
                    
                    } 
                
                    if (crossCount == 2) {

                        // Both row sides crossed: the contour runs from row r to row r+step and
                        // splits the cell into a column c half and a column c+step half.
                        if (left && right) {

                            cornerA.setLatitude(crossLat2 / 1E6);
                            cornerA.setLongitude(crossLon2 / 1E6);
                            
                            cornerB.setLatitude(crossLat1 / 1E6); 
                            cornerB.setLongitude(crossLon1 / 1E6); 
                        
                            // border = 2 means the column c end is higher on both rows, so the
                            // quad closes along column c; with border 0 or 1 it closes along
                            // column c+step.
                            if (border == 2) {
                                                
                                cornerC.setLatitude(y2 / 1E6);
                                cornerC.setLongitude(x1 / 1E6);
                                
                                cornerD.setLatitude(y1 / 1E6);
                                cornerD.setLongitude(x1 / 1E6);
                                
                                drawQuad(cornerA, cornerB, cornerC, cornerD, level, canvas, fillPaint, mapView);
                            
                            } else {
                                cornerC.setLatitude(y2 / 1E6);
                                cornerC.setLongitude(x2 / 1E6);
        
                                cornerD.setLatitude(y1 / 1E6);
                                cornerD.setLongitude(x2 / 1E6);
        
                                drawQuad(cornerA, cornerB, cornerC, cornerD, level, canvas, fillPaint, mapView);
        
                            }
                        
                            if (drawEdges == true) {
                                drawSegment(cornerA, cornerB, level, canvas, edgePaint, mapView);
                            }
 
                        } else if (left && top) {

                            cornerA.setLatitude(crossLat4 / 1E6);
                            cornerA.setLongitude(crossLon4 / 1E6);
                            
                            cornerB.setLatitude(crossLat1 / 1E6); 
                            cornerB.setLongitude(crossLon1 / 1E6); 
                        
                            // Only row r+step can set border here, so border = 1 means u3 > u0:
                            // the three corners away from (y2, x2) are above and form a five-point
                            // polygon; otherwise only (y2, x2) is above and gets a triangle.
                            if (border == 1) {
                               
                                cornerC.setLatitude(y2 / 1E6);
                                cornerC.setLongitude(x1 / 1E6);
        
                                cornerD.setLatitude(y1 / 1E6);
                                cornerD.setLongitude(x1 / 1E6);
        
                                cornerE.setLatitude(y1 / 1E6);
                                cornerE.setLongitude(x2 / 1E6);
                                
                                drawFivePointPolygon(cornerA, cornerB, cornerC, cornerD, cornerE, level, canvas, fillPaint, mapView);
                            
                            } else {
                            
                                cornerC.setLatitude(y2 / 1E6);
                                cornerC.setLongitude(x2 / 1E6);
                                
                                drawTriangle(cornerA, cornerB, cornerC, level, canvas, fillPaint, mapView);
                            
                            }                                    

                            if (drawEdges == true) {
                                drawSegment(cornerA, cornerB, level, canvas, edgePaint, mapView);
                            }
                                    
                        } else if (left && bottom) {

                            cornerA.setLatitude(crossLat1 / 1E6);
                            cornerA.setLongitude(crossLon1 / 1E6);
                            
                            cornerB.setLatitude(crossLat3 / 1E6); 
                            cornerB.setLongitude(crossLon3 / 1E6); 
                        
                            // border = 1 (u3 > u0) leaves corner (y2, x1) as the only one above,
                            // drawn as a triangle; otherwise the other three corners form a
                            // five-point polygon.
                            if (border == 1) {
                                cornerC.setLatitude(y2 / 1E6);
                                cornerC.setLongitude(x1 / 1E6);
                                
                                drawTriangle(cornerA, cornerB, cornerC, level, canvas, fillPaint, mapView);
                            
                            } else {
                            
                                cornerC.setLatitude(y1 / 1E6);
                                cornerC.setLongitude(x1 / 1E6);
        
                                cornerD.setLatitude(y1 / 1E6);
                                cornerD.setLongitude(x2 / 1E6);
        
                                cornerE.setLatitude(y2 / 1E6);
                                cornerE.setLongitude(x2 / 1E6);
                                
                                drawFivePointPolygon(cornerA, cornerB, cornerC, cornerD, cornerE, level, canvas, fillPaint, mapView);
                            
                            }                                    

                            if (drawEdges == true) {
                                drawSegment(cornerA, cornerB, level, canvas, edgePaint, mapView);
                            }

                        } else if (bottom && top) {

                            cornerA.setLatitude(crossLat3 / 1E6);
                            cornerA.setLongitude(crossLon3 / 1E6);
                            
                            cornerB.setLatitude(crossLat4 / 1E6); 
                            cornerB.setLongitude(crossLon4 / 1E6); 
                        
                            // border2 = 2 fills the half along row r+step (y2); any other value
                            // fills the half along row r (y1).
                            if (border2 == 2) {
                                
                                cornerC.setLatitude(y2 / 1E6);
                                cornerC.setLongitude(x2 / 1E6);
        
                                cornerD.setLatitude(y2 / 1E6);
                                cornerD.setLongitude(x1 / 1E6);
        
                                drawQuad(cornerA, cornerB, cornerC, cornerD, level, canvas, fillPaint, mapView);
                            
                            } else {
                            
                                cornerC.setLatitude(y1 / 1E6);
                                cornerC.setLongitude(x2 / 1E6);
        
                                cornerD.setLatitude(y1 / 1E6);
                                cornerD.setLongitude(x1 / 1E6);
        
                                drawQuad(cornerA, cornerB, cornerC, cornerD, level, canvas, fillPaint, mapView);
                            
                            }                                    

                            if (drawEdges == true) {
                                drawSegment(cornerA, cornerB, level, canvas, edgePaint, mapView);
                            }
                                    
                        } else if (bottom && right) {

                            cornerA.setLatitude(crossLat3 / 1E6);
                            cornerA.setLongitude(crossLon3 / 1E6);
                            
                            cornerB.setLatitude(crossLat2 / 1E6); 
                            cornerB.setLongitude(crossLon2 / 1E6); 
                        
                            // Row r+step is not crossed here, so border comes from row r alone: 1
                            // means u2 > u1 and only corner (y1, x1) is filled; otherwise the
                            // other three corners are.
                            if (border == 1) {
                                cornerC.setLatitude(y1 / 1E6);
                                cornerC.setLongitude(x1 / 1E6);
                                
                                drawTriangle(cornerA, cornerB, cornerC, level, canvas, fillPaint, mapView);
                            
                            } else {
                            
                                cornerC.setLatitude(y1 / 1E6);
                                cornerC.setLongitude(x2 / 1E6);
        
                                cornerD.setLatitude(y2 / 1E6);
                                cornerD.setLongitude(x2 / 1E6);
        
                                cornerE.setLatitude(y2 / 1E6);
                                cornerE.setLongitude(x1 / 1E6);
                                
                                drawFivePointPolygon(cornerA, cornerB, cornerC, cornerD, cornerE, level, canvas, fillPaint, mapView);
                            
                            }                                    

                            if (drawEdges == true) {
                                drawSegment(cornerA, cornerB, level, canvas, edgePaint, mapView);
                            }
                        
                        } else if (top && right) {

                            cornerA.setLatitude(crossLat2 / 1E6);
                            cornerA.setLongitude(crossLon2 / 1E6);
                            
                            cornerB.setLatitude(crossLat4 / 1E6); 
                            cornerB.setLongitude(crossLon4 / 1E6); 
                        
                            // border = 1 (u2 > u1) keeps corner (y1, x1) and both row r+step
                            // corners as a five-point polygon; otherwise only (y1, x2) lies above
                            // and gets a triangle.
                            if (border == 1) {
                            
                                cornerC.setLatitude(y2 / 1E6);
                                cornerC.setLongitude(x2 / 1E6);
        
                                cornerD.setLatitude(y2 / 1E6);
                                cornerD.setLongitude(x1 / 1E6);
        
                                cornerE.setLatitude(y1 / 1E6);
                                cornerE.setLongitude(x1 / 1E6);
                                
                                drawFivePointPolygon(cornerA, cornerB, cornerC, cornerD, cornerE, level, canvas, fillPaint, mapView);
                            
                            } else {
                                cornerC.setLatitude(y1 / 1E6);
                                cornerC.setLongitude(x2 / 1E6);
                                
                                drawTriangle(cornerA, cornerB, cornerC, level, canvas, fillPaint, mapView);
                            
                            }                                    

                            if (drawEdges == true) {
                                drawSegment(cornerA, cornerB, level, canvas, edgePaint, mapView);
                            }
                        
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException npx) {
                    // The first bad index ends this level's drawing; draw() goes on with the next
                    // level.
                    Log.e(LOG_TAG,"ArrayIndexOutOfBoundsException: " + npx.getMessage(), npx); 
                    log.error(LOG_TAG + " " + npx.getMessage());
                    return;
                }
            }
        }
    }

      
    /**
     * Sets the colours and the projection that drawWindGrid and the helpers rely on, then draws
     * every level and the optional labels.
     */
    @
    Override
	public 
	void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;				// Don't draw shadow
 
        // This local hides the field of the same name, so colours follow the current setting while
        // the field keeps the constructor-time value.
        final boolean satelliteView = prefs.getBoolean("satellite_view", false);
        if (satelliteView == true) {
            edgePaint.setARGB(lineAlpha, 255, 255, 255);  // Edges color
            textPaint.setColor(Color.rgb(255, 255, 255));
        } else { 
            edgePaint.setARGB(lineAlpha, 0, 0, 0);        // Edges color
            textPaint.setColor(Color.rgb(0, 0, 0));
        }

        // Set before any drawWindGrid call, since every helper projects through this field.
        projection = mapView.getProjection();
        
        // With two or fewer points nothing is drawn, labels included.
        if (dataCount > 2) {

            // Contour levels every 5 knots
            double step = GeoMath.knotsToMetersPerSec(5);
            // Example: for a step of 2.5 and a maxSpeed of 12, n = 1 + floor(4.8) = 5; n is at
            // least 1 even when maxSpeed is below one step.
            final int n = (int)(Math.max(1, 1 + Math.floor(maxSpeed / step)));
            
            // i runs to n inclusive, giving n + 1 layers from level 0 up to n·step; step is also
            // passed as maxValue, so each pass skips cells that lie wholly more than one step
            // below its level.
            for (int i=0; i<=n; i++) {
                // Fill the area above each level
                drawWindGrid(columnCount, rowCount, 0 + (i * step), step, coordinates, speeds, canvas, mapView);
            }
                
            // If zoom level <= 13, set text size to 15.5 else 20.5
            if (showLabels == true) {
                if (mapView.getZoomLevel() <= 13) {
                    textPaint.setTextSize(15.5f * displayDensity);
                } else {
                    textPaint.setTextSize(20.5f * displayDensity);
                }
                    
                // Show the minimum and maximum values at their locations
                cornerA.setLatitude(minSpeedLatE6 / 1E6); 
                // cornerA serves only as a scratch GeoPoint here; the stored E6 integers are
                // divided back to degrees.
                cornerA.setLongitude(minSpeedLonE6 / 1E6); 
                pixelU = projection.toPixels(cornerA, null);
                // drawSpeedLabel draws at pixelU, which the line above has just set to this
                // label's position.
                drawSpeedLabel(canvas, pixelU, minSpeed);
                
                cornerA.setLatitude(maxSpeedLatE6 / 1E6); 
                cornerA.setLongitude(maxSpeedLonE6 / 1E6); 
                pixelU = projection.toPixels(cornerA, null);
                drawSpeedLabel(canvas, pixelU, maxSpeed);
            }
        }
    }    
    
}
