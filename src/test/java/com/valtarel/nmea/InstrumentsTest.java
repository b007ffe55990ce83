/*
 * Robolectric tests that drive MainActivity, ExternalDataService and two settings screens the way
 * a user and the boat's instruments would, then check what the app shows or stores. Each test
 * commits preferences before it builds a screen or service, because those read the settings when
 * they are set up. Data reaches the service either as NMEA sentences in a UDP datagram sent to
 * loopback or as a log file replayed by the map's log reader. Tests that start the service from
 * the drawer then call runStartedService, because Robolectric only records the start; the
 * resulting controller is kept in `service` for tearDown. Results that arrive on other threads are
 * awaited with waitFor, which polls a condition.
 */
package com.valtarel.nmea;

import static com.valtarel.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.R;
import com.valtarel.paid.DB_track;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.SetTrackActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

/** The instruments as the map shows them, and the files the data service and the track keep. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentsTest {

    /**
     * The controller of the data service that the running test built, through runStartedService or
     * directly; it stays null in tests that never start one.
     */
    private ServiceController<ExternalDataService> service;

    @After
    public void tearDown() {
        // Ends the service's lifecycle after each test; the null check covers tests that never
        // started a service.
        if (service != null) service.destroy();
    }

    /** Runs the service the map started and connects the clients waiting for it. */
    private void runStartedService(Application app) {
        // Robolectric only queues the intents passed to startService, and the map may start other
        // services first, so the queue is popped until the data service's intent comes up.
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(ExternalDataService.class.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        // Creates the service and delivers one start command, as the system would after
        // startService.
        service = Robolectric.buildService(ExternalDataService.class, intent).create().startCommand(0, 1);
        IBinder binder = service.get().onBind(intent);
        // Registers the binder for this component so later bindService calls get it.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // The class-name prefix matches ServiceManager's own and nested connection classes.
            // Only those connections are told the service is up; other bound connections are left
            // untouched.
            if (connection.getClass().getName().startsWith("com.valtarel.util.ServiceManager")) {
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        }
        // the clients' MSG_REGISTER_CLIENT waits on the main looper: deliver it before any data comes in
        ShadowLooper.idleMainLooper();
    }

    /** Jobs: start the data service from the drawer, replay the shipped log, read it on the panel. */
    @Test
    public void replaysTheShippedLogIntoTheInstrumentPanel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The source is the Log reader on the shipped demo log, played at a speed multiplier of 50
        // so the test does not have to wait for the log's real pace.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nmea_enabled", true)
                .putString("nmea_source", "Log").putString("protocol", "UDP").putString("port", "11121")
                .putString("log_file", "demo_la_rochelle.nmea").putBoolean("nmea_log_reader_mode", true)
                .putInt("stateButtonNavPanel", 2).putInt("nmea_log_file_speed_multiplier", 50).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up MainActivity has placed the shipped demo log under the app's base path. This
        // is the folder where log_file names are looked up.
        assertTrue(new File(SailGribApp.getAppBasePath(), "sailgrib/nmea/demo_la_rochelle.nmea").exists());
        MenuItem instruments = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_start_service);
        // Choosing the drawer item only queues the service's start; runStartedService then runs
        // it.
        main.onNavigationItemSelected(instruments);
        runStartedService(app);
        assertTrue(ExternalDataService.isRunning());

        main.findViewById(R.id.log_but_play).performClick();
        TextView sog = main.findViewById(R.id.textViewData1);
        // Waits for a reading with one decimal, such as "6.4", instead of the empty or placeholder
        // text shown before data arrives.
        waitFor(() -> sog.getText().toString().matches("\\d+\\.\\d"));
        // Checks that entry 4 of nmea_parameters is SOG, the parameter whose value this test reads
        // from the panel's first text view.
        assertEquals("SOG", main.getResources().getStringArray(R.array.nmea_parameters)[4]);
        assertTrue(Double.parseDouble(sog.getText().toString()) > 6.0);
        // Stops the log reader so it does not keep reading into later tests.
        main.logReader.stop();
    }

    /** The replay keeps the log's pace (seven sentences 300 ms apart at x1) and shows play again at the log's end. */
    @Test
    public void replayKeepsTheLogsPaceAndStopsAtItsEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Each line is an ISO timestamp, a space and a sentence, with timestamps i × 0.3 s.
            // For example, i = 6 gives "2026-06-15T12:00:01.800Z", so the last sentence comes 1.8
            // s after the first.
            log.append(String.format(java.util.Locale.US, "2026-06-15T12:00:%06.3fZ ", i * 0.3)).append(ExternalDataServiceTest.nmea("IIHDG,00" + i + ".0,,,,"));
        }
        // Written under sailgrib/nmea, where log_file names are resolved.
        File file = new File(SailGribApp.getAppBasePath(), "sailgrib/nmea/paced.nmea");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), log.toString().getBytes("US-ASCII"));
        // A multiplier of 1 replays at the log's own pace. Unlike the first test, this one does
        // not enable nmea_enabled or start the service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("log_file", "paced.nmea")
                .putBoolean("nmea_log_reader_mode", true).putInt("nmea_log_file_speed_multiplier", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long start = System.currentTimeMillis();
        main.findViewById(R.id.log_but_play).performClick();
        // The default of true means the wait continues until the reader has written the key as
        // false.
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("nmea_log_reader_started", true));
        // Six gaps of 300 ms give 1800 ms of replay. The 1700 ms bound leaves 100 ms of slack for
        // timing.
        assertTrue(System.currentTimeMillis() - start >= 1700);
        assertEquals(false, main.logReader.isRunning());
    }

    /** Polar targets and the layline to the active waypoint, worked out by the service, on the map's panel. */
    @Test
    public void panelShowsSpeedEfficiencyAndDistanceToLayline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File polar = new File(SailGribApp.getAppBasePath(), "sailgrib/polar/test.pol");
        polar.getParentFile().mkdirs();
        // Rows are TWA and columns TWS 6, 12 and 20. For example, at TWA 60 and TWS 12 the target
        // is 6.5 kn.
        Files.write(polar.toPath(), "TWA\\TWS 6 12 20\n0 0 0 0\n45 4 5.5 6.5\n60 4.8 6.5 7.5\n90 5.2 7 8\n180 3 5 6.5\n".getBytes());
        int port;
        // Port 0 lets the system pick a free port. The probe socket is closed so the data service
        // can bind that port.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // slot 1 STW_EFF, slot 2 D2LL; a waypoint 30 NM upwind
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nmea_enabled", true)
                .putString("protocol", "UDP").putString("port", "" + port).putString("polar", "test.pol")
                .putInt("nmea_dynamic_data1", 23).putInt("nmea_dynamic_data2", 20).putInt("stateButtonNavPanel", 2)
                .putBoolean("nav_panel_active_wpt_status", true)
                .putFloat("nav_panel_active_wpt_latitude", 46.5f).putFloat("nav_panel_active_wpt_longitude", -4f).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_start_service));
        runStartedService(app);
        // Gives the service time to open its UDP socket. A datagram sent before anything listens
        // on the port is lost, and the wait would time out.
        Thread.sleep(100);

        // heading 000, 5.2 kn through the water, 12 kn of true wind 60 degrees off starboard (polar: 6.5 kn)
        byte[] data = (ExternalDataServiceTest.nmea("GPRMC,120000.00,A,4600.000,N,00400.000,W,5.2,000.0,150626,,,A")
                + ExternalDataServiceTest.nmea("IIHDG,000.0,,,,") + ExternalDataServiceTest.nmea("IIVHW,,T,,M,5.2,N,9.6,K")
                + ExternalDataServiceTest.nmea("IIMWV,060.0,T,12.0,N,A")).getBytes("US-ASCII");
        // All four sentences go in one datagram.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
        TextView efficiency = main.findViewById(R.id.textViewData1);
        TextView toLayline = main.findViewById(R.id.textViewData2);
        // Both slots must show values: the efficiency as a percentage and the layline distance as
        // a plain number.
        waitFor(() -> efficiency.getText().toString().endsWith("%") && toLayline.getText().toString().matches("[\\d.]+"));
        // Speed through the water divided by the polar target: 5.2 / 6.5 = 0.80, shown as "80%".
        assertEquals("80%", efficiency.getText().toString());
        // best upwind VMG at 45 degrees: starboard layline 015, the waypoint's port layline 105, met after 29 NM
        assertEquals(29.0, Double.parseDouble(toLayline.getText().toString()), 0.3);
    }

    /**
     * The own boat from the instruments' positions: the map's boat, the position the AIS list and
     * the logbook read, and with the panels hidden the toolbar's speed / course read-out.
     */
    @Test
    public void ownBoatFollowsTheInstrumentsPositions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nmea_enabled", true)
                .putString("protocol", "UDP").putString("port", "" + port).putString("gps_source", "1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_start_service));
        runStartedService(app);
        // 4612.000 N is 46 + 12/60 = 46.2, and 00118.000 W is -(1 + 18/60) = -1.3. The speed is
        // 6.0 kn and the course 220.
        byte[] data = ExternalDataServiceTest.nmea("GPRMC,120000.00,A,4612.000,N,00118.000,W,6.0,220.0,150626,,,A").getBytes("US-ASCII");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
        // The RMC position has to reach the map's location overlay before anything is checked.
        waitFor(() -> main.myLocationOverlay.getLastFix() != null);
        assertEquals(46.2, main.myLocationOverlay.getLastFix().getLatitude(), 1e-6);
        // The longitude is also stored in preferences as a float, so the tolerance is 1e-4 rather
        // than 1e-6.
        assertEquals(-1.3f, PreferenceManager.getDefaultSharedPreferences(app).getFloat("mLongitude", 0), 1e-4);

        // Draws the overlay once onto a bitmap the size of the map before the toolbar's read-out
        // title is read.
        main.myLocationOverlay.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(main.mapView.getWidth(),
                main.mapView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)), main.mapView, false);
        MenuItem readOut = ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.mi_gps_status);
        assertEquals("6.0kt / 220\u00b0", readOut.getTitle().toString());
    }

    /** The NMEA text log (replayable), the day's nav-data CSV and the Anemomind data log. */
    @Test
    public void recordsTheSentencesAndTheNavigationDataTheSettingsAskFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nmea_enabled", true)
                .putString("protocol", "UDP").putString("port", "" + port).putBoolean("log_nmea_txt", true)
                .putBoolean("anemomind_activate_datalog", true).putInt("anemomind_data_frequency", 1).commit();
        // Built directly, with no intent and no MainActivity. It is kept in the field so tearDown
        // destroys it.
        service = Robolectric.buildService(ExternalDataService.class).create().startCommand(0, 1);
        Thread.sleep(100);
        // trim lets the exact sentence be matched in the log, and the datagram below adds its own
        // CRLF.
        String rmc = ExternalDataServiceTest.nmea("GPRMC,120000.00,A,4609.000,N,00109.000,W,6.5,210.0,150626,,,A").trim();
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = (rmc + "\r\n").getBytes("US-ASCII");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
        // The file name comes from the RMC's date 150626 and time 120000, giving 20260615_120000.
        File anemomind = new File(SailGribApp.getAppBasePath(), "sailgrib/anemomind/datalog/datalog_20260615_120000.csv");
        waitFor(anemomind::exists);
        // Reads the first file with the nmea_ prefix; one is expected.
        File[] nmea = new File(SailGribApp.getAppBasePath(), "sailgrib/nmea").listFiles((d, n) -> n.startsWith("nmea_"));
        List<String> logged = Files.readAllLines(nmea[0].toPath());
        // Each logged line is a millisecond ISO timestamp, a space and the sentence: the same
        // format the replay test writes, which is what makes the log replayable.
        assertTrue(logged.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z " + java.util.regex.Pattern.quote(rmc)));
        File[] navdata = new File(SailGribApp.getAppBasePath(), "sailgrib/nmea").listFiles((d, n) -> n.startsWith("navdata_"));
        // The second line is read because that is where the checked data sits.
        String navLine = Files.readAllLines(navdata[0].toPath()).get(1);
        // 4609.000 N is 46 + 9/60 = 46.15.
        assertTrue(navLine, navLine.startsWith("2026-06-15T12:00:00.000Z,46.15"));
        // Latitude and longitude have eight decimals, followed by course 210.0 and speed 6.50 from
        // the RMC. 00109.000 W gives -1.15.
        assertTrue(Files.readAllLines(anemomind.toPath()).get(1).startsWith("2026-06-15T12:00:00.000Z,46.15000000,-1.15000000,210.0,6.50"));
    }

    /** NMEA settings: a port too long for a number is replaced by the default port, as one past 65535 is. */
    @Test
    public void settingsReplaceAPortTooLongForANumber() {
        NMEASettingsActivity settings = Robolectric.buildActivity(NMEASettingsActivity.class).setup().get();
        ((EditTextPreference) settings.getPreferenceScreen().findPreference("port")).setText("99999999999");
        // "99999999999" is longer than an int can hold, so the stored port must be the default
        // from the string resource.
        assertEquals(settings.getString(R.string.nmea_settings_nke_server_port),
                PreferenceManager.getDefaultSharedPreferences(settings).getString("port", ""));
    }

    /** Track settings: the reset, once confirmed, empties the track database. */
    @Test
    public void trackResetEmptiesTheTrackDatabase() throws Exception {
        DB_track track = new DB_track(SailGribApp.getAppContext());
        Location point = new Location("gps");
        point.setLatitude(46.15);
        point.setLongitude(-1.15);
        point.setTime(System.currentTimeMillis());
        track.insertPoint(point);
        // The inserted point is counted before the reset, so an empty result afterwards cannot
        // come from an empty start.
        assertEquals(1, track.getPointsCount(1));
        SetTrackActivity settings = Robolectric.buildActivity(SetTrackActivity.class).setup().get();
        Preference reset = settings.getPreferenceScreen().findPreference("buttonReset");
        // The reset preference only opens a confirmation dialog; the test then taps its positive
        // button.
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets anything the confirmation posted to the main looper run before the points are
        // counted again.
        ShadowLooper.idleMainLooper();
        assertEquals(0, track.getPointsCount(1));
    }
}
