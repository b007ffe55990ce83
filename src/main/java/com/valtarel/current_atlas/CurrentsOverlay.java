/*
 * Draws ocean-current arrows on an osmdroid map and answers point queries for the current at a
 * given place and time. An inner AsyncTask loads the points. For each checked atlas it works out a
 * reference tide time and a tide coefficient through Tide, fetches that atlas's points from
 * DB_Current_atlas and appends them to currentPoints. draw() thins those points by zoom level,
 * visible bounds and a minimum speed, then hands each one to drawArrowHead, which takes its colour
 * from applySpeedColor. The list is locked on itself wherever this file touches it, and doDraw
 * holds drawing off until a load finishes whose time still matches the stored update time.
 */
package com.valtarel.current_atlas;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.MainActivity;
import com.valtarel.tide.DB_Tides;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Nearly all state is held in public fields that both the UI-thread drawing code and the
 * background loader read and write. The static accessors take the overlay as an argument, and each
 * setter returns the value it just stored.
 */
public class CurrentsOverlay extends Overlay {
	public static final String TAG = "CurrentsOverlay";
	public Context							activity;
	public Activity				myNavi;
	public DB_Current_atlas				mDbCurrentAtlas;
	public SharedPreferences						mPrefs;
	public boolean							mbMonochrome;
	public boolean							mbSatelliteView;
	public boolean							mbShowCurrentsOverlay;
	public boolean							mbNoGRIB;
	public boolean							mbShow_current_speed_at_high_zoom;

	public Projection						mProjection;
	public GeoPoint						mPosGeo;
	public Point							mPosPixelsM;
	public Paint							mPaint;
	public Paint							mPaintText;
	public Path							mPath;

	/**
	 * Filled from the atlas database in onPreExecute; doInBackground then loads one atlas per
	 * entry.
	 */
	public ArrayList<Integer>              checkedAtlasIds;
	/**
	 * Wall-clock time when a load starts; only used to log how long the load took.
	 */
	public long                            queryTime;
	/**
	 * Value read from the preference "currentsOverlayUpdateDateTimeMilli" for each atlas;
	 * finishUpdate compares it with the task's time to decide whether the loaded points may be
	 * drawn.
	 */
	public long                            updateTime;
	/**
	 * Scratch state for the atlas currently being loaded: its id, tide reference ("high_tide" or
	 * otherwise), coefficient, reference harbor and reference tide time.
	 */
	public int                             atlasId;
	public String                          tideRef;
    public int                             tideCoeff;
	/**
	 * Static, so it holds the map view of the most recently constructed overlay;
	 * clearCurrentsOverlay and finishUpdate invalidate this view.
	 */
	public static MapView mMapView;
	public int                             tideRefHarborId;
	public DB_Tides                        mDbTides;
	/**
	 * Written per atlas by the background loader and also by getCurrentFull, which stores into the
	 * same field.
	 */
	public long                            tideTime;
	public static String getTag() {
        return TAG;
    }
    public static boolean isVerbose(CurrentsOverlay cOverlay) {
        return cOverlay.mVerbose;
    }
    public static boolean getDoDraw(CurrentsOverlay cOverlay) {
        return cOverlay.doDraw;
    }
    public static boolean setDoDraw(CurrentsOverlay cOverlay, boolean draw) {
        cOverlay.doDraw = draw;
        return cOverlay.doDraw;
    }
    public static boolean isDebug(CurrentsOverlay cOverlay) {
        return cOverlay.debug;
    }
    public static long setLastUpdateMillis(CurrentsOverlay cOverlay, long millis) {
        cOverlay.lastUpdateMillis = millis;
        return cOverlay.lastUpdateMillis;
    }
    public static Context context(CurrentsOverlay cOverlay) {
        return cOverlay.activity;
    }
    public static SharedPreferences getPrefs(CurrentsOverlay cOverlay) {
        return cOverlay.mPrefs;
    }
    public static SharedPreferences setPrefs(CurrentsOverlay cOverlay, SharedPreferences preferences) {
        cOverlay.mPrefs = preferences;
        return cOverlay.mPrefs;
    }
    public static int getAtlasId(CurrentsOverlay cOverlay) {
        return cOverlay.atlasId;
    }
    public static int setAtlasId(CurrentsOverlay cOverlay, int aId) {
        cOverlay.atlasId = aId;
        return cOverlay.atlasId;
    }
    /**
     * Adds each atlas's point count during a load; onPreExecute resets it to 0, and draw
     * overwrites it with the list size.
     */
    public static int addPointCount(CurrentsOverlay cOverlay, int pointsToAdd) {
        cOverlay.pointCount += pointsToAdd;
        return cOverlay.pointCount;
    }
    public static int setPointCount(CurrentsOverlay cOverlay, int count) {
        cOverlay.pointCount = count;
        return cOverlay.pointCount;
    }
    public int pointCount;
    public static String getTideRef(CurrentsOverlay cOverlay) {
        return cOverlay.tideRef;
    }
    public static String setTideRef(CurrentsOverlay cOverlay, String ref) {
        cOverlay.tideRef = ref;
        return cOverlay.tideRef;
    }
    public static long getTideTime(CurrentsOverlay cOverlay) {
        return cOverlay.tideTime;
    }
    public static long setTideTime(CurrentsOverlay cOverlay, long miliseconds) {
        cOverlay.tideTime = miliseconds;
        return cOverlay.tideTime;
    }
    public static int getTideRefHarborId(CurrentsOverlay cOverlay) {
        return cOverlay.tideRefHarborId;
    }
    public static int setTideRefHarborId(CurrentsOverlay cOverlay, int harborId) {
        cOverlay.tideRefHarborId = harborId;
        return cOverlay.tideRefHarborId;
    }
    public static DB_Tides getTideDb(CurrentsOverlay cOverlay) {
        return cOverlay.mDbTides;
    }
    public static DB_Current_atlas getAtlasDb(CurrentsOverlay cOverlay) {
        return cOverlay.mDbCurrentAtlas;
    }
    public static int getTideCoeff(CurrentsOverlay cOverlay) {
        return cOverlay.tideCoeff;
    }
    public static int setTideCoeff(CurrentsOverlay cOverlay, int coeff) {
        cOverlay.tideCoeff = coeff;
        return cOverlay.tideCoeff;
    }
    public static ArrayList<Integer> getCheckedAtlasIds(CurrentsOverlay cOverlay) {
        return cOverlay.checkedAtlasIds;
    }
    public static ArrayList<Integer> setCheckedAtlasIds(CurrentsOverlay cOverlay, ArrayList<Integer> atlasIds) {
        cOverlay.checkedAtlasIds = atlasIds;
        return cOverlay.checkedAtlasIds;
    }
    public static long getQueryTime(CurrentsOverlay cOverlay) {
        return cOverlay.queryTime;
    }
    public static long setQueryTime(CurrentsOverlay cOverlay, long time) {
        cOverlay.queryTime = time;
        return cOverlay.queryTime;
    }
    public static long getUpdateTime(CurrentsOverlay cOverlay) {
        return cOverlay.updateTime;
    }
    public static long setUpdateTime(CurrentsOverlay cOverlay, long time) {
        cOverlay.updateTime = time;
        return cOverlay.updateTime;
    }
    public static ArrayList<CurrentPoint> getNewPoints(CurrentsOverlay cOverlay) {
        return cOverlay.newPoints;
    }
    public static ArrayList<CurrentPoint> setNewPoints(CurrentsOverlay cOverlay, ArrayList<CurrentPoint> points) {
        cOverlay.newPoints = points;
        return cOverlay.newPoints;
    }
    public static ArrayList<CurrentPoint> getCurrentPoints(CurrentsOverlay cOverlay) {
        return cOverlay.currentPoints;
    }
    // the doDraw boolean determines whether we draw on the map or not
	public boolean							doDraw											= false;
    /**
     * Passing true empties the loaded points at once; draw then returns early unless debug is on.
     */
    public void setCurrentGrib(boolean mbNoGRIB) {
        this.mbNoGRIB = mbNoGRIB;
        if(mbNoGRIB) {
        clearCurrentsOverlay();
        }
    }

