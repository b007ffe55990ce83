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

import org.apache.log4j.Logger;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws wind and wave direction arrows on a thinned subset of a weather grid, sized from the
 * on-screen grid spacing and shaded by speed.
 */
public class WaveArrowOverlay extends Overlay
{	
	public Logger log = Logger.getLogger(WaveArrowOverlay.class);

	public Context context;
	public Projection projection;

	// length of the arrow in pixels
	public int barbLength = 100;
	public boolean displayWaveHeight;

	public GeoPoint scratchPoint;
	public GeoPoint startPoint;
	public GeoPoint endPoint;
	public GeoPoint topLeft;
	public GeoPoint bottomRight;
	public Point startPixel;
	public Point endPixel;

	public int startLatE6, startLonE6, endLatE6, endLonE6;	
	public double[] gridLatLon;
	public float[] speeds;
	public float[] waveDirections; // in true degrees
	public float[] windDirections; // in true degrees
	public Paint paint;// paint of the arrow line and point 
	public int rows;
	public int columns;
	public Path arrowPath;//arrow triangle
	public GeoPoint mapCenter;
	public Point centerPixel; // screen coordinates of a point on basemap, the anchor of the arrow
	public double arrowLength; // length of the arrow shaft
	public double shaftOffsetX;
	public double shaftOffsetY;
	public float shaftEndX;
	public float shaftEndY;
	public float shaftStartX;
	public float shaftStartY;
	public double halfBarbLength;
	public double barb1DeltaX;
	public double barb1DeltaY;
	public float barbTipX1;
	public float barbTipY1;
	public double barb2DeltaX;
	public double barb2DeltaY;
	public float barbTipX2;
	public float barbTipY2;
	public double barb3DeltaX;
	public double barb3DeltaY;
	public float barbTipX3;
	public float barbTipY3;
	public SharedPreferences preferences;
	public int pointCount; // total number of points in the weather grid
	public int densityDivisor = 1800; // approximate number of grid points to draw
	public int shade1;
	public int shade2;
	public int shade3;
	public int shade4;
	public boolean satelliteView;
	public boolean thinWindbarbs;
	public boolean monochromeWindbarbs;
	public boolean debugLog = false;

	public final static String TAG = "WaveArrowOverlay";

	/**
	 * Public constructor.
	 * @param context
	 */
	public WaveArrowOverlay(Context context, int columns, int rows, 
			float[] speeds, float[] waveDirections, float[] windDirections,
			double[] gridLatLon, int pointCount)
	{
		super(context);
		this.context = context;
		this.gridLatLon = gridLatLon;
		this.speeds = speeds;
		this.waveDirections = waveDirections;
		this.windDirections = windDirections;
		this.pointCount = pointCount;
		this.columns = columns;
		this.rows = rows;

		// gridLatLon stores longitude then latitude per point; indices 0..3 are the first two
		// points, later projected to measure the arrow size.
		this.startLatE6 = (int)(this.gridLatLon[1] * 1E6);
		this.startLonE6 = (int)(this.gridLatLon[0] * 1E6);
		this.endLatE6 = (int)(this.gridLatLon[3] * 1E6);
		this.endLonE6 = (int)(this.gridLatLon[2] * 1E6);

		this.startPoint = new GeoPoint(startLatE6, startLonE6);
		this.endPoint = new GeoPoint(endLatE6, endLonE6);
		this.startPixel = new Point(0,0);
		this.endPixel = new Point(0,0);

		// Reused for every grid point in draw so no GeoPoint is allocated per arrow.
		scratchPoint = new GeoPoint(0,0);

		/**
		 * Path for the arrowhead triangle
		 */
		arrowPath = new Path();
		arrowPath.setFillType(Path.FillType.EVEN_ODD);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);

		/** 
		 * Paint for the line
		 */
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		// These flags are read only here; draw refreshes only the satellite colour of the paint.
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		satelliteView =  preferences.getBoolean("satellite_view", false);
		thinWindbarbs =  preferences.getBoolean("thin_windbarbs", false);
		monochromeWindbarbs = preferences.getBoolean("monochrome_windbarbs", false);
		displayWaveHeight = preferences.getBoolean("display_wave_height", false);

