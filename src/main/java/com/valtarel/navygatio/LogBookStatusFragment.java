/*
 * Shows the logbook status choices as a list of buttons and, when one is tapped, records a
 * "boat.status" entry at the boat's last stored position. onCreateView takes the coordinates
 * passed in the arguments and builds the button labels from a string array. onItemClick reads
 * position, boat id and event id from the default shared preferences, builds a one-line GTS text,
 * writes it to a .gts file that is then gzip-compressed, and inserts a row into DB_navygatio. Each
 * branch of a tap, and the close icon, ends in showLogBookFragment, which swaps this screen for a
 * LogBookFragment carrying the same coordinates.
 */
package com.valtarel.navygatio;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.mFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LogBookStatusFragment extends Fragment implements ButtonRecyclerViewAdapter.ItemClickListener{

    private static final String TAG =  LogBookStatusFragment.class.getSimpleName();
    /**
     * Built in onCreateView from the upper-cased labels, with this fragment registered as its
     * click listener.
     */
    private ButtonRecyclerViewAdapter adapter;

    /**
     * The stamp has one-second resolution, so the record's uuid is added to keep each file name
     * unique.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyyMMdd_HHmmss");

    /**
     * Coordinates received through the arguments; they are only passed on to the next
     * LogBookFragment, while the recorded position comes from shared preferences.
     */
    private double latitude;
    private double longitude;

    /**
     * Created anew on each recorded tap, just before the insert.
     */
    private DB_navygatio database;

    /**
     * Taken from the application context rather than the activity, so the preferences can be read
     * in the constructor before the fragment is attached.
     */
    private Context context;
    private SharedPreferences preferences;


    /**
     * Uses two separate transactions: the first removes whatever fragment findFragmentById returns
     * for the child container, the second adds a fresh LogBookFragment to the outer container
     * under the tag "HELLO".
     */
    private void showLogBookFragment(){

        FragmentManager fm = getFragmentManager();

        //Remove first child fragment container
        fm.beginTransaction().remove(fm.findFragmentById(R.id.logbook_child_fragment_container)).commit();

        FragmentTransaction transaction = fm.beginTransaction();

        // Add a new LogBookFragment to the container
        Fragment logBookFragment = new LogBookFragment();
        // The keys match those read in onCreateView, so the coordinates pass unchanged from one
        // logbook screen to the next.
        Bundle arguments= new Bundle();
        arguments.putDouble("currentLatitude", latitude);
        arguments.putDouble("currentLongitude", longitude);
        logBookFragment.setArguments(arguments);
        transaction.add(R.id.logbook_fragment_container, logBookFragment, "HELLO");

        // Commit the transaction
        transaction.commit();

    }

    /**
     * The fragment needs a public no-argument constructor; shared state is set up here instead of
     * in onAttach.
     */
    public LogBookStatusFragment() {
        context = SailGribApp.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getArguments() must be non-null; the caller has to supply both keys, and a missing key
        // reads as 0.0.
        latitude = getArguments().getDouble("currentLatitude");
        longitude = getArguments().getDouble("currentLongitude");

        ArrayList<String> buttons = new ArrayList<String>();

        // The index of each label in this list is the tap position used in onItemClick to pick
        // from logbook_status_array_values, so both arrays must keep the same order and length.
        List<String> tmpStringList = Arrays.asList(getActivity().getResources().getStringArray(R.array.logbook_status_array));
        for(int j = 0; j < tmpStringList.size() ; j++) {
            buttons.add(tmpStringList.get(j).toUpperCase());
        }


        View rootView = inflater.inflate(R.layout.logbook_status_fragment, null);

        // set up the RecyclerView
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.logbook_status_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ButtonRecyclerViewAdapter(getActivity(), buttons);
        // Taps on the buttons arrive in onItemClick with the adapter position.
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);

        ImageView ivClose = (ImageView) rootView.findViewById(R.id.logbook_status_fragment_close);

        // Closing leaves the screen without recording anything.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogBookFragment();
            }
        });


        return rootView;
    }


    // implements  ButtonRecyclerViewAdapter.ItemClickListener
    @Override
    public void onItemClick(View view, int position) {

        //Get current boat position
        float mLatitude = preferences.getFloat("mLatitude", 0);
        float mLongitude = preferences.getFloat("mLongitude", 0);
        // A zero latitude or longitude counts as "no fix", so a point lying exactly on the equator
        // or the prime meridian is also rejected.
        if(mLatitude != 0 && mLongitude != 0){ // there is a valid position
            // The empty defaults are what the later id check rejects.
            String boat_id = preferences.getString("navygatioSelectedBoatUid", "");
            String event_id = preferences.getString("navygatioEventId", "");
            String uuid = LogBookUtil.createLogBookUUID();
            // Records the value string for the tapped position, not the upper-cased label shown on
            // the button.
            String statusString = getResources().getStringArray(R.array.logbook_status_array_values)[position];
            // Each new status is marked valid and not public.
            GTSStatusRecord gts = new GTSStatusRecord(System.currentTimeMillis(), mLatitude, mLongitude, boat_id, event_id, uuid, true, false, statusString);
            // Converts milliseconds to microseconds, e.g. 1500 ms becomes 1500000.
            long time = gts.getTimeMilli() * 1000;



            // Layout is time/lat:lon/, a space, the class name, a label block, an attribute block
            // and the quoted status; for 1500 ms at 43.5, -5.25 it reads
            // 1500000/43.50000:-5.25000/
            // boat.status{boat_id=B,event_id=E,uuid=U}{is_valid=true,is_public=false} "S".
            String GTS = "";
            GTS = String.valueOf(time); //microseconds

            GTS += "/";

            // Locale.US keeps '.' as the decimal separator whatever the device locale, rounded to
            // five decimals.
            GTS += String.format(Locale.US, "%.5f", gts.getmLatitude());
            GTS += ":";
            GTS += String.format(Locale.US, "%.5f", gts.getmLongitude());

            GTS += "/";
            GTS += " ";

            GTS += "boat.status";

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

            // Is status valid
            GTS += "is_valid=";
            GTS += gts.getIs_valid().toString();

            GTS += ",";

            // Is status public
            GTS += "is_public=";
            GTS += gts.getIs_public().toString();

            GTS += "}";

            GTS += " ";

            // Status
            GTS += "\"";
            GTS += gts.getStatus();
            GTS += "\"";



            Log.d(TAG, " Navygatio - logbook Status GTS: " +GTS);


            // Nothing is written unless both the boat id and the event id are non-empty; otherwise
            // the user only sees a toast.
            if(event_id.length() != 0 && boat_id.length() != 0) { // there is a valid id for boat_id and event_id
                //Write to file and database
                String fileName = "navygatio_status_" + dateTimeFormatter.withLocale(Locale.US).withZoneUTC().print(new DateTime()) + "_" + uuid; //Name includes the date/time and is not compressed
                // The name is navygatio_status_, a UTC stamp to the second and the record's uuid,
                // stored under the app base path in sailgrib/navygatio/logbook.
                File GTSFile = new File(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + fileName + ".gts");
                // Set by any exception during writing or compressing; the database row is inserted
                // only while this stays false.
                boolean writeFailed = false;

                try {
                    // If a file with this name already exists nothing is written and writeFailed
                    // stays false, so the row is still inserted.
                    if (!GTSFile.exists()) {
                        GTSFile.createNewFile();
                        // The file has just been created empty, so append mode writes from its
                        // start; getBytes uses the platform default charset.
                        FileOutputStream fos = new FileOutputStream(GTSFile, true);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        try {
                            bos.write(GTS.getBytes());
                            bos.flush();
                        } finally {
                            // Closing in finally releases the stream even when the write throws.
                            bos.close();
                        }
                        // Only a successful compression deletes the plain file; otherwise the
                        // uncompressed .gts is left in place.
                        if (mFileUtils.compressGzipFile(SailGribApp.getAppBasePath() + "/sailgrib/navygatio/logbook/" + GTSFile.getName())) {
                            // file compressed correctly
                            // Delete file after compressing
                            GTSFile.delete();
                        }
                    }
                } catch (FileNotFoundException e) {
                    // Handled the same way as the general catch below: logged and flagged.
                    Log.e(TAG, " " + e.getMessage());
                    writeFailed = true;
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage());
                    writeFailed = true;
                }
                // Insert in database
                database = new DB_navygatio();
                // Flags are stored as 1 or 0, and the path saved is the .gts name, whether or not
                // that file was replaced by its compressed copy.
                if (!writeFailed) database.insert(time, gts.getmLatitude(), gts.getmLongitude(), (float) 0, "boat.status", boat_id, event_id, gts.getUuid(), (gts.getIs_valid()) ? 1 : 0, (gts.getIs_public()) ? 1 : 0, gts.getStatus(), GTSFile.getAbsolutePath());

                //Return to last fragment
                showLogBookFragment();

            }else{ // no valid boat_id or event_id
                // The position was valid but an id was missing.
                Log.d(TAG, " Navygatio - logbook status not recorded - no valid event_id or boat_id");

                // Display toast
                Toast.makeText(getActivity(), getString(R.string.logbook_no_valid_boat_or_event_id), Toast.LENGTH_SHORT).show();

                //Return to last fragment
                showLogBookFragment();

            }


        }else{ //invalid position
            // Both the log and the toast tell the user why nothing was recorded.
            Log.d(TAG, " Navygatio - logbook status not recorded - no valid position");

            // Display toast
            Toast.makeText(getActivity(), getString(R.string.logbook_no_valid_position), Toast.LENGTH_SHORT).show();

            //Return to last fragment
            showLogBookFragment();
        }



    }

}
