package com.valtarel.paid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtarel.nmea.ExternalDataService;
import com.valtarel.sailchart.SailChart;
import com.valtarel.util.AutoFitTextView;
import com.valtarel.graph.MovingAverage;
import com.valtarel.util.ServiceManager;
import com.valtarel.util.TimeMath;
import com.valtarel.util.mLocationListenerProxy;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.SensorEventListenerProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.api.IMyLocationOverlay;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.LocationUtils;
import org.osmdroid.util.NetworkLocationIgnorer;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.IOverlayMenuProvider;
import org.osmdroid.views.overlay.Overlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws the boat position on the map together with the COG line, the laylines, the route to the active
 * waypoint and the current and wind arrows, and keeps the nav panel up to date with position data coming
 * from the internal GPS or from NMEA data received through the ExternalDataService.
 */
@SuppressWarnings("deprecation")
public class MyLocationOverlay extends Overlay implements IMyLocationOverlay, IOverlayMenuProvider, SensorEventListener, 
LocationListener, Overlay.Snappable, SharedPreferences.OnSharedPreferenceChangeListener {
	protected static final int BOAT_MOVING_AVERAGE_PERIOD = 10;
	protected static final double MAX_DIST_WPT_LAYLINE = 100.0;

	public static final String TAG = "MyLocationOverlay";

	public static final Logger LOGGER = LoggerFactory.getLogger(MyLocationOverlay.class);

	/** maximum accuracy to draw a location change */
	public static float MAX_ACCURACY = 50;

	/** maximum distance between two points */
	public static float MAX_POINT_DISTANCE = 500;

	/** at speeds below MIN_PATH_SPEED only points closer than this to the previous one are added to the track */
	public static float MIN_PATH_DISTANCE = 50;

	/** speed below which the track only keeps points close to the previous one */
	public static float MIN_PATH_SPEED = 0.2f;

	/**
	 * getSafeMenuId hands out ids that do not clash with other overlays' menu items;
	 * onOptionsItemSelected compares against these after subtracting the map's offset.
	 */
	public static final int MENU_MY_LOCATION = getSafeMenuId();
	public static final int MENU_COMPASS = getSafeMenuId();

	/**
	 * Factor from metres per second to knots: speeds are multiplied by it when averaged in draw
	 * and divided by it when an NMEA SOG is stored in a Location.
	 */
	public double mpsToKnots = 1.94384449;

	/** Time without a new position after which the fix is considered lost */
	public long fixTimeoutMillis = 30000;

	// A point far from the previous one is still added to the track once the previous one is older than this
	public long maxGapMillis = 60000;
	/**
	 * Wall-clock time of the last received position, written by processLocation, the NMEA handler
	 * and the GNSS callback; draw and the GNSS callback compare it with fixTimeoutMillis to colour
	 * the fix time red or white.
	 */
	public long lastLocationMillis;

	/**
	 * Screen width in dp, recomputed in draw; below narrowWidthThreshold (480 dp) the nav panel
	 * drops its labels and uses compact texts.
	 */
	public float scaledWidth;
	public float narrowWidthThreshold = 480f;

	public ServiceManager externalDataService;

	/**
	 * 999 marks "no bearing received yet"; draw only projects laylines when a bearing is below
	 * 360, so nothing is drawn before the first message 15.
	 */
	public double laylineStarboardBearing = 999, laylinePortBearing = 999;
	public double laylineStarboardLat, laylineStarboardLon;
	public double laylinePortLat, laylinePortLon;
	/**
	 * Reported with the intersection points; draw ends the laylines at those points only while
	 * this is below 100. Starts at 999.
	 */
	public double laylineDistance = 999;
	public double laylineHoursTo = 999;
	/**
	 * Text and path of the boat-to-map-centre label, rebuilt in every frame that shows the line.
	 */
	public String laylineLabel;
	public Path laylineLabelPath;

	/**
	 * CTW from NMEA message 5; while it is 0, draw rotates the boat icon by the averaged GPS
	 * bearing instead.
	 */
	public double headingDeg;
	/**
	 * Time of the last position that passed the one-second throttle in processLocation.
	 */
	public long lastProcessedMillis;

	/**
	 * Set by onTouchEvent on drag or lift; draw shows the boat-to-centre line only for a few
	 * seconds after it.
	 */
	public long lastTouchMillis;

	/**
	 * Receive time of the last Bluetooth position, compared with TIMEOUT_NMEA_POSITION_MILLI by
	 * the Bluetooth watchdog.
	 */
	public long lastNmeaPosition;
	public final long TIMEOUT_NMEA_POSITION_MILLI = 15000; // restart the NMEA service after 15 seconds without a Bluetooth position

	/**
	 * Time of the last NMEA service restart by either watchdog; the Bluetooth watchdog waits more
	 * than 12 s between restarts.
	 */
	public long lastNmeaRestart;
	public final long TIMEOUT_NMEA_RESTART_MILLI = 12000; // minimum time between two restarts of the NMEA service

	/**
	 * Time the Bluetooth loop last reposted itself; it reposts only when more than 12 s have
	 * passed since then.
	 */
	public long lastBluetoothCheck;

	/**
	 * Null until setMi_gps_status supplies the items.
	 */
	public MenuItem gpsMenuItem;
	public MenuItem gpsStatusMenuItem;
	public ImageView gpsNotFixedIcon;
	public ImageView gpsFixedIcon;
	public final LinearLayout navPanelLayout;

	/**
	 * Cached waypoint; draw refreshes it from navPanel before the route and panel fields.
	 */
	public Waypoint activeWaypoint;

	protected final MapView mMapView;

	/**
	 * Default paint for the boat bitmaps; mCirclePaint gets its alpha and style set in draw for
	 * each accuracy circle.
	 */
	protected final Paint mPaint = new Paint();
	protected final Paint mCirclePaint = new Paint();

	/**
	 * The presence of this proxy is the my-location on/off state tested by isMyLocationEnabled,
	 * runOnFirstFix and draw.
	 */
	public mLocationListenerProxy mLocationListener = null;
	/**
	 * The presence of this proxy is the compass on/off state tested by isCompassEnabled.
	 */
	public SensorEventListenerProxy mSensorListener = null;

	public final IMapController mapController;
	public Context context;
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;

	public final SensorManager sensorManager;
	public final LocationManager locationManager;
	public final NavPanel navPanel;

	/**
	 * Runnables waiting for a position; processLocation starts each on its own thread and empties
	 * the list.
	 */
	public final LinkedList<Runnable> pendingFirstFix = new LinkedList<Runnable>();

	/**
	 * Reused pixel holders that the projection writes into in draw and onSnapToItem.
	 */
	public final Point boatPixel = new Point();
	public final Point cogEndPixel = new Point();

	/**
	 * Most recent position from Android or NMEA; null until the first one arrives.
	 */
	public Location lastLocation;
	/**
	 * Last position accepted into the track. It starts at latitude and longitude 0 with time 0,
	 * and onLocationChanged replaces it with the first fix it accepts.
	 */
	public Location previousLocation = new Location("prev");
	/**
	 * Read back from speedAverage and bearingAverage in draw; avgSpeedKnots also selects the
	 * low-speed track rule in processLocation.
	 */
	public double avgSpeedKnots = 0;
	public float avgBearing = 0f;

	/**
	 * Current from NMEA message 11; draw paints the current arrow only when the speed is above
	 * 0.1.
	 */
	public double currentSpeed = 0;
	public double currentDirection = 0;

	/**
	 * True wind from message 7; TWD rotates the wind arrow and a positive TWS enables the sail
	 * chart text on the centre label.
	 */
	public double trueWindSpeed = 0;
	public double trueWindDirection = 0;
	public double trueWindAngle = 0;

	public MovingAverage speedAverage = new MovingAverage(10, false);
	public MovingAverage bearingAverage = new MovingAverage(10, true);

	/**
	 * Passed to startListening only by enableMyLocation; the constructor and the GNSS callback use
	 * a fixed 1000 ms.
	 */
	public long locationUpdateMinTime = 1000; //milliseconds
	public float locationUpdateMinDistance = 0;

	/**
	 * Follow flag set by enableFollowLocation and cleared on drag; the per-minute recentring in
	 * processLocation is driven by the follow_my_boat preference instead.
	 */
	protected boolean mFollow = true;
	protected boolean mDrawAccuracyEnabled = true;

	public final NetworkLocationIgnorer networkLocationIgnorer = new NetworkLocationIgnorer();

	public final Matrix boatMatrix = new Matrix(); // Is used to rotate the boat and take into account the display density when drawing
	protected PointF BOAT_ICON_CENTER = null; // The center of the boat icon
	/**
	 * Rotation pivot of the current boat icon, recomputed whenever the icon size changes.
	 */
	public float boatCenterX = 0, boatCenterY = 0;

	/**
	 * The compass frame and rose are recorded once into Pictures in the constructor and replayed
	 * in each frame.
	 */
	protected final Picture mCompassFrame = new Picture();
	protected final Picture mCompassRose = new Picture();

	// scale/zoom the compass
	public float compassScale = 1;

	// compass position
	public float compassCenterX = 35;
	public float compassCenterY = 35;

	public final Matrix compassMatrix = new Matrix(); // Is used to rotate the compass rose
	/**
	 * Azimuth from the orientation sensor; -1 hides the compass in draw.
	 */
	public float compassHeading = -1;

	/**
	 * Centres of the two compass Pictures; both are recorded at 50 by 50, giving 24.5.
	 */
	public final float compassFrameCenterX, compassFrameCenterY, compassRoseCenterX, compassRoseCenterY;
	public final float compassDefaultRadius = 20;

	public boolean optionsMenuEnabled = true;

	public final float[] matrixValues = new float[9]; // Used to get the scale factor from the current canvas matrix

	/**
	 * Reused GeoPoints and matrix for the boat, the COG end and the canvas transform, so draw does
	 * not allocate them each frame.
	 */
	public final GeoPoint boatGeoPoint = new GeoPoint(0, 0);
	public final GeoPoint cogEndGeoPoint = new GeoPoint(0, 0);
	public final Matrix canvasMatrix = new Matrix();

	public float displayDensity = 0;

	public int boatAveragePeriod = 10;

	public int defaultPathSize = 8;
	public int fixCounter = 0;
	public int sampleCounter = 0;

	// points between the boat and the active waypoint
	public double[] intermediateLats = new double[21];
	/**
	 * 21 points give 20 route segments between the boat and the waypoint in draw.
	 */
	public double[] intermediateLngs = new double[21];

	/**
	 * Counts from the latest GNSS status, shown in the panel as used/visible.
	 */
	public int satelliteCount = 0;
	public int satellitesUsed = 0;

	/**
	 * Whether positions are still arriving; set by the GNSS callback and recomputed from
	 * lastLocationMillis in draw.
	 */
	public boolean fixAcquired = false;

	public int gpsSource; // 0 internal GPS, 1 NMEA Wifi, 3 Bluetooth
	public int appEdition;
	public boolean isPremium;

	public GnssStatus.Callback gnssStatusCallback;

	/**
	 * Guards startListeningToNmea against building a second ServiceManager while one session is
	 * active.
	 */
	public boolean listeningToNmea;

	public boolean debug = false;
	/**
	 * Nav text size in pixels, from font_size_int times the display density.
	 */
	public int navTextSize;
	/**
	 * use_gmt as read at construction; setDisplayZone decides from its own argument.
	 */
	public boolean useGmt;

	/**
	 * No-direction, direction and no-speed boat icons in small and large sizes; the m-prefixed
	 * fields below point at one of the two sets.
	 */
	protected final Bitmap NO_DIRECTION_BOAT_ICON;
	protected final Bitmap DIRECTION_BOAT_ICON;
	protected final Bitmap NO_SPEED_BOAT_ICON;
	protected final Bitmap NO_DIRECTION_BOAT_ICON_LARGE;
	protected final Bitmap DIRECTION_BOAT_ICON_LARGE;
	protected final Bitmap NO_SPEED_BOAT_ICON_LARGE;

	public ImageView trueWindArrow;

	protected Bitmap mBoatIcon;
	protected Bitmap mNoDirectionBoatIcon;
	protected Bitmap mNoSpeedBoatIcon;

	public boolean satelliteView = false;

	public Paint textPaint;
	public Paint greenPaint;

	public Paint textOutlinePaint;
	public Paint courseLinePaint;

	/**
	 * Minute of the hour of the last recentring; -1 lets the first followed position centre the
	 * map.
	 */
	public int lastCenteredMinute = -1;

	public KalmanLatLong kalmanFilter;
	/**
	 * Reused for recentring in processLocation.
	 */
	public GeoPoint followGeoPoint = new GeoPoint(0, 0);

	/**
	 * The "#" pattern prints whole numbers, used by formatCourse.
	 */
	public DecimalFormat courseFormat = new DecimalFormat("#");

	public long locationMessageCount = 0; // used to skip messages
	public long lastServiceRestart = 0; // used to prevent looping on restarting the NMEA service

	/**
	 * Handler and runnable of whichever watchdog loop is current; startListeningToNmea may replace
	 * both with the Bluetooth loop.
	 */
	public Handler handler;
	public Runnable fixCheckRunnable;

	public Paint laylinePaint, labelPaint;
	public Paint currentPaint;

	// Used to draw the route between the boat position and the next waypoint
	public Paint waypointLinePaint;
	/**
	 * Reused endpoints for route segments and laylines.
	 */
	public GeoPoint startGeoPoint;
	public GeoPoint targetGeoPoint;

	/**
	 * Pixel ends, sometimes filled in place by toPixels and sometimes replaced by new Points.
	 */
	public Point endPixel;
	public Point startPixel;

	/**
	 * Sail chart for the sail suggestion on the centre label; draw creates it if the preference is
	 * switched on later.
	 */
	public SailChart sailChart;

	/**
	 * Read in each frame; true forces the compact panel texts on wide screens too.
	 */
	public boolean hideLabelsAlways;

	// used to draw the line from boat to center
	public GeoPoint mapCenterGeoPoint;

	public Path cogPath;

	/**
	 * Locale and zone are applied at print time to the three formatters below.
	 */
	public Locale displayLocale;
	public DateTimeZone displayZone;

	public DateTimeFormatter timeWithZoneFormatter;
	public DateTimeFormatter timeFormatter;
	public DateTimeFormatter etaFormatter;

	/**
	 * Sets everything up at once: the preference listener, the GNSS status callback, GPS location
	 * updates, boat icons, compass pictures, paints, time formatters and the 30-second fix
	 * watchdog. gpsSource is parsed before the location request because source 1 (NMEA Wifi) skips
	 * the direct GPS request. The activity is only used to find the true wind arrow view, and
	 * navPanel supplies the layout whose text views every update writes into.
	 */
	@SuppressLint("MissingPermission")
	public MyLocationOverlay(final Context context, final MapView mapView, final NavPanel navPanel, Activity activity) {
		super();
		this.context = context;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The draw_layline commit further down already reaches this listener, which ignores that
		// key; onDetach unregisters it.
		prefs.registerOnSharedPreferenceChangeListener(this);
		// One editor is reused for every later write; each write is followed by commit, so the
		// watchdog reading the preferences sees it at once.
		prefsEditor = prefs.edit();

		this.navPanel = navPanel;
		navPanelLayout = navPanel.getLinearLayoutNavPanel();
		// draw reassigns this from navPanel before drawing the route and panel fields, while the
		// boat laylines drawn earlier in a frame read the value left by the previous frame.
		activeWaypoint = navPanel.getActiveWaypoint();

		mMapView = mapView;

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// GPS status from the GnssStatus callback
		gnssStatusCallback = new GnssStatus.Callback() {

			@Override
			public void onStarted() {
				Log.v(TAG, "GNSS Status: onStarted");
			}

			@Override
			public void onStopped() {
				Log.v(TAG, "GNSS Status: onStopped");
			}

			@Override
			public void onFirstFix(int ttffMillis) {
				Log.v(TAG, "GNSS Status: onFirstFix - " + ttffMillis);
				// A first fix sets the flag directly; onSatelliteStatusChanged clears it again if
				// no position arrives within fixTimeoutMillis.
				fixAcquired = true;
				Log.v("GPS", "Time to first fix = " + String.valueOf(ttffMillis));
			}

			// Only this callback does real work: it refreshes the satellite and accuracy label and
			// decides from lastLocationMillis whether the fix is still alive, because satellite
			// counts alone do not show whether positions keep arriving.
			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				// Uses the timestamp of the last position to check for a lost signal.
				// Only works with the internal GPS provider.
				Log.v(TAG, "GNSS Status: " + status.getSatelliteCount() + " satellites.");
				// Returns while the location proxy is null, that is after disableMyLocation, so
				// the panel is left untouched in that state.
				if (!isMyLocationEnabled()) return;
				// Ignore internal GPS updates when Bluetooth or WiFi GPS is active
				if (gpsSource != 0) {
					if (debug)
						Log.d(TAG, "Ignore internal GPS Status Changed when NmeaWifi gps is selected");
					return;
				}
				if (locationManager == null) return;
				// usedInFix is tested for each index up to the reported count; for example 12
				// satellites in view with 8 used gives the pair 8/12.
				satelliteCount = status.getSatelliteCount();
				satellitesUsed = 0;
				for (int i = 0; i < status.getSatelliteCount(); i++) {
					if (status.usedInFix(i)) {
						satellitesUsed ++;
					}
				}
				String satAccuracyString;

				AutoFitTextView tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelSatCountAccuracy);

				// Narrow screens (under 480 dp) or the hide-labels preference get the compact form
				// such as 8/12 - 5m; wide screens get the localized labels. Accuracy is only shown
				// when a location exists and at least three satellites are used; otherwise the
				// no-fix text follows the dash.
				if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) {
					satAccuracyString = satellitesUsed + "/" + satelliteCount;
					if (lastLocation != null && satellitesUsed >= 3) {
						satAccuracyString = satAccuracyString + " - " + (int)lastLocation.getAccuracy() + "m";
					} else {
						satAccuracyString = satAccuracyString + " - " + 
								context.getResources().getString(R.string.navpanel_nofix);
					}
				} else {
					satAccuracyString = context.getResources().getString(R.string.navpanel_satellites) + 
							satellitesUsed + "/" + satelliteCount;
					if (lastLocation != null && satellitesUsed >= 3) {
						satAccuracyString = satAccuracyString + 
								" - " + context.getResources().getString(R.string.navpanel_accuracy) + 
								(int)lastLocation.getAccuracy() + "m";
					} else {
						satAccuracyString = satAccuracyString + " - " + 
								context.getResources().getString(R.string.navpanel_nofix);
					}
				}

				if (debug) LOGGER.debug("{}: GpsStatusChanged (GPS_EVENT_SATELLITE_STATUS): {}", TAG, satAccuracyString);

				tv.setText(satAccuracyString);

				// Liveness is judged by the time since the last recorded position: within 30 s
				// (fixTimeoutMillis) the fix counts as held.
				if (System.currentTimeMillis() - lastLocationMillis < fixTimeoutMillis) {
					// Use position timeout to monitor if fix retained or lost
					if (!fixAcquired) {
						if (debug) Log.d(TAG, "fix acquired");
						fixAcquired = true;
					}

				} else {
					// On the change from held to lost, updates are requested again from the
					// provider that matches gpsSource (NmeaWifi for source 1, GPS otherwise) and
					// the proxy is restarted; later callbacks skip this because fixAcquired is
					// already false.
					if (fixAcquired) {
						if (debug) Log.d(TAG, "Fix Lost (expired)");
						if (gpsSource == 1) {
							try {
								// requestLocationUpdates throws IllegalArgumentException for an
								// unknown provider, so a missing NmeaWifi provider is only logged.
								locationManager.requestLocationUpdates("NmeaWifi", 
										1000, 0, mLocationListener);
							} catch (IllegalArgumentException e) {
								Log.e(TAG, "" + e.getMessage());
							}
						} else {
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
									1000, 0, mLocationListener);
						}
						mLocationListenerProxy listener = mLocationListener;
						listener.startListening(MyLocationOverlay.this, 1000, 0);
					}
					fixAcquired = false;
				}

				AutoFitTextView tv1;
				// update the Nav Panel Fix timestamp
				tv1 = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelFixGPSTime);
				if (fixAcquired) {
					String FixTypeString = context.getResources().getString(R.string.navpanel_fix);

					// The provider name decides the prefix: gps gives "GPS ", a four-letter name
					// such as nmea is shown whole, and other names are cut and followed by a
					// colon, e.g. Bluetooth becomes "Blue: ".
					if (lastLocation != null && lastLocation.getProvider() != null) {
						if (lastLocation.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
							FixTypeString = "GPS ";
						} else {
							if (lastLocation.getProvider().length() == 4) {
								FixTypeString = lastLocation.getProvider();
							} else {
								FixTypeString = lastLocation.getProvider().substring(0,
										Math.min(4, lastLocation.getProvider().length() - 1)) + ": ";
							}
						}
					}

					// The clock time of this callback is printed, not the fix's own time, with the
					// zone suffix in the wide layout and without it in the narrow one.
					String fix_time_string = 
							FixTypeString + timeWithZoneFormatter
							.withLocale(displayLocale)
							.withZone(displayZone)
							.print(System.currentTimeMillis());

					if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) {
						fix_time_string = FixTypeString +  
								timeFormatter
								.withLocale(displayLocale)
								.withZone(displayZone)
								.print(System.currentTimeMillis());
					}

					// While the fix counts as held, each status callback also stores the current
					// time as the last location time, both in the field and in the
					// mloLastLocationMillis preference that the watchdog reads.
					lastLocationMillis = System.currentTimeMillis();
					prefsEditor.putLong("mloLastLocationMillis", System.currentTimeMillis());
					prefsEditor.commit();

					tv1.setText(fix_time_string);
					tv1.setTextColor(Color.parseColor("#ffffff"));
				} else {
					tv1.setTextColor(Color.parseColor("#ff0000"));
				}
			}
		};
		// Registered once per overlay and unregistered in onDetach.
		locationManager.registerGnssStatusCallback(gnssStatusCallback);

		gpsNotFixedIcon = new ImageView(context);
		this.gpsNotFixedIcon.setBackground(context.getResources().getDrawable(R.drawable.ic_gps_not_fixed));

		gpsNotFixedIcon.setBackground(context.getResources().getDrawable(R.drawable.ic_gps_not_fixed));

		// gpsMenuItem is still null during construction, so the icon is attached later by the
		// watchdog or processLocation once setMi_gps_status has supplied the item.
		if (gpsMenuItem != null) gpsMenuItem.setActionView(gpsNotFixedIcon);

		// A non-numeric gps_source falls back to 0, the internal GPS.
		try {
			gpsSource = Integer.parseInt(prefs.getString("gps_source", "0"));
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
			gpsSource = 0;
		}

		// The edition preference defaults to the app version; edition 0 without premium forces
		// draw_layline off, and draw checks that preference before painting any layline.
		appEdition = Integer.parseInt(prefs.getString("sailgrib_free_paid", Integer.toString(SailGribApp.getVersion().intValue())));
		isPremium = prefs.getBoolean("isPremium", false);
		if (appEdition == 0 && !isPremium) {
			prefsEditor.putBoolean("draw_layline", false);
			prefsEditor.commit();
		}
		// Request internal GPS updates unless the NMEA Wifi source is selected
		if (gpsSource != 1) {
			if (mLocationListener == null) {
				mLocationListener = new mLocationListenerProxy(locationManager);
			}
			// NMEA Wifi (source 1) gets no direct GPS request; every other source, Bluetooth
			// included, still asks the GPS provider for one-second updates, and onLocationChanged
			// later drops positions from the wrong provider.
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						1000, 0, mLocationListener);
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
			}
		}

		// The proxy is created whatever the source, so isMyLocationEnabled is true after
		// construction and both the GNSS callback and draw are active.
		if (mLocationListener == null) {
			mLocationListener = new mLocationListenerProxy(locationManager);
		}

		mLocationListener.startListening(this, 1000, 0);

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		mapController = mapView.getController();
		// Alpha 0 here; draw sets alpha 50 for the fill and 150 for the outline each time it
		// paints the accuracy circle.
		mCirclePaint.setARGB(0, 100, 100, 255);
		mCirclePaint.setAntiAlias(true);

		// Both sizes are decoded up front so that onSharedPreferenceChanged can switch sets for
		// large_boat_icon without decoding again.
		NO_DIRECTION_BOAT_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.boat_grey);
		DIRECTION_BOAT_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.boat_green);
		NO_SPEED_BOAT_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.boat_orange);
		NO_DIRECTION_BOAT_ICON_LARGE = BitmapFactory.decodeResource(context.getResources(), R.drawable.boat_grey_large);
		DIRECTION_BOAT_ICON_LARGE = BitmapFactory.decodeResource(context.getResources(), R.drawable.boat_green_large);
		NO_SPEED_BOAT_ICON_LARGE = BitmapFactory.decodeResource(context.getResources(), R.drawable.boat_orange_large);

		trueWindArrow = (ImageView) activity.findViewById(R.id.twd_arrow);

		// Set icon defaults
		mBoatIcon = DIRECTION_BOAT_ICON;
		mNoDirectionBoatIcon = NO_DIRECTION_BOAT_ICON;
		mNoSpeedBoatIcon = NO_SPEED_BOAT_ICON;

		// draw picks among the three: no bearing uses mNoDirectionBoatIcon, a bearing with
		// positive averaged speed uses mBoatIcon, and a bearing at zero speed uses
		// mNoSpeedBoatIcon.
		if (prefs.getBoolean("large_boat_icon", true)) {
			mBoatIcon = DIRECTION_BOAT_ICON_LARGE;
			mNoDirectionBoatIcon = NO_DIRECTION_BOAT_ICON_LARGE;
			mNoSpeedBoatIcon = NO_SPEED_BOAT_ICON_LARGE;		
		}

		// The width is halved as an integer before the 0.5 offset, so a 48-pixel-wide icon gives a
		// centre of 23.5; draw rotates and places the icon around this point.
		boatCenterX = mBoatIcon.getWidth() / 2 - 0.5f;
		boatCenterY = mBoatIcon.getHeight() / 2 - 0.5f;
		BOAT_ICON_CENTER = new PointF(mBoatIcon.getWidth() / 2 - 0.5f, mBoatIcon.getHeight() / 2 - 0.5f);

		// create compass rose picture
		buildCompassFrame();
		buildCompassRose();

		// The Pictures must be recorded by the two build calls above before their sizes are read;
		// each is 50 by 50, so every centre comes out as 24.5.
		compassFrameCenterX = mCompassFrame.getWidth() / 2 - 0.5f;
		compassFrameCenterY = mCompassFrame.getHeight() / 2 - 0.5f;
		compassRoseCenterX = mCompassRose.getWidth() / 2 - 0.5f;
		compassRoseCenterY = mCompassRose.getHeight() / 2 - 0.5f;

		// Nav panel stuff 
		displayDensity = context.getResources().getDisplayMetrics().density;
		// Nav text is 17 dp by default, 12 for code 0 and 21 for code 2, converted with the
		// density; at density 2 the medium size is 34 px.
		int textSizeCode = Integer.parseInt(prefs.getString("font_size_int", "1"));
		navTextSize = (int) (displayDensity * 17); // Medium

		if (textSizeCode == 0) { // small
			navTextSize = (int) (displayDensity * 12);
		} else if (textSizeCode == 2) { // large
			navTextSize = (int) (displayDensity * 21);		
		}

		satelliteView = prefs.getBoolean("satellite_view", false);

		textPaint = new Paint();
		textPaint.getStyle();

		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(navTextSize);

		// Satellite imagery gets white text and the normal chart near-black; draw reapplies this
		// in each frame from the preference.
		if (satelliteView) {
			textPaint.setColor(Color.rgb(255, 255, 255));
		} else {
			textPaint.setColor(Color.rgb(26, 26, 26));
		}

		greenPaint = new Paint();
		greenPaint.getStyle();

		greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		greenPaint.setStrokeWidth(2);
		greenPaint.setAntiAlias(true);
		greenPaint.setStrokeJoin(Paint.Join.ROUND);
		greenPaint.setStrokeCap(Paint.Cap.ROUND);
		greenPaint.setPathEffect(new CornerPathEffect(8) );
		greenPaint.setColor(Color.rgb(21, 219, 31));
		greenPaint.setAlpha(200);

		// used for NavPanel
		textOutlinePaint = new Paint();
		textOutlinePaint.getStyle();

		textOutlinePaint.setStyle(Paint.Style.STROKE);
		textOutlinePaint.setStrokeWidth(1);
		textOutlinePaint.setAntiAlias(true);
		textOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
		textOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
		textOutlinePaint.setPathEffect(new CornerPathEffect(8) );

		if (satelliteView) {
			textOutlinePaint.setColor(Color.rgb(255, 255, 255));
		} else {
			textOutlinePaint.setColor(Color.rgb(0, 0, 0));
		}

		// used for drawing the COG line
		courseLinePaint = new Paint();
		courseLinePaint.getStyle();

		courseLinePaint.setStyle(Paint.Style.STROKE);
		// The stroke width follows track_width with a floor of 1 px; the dash pattern draws 10 px
		// on, 5 off, 5 on, 5 off, starting 3 px into the pattern.
		courseLinePaint.setStrokeWidth(Math.max(1f, prefs.getInt("track_width", 5)));
		courseLinePaint.setAntiAlias(true);
		courseLinePaint.setColor(context.getResources().getColor(R.color.DarkOrange));
		courseLinePaint.setPathEffect(new DashPathEffect(new float[] {10, 5, 5, 5}, 3));

		cogPath = new Path();

		kalmanFilter = new KalmanLatLong(0f);

		// Time Zone or gmt display settings
		// Get Locale for country 	
		String abbreviatedLanguage = Locale.getDefault().getISO3Language();
		// Only these ISO 639-2 codes (French, English, Spanish and German, in both forms where two
		// exist) keep the device locale for times; any other language falls back to US formatting.
		List<String> abbreviatedLanguages = Arrays.asList("fre","fra","eng","spa","ger","deu");
		
		DateTimeZone gpsZone = DateTimeZone.getDefault();
		useGmt = prefs.getBoolean("use_gmt", false);

		if (abbreviatedLanguages.contains(abbreviatedLanguage)) {
			displayLocale = Locale.getDefault();				
		} else {
			displayLocale = Locale.US;
		}

		// use_gmt shows times in UTC, otherwise in the device default zone; setDisplayZone repeats
		// this choice for later changes.
		if (useGmt) {
			displayZone = DateTimeZone.UTC;
		} else {
			displayZone = gpsZone;
		}

		// The zone-suffixed pattern serves the wide nav panel and the plain one the narrow panel;
		// both get their locale and zone at print time.
		timeWithZoneFormatter = DateTimeFormat.forPattern("HH:mm:ss ZZZ");
		timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");

		// ETA shows day, abbreviated month and hour:minute, with month names in the device locale
		// only for the supported languages.
		etaFormatter = DateTimeFormat.forPattern("dd MMM - HH:mm").withLocale(Locale.US);	

		if (abbreviatedLanguages.contains(abbreviatedLanguage)) {
			etaFormatter = DateTimeFormat.forPattern("dd MMM - HH:mm").withLocale(Locale.getDefault());	
		}

		// Reused for route segments and laylines so draw does not allocate them per frame.
		startGeoPoint = new GeoPoint(0,0);
		targetGeoPoint = new GeoPoint(0,0);

		waypointLinePaint = new Paint();
		waypointLinePaint.setTextAlign(Paint.Align.CENTER);
		waypointLinePaint.setStyle(Paint.Style.STROKE);
		waypointLinePaint.setStrokeWidth(2);
		waypointLinePaint.setPathEffect(new DashPathEffect(new float[] {10, 5, 5, 5}, 3));
		waypointLinePaint.setColor(Color.rgb(38, 50, 50));
		waypointLinePaint.setAntiAlias(true);

		gpsFixedIcon = new ImageView(context);
		this.gpsFixedIcon.setBackground(context.getResources().getDrawable(R.drawable.ic_gps_fixed));

		// A fresh not-fixed icon view replaces the one made at the top; the watchdog and
		// processLocation swap the menu item's action view between this and gpsFixedIcon.
		gpsNotFixedIcon = new ImageView(context);
		this.gpsNotFixedIcon.setBackground(context.getResources().getDrawable(R.drawable.ic_gps_not_fixed));

		// Starting the clock here gives the GNSS callback and draw a full timeout before the fix
		// is reported lost.
		lastLocationMillis = System.currentTimeMillis();

		final DateTimeFormatter lastFixMonitorTimerFormatter = DateTimeFormat.forPattern("dd/MM/yy HH:mm:ss");

		if (handler != null && fixCheckRunnable != null) {
			Log.d(TAG, "Removing handler callbacks");
			handler.removeCallbacks(fixCheckRunnable);	// makes sure we are not running two callback loops
		}

		// A Handler built with no arguments uses the constructing thread's looper, so the runnable
		// below runs on that thread and can update views when that is the UI thread.
		handler = new Handler();
		// Watchdog that reruns every fixTimeoutMillis while navigating with NMEA enabled or
		// Bluetooth selected. It reads the last position time from preferences because
		// processLocation, the message handler and the GNSS callback all write it there.
		fixCheckRunnable = new Runnable() {

			@Override 
			public void run() {
				// This local hides the field; only the stored value is compared, so a write from
				// any of the writers counts.
				long lastLocationMillis = prefs.getLong("mloLastLocationMillis", 0);	

				Log.d(TAG, "Checking to see if we are still receiving position messages. Last Location time: "+ 
						lastFixMonitorTimerFormatter.print(lastLocationMillis));

				// Both limits must be passed: with the 30 s timeout that means more than 30 s
				// without positions and more than 15 s since the previous restart, so successive
				// runs restart the service at most once per 15 s.
				if (((System.currentTimeMillis() - lastLocationMillis) >  fixTimeoutMillis)  
						&&
						((System.currentTimeMillis() - lastServiceRestart) >  fixTimeoutMillis/2)
						) {		            

					lastServiceRestart = System.currentTimeMillis(); 

					// We have stopped receiving updates

					AutoFitTextView tv2 = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelFixGPSTime);
					tv2.setTextColor(Color.parseColor("#ff0000"));

					if (gpsMenuItem != null) { // no GPS receiving positions
						gpsMenuItem.setActionView(gpsNotFixedIcon);
						if (prefs.getBoolean("nmea_enabled", false)) gpsMenuItem.setVisible(true);
					}
					if (gpsStatusMenuItem != null) { 
						gpsStatusMenuItem.setVisible(false);
					}

					// Zero means no position was ever stored, so there is nothing to restart and
					// only a message is logged.
					if (lastLocationMillis > 0) {
						Log.d(TAG, "Checking - Lost GPS Fix. Last position received "+
								((System.currentTimeMillis()-lastLocationMillis)/1000 +
								1) + // we add 1 second as the method is called 1 second before the screen gets unlocked
								" seconds ago. / lastLocationMillis = " + lastLocationMillis);

						// restart the NMEA service
						if (externalDataService != null) {
							externalDataService.unbind();
							Log.d(TAG, "Restarting the NMEA service: NMEA_LOST_SIGNAL" );		  
							// Writing false before true makes the key change value even when it
							// already held true, so listeners registered on start_nmea_service are
							// notified of a change both times.
							prefsEditor.putBoolean("start_nmea_service", false);
							prefsEditor.commit();
							Log.d(TAG, "start_nmea_service set to True - line 650 MyLocationOverlay - starting external data service");
							prefsEditor.putBoolean("start_nmea_service", true);
							prefsEditor.commit();
							lastNmeaRestart = System.currentTimeMillis();
						}

					} else {
						Log.d(TAG, "Lost GPS Fix. No fix since device start");
					}

					// Special treatment for the Digital Yacht demo boat:
					// reset the demo flag after 4 timeout periods without positions
					if (lastLocationMillis > 0 &&
							System.currentTimeMillis() - lastLocationMillis > fixTimeoutMillis * 4) {
						// After four timeouts (120 s with the defaults) without positions, the
						// demo flag is cleared, but only when the configured server address equals
						// the demo address resource.
						String server_ip_address = prefs.getString("server_ip_address", context.getString(R.string.nmea_settings_nke_server_ip_address));
						if (server_ip_address.equals(
								context.getString(R.string.nmea_settings_digital_yacht_demo_ip_address)) 
								&& (prefs.getBoolean("digital_boat_demo_set", false))) {		  

							prefsEditor.putBoolean("digital_boat_demo_set", false);
							prefsEditor.commit();
							Log.d(TAG, "Digital Yacht demo boat must have disappeared - digital_boat_demo_set was reset to false. " +
									" / lastLocationMillis = " + lastLocationMillis);
						}
					}
				} else {
					Log.d(TAG, "We are still receiving position Location. Last Location received  "+
							((System.currentTimeMillis()-lastLocationMillis)/1000 +
							1) + // we add 1 second as the method is called 1 second before the screen gets unlocked
							" seconds ago");

					// reset the green GPS icon if we are receiving ok
					if (gpsMenuItem != null) { 
						gpsMenuItem.setActionView(gpsFixedIcon);
						if (prefs.getBoolean("nmea_enabled", false)) gpsMenuItem.setVisible(true);
					}
				}

				Log.d(TAG," Loop only if the nmea service is running" +
						" in_navigation: " + prefs.getBoolean("in_navigation", false) + " | nmea_enabled: " + prefs.getBoolean("nmea_enabled", false));		

				// The loop reposts itself only while navigating and while NMEA is enabled or
				// Bluetooth (gps_source "3") is selected; once it stops, enableMyLocation is what
				// posts it again.
				if (prefs.getBoolean("in_navigation", false) && 
						(prefs.getBoolean("nmea_enabled", false) || prefs.getString("gps_source", "0").equals("3"))) {
					handler.postDelayed(this, fixTimeoutMillis);
				}
			}
		};

		// First check one full timeout after construction.
		handler.postDelayed(fixCheckRunnable, fixTimeoutMillis);

		/* Layline stuff */
		laylinePaint = new Paint();
		laylinePaint.getStyle();
		laylinePaint.setStyle(Paint.Style.STROKE);
		laylinePaint.setStrokeWidth(4);
		laylinePaint.setAntiAlias(true);
		// The colour set here is a placeholder; draw sets green or red before every layline.
		laylinePaint.setColor(Color.RED);

		labelPaint = new Paint();
		labelPaint.getStyle();
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setStrokeWidth(2);
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(Color.RED);
		// Only a starting size; the boat-to-centre label resizes this paint to 19, 14.5 or 10 dp
		// until the text fits.
		labelPaint.setTextSize(context.getResources().getDisplayMetrics().density * 17);  // medium	
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		currentPaint = new Paint(); // For drawing current arrow
		currentPaint.setAntiAlias(true);
		currentPaint.setStyle(Paint.Style.FILL);
		currentPaint.setStrokeWidth(1);

		// Initialize sailchart if set
		if (prefs.getBoolean("sailchart", false)) {
			// A chart created here is reused by draw, which also creates one lazily if the
			// preference is switched on later.
			sailChart = new SailChart(prefs.getString("sailchart_name", "sunfast3200.sail"));
		}

		listeningToNmea = false;
		Log.d(TAG, "723 listeningToNmea set to false during initialization");
	}

	/**
	 * Unbinding first keeps at most one binding; before startListeningToNmea has built a
	 * ServiceManager nothing happens.
	 */
	public void bindExternalDataService() {
		if (externalDataService != null) {
			if (externalDataService.isBound()) {
				externalDataService.unbind();
				Log.d(TAG, "Unbinding from ExternalDataService");
			}
			externalDataService.bind();
			Log.d(TAG, "Binding to ExternalDataService");
		}
	}

	/**
	 * Also cancels the pending watchdog runnable, but only when a ServiceManager exists.
	 */
	public void unbindExternalDataService() {
		if (externalDataService != null) {
			if (externalDataService.isBound()) {
				externalDataService.unbind();
				Log.d(TAG, "Unbinding from ExternalDataService");
			}
			if (handler != null && fixCheckRunnable != null) {
				handler.removeCallbacks(fixCheckRunnable);
			}
		}
	}

	/** Processes a new position: track, follow mode and pending first fix listeners */
	public final void processLocation(final Location location) {

		// Outside navigation a position is dropped entirely: no timestamp, no track point, no
		// redraw.
		if (!prefs.getBoolean("in_navigation", false)) return;

		// The timestamp and the fixed icon are updated before the one-second throttle, so
		// throttled positions still keep the watchdog and the panel colour alive.
		lastLocationMillis = System.currentTimeMillis();

		prefsEditor.putLong("mloLastLocationMillis", System.currentTimeMillis());
		prefsEditor.commit();
		if (gpsMenuItem != null) gpsMenuItem.setActionView(gpsFixedIcon);

		// Process at most one fix per second to avoid flooding when positions arrive too often
		long currentTimeMillis = System.currentTimeMillis();

		// Because the difference is taken as an absolute value, a clock set backwards yields a
		// large gap and processing resumes at once. Example: positions at 0 ms and 600 ms; the
		// second only refreshes the timestamp and returns.
		if (Math.abs(currentTimeMillis - lastProcessedMillis) < 1000) return;
		if (debug) {
			Log.d(TAG, "Processing location, elapsed from last: " + Math.abs(currentTimeMillis - lastProcessedMillis) +
					" location: " + location.toString());
		}
		lastProcessedMillis = System.currentTimeMillis();
		if (debug) Log.d(TAG, "lastProcessLocationTimestamp updated: " + lastProcessedMillis);

		// Save last position received
		prefsEditor.putFloat("mLastLocationLatitude", (float) location.getLatitude());
		// Both key pairs store floats, which keep about five decimal places of a degree at these
		// magnitudes.
		prefsEditor.putFloat("mLastLocationLongitude", (float) location.getLongitude());
		// the logbook forms record the entries at this position
		prefsEditor.putFloat("mLatitude", (float) location.getLatitude());
		prefsEditor.putFloat("mLongitude", (float) location.getLongitude());
		prefsEditor.commit();
		// Recentring here depends on the follow_my_boat preference, not on mFollow, so dragging
		// the map does not stop it.
		if (prefs.getBoolean("follow_my_boat", false)) {
			followGeoPoint.setLatitude(location.getLatitude());
			followGeoPoint.setLongitude(location.getLongitude());

			int minutesNow = new DateTime().getMinuteOfHour();

			// Comparing the minute of the hour allows at most one recentring per minute: positions
			// at minute 5, 5 and 6 centre the map at the first and the third.
			if (minutesNow != lastCenteredMinute) { // center the map at most once per minute
				mapController.setCenter(followGeoPoint);
				mapController.animateTo(followGeoPoint);
				Log.d(TAG, "Processing location: centered map on boat");

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("sync_map_to_now", true);
				editor.commit();
				lastCenteredMinute = minutesNow;
			}
		}

		// warn listeners that we have received the first fix
		for (final Runnable runnable : pendingFirstFix) {
			// Each queued runnable runs on its own new thread, not on the caller's, and the queue
			// is emptied; after the first position the list is normally empty because
			// runOnFirstFix runs directly once lastLocation exists.
			new Thread(runnable).start();
		}
		pendingFirstFix.clear();

		/* Discard positions too far from the previous one */		
		double myPointsDistance = GeoMath.distance(location.getLatitude(),
				location.getLongitude(),
				previousLocation.getLatitude(),
				previousLocation.getLongitude()) * 1852; // Nautical miles are converted to meters

		// Example: 0.3 nm from the previous accepted point is about 556 m, over
		// MAX_POINT_DISTANCE, so the point is rejected unless that previous point is older than
		// maxGapMillis.
		if (myPointsDistance > MAX_POINT_DISTANCE && debug)
			Log.d(TAG, "MyLocationOverlay - discarding point, distance from previous point: " + (int) myPointsDistance);
		// previousLocation starts at latitude and longitude 0 with time 0, so for a first NMEA
		// position the distance is huge but the time gap exceeds 60 s and the point is accepted.
		if ((myPointsDistance < MAX_POINT_DISTANCE) || 
				(location.getTime() - previousLocation.getTime()) > maxGapMillis // Keep the point anyway once the previous one is old enough
				) {

			// Below 0.2 kn averaged speed, only points within 50 m of the previous accepted one go
			// into the track; previousLocation still moves to the new position either way. The
			// average comes from draw, not from this call.
			if (avgSpeedKnots < MIN_PATH_SPEED) {
				if (myPointsDistance < MIN_PATH_DISTANCE) { // at low speed only keep points near the previous one
					// The track overlay is looked up at the index SailGribApp keeps; the exception
					// is logged and the position still counts as accepted.
					try {
						((MyPathOverlay) mMapView.getOverlays().get(SailGribApp.getStaticOverlayPath())).addPoint(new GeoPoint(location));
					} catch (final ArrayIndexOutOfBoundsException e) {
						Log.e(TAG, "" + e.getMessage());
					}
				}
			} else {
				try {
					((MyPathOverlay) mMapView.getOverlays().get(SailGribApp.getStaticOverlayPath())).addPoint(new GeoPoint(location));
				} catch (final ArrayIndexOutOfBoundsException e) {
					Log.e(TAG, "" + e.getMessage());
				}
			}
			// Updated only for accepted positions, so after a rejected jump the next position is
			// still measured against the last good one.
			previousLocation = location;
		}
		// draw repaints from lastLocation, which both callers set before calling this method.
		mMapView.invalidate();
	}

	public boolean isListeningToNmea() {
		return listeningToNmea;
	}

	/**
	 * Builds the ServiceManager once per listening session; the flag blocks a second one until
	 * stopListeningToNmea clears it. The handler copies each message's bundle into the fields draw
	 * reads and turns full-position messages into Locations passed to processLocation.
	 */
	@SuppressLint("HandlerLeak")
	public void startListeningToNmea() {
		Log.d(TAG, "startListeningToNmea 731 : called listeningToNmea, already listening: " + listeningToNmea);
		if (!listeningToNmea) {
			listeningToNmea = true;
			Log.d(TAG, "startListeningToNmea 734 : initializing service");
			externalDataService = new ServiceManager(SailGribApp.getAppContext(),
					ExternalDataService.class, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Message.obtain();
					// Message codes and bundle keys are fixed by the sender; unknown codes fall
					// through to the default Handler handling.
					switch (msg.what) {
						case 5: // course through water
							// A non-zero CTW makes draw rotate the boat icon by this value instead
							// of the averaged GPS bearing.
							headingDeg = msg.getData().getDouble("CTW");
							break;
						case 7: // true wind
							trueWindDirection = msg.getData().getDouble("TWD");
							trueWindSpeed = msg.getData().getDouble("TWS");
							trueWindAngle = msg.getData().getDouble("TWA");
							break;
						case 11: // current
							currentSpeed = msg.getData().getDouble("CS");
							currentDirection = msg.getData().getDouble("CD");
							break;
						// draw uses these points once laylineDistance is below 100; above that it
						// projects laylines from the bearings of message 15 instead.
						case 302: // layline intersection points
							laylineStarboardLat = msg.getData().getDouble("LAYLINE_INTERSECT_LATITUDE_STARBOARD");
							laylineStarboardLon = msg.getData().getDouble("LAYLINE_INTERSECT_LONGITUDE_STARBOARD");
							laylinePortLat = msg.getData().getDouble("LAYLINE_INTERSECT_LATITUDE_PORT");
							laylinePortLon = msg.getData().getDouble("LAYLINE_INTERSECT_LONGITUDE_PORT");
							laylineDistance = msg.getData().getDouble("LAYLINE_DISTANCE");
							laylineHoursTo = msg.getData().getDouble("LAYLINE_HOURS_TO");
							break;
						// Both bearings start at 999 and draw projects laylines only when each is
						// below 360.
						case 15: // layline bearings
							laylineStarboardBearing = msg.getData().getDouble("LAYLINE_STARBOARD");
							laylinePortBearing = msg.getData().getDouble("LAYLINE_PORT");
							break;
						case 14: // full position
							// Ignore position if Internal GPS provider selected
							if (gpsSource == 0) return;

							// The return leaves handleMessage, so with the internal GPS selected
							// NMEA positions are dropped here before any field changes.
							Log.d(TAG, "MyLocationOverlay MSG_FULL_POSITION received " + msg.getData().toString());
							// The provider name shows in the panel: nmea is shown as is and "Bt "
							// as "Bt: ". Only source 3 stamps lastNmeaPosition for the Bluetooth
							// watchdog.
							lastLocation = new Location("nmea");

							if (gpsSource == 3) {
								lastLocation = new Location("Bt ");
								lastNmeaPosition = System.currentTimeMillis();
							}

							// No accuracy is set, so hasAccuracy is false: draw's 50 m filter
							// passes these positions, and the panel hides the satellite and
							// accuracy line because getAccuracy returns 0.
							lastLocation.setTime(msg.getData().getLong("TIME_MILLI"));
							lastLocation.setLatitude(msg.getData().getDouble("LAT"));
							lastLocation.setLongitude(msg.getData().getDouble("LON"));
							// Example: SOG 6 kn divided by 1.94384449 stores 3.087 m/s, which draw
							// multiplies back to 6 kn for the averages.
							lastLocation.setSpeed((float) (msg.getData().getDouble("SOG") / mpsToKnots)); // knots to meters per second
							// Setting a bearing makes hasBearing true, so the directional icon,
							// COG line and course fields are drawn even at zero speed.
							lastLocation.setBearing((float) msg.getData().getDouble("COG"));

							// Stamped as field and preference before processLocation, which stamps
							// them again only while navigating.
							lastLocationMillis = System.currentTimeMillis();

							prefsEditor.putLong("mloLastLocationMillis", System.currentTimeMillis());
							prefsEditor.commit();

							locationMessageCount++;

							processLocation(lastLocation);
							break;
						default:
							super.handleMessage(msg);
					}
				}
			});

			// monitor to see if Bluetooth dropped the last connection
			if (Integer.parseInt(prefs.getString("gps_source", "0")) == 3) {
				// Bluetooth gets its own watchdog in place of the general one: the old runnable is
				// cancelled and handler and fixCheckRunnable now point to the Bluetooth loop, so
				// removeCallbacks and enableMyLocation act on this one.
				if (handler != null && fixCheckRunnable != null) {
					handler.removeCallbacks(fixCheckRunnable);
				}

				handler = new Handler();
				fixCheckRunnable = new Runnable() {

					@Override
					public void run() {
						// restart the service if we have not received a Bluetooth position for more than TIMEOUT_NMEA_POSITION_MILLI
						if ((System.currentTimeMillis() - lastNmeaPosition > TIMEOUT_NMEA_POSITION_MILLI)
								&& (System.currentTimeMillis() - lastNmeaRestart > TIMEOUT_NMEA_RESTART_MILLI)
								&& (Integer.parseInt(prefs.getString("gps_source", "0")) == 3)
								&& prefs.getInt("stateButtonNavPanel", 0) != 0
								&& !prefs.getString("nmea_source", context.getString(R.string.nmea_settings_default_nmea_source)).equalsIgnoreCase("Log")
								&& externalDataService != null) {
							// Same unbind and false-then-true write of start_nmea_service as the
							// general watchdog, so the key changes value each time.
							externalDataService.unbind();
							Log.d(TAG, "Restarting the NMEA service as Bluetooth connection is lost: NMEA_LOST_SIGNAL");
							prefsEditor.putBoolean("start_nmea_service", false);
							prefsEditor.commit();
							prefsEditor.putBoolean("start_nmea_service", true);
							prefsEditor.commit();
							Log.d(TAG, "start_nmea_service set tu True - line 745 MyLocationOverlay - starting external data service");
							lastNmeaRestart = System.currentTimeMillis();
						}
						// Only loop if Bluetooth is in use and Nav panel not hidden
						if (externalDataService != null
								&& Integer.parseInt(prefs.getString("gps_source", "0")) == 3
								&& (System.currentTimeMillis() - lastBluetoothCheck > TIMEOUT_NMEA_RESTART_MILLI)
								&& prefs.getInt("stateButtonNavPanel", 0) != 0
								&& externalDataService.isRunning()) {
							// Reposts every 15 s only while the service runs; the gap of more than
							// 12 s since lastBluetoothCheck means a second copy of the loop firing
							// soon after the first does not repost, so duplicate loops die out.
							handler.postDelayed(this, TIMEOUT_NMEA_POSITION_MILLI);
							lastBluetoothCheck = System.currentTimeMillis();
							Log.d(TAG, "Looping to check if we have lost connection with the Bluetooth device");
						}
					}
				};
				handler.postDelayed(fixCheckRunnable, TIMEOUT_NMEA_POSITION_MILLI);
			}
		}
	}

	/**
	 * Only clears the flag, so the next startListeningToNmea builds a new ServiceManager; the
	 * current one and its watchdog are not touched here.
	 */
	public void stopListeningToNmea() {
		listeningToNmea = false;
	}

	/**
	 * Recomputes locale and zone as the constructor does; the argument decides UTC, and the useGmt
	 * field is left unchanged.
	 */
	public void setDisplayZone(boolean useGmt) {
		// Time Zone or gmt display settings
		// Get Locale for country 	
		String abbreviatedLanguage = Locale.getDefault().getISO3Language();
		List<String> abbreviatedLanguages = Arrays.asList("fre","fra","eng","spa","ger","deu");

		DateTimeZone gpsZone = DateTimeZone.getDefault();

		if (abbreviatedLanguages.contains(abbreviatedLanguage)) {
			displayLocale = Locale.getDefault();				
		} else {
			displayLocale = Locale.US;
		}

		if (useGmt) {
			displayZone = DateTimeZone.UTC;
		} else {
			displayZone = gpsZone;
		}
	}

	public void setScaled_width(float scaled_widith) {
		this.scaledWidth = scaled_widith;
	}

	/**
	 * Supplies the items used for the fixed/not-fixed icon and for the SOG/COG title shown when
	 * the panel is hidden.
	 */
	public void setMi_gps_status(MenuItem mi_gps, MenuItem mi_gps_status) {
		this.gpsMenuItem = mi_gps;
		this.gpsStatusMenuItem = mi_gps_status;
	}

	/** 
	 * Draws the boat, its accuracy circle, the laylines, the route to the active waypoint, the current arrow,
	 * the COG line and the line from the boat to the map center, and updates the nav panel.
	 * The wind arrow and the compass are drawn last.
	 */
	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// The shadow pass draws nothing; everything is painted in the normal pass.
		if (shadow) {
			return;
		}

		// Outside navigation nothing is drawn, not even the wind arrow or the compass.
		if (!prefs.getBoolean("in_navigation", false)) return;

		hideLabelsAlways = prefs.getBoolean("navpanel_hide_labels_always", false);

		// Colours follow the preference in every frame, in addition to the update in
		// onSharedPreferenceChanged.
		if (prefs.getBoolean("satellite_view", false)) {
			textPaint.setColor(Color.rgb(255, 255, 255));
			textOutlinePaint.setColor(Color.rgb(255, 255, 255));
		} else {
			textPaint.setColor(Color.rgb(26, 26, 26));
			textOutlinePaint.setColor(Color.rgb(0, 0, 0));
		}

		// State 1 means the panel is shown; any other value takes the hidden-panel branch, which
		// puts SOG and COG into the menu title instead.
		int stateButtonNavPanel = prefs.getInt("stateButtonNavPanel", 0);

		// no location service
		if (!isLocationServiceEnabled() && gpsSource == 0) {	
			// With the device location setting off and the internal GPS selected, the panel shows
			// a red warning and the method returns, skipping the boat, wind arrow and compass;
			// NMEA sources carry on regardless of the setting.
			if (stateButtonNavPanel == 1) {
				AutoFitTextView tv2 = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelSatCountAccuracy);
				tv2.setText("");

				String fixMissingWarningString = context.getResources().getString(R.string.navpanel_no_location_service);

				AutoFitTextView tv1 = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelFixGPSTime);
				tv1.setText(fixMissingWarningString);
				tv1.setTextColor(Color.parseColor("#ff0000"));
			}
			return;
		}

		// A null proxy (after disableMyLocation) skips all position drawing but still reaches the
		// wind arrow and compass at the end.
		if (mLocationListener != null) {
			if (lastLocation == null) {
				// no gps fix
				if (stateButtonNavPanel == 1) {

					// With no location at all, the panel shows the satellite counts kept by the
					// GNSS callback and a red no-fix message.
					String satAccuracyString =
							context.getResources().getString(R.string.navpanel_satellites) + 
							satellitesUsed + "/" +
							satelliteCount;

					AutoFitTextView tv2 = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelSatCountAccuracy);
					tv2.setText(satAccuracyString);

					String fixTimeString = context.getResources().getString(R.string.navpanel_no_fix);	

					AutoFitTextView tv1 = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelFixGPSTime);
					tv1.setText(fixTimeString);
					tv1.setTextColor(Color.parseColor("#ff0000"));
				}
			} else {
				// ignore lastLocation if accuracy not good enough
				if (lastLocation.hasAccuracy() && 
						(lastLocation.getAccuracy() > MyLocationOverlay.MAX_ACCURACY)) {
					// A rejected position ends the whole method, so the wind arrow and compass
					// also stop updating until a position with accuracy of 50 m or better arrives;
					// positions without accuracy pass.
					return;
				}

				// fix at least found
				bearingAverage.newNum(lastLocation.getBearing(), false);
				// The averages are fed once per frame from lastLocation rather than once per
				// position, so several redraws between two positions add the same values again;
				// the results drive the icon choice, laylines, COG line and panel fields.
				avgBearing = (float) bearingAverage.getAvg();

				// getSpeed is in m/s: 3.087 m/s times 1.94384449 gives 6.0 kn.
				speedAverage.newNum(lastLocation.getSpeed() * mpsToKnots, false);
				avgSpeedKnots = speedAverage.getAvg();

				final Projection proj = mapView.getProjection();

				boatGeoPoint.setCoords(lastLocation.getLatitude(), lastLocation.getLongitude());
				proj.toPixels(boatGeoPoint, boatPixel);

				if (mDrawAccuracyEnabled) {
					// The accuracy in metres becomes a radius through the projection's equator
					// scale; the same paint is drawn twice, a faint fill and then a stronger
					// outline.
					final float radius = proj.metersToEquatorPixels(lastLocation.getAccuracy());

					mCirclePaint.setAlpha(50);
					mCirclePaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(boatPixel.x, boatPixel.y, radius, mCirclePaint);

					mCirclePaint.setAlpha(150);
					mCirclePaint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(boatPixel.x, boatPixel.y, radius, mCirclePaint);
				}

				// save the current canvas matrix
				canvas.getMatrix(canvasMatrix);
				// now get the values from the matrix (a 3 * 3 = 9 float values)
				canvasMatrix.getValues(matrixValues);

				// The icon turns by the NMEA CTW when it is non-zero and by the averaged GPS
				// bearing when CTW is exactly 0.
				if (lastLocation.hasBearing()) {	 
					// we only draw a direction Boat Icon if we actually have a direction
					if (headingDeg == 0)
						boatMatrix.setRotate(avgBearing, boatCenterX, boatCenterY);
					else {
						boatMatrix.setRotate((float) headingDeg, boatCenterX, boatCenterY );
					}

					// rotate around the calculated center of the bitmap
					boatMatrix.postTranslate(-boatCenterX, -boatCenterY);
					// undo the canvas scale so the icon keeps its size
					boatMatrix.postScale((1 / matrixValues[Matrix.MSCALE_X]),
							(1 / matrixValues[Matrix.MSCALE_Y]));
					// Matrix order: rotate about the icon centre, move that centre to the origin,
					// divide by the canvas scale read into matrixValues, then move to the boat
					// pixel, so the icon stays the same screen size and its centre sits on the
					// position.
					boatMatrix.postTranslate(boatPixel.x, boatPixel.y);

					// Any positive averaged speed selects mBoatIcon; exactly zero selects
					// mNoSpeedBoatIcon.
					if (avgSpeedKnots > 0) {
						canvas.drawBitmap(mBoatIcon, boatMatrix, mPaint);
					} else {
						canvas.drawBitmap(mNoSpeedBoatIcon, boatMatrix, mPaint);
					}
				} else {
					// The default Icon, without any directional information
					boatMatrix.setTranslate(-BOAT_ICON_CENTER.x,
							-BOAT_ICON_CENTER.y);
					boatMatrix.postScale((1 / matrixValues[Matrix.MSCALE_X]),
							(1 / matrixValues[Matrix.MSCALE_Y]));
					boatMatrix.postTranslate(boatPixel.x, boatPixel.y);
					canvas.drawBitmap(mNoDirectionBoatIcon, boatMatrix, mPaint);
				}

				// draw red and green laylines from the boat

				if (prefs.getBoolean("draw_layline", true)) {
					// With a waypoint, laylines need a bearing, a waypoint latitude other than 0
					// and a non-negative, non-NaN laylineDistance from message 302.
					if (activeWaypoint != null) {
						if (lastLocation.hasBearing() && activeWaypoint.getLatitude() != 0 
								&& laylineDistance >= 0 && !Double.isNaN(laylineDistance) && boatPixel != null) {

							// Below 100, the lines end at the intersection points from message
							// 302: green towards the starboard one, red towards the port one.
							if (laylineDistance < 100) {
								// Draw lines to the layline intersection points
								targetGeoPoint.setCoords(laylineStarboardLat, laylineStarboardLon);
								endPixel = proj.toPixels(targetGeoPoint, endPixel);

								laylinePaint.setColor(Color.GREEN);
								canvas.drawLine(boatPixel.x, boatPixel.y, endPixel.x, endPixel.y, laylinePaint);

								targetGeoPoint.setCoords(laylinePortLat, laylinePortLon);
								endPixel = proj.toPixels(targetGeoPoint, endPixel);
								laylinePaint.setColor(Color.RED);
								canvas.drawLine(boatPixel.x, boatPixel.y, endPixel.x, endPixel.y, laylinePaint);

							} else {

								// Otherwise each layline is projected from the boat along its
								// bearing for averaged speed times cog_predictor_arrow_hours, e.g.
								// 6 kn and 1 hour gives a length of 6, the same rule as the COG
								// line.
								if (laylineStarboardBearing < 360 && laylinePortBearing < 360) {

									double[] laylinePoint = GeoMath.destination(lastLocation.getLatitude(),
											lastLocation.getLongitude(),
											laylineStarboardBearing,
											avgSpeedKnots * prefs.getInt("cog_predictor_arrow_hours", 1) );

									// When nearly stopped the length becomes 5 times the hours
									// setting instead of a near-zero value; at 2 hours that is 10.
									if (avgSpeedKnots < 0.1) { // Projection to 5 hours away if current speed < 0.1
										laylinePoint = GeoMath.destination(lastLocation.getLatitude(),
												lastLocation.getLongitude(),
												laylineStarboardBearing,
												prefs.getInt("cog_predictor_arrow_hours", 1) * 5.0 );
									}

									// Draw layline at starboard tack
									targetGeoPoint.setCoords(laylinePoint[0], laylinePoint[1]);

									endPixel = proj.toPixels(targetGeoPoint, endPixel);

									laylinePaint.setColor(Color.GREEN);
									canvas.drawLine(boatPixel.x, boatPixel.y, endPixel.x, endPixel.y, laylinePaint);

									double[] laylinePoint2 = GeoMath.destination(lastLocation.getLatitude(), // Draw the port tack layline
											lastLocation.getLongitude(),
											laylinePortBearing,
											avgSpeedKnots * prefs.getInt("cog_predictor_arrow_hours", 1) );

									if (avgSpeedKnots < 0.1) { // Projection to 5 hours away if current speed < 0.1
										laylinePoint2 = GeoMath.destination(lastLocation.getLatitude(),
												lastLocation.getLongitude(),
												laylinePortBearing,
												prefs.getInt("cog_predictor_arrow_hours", 1) * 5.0 );
									}

									targetGeoPoint.setCoords(laylinePoint2[0], laylinePoint2[1]);

									endPixel = proj.toPixels(targetGeoPoint, endPixel);

									laylinePaint.setColor(Color.RED);
									canvas.drawLine(boatPixel.x, boatPixel.y, endPixel.x, endPixel.y, laylinePaint);
								}
							}
						}		
					} else { // No waypoint
						// Draw layline from the boat
						if ((laylineStarboardBearing > 0 || laylinePortBearing > 0 ) && boatPixel != null ) {

							// No waypoint: the same projected lines are drawn from the boat,
							// needing at least one bearing above 0 and both below 360.
							if (laylineStarboardBearing < 360 && laylinePortBearing < 360) {

								double[] laylinePoint = GeoMath.destination(lastLocation.getLatitude(),
										lastLocation.getLongitude(),
										laylineStarboardBearing,
										avgSpeedKnots * prefs.getInt("cog_predictor_arrow_hours", 1) );

								if (avgSpeedKnots < 0.1) { // Projection to 5 hours away if current speed < 0.1
									laylinePoint = GeoMath.destination(lastLocation.getLatitude(),
											lastLocation.getLongitude(),
											laylineStarboardBearing,
											prefs.getInt("cog_predictor_arrow_hours", 1) * 5.0 );
								}

								// Draw layline at starboard tack
								targetGeoPoint.setCoords(laylinePoint[0], laylinePoint[1]);

								endPixel = proj.toPixels(targetGeoPoint, endPixel);

								laylinePaint.setColor(Color.GREEN);
								canvas.drawLine(boatPixel.x, boatPixel.y, endPixel.x, endPixel.y, laylinePaint);

								double[] laylinePoint2 = GeoMath.destination(lastLocation.getLatitude(), // Draw the port tack layline
										lastLocation.getLongitude(),
										laylinePortBearing,
										avgSpeedKnots * prefs.getInt("cog_predictor_arrow_hours", 1) );

								if (avgSpeedKnots < 0.1) { // Projection to 5 hours away if current speed < 0.1
									laylinePoint2 = GeoMath.destination(lastLocation.getLatitude(),
											lastLocation.getLongitude(),
											laylinePortBearing,
											prefs.getInt("cog_predictor_arrow_hours", 1) * 5.0 );
								}

								targetGeoPoint.setCoords(laylinePoint2[0], laylinePoint2[1]);

								endPixel = proj.toPixels(targetGeoPoint, endPixel);

								laylinePaint.setColor(Color.RED);
								canvas.drawLine(boatPixel.x, boatPixel.y, endPixel.x, endPixel.y, laylinePaint);
							}
						}
					}
				}

				// Draw the line to the waypoint
				activeWaypoint = navPanel.getActiveWaypoint();

				// A waypoint latitude of exactly 0 counts as no waypoint. The waypoint was just
				// refreshed from navPanel, so the route and panel fields use the panel's current
				// choice.
				if (activeWaypoint != null && activeWaypoint.getLatitude() != 0) {

					double fraction = 0;

					int numFraction = 0;
					// Fractions 0, 0.05, ... up to 1 give 21 points and 20 segments, so the drawn
					// route follows the points GeoMath.intermediate returns rather than one
					// straight screen line; latitude and longitude come from separate calls.
					for (numFraction = 0; numFraction < 21; numFraction++) {
						intermediateLats[numFraction] = GeoMath.intermediate(lastLocation.getLatitude(), lastLocation.getLongitude(), 
								activeWaypoint.getLatitude(), activeWaypoint.getLongitude(), fraction, "lat");
						intermediateLngs[numFraction] = GeoMath.intermediate(lastLocation.getLatitude(), lastLocation.getLongitude(), 
								activeWaypoint.getLatitude(), activeWaypoint.getLongitude(), fraction, "lng");

						fraction = fraction + 0.05;
					}

					// calculate the intermediate geopoints and draw lines
					for (numFraction = 0; numFraction < 20; numFraction++) {
						// The coordinates pass through integer millionths of a degree, dropping
						// finer digits, and longitudes below -180 degrees are wrapped by adding
						// 360, e.g. -181.5 becomes 178.5.
						int startLat = (int)(intermediateLats[numFraction] * 1E6);
						int startLng = (int)(intermediateLngs[numFraction] * 1E6);
						int targetLat = (int)(intermediateLats[numFraction + 1] * 1E6);
						int targetLng = (int)(intermediateLngs[numFraction + 1] * 1E6);

						if (startLng < -180000000) startLng = startLng + 360000000; // in case the route crosses the antimeridian
						if (targetLng < -180000000) targetLng = targetLng + 360000000;

						startGeoPoint.setLatitude((double)startLat / 1E6);
						startGeoPoint.setLongitude((double)startLng / 1E6);

						targetGeoPoint.setLatitude((double)targetLat / 1E6);
						targetGeoPoint.setLongitude((double)targetLng / 1E6);

						// Passing null makes the projection return a new Point for each segment
						// end.
						startPixel = proj.toPixels(startGeoPoint, null);
						endPixel = proj.toPixels(targetGeoPoint, null);

						canvas.drawLine(startPixel.x, startPixel.y, endPixel.x, endPixel.y, waypointLinePaint);
					}

					// Waypoint laylines need the same preference and bearing as the boat lines, a
					// layline distance above 0 and below 100, and both bearings below 360.
					if (prefs.getBoolean("draw_layline", true) && lastLocation.hasBearing()) {
						if (laylineDistance != 0 && laylineDistance < 100 ) {
							if (laylineStarboardBearing < 360 && laylinePortBearing < 360) {
								// Draw red (port) and green (starboard) lines from the waypoint
								startGeoPoint.setCoords(activeWaypoint.getLatitude(), activeWaypoint.getLongitude());
								// From the waypoint, a red line goes to the starboard intersection
								// and a green one to the port intersection.
								startPixel = proj.toPixels(startGeoPoint, startPixel);

								if (laylineDistance != 999) {
									targetGeoPoint.setCoords(laylineStarboardLat, laylineStarboardLon);
								} else {
									double[] laylinePoint = GeoMath.destination(activeWaypoint.getLatitude(),
											activeWaypoint.getLongitude(),
											GeoMath.addDegrees(laylinePortBearing, 180),
											avgSpeedKnots * prefs.getInt("cog_predictor_arrow_hours", 1) );

									targetGeoPoint.setCoords(laylinePoint[0], laylinePoint[1]);
								}
								endPixel = proj.toPixels(targetGeoPoint, endPixel);

								laylinePaint.setColor(Color.RED);
								canvas.drawLine(startPixel.x, startPixel.y, endPixel.x, endPixel.y, laylinePaint);

								if (laylineDistance != 999) {
									targetGeoPoint.setCoords(laylinePortLat, laylinePortLon);
								} else {
									double[] laylinePoint = GeoMath.destination(activeWaypoint.getLatitude(),
											activeWaypoint.getLongitude(),
											GeoMath.addDegrees(laylineStarboardBearing, 180), // gets reciprocal of bearing
											avgSpeedKnots * prefs.getInt("cog_predictor_arrow_hours", 1) );

									targetGeoPoint.setCoords(laylinePoint[0], laylinePoint[1]);
								}

								endPixel = proj.toPixels(targetGeoPoint, endPixel);

								laylinePaint.setColor(Color.GREEN);
								canvas.drawLine(startPixel.x, startPixel.y, endPixel.x, endPixel.y, laylinePaint);
							}
						}
					}
				}

				// The arrow is drawn only for a current speed above 0.1; a new GeoPoint is built
				// for it in each frame.
				if (prefs.getBoolean("show_current_arrow", true) && currentSpeed > 0.1) {
					GeoPoint boatPos = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
					drawCurrentArrow(boatPos, currentSpeed, currentDirection, canvas, mMapView);
				}

				// Nav Panel
				if (stateButtonNavPanel == 1) {	
					if (gpsStatusMenuItem != null) gpsStatusMenuItem.setVisible(false);

					// Screen width in dp decides the compact layout: 1080 px at density 2.625 is
					// about 411 dp, under the 480 threshold, so labels are dropped.
					DisplayMetrics metrics = context.getResources().getDisplayMetrics(); 
					scaledWidth = (metrics.widthPixels / metrics.density);

					String satAccuracyString;

					AutoFitTextView tv2 = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelSatCountAccuracy);

					// Satellite counts appear only with a positive accuracy and at least one used
					// satellite; a position with no accuracy, such as an NMEA one, hides this view
					// with GONE.
					if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) {
						if (lastLocation.getAccuracy() > 0 && satellitesUsed > 0) { 
							tv2.setVisibility(View.VISIBLE);

							satAccuracyString = 
									satellitesUsed + "/" +
									satelliteCount + 
									" - " + (int)lastLocation.getAccuracy() + "m";

						} else if (lastLocation.getAccuracy() > 0 && satellitesUsed == 0) { 
							tv2.setVisibility(View.VISIBLE);

							satAccuracyString = 
									context.getResources().getString(R.string.navpanel_accuracy) + 
									(int)lastLocation.getAccuracy() + "m";
						} else {
							tv2.setVisibility(View.GONE);
							satAccuracyString = "";
						}

					} else {
						if (lastLocation.getAccuracy() > 0 && satellitesUsed > 0) { 
							tv2.setVisibility(View.VISIBLE);

							satAccuracyString = 
									context.getResources().getString(R.string.navpanel_satellites) + 
									satellitesUsed + "/" +
									satelliteCount + 
									" - " + context.getResources().getString(R.string.navpanel_accuracy) + 
									(int)lastLocation.getAccuracy() + "m";

						} else if (lastLocation.getAccuracy() > 0) { 
							tv2.setVisibility(View.VISIBLE);
							satAccuracyString = 
									context.getResources().getString(R.string.navpanel_accuracy) + 
									(int)lastLocation.getAccuracy() + "m";
						} else {
							tv2.setVisibility(View.GONE);
							satAccuracyString = "";
						}
					}

					tv2.setText(satAccuracyString);

					String FixTypeString = context.getResources().getString(R.string.navpanel_fix);

					// Same provider prefix rule as in the GNSS callback.
					if (lastLocation != null && lastLocation.getProvider() != null) {
						if (lastLocation.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
							FixTypeString = "GPS ";
						} else {
							if (lastLocation.getProvider().length() == 4) {
								FixTypeString = lastLocation.getProvider();
							} else {
								FixTypeString = lastLocation.getProvider().substring(0,
										Math.min(4, lastLocation.getProvider().length() - 1)) + ": ";
							}
						}
					}

					// The later of the position's own time and the stored receive time is printed;
					// e.g. a position stamped 10:00:05 received and stored at 10:00:07 shows
					// 10:00:07.
					long lastlastLocationTimeStamp = prefs.getLong("mloLastLocationMillis", 0);

					String fix_time_string = FixTypeString + 
							timeWithZoneFormatter
							.withLocale(displayLocale)
							.withZone(displayZone)
							.print(Math.max(lastLocation.getTime(), lastlastLocationTimeStamp)); 

					if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) {
						fix_time_string = FixTypeString + 
								timeFormatter
								.withLocale(displayLocale)
								.withZone(displayZone)
								.print(Math.max(lastLocation.getTime(), lastlastLocationTimeStamp)); 
					}

					AutoFitTextView tv1 = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelFixGPSTime);
					tv1.setText(fix_time_string);

					// The colour reflects receive time, not position time: white within 30 s of
					// the last position, red afterwards.
					fixAcquired = (System.currentTimeMillis() - lastLocationMillis < fixTimeoutMillis);

					if (fixAcquired) {
						tv1.setTextColor(Color.parseColor("#ffffff"));
					} else {
						tv1.setTextColor(Color.parseColor("#ff0000"));
					}

					// Lat Lon stuff
					String coord_format = prefs.getString("unit_coordinates", "ddm");

					// The DegMin converter is the default; dd and dms select the other two, and
					// any other value keeps the default.
					String lat_string = GeoMath.convertLatitudeDectoDegMin(lastLocation.getLatitude());

					if (coord_format.equals("dd")) {
						lat_string = GeoMath.convertLatitudeDectoDec(lastLocation.getLatitude());
					} else if (coord_format.equals("dms")) {
						lat_string = GeoMath.convertLatitudeDectoDegMinSec(lastLocation.getLatitude());
					}

					AutoFitTextView tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelLatitude);
					tv.setEnableSizeCache(false);

					if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) {
						tv.setText(lat_string);
					} else {  
						tv.setText("LAT: " + lat_string);
					}

					String lon_string = GeoMath.convertLongitudeDectoDegMin(lastLocation.getLongitude());

					if (coord_format.equals("dd")) {
						lon_string = GeoMath.convertLongitudeDectoDec(lastLocation.getLongitude());
					} else if (coord_format.equals("dms")) {
						lon_string = GeoMath.convertLongitudeDectoDegMinSec(lastLocation.getLongitude());
					}

					tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelLongitude);
					tv.setEnableSizeCache(false);

					if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) {
						tv.setText(lon_string);
					} else {
						tv.setText("LON: " + lon_string);
					}

					// use averages to clamp COG/SOG
					tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelSOG);
					tv.setEnableSizeCache(false);

					// SOG shows the averaged speed; without a bearing a fixed zero is shown
					// instead. Unit 1 gets one decimal, other units none.
					double sog = avgSpeedKnots;

					int boat_speed_unit = Integer.parseInt(prefs.getString("unit_boat_speed", "1"));

					if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) {
						if (lastLocation.hasBearing()) {
							if (boat_speed_unit == 1) {
								tv.setText(
										String.format(
												"%1$,.1f", ConvertUnits.convertWindSpeedInt(sog, boat_speed_unit)) + 
												ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));
							} else {
								tv.setText(
										String.format(
												"%1$,.0f", ConvertUnits.convertWindSpeedInt(sog, boat_speed_unit)) + 
												ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));

							}
						} else {
							if (boat_speed_unit == 1) {
								tv.setText("0.0" + ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));
							} else {
								tv.setText("0" + ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));
							}
						}
					} else {  
						if (lastLocation.hasBearing()) {
							if (boat_speed_unit == 1) {
								tv.setText("SOG: " + String.format("%1$,.1f"
										, ConvertUnits.convertWindSpeedInt(sog, boat_speed_unit)) + 
										ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));
							} else {
								tv.setText("SOG: " + String.format("%1$,.0f"
										, ConvertUnits.convertWindSpeedInt(sog, boat_speed_unit)) + 
										ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));

							}
						} else {
							if (boat_speed_unit == 1) {
								tv.setText("SOG: 0.0" + ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));
							} else {
								tv.setText("SOG: 0" + ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));
							}
						}
					}

					// Use averages to clamp COG/SOG
					tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelCOG);
					tv.setEnableSizeCache(false);

					// COG shows the averaged bearing through formatCourse, so 359.6 is shown as 0.
					double cog = avgBearing;

					if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) { 
						if (lastLocation.hasBearing()) {
							tv.setText(formatCourse(cog) + "°");
						} else {
							tv.setText("COG:");
						}
					} else {  
						if (lastLocation.hasBearing()) {
							tv.setText("COG: " + formatCourse(cog) + "°");
						} else {
							tv.setText("COG:__°");
						}
					}

					double hoursToWpt;

					activeWaypoint = navPanel.getActiveWaypoint();

					// Waypoint fields BTW, DTW, VMC, TTG and ETA are computed by the Waypoint from
					// the current position and the averages.
					if (activeWaypoint != null && activeWaypoint.getLatitude() != 0) { // if there is a waypoint set, show all the fields

						tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelBTW);

						if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) { 
							tv.setText(String.format("%1$,.0f°", activeWaypoint.getBearingToWaypoint(lastLocation.getLatitude(), lastLocation.getLongitude())));
						} else {  
							tv.setText(String.format("BTW: %1$,.0f°", activeWaypoint.getBearingToWaypoint(lastLocation.getLatitude(), lastLocation.getLongitude())));
						}

						tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelDTW);

						double distanceToWaypoint = activeWaypoint.getDistanceToWaypoint(lastLocation.getLatitude(), lastLocation.getLongitude());

						// The DTW unit follows unit_boat_speed: 1 nautical miles, 2 miles, 3
						// kilometres, 4 metres; any other value leaves the previous text in place.
						if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) {
							if (boat_speed_unit == 1) { // Nautical miles, Knots
								tv.setText(String.format("%1$,.1fnm", distanceToWaypoint ));
							} else if (boat_speed_unit == 2) { // Miles
								tv.setText(String.format("%1$,.1fm", GeoMath.nauticalMilesToMiles(distanceToWaypoint)));
							} else if (boat_speed_unit == 3) { // Kilometers, Kilometers per hours
								tv.setText(String.format("%1$,.1fkm", GeoMath.nauticalMilesToKilometers(distanceToWaypoint)));
							} else if (boat_speed_unit == 4) { // Meters
								tv.setText(String.format("%1$,.0fm", GeoMath.nauticalMilesToMeters(distanceToWaypoint)));
							}
						} else {  
							if (boat_speed_unit == 1) { // Nautical miles, Knots
								tv.setText(String.format("DTW: %1$,.1fnm", distanceToWaypoint ));
							} else if (boat_speed_unit == 2) { // Miles
								tv.setText(String.format("DTW: %1$,.1fm", GeoMath.nauticalMilesToMiles(distanceToWaypoint)));
							} else if (boat_speed_unit == 3) { // Kilometers, Kilometers per hours
								tv.setText(String.format("DTW: %1$,.1fkm", GeoMath.nauticalMilesToKilometers(distanceToWaypoint)));
							} else if (boat_speed_unit == 4) { // Meters
								tv.setText(String.format("DTW: %1$,.0fm", GeoMath.nauticalMilesToMeters(distanceToWaypoint)));
							}
						}

						tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelVMC);

						if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) { 
							if (lastLocation.hasBearing()) {
								// VMC uses the averaged speed and bearing, so it lags the raw GPS
								// values the same way SOG and COG do.
								double vmc = activeWaypoint.getVelocityMadeonCourse(
										lastLocation.getLatitude(), lastLocation.getLongitude(),
										avgSpeedKnots,
										avgBearing);

								if (boat_speed_unit == 1)
									tv.setText(
											String.format(
													"%1$,.1f", ConvertUnits.convertWindSpeedInt(vmc, boat_speed_unit)) + 
													ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));
								else
									tv.setText(
											String.format(
													"%1$,.0f", ConvertUnits.convertWindSpeedInt(vmc, boat_speed_unit)) + 
													ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));

							} else {
								tv.setText("VMC:");
							}
						} else {  
							if (lastLocation.hasBearing()) {
								double vmc = activeWaypoint.getVelocityMadeonCourse(
										lastLocation.getLatitude(), lastLocation.getLongitude(),
										avgSpeedKnots,
										avgBearing);

								if (boat_speed_unit == 1) {
									tv.setText("VMC: " + String.format("%1$,.1f"
											, ConvertUnits.convertWindSpeedInt(vmc, boat_speed_unit)) + 
											ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));
								} else {
									tv.setText("VMC: " + String.format("%1$,.0f"
											, ConvertUnits.convertWindSpeedInt(vmc, boat_speed_unit)) + 
											ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit));

								}
							} else {
								tv.setText("VMC: ___°");
							}
						}

						tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelTTG);

						if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) { 
							if (lastLocation.hasBearing()) {
								// hoursToWpt feeds the ETA below; without a bearing it is set to 0
								// so the ETA shows only its label.
								hoursToWpt = activeWaypoint.getHoursToWaypoint(lastLocation.getLatitude(), 
										lastLocation.getLongitude(), 
										avgSpeedKnots, 
										avgBearing);

								tv.setText(TimeMath.getHoursStringDDHHMM(hoursToWpt));

							} else {
								tv.setText("TTG:");	
								hoursToWpt = 0;
							}
						} else { 
							if (lastLocation.hasBearing()) {
								hoursToWpt = activeWaypoint.getHoursToWaypoint(lastLocation.getLatitude(), 
										lastLocation.getLongitude(), 
										avgSpeedKnots, avgBearing);
								tv.setText("TTG: " + TimeMath.getHoursStringDDHHMM(hoursToWpt));
							} else {
								tv.setText("TTG:");
								hoursToWpt = 0;
							}
						}

						tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelETA);

						// ETA adds the time to go to the position's own time, not to the clock;
						// 2.5 h after a position stamped 10:00 prints 12:30, in the display zone.
						if (hoursToWpt > 0) { 
							if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) {	
								tv.setText(etaFormatter
										.withLocale(displayLocale)
										.withZone(displayZone)
										.print(lastLocation.getTime() + TimeMath.getMilliFromHours(hoursToWpt)));
							} else {
								tv.setText("ETA: " + etaFormatter
										.withLocale(displayLocale)
										.withZone(displayZone)
										.print(lastLocation.getTime() + TimeMath.getMilliFromHours(hoursToWpt)));
							}
						} else {
							tv.setText("ETA:");
						}	
					} else {
						// No waypoint: placeholder labels, shorter in the compact layout.
						tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelBTW);

						if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) { 
							tv.setText("BTW:");
						} else {
							tv.setText("BTW:__°");
						}

						tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelDTW);

						if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) {
							tv.setText("DTW:");
						} else { 
							tv.setText("DTW:__._nm");
						}

						tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelVMC);

						if ((scaledWidth < narrowWidthThreshold) || (hideLabelsAlways)) {
							tv.setText("VMC:");
						} else { 
							tv.setText("VMC:___°");
						}

						tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelTTG);
						tv.setText("TTG:");

						tv = (AutoFitTextView) navPanelLayout.findViewById(R.id.textViewNavPanelETA);
						tv.setText("ETA:");	
					}
				} else { // nav panel is hidden
					// Hidden panel: SOG and COG go into gpsStatusMenuItem's title, e.g. 6.0kt /
					// 45°, and only when the position has a bearing.
					int boat_speed_unit = Integer.parseInt(prefs.getString("unit_boat_speed", "1"));

					String sogString = String.format("%1$,.1fkt", avgSpeedKnots); // default 

					if (boat_speed_unit != 1) {
						sogString = String.format( 
								"%1$,.0f", 
								ConvertUnits.convertWindSpeedInt(avgSpeedKnots, boat_speed_unit)) + 
								ConvertUnits.convertBoatSpeedUnitInt(boat_speed_unit);
					}

					if (lastLocation.hasBearing()) {
						String cogString = formatCourse(avgBearing) + "°";
						String sogcogString = sogString + " / " + cogString;

						gpsStatusMenuItem.setVisible(true);
						gpsStatusMenuItem.setTitle(sogcogString);
						gpsMenuItem.setVisible(true);
					}
				}

				// draw Course Over Ground line
				if (lastLocation.hasBearing()) {
					// The COG line ends at GeoMath.loxo_destination along the averaged bearing for
					// averaged speed times the hours setting, e.g. 6 kn for 1 hour gives a length
					// of 6.
					double[] cogPoint = GeoMath.loxo_destination(lastLocation.getLatitude(),
							lastLocation.getLongitude(),
							avgBearing,
							avgSpeedKnots * prefs.getInt("cog_predictor_arrow_hours", 1) );
					cogEndGeoPoint.setCoords(cogPoint[0], cogPoint[1]);
					proj.toPixels(cogEndGeoPoint, cogEndPixel);

					// cogPath gets the same segment rebuilt each frame; the visible line comes
					// from drawLine.
					cogPath.rewind();
					cogPath.moveTo(boatPixel.x, boatPixel.y);
					cogPath.lineTo(cogEndPixel.x, cogEndPixel.y);

					canvas.drawLine(boatPixel.x, boatPixel.y, cogEndPixel.x, cogEndPixel.y, courseLinePaint);
				}

				// Draw line and label from boat to center of map if the map moved recently ("line_boat_to_center_seconds" setting)
				try {
					// The line to the map centre shows for line_boat_to_center_seconds (default
					// 15) after the last drag or lift recorded by onTouchEvent; a non-numeric
					// setting throws and is caught below, which skips the line.
					if (prefs.getBoolean("line_boat_to_center", true) && 
							System.currentTimeMillis() - lastTouchMillis < 
							Integer.parseInt(prefs.getString("line_boat_to_center_seconds", "15")) * 1000) {

						mapCenterGeoPoint = (GeoPoint) mMapView.getMapCenter();
						// Despite the waypoint names, these hold the distance and loxo bearing
						// from the boat to the map centre.
						double distanceToWaypoint = GeoMath.distance(boatGeoPoint.getLatitude(),
								boatGeoPoint.getLongitude(),
								mapCenterGeoPoint.getLatitude(), 
								mapCenterGeoPoint.getLongitude());

						double bearingToWaypoint = GeoMath.loxo_bearing(boatGeoPoint.getLatitude(),
								boatGeoPoint.getLongitude(),
								mapCenterGeoPoint.getLatitude(), 
								mapCenterGeoPoint.getLongitude());

						String distanceFormat = "%1$,.0f";
						String distanceUnit = " NM";
						laylineLabel = Math.round(bearingToWaypoint) + "° ";

						// Only distance unit 1 appends a distance, with fewer decimals as it
						// grows: 250.4 gives 250 NM, 12.34 gives 12.3 NM, 0.456 gives 0.46 NM;
						// other units show the bearing alone.
						if (Integer.parseInt(prefs.getString("distance_unit_list", "1")) == 1) {
							if (distanceToWaypoint > 100 ) {
								laylineLabel = Math.round(bearingToWaypoint) + "° " + String.format(distanceFormat, distanceToWaypoint) + distanceUnit;
							} else {
								distanceFormat = "%1$,.1f";
								if (distanceToWaypoint > 1 ) {
									laylineLabel = Math.round(bearingToWaypoint) + "° " + String.format(distanceFormat, distanceToWaypoint) + distanceUnit;
								} else {
									distanceFormat = "%1$,.2f";
									laylineLabel = Math.round(bearingToWaypoint) + "° " + String.format(distanceFormat, distanceToWaypoint) + distanceUnit;
								}
							} 	
						}

						// Below 0.5 with the metres preference, the label switches to metres: a
						// distance of 0.3 at bearing 45 gives 45° - 556 m.
						if ((distanceToWaypoint < 0.5 ) && prefs.getBoolean("line_boat_to_center_meters_small_distances", false)) {
							distanceFormat = "%1$,.0f";
							distanceUnit = " m";				
							laylineLabel = Math.round(bearingToWaypoint) + "° - " + String.format(distanceFormat, GeoMath.nauticalMilesToMeters(distanceToWaypoint)) + distanceUnit;
						}

						// The time to the map centre uses the averaged speed and bearing; it is
						// appended only between 0 and 48 h, with seconds when under 1/12 h, i.e. 5
						// minutes.
						if (lastLocation.hasBearing()) {
							Waypoint tempTarget = new Waypoint(mapCenterGeoPoint.getLatitude(), mapCenterGeoPoint.getLongitude());
							double hoursToNearestReef = tempTarget.getHoursToWaypoint(boatGeoPoint.getLatitude(), boatGeoPoint.getLongitude(),
									avgSpeedKnots, avgBearing);

							// Only show times under 48 hours, with seconds under 5 minutes
							if (hoursToNearestReef > 0 && hoursToNearestReef < 48 ) {
								if (hoursToNearestReef < 1.0 / 12) {
									laylineLabel = laylineLabel + " " + TimeMath.getHoursStringDDHHMMSS(hoursToNearestReef);
								} else {
									laylineLabel = laylineLabel + " " + TimeMath.getHoursStringDDHHMM(hoursToNearestReef);
								}
							}
						}

						// With true wind and a sail chart, the label adds the wind angle on the
						// boat-to-centre bearing folded to 0..180, the tack and the chart's sail;
						// bearing 30 and TWD 300 give |-270| mod 360 = 270, folded to 90.
						if (prefs.getBoolean("in_navigation", false) && trueWindSpeed > 0 && 
								prefs.getBoolean("sailchart", false)) {

							if (sailChart == null) {
								sailChart = new SailChart(prefs.getString("sailchart_name", "sunfast3200.sail"));
							}

							double twd = bearingToWaypoint - trueWindDirection;

							twd = Math.abs(twd) % 360;
							if (twd > 180)
								twd = 360 - twd;
							// A calcTack result of 0 prints the short starboard text; any other
							// value prints the port text.
							int tack = Wind.calcTack(bearingToWaypoint, trueWindDirection);

							laylineLabel = laylineLabel + "TWA " + Math.round(twd) + "° " + 
									(tack == 0 ?
										context.getResources().getString(R.string.tack_starboard_short) :
										context.getResources().getString(R.string.tack_port_short))
										+ " " +
										sailChart.getBoatSail(twd, trueWindSpeed);

						}

						// New Points for both ends so the line and the label share the same pixel
						// ends.
						startPixel = proj.toPixels(boatGeoPoint, null);
						endPixel = proj.toPixels(mapCenterGeoPoint, null);

						canvas.drawLine(startPixel.x, startPixel.y, endPixel.x, endPixel.y, labelPaint);

						// Draw the label on top of the line
						laylineLabelPath = new Path();
						laylineLabelPath.rewind();

						// In both branches the path runs from the western end to the eastern end,
						// so the text reads left to right, and the arrows after or before the
						// label point towards the map centre.
						if (boatGeoPoint.getLongitude() <= mapCenterGeoPoint.getLongitude()) { // boat on the left, compared in longitude because pixels may cross the date line
							laylineLabel = laylineLabel + ">> ";

							laylineLabelPath.moveTo(startPixel.x, startPixel.y);
							laylineLabelPath.lineTo(endPixel.x, endPixel.y);
							labelPaint.setTextAlign(Paint.Align.RIGHT);
						} else {
							laylineLabel = " << " + laylineLabel ;
							laylineLabelPath.moveTo(endPixel.x, endPixel.y);
							laylineLabelPath.lineTo(startPixel.x, startPixel.y);
							labelPaint.setTextAlign(Paint.Align.LEFT);
						}

						// The pixel length of the line decides the font size: 19 dp, then 14.5,
						// then 10; if even 10 dp text is longer than the line, no label is drawn.
						double pixelDistanceToCenter = Math.sqrt((endPixel.y - startPixel.y) * (endPixel.y - startPixel.y) + 
																	(endPixel.x - startPixel.x) * (endPixel.x - startPixel.x));

						labelPaint.setTextSize(context.getResources().getDisplayMetrics().density * 19); // start with large

						if (pixelDistanceToCenter >= labelPaint.measureText(laylineLabel)) {
							// Right alignment on the boat-to-centre path and left alignment on the
							// reversed path both place the text against the map-centre end.
							canvas.drawTextOnPath(laylineLabel, laylineLabelPath, 0, -0.025f, labelPaint);
						} else {
							labelPaint.setTextSize(context.getResources().getDisplayMetrics().density * 14.5f);

							if (pixelDistanceToCenter >= labelPaint.measureText(laylineLabel)) {
								canvas.drawTextOnPath(laylineLabel, laylineLabelPath, 0, -0.025f, labelPaint);
							} else {
								labelPaint.setTextSize(context.getResources().getDisplayMetrics().density * 10);
								if (pixelDistanceToCenter >= labelPaint.measureText(laylineLabel)) {
									canvas.drawTextOnPath(laylineLabel, laylineLabelPath, 0, -0.025f, labelPaint);
								}
							}
						}
					}
				} catch (Exception e) {
					// Any exception in this block only skips the centre line and label for this
					// frame.
					Log.e(TAG, "" + e.getMessage());
				}
			}
		}

		// draw true wind direction arrow over the map
		if (prefs.getBoolean("show_wind_arrow", true) && trueWindSpeed > 0.1) {
			// The wind arrow is an ImageView over the map, rotated by TWD around its drawable's
			// centre through an image matrix; it is only made visible here, for winds above 0.1.
			trueWindArrow.setVisibility(View.VISIBLE);
			Matrix trueTransformationMatrix = new Matrix();

			trueWindArrow.setScaleType(ImageView.ScaleType.MATRIX);
			trueTransformationMatrix.postRotate((float) trueWindDirection, 
					trueWindArrow.getDrawable().getBounds().width() / 2 - 0.5f, trueWindArrow.getDrawable().getBounds().height() / 2 - 0.5f);  
			trueWindArrow.setImageMatrix(trueTransformationMatrix);
		} 

		// The compass needs an active sensor listener and a heading; disableCompass sets the
		// heading to -1 to hide it.
		if (isCompassEnabled() && compassHeading >= 0) {
			// The position is scaled by compassScale and shifted down by how much taller the
			// canvas is than the map view.
			final float cX = compassCenterX * compassScale;
			final float cY = compassCenterY * compassScale + (canvas.getHeight() - mMapView.getHeight());

			compassMatrix.setTranslate(-compassFrameCenterX, -compassFrameCenterY);
			compassMatrix.postTranslate(cX, cY);

			canvas.save();
			// setMatrix replaces the map's transform, so the frame and rose are placed in plain
			// canvas pixels; restore brings the map transform back afterwards.
			canvas.setMatrix(compassMatrix);
			canvas.drawPicture(mCompassFrame);

			// The rose turns by minus the heading so its north arrow keeps pointing to magnetic
			// north as the device turns; a heading of 90 rotates it 90° anticlockwise.
			compassMatrix.setRotate(-compassHeading, compassRoseCenterX, compassRoseCenterY);
			compassMatrix.postTranslate(-compassRoseCenterX, -compassRoseCenterY);
			compassMatrix.postTranslate(cX, cY);
			canvas.setMatrix(compassMatrix);
			canvas.drawPicture(mCompassRose);

			canvas.restore();
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		if (debug) {
			Log.d(TAG, "onLocationChanged enabled providers: " + locationManager.getProviders(true));
			Log.d(TAG, "onLocationChanged(" + location + ")");
		}
		// Android positions are ignored until the nmea_service_started preference is true,
		// whatever source is selected.
		if (!prefs.getBoolean("nmea_service_started", false)) return;

		// Ignore other providers if the internal GPS is selected
		if (gpsSource == 0 && !location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
			// Each source accepts only its own provider: 0 gps, 1 NmeaWifi, 3 Bluetooth; any other
			// gps_source value lets every provider through. The counter only advances for accepted
			// positions, so while it sits on a multiple of ten every ignored position is logged.
			if (locationMessageCount % 10 == 0) {
				Log.d(TAG, "gps_source is Internal GPS - Ignore " + location.getProvider() + " position");
			} else {
				if (debug) Log.d(TAG, "gps_source is internal - Ignore " + location.getProvider() + " position");
			}

			return;
		}
		// Ignore other providers if NMEA Wifi is selected
		if (gpsSource == 1 && !location.getProvider().equals("NmeaWifi")) {
			if (locationMessageCount % 10 == 0) {
				Log.d(TAG, "gps_source is Nmea Wifi - Ignore " + location.getProvider() + " position");
			} else {
				if (debug) Log.d(TAG, "gps_source is Nmea Wifi - Ignore " + location.getProvider() + " position");
			}

			return;
		}
		// Ignore other providers if Bluetooth is selected
		if (gpsSource == 3 && !location.getProvider().equals("Bluetooth")) {
			if (locationMessageCount % 10 == 0) {
				Log.d(TAG, "gps_source is Bluetooth - Ignore " + location.getProvider() + " position");
			} else {
				if (debug) Log.d(TAG, "gps_source is Bluetooth - Ignore " + location.getProvider() + " position");
			}
			return;
		}

		// lastLocation is replaced before the accuracy check, so a position worse than 50 m still
		// becomes the one draw sees, and draw then returns early for it.
		lastLocation = location;

		if (location == null) return;

		// A zero latitude marks the initial previousLocation, so the first position here seeds it
		// and its own distance check gives 0 m.
		if (previousLocation.getLatitude() == 0 )
			previousLocation = lastLocation;

		// Discard non accurate enough fixes
		if (lastLocation.hasAccuracy() && 
				(lastLocation.getAccuracy() > MyLocationOverlay.MAX_ACCURACY)) {

			if (debug) Log.d(TAG, "MyLocationOverlay - Ignore non accurate enough gps fix. Accuracy: " +
					lastLocation.getAccuracy());
			return;
		}

		locationMessageCount++;

		if (locationMessageCount % 10 == 0) {
			Log.d(TAG, "Calling processLocationChange from onLocationchange" + " |  message #: " + locationMessageCount +
					" |  GPS Source: " + gpsSource +
					" | " + location.toString());
		}
		processLocation(location);
	}

	public final String formatCourse(final double c) {
		// 360 is shown as 0
		if (!courseFormat.format(Math.round(c)).equalsIgnoreCase("360")) {
			// Rounding first turns anything from 359.5 upward into 360, which is shown as 0; the
			// "#" pattern prints the rounded value with no decimals.
			return courseFormat.format(Math.round(c));
		} else {
			return "0";
		}
	}

	/** Returns true if the device location setting is not off */
	public final boolean isLocationServiceEnabled() {
		int locationMode;
		try {
			// Reads the secure location_mode setting; a missing setting counts as off, and any
			// non-zero mode counts as on.
			locationMode = Settings.Secure.getInt(context.getContentResolver(), "location_mode");
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			locationMode = 0;
		}
		return locationMode != 0;
	}

	public final void buildCompassFrame() {
		final Paint innerPaint = new Paint();
		innerPaint.setColor(Color.WHITE);
		innerPaint.setAntiAlias(true);
		innerPaint.setStyle(Paint.Style.FILL);
		innerPaint.setAlpha(200);

		final Paint edgePaint = new Paint();
		edgePaint.setColor(Color.GRAY);
		edgePaint.setAntiAlias(true);
		edgePaint.setStyle(Paint.Style.STROKE);
		edgePaint.setStrokeWidth(2.f);
		edgePaint.setAlpha(200);

		// 50 by 50 picture centred on (25,25); at scale 1 the circle radius is 20 and ticks sit on
		// it at 0, 90, 180 and 270 degrees.
		final Canvas canvas = mCompassFrame.beginRecording(50, 50);
		canvas.drawCircle(25, 25, compassScale * compassDefaultRadius, innerPaint);
		canvas.drawCircle(25, 25, compassScale * compassDefaultRadius, edgePaint);

		drawCompassTick(canvas, 25, 25, compassScale * compassDefaultRadius, 0, edgePaint);
		drawCompassTick(canvas, 25, 25, compassScale * compassDefaultRadius, 90, edgePaint);
		drawCompassTick(canvas, 25, 25, compassScale * compassDefaultRadius, 180, edgePaint);
		drawCompassTick(canvas, 25, 25, compassScale * compassDefaultRadius, 270, edgePaint);

		mCompassFrame.endRecording();
	}

	public final void buildCompassRose() {
		final Paint northPaint = new Paint();
		northPaint.setColor(0xffa00000);
		northPaint.setAntiAlias(true);
		northPaint.setStyle(Paint.Style.FILL);
		northPaint.setAlpha(220);

		final Paint southPaint = new Paint();
		southPaint.setColor(0xff000000);
		southPaint.setAntiAlias(true);
		southPaint.setStyle(Paint.Style.FILL);
		southPaint.setAlpha(220);

		final Paint centerPaint = new Paint();
		centerPaint.setColor(0xffffffff);
		centerPaint.setAntiAlias(true);
		centerPaint.setStyle(Paint.Style.FILL);
		centerPaint.setAlpha(220);

		final Canvas canvas = mCompassRose.beginRecording(50, 50);

		// The north half is a red triangle from 17 px above the centre to 4 px either side of it,
		// the south half the same shape below in black; compassScale stretches both.
		final Path northPath = new Path();
		northPath.moveTo(25, 25 - (compassScale * 17));
		northPath.lineTo((compassScale * 4) + 25, 25);
		northPath.lineTo(25 - (compassScale * 4), 25);
		northPath.lineTo(25, 25 - (compassScale * 17));
		northPath.close();
		canvas.drawPath(northPath, northPaint);

		final Path southPath = new Path();
		southPath.moveTo(25, (compassScale * 17) + 25);
		southPath.lineTo((compassScale * 4) + 25, 25);
		southPath.lineTo(25 - (compassScale * 4), 25);
		southPath.lineTo(25, (compassScale * 17) + 25);
		southPath.close();
		canvas.drawPath(southPath, southPaint);

		canvas.drawCircle(25, 25, 2, centerPaint);

		mCompassRose.endRecording();
	}

	public final void drawCompassTick(final Canvas c, final float centerX, final float centerY, final float radius, final float deg, final Paint paint) {
		c.save();

		// The canvas is rotated about the tick's own point, so the triangle drawn pointing up ends
		// up pointing outward at each angle; save and restore keep the rotation to this tick.
		final Point p = polarPoint(centerX, centerY, radius, deg);
		c.rotate(deg, p.x, p.y);

		final Path arrowPath = new Path();
		arrowPath.moveTo(p.x - (compassScale * 2), p.y);
		arrowPath.lineTo(p.x + (compassScale * 2), p.y);
		arrowPath.lineTo(p.x, p.y - (compassScale * 5));
		arrowPath.close();
		c.drawPath(arrowPath, paint);

		c.restore();
	}

	public final Point polarPoint(final float centerX, final float centerY, final float radius, final float deg) {
		// Converts a compass angle (0 up, clockwise) to screen coordinates with theta = 90 - deg,
		// subtracting y because screen y grows downward: deg 0 gives (cx, cy - r) and deg 90 gives
		// (cx + r, cy). Offsets are truncated to whole pixels.
		final double theta = Math.toRadians(-deg + 90f);
		final int x = (int) (Math.cos(theta) * radius);
		final int y = (int) (radius * Math.sin(theta));
		return new Point((int) centerX + x, (int) centerY - y);
	}

	@Override
	public float getOrientation() {
		// Always reports 0, whatever compassHeading holds.
		return 0f;
	}

	public final void drawCurrentArrow(GeoPoint boatPosition, double curSpeed, double curDir, Canvas canvas, MapView mapView) {
		// Draws a shaft and an arrowhead starting at the boat pixel and pointing along curDir,
		// coloured by setSpeedColor; the sizes are fixed pixel values that do not change with zoom
		// or density.
		Projection pj = mapView.getProjection();
		Point boatP = pj.toPixels(boatPosition, null);

		if (debug) Log.v(TAG, "curdir: " + curDir + "/ curspeed kt: " + 1.94384449 * curSpeed);

		setSpeedColor(curSpeed, currentPaint);

		// arrow length is kept for 1 knot of current. Higher currents are cut short.
		double arrowLen = Math.min(curSpeed, 1) * 160 / 3.0; 
		// The shaft is 160/3, about 53.3 px, per unit of speed, capped at one unit: 0.5 gives 26.7
		// px and 3 gives 53.3 px. sin gives the east part and cos the north part, and the north
		// part is subtracted from y below, so curDir 0 points up and 90 points right.
		float curX = (float)(Math.sin(Math.toRadians(curDir)) * arrowLen);
		float curY = (float)(arrowLen * Math.cos(Math.toRadians(curDir)));

		// Shaft half-width 160/30, about 5.3 px; p1 and p2 lie on either side of the boat at right
		// angles to the direction, making a shaft about 10.7 px wide.
		double arrowHalfWidth = 160 / 10.0 / 3.0;

		float p1x = (float) (boatP.x + Math.sin(Math.toRadians(curDir + 90)) * arrowHalfWidth);
		float p1y = (float) (boatP.y - Math.cos(Math.toRadians(curDir + 90)) * arrowHalfWidth);

		float p2x = (float) (boatP.x + Math.sin(Math.toRadians(curDir - 90)) * arrowHalfWidth);
		float p2y = (float) (boatP.y - arrowHalfWidth * Math.cos(Math.toRadians(curDir - 90)));

		// Draw arrow
		Path path = new Path();
		path.rewind();
		path.moveTo(p1x, p1y);
		path.lineTo(p2x, p2y);
		path.lineTo(p2x + curX, p2y - curY);
		path.lineTo(p1x + curX, p1y - curY);
		path.close();
		canvas.drawPath(path, currentPaint);

		// Draw triangle
		double arrowHalfWidth2 = 160 / 10.0; // scaling of the triangle/arrow
		// Arrowhead half-width 16 px; its base lies across the shaft end and its tip 16 px further
		// along the direction.
		double p3xD = boatP.x + Math.sin(Math.toRadians(curDir + 90)) * arrowHalfWidth2;
		double p3yD = boatP.y - Math.cos(Math.toRadians(curDir + 90)) * arrowHalfWidth2;
		float p4yD = (float)(boatP.y - Math.cos(Math.toRadians(curDir - 90)) * arrowHalfWidth2 - curY);

		// Triangle tip
		float p6x = (float)(boatP.x + Math.sin(Math.toRadians(curDir)) * arrowHalfWidth2 + curX);
		float p6y = (float)(boatP.y - arrowHalfWidth2 * Math.cos(Math.toRadians(curDir)) - curY);

		path.rewind();
		path.moveTo((float)(p3xD + curX), (float)(p3yD - curY));
		path.lineTo((float)(boatP.x + Math.sin(Math.toRadians(curDir - 90)) * arrowHalfWidth2 + curX), p4yD);
		path.lineTo(p6x, p6y);
		path.close();

		canvas.drawPath(path, currentPaint);
	}

	public final void setSpeedColor(double speed, Paint paint) {
		// Color rotates from blue (0 kt) to green to red (5 kt).
		int rgb = 255; // used to scale rgb colors
		// speed * 3600 / 1852 turns metres per second into knots, then 0 to 5 kn maps onto 0 to
		// 1020 in four bands 255 wide: blue to cyan, cyan to green, green to yellow, yellow to
		// red, with anything above 5 kn held at red.
		double speedKnots = speed * 3600 / 1852;

		int temp = (int) Math.min(1020, Math.floor(speedKnots * 1020 / 5)); // 1020 = 4*255 so we saturate at pure red when speed is over 5 kt
		int red = 0, green = 0, blue = 0;

		// Example: 1 m/s is 1.944 kn, so temp = floor(1.944 * 204) = 396, in the second band,
		// giving green 255 and blue 510 - 396 = 114. A negative speed matches no band and gives
		// black.
		if (temp >= 0 && temp < rgb) {
			blue = rgb;
			green = temp;
		}

		if (temp >= rgb && temp < 2 * rgb) {
			green = rgb;
			blue = 2 * rgb - temp;
		} 

		if (temp >= 2 * rgb && temp < 3 * rgb) {
			green = rgb;
			red = temp - 2 * rgb;
		}

		if (temp >= 3 * rgb && temp <= 4 * rgb) {
			red = rgb;
			green = 4 * rgb - temp;
		}

		paint.setColor(Color.rgb(red, green, blue));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// Only the deprecated orientation sensor is used; values[0] is its azimuth in degrees,
		// stored for the compass and followed by a redraw request.
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float [] values = sensorEvent.values;
			if (values != null) {
				compassHeading = values[0];
				mMapView.postInvalidate();
			}
		}
	}

	/**
	 * Return a GeoPoint of the last known location, or null if not known.
	 */
	public GeoPoint getMyLocation() {
		// Each call builds a new GeoPoint from the last location.
		if (lastLocation == null)
			return null;
		return new GeoPoint(lastLocation);
	}

	/**
	 * Return a Location of the last known location, or null if not known.
	 */
	@Override
	public Location getLastFix() {
		return lastLocation;
	}

	public void enableFollowLocation() {
		// Sets mFollow and, if location is on and known, animates the map to it; the per-minute
		// centring in processLocation depends on follow_my_boat instead.
		mFollow = true;

		if (isMyLocationEnabled() && lastLocation != null) {
			mapController.animateTo(new GeoPoint(lastLocation));
		}

		if (mMapView != null) {
			mMapView.postInvalidate();
		}
	}

	public void disableFollowLocation() {
		mFollow = false;
	}

	public boolean isFollowLocationEnabled() {
		return mFollow;
	}

	/**
	 * @deprecated Use {@link #enableFollowLocation()} and {@link #disableFollowLocation()} instead.
	 */
	@Deprecated
	public void followLocation(boolean enable) {
		if (enable) {
			enableFollowLocation();
		} else {
			disableFollowLocation();
		}
	}

	public void setLocationUpdateMinTime(final long aTimeInMilliseconds) {
		// Used only as the interval passed to startListening in enableMyLocation.
		locationUpdateMinTime = aTimeInMilliseconds;
	}

	public long getLocationUpdateMinTime() {
		return locationUpdateMinTime;
	}

	public void setLocationUpdateMinDistance(final float aDistanceInMeters) {
		locationUpdateMinDistance = aDistanceInMeters;
	}

	public float getLocationUpdateMinDistance() {
		return locationUpdateMinDistance;
	}

	public void setDrawAccuracyEnabled(final boolean aDrawAccuracyEnabled) {
		this.mDrawAccuracyEnabled = aDrawAccuracyEnabled;
	}

	public boolean isDrawAccuracyEnabled() {
		return mDrawAccuracyEnabled;
	}

	/**
	 * Requests location updates and restarts the position monitoring loop.
	 */
	@Override
	@SuppressLint("MissingPermission")
	public boolean enableMyLocation() {

		// The proxy may already exist from the constructor; creating it only when null keeps a
		// single proxy.
		if (mLocationListener == null) {
			mLocationListener = new mLocationListenerProxy(locationManager);
		}

		boolean result = true;
		try {
			// NMEA Wifi (source 1) gets no direct GPS request, as in the constructor.
			if (gpsSource != 1) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
						1000, 0, mLocationListener);
			}

			// If startListening throws, the exception is caught below and false is returned.
			result = mLocationListener.startListening(this, locationUpdateMinTime, locationUpdateMinDistance);

			if (isFollowLocationEnabled()) {  // Sync the map with the last known location when enabling my location
				// With follow on, lastLocation is replaced by the device's last known location,
				// which may be null; then nothing is animated and draw shows no fix until a new
				// position arrives.
				lastLocation = LocationUtils.getLastKnownLocation(locationManager);
				if (lastLocation != null)
					mapController.animateTo(new GeoPoint(lastLocation));
			}
			// Restart the monitoring loop
			if (handler != null && fixCheckRunnable != null) {
				handler.removeCallbacks(fixCheckRunnable);	// makes sure we are not running two callback loops
				// The current watchdog, general or Bluetooth, is rescheduled one full timeout from
				// now.
				handler.postDelayed(fixCheckRunnable, fixTimeoutMillis);
			}

			if (mMapView != null) {
				mMapView.postInvalidate();
			}
		} catch (Exception e) {      
			Log.e(TAG, "" + e.getMessage());
			result = false;
		}

		return result;
	}

	/**
	 * Disables location updates.
	 */
	@Override
	public void disableMyLocation() {
		// Nulling the proxy is the state isMyLocationEnabled tests, so from here the GNSS callback
		// returns early, runOnFirstFix queues instead of running, and draw skips the boat.
		if (mLocationListener != null) {
			mLocationListener.stopListening();
		}
		mLocationListener = null;

		if (mMapView != null) {
			mMapView.postInvalidate();
		}
	}

	/**
	 * @return true if our application should receive location updates, false otherwise.
	 */
	@Override
	public boolean isMyLocationEnabled() {
		return mLocationListener != null;
	}

	/**
	 * Returns true if the compass is enabled.
	 */
	@Override
	public boolean isCompassEnabled() {
		return mSensorListener != null;
	}

	@Override
	public void setOptionsMenuEnabled(boolean pOptionsMenuEnabled) {
		this.optionsMenuEnabled = pOptionsMenuEnabled;
	}

	@Override
	public boolean isOptionsMenuEnabled() {
		return this.optionsMenuEnabled;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu, final int pMenuIdOffset,
			final MapView pMapView) {
		// Only the my-location item is added, checkable, at its id shifted by the offset the map
		// supplies.
		pMenu.add(0, MENU_MY_LOCATION + pMenuIdOffset, Menu.NONE,
				pMapView.getContext().getResources().getString(R.string.my_location))
		.setIcon(pMapView.getContext().getResources()
				.getDrawable(R.drawable.ic_menu_mylocation)).setCheckable(true);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu pMenu, final int pMenuIdOffset,
			final MapView pMapView) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item, final int pMenuIdOffset,
			final MapView mapView) {
		// The map adds its offset to every id of this overlay, so it is removed before comparing
		// with the static ids.
		final int menuId = item.getItemId() - pMenuIdOffset;
		if (menuId == MENU_MY_LOCATION) {
			if (isMyLocationEnabled()) {
				// Turning location off first cancels the watchdog, so it cannot restart the NMEA
				// service while location is off.
				removeCallbacks();

				disableFollowLocation();
				disableMyLocation();
			} else {
				// Needs to turn on Follow first otherwise the icon is turned on then off.
				enableFollowLocation();
				enableMyLocation();
			}
			return true;
		} else if (menuId == MENU_COMPASS) {

			if (isCompassEnabled())
				disableCompass();
			else {
				enableCompass();
			}
			return true; 
		} else {
			return false;
		}
	}

	/**
	 * Enables the compass orientation.
	 * 
	 * @return true if SensorListener was successfully added, false otherwise
	 */
	@Override
	public boolean enableCompass() {
		boolean result;
		// A second call keeps the existing listener and reports success; orientation updates then
		// arrive in onSensorChanged at UI rate.
		if (mSensorListener == null) {
			mSensorListener = new SensorEventListenerProxy(sensorManager);
			result = mSensorListener.startListening(this, Sensor.TYPE_ORIENTATION, SensorManager.SENSOR_DELAY_UI);
		} else
			result = true;

		if (mMapView != null) {
			mMapView.postInvalidate();
		}

		return result;
	}

	/**
	 * Disables the compass orientation.
	 */
	@Override
	public void disableCompass() {

		if (mSensorListener != null) {
			mSensorListener.stopListening();
		}
		mSensorListener = null;
		compassHeading = (float) -1;
		if (mMapView != null) {
			mMapView.postInvalidate();
		}
	}

	/**
	 * The location is drawn in the middle of the compass. The default is the top-left corner.
	 * 
	 * @param centerX is in pixels.
	 * @param centerY is in pixels.
	 */
	public void setCompassCenter(final float centerX, final float centerY) {
		// Both values are multiplied by compassScale when drawn.
		compassCenterX = centerX;
		compassCenterY = centerY;
	}

	/**
	 * Runs the runnable at once if a fix is available, otherwise queues it until the first fix arrives.
	 */
	@Override
	public boolean runOnFirstFix(final Runnable runnable) {

		// With a known position the runnable runs synchronously on the caller's thread and true is
		// returned; otherwise it waits in pendingFirstFix and later runs on a new thread from
		// processLocation.
		if (mLocationListener != null && lastLocation != null) {
			runnable.run();
			return true;
		} else {
			pendingFirstFix.addLast(runnable);
			return false;
		}
	}

	/**
	 * Records the time of the last map move and stops following the boat when the map is dragged.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		// A drag both clears mFollow and stamps the touch time; a lift only stamps it. The stamp
		// opens the window in which draw shows the line to the map centre.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			disableFollowLocation();

			lastTouchMillis = System.currentTimeMillis();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			lastTouchMillis = System.currentTimeMillis();
		}
		return super.onTouchEvent(event, mapView);
	}	

	public void removeCallbacks() {
		// Cancels whichever watchdog runnable is current, without stopping location updates or the
		// service.
		if (handler != null && fixCheckRunnable != null) {
			handler.removeCallbacks(fixCheckRunnable);
			Log.d(TAG, "2334 - Removing Callbacks");
		}
	}

	// The map is discarded with its screen: its overlay stops listening
	@Override
	public void onDetach(MapView mapView) {
		// Stops the watchdog and unregisters the GNSS and preference callbacks; the location and
		// sensor listeners are not stopped here.
		removeCallbacks();
		locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		// This IMapView variant never snaps.
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {

		// Keeps gpsSource in step with the preference, falling back to 0 on a bad value; the
		// source checks in onLocationChanged, the message handler and the GNSS callback read the
		// new value at once.
		if (key.equalsIgnoreCase("gps_source")) {
			Log.d(TAG, "onSharedPreferenceChanged - gps_source changed to " + gpsSource);
			try {
				gpsSource = Integer.parseInt(prefs.getString("gps_source", "0"));
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage());
				gpsSource = 0;
			}
		} else if (key.equalsIgnoreCase("nmea_log_reader_reset_track")) {
			// Clears the track and then resets the flag; that write calls this listener again for
			// the same key, which now reads false and does nothing.
			if (prefs.getBoolean("nmea_log_reader_reset_track", false)) {
				try {
					// Clears the track
					((MyPathOverlay) mMapView.getOverlays().get(SailGribApp.getStaticOverlayPath())).clearPath();
				} catch (final ArrayIndexOutOfBoundsException e) {
					Log.e(TAG, "" + e.getMessage());
				}
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("nmea_log_reader_reset_track", false);
				editor.commit();
			}
		} else if (key.equalsIgnoreCase("large_boat_icon")) {
			// Set the boat icons depending on the pref
			mBoatIcon = DIRECTION_BOAT_ICON;
			mNoDirectionBoatIcon = NO_DIRECTION_BOAT_ICON;
			mNoSpeedBoatIcon = NO_SPEED_BOAT_ICON;

			if (prefs.getBoolean("large_boat_icon", true)) {
				mBoatIcon = DIRECTION_BOAT_ICON_LARGE;
				mNoDirectionBoatIcon = NO_DIRECTION_BOAT_ICON_LARGE;
				mNoSpeedBoatIcon = NO_SPEED_BOAT_ICON_LARGE;		
			} 

			// Same icon and centre choice as the constructor, so rotation in draw stays centred
			// after a size switch.
			boatCenterX = mBoatIcon.getWidth() / 2 - 0.5f;
			boatCenterY = mBoatIcon.getHeight() / 2 - 0.5f;
			BOAT_ICON_CENTER = new PointF(mBoatIcon.getWidth() / 2 - 0.5f, mBoatIcon.getHeight() / 2 - 0.5f);

		} else if (key.equalsIgnoreCase("satellite_view")) {
			if (sharedPreferences.getBoolean("satellite_view", false)) {
				textPaint.setColor(Color.rgb(255, 255, 255));
				textOutlinePaint.setColor(Color.rgb(255, 255, 255));
			} else {
				textPaint.setColor(Color.rgb(26, 26, 26));
				textOutlinePaint.setColor(Color.rgb(0, 0, 0));
			}
		}
	}

	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		if (this.lastLocation != null) {
			Projection pj = mapView.getProjection();
			// Reuses boatPixel, which draw also writes. A touch counts within 8 px: offsets 5 and
			// 6 give 25 + 36 = 61 < 64, true; 6 and 6 give 72, false.
			pj.toPixels(new GeoPoint(lastLocation), boatPixel);
			snapPoint.x = boatPixel.x;
			snapPoint.y = boatPixel.y;
			double xDiff = x - boatPixel.x;
			double yDiff = y - boatPixel.y;
			boolean touched = xDiff * xDiff + yDiff * yDiff < 8 * 8; 
			if (debug) {
				Log.d(TAG, "snap=" + touched);
			}
			return touched;
		}
		return false;
	}

	/**
	 * Provider on/off and status changes are not handled; a lost position is detected by the
	 * timeouts instead.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
