package com.valtarel.paid;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtarel.weather_routing.WaypointRouting;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Classe qui gère l'écriture d'un fichier KML contenant une route et l'itinéraire associé.
 */
public class TrackKmlFileWriter {
    public static Route currentRoute;
    public static Routing currentRouting;

    /**
     * Ecriture du pied de page d'un fichier KML
     * @param writer       FileWriter nécessaire pour les écritures dans le fichier
     * @throws IOException ecrture impossible
     */
    public static void writeFooter(FileWriter writer) throws IOException {
        // This closes the last open Folder, then Document and the kml root that writeKmlRouteFile
        // opened.
        writer.write("\t</Folder>\n");
        writer.write("</Document>\n");
        writer.write("</kml>\n");
    }

    /**
     * Ecriture de l'en-tête d'un fichier KML
     * @param writer       FileWriter nécessaire pour les écritures dans le fichier
     * @throws IOException ecrture impossible
     */
    public static void writeHeader(FileWriter writer, String filename) throws IOException {
        // Only Document is opened here. The XML declaration and kml root must already have been
        // written by the caller.
        writer.write("<Document>\n");
        writer.write("\t<name>" + escapeXml(filename) + ".kml</name>\n");
        writer.write("\t<description>Powered by MarineRouter (http://www.marine-router.example)</description>\n");

        writer.write("\t<ExtendedData xmlns:prefix=\"sg\">\n");
        writer.write("\t\t<sg:version>1.0</sg:version>\n");
        writer.write("\t</ExtendedData>\n");
    }

    /**
     * Fonction d'écriture d'un fichier KML de la route en entrée et de l'itinéraire en entrée
     * @param route: route cible
     * @param routing: itinéraire associé à la route cible
     * @param file : fichier à modifier (ATTENTION: le fichier est écrasé)
     * @throws IOException : écriture impossible
     */
    public static void writeKmlRouteFile(Route route, Routing routing, File file) throws IOException {
        // These fields must be set before writeRoutingParameters runs, because it reads
        // currentRouting rather than taking the routing as an argument. They keep the last route
        // and routing passed in.
        TrackKmlFileWriter.currentRoute = route;
        TrackKmlFileWriter.currentRouting = routing;
        String route_name = currentRoute.getName();
        List<Waypoint> waypoints_route = currentRoute.getWaypoints();
        String routing_name = currentRouting.getName();
        List<WaypointRouting> waypoints_routing = currentRouting.getWaypoints();
        // FileWriter opens the file without append, so any previous content is replaced.
        FileWriter writer = new FileWriter(file);
        try {
        // The XML declaration must be the first thing in the file. The kml root opened here is
        // closed only by writeFooter.
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        writer.write("<kml xmlns:sg=\"http://www.marine-router.example\" xmlns=\"http://www.opengis.net/kml/2.2\">\n");
        writeHeader(writer,routing_name);

        //Partie route
        writeRouteHeader(writer,route_name);
        // writeRouteWaypoints already closes the route Folder, so writeRouteFooter is not called
        // here. Calling it as well would close a Folder twice.
        writeRouteWaypoints(writer,waypoints_route);

        //Partie routing
        writeRoutingHeader(writer,routing_name);
        // Routing ExtendedData is written before the Placemarks, so it follows the header's name
        // and description as KML element order requires.
        writeRoutingParameters(writer);
        writeRoutingWaypoints(writer,waypoints_routing);
        writeRouting(writer,waypoints_routing);

        // The Folder closed by writeFooter is the routing folder opened by writeRoutingHeader.
        writeFooter(writer);

        } finally {
            writer.close();
        }
    }

    /**
     * Ecriture du pied de page de la route
     * @param fileWriter : FileWriter nécessaire pour les écritures dans le fichier
     * @throws IOException : écriture impossible
     */
    public static void writeRouteFooter(FileWriter fileWriter) throws IOException {
        // This closes the Folder opened by writeRouteHeader. writeRouteWaypoints writes the same
        // closing tag itself, so use only one of the two.
        fileWriter.write("\t</Folder>\n");
    }


    /**
     * Ecriture de l'entete de route
     * @param fileWriter : FileWriter nécessaire pour les écritures dans le fichier
     * @throws IOException : écriture impossible
     */
    public static void writeRouteHeader(FileWriter fileWriter, String route_name) throws IOException {
        fileWriter.write("\t<!-- ROUTE -->\n");
        fileWriter.write("\t<Folder>\n");
        fileWriter.write("\t\t<name>" + escapeXml(route_name) + ".kml</name>\n");
        fileWriter.write("\t\t<description></description>\n");
        fileWriter.write("\t\t<ExtendedData xmlns:prefix=\"sg\">\n");
        fileWriter.write("\t\t<sg:type>route</sg:type>\n");
        fileWriter.write("\t\t</ExtendedData>\n");
    }

