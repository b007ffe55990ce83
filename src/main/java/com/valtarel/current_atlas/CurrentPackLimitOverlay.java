/*
 * Draws the outline and name of each current pack on an osmdroid map. The constructor sets up two
 * paints and calls setOfflineCharts, which builds one PackBoundary per non-null pack from its
 * polygon string or, failing that, its bounding box, so paths.get(i) lines up with
 * currentPacks.get(i). On each non-shadow pass, draw stores the world size and origin for this
 * zoom, asks each boundary to build the shared path field, strokes it in red, and strokes owned
 * packs again in blue. Names are then drawn at each pack's center the same way. PackBoundary is an
 * inner class that writes into the outer path, startPoint and tempPoint and reads halfMapSize and
 * originY, so those values must be set before buildPath runs, and path must be stroked before the
 * next boundary rewinds it.
 */
package com.valtarel.current_atlas;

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
import java.util.Iterator;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class CurrentPackLimitOverlay extends Overlay {
    /** Tag for use when logging. */
    public static final String TAG = CurrentPackLimitOverlay.class.getSimpleName();

    protected boolean debug = false;

    /**
     * Raw list of PackBoundary objects, one per pack and in the same order as currentPacks; draw
     * relies on that order when it redraws owned packs.
     */
    public ArrayList paths; // contains the polygons paths for all charts
    public PackBoundary currentPath;
    public Context context;

    protected ArrayList<CurrentPack> currentPacks;
    protected CurrentPack currentPack;

    public List points;
    public GeoPoint geoPoint;

    // needed for the path drawing!
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Shared output of PackBoundary.buildPath: every boundary rewrites this one Path, and draw
     * strokes it straight after each build.
     */
    public final Path path = new Path();
    /**
     * startPoint and tempPoint are reused as output buffers for projection calls in buildPath, so
     * no new Point is allocated per vertex.
     */
    public final Point startPoint = new Point();
    public final Point tempPoint = new Point();

    /**
     * Half the world width in pixels at the current zoom, and the screen y of the map's far
     * mercator edge. draw sets both before drawing, and buildPath uses them to spot segments that
     * wrap around the map.
     */
    public int halfMapSize;
    public int originY;

    // For Safe display : detect the dateline!
    public WindowManager windowManager;
    public Display display;
    public Point screenSize;
    public int screenWidth;
    public Paint strokePaint;
    public Paint textPaint;


    /*****
     * Constructor
     * Draws the boundary and the name of every current pack: all packs are drawn in red,
     * the packs owned by the user are then redrawn in blue.
     */
    public CurrentPackLimitOverlay(Context context, ArrayList<CurrentPack> currentPacks) {
        super(context);

        this.context = context;
        this.currentPacks = currentPacks;

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeWidth(4.0f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAlpha(255);

        textPaint = new Paint(); // Paint for text
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
        textPaint.setColor(Color.RED); // Red by default
        textPaint.setAntiAlias(true); // Antialias
        textPaint.setTextSize(context.getResources().getDisplayMetrics().density * 20.0f);
        currentPath = new PackBoundary();

        paths = new ArrayList();
        setOfflineCharts(currentPacks);
    }

    /** Casts a long to an int, throwing if the value does not fit. */
    public static int safeLongToInt(long l) {
        // Values outside the int range throw; for example, 3000000000L fails here, while
        // 2147483647L is returned unchanged.
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing; all drawing happens in the normal pass.
        if (shadow)
            return;
        if (paths == null)
            return;

        final Projection pj = mapView.getProjection();
        // path is cleared before any boundary uses it. The statements below then take half the map
        // width at this zoom (1024 with 256-pixel tiles at zoom 3) and the screen y of the map's
        // bottom mercator edge, both read later by buildPath.
        path.rewind();

        // Only for Detecting Dateline , in order to manage DateLine detection
        halfMapSize = TileSystem.MapSize(pj.getZoomLevel()) / 2;
        originY = pj.toPixelsFromMercator(0, halfMapSize * 2, null).y;
        windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;

        // Any exception here is logged and stops the outlines only; the name-drawing block below
        // still runs.
        try {
            // Draw all the polygons of the packs
            strokePaint.setColor(Color.RED);
            // Each boundary is first stroked in red. buildPath leaves its outline in path, which
            // is drawn and then rewound so the next boundary starts empty.
            for (Iterator iterator = paths.iterator(); iterator.hasNext(); ) {
                PackBoundary pb = (PackBoundary) iterator.next();
                pb.buildPath(pj);
                canvas.drawPath(path, strokePaint);
                path.rewind();
            }
            // Then repaint the polygons of the packs owned by the user
            for (int i = 0; i < currentPacks.size(); i++) {
                // Index i is also used on paths, which works because setOfflineCharts added
                // exactly one boundary per remaining pack, in order. Owned packs are stroked again
                // in blue over their red outline.
                currentPack = currentPacks.get(i);
                if (currentPack != null && currentPack.isOwned()) {
                    strokePaint.setColor(Color.BLUE);
                    PackBoundary pb = (PackBoundary) paths.get(i);
                    pb.buildPath(pj);
                    canvas.drawPath(path, strokePaint);
                    path.rewind();
                }
            }

        } catch (ConcurrentModificationException e) {
            Log.e(TAG, "ConcurrentModificationException" + e);
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e);
        }

        // Names follow the same two-pass order as the outlines: red for every pack, then blue over
        // the owned ones.
        try {
            // Draw all the names of the packs on the screen
            textPaint.setColor(Color.RED);
            for (int i = 0; i < currentPacks.size(); i++) {
                currentPack = currentPacks.get(i);
                Point gp = new Point();

                if (currentPack != null) {
                    // The GeoPoint left in the geoPoint field by setOfflineCharts is reused here,
                    // overwritten with each pack's center instead of allocating a new one.
                    geoPoint.setLatitude(currentPack.getCenterLat());
                    geoPoint.setLongitude(currentPack.getCenterLon());
                    Point p = pj.toPixels(geoPoint, null);

                    // Text size grows with zoom and replaces the size set in the constructor; for
                    // example, density 2 at zoom 10 gives 2 × 10 × 3 = 60 pixels.
                    textPaint.setTextSize(context.getResources().getDisplayMetrics().density
                            * mapView.getZoomLevel() * 3);
                    // Draw the Text on chart
                    canvas.drawText(currentPack.getName(), p.x, p.y, textPaint);
                }
            }
            // Then repaint the names of the packs owned by the user in blue
            for (int i = 0; i < currentPacks.size(); i++) {
                currentPack = currentPacks.get(i);
                Point gp = new Point();

                // Owned pack names are drawn a second time in blue at the same spot, covering the
                // red text drawn above.
                if ((currentPack != null) && (currentPack.isOwned())) {
                    int color = Color.BLUE;
                    geoPoint.setLatitude(currentPack.getCenterLat());
                    geoPoint.setLongitude(currentPack.getCenterLon());
                    Point p = pj.toPixels(geoPoint, null);
                    textPaint.setColor(color);
                    textPaint.setTextSize(context.getResources().getDisplayMetrics().density
                            * mapView.getZoomLevel() * 3);
                    // Draw the Text on chart
                    canvas.drawText(currentPack.getName(), p.x, p.y, textPaint);
                }
            }

        } catch (Exception e) {
           Log.e(TAG,""+e.getMessage());
        }

    }

    /**
     * Parse the polygon strings of the packs into usable coordinate lists
     * */
    public boolean setOfflineCharts(ArrayList<CurrentPack> lpolygonsList) {

        // paths is replaced even when the list is null, so a null list leaves no boundaries to
        // draw. false is returned only in that case.
        paths = new ArrayList();
        if (lpolygonsList == null)
            return false;
        try {
            for (int i = 0; i < lpolygonsList.size(); i++) {
                currentPack = lpolygonsList.get(i);
                // A null entry is removed from the caller's list, and i is stepped back so the
                // element that shifts into slot i is checked next. This keeps the list and paths
                // the same length and order.
                if (currentPack == null)
                    lpolygonsList.remove(i--);
                else {
                    // Polygon strings of 10 characters or fewer are replaced by the bounding-box
                    // corners in the order NW, NE, SE, SW.
                    if(currentPack.getPolygon_string().length() <= 10) {
                        // empty or invalid polygon: use bounding-box rectangle
                        points = new ArrayList(4);
                        currentPath = new PackBoundary();
                        geoPoint = new GeoPoint(currentPack.getNorthlat(), currentPack.getWestlong());
                        points.add(geoPoint);
                        geoPoint = new GeoPoint(currentPack.getNorthlat(), currentPack.getEastlong());
                        points.add(geoPoint);
                        geoPoint = new GeoPoint(currentPack.getSouthlat(), currentPack.getEastlong());
                        points.add(geoPoint);
                        geoPoint = new GeoPoint(currentPack.getSouthlat(), currentPack.getWestlong());
                        points.add(geoPoint);
                        currentPath.setPoints(points);
                        paths.add(currentPath);
                    } else {
                        // Removes the POLYGON(( and )) wrapper and splits on commas into "lon lat"
                        // pairs; "POLYGON((-4.5 48.5,-4.4 48.5))" gives ["-4.5 48.5", "-4.4
                        // 48.5"].
                        String coords[] = currentPack.getPolygon_string().replace("POLYGON((", "").replace("))", "").split(",");

                        points = new ArrayList(coords.length);
                        currentPath = new PackBoundary();

                        try {
                            for (int ii = 0; ii < coords.length; ii++) {
                                String temp[] = coords[ii].split(" ");
                                // Each pair is split on a single space: the first token is
                                // longitude and the second is latitude, so "-4.5 48.5" becomes
                                // GeoPoint(48.5, -4.5).
                                geoPoint = new GeoPoint(Double.parseDouble(temp[1]), Double.parseDouble(temp[0]));
                                points.add(geoPoint);
                            }
                            currentPath.setPoints(points);
                            paths.add(currentPath);
                        } catch (Exception e) {
                            Log.e(TAG,""+e.getMessage());
                            // On a parse failure the boundary is still added, but with no points,
                            // so buildPath returns early for it while index alignment with the
                            // pack list is kept.
                            paths.add(currentPath);
                        }
                    }
                }

            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "ArrayIndexOutOfBoundsException: " + e.getMessage(), e);
        }
        return true;
    }

    /**
     * Holds one outline. coordinates keeps an E6 copy of the vertices, while projectedPoints
     * starts with the same E6 values and is converted in place to projected pixels the first time
     * buildPath runs.
     */
    public class PackBoundary {
        public int[][] coordinates;
        public ArrayList projectedPoints;
        public boolean projected;

        public PackBoundary() {
            coordinates = new int[0][2];
            projectedPoints = new ArrayList();
            projected = false;
        }

        /**
         * Writes this outline into the outer path field as screen pixels, adding breaks where a
         * segment crosses the map's wrap edges.
         */
        public void buildPath(org.osmdroid.views.Projection pj) {
            final int size = projectedPoints.size();
            // With fewer than two vertices nothing is added, and path stays as draw last rewound
            // it.
            if (size < 2)
                return;
            // The conversion overwrites the points in place, so the flag stops a later call from
            // treating pixel values as coordinates again; setPoints clears it.
            if (projected == false) {
                // Projection not done yet !
                for (int i = 0; i < size; i++) {
                    final Point pt = (Point) projectedPoints.get(i);
                    pj.toProjectedPixels(pt.x, pt.y, pt);
                }
                projected = true;
            }

            final Point coords = (Point) projectedPoints.get(0);
            // start is the startPoint field and tracks the last drawn vertex in screen pixels.
            final Point start = pj.toPixelsFromProjected(coords, startPoint);
            path.rewind();
            path.moveTo(start.x, start.y);
            // The loop starts at vertex 0, which lies on start, so that vertex is skipped by the
            // distance check below.
            for (int i = 0; i < size; i++) {
                final Point pt = (Point) projectedPoints.get(i);
                final Point end = pj.toPixelsFromProjected(pt, tempPoint);
                // Draw the line from start to stop
                // if difference is too small , don't draw it !
                int skip = Math.abs(end.x - start.x) + Math.abs(end.y - start.y);
                // Vertices within a Manhattan distance of 1 pixel are skipped without moving
                // start, so the next vertex is measured from the last drawn one.
                if (skip <= 1) // don't draw less than 2px !
                    continue;

                // IF DETECTS DATELINE CROSS
                if ((Math.abs(end.x - start.x) > halfMapSize) ||
                        ((end.y < originY) != (start.y < originY)) ) {

                    // endx/endy start from start's coordinates and startx/starty from end's; both
                    // are shifted by a whole map size below to make off-screen wrapped copies.
                    int endx = start.x, endy = start.y;
                    int startx = end.x, starty = end.y;

                    // Example with halfMapSize 256: start.x 500 and end.x 10 differ by 490 > 256
                    // and end is left of start, so startx = 10 + 512 = 522 and endx = 500 - 512 =
                    // -12.
                    if (Math.abs(end.x - start.x) > halfMapSize) {
                        // Dateline, so we check if its coming from the right to
                        // the left or from the left to the right of the screen)
                        if (end.x < start.x) {
                            startx += halfMapSize * 2;
                            endx -= halfMapSize * 2;
                        } else {
                            startx -= halfMapSize * 2;
                            endx += halfMapSize * 2;
                        }
                    }
                    // The two points lie on different sides of the originY row, so the y values
                    // are shifted by a full map size the same way.
                    if ((end.y < originY) != (start.y < originY)) {
                        // Avoid wrong Y side (if one side is on the upper part
                        // of the map, and the other is on the lower part of map
                        if (end.y >= originY) {
                            starty -= halfMapSize * 2;
                            endy += halfMapSize * 2;
                        } else {
                            starty += halfMapSize * 2;
                            endy -= halfMapSize * 2;
                        }

                    }
                    // Draws from start out to the wrapped copy of end beyond one edge, then jumps
                    // to the wrapped copy of start beyond the other edge, so the lineTo below
                    // enters from there.
                    path.lineTo(startx, starty);
                    path.moveTo(endx, endy);
                }
                // Finally draw the line from start to stop
                path.lineTo(end.x, end.y);

                start.x = end.x; start.y = end.y;

            }
            // Closing joins the last drawn vertex back to the first.
            path.close();
        }

        /**
         * Point x holds latitude E6 and y holds longitude E6, the order buildPath passes to
         * toProjectedPixels; latitude 48.5 is stored as 48500000. Clearing projected makes the
         * next buildPath convert these new points.
         */
        public void setPoints(final List aPoints) {
            int i = 0;
            coordinates = new int[aPoints.size()][2];
            projectedPoints = new ArrayList(aPoints.size());
            for (final Iterator iterator = aPoints.iterator(); iterator.hasNext();) {
                final GeoPoint gp = (GeoPoint) iterator.next();
                coordinates[i][0] = gp.getLatitudeE6();
                coordinates[i][1] = gp.getLongitudeE6();
                projectedPoints.add(new Point(gp.getLatitudeE6(), gp.getLongitudeE6()));
                i++;
            }
            projected = false;
        }

    }

}
