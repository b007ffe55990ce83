/*
 * Draws a latitude/longitude grid on an osmdroid map, limited to the rectangle enclosed by a
 * bounds array, with degree labels and an outline of that rectangle. Each pass, draw() re-reads
 * the satellite preference to pick colours, stores the map projection, and calls drawGrid when
 * minZoom exceeds 2. drawGrid turns the visible corners into degree extents and walks whole
 * degrees, calling drawLine and drawLabel for each line it keeps. The shared startPoint/endPoint
 * objects and the two Paints are reused and changed on every call, so drawing must stay on one
 * thread.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * The Class DisplayGridOverlay.
 */
public class DisplayGridOverlay extends Overlay {

	/** Reusable line end points and the visible map corners. */
	public GeoPoint startPoint, endPoint,
			topLeft, bottomRight;
	/** The grid bounds. */
	public double[] gridBounds;

	/**
	 * The grid is drawn only when minZoom is greater than 2; this value is fixed at construction
	 * and is not the map's current zoom.
	 */
	public int stepY, stepX, minZoom;

	public Paint linePaint;
	public Paint textPaint;

	/**
	 * Set by draw on every pass before drawGrid runs, so drawGrid reads the corners of the current
	 * viewport and must not be called before draw.
	 */
	public Projection projection;

	/**
	 * Read only once, here in the constructor; draw reads the preference again on each pass when
	 * it sets colours.
	 */
	public boolean satelliteView;

	/**
	 * Screen density factor that drawLabel multiplies its zoom-based text sizes by.
	 */
	public float density;

	/** The preferences. */
	public SharedPreferences preferences;



	/**
	 * Instantiates a new display grid overlay.
	 * 
	 * @param context
	 *            the context
	 * @param newStepX
	 *            the new step x
	 * @param newStepY
	 *            the new step y
	 * @param bounds
	 *            the bounds
	 * @param zoom
	 *            the zoom
	 */
	public DisplayGridOverlay(Context context, int newStepX, int newStepY, double[] bounds, int zoom) {
		super(context);

		gridBounds = bounds;
		minZoom = zoom;
		stepX = newStepX;
		stepY = newStepY;

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Sets only the starting colours, because draw overwrites both paint colours before every
		// grid pass.
		satelliteView = preferences.getBoolean("satellite_view", false);

		density = context.getResources().getDisplayMetrics().density;

		// Paints definition
		linePaint = new Paint();
		if (satelliteView)
			linePaint.setColor(Color.rgb(255, 255, 255));
		else
			linePaint.setColor(Color.rgb(26, 26, 26));
		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(2);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(4);
		if (satelliteView)
			textPaint.setColor(Color.rgb(255, 255, 255));
		else
			textPaint.setColor(Color.rgb(26, 26, 26));

		// Reused for every line and label end point in drawGrid, so no GeoPoint is created per
		// segment; each use overwrites both coordinates.
		startPoint = new GeoPoint(0, 0);
		endPoint = new GeoPoint(0, 0);

	}


    /**
     * Adds the offset to the latitude; a positive sum gets "N" and a zero or negative sum gets its
     * absolute value with "S", so (-12, 0) gives "12S" and (0, 0) gives "0S".
     */
    public final String formatLatitude(int lat, int name) {
		 if (lat + name > 0)
			 return (lat + name) + "N";
		 else
			 return Math.abs(lat + name) + "S";
	}

    /**
     * Same rule for longitude: (35, 0) gives "35E", (-35, 0) gives "35W", and 0 gives "0W".
     */
    public final String formatLongitude(int lon, int name) {
		 if (lon + name > 0)
			 return (lon + name) + "E";
		 else
			 return Math.abs(lon + name) + "W";
	}