		if(satelliteView){
			paint.setColor(Color.rgb(255, 255, 255));
		}else{
			paint.setColor(Color.rgb(0, 0, 0));
		}
	}
	
	/**
	 * Draws each wave arrow.
	 * 
	 * @param gp the location of the arrow anchor
	 * @param speed the magnitude of the arrow vector, used for the length of the arrow
	 * @param angle the rotation of the arrow vector in degrees clockwise from true north, used for the rotation of the arrow
	 * @param c the canvas on which the arrow is drawn
	 */
	public final void drawWaveArrow(GeoPoint gp, double speed, double angle, Canvas c, boolean isWind)
	{
		centerPixel = projection.toPixels(gp, null);
		
		setArrowColor(speed, paint, isWind);

		// Length grows with speed up to 10 and is capped at half the barb length. Example: speed 5
		// with barbLength 40 gives 10 px; speed 10 or more gives 20 px.
		arrowLength = Math.min(speed / 10.0, 1.0) * barbLength / 2;

		// calculate the coordinates for the line segment of the shaft
		shaftOffsetX = arrowLength * Math.sin(Math.toRadians(angle));
		shaftOffsetY = arrowLength * Math.cos(Math.toRadians(angle));

		// The angle is clockwise from north, so sin is the east part and cos the north part.
		// Screen y grows downward, so for angle 0 the shaft runs from below the anchor up to it.
		shaftStartX = (float) (centerPixel.x - shaftOffsetX);
		shaftStartY = (float) (centerPixel.y + shaftOffsetY);
		shaftEndX = centerPixel.x;
		shaftEndY = centerPixel.y;
		c.drawLine(shaftStartX, shaftStartY, shaftEndX, shaftEndY, paint);

		halfBarbLength = barbLength / 2.0;
		
		shaftOffsetX = arrowLength * Math.sin(Math.toRadians(angle));
		shaftOffsetY = arrowLength * Math.cos(Math.toRadians(angle));

		// calculate the corners of the arrowhead triangle at the shaft start
		barb1DeltaX = halfBarbLength * 0.25 * Math.sin(Math.toRadians(angle + 90.0));
		// Triangle half-width and apex offset are both barbLength / 8. Example: barbLength 40 puts
		// the corners 5 px either side of the shaft start and the apex 5 px further from the
		// anchor, so the head sits at the far end of the shaft from the anchor.
		barb1DeltaY = halfBarbLength * 0.25 * Math.cos(Math.toRadians(angle + 90.0));
		barbTipX1 = (float) (centerPixel.x - shaftOffsetX + barb1DeltaX);
		barbTipY1 = (float) (centerPixel.y + shaftOffsetY - barb1DeltaY);

		barb2DeltaX = halfBarbLength * 0.25 * Math.sin(Math.toRadians(angle - 90.0));
		barb2DeltaY = halfBarbLength * 0.25 * Math.cos(Math.toRadians(angle - 90.0));
		barbTipX2 = (float) (centerPixel.x - shaftOffsetX + barb2DeltaX);
		barbTipY2 = (float) (centerPixel.y + shaftOffsetY - barb2DeltaY);

		barb3DeltaX = halfBarbLength * 0.25 * Math.sin(Math.toRadians(angle));
		barb3DeltaY = halfBarbLength * 0.25 * Math.cos(Math.toRadians(angle));
		barbTipX3 = (float) (centerPixel.x - shaftOffsetX - barb3DeltaX);
		barbTipY3 = (float) (centerPixel.y + shaftOffsetY + barb3DeltaY);

		// rewind clears the previous arrow's triangle but keeps the path's storage for reuse at
		// every grid point.
		arrowPath.rewind();
		arrowPath.moveTo(barbTipX1,barbTipY1);
		arrowPath.lineTo(barbTipX2,barbTipY2);
		arrowPath.lineTo(barbTipX3,barbTipY3);
		arrowPath.close();

		// Fill is only for the triangle; STROKE is restored afterwards because the next shaft is
		// drawn with the same paint.
		paint.setStyle(Paint.Style.FILL);

		c.drawPath(arrowPath, paint);
		paint.setStyle(Paint.Style.STROKE);
	}

	public final void setArrowColor(double speed, Paint p, boolean isWind) {

		// Either preference switches to fixed colours: wind blue (light cyan over satellite
		// imagery), waves red.
		if(monochromeWindbarbs || displayWaveHeight){
			if(isWind){
				if(satelliteView){
					p.setColor(Color.rgb(102, 255, 255));
				}else{
					p.setColor(Color.rgb(0, 0, 0xff));
				}
			}else{
				p.setColor(Color.rgb(0xd5, 0, 0));
			}
		}else{
			// Grey runs from 204 at speed 0 down to black, one step darker per 0.05 of speed.
			// Example: speed 5 gives 104; 10.2 and above give 0.
			int shade = (int)Math.max(0, 204 - Math.floor(speed*20));

			shade1 = shade;
			shade2 = shade;
			shade3 = shade;
			shade4 = shade;

			p.setColor(Color.rgb(shade1, shade2, shade3));
		}
	}

	@Override	
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {

		// Preferences are reread on every frame, so toggling them takes effect without rebuilding
		// the overlay.
		if (shadow) {
			return;
		}
		
		if(!preferences.getBoolean("display_grib", true)){
			return;
		}
		
		if(!preferences.getBoolean("display_wave_direction", true)){
			return;
		}
		
		if(preferences.getBoolean("satellite_view", false)){
			paint.setColor(Color.rgb(255, 255, 255));
		}else{
			paint.setColor(Color.rgb(0, 0, 0));
		}
		
		// Convert the location to screen pixels
		projection = mapView.getProjection();
		
		if(pointCount>2){ 
			
			startPixel =  projection.toPixels(startPoint, null);
			endPixel =  projection.toPixels(endPoint, null);
			
			// set barb length on zoom level
			barbLength = Math.abs(endPixel.x - startPixel.x);

			if(barbLength==0){
				barbLength = Math.max(5, Math.abs(endPixel.y - startPixel.y));
			}else if(barbLength<5){
				barbLength =  5;
			}else if(barbLength>150){
				barbLength =  150;
			}

			// Current upper left and bottom right coordinates ; these will be in degrees longitude and latitude
			topLeft = (GeoPoint) projection.fromPixels(0, 0);
			bottomRight = (GeoPoint)projection.fromPixels(mapView.getWidth() - 1, mapView.getHeight() - 1);

			mapCenter = (GeoPoint) mapView.getMapCenter();

			// adjust topLeft and bottomRight longitude to correct for becoming negative
			// or becoming greater than +/-180 degrees at the International Date Line
			if(mapCenter.getLongitudeE6() < 0 && Math.abs(topLeft.getLongitudeE6() + 180E6) < 1E6){
				// When the view crosses the date line from the west, topLeft is rebuilt as the
				// mirror of bottomRight around the map centre, plus 360. Example: centre -170 and
				// bottomRight -160 give topLeft 180; after bottomRight is moved past 180 below,
				// the window becomes 180 to 200.
				topLeft.setLongitude(360 + 2*mapCenter.getLongitude() - bottomRight.getLongitude());
			}
			if(mapCenter.getLongitudeE6() > 0 && Math.abs(bottomRight.getLongitudeE6() - 180E6) < 1E6){
				// Same mirror from the east side. Example: centre 170 and topLeft 160 give
				// bottomRight -180, which the +360 shift below turns into 180, so the window is
				// 160 to 180.
				bottomRight.setLongitude(-360 + 2*mapCenter.getLongitude() - topLeft.getLongitude());
			}

			// screen corners in microdegrees, the spatial limits of displayed grid points
			int topLeftLatE6 = topLeft.getLatitudeE6();
			int topLeftLonE6 = topLeft.getLongitudeE6();
			int bottomRightLatE6 = bottomRight.getLatitudeE6();
			int bottomRightLonE6 = bottomRight.getLongitudeE6();

			int inc = 1; // number of grid points skipped in the x and y directions before the next rendered grid point

			// geographical sampling interval
			double latSample = Math.abs(gridLatLon[1 + 2*columns] - gridLatLon[1]) * 1E6;
			double lonSample = Math.abs(gridLatLon[2] - gridLatLon[0]) * 1E6;

			if ((topLeftLonE6) > 0 && (bottomRightLonE6) < 0){
				// Moves the eastern edge past 180 so the range test in the loop stays one
				// contiguous interval; grid longitudes are shifted the same way inside the loop.
				bottomRightLonE6 = bottomRightLonE6 + 360000000;
			}
			// max number of displayable grid points
			int maxPointsDraw = (int) (Math.abs(topLeftLatE6 - bottomRightLatE6)/ latSample) * (int) (Math.abs(topLeftLonE6 - bottomRightLonE6)/ lonSample);
			// approximate number of point reduction, as a factor of one in n points is used
			inc =(int) (Math.sqrt(Math.min(pointCount, maxPointsDraw) / densityDivisor)+1.0 );

			// temporarily enlarge the barb
			barbLength *= inc;// scale these proportional to inc
			if(!thinWindbarbs){
				if(barbLength<20){
					paint.setStrokeWidth(2);
				}else{
					paint.setStrokeWidth(3);
				}
			}else{
				paint.setStrokeWidth(1);
			}

			/*
			 * Here each point is drawn, with speed indicated by color, and direction indicated by the arrow angle
			 */
			try
			{
				// Steps by inc in both directions across every row and column.
				for (int j = 0; j < rows; j = j + inc) {
					for (int i = 0; i < columns; i = i + inc) {

						// NOTE: the gridLatLon array is arranged with longitude followed by latitude,
						// so increment by 2 when getting lat, starting from index 1

						// index into the per-point value arrays; gridLatLon holds two values per point
						int ind = j * columns + i;

						// gridLatLon is in degrees lat N and lon E
						int gridLat = (int) (1E6 * gridLatLon[(ind*2) + 1]);
						int gridLon = (int) (1E6 *gridLatLon[(ind*2)]);
						// for the International Date Line
						if (gridLon > 180E6){
							gridLon = gridLon - 360000000;
						}

						scratchPoint.setLatitude((double) gridLat/1.0E6);
						scratchPoint.setLongitude((double) gridLon/1.0E6);

						// scratchPoint already holds the -180..180 longitude used for projection;
						// only the comparison value is moved past 180 to match the shifted eastern
						// edge.
						if ((bottomRightLonE6 >= 180E6) && (gridLon < 0)){
							gridLon = gridLon + 360000000;
						}

						if((speeds != null) && (windDirections != null) && 
								gridLat >= bottomRightLatE6 && gridLat <= topLeftLatE6 && (gridLon >= topLeftLonE6 && gridLon <= bottomRightLonE6)){
							// Speeds of 100 or more and directions of 1000 or more are skipped.
							if(!Double.isInfinite(speeds[ind]) && (speeds[ind]) < 100 && (windDirections[ind]) < 1000){
								drawWaveArrow(scratchPoint, speeds[ind], windDirections[ind], canvas, true);
							}
						}
						if((speeds != null) && (waveDirections != null) && gridLat >= bottomRightLatE6 && gridLat <= topLeftLatE6 && (gridLon >= topLeftLonE6 && gridLon <= bottomRightLonE6)){
							if((waveDirections[ind]) < 1000){
								// The wave arrow takes its length from speeds but its angle from
								// waveDirections, and is drawn after the wind arrow at the same
								// anchor.
								drawWaveArrow(scratchPoint, speeds[ind], waveDirections[ind], canvas, false);
							}
						}
					}
				}
			}catch (ArrayIndexOutOfBoundsException e){
				// A grid shorter than rows * columns ends drawing for this frame; arrows already
				// drawn stay on the canvas.
				Log.e(TAG, "ArrayIndexOutOfBoundsException: " + e.getMessage(), e);
				log.error("WaveArrowOverlay, ArrayIndexOutOfBoundsException: " + e.getMessage());
			}
			if(debugLog){
				Log.v("Wind", " inc: "+ inc + " nPointsDraw = " + maxPointsDraw + " nPoints: " + pointCount);
			}

		}

	}

}
