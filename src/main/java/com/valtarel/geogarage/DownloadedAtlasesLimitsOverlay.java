/*
 * Draws on an osmdroid map the rectangular bounds of the downloaded GeoGarage atlases for the
 * layer named in preferences, coloured by each atlas's maximum zoom. The constructor calls
 * updateUI, which asks a newly built GeoGarageMBTilesCache for that layer's atlases and passes
 * them to setOfflineCharts. That method turns each atlas into a four-corner LimitsPolygon and
 * sorts it into one of three lists. On each draw the overlay first sets halfMapSize and mapBottom
 * for the current zoom. It then has every polygon rebuild the shared path field and strokes it, so
 * those two fields must be set before any updatePath call.
 */
package com.valtarel.geogarage;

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

import com.valtarel.chart.OfflineChart;
import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the bounds of the downloaded GeoGarage atlases on the MapView,
 * coloured by the max zoom of each atlas.
 */
public class DownloadedAtlasesLimitsOverlay extends Overlay {
	public static final String TAG = DownloadedAtlasesLimitsOverlay.class.getSimpleName();

    /**
     * Narrows a long only when it fits in an int; for example 3000000000L is above
     * Integer.MAX_VALUE and throws IllegalArgumentException instead of wrapping to a negative int.
     */
    public static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

	protected boolean debug = false;

	protected OfflineChart offlineChart;

    // ===========================================================
    // Fields
    // ===========================================================
    public Context context;
    public SharedPreferences preferences;
    public Paint strokePaint;
    public Paint textPaint;

    public LimitsPolygon polygon;
    public ArrayList lowZoomPolygons;
    public ArrayList midZoomPolygons;
    public ArrayList highZoomPolygons;
    public GeoPoint currentGeoPoint;
    public List points;

    // Half the map size in pixels at the current zoom level
    public int halfMapSize;
    public int mapBottom;
    public int screenWidth;
    public WindowManager windowManager;
    public Display display;
    public Point screenSize;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Shared by every LimitsPolygon: updatePath writes into it and draw strokes it straight after,
     * so one polygon's outline must be drawn before the next polygon rebuilds it.
     */
    public final Path path = new Path();
    /**
     * Scratch points reused by updatePath so no Point is allocated per vertex on each draw;
     * firstPixelPoint also serves as the last point added to the path.
     */
    public final Point firstPixelPoint = new Point();
    public final Point pixelPoint = new Point();

    /**
     * Constructor
     * @param context
     */
    public DownloadedAtlasesLimitsOverlay(Context context) {

        super(context);
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeWidth(10);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAlpha(255);

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
        textPaint.setColor(Color.RED);
        textPaint.setAntiAlias(true);

        final float scale = this.context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(20 * scale);

        polygon = new LimitsPolygon();
        lowZoomPolygons = new ArrayList<LimitsPolygon>();
        midZoomPolygons = new ArrayList<LimitsPolygon>();
        highZoomPolygons = new ArrayList<LimitsPolygon>();
        updateUI();
    }

    /**
     * called when map is ready to be redrawn
     * @param canvas
     * @param osmv
     * @param shadow
     */
    @Override
	public void draw(Canvas canvas, MapView osmv, boolean shadow) {

		// Only the non-shadow pass draws, so each outline is stroked once per frame.
		if (!shadow && (lowZoomPolygons != null)) {

			final Projection projection = osmv.getProjection();

			// Draw the polygon:
			path.rewind();
			// Get the Limits size based on the Zoom
			halfMapSize = TileSystem.MapSize(projection.getZoomLevel()) / 2;
			// Screen y of the bottom edge of the whole map at this zoom; updatePath uses it to
			// spot a segment whose ends lie on opposite sides of that edge.
			mapBottom = projection.toPixelsFromMercator(0, halfMapSize * 2, null).y;

            windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
            screenWidth = screenSize.x;

			try {
				// Red is for atlases with max zoom up to 10, green for 11 to 15 and blue above 15,
				// matching the lists filled by setOfflineCharts.
				strokePaint.setColor(Color.RED);

				// updatePath fills the shared path, which is stroked and then rewound so the next
				// polygon starts from an empty path.
				for (LimitsPolygon poly : (ArrayList<LimitsPolygon>) lowZoomPolygons) {
					poly.updatePath(projection);
					canvas.drawPath(path, strokePaint);
					path.rewind();
				}

				strokePaint.setColor(Color.parseColor("#00b000"));
				for (LimitsPolygon poly : (ArrayList<LimitsPolygon>) midZoomPolygons) {
					poly.updatePath(projection);
					canvas.drawPath(path, strokePaint);
					path.rewind();
				}

				strokePaint.setColor(Color.BLUE);
				for (LimitsPolygon poly : (ArrayList<LimitsPolygon>) highZoomPolygons) {
					poly.updatePath(projection);
					canvas.drawPath(path, strokePaint);
					path.rewind();
				}
			} catch (ConcurrentModificationException e) {
				// Any exception stops drawing for this frame after it is logged, so polygons not
				// yet reached wait for the next draw.
				Log.e(TAG, "ConcurrentModificationException" + e);
			} catch (Exception e) {
				Log.e(TAG, "Exception" + e);
			}
		}
	}

