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

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * This overlay will draw a weather routing computed by the routing engine
 *
 */
public class RoutingKmlOverlay extends Overlay {

    public static final String TAG = "RoutingKmlOverlay";
    protected boolean debug = false;
    public double iconSize = 100;

    protected double[] mBestRouteForDrawing;
    protected int mIsochrone;

    protected Context ctx;

    /**
     * used to display the best route found by the routing
     *
     */

    public RoutingKmlOverlay(Context aContext, Integer mIsochrone,
                             double[] mBestRouteForDrawing) {
        super(aContext);
        this.ctx = aContext;
        // The array reference is kept, so changes the caller makes to it show on the next draw.
        this.mBestRouteForDrawing = mBestRouteForDrawing;
        // Unboxing throws NullPointerException if mIsochrone is null.
        this.mIsochrone = mIsochrone;

    }

    private void setSpeedColor(double pSpeed, Paint pPaint) {
        int r = 0;
        int g = 0;
        int b = 0;

        /*
         * convert from m/s (internal unit for speed) to knots, scaled to a 0..1020 color index
         */
        int boatSpeedMax = 5;
        // Speed is converted to knots and multiplied by 204 (1020/5), so the blue, cyan, green,
        // yellow, red ramp spans 0 to 5 kts. Example: 1 m/s is 1.94 kts and gives 396, i.e. green
        // 255 and blue 114. A negative speed matches no band and stays black.
        int scale = (int) Math.floor(3600 * pSpeed / 1852.0 * 255 * 4 / boatSpeedMax);
        scale = Math.min(4 * 255, scale);

        if (scale >= 0 && scale < 255) {
            r = 0;
            g = scale;
            b = 255;
        }
        if (scale >= 255 && scale < 2 * 255) {
            r = 0;
            g = 255;
            b = 2 * 255 - scale;
        }
        if (scale >= 2 * 255 && scale < 3 * 255) {
            r = scale - 2 * 255;
            g = 255;
            b = 0;
        }
        if (scale >= 3 * 255 && scale <= 4 * 255) {
            r = 255;
            g = 4 * 255 - scale;
            b = 0;
        }

        pPaint.setColor(Color.rgb(r, g, b));

    }

    /**
     * Draws a current arrow at the given position.
     *
     * @param pCurrentSpeed current speed in m/s
     * @param pCurrentDir   current direction in degrees
     */
    public final void drawCurrentArrow(GeoPoint pPoint,
                                  double pCurrentSpeed,
                                  double pCurrentDir,
                                  Canvas pCanvas,
                                  Paint pPaint,
                                  Path pPath,
                                  MapView pMapView,
                                  boolean pShadow,
                                  Context pCtx) {
        Point pt = new Point();
        pt = pMapView.getProjection().toPixels(pPoint, null);
        if (debug) {
            Log.v(TAG, "curdir: " + pCurrentDir
                    + "/ curspeed: " + 1.94384449 * pCurrentSpeed);
        }

        if (!PreferenceManager.getDefaultSharedPreferences(pCtx).getBoolean("monochrome_windbarbs", false)) {
            setSpeedColor(pCurrentSpeed, pPaint);
        }
        // This is a local size for the arrow only, so wind barbs and circles drawn by this
        // overlay keep using the shared field.
        double iconSize = 160;

        // Arrow length grows with speed up to 1 m/s and is capped there. At iconSize 160 the cap
        // is 53.3 px, and 0.5 m/s gives 26.7 px.
        double arrowlength = iconSize * Math.min(pCurrentSpeed, 1) / 3;
        float lengthx = (float) (arrowlength * Math.sin(Math.toRadians(pCurrentDir)));
        float lengthy = (float) (arrowlength * Math.cos(Math.toRadians(pCurrentDir)));
        // The shaft is a filled rectangle 2*offset wide, about 10.7 px at iconSize 160. The head
        // is a triangle whose base spans arrowsize (16 px) either side of the shaft end, with its
        // point arrowsize further on.
        double arrowsize = iconSize / 10.0;
        double offset = arrowsize / 3.0;
        float p1x = (float) (pt.x + offset * Math.sin(Math.toRadians(pCurrentDir + 90)));
        float p1y = (float) (pt.y - offset * Math.cos(Math.toRadians(pCurrentDir + 90)));
        float p2x = (float) (pt.x + offset * Math.sin(Math.toRadians(pCurrentDir - 90)));
        float p2y = (float) (pt.y - offset * Math.cos(Math.toRadians(pCurrentDir - 90)));
        pPath.rewind();
        pPath.moveTo(p1x, p1y);
        pPath.lineTo(p2x, p2y);
        // Screen y grows downward, so northward components are subtracted from y. Direction is
        // clockwise from north, with sin giving the east component.
        pPath.lineTo(p2x + lengthx, p2y - lengthy);
        pPath.lineTo(p1x + lengthx, p1y - lengthy);
        pPath.close();

        // The paint is left in FILL style for whatever the caller draws next with it.
        pPaint.setStyle(Paint.Style.FILL);
        pCanvas.drawPath(pPath, pPaint);

        // arrow head at the end of the shaft
        float p3x = (float) (pt.x + arrowsize * Math.sin(Math.toRadians(pCurrentDir + 90)) + lengthx);
        float p3y = (float) (pt.y - arrowsize * Math.cos(Math.toRadians(pCurrentDir + 90)) - lengthy);
        float p4x = (float) (pt.x + arrowsize * Math.sin(Math.toRadians(pCurrentDir - 90)) + lengthx);
        float p4y = (float) (pt.y - arrowsize * Math.cos(Math.toRadians(pCurrentDir - 90)) - lengthy);
        float p5x = (float) (pt.x + arrowsize * Math.sin(Math.toRadians(pCurrentDir)) + lengthx);
        float p5y = (float) (pt.y - arrowsize * Math.cos(Math.toRadians(pCurrentDir)) - lengthy);

        pPath.rewind();
        pPath.moveTo(p3x, p3y);
        pPath.lineTo(p4x, p4y);
        pPath.lineTo(p5x, p5y);
        pPath.close();

        pCanvas.drawPath(pPath, pPaint);
    }

