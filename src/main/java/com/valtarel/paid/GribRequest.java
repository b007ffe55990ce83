/*
 * Builds GRIB weather-file requests for several data sources from the visible map, a custom region
 * or a route's bounding box, then sends them. requestGribForMapView reads every request setting
 * from shared preferences and counts the chosen parameters. It then branches on the "source"
 * preference: each branch estimates the download size with its own formula and checks it against
 * the max_filesize preference, refusing the request or shrinking resolution or days. The branch
 * then starts a download object, stores a deferred request and calls downloadCallbacks, opens an
 * activity, or shows a mail dialog that sends a text command. requestGribForWeatherRouting is a
 * shorter path for one model around a route. Both entry points store the activity, context,
 * resources and preferences in static fields that the builders, file-name helpers and dialogs
 * read, so those helpers must only run after one of the entry points.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.valtarel.customgribregion.CustomGribRegion;
import com.valtarel.customgribregion.CustomGribRegionPointsOverlay;
import com.valtarel.iridiumgo.InternetFileDownloadCallbacks;
import com.valtarel.util.RegionsFilesListDownload;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * All members are static. Each call of a request method overwrites the static fields the previous
 * call set, and the dialog callbacks read whatever values are current when they fire.
 */
public class GribRequest {
	public static final String logTag = GribRequest.class.getSimpleName();
	/**
	 * Application context, set by both request methods and returned by getAppContext. The toasts
	 * shown in the async mail callbacks read it after the request method has already returned.
	 */
	public static Context context;
	public static Activity activity;
	public static Resources resources;
	public final String defaultDirectory = "Download";
	public static MapView mapView;
	public static SharedPreferences preferences;
	/**
	 * Model catalogues and the model picked for the current request. The weather-routing path
	 * builds sailGribModels only when it is still null; the map path rebuilds it on every SailGrib
	 * request.
	 */
	public static SailGrib_Models sailGribModels;
	public static GribModel gribModel;
	public static Navimetrix_Models navimetrixModels;
	public static GribModelNavimetrix gribModelNavimetrix;
	
	/**
	 * Kept from the last requestGribForMapView call. downloadCallbacks receives
	 * readyToStartDownloading once a deferred request has been committed to preferences.
	 */
	public static CustomGribRegion customRegion;
	public static CustomGribRegionPointsOverlay customRegionOverlay;

	public static InternetFileDownloadCallbacks downloadCallbacks;

	public static final Logger log = Logger.getLogger(GribRequest.class);

	/**
	 * When true, the size estimates are recomputed and logged, and the auth inputs are written to
	 * the log.
	 */
	public static boolean debugLogging = true;

	/**
	 * Matches a local part of 1 to 256 letters, digits or the characters + . _ % -, then "@", a
	 * domain label starting with a letter or digit, and at least one further dot-separated label.
	 * An address with no dot after the "@" does not match.
	 */
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	
	/**
	 * Requests one SailGrib model around a route's box with a fixed parameter set, ignoring the
	 * map request settings. The model, forecast days, grid and margins follow the licence, the
	 * is_vr preference and the route distance.
	 */
	public static void requestGribForWeatherRouting(Activity act, double maxLat, double minLat, double lon1, double lon2,
			MyLocationOverlay myLocationOverlay, Route route) {
		
		// Refreshes the shared static state that build_File_Name, the query builder and the toasts
		// read.
		activity = act;
		context = SailGribApp.getAppContext();
		resources = context.getResources();
		mapView = (MapView) activity.findViewById(R.id.googlemapview);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("for_weather_routing", true);
		editor.commit();
		
		// The licence level is stored as a string. A non-numeric value makes parseInt throw before
		// anything is requested.
		int sailgrib_free_paid = Integer.parseInt(preferences.getString("sailgrib_free_paid", "0"));
		boolean isPremium = preferences.getBoolean("isPremium", false);
		boolean is_vr = preferences.getBoolean("is_vr", false);
		
		// Distance between the two box corners, compared with 1000 below to choose the short-route
		// or long-route settings.
		double distance = GeoMath.distance(maxLat, lon1, minLat, lon2);
		
		// forecast days and margins around the route depend on licence and route length
		int days = 16;
		// lat_margin starts at 10. It is overwritten in every branch below except the long-route
		// VR case, which keeps 10.
		double lat_margin = 10.0;
		int default_days;
		double long_margin;
		// Without a paid licence (sailgrib_free_paid not 1 and not premium) the defaults are 2
		// days and a 3-degree margin. Otherwise a distance below 1000 gives 8 days and 2 degrees,
		// and anything longer gives 16 days and 10 degrees.
		if (sailgrib_free_paid != 1 && !isPremium) {
			default_days = 2;
			long_margin = 3.0;
		} else if (distance < 1000.0) {
			long_margin = 2.0;
			default_days = 8;
		} else {
			default_days = 16;
			long_margin = 10.0;
		}
		
		String model;
		double resolution;
		// VR models use a 1-degree grid. Example: paid, distance 500 and VR gives 8 days with
		// 3-degree margins. Paid, distance 500 and not VR gives gfs_050 at 0.5 degree with 8 days
		// and 2-degree margins on both axes.
		if (is_vr) {
			if (sailgrib_free_paid != 1 && !isPremium) {
				model = "gfs_vr_100";
				days = 2;
				lat_margin = long_margin;
			} else if (distance < 1000.0) {
				days = 8;
				model = "gfs_vr_100";
				lat_margin = 3.0;
				long_margin = 3.0;
			} else {
				long_margin = 10.0;
				model = "gfs_vr_100";
			}
			resolution = 1.0;
		} else {
			resolution = 0.5;
			model = "gfs_050";
			lat_margin = long_margin;
			days = default_days;
		}
		
		// Preferences hold the limit as text. An empty value is replaced by 500 further down,
		// before it is parsed.
		String max_filesize = preferences.getString("max_filesize", "5000");
		
		if (sailGribModels == null) {
			try {
				sailGribModels = new SailGrib_Models();
				Log.d(logTag, sailGribModels.toString());
			}
			catch(Exception e) {
				Log.e(logTag, " " + e.getMessage());
			}
		}
		// The catalogue entry for the chosen model is passed to the download object.
		gribModel = sailGribModels.getGribModel(model);
		final String gribFileName = build_File_Name(model);
		
		// Orders the longitudes west then east. When lon1 is positive and lon2 negative the box
		// crosses the antimeridian, so lon2 is moved past 180: lon1 170 and lon2 -170 give west
		// 170 and east 190. Otherwise lon1 is taken as the east edge and lon2 as the west edge.
		double east_long;
		if (lon2 < 0.0 && lon1 > 0.0) {
			east_long = lon2 + 360.0;
		} else {
			east_long = lon1;
			lon1 = lon2;
		}
		
		// The margins widen the box on every side. Example: maxLat 48, minLat 42 and a margin of 2
		// give a box from 50 down to 40.
		double top_lat = maxLat + lat_margin;
		double left_long = lon1 - long_margin;
		double bottom_lat = minLat - lat_margin;
		double right_long = east_long + long_margin;
		
		// Truncated toward zero and used only for the analytics event: 49.7 becomes 49 and -3.6
		// becomes -3.
		int top_lat_int = (int) top_lat;
		int bottom_lat_int = (int) bottom_lat;
		int left_long_int = (int) left_long;
		int right_long_int = (int) right_long;
		
		// Three parameters and a 3-hour step go into the estimate, which comes back in kilobytes.
		double est_filesize = calcSailGribFileSize(top_lat, left_long, bottom_lat, right_long, resolution, 3, days, 3, model);
		
		if (max_filesize.length() == 0) {
			max_filesize = "500";
		}
		
		boolean request_allowed;
		// Adding 1 to the limit means the estimate must exceed the limit plus one. With a limit of
		// 5000, requests estimated above 5001 are refused with a toast and nothing is sent. A
		// limit that is not a number makes parseDouble throw.
		if (est_filesize / (Double.parseDouble(max_filesize) + 1) > 1) {
			String warning_message = resources.getString(R.string.sg_getting_grib_over_size_limit)
					+ String.format("%.0f", est_filesize)
					+ resources.getString(R.string.sg_getting_grib_over_size_limit_1) + max_filesize
					+ resources.getString(R.string.sg_getting_grib_over_size_limit_2);
			Toast.makeText(context, warning_message, Toast.LENGTH_LONG).show();
			request_allowed = false;
		} else {
			request_allowed = true;
		}
		
		// Recomputes the same value only to log it; it equals the value checked above.
		if (debugLogging) {
			est_filesize = calcSailGribFileSize(top_lat, left_long, bottom_lat, right_long, resolution, 3, days, 3, model);
			Log.v(logTag, "download filesize estimate : " + est_filesize);
		}
		
		if (request_allowed) {
			// Among the optional fields only pressure is passed as true. The estimate is included
			// because it takes part in the signed query.
			String querystring = build_query_string_sailgrib(model, top_lat, left_long, bottom_lat, right_long, 3, days, true, false, false, false, false, false, false,
					est_filesize);
			// The request object is created with the signed query and the file name and is not
			// kept here.
			new SailGrib_GribRequestGet(activity, context, gribModel, querystring, gribFileName);
			log_grib_request("SailGrib", Integer.toString(1), model, top_lat_int, left_long_int, bottom_lat_int, right_long_int, resolution,
					3, days, est_filesize, true, true, false, false, false, false, false, false, false, false, 0, 0, false);
			log.debug("Calling SailGrib_GribRequestGet " + model);
		}
	}
	
	/**
	 * Entry point for a request over the visible map or a custom region. Order: store the shared
	 * state, derive the corners, read every setting, count parameters, then branch on the source
	 * preference. Each branch ends by starting a download, storing a deferred request and
	 * notifying downloadCallbacks, showing a mail dialog, opening an activity, or showing a toast
	 * that explains why nothing was sent.
	 */
	public static void requestGribForMapView(Activity act, CustomGribRegion customGribRegion, CustomGribRegionPointsOverlay customGRPO, final InternetFileDownloadCallbacks callbacks) {
		
		activity = act;
		customRegion = customGribRegion;
		customRegionOverlay = customGRPO;
		downloadCallbacks = callbacks;
		
		context = SailGribApp.getAppContext();
		resources = context.getResources();

		mapView = (MapView) activity.findViewById(R.id.googlemapview);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// In the SailGrib and Navimetrix branches this flag means "go on with the request". It is
		// set true when no premium dialog is shown, and each failed check below clears it.
		Boolean offer_to_subscribe_to_premium = false;
		
		Rect rectangle= new Rect();
		mapView.getDrawingRect(rectangle);
		
		// Declared final so the premium dialog listeners, which run after this method returns, can
		// still write through it.
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("open_gc_grib_file", false);
		editor.commit();
		
		// Pixel (0,0) is the top-left of the view and (width,height) the bottom-right. So
		// point_top_right actually holds the north-west corner and point_bottom_left the
		// south-east corner, and all later code uses them that way.
		GeoPoint point_top_right = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
		GeoPoint point_bottom_left = (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
		GeoPoint center_point = (GeoPoint) mapView.getMapCenter();

		// When the view straddles the antimeridian, the west corner can come back near -180. Its
		// longitude is then rebuilt as the mirror of the east edge about the centre, plus 360.
		// Example: centre -170 and east -150 give 2*(-170)+150+360 = 170.
		if (center_point.getLongitudeE6() < 0 && (Math.abs(point_top_right.getLongitudeE6() + 180000000) < 1000000)) {
			double longProjected = 360 + 2 * center_point.getLongitude() - point_bottom_left.getLongitude();
			point_top_right.setLongitude(longProjected);
		} 
		
		// The same correction for an east corner near +180. Example: centre 170 and west 150 give
		// -360+340-150 = -170.
		if (center_point.getLongitudeE6() > 0 && Math.abs(point_bottom_left.getLongitudeE6() - 180000000) < 1000000) {
			double longProjected = -360 + 2 * center_point.getLongitude() - point_top_right.getLongitude();
			point_bottom_left.setLongitude(longProjected);
		}

		// An active custom region replaces the view corners. Its max latitude and min longitude go
		// into the north-west point and its min latitude and max longitude into the south-east
		// point, in whatever order its two points were placed.
		if (customGribRegion.isActive()) {
			GeoPoint rectangle_corner_1 = customGribRegion.getGeoPoint1();
			GeoPoint rectangle_corner_2 = customGribRegion.getGeoPoint2();
			
			point_top_right.setLatitude(Math.max(rectangle_corner_1.getLatitude(),
					rectangle_corner_2.getLatitude()));
			point_bottom_left.setLatitude(Math.min(rectangle_corner_1.getLatitude(),
					rectangle_corner_2.getLatitude()));
			point_top_right.setLongitude(Math.min(rectangle_corner_1.getLongitude(),
					rectangle_corner_2.getLongitude()));
			point_bottom_left.setLongitude(Math.max(rectangle_corner_1.getLongitude(),
					rectangle_corner_2.getLongitude()));
		}

		// Source, request method and model come from string preferences. In most branches a
		// request method of 1 selects a direct download and other values lead to the mail path.
		final String source = preferences.getString("source", "Navimetrix");
		final int request_method_int = Integer.parseInt(preferences.getString("request_method_int", "1"));
		
		int sailgrib_free_paid = Integer.parseInt(preferences.getString("sailgrib_free_paid", "0"));
		boolean isPremium = preferences.getBoolean("isPremium", false);
		boolean iridium_go_download = preferences.getBoolean("iridium_go_download", false);
		
		String model;
		// The model default depends on the source. Both SailGrib licence cases read the same key
		// with the same default.
		if (source.equalsIgnoreCase("SailGrib")) {
			if ((sailgrib_free_paid == 0) && !isPremium) {
				model = preferences.getString("model", "gfs_050");
			} else {
				model = preferences.getString("model", "gfs_050");
			}
		} else if (source.equalsIgnoreCase("Great_Circle")) {
			model = preferences.getString("model", "gfs_0_5");
		} else {
			model = preferences.getString("model", "GFS");
		}
		
		// Both values are parsed from strings. time_interval is in hours, since every builder
		// multiplies days by 24 and divides by it.
		double resolution = Double.parseDouble(preferences.getString("resolution", "1.0"));
		int time_interval = Integer.parseInt(preferences.getString("time_interval", "3"));		
		
		boolean wind = preferences.getBoolean("wind", true);
		boolean pressure = preferences.getBoolean("pressure", true);
		boolean clouds = preferences.getBoolean("cloud_cover", true);
		boolean rain = preferences.getBoolean("precipitation", true);
		boolean airtemp = preferences.getBoolean("air_temperature", false);
		boolean wave = preferences.getBoolean("wave", false);
		boolean cape = preferences.getBoolean("cape", false);
		boolean hgt500 = preferences.getBoolean("hgt500", false);
		boolean solar = preferences.getBoolean("solar_radiation", false);
		boolean current = preferences.getBoolean("current", false);
		boolean moving_forecasts = preferences.getBoolean("moving_forecasts", false);
		// Speed and course are used only in the SailDocs commands and the dialog messages.
		int moving_forecasts_speed = Integer.parseInt(preferences.getString("moving_forecasts_speed", "6"));
		int moving_forecasts_course = Integer.parseInt(preferences.getString("moving_forecasts_course", "180"));
		
		// The subscription settings are used only by the SailDocs and SailGrib_for_Iridium mail
		// commands.
		boolean subscription = preferences.getBoolean("subscription", false);	
		int subscription_days = Integer.parseInt(preferences.getString("subscription_days", "14"));
		String subscription_time = preferences.getString("subscription_time", "12:00");
		int subscription_interval = Integer.parseInt(preferences.getString("subscription_interval", "12"));
		
		boolean customRegionActive = preferences.getBoolean("custom_region", false);
		
		// Free users default to 2 forecast days and paid users to 7, unless f_days is set.
		int days;
		if ((sailgrib_free_paid == 0) && !isPremium) {
			days = Integer.parseInt(preferences.getString("f_days", "2"));
		} else {
			days = Integer.parseInt(preferences.getString("f_days", "7"));
		}
		
		double est_filesize;
		// Stored cutoff timestamp in milliseconds. Once the clock passes it, free users are capped
		// at 2 days below, whatever f_days says.
		long beta_out_date_milli = Long.parseLong(preferences.getString("beta_out_date_milli", "1357430400000"));
	
		// Decides whether the SailDocs command puts "=" and a line break after the time range.
		boolean add_equal_sign_to_request = preferences.getBoolean("isAddEqualSignToRequest", true);  
        // The parameter count for the size estimates starts at 2 and grows with each selected
        // field. Example: source SailGrib with wind, pressure and rain gives 2+1+1+1 = 5.
        int nb_params_sailgrib=2;
        if (((sailgrib_free_paid == 0) && !isPremium) && System.currentTimeMillis() > beta_out_date_milli && days > 2) {
    		days = 2;
        }

		int lat1, lat2, long1, long2;
		// placed pins already stand in the two points above; the mail requests take them from there too
		if (customRegionActive && !customGribRegion.isActive()) {
			lat1 = latlonglimitsOverlay.mLat1;
			long1 = latlonglimitsOverlay.mLong1;
			lat2 = latlonglimitsOverlay.mLat2;
			long2 = latlonglimitsOverlay.mLong2;
		} else {
			// Whole degrees, truncated toward zero by integer division of the E6 values:
			// 45900000/1000000 is 45 and -10700000/1000000 is -10. These ints feed the SailDocs
			// estimate and commands, the dialog messages and the analytics events.
			lat1 = point_top_right.getLatitudeE6() / (int) 1E6;
			long1 = point_top_right.getLongitudeE6() / (int) 1E6;
			lat2 = point_bottom_left.getLatitudeE6() / (int) 1E6;
			long2 = point_bottom_left.getLongitudeE6() / (int) 1E6;
		}

		// Puts north above south and west below east numerically. Across the antimeridian the raw
		// values are used as they are.
		int max_lat = Math.max(lat1, lat2);
		int min_lat = Math.min(lat1, lat2);
		int min_long = Math.min(long1, long2);
		int max_long = Math.max(long1, long2);
		
		// Wind adds a parameter only for these two sources.
		if (wind && (source.equals("SailGrib") || source.equals("Navimetrix"))) {
			nb_params_sailgrib ++;
		}
		if (pressure == true) {
			nb_params_sailgrib ++;
		}
		if (rain == true) {
			nb_params_sailgrib ++;
		}
		if (clouds == true) {
			nb_params_sailgrib ++;
		}
		if (airtemp == true) {
			nb_params_sailgrib ++;
		}
		if (cape == true) {
			nb_params_sailgrib ++;
		}
		// Wave fields count by model. For Navimetrix, mfwam adds 4, gfswave 3 and any other model
		// 2. Elsewhere, WW3 adds 4, a name containing gfs adds 1, and any other model adds
		// nothing.
		if (wave == true) {
			
			if (source.equals("Navimetrix")) {
				if (model.toLowerCase().contains("mfwam")) {
					nb_params_sailgrib += 4;
				} else if (model.toLowerCase().contains("gfswave")) {
					nb_params_sailgrib += 3;
				} else {
					nb_params_sailgrib += 2;
				}
				
			} else {
				
				if (model.equals("WW3")) {
					nb_params_sailgrib += 4;
				} else if (model.toLowerCase().contains("gfs")) {
				
					nb_params_sailgrib ++;
				}
			}
		}
		
		// SailGrib branch: rebuild the model catalogue, check premium access, coverage and size,
		// then download, store a deferred request, or mail.
		if (source.equals("SailGrib")) {
			
			try {
				// If the constructor throws, the error is logged and sailGribModels keeps whatever
				// an earlier call left in it.
				sailGribModels = new SailGrib_Models();
				Log.d(logTag, sailGribModels.toString());
			}
			catch(Exception e) {
				Log.e(logTag, " " + e.getMessage());
			}

			gribModel = sailGribModels.getGribModel(model);
			
			// A premium model on a free licence shows a dialog and sends nothing on this call.
			// Pressing OK only stores offer_to_subscribe_to_premium as true in preferences.
			if ((sailgrib_free_paid == 0) && !isPremium && gribModel.getPremium()) {
				
				new AlertDialog.Builder(activity)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(context.getString(R.string.dialog_model_premium_title))
				.setMessage(context.getString(R.string.dialog_model_premium_message))
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						editor.putBoolean("offer_to_subscribe_to_premium", true);
						editor.commit();
					}
				}).show();

			} else {
				offer_to_subscribe_to_premium = true;
			}
			
