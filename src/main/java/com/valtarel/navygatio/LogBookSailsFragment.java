/*
 * Lets the user choose the active sails (main on or off, reef, jib, spinnaker) and, on Set, logs
 * them as a one-line time-series message in a gzip-compressed .gts file plus a DB_navygatio row.
 * Each control writes its choice to shared preferences at once, and the Set handler reads the sail
 * state back from those preferences rather than from the widgets. This makes preferences the state
 * shared between the listeners and the save. initSpinners loads stored choices into the controls
 * and must run after onCreateView assigns preferences and the view fields. Every exit path ends in
 * showLogBookFragment.
 */
package com.valtarel.navygatio;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.mFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * fragment used to set the active sails and record them in the logbook
 */
public class LogBookSailsFragment extends Fragment implements SimpleTextRecyclerViewAdapter.ItemClickListener {


    private static final String TAG = LogBookSailsFragment.class.getSimpleName();

    private SharedPreferences preferences;
    /**
     * One editor reused by every listener; each change is committed immediately.
     */
    private SharedPreferences.Editor editor;

    private Switch mainSailSwitch;

    private Spinner reefSpinner;
    /**
     * Each adapter shows a display array whose positions line up one to one with a matching
     * _values array; the stored preference is the value, not the displayed text.
     */
    private ArrayAdapter reefAdapter;

    private Spinner jibSpinner;
    private ArrayAdapter jibAdapter;

    private Spinner spinnakerSpinner;
    private ArrayAdapter spinnakerAdapter;


    private LinearLayout buttonLayout;

    /**
     * Position from the arguments, only passed back to LogBookFragment; the record uses the
     * preference position.
     */
    private double latitude, longitude;



    /**
     * One-second resolution, so two saves in the same UTC second share a file name.
     */
    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd_HHmmss");
    DB_navygatio database;


    /**
     * Preferences are only assigned in onCreateView, so nothing here may read them.
     */
    public LogBookSailsFragment() {

    }

    /**
     * display logbook fragment
     */
    private void showLogBookFragment() {

        // hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // getView must be non-null, so this runs only while the form's view exists; every caller
        // is a click handler on that view.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // The first transaction removes whatever sits in the child container. The second adds a
        // new LogBookFragment under tag HELLO to the parent container, with the position as
        // arguments.
        FragmentManager fm = getFragmentManager();
        // remove current LogBook Sails fragment (this) from child container
        Fragment f = fm.findFragmentById(R.id.logbook_child_fragment_container);
        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(f).commit();

        // add the logbook fragment to parent container
        final FragmentTransaction transaction2 = fm.beginTransaction();
        Fragment newf = new LogBookFragment();
        Bundle extras = new Bundle();
        extras.putDouble("currentLatitude", latitude);
        extras.putDouble("currentLongitude", longitude);

        newf.setArguments(extras);

        transaction2.add(R.id.logbook_fragment_container, newf, "HELLO");
        transaction2.commit();

    }

    /**
     * initialise spinner & data
     */
    private void initSpinners() {
        // init main Sail Switch
        mainSailSwitch.setChecked(preferences.getBoolean("activeMainSailOn", true));

        // init reef sail spinner
        reefAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.logbook_sails_reef_array, R.layout.msimple_spinner_item_logbook);
        reefAdapter.setDropDownViewResource(R.layout.msimple_spinner_item_logbook);
        reefSpinner.setAdapter(reefAdapter);
        String[] availableReefSails = this.getResources().getStringArray(R.array.logbook_sails_reef_array_values);
        // Maps the stored value (default none) back to its position in the values array; e.g. for
        // values {none, r1, r2} with r1 stored, position 1 is selected. indexOf returns -1 when
        // the stored value is absent.
        int reefSailIndexSelected = Arrays.asList(availableReefSails).indexOf(preferences.getString("activeReefSail", "none"));
        reefSpinner.setSelection(reefSailIndexSelected);


