/*
 * Draws every calculated point of one isochrone as a filled circle on the map, in a colour derived
 * from the isochrone id. Above zoom 15 it labels each circle with its bearing sector. The
 * constructor reads two display preferences and builds the paint and a reusable GeoPoint; draw
 * projects each point to screen pixels in list order.
 */
package com.valtarel.weather_routing.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class PointsCloudOverlay extends Overlay {

    public static final String LOG_TAG = IsochroneSegmentsOverlay.class.getSimpleName();
    public Paint paint;
    public Projection pj;
    public Isochrone isochrone;
    public RoutingPoint currentPoint;
    public GeoPoint geoPoint;
    public Point pixelPoint;
    /**
     * Circle radius in pixels, not scaled by display density, unlike the text size.
     */
    public float pointRadius = 5;


	public boolean satelliteView;		
	public boolean monochromeWindbarbs;		
		
    public PointsCloudOverlay(Context ctx, Isochrone isochrone) {
        super(ctx);


		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// get satellite view flag
		this.satelliteView = prefs.getBoolean("satellite_view", false);
		// get monochrome wind barbs flag
		this.monochromeWindbarbs = prefs.getBoolean("monochrome_windbarbs", false);

        // isochrone to draw
        this.isochrone = isochrone;
        // The isochrone id serves as the colour seed below.
        int color = isochrone.getIsochrone_id();

        // we create a paint for points drawing
        paint = new Paint();

        // Example: 14 dip at density 2.0 gives 28 px; fractional results are truncated toward
        // zero.
        int px = (int) (14 * ctx.getResources().getDisplayMetrics().density); // convert dip to px
        // set text size in px
        paint.setTextSize(px);

        paint.setStrokeWidth(1);
        // Each channel comes from color * 30: for id 3 that is 90, giving rgb(90, 165, 218); for
        // id 10, 300 % 255 = 45, giving rgb(45, 210, 173).
        paint.setColor(Color.rgb(color * 30 % 255,
                255 - ((color * 30 % 255)),
                (128 + color * 30) % 255));
        paint.setAntiAlias(true); // smooth font
        // FILL makes drawCircle paint solid dots, and the same paint draws the labels.
        paint.setStyle(Paint.Style.FILL);

        geoPoint = new GeoPoint(0, 0);
        pixelPoint = new Point();
        currentPoint = new RoutingPoint();

    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        if (isochrone == null) {
            return;
        }

        if (isochrone.getCalculatedIsochronePoints() == null) {
            return;
        }

        // A null or empty list returns before the projection is fetched.
        if (isochrone.getCalculatedIsochronePoints().size() == 0) {
            return;
        }

        int currentLatE6;
        int currentLongE6;

        // get projection of current view
        pj = mapView.getProjection();

        // Every calculated point is drawn, with no spacing or bearing filter, unlike the
        // selected-point overlays.
        for (int i = 0; i < isochrone.getCalculatedIsochronePoints().size(); i++) {
            currentPoint = isochrone.getCalculatedIsochronePoints().get(i);

            currentLatE6 = (int) (currentPoint.getLat2() * 1E6);
            currentLongE6 = (int) (currentPoint.getLng2() * 1E6);

            // long points between 180°E and 180°W must be translated
            if (currentLongE6 < -180E6) currentLongE6 = (int) (currentLongE6 + 360E6);

            // Example: -190° is -190000000 in E6 and becomes 170°, keeping the point within
            // -180..180 before projecting.
            geoPoint.setCoords(currentLatE6 / 1E6, currentLongE6 / 1E6);
            pixelPoint = pj.toPixels(geoPoint, null);

            canvas.drawCircle(pixelPoint.x, pixelPoint.y, pointRadius, paint);

            // draw bearing sector when zooming on map
            int zoomLevel = mapView.getZoomLevel();
            // The zoom is read for each point; at 16 and above the label starts 22 px left of the
            // circle centre, with its baseline on the centre's row.
            if (zoomLevel > 15) {
                String bearing = String.valueOf(currentPoint.getBearing_sector());
                canvas.drawText(bearing, (pixelPoint.x - 22), (pixelPoint.y), paint);
            }
        }
    }
}
