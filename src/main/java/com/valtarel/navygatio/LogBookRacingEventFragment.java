/*
 * Shows a logbook form where the user types or dictates a racing-event comment. On Set, the
 * comment becomes a one-line time-series message that is written to a timestamped .gts file,
 * gzip-compressed, and stored as a matching row through DB_navygatio. The boat position for the
 * record is read from shared preferences. The latitude and longitude received as arguments are
 * only handed back to LogBookFragment when the form closes. Speech input leaves through
 * launchSpeechRecognizer and returns through onActivityResult into commentField, and every exit
 * path ends in showLogBookFragment.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

/**
 *
 * fragment used to record a racing event comment in the logbook
 */
public class LogBookRacingEventFragment extends Fragment {


    private static final String TAG = LogBookRacingEventFragment.class.getSimpleName();

    /**
     * Application context from SailGribApp, taken in the constructor so preferences can be read
     * before the fragment is attached.
     */
    private Context context;

    private SharedPreferences preferences;
    private EditText commentField;
    /**
     * Position received from the arguments; it is not written into the record, only passed back to
     * LogBookFragment.
     */
    private double latitude, longitude;

    /**
     * File-name suffix pattern with one-second resolution, so two saves in the same UTC second
     * produce the same name.
     */
    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd_HHmmss");
    DB_navygatio database;

