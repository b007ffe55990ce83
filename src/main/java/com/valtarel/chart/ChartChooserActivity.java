/*
 * Lists the chart tile files found in the app's custom chart directory as a multiple-choice list
 * and pre-checks every row whose name appears in the comma-separated "loaded_mbtiles_charts" or
 * "loaded_sgtiles_charts" preference. The Load button clears both strings, rebuilds them from the
 * checked rows by testing each name for ".mbtiles" or ".sgtiles", commits them and finishes with
 * RESULT_OK; Cancel finishes with RESULT_CANCELED. The static accessors read and write fields of
 * the instance passed to them, which is how the anonymous click listeners share the activity's
 * state. When no chart list can be built, a dialog is shown whose OK button cancels.
 */
package com.valtarel.chart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.valtarel.R;
import com.valtarel.paid.ListActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.AESHelper;
import com.valtarel.util.LocaleHelper;

/**
 * Unchecked warnings are suppressed because chartAdapter is declared as a raw ArrayAdapter.
 */
@SuppressWarnings("unchecked")
public class ChartChooserActivity extends ListActivity {
	
	public static final String LOG_TAG = ChartChooserActivity.class.getSimpleName();
	public ArrayAdapter chartAdapter;
	/**
	 * Comma-separated chart names, seeded from preferences in onCreate and then cleared and
	 * rebuilt by the Load button, where each appended name keeps a trailing comma, e.g.
	 * "a.mbtiles,b.mbtiles,".
	 */
	public String loadedMbtilesCharts;
	public String loadedSgtilesCharts;
	public String[] chartNames;
	public Activity activity;
	public Context context;
	public SharedPreferences preferences;
	public double centerLat;
	public double centerLon;
	
	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// For request code 1 with RESULT_OK, the "authAccount" extra is passed through
		// AESHelper.encrypt and stored under "gmae"; an exception there is only logged, and the
		// activity still finishes with RESULT_OK.
		if (requestCode == 1) {
	         if(resultCode == RESULT_OK){      
	        	String newaccount = data.getStringExtra("authAccount");
	        	try {
					SharedPreferences.Editor editor = preferences.edit();
	   				editor.putString("gmae", AESHelper.encrypt(newaccount));
	   				editor.commit();
				} catch (Exception e) {
					Log.e(LOG_TAG, "" + e.getMessage());
				}
	            this.setResult(RESULT_OK, new Intent());
				this.finish();
	         }
	     }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_chart_chooser);
		this.activity = this;

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras or this line throws; Bundle.getDouble returns 0.0
		// for an absent key.
		this.centerLat = extras.getDouble("centerLat");
		this.centerLon = extras.getDouble("centerLon");
		this.context = this;
		
    	// Get a Shared Preference handle
    	preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Get the custom chart directory
		final String path = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + getString(R.string.custom_chart_directory);

		// Keep the loaded chart names
		loadedMbtilesCharts = preferences.getString("loaded_mbtiles_charts", "");
		// split(",") drops trailing empty strings, so "a,b," gives ["a","b"], while an empty
		// preference gives [""], which only an empty chart name could match.
		String[] alreadyLoadedMbtilesChartName = loadedMbtilesCharts.split(",");
		loadedSgtilesCharts = preferences.getString("loaded_sgtiles_charts", "");
		String[] alreadyLoadedSgtilesChartName = loadedSgtilesCharts.split(",");
		
		// Get the list of charts
		chartNames = ChartTilesFileList.getChartTilesList(path, "alphabetical");
		// A null list sends control to the else branch, which reports a missing chart directory.
		if (chartNames != null) {

			// ArrayAdapter to display the list
			chartAdapter = new ArrayAdapter(this, R.layout.simple_list_item_multiple_choice, chartNames);
			setListAdapter(chartAdapter);
			getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			
			// Check the ones that are already loaded
			for (int i = 0; i < chartNames.length; i++) {
				// Each row is cleared first and then checked if its name equals, ignoring case,
				// any entry of either stored list; e.g. a stored "Bay.MBTILES," checks the row
				// "bay.mbtiles".
				getListView().setItemChecked(i, false);
				for (int j = 0; j < alreadyLoadedMbtilesChartName.length; j++) {
					if (chartNames[i].equalsIgnoreCase(alreadyLoadedMbtilesChartName[j])) {
						getListView().setItemChecked(i, true);
					}
				}
				for (int j = 0; j < alreadyLoadedSgtilesChartName.length; j++) {
					if (chartNames[i].equalsIgnoreCase(alreadyLoadedSgtilesChartName[j])) {
						getListView().setItemChecked(i, true);
					}
				}
			}
			
			final Button buttonLoad = (Button) findViewById(R.id.buttonLoad);
			final Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
			final Button buttonAll = (Button) findViewById(R.id.buttonAll);
			final Button buttonNone = (Button) findViewById(R.id.buttonNone);
			
			// Button "Select all"
			buttonAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The loop bound is the chartNames length, which equals the adapter's row
					// count because the adapter was built from that same array.
					for (int i = 0; i < getChartNames(ChartChooserActivity.this).length; i++) {
						getListView().setItemChecked(i, true);
					}
				}
			});
			
			// Button "Select none"
			buttonNone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					for (int i = 0; i < getChartNames(ChartChooserActivity.this).length; i++) {
						getListView().setItemChecked(i, false);
					}
				}
			});

			// Button "Load"
			buttonLoad.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					
					// Store the selected charts
					setLoadedMbtilesCharts(ChartChooserActivity.this, "");
					setLoadedSgtilesCharts(ChartChooserActivity.this, "");
					
					// The array can hold positions mapped to false, which is why each entry's
					// value is tested before its key is used.
					SparseBooleanArray checked = getListView().getCheckedItemPositions();
					for (int i = 0; i < checked.size(); i++) {
						if (checked.valueAt(i) == true) {
							// The tests work on the lowercased name, so ".MBTILES" also matches; a
							// name containing both extensions would be appended to both lists.
							if (getListView().getItemAtPosition(checked.keyAt(i)).toString().toLowerCase().contains(".mbtiles"))
								appendLoadedMbtilesCharts(ChartChooserActivity.this, getListView().getItemAtPosition(checked.keyAt(i)) + ",");
							if (getListView().getItemAtPosition(checked.keyAt(i)).toString().toLowerCase().contains(".sgtiles"))
								appendLoadedSgtilesCharts(ChartChooserActivity.this, getListView().getItemAtPosition(checked.keyAt(i)) + ",");
						}
					}
					// Store the settings
			    	SharedPreferences.Editor editor = getPreferences(ChartChooserActivity.this).edit();
					editor.putString("loaded_mbtiles_charts", getLoadedMbtilesCharts(ChartChooserActivity.this));
					editor.putString("loaded_sgtiles_charts", getLoadedSgtilesCharts(ChartChooserActivity.this));
		   			editor.commit();
		   			
		   			// Reset the offline chart disclosure flag when charts are selected
		   			if (checked.size() > 0) {
		   				editor.putBoolean("offline_chart_disclosure_shown", false);
		   				editor.commit();
		   			}
		            // The returned intent carries no extras; the caller learns only the result
		            // code.
		            Intent data = new Intent();
		            setResult(Activity.RESULT_OK, data);
					finish();
					
				}
			});
			
			// Button "Cancel"
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		            Intent data = new Intent();
		            setResult(Activity.RESULT_CANCELED, data);
					finish();
				}
			});
			
		} else {
			// There is no Custom Chart directory
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(context.getString(R.string.chart_chooser_title_directory_not_exists))
            .setMessage(R.string.chart_chooser_message_directory_not_exists)
            .setPositiveButton(R.string.dialog_msg_ok, 
                	new DialogInterface.OnClickListener() { 
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
				            Intent data = new Intent();
				            setResult(Activity.RESULT_CANCELED, data);
				            finish();
						}
					}
            ).show();
		}
		
	}

	/**
	 * Multiple-choice mode lets the list toggle a row's check state on tap, so no handling is
	 * added here.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	/**
	 * These static helpers keep no static state; each reads or writes the given activity's fields.
	 */
	public static String[] getChartNames(ChartChooserActivity context) {
		return context.chartNames;
	}
	
	public static String getLoadedMbtilesCharts(ChartChooserActivity context) {
		return context.loadedMbtilesCharts;
	}

	public static String setLoadedMbtilesCharts(ChartChooserActivity context, String charts) {
		return context.loadedMbtilesCharts = charts;
	}

	/**
	 * String concatenation appends the entry's toString() form, and the method returns the updated
	 * string.
	 */
	public static String appendLoadedMbtilesCharts(ChartChooserActivity context, Object entry) {
		return context.loadedMbtilesCharts += entry;
	}

	public static String getLoadedSgtilesCharts(ChartChooserActivity context) {
		return context.loadedSgtilesCharts;
	}

	public static String setLoadedSgtilesCharts(ChartChooserActivity context, String charts) {
		return context.loadedSgtilesCharts = charts;
	}

	public static String appendLoadedSgtilesCharts(ChartChooserActivity context, Object entry) {
		return context.loadedSgtilesCharts += entry;
	}

	public static SharedPreferences getPreferences(ChartChooserActivity context) {
		return context.preferences;
	}

}
