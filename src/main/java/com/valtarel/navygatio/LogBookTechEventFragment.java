/*
 * Lets the user pick a technical event category and type or dictate a comment, then records a
 * "boat.tech.event" entry at the boat's stored position. onCreateView wires the category spinner,
 * whose choice is saved to shared preferences, plus the microphone, set, cancel and close
 * controls. The set button builds a GTS line with the category and comment URL-encoded, writes it
 * to a .gts file, gzips it and inserts a row into DB_navygatio. startSpeechRecognition and
 * onActivityResult share request code 666 to put recognized speech into the comment field. Every
 * button path ends in showLogBookFragment, which replaces this screen with a LogBookFragment
 * carrying the same coordinates.
 */
package com.valtarel.navygatio;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.mFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LogBookTechEventFragment extends Fragment {


    private static final String TAG =  LogBookTechEventFragment.class.getSimpleName();

    /**
     * Read again when the record is saved, and its position is stored so the next opening starts
     * on the same category.
     */
    private Spinner categorySpinner;
    private EditText commentEditText;

    private double latitude;
    private double longitude;

    private Context context;
    private SharedPreferences preferences;
    /**
     * Created once in onCreateView and reused by the spinner listener for every selection.
     */
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Holds the category labels from logbook_tech_event_category_array for the spinner.
     */
    private ArrayAdapter categoryAdapter;

    /**
     * Formats the UTC stamp in the file name to the second; unlike the status file name, no uuid
     * is appended here.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyyMMdd_HHmmss");

    private DB_navygatio database;

    /**
     * Uses two separate transactions: the first removes the fragment found in the child container,
     * the second adds a new LogBookFragment to the outer container under the tag "HELLO".
     */
    private void showLogBookFragment(){

        FragmentManager fm = getFragmentManager();

        //Remove first child fragment container
        fm.beginTransaction().remove(fm.findFragmentById(R.id.logbook_child_fragment_container)).commit();

        FragmentTransaction transaction = fm.beginTransaction();

        // Add a new LogBookFragment to the container
        Fragment logBookFragment = new LogBookFragment();
        Bundle arguments= new Bundle();
        arguments.putDouble("currentLatitude", latitude);
        arguments.putDouble("currentLongitude", longitude);
        logBookFragment.setArguments(arguments);
        transaction.add(R.id.logbook_fragment_container, logBookFragment, "HELLO");

        // Commit the transaction
        transaction.commit();

    }

    /**
     * Only the context is set here; the preferences are fetched in onCreateView, once an activity
     * is available.
     */
    public LogBookTechEventFragment() {
        context = SailGribApp.getAppContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getActivity() is non-null only while attached, which holds during onCreateView.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = preferences.edit();

        // getArguments() must be non-null; a missing key reads as 0.0.
        latitude = getArguments().getDouble("currentLatitude");
        longitude = getArguments().getDouble("currentLongitude");

        // Both the spinner and the comment field are looked up here and kept in fields so the
        // listeners can read them later.
        View rootView = inflater.inflate(R.layout.logbook_tech_event_fragment, null);

        categorySpinner = (Spinner) rootView.findViewById(R.id.logbook_tech_event_fragment_sp_category);
        commentEditText = (EditText) rootView.findViewById(R.id.logbook_comment_fragment_et_comment);


        // Setup Category spinner
        categoryAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.logbook_tech_event_category_array, R.layout.msimple_spinner_item_logbook);
        categoryAdapter.setDropDownViewResource(R.layout.msimple_spinner_item_logbook);
        categorySpinner.setAdapter(categoryAdapter);
        // The saved index is kept as a string and parsed back; the default "0" selects the first
        // category, and a non-numeric stored value would throw NumberFormatException.
        categorySpinner.setSelection(Integer.parseInt(preferences.getString("logbook_tech_event_category", "0")));
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores both the index, used to restore the selection, and the lower-cased label.
                preferencesEditor.putString("logbook_tech_event_category", Integer.toString(categorySpinner.getSelectedItemPosition()));
                preferencesEditor.putString("logbook_tech_event_category_string", categorySpinner.getSelectedItem().toString().toLowerCase());
                // commit() writes synchronously, so the choice is saved before the listener
                // returns.
                preferencesEditor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ImageView ivMicrophone = (ImageView) rootView.findViewById(R.id.logbook_comment_fragment_microphone);
        // Dictated text replaces the comment field through onActivityResult.
        ivMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeechRecognition();

            }
        });

        Button setButton = (Button) rootView.findViewById(R.id.logbook_comment_fragment_btn_set);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The toast is shown before the position and id checks, so it appears even when
                // nothing ends up recorded.
                Toast.makeText(getActivity(), "Comment was saved: " + commentEditText.getText(), Toast.LENGTH_SHORT).show();

                //Get current boat position
                float mLatitude = preferences.getFloat("mLatitude", 0);
                float mLongitude = preferences.getFloat("mLongitude", 0);
                // Same rule as elsewhere in the logbook: a zero coordinate counts as no fix.
                if(mLatitude != 0 && mLongitude != 0){ // there is a valid position
                    String boat_id = preferences.getString("navygatioSelectedBoatUid", "");
                    String event_id = preferences.getString("navygatioEventId", "");
                    String uuid = LogBookUtil.createLogBookUUID();
                    // The category is the lower-cased spinner label and the comment is the raw
                    // field text; the record is marked valid and not public.
                    GTSTechEventRecord gts = new GTSTechEventRecord(System.currentTimeMillis(), mLatitude, mLongitude, boat_id, event_id, uuid, true, false, categorySpinner.getSelectedItem().toString().toLowerCase(), String.valueOf(commentEditText.getText()));
                    // Converts milliseconds to microseconds, e.g. 1500 ms becomes 1500000.
                    long time = gts.getTimeMilli() * 1000;



                    // Same layout as the status line, but under boat.tech.event and with an
                    // encoded category and comment as the quoted value.
                    String GTS = "";
                    GTS = String.valueOf(time); //microseconds

                    GTS += "/";

                    GTS += String.format(Locale.US, "%.5f", gts.getmLatitude());
                    GTS += ":";
                    GTS += String.format(Locale.US, "%.5f", gts.getmLongitude());

                    GTS += "/";
                    GTS += " ";

                    GTS += "boat.tech.event";

                    GTS += "{";

                    // Boat id
                    GTS += "boat_id=";
                    GTS += boat_id;

                    GTS += ",";

                    //Event id
                    GTS += "event_id=";
                    GTS += event_id;

                    GTS += ",";

                    //UUID
                    GTS += "uuid=";
                    GTS += gts.getUuid();

                    GTS += "}";

                    GTS += "{";

                    // Is tech event valid
                    GTS += "is_valid=";
                    GTS += gts.getIs_valid().toString();

                    GTS += ",";

                    // Is tech event public
                    GTS += "is_public=";
                    GTS += gts.getIs_public().toString();

                    GTS += "}";

                    GTS += " ";

                    GTS += "\"";

                    String GTS_Category ="";
                    String GTS_Comment = "";

                    // Category
                    try {
                        // URLEncoder turns spaces into '+' while a literal plus becomes %2B, so
                        // the replace only changes spaces: "engine room" becomes "engine%20room";
                        // if encoding fails the field stays empty.
                        GTS_Category = URLEncoder.encode(gts.getCategory(), "utf-8").replace("+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, " "+e.getMessage());
                    }

                    // Comment
                    try {
                        // Encoding also keeps quotes and spaces typed in the comment from breaking
                        // the quoted value.
                        GTS_Comment = URLEncoder.encode(gts.getComment(), "utf-8").replace("+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, " "+e.getMessage());
                    }

                    // Because inner spaces are encoded, the single raw space is the only split
                    // between category and comment, e.g. "engine%20room oil%20leak".
                    String GTSDetail = GTS_Category + " " + GTS_Comment;

                    GTS += GTSDetail;

                    GTS += "\"";


                    Log.d(TAG, " Navygatio - logbook Tech Event GTS: " +GTS);

                    // A record needs both a boat id and an event id; otherwise only a toast is
                    // shown.
                    if(event_id.length() != 0 && boat_id.length() != 0) { // there is a valid id for boat_id and event_id

                        //Write to file and database

                        String fileName = "navygatio_tech_event_" + dateTimeFormatter.withLocale(Locale.US).withZoneUTC().print(new DateTime()); //Name includes the date/time and is not compressed
                        // The name is navygatio_tech_event_ plus the UTC stamp, so two saves in
                        // the same second map to the same .gts name.
                        File GTSFile = new File(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + fileName + ".gts");
                        // Starts true and is cleared by any exception, so the database row depends
                        // only on the absence of errors.
                        boolean fileWritten = true;

                        try {
                            // When the file already exists nothing is written and fileWritten
                            // stays true, so the row is still inserted.
                            if (!GTSFile.exists()) {
                                GTSFile.createNewFile();
                                FileOutputStream fos = new FileOutputStream(GTSFile, true);
                                // The file was just created empty, so append mode writes from its
                                // start; getBytes uses the platform default charset.
                                BufferedOutputStream bos = new BufferedOutputStream(fos);
                                try {
                                    bos.write(GTS.getBytes());
                                    bos.flush();
                                } finally {
                                    bos.close();
                                }
                                // Only a successful compression deletes the plain file; otherwise
                                // the uncompressed .gts is left in place.
                                if (mFileUtils.compressGzipFile(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + GTSFile.getName())) {
                                    // file compressed correctly
                                    // Delete file after compressing
                                    GTSFile.delete();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            // Handled the same way as the general catch below.
                            fileWritten = false;
                            Log.e(TAG, "" + e.getMessage());
                        } catch (Exception e) {
                            fileWritten = false;
                            Log.e(TAG, "" + e.getMessage());
                        }


                        // Insert in database

                        database = new DB_navygatio();
                        if (fileWritten) {
                            // Unlike the file, the database gets the unencoded category and
                            // comment joined by a space; flags are stored as 1 or 0.
                            database.insert(time, gts.getmLatitude(), gts.getmLongitude(), (float) 0, "boat.tech.event", boat_id, event_id, gts.getUuid(), (gts.getIs_valid()) ? 1 : 0, (gts.getIs_public()) ? 1 : 0, gts.getCategory() + " " + gts.getComment(), GTSFile.getAbsolutePath());
                        }

                        //Hide the keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden only on this successful path, before the view is
                        // swapped out.
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                        //Return to last fragment
                        showLogBookFragment();

                    }else{ // no valid boat_id or event_id
                        // The position was valid but an id was missing.
                        Log.d(TAG, " Navygatio - logbook tech event not recorded - no valid event_id or boat_id");

                        // Display toast
                        Toast.makeText(getActivity(), getString(R.string.logbook_no_valid_boat_or_event_id), Toast.LENGTH_SHORT).show();

                        //Return to last fragment
                        showLogBookFragment();

                    }


                }else{ //invalid position
                    // Unlike the status fragment, an invalid position here only logs and shows no
                    // toast of its own.
                    Log.d(TAG, " Navygatio - logbook tech event not recorded - no valid position");

                    //Return to last fragment
                    showLogBookFragment();
                }



            }

        });

        // Cancel and close both leave without saving the comment.
        Button cancelButton = (Button) rootView.findViewById(R.id.logbook_comment_fragment_btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogBookFragment();
            }

        });

        ImageView ivClose = (ImageView) rootView.findViewById(R.id.logbook_comment_fragment_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogBookFragment();
            }
        });


        return rootView;
    }


    /**
     * Asks the system recognizer for free-form speech in the device's default language.
     */
    private void startSpeechRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak something...");
        try {
            // The request code must match the one checked in onActivityResult; when no recognizer
            // is installed the catch shows a toast instead.
            startActivityForResult(intent, 666);
        } catch (ActivityNotFoundException e) {

            // Display toast
            Toast.makeText(getActivity(), getString(R.string.logbook_comment_fragment_no_speech_to_text), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 666) {
            // Only a successful result with data is used, and its first candidate replaces
            // whatever text the field held.
            if (resultCode == Activity.RESULT_OK && null != data) {
                ArrayList<String> recSpeech = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String speechBuffer = recSpeech.get(0);
                commentEditText.setText(speechBuffer);
            }
        }
    }
}