	/**
	 * Draw grid.
	 * 
	 * @param step_x
	 *            the step_x
	 * @param step_y
	 *            the step_y
	 * @param bounds
	 *            the bounds
	 * @param canvas
	 *            the canvas
	 * @param mapView
	 *            the map view
	 */
	public final void drawGrid(int step_x, int step_y, double[] bounds, Canvas canvas, MapView mapView) {
		// Converts the top-left pixel and the last bottom-right pixel (width-1, height-1) into
		// geographic corners of the view.
		topLeft = (GeoPoint) projection.fromPixels(0,0);
		bottomRight = (GeoPoint) projection.fromPixels(mapView.getWidth() - 1, mapView.getHeight() - 1);

        GeoPoint centre = (GeoPoint) mapView.getMapCenter();
        //if the centre is in the western hemisphere
        if (centre.getLongitudeE6() < 0) {
            //if the top left longitude is within 1 degree of the anti-meridian
            if (Math.abs(topLeft.getLongitudeE6() + 180000000) < 1000000) {
                // Mirrors bottomRight across the centre and adds 360, so with the centre at -170
                // and bottomRight at -160 the new topLeft is 360-340+160 = 180.
                topLeft.setLongitude(360 + (2 * centre.getLongitude()) - bottomRight.getLongitude());
            }
        }
        //if the centre is in the eastern hemisphere
        if (centre.getLongitudeE6() > 0) {
            //if the bottom right longitude is within 1 degree of the anti-meridian
            if (Math.abs(bottomRight.getLongitudeE6() - 180000000) < 1000000) {
                // Mirrors topLeft across the centre and subtracts 360, so with the centre at 170
                // and topLeft at 160 the new bottomRight is -360+340-160 = -180.
                bottomRight.setLongitude((-360 + (2 * centre.getLongitude())) - topLeft.getLongitude());
            }
        }

		// The min/max names do not imply order (the top-left latitude is the larger one); the
		// Math.min/Math.max calls below put each pair in order.
		int minLatAsE6 = topLeft.getLatitudeE6();
		int minLonAsE6 = topLeft.getLongitudeE6();

		int maxLatAsE6 = bottomRight.getLatitudeE6();
		int maxLonAsE6 = bottomRight.getLongitudeE6();

        //find the max and min lat/long from bounds (odd indices: latitudes, even indices: longitudes)
        double latmax_d = bounds[1];
        // The seed comes from bounds[1], so bounds needs at least two entries; with an odd length,
        // the last value counts only as a longitude.
        double latmin_d = latmax_d;
        for (int i = 1; i < bounds.length; i = i + 2) {
            if (bounds[i] > latmax_d)
                latmax_d = (bounds[i]);
            if (bounds[i] < latmin_d)
                latmin_d = (bounds[i]);
        }
        double lonmax_d = bounds[0];
        double lonmin_d = lonmax_d;
        for (int i = 0; i < bounds.length; i = i + 2) {
            if (bounds[i] > lonmax_d)
                lonmax_d = (bounds[i]);
            if (bounds[i] < lonmin_d)
                lonmin_d = (bounds[i]);
        }

        // When the view spans the anti-meridian (left edge east-positive, right edge negative),
        // 360° in E6 units is added, so 170 and -170 become 170 and 190, a span of 20°.
        if (minLonAsE6 > 0 && maxLonAsE6 < 0) {
            maxLonAsE6 += 360000000;
        }

		int step = 1;
        // Integer division truncates each span to whole degrees; a 12.3° by 9.9° view gives
        // min(12, 9) = 9, which is at least 8, so only every fifth degree is drawn.
        if (Math.min(Math.abs(minLatAsE6 - maxLatAsE6) / 1000000, Math.abs(minLonAsE6 - maxLonAsE6) / 1000000) >= 8)
        {
            step = 5;
        }

        // A 5° margin beyond the visible edges keeps lines that start just off screen.
        double minLon = (Math.min(maxLonAsE6, minLonAsE6)/ 1E6) - 5;
        double maxLon = (Math.max(maxLonAsE6, minLonAsE6)/ 1E6) + 5 ;

        double minLat = (Math.min(maxLatAsE6, minLatAsE6)/ 1E6) - 5;
        double maxLat = (Math.max(maxLatAsE6, minLatAsE6)/ 1E6) + 5;



        double lon = Math.ceil(minLon) ;
        // Starts at the first whole degree that lies inside both the widened view and the bounds.
        double newLon = Math.max(lon, Math.ceil(lonmin_d));
        double lat = Math.ceil(minLat) ;
        double newLat = Math.max(lat, Math.ceil(latmin_d));

        //draw vertical lines
        while (newLon <= maxLon & newLon <= lonmax_d){
            // Each line is clipped to where the widened view and the bounds overlap in latitude.
            double startLat = Math.max(minLat, latmin_d);
            double endLat = Math.min(maxLat, latmax_d);
            // newLon stays a whole number (ceil plus steps of 1), so % works. With step 1, 20 gets
            // width 2, 15 gets 3 and 17 gets 1; with step 5, 15 gets 1.
            if (newLon % step == 0) {
                if (newLon % 10 == 0) {
                    linePaint.setStrokeWidth(2);
                } else if (step == 1 && newLon % 5 == 0) {
                    linePaint.setStrokeWidth(3);
                } else {
                    linePaint.setStrokeWidth(1);
                }
                startPoint.setLatitude(startLat);
                startPoint.setLongitude(newLon);
                endPoint.setLatitude(endLat);
                endPoint.setLongitude(newLon);

                drawLine(startPoint, endPoint, canvas, linePaint, mapView);

                String text = formatLongitude((int) newLon, 0);
                linePaint.setStrokeWidth(2);
                // The start (southern) label uses y=-1, which drops it one text height below the
                // point; the end label uses y=1, which puts its baseline on the point above the
                // line. Both are centred horizontally.
                drawLabel(startPoint, text, canvas, mapView, 0, -1);
                drawLabel(endPoint, text, canvas, mapView, 0, 1);
            }

            newLon = newLon + 1;
        }

        //draw horizontal lines
        while (newLat <= maxLat & newLat <= latmax_d) {

            double startLon = Math.max(minLon, lonmin_d);
            double endLon = Math.min(maxLon, lonmax_d);
            // Same width rules as the vertical lines, applied to the latitude.
            if (newLat % step == 0) {
                if (newLat % 10 == 0) {
                    linePaint.setStrokeWidth(2);
                } else if (step == 1 && newLat % 5 == 0) {
                    linePaint.setStrokeWidth(3);
                } else {
                    linePaint.setStrokeWidth(1);
                }

                startPoint.setLatitude(newLat);
                startPoint.setLongitude(startLon);
                endPoint.setLatitude(newLat);
                endPoint.setLongitude(endLon);
                drawLine(startPoint, endPoint, canvas, linePaint, mapView);


                String text = formatLatitude((int) newLat, 0);

                linePaint.setStrokeWidth(2);
                // The western label is right-aligned, so it ends at the line; the eastern label is
                // left-aligned, so it starts at the line. y=0 moves both down by half the text
                // size.
                drawLabel(startPoint, text, canvas, mapView, 1, 0);
                drawLabel(endPoint, text, canvas, mapView, -1, 0);
            }

            newLat = newLat + 1;
        }

        // The bounds outline is drawn thin, with four edges in turn: south, east, north, then
        // west.
        linePaint.setStrokeWidth(1);


        //draw bounding box
        startPoint.setLatitude(latmin_d);
        startPoint.setLongitude(lonmin_d);
        endPoint.setLatitude(latmin_d);
        endPoint.setLongitude(lonmax_d);
        drawLine(startPoint, endPoint, canvas, linePaint, mapView);

        startPoint.setLatitude(latmin_d);
        startPoint.setLongitude(lonmax_d);
        endPoint.setLatitude(latmax_d);
        endPoint.setLongitude(lonmax_d);
        drawLine(startPoint, endPoint, canvas, linePaint, mapView);

        startPoint.setLatitude(latmax_d);
        startPoint.setLongitude(lonmax_d);
        endPoint.setLatitude(latmax_d);
        endPoint.setLongitude(lonmin_d);
        drawLine(startPoint, endPoint, canvas, linePaint, mapView);

        startPoint.setLatitude(latmax_d);
        startPoint.setLongitude(lonmin_d);
        endPoint.setLatitude(latmin_d);
        endPoint.setLongitude(lonmin_d);
        drawLine(startPoint, endPoint, canvas, linePaint, mapView);

	}


