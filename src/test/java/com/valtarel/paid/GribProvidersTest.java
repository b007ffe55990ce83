/*
 * Robolectric tests press the GRIB action menu's buttons and the pages of the GRIB providers, wait
 * for a download from GribServer to become MainActivity.gribFileName, and check the request lines
 * GribServer recorded. Downloads run off the main thread, so the waits alternate idleMainLooper
 * with 50 ms sleeps, capped at 200 or 300 rounds. The tap, opens, mapWithServer and asked helpers
 * are static so other test classes can reuse them. mapWithServer starts GribServer, makes the
 * Download folder and sets the source and model preferences before a test taps anything.
 */
package com.valtarel.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import net.sourceforge.jgrib.GribFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import gribserver.GribServer;

/** The GRIB action menu's buttons, the provider pages and the Great Circle account. */
@RunWith(RobolectricTestRunner.class)
public class GribProvidersTest {

    /**
     * Shows the action fragment directly rather than through its button, and idles so the
     * fragment's view exists before the click. It idles again after the click so the click's
     * posted work runs. Returns the next started intent, which is null for a button that starts no
     * activity, such as the bounding box button.
     */
    static Intent tap(MainActivity main, int buttonId) {
        main.showGribActionFragment();
        ShadowLooper.idleMainLooper();
        main.getFragmentManager().findFragmentByTag("grib_action").getView().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void actionMenuButtonsOpenTheirScreensAndZoomToTheBox() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(GribFileListActivity.class.getName(), tap(main, R.id.actionOpenGribButton).getComponent().getClassName());
        assertEquals(GribFilePickerActivity.class.getName(), tap(main, R.id.actionViewDownloadButton).getComponent().getClassName());
        assertEquals(SetSettingsActivity.class.getName(), tap(main, R.id.actionSettingsButton).getComponent().getClassName());
        // No GRIB is open here. Zoom to GRIB must leave a usable zoom of at least 1 and keep the
        // centre latitude within 0.5° of where it was.
        BoundingBox before = main.mapView.getBoundingBox();
        tap(main, R.id.actionGribBoundingBoxButton);
        assertTrue(main.mapView.getZoomLevel() >= 1);
        assertEquals(before.getCenter().getLatitude(), main.mapView.getBoundingBox().getCenter().getLatitude(), 0.5);
        // Pressing the button also removes the action fragment.
        assertEquals(null, main.getFragmentManager().findFragmentByTag("grib_action"));
    }

