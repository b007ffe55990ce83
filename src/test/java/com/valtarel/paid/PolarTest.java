/*
 * Tests the polar screens and the speed lookups. The map drawer opens PolarEditActivity on the
 * default polar from the copied assets. The search screen filters polar names, stores the tapped
 * one in the "polar" preference, and opens the viewer on it. With no polar files the viewer shows
 * a dialog and closes. A Boat built from a folder of .pol files answers with the faster sail. The
 * static Polar helpers parse a table and interpolate between wind columns.
 */
package com.valtarel.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import android.app.AlertDialog;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PolarTest {

    @Test
    public void theDrawerShowsTheDefaultPolarWithItsWindRange() throws Exception {
        RoutesTestFiles.copyAssets("polar");
        Intent intent = RoutesTestFiles.choose(RoutesTestFiles.startMap(), R.id.nav_polars);
        assertEquals(PolarEditActivity.class.getName(), intent.getComponent().getClassName());

        PolarEditActivity polars = Robolectric.buildActivity(PolarEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // With the assets copied, the viewer shows sunfast3200.pol, the spinner lists two polars,
        // and the minimum-wind spinner has 10 entries starting at "4".
        assertEquals("sunfast3200.pol", ((PolarView) polars.findViewById(R.id.polarView)).getPolar());
        Spinner polarSpinner = polars.findViewById(R.id.spinnerPolar);
        assertEquals(2, polarSpinner.getCount());
        Spinner minWind = polars.findViewById(R.id.spinnerMinWind);
        assertEquals(10, minWind.getCount());
        assertEquals("4", minWind.getItemAtPosition(0));
    }

    @Test
    public void searchFiltersThePolarsAndSetsTheOneTapped() throws Exception {
        RoutesTestFiles.copyAssets("polar");
        Intent intent = RoutesTestFiles.choose(RoutesTestFiles.startMap(), R.id.nav_polar_search);
        SearchPolarActivity search = Robolectric.buildActivity(SearchPolarActivity.class, intent).setup().get();

        ((EditText) search.findViewById(R.id.EditText01)).setText("A3");
        ListView list = search.findViewById(R.id.ListView01);
        assertEquals(1, list.getAdapter().getCount());
        // The click passes a null view, so the item listener works from the position alone.
        list.performItemClick(null, 0, 0);
        assertEquals("a31.pol", PreferenceManager.getDefaultSharedPreferences(search).getString("polar", ""));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent viewer = shadowOf(search).getNextStartedActivity();
        PolarEditActivity polars = Robolectric.buildActivity(PolarEditActivity.class, viewer).setup().get();
        assertEquals("a31.pol", ((PolarView) polars.findViewById(R.id.polarView)).getPolar());
    }

    @Test
    public void withoutPolarFilesTheViewerSaysSoAndCloses() {
        // No assets are copied here, so there are no polar files and the viewer opens with a
        // dialog. Pressing its positive button finishes the activity.
        PolarEditActivity polars = Robolectric.buildActivity(PolarEditActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(polars.isFinishing());
    }

    @Test
    public void aBoatMadeOfAFolderOfSailsSailsOnTheFasterSail() throws Exception {
        // The header row holds "TWA\TWS" and then the wind speeds 6 and 12. Each following row
        // holds an angle and then one speed per wind.
        String head = "TWA\\TWS\t6\t12\n";
        RoutesTestFiles.write("sailgrib/polar/my_boat/jib.pol", head + "40\t4.0\t5.0\n90\t5.0\t6.0\n180\t3.0\t4.0\n");
        RoutesTestFiles.write("sailgrib/polar/my_boat/spinnaker.pol", head + "40\t4.0\t4.5\n90\t5.5\t7.0\n180\t4.0\t5.0\n");
        com.valtarel.polar.Boat boat = new com.valtarel.polar.Boat("my_boat");
        assertEquals(2, boat.getSails().size());
        // At 12 kn and 90° the jib gives 6.0 and the spinnaker 7.0, so the spinnaker wins. At 3 kn
        // the best 6-kn value at 90° is the spinnaker's 5.5, and 5.5 × 3/6 = 2.75.
        com.valtarel.polar.Boat.BestPoint reach = boat.getBestPointSpeedThroughWater(12, 90, false, false);
        assertEquals(7.0, reach.getBoatSpeed(), 1e-9);
        assertEquals("spinnaker", reach.getBestSail().getName());
        // below the lightest wind the speed rises from 0, on the first wind's column
        assertEquals(2.75, boat.getBestPointSpeedThroughWater(3, 90, false, false).getBoatSpeed(), 1e-9);
        // a sail's own table at its first angle and first wind
        assertEquals(4.0, boat.getSails().get(0).getSpeedThroughWater(6, 40), 1e-9);
    }

    @Test
    public void speedIsReadFromTheTableAndInterpolatedBetweenWinds() throws Exception {
        RoutesTestFiles.copyAssets("polar");
        ArrayList<String> data = Polar.readPolar("sunfast3200.pol");
        double[] speeds = Polar.getWindSpeeds(data);
        double[] angles = Polar.getWindAngles(data);
        double[][] table = Polar.extractPolarToArray(data);

        // 11 kn is expected to give the mean of two column values, so it falls midway between
        // them. At 30° the expected speed is exactly 0.
        assertEquals(6.23, Polar.getSpeedThroughWater(10, 90, speeds, angles, table), 0.01);
        assertEquals((6.23 + 6.72) / 2, Polar.getSpeedThroughWater(11, 90, speeds, angles, table), 0.01);
        assertEquals(0.0, Polar.getSpeedThroughWater(10, 30, speeds, angles, table), 0.0);
        // A polar file that does not exist makes readPolar return null rather than throw.
        assertNull(Polar.readPolar("missing.pol"));
    }
}
