/*
 * Draws the outline of a four-corner region on an osmdroid MapView as a stroked path. Corners come
 * from setrectangleCoordinates, and show and hide decide whether draw paints anything. Each draw
 * converts the corners to projected and then screen pixels and links them in a closed ring. Any
 * segment that jumps more than half the map width, or crosses the equator pixel row, is split so
 * the outline wraps instead of cutting across the whole map.
 */
package com.valtarel.customgribregion;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class CustomGribRegionOverlay extends Overlay
{
    public Path regionPath;
    public Paint paint;
    public boolean visible;
    public String title;
    public Projection projection;
    public WindowManager windowManager;
    public Display display;
    public Point screenSize;
    public int screenWidth;
    public int halfMapSize;
    public int equatorPixelY;
    public ArrayList<Point> projectedPoints;
    public Path path;

    public GeoPoint corner1;
    public GeoPoint corner2;
    public GeoPoint corner3;
    public GeoPoint corner4;
    public Point pixel1;
    public Point pixel2;
    public Point pixel3;
    public Point pixel4;


    /**
     * The paint draws a 5-pixel green stroke. Text size scales with screen density, so a density
     * of 2 gives 31 pixels.
     */
    public CustomGribRegionOverlay(Context ctx, String title) {
        super(ctx);
        this.title = title;
        // Starts hidden, so nothing is drawn until show is called.
        this.visible = false;

        this.paint = new Paint();
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth((float)5);
        this.paint.setColor(Color.rgb(0, 102, 51));
        this.paint.setAntiAlias(true);

        final float px = ctx.getResources().getDisplayMetrics().density;
        this.paint.setTextSize(px * 15.5f);

        this.regionPath = new Path();
        this.regionPath.setFillType(Path.FillType.EVEN_ODD);
        this.corner1 = new GeoPoint(0d,0d);
        this.corner2 = new GeoPoint(0d,0d);
        this.corner3 = new GeoPoint(0d,0d);
        this.corner4 = new GeoPoint(0d,0d);
        this.pixel1 = new Point();
        this.pixel2 = new Point();
        this.pixel3 = new Point();
        this.pixel4 = new Point();
    }

    public void show()
    {
        this.visible = true;
    }

    public void hide()
    {
        this.visible = false;
    }

    public boolean isShow()
    {
        return this.visible;
    }
    public String getTitle() {
        return this.title;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        // Skips the shadow pass, so the outline is drawn once per frame.
        if (shadow) return;

        if (!visible) return;



        projection = mapView.getProjection(); //Get screen boundaries
        // With 256-pixel tiles the map is 256 × 2^zoom pixels wide, so at zoom 3 it is 2048 wide
        // and halfMapSize is 1024.
        halfMapSize = TileSystem.MapSize(projection.getZoomLevel())/2;
        equatorPixelY = projection.toPixelsFromMercator(0,(halfMapSize*2),null).y;



        windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);

        display = windowManager.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;

        //Two points used later
        Point fixedPixel = new Point();
        Point fixedPixel2 = new Point();


        // Holds five points because the ring visits corner1, corner3, corner2, corner4 and then
        // corner1 again to close the outline.
        projectedPoints = new ArrayList<Point>(5);
        path = new Path();

        // Stores latitude in x and longitude in y as microdegrees, so 45.5° becomes 45500000.
        // toProjectedPixels then overwrites the same Point with projected pixels.
        projectedPoints.add(new Point((int)(corner1.getLatitude()*1000000), (int)(corner1.getLongitude()*1000000))); //Create point.
        Point p0 = projectedPoints.get(0);
        projection.toProjectedPixels(p0.x, p0.y, p0);

        projectedPoints.add(new Point((int)(corner3.getLatitude()*1000000), (int)(corner3.getLongitude()*1000000))); //Create point.
        Point p1 = projectedPoints.get(1);
        projection.toProjectedPixels(p1.x, p1.y, p1);

        projectedPoints.add(new Point((int)(corner2.getLatitude()*1000000), (int)(corner2.getLongitude()*1000000))); //Create point.
        Point p2 = projectedPoints.get(2);
        projection.toProjectedPixels(p2.x, p2.y, p2);

        projectedPoints.add(new Point((int)(corner4.getLatitude()*1000000), (int)(corner4.getLongitude()*1000000))); //Create point.
        Point p3 = projectedPoints.get(3);
        projection.toProjectedPixels(p3.x, p3.y, p3);

        projectedPoints.add(new Point((int)(corner1.getLatitude()*1000000), (int)(corner1.getLongitude()*1000000))); //Create point.
        Point p4 = projectedPoints.get(4);
        projection.toProjectedPixels(p4.x, p4.y, p4);

        // Convert first to pixels
        Point left = projectedPoints.get(0);
        // left now refers to fixedPixel, and is moved forward in place as segments are drawn.
        left = projection.toPixelsFromProjected(left, fixedPixel);   //Some tiles are in other screen coordinates, this applies the correct coordinates.
        path.rewind();
        path.moveTo(left.x, left.y);
        // Starting at i = 0 compares the first point with itself, so the length test skips it and
        // drawing really begins at corner3.
        for (int i = 0; i < 5; i++) {


            Point right = projectedPoints.get(i);
            fixedPixel2 = mapView.getProjection().toPixelsFromProjected(right,
                    fixedPixel2);

            // Segments whose |dx| + |dy| is at most 1 pixel are skipped without moving left, so
            // the next segment starts from the last point actually drawn.
            if (Math.abs(fixedPixel2.x - left.x) + Math.abs(fixedPixel2.y - left.y) > 1) { //If this is too short removing some points.


                //Here you put the lines that will disconnect the area at 0 Longitude and stay connected at 180 Longitude.
                if	(	Math.abs(fixedPixel2.x - left.x) > halfMapSize
                        ||	((fixedPixel2.y >= equatorPixelY) != (left.y >= equatorPixelY))  ) {
                    int lineVerticalX = left.x;
                    int lineVerticalY = left.y;
                    int lineVerticalX2 = fixedPixel2.x;
                    int lineVerticalY2 = fixedPixel2.y;

                    // Example: with halfMapSize 1024, left.x 2000 and target x 50, the gap of 1950
                    // is too wide. The end X becomes 2098 and the start X becomes -48, one full
                    // map width (2048) beyond each edge.
                    if (Math.abs(lineVerticalX2 - lineVerticalX) > halfMapSize) {
                        if (lineVerticalX2 < lineVerticalX) {
                            lineVerticalX2 += halfMapSize*2;
                            lineVerticalX -= halfMapSize*2;
                        } else {
                            lineVerticalX2 -= halfMapSize*2;
                            lineVerticalX += halfMapSize*2;
                        }
                    }

                    // A crossing of equatorPixelY shifts the two ends vertically in opposite
                    // directions by a full map height, in the same way as the horizontal case.
                    if ((fixedPixel2.y >= equatorPixelY) != (left.y >= equatorPixelY)) {
                        if (fixedPixel2.y >= equatorPixelY) {
                            lineVerticalY2 -= halfMapSize*2;
                            lineVerticalY += halfMapSize*2;
                        } else {
                            lineVerticalY2 += halfMapSize*2;
                            lineVerticalY -= halfMapSize*2;
                        }
                    }

                    // Draws a stub from the current point toward the shifted end, then lifts the
                    // pen to the shifted start so the main line enters from the opposite side.
                    path.lineTo(lineVerticalX2, lineVerticalY2);
                    path.moveTo(lineVerticalX, lineVerticalY);

                };

                //Main line
                path.lineTo(fixedPixel2.x, fixedPixel2.y);

                // left is advanced only after a segment is drawn, and fixedPixel2 is reused as the
                // output buffer for the next point.
                left.x = fixedPixel2.x;
                left.y = fixedPixel2.y;

            }

        };

        canvas.drawPath(path, paint);

    }

    public void setrectangleCoordinates(GeoPoint corner1, GeoPoint corner2, GeoPoint corner3, GeoPoint corner4)
    {
        this.corner1 = corner1;
        this.corner2 = corner2;
        this.corner3 = corner3;
        this.corner4 = corner4;
    }
}
