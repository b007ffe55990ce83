/*
 * Shows the logbook for the boat and event whose ids are stored in default shared preferences, and
 * opens the forms that add new entries. refreshUI runs on every onResume: it loads the events from
 * DB_navygatio, rewrites each event's stored value into display text, and binds the list to a new
 * LogBookArrayAdapter on the grid. onCreateView wires eight entry buttons, each toggling its own
 * form in the child container and passing the position it was given as arguments, plus a close
 * button. A Handler runnable calls adapter.updateLogbookList every 5000 ms until the close button
 * or onDestroyView cancels it.
 */
package com.valtarel.navygatio;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtarel.R;
import com.valtarel.navygatio.model.LogBookEvent;
import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;

public class LogBookFragment extends Fragment {

    /**
     * Log tag used by every Log.d call in this class.
     */
    public  static  final String TAG = "LogBookFragment";
    public ArrayList<LogBookEvent> events= new ArrayList<LogBookEvent>();
    /**
     * Application context from SailGribApp rather than the hosting activity; refreshUI uses it to
     * look up string resources by name.
     */
    public Context context;
    /**
     * A new instance is created on each onCreateView; refreshUI reads the events from it.
     */
    public DB_navygatio db;
    public View rootView;
    /**
     * Stays null until refreshUI has built it with valid ids, which is why the refresh runnable
     * checks for null.
     */
    public LogBookArrayAdapter adapter;
    /**
     * Used only by the close button to set the reset flag.
     */
    public SharedPreferences.Editor preferencesEditor;
    /**
     * Default shared preferences; refreshUI reads the selected boat uid and event id from here.
     */
    public SharedPreferences preferences;
    public GridView gridView;
    /**
     * Handler and runnable are kept as fields so that the close button, a later onCreateView and
     * onDestroyView can all cancel the same periodic refresh.
     */
    public Handler handler;
    public Runnable refreshRunnable;