    /**
     * The step limits start at 10 in onPreExecute, and each loaded atlas can only lower them
     * (Math.min), so they end as the smallest step among the checked atlases.
     */
    public static double latStepLimit(CurrentsOverlay cOverlay) {
        return cOverlay.latStepLimit;
    }
    public static double setLatStepLimit(CurrentsOverlay cOverlay, double latStepLimit) {
        cOverlay.latStepLimit = latStepLimit;
        return cOverlay.latStepLimit;
    }


    public static double getLonStepLimit(CurrentsOverlay cOverlay) {
        return cOverlay.lonStepLimit;
    }
    public static double setLonStepLimit(CurrentsOverlay cOverlay, double lonStepLimit) {
        cOverlay.lonStepLimit = lonStepLimit;
        return cOverlay.lonStepLimit;
    }



    public static double setLonStepValue(CurrentsOverlay cOverlay, double lonStep) {
        cOverlay.lonStepValue = lonStep;
        return cOverlay.lonStepValue;
    }
    public static double getLonStepValue(CurrentsOverlay cOverlay) {
        return cOverlay.lonStepValue;
    }

    public static double getLatStepValue(CurrentsOverlay cOverlay) {
        return cOverlay.latStepValue;
    }
    public static double setLatStepValue(CurrentsOverlay cOverlay, double latStep) {
        cOverlay.latStepValue = latStep;
        return cOverlay.latStepValue;
    }

    public double latStepValue;
    public double latStepLimit;
    public double lonStepValue;
    public double lonStepLimit;


	/**
	 * Holds the points of the last atlas fetched, before they are appended to currentPoints.
	 */
	public ArrayList<CurrentPoint>			newPoints;
	/**
	 * Shared between the loader thread and draw; each access in this file synchronizes on this
	 * list object, so the list itself is only cleared and refilled, never replaced.
	 */
	public ArrayList<CurrentPoint>			currentPoints						= new ArrayList<CurrentPoint>();
	public boolean							debug											= false;
	public boolean							mLogZoom	= false;
	public boolean							mVerbose	= false;

	public GeoPoint						mpTopLeft;
	public GeoPoint						mpBottomRigth;
	public GeoPoint						mpMapCenter;
	/**
	 * Output buffer for toPixelsFromProjected, so no Point is allocated per arrow; mPosPixelsM
	 * ends up referring to this same object.
	 */
	public final Point							reusePoint	= new Point();
	public double							speed;
	public double							heading;
	/**
	 * Recomputed for every arrow as min(200, zoom × 12); it sets arrow length and width.
	 */
	public int								mAScale	= 1000;
	/**
	 * Divisor in draw's thinning step: below this many points the step stays at its zoom-based
	 * value.
	 */
	public int 							mMaxPoints = 12000;
	/**
	 * Minimum speed in knots (draw multiplies m/s by 1.94) for an arrow to be drawn.
	 */
	public double							mMin = 0.05;
	/**
	 * Time of the last requested load; updateOverlay skips a reload when asked again for the same
	 * time while points are present.
	 */
	public long 							lastUpdateMillis			= 0;

