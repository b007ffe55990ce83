/*
 * Robolectric tests of slow zones: polygons stored as KML files under sailgrib/slowzone, each
 * carrying a polar efficiency. writeZone builds each file from a fixed template with efficiency
 * 0.5, and read parses a file back with SlowZoneKmlFileReader, so each test can check what the
 * chooser, the zone editor and the vertex editor saved to disk. The map side is checked by passing
 * the screens' result intents back to MainActivity and looking at its slowZones list and overlays,
 * while SlowZoneCheck is tested directly on two separate zones.
 */
package com.valtarel.slow_zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.valtarel.R;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.RoutesTestFiles;
import com.valtarel.paid.SailGribApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SlowZoneTest {

    /**
     * Writes name.kml with a single placemark: efficiency 0.5 in the sg namespace, the name as
     * description, and the coordinates as one outer ring of space-separated lon,lat,alt triples.
     */
    static void writeZone(String name, String coordinates) throws Exception {
        RoutesTestFiles.write("sailgrib/slowzone/" + name + ".kml", "<kml xmlns:sg=\"http://www.sailgrib.com\"><Document><name>" + name + ".kml</name>"
                + "<Placemark><ExtendedData><sg:polar_efficiency>0.5</sg:polar_efficiency></ExtendedData><description>" + name + "</description>"
                + "<Polygon><outerBoundaryIs><LinearRing><coordinates>" + coordinates + "</coordinates></LinearRing></outerBoundaryIs></Polygon>"
                + "</Placemark></Document></kml>");
    }

    /**
     * Parses the file afresh on each call, so asserts see what the editors actually saved rather
     * than an in-memory copy.
     */
    static SlowZone read(String file) {
        return new SlowZoneKmlFileReader().getSlowZone(new File(SailGribApp.getAppBasePath(), "sailgrib/slowzone/" + file));
    }

    /**
     * A square 0.1 degree a side, longitude -1.2 to -1.1 and latitude 46.1 to 46.2; the fifth
     * point repeats the first, so the editor lists 5 points.
     */
    static final String BAY = "-1.2,46.1,0 -1.1,46.1,0 -1.1,46.2,0 -1.2,46.2,0 -1.2,46.1,0";

    @Test
    public void theChosenSlowZonesAreDrawnWithTheirEfficiency() throws Exception {
        writeZone("bay", BAY);
        MainActivity main = RoutesTestFiles.startMap();
        Intent intent = RoutesTestFiles.choose(main, com.valtarel.paid.R.id.nav_slowzones);
        SlowZoneChooserActivity chooser = Robolectric.buildActivity(SlowZoneChooserActivity.class, intent).setup().get();
        // Select all, then activate; the chosen names are stored comma-terminated, so one file
        // gives bay.kml, with a trailing comma.
        chooser.findViewById(R.id.buttonAll).performClick();
        chooser.findViewById(R.id.buttonActivate).performClick();
        assertEquals("bay.kml,", PreferenceManager.getDefaultSharedPreferences(chooser).getString("loaded_slowzone_files", ""));

        // The chooser's result is fed back to the map as if the chooser had returned, which is
        // what makes the map load the zones.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals(1, main.slowZones.size());
        assertEquals(0.5, main.slowZones.get(0).getPolarEfficiency(), 0);
        // The slow zone overlay sits at the fixed index getStaticOverlaySlowzones and must hold
        // the same zones as the map.
        SlowZoneOverlay overlay = (SlowZoneOverlay) main.mapView.getOverlays().get(SailGribApp.getStaticOverlaySlowzones());
        assertEquals(main.slowZones, overlay.slowZones);
    }

    @Test
    public void theEditorSetsTheEfficiencyAndAVertexMoves() throws Exception {
        writeZone("bay", BAY);
        // The editor works on the files named in loaded_slowzone_files, so bay.kml is listed there
        // before the map starts.
        PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).edit().putString("loaded_slowzone_files", "bay.kml,").commit();
        MainActivity main = RoutesTestFiles.startMap();
        Intent intent = RoutesTestFiles.choose(main, com.valtarel.paid.R.id.nav_slowzone_edit);
        SlowZoneEditActivity editor = Robolectric.buildActivity(SlowZoneEditActivity.class, intent).setup().get();
        // Idling runs work posted to the main looper during setup before the fields are read.
        ShadowLooper.idleMainLooper();
        EditText efficiency = editor.findViewById(R.id.editTextSlowZoneEfficiency);
        // The stored 0.5 shows as the percentage 50; likewise the 60 typed below is saved as 0.6.
        assertEquals("50", efficiency.getText().toString());
        ListView points = editor.findViewById(R.id.listViewPoint);
        assertEquals(5, points.getAdapter().getCount());

        efficiency.setText("60");
        editor.findViewById(R.id.buttonActivate).performClick();
        assertEquals(0.6, read("bay.kml").getPolarEfficiency(), 1e-9);
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // After the editor's result the vertex overlay is expected to be the last overlay on the
        // map.
        assertTrue(main.mapView.getOverlays().get(main.mapView.getOverlays().size() - 1) instanceof SlowZonePointsOverlay);

        // pointId indexes the ring, so 2 is the corner -1.1,46.2.
        Intent dd = new Intent().putExtra("kmlFileName", "bay.kml").putExtra("pointId", 2);
        SlowZonePointEditActivityDD point = Robolectric.buildActivity(SlowZonePointEditActivityDD.class, dd).setup().get();
        ((NumberPicker) point.findViewById(R.id.numberPickerLatDec)).setValue(250);
        // The decimal latitude picker was set to 250; saving makes the vertex's latitude read back
        // as 46.25, keeping the whole degrees 46.
        point.findViewById(R.id.buttonActivate).performClick();
        assertEquals(46.25, read("bay.kml").getPolygons().get(0).getPoints().get(2).getLatitude(), 1e-6);
    }

    @Test
    public void aSlowZoneKeepsAtLeastThreePoints() throws Exception {
        // An open triangle of exactly three points, so no vertex can be removed.
        writeZone("tri", "-1,46,0 -1.1,46,0 -1.1,46.1,0");
        Intent intent = new Intent().putExtra("kmlFileName", "tri.kml").putExtra("pointId", 0);
        SlowZonePointEditActivityDD point = Robolectric.buildActivity(SlowZonePointEditActivityDD.class, intent).setup().get();
        // The delete is refused: the file keeps its 3 points and a toast shows the need-3-points
        // message.
        point.findViewById(R.id.buttonDelete).performClick();
        assertEquals(3, read("tri.kml").getPolygons().get(0).getPoints().size());
        assertEquals(point.getString(R.string.slowzone_point_editor_message_need_3_points), ShadowToast.getTextOfLatestToast());
        // a triangle closed by a fourth point, as zone files hold it, keeps its three vertices too
        writeZone("tri", "-1,46,0 -1.1,46,0 -1.1,46.1,0 -1,46,0");
        // A fresh editor is built from the same intent so that it reads the rewritten file.
        Robolectric.buildActivity(SlowZonePointEditActivityDD.class, intent).setup().get().findViewById(R.id.buttonDelete).performClick();
        assertEquals(4, read("tri.kml").getPolygons().get(0).getPoints().size());
    }

    @Test
    public void theRoutingTakesTheEfficiencyOfTheZoneItIsIn() throws Exception {
        writeZone("bay", BAY);
        // cove lies 0.1 degree north of bay, latitude 46.3 to 46.4, so the two zones do not touch.
        writeZone("cove", "-1.2,46.3,0 -1.1,46.3,0 -1.1,46.4,0 -1.2,46.4,0 -1.2,46.3,0");
        java.util.ArrayList<SlowZone> zones = new java.util.ArrayList<>();
        zones.add(read("bay.kml"));
        zones.add(read("cove.kml"));
        // Only the in-memory cove is changed, to 0.8, so the two zones can be told apart by
        // efficiency.
        zones.get(1).setPolarEfficiency(0.8);
        // Latitude comes before longitude: 46.15, -1.15 is the centre of bay, and 46.35, -1.15
        // below is the centre of cove.
        assertEquals(0.5, SlowZoneCheck.getSlowZoneEfficiency(46.15, -1.15, zones), 0);
        assertEquals(0.8, SlowZoneCheck.getSlowZoneEfficiency(46.35, -1.15, zones), 0);
    }

    @Test
    public void aClearedEfficiencyIsNotSavedAndTheEditorStays() throws Exception {
        writeZone("bay", BAY);
        PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).edit().putString("loaded_slowzone_files", "bay.kml,").commit();
        // Built with no intent, the editor still loads bay.kml through loaded_slowzone_files.
        SlowZoneEditActivity editor = Robolectric.buildActivity(SlowZoneEditActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) editor.findViewById(R.id.editTextSlowZoneEfficiency)).setText("");
        editor.findViewById(R.id.buttonActivate).performClick();
        // With the field empty the editor must stay open and the file must keep its 0.5.
        assertTrue(!editor.isFinishing());
        assertEquals(0.5, read("bay.kml").getPolarEfficiency(), 0);
    }
}
