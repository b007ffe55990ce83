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
        fragment.getActivity().startActivity(new Intent().setClassName(fragment.getActivity(), "com.valtarel.nmea.AlarmActivity"));
        CloseClickListener.close(fragment);
    }
}
