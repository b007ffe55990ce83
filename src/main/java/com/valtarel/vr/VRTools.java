/*
 * Exports a finished weather routing's best route as a tab-separated text file under
 * sailgrib/vrtools. VRTools keeps the routing run and an optional position file given at
 * construction. writeVRToolsFile takes the best route points, including tack and gybe points, from
 * the run's last isochrone. It writes a "Track" line, a column header line and one line per point.
 */
package com.valtarel.vr;

import com.valtarel.paid.SailGribApp;
import com.valtarel.weather_routing.RoutingRun;
import com.valtarel.weather_routing.WaypointRouting;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class VRTools {
    public RoutingRun routingRun;
    public PositionFile positionFile;


    public VRTools(RoutingRun routingRun, PositionFile positionFile) {
        this.routingRun = routingRun;
        this.positionFile = positionFile;
    }

    public void writeVRToolsFile(String fileName) throws IOException {

        File altFile = new File(SailGribApp.getAppBasePath() + "/sailgrib/vrtools/" + fileName);
        // mkdir makes only the last level and its result is ignored, so FileWriter throws
        // IOException if the folder still does not exist.
        File directory = new File(SailGribApp.getAppBasePath() + "/sailgrib/vrtools" );
        if (directory.exists() == false) {
            directory.mkdir();
        }
        FileWriter altFileFw = new FileWriter(altFile);
        try {
        String trackString = "Track";
        // With a position file the track is named after its pseudo, e.g. "Track\tSailGrib_name";
        // without one it is plain "SailGrib".
        if (positionFile != null) {
            trackString = trackString + "\tSailGrib_" + positionFile.getPseudo();
        }   else {
            trackString = trackString + "\tSailGrib";
        }
        altFileFw.write(trackString+ "\n");

        altFileFw.write("Lat\tLon\tText" + "\n");
        // The run must hold at least one isochrone, since an empty list makes the index -1 and get
        // throws.
        for (WaypointRouting vrWaypoint: routingRun.getIsochrones().get(routingRun.getIsochrones().size()-1).getBestRoutePointsWithTackGybe()) {
            DateTimeFormatter dtFormatter = DateTimeFormat.forPattern("dd/MM/yy HH:mm:ss");
            // getTimenr is passed to the DateTime constructor, which takes epoch milliseconds. The
            // zone switches do not change the instant, and both printed times use the device's
            // default zone.
            DateTime timeUtc =  new DateTime(vrWaypoint.getTimenr());
            timeUtc = timeUtc.withZone(DateTimeZone.UTC);

            // Locale.US keeps '.' as the decimal separator on any device locale, e.g. 43.5 is
            // written as "43.5000000000".
            String currentPointString = "" + String.format(Locale.US, "%.10f", vrWaypoint.getLatitude()) + "\t";
            currentPointString +=  String.format(Locale.US, "%.10f", vrWaypoint.getLongitude()) + "\t";
            currentPointString +=   dtFormatter.print(timeUtc.withZone(DateTimeZone.getDefault())) + "\tbs=";
            currentPointString +=  String.format(Locale.US, "%.2f", vrWaypoint.getSpeedOverGround()) + " cog=";
            currentPointString +=  String.format(Locale.US, "%.2f", vrWaypoint.getCourseOverGround()) + " tws=";
            currentPointString +=  String.format(Locale.US, "%.2f", vrWaypoint.getTrueWindSpeed()) + " twd=";
            currentPointString +=  String.format(Locale.US, "%.2f", vrWaypoint.getTrueWindDirection()) + " twa=";
            currentPointString +=  String.format(Locale.US, "%.2f", vrWaypoint.getSurfaceWindAngle()) + " sail=";

            currentPointString += vrWaypoint.getSail_name() + " time=";
            currentPointString += dtFormatter.print(new DateTime(vrWaypoint.getTimenr()).withZone(DateTimeZone.getDefault()));

            altFileFw.write(currentPointString + "\n");
        }

        } finally {
            altFileFw.close();
        }

    }
}
