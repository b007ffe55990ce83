package com.valtarel.paid;

import android.view.View;

/**
 * Starts a GRIB request for the visible map (or the custom region), then closes the action menu.
 */
public class DownloadGribClickListener implements View.OnClickListener {
    private final GribActionFragment fragment;

    public DownloadGribClickListener(GribActionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MainActivity mainActivity = (MainActivity) fragment.getActivity();
        CloseClickListener.close(fragment);
        GribRequest.requestGribForMapView(mainActivity, mainActivity.customGribRegion, mainActivity.customGribRegionPointsOverlay,
                mainActivity.internetFileDownloadCallbacks);
    }
}
