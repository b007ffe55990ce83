package com.valtarel.nmea;

import static com.valtarel.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.valtarel.paid.MainActivity;

import net.sf.marineapi.nmea.sentence.Checksum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * AIS sentences built with the app's own encoders reach the data service, its target database and
 * the map's AIS overlay, which raises the CPA alarm of a target on a collision course and shows a
 * weather station's message 8 report.
 */
@RunWith(RobolectricTestRunner.class)
public class AISItemizedOverlayTest {

    private Application app;
    private ServiceController<ExternalDataService> service;

    @Before
    public void setUp() {
        DB_AIS_Target.OpenHelper.instance = null; // each test its own target database
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ExternalDataService.class, new Intent(app, ExternalDataService.class)).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExternalDataService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static String rmc(String body) {
        return "$" + body + "*" + Checksum.calculate("$" + body);
    }

    @Test
    public void targetsFromTheServiceAppearOnTheMapAndACollisionCourseRaisesTheCpaAlarm() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("in_navigation", true)
                .putBoolean("nav_display_ais", true).putBoolean("ais_alarm", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AISItemizedOverlay overlay = main.aisOverlay;
        assertTrue(main.mapView.getOverlays().contains(overlay));
        ShadowLooper.idleMainLooper();

        ExternalDataService data = service.get();
        // own boat at 46°00'N 1°00'W, heading north at 6 kn
        data.processLine(rmc("GPRMC,120000.00,A,4600.000,N,00100.000,W,6.0,000.0,150626,,,A"));
        long now = System.currentTimeMillis();
        // a class B boat 3 NM ahead coming south at 6 kn, its name, and a weather station
        AISMessage24Factory name = new AISMessage24Factory("VDM", 227006760, "Sea Bird", now);
        data.processLine(name.getSentencePartA());
        data.processLine(new AISMessage18Factory("VDM", 227006760, -1.0, 46.05, 6.0, 180, 180, now).getSentence());
        data.processLine(new AISMessage08Factory("VDM", 2275000, -1.2, 46.1, 12, 250, 18, 260, 14.2, 1013, 1.2, 90, 16.5, now).getSentence());
        // the weather station is a base station (message 4, made with the app's SixbitEncoder)
        data.processLine("!AIVDM,1,1,,A,402:nf1vaWd00wrPL0JH>p700000,0*55");

        DB_AIS_Target db = new DB_AIS_Target();
        assertEquals(1, db.getAlarmStatus(227006760).getAlarm_status());
        MeteoHydro weather = db.getMeteoHydro(2275000);
        assertEquals(1013, weather.getAir_pressure());
        assertEquals(14.2, weather.getAir_temperature(), 0.01);

        waitFor(() -> overlay.size() > 1);
        assertEquals(2, overlay.size());
        assertEquals("227006760", overlay.createItem(0).getTitle());
        // its weather shows on the map: the station's item tells wind, pressure and temperatures
        assertEquals("2275000", overlay.createItem(1).getTitle());
        String weatherText = overlay.createItem(1).getSnippet();
        assertTrue(weatherText, weatherText.contains(" 12kts 250\u00B0") && weatherText.contains("1013hPa"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alarm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(alarm);
        assertEquals(main.getString(com.valtarel.R.string.ais_title_cpa_alarm_name) + "SEA BIRD", shadowOf(alarm).getTitle().toString());
    }

    /** A replayed log (nmea_source Log): its targets show on the map, kept at the log's time. */
    @Test
    public void theTargetsOfAReplayedLogShowOnTheMap() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nmea_source", "Log")
                .putBoolean("nav_display_ais", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ExternalDataService data = service.get();
        data.processLine(rmc("GPRMC,120000.00,A,4600.000,N,00100.000,W,6.0,000.0,150626,,,A"));
        data.processLine(new AISMessage18Factory("VDM", 227006760, -1.0, 46.05, 6.0, 180, 180, 0).getSentence());
        waitFor(() -> main.aisOverlay.size() > 0);
        assertEquals("227006760", main.aisOverlay.createItem(0).getTitle());
        assertEquals(1781524800000L, new DB_AIS_Target().getClosestActiveShipsLog(46, -1, 0, 6, 10, 20, 30, 0, 1781524800000L).get(0).getUpdated());
    }

    /** A target load run in the background changes the map's tap items only once its result reaches the UI thread. */
    @Test
    public void aLoadChangesTheTapItemsOnlyOnTheUiThread() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("in_navigation", true)
                .putBoolean("nav_display_ais", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        java.util.List<Runnable> loads = new java.util.ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ExternalDataService data = service.get();
        data.processLine(rmc("GPRMC,120000.00,A,4600.000,N,00100.000,W,6.0,000.0,150626,,,A"));
        data.processLine(new AISMessage18Factory("VDM", 227006760, -1.0, 46.05, 6.0, 180, 180, System.currentTimeMillis()).getSentence());
        ShadowLooper.idleMainLooper();
        loads.forEach(Runnable::run); // the load's background part, here on this thread
        assertEquals(0, main.aisOverlay.size());
        ShadowLooper.idleMainLooper();
        assertEquals(1, main.aisOverlay.size());
    }

    /** Acknowledge in the CPA dialog stops the tone, and the same alarm of that target doesn't sound again. */
    @Test
    public void acknowledgingTheCpaAlarmStopsItsTone() throws Exception {
        String tone = "android.resource://" + app.getPackageName() + "/" + com.valtarel.R.raw.alarm_tone_double;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(400, 0));
        java.util.List<MediaPlayer> players = new java.util.ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("in_navigation", true)
                .putBoolean("nav_display_ais", true).putBoolean("ais_alarm", true).putBoolean("ais_alarm_sound", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        ExternalDataService data = service.get();
        data.processLine(rmc("GPRMC,120000.00,A,4600.000,N,00100.000,W,6.0,000.0,150626,,,A"));
        data.processLine(new AISMessage18Factory("VDM", 227006760, -1.0, 46.05, 6.0, 180, 180, System.currentTimeMillis()).getSentence());
        assertTrue(players.get(0).isPlaying());

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // still on a collision course: no new alarm, no new tone
        data.processLine(new AISMessage18Factory("VDM", 227006760, -1.0, 46.04, 6.0, 180, 180, System.currentTimeMillis()).getSentence());
        assertEquals(0, new DB_AIS_Target().getAlarmStatus(227006760).getAlarm_status());
        assertEquals(1, players.size());
    }
}
