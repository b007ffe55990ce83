package com.valtarel.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtarel.paid.MainActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.weather_routing.overlay.PathVrOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import obs.ObsServer;

@RunWith(RobolectricTestRunner.class)
public class VirtualRegattaTest {

    @Test
    public void theRoutingAfterThePositionDownloadDrawsMyPathAndMyFriends() throws Exception {
        ObsServer.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        new File(SailGribApp.getAppBasePath(), "sailgrib").mkdirs(); // the app's data folder, made at its first run
        prefs.edit().putString("vr_regatta_list_address", "race-42").putString("vr_boat_name", "skipper").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the routing screen asks for the routing and for the position first (update_start_position_if_at_sea)
        prefs.edit().putBoolean("run_wr", true).putBoolean("run_wr_after_position_download", true).commit();
        for (int i = 0; i < 100 && main.mapView.getOverlays().stream().noneMatch(o -> o instanceof PathVrOverlay); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        PositionFile positionFile = main.positionFileDownload.getPositionFile();
        assertEquals("skipper", positionFile.getPseudo());
        assertEquals("jib", positionFile.getPosition().getSailName());
        assertEquals(5, positionFile.getPathPoints().size());
        assertEquals(2, positionFile.getAmis().size());
        // my path and one path for each friend
        assertEquals(3, main.mapView.getOverlays().stream().filter(o -> o instanceof PathVrOverlay).count());
        assertTrue(!prefs.getBoolean("positionFileDownloaded", true));
    }

    @Test
    public void aPositionFileThatIsMissingOrBrokenReadsAsNone() throws Exception {
        File file = new File(SailGribApp.getAppBasePath(), "sailgrib/vrtools/position.xml");
        file.delete();
        assertNull(new PositionFileReader().getPositionFile());
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "<position_file><user pseudo=\"x\"/></position_file>");
        assertNull(new PositionFileReader().getPositionFile());
    }
}
