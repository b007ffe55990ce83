/*
 * Robolectric tests start a GRIB download from the action menu or the settings screen and check
 * three things: the open_gc_grib_file and gc_grib_file_name preferences, the request GribServer
 * recorded, and the grid of the file the map opens. One test puts a raw socket on LocalTls.routes
 * that answers every request with 502 and expects the server error toast. The last test calls
 * GribRequest.build_query_string_sailgrib directly with a static preferences object. waitFor from
 * MainLooperWait is used wherever a download runs off the main thread.
 */
package com.valtarel.paid;

import static com.valtarel.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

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
        // open_gc_grib_file is set to false first, so the waitFor below can only pass once the
        // download sets it.
        main.prefs.edit().putString("source", "SailGrib").putString("model", "gfs_050").putBoolean("open_gc_grib_file", false).commit();

        main.findViewById(R.id.fab_action).performClick();
        ShadowLooper.idleMainLooper();
        Fragment menu = main.getFragmentManager().findFragmentByTag("grib_action");
        assertNotNull(menu);
        menu.getView().findViewById(R.id.actionDownloadGribButton).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing Download also closes the action menu.
        assertEquals(null, main.getFragmentManager().findFragmentByTag("grib_action"));

        waitFor(() -> main.prefs.getBoolean("open_gc_grib_file", false));
        String name = main.prefs.getString("gc_grib_file_name", "");
        assertTrue(name, name.startsWith("gfs_050_sg_") && name.endsWith(".grb.bz2"));
        synchronized (GribServer.requests) {
            assertTrue(GribServer.requests.toString(), GribServer.requests.stream().anyMatch(r -> r.contains("weatherfiles.example/cgi-bin/grib_gfs.pl")));
        }

        // Pausing and resuming the map is what makes it open the saved file.
        controller.pause().resume();
        File grib = new File(main.gribFileName);
        assertEquals(name.replace(".bz2", ""), grib.getName());
        GribFile file = new GribFile(grib.getPath());
        GribRecord u = file.getRecord(1);
        assertEquals("ugrd", u.getType());
        // the grid covers the visible map
        org.osmdroid.util.GeoPoint center = (org.osmdroid.util.GeoPoint) main.mapView.getMapCenter();
        // The grid's corners must enclose the map centre: Lat1 at or north of it, Lat2 at or
        // south, Lon1 at or west, Lon2 at or east.
        assertTrue(u.getGDS().getGridLat1() >= center.getLatitude() && u.getGDS().getGridLat2() <= center.getLatitude());
        assertTrue(u.getGDS().getGridLon1() <= center.getLongitude() && u.getGDS().getGridLon2() >= center.getLongitude());
    }

    // a gateway that answers the GRIB request, over https, with 502: the user is told of a server error, no file is to be opened
    @Test
    public void aBadGatewayAnswerShowsAServerError() throws Exception {
        // The socket binds to a free loopback port with a backlog of 50.
        java.net.ServerSocket gateway = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        // Each connection is read up to the blank line that ends the headers, and its
        // Content-Length is noted so the body can be skipped. The reply is a 502 with an empty
        // body.
        new Thread(() -> {
            while (true) {
                try (java.net.Socket socket = gateway.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream()));
                    String request = in.readLine(), header;
                    int length = 0;
                    while (!(header = in.readLine()).isEmpty()) {
                        if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
                    }
                    in.skip(length);
                    socket.getOutputStream().write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                } catch (java.io.IOException e) {
                    // accept throws once the socket is closed in the finally block, which ends the
                    // thread.
                    return;
                }
            }
        }).start();
        try {
            GribServer.start(); // the reachability probe (plain http) passes, the tunnel hands the request to the gateway
            // Requests for this host are handed to the gateway's port.
            localtls.LocalTls.routes.put("weatherfiles.example", gateway.getLocalPort());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.prefs.edit().putString("source", "SailGrib").putString("model", "gfs_050").putBoolean("open_gc_grib_file", false).commit();
            GribProvidersTest.tap(main, R.id.actionDownloadGribButton);
            String error = main.getString(R.string.gc_gribrequestpost_server_error);
            waitFor(() -> error.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            assertEquals(error, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            // After the error the map must have no file to open.
            assertFalse(main.prefs.getBoolean("open_gc_grib_file", false));
        } finally {
            // Closing the socket ends the gateway thread. Removing the route lets later tests
            // reach the host as usual.
            gateway.close();
            localtls.LocalTls.routes.remove("weatherfiles.example");
        }
    }

    @Test
    public void choicesOfTheGribSettingsScreenAndItsCustomRegionMakeTheRequest() throws Exception {
        GribServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The settings screen is built from the intent the settings button fired.
        SetSettingsActivity settings = Robolectric.buildActivity(SetSettingsActivity.class,
                GribProvidersTest.tap(main, R.id.actionSettingsButton)).setup().get();
        ((ListPreference) settings.findPreference("source")).setValue("SailGrib");
        ((ListPreference) settings.findPreference("model")).setValue("gfs_100");
        ((ListPreference) settings.findPreference("f_days")).setValue("2");
        ((ListPreference) settings.findPreference("time_interval")).setValue("6");
        ((CheckBoxPreference) settings.findPreference("pressure")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("custom_region")).setChecked(true);
        controller.pause().resume(); // back on the map: the region's pins
        ShadowLooper.idleMainLooper();
        // The north edge is the larger latitude of the two pins, and the west edge the smaller
        // longitude.
        double north = Math.max(main.customGribRegion.getGeoPoint1().getLatitude(), main.customGribRegion.getGeoPoint2().getLatitude());
        double west = Math.min(main.customGribRegion.getGeoPoint1().getLongitude(), main.customGribRegion.getGeoPoint2().getLongitude());

        GribProvidersTest.tap(main, R.id.actionDownloadGribButton);
        GribProvidersTest.opens(main, "gfs_100_sg_");
        GribFile file = new GribFile(main.gribFileName);
        net.sourceforge.jgrib.GribRecordGDS grid = file.getRecord(1).getGDS();
        // gfs_100 must give a 1.0° grid spacing.
        assertEquals(1.0, grid.getGridDX(), 1e-9); // the model's grid
        assertEquals(9 * 4, file.getRecordCount()); // 0 to 48 h every 6 h: wind, clouds and rain, no pressure
        // the box is the pins' (the visible map reaches a degree further west)
        assertEquals(Math.ceil(north), grid.getGridLat1(), 1e-9);
        assertEquals(Math.floor(west), grid.getGridLon1(), 1e-9);
    }

    // arpege is sent clouds and rain off whatever is asked: the same parameters sent carry the same request_auth
    @Test
    public void theRequestAuthSignsTheCloudsAndRainThatArpegeSends() {
        // build_query_string_sailgrib reads the static preferences field, so it is set before the
        // calls.
        GribRequest.preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // The two calls differ only in their second and third booleans, which are true here.
        String asked = GribRequest.build_query_string_sailgrib("arpege_europe", 47, -3, 45, -1, 3, 2, true, true, true, false, false, false, false, 500);
        String off = GribRequest.build_query_string_sailgrib("arpege_europe", 47, -3, 45, -1, 3, 2, true, false, false, false, false, false, false, 500);
        // Even when clouds and rain are asked for, the query carries them as off.
        assertTrue(asked, asked.contains("&clouds=off&rain=off"));
        // Because the two strings are equal, their request_auth values are equal as well.
        assertEquals(off, asked);
    }
}
