/*
 * Exercises the polar-creation screen reached from the map's drawer. Each test sets the premium
 * flag, builds the activity from the intent RoutesTestFiles gives for the nav_ipolar item, fills
 * boat fields and presses the create button. The first test checks the jib and spinnaker files,
 * reads one back through Polar's readers and follows the selection of the new polar. The other
 * tests check the missing-data alert, a displacement report that does not bring a mainsail report
 * with it, and the free version's disabled button.
 */
package com.valtarel.ipolar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valtarel.R;
import com.valtarel.paid.Polar;
import com.valtarel.paid.RoutesTestFiles;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.util.ArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

// IPolarActivity keeps the polar folder of the first test that loads it in a static field, so the
// test that writes polars runs first (names in order).
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IPolarActivityTest {

    /**
     * Commits isPremium before the activity is built, so its setup sees the value.
     */
    static IPolarActivity open(boolean premium) {
        PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).edit().putBoolean("isPremium", premium).commit();
        Intent intent = RoutesTestFiles.choose(RoutesTestFiles.startMap(), com.valtarel.paid.R.id.nav_ipolar);
        return Robolectric.buildActivity(IPolarActivity.class, intent).setup().get();
    }

    static void fill(IPolarActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void boatDataMakeJibAndSpinnakerPolarsThatThePolarReaderReads() throws Exception {
        // Copies the bundled polar assets into the app's folder before the screen is first opened.
        RoutesTestFiles.copyAssets("polar");
        IPolarActivity ipolar = open(true);
        fill(ipolar, R.id.editTextBoatName, "testboat");
        fill(ipolar, R.id.editTextLoa, "10");
        fill(ipolar, R.id.editTextLwl, "9");
        fill(ipolar, R.id.editTextDsp, "4");
        fill(ipolar, R.id.editTextMsa, "25");
        fill(ipolar, R.id.editTextJsa, "20");
        fill(ipolar, R.id.editTextSpin, "60");
        // Idling the main looper runs the work the click posted before the files and dialogs are
        // checked.
        ipolar.findViewById(R.id.buttonCreatePolar).performClick();
        ShadowLooper.idleMainLooper();

        File polarDir = new File(SailGribApp.getAppBasePath(), "sailgrib/polar");
        assertTrue(new File(polarDir, "testboat_jib_routing.pol").exists());
        assertTrue(new File(polarDir, "testboat_spin_routing.pol").exists());
        ArrayList<String> data = Polar.readPolar("testboat_jib_routing.pol");
        double[] speeds = Polar.getWindSpeeds(data);
        double[] angles = Polar.getWindAngles(data);
        double[][] table = Polar.extractPolarToArray(data);
        // At wind 12 and angle 90 the speed must lie between 4 and 10, and wind 20 must give more
        // than wind 6, which shows the table is read with speeds and angles on the right axes.
        double beamReach = Polar.getSpeedThroughWater(12, 90, speeds, angles, table);
        assertTrue(beamReach > 4 && beamReach < 10);
        assertTrue(Polar.getSpeedThroughWater(20, 90, speeds, angles, table) > Polar.getSpeedThroughWater(6, 90, speeds, angles, table));

        // OK selects the new polar by the name the readers take: it opens in the editor and the routing's boat has it
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        String polar = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).getString("polar", "");
        assertEquals("testboat_spin_routing.pol", polar);
        assertEquals(com.valtarel.paid.PolarEditActivity.class.getName(), shadowOf(ipolar).getNextStartedActivity().getComponent().getClassName());
        // Boat loads the polar by the stored name, so a non-empty sail list shows that name can be
        // used.
        assertFalse(new com.valtarel.polar.Boat(polar).getSails().isEmpty());
    }

    @Test
    public void missingDataAreReported() {
        IPolarActivity ipolar = open(true);
        // Only the name is filled, so every numeric field is empty.
        fill(ipolar, R.id.editTextBoatName, "empty");
        ipolar.findViewById(R.id.buttonCreatePolar).performClick();
        ShadowLooper.idleMainLooper();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
    }

    @Test
    public void mistypedLengthAndAMissingDisplacementReportTheDisplacementAlone() {
        IPolarActivity ipolar = open(true);
        fill(ipolar, R.id.editTextBoatName, "nodsp");
        fill(ipolar, R.id.editTextLoa, "10");
        // A lone dot is not a number; the displacement must still be reported, and since the
        // mainsail area is filled the message must not ask for it.
        fill(ipolar, R.id.editTextLwl, ".");
        fill(ipolar, R.id.editTextMsa, "25");
        fill(ipolar, R.id.editTextJsa, "20");
        ipolar.findViewById(R.id.buttonCreatePolar).performClick();
        ShadowLooper.idleMainLooper();

        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Enter the displacement"));
        assertFalse(message, message.contains("Enter the mainsail"));
    }

    @Test
    public void theFreeVersionCannotCreatePolars() {
        IPolarActivity ipolar = open(false);
        // Checked right after setup, with no click.
        assertFalse(ipolar.findViewById(R.id.buttonCreatePolar).isClickable());
    }
}
