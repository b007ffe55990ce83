/*
 * Shows the current atlases available to the user as a multiple-choice list and lets them set
 * which ones are checked. The list rows come from DB_Current_atlas, and a row starts checked when
 * its stored status is 1. The Around Me, All and None buttons change the checks in both the list
 * and the database. Load saves the list's checks, sets preference flags asking for the atlas to be
 * loaded, and finishes with RESULT_OK; Cancel finishes with RESULT_CANCELED. The selection depends
 * on freePaidState (parsed from the "sailgrib_free_paid" string) and the "isPremium" flag: when
 * freePaidState is 1 or premium is true, any set may be checked; otherwise the choice is narrowed
 * to a single atlas.
 */
package com.valtarel.current_atlas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.ListActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.LocaleHelper;

import java.util.ArrayList;

public class CurrentAtlasChooserActivity extends ListActivity {

	/**
	 * Database ids in list-row order; Load turns a row index into an atlas id through this list.
	 */
	public ArrayList atlasIds;
	public ArrayList atlasDescriptions;
	/**
	 * Stored status for each row, where 1 means checked; it is read again after Around Me changes
	 * the database.
	 */
	public ArrayList atlasStatuses;
	public ArrayAdapter adapter;
    public DB_Current_atlas db;
    /**
     * 1 unlocks unrestricted selection; 0 (the default) together with premium false selects the
     * single-atlas branches.
     */
    public int freePaidState;
    public boolean premium;
    public SharedPreferences prefs;
    public Context appContext;
    /**
     * Map centre supplied by the caller; Around Me passes it to the database.
     */
    public double centerLat, centerLon;
    /**
     * Static helper so the anonymous button listeners can read the premium flag through the outer
     * instance.
     */
    public static boolean isPremium(CurrentAtlasChooserActivity currentAtlasChooserActivity) {
		return currentAtlasChooserActivity.premium ;
	}