	public int									pointIndex;
	/**
	 * draw returns without drawing below this zoom level.
	 */
	public int                         minZoomLevel = 4;

	public static MapView getMapView() {
        return mMapView;
    }

    
    /**
     * Creates both databases and reads display preferences once; later changes to those
     * preferences reach the paints only through the setters or a new overlay.
     */
    public CurrentsOverlay(final Context context, Activity hostActivity, MapView mapView) {
		super(context);
		this.activity = context;

		if (debug) Log.d(TAG, "doDraw initialized to false");
		doDraw = false;

		this.myNavi = hostActivity;
		mMapView = mapView;
		mDbCurrentAtlas = new DB_Current_atlas(this.activity, hostActivity, mapView);
		mDbTides = new DB_Tides(hostActivity);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
		mbMonochrome = mPrefs.getBoolean("monochrome_windbarbs", false);
		mbSatelliteView = mPrefs.getBoolean("satellite_view", false);
		mbNoGRIB = false;
		mbShowCurrentsOverlay = true;
		mbShow_current_speed_at_high_zoom = mPrefs.getBoolean("show_current_speed_at_high_zoom", false);

		mPosGeo = new GeoPoint(0, 0);
		mPath = new Path();
		// With EVEN_ODD, any area covered by both the stem and head subpaths would stay unfilled.
		// The stem ends exactly on the head's base line, so the two shapes only touch.
		mPath.setFillType(Path.FillType.EVEN_ODD);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(1);

		mPaintText = new Paint();
		mPaintText.setAntiAlias(true);
		mPaintText.setStyle(Paint.Style.FILL);
		mPaintText.setStrokeWidth(4);
		mPaintText.setTextAlign(Paint.Align.CENTER);
		// The label colour is set only in monochrome mode: white over satellite imagery, black
		// otherwise. Outside monochrome it keeps the Paint default.
		if (mbMonochrome) {
			if (mbSatelliteView) {
				mPaintText.setColor(Color.rgb(255, 255, 255));
			} else {
				mPaintText.setColor(Color.rgb(0, 0, 0));
			}
		}

		// Text size is 20 density-independent pixels, e.g. 40 px on a density-2.0 screen.
		float scale = activity.getResources().getDisplayMetrics().density;
		mPaintText.setTextSize((int) (20 * scale));

		
	}

	public void setShow_current_speed_at_high_zoom(boolean show) {
        this.mbShow_current_speed_at_high_zoom = show;
    }