    /**
     * Ecriture des waypoints de la route
     * @param fileWriter : FileWriter nécessaire pour les écritures dans le fichier
     * @param waypoints_route : liste des waypoints de route
     * @throws IOException : écriture impossible
     */
    public static void writeRouteWaypoints(FileWriter fileWriter, List<Waypoint> waypoints_route) throws IOException {
        // An empty list still produces a valid empty route folder, because the closing tag below
        // is always written.
        for (int i = 0; i < waypoints_route.size(); i++) {
            Waypoint waypoint = waypoints_route.get(i);

            fileWriter.write("\t\t<Placemark>\n");
            fileWriter.write("\t\t\t<name>" + escapeXml(waypoint.getName()) + "</name>\n");
            fileWriter.write("\t\t\t<Point>\n");
            // KML orders coordinates as longitude,latitude. Locale.US keeps a dot as the decimal
            // mark. For example, 2.35 stays "2.35000", whereas a comma locale would give "2,35000"
            // and clash with the separator.
            fileWriter.write("\t\t\t\t<coordinates>" + String.format(Locale.US, "%.5f", waypoint.getLongitude()) + "," + String.format(Locale.US, "%.5f", waypoint.getLatitude()) + "</coordinates>\n");
            fileWriter.write("\t\t\t</Point>\n");
            fileWriter.write("\t\t</Placemark>\n");
        }

        fileWriter.write("\t</Folder>\n");
    }

    /**
     * Ecriture du trajet dans le fichier KML
     * @param fileWriter : FileWriter nécessaire pour les écritures dans le fichier
     * @param waypoints_routing : liste des waypoints de l'itinéraire
     * @throws IOException : écriture impossible
     */
    public static void writeRouting(FileWriter fileWriter, List<WaypointRouting> waypoints_routing) throws IOException {
        fileWriter.write("\t\t<Placemark>\n");
        fileWriter.write("\t\t\t<name>Route</name>\n");
        fileWriter.write("\t\t\t<Description>MarineRouterRoute</Description>\n");
        fileWriter.write("\t\t\t<LineString>\n");
        // tessellate=1 drapes the line on the globe surface instead of drawing it straight through
        // space.
        fileWriter.write("\t\t\t\t<tessellate>1</tessellate>\n");
        fileWriter.write("\t\t\t\t<coordinates>\n");

        // One "lon,lat" tuple per line, in list order, so the line follows the routing sequence.
        // An empty list gives a LineString with no coordinates.
        for (int i = 0; i < waypoints_routing.size(); i++) {
            WaypointRouting wp = waypoints_routing.get(i);

            fileWriter.write("\t\t\t\t" + wp.getLongitude() + "," + wp.getLatitude() + "\n");
        }

        fileWriter.write("\t\t\t\t</coordinates>\n");
        fileWriter.write("\t\t\t</LineString>\n");
        fileWriter.write("\t\t</Placemark>\n");
    }

    /**
     * Ecriture de l'en tete itinéraire
     * @param fileWriter : FileWriter nécessaire pour les écritures dans le fichier
     * @throws IOException : écriture impossible
     */
    public static void writeRoutingHeader(FileWriter fileWriter, String routing_name) throws IOException {
        fileWriter.write("\t<!-- ROUTING -->\n");
        fileWriter.write("\t<Folder>\n");
        fileWriter.write("\t\t<name>" + escapeXml(routing_name) + ".kml</name>\n");
        fileWriter.write("\t\t<description></description>\n");
    }

