/*
 * Drives the alarm screen against a live data service that is fed NMEA over local UDP. The first
 * test arms alarm 1 in preferences, then starts the service and hands its binder to the activity.
 * It opens the screen, sends one RMC sentence and polls the main looper until the row's live value
 * and colour update. The second test checks that destroying the screen leaves no bound service
 * connections.
 */
package com.valtarel.nmea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.valtarel.R;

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
public class AlarmActivityTest {

    /** Job: an SOG alarm above 5 kn; the data service's 6.5 kn shows in red. */
    @Test
    public void anArmedAlarmShowsTheLiveValueInRedPastItsLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port;
        // A socket on port 0 gets a free port from the system; closing it right away lets the
        // service bind that same port.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // commit() writes synchronously, so every setting is in place before the service is built
        // on the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nmea_enabled", true).putString("protocol", "UDP")
                .putString("server_ip_address", "127.0.0.1").putString("port", "" + port).putBoolean("nmea_service_started", true)
                .putString("alarm_parameter_1", "SOG").putInt("alarm_comparator_1", 0).putString("alarm_limit_1", "5")
                .putBoolean("alarm_active_1", true).commit();
        ServiceController<ExternalDataService> service = Robolectric.buildService(ExternalDataService.class,
                new Intent(app, ExternalDataService.class)).create().startCommand(0, 1);
        // Robolectric does no real binding; registering the service's own binder here is what the
        // activity's bindService call receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExternalDataService.class), service.get().onBind(null));

        // opened as the GRIB action menu's Alarms button opens it
        AlarmActivity alarms = Robolectric.buildActivity(AlarmActivity.class, new Intent(app, AlarmActivity.class)).setup().get();
        // Idling the main looper delivers the service connection and lets the screen lay out its
        // alarm rows.
        ShadowLooper.idleMainLooper();
        View row = alarms.findViewById(R.id.ll_alarm_1);
        assertEquals(View.VISIBLE, row.getVisibility());
        // Only alarm 1 is configured, so row 2 stays hidden until the add button is used.
        assertEquals(View.INVISIBLE, alarms.findViewById(R.id.ll_alarm_2).getVisibility());
        assertEquals(true, ((Switch) row.findViewById(R.id.switch_alarm)).isChecked());

        // The sentence carries its own computed checksum so the service parses it rather than
        // dropping it as broken.
        byte[] rmc = ("$GPRMC,120000.00,A,4600.000,N,00100.000,W,6.5,090.0,150626,,,A*"
                + Checksum.calculate("$GPRMC,120000.00,A,4600.000,N,00100.000,W,6.5,090.0,150626,,,A") + "\r\n").getBytes("US-ASCII");
        // Gives the service's UDP reader time to bind; a datagram sent to a port nobody listens on
        // is simply lost.
        Thread.sleep(100);
        TextView value = row.findViewById(R.id.tv_current_value);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(rmc, rmc.length, InetAddress.getLoopbackAddress(), port));
        }
        // Waits up to 300 rounds of 10 ms, about 3 s, idling the main looper each time so the
        // service's messages reach the screen.
        for (int i = 0; i < 300 && !value.getText().toString().equals("6.5"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("6.5", value.getText().toString());
        // 6.5 is past the limit of 5, so the value is drawn in this red.
        assertEquals(Color.parseColor("#d50000"), value.getCurrentTextColor());

        // the add button shows the next empty row
        alarms.findViewById(R.id.fab_add).performClick();
        assertEquals(View.VISIBLE, alarms.findViewById(R.id.ll_alarm_2).getVisibility());
        service.destroy();
    }

    /** Job: the screen closed releases its binding to the data service. */
    @Test
    public void closingTheScreenUnbindsTheDataService() {
        Robolectric.buildActivity(AlarmActivity.class).setup().destroy();
        // Zero connections left means the screen unbound when it was destroyed.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
