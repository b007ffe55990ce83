package com.valtarel.paid;

import android.content.Intent;
import android.view.View;

/**
 * Opens the GRIB file list; the host receives the chosen file as the result extra FileName.
 */
public class OpenGribClickListener implements View.OnClickListener {
    private final GribActionFragment fragment;

    public OpenGribClickListener(GribActionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getActivity().startActivityForResult(new Intent(fragment.getActivity(), GribFileListActivity.class), MainActivity.REQUEST_OPEN_GRIB);
        CloseClickListener.close(fragment);
    }
}
