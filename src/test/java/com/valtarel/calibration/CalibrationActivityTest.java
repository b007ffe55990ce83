/*
 * Robolectric tests of CalibrationActivity fed by a real ExternalDataService that receives NMEA
 * sentences over UDP on loopback. The run test finds a free port, stores it with the UDP settings
 * in default preferences, starts the service, and registers its binder so that the activity's
 * bindService reaches it; only then is the activity built. Sentences are sent in bursts while the
 * main looper is idled, and the run's text views and preferences are read afterwards.
 */
package com.valtarel.calibration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valtarel.R;
import com.valtarel.nmea.ExternalDataService;

import net.sf.marineapi.nmea.sentence.Checksum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {

    /**
     * UDP port chosen at runtime by the test and shared by the preferences and send.
     */
    private int port;

    private static String nmea(String body) {
        // The checksum is calculated from the same $-prefixed text that is sent, and CRLF ends
        // each sentence.
        return "$" + body + "*" + Checksum.calculate("$" + body) + "\r\n";
    }

    /** The instruments send SOG and STW; the screen is given time to read them. */
    private void send(String sentences, int times) throws Exception {
        byte[] data = sentences.getBytes("US-ASCII");
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < times; i++) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
                // The pause gives the service time to receive each packet, and idling runs the
                // work it posts to the main thread.
                Thread.sleep(30);
                ShadowLooper.idleMainLooper();
            }
        }
        // Twenty more rounds of 10 ms drain updates that arrive after the last packet.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Job: one calibration run, as the NMEA settings open it; SOG 5.5 over STW 5.0 gives 1.10. */
    @Test
    public void aRunAtSteadySpeedGivesTheNewCoefficient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (DatagramSocket probe = new DatagramSocket(0)) {
            // Port 0 lets the system pick a free port; the probe socket closes at once so the
            // service can bind that port.
            port = probe.getLocalPort();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("nmea_enabled", true).putString("protocol", "UDP").putString("server_ip_address", "127.0.0.1")
                .putString("port", "" + port).putInt("calibration_runs_count", 1).commit();
        ServiceController<ExternalDataService> service = Robolectric.buildService(ExternalDataService.class,
                new Intent(app, ExternalDataService.class)).create().startCommand(0, 1);
        // Without this registration Robolectric would not hand the service's binder to the
        // activity's bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExternalDataService.class), service.get().onBind(null));

        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class,
                new Intent(app, CalibrationActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        View run = calibration.findViewById(R.id.ll_calibration_0);
        Button button = run.findViewById(R.id.btn_start_calibration_run);
        // Each packet carries both an RMC with SOG 5.5 kn and a VHW with STW 5.0 kn.
        String steady = nmea("GPRMC,120000.00,A,4600.000,N,00100.000,W,5.5,090.0,150626,,,A") + nmea("IIVHW,,T,090.0,M,5.0,N,9.3,K");
        Thread.sleep(100);
        send(steady, 8);
        // Live speeds show before a run starts, so the data path is checked apart from the run
        // logic.
        assertEquals("5.5", ((TextView) run.findViewById(R.id.tv_sog)).getText().toString());
        assertEquals("5.0", ((TextView) run.findViewById(R.id.tv_stw)).getText().toString());

        button.performClick();
        assertEquals(calibration.getString(R.string.calibration_button_stop), button.getText().toString());
        send(steady, 5);
        // Coefficient is SOG over STW, 5.5 / 5.0 = 1.10, shown to two decimals.
        assertEquals("1.10", ((TextView) run.findViewById(R.id.tv_coeff)).getText().toString());

        button.performClick();
        assertEquals(calibration.getString(R.string.calibration_button_done), button.getText().toString());
        assertEquals(View.VISIBLE, calibration.findViewById(R.id.card_new_coeff).getVisibility());
        assertEquals("1.10", ((TextView) calibration.findViewById(R.id.tv_new_coeff)).getText().toString());
        // Ending the run stores the new coefficient as the float prev_calibration.
        assertEquals(1.1f, prefs.getFloat("prev_calibration", 0), 1e-4);
        service.destroy();
    }

    /** Job: the screen closed releases its binding to the data service. */
    @Test
    public void closingTheScreenUnbindsTheDataService() {
        // Built and destroyed with no service registered; after destroy no service connection may
        // remain bound.
        Robolectric.buildActivity(CalibrationActivity.class).setup().destroy();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
