/*
 * Draws a route of 21 geographic points as a red line on an osmdroid map, with a bearing and
 * distance label in nautical miles written along it. The constructors set up the paints and
 * scratch points. Coordinates come from a constructor or setGreatCircleLineCoordinates, and hide
 * and show toggle a flag that draw checks first. On each draw the points are turned into screen
 * pixels, and any segment that jumps across a wrapping edge of the world map is split. The line
 * path is then stroked, and a second path is built in reading direction to carry the label.
 */
package com.valtarel.paid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Most fields are scratch state that draw rewrites on every frame, so they describe the last frame
 * drawn.
 */
public class GreatCircleLineOverlay extends Overlay{

	
	
    /**
     * Red, 2-pixel, anti-aliased stroke used to draw linePath.
     */
    public Paint linePaint;
    /**
     * Replaced by a new Path on every draw call.
     */
    public Path linePath;
    
    
    /**
     * Filled red paint used only for the label drawn along textPath.
     */
    public Paint textPaint;
    /**
     * Created once and rewound on each draw. It follows the route in reading direction so
     * drawTextOnPath lays the label upright.
     */
    public Path textPath;
	/**
	 * The window manager, display and screen size are looked up again on every draw.
	 */
	public WindowManager windowManager;

    public Display display;
    public Point screenSize;
	public int screenWidth;

    
    // Used to transform Geocoord to screen coord
    public GeoPoint scratchGeoPoint;
    /**
     * Origin for the label distance check. The constructors set it to (0,0) and this class never
     * moves it.
     */
    public Point referencePoint;
    /**
     * Screen position of the first route point, refreshed on each draw before the label check.
     */
    public Point firstScreenPoint;
    public GeoPoint firstGeoPoint;

    /**
     * Map projection captured at the start of draw and used for every conversion in that frame.
     */
    public Projection projection;
    /**
     * Each entry is first filled with micro-degree latitude and longitude integers, then converted
     * in place to projected pixels.
     */
    public ArrayList<Point> projectedPoints;

    /**
     * Half the world map width in pixels at the current zoom. A jump wider than this between
     * consecutive points counts as crossing the map edge.
     */
    public int halfMapSize; 
    /**
     * Screen y of the Mercator pixel (0, full map size). A segment whose ends lie on different
     * sides of it gets a vertical split.
     */
    public int equatorY;


    /**
     * draw reads indices 0 to 20 of both arrays, so each must hold at least 21 entries. Index 0 is
     * the start and index 20 the end.
     */
    public double[] latitudes;
    public double[] longitudes;
    /**
     * Only the title-only constructor starts hidden.
     */
    public boolean visible;
    public String title;

    
    /**
     * Starts hidden with no coordinates. draw returns early until setGreatCircleLineCoordinates
     * and show have both been called.
     */
    public GreatCircleLineOverlay(final Context ctx, String aTitle) {
        super(ctx);
        this.title = aTitle;
        this.visible = false;
        
        this.linePaint = new Paint();
        this.linePaint.setTextAlign(Paint.Align.CENTER);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(2.0f);
        this.linePaint.setColor(Color.rgb(255, 0, 0));
        this.linePaint.setAntiAlias(true);
        //set text's size as 15.5 density-independent pixels
        this.linePaint.setTextSize(15.5f * ctx.getResources().getDisplayMetrics().density);
        
        this.textPaint = new Paint() ;
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setStrokeWidth(2.0f);
        this.textPaint.setColor(Color.rgb(255, 0, 0));
        this.textPaint.setAntiAlias(true);
        //set text's size as 15.5 density-independent pixels
        this.textPaint.setTextSize(15.5f * ctx.getResources().getDisplayMetrics().density);
        this.textPath = new Path();
        this.textPath.setFillType(Path.FillType.EVEN_ODD);

        this.scratchGeoPoint = new GeoPoint(0, 0);
        this.firstGeoPoint = new GeoPoint(0, 0);
        this.referencePoint = new Point();
        this.firstScreenPoint = new Point();
    }

