/*
 * Exercises the map screen, MainActivity, started as on a device with native graphics so overlays
 * can be drawn into bitmaps. Each test stores shared preferences first, starts the map, which
 * reads them as it starts, then acts through buttons, overlays, the location manager or the layer
 * panel. It reads back views, overlay fields and the preferences the map saved. Drawing is judged
 * by how many pixels countPixels finds still fully transparent. A few tests call parts directly:
 * the tile archive, the shoreline overlay and the shapefile reader.
 */
package com.valtarel.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valtarel.MainLooperWait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nocrala.tools.gis.data.esri.shapefile.ShapeFileReader;
import org.nocrala.tools.gis.data.esri.shapefile.exception.InvalidShapeFileException;
import org.nocrala.tools.gis.data.esri.shapefile.shape.shapes.PolygonShape;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The map screen's jobs, run through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

    /**
     * The app's default shared preferences, the same store the map reads at start and writes back
     * to.
     */
    SharedPreferences prefs;

    /**
     * Marks the tour as seen before every test so its prompts don't cover the map; the tour test
     * clears the flag again.
     */
    @Before
    public void tourAlreadySeen() {
        prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        prefs.edit().putBoolean("tap_target_prompts_shown", true).commit();
    }

    /**
     * Idles the main looper after setup so work the map posts while starting has run before the
     * test looks.
     */
    static MainActivity startMap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * A down event at the middle of the map view in view pixels, with down time and event time
     * both now, so it lands on the map centre.
     */
    static MotionEvent at(MapView map) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0);
    }

    // the layer chosen in the panel is shown when it closes
    @Test
    public void closingTheLayerPanelShowsTheChosenLayer() {
        MainActivity main = startMap();
        // Opens the layer panel; the idle lets its fragment attach before its radio button is
        // clicked.
        main.findViewById(R.id.fab_layer).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.radioLayer1).performClick();
        main.findViewById(R.id.imageView_close).performClick();
        ShadowLooper.idleMainLooper();
        // radioLayer1 stores index 1, and closing removes the panel's fragment.
        assertEquals(1, prefs.getInt("map_layer_index", 0));
        assertNull(main.getFragmentManager().findFragmentById(R.id.layer_fragment_container));
        // drawn with the base map, beneath every overlay
        assertEquals(main.openSeaMap.seaMapOverlay, main.layerTilesOverlay);
        assertFalse(main.mapView.getOverlays().contains(main.layerTilesOverlay));

        // NOAA's tiles are no longer served: the map stays on OpenStreetMap, as the dialog says
        prefs.edit().putInt("map_layer_index", 4).putBoolean("show_noaa_no_longer_available_dialog", true).commit();
        // The close handler is called directly, so only the stored index 4 and the dialog flag
        // decide the outcome.
        main.onLayerPanelClosed();
        assertEquals("Mapnik", main.mapView.getTileProvider().getTileSource().name());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(main.layerTilesOverlay);
    }

    // an offline chart lies over the base map beneath the track, zones and read-outs, and
    // a tile read from its file redraws the map
    @Test
    public void offlineChartIsDrawnBeneathTheOverlaysAsItsTilesArrive() throws Exception {
        File dir = new File(SailGribApp.getAppBasePath(), "sailgrib/customchart");
        dir.mkdirs();
        // One fully red 256×256 PNG is used for every tile.
        Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(new File(dir, "red.mbtiles"), null);
        db.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        // Columns 120 to 135 and rows 84 to 95 at zoom 8, a 16 by 12 block. MBTiles counts rows
        // from the south, so each row is stored as 255 − y: with 2^8 = 256 rows, y 84 is stored as
        // 171.
        for (int x = 120; x < 136; x++) {
            for (int y = 84; y < 96; y++) {
                db.execSQL("insert into tiles values (8, ?, ?, ?)", new Object[]{x, 255 - y, png.toByteArray()});
            }
        }
        db.close();
        // Layer index 2, zoom 8 and the chart named in the comma-ended loaded_mbtiles_charts list
        // make the map open this file at start.
        prefs.edit().putInt("map_layer_index", 2).putInt("zoom_level", 8).putString("loaded_mbtiles_charts", "red.mbtiles,").commit();
        MainActivity main = startMap();
        assertTrue(main.layerTilesOverlay instanceof org.osmdroid.views.overlay.TilesOverlay);
        assertFalse(main.mapView.getOverlays().contains(main.layerTilesOverlay));

        View root = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen)); // asks for the tiles
        // Cleared after the first draw, so only an invalidation caused by an arriving tile can end
        // the wait.
        shadowOf(main.mapView).clearWasInvalidated();
        MainLooperWait.waitFor(() -> shadowOf(main.mapView).wasInvalidated());
        assertTrue(shadowOf(main.mapView).wasInvalidated());
        root.draw(new Canvas(screen));
        // After the redraw, more than a quarter of the window must be red.
        assertTrue(countPixels(screen, Color.RED) > screen.getWidth() * screen.getHeight() / 4);
    }

    // the route chosen is the panel's, with its waypoints and the next one active
    @Test
    public void navPanelShowsTheChosenRoute() throws Exception {
        RoutesTestFiles.copyAssets("route");
        // The route file is copied from assets first, and state 1 shows the nav panel.
        prefs.edit().putString("route", "la_rochelle_ile_d_aix.kml").putInt("stateButtonNavPanel", 1).commit();
        MainActivity main = startMap();
        // A Route read from the same file supplies the expected name and waypoint count.
        Route route = new Route("la_rochelle_ile_d_aix.kml", true);
        assertEquals(route.getName(), ((TextView) main.findViewById(R.id.textViewNavPanelRoute)).getText().toString());
        assertEquals(route.getWaypoints().size(), ((android.widget.Spinner) main.findViewById(R.id.spinnerNavPanelWaypoint)).getCount());
        // The active waypoint must be the route's second one, index 1.
        assertEquals(route.getWaypoints().get(1).getName(), main.getNavPanel().getActiveWaypoint().getName());
    }

    // a waypoint cleared from the panel stays cleared at the next start
    @Test
    public void aClearedWaypointIsNotRestored() {
        // Coordinates are stored but the status is false, so the panel must not restore a
        // waypoint.
        prefs.edit().putBoolean("nav_panel_active_wpt_status", false)
                .putFloat("nav_panel_active_wpt_latitude", 46.15f).putFloat("nav_panel_active_wpt_longitude", -1.17f).commit();
        assertNull(startMap().getNavPanel().getActiveWaypoint());
    }

    // a waypoint saved from another route stays the active one when this route is shown
    @Test
    public void aWaypointOfAnotherRouteStaysActive() throws Exception {
        RoutesTestFiles.copyAssets("route");
        prefs.edit().putString("route", "la_rochelle_ile_d_aix.kml").putInt("stateButtonNavPanel", 1)
                .putBoolean("nav_panel_active_wpt_status", true).putString("nav_panel_active_wpt_route_name", "other")
                .putString("nav_panel_active_wpt_name", "Mark").putFloat("nav_panel_active_wpt_latitude", 46.15f)
                .putFloat("nav_panel_active_wpt_longitude", -1.17f).commit();
        MainActivity main = startMap();
        // An extra idle lets the panel finish applying the route before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("Mark", main.getNavPanel().getActiveWaypoint().getName());
        // The stored name is kept too, so showing this route did not overwrite the saved waypoint.
        assertEquals("Mark", prefs.getString("nav_panel_active_wpt_name", ""));
    }

    // the custom GRIB region: its two corners lie halfway between the centre and the view's corners
    @Test
    public void customGribRegionIsPlacedOnTheVisibleMap() {
        prefs.edit().putBoolean("custom_region", true).commit();
        MainActivity main = startMap();
        org.osmdroid.api.IGeoPoint center = main.mapView.getMapCenter();
        org.osmdroid.api.IGeoPoint topLeft = main.mapView.getProjection().fromPixels(0, 0);
        // The corners are computed from the projection as the map starts; the tolerance is 0.01
        // degrees.
        assertEquals((center.getLatitude() + topLeft.getLatitude()) / 2, main.customGribRegion.getGeoPoint1().getLatitude(), 0.01);
        assertEquals((center.getLongitude() + topLeft.getLongitude()) / 2, main.customGribRegion.getGeoPoint1().getLongitude(), 0.01);
        // The second corner mirrors the first about the centre: with the centre at latitude 46.0
        // and corner 1 at 46.5, corner 2 lies at 45.5.
        assertEquals(center.getLatitude() * 2 - main.customGribRegion.getGeoPoint1().getLatitude(), main.customGribRegion.getGeoPoint2().getLatitude(), 0.01);
    }

    // a long press on the map offers to go there; the nav panel, hidden before, shows
    // the waypoint (the own-boat overlay fills it in state 1) and keeps it when the map starts again
    @Test
    public void longPressGoesToThePointInTheNavPanel() {
        MainActivity main = startMap();
        // No panel state is stored yet, so the panel starts hidden.
        assertEquals(View.GONE, main.findViewById(R.id.ll_nav_panel).getVisibility());
        double lat = main.mapView.getMapCenter().getLatitude();
        double lon = main.mapView.getMapCenter().getLongitude();
        // true means an overlay took the long press; it opens a dialog whose first item goes to
        // the pressed point.
        assertTrue(main.mapView.getOverlayManager().onLongPress(at(main.mapView), main.mapView));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);

        TextView route = main.findViewById(R.id.textViewNavPanelRoute);
        assertEquals("Route to WP", route.getText().toString());
        // Going to the point switches the panel to state 1 and saves the point's coordinates as
        // floats.
        assertEquals(1, prefs.getInt("stateButtonNavPanel", 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_nav_panel).getVisibility());
        assertEquals(lat, prefs.getFloat("nav_panel_active_wpt_latitude", 0), 0.01);
        assertEquals(lon, prefs.getFloat("nav_panel_active_wpt_longitude", 0), 0.01);

        // A second map reads those preferences back as an active waypoint named WP.
        MainActivity again = startMap();
        assertEquals("WP", again.getNavPanel().getActiveWaypoint().getName());
        assertEquals(lat, again.getNavPanel().getActiveWaypoint().getLatitude(), 0.01);
    }

    @Test
    public void aSingleTapIsLeftToTheOtherOverlays() {
        MainActivity main = startMap();
        // false means no overlay consumed the tap.
        assertFalse(main.mapView.getOverlayManager().onSingleTapUp(at(main.mapView), main.mapView));
    }

    // zoom buttons, and the lat/lon grid drawn when grid_coordinates is on
    @Test
    public void zoomButtonsAndGrid() {
        prefs.edit().putInt("zoom_level", 8).putBoolean("grid_coordinates", true).commit();
        MainActivity main = startMap();
        main.findViewById(R.id.imageButtonZoomIn).performClick();
        // Zoom is animated; idling two seconds of looper time lets it finish before the level is
        // read.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(9, main.mapView.getZoomLevel());
        main.findViewById(R.id.imageButtonZoomOut).performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(8, main.mapView.getZoomLevel());

        assertTrue(main.mapView.getOverlays().contains(main.displayGridOverlay));
        Bitmap bmp = Bitmap.createBitmap(main.mapView.getWidth(), main.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        // Only the grid overlay is drawn into an empty bitmap; more than 50 pixels no longer
        // transparent means lines were drawn.
        main.displayGridOverlay.draw(new Canvas(bmp), main.mapView, false);
        assertTrue(countPixels(bmp, 0) < bmp.getWidth() * bmp.getHeight() - 50);
    }

    // the boat's position from the GPS is drawn and shown in the nav panel while in
    // navigation (the drawer's instruments switch)
    @Test
    public void ownBoatFromTheGps() {
        prefs.edit().putInt("stateButtonNavPanel", 1).commit();
        MainActivity main = startMap();
        // The path's static overlay slot must hold a MyPathOverlay; one drawing in red is put
        // there if it doesn't.
        if (!(main.mapView.getOverlays().get(SailGribApp.getStaticOverlayPath()) instanceof MyPathOverlay)) {
            main.setStaticOverlay(SailGribApp.getStaticOverlayPath(), new MyPathOverlay(Color.RED, main.mapView));
        }
        prefs.edit().putBoolean("nmea_service_started", true).commit();
        // in_navigation must already be on right after nmea_service_started is committed.
        assertTrue(prefs.getBoolean("in_navigation", false));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.2);
        fix.setLongitude(-1.3);
        fix.setSpeed(3f);
        fix.setBearing(220f);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix is delivered through the main looper, hence the idle before it is read
        // back.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(46.2, main.myLocationOverlay.getLastFix().getLatitude(), 1e-9);
        // The map stores the latitude as a float; the 1e-4 tolerance allows for float rounding.
        assertEquals(46.2f, prefs.getFloat("mLastLocationLatitude", 0), 1e-4);

        // Centring on the fix puts the boat mid-bitmap so its drawing is not clipped.
        main.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(46.2, -1.3));
        Bitmap bmp = Bitmap.createBitmap(main.mapView.getWidth(), main.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        main.myLocationOverlay.draw(new Canvas(bmp), main.mapView, false);
        assertTrue(countPixels(bmp, 0) < bmp.getWidth() * bmp.getHeight() - 100);
        assertTrue(((TextView) main.findViewById(R.id.textViewNavPanelLatitude)).getText().toString().contains("46"));

        // with a position, the compass tool measures from the boat
        main.findViewById(R.id.fab_compass).performClick();
        // The first compass pin sits at the boat's latitude 46.2, not at the map centre.
        assertEquals(46.2, main.compassOverlay.createItem(0).getPoint().getLatitude(), 1e-4);
    }

    // when the fix expires, the GPS is listened to again and its next position still reaches the boat
    @Test
    public void aPositionAfterALostFixReachesTheBoat() {
        prefs.edit().putBoolean("nmea_service_started", true).commit();
        MainActivity main = startMap();
        // fixAcquired true with lastLocationMillis 0 makes the fix look long expired, so the
        // satellite status callback must clear it.
        main.myLocationOverlay.fixAcquired = true;
        main.myLocationOverlay.lastLocationMillis = 0;
        main.myLocationOverlay.gnssStatusCallback.onSatelliteStatusChanged(new android.location.GnssStatus.Builder().build());
        assertFalse(main.myLocationOverlay.fixAcquired);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.2);
        fix.setLongitude(-1.3);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // A position arriving after that must still reach the overlay.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(46.2, main.myLocationOverlay.getLastFix().getLatitude(), 1e-9);
    }

    // with the boat speed in m/s, the nav panel gives the distance to the waypoint in meters
    @Test
    public void distanceToTheWaypointInMeters() {
        // With unit_boat_speed "4" and an active waypoint Mark at 46.15N 1.17W stored, the panel
        // gives its distance from the fix below.
        prefs.edit().putBoolean("nmea_service_started", true).putInt("stateButtonNavPanel", 1).putString("unit_boat_speed", "4")
                .putBoolean("nav_panel_active_wpt_status", true).putString("nav_panel_active_wpt_name", "Mark")
                .putFloat("nav_panel_active_wpt_latitude", 46.15f).putFloat("nav_panel_active_wpt_longitude", -1.17f).commit();
        MainActivity main = startMap();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.2);
        fix.setLongitude(-1.3);
        fix.setSpeed(3f);
        fix.setBearing(220f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // The overlay is drawn before DTW is read, so a panel refreshed by drawing is up to date;
        // a 100×100 bitmap is enough.
        main.myLocationOverlay.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), main.mapView, false);
        String dtw = ((TextView) main.findViewById(R.id.textViewNavPanelDTW)).getText().toString();
        // From 46.2N 1.3W to 46.15N 1.17W: 0.05° of latitude is about 5,560 m and 0.13° of
        // longitude at that latitude about 10,020 m, about 11,460 m in all. The pattern accepts
        // any 11,xxx m with an optional DTW: prefix.
        assertTrue(dtw, dtw.matches("(DTW: )?11,\\d{3}m"));
    }

    // a map screen closed no longer follows the satellites nor the settings
    @Test
    public void aClosedMapStopsListening() {
        // The map goes through setup, pause, stop and destroy before anything is simulated.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        // On a live map a first fix would set fixAcquired and a new gps_source would move
        // gpsSource from 0; after destroy neither may change.
        main.myLocationOverlay.fixAcquired = false;
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatusFirstFix(1000);
        prefs.edit().putString("gps_source", "1").commit();
        ShadowLooper.idleMainLooper();
        assertFalse(main.myLocationOverlay.fixAcquired);
        assertEquals(0, main.myLocationOverlay.gpsSource);
    }

    // the compass button shows two pins with the distance and bearing between them
    @Test
    public void compassMeasuresBetweenTwoPins() {
        MainActivity main = startMap();
        main.findViewById(R.id.fab_compass).performClick();
        // The first click adds two pins, the first at the map centre and the second north of it; a
        // second click removes both.
        assertEquals(2, main.compassOverlay.size());
        org.osmdroid.views.overlay.OverlayItem first = main.compassOverlay.createItem(0);
        org.osmdroid.views.overlay.OverlayItem second = main.compassOverlay.createItem(1);
        assertEquals(main.mapView.getMapCenter().getLatitude(), first.getPoint().getLatitude(), 1e-4);
        assertTrue(second.getPoint().getLatitude() > first.getPoint().getLatitude());
        main.findViewById(R.id.fab_compass).performClick();
        assertEquals(0, main.compassOverlay.size());
    }

    // the centre target's box with the centre's latitude and longitude, off while a GRIB
    // lists the centre values
    @Test
    public void centreTargetShowsTheCentrePosition() {
        MainActivity main = startMap();
        MapCenterTargetOverlay target = (MapCenterTargetOverlay) main.mapView.getOverlays()
                .get(SailGribApp.getStaticOverlayMapcentertarget());
        Bitmap bmp = Bitmap.createBitmap(main.mapView.getWidth(), main.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        target.draw(new Canvas(bmp), main.mapView, false);
        // The text begins with "Lat :", two spaces, then the centre latitude in degrees and
        // minutes from GeoMath.
        assertTrue(target.text.startsWith("Lat :  " + GeoMath.convertLatitudeDectoDegMin(main.mapView.getMapCenter().getLatitude())));
        assertTrue(countPixels(bmp, 0) < bmp.getWidth() * bmp.getHeight() - 100);

        // Once disabled, the overlay must leave every pixel transparent.
        target.disableDrawing();
        Bitmap off = Bitmap.createBitmap(main.mapView.getWidth(), main.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        target.draw(new Canvas(off), main.mapView, false);
        assertEquals(off.getWidth() * off.getHeight(), countPixels(off, 0));
    }

    // offline charts: an sgtiles file is read as MBTiles, its rows counted from the south
    @Test
    public void sgtilesArchiveReadsTheTileOfTheRequestedRow() throws Exception {
        File file = new File(SailGribApp.getAppBasePath(), "chart.sgtiles");
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        // One tile at zoom 2, column 1, stored row 3, whose data begins with the byte 7.
        db.execSQL("insert into tiles values (2, 1, 3, ?)", new Object[]{new byte[]{7, 7}});
        db.close();
        com.valtarel.chart.SgTilesFileArchive archive = new com.valtarel.chart.SgTilesFileArchive(file, false);
        // row 3 from the south at zoom 2 is row 0 from the north
        assertEquals(7, archive.getInputStream(null, new org.osmdroid.tileprovider.MapTile(2, 1, 0)).read());
        // North row 3 maps to stored row 4 − 1 − 3 = 0, which holds no tile, so the archive
        // returns null.
        assertNull(archive.getInputStream(null, new org.osmdroid.tileprovider.MapTile(2, 1, 3)));
        archive.close();
    }

    // the tour of the map's buttons shows on the first start only
    @Test
    public void tourShowsOnTheFirstStartOnly() {
        // Clears the flag the @Before set, so this start counts as the first.
        prefs.edit().putBoolean("tap_target_prompts_shown", false).commit();
        MainActivity first = startMap();
        assertNotNull(AppStart.findPrompt(first.getWindow().getDecorView()));
        // The first start records the tour as shown, so the second finds no prompt.
        MainActivity second = startMap();
        assertNull(AppStart.findPrompt(second.getWindow().getDecorView()));
    }

    // the land mask is read from the shoreline shapefile and drawn
    @Test
    public void shorelineDrawsTheLandFromTheShapefile() throws Exception {
        // the file is not there yet at the start (the first run copies it in the background): the
        // map tries again when it puts its overlays back
        prefs.edit().putBoolean("draw_shoreline", true).putInt("zoom_level", 8).commit();
        MainActivity main = startMap();
        // With no file yet, the overlay has no reader.
        assertNull(main.shorelineOverlay.reader);
        File dir = new File(SailGribApp.getAppBasePath(), "sailgrib/shapefile");
        dir.mkdirs();
        // Copies the shapefile from the app assets into sailgrib/shapefile under the base path.
        try (InputStream in = SailGribApp.getAppContext().getAssets().open("shapefile/GSHHS_l_L1.shp");
             FileOutputStream out = new FileOutputStream(new File(dir, "GSHHS_l_L1.shp"))) {
            in.transferTo(out);
        }
        // Puts the overlays back as the map does, which tries the shapefile again.
        main.addTopOverlays();
        // Polls up to 100 times, 20 ms apart, idling the looper, until three polylines have
        // loaded.
        for (int i = 0; i < 100 && (main.shorelineOverlay.polylines == null || main.shorelineOverlay.polylines.size() < 3); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, main.shorelineOverlay.polylines.size());
        Bitmap bmp = Bitmap.createBitmap(main.mapView.getWidth(), main.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        main.shorelineOverlay.draw(new Canvas(bmp), main.mapView, false);
        // More than 20 pixels no longer transparent means land was drawn.
        assertTrue(countPixels(bmp, 0) < bmp.getWidth() * bmp.getHeight() - 20);
    }

    // asked for again while its file still loads (the map puts its overlays back as it starts), the shoreline loads whole
    @Test
    public void shorelineAskedForAgainWhileLoadingLoadsWhole() throws Exception {
        prefs.edit().putBoolean("draw_shoreline", true).commit();
        File dir = new File(SailGribApp.getAppBasePath(), "sailgrib/shapefile");
        dir.mkdirs();
        try (InputStream in = SailGribApp.getAppContext().getAssets().open("shapefile/GSHHS_l_L1.shp")) {
            java.nio.file.Files.copy(in, new File(dir, "GSHHS_l_L1.shp").toPath());
        }
        java.util.List<Runnable> loads = new java.util.ArrayList<>();
        // AsyncTask work is collected into the list instead of run, so every load queued by the
        // constructor and by setShapefile stays pending together.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ShorelineOverlay shoreline = new ShorelineOverlay(SailGribApp.getAppContext());
        shoreline.setShapefile();
        // Running each queued load in order must still end with exactly three polylines, neither
        // partial nor doubled.
        loads.forEach(Runnable::run);
        assertEquals(3, shoreline.polylines.size());
    }

    @Test
    public void shapefileReaderRefusesOtherFilesAndOversizedShapes() throws Exception {
        try {
            // A hundred zero bytes lack the shapefile code, so the constructor throws.
            new ShapeFileReader(new ByteArrayInputStream(new byte[100]));
            throw new AssertionError("a file without the shapefile code was read");
        } catch (InvalidShapeFileException expected) {
        }
        InputStream shp = SailGribApp.getAppContext().getAssets().open("shapefile/GSHHS_l_L1.shp");
        ShapeFileReader reader = new ShapeFileReader(shp);
        // The first shape is one part of 12 points with a minimum x of −2.0; the file holds three
        // shapes, after which next returns null.
        PolygonShape mainland = (PolygonShape) reader.next();
        assertEquals(1, mainland.getNumberOfParts());
        assertEquals(12, mainland.getPointsOfPart(0).length);
        assertEquals(-2.0, mainland.getBoxMinX(), 1e-9);
        reader.next();
        reader.next();
        assertNull(reader.next());

        org.nocrala.tools.gis.data.esri.shapefile.ValidationPreferences few =
                new org.nocrala.tools.gis.data.esri.shapefile.ValidationPreferences();
        // With a limit of 5 points per shape, reading the 12-point first shape throws.
        few.setMaxNumberOfPointsPerShape(5);
        try {
            new ShapeFileReader(SailGribApp.getAppContext().getAssets().open("shapefile/GSHHS_l_L1.shp"), few).next();
            throw new AssertionError("a shape over the point limit was read");
        } catch (InvalidShapeFileException expected) {
        }
    }

    /**
     * Counts pixels equal to the exact ARGB int given; with 0 it counts fully transparent pixels,
     * which is what a new ARGB_8888 bitmap holds wherever nothing was drawn.
     */
    static int countPixels(Bitmap bmp, int color) {
        int n = 0;
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                if (bmp.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }
}