	@Override
	public void attachBaseContext(Context newBase){
		// Wraps the base context with LocaleHelper so that resources resolve in the locale that
		// helper chooses.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_atlas_chooser);
        appContext = SailGribApp.getAppContext();

        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        // The setting is stored as a string, so it is parsed; a non-numeric stored value throws
        // NumberFormatException here.
        freePaidState = Integer.parseInt(prefs.getString("sailgrib_free_paid",
                "0"));
		premium = prefs.getBoolean("isPremium", false);
        // getExtras returns null when the intent has no extras, so the caller must always attach
        // centerLat and centerLon.
        Bundle extras = getIntent().getExtras();
        centerLat = extras.getDouble("centerLat");
        centerLon = extras.getDouble("centerLon");
        db = new DB_Current_atlas();
        atlasIds = db.getFreeAndBoughtAtlasIds();

        // Sizes the array from the description list, and toArray fills it in row order to match
        // atlasIds and atlasStatuses.
        String[] stringArray = new String[(atlasDescriptions = db
                .getFreeAndBoughtAtlasDescriptions()).size()];
        String descriptionArray[] = (String[]) atlasDescriptions.toArray(stringArray);

		adapter =  new ArrayAdapter<String>(this, R.layout.simple_list_item_multiple_choice, descriptionArray);
		setListAdapter(adapter);
		// getCheckedItemPositions only returns a result in a multiple choice mode.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		atlasStatuses = db.getFreeAndBoughtAtlasesStatus();
		// Each row is cleared first and then checked only if its status is 1. For example,
		// statuses [1,0,1] check rows 0 and 2.
		for (int i = 0; i < atlasStatuses.size(); i++) {
            getListView().setItemChecked(i, false);
            if ((Integer) atlasStatuses.get(i) == 1) {
                getListView().setItemChecked(i, true);
            }
        }
        // Without the paid state or premium, the user is told at once that only one atlas can be
        // chosen.
        if (freePaidState == 0 && !isPremium(this)) {
            Toast.makeText(
                    appContext,
                    getString(R.string.current_atlas_chooser_free_version_one_atlas_only),
                    Toast.LENGTH_LONG).show();
        }
        Button buttonAroundMe = (Button) findViewById(R.id.buttonAroundMe);
        Button buttonAll = (Button) findViewById(R.id.buttonAll);
        Button buttonNone = (Button) findViewById(R.id.buttonNone);
        Button buttonLoad = (Button) findViewById(R.id.buttonLoad);
        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonAroundMe.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database decides which atlases lie around the centre, and the list is then
                // redrawn from the new statuses.
                db.updateAtlasStatusAroundMe(centerLat, centerLon);

                atlasStatuses = db.getFreeAndBoughtAtlasesStatus();
                for (int i = 0; i < atlasStatuses.size(); i++) {
                    getListView().setItemChecked(i, false);
                    if ((Integer) atlasStatuses.get(i) == 1) {
                        // The paid or premium path mirrors every status-1 row. Otherwise only row
                        // 1 can end up checked, so statuses [1,1,1] give just row 1.
                        if (freePaidState == 1 || isPremium(CurrentAtlasChooserActivity.this)) {
                            getListView().setItemChecked(i, true);
                        } else if (freePaidState == 0 && !isPremium(CurrentAtlasChooserActivity.this) && i == 1) {
                            // Free version: only the atlas at position 1 may be checked
                            getListView().setItemChecked(i, true);
                        }
                    }
                }
            }

        });
		buttonAll.setOnClickListener(new Button.OnClickListener() {
			 public void onClick(View v) {
				// Checks every row on screen and marks every atlas as checked in the database.
				if (freePaidState == 1 || isPremium(CurrentAtlasChooserActivity.this)) {
                    for (int i = 0; i < atlasStatuses.size(); i++) {
                        getListView().setItemChecked(i, true);
                        db.updateAllAtlasStatusToChecked();
                    }
                } else {
                    // Free version: only a single atlas is allowed
                    db.updateAtlasStatusToChecked(2);
                    Toast.makeText(
                            appContext,
                            getString(R.string.current_atlas_chooser_free_version_one_atlas_only),
                            Toast.LENGTH_LONG).show();
                }
			}        	 
		});
		 
		 
		buttonNone.setOnClickListener(new Button.OnClickListener() {
			 public void onClick(View v) {
				// Mark all checkbox as unchecked
				
				for (int i = 0; i < atlasStatuses.size(); i++) {
					getListView().setItemChecked(i, false);
				}
				// The database is cleared after the list, so both agree that nothing is selected.
				db.updateAllAtlasStatusToUnchecked();

			}    	 
		});
		
		buttonLoad.setOnClickListener(new Button.OnClickListener() {
			 public void onClick(View v) {
				// Save which atlases selected in the database
				 SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
                if (freePaidState == 1 || isPremium(CurrentAtlasChooserActivity.this)) {
                    for (int i = 0; i < checkedItemPositions.size(); i++) {
                        if (checkedItemPositions.valueAt(i)) {
                            db.updateAtlasStatusToChecked((Integer) atlasIds.get(i));
                        } else {
                            db.updateAtlasStatusToUnChecked((Integer) atlasIds.get(i));
                        }
                    }
                }
                else { // Free version, only one atlas allowed
                    for (int i = 0; i < checkedItemPositions.size(); i++) {
                        // In the restricted branch only index 1 can be stored as checked; every
                        // other entry is written as unchecked.
                        if (checkedItemPositions.valueAt(i) && i == 1) {
                            db.updateAtlasStatusToChecked((Integer) atlasIds.get(i));
                        }
                        else {
                            db.updateAtlasStatusToUnChecked((Integer) atlasIds.get(i));
                        }
                    }
                }
                // Setting the load request to true and the loaded flag to false marks a load as
                // pending for whatever code reads these keys.
                SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("request_to_load_current_atlas", true);
                editor.putBoolean("current_atlas_loaded", false);
				// commit writes the preferences synchronously, before the activity finishes.
				editor.commit();

				// CurrentAtlasInfoActivity starts this screen with request code 1 and finishes
				// itself with the same result.
				setResult(RESULT_OK);
				finish();
			}    	 
		});
		
		buttonCancel.setOnClickListener(new Button.OnClickListener() {
			 public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}    	 
		});
    }

   
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
  
    	 
	}

}
