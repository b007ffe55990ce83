/*
 * Static helpers for weather routing, in two groups. WriteRouteExcelFile, WriteRouteGPXFile and
 * WriteRoutingKMLFile export a finished RoutingRun under the app base path. Each builds the file
 * name from the "route" and "routing_name" preferences plus the caller's date string, creates the
 * output directory when it is absent, and shows a toast on success. The remaining methods are pure
 * calculations or time set-up: scaling a polar boat speed and choosing to motor, placing a tack
 * switch point, bounding course limits near land, parsing or defaulting the UTC start time, and
 * day/night tests. Only the two start-time methods write shared preferences.
 */
package com.valtarel.weather_routing.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.Route;
import com.valtarel.paid.Routing;
import com.valtarel.paid.RoutingKmlFileWriter;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.Wind;
import com.valtarel.polar.Boat;
import com.valtarel.util.Location;
import com.valtarel.util.SunriseSunsetCalculator;
import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;
import com.valtarel.weather_routing.RoutingRun;
import com.valtarel.weather_routing.WaypointRouting;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jxl.write.WriteException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

	/**
	 * Holds only static members; nothing here keeps per-run state, so the methods can be called in
	 * any order.
	 */
	public class RoutingTools
	{
		/** The log tag. */
		public static final String logTag = RoutingTools.class.getSimpleName();		// for log messages
		/**
		 * Used next to Android Log by initializeStartTime and isAtNight, so those failures also
		 * reach the log4j output.
		 */
		public static  Logger logger = Logger.getLogger(RoutingTools.class);

	/**
	 * Writes the run to an .xls file in a resource-named directory under the app base path. mkdir
	 * creates one level only, so if the base path itself is missing nothing is written and no
	 * message appears.
	 */
	public static void WriteRouteExcelFile(RoutingRun routing_run, String date_str)
	{
		Context context = SailGribApp.getAppContext();
		String excel_directory_name = context.getResources().getString(R.string.weatherrouting_parameters_default_my_route_excel_directory);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		File wd = new File(SailGribApp.getAppBasePath() + "/" + excel_directory_name);
		
		boolean is_dir_ok = true;

		if (!wd.exists())
		{
			is_dir_ok = wd.mkdir();
		}
		if (is_dir_ok)
		{
			String route_name_str = preferences.getString("route", "");
			// Keeps the text before the first dot, so "biscay.rte" becomes "biscay"; an empty
			// preference yields an empty name.
			String[] tmp = route_name_str.split("\\."); route_name_str = tmp[0];
			
			String excel_file_name = "wr_" + route_name_str + "_" + date_str + ".xls";

			// A routing name must be at least two characters after trimming. With routing_name "
			// Leg A " and route "biscay.rte" the file is "wr_leg a_biscay_<date_str>.xls",
			// lower-cased with inner spaces kept.
			if (preferences.getString("routing_name", "").trim().length() > 1) {

        		excel_file_name = "wr_" + preferences.getString("routing_name","").trim().toLowerCase() + "_"  + route_name_str + "_" + date_str + ".xls";
	        }
						
			ExcelFileWriter excel_file_writer = new com.valtarel.weather_routing.util.ExcelFileWriter(route_name_str, routing_run);
			
			excel_file_writer.setOutputFile(wd + "/" + excel_file_name);
			// Write failures are only logged; the toast is shown only after write() returns
			// normally.
			try {
				excel_file_writer.write();

				Toast.makeText(context, context.getResources().getString(R.string.weatherrouting_messages_writing_excel_file_1) + excel_file_name +
									context.getResources().getString(R.string.weatherrouting_messages_writing_excel_file_2) + excel_directory_name +
									context.getResources().getString(R.string.weatherrouting_messages_writing_excel_file_3), Toast.LENGTH_SHORT).show();

			} catch (WriteException e) {
 	    		Log.e(logTag, "WriteException: " + e.getMessage(), e);
				
			} catch (IOException e) {
 	    		Log.e(logTag, "IOException: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Same directory and naming rules as the Excel writer, with a .gpx extension. The name without
	 * extension is also passed to the GPX writer as the routing name.
	 */
	public static void WriteRouteGPXFile(RoutingRun routing_run, String date_str)
	{
		File wd = SailGribApp.getAppBasePath();

		Context context = SailGribApp.getAppContext();
		String gpx_directory_name = context.getResources().getString(R.string.weatherrouting_parameters_default_my_route_gpx_directory);
		String gpx_file_name = "";
		String routing_name = "";

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String route_name_str = preferences.getString("route", "");
		String[] tmp = route_name_str.split("\\."); route_name_str = tmp[0];
		
		File file_dir = new File(SailGribApp.getAppBasePath() + "/" + gpx_directory_name);

		boolean is_dir_ok = true;
		
		if (!file_dir.exists())
		{
			is_dir_ok = file_dir.mkdir();
		}

		if (is_dir_ok)
		{
			gpx_file_name = "wr_" + route_name_str + "_" + date_str + ".gpx";
			routing_name = "wr_" + route_name_str + "_" + date_str;

			if (preferences.getString("routing_name", "").trim().length() > 1) {

				gpx_file_name = "wr_" + preferences.getString("routing_name","").trim().toLowerCase() + "_"  + route_name_str + "_" + date_str + ".gpx";
				routing_name = "wr_" + preferences.getString("routing_name","").trim().toLowerCase() + "_"  + route_name_str + "_" + date_str;
	        }

			// Built from the base path and the directory name, so it lands in the same folder that
			// file_dir checked or created.
			File file = new File(wd, gpx_directory_name + "/" + gpx_file_name);

			try {
				GPXFileWriter.writeGpxRoutingFile(routing_name, routing_run, file);
				Toast.makeText(context, context.getResources().getString(R.string.weatherrouting_messages_writing_gpx_file_1) + gpx_file_name +
							context.getResources().getString(R.string.weatherrouting_messages_writing_gpx_file_2) + gpx_directory_name +
							context.getResources().getString(R.string.weatherrouting_messages_writing_gpx_file_3), Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Log.e(logTag, "IOException: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Turns the best route of the last isochrone into waypoints and writes them as KML. Returns
	 * the file name, or "" when there are no best-route points or the directory cannot be created.
	 * The name is set before the write is attempted, so it is returned even if the write throws
	 * IOException.
	 */
	public static String WriteRoutingKMLFile(RoutingRun routing_run, String date_str)
	{
		// Formats waypoint names in UTC, giving "<index>_yyyyMMdd_HH:mm" followed by a literal Z.
		SimpleDateFormat destDf = new SimpleDateFormat("yyyyMMdd_HH:mm'Z'");
		destDf.setTimeZone(TimeZone.getTimeZone("UTC"));

		Context context = SailGribApp.getAppContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String kml_directory_name = context.getResources().getString(R.string.weatherrouting_parameters_default_my_routing_kml_directory);

		// A non-empty "my_routing_kml_directory" preference replaces the resource default
		// directory.
		if (preferences.getString("my_routing_kml_directory", "").length() > 0) kml_directory_name = preferences.getString("my_routing_kml_directory",kml_directory_name);

		String route_name_str = preferences.getString("route", "");
		String[] tmp = route_name_str.split("\\."); route_name_str = tmp[0];

		String kml_file_name = "";

		Route route = new Route(route_name_str, true);
		// Named like the output file without its extension, with the same two-character rule for
		// routing_name.
		Routing routing = new Routing("wr_" + route_name_str + "_" + date_str);

		if (preferences.getString("routing_name", "").trim().length() > 1) {

			routing = new Routing("wr_" + preferences.getString("routing_name","").trim().toLowerCase() + "_"  + route_name_str + "_" + date_str);
        }

		routing.setRoute(route);
		
		// There must be at least one isochrone, or get() throws before any file is written. An
		// empty best route writes no file.
		int last_point_idx = (routing_run.getIsochrones().size()-1);
		Isochrone last_isochrone = routing_run.getIsochrones().get(last_point_idx);
		ArrayList<RoutingPoint> last_isochrone_points = last_isochrone.getBestRoutePoints();

		if (last_isochrone_points.size() > 0)
		{
			// Point 0 gets no waypoint of its own. Each later point contributes the start of its
			// leg (lat1/lng1), plus a tack point when one exists. The final waypoint is added
			// after the loop.
			long prev_point_timestr = last_isochrone_points.get(0).getLoop_timenr();
			int wp_idx = 0;
			for (int i=1; i<last_isochrone_points.size(); i++) {
				RoutingPoint cur_rp = last_isochrone_points.get(i);
				int is_motoring = cur_rp.getIs_motoring();
				// use real cur_point_timestamp, it can be adjusted later
				long cur_point_timestr = (long)(cur_rp.getLoop_timenr()-(cur_rp.getDistance_over_ground()/(cur_rp.getSpeed_over_ground()+1e-5)*3600.0*1000.0));
				// At zero speed the division would give a huge offset, so when there is wind the
				// leg instead starts at the previous point's loop time.
				if ((cur_rp.getSpeed_over_ground() == 0.0) && (cur_rp.getTrue_wind_speed() > 0.0)) {
					// no progress despite wind: reuse the previous point time
					cur_point_timestr = prev_point_timestr;
				}

				// lat3 and lng3 both being zero marks a leg without a tack point, which gives one
				// waypoint; otherwise the leg is split into two.
				if ((cur_rp.getLat3() == 0) && (cur_rp.getLng3() == 0)) {
					routing.addWaypoint(wp_idx);
					WaypointRouting wp = routing.getWaypoint(wp_idx);
					wp.setName((wp_idx+1) + "_" + destDf.format(cur_point_timestr));
					wp.setTimenr(cur_point_timestr);
					wp.setTimestamp(wp.getTimenr());
					wp.setLatitude(cur_rp.getLat1());
					wp.setLongitude(cur_rp.getLng1());

					wp.setCourseOverGround(cur_rp.getCourse_over_ground());
					wp.setSpeedOverGround(cur_rp.getSpeed_over_ground());
					wp.setDistanceOverGround(cur_rp.getDistance_over_ground());
					wp.setTrueWindSpeed(cur_rp.getTrue_wind_speed());
					wp.setTrueWindDirection(cur_rp.getTrue_wind_direction());
					wp.setSurfaceWindAngle(cur_rp.getSurface_wind_angle());

					wp.setDistToWaypoint(cur_rp.getInit_dist_to_finish());
					wp.setIsMotoring(is_motoring);

					wp.setCurrentSpeed(cur_rp.getCurrent_speed());
					wp.setCurrentDirection(cur_rp.getCurrent_direction());
					wp.setCourseThroughWater(cur_rp.getCourse_through_water());
					wp.setSpeedThroughWater(cur_rp.getSpeed_through_water());

					wp.setRemDistToRouteEnd(cur_rp.getRem_distance_to_route_end());
					wp.setSail_name(cur_rp.getSail_name());
					wp.setTack(cur_rp.getTack());
					wp.setHtsgw(cur_rp.getHtsgw());
					wp.setWvdir(cur_rp.getWvdir());
					wp.setWvper(cur_rp.getWvper());
					wp.setSwdir(cur_rp.getSwdir());
					
					if (cur_rp.is_crossed_sea()) wp.setIsXSea(1);
					else wp.setIsXSea(0);

					wp_idx += 1;
				}
				else {
					// The tacked leg starts earlier by both sub-legs. Example: tack leg 2 NM at 4
					// kn (0.5 h) plus main leg 3 NM at 6 kn (0.5 h) puts wp0 one hour before the
					// loop time.
					long cur_point_timestr0 = (long)(cur_rp.getLoop_timenr()-(cur_rp.getDistance_over_ground()/(cur_rp.getSpeed_over_ground()+1e-5)*3600.0*1000.0) -
													 (cur_rp.getDistance_over_ground3()/(cur_rp.getSpeed_over_ground3()+1e-5)*3600.0*1000.0));

					// first point
					routing.addWaypoint(wp_idx);
					WaypointRouting wp0 = routing.getWaypoint(wp_idx);
					wp0.setName((wp_idx+1) + "_" + destDf.format(cur_point_timestr0));
					wp0.setTimenr(cur_point_timestr0);
					wp0.setTimestamp(wp0.getTimenr());
					wp0.setLatitude(cur_rp.getLat1());
					wp0.setLongitude(cur_rp.getLng1());

					// The first sub-leg takes its course, speed, distance and course-through-water
					// from the "3" values of the point.
					wp0.setCourseOverGround(cur_rp.getCourse_over_ground3());
					wp0.setSpeedOverGround(cur_rp.getSpeed_over_ground3());
					wp0.setDistanceOverGround(cur_rp.getDistance_over_ground3());
					wp0.setTrueWindSpeed(cur_rp.getTrue_wind_speed());
					wp0.setTrueWindDirection(cur_rp.getTrue_wind_direction());
					wp0.setSurfaceWindAngle(cur_rp.getSurface_wind_angle());

					wp0.setDistToWaypoint(cur_rp.getInit_dist_to_finish());
					wp0.setIsMotoring(is_motoring);
					
					wp0.setCurrentSpeed(cur_rp.getCurrent_speed());
					wp0.setCurrentDirection(cur_rp.getCurrent_direction());
					wp0.setCourseThroughWater(cur_rp.getCourse_through_water3());
					wp0.setSpeedThroughWater(cur_rp.getSpeed_through_water());
					
					wp0.setRemDistToRouteEnd(cur_rp.getRem_distance_to_route_end());
					wp0.setSail_name(cur_rp.getSail_name());
					
					// The first sub-leg is on the opposite tack: 0 becomes 1, and any other value
					// becomes 0.
					if (cur_rp.getTack() == 0) wp0.setTack(1);
					else wp0.setTack(0);
					
					wp0.setHtsgw(cur_rp.getHtsgw());
					wp0.setWvdir(cur_rp.getWvdir());
					wp0.setWvper(cur_rp.getWvper());
					wp0.setSwdir(cur_rp.getSwdir());
					
					if (cur_rp.is_crossed_sea()) wp0.setIsXSea(1);
					else wp0.setIsXSea(0);

					// The second sub-leg starts at the tack point (lat3/lng3), one main-leg
					// duration before the loop time.
					long cur_point_timestr1 = (long)(cur_rp.getLoop_timenr()-(cur_rp.getDistance_over_ground()/(cur_rp.getSpeed_over_ground()+1e-5)*3600.0*1000.0));

					// second point
					routing.addWaypoint(wp_idx + 1);
					WaypointRouting wp1 = routing.getWaypoint(wp_idx + 1);
					wp1.setName((wp_idx+2) + "_" + destDf.format(cur_point_timestr1));
					wp1.setTimenr(cur_point_timestr1);
					wp1.setTimestamp(wp1.getTimenr());
					wp1.setLatitude(cur_rp.getLat3());
					wp1.setLongitude(cur_rp.getLng3());

					wp1.setCourseOverGround(cur_rp.getCourse_over_ground());
					wp1.setSpeedOverGround(cur_rp.getSpeed_over_ground());
					wp1.setDistanceOverGround(cur_rp.getDistance_over_ground());
					wp1.setTrueWindSpeed(cur_rp.getTrue_wind_speed());
					wp1.setTrueWindDirection(cur_rp.getTrue_wind_direction());
					wp1.setSurfaceWindAngle(cur_rp.getSurface_wind_angle());

					// Distance to the waypoint for the tack point comes from
					// getInit_dist_to_finish3, not from the value used for wp0.
					wp1.setDistToWaypoint(cur_rp.getInit_dist_to_finish3());
					wp1.setIsMotoring(is_motoring);
					
					wp1.setCurrentSpeed(cur_rp.getCurrent_speed());
					wp1.setCurrentDirection(cur_rp.getCurrent_direction());
					wp1.setCourseThroughWater(cur_rp.getCourse_through_water());
					wp1.setSpeedThroughWater(cur_rp.getSpeed_through_water());

					wp1.setRemDistToRouteEnd(cur_rp.getRem_distance_to_route_end());
					wp1.setSail_name(cur_rp.getSail_name());
					wp1.setTack(cur_rp.getTack());
					wp1.setHtsgw(cur_rp.getHtsgw());
					wp1.setWvdir(cur_rp.getWvdir());
					wp1.setWvper(cur_rp.getWvper());
					wp1.setSwdir(cur_rp.getSwdir());
					
					if (cur_rp.is_crossed_sea()) wp1.setIsXSea(1);
					else wp1.setIsXSea(0);

					// Two waypoints were added, so the index skips two to keep waypoint indices
					// contiguous.
					wp_idx += 2;
				}	

				// The next point's zero-speed fallback uses this point's raw loop time, not the
				// adjusted leg start.
				prev_point_timestr = cur_rp.getLoop_timenr();
			}

			// The final waypoint sits at the end of the last leg (lat2/lng2).
			RoutingPoint rp_last = last_isochrone_points.get(last_isochrone_points.size()-1);
			
			routing.addWaypoint(wp_idx);
			WaypointRouting wpLast = routing.getWaypoint(wp_idx);
			wpLast.setLatitude(rp_last.getLat2());
			wpLast.setLongitude(rp_last.getLng2());
			wpLast.setRemDistToRouteEnd(rp_last.getRem_distance_to_route_end());

			// Every branch assigns the last point's loop time, so the final waypoint time is that
			// point's unadjusted end time.
			if (rp_last.getRem_distance_to_route_end() < 0.1) {
				wpLast.setTimenr(rp_last.getLoop_timenr());
			} else if (last_isochrone_points.size() - 1 >= 2) {
				wpLast.setTimenr(rp_last.getLoop_timenr());
			}
			else {
				wpLast.setTimenr(rp_last.getLoop_timenr());
			}


			wpLast.setTimestamp(wpLast.getTimenr());
			// The name prefix is the number of best-route points. This equals the waypoint's
			// position (wp_idx + 1) only when no leg had a tack point.
			wpLast.setName(last_isochrone_points.size() + "_" + destDf.format(wpLast.getTimenr()));

			boolean is_dir_ok = true;
			// One-level mkdir as in the other writers. If it fails, the waypoints are built but no
			// file is written and "" is returned.
			File file_dir = new File(SailGribApp.getAppBasePath() + "/" + kml_directory_name);
			if (!file_dir.exists())
			{
				is_dir_ok = file_dir.mkdir();
			}

			if (is_dir_ok)
			{
				kml_file_name = "wr_" + route_name_str + "_" + date_str + ".kml";

				if (preferences.getString("routing_name", "").trim().length() > 1) {

					kml_file_name = "wr_" + preferences.getString("routing_name","").trim().toLowerCase() + "_"  + route_name_str + "_" + date_str + ".kml";
				}

				File kml_file = new File(SailGribApp.getAppBasePath() + "/" + kml_directory_name + "/" + kml_file_name);

				try {
					RoutingKmlFileWriter.writeKmlRouteFile(route, routing, kml_file);
					Toast.makeText(context, "" + context.getString(R.string.weatherrouting_messages_saved_kml_msg1) + kml_file_name +
								context.getString(R.string.weatherrouting_messages_saved_kml_msg2), Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
		 	    		Log.e(logTag, "IOException: " + e.getMessage(), e);
				}
			}
		}

		return kml_file_name;
	}

	/**
	 * Shows a modal dialog with a title, the message and a single neutral button. The button has a
	 * null listener, so pressing it only dismisses the dialog.
	 */
	public static void buildAlert(Activity activity, String message)
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
			alertbox.setTitle(activity.getString(R.string.weatherrouting_messages_alert_dialog_title));
			alertbox.setMessage(message);
			alertbox.setNeutralButton(activity.getString(R.string.weatherrouting_messages_alert_positive_button), null);

			alertbox.create().show();
		}


	/**
	 * Returns {boat speed, speed through water along ctw, motoring flag 0 or 1}. The steps are
	 * applied in order: wind-dependent PCI factor, sea state, two percentage reductions,
	 * wind-range cutoff, then the motoring override. A later step sees the result of the earlier
	 * ones.
	 */
	public static double[] calcAdjBoatSpeed(double ad_boat_speed, double ad_boat_speed_ctw, double ctw, double wind_speed, double PCI1, double PCI2,		// wind speeds
			 																		Boolean is_enhanced_sea, double h1, boolean is_checked_min_boatspeed, double min_boatspeed,
			 																		double max_boat_speed_when_motoring, boolean is_min_max_wind_speed, double min_wind_speed_for_up_wind, double min_wind_speed_for_down_wind,
			 																		double max_wind_speed_for_up_wind, double max_wind_speed_for_down_wind, double twa, boolean is_one_hundred_percent_validated,
			 																		double one_hundred_percent,boolean is_some_percent_validated, double some_percent)	// manoeuvres
	{
		double boat_speed = 0.0;
		double boat_speed_ctw = 0.0;
		int is_motoring = 0;
			double[] final_results  = new double[3];
			final_results[0] = 0; final_results[1] = 0; final_results[2] = 0;

			if (wind_speed <= 10)
			{
					// At 10 kn of wind or less, PCI1 applies as a percentage, e.g. 6 kn × 90 / 100
					// = 5.4 kn.
					boat_speed = (ad_boat_speed * PCI1) / 100;
					boat_speed_ctw = (ad_boat_speed_ctw * PCI1) / 100;
			}
			else if (wind_speed > 20)
			{
				boat_speed = (ad_boat_speed * PCI2) / 100;
				boat_speed_ctw = (ad_boat_speed_ctw * PCI2) / 100;
			}
			else
			{
					// interpolate
					double PCI_slope = ( PCI2/100 + ((20-wind_speed)/(20-10))*(PCI1/100 - PCI2/100));

					boat_speed = ad_boat_speed * PCI_slope;
					boat_speed_ctw = ad_boat_speed_ctw * PCI_slope;
			}


			if (is_enhanced_sea && h1 > 0.0)
			{
				// h1 acts as a percentage loss: h1 = 10 multiplies both speeds by 0.9. It is
				// ignored unless positive.
				double PCI_sea = 1-h1/100.0;

				boat_speed = boat_speed * PCI_sea;
				boat_speed_ctw = boat_speed_ctw * PCI_sea;
			}

			// Applied only when its flag is set and the value is below 100; otherwise the speeds
			// pass through unchanged.
			if (is_one_hundred_percent_validated && one_hundred_percent < 100.0)
			{
				boat_speed = boat_speed * one_hundred_percent;
				boat_speed_ctw = boat_speed_ctw * one_hundred_percent;
			}

			if (is_some_percent_validated && some_percent < 100.0)
			{
				// some_percent is divided by 100 first, so 90 scales both speeds by 0.9.
				boat_speed = boat_speed * some_percent/100.0;
				boat_speed_ctw = boat_speed_ctw * some_percent/100.0;
			}



			// if min & max wind speeds/angle: wind outside the range => no progress
			if (is_min_max_wind_speed
					&& (
						( (wind_speed < min_wind_speed_for_up_wind) && (twa <= 90.0) )
						||
						( (wind_speed < min_wind_speed_for_down_wind) && (twa > 90.0) )
						||
						( (wind_speed > max_wind_speed_for_up_wind) && (twa <= 90.0) )
						||
						( (wind_speed > max_wind_speed_for_down_wind) && (twa > 90.0) )
					))
			{
				// Upwind means twa up to 90 degrees and downwind above 90; each side has its own
				// min and max. Zeroing here can still be overridden by motoring below.
				boat_speed = 0.0;
				boat_speed_ctw = 0.0;
			}



			// Compare AWS > AWSmax
			boolean is_above_max_wind_speed = ((wind_speed > max_wind_speed_for_up_wind) && (twa <= 90.0)) || ((wind_speed > max_wind_speed_for_down_wind) && (twa > 90.0));

			// motoring if the boat is too slow
			if (!is_above_max_wind_speed && is_checked_min_boatspeed)
			{
				boolean is_below_min_boatspeed;
				// && binds tighter than ||, so this reads (twa < ctw and twa < 90) or (twa > ctw
				// and twa > 90).
				if ( (twa < ctw) && (twa < 90.0)
						||
					(twa > ctw) && (twa > 90.0))
				{
					// Compares the ctw speed divided by |cos(ctw)|. Example: 3 kn at ctw 60 gives
					// 3 / 0.5 = 6 kn. Near ctw 90 the cosine approaches zero, so the value grows
					// and rarely falls below the minimum.
					is_below_min_boatspeed = boat_speed_ctw / Math.abs(Math.cos(GeoMath.toRadians(ctw))) < min_boatspeed;
				}
				else
				{
					is_below_min_boatspeed = boat_speed < min_boatspeed;
				}

				if (is_below_min_boatspeed)
				{
					// Motoring replaces both speeds with the motoring maximum, even if the
					// wind-range step had zeroed them.
					boat_speed = max_boat_speed_when_motoring;
					boat_speed_ctw = max_boat_speed_when_motoring;
					is_motoring = 1;
				}
			}


			// populating results
		final_results[0] = boat_speed;
		final_results[1] = boat_speed_ctw;
		final_results[2] = is_motoring;


		return final_results;
	}


  // Calculates the intermediate point where the boat switches from one tack to the
  //   symmetrical tack, using the VMG straight line formula.
  // Returns a double array:
  //   [0] lat1  - tack 1 endpoint latitude
  //   [1] lng1  - tack 1 endpoint longitude
  //   [2] ctw1  - course through water for tack 1 (°)
  //   [3] dmg1  - distance over ground for tack 1 (NM)
  //   [4] ctw2  - course through water for tack 2 (°)
  //   [5] dmg2  - distance from the tack 1 endpoint to the destination (NM)
  //   [6] dt    - sub-time step for tack 1
  public static double[] calcIntermediatePointIfInsideVMGAngle(
      double lat, double lng,          // current position
      double lat2, double lng2,        // destination waypoint
      double speedKnots,
      double wind_dir_deg,
      double bwa_deg,
      double wind_dir_from_ze_route,
      double twa_deg,
      double dist_to_dest_NM,
      double boat_angle_to_waypoint,
      Boat myBoat,
      double time_step_minutes,        // remaining dt for this step
      double sailing_efficiency,
      double sailsPcti,
      boolean is_apply_motor_yaw_speed,
      double motor_yaw_speed_for_tacking,
      boolean is_avoiding_land_crossing,
      double land_angle,
      double lat3,
      boolean is_second_tack,
      double lng3,
      double land_angle3,
      double a0, double b0)
  {
      // Only lat, lng, the destination, the wind directions, twa, the distance, the angle to the
      // waypoint and the time step feed the stored values.
      double[] result = new double[7];

      // Determine current and new tack
      int tack = Wind.calcTack(wind_dir_deg, wind_dir_from_ze_route);


      double ctw1 = Wind.getCourseThroughWater(wind_dir_from_ze_route, boat_angle_to_waypoint, tack);

      // VMG factor to compute the vmg_radius
      double vmg_radius = Math.abs(dist_to_dest_NM / Math.cos(GeoMath.toRadians(boat_angle_to_waypoint))) * time_step_minutes / 60.0;

      // Compute intermediate dmg1 VMG formula
      double dmg1 = 0;

      // The sign of the tangent correction flips at 90 degrees, so angles past the beam add the
      // term instead of subtracting it.
      if (boat_angle_to_waypoint <= 90.0)
      {
      	dmg1 = vmg_radius - dist_to_dest_NM / 2.0 * (Math.tan(GeoMath.toRadians(boat_angle_to_waypoint)) - Math.tan(GeoMath.toRadians(twa_deg))) / Math.cos(GeoMath.toRadians(90.0 - boat_angle_to_waypoint)) * time_step_minutes / 60.0;
      }
      else
      {
      	dmg1 = vmg_radius + dist_to_dest_NM / 2.0 * (Math.tan(GeoMath.toRadians(boat_angle_to_waypoint)) - Math.tan(GeoMath.toRadians(twa_deg))) / Math.cos(GeoMath.toRadians(90.0 - boat_angle_to_waypoint)) * time_step_minutes / 60.0;
      }


      // Adjust dt based on distance travelled
      double dt1 = time_step_minutes * dmg1 / vmg_radius;

      // Tack 1 endpoint
      double[] p1 = GeoMath.destination(lat, lng, ctw1, dmg1);

      double lat1 = p1[0];
      double lng1 = p1[1];

      // Tack 2 parameters
      double ctw2 = Wind.getCourseThroughWater(wind_dir_from_ze_route, boat_angle_to_waypoint, (tack + 1) % 2);

      // Measured from the tack 1 endpoint, so it is the remaining leg after switching tacks.
      double dmg2 = GeoMath.distance(lat1, lng1, lat2, lng2);

      // direct endpoint without tacking (not used in the result)
      double[] p_direct = GeoMath.destination(lat, lng, wind_dir_deg, speedKnots * time_step_minutes / 60.0);

      // Store results
      result[0] = lat1;
      result[1] = lng1;
      result[2] = ctw1;
      result[3] = dmg1;
      result[4] = ctw2;
      result[5] = dmg2;
      result[6] = dt1;

      return result;
  }


  /**
   * Returns an increasing pair {low, high} of course limits in degrees. When land is intercepted,
   * the incoming ctw1 and ctw3 are replaced by a window centred on the bearing to the destination.
   */
  public static double[] calcLimCTW(double lat, double lng, double lat2, double lng2,
      int wind_direction_limiting_value,  // in degrees
      double wind_dir_from_ze_route, double ctw1, double ctw3,
      boolean is_intercepting_land)
  {
      if (is_intercepting_land)
      {
          // Limit the range around the bearing to the destination
          double pre_coast_dir1 = GeoMath.bearing(lat, lng, lat2, lng2);

          // Integer limit halved as a double: a limit of 45 gives ±22.5. Example: bearing 350
          // gives ctw1 327.5 and ctw3 372.5.
          double half_angle = wind_direction_limiting_value / 2.0;
          ctw3 = GeoMath.bearing(lat, lng, lat2, lng2) + half_angle;
          ctw1 = pre_coast_dir1 - half_angle;
      }

      // Handle interval wrapping
      return new double[]{ctw1, ctw3 < ctw1 ? ctw3 + 360.0 : ctw3};
  }

  /**
   * Parses "yyyy.MM.dd HH:mm" as UTC and returns null if parsing fails. An empty string means the
   * current time.
   */
  public static Date initializeStartTime(String start_date_time_str)
    {
      Date start_date_time = null;

    	Calendar c = Calendar.getInstance();
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        SimpleDateFormat timeFormat_ms = new SimpleDateFormat("HH:mm:ss.SSS");
    	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat_ms.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    	// With an empty input the current UTC date and time are stored in the preferences and
    	// used as the start time.
    	if (start_date_time_str.length() == 0)  // if empty we take the system time
    	{
    		String default_date = dateFormat.format(c.getTime());
    	    String default_time = timeFormat.format(c.getTime());

    	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
            SharedPreferences.Editor editor = preferences.edit();
    	    editor.putString("start_date", default_date);
            editor.putString("start_time", default_time);
            editor.putString("start_date_time_utc", default_date + " " + default_time);
            start_date_time_str = default_date + " " + default_time;
            editor.commit();
    	}

    	try {
            start_date_time = dateTimeFormat.parse(start_date_time_str);
          } catch (ParseException e) {
    		  Log.e(logTag, "ParseException: " + e.getMessage(), e);
              logger.error("WeatherRoutingCalcTools initializeStartTime ParseException: " + e.getMessage());
  		}

      return start_date_time;

    }


	/**
	 * Same input rules as initializeStartTime, but returns epoch milliseconds. A parse failure is
	 * logged and the current UTC time is returned instead of null.
	 */
	public static long initializeStartTimeJoda(String start_date_time_str)
	{
		// Preset to now in UTC, which is both the empty-input result and the fallback when parsing
		// throws.
		DateTime start_date_time = new DateTime(DateTimeZone.UTC);

		try
		{
			if (start_date_time_str.length() == 0)  // if empty we take the system time UTC
    		{
    			String default_date = DateTimeFormat.forPattern("yyyy.MM.dd").withZoneUTC().print(start_date_time);
    	    	String default_time = DateTimeFormat.forPattern("HH:mm").withZoneUTC().print(start_date_time);

    	    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
            	SharedPreferences.Editor editor = preferences.edit();
    	    	editor.putString("start_date", default_date);
            	editor.putString("start_time", default_time);
            	editor.putString("start_date_time_utc", default_date + " " + default_time);
            	editor.commit();
    		}
    		else // take the given UTC time
    		{
                // Parsed as UTC, so "2000.01.01 12:00"-style input is not shifted by the device
                // time zone.
                start_date_time = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm").withZoneUTC().parseDateTime(start_date_time_str);
    		}
		}
		catch (Exception e)
		{
			Log.e(logTag,""+e.getMessage());
		}


		return start_date_time.getMillis();
	}



	/**
   * @param point_datetime - the point date time to test
   * @param lat - the latitude
   * @param lng - the longitude
   * @return true if it is at night , false if it is day
   */
	public static boolean isAtNight(Date point_datetime, double lat, double lng)
	{
    	try
			{
				// setTimeZone after setTime keeps the instant and only changes the calendar
				// fields, so the sunrise and sunset day is taken as the UTC date.
				Calendar date = Calendar.getInstance();
				date.setTime(point_datetime);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));

        Location location = new Location(lat, lng);
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, "UTC");
        long sunrise_cal_ms = calculator.getOfficialSunriseCalendarForDate(date).getTimeInMillis();
        long sunset_cal_ms = calculator.getOfficialSunsetCalendarForDate(date).getTimeInMillis();

				// Night means strictly before that day's official sunrise or strictly after its
				// sunset; the exact sunrise or sunset instant counts as day.
				if ((point_datetime.getTime() < sunrise_cal_ms) || (point_datetime.getTime() > sunset_cal_ms)) { return (true); }
				 else {	return (false); }
    	}
			catch (NullPointerException e)
    	{
    		Log.e(logTag, "" + e.getMessage());
            logger.error(logTag + e.getMessage());
    		// Any NullPointerException, for example from a null point_datetime in setTime, is
    		// logged and treated as day.
    		return (false);
    	}
	}


}