    /**
     * Ecriture des paramètres du routage
     * @param fileWriter : FileWriter nécessaire pour les écritures dans le fichier
     * @throws IOException : écriture impossible
     */
    public static void writeRoutingParameters(FileWriter fileWriter) throws IOException {
        // The app context must be available before this runs. Every value below falls back to its
        // default when the preference is absent.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

        fileWriter.write("\t\t<ExtendedData xmlns:prefix=\"sg\">\n");
        fileWriter.write("\t\t<sg:type>routing</sg:type>\n");
        fileWriter.write("\t\t<sg:polar>" + escapeXml(sharedPreferences.getString("polar", "")) + "</sg:polar>\n");
        String appPath = SailGribApp.getAppBasePath().getAbsolutePath();
        // Every occurrence of the app base path is removed, so the stored name is relative. For
        // example, base "/data/app" turns "/data/app/grib/w.grb" into "/grib/w.grb".
        String gribFile = sharedPreferences.getString("wind_gribfile_name", "").replace(appPath, "");
        fileWriter.write("\t\t<sg:gribfile>" + escapeXml(gribFile) + "</sg:gribfile>\n");
        fileWriter.write("\t\t<sg:gribfile_speed_multiplier>" + sharedPreferences.getString("grib_wind_speed_multiplier", "100") + "</sg:gribfile_speed_multiplier>\n");
        fileWriter.write("\t\t<sg:low_wind_efficiency>" + sharedPreferences.getString("low_wind_efficiency", "100") + "</sg:low_wind_efficiency>\n");
        fileWriter.write("\t\t<sg:high_wind_efficiency>" + sharedPreferences.getString("high_wind_efficiency", "100") + "</sg:high_wind_efficiency>\n");
        fileWriter.write("\t\t<sg:night_efficiency_loss>" + sharedPreferences.getString("night_efficiency_loss", "0") + "</sg:night_efficiency_loss>\n");
        // Boolean preferences are written as "true" or "false".
        fileWriter.write("\t\t<sg:auto_parameters>" + String.valueOf(sharedPreferences.getBoolean("auto_parameters", true)) + "</sg:auto_parameters>\n");
        fileWriter.write("\t\t<sg:isochrone_time_step>" + sharedPreferences.getString("isochrone_time_step", "60") + "</sg:isochrone_time_step>\n");
        fileWriter.write("\t\t<sg:overall_sweep_angle>" + sharedPreferences.getString("overall_sweep_angle", "180") + "</sg:overall_sweep_angle>\n");
        fileWriter.write("\t\t<sg:bearing_sector_angle>" + sharedPreferences.getString("bearing_sector_angle", "2") + "</sg:bearing_sector_angle>\n");
        fileWriter.write("\t\t<sg:mixed_routing>" + String.valueOf(sharedPreferences.getBoolean("mixed_routing", false)) + "</sg:mixed_routing>\n");
        fileWriter.write("\t\t<sg:mixed_routing_speed_limit>" + sharedPreferences.getString("mixed_routing_speed_limit", "0") + "</sg:mixed_routing_speed_limit>\n");
        fileWriter.write("\t\t<sg:mixed_routing_motoring_speed>" + sharedPreferences.getString("mixed_routing_motoring_speed", "6") + "</sg:mixed_routing_motoring_speed>\n");
        // %f requires a floating-point or BigDecimal argument; anything else throws
        // IllegalFormatConversionException. This applies to every %.Nf use in this class.
        fileWriter.write("\t\t<sg:tot_dog_motoring>" + String.format(Locale.US, "%.5f", currentRouting.getMotoringLength()) + "</sg:tot_dog_motoring>\n");
        fileWriter.write("\t\t<sg:wind_limits>" + String.valueOf(sharedPreferences.getBoolean("wind_limits", false)) + "</sg:wind_limits>\n");
        fileWriter.write("\t\t<sg:min_wind_limit_up>" + sharedPreferences.getString("min_wind_limit_up", "0") + "</sg:min_wind_limit_up>\n");
        fileWriter.write("\t\t<sg:min_wind_limit_down>" + sharedPreferences.getString("min_wind_limit_down", "0") + "</sg:min_wind_limit_down>\n");
        fileWriter.write("\t\t<sg:max_wind_limit_down>" + sharedPreferences.getString("max_wind_limit_down", "60") + "</sg:max_wind_limit_down>\n");
        fileWriter.write("\t\t<sg:max_wind_limit_up>" + sharedPreferences.getString("max_wind_limit_up", "60") + "</sg:max_wind_limit_up>\n");
        fileWriter.write("\t\t<sg:min_wind_angle_limit_up>" + sharedPreferences.getString("min_wind_angle_limit_up", "0") + "</sg:min_wind_angle_limit_up>\n");
        fileWriter.write("\t\t<sg:max_wind_angle_limit_down>" + sharedPreferences.getString("max_wind_angle_limit_down", "80") + "</sg:max_wind_angle_limit_down>\n");
        fileWriter.write("\t\t<sg:land_avoidance>" + String.valueOf(sharedPreferences.getBoolean("land_avoidance", true)) + "</sg:land_avoidance>\n");
        fileWriter.write("\t\t<sg:shoreline_shapefile_desc>" + escapeXml(sharedPreferences.getString("shoreline_shapefile_desc", "")) + "</sg:shoreline_shapefile_desc>\n");
        fileWriter.write("\t\t<sg:grib_current>" + String.valueOf(sharedPreferences.getBoolean("grib_current", true)) + "</sg:grib_current>\n");
        fileWriter.write("\t\t<sg:grib_current_file>" + escapeXml(sharedPreferences.getString("grib_current_file", "")) + "</sg:grib_current_file>\n");
        fileWriter.write("\t\t</ExtendedData>\n");
    }

