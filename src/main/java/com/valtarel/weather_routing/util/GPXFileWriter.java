/*
 * Writes routes as GPX XML files, either from a plain list of waypoints or from the best route of
 * a routing run's last isochrone. Each file method first writes the XML declaration. It then
 * writes a gpx root tag for GPX 1.0, or for GPX 1.1 when preference "gpx_version_11" is true. Next
 * comes one rte element from writeRoutePoints or writeRoutingPoints, and finally the closing root
 * tag. The writer is closed in a finally block and IOExceptions reach the caller. Routing point
 * names join a running counter with a UTC time from the shared timestampFormat.
 */
package com.valtarel.weather_routing.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.Waypoint;
import com.valtarel.weather_routing.RoutingPoint;
import com.valtarel.weather_routing.RoutingRun;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GPXFileWriter {

	/**
	 * The time zone is set to UTC in the static block, so names such as "3_yyyyMMdd_HH:mmZ" do not
	 * depend on the device zone.
	 */
	public static final SimpleDateFormat	timestampFormat	= new SimpleDateFormat("yyyyMMdd_HH:mm'Z'");	// formatter for the time in
																					// gpx waypoint names
	static {
		timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static void writeGpxRouteFile(String trackname, List<Waypoint> waypoints, File outFile) throws IOException{

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

		// Missing parent folders are created first. The result of mkdirs is not checked, so a
		// folder that cannot be made shows up as the FileWriter's IOException.
		outFile.getParentFile().mkdirs();
		FileWriter ecritureGpx = new FileWriter(outFile);
		try {
		ecritureGpx.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");

		// Only an explicit true selects 1.1; a missing preference gives 1.0.
		if ( sharedPreferences.getBoolean("gpx_version_11", false) == false ) {
			ecritureGpx.write("<gpx\n"
					+ "\tversion=\"1.0\"\n"
					+ "\tcreator=\"SailGrib\"\n"
					+ "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
					+ "\txmlns=\"http://www.topografix.com/GPX/1/0\"\n" + "\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 " + "http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
		} else {
			ecritureGpx.write("<gpx\n"
					+ "\tversion=\"1.1\"\n"
					+ "\tcreator=\"SailGrib\"\n"
					+ "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
					+ "\txmlns=\"http://www.topografix.com/GPX/1/1\"\n" + "\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 " + "http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
		}

		writeRoutePoints(trackname, waypoints, ecritureGpx);

		ecritureGpx.write("</gpx>");
		} finally {
		ecritureGpx.close();
		}
	}

	/**
	 * Writes the best route of the last isochrone to a gpx file.
	 * Waypoint names combine a counter and the time the leg starts.
	 */
	public static void writeGpxRoutingFile(String trackname, RoutingRun run, File outFile) throws IOException{

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

		FileWriter ecritureGpx = new FileWriter(outFile);
		try {
		ecritureGpx.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
		if ( sharedPreferences.getBoolean("gpx_version_11", false) == false ) {
			ecritureGpx.write("<gpx\n"
					+ "\tversion=\"1.0\"\n"
					+ "\tcreator=\"SailGrib\"\n"
					+ "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
					+ "\txmlns=\"http://www.topografix.com/GPX/1/0\"\n" + "\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 " + "http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
		} else {
			ecritureGpx.write("<gpx\n"
					+ "\tversion=\"1.1\"\n"
					+ "\tcreator=\"SailGrib\"\n"
					+ "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
					+ "\txmlns=\"http://www.topografix.com/GPX/1/1\"\n" + "\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 " + "http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
		}

		// The root element holds a single rte for the whole run.
		writeRoutingPoints(trackname, ecritureGpx, run);

		ecritureGpx.write("</gpx>");
		} finally {
		ecritureGpx.close();
		}
	}

	/**
	 * Writes the route points
	 */
	public static void writeRoutePoints(String filename, List<Waypoint> waypoints, FileWriter writer) throws IOException{

		writer.write("\t<rte>\n");
		// String.valueOf turns a null name into the text "null". htmlEncode escapes characters
		// such as < and & so they cannot break the XML.
		writer.write("\t\t<name>" + TextUtils.htmlEncode(String.valueOf(filename)) + "</name>\n");

		// An empty list still produces an rte element holding just its name.
		if (waypoints.size() > 0) {

			for (int i = 0; i < waypoints.size(); i++) {
				double lat = waypoints.get(i).getLatitude();
				double lng = waypoints.get(i).getLongitude();

				// write this point to file
				writer.write("\t\t<rtept lat=\"" + lat + "\" lon=\"" + lng + "\">\n");
				// Elevation is written as 0.0 for every point.
				writer.write("\t\t\t<ele>0.0</ele>\n");
				writer.write("\t\t\t<name>" + TextUtils.htmlEncode(String.valueOf(waypoints.get(i).getName())) + "</name>\n");
				writer.write("\t\t</rtept>\n");
			}

		}

		writer.write("\t</rte>\n");

	}

	public static void writeRoutingPoints(String filename, FileWriter writer, RoutingRun run) throws IOException{

		int counter = 1;
		// The run must hold at least one isochrone. With none, the index is -1 and get throws.
		int currentIsochroneIndex = run.getIsochrones().size() - 1;

		ArrayList<RoutingPoint> routePoints = run.getIsochrones().get(currentIsochroneIndex).getBestRoutePoints();

		RoutingPoint currentRoutingPoint;

		writer.write("\t<rte>\n");
		writer.write("\t\t<name>" + TextUtils.htmlEncode(String.valueOf(filename)) + "</name>\n");

		if (routePoints.size() > 0) {

			// Starts at index 1, so point 0 gets no rtept of its own. Each later point writes its
			// lat1/lng1 start position.
			for (int i = 1; i < routePoints.size(); i++) {
				currentRoutingPoint = routePoints.get(i);
				// A lat3/lng3 of zero marks a leg without an intermediate waypoint.
				if (currentRoutingPoint.getLat3() == 0.0 && currentRoutingPoint.getLng3() == 0) {

					// The leg start is loop_timenr minus the leg duration. Distance divided by
					// speed is taken as hours and times 3,600,000 gives milliseconds. The 0.00001
					// keeps a zero speed from dividing by zero. Example: distance 6 at speed 4 is
					// 1.5 h, so the start is 5,400,000 ms before loop_timenr.
					long startTime = (long) (currentRoutingPoint.getLoop_timenr() - ((currentRoutingPoint.getDistance_over_ground() / (currentRoutingPoint
							.getSpeed_over_ground() + 0.00001)) * 3600 * 1000));
					// write this point to file
					writer.write("\t\t<rtept lat=\"" + currentRoutingPoint.getLat1() + "\" lon=\"" + currentRoutingPoint.getLng1() + "\">\n");
					writer.write("\t\t\t<ele>0.0</ele>\n");
					writer.write("\t\t\t<name>" + Integer.toString(counter) + "_" + timestampFormat.format(new Date(startTime)) + "</name>\n");

					writer.write("\t\t</rtept>\n");

					counter ++;
				} else {

					// intermediate waypoint
					long iwpStartTime = (long) (currentRoutingPoint.getLoop_timenr()
							- ((currentRoutingPoint.getDistance_over_ground() / (currentRoutingPoint.getSpeed_over_ground() + 0.00001)) * 3600 * 1000 + (currentRoutingPoint
									.getDistance_over_ground3() / (currentRoutingPoint.getSpeed_over_ground3() + 0.00001)) * 3600 * 1000));
					// write this point to file
					writer.write("\t\t<rtept lat=\"" + currentRoutingPoint.getLat1() + "\" lon=\"" + currentRoutingPoint.getLng1() + "\">\n");
					writer.write("\t\t\t<ele>0.0</ele>\n");
					writer.write("\t\t\t<name>" + Integer.toString(counter) + "_" + timestampFormat.format(new Date(iwpStartTime)) + "</name>\n");

					writer.write("\t\t</rtept>\n");

					// second waypoint
					long startTime = (long) (currentRoutingPoint.getLoop_timenr() - ((currentRoutingPoint.getDistance_over_ground() / (currentRoutingPoint
							.getSpeed_over_ground() + 0.00001)) * 3600 * 1000));

					// write this point to file
					writer.write("\t\t<rtept lat=\"" + currentRoutingPoint.getLat3() + "\" lon=\"" + currentRoutingPoint.getLng3() + "\">\n");
					writer.write("\t\t\t<ele>0.0</ele>\n");
					writer.write("\t\t\t<name>" + Integer.toString(counter + 1) + "_" + timestampFormat.format(new Date(startTime)) + "</name>\n");

					writer.write("\t\t</rtept>\n");
					// Two rtept elements were written, so the counter advances by two.
					counter ++;
					counter ++;
				}
			}

			// final point

			currentRoutingPoint = routePoints.get(routePoints.size() - 1);

			long finishTime = currentRoutingPoint.getLoop_timenr();

			writer.write("\t\t<rtept lat=\"" + currentRoutingPoint.getLat2() + "\" lon=\"" + currentRoutingPoint.getLng2() + "\">\n");
			writer.write("\t\t\t<ele>0.0</ele>\n");
			writer.write("\t\t\t<name>" + Integer.toString(counter) + "_" + timestampFormat.format(new Date(finishTime)) + "</name>\n");

			writer.write("\t\t</rtept>\n");

		}

		writer.write("\t</rte>\n");

	}

}
