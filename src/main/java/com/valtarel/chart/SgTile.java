/*
 * Builds one osmdroid overlay from SgTiles chart files in the custom chart directory, and displays
 * only charts that the offline chart database marks as owned. For each named file that exists, the
 * constructor checks ownership and size in DB_offline_charts. It opens owned files as
 * SgTilesFileArchive, while a size mismatch is only logged. The archives then go through the same
 * provider, provider-array and overlay chain as Mbtile. With an empty name list, or after a setup
 * exception, tilesOverlay stays null, so addOverlay, enable and disable first check it.
 */
package com.valtarel.chart;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class SgTile {
	/**
	 * When true, the per-chart ownership messages also go to the Android log; the log4j logger
	 * receives them either way.
	 */
	public boolean verbose = false;

	public mMapTilefileArchiveProvider archiveProvider;
	public MapTileProviderArray tileProviderArray;
	public String[] tileUrls = new String[] { "http://i.dont.care.org/" };
	public XYTileSource tileSource = new XYTileSource("sgtiles", 1, 20, 256, ".png",
			tileUrls);
	public mTilesOverlay tilesOverlay;

	public MapView mapView;
	public static final String TAG = SgTile.class.getSimpleName();

	public static Logger logger = Logger.getLogger(SgTile.class);

	public DB_offline_charts chartDb;

	public SgTile(MapView mapView, ArrayList<String> fileNames) {
		this.mapView = mapView;
		// The database is opened and its chart count logged on every construction, even when no
		// file names are given.
		this.chartDb = new DB_offline_charts(false);
		Log.d(TAG, "Charts in db: " + this.chartDb.getChartCount());

		// With no file names, no provider or overlay is built.
		if (fileNames.size() > 0) {
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(SailGribApp.getAppContext());
			String custom_chart_dir = prefs.getString(
					"custom_chart_directory",
					SailGribApp.getAppBasePath().getAbsolutePath()
							+ "/"
							+ SailGribApp.getAppContext().getString(
									R.string.custom_chart_directory));

			final SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(
					SailGribApp.getAppContext());

			try {
				IArchiveFile[] archives;
				archives = new IArchiveFile[fileNames.size()];
				boolean owned;
				boolean correctSize;

				for (int i = 0; i < fileNames.size(); i++) {
					File file = new File(custom_chart_dir + "/"
							+ fileNames.get(i));
					if (file.exists()) {
						if (fileNames.get(i).length() > 4) {

							// check ownership and size in db
							owned = this.chartDb
									.isOwned(fileNames.get(i).replaceFirst("",
											""));
							// The size passed is bytes/1024/1000; for example, 2,048,000 bytes
							// gives 2000 / 1000 = 2.0.
							correctSize = this.chartDb.isSizeCorrect(fileNames
									.get(i).replaceFirst("", ""),
									(file.length() / 1024.0) / 1000.0);

							// only display owned charts
							if (owned) {
								if (verbose)
									Log.d(TAG, "SgTile chart " + fileNames.get(i)
											+ " is owned: displaying");
								logger.info("SgTile chart " + fileNames.get(i)
										+ " is owned: displaying");
								try {
									archives[i] = new SgTilesFileArchive(file,
											false);
								} catch (Exception e) {
									Log.e(TAG, "Exception" + e.getMessage());
								}
							} else if (!owned)

							{
								if (verbose)
									Log.d(TAG, "SgTile chart " + fileNames.get(i)
											+ " is not owned: not displaying");
								logger.info("SgTile chart " + fileNames.get(i)
										+ " is not owned: not displaying");
							}

							// A size mismatch only produces log messages and does not stop an
							// owned chart from being displayed.
							if (!correctSize) {
								Log.v(TAG, "For info SgTile chart size "
										+ fileNames.get(i)
										+ " is not correct : "
										+ String.format("actual size is %.2f",
												(file.length() / 1024.0)  / 1024.0)
										+ " / "
										+ String.format("db size is: %.2f",
												this.chartDb.getSize(fileNames
														.get(i).replaceFirst("",""))));
								logger.info(TAG + "For info SgTile chart size "
										+ fileNames.get(i)
										+ " is not correct : "
										+ String.format("actual size is %.2f",
												(file.length() / 1024.0)  / 1024.0)
										+ " / "
										+ String.format("db size is: %.2f",
												this.chartDb.getSize(fileNames
														.get(i).replaceFirst("",""))));
							}
						}
					}
				}

				// Archives are in fileNames order, with null for each skipped file.
				archiveProvider = new mMapTilefileArchiveProvider(
						simpleReceiver, tileSource, archives);
				tileProviderArray = new MapTileProviderArray(tileSource, null,
						new MapTileModuleProviderBase[] { this.archiveProvider });
				// a tile read from the file redraws the map
				tileProviderArray.setTileRequestCompleteHandler(new SimpleInvalidationHandler(mapView));
				tilesOverlay = new mTilesOverlay(tileProviderArray,
						SailGribApp.getAppContext());
				tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
				// The "night_mode" preference inverts tile colors; otherwise the color filter is
				// cleared.
				if (prefs.getBoolean("night_mode", false))
					tilesOverlay.setColorFilter(TilesOverlay.INVERT_COLORS);
				else
					tilesOverlay.setColorFilter(null);
			} catch (Exception e) {
				Log.e(TAG, "Exception" + e.getMessage());
			}

		}
	}

	/**
	 * Adds the overlay only if the constructor built one.
	 */
	public void addOverlay() {
		if (tilesOverlay != null)
			mapView.getOverlays().add(tilesOverlay);
	}

	public void disable() {
		if (tilesOverlay != null)
			tilesOverlay.setEnabled(false);
	}

	public void enable() {
		if (tilesOverlay != null)
			tilesOverlay.setEnabled(true);
	}
}
