/*
 * Draws an osmdroid map overlay for one routed boat position: a text box of values at the boat, an
 * optional nautical-mile scale bar, two bottom-info text views and a red course arrow from the
 * boat. The constructor reads display preferences once, builds the paints and fetches the boat's
 * data for routeTime from Routing, and draw then runs on every map redraw. When dataMode is 2 or
 * more, draw finds the four grid-A points around the boat in interleaved lon/lat coordinate arrays
 * and bilinearly interpolates each non-null weather field there, then does the same on grid B for
 * waves. Each value that passes its range check appends a line to textBlock, widens maxTextWidth
 * and increments lineCount, and those three shared fields size and fill the box drawn at the end.
 */
package com.valtarel.paid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import net.sourceforge.jgrib.GribFile;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * The fields double as per-draw scratch state: draw rewrites the centre, box and text fields on
 * each call, while the grid arrays, preferences and boatData keep the values the constructor gave
 * them.
 */
@SuppressLint("SimpleDateFormat")
public class DisplayBoatPointValues extends Overlay {
    public static final String logTag = DisplayBoatPointValues.class.getSimpleName();

    /**
     * Source of boatData; it is queried once, in the constructor, with routeTime.
     */
    public Routing routing;
    public Context context;

    /**
     * Grid point coordinates stored as interleaved pairs, longitude at even index i and latitude
     * at i+1, so the array holds gridWidthA*2*gridHeightA doubles and point i maps to value index
     * i/2.
     */
    public double[] gridCoordsA;
    public double[] gridCoordsB;
    /**
     * Per-point wind values indexed by grid-A point number (coordinate index / 2); the directions
     * go through Math.sin and Math.cos and are therefore treated as radians.
     */
    public double[] windSpeeds;
    public double[] windDirections;

    /**
     * Grid-A dimensions; width times height must match the number of coordinate pairs, or the
     * index searches read past the data and end in the logged exception.
     */
    public int gridWidthA;
    public int gridHeightA;
    /**
     * Grid-B (wave) dimensions; a zero width or height skips every wave lookup, leaving the wave
     * lines to the boat-data fallback.
     */
    public int gridWidthB;
    public int gridHeightB;

    /**
     * Grid-A fields in GRIB units as stored: gusts in m/s, pressures in Pa and temperatures in
     * kelvin, all converted during draw; a null array removes its line from the box.
     */
    public float[] gusts;
    public float[] pressures;
    public float[] precipitations;
    public float[] cloudCover;
    public float[] temperatures;
    public float[] capeValues;
    public float[] hgt500Values;
    public float[] solarRadiation;
    /**
     * Grid-B wave fields indexed by grid-B point number; they are read only while gridWidthB and
     * gridHeightB are positive.
     */
    public float[] waveHeights;
    public float[] waveDirections;
    public float[] wavePeriods;
    public float[] swellDirections;

    public GeoPoint geopoint1; // for map scale
    public GeoPoint geopoint2; // for map scale

    public GeoPoint centerGeoPoint; // for center values
    public GeoPoint boatGeoPoint; // for course
    public Point centerPixel; // for center values
    public Point boatPixel; // for course
    public Paint measurePaint;
    public Paint valuePaint;
    public Paint courseTextPaint;
    public Paint linePaint;
    public Paint boxStrokePaint;
    public Paint boxFillPaint;
    public Path boxPath; // for map scale box
    /**
     * Length of the scale-bar end ticks, recomputed each draw as 10 dp (for example 20 px at
     * density 2).
     */
    public float tickLength;
    public int centerPixelX; // x of center of the map
    public int centerPixelY; // y of center of the map
    public float centerLat; // lat of center of the map used for center item value
    public float centerLon; // lon of center of the map used for center item value
    /**
     * Boat state at routeTime, fixed for the life of this overlay; a different route time needs a
     * new instance.
     */
    public Routing.BoatData boatData;
    /**
     * Boat position in decimal degrees; both 0 together means there is no boat data, and draw then
     * returns at once.
     */
    public double boatLat;
    public double boatLon;

    public int marginX = 10; // margin of box in pixel
    public int boxHeightSmall = 45; // offset of values box for box size mode 1
    public int boxHeightLarge = 45; // offset of values box for other box size modes
    public int boxHeight = boxHeightLarge; // offset of values box from the top of the map
    /**
     * Pixels kept between the map bottom and the bottom-info anchor point.
     */
    public int bottomOffset = 45;
    public int rectHeightOffset = 88; // Offset in addition of the bottomOffset to have space for the rectangle

    /**
     * Baseline of the first value line; draw advances boxY while printing lines, so it is reset
     * from the map centre on every draw before use.
     */
    public int boxX = 0;
    public int boxY = 0;
    public String runTimeText = "";

    /**
     * Grid values are interpolated only while this is true; nothing in the code shown changes it.
     */
    public boolean showValues = true;
    public long lastDrawTime = 0L;		// Time of last map draw.
    public int drawCount = 0;			// countDraw of all map draws
    public long firstDrawTime = 0L;	// Time of first map draw.
    /**
     * When true, draw logs pixel positions and draw timing at verbose level.
     */
    public boolean debugLog = false;
    public Activity activity;
    public int rowCount = 2; // always display lat + lon, so always two rows.

    // Options values
    public SharedPreferences preferences;
    /**
     * Display options read once in the constructor; only satellite_view is read again on every
     * draw.
     */
    public boolean showCentralValues;
    public boolean showMapScale;
    public boolean showBottomInfo;
    public boolean satelliteView;
    /**
     * Unit codes passed to DisplayMapCenterValues2; for direction, 0 uses the converted string and
     * 1 prints degrees, and any other value builds no wind line.
     */
    public int windSpeedUnit;
    public int windDirectionUnit;
    /**
     * Compared with "Fahrenheit"; every other value displays Celsius.
     */
    public String temperatureUnit;
    /**
     * "dd" and "dms" select those coordinate formats; any other value falls back to degrees and
     * decimal minutes.
     */
    public String coordinateUnit;
    /**
     * 0 selects small text, 2 large; 1 and any other value keep the default size.
     */
    public int fontSizeIndex;

    /**
     * Views found on the activity; draw sets their text when showBottomInfo is on.
     */
    public TextView bottomInfoGribView;
    public TextView bottomInfoDateView;
    /**
     * Newline-separated value lines rebuilt on each draw when showCentralValues is on, then split
     * and drawn one per line.
     */
    public String textBlock;
    public String lineText;
    public int lineCount; // default number of line always displayed (lat + Lon)
    public long routeTime;
    public String gribFileName;

    /**
     * Display density (pixels per dp) used to scale text, ticks and the box offset.
     */
    public float density;
    public int textSize;
    /**
     * Text size of valuePaint and also the vertical step between value lines (lineHeight + 2 px).
     */
    public int lineHeight;
    /**
     * Widest measured value line in pixels, which sets the box width.
     */
    public float maxTextWidth;

    // Data mode 0: wind from boat data, 2 or more: values interpolated from grid
    public int dataMode;

    /**
     * Mode 1 uses boxHeightSmall for the box offset, all others boxHeightLarge.
     */
    public int boxSizeMode;
    /**
     * Set in draw once any grid wave line is appended, which hides the boat-data wave lines in
     * that draw.
     */
    public boolean hasWaveData = false;

