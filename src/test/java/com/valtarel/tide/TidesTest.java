/*
 * Robolectric tests of the tide feature, run against the harbour database that is filled once
 * MainActivity is built; the tests wait until it holds four harbours and one sub-harbour. They go
 * from harbour search to the tide screen, check the day's table of highs and lows, the
 * coefficients and a sub-harbour's correction from its principal, and check the map's harbour
 * markers and the height computed for harbour 1. rows reads the table back as text, and highs pins
 * the date before recomputing, so two harbours' tables can be compared.
 */
package com.valtarel.tide;

import static com.valtarel.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.R;
import com.valtarel.paid.SearchHarborActivity;

import org.joda.time.MutableDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TidesTest {

    @Test
    public void aHarbourFoundBySearchShowsItsTideAndTheMapShowsTheHarbours() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DB_Tides db = new DB_Tides();
        // The harbour import runs in the background, so the counts are polled until it has ended.
        waitFor(() -> db.getHarborCount() == 4 && db.getSub_HarborCount() == 1);
        assertEquals(4, db.getHarborCount());

        // search: typing narrows the list, a tap opens the harbour's tide and asks the map to go there
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_tide_search_harbor);
        main.onNavigationItemSelected(item);
        SearchHarborActivity search = Robolectric.buildActivity(SearchHarborActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.EditText01)).setText("beta");
        // Typing beta into the search field is expected to filter the list down to a single
        // harbour.
        ListView list = search.findViewById(R.id.ListView01);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping that row starts the tide screen with the harbour's position and stores its id,
        // 2, in harbor_search_id.
        shadowOf(list).performItemClick(0);
        Intent tide = shadowOf(search).getNextStartedActivity();
        assertEquals(46.5, tide.getDoubleExtra("mLatitude", 0), 0.001);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("harbor_search_id", 0));

        // the tide screen: the nearest harbour first, its highs and lows of the day in the table
        TideShowActivity show = Robolectric.buildActivity(TideShowActivity.class, tide).setup().get();
        // The tide screen selects the harbour nearest the position in its intent, here Port Beta.
        assertEquals("Port Beta", ((Spinner) show.findViewById(R.id.spinnerHarbor)).getSelectedItem().toString());
        int rows = ((TableLayout) show.findViewById(R.id.tableLayoutTides)).getChildCount();
        // Counting the heading row, 4 to 6 children means 3 to 5 tides in the day's table.
        assertTrue("rows: " + rows, rows >= 4 && rows <= 6);

        // back on the map: it moves to the harbour and shows its marker at zoom 10
        main.tidesOverlay.updateTidesOverlay(new MutableDateTime(), main);
        // updateTidesOverlay is run by hand so the map reacts to the search: it centres on the
        // harbour at zoom 10.
        assertEquals(10, main.mapView.getZoomLevel());
        // The markers arrive asynchronously; around Port Beta at zoom 10 only its marker is
        // expected.
        waitFor(() -> main.tidesOverlay.itemOverlay.size() == 1);
        assertEquals("Port Beta", main.tidesOverlay.itemOverlay.getItem(0).getTitle());
    }

    @Test
    public void aHarbourPickedAfterANameTwoHarboursShareIsTheOneShown() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        DB_Tides db = new DB_Tides();
        waitFor(() -> db.getHarborCount() == 4 && db.getSub_HarborCount() == 1);
        // The inserted sub-harbour shares Port Alpha's name, so position 1 of the port matches
        // must still be Port Beta, and the id looked up for position 1 must be its id 2, not the
        // duplicate's.
        DB_Tides.getDatabase().execSQL("INSERT INTO sub_harbor (id, name, name_search, id_principal) VALUES (?, ?, ?, ?)", new Object[]{-1002, "Port Alpha", "PORT ALPHA", 1});
        assertEquals("Port Beta", db.getHarborLike("port").get(1));
        assertEquals(2, db.getHarborIdLike("port", 1));
    }

    @Test
    public void withTheLocationOffTheTideScreenOpensTheLocationSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Location is switched off on the shadow LocationManager before the tide screen is built
        // with no position in its intent.
        shadowOf((android.location.LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE)).setLocationEnabled(false);
        TideShowActivity show = Robolectric.buildActivity(TideShowActivity.class).setup().get();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(show).getNextStartedActivity().getAction());
    }

    /**
     * Builds the map, waits for the harbour import and opens the tide screen at the given
     * position, so it selects the nearest harbour.
     */
    static TideShowActivity tideAt(double latitude, double longitude) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DB_Tides db = new DB_Tides();
        waitFor(() -> db.getHarborCount() == 4 && db.getSub_HarborCount() == 1);
        Intent intent = new Intent(main, TideShowActivity.class).putExtra("mLatitude", latitude).putExtra("mLongitude", longitude);
        return Robolectric.buildActivity(TideShowActivity.class, intent).setup().get();
    }

    // the rows of the day's table: {tide, time, height[, coefficient]} below the heading
    static java.util.List<String[]> rows(TideShowActivity show) {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        TableLayout table = show.findViewById(R.id.tableLayoutTides);
        // Starts at 1 to skip the heading row; cells keep column order, so a high with a
        // coefficient has 4 cells.
        for (int i = 1; i < table.getChildCount(); i++) {
            android.widget.TableRow row = (android.widget.TableRow) table.getChildAt(i);
            String[] cells = new String[row.getChildCount()];
            for (int c = 0; c < cells.length; c++) cells[c] = ((android.widget.TextView) row.getChildAt(c)).getText().toString();
            rows.add(cells);
        }
        return rows;
    }

    @Test
    public void theHighTidesOfTheTableHaveTideCoefficients() throws Exception {
        // harbour 0's high waters, times 100, are the coefficients (about 20 to 120)
        int coefficients = 0;
        // Rows with fewer than 4 cells carry no coefficient and are skipped.
        for (String[] row : rows(tideAt(46.15, -1.16))) {
            if (row.length < 4) continue;
            int coefficient = Integer.parseInt(row[3]);
            assertTrue("coefficient " + coefficient, coefficient >= 20 && coefficient <= 120);
            coefficients++;
        }
        // At least one row of the day must carry a coefficient, so an empty table fails.
        assertTrue(coefficients >= 1);
    }

    @Test
    public void aSubHarbourShowsItsPrincipalsTideCorrected() throws Exception {
        // Anse Delta, a sub-harbour of Port Alpha: Port Alpha's high waters, 0.2 to 0.3 m lower
        TideShowActivity show = tideAt(46.25, -1.40);
        // At 46.25, -1.40 the nearest entry is the sub-harbour Anse Delta rather than its
        // principal.
        assertEquals("Anse Delta", ((Spinner) show.findViewById(R.id.spinnerHarbor)).getSelectedItem().toString());
        // Both tables are computed for the same pinned date, so their highs can be paired by
        // index.
        double[] delta = highs(show), alpha = highs(tideAt(46.15, -1.16));
        assertTrue(alpha.length >= 1 && delta.length == alpha.length);
        for (int i = 0; i < alpha.length; i++) {
            // The allowed gap, 0.19 to 0.31 m, widens 0.2 to 0.3 m by 0.01 either side for
            // rounding of the shown heights.
            assertTrue("high " + delta[i] + " against " + alpha[i], alpha[i] - delta[i] >= 0.19 && alpha[i] - delta[i] <= 0.31);
        }
    }

    // the high waters of the table on 1 June 2026
    static double[] highs(TideShowActivity show) {
        // The screen's date is pinned to a fixed noon in the default time zone and the table
        // recomputed, so it no longer depends on the current day.
        show.date.setMillis(new org.joda.time.DateTime(2026, 6, 1, 12, 0).getMillis());
        show.computeTides();
        // Keeps rows whose first cell is the high-tide label and parses the height in cell 2,
        // dropping the m unit and turning a decimal comma into a point.
        return rows(show).stream().filter(row -> row[0].equals(show.getString(R.string.tide_high_txt)))
                .mapToDouble(row -> Double.parseDouble(row[2].replace(" m", "").replace(',', '.'))).toArray();
    }

    @Test
    public void theHarbourMarkersShowOnTheFirstStartAndFollowTheMap() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // no resume after the harbour import: the markers come once it has ended
        waitFor(() -> main.tidesOverlay.itemOverlay != null && main.tidesOverlay.itemOverlay.size() > 0);
        // Markers must appear after the import without the map being resumed.
        assertTrue(main.tidesOverlay.itemOverlay.size() > 0);

        // moved and zoomed in to Port Beta: its marker alone
        main.mapView.getController().setZoom(12);
        // Centring on Port Beta at zoom 12 should narrow the visible harbours to it alone.
        main.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(46.5, -1.79));
        // Advancing the main looper by 200 ms lets delayed map-change callbacks run before the
        // markers are checked again.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> main.tidesOverlay.itemOverlay.size() == 1 && "Port Beta".equals(main.tidesOverlay.itemOverlay.getItem(0).getTitle()));
        assertEquals("Port Beta", main.tidesOverlay.itemOverlay.getItem(0).getTitle());
    }

    @Test
    public void theHeightSwingsAroundTheMeanLevelWithTheConstituents() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        DB_Tides db = new DB_Tides();
        // Only the harbours are needed here; the sub-harbour is not used.
        waitFor(() -> db.getHarborCount() == 4);
        // Port Alpha: mean level 3.80 m, M2 1.85 m, S2 0.65 m: about 2.5 m each side at springs
        Tide.init_calHeight(db, 1);
        // Samples every 15 minutes over 25 hours from midnight UTC, about two semidiurnal cycles,
        // which gives 100 heights.
        long start = new org.joda.time.DateTime(2026, 6, 1, 0, 0, org.joda.time.DateTimeZone.UTC).getMillis();
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
        int n = 0;
        for (long t = start; t < start + 25 * 3600000L; t += 900000L, n++) {
            double h = Tide.calHeightPrincipal(t);
            min = Math.min(min, h);
            max = Math.max(max, h);
            sum += h;
        }
        // The mean of the samples must be within 0.5 m of the 3.80 m mean level.
        assertEquals(3.8, sum / n, 0.5);
        // M2 and S2 together reach 1.85 + 0.65 = 2.5 m each side, a range up to 5 m, which the 2
        // to 6 m bounds allow.
        assertTrue("range " + (max - min), max - min > 2.0 && max - min < 6.0);
    }
}