        // init jib sail spinner
        jibAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.logbook_sails_jib_array, R.layout.msimple_spinner_item_logbook);
        jibAdapter.setDropDownViewResource(R.layout.msimple_spinner_item_logbook);
        jibSpinner.setAdapter(jibAdapter);
        String[] availableJibSails = this.getResources().getStringArray(R.array.logbook_sails_jib_array_values);
        // Jib defaults to j1, so before any choice is saved the spinner starts on whichever
        // position holds j1 in the values array.
        int jibSailIndexSelected = Arrays.asList(availableJibSails).indexOf(preferences.getString("activeJibSail", "j1"));
        jibSpinner.setSelection(jibSailIndexSelected);


        // init spinnaker sail spinner
        spinnakerAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.logbook_sails_spinnaker_array,R.layout.msimple_spinner_item_logbook);
        spinnakerAdapter.setDropDownViewResource(R.layout.msimple_spinner_item_logbook);
        spinnakerSpinner.setAdapter(spinnakerAdapter);
        String[] availableSpinnakerSails = this.getResources().getStringArray(R.array.logbook_sails_spinnaker_array_values);
        int spinnakerSailIndexSelected = Arrays.asList(availableSpinnakerSails).indexOf(preferences.getString("activeSpinnakerSail", "none"));
        // Spinnaker defaults to none, like the reef.
        spinnakerSpinner.setSelection(spinnakerSailIndexSelected);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle extras =  getArguments();

        // Arguments must carry currentLatitude and currentLongitude; getDouble yields 0.0 for an
        // absent key.
        latitude = extras.getDouble("currentLatitude");
        longitude = extras.getDouble("currentLongitude");

        View view = inflater.inflate(R.layout.logbook_sails_fragment, null);

        // Must precede initSpinners and every listener, since all of them read or write through
        // preferences and editor.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = preferences.edit();

        // get view elements
        mainSailSwitch = (Switch) view.findViewById(R.id.logbook_sails_fragment_switch_main);
        reefSpinner = (Spinner) view.findViewById(R.id.logbook_sails_fragment_sp_reef);
        jibSpinner = (Spinner) view.findViewById(R.id.logbook_sails_fragment_sp_jib);
        spinnakerSpinner = (Spinner) view.findViewById(R.id.logbook_sails_fragment_sp_spinnaker);

        buttonLayout = (LinearLayout) view.findViewById(R.id.logbook_sails_fragment_ll_set_cancel_buttons);

        // INIT SPINNERS
        initSpinners();


        // Persists under activeMainSailOn, the key that initSpinners and the Set handler both
        // read.
        mainSailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                //save new switch state
                editor.putBoolean("activeMainSailOn",b);
                editor.commit();
                Log.d(TAG, "activeMainSailOn set to: " + b);
            }
        });

        reefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // get selected value
                String[] availableReefSails = getResources().getStringArray(R.array.logbook_sails_reef_array_values);
                // Position i indexes the values array rather than the display array, so both
                // resource arrays need the same length and order; a shorter values array would
                // throw ArrayIndexOutOfBoundsException here.
                String selectedReefSail = availableReefSails[i];

                // save new reef sail value
                editor.putString("activeReefSail",selectedReefSail);
                editor.commit();
                Log.d(TAG, "activeReefSail set to: " + selectedReefSail);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        jibSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // get selected value
                String[] availableJibSails = getResources().getStringArray(R.array.logbook_sails_jib_array_values);
                // Same position-to-value mapping as the reef spinner, stored under activeJibSail.
                String selectedJibSail = availableJibSails[i];

                // save new jib sail value
                editor.putString("activeJibSail",selectedJibSail);
                editor.commit();
                Log.d(TAG, "activeJibSail set to: " + selectedJibSail);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        spinnakerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // get selected value
                String[] availableSpinnakerSails = getResources().getStringArray(R.array.logbook_sails_spinnaker_array_values);
                // Same mapping again, stored under activeSpinnakerSail.
                String selectedSpinnakerSail = availableSpinnakerSails[i];

                // save new spinnaker sail
                editor.putString("activeSpinnakerSail",selectedSpinnakerSail);
                editor.commit();
                Log.d(TAG, "activeSpinnakerSail set to: " + selectedSpinnakerSail);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });


        Button addSailStatus = (Button) view.findViewById(R.id.logbook_sails_fragment_btn_set);
        addSailStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // get boat position from preferences
                float lat = preferences.getFloat("mLatitude", 0);
                float lon = preferences.getFloat("mLongitude", 0);

                // A zero in either coordinate counts as no fix; nothing is recorded and the form
                // closes.
                if ((lat != 0.0f) && (lon != 0.0f)) {

                    // get boat id & Navigatio event id from preferences
                    String mySelectedBoat = preferences.getString("navygatioSelectedBoatUid", "");
                    String myEventId = preferences.getString("navygatioEventId", "");
                    String myUuid = LogBookUtil.createLogBookUUID();

                    // get active sails from preferences
                    boolean main = preferences.getBoolean("activeMainSailOn",true);
                    String reef = preferences.getString("activeReefSail","none");
                    String jib = preferences.getString("activeJibSail","j1");
                    String spinnaker = preferences.getString("activeSpinnakerSail","none");

                    // formate data for GTS sail message
                    GTSSailRecord mRecord;
                    // Both flags are passed as true here, so the message carries
                    // is_valid=true,is_public=true.
                    mRecord = new GTSSailRecord(System.currentTimeMillis(), lat, lon, mySelectedBoat, myEventId, myUuid, true, true, main, reef, jib, spinnaker);
                    // Milliseconds times 1000 gives microseconds, e.g. 1234 ms becomes 1234000,
                    // used in the message and the database.
                    long myLong = mRecord.getTimeMilli() * 1000;
                    String createdAt = String.valueOf(myLong);

                    // Locale.US keeps a dot as decimal separator, e.g. 1234000/47.12345:-3.50000/
                    // followed by a space.
                    String myPos = createdAt + "/" + String.format(Locale.US, "%.5f", mRecord.getmLatitude()) + ":"
                            + String.format(Locale.US, "%.5f", mRecord.getmLongitude()) + "/" + " ";
                    String attribute1 = "boat.sail{boat_id=" + mySelectedBoat + ",event_id=" + myEventId + ",uuid=" + mRecord.getUuid() + "}{is_valid=" + mRecord.getIs_valid().toString() + ",is_public=" + mRecord.getIs_public().toString() + "}" + " ";


                    // Space-separated sail state, e.g. main on, reef none, jib j1, spinnaker none
                    // gives true none j1 none. Unlike the racing comment, it is not URL-encoded.
                    String attribute2 = String.valueOf(mRecord.getMain()) + " " + mRecord.getReef() + " " + mRecord.getJib() + " " + mRecord.getSpinnaker();


                    // Example line: 1234000/47.12345:-3.50000/
                    // boat.sail{boat_id=B,event_id=E,uuid=U}{is_valid=true,is_public=true} "true
                    // none j1 none".
                    String gtsMessage = myPos + attribute1 + "\"" + attribute2 + "\"";

                    Log.d(TAG, " Navygatio - logged Sail record: " + gtsMessage);

                    // Boat uid and event id must both be non-empty, or the user is told and
                    // nothing is written.
                    if ((myEventId.length() != 0) && (mySelectedBoat.length() != 0)) {

                        // Write Event to gts file and update database
                        String gtsFileName = "navygatio_sail_" + formatter.withLocale(Locale.US).withZoneUTC().print(new DateTime());
                        // Name carries the current UTC time, giving
                        // navygatio_sail_<yyyyMMdd_HHmmss>.gts in the sailgrib/navygatio/logbook
                        // folder.
                        File file = new File(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + gtsFileName + ".gts");
                        boolean writeFailed = false;
                        try {
                            // When the file already exists, writing and compression are skipped
                            // and writeFailed stays false, so the row is still inserted.
                            if (!file.exists()) {
                                file.createNewFile();
                                // Append mode on a freshly created file, so it holds only this
                                // message; finally closes the stream even if write throws.
                                FileOutputStream fos = new FileOutputStream(file, true);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);
                                try {
                                    bos.write(gtsMessage.getBytes());
                                    bos.flush();
                                } finally {
                                    bos.close();
                                }
                                // The uncompressed .gts is deleted only when compression reports
                                // success.
                                if (mFileUtils.compressGzipFile(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + file.getName())) {
                                    file.delete();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, " " + e.getMessage());
                            writeFailed = true;
                        } catch (Exception e) {
                            // Write failures are logged, and the database insert is skipped.
                            Log.e(TAG, "" + e.getMessage());
                            writeFailed = true;
                        }
                        // The row stores attribute2 without its surrounding quotes as the comment,
                        // 0 in the fourth slot, and the .gts path.
                        database = new DB_navygatio();
                        if (!writeFailed) database.insert(myLong, mRecord.getmLatitude(), mRecord.getmLongitude(), 0, "boat.sail", mySelectedBoat, myEventId, mRecord.getUuid(), mRecord.getIs_valid() ? 1 : 0, mRecord.getIs_public() ? 1 : 0, attribute2, file.getAbsolutePath());

                        showLogBookFragment();
                    } else {

                        // display error message
                        Log.d(TAG, " Navygatio - logbook observation not recorded - no valid event_id or boat_id");
                        // Rejection still closes the form through showLogBookFragment, after the
                        // toast.
                        Toast.makeText(getActivity(), getString(R.string.logbook_no_valid_boat_or_event_id), Toast.LENGTH_SHORT).show();

                        showLogBookFragment();
                    }
                } else {
                    // display error message
                    Log.d(TAG, " Navygatio - logbook sails event not recorded - no valid position");

                    showLogBookFragment();
                }
            }
        });

        Button cancelSailStatus = (Button) view.findViewById(R.id.logbook_sails_fragment_btn_cancel);
        cancelSailStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLogBookFragment();
            }
        });

        ImageView clickClose = (ImageView) view.findViewById(R.id.logbook_sails_fragment_close);
        clickClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showLogBookFragment();

            }
        });

        return view;
    }


    /**
     * Required by SimpleTextRecyclerViewAdapter.ItemClickListener; item clicks do nothing in this
     * form.
     */
    @Override
    public void onItemClick(View view, int position) {

    }
}
