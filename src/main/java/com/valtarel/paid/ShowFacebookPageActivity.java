/*
 * Shows a fixed web page in a web view and keeps link navigation inside that view. When a loaded
 * page title contains 404, it asks whether to open the page in an external browser activity. The
 * inner clients reach the outer activity through the static getContext and getActivity helpers,
 * which return fields holding the instance itself. Each dialog choice finishes the activity.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ShowFacebookPageActivity extends  BaseActivity {
	public final String facebookUrl="http://www.facebook.com/examplepage";
	public WebView webView;
	/**
	 * Both fields hold this instance, so the inner clients and listeners can pass the outer
	 * activity wherever a Context or an Activity is required.
	 */
	public Context context = this;
	public Activity activity = this;

	public static Context getContext(ShowFacebookPageActivity s) {
		return s.context;
	}

	public static Activity getActivity(ShowFacebookPageActivity s) {
		return s.activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		webView = (WebView) findViewById(R.id.webview);
		// The page load is requested here, before the clients are set, and again at the end of
		// onCreate, once both clients are installed.
		webView.loadUrl(facebookUrl);
		webView.setWebViewClient(new FacebookWebViewClient());
		webView.setWebChromeClient(new FacebookChromeClient());

		// read app version from prefs
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String sailgrib_version = sp.getString("sailgrib_free_paid", "0");
		int sailgrib_version_int = Integer.parseInt(sailgrib_version);

		if (sailgrib_version_int == 0) { // free
			String free_app_name = getString(R.string.app_name);
			setTitle(free_app_name);
		} else { // pay
			String name = getString(R.string.app_name);
			setTitle(name);
		}
		webView.loadUrl(facebookUrl);
	}

	// Setup a custom WebViewClient, so that links visited in the webview
	// are consumed and not forwarded to the browser
	public class FacebookWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView webView, int errorCode,
				String description, String failingUrl) {
			// A load failure only produces a short toast carrying the description WebView
			// supplies; the view is left as it is.
			Toast.makeText(getContext(ShowFacebookPageActivity.this), description,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Loading the url in the same view and returning true keeps every followed link inside
			// this activity instead of handing it to another app.
			webView.loadUrl(url);

			return true;
		}
	}

	// Offers to open the page in Google Chrome when the page title reports
	// a 404 error
	public class FacebookChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

			// This is a substring test, so any title containing 404 opens the dialog.
			if (title.contains("404")) { // if page not found
				// stop page loading
				view.stopLoading();

				new AlertDialog.Builder(getActivity(ShowFacebookPageActivity.this))
						.setTitle(
								ShowFacebookPageActivity.this
										.getString(R.string.meteoconsult_404_alert_title))
						.setMessage(
								ShowFacebookPageActivity.this
										.getString(R.string.meteoconsult_404_alert_message))
						.setPositiveButton(
								ShowFacebookPageActivity.this
										.getString(R.string.meteoconsult_404_alert_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											// Try to launch Google Chrome with the
											// page
											Intent i = new Intent(
													Intent.ACTION_MAIN);
											// The explicit component targets one browser's main
											// activity. If that package is not installed,
											// startActivity throws ActivityNotFoundException,
											// which is handled below.
											i.setComponent(ComponentName
													.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
											i.addCategory(Intent.CATEGORY_LAUNCHER);
											// The page address goes in the intent data so that the
											// launched activity receives it.
											i.setData(Uri.parse(facebookUrl));

											startActivity(i);
											// Finishing right after the launch leaves the user in
											// the other app rather than back on the failed page.
											ShowFacebookPageActivity.this.finish();
										} catch (ActivityNotFoundException e) {
											Toast.makeText(
													getContext(ShowFacebookPageActivity.this),
													ShowFacebookPageActivity.this
															.getString(R.string.meteoconsult_404_alert_chrome_not_installed),
													Toast.LENGTH_SHORT).show();

											// Whether the launch fails here or the user declines
											// in the negative button, the activity closes, so the
											// page with the 404 title is not left on screen.
											ShowFacebookPageActivity.this.finish();
										}
									}
								})
						.setNegativeButton(
								ShowFacebookPageActivity.this
										.getString(R.string.meteoconsult_404_alert_no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ShowFacebookPageActivity.this.finish();
									}
								}).show();
			}
		}
	}

}
