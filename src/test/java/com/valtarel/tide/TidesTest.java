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
        waitFor(() -> db.getHarborCount() == 4 && db.getSub_HarborCount() == 1);
        assertEquals(4, db.getHarborCount());

        // search: typing narrows the list, a tap opens the harbour's tide and asks the map to go there
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_tide_search_harbor);
        main.onNavigationItemSelected(item);
        SearchHarborActivity search = Robolectric.buildActivity(SearchHarborActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.EditText01)).setText("beta");
        ListView list = search.findViewById(R.id.ListView01);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent tide = shadowOf(search).getNextStartedActivity();
        assertEquals(46.5, tide.getDoubleExtra("mLatitude", 0), 0.001);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("harbor_search_id", 0));

        // the tide screen: the nearest harbour first, its highs and lows of the day in the table
        TideShowActivity show = Robolectric.buildActivity(TideShowActivity.class, tide).setup().get();
        assertEquals("Port Beta", ((Spinner) show.findViewById(R.id.spinnerHarbor)).getSelectedItem().toString());
        int rows = ((TableLayout) show.findViewById(R.id.tableLayoutTides)).getChildCount();
        assertTrue("rows: " + rows, rows >= 4 && rows <= 6);

        // back on the map: it moves to the harbour and shows the harbours at zoom 10
        main.tidesOverlay.updateTidesOverlay(new MutableDateTime(), main);
        assertEquals(10, main.mapView.getZoomLevel());
        waitFor(() -> main.tidesOverlay.itemOverlay.size() > 0);
        assertTrue(main.tidesOverlay.itemOverlay.size() >= 1);
    }

    @Test
    public void theHeightSwingsAroundTheMeanLevelWithTheConstituents() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        DB_Tides db = new DB_Tides();
        waitFor(() -> db.getHarborCount() == 4);
        // Port Alpha: mean level 3.80 m, M2 1.85 m, S2 0.65 m: about 2.5 m each side at springs
        Tide.init_calHeight(db, 1);
        long start = new org.joda.time.DateTime(2026, 6, 1, 0, 0, org.joda.time.DateTimeZone.UTC).getMillis();
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
        int n = 0;
        for (long t = start; t < start + 25 * 3600000L; t += 900000L, n++) {
            double h = Tide.calHeightPrincipal(t);
            min = Math.min(min, h);
            max = Math.max(max, h);
            sum += h;
        }
        assertEquals(3.8, sum / n, 0.5);
        assertTrue("range " + (max - min), max - min > 2.0 && max - min < 6.0);
    }
}
