/*
 * Draws an osmdroid map overlay. Near the top left of the map it shows the map-center coordinates
 * and GRIB forecast values interpolated at that point, and near the bottom left it can draw a
 * nautical-mile scale bar. The constructor receives the weather, wave and current arrays with
 * their three interleaved longitude/latitude grids, reads display preferences and builds the
 * paints. On each frame draw re-reads some preferences and finds the four grid points around the
 * center in each grid. It blends their values first along longitude and then along latitude. When
 * no GRIB current exists it asks a tide-driven current atlas through getCurrent, and after drawing
 * the values block it disables the MapCenterCurrentValueOverlay taken from the map's overlay list.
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtarel.current_atlas.CurrentPoint;
import com.valtarel.current_atlas.CurrentsOverlay;
import com.valtarel.tide.Tide;
import com.valtarel.vr.Interpol;

import org.apache.log4j.Logger;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * All data arrays, flags and per-frame results are public fields, so any holder of the overlay can
 * change them between draws. On every call, draw overwrites the center position, text block, line
 * count and widths before using them.
 */
@SuppressLint("SimpleDateFormat")
public class DisplayMapCenterValues extends Overlay {

    public static final String TAG = "DisplayMapCenterValues";
    /**
     * Out-of-range array errors caught in the constructor and in draw go both to the Android log
     * under TAG and to this log4j logger.
     */
    public Logger logger = Logger.getLogger(DisplayMapCenterValues.class);
    /**
     * Default preferences of the context. Most flags are read once in the constructor, but draw
     * reads satellite_view, the unit keys, current_atlas_loaded and show_grib_download_button
     * again, so changes to those take effect on the next frame.
     */
    public SharedPreferences sharedPreferences;

    /**
     * valuePaint draws the center-value lines at title size, scaleTextPaint draws the scale bar
     * ticks and label, box fills the translucent rounded backgrounds and boxborder outlines them.
     * textPaint and linePaint get the same light or dark colour scheme.
     */
    public Paint valuePaint, scaleTextPaint, box, boxborder, textPaint, linePaint;

    /**
     * One path object serves both the scale-bar box and the values box; each use rewinds it first,
     * so no outline carries over from the previous shape.
     */
    public Path boxPath;
    /**
     * Looked up by id in the activity passed to the constructor. The two bottom-info views are
     * refreshed in draw when showBottomInfo is set, and coordinatesTextView receives the values
     * text in brinotor mode instead of the canvas.
     */
    public TextView runDateInBottomInfo, gribFileNameBottomInfo, coordinatesTextView;
    /**
     * The map-center target image, tinted white over satellite imagery and black otherwise on
     * every draw.
     */
    public ImageView center;

    /**
     * Raw pixel offsets, not scaled by density: boxMarginX insets the values text from the map's
     * left edge, and scaleBarOffsetX insets the scale box.
     */
    public int boxMarginX = 10, scaleBarOffsetX = 45;

    /**
     * compactInfoHeight and defaultInfoHeight are in dp and are multiplied by density into
     * infoHeight on each draw. Because both are 45, the values block starts at the same height in
     * either display mode. scaleBarBottomMargin is in raw pixels.
     */
    public int compactInfoHeight = 45, defaultInfoHeight = 45, scaleBarBottomMargin = 88, infoHeight = 45;

    /**
     * Projection captured at the start of each draw and used to convert the map center to pixels.
     */
    public Projection pj;
    /**
     * Reset to 10 before being scaled by density on every draw, so repeated frames do not multiply
     * it again; for density 2 the ticks are 20 px tall.
     */
    public float tickLength;
    /**
     * Left x and baseline y of the first values line. textTop is advanced by one line height per
     * drawn line and is recomputed at the next draw.
     */
    public int textLeft = 0, textTop = 0;

    /**
     * Selected forecast time in milliseconds, passed to getCurrent as the moment for atlas current
     * lookups.
     */
    public long startTime;
    public Context context;
    /**
     * Drawing of the scale and values happens only while this is true and countGribData is above
     * 2; disableDrawing and enableDrawing toggle it.
     */
    public boolean drawable = true;
    /**
     * Must be true, together with the center lying strictly inside the grid bounds, for the GRIB
     * values and the download button to appear.
     */
    public boolean showGribValues = true;

    /**
     * Width in pixels of the widest values line measured with valuePaint; it sets the right edge
     * of the values box.
     */
    public float maxTextWidth;

    /**
     * Recomputed on every draw from the map center. centerLon1 may afterwards be shifted by +360
     * to match a 0–360° grid, so it is not always the raw map longitude.
     */
    public GeoPoint mapCenter1;
    public float centerLat1, centerLon1;
    public Point mapCenterPixels;
    /**
     * Pixel position of the map center returned by the projection; the map edges and scale
     * position are derived from it.
     */
    public int centerX1, centerY1;

    /**
     * Shown in the bottom info with everything up to the last slash removed.
     */
    public String gribFileName;
    /**
     * Copies of the incoming grids, interleaved per point as longitude then latitude, so point k
     * sits at index 2k and 2k+1. The searches in draw read longitudes from these copies and
     * latitudes from the GridLatLonA arrays.
     */
    public double[] gridLatLon;
    public double[] gridLatLon2;
    public double[] gridLatLon3;
    /**
     * Indexed per grid point, that is interleaved grid index divided by 2. The code treats speed
     * as m/s (it converts with 3600/1852) and direction as radians (it uses sin and cos, and the
     * VR branch multiplies by 180/π).
     */
    public double[] windSpeed;
    public double[] windDirection;
    /**
     * Values aligned with grid 1. swellHeight, swellDirection, waveDirection and wavePeriod are
     * read through grid 2 indices, and currentU and currentV through grid 3 indices.
     */
    public float[] gustSpeed;
    public float[] pressure;
    public float[] precipitation;
    public float[] cloudCover;
    public float[] temperature;
    public float[] CAPE;
    public float[] HGT500;
    public float[] DSWRF;
    public float[] swellHeight, swellDirection, waveDirection, wavePeriod;
    public float[] currentU, currentV;

    // Grid sizes; the X value is the number of points in one grid row
    public int nativeResGribGrid1X, nativeResGribGrid1Y;
    public int nativeResGribGrid2X, nativeResGribGrid2Y;
    public int nativeResGribGrid3X, nativeResGribGrid3Y;
    /**
     * Taken from the constructor's nativeResGrib argument; a value of 1 selects compactInfoHeight
     * for the values block.
     */
    public int gribDisplayMode;
    /**
     * The scale bar and center values are drawn only when this count is above 2.
     */
    public int countGribData;
    /**
     * Appended after the run-time label in the bottom info.
     */
    public String runDate;
    /**
     * Text sizes in pixels chosen in the constructor from the font_size_int preference and the
     * screen density.
     */
    public int defaultTextSize, titleTextSize;
    public int fontSizeInt;
    /**
     * Shown when the center is inside the grid and hidden when it is outside.
     */
    public FloatingActionButton gribDownloadButton;

    /**
     * Fetched from the map's overlay list immediately before each atlas lookup; getCurrent
     * dereferences it, so it must be set before getCurrent runs.
     */
    public CurrentsOverlay currentsOverlay;
    public MapCenterCurrentValueOverlay mapCenterCurrentValueOverlay;
    /**
     * Number of lines in strUnitBlock. It starts at 2 for latitude and longitude and grows by one
     * per value line, and it sets the box height and the brinotor text-view height.
     */
    public int lineCount;

    /**
     * Tide reference of the last atlas matched in getCurrent; "high_tide" (any case) selects
     * high-tide timing and anything else low-tide timing.
     */
    public String atlasTideRef;

    /**
     * Read from preferences in the constructor; showCurrentAtlases and UnitCoordinates can be
     * refreshed later through their setters.
     */
    public boolean vrMode, showCentralValues, showBottomInfo, showCurrentAtlases, useGribCurrents, showMapScale;
    /**
     * "dd" selects decimal degrees and "dms" degrees-minutes-seconds; any other value, including
     * the default "ddm", uses the degrees and minutes form.
     */
    public String UnitCoordinates;

    /**
     * lineText is scratch space for one formatted line. strUnitBlock accumulates all lines, each
     * ending in "\n", and is later split for canvas drawing or trimmed for the text view.
     */
    public String lineText;
    public String strUnitBlock;
    /**
     * Screen density factor that converts dp values to pixels.
     */
    public float density;

    /**
     * The grid arrays exactly as passed in. draw reads grid bounds and latitudes from these rather
     * than from the gridLatLon copies.
     */
    public double[] GridLatLonA0;
    public double[] GridLatLonA1;
    public double[] GridLatLonA2;
    /**
     * Map corners at pixel (0,0) and at (width-1, height-1), used to measure the visible latitude
     * span for the scale.
     */
    public GeoPoint topLeftPoint;
    public GeoPoint bottomRightPoint;
    public boolean showSatelliteView;
    /**
     * Draw counters and timestamps used only to build the debug log message at the end of the
     * values block.
     */
    public long firstTimeOfInitializeValues = 0;
    public long timeOfLastInitializeValues = 0;
    public int countInitializeValues = 0;
    /**
     * When true, draw logs each call and the timing of each values block.
     */
    public boolean debugLog = false;
    public boolean brinotorMode;
    /**
     * When true, the unrounded knot value of the interpolated wind is logged on each draw.
     */
    public boolean debugWind = false;
    // Number of text lines kept free below the map scale box
    public int scaleBoxLines = 2;