    /**
     * Draws a wind barb at the given position.
     *
     * @param pGeoPoint   is the position of the wind barb
     * @param compass     is the wind direction in radians
     * @param magnitude   is the wind speed in m/s
     * @param pMapView    is the map view
     * @param pShadow     is not used
     * @param pContext    is the android context
     */
    public final void drawWindBarb(GeoPoint pGeoPoint, double compass,
                              double magnitude, Canvas canvas, Paint mMyPaint, MapView pMapView, boolean pShadow, Context pContext) {
        double speed = magnitude;
        float tmp_x, tmp_y;
        double tmp_z;
        Point pt = new Point();

        double kx = 0.5;

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(pContext);
        boolean mIsMonoChrome = settings.getBoolean("monochrome_windbarbs", false);

        pt = pMapView.getProjection().toPixels(pGeoPoint, null);

        if (!mIsMonoChrome) {
            int boatSpeedMax = 35;
            // This is the same ramp as setSpeedColor, spread over 0 to 35 kts at about 29.1 per
            // knot. Example: 20 kts gives 582, i.e. red 72 and green 255. Speeds of 35 kts or more
            // are capped at red.
            int scale = (int) Math.floor(speed * 1 * 3600 * 4 * 255 / (1852.0 * boatSpeedMax));
            scale = Math.min(4 * 255, scale);

            int r, g, b;
            r = g = b = 0;
            if (scale >= 0 && scale < 255) {
                r = 0;
                g = scale;
                b = 255;
            }
            if (scale >= 255 && scale < 2 * 255) {
                r = 0;
                g = 255;
                b = 2 * 255 - scale;
            }
            if (scale >= 2 * 255 && scale < 3 * 255) {
                r = scale - 2 * 255;
                g = 255;
                b = 0;
            }
            if (scale >= 3 * 255 && scale <= 4 * 255) {
                r = 255;
                g = 4 * 255 - scale;
                b = 0;
            }

            mMyPaint.setColor(Color.rgb(r, g, b));
        } else {
            // Monochrome barbs are white on the tile source named here and black on every other
            // source.
            if (pMapView.getTileProvider().getTileSource().name().equals("MapquestAerial")) {
                mMyPaint.setColor(Color.rgb(255, 255, 255));
            } else {
                mMyPaint.setColor(Color.rgb(0, 0, 0));
            }
        }

        /* draw wind barb */
        /* calculate the length of the wind shaft from the icon size */
        double shaftLength = iconSize * 0.8 / 2;

        /* speed in knots before any transformation. Used for test 'if small wind' below */
        double kts = speed * 3600 / 1852.0;

        /* convert wind speed from m/s to kts */
        speed = 1.94384449 * speed;

        /* discard low speed (small wind) */
        if (kts > 1) {
            /* End of wind shaft */
            tmp_z = shaftLength * Math.sin(compass);
            tmp_x = (float) (pt.x + tmp_z);    /* East of center  */

            tmp_z = shaftLength * Math.cos(compass);
            tmp_y = (float) (pt.y - tmp_z);    /* North of center */

            // The shaft points along compass from the position. shaftLength is 40 px at iconSize
            // 100 and 64 px at 160.
            canvas.drawLine(pt.x, pt.y, tmp_x, tmp_y, mMyPaint);

            int flags = 0;
            int shafts = 0;
            double rest;

            // rest is taken before the 2.5 offset, so it holds the unrounded remainder. A
            // remainder strictly between 2.5 and 7.5 kts adds a half tick. Example: 37 kts gives
            // rest 7, and speed 39.5 gives 0 pennants, 3 ticks and a half tick, drawn as 35 kts.
            rest = (speed % 10);
            speed += 2.5;    /* simple proper rounding */

            // Each pennant stands for 50 kts and replaces five ticks. Example: 48 kts gives rest
            // 8, so no half tick, and 50.5 gives 1 pennant and 0 ticks.
            flags = (int) Math.floor(Math.max(0, speed / 50));
            shafts = (int) Math.floor(speed / 10) - 5 * flags;
            boolean half = (rest > 2.5 && rest < 7.5);

            int j;

            /* Draw pennant for 50 kts wind (5 full shafts which is counted as 1 flag) */
            for (j = 0; j < 2 * flags; j += 2) {
                // j advances by 2 per pennant, so a pennant takes two tick slots. Slots are spaced
                // shaftLength/5 apart, measured inward from the shaft end. Ticks then continue
                // from the slot after the last pennant.
                drawPennant(pt.x, pt.y, shaftLength - j * shaftLength / 5, kx * shaftLength, compass, canvas, mMyPaint);
            }

            /* Draw the full ticks for each 10 kts */
            for (; j < shafts + 2 * flags; j++) {
                drawTick(pt.x, pt.y, shaftLength - j * shaftLength / 5, kx * shaftLength, compass, canvas, mMyPaint);
            }

            /* Calculate and draw the half shaft if needed */
            if (half && kts > 2.5) {
                // A lone half tick is moved one slot inward, so it is not drawn at the very end of
                // the shaft.
                if (j == 0) j = 1;
                drawTick(pt.x, pt.y, shaftLength - j * shaftLength / 5,/* pos offset from cen_y */0.5 * kx * shaftLength, compass, canvas, mMyPaint);
            }
        } else {
            /* Draw a small circle for small wind (1 kt or less) */
            drawCircle(/* pos x */pt.x, /* pos y */pt.y, shaftLength, shaftLength, compass, canvas, mMyPaint);
        }
    }

