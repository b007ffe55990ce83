/*
 * Builds the action menu view shown over a GRIB display. It reads the free/paid version and
 * premium flag from the default shared preferences and takes the bounding box and current position
 * from the fragment arguments. Each button is wired to a listener that receives this fragment and
 * can reach the shared editor through getPrefsEditor. Preferences decide which optional buttons
 * are shown, and creating the view also clears the new_anemomind_event flag.
 */
package com.valtarel.paid;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;


public class GribActionFragment extends Fragment {
    private static final String TAG = "GribActionFragment";

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Context context;

    // Accessor used by the click listeners
    public static SharedPreferences.Editor getPrefsEditor(GribActionFragment fragment) {
        return fragment.prefsEditor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Preferences come from the application context, not the fragment's activity, and are read
        // again each time the view is created.
        context = SailGribApp.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        // The version is stored as a string, and parseInt throws NumberFormatException if it is
        // not an integer. When the key is absent the app's own version is used; a value of 1
        // unlocks the same buttons as isPremium.
        int version = Integer.parseInt(prefs.getString("sailgrib_free_paid",Integer.toString(SailGribApp.getVersion())));
        boolean isPremium = prefs.getBoolean("isPremium", false);

        // getArguments must return a bundle here; any missing key reads as 0.0 from getDouble.
        final double topLeftLat = getArguments().getDouble("topLeftLat");
        final double topLeftLon = getArguments().getDouble("topLeftLon");
        final double bottomRightLat = getArguments().getDouble("bottomRightLat");
        final double bottomRightLon = getArguments().getDouble("bottomRightLon");
        final double currentLatitude = getArguments().getDouble("currentLatitude");
        final double currentLongitude = getArguments().getDouble("currentLongitude");

        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root.
        View view = inflater.inflate(R.layout.view_grib_action, null);
        Button zoomBoundingBox = (Button) view.findViewById(R.id.actionGribBoundingBoxButton);
        zoomBoundingBox.setOnClickListener(new BoundingBoxClickListener(GribActionFragment.this, topLeftLat, topLeftLon, bottomRightLat, bottomRightLon));


        Button open_grib = (Button) view.findViewById(R.id.actionOpenGribButton);
        boolean menu_action_open_grib = prefs.getBoolean("menu_action_open_grib", true);
        // This code only ever makes the button visible; when the preference is false, the button
        // keeps whatever visibility the layout gives it. The settings button below follows the
        // same rule.
        if (menu_action_open_grib){
            open_grib.setVisibility(View.VISIBLE);
        }
        open_grib.setOnClickListener(new OpenGribClickListener(GribActionFragment.this));

        Button download_grib = (Button) view.findViewById(R.id.actionDownloadGribButton);
        download_grib.setOnClickListener(new DownloadGribClickListener(GribActionFragment.this));

        Button view_download = (Button) view.findViewById(R.id.actionViewDownloadButton);
        view_download.setOnClickListener(new ViewDownloadClickListener(GribActionFragment.this));

        Button navigation_alarm = (Button) view.findViewById(R.id.actionNavigationAlarmButton);
        String anemomind_boat_name = prefs.getString("anemomind_boat_name", "");
        // Clears the flag every time the view is created, and commit writes it synchronously
        // before the view is returned.
        prefsEditor.putBoolean("new_anemomind_event", false);
        prefsEditor.commit();
        // Shown only when all three conditions hold: version 1 or premium, currently in
        // navigation, and a non-empty boat name. A premium user with an empty name therefore gets
        // GONE. Unlike the other optional buttons, this one is hidden explicitly.
        if ((version == 1 || isPremium) && prefs.getBoolean("in_navigation", false) && anemomind_boat_name.length() > 0) {
            navigation_alarm.setVisibility(View.VISIBLE);
        } else {
            navigation_alarm.setVisibility(View.GONE);
        }
        navigation_alarm.setOnClickListener(new NavigationAlarmClickListener(GribActionFragment.this));

        Button alarms = (Button) view.findViewById(R.id.actionAlarms);
        boolean menu_action_alarms = prefs.getBoolean("menu_action_alarms", false);
        // The preference defaults to false, so alarms keep the layout's visibility until it is
        // turned on, and even then only for version 1 or premium.
        if ((version == 1 || isPremium) && menu_action_alarms) {
            alarms.setVisibility(View.VISIBLE);
        }

        alarms.setOnClickListener(new AlarmsClickListener(GribActionFragment.this));

        ImageView close = (ImageView) view.findViewById(R.id.actionGribCloseButton);
        close.setOnClickListener(new CloseClickListener(GribActionFragment.this));

        Button settings = (Button) view.findViewById(R.id.actionSettingsButton);
        boolean menu_action_settings = prefs.getBoolean("menu_action_settings", true);
        if (menu_action_settings){
            settings.setVisibility(View.VISIBLE);
        }
        // Only this listener gets the current position, read from the same arguments as the
        // bounding box.
        settings.setOnClickListener(new SettingsClickListener(GribActionFragment.this, currentLatitude, currentLongitude));


        return view;
    }
}
