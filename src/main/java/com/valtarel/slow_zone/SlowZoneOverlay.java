/*
 * Draws slow zones on an osmdroid map as orange polygons, each labelled with a percentage. The
 * constructor reads paint settings from default preferences and calls setSlowZone, which turns
 * each polygon of each SlowZone into a ProjectedPolygon holding E6 coordinates and the zone's
 * polar efficiency as a whole percent. On each non-shadow draw, the overlay computes the map
 * half-size and a y reference for the current zoom. Each ProjectedPolygon then writes its outline
 * into the overlay's single Path, which is drawn and rewound before the next polygon. The Path and
 * the two scratch Points belong to the outer class and are shared by every polygon, so polygons
 * are built and drawn strictly one at a time.
 */
package com.valtarel.slow_zone;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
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

public class SlowZoneOverlay extends Overlay {

	public static final String TAG = "SlowZoneOverlay";
	protected SlowZone slowZone;

	public Context context;
	public Paint zonePaint;
	public Paint labelPaint;
	/**
	 * The caller's list; setSlowZone removes null entries from it in place.
	 */
	protected ArrayList<SlowZone> slowZones;
	/**
	 * Raw list of ProjectedPolygon, one per SlowZone polygon. setSlowZone replaces it with a new
	 * list each time, and draw casts it back when iterating.
	 */
	public ArrayList zones;
	public int pointCount = 0;
	public int centerLatE6;
	public int centerLonE6;
	public int index = 0;
	public ProjectedPolygon currentZone;
	public List geoPoints;
	public GeoPoint currentPoint;
    public double sumLatitude;
    public double sumLongitude;
    public int polarEfficiencyPercent;

	protected boolean debug = false;
    /**
     * One path reused for every polygon: buildPath fills it, draw paints it, and it is rewound
     * between polygons.
     */
    private final Path path = new Path();
    /**
     * In buildPath it holds the pixel of the previous vertex. In draw it receives the label
     * position after buildPath is finished with it.
     */
    private final Point scratchPointA = new Point();
    private final Point scratchPointB = new Point();
    /**
     * Set by draw for the current zoom before any buildPath call reads them.
     */
    private int halfMapSize;
    private int originY;
    private int screenWidth;

    public Display display;
    public WindowManager windowManager;
    public Point screenSize;

