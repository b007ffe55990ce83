/*
 * Helpers shared by the route tests: copying asset folders and writing test files under
 * SailGribApp's base path, starting the map, and choosing a drawer item so the Intent it starts
 * can build the next screen.
 */
package com.valtarel.paid;

import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the app's asset folders under the base path, where the first-run copy puts them, and
 * writes small test files there.
 */
public class RoutesTestFiles {

    /**
     * Copies each entry of the asset folder into base/sailgrib/dir, creating the folders first,
     * and overwrites files already there; returns that folder.
     */
    public static File copyAssets(String dir) throws IOException {
        File target = new File(SailGribApp.getAppBasePath(), "sailgrib/" + dir);
        target.mkdirs();
        for (String name : SailGribApp.getAppContext().getAssets().list(dir)) {
            try (InputStream in = SailGribApp.getAppContext().getAssets().open(dir + "/" + name);
                 OutputStream out = new FileOutputStream(new File(target, name))) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the asset, which stops the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return target;
    }

    /**
     * The path is relative to the base path; parent folders are created and an existing file is
     * overwritten with the UTF-8 text. The File is returned so callers can change its modification
     * time.
     */
    public static File write(String path, String text) throws IOException {
        File file = new File(SailGribApp.getAppBasePath(), path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    public static MainActivity startMap() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Chooses a drawer item of the map and returns the Intent of the screen it starts. */
    public static Intent choose(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        // Lets the posted work run, so the started activity is recorded before it is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }
}
