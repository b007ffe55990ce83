/*
 * Lets the user type part of a harbor name, shows the matching harbors from the tide database and
 * opens the tide screen for the chosen one. Each text change queries DB_Tides again with the full
 * field text and rebuilds the list adapter. A tap resolves the harbor id from the same query text
 * and row position, stores a selection flag and the id in the default shared preferences, and
 * starts TideShowActivity with the harbor's coordinates. When the activity resumes with that flag
 * set it finishes, so it closes after returning from the tide screen.
 */
package com.valtarel.paid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.valtarel.tide.DB_Tides;
import com.valtarel.tide.TideShowActivity;

import java.util.ArrayList;

public class SearchHarborActivity extends BaseActivity {

	public DB_Tides harborDb;
	public EditText searchField;
	/**
	 * Rows shown in the list; replaced by a fresh result list on every text change.
	 */
	public ArrayList harborNames = new ArrayList();
	public ListView listView;
	public int queryLength = 0;
	/**
	 * Current field text, reused on click so the id lookup uses the same filter as the visible
	 * list.
	 */
	public String query = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.harbor_search_title));
		setContentView(R.layout.harbor_search);

		harborDb = new DB_Tides(this);
		listView = (ListView) findViewById(R.id.ListView01);
		searchField = (EditText) findViewById(R.id.EditText01);
		// An empty query fills the list before anything is typed.
		harborNames = harborDb.getHarborLike("");
		listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, harborNames));

		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				queryLength = searchField.getText().length();
				// Empties the list the current adapter holds before the new query result replaces
				// it.
				harborNames.clear();
				query = searchField.getText().toString();
				harborNames = harborDb.getHarborLike(query);
				listView.setAdapter(new ArrayAdapter(SearchHarborActivity.this, android.R.layout.simple_list_item_1, harborNames));

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				int harborId;

				// The id comes from the query text and the tapped row position, not from the row's
				// text, so both database calls must list harbors in the same order.
				harborId = harborDb.getHarborIdLike(query, position);

				double latitude = harborDb.getHarborLatitude(harborId);
				double longitude = harborDb.getHarborLongitude(harborId);

				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

				// save parameters in preferences
				SharedPreferences.Editor editor = sharedPrefs.edit();
				// harbor_search_flag tells onResume to close this screen; nothing here sets it
				// back to false.
				editor.putBoolean("harbor_search_flag", true);
				editor.putInt("harbor_search_id", harborId);
				editor.commit();

				// Coordinates go to the tide screen as the extras mLatitude and mLongitude.
				Intent i = new Intent(SearchHarborActivity.this, TideShowActivity.class);
				i.putExtra("mLatitude", latitude);
				i.putExtra("mLongitude", longitude);
				startActivity(i);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// when a location has been selected
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		// Also true if an earlier selection left the flag set, in which case the screen closes as
		// soon as it resumes.
		if (sharedPrefs.getBoolean("harbor_search_flag", false)) {
			finish();
		}

	}

}
