/*
 * Draws a computed sailing route on an osmdroid map as an overlay. The constructor takes a Routing
 * and a default colour, and reads display switches from the default shared preferences. On each
 * non-shadow pass, draw projects waypoints to screen pixels and paints four layers in order: leg
 * lines, optional wind barbs, optional current arrows and optional course-over-ground labels, so
 * later layers sit on top. drawWindBarb builds barbs from drawBarbStroke, drawPennant and
 * drawCalmCircle, and drawCurrentArrow colours itself through setSpeedColor. One Paint and one
 * Path are passed through these helpers, which change its colour and style as they go.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class RoutingOverlay extends Overlay {

    public static final String TAG = "RoutingOverlay";
    /**
     * Source of the waypoints; draw reads position, sail, motoring, wind, current and course
     * values from it by index on every pass.
     */
    protected Routing routing;
    /**
     * Leg colour when sail colours are off or the sail name matches none of the listed sails, and
     * always the colour of the COG labels.
     */
    protected int mColor;
    protected boolean debug = false; // to see some debug messages
    protected Context ctx;
    // projection related fields
    public Projection projection;
    public Display display;
    public Point screenSize;
    public int screenWidth;
    public int halfMapSize;
    public int originY;
    public WindowManager windowManager;
    public ArrayList pointList;
    public Path path;

    /**
     * With the default 100, barbs are 0.8*100/2 = 40 px long and the calm circle has a radius of 8
     * px.
     */
    public double arrowLength = 100;
    //for preferences
    public SharedPreferences prefs;
    public boolean showGribCurrent;
    public boolean showCurrentArrows;
    public boolean monochromeWindBarbs;
    public boolean showWindBarbs;
    public boolean showCogs;
    public boolean colorWindBarbs;
    public boolean sailColors;

    public RoutingOverlay(Context ctx, Routing route, int color) {
        super(ctx);

        this.ctx = ctx;
        this.routing = route;
        mColor = color;
        // Preference values are copied into fields here, and draw consults only those fields, so a
        // settings change is seen only after they are read again.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        showGribCurrent = prefs.getBoolean("grib_current", false);
        showCurrentArrows = prefs.getBoolean("draw_best_route_current_arrows", true);
        monochromeWindBarbs = prefs.getBoolean("monochrome_windbarbs", false);
        showWindBarbs = prefs.getBoolean("draw_best_route_windbarbs", false);
        showCogs = prefs.getBoolean("draw_best_route_cogs", true);
        // Read from the same key as monochromeWindBarbs and negated, so as set here the two flags
        // are always opposite.
        colorWindBarbs = !prefs.getBoolean("monochrome_windbarbs", false);
        sailColors = prefs.getBoolean("best_route_sail_color", true);

    }

    /**
     * Draws a filled arrow at the waypoint's screen position, pointing along curdirection in
     * degrees clockwise from screen up. Sin gives the x step, and cos is subtracted from y because
     * screen y grows downward. The shaft is a quadrilateral and the head a triangle, both built in
     * the caller's Path and drawn with the caller's Paint, which is left in FILL style.
     */
    private void drawCurrentArrow(GeoPoint gp, double curspeed, double curdirection, Canvas canvas, Paint paint, Path path, MapView mapView, boolean shadow, Context ctx) {

        Point arrowStartPt = new Point();
        // screen position of the arrow base
        arrowStartPt = mapView.getProjection().toPixels(gp, null);


        if (debug)
            Log.v(TAG, "curdir: " + curdirection + "/ curspeed: " + 1.94384449 * curspeed);

        // The colour comes from the uncapped speed, unless draw set the monochrome colour. The
        // capping below only affects length.
        if (!monochromeWindBarbs)
            setSpeedColor(curspeed, paint);


        // This local length shadows the shared field. drawWindBarb and drawCalmCircle size
        // themselves from the field, so barbs keep the initial 100.
        double arrowLength = 160;

        int numsteps = (int) 3.0;
        //draw shaft of the arrow

        curspeed = Math.min(curspeed, 1);
        // The shaft length is the capped speed times 160/3, so a capped speed of 1 gives about 53
        // px and 0.3 gives 16 px.
        double headsize = curspeed * arrowLength / numsteps;

        float deltax = (float) (headsize * Math.sin(Math.toRadians(curdirection)));
        float deltay = (float) (headsize * Math.cos(Math.toRadians(curdirection)));

        // baseheight is 16 px. The shaft extends baseheight/3, about 5.3 px, either side of the
        // centre line, while the head corners lie 16 px either side of the shaft end and its tip
        // 16 px beyond it.
        double baseheight = arrowLength / 10;

        double deltabasex = (baseheight / 3) * Math.sin(Math.toRadians(curdirection + 90));
        double deltabasey = (baseheight / 3) * Math.cos(Math.toRadians(curdirection + 90));

        //base point 1
        float x1 = (float) (arrowStartPt.x + deltabasex);
        float y1 = (float) (arrowStartPt.y - deltabasey);

        //base point 2
        float x2 = (float) (arrowStartPt.x + (baseheight / 3) * Math.sin(Math.toRadians(curdirection - 90)));
        float y2 = (float) (arrowStartPt.y - (baseheight / 3) * Math.cos(Math.toRadians(curdirection - 90)));

        // Rewinding clears the previous shape, so nothing from earlier arrows accumulates, but
        // keeps the fill type that draw set on this Path.
        path.rewind();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x2 + deltax, y2 - deltay);
        path.lineTo(x1 + deltax, y1 - deltay);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);


        //draw head of the arrow
        double leftedgex = baseheight * Math.sin(Math.toRadians(curdirection + 90));
        double leftedgey = baseheight * Math.cos(Math.toRadians(curdirection + 90));

        double rightedgex = baseheight * Math.sin(Math.toRadians(curdirection - 90));
        double rightedgey = baseheight * Math.cos(Math.toRadians(curdirection - 90));

        double headtopx = baseheight * Math.sin(Math.toRadians(curdirection));
        double headtopy = baseheight * Math.cos(Math.toRadians(curdirection));

        //left corner of the head
        x1 = (float) (arrowStartPt.x + leftedgex + deltax);
        y1 = (float) (arrowStartPt.y - leftedgey - deltay);

        //right corner of the head
        x2 = (float) (arrowStartPt.x + rightedgex + deltax);
        y2 = (float) (arrowStartPt.y - rightedgey - deltay);

        //top of the head
        float x3 = (float) (arrowStartPt.x + headtopx + deltax);
        float y3 = (float) (arrowStartPt.y - headtopy - deltay);

        // The head starts its own contour at the shaft end, so the two filled shapes meet there.
        path.rewind();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);

        path.close();
        canvas.drawPath(path, paint);


    }

    /**
     * windspeed is converted to knots with 3600/1852, and winddirection goes straight into sin and
     * cos, so it must be in radians. Above 1 knot the method draws a shaft plus pennants, full
     * strokes and at most one half stroke. At 1 knot or less it draws a calm circle instead.
     */
    private void drawWindBarb(GeoPoint gp, double winddirection, double windspeed, Canvas canvas, Paint paint, MapView mapView, boolean shadow, Context ctx) {


        Point arrowStartPt = new Point();
        // screen position of the barb origin
        arrowStartPt = mapView.getProjection().toPixels(gp, null);

        if (colorWindBarbs) {
            // The knot speed is mapped onto 0..1020, with 35 knots at the top, then cut into four
            // 255-wide bands running blue, cyan, green, yellow, red. For example, 10 knots gives c
            // = 291, in the second band, so green is 255 and blue 219; 35 knots and above is pure
            // red.
            int c = (int)
                    Math.min(1020, Math.floor(windspeed * 3600 / 1852 * 1020 / 35));

            int red = 0, green = 0, blue = 0;
            if (c >= 0 && c < 255) {
                red = 0;
                green = c;
                blue = 255;
            }
            if (c >= 255 && c < 510) {
                red = 0;
                green = 255;
                blue = 510 - c;
            }
            if (c >= 510 && c < 765) {
                red = c - 510;
                green = 255;
                blue = 0;
            }
            if (c >= 765 && c <= 1020) {
                red = 255;
                green = 1020 - c;
                blue = 0;
            }
            paint.setColor(Color.rgb(red, green, blue));
        } else {
            // Without colour, the barb is white over the aerial tile source and black over any
            // other source, for contrast.
            String tileSourceName = mapView.getTileProvider().getTileSource().name();
            if (tileSourceName.equals("MapquestAerial"))
                paint.setColor(Color.rgb(255, 255, 255));
            else
                paint.setColor(Color.rgb(0, 0, 0));
        }
        double barblength = 0.8 * arrowLength / 2;

        double windspeedkn = 3600.0 * windspeed / 1852.0;
        if (windspeedkn > 1) {
            double barbx = barblength * Math.sin(winddirection);
            double barby = barblength * Math.cos(winddirection);
            // The shaft runs from the waypoint toward the direction angle, and stroke slots are
            // measured from its far end back toward the waypoint.
            canvas.drawLine(arrowStartPt.x, arrowStartPt.y, (float) (arrowStartPt.x + barbx), (float) (arrowStartPt.y - barby), paint);
            //определяем параметры штриха
            double kn = 1.94384449 * windspeed;
            // Adding 2.5 rounds to the nearest 5 knots before counting; a pennant stands for 50
            // knots and a full stroke for 10. At 23 knots ceilk is 25.5, giving no pennant and 2
            // strokes. At 60 knots it is 62.5, giving 1 pennant and floor(6.25) - 5 = 1 stroke.
            double ceilk = kn + 2.5;
            int pennants = (int) Math.floor(Math.max(0.0, ceilk / 50));
            int dartsInt = (int) Math.floor(ceilk / 10) - pennants * 5;
            // A half stroke is added when the remainder past the last ten lies strictly between
            // 2.5 and 7.5. So 23 knots (remainder 3) gets one, and 60 knots (remainder 0) does
            // not.
            double tmpOff = kn % 10.0;
            boolean spec = false;
            if (tmpOff > 2.5 && tmpOff < 7.5)
                spec = true;
            double off = 0.5 * barblength;
            // Each pennant takes two stroke slots. Slot i sits barblength - i*barblength/5 from
            // the origin, so on a 40 px shaft the slots fall at 40, 32, 24, 16 and 8 px.
            for (int i = 0; i < pennants * 2; i += 2) {
                double o = barblength - (i * barblength / 5);
                drawPennant(arrowStartPt.x, arrowStartPt.y, o, off, winddirection, canvas, paint);
            }

            int i;
            // Full strokes continue from the first slot after the pennants, and the final i is
            // kept as the slot for the half stroke.
            for (i = pennants * 2; i < (dartsInt + pennants * 2); i++) {
                double o = barblength - (i * barblength / 5);
                drawBarbStroke(arrowStartPt.x, arrowStartPt.y, o, off, winddirection, canvas, paint);
            }
            // half barb after the last full stroke
            if (spec && (windspeedkn > 2.5)) {
                // A lone half stroke would land on the shaft tip, so it is moved one slot in: at 5
                // knots it sits at 32 px rather than 40. Half strokes are a quarter of the shaft
                // long, against a half for full strokes.
                if (i == 0) i++;
                double o = barblength - (i * barblength / 5);
                drawBarbStroke(arrowStartPt.x, arrowStartPt.y, o, 0.25 * barblength, winddirection, canvas, paint);
            }
            // Returning here keeps a calm circle from being drawn over a real barb.
            return;

        }
        drawCalmCircle(arrowStartPt.x, arrowStartPt.y, barblength, 1 * barblength, winddirection, canvas, paint);
    }

    /**
     * Draws a circle of radius 0.8*arrowLength/10 centred on the origin, using whatever style the
     * shared paint has at that moment.
     */
    private void drawCalmCircle(int originx, int originy, double offset, double barblength, double winddirection, Canvas canvas, Paint paint) {
        double thickness = 0.8 * arrowLength / 10;
        canvas.drawOval(new RectF(((float) originx + (float) thickness), ((float) originy + (float) thickness), ((float) originx - (float) thickness), ((float) originy - (float) thickness)), paint);
    }

    /**
     * Starts offset px along the shaft direction and draws a line barblength long at the shaft
     * angle plus π/2.5, a 72 degree turn, so all strokes of one barb are parallel.
     */
    private void drawBarbStroke(int originx, int originy, double offset, double barblength, double winddirection, Canvas canvas, Paint paint) {
        double headx = offset * Math.sin(winddirection);
        double heady = offset * Math.cos(winddirection);
        float startx = (float) (originx + headx);
        float starty = (float) (originy - heady);
        double endx = barblength * Math.sin(winddirection + Math.PI / 2.5);
        double endy = barblength * Math.cos(winddirection + Math.PI / 2.5);
        canvas.drawLine(startx, starty, (float) (startx + endx), (float) (starty - endy), paint);

    }

    /**
     * Fills a triangle with three corners: the shaft point at offset, the end of a stroke from
     * that point, and the shaft point at 0.6 of offset. With offset 40 it spans 40 px to 24 px
     * along the shaft, which is why a pennant uses two 8 px slots.
     */
    private void drawPennant(int originx, int originy, double offset, double barblength, double winddirection, Canvas canvas, Paint paint) {
        double off2 = offset - offset / 2.5;
        double xoff = offset * Math.sin(winddirection);
        double yoff = offset * Math.cos(winddirection);
        double xoff2 = off2 * Math.sin(winddirection);
        double yoff2 = off2 * Math.cos(winddirection);
        float headx = (float) (originx + xoff);
        float heady = (float) (originy - yoff);
        double winddir = winddirection + Math.PI / 2.5;
        double xoff3 = barblength * Math.sin(winddir);
        double yoff3 = barblength * Math.cos(winddir);
        double endx = headx + xoff3;
        double endy = heady - yoff3;
        Path fillPath = new Path();
        fillPath.setFillType(Path.FillType.EVEN_ODD);
        fillPath.moveTo(headx, heady);

        fillPath.lineTo((float) endx, (float) endy);
        fillPath.lineTo((float) (originx + xoff2), (float) (originy - yoff2));
        fillPath.lineTo(headx, heady);
        fillPath.close();
        // Fill-and-stroke gives the pennant the barb line width at its edges. STROKE is restored
        // afterwards because later drawLine calls and the calm circle use this same Paint.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(fillPath, paint);
        paint.setStyle(Paint.Style.STROKE);

    }

    /**
     * Uses the same four-band blue-to-red ramp as the wind barbs, but it saturates at 5 knots
     * after converting speedms with 3600/1852. For example, 2.5 knots gives c = 510, pure green,
     * and a speed of 1 (about 1.94 knots) gives c = 396, so green is 255 and blue 114. A negative
     * input leaves c below 0, which matches no band, so the colour is black.
     */
    private void setSpeedColor(double speedms, Paint paint) {
        double speed = speedms * 3600 / 1852;
        int c = (int) Math.min(1020, Math.floor(speed * 1020 / 5));
        int red = 0, green = 0, blue = 0;
        if (c >= 0 && c < 255) {
            red = 0;
            green = c;
            blue = 255;
        }
        if (c >= 255 && c < 510) {
            red = 0;
            green = 255;
            blue = 510 - c;
        }
        if (c >= 510 && c < 765) {
            red = c - 510;
            green = 255;
            blue = 0;
        }
        if (c >= 765 && c <= 1020) {
            red = 255;
            green = 1020 - c;
            blue = 0;
        }
        paint.setColor(Color.rgb(red, green, blue));


    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // we do map drawing in a single pass, ignoring shadow parameter
        if (shadow) {
            return;
        }

        // These values are recomputed on each pass and kept in public fields. originY is the
        // screen y of the world map's bottom edge, Mercator pixel mapSize, at the current zoom.
        projection = mapView.getProjection();
        // world pixel coordinates of the map origin
        final int mapSize = TileSystem
                .MapSize(projection.getZoomLevel());
        halfMapSize = mapSize / 2;

        originY = projection.toPixelsFromMercator(0, halfMapSize * 2,
                null).y;
        // getting display dimensions
        windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        screenSize = new Point();

        display.getSize(screenSize);
        // The display width comes from the application context's window manager, not from the map
        // view.
        screenWidth = screenSize.x;

        Point point = new Point();
        Point point2 = new Point();
        pointList = new ArrayList(21);
        path = new Path();

        // paint is shared by barbs and current arrows, which change its colour and style; paint2
        // draws the legs.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        Paint paint2 = new Paint();
        paint2.setStrokeWidth(5);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setColor(mColor);
        paint2.setAntiAlias(true);

        // recordLabel draws the COG text. Its size is multiplied by screen density so labels keep
        // a similar physical size across screens.
        Paint recordLabel = new Paint();
        recordLabel.setStrokeWidth(1);
        recordLabel.setStyle(Paint.Style.FILL);
        recordLabel.setTextAlign(Paint.Align.CENTER);
        recordLabel.setColor(mColor);

        recordLabel.setAntiAlias(true);
        recordLabel.setTextSize(15.5f * ctx.getResources().getDisplayMetrics().density);


        // start and end are reused GeoPoints, rewritten for each waypoint instead of being
        // allocated per leg.
        GeoPoint start = new GeoPoint(0, 0);
        GeoPoint end = new GeoPoint(0, 0);
        Point startPt = mapView.getProjection().toPixels(start, null);
        Point endPt = mapView.getProjection().toPixels(end, null);
        Path p = new Path();

        // draw route

        for (int i = 0; i < routing.getWaypointsCount() - 1; i++) {


            // Each leg joins waypoint i to i+1, so fewer than two waypoints draw no legs.
            double startLat = routing.getWaypoint(i).getLatitude();
            double startLongitude = routing.getWaypoint(i).getLongitude();
            double endLat = routing.getWaypoint(i + 1).getLatitude();
            double endLongitude = routing.getWaypoint(i + 1).getLongitude();

            // bring longitudes below -180 back into range before setCoords

            int iLat = (int) (startLat * 1E6);
            // Coordinates pass through micro-degree ints, and a longitude under -180 gets 360
            // added: -190.5 becomes 169.5. The int cast drops digits past the sixth decimal.
            int iLon = (int) (startLongitude * 1E6);
            int iLatEnd = (int) (endLat * 1E6);
            int iLonEnd = (int) (endLongitude * 1E6);
            if (iLon < -180E6) {
                iLon = (int) (360E6 + iLon);
            }
            if (iLonEnd < -180E6) {
                iLonEnd = (int) (360E6 + iLonEnd);
            }


            try {
                // The leg colour comes from the sail at the leg's starting waypoint, matched
                // case-insensitively. If reading the name throws, the exception is logged and the
                // leg keeps the colour paint2 already had, which is mColor on the first leg.
                if (sailColors) {
                    if (routing.getWaypoint(i).getSail_name().equalsIgnoreCase("jib"))
                        paint2.setColor(Color.rgb(251, 240, 0));
                    else if (routing.getWaypoint(i).getSail_name().equalsIgnoreCase("spinnaker"))
                        paint2.setColor(Color.rgb(0, 234, 152));
                    else if (routing.getWaypoint(i).getSail_name().equalsIgnoreCase("genoa"))
                        paint2.setColor(Color.rgb(199, 153, 247));
                    else if (routing.getWaypoint(i).getSail_name().equalsIgnoreCase("solent"))
                        paint2.setColor(Color.rgb(247, 81, 78));
                    else if (routing.getWaypoint(i).getSail_name().equalsIgnoreCase("code_0"))
                        paint2.setColor(Color.rgb(251, 166, 0));
                    else if (routing.getWaypoint(i).getSail_name().equalsIgnoreCase("heavy_gennaker"))
                        paint2.setColor(Color.rgb(248, 144, 233));
                    else if (routing.getWaypoint(i).getSail_name().equalsIgnoreCase("light_gennaker"))
                        paint2.setColor(Color.rgb(89, 177, 214));
                    else
                        paint2.setColor(mColor);
                }
            } catch (Exception ex) {
                Log.e(TAG, "" + ex.getMessage());
            }

            start.setCoords(iLat / 1E6, iLon / 1E6);
            end.setCoords(iLatEnd / 1E6, iLonEnd / 1E6);
            startPt = mapView.getProjection().toPixels(start, null);
            endPt = mapView.getProjection().toPixels(end, null);
            // Motoring legs are dashed 10 px on, 5 off, 5 on, 5 off. The effect is cleared
            // otherwise because paint2 carries over from one leg to the next.
            if (routing.getWaypoint(i).getIsMotoring() == 1) {
                paint2.setPathEffect(new DashPathEffect(new float[]{10, 5, 5, 5}, 3));
            } else
                paint2.setPathEffect(null);


            // The same Path p is rewound and reused for every leg, and later for the arrows and
            // labels.
            p.rewind();
            p.moveTo(startPt.x, startPt.y);
            p.lineTo(endPt.x, endPt.y);
            canvas.drawPath(p, paint2);
        }
        if (showWindBarbs) {
            // In monochrome mode the colour is chosen once here, and drawWindBarb repeats the same
            // choice because colorWindBarbs is the negation of this flag.
            if (monochromeWindBarbs) {
                String tileSourceName = mapView.getTileProvider().getTileSource().name();
                if (tileSourceName.equals("MapquestAerial"))
                    paint.setColor(Color.rgb(255, 255, 255));
                else
                    paint.setColor(Color.rgb(0, 0, 0));
            }

            // Every waypoint, including the last, gets a barb when its true wind speed is
            // positive.
            for (int i = 0; i < routing.getWaypointsCount(); i++) {
                double startLat = routing.getWaypoint(i).getLatitude();
                double startLongitude = routing.getWaypoint(i).getLongitude();


                int iLat = (int) (startLat * 1E6);
                int iLon = (int) (startLongitude * 1E6);

                if (iLon < -180E6) {
                    iLon = (int) (360E6 + iLon);
                }

                start.setCoords(iLat / 1E6, iLon / 1E6);

                if (routing.getWaypoint(i).getTrueWindSpeed() > 0) {
                    // The speed is scaled by 1852/3600 here and back by 3600/1852 inside
                    // drawWindBarb, so the barb thresholds see the waypoint's own value. The
                    // direction goes through GeoMath.toRadians because drawWindBarb feeds it
                    // directly to sin and cos.
                    drawWindBarb(start, GeoMath.toRadians(routing.getWaypoint(i).getTrueWindDirection()), routing.getWaypoint(i).getTrueWindSpeed() * 1852 / 3600, canvas, paint, mapView, shadow, ctx);
                }
            }
        }

        if (showCurrentArrows) {
            if (monochromeWindBarbs) {
                String tileSourceName = mapView.getTileProvider().getTileSource().name();
                if (tileSourceName.equals("MapquestAerial"))
                    paint.setColor(Color.rgb(255, 255, 255));
                else
                    paint.setColor(Color.rgb(0, 0, 0));
            }
            // This fill type applies to the arrow shapes drawCurrentArrow builds in p.
            p.setFillType(Path.FillType.EVEN_ODD);
            for (int i = 0; i < routing.getWaypointsCount(); i++) {
                double startLat = routing.getWaypoint(i).getLatitude();
                double startLongitude = routing.getWaypoint(i).getLongitude();

                int iLat = (int) (startLat * 1E6);
                int iLon = (int) (startLongitude * 1E6);

                if (iLon < -180E6) {
                    iLon = (int) (360E6 + iLon);
                }

                start.setCoords(iLat / 1E6, iLon / 1E6);

                double curspeed = (routing.getWaypoint(i).getCurrentSpeed() * 1852 / 3600);
                double curdirection = routing.getWaypoint(i).getCurrentDirection();

                // Zero or negative current draws nothing at that waypoint.
                if (curspeed > 0) {
                    drawCurrentArrow(start, curspeed, curdirection, canvas, paint, p, mapView, shadow, ctx);
                }
            }
        }

        // draw courses over ground along the route legs
        if (this.showCogs) {
            // loop on waypoints
            p.setFillType(Path.FillType.EVEN_ODD);
            // One label per leg, taken from the course stored on the leg's starting waypoint.
            for (int i = 0; i < routing.getWaypointsCount() - 1; i++) {


                double startLat = routing.getWaypoint(i).getLatitude();
                double startLongitude = routing.getWaypoint(i).getLongitude();
                double endLat = routing.getWaypoint(i + 1).getLatitude();
                double endLongitude = routing.getWaypoint(i + 1).getLongitude();

                // bring longitudes below -180 back into range before setCoords

                int iLat = (int) (startLat * 1E6);
                int iLon = (int) (startLongitude * 1E6);
                int iLatEnd = (int) (endLat * 1E6);
                int iLonEnd = (int) (endLongitude * 1E6);
                if (iLon < -180E6) {
                    iLon = (int) (360E6 + iLon);
                }
                if (iLonEnd < -180E6) {
                    iLonEnd = (int) (360E6 + iLonEnd);
                }


                start.setCoords(iLat / 1E6, iLon / 1E6);
                end.setCoords(iLatEnd / 1E6, iLonEnd / 1E6);

                String cog_string;
                // The course is shown rounded to whole degrees with digit grouping, so 245.6
                // becomes 246°.
                if (routing.getWaypoint(i).getDistanceOverGround() < 100)
                    cog_string = String.format("%1$,.0f", Double.valueOf(routing.getWaypoint(i).getCourseOverGround())) + "°";
                else
                    cog_string = String.format("%1$,.0f", Double.valueOf(routing.getWaypoint(i).getCourseOverGround())) + "°";
                // When the start lies west of or level with the end, the text path runs from start
                // to end; otherwise it runs from end to start. Either way the label reads left to
                // right instead of upside down.
                if (iLon <= iLonEnd) {
                    p.rewind();
                    startPt = mapView.getProjection().toPixels(start, null);
                    endPt = mapView.getProjection().toPixels(end, null);

                    //Draw COGs
                    double linelength = Math.sqrt((endPt.y - startPt.y) * (endPt.y - startPt.y) + (endPt.x - startPt.x) * (endPt.x - startPt.x));

                    // Legs 50 px or shorter on screen get no label: a leg from (0,0) to (30,40) is
                    // exactly 50 and is skipped. The centred text sits around the middle of the
                    // path, and the negative vertical offset lifts it slightly above the line.
                    if (linelength > 50) {
                        p.moveTo(startPt.x, startPt.y);
                        p.lineTo(endPt.x, endPt.y);
                        canvas.drawTextOnPath(cog_string, p, -2, -2, recordLabel);
                    }
                } else {
                    p.rewind();
                    startPt = mapView.getProjection().toPixels(start, null);
                    endPt = mapView.getProjection().toPixels(end, null);
                    //Draw COGs
                    double linelength = Math.sqrt((endPt.y - startPt.y) * (endPt.y - startPt.y) + (endPt.x - startPt.x) * (endPt.x - startPt.x));
                    if (linelength > 50) {
                        p.moveTo(endPt.x, endPt.y);
                        p.lineTo(startPt.x, startPt.y);
                        // On the reversed path the offsets are 0.1 px, so the label rests on the
                        // line with no lift.
                        canvas.drawTextOnPath(cog_string, p, 0.1f, 0.1f, recordLabel);
                    }
                }
            }
        }
    }
}
