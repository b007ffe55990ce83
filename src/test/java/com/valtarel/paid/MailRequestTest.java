/*
 * Tests GRIB and satellite-image requests sent by e-mail through the on-device mail apps, using
 * the MailRelay test relay. A test starts the relay, clears its outbox, stores the request
 * preferences on a freshly started map, taps the download button or the drawer item and confirms
 * the dialog. It then waits for a message in the outbox tagged with the expected app's port and
 * matches parts of its text: recipient, headers and request body. One test stores no sender
 * address and checks the toast asking for one instead.
 */
package com.valtarel.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.sat_images.GetSatImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mailrelay.MailRelay;

/** E-mail requests handed to the satellite mail apps (XGate, AxcessPoint) that listen on the device. */
@RunWith(RobolectricTestRunner.class)
public class MailRequestTest {

    /**
     * Polls the shared outbox up to 200 times, 50 ms apart (about 10 s), idling the main looper
     * between tries so posted work can run; a message matches only if it begins with the port and
     * a space. On timeout it returns an empty string, so the assertions that follow fail with that
     * empty text as their message.
     */
    static String spooled(int port) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String m : MailRelay.outbox) if (m.startsWith(port + " ")) return m;
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return "";
    }

    @Test
    public void aGribRequestByMailIsSpooledByXGate() throws Exception {
        MailRelay.start();
        // The outbox is static and shared between tests; clearing it stops a message from an
        // earlier test from matching.
        MailRelay.outbox.clear();
        new File(SailGribApp.getExternalStoragePath(), "Download").mkdirs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // request_method_int 0 with xgate on selects sending through XGate, from the sender
        // address stored here.
        main.prefs.edit().putString("source", "SailGrib").putString("model", "gfs_050").putString("request_method_int", "0")
                .putBoolean("xgate", true).putString("xgate_email_address", "skipper@xgate.example").commit();
        GribProvidersTest.tap(main, R.id.actionDownloadGribButton);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String mail = spooled(MailRelay.XGATE);
        assertTrue(mail, mail.startsWith("8025 requests@weather-files.example: "));
        // (?s) lets the pattern's dots cross line breaks, since the Subject header sits on its own
        // line inside the message; the size must be a whole number of kb.
        assertTrue(mail, mail.contains("From: skipper@xgate.example") && mail.matches("(?s).*Subject: GRIB request, [0-9]+ kb.*"));
        assertTrue(mail, mail.contains("grib_gfs.pl?") && mail.contains("model=gfs_050"));
        // The toast is read only after one more idle of the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.sendmail_xgate_mail_spooled_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNavimetrixRequestByMailCarriesItsJsonRequest() throws Exception {
        MailRelay.start();
        MailRelay.outbox.clear();
        new File(SailGribApp.getExternalStoragePath(), "Download").mkdirs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.prefs.edit().putString("source", "Navimetrix").putString("model", "GFS").putString("request_method_int", "0")
                .putBoolean("xgate", true).putString("xgate_email_address", "skipper@xgate.example").commit();
        GribProvidersTest.tap(main, R.id.actionDownloadGribButton);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String mail = spooled(MailRelay.XGATE);
        // The Navimetrix body must carry its request as JSON beginning with the model, with no
        // cgi-bin URL.
        assertTrue(mail, mail.contains("{\"model\":\"GFS\",\"maxLat\":") && !mail.contains("cgi-bin"));
    }

    @Test
    public void aGribRequestByMailWithoutAnXGateAddressAsksForOne() throws Exception {
        MailRelay.start();
        new File(SailGribApp.getExternalStoragePath(), "Download").mkdirs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.prefs.edit().putString("source", "SailGrib").putString("model", "gfs_050").putString("request_method_int", "0")
                .putBoolean("xgate", true).commit();
        GribProvidersTest.tap(main, R.id.actionDownloadGribButton);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.sendmail_xgate_mail_add_email_address), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSaildocsRequestAsksForThePinsBox() throws Exception {
        MailRelay.start();
        MailRelay.outbox.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.prefs.edit().putString("source", "SailDocs").putBoolean("custom_region", true)
                .putBoolean("xgate", true).putString("xgate_email_address", "skipper@xgate.example").commit();
        // With custom_region on, these two corners, 40.5N 10.5W and 39.2N 9.3W, set the region;
        // the request must name its box as 41N,38N,11W,8W in whole degrees.
        main.customGribRegion.setGeoPoint1(new org.osmdroid.util.GeoPoint(40.5, -10.5));
        main.customGribRegion.setGeoPoint2(new org.osmdroid.util.GeoPoint(39.2, -9.3));
        GribProvidersTest.tap(main, R.id.actionDownloadGribButton);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String mail = spooled(MailRelay.XGATE);
        assertTrue(mail, mail.contains("send GFS:41N,38N,11W,8W|"));
    }

    @Test
    public void aSatelliteImageRequestByMailIsSpooledByAxcessPoint() throws Exception {
        obs.ObsServer.start();
        MailRelay.start();
        MailRelay.outbox.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.prefs.edit().putString("sat_image_request_method_int", "0")
                .putBoolean("axcess_point", true).putString("axcess_point_email_address", "skipper@axcess.example").commit();
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_sat_image_request);
        main.onNavigationItemSelected(item);
        // The request screen needs the satellite image list, so this waits up to 100 times, 100 ms
        // apart, for the file to appear in the app's external files folder.
        File list = new File(SailGribApp.getAppContext().getExternalFilesDir(null), "satimagelist.csv");
        for (int i = 0; i < 100 && !list.exists(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The drawer item's queued intent is taken only once the list exists and is used to build
        // the request screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        GetSatImageActivity request = Robolectric.buildActivity(GetSatImageActivity.class, started).setup().get();
        request.findViewById(R.id.but_request_sat_image).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String mail = spooled(MailRelay.AXCESS_POINT);
        assertTrue(mail, mail.startsWith("9025 query@saildocs.com: ") && mail.contains("From: skipper@axcess.example"));
        // The body must hold a send command on its own line, followed by the image URL.
        assertTrue(mail, mail.contains("\nsend http://images.example/sat_image/"));
    }
}
