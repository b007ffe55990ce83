/*
 * Draws pressure isolines and min/max pressure labels from a gridded pressure field on an osmdroid
 * map. The constructor scans the values for their extremes, picks contour levels around 1013 and
 * calls traceIsolines once for each level. traceIsolines walks the grid cell by cell, interpolates
 * where the level crosses each cell side, and appends two-point Isoline segments to the shared
 * isolines list in level order. On each draw, Isoline.drawIsoline adds consecutive segments of one
 * level to a single shared Path, which is stroked and rewound whenever the level changes. The
 * extremes are then written as text at their grid points.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class PressureMapOverlay extends Overlay {

	/**
	 * Every traced segment, appended level by level so that segments of one value are consecutive;
	 * draw relies on that order to stroke each level once.
	 */
	public ArrayList<Isoline> isolines;
    /**
     * Stroke paint for the isolines; applyIsolineStyle resets its width and colour for each level.
     */
    protected Paint mFillPaint;
    /**
     * Fill paint for the min/max labels, centred on their point and coloured with the same rules
     * as the isolines.
     */
    protected Paint mTextPaint;
    
    /**
     * Segment most recently created by traceIsolines; it is replaced for every segment and carries
     * no state between calls.
     */
    public Isoline currentIsoline;
    // reusable points for building the isoline segments
    public GeoPoint geoPoint1;
    public GeoPoint geoPoint2;
    public GeoPoint geoPoint3;
    public GeoPoint geoPoint4;
    /**
     * Output buffers for projection calls: drawIsoline uses tempPoint1 as the running previous
     * point and tempPoint2 for the current one, and draw reuses tempPoint1 for both labels.
     */
    public final Point tempPoint1 = new Point();
    public final Point tempPoint2 = new Point();
    /**
     * Path shared by all Isoline instances; draw rewinds it before use and after each level is
     * stroked, while drawIsoline only appends to it.
     */
    public final Path path;
    
    /**
     * Half the world width in pixels at the current zoom, set by draw before any drawIsoline call;
     * a jump wider than this between consecutive points is treated as wrapping around the map.
     */
    public int halfMapSize;
    /**
     * Screen row computed in draw from a mercator y equal to the full map size; drawIsoline treats
     * consecutive points on opposite sides of it as a vertical wrap.
     */
    public int centerY;
    public int screenWidth;
    public WindowManager windowManager;
	public Display display;
	public Point displaySize;
	
    /**
     * traceIsolines divides detail by this with integer division to choose the grid stride, so any
     * detail below 3600 gives a stride of 1.
     */
    public int stepDivisor = 3600;
    /**
     * Converts raw grid values to the millibar scale of the contour levels, e.g. 101325 becomes
     * 1013.25.
     */
    public double pressureDivisor = 100;
    public float displayDensity;
	/**
	 * The constructor traces isolines only when this exceeds 2; traceIsolines also derives its
	 * grid stride from it.
	 */
	public int detail;

	/**
	 * Grid positions of the lowest and highest accepted pressure, in degrees times one million,
	 * used to place the labels.
	 */
	public int minLat;
	public int minLon;
	public int maxLat;
	public int maxLon;
    
	public SharedPreferences prefs;
	/**
	 * Read once here, but applyIsolineStyle queries the same preference on every call, so the
	 * drawing follows the current setting.
	 */
	public boolean satelliteView;
	
	public static final String TAG = PressureMapOverlay.class.getSimpleName();
	/**
	 * Enables verbose logging while drawing the isolines.
	 */
	public boolean debugLog = false;

	//-----------------------------------------------------------------
    // Inner class Isoline
    //-----------------------------------------------------------------

    /**
     * Isoline segment, kept as E6 coordinates and as projected pixel points
     */
	public class Isoline {
		/**
		 * Contour level in millibars for every point of the segment; draw groups segments by this
		 * value.
		 */
		public double value = 0;
		/**
		 * Copy of the input coordinates as {latitudeE6, longitudeE6} rows, kept because
		 * screenPoints is overwritten once projected.
		 */
		public int[][] latLonE6 = new int[0][2];
		/**
		 * Each Point starts as x = latitudeE6, y = longitudeE6; the first drawIsoline replaces
		 * these in place with projected pixel coordinates.
		 */
		public ArrayList<Point> screenPoints = new ArrayList<Point>();
		/**
		 * True once screenPoints hold projected coordinates; setPoints clears it so that new
		 * points are projected again.
		 */
		public boolean projected;

		// ===========================================================
		// Methods
		// ===========================================================

		public Isoline() {
			this.value = 0.0d;
			this.projected = false;
		}

		/**
		 * Adds the isoline to the shared path
		 * 
		 * @param canvas
		 * @param mapView
		 * @param shadow
		 * @param pr
		 */
		public void drawIsoline(final Canvas canvas, final MapView mapView,
				final boolean shadow, final Projection pr) {

			// Fewer than two points cannot form a line, so nothing is appended to the path.
			final int nSize = this.screenPoints.size();
			if (nSize < 2) {
				return;
			}

			// Projection to projected pixels is done once per point set, converting each Point in
			// place from its (latitudeE6, longitudeE6) pair; later draws only convert projected
			// pixels to screen pixels for the current view.
			if (! this.projected) {
				for (int i = 0; i < nSize; i++) {
					Point p = this.screenPoints.get(i);
					pr.toProjectedPixels(p.x, p.y, p);
				}
				this.projected = true;
			}

			// tempPoint1 becomes the running previous point and is updated after every point that
			// is kept.
			Point point0 = pr.toPixelsFromProjected(this.screenPoints.get(0),	tempPoint1);
			path.moveTo(point0.x, point0.y);

			// The loop starts again at index 0, but that point lies within one pixel of point0, so
			// the distance test skips it.
			for (int i = 0; i < nSize; i++) {
				Point screenPoint = this.screenPoints.get(i);
				// The result lands in tempPoint2, so it is only valid until the next iteration.
				Point point = mapView.getProjection().toPixelsFromProjected(screenPoint,	tempPoint2);

				// skip this point, if identical to the previous point
				if (Math.abs(point.x - point0.x) + Math.abs(point.y - point0.y) > 1) {
					/*
					 * detect, if we just passed the "east" or "west" border in
					 * east/west dimension. (aka 180degrees longitude)
					 */
					if ((Math.abs(point.x - point0.x) > halfMapSize)
							|| (point.y >= centerY) != (point0.y >= centerY)) {

						/*
						 * estimate the intercept point and lead the path there first...
						 */

						int x0 = point0.x, y0 = point0.y, x1 = point.x, y1 = point.y;
						// Horizontal wrap: both ends shift by a full map width in opposite
						// directions. Example with halfMapSize 512: previous x 1000 and current x
						// 20 give x1 = 1044 and x0 = -24, so the line runs past the right edge and
						// resumes from the left.
						if (Math.abs(x1 - x0) > halfMapSize) {
							if (x1 < x0) { // East meridian
								x1 += halfMapSize * 2;
								x0 -= halfMapSize * 2;
							} else { // West meridian
								x1 -= halfMapSize * 2;
								x0 += halfMapSize * 2;
							}
						}

						// Vertical case, using the same idea with a full map height; the direction
						// depends on which side of centerY the current point lies.
						if ((point.y >= centerY) != (point0.y >= centerY)) {
							if (point.y >= centerY) { // North pole
								y1 -= halfMapSize * 2;
								y0 += halfMapSize * 2;
							} else { // South pole
								y1 += halfMapSize * 2;
								y0 -= halfMapSize * 2;
							}
						}
						// Draws to the shifted copy of the current point, then starts a new
						// subpath at the shifted copy of the previous point. The crossing is
						// therefore drawn as two pieces instead of one line across the whole
						// screen.
						path.lineTo(x1, y1);
						path.moveTo(x0, y0);
					}

					/*
					 * Continue with the current point...
					 */
					path.lineTo(point.x, point.y);
					// Only kept points update point0, so skipped near-duplicates are measured
					// against the last drawn point.
					point0.x = point.x;
					point0.y = point.y;
				}
			}
			// Closes the current subpath back to its last moveTo point; draw does the actual
			// stroking later.
			path.close();
		}

		/**
		 * Copies the points into latLonE6 and into fresh Point objects straight away, which is why
		 * traceIsolines can reuse its GeoPoint buffers for the next segment. An empty list gives
		 * empty arrays, which drawIsoline then ignores.
		 */
		public void setPoints(List<GeoPoint> points, double value) {
			int n = points.size();
			this.latLonE6 = new int[n][2];
			this.screenPoints = new ArrayList<Point>(n);
			int idx = 0;
			for (GeoPoint p : points) {
				this.latLonE6[idx][0] = p.getLatitudeE6();
				this.latLonE6[idx][1] = p.getLongitudeE6();
				this.screenPoints.add(new Point(p.getLatitudeE6(), p.getLongitudeE6()));
				idx++;
			}
			this.projected = false;
			this.value = value;
		}
	}
	
	/**
	 * values are indexed as y*nx+x, and coordinates hold a (longitude, latitude) pair per value at
	 * 2*i and 2*i+1. The scan below starts from values[0], so at least one value is needed.
	 */
	public PressureMapOverlay(Context ctx, int nx, int ny, float[] values, double[] coordinates, int detail) {
		super(ctx);
		
		this.detail = detail;
		
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        this.displayDensity = metrics.density; 	
		
		currentIsoline = new Isoline();
		isolines = new ArrayList<Isoline>();
		final float strokeWidth = 1.0f;
		mFillPaint = new Paint();
		mFillPaint.setAntiAlias(true);
		mFillPaint.setStyle(Style.STROKE);
		mFillPaint.setStrokeWidth(strokeWidth);
		mFillPaint.setStrokeJoin(Join.ROUND);
		mFillPaint.setStrokeCap(Cap.ROUND);
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Style.FILL);
        mTextPaint.setStrokeWidth(strokeWidth*4);
        mTextPaint.setTextAlign(Align.CENTER);
		path = new Path();
        this.geoPoint1 = new GeoPoint(0,0);
        this.geoPoint2 = new GeoPoint(0,0);
        this.geoPoint3 = new GeoPoint(0,0);
        this.geoPoint4 = new GeoPoint(0,0);

        this.prefs =  PreferenceManager.getDefaultSharedPreferences(ctx); 
		satelliteView = prefs.getBoolean("satellite_view", false);
				
		int i;
		int max_pos = 0;
		int min_pos = 0;
		
		// get maximum and minimum pressure value in the GRIB.
		//
		
		minPressure = values[0];
		// The minimum accepts any value, but the maximum only accepts values below 200000; the
		// indices of both are kept to look up their coordinates.
		maxPressure = values[0];
		for (i=0; i < values.length; i++) {

			if (values[i] < minPressure) {
				minPressure = values[i];
				min_pos = i;
			}
			// do not consider value over 2000 mbar (error in grib data)
			if (values[i] > maxPressure) {
				if(values[i] < 200000){
					maxPressure = values[i];
					max_pos = i;
				}
			}
			

		}
		// If the coordinate array is too short, fields assigned before the failing index keep
		// their values and the rest stay 0.
		try{
			minLat = (int) (coordinates[min_pos*2+1]*1E6);
			minLon = (int) (coordinates[min_pos*2]*1E6);	
			maxLat = (int) (coordinates[max_pos*2+1]*1E6);
			maxLon = (int) (coordinates[max_pos*2]*1E6);	
		} catch (ArrayIndexOutOfBoundsException ae) {
			Log.e(TAG,""+ae.getMessage());
		}

		// Example: maxp 1030 and minp 990 give step 4, nlow = floor(23/4)+1 = 6, nhigh =
		// floor(17/4)+1 = 5 and low = 989. The loop then traces the 12 levels 989, 993, ..., 1033,
		// which include 1013 exactly.
		if(this.detail > 2){
			double maxp = maxPressure/100;
			double minp = minPressure/100;
					
					int step;
					// A range of at least 4 millibars uses every fourth level; a smaller range
					// uses every millibar.
					if(Math.floor((maxp-minp)/4)!=0){
						// print only one in 4 isobars
						step = 4;
					} else {
						step = 1;
					}
							
					// Levels are anchored on 1013, so index nlow always yields exactly 1013; nlow
					// counts levels below it, and nhigh is at least one.
					int nlow=(int) Math.max(0,Math.floor((1013-minp)/step)+1);
					int nhigh=(int) Math.max(1,Math.floor((maxp-1013)/step)+1);
					int ncontours=nlow+nhigh;
					
					double low = 1013-nlow*step;
		
				// The inclusive bound traces ncontours+1 levels, one more than nlow+nhigh.
				for(i=0;i<=ncontours;i++) {
					double value = low+(i*step);
					traceIsolines(nx, ny, value, coordinates, values);
				}
		}

	}
	

	/**
	 * Marching squares for one level. Each skip-by-skip cell is tested for sign changes of value
	 * minus level along its four sides, and crossings are located by linear interpolation. The
	 * resulting one or two segments are appended to isolines with this level.
	 */
	public final void traceIsolines(int nx, int ny, double value, double[] coordinates, float[] values) {

		// Lowering the level by a tiny offset makes a grid value equal to a round level, such as
		// exactly 1013.0, count as above it. This keeps most corners from lying exactly on the
		// contour.
		double shiftedLevel = value - 3.1415926535897933E-006;

		// detail/stepDivisor is integer division, so detail 14400 gives sqrt(4)+1 = 3, and any
		// detail below 3600 gives 1.
		int skip = (int)(Math.sqrt((double)(this.detail/this.stepDivisor)) + 1.0d);
        
		int x, y;
		
        // intercepts of the isoline with the four sides of the current box
        int lat1=0, lon1=0, lat2=0, lon2=0, lat3=0, lon3=0, lat4=0, lon4=0;
        double v0, v1, v2, v3;
        
        this.currentIsoline = new Isoline();
        
           // Cells stop before n - skip so that x + skip and y + skip stay inside the grid.
           for (y = 0; y < ny-skip; y += skip) {
               for (x = 0; x < nx - skip; x += skip) {
                 try {
                   /* Find the boundary box */
                   int boxLon0 = (int) (coordinates[2*x]*1e6);
                   int boxLon1 = (int) (coordinates[2*(x+skip)]*1e6);
                   int boxLat0 = (int) (coordinates[2*(y*nx)+1]*1e6);
                   int boxLat1 = (int) (coordinates[2*((y+skip)*nx)+1]*1e6);
                   // A cell lying wholly at or past 180 degrees is moved into the -180..180 range;
                   // a cell that straddles 180 is left as is.
                   if (boxLon0 >= 180000000 && boxLon1 >= 180000000) {
                       boxLon0 -= 360000000;
                       boxLon1 -= 360000000;
                   }
                   // Corners in millibars: v0 at (x, y), v1 at (x+skip, y), v2 at (x, y+skip), v3
                   // at (x+skip, y+skip).
                   v0 = values[y*nx+x]/this.pressureDivisor;
                   v1 = values[y*nx+x+skip]/this.pressureDivisor;
                   v2 = values[(y+skip)*nx+x]/this.pressureDivisor;
                   v3 = values[(y+skip)*nx+x+skip]/this.pressureDivisor;

                   /* Quick check to be sure that we really have one or more isolines */
                   if ((v0 - shiftedLevel > 0.0 && v1 - shiftedLevel > 0.0 && v2 - shiftedLevel > 0.0 
                        && v3 - shiftedLevel > 0.0) || 
                       (v0 - shiftedLevel < 0.0 && v1 - shiftedLevel < 0.0 && v2 - shiftedLevel < 0.0 
                        && v3 - shiftedLevel < 0.0)) {
                       continue;
                   }
                   
                   int side1=0, side2=0, side3=0, side4=0;

                   // Sides 1 and 2 are the rows y+skip and y at fixed latitude; sides 3 and 4 are
                   // the columns x and x+skip at fixed longitude. A non-positive product of the
                   // two corner offsets marks a crossing.
                   if ((v2 - shiftedLevel)*(v3 - shiftedLevel) > 0.0) {
                       side1 = 0;     /* do nothing */
                   } else {
                       /* Intercept on side 1 (between v2 and v3) */
                       lon1 = (int) (boxLon1 + (boxLon0-boxLon1)/(v2-v3)*(shiftedLevel-v3));
                       lat1 = boxLat1;
                       side1 = 1;
                   }
                   if ((v0 - shiftedLevel)*(v1 - shiftedLevel) > 0.0) {
                       side2 = 0;     /* do nothing */
                   } else {
                       /* Intercept on side 2 (between v0 and v1) */
                       lon2 = (int) (boxLon1 + (boxLon0-boxLon1)/(v0-v1)*(shiftedLevel-v1));
                       // Example: v0 = 1014, v1 = 1010, a level of about 1013 and longitudes 0 and
                       // 1000000 give lon2 = 1000000 + (-1000000/4)*3 = 250000, a quarter of the
                       // way from v0.
                       lat2 = boxLat0;
                       side2 = 1;
                   }
                   // Unlike sides 1 and 2, sides 3 and 4 also count a corner exactly equal to shiftedLevel
                   // as no crossing.
                   if ((v0 - shiftedLevel)*(v2 - shiftedLevel) > 0.0  || v0 == shiftedLevel || v2 == shiftedLevel) {
                       side3 = 0;     /* do nothing */
                   } else {
                       /* Intercept on side 3 (between v0 and v2) */
                       lat3 = (int) (boxLat1+(boxLat0-boxLat1)/(v0-v2)*(shiftedLevel-v2));
                       lon3 = boxLon0;
                       side3 = 1;
                   }
                   if ((v1 - shiftedLevel)*(v3 - shiftedLevel) > 0.0 || v1 == shiftedLevel || v3 == shiftedLevel) {
                       side4 = 0;     /* do nothing */
                   } else {
                       /* Intercept on side 4 (between v1 and v3) */
                       lat4 = (int) (boxLat1+(boxLat0-boxLat1)/(v1-v3)*(shiftedLevel-v3));
                       lon4 = boxLon1;
                       side4 = 1;
                   }
                   
                   // Four crossings is the saddle case and two is an ordinary cell; other counts
                   // need a corner exactly on the level and add no segment.
                   int sides = side1+side2+side3+side4;
                   if (sides == 4) {
                       /* Get the mean value */
                       if ((v0 + v1 + v2 + v3)/4.0d <= shiftedLevel) {
                           if (v0 >= v1) {
                               geoPoint1.setLatitude(lat3/1e6);
                               geoPoint1.setLongitude(lon3/1e6);
                               geoPoint2.setLatitude(lat2/1e6);
                               geoPoint2.setLongitude(lon2/1e6);
                               List<GeoPoint> line1 = Arrays.asList(geoPoint1, geoPoint2);
                               currentIsoline = new Isoline();
                               // The shared GeoPoint buffers can be rewritten for the next segment
                               // because setPoints has already copied their coordinates.
                               currentIsoline.setPoints(line1, value);
                               isolines.add(currentIsoline);
                               
                               geoPoint3.setLatitude(lat1/1e6);
                               geoPoint3.setLongitude(lon1/1e6);
                               geoPoint4.setLatitude(lat4/1e6);
                               geoPoint4.setLongitude(lon4/1e6);
                               List<GeoPoint> line2 = Arrays.asList(geoPoint3, geoPoint4);
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line2, value);
                               isolines.add(currentIsoline);
                           } else {
                               geoPoint1.setLatitude(lat2/1e6);
                               geoPoint1.setLongitude(lon2/1e6);
                               geoPoint2.setLatitude(lat4/1e6);
                               geoPoint2.setLongitude(lon4/1e6);
                               List<GeoPoint> line1 = Arrays.asList(geoPoint1, geoPoint2);
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line1, value);
                               isolines.add(currentIsoline);
                               
                               geoPoint3.setLatitude(lat3/1e6);
                               geoPoint3.setLongitude(lon3/1e6);
                               geoPoint4.setLatitude(lat1/1e6);
                               geoPoint4.setLongitude(lon1/1e6);
                               List<GeoPoint> line2 = Arrays.asList(geoPoint3, geoPoint4);
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line2, value);
                               isolines.add(currentIsoline);
                           }
                       } else {
                           // With the mean above the level the pairings are swapped relative to
                           // the branch above, so each combination of mean side and v0 >= v1 maps
                           // to one of the two pairings.
                           if (v0 >= v1) { 
                               geoPoint1.setLatitude(lat2/1e6);
                               geoPoint1.setLongitude(lon2/1e6);
                               geoPoint2.setLatitude(lat4/1e6);
                               geoPoint2.setLongitude(lon4/1e6);
                               List<GeoPoint> line1 = Arrays.asList(geoPoint1, geoPoint2);
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line1, value);
                               isolines.add(currentIsoline);
                               
                               geoPoint3.setLatitude(lat3/1e6);
                               geoPoint3.setLongitude(lon3/1e6);
                               geoPoint4.setLatitude(lat1/1e6);
                               geoPoint4.setLongitude(lon1/1e6);
                               List<GeoPoint> line2 = Arrays.asList(geoPoint3, geoPoint4);
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line2, value);
                               isolines.add(currentIsoline);
                           } else {
                               geoPoint1.setLatitude(lat3/1e6);
                               geoPoint1.setLongitude(lon3/1e6);
                               geoPoint2.setLatitude(lat2/1e6);
                               geoPoint2.setLongitude(lon2/1e6);
                               List<GeoPoint> line1 = Arrays.asList(geoPoint1, geoPoint2);
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line1, value);
                               isolines.add(currentIsoline);
                               
                               geoPoint3.setLatitude(lat1/1e6);
                               geoPoint3.setLongitude(lon1/1e6);
                               geoPoint4.setLatitude(lat4/1e6);
                               geoPoint4.setLongitude(lon4/1e6);
                               List<GeoPoint> line2 = Arrays.asList(geoPoint3, geoPoint4);
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line2, value);
                               isolines.add(currentIsoline);
                           }
                       }
                   } else if (sides == 2) {
                           // Exactly one of the six pairs of sides matches, and its two intercepts
                           // form the segment.
                           if (side1 + side2 == 2) {
                               geoPoint1.setLatitude(lat1/1e6);
                               geoPoint1.setLongitude(lon1/1e6);
                               geoPoint2.setLatitude(lat2/1e6);
                               geoPoint2.setLongitude(lon2/1e6);
                               List<GeoPoint> line = Arrays.asList(geoPoint1, geoPoint2);
                               
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line, value);
                               isolines.add(currentIsoline);
                           
                           } else if (side1 + side4 == 2) {
                               geoPoint1.setLatitude(lat1/1e6);
                               geoPoint1.setLongitude(lon1/1e6);
                               geoPoint2.setLatitude(lat4/1e6);
                               geoPoint2.setLongitude(lon4/1e6);
                               List<GeoPoint> line = Arrays.asList(geoPoint1, geoPoint2);
                               
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line, value);
                               isolines.add(currentIsoline);
                           } else if (side1 + side3 == 2) {
                               geoPoint1.setLatitude(lat3/1e6);
                               geoPoint1.setLongitude(lon3/1e6);
                               geoPoint2.setLatitude(lat1/1e6);
                               geoPoint2.setLongitude(lon1/1e6);
                               List<GeoPoint> line = Arrays.asList(geoPoint1, geoPoint2);
                               
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line, value);
                               isolines.add(currentIsoline);
                           }  else if (side3 + side4 == 2) {
                               geoPoint1.setLatitude(lat3/1e6);
                               geoPoint1.setLongitude(lon3/1e6);
                               geoPoint2.setLatitude(lat4/1e6);
                               geoPoint2.setLongitude(lon4/1e6);
                               List<GeoPoint> line = Arrays.asList(geoPoint1, geoPoint2);
                               
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line, value);
                               isolines.add(currentIsoline);
                               
                           } else if (side3 + side2 == 2) {
                               geoPoint1.setLatitude(lat3/1e6);
                               geoPoint1.setLongitude(lon3/1e6);
                               geoPoint2.setLatitude(lat2/1e6);
                               geoPoint2.setLongitude(lon2/1e6);
                               List<GeoPoint> line = Arrays.asList(geoPoint1, geoPoint2);
                               
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line, value);
                               isolines.add(currentIsoline);
                                                       
                           } else if (side4 + side2 == 2) {
                               // Fresh GeoPoints are used here, but the degree setters right after
                               // overwrite the constructor values, so the segment matches the
                               // other branches.
                               GeoPoint startPoint = new GeoPoint(lat2, lon2);
                               GeoPoint endPoint = new GeoPoint(lat4, lon4);
                               startPoint.setLatitude(lat2/1e6);
                               startPoint.setLongitude(lon2/1e6);
                               endPoint.setLatitude(lat4/1e6);
                               endPoint.setLongitude(lon4/1e6);
                               List<GeoPoint> line = Arrays.asList(startPoint, endPoint);
                               
                               currentIsoline = new Isoline();
                               currentIsoline.setPoints(line, value);
                               isolines.add(currentIsoline);
                           }
                   }
                 } catch (ArrayIndexOutOfBoundsException ae) {
  			        // The outer loop goes on with the next row, so only the cells after the
  			        // failing one in this row are lost.
  			        Log.e(TAG,""+ae.getMessage());
  			        // skip the rest of this row
  			        break;
                 }
               }
           }
       
	}

	
	
 	/**
 	 * Sets stroke width and colour by level: exactly 1013 gets width 4 (white on satellite
 	 * imagery, black otherwise), lower levels blue (cyan on satellite) and higher levels red, both
 	 * at width 2. A label value such as 1012.7 counts as below 1013; NaN matches no branch and
 	 * leaves the paint unchanged.
 	 */
 	private void applyIsolineStyle(double value, Paint p) {			

		if(this.prefs.getBoolean("satellite_view", false)){
			if ( value < 1013) {
				p.setStrokeWidth(2);
				p.setColor(Color.rgb(51,255,255));
			}	else if (value == 1013){
				p.setStrokeWidth(4);
				p.setColor(Color.rgb(255,255,255));
			}	else if (value > 1013){
				p.setStrokeWidth(2);
				p.setColor(Color.rgb(255,0,0));
			}
		} else {
			if ( value < 1013) {
				p.setStrokeWidth(2);
				p.setColor(Color.rgb(0,0,255));
			}	else if (value == 1013){
				p.setStrokeWidth(4);
				p.setColor(Color.rgb(0,0,0));
			}	else if (value > 1013){
				p.setStrokeWidth(2);
				p.setColor(Color.rgb(255,0,0));
			}
		}
	}
 	
 	/**
 	 * Extremes in raw grid units; divided by 100 for the labels and their colours.
 	 */
 	public double minPressure;
 	public double maxPressure;

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Drawing happens only in the non-shadow pass, and only when both display preferences are
		// on; both default to on.
		if (shadow || isolines == null)
			return;
		
		if(! prefs.getBoolean("display_grib",true)) return;
		if(! prefs.getBoolean("display_pressure",true)) return;
		
		final Projection pj = mapView.getProjection();
		
		// The shared path may still hold the last level of the previous frame, so it is cleared
		// first.
		path.rewind();
		
		final int zoomLevel = pj.getZoomLevel();
		final long mapTileUpperBound = TileSystem.MapSize(zoomLevel);
		
		// Must be set before any drawIsoline call, because its wrap tests read halfMapSize and
		// centerY.
		this.halfMapSize = (int)(mapTileUpperBound/2);
		this.centerY = pj.toPixelsFromMercator(0, 2*halfMapSize, null).y;

		this.windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		this.display = windowManager.getDefaultDisplay();
		this.displaySize = new Point();
		display.getSize(displaySize);
		this.screenWidth = displaySize.x;

		// Draw the path
		try {
			// The path collects consecutive segments of equal value and is stroked and rewound
			// when the value changes, so each level gets its own paint.
			if(isolines.size()>0){
				double mIsoVal0 = isolines.get(0).value;
				applyIsolineStyle( mIsoVal0, mFillPaint);
				for (Isoline ln: this.isolines) {
					if(ln.value != mIsoVal0) {
						if(debugLog)
							Log.v(TAG,"canvas.drawPath mIsoVal0 :"+ mIsoVal0);
						// The style is applied for the level just finished, before mIsoVal0 moves
						// on to the new value.
						applyIsolineStyle( mIsoVal0, mFillPaint);
						canvas.drawPath( path, mFillPaint);
						path.rewind();
						mIsoVal0 = ln.value;
					}
					ln.drawIsoline(canvas,mapView,shadow, pj);
				}
				// The last level is still in the path after the loop, so it is drawn here.
				applyIsolineStyle( mIsoVal0, mFillPaint);
				canvas.drawPath( path, mFillPaint);
			}
		} catch (IndexOutOfBoundsException re){
			// An index error abandons the remaining isolines for this frame, but the labels below
			// are still drawn.
			Log.e(TAG,"IndexOutOfBoundsException: "+re.getMessage());
		}


		// Draw the max / min values
		if(mapView.getZoomLevel()<=13){
			// Label size steps from 30.5 to 40.5 density-scaled pixels above zoom 13.
			mTextPaint.setTextSize(30.5f*this.displayDensity);
		} else {
			mTextPaint.setTextSize(40.5f*this.displayDensity);
		}
	    // minLat and minLon are E6 integers; the Point carries (latitudeE6, longitudeE6) like
	    // Isoline.screenPoints, so it goes through the same two-step projection.
	    GeoPoint GPbottomleft = new GeoPoint(this.minLat,this.minLon);
	    applyIsolineStyle( this.minPressure/100, mTextPaint);
	    Point lb = new Point( GPbottomleft.getLatitudeE6(), GPbottomleft.getLongitudeE6() );
	    pj.toProjectedPixels( lb.x, lb.y, lb );
	 
	    lb = pj.toPixelsFromProjected( lb, this.tempPoint1);
	    // The label is the truncated millibar value. It is drawn before tempPoint1 is reused for
	    // the maximum label.
	    canvas.drawText(String.valueOf((int)(this.minPressure/100)), lb.x, lb.y, mTextPaint);
	    
	    GeoPoint GPtop = new GeoPoint(this.maxLat, this.maxLon);
	    applyIsolineStyle( this.maxPressure/100, mTextPaint);
	    Point te = new Point( GPtop.getLatitudeE6(), GPtop.getLongitudeE6() );
	    pj.toProjectedPixels( te.x, te.y, te );
	    
	    te = pj.toPixelsFromProjected( te, this.tempPoint1);
	    // For example, a maximum of 103350 is shown as 1033 and coloured red because 1033.5 is
	    // above 1013.
	    canvas.drawText(String.valueOf((int)(this.maxPressure/100)), te.x, te.y, mTextPaint);
		
	}

}
