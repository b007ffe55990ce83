/*
 * Lets the user pick a weather chart through cascading list preferences and send a request for it.
 * The type, zone, source and dataset lists are filled from DB_weather_charts in that order, each
 * narrowed by the choices above it. The final dataset choice yields chartId and the file-name
 * title. onResume runs a full refresh with a null key before it starts listening, and the listener
 * then re-runs refreshPreferences for just the changed key. The request method decides which
 * delivery options the third category shows, and the request button hands this activity, the
 * stored method and chartId to WeatherChartRequest.
 */
package com.valtarel.weather_charts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Activity to select and request a weather chart
 */
@SuppressWarnings("deprecation")
public class GetWeatherChartActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public static Logger LOG = Logger.getLogger(GetWeatherChartActivity.class);
    public Activity activity = this;
    public static final String TAG = GetWeatherChartActivity.class.getSimpleName();
    public final DB_weather_charts db = new DB_weather_charts(true);
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public Context appContext;
    public boolean loaded = false;
    public ListPreference typePref;
    public ListPreference sourcePref;
    public ListPreference zonePref;
    public ListPreference datasetPref;
    public EditTextPreference fileNamePref;
    public ListPreference requestMethodPref;
    public EditTextPreference xgateEmailPref;
    public EditTextPreference axcessEmailPref;
    public PreferenceGroup thirdCategory;
    public CheckBoxPreference xgatePref;
    public CheckBoxPreference axcessPointPref;
    public CheckBoxPreference iridiumPref;

    /**
     * Current selections, set by refreshPreferences as it walks down the cascade; each later
     * database lookup uses the ones above it.
     */
    public String weatherChartType;
    public String zone;
    public String source;
    public String dataset;
    /**
     * Parsed from the stored string at the start of every refresh; 1 selects the iridium layout,
     * any other value the xgate and axcess point layout.
     */
    public int requestMethod;
    /**
     * Stays 0 until a refresh reaches the dataset step, so a press of the request button before
     * that passes 0.
     */
    public int chartId;
    /**
     * Accepts a local part of 1 to 256 letters, digits or + . _ % -, then @, a first domain label
     * of 1 to 65 characters that starts with a letter or digit, then one or more dot-prefixed
     * labels of 1 to 26 characters each, so a domain with no dot never matches.
     */
    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    /**
     * These static accessors let the anonymous click listener in setupRequestButton reach this
     * instance's fields.
     */
    public static Activity getActivity(GetWeatherChartActivity weatherChartActivity) {
        return weatherChartActivity.activity;
    }

    public static SharedPreferences getSharedPrefs(GetWeatherChartActivity activity) {
        return activity.prefs;
    }

    public static int getChartId(GetWeatherChartActivity weatherChartRequestActivity) {
        return weatherChartRequestActivity.chartId;
    }

    /**
     * Utility for getting the index of an element in an array
     */
    public static <T> int getPositionInArray(T[] array, T element) {
        // Starts at -1 so the first increment gives 0. A match is either reference equality, which
        // also pairs null with null, or equals() on a non-null element; for {x, null, y} and a
        // null element the second pass returns 1, and no match returns -1.
        int index = -1;
        for (T e : array) {
            index++;
            if (e == element || (element != null && element.equals(e))) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Hands super the context returned by LocaleHelper.onAttach, so this activity's resources
        // resolve through that context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Setup the request button.
     */
    public final void setupRequestButton() {
        // Set the button listener
        View.OnClickListener downloadButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The method is read at click time, defaulting to 1 when unset, and
                // Integer.parseInt throws on a non-numeric stored string; chartId is whatever the
                // last dataset refresh left.
                new WeatherChartRequest(GetWeatherChartActivity.getActivity(GetWeatherChartActivity.this),
                        Integer.parseInt(GetWeatherChartActivity.getSharedPrefs(GetWeatherChartActivity.this).getString("weatherchart_request_method_int", "1")),
                        GetWeatherChartActivity.getChartId(GetWeatherChartActivity.this));


            }
        };
        // Needs setContentView to have run, which is why onCreate calls this after loading the
        // layout.
        Button requestButton = (Button) findViewById(R.id.but_request_sat_image);
        requestButton.setOnClickListener(downloadButtonListener);
        this.registerForContextMenu(requestButton);
    }

    /**
     * The key parameter is the title prefix. findIndexOfValue gives -1 when the value is not among
     * the entry values, and then the title is only the prefix; otherwise the matching entry label
     * is appended after a space.
     */
    public final void updateListTitle(ListPreference listpref, String key, String oldValue) {
        // Show the selected entry in the title
        int index = listpref.findIndexOfValue(oldValue);
        listpref.setTitle(index >= 0 ? key + " " + listpref.getEntries()[index] : key);
    }

    /**
     * A null key means a full refresh; any other key rebuilds only the lists at or below the
     * changed level. Each level returns early when its query comes back empty, which also skips
     * the request method section below.
     */
    public final void refreshPreferences(String key) {

        requestMethod = Integer.parseInt(prefs.getString("weatherchart_request_method_int" , "1"));
        try {
            // refresh the chart types
            if (key == null || key.equals("weatherchart_type")) {
                // Entries and entry values come from the same query, so each list's stored value
                // is its displayed label.
                String[] weatherChartTypes = db.getWeatherChartTypes();
                String[] weatherchart_types_names = db.getWeatherChartTypes();
                if (weatherChartTypes.length == 0)
                    return;
                typePref.setEntries(weatherChartTypes);
                typePref.setEntryValues(weatherchart_types_names);

                // Inside this block the key is either null or weatherchart_type, so the stored
                // type is kept only when the type itself changed, and a full refresh resets it to
                // the first type in the database.
                if (key != null && !key.equals("weatherchart_zone") && !key.equals("weatherchart_source"))
                    weatherChartType = prefs.getString("weatherchart_type", weatherChartTypes[0].toString());
                else
                    weatherChartType = weatherChartTypes[0].toString();

                // A stored value missing from the new list gives indexOf -1, which is clamped to 0
                // so the first entry is selected.
                int index = Math.max(0, Arrays.asList(weatherChartTypes).indexOf(weatherChartType)); // default to first value in list
                typePref.setValueIndex(index);
                typePref.setTitle(getString(R.string.weatherchart_title_type) + weatherChartType);


            }
            // if type or zone changed, refresh zonePref
            if (key == null || key.equals("weatherchart_type") || key.equals("weatherchart_zone")) {
                String[] weatherChartZones = db.getZones(weatherChartType);
                String[] weatherChartZones_names = db.getZones(weatherChartType);
                if (weatherChartZones.length == 0)
                    return;
                zonePref.setEntries(weatherChartZones);
                zonePref.setEntryValues(weatherChartZones_names);
                // Zone is always taken from the stored value, falling back to the first zone for
                // the current type.
                zone = prefs.getString("weatherchart_zone", weatherChartZones[0].toString());
                int index = Math.max(0, Arrays.asList(weatherChartZones).indexOf(zone)); // default to first value in list
                zonePref.setValueIndex(index);
                zonePref.setTitle(getString(R.string.weatherchart_title_zone) + zone);
            }

            // if type, zone or source changed, refresh sourcePref
            if (key == null || key.equals("weatherchart_type") || key.equals("weatherchart_zone")
                    || key.equals("weatherchart_source")) {
                String[] sources = db.getSources(weatherChartType, zone);
                String[] sources_names = db.getSources(weatherChartType, zone);
                if (sources.length == 0)
                    return;
                sourcePref.setEntries(sources);
                sourcePref.setEntryValues(sources_names);
                // Keeps the stored source unless this is a full refresh or the zone changed; in
                // those cases the zone's first source is chosen.
                if (key != null && !key.equals("weatherchart_zone"))
                    source = prefs.getString("weatherchart_source", sources[0].toString());
                else
                    source = sources[0].toString();
                int index = Math.max(0, Arrays.asList(sources).indexOf(source)); // default to first value in list
                sourcePref.setValueIndex(index);
                sourcePref.setTitle(getString(R.string.weatherchart_title_source) + source);

            }
            // if zone, source, type or dataset changed, refresh datasetPref
            if (key == null || key.equals("weatherchart_zone") || key.equals("weatherchart_source")
                    || key.equals("weatherchart_type") || key.equals("weatherchart_dataset")) {
                String[] datasets = db.getWeatherCharts(zone, source, weatherChartType);
                String[] datasets_names = db.getWeatherCharts(zone, source, weatherChartType);
                if (datasets.length == 0)
                    return;
                datasetPref.setEntries(datasets);
                datasetPref.setEntryValues(datasets_names);
                // Only a change of the dataset itself keeps the stored dataset; a change higher
                // up, or a full refresh, picks the first dataset for the new combination.
                if (key != null && !key.equals("weatherchart_zone") && !key.equals("weatherchart_source") && !key.equals("weatherchart_type"))
                    dataset = prefs.getString("weatherchart_dataset", datasets[0].toString());
                else
                    dataset = datasets[0].toString();
                int index = Math.max(0, Arrays.asList(datasets).indexOf(dataset)); // default to first value in list
                datasetPref.setValueIndex(index);

                datasetPref.setTitle(getString(R.string.weatherchart_title_dataset) + dataset);

                // The four selections identify one chart row; its file name goes into the title,
                // followed by the Mercator label when its Mercator flag is 1.
                chartId = db.getWeatherChartId(zone, source, weatherChartType, dataset);
                fileNamePref.setTitle(getString(R.string.weatherchart_title_file_name) + db.getWeatherchart(chartId).getFile_name() +  " - " + ((db.getWeatherchart(chartId).getMercator() == 1) ? getString(R.string.weatherchart_title_mercator) : ""));

            }


            // show the selected request method in its title
            updateListTitle(requestMethodPref, getString(R.string.weatherchart_title_request_method), prefs.getString("weatherchart_request_method_int", "1"));
            // Method 1 hides both mail gateway checkboxes and their address fields and shows the
            // iridium option; findPreference returns null for items already removed, hence the
            // null checks.
            if (requestMethod == 1) {
                // remove the xgate and axcess point options
                CheckBoxPreference listedXgatePref = (CheckBoxPreference) getPreferenceScreen().findPreference("xgate");
                if (listedXgatePref != null) thirdCategory.removePreference(listedXgatePref);

                EditTextPreference listedXgateEmailPref = (EditTextPreference) findPreference("xgate_email_address");
                if (listedXgateEmailPref != null) thirdCategory.removePreference(listedXgateEmailPref);

                CheckBoxPreference listedAxcessPointPref = (CheckBoxPreference) getPreferenceScreen().findPreference("axcess_point");
                if (listedAxcessPointPref != null) thirdCategory.removePreference(listedAxcessPointPref);
                EditTextPreference listedAxcessEmailPref = (EditTextPreference) findPreference("axcess_point_email_address");
                if (listedAxcessEmailPref != null) thirdCategory.removePreference(listedAxcessEmailPref);

                thirdCategory.addPreference(iridiumPref);


            } else {
                // Any other method shows both gateway checkboxes, and each address field only
                // while its checkbox is on.
                getPreferenceScreen().addPreference(thirdCategory);
                thirdCategory.addPreference(xgatePref);
                thirdCategory.addPreference(axcessPointPref);

                if (prefs.getBoolean("xgate", false)) {
                    thirdCategory.addPreference(xgateEmailPref);
                } else {
                    thirdCategory.removePreference(xgateEmailPref);
                }
                if (prefs.getBoolean("axcess_point", false)) {
                    thirdCategory.addPreference(axcessEmailPref);
                } else {
                    thirdCategory.removePreference(axcessEmailPref);
                }

                // A full refresh stops here, after hiding the iridium option and switching it off.
                if (key == null) {
                    if (iridiumPref != null) thirdCategory.removePreference(iridiumPref);
                    prefsEditor.putBoolean("iridium_go_download", false);
                    prefsEditor.commit();
                    return;
                }
                boolean xgate = prefs.getBoolean("xgate", false);
                boolean axcess = prefs.getBoolean("axcess_point", false);

                prefs.getBoolean("xgate", false);
                // Unchecking xgate hides its address field.
                if (key.equals("xgate")) {
                    if (!xgate) {
                        EditTextPreference listedXgateEmailPref = (EditTextPreference) findPreference("xgate_email_address");
                        if (listedXgateEmailPref != null) thirdCategory.removePreference(listedXgateEmailPref);
                    }
                }
                // The two gateways exclude each other: checking one unchecks the other through
                // setChecked, which persists the change and so re-enters this method with the
                // other key, removing that key's address field.
                if (key.equals("xgate")) {
                    if (xgate) {
                        thirdCategory.addPreference(xgateEmailPref);
                        axcessPointPref.setChecked(false);
                    }
                }
                if (key.equals("xgate_email_address")) {
                    // After an address is edited, its title shows the label with the new address
                    // appended.
                    xgateEmailPref.setTitle(getString(R.string.gribrequest_parameters_title_xgate_email_address) + prefs.getString("xgate_email_address", ""));
                }


                axcess = prefs.getBoolean("axcess_point", false);
                if (key.equals("axcess_point")) {
                    if (!axcess) {
                        EditTextPreference listedAxcessEmailPref = (EditTextPreference) findPreference("axcess_point_email_address");
                        if (listedAxcessEmailPref != null) thirdCategory.removePreference(listedAxcessEmailPref);
                    }
                }
                if (key.equals("axcess_point")) {
                    if (axcess) {
                        thirdCategory.addPreference(axcessEmailPref);
                        xgatePref.setChecked(false);
                    }
                }
                if (key.equals("axcess_point_email_address")) {
                    axcessEmailPref.setTitle(getString(R.string.gribrequest_parameters_title_axcess_point_email_address) + prefs.getString("axcess_point_email_address", ""));
                }

                // Every partial refresh under a method other than 1 ends by hiding the iridium
                // option and storing it as off, as the full refresh does.
                CheckBoxPreference listedIridiumPref = (CheckBoxPreference) getPreferenceScreen().findPreference("iridium_go_download");
                if (listedIridiumPref != null) thirdCategory.removePreference(listedIridiumPref);
                prefsEditor.putBoolean("iridium_go_download", false);
                prefsEditor.commit();


            }


        } catch (ArrayIndexOutOfBoundsException e)
        {
            // Any failure ends the refresh at the step where it happened and is only logged; the
            // "" + turns a null message into the text null.
            Log.e(TAG, "" + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before the findPreference lookups below; a key absent
        // from the XML leaves its field null.
        addPreferencesFromResource(R.xml.weatherchart_preferences);

        setContentView(R.layout.weatherchart_request_layout);
        appContext = SailGribApp.getAppContext();
        // The button listener and refreshPreferences both read the default shared preferences, the
        // same store the preference screen writes to.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        setupRequestButton();


        typePref = (ListPreference) getPreferenceScreen().findPreference("weatherchart_type");
        sourcePref = (ListPreference) getPreferenceScreen().findPreference("weatherchart_source");
        zonePref = (ListPreference) getPreferenceScreen().findPreference("weatherchart_zone");
        datasetPref = (ListPreference) getPreferenceScreen().findPreference("weatherchart_dataset");
        fileNamePref = (EditTextPreference) getPreferenceScreen().findPreference("weatherchart_file_name");
        requestMethodPref = (ListPreference) getPreferenceScreen().findPreference("weatherchart_request_method_int");

        xgatePref = (CheckBoxPreference) getPreferenceScreen().findPreference("xgate");
        xgateEmailPref = (EditTextPreference) getPreferenceScreen().findPreference("xgate_email_address");
        axcessPointPref = (CheckBoxPreference) getPreferenceScreen().findPreference("axcess_point");
        axcessEmailPref = (EditTextPreference) getPreferenceScreen().findPreference("axcess_point_email_address");
        iridiumPref = (CheckBoxPreference) getPreferenceScreen().findPreference("iridium_go_download");


        thirdCategory = (PreferenceGroup) findPreference("third_category");

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        return super.onCreateOptionsMenu(menu);


    }


    @Override
    public void onPause() {
        super.onPause();

        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);


    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before registration so that the preference writes made while the lists are rebuilt
        // are not delivered back to onSharedPreferenceChanged.
        refreshPreferences(null);

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item unhandled here.
        return false;
    }

    /**
     * Only the listed keys trigger a refresh, and the key passed on decides how much of the
     * cascade is rebuilt; iridium_go_download, which the refresh itself writes, is not among them,
     * so those writes do not loop back.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // If a list of preferences changes, refresh it
        if (key.equals("weatherchart_type") || key.equals("weatherchart_zone") || key.equals("weatherchart_source")
                || key.equals("weatherchart_dataset") || key.equals("weatherchart_request_method_int")
                || key.equals("xgate") || key.equals("xgate_email_address")
                || key.equals("axcess_point") || key.equals("axcess_point_email_address"))
            refreshPreferences(key);


    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();


    }

}
