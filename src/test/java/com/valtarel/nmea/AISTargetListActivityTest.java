/*
 * Builds MainActivity, selects items in its navigation drawer through onNavigationItemSelected,
 * checks the intent the activity then starts and builds the started activity from that intent. The
 * target list test fills the AIS database directly with static data and position reports around
 * the stored own position, then advances the main looper 5 s to reach the next refresh. The
 * settings test writes preferences and checks how AISSettingsActivity corrects them and updates
 * its summary.
 */
package com.valtarel.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.R;
import com.valtarel.paid.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AISTargetListActivityTest {

    @Before
    public void setUp() {
        DB_AIS_Target.OpenHelper.instance = null; // each test its own target database
    }

    /**
     * Returns the intent the activity started in response to the drawer item, or null if it
     * started none.
     */
    private static Intent fromDrawer(MainActivity main, int itemId) {
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
        main.onNavigationItemSelected(item);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Job: the table of targets around the own boat, from the map's drawer, refreshed every 5 s. */
    @Test
    public void listsTheTargetsAroundTheBoatNearestFirst() {
        // The own position the map reads; the started intent must carry it on as mLatitude.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("in_navigation", true).putFloat("mLatitude", 46.0f).putFloat("mLongitude", -1.0f).commit();
        DB_AIS_Target db = new DB_AIS_Target();
        db.insertStaticData(new Ship(227000001, "", "NEAR", "", 0, 0, 0, 0, "GPS", 0, ""));
        // NEAR sits 0.05 degrees north of the boat, which is 3 NM, since one degree of latitude is
        // 60 NM.
        db.insertPositionReport(new PositionReport(0, 1, 227000001, "Under way", 6, true, -1.0, 46.05, 180, 180, 0, "", System.currentTimeMillis()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = fromDrawer(main, R.id.nav_ais_targets);
        assertEquals(AISTargetListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(46.0, started.getDoubleExtra("mLatitude", 0), 1e-6);
        AISTargetListActivity list = Robolectric.buildActivity(AISTargetListActivity.class, started).setup().get();
        TableLayout targets = list.findViewById(R.id.tableLayoutTarget);
        // The table holds a header row plus one row per target.
        assertEquals(1 + 1, targets.getChildCount()); // the header row and one target

        // a second boat, further away, shows after the next refresh, below the first
        db.insertStaticData(new Ship(227000002, "", "FAR", "", 0, 0, 0, 0, "GPS", 0, ""));
        // FAR, at 46.2, is 12 NM north, four times as far as NEAR.
        db.insertPositionReport(new PositionReport(0, 18, 227000002, "", 0, true, -1.0, 46.2, 0, 0, 0, "", System.currentTimeMillis()));
        // Advancing the looper clock by 5 s runs the list's timed refresh, which picks up the
        // second boat.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1 + 2, targets.getChildCount());
        TableLayout names = list.findViewById(R.id.tableLayoutTitle);
        // Names sit in a separate table with row 0 as its header, so rows 1 and 2 show the sort
        // order: nearest first.
        String first = ((TextView) names.getChildAt(1)).getText().toString();
        String second = ((TextView) names.getChildAt(2)).getText().toString();
        assertTrue(first, first.contains("NEAR"));
        assertTrue(second, second.contains("FAR"));
    }

    /** Job: the AIS settings, from the map's drawer; a value too small is put back in range. */
    @Test
    public void aisSettingsKeepTheLostTargetDelayAtSixMinutesOrMore() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = fromDrawer(main, R.id.nav_ais_settings);
        assertEquals(AISSettingsActivity.class.getName(), started.getComponent().getClassName());
        AISSettingsActivity settings = Robolectric.buildActivity(AISSettingsActivity.class, started).setup().get();
        // With no stored value, the summary shows the 20-minute default.
        assertEquals("Lost targets removed after 20 min", settings.removeMinutesLostTarget.getSummary().toString());

        // Writing 3 straight to preferences must be raised to 6, and the summary must follow.
        settings.preferences.edit().putInt("ais_remove_minutes_lost_target", 3).commit();
        assertEquals(6, settings.preferences.getInt("ais_remove_minutes_lost_target", 0));
        assertEquals("Lost targets removed after 6 min", settings.removeMinutesLostTarget.getSummary().toString());
        // turning the alarm off turns its sound off too
        settings.preferences.edit().putBoolean("ais_alarm_sound", true).commit();
        // Switching the alarm sound on also switches the alarm itself on.
        assertTrue(settings.preferences.getBoolean("ais_alarm", false));
        settings.preferences.edit().putBoolean("ais_alarm", false).commit();
        // Switching the alarm off clears the sound setting as well.
        assertEquals(false, settings.preferences.getBoolean("ais_alarm_sound", true));
    }
}
