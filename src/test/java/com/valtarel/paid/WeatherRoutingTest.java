package com.valtarel.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Button;

import com.valtarel.R;
import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;
import com.valtarel.weather_routing.RoutingRun;
import com.valtarel.weather_routing.WaypointRouting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import gribserver.GribEncoder;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.GribRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** Weather routing: the parameters screen, the isochrone routing it starts, its export and review. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherRoutingTest {

    // start and destination 0.7 degree apart on one parallel, about 29 NM, beam reach in a north wind
    static final double START_LAT = 46.0, START_LNG = -4.0, END_LAT = 46.0, END_LNG = -3.3;
    SharedPreferences prefs;

    @Before
    public void routeAndPolar() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        File base = SailGribApp.getAppBasePath();
        File polar = new File(base, "sailgrib/polar/test.pol");
        polar.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(polar)) {
            w.write("TWA\\TWS 6 12 20\n0 0 0 0\n45 4 5.5 6.5\n60 4.8 6.5 7.5\n90 5.2 7 8\n120 5 7 8.2\n150 4 6 7.5\n180 3 5 6.5\n");
        }
        writeRoute(new double[]{START_LAT, START_LNG}, new double[]{END_LAT, END_LNG});
        prefs.edit().putBoolean("tap_target_prompts_shown", true)
                .putString("route", "test.kml").putString("polar", "test.pol")
                .putBoolean("constant_wind", true).putString("constant_wind_speed", "12").putString("constant_wind_direction", "0")
                .putString("isochrone_time_step", "30").putBoolean("land_avoidance", false)
                .putString("start_date_time_utc", "2026.06.01 12:00").commit();
    }

    static MainActivity startMap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The route test.kml through these points: {latitude, longitude[, altitude: > 1 for a mark]}. */
    static void writeRoute(double[]... points) throws java.io.IOException {
        List<Waypoint> waypoints = new ArrayList<>();
        for (double[] p : points) {
            waypoints.add(new Waypoint(waypoints.size(), p[0], p[1]));
            if (p.length > 2) waypoints.get(waypoints.size() - 1).setAltitude(p[2]);
        }
        File route = new File(SailGribApp.getAppBasePath(), "sailgrib/route/test.kml");
        route.getParentFile().mkdirs();
        RouteKmlFileWriter.writeKmlRouteFile("test", waypoints, route);
    }

    /** The best route of a routing run on the map, which reaches the destination. */
    static double[][] routeOnMap() {
        MainActivity main = startMap();
        RoutingTask task = new RoutingTask(main, main.mapView);
        RoutingRun run = task.calcRouting();
        assertTrue(task.message, task.reached);
        return bestRoute(run);
    }

    static double[][] bestRoute(RoutingRun run) {
        ArrayList<RoutingPoint> points = run.getIsochrones().get(run.getIsochrones().size() - 1).getBestRoutePoints();
        double[][] route = new double[points.size()][];
        for (int i = 0; i < points.size(); i++) route[i] = new double[]{points.get(i).getLat2(), points.get(i).getLng2()};
        return route;
    }

    // the drawer opens the parameters, their button runs the routing on the
    // map, which reaches the destination and is exported as a KML that the summary screen reads
    @Test
    public void parametersScreenRunsTheRoutingToTheDestinationAndExportsIt() throws Exception {
        prefs.edit().putString("start_date", "2026.06.01").putString("start_time", "12:00").commit();
        MainActivity main = startMap();
        MenuItem item = new RoboMenuItem(R.id.nav_weather_routing);
        main.onNavigationItemSelected(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SetWeatherRoutingActivity.class.getName(), started.getComponent().getClassName());

        SetWeatherRoutingActivity parameters = Robolectric.buildActivity(SetWeatherRoutingActivity.class, started).setup().get();
        ((Button) parameters.findViewById(R.id.but_update_atlas)).performClick();
        assertTrue(parameters.isFinishing());
        assertTrue(prefs.getBoolean("run_wr", false));

        main.onResume();
        assertFalse(prefs.getBoolean("run_wr", true));
        main.routingTask.get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.routingTask.message, main.routingTask.reached);
        double[][] route = bestRoute(main.routingTask.routingRun);
        double[] arrival = route[route.length - 1];
        assertTrue(GeoMath.distance(arrival[0], arrival[1], END_LAT, END_LNG) < 0.5);

        main.routingTask.exportTask.get();
        ShadowLooper.idleMainLooper();
        // the exported routing is drawn from its KML, one radio button per routing
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.radioR0).getVisibility());
        boolean drawn = false;
        for (org.osmdroid.views.overlay.Overlay overlay : main.mapView.getOverlays()) drawn |= overlay instanceof RoutingOverlay;
        assertTrue(drawn);
        String kml = prefs.getString("routing_file", "");
        assertTrue(prefs.getString("loaded_routing_files", "").contains(kml));
        File kmlFile = new File(SailGribApp.getAppBasePath(), "sailgrib/routing/" + kml);
        Routing routing = new RoutingKmlFileReader().getRouting(kmlFile);
        assertEquals("test.pol", routing.getPolar());
        List<WaypointRouting> waypoints = routing.getWaypoints();
        WaypointRouting last = waypoints.get(waypoints.size() - 1);
        assertEquals(END_LNG, last.getLongitude(), 0.05);
        assertEquals(START_LNG, routing.getRoute().getWaypoints().get(0).getLongitude(), 1e-4);
        assertTrue(new File(SailGribApp.getAppBasePath(), "sailgrib/route/gpx").list().length > 0);
        // the Excel summary: from the start to the finish, their rhumb line, the finish time (about 16:10) in 24 hours
        File[] excel = new File(SailGribApp.getAppBasePath(), "sailgrib/routing/excel").listFiles();
        jxl.Sheet sheet = jxl.Workbook.getWorkbook(excel[0]).getSheet(0);
        java.text.SimpleDateFormat hours = new java.text.SimpleDateFormat("HH:mm:ss");
        hours.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        assertEquals(GeoMath.convertLongitudeDectoDegMin(START_LNG), sheet.getCell(2, 7).getContents());
        assertEquals(GeoMath.convertLongitudeDectoDegMin(END_LNG), sheet.getCell(2, 8).getContents());
        assertEquals(90, Double.parseDouble(sheet.getCell(1, 12).getContents()), 1);
        assertEquals(GeoMath.distance(START_LAT, START_LNG, END_LAT, END_LNG), Double.parseDouble(sheet.getCell(1, 13).getContents()), 0.1);
        assertEquals(hours.format(((jxl.DateCell) sheet.getCell(2, 4)).getDate()), sheet.getCell(2, 4).getContents());

        ShowRoutingActivity summary = Robolectric.buildActivity(ShowRoutingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((android.widget.EditText) summary.findViewById(R.id.route_info_summary)).getText().length() > 0);
    }

    // a routing file deleted since it was listed still lets the summary screen open
    @Test
    public void summaryOpensWhenAListedRoutingFileIsGone() {
        prefs.edit().putString("loaded_routing_files", "gone.kml").commit();
        ShowRoutingActivity summary = Robolectric.buildActivity(ShowRoutingActivity.class).setup().get();
        assertFalse(summary.isFinishing());
    }

    // a no-go zone across the rhumb line is sailed round
    @Test
    public void routeGoesRoundANoGoZone() throws Exception {
        NoGoZone zone = new NoGoZone("block.kml");
        zone.setZoneName("block");
        NoGoZone.NoGoZonePolygon polygon = new NoGoZone.NoGoZonePolygon("block");
        double[][] corners = {{45.85, -3.75}, {46.15, -3.75}, {46.15, -3.55}, {45.85, -3.55}};
        for (double[] c : corners) {
            NoGoZone.NoGoZoneCoordinate coordinate = new NoGoZone.NoGoZoneCoordinate();
            coordinate.setLatitude(c[0]);
            coordinate.setLongitude(c[1]);
            polygon.addPoint(coordinate);
        }
        zone.addPolygon(polygon);
        File dir = new File(SailGribApp.getAppBasePath(), SailGribApp.getAppContext().getString(R.string.nogozone_parameters_default_nogozone_kml_directory));
        dir.mkdirs();
        NoGoZoneKmlFileWriter.writeKmlNoGoZoneFile(zone, new File(dir, "block.kml"));
        prefs.edit().putString("loaded_nogozone_files", "block.kml").commit();

        double[][] route = routeOnMap();
        for (int i = 1; i < route.length; i++) {
            assertFalse(NoGoZoneCheck.isIntersecting(route[i - 1][0], route[i - 1][1], route[i][0], route[i][1]));
            assertFalse(route[i][0] > 45.85 && route[i][0] < 46.15 && route[i][1] > -3.75 && route[i][1] < -3.55);
        }
    }

    // a route through a waypoint is sailed leg by leg, the second leg from the arrival at it
    @Test
    public void routePassesByItsIntermediateWaypointToTheDestination() throws Exception {
        writeRoute(new double[]{START_LAT, START_LNG}, new double[]{46.2, -3.65}, new double[]{END_LAT, END_LNG});
        double[][] route = routeOnMap();
        double closest = Double.MAX_VALUE;
        for (double[] point : route) closest = Math.min(closest, GeoMath.distance(point[0], point[1], 46.2, -3.65));
        assertTrue(closest < 0.1);
        double[] arrival = route[route.length - 1];
        assertTrue(GeoMath.distance(arrival[0], arrival[1], END_LAT, END_LNG) < 0.1);
    }

    // a mark of the route (|altitude| > 1) is no turning point but is left on its side:
    // 2, to starboard of the eastbound leg, so the routing passes north of it
    @Test
    public void routeLeavesAMarkOnItsSide() throws Exception {
        writeRoute(new double[]{START_LAT, START_LNG}, new double[]{46.0, -3.65, 2}, new double[]{END_LAT, END_LNG});
        double[][] route = routeOnMap();
        for (int i = 1; i < route.length; i++) {
            if (route[i - 1][1] <= -3.65 && route[i][1] > -3.65) {
                double f = (-3.65 - route[i - 1][1]) / (route[i][1] - route[i - 1][1]);
                assertTrue(route[i - 1][0] + f * (route[i][0] - route[i - 1][0]) > 46.0);
            }
        }
    }

    // tapping a point of a drawn isochrone and confirming re-routes through that point,
    // from the start: the boat is there at the first routing's time
    @Test
    public void tappedIsochronePointReroutesThroughItAtTheFirstRoutingsTime() throws Exception {
        prefs.edit().putBoolean("draw_isochrone_pivot_points", true).putBoolean("run_wr", true).commit();
        MainActivity main = routedMap();
        com.valtarel.weather_routing.overlay.IsochronePivotOverlayItems points = overlay(main, com.valtarel.weather_routing.overlay.IsochronePivotOverlayItems.class);
        RoutingTask first = main.routingTask;
        // a point off the first routing's best route
        int item = 0;
        for (double[] point : bestRoute(first.routingRun)) {
            if (Math.abs(point[1] - points.getItem(item).getPoint().getLongitude()) < 1e-4) item++;
        }
        points.onTap(item);
        org.osmdroid.api.IGeoPoint pivot = points.selectedItem.getPoint();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.routingTask != first);
        main.routingTask.get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.routingTask.reached);
        RoutingRun rerun = main.routingTask.routingRun;
        assertEquals(START_LNG, rerun.getIsochrones().get(0).getCalculatedIsochronePoints().get(0).getLng1(), 1e-4);
        long time = -1;
        for (RoutingPoint point : rerun.getIsochrones().get(rerun.getIsochrones().size() - 1).getBestRoutePoints()) {
            if (Math.abs(point.getLat2() - pivot.getLatitude()) < 1e-4 && Math.abs(point.getLng2() - pivot.getLongitude()) < 1e-4) time = point.getLoop_timenr();
        }
        for (Isochrone isochrone : first.routingRun.getIsochrones()) {
            for (RoutingPoint point : isochrone.getSelectedIsochronePoints()) {
                if (Math.abs(point.getLat2() - pivot.getLatitude()) < 1e-4 && Math.abs(point.getLng2() - pivot.getLongitude()) < 1e-4) assertEquals(point.getLoop_timenr(), time);
            }
        }
        assertFalse(prefs.getBoolean("runPivotWr", true));
    }

    // a point of the drawn routing tapped shows the routing's boat where it is at that point's time
    @Test
    public void tappedRoutingPointShowsTheBoatAtItsTime() throws Exception {
        prefs.edit().putBoolean("run_wr", true).putBoolean("track_boat", true).commit(); // values asked for, no routing chosen yet
        MainActivity main = routedMap();
        com.valtarel.weather_routing.overlay.RoutingOverlayItems points = overlay(main, com.valtarel.weather_routing.overlay.RoutingOverlayItems.class);
        points.onTap(3);
        ShadowLooper.idleMainLooper();
        MyItemizedOverlay boat = overlay(main, MyItemizedOverlay.class);
        assertEquals(points.routing.getWaypoint(3).getLongitude(), boat.getItem(0).getPoint().getLongitude(), 1e-4);
    }

    /** The map once the routing it runs (run_wr) is exported and shown. */
    static MainActivity routedMap() throws Exception {
        MainActivity main = startMap();
        main.routingTask.get();
        ShadowLooper.idleMainLooper();
        main.routingTask.exportTask.get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The map's last overlay of this type. */
    static <T> T overlay(MainActivity main, Class<T> type) {
        T found = null;
        for (org.osmdroid.views.overlay.Overlay overlay : main.mapView.getOverlays()) {
            if (type.isInstance(overlay)) found = type.cast(overlay);
        }
        assertNotNull(found);
        return found;
    }

    // land is sailed round: a route from the Pertuis d'Antioche south across the Île
    // d'Oléron of the shipped world shoreline goes round the island
    @Test
    public void routeGoesRoundAnIsland() throws Exception {
        RoutesTestFiles.copyAssets("shapefile");
        writeRoute(new double[]{46.1, -1.28}, new double[]{45.7, -1.32});
        prefs.edit().putBoolean("land_avoidance", true).putString("shoreline", "1").commit();
        double[][] route = routeOnMap();
        new ShorelineShapefile(45, -2, 47, -0.5, 2, "sailgrib/shapefile/GSHHS_l_L1.shp", 0);
        for (int i = 1; i < route.length; i++) {
            assertEquals(0, ShorelineShapefile.checkAtSeaAndIntersecting(route[i - 1][0], route[i - 1][1], route[i][0], route[i][1], true, true)[1]);
        }
    }

    // a leg shorter than one step is reached in the first one, on time: 3.7 NM on a beam
    // reach at 7 kts in 60-minute steps takes 32 minutes
    @Test
    public void legShorterThanOneStepArrivesOnTime() throws Exception {
        writeRoute(new double[]{START_LAT, START_LNG}, new double[]{START_LAT, START_LNG + 0.089});
        prefs.edit().putString("isochrone_time_step", "60").commit();
        MainActivity main = startMap();
        RoutingTask task = new RoutingTask(main, main.mapView);
        RoutingRun run = task.calcRouting();
        assertTrue(task.message, task.reached);
        double minutes = GeoMath.distance(START_LAT, START_LNG, START_LAT, START_LNG + 0.089) / 7 * 60;
        assertEquals(minutes, (run.getEndTimeMilli() - run.getStartTimeMilli()) / 60000.0, 1);
    }

    // a slow zone of 50 % (its file's efficiency 0.5) over the whole route halves the speed:
    // the 4 h 10 of the beam reach takes about twice as long
    @Test
    public void slowZoneOverTheRouteHalvesTheSpeed() throws Exception {
        RoutesTestFiles.write("sailgrib/slowzone/sea.kml", "<kml xmlns:sg=\"http://www.sailgrib.com\"><Document><name>sea.kml</name>"
                + "<Placemark><ExtendedData><sg:polar_efficiency>0.5</sg:polar_efficiency></ExtendedData><description>sea</description>"
                + "<Polygon><outerBoundaryIs><LinearRing><coordinates>-5,45,0 -2,45,0 -2,47,0 -5,47,0 -5,45,0</coordinates>"
                + "</LinearRing></outerBoundaryIs></Polygon></Placemark></Document></kml>");
        prefs.edit().putString("loaded_slowzone_files", "sea.kml,").putBoolean("slowzone", true).commit();
        MainActivity main = startMap();
        RoutingTask task = new RoutingTask(main, main.mapView);
        RoutingRun run = task.calcRouting();
        assertTrue(task.message, task.reached);
        assertEquals(8.3, (run.getEndTimeMilli() - run.getStartTimeMilli()) / 3600000.0, 1);
    }

    // a step west across the date line lands east of it, as the routing's points and foci need
    @Test
    public void aStepWestAcrossTheDateLineWrapsToTheEast() {
        assertEquals(179.5, GeoMath.destination(0, -179.5, 270, 60)[1], 1e-6);
        assertEquals(179.5, GeoMath.destinationWpt(0, -179.5, 270, 60).getLongitude(), 1e-6);
        assertEquals(179.5, GeoMath.loxo_destinationWpt(0, -179.5, 270, 60).getLongitude(), 1e-6);
    }

    // the first step of a leg sails in the current and the waves where it starts, as the
    // other steps do
    @Test
    public void firstStepTakesTheCurrentAndWavesOfTheLegStart() throws Exception {
        writeGrib("waves.grb", startMillis(), new int[]{100, 101, 103, 104});
        prefs.edit().putBoolean("use_waves", true).putString("grib_waves_file", "waves.grb").putBoolean("use_current", true)
                .putBoolean("constant_current", true).putString("constant_current_speed", "1.5").commit();
        SetWeatherRoutingActivity parameters = Robolectric.buildActivity(SetWeatherRoutingActivity.class).setup().get();
        ((Button) parameters.findViewById(R.id.but_update_atlas)).performClick();
        for (int k = 0; k < 100 && !prefs.getBoolean("finished_loading_other_grib_files", false); k++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        MainActivity main = startMap();
        RoutingPoint first = new RoutingTask(main, main.mapView).calcRouting().getIsochrones().get(1).getCalculatedIsochronePoints().get(0);
        assertEquals(1.5, first.getCurrent_speed(), 0.01);
        assertEquals(2, first.getHtsgw(), 0.01);
    }

    // the GRIB current the routing sails in: one setting due west reads 270, and a grid from 179 E
    // to 179 W gives its current on both sides of 180
    @Test
    public void gribCurrentSetsWestAndCrossesTheDateLine() throws Exception {
        GribRecord[] west = currentRecords(-4, -1), across = currentRecords(179, 1);
        long t0 = startMillis(), t1 = t0 + 6 * 3600000L;
        double[] c = Current.getCurrent("current.grb", 45.5, -3.5, t0, t0, t1, west[0], west[1], west[2], west[3]);
        assertEquals(3600 / 1852.0, c[2], 0.01);
        assertEquals(270, c[3], 0.01);
        assertEquals(90, Current.getCurrent("current.grb", 45.5, 179.5, t0, t0, t1, across[0], across[1], across[2], across[3])[3], 0.01);
        assertEquals(90, Current.getCurrent("current.grb", 45.5, -179.5, t0, t0, t1, across[0], across[1], across[2], across[3])[3], 0.01);
    }

    // uogrd (49) of u m/s and vogrd (50) of 0 on a 3 x 3 grid 46..44 N from lon1 eastwards, at 0 and 6 h
    static GribRecord[] currentRecords(double lon1, float u) throws Exception {
        File f = File.createTempFile("current", ".grb");
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (int h : new int[]{0, 6}) {
                float[] east = new float[9];
                java.util.Arrays.fill(east, u);
                GribEncoder.write(out, new GribEncoder.Field(49, startMillis(), h, 46, lon1, 1, 1, 3, 3, east));
                GribEncoder.write(out, new GribEncoder.Field(50, startMillis(), h, 46, lon1, 1, 1, 3, 3, new float[9]));
            }
        }
        GribFile g = new GribFile(f.getPath());
        return new GribRecord[]{g.getRecord(1), g.getRecord(2), g.getRecord(3), g.getRecord(4)};
    }

    // the routing needs a route of two waypoints and a polar: without them it stops with a message
    @Test
    public void missingRouteOrPolarStopsWithAMessage() {
        MainActivity main = startMap();
        prefs.edit().putString("route", "none.kml").commit();
        RoutingTask task = new RoutingTask(main, main.mapView);
        task.calcRouting();
        assertFalse(task.reached);
        assertEquals(main.getString(R.string.no_route_msg), task.message);

        prefs.edit().putString("route", "test.kml").putString("polar", "none.pol").commit();
        task = new RoutingTask(main, main.mapView);
        task.calcRouting();
        assertEquals(main.getString(R.string.weatherrouting_messages_no_polar), task.message);
    }

    // "pick a route" shows the no-route dialog, whose button closes the parameters
    @Test
    public void noRouteDialogClosesTheParameters() {
        prefs.edit().putString("route", "pick a route").commit();
        SetWeatherRoutingActivity parameters = Robolectric.buildActivity(SetWeatherRoutingActivity.class).setup().get();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(parameters.isFinishing());
    }

    // with waves asked for, a waves GRIB that cannot be opened still counts as loaded
    @Test
    public void unreadableWavesGribCountsAsLoaded() {
        prefs.edit().putBoolean("use_waves", true).putString("grib_waves_file", "missing.grb")
                .putBoolean("finished_loading_waves_gribfile", false).commit();
        SetWeatherRoutingActivity parameters = Robolectric.buildActivity(SetWeatherRoutingActivity.class).setup().get();
        ((Button) parameters.findViewById(R.id.but_update_atlas)).performClick();
        assertTrue(prefs.getBoolean("finished_loading_waves_gribfile", false));
        assertTrue(prefs.getBoolean("finished_loading_other_grib_files", false));
    }

    // a routing on a GRIB: a north wind of 12 kts over the area, 0 to 12 h, made here and loaded as
    // the map loads a GRIB; the routing takes its wind from it and reaches the destination
    @Test
    public void routesOnTheWindOfALoadedGrib() throws Exception {
        long reference = startMillis();
        File grib = writeGrib("north12.grb", reference, new int[]{33, 34});
        GribFile gribFile = new GribFile(grib.getAbsolutePath());
        DB_wind db = new DB_wind(SailGribApp.getAppContext());
        db.mBeginTransaction();
        for (int i = 1; i <= gribFile.getRecordCount(); i++) {
            GribRecord record = gribFile.getRecord(i);
            db.insert(i, record, grib.getAbsolutePath(), "");
        }
        db.mCommitTransaction();
        prefs.edit().putBoolean("constant_wind", false).putString("wind_gribfile_name", grib.getAbsolutePath()).commit();

        MainActivity main = startMap();
        RoutingTask task = new RoutingTask(main, main.mapView);
        RoutingRun run = task.calcRouting();
        assertTrue(task.message, task.reached);
        RoutingPoint first = run.getIsochrones().get(1).getCalculatedIsochronePoints().get(0);
        assertEquals(12, first.getTrue_wind_speed(), 0.5);
        double direction = first.getTrue_wind_direction() % 360;
        assertTrue(Math.min(direction, 360 - direction) < 1);
    }

    // with no wind GRIB loaded, the parameters' button first gets a GRIB for the route's box
    // from the GRIB server; once it has arrived the map opens it and the routing runs on its wind
    @Test
    public void withoutAWindGribTheRoutingFirstGetsOneForTheRoute() throws Exception {
        gribserver.GribServer.start();
        prefs.edit().putBoolean("constant_wind", false).putString("wind_gribfile_name", "").remove("start_date_time_utc").commit();
        MainActivity main = startMap();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_weather_routing));
        Intent started = shadowOf(main).getNextStartedActivity();
        SetWeatherRoutingActivity parameters = Robolectric.buildActivity(SetWeatherRoutingActivity.class, started).setup().get();
        ((Button) parameters.findViewById(R.id.but_update_atlas)).performClick();
        main.onResume();
        assertEquals(null, main.routingTask);
        for (int k = 0; k < 300 && main.routingTask == null; k++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(main.routingTask);
        main.routingTask.get();
        ShadowLooper.idleMainLooper();
        synchronized (gribserver.GribServer.requests) {
            assertTrue(gribserver.GribServer.requests.contains("POST weatherfiles.example/cgi-bin/grib_gfs.pl?"));
        }
        // the route's box with the margin of a free version, 3 degrees
        GribRecord u = new GribFile(main.gribFileName).getRecord(1);
        assertEquals(START_LAT + 3, u.getGDS().getGridLat1(), 0.01);
        assertEquals(START_LNG - 3, u.getGDS().getGridLon1(), 0.01);
        assertEquals(main.gribFileName, prefs.getString("wind_gribfile_name", ""));
        assertTrue(main.routingTask.message, main.routingTask.reached);
        assertFalse(prefs.getBoolean("run_wr_after_grib_download", true));
    }

    static long startMillis() {
        return com.valtarel.weather_routing.util.RoutingTools.initializeStartTime("2026.06.01 12:00").getTime();
    }

    // a GRIB1 file in the GRIB folder: a 12 kts north wind (33, 34), 2 m waves (100), 0 to 12 h
    static File writeGrib(String name, long reference, int[] parameters) throws Exception {
        File grib = new File(SailGribApp.getExternalStoragePath(), "Download/" + name);
        grib.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(grib)) {
            for (int h = 0; h <= 12; h += 3) {
                for (int parameter : parameters) {
                    float[] values = new float[7 * 5];
                    java.util.Arrays.fill(values, parameter == 33 ? 0f : parameter == 34 ? (float) (-12 * 1852 / 3600.0) : 2f);
                    GribEncoder.Field field = new GribEncoder.Field(parameter, reference, h, 47, -5, 0.5, 0.5, 7, 5, values);
                    if (parameter != 100) {
                        field.levelType = 105;
                        field.level = 10;
                    }
                    GribEncoder.write(out, field);
                }
            }
        }
        return grib;
    }

    // "update" loads the second wind and the waves GRIBs chosen in the parameters into
    // their databases, then closes the parameters once every file is in
    @Test
    public void updateLoadsTheSecondWindAndWavesGribs() throws Exception {
        writeGrib("wind2.grb", startMillis(), new int[]{33, 34});
        writeGrib("waves.grb", startMillis(), new int[]{100});
        prefs.edit().putBoolean("wind_gribfile_2_use", true).putString("wind_gribfile_2_name", "wind2.grb")
                .putBoolean("use_waves", true).putString("grib_waves_file", "waves.grb").commit();
        SetWeatherRoutingActivity parameters = Robolectric.buildActivity(SetWeatherRoutingActivity.class).setup().get();
        ((Button) parameters.findViewById(R.id.but_update_atlas)).performClick();
        for (int k = 0; k < 100 && !prefs.getBoolean("finished_loading_other_grib_files", false); k++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(prefs.getBoolean("finished_loading_wind_gribfile_2", false));
        assertTrue(prefs.getBoolean("finished_loading_waves_gribfile", false));
        assertTrue(parameters.isFinishing());
        com.valtarel.weather_routing.util.RoutingGrib grib = new com.valtarel.weather_routing.util.RoutingGrib();
        assertEquals(startMillis() + 12 * 3600000L, grib.getPrevWindGribTime(2, Long.MAX_VALUE, "ugrd"));
        assertEquals(startMillis() + 12 * 3600000L, grib.getPrevGribTime(Long.MAX_VALUE, "htsgw"));
    }

    // a second wind file asked for but not named still lets the parameters close
    @Test
    public void secondWindAskedForWithoutAFileStillCloses() {
        prefs.edit().putBoolean("wind_gribfile_2_use", true).putString("wind_gribfile_2_name", "").commit();
        SetWeatherRoutingActivity parameters = Robolectric.buildActivity(SetWeatherRoutingActivity.class).setup().get();
        ((Button) parameters.findViewById(R.id.but_update_atlas)).performClick();
        assertTrue(prefs.getBoolean("finished_loading_other_grib_files", false));
        assertTrue(parameters.isFinishing());
    }

    // the drawer's roadbook lists the waypoints of the last routing exported, and its
    // distance over ground is no less than the route's through its waypoint (the mark off the
    // path, altitude 3, is not part of it)
    @Test
    public void roadbookListsTheWaypointsOfTheLastRouting() throws Exception {
        writeRoute(new double[]{START_LAT, START_LNG}, new double[]{46.2, -3.65}, new double[]{45.8, -3.65, 3}, new double[]{END_LAT, END_LNG});
        MainActivity main = startMap();
        RoutingTask task = new RoutingTask(main, main.mapView);
        RoutingRun run = task.calcRouting();
        new ExportTask(main, run).onPostExecute(null);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_roadbook));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(prefs.getString("routing_file", ""), started.getStringExtra("mRoutingFileName"));
        com.valtarel.weather_routing.roadbook.RoadBookActivity roadbook =
                Robolectric.buildActivity(com.valtarel.weather_routing.roadbook.RoadBookActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        android.widget.TableLayout rows = roadbook.findViewById(R.id.tableLayoutWaypoints);
        // the times beside the data, row for row, and the data with a height
        android.view.View times = roadbook.findViewById(R.id.tableLayoutTitle);
        assertEquals(times.getParent(), rows.getParent().getParent());
        assertTrue(rows.getHeight() > 0 && ((android.view.View) times.getParent().getParent()).getHeight() > 0);
        assertTrue(rows.getChildCount() >= run.getIsochrones().get(run.getIsochrones().size() - 1).getBestRoutePoints().size() - 1);
        java.util.regex.Matcher distances = java.util.regex.Pattern.compile("([0-9.]+) NM.* ([0-9.]+) NM")
                .matcher(((android.widget.TextView) roadbook.findViewById(R.id.textViewStatistics)).getText());
        assertTrue(distances.find());
        assertEquals(new Route("test", true).getLength(), Double.parseDouble(distances.group(1)), 0.05);
        assertTrue(Double.parseDouble(distances.group(2)) >= Double.parseDouble(distances.group(1)));
    }
}
