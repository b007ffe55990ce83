/*
 * Lets the user pick a race stored in the tracking database, make it the active race through
 * shared preferences, and choose which of its boats are displayed. onCreate fills the spinner with
 * race names from the database and restores the saved spinner position. It then wires the spinner,
 * the search box and the buttons. Spinner changes, search edits, the display buttons and onResume
 * all call updateUi, which reloads the selected race's boats that match the search text and
 * rebuilds the checkable list. The active race id and spinner position live under preference keys
 * that several listeners overwrite. Display flags are changed on RaceBoat objects and written back
 * through db.updateBoatDisplay.
 */
package com.valtarel.race_tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.ListActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;

import java.util.ArrayList;

public class EditRaceActivity extends ListActivity {

    private static final String TAG = "EditRaceActivity";
    /**
     * Database helper owned by this screen; every race and boat lookup below goes through it.
     */
    private DB_race_tracking db = new DB_race_tracking();
    protected Activity activity;
    private Spinner raceSpinner;
    /**
     * Raw list of race names from the database; it is copied into raceNameArray because the
     * spinner adapter is built from an array.
     */
    private ArrayList raceNames;
    private CharSequence[] raceNameArray;
    private ArrayAdapter spinnerAdapter;
    private String selectedRaceName;
    /**
     * Id of the race currently shown, refreshed by the spinner listener and by updateUi; the
     * activate and display buttons read it.
     */
    private int activeRaceId;
    /**
     * Default preferences are taken from the application context when the field is initialised,
     * before onCreate runs.
     */
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
    private ArrayList boatDisplayNames = new ArrayList<>();
    /**
     * Boats of the selected race that match the search text; it is replaced on every updateUi, so
     * its indexes match the list rows.
     */
    private ArrayList raceBoats = new ArrayList<>();
    private String searchText = "";
    private EditText searchEditText;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_race_edit_race);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        updateTitle();

        activity = this;

        Button button;
        View buttonCancel;

        raceSpinner = findViewById(R.id.spinnerRace);
        raceNames = db.getRaceNames();
        raceNameArray = new String[raceNames.size()];
        // toArray fills the presized String array, so the cast to CharSequence[] holds at runtime.
        raceNameArray = (CharSequence[]) raceNames.toArray(raceNameArray);
        spinnerAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_route, raceNameArray);
        raceSpinner.setAdapter(spinnerAdapter);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        int pos = prefs.getInt("track_race_selected_race_position", 0);

        // Clamps a stale saved position to the last race, e.g. a saved 5 with three races gives 2.
        pos = (Math.min((raceNameArray.length - 1), pos));

        raceSpinner.setSelection(pos);

        // A stored id of -1 means no race is active, which is also the state left after a delete.
        if (prefs.getInt("track_race_active_race_id", -1) == -1) {
            // No active race yet: activate the selected one
            if (raceSpinner.getSelectedItem() != null) {
                SharedPreferences.Editor editor = prefs.edit();
                this.selectedRaceName = raceSpinner.getSelectedItem().toString();
                this.activeRaceId = db.getRaceId(this.selectedRaceName);
                editor.putInt("track_race_active_race_id", this.activeRaceId);
                editor.commit();
                Log.i(TAG, "Race: " + this.selectedRaceName + " with Id " + this.activeRaceId + " activated");
            }
        }
        // Each selection saves its spinner position, makes that race active and reloads the boat
        // list; a missing selected item is only logged.
        raceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("track_race_selected_race_position", raceSpinner.getSelectedItemPosition());
                    selectedRaceName = raceSpinner.getSelectedItem().toString();
                    activeRaceId = db.getRaceId(selectedRaceName);
                    editor.putInt("track_race_active_race_id", activeRaceId);
                    editor.commit();
                    Log.i(TAG, "Race: " + selectedRaceName + " with Id " + activeRaceId + " selected and activated");
                    updateUi();
                } catch (NullPointerException e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        searchEditText = findViewById(R.id.searchEditText);
        // Every change to the search text reloads the filtered boat list from the database.
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                updateUi();
            }
        });

        updateUi();

        button = findViewById(R.id.buttonEditRaceDetails);
        Button buttonActivate = findViewById(R.id.buttonActivate);
        Button buttonDelete = findViewById(R.id.buttonDelete);
        buttonCancel = findViewById(R.id.buttonCancel);
        Button buttonDisplayAll = findViewById(R.id.buttonDisplayAll);
        Button buttonDisplayNone = findViewById(R.id.buttonDisplayNone);
        Button buttonResetFilter = findViewById(R.id.buttonResetFilter);

        // Without a stored racecourse the details button gets an alternate label; updateUi repeats
        // this check on each refresh.
        if (prefs.getString("active_race_racecourse", "").length() == 0) {
            button.setText(getString(R.string.track_race_button_edit_race_details1));
        }

        // The details screen is opened only when the name still maps to a race id other than -1.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (raceSpinner.getSelectedItem() != null) {
                    String raceName = raceSpinner.getSelectedItem().toString();
                    int raceId = db.getRaceId(raceName);
                    if (raceId != -1) {
                        Intent i = new Intent(EditRaceActivity.this, EditRaceDetailsActivity.class);
                        i.putExtra("RACE_ID", raceId);
                        startActivity(i);
                    }
                }
            }
        });

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (raceSpinner.getSelectedItem() != null) {
                    // The confirmation message gets the selected race name in place of its $1
                    // placeholder.
                    new AlertDialog.Builder(EditRaceActivity.this).setTitle(getString(R.string.track_race_dialog_title_confirm_delete))
                            .setMessage(getString(R.string.track_race_dialog_message_confirm_delete).replace("$1", raceSpinner.getSelectedItem().toString()))
                            .setIcon(android.R.drawable.ic_dialog_alert)

                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The race name is read again when the user confirms, so the
                                    // race deleted is the one selected at that moment.
                                    String raceName = raceSpinner.getSelectedItem().toString();
                                    int raceId = db.getRaceId(raceName);
                                    db.deleteRace(raceId);
                                    Log.d(TAG, "Deleted race " + raceName + " (id: " + raceId + " )");
                                    Toast.makeText(EditRaceActivity.this, getString(R.string.track_race_toast_message_race_deleted).replace("$1", raceName), Toast.LENGTH_SHORT).show();
                                    // Clearing the active id to -1 and the reference boat lets
                                    // onCreate activate the selected race the next time this
                                    // screen opens.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("track_race_active_race_id", -1);
                                    editor.commit();

                                    editor.putString("active_race_reference_boat", "");
                                    editor.commit();
                                    finish();

                                }


                            }).setNegativeButton(android.R.string.no, null).show();
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns RESULT_CANCELED to the caller without changing preferences.
                Intent i = new Intent();
                setResult(RESULT_CANCELED, i);
                EditRaceActivity.this.finish();
            }
        });

        buttonActivate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no racecourse stored, the details screen is started first; this activity
                // still finishes below, leaving that screen on top.
                if (prefs.getString("active_race_racecourse", "").length() == 0) {
                    if (raceSpinner.getSelectedItem() != null) {
                        String raceName = raceSpinner.getSelectedItem().toString();
                        int raceId = db.getRaceId(raceName);
                        if (raceId != -1) {
                            Intent i = new Intent(EditRaceActivity.this, EditRaceDetailsActivity.class);
                            i.putExtra("RACE_ID", raceId);
                            startActivity(i);
                        }
                    }
                }

                // We want to activate the race
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the id of the race last loaded, so the active race matches what the user
                // saw here.
                editor.putInt("track_race_active_race_id", (activeRaceId));

                editor.commit();

                EditRaceActivity.this.finish();

            }
        });

        buttonDisplayAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only boats that match the current search text are changed, and each one is saved
                // to the database straight away.
                for (int i = 0; i < raceBoats.size(); i++) {
                    ((RaceBoat) raceBoats.get(i)).setDisplay(true);
                    db.updateBoatDisplay(activeRaceId, (RaceBoat) raceBoats.get(i));
                }
                updateUi();
            }
        });

        buttonDisplayNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as display all but clears the flag; boats hidden by the search filter keep
                // their stored value.
                for (int i = 0; i < raceBoats.size(); i++) {
                    ((RaceBoat) raceBoats.get(i)).setDisplay(false);
                    db.updateBoatDisplay(activeRaceId, (RaceBoat) raceBoats.get(i));
                }
                updateUi();
            }
        });

        buttonResetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires onTextChanged, which reloads the unfiltered list.
                searchEditText.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list and button label after returning from another screen such as the
        // details editor.
        updateUi();
    }


    private void updateTitle() {
        // The free or paid flag is kept as a string preference and parsed; a non-numeric value
        // would throw NumberFormatException.
        int free_paid = Integer.parseInt(prefs.getString("sailgrib_free_paid", "0"));
        boolean isPremium = prefs.getBoolean("isPremium", false);
        setTitle(this.getString(R.string.app_name));
        // The premium title is used only when the flag is 0 and the premium preference is true.
        if (free_paid == 0 && isPremium)
            setTitle(getString(R.string.premium_app_name));
        return;
    }

    public void updateUi() {

        // The search box must already be bound, so this method can only run after onCreate has set
        // searchEditText.
        searchText = searchEditText.getText().toString();

        Button button = findViewById(R.id.buttonEditRaceDetails);

        if (prefs.getString("active_race_racecourse", "").length() == 0) {
            button.setText(getString(R.string.track_race_button_edit_race_details1));
        } else
            button.setText(getString(R.string.track_race_button_edit_race_details));

        // With no races in the spinner the user gets a toast and the boat list is left as it was.
        if (raceSpinner.getAdapter().getCount() == 0) {
            Toast.makeText(EditRaceActivity.this, getString(R.string.track_race_message_no_race_loaded), Toast.LENGTH_SHORT).show();
            return;
        }


        try {
            selectedRaceName = raceSpinner.getSelectedItem().toString();
        } catch (NullPointerException e) {
            Log.e(TAG, "" + e.getMessage());
            Toast.makeText(EditRaceActivity.this, getString(R.string.track_race_message_no_race_loaded), Toast.LENGTH_SHORT).show();
            return;
        }

        // Guards against a selected position beyond the adapter's count before the boats are
        // loaded.
        if (raceSpinner.getSelectedItemPosition() < raceSpinner.getAdapter().getCount()) {
            this.selectedRaceName = raceSpinner.getSelectedItem().toString();
            this.activeRaceId = db.getRaceId(this.selectedRaceName);
            // Loads only the boats of this race whose data matches the search text; an empty text
            // is passed as is.
            this.raceBoats = db.getBoatsLike(this.activeRaceId, searchText);

            boatDisplayNames = new ArrayList<String>();
            for (RaceBoat raceBoat : (ArrayList<RaceBoat>) raceBoats) {
                // Labels combine the in-race id and the name, e.g. boat 12 named Aria gives "12 -
                // Aria"; the list adapter is given raceBoats, not these labels.
                String boat_id_name = raceBoat.getBoat_id_in_race() + " - " + raceBoat.getName();
                boatDisplayNames.add(boat_id_name);
            }

            // Get this racename
            String raceName = raceSpinner.getSelectedItem().toString();
            // Get the id of this race
            int raceId = db.getRaceId(raceName);

            BoatListAdapter boatListAdapter = new BoatListAdapter(this, activity, R.layout.track_race_raceboatitem, raceBoats, raceId);
            ListView listView = getListView();
            listView.setAdapter(boatListAdapter);
            // Multiple choice lets each row show a check that mirrors the boat's display flag.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // Restore current check values
            for (int i = 0; i < raceBoats.size(); i++) {
                // Row i maps to raceBoats index i, so checks are restored after the adapter is
                // replaced.
                listView.setItemChecked(i, ((RaceBoat) raceBoats.get(i)).isDisplay());
            }

        } else {
            Toast.makeText(EditRaceActivity.this, getString(R.string.track_race_message_no_race_loaded), Toast.LENGTH_SHORT).show();
            return;
        }

    }

}
