/*
 * Entry screen for current atlases that offers three choices: all, a chosen subset, or none. All
 * checks every atlas in DB_Current_atlas when freePaidState is 1 or premium is true. Otherwise it
 * clears every atlas, checks only atlas 2 and shows a notice. In both cases it then sets the
 * load-request preference flags and returns RESULT_OK. Subset opens CurrentAtlasChooserActivity
 * with the same map centre, and onActivityResult passes that screen's OK or CANCELED result up
 * before finishing. None clears every atlas and returns RESULT_CANCELED.
 */
package com.valtarel.current_atlas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.SailGribApp;

public class CurrentAtlasInfoActivity extends BaseActivity {

    public DB_Current_atlas db;
    public int freePaidState;
    public boolean premium;
    public SharedPreferences prefs;
    public double centerLat;
    public double centerLon;
    public Context appContext;
    /**
     * Static accessor for the premium flag, used from inside the anonymous listeners.
     */
    public static boolean isPremium(CurrentAtlasInfoActivity currentAtlasInfoActivity) {
		return currentAtlasInfoActivity.premium ;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_atlas_info);
        appContext = SailGribApp.getAppContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The paid state is stored as a string, so a non-numeric value would throw
        // NumberFormatException here.
        freePaidState = Integer.parseInt(prefs.getString("sailgrib_free_paid", "0"));
		premium = prefs.getBoolean("isPremium", false);
        TextView textViewAtlasInfo = (TextView) findViewById(R.id.textViewAtlasInfo);
        textViewAtlasInfo.setMovementMethod(new ScrollingMovementMethod());
        // Get passed extra parameters:
        Bundle extras = getIntent().getExtras();
        // The centre is only stored here, to be passed on to the chooser screen by the Subset
        // button.
        centerLat = extras.getDouble("centerLat");
        centerLon = extras.getDouble("centerLon");

        db = new DB_Current_atlas();

    }

    @Override
	public void onResume() {
		super.onResume();
		// The listeners are bound in onResume, so each resume replaces them with fresh ones that
		// read the current fields.
		Button buttonAll = (Button) findViewById(R.id.buttonAll);
		Button buttonSubset = (Button) findViewById(R.id.buttonSubset);
		Button buttonNone = (Button) findViewById(R.id.buttonNone);
        buttonAll.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                if (freePaidState == 1 || isPremium(CurrentAtlasInfoActivity.this)) {
                    db.updateAllAtlasStatusToChecked();
                }
                else { // Free version, only one atlas allowed
                    // Clearing everything before checking atlas 2 leaves exactly one atlas checked
                    // in the restricted case.
                    db.updateAllAtlasStatusToUnchecked();
                    db.updateAtlasStatusToChecked(2);
                    Toast.makeText(
                            appContext,
                            getString(R.string.current_atlas_chooser_free_version_one_atlas_only),
                            Toast.LENGTH_LONG).show();
                }
                // The flags mark that the current atlas must be loaded again, and commit writes
                // them before finish.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("request_to_load_current_atlas", true);
                editor.putBoolean("current_atlas_loaded", false);
                editor.commit();
                setResult(RESULT_OK);
                finish();
            }

        });
		buttonSubset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Request code 1 is the code that onActivityResult tests for.
                Intent intent = new Intent(CurrentAtlasInfoActivity.this,
                        CurrentAtlasChooserActivity.class);
                intent.putExtra("centerLat", centerLat);
                intent.putExtra("centerLon", centerLon);
                startActivityForResult(intent, 1);
			}
		});
		
		buttonNone.setOnClickListener(new Button.OnClickListener() {
			 public void onClick(View v) {
				db.updateAllAtlasStatusToUnchecked();
				// None clears the database and reports a cancel, so the caller does not load
				// anything.
				setResult(RESULT_CANCELED);
				finish();
			}    	 
		});
   	
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results from any other request code are ignored, and a result that is neither OK nor
        // CANCELED leaves this screen open.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
            	setResult(RESULT_OK);
            	finish();
            }
            if (resultCode == RESULT_CANCELED) {
            	setResult(RESULT_CANCELED);
            	finish();
            }
        }
    } //onActivityResult
}
