/*
 * Runs MainActivity under Robolectric with the local observation server running, waits until the
 * METAR overlay and both buoy lists have data, and checks their counts, a station's values and its
 * bubble text. A second test skips the server and passes small temporary files straight to the
 * NDBC and UK buoy readers.
 */
package com.valtarel.weather_metar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtarel.paid.MainActivity;
import com.valtarel.weather_buoy_nbdc.BuoyNdbcObservationsFileReader;
import com.valtarel.weather_buoy_uk.BuoyUkObservationsFileReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;

import obs.ObsServer;

@RunWith(RobolectricTestRunner.class)
public class ObservationsTest {

    /**
     * Starts the observation server before each test, because the map test's wait loop needs its
     * answers to fill the lists.
     */
    @Before
    public void startServer() throws Exception {
        ObsServer.start();
    }

    @Test
    public void theMapShowsMetarStationsAroundItsCentreAndKeepsTheBuoys() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls at most 100 times, 100 ms apart (about 10 s), until the METAR list and both buoy
        // lists are non-empty. Idling the main looper runs the results posted back to the UI
        // thread. If the lists never fill, the loop simply ends and the asserts below fail.
        for (int i = 0; i < 100 && (main.metarOverlay.metarObservations == null || main.metarOverlay.metarObservations.isEmpty()
                || main.buoyNdbcObservations.isEmpty() || main.buoyUkObservations.isEmpty()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // the stand-in puts three stations inside the box around the map centre
        assertEquals(3, main.metarOverlay.metarObservations.size());
        MetarObservation first = (MetarObservation) main.metarOverlay.metarObservations.get(0);
        assertEquals(46.15, first.getLatitude(), 0.1);
        assertEquals(12, first.getWind_speed_kt());
        // a station's bubble gives its wind in the unit chosen
        assertTrue(((org.osmdroid.views.overlay.OverlayItem) main.metarOverlay.overlayItems.get(0)).getSnippet().contains("12 kts"));
        assertEquals(2, main.buoyNdbcObservations.size());
        assertEquals(250, main.buoyNdbcObservations.get(0).getWind_direction());
        assertEquals(2, main.buoyUkObservations.size());
    }

    @Test
    public void observationFilesKeepTheValuesTheyHoldAndMarkMissingOnes() throws Exception {
        // Temporary files keep these reader checks independent of the server and of app storage.
        File ndbc = File.createTempFile("latest_obs", ".txt");
        try (FileWriter w = new FileWriter(ndbc)) {
            w.write("#STN LAT LON\n\nXB9 45.0 -5.0 2026 12 16 06 30 MM 9.0 11.0 2.5 9 7.0 260 1012.0 -0.5 13.0 14.5 MM MM MM\n");
        }
        // The record's wind-direction field holds MM, and the reader reports it as -9999.
        assertEquals(-9999, BuoyNdbcObservationsFileReader.parseBuoyObservationFile(ndbc.getPath()).get(0).getWind_direction());
        File uk = File.createTempFile("latest_uk_obs", ".json");
        try (FileWriter w = new FileWriter(uk)) {
            w.write("{\"nodata\":[]}");
        }
        // A JSON object with no station data parses to an empty list rather than throwing.
        assertTrue(BuoyUkObservationsFileReader.parseBuoyObservationFile(uk.getPath()).isEmpty());
    }
}
