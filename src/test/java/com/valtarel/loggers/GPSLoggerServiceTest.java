/*
 * Starts the map activity with fine location permission, captures the service intent it sends, and
 * creates GPSLoggerService from that intent under Robolectric. Three simulated GPS fixes go
 * through the shadow LocationManager. The test then drains the static executors of the GPX and KML
 * loggers, so their writes are on disk before it checks the track database and the day's GPX, KML
 * and text files. The middle fix, reported at 500 m accuracy, must be absent from the GPX track.
 */
package com.valtarel.loggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.valtarel.paid.DB_track;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.SailGribApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The track recorder as the map starts it, fed GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class GPSLoggerServiceTest {

    /**
     * Builds a GPS-provider fix with fixed speed and bearing. The elapsed-realtime stamp is the
     * same instant in nanoseconds, so a fix 6000 ms later is 6,000,000,000 ns later on both
     * clocks.
     */
    private static Location fix(double lat, double lon, float accuracy, long time) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(accuracy);
        loc.setSpeed(3f);
        loc.setBearing(200f);
        loc.setTime(time);
        loc.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(time));
        return loc;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Job: the map starts the recorder; accurate fixes go to the track DB and the day's GPX, KML and text files. */
    @Test
    public void recordsAccurateFixesInTheDatabaseAndTrackFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is checked by component class name, since the intent the map issues is the
        // one reused below.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(GPSLoggerService.class.getName(), started.getComponent().getClassName());

        // Only create() runs, so onCreate sees the map's own intent and no start command is
        // delivered before the fixes arrive.
        ServiceController<GPSLoggerService> service = Robolectric.buildService(GPSLoggerService.class, started).create();
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        long t = System.currentTimeMillis();
        shadowOf(lm).simulateLocation(fix(46.15, -1.15, 5f, t));
        shadowOf(lm).simulateLocation(fix(46.16, -1.16, 500f, t + 6000)); // not accurate enough
        shadowOf(lm).simulateLocation(fix(46.17, -1.17, 5f, t + 12000));
        // Runs queued main-looper work so that the listener callbacks for the three fixes are
        // handled before the checks.
        ShadowLooper.idleMainLooper();
        // After shutdown the executors accept no new tasks but finish queued ones; awaiting
        // termination ensures every file write has landed before the files are read.
        Gpx10FileLogger.executor.shutdown();
        Kml22FileLogger.executor.shutdown();
        assertTrue(Gpx10FileLogger.executor.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(Kml22FileLogger.executor.awaitTermination(5, TimeUnit.SECONDS));

        Location last = DB_track.getLastSavedLocation();
        assertEquals(46.17, last.getLatitude(), 1e-9);

        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Track files are named track_ plus the current UTC day as yyyyMMdd, in the sailgrib/track
        // folder under the app base path.
        String base = SailGribApp.getAppBasePath() + "/sailgrib/track/track_" + day.format(new Date());
        String gpx = read(new File(base + ".gpx"));
        assertTrue(gpx.trim().endsWith("</trkseg></trk></gpx>"));
        // Splitting on the tag and subtracting one counts its occurrences: two accurate fixes give
        // three pieces, hence 2.
        assertEquals(2, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx.contains("<trkpt lat=\"46.17\" lon=\"-1.17\">"));
        assertFalse(gpx.contains("46.16"));
        String kml = read(new File(base + ".kml"));
        // KML lists coordinates longitude first, so the first fix appears as -1.15,46.15.
        assertTrue(kml.contains("-1.15,46.15,") && kml.contains("-1.17,46.17,"));
        assertTrue(kml.trim().endsWith("</kml>"));
        String txt = read(new File(base + ".txt"));
        // String.split drops trailing empty strings, so a final newline does not change the
        // expected count of three.
        assertEquals(3, txt.split("\n").length);
        service.destroy();
    }
}
