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
    final List<String> events = new ArrayList<>();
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
        public void receivedMbBTilesRequestStatus(MBTilesRequestStatusResponse s) { if (!events.contains("pending")) events.add("pending"); }
        public void failedGettingMBTilesRequest(String message) { events.add("failed " + message); done.countDown(); }
    };

    @Before
    public void startServer() throws Exception {
        File work = new File(RuntimeEnvironment.getApplication().getCacheDir(), "caas");
        server = new CaasServer("skipper", "s3cret", 1, work);
        server.start();
        GeogarageHelper.pollIntervalMillis = 300;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void packageIsRequestedPolledAndServed() throws Exception {
        CredentialsEncryption.setPassword("s3cret");
        new GeogarageHelper(callbacks).sendMBTilesRequest("skipper", "fr_west", 48.0f, 44.0f, -3.0f, 0.0f, 15);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("token", "requested true", "pending", "ready"), events);
        try (InputStream in = new URL(packageUrl).openStream()) {
            byte[] head = in.readNBytes(15);
            assertEquals("SQLite format 3", new String(head, "US-ASCII"));
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        CredentialsEncryption.setPassword("guess");
        new GeogarageHelper(callbacks).sendMBTilesRequest("skipper", "fr_west", 48.0, 44.0, -3.0, 0.0, 10);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("refused"), events);
        assertNotNull(server);
    }
}
