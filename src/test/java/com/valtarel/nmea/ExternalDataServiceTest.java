package com.valtarel.nmea;

import static com.valtarel.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.R;
import com.valtarel.paid.MainActivity;
import com.valtarel.util.ServiceManager;

import net.sf.marineapi.nmea.sentence.Checksum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/** The data service fed real NMEA 0183 over a local socket, as its clients see it. */
@RunWith(RobolectricTestRunner.class)
public class ExternalDataServiceTest {

    private Application app;
    private ServiceController<ExternalDataService> service;
    private int port;

    static String nmea(String body) {
        return "$" + body + "*" + Checksum.calculate("$" + body) + "\r\n";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /** Starts the service the way ServiceManager.start() does, on the protocol given. */
    private void startService(String protocol) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("nmea_enabled", true).putString("protocol", protocol)
                .putString("server_ip_address", "127.0.0.1").putString("port", "" + port).commit();
        service = Robolectric.buildService(ExternalDataService.class, new Intent(app, ExternalDataService.class))
                .create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExternalDataService.class), service.get().onBind(null));
    }

    private void sendUdp(String text) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = text.getBytes("US-ASCII");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /** Job: watch incoming sentences, from the map's drawer. */
    @Test
    public void debugScreenShowsSentencesReceivedOverUdp() throws Exception {
        startService("UDP");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(R.id.nav_nmea_debug);
        main.onNavigationItemSelected(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NMEADebugActivity.class.getName(), started.getComponent().getClassName());
        NMEADebugActivity debug = Robolectric.buildActivity(NMEADebugActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();

        String rmc = nmea("GPRMC,120000.00,A,4609.000,N,00109.000,W,6.5,210.0,150626,,,A");
        Thread.sleep(100);
        sendUdp(rmc);
        TextView sentences = debug.findViewById(R.id.textViewNMEASentence);
        waitFor(() -> sentences.getText().toString().contains("GPRMC"));
        assertTrue(sentences.getText().toString().startsWith(rmc.trim()));
        assertTrue(((TextView) debug.findViewById(R.id.textViewMsgPerSec)).getText().toString().startsWith("Msg/Sec"));
    }

    private final Map<Integer, Bundle> received = new HashMap<>();

    private ServiceManager client() {
        ServiceManager manager = new ServiceManager(app, ExternalDataService.class, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.put(msg.what, msg.getData());
            }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isBound());
        return manager;
    }

    /** Position, time, speeds, the apparent wind and the true wind and current worked out from them. */
    @Test
    public void derivesTrueWindAndCurrentFromInstrumentSentences() throws Exception {
        startService("UDP");
        client();
        Thread.sleep(100);
        sendUdp(nmea("GPRMC,120000.00,A,4609.000,N,00109.000,W,6.0,090.0,150626,,,A")
                + nmea("IIHDG,082.0,,,2.0,W") + nmea("IIVHW,,T,080.0,M,5.0,N,9.3,K")
                + nmea("IIMWV,090.0,R,10.0,N,A") + nmea("SDDPT,12.5,0.3") + nmea("IIMTW,17.5,C"));
        waitFor(() -> received.containsKey(21));

        assertEquals(46.15, received.get(1).getDouble("LAT"), 1e-6);
        assertEquals(-1.15, received.get(1).getDouble("LON"), 1e-6);
        assertEquals(1781524800000L, received.get(2).getLong("TIME_MILLI"));
        assertEquals(6.0, received.get(10).getDouble("SOG"), 1e-9);
        assertEquals(5.0, received.get(6).getDouble("STW"), 1e-9);
        // the compass' magnetic heading, and the true one with the variation (2 degrees W)
        assertEquals(82.0, received.get(5).getDouble("HDM"), 1e-9);
        assertEquals(80.0, received.get(5).getDouble("CTW"), 1e-9);
        assertEquals(90.0, received.get(8).getDouble("AWA"), 1e-9);
        // 10 kn from the beam at 5 kn: true wind sqrt(125) from 116.57 degrees off the bow
        assertEquals(Math.sqrt(125), received.get(7).getDouble("TWS"), 1e-6);
        assertEquals(116.565, received.get(7).getDouble("TWA"), 1e-3);
        assertEquals(196.565, received.get(7).getDouble("TWD"), 1e-3);
        assertEquals(12.5, received.get(4).getDouble("DEPTH"), 1e-9);
        assertEquals(17.5, received.get(21).getDouble("WATER_TEMPERATURE"), 1e-9);
        // ground 6 kn at 090, water 5 kn at 080: the current sets to the south-east
        Bundle current = received.get(11);
        assertEquals(1.3826, current.getDouble("CS"), 1e-3);
        assertEquals(128.9, current.getDouble("CD"), 0.1);
    }

    /** A magnetic heading alone (HDM) is made true with the variation the last HDG gave (2 degrees E). */
    @Test
    public void aMagneticHeadingTakesTheKnownVariation() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("boat_smoothing", 1).commit();
        startService("UDP");
        client();
        Thread.sleep(100);
        sendUdp(nmea("IIHDG,148.0,,,2.0,E") + nmea("IIHDM,150.0,M"));
        waitFor(() -> received.containsKey(5) && received.get(5).getDouble("HDM") == 150.0);
        assertEquals(152.0, received.get(5).getDouble("CTW"), 1e-9);
    }

    /** Job: the ultrasonic anemometer as the source ("Ultrasonic", over Bluetooth LE): its wind reaches the clients. */
    @Test
    public void readsTheWindOfTheBluetoothLeAnemometer() throws Exception {
        UltrasonicAnemometer.present(app, "00:11:22:33:44:55", 10, 300);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nmea_source", "Ultrasonic")
                .putString("mDeviceAddress", "00:11:22:33:44:55").commit();
        startService("Bluetooth LE");
        client();
        waitFor(() -> received.containsKey(8));
        assertEquals(10.0, received.get(8).getDouble("AWS"), 0.01);
        assertEquals(60.0, received.get(8).getDouble("AWA"), 1e-9);
        assertEquals(300.0, received.get(8).getDouble("AWA360"), 1e-9);
    }

    /** "Use the anemometer" beside the instruments: its wind and their speed through the water give the true wind. */
    @Test
    public void theAnemometerBesideTheInstrumentsGivesTheTrueWind() throws Exception {
        UltrasonicAnemometer.present(app, "00:11:22:33:44:55", 10, 90);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ultrasonic_activate", true)
                .putString("mDeviceAddress", "00:11:22:33:44:55").commit();
        startService("UDP");
        client();
        Thread.sleep(100);
        sendUdp(nmea("IIVHW,,T,,M,5.0,N,9.3,K"));
        waitFor(() -> received.containsKey(7));
        assertEquals(Math.sqrt(125), received.get(7).getDouble("TWS"), 0.02);
        assertEquals(116.565, received.get(7).getDouble("TWA"), 0.1);
    }

    /** A GRIB of uniform u (m/s, eastwards) over 47..45 N, 2..0 W, at 12:00 and 18:00 on 15 June 2026, in the GRIB folder. */
    private static java.io.File writeGrib(String name, int uParameter, float u) throws Exception {
        java.io.File grib = new java.io.File(com.valtarel.paid.SailGribApp.getExternalStoragePath(), "Download/" + name);
        grib.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(grib)) {
            for (int p1 : new int[]{0, 6}) {
                float[] east = new float[9];
                java.util.Arrays.fill(east, u);
                gribserver.GribEncoder.write(out, new gribserver.GribEncoder.Field(uParameter, 1781524800000L, p1, 47, -2, 1, 1, 3, 3, east));
                gribserver.GribEncoder.write(out, new gribserver.GribEncoder.Field(uParameter + 1, 1781524800000L, p1, 47, -2, 1, 1, 3, 3, new float[9]));
            }
        }
        return grib;
    }

    /**
     * The wind of the GRIB opened on the map (202), the current of the GRIB the weather routing
     * loaded (203) and the atlas current (204) at the boat reach the clients.
     */
    @Test
    public void gribWindAndCurrentAndAtlasCurrentAtTheBoatReachTheClients() throws Exception {
        java.io.File grib = writeGrib("east.grb", 33, -10f); // wind from the east at 10 m/s
        writeGrib("current.grb", 49, 1f); // current setting east at 1 m/s
        org.robolectric.android.controller.ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class).setup();
        map.get().openGribFile(grib.getAbsolutePath());
        // the atlas of the Pertuis chosen on the atlas screen, loaded when the map shows again
        map.get().currentsOverlay.getDB_Current_atlas().updateAllAtlasStatusToUnchecked();
        map.get().currentsOverlay.getDB_Current_atlas().updateAtlasStatusToChecked(2);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("request_to_load_current_atlas", true)
                .putBoolean("current_atlas_loaded", false).commit();
        map.pause().resume();
        for (int i = 0; i < 3 && !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("current_atlas_loaded", false); i++) {
            waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("current_atlas_loaded", false));
        }
        // the current GRIB, loaded by the weather routing's parameters
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_current", true)
                .putBoolean("grib_current", true).putString("grib_current_file", "current.grb").commit();
        Robolectric.buildActivity(com.valtarel.paid.SetWeatherRoutingActivity.class).setup().get()
                .findViewById(R.id.but_update_atlas).performClick();

        startService("UDP");
        client();
        // the service reads the GRIB in the background: the boat's fixes come until it answers
        for (int i = 0; i < 100 && !(received.containsKey(202) && received.containsKey(203) && received.containsKey(204)); i++) {
            sendUdp(nmea("GPRMC,130000.00,A,4612.000,N,00118.000,W,6.0,090.0,150626,,,A"));
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(10 * 3600 / 1852.0, received.get(202).getDouble("GRIB_TWS"), 0.01);
        assertEquals(90.0, received.get(202).getDouble("GRIB_TWD"), 0.01);
        assertEquals(3600 / 1852.0, received.get(203).getDouble("GRIB_CS"), 0.01);
        assertEquals(90.0, received.get(203).getDouble("GRIB_CD"), 0.01);
        assertTrue(received.get(204).getDouble("ATLAS_CS") > 0);
        assertTrue(received.get(204).getDouble("ATLAS_CD") >= 0 && received.get(204).getDouble("ATLAS_CD") < 360);
    }

    /** A port-side apparent wind gives a port true wind angle (over 180 as TWA360). */
    @Test
    public void portApparentWindGivesPortTrueWind() throws Exception {
        startService("UDP");
        client();
        Thread.sleep(100);
        sendUdp(nmea("IIVHW,,T,,M,6.0,N,11.1,K") + nmea("IIMWV,315.0,R,12.0,N,A"));
        waitFor(() -> received.containsKey(7));
        assertEquals(45.0, received.get(8).getDouble("AWA"), 1e-9);
        assertTrue(received.get(7).getDouble("TWA360") > 270);
        assertTrue(received.get(7).getDouble("TWA") < 90);
    }

    /** A bad checksum or a sentence the library does not know is left out, the stream goes on. */
    @Test
    public void skipsBrokenSentencesAndReadsATcpServer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = server.getLocalPort();
            startService("TCP");
            client();
            try (Socket s = server.accept()) {
                OutputStream out = s.getOutputStream();
                out.write(("$SDDPT,99.0,0.0*00\r\n" + nmea("PXYZ,1,2") + nmea("SDDBT,32.8,f,10.0,M,5.4,F")).getBytes("US-ASCII"));
                out.flush();
                waitFor(() -> received.containsKey(4));
            }
        }
        assertEquals(10.0, received.get(4).getDouble("DEPTH"), 1e-9);
    }
    /** A polar whose best upwind angle at 12 kn is 45 degrees, and an active waypoint. */
    private void polarAndWaypoint(float wptLat, float wptLon) throws Exception {
        java.io.File polar = new java.io.File(com.valtarel.paid.SailGribApp.getAppBasePath(), "sailgrib/polar/test.pol");
        polar.getParentFile().mkdirs();
        java.nio.file.Files.write(polar.toPath(), "TWA\\TWS 6 12 20\n0 0 0 0\n45 4 5.5 6.5\n60 4.8 6.5 7.5\n90 5.2 7 8\n180 3 5 6.5\n".getBytes());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("polar", "test.pol")
                .putBoolean("nav_panel_active_wpt_status", true)
                .putFloat("nav_panel_active_wpt_latitude", wptLat).putFloat("nav_panel_active_wpt_longitude", wptLon).commit();
    }

    /** The laylines go over the ground with the current chosen; a layline the boat has passed reads 999. */
    @Test
    public void laylinesFollowTheChosenCurrentAndPassedOnesAreNotGiven() throws Exception {
        // the waypoint lies south of the boat, behind the starboard layline (015)
        polarAndWaypoint(45.5f, -4f);
        startService("UDP");
        client();
        Thread.sleep(100);
        String wind = nmea("IIHDG,000.0,,,,") + nmea("IIVHW,,T,,M,5.2,N,9.6,K") + nmea("IIMWV,060.0,T,12.0,N,A");
        sendUdp(nmea("GPRMC,120000.00,A,4600.000,N,00400.000,W,5.2,000.0,150626,,,A") + wind);
        waitFor(() -> received.containsKey(302));
        assertEquals(15.0, received.get(15).getDouble("LAYLINE_STARBOARD"), 1e-6);
        assertEquals(105.0, received.get(15).getDouble("LAYLINE_PORT"), 1e-6);
        assertEquals(999, received.get(302).getDouble("LAYLINE_DISTANCE"), 0);
        assertEquals(0.8, received.get(201).getDouble("STW_EFF"), 1e-6);

        // the instruments' current (ground 090 while heading 000) sets the boat east of both headings
        received.clear();
        sendUdp(nmea("GPRMC,120001.00,A,4600.000,N,00400.000,W,5.2,090.0,150626,,,A") + wind);
        waitFor(() -> received.containsKey(15));
        double starboard = received.get(15).getDouble("LAYLINE_STARBOARD");
        assertTrue(starboard > 15 && starboard < 90);
        assertTrue(received.get(15).getDouble("LAYLINE_PORT") > 105);
    }

    /**
     * On starboard tack (015) the boat meets the waypoint's port layline (105) where the three make a
     * right-angled triangle: 18 NM north to the waypoint times cos 15 degrees, 17.39 NM, 3.34 h at 5.2 kn.
     */
    @Test
    public void distanceToTheLaylineAheadIsWhereTheBoatMeetsIt() throws Exception {
        polarAndWaypoint(46.3f, -4f);
        startService("UDP");
        client();
        Thread.sleep(100);
        sendUdp(nmea("GPRMC,120000.00,A,4600.000,N,00400.000,W,5.2,000.0,150626,,,A") + nmea("IIHDG,000.0,,,,")
                + nmea("IIVHW,,T,,M,5.2,N,9.6,K") + nmea("IIMWV,060.0,T,12.0,N,A"));
        waitFor(() -> received.containsKey(302));
        assertEquals(18 * Math.cos(Math.toRadians(15)), received.get(302).getDouble("LAYLINE_DISTANCE"), 0.02);
        assertEquals(18 * Math.cos(Math.toRadians(15)) / 5.2, received.get(302).getDouble("LAYLINE_HOURS_TO"), 0.01);
    }

    /** Job: an alarm of the alarm screen, past its limit, sounds its tone and speaks; back within it, it stops. */
    @Test
    public void anAlarmPastItsLimitSoundsAndSpeaksUntilTheValueIsBack() throws Exception {
        String tone = "android.resource://" + app.getPackageName() + "/" + R.raw.alarm_tone_double;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(400, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // SOG below 5 knots, tone 3 (alarm_tone_double), no smoothing
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_parameter_2", "SOG")
                .putInt("alarm_comparator_2", 1).putString("alarm_limit_2", "5").putInt("alarm_tone_2", 3)
                .putString("alarm_unit_tts_2", "knots").putBoolean("alarm_active_2", true).putInt("boat_smoothing", 0).commit();
        startService("UDP");
        client();
        Thread.sleep(100);
        sendUdp(nmea("GPRMC,120000.00,A,4609.000,N,00109.000,W,4.2,210.0,150626,,,A"));
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        waitFor(() -> speech.getLastSpokenText() != null);
        assertEquals("SOG 4.2 knots", speech.getLastSpokenText());
        assertTrue(player[0].isPlaying());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("alarm_raised_2", false));

        sendUdp(nmea("GPRMC,120001.00,A,4609.000,N,00109.000,W,5.5,210.0,150626,,,A"));
        waitFor(() -> shadowOf(player[0]).getState() == ShadowMediaPlayer.State.END);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("alarm_raised_2", true));
    }

    /** The log's speed times the calibration's coefficient; with no log, SOG and COG stand in for STW and CTW. */
    @Test
    public void theLogSpeedIsCalibratedAndGroundValuesStandInWhenAsked() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("prev_calibration", 1.1f).commit();
        startService("UDP");
        client();
        Thread.sleep(100);
        sendUdp(nmea("IIVHW,,T,,M,5.0,N,9.3,K"));
        waitFor(() -> received.containsKey(6));
        assertEquals(5.5, received.get(6).getDouble("STW"), 1e-6);

        received.clear();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("overwite_speed_course_through_water", true).commit();
        sendUdp(nmea("GPRMC,120000.00,A,4609.000,N,00109.000,W,6.5,210.0,150626,,,A") + nmea("IIVHW,,T,,M,5.0,N,9.3,K"));
        waitFor(() -> received.containsKey(5));
        assertEquals(6.5, received.get(6).getDouble("STW"), 1e-6);
        assertEquals(210.0, received.get(5).getDouble("CTW"), 1e-6);
    }

    /** Boat speed and course are averaged over boat_smoothing values, the wind over wind_smoothing (angles as angles). */
    @Test
    public void boatAndWindValuesAreSmoothedOverTheSetCounts() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("boat_smoothing", 3).putInt("wind_smoothing", 2).commit();
        startService("UDP");
        client();
        Thread.sleep(100);
        sendUdp(nmea("GPRMC,120000.00,A,4609.000,N,00109.000,W,4.0,350.0,150626,,,A")
                + nmea("GPRMC,120001.00,A,4609.000,N,00109.000,W,5.0,010.0,150626,,,A")
                + nmea("GPRMC,120002.00,A,4609.000,N,00109.000,W,6.0,000.0,150626,,,A")
                + nmea("GPRMC,120003.00,A,4609.000,N,00109.000,W,9.0,000.0,150626,,,A")
                + nmea("IIMWV,030.0,R,10.0,N,A") + nmea("IIMWV,050.0,R,14.0,N,A"));
        waitFor(() -> received.containsKey(8) && received.get(8).getDouble("AWS") > 10);
        // the last three: (5 + 6 + 9) / 3, and 010, 000, 000 around north
        assertEquals(20 / 3.0, received.get(10).getDouble("SOG"), 1e-6);
        assertEquals(10 / 3.0, received.get(10).getDouble("COG"), 0.05);
        assertEquals(12.0, received.get(8).getDouble("AWS"), 1e-6);
        assertEquals(40.0, received.get(8).getDouble("AWA"), 1e-6);
    }
}