	/**
	 * Requires mProjection to be set for the current frame, which draw does before calling. The
	 * path is built in screen pixels, with the arrow anchored at the point and pointing along the
	 * current.
	 */
	public final void drawArrowHead(CurrentPoint point, Canvas canvas, MapView osmv, boolean shadow, Context context) {

		// The stored coordinates are converted to projected pixels in place only once; the flag
		// stops a second conversion from treating already projected values as input.
		if (!point.getPrecomputed()) {
			Point tp;
			tp = point.getPoint();
			mProjection.toProjectedPixels(tp.x, tp.y, tp);
			point.setPoint(tp);
			point.setPrecomputed(true);
		}

		mPosPixelsM = mProjection.toPixelsFromProjected(point.getPoint(), reusePoint);
		double mU = point.getUCurr();

		double mV = point.getVCurr();
		// u is the east component and v the north component. The branches turn atan(u/v) into a
		// clockwise compass heading in 0–360, truncated to whole degrees. For example, u=1, v=0
		// gives atan(+∞)=90; u=0, v=-1 gives 0+180=180; u=-1, v=1 gives -45+360=315. With u=v=0,
		// NaN casts to 0.
		speed = Math.sqrt((mU*mU)+(mV*mV));
		heading = 0;

        if (mU >= 0 && mV >= 0) {
            heading = (int) ((Math.atan(mU / mV) * 180 / Math.PI));
        } else if (mU >= 0 && mV < 0) {
            heading = (int) ((Math.atan(mU / mV) * 180 / Math.PI) + 180);
        } else if (mU <= 0 && mV < 0) {
            heading = (int) ((Math.atan(mU / mV) * 180 / Math.PI) + 180);
        } else if (mU <= 0 && mV >= 0) {
            heading = (int) ((Math.atan(mU / mV) * 180 / Math.PI) + 360);
        }
		applySpeedColor(speed, mPaint);
		
        // Example: zoom 10 gives mAScale 120, so a 0.5 m/s current gets a 20 px stem (0.5×120/3),
        // a head half-width of 12 px and a stem half-width of 4 px. From zoom 17 on, mAScale is
        // capped at 200.
        mAScale = Math.min(200, osmv.getZoomLevel() * 12);
		if (mVerbose) Log.d(TAG, "delta= " + mAScale);

		// stem length grows with the speed, capped at 1 m/s
		double barbuleLength = Math.min(speed, 1.0) * mAScale / 3.0;

		// Offset from the anchor point to the base of the head
		double dx = (float) (barbuleLength * Math.sin(Math.toRadians(heading)));
		double dy = (float) (barbuleLength * Math.cos(Math.toRadians(heading)));
        double arrowWidth = mAScale / 10.0;
        double virgulaWidth = arrowWidth / 3;
        //Coord stem left
        double aLx = virgulaWidth * Math.sin(Math.toRadians(heading + 90));
        double aLy = virgulaWidth * Math.cos(Math.toRadians(heading + 90));
        //Coord stem right
        double aRx = virgulaWidth * Math.sin(Math.toRadians(heading - 90));
        double aRy = virgulaWidth * Math.cos(Math.toRadians(heading - 90));
        // Screen y grows downward, so north (cosine) offsets are subtracted from y while east
        // (sine) offsets are added to x.
        float aLX = (float) (mPosPixelsM.x + aLx);
        float aLY = (float) (mPosPixelsM.y - aLy);
        float aRX = (float) (mPosPixelsM.x + aRx);
        float aRY = (float) (mPosPixelsM.y - aRy);
        // Stem rectangle
        mPath.rewind();
        // The stem is a rectangle of width 2×virgulaWidth running from the anchor to the head
        // base, dx/dy away.
        mPath.moveTo(aLX, aLY);
        mPath.lineTo(aRX, aRY);
        mPath.lineTo((float) (aRX + dx), (float) (aRY - dy));
        mPath.lineTo((float) (aLX + dx), (float) (aLY - dy));
        mPath.close();

        // Coords of the head base, left and right
        double bLx = arrowWidth * Math.sin(Math.toRadians(heading + 90));
        // The head base is centred on the stem's end and extends arrowWidth on each side; the tip
        // lies a further arrowWidth along the heading.
        double bLy = arrowWidth * Math.cos(Math.toRadians(heading + 90));
        double bRx = arrowWidth * Math.sin(Math.toRadians(heading - 90));
        double bRy = arrowWidth * Math.cos(Math.toRadians(heading - 90));
        float bLX = (float) (mPosPixelsM.x + bLx + dx);
        float bLY = (float) (mPosPixelsM.y - bLy - dy);
        float bRX = (float) (mPosPixelsM.x + bRx + dx);
        float bRY = (float) (mPosPixelsM.y - bRy - dy);
        // Coords of the head tip
        double tipDx = arrowWidth * Math.sin(Math.toRadians(heading));
        double tipDy = arrowWidth * Math.cos(Math.toRadians(heading));
        float tipX = (float) (mPosPixelsM.x + tipDx + dx);
        float tipY = (float) (mPosPixelsM.y - tipDy - dy);
        // Head triangle
        mPath.moveTo(bLX, bLY);
        mPath.lineTo(bRX, bRY);
        mPath.lineTo(tipX, tipY);
        mPath.close();

        // Stem and head were added to the same path, so one drawPath call fills the whole arrow.
        canvas.drawPath(mPath, mPaint);

        //show speed text in knots if the option is on
        if (osmv.getZoomLevel() > 12 && mbShow_current_speed_at_high_zoom) {
            // Speed is converted from m/s to knots (×1.94384449). When the arrow points into the
            // lower half (heading between 90 and 270), the label baseline sits at the anchor,
            // above the arrow; otherwise it is moved 22 px lower, below an upward arrow.
            if (heading > 90 && heading < 270) {
                canvas.drawText(String.format("%,.1f", speed * 1.94384449), mPosPixelsM.x - (22), mPosPixelsM.y, mPaintText);
            } else {
                canvas.drawText(String.format("%,.1f", (speed * 1.94384449)), mPosPixelsM.x - (22), mPosPixelsM.y + 22, mPaintText);
            }
        }
    }
	/**
	 * Maps speed onto a blue→cyan→green→yellow→red ramp over 0–5 knots, with each quarter spanning
	 * 255 steps (204 steps per knot). Example: 1 m/s = 1.944 kn gives iCol=396, which lands in the
	 * second band: blue=510-396=114, green=255. Speeds of 5 knots or more give 1020, pure red.
	 */
	public final void applySpeedColor(double speedMS, Paint paint) {
		// red, green, blue.
		// Max value by color = 255.
		int red = 0, green = 0, blue = 0;
        // speed converted from m/s to knots, 0 to 5 knots spread over 4 ranges of 255 values
        int iCol =(int)Math.min(1020, Math.floor(speedMS * 3600 / 1852 * 1020 / 5));
		if (iCol >= 0 && iCol<255) { // blue cst, green increase
			blue = 255;
			green = iCol;
		} 
		if (iCol >= 255 && iCol<510) { // blue decrease
			blue = 255 * 2 - iCol;
			green = 255;
		}

		if (iCol >= 510 && iCol<765) { // red increase
			red = iCol - 510;
			green = 255;
		}

		if (iCol >= 765 && iCol<=1020) { // green decrease
			red = 255;
			green = 255 * 4 - iCol;
		}

		// Transparency is a preference from 0 to 100: the default 20 gives alpha 200 and 100 gives
		// 0. Larger values would go negative and are clamped to 0 below.
		int current_atlas_arrow_transparency	= mPrefs.getInt("current_atlas_arrow_transparency", 20);
		int alpha = (int) (250 - current_atlas_arrow_transparency * 2.5);

		// setColor resets alpha to opaque, so setAlpha has to come after it.
		paint.setColor(Color.rgb(red, green, blue));
		paint.setAlpha(Math.max(0, alpha));
	}


