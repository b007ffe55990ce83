/*
 * Shows the map display settings screen, keeps list titles and summaries in step with the stored
 * values, and shows or hides options based on other stored flags. onCreate loads the preference
 * layout and keeps a reference to each preference it needs. Each resume rebuilds the visible set
 * and then registers the activity as a change listener; onPause unregisters it. Because
 * findPreference no longer finds a removed preference, the fields are the only way to put one
 * back, so hide and show cycles depend on them staying set from onCreate.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.valtarel.util.LocaleHelper;
import com.valtarel.util.SeekBarPreference;

import java.util.ArrayList;

/**
 * Preference screen for map display options that reacts to its own stored values through the
 * shared-preference change listener.
 */
public class SetDisplayActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Fields are filled once in onCreate and reused on every resume and change event.
     */
    public ListPreference fontSizeList, shorelineList;
    public EditTextPreference shorelineFilename;
    public CheckBoxPreference windBox, pressureBox, precipitationBox, cloudCoverBox, airTemperatureBox, waveHeightBox, waveDirectionBox, capeBox, hgt500Box, currentBox;
    public SeekBarPreference windbarbsWidth;
    public CheckBoxPreference monochromeWindbarbsBox, gustMinusWindBox;

    /**
     * Puts the chosen entry's label after the fixed label. For example, if value "1" is at index 2
     * of the entry values, the title becomes label, a space, then entries[2]. If no entry has that
     * value, findIndexOfValue gives -1 and the title is just the label.
     */
    public final void updateListTitle(ListPreference list, String label, String value) {
        int indexSelected = list.findIndexOfValue(value);
        if (indexSelected >= 0)
            list.setTitle(label + " " + list.getEntries()[indexSelected]);
        else
            list.setTitle(label);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper so this screen's strings follow the app's
        // chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be loaded before any findPreference call, or each lookup returns null.
        addPreferencesFromResource(R.xml.mapdisplay_preferences);

        fontSizeList = (ListPreference) getPreferenceScreen().findPreference("font_size_int");
        shorelineList = (ListPreference) getPreferenceScreen().findPreference("shoreline");
        shorelineFilename = (EditTextPreference) getPreferenceScreen().findPreference("shoreline_filename");
        windBox = (CheckBoxPreference) getPreferenceScreen().findPreference("display_wind");
        pressureBox = (CheckBoxPreference) getPreferenceScreen().findPreference("display_pressure");
        precipitationBox = (CheckBoxPreference) getPreferenceScreen().findPreference("display_precipitation");
        cloudCoverBox = (CheckBoxPreference) getPreferenceScreen().findPreference("display_cloud_cover");
        airTemperatureBox = (CheckBoxPreference) getPreferenceScreen().findPreference("display_air_temperature");
        waveHeightBox = (CheckBoxPreference) getPreferenceScreen().findPreference("display_wave_height");
        waveDirectionBox = (CheckBoxPreference) getPreferenceScreen().findPreference("display_wave_direction");
        capeBox = (CheckBoxPreference) getPreferenceScreen().findPreference("display_cape");
        hgt500Box = (CheckBoxPreference) getPreferenceScreen().findPreference("display_hgt500");
        currentBox = (CheckBoxPreference) getPreferenceScreen().findPreference("display_current");
        // SeekBarPreference is a custom class. Its stored value is read later as an int with
        // getInt.
        windbarbsWidth = (SeekBarPreference) getPreferenceScreen().findPreference("windbarbs_width");
        monochromeWindbarbsBox = (CheckBoxPreference) getPreferenceScreen().findPreference("monochrome_windbarbs");
        gustMinusWindBox = (CheckBoxPreference) getPreferenceScreen().findPreference("gust_minus_wind_overlay");

    }

    @Override
    public void onPause() {
        super.onPause();
        //Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Integer.parseInt(prefs.getString("sailgrib_free_paid", "0"));

        setTitle(getString(R.string.app_name));

        // Uses "1" as the default when the font size was never saved.
        updateListTitle(fontSizeList, getString(R.string.display_parameters_title_font_size), prefs.getString("font_size_int", "1"));

        int windbarbsWidth_pixels = prefs.getInt("windbarbs_width", 3);
        // make sure it is not lower than 1
        windbarbsWidth_pixels = Math.max(1, windbarbsWidth_pixels);
        windbarbsWidth.setSummary(getString(R.string.display_parameters_summary_windbarbs_width).replace("$1", windbarbsWidth_pixels + ""));

        int shoreLine = Integer.parseInt(prefs.getString("shoreline", "0"));
        // Shoreline turns the stored index into a description, shown as the list summary, and a
        // file name, copied into the file name preference.
        Shoreline shore = new Shoreline(shoreLine);
        shorelineList.setSummary(shore.getShapefileDesc());
        shorelineFilename.setText(shore.getInShapefile());

        // show or not show shoreline
        boolean draw_shoreline = prefs.getBoolean("draw_shoreline", false);
        if (!draw_shoreline) {
            // Hides the shoreline choice while shoreline drawing is off. Once removed,
            // findPreference returns null, so the null check makes later resumes skip the removal.
            PreferenceCategory mapDisplayCat = (PreferenceCategory) findPreference("second_category");
            ListPreference shorelineBox = (ListPreference) findPreference("shoreline");

            if (shorelineBox != null)
                mapDisplayCat.removePreference(shorelineBox);

        }
        // the shoreline file name is never shown
        PreferenceCategory mapDisplayCat = (PreferenceCategory) findPreference("second_category");
        // The file name preference is removed on every resume. It still holds a value through its
        // field, which the shoreline handlers keep setting.
        EditTextPreference shorelineBox = (EditTextPreference) findPreference("shoreline_filename");

        if (shorelineBox != null)
            mapDisplayCat.removePreference(shorelineBox);

        boolean wind_gribfile_loaded = prefs.getBoolean("wind_gribfile_loaded", false);

        ArrayList<String> recordsAvailable = new DB_wind(false).getRecordTypes();
        // With no wind GRIB file loaded, all ten layer checkboxes are added back, undoing any
        // filtering from an earlier resume.
        if (!wind_gribfile_loaded) {
            PreferenceCategory mapDisplayCat2 = (PreferenceCategory) findPreference("first_category");
            mapDisplayCat2.addPreference(windBox);
            mapDisplayCat2.addPreference(pressureBox);
            mapDisplayCat2.addPreference(precipitationBox);
            mapDisplayCat2.addPreference(cloudCoverBox);
            mapDisplayCat2.addPreference(airTemperatureBox);
            mapDisplayCat2.addPreference(waveHeightBox);
            mapDisplayCat2.addPreference(waveDirectionBox);
            mapDisplayCat2.addPreference(capeBox);
            mapDisplayCat2.addPreference(hgt500Box);
            mapDisplayCat2.addPreference(currentBox);
        } else {
            PreferenceCategory mapDisplayCat2 = (PreferenceCategory) findPreference("first_category");
            // Each checkbox is first taken out of the first category so that only those matching
            // loaded records come back below.
            if (windBox != null)
                mapDisplayCat2.removePreference(windBox);
            if (pressureBox != null)
                mapDisplayCat2.removePreference(pressureBox);
            if (precipitationBox != null)
                mapDisplayCat2.removePreference(precipitationBox);
            if (cloudCoverBox != null)
                mapDisplayCat2.removePreference(cloudCoverBox);
            if (airTemperatureBox != null)
                mapDisplayCat2.removePreference(airTemperatureBox);
            if (waveHeightBox != null)
                mapDisplayCat2.removePreference(waveHeightBox);
            if (waveDirectionBox != null)
                mapDisplayCat2.removePreference(waveDirectionBox);
            if (capeBox != null)
                mapDisplayCat2.removePreference(capeBox);
            if (hgt500Box != null)
                mapDisplayCat2.removePreference(hgt500Box);
            if (currentBox != null)
                mapDisplayCat2.removePreference(currentBox);

            // only show the checkboxes for records present in the loaded file
            for (String recordName : recordsAvailable) {
                if (recordName.equalsIgnoreCase("UGRD")) {
                    mapDisplayCat2.addPreference(windBox);
                } else if (recordName.equalsIgnoreCase("PRMSL")) {
                    mapDisplayCat2.addPreference(pressureBox);
                } else if (recordName.equalsIgnoreCase("TCDC")) {
                    mapDisplayCat2.addPreference(cloudCoverBox);
                } else if (recordName.equalsIgnoreCase("APCP")) {
                    mapDisplayCat2.addPreference(precipitationBox);
                } else if (recordName.equalsIgnoreCase("TMP")) {
                    mapDisplayCat2.addPreference(airTemperatureBox);
                } else if (recordName.equalsIgnoreCase("HTSGW")) {
                    mapDisplayCat2.addPreference(waveHeightBox);
                } else if (recordName.equalsIgnoreCase("WVDIR")) {
                    mapDisplayCat2.addPreference(waveDirectionBox);
                } else if (recordName.equalsIgnoreCase("CAPE")) {
                    mapDisplayCat2.addPreference(capeBox);
                } else if (recordName.equalsIgnoreCase("HGT500")) {
                    mapDisplayCat2.addPreference(hgt500Box);
                } else if (recordName.equalsIgnoreCase("UOGRD")) {
                    mapDisplayCat2.addPreference(currentBox);
                }
            }

        }
        //Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Uses the application context for the toast rather than the activity.
        Context context = SailGribApp.getAppContext();

        if (key.equals("font_size_int")) {
            String fontLabel = getString(R.string.display_parameters_title_font_size);
            String fontSize = prefs.getString("font_size_int", "1");
            updateListTitle(fontSizeList, fontLabel, fontSize);
        } else if (key.equals("draw_shoreline")) {
            boolean draw_shoreline = prefs.getBoolean("draw_shoreline", false);


            if (!draw_shoreline) {
                PreferenceCategory mapDisplayCat = (PreferenceCategory) findPreference("second_category");
                ListPreference shorelineBox = (ListPreference) findPreference("shoreline");

                if (shorelineBox != null)
                    mapDisplayCat.removePreference(shorelineBox);
            } else {
                PreferenceCategory mapDisplayCat = (PreferenceCategory) findPreference("second_category");
                // Puts the list back through the field, since findPreference cannot find it after
                // removal.
                mapDisplayCat.addPreference(shorelineList);
            }
        } else if(key.equals("shoreline")){
            int shoreLine = Integer.parseInt(prefs.getString("shoreline", "0"));
            Shoreline shore = new Shoreline(shoreLine);
            shorelineList.setSummary(shore.getShapefileDesc());
            shorelineFilename.setText(shore.getInShapefile());
        }  else if (key.equals("use_gmt")) {
            // Changing use_gmt only shows a toast; nothing else on this screen changes.
            Toast.makeText(context, R.string.display_parameters_toast_reload_file, Toast.LENGTH_LONG).show();
        } else if (key.equals("windbarbs_width")) {
            int windbarbsWidth_pixels = prefs.getInt("windbarbs_width" , 3);
            // make sure it is not lower than 1
            windbarbsWidth_pixels = Math.max(1, windbarbsWidth_pixels);
            this.windbarbsWidth.setSummary(getString(R.string.display_parameters_summary_windbarbs_width).replace("$1", windbarbsWidth_pixels + ""));
        } else if (key.equals("monochrome_windbarbs")) {
            boolean monochromeWindbarbs = prefs.getBoolean("monochrome_windbarbs", false);
            // Monochrome barbs and the gust-minus-wind overlay are kept exclusive.
            // setChecked(false) saves the other key and fires this listener again, but a false
            // value clears nothing, so the calls do not loop.
            if (monochromeWindbarbs) {
                gustMinusWindBox.setChecked(false);
            }
        } else if (key.equals("gust_minus_wind_overlay")) {
            boolean newValue = prefs.getBoolean("gust_minus_wind_overlay", false);
            if (newValue) {
                monochromeWindbarbsBox.setChecked(false);
            }
        }
    }

    @Override
    public void onStart() {
        // No work beyond the base class; the listener is handled in onResume and onPause.
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