	/**
	 * Draw line.
	 * 
	 * @param startPoint
	 *            the start point
	 * @param endPoint
	 *            the end point
	 * @param canvas
	 *            the canvas
	 * @param linePaint
	 *            the line paint
	 * @param mapView
	 *            the map view
	 */
	public final void drawLine(GeoPoint startPoint, GeoPoint endPoint, Canvas canvas, Paint linePaint, MapView mapView) {
		// Converts each end point with the map's current projection; a null reuse argument makes
		// osmdroid return a new Point.
		Point startPixels = mapView.getProjection().toPixels(startPoint, null);
		Point endPixels = mapView.getProjection().toPixels(endPoint, null);
		canvas.drawLine(startPixels.x, startPixels.y, endPixels.x, endPixels.y, linePaint);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osmdroid.views.overlay.Overlay#draw(android.graphics.Canvas,
	 * org.osmdroid.views.MapView, boolean)
	 */
	@Override
	public void draw(Canvas c, final MapView mv, boolean shadow) {
		if (shadow)
			return;

		// Reads the preference on every pass, so switching satellite view changes the colours
		// without rebuilding the overlay.
		if (preferences.getBoolean("satellite_view", false)) {
			linePaint.setColor(Color.rgb(255, 255, 255));
			textPaint.setColor(Color.rgb(255, 255, 255));

		} else {
			linePaint.setColor(Color.rgb(26, 26, 26));
			textPaint.setColor(Color.rgb(26, 26, 26));
		}

		// Must come before drawGrid, which reads this field to find the viewport corners.
		projection = mv.getProjection();

        if (minZoom > 2) {
            if (!shadow) {
                drawGrid(stepX, stepY, gridBounds, c, mv);
            }

        }
	}


