/*
 * Robolectric tests of data sharing against AnemomindServer, an in-process server whose accounts,
 * boats and files maps the tests fill and then check. Work done on other threads is awaited with
 * waitFor, which pumps the main looper until a condition holds. One test signs in from the drawer,
 * picks the boat and sends a waiting data log. Another checks the wrong-password error and an
 * accented password. The last feeds NMEA sentences over UDP to the data service and checks the
 * files it sends on its own schedule.
 */
package com.valtarel.anemomind;

import static com.valtarel.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.R;
import com.valtarel.nmea.ExternalDataService;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.SailGribApp;

import anemomindserver.AnemomindServer;

import net.sf.marineapi.nmea.sentence.Checksum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

/** Sharing with Anemomind, against the local stand-in of its sign-in and data service. */
@RunWith(RobolectricTestRunner.class)
public class AnemomindTest {

    /** Job: log in from the drawer's Anemomind screen, get the boat, then send the data log waiting. */
    @Test
    public void logsInFindsTheBoatAndSendsTheDataLog() throws Exception {
        // The server is started before anything in the test contacts it.
        AnemomindServer.start();
        AnemomindServer.accounts.put("skipper@example.org", "secret12");
        AnemomindServer.boats.add("Valtarel");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the boat name and the data log switch are set before any
        // activity reads them.
        prefs.edit().putString("anemomind_boat_name", "Valtarel").putBoolean("anemomind_activate_datalog", true).commit();
        // One header and one record wait in the to-send folder.
        File datalog = new File(AnemomindLoginActivity.ANEMOLAB_TO_SEND_FILES_PATH + "datalog/datalog_20260615_12.csv");
        datalog.getParentFile().mkdirs();
        Files.write(datalog.toPath(), "time,LAT,LON\n2026-06-15T12:00:00.000Z,46.15,-1.15\n".getBytes("UTF-8"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_anemomind);
        main.onNavigationItemSelected(item);
        // Robolectric records the started intent without launching it, so the login activity is
        // built from that intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        AnemomindLoginActivity login = Robolectric.buildActivity(AnemomindLoginActivity.class, started).setup().get();
        ((EditText) login.findViewById(R.id.tv_anemomind_user_account)).setText("skipper@example.org");
        ((EditText) login.findViewById(R.id.et_anemomind_user_password)).setText("secret12");
        login.findViewById(R.id.bt_anemomind_user_log_in).performClick();
        // The boat id is stored only after sign-in and the boat lookup both finish.
        waitFor(() -> prefs.getString("anemomind_boat_id", "").length() > 0);
        // The test expects the server's id for its only boat to be "boat-1".
        assertEquals("boat-1", prefs.getString("anemomind_boat_id", ""));
        assertEquals("Valtarel", ((Spinner) login.findViewById(R.id.sp_anemomind_boat)).getSelectedItem());

        // A delay of zero starts the sync at once.
        login.syncDataAfterDelay(0);
        // The server keys uploads as "boatId/fileName".
        waitFor(() -> AnemomindServer.files.containsKey("boat-1/" + datalog.getName()));
        assertTrue(AnemomindServer.files.get("boat-1/" + datalog.getName()).contains("46.15,-1.15"));
        // After the upload, a file of the same name is expected under the sent subfolder.
        waitFor(() -> new File(datalog.getParentFile(), "sent/" + datalog.getName()).exists());
        assertTrue(new File(datalog.getParentFile(), "sent/" + datalog.getName()).exists());
    }

    /** A wrong password is told as such; a password with an accent is sent as UTF-8 and logs in. */
    @Test
    public void aWrongPasswordIsToldAndAnAccentedOneLogsIn() throws Exception {
        AnemomindServer.start();
        AnemomindServer.accounts.put("navigatrice@example.org", "écoute12");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AnemomindLoginActivity login = Robolectric.buildActivity(AnemomindLoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.et_anemomind_user_password);
        ((EditText) login.findViewById(R.id.tv_anemomind_user_account)).setText("navigatrice@example.org");
        // First the password without its accent, which must be refused.
        password.setText("ecoute12");
        login.findViewById(R.id.bt_anemomind_user_log_in).performClick();
        // The refusal shows up as an error on the password field.
        waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.anemomind_error_incorrect_password), String.valueOf(password.getError()));

        // Only the accented password matches the account, so this login succeeds only if the text
        // reaches the server unchanged.
        password.setText("écoute12");
        login.findViewById(R.id.bt_anemomind_user_log_in).performClick();
        waitFor(() -> prefs.getString("anemomind_token", "").length() > 0);
        // The test expects the server's token to be "token-" plus the hash code of the account
        // name.
        assertEquals("token-" + "navigatrice@example.org".hashCode(), prefs.getString("anemomind_token", ""));
    }

    /** Job: with the data log on, the data service sends it at the sync frequency chosen, without SEND NOW; each send its own file. */
    @Test
    public void theDataServiceSendsTheDataLogAtTheSyncFrequency() throws Exception {
        AnemomindServer.start();
        int port;
        // Port 0 asks the system for a free port, which is closed again so the service can bind
        // it.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // Sets data frequency 1 and sync frequency 15, and NMEA input over UDP on the probed port,
        // with a token and boat id so no sign-in is needed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("anemomind_token", "token-1").putString("anemomind_boat_id", "boat-2")
                .putBoolean("anemomind_activate_datalog", true).putInt("anemomind_data_frequency", 1)
                .putInt("anemomind_sync_frequency", 15).putBoolean("nmea_enabled", true)
                .putString("protocol", "UDP").putString("port", "" + port).commit();
        ServiceController<ExternalDataService> service = Robolectric.buildService(ExternalDataService.class).create().startCommand(0, 1);
        // The pause gives the service time to open its socket before packets arrive.
        Thread.sleep(100);
        File sent = new File(SailGribApp.getAppBasePath(), "sailgrib/anemomind/datalog/sent/");
        try (DatagramSocket socket = new DatagramSocket()) {
            // The times are 12:00:00, 12:14:59, 12:15:00, 12:15:01 and 12:30:00, so the third
            // record falls exactly 15 minutes after the first.
            for (String time : new String[]{"120000", "121459", "121500", "121501", "123000"}) {
                String rmc = "$GPRMC," + time + ".00,A,4609.000,N,00109.000,W,6.5,210.0,150626,,,A";
                // The checksum goes after "*", and the sentence ends in CR LF like any NMEA
                // sentence.
                byte[] data = (rmc + "*" + Checksum.calculate(rmc) + "\r\n").getBytes("US-ASCII");
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
                // The pause lets the service take each packet in turn.
                Thread.sleep(50);
                // Waiting for the first send makes sure the later records go into a new file.
                if (time.equals("121500")) waitFor(() -> new File(sent, "datalog_20260615_120000.csv").exists());
            }
        }
        // The second file is named after its first record, 12:15:01, and is due after 12:30:00.
        waitFor(() -> new File(sent, "datalog_20260615_121501.csv").exists());
        service.destroy();
        // sent after the third record (the header and three records), and again 15 minutes later
        assertEquals(4, AnemomindServer.files.get("boat-2/datalog_20260615_120000.csv").split("\n").length);
        // The second file holds a header and two records: 12:15:01 and 12:30:00.
        assertEquals(3, AnemomindServer.files.get("boat-2/datalog_20260615_121501.csv").split("\n").length);
    }
}
