/*
 * Drives the no-go zone screens under Robolectric and checks what they leave behind. KML files are
 * copied from the shipped assets or written into the app base path. The tests then click through
 * the chooser, the zone editor and the point editors, and read the results from two places: the
 * "loaded_nogozone_files" preference and the files themselves, parsed again with
 * NoGoZoneKmlFileReader. That preference holds file names, each followed by a comma, so one ticked
 * file reads as "name.kml,". The preference and the files are shared between a screen and these
 * helpers, so each test writes what it needs before it builds an activity.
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
import android.widget.ListView;
import android.widget.NumberPicker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoGoZoneTest {

    /**
     * Returns "" when the key was never written, which is what the deletion test expects once
     * nothing is loaded.
     */
    static String loaded() {
        return PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).getString("loaded_nogozone_files", "");
    }

    /**
     * commit() writes synchronously, so the list is stored before the map activity that the caller
     * starts next reads it.
     */
    static void load(String files) {
        PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).edit().putString("loaded_nogozone_files", files).commit();
    }

    /**
     * Parses the file again from disk under sailgrib/nogozone, so the assertions see what an
     * activity saved rather than its in-memory copy.
     */
    static NoGoZone read(String file) {
        return new NoGoZoneKmlFileReader().getNoGoZone(new File(SailGribApp.getAppBasePath(), "sailgrib/nogozone/" + file));
    }

    @Test
    public void theChosenZonesAreDrawnOnTheMap() throws Exception {
        RoutesTestFiles.copyAssets("nogozone");
        MainActivity main = RoutesTestFiles.startMap();
        // The drawer item returns the chooser's intent, which carries the map centre as
        // "centerLat".
        Intent intent = RoutesTestFiles.choose(main, R.id.nav_nogozones);
        assertEquals(46.15, intent.getDoubleExtra("centerLat", 0), 0.01);

        NoGoZoneChooserActivity chooser = Robolectric.buildActivity(NoGoZoneChooserActivity.class, intent).setup().get();
        // The shipped asset folder gives two rows. All followed by Activate stores both names,
        // each with its trailing comma.
        assertEquals(2, chooser.getListView().getCount());
        chooser.findViewById(R.id.buttonAll).performClick();
        chooser.findViewById(R.id.buttonActivate).performClick();
        assertEquals("ile_d_aix.kml,ile_de_re_east.kml,", loaded());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // Hands the chooser's result back to main as its activity result. The zone list and the
        // overlay checked next are what main holds after that.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals(2, main.noGoZones.size());
        assertEquals("ile_d_aix", main.noGoZones.get(0).getZoneName());
        NoGoZoneOverlay overlay = (NoGoZoneOverlay) main.mapView.getOverlays().get(SailGribApp.getStaticOverlayNogozones());
        // Compares the lists by equality, so the overlay must hold the same zones in the same
        // order as main.
        assertEquals(main.noGoZones, overlay.noGoZones);
    }

    /**
     * A three-point ring with an unrepeated closing point, placed far from the Charente coast. The
     * Around me tests use it as a zone that must stay unticked.
     */
    static final String FAR_ZONE = "<kml><Document><name>azores.kml</name><Placemark><description>azores</description>"
            + "<Polygon><outerBoundaryIs><LinearRing><coordinates>-28.7,38.5,0 -28.6,38.5,0 -28.6,38.6,0</coordinates></LinearRing></outerBoundaryIs></Polygon>"
            + "</Placemark></Document></kml>";

    @Test
    public void aroundMeTicksOnlyTheZonesWithin500MilesOfTheMapCentre() throws Exception {
        RoutesTestFiles.copyAssets("nogozone");
        RoutesTestFiles.write("sailgrib/nogozone/azores.kml", FAR_ZONE);
        // This centre lies inside the Ile d'Aix box, so both shipped zones are close to it.
        Intent intent = new Intent().putExtra("centerLat", 46.015).putExtra("centerLon", -1.17);
        NoGoZoneChooserActivity chooser = Robolectric.buildActivity(NoGoZoneChooserActivity.class, intent).setup().get();
        chooser.findViewById(R.id.buttonAroundMe).performClick();
        // Runs any work the button posted to the main looper before Activate reads the ticks.
        ShadowLooper.idleMainLooper();
        chooser.findViewById(R.id.buttonActivate).performClick();
        assertEquals("ile_d_aix.kml,ile_de_re_east.kml,", loaded());
    }

    @Test
    public void aroundMeTicksTheRowOfEachZonePastAnEmptyFile() throws Exception {
        RoutesTestFiles.copyAssets("nogozone");
        // An empty file still gets a row but holds no zone. The expected list shows that the ticks
        // land on the zone files' own rows and not on shifted ones.
        RoutesTestFiles.write("sailgrib/nogozone/empty.kml", "");
        RoutesTestFiles.write("sailgrib/nogozone/azores.kml", FAR_ZONE);
        Intent intent = new Intent().putExtra("centerLat", 46.015).putExtra("centerLon", -1.17);
        NoGoZoneChooserActivity chooser = Robolectric.buildActivity(NoGoZoneChooserActivity.class, intent).setup().get();
        chooser.findViewById(R.id.buttonAroundMe).performClick();
        chooser.findViewById(R.id.buttonActivate).performClick();
        assertEquals("ile_d_aix.kml,ile_de_re_east.kml,", loaded());
    }

    @Test
    public void aPlacemarkWithoutDescriptionAndWithLineSeparatedPairsIsRead() throws Exception {
        // Uses lon,lat pairs without altitude, one per line, and a placemark named by <name>
        // instead of <description>. The four pairs repeat the first point at the end, and the
        // reader keeps all four. The maximum latitude, 46.1, comes from the third pair.
        RoutesTestFiles.write("sailgrib/nogozone/pairs.kml", "<kml><Document><name>pairs.kml</name><Placemark><name>reef</name>"
                + "<Polygon><outerBoundaryIs><LinearRing><coordinates>\n-1,46\n-1.1,46\n-1.1,46.1\n-1,46\n</coordinates></LinearRing></outerBoundaryIs></Polygon>"
                + "</Placemark></Document></kml>");
        NoGoZone zone = read("pairs.kml");
        assertEquals(1, zone.getPolygons().size());
        assertEquals(4, zone.getPolygons().get(0).getPoints().size());
        assertEquals(46.1, zone.getPolygons().get(0).getMaxLat(), 1e-9);
    }

    @Test
    public void deletingMovesTheTickedFilesToBack() throws Exception {
        File dir = RoutesTestFiles.copyAssets("nogozone");
        Intent intent = new Intent().putExtra("centerLat", 46.0).putExtra("centerLon", -1.0);
        NoGoZoneChooserActivity chooser = Robolectric.buildActivity(NoGoZoneChooserActivity.class, intent).setup().get();
        // Row 0 is ile_d_aix.kml, as the file that moves shows.
        chooser.getListView().setItemChecked(0, true);
        chooser.findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The move runs only after the positive button confirms it and the looper is idled. The
        // file then sits under back/ and has left the folder.
        ShadowLooper.idleMainLooper();
        assertTrue(new File(dir, "back/ile_d_aix.kml").exists());
        assertFalse(new File(dir, "ile_d_aix.kml").exists());
        assertEquals("", loaded());
    }

    @Test
    public void theEditorRenamesTheZoneAndOpensAVertexThatThenMoves() throws Exception {
        RoutesTestFiles.copyAssets("nogozone");
        // Marks Aix as loaded, so the editor opened from the map works on that file.
        load("ile_d_aix.kml,");
        MainActivity main = RoutesTestFiles.startMap();
        Intent intent = RoutesTestFiles.choose(main, R.id.nav_nogozone_edit);
        NoGoZoneEditActivity editor = Robolectric.buildActivity(NoGoZoneEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        ListView points = editor.findViewById(R.id.listViewPoint);
        assertEquals(5, points.getAdapter().getCount());
        // Tapping row 1 starts the DDM point editor with the file name and with pointId set to the
        // row position, 1.
        points.performItemClick(points.getAdapter().getView(1, null, points), 1, 1);
        Intent pointIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(NoGoZonePointEditActivityDDM.class.getName(), pointIntent.getComponent().getClassName());
        assertEquals("ile_d_aix.kml", pointIntent.getStringExtra("kmlFileName"));
        assertEquals(1, pointIntent.getIntExtra("pointId", -1));

        ((android.widget.EditText) editor.findViewById(R.id.editTextNoGoZoneName)).setText("Aix");
        // Activate writes the new name into the file's first polygon, which read() then sees on
        // disk.
        editor.findViewById(R.id.buttonActivate).performClick();
        assertEquals("Aix", read("ile_d_aix.kml").getPolygons().get(0).name);
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // After the editor's result, the points overlay is the last overlay in the map's list.
        assertTrue(main.mapView.getOverlays().get(main.mapView.getOverlays().size() - 1) instanceof NoGoZonePointsOverlay);

        Intent dd = new Intent().putExtra("kmlFileName", "ile_d_aix.kml").putExtra("pointId", 1);
        NoGoZonePointEditActivityDD point = Robolectric.buildActivity(NoGoZonePointEditActivityDD.class, dd).setup().get();
        assertEquals(46, ((NumberPicker) point.findViewById(R.id.numberPickerLatDeg)).getValue());
        ((NumberPicker) point.findViewById(R.id.numberPickerLatDec)).setValue(100);
        point.findViewById(R.id.buttonActivate).performClick();
        assertEquals(46.1, read("ile_d_aix.kml").getPolygons().get(0).getPoints().get(1).getLatitude(), 1e-6);
    }

    @Test
    public void aZoneKeepsAtLeastThreePoints() throws Exception {
        // A ring of exactly three points, not closed.
        RoutesTestFiles.write("sailgrib/nogozone/tri.kml", "<kml><Document><name>tri.kml</name><Placemark><description>tri</description>"
                + "<Polygon><outerBoundaryIs><LinearRing><coordinates>-1,46,0 -1.1,46,0 -1.1,46.1,0</coordinates></LinearRing></outerBoundaryIs></Polygon>"
                + "</Placemark></Document></kml>");
        Intent intent = new Intent().putExtra("kmlFileName", "tri.kml").putExtra("pointId", 0);
        NoGoZonePointEditActivityDD point = Robolectric.buildActivity(NoGoZonePointEditActivityDD.class, intent).setup().get();
        // Deleting a point from it is refused: the file still has three points, and a toast shows
        // the need-3-points message.
        point.findViewById(R.id.buttonDelete).performClick();
        assertEquals(3, read("tri.kml").getPolygons().get(0).getPoints().size());
        assertEquals(point.getString(R.string.nogozone_point_editor_message_need_3_points), ShadowToast.getTextOfLatestToast());
    }
}
