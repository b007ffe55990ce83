/*
 * Runs the app's Iridium GO paths against an IridiumGoDevice started on a free local port before
 * each test and stopped after it. The device records each request it gets in requests, reports
 * connection 0 when no call is up, and exposes signal, password, link speed and settings that
 * tests change or read. The preferences point both the device host and the GRIB server at it, so
 * SOAP calls and relayed fetches reach the same device. Tests cover a GRIB request from the map,
 * fetches that MainActivity finds queued when it starts, a JSON GRIB request, a server error and a
 * cancel over a slow link. Others call the SOAP client, the dialer and the settings calls
 * directly.
 */
package com.valtarel.iridiumgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valtarel.iridiumgo.maxwell.sdk.Configuration;
import com.valtarel.iridiumgo.maxwell.sdk.MaxwellSoapClient;
import com.valtarel.iridiumgo.maxwell.sdk.MaxwellStatus;
import com.valtarel.iridiumgo.maxwell.sdk.Sdk_PortType;
import com.valtarel.iridiumgo.maxwell.sdk.Sdk_configuration_setRequst_t;
import com.valtarel.iridiumgo.maxwell.sdk.Sdk_configuration_setSettings_response_t;
import com.valtarel.iridiumgo.maxwell.sdk.Sdk_user_credentials_t;
import com.valtarel.paid.GribRequest;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.R;
import com.valtarel.paid.SailGribApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import iridiumgo.IridiumGoDevice;

/** The Iridium GO data call, a file fetched over it, and the device's settings. */
@RunWith(RobolectricTestRunner.class)
public class IridiumGoTest {

    IridiumGoDevice device;
    String address;
    SharedPreferences prefs;

    @Before
    public void startDevice() throws Exception {
        device = new IridiumGoDevice();
        // start(0) lets the device pick a free port and returns it, which gives the host:port
        // address.
        address = "127.0.0.1:" + device.start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        // Both preferences name the device, so the call control and the fetches relayed over the
        // call end up in one request list.
        prefs.edit().putString("iridium_go_hostname", address).putString("iridium_go_sailgrib_grib_server_ip", address).commit();
    }

    @After
    public void stopDevice() throws Exception {
        device.stop();
    }

