/*
 * Draws a recorded sailing track as one stroked path on an osmdroid map and loads or trims that
 * track from a track database in the background. Fixes arrive through addPoint as integer
 * microdegree pairs and build up in points. A LoadTrackTask fills tempPoints off the UI thread and
 * then swaps them in as the whole track. On each draw, the points are projected to screen pixels.
 * Points closer than one pixel to the last drawn point are dropped, and segments that cross the
 * map edge are split so they do not streak across the screen.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class MyPathOverlayOld extends Overlay {

	private static final String TAG = MyPathOverlay.class.getSimpleName();
    // ===========================================================
    // Fields
    // ===========================================================

    protected Paint mPaint = new Paint();

    /**
     * Rebuilt from scratch on every draw; only its last contents are kept between frames.
     */
    private Path path = new Path();
    /**
     * Half the world map width in pixels at the current zoom, used to detect segments that cross
     * the map edge.
     */
    private int halfMapSize;
    /**
     * Screen y of the map's bottom edge in Mercator pixels; two points on opposite sides of it are
     * treated as a vertical wrap.
     */
    private int midY;
    private Projection projection;
    private int screenWidth;
    private Point screenSize;
    private Display display;
    private WindowManager windowManager;

    private final Point scratchPointA = new Point();
    private final Point scratchPointB = new Point();

    private final Rect scratchRect = new Rect();
    private boolean enabled = true;

    /**
     * The live track: each Point holds latitude in x and longitude in y, both in microdegrees.
     */
    private ArrayList<Point> points;
    private ArrayList<Point> projectedPoints;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
    private MapView mapView;
    /**
     * Only false while onLoadFinished swaps the loaded list in, so addPoint calls in that window
     * are dropped.
     */
    private boolean recording = true;
    /**
     * Filled by the background load; it becomes the new track only in onLoadFinished.
     */
    private ArrayList<Point> tempPoints;
    private int tempPointCount;

    /**
     * The context is ignored; the paint is built entirely from the color and preferences.
     */
    public MyPathOverlayOld(int color, Context pContext)
    {
    	this(color);
    }
    public MyPathOverlayOld(final int color)
    {

        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The width comes from the "track_width" preference with a floor of 1, so 0 or negative
        // values draw 1-pixel lines; draw re-reads it every frame.
        mPaint.setStrokeWidth(Math.max(1f, preferences.getInt("track_width", 5)));
        // Creates the lists so addPoint and draw never see null after construction.
        clearPath();
    }

    public void addPoint(final GeoPoint pt) {
        addPoint(pt.getLatitudeE6(), pt.getLongitudeE6());
    }

    public void addPoint(final int aLat, final int aLon) {
    	if (recording) {
    		// Latitude is stored as x and longitude as y, the order draw passes to
    		// toProjectedPixels.
    		points.add(new Point(aLat, aLon));
    	}
    }

    public void addTempPoint(final int aLat, final int aLon) {
        tempPoints.add(new Point(aLat, aLon));
    }

    public void clearPath() {
        // Replaces the lists rather than clearing them, so a loaded list already handed to points
        // is not emptied.
        points = new ArrayList<Point>();
        tempPoints = new ArrayList<Point>();
        tempPointCount = 0;
    }

    @Override
    public void draw(final Canvas canvas, final MapView pMapView, final boolean shadow) {
        if (shadow) {
            return;
        }
        // A track needs at least two points to form a segment; shorter tracks draw nothing.
        if(this.points == null)
            return;
        final int size = this.points.size();
        if (size < 2) {
            // nothing to paint
            return;
        }
        projection = pMapView.getProjection();

        final int zoomLevel = projection.getZoomLevel();
        // Example: a map 1024 pixels wide gives halfMapSize 512, and a full wrap shift is
        // 2*halfMapSize = 1024.
        halfMapSize = TileSystem.MapSize(zoomLevel)/2;
        Point mytest = projection.toPixelsFromMercator(0, halfMapSize*2, null);
        midY = mytest.y;
        windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;

        Point projectedPoint0 = new Point();
        Point projectedPoint1 = new Point();


        final int nbPoints = points.size();
        //create projected points for wrap around line cut on top and bottom
        projectedPoints = new ArrayList<Point>();
        path = new Path();
        boolean display_short_track = preferences.getBoolean("display_short_track", false);
        // With the short-track option, only about 20 minutes of fixes are drawn. Example:
        // track_min_time "5" gives 60*20/5 = 240 points; "30" gives 40, which the floor raises to
        // 100.
        int track_min_time = Integer.parseInt(preferences.getString("track_min_time", "5"));
		int numberMaxPoints = Math.max(100, (60*20/track_min_time));



        for (int i = 0; i < nbPoints; i++) {
        	// On the first pass, jump ahead so only the last numberMaxPoints fixes are projected;
        	// with 1000 fixes and a limit of 240, drawing starts at index 760.
        	if (i == 0 && display_short_track) {
        		i = Math.max(0, nbPoints - numberMaxPoints);
        	}
            final Point temp = new Point(points.get(i).x,points.get(i).y);
        	projectedPoints.add(temp);
        	// Converts in place into zoom-independent projected pixels, so each draw pays for the
        	// costly step only once per point.
        	projection.toProjectedPixels(temp.x, temp.y, temp);
 
        }
        Point startGp = projectedPoints.get(0);
        // projectedPoint0 is reused as the running "last drawn point" and is mutated below.
        Point projectedStartGeoPoint = projection.toPixelsFromProjected(startGp, projectedPoint0);
        path.rewind();
        path.moveTo(projectedStartGeoPoint.x, projectedStartGeoPoint.y);
        // Starts again at the first projected point; that point is zero pixels from itself, so it
        // adds nothing to the path.
        for (int i = 0; i < projectedPoints.size(); i++) {
            Point temp = projectedPoints.get(i);

            final Point currentPoint = pMapView.getProjection().toPixelsFromProjected(temp, projectedPoint1);
            // The Manhattan distance must exceed one pixel. Nearer points are skipped, and the
            // last drawn point stays put, so slow drift still adds up to a segment.
            if (Math.abs(currentPoint.x - projectedStartGeoPoint.x) +
                    Math.abs(currentPoint.y - projectedStartGeoPoint.y) > 1) {
                // the segment wraps around the map edge: draw it in two disjoint parts
                if (Math.abs(currentPoint.x - projectedStartGeoPoint.x) > halfMapSize
                        || (currentPoint.y >= midY) != (projectedStartGeoPoint.y >= midY)) {
                    int startX = projectedStartGeoPoint.x;
                    int startY = projectedStartGeoPoint.y;
                    int projectedEndGPx = currentPoint.x;
                    int projectedEndGPy = currentPoint.y;
                    // Example with halfMapSize 512: start x 1000, end x 20, a gap of 980 > 512.
                    // The end moves to 1044, past the right edge, and the restart moves to -24,
                    // before the left edge.
                    if (Math.abs(projectedEndGPx - startX) > halfMapSize) {
                        if (projectedEndGPx < startX) {
                            projectedEndGPx = projectedEndGPx + 2*halfMapSize;
                            startX = startX - 2*halfMapSize;
                        }
                        else {
                            projectedEndGPx = projectedEndGPx - 2*halfMapSize;
                            startX = startX + 2*halfMapSize;
                        }

                    }
                    // The same full-width shift is applied vertically when the two ends lie on
                    // opposite sides of midY.
                    if ((currentPoint.y >= midY) != (projectedStartGeoPoint.y >= midY))
                    {
                        if (currentPoint.y >= midY) {
                            projectedEndGPy = projectedEndGPy - 2*halfMapSize;
                            startY = startY + 2*halfMapSize;
                        }
                        else {
                            projectedEndGPy = projectedEndGPy + 2*halfMapSize;
                            startY = startY - 2*halfMapSize;
                        }
                    }
                    // Draws to the shifted end off one edge, then lifts the pen to the shifted
                    // start beyond the opposite edge. The lineTo below then finishes the segment
                    // entering from that side.
                    path.lineTo(projectedEndGPx, projectedEndGPy);
                    //we cross the 180 degree obstacle, hence disjoint
                    path.moveTo(startX,startY);
                }
                path.lineTo(currentPoint.x, currentPoint.y);
                // Updated only when a segment is drawn, so the one-pixel test is always against
                // the last point actually in the path.
                projectedStartGeoPoint.x = currentPoint.x;
                projectedStartGeoPoint.y = currentPoint.y;
            }
        }
        
        // Re-read every frame, so a width set through setPaint or a preference change takes effect
        // on the next draw.
        mPaint.setStrokeWidth(Math.max(1f, preferences.getInt("track_width", 5)));

        canvas.drawPath(path, mPaint);

    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public int getNumberOfPoints() {
        return points.size();
    }

    public Paint getPaint() {
        return this.mPaint;
    }

    /**
     * The map view is kept so the load can invalidate it on completion; in NMEA log reader mode no
     * load starts and the current track stays.
     */
    public void loadTrack(MapView map_view, int numberPtLoad) {
    	this.mapView = map_view;
    	boolean nmea_log_reader_mode = preferences.getBoolean("nmea_log_reader_mode", false);
    	if (!nmea_log_reader_mode) {
	    	LoadTrackTask loadTrackTask = new LoadTrackTask();
	        loadTrackTask.execute(numberPtLoad);
	    	
    	}
        
    }


    public void removeOldPointsFormTrack() {
    	// The "keep_track_days" preference is stored as a string and parsed here; the default
    	// keeps 30 days.
    	int days = Integer.parseInt(preferences.getString("keep_track_days", "30"));
    	RemoveOldPointsTask removeOldPointsTask = new RemoveOldPointsTask();
    	removeOldPointsTask.execute(days);

    }

    /**
     * Asynchronous task to load points of the track from the db.
     */
	public class LoadTrackTask extends AsyncTask<Integer, Void, Void> {

		/**
		 * Runs on the background thread. It builds tempPoints from the DB; onLoadFinished then
		 * swaps them in as the whole track, so fixes added before the load are replaced.
		 */
		public Void loadPoints(Integer... integers) {
			ArrayList<Location> locations = new ArrayList<Location>();
            DB_track db_track = new DB_track(SailGribApp.getAppContext());
            // Replaces the shared tempPoints field from the worker thread, so a load that is
            // already running loses anything added to it earlier.
            tempPoints = new ArrayList<Point>();
            tempPointCount = 0;

			locations = db_track.getLocations(integers[0]);
            for (int i = 0 ; i < locations.size() ; i++) {
                // Degrees times 1E6 cast to int truncates toward zero; 43.1234567 becomes
                // 43123456.
                addTempPoint((int) (locations.get(i).getLatitude()*1E6), (int)(locations.get(i).getLongitude()*1E6 ));
                new DateTime(locations.get(i).getTime());
            }
            Log.d(TAG,"Loaded "+ locations.size() +" points in pathOverlay");
			return null;
		}

		public void onLoadFinished(Void result) {
			super.onPostExecute(null);
            // Runs on the UI thread. Clearing the old list and copying tempPoints makes the loaded
            // fixes the whole track.
            recording = false;
            points.clear();
            points = new ArrayList<Point>(tempPoints);
            recording = true;
			// Forces a redraw so the loaded track appears without waiting for map movement.
			mapView.invalidate();
		}

		@Override
		public Void doInBackground(Integer... integers) {
			// AsyncTask runs this on a worker thread; the result is always null.
			return loadPoints(integers);
		}

		@Override
		public void onPostExecute(Void result) {
			// AsyncTask calls this on the UI thread after doInBackground returns, which is why the
			// list swap lives there.
			onLoadFinished(result);
		}
    }

	/**
	 * Asynchronous task to remove old points from the db.
	 */
	public class RemoveOldPointsTask extends AsyncTask<Integer, Void, Void> {

		public Void deletePoints(Integer... integers) {
            DB_track db_track = new DB_track(SailGribApp.getAppContext());
            // Deletion happens entirely inside the track database; the in-memory points are not
            // touched.
            db_track.deletePreviousDays(integers[0]);
            Log.d(TAG,"Removed points older than "+ integers[0].toString() + " days in the track db");
			return null;
		}

		public void onDeleteFinished(Void result) {
			super.onPostExecute(null);
		}


		@Override
		public Void doInBackground(Integer... integers) {
			return deletePoints(integers);
		}

		@Override
		public void onPostExecute(Void result) {
			onDeleteFinished(result);
		}
    }

    public void setAlpha(final int a) {
        this.mPaint.setAlpha(a);
    }

    public void setColor(final int a) {
        this.mPaint.setColor(a);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // A separate copy of the flag is kept for getEnabled, alongside the base class state.
        this.enabled = enabled;
    }

    public void setPaint(final Paint pPaint) {
        // A null paint is rejected up front; the stroke width of the replacement paint is still
        // reset from preferences on the next draw.
        if (pPaint == null) {
            throw new IllegalArgumentException("pPaint argument cannot be null");
        }
        this.mPaint = pPaint;
    }

}
