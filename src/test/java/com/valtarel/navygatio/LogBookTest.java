/*
 * Drives the logbook panel of the map activity the way a user would. Setup stores the selected
 * boat, event and position in the default preferences, constructs DB_navygatio with true, builds
 * MainActivity and opens the logbook through the drawer handler. Each test then presses logbook
 * buttons with tap, which idles the main looper so posted fragment changes run. Results are read
 * back with events(), which always queries boat-1 and event-1, and with gts, which returns the
 * first line of the gzip file stored beside an event. The preferences must be written before the
 * activity is built.
 */
package com.valtarel.navygatio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.R;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.SailGribApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogBookTest {

    /**
     * The activity under test, rebuilt before each test.
     */
    MainActivity main;
    /**
     * Default shared preferences; the comment test blanks the event id here partway through.
     */
    SharedPreferences prefs;

    @Before
    public void openLogBookFromTheDrawer() {
        prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        // the boat and event that the logbook service selects, and the boat's position
        prefs.edit().putString("navygatioSelectedBoatUid", "boat-1").putString("navygatioEventId", "event-1")
                .putFloat("mLatitude", 46.15f).putFloat("mLongitude", -1.15f).commit();
        // Constructed with true before the activity exists; the tests later read back through
        // no-argument instances.
        new DB_navygatio(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer's item handler is called directly with the logbook menu item instead of a
        // click on the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logbook));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the view, then idles the main looper so work the click posted, such as fragment
     * transactions, has run before the caller asserts.
     */
    void tap(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Queries the boat and event ids written to preferences in setup, so an entry saved under any
     * other id is not seen here.
     */
    List<com.valtarel.navygatio.model.LogBookEvent> events() {
        return new DB_navygatio().getLogBookEvents("boat-1", "event-1");
    }

    /**
     * Event filenames are stored without the .gz suffix that the file on disk carries. Only the
     * first decompressed line is returned, decoded with the default charset.
     */
    String gts(String file) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file + ".gz"))))) {
            return r.readLine();
        }
    }

    @Test
    public void browseShowsTheEntriesAndCloseBringsBackTheMapButtons() {
        // The map's action button is hidden while the logbook is open; the close tap below must
        // bring it back.
        assertEquals(View.GONE, main.findViewById(R.id.fab_action).getVisibility());
        // The timestamp is in microseconds: the current milliseconds times 1000.
        new DB_navygatio().insert(System.currentTimeMillis() * 1000L, 46.1f, -1.1f, 0, "boat.comment", "boat-1", "event-1", "u1", 1, 0, "Tacked off the point", "/none");
        ((LogBookFragment) main.getFragmentManager().findFragmentById(R.id.logbook_fragment_container)).refreshUI();
        GridView grid = main.findViewById(R.id.logbookGridView);
        // One inserted entry gives one grid cell once refreshUI has reloaded.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logbook_header_ll).getVisibility());

        tap(R.id.logbook_fragment_close);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_action).getVisibility());
    }

    @Test
    public void statusIsRecordedWithOneTap() throws Exception {
        tap(R.id.logbook_button_status);
        RecyclerView list = main.findViewById(R.id.logbook_status_recyclerView);
        // Without measure and layout the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        // The test expects the row at adapter position 3 to record logbook_status_sailing.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.logBookRecyclerViewButtonRow).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("logbook_status_sailing", events().get(0).getValue());
        // The gzip line names the metric and carries the boat and event ids as labels.
        assertTrue(gts(events().get(0).getFilename()).contains("boat.status{boat_id=boat-1,event_id=event-1"));
    }

    @Test
    public void sailsAreRecorded() {
        tap(R.id.logbook_button_sails);
        tap(R.id.logbook_sails_fragment_btn_set);
        assertEquals("boat.sail", events().get(0).getLogbook_class());
        // Pressing set with no sail changes stores the form's default values, which begin with the
        // words shown.
        assertTrue(events().get(0).getValue().startsWith("true none j1 none"));
    }

    @Test
    public void observationIsRecorded() {
        tap(R.id.logbook_button_observation);
        tap(R.id.btn_more10);
        tap(R.id.logbook_observation_fragment_sw_precipitation);
        tap(R.id.logbook_observation_fragment_btn_set);
        assertEquals("boat.observation", events().get(0).getLogbook_class());
        // After btn_more10 and the precipitation switch are tapped, the value holds nine
        // space-separated fields, and the sixth holds the switch state.
        assertEquals(9, events().get(0).getValue().split(" ").length);
        assertEquals("true", events().get(0).getValue().split(" ")[5]);
    }

    @Test
    public void commentIsRecordedAndNeedsABoatAndEvent() throws Exception {
        tap(R.id.logbook_button_comment);
        ((EditText) main.findViewById(R.id.logbook_comment_fragment_et_comment)).setText("Reefed at dusk");
        tap(R.id.logbook_comment_fragment_btn_set);
        assertEquals("Reefed at dusk", events().get(0).getValue());
        // Spaces in the comment are percent-encoded, and the text ends the line inside quotes.
        assertTrue(gts(events().get(0).getFilename()).endsWith("\"Reefed%20at%20dusk\""));

        // With a blank event id, the second comment must add no row under event-1, so the count
        // stays at one.
        prefs.edit().putString("navygatioEventId", "").commit();
        tap(R.id.logbook_button_comment);
        ((EditText) main.findViewById(R.id.logbook_comment_fragment_et_comment)).setText("Lost");
        tap(R.id.logbook_comment_fragment_btn_set);
        assertEquals(1, events().size());
    }

    @Test
    public void technicalEventIsRecorded() {
        tap(R.id.logbook_button_tech_event);
        ((EditText) main.findViewById(R.id.logbook_comment_fragment_et_comment)).setText("oil changed");
        tap(R.id.logbook_comment_fragment_btn_set);
        assertEquals("boat.tech.event", events().get(0).getLogbook_class());
        // The technical event form puts "engine " in front of the typed text.
        assertEquals("engine oil changed", events().get(0).getValue());
    }

    @Test
    public void technicalFailureIsRecorded() {
        tap(R.id.logbook_button_tech_problem);
        ((EditText) main.findViewById(R.id.logbook_comment_fragment_et_comment)).setText("alternator");
        tap(R.id.logbook_comment_fragment_btn_set);
        assertEquals("boat.tech.failure", events().get(0).getLogbook_class());
    }

    @Test
    public void racingEventIsRecorded() {
        tap(R.id.logbook_button_racing_event);
        ((EditText) main.findViewById(R.id.logbook_comment_fragment_et_comment)).setText("Rounded mark 2");
        tap(R.id.logbook_comment_fragment_btn_set);
        assertEquals("boat.racing.event", events().get(0).getLogbook_class());
        assertEquals("Rounded mark 2", events().get(0).getValue());
    }

    @Test
    public void photoButtonClosesAnOpenPhotoForm() {
        tap(R.id.logbook_button_photo);
        // the logbook opened again from the drawer while the photo form stays open
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logbook));
        ShadowLooper.idleMainLooper();
        tap(R.id.logbook_button_photo);
        assertNull(main.getFragmentManager().findFragmentById(R.id.logbook_child_fragment_container));
    }

    @Test
    public void cameraPhotoIsRecorded() {
        tap(R.id.logbook_button_photo);
        tap(R.id.logbook_take_photo);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Delivers the camera result directly, with a 40 by 30 bitmap as the "data" extra that the
        // capture intent would return.
        main.onActivityResult(MainActivity.REQUEST_LOGBOOK_PHOTO_CAMERA, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals("boat.photo", events().get(0).getLogbook_class());
        // The photo is stored compressed, at the event's filename plus .gz.
        assertTrue(new File(events().get(0).getFilename() + ".gz").exists());
    }
}