    /**
     * Draw a small circle
     *
     * @param cen_x          is the x position of the circle on screen. Units is pixel.
     * @param cen_y          is the y position of the circle on screen. Units is pixel.
     * @param radius_init    is not used, the size depends on the icon size.
     * @param indent_init    is not used.
     * @param compass        is not used.
     */
    public final void drawCircle(int cen_x, int cen_y, double radius_init, double indent_init, double compass, Canvas canvas, Paint mMyPaint) {
        // The circle's half-size is iconSize*0.08: 8 px at 100, 12.8 px at 160.
        float size = (float) (iconSize * 0.8 / 10);
        final RectF oval = new RectF(cen_x + size, cen_y + size, cen_x - size, cen_y - size);
        canvas.drawOval(oval, mMyPaint);
    }

    /**
     * Draws a pennant to illustrate a 50 kt speed
     *
     * @param cen_x          is the x position of the wind barb on screen. Units is pixel.
     * @param cen_y          is the y position of the wind barb on screen. Units is pixel.
     * @param radius_init    is the distance of the pennant from the center in pixel.
     * @param indent_init    is the width of the pennant in pixel.
     * @param compass        is the wind direction in radians.
     */
    public final void drawPennant(int cen_x, int cen_y, double radius_init, double indent_init, double compass, Canvas canvas, Paint mMyPaint) {
        /* The inner shaft is shorter than the outer */
        double shaft_factor = 2.5;
        double tmp_x, tmp_y, tmp_z2;
        float dx, dy;

        /* End of wind shaft */
        dx = (float) (radius_init * Math.sin(compass) + cen_x);    /* East of center  */
        dy = (float) (cen_y - radius_init * Math.cos(compass));    /* North of center */

        // The pennant base lies on the shaft at 60% of radius_init (radius_init -
        // radius_init/2.5), e.g. 24 px when the pennant point is at 40 px.
        tmp_z2 = radius_init - radius_init / shaft_factor;

        tmp_x = tmp_z2 * Math.sin(compass);
        tmp_y = tmp_z2 * Math.cos(compass);

        // The pennant tip, like a tick, leans PI/2.5 (72 degrees) clockwise off the shaft
        // direction.
        double tip_x = indent_init * Math.sin(compass + Math.PI / 2.5);
        double tip_y = indent_init * Math.cos(compass + Math.PI / 2.5);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);

