/*
 * Lets the user pick a satellite image through four chained list preferences (type, zone, source
 * and dataset), whose choices come from DB_sat_images, and then request that image with a button.
 * Every refresh goes through updatePreferences. onResume calls it with null to rebuild all four
 * lists. While the activity is in the foreground, the shared-preference listener calls it with the
 * changed key, so only that list and the ones below it are rebuilt. The same method shows or hides
 * the delivery options in the third category according to the stored request method, and it stores
 * satImageId, which the button passes to SatImageRequest. onCreate must run first, because it
 * looks up every preference object the later methods use.
 */
package com.valtarel.sat_images;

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

public class GetSatImageActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    // The logging TAG for this class
    private static final String TAG = GetSatImageActivity.class.getSimpleName();
    private static Logger logger = Logger.getLogger(GetSatImageActivity.class);
    /**
     * Held so the anonymous click listener in setupRequestButton can hand the activity to
     * SatImageRequest.
     */
    private Activity activity = this;
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private final DB_sat_images database = new DB_sat_images(true);
    /**
     * Current selection at each level of the chain. Each level's database query uses the levels
     * above it, so updatePreferences assigns these strictly in the order type, zone, source,
     * dataset.
     */
    private String satImageType;
    private String satImageZone;
    private String satImageSource;
    private String satImageDataset;
    private ListPreference satImageTypePref;
    private ListPreference satImageSourcePref;
    private ListPreference satImageZonePref;
    private ListPreference satImageDatasetPref;
    private EditTextPreference fileNamePref;
    private ListPreference requestMethodPref;
    private EditTextPreference xgateEmailPref;
    private EditTextPreference axcessPointEmailPref;
    private CheckBoxPreference xgatePref;
    private CheckBoxPreference axcessPointPref;
    private CheckBoxPreference iridiumGoDownloadPref;
    private PreferenceGroup thirdCategory;
    /**
     * Id of the image matching the four current selections. It is set at the end of the dataset
     * step and read when the request button is pressed, and stays 0 until a dataset step has
     * completed.
     */
    private int satImageId;
    /**
     * Stored request method, parsed at the start of every update. Value 1 gets one set of delivery
     * options and every other value gets the other set.
     */
    private int requestMethod;

    /**
     * Accepts a local part of 1 to 256 letters, digits or + . _ % - characters, then an @, then a
     * host label starting with a letter or digit, then at least one further dot-separated label of
     * the same form. A host with no dot after it does not match.
     */
    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through LocaleHelper.onAttach before the framework stores it,
        // so strings and resources loaded later in this activity come from the context that call
        // returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));

    }

    /*
     * Setup request button
     */
    private void setupRequestButton() {
        // The method is read from preferences on each click rather than from the requestMethod
        // field, so the latest stored value is used, with "1" when the key is unset. satImageId is
        // whatever the last completed dataset step left, or 0 if none has completed.
        View.OnClickListener requestButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SatImageRequest(activity, Integer.parseInt(prefs.
                        getString("sat_image_request_method_int", "1")), satImageId);
            }
        };

        // The button belongs to the custom layout set in onCreate, so this must run after
        // setContentView or the lookup finds no view.
        Button requestButton = (Button) findViewById(R.id.but_request_sat_image);
        requestButton.setOnClickListener(requestButtonClickListener);
        registerForContextMenu(requestButton);
    }

    /**
     * Linear search that matches by identity or by equals and returns the first matching index, or
     * -1 if none matches. A null value matches only a null element. For {"A","B","B"} and "B" it
     * returns 1.
     */
    public static <T> int getPositionInArray(T[] array, T value) {
        int i = 0;
        for (T current : array) {
            if (current == value || (value != null && value.equals(current)))
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Updates all the prefs
     */
    private void updatePreferences(String preference) {

        // Parsed before the selection steps because the delivery-option step at the end depends on
        // it; the default "1" covers an unset key.
        requestMethod = Integer.parseInt(prefs.getString("sat_image_request_method_int", "1"));


        // Each of the four selection steps runs only for the keys that affect it, in chain order,
        // because each query takes the selections just made above it. If any query returns an
        // empty array the method returns at once, skipping the later steps and the delivery-option
        // step. For a null key everything is rebuilt: type, source and dataset take their first
        // entry, while zone is read back from preferences.
        try {


            // Type preference (only restored from SharedPreferences when the
            // type itself was changed; otherwise the first type is selected).
            if (preference== null || preference.equals("sat_image_type")) {

                // Entries and entry values come from two identical calls, so each item's displayed
                // text and its stored value are the same string.
                String[] entriesType = database.getSatImageTypes();
                String[] entryValuesType = database.getSatImageTypes();
                if (entriesType.length == 0) return;
                satImageTypePref.setEntries(entriesType);
                satImageTypePref.setEntryValues(entryValuesType);
                if (preference == null || preference.equals("sat_image_zone") || preference.equals("sat_image_source")) {
                    satImageType = entriesType[0].toString();
                } else {
                    satImageType = prefs.getString("sat_image_type", entriesType[0].toString());
                }

                // indexOf gives -1 when the chosen name is not in the list, for example a stale
                // stored value; Math.max turns that into 0 so the first entry is marked selected.
                int index = Math.max(0,Arrays.asList(entriesType).indexOf(satImageType));
                satImageTypePref.setValueIndex(index);
                satImageTypePref.setTitle(getString(R.string.sat_image_title_type)
                        + satImageType);
            }

            // Runs for a null key, a type change or a zone change. Unlike the other levels, the
            // zone is always read from preferences with the first zone as fallback, so a stored
            // zone that still exists for the new type is kept.
            if  (preference == null || preference.equals("sat_image_type") || preference.equals("sat_image_zone")) {
                // Zone preference
                String[] valuesZone = database.getZones(satImageType);
                String[] valuesZoneValues = database.getZones(satImageType);
                if (valuesZone.length == 0) return;
                satImageZonePref.setEntries(valuesZone);
                satImageZonePref.setEntryValues(valuesZoneValues);
                satImageZone = prefs.getString("sat_image_zone", valuesZone[0].toString());
                int index = Math.max(0,Arrays.asList(valuesZone).indexOf(satImageZone));
                satImageZonePref.setValueIndex(index);
                satImageZonePref.setTitle(getString(R.string.sat_image_title_zone)
                        + satImageZone);

            }


            // Source preference
            if  (preference == null || preference.equals("sat_image_type") || preference.equals("sat_image_zone") || preference.equals("sat_image_source")) {
                String[] valuesSource;
                String[] valuesSourceValues;


                valuesSource = database.getSources(satImageType, satImageZone);
                valuesSourceValues = database.getSources(satImageType, satImageZone);
                if (valuesSource.length == 0) return;
                satImageSourcePref.setEntries(valuesSource);
                satImageSourcePref.setEntryValues(valuesSourceValues);
                // A zone change or a full rebuild selects the first source. A type or source
                // change reads the stored source and falls back to the first one.
                if (preference == null || preference.equals("sat_image_zone")){
                    satImageSource = valuesSource[0].toString();
                } else {
                    satImageSource = prefs.getString("sat_image_source", valuesSource[0].toString());
                }
                int index = Math.max(0,Arrays.asList(valuesSource).indexOf(satImageSource));
                satImageSourcePref.setValueIndex(index);
                satImageSourcePref.setTitle(getString(R.string.sat_image_title_source)
                        + satImageSource);
            }



            // Runs for any of the four selection keys. Only a dataset change keeps the stored
            // dataset; every other trigger selects the first dataset available for the new type,
            // zone and source.
            if  (preference == null || preference.equals("sat_image_zone") || preference.equals("sat_image_source") || preference.equals("sat_image_type") || preference.equals("sat_image_dataset")) {
                String[] valuesDataset;
                String[] valuesDatasetValues;

                valuesDataset = database.getSatImages(satImageZone, satImageSource, satImageType);
                valuesDatasetValues = database.getSatImages(satImageZone, satImageSource, satImageType);
                if (valuesDataset.length == 0) return;
                satImageDatasetPref.setEntries(valuesDataset);
                satImageDatasetPref.setEntryValues(valuesDatasetValues);

                if (preference == null || preference.equals("sat_image_zone")|| preference.equals("sat_image_source") || preference.equals("sat_image_type")) {
                    satImageDataset = valuesDataset[0].toString();
                } else {
                    satImageDataset = prefs.getString("sat_image_dataset", valuesDataset[0].toString());
                }

                int index = Math.max(0,Arrays.asList(valuesDataset).indexOf(satImageDataset));
                satImageDatasetPref.setValueIndex(index);
                satImageDatasetPref.setTitle(getString(R.string.sat_image_title_dataset)
                        + satImageDataset);

                // nb: satimage can be returned from the dataset
                satImageId = database.getSatImageId(satImageZone, satImageSource, satImageType, satImageDataset);

                // update file name
                fileNamePref.setTitle(getString(R.string.sat_image_title_file_name)
                        + database.getSatImage(satImageId).getFile_name() + " - "
                        + ((database.getSatImage(satImageId).getMercator() == 1) ? getString(R.string.sat_image_title_mercator) : ""));
            }

            // Request method
            updatePreferenceTitle(requestMethodPref,
                    getString(R.string.sat_image_title_request_method),
                    prefs.getString("sat_image_request_method_int", "1"));

            // Method 1 hides the xgate and axcess point items and shows the Iridium Go download
            // option. Any other method shows those two items, each email field only while its box
            // is ticked, and hides Iridium Go.
            if (requestMethod == 1) {
                // Each delivery item is looked up first and removed only if it is still present,
                // so repeated method-1 updates do not act on items already taken off. These local
                // variables shadow the fields of the same name.
                CheckBoxPreference xgatePref = (CheckBoxPreference) getPreferenceScreen()
                        .findPreference("xgate");
                if (xgatePref != null) {
                    thirdCategory.removePreference(xgatePref);
                }

                EditTextPreference xgateEmailAddress = (EditTextPreference) findPreference("xgate_email_address");
                if (xgateEmailAddress != null) {
                    thirdCategory.removePreference(xgateEmailAddress);
                }

                CheckBoxPreference axcessPointPref = (CheckBoxPreference) getPreferenceScreen()
                        .findPreference("axcess_point");
                if (axcessPointPref != null) {
                    thirdCategory.removePreference(axcessPointPref);
                }

                EditTextPreference axcessPointEmailAddress = (EditTextPreference) findPreference("axcess_point_email_address");
                if (axcessPointEmailAddress != null) {
                    thirdCategory.removePreference(axcessPointEmailAddress);
                }

                thirdCategory.addPreference(iridiumGoDownloadPref);

            } else {
                // The category and both checkboxes are added back because an earlier method-1 pass
                // may have removed them. Each email field then follows its stored checkbox state.
                getPreferenceScreen().addPreference(thirdCategory);
                thirdCategory.addPreference(xgatePref);
                thirdCategory.addPreference(axcessPointPref);

                if (prefs.getBoolean("xgate", false)) {
                    thirdCategory.addPreference(xgateEmailPref);
                } else {
                    thirdCategory.removePreference(xgateEmailPref);
                }

                if (prefs.getBoolean("axcess_point", false)) {
                    thirdCategory.addPreference(axcessPointEmailPref);
                } else {
                    thirdCategory.removePreference(axcessPointEmailPref);
                }

                // at startup (no changed key) only the Iridium Go option needs updating
                if (preference == null) {
                    // Iridium Go download is hidden and switched off before returning.
                    if (iridiumGoDownloadPref != null) {
                        thirdCategory.removePreference(iridiumGoDownloadPref);
                    }
                    // The option is switched off in preferences as well as hidden. During onResume
                    // the listener is not registered yet, and it ignores this key anyway, so this
                    // commit does not start another update.
                    prefsEditor.putBoolean("iridium_go_download", false);
                    prefsEditor.commit();
                    return;
                }

                // Read after the change has been stored, so for an xgate or axcess_point key these
                // are the new checkbox states.
                boolean xGateChecked = prefs.getBoolean("xgate", false);
                boolean axcessPointChecked = prefs.getBoolean("axcess_point", false);
                boolean iridiumGoCheckBox = prefs.getBoolean("xgate", false);

                if (preference.equals("xgate")
                        && xGateChecked == false) {
                    EditTextPreference xgateEmailAddress = (EditTextPreference) findPreference("xgate_email_address");
                    if (xgateEmailAddress != null) {
                        thirdCategory.removePreference(xgateEmailAddress);
                    }

                }

                if (preference.equals("xgate")
                        && xGateChecked) {
                    thirdCategory.addPreference(xgateEmailPref);
                    // Ticking xgate unticks axcess point, so at most one of the two stays checked.
                    // setChecked stores the new value, which calls back into this method with the
                    // axcess_point key and removes that email field.
                    axcessPointPref.setChecked(false);
                }

                if (preference.equals("xgate_email_address")) {
                    // The title is the label followed by the stored address, or just the label
                    // when no address is stored.
                    xgateEmailPref.setTitle(getString(R.string.gribrequest_parameters_title_xgate_email_address) + prefs.getString("xgate_email_address", ""));
                }

                iridiumGoCheckBox = prefs.getBoolean("axcess_point", false);

                if (preference.equals("axcess_point")
                        && axcessPointChecked == false) {
                    EditTextPreference axcessPointEmailAddress = (EditTextPreference) findPreference("axcess_point_email_address");
                    if (axcessPointEmailAddress != null) {
                        thirdCategory.removePreference(axcessPointEmailAddress);
                    }
                }

                if (preference.equals("axcess_point")
                        && axcessPointChecked) {
                    thirdCategory.addPreference(axcessPointEmailPref);
                    // Same exclusivity in the other direction: ticking axcess point unticks xgate
                    // and, through the same callback, hides the xgate email field.
                    xgatePref.setChecked(false);
                }

                if (preference.equals("axcess_point_email_address")) {
                    axcessPointEmailPref.setTitle(getString(R.string.gribrequest_parameters_title_axcess_point_email_address) + prefs.getString("axcess_point_email_address", ""));
                }

                // Do not display Iridium Go Download
                CheckBoxPreference iridiumGoPref = (CheckBoxPreference) getPreferenceScreen()
                        .findPreference("iridium_go_download");
                // Looked up first so the option is removed only while it is shown. For every
                // non-null key in this branch the option is also switched off in preferences.
                if (iridiumGoPref != null) {
                    thirdCategory.removePreference(iridiumGoPref);
                }

                // Iridium Go download is switched off
                prefsEditor.putBoolean("iridium_go_download", false);
                prefsEditor.commit();

            }

        } catch (ArrayIndexOutOfBoundsException ex) {
            // Any exception, including an index error from the array lookups, ends the update at
            // the point where it happened and is only logged. Titles and visibility not yet
            // reached keep their previous state.
            Log.e(TAG, "" + ex.getMessage());
        } catch (Exception exc) {
            Log.e(TAG, "" + exc.getMessage());
        }
    }

    /**
     * Update the title for a given preference (prefix followed by the
     * selected entry, if any)
     */
    private void updatePreferenceTitle(ListPreference preference, String prefix,
                                       String current) {
        // findIndexOfValue gives -1 when the stored value is not among the entry values, and then
        // only the prefix is shown. For value "1" at index 0, the title becomes the prefix, a
        // space and the first entry's label.
        int index = preference.findIndexOfValue(current);
        if (index >= 0) {
            String period = preference.getEntries()[index].toString();
            preference.setTitle(prefix + " " + period);
        } else {
            preference.setTitle(prefix);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference hierarchy must be inflated before the findPreference calls below, and
        // setContentView supplies the request button that setupRequestButton looks up.
        addPreferencesFromResource(R.xml.sat_image_preferences);
        setContentView(R.layout.sat_image_request_layout);

        context = SailGribApp.getAppContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is kept for the whole activity and reused by the commits in
        // updatePreferences.
        prefsEditor = prefs.edit();

        setupRequestButton();

        satImageTypePref = (ListPreference) getPreferenceScreen().findPreference("sat_image_type");
        satImageSourcePref = (ListPreference) getPreferenceScreen().findPreference("sat_image_source");
        satImageZonePref = (ListPreference) getPreferenceScreen().findPreference("sat_image_zone");
        satImageDatasetPref = (ListPreference) getPreferenceScreen().findPreference("sat_image_dataset");
        fileNamePref = (EditTextPreference) getPreferenceScreen().findPreference("sat_image_file_name");
        requestMethodPref = (ListPreference) getPreferenceScreen().findPreference("sat_image_request_method_int");

        thirdCategory = (PreferenceGroup) findPreference("third_category");
        xgatePref = (CheckBoxPreference) getPreferenceScreen().findPreference("xgate");
        xgateEmailPref = (EditTextPreference) getPreferenceScreen().findPreference("xgate_email_address");
        axcessPointPref = (CheckBoxPreference) getPreferenceScreen().findPreference("axcess_point");
        axcessPointEmailPref = (EditTextPreference) getPreferenceScreen().findPreference("axcess_point_email_address");
        iridiumGoDownloadPref = (CheckBoxPreference) getPreferenceScreen().findPreference("iridium_go_download");

        // The type list is taken off the screen when present, but the field keeps the object, so
        // updatePreferences still fills its entries, selection and title.
        PreferenceGroup firstCategory = null;
        if (satImageTypePref != null) {
            firstCategory = (PreferenceGroup) findPreference("first_category");
            firstCategory.removePreference(satImageTypePref);
        }

    }

    /*
     * Options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * Options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every item, so no menu item is handled here.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered while paused so preference writes made elsewhere do not trigger updates;
        // onResume registers it again.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full rebuild before registering, so the writes made during this rebuild are not reported
        // back to the listener.
        updatePreferences(null);
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Only the four selection keys, the request-method key and the four delivery keys trigger
        // an update. Every other key, including iridium_go_download, is ignored.
        if (key.equals("sat_image_type")
                || key.equals("sat_image_zone") || key.equals("sat_image_source") || key.equals("sat_image_dataset") || key.equals("sat_image_request_method_int")
                ||
                key.equals("xgate") || key.equals("xgate_email_address") || key.equals("axcess_point") || key.equals("axcess_point_email_address")) {
            updatePreferences(key);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