    /**
     * Polls for up to ten seconds, 400 rounds of 25 ms, idling the main looper each round so
     * posted callbacks run. A final idle and check follow, and on failure the device's request
     * list becomes the assertion message.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(device.requests), done.getAsBoolean());
    }

    @Test
    public void gribRequestOverIridiumGoDialsFetchesTheNamedFileHangsUpAndOpensIt() throws Exception {
        // With iridium_go_download set, the SailGrib request goes over an Iridium GO call.
        prefs.edit().putString("source", "SailGrib").putString("model", "gfs_050").putBoolean("iridium_go_download", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // as the GRIB action menu's download button asks for it
        GribRequest.requestGribForMapView(main, main.customGribRegion, main.customGribRegionPointsOverlay, main.internetFileDownloadCallbacks);
        // The file name carries the iridiumgo_ prefix only after the fetch, eight or more requests
        // cover the whole call, and connection 0 shows the call was hung up.
        waitFor(() -> main.gribFileName.contains("iridiumgo_") && device.requests.size() >= 8 && device.connection == 0);

        // The call opens with performTask followed by a status read, and it ends with performTask
        // again.
        assertEquals("performTask", device.requests.get(0));
        assertEquals("getStatus", device.requests.get(1));
        assertTrue(device.requests.stream().anyMatch(r -> r.startsWith("relay GET /cgi-bin/") && r.contains("iridiumgo=yes")));
        // Two relayed fetches: first the server script that makes the file, then the named file
        // itself.
        assertTrue(device.requests.stream().anyMatch(r -> r.startsWith("relay GET /grib/iridiumgo_")));
        assertEquals("performTask", device.requests.get(device.requests.size() - 1));
        assertTrue(new File(main.gribFileName).length() > 0);
        assertEquals(new File(main.gribFileName).getName(), ((TextView) main.findViewById(R.id.textViewBottomInfoGrib)).getText().toString());
        String log = ((TextView) main.findViewById(R.id.tv_log)).getText().toString();
        assertTrue(log, log.contains("File made on the server: iridiumgo_") && log.contains("Iridium GO call ended"));
        assertTrue(((TextView) main.findViewById(R.id.iridium_go_config_files_download_size)).getText().toString().contains("kB of"));
        // The queued URL is cleared once handled, so it is not fetched a second time.
        assertEquals("", prefs.getString("go_download_url", "?"));
    }

    @Test
    public void satImageQueuedForIridiumGoIsFetchedWhenTheMapShowsAgainAndShown() throws Exception {
        // Queues a satellite image URL together with its flag; MainActivity picks the pair up when
        // it starts.
        prefs.edit().putString("go_download_url", "http://" + address + "/sat_image/historical/biscay_infrared_20261216T05:00Z.tif")
                .putBoolean("download_sat_image_iridium_go", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // iridiumGoBusy false with no call up means both the fetch and the hang-up have finished.
        waitFor(() -> !main.iridiumGoBusy && device.connection == 0);

        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals("com.valtarel.sat_images.ViewSatImageActivity", viewer.getComponent().getClassName());
        File image = new File(prefs.getString("sat_image_path", ""));
        // The image is saved in the app's Download folder under the file name taken from the URL.
        assertEquals(SailGribApp.getAppBasePath() + "/Download/biscay_infrared_20261216T05:00Z.tif", image.getPath());
        assertTrue(image.length() > 0);
        // The flag is cleared so the image is not fetched again at the next start.
        assertFalse(prefs.getBoolean("download_sat_image_iridium_go", true));
    }

    @Test
    public void withoutSignalTheCallFailsNothingIsFetchedAndTheRequestIsDropped() throws Exception {
        // With signal 0 the data call cannot be made.
        device.signal = 0;
        prefs.edit().putString("go_download_url", "http://" + address + "/weatherfax/chart.png")
                .putBoolean("download_weather_chart_iridium_go", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !main.iridiumGoBusy && ((TextView) main.findViewById(R.id.tv_log)).getText().toString().contains("call ended"));

        assertTrue(((TextView) main.findViewById(R.id.tv_log)).getText().toString().contains("Iridium GO: no data call"));
        // No relayed or refused request reached the device, so nothing was fetched.
        assertFalse(device.requests.stream().anyMatch(r -> r.startsWith("relay") || r.startsWith("refused")));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The queued request is dropped rather than kept for a later attempt.
        assertEquals("", prefs.getString("go_download_url", "?"));
        assertEquals(0, device.connection);
    }

    @Test
    public void aJsonGribRequestIsPostedOverTheLinkForTheFileName() throws Exception {
        // The activity is built first with nothing queued; the request is then put in the
        // preferences and started by hand through readyToStartDownloading.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // as GribRequest stores a Navimetrix request for Iridium GO, its address on this machine
        prefs.edit().putString("iridium_go_navimetrix_url", "http://" + address + "/extract_grib_url")
                .putString("iridium_go_navimetrix_body", "{\"model\":\"GFS\",\"maxLat\":47.5,\"leftLon\":-6,\"minLat\":44,\"rightLon\":-1,\"bz2compress\":1,\"slow_connection\":1}")
                .putString("go_download_url", "").commit();
        main.readyToStartDownloading();
        waitFor(() -> main.gribFileName.endsWith(".grb") && device.connection == 0);

        assertTrue(device.requests.contains("relay POST /extract_grib_url"));
        // The file fetched over the call ends in .grb.bz2, while the file that is opened ends in
        // .grb.
        assertTrue(main.iridiumGoFileName.endsWith(".grb.bz2"));
        // The stored body is cleared once it has been posted.
        assertEquals("", prefs.getString("iridium_go_navimetrix_body", "?"));
    }

    @Test
    public void aServerErrorInsteadOfAFileNameEndsTheCall() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server does not know this model value, so it answers with an error instead of a file
        // name.
        prefs.edit().putString("iridium_go_request_parameters", "http://" + address + "/cgi-bin/get_grib.pl?model=unknown").putString("go_download_url", "").commit();
        main.readyToStartDownloading();
        waitFor(() -> !main.iridiumGoBusy && device.connection == 0);

        assertTrue(device.requests.contains("relay GET /cgi-bin/get_grib.pl?model=unknown"));
        assertEquals("", prefs.getString("go_download_url", "?"));
        assertFalse(device.requests.stream().anyMatch(r -> r.contains("/grib/")));
        // No download is set up, since no file name came back.
        assertEquals(null, main.iridiumGoFileDownload);
    }

    @Test
    public void aTapOnTheStatusCancelsTheDownloadOverASlowLinkAndHangsUp() throws Exception {
        // At 2000 bytes a second the file takes long enough that the tap lands while it is still
        // downloading.
        device.linkBytesPerSecond = 2000;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs.edit().putString("go_download_url", "http://" + address + "/grib/biscay.grb").commit();
        main.readyToStartDownloading();
        // Waits for the download object to exist before tapping, so the tap cancels a transfer
        // that is running.
        waitFor(() -> main.iridiumGoFileDownload != null);
        File file = new File(main.iridiumGoFileName);

        main.findViewById(R.id.iridium_go_config_files_download_status).performClick();
        // The cancel must also hang up and delete the partial file.
        waitFor(() -> !main.iridiumGoBusy && device.connection == 0 && !file.exists());
        assertTrue(((TextView) main.findViewById(R.id.iridium_go_config_files_download_status)).getText().toString().contains("Download stopped"));
        assertEquals("", main.gribFileName);
    }

    @Test
    public void dialReadStatusAndHangUp() throws Exception {
        String endpoint = "http://" + address + IpDialMaxwell.SOAP_URL;
        MaxwellSoapClient client = new MaxwellSoapClient(endpoint);
        MaxwellStatus idle = client.getAllStatus("guest", "guest");
        assertEquals(MaxwellStatus.MAXWELL_CONNECTION_UNKNOWN, idle.getInternetConnectionStatus());
        // The device's idle values: signal 4, registered, Wi-Fi up and the guest credentials
        // accepted.
        assertEquals(4, idle.getSignalStrength());
        assertEquals("registered", idle.getRegistration());
        assertTrue(idle.isWifiStatus());
        assertTrue(idle.isCredentialsStatus());
        // The same call with a wrong password reports the credentials as refused.
        assertFalse(client.getAllStatus("guest", "wrong").isCredentialsStatus());

        boolean[] answer = new boolean[2];
        // The two flags record which callback logon fires.
        IpDialMaxwell call = new IpDialMaxwell(new NetworkManagerCallbacks() {
            public void didConnectToNetwork() { answer[0] = true; }
            public void failedConnectingToNetwork() { answer[1] = true; }
        });
        call.logon();
        // Checked right after logon, so the callback must run before logon returns.
        assertTrue(answer[0]);
        // The status reads 2 after logon, -1 after HangUp, and 0 after the next getStatus reads
        // the device again.
        assertEquals(2, call.status);
        assertEquals("connected", client.getCallStatus("guest", "guest"));
        assertEquals("Data", client.getCallType("guest", "guest"));
        assertEquals(MaxwellStatus.MAXWELL_CONNECTION_CONNECTED, client.getStatus("guest", "guest"));
        // the firewall lets the GRIB server through
        assertTrue(device.settings.get("Firewall exceptions").contains("-80-all;"));

        call.HangUp();
        assertEquals(-1, call.status);
        assertEquals(IpDialMaxwell.ConnectionStatus.disconnected, call.getConnectionStatus());
        call.getStatus();
        assertEquals(0, call.status);
    }

    @Test
    public void aPasswordWithMarkupCharactersIsSentAsItsText() throws Exception {
        // A password holding <, & and > must be escaped in the XML body so the device reads it
        // back as the same text.
        device.password = "<p&ss>";
        assertTrue(new MaxwellSoapClient("http://" + address + IpDialMaxwell.SOAP_URL).getAllStatus("guest", "<p&ss>").isCredentialsStatus());
    }

    @Test
    public void aStatusReplyLaidOutOnSeveralLinesIsRead() throws Exception {
        // parseStatus gets the reply text directly, so only parsing is tested, with each name and
        // value on its own indented line.
        MaxwellStatus status = new MaxwellSoapClient("http://" + address + IpDialMaxwell.SOAP_URL).parseStatus("<response><error>0</error>\n"
                + "<status>\n  <name>Iridium registration</name>\n  <value>registered</value>\n</status>\n"
                + "<status>\n  <name>Wi-fi status</name>\n  <value>true</value>\n</status>\n</response>");
        assertEquals("registered", status.getRegistration());
        assertTrue(status.isWifiStatus());
    }

    @Test
    public void configureFirewallPhoneAndTrackingAndTheSdkClient() throws Exception {
        MaxwellSoapClient client = new MaxwellSoapClient("http://" + address + IpDialMaxwell.SOAP_URL);
        // All four codes are zero, and the firewall settings land in FC, FA and FB.
        assertArrayEquals(new int[]{0, 0, 0, 0}, client.setFirewall("guest", "guest", true, false, null));
        assertEquals("1", device.settings.get("FC"));
        assertEquals("1", device.settings.get("FA"));
        assertEquals("1.1.1.1-9999-udp", device.settings.get("FB"));
        // The number is stored in ND, and the last two codes the call returns are -1.
        assertArrayEquals(new int[]{0, 0, -1, -1}, client.setPhone("guest", "guest", "+881600000001"));
        assertEquals("+881600000001", device.settings.get("ND"));
        // a tracking interval of 0 is refused, the other two settings are taken
        assertArrayEquals(new int[]{302, 0, 302, 0}, client.setTrackingForNavygatio("guest", "guest", "127.0.0.1-9999", 0, true));
        assertEquals("1", device.settings.get("LT"));

        // Sdk_PortType takes its endpoint from Configuration, so this points it at the device
        // before the object is built.
        Configuration.setConfiguration("http://" + address + IpDialMaxwell.SOAP_URL);
        Sdk_PortType sdk = new Sdk_PortType();
        Sdk_user_credentials_t credentials = new Sdk_user_credentials_t();
        credentials.setProperty(0, "guest");
        credentials.setProperty(1, "guest");
        // Slot 0 holds the setting's key and slot 1 its value, so LB is set to 15 and read back
        // from the device.
        Sdk_configuration_setRequst_t interval = new Sdk_configuration_setRequst_t();
        interval.setProperty(0, "LB");
        interval.setProperty(1, "15");
        Sdk_configuration_setSettings_response_t set = sdk.setSettings(credentials, new Sdk_configuration_setRequst_t[]{interval});
        assertEquals(0, set.getError(-1));
        assertEquals("OK", set.getErrorMessage(null));
        assertEquals("15", device.settings.get("LB"));
        assertEquals(Sdk_PortType.MAXWELL_CONNECTION_UNKNOWN, sdk.getConnectionStatus(credentials, null));
        assertEquals("1.2.0", sdk.getVersion());
    }
}
