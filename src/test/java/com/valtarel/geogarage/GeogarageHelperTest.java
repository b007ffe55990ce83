/*
 * Checks the map-tile service exchange against a local CaasServer with one account, started before
 * each test and stopped after it. The shared callbacks record each step as a short event string.
 * They release a one-count latch on the first terminal outcome: a refused sign-in, a ready package
 * URL or a failed request. Each test awaits the latch and then compares the event list. The tests
 * drive the helper directly and read the served package, go through the main activity's drawer to
 * the atlas screen and wait for the downloaded file, and try a wrong password.
 */
package com.valtarel.geogarage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.geogarage.caas.CaasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The map service conversation MapsManagementActivity's download rests on: sign in, package
 * request, polling, package URL; and a refused sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GeogarageHelperTest {
    CaasServer server;
    /**
     * Filled from the callbacks and read by the test only after the latch opens.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Holds a single count, so whichever terminal callback comes first releases the waiting test.
     */
    final CountDownLatch done = new CountDownLatch(1);
    String packageUrl;

    final GeogarageCallbacks callbacks = new GeogarageCallbacks() {
        public void didFinishGettingUserToken(Token token) { events.add("token"); }
        public void failedGettingUserToken(String message) { events.add("refused"); done.countDown(); }
        public void didFinishSendingMBTilesRequest(MBTilesRequestResponse r) { events.add("requested " + (r.getUuid() != null)); }
        public void readyToUpdateMBTilesFile(GeoGarageMBTilesAtlas a) { }
        public void geoGarageMBTilesCacheUpdated(ArrayList<GeoGarageMBTilesAtlas> files) { }
        public void didFinishGettingLayers(String message) { }
        public void readyToStartDownloadingMBTilesFile(String url) { events.add("ready"); packageUrl = url; done.countDown(); }
        // Polling can report the pending status several times, so it is recorded only once; this
        // keeps the expected list the same whatever the number of polls.
        public void receivedMbBTilesRequestStatus(MBTilesRequestStatusResponse s) { if (!events.contains("pending")) events.add("pending"); }
        public void failedGettingMBTilesRequest(String message) { events.add("failed " + message); done.countDown(); }
    };

    @Before
    public void startServer() throws Exception {
        File work = new File(RuntimeEnvironment.getApplication().getCacheDir(), "caas");
        server = new CaasServer("skipper", "s3cret", 2, work);
        server.start();
        // Shortens the wait between status polls so the test ends within seconds; the field is
        // static, so the value stays set for the later tests too.
        GeogarageHelper.pollIntervalMillis = 300;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void packageIsRequestedPolledAndServed() throws Exception {
        // Sets the password the helper signs in with; it must match the one the server was started
        // with.
        CredentialsEncryption.setPassword("s3cret");
        new GeogarageHelper(callbacks).sendMBTilesRequest("skipper", "fr_west", 48.0f, 44.0f, -3.0f, 0.0f, 15);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("token", "requested true", "pending", "ready"), events);
        // Every SQLite database file begins with the 15 bytes "SQLite format 3", so this shows the
        // URL serves a database file.
        try (InputStream in = new URL(packageUrl).openStream()) {
            byte[] head = in.readNBytes(15);
            assertEquals("SQLite format 3", new String(head, "US-ASCII"));
        }
    }

    @Test
    public void atlasScreenDownloadsTheRequestedPackage() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("geogarage_username", "skipper").putString("geogarage_layer", "fr_west")
                // the download square as DownloadSquareOverlay stores it
                .putFloat("geogarage_download_area_north_latitude", 47.6f).putFloat("geogarage_download_area_south_latitude", 46.2f)
                .putFloat("geogarage_download_area_left_longitude", -4.4f).putFloat("geogarage_download_area_right_longitude", -2.0f).commit();
        CredentialsEncryption.setPassword("s3cret");
        com.valtarel.paid.MainActivity main = org.robolectric.Robolectric.buildActivity(com.valtarel.paid.MainActivity.class).setup().get();
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) main.findViewById(com.valtarel.R.id.nav_view))
                .getMenu().findItem(com.valtarel.R.id.nav_maps_management));
        android.content.Intent started = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        MapsManagementActivity atlases = org.robolectric.Robolectric.buildActivity(MapsManagementActivity.class, started).setup().get();

        // The download first asks for confirmation; the positive button of the latest dialog
        // starts it, and idling the main looper runs the work it posted.
        atlases.findViewById(com.valtarel.R.id.btn_geogarage_download).performClick();
        android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        // the package arrives as <layer>_<level>_<area>_<UTC time>.ggtiles in the atlas folder
        File dir = new File(com.valtarel.paid.SailGribApp.getAppBasePath(), "sailgrib/geogarage");
        File[] got = null;
        // Checks every 100 ms for up to ten seconds until a .ggtiles file exists and holds at
        // least 1024 bytes, so a file that was only just created does not end the wait.
        for (int i = 0; i < 100 && (got == null || got.length == 0 || got[0].length() < 1024); i++) {
            Thread.sleep(100);
            got = dir.listFiles((d, name) -> name.endsWith(".ggtiles"));
        }
        assertEquals(1, got.length);
        // The stored corners appear in the name as whole degrees: 47.6 as 48n, 46.2 as 46n, -4.4
        // as 4w and -2.0 as 2w.
        assertTrue(got[0].getName(), got[0].getName().startsWith("fr_west_coastal_48n_46n_4w_2w_"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        CredentialsEncryption.setPassword("guess");
        new GeogarageHelper(callbacks).sendMBTilesRequest("skipper", "fr_west", 48.0, 44.0, -3.0, 0.0, 10);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // A refused sign-in ends the exchange before any token or package request event.
        assertEquals(List.of("refused"), events);
        assertNotNull(server);
    }
}
