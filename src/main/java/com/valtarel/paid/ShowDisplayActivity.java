/*
 * Lists the map display settings, read from default shared preferences, as plain text in one text
 * view, and sets the screen title from the version flag.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valtarel.util.LocaleHelper;

public class ShowDisplayActivity extends BaseActivity {
	@Override
	public void attachBaseContext(Context newBase) {
		// The activity is attached to whatever context LocaleHelper.onAttach returns instead of
		// newBase, so every resource lookup below goes through that context.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_settings_layout);

		// the display settings, where SetDisplayActivity and the map keep them
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Each entry is appended as "label : value", and an absent key shows the default passed to
		// getBoolean, for example "wind : true" when display_wind was never stored. The double
		// line breaks after pressure, precipitation and sea temperature split the list into three
		// groups.
		String map_settings = "Map\n";
		// Settings
		map_settings = map_settings + "wind : " + prefs.getBoolean("display_wind", true) + "\n";
		// This second line shows display_wind_map, not display_wind.
		map_settings = map_settings + "wind map : " + prefs.getBoolean("display_wind_map", false) + "\n";
		map_settings = map_settings + "pressure : "+ prefs.getBoolean("display_pressure", true) + "\n\n";
		map_settings = map_settings + "cloud cover : "+ prefs.getBoolean("display_cloud_cover", false) + "\n";
		map_settings = map_settings + "precipitation : "+ prefs.getBoolean("display_precipitation", false) + "\n\n";
		map_settings = map_settings + "air temperature : "+ prefs.getBoolean("display_air_temperature", true) + "\n";
		map_settings = map_settings + "seatemperature : "+ prefs.getBoolean("display_sea_temperature", false) + "\n\n";
		
		TextView tv = (TextView) findViewById(R.id.settings_text_view);
		// The whole list is built before being set, so the text view receives one string in a
		// single call.
		tv.setText(map_settings);

		// read app version from prefs
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String sailgrib_version = sp.getString("sailgrib_free_paid", "0");
		// A non-numeric stored flag makes parseInt throw NumberFormatException; the default "0"
		// takes the first branch.
		int sailgrib_version_int = Integer.parseInt(sailgrib_version);

		if (sailgrib_version_int == 0) { // FREE version
			String free_app_name = getString(R.string.app_name);
			setTitle(free_app_name);
		} else { // PAID version
			String name = getString(R.string.app_name);
			setTitle(name);
		}
	}

}
