/*
 * Runs an end-to-end check of FTP logging. A local Apache FtpServer with one writable user is
 * started before each test and stopped after it, and the app's FTP preferences point at that
 * server. The test drives the NMEA settings screen into the FTP settings screen and waits for a
 * successful login test. It then switches the data service to UDP and feeds it three RMC sentences
 * over loopback. Finally it waits until the log file has been moved to the sent folder and also
 * received in the user's home directory, and checks its lines.
 */
package com.valtarel.ftp;

import static com.valtarel.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.valtarel.nmea.ExternalDataService;
import com.valtarel.nmea.NMEASettingsActivity;
import com.valtarel.paid.SailGribApp;

import net.sf.marineapi.nmea.sentence.Checksum;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.After;
import org.junit.Before;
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
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

/** FTP upload of navigation data against a real FTP server (Apache FtpServer) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FTPUploadTest {

    /**
     * Created in startServer and stopped in stopServer, so each test gets its own server on its
     * own port.
     */
    private FtpServer server;
    /**
     * Temporary home directory of the FTP user; files the app uploads land here, so the test reads
     * them back from it.
     */
    private File home;
    private int ftpPort;

    @Before
    public void startServer() throws Exception {
        home = Files.createTempDirectory("ftp-home").toFile();
        // Binding port 0 lets the OS pick a free port; the probe is closed at once so the FTP
        // listener can bind the same number.
        try (ServerSocket probe = new ServerSocket(0)) {
            ftpPort = probe.getLocalPort();
        }
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        serverFactory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("skipper");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // Without WritePermission the user could still log in, but the upload would be refused.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        server = serverFactory.createServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds one RMC sentence at the given time with a fixed position, speed and course, then
     * appends the checksum and the CRLF that ends an NMEA sentence.
     */
    private static String rmc(String hhmmss) {
        String body = "$GPRMC," + hhmmss + ".00,A,4609.000,N,00109.000,W,6.5,210.0,150626,,,A";
        return body + "*" + Checksum.calculate(body) + "\r\n";
    }

    /**
     * Job: from the NMEA settings, open the FTP settings, test the login; then the data service
     * records the navigation data and, at the sync time, uploads the file.
     */
    @Test
    public void testsTheLoginThenUploadsTheNavigationDataTheServiceRecords() throws Exception {
        String password = "secret";
        // An empty directory sends the file to the server root, and the boat_ prefix starts the
        // file name that is checked below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ftp_server_address", "127.0.0.1").putString("ftp_server_port", "" + ftpPort)
                .putString("ftp_user", "skipper").putString("ftp_pwd", password).putString("ftp_server_directory", "")
                .putString("ftp_file_name_prefix", "boat_").putString("ftp_logging_data_sampling", "1")
                .putString("ftp_logging_data_syncing", "1").commit();

        NMEASettingsActivity settings = Robolectric.buildActivity(NMEASettingsActivity.class).setup().get();
        Preference ftp = settings.getPreferenceScreen().findPreference("ftp_log_settings");
        // Calls the click listener directly, as a tap would; the activity it starts is read back
        // from the shadow rather than launched.
        ftp.getOnPreferenceClickListener().onPreferenceClick(ftp);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(FTPSettingsActivity.class.getName(), started.getComponent().getClassName());
        FTPSettingsActivity ftpSettings = Robolectric.buildActivity(FTPSettingsActivity.class, started).setup().get();
        Preference test = ftpSettings.getPreferenceScreen().findPreference("ftp_login_test");
        test.getOnPreferenceClickListener().onPreferenceClick(test);
        Preference status = ftpSettings.getPreferenceScreen().findPreference("ftp_status");
        String connected = ftpSettings.getString(com.valtarel.R.string.ftp_settings_success_connecting_to_server);
        // The login test completes after the connection attempt, so the status summary only
        // changes to the success text later; waiting on it avoids asserting too early.
        waitFor(() -> connected.contentEquals(String.valueOf(status.getSummary())));
        assertEquals(connected, String.valueOf(status.getSummary()));

        // The data service records a line a second and closes and sends the file after a minute
        int udpPort;
        // The same free-port probe as for FTP, here for the UDP port the data service listens on.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            udpPort = probe.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("nmea_enabled", true).putString("protocol", "UDP").putString("port", "" + udpPort).commit();
        ServiceController<ExternalDataService> service = Robolectric.buildService(ExternalDataService.class).create().startCommand(0, 1);
        // Gives the service time to bind its UDP socket; a datagram sent to a port nobody has
        // bound is simply lost.
        Thread.sleep(100);
        try (DatagramSocket socket = new DatagramSocket()) {
            // The third time, 120101, is more than a minute after the first, 120000, so a
            // one-minute sync can close and send a file holding all three records.
            for (String time : new String[]{"120000", "120001", "120101"}) {
                byte[] data = rmc(time).getBytes("US-ASCII");
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), udpPort));
                Thread.sleep(50);
            }
        }
        // The name is built from the prefix and the first record's time, and the file sits in
        // sent_datalog once it has been sent.
        File sent = new File(SailGribApp.getAppBasePath(), "sailgrib/navdata4ftp/sent_datalog/boat_20260615_120000.csv");
        waitFor(() -> sent.exists() && new File(home, sent.getName()).exists());
        service.destroy();
        String uploaded = new String(Files.readAllBytes(new File(home, sent.getName()).toPath()), "UTF-8");
        assertEquals(4, uploaded.split("\n").length); // header and three records
        // The first record starts with the first sentence's time in ISO UTC form, followed by the
        // latitude 4609.000 N, which is 46 degrees 9 minutes, or 46.15.
        assertTrue(uploaded.split("\n")[1].startsWith("2026-06-15T12:00:00.000Z,46.15"));
    }
}
