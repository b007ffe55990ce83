/*
 * Robolectric tests of the splash screen and its permission request. Each test starts the splash,
 * which asks for its permissions during setup, then answers with onRequestPermissionsResult and
 * taps the OK button. Granted permissions lead through the first-run dialog to the map. Denied or
 * empty answers keep the splash and make OK ask again.
 */
package com.valtarel.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * setup() creates, starts and resumes the splash, which is when the permission request that
     * answerPermissions reads back is made.
     */
    static SplashActivity startSplash() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        return controller.get();
    }

    // Answers the permission request as the system would, each permission granted or not.
    static void answerPermissions(SplashActivity splash, int result) {
        // The answer has one result per permission asked, in the same order, and uses request code
        // 100, the code the splash asks with.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, result);
        splash.onRequestPermissionsResult(100, asked, results);
    }

    @Test
    public void okOpensTheMapOnceThePermissionsAreGranted() {
        SplashActivity splash = startSplash();
        assertEquals("ExampleMarine WR", ((TextView) splash.findViewById(R.id.textView_title)).getText().toString());
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);

        splash.findViewById(R.id.fab_ok).performClick();
        // the first run asks about the video tutorials; No goes on to the map
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the No of the tutorials question.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has started the map.
        assertTrue(splash.isFinishing());

        // Building the map from the recorded Intent gives it the extras the splash set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        MapView map = main.findViewById(R.id.googlemapview);
        assertNotNull(map);
        // The map holds overlays beyond the static ones.
        assertTrue(map.getOverlays().size() > SailGribApp.getStaticOverlaysLastIndex());
    }

    @Test
    public void deniedPermissionsShowTheExitDialogAndOkStaysOnTheSplash() {
        SplashActivity splash = startSplash();
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);

        // Denial opens the exit dialog with the message for several denied permissions.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.msg_confirm_deny_multiple_permissions),
                ((TextView) dialog.findViewById(R.id.TexViewMessage)).getText().toString());

        // The dialog's OK only closes it; the splash stays open.
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
        splash.findViewById(R.id.fab_ok).performClick();
        // without the permissions OK asks for them again instead of opening the map
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
            // An Intent without a component is allowed; only a start of the map fails the test.
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().equals(MainActivity.class.getName()));
        }
        // Code 100 again shows a new permission request.
        assertEquals(100, shadowOf(splash).getLastRequestedPermission().requestCode);
    }

    @Test
    public void anInterruptedPermissionRequestGrantsNothing() {
        SplashActivity splash = startSplash();
        // a request cut short, e.g. by a rotation, answers with empty arrays
        splash.onRequestPermissionsResult(100, new String[0], new int[0]);
        splash.findViewById(R.id.fab_ok).performClick();
        // OK asks for the permissions again instead of the first-run question before the map
        assertNull(ShadowDialog.getLatestDialog());
    }
}
