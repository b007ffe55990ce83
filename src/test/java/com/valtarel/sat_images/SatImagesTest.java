/*
 * Robolectric tests of the satellite image flow through the app's screens. Picking the request
 * menu item fetches a catalogue into satimagelist.csv, the request screen downloads the chosen
 * image into the shared Download folder and starts the viewer, and the viewer's open button lays
 * the image over MainActivity's map. Each test builds its activities by hand from the intents the
 * previous screen started, so the screens run in the order a user passes through them. waitFor is
 * used wherever background work has to finish before the next check.
 */
package com.valtarel.sat_images;

import static com.valtarel.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.R;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.ZoomableImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import obs.ObsServer;

/**
 * Native graphics mode makes bitmaps decode to real pixel sizes, which the viewer's width and
 * height checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SatImagesTest {

    /**
     * Default preferences of the app context, set before each test; the first test reads the saved
     * image path from them.
     */
    SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        ObsServer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        new File(SailGribApp.getExternalStoragePath(), "Download").mkdirs(); // a device's shared downloads folder
    }

    @Test
    public void theRequestedImageIsDownloadedFromTheCatalogueAndShownInTheViewer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the navigation item directly, as the drawer would, is expected to both write
        // the catalogue and start the request screen.
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_sat_image_request);
        main.onNavigationItemSelected(item);
        File list = new File(SailGribApp.getAppContext().getExternalFilesDir(null), "satimagelist.csv");
        // The catalogue appears asynchronously, so the test waits for the file; it only needs the
        // catalogue to name biscay_infrared.tif.
        waitFor(list::exists);
        assertTrue(Files.readString(list.toPath()).contains("biscay_infrared.tif"));

        Intent started = shadowOf(main).getNextStartedActivity();
        // The request screen is built from the exact intent MainActivity started, so whatever
        // extras it carries reach it.
        GetSatImageActivity request = Robolectric.buildActivity(GetSatImageActivity.class, started).setup().get();
        request.findViewById(R.id.but_request_sat_image).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below can still take it once
        // the download has ended.
        waitFor(() -> shadowOf(request).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(request).getNextStartedActivity();
        assertEquals(ViewSatImageActivity.class.getName(), viewer.getComponent().getClassName());
        String path = prefs.getString("sat_image_path", "");
        // The saved name keeps the source's base name and adds _sg_ with an 8-digit date and a
        // 6-digit time, as in biscay_infrared_sg_20261216_060000.tif; the path is also the failure
        // message.
        assertTrue(path, path.matches(".*/Download/biscay_infrared_sg_\\d{8}_\\d{6}\\.tif"));
        // The check streams the list while holding its monitor, so any writer that synchronizes on
        // the same list cannot change it mid-check.
        synchronized (gribserver.GribServer.requests) { // fetched as a GET, with no body
            assertTrue(gribserver.GribServer.requests.toString(), gribserver.GribServer.requests.stream().anyMatch(r -> r.startsWith("GET images.example/sat_image/biscay_")));
        }

        // The viewer gets the request's intent and must decode the downloaded TIFF; 200 by 231 is
        // the size it is expected to decode to.
        ViewSatImageActivity view = Robolectric.buildActivity(ViewSatImageActivity.class, viewer).setup().get();
        BitmapDrawable shown = (BitmapDrawable) ((ZoomableImageView) view.findViewById(R.id.satImageImageView)).getDrawable();
        assertEquals(200, shown.getBitmap().getWidth());
        assertEquals(231, shown.getBitmap().getHeight());
    }

    @Test
    public void anImageOpenedFromTheFileListIsLaidOnTheMap() throws Exception {
        File list = new File(SailGribApp.getAppContext().getExternalFilesDir(null), "satimagelist.csv");
        // The catalogue is written straight from ObsServer's data instead of being downloaded, and
        // constructing DB_sat_images loads it as the request screen would.
        Files.writeString(list.toPath(), ObsServer.catalogue(ObsServer.SAT_IMAGES));
        new DB_sat_images(true); // the catalogue as a request screen loads it
        // The name copies the form downloads are saved under, base name plus _sg_ and a timestamp,
        // as the first test's pattern shows.
        File image = new File(SailGribApp.getExternalStoragePath(), "Download/biscay_visible_sg_20261216_060000.tif");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(ObsServer.image(ObsServer.SAT_IMAGES, "biscay_visible.tif", false, System.currentTimeMillis()));
        }
        // The controller is kept so the map can be paused and resumed later, which is when the
        // opened image is checked on it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_sat_image_files));
        SatImageFileListActivity files = Robolectric.buildActivity(SatImageFileListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Exactly one row is expected: the file written above.
        assertEquals(1, files.getListAdapter().getCount());
        files.onListItemClick(null, null, 0, 0);
        ViewSatImageActivity view = Robolectric.buildActivity(ViewSatImageActivity.class,
                shadowOf(files).getNextStartedActivity()).setup().get();
        // Open finishes the viewer instead of starting another screen; the map picks up the choice
        // when it resumes.
        view.findViewById(R.id.buttonOpen).performClick();
        assertTrue(view.isFinishing());

        // The overlay, its draw flag and the description below are all checked only after this
        // pause and resume.
        controller.pause().resume();
        assertTrue(main.mapView.getOverlays().contains(main.satImageOverlay));
        assertTrue(main.satImageOverlay.doDraw);
        assertEquals("Visible Bay of Biscay", main.satImage.getDescription());
        assertNotNull(main.satImageOverlay.getImage());
    }
}
