/*
 * Robolectric tests of the weather chart flow, built like the satellite image tests. The request
 * menu item fetches weatherfaxlist.csv, the request screen downloads a chart into the shared
 * Download folder and starts the viewer, and the viewer's open button hands the chart to
 * MainActivity's overlay. The second test also waits for the background step that makes the
 * chart's white transparent and then leaves refresh_mapview false once the map has been redrawn.
 */
package com.valtarel.weather_charts;

import static com.valtarel.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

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
 * Native graphics mode gives real bitmap decoding, which the width and pixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherChartsTest {

    /**
     * Default preferences of the app context, set before each test; both tests use them for the
     * chart path.
     */
    SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        ObsServer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        new File(SailGribApp.getExternalStoragePath(), "Download").mkdirs(); // a device's shared downloads folder
    }

    @Test
    public void theRequestedChartIsDownloadedAndShownInTheViewer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_weather_chart_request));
        File list = new File(SailGribApp.getAppContext().getExternalFilesDir(null), "weatherfaxlist.csv");
        // Waiting for more than 10 bytes, not just for the file to exist, avoids reading a file
        // that has been created but not yet filled.
        waitFor(() -> list.exists() && list.length() > 10);
        Intent started = shadowOf(main).getNextStartedActivity();
        GetWeatherChartActivity request = Robolectric.buildActivity(GetWeatherChartActivity.class, started).setup().get();
        // The chart request screen uses the same button id as the satellite image request screen.
        request.findViewById(R.id.but_request_sat_image).performClick();
        waitFor(() -> shadowOf(request).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(request).getNextStartedActivity();
        assertEquals(ViewWeatherChartActivity.class.getName(), viewer.getComponent().getClassName());
        String path = prefs.getString("weather_chart_path", "");
        // Either the surface chart or the 24h chart may be the one saved; the name adds _sg_ and a
        // date and time stamp.
        assertTrue(path, path.matches(".*/Download/biscay_(surface|24h)_sg_\\d{8}_\\d{6}\\.tif"));
        synchronized (gribserver.GribServer.requests) { // fetched as a GET, with no body
            assertTrue(gribserver.GribServer.requests.toString(), gribserver.GribServer.requests.stream().anyMatch(r -> r.startsWith("GET files.example/weather_fax/biscay_")));
        }

        ViewWeatherChartActivity view = Robolectric.buildActivity(ViewWeatherChartActivity.class, viewer).setup().get();
        BitmapDrawable shown = (BitmapDrawable) ((ZoomableImageView) view.findViewById(R.id.weatherChartImageView)).getDrawable();
        // Only the width is checked: the downloaded TIFF must decode to 200 pixels wide.
        assertEquals(200, shown.getBitmap().getWidth());
    }

    @Test
    public void anOpenedChartIsLaidOnTheMapAndTheMapRedrawn() throws Exception {
        // The file takes the downloaded-name form and holds ObsServer's bytes for biscay_24h.tif.
        File chart = new File(SailGribApp.getExternalStoragePath(), "Download/biscay_24h_sg_20261216_060000.tif");
        try (FileOutputStream out = new FileOutputStream(chart)) {
            out.write(ObsServer.image(ObsServer.WEATHER_CHARTS, "biscay_24h.tif", true, 0));
        }
        // The viewer below is built with no intent, so it finds the chart through
        // weather_chart_path.
        prefs.edit().putString("weather_chart_path", chart.getPath()).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ViewWeatherChartActivity view = Robolectric.buildActivity(ViewWeatherChartActivity.class).setup().get();
        view.findViewById(R.id.buttonOpen).performClick();
        assertTrue(view.isFinishing());

        // The overlay, its draw flag and the description are checked only after this pause and
        // resume.
        controller.pause().resume();
        assertTrue(main.mapView.getOverlays().contains(main.weatherChartOverlay));
        assertTrue(main.weatherChartOverlay.doDraw);
        assertEquals("Surface pressure forecast 24 h", main.weatherChart.getDescription());
        // the chart's white turns transparent in the background, then the map is redrawn
        waitFor(() -> prefs.contains("refresh_mapview"));
        // The key is missing until the background step writes it, so its presence marks the end,
        // and false means the redraw has been done.
        assertTrue(!prefs.getBoolean("refresh_mapview", true));
        // The top-left pixel must come out fully transparent once that step has run.
        assertEquals(android.graphics.Color.TRANSPARENT, ((android.graphics.drawable.BitmapDrawable) main.weatherChartOverlay.getImage()).getBitmap().getPixel(0, 0));
    }
}