    /**
     * Keeps the data arrays as given, reads display preferences, sizes text from the font
     * preference, builds the paints for the current map style and copies the three grids. The
     * activity must already hold the bottom-info, coordinates and center-target views, since draw
     * uses them without null checks.
     */
    public DisplayMapCenterValues(Context context,
                                  long selectedTime,
                                  int nativeResGrib1X,
                                  int nativeResGrib1Y,
                                  int nativeResGrib2X,
                                  int nativeResGrib2Y,
                                  int nativeResGrib3X,
                                  int nativeResGrib3Y,
                                  double[] wd,
                                  double[] ws,
                                  float[] wg,
                                  float[] press,
                                  float[] pre,
                                  float[] cld,
                                  float[] temp,
                                  float[] cape,
                                  float[] hgt500,
                                  float[] DSWRF,
                                  float[] swHeight,
                                  float[] swDirection,
                                  float[] waDirection,
                                  float[] waPeriod,
                                  float[] cU,
                                  float[] cV,
                                  double[] GridLatLon_a0,
                                  double[] GridLatLon_a1,
                                  double[] GridLatLon_a2,
                                  int countGribData,
                                  int usefulData,
                                  int nativeResGrib,
                                  String mLR,
                                  String gribFileName,
                                  FloatingActionButton gbbt,
                                  Activity mActivity
    ){
        super(context);
        this.context = context;
        this.startTime = selectedTime;
        this.GridLatLonA0 = GridLatLon_a0;
        this.GridLatLonA1 = GridLatLon_a1;
        this.GridLatLonA2 = GridLatLon_a2;
        this.windSpeed  =  ws;
        this.windDirection=  wd;
        this.gustSpeed  =  wg;
        this.pressure  =  press;
        this.precipitation=  pre;
        this.cloudCover =  cld;
        this.temperature=  temp;
        this.CAPE  =  cape;
        this.HGT500 = hgt500;
        this.DSWRF  =  DSWRF;
        this.swellHeight     =  swHeight;
        this.swellDirection   = swDirection;
        this.waveDirection=  waDirection;
        this.wavePeriod     =  waPeriod;
        this.currentU       =  cU;
        this.currentV       =  cV;
        this.countGribData= countGribData;
        this.nativeResGribGrid1X =  nativeResGrib1X;
        this.nativeResGribGrid1Y =  nativeResGrib1Y;
        this.nativeResGribGrid2X =  nativeResGrib2X;
        this.nativeResGribGrid2Y =  nativeResGrib2Y;
        this.nativeResGribGrid3X =  nativeResGrib3X;
        this.nativeResGribGrid3Y =  nativeResGrib3Y;
        this.gribDisplayMode =  nativeResGrib;
        this.runDate = mLR;
        this.gribFileName =  gribFileName;
        this.gribDownloadButton =  gbbt;
        // Defaults: central values and bottom info on, map scale and satellite view off,
        // coordinates "ddm", current atlases shown, GRIB currents off, VR and brinotor modes off.
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        showCentralValues = sharedPreferences.getBoolean("display_central_values", true);
        showMapScale = sharedPreferences.getBoolean("map_scale", false);
        showBottomInfo = sharedPreferences.getBoolean("display_bottom_info", true);
        showSatelliteView = sharedPreferences.getBoolean("satellite_view", false);
        UnitCoordinates = sharedPreferences.getString("unit_coordinates", "ddm");
        showCurrentAtlases = sharedPreferences.getBoolean("show_current_atlases", true);
        useGribCurrents = sharedPreferences.getBoolean("currentGrib", false);
        vrMode = sharedPreferences.getBoolean("is_vr", false);
		brinotorMode = sharedPreferences.getBoolean("is_brinotor", false);
        this.drawable = true;

		// These views belong to the activity layout, so this overlay changes them directly during
		// draw.
		gribFileNameBottomInfo = (TextView) mActivity.findViewById(R.id.textViewBottomInfoGrib);
        runDateInBottomInfo = (TextView) mActivity.findViewById(R.id.textViewBottomInfoDate);
        coordinatesTextView = (TextView)  mActivity.findViewById(R.id.textViewCoordinates);

        // Pixels per dp. For example, with density 2.0 the default font gives 14×2 = 28 px text
        // and 17×2 = 34 px titles.
        density = context.getResources().getDisplayMetrics().density;
        // "0" selects small text (10/12 dp), "2" large text (18/21 dp), and any other number the
        // 14/17 dp default. A non-numeric string makes parseInt throw NumberFormatException.
        this.fontSizeInt = Integer.parseInt(sharedPreferences.getString("font_size_int","1"));
        defaultTextSize = (int) (14 * density);
        titleTextSize = (int) (17 * density);
        if(this.fontSizeInt ==0) {
            defaultTextSize = (int) (10 * density);
            titleTextSize = (int) (12 * density);
        }
        else if(this.fontSizeInt ==2) {
            defaultTextSize = (int) (18 * density);
            titleTextSize = (int) (21 * density);
        }

        // Stroke paint with a 2 px line, white over satellite imagery and dark gray otherwise.
        linePaint = new Paint();
        linePaint.getStyle();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        linePaint.setAntiAlias(true);
        if (showSatelliteView) {
            linePaint.setColor(Color.rgb(255,255,255));  //white
        } else {
            linePaint.setColor(Color.rgb(26,26,26));// Gray
        }

        // Center target view, tinted again on each draw to follow the satellite setting.
        center = (ImageView)mActivity.findViewById(R.id.center_target);
        // Filled text paint at the default size, sharing the white or black ink rule with the
        // scale paint.
        textPaint = new Paint();
        textPaint.getStyle();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(1);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(defaultTextSize);
        if (showSatelliteView) {
            textPaint.setColor(Color.rgb(255,255,255)); // ink = white
        } else {
            textPaint.setColor(Color.rgb(0,0,0)); // ink : black
        }

        // Draws both the scale tick lines and the scale label, which is why draw switches its
        // stroke width between 2 and 1.
        scaleTextPaint = new Paint();
        scaleTextPaint.getStyle();
        scaleTextPaint.setStyle(Paint.Style.FILL);
        scaleTextPaint.setStrokeWidth(2);
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setTextSize(defaultTextSize);
        if (showSatelliteView) {
            scaleTextPaint.setColor(Color.rgb(255,255,255)); // ink = white
        } else {
            scaleTextPaint.setColor(Color.rgb(0,0,0)); // ink : black
        }

        // Values are drawn at titleTextSize, larger than the scale label, with white ink on
        // satellite imagery and dark gray otherwise.
        valuePaint = new Paint();
        valuePaint .getStyle();
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setStrokeWidth(2);
        valuePaint.setAntiAlias(true);
        valuePaint.setTextSize(titleTextSize);
        if (showSatelliteView) {
            valuePaint.setColor(Color.rgb(255,255,255)); // ink : white
        } else {
            valuePaint.setColor(Color.rgb(26,26,26)); // ink : gray
        }

        // Filled background with rounded corners: CornerPathEffect(8) rounds every path corner
        // with an 8 px radius, so the rectangular paths drawn later appear as rounded boxes.
        this.box = new Paint();
        this.box .getStyle();
        this.box.setStyle(Paint.Style.FILL_AND_STROKE);
        this.box.setStrokeWidth(2);
        this.box.setAntiAlias(true);
        this.box.setStrokeJoin(Paint.Join.ROUND);
        this.box.setStrokeCap(Paint.Cap.ROUND);
        this.box.setPathEffect(new CornerPathEffect(8));
        if (!showSatelliteView)
            this.box.setColor(Color.rgb(255,255,255)); // White
        else
            this.box.setColor(Color.rgb(0,0,0)); // Black

        // setColor resets the alpha to the colour's own, which is 255 for Color.rgb, so the alpha
        // of 200 out of 255 must be applied after the colour to keep the box translucent.
        this.box.setAlpha(200);

        // Thin 1 px outline with the same rounding as the fill, in the ink colour opposite to the
        // box fill.
        boxborder = new Paint();
        boxborder.getStyle();
        boxborder.setStyle(Paint.Style.STROKE);
        boxborder.setStrokeWidth(1);
        boxborder.setAntiAlias(true);
        boxborder.setStrokeJoin(Paint.Join.ROUND);
        boxborder.setStrokeCap(Paint.Cap.ROUND);
        boxborder.setPathEffect(new CornerPathEffect(8));

        if (showSatelliteView) {
            boxborder.setColor(Color.rgb(255,255,255));  // White
        } else {
            boxborder.setColor(Color.rgb(0,0,0));  // Black
        }

        boxPath = new Path();

        // Each grid is copied only when it has points. A grid of X by Y points needs X*2*Y
        // doubles, for example 3 by 2 points gives 12 values.
        int flag = nativeResGrib1X*nativeResGrib1Y;
        // One try block covers all three copies, so a source array shorter than X*2*Y stops the
        // copy in progress and skips the later grids, leaving their fields null.
        try{
            if(flag>0){
                int flag_length=nativeResGrib1X*2*nativeResGrib1Y;// 2 =  lat + lon
                this.gridLatLon = new double[flag_length];
                for (int unit=0;unit<=flag_length-1;unit++)
                    this.gridLatLon[unit]=GridLatLon_a0[unit];
            }

            if(nativeResGrib2X * nativeResGrib2Y>0){
                int flag_length=nativeResGrib2X*2*nativeResGrib2Y;// 2 =  lat + lon
                this.gridLatLon2 = new double[flag_length];
                for (int unit=0;unit<=flag_length-1;unit++)
                    this.gridLatLon2[unit]=GridLatLon_a1[unit];
            }
            if(nativeResGrib3X>0 && nativeResGrib3Y>0){
                int flag_length=2*nativeResGrib3X*nativeResGrib3Y;// 2 =  lat + lon
                this.gridLatLon3 = new double[flag_length];
                for (int unit=0;unit<=flag_length-1;unit++)
                    this.gridLatLon3[unit]=GridLatLon_a2[unit];
            }
        }catch (ArrayIndexOutOfBoundsException ex){
            Log.e(TAG, ""+ex.getMessage());
            logger.error(""+ex.getMessage());
        }
    }

    /**
     * Returns the atlas current {first, second component} at a position and time, or {0, 0} when
     * the point lies in no atlas. The pair is later passed to CurrentPoint for knots and degrees.
     */
    private double[] getCurrent(double lat, double lon, long time){
        double[] current = {0, 0};
        // An id above 0 means an atlas covers the position, and isCurrentPoint then confirms the
        // exact point before any tide work is done.
        int fileNameAtlasId = currentsOverlay.getDB_Current_atlas().getAtlasIdForCurrentPoint(lat, lon);
        if (fileNameAtlasId > 0) {
            boolean  flag = currentsOverlay.getDB_Current_atlas().isCurrentPoint(lat, lon, fileNameAtlasId);
            if (flag) {
                atlasTideRef = currentsOverlay.getDB_Current_atlas().getAtlasTideRef(fileNameAtlasId);
                int tideId = currentsOverlay.getDB_Current_atlas().getAtlasRefHarborId(fileNameAtlasId);
                // The tide helper must be initialised with the atlas's reference harbor before the
                // closest-tide search, because that search uses whatever harbor was initialised
                // last.
                Tide.init_calHeight(currentsOverlay.getDB_Tide(), tideId);
                long timeHT;
                // Reference tide searched from 12 hours before the selected time
                if (atlasTideRef.equalsIgnoreCase("high_tide")) {
                    // 12 * 3600 * 1000 = 43,200,000 ms, so the closest-tide search starts 12 hours
                    // before the selected time and finds the reference tide for the half-day
                    // around it.
                    timeHT = Tide.calClosestHighTide(time - 12 * 3600 * 1000, true);
                } else {
                    timeHT = Tide.calClosestLowTide(time - 12 * 3600 * 1000, true);
                }
                // The helper is initialised again with id 0 before the coefficient is read, so the
                // coefficient comes from that setting and not from the atlas harbor.
                Tide.init_calHeight(currentsOverlay.getDB_Tide(), 0);
                int coeffHT = Tide.calClosestHighTideCoeff(time);
                // The atlas current depends on the tide coefficient and on the time of the
                // reference high or low tide found above.
                current = currentsOverlay.getDB_Current_atlas().getCurrentPoint(lat, lon, fileNameAtlasId, coeffHT, timeHT);
            }
        }

        return current;
    }
    /**
     * While disabled, draw still updates colours and the projection but skips the scale bar and
     * center values.
     */
    public void disableDrawing() {
        drawable   =  false;
    }