    /**
     * add the Charts in geoPoints
     * @param charts
     * @return
     */
    public boolean setOfflineCharts(ArrayList<GeoGarageMBTilesAtlas> charts) {

		// First of all, delete all Charts points:
		lowZoomPolygons = new ArrayList<LimitsPolygon>();
		// The lists are replaced before the null and empty checks, so a null or empty argument
		// leaves nothing to draw and returns false.
		midZoomPolygons = new ArrayList<LimitsPolygon>();
		highZoomPolygons = new ArrayList<LimitsPolygon>();

		if (charts == null) {
			return false;
		}
		if (charts.size() == 0) {
			return false;
		}

		try {
			for (int i = 0; i < charts.size(); i++) {
                // A new points list and a new polygon for each chart keep the stored polygons from
                // sharing state.
                points = new ArrayList<GeoPoint>(4);
                polygon = new LimitsPolygon();
                try {
                    // Corners go south-west, north-west, north-east, south-east; closing the path
                    // after the last corner gives a rectangle.
                    currentGeoPoint = new GeoPoint(charts.get(i).getSouthLat(), charts.get(i).getWestLon());
                    points.add(currentGeoPoint);

                    currentGeoPoint = new GeoPoint(charts.get(i).getNorthLat(), charts.get(i).getWestLon());
                    points.add(currentGeoPoint);

                    currentGeoPoint = new GeoPoint(charts.get(i).getNorthLat(), charts.get(i).getEastLon());
                    points.add(currentGeoPoint);

                    currentGeoPoint = new GeoPoint(charts.get(i).getSouthLat(), charts.get(i).getEastLon());
                    points.add(currentGeoPoint);

                    polygon.setGeoPoints(points);

                    // Maximum zoom 10 or less goes to low, 11 to 15 to mid, and 16 or more to
                    // high; for example max zoom 15 lands in midZoomPolygons.
                    if (charts.get(i).getMaxZoom() <= 10) {
                        lowZoomPolygons.add(polygon);
                    } else if (charts.get(i).getMaxZoom() <= 15) {
                        midZoomPolygons.add(polygon);
                    } else {
                        highZoomPolygons.add(polygon);
                    }

                } catch (Exception e) {
                    // A chart that throws is logged and skipped, and the loop goes on with the
                    // next one.
                    Log.e(TAG, "" + e.getMessage());
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "ArrayIndexOutOfBoundsException: " + e.getMessage(), e);
        }

		// Returns true whenever a non-empty list was given, even if every chart failed.
		return true;
	}

	/**
	 * update the polygons on next draw.
	 */
	public void updateUI() {

		// Each call builds a new cache, which rescans the chart directory, then keeps only the
		// atlases whose layer id matches the geogarage_layer preference, ignoring case.
		GeoGarageMBTilesCache cache = new GeoGarageMBTilesCache();
		ArrayList<GeoGarageMBTilesAtlas> atlases = cache.getGeoGarageMBTilesAtlasForLayerId(this.preferences.getString("geogarage_layer", ""));

		setOfflineCharts(atlases);
	}

    /**
     * represents a Polygon as an array of GeoPoints.
     * It also calculates the pixel coordinates and optimizes the drawing in relation to the current map view.
     *
     */
    public class LimitsPolygon {
        public int[][] geoPointsE6;
        /**
         * Holds latitude and longitude E6 values as x and y until the first updatePath, which then
         * replaces them in place with projected pixel coordinates.
         */
        public ArrayList pixelPoints;
        /**
         * False means pixelPoints still hold E6 values; updatePath projects them once and sets
         * this to true, and setGeoPoints sets it back to false.
         */
        public boolean needsProjection;

        /**
         * Create a new polygon.
         */
        public LimitsPolygon() {
            geoPointsE6 = new int[0][2];
            pixelPoints = new ArrayList<Point>();
            needsProjection = false;
        }

        /**
         * The path object will have the LimitsPolygon path in pixel coordinates.
         * @param projection  The map projection
         */
        public void updatePath(Projection projection) {
            // With fewer than two points there is no line, and the method returns leaving path
            // rewound as draw left it, so nothing is drawn.
            int size = pixelPoints.size();
            if (size < 2)
                return;
            if (!needsProjection) {
                // If this is the first time, we need to project the coordinates.
                for (int i = 0; i < size; ++i) {
                    Point p = (Point) pixelPoints.get(i);
                    // Runs the first, heavy step of the projection in place; toPixelsFromProjected
                    // turns the result into screen pixels on every draw, so this step runs only
                    // once per point set.
                    projection.toProjectedPixels(p.x, p.y, p);
                }
                needsProjection = true;
            }

            // firstPixelPoint starts as the first vertex on screen and is updated inside the loop
            // to the last point actually added.
            Point tempLimitPoint = projection.toPixelsFromProjected((Point) pixelPoints.get(0), firstPixelPoint);
            path.rewind();
            path.moveTo(tempLimitPoint.x, tempLimitPoint.y);

            // The loop starts at index 0, which equals the moveTo point and is therefore skipped
            // by the distance test.
            for (int i = 0; i < size; i++) {
                Point tempPoint = projection.toPixelsFromProjected((Point) pixelPoints.get(i), pixelPoint);
                // Skip this point if too close to last point shown.
                if ((Math.abs(tempPoint.x - tempLimitPoint.x) + Math.abs(tempPoint.y - tempLimitPoint.y) > 1)) {
                    // Handle the case where the line should not span the screen horizontally
                    if ((Math.abs(tempPoint.x - tempLimitPoint.x) > halfMapSize)
                            || ((tempPoint.y >= mapBottom) != (tempLimitPoint.y >= mapBottom))) {
                        // When the jump is wider than half the map or crosses mapBottom, both ends
                        // are shifted by one map size in opposite directions. With halfMapSize
                        // 256, last x 10 and new x 500, newXTemp becomes -12 and xTemp becomes
                        // 522. The path then runs off the left edge to -12, restarts at 522 and
                        // goes on to 500 instead of crossing the whole map.
                        int xTemp = tempLimitPoint.x;
                        int yTemp = tempLimitPoint.y;
                        int newXTemp = tempPoint.x;
                        int newYTemp = tempPoint.y;
                        if (Math.abs(newXTemp - xTemp) > halfMapSize) {
                            if (newXTemp < xTemp) {
                                newXTemp += (halfMapSize * 2);
                                xTemp -= (halfMapSize * 2);
                            } else {
                                newXTemp -= (halfMapSize * 2);
                                xTemp += (halfMapSize * 2);
                            }
                        }
                        // The same shift is applied vertically when exactly one of the two points
                        // lies at or below mapBottom.
                        if ((tempPoint.y >= mapBottom) != (tempLimitPoint.y >= mapBottom)) {
                            if (tempPoint.y >= mapBottom) {
                                newYTemp -= halfMapSize * 2;
                                yTemp += halfMapSize * 2;
                            } else {
                                newYTemp += halfMapSize * 2;
                                yTemp -= halfMapSize * 2;
                            }
                        }
                        path.lineTo(newXTemp, newYTemp);
                        path.moveTo(xTemp, yTemp);
                    }
                    path.lineTo(tempPoint.x, tempPoint.y);
                    tempLimitPoint.x = tempPoint.x;
                    tempLimitPoint.y = tempPoint.y;
                }
            }
            // close() joins the current point back to the start of the current contour, which is
            // the first corner when no wrap moveTo happened.
            path.close();
        }

        /** Set the points of the polygon, given as GeoPoint. */
        public void setGeoPoints(List points) {
            int size = points.size();
            geoPointsE6 = new int[size][2];
            pixelPoints = new ArrayList<Point>(size);
            int i = 0;
            for (Object point : points) {
                GeoPoint gPt = (GeoPoint) point;
                geoPointsE6[i][0] = gPt.getLatitudeE6();
                geoPointsE6[i][1] = gPt.getLongitudeE6();
                // Latitude is stored as x and longitude as y, which is the order toProjectedPixels
                // receives them in updatePath.
                pixelPoints.add(new Point(gPt.getLatitudeE6(), gPt.getLongitudeE6()));
                i++;
            }
            needsProjection = false;
        }
    }
}
