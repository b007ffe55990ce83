/*
 * Shows AIS traffic on an osmdroid map and raises closest-approach alarms. startListeningToNmea
 * binds to ExternalDataService through a ServiceManager. Position messages start a ShipLoadTask,
 * at most one per 2 seconds of nowMillis. The task queries DB_AIS_Target off the UI thread, works
 * out short and long average speed and course from each track, and builds the tap items.
 * applyResult then swaps the results into activeShips, navAids, baseStations and items on the UI
 * thread. draw repaints from those lists on every frame, onSharedPreferenceChanged keeps the
 * cached settings current, and checkAlarm shows one acknowledgement dialog at a time for CPA or
 * SART targets.
 */
package com.valtarel.nmea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brinotor.android.nms.NMSMapView;
import com.brinotor.android.nms.model.NMSLocationCoordinate2D;
import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.Waypoint;
import com.valtarel.util.ServiceManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Taps resolve against the items list through createItem and size. The class also listens to the
 * default shared preferences, so most cached settings follow the settings screen without reloading
 * the overlay.
 */
public class AISItemizedOverlay extends ItemizedOverlay<OverlayItem> implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Below this zoom, draw skips aids and base stations that have no meteo data. The ship loop
	 * and onTap compare against a literal 10 instead of this constant.
	 */
	public static final float MIN_ZOOM_LEVEL_TO_DISPLAY_TARGETS = 10.0f;

	private static final String logTag = AISItemizedOverlay.class
			.getSimpleName();
	private static Logger logger = Logger.getLogger(AISItemizedOverlay.class);

	// ======================================================= Fields

	private MapView mapView;

	private NMSMapView nmsMapView;

	/**
	 * While false, draw returns at once. applyResult sets it from the nav_display_ais preference
	 * after every load, so that preference wins over any earlier setEnabled call.
	 */
	private boolean enabled = false;

	/**
	 * Nothing in this class assigns debug, debugMessages or verbose, so their logging branches run
	 * only if these initial values are changed.
	 */
	private boolean debug = false;

	private boolean debugMessages = false;

	private boolean verbose = false;

	/**
	 * Created by startListeningToNmea. Until then it is null, which turns bindExternalDataService
	 * and unbindExternalDataService into no-ops.
	 */
	private ServiceManager dataService = null;

	/**
	 * Own-ship fix, copied from message 14. It stays zero until the first such message, and
	 * several labels treat ownLat and ownLon both being non-zero as meaning a fix is known.
	 */
	private double ownLat;

	private double ownLon;

	private double ownSog;

	private double ownCog;

	/**
	 * Map center used by loadShips when not navigating. loadShips overwrites it from the
	 * map_center_latitude and map_center_longitude preferences, and a zero latitude makes it fall
	 * back to the log-based closest-ships query.
	 */
	private double centerLat;

	private double centerLon;

	/**
	 * Radius handed to getShipsInsideCircle, which is given at least 50 even when this is smaller
	 * or still zero.
	 */
	private int subsRadius;

	/**
	 * Items served to the base overlay through createItem and size. Only applyResult assigns it,
	 * always as a whole list, so taps index the same list that populate() last counted.
	 */
	private ArrayList items = new ArrayList();

	/**
	 * Tap items of the load running in the background; applyResult hands them to items.
	 */
	private ArrayList loadingItems = new ArrayList();

	private boolean forceDraw = false;

	/**
	 * Allows only one CPA alarm dialog at a time. checkAlarm clears it when it opens a dialog, and
	 * the acknowledge button sets it back.
	 */
	private boolean showCpaAlarmDialog = true;

	private Context context;

	private SharedPreferences prefs;

	/**
	 * Filled from the canvas matrix on each draw. Indices 0 and 4 hold the x and y scale, and
	 * iconMatrix divides by them.
	 */
	public final float[] matrixValues = new float[9];
	// GeoPoints reused for draw operations
	private GeoPoint originPoint = new GeoPoint(0, 0);
	private Waypoint waypoint = new Waypoint();
	private GeoPoint spareGeoPoint = new GeoPoint(0, 0);
	private GeoPoint shipPoint = new GeoPoint(0, 0);
	private GeoPoint predictedPoint = new GeoPoint(0, 0);
	private GeoPoint tcpaPoint = new GeoPoint(0, 0);

	// current map zoom level
	public int zoomLevel;

	// Matrices reused for rotation and scaling of the target bitmaps
	private final Matrix canvasMatrix = new Matrix();
	private final Matrix iconMatrix = new Matrix();

	// screen points reused for draw operations
	private Point spareScreenPoint = new Point();
	private Point tmpScreenPoint = new Point();
	private Point screenPoint = new Point();
	private Point predictedScreenPoint = new Point();
	private Point tcpaScreenPoint = new Point();

	// Bitmap for rendering
	protected final Bitmap DIRECTION_BOAT_BITMAP;

	// Bitmap for rendering navigation aids
	protected final Bitmap NAVAID_BITMAP;

	// Bitmap for rendering class A green targets
	protected final Bitmap AIS_CLASS_A_GREEN_BITMAP;

	// Bitmap for rendering class A red targets undergoing a CPA Alarm
	protected final Bitmap AIS_CLASS_A_RED_BITMAP;

	// Bitmap for rendering class A anchored targets
	protected final Bitmap AIS_CLASS_A_ANCHORED_BITMAP;

	// Bitmap for rendering class A fishing targets
	protected final Bitmap AIS_CLASS_A_FISHING_BITMAP;

	// Bitmap for rendering class A restricted manoeuvrability targets
	protected final Bitmap AIS_CLASS_A_RESTRICTED_BITMAP;

	// Bitmap for rendering class B green targets
	protected final Bitmap AIS_CLASS_B_GREEN_BITMAP;

	// Bitmap for rendering class B red targets undergoing a CPA Alarm
	protected final Bitmap AIS_CLASS_B_RED_BITMAP;

	// Bitmap for rendering class B MMSI 94100 targets
	protected final Bitmap AIS_CLASS_B_94100_YELLOW_BITMAP;

	// Bitmap for rendering AIS navigation aids in normal position
	protected final Bitmap AIS_ATON_BITMAP;

	// Bitmap for rendering AIS navigation aids off position
	protected final Bitmap AIS_ATON_OFF_BITMAP;

	// Bitmap for rendering AIS Virtual navigation aids on position
	protected final Bitmap AIS_ATON_VIRTUAL_BITMAP;

	// Bitmap for rendering AIS Virtual navigation aids off position
	protected final Bitmap AIS_ATON_VIRTUAL_OFF_BITMAP;

	// Bitmap for rendering AIS SART in distress
	protected final Bitmap AIS_SART_DISTRESS_BITMAP;

	// Bitmap for rendering AIS SART in test mode
	protected final Bitmap AIS_SART_TESTING_BITMAP;

	// Bitmap for rendering AIS SART Aircraft
	protected final Bitmap AIS_SART_AIRCRAFT_BITMAP;

	// Bitmap for rendering AIS BASE STATIONS
	protected final Bitmap AIS_BASE_STATION_BITMAP;

	protected final Bitmap AIS_BASE_STATION_BLUE_BITMAP;

	// Bitmap for rendering class A blue targets
	protected final Bitmap AIS_CLASS_A_BLUE_BITMAP;

	protected final Bitmap AIS_CLASS_A_LIGHT_BLUE_BITMAP;

	protected final Bitmap AIS_CLASS_A_PURPLE_BITMAP;

	protected final Bitmap AIS_CLASS_A_ANCHORED_BLUE_BITMAP;

	protected final Bitmap AIS_CLASS_A_FISHING_BLUE_BITMAP;

	protected final Bitmap AIS_CLASS_A_RESTRICTED_BLUE_BITMAP;

	// Bitmap for rendering class B blue targets
	protected final Bitmap AIS_CLASS_B_BLUE_BITMAP;

	protected final Bitmap AIS_CLASS_B_PURPLE_BITMAP;

	protected final Bitmap AIS_CLASS_B_LIGHT_BLUE_BITMAP;

	// Bitmap for rendering AIS targets
	protected Bitmap ais_target_bitmap;

	// Drawable for use when no icon is associated with the point
	Drawable defaultIcon;
	/**
	 * These file names double as keys. getIconFileName returns one, getTargetBitmap maps it to a
	 * decoded bitmap, and loadShips strips the extension to look up a drawable of the same name. A
	 * name with no matching drawable leaves its tap item on defaultIcon.
	 */
	protected final String AIS_CLASS_A_GREEN_ICON = "ais_class_a_green.png";
	protected final String AIS_CLASS_A_RED_ICON = "ais_class_a_red.png";
	protected final String AIS_CLASS_A_ANCHORED_ICON = "ais_class_a_anchored.png";
	protected final String AIS_CLASS_A_FISHING_ICON = "ais_class_a_fishing.png";
	protected final String AIS_CLASS_A_RESTRICTED_ICON = "ais_class_a_restricted.png";
	protected final String AIS_CLASS_B_GREEN_ICON = "ais_class_b_green.png";
	protected final String AIS_CLASS_B_RED_ICON = "ais_class_b_red.png";
	protected final String AIS_CLASS_B_94100_YELLOW_ICON = "ais_class_b_buoy.png";
	protected final String AIS_ATON_ICON = "ais_aton.png";
	protected final String AIS_ATON_OFF_ICON = "ais_aton_off.png";
	protected final String AIS_ATON_VIRTUAL_ICON = "ais_aton_virtual.png";
	protected final String AIS_ATON_VIRTUAL_OFF_ICON = "ais_aton_virtual_off.png";
	protected final String AIS_SART_DISTRESS_ICON = "ais_sart_distress.png";
	protected final String AIS_SART_TESTING_ICON = "ais_sart_testing.png";
	protected final String AIS_SART_AIRCRAFT_ICON = "ais_sart_aircraft.png";
	protected final String AIS_BASE_STATION_ICON = "ais_base_station.png";
	protected final String AIS_BASE_STATION_BLUE_ICON = "ais_base_station_blue.png";
	protected final String AIS_CLASS_A_BLUE_ICON = "ais_class_a_blue.png";
	protected final String AIS_CLASS_A_LIGHT_BLUE_ICON = "ais_class_a_light_blue.png";
	protected final String AIS_CLASS_A_PURPLE_ICON = "ais_class_a_purple.png";
	protected final String AIS_CLASS_A_ANCHORED_BLUE_ICON = "ais_class_a_anchored_blue.png";
	protected final String AIS_CLASS_A_FISHING_BLUE_ICON = "ais_class_a_fishing_blue.png";
	protected final String AIS_CLASS_A_RESTRICTED_BLUE_ICON = "ais_class_a_restricted_blue.png";
	protected final String AIS_CLASS_B_BLUE_ICON = "ais_class_b_blue.png";
	protected final String AIS_CLASS_B_PURPLE_ICON = "ais_class_b_purple.png";
	protected final String AIS_CLASS_B_LIGHT_BLUE_ICON = "ais_class_b_light_blue.png";

	// The 'center' of our bitmaps: half of the bitmap's width and height.
	public final float boatOffsetX;
	public final float boatOffsetY;
	public final float navOffsetX;
	public final float navOffsetY;

	// Paint that will be used to color the bitmap
	protected final Paint bitmapPaint = new Paint();

	protected final Paint circlePaint = new Paint();

	/**
	 * Wall-clock bounds of the last draw. The message handler also uses lastDrawEnd to request a
	 * redraw only when 2 seconds have passed since the last draw finished.
	 */
	private long lastDrawStart = 0;
	private long lastDrawEnd = 0;

	/**
	 * Cached settings, read in the constructor. onSharedPreferenceChanged refreshes all of them
	 * except shortAvgMinutes and longAvgMinutes, which keep their start-up values.
	 */
	private int shortAvgMinutes;
	private int longAvgMinutes;
	private int removeMinutes;
	private int maxDistCpaCalc;
	private int cogPredictorMinutes;
	private int trackMinutes;
	private boolean cpaSegment;
	private boolean showTargetName;
	private boolean showTargetSpeed;
	/**
	 * Compared against the absolute value of getCpa. The stored integer is divided by 10, so a
	 * preference of 5 gives 0.5.
	 */
	private double maxDistCpaAlarm;
	private int maxMinutesCpaAlarm;
	private int ackMinutesCpaAlarm;
	private boolean alarmCenter;
	private boolean showStoppedBoats;
	private boolean showClassB;
	private boolean alarmEnabled;
	private boolean alarmSound;
	/**
	 * Each target's MMSI is compared with this to recognise own ship. It stays 0 when the
	 * preference does not parse as an integer.
	 */
	private int ownMmsi;

	/**
	 * Set true by the first message the service handler receives, not by binding, and set false by
	 * stopListeningToNmea. It gates the periodic history purge and decides whether
	 * startListeningToNmea builds a new ServiceManager.
	 */
	private boolean listening = false;

	/**
	 * True when the NMEA source preference equals Log, ignoring case. In that case nowMillis
	 * follows the time messages of the replayed log instead of the wall clock.
	 */
	private boolean logSource = false;

	/**
	 * The reference time for the stale, lost and fade checks and for the 2-second load throttle.
	 * Each incoming message sets it from the wall clock, or a time message sets it when replaying
	 * a log. It is zero until the first message.
	 */
	private long nowMillis = 0;

	// Use PeriodFormatter to convert a difference in millis to minutes and
	// seconds
	private PeriodFormatter ageFormatter = new PeriodFormatterBuilder()
			.appendMinutes().appendSuffix("min", "min").appendSeparator(" ")
			.printZeroAlways().appendSeconds().appendSuffix("s", "s")
			.toFormatter();

	/**
	 * timeFormatter prints a ship's update time when own position is unknown, and dateFormatter
	 * stamps meteo data. Both get the chosen locale and time zone applied each time they print.
	 */
	private DateTimeFormatter timeFormatter = DateTimeFormat
			.forPattern("HH:mm:ss zz");
	private DateTimeFormatter dateFormatter = DateTimeFormat
			.forPattern("dd-MMM HH:mm");

	/**
	 * Guard set while a load runs. A ShipLoadTask that starts while it is set skips the database
	 * work and returns an empty ship list. Both loadShips and applyResult clear it.
	 */
	public boolean processing = false;

	private DB_AIS_Target database;

	/**
	 * applyResult sets this to whether the last load produced any ships. draw only logs it.
	 */
	protected volatile boolean shouldDraw = false;

	/**
	 * The ships that are drawn and checked for alarms. applyResult clears and refills this same
	 * list on the UI thread instead of replacing it.
	 */
	private volatile ArrayList activeShips;

	/**
	 * applyResult replaces navAids and baseStations by reference with the lists that loadShips
	 * fetched.
	 */
	private ArrayList navAids;

	private ArrayList baseStations;

	/**
	 * Dashed green paint for the course predictor. cpaLinePaint draws the predictor instead when
	 * the target is in CPA alarm.
	 */
	private Paint courseLinePaint;

	private Paint cpaLinePaint;

	private Paint cpaCirclePaint;

	private Paint alarmLinePaint;

	private Paint trackPaint;

	// size of text in pixels
	private int textHeight;

	private Paint textPaint;

	// fill color for backpaint
	private Paint labelBackPaint;

	// Path reused for drawing the label background
	private Path labelPath;

	/**
	 * A transparent marker added to the map once. onTap moves it to the tapped item and uses its
	 * info window to show the item's snippet.
	 */
	private Marker infoMarker;

	/**
	 * True for one second after a tap opens the info window.
	 */
	private boolean infoMarkerShown;

	/**
	 * Runs pollRunnable every 600000 ms, that is 10 minutes, to purge old position reports.
	 */
	private Handler pollHandler;

	private Runnable pollRunnable;

	/**
	 * The nowMillis at the last load started by the message handler. Compared with nowMillis, it
	 * throttles loads to one per 2000 ms and decides when a lost-signal reload is scheduled.
	 */
	private long lastProcessTime;

	private long lastPollMillis;

	/**
	 * One-shot timer that startListeningToNmea arms when no load has run for 20 seconds.
	 */
	private Handler lostSignalHandler;

	private Runnable lostSignalRunnable;

	private DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(
			Locale.US);

	private DecimalFormat integerFormat = new DecimalFormat("#", formatSymbols);

	private DecimalFormat oneDecimalFormat = new DecimalFormat("#.#",
			formatSymbols);

	private DecimalFormat twoDecimalFormat = new DecimalFormat("#.##",
			formatSymbols);

	/**
	 * UTC when the use_gmt preference is set, otherwise the device default zone. It is read once
	 * in the constructor.
	 */
	private DateTimeZone timeZone;

	private boolean useGmt;

	private Locale locale;

	/**
	 * The host activity. It provides the default strings for the settings and owns the alarm
	 * dialog, which is not shown once the activity is finishing.
	 */
	private Activity activity;

	/**
	 * Loads every target bitmap, caches the settings, adds the info marker to the map's overlays
	 * and starts the 10-minute purge timer. It does not bind to the data service; that waits for
	 * startListeningToNmea.
	 */
	public AISItemizedOverlay(Activity activity, MapView view,
			NMSMapView nmsMapView, Drawable defaultMarker) {
		super(defaultMarker);

		this.mapView = view;
		this.nmsMapView = nmsMapView;
		this.activity = activity;
		// Resources, strings and preferences come from the application context. Dialogs use the
		// activity instead, because an AlertDialog needs an activity window.
		context = SailGribApp.getAppContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// From here on, every preference change calls onSharedPreferenceChanged on this instance.
		prefs.registerOnSharedPreferenceChangeListener(this);
		zoomLevel = view.getZoomLevel();

		DIRECTION_BOAT_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.boat_green);
		NAVAID_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_aton);
		AIS_CLASS_A_GREEN_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_a_green);
		AIS_CLASS_A_RED_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_a_red);
		AIS_CLASS_A_ANCHORED_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_a_anchored);
		AIS_CLASS_A_FISHING_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_a_fishing);
		AIS_CLASS_A_RESTRICTED_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_a_restricted);
		AIS_CLASS_B_GREEN_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_b_green);
		AIS_CLASS_B_RED_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_b_red);
		AIS_CLASS_B_94100_YELLOW_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_b_buoy);
		AIS_ATON_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_aton);
		AIS_ATON_OFF_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_aton_off);
		AIS_ATON_VIRTUAL_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_aton_virtual);
		AIS_ATON_VIRTUAL_OFF_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_aton_virtual_off);
		AIS_SART_DISTRESS_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_sart_distress);
		AIS_SART_TESTING_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_sart_testing);
		AIS_SART_AIRCRAFT_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_sart_aircraft);
		AIS_BASE_STATION_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_base_station);
		AIS_BASE_STATION_BLUE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_base_station_blue);
		AIS_CLASS_A_BLUE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_a_blue);
		AIS_CLASS_A_LIGHT_BLUE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_a_light_blue);
		AIS_CLASS_A_PURPLE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_a_purple);
		AIS_CLASS_A_ANCHORED_BLUE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_a_anchored_blue);
		AIS_CLASS_A_FISHING_BLUE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_a_fishing_blue);
		AIS_CLASS_A_RESTRICTED_BLUE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_a_restricted_blue);
		AIS_CLASS_B_BLUE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_b_blue);
		AIS_CLASS_B_PURPLE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_b_purple);
		AIS_CLASS_B_LIGHT_BLUE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ais_class_b_light_blue);

		// Pivot at the bitmap center: integer half-size minus half a pixel, so a 32-pixel-wide
		// bitmap gives 15.5. Ship icons use the boat offsets and aids use the navaid offsets, so
		// an icon of another size is rotated and placed off its own center.
		boatOffsetX = (DIRECTION_BOAT_BITMAP.getWidth() / 2) - 0.5f;
		boatOffsetY = (DIRECTION_BOAT_BITMAP.getHeight() / 2) - 0.5f;
		navOffsetX = (NAVAID_BITMAP.getWidth() / 2) - 0.5f;
		navOffsetY = (NAVAID_BITMAP.getHeight() / 2) - 0.5f;

		// Stays 0 if the stored string is not a number. Only this setting catches the parse error.
		ownMmsi = 0;
		try {
			ownMmsi = Integer.parseInt(prefs.getString("own_ship_mmsi",
					"000000000"));
		} catch (NumberFormatException e) {
			Log.e(logTag, e.getMessage());
		}
		// These two are stored as strings and parsed with no catch, so a non-numeric stored value
		// throws from the constructor.
		shortAvgMinutes = Integer.parseInt(prefs.getString(
				"ais_short_avg_minutes", "5"));
		longAvgMinutes = Integer.parseInt(prefs.getString(
				"ais_long_avg_minutes", "20"));
		// Stored as ints. The defaults are parsed from the activity's string resources, so those
		// resources must hold plain integers.
		removeMinutes = prefs.getInt("ais_remove_minutes_lost_target",
				Integer.parseInt(activity
						.getString(R.string.ais_remove_minutes_lost_target_default)));
		maxDistCpaCalc = prefs.getInt("ais_max_dist_cpa_calculation",
				Integer.parseInt(activity
						.getString(R.string.ais_max_dist_cpa_calculation_default)));
		cogPredictorMinutes = prefs.getInt("ais_minutes_cog_predictor",
				Integer.parseInt(activity
						.getString(R.string.ais_minutes_cog_predictor_default)));
		trackMinutes = prefs.getInt("ais_minutes_track", Integer.parseInt(activity
				.getString(R.string.ais_minutes_track_default)));
		cpaSegment = prefs.getBoolean("ais_cpa_segment", false);
		showTargetName = prefs.getBoolean("ais_show_target_name", false);
		showTargetSpeed = prefs.getBoolean("ais_show_target_speed", false);
		// Integer preference divided by 10: a stored 5 becomes 0.5.
		maxDistCpaAlarm = (double) prefs
				.getInt("ais_max_dist_cpa_alarm",
						Integer.parseInt(activity
								.getString(R.string.ais_max_dist_cpa_alarm_default))) / 10;
		maxMinutesCpaAlarm = prefs.getInt("ais_max_minutes_cpa_alarm",
				Integer.parseInt(activity
						.getString(R.string.ais_max_minutes_cpa_alarm_default)));
		ackMinutesCpaAlarm = prefs.getInt("ais_ack_minutes_cpa_alarm",
				Integer.parseInt(activity
						.getString(R.string.ais_ack_minutes_cpa_alarm_default)));
		alarmCenter = prefs.getBoolean("ais_alarm_center", true);

		showStoppedBoats = prefs.getBoolean("show_stopped_boats", true);
		showClassB = prefs.getBoolean("show_class_b_ais", true);

		alarmEnabled = prefs.getBoolean("ais_alarm", false);
		alarmSound = prefs.getBoolean("ais_alarm_sound", false);

		database = new DB_AIS_Target();

		// defaultIcon has no initializer, so this always loads boat_grey on construction.
		if (defaultIcon == null) {
			defaultIcon = context.getResources().getDrawable(
					R.drawable.boat_grey);
		}

		activeShips = new ArrayList();
		navAids = new ArrayList();
		baseStations = new ArrayList();

		// ------------------------------
		// our nav line
		courseLinePaint = new Paint();
		courseLinePaint.getStyle();
		courseLinePaint.setStyle(Paint.Style.STROKE);
		courseLinePaint.setStrokeWidth(2);
		courseLinePaint.setAntiAlias(true);
		courseLinePaint.setColor(Color.rgb(0, 142, 16));
		// Dash pattern of 10 on, 5 off, 5 on, 5 off pixels, with the pattern started 3 pixels in.
		courseLinePaint.setPathEffect(new DashPathEffect(new float[] { 10, 5,
				5, 5 }, 3));

		cpaLinePaint = new Paint();
		cpaLinePaint.getStyle();
		cpaLinePaint.setStyle(Paint.Style.STROKE);
		cpaLinePaint.setStrokeWidth(4);
		cpaLinePaint.setAntiAlias(true);
		cpaLinePaint.setColor(Color.RED);
		cpaLinePaint.setPathEffect(new DashPathEffect(new float[] { 10, 5, 5,
				5 }, 3));

		cpaCirclePaint = new Paint();
		cpaCirclePaint.getStyle();
		cpaCirclePaint.setStyle(Paint.Style.FILL);
		cpaCirclePaint.setStrokeWidth(2);
		cpaCirclePaint.setAntiAlias(true);
		cpaCirclePaint.setColor(Color.BLUE);

		alarmLinePaint = new Paint();
		alarmLinePaint.getStyle();
		alarmLinePaint.setStyle(Paint.Style.FILL);
		alarmLinePaint.setStrokeWidth(5);
		alarmLinePaint.setAntiAlias(true);
		alarmLinePaint.setColor(Color.YELLOW);

		trackPaint = new Paint();
		trackPaint.getStyle();
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(2);
		trackPaint.setAntiAlias(true);
		// Track dashes are 5 on, 5 off, 10 on, 5 off pixels, with no phase offset.
		trackPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5, 10, 5 },
				0));
		trackPaint.setColor(Color.DKGRAY);

		// Text size in pixels is 12 density-independent units times the screen density; density 2
		// gives 24 pixels. Label boxes are sized from this value.
		textHeight = (int) (context.getResources().getDisplayMetrics().density * 12);
		textPaint = new Paint();
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textHeight);
		textPaint.setColor(Color.DKGRAY);

		// prepare the label background Paint. We want this WHITE and
		// FILL_AND_STROKE with a CornerPathEffect of 8 pixels so that the
		// corners of our paths will be rounded off slightly.
		labelBackPaint = new Paint();
		labelBackPaint.getStyle();
		labelBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		labelBackPaint.setStrokeWidth(2);
		labelBackPaint.setAntiAlias(true);
		labelBackPaint.setStrokeJoin(Paint.Join.ROUND);
		labelBackPaint.setStrokeCap(Paint.Cap.ROUND);
		// Rounds label box corners with an 8-pixel radius.
		labelBackPaint.setPathEffect(new CornerPathEffect(8));
		labelBackPaint.setColor(Color.rgb(255, 255, 255));
		// draw resets this alpha to 255, or to the fade alpha, for every target. The 200 lasts
		// only until the first target is drawn.
		labelBackPaint.setAlpha(200);

		circlePaint.getStyle();
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setStrokeWidth(1);
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.WHITE);
		// Faint white fill at alpha 30.
		circlePaint.setAlpha(30);

		labelPath = new Path();


		// The marker's icon is transparent, so only its info window is visible. Its anchor is
		// centered so the window opens over the tapped point.
		infoMarker = new Marker(mapView);
		infoMarker.setAnchor(0.5f, 0.5f);
		infoMarker.setIcon(context.getResources()
				.getDrawable(R.drawable.ais_transparent));
		infoMarker.setPosition(new GeoPoint(0, 0, 0));
		infoMarker.setTitle("");
		mapView.getOverlays().add(infoMarker);

		if (pollHandler != null)
			pollHandler.removeCallbacks(pollRunnable);
		pollHandler = new Handler();
		// Each run purges reports older than ais_keep_minutes while listening, then reposts
		// itself. The cycle keeps running while not listening, until removeCallBacks stops it.
		pollRunnable = new Runnable() {
			public void run() {
				if (listening) {
					database.clearOldPositionReports(prefs.getInt(
							"ais_keep_minutes", Integer.parseInt(context
									.getString(R.string.ais_keep_minutes))));
					Log.d(logTag, "Called clearOldPositionReports, runs every 10 minutes: keep "
							+ prefs.getInt("ais_keep_minutes", Integer.parseInt(context
							.getString(R.string.ais_keep_minutes)))
							+ " minutes of history");
				}
				pollHandler.postDelayed(pollRunnable, 600000); // every 10 mns
			}
		};
		// The first purge comes 10 minutes after construction, not immediately.
		pollHandler.postDelayed(pollRunnable, 600000);

		lastProcessTime = 0;
		lastPollMillis = 0;

		// Same rule as startListeningToNmea and onSharedPreferenceChanged: only the source value
		// Log, ignoring case, switches to log time.
		String nmeaSource = prefs.getString("nmea_source", context
				.getString(R.string.nmea_settings_default_nmea_source));
		if (nmeaSource.equalsIgnoreCase("Log"))
			logSource = true;

		// The device locale is used only when its three-letter language code is French, English,
		// Spanish or German, in either code form. Any other language formats with Locale.US.
		final String language = Locale.getDefault().getISO3Language();
		String localeList[] = new String[] { "fre", "fra", "eng", "spa", "ger",
				"deu" }; // iso3languages

		DateTimeZone defaultZone = DateTimeZone.getDefault();
		useGmt = prefs.getBoolean("use_gmt", false);
		if (localeList != null && Arrays.asList(localeList).contains(language)) {
			locale = Locale.getDefault();
		} else {
			locale = Locale.US;
		}

		// timeZone is fixed here. A later change to use_gmt is not handled by
		// onSharedPreferenceChanged.
		if (useGmt) {
			timeZone = DateTimeZone.UTC;
		} else {
			timeZone = defaultZone;
		}
	}

	/**
	 * Adds to the items of the running load. populate() must follow every change to items so that
	 * the base class picks up the new count and items; applyResult calls it.
	 */
	public void addItem(GeoPoint point, String title, String snippet,
			Drawable icon, int marker) {
		// Runs on the load's background thread, so it touches only loadingItems and never the
		// items list that taps read. The hotspot is centered so the icon sits on its point.
		OverlayItem item = new OverlayItem(title, snippet, point);
		item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		item.setMarker(icon);
		loadingItems.add(item);
	}

	/**
	 * When already bound, it unbinds first and then binds again, so the service connection starts
	 * fresh.
	 */
	public void bindExternalDataService() {
		if (dataService != null) {
			if (dataService.isBound()) {
				dataService.unbind();
				Log.d(logTag, "Unbinding from ExternalDataService");
			}
			dataService.bind();
			Log.d(logTag, "Binding to ExternalDataService");
		}
	}

	/**
	 * Runs checkAlarm on every active ship. applyResult calls this after each load while
	 * navigating, so alarms follow the latest data.
	 */
	public void checkForAlerts() {
		if (debug) {
			Log.d(logTag, "checking alerts for " + activeShips.size()
					+ " active ships");
			logger.debug(logTag + " checking alerts for "
					+ activeShips.size() + " active ships");
		}
		for (int i = 0; i < activeShips.size(); i++) {
			checkAlarm((ActiveShip) activeShips.get(i), 0);
		}
	}

	@Override
	public OverlayItem createItem(int i) {
		return ((OverlayItem) items.get(i));
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		if (!enabled)
			return;
		if (shadow)
			return;

		zoomLevel = mapview.getZoomLevel();
		int countBoats = 0;

		// Read on every frame, so toggling internet AIS or navigation mode takes effect without a
		// reload.
		boolean useAISOverInternet = prefs.getBoolean("ais_over_internet", true);
		boolean inNavigation = prefs.getBoolean("in_navigation", false);

		lastDrawStart = System.currentTimeMillis();

		if (debug) {
			Log.d(logTag, "draw shouldDrawAISTargets: " + shouldDraw);
		}
		// An empty ship list returns here, before the aid and base-station loops run.
		if (activeShips.size() == 0) {
			if (debug) {
				Log.d(logTag,
						"draw(): No AIS targets to be potentially drawn: activeShips.size()==0");
				logger.debug(logTag
								+ "draw(): No AIS targets to be potentially drawn: activeShips.size()==0");
			}

			return;
		} else {
			if (debug) {
				Log.d(logTag, "draw(): Found " + activeShips.size()
						+ " AIS targets to be potentially drawn");
				logger.debug(logTag + " draw(): Found " + activeShips.size()
						+ " AIS targets to be potentially drawn");
			}
		}

		Projection projection = mapview.getProjection();

		// get the canvas's matrix, we'll use its scale values to undo the
		// canvas scaling on each bitmap we draw
		canvas.getMatrix(canvasMatrix);
		canvasMatrix.getValues(matrixValues);

		for (int pointIdx = 0; pointIdx < activeShips.size(); pointIdx++) {

			// First filters: own ship is hidden only while navigating, and lost targets are always
			// hidden. The same rules are applied again in loadShips when the tap items are built.
			if (!(isOwnShip(((ActiveShip) activeShips.get(pointIdx)))
					&& inNavigation)
					&& !isLostTarget((ActiveShip) activeShips.get(pointIdx))) {

				// Targets whose source is not 0 are drawn only when ais_over_internet is on.
				if (useAISOverInternet
						|| ((ActiveShip) activeShips.get(pointIdx)).getSource() == 0) {

					// Three more rules: a ship slower than 0.2 needs show_stopped_boats, a type-18
					// target needs showClassB, and a target without meteo data needs zoom 10 or
					// more.
					if (!(((ActiveShip) activeShips.get(pointIdx)).getSpeed() < 0.2 && !showStoppedBoats)
							&& 
								(showClassB|| !isClassBTarget((ActiveShip) activeShips.get(pointIdx)))
							
								&&
							! (((ActiveShip) activeShips.get(pointIdx)).getMeteoHydro().getUpdated() == 0 && mapview.getZoomLevel()<10)){

						countBoats++;

						this.shipPoint.setCoords(
								((ActiveShip) activeShips.get(pointIdx))
										.getLat(),
								((ActiveShip) activeShips.get(pointIdx))
										.getLon());

						// convert the Lat/Lon of this point into
						// it's corresponding screen coordinate
						projection.toPixels(shipPoint, screenPoint);

						// Uses the reported heading unless it equals 511, in which case it falls
						// back to course.
						double headingOfShip = (((ActiveShip) activeShips.get(pointIdx))
								.getHeading() != 511.0 ? ((ActiveShip) activeShips
								.get(pointIdx)).getHeading()
								: ((ActiveShip) activeShips.get(pointIdx))
										.getCourse());
						
						// Targets whose MMSI starts with 94100 get the buoy icon and are never
						// rotated.
						if (Integer.toString(((ActiveShip) activeShips.get(pointIdx)).getMmsi()).startsWith("94100"))  
							headingOfShip = 0.00;
						// rotate the bitmap around its center
						this.iconMatrix
								.setRotate((float) headingOfShip, boatOffsetX,
										boatOffsetY);
						// Order matters because each post step acts on the result so far. With a
						// canvas scale of 2, postScale applies 0.5, so a 32-pixel icon still
						// covers 32 screen pixels. Translating to the screen point last keeps that
						// point itself unscaled.
						this.iconMatrix.postTranslate(-boatOffsetX,
								-boatOffsetY); // shift the bitmap center to the
												// origin
						// Post-scale our matrix with the global map scale
						// (inverted so as to undo the scaling applied to the canvas when zooming out or zooming in)
						this.iconMatrix.postScale(1 / matrixValues[0], 1 / matrixValues[4]);
						// Post-translate our matrix so the boat bitmap is drawn
						// at the correct point on the canvas
						this.iconMatrix.postTranslate(screenPoint.x,
								screenPoint.y);
												
						ais_target_bitmap = getTargetBitmap(getIconFileName((ActiveShip) activeShips
								.get(pointIdx)));

						// The paints are shared across targets, so every alpha is reset here.
						// Otherwise a faded target would dim the ones drawn after it.
						bitmapPaint.setAlpha(255);
						courseLinePaint.setAlpha(255);
						cpaLinePaint.setAlpha(255);
						textPaint.setAlpha(255);
						labelBackPaint.setAlpha(255);
						trackPaint.setAlpha(255);
						cpaCirclePaint.setAlpha(255);
						alarmLinePaint.setAlpha(150);
						
						// A stale target's fade alpha is applied to every paint. The alarm line
						// scales its base 150 by alpha/250, so alpha 125 gives 75.
						if (isStale(((ActiveShip) activeShips.get(pointIdx))
								.getUpdated())) {
							int alpha = getFadeAlpha(((ActiveShip) activeShips
									.get(pointIdx)).getUpdated());
							if (verbose) {
								int referenceTime = (int) ((System
										.currentTimeMillis() - ((ActiveShip) activeShips
										.get(pointIdx)).getUpdated()) / 1000);
								Log.d(logTag,
										"Dimmed target "
												+ ((ActiveShip) activeShips
														.get(pointIdx))
														.getShipname()
												+ " age secondes: "
												+ referenceTime + " / alpha: "
												+ alpha);
							}
							bitmapPaint.setAlpha(alpha);
							courseLinePaint.setAlpha(alpha);
							cpaLinePaint.setAlpha(alpha);
							textPaint.setAlpha(alpha);
							labelBackPaint.setAlpha(alpha);
							trackPaint.setAlpha(alpha);
							cpaCirclePaint.setAlpha(alpha);
							alarmLinePaint.setAlpha((int)(alpha/250.0*150));
						}						
						// Draw our bitmap to the canvas with our paint and matrix
						canvas.drawBitmap(ais_target_bitmap, iconMatrix,
								bitmapPaint);
						// -------------------------------------------

						// ------------- draw ship name if known and showShipName is On
						if (showTargetName
								&& !((ActiveShip) activeShips.get(pointIdx))
										.getShipname().equalsIgnoreCase(
												context
														.getString(R.string.ais_msg_name_unknown))) {
							this.shipPoint.setCoords(
									((ActiveShip) activeShips.get(pointIdx))
											.getLat(),
									((ActiveShip) activeShips.get(pointIdx))
											.getLon());

							// generate our Screen Pixel coordinates from our lat/long
							// GeoPoint
							projection.toPixels(shipPoint, screenPoint);

							// Resulting text to draw
							String displayText = ((ActiveShip) activeShips
									.get(pointIdx)).getShipname()
									.substring(
											0,
											Math.min(
													((ActiveShip) activeShips
															.get(pointIdx))
															.getShipname()
															.length(), 20))
									.trim();

							// Buoy-type names are shortened further, to 8 characters, after the
							// general cut to 20.
							if (Integer.toString(((ActiveShip) activeShips.get(pointIdx)).getMmsi()).startsWith("94100"))  
								displayText = displayText.substring(
												0,
												Math.min(
														displayText.length(),
														8))
												.trim();

							// calculate the width
							float labelWidth = textPaint
									.measureText(displayText);

							int labelYOffset = 25;// pixels
							int labelXOffset = 0;

							// define the path we're going to use to draw the label
							// background
							labelPath.rewind();
							labelPath.setFillType(Path.FillType.EVEN_ODD);

							labelXOffset = screenPoint.x;
							labelYOffset = screenPoint.y + 25;
							// The box runs from textHeight+1 above the baseline to 1 pixel below
							// it, and reaches 1 pixel past the text on each side. The baseline
							// sits 25 pixels below the ship, so the box always fits the measured
							// text.
							labelPath.moveTo(labelXOffset - 1, labelYOffset
									- textHeight - 1);
							labelPath.lineTo(labelXOffset + labelWidth + 1,
									labelYOffset - textHeight - 1);
							labelPath.lineTo(labelXOffset + labelWidth + 1,
									labelYOffset - textHeight + (textHeight + 1));
							labelPath.lineTo(labelXOffset - 1, labelYOffset
									- textHeight + (textHeight + 1));
							labelPath.close();

							// draw the opaque label background onto the canvas
							canvas.drawPath(labelPath, labelBackPaint);
							// draw the label text
							canvas.drawText(displayText, labelXOffset,
									labelYOffset, textPaint);
						}

						// ------------- draw ship SOG if non zero
						if (showTargetSpeed
								&& ((ActiveShip) activeShips.get(pointIdx))
										.getSpeed() > 0
								&& !Integer.toString(((ActiveShip) activeShips.get(pointIdx)).getMmsi()).startsWith("94100")) {
                            // Speed labels are skipped for stopped targets and for the 94100 buoy
                            // type.
                            shipPoint.setCoords(
                                    ((ActiveShip) activeShips.get(pointIdx)).getLat(),
                                    ((ActiveShip) activeShips.get(pointIdx)).getLon());
                            // generate our Screen Pixel coordinates from our lat/long GeoPoint
                            projection.toPixels(shipPoint, screenPoint);

							// Resulting text to draw
							String displayText = String.format("%1$,.1f",
									((ActiveShip) activeShips.get(pointIdx))
											.getSpeed()).trim();
							// The short-average speed is appended only when it lies between 0.3
							// and 50 and its course is within 30 degrees of the reported course;
							// speed 8.2 with a matching 8.0 gives "8.2 | 8.0". The long average
							// uses the same test.
							if (((ActiveShip) activeShips.get(pointIdx))
									.getShortAvgSOG() > 0.3
									&& ((ActiveShip) activeShips
											.get(pointIdx)).getShortAvgSOG() < 50
									&& GeoMath
											.getAngle2Directions(
													((ActiveShip) activeShips
															.get(pointIdx))
															.getCourse(),
													((ActiveShip) activeShips
															.get(pointIdx))
															.getShortAvgCOG()) < 30)
								displayText = displayText
										+ " | "
										+ String.format(
												"%1$,.1f",
												((ActiveShip) activeShips
														.get(pointIdx)).getShortAvgSOG())
												.trim();
							if (((ActiveShip) activeShips.get(pointIdx))
									.getLongAvgSOG() > 0.3
									&& ((ActiveShip) activeShips
											.get(pointIdx)).getLongAvgSOG() < 50
									&& GeoMath
											.getAngle2Directions(
													((ActiveShip) activeShips
															.get(pointIdx))
															.getCourse(),
													((ActiveShip) activeShips
															.get(pointIdx))
															.getLongAvgCOG()) < 30)
								displayText = displayText
										+ " | "
										+ String.format(
												"%1$,.1f",
												((ActiveShip) activeShips
														.get(pointIdx)).getLongAvgSOG())
												.trim();

							// calculate the width
							float labelWidth = textPaint
									.measureText(displayText);

							int labelYOffset = 25;// pixels
							int labelXOffset = 0;
							// define the path we're going to use to draw the label
							// background
							labelPath.rewind();
							labelPath.setFillType(Path.FillType.EVEN_ODD);

							labelXOffset = screenPoint.x;
							// below the name label when one is shown
							labelYOffset = screenPoint.y + 25
									+ (showTargetName
											&& !((ActiveShip) activeShips.get(pointIdx))
													.getShipname().equalsIgnoreCase(
															context.getString(R.string.ais_msg_name_unknown))
											? (textHeight + 2) : 0);

							labelPath.moveTo(labelXOffset - 1, labelYOffset
									- textHeight - 1);
							labelPath.lineTo(labelXOffset + labelWidth + 1,
									labelYOffset - textHeight - 1);
							labelPath.lineTo(labelXOffset + labelWidth + 1,
									labelYOffset - textHeight + (textHeight + 1));
							labelPath.lineTo(labelXOffset - 1, labelYOffset
									- textHeight + (textHeight + 1));
							labelPath.close();

							// draw the opaque label background onto the canvas
							canvas.drawPath(labelPath, labelBackPaint);
							// draw the label text
							canvas.drawText(displayText, labelXOffset,
									labelYOffset, textPaint);
						}

						// ------------- draw distance and Bearing to SART Target or
						// MOB Target

						if (inNavigation
								&& (Integer.toString(
										((ActiveShip) activeShips.get(pointIdx)).getMmsi()).startsWith(
										"970")
										|| Integer.toString(
												((ActiveShip) activeShips
														.get(pointIdx)).getMmsi()).startsWith(
												"972") || Integer.toString(
										((ActiveShip) activeShips.get(pointIdx)).getMmsi()).startsWith(
										"974"))) {
                            // Reached only while navigating, and only for MMSIs starting with 970,
                            // 972 or 974, the prefixes getIconFileName maps to the SART icons.
                            shipPoint
									.setCoords(
											((ActiveShip) activeShips.get(pointIdx))
													.getLat(),
											((ActiveShip) activeShips.get(pointIdx))
													.getLon());

                            // generate our Screen Pixel coordinates from our lat/long GeoPoint
                            projection.toPixels(shipPoint, screenPoint);

							// Resulting text to draw
							String displayText = "AIS-MOB";
							// The database decides whether this MMSI is a testing SART. That
							// choice also selects the testing icon in getIconFileName.
							if (database
									.isTestingAisSart((((ActiveShip) activeShips
											.get(pointIdx)).getMmsi())))
								displayText = "AIS-MOB TEST";

							// calculate the width
							float labelWidth = textPaint
									.measureText(displayText);

							int labelYOffset = 85;// pixels
							int labelXOffset = 0;
							// define the path we're going to use to draw the label
							// background
							labelPath.rewind();
							labelPath.setFillType(Path.FillType.EVEN_ODD);

							// The label is centered on a point 40 pixels right of the target, so a
							// 60-pixel label starts 10 pixels right of it.
							labelXOffset = screenPoint.x + 40
									- (int) (labelWidth / 2);
							labelYOffset = screenPoint.y + 85;
							labelPath.moveTo(labelXOffset - 1, labelYOffset
									- textHeight - 1);
							labelPath.lineTo(labelXOffset + labelWidth + 1,
									labelYOffset - textHeight - 1);
							labelPath.lineTo(labelXOffset + labelWidth + 1,
									labelYOffset - textHeight + (textHeight + 1));
							labelPath.lineTo(labelXOffset - 1, labelYOffset
									- textHeight + (textHeight + 1));
							labelPath.close();

							// draw the opaque label background onto the canvas
							canvas.drawPath(labelPath, labelBackPaint);
							// draw the label text
							canvas.drawText(displayText, labelXOffset,
									labelYOffset, textPaint);

							// distance and Bearing
							displayText = (ownLat != 0.0 && ownLon != 0.0 ? String
									.format("%1$,.1f",
											((ActiveShip) activeShips
													.get(pointIdx))
													.getDistance())
									+ "nm"
									: "")
									+ " / "
									+ (ownLat != 0.0 && ownLon != 0.0 ? String
											.format("%1$,.0f",
													GeoMath.bearing(ownLat,
															ownLon,
															((ActiveShip) activeShips
																	.get(pointIdx))
																	.getLat(),
															((ActiveShip) activeShips
																	.get(pointIdx))
																	.getLon()))
											+ "\u00B0" : "");

							// calculate the width
							labelWidth = textPaint.measureText(displayText);

							labelYOffset = 85;// pixels
							labelXOffset = 0;
							// define the path we're going to use to draw the label
							// background
							labelPath.rewind();
							labelPath.setFillType(Path.FillType.EVEN_ODD);

							labelXOffset = screenPoint.x + 40
									- (int) (labelWidth / 2);
							// The second line sits textHeight+2 below the first, so the two boxes
							// do not overlap.
							labelYOffset = screenPoint.y + 85 + (textHeight + 2);
							labelPath.moveTo(labelXOffset - 1, labelYOffset
									- textHeight - 1);
							labelPath.lineTo(labelXOffset + labelWidth + 1,
									labelYOffset - textHeight - 1);
							labelPath.lineTo(labelXOffset + labelWidth + 1,
									labelYOffset - textHeight + (textHeight + 1));
							labelPath.lineTo(labelXOffset - 1, labelYOffset
									- textHeight + (textHeight + 1));
							labelPath.close();

							// draw the opaque label background onto the canvas
							canvas.drawPath(labelPath, labelBackPaint);
							// draw the label text
							canvas.drawText(displayText, labelXOffset,
									labelYOffset, textPaint);
						}

						// ======================================================
						// Draw the COG predictor 
						if (((ActiveShip) activeShips.get(pointIdx))
								.getMsg_type() != 9
								&& ((ActiveShip) activeShips.get(pointIdx))
										.getSpeed() > 0.2
								&& !Integer.toString(
										((ActiveShip) activeShips.get(pointIdx)).getMmsi()).startsWith(
										"94100")) {
							// draw the COG predictor on the map
							double[] predDest = GeoMath
									.loxo_destination(
											((ActiveShip) activeShips
													.get(pointIdx)).getLat(),
											((ActiveShip) activeShips
													.get(pointIdx)).getLon(),
											((ActiveShip) activeShips
													.get(pointIdx))
													.getCourse(),
											((ActiveShip) activeShips
													.get(pointIdx)).getSpeed()
													* cogPredictorMinutes
													/ 60);

							// The predictor ends where the target would be after
							// cogPredictorMinutes on its course at its speed. 12 knots for 10
							// minutes gives 12*10/60 = 2 along the course.
							double lat2 = predDest[0];
							double lon2 = predDest[1];

                            predictedPoint.setCoords(lat2, lon2);

                            // generate our Screen Pixel coordinates from our lat/long GeoPoint
                            projection.toPixels(predictedPoint,
									predictedScreenPoint);

							// draw the line to the canvas
							if (isCpaAlarm((ActiveShip) activeShips
									.get(pointIdx)))
								canvas.drawLine((float) screenPoint.x,
										(float) screenPoint.y,
										(float) predictedScreenPoint.x,
										(float) predictedScreenPoint.y,
										cpaLinePaint);
							else
								canvas.drawLine((float) screenPoint.x,
										(float) screenPoint.y,
										(float) predictedScreenPoint.x,
										(float) predictedScreenPoint.y,
										courseLinePaint);

						}

						// draw the track: a line between each track point
						int updateCount = ((ActiveShip) activeShips
								.get(pointIdx)).getTrackPoints().size();
						ArrayList points = ((ActiveShip) activeShips
								.get(pointIdx)).getTrackPoints();
						// Needs more than two track points. It walks from the last point back to
						// the first, with shipPoint trailing one step behind, so each gap is
						// measured between neighbouring points.
						if (updateCount > 2) {

							shipPoint.setCoords(
									((TrackPoint) points.get(--updateCount))
											.getLatitude(),
									((TrackPoint) points.get(updateCount))
											.getLongitude());

							projection.toPixels(shipPoint, screenPoint);
							// A new Path for each ship, drawn once with trackPaint after the walk
							// finishes.
							Path trackPath = new Path();
							trackPath.moveTo(screenPoint.x, screenPoint.y);

							for (int i = ((ActiveShip) activeShips
									.get(pointIdx)).getTrackPoints().size() - 2; i >= 0; i--) {

								predictedPoint
										.setCoords(
												((TrackPoint) points.get(i))
														.getLatitude(),
												((TrackPoint) points.get(i))
														.getLongitude());

								projection.toPixels(predictedPoint,
										predictedScreenPoint);
								double distNm = GeoMath.distance(shipPoint
										.getLatitude(), shipPoint
										.getLongitude(), predictedPoint
										.getLatitude(), predictedPoint
										.getLongitude());
								// gaps over 10 nm are not joined
								if (distNm > 10)
									trackPath.moveTo(predictedScreenPoint.x,
											predictedScreenPoint.y);
								else
									trackPath.lineTo(predictedScreenPoint.x,
											predictedScreenPoint.y);
								// Moves the trailing point forward, so the next distance is
								// measured from this point.
								shipPoint.setLatitude(predictedPoint
										.getLatitude());
								shipPoint.setLongitude(predictedPoint
										.getLongitude());
							}
							canvas.drawPath(trackPath, trackPaint);

						}

						// only if we're in navigation:
						// draw cpa segment between the target position at TCPA and
						// the projected ownship position at TCPA
						if (inNavigation
								&& (((ActiveShip) activeShips.get(pointIdx))
										.getTcpa() * 60 <= cogPredictorMinutes && ((ActiveShip) activeShips
										.get(pointIdx)).getTcpa() >= 0.0)
								&& ((ActiveShip) activeShips.get(pointIdx))
										.getMsg_type() != 9) {
							// target position at TCPA
							double[] predDest = GeoMath
									.loxo_destination(
											((ActiveShip) activeShips
													.get(pointIdx)).getLat(),
											((ActiveShip) activeShips
													.get(pointIdx)).getLon(),
											((ActiveShip) activeShips
													.get(pointIdx))
													.getCourse(),
											((ActiveShip) activeShips
													.get(pointIdx)).getSpeed()
													* ((ActiveShip) activeShips
															.get(pointIdx))
															.getTcpa());

							// Both positions advance by speed times TCPA. A target at 10 knots
							// with TCPA 0.1 moves 1 along its course, and own ship moves by ownSog
							// times 0.1 along ownCog.
							double lat2 = predDest[0];
							double lon2 = predDest[1];

                            predictedPoint.setCoords(lat2, lon2);

                            // generate our Screen Pixel coordinates from our lat/long GeoPoint
                            projection.toPixels(predictedPoint, predictedScreenPoint);

                            // ownship position at TCPA
                            predDest = GeoMath.loxo_destination(ownLat, ownLon,
									ownCog, ownSog
											* ((ActiveShip) activeShips
													.get(pointIdx)).getTcpa());
							lat2 = predDest[0];
							lon2 = predDest[1];

                            tcpaPoint.setCoords(lat2, lon2);

                            // generate our Screen Pixel coordinates from our lat/long GeoPoint
                            projection.toPixels(tcpaPoint, tcpaScreenPoint);

							// draw the line to the canvas
							if (cpaSegment
									&& 
									 !( (Integer.toString(
												((ActiveShip) activeShips.get(pointIdx)).getMmsi()).startsWith("970")
											|| Integer.toString(
													((ActiveShip) activeShips.get(pointIdx)).getMmsi()).startsWith(
												"972") || Integer.toString(
											((ActiveShip) activeShips.get(pointIdx)).getMmsi()).startsWith(
											"974")) )
									)
									{
								// Drawn only when ais_cpa_segment is on and the target is not a
								// SART prefix. It draws a yellow line, blue dots of radius 5 at
								// both ends, and a thin blue line on top.
								canvas.drawLine((float) predictedScreenPoint.x,
										(float) predictedScreenPoint.y,
										(float) tcpaScreenPoint.x,
										(float) tcpaScreenPoint.y,
										alarmLinePaint);
								canvas.drawCircle((float) predictedScreenPoint.x,
										(float) predictedScreenPoint.y, 5,
										cpaCirclePaint);
								canvas.drawCircle((float) tcpaScreenPoint.x,
										(float) tcpaScreenPoint.y, 5,
										cpaCirclePaint);
								canvas.drawLine((float) predictedScreenPoint.x,
										(float) predictedScreenPoint.y,
										(float) tcpaScreenPoint.x,
										(float) tcpaScreenPoint.y,
										cpaCirclePaint);

							}
						}

					}
				}
			}
		}

		// Aids are drawn upright, with no rotation, and are faded by age like ships. Only the
		// bitmap and text paints are faded here.
		for (int pointIdx = 0; pointIdx < navAids.size(); pointIdx++) {
			// without meteo data, only shown when zoomed in
			if (((NavAid) navAids.get(pointIdx)).getMeteoHydro().getUpdated() == 0
					&& mapview.getZoomLevel() < MIN_ZOOM_LEVEL_TO_DISPLAY_TARGETS)
				continue;
            shipPoint.setCoords(((NavAid) navAids.get(pointIdx)).getLatitude(),
                    ((NavAid) navAids.get(pointIdx)).getLongitude());

            // generate our Screen Pixel coordinates from our lat/long GeoPoint
            projection.toPixels(shipPoint, screenPoint);

			// The navaid offsets center these icons. Rotation 0 keeps the matrix steps the same as
			// for ships.
			this.iconMatrix.setRotate(0, navOffsetX, navOffsetY);
			this.iconMatrix.postTranslate(-navOffsetX, -navOffsetY); // shift the bitmap
																		// center to the
																		// origin
			// Post-scale our matrix with the global map scale
			// (inverted so as to undo the scaling applied to the canvas when zooming out or zooming in)
			this.iconMatrix.postScale(1 / matrixValues[0], 1 / matrixValues[4]);
			// Post-translate our matrix so the bitmap is drawn
			// at the correct point on the canvas
			this.iconMatrix.postTranslate(screenPoint.x, screenPoint.y);
			
			ais_target_bitmap = getTargetBitmap(getNavAidIconFileName(((NavAid) navAids
					.get(pointIdx))));

			bitmapPaint.setAlpha(255);
			textPaint.setAlpha(255);
			labelBackPaint.setAlpha(255);
			
			if (isStale(((NavAid) navAids.get(pointIdx)).getUpdated())) {

				int alpha = getFadeAlpha(((NavAid) navAids.get(pointIdx))
						.getUpdated());
				bitmapPaint.setAlpha(alpha);
				textPaint.setAlpha(alpha);
				labelBackPaint.setAlpha(alpha);
			}			
			// Draw our bitmap to the canvas with our paint and matrix
			canvas.drawBitmap(ais_target_bitmap, iconMatrix, bitmapPaint);
			// The name is drawn with its baseline on the aid's own screen point, with no
			// background box.
			if (showTargetName){
	            shipPoint.setCoords(((NavAid) navAids.get(pointIdx)).getLatitude(),
	                    ((NavAid) navAids.get(pointIdx)).getLongitude());

	            // generate our Screen Pixel coordinates from our lat/long GeoPoint
	            projection.toPixels(shipPoint, screenPoint);
	            canvas.drawText(((NavAid) navAids.get(pointIdx)).getName() ,  screenPoint.x, screenPoint.y, textPaint);				
			}

		}
		
		// Base stations follow the aid rules. The blue icon marks stations that carry meteo data.
		for (int pointIdx = 0; pointIdx < baseStations.size(); pointIdx++) {
			// without meteo data, only shown when zoomed in
			if (((BaseStation) baseStations.get(pointIdx)).getMeteoHydro().getUpdated() == 0
					&& mapview.getZoomLevel() < MIN_ZOOM_LEVEL_TO_DISPLAY_TARGETS)
				continue;

            shipPoint.setCoords(((BaseStation) baseStations.get(pointIdx)).getLatitude(),
		                ((BaseStation) baseStations.get(pointIdx)).getLongitude());
	        // generate our Screen Pixel coordinates from our lat/long GeoPoint
	        projection.toPixels(shipPoint, screenPoint);
	
			this.iconMatrix.setRotate(0, navOffsetX, navOffsetY);
			this.iconMatrix.postTranslate(-navOffsetX, -navOffsetY); // shift the bitmap
			// center to the
			// origin
			// Post-scale our matrix with the global map scale
			// (inverted so as to undo the scaling applied to the canvas when zooming out or zooming in)
			this.iconMatrix.postScale(1 / matrixValues[0], 1 / matrixValues[4]);
			// Post-translate our matrix so the bitmap is drawn
			// at the correct point on the canvas
			this.iconMatrix.postTranslate(screenPoint.x, screenPoint.y);
			String iconFileName = AIS_BASE_STATION_ICON;
			if (((BaseStation) baseStations.get(pointIdx)).getMeteoHydro().getUpdated()>0)
				iconFileName = AIS_BASE_STATION_BLUE_ICON;
				
			ais_target_bitmap = getTargetBitmap(iconFileName);
	
			bitmapPaint.setAlpha(255);
			textPaint.setAlpha(255);
			labelBackPaint.setAlpha(255);
			
			if (isStale(((BaseStation) baseStations.get(pointIdx)).getUpdated())) {
				// The fade alpha is computed three times from the same timestamp, so all three
				// paints get the same value.
				bitmapPaint.setAlpha(getFadeAlpha(((BaseStation) baseStations.get(pointIdx)).getUpdated()));
				textPaint.setAlpha(getFadeAlpha(((BaseStation) baseStations.get(pointIdx)).getUpdated()));
				labelBackPaint.setAlpha(getFadeAlpha(((BaseStation) baseStations.get(pointIdx)).getUpdated()));
			}
	
			// Draw our bitmap to the canvas with our paint and matrix
			canvas.drawBitmap(ais_target_bitmap, iconMatrix, bitmapPaint);
			if (this.showTargetName) {
	            shipPoint.setCoords(((BaseStation) baseStations.get(pointIdx)).getLatitude(),
		                ((BaseStation) baseStations.get(pointIdx)).getLongitude());
		        // generate our Screen Pixel coordinates from our lat/long GeoPoint
		        projection.toPixels(shipPoint, screenPoint);
		        // Base stations are labelled with their MMSI, not with a name.
		        canvas.drawText(Integer.toString(((BaseStation) baseStations.get(pointIdx)).getMmsi()), screenPoint.x, screenPoint.y, textPaint);							
			}
		}
		
		lastDrawEnd = System.currentTimeMillis();

		if (debug) {
			Log.d(logTag, "AISItemizedOverlay drew " + countBoats
					+ " targets in " + (lastDrawEnd - lastDrawStart) + "ms");
		}

	}

	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * Starts from class A green, or from blue or light blue for targets whose source is not 0,
	 * depending on meteo data. The message type then decides. The default case and type 9
	 * overwrite the source colour, so other message types always end up class A green.
	 */
	public String getIconFileName(ActiveShip as) {
		String iconFileName = AIS_CLASS_A_GREEN_ICON;
		if (as.getSource() != 0) {
			if (as.getMeteoHydro().getUpdated() > 0)
				iconFileName = AIS_CLASS_A_LIGHT_BLUE_ICON;
			else
				iconFileName = AIS_CLASS_A_BLUE_ICON;
		}

		int msgType = as.getMsg_type();
		switch (msgType) {
		case 1: // type 1 position report
			// For type 1 the checks run in this order, and the first match wins: CPA alarm (except
			// SART prefixes), anchored or moored, restricted manoeuvrability, fishing, then the
			// SART prefixes. Every match except the SART branch picks the source's colour variant.
			if (isCpaAlarm(as)
					&& !(Integer.toString(as.getMmsi()).startsWith("970") || Integer
							.toString(as.getMmsi()).startsWith("972") || Integer
							.toString(as.getMmsi()).startsWith("974"))) {
				if (as.getSource() == 0)
					iconFileName = AIS_CLASS_A_RED_ICON;
				else
					iconFileName = AIS_CLASS_A_PURPLE_ICON;
			}else
			if (as.getStatus().equalsIgnoreCase("At anchor")
					|| as.getStatus().equalsIgnoreCase("Moored")) {
				if (as.getSource() == 0)
					iconFileName = AIS_CLASS_A_ANCHORED_ICON;
				else
					iconFileName = AIS_CLASS_A_ANCHORED_BLUE_ICON;
			} else if (as.getStatus().equalsIgnoreCase(
					"Restricted manoeuvrability")) {
				if (as.getSource() == 0)
					iconFileName = AIS_CLASS_A_RESTRICTED_ICON;
				else
					iconFileName = AIS_CLASS_A_RESTRICTED_BLUE_ICON;
			} else if (as.getStatus().equalsIgnoreCase("Engaged in Fishing")) {
				if (as.getSource() == 0)
					iconFileName = AIS_CLASS_A_FISHING_ICON;
				else
					iconFileName = AIS_CLASS_A_FISHING_BLUE_ICON;
			} else if (Integer.toString(as.getMmsi()).startsWith("970")
					|| Integer.toString(as.getMmsi()).startsWith("972")
					|| Integer.toString(as.getMmsi()).startsWith("974")) {
				// A SART prefix gets the distress icon unless the database marks the MMSI as
				// testing.
				iconFileName = AIS_SART_DISTRESS_ICON;
				if (database.isTestingAisSart((as.getMmsi())))
					iconFileName = AIS_SART_TESTING_ICON;
			} 
			break;
		case 18: // type 18 position report - Class B
		case 19:
			// Types 18 and 19 share one choice: the buoy icon for a 94100 prefix, then CPA alarm
			// red or purple, then green, light blue or blue.
			try {
				if (Integer.toString(as.getMmsi()).startsWith("94100"))
					iconFileName = AIS_CLASS_B_94100_YELLOW_ICON;
				else {
					if (isCpaAlarm(as)) {
						if (as.getSource() == 0)
							iconFileName = AIS_CLASS_B_RED_ICON;
						else
							iconFileName = AIS_CLASS_B_PURPLE_ICON;
					} else {
						if (as.getSource() == 0)
							iconFileName = AIS_CLASS_B_GREEN_ICON;
						else if (as.getMeteoHydro().getUpdated() > 0)
							iconFileName = AIS_CLASS_B_LIGHT_BLUE_ICON;
						else
							iconFileName = AIS_CLASS_B_BLUE_ICON;						
					}
				}
			} catch (NumberFormatException e) {

				// The same choice again, minus the buoy check, in case the try block throws.
				if (isCpaAlarm(as)) {
					if (as.getSource() == 0)
						iconFileName = AIS_CLASS_B_RED_ICON;
					else
						iconFileName = AIS_CLASS_B_PURPLE_ICON;
				} else {
					if (as.getSource() == 0)
						iconFileName = AIS_CLASS_B_GREEN_ICON;
					else if (as.getMeteoHydro().getUpdated() > 0)
						iconFileName = AIS_CLASS_B_LIGHT_BLUE_ICON;
					else
						iconFileName = AIS_CLASS_B_BLUE_ICON;						
				}
			}
			break;

		case 9: // AIS Search And Rescue Transmitter
			iconFileName = AIS_SART_AIRCRAFT_ICON;
			break;
		default:
			iconFileName = AIS_CLASS_A_GREEN_ICON;
		}

		return iconFileName;
	}

	/**
	 * Two flags give four icons: plain, virtual, off position, or virtual and off position.
	 */
	public String getNavAidIconFileName(NavAid na) {
		String iconFileName = AIS_ATON_ICON;
		if (na.getVirtual_aid() && !na.getOff_position())
			iconFileName = AIS_ATON_VIRTUAL_ICON;
		else if (!na.getVirtual_aid() && na.getOff_position())
			iconFileName = AIS_ATON_OFF_ICON;
		else if (na.getVirtual_aid() && na.getOff_position())
			iconFileName = AIS_ATON_VIRTUAL_OFF_ICON;

		return iconFileName;
	}

	public ServiceManager getService() {
		return dataService;
	}

	/**
	 * Matches the name against the icon constants and returns the decoded bitmap. Any name it does
	 * not know gets the class A green bitmap, so draw always has a bitmap to paint.
	 */
	public Bitmap getTargetBitmap(String iconFileName) {
		if (iconFileName.equals(AIS_CLASS_A_BLUE_ICON))
			return AIS_CLASS_A_BLUE_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_A_LIGHT_BLUE_ICON))
			return AIS_CLASS_A_LIGHT_BLUE_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_A_PURPLE_ICON))
			return AIS_CLASS_A_PURPLE_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_A_ANCHORED_BLUE_ICON))
			return AIS_CLASS_A_ANCHORED_BLUE_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_A_FISHING_BLUE_ICON))
			return AIS_CLASS_A_FISHING_BLUE_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_A_RESTRICTED_BLUE_ICON))
			return AIS_CLASS_A_RESTRICTED_BLUE_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_B_BLUE_ICON))
			return AIS_CLASS_B_BLUE_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_B_PURPLE_ICON))
			return AIS_CLASS_B_PURPLE_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_B_LIGHT_BLUE_ICON))
			return AIS_CLASS_B_LIGHT_BLUE_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_A_GREEN_ICON))
			return AIS_CLASS_A_GREEN_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_A_RED_ICON))
			return AIS_CLASS_A_RED_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_A_ANCHORED_ICON))
			return AIS_CLASS_A_ANCHORED_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_A_FISHING_ICON))
			return AIS_CLASS_A_FISHING_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_A_RESTRICTED_ICON))
			return AIS_CLASS_A_RESTRICTED_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_B_GREEN_ICON))
			return AIS_CLASS_B_GREEN_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_B_RED_ICON))
			return AIS_CLASS_B_RED_BITMAP;
		else if (iconFileName.equals(AIS_CLASS_B_94100_YELLOW_ICON))
			return AIS_CLASS_B_94100_YELLOW_BITMAP;
		else if (iconFileName.equals(AIS_ATON_ICON))
			return AIS_ATON_BITMAP;
		else if (iconFileName.equals(AIS_ATON_OFF_ICON))
			return AIS_ATON_OFF_BITMAP;
		else if (iconFileName.equals(AIS_ATON_VIRTUAL_ICON))
			return AIS_ATON_VIRTUAL_BITMAP;
		else if (iconFileName.equals(AIS_ATON_VIRTUAL_OFF_ICON))
			return AIS_ATON_VIRTUAL_OFF_BITMAP;
		else if (iconFileName.equals(AIS_SART_DISTRESS_ICON))
			return AIS_SART_DISTRESS_BITMAP;
		else if (iconFileName.equals(AIS_SART_TESTING_ICON))
			return AIS_SART_TESTING_BITMAP;
		else if (iconFileName.equals(AIS_SART_AIRCRAFT_ICON))
			return AIS_SART_AIRCRAFT_BITMAP;
		else if (iconFileName.equals(AIS_BASE_STATION_ICON))
			return AIS_BASE_STATION_BITMAP;
		else if (iconFileName.equals(AIS_BASE_STATION_BLUE_ICON))
			return AIS_BASE_STATION_BLUE_BITMAP;
		else if (iconFileName.equals(AIS_ATON_ICON))
			return AIS_ATON_BITMAP;
		else if (iconFileName.equals(AIS_ATON_VIRTUAL_ICON))
			return AIS_ATON_VIRTUAL_BITMAP;
		else if (iconFileName.equals(AIS_ATON_OFF_ICON))
			return AIS_ATON_OFF_BITMAP;
		else if (iconFileName.equals(AIS_ATON_VIRTUAL_OFF_ICON))
			return AIS_ATON_VIRTUAL_OFF_BITMAP;
		else
			return AIS_CLASS_A_GREEN_BITMAP;
	}

	public boolean isDisplayingInfoMarker() {
		return infoMarkerShown;
	}

	public boolean isListeningToNmea() {
		return listening;
	}

	@Override
	public boolean onTap(int index) {
		if (index < items.size()) {
			OverlayItem item = (OverlayItem) items.get(index);
			if (zoomLevel >= 10
					|| item.getSnippet().contains(
							context.getString(R.string.map_center_values_wind))
					|| item.getSnippet().contains(
							context.getString(R.string.map_center_values_pressure))
					|| item.getSnippet().contains(
							context.getString(R.string.map_center_values_air_temperature))
					) {
				// Copies the tapped point onto a new GeoPoint with altitude 0, so the marker never
				// shares the item's own point.
				GeoPoint tmpGeoPoint = new GeoPoint(item.getPoint()
						.getLatitude(), item.getPoint().getLongitude(), 0.0);
				infoMarker.setPosition(tmpGeoPoint);
				infoMarker.setTitle(item.getSnippet());
				infoMarker.showInfoWindow();
				infoMarkerShown = true;
				// Clears the shown flag one second later. The window itself stays open.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						infoMarkerShown = false;
					}
				}, 1000);

				
			}
		} else {
			Log.d(logTag, "overlayItemList size issue: Size " + items.size() + "Index: " + index);
		}
		return (true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
			String key) {
		if (key.equalsIgnoreCase("own_ship_mmsi")) {
			try {
				ownMmsi = Integer.parseInt(sharedPrefs.getString(
						"own_ship_mmsi", "0"));
			} catch (NumberFormatException e) {
				Log.e(logTag, e.getMessage());
			}
		} else if (key.equalsIgnoreCase("ais_max_dist_cpa_calculation")) {
			maxDistCpaCalc = sharedPrefs.getInt("ais_max_dist_cpa_calculation",
					Integer.parseInt(activity
							.getString(R.string.ais_max_dist_cpa_calculation_default)));
		} else if (key.equalsIgnoreCase("ais_max_dist_cpa_alarm")) {
			// Divided by 10 here as well, to match the constructor.
			maxDistCpaAlarm = (double) sharedPrefs.getInt(
					"ais_max_dist_cpa_alarm",
					Integer.parseInt(activity
							.getString(R.string.ais_max_dist_cpa_alarm_default))) / 10;
		} else if (key.equalsIgnoreCase("ais_max_minutes_cpa_alarm")) {
			maxMinutesCpaAlarm = sharedPrefs.getInt(
					"ais_max_minutes_cpa_alarm", Integer.parseInt(activity
							.getString(R.string.ais_max_minutes_cpa_alarm_default)));
		} else if (key.equalsIgnoreCase("ais_remove_minutes_lost_target")) {
			removeMinutes = sharedPrefs.getInt("ais_remove_minutes_lost_target",
					Integer.parseInt(activity
							.getString(R.string.ais_remove_minutes_lost_target_default)));
		} else if (key.equalsIgnoreCase("show_class_b_ais")) {
			showClassB = sharedPrefs.getBoolean("show_class_b_ais",
					true);
		} else if (key.equalsIgnoreCase("show_stopped_boats")) {
			showStoppedBoats = sharedPrefs.getBoolean("show_stopped_boats",
					true);
		} else if (key.equalsIgnoreCase("ais_minutes_cog_predictor")) {
			cogPredictorMinutes = sharedPrefs.getInt(
					"ais_minutes_cog_predictor", Integer.parseInt(activity
							.getString(R.string.ais_minutes_cog_predictor_default)));
		} else if (key.equalsIgnoreCase("ais_minutes_track")) {
			trackMinutes = sharedPrefs.getInt(
					"ais_minutes_track", Integer.parseInt(activity
							.getString(R.string.ais_minutes_track_default)));
		} else if (key.equalsIgnoreCase("ais_cpa_segment")) {
			cpaSegment = sharedPrefs.getBoolean("ais_cpa_segment",
					true);
		} else if (key.equalsIgnoreCase("ais_show_target_name")) {
			showTargetName = sharedPrefs.getBoolean("ais_show_target_name",
					false);
		} else if (key.equalsIgnoreCase("ais_show_target_speed")) {
			showTargetSpeed = sharedPrefs.getBoolean("ais_show_target_speed",
					false);
		} else if (key.equalsIgnoreCase("ais_ack_minutes_cpa_alarm")) {
			ackMinutesCpaAlarm = sharedPrefs.getInt(
					"ais_ack_minutes_cpa_alarm", Integer.parseInt(activity
							.getString(R.string.ais_ack_minutes_cpa_alarm_default)));
		} else if (key.equalsIgnoreCase("ais_alarm_center")) {
			alarmCenter = sharedPrefs.getBoolean("ais_alarm_center",
					true);
		} else if (key.equalsIgnoreCase("server_ip_address")) {
			String nmeaSource = sharedPrefs.getString("nmea_source", context
					.getString(R.string.nmea_settings_default_nmea_source));
			if (nmeaSource.equalsIgnoreCase("Log"))
				logSource = true;
			else
				logSource = false;
		} else if (key.equalsIgnoreCase("ais_alarm")) {
			alarmEnabled = sharedPrefs.getBoolean("ais_alarm", false);

		} else if (key.equalsIgnoreCase("ais_alarm_sound")) {
			alarmSound = sharedPrefs.getBoolean("ais_alarm_sound", false);

		}

	}

	/**
	 * Stops both the 10-minute purge and any pending lost-signal reload. Nothing is re-armed until
	 * the overlay is rebuilt or startListeningToNmea runs again.
	 */
	public void removeCallBacks() {
		if (pollHandler != null && pollRunnable != null) {
			pollHandler.removeCallbacks(pollRunnable);
			Log.i(logTag, "Removed handlerClearOldPositionsReports callBacks");
		}
		if (lostSignalHandler != null && lostSignalRunnable != null) {
			lostSignalHandler.removeCallbacks(lostSignalRunnable);
			Log.i(logTag, "Removed handler callBacks");
		}
	}

	@Override
	public void setEnabled(boolean en) {
		enabled = en;
	}

	public void setShowCpaAlarmDialog(boolean bool) {
		showCpaAlarmDialog = bool;
	}

	/**
	 * Of the three values these setters store, loads read only subsRadius; loadShips overwrites
	 * centerLat and centerLon from preferences when not navigating.
	 */
	public void setW4d_center_latitude(double centerLat) {
		this.centerLat = centerLat;
	}

	public void setW4d_center_longitude(double centerLon) {
		this.centerLon = centerLon;
	}

	public void setW4d_subs_radius(int subsRadius) {
		this.subsRadius = subsRadius;
	}

	@Override
	public int size() {
		return items.size();
	}

	/**
	 * Refreshes the source flag, and creates and binds a new ServiceManager only while not
	 * listening. listening turns true only when a message arrives, so repeated calls before then
	 * build new managers each time. It also arms a single reload after 20 seconds when nowMillis
	 * is more than 20000 ms past the last load.
	 */
	public void startListeningToNmea() {
		Log.d(logTag, " startListeningToNmea called on line 520");
		String nmeaSource = prefs.getString("nmea_source", this.context
				.getString(R.string.nmea_settings_default_nmea_source));
		if (nmeaSource.equalsIgnoreCase("Log"))
			logSource = true;
		else
			logSource = false;

		// Handler to receive messages from the ExternalDataService
		// ExternalDataService sends messages to any bound clients
		if (!listening) {
			dataService = new ServiceManager(SailGribApp.getAppContext(),
					ExternalDataService.class, new Handler() {
						@Override
						public void handleMessage(Message message) {
							// Any incoming message marks the overlay as listening, and, outside
							// log replay, moves nowMillis to the wall clock before the message
							// type is examined.
							listening = true;
							Message.obtain();
							if (!logSource)
								nowMillis = System.currentTimeMillis();

							if (verbose || debugMessages) {
								Log.d(logTag, "AISItemizedOverlay received " + message.getData().toString());
							}

							switch (message.what) {

							// Type 2 carries the replay time. It is used only for a log source,
							// where it drives aging and throttling.
							case 2: // time update

								if (logSource)
									nowMillis = message.getData().getLong(
											"TIME_MILLI");
								break;

							case 101: // AIS position report class A
							case 118: // AIS position report class B
							case 121: // aid to navigation report
								if (message.what == 101
										|| message.what == 118
										|| message.what == 121) {
									// Loads are throttled: with lastProcessTime at 10000, a
									// message at 11500 starts nothing and one at 12000 starts a
									// ShipLoadTask.
									if (nowMillis - lastProcessTime >= 2000) // Process
																				// messages
																				// every
																				// 2
																				// seconds
									{
										new ShipLoadTask().execute(new Void[0]);
										lastProcessTime = nowMillis;
										if (debugMessages)
											Log.d(logTag,
													"Called processReceivedMessage for msg "
															+ (message.what == 101 ? "MSG_AIS_POSITION_REPORT_CLASS_A"
																	: (message.what == 118 ? "MSG_AIS_POSITION_REPORT_CLASS_B"
																			: "MSG_AID_TO_NAVIGATION_REPORT")));
									}
									// Redraws from the current lists at most once per 2 seconds
									// after the last draw, even when no load started.
									if (System.currentTimeMillis() - lastDrawEnd >= 2000)
										mapView.invalidate();
								}
								break;

							// Own position is stored before the throttle check, so the next load
							// uses the newest own fix even when this message does not start one.
							case 14: // own ship full position
								ownLat = message.getData().getDouble("LAT");
								ownLon = message.getData().getDouble("LON");
								ownSog = message.getData().getDouble("SOG");
								ownCog = message.getData().getDouble("COG");
								if (nowMillis - lastProcessTime >= 2000) // Process
																			// messages
																			// every
																			// 2
																			// seconds
								{
									if (debugMessages) {
										long time_elapsed = nowMillis - lastProcessTime;
										Log.d(logTag,
												"Called processReceivedMessage for msg MSG_FULL_POSITION | "	+ lastProcessTime + " | " + nowMillis + " | " + time_elapsed);
									}
									lastProcessTime = nowMillis;
									new ShipLoadTask().execute(new Void[0]);
								}

								break;

							// Other message types go to the Handler default.
							default:
								super.handleMessage(message);
							}

						}
					});

			bindExternalDataService();
		}
		// when nothing has been processed for 20 seconds, schedule a reload
		// so that lost targets get updated
		if (nowMillis-lastProcessTime>20000) {
			if (lostSignalHandler != null)
				lostSignalHandler.removeCallbacks(lostSignalRunnable);
			lostSignalHandler = new Handler(); 
			lostSignalRunnable = new Runnable(){
				public void run() {
					new ShipLoadTask().execute(new Void[0]);
					lastProcessTime = nowMillis;
					if (debugMessages) { 
						Log.d(logTag, "Called processReceivedMessage for "
								+ "PROCESS_MESSAGES_LOST_SIGNAL");
					}
				}
			};
			lostSignalHandler.postDelayed(lostSignalRunnable ,20000);
		}
	}

	/**
	 * Only stops the periodic history purge and lets the next startListeningToNmea build a new
	 * service connection. It does not unbind.
	 */
	public void stopListeningToNmea() {
		listening = false;

	}

	/**
	 * Also cancels a pending lost-signal reload, but only when dataService exists.
	 */
	public void unbindExternalDataService() {
		if (dataService != null) {
			if (dataService.isBound()) {
				dataService.unbind();
				Log.d(logTag, "Unbinding from ExternalDataService");
			}
			if (lostSignalHandler != null && lostSignalRunnable != null)
				lostSignalHandler.removeCallbacks(lostSignalRunnable);

		}
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView map) {
		// Never snaps to an item.
		return false;
	}

	/**
	 * Fading starts at half the lost-target delay and reaches zero at the full delay. With
	 * removeMinutes 20, startFadeAfter is 600000 ms; an age of 900000 ms is 300000 past it, giving
	 * (1 - 300000/600000.1) * 255 ≈ 127. When removeMinutes is below 2, the integer half is 0 and
	 * alpha stays 255.
	 */
	private final int getFadeAlpha(Long updated) {
		long age = nowMillis - (long) updated;
		long startFadeAfter = (removeMinutes / 2) * 60000;
		long ageBeyondFadeTimer = age - startFadeAfter;
		int alpha = 255;
		if ((ageBeyondFadeTimer > 0) && (startFadeAfter > 0))
			alpha = (int) ((Math.max(0.0, 1 - (ageBeyondFadeTimer / (startFadeAfter + 0.1)))) * 255);

		return alpha;
	}

	/**
	 * Uses the same integer half delay as getFadeAlpha. With removeMinutes 5, anything not updated
	 * for 2 minutes counts as stale.
	 */
	private boolean isStale(Long updated) {
		// returns true once the report is older than half the lost-target delay
		return updated <= nowMillis - (removeMinutes / 2) * 60000;
	}

	/**
	 * Fires for a target whose alarm status is 1 while alarms or alarm sound are on, and for every
	 * SART prefix regardless of those settings. A dialog opens only when the last acknowledgement
	 * is older than ackMinutesCpaAlarm and no other alarm dialog is open. The timeThreshold
	 * argument is not read.
	 */
	private void checkAlarm(ActiveShip thisAs, int timeThreshold) {
		final int mmsi = thisAs.getMmsi();
		boolean isMmsiSart = Integer.toString(thisAs.getMmsi()).startsWith(
				"970")
				|| Integer.toString(thisAs.getMmsi()).startsWith("972")
				|| Integer.toString(thisAs.getMmsi()).startsWith("974");

		if ((thisAs.getAlarm_status() == 1 && (alarmEnabled || alarmSound)) || isMmsiSart) {
			Log.d(logTag, "Alarm for  mmsi" + mmsi);
			logger.debug(logTag + " Alarm for  mmsi" + mmsi);

			// Uses wall-clock time, not the nowMillis field it shadows, so the acknowledgement
			// window follows real time even during log replay.
			long nowMillis = System.currentTimeMillis();
			// With ackMinutesCpaAlarm 5 and an acknowledgement 3 minutes ago, 180000 ms is not
			// past the 300000 ms window, so no dialog opens.
			if (thisAs.getAlarm_acknowledged() <= nowMillis
					- ackMinutesCpaAlarm * 60 * 1000) {

				final String sAcknowledge = context
						.getString(R.string.ais_ack_cpa_alarm);

				if (showCpaAlarmDialog) {
					Log.d(logTag, "Displaying alarm dialog for mmsi "
							+ mmsi
							+ " | "
							+ thisAs.getShipname()
							+ " | Last ack "
							+ thisAs.getAlarm_acknowledged());
					logger.debug(logTag
									+ "Displaying alarm dialog for mmsi "
									+ mmsi
									+ " " + thisAs.getShipname());

					// Cleared before the dialog is built, so later ships in the same
					// checkForAlerts pass skip their dialogs until this one is acknowledged.
					showCpaAlarmDialog = false;
					final double latTmp = thisAs.getLat();
					final double lonTmp = thisAs.getLon();

					String title;
					if (!thisAs.getShipname().equalsIgnoreCase(
							context.getString(R.string.ais_msg_name_unknown)))
						title = context
								.getString(R.string.ais_title_cpa_alarm_name)
								+ thisAs.getShipname();
					else
						title = context
								.getString(R.string.ais_title_cpa_alarm_mmsi)
								+ Integer.toString(thisAs.getMmsi());
					if (!activity.isFinishing()) {
						// The acknowledgement time is saved before the dialog opens, so the same
						// target cannot raise a new dialog within the acknowledgement window even
						// while this one is still open.
						database.updateAlarmAck(mmsi, System.currentTimeMillis());
						Log.d(logTag, "Updated alarm acknowledge time for mmsi "
								+ mmsi + " | " + System.currentTimeMillis());
								new AlertDialog.Builder(activity).setCancelable(false)
								.setTitle(title)
								.setMessage(buildShipDescription(thisAs))
								.setNegativeButton(sAcknowledge,
										new DialogInterface.OnClickListener() {													
											
											public void onClick(
													DialogInterface dialog,
													int arg) {
												database.updateAlarmAck(mmsi, System.currentTimeMillis());
												database.updateAlarmStatus(mmsi, 0);
												showCpaAlarmDialog = true;
												// Each key is written with one value and then the
												// other, committing after each write. Listeners are
												// told about every commit that actually changes a
												// value, so this makes sure they see a change even
												// if the key already held its final value.
												SharedPreferences.Editor editor = prefs.edit();														
												editor.putBoolean("ais_stop_sound", false);
												editor.commit();		
												editor.putBoolean("ais_stop_sound", true);
												editor.commit();		
												editor.putBoolean("show_ais_sound_button", true);
												editor.commit();
												editor.putBoolean("show_ais_sound_button", false);
												editor.commit();
												// Centers the map on where the target was when the
												// alarm fired, not where it is now.
												if (alarmCenter) {
													GeoPoint geopoint = new GeoPoint(
															latTmp, lonTmp);
													IMapController mapController = mapView
															.getController();
													mapController
															.setCenter(geopoint);
													mapController
															.animateTo(geopoint);

													// After 100 ms, moves nmsMapView to the osmdroid
													// center at the same zoom, so the second map follows
													// the first.
													new Handler()
															.postDelayed(
																	new Runnable() {
																		public void run() {
																			// Center
																			// map
																			NMSLocationCoordinate2D mapcenter = new NMSLocationCoordinate2D(
																					mapView.getMapCenter()
																							.getLatitude(),
																					mapView.getMapCenter()
																							.getLongitude());
																			nmsMapView
																					.moveToLocation(
																							mapcenter,
																							mapView
																									.getZoomLevel(),
																							false);
																		}
																	}, 100);
												}

											}
										}).show();
					}
				}

			}

		}

	}

	/**
	 * The alarm needs |CPA| below the limit and a TCPA between 0 and maxMinutesCpaAlarm, converted
	 * to hours. With a limit of 0.5 and 15 minutes, CPA 0.3 at TCPA 0.2 alarms, while TCPA 0.3
	 * does not because it is past 0.25.
	 */
	private boolean isCpaAlarm(ActiveShip thisAs) {
		return Math.abs(thisAs.getCpa()) < maxDistCpaAlarm
				&& thisAs.getTcpa() < (double) maxMinutesCpaAlarm / 60.0
				&& thisAs.getTcpa() > 0;
	}

	/**
	 * Only message type 18 counts as class B here, even though getIconFileName also gives type 19
	 * the class B icons.
	 */
	private boolean isClassBTarget(ActiveShip current) {
		return (current.getMsg_type() == 18);
	}

    /**
     * With removeMinutes 20, a target not updated for 20 minutes or more is lost, and both draw
     * and loadShips skip it.
     */
    private boolean isLostTarget(ActiveShip current) {
		return current.getUpdated() <= nowMillis - removeMinutes * 60000;
	}

	private boolean isOwnShip(ActiveShip current) {
		return current.getMmsi() == ownMmsi;
	}

	/**
	 * Builds the multi-line tap text. The fixed order is MMSI, name, type, status, dimensions,
	 * distance, bearing, speeds, CPA, crossing, position, age, then meteo. Distance, bearing and
	 * CPA appear only while navigating, and distance and bearing also need own position.
	 */
	private String buildShipDescription(ActiveShip thisAs) {
		boolean inNavigation = prefs.getBoolean("in_navigation", false);

		String shipName = "";
		// Name and status are left out for type 9 targets.
		if (thisAs.getShipname().length() > 0 && thisAs.getMsg_type() != 9)
			shipName = "\n" + thisAs.getShipname();
		String thisStatus = "";
		if (!thisAs.getStatus().equalsIgnoreCase("not defined")
				&& thisAs.getMsg_type() != 9) {
			thisStatus = "\n" + thisAs.getStatus();
		}
		Ship thisShip = database.getShip(thisAs.getMmsi());
		String shipType = "";
		String shipDimensions = "";

		if (thisShip != null) {
			if (thisShip.getShiptype()!=null && thisShip.getShiptype().length() > 0) {
				shipType = "\n"
						+ thisShip.getShiptype().replace(
								", No additional information", "");
			}
			// Length is to_bow plus to_stern, and width is to_starboard plus to_port. Each is
			// shown only when it lies between 1 and 998, so 30+10 and 6+6 give "40m/12m". No valid
			// length means no width or draught either.
			int shipLength = thisShip.getTo_bow() + thisShip.getTo_stern();
			int shipWidth = thisShip.getTo_starboard() + thisShip.getTo_port();
			double shipDraught = thisShip.getDraught();

			if (shipLength > 0 && shipLength < 999) {
				shipDimensions = "\n"
						+ context
								.getString(R.string.ais_msg_dimensions)
						+ shipLength + "m";
				if (shipWidth > 0 && shipWidth < 999)
					shipDimensions = shipDimensions + "/" + shipWidth + "m";
				if (shipDraught > 0 && shipDraught < 999)
					shipDimensions = shipDimensions
							+ "/"
							+ String.format("%1$,.1f",
									shipDraught) + "m";
			}

		}

		String thisLat = "\n"
				+ context
						.getString(R.string.ais_msg_lat)
				+ GeoMath.convertLatitudeDectoDegMin(thisAs
						.getLat())
				+ "\n"
				+ context
						.getString(R.string.ais_msg_lon)
				+ GeoMath.convertLongitudeDectoDegMin(thisAs.getLon());

		String distance = "";
		if (inNavigation && ownLat!= 0.0 && ownLon != 0.0) {
			distance = "\n" + context.getString(R.string.ais_msg_distance)
					+ String.format("%1$,.1f", thisAs.getDistance()) + "nm";
		}

		String bearing = "";
		if (inNavigation && ownLat!= 0.0 && ownLon != 0.0) {
			bearing = "\n" + context.getString(R.string.ais_msg_bearing)
			+ String.format("%1$,.1f",GeoMath.bearing(ownLat,ownLon,thisAs.getLat(),thisAs.getLon()))+ "\u00B0";
		}
		
		String thisSog = "\n" + context.getString(R.string.ais_msg_sog)
				+ String.format("%1$,.1f", thisAs.getSpeed()) + "kt "
				+ context.getString(R.string.ais_msg_cog)
				+ String.format("%1$,.0f", thisAs.getCourse()) + "\u00B0";

		if (thisAs.getShortAvgSOG() > 0.3 && thisAs.getShortAvgSOG() < 50
				&& GeoMath.getAngle2Directions(thisAs.getCourse(), thisAs.getShortAvgCOG()) < 30)
			thisSog = thisSog
					+ "\n"
					+ context.getString(R.string.ais_msg_sog1).replace(
							"$1", Integer.toString(shortAvgMinutes))
					+ String.format("%1$,.1f", thisAs.getShortAvgSOG())
					+ "kt "
					+ context.getString(R.string.ais_msg_cog)
					+ String.format("%1$,.0f", thisAs.getShortAvgCOG())
					+ "\u00B0";
		if (thisAs.getLongAvgSOG() > 0.3 && thisAs.getLongAvgSOG() < 50
				&& GeoMath.getAngle2Directions(thisAs.getCourse(),thisAs.getLongAvgCOG())<30)
			thisSog = thisSog
					+ "\n"
					+ context.getString(R.string.ais_msg_sog1).replace(
							"$1", Integer.toString(longAvgMinutes))
					+ String.format("%1$,.1f", thisAs.getLongAvgSOG())
					+ "kt "
					+ context.getString(R.string.ais_msg_cog)
					+ String.format("%1$,.0f", thisAs.getLongAvgCOG())
					+ "\u00B0";
		String thisCpa = "";
		String crossing = "";

		// The CPA line needs a positive TCPA and a crossing value other than -1. TCPA is converted
		// from hours to minutes, so 0.25 prints as 15.
		if (inNavigation && thisAs.getTcpa() > 0 
				&& thisAs.getCrossing_behind() !=-1) {
				
					thisCpa = "\n"
							+ context
									.getString(R.string.ais_msg_cpa)
							+ String.format("%1$,.1f", thisAs.getCpa())
							+ context
									.getString(R.string.ais_msg_nm_to_cpa)
							+ String.format("%1$,.0f", thisAs.getTcpa() * 60)
							+ context
									.getString(R.string.ais_msg_minutes_to_cpa);
					if (thisAs.getCrossing_behind() == 1)
						crossing = "\n"
								+ context
										.getString(R.string.ais_msg_crossing_behind);
					else if (thisAs.getCrossing_behind() == 0)
						crossing = "\n"
								+ context
										.getString(R.string.ais_msg_crossing_ahead);
					else if (thisAs.getCrossing_behind() == -1)
						crossing = "\n"
								+ context.getString(R.string.ais_msg_crossing_parallel);

		}
		
		// age of the position report in minutes and seconds
		String positionAge = "";
		// When own position is known, the age of the report is shown. 125 seconds prints as "2min
		// 5s", measured against nowMillis during log replay. Otherwise the clock time of the last
		// update is shown.
		if (ownLat!= 0.0 && ownLon != 0.0) {
			long seconds;
			if (!logSource)
				seconds = Math.round((double)(new DateTime().getMillis() - thisAs.getUpdated())/1000);
			else seconds = Math.round((double)(new DateTime(nowMillis).getMillis() - thisAs.getUpdated())/1000);
			if (seconds < 60) positionAge = Long.toString(seconds)+"s";
			else positionAge = Long.toString(seconds/60)+"min "+Long.toString(seconds%60L)+"s";
			positionAge = "\n" + context.getString(R.string.ais_msg_position_age)
					+ positionAge; 
			
			 
	
		} else
			positionAge = "\n"
					+ context.getString(R.string.ais_msg_position_updated)
					+ timeFormatter.withLocale(locale)
							.withZone(timeZone).print(thisAs.getUpdated());

		String meteoHydro = "";
		// Meteo lines appear only for data with a positive update time. Fields equal to -9999 are
		// skipped, and gust is shown only when wind is.
		if (thisAs.getMeteoHydro()!=null && thisAs.getMeteoHydro().getUpdated()>0) {
			if (thisAs.getMeteoHydro().getWind_speed()!=-9999) {
				meteoHydro = "\n\n" + context.getString(R.string.map_center_values_wind)
				+ String.format("%3d",Math.round(thisAs.getMeteoHydro().getWind_speed()))+"kts "
			   + String.format("%3d",thisAs.getMeteoHydro().getWind_direction())+"\u00B0";
				if (thisAs.getMeteoHydro().getGust_speed()!=-9999) {
					meteoHydro += "\n"	+ context.getString(R.string.map_center_values_gust)
					+ String.format("%3d",Math.round(thisAs.getMeteoHydro().getGust_speed()))+"kts ";
				}
			} else
				meteoHydro = "\n";
			if (thisAs.getMeteoHydro().getAir_pressure()!=-9999 && thisAs.getMeteoHydro().getAir_pressure()>0) {
				meteoHydro += "\n" + context.getString(R.string.map_center_values_pressure)
				+ String.format("%3d",thisAs.getMeteoHydro().getAir_pressure())+"hPa";			
			}
			if (thisAs.getMeteoHydro().getWater_temperature()!=-9999) {
				meteoHydro += "\n" + context.getString(R.string.map_center_values_water_temperature)
				+ String.format("%3d",Math.round(thisAs.getMeteoHydro().getWater_temperature()))+"\u00B0C";			
			}
			meteoHydro += "\n"
			+ context.getString(R.string.ais_msg_position_updated)
			+ dateFormatter.withLocale(locale)
								.withZone(timeZone).print(thisAs.getMeteoHydro().getUpdated());
		}

		String thisMmsi = "mmsi: " + thisAs.getMmsi();

		String description = thisMmsi+shipName+shipType+thisStatus+shipDimensions+distance+bearing+ thisSog
				+ thisCpa + crossing + thisLat + positionAge+meteoHydro;

		return description;
	}

	/**
	 * Carries one load's lists from the background thread to applyResult. items has no accessor,
	 * so the enclosing classes read the field directly.
	 */
	private class ProcessResult {

	    public ArrayList getShips() {
			return ships;
		}

		public void setShips(ArrayList ships) {
			this.ships = ships;
		}

		public void setBaseStations(ArrayList baseStations) {
			this.baseStations = baseStations;
		}

		public void setNavAids(ArrayList navAids) {
			this.navAids = navAids;
		}

		private ArrayList ships = new ArrayList();
	    private ArrayList navAids = new ArrayList();
	    private ArrayList baseStations = new ArrayList();
	    private ArrayList items = new ArrayList();

	}
	/**
	 * A new task is created for every load, so each instance fills and hands over its own ships
	 * list.
	 */
	private class ShipLoadTask extends AsyncTask { 
		private ArrayList ships = new ArrayList();
		
		@Override
		protected void onPreExecute() {
			} 

		private boolean inNavigation;

		/**
		 * Replaces activeShips, the tap items, navAids and baseStations as a whole, so draw and
		 * taps see only the latest load.
		 */
		protected void applyResult(ProcessResult tmpResult) {
			// populate() runs right after items is swapped, so the base overlay counts the new
			// list before any tap can index it.
			items = tmpResult.items;
			populate();
			navAids = tmpResult.navAids;
			baseStations = tmpResult.baseStations;
			// Refilled from the task's own ships list, which is the same list loadShips put into
			// the result.
			activeShips.clear();
			for (int i = 0; i < tmpResult.getShips().size(); i++) {
				activeShips.add((ActiveShip)ships.get(i));
			}
			
			if (debug) {
				Log.d(logTag, "onPostExecute activeShips.size()= "+ activeShips.size());
				logger.debug(logTag + " onPostExecute activeShips.size()= "+ activeShips.size());
				}
			if (activeShips.size()>0) {
				shouldDraw = true;
				if (debug) {
					Log.d(logTag, "onPostExecute shouldDrawAISTargets set to True");
					logger.debug(logTag + " shouldDrawAISTargets set to True");
				}
			}
			else {
				shouldDraw = false;
				if (debug) {
					Log.d(logTag, "onPostExecute shouldDrawAISTargets set to False");
					logger.debug(logTag + " shouldDrawAISTargets set to False");
					}
			
			}
			// Alarms are checked only while navigating, and always against the list just loaded.
			if (prefs.getBoolean("in_navigation", false)) checkForAlerts();
			 processing = false;
			 // The display preference is applied after every load, so it overrides any setEnabled
			 // call made between loads.
			 if (prefs.getBoolean("nav_display_ais", false))
				 setEnabled(true); 
			 else setEnabled(false);							

			 if (debug) Log.d(logTag, "onPostExecute invalidating mapView");
			mapView.invalidate();
			}

		@Override
		protected Object doInBackground(Object[] noparam) {
			return loadShips((Void[])noparam);
			} 

		@Override
		protected void onPostExecute(Object process_result) {
			applyResult((ProcessResult)process_result);
			} 

		/**
		 * Besides loading, this rebuilds the items for taps, navAids and baseStations into the
		 * result, on points of its own, so nothing that draw and taps read changes off the UI thread.
		 */
		protected ProcessResult loadShips(Void... ParamList) {
		    ProcessResult result=new ProcessResult();	
		    // Starts from the overlay's current aids and base stations, and uses its own GeoPoints
		    // so the drawing fields are never written off the UI thread. If the work is skipped,
		    // these lists go back unchanged.
		    ArrayList navAids = AISItemizedOverlay.this.navAids, baseStations = AISItemizedOverlay.this.baseStations;
		    GeoPoint shipPoint = new GeoPoint(0, 0), predictedPoint = new GeoPoint(0, 0);
			inNavigation = prefs.getBoolean("in_navigation", false);
			// While another load holds the guard, this one skips all the work below and returns
			// its empty ship list.
			if (!processing) {
				processing = true;
				long startProcess = System.currentTimeMillis();
				if (verbose)
					Log.d(logTag, "Starting processing Messages : " + startProcess);

				// Query choice: a replayed log always uses the log query at nowMillis. Live data
				// while navigating uses the closest-ships query around own position. Live data off
				// navigation queries a circle around the stored map center, falling back to the
				// log query when that latitude is 0.
				if (logSource) {
						ships = database.getClosestActiveShipsLog(
								ownLat, ownLon,
								ownCog, ownSog, removeMinutes, maxDistCpaCalc,
								trackMinutes, ownMmsi, nowMillis);
					}
				else {
					if (!prefs.getBoolean("in_navigation", false)) {
						centerLat = prefs.getFloat("map_center_latitude", 0);
						centerLon = prefs.getFloat("map_center_longitude", 0);
						
						if (centerLat!=0.0) {
							ships = database.getShipsInsideCircle(
									centerLat, centerLon, Math
									.max(50, subsRadius), removeMinutes);
						}
						else {
							ships = database.getClosestActiveShipsLog(
									ownLat, ownLon,
									ownCog, ownSog, removeMinutes, maxDistCpaCalc,
									trackMinutes, ownMmsi, nowMillis);
						}

					}
					else {
					ships = database.getClosestActiveShips(
							ownLat,	ownLon, ownCog, ownSog,
							removeMinutes, maxDistCpaCalc, trackMinutes, ownMmsi);
							if (debug) Log.d(logTag, "doInBackground asyncActiveShips.size()= "+ ships.size());
					}
				}
					
				if (debug) {
					Log.d(logTag, "doInBackground Found " + ships.size() + " active ships to process");
					logger.debug(logTag + " Found " + ships.size()
							+ " active ships to process");
					if (!logSource && ships.size()>0) {
						long latestUpdate = database.getMostRecentPositionReportTimeMilli();

						long seconds = Math.round((double)(new DateTime().getMillis() - latestUpdate)/1000);
						String positionAge;
						if (seconds < 60)
							positionAge = Long.toString(seconds) + "s";
						else
							positionAge = Long.toString(seconds / 60) + "min "
									+ Long.toString(seconds % 60L) + "s";
						Log.d(logTag,"doInBackground Most recent position report found age: " + positionAge);
					}

				}
				// A fresh list for this load's tap items, which addItem fills and applyResult
				// installs as items.
				loadingItems = new ArrayList();

				boolean useAISOverInternet = prefs.getBoolean("ais_over_internet", true);

				for (int j = 0; j < ships.size(); j++) {
					ActiveShip shipAtj = (ActiveShip) ships.get(j);
					// These filters repeat those in draw, so taps and drawing agree on which ships
					// are kept. One difference: here a speed of exactly 0.2 also counts as
					// stopped.
					if (isOwnShip(shipAtj))	if (inNavigation)  continue;
					if (!(useAISOverInternet || shipAtj.getSource()==0)) continue;

					if (isLostTarget(shipAtj)) {
						if (verbose) {
							Log.d(logTag, "NMEAService.MSG_FULL_POSITION lost_target "	+ shipAtj.getShipname());
						}
						continue;
					}

					if (!showClassB && isClassBTarget(shipAtj))
						continue;
					if (shipAtj.getSpeed() <= 0.2 && !showStoppedBoats)
						continue;

					// ---------- short and long average SOG/COG from the track ---------------------------

					int updateCount = shipAtj.getTrackPoints().size();
					ArrayList trackPoints = shipAtj.getTrackPoints();
					// The averages need more than two track points. The last point is taken as the
					// newest, and every elapsed time is measured back from it.
					if (updateCount > 2) {

						shipPoint.setCoords(
								((TrackPoint) trackPoints.get(--updateCount))
										.getLatitude(),
								((TrackPoint) trackPoints.get(updateCount))
										.getLongitude());
						Long updated = Long.valueOf(((TrackPoint) trackPoints
								.get(updateCount)).getUpdated());
						Long elapsedTime;
						double distNm = 0.0;
						double avgCOG = 0.0;
						double avgSOG = 0.0;
						double dist10minSOG = 0.0;
						double dist10minCOG = 0.0;
						boolean found_last_short_avg = false;
						for (int i = shipAtj.getTrackPoints().size() - 2; i >= 0; i--) {
							elapsedTime = Long
									.valueOf(updated
											- ((TrackPoint) trackPoints.get(i))
													.getUpdated());
							// The short average uses the first point, newest first, found between
							// shortAvgMinutes and shortAvgMinutes+5 minutes before the newest.
							// With 5 minutes, a point 6 minutes older that lies 1 away gives 1 /
							// (360000 / 3600000) = 10.
							if (!found_last_short_avg
									&& ((TrackPoint) trackPoints.get(i))
											.getUpdated() < Long
											.valueOf(updated - shortAvgMinutes
													* 60 * 1000)
									&& ((TrackPoint) trackPoints.get(i))
											.getUpdated() > Long
											.valueOf(updated
													- (shortAvgMinutes + 5)
													* 60 * 1000)) {
								predictedPoint.setCoords(
										((TrackPoint) trackPoints.get(i))
												.getLatitude(),
										((TrackPoint) trackPoints.get(i))
												.getLongitude());
								distNm = GeoMath.distance(shipPoint
										.getLatitude(), shipPoint.getLongitude(),
										predictedPoint.getLatitude(),
										predictedPoint.getLongitude());
								avgSOG = distNm / (elapsedTime / 3600000.0);
								avgCOG = GeoMath.bearing(
										predictedPoint.getLatitude(),
										predictedPoint.getLongitude(),
										shipPoint.getLatitude(),
										shipPoint.getLongitude());
								found_last_short_avg = true;
							}

							// the long average ends the search
							if (((TrackPoint) trackPoints.get(i))
											.getUpdated() < Long
											.valueOf(updated - longAvgMinutes * 60 * 1000)
											&& ((TrackPoint) trackPoints.get(i))
											.getUpdated() > Long
											.valueOf(updated
													- (longAvgMinutes + 5) * 60 * 1000)) {
								predictedPoint.setCoords(
										((TrackPoint) trackPoints.get(i))
												.getLatitude(),
										((TrackPoint) trackPoints.get(i))
												.getLongitude());
								distNm = GeoMath.distance(shipPoint
										.getLatitude(), shipPoint
										.getLongitude(), predictedPoint
										.getLatitude(), predictedPoint
										.getLongitude());
								dist10minSOG = distNm
										/ (elapsedTime / 3600000.0);
								dist10minCOG = GeoMath.bearing(
										predictedPoint.getLatitude(),
										predictedPoint.getLongitude(),
										shipPoint.getLatitude(),
										shipPoint.getLongitude());
								break;
							}

						}
						((ActiveShip) ships.get(j)).setShortAvgSOG(avgSOG);
						((ActiveShip) ships.get(j)).setShortAvgCOG(avgCOG);
						((ActiveShip) ships.get(j)).setLongAvgSOG(dist10minSOG);
						((ActiveShip) ships.get(j)).setLongAvgCOG(dist10minCOG);

					}
					// ---------- add OverlayItem ---------------------------
					int lat = (int) (shipAtj.getLat() * 1E6);
					// Converts degrees to integer microdegrees, so 43.5 becomes 43500000, for the
					// GeoPoint constructor that takes integers.
					int lon = (int) (shipAtj.getLon() * 1E6);

					String description = buildShipDescription(shipAtj);
					String desc = Integer.toString(shipAtj.getMmsi());

					String iconName = getIconFileName(shipAtj);
					GeoPoint gpt = new GeoPoint(lat, lon, 0);

					Drawable markerIcon;
					try {
						// Strips ".png" to get the drawable name. An unknown name makes
						// getDrawable throw, and the item falls back to defaultIcon.
						int id = context.getResources().getIdentifier(
								iconName.substring(0, iconName.lastIndexOf('.')),
								"drawable", context.getPackageName());
						markerIcon = context.getResources().getDrawable(id);
					} catch (Exception e) {
						markerIcon = defaultIcon;
					}
					addItem(gpt, desc, description, markerIcon, 0);

				}
				// ---------------------- Process stored NavAids -------------------------
				
		        navAids = database.getNavAids(removeMinutes);
		        
				// This database query is the one aid list that applyResult installs for draw as
				// well as for the tap items.
				for (int k = 0; k < navAids.size(); k++) {
					int lat = (int) (((NavAid) navAids.get(k)).getLatitude() * 1E6);
					int lon = (int) (((NavAid) navAids.get(k)).getLongitude() * 1E6);
					String shipname = "";
					if (((NavAid) navAids.get(k)).getName().length() > 0)
						shipname = "\n" + ((NavAid) navAids.get(k)).getName();
					String shipType = "\n" + ((NavAid) navAids.get(k)).getAid_type();
					
					String thisLat = "\n"
							+ context
									.getString(R.string.ais_msg_lat)
							+ GeoMath.convertLatitudeDectoDegMin(((NavAid) navAids
									.get(k)).getLatitude())
							+ "\n"
							+ context
									.getString(R.string.ais_msg_lon)
							+ GeoMath.convertLongitudeDectoDegMin(((NavAid) navAids
									.get(k)).getLongitude());

					String distance = "";
					// The aid distance is shown whenever navigating, even before own position is
					// known.
					if (inNavigation) {
							distance = "\n" + context.getString(R.string.ais_msg_distance)
							+ String.format("%1$,.1f", GeoMath.distance(ownLat, ownLon,((NavAid) navAids
									.get(k)).getLatitude(),((NavAid) navAids
											.get(k)).getLongitude()) )+ "nm";
					}
					
					String offPosition = "";
					if (((NavAid) navAids
							.get(k)).getOff_position()) {
						offPosition = "\n" + context.getString(R.string.ais_msg_off_position);
					}
					

					String virtualAid = "";
					if (((NavAid) navAids
							.get(k)).getVirtual_aid()) {
						virtualAid = "\n" + context.getString(R.string.ais_msg_virtual_aid);
					}
					
					Period period = null;
					String positionAge = "";
					// Ages are measured against the wall clock, or against nowMillis during log
					// replay.
					if (!logSource)
						period = new Period(
							new DateTime(((NavAid) navAids
									.get(k)).getUpdated()),
							new DateTime());
					else
						period = new Period(
								new DateTime(((NavAid) navAids
										.get(k)).getUpdated()),
								new DateTime(nowMillis));
					positionAge = "\n"
							+ context
									.getString(R.string.ais_msg_position_age)
							+ ageFormatter.print(period);
					
					String meteoHydro = "";
					if (((NavAid) navAids.get(k)).getMeteoHydro()!=null && ((NavAid) navAids.get(k)).getMeteoHydro().getUpdated()>0) {
						if (((NavAid) navAids.get(k)).getMeteoHydro().getWind_speed()!=-9999) {
							meteoHydro = "\n\n" + context.getString(R.string.map_center_values_wind)
							+ String.format("%3d",Math.round(((NavAid) navAids.get(k)).getMeteoHydro().getWind_speed()))+"kts "
						   + String.format("%3d",((NavAid) navAids.get(k)).getMeteoHydro().getWind_direction())+"\u00B0";
						} else
							meteoHydro = "\n";
						if (((NavAid) navAids.get(k)).getMeteoHydro().getAir_pressure()!=-9999) {
							meteoHydro += "\n" + context.getString(R.string.map_center_values_pressure)
							+ String.format("%3d",((NavAid) navAids.get(k)).getMeteoHydro().getAir_pressure())+"hPa";			
						}
						if (((NavAid) navAids.get(k)).getMeteoHydro().getWater_temperature()!=-9999) {
							meteoHydro += "\n" + context.getString(R.string.map_center_values_water_temperature)
							+ String.format("%3d",Math.round(((NavAid) navAids.get(k)).getMeteoHydro().getWater_temperature()))+"\u00B0C";			
						}
						meteoHydro += "\n"
						+ context.getString(R.string.ais_msg_position_updated)
						+ dateFormatter.withLocale(locale)
											.withZone(timeZone).print(((NavAid) navAids
													.get(k)).getMeteoHydro().getUpdated());
					}
					// Aid tap text is MMSI, name, type, distance, off-position and virtual flags,
					// position, age, then meteo.
					String description = "mmsi: "
							+ ((NavAid) navAids.get(k)).getMmsi() + shipname
							+ shipType + distance + offPosition + virtualAid + thisLat
							+ positionAge+meteoHydro;

					String desc = Integer.toString(((NavAid) navAids
							.get(k)).getMmsi());

					
					GeoPoint gpt = new GeoPoint(lat, lon, 0);
					String iconName = getNavAidIconFileName(((NavAid) navAids
							.get(k)));
					Drawable markerIcon;
					try {
						int id = context
								.getResources()
								.getIdentifier(
										iconName.substring(0,
												iconName.lastIndexOf('.')),
										"drawable",
										context.getPackageName());
						markerIcon = context.getResources()
								.getDrawable(id);
					} catch (Exception e) {
						markerIcon = defaultIcon;
					}
					addItem(gpt, desc, description, markerIcon, 0);
				}
				
				// ---------------------- Process stored base stations -------------------------

		        baseStations = database.getBaseStations(removeMinutes);
		        
				// Base stations get a shorter text of MMSI, distance, position, age and meteo,
				// with the blue icon when meteo data is present.
				for (int l = 0; l < baseStations.size(); l++) {
					int lat = (int) (((BaseStation) baseStations
							.get(l)).getLatitude() * 1E6);
					int lon = (int) (((BaseStation) baseStations
							.get(l)).getLongitude() * 1E6);

					String thisLat = "\n"
							+ context
									.getString(R.string.ais_msg_lat)
							+ GeoMath.convertLatitudeDectoDegMin(((BaseStation) baseStations
									.get(l)).getLatitude())
							+ "\n"
							+ context
									.getString(R.string.ais_msg_lon)
							+ GeoMath.convertLongitudeDectoDegMin(((BaseStation) baseStations
									.get(l)).getLongitude());

					String distance = "";
					if (inNavigation && ownLat!= 0.0 && ownLon != 0.0) {
							distance = "\n" + context.getString(R.string.ais_msg_distance)
							+ String.format("%1$,.1f", GeoMath.distance(ownLat, ownLon,((BaseStation) baseStations
									.get(l)).getLatitude(),((BaseStation) baseStations
											.get(l)).getLongitude()) )+ "nm";
					}
					
										
					Period period = null;
					String positionAge = "";
					if (!logSource)
						period = new Period(
							new DateTime(((BaseStation) baseStations
									.get(l)).getUpdated()),
							new DateTime());
					else
						period = new Period(
								new DateTime(((BaseStation) baseStations
										.get(l)).getUpdated()),
								new DateTime(nowMillis));
					positionAge = "\n"
							+ context
									.getString(R.string.ais_msg_position_age)
							+ ageFormatter.print(period);
					
					String meteoHydro = "";
					// This meteo block also prints air temperature, to one decimal, which is what
					// makes base stations tappable when zoomed out in onTap.
					if (((BaseStation) baseStations.get(l)).getMeteoHydro().getUpdated()>0) {
						if (((BaseStation) baseStations.get(l)).getMeteoHydro().getWind_speed()!=-9999) {
							meteoHydro = "\n\n" + context.getString(R.string.map_center_values_wind)
							+ String.format("%3d",Math.round(((BaseStation) baseStations.get(l)).getMeteoHydro().getWind_speed()))+"kts "
						   + String.format("%3d",((BaseStation) baseStations.get(l)).getMeteoHydro().getWind_direction())+"\u00B0";
						} else
							meteoHydro = "\n";
						if (((BaseStation) baseStations.get(l)).getMeteoHydro().getAir_pressure()!=-9999) {
							meteoHydro += "\n" + context.getString(R.string.map_center_values_pressure)
							+ String.format("%3d",((BaseStation) baseStations.get(l)).getMeteoHydro().getAir_pressure())+"hPa";			
						}
						if (((BaseStation) baseStations.get(l)).getMeteoHydro().getAir_temperature()!=-9999) {
							meteoHydro += "\n" + context.getString(R.string.map_center_values_air_temperature)
							+ String.format("%1$,.1f",((BaseStation) baseStations.get(l)).getMeteoHydro().getAir_temperature())+"\u00B0C";			
						}
						if (((BaseStation) baseStations.get(l)).getMeteoHydro().getWater_temperature()!=-9999) {
							meteoHydro += "\n" + context.getString(R.string.map_center_values_water_temperature)
							+ String.format("%3d",Math.round(((BaseStation) baseStations.get(l)).getMeteoHydro().getWater_temperature()))+"\u00B0C";			
						}
						
						meteoHydro += "\n"
						+ context.getString(R.string.ais_msg_position_updated)
						+ dateFormatter.withLocale(locale)
									.withZone(timeZone).print(((BaseStation) baseStations
											.get(l)).getMeteoHydro().getUpdated());
					}
					
				String description = "mmsi: "
							+ ((BaseStation) baseStations.get(l)).getMmsi() + 
							distance + thisLat + positionAge+meteoHydro;

					String desc = Integer.toString(((BaseStation) baseStations
							.get(l)).getMmsi());

					GeoPoint gpt = new GeoPoint(lat, lon, 0);
					String iconName = AIS_BASE_STATION_ICON;
					if (((BaseStation) baseStations.get(l)).getMeteoHydro().getUpdated()>0)
						iconName = AIS_BASE_STATION_BLUE_ICON;
						
					Drawable markerIcon;
					try {
						int id = context
								.getResources()
								.getIdentifier(
										iconName.substring(0,
												iconName.lastIndexOf('.')),
										"drawable",
										context.getPackageName());
						markerIcon = context.getResources()
								.getDrawable(id);
					} catch (Exception e) {
						markerIcon = defaultIcon;
					}
					addItem(gpt, desc, description, markerIcon, 0);
				}
				// Clears the guard on the background thread. applyResult clears it again on the UI
				// thread.
				processing = false;
				long stopProcess = System.currentTimeMillis();
				long timeToProcess = stopProcess - startProcess;

				if (verbose)
					Log.d(logTag, "Finished processing Messages for "
							+ startProcess + " - millis spent : "
							+ timeToProcess);

			} else {
				if (verbose)
					Log.d(logTag, "Not processing Messages");
			}

			// items takes whatever loadingItems holds when this returns.
			result.setShips(ships);
		    result.setBaseStations(baseStations);
		    result.setNavAids(navAids);
		    result.items = loadingItems;
		    return result;

		}



	}
}