    public SlowZoneOverlay(Context context, ArrayList<SlowZone> slowZones) {
		super(context);
		this.context = context;
        this.slowZones = slowZones;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 50 when the setting is absent. It is read on a 0 to 100 scale and scaled to
        // an alpha below.
        int slowzones_transparency = settings.getInt("slowzones_transparency", 50) ;
        if (slowzones_transparency < 0) {
            slowzones_transparency = 0;
        }

        // For example, 50 gives 50 * 2.55 = 127.5, which rounds to 128. Anything above 100 is
        // capped at 255.
        int slowzones_alpha = Math.min(255, safeLongToInt(Math.round(((double)slowzones_transparency * 2.55))));
        boolean slowzones_contour_only = settings.getBoolean("slowzones_contour_only", false);

        zonePaint = new Paint();
        zonePaint.setAntiAlias(true);
        zonePaint.setColor(Color.rgb(255, 165, 0)); // orange
        zonePaint.setAlpha(slowzones_alpha);
        zonePaint.setStrokeWidth(4);
        // fill or stroke ?
        if (slowzones_contour_only) {
            // only contour
            zonePaint.setStyle(Paint.Style.STROKE);
            zonePaint.setAlpha(255); // contours are opaque
        } else {
            // fill with transparent colour
            zonePaint.setStyle(Paint.Style.FILL);
            zonePaint.setAlpha(slowzones_alpha);
        }

        labelPaint = new Paint();
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(2);
        labelPaint.setColor(Color.rgb(255, 0, 0));
        labelPaint.setAntiAlias(true);
        // Text size scales with screen density, so a density of 2 gives 31 pixels.
        labelPaint.setTextSize(15.5f * context.getResources().getDisplayMetrics().density);

        this.currentZone = new ProjectedPolygon();
        this.zones = new ArrayList();
        // Replaces the empty list created just above with one built from the given zones.
        setSlowZone(this.slowZones);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {

		// The shadow pass draws nothing. Each zone is drawn once, on the normal pass.
		if (shadow == false && zones != null) {
			// Create the points path
			Projection pj = mapView.getProjection();
            path.rewind();

            // aux vars to avoid re-calculating the crossing of the screen edges
            halfMapSize = TileSystem.MapSize(pj.getZoomLevel()) / 2;
            // Screen y of the Mercator point at full map height. buildPath compares vertex y
            // values with it to detect a segment crossing the map's vertical seam.
            originY = pj.toPixelsFromMercator(0, halfMapSize * 2, null).y;

            // The screen size is fetched from the application context on every draw.
            windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
            screenWidth = screenSize.x;

            try {
				// Draw the lines
				for (ProjectedPolygon zone : (ArrayList<ProjectedPolygon>) zones) {
					// Fills the shared path. A polygon with fewer than two points leaves it empty,
					// so drawPath paints nothing for it.
					zone.buildPath(pj);
					canvas.drawPath(path, zonePaint);
                    // Draw current zone %
                    if (zone.toGeoPoints().size() > 0) {
                        // only draw when zoom>5 (to avoid "stacking" all %)
                        if (pj.getZoomLevel() > 5) {
                            // The point is built from latitude and longitude E6, projected in
                            // place, then converted to screen pixels into scratchPointA.
                            Point center = new Point(zone.getCenterLatE6(), zone.getCenterLonE6());
                            pj.toProjectedPixels(center.x, center.y, center);
                            center = pj.toPixelsFromProjected(center, scratchPointA);
                            canvas.drawText(String.valueOf(zone.getPercent()) + "%", center.x, center.y, labelPaint);
                        }
                    }
                    // Clears the path so the next zone does not redraw this outline.
                    path.rewind();

				}
			} catch (ConcurrentModificationException e) {
                Log.e(TAG, "ConcurrentModificationException" + e);
            } catch (Exception e){
                Log.e(TAG, "Exception" + e);
            }
		}
	}

	/**
	 * Rebuilds zones from scratch, one ProjectedPolygon per polygon of each non-null SlowZone.
	 * Returns false only for a null list, leaving zones empty. Returns true otherwise, even if an
	 * index error stopped the loop partway through.
	 */
	public boolean setSlowZone(ArrayList<SlowZone> slowZones) {

        zones = new ArrayList();

		if (slowZones == null) {
			return false;
		} else {
            try {
                for (int i = 0; i < slowZones.size(); i++) {
                    this.slowZone = slowZones.get(i);
                    if (this.slowZone != null) {
                        for (int j = 0; j < this.slowZone.getNumberOfPolygons(); j++) {
                            SlowZone.Polygon p = this.slowZone.getPolygons().get(j);

                            // The last stored point closes the ring by repeating the first, so the
                            // loop below uses only the first pointCount - 1 points.
                            pointCount = p.getPoints().size();
                            geoPoints = new ArrayList(pointCount);
                            currentZone = new ProjectedPolygon();

                            sumLatitude = 0;
                            sumLongitude = 0;
                            // With 5 stored points (4 vertices plus the closing one), m runs 0 to
                            // 3 and each coordinate is divided by 4, so the sums become the mean
                            // of the 4 vertices.
                            for (int m = 0; m < pointCount - 1; m++) {
                                currentPoint = new GeoPoint((int) (p.getPoints().get(m).getLatitude() * 1e6), (int) (p.getPoints().get(m).getLongitude() * 1e6));
                                geoPoints.add(currentPoint);
                                if (pointCount > 1) {
                                    sumLatitude += p.getPoints().get(m).getLatitude() / (pointCount - 1);
                                    sumLongitude += p.getPoints().get(m).getLongitude() / (pointCount - 1);
                                }
                            }
                            // add geopoints to current zone
                            currentZone.setPoints(geoPoints);
                            // add projected polygon to zones
                            zones.add(currentZone);

                            // center of the zone
                            centerLatE6 = ((int) (sumLatitude * 1e6));
                            centerLonE6 = ((int) (sumLongitude * 1e6));

                            // Truncated toward zero: an efficiency of 0.85 gives 85.
                            polarEfficiencyPercent = (int) (this.slowZone.getPolarEfficiency() * 100);
                            // add percent to current zone
                            currentZone.setPercent(polarEfficiencyPercent);
                        }
                    } else {
                        // Removes the null entry from the caller's list and steps i back, so the
                        // element shifted into slot i is not skipped.
                        slowZones.remove(i);
                        i--;
                    }
                }
            } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                // Zones added before the error stay in zones and are still drawn.
                Log.e(TAG, "ArrayIndexOutOfBoundsException: " + e.getMessage(), e);
            }
            return true;
		}

	}