	/**
	 * Empties the points under the shared lock and invalidates the map, so the next frame draws
	 * without arrows.
	 */
	public void clearCurrentsOverlay() {
		synchronized (currentPoints) { currentPoints.clear(); }
		if (debug) Log.d("CurrentsOverlay", "clearCurrentsOverlay - currentPoints cleared;");
		mMapView.invalidate();
	}


	/**
	 * The guards return before any work when the overlay is hidden, no load has completed, GRIB is
	 * off (unless debug), on the shadow pass, below minZoomLevel, or with no points.
	 */
	@Override
	public void draw(Canvas canvas, MapView osmv, boolean shadow) {

		if (!mbShowCurrentsOverlay) {
			return;
		}

		if (!doDraw) {
			if (debug) Log.d(TAG, "No draw as doDraw is false");
			return;
		}

		if (mbNoGRIB && !debug) {
			return;
		}
		if(shadow){
			return;
		}
		if(debug)Log.d(TAG, "doDraw id true - Drawing");
		if (osmv.getZoomLevel() < minZoomLevel) {
			return;
		}
		if (currentPoints == null) {
			if (debug) Log.v(TAG, "Draw -  currentPoints == null");
			return;
		}
		if (currentPoints.size() == 0) {
			if (debug) Log.v(TAG, "Draw -  currentPoints.size() == 0");
			return;
		}

		// Projection and visible corners are refreshed each frame; drawArrowHead relies on
		// mProjection set here.
		mProjection = osmv.getProjection();

		mpTopLeft = (GeoPoint) mProjection.fromPixels(0, 0);
		mpBottomRigth = (GeoPoint) mProjection.fromPixels(osmv.getWidth() - 1, osmv.getHeight() - 1);
		mpMapCenter = (GeoPoint) osmv.getMapCenter();

		// correct the corners when the view crosses the antimeridian
		if ((mpMapCenter.getLongitudeE6() < 0) && (Math.abs(mpTopLeft.getLongitudeE6() + 180000000) < 1000000)) {
			// When the view straddles the antimeridian west of centre, the left edge is rebuilt by
			// mirroring the right edge across the centre and shifting by 360. Example: centre
			// -178, right -170 gives left 174.
			mpTopLeft.setLongitude((2.0 * mpMapCenter.getLongitude()) + 360 - mpBottomRigth.getLongitude());
		}

		// Mirror case east of centre. Example: centre 178, left 170 gives right -174.
		if ((mpMapCenter.getLongitudeE6() > 0) && (Math.abs(mpBottomRigth.getLongitudeE6() - 180000000) < 1000000)) {
			mpBottomRigth.setLongitude((2.0 * mpMapCenter.getLongitude()) - 360 - mpTopLeft.getLongitude());
		}

		double lat_max = mpTopLeft.getLatitude();
		double lon_min = mpTopLeft.getLongitude();
		double lat_min = mpBottomRigth.getLatitude();
		double lon_max = mpBottomRigth.getLongitude();

		if ((lon_min >0)&&(lon_max <0)){
			lon_max = lon_max + 360000000;
		}

		int oldstep, zoomlevel;
		
		// The base step is 1 from zoom 11 up, 2 for zoom 8–10, 3 for zoom 4–7, and 4 below zoom 4.
		oldstep = 4;
		zoomlevel = osmv.getZoomLevel();
		if ( zoomlevel < 11 && zoomlevel >= 8 ) {
            oldstep = 2; }
		else if ( zoomlevel < 8 && zoomlevel >= 4 ) {
            oldstep = 3; }
		else if ( zoomlevel >= 4 ) {
			oldstep = 1; }
		
		int inc;
		// Up to zoom 13 the step can grow with the point count: pointCount/mMaxPoints uses integer
		// division. With 30000 points, 30000/12000=2 and sqrt(2)+1≈2.41, so at zoom 12 the step
		// becomes max(1, 2.41), cast to 2. Under 12000 points it stays at the base step. This
		// reads pointCount before the lines below refresh it.
		if  (zoomlevel <= 13) {
			inc =(int)Math.max(oldstep, Math.sqrt(pointCount/ mMaxPoints)+1);
		
		}
		else { 
			inc = oldstep ;
		}
		
		if (mLogZoom) Log.d(TAG,"mZoomLevel=" + zoomlevel + " | nPoints=" + pointCount + " | maxPoints=" + mMaxPoints + " | inc=" + inc);


		CurrentPoint pt = new CurrentPoint();
		// Holding the lock for the whole loop keeps the loader from clearing or appending while
		// points are read by index.
		synchronized (currentPoints) {
		pointCount = currentPoints.size();
		try{
		// Rows are found by latitude changes, so this assumes points of equal latitude are
		// consecutive. Because previousLatitude starts at 0, a first row exactly on latitude 0
		// does not advance the row counter.
		double previousLatitude = 0;
		int zoomFactor = 0;
		int NborderPoints = 0;

		
		for (pointIndex = 0; pointIndex < pointCount; pointIndex++) {
			pt = currentPoints.get(pointIndex);
			// Points hidden at this zoom are skipped entirely and do not advance the column
			// counter.
			if (pt.getMinZoomLevel() <= zoomlevel) {
					mPosGeo.setLatitude(pt.getLatitude());
					mPosGeo.setLongitude(pt.getLongitude());
					if(mPosGeo.getLatitude() != previousLatitude){
						previousLatitude = mPosGeo.getLatitude();
						NborderPoints = NborderPoints +1;
						zoomFactor = 0;
					}
					// Speed in knots, used only for the mMin threshold; drawArrowHead recomputes
					// speed in m/s.
					speed =	(Math.sqrt((pt.getUCurr() * pt.getUCurr()) + (pt.getVCurr() * pt.getVCurr()))*1.94);
					
					// draw only every inc-th point in both directions
					if((zoomFactor % inc) == 0 && (NborderPoints % inc) ==0)	{
						
						// A point is drawn only when it also lies inside the visible
						// latitude/longitude box, in degrees.
						if(speed > mMin){ 
								if( 	(pt.getLatitude()>= lat_min) 
										&& (pt.getLatitude()<= lat_max) && (pt.getLongitude()  >= lon_min) 
									&& (pt.getLongitude() <= lon_max)){
									drawArrowHead(pt, canvas, osmv, shadow, activity);
								}
							}
						
					}
					// Column index within the current latitude row; the check above keeps every
					// inc-th column of every inc-th row.
					zoomFactor = zoomFactor+1;
			}
		}
		

		} 
		catch (Exception e) {
			  // Any exception stops drawing for the rest of this frame and is only logged.
			  Log.e(TAG, "Exception: "+e.getMessage(), e);
		}
		}
		
	}

