/*
 * Draws a routed boat's state on an osmdroid map for one arrival time: a run-time caption at the
 * bottom, an optional nautical-mile scale bar, a data box near the top-left, and a red
 * current-direction line from the boat. The constructor reads the display preferences and builds
 * the paints. It also takes one boat data array from Routing for the given time. Every call to
 * draw reads that array again, using the current map projection. Only the satellite colour scheme
 * is re-read from preferences on each frame; setUnitCoordinates re-reads the coordinate format on
 * request.
 */
package com.valtarel.paid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Map overlay whose drawing state lives in public fields; draw fills the projection and centre
 * fields before using them, so their values are only meaningful during or after a frame.
 */
@SuppressLint("SimpleDateFormat")
public class DisplayBoatPointRoutingValues extends Overlay {


	public Context context;
	public Routing routing;
	public Activity activity;

	public SharedPreferences preferences;
	
	public boolean displayCentralValues;
	public boolean showMapScale;
	public boolean displayBottomInfo;
	public boolean satelliteView;
	public int windSpeedUnit;
	public int windDirectionUnit;
	public String coordinatesUnit;
	
	public int fontSizeIndex;
	public float density;
	public int smallTextSize;
	public int textSize;
	public Paint textPaint; //paint parameters
	public Paint rulerPaint; //paint parameters
	public Paint infoPaint; //paint parameters
	public Paint backgroundPaint; //paint parameters
	public Paint borderPaint; //paint parameters
	public Paint bearingPaint; //paint parameters
	
	public GeoPoint mapCenter;
	public Point centerPixel;
	public int centerX;
	public int centerY;
	public float centerLatitude;
	public float centerLongitude;
	public Projection projection ;
	
	public int textOffsetX = 10;

	
	public int compactBoxSize = 45;//top offset of the information box in compact mode, in dp
	public int wideBoxSize = 45;//top offset of the information box in wide mode, in dp
	public int boxSize = 45;//top offset of the information box, in pixels
	public int scaleBarOffset = 88;
	public int boxX = 0, boxY = 0, boxMode = 1, lineFactor = 2;//boxMode 1 = compact, 0 = Wide
	public int  lineCount; //number of lines of the data box
	public float maxTextWidth; //max width of the text box (= text with max length)
	public String lineText, infoText, runTime = "";
	public Path scaleBarPath;



	public Point boatPixel;
	public GeoPoint boatPoint;
	public double boatLatitude;
	public double boatLongitude;
	
	public GeoPoint topLeftPoint;
	public GeoPoint bottomRightPoint;
	public GeoPoint scaleEndPoint;
	public Point scaleEndPixel;
	public float tickSize;
	public double[] boatData;
	
