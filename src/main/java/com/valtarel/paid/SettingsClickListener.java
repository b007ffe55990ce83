/*
 * Starts SetSettingsActivity from the fragment's activity with a plain intent that carries no
 * extras, then calls CloseClickListener.close on the fragment. The coordinates kept by the
 * constructor are not put into that intent.
 */
package com.valtarel.paid;

import android.content.Intent;
import android.view.View;

/**
 * Opens the GRIB settings screen (the current position is kept for it).
 */
public class SettingsClickListener implements View.OnClickListener {
    private final GribActionFragment fragment;
    private final double latitude, longitude;

    public SettingsClickListener(GribActionFragment fragment, double latitude, double longitude) {
        this.fragment = fragment;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void onClick(View v) {
        // fragment.getActivity() must be non-null at click time, because it gives both the context
        // and the starter of the intent.
        fragment.getActivity().startActivity(new Intent(fragment.getActivity(), SetSettingsActivity.class));
        CloseClickListener.close(fragment);
    }
}