        path.moveTo(dx, dy);
        path.lineTo((float) (dx + tip_x), (float) (dy - tip_y));
        path.lineTo((float) (cen_x + tmp_x), (float) (cen_y - tmp_y));
        path.lineTo(dx, dy);

        path.close();

        // Fill makes the triangle solid. The style is set back to STROKE so that later ticks and
        // lines drawn with this paint are outlines.
        mMyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path, mMyPaint);
        mMyPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws a tick to indicate an additional speed value in kt
     * Also used to draw a half shaft if needed
     *
     * @param cen_x          is the x position of the wind barb on screen. Units is pixel.
     * @param cen_y          is the y position of the wind barb on screen. Units is pixel.
     * @param radius_init    is the distance of the tick from the center in pixel.
     * @param indent_init    is the length of the tick in pixel.
     * @param compass        is the wind direction in radians.
     */
    public final void drawTick(int cen_x, int cen_y, double radius_init, double indent_init, double compass, Canvas canvas, Paint mMyPaint) {
        double tmp_x, tmp_y;

        tmp_x = radius_init * Math.sin(compass);
        tmp_y = radius_init * Math.cos(compass);

        float start_x = (float) (cen_x + tmp_x);
        float start_y = (float) (cen_y - tmp_y);

        canvas.drawLine(start_x,
                start_y,
                (float) (start_x + indent_init * Math.sin(compass + Math.PI / 2.5)),
                (float) (start_y - indent_init * Math.cos(compass + Math.PI / 2.5)), mMyPaint);
    }

    @Override
    public void draw(Canvas pCanvas, MapView pMapView, boolean pShadow) {

        // The map calls draw for a shadow pass and a normal pass; everything here is drawn only in
        // the normal pass.
        if (!pShadow) {

            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(ctx);
            boolean mShowCurrent = settings.getBoolean("grib_current", false);
            boolean mShowCurrentArrows = settings.getBoolean("draw_best_route_current_arrows", true);
            boolean mIsMonoChrome = settings.getBoolean("monochrome_windbarbs", false);


		/* Paint used to draw the route */
            Paint mMyPaint;
            mMyPaint = new Paint();
            mMyPaint.setAntiAlias(true);
            mMyPaint.setStyle(Paint.Style.STROKE);
            mMyPaint.setStrokeWidth(3.0f);

            Paint mRoutePaint;
            mRoutePaint = new Paint();
            mRoutePaint.setStrokeWidth(4.0f);
            mRoutePaint.setStyle(Paint.Style.STROKE);
            mRoutePaint.setColor(Color.rgb(0, 0, 205));
            mRoutePaint.setAntiAlias(true);

		/* Paint used to draw the text while drawing the route
		 * (we need to draw the route for that, to be able to get
		 * the path used to draw) */
            Paint mTextPaint;
            mTextPaint = new Paint();
            mTextPaint.setStrokeWidth(1.0f);
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(Color.rgb(0, 0, 205));
            mTextPaint.setAntiAlias(true);
		/*
		 * text size scaled by the display density
		 */
            float textSize = 15.5f;
            float scale = ctx.getResources().getDisplayMetrics().density;
            // 15.5 scaled by display density, e.g. 31 px at density 2.
            mTextPaint.setTextSize(textSize * scale);

            GeoPoint posBegin = new GeoPoint(0, 0);
            GeoPoint posEnd = new GeoPoint(0, 0);
            Point posBeginPix = new Point();
            Point posEndPix = new Point();

            posBeginPix = pMapView.getProjection().toPixels(posBegin, null);
            posEndPix = pMapView.getProjection().toPixels(posEnd, null);

            Path path = new Path();

            // Each leg is a record of 15 doubles. Integer division drops a trailing partial
            // record, and an empty array draws nothing. Offsets read here: 1,2 begin point; 3,4
            // end point; 5 label degrees; 8,9 wind knots and degrees; 12 dash flag; 13,14 current
            // knots and degrees.
            for (int i = 0; i < mBestRouteForDrawing.length / 15; i++) {
                int x1 = (int) (mBestRouteForDrawing[15 * i + 1] * 1e6);
                int y1 = (int) (mBestRouteForDrawing[15 * i + 2] * 1e6);
                int x2 = (int) (mBestRouteForDrawing[15 * i + 3] * 1e6);
                int y2 = (int) (mBestRouteForDrawing[15 * i + 4] * 1e6);

                // The second coordinate is wrapped by +360 degrees when it is below -180, in
                // microdegrees, e.g. -190.5 becomes 169.5. The cast through 1e6 truncates to whole
                // microdegrees.
                if (y1 < -180000000) {
                    y1 += 360000000;
                }
                if (y2 < -180000000) {
                    y2 += 360000000;
                }
                posBegin.setCoords(x1 / 1E6, y1 / 1E6);
                posEnd.setCoords(x2 / 1E6, y2 / 1E6);

                posBeginPix = pMapView.getProjection().toPixels(posBegin, null);
                posEndPix = pMapView.getProjection().toPixels(posEnd, null);

                // Exactly 1.0 in slot 12 draws the leg dashed; any other value draws it solid. The
                // effect is set on every iteration because the paint is shared across legs.
                if (mBestRouteForDrawing[15 * i + 12] == 1.0) {
                    mRoutePaint.setPathEffect(new DashPathEffect(new float[]{10, 5,
                            5, 5}, 3));
                } else {
                    mRoutePaint.setPathEffect(null);
                }

                path.rewind();
                path.moveTo(posBeginPix.x, posBeginPix.y);
                path.lineTo(posEndPix.x, posEndPix.y);

                pCanvas.drawPath(path, mRoutePaint);

            }

            if (settings.getBoolean("draw_best_route_windbarbs", false)) {

                if (mIsMonoChrome) {
                    if (pMapView.getTileProvider().getTileSource().name()
                            .equals("MapquestAerial")) {
                        mMyPaint.setColor(Color.rgb(255, 255, 255));
                    } else {
                        mMyPaint.setColor(Color.rgb(0, 0, 0));
                    }
                }

                for (int i = 0; i < mBestRouteForDrawing.length / 15; i++) {
                    int x1 = (int) (mBestRouteForDrawing[15 * i + 1] * 1e6);
                    int y1 = (int) (mBestRouteForDrawing[15 * i + 2] * 1e6);
                    if (y1 < -180000000) {
                        y1 += 360000000;
                    }

                    posBegin.setCoords(x1 / 1E6, y1 / 1E6);

                    // drawWindBarb takes m/s and radians, so the stored knots and degrees are
                    // converted here. Legs without a positive wind speed get no barb.
                    if (mBestRouteForDrawing[15 * i + 8] > 0)
                        drawWindBarb(posBegin, GeoMath.toRadians(mBestRouteForDrawing[15 * i + 9]), (mBestRouteForDrawing[15 * i + 8] * 1852.0 / 3600.0),
                                pCanvas, mMyPaint, pMapView, pShadow, ctx);

                }
            }

            // Draw current arrows
            if (mShowCurrent && mShowCurrentArrows) {

                if (mIsMonoChrome) {
                    if (pMapView.getTileProvider().getTileSource().name()
                            .equals("MapquestAerial")) {
                        mMyPaint.setColor(Color.rgb(255, 255, 255));
                    } else {
                        mMyPaint.setColor(Color.rgb(0, 0, 0));
                    }
                }

                path.setFillType(Path.FillType.EVEN_ODD);
                for (int i = 0; i < mBestRouteForDrawing.length / 15; i++) {
                    int x1 = (int) (mBestRouteForDrawing[15 * i + 1] * 1e6);
                    int y1 = (int) (mBestRouteForDrawing[15 * i + 2] * 1e6);
                    if (y1 < -180000000) {
                        y1 += 360000000;
                    }

                    posBegin.setCoords(x1 / 1E6, y1 / 1E6);

                    // Stored current speed is in knots and is converted to m/s. Zero or negative
                    // speed draws no arrow.
                    double curspeed = mBestRouteForDrawing[15 * i + 13] * 1852.0 / 3600.0;
                    double curdir = mBestRouteForDrawing[15 * i + 14];
                    if (curspeed > 0)
                        drawCurrentArrow(posBegin, curspeed,
                                curdir, pCanvas, mMyPaint, path, pMapView, pShadow, ctx);

                }
            }

            if (settings.getBoolean("draw_best_route_cogs", true)) {
                path.setFillType(Path.FillType.EVEN_ODD);
                for (int i = 0; i < mBestRouteForDrawing.length / 15; i++) {
                    int x1 = (int) (mBestRouteForDrawing[15 * i + 1] * 1e6);
                    int y1 = (int) (mBestRouteForDrawing[15 * i + 2] * 1e6);
                    int x2 = (int) (mBestRouteForDrawing[15 * i + 3] * 1e6);
                    int y2 = (int) (mBestRouteForDrawing[15 * i + 4] * 1e6);

                    if (y1 < -180000000) {
                        y1 += 360000000;
                    }
                    if (y2 < -180000000) {
                        y2 += 360000000;
                    }
                    posBegin.setCoords(x1 / 1E6, y1 / 1E6);
                    posEnd.setCoords(x2 / 1E6, y2 / 1E6);

                    // Draw labels
                    String showSpeedText = "";
                    if (mBestRouteForDrawing[15 * i + 7] < 100) {
                        // Rounds to whole degrees with locale grouping, e.g. 245.6 gives "246°".
                        showSpeedText = String.format("%1$,.0f",
                                mBestRouteForDrawing[15 * i + 5])
                                + "\u00b0";
                    } else {
                        showSpeedText = String.format("%1$,.0f",
                                mBestRouteForDrawing[15 * i + 5])
                                + "\u00b0";
                    }

                    // When the begin second coordinate is not greater than the end one, the path
                    // runs begin to end; otherwise it is reversed. Either way the label path runs
                    // toward the larger second coordinate.
                    if (y1 <= y2) {
                        path.rewind();
                        posBeginPix = pMapView.getProjection().toPixels(posBegin, null);
                        posEndPix = pMapView.getProjection().toPixels(posEnd, null);
                        // Labels are drawn only on legs longer than 50 screen pixels.
                        if (Math.sqrt((posBeginPix.y - posEndPix.y)
                                * (posBeginPix.y - posEndPix.y)
                                + (posBeginPix.x - posEndPix.x)
                                * (posBeginPix.x - posEndPix.x)) > 50) {
                            path.moveTo(posBeginPix.x, posBeginPix.y);
                            path.lineTo(posEndPix.x, posEndPix.y);
                            pCanvas.drawTextOnPath(showSpeedText, path, -2, -2, mTextPaint);
                        }
                    } else {
                        path.rewind();
                        posBeginPix = pMapView.getProjection().toPixels(posBegin, null);
                        posEndPix = pMapView.getProjection().toPixels(posEnd, null);
                        if (Math.sqrt((posBeginPix.y - posEndPix.y)
                                * (posBeginPix.y - posEndPix.y)
                                + (posBeginPix.x - posEndPix.x)
                                * (posBeginPix.x - posEndPix.x)) > 50) {
                            path.moveTo(posEndPix.x, posEndPix.y);
                            path.lineTo(posBeginPix.x, posBeginPix.y);
                            pCanvas.drawTextOnPath(showSpeedText, path, 0.1f, 0.1f, mTextPaint);
                        }
                    }
                }
            }

        }
    }

}