    /**
     * Stores the grid arrays and options, reads preferences, derives text sizes, builds the six
     * paints and fetches boat data for routeTime; padNumber and gribFile are accepted but not
     * stored.
     */
    public DisplayBoatPointValues(Routing routing, Context context, int gridWidthA, int gridHeightA,
                                  int gridWidthB, int gridHeightB, double[] windDirection, double[] windSpeeds,
                                  float[] gusts, float[] pressures, float[] precipitations, float[] cloudCover, float[] temperatures, float[] capeValues,
                                  float[] hgt500Values, float[] solarRadiation, float[] waveHeights, float[] waveDirections, float[] wavePeriods, float[] swellDirections,
                                  double[] gridCoordsA, double[] gridCoordsB, int dataMode,
                                  int padNumber, int boxSizeMode, Long routeTime, String runTimeText, String gribFileName,
                                  GribFile gribFile, Activity activity) {
    	super(context);
        this.routing = routing;
    	this.context = context;
        this.gridCoordsA = gridCoordsA;
        this.gridCoordsB = gridCoordsB;
        this.windSpeeds = windSpeeds;
        this.windDirections = windDirection;
        this.gusts = gusts;
        this.pressures = pressures;
        this.precipitations = precipitations;
        this.cloudCover = cloudCover;
        this.temperatures = temperatures;
        this.capeValues = capeValues;
        this.hgt500Values = hgt500Values;
        this.solarRadiation = solarRadiation;
        this.waveHeights = waveHeights;
        this.waveDirections = waveDirections;
        this.wavePeriods = wavePeriods;
        this.swellDirections = swellDirections;
        this.dataMode = dataMode;
        this.gridWidthA = gridWidthA;
        this.gridHeightA = gridHeightA;
        this.gridWidthB = gridWidthB;
        this.gridHeightB = gridHeightB;
        this.boxSizeMode = boxSizeMode;
        this.routeTime = routeTime;
        this.runTimeText = runTimeText;
        this.gribFileName = gribFileName;
        this.activity = activity;


      	// read Options
    	preferences = PreferenceManager.getDefaultSharedPreferences( context );
		// Defaults apply when a preference key is absent.
		showCentralValues = preferences.getBoolean("display_central_values", true);
		showMapScale = preferences.getBoolean("map_scale", false);
		showBottomInfo = preferences.getBoolean("display_bottom_info", true);
		satelliteView = preferences.getBoolean("satellite_view", false);
		// Unit preferences are stored as strings; Integer.valueOf throws NumberFormatException on
		// a non-numeric value, which escapes the constructor.
		windSpeedUnit = Integer.valueOf(preferences.getString("unit_wind_speed", "1"));
		windDirectionUnit = Integer.valueOf(preferences.getString("unit_wind_direction", "1"));
		temperatureUnit = preferences.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));
		coordinateUnit = preferences.getString("unit_coordinates", "ddm");
		fontSizeIndex = Integer.parseInt( preferences.getString("font_size_int", "1") );

		bottomInfoGribView = (TextView) activity.findViewById(R.id.textViewBottomInfoGrib);
    	bottomInfoDateView = (TextView) activity.findViewById(R.id.textViewBottomInfoDate);

        // get size of text
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Dimensions below are dp values times density, truncated to int; at density 2 the default
        // gives textSize 28 and lineHeight 34.
        float px = metrics.density;
        density = px;
        textSize = (int) (14 * px);
        lineHeight = (int) (17 *px);
        // No default case, so font indices other than 0 and 2 keep the 14/17 dp sizes set above.
        switch (fontSizeIndex) {
            case 0: textSize = (int) (10 * px); // Small
        			lineHeight = (int) (12 *px);
        			break;
            case 2: textSize = (int) (18 * px); // large
					lineHeight = (int) (21 *px);
					break;
        }

		// Paint for measuring bottom-info text; its colour follows satelliteView so it contrasts
		// with the map imagery.
		this.measurePaint = new Paint();
        this.measurePaint.getStyle();
        this.measurePaint.setStyle( Paint.Style.FILL );
        this.measurePaint.setStrokeWidth( 1 );
        this.measurePaint.setAntiAlias(true);
        this.measurePaint.setTextSize(textSize);
		if ( satelliteView ) {
			this.measurePaint.setColor(Color.rgb(255, 255, 255));
		} else {
			this.measurePaint.setColor(Color.rgb(0, 0, 0));
		}

		this.linePaint = new Paint();
        this.linePaint.getStyle();
        this.linePaint.setStyle( Paint.Style.FILL );
        this.linePaint.setStrokeWidth( 2 );
        this.linePaint.setAntiAlias(true);
        this.linePaint.setTextSize(textSize);
		if ( satelliteView ) {
			this.linePaint.setColor(Color.rgb(255, 255, 255));
		} else {
			this.linePaint.setColor(Color.rgb(0, 0, 0));
		}

        // Text paint for the values box, sized by lineHeight rather than textSize so text fills
        // each line step; dark grey on maps, white on satellite.
        this.valuePaint = new Paint();
        this.valuePaint.getStyle();
        this.valuePaint.setStyle( Paint.Style.FILL );
        this.valuePaint.setStrokeWidth( 2 );
        this.valuePaint.setAntiAlias(true);
        // The value text size equals lineHeight, which the box geometry in draw relies on.
        this.valuePaint.setTextSize(lineHeight);
        if ( satelliteView ) {
			this.valuePaint.setColor(Color.rgb(255, 255, 255));
		} else {
			this.valuePaint.setColor(Color.rgb(26, 26, 26));
		}

        // Box background, the colour opposite the text so text stays readable; filled with rounded
        // corners.
        this.boxFillPaint = new Paint();
        this.boxFillPaint.getStyle();
        this.boxFillPaint.setStyle( Paint.Style.FILL_AND_STROKE );
        this.boxFillPaint.setStrokeWidth( 2 );
        this.boxFillPaint.setAntiAlias(true);
        this.boxFillPaint.setStrokeJoin(Paint.Join.ROUND);
        this.boxFillPaint.setStrokeCap(Paint.Cap.ROUND);
        // Rounds the path corners with an 8 px radius; the stroke paint uses the same radius so
        // the outline matches the fill.
        this.boxFillPaint.setPathEffect(new CornerPathEffect(8));
        if ( !satelliteView ) {
			this.boxFillPaint.setColor(Color.rgb(255, 255, 255));
		} else {
			this.boxFillPaint.setColor(Color.rgb(0, 0, 0));
		}
        // Set after setColor because Color.rgb gives an opaque colour and setColor replaces the
        // alpha, so a translucent fill needs this order.
        this.boxFillPaint.setAlpha(200);

        // Outline of the boxes, drawn after the fill in the text colour.
        this.boxStrokePaint = new Paint();
        this.boxStrokePaint.getStyle();
        this.boxStrokePaint.setStyle( Paint.Style.STROKE );
        this.boxStrokePaint.setStrokeWidth( 1 );
        this.boxStrokePaint.setAntiAlias(true);
        this.boxStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.boxStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.boxStrokePaint.setPathEffect(new CornerPathEffect(8));
        if ( satelliteView ) {
			this.boxStrokePaint.setColor(Color.rgb(255, 255, 255));
		} else {
			this.boxStrokePaint.setColor(Color.rgb(0, 0, 0));
		}

		// Red paint for the course arrow and its label text.
		this.courseTextPaint = new Paint();
        this.courseTextPaint.getStyle();
        this.courseTextPaint.setStrokeWidth( 2 );
        this.courseTextPaint.setAntiAlias(true);
        this.courseTextPaint.setTextSize(lineHeight);

        // This fixed 20 px size is the one in effect, as it replaces the lineHeight size set just
        // above.
        this.courseTextPaint.setTextSize(20);
        this.courseTextPaint.setColor(Color.RED);

        this.boxPath = new Path();

    	// Boat data is fetched only here; draw reuses it, so boatLat never changes and boatLon is
    	// reset from it each draw.
    	this.boatData = this.routing.getBoatData2(this.routeTime);
		this.boatLat = boatData.getLat();
		this.boatLon = boatData.getLon();
    }


    /**
     * Formats a duration in ms as localized day, hour and minute parts, rounding to the nearest
     * minute and leaving out zero parts, so anything under 30 s gives an empty string.
     */
    public static String getTimeStringDDHHMM(long ms) {

    	long day, hour, min;
		String time = "";

		// Whole days, then hours left over after those days; 90,000,000 ms (25 h) gives days 1 and
		// hours 1.
		long days = ms / (24 * 60 * 60 * 1000);
		long hours = ms / (60 * 60 * 1000) - days * 24;
		// round to the nearest minute
		long minutes = (ms + 29999) / (60 * 1000) - hours * 60 - days * 24 * 60;

		// Rounding can reach a full hour: 3,599,970 ms gives hours 0 and minutes (3,629,969 /
		// 60,000) = 60, which becomes hours 1 and minutes 0.
		if ( minutes == 60 ) {
			hours = hours + 1;
			minutes = 0;
		}
		// Carry again after the minute carry: 86,399,990 ms gives hours 23 and minutes 60, then
		// hours 24, then days 1 and hours 0.
		if ( hours == 24 ) {
			days = days + 1;
			hours = 0;
		}

		day = days;
		hour = hours;
		min = minutes;

		// The localized unit strings come from the application context, since this static method
		// has no context of its own.
		Context context = SailGribApp.getAppContext();

		// Value 1 takes the singular string and values above 1 the plural; a zero part is omitted,
		// so 1 day 0 h 5 min prints only the day and minute parts.
		if ( day > 0 && day < 2 )
			time += day+context.getString(R.string.weatherrouting_show_route_day);
		else if ( day > 0 && day > 1 )
			time += day+context.getString(R.string.weatherrouting_show_route_days) ;

		if ( hour > 0 && hour < 2 )
			time += hour+context.getString(R.string.weatherrouting_show_route_hour) ;
		else if ( hour > 0 && hour > 1 )
			time += hour+context.getString(R.string.weatherrouting_show_route_hours) ;

		if ( min > 0 && min < 2 )
			time += min+context.getString(R.string.weatherrouting_show_route_minute);
		else if ( min > 0 && min > 1)
			time += min+context.getString(R.string.weatherrouting_show_route_minutes);

		return time;
	}

    /**
     * Called by osmdroid on each map redraw. Each draw recolours the paints, optionally draws the
     * scale bar, rebuilds and draws the values box and draws the course arrow, all in the map's
     * projected pixel space.
     */
    @Override 
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only the non-shadow pass draws, so nothing is painted twice.
		if (shadow==true) {
			return;
		}
		// No boat position (no data)
		if (boatLat == 0D && boatLon == 0D) {
			return;
		}

		// Read on every draw so a satellite-view toggle applies without rebuilding the overlay;
		// the satelliteView field itself keeps its constructor value.
		boolean satelliteViewNew = preferences.getBoolean("satellite_view", false);
		if ( satelliteViewNew ) {
    		this.measurePaint.setColor(Color.rgb(255, 255, 255));
			this.linePaint.setColor(Color.rgb(255, 255, 255));
			this.valuePaint.setColor(Color.rgb(255, 255, 255));
			this.boxStrokePaint.setColor(Color.rgb(255, 255, 255));
			this.boxFillPaint.setColor(Color.rgb(0, 0, 0));
		} else {
			this.linePaint.setColor(Color.rgb(0, 0, 0));
			this.measurePaint.setColor(Color.rgb(0, 0, 0));
			this.valuePaint.setColor(Color.rgb(26, 26, 26));
			this.boxStrokePaint.setColor(Color.rgb(0, 0, 0));
			this.boxFillPaint.setColor(Color.rgb(255, 255, 255));
		}
		// Alpha is re-applied because setColor just replaced it with opaque.
		this.boxFillPaint.setAlpha(200);

		// Recomputed here although only the scale bar uses it.
		this.tickLength = 10*density;

		// Map center
		this.centerGeoPoint = (GeoPoint) mapView.getMapCenter();
		// osmdroid GeoPoint keeps microdegrees; 48,500,000 becomes 48.5.
		this.centerLat = (float) centerGeoPoint.getLatitudeE6()/(float)1E6;
		this.centerLon = (float) centerGeoPoint.getLongitudeE6()/(float)1E6;
		// Projected pixel of the map centre; the screen corners below are found by offsetting it
		// by half the view size.
		this.centerPixel = mapView.getProjection().toPixels(this.centerGeoPoint, null);
		centerPixelX = centerPixel.x;
		centerPixelY = centerPixel.y;
		if ( debugLog ) {
			Log.v(logTag,"orientation"+this.context.getResources().getConfiguration().orientation );
	 	 	Log.v(logTag,"center of the map cx: " + centerPixelX);
	 	 	Log.v(logTag,"center of the map cy: " + centerPixelY);
		}

   	   	// The grid section may shift boatLon by 360, so each draw starts again from the boat data.
   	   	this.boatLon = boatData.getLon();
   	   	// Cleared before the grid section so a wave line from an earlier draw cannot hide this
   	   	// draw's boat-data wave lines.
   	   	hasWaveData = false;

   	   	// Converts degrees to osmdroid microdegrees, truncating; 45.1234567 becomes 45,123,456.
   	   	this.boatGeoPoint = new GeoPoint( (int)(boatLat*1000000), (int)(boatLon*1000000) );
   	   	this.boatPixel  = mapView.getProjection().toPixels(boatGeoPoint, null);

   	   	// Bottom-left corner of the visible map in projected pixels: centre x minus half the view
   	   	// width, centre y plus half the height.
   	   	int bottomLeftX = centerPixelX-1*(mapView.getWidth()/2);
   	   	int bottomLeftY = centerPixelY+1*(mapView.getHeight()/2);

   	   	if ( debugLog ) {
	 	 	Log.v(logTag,"orientation"+this.context.getResources().getConfiguration().orientation );
	 	 	Log.v(logTag,"bottom left (bl) of the map blx: " + bottomLeftX );
	 	 	Log.v(logTag,"bottom left (bl) of the map bly: " + bottomLeftY );
		}

		// Show datetime and GRIB file bottom left of the screen
		if ( showBottomInfo ) {

			// Sets the run time text in its view; the measured widths are not used to draw
			// anything.
			String textRunTime = context.getString(R.string.map_center_values_run_time)+runTimeText;
			float textSize1 = Math.max(measurePaint.measureText( textRunTime ), 0);
			bottomInfoDateView.setText( textRunTime );
			String textTotal = ""+textRunTime+"\n"; // Runtime\n

			// The greedy regex removes everything up to the last slash, so
			// "/storage/grib/area.grb" shows as "area.grb".
			String textGrib = context.getString(R.string.map_center_values_grib_file_name)+gribFileName.replaceAll(".*/", "");
			float textSize2 = Math.max(measurePaint.measureText( textGrib ), textSize1);
			bottomInfoGribView.setText( textGrib );

			// Adjust y position according line number
			int by = bottomLeftY-((rowCount-1)*(textSize+2))-bottomOffset;
			// bx and by are computed here only for the debug log.
			int bx = bottomLeftX+marginX;

			if ( debugLog ) {
				Log.v(logTag, "orientation" + this.context.getResources().getConfiguration().orientation);
				Log.v(logTag, "bx: " + bx);
				Log.v(logTag, "by: " + by);
			}
		}

		// Scale bar: picks a round nautical-mile length from the map's latitude span and draws it
		// bottom-left in a box.
		if ( showMapScale ) {
			// Top-left and bottom-right screen pixels as geo points; their latitude difference in
			// microdegrees is the map's visible latitude span.
			this.geopoint1 = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
			this.geopoint2 = (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth()-1, mapView.getHeight()-1);
			// Positive when the top lies north of the bottom; Math.abs below makes the sign
			// irrelevant.
			int latDiff = this.geopoint1.getLatitudeE6() - this.geopoint2.getLatitudeE6();

			float scaleLat = 0F;

			// One minute of latitude is one nautical mile, so the scale steps 1/60, 10/60, 100/60
			// and 1000/60 degrees label as 1, 10, 100 and 1,000 NM; each step is chosen while the
			// span is below 25 times it, so a 2-degree span selects 10 NM.
			if ( Math.abs(latDiff)/1000000F < 0.41666666F ) {
				scaleLat = 0.016666668F;
			} else if ( Math.abs(latDiff)/1000000F < 4.1666665F ) {
				scaleLat = 0.16666667F;
			} else if ( Math.abs(latDiff)/1000000F < 41.666668F ) {
				scaleLat = 1.6666666F;
			} else {
				scaleLat = 16.666666F;
			}
			// A point scaleLat degrees north of the map centre; its pixel distance from the centre
			// gives the bar length on screen.
			GeoPoint geopoint3 = new GeoPoint( scaleLat+centerLat, centerLon);

			Point pixel4 = mapView.getProjection().toPixels(geopoint3, null);

	        // Spans of 1/12 degree (5 NM) or less draw no bar, as even 1 NM would be over a fifth
	        // of the map height.
	        if ( Math.abs(latDiff)/1000000F > 0.083333336F ) {

	        	// draw a scale bar
	 			String nauticalMileUnit = String.format("%,.0f", (60F*scaleLat) )+" NM"; // with custom decimal format
	 			// Label width sizes the box to hold the bar plus text; "%,.0f" groups thousands,
	 			// so the largest step reads "1,000 NM".
	 			float textSize1 = linePaint.measureText( nauticalMileUnit );
	 			int bx = bottomLeftX+marginX;
	 			// Places the bar box above the bottom info rows, rectHeightOffset further up.
	 			int by = bottomLeftY-(rowCount*(textSize+2))-5-rectHeightOffset;
	 			float rectTopLeftX = bx-1;
	 			float rectHeightMargin = 3;
	 			// Box width = bar length + 5 px gap + label width + 4 px padding.
	 			float rectWidth = Math.abs(centerPixelY-pixel4.y)+5+textSize1+4;
	 			boxPath = new Path();
	 			boxPath.setFillType( Path.FillType.EVEN_ODD );
	 			// Box from one text line above the bar baseline down to 3 px below it.
	 			boxPath.moveTo( rectTopLeftX, by-(textSize+2) );
	 			boxPath.lineTo( bx+rectWidth+1, by-textSize-2 );
	 			boxPath.lineTo( bx+rectWidth+1, by+rectHeightMargin );
	 			boxPath.lineTo( rectTopLeftX, by+rectHeightMargin );
	 			boxPath.close();
	 			// Fill first, then the outline over it, so the border stays visible.
	 			canvas.drawPath(boxPath, this.boxFillPaint);
	 			canvas.drawPath(boxPath, this.boxStrokePaint);

	 			// Bar at half tick height, full ticks at both ends, and a shorter middle tick from
	 			// a quarter to three quarters of the tick length.
	 			linePaint.setStrokeWidth( 2 );
	 			canvas.drawLine(bx+2, by-(tickLength/2), bx+2+Math.abs(centerPixelY-pixel4.y), by-(tickLength/2), linePaint );
		        canvas.drawLine(bx+2, by, bx+2, by-tickLength, linePaint );
		        canvas.drawLine(bx+2+Math.abs(centerPixelY-pixel4.y), by, bx+2+Math.abs(centerPixelY-pixel4.y), by-tickLength, linePaint );
		        canvas.drawLine(bx+2+Math.abs(centerPixelY-pixel4.y)/2, by-(tickLength/4), bx+2+Math.abs(centerPixelY-pixel4.y)/2, by-(tickLength*0.75F), linePaint );

		        linePaint.setStrokeWidth( 1 );
		        // Label baseline sits on the bar baseline, 5 px past the right end tick.
		        canvas.drawText( nauticalMileUnit, bx+2+Math.abs(centerPixelY-pixel4.y)+5, by, linePaint);
	        }
		}

		// Builds the lines of the values box: position, then grid values in dataMode 2 or more,
		// then the boat-data lines appended after this block.
		if ( showCentralValues ) {

			// Both offsets are 45 dp, so the mode changes nothing while they stay equal; at
			// density 2 the box starts 90 px below the top.
			if ( boxSizeMode == 1 ) {
		        this.boxHeight = (int)(this.boxHeightSmall*density);
			} else {
				this.boxHeight = (int)(this.boxHeightLarge*density);
			}

			// Top-left of the visible map plus marginX; boxY is the first text baseline, boxHeight
			// below the top.
			this.boxX = centerPixelX-1*(mapView.getWidth()/2)+marginX;
	        this.boxY = (centerPixelY-(mapView.getHeight()/2))+boxHeight; // + height of one line

	        // Reset here, together with textBlock and lineCount below, so each draw measures only
	        // its own lines.
	        maxTextWidth = 0;

	        // Degrees and decimal minutes by default; "dd" or "dms" replace it below.
	        lineText = "Lat :  "+GeoMath.convertLatitudeDectoDegMin(boatLat);
	        if ( coordinateUnit.equals("dd") ) {
	        	lineText = "Lat :  "+GeoMath.convertLatitudeDectoDec(boatLat);
	        } else if ( coordinateUnit.equals("dms") ) {
	        	lineText = "Lat :  "+GeoMath.convertLatitudeDectoDegMinSec(boatLat);
	        }
	        maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
	        textBlock = ""+lineText+"\n";
	        // The default longitude label is written differently from the "dd" and "dms" ones, so
	        // the text width differs by format.
	        lineText = "Lon: "+GeoMath.convertLongitudeDectoDegMin(boatLon);
	        if ( coordinateUnit.equals("dd") ) {
	        	lineText = "Lon :  "+GeoMath.convertLongitudeDectoDec(boatLon);
	        } else if ( coordinateUnit.equals("dms") ) {
	        	lineText = "Lon :  "+GeoMath.convertLongitudeDectoDegMinSec(boatLon);
	        }
	        maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
	        textBlock += ""+lineText+"\n";
	        // Latitude and longitude always make the first two lines.
	        lineCount = 2;

	        // Modes 2 and above take values from the grids; mode 0 adds wind from boat data after
	        // this block and mode 1 shows neither.
	        if ( dataMode >= 2 ) {

	        	// Display value from grid A
	        	try {

		        	// With interleaved pairs, element 0 is the first longitude and element 1 the
		        	// first latitude, while the last two elements hold the final point's longitude
		        	// and latitude.
		        	double south = gridCoordsA[1];
			        double north = gridCoordsA[this.gridWidthA*2*this.gridHeightA-1];
			        double west = gridCoordsA[0];
			        // west and east are the first and last longitudes, so the grid is assumed to
			        // run west to east with the longitude increasing along each row.
			        double east = gridCoordsA[this.gridWidthA*2*this.gridHeightA-2];

		        	boolean upDown; // Tells if latitude is ascending or descending

		        	// A first latitude above the last means rows run north to south, which
		        	// reverses the comparison in the index search.
		        	if ( south > north) {
		        		upDown = true; // latitude is descending
		        	} else {
		        		upDown = false; // latitude is ascending
		        	}

	        		// Copy of the whole interleaved array; only its even (longitude) slots are
	        		// read.
	        		double[] longitudes = new double[ gridWidthA*2*gridHeightA ];
	        		for ( int i=0; i <= ( gridWidthA*2*gridHeightA)-1; i++) {
	        			longitudes[i] = gridCoordsA[i];
	        		}

		        	// Grid over 0-360 longitudes: shift negative longitudes
		        	if ( west >= 0.0 && east >= 180.0 && centerLon < 0.0 ) {
		        		// A grid stored on 0..360 (west at 0 or more, east at 180 or more) cannot
		        		// contain negative longitudes, so -10 becomes 350 to compare with the
		        		// grid.
		        		centerLon = centerLon + 360F;
		        	}
		        	// boatLon is shifted only for this draw; the reset at the start of draw
		        	// restores it from boatData.
		        	if ( west >= 0.0 && east >= 180.0 && boatLon < 0.0 ) {
		        		boatLon = boatLon + 360.0;
		        	}

		        	// Grid values are shown only while the boat lies strictly inside grid A,
		        	// where the values are interpolated.
		        	if ( boatLat > Math.min(south, north) && boatLat < Math.max(south, north)
		        		&& boatLon > west && boatLon < east && this.showValues == true) {

			        	// For bilinear interpolation, we need first to find the 4 nearest points.

			        	// 3 --- 4
			        	// |     |
			        	// 1  -- 2
			        	double x1, x2, x3, x4,
			        		   u1, v1;

			        	// Flat indices of the longitude slots of the four corner points, always
			        	// even; value arrays use index/2.
			        	int index1=0, index2=0, index3=0, index4=0;

			        	// find nearest lat/lon index
		        		if ( upDown == false ) { // latitude is ascending

	        				// Starts at the first point; the loop enters because a boat strictly
	        				// inside the grid lies east of it.
	        				double w = longitudes[index1];
		        			double s = gridCoordsA[index1+1];
		        			int i = -2;
		        			// Walks points in storage order until the first one at or east of and
		        			// at or north of the boat, which is corner 4, the north-east corner of
		        			// the cell; in a 3x3 grid with lons 0,1,2 and lats 10,11,12 a boat at
		        			// (0.5, 10.5) stops at i=8, the point (1, 11).
		        			while ( w < boatLon || s < boatLat ) {
			        			i = i + 2;
				        		// Stops at the last point so the loop never reads past the array;
				        		// i then stays on that point.
				        		if ( i >= gridHeightA*2*gridWidthA-2 )
				        			break;
		        				w = longitudes[i];
					        	s = gridCoordsA[i+1];
		        			}
		        			// Corners from corner 4 at i: one row back and one column back (corner
		        			// 1), one row back (corner 2), one column back (corner 3); in the 3x3
		        			// example these are 0, 2, 6 and 8, the points (0,10), (1,10), (0,11)
		        			// and (1,11).
		        			index1 = Math.min( gridWidthA*gridHeightA*2-1, Math.max( 0, i-(gridWidthA+1)*2 ) );
		        			index2 = Math.min( gridWidthA*gridHeightA*2-1, Math.max( 0, i-gridWidthA*2 ) );
		        			index3 = Math.min( gridWidthA*gridHeightA*2-1, Math.max( 0, i-2 ) );
		        			index4 = Math.min( gridWidthA*gridHeightA*2-1, Math.max( 0, i ) );

	        			} else { // latitude is descending

		        			// Same search for rows stored north to south: it stops at the first
		        			// point at or east of and at or south of the boat, so the rows of
		        			// corners 1/2 and 3/4 swap, while the fractions below remain ratios
		        			// between the same two rows.
		        			double w = longitudes[index1];
		        			double s = gridCoordsA[index1+1];
		        			int i = -2;
		        			while ( w < boatLon || s > boatLat ) {
			        			i = i + 2;
				        		if ( i >= gridHeightA*2*gridWidthA-2 )
				        			break;
		        				w = longitudes[i];
					        	s = gridCoordsA[i+1];
		        			}
		        			index1 = Math.min( gridWidthA*gridHeightA*2-1, Math.max( 0, i-(gridWidthA+1)*2 ) );
		        			index2 = Math.min( gridWidthA*gridHeightA*2-1, Math.max( 0, i-gridWidthA*2 ) );
		        			index3 = Math.min( gridWidthA*gridHeightA*2-1, Math.max( 0, i-2 ) );
		        			index4 = Math.min( gridWidthA*gridHeightA*2-1, Math.max( 0, i ) );

	        			}

			        	// Longitudes of the four corners, used for the horizontal fractions along
			        	// the lower and upper rows.
			        	x1 = longitudes[index1];
			        	x2 = longitudes[index2];
			        	x3 = longitudes[index3];
			        	x4 = longitudes[index4];

			        	// Horizontal fraction along the 1-2 row: in the example (0.5 - 0) / (1 -
			        	// 0) = 0.5; 0 means at corner 1 and 1 at corner 2.
			        	u1 = (boatLon - x1) / (x2 - x1);
			        	// Same fraction along the 3-4 row; it is computed separately from u1, so
			        	// the two rows' longitudes need not line up.
			        	v1 = (boatLon - x3) / (x4 - x3);

			        	// Grid B (waves): find the 4 nearest points

			        	int indexB1 = 0, indexB2 = 0, indexB3 = 0, indexB4 = 0;
			        	// Wave-grid fractions; they stay 0 when grid B is absent, and the wave
			        	// fields are then not read.
			        	double uB = 0.0, vB = 0.0;
			        	// Grid B has its own layout, so its corners are searched separately with
			        	// the same stepping as grid A.
			        	if ( gridWidthB > 0 && gridHeightB > 0 ) {

				        	// First and last latitudes of grid B decide its row order, as for grid
				        	// A.
				        	double south2= gridCoordsB[1];
				       	    double north2 = gridCoordsB[this.gridWidthB*2*this.gridHeightB-1];
				        	// Reuses upDown; the grid-A search has already used it, so overwriting
				        	// it here changes nothing above.
				        	upDown = true; // latitude is descending
				        	if ( south2 <= north2 ) {
				        		upDown = false; // latitude is ascending
				        	}

			        		double[] longitudes2 = new double[ gridWidthB*2*gridHeightB ];
		        			for ( int i=0; i <= ( gridWidthB*2*gridHeightB)-1; i++) {
		        				longitudes2[i] = gridCoordsB[i];
		        			}
				        	// Same corner search as grid A, with gridCoordsB, the grid-B
				        	// dimensions and the already shifted boatLon.
				        	if (upDown == false) { // latitude is ascending

				        		// find nearest lat/lon index
			        			double w = longitudes2[0];
			        			double s = gridCoordsB[1];
			        			int i = -2;
			        			while ( w < boatLon || s < boatLat ) {
				        			i = i + 2;
					        		if ( i >= gridHeightB*2*gridWidthB-2 )
					        			break;
			        				w = longitudes2[i];
						        	s = gridCoordsB[i+1];
			        			}
			        			// Grid-B corners follow the same pattern: 1 south-west, 2
			        			// south-east, 3 north-west and 4 north-east of the found point for
			        			// ascending rows.
			        			indexB1 = Math.min( gridWidthB*gridHeightB*2-1, Math.max( 0, i-(gridWidthB+1)*2 ) );
			        			indexB2 = Math.min( gridWidthB*gridHeightB*2-1, Math.max( 0, i-gridWidthB*2 ) );
			        			indexB3 = Math.min( gridWidthB*gridHeightB*2-1, Math.max( 0, i-2 ) );
			        			indexB4 = Math.min( gridWidthB*gridHeightB*2-1, Math.max( 0, i ) );

					        } else { // latitude is descending

					        	// find nearest lat/lon index
		        				double w = longitudes2[0];
			        			double s = gridCoordsB[1];
			        			int i = -2;
					        	while ( w < boatLon || s > boatLat ) {
				        			i = i + 2;
					        		if ( i >= gridHeightB*2*gridWidthB-2 )
					        			break;
			        				w = longitudes2[i];
						        	s = gridCoordsB[i+1];
			        			}
		        				indexB1 = Math.min( gridWidthB*gridHeightB*2-1, Math.max( 0, i-(gridWidthB+1)*2 ) );
		        				indexB2 = Math.min( gridWidthB*gridHeightB*2-1, Math.max( 0, i-gridWidthB*2 ) );
		        				indexB3 = Math.min( gridWidthB*gridHeightB*2-1, Math.max( 0, i-2 ) );
		        				indexB4 = Math.min( gridWidthB*gridHeightB*2-1, Math.max( 0, i ) );

					        }

			        		// Horizontal fractions for grid B, computed as in u1 and v1.
			        		uB = (boatLon - longitudes2[indexB1]) / (longitudes2[indexB2] - longitudes2[indexB1]);
				        	vB = (boatLon - longitudes2[indexB3]) / (longitudes2[indexB4] - longitudes2[indexB3]);
			        	}

	        			// parameters
			        	double windUAtCursor, windVAtCursor;
			        	// The wind line is shown only if the interpolated speed or angle is
			        	// non-zero.
			        	double windSpeed = 0.0;
			        	double windAngle = 0.0;

			        	// Wind

			        	if( windSpeeds != null && windDirections != null) {

			        		// Linear H interpolation of grid
			        		double windUAtY1 = windSpeeds[index1/2]*Math.sin( windDirections[index1/2] );
			        		// Splits each corner wind into components u = speed·sin(dir) and v =
			        		// speed·cos(dir), so the interpolation works on vectors and avoids
			        		// averaging angles across north, where 350 and 10 degrees would
			        		// average to 180.
			        		double windUAtY2 = windSpeeds[index2/2]*Math.sin( windDirections[index2/2] );
			        		double windUAtY3 = windSpeeds[index3/2]*Math.sin( windDirections[index3/2] );
			        		double windUAtY4 = windSpeeds[index4/2]*Math.sin( windDirections[index4/2] );

			        		// Interpolates along each row, then between rows by (boatLat - lat1) /
			        		// (lat3 - lat1); in the example (10.5 - 10) / (11 - 10) = 0.5, the
			        		// midpoint of the cell.
			        		double windUV1 = windUAtY1 + (windUAtY2-windUAtY1)*u1;
			        		double windUV2 = windUAtY3 + (windUAtY4-windUAtY3)*v1;
			        		// Linear V interpolation V
						    windUAtCursor = windUV1 + ( (windUV2-windUV1) * (boatLat-gridCoordsA[index1+1])/(gridCoordsA[index3+1]-gridCoordsA[index1+1]) );

			        		// Linear H interpolation of grid
			        		double windVAtY1 = windSpeeds[index1/2]*Math.cos( windDirections[index1/2] );
			        		double windVAtY2 = windSpeeds[index2/2]*Math.cos( windDirections[index2/2] );
			        		double windVAtY3 = windSpeeds[index3/2]*Math.cos( windDirections[index3/2] );
			        		double windVAtY4 = windSpeeds[index4/2]*Math.cos( windDirections[index4/2] );

			        		double windVV1 = windVAtY1 + (windVAtY2-windVAtY1)*u1;
			        		double windVV2 = windVAtY3 + (windVAtY4-windVAtY3)*v1;
			        		// Linear V interpolation V
						    windVAtCursor = windVV1 + ( (windVV2-windVV1) * (boatLat-gridCoordsA[index1+1])/(gridCoordsA[index3+1]-gridCoordsA[index1+1]) );

						    // Magnitude of the interpolated vector, then m/s to knots via
						    // 3600/1852, so 10 m/s gives 19.44 kn.
						    windSpeed = Math.sqrt((windUAtCursor*windUAtCursor)+(windVAtCursor*windVAtCursor));
							// Wind unit is m/s by default. Convert to knots.
							windSpeed = (windSpeed*3600)/1852;

							// Compute angle of wind
							if (windUAtCursor >= 0.0 && windVAtCursor >= 0.0) {
								// atan(u/v) only covers ±90°, so each quadrant adds an offset:
								// u=1, v=1 gives 45°.
								windAngle = Math.atan(windUAtCursor / windVAtCursor) * 180.0 / Math.PI;
							} else if (windUAtCursor >= 0.0 && windVAtCursor < 0.0) {
								// u=1, v=-1 gives atan(-1) = -45°, plus 180 = 135°; v=0 with u>0
								// goes to the first branch and gives atan(+∞) = 90°.
								windAngle = Math.atan(windUAtCursor / windVAtCursor) * 180.0 / Math.PI + 180.0;
							} else if (windUAtCursor <= 0.0 && windVAtCursor < 0.0) {
								windAngle = Math.atan(windUAtCursor / windVAtCursor) * 180.0 / Math.PI + 180.0;
							} else if (windUAtCursor <= 0.0 && windVAtCursor >= 0.0) {
								// u=-1, v=1 gives -45° + 360 = 315°; u and v both 0 give atan of
								// NaN, which casts to angle 0.
								windAngle = Math.atan(windUAtCursor / windVAtCursor) * 180.0 / Math.PI + 360.0;
							}

							// Truncates; 134.9° becomes 134.
							int angle = (int) windAngle;
							int speed = (int) windSpeed;

							// Only for vr (if isVr preference is true, display the wind speed with one decimal)
							boolean is_vr = preferences.getBoolean("is_vr", false);

							// A calm result (angle and speed both 0) or a speed of 1000 kn or more
							// adds no wind line.
							if ((angle != 0 || speed != 0) && speed < 1000) {

								// The speed printed in both branches is boatData.getTws(), while
								// the direction is the interpolated angle; the grid speed only
								// drives the check above.
								if (is_vr == false) {

									// The string vl and the integer an come from
									// DisplayMapCenterValues2, keyed by windSpeedUnit.
									String vl = DisplayMapCenterValues2.ConvertWindSpeedUnitInt(windSpeedUnit);

									int an = DisplayMapCenterValues2.ConvertWindSpeedInt((int)boatData.getTws(), windSpeedUnit);
									String degreestring = DisplayMapCenterValues2.ConvertWindDirectionInt(angle, windDirectionUnit);

									// Unit 0 prints the converted direction string; unit 1 prints
									// the numeric angle with a degree sign.
									if (windDirectionUnit == 0) {
										lineText = context.getString(R.string.map_center_values_wind) + String.format("%3d", an) + vl + " " + degreestring;
									} else if (windDirectionUnit == 1) {
										lineText = context.getString(R.string.map_center_values_wind) + String.format("%3d", an) + vl + String.format("%3d", angle) + "°";
									}

								} else {

									// The is_vr variant prints TWS with one decimal and a fixed "
									// kts" label, ignoring windSpeedUnit.
									double twsPivot = boatData.getTws();
									lineText = context.getString(R.string.map_center_values_wind) + String.format("%1$,.1f", twsPivot) + " kts " + String.format("%3d", angle) + "°";

								}
								// Each appended line widens the box if needed and adds one to
								// lineCount, which sets the box height.
								maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
								textBlock += ""+lineText+"\n";
								lineCount++;

							}

			        	}

			        	// Gusts

			        	if ( gusts != null ) {

			        		// Linear H interpolation of grid
			        		double gustAtY1 = gusts[index1/2]*3600.0/1852.0;
			        		// Gusts are converted to knots before interpolation; that is the same
			        		// as converting afterwards, because the interpolation is linear.
			        		double gustAtY2 = gusts[index2/2]*3600.0/1852.0;
			        		double gustAtY3 = gusts[index3/2]*3600.0/1852.0;
			        		double gustAtY4 = gusts[index4/2]*3600.0/1852.0;

			        		double windgGustV1 = gustAtY1 + (gustAtY2-gustAtY1)*u1;
			        		double windgGustV2 = gustAtY3 + (gustAtY4-gustAtY3)*v1;
			        		// Linear V interpolation V
						    double gustAtCursor = windgGustV1 + ( (windgGustV2-windgGustV1) * (boatLat-gridCoordsA[index1+1])/(gridCoordsA[index3+1]-gridCoordsA[index1+1]) );
						    // Rounded to whole knots; under 0.5 kn rounds to 0 and is hidden.
						    int gustAtCursorInt = (int)Math.round(gustAtCursor);
						    if ( gustAtCursorInt > 0 ) {
						    	String vl = DisplayMapCenterValues2.ConvertWindSpeedUnitInt(windSpeedUnit);
								// The rounded knot value is converted to the display unit by
								// DisplayMapCenterValues2.
								int gustCursorDisplay = DisplayMapCenterValues2.ConvertWindSpeedInt(gustAtCursorInt, windSpeedUnit);
						    	String gustText = String.format(context.getString(R.string.map_center_values_gust)+String.format("%3d", gustCursorDisplay)+vl);
								lineText = gustText;
				 	 			maxTextWidth = Math.max(valuePaint.measureText( gustText ), maxTextWidth);
								textBlock += ""+lineText+"\n";
								lineCount++;
						    }
			        	}

			        	// Pressure

			        	if ( pressures != null ) {

			        		// Linear H interpolation of grid
			        		double pressureAtY1 = pressures[index1/2]/100F;
			        		// Pa divided by 100 gives hPa, so 101,325 Pa shows as 1013 hPa.
			        		double pressureAtY2 = pressures[index2/2]/100F;
			        		double pressureAtY3 = pressures[index3/2]/100F;
			        		double pressureAtY4 = pressures[index4/2]/100F;

			        		double pressureV1 = pressureAtY1 + (pressureAtY2-pressureAtY1)*u1;
			        		double pressureV2 = pressureAtY3 + (pressureAtY4-pressureAtY3)*v1;
			        		// Linear V interpolation V
						    double pressureAtCursor = pressureV1 + ( (pressureV2-pressureV1) * (boatLat-gridCoordsA[index1+1])/(gridCoordsA[index3+1]-gridCoordsA[index1+1]) );
						    // Any non-positive pressure, as from missing data, adds no line.
						    int pressureAtCursorInt = (int)Math.round(pressureAtCursor);
						    if ( pressureAtCursorInt > 0 ) {
						    	// The label string joins the format pattern, so a '%' in the
						    	// localized label would be read as a format code.
						    	String pressureText = String.format(context.getString(R.string.map_center_values_pressure)+"%4d", pressureAtCursorInt)+" hPa";
						    	lineText = pressureText;
				 	 			maxTextWidth = Math.max(valuePaint.measureText( pressureText ), maxTextWidth);
								textBlock += ""+lineText+"\n";
								lineCount++;
						    }
			        	}

			        	// Temperature

			        	if ( temperatures != null ) {

			        		// Linear H interpolation of grid
			        		double temperatureAtY1 = temperatures[index1/2]-273.15;
			        		// Kelvin minus 273.15 gives Celsius, so 288.15 K is 15 °C and 59 °F
			        		// after conversion.
			        		double temperatureAtY2 = temperatures[index2/2]-273.15;
			        		double temperatureAtY3 = temperatures[index3/2]-273.15;
			        		double temperatureAtY4 = temperatures[index4/2]-273.15;
			        		double temperatureV1 = temperatureAtY1 + (temperatureAtY2-temperatureAtY1)*u1;
			        		double temperatureV2 = temperatureAtY3 + (temperatureAtY4-temperatureAtY3)*v1;
			        		// Linear V interpolation V
						    double temperatureAtCursor = temperatureV1 + ( (temperatureV2-temperatureV1) * (boatLat-gridCoordsA[index1+1])/(gridCoordsA[index3+1]-gridCoordsA[index1+1]) );

						    // The range check runs in Celsius, before any Fahrenheit conversion, so
						    // the same bounds apply to either unit.
						    if ( temperatureAtCursor > -271 && temperatureAtCursor < 100 ) {

						    	// 15 °C × 1.8 + 32 = 59 °F.
						    	if ( this.temperatureUnit.equals("Fahrenheit") ) {   // if Fahrenheit : convert C° to Fahrenheit
						    		temperatureAtCursor = temperatureAtCursor * 1.8 + 32;
						    	}

								if ( this.temperatureUnit.equals("Fahrenheit") ) {
									lineText = String.format( "Tmp: %3d", (int)Math.round(temperatureAtCursor))+" \u00B0"+"F";
								} else {
									lineText = String.format( "Tmp: %3d", (int)Math.round(temperatureAtCursor))+" \u00B0"+"C";
								}

								maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
								textBlock += ""+lineText+"\n";
								lineCount++;
						    }

			        	}

			        	// Cloud cover

			        	if ( cloudCover != null ) {

			        		// Linear H interpolation of grid
			        		double cloudCoverAtY1 = cloudCover[index1/2];
			        		// Cloud cover is shown as read, with no scaling, followed by "%".
			        		double cloudCoverAtY2 = cloudCover[index2/2];
			        		double cloudCoverAtY3 = cloudCover[index3/2];
			        		double cloudCoverAtY4 = cloudCover[index4/2];
			        		double cloudCoverV1 = cloudCoverAtY1 + (cloudCoverAtY2-cloudCoverAtY1)*u1;
			        		double cloudCoverV2 = cloudCoverAtY3 + (cloudCoverAtY4-cloudCoverAtY3)*v1;
			        		// Linear V interpolation V
						    double cloudCoverAtCursor = cloudCoverV1 + ( (cloudCoverV2-cloudCoverV1) * (boatLat-gridCoordsA[index1+1])/(gridCoordsA[index3+1]-gridCoordsA[index1+1]) );

						    // 0% cover adds no line, and neither does any value at or below zero.
						    if ( cloudCoverAtCursor > 0 ) {
						    	lineText = context.getString(R.string.map_center_values_total_cloud_cover)+String.format( "%.0f", cloudCoverAtCursor )+"%";
				 	 			maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
								textBlock += ""+lineText+"\n";
								lineCount++;
						    }

			        	}

			        	// Precipitations

			        	if ( precipitations != null ) {

			        		// Linear H interpolation of grid
			        		double precipitationAtY1 = precipitations[index1/2];
			        		// Precipitation is shown as read, labelled mm/h.
			        		double precipitationAtY2 = precipitations[index2/2];
			        		double precipitationAtY3 = precipitations[index3/2];
			        		double precipitationAtY4 = precipitations[index4/2];
			        		double precipitationV1 = precipitationAtY1 + (precipitationAtY2-precipitationAtY1)*u1;
			        		double precipitationV2 = precipitationAtY3 + (precipitationAtY4-precipitationAtY3)*v1;
			        		// Linear V interpolation V
						    double precipitationAtCursor = precipitationV1 + ( (precipitationV2-precipitationV1) * (boatLat-gridCoordsA[index1+1])/(gridCoordsA[index3+1]-gridCoordsA[index1+1]) );

						    // Rounded to whole mm/h, so rates under 0.5 round to 0 and are hidden.
						    int precipitationAtCursorInt = (int)Math.round(precipitationAtCursor);
						    if ( precipitationAtCursorInt > 0 ) {
						    	lineText = context.getString(R.string.map_center_values_precipitation)+String.format( "%2d", precipitationAtCursorInt )+" mm/h";
				 	 			maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
								textBlock += ""+lineText+"\n";
								lineCount++;
						    }

			        	}

			        	// CAPE

			        	if ( capeValues != null ) {

			        		// Linear H interpolation of grid
			        		double capeValueAtY1 = capeValues[index1/2];
			        		// CAPE, geopotential height and solar radiation below follow the same
			        		// pattern: interpolate, show only if positive, print with no decimals.
			        		double capeValueAtY2 = capeValues[index2/2];
			        		double capeValueAtY3 = capeValues[index3/2];
			        		double capeValueAtY4 = capeValues[index4/2];
			        		double capeValueV1 = capeValueAtY1 + (capeValueAtY2-capeValueAtY1)*u1;
			        		double capeValueV2 = capeValueAtY3 + (capeValueAtY4-capeValueAtY3)*v1;
			        		// Linear V interpolation V
						    double capeValueAtCursor = capeValueV1 + ( (capeValueV2-capeValueV1) * (boatLat-gridCoordsA[index1+1])/(gridCoordsA[index3+1]-gridCoordsA[index1+1]) );

						    // Shown only when positive.
						    if ( capeValueAtCursor > 0 ) {
						    	lineText = context.getString(R.string.map_center_values_cape)+String.format( "%.0f", capeValueAtCursor )+"j/Kg";
				 	 			maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
								textBlock += ""+lineText+"\n";
								lineCount++;
						    }

			        	}

			        	// HGT 500

			        	if ( hgt500Values != null ) {

			        		// Linear H interpolation of grid
			        		double hgt500ValueAtY1 = hgt500Values[index1/2];
			        		// Shown in metres when positive.
			        		double hgt500ValueAtY2 = hgt500Values[index2/2];
			        		double hgt500ValueAtY3 = hgt500Values[index3/2];
			        		double hgt500ValueAtY4 = hgt500Values[index4/2];
			        		double hgt500ValueV1 = hgt500ValueAtY1 + (hgt500ValueAtY2-hgt500ValueAtY1)*u1;
			        		double hgt500ValueV2 = hgt500ValueAtY3 + (hgt500ValueAtY4-hgt500ValueAtY3)*v1;
			        		// Linear V interpolation V
						    double hgt500ValueAtCursor = hgt500ValueV1 + ( (hgt500ValueV2-hgt500ValueV1) * (boatLat-gridCoordsA[index1+1])/(gridCoordsA[index3+1]-gridCoordsA[index1+1]) );
						    if ( hgt500ValueAtCursor > 0 ) {
						    	lineText = context.getString(R.string.map_center_values_hgt500)+String.format( "%.0f", hgt500ValueAtCursor )+"m";
				 	 			maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
								textBlock += ""+lineText+"\n";
								lineCount++;
						    }

			        	}

			        	// Solar radiation

			        	if ( solarRadiation != null ) {

			        		// Linear H interpolation of grid
			        		double solarRadiationAtY1 = solarRadiation[index1/2];
			        		// Shown in W/m² when positive.
			        		double solarRadiationAtY2 = solarRadiation[index2/2];
			        		double solarRadiationAtY3 = solarRadiation[index3/2];
			        		double solarRadiationAtY4 = solarRadiation[index4/2];
			        		double solarRadiationV1 = solarRadiationAtY1 + (solarRadiationAtY2-solarRadiationAtY1)*u1;
			        		double solarRadiationV2 = solarRadiationAtY3 + (solarRadiationAtY4-solarRadiationAtY3)*v1;
			        		// Linear V interpolation V
						    double solarRadiationAtCursor = solarRadiationV1 + ( (solarRadiationV2-solarRadiationV1) * (boatLat-gridCoordsA[index1+1])/(gridCoordsA[index3+1]-gridCoordsA[index1+1]) );
						    if ( solarRadiationAtCursor > 0 ) {
						    	lineText = context.getString(R.string.map_center_values_dswrf)+String.format( "%.0f", solarRadiationAtCursor )+"W/m\u00B2";
				 	 			maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
								textBlock += ""+lineText+"\n";
								lineCount++;
						    }

			        	}

			        	// Waves from grid B

			        	// Wave height

			        	double hsAtY1 = 0, hsAtY2 = 0, hsAtY3 = 0, hsAtY4 = 0;
			        	// Each wave value stays 0 unless grid B is present and all four corners
			        	// pass the check, and 0 means no line.
			        	double hsV1, hsV2, hsAtCursor = 0;
			        	// Grid-B values use the B corners and uB/vB, and the row fraction uses
			        	// grid-B latitudes.
			        	if ( waveHeights != null && gridWidthB > 0 && gridHeightB > 0 ) {

				        	// Corner heights are read first so the check below can reject the
				        	// cell.
				        	hsAtY1 = waveHeights[indexB1/2];
			        		hsAtY2 = waveHeights[indexB2/2];
			        		hsAtY3 = waveHeights[indexB3/2];
			        		hsAtY4 = waveHeights[indexB4/2];
			        		hsV1 = hsAtY1 + (hsAtY2-hsAtY1)*uB;
			        		// The row values are built before the check, but only pass into
			        		// hsAtCursor when every corner is valid.
			        		hsV2 = hsAtY3 + (hsAtY4-hsAtY3)*vB;
			        		// Linear V interpolation V
				            if ( hsAtY1 < 100.0 && hsAtY3 < 100.0 && hsAtY2 < 100.0 && hsAtY4 < 100.0 ) {
				    		    // Any corner of 100 or more counts as missing for heights and
				    		    // periods, so one bad corner hides the value instead of skewing
				    		    // it.
				    		    hsAtCursor = hsV1 + ( (hsV2-hsV1) * (boatLat-gridCoordsB[indexB1+1])/(gridCoordsB[indexB3+1]-gridCoordsB[indexB1+1]) );
				            }
			        	}

			        	// Wave direction

			        	double twdAtCursor = 0;
			        	// Directions are interpolated as plain numbers, unlike the wind vectors.
			        	double waveDirAtY1, waveDirAtY2, waveDirAtY3, waveDirAtY4;
						double waveDirV1, waveDirV2;
			        	// Direction corners of 1000 or more count as missing.
			        	if ( waveDirections != null && gridWidthB > 0 && gridHeightB > 0 ) {

			        		// Linear H interpolation of grid
			        		waveDirAtY1 = waveDirections[indexB1/2];
			        		waveDirAtY2 = waveDirections[indexB2/2];
			        		waveDirAtY3 = waveDirections[indexB3/2];
			        		waveDirAtY4 = waveDirections[indexB4/2];
			        		waveDirV1 = waveDirAtY1 + (waveDirAtY2-waveDirAtY1)*uB;
			        		waveDirV2 = waveDirAtY3 + (waveDirAtY4-waveDirAtY3)*vB;
			        		// Linear V interpolation V
			                if ( waveDirAtY1 < 1000.0 && waveDirAtY3 < 1000.0 && waveDirAtY2 < 1000.0 && waveDirAtY4 < 1000.0 ) {
			    				// A direction of exactly 0 is indistinguishable from missing here
			    				// and adds no line.
			    				twdAtCursor = waveDirV1 + ( (waveDirV2-waveDirV1) * (boatLat-gridCoordsB[indexB1+1])/(gridCoordsB[indexB3+1]-gridCoordsB[indexB1+1]) );
			                }
			        	}

			        	// Wave period

			        	double wavePeriodAtY1, wavePeriodAtY2, wavePeriodAtY3, wavePeriodAtY4;
			        	// Period corners of 100 or more count as missing.
			        	double wavePeriodV1, wavePeriodV2, wavePeriodAtCursor = 0;

			        	// Same screening and interpolation as the wave height.
			        	if ( wavePeriods != null && gridWidthB > 0 && gridHeightB > 0 ) {

			        		// Linear H interpolation of grid
			        		wavePeriodAtY1 = wavePeriods[indexB1/2];
			        		wavePeriodAtY2 = wavePeriods[indexB2/2];
			        		wavePeriodAtY3 = wavePeriods[indexB3/2];
			        		wavePeriodAtY4 = wavePeriods[indexB4/2];
			        		wavePeriodV1 = wavePeriodAtY1 + (wavePeriodAtY2-wavePeriodAtY1)*uB;
			        		wavePeriodV2 = wavePeriodAtY3 + (wavePeriodAtY4-wavePeriodAtY3)*vB;
			        		// Linear V interpolation V
						    if ( wavePeriodAtY1 < 100.0 && wavePeriodAtY3 < 100.0 && wavePeriodAtY2 < 100.0 && wavePeriodAtY4 < 100.0 ) {
						    	// The interpolated period, in seconds.
						    	wavePeriodAtCursor = wavePeriodV1 + ( (wavePeriodV2-wavePeriodV1) * (boatLat-gridCoordsB[indexB1+1])/(gridCoordsB[indexB3+1]-gridCoordsB[indexB1+1]) );

						    }
			        	}

			        	// Swell / Secondary waves direction

			        	double swellDirAtCursor = 0;
			        	// Swell direction, screened like the wave direction.
			        	double swellDirAtY1, swellDirAtY2, swellDirAtY3, swellDirAtY4;
			        	double swellDirV1, swellDirV2;
			        	// Same interpolation on grid B.
			        	if ( swellDirections != null && gridWidthB > 0 && gridHeightB > 0 ) {

			        		// Linear H interpolation of grid
			        		swellDirAtY1 = swellDirections[indexB1/2];
			        		swellDirAtY2 = swellDirections[indexB2/2];
			        		swellDirAtY3 = swellDirections[indexB3/2];
			        		swellDirAtY4 = swellDirections[indexB4/2];
			        		swellDirV1 = swellDirAtY1 + (swellDirAtY2-swellDirAtY1)*uB;
			        		swellDirV2 = swellDirAtY3 + (swellDirAtY4-swellDirAtY3)*vB;
			        		// Linear V interpolation V
			                if ( swellDirAtY1 < 1000.0 && swellDirAtY3 < 1000.0 && swellDirAtY2 < 1000.0 && swellDirAtY4 < 1000.0 ) {
			    				// The interpolated swell direction.
			    				swellDirAtCursor = swellDirV1 + ( (swellDirV2-swellDirV1) * (boatLat-gridCoordsB[indexB1+1])/(gridCoordsB[indexB3+1]-gridCoordsB[indexB1+1]) );
			                }
			        	}

			        	// hasWaveData is cleared at the start of each draw, so the boat-data wave
			        	// lines further down are hidden only when a grid wave line was drawn in
			        	// this draw.
			        	if ( hsAtCursor > 0 ) {
						    // Any grid wave line sets hasWaveData, suppressing the boat-data wave
						    // lines further down.
						    hasWaveData = true;
			        		lineText = context.getString(R.string.map_center_values_wave_combined)+String.format( "%.1f", hsAtCursor )+"m";
			 	 			maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
							textBlock += ""+lineText+"\n";
							lineCount++;
			        	}

			        	// Cleared so this line cannot reuse the text of the previous line.
			        	lineText = "";
			        	// Direction and period share one line: "dir° / period s" when both are
			        	// positive, or whichever one alone.
			        	if ( twdAtCursor > 0 || wavePeriodAtCursor > 0 ) {
			        		if ( twdAtCursor > 0 ) {
			        		    hasWaveData = true;
			        			// The direction part of the combined line.
			        			lineText = context.getString(R.string.map_center_values_wave_wind)+String.format( "%.0f", twdAtCursor )+"\u00B0";
			        		}
			        		if ( wavePeriodAtCursor > 0 ) {
			        			if ( twdAtCursor > 0 ) {
			    					hasWaveData = true;
			        				// Appends the period after the direction already in lineText.
			        				lineText = lineText+" / "+String.format( "%.0f", wavePeriodAtCursor )+"s";
			        			} else {
			        				hasWaveData = true;
			        				// The period alone, with the wave label, when no direction is
			        				// available.
			        				lineText = context.getString(R.string.map_center_values_wave_wind)+String.format( "%.0f", wavePeriodAtCursor )+"s";
			        			}
			        		}
			        		maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
			        		textBlock += ""+lineText+"\n";
			        		lineCount++;
			        	}

			        	// A swell direction line of its own, only when positive.
			        	if ( swellDirAtCursor > 0 ) {
			        		hasWaveData = true;
			        		lineText = context.getString(R.string.map_center_values_wave_swell)+String.format( "%.0f", swellDirAtCursor )+"\u00B0";
			        		maxTextWidth = Math.max(valuePaint.measureText( lineText ), maxTextWidth);
			        		textBlock += ""+lineText+"\n";
							lineCount++;
			        	}
		        	}

			        // Draw timing for debug logging; it runs only when the grid section finishes
			        // without an exception.
			        long drawTime = System.currentTimeMillis();
					long timeFromLastDraw = (drawTime - lastDrawTime);
					lastDrawTime = drawTime;
					drawCount++;
					// The first counted draw sets the reference time for timeFromInitialDraw.
					if ( drawCount == 1 ) {
						firstDrawTime = drawTime;
					}
					// Milliseconds since the first counted draw; with debugLog off this is
					// computed but not shown.
					long timeFromInitialDraw = drawTime - firstDrawTime;
					if ( debugLog ) Log.v("CentralValues","countDraw :" + ( drawCount ) + " / timefromInitialDraw : " + (timeFromInitialDraw) + " / timefromlastDraw = " + timeFromLastDraw);
		        } catch (IndexOutOfBoundsException e) {
		        	// An out-of-range index in the grid section ends it here; lines already
		        	// appended stay in textBlock, and the rest of draw continues with the boat
		        	// data.
		        	Log.e(logTag,""+e.getMessage());
		        } catch (Exception e1) {
		        	// Any other exception in the grid section, such as a null coordinate array, is
		        	// also logged, and drawing goes on.
		        	Log.e(logTag,""+e1.getMessage());
		        }
	        }

		}

		// Boat state at routeTime, read on every draw from the same boatData object.
		double boatCOG = boatData.getCog();
		double boatSOG = boatData.getSog();
		double boatTWS = boatData.getTws();
		double boatTWD = boatData.getTwd();
		double boatSWA = boatData.getSwa();
		// A value of 1 adds the under-power note to the SWA line.
		int m = (int)boatData.getIsMotoring();
		double currentSpeed = boatData.getCs();
		double currentDirection = boatData.getCd();
		double distance_to_finish = boatData.getDtf();
		String sail_name = boatData.getSail_name();
		// Tack 1 shows port; any other value shows starboard.
		int tack = boatData.getTack();

		// Path used to lay the course label along the arrow.
		Path CourseTextPath = new Path();

        // add wind
        if ( showCentralValues && dataMode == 0 && boatTWD != 0 && boatTWS < 1000 ) {

			// Wind from boat data, used only in data mode 0; a TWD of 0 or a TWS of 1000 or more
			// adds no line.
			String degreestring = "";
			String lineCourseText = "";

			// The unit label and the converted speed come from DisplayMapCenterValues2, keyed by
			// windSpeedUnit.
			String vl = DisplayMapCenterValues2.ConvertWindSpeedUnitInt(windSpeedUnit);

			// TWS is truncated to an int before conversion.
			int an = DisplayMapCenterValues2.ConvertWindSpeedInt((int)boatTWS, windSpeedUnit);

			degreestring = DisplayMapCenterValues2.ConvertWindDirectionInt((int)boatTWD, windDirectionUnit);


			// Same direction-unit choice as the grid wind line; other units leave lineCourseText
			// empty, which still adds an empty line.
			if ( windDirectionUnit == 0 ) {
				lineCourseText = context.getString(R.string.map_center_values_wind)+String.format("%3d", an)+vl+" "+degreestring;
			} else if( windDirectionUnit == 1 ) {
				lineCourseText = context.getString(R.string.map_center_values_wind)+String.format("%3d", an)+vl+String.format("%3d", (int)boatTWD)+"\u00B0";
			}

 			// Appends to the box built above, so it follows the position lines.
 			maxTextWidth = Math.max(valuePaint.measureText( lineCourseText ), maxTextWidth);
			textBlock += ""+lineCourseText+"\n";
			lineCount++;

        }

		// Starboard unless tack is 1.
		String tackString = context.getString(R.string.weatherrouting_show_route_starboard);
		if ( tack == 1 ) tackString = context.getString(R.string.weatherrouting_show_route_port);

		// Empty unless the boat is motoring.
		String motorString = "";
		// Starts with a comma so it follows the tack in the SWA line.
		if ( m == 1 ) motorString = ", "+context.getString(R.string.weatherrouting_show_route_under_power);

		// Display BoatSOG / COG, SWA, CS/CD, Distance to the finish
		if ( showCentralValues && boatSOG > 0 ) {

			// The boat lines and the box itself are drawn only when the boat has positive SOG;
			// otherwise the lines built above are not drawn.
			String boatDataText = "SOG/COG : "+String.format("%.1f kts %.0f\u00B0", boatSOG, boatCOG);
			maxTextWidth = Math.max(valuePaint.measureText( boatDataText ), maxTextWidth);
			textBlock += ""+boatDataText+"\n";
			lineCount++;

			// The localized "on" word joins the pattern, so a '%' in it would be read as a format
			// code.
			boatDataText = "SWA: "+String.format("%.0f\u00B0"+context.getString(R.string.weatherrouting_show_route_on)+"%s%s", boatSWA, tackString, motorString);
			maxTextWidth = Math.max(valuePaint.measureText( boatDataText ), maxTextWidth);
			textBlock += ""+boatDataText+"\n";
			lineCount++;

			// A current line only when the current speed is positive.
			if ( currentSpeed > 0) {
				boatDataText = "CS/CD: "+String.format("%.1f kts %.0f\u00B0", currentSpeed, currentDirection);
				maxTextWidth = Math.max(valuePaint.measureText( boatDataText ), maxTextWidth);
				textBlock += ""+boatDataText+"\n";
				lineCount++;
			}

			// Wave data from boat data, only when no wave line was displayed from the grid.
			if ( !hasWaveData ) {

				// Wave height from boat data
				if (boatData.getHtsgw() > 0) {
					// Boat-data wave height, shown only when positive.
					String swellData = context.getString(R.string.map_center_values_wave_combined) + String.format("%.1f m", boatData.getHtsgw());
					maxTextWidth = Math.max(valuePaint.measureText(swellData), maxTextWidth);
					textBlock += "" + swellData + "\n";
					lineCount++;
				}

				// Wave direction and period from boat data
				if ( boatData.getWvper() > 0 || boatData.getWvdir() > 0 ) {
					// Same direction/period layout as the grid wave line.
					String swellData = "";
					if ( boatData.getWvdir() > 0 ) {
						swellData = context.getString(R.string.map_center_values_wave_wind) + String.format("%.0f", boatData.getWvdir()) + "\u00B0";
					}
					if ( boatData.getWvper() > 0 ) {
						if ( boatData.getWvdir() > 0 ) {
							swellData += " / " + String.format("%.0f", boatData.getWvper())+"s";
						} else {
							swellData = context.getString(R.string.map_center_values_wave_wind) + String.format("%.0f", boatData.getWvper()) + "s";
						}
					}
					maxTextWidth = Math.max(valuePaint.measureText(swellData), maxTextWidth);
					textBlock += "" + swellData + "\n";
					lineCount++;
				}

				// Swell direction from boat data
				if ( boatData.getSwdir() > 0 ) {
					// Swell direction, shown only when positive.
					String swellData = context.getString(R.string.map_center_values_wave_swell) + String.format("%.0f", boatData.getSwdir()) + "\u00B0";
					maxTextWidth = Math.max(valuePaint.measureText(swellData), maxTextWidth);
					textBlock += "" + swellData + "\n";
					lineCount++;
				}
			}

			// The crossed-seas note does not depend on hasWaveData.
			if ( boatData.getIsXSea() > 0 ) {
				String swellData = context.getString(R.string.map_center_values_crossed_seas);
				maxTextWidth = Math.max(valuePaint.measureText(swellData), maxTextWidth);
				textBlock += ""+swellData+"\n";
				lineCount++;
			}


			// Distance to finish is always shown once the box is drawn.
			boatDataText = "DTF: "+String.format("%.1f nm", distance_to_finish);
			maxTextWidth = Math.max(valuePaint.measureText( boatDataText ), maxTextWidth);
			textBlock += ""+boatDataText+"\n";
			lineCount++;

			// The sail name is printed as is, on its own line.
			if ( sail_name != null ) {
				maxTextWidth = Math.max(valuePaint.measureText( sail_name ), maxTextWidth);
			 	textBlock += ""+sail_name+"\n";
				lineCount++;
			}

			// Builds the background box from boxX, boxY, maxTextWidth and lineCount.
			Path valuesBoxPath = new Path();
			valuesBoxPath.setFillType( Path.FillType.EVEN_ODD );
			// The top edge sits one line height plus 2 px above the first baseline so the box
			// covers the first line's ascent.
			valuesBoxPath.moveTo( boxX-1, boxY-lineHeight-2 );
			valuesBoxPath.lineTo( boxX+maxTextWidth+1, boxY-lineHeight-2 );
			// The bottom advances lineHeight + 3 per line while the text advances lineHeight + 2,
			// leaving lineCount px of spare room; at lineHeight 34 and 6 lines the box spans 224
			// px for 216 px of text steps.
			valuesBoxPath.lineTo( boxX+maxTextWidth+1, boxY-lineHeight+(lineCount*(lineHeight+3)) );
			valuesBoxPath.lineTo( boxX-1, boxY-lineHeight+(lineCount*(lineHeight+3)) );

			valuesBoxPath.close();
			// Fill, then outline, as for the scale bar.
			canvas.drawPath(valuesBoxPath, this.boxFillPaint);
			canvas.drawPath(valuesBoxPath, this.boxStrokePaint);

			// split drops the trailing empty element, so each line appended with "\n" gives
			// exactly one drawn line.
			String[] tempPrevLineTab = textBlock.split("\n");
			for ( String str : tempPrevLineTab ) {
				canvas.drawText( str, boxX, boxY, valuePaint );
				// Moves the baseline down by lineHeight + 2 for the next line; boxY is reset from
				// the map centre on the next draw.
				boxY = boxY+lineHeight+2;
			}
		}

		// Display course
		if ( currentSpeed> 0 && boatSOG > 0 ) {

			// The label and arrow show the course to waypoint, drawn only when both current speed
			// and SOG are positive.
			double courseToWaypoint  = boatData.getCtw();

			// rewind clears the path but keeps its memory for reuse in the branches below.
			CourseTextPath.rewind( ); // clear path
			CourseTextPath.setFillType( Path.FillType.EVEN_ODD );

			// No decimals, with thousands grouping.
			String cogText = String.format("%1$,.0f", courseToWaypoint)+"°";

			// The arrow is 75 px long from the boat along the bearing. Screen y grows downward,
			// hence y minus 75·cos, so a course of 90 ends at (x+75, y). From 180 on, the text
			// path runs from the tip back to the boat so the label is not drawn upside down.
			if ( courseToWaypoint < 180 ) {
			   	// For courses below 180 the path runs from the boat to the tip; a course of 0 ends
			   	// straight above the boat at (x, y-75).
			   	CourseTextPath.rewind( ); // clear path
				CourseTextPath.moveTo( boatPixel.x, boatPixel.y );
				// The tip is at (x + 75·sin, y − 75·cos); for 90 that is (x+75, y).
				CourseTextPath.lineTo( boatPixel.x+Math.round(75*Math.sin( courseToWaypoint*(Math.PI/180) )), Math.round( boatPixel.y-75*Math.cos( courseToWaypoint*(Math.PI/180) )) );
			   	canvas.drawLine( boatPixel.x, boatPixel.y, boatPixel.x+Math.round(75*Math.sin( courseToWaypoint*(Math.PI/180) )), Math.round( boatPixel.y-75*Math.cos( courseToWaypoint*(Math.PI/180) )), this.courseTextPaint );
				// Text starts 20 px along the path, so it does not cover the boat mark.
				canvas.drawTextOnPath(cogText, CourseTextPath, 20, -0.025F, this.courseTextPaint);
			} else if ( courseToWaypoint >= 180 && courseToWaypoint < 270 ) {
				// For 180 up to 270 the path runs from the tip back to the boat; 180 puts the tip
				// at (x, y+75).
				CourseTextPath.rewind( ); // clear path
				CourseTextPath.moveTo( boatPixel.x+Math.round(75*Math.sin( courseToWaypoint*(Math.PI/180) )), Math.round( boatPixel.y-75*Math.cos( courseToWaypoint*(Math.PI/180) )) );
				CourseTextPath.lineTo( boatPixel.x, boatPixel.y );
				canvas.drawLine( boatPixel.x, boatPixel.y, boatPixel.x+Math.round(75*Math.sin( courseToWaypoint*(Math.PI/180) )), Math.round( boatPixel.y-75*Math.cos( courseToWaypoint*(Math.PI/180) )), this.courseTextPaint );
				// Zero offset because the text now starts at the tip.
				canvas.drawTextOnPath(cogText, CourseTextPath, 0, -0.025F, this.courseTextPaint);
			} else if ( courseToWaypoint >= 270 ) {
				// Same reversed path for 270 and above; a course of 270 puts the tip at (x-75, y).
				CourseTextPath.rewind( ); // clear path
				CourseTextPath.moveTo( boatPixel.x+Math.round(75*Math.sin( courseToWaypoint*(Math.PI/180) )), Math.round( boatPixel.y-75*Math.cos( courseToWaypoint*(Math.PI/180) )) );
				CourseTextPath.lineTo( boatPixel.x, boatPixel.y );
				canvas.drawLine( boatPixel.x, boatPixel.y, boatPixel.x+Math.round(75*Math.sin( courseToWaypoint*(Math.PI/180) )), Math.round( boatPixel.y-75*Math.cos( courseToWaypoint*(Math.PI/180) )), this.courseTextPaint );
				canvas.drawTextOnPath(cogText, CourseTextPath, 0, -0.025F, this.courseTextPaint);
			}

		}

    }

    /**
     * Returns false, so touches are not consumed and reach the map and other overlays.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView){
        // The overlay itself never reacts to touch.
        return false;
    }

  }
