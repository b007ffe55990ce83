package com.valtarel.paid;

import android.content.Intent;
import android.view.View;

/**
 * Shows the GRIB files of the download folder; the host receives the chosen file as the result
 * extra FileName.
 */
public class ViewDownloadClickListener implements View.OnClickListener {
    private final GribActionFragment fragment;

    public ViewDownloadClickListener(GribActionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getActivity().startActivityForResult(new Intent(fragment.getActivity(), GribFilePickerActivity.class), MainActivity.REQUEST_OPEN_GRIB);
        CloseClickListener.close(fragment);
    }
}
