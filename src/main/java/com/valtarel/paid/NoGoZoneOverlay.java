/*
 * Draws no-go zones as red polygons on an osmdroid map. The constructor reads the transparency and
 * contour-only preferences into a Paint, then setNoGoZone turns each zone polygon into a
 * ProjectedPolyline holding E6 integer coordinates. Each draw first recomputes per-frame values
 * (halfMapSize, originY, screenWidth) into fields. It then asks every polyline in turn to build
 * its outline into the overlay's single shared Path, strokes or fills it, and rewinds it. Because
 * the Path and the two Point buffers are shared by all polylines, each polyline must be projected
 * and drawn before the next one is projected.
 */
package com.valtarel.paid;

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

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class NoGoZoneOverlay extends Overlay {
	public static final String logTag = NoGoZoneOverlay.class.getSimpleName();

	protected NoGoZone noGoZone;
	protected ArrayList<NoGoZone> noGoZones;

	protected boolean debug = false;

	public Context context;
	public int pendingCount = 0;
	public int pointCount = 0;
	public ProjectedPolyline currentPolygon;
	public ArrayList polygons;
	public Paint paint;
	public GeoPoint currentGeoPoint;
	public List geoPoints;
	public WindowManager windowManager;
	public Display display;
	public Point screenSize;

	// reused by ProjectedPolyline while building paths
	public final Path path = new Path();
	/**
	 * Half the world width in pixels at the current zoom, set in draw and used by projectPath to
	 * spot segments that wrap around the map edge.
	 */
	public int halfMapSize;
	public int screenWidth;
	/**
	 * Screen y of the Mercator pixel at x 0 and y equal to the full map size, set in draw;
	 * projectPath treats a segment whose ends lie on opposite sides of it as wrapping vertically.
	 */
	public int originY;
	/**
	 * Output buffers handed to toPixelsFromProjected so no Point is allocated per vertex while
	 * drawing.
	 */
	public final Point firstPoint = new Point();
	public final Point scratchPoint = new Point();

	public NoGoZoneOverlay(Context ctx,
			ArrayList<NoGoZone> noGoZonesArrayList) {
		super(ctx);
		int transparency_percent, alpha;
		boolean contourOnly;
		context = ctx;
		noGoZones = noGoZonesArrayList;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Negative percentages are clamped to 0, and the alpha is capped at 255: the default 20
		// gives round(51.0) = 51, while 150 gives 383, which is capped to 255.
		transparency_percent = Math.max(0,
				settings.getInt("nogozones_transparency", 20));
		alpha = Math.min(255,
				safeLongToInt(Math.round(transparency_percent * 2.55)));
		contourOnly = settings.getBoolean("nogozones_contour_only", true);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setAlpha(alpha);

		paint.setStrokeWidth(4);
		// In contour-only mode the outline is always fully opaque and the transparency setting is
		// ignored; either branch overrides the alpha set just above.
		if (contourOnly) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setAlpha(255);
		} else {
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(alpha);
		}

		currentPolygon = new ProjectedPolyline();
		polygons = new ArrayList();
		setNoGoZone(noGoZones);

	}

	/**
	 * Static accessors through which the inner ProjectedPolyline reads the overlay's shared
	 * buffers and per-frame values.
	 */
	public static Point getFirstPoint(NoGoZoneOverlay overlay) {
		return overlay.firstPoint;
	}

	public static Path getPath(NoGoZoneOverlay overlay) {
		return overlay.path;
	}

	public static Point getScratchPoint(NoGoZoneOverlay overlay) {
		return overlay.scratchPoint;
	}

	public static int getHalfMapSize(NoGoZoneOverlay overlay) {
		return overlay.halfMapSize;
	}

	public static int getOriginY(NoGoZoneOverlay overlay) {
		return overlay.originY;
	}

	public static int getScreenWidth(NoGoZoneOverlay overlay) {
		return overlay.screenWidth;
	}

	/**
	 * safe cast of Long as Int
	 * 
	 * @param value
	 *            long
	 * @return int
	 */
	public static int safeLongToInt(long value) {
		// Math.round on a double returns a long, so the constructor passes its result through this
		// range check before using it as an alpha.
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			throw new IllegalArgumentException
				(value + " cannot be cast to int without changing its value.");
		}
		return (int) value;
	}
	
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;

		if (polygons == null)
			return;

		final Projection pj = mapView.getProjection();
		final int zoomLevel = pj.getZoomLevel();
		final Path path = this.path;
		// World width in pixels for this zoom; with 256-pixel tiles, zoom 3 gives 2048 and a
		// halfMapSize of 1024.
		final int size = TileSystem.MapSize(zoomLevel);
		path.rewind();
		

		halfMapSize = size / 2;
		final Point mercator = pj.toPixelsFromMercator(0, halfMapSize * 2, null);
		originY = mercator.y;
		
		// The screen width decides which way a wrapping segment is shifted in projectPath.
		windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);

		display = windowManager.getDefaultDisplay();
		screenSize = new Point();
		display.getSize(screenSize);
		
		screenWidth = screenSize.x;
		try {
			// Each polyline writes its outline into the shared path, which is drawn and then
			// rewound so zones do not accumulate. Any exception is logged and ends drawing for
			// this frame.
			for (Object polygon : polygons) {
				ProjectedPolyline polyline = (ProjectedPolyline) polygon;
				polyline.projectPath(pj);
								
				canvas.drawPath(path, paint);
				path.rewind();

			}
		} catch (ConcurrentModificationException e) {
			Log.e(logTag, "ConcurrentModificationException" + e);
		} catch (Exception e) {
			Log.e(logTag, "Exception" + e);
		}
	}

	/**
	 * Rebuilds the polyline list from scratch. It returns false only for a null list, leaving
	 * nothing to draw, and true otherwise, even when an index exception stopped the loop early.
	 */
	public boolean setNoGoZone(ArrayList<NoGoZone> noGoZones) {
		polygons = new ArrayList();

		if (noGoZones == null) {
			return false;
		}

		try { // out of range exception, etc
			for (int boatNumber = 0; boatNumber < noGoZones.size(); boatNumber++) {
				noGoZone = noGoZones.get(boatNumber);
				
				if (noGoZone == null) {
					// Null entries are removed from the caller's own list, not a copy.
					noGoZones.remove(boatNumber);
					// the next zone has shifted into this index
					boatNumber--;
					continue;
				}	

				for (int polygonNumber = 0; polygonNumber < noGoZone
						.getNumberOfPolygons(); polygonNumber++) {
					NoGoZone.NoGoZonePolygon polygon = 
							noGoZone.getPolygons()
							.get(polygonNumber);
					pointCount = polygon.getPoints().size();					
					geoPoints = new ArrayList(pointCount);
					currentPolygon = new ProjectedPolyline();

					// The last point is not converted; it is the ring's closing point, and
					// path.close() in projectPath already joins back to the first point.
					for (int i = 0; i < pointCount - 1; i++) {
						// Degrees are scaled by a million and truncated, so 48.1234567 becomes
						// 48123456, the E6 form the int GeoPoint constructor takes.
						int latitude = (int) (polygon.getPoints().get(i).getLatitude() * 1E6);
						int longitude = (int) (polygon.getPoints().get(i).getLongitude() * 1E6);
						currentGeoPoint = new GeoPoint(latitude, longitude);
						geoPoints.add(currentGeoPoint);
					}

					currentPolygon.setGeoPoints(geoPoints);
					polygons.add(currentPolygon);

				}
	

			}
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(logTag, "ArrayIndexOutOfBoundsException: "+e.getMessage(), e);

		}
		return true;
	}

	/**
	 * Polyline encapsulates the vector of points which make up the polygon
	 */
	public class ProjectedPolyline {
		/**
		 * Latitude/longitude E6 pairs, one row per point, filled by setGeoPoints.
		 */
		public int[][] coordinates = new int[0][2];
		/**
		 * Points hold latitude E6 in x and longitude E6 in y until the first projection overwrites
		 * them in place with projected pixels.
		 */
		public ArrayList points = new ArrayList();
		public boolean projected = false;

		/**
		 * Builds the outline into the overlay's shared path. draw must already have set
		 * halfMapSize, originY and screenWidth for the current frame.
		 */
		public void projectPath(final Projection projection) {
			final int size = points.size();

			if (size < 2) {
				// nothing to paint
				return;
			}

			// The conversion overwrites each Point, so it is done only once per setGeoPoints.
			// Projected pixels do not depend on zoom, so the cached values stay valid.
			if (!projected) {
				Point mutablePoint;
				for (int i = 0; i < size; i++) {
					mutablePoint = (Point) points.get(i);
					projection.toProjectedPixels(mutablePoint.x, mutablePoint.y, mutablePoint);
				}
				projected = true;
			}

			// Draw the loop
			Point screenPoint0 = projection.toPixelsFromProjected((Point) points.get(0), getFirstPoint(NoGoZoneOverlay.this));
			Path path = getPath(NoGoZoneOverlay.this);
			path.rewind();
			path.moveTo(screenPoint0.x, screenPoint0.y);
			for (int i = 0; i < size; i++) {
				final Point screenPoint1 = projection.toPixelsFromProjected((Point) points.get(i), getScratchPoint(NoGoZoneOverlay.this));

				// Manhattan distance of at most 1 pixel; screenPoint0 is not advanced, so the next
				// point is measured from the last kept one.
				if (Math.abs(screenPoint1.x - screenPoint0.x) + Math.abs(screenPoint1.y - screenPoint0.y) <= 1) {
					// skip points that are too close
					continue;
				}

				// A jump wider than half the world, or one crossing originY, is taken as wrapping
				// across the map edge. Example with halfMapSize 1024 and screenWidth 1080: from x
				// 1000 to x -900, the new x is under 540. So the path runs to -900+2048 = 1148,
				// moves to 1000-2048 = -1048, then lines to -900, drawing the edge on both sides
				// instead of across the screen.
				if ((Math.abs(screenPoint1.x - screenPoint0.x) > NoGoZoneOverlay.getHalfMapSize(NoGoZoneOverlay.this))
						|| ((screenPoint1.y < NoGoZoneOverlay.getOriginY(NoGoZoneOverlay.this)) != (screenPoint0.y < NoGoZoneOverlay.getOriginY(NoGoZoneOverlay.this))))
				{
					int ChangeX0=screenPoint0.x, ChangeY0=screenPoint0.y, ChangeX1=screenPoint1.x, ChangeY1=screenPoint1.y;
					if (Math.abs(ChangeX1 - ChangeX0) > NoGoZoneOverlay.getHalfMapSize(NoGoZoneOverlay.this)) {
						if (screenPoint1.x < NoGoZoneOverlay.getScreenWidth(NoGoZoneOverlay.this)/2) {
							ChangeX1 = ChangeX1 + NoGoZoneOverlay.getHalfMapSize(NoGoZoneOverlay.this)*2;
							ChangeX0 =ChangeX0 - (NoGoZoneOverlay.getHalfMapSize(NoGoZoneOverlay.this))*2;
						} else {
							ChangeX1 = ChangeX1 - NoGoZoneOverlay.getHalfMapSize(NoGoZoneOverlay.this)*2;
							ChangeX0 =ChangeX0 + (NoGoZoneOverlay.getHalfMapSize(NoGoZoneOverlay.this))*2;
						}
					}	
					// The same shift by a full map size is applied vertically, chosen by which
					// side of originY the new point lies on.
					if ((screenPoint1.y < NoGoZoneOverlay.getOriginY(NoGoZoneOverlay.this)) != (screenPoint0.y < NoGoZoneOverlay.getOriginY(NoGoZoneOverlay.this))) {
						if (screenPoint1.y < NoGoZoneOverlay.getOriginY(NoGoZoneOverlay.this)) {
							ChangeY1 = ChangeY1 + NoGoZoneOverlay.getHalfMapSize(NoGoZoneOverlay.this)*2;
							ChangeY0 =ChangeY0 - (NoGoZoneOverlay.getHalfMapSize(NoGoZoneOverlay.this))*2;
						} else {
							ChangeY1 = ChangeY1 - NoGoZoneOverlay.getHalfMapSize(NoGoZoneOverlay.this)*2;
							ChangeY0 =ChangeY0 + (NoGoZoneOverlay.getHalfMapSize(NoGoZoneOverlay.this))*2;
						}


					}		 
					path.lineTo(ChangeX1, ChangeY1);
					path.moveTo(ChangeX0, ChangeY0);
				}

				path.lineTo(screenPoint1.x, screenPoint1.y);

				screenPoint0.x = screenPoint1.x;
				screenPoint0.y = screenPoint1.y;
			}
			path.close();
		}

		/**
		 * Replaces the points with new Point objects (latitude E6 in x, longitude E6 in y, the
		 * order toProjectedPixels is called with) and clears projected so the next projectPath
		 * converts them.
		 */
		public void setGeoPoints(List points) {
			int pointSize = points.size();
			coordinates = new int[pointSize][2];
			this.points = new ArrayList(pointSize);
			int i = 0;
			Point p = null;
			for (Object pt : points) {
				GeoPoint gp = (GeoPoint) pt;
				coordinates[i][0] = gp.getLatitudeE6();
				coordinates[i][1] = gp.getLongitudeE6();
				p = new Point();
				p.set(gp.getLatitudeE6(), gp.getLongitudeE6());
				this.points.add(p);
				i++;
			}
			projected = false;
		}

	}
}
