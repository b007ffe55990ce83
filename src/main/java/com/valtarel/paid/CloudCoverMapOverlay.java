/*
 * Draws a cloud-cover grid as shaded rectangles on an osmdroid map, with darker and more opaque
 * cells where the cover value is higher. The constructor derives the grid spacing from the
 * coordinate array. Each draw call stores the current projection and then calls drawCloudCells,
 * which must run after it because drawCloudCells reads that field. drawCloudCells finds the
 * visible bounds, picks a stride so that about sampleSize cells are painted, and fills each
 * strided cell with a gradient from valueToColor. Touch events switch sampleSize between the
 * moving and idle targets.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import org.apache.log4j.Logger;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class CloudCoverMapOverlay extends Overlay {

	public static final String TAG = "CloudCoverMapOverlay";
	public SharedPreferences preferences;
	public Logger logger = Logger.getLogger(CloudCoverMapOverlay.class);
	/**
	 * Cover values in row-major order, width values per row, read as cloudCover[i * width + j].
	 */
	public float[] cloudCover;

	public Paint paint;
	public Point cellStartPoint, cellEndPoint;
	public Path path;
	public Projection projection;
	public RectF rect;

	/**
	 * Interleaved longitude/latitude pairs for the same grid, so point k has its longitude at 2k
	 * and its latitude at 2k + 1.
	 */
	public double[] coordinates;

	public GeoPoint bottomRight;
	public GeoPoint topLeft;
	public GeoPoint mapCenter;
	public GeoPoint cellMin, cellMax;
	/**
	 * Spacing of one grid row and one grid column, in microdegrees.
	 */
	public double latStep, lonStep;
	public int maxCells;
	public int width, height;
	public int sampleSize;
	public int moveSampleSize = 600;
	public int idleSampleSize = 600;

	public int red, green, blue;

	public CloudCoverMapOverlay(final Context context, int width, int height, float[] cloudCover, double[] coordinates, int maxCells) {
		super(context);
		this.coordinates = coordinates;
		this.cloudCover = cloudCover;
		this.maxCells = maxCells;
		this.width = width;
		this.height = height;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);

		rect = new RectF();
		cellMin = new GeoPoint(0, 0);
		cellMax = new GeoPoint(0, 0);

		try {
			// Row 1 starts at point index width, so its latitude is at 2 * width + 1. Any failure
			// returns before sampleSize is set, and latStep is still 0 in each failing case.
			latStep = (Math.abs(coordinates[width * 2 + 1] - coordinates[1])) * 1000000;
			lonStep = (Math.abs(coordinates[2] - coordinates[0])) * 1000000;
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, "ArrayIndexOutOfBoundsException: " + e.getMessage(), e);
			logger.error("CloudCoverMapOverlay, ArrayIndexOutOfBoundsException: " + e.getMessage());
			return;
		} catch (NullPointerException e) {
			Log.e(TAG, "NullPointerException: " + e.getMessage(), e);
			logger.error("CloudCoverMapOverlay, NullPointerException: " + e.getMessage());
			return;
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			logger.error("CloudCoverMapOverlay, Exception: " + e.getMessage());
			return;
		}
		sampleSize = idleSampleSize;
	}

	public final void drawCloudCells(final Canvas canvas, final MapView mapView) {
		topLeft = (GeoPoint) projection.fromPixels(0, 0);
		bottomRight = (GeoPoint) projection.fromPixels(mapView.getWidth() - 1, mapView.getHeight() - 1);
		mapCenter = (GeoPoint) mapView.getMapCenter();

		int size;
		// Near the antimeridian the corner longitude can come back on the wrong side. The corner
		// is then rebuilt as the opposite corner mirrored through the centre and shifted by a full
		// 360 degrees.
		if (mapCenter.getLongitudeE6() < 0 && Math.abs(topLeft.getLongitudeE6() + 180000000) < 1000000) {
			topLeft.setLongitude(mapCenter.getLongitude() * 2.0 + 360.0 - bottomRight.getLongitude());
		}

		if (mapCenter.getLongitudeE6() > 0 && Math.abs(bottomRight.getLongitudeE6() - 180000000) < 1000000) {
			bottomRight.setLongitude(mapCenter.getLongitude() * 2.0 + -360.0 - topLeft.getLongitude());
		}

		int latMax = topLeft.getLatitudeE6();
		int lonMin = topLeft.getLongitudeE6();
		int latMin = bottomRight.getLatitudeE6();
		int lonMax = bottomRight.getLongitudeE6();

		// the visible area crosses the antimeridian
		if (lonMin > 0 && lonMax < 0) lonMax += 360000000;

		int steps = (int) (Math.abs(latMax - latMin) / latStep);
		int nwse = (int) (Math.abs(lonMin - lonMax) / lonStep);

		// With 100000 visible cells, maxCells 200000 and sampleSize 600, the integer quotient is
		// 166, its square root is 12.9, and density becomes 13. Fewer than 600 cells give a
		// quotient of 0 and a density of 1.
		size = steps * nwse;
		// grid step so that roughly sampleSize cells get drawn
		int density = (int) (Math.sqrt((Math.min(maxCells, size)) / sampleSize) + 1);

		int i;
		int j;
		try {
			for (i = 0; i < height - density; i += density) {
				for (j = 0; j < width - density; j += density) {
					// Bounds come from grid points density apart in each direction, so one
					// rectangle spans density rows and columns.
					int cellLonMin = (int) (coordinates[2 * j] * 1000000);
					int cellLonMax = (int) (coordinates[2 * (j + density)] * 1000000);
					int cellLatMin = (int) (coordinates[2 * ((i) * width) + 1] * 1000000);
					int cellLatMax = (int) (coordinates[2 * ((i + density) * width) + 1] * 1000000);

					// skip cells outside the visible area
					if (cellLatMax < latMin - 1000000 || cellLatMin > latMax + 1000000) continue;
					if (cellLonMax < lonMin - 1000000 || cellLonMin > lonMax + 1000000) continue;

					// Cells lying wholly past 180 degrees are shifted back into the range the
					// projection expects.
					if (cellLonMin >= 180000000 && cellLonMax >= 180000000) {
						cellLonMin = cellLonMin - 360000000;
						cellLonMax = cellLonMax - 360000000;
					}

					// Shading samples only the four neighbouring points at the cell's top-left
					// corner, whatever the density.
					float c1 = cloudCover[i * width + j];
					float c2 = cloudCover[(i + 1) * width + j];
					float c3 = cloudCover[i * width + j + 1];
					float c4 = cloudCover[(i + 1) * width + j + 1];

					// c12 averages the left column and c34 the right, and these become the two
					// ends of the gradient.
					double c12 = ((double) c1 + c2) / 2.0;
					double c34 = ((double) c3 + c4) / 2.0;

					cellMin.setLatitude(cellLatMin / 1.0e6);
					cellMin.setLongitude(cellLonMin / 1.0e6);
					cellMax.setLatitude(cellLatMax / 1.0e6);
					cellMax.setLongitude(cellLonMax / 1.0e6);
					cellStartPoint = projection.toPixels(cellMin, null);
					cellEndPoint = projection.toPixels(cellMax, null);

					// The gradient runs from the south-west corner to the north-east corner.
					paint.setShader(new LinearGradient(cellStartPoint.x, cellStartPoint.y, cellEndPoint.x, cellEndPoint.y, valueToColor(c12), valueToColor(c34), Shader.TileMode.CLAMP));
					// Alpha grows with average cover, so a cover of 100 gives an alpha of 120.
					paint.setAlpha((int) (((c12 + c34) / 2) * 1.2));
					// Higher latitudes map to smaller y values, so the top edge comes from
					// cellEndPoint.
					rect.set(cellStartPoint.x, cellEndPoint.y, cellEndPoint.x, cellStartPoint.y);
					canvas.drawRect(rect, paint);
				}

			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// An out-of-range index ends drawing for this frame, and cells already painted stay on
			// the canvas.
			Log.e(TAG, "ArrayIndexOutOfBoundsException: " + e.getMessage(), e);
			logger.error("CloudCoverMapOverlay, ArrayIndexOutOfBoundsException: " + e.getMessage());
		}
	}

	public final int valueToColor(double value) {
		// A value of 0 gives white (255), 40 gives 155 and 100 gives 5. Anything above 102 is
		// clamped to black.
		int newValue = (int) Math.max(0, 255 - (value * 2.5));
		red = newValue;
		green = newValue;
		blue = newValue;
		return Color.rgb(red, green, blue);
	}


	@Override
	public void draw(final Canvas canvas, final MapView mapView, boolean shadow) {
		if (shadow) return;
		if (!preferences.getBoolean("display_grib", true)) return;
		if (!preferences.getBoolean("display_cloud_cover", true)) return;
		// This must be stored before drawCloudCells runs, because every pixel conversion there
		// uses it.
		projection = mapView.getProjection();

		// a grid whose steps could not be read (no coordinates, a single row) draws no cells
		if (maxCells > 2 && latStep > 0) {
			drawCloudCells(canvas, mapView);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			sampleSize = moveSampleSize;
		} else {
			sampleSize = idleSampleSize;
		}
		// Returning false lets the map still pan and zoom on the same event.
		return false;
	}
}