    /**
     * Narrows a long to an int. Throws IllegalArgumentException instead of letting the value wrap.
     */
    public static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                        (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    /**
     * One polygon of a slow zone. It keeps E6 coordinates in coords, a parallel list of Points
     * that are turned into projected pixels on first use, and the percent shown as its label. It
     * draws into the outer overlay's path.
     */
    public class ProjectedPolygon {

        // the visual representation of the polygon (a set of pixels), projected (lazily) on demand
        // will be then, directly used by the MapView. Reusing work, for efficiency
        public ArrayList/*<Point>*/ projectedPoints;
        /**
         * True once projectedPoints hold projected values instead of raw E6 values. Only setPoints
         * resets it.
         */
        public boolean projected;
        // percent of the current zone
        public int percent;
        /**
         * One row per vertex: [0] latitude E6, [1] longitude E6.
         */
        public int[][] coords;

        public ProjectedPolygon(){
            coords = new int[0][2];
            projectedPoints = new ArrayList();
            projected = false;
            // Label value used until setPercent is called.
            percent = 1 ;
        }

        /**
         * Writes this polygon's closed outline into the outer path. It projects the points once
         * and reuses the result, then converts each point to screen pixels for this frame. It also
         * splits segments that jump across the map's horizontal or vertical seam.
         */
        public void buildPath(final Projection pj) {
            // new points after projection
            int size = this.projectedPoints.size();
            Point point = null;

            if (size < 2) return ; // needs, at least, two points per polygon

            // new points are projected (lazily)
            if (!this.projected) {
                // Projects each Point in place from (latitude E6, longitude E6). After the first
                // call the cached values are reused until setPoints supplies new points.
                for(int i = 0; i < size; i++) {
                    // No new object creations here, we reuse the existing one
                    point = (Point) this.projectedPoints.get(i);
                    pj.toProjectedPixels(point.x, point.y, point);
                }
                this.projected = true;
            }

            // Starts the path at the first vertex. point keeps the last vertex actually drawn to.
            point = pj.toPixelsFromProjected((Point) this.projectedPoints.get(0), SlowZoneOverlay.this.scratchPointA);
            path.rewind();
            path.moveTo(point.x, point.y);
            for(int i = 0; i < size; i++) {
                Point point1 = pj.toPixelsFromProjected((Point) this.projectedPoints.get(i), SlowZoneOverlay.this.scratchPointB);
                // Skips vertices within one pixel (in |dx| + |dy|) of the last drawn vertex, so
                // nearly identical points add no segments.
                if(Math.abs(point1.x - point.x) + Math.abs(point1.y - point.y) > 1) {
                    // the segment wraps around the map horizontally or vertically
                    if (Math.abs(point1.x - point.x) > SlowZoneOverlay.this.halfMapSize
                            || (point1.y >= SlowZoneOverlay.this.originY) != (point.y >= SlowZoneOverlay.this.originY)) {
                        // With halfMapSize 512, prevX 1000 and nextX 20: the jump of 980 exceeds
                        // 512 and next is west, so nextX becomes 1044 and prevX becomes -24. The
                        // path runs off the east edge, then resumes from beyond the west edge to
                        // reach x 20.
                        int prevX = point.x;
                        int prevY = point.y;
                        int nextX = point1.x;
                        int nextY = point1.y;
                        if (Math.abs(nextX - prevX) > SlowZoneOverlay.this.halfMapSize) {
                            // The shift direction depends on the direction of the jump.
                            if (nextX < prevX) {
                                // next point west of the previous one
                                nextX += (SlowZoneOverlay.this.halfMapSize * 2);
                                prevX -= (SlowZoneOverlay.this.halfMapSize * 2);
                            } else {
                                // next point east of the previous one
                                nextX -= (SlowZoneOverlay.this.halfMapSize * 2);
                                prevX += (SlowZoneOverlay.this.halfMapSize * 2);
                            }
                        }
                        // The same shift is applied vertically when the two vertices lie on
                        // opposite sides of originY.
                        if ((point1.y >= SlowZoneOverlay.this.originY) != (point.y >= SlowZoneOverlay.this.originY)) {
                            if (point1.y >= SlowZoneOverlay.this.originY) {
                                nextY -= (SlowZoneOverlay.this.halfMapSize * 2);
                                prevY += (SlowZoneOverlay.this.halfMapSize * 2);
                            }
                            else {
                                nextY += (SlowZoneOverlay.this.halfMapSize * 2);
                                prevY -= (SlowZoneOverlay.this.halfMapSize * 2);
                            }
                        }
                        // Draws to the shifted copy of the next vertex, then lifts the pen to the
                        // shifted copy of the previous vertex so the following lineTo finishes the
                        // crossing.
                        SlowZoneOverlay.this.path.lineTo((float) nextX, (float) nextY);
                        SlowZoneOverlay.this.path.moveTo((float) prevX, (float) prevY);
                    }
                    SlowZoneOverlay.this.path.lineTo((float) point1.x, (float) point1.y);
                    // Copies coordinates rather than the reference, because point1 is refilled
                    // through scratchPointB on the next pass.
                    point.x = point1.x;
                    point.y = point1.y;
                }
            }
            // Joins the last vertex back to the first, so the outline is closed even without a
            // repeated end point.
            SlowZoneOverlay.this.path.close();
        }

        /**
         * Averages the latitudes in coords. Each value is integer-divided by count before summing,
         * so 45000001 and 45000002 with count 2 give 22500000 + 22500001 = 45000001. Returns 0
         * when there are no points.
         */
        public int getCenterLatE6() {
            int count = this.projectedPoints.size();
            double sumLat = 0;
            if (count > 0) {
                for (int j = 0; j < count; j++) {
                    sumLat += coords[j][0] / count;
                }
            }
            return((int)sumLat);
        }

        public int getCenterLonE6() {
            int count = this.projectedPoints.size();
            double sumLon = 0;
            if (count > 0) {
                for (int j = 0; j < count; j++) {
                    sumLon += coords[j][1] / count;
                }
            }
            return((int)sumLon);
        }

        /**
         * Builds fresh GeoPoints from coords. draw uses only the size of the result, to skip
         * labels for empty polygons.
         */
        public ArrayList toGeoPoints() {
            int size = this.coords.length;
            ArrayList pt = new ArrayList(size);

            for(int i = 0; i < size; ++i) {
                pt.add(new GeoPoint(this.coords[i][0], this.coords[i][1]));
            }
            return pt;
        }

        //to return slowzone percent
        public int getPercent() {
            return(this.percent);
        }

        @SuppressWarnings("unchecked")
        public void setPoints(final List/*<GeoPoint>*/ pt) {
            int size = pt.size();
            // Rebuilds both arrays at the new size. Each Point first holds (latitude E6, longitude
            // E6) until buildPath projects it.
            this.coords = new int[size][2];
            this.projectedPoints = new ArrayList(size);
            int i = 0;

            for (GeoPoint gp : (List<GeoPoint>) pt) {
                this.coords[i][0] = gp.getLatitudeE6();
                this.coords[i][1] = gp.getLongitudeE6();
                this.projectedPoints.add(new Point(gp.getLatitudeE6(), gp.getLongitudeE6()));
                ++i;
            }
            // Forces the next buildPath to project the new points instead of reusing old pixels.
            this.projected = false;
        }

        public void setPercent(final int percent) {
            this.percent = percent;
        }
    }
}