	/**
	 * Same paint setup as the first constructor, but visible at once. The given arrays are kept by
	 * reference.
	 */
	public GreatCircleLineOverlay(final Context ctx, double[] lats, double[] lons, String aTitle) {
        super(ctx);
        this.latitudes = lats;
        this.longitudes = lons;
        this.title = aTitle;
        this.visible = true;
        
        this.linePaint = new Paint();
        this.linePaint.setTextAlign(Paint.Align.CENTER);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(2.0f);
        this.linePaint.setColor(Color.rgb(255, 0, 0));
        this.linePaint.setAntiAlias(true);
        //set text's size as 15.5 density-independent pixels
        this.linePaint.setTextSize(15.5f * ctx.getResources().getDisplayMetrics().density);
        
        this.textPaint = new Paint() ;
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setStrokeWidth(2.0f);
        this.textPaint.setColor(Color.rgb(255, 0, 0));
        this.textPaint.setAntiAlias(true);
        //set text's size as 15.5 density-independent pixels
        this.textPaint.setTextSize(15.5f * ctx.getResources().getDisplayMetrics().density);
        this.textPath = new Path();
        this.textPath.setFillType(Path.FillType.EVEN_ODD);

        this.scratchGeoPoint = new GeoPoint(0, 0);
        this.firstGeoPoint = new GeoPoint(0, 0);
        this.referencePoint = new Point();
        this.firstScreenPoint = new Point();
        
    }
    
    /**
     * Like the previous constructor, with an empty title.
     */
    public GreatCircleLineOverlay(final Context ctx, double[] lats, double[] lons) {
        super(ctx);
        this.latitudes = lats;
        this.longitudes = lons;
        this.title = "";
        this.visible = true;
        
        this.linePaint = new Paint();
        this.linePaint.setTextAlign(Paint.Align.CENTER);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(2.0f);
        this.linePaint.setColor(Color.rgb(255, 0, 0));
        this.linePaint.setAntiAlias(true);
        //set text's size as 15.5 density-independent pixels
        this.linePaint.setTextSize(15.5f * ctx.getResources().getDisplayMetrics().density);
        
        this.textPaint = new Paint() ;
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setStrokeWidth(2.0f);
        this.textPaint.setColor(Color.rgb(255, 0, 0));
        this.textPaint.setAntiAlias(true);
        //set text's size as 15.5 density-independent pixels
        this.textPaint.setTextSize(15.5f * ctx.getResources().getDisplayMetrics().density);
        this.textPath = new Path();
        this.textPath.setFillType(Path.FillType.EVEN_ODD);

        this.scratchGeoPoint = new GeoPoint(0, 0);
        this.firstGeoPoint = new GeoPoint(0, 0);
        this.referencePoint = new Point();
        this.firstScreenPoint = new Point();
    }
    
    public void hide(){
    	this.visible = false;
    	
    }
    public void show(){
    	this.visible = true;
    	
    }
    
    /**
     * The arrays are stored, not copied, so later changes by the caller show up on the next draw.
     */
    public void setGreatCircleLineCoordinates(double[] lats, double[] lons){
        this.latitudes = lats;
        this.longitudes = lons;
    }
    
    public String getTitle(){
    	return title;
    }
    
