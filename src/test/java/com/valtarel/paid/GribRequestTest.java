package com.valtarel.paid;

import static com.valtarel.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.GribRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import gribserver.GribServer;

/** GRIB action menu and GRIB request: the download goes to the server stand-in and opens on the map. */
@RunWith(RobolectricTestRunner.class)
public class GribRequestTest {

    @Test
    public void downloadFromTheActionMenuSavesTheGribAndTheMapOpensIt() throws Exception {
        GribServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.prefs.edit().putString("source", "SailGrib").putString("model", "gfs_050").putBoolean("open_gc_grib_file", false).commit();

        main.findViewById(R.id.fab_action).performClick();
        ShadowLooper.idleMainLooper();
        Fragment menu = main.getFragmentManager().findFragmentByTag("grib_action");
        assertNotNull(menu);
        menu.getView().findViewById(R.id.actionDownloadGribButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, main.getFragmentManager().findFragmentByTag("grib_action"));

        waitFor(() -> main.prefs.getBoolean("open_gc_grib_file", false));
        String name = main.prefs.getString("gc_grib_file_name", "");
        assertTrue(name, name.startsWith("gfs_050_sg_") && name.endsWith(".grb.bz2"));
        synchronized (GribServer.requests) {
            assertTrue(GribServer.requests.toString(), GribServer.requests.stream().anyMatch(r -> r.contains("weatherfiles.example/cgi-bin/grib_gfs.pl")));
        }

        controller.pause().resume();
        File grib = new File(main.gribFileName);
        assertEquals(name.replace(".bz2", ""), grib.getName());
        GribFile file = new GribFile(grib.getPath());
        GribRecord u = file.getRecord(1);
        assertEquals("ugrd", u.getType());
        // the grid covers the visible map
        org.osmdroid.util.GeoPoint center = (org.osmdroid.util.GeoPoint) main.mapView.getMapCenter();
        assertTrue(u.getGDS().getGridLat1() >= center.getLatitude() && u.getGDS().getGridLat2() <= center.getLatitude());
        assertTrue(u.getGDS().getGridLon1() <= center.getLongitude() && u.getGDS().getGridLon2() >= center.getLongitude());
    }
}