	/**
	 * Returns the current components at the given position and time,
	 * using the atlas covering that position.
	 */
	public double[] getCurrent(double latitude, double longitude, long dateTime) {
		// Unlike getCurrentFull, this does not check the atlas id or whether a point exists before
		// querying.
		int aId = getDB_Current_atlas().getAtlasIdForCurrentPoint(latitude, longitude);
		tideRef = mDbCurrentAtlas.getAtlasTideRef(aId);
		int tideRefHarborId = getDB_Current_atlas().getAtlasRefHarborId(aId);
		// Tide must be initialised for the atlas's reference harbor before the tide search. The
		// search starts 12 hours (43,200,000 ms) before the requested time.
		Tide.init_calHeight(getDB_Tide(), tideRefHarborId);

		long tideTime = 0;
		if((tideRef.equalsIgnoreCase("high_tide"))){
			tideTime = Tide.calClosestHighTide(dateTime - 12 * 60 * 60 * 1000L, true);
		}
		else {
			tideTime = Tide.calClosestLowTide(dateTime - 12 * 60 * 60 * 1000L, true);
		}

		// Tide is re-initialised with 0 before the coefficient is computed, so the coefficient is
		// not calculated for the reference harbor set above.
		Tide.init_calHeight(getDB_Tide(), 0);

		int tideCoeff = Tide.calClosestHighTideCoeff(dateTime);
		return getDB_Current_atlas().getCurrentPoint(latitude, longitude, aId, tideCoeff, tideTime);
	}
	/**
	 * Returns {u, v, speed in knots, heading in degrees} of the current at the given
	 * position and time, or zeros when no atlas point covers the position.
	 */
	public double[] getCurrentFull(double latitude, double longitude, long dateTime) {
        // Stays all zeros when no atlas covers the position (id ≤ 0) or the atlas has no current
        // point there.
        double[] c = new double[]{0,0,0,0};
		int aId = getDB_Current_atlas().getAtlasIdForCurrentPoint(latitude, longitude);
		if(aId > 0){
			
		if (!mDbCurrentAtlas.isCurrentPoint(latitude, longitude, aId)){
			return  c;
		
		}else{
			// This uses the same tide-time and coefficient steps as getCurrent, but stores tideRef
			// and tideTime in the shared fields that the background loader also writes.
			tideRef = mDbCurrentAtlas.getAtlasTideRef(aId);
			int tideRefHarborId = getDB_Current_atlas().getAtlasRefHarborId(aId);
			Tide.init_calHeight(getDB_Tide(), tideRefHarborId);

			tideTime = 0;
			if((tideRef.equalsIgnoreCase("high_tide"))){
				tideTime = Tide.calClosestHighTide(dateTime - 12 * 60 * 60 * 1000L, true);
			}
			else {
				tideTime = Tide.calClosestLowTide(dateTime - 12 * 60 * 60 * 1000L, true);
			}

			Tide.init_calHeight(getDB_Tide(), 0);

			int tideCoeff = Tide.calClosestHighTideCoeff(dateTime);
			double[] current = getDB_Current_atlas().getCurrentPoint(latitude, longitude, aId, tideCoeff, tideTime);

			double u = current[0];
			double v = current[1];
			double speed = Math.sqrt((u*u)+(v*v));
			// 1 knot is 1852 m per hour, so m/s × 3600/1852 gives knots; for example, 1 m/s ≈ 1.94
			// kn.
			speed = speed * 3600 / 1852; // convert speed (m/s) to knots (kn)
			double heading = 0;

	        // Uses the same quadrant mapping as drawArrowHead, giving a whole-degree clockwise
	        // heading from north.
	        if (u >= 0 && v >= 0) {
	            heading = (int) ((Math.atan(u / v) * 180 / Math.PI));
	        } else if (u >= 0 && v < 0) {
	            heading = (int) ((Math.atan(u / v) * 180 / Math.PI) + 180);
	        } else if (u <= 0 && v < 0) {
	            heading = (int) ((Math.atan(u / v) * 180 / Math.PI) + 180);
	        } else if (u <= 0 && v >= 0) {
	            heading = (int) ((Math.atan(u / v) * 180 / Math.PI) + 360);
	        }

	        c[0] = u;
	        c[1] = v;
	        c[2] = speed;
	        c[3] = heading;
	        return c;
		}
		}
		return c;

	}
	public DB_Current_atlas getDB_Current_atlas() {
		return mDbCurrentAtlas;
	}
	
