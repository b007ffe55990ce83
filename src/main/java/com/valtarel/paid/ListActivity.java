package com.valtarel.paid;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity with a ListView that must have id R.id.list, plus an optional empty view with id
 * R.id.empty.
 */
public class ListActivity extends AppCompatActivity {

	protected ListAdapter mAdapter;
	protected ListView mList;
	public Handler handler = new Handler();
	public boolean hasContent = false;

	public Runnable focusRunnable = new Runnable() {
		public void run() {
			mList.focusableViewAvailable(mList);
		}
	};
	
	/**
	 * This method will be called when an item in the list is selected. Subclasses should
	 * override. Subclasses can call getListView().getItemAtPosition(position) if they need
	 * to access the data associated with the selected item.
	 *
	 * @param l The ListView where the click happened
	 * @param v The view that was clicked within the ListView
	 * @param position The position of the view in the list
	 * @param id The row id of the item that was clicked
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
	}
	
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		onListItemClick((ListView)parent, v, position, id);
	}};
	
	/**
	 * setContentView triggers onContentChanged, which assigns mList. If mList is already set, the
	 * layout is left alone.
	 */
	public final void ensureList() {
		if (mList != null) {
		    return;
		}
		setContentView(R.layout.list_content_simple2);
	}
	
	/**
	 * Get the ListAdapter associated with this activity's ListView.
	 */
	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	/**
	 * Get the ListView 
	 */
	public ListView getListView() {
		ensureList();
		return mList;
	}

	public long getSelectedItemId() {
		return mList.getSelectedItemId();
	}

	public int getSelectedItemPosition() {
		return mList.getSelectedItemPosition();    
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View emptyView = findViewById(R.id.empty);
		mList = (ListView) findViewById(R.id.list);
		// Any layout set on this activity must include R.id.list, or this throws.
		if (mList == null) {
		    throw new RuntimeException(
		    		"Your content must have a ListView whose id attribute is " +
		    		"'R.id.list'");
		}
		if (emptyView != null) {
		    mList.setEmptyView(emptyView);
		}
		mList.setOnItemClickListener(itemClickListener);
		// hasContent is false on the first content change. Later changes reattach the stored
		// adapter to the newly found ListView.
		if (hasContent) {
			setListAdapter(mAdapter);
		}
		// Focus is requested after the current message, once the new view is in place.
		handler.post(focusRunnable);
		hasContent = true;
	}
	
	/**
	 * Provide the adapter for the list view.
	 */
	public void setListAdapter(ListAdapter adapter) {
		synchronized (this) {
			// ensureList guarantees mList is non-null before the adapter is set.
			ensureList();
			mAdapter = adapter;
			mList.setAdapter(adapter);
		}
	}
	
	public void setSelection(int position) {
		mList.setSelection(position);
	}
	
	@Override
	public void onDestroy() {
	    // Removes a still-pending focus request so it does not run after the activity is
	    // destroyed.
	    handler.removeCallbacks(focusRunnable);
	    super.onDestroy();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle state) {
		// The list has to exist before super restores view state into it.
		ensureList();
		super.onRestoreInstanceState(state);
	}
}
