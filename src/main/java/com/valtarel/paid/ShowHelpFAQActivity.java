/*
 * Shows the help and FAQ page in a web view and picks the screen title from two preference values.
 */
package com.valtarel.paid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

public class ShowHelpFAQActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(getString(R.string.help_faq_url));
		
		// read app version from prefs
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String sailgrib_version = sp.getString("sailgrib_free_paid", "0");
		int sailgrib_version_int = Integer.parseInt(sailgrib_version);
		
		boolean premium_installed = sp.getBoolean("isPremium", false);

		String name = getString(R.string.app_name);
		setTitle(name);
		// The premium title replaces the app name only when the version flag parses to 0 and
		// isPremium is true; every other combination keeps the app name set just above.
		if (sailgrib_version_int == 0) { // free
		    if (premium_installed) {
		    	setTitle(getString(R.string.premium_app_name));
		    }
		}
	}
}