    @Test
    public void aFileTappedOnTheOpenSkironPageIsDownloadedAndOpened() throws Exception {
        GribServer.start();
        new File(SailGribApp.getExternalStoragePath(), "Download").mkdirs(); // as on a device
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.prefs.edit().putString("source", "Open_Skiron").commit();
        Intent page = tap(main, R.id.actionDownloadGribButton);
        // The Open_Skiron source opens a page holding this url instead of downloading straight
        // away.
        assertEquals("http://www.openskiron.org/en/openskiron", page.getStringExtra("url"));

        OpenSkironActivity skiron = Robolectric.buildActivity(OpenSkironActivity.class, page).setup().get();
        WebView web = skiron.findViewById(R.id.webview);
        // The download listener is called directly, as the WebView would call it when a link is
        // tapped.
        shadowOf(web).getDownloadListener().onDownloadStart("http://openskiron.org/files/skiron_aegean.grb", "", "", "application/octet-stream", 0);
        // The loop polls for at most 200 × 50 ms, which is 10 seconds, until the page finishes.
        for (int i = 0; i < 200 && !skiron.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(skiron.isFinishing());
        assertEquals("skiron_aegean.grb", new File(main.gribFileName).getName());
        assertEquals("ugrd", new GribFile(main.gribFileName).getRecord(1).getType());
    }

    // the map opens the file a request saved; its name and first record
    static void opens(MainActivity main, String namePart) throws Exception {
        // The loop waits up to 300 × 50 ms, 15 seconds, for a file name containing namePart. A
        // name left from an earlier file does not end the wait, because it does not contain the
        // new name part.
        for (int i = 0; i < 300 && (main.gribFileName == null || !main.gribFileName.contains(namePart)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The file name is the failure message, so a wrong or missing file is shown.
        assertTrue(main.gribFileName, main.gribFileName != null && main.gribFileName.contains(namePart));
        assertEquals("ugrd", new GribFile(main.gribFileName).getRecord(1).getType());
    }

    static MainActivity mapWithServer(String source, String model) throws Exception {
        GribServer.start();
        new File(SailGribApp.getExternalStoragePath(), "Download").mkdirs(); // as on a device
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commit is done after setup, so the preferences take effect from the next request on.
        main.prefs.edit().putString("source", source).putString("model", model).commit();
        return main;
    }

    static boolean asked(String request) {
        // GribServer.requests is locked while it is read, because requests are added to it as the
        // server handles them. The entries are matched on a prefix, in the form method, host and
        // path.
        synchronized (GribServer.requests) {
            return GribServer.requests.stream().anyMatch(r -> r.startsWith(request));
        }
    }

    @Test
    public void navimetrixRequestIsPostedOverHttpsAndOpened() throws Exception {
        MainActivity main = mapWithServer("Navimetrix", "GFS");
        tap(main, R.id.actionDownloadGribButton);
        opens(main, "GFS_nx_");
        assertTrue(asked("POST gserv.navimetrix.com/extract_grib"));
        // the grid is the visible map
        org.osmdroid.util.GeoPoint center = (org.osmdroid.util.GeoPoint) main.mapView.getMapCenter();
        net.sourceforge.jgrib.GribRecord u = new GribFile(main.gribFileName).getRecord(1);
        // Lat1 is checked as the grid's north edge and Lat2 as its south edge, so the map centre's
        // latitude must fall between them.
        assertTrue(u.getGDS().getGridLat1() >= center.getLatitude() && u.getGDS().getGridLat2() <= center.getLatitude());
    }

    @Test
    public void greatCircleLoginFetchesTheAccountThenARequestIsPostedAndOpened() throws Exception {
        MainActivity main = mapWithServer("Great_Circle", "gfs_0_5");
        // The login screen is reached through the drawer, and its intent is used to build the
        // activity by hand.
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_great_circle_login);
        main.onNavigationItemSelected(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        GreatCircle_LoginActivity login = Robolectric.buildActivity(GreatCircle_LoginActivity.class, intent).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        // Both fields are empty at this point, so the click must leave the screen open.
        assertTrue(!login.isFinishing()); // both fields are needed
        ((EditText) login.findViewById(R.id.gclogin)).setText("skipper@boat.example");
        ((EditText) login.findViewById(R.id.gcpwd)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(login.isFinishing());
        assertEquals("skipper@boat.example", main.prefs.getString("great_circle_email", ""));
        assertEquals("secret", main.prefs.getString("great_circle_password", ""));
        // the account comes over HTTPS: its validity, and the models the request may use
        for (int i = 0; i < 200 && main.prefs.getString("great_circle_validity", "0").equals("0"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The validity is compared in seconds, so the current time in milliseconds is divided by
        // 1000.
        assertTrue(Long.parseLong(main.prefs.getString("great_circle_validity", "0")) > System.currentTimeMillis() / 1000);
        assertTrue(GribRequest.isModelAllowed("gfs_0_5"));

        tap(main, R.id.actionDownloadGribButton);
        opens(main, "gfs_0_5_gc_");
        assertTrue(asked("POST grib-server.greatcircle.be/sailgrib/grib_request_post.php"));
    }

    @Test
    public void gmnRequestIsDownloadedAndOpened() throws Exception {
        MainActivity main = mapWithServer("GMN", "gfs_100");
        tap(main, R.id.actionDownloadGribButton);
        opens(main, "gfs_100_gmn_");
        assertTrue(asked("POST gribs2.gmn-usa.com/cgi-bin/weather_fetchdev.pl?parameter=GRD"));
    }

    @Test
    public void theSettingsScreenKeepsAModelTheProviderHas() throws Exception {
        GribServer.start();
        new File(SailGribApp.getExternalStoragePath(), "Download").mkdirs(); // as on a device
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings screen is built before the first download. That download uses the defaults,
        // which lead to the Navimetrix file name.
        SetSettingsActivity settings = Robolectric.buildActivity(SetSettingsActivity.class).setup().get();
        tap(main, R.id.actionDownloadGribButton); // the screen's defaults
        opens(main, "GFS_nx_");
        android.preference.ListPreference source = (android.preference.ListPreference) settings.findPreference("source");
        // The value is set only when AppStart.change accepts it, as the preference dialog would.
        // The next request must then be a SailGrib gfs_050 one.
        if (AppStart.change(source, "SailGrib")) source.setValue("SailGrib"); // as its dialog does
        tap(main, R.id.actionDownloadGribButton);
        opens(main, "gfs_050_sg_");
    }

    @Test
    public void theIridiumGribServerFileIsNamedAfterTheUrlsLastPart() throws Exception {
        MainActivity main = mapWithServer("SailGrib_for_Iridium", "GFS");
        // The file name is built from the url's last part: "My Biscay" must become
        // mybiscay_2d.grb, lower case with the space removed. The request itself asks for the .bz2
        // form.
        main.prefs.edit().putString("gribfile_url", "http://files.example/grib/My Biscay").commit();
        tap(main, R.id.actionDownloadGribButton);
        opens(main, "mybiscay_2d.grb");
        assertTrue(asked("POST weather-files.example/grib/mybiscay_2d.grb.bz2"));
    }

    @Test
    public void aGribUrlTheServerDoesNotHaveIsNotOpenedAsAFile() throws Exception {
        // The HttpServer binds to port 0 on the loopback address, so the system picks a free port.
        // Every path gets a 404 with no body, which is what the -1 length means.
        com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        site.start();
        MainActivity main = mapWithServer("Other", "GFS");
        main.prefs.edit().putString("gribfile_url", "http://127.0.0.1:" + site.getAddress().getPort() + "/gone.grb").commit();
        tap(main, R.id.actionDownloadGribButton);
        android.view.View spinner = main.findViewById(R.id.progressBarDownload);
        // The wait ends once the progress bar is no longer shown, or after 10 seconds.
        for (int i = 0; i < 200 && spinner.getVisibility() == android.view.View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The server is stopped before the assertions, so it is stopped even when one of them
        // fails.
        site.stop(0);
        assertEquals(android.view.View.GONE, spinner.getVisibility());
        // No GRIB file name is saved for the map to open.
        assertEquals("", main.prefs.getString("gc_grib_file_name", ""));
    }

    @Test
    public void aFileTappedOnTheMeteoConsultPageIsDownloadedAndOpened() throws Exception {
        MainActivity main = mapWithServer("Other", "GFS");
        main.prefs.edit().putString("gribfile_url", "http://marine.meteoconsult.fr/carte/meteo-marine/fichiers_grib.php").commit();
        Intent page = tap(main, R.id.actionDownloadGribButton);
        assertEquals(MeteoConsultActivity.class.getName(), page.getComponent().getClassName());
        MeteoConsultActivity meteo = Robolectric.buildActivity(MeteoConsultActivity.class, page).setup().get();
        WebView web = meteo.findViewById(R.id.webview);
        shadowOf(web).getDownloadListener().onDownloadStart("http://marine.meteoconsult.fr/grib/gascogne.grb", "", "", "application/octet-stream", 0);
        // The page finishes as soon as the download starts, before the file arrives.
        assertTrue(meteo.isFinishing());
        opens(main, "MeteoConsult_");
    }

    @Test
    public void theMapRefreshesTheGribCatalogsFromTheServer() throws Exception {
        GribServer.start();
        // Starting the map alone must fetch the catalogs; no button is pressed.
        Robolectric.buildActivity(MainActivity.class).setup();
        File regions = new File(SailGribApp.getAppBasePath(), "sailgrib/arpege_europe_regions.txt");
        File other = new File(SailGribApp.getAppBasePath(), "sailgrib/weathernco_grib_files.json");
        // The loop waits until both catalog files are non-empty.
        for (int i = 0; i < 200 && !(regions.length() > 0 && other.length() > 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(120, com.valtarel.util.RegionsFilesListDownload.getRegionfileSize("arpege_europe_regions.txt", "biscay"));
        // A region that is not in the list gives the size 55.
        assertEquals(55, com.valtarel.util.RegionsFilesListDownload.getRegionfileSize("arpege_europe_regions.txt", "nowhere"));
        assertEquals("http://files.example/grib/weathernco_med.grb", new GribFilesList_Weathernco().getGribFixFile(0).getUrl());
        // the GRIB parameter table comes over HTTPS
        File table = new File(SailGribApp.getAppBasePath(), "sailgrib/gribparamtable.txt");
        // The parameter table is fetched separately, so the test waits for it on its own.
        for (int i = 0; i < 200 && table.length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(new String(java.nio.file.Files.readAllBytes(table.toPath())).startsWith("33,ugrd"));
    }
}
