/*
 * Robolectric tests of the beacon (mark) features, run against the real activities and the beacon
 * database: adding a beacon from a map long press, limits kept by the editor, dragging a shipped
 * mark, importing marks from CSV, and saving marks as CSV and GPX. The activities share no objects
 * here, so each test reads its results back through a fresh DB_Beacons rather than from the
 * screens. Imports run in the background, so waitFor polls by name before find is trusted.
 * longPressAndChoose drives the map's long-press dialog by list position, and the tests use
 * positions 1, 2 and 3 for a new beacon, editing a nearby one and moving one.
 */
package com.valtarel.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.valtarel.R;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.RoutesTestFiles;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * Builds a new DB_Beacons on each call and scans its whole list, returning the first beacon
     * whose name matches exactly, or null when none does, so callers that dereference the result
     * need the name to exist first.
     */
    static Beacon find(String name) {
        for (Beacon beacon : new DB_Beacons().getBeaconList()) {
            if (beacon.getName().equals(name)) return beacon;
        }
        return null;
    }

    /** Waits for the database's background import (first-run marks or a loaded file). */
    static void waitFor(String name) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 seconds; the loop ends silently either way, so a
        // timeout only shows later as a null from find. Idling the main looper each round lets
        // completion work posted by the import run.
        for (int i = 0; i < 100 && find(name) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    static void longPressAndChoose(MainActivity main, double lat, double lon, int item) {
        main.longPressHelper(new GeoPoint(lat, lon));
        // Relies on the long press having already shown its AlertDialog, since the latest dialog
        // is taken without waiting.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // The row view comes from the dialog's own adapter, so the click listener receives a real
        // row at the chosen position.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        // Runs work posted by the click, such as starting the editor, before the caller inspects
        // the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aBeaconAddedAtAMapPointIsSavedAndShownOnTheMap() {
        MainActivity main = RoutesTestFiles.startMap();
        longPressAndChoose(main, 46.2, -1.4, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BeaconEditActivityDDM.class.getName(), intent.getComponent().getClassName());
        // Default 0 tells a missing extra apart from the -1 the map sends for a beacon that does
        // not exist yet.
        assertEquals(-1, intent.getIntExtra("beaconId", 0));

        BeaconEditActivityDDM editor = Robolectric.buildActivity(BeaconEditActivityDDM.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.editTextBeaconName)).setText("Buoy_A");
        editor.findViewById(R.id.buttonActivate).performClick();
        Beacon saved = find("Buoy_A");
        assertEquals(46.2, saved.getLatitude(), 0.001);
        assertEquals(-1.4, saved.getLongitude(), 0.001);

        // Returning to the map refreshes the overlay even with RESULT_CANCELED; the loop ORs every
        // item's title, so the new beacon's position in the overlay does not matter.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        boolean shown = false;
        for (int i = 0; i < main.beaconItemizedOverlay.size(); i++) {
            shown |= "Buoy_A".equals(main.beaconItemizedOverlay.getItem(i).getTitle());
        }
        assertTrue(shown);
    }

    /** Cancel in the delete confirmation keeps the editor and its edits; 90 degrees and some minutes save as 90. */
    @Test
    public void cancellingTheDeleteKeepsTheEditsAndTheLatitudeStaysAtMost90() {
        // Starts the editor directly with the extras the map would send for a new beacon, near the
        // pole so that picking 90 degrees is reachable.
        Intent intent = new Intent().putExtra("beaconId", -1).putExtra("latitude", 89.9).putExtra("longitude", -1.4);
        BeaconEditActivityDDM editor = Robolectric.buildActivity(BeaconEditActivityDDM.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.editTextBeaconName)).setText("Pole_mark");
        ((NumberPicker) editor.findViewById(R.id.numberPickerLatDeg)).setValue(90);
        ((NumberPicker) editor.findViewById(R.id.numberPickerLatMin)).setValue(30);
        editor.findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // isFinishing stays false only if the negative button left the editor open.
        assertFalse(editor.isFinishing());

        editor.findViewById(R.id.buttonActivate).performClick();
        // 90 degrees and 30 minutes would be 90.5; the saved latitude must be exactly 90.0.
        assertEquals(90.0, find("Pole_mark").getLatitude(), 1e-9);
    }

    @Test
    public void theShippedMarksCanBeEditedAndDraggedAndTheNavPanelFollows() throws Exception {
        MainActivity main = RoutesTestFiles.startMap();
        // Shipped marks are imported in the background on the first run, hence waiting for one of
        // them by name.
        waitFor("Chauveau");
        Beacon chauveau = find("Chauveau");
        // Pressing 0.001 degrees north of the mark and choosing item 2 must pass that mark's id,
        // checked by looking the id back up in the database.
        longPressAndChoose(main, chauveau.getLatitude() + 0.001, chauveau.getLongitude(), 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Chauveau", new DB_Beacons().getBeacon(intent.getIntExtra("beaconId", 0)).getName());

        // going to the beacon makes it the active waypoint; then it is moved on the map
        main.goTo(chauveau.getLatitude(), chauveau.getLongitude());
        // Zoom and centre are fixed so that toPixels below maps the mark into the view, and
        // drawBeacons at the same zoom gives the overlay items the touch can hit.
        main.mapView.getController().setZoom(12);
        main.mapView.getController().setCenter(new GeoPoint(chauveau.getLatitude(), chauveau.getLongitude()));
        ShadowLooper.idleMainLooper();
        main.beaconItemizedOverlay.drawBeacons(12);
        longPressAndChoose(main, chauveau.getLatitude(), chauveau.getLongitude(), 3);
        Point from = main.mapView.getProjection().toPixels(new GeoPoint(chauveau.getLatitude(), chauveau.getLongitude()), null);
        long t = SystemClock.uptimeMillis();
        // The press starts 5 px above the projected mark and moves 100 px east over 200 ms; at
        // zoom 12 with 256-pixel tiles 100 px is about 0.034 degrees, above the 0.01 the assertion
        // needs.
        main.beaconItemizedOverlay.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y - 5, 0), main.mapView);
        main.beaconItemizedOverlay.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, from.x + 50, from.y - 5, 0), main.mapView);
        main.beaconItemizedOverlay.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, from.x + 100, from.y - 5, 0), main.mapView);

        Beacon moved = find("Chauveau");
        assertTrue(moved.getLongitude() > chauveau.getLongitude() + 0.01);
        // The nav panel's active waypoint, set by goTo, has to follow the dragged mark to the same
        // longitude.
        assertEquals(moved.getLongitude(), main.navPanel.getActiveWaypoint().getLongitude(), 1e-9);
    }

    @Test
    public void beaconsAreLoadedFromACsvFile() throws Exception {
        // Column order name, description, light, latitude, longitude, image_filename; the file is
        // written under sailgrib/marks, where the loader is expected to list it.
        RoutesTestFiles.write("sailgrib/marks/club.csv", "name,description,light,latitude,longitude,image_filename\n"
                + "Club_mark,Club race mark,,46.1000,-1.3000,beacon_regatta_yellow_1.png\n");
        MainActivity main = RoutesTestFiles.startMap();
        Intent intent = RoutesTestFiles.choose(main, com.valtarel.paid.R.id.nav_beacons_load);
        LoadBeaconsActivity loader = Robolectric.buildActivity(LoadBeaconsActivity.class, intent).setup().get();
        ListView files = loader.getListView();
        // Stays -1 if no row names club.csv; when several match, the last one is kept.
        int club = -1;
        for (int i = 0; i < files.getCount(); i++) {
            if (((String) files.getItemAtPosition(i)).contains("club.csv")) club = i;
        }
        // Clicking the row starts the import in the background, so the result is awaited by name
        // rather than read at once.
        loader.onListItemClick(files, null, club, club);
        waitFor("Club_mark");
        assertEquals("beacon_regatta_yellow_1.png", find("Club_mark").getImage_filename());
    }

    /** A row without its image file name does not stop the rows after it from loading. */
    @Test
    public void rowsAfterACsvRowWithoutAnImageAreLoaded() throws Exception {
        File rocks = new File(LoadBeaconsActivity.beaconDirectoryPath, "rocks.csv");
        // mkdirs because the marks folder may not exist yet in a fresh test environment.
        rocks.getParentFile().mkdirs();
        // The first data row ends with an empty image_filename field; the second has both a light
        // and an image.
        java.nio.file.Files.write(rocks.toPath(),
                ("name,description,light,latitude,longitude,image_filename\nRock_mark,Submerged rock,,46.1200,-1.2500,\n"
                + "Tower_mark,Tower,Q(9)15s,46.1300,-1.2600,beacon_cardinal_west.png\n").getBytes("UTF-8"));
        LoadBeaconsActivity loader = Robolectric.buildActivity(LoadBeaconsActivity.class).setup().get();
        ListView files = loader.getListView();
        for (int i = 0; i < files.getCount(); i++) {
            if (((String) files.getItemAtPosition(i)).contains("rocks.csv")) loader.onListItemClick(files, null, i, i);
        }
        // Waiting on the second row shows that the first row's empty image field did not stop the
        // import.
        waitFor("Tower_mark");
        assertEquals(-1.26, find("Tower_mark").getLongitude(), 1e-9);
    }

    /** Without a location permission the saver reads no fix and measures from (0, 0). */
    @Test
    public void theSaverReadsNoFixWithoutALocationPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        SaveBeaconsCSVActivity saver = Robolectric.buildActivity(SaveBeaconsCSVActivity.class).setup().get();
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.15);
        // A GPS fix at 46.15 is on offer, so a latitude of 0 means the saver did not read it, not
        // that there was none.
        shadowOf(saver.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertEquals(0, saver.getCurrentLocation().getLatitude(), 0);
    }

    @Test
    public void chosenBeaconsAreSavedAsCsvAndGpx() throws Exception {
        MainActivity main = RoutesTestFiles.startMap();
        waitFor("Chauveau");
        Intent intent = RoutesTestFiles.choose(main, com.valtarel.paid.R.id.nav_beacons_save);
        SaveBeaconsCSVActivity saver = Robolectric.buildActivity(SaveBeaconsCSVActivity.class, intent).setup().get();
        ((EditText) saver.findViewById(R.id.editTextFileName)).setText("mine");
        // buttonAll selects every beacon before buttonActivate saves them under the typed name.
        saver.findViewById(R.id.buttonAll).performClick();
        saver.findViewById(R.id.buttonActivate).performClick();
        ShadowLooper.idleMainLooper();

        File marks = new File(SaveBeaconsCSVActivity.beaconDirectoryPath); // fixed when the class first loads
        // One save gives three files: mine.gpx, a GP39_-prefixed GPX and mine.csv, which must list
        // both shipped marks.
        assertTrue(new File(marks, "mine.gpx").exists());
        assertTrue(new File(marks, "GP39_mine.gpx").exists());
        String csv = new String(java.nio.file.Files.readAllBytes(new File(marks, "mine.csv").toPath()), "UTF-8");
        assertTrue(csv.contains("Chauveau"));
        assertTrue(csv.contains("Fort_Boyard"));
    }
}