	public DB_Tides getDB_Tide() {
		return mDbTides;
	}
	
	
	public boolean getShowCurrentsOverlay() {
		return mbShowCurrentsOverlay;
	}
	
	/**
	 * Hiding the overlay empties the points; showing it again only sets the flag, so arrows
	 * reappear after the next load.
	 */
	public void setShowCurrentsOverlay(boolean boolShowCurrentsOverlay) {
		mbShowCurrentsOverlay = boolShowCurrentsOverlay;
		if (mbShowCurrentsOverlay == false) {
			clearCurrentsOverlay();
		}
	}
	
	/**
	 * Nothing loads while the tide database has no harbors. A load starts when the requested time
	 * differs from the last request, or when no points are held.
	 */
	public void updateOverlay(DateTime dateTime, MainActivity mainActivity) {
		// reload the current points when the time changed or nothing is loaded yet
		if (mDbTides.getHarborCount() > 0){
			if (dateTime.getMillis() != lastUpdateMillis || getCurrentPoints(this).size() == 0) {
				if (debug) Log.d("CurrentsOverlay", "UpdateOverlayAsync called for: " + dateTime.getMillis());
				(new UpdateOverlayTask(dateTime)).execute();
			}
		}
	}
	
	
/**
 * Inner class that works on the enclosing overlay's fields. onPreExecute and onPostExecute run on
 * the UI thread and doInBackground on a worker, so the points list is touched only under its lock.
 */
public class UpdateOverlayTask extends AsyncTask<Void, String, Long> {
		public DateTime dateTime;
		public UpdateOverlayTask(DateTime dateTime) {
			// Records the requested time as soon as the task is created, before it executes.
			lastUpdateMillis = dateTime.getMillis();

			this.dateTime = dateTime;
		}

		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context(CurrentsOverlay.this));
            // Drawing stays off until finishUpdate accepts this load, so draw never shows a
            // half-built list.
            doDraw = false;
			if (debug) {
                Log.v(TAG, "--------------------------------");
                Log.d(TAG, "onPreExecute - doDraw set to :" + doDraw);
                Log.v(TAG,"onPreExecute for " + dateTime.getMillis());
                Log.v(TAG,"onPreExecute for " + dateTime.toString());
                Log.v(TAG,"onPreExecute currentPoints cleared");
            }

		// Steps reset to 10 so each atlas loaded below can only lower them.
		latStepLimit = 10;
		lonStepLimit = 10;
		latStepValue = latStepLimit;
		lonStepValue = lonStepLimit;
		synchronized (currentPoints) { getCurrentPoints(CurrentsOverlay.this).clear(); }
		pointCount = 0;
		
		checkedAtlasIds = new ArrayList<Integer>();
		checkedAtlasIds = getAtlasDb(CurrentsOverlay.this).getCheckedAtlasIds();

