/*
 * Robolectric tests run MainActivity through its drawer, its buttons and openGribFile, then check
 * which GRIB is loaded, which overlays are drawn, and what the meteogram and settings screens
 * show. GRIB files are written into the Download folder under SailGribApp's external storage path,
 * either with GribServer.writeSample or field by field with GribEncoder.write, and then opened on
 * the map. ShadowLooper.idleMainLooper runs the posted work before each check. Other tests build
 * overlays, SeaStatePoint or ConvertUnits directly from small arrays, to check the edges of a
 * grid: its last point, a single row and its last column.
 */
package com.valtarel.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import gribserver.GribServer;

/** Jobs that start from the map's drawer: open or delete a GRIB file, show the settings. */
@RunWith(RobolectricTestRunner.class)
public class GribFilesTest {

    /**
     * setup takes the activity through create, start and resume, so the map view, the drawer and
     * the preferences exist before a test uses them.
     */
    static MainActivity startMap() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Selects a drawer item as a tap would, by handing the NavigationView's MenuItem to
     * onNavigationItemSelected. The looper is then idled so posted work runs. Returns the intent
     * of the next activity started, or null if none was started.
     */
    static Intent choose(MainActivity main, int itemId) {
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
        main.onNavigationItemSelected(item);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void openGribFromTheListOpensItOnTheMapAndLongPressDeletes() throws Exception {
        // notes.txt sits in the same folder as the GRIB, so the later count of 1 shows that the
        // list keeps only the GRIB. The final check that notes.txt still exists shows that the
        // delete removed only the chosen file.
        File download = new File(SailGribApp.getExternalStoragePath(), "Download");
        File grib = new File(download, "biscay.grb");
        // The same bounds are used in a later test, which expects the map centre at 45.5, -4.5,
        // the midpoint of 48..43 and -8..-1.
        GribServer.writeSample(grib, 48, -8, 43, -1);
        File other = new File(download, "notes.txt");
        other.createNewFile();

        MainActivity main = startMap();
        // Robolectric does not start the activity an intent asks for, so the intent the drawer
        // fired is checked here and then used to build GribFileListActivity by hand.
        Intent intent = choose(main, R.id.nav_open_grib);
        assertEquals(GribFileListActivity.class.getName(), intent.getComponent().getClassName());
        GribFileListActivity list = Robolectric.buildActivity(GribFileListActivity.class, intent).setup().get();
        ListView listView = list.findViewById(R.id.list);
        assertEquals(1, listView.getAdapter().getCount());
        assertTrue(listView.getAdapter().getItem(0).toString().contains("biscay.grb"));

        shadowOf(listView).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(grib.getAbsolutePath(), result.getStringExtra("FileName"));
        main.onActivityResult(MainActivity.REQUEST_OPEN_GRIB, Activity.RESULT_OK, result);
        assertEquals(grib.getAbsolutePath(), main.gribFileName);
        assertEquals("biscay.grb", ((TextView) main.findViewById(R.id.textViewBottomInfoGrib)).getText().toString());

        // A fresh list is built from the same intent, so the long press acts on a list as it
        // stands on disk.
        GribFileListActivity again = Robolectric.buildActivity(GribFileListActivity.class, intent).setup().get();
        ListView view = again.findViewById(R.id.list);
        // The listener is called directly with a null view, and the latest dialog's positive
        // button confirms the delete. The looper is idled so the deletion runs before the file
        // checks.
        view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(grib.exists());
        assertTrue(other.exists());
    }

    // a download cut short leaves a GRIB without its end: opening it loads nothing and the map stays
    @Test
    public void aGribCutShortIsNotLoaded() throws Exception {
        File grib = new File(SailGribApp.getExternalStoragePath(), "Download/cut.grb");
        GribServer.writeSample(grib, 48, -8, 43, -1);
        // The file is rewritten with all of its bytes but the last one: copyOf keeps length minus
        // 1 bytes.
        java.nio.file.Files.write(grib.toPath(), java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(grib.toPath()), (int) grib.length() - 1));
        MainActivity main = startMap();
        main.openGribFile(grib.getAbsolutePath());
        // The load must fail as a whole, so the Grib holds no file rather than a partly read one.
        assertEquals(null, main.grib.getGribFile());
    }