			if (offer_to_subscribe_to_premium) {
			
				// Null when the grib directory is missing and cannot be created; see
				// build_File_Name.
				final String gribFileName = build_File_Name(model);
				
				// Full-precision corners, unlike the truncated ints above. lat1d and long1d are
				// the north-west corner, lat2d and long2d the south-east corner.
				double lat1d = (double) point_top_right.getLatitudeE6() / 1E6;
			    double long1d = (double) point_top_right.getLongitudeE6() / 1E6;
			    double lat2d = (double) point_bottom_left.getLatitudeE6() / 1E6;
			    double long2d = (double) point_bottom_left.getLongitudeE6() / 1E6;
					
				// A box crossing the antimeridian has its east edge shifted by 360, and east
				// records that shift. Example: west 170 and east -170 become 170 to 190.
				boolean east = false;
				if (long1d > 0 && long2d < 0) {
					long2d = long2d + 360;
					east = true;
				}
							
				if ((gribModel.getPremium() == true)
						&& (sailgrib_free_paid == 0) && (isPremium == false)) {
					String get_grib_model_full_version = resources
							.getString(R.string.sg_getting_grib_model_full_version);
					Toast.makeText(context, get_grib_model_full_version,
							Toast.LENGTH_LONG).show();
					offer_to_subscribe_to_premium = false;
				}
				// The box misses the model area when its south edge lies above the model top, its
				// north edge below the model bottom, its west edge beyond the model right, or its
				// east edge before the model left. Otherwise the box is clipped to the model
				// limits: a box from 60N to 40N over a model whose top is 55 becomes 55 to 40.
				if (lat2d > gribModel.getTopLat()
						|| lat1d < gribModel.getBottomLat()
						|| long1d > gribModel.getRightLon()
						|| long2d < gribModel.getLeftLon()) {
					
					String get_grib_model = resources	.getString(R.string.sg_getting_grib_model);
					String get_grib_no_coverage = resources	.getString(R.string.sg_getting_grib_no_coverage);
					Toast.makeText(context, get_grib_model + " " + model + " " +
							get_grib_no_coverage,
							Toast.LENGTH_LONG).show();
					offer_to_subscribe_to_premium = false;
				} else {
					
					lat1d = Math.min(lat1d, gribModel.getTopLat());
					lat2d = Math.max(lat2d, gribModel.getBottomLat());
					long1d = Math.max(long1d, gribModel.getLeftLon());
					if (east == false) {
						long2d = Math.min(long2d, gribModel.getRightLon());
					} else {
						// A shifted east edge is clipped against the model's right limit plus 180
						// instead.
						long2d = Math.min(long2d, gribModel.getRightLon()+ 180);
					}
				}

				// A direct download uses the bit width chosen from the model name. The
				// iridium_go_download path and the mail path estimate with 8 bits, which also
				// selects the 0.77 compression factor.
				if (!iridium_go_download && request_method_int == 1) {
					est_filesize = calcSailGribFileSize(lat1d, long1d, lat2d, long2d, resolution, time_interval, days, nb_params_sailgrib, model);
				} else {
					est_filesize = calcSailGribFileSize(lat1d, long1d, lat2d, long2d, resolution, time_interval, days, nb_params_sailgrib, model, 8);
				}
				
				// Here an empty limit falls back to 5000.
				String max_filesize = preferences.getString("max_filesize", "5000");
				if (max_filesize.length() == 0) {
					max_filesize = "5000";
				}
				
				// The size warning is shown only while the request is still going ahead, so a
				// request refused for coverage gets a single toast.
				if (est_filesize / (Double.parseDouble(max_filesize)+ 1) > 1 && offer_to_subscribe_to_premium) {
					
					String est_filesize_int = String.format("%.0f", est_filesize);
					String grib_over_size_limit = resources	.getString(R.string.sg_getting_grib_over_size_limit);
					String grib_over_size_limit_1 = resources	.getString(R.string.sg_getting_grib_over_size_limit_1);
					String grib_over_size_limit_2 = resources	.getString(R.string.sg_getting_grib_over_size_limit_2);
					
					String warning_message = grib_over_size_limit + est_filesize_int + grib_over_size_limit_1	+ max_filesize + grib_over_size_limit_2;
					Toast.makeText(context, warning_message,Toast.LENGTH_LONG).show();
					
					offer_to_subscribe_to_premium = false;
				}
				
				if (debugLogging) {
					est_filesize = calcSailGribFileSize(lat1d, long1d, lat2d, long2d, resolution, time_interval, days, nb_params_sailgrib, model);
					Log.v(logTag, "download filesize estimate : " + est_filesize);
				}
				
				if (offer_to_subscribe_to_premium) {
							
					// The request_auth value in the query depends on the clipped coordinates and
					// the estimate, so both must be final before this call.
					String querystring = build_query_string_sailgrib(model, lat1d, long1d, lat2d, long2d, time_interval, days, pressure,clouds, rain, airtemp, cape, solar, wave, est_filesize);
					
					if (request_method_int == 1) {
						
						if (preferences.getBoolean("iridium_go_download", false)) {
							
							// Deferred path. The full request URL is saved and committed before
							// readyToStartDownloading, so whatever the callback starts can read
							// it. go_download_url, which the SailGrib_for_Iridium branch fills, is
							// emptied here, and both firewall flags are reset to false.
							String query_url = "http://" + preferences.getString(
									"iridium_go_sailgrib_grib_server_ip",
									context.getString(R.string.iridium_go_settings_default_ip_grib_server));
							query_url = query_url + "/cgi-bin/"+ gribModel.getScript() + "?" + querystring + "&iridiumgo=yes";

							editor.putString("iridium_go_request_parameters", query_url);
							editor.putString("go_download_url", "");

							editor.putBoolean("iridium_go_firewall_allow_dns_forwarding", false);
							editor.putBoolean("iridium_go_firewall_allow_all", false);
							editor.commit();
							
							downloadCallbacks.readyToStartDownloading();
							Log.d(logTag, "Iridium Go - Ready to start downloading with URL: " + query_url);
							log.debug("Iridium Go - Ready to start downloading with URL: " + query_url);
						
						} else {
							// Direct download. The analytics event records the truncated integer
							// box, not the clipped decimal one.
							new SailGrib_GribRequestGet(activity, context, gribModel, querystring, gribFileName);
							log_grib_request(source, Integer.toString(request_method_int), model, max_lat, min_long, min_lat, max_long, resolution,
									time_interval, days, est_filesize, wind, pressure, clouds, rain, airtemp, cape, wave, hgt500, current,
									moving_forecasts, moving_forecasts_speed, moving_forecasts_course, subscription);
							log.debug("Calling SailGrib_GribRequestGet " + model);
						}
					} else {
						// Mail path. The dialog shows a readable summary, and the mail body
						// carries the full request URL with the same signed query.
						String email_message = build_sailgrib_dialog_message(model, max_lat, min_long, min_lat, max_long, resolution, time_interval,  
								time_interval, days, pressure, clouds, rain, airtemp, cape, wave, hgt500, moving_forecasts, moving_forecasts_speed, moving_forecasts_course);
									
						String email_send_command = "http://weather-files.example/cgi-bin/" + gribModel.getScript() + "?" + querystring;
									
						show_mail_dialog(source, email_send_command, email_message, est_filesize, preferences);
								
					}
				}
						
			}
			
		}
		
		
		else if(source.equals("Navimetrix")) {

			// Navimetrix branch: the same steps as SailGrib, but with the Navimetrix catalogue, a
			// JSON body and a POST request object.
			try {
				navimetrixModels = new Navimetrix_Models();
				Log.d(logTag, navimetrixModels.toString());
			}
			catch(Exception e) {
				Log.e(logTag, " " + e.getMessage());
			}
			gribModelNavimetrix = navimetrixModels.getGribModel(model);
			
			if ((sailgrib_free_paid == 0) && !isPremium && gribModelNavimetrix.getPremium()) {
				
				new AlertDialog.Builder(activity)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(context.getString(R.string.dialog_model_premium_title))
				.setMessage(context.getString(R.string.dialog_model_premium_message))
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						editor.putBoolean("offer_to_subscribe_to_premium", true);
						editor.commit();
					}
				}).show();
			} else {
				offer_to_subscribe_to_premium = true;
			}
			
			if (offer_to_subscribe_to_premium) {
			
				// Same naming scheme as SailGrib, with the _sg_ tag swapped for _nx_:
				// model_sg_<time>.grb.bz2 becomes model_nx_<time>.grb.bz2.
				final String gribFileName = build_File_Name(model).replace("_sg_", "_nx_");
				
				double lat1d = (double) point_top_right.getLatitudeE6() / 1E6;
			    double long1d = (double) point_top_right.getLongitudeE6() / 1E6;
			    double lat2d = (double) point_bottom_left.getLatitudeE6() / 1E6;
			    double long2d = (double) point_bottom_left.getLongitudeE6() / 1E6;
					
				boolean east = false;
				if (long1d > 0 && long2d < 0) {
					long2d = long2d + 360;
					east = true;
				}
							
				if ((gribModelNavimetrix.getPremium() == true)
						&& (sailgrib_free_paid == 0) && (isPremium == false)) {
					String get_grib_model_full_version = resources
							.getString(R.string.sg_getting_grib_model_full_version);
					Toast.makeText(context, get_grib_model_full_version,
							Toast.LENGTH_LONG).show();
					offer_to_subscribe_to_premium = false;
				}
				if (lat2d > gribModelNavimetrix.getTop_lat()
						|| lat1d < gribModelNavimetrix.getBottom_lat()
						|| long1d > gribModelNavimetrix.getRight_lon()
						|| long2d < gribModelNavimetrix.getLeft_lon()) {
					
					String get_grib_model = resources	.getString(R.string.sg_getting_grib_model);
					String get_grib_no_coverage = resources	.getString(R.string.sg_getting_grib_no_coverage);
					Toast.makeText(context, get_grib_model + " " + model + " " +
							get_grib_no_coverage,
							Toast.LENGTH_LONG).show();
					offer_to_subscribe_to_premium = false;
				} else {
					
					lat1d = Math.min(lat1d, gribModelNavimetrix.getTop_lat());
					lat2d = Math.max(lat2d, gribModelNavimetrix.getBottom_lat());
					long1d = Math.max(long1d, gribModelNavimetrix.getLeft_lon());
					if (east == false) {
						long2d = Math.min(long2d, gribModelNavimetrix.getRight_lon());
					} else {
						long2d = Math.min(long2d, gribModelNavimetrix.getRight_lon()+ 180);
					}
				}
						
				// Bits per value for the estimate: 10 for a direct download, 7 for the
				// iridium_go_download or mail paths.
				int jsonBitsPerPoint = 10; 
				if (iridium_go_download || request_method_int != 1) {
					jsonBitsPerPoint = 7;
				}
				
				// Unlike the SailGrib estimate, this one counts time steps from the model's own
				// step list and adds one edge point per axis.
				est_filesize = calcNavimetrixFileSize(gribModelNavimetrix, lat1d, long1d, lat2d, long2d, resolution,time_interval, days, nb_params_sailgrib, model, jsonBitsPerPoint);
				
				String max_filesize = preferences.getString("max_filesize", "5000");
				if (max_filesize.length() == 0) {
					max_filesize = "5000";
				}
				
				if (est_filesize / (Double.parseDouble(max_filesize)+ 1) > 1 && offer_to_subscribe_to_premium) {
					
					String est_filesize_int = String.format("%.0f", est_filesize);
					String grib_over_size_limit = resources	.getString(R.string.sg_getting_grib_over_size_limit);
					String grib_over_size_limit_1 = resources	.getString(R.string.sg_getting_grib_over_size_limit_1);
					String grib_over_size_limit_2 = resources	.getString(R.string.sg_getting_grib_over_size_limit_2);
					
					String warning_message = grib_over_size_limit + est_filesize_int + grib_over_size_limit_1	+ max_filesize + grib_over_size_limit_2;
					Toast.makeText(context, warning_message,Toast.LENGTH_LONG).show();
					
					offer_to_subscribe_to_premium = false;
				}
				
				if (debugLogging) {
					Log.v(logTag, "download filesize estimate : " + est_filesize);
				}
				
				if (offer_to_subscribe_to_premium) {
							
					// iridium_go_download is passed as the slow-connection flag, so only that path
					// adds slow_connection to the JSON.
					String querystring = build_navimetrix_json_request(gribModelNavimetrix, model, lat1d, long1d, lat2d, long2d, time_interval, days, pressure,clouds, rain, airtemp, cape, solar, wave, est_filesize, iridium_go_download);
					
					if (request_method_int == 1) {
						
						if (preferences.getBoolean("iridium_go_download", false)) {
							
							// Deferred path. It stores an endpoint and the JSON body instead of a
							// GET URL, and notifies the callback only after the commit.
							editor.putString("iridium_go_navimetrix_url", "http://203.0.113.10/extract_grib_url");
							editor.putString("iridium_go_navimetrix_body", querystring);
							editor.putString("go_download_url", "");

							editor.putBoolean("iridium_go_firewall_allow_dns_forwarding", false);
							editor.putBoolean("iridium_go_firewall_allow_all", false);
							editor.commit();
							
							downloadCallbacks.readyToStartDownloading();
							Log.d(logTag, "Iridium Go - Ready to start downloading with URL: " + querystring);
							log.debug("Iridium Go - Ready to start downloading with URL: " + querystring);
						
						} else {
							new Navimetrix_GribRequestPost(activity, context, gribModelNavimetrix, querystring, gribFileName);
							log_grib_request(source, Integer.toString(request_method_int), model, max_lat, min_long, min_lat, max_long, resolution,
									time_interval, days, est_filesize, wind, pressure, clouds, rain, airtemp, cape, wave, hgt500, current,
									moving_forecasts, moving_forecasts_speed, moving_forecasts_course, subscription);
							log.debug("Calling SailGrib_GribRequestGet " + model);
						}
					} else {
						String email_message = build_sailgrib_dialog_message(model, max_lat, min_long, min_lat, max_long, resolution, time_interval,  
								time_interval, days, pressure, clouds, rain, airtemp, cape, wave, hgt500, moving_forecasts, moving_forecasts_speed, moving_forecasts_course);
									
						// The JSON request itself becomes the mail body.
						String email_send_command = querystring;
							
						show_mail_dialog(source, email_send_command, email_message, est_filesize, preferences);
								
					}
				}
						
			}
		
		}
		
		
		else if (source.equals("SailGrib_for_Iridium")) {
					
			String p_grib_file_name = preferences.getString("gribfile_url", 
					resources.getString(R.string.gribrequest_parameters_default_gribfile_url));
			
			// The file name is the last path segment of the gribfile_url preference, lowercased,
			// with all whitespace removed. Example: a URL ending in "/Med East" gives "medeast".
			p_grib_file_name = p_grib_file_name.substring(p_grib_file_name.lastIndexOf('/') + 1, p_grib_file_name.length()).toLowerCase().replaceAll("\\s","");
			
			if (request_method_int == 1) {
				
				if (!preferences.getBoolean("iridium_go_download", false)) {
					// Direct download of a pre-built file named <name>_<days>d.grb.bz2. Example:
					// medeast with 3 days gives medeast_3d.grb.bz2.
					String url = get_grib_url(p_grib_file_name, days, false);
					String filename = p_grib_file_name + "_" + days + "d" +  ".grb.bz2";
					new Other_GribDownload(activity, context, url, filename);
					
				} else {
					
					// The deferred path only stores the download URL and notifies the callback;
					// nothing is downloaded here.
					String go_download_url = get_grib_url(p_grib_file_name, days, true);
					
					editor.putString("go_download_url", go_download_url);
					editor.commit();
					
					downloadCallbacks.readyToStartDownloading();
					
					Log.d(logTag, "Iridium Go - Ready to start downloading with URL: " + go_download_url);
					log.debug("Iridium Go - Ready to start downloading with URL: " + go_download_url);
					
					activity.findViewById(R.id.googlemapview);
				}
				
			} else {
				
				String command1;
				String command2;
				
				// Mail path. command1 becomes the mail body, and command2 is the readable text
				// shown in the dialog.
				if (!subscription) {
					command1 = build_send_grib_url_command(p_grib_file_name, days);
					command2 = build_send_grib_command(p_grib_file_name, days);
				} else {
					command1 = build_subscribe_grib_url_command(p_grib_file_name, days, subscription_days, subscription_time, subscription_interval);
					command2 = build_subscribe_grib_command(p_grib_file_name, days, subscription_days, subscription_time, subscription_interval);
				}
					
				// The size shown is looked up by file name in the region list file rather than
				// estimated.
				show_mail_dialog(source, command1, command2,
						model.equals("arpege_europe")
						? RegionsFilesListDownload.getRegionfileSize("arpege_europe_regions.txt", p_grib_file_name)
						: RegionsFilesListDownload.getRegionfileSize("arpege_europe_regions.txt", p_grib_file_name), preferences);
					
				// Logged with zeros because this source has no box, resolution or parameter set.
				log_grib_request(source, Integer.toString(request_method_int), p_grib_file_name, 0, 0, 0, 0, 0.0, 0, 0, 0.0, true, false, false, false, false, false, false, false, false, false, 0, 0, false);
								
			}
			
		} else if ((source.equals("SailDocs"))) {
			
			// SailDocs branch. The estimate uses the integer box. If it exceeds the limit, the
			// resolution is coarsened first and the days reduced next, and the user is told that
			// the parameters changed.
			String max_filesize = preferences.getString("max_filesize", "5000");
			double est_filesize_sd = calcSailDocsFileSize(max_lat, min_lat, min_long, max_long, resolution,time_interval, days, nb_params_sailgrib);
			if (max_filesize.length() == 0) {
				max_filesize = "5000";
			}
			
			if (est_filesize_sd / Double.parseDouble(max_filesize) > 1) {
				
				// Coarsens by 0.5 degree per step, up to 2.5, and stops at the first setting under
				// the limit: 1.0 may become 1.5, then 2.0, then 2.5.
				while (resolution < 2.5) {
					resolution += 0.5;
					
					est_filesize_sd = calcSailDocsFileSize(max_lat, min_lat, min_long, max_long, resolution, time_interval, days, nb_params_sailgrib);
					
					if (est_filesize_sd / Double.parseDouble(max_filesize) < 1) {
						break;
					}
				}
				
				if (est_filesize_sd / (Double.parseDouble(max_filesize)+ 1) > 1) {
					int int_reduction_factor = 0;
				
					// Pass k sets days to (int)(days - k*0.5), so the cut grows each time. From 7
					// the values are 7, 6, 5, 3, 1. The loop ends at 1 day or as soon as the
					// estimate fits, and Math.max keeps at least one day.
					while (days > 1) {
						
						days = (int) (days - int_reduction_factor * 0.5);
						
						if (calcSailDocsFileSize(max_lat, min_lat, min_long, max_long,
								resolution, time_interval, days, nb_params_sailgrib)
								/ Double.parseDouble(max_filesize) < 1) {
							break;
						}
						
						int_reduction_factor ++;
					}
					days = Math.max(1, days);
					est_filesize_sd = calcSailDocsFileSize(max_lat, min_lat, min_long, max_long, resolution,time_interval, days, nb_params_sailgrib);
				}
				
				// The toast appears whenever the first estimate was over the limit, even when the
				// coarser resolution alone was enough.
				String sendcommand_modified_msg = resources.getString(R.string.sendmail_parameters_modified_msg);
				Toast toast = Toast.makeText(context, sendcommand_modified_msg + max_filesize + " kb", Toast.LENGTH_LONG);
				toast.show();
			}
			
			String p_command;
			String p_message;
			// A plain send command with its summary, or a subscription command whose summary adds
			// the subscription line.
			if (subscription == false) {
				p_command = build_saildocs_send_command(model, max_lat, min_long, min_lat, max_long, resolution, time_interval, days, pressure, 
						clouds, rain, airtemp, cape, wave, hgt500, moving_forecasts, moving_forecasts_speed, moving_forecasts_course, add_equal_sign_to_request);
				p_message = build_sailgrib_dialog_message(model, max_lat, min_long, min_lat, max_long, resolution, time_interval,  
						time_interval, days, pressure, clouds, rain, airtemp, cape, wave, hgt500, moving_forecasts, moving_forecasts_speed, moving_forecasts_course);
			} else {
				p_command = build_saildocs_subscribe_command(model, max_lat, min_long, min_lat, max_long, resolution, time_interval, days, pressure, clouds, rain, airtemp,
						cape, wave, hgt500, moving_forecasts, moving_forecasts_speed, moving_forecasts_course, subscription_days, subscription_time, subscription_interval, add_equal_sign_to_request);
				p_message = build_sailgrib_subscription_dialog_message(model, max_lat, min_long, min_lat, max_long, resolution, time_interval, 
						time_interval, days, pressure, clouds, rain, airtemp, cape, wave, hgt500, moving_forecasts, moving_forecasts_speed, moving_forecasts_course,
						subscription_days, subscription_time, subscription_interval);
			}
			show_mail_dialog(source, p_command, p_message, est_filesize_sd, preferences);
				
			log_grib_request(source, Integer.toBinaryString(request_method_int), model, max_lat, min_long, min_lat, max_long, resolution, time_interval, days, est_filesize_sd, wind, pressure, clouds, rain, airtemp, cape, wave, hgt500, current, moving_forecasts, moving_forecasts_speed, moving_forecasts_course, subscription);				
			
			// Extra analytics events describe the subscription and moving-forecast settings when
			// they are used.
			if (subscription == true) {
					Map<String, String> FlurryParam = new HashMap<String, String>();	
					FlurryParam.put("subscription_days", String.valueOf(subscription_days));
					FlurryParam.put("subscription_time", String.valueOf(subscription_time));
					FlurryParam.put("subscription_interval", String.valueOf(subscription_interval));				
					FlurryAgent.logEvent("Grib_Request_Subs",  FlurryParam);			
			}
			if (moving_forecasts == true) {
					Map<String, String> FlurryParam = new HashMap<String, String>();	
					FlurryParam.put("moving_forecasts_speed", String.valueOf(moving_forecasts_speed));
					FlurryParam.put("moving_forecasts_course", String.valueOf(moving_forecasts_course));				
					FlurryAgent.logEvent("Grib_Request_Moving_Forecast",  FlurryParam);
			}
			
			// The subscription preference is switched off after one request, so the next request
			// is a plain send unless the user enables it again.
			if (subscription) {
				editor.putBoolean("subscription",false);
				editor.commit();
			}
			
		} else if (source.equals("Great_Circle")) {
			
		// A direct request needs the model to be allowed by the stored account file, a well-formed
		// email and a non-empty password. Each failed check shows its own toast.
		if (request_method_int == 1) {
			
			if (isModelAllowed(model)) {
				String softkey = preferences.getString("great_circle_soft_key", "");
				String email = preferences.getString("great_circle_email", "");
				String password = preferences.getString("great_circle_password", "");
				
				if (isValidEmail(email) && password.length() > 0) {
			    	// File name with the _gc_ tag; see p_grib_file_name.
			    	String great_circle_gribfile_name = p_grib_file_name(model);

			    	// The limits string is "top left bottom right", clipped to the model area. The
			    	// two all-zero forms mean the latitude or the longitude lies outside the
			    	// model, and they lead to the no-coverage toast.
			    	String p_ll = build_great_circle_limits(model, point_top_right.getLatitudeE6() / 1E6, point_top_right.getLongitudeE6() / 1E6,
			    			point_bottom_left.getLatitudeE6() / 1E6, point_bottom_left.getLongitudeE6() / 1E6);
			    	if (!p_ll.equals("0.00 -1.00 0.00 -1.00") && !p_ll.equals("0.00 0.00 0.00 0.00")) {
			    		est_filesize = calcGreatCircleFileSize(p_ll,time_interval, days, nb_params_sailgrib, model);

						String max_filesize = preferences.getString("max_filesize", "5000");
						if (max_filesize.length() == 0) {
							max_filesize = "5000";
						}
						
						if (est_filesize / (Double.parseDouble(max_filesize)+ 1) > 1) {
							
							// Days drop by 0, 1, 2, 3 and so on, on successive passes. From 10 the
							// values are 10, 9, 7, 4, 0, and Math.max then raises 0 to 1.
							int int_reduction_factor = 0;
						
							while (days > 1) {
								
								days = days - int_reduction_factor;
								
								est_filesize = calcGreatCircleFileSize(p_ll,time_interval, days, nb_params_sailgrib, model);
								
								if (est_filesize / Double.parseDouble(max_filesize) < 1) {
									break;
								}
								
								int_reduction_factor ++;
							}
							days = Math.max(1, days);
							String sendcommand_modified_msg = resources.getString(R.string.sendmail_parameters_modified_msg);
							Toast toast = Toast.makeText(context, sendcommand_modified_msg + max_filesize + " kb", Toast.LENGTH_LONG);
							toast.show();
						}
						
						if (debugLogging) {
							est_filesize = calcGreatCircleFileSize(p_ll,time_interval, days, nb_params_sailgrib, model);
							Log.v(logTag, "download filesize estimate : " + est_filesize);
						}
						
			    		// The XML carries the soft key and the clipped limits. The account email
			    		// and password are handed to the request object separately.
			    		String Xml = build_great_circle_xml(softkey, model, p_ll, time_interval, days, wind, pressure, clouds, rain, airtemp, cape, wave, current);
			    		if (debugLogging) { Log.v(logTag, "mXML : " + Xml); }
			    		
			    		new GreatCircle_GribRequestPost(activity, context, "YOUR_GC_APP_USER", "YOUR_GC_APP_PASSWORD", email, password, Xml, great_circle_gribfile_name);
			    	
						log_grib_request(source, Integer.toString(request_method_int), model, max_lat, min_long, min_lat, max_long, resolution,
								time_interval, days, est_filesize, wind, pressure, clouds, rain, airtemp, cape, wave, hgt500, current,
								moving_forecasts, moving_forecasts_speed, moving_forecasts_course, subscription);
			    	} else {
			        	Toast.makeText(context, resources.getString(R.string.gc_getting_grib_model) + model + " " + resources.getString(R.string.gc_getting_grib_no_coverage),Toast.LENGTH_LONG).show();
			    	}
				} else {
					Toast.makeText(context, resources.getString(R.string.gc_getting_grib_verify_mail),Toast.LENGTH_SHORT).show();					
				}
			} else {
				Toast.makeText(context, resources.getString(R.string.gc_getting_grib_model_not_included),Toast.LENGTH_SHORT).show();
			}
		} else if (request_method_int == 0) {
			if (isModelAllowed(model)) {

				String p_ll = build_great_circle_limits(model, point_top_right.getLatitudeE6() / 1E6, point_top_right.getLongitudeE6() / 1E6,
						point_bottom_left.getLatitudeE6() / 1E6, point_bottom_left.getLongitudeE6() / 1E6);
				if (!p_ll.equals("0.00 -1.00 0.00 -1.00") && !p_ll.equals("0.00 0.00 0.00 0.00")) {
					est_filesize = calcGreatCircleFileSize(p_ll,time_interval, days, nb_params_sailgrib, model);

					String max_filesize = preferences.getString("max_filesize", "5000");
					if (max_filesize.length() == 0) {
						max_filesize = "5000";
					}
					
					if (est_filesize / (Double.parseDouble(max_filesize)+ 1) > 1) {
						
						int int_reduction_factor = 0;
					
						while (days > 1) {
							
							days = days - int_reduction_factor;
							
							est_filesize = calcGreatCircleFileSize(p_ll,time_interval, days, nb_params_sailgrib, model);
							
							if (est_filesize / Double.parseDouble(max_filesize) < 1) {
								break;
							}
							
							int_reduction_factor ++;
						}
						days = Math.max(1, days);
						String sendcommand_modified_msg = resources.getString(R.string.sendmail_parameters_modified_msg);
						Toast toast = Toast.makeText(context, sendcommand_modified_msg + max_filesize + " kb", Toast.LENGTH_LONG);
						toast.show();
					}
					
					if (debugLogging) {
						est_filesize = calcGreatCircleFileSize(p_ll,time_interval, days, nb_params_sailgrib, model);
						Log.v(logTag, "gc email filesize estimate : " + est_filesize);
					}
					
					// The same gribmail XML is used as the mail body and as the dialog summary.
					String gc_email_request = build_gribmail_request_xml(model, p_ll, time_interval, days, wind, pressure, clouds, rain, airtemp, cape, wave, current);
					
					show_mail_dialog(source, gc_email_request, gc_email_request, est_filesize, preferences);

					log_grib_request(source, Integer.toString(request_method_int), model, max_lat, min_long, min_lat, max_long, resolution,
							time_interval, days, est_filesize, wind, pressure, clouds, rain, airtemp, cape, wave, hgt500, current,
							moving_forecasts, moving_forecasts_speed, moving_forecasts_course, subscription);
				} else {
					Toast.makeText(context, resources.getString(R.string.gc_getting_grib_model) + model + " " + resources.getString(R.string.gc_getting_grib_no_coverage),Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, resources.getString(R.string.gc_getting_grib_model_not_included),Toast.LENGTH_SHORT).show();
			}
		}
		} else if (source.equals("Other") || source.equals("Autres") || source.equals("Weathernco")) {

			// Free-URL sources. The URL comes from the gribfile_url preference, and the local name
			// defaults to its last path segment, lowercased and without whitespace.
			String p_grib_file_name = preferences.getString("gribfile_url", 
					resources.getString(R.string.gribrequest_parameters_default_gribfile_url));
			
			String filename = p_grib_file_name.substring(p_grib_file_name.lastIndexOf('/') + 1, p_grib_file_name.length()).toLowerCase();
			filename=filename.replaceAll("\\s","");
			
			// Math.min keeps substring in range for URLs shorter than the prefix. URLs with this
			// prefix open a dedicated activity instead of being downloaded.
			if (p_grib_file_name.substring(0, Math.min(29, p_grib_file_name.length())).equals("http://marine.meteoconsult.fr")) {
				Intent intent1 = new Intent(activity, MeteoConsultActivity.class);
				intent1.putExtra("source","meteoconsult");
				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
				// application context rather than from an Activity.
				context.startActivity(intent1);
			}
			// Compares the URL without its last character, so a single trailing character after
			// the known file is ignored. A match is saved under a fixed local name.
			if (p_grib_file_name.substring(0, p_grib_file_name.length() - 1).equalsIgnoreCase("http://cirrus.meteo.noa.gr/specdir/NOA_GREECE.grb")) {
				filename = "noa_greece.grb";
			}
			// For this host the name is the text between the first '=' and the first ';', plus
			// .grb, lowercased and stripped of whitespace. A URL without either character, or with
			// ';' before '=', makes substring throw.
			if (p_grib_file_name.substring(0, Math.min(17, p_grib_file_name.length())).equals("http://api.met.no")) {
				filename = p_grib_file_name.substring(p_grib_file_name.indexOf('=')+1,p_grib_file_name.indexOf(';')) + ".grb";
				filename = filename.toLowerCase();
				filename=filename.trim();
				filename=filename.replaceAll("\\s","");
			}
			
			// Every other URL is downloaded as it is, under the derived file name.
			if (!p_grib_file_name.substring(0, Math.min(29, p_grib_file_name.length())).equals("http://marine.meteoconsult.fr")) {
				new Other_GribDownload(activity, context, p_grib_file_name, filename);
			}
			
			log_grib_request(source, Integer.toString(request_method_int), p_grib_file_name, 0, 0, 0, 0, 0.0, 0, 0, 0.0, true, false, false, false, false, false, false, false, false, false, 0, 0, false);
				
		} else if (source.equals("Open_Skiron")) {
				
			// Opens the web-based activity with its page URL as an extra; no file is downloaded
			// here.
			Intent intent1 = new Intent(activity, OpenSkironActivity.class);
			intent1.putExtra("url","http://www.openskiron.org/en/openskiron");
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent1);
			
			log_grib_request(source, Integer.toString(request_method_int), "http://www.openskiron.org/en/openskiron", 0, 0, 0, 0, 0.0, 0, 0, 0.0, true, false, false, false, false, false, false, false, false, false, 0, 0, false);
			
		} else if (source.equals("Open_WRF")) {
			
			Intent intent1 = new Intent(activity, OpenSkironActivity.class);
			intent1.putExtra("url","http://openskiron.org/en/openwrf");
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent1);
			
			log_grib_request(source, Integer.toString(request_method_int), "http://openskiron.org/en/openwrf", 0, 0, 0, 0, 0.0, 0, 0, 0.0, true, false, false, false, false, false, false, false, false, false, 0, 0, false);

		} else if (source.equals("GMN")) {
			
	    	// Decimal corners: left_long is the west edge and right_long the east edge.
	    	double top_lat = point_top_right.getLatitudeE6() / 1E6;
	    	double left_long = point_top_right.getLongitudeE6() / 1E6;		    		
	    	double bottom_lat = point_bottom_left.getLatitudeE6() / 1E6;
	    	double right_long = point_bottom_left.getLongitudeE6() / 1E6;

	    	double est_filesize_gmn = calcGMNFileSize(top_lat, left_long, bottom_lat, right_long, resolution,time_interval, days, nb_params_sailgrib);
			
			String max_filesize = preferences.getString("max_filesize", "5000");
			if (max_filesize.length() == 0) {
				max_filesize = "5000";
			}
			
			// If the estimate is over the limit, the resolution is scaled by the square root of
			// the overshoot plus 10 percent, because the point count grows with 1/resolution².
			// Example: 0.5 with estimate 8000 and limit 5000 gives 0.5*sqrt(8800/5001), about
			// 0.663 after rounding to three decimals.
			if (est_filesize_gmn / Double.parseDouble(max_filesize) > 1) {
				
				if (est_filesize_gmn / (Double.parseDouble(max_filesize)+ 1) > 1) {
					
					resolution=Math.round(resolution*Math.sqrt(est_filesize_gmn*1.1/(Double.parseDouble(max_filesize)+ 1))*1000)/1000.0;
					est_filesize_gmn = calcGMNFileSize(top_lat, left_long, bottom_lat, right_long, resolution,time_interval, days, nb_params_sailgrib);
				}
				
				String sendcommand_modified_msg = resources.getString(R.string.sendmail_parameters_modified_msg);
				Toast toast = Toast.makeText(context, sendcommand_modified_msg + max_filesize + " kb", Toast.LENGTH_LONG);
				toast.show();
			}
			
			// The same query serves both the mail path and the direct path.
			String Xml = build_gmn_request_query(model, top_lat, left_long, bottom_lat, right_long, days,
					resolution, time_interval, wind, pressure, wave, current);
			
			if (request_method_int == 0) {
				String email_message = build_gmn_dialog_message(model, top_lat, left_long, bottom_lat, right_long, days, wind, pressure, wave, current);
				// The mail path sends the query base64-encoded, behind a "forecast:" prefix.
				String email_send_command = encodeGmnRequest("forecast:" + Xml);					
				show_gmn_mail_dialog(source, email_send_command, email_message, est_filesize_gmn, preferences);
			} else {
				// The direct path downloads into a name carrying the _gmn_ tag.
				final String gribFileName = createGribFileName(model);	
				new GMN_GribRequestGet(activity, context, Xml, gribFileName);
			}
			
			log_grib_request(source, Integer.toString(request_method_int), model, max_lat, min_long, min_lat, max_long, resolution,
					time_interval, days, est_filesize_gmn, wind, pressure, clouds, rain, airtemp, cape, wave, hgt500, current,
					moving_forecasts, moving_forecasts_speed, moving_forecasts_course, subscription);

		}
		
	}

	/**
	 * Both hosts serve the same <model>_<days>d.grb.bz2 name. The iridium_go case reads its host
	 * from preferences, so preferences and context must already be set.
	 */
	public static String get_grib_url(String p_model, Integer p_f_days, boolean iridium_go) {
		if (iridium_go) {
			return "http://" + preferences.getString("iridium_go_sailgrib_grib_server_ip",
					context.getString(R.string.iridium_go_settings_default_ip_grib_server)) + "/grib/" + p_model + "_" + p_f_days
					+ "d.grb.bz2";
		}
		return "http://weather-files.example/grib/" + p_model + "_" + p_f_days + "d.grb.bz2";
	}

	/**
	 * Sends a centre point and full spans instead of corners. Example: north 50, south 40, west
	 * 170, east -170 gives right 190, latitude=45.00, longitude=180.00, dlat=10.00, dlon=20.00.
	 * Parameters are joined with "|" in a fixed order, and with none selected the value is left
	 * empty.
	 */
	public static String build_gmn_request_query(String model,
			double top_lat, double left_long, double bottom_lat, double right_long, int days,
			double resolution, int time_interval, boolean wind, boolean pressure, boolean wave, boolean current) {
		
		String Query2 = "parameter=";
        int parameters_nb=0;
        if (wind) {
        	Query2+="GRD";
        	parameters_nb++;
        }
        if (pressure) {
        	if (parameters_nb>0) Query2+="|";
        	Query2+="PRMSL";
        	parameters_nb++;
        }
        if (wave) {
        	if (parameters_nb>0) Query2+="|";
        	Query2+="HTSGW|WVDIR|WVPER";
        	parameters_nb++;
        }
        if (current) {
        	if (parameters_nb>0) Query2+="|";
        	Query2+="OGRD";
        }
        
        if (left_long>0 && right_long<0) right_long+=360;
		
		double latitude=(top_lat+bottom_lat)/2.0;
		double longitude=(left_long+right_long)/2.0;

		Query2+="&latitude="+formatCoordinatesGMN(latitude)+"&longitude="+formatCoordinatesGMN(longitude);
        
        double dlat=Math.abs(top_lat-bottom_lat);
        double dlon=Math.abs(left_long-right_long);
        
        Query2+="&dlat="+formatCoordinatesGMN(dlat)+"&dlon="+formatCoordinatesGMN(dlon);
        
        Query2+="&days="+days;
        Query2+="&interval="+time_interval;

        Query2+="&rlat="+resolution;
        Query2+="&rlong="+resolution;
        // Only these four model names map to a dataset; any other model leaves dataset out.
        if (model.equalsIgnoreCase("gfs_100")) {
        	Query2+="&dataset=gfs";
        } else if (model.equalsIgnoreCase("ww3_glo")) {
        	Query2+="&dataset=nww3_add";
        } else if (model.equalsIgnoreCase("fnmoc_glo")) {
        	Query2+="&dataset=fnmoc_global";
        } else if (model.equalsIgnoreCase("hycom")) {
        	Query2+="&dataset=hycom_uv3z";
        }
        
        Log.v(logTag, "GMN param:"+model+" "+top_lat+" "+left_long+" "+bottom_lat+" "+right_long);
        Log.v(logTag, "GMN Request: "+Query2);
        
        return Query2;
	}
	
    /**
     * Names a download model_gmn_<UTC yyyyMMdd_HHmmss>.grb.bz2. The grib directory under external
     * storage is created if missing, but mkdir makes only the last folder, and when it fails the
     * method returns null. Only the name is returned, not the path.
     */
    public static String createGribFileName(String model) {
		String filename = null;

		String GRIB_DIRECTORY = preferences.getString("my_grib_directory",
				"Download");
		if (GRIB_DIRECTORY.length() == 0) {
			GRIB_DIRECTORY = "Download";
		}

		String filepath = SailGribApp.getExternalStoragePath() + "/" + GRIB_DIRECTORY;

		File path = new File(filepath);
		boolean flag = true;
		if (!path.exists()) {
			flag = path.mkdir();
		}
		if (flag == true) { 
			DateFormat date_time_format = new SimpleDateFormat("yyyyMMdd_HHmmss");
			date_time_format.setTimeZone(TimeZone.getTimeZone("UTC"));

			String date_time = date_time_format.format(Calendar.getInstance().getTime());
			filename = model + "_gmn_" + date_time + ".grb.bz2";
		}
		return filename;

	}
    
    /**
     * Same steps as createGribFileName with the _sg_ tag, which the Navimetrix branch later
     * rewrites.
     */
    public static String build_File_Name(String model) {
		String filename = null;

		String GRIB_DIRECTORY = preferences.getString("my_grib_directory",
				"Download");
		if (GRIB_DIRECTORY.length() == 0) {
			GRIB_DIRECTORY = "Download";
		}

		String filepath = SailGribApp.getExternalStoragePath() + "/" + GRIB_DIRECTORY;

		File path = new File(filepath);
		boolean flag = true;
		if (!path.exists()) {
			flag = path.mkdir();
		}
		if (flag == true) { 
			DateFormat date_time_format = new SimpleDateFormat("yyyyMMdd_HHmmss");
			date_time_format.setTimeZone(TimeZone.getTimeZone("UTC"));

			String date_time = date_time_format.format(Calendar.getInstance().getTime());
			filename = model + "_sg_" + date_time + ".grb.bz2";
		}
		return filename;

	}
    
    /**
     * Latitudes and longitudes are shown one degree wider on each side: a north edge of 45.2
     * appears as 46.2N and a west edge of -5.0 as 6.0W.
     */
    public static String build_gmn_dialog_message(String p_model,
			double top_lat, double left_long, double bottom_lat, double right_long,
			Integer days, boolean wind, boolean pressure, boolean wave, boolean current) {
		
		String email_message = resources.getString(R.string.sendmail_msgbox_model) + p_model + "\n";
		email_message += resources.getString(R.string.sendmail_msgbox_latlonglimits) + formatLatitude(top_lat, 1) + " - " + formatLatitude(bottom_lat, -1) + " / "
				+ convertLng(left_long, -1) + " - " + convertLng(right_long, 1) + "\n";
		email_message += resources.getString(R.string.sendmail_msgbox_days) + days.toString() + resources.getString(R.string.sendmail_msgbox_days2);
		email_message += resources.getString(R.string.sendmail_msgbox_parameters);
		
		if (wind)
				email_message += " wind";
		if (pressure)
				email_message += ",pressure";
		if (wave)
				email_message += ",wave";
		if (current)
			email_message += " current";
		return email_message;
		
	}
    
	/**
	 * Locale.US keeps a dot as the decimal separator on any device. The comma flag only adds
	 * grouping from 1000 upward, which coordinates and spans do not reach.
	 */
	public static String formatCoordinatesGMN(double value) {
		Locale mLocale = Locale.US;
		return String.format(mLocale, "%1$,.2f", value);
	}

	/**
	 * WIND is always listed, and WW3 lists its three wave fields instead of WAVE. The box is
	 * widened by one degree per side, as in the SailDocs command.
	 */
	public static String build_sailgrib_dialog_message(String p_model,
			int n_lat, int w_long, int s_lat, int e_long, Double p_resolution,
			Integer p_time_interval, Integer p_time_step, Integer p_f_days, Boolean p_pressure,
			Boolean p_cloudcover, Boolean p_precip, Boolean p_airtemp,
			Boolean p_cape, Boolean p_wave, Boolean p_hgt500, Boolean moving_forecasts, Integer moving_forecasts_speed, Integer moving_forecasts_course) {
		
		String email_message = resources.getString(R.string.sendmail_msgbox_model) + p_model + "\n";
		email_message += resources.getString(R.string.sendmail_msgbox_latlonglimits) + formatLatitudeInt(n_lat, 1) + " - " + formatLatitudeInt(s_lat, -1) + " / "
				+ convertLng(w_long, -1) + " - " + convertLng(e_long, 1) + "\n";
		email_message += resources.getString(R.string.sendmail_msgbox_gridresolution) + p_resolution.toString() + "°\n";
		email_message += resources.getString(R.string.sendmail_msgbox_timestep) + p_time_interval.toString() + resources.getString(R.string.sendmail_msgbox_timestep2);
		email_message += resources.getString(R.string.sendmail_msgbox_days) + p_f_days.toString() + resources.getString(R.string.sendmail_msgbox_days2);
		email_message += resources.getString(R.string.sendmail_msgbox_parameters);
		
			email_message += " WIND";
			if (p_pressure)
				email_message += ",PRESS";
			if ( p_cloudcover)
				email_message += ",TCDC";
			if (p_precip)
				email_message += ",APCP";
			if (p_airtemp)
				email_message += ",AIRTMP";
			if (p_cape)
				email_message += ",CAPE";
			if (p_hgt500)
				email_message += ",HGT500";
			if (p_model.equals("WW3"))
				email_message += ",HTSGW,WVDIR,WVPER";
			else if (p_wave)
				email_message += ",WAVE";

		// Appends the moving-forecast speed in knots and the course in degrees on a new line.
		if (moving_forecasts) {
			email_message += "\n" + resources.getString(R.string.sendmail_msgbox_moving_forecasts) + moving_forecasts_speed + " " + resources.getString(R.string.display_parameters_knots_unit_wind_speed) + ", " + moving_forecasts_course + "°";
		}
		
		return email_message;
		
	}
	
	/**
	 * Same text as build_sailgrib_dialog_message, followed by the subscription days, interval and
	 * time.
	 */
	public static String build_sailgrib_subscription_dialog_message(String p_model,
			int n_lat, int w_long, int s_lat, int e_long, Double p_resolution,
			Integer p_time_interval, Integer p_time_step, Integer p_f_days, Boolean p_pressure,
			Boolean p_cloudcover, Boolean p_precip, Boolean p_airtemp,
			Boolean p_cape, Boolean p_wave, Boolean p_hgt500, Boolean moving_forecasts, Integer moving_forecasts_speed, Integer moving_forecasts_course,
			Integer p_subscription_days, String p_subscription_time, Integer p_subscription_interval) {
		
		String email_message = resources.getString(R.string.sendmail_msgbox_model) + p_model + "\n";
		email_message += resources.getString(R.string.sendmail_msgbox_latlonglimits) + formatLatitudeInt(n_lat, 1) + " - " + formatLatitudeInt(s_lat, -1) + " / "
				+ convertLng(w_long, -1) + " - " + convertLng(e_long, 1) + "\n";
		email_message += resources.getString(R.string.sendmail_msgbox_gridresolution) + p_resolution + "°\n";
		email_message += resources.getString(R.string.sendmail_msgbox_timestep) + p_time_interval + resources.getString(R.string.sendmail_msgbox_timestep2);
		email_message += resources.getString(R.string.sendmail_msgbox_days) + p_f_days + resources.getString(R.string.sendmail_msgbox_days2);
		email_message += resources.getString(R.string.sendmail_msgbox_parameters);
		
			email_message += " WIND";
			if (p_pressure)
				email_message += ",PRESS";
			if ( p_cloudcover)
				email_message += ",TCDC";
			if (p_precip)
				email_message += ",APCP";
			if (p_airtemp)
				email_message += ",AIRTMP";
			if (p_cape)
				email_message += ",CAPE";
			if (p_hgt500)
				email_message += ",HGT500";
			if (p_model.equals("WW3"))
				email_message += ",HTSGW,WVDIR,WVPER";
			else if (p_wave)
				email_message += ",WAVE";

		if (moving_forecasts.booleanValue()) {
			email_message += resources.getString(R.string.sendmail_msgbox_moving_forecasts) + moving_forecasts_speed + " " + resources.getString(R.string.display_parameters_knots_unit_wind_speed) + ", " + moving_forecasts_course + "°\n";
		}
		
		email_message += resources.getString(R.string.sendmail_msgbox_subscription) + p_subscription_days + resources.getString(R.string.sendmail_msgbox_subscription_days) + ",";
		email_message += resources.getString(R.string.sendmail_msgbox_subscription_interval) + p_subscription_interval;
		email_message += resources.getString(R.string.sendmail_msgbox_subscription_time) + p_subscription_time;
		
		return email_message;
		
	}
	
	/**
	 * Mail command for a pre-built file: "send" followed by the server path and
	 * <model>_<days>d.grb.bz2.
	 */
	public static String build_send_grib_command(String p_model, int p_f_days) {
		return "send http://weather-files.example/grib/" + p_model + "_" + p_f_days + "d.grb.bz2";
	}
	
	/**
	 * The subscription details are built from localised strings, so this text is for the dialog.
	 * build_subscribe_grib_url_command produces the key=value form that is actually mailed.
	 */
	public static String build_subscribe_grib_command(String p_model, int p_f_days, Integer p_subscription_days, 
			String p_subscription_time, Integer p_subscription_interval) {
		
		String grib_subscribe = "sub http://weather-files.example/grib/" + p_model + "_" + p_f_days + "d.grb.bz2" + "\n";

		grib_subscribe += resources.getString(R.string.sendmail_msgbox_subscription) + p_subscription_days + resources.getString(R.string.sendmail_msgbox_subscription_days) + ",";
		grib_subscribe += resources.getString(R.string.sendmail_msgbox_subscription_interval) + p_subscription_interval;
		grib_subscribe += resources.getString(R.string.sendmail_msgbox_subscription_time) + p_subscription_time;
		
		return grib_subscribe;
		
	}

	public static String build_send_grib_url_command(String p_model, Integer p_f_days) {
		return "send http://weather-files.example/grib/" + p_model + "_" + p_f_days + "d.grb.bz2";
	}
	
	/**
	 * The subscription tail is key=value text. Example: 14 days, 12:00 and 12 hours give "=", a
	 * line break, then "days=14 time=12:00 interval=12".
	 */
	public static String build_subscribe_grib_url_command(String p_model, Integer p_f_days, Integer p_subscription_days, String p_subscription_time, Integer p_subscription_interval) {
		
		String grib_subscribe = "sub http://weather-files.example/grib/" + p_model + "_" + p_f_days + "d.grb.bz2";

		grib_subscribe += "=\n";
		grib_subscribe += "days=" + p_subscription_days + " ";
		grib_subscribe += "time=" + p_subscription_time + " ";
		grib_subscribe += "interval=" + p_subscription_interval;
		
		return grib_subscribe;
		
	}
	
	/**
	 * Example: model GFS, north 45, west -10, south 40, east 0, resolution 1.0, 3 hours, 2 days,
	 * pressure only, no equal sign. The result is "send
	 * GFS:46N,39N,11W,1E|1.0,1.0|0,3,6..48|WIND,PRESS".
	 */
	public static String build_saildocs_send_command(String p_model, int n_lat, int w_long, int s_lat, int e_long,
			double p_resolution, Integer p_time_interval, int p_f_days, boolean p_pressure, boolean p_cloudcover,
			boolean p_precip, boolean p_airtemp, boolean p_cape, boolean p_wave, boolean p_hgt500,
			boolean moving_forecasts, int moving_forecasts_speed, int moving_forecasts_course, boolean add_equal_sign) {
		
		String command = "send " + p_model + ":";
		command += formatLatitudeInt(n_lat, 1);
		command += ",";
		command += formatLatitudeInt(s_lat, -1);
		command += ",";
		command += convertLng(w_long, -1);
		command += ",";
		command += convertLng(e_long, 1);
		// The grid spacing is repeated for latitude and longitude. The times then follow as 0, the
		// interval and twice the interval, up to days*24 hours.
		command += "|" + p_resolution + "," + p_resolution + "|0,";
		command += p_time_interval + "," + p_time_interval.intValue() * 2 + "..";
		command += p_f_days * 24 + "|";
		// The optional "=" and line break separate the time range from the field list.
		if (add_equal_sign) {
			command += "=\n";
		}
		command += "WIND";
		if (p_pressure)
			command += ",PRESS";
		if (p_cloudcover)
			command += ",TCDC";
		if (p_precip)
			command += ",APCP";
		if (p_airtemp)
			command += ",AIRTMP";
		if (p_cape)
			command += ",CAPE";
		if (p_hgt500)
			command += ",HGT500";
		if (p_model.equals("WW3"))
			command += ",HTSGW,WVDIR,WVPER";
		else if (p_wave)
			command += ",WAVE";
		// Moving forecasts append speed and course, for example "|6,180".
		if (moving_forecasts) {
			command += "|" + moving_forecasts_speed + "," + moving_forecasts_course;
		}
		return command;
	}
	
	/**
	 * Same body as build_saildocs_send_command with "sub", then days, time and interval after a
	 * final "=" and line break.
	 */
	public static String build_saildocs_subscribe_command(String p_model, int n_lat, int w_long, int s_lat, int e_long,
			double p_resolution, int p_time_interval, int p_f_days, boolean p_pressure, boolean p_cloudcover,
			boolean p_precip, boolean p_airtemp, boolean p_cape, boolean p_wave, boolean p_hgt500,
			boolean moving_forecasts, int moving_forecasts_speed, int moving_forecasts_course, int p_subscription_days,
			String p_subscription_time, int p_subscription_interval, boolean add_equal_sign) {
		
		String command = "sub " + p_model + ":";
		command += formatLatitudeInt(n_lat, 1);
		command += ",";
		command += formatLatitudeInt(s_lat, -1);
		command += ",";
		command += convertLng(w_long, -1);
		command += ",";
		command += convertLng(e_long, 1);
		command += "|" + p_resolution + "," + p_resolution + "|0,";
		command += p_time_interval + "," + p_time_interval * 2 + "..";
		command += p_f_days * 24 + "|";
		if (add_equal_sign) {
			command += "=\n";
		}
		command += "WIND";
		if (p_pressure)
			command += ",PRESS";
		if (p_cloudcover)
			command += ",TCDC";
		if (p_precip)
			command += ",APCP";
		if (p_airtemp)
			command += ",AIRTMP";
		if (p_cape)
			command += ",CAPE";
		if (p_hgt500)
			command += ",HGT500";
		if (p_model.equals("WW3"))
			command += ",HTSGW,WVDIR,WVPER";
		else if (p_wave)
			command += ",WAVE";
		if (moving_forecasts) {
			command += "|" + moving_forecasts_speed + "," + moving_forecasts_course;
		}
		command += "=\n";
		command += "days=" + p_subscription_days + " ";
		command += "time=" + p_subscription_time + " ";
		command += "interval=" + p_subscription_interval;
		return command;
	}
	
	/**
	 * Builds the GET query for the SailGrib server. It also builds a second string from the same
	 * values without keys, hashes it with a fixed suffix, and puts the result first as
	 * request_auth.
	 */
	public static String build_query_string_sailgrib(String p_model,
			double h_lat, double l_long, double b_lat, double r_long, int p_time_interval, int p_f_days,
			boolean p_pressure, boolean p_cloudcover, boolean p_precip,
			boolean p_airtemp, boolean p_cape, boolean p_solar, boolean p_wave,
			double estimated_filesize) {
		
		String querystring, md5_string1;		
		String querystring1;		
		String app_name = "app=2";
		String p_version, p_estsize, p_lic;

		// Ocean models drop their underscore in both the query and the signed string; every other
		// name is lowercased as it is.
		if (p_model.equalsIgnoreCase("myocean_ibi")) {
			querystring = "model=myoceanibi";
			querystring1 = "myoceanibi";
		} else if (p_model.equalsIgnoreCase("myocean_global")) {
			querystring = "model=myoceanglobal";
			querystring1 = "myoceanglobal";
		} else if (p_model.equalsIgnoreCase("myocean_global_met")) {
			querystring = "model=myoceanglobal_met";
			querystring1 = "myoceanglobal_met";
		} else if (p_model.equalsIgnoreCase("myocean_med")) {
			querystring = "model=myoceanmed";
			querystring1 = "myoceanmed";
		} else if (p_model.equalsIgnoreCase("myocean_baltic")) {
			querystring = "model=myoceanbaltic";
			querystring1 = "myoceanbaltic";
		} else if (p_model.equalsIgnoreCase("myocean_enws")) {
			querystring = "model=myoceanenws";
			querystring1 = "myoceanenws";
		} else {
			querystring = "model=" + p_model.toLowerCase() ;
			querystring1 = p_model.toLowerCase();
		}
		
		// Steps run from 0 to days*24 hours, every p_time_interval hours.
		querystring += "&step_from=0";
				
		querystring += "&step_to=";
		querystring += Integer.toString(p_f_days * 24);

		querystring += "&step_dt=";
		querystring += Integer.toString(p_time_interval);
		
		// Which on/off flags are sent depends on the model name, tested in this order. A gfs name
		// always gets the full set, even if it also matches a later test.
		if (p_model.toLowerCase().contains("gfs")) {					
			
			querystring += "&wind=on";

			if (p_pressure) {					
				querystring += "&pressure=on";
			} else {					
				querystring += "&pressure=off";
			}

			if (p_cloudcover) {					
				querystring += "&clouds=on";
			} else {					
				querystring += "&clouds=off";
			}

			if (p_precip) {					
				querystring += "&rain=on";
			} else {					
				querystring += "&rain=off";
			}
			
			if (p_airtemp) {					
				querystring += "&airtemp=on";
			} else {					
				querystring += "&airtemp=off";
			}

			if (p_cape) {					
				querystring += "&cape=on";
			} else {					
				querystring += "&cape=off";
			}
			
			if (p_solar) {					
				querystring += "&solar=on";
			} else {					
				querystring += "&solar=off";
			}
			
			if (p_wave) {					
				querystring += "&wave=on";
			} else {
				querystring += "&wave=off";
			}

		} else if (p_model.toLowerCase().contains("ww3_glo")) {
			// ww3_glo names send only wind and wave.
			querystring += "&wind=on";
			if (p_wave) {
				querystring += "&wave=on";
			} else {
				querystring += "&wave=off";
			}
		} else if (p_model.toLowerCase().contains("nam_conus")) { 
				
				// nam_conus names send wind and pressure, with clouds and rain always off.
				querystring += "&wind=on";
				
				if (p_pressure) {					
					querystring += "&pressure=on";
				} else {					
					querystring += "&pressure=off";
				}
				
				querystring += "&clouds=off";

				querystring += "&rain=off";
			}
			else if (p_model.toLowerCase().contains("arome") || p_model.toLowerCase().contains("arpege")) { 
	
			// arome and arpege names follow the same rule as nam_conus.
			querystring += "&wind=on";
			
			if (p_pressure) {					
				querystring += "&pressure=on";
			} else {					
				querystring += "&pressure=off";
			}
			
			querystring += "&clouds=off";
	
			querystring += "&rain=off";
				
		}  
		else if (!p_model.contains("myocean_") && !p_model.contains("ncom_")) { 
			
			// Any other name, unless it contains myocean_ or ncom_, sends wind, pressure, clouds,
			// rain and wave. Those two families send no field flags at all.
			querystring += "&wind=on";
			
			if (p_pressure) {					
				querystring += "&pressure=on";
			} else {					
				querystring += "&pressure=off";
			}

			if (p_cloudcover) {					
				querystring += "&clouds=on";
			} else {					
				querystring += "&clouds=off";
			}			

			if (p_precip) {					
				querystring += "&rain=on";
			} else {					
				querystring += "&rain=off";
			}

			if (p_wave) {					
				querystring += "&wave=on";
			} else {
				querystring += "&wave=off";
			}
			
		}			
		// Coordinates always have two decimals with a dot, because the signed string repeats them
		// character for character.
		querystring += "&toplat=";
		querystring += String.format(Locale.US, "%.2f",h_lat);
		
		querystring += "&leftlon=";
		querystring += String.format(Locale.US, "%.2f",l_long);
		
		querystring += "&bottomlat=";
		querystring += String.format(Locale.US, "%.2f",b_lat);
		
		querystring += "&rightlon=";
		querystring += String.format(Locale.US, "%.2f",r_long);
		
		querystring += "&compress=yes";

		// The version sent is the sailgrib_free_paid preference string; the app version is the
		// default only when the key is absent.
		p_version = preferences.getString("sailgrib_free_paid", Integer.toString(SailGribApp.getVersion().intValue()));
		p_lic = Integer.toString(preferences.getInt("license_status", 0));
		
		querystring += "&" + app_name + "&version=" + p_version + "&lic=" + p_lic;
		
		p_estsize="estsize=";
		p_estsize += String.format(Locale.US, "%.0f", estimated_filesize);
		querystring += "&" + p_estsize;

		// Names containing smart also pass the max_filesize preference, in the query and in the
		// signed string.
		if (p_model.toLowerCase().contains("smart")) { 
			querystring += "&max_size=" + Integer.valueOf(preferences.getString("max_filesize", "5000"));
		}
		
		// the string signed by request_auth follows its own parameter rules
		querystring1 += "0" + Integer.toString(p_f_days * 24);
		querystring1 += Integer.toString(p_time_interval);
		
		// For gfs names only the wind, pressure, clouds and rain flags are signed. For names
		// containing ww3 only wind and wave are signed. The airtemp, cape and solar flags appear
		// in the query but not here.
		if (p_model.toLowerCase().contains("gfs")) {
			querystring1 += "on";
			querystring1 += p_pressure ? "on" : "off";
			querystring1 += p_cloudcover ? "on" : "off";
			querystring1 += p_precip ? "on" : "off";
		} else if (p_model.toLowerCase().contains("ww3")) {
			querystring1 += "on";
			querystring1 += p_wave ? "on" : "off";
		} else if (p_model.toLowerCase().contains("arome") || p_model.toLowerCase().contains("arpege")
				|| p_model.toLowerCase().contains("nam_conus")) {
			querystring1 += "on";
			querystring1 += p_pressure ? "on" : "off";
			querystring1 += "off"; // clouds and rain are sent off for these models
			querystring1 += "off";
		} else if (!p_model.toLowerCase().contains("myocean_") && !p_model.toLowerCase().contains("ncom_")) {
			querystring1 += "on";
			querystring1 += p_pressure ? "on" : "off";
			querystring1 += p_cloudcover ? "on" : "off";
			querystring1 += p_precip ? "on" : "off";
			querystring1 += p_wave ? "on" : "off";
		}
		
		querystring1 += String.format(Locale.US, "%.2f",h_lat);
		querystring1 += String.format(Locale.US, "%.2f",l_long);
		querystring1 += String.format(Locale.US, "%.2f",b_lat);
		querystring1 += String.format(Locale.US, "%.2f",r_long);
		querystring1 += "yes";
		querystring1 += "2" + p_version + p_lic;
		querystring1 += String.format(Locale.US, "%.0f", estimated_filesize);
		
		if (p_model.toLowerCase().contains("smart")) { 
			querystring1 += Integer.valueOf(preferences.getString("max_filesize", "5000"));
		}

		if (debugLogging) {
		    Log.v(logTag, "tohash"+querystring1+" / hash "+ md5Hash(querystring1+"YOUR_REQUEST_AUTH_SALT"));
		}

		// Example of the signed string: gfs_050, 2 days, 3 hours, pressure on, clouds off, rain
		// on, box 50/-10/40/0, version 1, licence 0 and estimate 54 give
		// "gfs_0500483ononoffon50.00-10.0040.000.00yes21054". That string plus the fixed suffix is
		// hashed.
		md5_string1 = "request_auth="+md5Hash(querystring1+"YOUR_REQUEST_AUTH_SALT");

		// request_auth goes first; everything after it is the plain query.
		querystring = md5_string1 + "&" + querystring;

		return querystring;
		
	}
	
	// current UTC time rounded to the nearest hour
	public static String getRoundedUtcHour() {
		DateTime now = DateTime.now(DateTimeZone.UTC);
		int minuteOfHour = now.getMinuteOfHour();
		// At 10:45 it adds 15 minutes to reach 11:00, and at 10:29 it subtracts 29 to reach 10:00.
		// Seconds and millis are zeroed either way, and the pattern prints literal T and Z around
		// the time.
		DateTime rounded = (minuteOfHour >= 30 ? now.plusMinutes(60 - minuteOfHour) : now.minusMinutes(minuteOfHour))
				.withSecondOfMinute(0).withMillisOfSecond(0);
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").print(rounded);
	}
	
	/**
	 * Returns the MD5 digest as lowercase hex. BigInteger with signum 1 reads the bytes as a
	 * positive number, and toString(16) drops leading zeros, so the loop pads back to 32 digits: a
	 * digest starting with byte 0x0a yields 31 digits before padding.
	 */
	public static String md5Hash(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e(logTag, "NoSuchAlgorithmException: " + e.getMessage(), e);
			log.error("GribRequest MD5_Hash NoSuchAlgorithmException: " + e.getMessage());
			digest = null;
		}
		digest.update(s.getBytes(), 0, s.length());
		String hash = new BigInteger(1, digest.digest()).toString(16);
		while (hash.length() < 32) {
			hash = "0" + hash;
		}
		return hash;
	}

	/**
	 * Estimates a SailDocs file in kilobytes from the integer box, grid, time steps and parameter
	 * count. Each axis gets one degree of margin per side plus an edge point.
	 */
	public static double calcSailDocsFileSize(double maxLat, double minLat, double lon1, double lon2,
			double p_grib_resolution, int p_time_interval, int p_f_days, int p_nb_params) {
		
		double maxLon = Math.max(lon1, lon2);
		double minLon = Math.min(lon1, lon2);
		// Unwraps a box across the antimeridian. Example: longitudes -170 and 170 differ in sign,
		// span 340, which is over 200, so the minimum becomes 190 and the span shrinks to 20.
		if ((maxLon >= 0 && minLon < 0) || (maxLon <= 0 && minLon > 0)) {
		    if (Math.abs(maxLon - minLon) > 200) {
		    	if (Math.abs(maxLon) > 100 || Math.abs(minLon) > 100) {
		    		minLon=minLon+360;
		    	}
		    }
		}

		// latSpan comes out negative (south minus one, less north plus one), so only its absolute
		// value, the span plus 2 degrees, is used. lonSpan likewise adds one degree on each side.
		double latSpan = minLat - 1.0 - (maxLat + 1.0);
		double lonSpan = maxLon + 1.0 - (minLon - 1.0);
		double days = p_f_days;
		double interval = p_time_interval;
		double nb_params = p_nb_params;
		
		// Doubles throughout, so the step count is not truncated. The first 10 days use the
		// requested interval.
		int nb_coordinates = (int) ((Math.abs(latSpan) + 1.0) / p_grib_resolution * (Math.abs(lonSpan) + 1.0) / p_grib_resolution
				* (Math.min(days, 10.0) * 24.0 / interval + 1.0) * nb_params);
		
		// steps beyond 10 days are counted with a 12h minimum interval
		int nb_coordinates_II = (int) ((Math.abs(latSpan) + 1.0) / Math.max(1.0, p_grib_resolution)
				* (Math.abs(lonSpan) + 1.0) / Math.max(1.0, p_grib_resolution)
				* (Math.max(days - 10.0, 0.0) * 24.0 / Math.max(12.0, interval)) * nb_params);

		double SailDocsCompressionFactor = 0.00152;

		// Each of the two terms adds 1.4, so there is a 2.8 kB constant; the second term is zero
		// for 10 days or fewer. Example: box 50..40 by -10..0, 1 degree, 3 hours, 2 days, 4
		// parameters gives 13*13*17*4 = 11492 points, and floor(17.47+2.8) = 20.
		double filesize = Math.floor(nb_coordinates * SailDocsCompressionFactor + 1.4 + nb_coordinates_II * SailDocsCompressionFactor + 1.4);
		
		Log.d(logTag, "??? SailDocs  n_parameters: "+p_nb_params + " nPoints: "+nb_coordinates + " estimated file size: " + filesize + "kb");
		
		return filesize;
	}
	
	/**
	 * Picks the bit width from the model name (13 for names containing gfs, 12 otherwise) and
	 * delegates to the full estimate.
	 */
	public static double calcSailGribFileSize(double lat1, double lon1, double lat2, double lon2, double p_grib_resolution, int p_time_interval,
			int p_f_days, int p_nb_params, String p_model) {
		
		int bits_per_value=13;
		if (!p_model.toLowerCase().contains("gfs")) {
			bits_per_value=12;
		}
		return calcSailGribFileSize(lat1, lon1, lat2, lon2, p_grib_resolution, p_time_interval, p_f_days, p_nb_params, p_model, bits_per_value);
	}
	
	/**
	 * Estimates a SailGrib file in kilobytes. It reads request_method_int and iridium_go_download
	 * from preferences itself, so the step-count rules below follow the stored settings, not the
	 * caller's arguments.
	 */
	public static double calcSailGribFileSize(double lat1, double lon1, double lat2, double lon2, double p_grib_resolution, int p_time_interval,
			int p_f_days, int p_nb_params, String p_model, int bits_per_value) {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		
		// Same antimeridian unwrap as calcSailDocsFileSize.
		double maxLon = Math.max(lon1, lon2);
		double minLon = Math.min(lon1, lon2);
		if ((maxLon >= 0 && minLon < 0) || (maxLon <= 0 && minLon >0)) {
		    if (Math.abs(maxLon - minLon) > 200) {
		    	if (Math.abs(maxLon) > 100 || Math.abs(minLon) > 100) {
		    		minLon=minLon+360;
		    	}
		    }
		}

		// Kilobytes per value: 13 bits is 0.001625, 12 bits 0.0015 and 8 bits 0.001.
		double bytesPerPoint = bits_per_value/8D/1000D;
		
		// Spans are used as they are, with no margin or edge points.
		double latDiff = lat2 - lat1;
		double lonDiff = maxLon - minLon;
		double termLat = Math.abs(latDiff)/p_grib_resolution;
		double termLon = Math.abs(lonDiff)/p_grib_resolution;
		
		// Math.min returns an int here, so days*24/interval is integer division. Example: 2 days
		// at 3 hours gives 17 time steps, and 2 days at 5 hours gives 48/5+1 = 10.
		int nb_coordinates = (int) (termLat*termLon*(Math.min(10,p_f_days)*24/p_time_interval + 1)*p_nb_params);
		
		// A direct gfs download at 3 hours counts steps for days-1 days plus 21. Example: 2 days
		// gives 8+21 = 29 steps.
		if (p_model.toLowerCase().contains("gfs") && p_time_interval==3 && !preferences.getBoolean("iridium_go_download", false) && Integer.parseInt(preferences.getString("request_method_int","1")) == 1) {
			nb_coordinates =(int) (termLat*termLon*(Math.min(10,p_f_days-1)*24/p_time_interval + 21)*p_nb_params);
		}
		
		// Other gfs paths at 3 hours count plain 3-hour steps up to 3 days. Beyond that they count
		// 6-hour steps after day 3, plus 25: 7 days gives 4*24/6+1+24 = 41.
		if (p_model.toLowerCase().contains("gfs") && p_time_interval==3 
				&& (preferences.getBoolean("iridium_go_download", false) || Integer.parseInt(preferences.getString("request_method_int","1")) != 1)) {
			double termArea = termLat*termLon;
			double nb_time_steps;
			if (p_f_days<4) {
				nb_time_steps = Math.min(10,p_f_days)*24/p_time_interval + 1;
			} else {
				nb_time_steps = Math.min(10,p_f_days-3)*24/6.0 + 1.0 + 24.0;
			}
			nb_coordinates =(int) (termArea*nb_time_steps*p_nb_params);
		}
		
		// ww3_glo on the iridium_go_download or mail paths is counted on a 1-degree grid, whatever
		// resolution was asked.
		if (p_model.toLowerCase().contains("ww3_glo") && (preferences.getBoolean("iridium_go_download", false) || Integer.parseInt(preferences.getString("request_method_int","1")) != 1)) {
			nb_coordinates =(int) (Math.abs(latDiff)/1.0*(Math.abs(lonDiff)/1.0)*(Math.min(10,p_f_days)*24/p_time_interval + 1)*p_nb_params);		
		}
		
		// Days past 10 add 12-hourly steps on a 1-degree grid. Example: 14 days adds 4*24/12+1 = 9
		// steps per parameter.
		if (p_f_days>10) {
			nb_coordinates += (int) (Math.abs(latDiff)/1.0*(Math.abs(lonDiff)/1.0)*((p_f_days-10)*24/12 + 1)*p_nb_params);		
		}
		
		// The 8-bit paths get a stronger reduction factor than the others.
		double compressionFactor = bits_per_value==8? 0.77 : 0.97;
		
		double filesizeEst = nb_coordinates*bytesPerPoint + 5D;
		
		if (debugLogging) {
			Log.d(logTag, "??? model: "+p_model + " n_parameters: "+p_nb_params + " nPoints: "+nb_coordinates + " compressionFactor: "+ compressionFactor + " estimated file size: " + Math.floor(filesizeEst)*compressionFactor + "kb");
		}

		// Example: 10x10 degrees at 0.5, 2 days at 3 hours, 5 parameters, 12 bits, a model that is
		// neither gfs nor ww3_glo. That gives 400*17*5 = 34000 values, 51+5 = 56 kB, and 56*0.97 =
		// 54.32.
		return Math.floor(filesizeEst)*compressionFactor;
	}
	
	/**
	 * Estimates a GMN file in kilobytes; days beyond 8 are not counted.
	 */
	public static double calcGMNFileSize(double top_lat, double left_long,
			double bottom_lat, double right_long, double resolution,
			int time_interval, int days, int nb_params_sailgrib) {
		
		// adjustedMinLon applies the same antimeridian unwrap as the other estimates, without
		// changing minLon.
		double maxLon = Math.max(left_long, right_long),	minLon = Math.min(left_long, right_long);
		
		double adjustedMinLon = minLon;
		if ((maxLon >= 0 && minLon < 0) || (maxLon <= 0 && minLon > 0)) {
		    if (Math.abs(maxLon - minLon) > 200) {
		    	if (Math.abs(maxLon) > 100 || Math.abs(minLon) > 100) {
		    		adjustedMinLon=minLon+360;
		    	}
		    }
		}
		
        // Example: 10x10 degrees at 1 degree, 3 days at 3 hours, 3 parameters gives 100*25*3 =
        // 7500 points. Then 0.0022*7500+2 = 18.5, floored to 18, times 0.75 gives 13.5.
        int nPoints = (int) (Math.abs(bottom_lat - top_lat)/(resolution)
        				*(Math.abs(maxLon-adjustedMinLon)/(resolution))
        				*(Math.min(8,days)*24/time_interval+1)*nb_params_sailgrib); 
        
        double uncompressed = 0.0022*nPoints + 2D;
        
        Log.v(logTag, "GMN uncompressed:"+Math.floor(uncompressed) + "/ GMN compressed:"+Math.floor(uncompressed)*0.75);
        return Math.floor(uncompressed)*0.75;
	}

	/**
	 * Reports one request to Flurry as three events: area and timing, field flags, then size and
	 * options. The Boolean arguments must not be null, because toString is called on each.
	 */
	public static void log_grib_request(String source, String request_method_int, String p_model, int start_h_lat,
			int start_l_long, int start_b_lat, int start_r_long,
			Double p_resolution, Integer p_time_interval, Integer p_f_days,
			double est_filesize, Boolean wind, Boolean pressure, Boolean clouds, Boolean rain, Boolean airtemp,
			Boolean cape, Boolean wave, Boolean hgt500, Boolean current,
			Boolean moving_forecasts, Integer moving_forecasts_speed, Integer moving_forecasts_course, Boolean subscription) {
		
		Map<String, String> FlurryParam1 = new HashMap<String, String>();
		FlurryParam1.put("source", source);
		FlurryParam1.put("request_method_int", request_method_int);
		FlurryParam1.put("model", p_model);
		FlurryParam1.put("lat1", String.valueOf(start_h_lat));
		FlurryParam1.put("lng1", String.valueOf(start_l_long));
		FlurryParam1.put("lat2", String.valueOf(start_b_lat));
		FlurryParam1.put("lng2", String.valueOf(start_r_long));
		FlurryParam1.put("resolution", String.valueOf(p_resolution));
		FlurryParam1.put("time_interval", String.valueOf(p_time_interval));
		FlurryParam1.put("f_days", String.valueOf(p_f_days));
		FlurryAgent.logEvent("Grib_Request_Sent", FlurryParam1);
		
		Map<String, String> FlurryParam2 = new HashMap<String, String>();
		FlurryParam2.put("wind", wind.toString());
		FlurryParam2.put("pressure", pressure.toString());
		FlurryParam2.put("cloud_cover", clouds.toString());
		FlurryParam2.put("precipitation", rain.toString());
		FlurryParam2.put("air_temperature", airtemp.toString());
		FlurryParam2.put("cape", cape.toString());
		FlurryParam2.put("wave", wave.toString());
		FlurryParam2.put("hgt500", hgt500.toString());
		FlurryParam2.put("wave", wave.toString());
		FlurryParam2.put("current", current.toString());
		FlurryAgent.logEvent("Grib_Request_Sent1", FlurryParam2);
		
		Map<String, String> FlurryParam3 = new HashMap<String, String>();	
		FlurryParam3.put("filesize", String.valueOf(est_filesize));
		FlurryParam3.put("is_subscribe", subscription.toString());
		FlurryParam3.put("moving_forecasts", moving_forecasts.toString());
		FlurryAgent.logEvent("Grib_Request_Sent2",  FlurryParam3);		
	}
	
	/**
	 * Estimates a Great Circle file from the limits string "top left bottom right", using the
	 * model resolution from the stored account file.
	 */
	public static double calcGreatCircleFileSize(String p_ll, int p_time_interval, int p_f_days, int p_nb_params, String p_model) {
				
		String[] splitArrayll;
		splitArrayll = p_ll.split("\\s+");
		
		double h_lat = Double.parseDouble(splitArrayll[0]);
		double l_long = Double.parseDouble(splitArrayll[1]);
		double b_lat = Double.parseDouble(splitArrayll[2]);
		double r_long = Double.parseDouble(splitArrayll[3]);
		
		final String gc_user_account = SailGribApp.getAppBasePath() + "/sailgrib/greatcircle/gc_user_account.xml";
		// Stays at 1.0 when the account file cannot be read or holds a non-numeric value.
		double model_resolution = 1.0;

		try {
			model_resolution = GreatCircle_Verify_User_Account.getmodelResolution(gc_user_account,p_model);
		} catch (NumberFormatException nfe) {
			Log.e(logTag, "NumberFormatException: " + nfe.getMessage(), nfe);
			log.error("GribRequest calcGreatCircleFileSize NumberFormatException: " + nfe.getMessage());
		} catch (IOException ioe) {
			Log.e(logTag, "IOException: " + ioe.getMessage(), ioe);
			log.error("GribRequest calcGreatCircleFileSize IOException: " + ioe.getMessage());
		}

		double max_greatcircle_longitude=Math.max(l_long,r_long);
		double min_greatcircle_longitude=Math.min(l_long,r_long);
		if ((max_greatcircle_longitude >= 0 && min_greatcircle_longitude <0) || (max_greatcircle_longitude <=0 && min_greatcircle_longitude >0)) {
		    if (Math.abs(max_greatcircle_longitude - min_greatcircle_longitude) > 200) {
		    	if (Math.abs(max_greatcircle_longitude) > 100 || Math.abs(min_greatcircle_longitude) > 100) {
		    		min_greatcircle_longitude=min_greatcircle_longitude+360;
		    	}
		    }
		}
		
		// The product is cast to int, and the steps use integer division. Example: "50.00 -10.00
		// 40.00 0.00" at 0.5 degree, 3 hours, 2 days, 4 parameters gives 20*20*17*4 = 27200. Then
		// floor(42.976+15) = 57, times 0.7 gives 39.9.
		return Math.floor(0.00158 * (int) (Math.abs(b_lat - h_lat) / model_resolution
				* (Math.abs(max_greatcircle_longitude - min_greatcircle_longitude) / model_resolution)
				* (p_f_days * 24 / p_time_interval + 1) * p_nb_params) + 15.0) * 0.7;
	}
	
	/**
	 * Same naming as build_File_Name, with the _gc_ tag.
	 */
	public static String p_grib_file_name(String p_model) {
		String GRIB_DIRECTORY = preferences.getString("my_grib_directory", "Download");
		if (GRIB_DIRECTORY.length() == 0) {
			GRIB_DIRECTORY = "Download";
		}
        String filepath = SailGribApp.getExternalStoragePath() + "/" + GRIB_DIRECTORY;
        File path = new File(filepath);
        String filename = null;
        boolean flag = true;
        if (!path.exists()) {
        	flag = path.mkdir();
        }
		if (flag == true) {
	        DateFormat sdf_date_time = new SimpleDateFormat("yyyyMMdd_HHmmss");
	        sdf_date_time.setTimeZone(TimeZone.getTimeZone("UTC"));
			String start_date_time = sdf_date_time.format(Calendar.getInstance().getTime());
			filename = p_model + "_gc_" + start_date_time + ".grb.bz2";
		}
		
		return filename;
		
	}
	
	/**
	 * Clips a box to the model limits read from the account file and returns "top left bottom
	 * right" with two decimals. When a limit cannot be read, all four limits that were not yet
	 * read stay 0.
	 */
	public static String build_great_circle_limits(String p_model, double h_lat,
			double l_long, double b_lat, double r_long) {
		
		double p_lat_lim_to = 0, p_lat_lim_from = 0, p_long_lim_to = 0, p_long_lim_from = 0;
		
		final String gc_user_account = SailGribApp.getAppBasePath() + "/sailgrib/greatcircle/gc_user_account.xml";
		try {
			p_lat_lim_to = GreatCircle_Verify_User_Account.getmodelLimit(gc_user_account,p_model,"top_lat");
			p_lat_lim_from = GreatCircle_Verify_User_Account.getmodelLimit(gc_user_account,p_model,"bottom_lat");
			p_long_lim_from = GreatCircle_Verify_User_Account.getmodelLimit(gc_user_account,p_model,"left_lon");
			p_long_lim_to = GreatCircle_Verify_User_Account.getmodelLimit(gc_user_account,p_model,"right_lon");
		} catch (NumberFormatException nfe) {  
			Log.e(logTag, "NumberFormatException: " + nfe.getMessage(), nfe);
			log.error("GribRequest build_great_circle_limits NumberFormatException: " + nfe.getMessage());
		} catch (IOException ioe) {
			Log.e(logTag, "IOException: " + ioe.getMessage(), ioe);
			log.error("GribRequest build_great_circle_limits IOException: " + ioe.getMessage());
		}
		
		// Models whose limits run past 180 use 0..360 longitudes, so negative box longitudes are
		// shifted: -20 becomes 340.
		if (p_long_lim_from > 180 || p_long_lim_to > 180) {
			if (l_long < 0) {l_long = l_long + 360;}
			if (r_long < 0) {r_long = r_long + 360;}
		}
		
		double p_lat_lim_to_new, p_long_lim_from_new, p_lat_lim_from_new, p_long_lim_to_new;
		
		// No latitude overlap returns "0.00 -1.00 0.00 -1.00", and no longitude overlap returns
		// all zeros. Callers compare against these exact strings.
		if (p_lat_lim_from > h_lat || p_lat_lim_to < b_lat) {
			p_lat_lim_to_new = 0;
			p_long_lim_from_new = -1;
			p_lat_lim_from_new = 0;
			p_long_lim_to_new = -1;
		} else if (p_long_lim_from > r_long || p_long_lim_to < l_long) {
			p_lat_lim_to_new = 0;
			p_long_lim_from_new = 0;
			p_lat_lim_from_new = 0;
			p_long_lim_to_new = 0;
	    } else {
	    	// Clips to 0.01 inside each model limit. Example: model top 60 and box top 65 give
	    	// 59.99.
	    	p_lat_lim_to_new = Math.min(p_lat_lim_to-0.01,h_lat);
			p_lat_lim_from_new = Math.max(p_lat_lim_from+0.01,b_lat);
			p_long_lim_from_new = Math.max(p_long_lim_from+0.01,l_long);
			p_long_lim_to_new = Math.min(p_long_lim_to-0.01,r_long);
	    }
		
		String space = " ";
		// Formatted in the device locale and then all commas become dots, so a locale that writes
		// 12,50 still yields 12.50.
		String Ll = String.format("%,.2f", p_lat_lim_to_new) + space
				+ String.format("%,.2f", p_long_lim_from_new) + space
				+ String.format("%,.2f", p_lat_lim_from_new) + space
				+ String.format("%,.2f", p_long_lim_to_new);
		return Ll.replace(",", ".");
	}

	/**
	 * Builds the gribmail XML mailed for Great Circle: one request element with the model, steps
	 * from runtime to days*24, the variable list, the limits and bz2 compression.
	 */
	public static String build_gribmail_request_xml(String p_model,
			String p_ll, int p_time_interval, int p_f_days, boolean wind, boolean pressure, boolean clouds, boolean rain, boolean airtemp,
			boolean cape, boolean wave, boolean current) {
		
		final String gc_user_account = SailGribApp.getAppBasePath() + "/sailgrib/greatcircle/gc_user_account.xml";
		try {
			GreatCircle_Verify_User_Account.getmodelStep(gc_user_account,preferences.getString("model", ""),"step_from");
		} catch (NumberFormatException nfe) { 
			Log.e(logTag, "NumberFormatException: " + nfe.getMessage(), nfe);
			log.error("SetSettingsActivity onResume NumberFormatException: " + nfe.getMessage());
		} catch (IOException ioe) {
			Log.e(logTag, "IOException: " + ioe.getMessage(), ioe);
			log.error("SetSettingsActivity onResume IOException: " + ioe.getMessage());
		}

		String Query = "<gribmail>\n";
		Query = Query + "<request ";
		Query = Query + " model=\"" + p_model.toLowerCase() + "\"";
		
		Query = Query + " step_from=\"runtime\"" +
						" step_to=\"" + p_f_days*24 + "\"";
		
	    Query = Query + " step_dt=\"" + p_time_interval + "\"";
	    
	    // With wind on, the list is 10u,10v,gust plus the selected pressure, clouds, rain, air
	    // temperature and cape fields.
	    String variables = " var=\"10u,10v,gust";
        if (pressure) {
        	variables = variables + ",prmsl";
        }
        if (clouds) {
        	variables = variables + ",tcc";
        }
        if (rain) {
        	variables = variables + ",apcp";
        }
        if (airtemp) {
        	variables = variables + ",2t";
        }
        if (cape) {
        	variables = variables + ",cape";
        }
        
        // without wind, current or wave replace the whole variable list
        if (current && !wind) {
        	Query = Query + " var=\"ucurr,vcurr";
        } else if (wave && !wind) {
        	Query = Query + " var=\"wvdir,swh";
        } else {
        	Query = Query + variables;
        }
        
        Query = Query + "\" ll=\"";
		Query = Query + p_ll;
		Query = Query + "\" compress=\"bz2\" ";
		Query = Query + "></request>\n";
		Query = Query + "</gribmail>";

		return Query;
	}
	
	/**
	 * Builds the single self-closing grib_request element posted for Great Circle. Wave with wind
	 * appends wvdir,swh to the list, and wave without wind replaces the list. Current without wind
	 * replaces it with the current components.
	 */
	public static String build_great_circle_xml(String softkey, String model, String p_ll, int time_interval, int days, boolean wind, boolean pressure,
			boolean clouds, boolean rain, boolean airtemp, boolean cape,
			boolean wave, boolean current) {
		final String gc_user_account = SailGribApp.getAppBasePath() + "/sailgrib/greatcircle/gc_user_account.xml";
		try {
			GreatCircle_Verify_User_Account.getmodelStep(gc_user_account,preferences.getString("model", ""),"step_from");
		} catch (NumberFormatException nfe) { 
			Log.e(logTag, "NumberFormatException: " + nfe.getMessage(), nfe);
			log.error("SetSettingsActivity onResume NumberFormatException: " + nfe.getMessage());
		} catch (IOException ioe) {
			Log.e(logTag, "IOException: " + ioe.getMessage(), ioe);
			log.error("SetSettingsActivity onResume IOException: " + ioe.getMessage());
		}

		String Query = "<grib_request version=\"1\" soft_key=\"" + softkey + "\"";
		Query = Query + " model=\"" + model.toLowerCase() + "\"";
		
		Query = Query + " step_from=\"runtime\"" +
						" step_to=\"" + days*24 +"\"";
		
	    Query = Query + " step_dt=\"" + time_interval+"\"";
	    
	    String variables = " var=\"10u,10v,gust";
        if (pressure) {
        	variables = variables + ",prmsl";
        }
        if (clouds) {
        	variables = variables + ",tcc";
        }
        if (rain) {
        	variables = variables + ",apcp";
        }
        if (airtemp) {
        	variables = variables + ",2t";
        }
        if (cape) {
        	variables = variables + ",cape";
        }
        if (wave) {
        	if (wind) {
        		variables = variables + ",wvdir,swh";
        	} else {
        		variables = " var=\"wvdir,swh";
        	}
        }
        if (current && !wind) {
        	Query = Query + " var=\"ucurr,vcurr";
        } else {
        	Query = Query + variables;
        }
        Query = Query + "\" ll=\"";
		Query = Query + p_ll;
		Query = Query + "\" compress=\"bz2\" ";
		Query = Query + "grib_version=\"1\" />";

		return Query;
	}

	/**
	 * Builds the Navimetrix JSON request. It asks only for variables the model lists, the step
	 * indexes for the chosen days and interval, the rounded box, and an hourly auth hash.
	 */
	public static String build_navimetrix_json_request(GribModelNavimetrix gribModelNavimetrix,
			String p_model,
			double top_lat, double left_long, double bottom_lat, double right_long, int p_time_interval, int p_f_days,
			boolean pressure, boolean clouds, boolean rain, boolean airtemp,
			boolean cape, boolean solar, boolean wave, double estimated_filesize, boolean slowConnection) {
		
		JSONObject jobj = new JSONObject();
		ArrayList<String> variables_list = new ArrayList<String>();
		// Wind components and gust are requested only for atmospheric or all-type models. Gust
		// falls back to i10fg, then to VMAX_10M except for icon models.
		if (gribModelNavimetrix.getType().toLowerCase().trim().equals("atmospheric") || gribModelNavimetrix.getType().toLowerCase().trim().equals("all") ) {
			if (gribModelNavimetrix.getVariables().contains("10u") && gribModelNavimetrix.getVariables().contains("10v")) {
				variables_list.add("10u");
				variables_list.add("10v");
			}
			if (gribModelNavimetrix.getVariables().contains("gust")) {
				variables_list.add("gust");
			} else if  (gribModelNavimetrix.getVariables().contains("i10fg")) {
				variables_list.add("i10fg");
			} else if  (gribModelNavimetrix.getVariables().contains("VMAX_10M") && !gribModelNavimetrix.getModel_name().contains("icon")) {
				variables_list.add("VMAX_10M");
			}
		}
		// Each optional field takes the first name the model offers, for example prmsl before msl.
		if (pressure) {
			if (gribModelNavimetrix.getVariables().contains("prmsl")) {
				variables_list.add("prmsl"); 
			} else if (gribModelNavimetrix.getVariables().contains("msl")) {
				variables_list.add("msl");
			}
		}
		if (clouds) {
			if (gribModelNavimetrix.getVariables().contains("tcc")) {
				variables_list.add("tcc");
			}  else if (gribModelNavimetrix.getVariables().contains("CLCT")) {
				variables_list.add("CLCT");
			} 
		}
		if (rain) {
			if (gribModelNavimetrix.getVariables().contains("tp")) {
				variables_list.add("tp");
			} 

		}
		if (airtemp) {
			if (gribModelNavimetrix.getVariables().contains("2t")) {
				variables_list.add("2t");
			} 

		}
		if (cape) {
			if (gribModelNavimetrix.getVariables().contains("cape")) {
				variables_list.add("cape");
			} else if (gribModelNavimetrix.getVariables().contains("CAPE_INS")) {
				variables_list.add("CAPE_INS");
			} else if (gribModelNavimetrix.getVariables().contains("CAPE_ML")) {
				variables_list.add("CAPE_ML");
			} 

		}
		// Current components are added whenever the model offers both, independent of the user's
		// flags.
		if (gribModelNavimetrix.getVariables().contains("ocu") && gribModelNavimetrix.getVariables().contains("ocv")) {
			variables_list.add("ocu");
			variables_list.add("ocv");
		}
		// Wave adds every wave field the model lists, so a wave model may contribute several
		// entries.
		if (wave) {
			if (gribModelNavimetrix.getVariables().contains("swh")) {
				variables_list.add("swh");
			}
			if (gribModelNavimetrix.getVariables().contains("dirpw")) {
				variables_list.add("dirpw");
			}
			if (gribModelNavimetrix.getVariables().contains("mwd")) {
				variables_list.add("mwd");
			}
			if (gribModelNavimetrix.getVariables().contains("mwp")) {
				variables_list.add("mwp");
			}
			if (gribModelNavimetrix.getVariables().contains("wvdir")) {
				variables_list.add("wvdir");
			}
			if (gribModelNavimetrix.getVariables().contains("shww")) {
				variables_list.add("shww");
			}
			if (gribModelNavimetrix.getVariables().contains("mpww")) {
				variables_list.add("mpww");
			}
			if (gribModelNavimetrix.getVariables().contains("swdir")) {
				variables_list.add("swdir");
			}
			if (gribModelNavimetrix.getVariables().contains("swell")) {
				variables_list.add("swell");
			}
			if (gribModelNavimetrix.getVariables().contains("swper")) {
				variables_list.add("swper");
			}
		}

		  JSONArray parameters_json = new JSONArray(variables_list);

		  List timesteps_indexes_list = get_timesteps_indexes(gribModelNavimetrix, p_f_days, p_time_interval);
		  JSONArray timesteps_indexes_json = new JSONArray(timesteps_indexes_list);
		  
		  // Rounded before hashing, so the JSON values and the hashed values agree to two
		  // decimals.
		  top_lat = roundToDecimals(top_lat, 2);
		  bottom_lat = roundToDecimals(bottom_lat, 2);
		  left_long = roundToDecimals(left_long, 2);
		  right_long = roundToDecimals(right_long, 2);
		  
		  String request_auth = calcNavimetrixAuthString(p_model, top_lat, bottom_lat, left_long, right_long);
		  
		    try {
		         jobj.put("model", p_model);
		         jobj.put("maxLat", top_lat);
		         jobj.put("leftLon", left_long);
		         jobj.put("minLat", bottom_lat);
		         jobj.put("rightLon", right_long);

		         jobj.put("parameters", parameters_json);
		         
		         jobj.put("timestep_indexes", timesteps_indexes_json);
		         jobj.put("auth", request_auth);
		         jobj.put("format", "grb");
		         jobj.put("bz2compress", 1);
		         
		         // Added only when the caller passes true; otherwise the key is absent.
		         if (slowConnection) {
		        	 jobj.put("slow_connection", 1);
		         }
		         
		     } catch (JSONException e) {
					// On a JSONException the object is returned as far as it was built.
					e.printStackTrace();
		     }
		     
		     return jobj.toString();
	}

	/**
	 * Hash input is the rounded UTC hour, the model name and the four coordinates with two
	 * decimals, in top, bottom, left, right order rather than the JSON key order. Because the salt
	 * is the nearest hour, the same request hashes differently once the clock passes half past.
	 */
	public static String calcNavimetrixAuthString(String model_name,
			double top_lat, double bottom_lat, double left_long,
			double right_long) {
		String string_to_hash, hex_hash, salt;
		
		salt = getRoundedUtcHour();
		string_to_hash = salt+model_name+String.format(Locale.ENGLISH, "%.2f", top_lat)+String.format(Locale.ENGLISH, "%.2f", bottom_lat)+String.format(Locale.ENGLISH, "%.2f", left_long)+String.format(Locale.ENGLISH, "%.2f", right_long);  
		hex_hash = md5Hash(string_to_hash);

		if (debugLogging) {
			Log.v(logTag, "calcNavimetrixAuthString - salt: " + salt + " / stringToHash: " + string_to_hash + " / hex_hash " + hex_hash);
		}
		return hex_hash;
	}

	/**
	 * Example: 12.347 with 2 places becomes 1234.7, rounds to 1235 and returns 12.35. -3.456
	 * becomes -3.46.
	 */
	public static double roundToDecimals(double value, int places) {
	    double scale = (int) Math.pow(10, places);
	    return Math.round(value * scale) / scale;
	}
	
	/**
	 * Estimates a Navimetrix file in kilobytes. Each axis counts an extra edge point, and the step
	 * count is the length of the index list.
	 */
	public static double calcNavimetrixFileSize(GribModelNavimetrix gribModelNavimetrix,  double lat1, double lon1, double lat2, double lon2,
			double p_grib_resolution, int p_time_interval, int p_f_days,
			int p_nb_params, String p_model, int bits_per_value) {

		double adjustedMaxLon = Math.max(lon1, lon2), adjustedMinLon = Math.min(lon1, lon2);
		if ((adjustedMaxLon >= 0 && adjustedMinLon < 0) || (adjustedMaxLon <= 0 && adjustedMinLon > 0)) {
		    if (Math.abs(adjustedMaxLon - adjustedMinLon) > 200) {
		    	if (Math.abs(adjustedMaxLon) > 100 || Math.abs(adjustedMinLon) > 100) {
		    		adjustedMinLon=adjustedMinLon+360;
		    	}
		    }
		}
		
		double bytesPerPoint = bits_per_value/8D/1000D;
				
		// Example: 10x10 degrees at 0.25 gives 41*41 = 1681 grid points.
		double termLat = Math.abs(lat2-lat1)/p_grib_resolution + 1;
		double termLon = Math.abs(adjustedMaxLon-adjustedMinLon)/p_grib_resolution + 1;
		
		List timesteps_indexes_list = get_timesteps_indexes(gribModelNavimetrix, p_f_days, p_time_interval);
		
		int nb_coordinates =(int) (termLat*termLon*timesteps_indexes_list.size()*p_nb_params);
		
		// The reduction factor depends on the model name; the default is 0.45.
		double compressionFactor = 0.45;
		
		if (p_model.toLowerCase().contains("ifremer")) {
			compressionFactor = 0.06;
		} else if (p_model.toLowerCase().contains("copernicus")) {
			compressionFactor = 0.08;
		} else if (p_model.toLowerCase().contains("mfwam") || p_model.toLowerCase().contains("gfswave")) {
			compressionFactor = 0.3;
		}
		
		double filesize_estimate = bytesPerPoint*nb_coordinates + 5D;
		
		if (debugLogging) {
			Log.d(logTag, "??? model: "+p_model + " n_parameters: "+p_nb_params + " nPoints: "+nb_coordinates + " compressionFactor: "+ compressionFactor + " estimated file size: " + Math.floor(filesize_estimate)*compressionFactor + "kb");
		}				
		// Example: 1681 points, 16 steps, 4 parameters, 10 bits gives 107584 values, 134.48+5 =
		// 139.48 kB, floored to 139, times 0.45 gives 62.55.
		return Math.floor(filesize_estimate)*compressionFactor;
	}
	
	// one 1-based step index per requested interval, closest to each time in minutes
	public static List get_timesteps_indexes(GribModelNavimetrix gribModelNavimetrix, int p_f_days, int p_time_interval) {
		 List<Integer> timesteps_indexes_list = new ArrayList<Integer>();
		 // Times run from 0 below days*1440 minutes, in steps of interval*60, so 2 days at 3 hours
		 // give 16 entries. p_time_interval must be positive, or i never advances.
		 int minutes_max = p_f_days*1440;
		 for(int i = 0; i < minutes_max; i += p_time_interval*60){
			// Entries can repeat. With model steps 0, 360 and 720 minutes and a 3-hour interval,
			// the list starts 1, 1, 2, 2, 3, because ties keep the earlier step.
			timesteps_indexes_list.add(findClosestIndex(gribModelNavimetrix.getSteps(), i) + 1);
		 }
		 return timesteps_indexes_list;
	}
	
	/**
	 * Linear scan for the element nearest to a. A strict < keeps the first of equal distances, and
	 * an empty list returns 0. Elements must be Integers.
	 */
	public static int findClosestIndex(List x, int a) {
	        int closest = Integer.MAX_VALUE;
	        int index = 0;
	        for (int i = 0; i < x.size(); i++) {
	            int tmp = Math.abs(((Integer) x.get(i)) - a);
	            if (tmp < closest) {
	                index = i;
	                closest = tmp;
	            }
	        }
	        return index;
	 }

	/**
	 * Defaults to true when the account file cannot be read or parsed.
	 */
	public static boolean isModelAllowed(String model) {
		
		final String gc_user_account = SailGribApp.getAppBasePath() + "/sailgrib/greatcircle/gc_user_account.xml";
		boolean model_check = true;
		try {
			model_check = GreatCircle_Verify_User_Account.getUserAccountModelCheck(gc_user_account, model);  
		} catch (NumberFormatException nfe) {
	    	Log.e(logTag, "NumberFormatException: " + nfe.getMessage(), nfe);
	    	log.error("GribRequest isModelAllowed NumberFormatException: " + nfe.getMessage());
	    } catch (IOException ioe) {
	    	Log.e(logTag, "IOException: " + ioe.getMessage(), ioe);
	    	log.error("GribRequest isModelAllowed IOException: " + ioe.getMessage());
	    }
		return model_check;
	}
	
	public static boolean isValidEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
	
	/**
	 * Adds i before formatting: 44.6 with +1 gives "45.6N". Zero and below print as S, so 0 gives
	 * "0.0S".
	 */
	public static String formatLatitude(double lat, int i) {
		String lat_text;
		double d = lat + i;
		if (d > 0) {
			lat_text = String.format(Locale.US, "%1$,.1f", Math.abs(d)) + "N";
		} else {
			lat_text = String.format(Locale.US, "%1$,.1f", Math.abs(d)) + "S";
        }
		return lat_text;
	}
	
	/**
	 * Integer version: 45 with +1 gives "46N", -10 with -1 gives "11S", and 0 gives "0S".
	 */
	public static String formatLatitudeInt(int lat, int i) {
		String lat_text;
		int d = lat + i;
		if (d > 0) {
			lat_text = String.valueOf(d) + "N";
		} else {
			lat_text = String.valueOf(Math.abs(d)) + "S";
        }
		return lat_text;
	}
	
	/**
	 * Adds i, then positive values print as E and zero or below as W: -10 with -1 gives "11W", 0
	 * with +1 gives "1E".
	 */
	public static String convertLng(int lng, int i) {
		int d = lng + i;
		if (d > 0) {
			return d + "E";
		}
		return Math.abs(d) + "W";
	}
	
	/**
	 * Decimal version with one decimal: 170.0 with +1 gives "171.0E".
	 */
	public static String convertLng(double lng, int i) {
		String lng_text;
		double d = lng + i;
		if (d > 0) {
			lng_text = String.format(Locale.US, "%1$,.1f", Math.abs(d)) + "E";
		} else {
			lng_text = String.format(Locale.US, "%1$,.1f", Math.abs(d)) + "W";
        }
		return lng_text;
	}
	
	/**
	 * Shows the confirmation dialog for a mailed request. On OK the command goes through an
	 * ordinary mail app or through one of two local relays chosen by preferences. The mailbox and
	 * intro text depend on the source.
	 */
	public static void show_mail_dialog(String source, final String email_send_command, final String email_message, double est_filesize,
			final SharedPreferences preferences) {

		String email_subject = resources.getString(R.string.sendmail_subject);
		// The subject ends with the estimate truncated to whole kilobytes: 54.32 gives "54 kb".
		String email_spooling_subject = email_subject + (int) est_filesize + " kb";
		final String email_destination;
		final String email_command;
		final String email_dialog_message; 		
		
		// SailDocs and SailGrib_for_Iridium share one mailbox and intro text; SailGrib has its
		// own.
		if (source.equals("SailGrib")) {
			email_dialog_message = resources.getString(R.string.sendmail_SailGrib_message1)
					+ email_message 
					+ resources.getString(R.string.sendmail_message2) + (int) est_filesize + " kb.\n";
			email_command = email_send_command;
			email_destination = "requests@weather-files.example ";
		} else if (source.equals("SailDocs")) {
			email_dialog_message = resources.getString(R.string.sendmail_SailDocs_message1)
			+ email_message + resources.getString(R.string.sendmail_message2) + (int) est_filesize + " kb.\n";
			email_command = email_send_command;
			email_destination = "query@saildocs.com";
		} else if (source.equals("SailGrib_for_Iridium")) {
			email_dialog_message = resources.getString(R.string.sendmail_SailDocs_message1)
					+ email_message + resources.getString(R.string.sendmail_message2) + (int) est_filesize + " kb.\n";
					email_command = email_send_command;
					email_destination = "query@saildocs.com";
		} else {
			// Any other source, Great_Circle among them, uses the third mailbox and intro text.
			email_dialog_message = resources.getString(R.string.sendmail_Great_Circle_message1)
					+ email_message + resources.getString(R.string.sendmail_message2) + (int) est_filesize + " kb.\n";
					email_command = email_send_command;
					email_destination = "client.account@greatcircle.be";
		}
		new AlertDialog.Builder(activity)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(resources.getString(R.string.sendmail_title))
		.setMessage(email_dialog_message)
		.setPositiveButton(resources.getString(R.string.sendmail_positivebutton),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				
				// If both relay flags are set, the xgate relay wins, because it is tested first.
				boolean use_xgate = preferences.getBoolean("xgate", false);
				boolean use_axcess_point = preferences.getBoolean("axcess_point", false);
				
				// With no relay, an ACTION_SEND chooser opens with recipient, subject and command
				// prefilled; the user still sends it.
				if(use_xgate == false && use_axcess_point == false){
					Intent email = new Intent(android.content.Intent.ACTION_SEND);
					email.setType("plain/text");
					email.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { email_destination });
					email.putExtra(android.content.Intent.EXTRA_SUBJECT, email_spooling_subject);
					email.putExtra(android.content.Intent.EXTRA_TEXT, email_command);
					// Started from the activity stored by the last request method.
					getActivity().startActivity(Intent.createChooser(email, "email ..."));
				}		
					
				else if(use_xgate) {
					String emailID = preferences.getString("xgate_email_address", "");
					if(emailID.length() > 0) {
							 // xgate relay: a Mail object for the local host on port 8025 sends
							 // the message, using the configured address as sender.
							 Mail m = new Mail("usr", "pwd", "127.0.0.1", "8025");
							 new AsyncTask<Void, Void, Integer>() {
								 protected Integer runMail(Void... arg0) {
									// Result codes: 1 means send returned true, -1 means it
									// returned false, and -2 means an exception was thrown and
									// swallowed.
									int result = -2;
									try {    
										String[] toArr = { email_destination };
										m.setTo(toArr);
										m.setFrom(emailID);    
										m.setSubject(email_spooling_subject);    
										m.setBody(email_command);    
										result = m.send() ? 1 : -1;
									} catch(Exception e) {        
									}		
									return result;
								}
								
								// Maps each result code to its own toast; -2 falls to the default
								// case.
								protected void showResult(Integer mailSpooled) {
									switch(mailSpooled){
									case 1:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_xgate_mail_spooled_msg),Toast.LENGTH_LONG).show();
										break;
									case -1:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_xgate_mail_not_spooled_msg),Toast.LENGTH_LONG).show();
										break;
									default:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_xgate_mail_pb_spooling_msg),Toast.LENGTH_LONG).show();
										break;
									}    
								}
								
								// AsyncTask runs runMail off the main thread and delivers its
								// result to showResult on the main thread.
								@Override
								protected Integer doInBackground(Void... params) {
									return runMail(params);
								}
								
								@Override
								protected void onPostExecute(Integer mailSpooled) {
									showResult(mailSpooled);
								}
							}.execute();
						} else {
							// An empty relay sender address sends nothing and asks the user to set
							// one.
							Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_xgate_mail_add_email_address),Toast.LENGTH_LONG).show();
						}
				} else if (use_axcess_point) {
					
					String emailID = preferences.getString("axcess_point_email_address", "");
					if(emailID.length() > 0) {
							 // The second relay uses port 9025 but otherwise behaves like the
							 // first.
							 Mail m = new Mail("usr", "pwd", "127.0.0.1", "9025");
							 
							 new AsyncTask<Void, Void, Integer>() {
								 protected Integer runMail(Void... arg0) {
									int result = -2;
									try {    
										String[] toArr = { email_destination };
										m.setTo(toArr);
										m.setFrom(emailID);    
										m.setSubject(email_spooling_subject);    
										m.setBody(email_command);
										result = m.send() ? 1 : -1;
									} catch(Exception e) {        
									}		
									return result;
								}
								
								protected void showResult(Integer mailSpooled) {
									switch(mailSpooled){
									case 1:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_axcess_point_mail_spooled_msg),Toast.LENGTH_LONG).show();
										break;
									case -1:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_axcess_point_mail_not_spooled_msg),Toast.LENGTH_LONG).show();
										break;
									default:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_axcess_point_mail_pb_spooling_msg),Toast.LENGTH_LONG).show();
										break;
									}    
								}
								
								@Override
								protected Integer doInBackground(Void... params) {
									return runMail(params);
								}
								
								@Override
								protected void onPostExecute(Integer mailSpooled) {
									showResult(mailSpooled);
								}
							}.execute();
						} else {
							Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_axcess_point_mail_add_email_address),Toast.LENGTH_LONG).show();
						}
				}
				
			}
		})
		.setNegativeButton(resources.getString(R.string.sendmail_negativebutton), new DialogInterface.OnClickListener() {
			// Declining sends nothing and confirms that with a toast.
			public void onClick(DialogInterface dialog, int whichButton) {
				Toast.makeText(getAppContext(), getAppContext().getString(R.string.sendmail_no_mail_sent_msg), Toast.LENGTH_LONG).show();
			}
		})
		.show();

	}
	
	/**
	 * Same dialog and delivery choices as show_mail_dialog, with a single fixed mailbox and a
	 * subject that starts with the source name.
	 */
	public static void show_gmn_mail_dialog(String source, final String email_send_command, final String email_message, double est_filesize,
			final SharedPreferences preferences) {

		String email_subject = resources.getString(R.string.sendmail_subject);
		// Example subject: source "GMN" and estimate 13.5 give "GMN - " followed by the subject
		// text and "13 kb".
		String email_spooling_subject = source + " - " + email_subject + (int) est_filesize + " kb";
		final String email_destination;
		final String email_command;
		final String email_dialog_message; 		

			email_dialog_message = resources.getString(R.string.sendmail_GMN_message1)
					+ email_message + resources.getString(R.string.sendmail_message2) + (int) est_filesize + " kb.\n";
					email_command = email_send_command;
					email_destination = "robogrib@globalmarinenet.com";
		
		new AlertDialog.Builder(activity)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(resources.getString(R.string.sendmail_title))
		.setMessage(email_dialog_message)
		.setPositiveButton(resources.getString(R.string.sendmail_positivebutton),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {

				boolean use_xgate = preferences.getBoolean("xgate", false);
				boolean use_axcess_point = preferences.getBoolean("axcess_point", false);
				
				if(use_xgate == false && use_axcess_point == false){
					Intent email = new Intent(android.content.Intent.ACTION_SEND);
					email.setType("plain/text");
					email.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { email_destination });
					email.putExtra(android.content.Intent.EXTRA_SUBJECT, email_spooling_subject);
					email.putExtra(android.content.Intent.EXTRA_TEXT, email_command);
					getActivity().startActivity(Intent.createChooser(email, "email ..."));
				}		
					
				else if(use_xgate) {
					String emailID = preferences.getString("xgate_email_address", "");
					if(emailID.length() > 0) {
							 Mail m = new Mail("usr", "pwd", "127.0.0.1", "8025");
							 new AsyncTask<Void, Void, Integer>() {
								 protected Integer runMail(Void... arg0) {
									int result = -2;
									try {    
										String[] toArr = { email_destination };
										m.setTo(toArr);
										m.setFrom(emailID);    
										// Through the relays the encoded command travels in the
										// subject line, and also in the body for this relay.
										m.setSubject(email_command);    
										m.setBody(email_command);    
										result = m.send() ? 1 : -1;
									} catch(Exception e) {        
									}		
									return result;
								}
								
								protected void showResult(Integer mailSpooled) {
									switch(mailSpooled){
									case 1:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_xgate_mail_spooled_msg),Toast.LENGTH_LONG).show();
										break;
									case -1:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_xgate_mail_not_spooled_msg),Toast.LENGTH_LONG).show();
										break;
									default:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_xgate_mail_pb_spooling_msg),Toast.LENGTH_LONG).show();
										break;
									}    
								}
								
								@Override
								protected Integer doInBackground(Void... params) {
									return runMail(params);
								}
								
								@Override
								protected void onPostExecute(Integer mailSpooled) {
									showResult(mailSpooled);
								}
							}.execute();
						} else {
							Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_xgate_mail_add_email_address),Toast.LENGTH_LONG).show();
						}
				} else if (use_axcess_point) {
					
					String emailID = preferences.getString("axcess_point_email_address", "");
					if(emailID.length() > 0) {
							 Mail m = new Mail("usr", "pwd", "127.0.0.1", "9025");
							 
							 new AsyncTask<Void, Void, Integer>() {
								 protected Integer runMail(Void... arg0) {
									int result = -2;
									try {    
										String[] toArr = { email_destination };
										m.setTo(toArr);
										m.setFrom(emailID);    
										m.setSubject(email_command);    
										// This relay sends the command only in the subject, with
										// an empty body.
										m.setBody("");
										result = m.send() ? 1 : -1;
									} catch(Exception e) {        
									}		
									return result;
								}
								
								protected void showResult(Integer mailSpooled) {
									switch(mailSpooled){
									case 1:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_axcess_point_mail_spooled_msg),Toast.LENGTH_LONG).show();
										break;
									case -1:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_axcess_point_mail_not_spooled_msg),Toast.LENGTH_LONG).show();
										break;
									default:
										Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_axcess_point_mail_pb_spooling_msg),Toast.LENGTH_LONG).show();
										break;
									}    
								}
								
								@Override
								protected Integer doInBackground(Void... params) {
									return runMail(params);
								}
								
								@Override
								protected void onPostExecute(Integer mailSpooled) {
									showResult(mailSpooled);
								}
							}.execute();
						} else {
							Toast.makeText(getAppContext(),getResources2().getString(R.string.sendmail_axcess_point_mail_add_email_address),Toast.LENGTH_LONG).show();
						}
				}

			}
		})
		.setNegativeButton(resources.getString(R.string.sendmail_negativebutton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Toast.makeText(getAppContext(), getAppContext().getString(R.string.sendmail_no_mail_sent_msg), Toast.LENGTH_LONG).show();
			}
		})
		.show();

	}
	
	/**
	 * Wraps a request for mail: appends ";", encodes the UTF-8 bytes as base64, then adds a
	 * begin-base64 line before and "====" after. Base64.DEFAULT inserts line breaks in long
	 * output. If UTF-8 is unavailable, the markers surround an empty body.
	 */
	public static String encodeGmnRequest(String inputstring) {
		inputstring += ";";
		String encodedString1;
		try {
			encodedString1 = Base64.encodeToString(inputstring.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			 Log.e(logTag, ""+e.getMessage());
			 encodedString1 = "";
		}
		String encodedString = "begin-base64"+"\n"+encodedString1+"====";
		Log.v(logTag, "GMN base64 encoded request: "+encodedString);
		log.debug(logTag + " GMN base64 encoded request: "+encodedString);
		return encodedString;
	}

	/**
	 * These accessors return the static fields, which stay null until a request method has run.
	 */
	public static Context getAppContext(){
		return GribRequest.context;
	}

	public static Activity getActivity(){
		return  GribRequest.activity;
	}
	
	public static Resources getResources2(){
		return GribRequest.resources;
	}
}
