/*
 * Draws orange line segments on an osmdroid map between neighbouring selected points of one
 * isochrone whose bearing sectors are close. The constructor reads the sector tolerance from
 * preferences, forcing it to 3 when automatic parameters are on. It also decides once, from the
 * isochrone's UTC start minute of day, whether draw renders anything at all. draw walks the
 * selected points in list order, then may close the ring with a segment from the first point to
 * the last.
 */
package com.valtarel.weather_routing.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;
import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Fields are public, and pj, currentPoint, nextPoint, startPoint and endPoint are overwritten on
 * every draw pass, so they hold the last segment handled rather than lasting state.
 */
public class IsochroneVrWindShiftOverlay extends Overlay {
    public Paint paint;
    public Isochrone isochrone;
    public RoutingPoint currentPoint;
    public RoutingPoint nextPoint;
    public GeoPoint startGeoPoint;
    public GeoPoint endGeoPoint;
    public Point startPoint;
    public Point endPoint;
    public Projection pj;
    /**
     * Tolerance in bearing-sector units used by both sector comparisons in draw; a larger value
     * joins more neighbouring points.
     */
    public int bearingSectorAngle;
    public boolean showWindShift;
    public boolean isPivotRouting;
    public Display display;
    public WindowManager windowManager;

    public IsochroneVrWindShiftOverlay(Context ctx, Isochrone isochrone) {
        super(ctx);

        // isochrone to draw
        this.isochrone = isochrone;

        // we create a paint for line drawing
        paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        paint.setColor(Color.rgb(255, 128, 0));

        paint.setAntiAlias(true); // smooth edges

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The preference is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException; a missing value gives 2.
        bearingSectorAngle = Integer.parseInt(prefs.getString("bearing_sector_angle", "2"));

        boolean auto = prefs.getBoolean("auto_parameters", true);

        // Automatic parameters override whatever the user stored, so the parsed value only matters
        // when auto_parameters is false.
        if (auto) {
            bearingSectorAngle = 3;
        }

        // The two GeoPoints are reused for every segment in draw, while startPoint and endPoint
        // are replaced by the projection's results there.
        startGeoPoint = new GeoPoint(0, 0);
        endGeoPoint = new GeoPoint(0, 0);
        startPoint = new Point();
        endPoint = new Point();
        currentPoint = new RoutingPoint();
        nextPoint = new RoutingPoint();

        showWindShift = false;

        long startTime = isochrone.getStartTime();
        long endTime = isochrone.getEndTime();

        DateTime dtStart = new DateTime(startTime);
        dtStart = dtStart.withZone(DateTimeZone.UTC);
        DateTime dtEnd = new DateTime(endTime);
        dtEnd = dtEnd.withZone(DateTimeZone.UTC);

        int currentHour = dtStart.getHourOfDay();
        int currentMinutes = dtStart.getMinuteOfHour();
        int nextHour = dtEnd.getHourOfDay();
        int currentMinuteOfDay = dtStart.getMinuteOfDay();
        int nextMinuteOfDay = dtEnd.getMinuteOfDay();

        // Exact match of the start time's UTC minute of day against four values 360 minutes apart;
        // a start one minute off leaves showWindShift false, and draw never revisits this
        // decision.
        if (currentMinuteOfDay == 220 || currentMinuteOfDay == 580 || currentMinuteOfDay == 940 || currentMinuteOfDay == 1300) {

            // we display only every 6 hours
            showWindShift = true;
        }

        isPivotRouting = false;

        windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);

        display = windowManager.getDefaultDisplay();

    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        if (!showWindShift) {
            // we don't draw wind shift, exit
            return;
        }

        if (isochrone == null) {
            return;
        }

        // A null or empty selection gives nothing to join, and either would also break the get(0)
        // below.
        if (isochrone.getSelectedIsochronePoints() == null) {
            return;
        }
        if (isochrone.getSelectedIsochronePoints().size() == 0) {
            return;
        }

        int currentLatE6;
        int currentLongE6;
        int currentBearing;
        int nextLatE6;
        int nextLongE6;
        int nextBearing;

        // get projection of current view
        pj = mapView.getProjection();

        currentPoint = isochrone.getSelectedIsochronePoints().get(0);
        // The average spacing is the yardstick for both gap tests below.
        double averageDistance = isochrone.getAverageDistanceBetweenSelectedIsochronePoints();

