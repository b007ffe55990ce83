/*
 * Lets the user pick a technical-failure category, type or dictate a comment, and save it as a
 * logbook event. On save, it takes the position and boat and event ids from shared preferences and
 * builds a GTS text line from them. When both ids are present, the line is written to a
 * timestamped file, that file is gzip-compressed and the event is inserted into the database.
 * Every exit path, whether saved, rejected or cancelled, returns to the logbook fragment through
 * showLogBookFragment.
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

public class LogBookTechFailureFragment extends Fragment
{
    /**
     * Default shared preferences, loaded in onCreateView; they hold the stored spinner choice, the
     * saved position and the boat and event ids read on save.
     */
    private SharedPreferences preferences ;
    /**
     * Single editor created in onCreateView and reused by the spinner listener for each selection
     * change.
     */
    private SharedPreferences.Editor preferencesEditor ;

    private static final String TAG = "LogBookTechFailureFragment" ;
    private static String getLogTag() {
        return TAG ;
    }

    /**
     * Position taken from the fragment arguments; it is only handed back to the new
     * LogBookFragment, while the saved record uses the coordinates stored in preferences.
     */
    private double latitude, longitude ;

    private EditText commentEditText ;
    private Spinner categorySpinner ;
    private ArrayAdapter categoryAdapter ;

    /**
     * Gives the file-name suffix as year, month, day, an underscore, then hour, minute, second, so
     * names are unique only to the second.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyyMMdd_HHmmss") ;

    private Context context = SailGribApp.getAppContext() ;
    private DB_navygatio database ;

    /**
     * Returns to the logbook fragment
     */
    private void showLogBookFragment() {
        // Replace current fragment
        FragmentManager fragmentManager = getFragmentManager();
        // The fragment in the child container is removed in its own transaction before the new
        // LogBookFragment is added to the outer container in a second one.
        fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(R.id.logbook_child_fragment_container)).commit();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = new LogBookFragment() ;
        Bundle fragmentArgs = new Bundle() ;
        fragmentArgs.putDouble("currentLatitude", latitude) ;
        fragmentArgs.putDouble("currentLongitude", longitude) ;
        fragment.setArguments(fragmentArgs);
        fragmentTransaction.add(R.id.logbook_fragment_container, fragment, "HELLO");
        fragmentTransaction.commit();
    }

    /**
     * Starts speech to text service activity
     */
    private void startVoiceInput() {
        // The request code passed below must stay equal to the case handled in onActivityResult,
        // or the dictated text is never delivered.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak something...");
        try {
            startActivityForResult(intent, 666);
        } catch (ActivityNotFoundException e) {
            // Shown when no activity on the device handles speech recognition, so tapping the
            // microphone cannot crash the fragment.
            Toast.makeText(getActivity(),
                    getString(R.string.logbook_comment_fragment_no_speech_to_text),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles only the speech request; a cancelled or empty result leaves the comment unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 666: {
                if (resultCode == Activity.RESULT_OK && null != data) {
                    ArrayList<String> speechResult = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first recognition candidate is used, and it replaces any comment
                    // already typed rather than being appended.
                    String result = speechResult.get(0) ;
                    commentEditText.setText(result);
                }
                break;
            }
        }
    }

    /**
     * Reads the arguments, builds the spinner and wires the microphone, save, cancel and close
     * controls; the arguments must be present, and a missing coordinate key reads as 0.0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = preferences.edit();

        Bundle mArgs = getArguments() ;
        latitude = mArgs.getDouble("currentLatitude") ;
        longitude = mArgs.getDouble("currentLongitude") ;

        View mView = inflater.inflate(R.layout.logbook_tech_problem_fragment, null);

        categorySpinner = (Spinner) mView.findViewById(R.id.logbook_tech_problem_fragment_sp_category);

        commentEditText = (EditText) mView.findViewById(R.id.logbook_comment_fragment_et_comment) ;

        categoryAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.logbook_tech_event_category_array, R.layout.msimple_spinner_item_logbook);

        categoryAdapter.setDropDownViewResource(R.layout.msimple_spinner_item_logbook);
        categorySpinner.setAdapter(categoryAdapter);

        // The index is stored as a string; with no stored value it falls back to "0", the first
        // category.
        categorySpinner.setSelection(Integer.parseInt(preferences.getString("logbook_tech_problem_category", "0")));

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Stores both the position and the lowercased label, so the next opening of this
                // fragment restores the same selection.
                preferencesEditor.putString("logbook_tech_problem_category", Integer.toString(categorySpinner.getSelectedItemPosition()));
                preferencesEditor.putString("logbook_tech_problem_category_string", categorySpinner.getSelectedItem().toString().toLowerCase());
                preferencesEditor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ImageView mic = (ImageView) mView.findViewById(R.id.logbook_comment_fragment_microphone);
        mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceInput();
            }
        });

        Button set = (Button) mView.findViewById(R.id.logbook_comment_fragment_btn_set) ;
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This toast appears before any check, so it is shown even when the event is later
                // rejected.
                Toast.makeText(getActivity(), "Comment was saved: " + commentEditText.getText(), Toast.LENGTH_SHORT).show();

                float mLatitude = preferences.getFloat("mLatitude", 0) ;
                float mLongitude = preferences.getFloat("mLongitude", 0) ;

                // A stored coordinate of exactly zero counts as "no position", so a fix on the
                // equator or the prime meridian is also rejected.
                if (mLatitude!= 0 && mLongitude!=0) {
                    String mBoat_id = preferences.getString("navygatioSelectedBoatUid", "");
                    String mEvent_id = preferences.getString("navygatioEventId", "");
                    String mUuid = LogBookUtil.createLogBookUUID();
                    Boolean mIs_valid = true;
                    Boolean mIs_public = false;
                    String mCategory = categorySpinner.getSelectedItem().toString().toLowerCase();
                    String mComment = String.valueOf(commentEditText.getText());

                    GTSTechEventRecord mRecord = new GTSTechEventRecord(System.currentTimeMillis(), mLatitude, mLongitude, mBoat_id, mEvent_id, mUuid, mIs_valid, mIs_public, mCategory, mComment);

                    // The record time is multiplied by 1000 for both the GTS line and the
                    // database; for example, 1234 becomes 1234000.
                    long mTime = mRecord.getTimeMilli() * 1000L;
                    // Builds "time/lat:lon/ " with five decimals and Locale.US, so 43.1 prints as
                    // "43.10000" with a dot separator on every device locale.
                    String stringGTS = String.valueOf(mRecord.getTimeMilli() * 1000L) + "/" + String.format(Locale.US,"%.5f", mRecord.getmLatitude()) + ":" + String.format(Locale.US, "%.5f", mRecord.getmLongitude()) + "/ ";
                    stringGTS += "boat.tech.failure{boat_id=" + mBoat_id + ",event_id=" + mEvent_id + ",uuid=" + mRecord.getUuid() + "}{is_valid=" + mRecord.getIs_valid().toString()
                            + ",is_public=" + mRecord.getIs_public().toString() + "} ";

                    // We need to force UTF8 encoding at least for category String...
                    // As we are forcing it, we can do it for both Category and comment...
                    String gtsCategory = "";
                    String gtsComment ="";
                    try {
                        // URLEncoder turns spaces into "+", which is replaced by "%20"; for
                        // example, "engine failure" becomes "engine%20failure". If encoding
                        // throws, the part stays empty.
                        gtsCategory = URLEncoder.encode(mRecord.getCategory(), "utf-8").replace("+", "%20") ;
                    } catch (UnsupportedEncodingException e) {
                        Log.e(getLogTag(), " " + e.getMessage() );
                    }
                    try {
                        gtsComment = URLEncoder.encode(mRecord.getComment(), "utf-8").replace("+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(getLogTag(), " " + e.getMessage() );
                    }
                    // The literal space separates the encoded category from the encoded comment,
                    // so neither part can contain a raw space inside the quoted value.
                    String gtsCategoryAndComment = gtsCategory + " " + gtsComment ;
                    stringGTS += "\"" + gtsCategoryAndComment + "\"";
                    Log.d(getLogTag(), " Navygatio - logbook tech failure GTS: " + stringGTS);

                    // Both ids must be non-empty; otherwise nothing is written or inserted, and a
                    // toast explains why.
                    if (mEvent_id.length()!=0 && mBoat_id.length()!=0) {
                        // The timestamp uses UTC and the US locale, so the name does not depend on
                        // the device's time zone or language.
                        String fileName = "navygatio_tech_failure_" + dateTimeFormatter.withLocale(Locale.US).withZoneUTC().print(new DateTime());
                        File logFile = new File(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + fileName + ".gts");
                        boolean writeFailed = false;
                        try {
                            // Writing happens only when no file of this name exists; a second save
                            // within the same second writes nothing but still reaches the database
                            // insert.
                            if (!logFile.exists()) {
                                // If the logbook directory is absent, this throws an exception,
                                // which is caught below and marks the write as failed.
                                logFile.createNewFile();
                                FileOutputStream fileOutputStream = new FileOutputStream(logFile, true);
                                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                                try {
                                    bufferedOutputStream.write(stringGTS.getBytes());
                                    bufferedOutputStream.flush();
                                } finally {
                                    bufferedOutputStream.close();
                                }
                                // The uncompressed file is deleted only when compression reports
                                // success; otherwise it stays on disk.
                                if (mFileUtils.compressGzipFile(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + logFile.getName())) {
                                    logFile.delete();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(getLogTag(), "" + e.getMessage());
                            writeFailed = true;
                        } catch (Exception e) {
                            Log.e(getLogTag(), "" + e.getMessage());
                            writeFailed = true;
                        }

                        // The insert stores the raw, unencoded category and comment joined by a
                        // space, the flags as 1 or 0, and the absolute path of the uncompressed
                        // file name.
                        database = new DB_navygatio();
                        if (!writeFailed) database.insert(mTime, mRecord.getmLatitude(), mRecord.getmLongitude(), 0, "boat.tech.failure", mBoat_id, mEvent_id, mRecord.getUuid(), mRecord.getIs_valid() == true ? 1 : 0, mRecord.getIs_public() == true ? 1 : 0, mRecord.getCategory() + " " + mRecord.getComment(), logFile.getAbsolutePath());

                        // Hides the keyboard before leaving, since the comment field may still
                        // hold focus.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        showLogBookFragment();
                    }
                    else {
                        Log.d(getLogTag(), " Navygatio - logbook tech failure not recorded - no valid event_id or boat_id");
                        Toast.makeText(getActivity(), getString(R.string.logbook_no_valid_boat_or_event_id), Toast.LENGTH_SHORT).show();
                        showLogBookFragment();
                    }
                }
                else {
                    // A missing position leaves the screen silently, with only this log line and
                    // no toast.
                    Log.d(getLogTag(), " Navygatio - logbook tech problem not recorded - no valid position");
                    showLogBookFragment();
                }
            }
        });

        // Cancel and the close icon below both leave without saving anything.
        Button cancel = (Button) mView.findViewById(R.id.logbook_comment_fragment_btn_cancel) ;
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replace this fragment with the logbook fragment
                showLogBookFragment();
            }
        });

        ImageView close = (ImageView) mView.findViewById(R.id.logbook_comment_fragment_close) ;
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replace this fragment with the logbook fragment
                showLogBookFragment();
            }
        });

        return mView;
    }
}