    public void enableDrawing() {
        drawable   = true;
    }

    /**
     * Re-reads the atlas preference so a change takes effect without building a new overlay.
     */
    public void setShowCurrentAtlases() {
        showCurrentAtlases = sharedPreferences.getBoolean("show_current_atlases", true);
    }
    /**
     * Re-reads the coordinate format preference used for the latitude and longitude lines.
     */
    public void setUnitCoordinates() {
        UnitCoordinates = sharedPreferences.getString("unit_coordinates", "ddm");
    }
    /**
     * Draws the scale bar and center-values block on each non-shadow pass, provided at least three
     * GRIB data sets are loaded and drawing is enabled. Array index errors inside are logged and
     * end the frame's drawing early.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // osmdroid may call draw for a shadow pass as well; nothing is drawn there, so each
        // element is painted once.
        if (shadow) {
            return;
        }
        // The satellite preference is re-read on every frame, so the colours follow a style change
        // even though the constructor only used the value at creation time.
        if (sharedPreferences.getBoolean("satellite_view", false)) {
            linePaint.setColor(Color.rgb(255,255,255));  //white
            textPaint.setColor(Color.rgb(255,255,255)); // ink = white
            scaleTextPaint.setColor(Color.rgb(255,255,255)); // ink = white
            valuePaint.setColor(Color.rgb(255,255,255)); // ink = white
            boxborder.setColor(Color.rgb(255,255,255)); // ink = white
            this.box.setColor(Color.rgb(0,0,0)); // Black
            center.setColorFilter(Color.WHITE);
        } else {
            linePaint.setColor(Color.rgb(26,26,26));// Gray
            textPaint.setColor(Color.rgb(0,0,0)); // ink : black
            scaleTextPaint.setColor(Color.rgb(0,0,0)); // ink : black
            valuePaint.setColor(Color.rgb(26,26,26)); // ink : gray
            boxborder.setColor(Color.rgb(0,0,0)); // ink : black
            this.box.setColor(Color.rgb(255,255,255)); // White
            center.setColorFilter(Color.BLACK);
        }
        // Reapplied because the setColor calls above reset the box alpha to fully opaque.
        this.box.setAlpha(200);

        if (debugLog) Log.v(TAG, "DisplayMapCenterValues drawing");

        // Each frame gets a fresh projection because the map may have been panned or zoomed since
        // the last draw.
        pj = mapView.getProjection();

        // Everything below runs only with more than two GRIB data sets and drawing enabled;
        // otherwise only colours and the projection are updated.
        if(countGribData>2 && drawable){
            try{
                this.tickLength = 10;
                tickLength= (this.tickLength* density);
                mapCenter1 = (GeoPoint) mapView.getMapCenter();
                // E6 values are integer microdegrees, so dividing by 1E6 gives degrees; for
                // example, 47500000 becomes 47.5.
                centerLat1 = mapCenter1.getLatitudeE6()/1E6f;
                centerLon1 = mapCenter1.getLongitudeE6()/1E6f;
                // The map edges are derived from this pixel point: half the view width and height
                // on either side of the center.
                mapCenterPixels = pj.toPixels(mapCenter1, null);
                centerX1 = mapCenterPixels.x;
                centerY1 = mapCenterPixels.y;
                // Left and top edges of the visible map in the same pixel space that toPixels
                // returns, used to anchor the values block.
                int mapLeft = centerX1 -  mapView.getWidth()/2;
                int mapTop = centerY1 - mapView.getHeight()/2;

                // Left and bottom edges of the visible map, used to place the scale box above the
                // bottom margin.
                int scaleLeft = (centerX1 -  mapView.getWidth()/2);
                int scaleBottom = centerY1 + mapView.getHeight()/2;

                if(showBottomInfo) {
                    String strRunDate = context.getString(R.string.map_center_values_run_time) + runDate;
                    runDateInBottomInfo.setText(strRunDate);
                    // The regex removes everything up to the last slash, so a path such as
                    // "/data/gribs/forecast.grb" is shown as "forecast.grb".
                    String strGribFileName = context.getString(R.string.map_center_values_grib_file_name) + gribFileName.replaceAll(".*\\/", "");
                    gribFileNameBottomInfo.setText(strGribFileName);
                }

                // The scale step is chosen from the visible latitude span, and the bar length is
                // the on-screen height of that many degrees of latitude at the map center.
                if (showMapScale) {
                    topLeftPoint = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
                    bottomRightPoint = (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth() - 1, mapView.getHeight() - 1);
                    // Latitude span of the screen in microdegrees; it is made absolute and
                    // converted to degrees in each step test.
                    int latSpanE6 = topLeftPoint.getLatitudeE6() - bottomRightPoint.getLatitudeE6();
                    float stepLatOrLongDegreeIncrement;
                    // Step sizes in degrees. For example, a span of 0.3° (18′) fails the tests
                    // below 10/60 but passes 25/60, giving a step of 100/6000 = 1/60° (one arc
                    // minute).
                    if (Math.abs(latSpanE6) / 1E6f < 2.0 / 600) {
                        stepLatOrLongDegreeIncrement = 1f / 6000;
                    } else if (Math.abs(latSpanE6) / 1E6f < 1f / 60) {
                        stepLatOrLongDegreeIncrement = 5f / 6000;
                    } else if (Math.abs(latSpanE6) / 1E6f < 2f / 60) {
                        stepLatOrLongDegreeIncrement = 10f / 6000;
                    } else if (Math.abs(latSpanE6) / 1E6f < 10f / 60) {
                        stepLatOrLongDegreeIncrement = 50f / 6000;
                    } else if (Math.abs(latSpanE6) / 1E6f < 25f / 60) {
                        stepLatOrLongDegreeIncrement = 100f / 6000;
                    } else if (Math.abs(latSpanE6) / 1E6f < 250f / 60) {
                        stepLatOrLongDegreeIncrement = 10f / 60;
                    } else if (Math.abs(latSpanE6) / 1E6f < 2500f / 60) {
                        stepLatOrLongDegreeIncrement = 100f / 60;
                    } else {
                        stepLatOrLongDegreeIncrement = 1000f / 60;
                    }

                    // A point one step north of the center is projected to pixels; its vertical
                    // distance from the center row becomes the bar length.
                    float latOneStepNorth = (centerLat1 + stepLatOrLongDegreeIncrement);
                    GeoPoint point1 = new GeoPoint(latOneStepNorth, centerLon1);
                    Point kp = mapView.getProjection().toPixels(point1, null);

                    // The bar is drawn only when the screen spans more than 5/60° (5 arc minutes)
                    // of latitude.
                    if (Math.abs(latSpanE6) / 1E6f > 5f / 60) {
                        // Since one arc minute of latitude is one nautical mile, multiplying the
                        // step in degrees by 60 gives the label. A 1/60° step reads "1 NM", and a
                        // 50/6000° step gives 0.5 and reads "0.5 NM" through the one-decimal
                        // format.
                        float fLg = (stepLatOrLongDegreeIncrement * 60);
                        String strLength = String.format("%,.0f", fLg) + " NM";
                        if (fLg < 0.1) {
                            strLength = String.format("%,.2f", fLg) + " NM";
                        } else if (fLg < 1) {
                            strLength = String.format("%,.1f", fLg) + " NM";
                        }

                        // The box bottom sits above scaleBoxLines text lines, 5 px of spacing and
                        // the bottom margin. For example, with 28 px text, a 1000 px bottom and
                        // the default values: 1000 - 2*30 - 5 - 88 = 847.
                        float rectLeft = scaleLeft + scaleBarOffsetX;
                        float rectBottom = scaleBottom - scaleBoxLines * (defaultTextSize + 2) - 5 - scaleBarBottomMargin;
                        // rectWidth holds the box's right edge x, not a width: the left edge plus
                        // the bar length, a 5 px gap, the measured label width and 4 px padding.
                        float rectWidth = rectLeft + Math.abs(centerY1 - kp.y) + 5 + scaleTextPaint.measureText(strLength) + 4;

                        // The box path is rebuilt from scratch; its top is one text height plus 2
                        // px above rectBottom and its bottom 3 px below it.
                        boxPath.rewind();
                        boxPath.setFillType(Path.FillType.EVEN_ODD);
                        boxPath.moveTo(rectLeft - 1, rectBottom - defaultTextSize - 2);
                        boxPath.lineTo(rectWidth + 1, rectBottom - defaultTextSize - 2);
                        boxPath.lineTo(rectWidth + 1, rectBottom + 3);
                        boxPath.lineTo(rectLeft - 1, rectBottom + 3);
                        boxPath.close(); // this will auto-complete for us
                        // The translucent fill is drawn before the outline so the outline stays
                        // visible on top.
                        canvas.drawPath(boxPath, box);
                        canvas.drawPath(boxPath, boxborder);

                        // The bar is a horizontal line at half tick height with full ticks at both
                        // ends and a half-height tick in the middle, all offset 2 px inside the
                        // box.
                        scaleTextPaint.setStrokeWidth(2);
                        canvas.drawLine(rectLeft + 2, rectBottom - tickLength / 2, rectLeft + 2 + Math.abs(centerY1 - kp.y), rectBottom - tickLength / 2, scaleTextPaint);
                        canvas.drawLine(rectLeft + 2, rectBottom, rectLeft + 2, rectBottom - tickLength, scaleTextPaint);
                        canvas.drawLine(rectLeft + 2 + Math.abs(centerY1 - kp.y), rectBottom, rectLeft + 2 + Math.abs(centerY1 - kp.y), rectBottom - tickLength, scaleTextPaint);
                        canvas.drawLine(rectLeft + 2 + Math.abs(centerY1 - kp.y) / 2, rectBottom - tickLength / 4, rectLeft + 2 + Math.abs(centerY1 - kp.y) / 2, rectBottom - tickLength * 3 / 4, scaleTextPaint);
                        // The stroke is reset to 1 before the label, whose baseline is rectBottom
                        // and whose x is 5 px after the bar's end.
                        scaleTextPaint.setStrokeWidth(1);
                        canvas.drawText(strLength, rectLeft + 2 + Math.abs(centerY1 - kp.y) + 5, rectBottom, scaleTextPaint);
                    }
                }

                // Builds the values text line by line into strUnitBlock while tracking the widest
                // line and the line count, then draws it as one boxed block or puts it in the text
                // view.
                if(showCentralValues){
                    if(gribDisplayMode==1){
                        // With density 2 this is 45*2 = 90 px, so the first baseline sits 90 px
                        // below the map's top edge.
                        infoHeight= (int) (compactInfoHeight * density);
                    }else{
                        infoHeight= (int) (defaultInfoHeight * density);
                    }
                    textLeft = boxMarginX + mapLeft ;
                    textTop =  (infoHeight + mapTop);
                    // The latitude and longitude lines below are always present, so counting
                    // starts at 2.
                    lineCount = 2;
                    maxTextWidth   = 0;

                    // The degrees-minutes form is built first and replaced when UnitCoordinates
                    // asks for "dd" or "dms".
                    lineText = "Lat :  "+ GeoMath.convertLatitudeDectoDegMin(centerLat1);
                    if(UnitCoordinates.equals("dd"))
                        lineText = "Lat :  " + GeoMath.convertLatitudeDectoDec(centerLat1);
                    else if(UnitCoordinates.equals("dms")){
                        lineText = "Lat :  " + GeoMath.convertLatitudeDectoDegMinSec(centerLat1);
                    }
                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                    strUnitBlock = lineText+"\n";

                    lineText="Lon: "+ GeoMath.convertLongitudeDectoDegMin(centerLon1);
                    if(UnitCoordinates.equals("dd"))
                        lineText="Lon :  "+ GeoMath.convertLongitudeDectoDec(centerLon1);
                    else if(UnitCoordinates.equals("dms")){
                        lineText="Lon :  "+ GeoMath.convertLongitudeDectoDegMinSec(centerLon1);
                    }
                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                    strUnitBlock = strUnitBlock + lineText + "\n";

                    // Bounds of the first available grid
                    double LatGribMin, LatGribMax, LonGribLeft, LonGribRight;
                    // True when the grid's first latitude is not above its last, meaning rows run
                    // south to north; the grid 1 search below uses this to choose its loop
                    // condition.
                    boolean latIncreasing;

                    // Bounds come from the first non-empty grid: element 0 is the first longitude,
                    // element 1 the first latitude, and the last two elements hold the last
                    // point's longitude and latitude.
                    if(nativeResGribGrid1X*nativeResGribGrid1Y>0){
                        double LatGribTop = GridLatLonA0[1];
                        double LatGribBottom = GridLatLonA0[nativeResGribGrid1X * 2 * nativeResGribGrid1Y - 1];
                        LonGribLeft  = GridLatLonA0[0];
                        LonGribRight = GridLatLonA0[nativeResGribGrid1X * 2 * nativeResGribGrid1Y-2];
                        LatGribMin = Math.min(LatGribTop, LatGribBottom);
                        LatGribMax = Math.max(LatGribTop, LatGribBottom);
                        latIncreasing = !(LatGribTop>LatGribBottom);
                        // A grid stored in 0–360° longitudes starts at or above 0 and reaches at
                        // least 180, so a negative center longitude is shifted to match; for
                        // example, -10 becomes 350.
                        if(LonGribLeft>=0 && LonGribRight>=180){
                            if(centerLon1<0) centerLon1 +=360;
                        }
                    } else if(nativeResGribGrid2X*nativeResGribGrid2Y>0){
                        double LatGribTop = GridLatLonA1[1];
                        double LatGribBottom = GridLatLonA1[nativeResGribGrid2X * 2 * nativeResGribGrid2Y - 1];
                        LonGribLeft  = GridLatLonA1[0];
                        LonGribRight = GridLatLonA1[nativeResGribGrid2X * 2 * nativeResGribGrid2Y-2];
                        LatGribMin = Math.min(LatGribTop, LatGribBottom);
                        LatGribMax = Math.max(LatGribTop, LatGribBottom);
                        latIncreasing = !(LatGribTop>LatGribBottom);
                        if(LonGribLeft>=0 && LonGribRight>=180){
                            if(centerLon1<0) centerLon1 +=360;
                        }
                    } else if(nativeResGribGrid3X*nativeResGribGrid3Y>0){
                        double LatGribTop = GridLatLonA2[1];
                        double LatGribBottom = GridLatLonA2[nativeResGribGrid3X * 2 * nativeResGribGrid3Y - 1];
                        LonGribLeft  = GridLatLonA2[0];
                        LonGribRight = GridLatLonA2[nativeResGribGrid3X * 2 * nativeResGribGrid3Y-2];
                        LatGribMin = Math.min(LatGribTop, LatGribBottom);
                        LatGribMax = Math.max(LatGribTop, LatGribBottom);
                        latIncreasing = !(LatGribTop>LatGribBottom);
                        if(LonGribLeft>=0 && LonGribRight>=180){
                            if(centerLon1<0) centerLon1 +=360;
                        }
                    } else {
                        // With no grid, both latitude bounds are 0, so the strict test below
                        // cannot pass: no GRIB values are shown and the download button is hidden.
                        LonGribRight = 0.0d;
                        LonGribLeft = 0.0d;
                        LatGribMin = 0.0d;
                        LatGribMax = 0.0d;
                        latIncreasing = true;
                    }

                    // All bounds are strict, so a center exactly on a grid edge counts as outside.
                    if (centerLat1 > LatGribMin && centerLat1 < LatGribMax && centerLon1 > LonGribLeft && centerLon1 < LonGribRight && showGribValues) {
                        // Compute the points of the Grib grid around the map center
                        int point_lat_long_index0;
                        int point_lat_long_index1;
                        int point_lat_long_index2;
                        int point_lat_long_index3;
                        double weightLong;
                        double weightLong2;

                        // The search walks points in stored order until it reaches the first point
                        // whose longitude is at or past the center and whose latitude is at or
                        // past it in the row direction. For example, in a 3 by 3 grid with
                        // longitudes and latitudes 0, 1, 2 and the center at (1.5, 1.5), it stops
                        // at point 8, pointer 16.
                        if (nativeResGribGrid1Y * nativeResGribGrid1X > 0) {
                            int gridSize = nativeResGribGrid1Y * 2 * nativeResGribGrid1X;
                            // The pointer starts at -2 so that if element 0 already satisfies the
                            // stop condition the loop never advances, and the result is clamped to
                            // 0 below.
                            int gridPointer = -2;
                            if (latIncreasing) {
                                double grid_lon = gridLatLon[0];
                                double grid_lat = GridLatLonA0[1];
                                while (grid_lon < centerLon1 || grid_lat < centerLat1) {
                                    gridPointer = gridPointer + 2;
                                    // The walk stops at the last point, so a center beyond every
                                    // point leaves the pointer at gridSize - 2 rather than past
                                    // the end.
                                    if (gridPointer >= gridSize - 2) break;
                                    grid_lon = gridLatLon[gridPointer];
                                    grid_lat = GridLatLonA0[gridPointer+1];
                                }
                            } else {
                                double grid_lon = gridLatLon[0];
                                double grid_lat = GridLatLonA0[1];
                                while (grid_lon < centerLon1 || grid_lat > centerLat1) {
                                    gridPointer = gridPointer + 2;
                                    if (gridPointer >= gridSize - 2) break;
                                    grid_lon = gridLatLon[gridPointer];
                                    grid_lat = GridLatLonA0[gridPointer+1];
                                }
                            }
                            // index3 is the found point and index2 the point before it on the same
                            // row; index1 and index0 are the same two points one row back (pointer
                            // minus X*2). In the 3 by 3 example these are 16, 14, 10 and 8. All
                            // are clamped into the array.
                            point_lat_long_index0 = Math.min (gridSize -1, Math.max (0,gridPointer-(nativeResGribGrid1X+1)*2));
                            point_lat_long_index1 = Math.min (gridSize -1, Math.max (0,gridPointer-nativeResGribGrid1X*2));
                            point_lat_long_index2 = Math.min (gridSize -1, Math.max (0,gridPointer-2));
                            point_lat_long_index3 = Math.min (gridSize -1, Math.max (0,gridPointer));

                            // Fraction of the way between the two longitudes on each row. In the
                            // example, (1.5 - 1) / (2 - 1) = 0.5 for both rows.
                            weightLong = (centerLon1-gridLatLon[point_lat_long_index0])/(gridLatLon[point_lat_long_index1]-gridLatLon[point_lat_long_index0]);
                            weightLong2 = (centerLon1-gridLatLon[point_lat_long_index2])/(gridLatLon[point_lat_long_index3]-gridLatLon[point_lat_long_index2]);
                        } else {
                            weightLong = 0.0d;
                            weightLong2 = 0.0d;
                            point_lat_long_index3 = 0;
                            point_lat_long_index0 = 0;
                            point_lat_long_index1 = 0;
                            point_lat_long_index2 = 0;
                        }

                        int wave_index0;
                        int wave_index1;
                        int wave_index2;
                        int wave_index3;
                        double waveWeightLong;
                        double waveWeightLong2;
                        // Unlike grid 1, grid 2's row direction is decided by comparing its first
                        // and last latitudes, and the loop condition follows that order.
                        if (nativeResGribGrid2X > 0 && nativeResGribGrid2Y > 0) {
                            int gridSize = nativeResGribGrid2Y * 2 * nativeResGribGrid2X;
                            int gridPointer = -2;
                            double grid_lat = GridLatLonA1[1];
                            if (grid_lat > GridLatLonA1[nativeResGribGrid2X * 2 * nativeResGribGrid2Y - 1]) {
                                double grid_lon = gridLatLon2[0];
                                while (grid_lon < centerLon1 || grid_lat > centerLat1) {
                                    gridPointer = gridPointer + 2;
                                    if (gridPointer >= gridSize - 2) break;
                                    grid_lon = gridLatLon2[gridPointer];
                                    grid_lat = GridLatLonA1[gridPointer+1];
                                }
                            } else {
                                double grid_lon = gridLatLon2[0];
                                while (grid_lon < centerLon1 || grid_lat < centerLat1) {
                                    gridPointer = gridPointer + 2;
                                    if (gridPointer >= gridSize - 2) break;
                                    grid_lon = gridLatLon2[gridPointer];
                                    grid_lat = GridLatLonA1[gridPointer+1];
                                }
                            }
                            // Same four-corner layout as grid 1, using grid 2's row length for the
                            // one-row-back offsets.
                            wave_index0 = Math.min (gridSize -1, Math.max (0,gridPointer-(nativeResGribGrid2X+1)*2));
                            wave_index1 = Math.min (gridSize -1, Math.max (0,gridPointer-nativeResGribGrid2X*2));
                            wave_index2 = Math.min (gridSize -1, Math.max (0,gridPointer-2));
                            wave_index3 = Math.min (gridSize -1, Math.max (0,gridPointer));

                            waveWeightLong = (centerLon1-gridLatLon2[wave_index0])/(gridLatLon2[wave_index1]-gridLatLon2[wave_index0]);
                            waveWeightLong2 = (centerLon1-gridLatLon2[wave_index2])/(gridLatLon2[wave_index3]-gridLatLon2[wave_index2]);
                        } else {
                            wave_index3 = 0;
                            waveWeightLong = 0.0d;
                            waveWeightLong2 = 0.0d;
                            wave_index0 = 0;
                            wave_index1 = 0;
                            wave_index2 = 0;
                        }

                        int current_index0;
                        int current_index1;
                        int current_index2;
                        int current_index3;
                        double currentWeightLong;
                        double currentWeightLong2;
                        // Grid 3 holds the currents, and its search and corner layout mirror grid
                        // 2.
                        if (nativeResGribGrid3X > 0 && nativeResGribGrid3Y > 0) {
                            int gridSize = nativeResGribGrid3Y * 2 * nativeResGribGrid3X;
                            int gridPointer = -2;
                            double grid_lat = GridLatLonA2[1];
                            if (grid_lat > GridLatLonA2[nativeResGribGrid3X * 2 * nativeResGribGrid3Y - 1]) {
                                double grid_lon = gridLatLon3[0];
                                while (grid_lon < centerLon1 || grid_lat > centerLat1) {
                                    gridPointer = gridPointer + 2;
                                    if (gridPointer >= gridSize - 2) break;
                                    grid_lon = gridLatLon3[gridPointer];
                                    grid_lat = GridLatLonA2[gridPointer+1];
                                }
                            } else {
                                double grid_lon = gridLatLon3[0];
                                while (grid_lon < centerLon1 || grid_lat < centerLat1) {
                                    gridPointer = gridPointer + 2;
                                    if (gridPointer >= gridSize - 2) break;
                                    grid_lon = gridLatLon3[gridPointer];
                                    grid_lat = GridLatLonA2[gridPointer+1];
                                }
                            }
                            current_index0 = Math.min (gridSize -1, Math.max (0,gridPointer-(nativeResGribGrid3X+1)*2));
                            current_index1 = Math.min (gridSize -1, Math.max (0,gridPointer-nativeResGribGrid3X*2));
                            current_index2 = Math.min (gridSize -1, Math.max (0,gridPointer-2));
                            current_index3 = Math.min (gridSize -1, Math.max (0,gridPointer));

                            currentWeightLong = (centerLon1-gridLatLon3[current_index0])/(gridLatLon3[current_index1]-gridLatLon3[current_index0]);
                            currentWeightLong2 = (centerLon1-gridLatLon3[current_index2])/(gridLatLon3[current_index3]-gridLatLon3[current_index2]);
                        } else {
                            current_index3 = 0;
                            currentWeightLong = 0.0d;
                            current_index0 = 0;
                            current_index1 = 0;
                            currentWeightLong2 = 0.0d;
                            current_index2 = 0;
                        }

                        // latBottom is the latitude of the row-back pair (index0) and latSpan the
                        // difference to the found row (index2). In the 3 by 3 example both are 1,
                        // so the latitude weight is (1.5 - 1) / 1 = 0.5.
                        if (nativeResGribGrid1X * nativeResGribGrid1Y > 0) {
                            double latBottom = GridLatLonA0[point_lat_long_index0 + 1];
                            double latSpan = GridLatLonA0[point_lat_long_index2 + 1] - latBottom;
                            // Outside VR mode the wind is blended here by components; VR mode
                            // hands the four corners to Interpol instead.
                            if (!vrMode) {
                                if (windSpeed != null && windDirection != null) {
                                    // Compute wind speed & direction at the current point
                                    double windSpeedLeft = windSpeed[point_lat_long_index0 / 2] * Math.sin(windDirection[point_lat_long_index0 / 2]);
                                    double windSpeedRight = windSpeed[point_lat_long_index1 / 2] * Math.sin(windDirection[point_lat_long_index1 / 2]);
                                    double windSpeedLeft2 = windSpeed[point_lat_long_index2 / 2] * Math.sin(windDirection[point_lat_long_index2 / 2]);
                                    double windSpeedRight2 = windSpeed[point_lat_long_index3 / 2] * Math.sin(windDirection[point_lat_long_index3 / 2]);
                                    double V_wind0 = windSpeedLeft + (windSpeedRight - windSpeedLeft) * weightLong;
                                    double V_wind2 = windSpeedLeft2 + (windSpeedRight2 - windSpeedLeft2) * weightLong2;
                                    // The two row results are blended by how far the center
                                    // latitude lies between the row-back row and the found row.
                                    double U = V_wind0 + (V_wind2 - V_wind0) * (centerLat1 - latBottom) / latSpan;

                                    windSpeedLeft = windSpeed[point_lat_long_index0 / 2] * Math.cos(windDirection[point_lat_long_index0 / 2]);
                                    windSpeedRight = windSpeed[point_lat_long_index1 / 2] * Math.cos(windDirection[point_lat_long_index1 / 2]);
                                    windSpeedLeft2 = windSpeed[point_lat_long_index2 / 2] * Math.cos(windDirection[point_lat_long_index2 / 2]);
                                    windSpeedRight2 = windSpeed[point_lat_long_index3 / 2] * Math.cos(windDirection[point_lat_long_index3 / 2]);
                                    V_wind0 = windSpeedLeft + (windSpeedRight - windSpeedLeft) * weightLong;
                                    V_wind2 = windSpeedLeft2 + (windSpeedRight2 - windSpeedLeft2) * weightLong2;
                                    double V = V_wind0 + (V_wind2 - V_wind0) * (centerLat1 - latBottom) / latSpan;

                                    // Transform U & V in wind speed (knots) & direction
                                    int wpowc = (int) (Math.sqrt(U * U + V * V) * 3600 / 1852);
                                    if (debugWind) Log.v("&&&", "Lat/Lon: " + centerLat1 + " /" + centerLon1 + " / wpowc: " + Math.sqrt(U * U + V * V) * 3600 / 1852);
                                    int wdi;
                                    // Turns the components into a 0–360° bearing by quadrant. U =
                                    // -3 and V = 3 give atan(-1) = -45°, plus 360 = 315. U = 0 and
                                    // V = -5 give 180. U = V = 0 gives NaN, which becomes 0 when
                                    // cast to int.
                                    if (U >= 0 && V >= 0) {
                                        wdi = (int) (Math.atan(U / V) * 180 / Math.PI);
                                    } else if (U >= 0 && V < 0) {
                                        wdi = (int) (Math.atan(U / V) * 180 / Math.PI + 180);
                                    } else if (U <= 0 && V < 0) {
                                        wdi = (int) (Math.atan(U / V) * 180 / Math.PI + 180);
                                    } else if (U <= 0 && V >= 0) {
                                        wdi = (int) (Math.atan(U / V) * 180 / Math.PI + 360);
                                    } else {
                                        wdi = 0;
                                    }

                                    // Format string and add line return only if wind speed or wind direction is not 0
                                    if ((wdi != 0 || wpowc != 0) && wpowc < 1000) {
                                        // Both unit settings are stored as numeric strings; the
                                        // index is passed to DisplayMapCenterValues2 for the unit
                                        // label, the converted speed and the direction text.
                                        int wsi= Integer.valueOf(this.sharedPreferences.getString("unit_wind_speed",  "1"));
                                        int windDirInt= Integer.valueOf(this.sharedPreferences.getString("unit_wind_direction","1"));
                                        String strUnit = DisplayMapCenterValues2.ConvertWindSpeedUnitInt(wsi);
                                        int WindSpeed = DisplayMapCenterValues2.ConvertWindSpeedInt(wpowc, wsi);
                                        String strWindDirection = DisplayMapCenterValues2.ConvertWindDirectionInt(wdi, windDirInt);
                                        // Direction unit 0 shows the converted direction text, and
                                        // unit 1 shows the numeric bearing with a degree sign.
                                        if(windDirInt ==0){
                                            lineText = context.getString(R.string.map_center_values_wind) + String.format("%3d",WindSpeed)+strUnit+" "+strWindDirection;
                                        }else{
                                            if(windDirInt ==1){
                                                lineText = context.getString(R.string.map_center_values_wind) + String.format("%3d",WindSpeed)+strUnit+String.format("%3d",wdi)+"°";
                                            }
                                        }
                                        maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                        strUnitBlock = strUnitBlock + lineText + "\n";
                                        lineCount++;
                                    }
                                }
                            } else {
                                // Interpol receives the center, then latitudes and longitudes of
                                // the found row (index2, index3) before the row-back row (index0,
                                // index1), then the four speeds converted to knots and the four
                                // directions converted to degrees in the same order.
                                double[] intWindData = Interpol.interpolWind(centerLat1, centerLon1,
                                        gridLatLon[point_lat_long_index2 + 1], gridLatLon[point_lat_long_index3 + 1],
                                        gridLatLon[point_lat_long_index0 + 1], gridLatLon[point_lat_long_index1 + 1],
                                        gridLatLon[point_lat_long_index2], gridLatLon[point_lat_long_index3],
                                        gridLatLon[point_lat_long_index0], gridLatLon[point_lat_long_index1],
                                        windSpeed[point_lat_long_index2 / 2] * 3600 / 1852,
                                        windSpeed[point_lat_long_index3 / 2] * 3600 / 1852,
                                        windSpeed[point_lat_long_index0 / 2] * 3600 / 1852,
                                        windSpeed[point_lat_long_index1 / 2] * 3600 / 1852,
                                        windDirection[point_lat_long_index2 / 2] * 180 / Math.PI,
                                        windDirection[point_lat_long_index3 / 2] * 180 / Math.PI,
                                        windDirection[point_lat_long_index0 / 2] * 180 / Math.PI,
                                        windDirection[point_lat_long_index1 / 2] * 180 / Math.PI);
                                // Element 0 of the result is read as the speed in knots and
                                // element 1 as the direction in degrees.
                                double interpolSpeed = intWindData[0];
                                double interpolDirection = intWindData[1];
                                // The same calm and 1000-knot rules as the non-VR branch apply,
                                // but speed and direction are shown with one and zero decimals.
                                if ((interpolDirection != 0 || interpolSpeed != 0) && interpolSpeed < 1000) {
                                    int wsi= Integer.valueOf(this.sharedPreferences.getString( "unit_wind_speed", "1"));
                                    int windDirInt= Integer.valueOf(this.sharedPreferences.getString("unit_wind_direction","1"));
                                    String strUnit = DisplayMapCenterValues2.ConvertWindSpeedUnitInt(wsi);
                                    double WindSpeed = DisplayMapCenterValues2.ConvertWindSpeedInt(interpolSpeed, wsi);
                                    String strWindDirection = DisplayMapCenterValues2.ConvertWindDirectionInt((int) interpolDirection, windDirInt);
                                    if(windDirInt ==0){
                                        lineText = context.getString(R.string.map_center_values_wind) + String.format("%1$,.1f", WindSpeed) + strUnit+" "+strWindDirection;
                                    }else{
                                        if(windDirInt == 1){
                                            lineText = context.getString(R.string.map_center_values_wind) + String.format("%1$,.1f", WindSpeed) + strUnit + String.format("%1$,.0f", interpolDirection) + "°";
                                        }
                                    }
                                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                    strUnitBlock = strUnitBlock + lineText + "\n";
                                    lineCount =lineCount +1;
                                }
                            }

                            //Gust
                            if(gustSpeed !=null){
                                // Transform wind speed unit from m/s to knots
                                double GustSpeedLAT0 = gustSpeed[point_lat_long_index0 / 2] * 3600.0d / 1852.0d;
                                double GustSpeedLAT2 = gustSpeed[point_lat_long_index1 / 2] * 3600.0d / 1852.0d;
                                double GustSpeedLAT1 = gustSpeed[point_lat_long_index2 / 2] * 3600.0d / 1852.0d;
                                double GustSpeedLAT3 = gustSpeed[point_lat_long_index3 / 2] * 3600.0d / 1852.0d;

                                // Compute gust speed at the current point
                                double GustSpeedLong0 = GustSpeedLAT0 + (GustSpeedLAT2 - GustSpeedLAT0) * weightLong;
                                double GustSpeedLong2 = GustSpeedLAT1 + (GustSpeedLAT3 - GustSpeedLAT1) * weightLong2;
                                double GustSpeedPT0 = GustSpeedLong0 + (GustSpeedLong2 - GustSpeedLong0) * (centerLat1 - latBottom) / latSpan;

                                // The gust is rounded to whole knots; only a positive result adds
                                // a line.
                                int gpowc= (int) Math.round(GustSpeedPT0);

                                if (gpowc > 0 ) {
                                    int wsi= Integer.valueOf(this.sharedPreferences.getString( "unit_wind_speed", "1"));
                                    String strUnit = DisplayMapCenterValues2.ConvertWindSpeedUnitInt(wsi);
                                    int gustSpeedUnitInt = DisplayMapCenterValues2.ConvertWindSpeedInt(gpowc, wsi);
                                    lineText = String.format(context.getString(R.string.map_center_values_gust) + String.format("%3d", gustSpeedUnitInt) + strUnit);
                                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                    strUnitBlock = strUnitBlock + lineText + "\n";
                                    lineCount++;
                                }
                            }

                            //Pressure
                            if(pressure!=null){
                                // Pressure arrives in pascals, and dividing by 100 gives
                                // hectopascals, for example 101325 → 1013.25.
                                double PressureLAT0 = pressure[point_lat_long_index0 / 2] / 100;
                                double PressureLAT2 = pressure[point_lat_long_index1 / 2] / 100;
                                double PressureLAT1 = pressure[point_lat_long_index2 / 2] / 100;
                                double PressureLAT3 = pressure[point_lat_long_index3 / 2] / 100;
                                // Compute pressure at the current point
                                double PressureLong0 = PressureLAT0 + (PressureLAT2 - PressureLAT0) * weightLong;
                                double PressureLong1 = PressureLAT1 + (PressureLAT3 - PressureLAT1) * weightLong2;
                                double PressurePT0 = PressureLong0 + (PressureLong1 - PressureLong0) * (centerLat1 - latBottom) / latSpan;
                                // Rounded to whole hPa, so 1013.25 shows as 1013; zero or negative
                                // results add no line.
                                int ppowc = (int) Math.round(PressurePT0);
                                if (ppowc > 0 ) {
                                    lineText = String.format(context.getString(R.string.map_center_values_pressure) + "%4d", ppowc) + " hPa";
                                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                    strUnitBlock = strUnitBlock + lineText + "\n";
                                    lineCount++;
                                }
                            }
                            //Temperature
                            if(temperature != null){
                                // Transform temperature unit from K to C
                                double celsiusLat0 = temperature[point_lat_long_index0 / 2] - 273.15d;
                                double celsiusLat2 = temperature[point_lat_long_index1 / 2] - 273.15d;
                                double celsiusLat1 = temperature[point_lat_long_index2 / 2] - 273.15d;
                                double celsiusLat3 = temperature[point_lat_long_index3 / 2] - 273.15d;
                                // Compute temperature at the current point
                                double celsiusLong0 = celsiusLat0 + (celsiusLat2 - celsiusLat0) * weightLong;
                                double celsiusLong1 = celsiusLat1 + (celsiusLat3 - celsiusLat1) * weightLong2;
                                double tpowc = celsiusLong0 + (celsiusLong1 - celsiusLong0) * (centerLat1 - latBottom) / latSpan;
                                // The default unit comes from a string resource; only the exact
                                // value "Fahrenheit" switches the conversion and label.
                                String strUnitTmp = this.sharedPreferences.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));
                                if (strUnitTmp.equals("Fahrenheit")) {
                                    // °F = 1.8 × °C + 32, so 20 °C shows as 68 °F.
                                    tpowc = 1.8 * tpowc + 32;
                                }
                                // Results at or below -271 or at or above 100 in the display unit
                                // are not shown.
                                if (tpowc > -271.d && tpowc < 100.d) {
                                    if (strUnitTmp.equals("Fahrenheit")) {
                                        lineText = String.format("Tmp: %3d", (int) Math.round(tpowc)) + " °F";
                                    } else {
                                        lineText = String.format("Tmp: %3d", (int) Math.round(tpowc)) + " °C";
                                    }
                                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                    strUnitBlock = strUnitBlock + lineText + "\n";
                                    lineCount++;
                                }
                            }

                            //CloudCover
                            if(cloudCover != null ) {
                                // Cloud cover is shown as a whole-number percentage and only when
                                // the blended value is above 0.
                                double cloudLat0 = cloudCover[point_lat_long_index0 / 2];
                                double cloudLat2 = cloudCover[point_lat_long_index1 / 2];
                                double cloudLat1 = cloudCover[point_lat_long_index2 / 2];
                                double cloudLat3 = cloudCover[point_lat_long_index3 / 2];
                                // Compute cloud cover at the current point
                                double cloudLong0 = cloudLat0 + (cloudLat2 - cloudLat0) * weightLong;
                                double cloudLong1 = cloudLat1 + (cloudLat3 - cloudLat1) * weightLong2;
                                double cloudPT0 = cloudLong0 + (cloudLong1 - cloudLong0) * (centerLat1 - latBottom) / latSpan;
                                if (cloudPT0 > 0.d) {
                                    lineText = context.getString(R.string.map_center_values_total_cloud_cover) + String.format("%.0f", cloudPT0) + "%";
                                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                    strUnitBlock = strUnitBlock + lineText + "\n";
                                    lineCount++;
                                }
                            }
                            //Rain
                            if (precipitation != null){
                                // Precipitation is rounded to whole millimetres per hour, so any
                                // blended value below 0.5 adds no line.
                                double RainLat0 = precipitation[point_lat_long_index0 / 2];
                                double RainLat2 = precipitation[point_lat_long_index1 / 2];
                                double RainLat1 = precipitation[point_lat_long_index2 / 2];
                                double RainLat3 = precipitation[point_lat_long_index3 / 2];
                                // Compute precipitation at the current point
                                double RainLong0 = RainLat0 + (RainLat2 - RainLat0) * weightLong;
                                double RainLong1 = RainLat1 + (RainLat3 - RainLat1) * weightLong2;
                                double RainPT0 = RainLong0 + (RainLong1 - RainLong0) * (centerLat1 - latBottom) / latSpan;
                                int rainpowc = (int) Math.round(RainPT0);
                                if (rainpowc > 0) {
                                    lineText = context.getString(R.string.map_center_values_precipitation) + String.format("%2d", rainpowc) + " mm/h";
                                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                    strUnitBlock = strUnitBlock + lineText + "\n";
                                    lineCount++;
                                }
                            }

                            //CAPE
                            if (CAPE != null){
                                // CAPE is shown with no decimals and the unit "j/Kg", only when
                                // positive.
                                double CAPELat0 = CAPE[point_lat_long_index0 / 2];
                                double CAPELat2 = CAPE[point_lat_long_index1 / 2];
                                double CAPELat1 = CAPE[point_lat_long_index2 / 2];
                                double CAPELat3 = CAPE[point_lat_long_index3 / 2];
                                // Compute CAPE at the current point
                                double CAPELong0 = CAPELat0 + (CAPELat2 - CAPELat0) * weightLong;
                                double CAPELong1 = CAPELat1 + (CAPELat3 - CAPELat1) * weightLong2;
                                double CAPEPT0 = CAPELong0 + (CAPELong1 - CAPELong0) * (centerLat1 - latBottom) / latSpan;
                                if (CAPEPT0 > 0.d) {
                                    lineText = context.getString(R.string.map_center_values_cape) + String.format("%.0f", CAPEPT0) + "j/Kg";
                                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                    strUnitBlock = strUnitBlock + lineText + "\n";
                                    lineCount++;
                                }
                            }

                            //DSWRF
                            if (DSWRF != null){
                                // Downward short-wave radiation flux is shown in W/m² with no
                                // decimals, only when positive.
                                double DSWRFLat0 = DSWRF[point_lat_long_index0 / 2];
                                double DSWRFLat2 = DSWRF[point_lat_long_index1 / 2];
                                double DSWRFLat1 = DSWRF[point_lat_long_index2 / 2];
                                double DSWRFLat3 = DSWRF[point_lat_long_index3 / 2];
                                // Compute DSWRF at the current point
                                double DSWRFLong0 = DSWRFLat0 + (DSWRFLat2 - DSWRFLat0) * weightLong;
                                double DSWRFLong1 = DSWRFLat1 + (DSWRFLat3 - DSWRFLat1) * weightLong2;
                                double DSWRFPT0 = DSWRFLong0 + (DSWRFLong1 - DSWRFLong0) * (centerLat1 - latBottom) / latSpan;
                                if (DSWRFPT0 > 0.d) {
                                    lineText = context.getString(R.string.map_center_values_dswrf) + String.format("%.0f", DSWRFPT0) + "W/m²";
                                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                    strUnitBlock = strUnitBlock + lineText + "\n";
                                    lineCount++;
                                }
                            }

                            //HGT500
                            if (HGT500 != null ){
                                // Height of the 500 hPa surface, shown in metres, only when
                                // positive.
                                double HGT500Lat0 = HGT500[point_lat_long_index0 / 2];
                                double HGT500Lat2 = HGT500[point_lat_long_index1 / 2];
                                double HGT500Lat1 = HGT500[point_lat_long_index2 / 2];
                                double HGT500Lat3 = HGT500[point_lat_long_index3 / 2];
                                // Compute 500 hPa height at the current point
                                double HGTLong0 = HGT500Lat0 + (HGT500Lat2 - HGT500Lat0) * weightLong;
                                double HGTLong1 = HGT500Lat1 + (HGT500Lat3 - HGT500Lat1) * weightLong2;
                                double HGTPT0 = HGTLong0 + (HGTLong1 - HGTLong0) * (centerLat1 - latBottom) / latSpan;
                                if (HGTPT0 > 0.d) {
                                    lineText = context.getString(R.string.map_center_values_hgt500) + String.format("%.0f", HGTPT0) + "m";
                                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                    strUnitBlock = strUnitBlock + lineText + "\n";
                                    lineCount++;
                                }
                            }
                        }

                        // Wave values use grid 2's corners and weights and sit outside the grid 1
                        // block, so they are computed even when grid 1 is empty.
                        double swellGribPT0;
                        if (swellHeight !=null && nativeResGribGrid2X>0 && nativeResGribGrid2Y>0) {
                            double swellGrib2Lat0 = swellHeight[wave_index0 / 2];
                            double swellGrib2Lat1 = swellHeight[wave_index1 / 2];
                            double swellGrib2Lat2 = swellHeight[wave_index2 / 2];
                            double swellGrib2Lat3 = swellHeight[wave_index3 / 2];

                            double swellGribLat0  = swellGrib2Lat0 + (swellGrib2Lat1 - swellGrib2Lat0) * waveWeightLong;
                            double swellGribLat1  = swellGrib2Lat2 + (swellGrib2Lat3 - swellGrib2Lat2) * waveWeightLong2;
                            // Any corner height of 100 or more disables the blend and gives 0,
                            // which suppresses the wave line below.
                            if (swellGrib2Lat0 < 100 && swellGrib2Lat2 < 100 && swellGrib2Lat1 < 100 && swellGrib2Lat3 < 100)
                                swellGribPT0  = swellGribLat0 + (swellGribLat1 - swellGribLat0) * (centerLat1 - GridLatLonA1[wave_index0 + 1]) / (GridLatLonA1[wave_index2 + 1] - GridLatLonA1[wave_index0 + 1]);
                            else
                                swellGribPT0 = 0.0d;
                        } else {
                            swellGribPT0 = 0.0d;
                        }

                        double swellDirectionPT;
                        // Directions use a corner limit of 1000 instead of 100, so only values of
                        // 1000 or more are rejected.
                        if (swellDirection != null && nativeResGribGrid2X>0 && nativeResGribGrid2Y>0) {
                            double swellDirectionGrib2Lat0= swellDirection[wave_index0/ 2];
                            double swellDirectionGrib2Lat1= swellDirection[wave_index1/ 2];
                            double swellDirectionGrib2Lat2= swellDirection[wave_index2/ 2];
                            double swellDirectionGrib2Lat3= swellDirection[wave_index3/ 2];

                            double swellDirectionLat0= swellDirectionGrib2Lat0 + (swellDirectionGrib2Lat1 - swellDirectionGrib2Lat0)* waveWeightLong ;
                            double swellDirectionLat1= swellDirectionGrib2Lat2 + (swellDirectionGrib2Lat3 - swellDirectionGrib2Lat2)* waveWeightLong2 ;

                            if (swellDirectionGrib2Lat0 < 1000 && swellDirectionGrib2Lat2 < 1000 && swellDirectionGrib2Lat1 < 1000 && swellDirectionGrib2Lat3 < 1000)
                                swellDirectionPT = swellDirectionLat0 + (swellDirectionLat1  - swellDirectionLat0)* (centerLat1-GridLatLonA1[wave_index0+1])/ (GridLatLonA1[wave_index2+1]- GridLatLonA1[wave_index0+1]);
                            else
                                swellDirectionPT = 0.0d;
                        } else {
                            swellDirectionPT = 0.0d;
                        }

                        double waveDirectionPT;
                        // Same rule as swell direction: any corner of 1000 or more yields 0, which
                        // hides the wave-direction part of its line.
                        if (waveDirection != null && nativeResGribGrid2X>0 && nativeResGribGrid2Y>0) {
                            double waveDirectionGrib2Lat0= waveDirection[wave_index0/ 2];
                            double waveDirectionGrib2Lat1= waveDirection[wave_index1/ 2];
                            double waveDirectionGrib2Lat2= waveDirection[wave_index2/ 2];
                            double waveDirectionGrib2Lat3= waveDirection[wave_index3/ 2];

                            double waveDirectionLat0= waveDirectionGrib2Lat0 + (waveDirectionGrib2Lat1 - waveDirectionGrib2Lat0)* waveWeightLong ;
                            double waveDirectionLat1= waveDirectionGrib2Lat2 + (waveDirectionGrib2Lat3 - waveDirectionGrib2Lat2)* waveWeightLong2 ;

                            if (waveDirectionGrib2Lat0 < 1000 && waveDirectionGrib2Lat2 < 1000 && waveDirectionGrib2Lat1 < 1000 && waveDirectionGrib2Lat3 < 1000)
                                waveDirectionPT = waveDirectionLat0 + (waveDirectionLat1  - waveDirectionLat0)* (centerLat1-GridLatLonA1[wave_index0+1])/ (GridLatLonA1[wave_index2+1]- GridLatLonA1[wave_index0+1]);
                            else
                                waveDirectionPT = 0.0d;
                        } else {
                            waveDirectionPT = 0.0d;
                        }

                        double wavePeriodPT;
                        // Wave periods use the same corner limit of 100 as swell height.
                        if (wavePeriod != null && nativeResGribGrid2X>0 && nativeResGribGrid2Y>0) {
                            double wavePeriodGrib2Lat0= wavePeriod[wave_index0/ 2];
                            double wavePeriodGrib2Lat1= wavePeriod[wave_index1/ 2];
                            double wavePeriodGrib2Lat2= wavePeriod[wave_index2/ 2];
                            double wavePeriodGrib2Lat3= wavePeriod[wave_index3/ 2];

                            double wavePeriodLat0= wavePeriodGrib2Lat0 + (wavePeriodGrib2Lat1 - wavePeriodGrib2Lat0)* waveWeightLong ;
                            double wavePeriodLat1= wavePeriodGrib2Lat2 + (wavePeriodGrib2Lat3 - wavePeriodGrib2Lat2)* waveWeightLong2 ;
                            if (wavePeriodGrib2Lat0 < 100 && wavePeriodGrib2Lat2 < 100 && wavePeriodGrib2Lat1 < 100 && wavePeriodGrib2Lat3 < 100)
                                wavePeriodPT   = wavePeriodLat0 + (wavePeriodLat1  - wavePeriodLat0)* (centerLat1-GridLatLonA1[wave_index0+1])/ (GridLatLonA1[wave_index2+1]- GridLatLonA1[wave_index0+1]);
                            else
                                wavePeriodPT = 0.0d;
                        } else {
                            wavePeriodPT = 0.0d;
                        }

                        // Each wave line appears only for a positive blended value, and all need
                        // grid 2 to exist.
                        if (nativeResGribGrid2X>0 && nativeResGribGrid2Y>0) {
                            if(swellGribPT0 > 0.d){
                                lineText = context.getString(R.string.map_center_values_wave_combined) + String.format("%.1f",swellGribPT0) + "m";
                                maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                strUnitBlock = strUnitBlock + lineText + "\n";
                                lineCount++;
                            }

                            // Direction and period share one line. A direction of 270 with a
                            // period of 8 reads "…270° / 8s", and either part alone is shown
                            // without the separator.
                            lineText = "";
                            if(waveDirectionPT>0.d || wavePeriodPT >0.d){
                                if(waveDirectionPT>0.d) lineText= context.getString(R.string.map_center_values_wave_wind)+String.format("%.0f",  waveDirectionPT)+"\u00b0";
                                if(wavePeriodPT>0.d) {
                                    if(waveDirectionPT>0.d) lineText= lineText+" / "+String.format("%.0f",  wavePeriodPT)+"s";
                                    else lineText= context.getString(R.string.map_center_values_wave_wind)+String.format("%.0f",  wavePeriodPT)+"s";
                                }
                                maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                strUnitBlock = strUnitBlock + lineText + "\n";
                                lineCount++;
                            }

                            // Swell direction gets its own line with a degree sign.
                            if(swellDirectionPT>0.d){
                                lineText = context.getString(R.string.map_center_values_wave_swell) +String.format("%.0f", swellDirectionPT)+"\u00b0";
                                maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                strUnitBlock = strUnitBlock + lineText + "\n";
                                lineCount++;
                            }
                        }

                        // GRIB currents come first; only when a current array is missing does the
                        // code consider the atlas.
                        if(currentU!=null && currentV!=null){
                            if(nativeResGribGrid3X*nativeResGribGrid3Y>0){
                                double currentU0 = currentU[current_index0 / 2];
                                double currentU2 = currentU[current_index1 / 2];
                                double currentU1 = currentU[current_index2 / 2];
                                double currentU3 = currentU[current_index3 / 2];

                                // 1000 marks a missing value
                                if (Math.abs(currentU0 - 1000d) < 0.01d) currentU0 = 0.d;
                                if (Math.abs(currentU2 - 1000.d) < 0.01d) currentU2 = 0.d;
                                if (Math.abs(currentU1 - 1000.d) < 0.01d) currentU1 = 0.d;
                                if (Math.abs(currentU3 - 1000.d) < 0.01d) currentU3 = 0.d;

                                // The two rows are blended with grid 3's longitude weights, after
                                // the missing-value corners above have been set to 0.
                                double currentULong0 = currentU0 + (currentU2 - currentU0) * currentWeightLong;
                                double currentULong1 = currentU1 + (currentU3 - currentU1) * currentWeightLong2;

                                // The latitude blend uses grid 3 latitudes from the row-back point
                                // (index0) and the found-row point (index2).
                                double U = currentULong0 + (currentULong1 - currentULong0) * (centerLat1 - GridLatLonA2[current_index0 + 1]) / (GridLatLonA2[current_index2 + 1] - GridLatLonA2[current_index0 + 1]);

                                double currentV0 = currentV[current_index0 / 2];
                                double currentV2 = currentV[current_index1 / 2];
                                double currentV1 = currentV[current_index2 / 2];
                                double currentV3 = currentV[current_index3 / 2];

                                if (Math.abs(currentV0 - 1000d) < 0.01d) currentV0 = 0.d;
                                if (Math.abs(currentV2 - 1000.d) < 0.01d) currentV2 = 0.d;
                                if (Math.abs(currentV1 - 1000.d) < 0.01d) currentV1 = 0.d;
                                if (Math.abs(currentV3 - 1000.d) < 0.01d) currentV3 = 0.d;

                                double currentVLong0 = currentV0 + (currentV2 - currentV0)*currentWeightLong;
                                double currentVLong1 = currentV1 + (currentV3 - currentV1)*currentWeightLong2;

                                double V = currentVLong0 + (currentVLong1 - currentVLong0)*(centerLat1 - GridLatLonA2[current_index0+1]) /(GridLatLonA2[current_index2+1]-GridLatLonA2[current_index0+1]);

                                // Speed in m/s from the blended components; the direction below
                                // uses the same quadrant rule as the wind.
                                double currentSpeed = Math.sqrt(U * U + V * V);

                                int wdi;
                                if (U>=0 && V>=0) {
                                    wdi = (int) (Math.atan(U / V) * 180 / Math.PI);
                                } else if (U>=0 && V<0) {
                                    wdi = (int) (Math.atan(U / V) * 180 / Math.PI + 180);
                                } else if (U<=0 && V<0) {
                                    wdi = (int) (Math.atan(U / V) * 180 / Math.PI + 180);
                                } else if (U<=0 && V>=0) {
                                    wdi = (int) (Math.atan(U / V) * 180 / Math.PI + 360);
                                } else {
                                    wdi = 0;
                                }
                                // Speed transformed from m/s to knots
                                if(currentSpeed>0.01d){
                                    // 1.94384449 knots per m/s, so 0.5 m/s shows as 1.0 kt. Speeds
                                    // of 0.01 m/s or less add no line.
                                    lineText =  context.getString(R.string.map_center_values_current) + String.format("%,.1f",currentSpeed* 1.94384449) + "kt "
                                    +String.format("%,.0f",(double)wdi)+"°";
                                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                    strUnitBlock = strUnitBlock + lineText + "\n";
                                    lineCount++;
                                }
                            }
                        }else if (showCurrentAtlases && !useGribCurrents){

                            // The current atlas overlay is fetched from the map by its fixed index
                            // before getCurrent, which needs it.
                            currentsOverlay   = (CurrentsOverlay)mapView.getOverlays().get(SailGribApp.getStaticOverlayCurrentatlas());

                            // The atlas is used only when the current_atlas_loaded preference is
                            // set and the tide database holds at least one harbor.
                            boolean current_atlas_loaded = sharedPreferences.getBoolean("current_atlas_loaded", false);
                            boolean tide_atlas_loaded = false;
                            if (this.currentsOverlay.getDB_Tide().getHarborCount() >0)   tide_atlas_loaded = true;

                            if (current_atlas_loaded && tide_atlas_loaded) {

                                // The lookup uses the selected forecast time, not the current
                                // clock.
                                double[] current = getCurrent(centerLat1, centerLon1, startTime);
                                CurrentPoint selectedCurrentpoint = new CurrentPoint(centerLat1, centerLon1, current[0], current[1]);

                                // Atlas currents of 0.05 knots or less add no line; otherwise
                                // speed shows with one decimal and direction in whole degrees.
                                if(selectedCurrentpoint.getKnotsCurr()>0.05){
                                    lineText = context.getString(R.string.current_atlas_center_text);
                                    lineText =  lineText + String.format(" %,.1f", selectedCurrentpoint.getKnotsCurr()) + " kt" + " / ";
                                    lineText =  lineText + String.format("%,.0f", selectedCurrentpoint.getDegCurr()) + "\u00b0";
                                    maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                    strUnitBlock = strUnitBlock + lineText + "\n";
                                    lineCount++;
                                }
                            }
                        }
                        // Inside the grid the download button is made visible whatever the
                        // show_grib_download_button preference holds, since both branches set
                        // VISIBLE.
                        this.gribDownloadButton.setVisibility(View.VISIBLE);
                        if (!this.sharedPreferences.getBoolean("show_grib_download_button", false))
                            this.gribDownloadButton.setVisibility(View.VISIBLE);
                    }else{
                        // Outside the grid, the atlas setting, useGribCurrents and the loaded
                        // atlases are checked before the atlas is asked.
                        this.gribDownloadButton.setVisibility(View.GONE);
                        // Outside the grid only the atlas is consulted. When the tide database has
                        // no harbor, the zero pair is used and no current line appears.
                        if (showCurrentAtlases && !useGribCurrents && sharedPreferences.getBoolean("current_atlas_loaded", false)) {
                            currentsOverlay   = (CurrentsOverlay) mapView.getOverlays().get(SailGribApp.getStaticOverlayCurrentatlas());

                            double[] current = currentsOverlay.getDB_Tide().getHarborCount() > 0 ? getCurrent(centerLat1, centerLon1, startTime) : new double[]{0, 0};
                            CurrentPoint selectedCurrentpoint = new CurrentPoint(centerLat1, centerLon1, current[0], current[1]);
                            if(selectedCurrentpoint.getKnotsCurr()>0.05){
                                lineText = context.getString(R.string.current_atlas_center_text);
                                lineText =  lineText + String.format(" %,.1f", selectedCurrentpoint.getKnotsCurr()) + " kt" + " / ";
                                lineText =  lineText + String.format("%,.0f", selectedCurrentpoint.getDegCurr()) + "\u00b0";
                                maxTextWidth = Math.max(valuePaint.measureText(lineText), maxTextWidth);
                                strUnitBlock = strUnitBlock + lineText + "\n";
                                lineCount++;
                            }
                        }
                    }

                    // In brinotor mode the lines go to coordinatesTextView instead of the canvas,
                    // and the view's height follows the number of lines.
                    if (brinotorMode){
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coordinatesTextView.getLayoutParams();
                        // 20 dp per line: at density 2 with 5 lines, 20 × 2 × 5 = 200 px.
                        float heightPX = 20 * context.getResources().getDisplayMetrics().density * lineCount;
                        params.height = (int) heightPX;
                        coordinatesTextView.setLayoutParams(params);
						// The block ends with "\n", and the two coordinate lines guarantee it is
						// not empty, so cutting the last character removes only that newline.
						coordinatesTextView.setText(strUnitBlock.substring(0, strUnitBlock.length() - 1));
                    }
                    else{

                        // The box top is one title height plus 2 px above the first baseline. Its
                        // bottom allows titleTextSize + 3 per line, one pixel more than the text
                        // advance, so the last line fits with a little slack.
                        boxPath.rewind();
                        boxPath.setFillType(Path.FillType.EVEN_ODD);
                        boxPath.moveTo(textLeft - 1, textTop - titleTextSize - 2);
                        boxPath.lineTo(textLeft + maxTextWidth + 1, textTop - titleTextSize - 2);
                        // With 34 px titles, a first baseline of 90 and 4 lines, the box runs from
                        // 90 - 34 - 2 = 54 down to 90 - 34 + 4 × 37 = 204.
                        boxPath.lineTo(textLeft + maxTextWidth + 1, textTop - titleTextSize + lineCount * (titleTextSize + 3));
                        boxPath.lineTo(textLeft - 1, textTop - titleTextSize + lineCount * (titleTextSize + 3));
                        boxPath.close(); // this will auto-complete for us
                        canvas.drawPath(boxPath, box);
                        canvas.drawPath(boxPath, boxborder);

                        String strBlock[];
                        // Splitting on "\n" drops the trailing empty piece, so each element is one
                        // visible line drawn at successive baselines.
                        strBlock = strUnitBlock.split("\n");

                        for(String textBlock : strBlock){
                            canvas.drawText(textBlock, textLeft, textTop, valuePaint );
                            // Each line advances titleTextSize + 2 px; textTop is recomputed at
                            // the next draw.
                            textTop += titleTextSize + 2;
                        }
                    }

                    // Measures the time since the previous values block and since the first one;
                    // the counters only feed the debug log.
                    long timeAgo = System.currentTimeMillis() - timeOfLastInitializeValues;
                    timeOfLastInitializeValues = System.currentTimeMillis();
                    ++countInitializeValues;
                    if (countInitializeValues == 1) {
                        firstTimeOfInitializeValues = timeOfLastInitializeValues;
                    }
                    long totalTime = timeOfLastInitializeValues - firstTimeOfInitializeValues;
                    if (debugLog)  Log.v("CentralValues", "countDraw :" + countInitializeValues + " / timefromInitialDraw : " + totalTime + " / timefromlastDraw = " + timeAgo);
                    // The MapCenterCurrentValueOverlay at its fixed overlay index is cast and
                    // disabled after each values block, so only this overlay shows the center
                    // values.
                    mapCenterCurrentValueOverlay = (MapCenterCurrentValueOverlay) mapView.getOverlays().get(SailGribApp.getStaticOverlayMapcentervalues());
                    mapCenterCurrentValueOverlay.disableDrawing();
                }

            }catch (ArrayIndexOutOfBoundsException ex){
                // An index error, for example grid sizes larger than the arrays, ends this frame's
                // drawing after logging; the next draw tries again.
                Log.e(TAG, "ArrayIndexOutOfBoundsException: "+ex.getMessage());
                logger.error(TAG + " , ParseException: " + ex.getMessage());
            }
        }
    }


}