    /**
     * Both paths are rebuilt from scratch on each frame. projection, halfMapSize and equatorY must
     * be set before any split test. The text pass reuses tempPoint and tempPointFrom after the
     * line pass is done with them.
     */
    @Override
    public void draw(final Canvas canvas, final MapView mapView, boolean shadow) {

        // Skip shadow layer as we only need to draw once
        if (shadow) { return; }
        
        if(!this.visible){
			return;
		}
    	
    	// Only latitudes is tested here; longitudes is read alongside it with no separate check.
    	if (this.latitudes == null){
    		return;
    	}
    	
    	
    	
    	this.projection = mapView.getProjection();
    	// For example, a map size of 512 pixels gives halfMapSize 256, and 2*halfMapSize below
    	// restores the full width used for the shifts.
    	this.halfMapSize = TileSystem.MapSize(this.projection.getZoomLevel()) / 2;
		this.equatorY = this.projection.toPixelsFromMercator(0, this.halfMapSize * 2, null).y;
    	
    	this.windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
         this.display = this.windowManager.getDefaultDisplay();
         this.screenSize = new Point();
         this.display.getSize(screenSize);
         this.screenWidth = screenSize.x;
    	
    	
   	
    	// tempPoint holds the previous screen point and tempPointFrom the current one. They must
    	// be distinct objects, because the previous point is kept while the current one is
    	// overwritten.
    	Point tempPoint = new Point();
    	Point tempPointFrom = new Point();
        
        
        // ---- Draw the greatCircleLineOverlay ----
        
        this.projectedPoints = new ArrayList<Point>(21);

        this.linePath = new Path();
        
    	// Each coordinate is scaled to micro-degrees and truncated, then converted in place. For
    	// example, latitude 43.295 becomes 43295000.
    	for (int i=0; i<21; i++) {
        	projectedPoints.add(new Point((int) (latitudes[i]*1E6), (int) (longitudes[i]*1E6)));
        	Point p = projectedPoints.get(i);
        	projection.toProjectedPixels(p.x, p.y, p);
        }
        
    	Point p = projectedPoints.get(0);
    	Point pt1 = projection.toPixelsFromProjected(p, tempPoint);
    	Point pt2 = null;
 
    	// The path starts at point 0. The loop then revisits point 0, and the distance test skips
    	// it because it has not moved.
    	linePath.rewind();
    	linePath.moveTo(pt1.x, pt1.y);
    	for (int i=0; i<21; i++) {
    		p = projectedPoints.get(i);
    		pt2 = mapView.getProjection().toPixelsFromProjected(p, tempPointFrom);
    		// Points less than two pixels apart in Manhattan distance are skipped and pt1 stays
    		// where it is, so near-duplicate points add no segments. For example, a move of (1,0)
    		// is dropped and (1,1) is kept.
    		if (Math.abs(pt2.x - pt1.x) + Math.abs(pt2.y - pt1.y) > 1) {
    			
    			// A jump of more than half the map size means the segment
         		// crosses a wrapping edge of the map
         		if ( Math.abs(pt2.x - pt1.x) > halfMapSize || 
         				   (pt2.y < equatorY) != (pt1.y < equatorY) ) {

    			// A wrapping segment is split in two. The path first runs to pt2 shifted by one
    			// map size, then moves to pt1 shifted the opposite way and runs on to the real
    			// pt2. Each half leaves the screen at an edge, so no stroke crosses the whole
    			// screen. Example with MapSize 512 (halfMapSize 256): pt1.x=500 and pt2.x=20 jump
    			// 480, which is more than 256. pt2 lies left of pt1, so the path goes to 532,
    			// moves to -12 and continues to 20.
    			int rightShiftX = pt1.x;
    			int rightShiftY = pt1.y;
    			int leftShiftX = pt2.x;
    			int leftShiftY = pt2.y;
    			// The horizontal and vertical shifts are tested separately, so a segment crossing
    			// both edges gets both shifts.
    			if (Math.abs(pt2.x - pt1.x) > halfMapSize){
    				// The shift direction comes from the sign of the jump.
    				if (pt2.x < pt1.x) {
           				//pt2 is on the left of pt1
           				leftShiftX += 2*halfMapSize;
           				rightShiftX -= 2*halfMapSize;
    				}
           			else {
           				//pt2 is on the right of pt1
						//Adding -360 degree offset
           				leftShiftX -= 2*halfMapSize;
           				rightShiftX += 2*halfMapSize;
           			}
    			}
    				
    			// Vertical split: when the ends straddle equatorY, the y values move one map size
    			// in opposite directions, and pt2 moves up when it is at or below that line.
    			if ((pt2.y < equatorY) != (pt1.y < equatorY)){
    				if (pt2.y >= equatorY) {
           				leftShiftY -= 2*halfMapSize;
           				rightShiftY += 2*halfMapSize;
           			}
           			else {
           				leftShiftY += 2*halfMapSize;
           				rightShiftY -= 2*halfMapSize;
           			}
    			}
    				
    			// lineTo ends the first half off-screen. moveTo then lifts the pen, so the second
    			// half starts from pt1 shifted the other way.
    			linePath.lineTo(leftShiftX, leftShiftY);
    			linePath.moveTo(rightShiftX, rightShiftY);
    			
    			}
         		// Coordinates are copied, not the reference, because pt2 is tempPointFrom and the
         		// next conversion overwrites it.
         		linePath.lineTo(pt2.x, pt2.y);
         		pt1.x = pt2.x;
                pt1.y = pt2.y;
    		}
        }
		// The whole route is stroked in one call. The moveTo breaks leave gaps at each wrap.
		canvas.drawPath(linePath, linePaint);
		
		
		//checking which way we shall write
		double dist = GeoMath.distance(latitudes[0], longitudes[0], latitudes[20], longitudes[20]);
		double bearing = GeoMath.loxo_bearing(latitudes[0], longitudes[0], latitudes[20], longitudes[20]);
		String label = "";
		 if (dist < 100){
			       label = Math.round(bearing)+ "\u00B0 - "+ String.format("%1$,.1f", dist)+" NM "  ;
    	}
    	else {
 			label = Math.round(bearing) + "\u00B0 - "+ String.format("%1$,.0f", dist)+" NM "  ;
    	}
		 // The list is replaced so the text pass projects the points again in its own order.
		 projectedPoints = new ArrayList<Point>(21);
        
    	
        
        // IEEEremainder folds the longitude change into the range -180 to 180, which handles the
        // date line. For example, going from 170 to -170 gives -340, whose remainder is 20, so the
        // route counts as eastward and its label reads left to right.
        if (Math.IEEEremainder(longitudes[20] - longitudes[0], 360) >= 0) {

            // text from west to east (writing from left to right)
        	// ---- Draw the text on the greatCircleLineOverlay ----
        	
        	
         	
    		for (int i=0; i<21; i++) {
            	projectedPoints.add(new Point((int) (latitudes[i]*1E6), (int) (longitudes[i]*1E6)));
            	Point p2 = projectedPoints.get(i);
            	projection.toProjectedPixels(p2.x, p2.y, p2);
            }
            
        	Point p2 = projectedPoints.get(0);
        	Point pt12 = projection.toPixelsFromProjected(p2, tempPoint);
        	Point pt22 = null;
     
        	textPath.rewind();
        	textPath.moveTo(pt12.x, pt12.y);
        	
        	// This uses the same skip and wrap split as the line pass, but writes into textPath,
        	// so the label follows the drawn line across map edges.
        	for (int i=0; i<21; i++) {
        		p2 = projectedPoints.get(i);
        		pt22 = mapView.getProjection().toPixelsFromProjected(p2, tempPointFrom);
        		if (Math.abs(pt22.x - pt12.x) + Math.abs(pt22.y - pt12.y) > 1) {
        			
        			// A jump of more than half the map size means the segment
                 		// crosses a wrapping edge of the map
                 		if ( Math.abs(pt22.x - pt12.x) > halfMapSize || 
                 				   (pt22.y < equatorY) != (pt12.y < equatorY) ) {

    			int rightShiftX = pt12.x;
    			int rightShiftY = pt12.y;
    			int leftShiftX = pt22.x;
    			int leftShiftY = pt22.y;
    			if (Math.abs(pt22.x - pt12.x) > halfMapSize){
    				if (pt22.x < pt12.x) {
           				//pt2 is on the left of pt1
           				leftShiftX += 2*halfMapSize;
           				rightShiftX -= 2*halfMapSize;
    				}
           			else {
           				//pt2 is on the right of pt1
						//Adding -360 degree offset
           				leftShiftX -= 2*halfMapSize;
           				rightShiftX += 2*halfMapSize;
           			}
    			}
    				
    			if ((pt22.y < equatorY) != (pt12.y < equatorY)){
    				if (pt22.y >= equatorY) {
           				leftShiftY -= 2*halfMapSize;
           				rightShiftY += 2*halfMapSize;
           			}
           			else {
           				leftShiftY += 2*halfMapSize;
           				rightShiftY -= 2*halfMapSize;
           			}
    			}
    				
    			textPath.lineTo(leftShiftX, leftShiftY);
    			textPath.moveTo(rightShiftX, rightShiftY);
    			
    			}
            	
            	
	         		textPath.lineTo(pt22.x, pt22.y);
        		pt12.x = pt22.x;
                pt12.y = pt22.y;
        		}
            }
        	// The arrow after the label points right, the direction of travel along this path.
        	String labelRight = label + ">>";
        	
    	    // The start point is truncated to micro-degrees, the same precision as the path
    	    // points.
    	    int latE6LeftInt = (int) (latitudes[0]*1E6);
    		int lngE6LeftInt = (int) (longitudes[0]*1E6);
    		this.firstGeoPoint.setLatitude((double) latE6LeftInt / 1E6);
    		this.firstGeoPoint.setLongitude((double) lngE6LeftInt / 1E6);
    		this.firstScreenPoint = this.projection.toPixels(this.firstGeoPoint, null);
            	    		
    		
    		// Label length depends on how far the start point lies from referencePoint. Over 120
    		// pixels gives the full label, over 70 gives only the bearing and arrow, and 70 or
    		// less draws no text. For example, a start at (60,80) is 100 pixels away and gets the
    		// short label.
    		if (Math.sqrt( (firstScreenPoint.y- referencePoint.y)*(firstScreenPoint.y- referencePoint.y) + (firstScreenPoint.x- referencePoint.x)*(firstScreenPoint.x- referencePoint.x) ) > 120){
    			// A vertical offset of -0.025 pixels leaves the text almost exactly on the line.
    			canvas.drawTextOnPath(labelRight, textPath, (float)0, (float)-0.025, textPaint);
    		}
    		else if (Math.sqrt( (firstScreenPoint.y- referencePoint.y)*(firstScreenPoint.y- referencePoint.y) + (firstScreenPoint.x- referencePoint.x)*(firstScreenPoint.x- referencePoint.x) ) > 70){
    			// The short label formats the bearing with String.format rounding instead of
    			// Math.round.
    			labelRight = String.format("%1$,.0f", bearing) + "\u00B0 >>";
    			canvas.drawTextOnPath(labelRight, textPath, (float)0, (float)-0.025, textPaint);
    		}
        }// end if
        else {
        	
        	// text from east to west (writing from right to left)
        	// ---- Draw the text on the greatCircleLineOverlay ----
        	
        	
         	
    		for (int i=0; i<21; i++) {
            	// Points are reversed so that the path runs from the western end (point 20)
            	// eastward, which makes the text read left to right.
            	projectedPoints.add(new Point((int) (latitudes[20-i]*1E6), (int) (longitudes[20-i]*1E6)));
            	Point p2 = projectedPoints.get(i);
            	projection.toProjectedPixels(p2.x, p2.y, p2);
            }
            
        	Point p2 = projectedPoints.get(0);
        	Point pt12 = projection.toPixelsFromProjected(p2, tempPoint);
        	Point pt22 = null;
     
        	textPath.rewind();
        	textPath.moveTo(pt12.x, pt12.y);
        	
        	for (int i=0; i<21; i++) {
        		p2 = projectedPoints.get(i);
        		pt22 = mapView.getProjection().toPixelsFromProjected(p2, tempPointFrom);
        		// This is the same skip and wrap split as the other passes, applied to the
        		// reversed points.
        		if (Math.abs(pt22.x - pt12.x) + Math.abs(pt22.y - pt12.y) > 1) {
        			
        			
        			// A jump of more than half the map size means the segment
               		// crosses a wrapping edge of the map
               		if ( Math.abs(pt22.x - pt12.x) > halfMapSize || 
               				   (pt22.y < equatorY) != (pt12.y < equatorY) ) {
    			int rightShiftX = pt12.x;
    			int rightShiftY = pt12.y;
    			int leftShiftX = pt22.x;
    			int leftShiftY = pt22.y;
    			if (Math.abs(pt22.x - pt12.x) > halfMapSize){
    				if (pt22.x < pt12.x) {
           				//pt2 is on the left of pt1
           				leftShiftX += 2*halfMapSize;
           				rightShiftX -= 2*halfMapSize;
    				}
           			else {
           				//pt2 is on the right of pt1
						//Adding -360 degree offset
           				leftShiftX -= 2*halfMapSize;
           				rightShiftX += 2*halfMapSize;
           			}
    			}
    				
    			if ((pt22.y < equatorY) != (pt12.y < equatorY)){
    				if (pt22.y >= equatorY) {
           				leftShiftY -= 2*halfMapSize;
           				rightShiftY += 2*halfMapSize;
           			}
           			else {
           				leftShiftY += 2*halfMapSize;
           				rightShiftY -= 2*halfMapSize;
           			}
    			}
    				
    			textPath.lineTo(leftShiftX, leftShiftY);
    			textPath.moveTo(rightShiftX, rightShiftY);
    			
    			}
            	
            	
	         		textPath.lineTo(pt22.x, pt22.y);
        		pt12.x = pt22.x;
                pt12.y = pt22.y;
        		}
            }
        	// The arrow goes in front and points left, the direction of travel, because this path
        	// runs against it.
        	String labelRight = "<< " +label;
        	
    	    // The distance check still uses point 0, the route start, even though the reversed
    	    // path begins at point 20.
    	    int latE6LeftInt = (int) (latitudes[0]*1E6);
    		int lngE6LeftInt = (int) (longitudes[0]*1E6);
    		this.firstGeoPoint.setLatitude((double) latE6LeftInt / 1E6);
    		this.firstGeoPoint.setLongitude((double) lngE6LeftInt / 1E6);
    		this.firstScreenPoint = this.projection.toPixels(this.firstGeoPoint, null);
            	    		
    		
    		if (Math.sqrt( (firstScreenPoint.y- referencePoint.y)*(firstScreenPoint.y- referencePoint.y) + (firstScreenPoint.x- referencePoint.x)*(firstScreenPoint.x- referencePoint.x) ) > 120){
    			canvas.drawTextOnPath(labelRight, textPath, (float)0, (float)-0.025, textPaint);
    		}
    		else if (Math.sqrt( (firstScreenPoint.y- referencePoint.y)*(firstScreenPoint.y- referencePoint.y) + (firstScreenPoint.x- referencePoint.x)*(firstScreenPoint.x- referencePoint.x) ) > 70){
    			// The short form keeps the arrow in front of the bearing so it still points toward
    			// travel.
    			labelRight = "<< " + String.format("%1$,.0f", bearing) + "\u00B0";
    			canvas.drawTextOnPath(labelRight, textPath, (float)0, (float)-0.025, textPaint);
    		}
        }
    }
}
