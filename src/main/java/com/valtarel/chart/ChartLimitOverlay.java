/*
 * Draws the outline and name of each offline chart on an osmdroid map. setOfflineCharts turns
 * every chart into a ChartPolygon and keeps the polygons in the same order as the chart list. Each
 * polygon is either a four-corner rectangle from the chart's bounds or the vertices parsed from
 * its polygon text. On each frame draw computes the map size for the current zoom, and each
 * polygon rebuilds the shared path, which draw strokes at once. Outlines and names are drawn in
 * red, then charts with download status 0 are drawn again in blue on top.
 */
package com.valtarel.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class ChartLimitOverlay extends Overlay {
    public Context context;
    /**
     * Scratch reference reused by the loops in draw and setOfflineCharts; each loop assigns it
     * before reading it.
     */
    protected OfflineChart offlineChart;
    protected ArrayList<OfflineChart> offlineCharts;
    public ChartPolygon polygon;
    public ArrayList polygons;
    public List polygonPoints;
    /**
     * Reused holder for chart centres in draw; it starts as the last vertex created by
     * setOfflineCharts, and changing it later leaves the polygons alone because setPoints copied
     * the coordinates into Points.
     */
    public GeoPoint geoPoint;
    public static final String TAG = "ChartLimitOverlay";
    public Paint strokePaint, textPaint;
    /**
     * Half the world width in pixels at the current zoom; draw writes it and
     * ChartPolygon.buildPath reads it to detect wrap-around jumps.
     */
    public int halfMapSize;
    /**
     * Screen y of the Mercator row at 2 * halfMapSize, set by draw; buildPath splits a segment
     * whose ends lie on opposite sides of this row.
     */
    public int equatorY;
    public WindowManager windowManager;
    public Display display;
    public Point screenSize;
    public int screenWidth;
    public int offsetX = 0, offsetY = 0;

    protected boolean debug = false;

    /**
     * Reused by buildPath for projected-to-screen conversion, so no Point is allocated per vertex;
     * pointBuffer1 holds the start vertex and pointBuffer2 each following one.
     */
    public final Point pointBuffer1 = new Point();
    public final Point pointBuffer2 = new Point();
    /**
     * One path shared by all polygons: buildPath fills it and draw strokes it before the next
     * polygon overwrites it, so that order must be kept.
     */
    public final Path path = new Path();

    /**
     * Constructor
     * @param ctx
     */
    public ChartLimitOverlay(Context ctx, ArrayList<OfflineChart> offlineCharts) {
        super(ctx);
        this.context = ctx;
        this.offlineCharts = offlineCharts;

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeWidth(4);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAlpha(255);

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
        textPaint.setColor(Color.RED);
        textPaint.setAntiAlias(true);
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // Starting size of 20 density-independent pixels; draw replaces it with a zoom-based size
        // before drawing any label.
        textPaint.setTextSize(20 * scale);

        polygon = new ChartPolygon();
        polygons = new ArrayList();

        // Builds the polygons once here; this also removes null entries from the list passed in.
        setOfflineCharts(offlineCharts);
    }

    /**
     * Narrows a long to int or throws; for example 3000000000L exceeds Integer.MAX_VALUE and
     * raises IllegalArgumentException instead of wrapping to a negative value.
     */
    public static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Nothing is drawn in the shadow pass, so outlines and labels appear once per frame.
        if (shadow) return;
        if (polygons == null) return;

        final Projection pj = mapView.getProjection();
        path.rewind();

        // MapSize is the world width in pixels at this zoom; with 256-pixel tiles at zoom 3 that
        // is 2048, giving halfMapSize 1024.
        halfMapSize = TileSystem.MapSize(pj.getZoomLevel()) / 2;

        equatorY = pj.toPixelsFromMercator(0, halfMapSize * 2, null).y;

        windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;

        try {

            // Reset to red each frame because the blue pass below leaves the paint blue.
            strokePaint.setColor(Color.RED);
            for (final Object o : polygons) {
                final ChartPolygon polygon = (ChartPolygon) o;

                polygon.buildPath(pj);
                canvas.drawPath(path, strokePaint);
                path.rewind();
            }

            // Blue pass for status 0, using polygons.get(i) as the outline of
            // offlineCharts.get(i); setOfflineCharts keeps that pairing by adding an empty polygon
            // when parsing fails.
            for (int i = 0; i < offlineCharts.size(); i++) {
                offlineChart = offlineCharts.get(i);
                if (offlineChart != null && offlineChart.getDownload_status() == 0) {
                    strokePaint.setColor(Color.BLUE);
                    ((ChartPolygon) polygons.get(i)).buildPath(pj);
                    canvas.drawPath(path, strokePaint);
                    path.rewind();
                }
            }
        } catch (ConcurrentModificationException e) {
            Log.e(TAG, "ConcurrentModificationException" + e);
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e);
        }

        try {
            textPaint.setColor(Color.RED);
            for (int i = 0; i < offlineCharts.size(); i++) {

                offlineChart = offlineCharts.get(i);
                Point dstPoint = new Point();
                if (offlineChart != null) {

                    geoPoint.setLatitude(offlineChart.getCenterLat());
                    geoPoint.setLongitude(offlineChart.getCenterLon());
                    dstPoint = pj.toPixels(geoPoint, null);
                    final float scale = context.getResources().getDisplayMetrics().density;
                    // Label size grows with zoom: at zoom 10 on a density 2 screen it is 10 * 2 *
                    // 1.5 = 30 pixels.
                    textPaint.setTextSize(mapView.getZoomLevel() * scale * 1.5f);
                    canvas.drawText(offlineChart.getName(), dstPoint.x, dstPoint.y, textPaint);
                }
            }

            // Labels of charts with status 0 are drawn again in blue over their red ones, at the
            // same point and size.
            for (int i = 0; i < offlineCharts.size(); i++) {

                offlineChart = offlineCharts.get(i);
                Point dstPoint = new Point();

                if (offlineChart != null && offlineChart.getDownload_status() == 0) {
                    geoPoint.setLatitude(offlineChart.getCenterLat());
                    geoPoint.setLongitude(offlineChart.getCenterLon());
                    dstPoint = pj.toPixels(geoPoint, null);

                    textPaint.setColor(Color.BLUE);
                    final float scale = context.getResources().getDisplayMetrics().density;
                    textPaint.setTextSize(mapView.getZoomLevel() * scale * 1.5f);
                    canvas.drawText(offlineChart.getName(), dstPoint.x, dstPoint.y, textPaint);

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

    }

    public boolean setOfflineCharts(ArrayList<OfflineChart> offlineCharts) {
        // The polygon list is replaced before the null check, so a null argument leaves no
        // polygons and returns false.
        polygons = new ArrayList();

        if (offlineCharts == null) return false;
        try {
            for (int i = 0; i < offlineCharts.size(); i++) {

                offlineChart = offlineCharts.get(i);
                if (offlineChart == null) {
                    // Removes nulls from the caller's list and steps i back, so the element that
                    // shifted into index i is examined next and polygons stay paired with the
                    // remaining charts.
                    offlineCharts.remove(i);
                    i--;
                }
                else {
                    // Polygon text of ten characters or fewer falls back to the rectangle from the
                    // chart's bounds, in the order NW, NE, SE, SW.
                    if (offlineChart.getPolygon_string().length() <= 10) {
                        polygonPoints = new ArrayList(4);
                        polygon = new ChartPolygon();
                        geoPoint = new GeoPoint(offlineChart.getNorthlat(),offlineChart.getWestlong());
                        polygonPoints.add(geoPoint);
                        geoPoint = new GeoPoint(offlineChart.getNorthlat(),offlineChart.getEastlong());
                        polygonPoints.add(geoPoint);
                        geoPoint = new GeoPoint(offlineChart.getSouthlat(),offlineChart.getEastlong());
                        polygonPoints.add(geoPoint);
                        geoPoint = new GeoPoint(offlineChart.getSouthlat(),offlineChart.getWestlong());
                        polygonPoints.add(geoPoint);
                        polygon.setPoints(polygonPoints);
                        polygons.add(polygon);
                    } else {



                        // Strips the wrapper and splits on commas; each vertex is "lon lat", so
                        // for POLYGON((10 50,11 50,11 51)) the first vertex gets latitude 50 and
                        // longitude 10.
                        String[] stringArray = offlineChart.getPolygon_string().replace("POLYGON((", "").replace("))", "").split(",");
                        polygonPoints = new ArrayList<GeoPoint>(stringArray.length);
                        polygon = new ChartPolygon();

                        try {
                            for (int j = 0; j < stringArray.length; j++) {
                                String[] latLon = stringArray[j].split(" ");
                                geoPoint = new GeoPoint(Double.parseDouble(latLon[1]), Double.parseDouble(latLon[0]));
                                polygonPoints.add(geoPoint);
                            }
                            polygon.setPoints(polygonPoints);
                            polygons.add(polygon);
                        } catch(Exception e){
                            Log.e(TAG, ""+e.getMessage());
                            polygons.add(new ChartPolygon());
                        }
                    }
                }
            }
        }catch (ArrayIndexOutOfBoundsException e){
            Log.e(TAG, "ArrayIndexOutOfBoundsException: "+e.getMessage(), e);
        }

        return true;

    }

    /**
     * Holds a chart outline as Points that first carry E6 latitude in x and E6 longitude in y,
     * then are converted in place to projected pixels the first time the polygon is drawn.
     */
    public class ChartPolygon {
        /**
         * False while points still hold E6 latitude and longitude, true once buildPath has
         * replaced them with projected values, so they are never converted twice.
         */
        public boolean dirty;
        public int[][] coords = new int[0][2];
        public ArrayList points = new ArrayList();

        /**
         * Constructor
         */
        public ChartPolygon(){
            dirty = false;
        }

        public void buildPath(final Projection pj) {
            final int numPoints = points.size();
            // Fewer than two vertices draw nothing; an empty polygon added after a parse failure
            // ends here.
            if (numPoints < 2) return;
            // Converting in place and then setting the flag runs the projection once per
            // setPoints, not once per frame.
            if (!dirty){
                // precalculate projected coordinates
                for (int i=0; i<numPoints; i++)
                    pj.toProjectedPixels(((Point)points.get(i)).x, ((Point)points.get(i)).y, (Point)points.get(i));
                dirty = true;
            }
            Point p = pj.toPixelsFromProjected((Point)points.get(0), pointBuffer1);
            int prev_x = p.x;
            int prev_y = p.y;
            path.rewind();
            path.moveTo(p.x, p.y);
            // Starts at index 0, the moveTo vertex, which the distance test skips, so drawing
            // really begins at the second vertex.
            for (int i=0; i<numPoints; i++){
                p = pj.toPixelsFromProjected((Point)points.get(i), pointBuffer2);
                // Skips vertices within one pixel (Manhattan distance) of the last drawn one;
                // (100,100) then (101,100) gives 1 and is dropped.
                if (Math.abs(p.x - prev_x) + Math.abs(p.y - prev_y) > 1) {
                    // Splits a horizontal jump over half the world width, or a crossing of
                    // equatorY. With halfMapSize 512, prev_x 1000 and p.x 20, x2 becomes 1044 and
                    // x1 becomes -24. The path then draws 1000 to 1044, jumps to -24 and continues
                    // to 20.
                    if(Math.abs(p.x - prev_x) > halfMapSize || ((p.y >= equatorY) != (prev_y >= equatorY))){
                        int x1 = prev_x;
                        int y1 = prev_y;
                        int x2 = p.x;
                        int y2 = p.y;

                        if(Math.abs(x2 - x1) > halfMapSize){
                            if(x2 < x1){
                                x2 += 2*halfMapSize;
                                x1 -= 2*halfMapSize;
                            } else {
                                x2 -= 2*halfMapSize;
                                x1 += 2*halfMapSize;
                            }
                        }


                        // The vertical case mirrors the horizontal one: the two ends are moved by
                        // one full map size in opposite directions across equatorY.
                        if ((p.y >= equatorY) != (prev_y >= equatorY)) {
                            if(p.y >= equatorY){
                                y2 -= 2*halfMapSize;
                                y1 += 2*halfMapSize;
                            } else {
                                y2 += 2*halfMapSize;
                                y1 -= 2*halfMapSize;
                            }
                        }

                        path.lineTo(x2, y2);
                        path.moveTo(x1, y1);

                    }
                    path.lineTo(p.x, p.y);
                    prev_x = p.x;
                    prev_y = p.y;
                }
            }
            // Closes the current subpath back to its last moveTo, which after a split is the
            // shifted point rather than the first vertex.
            path.close();
        }

        /**
         * Sets the points of this polygon
         * @param pts
         */
        public void setPoints(final List<GeoPoint> pts) {
            final int size = pts.size();
            // Rebuilds coords and points from scratch, and clearing dirty makes the next buildPath
            // project the new E6 values.
            coords = new int[size][2];
            points = new ArrayList(size);
            int i = 0;
            for (final GeoPoint gp : pts) {
                coords[i][0] = gp.getLatitudeE6();
                coords[i][1] = gp.getLongitudeE6();
                points.add(new Point(gp.getLatitudeE6(), gp.getLongitudeE6()));

                i++;
            }
            dirty = false;
        }
    }



}
