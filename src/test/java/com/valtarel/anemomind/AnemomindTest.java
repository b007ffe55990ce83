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
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.SailGribApp;

import anemomindserver.AnemomindServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** Sharing with Anemomind, against the local stand-in of its sign-in and data service. */
@RunWith(RobolectricTestRunner.class)
public class AnemomindTest {

    /** Job: log in from the drawer's Anemomind screen, get the boat, then send the data log waiting. */
    @Test
    public void logsInFindsTheBoatAndSendsTheDataLog() throws Exception {
        AnemomindServer.start();
        AnemomindServer.accounts.put("skipper@example.org", "secret12");
        AnemomindServer.boats.add("Valtarel");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("anemomind_boat_name", "Valtarel").putBoolean("anemomind_activate_datalog", true).commit();
        File datalog = new File(SailGribApp.getAppBasePath(), "sailgrib/anemomind/datalog/datalog_20260615_12.csv");
        datalog.getParentFile().mkdirs();
        Files.write(datalog.toPath(), "time,LAT,LON\n2026-06-15T12:00:00.000Z,46.15,-1.15\n".getBytes("UTF-8"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_anemomind);
        main.onNavigationItemSelected(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        AnemomindLoginActivity login = Robolectric.buildActivity(AnemomindLoginActivity.class, started).setup().get();
        ((EditText) login.findViewById(R.id.tv_anemomind_user_account)).setText("skipper@example.org");
        ((EditText) login.findViewById(R.id.et_anemomind_user_password)).setText("secret12");
        login.findViewById(R.id.bt_anemomind_user_log_in).performClick();
        waitFor(() -> prefs.getString("anemomind_boat_id", "").length() > 0);
        assertEquals("boat-1", prefs.getString("anemomind_boat_id", ""));
        assertEquals("Valtarel", ((Spinner) login.findViewById(R.id.sp_anemomind_boat)).getSelectedItem());

        login.syncDataAfterDelay(0);
        waitFor(() -> AnemomindServer.files.containsKey("boat-1/" + datalog.getName()));
        assertTrue(AnemomindServer.files.get("boat-1/" + datalog.getName()).contains("46.15,-1.15"));
        waitFor(() -> new File(datalog.getParentFile(), "sent/" + datalog.getName()).exists());
        assertTrue(new File(datalog.getParentFile(), "sent/" + datalog.getName()).exists());
    }
}
