/*
 * Shows an about page in a web view and sets the screen title, choosing the page from a version
 * flag kept in default shared preferences.
 */
package com.valtarel.paid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.apache.log4j.Logger;

public class ShowAboutActivity extends BaseActivity {
	public Logger logger = Logger.getLogger(ShowAboutActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		WebView webview = (WebView) findViewById(R.id.webview);
		
		// Starts loading the default about page; either branch below issues a second load that
		// replaces it.
		webview.loadUrl(getString(R.string.about_url));
		
		// read app version from prefs
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String sailgrib_version = sp.getString("sailgrib_free_paid", "0");
		// The flag is stored as a string: the default "0" selects the free branch, and a
		// non-numeric value makes parseInt throw NumberFormatException.
		int sailgrib_version_int = Integer.parseInt(sailgrib_version);

		if (sailgrib_version_int == 0) { // FREE version
			String free_app_name = getString(R.string.app_name);
		    setTitle(free_app_name);
		    webview.loadUrl(getString(R.string.about_url_free));
		    
		} else { // PAID version
			String name = getString(R.string.app_name);
		    
		    setTitle(name);
		    webview.loadUrl(getString(R.string.about_url));

		}
	}
}
