/*
 * Robolectric tests of the route screens, working on real files under the app base path and the
 * default shared preferences. Most tests copy the shipped route assets, start the map, choose a
 * drawer item, and build the started screen from the recorded Intent so it gets the same extras.
 * They then click its buttons and check the files, the "route" preference and the result. The
 * editor's result is handed back to the map with receiveResult, and the map's routeOverlays are
 * counted. The last tests call GPXFileReader directly on small GPX files.
 */
package com.valtarel.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /**
     * The route file among the copied assets; the tests expect four waypoints in it, so three
     * legs.
     */
    static final String ROUTE = "la_rochelle_ile_d_aix.kml";

    /**
     * Folder where copyAssets("route") puts the routes; its gpx/ and back/ subfolders hold the GPX
     * copies and the deleted routes.
     */
    static File routeDir() {
        return new File(SailGribApp.getAppBasePath(), "sailgrib/route");
    }

    @Test
    public void aSavedRouteBecomesTheActiveRouteDrawnWithItsLegsAndAGpxCopy() throws Exception {
        RoutesTestFiles.copyAssets("route");
        MainActivity main = RoutesTestFiles.startMap();
        Intent intent = RoutesTestFiles.choose(main, R.id.nav_routes);
        RouteEditActivity editor = Robolectric.buildActivity(RouteEditActivity.class, intent).setup().get();
        // Runs the work posted to the main looper during setup, so the waypoint list is filled
        // before its rows are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(4, ((ListView) editor.findViewById(R.id.listViewWpt)).getAdapter().getCount());

        // OK returns RESULT_OK with the file name as extra, stores it as the active route and
        // writes a GPX copy in gpx/.
        editor.findViewById(R.id.buttonOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(ROUTE, shadowOf(editor).getResultIntent().getStringExtra("routeFileName"));
        assertEquals(ROUTE, PreferenceManager.getDefaultSharedPreferences(editor).getString("route", ""));
        assertTrue(new File(routeDir(), "gpx/la_rochelle_ile_d_aix.gpx").exists());

        // Delivers the editor's result to the map as the answer to the Intent it started, which
        // makes the map rebuild its route overlays.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        RouteWaypointsOverlay pins = null;
        int legs = 0;
        // The map holds one RouteWaypointsOverlay of pins and one GreatCircleLineOverlay per leg,
        // so 4 waypoints give 3 legs.
        for (Overlay overlay : main.routeOverlays) {
            if (overlay instanceof RouteWaypointsOverlay) pins = (RouteWaypointsOverlay) overlay;
            if (overlay instanceof GreatCircleLineOverlay) legs++;
        }
        assertEquals(4, pins.size());
        // Index 1 is the route's second waypoint, as in the editor's list.
        assertEquals("Chauveau", pins.getItem(1).getTitle());
        assertEquals(3, legs);
    }

    @Test
    public void aWaypointEditorSavesTheMarkSideAndTheMapRedrawsTheRoute() throws Exception {
        RoutesTestFiles.copyAssets("route");
        MainActivity main = RoutesTestFiles.startMap();
        Intent intent = RoutesTestFiles.choose(main, R.id.nav_routes);
        RouteEditActivity editor = Robolectric.buildActivity(RouteEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = editor.findViewById(R.id.listViewWpt);
        // Clicking row 1 makes the editor start the DDM waypoint editor for that waypoint,
        // recorded by the shadow.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent wpt = shadowOf(editor).getNextStartedActivity();
        assertEquals(RouteWaypointEditActivityDDM.class.getName(), wpt.getComponent().getClassName());

        RouteWaypointEditActivityDDM waypoint = Robolectric.buildActivity(RouteWaypointEditActivityDDM.class, wpt).setup().get();
        ((EditText) waypoint.findViewById(R.id.editTextWaypointName)).setText("Aix");
        waypoint.findViewById(R.id.radioBuoyStarboard).performClick();
        // Activate writes the change into the route KML, so reading the file back checks what was
        // saved.
        waypoint.findViewById(R.id.buttonActivate).performClick();
        java.util.List<Waypoint> saved = new RouteKmlFileReader().getWaypoints(new File(routeDir(), ROUTE));
        assertEquals("Aix", saved.get(1).getName());
        // starboard marks are stored as positive codes, port marks as negative ones
        assertTrue(saved.get(1).getAltitude() > 0);

        // Cancel after a waypoint edit ends the editor with result code 1.
        editor.findViewById(R.id.buttonCancel).performClick();
        assertEquals(1, shadowOf(editor).getResultCode());
        // The active route is stored here so the map has a route to draw when it gets result 1.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("route", ROUTE).commit();
        shadowOf(main).receiveResult(intent, 1, shadowOf(editor).getResultIntent());
        // One pin overlay plus the three legs of the four waypoints.
        assertEquals(1 + 3, main.routeOverlays.size());
    }

    @Test
    public void aWaypointTappedInTheReversedListOpensThatWaypoint() throws Exception {
        RoutesTestFiles.copyAssets("route");
        Intent intent = RoutesTestFiles.choose(RoutesTestFiles.startMap(), R.id.nav_routes);
        RouteEditActivity editor = Robolectric.buildActivity(RouteEditActivity.class, intent).setup().get();
        editor.findViewById(R.id.buttonReverseRoute).performClick();
        ListView list = editor.findViewById(R.id.listViewWpt);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // the first row is now the route's last waypoint, the file's fourth
        assertEquals(3, shadowOf(editor).getNextStartedActivity().getIntExtra("myWaypointId", -1));
    }

    @Test
    public void deletingARouteMovesItToBackAndTakesItOffTheMap() throws Exception {
        RoutesTestFiles.copyAssets("route");
        // Setting the active route before the map starts makes it draw it at once: 1 pin overlay +
        // 3 legs = 4.
        PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).edit().putString("route", ROUTE).commit();
        MainActivity main = RoutesTestFiles.startMap();
        assertEquals(4, main.routeOverlays.size());
        Intent intent = RoutesTestFiles.choose(main, R.id.nav_routes);
        RouteEditActivity editor = Robolectric.buildActivity(RouteEditActivity.class, intent).setup().get();
        // Delete asks for confirmation first; the dialog's positive button confirms it.
        editor.findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Deletion ends the editor with result code 2 and moves the file into back/ instead of
        // erasing it.
        assertEquals(2, shadowOf(editor).getResultCode());
        assertTrue(new File(routeDir(), "back/" + ROUTE).exists());
        assertFalse(new File(routeDir(), ROUTE).exists());

        // Result 2 takes every route overlay off the map.
        shadowOf(main).receiveResult(intent, 2, shadowOf(editor).getResultIntent());
        assertEquals(0, main.routeOverlays.size());
    }

    @Test
    public void aGpxFileIsImportedAsAKmlRoute() throws Exception {
        // A three-point route, written newer than the single-point file below.
        RoutesTestFiles.write("sailgrib/route/passage.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\"><rte><name>Passage</name>"
                + "<rtept lat=\"46.10\" lon=\"-1.20\"><name>A</name></rtept><rtept lat=\"46.00\" lon=\"-1.30\"><name>B</name></rtept>"
                + "<rtept lat=\"45.90\" lon=\"-1.25\"><name>C</name></rtept></rte></gpx>");
        // Backdating by a minute makes this file the older one, so it is listed second.
        RoutesTestFiles.write("sailgrib/route/single.gpx", "<?xml version=\"1.0\"?><gpx><rte><name>Single</name>"
                + "<rtept lat=\"46.10\" lon=\"-1.20\"/></rte></gpx>").setLastModified(System.currentTimeMillis() - 60000);
        // Not a .gpx file, so the list shows only the two GPX files.
        RoutesTestFiles.write("sailgrib/route/notes.txt", "not a route");
        // not the first run: the shipped GPX route is not copied in beside these
        PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).edit()
                .putBoolean("shared_sailgrib_dir_copied", true).commit();
        Intent intent = RoutesTestFiles.choose(RoutesTestFiles.startMap(), R.id.nav_gpx_import);
        GPXFileListActivity list = Robolectric.buildActivity(GPXFileListActivity.class, intent).setup().get();
        assertEquals(2, list.getListView().getCount());

        // newest first: a route needs two points at least, so the older file is refused
        list.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // The one-point file gives no KML and a dialog with the failure title.
        assertFalse(new File(routeDir(), "single.kml").exists());
        assertEquals(list.getString(R.string.dialog_title_gpx_file_failed_to_import),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        list.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // The import wrote passage.kml beside the GPX; reading it back gives the three points in
        // order, the third at 45.90.
        Route imported = new Route("passage.kml", true);
        assertEquals(3, imported.getWaypointsCount());
        assertEquals(45.90, imported.getWaypoints().get(2).getLatitude(), 1e-9);
    }

    // some plotters write an empty name or time; the import reads the point all the same
    @Test
    public void aGpxPointWithAnEmptyNameOrTimeIsRead() throws Exception {
        File gpx = RoutesTestFiles.write("sailgrib/blank.gpx", "<?xml version=\"1.0\"?><gpx><rte><name>Blank</name>"
                + "<rtept lat=\"46.10\" lon=\"-1.20\"><name/><time/></rtept><rtept lat=\"46.00\" lon=\"-1.30\"><name></name></rtept></rte></gpx>");
        // Both points count although their name and time elements are empty.
        assertEquals(2, new GPXFileReader().getPoints(gpx).size());
    }

    // a point without its longitude fails the import, as an unreadable file does
    @Test
    public void aGpxPointWithoutItsLongitudeFailsTheReading() throws Exception {
        File gpx = RoutesTestFiles.write("sailgrib/nolon.gpx", "<?xml version=\"1.0\"?><gpx><rte><rtept lat=\"46.10\" lon=\"-1.20\"/><rtept lat=\"46.00\"/></rte></gpx>");
        // One unreadable point makes the reader return null instead of the points it read.
        assertEquals(null, new GPXFileReader().getPoints(gpx));
    }
}
