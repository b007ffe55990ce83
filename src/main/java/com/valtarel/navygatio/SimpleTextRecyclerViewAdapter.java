package com.valtarel.navygatio;

import android.view.View;

/**
 * List of plain text rows; a form that shows one is told which row was tapped.
 */
public class SimpleTextRecyclerViewAdapter {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