			// Start time of the load, used only in finishUpdate's debug timing.
			queryTime = new DateTime().getMillis();
		}


		@Override
		public Long doInBackground(Void... arg) {
			

			// The stored update time is re-read for each atlas. Once it no longer matches this
			// task's time, a newer request has taken over: the task cancels itself, and every
			// later iteration just clears the points and continues without loading.
			for(int id : getCheckedAtlasIds(CurrentsOverlay.this)) {
				updateTime = getPrefs(CurrentsOverlay.this).getLong("currentsOverlayUpdateDateTimeMilli", 0);
				if (debug) {
					Log.v(TAG,"doInBackground for atlas " + id + " at time " + updateTime);
				}
				// a newer update was requested in the meantime
				if (dateTime.getMillis() != updateTime) {
					cancel(true);
					if (debug) Log.v(TAG,"UpdateOverlayAsync canceled for " + dateTime.getMillis());
					
				}
				if (isCancelled()) {
					synchronized (currentPoints) { getCurrentPoints(CurrentsOverlay.this).clear(); }
					if (debug) Log.v(TAG,"doInBackground currentPoints cleared on cancel");
					continue;
				}

				// Tide setup follows the same order as getCurrent: reference harbor first, then
				// the closest high or low tide from 12 hours earlier, then re-initialisation with
				// 0 before the coefficient.
				setAtlasId(CurrentsOverlay.this, id);
				
                setTideRef(CurrentsOverlay.this, getAtlasDb(CurrentsOverlay.this).getAtlasTideRef(getAtlasId(CurrentsOverlay.this)));
                setTideRefHarborId(CurrentsOverlay.this, getAtlasDb(CurrentsOverlay.this).getAtlasRefHarborId(getAtlasId(CurrentsOverlay.this)));
                Tide.init_calHeight(getTideDb(CurrentsOverlay.this), getTideRefHarborId(CurrentsOverlay.this));
                setTideTime(CurrentsOverlay.this,0);
                if((getTideRef(CurrentsOverlay.this).equalsIgnoreCase("high_tide"))){
                    setTideTime(CurrentsOverlay.this, Tide.calClosestHighTide(dateTime.getMillis() - 12 * 60 * 60 * 1000, true));
                }
                else {
                    setTideTime(CurrentsOverlay.this, Tide.calClosestLowTide(dateTime.getMillis() - 12 * 60 * 60 * 1000, true));
                }
                Tide.init_calHeight(getTideDb(CurrentsOverlay.this),0);
                setTideCoeff(CurrentsOverlay.this, Tide.calClosestHighTideCoeff(dateTime.getMillis()));
                // LOG INFO
                if (debug) {
                    // Progress carries a tag "0", the atlas id, the tide time and the coefficient;
                    // it is only sent in debug mode.
                    publishProgress("0", Integer.toString(getAtlasId(CurrentsOverlay.this)), Long.toString(getTideTime(CurrentsOverlay.this)), Integer.toString(getTideCoeff(CurrentsOverlay.this)));
                }

				try {
		            // Points are fetched for this atlas's tide time and coefficient, and their
		            // count is added to pointCount before they are appended.
		            setNewPoints(CurrentsOverlay.this, getAtlasDb(CurrentsOverlay.this).getAllCurrentPoints(getAtlasId(CurrentsOverlay.this), getTideTime(CurrentsOverlay.this), getTideCoeff(CurrentsOverlay.this)));
		            addPointCount(CurrentsOverlay.this, getNewPoints(CurrentsOverlay.this).size());
						
	                    setLatStepValue(CurrentsOverlay.this, getAtlasDb(CurrentsOverlay.this).getAtlasLatitudeStep(getAtlasId(CurrentsOverlay.this)));
	                    setLatStepLimit(CurrentsOverlay.this, Math.min(getLatStepValue(CurrentsOverlay.this), latStepLimit(CurrentsOverlay.this)));
	                    setLonStepValue(CurrentsOverlay.this, getAtlasDb(CurrentsOverlay.this).getAtlasLongitudeStep(getAtlasId(CurrentsOverlay.this)));
	                    setLonStepLimit(CurrentsOverlay.this, Math.min(getLonStepValue(CurrentsOverlay.this), getLonStepLimit(CurrentsOverlay.this)));
		                
					
					if (debug) {
                        Log.v(TAG,"doInBackground adding " + getNewPoints(CurrentsOverlay.this).size() + " points for atlas " + id);
                    }
					// Appended under the lock so draw never iterates while the list grows.
					synchronized (currentPoints) { getCurrentPoints(CurrentsOverlay.this).addAll(getNewPoints(CurrentsOverlay.this)); }

				} catch (Exception e) {
				    // A failure on one atlas clears every point loaded so far, including those of
				    // earlier atlases.
				    Log.e(getTag(), "Exception: "+e.getMessage(), e);
					synchronized (currentPoints) { getCurrentPoints(CurrentsOverlay.this).clear(); }
				}

			}

			// The list size is read here without taking the lock.
			Long qtyTotal = Long.valueOf(getCurrentPoints(CurrentsOverlay.this).size());
			return qtyTotal;
		}


		@Override
		public void onProgressUpdate(String... values) {
            
			logProgress(values);

		}

        /**
         * Logs only when the tag is "0" and verbose logging is on.
         */
        public void logProgress(String[] values) {
            if (values[0].equalsIgnoreCase("0") && mVerbose) {
                Log.v(TAG,"Loading AtlasId =  " + values[1]);
                Log.v(TAG,"minutesToHighLowTide =  " + values[2]);
                Log.v(TAG,"tideCoeff =  " + values[3]);
            }
        }

        /**
         * AsyncTask skips this for a cancelled task, so finishUpdate runs only for loads that were
         * not superseded during the loop.
         */
        @Override
		public void onPostExecute(Long nPoints) {

            finishUpdate(nPoints);
		}

        public void finishUpdate(Long nPoints) {
            // updateTime is the last value read in doInBackground; if it no longer matches this
            // task's time, the points are discarded and drawing stays off.
            if (dateTime.getMillis() != updateTime) {
                synchronized (currentPoints) { getCurrentPoints(CurrentsOverlay.this).clear(); }
                pointCount = 0;
                doDraw = false;
                if (debug) {
                    Log.d(TAG, "onPostExecute - currentPoints cleared");
                    Log.d(TAG, "currentsOverlayUpdateDateTimeMilli: " + updateTime);
                    Log.d(TAG, "mDateTime.getMillis() : " + dateTime.getMillis());
                    Log.d(TAG, "onPreExecute - doDraw set to :" + doDraw);
                }
            } else {
                // Only here does drawing get turned on after a load.
                doDraw = true;
                long curTime = new DateTime().getMillis();
               
                if (debug) {
                    Log.d(TAG, "onPostExecute - doDraw set to " + doDraw);
                    Log.v(TAG, "onPostExecute for " + dateTime.getMillis());
                    Log.v(TAG, "onPostExecute for " + dateTime.toString());
                    Log.v(TAG, "Current points queryTime " + (curTime - queryTime) + " ms");
                    Log.v(TAG, "Current points  in db " + getAtlasDb(CurrentsOverlay.this).getCurrentCount());
                    Log.v(TAG, "Current points selected " + nPoints);
                    Log.v(TAG, "Current points size: " + getCurrentPoints(CurrentsOverlay.this).size());
                }
            }
            // The map is invalidated in both branches, so it redraws either with the new arrows or
            // with none.
            getMapView().invalidate();
        }

  
	}

	
}
