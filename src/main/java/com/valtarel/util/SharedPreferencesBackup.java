package com.valtarel.util;

import android.preference.PreferenceManager;

import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the app's default shared preferences to a text file, one "key = value" line each, sorted
 * by key (attached to the support e-mail).
 */
public class SharedPreferencesBackup {

    public static boolean saveSharedPreferencesToFile(File dst) {
        Map<String, ?> all = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).getAll();
        try (FileWriter writer = new FileWriter(dst)) {
            for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(all).entrySet()) {
                writer.write(entry.getKey() + " = " + entry.getValue() + "\n");
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
