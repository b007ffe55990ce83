/*
 * Writes a planned route and a computed weather routing into one KML file. writeKmlRouteFile
 * stores both inputs in the static fields, opens the file and calls the section writers in a fixed
 * order. It writes the kml root and Document header, then a route Folder with one Placemark per
 * waypoint, then a routing Folder. The routing Folder holds the settings read from the default
 * shared preferences, one Placemark per routing point with its weather and boat values, and a
 * LineString of the whole track, followed by the closing tags. Each writer emits only a fragment
 * of markup, so that call order is what keeps the tags balanced.
 */
package com.valtarel.paid;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtarel.weather_routing.WaypointRouting;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class RoutingKmlFileWriter {

    /**
     * Set by writeKmlRouteFile on every call and kept afterwards. writeRoutingParameters reads
     * currentRouting, so it must run after that assignment; before any call the field is still
     * null and getMotoringLength would throw.
     */
    public static Route currentRoute;
    public static Routing currentRouting;

    // Escapes user-supplied text so it cannot break the KML markup
    private static String escapeXml(Object value) {
        // The ampersand must be replaced first. Otherwise the ampersand inside "&lt;" would be
        // escaped again, turning "<" into "&amp;lt;". A null value becomes the text "null". Quotes
        // are left as they are, so this is only for element text, not attribute values.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Opens the Document element without closing it; the matching </Document> comes from
     * writeFooter. The name gets a ".kml" suffix, so a routing named "Trip" is written as
     * "Trip.kml".
     */
    public static void writeHeader(FileWriter routingKmlFileWriter, String fileName) throws IOException {
        routingKmlFileWriter.write("<Document>\n");
        routingKmlFileWriter.write("\t<name>" + escapeXml(fileName) + ".kml</name>\n");
        routingKmlFileWriter.write("\t<description>Powered by SeaPlot (http://www.seaplot.example)</description>\n");
        routingKmlFileWriter.write("\t<ExtendedData xmlns:prefix=\"sg\">\n");
        routingKmlFileWriter.write("\t\t<sg:version>1.0</sg:version>\n");
        routingKmlFileWriter.write("\t</ExtendedData>\n");
    }

    /**
     * Each setting comes from the default shared preferences, with the fallback shown used when
     * the key is missing; an unset isochrone_time_step, for example, is written as "60".
     * Preference strings are copied as stored. Only tot_dog_motoring comes from the routing object
     * itself, through currentRouting.
     */
    public static void writeRoutingParameters(FileWriter routingKmlFileWriter) throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

        routingKmlFileWriter.write("\t\t<ExtendedData xmlns:prefix=\"sg\">\n");
        routingKmlFileWriter.write("\t\t<sg:type>routing</sg:type>\n");
        routingKmlFileWriter.write("\t\t<sg:polar>" + prefs.getString("polar","") + "</sg:polar>\n");
        String appBasePath = SailGribApp.getAppBasePath().getAbsolutePath();
        // Removes the absolute app base path from the stored GRIB path, so with base "/data/app"
        // the value "/data/app/gribs/x.grb" is written as "/gribs/x.grb". The replace acts on
        // every occurrence; a path outside the base is written whole.
        routingKmlFileWriter.write("\t\t<sg:gribfile>" + prefs.getString("wind_gribfile_name","").replace(appBasePath,"") + "</sg:gribfile>\n");
        routingKmlFileWriter.write("\t\t<sg:gribfile_speed_multiplier>" + prefs.getString("grib_wind_speed_multiplier","100") + "</sg:gribfile_speed_multiplier>\n");
        routingKmlFileWriter.write("\t\t<sg:low_wind_efficiency>" + prefs.getString("low_wind_efficiency", "100") + "</sg:low_wind_efficiency>\n");
        routingKmlFileWriter.write("\t\t<sg:high_wind_efficiency>" + prefs.getString("high_wind_efficiency", "100") + "</sg:high_wind_efficiency>\n");
        routingKmlFileWriter.write("\t\t<sg:night_efficiency_loss>" + prefs.getString("night_efficiency_loss", "0") + "</sg:night_efficiency_loss>\n");
        // Boolean preferences are written as the literal text "true" or "false".
        routingKmlFileWriter.write("\t\t<sg:auto_parameters>" + String.valueOf(prefs.getBoolean("auto_parameters", true)) + "</sg:auto_parameters>\n");
        routingKmlFileWriter.write("\t\t<sg:isochrone_time_step>" + prefs.getString("isochrone_time_step", "60") + "</sg:isochrone_time_step>\n");
        routingKmlFileWriter.write("\t\t<sg:overall_sweep_angle>" + prefs.getString("overall_sweep_angle", "180") + "</sg:overall_sweep_angle>\n");
        routingKmlFileWriter.write("\t\t<sg:bearing_sector_angle>" + prefs.getString("bearing_sector_angle", "2") + "</sg:bearing_sector_angle>\n");

        routingKmlFileWriter.write("\t\t<sg:mixed_routing>" + String.valueOf(prefs.getBoolean("mixed_routing", false)) + "</sg:mixed_routing>\n");
        routingKmlFileWriter.write("\t\t<sg:mixed_routing_speed_limit>" + prefs.getString("mixed_routing_speed_limit", "0") + "</sg:mixed_routing_speed_limit>\n");
        routingKmlFileWriter.write("\t\t<sg:mixed_routing_motoring_speed>" + prefs.getString("mixed_routing_motoring_speed","6") + "</sg:mixed_routing_motoring_speed>\n");
        // Locale.US keeps a decimal point whatever the device locale, and "%.5f" rounds to five
        // places, so 12.3456789 becomes "12.34568".
        routingKmlFileWriter.write("\t\t<sg:tot_dog_motoring>" + String.format(Locale.US,"%.5f",currentRouting.getMotoringLength()) + "</sg:tot_dog_motoring>\n");

        routingKmlFileWriter.write("\t\t<sg:wind_limits>" + String.valueOf(prefs.getBoolean("wind_limits", false)) + "</sg:wind_limits>\n");
        routingKmlFileWriter.write("\t\t<sg:min_wind_limit_up>" + prefs.getString("min_wind_limit_up", "0") + "</sg:min_wind_limit_up>\n");
        routingKmlFileWriter.write("\t\t<sg:min_wind_limit_down>" + prefs.getString("min_wind_limit_down", "0") + "</sg:min_wind_limit_down>\n");
        routingKmlFileWriter.write("\t\t<sg:max_wind_limit_down>" + prefs.getString("max_wind_limit_down", "60") + "</sg:max_wind_limit_down>\n");
        routingKmlFileWriter.write("\t\t<sg:max_wind_limit_up>" + prefs.getString("max_wind_limit_up", "60") + "</sg:max_wind_limit_up>\n");
        routingKmlFileWriter.write("\t\t<sg:min_wind_angle_limit_up>" + prefs.getString("min_wind_angle_limit_up", "0") + "</sg:min_wind_angle_limit_up>\n");
        routingKmlFileWriter.write("\t\t<sg:max_wind_angle_limit_down>" + prefs.getString("max_wind_angle_limit_down", "180") + "</sg:max_wind_angle_limit_down>\n");
        routingKmlFileWriter.write("\t\t<sg:land_avoidance>" + String.valueOf(prefs.getBoolean("land_avoidance", true)) + "</sg:land_avoidance>\n");
        routingKmlFileWriter.write("\t\t<sg:shoreline_shapefile_desc>" + prefs.getString("shoreline_shapefile_desc", "") + "</sg:shoreline_shapefile_desc>\n");

        routingKmlFileWriter.write("\t\t<sg:grib_current>" + String.valueOf(prefs.getBoolean("grib_current", true)) + "</sg:grib_current>\n");
        // Builds an absolute path from the external storage root, the GRIB directory preference
        // (default "Download") and the file name, for example "<root>/Download/cur.grb". With no
        // file name stored, the path ends in a slash.
        String gribCurrentFileName = SailGribApp.getExternalStoragePath() + "/" + prefs.getString("my_grib_directory", "Download") + "/" + prefs.getString("grib_current_file", "");
        routingKmlFileWriter.write("\t\t<sg:grib_current_file>" + gribCurrentFileName + "</sg:grib_current_file>\n");

        routingKmlFileWriter.write("\t\t<sg:use_waves>" + String.valueOf(prefs.getBoolean("use_waves", false)) + "</sg:use_waves>\n");
        // Uses the same directory preference as the current file above, so both GRIB files are
        // expected in one directory.
        String gribWavesFileName = SailGribApp.getExternalStoragePath() + "/" + prefs.getString("my_grib_directory", "Download") + "/" + prefs.getString("grib_waves_file", "");
        routingKmlFileWriter.write("\t\t<sg:grib_waves_file>" + gribWavesFileName + "</sg:grib_waves_file>\n");
        routingKmlFileWriter.write("\t\t</ExtendedData>\n");
    }

    /**
     * Leaves the routing Folder open; writeRoutingParameters, writeRoutingWaypoints and
     * writeRouting add to it, and writeFooter closes it.
     */
    public static void writeRoutingHeader(FileWriter routingKmlFileWriter, String fileName) throws IOException {
        routingKmlFileWriter.write("\t<!-- ROUTING -->\n");
        routingKmlFileWriter.write("\t<Folder>\n");
        routingKmlFileWriter.write("\t\t<name>" + escapeXml(fileName) + ".kml</name>\n");
        routingKmlFileWriter.write("\t\t<description></description>\n");
    }


    /**
     * The sg:type value "route" marks this Folder apart from the routing Folder, whose parameters
     * carry sg:type "routing".
     */
    public static void writeRouteHeader(FileWriter routingKmlFileWriter, String fileName) throws IOException {
        routingKmlFileWriter.write("\t<!-- ROUTE -->\n");
        routingKmlFileWriter.write("\t<Folder>\n");
        routingKmlFileWriter.write("\t\t<name>" + escapeXml(fileName) + ".kml</name>\n");
        routingKmlFileWriter.write("\t\t<description></description>\n");
        routingKmlFileWriter.write("\t\t<ExtendedData xmlns:prefix=\"sg\">\n");
        routingKmlFileWriter.write("\t\t<sg:type>route</sg:type>\n");
        routingKmlFileWriter.write("\t\t</ExtendedData>\n");
    }

    /**
     * Also closes the Folder opened by writeRouteHeader, so it must directly follow that call. An
     * empty list still gives a balanced, empty Folder.
     */
    public static void writeRouteWaypoints(FileWriter routingKmlFileWriter, List<Waypoint> waypoints) throws IOException {

        for (int i=0 ; i<waypoints.size() ; i++) {
            Waypoint wp = waypoints.get(i);
            routingKmlFileWriter.write("\t\t<Placemark>\n");
            routingKmlFileWriter.write("\t\t\t<name>" + escapeXml(wp.getName()) + "</name>\n");
            routingKmlFileWriter.write("\t\t\t<Point>\n");
            // KML orders each tuple longitude, latitude, altitude. Locale.US keeps a decimal point
            // so the commas only separate values: lon -5.25 and lat 43.1 become
            // "-5.25000,43.10000," followed by the altitude.
            routingKmlFileWriter.write("\t\t\t\t<coordinates>" + String.format(Locale.US,"%.5f",wp.getLongitude()) + "," + String.format(Locale.US,"%.5f",wp.getLatitude()) + "," + wp.getAltitude() + "</coordinates>\n");
            routingKmlFileWriter.write("\t\t\t</Point>\n");
            routingKmlFileWriter.write("\t\t</Placemark>\n");
        }

        routingKmlFileWriter.write("\t</Folder>\n");
    }

    /**
     * Unlike writeRouteWaypoints this leaves the Folder open, because writeRouting still has to
     * add the track line inside the same routing Folder.
     */
    public static void writeRoutingWaypoints(FileWriter routingKmlFileWriter, List<WaypointRouting> waypoints) throws IOException {

        for (int i=0 ; i<waypoints.size() ; i++) {
            WaypointRouting wp = waypoints.get(i);
            routingKmlFileWriter.write("\t\t<Placemark>\n");
            routingKmlFileWriter.write("\t\t\t<name>" + escapeXml(wp.getName()) + "</name>\n");
            routingKmlFileWriter.write("\t\t\t<Point>\n");
            // Only longitude and latitude are written here; routing points get no altitude.
            routingKmlFileWriter.write("\t\t\t\t<coordinates>" + String.format(Locale.US,"%.5f",wp.getLongitude()) + "," + String.format(Locale.US,"%.5f",wp.getLatitude()) + "</coordinates>\n");
            routingKmlFileWriter.write("\t\t\t</Point>\n");
            routingKmlFileWriter.write("\t\t\t<TimeStamp>\n");
            // The timestamp is inserted as the getter returns it, with no formatting or escaping.
            routingKmlFileWriter.write("\t\t\t\t<when>" + wp.getTimestamp() + "</when>\n");
            routingKmlFileWriter.write("\t\t\t</TimeStamp>\n");
            routingKmlFileWriter.write("\t\t\t<ExtendedData xmlns:prefix=\"sg\">\n");
            // Current, wind and boat values are rounded to three decimals with a decimal point, so
            // 7.12345 is written as "7.123".
            routingKmlFileWriter.write("\t\t\t\t<sg:WeatherVariable model=\"myocean\" name=\"cs\">" + String.format(Locale.US,"%.3f",wp.getCurrentSpeed()) + "</sg:WeatherVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:WeatherVariable model=\"myocean\" name=\"cd\">" + String.format(Locale.US,"%.3f",wp.getCurrentDirection()) + "</sg:WeatherVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:WeatherVariable model=\"gfs\" name=\"tws\">" + String.format(Locale.US,"%.3f",wp.getTrueWindSpeed()) + "</sg:WeatherVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:WeatherVariable model=\"gfs\" name=\"twd\">" + String.format(Locale.US,"%.3f",wp.getTrueWindDirection()) + "</sg:WeatherVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:SeaStateVariable name=\"htsgw\">" + wp.getHtsgw() + "</sg:SeaStateVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:SeaStateVariable name=\"wvdir\">" + wp.getWvdir()+ "</sg:SeaStateVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:SeaStateVariable name=\"wvper\">" + wp.getWvper() + "</sg:SeaStateVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:SeaStateVariable name=\"swdir\">" + wp.getSwdir()+ "</sg:SeaStateVariable>\n");
            // The int cast drops any fractional part, so 1.0 is written as "1" and 0.9 as "0".
            routingKmlFileWriter.write("\t\t\t\t<sg:SeaStateVariable name=\"isxsea\">" + (int) wp.getIsXSea() + "</sg:SeaStateVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:BoatVariable name=\"cog\">"+ String.format(Locale.US,"%.3f", wp.getCourseOverGround())+"</sg:BoatVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:BoatVariable name=\"sog\">"+ String.format(Locale.US,"%.3f", wp.getSpeedOverGround())+"</sg:BoatVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:BoatVariable name=\"dog\">"+ String.format(Locale.US,"%.3f", wp.getDistanceOverGround())+"</sg:BoatVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:BoatVariable name=\"ctw\">"+ String.format(Locale.US,"%.3f", wp.getCourseThroughWater())+"</sg:BoatVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:BoatVariable name=\"stw\">"+ String.format(Locale.US,"%.3f", wp.getSpeedThroughWater())+"</sg:BoatVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:BoatVariable name=\"swa\">"+ String.format(Locale.US,"%.3f", wp.getSurfaceWindAngle())+"</sg:BoatVariable>\n");
            // Written with one decimal, so a motoring flag of 1 appears as "1.0".
            routingKmlFileWriter.write("\t\t\t\t<sg:BoatVariable name=\"ismotoring\">"+ String.format(Locale.US,"%.1f", wp.getIsMotoring())+"</sg:BoatVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:BoatVariable name=\"dtw\">"+ String.format(Locale.US,"%.3f", wp.getDistToWaypoint())+"</sg:BoatVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:BoatVariable name=\"dfwtf\">"+ String.format(Locale.US,"%.3f", wp.getRemDistToRouteEnd())+"</sg:BoatVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:BoatVariable name=\"sail\">"+ wp.getSail_name()+"</sg:BoatVariable>\n");
            routingKmlFileWriter.write("\t\t\t\t<sg:BoatVariable name=\"tack\">"+ wp.getTack()+"</sg:BoatVariable>\n");
            routingKmlFileWriter.write("\t\t\t</ExtendedData>\n");
            routingKmlFileWriter.write("\t\t</Placemark>\n");
        }
    }

    public static void writeRouteFooter(FileWriter routingKmlFileWriter) throws IOException {
        routingKmlFileWriter.write("\t</Folder>\n");
    }

    /**
     * Draws the whole routing as one LineString through the routing points in list order, one
     * coordinate pair per line. tessellate 1 asks viewers to make the line follow the ground.
     */
    public static void writeRouting(FileWriter routingKmlFileWriter, List<WaypointRouting> waypoints) throws IOException {
        routingKmlFileWriter.write("\t\t<Placemark>\n");
        routingKmlFileWriter.write("\t\t\t<name>Route</name>\n");
        routingKmlFileWriter.write("\t\t\t<Description>SeaPlotRoute</Description>\n");
        routingKmlFileWriter.write("\t\t\t<LineString>\n");
        routingKmlFileWriter.write("\t\t\t\t<tessellate>1</tessellate>\n");
        routingKmlFileWriter.write("\t\t\t\t<coordinates>\n");

        for (int i=0 ; i<waypoints.size() ; i++) {
            WaypointRouting wp = waypoints.get(i);

            // Concatenated directly, so values appear in Java's default string form rather than
            // rounded to five decimals.
            routingKmlFileWriter.write("\t\t\t\t" + wp.getLongitude() + "," + wp.getLatitude() + "\n");

        }
        routingKmlFileWriter.write("\t\t\t\t</coordinates>\n");
        routingKmlFileWriter.write("\t\t\t</LineString>\n");
        routingKmlFileWriter.write("\t\t</Placemark>\n");
    }

    /**
     * Closes, in this order, the routing Folder from writeRoutingHeader, the Document from
     * writeHeader and the kml root written in writeKmlRouteFile.
     */
    public static void writeFooter(FileWriter routingKmlFileWriter) throws IOException {
        routingKmlFileWriter.write("\t</Folder>\n");
        routingKmlFileWriter.write("</Document>\n");
        routingKmlFileWriter.write("</kml>\n");
    }

    /**
     * Stores the inputs in the static fields first, since writeRoutingParameters reads
     * currentRouting during the write. Any existing file at routingKmlFileOut is overwritten.
     */
    public static void writeKmlRouteFile(Route route, Routing routing, File routingKmlFileOut) throws IOException {
        currentRoute = route;
        currentRouting = routing;

        String routeName = currentRoute.getName();
        List<Waypoint> routeWaypoints = currentRoute.getWaypoints();

        String routingName = currentRouting.getName();
        List<WaypointRouting> routingWaypoints = currentRouting.getWaypoints();



        // Created before the try, so if opening the file fails there is nothing to close and the
        // IOException goes straight to the caller.
        FileWriter routingKmlFileWriter = new FileWriter(routingKmlFileOut);

        try {
            routingKmlFileWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            routingKmlFileWriter.write("<kml xmlns:sg=\"http://www.seaplot.example\" xmlns=\"http://www.opengis.net/kml/2.2\">\n");
            writeHeader(routingKmlFileWriter, routingName);
            writeRouteHeader(routingKmlFileWriter, routeName);
            writeRouteWaypoints(routingKmlFileWriter, routeWaypoints);
            writeRoutingHeader(routingKmlFileWriter, routingName);
            writeRoutingParameters(routingKmlFileWriter);
            writeRoutingWaypoints(routingKmlFileWriter, routingWaypoints);
            writeRouting(routingKmlFileWriter, routingWaypoints);
            writeFooter(routingKmlFileWriter);
        } finally {
            // Runs even when a write throws, so the writer is released and whatever was written so
            // far stays in the file as a partial document.
            routingKmlFileWriter.close();
        }
    }
}