	/**
	 * The boat position and all displayed values come from routing.getBoatData(objectiveETA) here;
	 * draw only reuses this snapshot, and nothing in this class fetches it again.
	 */
	public DisplayBoatPointRoutingValues(Routing routing, Context context, long objectiveETA, Activity activity) {
		super(context);
		this.context = context;
		this.routing = routing;
		this.activity = activity;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

		this.displayCentralValues = preferences.getBoolean("display_central_values", true);//true = display , false = hide
		this.showMapScale = preferences.getBoolean("map_scale", false);//true = display , false = hide
		this.displayBottomInfo = preferences.getBoolean("display_bottom_info", true);//true = display , false = hide
		this.satelliteView = preferences.getBoolean("satellite_view", false);//true = display , false = hide
		// Unit preferences are stored as strings and parsed here, so a value that is not a number
		// throws NumberFormatException during construction.
		this.windSpeedUnit = Integer.valueOf(preferences.getString("unit_wind_speed", "1"));
		this.windDirectionUnit = Integer.valueOf(preferences.getString("unit_wind_direction", "1"));
		this.coordinatesUnit = preferences.getString("unit_coordinates", "ddm");
		
		//Get the our app's GUI font size resource 
		fontSizeIndex = Integer.parseInt(preferences.getString("font_size_int", "1"));

		// Text sizes are density-scaled pixels; for example density 2 gives 28/34 px by default,
		// 20/24 px for index 0 and 36/42 px for index 2, and any other index keeps the default.
		this.density = context.getResources().getDisplayMetrics().density;
		this.smallTextSize = (int)(14 * density);
		this.textSize= (int)(17 * density);
		//change the text size based on the setting key
		if (fontSizeIndex == 0){//Small fonts
			smallTextSize= (int)(10 * density);
			textSize = (int)(12 * density);
		} else if (fontSizeIndex == 2){//Large fonts
			smallTextSize= (int)(18 * density);
			textSize = (int)(21 * density);
		}

		// Text, ruler and border paints are white on satellite imagery and black otherwise, while
		// the background paint takes the opposite colour so the text stays readable.
		this.textPaint = new Paint();
		textPaint.getStyle();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(1);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(smallTextSize);
		if (satelliteView == true)
		{
			textPaint.setColor(Color.rgb(255, 255, 255));
		}
		else
		{
			textPaint.setColor(Color.rgb(0, 0, 0));
		}

		this.rulerPaint = new Paint();
		rulerPaint.getStyle();
		rulerPaint.setStyle(Paint.Style.FILL);
		rulerPaint.setStrokeWidth(2);
		rulerPaint.setAntiAlias(true);
		rulerPaint.setTextSize(smallTextSize);
		if (satelliteView == true)
		{
			rulerPaint.setColor(Color.rgb(255, 255, 255));
		}
		else
		{
			rulerPaint.setColor(Color.rgb(0, 0, 0));
		}

		this.infoPaint = new Paint();
		infoPaint.getStyle();
		infoPaint.setStyle(Paint.Style.FILL);
		infoPaint.setStrokeWidth(2);
		infoPaint.setAntiAlias(true);
		infoPaint.setTextSize(textSize);
		if (satelliteView == true)
		{
			infoPaint.setColor(Color.rgb(255, 255, 255));
		}
		else
		{
			infoPaint.setColor(Color.rgb(26, 26, 26));
		}

		this.backgroundPaint = new Paint();
		backgroundPaint.getStyle();
		backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		backgroundPaint.setStrokeWidth(2);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
		backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
		backgroundPaint.setPathEffect(new CornerPathEffect(8));
		if (satelliteView == false)
		{
			backgroundPaint.setColor(Color.rgb(255, 255, 255));
		}
		else
		{
			backgroundPaint.setColor(Color.rgb(0, 0, 0));
		}
		// Alpha must follow setColor because setColor with an opaque rgb value resets alpha to
		// 255; 200 leaves the box slightly see-through.
		backgroundPaint.setAlpha(200);

		this.borderPaint = new Paint();
		borderPaint.getStyle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeJoin(Paint.Join.ROUND);
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		borderPaint.setPathEffect(new CornerPathEffect(8));
		if (satelliteView == true)
		{
			borderPaint.setColor(Color.rgb(255, 255, 255));
		}
		else
		{
			borderPaint.setColor(Color.rgb(0, 0, 0));
		}

		bearingPaint = new Paint();
		bearingPaint.getStyle();
		bearingPaint.setStrokeWidth(2);
		bearingPaint.setAntiAlias(true);
		bearingPaint.setTextSize(textSize);
		// The second call replaces the density-scaled size, so the bearing label is drawn at 20
		// px.
		bearingPaint.setTextSize(20);
		bearingPaint.setColor(Color.RED);

		scaleBarPath = new Path();

		// Indices read later: 0/1 lat/lon, 2 current bearing for the arrow, 3 SOG, 4 heading, 5
		// TWS, 6 TWD, 7 SWA, 8 motoring flag, 9/10 current speed and direction, 11 DTF, 12–16 wave
		// data; the array must hold at least 17 values.
		this.boatData = routing.getBoatData(objectiveETA);

		this.boatLatitude = boatData[0];
		this.boatLongitude = boatData[1];

	    // These are placeholders; draw overwrites boatPoint with setCoords and replaces the corner
	    // points when the scale bar is shown.
	    boatPoint = new GeoPoint(0, 0);
	    topLeftPoint = new GeoPoint(0, 0);
	    bottomRightPoint = new GeoPoint(0, 0);

	}
	//Format a duration in ms as days, hours and minutes
	public static String getTimeStringDDHHMM(long time) {

		// Uses the application context rather than an instance, so it works as a static helper
		// with no overlay state.
		Context context = SailGribApp.getAppContext(); 
		// Days and hours are whole units; for example 90,000,000 ms gives d = 1 and hr = 1.
		long d = time / 24 / 3600 / 1000;
		long hr = time / 3600 / 1000 - d * 24;
		// Adding 29,999 ms before truncating rounds to the nearest minute; for 3,599,700 ms this
		// gives 60, which the carry below turns into 0 min and 1 hr.
		long min = (time + 30000 - 1)/ 60 / 1000 - hr * 60 - d * 24 * 60;

		String s="";
		// Carrying upward keeps rounding from producing 60 minutes or 24 hours; the minute carry
		// runs first so that it can feed the hour carry.
		if(min == 60) {
			min = 0;
			hr = hr + 1;
		}
		if(hr == 24) {
			hr = 0;
			d = d + 1;
		}

		// Each part uses the singular label when it equals 1 and the plural label when it is above
		// 1; zero parts are left out, so anything under 30 s returns an empty string.
		if(d>0 && d<2)
			s += d+context.getString(R.string.weatherrouting_show_route_day);
		else if(d>0 && d>1)
			s += d+context.getString(R.string.weatherrouting_show_route_days);

		if(hr>0 && hr<2)
			s += hr+context.getString(R.string.weatherrouting_show_route_hour);
		else if(hr>0 && hr>1)
			s += hr+context.getString(R.string.weatherrouting_show_route_hours);

		if(min>0 && min<2)
			s += min+context.getString(R.string.weatherrouting_show_route_minute);
		else if(min>0 && min>1)
			s += min+context.getString(R.string.weatherrouting_show_route_minutes);
		return s;
	}


