/*
 * Drives race tracking through the map's navigation drawer under Robolectric. Before each test,
 * setUp builds MainActivity, empties the race folder and writes one race file and one KML
 * racecourse. Most tests then call importRace, which loads that file through the load screen and
 * returns the database id of the race. Later steps use that id with the edit, activation,
 * position, ranking and display screens, or call DB_race_tracking and Ranking directly. The tests
 * share the race folder, the default shared preferences and the race database; each new
 * DB_race_tracking sees what earlier steps stored.
 */
package com.valtarel.race_tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.R;
import com.valtarel.paid.SailGribApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RaceTrackingTest {

    /**
     * A header line and one line per boat. Later tests read Alpha and Bravo with ratings 1.000 and
     * 0.950 from this file, and name the race "Demo Race".
     */
    static final String RACE = "RACE;2026;ExampleMarine;Demo Race;1;POS\n"
            + "Alpha;Class A;1;12.0;3.8;255;;1;;1.000;Y;Ann;;\n"
            + "Bravo;Class A;1;11.0;3.6;65280;;2;;0.950;Y;Bob;;\n";
    /**
     * One position for boat 1 and one for boat 2, at the same time. The POS header is required, as
     * the last test shows, and the date only parses once date format 0 is selected.
     */
    static final String POSITIONS = "POS\n"
            + "x;1;46.09000N;001.20000W;16/12/26 06:00\n"
            + "x;2;46.06000N;001.18000W;16/12/26 06:00\n";
    /**
     * Two placemarks, Start and Finish. Picking this file in the details screen makes Finish the
     * ranking point.
     */
    static final String COURSE = "<?xml version=\"1.0\"?><kml><Document>"
            + "<Placemark><name>Start</name><Point><coordinates>-1.3,46.0,0</coordinates></Point></Placemark>"
            + "<Placemark><name>Finish</name><Point><coordinates>-1.1,46.2,0</coordinates></Point></Placemark>"
            + "</Document></kml>";

    /**
     * Kept as the controller, not just the activity, so the map can be paused and resumed after
     * the display settings change.
     */
    org.robolectric.android.controller.ActivityController<MainActivity> map;
    MainActivity main;
    File raceDir;

    /**
     * Creates the missing parent folders first, so files can go into the race or route folder even
     * when it does not exist yet; an existing file is overwritten.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /** Chooses a drawer item of the map and builds the screen it starts. */
    <T extends Activity> T open(int item, Class<T> screen) {
        // The intent is taken from what the shadow recorded as started. If the item starts
        // nothing, started is null and the test fails here.
        MenuItem menuItem = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item);
        main.onNavigationItemSelected(menuItem);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Before
    public void setUp() throws IOException {
        // setup() runs the activity through create, start and resume, so the drawer and overlays
        // exist before any test uses them.
        map = Robolectric.buildActivity(MainActivity.class).setup();
        main = map.get();
        // the race screens keep the race folder of the first app of this JVM
        raceDir = new File(LoadRaceActivity.raceDirPath);
        // Leftovers from an earlier test would break the one-item list check and the single rank_
        // report check. listFiles returns null when the folder does not exist yet.
        File[] old = raceDir.listFiles();
        if (old != null) for (File f : old) f.delete();
        write(new File(raceDir, "demo_race.txt"), RACE);
        // Written under the app base path, so the racecourse spinner of the details screen can
        // list it.
        write(new File(SailGribApp.getAppBasePath(), "sailgrib/route/demo_course.kml"), COURSE);
    }

    /** Imports the race file picked in the list; the race and its boats land in the database. */
    int importRace() {
        LoadRaceActivity load = open(R.id.nav_race_load_race, LoadRaceActivity.class);
        // Exactly one entry is expected, which relies on setUp having emptied the folder. Position
        // 0 is that file.
        assertEquals(1, load.getListView().getCount());
        load.onListItemClick(load.getListView(), null, 0, 0);
        DB_race_tracking db = new DB_race_tracking();
        // The race is found by the name in the file header; any id above 0 counts as imported.
        int raceId = db.getRaceId("Demo Race");
        assertTrue(raceId > 0);
        return raceId;
    }

    @Test
    public void importedRaceIsEditedRankedAndShownOnTheMap() throws Exception {
        int raceId = importRace();
        DB_race_tracking db = new DB_race_tracking();
        assertEquals(2, db.getBoatCount(raceId));

        // edit the race: the details screen sets the racecourse, ranking waypoint and reference boat
        EditRaceActivity edit = open(R.id.nav_race_edit_race, EditRaceActivity.class);
        // The details button starts EditRaceDetailsActivity with the race id as the RACE_ID extra;
        // that intent is used to build the details screen.
        edit.findViewById(R.id.buttonEditRaceDetails).performClick();
        Intent details = shadowOf(edit).getNextStartedActivity();
        assertEquals(raceId, details.getIntExtra("RACE_ID", -1));
        EditRaceDetailsActivity detailsScreen = Robolectric.buildActivity(EditRaceDetailsActivity.class, details).setup().get();
        ((Spinner) detailsScreen.findViewById(R.id.spinnerRacecourse)).setSelection(1);
        // Runs posted work, such as the spinner's selection callback, before Save reads the chosen
        // racecourse.
        ShadowLooper.idleMainLooper();
        detailsScreen.findViewById(R.id.buttonSave).performClick();
        Race2Track race = db.getRace(raceId);
        assertEquals("demo_course.kml", race.getRace_course_file_name());
        assertEquals("Finish", race.getRanking_point());
        // Saving also writes the racecourse to the preferences, not only to the race row.
        assertEquals("demo_course.kml", PreferenceManager.getDefaultSharedPreferences(main).getString("active_race_racecourse", ""));

        // activate it, then load positions: rankings are computed and written as a text report
        edit.findViewById(R.id.buttonActivate).performClick();
        assertEquals(raceId, PreferenceManager.getDefaultSharedPreferences(main).getInt("track_race_active_race_id", -1));
        // commit() stores the value before the positions are parsed, so the dd/MM-style dates in
        // POSITIONS are read with format 0.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("race_tracking_selected_position_date_format", 0).commit();
        write(new File(raceDir, "positions.txt"), POSITIONS);
        LoadPositionsActivity positions = open(R.id.nav_race_load_positions, LoadPositionsActivity.class);
        int index = -1;
        // Keeps the last entry whose text names positions.txt; if none matches, index stays -1.
        for (int i = 0; i < positions.getListView().getCount(); i++) {
            if (positions.getListView().getItemAtPosition(i).toString().contains("positions.txt")) index = i;
        }
        positions.onListItemClick(positions.getListView(), null, index, 0);
        assertEquals(1, db.getBoatPositions(raceId, 1).size());
        File[] reports = null;
        // Polls up to 100 times at 100 ms, about 10 seconds, running the main looper each time,
        // until a rank_ report appears.
        for (int i = 0; i < 100 && (reports == null || reports.length == 0); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            reports = raceDir.listFiles((dir, name) -> name.startsWith("rank_"));
        }
        assertNotNull(reports);
        // One report only, since setUp removed older ones.
        assertEquals(1, reports.length);
        String report = new String(java.nio.file.Files.readAllBytes(reports[0].toPath()));
        assertTrue(report, report.contains("DEMO RACE - OVERALL RANKING (GROSS)"));
        // In the gross ranking Alpha's row comes before Bravo's.
        assertTrue(report, report.indexOf("|Alpha ") < report.indexOf("|Bravo "));

        // the rankings screen lists the report
        ShowRaceRankingsActivity rankings = open(R.id.nav_race_rankings, ShowRaceRankingsActivity.class);
        assertEquals(reports[0].getName(), ((Spinner) rankings.findViewById(R.id.spinnerRanking)).getItemAtPosition(0));

        // the boats of the active race are on the map once ticked in the display settings
        assertFalse(main.raceTrackingItemizedOverlay.doDraw);
        android.preference.PreferenceActivity display = open(R.id.nav_display_settings, com.valtarel.paid.SetDisplayActivity.class);
        ((android.preference.CheckBoxPreference) display.findPreference("track_race")).setChecked(true);
        // Pausing and resuming the map makes it apply the ticked track_race setting, which turns
        // on the race overlay.
        map.pause().resume();
        assertTrue(main.raceTrackingItemizedOverlay.doDraw);
        assertEquals(2, main.raceTrackingItemizedOverlay.activeBoats.size());
    }

    @Test
    public void theNetRankingMultipliesAnArrivedBoatsTimeByItsRating() throws IOException {
        int raceId = importRace();
        DB_race_tracking db = new DB_race_tracking();
        long start = 1_800_000_000_000L;
        // These calls set the course, ranking point, start and reference boat directly, without
        // the screens.
        db.updateRacecourse(raceId, "demo_course.kml");
        db.updateRankingWaypoint(raceId, "Finish");
        db.updateRaceStartTime(raceId, start);
        db.updateReferenceBoatId(raceId, 1);
        // Alpha (rating 1.000) sails 10 h; Bravo (0.950) 10.3 h, 9.785 h corrected: Bravo wins on handicap
        for (int id = 1; id <= 2; id++) {
            RaceBoat boat = db.getBoat(raceId, id);
            boat.setArrived(true);
            // Arrival is start plus elapsed time: 36,000,000 ms is 10 h and 37,080,000 ms is 10.3
            // h.
            boat.setArrival_datetime(start + (id == 1 ? 36_000_000L : 37_080_000L));
            db.updateBoat(raceId, boat);
        }
        // Called directly, so the report is written before this returns and no polling is needed.
        assertTrue(new Ranking(db.getRace(raceId)).calcRanking());
        File[] reports = raceDir.listFiles((dir, name) -> name.startsWith("rank_"));
        String report = new String(java.nio.file.Files.readAllBytes(reports[0].toPath()));
        int net = report.indexOf("OVERALL RANKING (NET)");
        // Bravo's row is searched only after the NET heading and must come before Alpha's row
        // there.
        int bravo = report.indexOf("|Bravo ", net);
        assertTrue(report, net > 0 && bravo > net && bravo < report.indexOf("|Alpha ", net));
    }

    @Test
    public void aRatingThatIsNoNumberIsRefusedWithoutClosingTheBoatScreen() {
        int raceId = importRace();
        // Opens the boat screen directly for boat 2, Bravo, whose imported rating is 0.950.
        Intent intent = new Intent(main, EditRaceBoatActivity.class).putExtra("RACE_ID", raceId).putExtra("BOAT_ID_IN_RACE", 2);
        EditRaceBoatActivity edit = Robolectric.buildActivity(EditRaceBoatActivity.class, intent).setup().get();
        ((android.widget.EditText) edit.findViewById(R.id.editTextRating)).setText("0,95");
        // A comma decimal is not accepted. The screen stays open, shows the toast, and the stored
        // rating keeps its imported value 0.95.
        edit.findViewById(R.id.buttonActivate).performClick();
        assertFalse(edit.isFinishing());
        assertEquals("Invalid number", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0.95, new DB_race_tracking().getBoat(raceId, 2).getRating(), 1e-9);
    }

    /** The distance sailed up to a time counts no leg that ends after it. */
    @Test
    public void theSailedDistanceUpToATimeStopsAtThePositionOfThatTime() throws IOException {
        int raceId = importRace();
        // Set before the import so the dates of the track parse.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("race_tracking_selected_position_date_format", 0).commit();
        File track = new File(raceDir, "track.txt");
        write(track, "POS\nx;1;46.00000N;001.20000W;16/12/26 06:00\nx;1;46.10000N;001.20000W;16/12/26 07:00\n"
                + "x;1;46.30000N;001.20000W;16/12/26 08:00\n");
        DB_race_tracking db = new DB_race_tracking();
        assertTrue(db.importPositions(raceId, track.getAbsolutePath()));
        // latitudes are degrees and minutes: the first leg is 10 minutes of latitude, 10 NM
        long seven = db.getBoatPositions(raceId, 1).get(1).getPosition_time();
        // The legs are 46°00' to 46°10' (10 NM) and 46°10' to 46°30' (20 NM). Up to the 07:00
        // position only the first counts, so the result is 10 and not 30.
        assertEquals(10.0, db.getSailedDistance(raceId, 1, seven), 1e-6);
    }

    @Test
    public void aPositionsFileWithoutItsHeaderIsRejected() throws IOException {
        int raceId = importRace();
        File bad = new File(raceDir, "bad.txt");
        // Same lines as POSITIONS, but with BOAT in place of the POS header.
        write(bad, POSITIONS.replace("POS\n", "BOAT\n"));
        assertFalse(new DB_race_tracking().importPositions(raceId, bad.getAbsolutePath()));
        // Rejection stores no positions at all, not even the valid lines after the header.
        assertEquals(0, new DB_race_tracking().getPositionsCount(raceId));
    }
}