    // a GRIB with a rain rate (kg/m2/s) and no accumulated rain: steady rain of 2 mm/h shows as 2 mm/h
    @Test
    public void aSteadyRainRateIsShownInMillimetresAnHour() throws Exception {
        File grib = new File(SailGribApp.getExternalStoragePath(), "Download/rate.grb");
        grib.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(grib)) {
            // Three forecast hours, 0, 3 and 6, each get the same three fields.
            for (int h = 0; h <= 6; h += 3) {
                for (int parameter : new int[]{33, 34, 59}) {
                    float[] values = new float[5 * 5];
                    // Parameter 59 holds 2/3600 kg per m² per second. Over the 3600 seconds of an
                    // hour that is 2 kg/m², which is 2 mm of water. Every other field holds 5.
                    java.util.Arrays.fill(values, parameter == 59 ? 2 / 3600f : 5f);
                    gribserver.GribEncoder.Field field = new gribserver.GribEncoder.Field(parameter, 1797465600000L, h, 47, -5, 0.5, 0.5, 5, 5, values);
                    field.levelType = 105;
                    field.level = 10;
                    field.decimalScale = 7;
                    gribserver.GribEncoder.write(out, field);
                }
            }
        }
        MainActivity main = startMap();
        main.openGribFile(grib.getAbsolutePath());
        ShadowLooper.idleMainLooper();
        // The overlays are scanned for DisplayMapCenterValues, and the last match gives the rain
        // values. If no such overlay exists, rain stays null and the assertion below fails with an
        // exception.
        float[] rain = null;
        for (org.osmdroid.views.overlay.Overlay o : main.mapView.getOverlays()) {
            if (o instanceof DisplayMapCenterValues) rain = ((DisplayMapCenterValues) o).precipitation;
        }
        assertEquals(2, rain[0], 0.05);
    }

    @Test
    public void theSettingsScreenListsTheGribRequestAndUnits() {
        MainActivity main = startMap();
        // commit writes the values before choose starts the settings screen, so the screen reads
        // them.
        main.prefs.edit().putString("model", "gfs_050").putString("unit_tmp", "Celsius").commit();
        Intent intent = choose(main, R.id.nav_show_settings);
        ShowSettingsActivity settings = Robolectric.buildActivity(ShowSettingsActivity.class, intent).setup().get();
        String text = ((TextView) settings.findViewById(R.id.settings_text_view)).getText().toString();
        // The whole text is passed as the failure message, so a missing line shows what was
        // listed.
        assertTrue(text, text.contains("model : gfs_050"));
        assertTrue(text, text.contains("Temperature  : Celsius"));
    }

    @Test
    public void theMeteogramBlendsTheWaveHeightBetweenTwoForecastTimes() throws Exception {
        File file = new File(SailGribApp.getExternalStoragePath(), "Download/waves.grb");
        // The current time is rounded down to a multiple of 21600000 ms, which is 6 × 3600000, so
        // the reference falls on a 6-hour boundary.
        long reference = (System.currentTimeMillis() / 21600000L) * 21600000L;
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), GribServer.encode(48, -8, 43, -1, 0.5, reference, 0, 12, 6, java.util.Map.of("wave", "on")));
        MainActivity main = startMap();
        main.openGribFile(file.getAbsolutePath());
        ShadowLooper.idleMainLooper();
        // A separate Grib is read from the same file, so the points are computed from the raw
        // records rather than from the map's state.
        Grib grib = new Grib(file.getAbsolutePath());
        grib.readFileRaw();
        double[] heights = new double[3];
        for (int i = 0; i < 3; i++) {
            // i × 3 × 3600000 gives times of 0, 3 and 6 hours after the reference. The middle one
            // falls halfway between the two ends.
            heights[i] = new com.valtarel.meteogram.GribDataPoint(grib, new org.joda.time.DateTime(reference + i * 3 * 3600000L), 45.5, -4.5, false).getHtsgwc();
        }
        // The height must rise by more than 1 m between the ends. The 3-hour value must lie within
        // 0.1 of their mean: for example, ends of 1.0 and 2.4 need a middle value near 1.7.
        assertTrue(heights[2] - heights[0] > 1);
        assertEquals((heights[0] + heights[2]) / 2, heights[1], 0.1);
    }

    @Test
    public void anOpenedGribIsDrawnForTheChosenTimeAndTheMeteogramReadsIt() throws Exception {
        File grib = new File(SailGribApp.getExternalStoragePath(), "Download/biscay.grb");
        GribServer.writeSample(grib, 48, -8, 43, -1);
        MainActivity main = startMap();
        main.openGribFile(grib.getAbsolutePath());
        ShadowLooper.idleMainLooper();
        android.widget.Spinner spinner = main.findViewById(R.id.spinner);
        // The drawer is not used here. openGribFile is called directly and the looper idled, so
        // the spinner and overlays reflect the loaded file.
        assertEquals(9, spinner.getCount()); // 0 to 48 h every 6 h
        boolean barbs = false;
        // |= keeps barbs true once any overlay is a WindBarbOverlay.
        for (org.osmdroid.views.overlay.Overlay o : main.mapView.getOverlays()) barbs |= o instanceof WindBarbOverlay;
        assertTrue(barbs);
        assertTrue(((TextView) main.findViewById(R.id.textViewBottomInfoGrib)).getText().toString().contains("biscay.grb"));

        // the next button shows the next forecast time; Zoom to GRIB fits the map to the GRIB's box
        main.findViewById(R.id.fab_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, spinner.getSelectedItemPosition());
        // The map is first moved well away from the GRIB, so that a return to its centre shows the
        // zoom really happened.
        main.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(40.0, 10.0));
        main.findViewById(R.id.fab_action).performClick();
        ShadowLooper.idleMainLooper();
        // fab_action shows the grib_action fragment, and its bounding box button fits the map to
        // the open GRIB.
        main.getFragmentManager().findFragmentByTag("grib_action").getView().findViewById(R.id.actionGribBoundingBoxButton).performClick();
        ShadowLooper.idleMainLooper();
        org.osmdroid.api.IGeoPoint center = main.mapView.getMapCenter();
        assertEquals(45.5, center.getLatitude(), 0.5);
        assertEquals(-4.5, center.getLongitude(), 0.5);

        main.findViewById(R.id.fab_meteogram).performClick();
        // The meteogram intent must carry the open file's path in mGribFileName. The activity is
        // then built from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(grib.getAbsolutePath(), intent.getStringExtra("mGribFileName"));
        com.valtarel.meteogram.MeteogramActivity meteogram = Robolectric.buildActivity(com.valtarel.meteogram.MeteogramActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((android.widget.TableLayout) meteogram.findViewById(R.id.tableLayoutWeather)).getChildCount() > 0);
    }

    // the weather layers label their lowest and highest values: the last grid point counts too
    @Test
    public void weatherLayersFindTheirHighestValueAtTheLastGridPoint() {
        android.content.Context context = SailGribApp.getAppContext();
        // The coordinates are four corner points of a 2 × 2 grid, given as longitude and latitude
        // pairs. The largest value, 290, is the fourth and last one, so a scan that stopped one
        // point short would report 282.
        double[] coords = {-5, 47, -4, 47, -5, 46, -4, 46};
        float[] values = {280, 281, 282, 290};
        assertEquals(290, new AirTemperatureMapOverlay(context, 2, 2, values, coords, 4).maxTemp, 0);
        assertEquals(290, new CAPEMapOverlay(context, 2, 2, values, coords, 4).maxValue, 0);
        assertEquals(290, new PressureMapOverlay(context, 2, 2, values, coords, 4).maxPressure, 0);
    }

    // a GRIB of a single row of points: the cloud layer draws nothing and the map goes on drawing
    @Test
    public void aSingleRowOfCloudCoverDrawsNothing() {
        MainActivity main = startMap();
        // All three points share latitude 47, so the grid has one row and no cell can be formed
        // between rows.
        double[] coords = {-5, 47, -4.5, 47, -4, 47};
        CloudCoverMapOverlay clouds = new CloudCoverMapOverlay(main, 3, 1, new float[]{50, 60, 70}, coords, 3);
        // The canvas draws into a blank 100 × 100 bitmap. A centre pixel of 0 means nothing was
        // painted, and the call itself must return without throwing.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
        clouds.draw(new android.graphics.Canvas(bitmap), main.mapView, false);
        assertEquals(0, bitmap.getPixel(50, 50));
    }

    // wave height, wind wave and swell directions and period on a 3 x 3 grid 46..44 N, 4..2 W: a
    // point on the grid's east edge still sees 3 m of crossed sea
    @Test
    public void aCrossedSeaIsFoundOnTheGridsLastColumn() throws Exception {
        File file = new File(SailGribApp.getExternalStoragePath(), "Download/xsea.grb");
        file.getParentFile().mkdirs();
        // t1 is six hours after t0.
        long t0 = 1_700_000_000_000L, t1 = t0 + 6 * 3600_000L;
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // Eight fields are written in this order. Each value appears twice, so the records
            // form four pairs of equal fields on a 3 × 3 grid. With a 1° step from 46 N, 4 W, the
            // grid covers 46..44 N and 4..2 W.
            for (float value : new float[]{3, 3, 0, 0, 90, 90, 8, 8}) {
                float[] values = new float[9];
                java.util.Arrays.fill(values, value);
                gribserver.GribEncoder.write(out, new gribserver.GribEncoder.Field(100, t0, 0, 46, -4, 1, 1, 3, 3, values));
            }
        }
        net.sourceforge.jgrib.GribFile g = new net.sourceforge.jgrib.GribFile(file.getPath());
        net.sourceforge.jgrib.GribRecord[] r = new net.sourceforge.jgrib.GribRecord[8];
        // GribFile numbers its records from 1, so record i + 1 goes into slot i.
        for (int i = 0; i < 8; i++) r[i] = g.getRecord(i + 1);
        // Longitude -2 is the grid's east edge, its last column.
        SeaStatePoint sea = new SeaStatePoint(45, -2, t0, t0, t1, r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
        assertEquals(3, sea.getTotalSeaHeight(), 1e-6);
        assertTrue(sea.isXsea());
    }

    // the meteogram colours rain from 2.5 mm on in plain blue before it turns towards red
    @Test
    public void heavyRainKeepsAMeteogramColour() {
        // 4 mm is above the 2.5 mm threshold, so the colour must be plain blue.
        assertEquals(android.graphics.Color.rgb(0, 0, 255), ConvertUnits.rgbColorToIntRain(4));
    }
}
