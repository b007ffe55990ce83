package com.valtarel.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.valtarel.R;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.SetWeatherRoutingActivity;
import com.valtarel.paid.RouteKmlFileWriter;
import com.valtarel.paid.Waypoint;
import com.valtarel.weather_routing.overlay.PathVrOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gribserver.GribServer;

import obs.ObsServer;

@RunWith(RobolectricTestRunner.class)
public class VirtualRegattaTest {

    @Test
    public void theRoutingAfterThePositionDownloadDrawsMyPathAndMyFriends() throws Exception {
        ObsServer.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        new File(SailGribApp.getAppBasePath(), "sailgrib").mkdirs(); // the app's data folder, made at its first run
        prefs.edit().putString("vr_regatta_list_address", "race-42").putString("vr_boat_name", "skipper").commit();
        ArrayList<Waypoint> waypoints = new ArrayList<>();
        waypoints.add(new Waypoint(0, 46.2, -1.9));
        waypoints.add(new Waypoint(1, 46.0, -1.8));
        new File(SailGribApp.getAppBasePath(), "sailgrib/route").mkdirs();
        RouteKmlFileWriter.writeKmlRouteFile("vr", waypoints, new File(SailGribApp.getAppBasePath(), "sailgrib/route/vr.kml"));
        new File(SailGribApp.getAppBasePath(), "sailgrib/polar").mkdirs();
        Files.writeString(new File(SailGribApp.getAppBasePath(), "sailgrib/polar/test.pol").toPath(), "TWA\\TWS 6 12 20\n0 0 0 0\n60 4.8 6.5 7.5\n120 5 7 8.2\n180 3 5 6.5\n");
        prefs.edit().putString("route", "vr.kml").putString("polar", "test.pol").putBoolean("land_avoidance", false).putBoolean("constant_wind", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the routing screen asks for the position (update_start_position_if_at_sea), then for the
        // routing, and closes: the map fetches the position and the routing waits for it
        prefs.edit().putBoolean("run_wr_after_position_download", true).commit();
        prefs.edit().putBoolean("run_wr", true).commit();
        main.onResume();
        assertNull(main.routingTask);
        for (int i = 0; i < 100 && main.routingTask == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        main.routingTask.get();
        ShadowLooper.idleMainLooper();
        main.routingTask.exportTask.get(); // the routing is shown, then the paths above it
        ShadowLooper.idleMainLooper();
        PositionFile positionFile = main.positionFileDownload.getPositionFile();
        assertEquals("skipper", positionFile.getPseudo());
        assertEquals("jib", positionFile.getPosition().getSailName());
        assertEquals(5, positionFile.getPathPoints().size());
        assertEquals(2, positionFile.getAmis().size());
        // my path and one path for each friend
        assertEquals(3, main.mapView.getOverlays().stream().filter(o -> o instanceof PathVrOverlay).count());
        assertTrue(!prefs.getBoolean("positionFileDownloaded", true));
        // the routing starts from my boat's position
        assertEquals(positionFile.getPosition().getLatitude(), main.routingTask.routingRun.getIsochrones().get(0).getCalculatedIsochronePoints().get(0).getLat1(), 1e-6);
        // in VR mode its VRTools track bears my boat's name
        prefs.edit().putBoolean("is_vr", true).commit();
        main.routingTask.exportTask.doInBackground();
        File[] vrTools = new File(SailGribApp.getAppBasePath(), "sailgrib/vrtools").listFiles((dir, name) -> name.startsWith("wr_"));
        assertEquals("Track\tSailGrib_skipper", Files.readAllLines(vrTools[0].toPath()).get(0));
    }

    // in VR mode the map fetches the regatta list and the race file, then the polars per sail
    // of its boats; the routing parameters close once they are in, and the routing on the map's GRIB
    // sails them and writes its VRTools file
    @Test
    public void inVrModeTheRoutingSailsTheRacePolarsPerSail() throws Exception {
        ObsServer.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        File base = SailGribApp.getAppBasePath();
        ArrayList<Waypoint> waypoints = new ArrayList<>();
        waypoints.add(new Waypoint(0, 46.0, -4.0));
        waypoints.add(new Waypoint(1, 46.0, -3.3));
        new File(base, "sailgrib/route").mkdirs();
        RouteKmlFileWriter.writeKmlRouteFile("vr", waypoints, new File(base, "sailgrib/route/vr.kml"));
        prefs.edit().putString("polar", "imoca_60_new").putString("route", "vr.kml")
                .putString("isochrone_time_step", "30").putBoolean("land_avoidance", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // VR mode switched on in the routing parameters, which fetch the race's files
        SetWeatherRoutingActivity parameters = Robolectric.buildActivity(SetWeatherRoutingActivity.class).setup().get();
        ((android.preference.CheckBoxPreference) parameters.findPreference("is_vr")).setChecked(true);
        File lastPolar = new File(base, "sailgrib/polar/class_40_vr.pol"); // the whole boat of the race file's last polar
        for (int i = 0; i < 100 && !lastPolar.exists(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(Files.readString(new File(base, "sailgrib/regattalist.txt").toPath()).contains("Atlantic crossing;race-42;imoca_60_new"));
        assertEquals(7, new File(base, "sailgrib/polar_vr/imoca_60_new").list().length);
        File grib = new File(base, "vr.grb");
        Files.write(grib.toPath(), GribServer.grib(Map.of("toplat", "47", "bottomlat", "45", "leftlon", "-5", "rightlon", "-2"), "gfs_050"));
        main.openGribFile(grib.getAbsolutePath());

        parameters.findViewById(R.id.but_update_atlas).performClick();
        assertTrue(parameters.isFinishing()); // vr_polar_files_updated
        main.onResume();
        main.routingTask.get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.routingTask.message, main.routingTask.reached);
        main.routingTask.exportTask.get();
        // without pro sails the boat has the jib and the spinnaker of the race's polar
        File[] vrTools = new File(base, "sailgrib/vrtools").listFiles((dir, name) -> name.startsWith("wr_"));
        List<String> points = Files.readAllLines(vrTools[0].toPath());
        assertTrue(points.size() > 3);
        for (String point : points.subList(2, points.size() - 1)) assertTrue(point, point.matches(".* sail=(jib|spinnaker) .*"));
    }

    // in VR mode the routing parameters offer the boat name and the regattas of the downloaded list;
    // the regatta chosen gives the position download its race address and the routing its polar
    @Test
    public void theRegattaChosenOnTheRoutingParametersGivesItsAddressAndPolar() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        File base = SailGribApp.getAppBasePath();
        new File(base, "sailgrib/route").mkdirs();
        RouteKmlFileWriter.writeKmlRouteFile("vr", new ArrayList<>(List.of(new Waypoint(0, 46.0, -4.0), new Waypoint(1, 46.0, -3.3))), new File(base, "sailgrib/route/vr.kml"));
        Files.writeString(new File(base, "sailgrib/regattalist.txt").toPath(), "Atlantic crossing;race-42;imoca_60_new\nBiscay sprint;race-43;class_40_vr\n");
        prefs.edit().putBoolean("is_vr", true).putString("route", "vr.kml").commit();
        SetWeatherRoutingActivity parameters = Robolectric.buildActivity(SetWeatherRoutingActivity.class).setup().get();
        assertNull(parameters.findPreference("update_start_position_if_at_sea"));
        ((EditTextPreference) parameters.findPreference("vr_boat_name")).setText("skipper");
        ListPreference regatta = (ListPreference) parameters.findPreference("vr_regatta_list");
        regatta.setValue(regatta.getEntryValues()[1].toString());
        assertEquals("race-43", prefs.getString("vr_regatta_list_address", ""));
        assertEquals("class_40_vr", prefs.getString("polar", ""));
        assertTrue(parameters.findPreference("update_start_position_if_at_sea") != null); // the boat's position can be asked for
    }

    @Test
    public void aPositionFileThatIsMissingOrBrokenReadsAsNone() throws Exception {
        File file = new File(SailGribApp.getAppBasePath(), "sailgrib/vrtools/position.xml");
        file.delete();
        assertNull(new PositionFileReader().getPositionFile());
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "<position_file><user pseudo=\"x\"/></position_file>");
        assertNull(new PositionFileReader().getPositionFile());
    }
}
