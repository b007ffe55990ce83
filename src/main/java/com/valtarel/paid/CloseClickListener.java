/*
 * Removes the GRIB action fragment; the other menu listeners call the static close so they all
 * close the menu the same way.
 */
package com.valtarel.paid;

import android.view.View;

/**
 * Closes the GRIB action menu.
 */
public class CloseClickListener implements View.OnClickListener {
    private final GribActionFragment fragment;

    public CloseClickListener(GribActionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        close(fragment);
    }

    public static void close(GribActionFragment fragment) {
        // commit() applies the removal later, not before this method returns.
        fragment.getFragmentManager().beginTransaction().remove(fragment).commit();
    }
}
