/*
 * Menu action that starts the alarms screen from the fragment's activity, then removes the GRIB
 * action fragment.
 */
package com.valtarel.paid;

import android.content.Intent;
import android.view.View;

/**
 * Opens the alarms screen (nmea.AlarmActivity).
 */
public class AlarmsClickListener implements View.OnClickListener {
    private final GribActionFragment fragment;

    public AlarmsClickListener(GribActionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The fragment must still be attached, because getActivity() is null otherwise.
        fragment.getActivity().startActivity(new Intent(fragment.getActivity(), com.valtarel.nmea.AlarmActivity.class));
        CloseClickListener.close(fragment);
    }
}