    /**
     * Builds the view, wires the buttons and starts the refresh loop; the grid itself is not
     * filled here but in refreshUI from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get context
        context=SailGribApp.getAppContext();

        // Both preference objects come from the application context, so they are the app-wide
        // default preferences shared with other screens.
        preferences= PreferenceManager.getDefaultSharedPreferences(context);
        preferencesEditor= preferences.edit();

        // get DB
        db= new DB_navygatio();

        // get position coordinates
        final double currentLatitude = this.getArguments().getDouble("currentLatitude"); // current position latitude
        // The fragment must be created with an arguments Bundle, and Bundle.getDouble returns 0.0
        // for a missing key; the values are final so the click listeners below can capture them.
        final double currentLongitude = this.getArguments().getDouble("currentLongitude"); //current position longitude

        // Inflated without a parent, so the returned view is attached by the framework and not by
        // this call.
        rootView = inflater.inflate(R.layout.logbook_fragment,null);

        // status
        Button statusButton = (Button) rootView.findViewById(R.id.logbook_button_status);
        // When the child container is empty, this opens the status form; otherwise it removes
        // whatever fragment sits there, so a second tap closes the form.
        statusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                android.app.FragmentManager fragmentManager = getFragmentManager();
                // The lookup is by container id, not by tag, so it finds whatever fragment
                // currently occupies the child container.
                LogBookStatusFragment status = (LogBookStatusFragment) fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);

                if (status == null)
                {
                    //remove logbook fragment
                    Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_fragment_container);
                    // Removes the fragment in the logbook container, taking the grid off screen
                    // while the form is shown.
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();

                    // A separate transaction; both commits are asynchronous and are carried out in
                    // the order they were committed.
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    status= new LogBookStatusFragment();

                    Bundle args = new Bundle();
                    args.putDouble("currentLatitude", currentLatitude);
                    args.putDouble("currentLongitude", currentLongitude);
                    // The form receives the same position this fragment was given, so entries it
                    // records can use those coordinates.
                    status.setArguments(args);

                    // All eight forms share the tag "HELLO", so the tag cannot tell them apart;
                    // every lookup here goes by container id instead.
                    ft.add(R.id.logbook_child_fragment_container, status, "HELLO");
                    ft.commit();
                }
                else
                {
                    // This is the same container checked above, so the else branch removes the
                    // open form.
                    Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();
                }
            }
        });

        // sails
        Button sailsButton= (Button) rootView.findViewById(R.id.logbook_button_sails);
        // Same toggle as the status button, opening the sails form.
        sailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                android.app.FragmentManager fragmentManager = getFragmentManager();
                LogBookSailsFragment sails = (LogBookSailsFragment) fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);

                if (sails == null)
                {
                    //remove logbook fragment
                    Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    sails= new LogBookSailsFragment();

                    Bundle args = new Bundle();
                    args.putDouble("currentLatitude", currentLatitude);
                    args.putDouble("currentLongitude", currentLongitude);
                    sails.setArguments(args);

                    ft.add(R.id.logbook_child_fragment_container, sails, "HELLO");
                    ft.commit();
                }
                else
                {
                    Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();
                }
            }
        });

        // observation
        Button obsButton = (Button) rootView.findViewById(R.id.logbook_button_observation);
        // Same toggle, opening the observation form.
        obsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                android.app.FragmentManager fragmentManager = getFragmentManager();
                LogBookObservationFragment observation = (LogBookObservationFragment) fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);

                if (observation == null)
                {
                    //remove logbook fragment
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    observation= new LogBookObservationFragment();

                    Bundle args = new Bundle();
                    args.putDouble("currentLatitude", currentLatitude);
                    args.putDouble("currentLongitude", currentLongitude);
                    observation.setArguments(args);

                    ft.add(R.id.logbook_child_fragment_container, observation, "HELLO");
                    ft.commit();
                }
                else
                {
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();
                }
            }
        });

        // Comment
        Button commentButton= (Button) rootView.findViewById(R.id.logbook_button_comment);
        // Same toggle, opening the comment form.
        commentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                android.app.FragmentManager fragmentManager = getFragmentManager();
                LogBookCommentFragment comment= (LogBookCommentFragment) fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);

                if (comment== null)
                {
                    //remove logbook fragment
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    comment= new LogBookCommentFragment();

                    Bundle args = new Bundle();
                    args.putDouble("currentLatitude", currentLatitude);
                    args.putDouble("currentLongitude", currentLongitude);
                    comment.setArguments(args);

                    ft.add(R.id.logbook_child_fragment_container, comment, "HELLO");
                    ft.commit();
                }
                else
                {
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();
                }
            }
        });

        // Tech Event
        Button techEventButton= (Button) rootView.findViewById(R.id.logbook_button_tech_event);
        // Same toggle, opening the technical event form.
        techEventButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                android.app.FragmentManager fragmentManager = getFragmentManager();
                LogBookTechEventFragment techEvent= (LogBookTechEventFragment) fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);

                if (techEvent== null)
                {
                    //remove logbook fragment
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    techEvent= new LogBookTechEventFragment();

                    Bundle args = new Bundle();
                    args.putDouble("currentLatitude", currentLatitude);
                    args.putDouble("currentLongitude", currentLongitude);
                    techEvent.setArguments(args);

                    ft.add(R.id.logbook_child_fragment_container, techEvent, "HELLO");
                    ft.commit();
                }
                else
                {
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();
                }
            }
        });

        // Tech Failure
        Button techFailureButton= (Button) rootView.findViewById(R.id.logbook_button_tech_problem);
        // Same toggle, opening the technical failure form.
        techFailureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                android.app.FragmentManager fragmentManager = getFragmentManager();
                LogBookTechFailureFragment techFailure= (LogBookTechFailureFragment) fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);

                if (techFailure== null)
                {
                    //remove logbook fragment
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    techFailure= new LogBookTechFailureFragment();

                    Bundle args = new Bundle();
                    args.putDouble("currentLatitude", currentLatitude);
                    args.putDouble("currentLongitude", currentLongitude);
                    techFailure.setArguments(args);

                    ft.add(R.id.logbook_child_fragment_container, techFailure, "HELLO");
                    ft.commit();
                }
                else
                {
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();
                }
            }
        });

        // Racing Event
        Button racingEventButton= (Button) rootView.findViewById(R.id.logbook_button_racing_event);
        // Same toggle, opening the racing event form.
        racingEventButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                android.app.FragmentManager fragmentManager = getFragmentManager();
                LogBookRacingEventFragment racingEvent= (LogBookRacingEventFragment) fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);

                if (racingEvent== null)
                {
                    //remove logbook fragment
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    racingEvent= new LogBookRacingEventFragment();

                    Bundle args = new Bundle();
                    args.putDouble("currentLatitude", currentLatitude);
                    args.putDouble("currentLongitude", currentLongitude);
                    racingEvent.setArguments(args);

                    ft.add(R.id.logbook_child_fragment_container, racingEvent, "HELLO");
                    ft.commit();
                }
                else
                {
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();
                }
            }
        });

        // Photo
        Button photoButton= (Button) rootView.findViewById(R.id.logbook_button_photo);
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                android.app.FragmentManager fragmentManager = getFragmentManager();
                // The local variable is named racingEvent but holds the photo form lookup; it only
                // serves the null check.
                LogBookPhotoFragment racingEvent= (LogBookPhotoFragment) fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);

                if (racingEvent== null)
                {
                    //remove logbook fragment
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    // Held as a plain Fragment, since the form is only added and never used
                    // through its own type.
                    Fragment photo = new LogBookPhotoFragment();

                    Bundle args = new Bundle();
                    args.putDouble("currentLatitude", currentLatitude);
                    args.putDouble("currentLongitude", currentLongitude);
                    photo.setArguments(args);

                    ft.add(R.id.logbook_child_fragment_container, photo, "HELLO");
                    ft.commit();
                }
                else
                {
                    android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_child_fragment_container);
                    fragmentManager.beginTransaction().remove(logbookFragment).commit();
                }
            }
        });

        // close button
        ImageView closeButton = (ImageView) rootView.findViewById(R.id.logbook_fragment_close);
        // Closes the logbook: flags the reset, stops the refresh loop, then removes the fragment
        // in the logbook container.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                // ask for the fabs to be reset after the logbook display
                preferencesEditor.putBoolean("reset_fabs_after_logbook_display",true);
                // apply writes the flag asynchronously; the in-memory preferences see it at once,
                // so a reader later on the same process gets true.
                preferencesEditor.apply();

                // Cancelling before removal keeps the runnable from firing on a detached fragment.
                if (handler!= null && refreshRunnable!= null)
                    handler.removeCallbacks(refreshRunnable);

                android.app.FragmentManager fragmentManager = getFragmentManager();
                android.app.Fragment logbookFragment = fragmentManager.findFragmentById(R.id.logbook_fragment_container);
                fragmentManager.beginTransaction().remove(logbookFragment).commit();
            }
        });// end of close button

        // On the first creation both fields are null; if this instance builds its view again, the
        // old loop is cancelled before the fields are replaced, otherwise the old runnable could
        // no longer be reached to remove it.
        if (handler!= null && refreshRunnable!= null)
        {
            handler.removeCallbacks(refreshRunnable);
        }

        // A Handler created without a Looper binds to the calling thread's looper, the main thread
        // in onCreateView, so the runnable touches views on the UI thread.
        handler = new Handler();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Does nothing until refreshUI has created the adapter, so early ticks before a
                // valid boat and event are selected are harmless.
                if (adapter!= null)
                    adapter.updateLogbookList();
                // The runnable reposts itself, so it runs every 5000 ms until removeCallbacks is
                // called. The close button and onDestroyView remove it.
                handler.postDelayed(this, 5000);
            }
        };
        // First run 5000 ms after the view is created, then at 10 s, 15 s and so on while it keeps
        // reposting.
        handler.postDelayed(refreshRunnable, 5000);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops the loop when the view goes away, so the runnable does not keep the handler
        // posting for a destroyed view.
        if (handler!= null && refreshRunnable!= null)
            handler.removeCallbacks(refreshRunnable);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Every resume rebuilds the grid from the database, picking up entries added by the forms
        // while this fragment was paused.
        super.onResume();
        Log.d(TAG, "navygatio - LogBookFragment onResume()...");

        refreshUI();
    }

    /**
     * Update the logbook grid view with updated events
     */
    public final void refreshUI(){
        Log.d(TAG,"Navygatio - LogBookFragment - refreshingUI");

        // Both default to an empty string when unset, and both must be non-empty for the grid to
        // be built.
        String selBoatUid = preferences.getString("navygatioSelectedBoatUid", "");
        String currentEventId = preferences.getString("navygatioEventId", "");

        // When either id is missing, the else branch hides the header and leaves the grid as it
        // was.
        if(currentEventId.length()!=0 && selBoatUid.length()!=0) {

            // create an instance of events grid view
            gridView = (GridView) rootView.findViewById(R.id.logbookGridView);

            // fill the arrayList events with the logbook events for the boat id / event id
            ArrayList<LogBookEvent> events = db.getLogBookEvents(selBoatUid, currentEventId);

            // deal with the resources string
            for (int i = 0; i < events.size(); i++) {
                // Each event's value is replaced in place with display text, so the adapter
                // receives ready-made text, not the stored raw value; classes not matched below
                // end up with an empty string.
                String displayText = "";
                if (events.get(i).getLogbook_class().equalsIgnoreCase("boat.observation")) {
                    // The observation value is space-separated, with at least nine tokens: [0]
                    // wind speed, [1] wind direction, [2] pressure, [3] a nebulosity key, [4] a
                    // cover percentage, [5] a rain flag, [6] sea temperature, [7] air temperature,
                    // [8] a resource key. For example "15 220 1012 X 80 true 9999 21 Y" yields the
                    // pressure line with 1012hPa, X's text with " on 80%" and the raining label,
                    // wind 15 knots 220°, no sea part, air 21°C, then Y's text.
                    String[] source = events.get(i).getValue().split(" ");

                    // split on a single space yields an empty token where two spaces are adjacent,
                    // so an empty pressure leaves out its line.
                    if (source[2].length() > 0) {
                        displayText += getString(R.string.logbook_pressure_short) + ": " + source[2] + "hPa";
                    }

                    if (source[3].length() > 0) {
                        try
                        {
                            // getIdentifier returns 0 when no string resource has that name, and
                            // getString(0) throws Resources.NotFoundException, so the catch shows
                            // the raw token instead.
                            displayText += "\n" + getString(R.string.logbook_nebulosity_short) + ": " + this.getString(context.getResources().getIdentifier(source[3], "string", context.getPackageName()));
                        }
                        catch (Exception e)
                        {
                            displayText += "\n" + getString(R.string.logbook_nebulosity_short) + ": " + source[3];
                        }
                    }

                    // The percentage is added for any key other than clear_sky, including an empty
                    // token.
                    if (!source[3].equalsIgnoreCase("clear_sky")) {
                        displayText += " " + getString(R.string.logbook_on) + " " + source[4] + "%";
                    }

                    if (source[5].equalsIgnoreCase("true")) {
                        displayText += " | " + getString(R.string.logbook_raining);
                    }

                    displayText += "\n" + getString(R.string.logbook_wind_short) + ": " + source[0] + getString(R.string.logbook_knots) + " " + source[1] + "°";

                    // A value of exactly "9999" suppresses the sea temperature; any other token,
                    // empty included, is printed with °C.
                    if (!source[6].equalsIgnoreCase("9999")) {
                        displayText += "\n" + getString(R.string.logbook_sea) + ": " + source[6] + "°C";
                    }

                    if (!source[7].equalsIgnoreCase("9999")) {
                        displayText += " | " + getString(R.string.logbook_air) + ": " + source[7] + "°C";
                    }

                    try{
                        // Unlike the other lookups, a failed lookup here appends the raw token
                        // after " + " on the same line instead of on a new line.
                        displayText +="\n"+ this.getString(context.getResources().getIdentifier(source[8], "string", context.getPackageName()));
                    }
                    catch (Exception e) {
                        displayText+=" + " + source[8];
                    }
                } else if (events.get(i).getLogbook_class().equalsIgnoreCase("boat.sail")) {
                    // The sail value holds at least four tokens: [0] the main sail flag, then
                    // three sail keys where "none" is skipped. For example "checked X none none"
                    // gives the main label followed by " + " and X's resource text, or "X" itself
                    // if no such resource exists.
                    String[] source = events.get(i).getValue().split(" ");

                    // main
                    if (source[0].equalsIgnoreCase("true") || source[0].equalsIgnoreCase("checked")) {
                        displayText+=getString(R.string.logbook_main);
                    } else {
                        displayText+= getString(R.string.logbook_main_down);
                    }

                    // Only tokens 1 to 3 are read, so any extra tokens are ignored.
                    for(int s=1; s<4; s++){
                        if(!source[s].equalsIgnoreCase("none")){
                            try {
                                displayText+=" + "+this.getString(context.getResources().getIdentifier(source[s], "string", context.getPackageName()));
                            }
                            catch (Exception e){
                                displayText+=" + "+source[s];
                            }
                        }
                    }
                } else if (events.get(i).getLogbook_class().equalsIgnoreCase("boat.tech.event")) {
                    String type;
                    int cut = 0;

                    // The value must contain a space: the text before the first space is a type
                    // key and the rest is free text, so "K some text" becomes K's resource text
                    // followed by " | some text".
                    cut = events.get(i).getValue().indexOf(" ");

                    try{
                        // The key is resolved to a localized string when a string resource with
                        // that name exists; otherwise the catch keeps the key itself.
                        type = this.getString(context.getResources().getIdentifier(events.get(i).getValue().substring(0, cut), "string", context.getPackageName()));
                    }
                    catch (Exception e) {
                        type = events.get(i).getValue().substring(0, cut);
                    }

                    displayText= type+" | "+events.get(i).getValue().substring(cut + 1);
                } else if (events.get(i).getLogbook_class().equalsIgnoreCase("boat.tech.failure")) {
                    String type;
                    int cut = 0;

                    cut = events.get(i).getValue().indexOf(" ");

                    try{
                        type = this.getString(context.getResources().getIdentifier(events.get(i).getValue().substring(0, cut), "string", context.getPackageName()));
                    }
                    catch (Exception e) {
                        type = events.get(i).getValue().substring(0, cut);
                    }

                    displayText= type+" | "+events.get(i).getValue().substring(cut + 1);
                } else if (events.get(i).getLogbook_class().equalsIgnoreCase("boat.racing.event")) {
                    // Racing events, comments and photos show their stored value unchanged.
                    displayText+=events.get(i).getValue();
                } else if (events.get(i).getLogbook_class().equalsIgnoreCase("boat.status")) {
                    // For status the whole value is one resource key, shown as its localized
                    // string or, when none matches, as the key itself.
                    try{
                        displayText+= this.getString(context.getResources().getIdentifier( events.get(i).getValue(), "string", context.getPackageName()));
                    }
                    catch (Exception e) {
                        displayText+=events.get(i).getValue();
                    }
                }else if (events.get(i).getLogbook_class().equalsIgnoreCase("boat.comment")) {
                    displayText+=events.get(i).getValue();
                }else if (events.get(i).getLogbook_class().equalsIgnoreCase("boat.photo")) {
                    displayText+=events.get(i).getValue();
                }

                events.get(i).setValue(displayText);
            }

            // A new adapter replaces the previous one on each refresh; it receives the activity,
            // so the fragment must still be attached when refreshUI runs.
            adapter = new LogBookArrayAdapter(context, getActivity(), R.layout.logbook_item, events);
            gridView.setAdapter(adapter);

            // Hide header if no events to show
            LinearLayout headerLL = (LinearLayout) getActivity().findViewById(R.id.logbook_header_ll);
            if (events.size()==0)
                headerLL.setVisibility(View.GONE);
            else
                headerLL.setVisibility(View.VISIBLE);

        }
        else
        {
            // Reached when either preference is empty; the header is hidden so no column titles
            // show over an empty grid.
            Log.d(TAG," Navygatio - logbook fragment not refreshed - no valid event_id or boat_id");
            // Hide header
            LinearLayout headerLL = (LinearLayout) getActivity().findViewById(R.id.logbook_header_ll);
            headerLL.setVisibility(View.GONE);
        }
    }
}
