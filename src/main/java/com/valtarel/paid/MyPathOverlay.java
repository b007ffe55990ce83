package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import microsoft.mappoint.TileSystem;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class MyPathOverlay extends OverlayWithIW {
	public ArrayList<Point> pathPoints;
	
	public double[][] coordinates;  //coordinates in degrees
	public ArrayList<Point> tempPoints; // latitude/longitude E6, filled while loading the track
	public int precomputedCount;
	public static final String TAG = MyPathOverlay.class.getSimpleName();
	protected Paint mPaint = new Paint();
	protected boolean mGeodesic;
	protected OnClickListener mOnClickListener;
	public DB_track trackDb;
	public SharedPreferences prefs;
	public GeoPoint infoWindowLocation;
	public MapView mapView;
	public boolean mRepeatPath = false;
	public float[] drawBuffer = null;
	public final Rect screenRect = new Rect();
	public final Rect clipRect = new Rect();
	public final Point scratchPoint1 = new Point();
	public final Point scratchPoint2 = new Point();
	public boolean isLoading = false;
	public boolean loaded=true; //set to false while the path points are being replaced by the loaded ones
	public DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd/MM HH:mm:ss");
	public DecimalFormat integerFormat = new DecimalFormat("#");
	/** provides to the user location information when the user clicks on the path. 
	  * (by default, use trackDB.getClosestLocation() */
	public interface OnClickListener {
		/**
		 * Method called when user clicks on the path. Implement this to get this event. 
		 * @param myPathOverlay the MyPathOverlay instance
		 * @param mapView the view
		 * @param eventPos the GeoPoint of the point of the track clicked
		 * @return true if the event is consumed, false if still needs to be processed.
		 */
		public boolean onClick(MyPathOverlay myPathOverlay, MapView mapView, GeoPoint eventPos);
	}
	
	@Deprecated 
	public MyPathOverlay(Context pContext){
		this();
	}
		
	public MyPathOverlay() {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(10);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		clearPath();
		// An empty array lets getPoints and getNumberOfPoints work before setPoints is called.
		coordinates = new double[0][2]; 
		mGeodesic = false;
	}

	public MyPathOverlay(int pColour, MapView mapView) {
		this.mapView = mapView;
		mInfoWindow = new BasicInfoWindow(R.layout.bonuspack_bubble, mapView);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		
		mPaint.setColor(pColour);
		// width of overlay from settings (5 by default), at least 1
		mPaint.setStrokeWidth(Math.max(1, prefs.getInt("track_width", 5)));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		clearPath();
		coordinates = new double[0][2];
		mGeodesic = false;
		this.trackDb = new DB_track(SailGribApp.getAppContext());
	}
	
	public void addPoint(final int latitudeE6, final int longitudeE6) {
		pathPoints.add(new Point(latitudeE6, longitudeE6));
	}
	
	public void addPoint(final GeoPoint pt) {
		addPoint(pt.getLatitudeE6(), pt.getLongitudeE6());
	}
	
	// Used to add points to temporary path ArrayList when loading log
	public void addTempPoint(final int latitudeE6, final int longitudeE6) {
		tempPoints.add(new Point(latitudeE6, longitudeE6));
	}
	
	public void clearPath() {
		// Resetting precomputedCount together with the list keeps the count from pointing past
		// unconverted points. The draw buffer is rebuilt on the next draw.
		pathPoints = new ArrayList<Point>();
		precomputedCount = 0;
		drawBuffer = null;
	}
	
	@Override
	public void draw(final Canvas canvas, final MapView view, final boolean shadow) {
		if (shadow){
            return;
		}
    	if (pathPoints == null) {
    		return;
    	}
    	
    	final int size = this.pathPoints.size();
		if (size < 2) {
			// nothing to paint
			return;
		}

		// precompute new points to the intermediate projection.
		final Projection pj = view.getProjection();
		
		int mapSize = TileSystem.MapSize(view.getProjection().getZoomLevel());
		final int halfWorldSize = mapSize/2;
		// Rounds mapSize down to an even number, so worldSize is always exactly twice
		// halfWorldSize.
		final int worldSize = halfWorldSize * 2;
		Point pMercStart = pj.toPixelsFromMercator(0, worldSize, null);
		// Must run before any pathPoints entry is read as projected pixels. Points added since the
		// last draw are converted here.
		this.precomputePoints(pj);

		if (this.drawBuffer == null || this.drawBuffer.length < size) {
			// new float[] { X1,Y1,X2,Y2,X3,Y3,...}
			this.drawBuffer = new float[Math.max(256, size * 2)];
		}

		int drawCount = 0;
		// starting point
		Point previous = this.pathPoints.get(0);
		previous = pj.toPixelsFromProjected(previous, scratchPoint1);
		view.getScreenRect(screenRect);

		boolean displayShortTrack = prefs.getBoolean("display_short_track", false);
		// we want to consider last 20 minutes of data as valid when we display short track
		int trackMinutes = 20;
		// The short track is at least 100 points long. With track_min_time "5" it is 1200 / 5 =
		// 240 points, and with "30" it is 1200 / 30 = 40, raised to 100.
		int numberOfIntervalsInTrackMinutes = Math.max(100 , (trackMinutes*60/ Integer.parseInt(prefs.getString("track_min_time","5"))));
		if (displayShortTrack) {
			int startPoint = Math.max(0, size - numberOfIntervalsInTrackMinutes);
			previous = this.pathPoints.get(startPoint);
			previous = pj.toPixelsFromProjected(previous, scratchPoint1);
		}
		for (int i = 1; i < size; i += 1) {
			// to get a shorter track we start from the last points instead of the 2nd one
			// this only happens in the first iteration of this loop
			if (i == 1 && displayShortTrack) {
				// With size 1000 and 240 intervals, previous is point 760 and the loop continues
				// from 761. A track shorter than that is drawn from point 1 as usual.
				i = Math.max(1, size - numberOfIntervalsInTrackMinutes +1);
			}
			final Point point = this.pathPoints.get(i);
			final Point current = pj.toPixelsFromProjected(point, scratchPoint2);

			// skip this point, too close to previous point
			if (Math.abs(current.x - previous.x) + Math.abs(current.y - previous.y) <= 1) {
				continue;
			}

			// Keeps the segment unless both ends lie past the same edge of the screen. A segment
			// that crosses the screen diagonally is still drawn.
			if ((previous.x >= screenRect.left || current.x >= screenRect.left)
					&& (previous.x <= screenRect.right || current.x <= screenRect.right)
					&& (previous.y >= screenRect.top || current.y >= screenRect.top)
					&& (previous.y <= screenRect.bottom || current.y <= screenRect.bottom)) {

				// a jump of more than half the world width indicates a break that crosses
				// the dateline, a change of side of the mercator origin a break in latitude
				if (Math.abs(current.x - previous.x) > halfWorldSize
						|| (current.y >= pMercStart.y) != (previous.y >= pMercStart.y)) {
					int previousX = previous.x;
					int previousY = previous.y;
					int currentX = current.x;
					int currentY = current.y;
					// The segment is split in two. First previous goes to current shifted by one
					// world width, then previous shifted the other way goes to current, so each
					// half stays on one side of the wrap.
					if (Math.abs(currentX - previousX) > halfWorldSize) {
						// Which way to shift depends on the direction of the jump.
						if (currentX < previousX) {
							// 	jump across dateline
							currentX += worldSize;
							previousX -= worldSize;
						} else {
							//	jump across dateline the other way
							currentX -= worldSize;
							previousX += worldSize;
						}
					}
					if ((current.y >= pMercStart.y) != (previous.y >= pMercStart.y)) {
						if (current.y >= pMercStart.y) {
							// handle jump over mercator origin
							currentY -= worldSize;
							previousY += worldSize;
						} else {
							// handle jump over mercator origin the other way
							currentY += worldSize;
							previousY -= worldSize;
						}
					}

					// Flushes the buffer before four more floats would overflow it. The buffer
					// holds at least 256 floats, which is 64 segments.
					if ((drawCount + 4) > this.drawBuffer.length) {
						canvas.drawLines(this.drawBuffer, 0, drawCount, mPaint);
						drawCount = 0;
					}

					// Draws from the unshifted previous to the shifted current. Only after that is
					// previous moved to its shifted position for the second half below.
					drawBuffer[drawCount++] = previous.x;
					drawBuffer[drawCount++] = previous.y;
					drawBuffer[drawCount++] = currentX;
					drawBuffer[drawCount++] = currentY;
					previous.x = previousX;
					previous.y = previousY;
				}

				if ((drawCount + 4) > this.drawBuffer.length) {
					canvas.drawLines(this.drawBuffer, 0, drawCount, mPaint);
					drawCount = 0;
				}
				
				drawBuffer[drawCount++] = previous.x;
				drawBuffer[drawCount++] = previous.y;
				drawBuffer[drawCount++] = current.x;
				drawBuffer[drawCount++] = current.y;
				
				// current reuses scratchPoint2 on every iteration, so its coordinates are copied
				// into previous instead of keeping the reference.
				previous.x = current.x;
				previous.y = current.y;
			} else {
				previous.x = current.x;
				previous.y = current.y;
			}
		}
		if (drawCount > 0) {
			canvas.drawLines(this.drawBuffer, 0, drawCount, mPaint);
		}
	}

	public int getColor() {
		return mPaint.getColor();
	}

	/**
	 * @return the number of points in this path ( = length of line)
	 */
	public int getNumberOfPoints() {
		// Counts the vertices given to setPoints. It does not count pathPoints, which also hold
		// great-circle points and loaded track points.
		return coordinates.length;
	}
	
	public Paint getPaint() {
		return mPaint;
	}
	
	/** @return the points that make this polyline, as a list of GeoPoint */
	public List<GeoPoint> getPoints() {
		List<GeoPoint> points = new ArrayList<GeoPoint>(coordinates.length);
		for (int i=0; i<coordinates.length; i++)
			points.add(new GeoPoint(coordinates[i][0], coordinates[i][1]));
		return points;
	}

	public float getWidth() {
		return mPaint.getStrokeWidth();
	}

	public boolean isCloseTo(GeoPoint point, double tolerance, MapView mapView) {
		final Projection pj = mapView.getProjection();
	    precomputePoints(pj);
	
		Point pixel = pj.toPixels(point, null);
		boolean touched = false;
		try {
			
			// Checks precomputedCount - 1 segments. Each segment reuses the previous segment's end
			// pixel as its start, so only the first start point is projected separately.
			for (int i = 0; i< precomputedCount - 1 && !touched; i++) {
				
				Point pt = this.pathPoints.get(i);
				Point prev;
				if (i == 0){
					prev = pj.toPixelsFromProjected(pt, scratchPoint1);
				} else {
					prev = scratchPoint1;
					prev.set(scratchPoint2.x, scratchPoint2.y);
				}

				// find distance to the nearest pixel
				pt = this.pathPoints.get(i + 1);
				pt = pj.toPixelsFromProjected(pt, scratchPoint2);
				// Tolerance is in screen pixels. onSingleTapConfirmed passes the stroke width.
				double distance = segmentDistance(scratchPoint1, scratchPoint2, pixel, true);

				if (distance <= tolerance) {
					touched = true;
				}
				
			}
		}
		catch (IndexOutOfBoundsException ex){
			Log.e(TAG, " " + ex.getMessage());
		}
		return touched;
	}

	public boolean isGeodesic() {
		return mGeodesic;
	}

	public boolean isVisible() {
		return this.isEnabled();
	}

	/**
	 * Gives the perpendicular distance from pixel to line ab. With inSegment, a pixel beyond
	 * either end is measured to that end instead. For a(0,0), b(10,0): pixel (5,3) gives 30 / 10 =
	 * 3, and pixel (15,3) lies past b, giving sqrt(25 + 9) ≈ 5.83.
	 */
	public final double segmentDistance(Point a, Point b, Point pixel, boolean inSegment) {
		double distance = 0;
		double segmentLen = pointDistance(a, b);
		// A zero-length segment is treated as a single point, which avoids dividing by zero.
		if (segmentLen == 0.0) {
			return pointDistance(a, pixel);
		}
		double r = crossProduct(a, b, pixel) / segmentLen;

		if (inSegment) {
			// A positive product means pixel lies beyond b along the direction from a to b.
			if (dotProduct(a, b, pixel) > 0.0) {
				return pointDistance(b, pixel);
			}
			if (dotProduct(b, a, pixel) > 0.0) {
				return pointDistance(a, pixel);
			}
		}

		distance = Math.abs(r);
		return distance;
	}

	public final double dotProduct(Point a, Point b, Point pixel) {
		double px = b.x - a.x;
		double py = b.y - a.y;
		return px * (pixel.x - b.x) + py * (pixel.y - b.y);
	}

	public final double crossProduct(Point a, Point b, Point pixel) {
		double x = pixel.x - a.x;
		return (double) (b.x - a.x) * (pixel.y - a.y) - (b.y - a.y) * x;
	}
	
	public final double pointDistance(Point a, Point b) {
		double dx = a.x - b.x;
		double dy = a.y - b.y;
		return Math.sqrt(dx * dx + dy * dy);
	}
	
	// Clear older points not used to avoid too large path database
	public void removeOldPointsFormTrack() {
		int keepTrackDays = Integer.parseInt(prefs.getString("keep_track_days", "30"));
		ClearOldPointsTask deleteTask = new ClearOldPointsTask();
		deleteTask.execute(keepTrackDays);
	}
	
	public void loadTrack(MapView map, int keepTrackDays) {
	this.mapView = map;
	// check if reader mode is not set!
	if (!prefs.getBoolean("nmea_log_reader_mode", false)) {
		// Only one load runs at a time. The flag is cleared in onPostExecute.
		if (!isLoading) {
			isLoading = true;
			LoadTrackTask myLoadTask = new LoadTrackTask();
			myLoadTask.execute(keepTrackDays);
			Log.d(TAG, "called My¨PathOverlay.AsyncLoadTrack() - line 202");
		}
	}
}
	// Deletes points older than the given number of days from the track database
    public class ClearOldPointsTask extends AsyncTask <Integer,Void,Void> {
    	    @Override
    	    protected Void doInBackground(Integer... keepTrackDays) {
    	    	if (trackDb == null){
    	    		new DB_track(SailGribApp.getAppContext());
    	    	}
		    	trackDb.deletePreviousDays(keepTrackDays[0]);
		    	Log.d(TAG, "Removed points older than "+keepTrackDays[0]+ " days in the track db");
    	        return null;
    	    }

    	    @Override
    	    protected void onPostExecute(Void result) {
    	    	super.onPostExecute(result);	
    	    }

    	}

	// For loading pathPoints from database
	public class LoadTrackTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... keepTrackDays) {
			// New points are collected in tempPoints and swapped in at the end, so the list being
			// drawn is replaced in one step rather than filled point by point.
			tempPoints = new ArrayList<Point>();
			
			Log.d(TAG, "Number of points in the track db: "+ trackDb.getPointsCount(365));
			Log.d(TAG,"Starting to load points in pathOverlay for the past " + keepTrackDays[0] + " days");
			
			ArrayList<Location> myLocations = DB_track.getLocations(keepTrackDays[0]);
			// Adding points to path one by one
			for (int i = 0; i < myLocations.size(); i++) {
				// Degrees times 1E6, truncated toward zero. For example, 43.1234567 becomes
				// 43123456.
				addTempPoint((int) (myLocations.get(i).getLatitude() * 1E6), (int) (myLocations.get(i).getLongitude() * 1E6));
				DateTime myTime = new DateTime(myLocations.get(i).getTime());
			}
			
			
            Log.d(TAG,"Loaded "+myLocations.size()+ " points in pathOverlay");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loaded = false;
			// then set points as new points
			pathPoints.clear();
			pathPoints = new ArrayList<Point>(tempPoints);
			// The new list holds unconverted E6 values, so precomputation has to start again at
			// index 0.
			precomputedCount = 0;
			loaded = true;
			isLoading = false;
			mapView.invalidate();
		}
	}
	
	
	public void setColor(int pColor) {
		mPaint.setColor(pColor);
	}

	// Places the info window on the middle point of the path
	public void setDefaultInfoWindowLocation() {
		int n = coordinates.length;
		// Picks the middle vertex. Both n = 5 and n = 4 give index 2. An empty path falls back to
		// 0, 0.
		if (n>0)
			infoWindowLocation = new GeoPoint(coordinates[n/2][0], coordinates[n/2][1]);
		else infoWindowLocation = new GeoPoint(0.0, 0.0);
	}


	public void setGeodesic(boolean geodesic) {
		mGeodesic = geodesic;
	}

	@Override public void setInfoWindow(InfoWindow iw){
		mInfoWindow = iw;
	}

	public void setInfoWindowLocation(GeoPoint position){
		infoWindowLocation = position;
	}
	
	public void setOnClickListener(OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	public void setPoints(List<GeoPoint> points) {
		clearPath();
		int n = points.size();
		coordinates = new double[n][2];
		for (int i=0; i<n; i++){
			GeoPoint point = points.get(i);
			coordinates[i][0] = point.getLatitude();
			coordinates[i][1] = point.getLongitude();
			// Without geodesic mode, and always for the first point, the vertex is added with no
			// interpolation.
			if (!mGeodesic || i==0){
				addPoint(point);
				}
			else {
				// add intermediate points along the great circle, then the last point
				GeoPoint p1 = points.get(i-1);
				// distanceTo gives metres, so this is one intermediate point per full 100 km. For
				// example, 1,250,000 m gives 12 points, and anything under 100 km gives none.
				double distInKM = p1.distanceTo(point)/100000;
				addGreatCircle(p1, point, (int) distInKM);
				addPoint(point);
			}
		}
	}

	/**
	 * Adds the intermediate points of the great circle path between two points,
	 * using spherical interpolation. The end points themselves are not added.
	 * @param p1 start point
	 * @param p2 end point
	 * @param numberOfSteps number of intermediate points
	 */
	public void addGreatCircle(GeoPoint p1, GeoPoint p2, int numberOfSteps) {
		// conversion factors are single precision
		double Lat1 = (float) (Math.PI / 180) * (p1.getLatitude());
		double Lon1 = (float) (Math.PI / 180) * (p1.getLongitude());
		double Lat2 = (float) (Math.PI / 180) * (p2.getLatitude());
		double Lon2 = (float) (Math.PI / 180) * (p2.getLongitude());
		// calculate the angular distance between points
		double d = 2 * Math.asin(Math.sqrt(Math.pow((Math.sin((Lat1 - Lat2) / 2)), 2) + Math.cos(Lat1) * Math.cos(Lat2) * Math.pow(Math.sin((Lon1 - Lon2) / 2), 2)));
		// Calculate Bearing
		double bearing = Math.atan2(Math.sin(Lon1 - Lon2) * Math.cos(Lat2), (Math.cos(Lat1) * Math.sin(Lat2) - Math.sin(Lat1) * Math.cos(Lat2) * Math.cos(Lon1 - Lon2)));

		for (int n = 1; n <= numberOfSteps; n++) {
			// f runs strictly between 0 and 1, so the end points are excluded. With 3 steps, f is
			// 0.25, 0.5 and 0.75.
			double f = 1.0 * n / (numberOfSteps + 1);
			double A = Math.sin((1 - f) * d) / Math.sin(d);
			double B = Math.sin(f * d) / Math.sin(d);
			double x = A * Math.cos(Lat1) * Math.cos(Lon1) + B * Math.cos(Lat2) * Math.cos(Lon2);
			double y = A * Math.cos(Lat1) * Math.sin(Lon1) + B * Math.cos(Lat2) * Math.sin(Lon2);
			double z = A * Math.sin(Lat1) + B * Math.sin(Lat2);
			double q = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
			// Turns the interpolated unit vector back into latitude (atan2 of z over the
			// horizontal length) and longitude, both as E6.
			addPoint((int) (Math.atan2(z, q) * (float) (180 / Math.PI) * 1E6), (int) (Math.atan2(y, x) * (float) (180 / Math.PI) * 1E6));
		}
	}

	public void setVisible(boolean visible) {
		setEnabled(visible);
	}

	public void setWidth(float width) {
		mPaint.setStrokeWidth(width);
	}

	public void showInfoWindow(GeoPoint pPosition) {
		if (mInfoWindow == null) return;
    	mInfoWindow.open(this, pPosition, 0, 0);
	}

	public void showInfoWindow() {
		if (mInfoWindow == null || infoWindowLocation == null) return;
    	mInfoWindow.open(this, infoWindowLocation, 0, 0);
	}

	@Override public void onDetach(MapView pMapView) {
		mOnClickListener = null;
		// The listener is dropped before onDestroy, so a later tap falls back to onClickDefault.
		onDestroy();
	}
	
	@Override public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
		final GeoPoint point = (GeoPoint) mapView.getProjection().fromPixels((int)event.getX(), (int)event.getY());
		// The tap tolerance grows with the line width.
		boolean touched = isCloseTo(point, mPaint.getStrokeWidth(), mapView);
		Log.d(TAG, "onSingleTapConfirmed touched = "+ touched);
		if (touched){
			if (mOnClickListener == null)
				return onClickDefault(this, mapView, point);
			else 
				return mOnClickListener.onClick(this, mapView, point);
		} else
			return touched;
	}

	public boolean onClickDefault(MyPathOverlay pathOverlay, MapView mapView, GeoPoint eventPosition) {
		pathOverlay.setInfoWindowLocation(eventPosition);
		if (trackDb != null){
			Location loc = trackDb.getClosestLocation(eventPosition);
			DateTimeZone timeZone = DateTimeZone.getDefault();
			
			// get time zone from settings
			boolean useGMT = this.prefs.getBoolean("use_gmt", false);
			if (useGMT)
				timeZone = DateTimeZone.UTC;
			String dateTimeString = dateFormatter.withZone(timeZone).print(loc.getTime());
			String tempString = "";
			String coordinatesUnit = prefs.getString("unit_coordinates", "ddm");

			String latString =  GeoMath.convertLatitudeDectoDegMin(loc.getLatitude());
	    	if (coordinatesUnit.equals("dd") ){
	    		latString =  GeoMath.convertLatitudeDectoDec(loc.getLatitude());
	    	}
			else if (coordinatesUnit.equals("dms")) {
		    	latString = GeoMath.convertLatitudeDectoDegMinSec(loc.getLatitude());
		    }
	    	
	    	String infoLAT = "LAT: " + latString + "<br>";
	    	tempString += infoLAT;

	    	String lonString =  GeoMath.convertLongitudeDectoDegMin(loc.getLongitude());
	    	// Convert decimal unit to degree, minutes...
	    	if (coordinatesUnit.equals("dd")) 
	    		lonString =  GeoMath.convertLongitudeDectoDec(loc.getLongitude()) ;
	    	else if (coordinatesUnit.equals("dms"))
	    		lonString =  GeoMath.convertLongitudeDectoDegMinSec(loc.getLongitude());
	    	String infoLON = " LON: " + lonString + "<br>";
	    	
	    	tempString += infoLON;
	    	
	    	int speedUnitInt = Integer.parseInt(prefs.getString("unit_boat_speed", "1"));
	    	// Displayed with one decimal for unit 1, without decimals otherwise
	    	
	    	String boatSpeed = "";
	    	// The speed is shown only when the location has a bearing. Otherwise SOG is printed as
	    	// zero.
	    	if (loc.hasBearing()) {
	    		if (speedUnitInt == 1) {
	    			boatSpeed = "SOG: " + String.format("%1$,.1f",ConvertUnits.convertWindSpeedInt(GeoMath.metersPerSecondToKnots(loc.getSpeed()),speedUnitInt)) + ConvertUnits.convertBoatSpeedUnitInt(speedUnitInt) + "<br>";
	    		} else {
	    			boatSpeed = "SOG: " + String.format("%1$,.0f",ConvertUnits.convertWindSpeedInt(GeoMath.metersPerSecondToKnots(loc.getSpeed()),speedUnitInt)) + ConvertUnits.convertBoatSpeedUnitInt(speedUnitInt) + "<br>";
	    		}
	    	} else {
	    		if (speedUnitInt == 1) {
			    		boatSpeed = "SOG: 0.0" + ConvertUnits.convertBoatSpeedUnitInt(speedUnitInt) + "<br>";
			    } else {
				    boatSpeed = "SOG: 0" + ConvertUnits.convertBoatSpeedUnitInt(speedUnitInt) + "<br>";
			    }	
	    	}
	    	
	    	tempString += boatSpeed;
	    	
	    	String bearing;
	    	if (loc.hasBearing()){
	    		bearing = "COG: " + formatDegrees(loc.getBearing()) + "°";
	    		
	    	}
	    	else {
	    		bearing = "COG:__°";
	    	}
	    	tempString += bearing;
	    	
	    	this.setTitle(dateTimeString);
	    	this.setSnippet(tempString);
	    	pathOverlay.showInfoWindow();
	    }
		
		return true;
	}
	
	private String formatDegrees(double degrees){
		String degreesFormated;
		// Rounding can produce 360, for example 359.6, and that is shown as 0.
		if (this.integerFormat.format(Math.round(degrees)).equalsIgnoreCase("360"))
			degreesFormated = "0";
		else
			degreesFormated = this.integerFormat.format(Math.round(degrees));
		return degreesFormated;
	}

	/*
	 * pre-compute the path points into intermediate values which will only
	 * change if the projection changes, saves on repeated computation if we
	 * need to redraw the same path.
	 */
	public void precomputePoints(final Projection pj) {
		final int size = pathPoints.size();
		
		while (this.precomputedCount < size) {
			final Point pt = pathPoints.get(precomputedCount);
			// Converts the point in place from E6 latitude/longitude to projected pixels, so
			// pathPoints below precomputedCount hold projected values and the rest still hold E6
			// values. Already converted points are never visited again.
			pj.toProjectedPixels(pt.x, pt.y, pt);
			precomputedCount++;
		}
	}
}
