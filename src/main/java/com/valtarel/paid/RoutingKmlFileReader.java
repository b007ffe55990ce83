/*
 * Parses a routing KML file with the DOM parser and builds a Routing from it. getRouting walks
 * every Folder element. A folder whose own ExtendedData has sg:type "route" becomes the Route,
 * built from its Point placemarks. Any other folder sets the routing's name, its parameters from
 * the folder's sg: tags (with defaults for missing or unparsable values) and one WaypointRouting
 * per Point placemark, filled from the named sg: variables. Any exception stops the reading and is
 * logged, and whatever had been built by then is returned.
 */
package com.valtarel.paid;

import android.util.Log;

import com.valtarel.weather_routing.WaypointRouting;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a routing KML file as RoutingKmlFileWriter writes it: the route folder gives the route
 * waypoints, the routing folder its parameters and one WaypointRouting per Point placemark.
 */
public class RoutingKmlFileReader {
	public static final String TAG = "RoutingKmlFileReader";
	public Logger logger = Logger.getLogger(RoutingKmlFileReader.class);

	/**
	 * Returns the routing read from the file, named as the file (the writer names its routing
	 * folder so). A file that cannot be read gives an empty routing.
	 */
	public Routing getRouting(File kmlFile) {
		// Starts named after the file; a routing folder's name replaces it, and if parsing fails
		// before that, this name stays.
		Routing routing = new Routing(kmlFile.getName());
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(kmlFile);
			NodeList folders = doc.getElementsByTagName("Folder");
			for (int f = 0; f < folders.getLength(); f++) {
				Element folder = (Element) folders.item(f);
				String name = childText(folder, "name");
				if ("route".equals(sgText(folder, "sg:type"))) {
					// A trailing .kml is stripped, so "Leg1.kml" becomes "Leg1"; a folder without
					// a name gives an empty route name.
					Route route = new Route(name == null ? "" : name.replaceAll("\\.kml$", ""));
					NodeList placemarks = folder.getElementsByTagName("Placemark");
					for (int i = 0; i < placemarks.getLength(); i++) {
						Element pm = (Element) placemarks.item(i);
						double[] lonLat = coordinates(pm);
						// Placemarks without a Point are skipped but i still advances, so waypoint
						// ids follow placemark positions and can have gaps.
						if (lonLat == null) continue;
						Waypoint wp = new Waypoint(i, childText(pm, "name"));
						wp.setLongitude(lonLat[0]);
						wp.setLatitude(lonLat[1]);
						// the waypoint's kind (a mark's side, on the path or not), as in the route file
						if (lonLat.length > 2) wp.setAltitude(lonLat[2]);
						route.addWaypointKeepName(wp);
					}
					routing.setRoute(route);
				} else {
					// Each non-route folder overwrites the name and parameters again and adds its
					// waypoints to the same list.
					if (name != null) routing.setName(name);
					readParameters(routing, folder);
					readWaypoints(routing, folder);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			logger.error("RoutingKmlFileReader getRouting Exception: " + e.getMessage());
		}
		return routing;
	}

	private void readParameters(Routing routing, Element folder) {
		// Text parameters become an empty string when absent, while numeric and boolean ones take
		// the default given here; a missing isochrone_time_step, for instance, gives 60.
		routing.setPolar(sgText(folder, "sg:polar"));
		routing.setGribFile(sgText(folder, "sg:gribfile"));
		routing.setGribFileSpeedMultiplier(sgInt(folder, "sg:gribfile_speed_multiplier", 100));
		routing.setLowWindEfficiency(sgDouble(folder, "sg:low_wind_efficiency", 100));
		routing.setHighWindEfficiency(sgDouble(folder, "sg:high_wind_efficiency", 100));
		routing.setNightEfficiencyLoss(sgDouble(folder, "sg:night_efficiency_loss", 0));
		routing.setAutoParameters(sgBoolean(folder, "sg:auto_parameters", true));
		routing.setIsochroneTimeStep(sgInt(folder, "sg:isochrone_time_step", 60));
		routing.setOverallSweepAngle(sgInt(folder, "sg:overall_sweep_angle", 180));
		routing.setBearingSectorAngle(sgInt(folder, "sg:bearing_sector_angle", 2));
		routing.setMixedRouting(sgBoolean(folder, "sg:mixed_routing", false));
		routing.setMixedRoutingSpeedLimit(sgDouble(folder, "sg:mixed_routing_speed_limit", 0));
		routing.setMixedRoutingMotoringSpeed(sgDouble(folder, "sg:mixed_routing_motoring_speed", 6));
		routing.setTotDogMotoring(sgDouble(folder, "sg:tot_dog_motoring", 0));
		routing.setWindLimits(sgBoolean(folder, "sg:wind_limits", false));
		routing.setMinWindLimitUp(sgInt(folder, "sg:min_wind_limit_up", 0));
		routing.setMinWindLimitDown(sgInt(folder, "sg:min_wind_limit_down", 0));
		routing.setMaxWindLimitDown(sgInt(folder, "sg:max_wind_limit_down", 60));
		routing.setMaxWindLimitUp(sgInt(folder, "sg:max_wind_limit_up", 60));
		routing.setMinWindAngleLimitUp(sgInt(folder, "sg:min_wind_angle_limit_up", 0));
		routing.setMaxWindAngleLimitDown(sgInt(folder, "sg:max_wind_angle_limit_down", 180));
		routing.setLandAvoidance(sgBoolean(folder, "sg:land_avoidance", true));
		routing.setShorelineShapefileDesc(sgText(folder, "sg:shoreline_shapefile_desc"));
		routing.setGribCurrent(sgBoolean(folder, "sg:grib_current", false));
		routing.setGribCurrentFile(sgText(folder, "sg:grib_current_file"));
		routing.setUseWaves(sgBoolean(folder, "sg:use_waves", false));
		routing.setWavesGribFile(sgText(folder, "sg:grib_waves_file"));
	}

	private void readWaypoints(Routing routing, Element folder) {
		NodeList placemarks = folder.getElementsByTagName("Placemark");
		// id counts only Point placemarks, so these ids run from 0 without gaps.
		int id = 0;
		for (int i = 0; i < placemarks.getLength(); i++) {
			Element pm = (Element) placemarks.item(i);
			double[] lonLat = coordinates(pm);
			if (lonLat == null) continue; // the LineString placemark
			WaypointRouting wp = new WaypointRouting(id++);
			wp.setName(childText(pm, "name"));
			wp.setLongitude(lonLat[0]);
			wp.setLatitude(lonLat[1]);
			String when = childText(pm, "when");
			if (when != null) {
				// The same when text goes to both the timestamp and the time number.
				wp.setTimestamp(when);
				wp.setTimenr(when);
			}
			// "*" matches every descendant element; only sg: elements that carry a name attribute
			// are used, with their trimmed text as the value.
			NodeList vars = pm.getElementsByTagName("*");
			for (int v = 0; v < vars.getLength(); v++) {
				Element var = (Element) vars.item(v);
				if (!var.getTagName().startsWith("sg:") || !var.hasAttribute("name")) continue;
				setVariable(wp, var.getAttribute("name"), var.getTextContent().trim());
			}
			routing.waypoints.add(wp);
			// After the loop this holds the last Point placemark read.
			routing.waypoint = wp;
		}
	}

	private void setVariable(WaypointRouting wp, String name, String value) {
		// These names are not stored as doubles; tack and isxsea are parsed as doubles and
		// truncated, so "1.0" gives 1.
		switch (name) {
			case "sail": wp.setSail_name(value); return;
			case "tack": wp.setTack((int) Double.parseDouble(value)); return;
			case "isxsea": wp.setIsXSea((int) Double.parseDouble(value)); return;
		}
		// Every other name's value is parsed here, so a non-numeric value, even for a name listed
		// nowhere below, throws NumberFormatException and ends the read in getRouting's catch.
		double d = Double.parseDouble(value);
		switch (name) {
			case "cs": wp.setCurrentSpeed(d); break;
			case "cd": wp.setCurrentDirection(d); break;
			case "tws": wp.setTrueWindSpeed(d); break;
			case "twd": wp.setTrueWindDirection(d); break;
			case "htsgw": wp.setHtsgw(d); break;
			case "wvdir": wp.setWvdir(d); break;
			case "wvper": wp.setWvper(d); break;
			case "swdir": wp.setSwdir(d); break;
			case "cog": wp.setCourseOverGround(d); break;
			case "sog": wp.setSpeedOverGround(d); break;
			case "dog": wp.setDistanceOverGround(d); break;
			case "ctw": wp.setCourseThroughWater(d); break;
			case "stw": wp.setSpeedThroughWater(d); break;
			case "swa": wp.setSurfaceWindAngle(d); break;
			case "ismotoring": wp.setIsMotoring(d); break;
			case "dtw": wp.setDistToWaypoint(d); break;
			case "dfwtf": wp.setRemDistToRouteEnd(d); break;
			default: break;
		}
	}

	// lon,lat(,altitude) of the placemark's Point, or null when it has none
	private static double[] coordinates(Element placemark) {
		NodeList points = placemark.getElementsByTagName("Point");
		if (points.getLength() == 0) return null;
		// The text is lon,lat with an optional third value, so "5.1,43.2,-1" gives {5.1, 43.2,
		// -1.0}.
		String[] parts = childText((Element) points.item(0), "coordinates").trim().split(",");
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++) values[i] = Double.parseDouble(parts[i]);
		return values;
	}

	private static String childText(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		// The first matching descendant at any depth, trimmed; null when there is none.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	// a parameter of the folder's own ExtendedData (not one of a placemark)
	private static String sgText(Element folder, String tag) {
		// The first direct ExtendedData child that holds the tag wins; if none holds it, the
		// result is an empty string.
		for (Node n = folder.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals("ExtendedData")) {
				String text = childText((Element) n, tag);
				if (text != null) return text;
			}
		}
		return "";
	}

	private static int sgInt(Element folder, String tag, int def) {
		// Parsed as a double, then truncated, so "2.7" gives 2.
		return (int) sgDouble(folder, tag, def);
	}

	private static double sgDouble(Element folder, String tag, double def) {
		try {
			return Double.parseDouble(sgText(folder, tag));
		} catch (NumberFormatException e) {
			// An empty or non-numeric text gives the default.
			return def;
		}
	}

	private static boolean sgBoolean(Element folder, String tag, boolean def) {
		String text = sgText(folder, tag);
		// Only an empty text takes the default; any text other than "true" (case ignored) gives
		// false.
		return text.isEmpty() ? def : Boolean.parseBoolean(text);
	}
}
