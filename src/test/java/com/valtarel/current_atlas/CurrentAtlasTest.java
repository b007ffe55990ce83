/*
 * Robolectric tests of the current atlas: the map's currents overlay, choosing the free atlas and
 * loading it when the map resumes, a current's heading, and the pack boundary overlay. The atlas
 * test goes from the navigation menu to CurrentAtlasInfoActivity, whose result sets a load request
 * in default preferences; after the map resumes it polls a loaded flag, then queries the database
 * and overlay. The boundary test checks how CurrentPackLimitOverlay treats a null entry and an
 * empty polygon in the list it is given.
 */
package com.valtarel.current_atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.R;
import com.valtarel.paid.SailGribApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CurrentAtlasTest {

    @Test
    public void theFreeAtlasIsLoadedAndGivesTheCurrentOnTheMap() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The overlay index comes from SailGribApp, and the overlay at that index must be a
        // CurrentsOverlay.
        assertTrue(main.mapView.getOverlays().get(SailGribApp.getStaticOverlayCurrentatlas()) instanceof CurrentsOverlay);

        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_current_atlas);
        main.onNavigationItemSelected(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(46.15, started.getDoubleExtra("centerLat", 0), 0.01);
        CurrentAtlasInfoActivity info = Robolectric.buildActivity(CurrentAtlasInfoActivity.class, started).setup().get();
        assertEquals(info.getString(R.string.current_atlas_info_text), ((android.widget.TextView) info.findViewById(R.id.textViewAtlasInfo)).getText().toString());
        info.findViewById(R.id.buttonAll).performClick();
        // buttonAll ends the info screen with RESULT_OK and stores the load request preference.
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("request_to_load_current_atlas", false));

        // back on the map the chosen atlas is loaded
        controller.pause().resume();
        DB_Current_atlas db = main.currentsOverlay.getDB_Current_atlas();
        // Up to 100 rounds of 100 ms, about 10 seconds, for the loaded flag.
        for (int i = 0; i < 100 && !PreferenceManager.getDefaultSharedPreferences(main).getBoolean("current_atlas_loaded", false); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Atlas 2 must hold 2 * 13 * 30 = 780 current records, and atlas 1 none.
        assertEquals(2 * 13 * 30, db.getCurrentCount(2));
        assertEquals(0, db.getCurrentCount(1));
        double[] current = main.currentsOverlay.getCurrentFull(46.2, -1.3, System.currentTimeMillis());
        // within the atlas's own currents there: at most 1.01 kn at coefficient 45 and 2.02 kn at 95,
        // 2.53 kn at coefficient 120
        assertTrue("current " + current[2] + " kn", current[2] >= 0 && current[2] <= 2.55);
        assertEquals(2, db.getAtlasIdForCurrentPoint(46.2, -1.3));
    }

    @Test
    public void aCurrentSetDueWestHeads270() {
        // A negative third argument with a zero fourth one must give exactly 270 degrees.
        assertEquals(270, new CurrentPoint(46.2, -1.3, -0.5, 0).getDegCurr(), 0);
    }

    @Test
    public void everyPackKeepsItsOwnBoundaryAfterANullEntryAndAnUnreadablePolygon() {
        CurrentPack spaced = new CurrentPack();
        spaced.setPolygon_string("POLYGON((-5 48, -4 48, -4 47))");
        CurrentPack owned = new CurrentPack();
        owned.setPolygon_string("");
        owned.setOwned(true);
        // The list starts with a null entry, followed by a pack with a spaced polygon and an owned
        // pack with an empty polygon.
        java.util.ArrayList<CurrentPack> packs = new java.util.ArrayList<>(java.util.Arrays.asList(null, spaced, owned));
        CurrentPackLimitOverlay overlay = new CurrentPackLimitOverlay(SailGribApp.getAppContext(), packs);
        // draw pairs paths.get(i) with pack i
        assertEquals(2, packs.size());
        assertEquals(2, overlay.paths.size());
        // The owned pack with an empty polygon still gets a four-point boundary of its own.
        assertEquals(4, ((CurrentPackLimitOverlay.PackBoundary) overlay.paths.get(1)).projectedPoints.size());
    }
}