	/**
	 * Draws in projection pixel coordinates, so screen edges are worked out from the centre pixel
	 * plus or minus half the view size.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

		int leftMargin = 0;
		int topMargin = 0;

		// The shadow pass draws nothing, so the content is painted only once per frame.
		if (shadow == true)
			return;

		//Get the our app's GUI skin resource
		if (preferences.getBoolean("satellite_view", false))
		{
			// The colour scheme is re-read on every frame so a satellite toggle takes effect
			// without rebuilding the overlay; the other flags keep their constructor values.
			textPaint.setColor(Color.rgb(255, 255, 255));
			rulerPaint.setColor(Color.rgb(255, 255, 255));
			infoPaint.setColor(Color.rgb(255, 255, 255));
			borderPaint.setColor(Color.rgb(255, 255, 255));
			backgroundPaint.setColor(Color.rgb(0, 0, 0));
		}
		else
		{
			rulerPaint.setColor(Color.rgb(0, 0, 0));
			textPaint.setColor(Color.rgb(0, 0, 0));
			infoPaint.setColor(Color.rgb(26, 26, 26));
			borderPaint.setColor(Color.rgb(0, 0, 0));
			backgroundPaint.setColor(Color.rgb(255, 255, 255));
		}


		// Reapplied because the setColor calls above reset the background to opaque.
		backgroundPaint.setAlpha(200);

		projection = mapView.getProjection();
		// tickSize is the full height of the start and end ticks; the main line sits at half of it
		// and the middle tick spans a quarter to three quarters of it.
		tickSize = 10 * density;//ScaleBar tick size in pix

		this.mapCenter = (GeoPoint) mapView.getMapCenter();
		// The E6 integers are divided back into degrees; centerLatitude is the base point for the
		// scale bar's far end.
		this.centerLatitude = (float)mapCenter.getLatitudeE6() / 1E6f;//latitude center of the screen
		this.centerLongitude = (float)mapCenter.getLongitudeE6() / 1E6f;//longitude center of the screen
		centerPixel = projection.toPixels(mapCenter,null);//pixel of the center of the screen
		centerX = centerPixel.x;		//X coordinate int type
		centerY = centerPixel.y;	//Y coordinate int type

		boatPoint.setCoords(boatLatitude, boatLongitude);
	    boatPixel = projection.toPixels(boatPoint,null);

		
	    // leftMargin is the left screen edge, and here topMargin is the bottom edge, the baseline
	    // for the bottom caption and the scale bar.
	    leftMargin = centerX - mapView.getWidth()/2;//coordinate x of the left margin of the screen
		topMargin= centerY + mapView.getHeight()/2;//coordinate y of the bottom margin of the screen
		
		//Display elapsed time
		if (displayBottomInfo == true)
		{
			// runTime starts empty and is drawn exactly as stored in the field.
			canvas.drawText(context.getString(R.string.map_center_values_run_time) + runTime, leftMargin + textOffsetX, topMargin - 5, textPaint);
		}
		
		//Display the scale ruler line at the bottom of the screen
		if (showMapScale == true)
		{
			//compute end lat and lon of the scale line
			this.topLeftPoint = (GeoPoint) projection.fromPixels(0, 0);
			// Despite its name, latPixelDifference holds the visible latitude span in
			// microdegrees, measured between opposite screen corners.
			this.bottomRightPoint = (GeoPoint) projection.fromPixels(mapView.getWidth()-1, mapView.getHeight()-1);
			float scaleFactor = 0;
			int latPixelDifference = topLeftPoint.getLatitudeE6() - bottomRightPoint.getLatitudeE6();

			//scale bar length in degrees, chosen from the visible latitude span
			if (Math.abs(latPixelDifference)/1E6f < 0.41666666666666f)
			{
				// Bar lengths are 1, 10, 100 or 1000 arc-minutes of latitude (1, 10, 100, 1000
				// NM); each one is chosen while the visible span stays under 25 times that length,
				// so a 3° span gives a 10 NM bar.
				scaleFactor = 0.0166666666666667f;
			}
			else if (Math.abs(latPixelDifference)/1E6f < 4.1666666666666f)
			{
				scaleFactor = 0.166666666666667f;
			}
			else if (Math.abs(latPixelDifference)/1E6f < 41.66666666666f)
			{
				scaleFactor = 1.66666666666f;
			}
			else
			{
					scaleFactor = 16.6666666667f;
			}
			// The end point lies due north of the centre, because one minute of latitude equals
			// one nautical mile; its vertical pixel distance from the centre becomes the
			// horizontal bar length.
			scaleEndPoint = new GeoPoint(centerLatitude + scaleFactor, centerLongitude );
			scaleEndPixel = projection.toPixels(scaleEndPoint,null);

			String scaleText = "";
			// For spans of 5 arc-minutes or less, nothing is drawn, although the end point above
			// is still computed.
			if (Math.abs(latPixelDifference)/1E6f > 0.0833333333333f)//skip the scale bar when the visible latitude span is below 5 nm
			{

				// Multiplying by 60 converts degrees to nautical miles, for example 0.1667 × 60
				// gives "10 NM".
				scaleText = String.format("%,.0f", scaleFactor * 60f) +" NM";

				float left, right, up, down;
				// The background runs from one pixel left of the bar to the label end plus
				// padding: 5 px gap, then the bar length, the label width and 5 px more.
				left = (leftMargin + textOffsetX) - 1;
				right = (leftMargin + textOffsetX) + 5
						+ Math.abs(centerY - scaleEndPixel.y)
						+ rulerPaint.measureText(scaleText) + 4 + 1;
				// The bar baseline is bottom − lineFactor·(smallTextSize+2) − 5 − scaleBarOffset;
				// with small text of 28 px that is 153 px above the bottom, and the box spans from
				// one text height above it to 3 px below it.
				up = topMargin - lineFactor
						* (smallTextSize + 2) - 5 - scaleBarOffset
						- smallTextSize - 2;
				down = topMargin - lineFactor * (smallTextSize + 2)
						- 5 - scaleBarOffset + 3;
	            //Fill the scale bar background
				scaleBarPath.rewind();
				scaleBarPath.setFillType(Path.FillType.EVEN_ODD);
				scaleBarPath.moveTo(left,up);
				scaleBarPath.lineTo(right,up);
				scaleBarPath.lineTo(right,down);
				scaleBarPath.lineTo(left,down);
				scaleBarPath.close();
				// The fill is drawn before the border so the outline stays visible over the
				// translucent background.
				canvas.drawPath(scaleBarPath, backgroundPaint);
				canvas.drawPath(scaleBarPath, borderPaint);
				
				
				// The ruler lines use a 2 px stroke, and the width is set back to 1 before the
				// label so the text stays thin.
				rulerPaint.setStrokeWidth(2);
				//draw the main line
				canvas.drawLine(leftMargin + textOffsetX,
						topMargin - lineFactor * (smallTextSize + 2) - 5 - scaleBarOffset - tickSize / 2,
						leftMargin + textOffsetX + Math.abs(centerY - scaleEndPixel.y),
						topMargin - lineFactor * (smallTextSize + 2) - 5 - scaleBarOffset - tickSize / 2, rulerPaint);

				//start tick
				canvas.drawLine(leftMargin + textOffsetX,
						topMargin - lineFactor * (smallTextSize + 2) - 5 - scaleBarOffset,
						leftMargin + textOffsetX,
						topMargin - lineFactor * (smallTextSize + 2) - 5 - scaleBarOffset - tickSize, rulerPaint);

				//end tick
				canvas.drawLine(leftMargin + textOffsetX + Math.abs(centerY-scaleEndPixel.y),
						topMargin - lineFactor * (smallTextSize + 2) - 5 - scaleBarOffset,
						leftMargin + textOffsetX + Math.abs(centerY-scaleEndPixel.y),
						topMargin - lineFactor * (smallTextSize + 2) - 5 - scaleBarOffset - tickSize, rulerPaint);

				//middle tick
				canvas.drawLine(leftMargin + textOffsetX + Math.abs(centerY-scaleEndPixel.y)/2,
						topMargin - lineFactor * (smallTextSize + 2) - 5 - scaleBarOffset - tickSize/4,
						leftMargin + textOffsetX + Math.abs(centerY-scaleEndPixel.y)/2,
						topMargin - lineFactor * (smallTextSize + 2) - 5 - scaleBarOffset - tickSize*0.75f, rulerPaint);

				rulerPaint.setStrokeWidth(1);

				// The label's baseline is the bar baseline, placed 5 px right of the end tick.
				canvas.drawText(scaleText,leftMargin + textOffsetX + Math.abs(centerY-scaleEndPixel.y)+5, topMargin - lineFactor
						* (smallTextSize + 2) - 5 - scaleBarOffset,
						rulerPaint);

			}


		}
		// Builds the box text as newline-joined lines in infoText and tracks lineCount and
		// maxTextWidth, which later size the background rectangle.
		if (displayCentralValues == true)
		{
			// compactBoxSize and wideBoxSize are both 45 dp, so boxMode does not currently change
			// the offset; at density 2 it is 90 px.
			if (boxMode == 1)//control the top offset of the info box
				boxSize = (int)(compactBoxSize * density);
			else boxSize = (int)(wideBoxSize * density);
			leftMargin = centerX - mapView.getWidth()/2 ;
			// topMargin is redefined here as the top screen edge; boxY is the first text baseline,
			// boxSize below that edge.
			topMargin = centerY - mapView.getHeight()/2 ;
			boxX = leftMargin + textOffsetX;//data box left margin
			boxY = topMargin + boxSize ;//data box top margin
			// Starts at 2 for the latitude and longitude lines that are always added in this
			// block.
			lineCount = 2;
			maxTextWidth = 0;
		
				// Degrees-minutes is the default; "dd" and "dms" override it, and any other
				// setting falls back to degrees-minutes.
				lineText = "Lat :  " + GeoMath.convertLatitudeDectoDegMin(boatLatitude);
				if (coordinatesUnit.equals("dd"))
				{
					lineText = "Lat :  " + GeoMath.convertLatitudeDectoDec(boatLatitude);
				}
				else if(coordinatesUnit.equals("dms"))
				{
					lineText = "Lat :  " + GeoMath.convertLatitudeDectoDegMinSec(boatLatitude);
				}
				// Each line's width is measured with infoPaint, the paint used to draw the box, so
				// the rectangle fits the widest line.
				maxTextWidth = Math.max(infoPaint.measureText(lineText),maxTextWidth);
				infoText = lineText + "\n";

				lineText = "Lon: " + GeoMath.convertLongitudeDectoDegMin(boatLongitude);
				if (coordinatesUnit.equals("dd"))
				{
					lineText = "Lon :  " + GeoMath.convertLongitudeDectoDec(boatLongitude);
				}
				else if(coordinatesUnit.equals("dms"))
				{
					lineText = "Lon :  " + GeoMath.convertLongitudeDectoDegMinSec(boatLongitude);
				}
				maxTextWidth = Math.max(infoPaint.measureText(lineText),maxTextWidth);
				infoText += lineText + "\n";
		}
				
			// The heading in index 4 is also shown as COG in the SOG/COG line.
			double trueHeading = boatData[4];//value displayed
			double sog = boatData[3];
			double TWS = boatData[5];
			double TWD = boatData[6];
			double SWA = boatData[7];
			int motoring = (int) boatData[8];
			double currentSpeed = boatData[9];
			double currentDirection = boatData[10];
			double DTF = boatData[11];
			double WaveHeightCombined = boatData[12];
			double WaveDirWind = boatData[13];
			double WavePeriodWind = boatData[14];
			double WaveDirSwell = boatData[15];
			double WavePeriodSwell = boatData[16];
			Path arcPath = new Path();
			
				//Wind Info
				if (displayCentralValues && TWD != 0 && TWS < 1000)
				{
					// The wind line appears only with a non-zero TWD and a TWS below 1000; in
					// "is_vr" mode it bypasses unit conversion and shows raw knots with one
					// decimal and degrees.
					String line3 ="";
					if (preferences.getBoolean("is_vr", false) == false)
					{
						//Display wind in the selected units
						String speedUnit = DisplayMapCenterValues2.ConvertWindSpeedUnitInt(windSpeedUnit);
						int speed = DisplayMapCenterValues2.ConvertWindSpeedInt((int)TWS, windSpeedUnit);
						int direction = (int) TWD;
						String dirName = DisplayMapCenterValues2.ConvertWindDirectionInt(direction, windDirectionUnit);
						if (windDirectionUnit == 0)//0 = cardinal, 1 = degrees
						{
							line3 = context.getString(R.string.map_center_values_wind) + String.format("%3d",speed)+ speedUnit +" "+ dirName;
						}
						else if (windDirectionUnit == 1)//0 = cardinal, 1 = degrees
						{
							line3 = context.getString(R.string.map_center_values_wind) + String.format("%3d",speed)+ speedUnit + String.format("%3d",direction)+"°";
						}
					}
					else
					{
						//Display wind in knots and degrees
						line3 = context.getString(R.string.map_center_values_wind)+String.format("%1$,.1f",TWS) + " kts "+ String.format("%1$,.0f",TWD)+ "°";
					}
					
					maxTextWidth = Math.max(infoPaint.measureText(line3),maxTextWidth);
					infoText += line3 + "\n"; 
					lineCount ++;
					
				}
				
				// A tack of 1 selects the port label and any other value selects starboard; the
				// motoring flag 1 adds the under-power suffix.
				int tack = Wind.calcTack(trueHeading,TWD);
				String tackLbl = context.getString(R.string.weatherrouting_show_route_starboard);
				if(tack == 1)
					tackLbl = context.getString(R.string.weatherrouting_show_route_port);
				String motoringLbl = "";
				if(motoring == 1)
					motoringLbl = ", "+context.getString(R.string.weatherrouting_show_route_under_power);
				//Make sure the boat is moving
				if (displayCentralValues && sog > 0)
				{
					//Boat info (sog/cog, sws/cwa)
					String line4 = "SOG/COG : " +String.format("%.1f kts %.0f°", sog, trueHeading);
					// The rest of the box, and the box itself, are drawn only when
					// displayCentralValues is on and SOG is above zero, so a stopped boat shows no
					// data box at all.
					maxTextWidth = Math.max(infoPaint.measureText(line4),maxTextWidth);
					infoText += line4 + "\n";
					lineCount ++;
					
					// The on-label resource is concatenated into the format pattern, so a '%'
					// inside that string would be read as a format specifier.
					line4 = "SWA: " +String.format("%.0f°"+context.getString(R.string.weatherrouting_show_route_on)+"%s%s", SWA, tackLbl, motoringLbl);
					maxTextWidth = Math.max(infoPaint.measureText(line4),maxTextWidth);
					infoText += line4 + "\n";
					lineCount ++;
					
					//current info
					if (currentSpeed > 0)
					{
						String line5 ="CS/CD: " +String.format("%.1f kts %.0f°", currentSpeed, currentDirection);
						maxTextWidth = Math.max(infoPaint.measureText(line5),maxTextWidth);
						infoText += line5 + "\n";
						lineCount ++;
					}

					//Wave info
					if (WaveHeightCombined > 0)
					{
						String line5 =context.getString(R.string.map_center_values_wave_combined) +String.format("%.1f m", WaveHeightCombined);
						maxTextWidth = Math.max(infoPaint.measureText(line5),maxTextWidth);
						infoText += line5 + "\n";
						lineCount ++;
					}
					if (WavePeriodWind > 0 || WaveDirWind > 0)
					{
						// Direction and period are joined as "dir° / period s" when both are
						// positive; with no direction, only the period is shown, for example "6s".
						String line6 ="";
						if (WaveDirWind > 0)
						{
							line6 = context.getString(R.string.map_center_values_wave_wind) +String.format("%.0f", WaveDirWind)+"°";
						}
						if (WaveDirWind > 0)
						{
							if (WavePeriodWind > 0)
							{
								line6 += " / " + String.format("%.0f", WavePeriodWind) + "s";
							}
						}
						else
						{
							if (WavePeriodWind > 0)
							{
								line6 = context.getString(R.string.map_center_values_wave_wind) + String.format("%.0f", WavePeriodWind) + "s";
							}
						}
						maxTextWidth = Math.max(infoPaint.measureText(line6),maxTextWidth);
						infoText += line6 + "\n";
						lineCount ++;
					}
					if (WaveDirSwell > 0)
					{
						String line5 = context.getString(R.string.map_center_values_wave_swell) +String.format("%.0f", WaveDirSwell)+"°";
						maxTextWidth = Math.max(infoPaint.measureText(line5),maxTextWidth);
						infoText += line5 + "\n";
						lineCount ++;
					}
					if (WavePeriodSwell > 0)
					{
						// A positive swell period adds only the crossed-seas label, with no
						// numbers.
						String line5 = context.getString(R.string.map_center_values_crossed_seas);
						maxTextWidth = Math.max(infoPaint.measureText(line5),maxTextWidth);
						infoText += line5 + "\n";
						lineCount ++;
					}
					//DTF
					String line6 = "DTF: " +String.format("%.1f nm", DTF);
					// DTF is always added once the box is shown, so lineCount is at least 4 when
					// the rectangle is drawn.
					maxTextWidth = Math.max(infoPaint.measureText(line6),maxTextWidth);
					infoText += line6 + "\n";
					lineCount ++;

				// The rectangle top is one text height above the first baseline; the bottom adds
				// textSize+3 per line, for example with textSize 34, boxY 90 and 5 lines it spans
				// from 54 to 241.
				arcPath = new Path();
								//Fill the central information rectangle
								arcPath.setFillType(Path.FillType.EVEN_ODD);
								arcPath.moveTo(boxX-1, boxY -textSize -2);
								arcPath.lineTo(boxX+maxTextWidth+1,boxY - textSize - 2);
								arcPath.lineTo(boxX+maxTextWidth+1,boxY -textSize + lineCount * (textSize +3 ));
								arcPath.lineTo(boxX-1, boxY - textSize + lineCount * (textSize +3));
								arcPath.close();
								canvas.drawPath(arcPath, backgroundPaint);
								canvas.drawPath(arcPath, borderPaint);
				// Lines are drawn top to bottom, with each baseline textSize+2 px below the
				// previous one.
				String[] lines = infoText.split("\n");
				for (String l : lines) {
					canvas.drawText(l, boxX, boxY, infoPaint);
					boxY += textSize + 2;
				}
				}

				// Index 2 is a bearing in degrees clockwise from north; the line runs 75 raw
				// pixels from the boat pixel, so 90° ends at (x+75, y).
				if (currentSpeed > 0 && sog > 0 )
				{
					//Draw Current direction
				        double bearing=boatData[2];
				        
				        arcPath.rewind();
				        arcPath.setFillType(Path.FillType.EVEN_ODD);
				        // The label is the bearing rounded to whole degrees, drawn along the line
				        // in the red bearing paint.
				        String name = String.format("%1$,.0f", bearing) + "°";

				        
					// Under 180° the path runs outward from the boat, 20 px along, so the text
					// reads left to right; from 180° the path is reversed from the tip toward the
					// boat, which keeps the label from appearing upside down.
					if ( bearing < 180)
					{
						arcPath.rewind();
						arcPath.moveTo(boatPixel.x ,boatPixel.y);
						arcPath.lineTo(boatPixel.x + Math.round(75* Math.sin( bearing * (Math.PI / 180))) , Math.round( boatPixel.y  - 75 * Math.cos( bearing * (Math.PI / 180))));
						canvas.drawLine(boatPixel.x ,boatPixel.y, boatPixel.x + Math.round(75* Math.sin( bearing * (Math.PI / 180))) , Math.round( boatPixel.y  - 75 * Math.cos( bearing * (Math.PI / 180))), bearingPaint);
						canvas.drawTextOnPath(name, arcPath,20,-0.025f,bearingPaint);
						
					}
					else if (bearing >= 180 && bearing < 270)
					{
						arcPath.rewind();
						arcPath.moveTo(boatPixel.x   + Math.round(75* Math.sin( bearing * (Math.PI / 180))), Math.round( boatPixel.y  - 75 * Math.cos( bearing * (Math.PI / 180))));
						arcPath.lineTo(boatPixel.x ,boatPixel.y);
						canvas.drawLine(boatPixel.x ,boatPixel.y, boatPixel.x + Math.round(75* Math.sin( bearing * (Math.PI / 180))) , Math.round( boatPixel.y  - 75 * Math.cos( bearing * (Math.PI / 180))), bearingPaint);
						canvas.drawTextOnPath(name, arcPath,0,-0.025f,bearingPaint);
					}
					else if (bearing >= 270)
					{
						arcPath.rewind();
						arcPath.moveTo(boatPixel.x   + Math.round(75* Math.sin( bearing * (Math.PI / 180))), Math.round( boatPixel.y  - 75 * Math.cos( bearing * (Math.PI / 180))));
						arcPath.lineTo(boatPixel.x ,boatPixel.y);
						canvas.drawLine(boatPixel.x ,boatPixel.y, boatPixel.x + Math.round(75* Math.sin( bearing * (Math.PI / 180))) , Math.round( boatPixel.y  - 75 * Math.cos( bearing * (Math.PI / 180))), bearingPaint);
						canvas.drawTextOnPath(name, arcPath,0,-0.025f,bearingPaint);
					}

				}
	}

/**
 * Only the coordinate format is refreshed; it must be called after that preference changes for the
 * next draw to show the new format.
 */
public void setUnitCoordinates() {
	coordinatesUnit = preferences.getString("unit_coordinates", "ddm");
}
	
	/**
	 * Returning false leaves every touch unconsumed, so it passes on to the map and other
	 * overlays.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{    

		return false;
	}
		
    
}