	/**
	 * Draw label.
	 * 
	 * @param gp
	 *            the GeoPoint
	 * @param text
	 *            the text
	 * @param canvas
	 *            the canvas
	 * @param mapView
	 *            the map view
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 */
	public final void drawLabel(GeoPoint gp, String text, Canvas canvas, MapView mapView, int x, int y) {
		// x selects horizontal alignment relative to the point: -1 left (text runs right), 1 right
		// (text runs left), anything else centred. y: 1 puts the baseline on the point, 0 moves it
		// down half the text size, anything else moves it down a full text size.
		Point xy = mapView.getProjection().toPixels(gp, null);
		if (x == -1) {
			textPaint.setTextAlign(Paint.Align.LEFT);
		} else if (x == 1) {
			textPaint.setTextAlign(Paint.Align.RIGHT);
		} else {
			textPaint.setTextAlign(Paint.Align.CENTER);
		}

		textPaint.setStrokeWidth(4);
		textPaint.setAntiAlias(true);

		//Calculating text size based on zoom level of the map
		int zoom = mapView.getZoomLevel();
		// Zoom bands set the base size: for example, zoom 10 at density 2 gives 20.5 * 2 = 41 px.
		if (zoom >= 13) {
			textPaint.setTextSize(30.5f * density);
		} else if (zoom >= 8 && zoom < 13) {
			textPaint.setTextSize(20.5f * density);
		}
		else if (zoom >= 5 && zoom < 8) {
			textPaint.setTextSize(15.5f * density);
		}
		else {
			textPaint.setTextSize(10.5f * density);
		}

		if (y == 1) {
			canvas.drawText(text, xy.x, xy.y, textPaint);
		} else if (y == 0) {
			canvas.drawText(text, xy.x, xy.y + textPaint.getTextSize() / 2, textPaint);
		} else {
			canvas.drawText(text, xy.x, xy.y + textPaint.getTextSize(), textPaint);
		}
	}





}