        // Stops at size - 1 because each pass pairs point i, held in currentPoint, with point i +
        // 1.
        for (int i = 0; i < isochrone.getSelectedIsochronePoints().size() - 1; i++) {
            nextPoint = isochrone.getSelectedIsochronePoints().get(i + 1);
            currentLatE6 = (int) (currentPoint.getLat2() * 1E6);
            currentLongE6 = (int) (currentPoint.getLng2() * 1E6);
            currentBearing = currentPoint.getBearing_sector();

            nextLatE6 = (int) (nextPoint.getLat2() * 1E6);
            nextLongE6 = (int) (nextPoint.getLng2() * 1E6);
            nextBearing = nextPoint.getBearing_sector();

            double distance = GeoMath.distance(currentPoint.getLat2(), currentPoint.getLng2(), nextPoint.getLat2(), nextPoint.getLng2());

            // Advancing currentPoint here, after both points' values were copied into locals,
            // makes this pass's next point the next pass's current point.
            currentPoint = nextPoint;

            // long points between 180°E and 180°W must be translated
            if (currentLongE6 < -180E6) currentLongE6 = (int) (currentLongE6 + 360E6);
            // Example: a longitude of -185.5° is -185500000 in E6 and becomes 174500000, that is
            // 174.5°, so both ends lie within -180..180.
            if (nextLongE6 < -180E6) nextLongE6 = (int) (nextLongE6 + 360E6);

            // Segments of five average spacings or more are skipped, so points adjacent in the
            // list but far apart on the ring are not joined; with an average of 2, a gap of 10 or
            // more is dropped.
            if (distance < 5 * averageDistance) {
                // The sector difference may wrap around 360: with tolerance 3, sectors 10 and 13
                // differ by 3, which is at most 4, and are joined; 358 and 1 differ by 357, at
                // least 356, and are joined too; 10 and 20 are not.
                if (Math.abs(nextBearing - currentBearing) <= (bearingSectorAngle + 1)
                        || Math.abs(nextBearing - currentBearing) >= (359 - bearingSectorAngle)) {

                    // Dividing the truncated E6 integers by 1E6 cuts each coordinate toward zero
                    // at six decimals before projecting.
                    startGeoPoint.setCoords(currentLatE6 / 1E6, currentLongE6 / 1E6);
                    endGeoPoint.setCoords(nextLatE6 / 1E6, nextLongE6 / 1E6);

                    // Passing null lets the projection return a new Point for each end.
                    startPoint = pj.toPixels(startGeoPoint, null);
                    endPoint = pj.toPixels(endGeoPoint, null);

                    canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
                }
            }
        }

// Detect the wind shift between last and first isochrone points
        int last = isochrone.getSelectedIsochronePoints().size();
        // With fewer than 5 points the ring is never closed.
        if (last >= 5) {
            // Only the first and last points are compared here, since the loop above never pairs
            // them.
            int firstBearing = isochrone.getSelectedIsochronePoints().get(0).getBearing_sector();
            int lastBearing = isochrone.getSelectedIsochronePoints().get(last - 1).getBearing_sector();

            // the bearing sectors of the first and last points wrap around
            if (Math.abs(lastBearing - firstBearing) >= (359 - bearingSectorAngle)) {

                int firstLatE6 = (int) (isochrone.getSelectedIsochronePoints().get(0).getLat2() * 1E6);
                int firstLongE6 = (int) (isochrone.getSelectedIsochronePoints().get(0).getLng2() * 1E6);

                int lastLatE6 = (int) (isochrone.getSelectedIsochronePoints().get(last - 1).getLat2() * 1E6);
                int lastLongE6 = (int) (isochrone.getSelectedIsochronePoints().get(last - 1).getLng2() * 1E6);

                //  long points between 180°E and 180°W must be translated
                if (lastLongE6 < -180E6) lastLongE6 = (int) (lastLongE6 + 360E6);
                if (firstLongE6 < -180E6) firstLongE6 = (int) (firstLongE6 + 360E6);

                // distance between the first and last points
                double distance = GeoMath.distance(isochrone.getSelectedIsochronePoints().get(0).getLat2(), isochrone.getSelectedIsochronePoints().get(0).getLng2(),
                        isochrone.getSelectedIsochronePoints().get(last - 1).getLat2(), isochrone.getSelectedIsochronePoints().get(last - 1).getLng2());

                // A zero distance means the first and last points coincide, and five average
                // spacings or more means the ring is open there; in either case nothing is drawn
                // and draw returns.
                if (!(distance > 0 && distance < (5 * averageDistance))) {
                    // Points are not next to each other
                    return;
                }

                startGeoPoint.setCoords(firstLatE6 / 1E6, firstLongE6 / 1E6);
                endGeoPoint.setCoords(lastLatE6 / 1E6, lastLongE6 / 1E6);

                startPoint = pj.toPixels(startGeoPoint, null);
                endPoint = pj.toPixels(endGeoPoint, null);

                canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
            }

        }
    }
}
