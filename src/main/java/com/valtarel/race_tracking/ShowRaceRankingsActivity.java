/*
 * Shows HTML ranking files from the race directory in a WebView, newest first, with a spinner to
 * switch between them. onCreate fills the spinner from listRankingFiles, whose entries are bare
 * file names that are joined to rankingDirPath to rebuild each path. The first entry is loaded
 * straight away, and choosing another entry loads that file by name. When no ranking file exists,
 * a single placeholder entry is shown, and a file existence check guards every load.
 */
package com.valtarel.race_tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.valtarel.R;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Render ranking results HTLM files into a webview
 */
public class ShowRaceRankingsActivity extends BaseActivity {
	public static final String logTag = ShowRaceRankingsActivity.class.getSimpleName();
	public static final String rankingDirPath = SailGribApp.getAppBasePath().getAbsolutePath() + SailGribApp.getRacePath();
	public Spinner rankingSpinner;
	public ArrayAdapter rankingAdapter;
	public CharSequence[] rankingNames;

	/**
	 * Creates the directory if needed, then returns the names containing rank_ sorted by
	 * modification time, newest first; returns a one-item placeholder when none match and null
	 * when the directory still does not exist after mkdirs.
	 */
	public final CharSequence[] listRankingFiles() {

		File ranksTmp = new File(rankingDirPath);
		try {
			ranksTmp.mkdirs();
		} catch (SecurityException se) {
			Log.e(logTag, "unable to write on the sd card " + se.toString());
		}

		CharSequence[] items;
		if (ranksTmp.exists()) {
			File[] ranks = ranksTmp.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.contains("rank_");
				}
			});

			if (ranks.length > 0) {
				// Sort all ranking files by date descending, latest first, oldest at the end
				Arrays.sort(ranks, new Comparator<File>() {
					@Override
					public int compare(File f1, File f2) {
						return Long.valueOf(f2.lastModified()).compareTo(
								f1.lastModified());
					}
				});

				// Only names are kept, so each caller rebuilds the full path by joining
				// rankingDirPath, a slash and the name.
				items = new CharSequence[ranks.length];

				for (int i = 0; i < ranks.length; i++) {
					items[i] = ranks[i].getName();
				}
			} else {
				items = new CharSequence[]{"no ranking file found"};
			}
		} else {
			items = null;
		}
		return items;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.track_race_ranking);

		final Context context = this;

		// check if it's the premium or not
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int sailgrib_free_paid = Integer.parseInt(prefs.getString("sailgrib_free_paid", "0"));
		boolean isPremium = prefs.getBoolean("isPremium", false);
		setTitle(getString(R.string.app_name));
		if (sailgrib_free_paid == 0 && isPremium) {
			setTitle(getString(R.string.premium_app_name));
		}

		// Use webview to show nice table for ranking
		final WebView webview = (WebView) findViewById(R.id.webview);

		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setDisplayZoomControls(false);

		WebSettings settings = webview.getSettings();
		settings.setTextSize(WebSettings.TextSize.SMALLEST);
		settings.setJavaScriptEnabled(true);
		// Pages may read files from app storage, but scripts in a page loaded from a file URL get
		// no access to other file or universal origins.
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);

		// Set WebViewClient to handle URL loading
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Load the URL if it's a file or local asset
				if (request.getUrl().toString().startsWith("file://")) {
					view.loadUrl(request.getUrl().toString());
					return true; // Indicate that we have handled this request
				}
				return super.shouldOverrideUrlLoading(view, request);
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				Log.e("WebView", "Error loading URL: " + error.getDescription());
			}
		});

		rankingSpinner = (Spinner) findViewById(R.id.spinnerRanking);

		rankingNames = listRankingFiles();
		// Replacing null with the placeholder keeps rankingNames non-empty, so reading index 0
		// below is always within bounds.
		if (rankingNames == null) {
			rankingNames = new CharSequence[]{"no ranking file found"};
		}
		rankingAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item_route, rankingNames);
		rankingSpinner.setAdapter(rankingAdapter);
		rankingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		rankingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView adapter, View view, int position, long id) {

				try {
					// The spinner position indexes rankingNames directly, which holds because the
					// adapter was built from this same array.
					String filename = (String) rankingNames[rankingSpinner.getSelectedItemPosition()];
					// The existence check makes the placeholder entry load nothing unless a file
					// with that exact name exists.
					if (new File(rankingDirPath + "/" + filename).exists()) {
						webview.loadUrl("file://" + rankingDirPath + "/" + filename);
					}
				} catch (Exception e) {
					Log.e("TAG", " " + e.getMessage());
				}
			}

			@Override
			public void onNothingSelected(AdapterView arg0) {

			}
		});

		// Load the latest ranking file from race file directory
		String fileName = (String) rankingNames[0];
		// Index 0 is the newest file after sorting, so the latest ranking is shown before any
		// selection is made.
		File htmlRankFile = new File(ShowRaceRankingsActivity.rankingDirPath + "/" + fileName);
		if (htmlRankFile.exists()) {
			webview.loadUrl("file://" + ShowRaceRankingsActivity.rankingDirPath + "/" + fileName);
		}
	}
}
