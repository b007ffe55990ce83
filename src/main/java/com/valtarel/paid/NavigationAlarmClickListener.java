package com.valtarel.paid;

import android.view.View;

/**
 * Raises a navigation alarm event for the boat (pref new_anemomind_event, which the map screen
 * reads), then closes the action menu.
 */
public class NavigationAlarmClickListener implements View.OnClickListener {
    private final GribActionFragment fragment;

    public NavigationAlarmClickListener(GribActionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        GribActionFragment.getPrefsEditor(fragment).putBoolean("new_anemomind_event", true).commit();
        CloseClickListener.close(fragment);
    }
}