    /**
     * Fonction d'écriture des points de l'itinéaire. Chaque point comprend toute une série de paramètres
     * météo et bateau
     * @param fileWriter : FileWriter nécessaire pour les écritures dans le fichier
     * @param waypoints_routing : liste des waypoints de l'itinéraire
     * @throws IOException : écriture impossible
     */
    public static void writeRoutingWaypoints(FileWriter fileWriter, List<WaypointRouting> waypoints_routing) throws IOException {
        for (int i = 0; i < waypoints_routing.size(); i++) {
            WaypointRouting wr = waypoints_routing.get(i);


            fileWriter.write("\t\t<Placemark>\n");
            fileWriter.write("\t\t\t<name>" + escapeXml(wr.getName()) + "</name>\n");
            fileWriter.write("\t\t\t<Point>\n");
            fileWriter.write("\t\t\t\t<coordinates>" + String.format(Locale.US, "%.5f", wr.getLongitude()) + "," + String.format(Locale.US, "%.5f", wr.getLatitude()) + "</coordinates>\n");
            fileWriter.write("\t\t\t</Point>\n");
            fileWriter.write("\t\t\t<TimeStamp>\n");
            // The timestamp is written exactly as returned. KML readers expect an XML dateTime in
            // when.
            fileWriter.write("\t\t\t\t<when>" + wr.getTimestamp() + "</when>\n");
            fileWriter.write("\t\t\t</TimeStamp>\n");

            fileWriter.write("\t\t\t<ExtendedData xmlns:prefix=\"sg\">\n");
            fileWriter.write("\t\t\t\t<sg:WeatherVariable model=\"myocean\" name=\"cs\">" + String.format(Locale.US, "%.3f", wr.getCurrentSpeed()) + "</sg:WeatherVariable>\n");
            fileWriter.write("\t\t\t\t<sg:WeatherVariable model=\"myocean\" name=\"cd\">" + String.format(Locale.US, "%.3f", wr.getCurrentDirection()) + "</sg:WeatherVariable>\n");
            fileWriter.write("\t\t\t\t<sg:WeatherVariable model=\"gfs\" name=\"tws\">" + String.format(Locale.US, "%.3f", wr.getTrueWindSpeed()) + "</sg:WeatherVariable>\n");
            fileWriter.write("\t\t\t\t<sg:WeatherVariable model=\"gfs\" name=\"twd\">" + String.format(Locale.US, "%.3f", wr.getTrueWindDirection()) + "</sg:WeatherVariable>\n");

            fileWriter.write("\t\t\t\t<sg:BoatVariable name=\"cog\">" + String.format(Locale.US, "%.3f", wr.getCourseOverGround()) + "</sg:BoatVariable>\n");
            fileWriter.write("\t\t\t\t<sg:BoatVariable name=\"sog\">" + String.format(Locale.US, "%.3f", wr.getSpeedOverGround()) + "</sg:BoatVariable>\n");
            fileWriter.write("\t\t\t\t<sg:BoatVariable name=\"dog\">" + String.format(Locale.US, "%.3f", wr.getDistanceOverGround()) + "</sg:BoatVariable>\n");

            fileWriter.write("\t\t\t\t<sg:BoatVariable name=\"ctw\">" + String.format(Locale.US, "%.3f", wr.getCourseThroughWater()) + "</sg:BoatVariable>\n");
            fileWriter.write("\t\t\t\t<sg:BoatVariable name=\"stw\">" + String.format(Locale.US, "%.3f", wr.getSpeedThroughWater()) + "</sg:BoatVariable>\n");
            fileWriter.write("\t\t\t\t<sg:BoatVariable name=\"swa\">" + String.format(Locale.US, "%.3f", wr.getSurfaceWindAngle()) + "</sg:BoatVariable>\n");
            // One decimal is kept, so the flag is written like "1.0" or "0.0".
            fileWriter.write("\t\t\t\t<sg:BoatVariable name=\"ismotoring\">" + String.format(Locale.US, "%.1f", wr.getIsMotoring()) + "</sg:BoatVariable>\n");
            fileWriter.write("\t\t\t\t<sg:BoatVariable name=\"dtw\">" + String.format(Locale.US, "%.3f", wr.getDistToWaypoint()) + "</sg:BoatVariable>\n");
            fileWriter.write("\t\t\t</ExtendedData>\n");
            fileWriter.write("\t\t</Placemark>\n");
        }
    }

    /**
     * Echappement des caractères spéciaux XML d'un texte placé dans un élément
     * @param text : texte à échapper (null est renvoyé tel quel)
     * @return texte échappé
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // "&" must be replaced first, otherwise the "&" inside "&lt;" and "&gt;" would be escaped
        // again. For example, "a<b&c" becomes "a&lt;b&amp;c". A null input returns null, and
        // string concatenation then writes the text "null".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