    public LogBookRacingEventFragment() {
        context = SailGribApp.getAppContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * display logbook fragment
     */
    private void showLogBookFragment() {

        // Uses two separate transactions. The first removes whatever fragment sits in
        // logbook_child_fragment_container. The second adds a fresh LogBookFragment under tag
        // HELLO to logbook_fragment_container, with latitude and longitude as its arguments.
        FragmentManager fm = getFragmentManager();
        // remove current fragment (this) from child container
        Fragment f = fm.findFragmentById(R.id.logbook_child_fragment_container);

        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(f).commit();

        //add the logbook fragment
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
     * launch dialog used for vocal entry
     */
    private void launchSpeechRecognizer() {
        // Free-form recognition in the device's default language; request code 666 must match the
        // check in onActivityResult.
        Intent speechRecognizer = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechRecognizer.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        speechRecognizer.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechRecognizer.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak something...");

        try {
            startActivityForResult(speechRecognizer, 666);
        } catch (ActivityNotFoundException e) {
            // Raised when no activity on the device handles speech recognition; the user gets a
            // toast instead.
            Toast.makeText(getActivity(), getString(R.string.logbook_comment_fragment_no_speech_to_text), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled recognition and null data; the first entry of
        // EXTRA_RESULTS, the recognizer's top match, replaces the comment text.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String text = matches.get(0);
            commentField.setText(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        Bundle extras =  getArguments();

        // Arguments must carry currentLatitude and currentLongitude; getDouble yields 0.0 for an
        // absent key.
        latitude = extras.getDouble("currentLatitude");
        longitude = extras.getDouble("currentLongitude");

        View view = inflater.inflate(R.layout.logbook_racing_event_fragment, null);

        commentField = (EditText) view.findViewById(R.id.logbook_comment_fragment_et_comment);

        ImageView microPhone = (ImageView) view.findViewById(R.id.logbook_comment_fragment_microphone);
        microPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchSpeechRecognizer();

            }
        });

        Button setComment = (Button) view.findViewById(R.id.logbook_comment_fragment_btn_set);
        setComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast comes before any validation, so it also appears when the record is
                // then rejected.
                Toast.makeText(getActivity(), "Comment was saved: " + commentField.getText(), Toast.LENGTH_SHORT).show();

               // get boat position from preferences
                float lat = preferences.getFloat("mLatitude", 0);
                float lon = preferences.getFloat("mLongitude", 0);

                // A zero in either coordinate counts as no fix, so nothing is recorded and the
                // form just closes; a position exactly on the equator or prime meridian is treated
                // the same way.
                if ((lat != 0.0f) && (lon != 0.0f)) {


                    // get boat id & Navigatio event id from preferences
                    String mySelectedBoat = preferences.getString("navygatioSelectedBoatUid", "");
                    String myEventId = preferences.getString("navygatioEventId", "");
                    String myUuid = LogBookUtil.createLogBookUUID();


                    // formate data for GTS racing event message
                    GTSRacingEventRecord mRecord;
                    // The two flags are passed as Boolean.TRUE then Boolean.FALSE and later read
                    // back through getIs_valid and getIs_public.
                    mRecord = new GTSRacingEventRecord(System.currentTimeMillis(), lat, lon, mySelectedBoat, myEventId , myUuid, Boolean.TRUE, Boolean.FALSE, String.valueOf(commentField.getText()));

                    // Milliseconds times 1000 gives microseconds, e.g. 1234 ms becomes 1234000;
                    // this value is both the message timestamp and the time stored in the
                    // database.
                    long myLong = mRecord.getTimeMilli() * 1000;
                    String createdAt = String.valueOf(myLong);
                    // Locale.US with five decimals keeps a dot as separator, e.g.
                    // 1234000/47.12345:-3.50000/ followed by a space.
                    String myPos = createdAt + "/" + String.format(Locale.US, "%.5f", mRecord.getmLatitude()) + ":"
                            + String.format(Locale.US, "%.5f", mRecord.getmLongitude()) + "/" + " ";
                    // Class name, then labels in the first braces and flags in the second, e.g.
                    // boat.racing.event{boat_id=B,event_id=E,uuid=U}{is_valid=true,is_public=false}
                    // followed by a space.
                    String attribute1 = "boat.racing.event{boat_id=" + mySelectedBoat + ",event_id=" + myEventId + ",uuid=" + mRecord.getUuid() + "}{is_valid=" + mRecord.getIs_valid().toString() + ",is_public=" + mRecord.getIs_public().toString() + "}" + " ";


                    String comment = "";
                    try {
                        // URL-encodes as UTF-8, then turns the form-style + for spaces into %20; a
                        // literal plus is already %2B and stays untouched. Example: Hello world!
                        // becomes Hello%20world%21. If encoding throws, the comment stays empty.
                        comment = URLEncoder.encode(mRecord.getComment(), "utf-8").replace("+","%20");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, " " + e.getMessage());
                    }
                    String attribute2 = "\"" + comment + "\"";

                    String gtsMessage = myPos + attribute1 +  attribute2 ;

                    Log.d(TAG, " Navygatio - logbook Racing Event GTS: " + gtsMessage);

                        // Both the boat uid and the event id must be non-empty; otherwise the user
                        // is told and the form closes without writing.
                        if ((myEventId.length() != 0) && (mySelectedBoat.length() != 0)) {

                        // Write Event to gts file and update database
                            String gtsFileName = "navygatio_racing_event_" + formatter.withLocale(Locale.US).withZoneUTC().print(new DateTime());
                            // Name carries the current UTC time in the yyyyMMdd_HHmmss pattern,
                            // giving navygatio_racing_event_<time>.gts in the
                            // sailgrib/navygatio/logbook folder under the app base path.
                            File file = new File(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + gtsFileName + ".gts");
                            boolean writeFailed = false;
                            try {
                                // If a file of this name already exists, writing and compression
                                // are skipped while writeFailed stays false, so the database row
                                // is still inserted.
                                if (!file.exists()) {
                                    file.createNewFile();
                                    // Opened in append mode right after creation, so the file
                                    // holds just this message; the finally block closes the stream
                                    // even when write throws.
                                    FileOutputStream fos = new FileOutputStream(file, true);
                                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                                    try {
                                        bos.write(gtsMessage.getBytes());
                                        bos.flush();
                                    } finally {
                                        bos.close();
                                    }
                                    // Only when compression reports success is the uncompressed
                                    // .gts removed.
                                    if (mFileUtils.compressGzipFile(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + file.getName())) {
                                        file.delete();
                                    }

                                }
                            } catch (FileNotFoundException e) {
                                Log.e(TAG, " " + e.getMessage());
                                writeFailed = true;
                            } catch (Exception e) {
                                Log.e(TAG, "" + e.getMessage());
                                writeFailed = true;

                            }

                            if (!writeFailed) {
                            database = new DB_navygatio();
                            // Stores the raw comment rather than the encoded one, 0 in the fourth
                            // slot, and the .gts path.
                            database.insert(myLong, mRecord.getmLatitude(), mRecord.getmLongitude() , 0, "boat.racing.event", mySelectedBoat, myEventId, mRecord.getUuid(), mRecord.getIs_valid() ? 1 : 0, mRecord.getIs_public() ? 1 : 0, mRecord.getComment(), file.getAbsolutePath());
                            }


                        // hide soft keyboard when unused anymore (e.g. when switching view)
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                        // Needs the fragment's view to still exist, since its window token is
                        // used.
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                        showLogBookFragment();
                    }  else {
                            // display error message
                            Log.d(TAG, " Navygatio - logbook racing event not recorded - no valid event_id or boat_id");
                            Toast.makeText(getActivity(), getString(R.string.logbook_no_valid_boat_or_event_id), Toast.LENGTH_SHORT).show();

                            showLogBookFragment();
                        }
                } else {
                    // display error message
                    Log.d(TAG, " Navygatio - logbook status not recorded - no valid position");

                    showLogBookFragment();
                }

            }
        });

        Button cancelComment = (Button) view.findViewById(R.id.logbook_comment_fragment_btn_cancel);
        cancelComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogBookFragment();
            }
        });

        ImageView clickClose = (ImageView) view.findViewById(R.id.logbook_comment_fragment_close);
        clickClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogBookFragment();
            }
        });

        return view;
    }


}
