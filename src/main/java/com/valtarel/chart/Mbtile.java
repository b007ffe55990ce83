/*
 * Builds one osmdroid TilesOverlay that draws map tiles from MBTiles database files found in the
 * custom chart directory. The constructor opens each named file as an archive. It feeds the
 * archives to a file-archive provider, wraps that provider in a MapTileProviderArray, and puts the
 * array behind the overlay. The other methods add the overlay to the map, toggle it, or detach
 * providers. If setup throws, the error is logged and the fields assigned after the failure stay
 * null.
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
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class Mbtile {
	public mMapTilefileArchiveProvider archiveProvider;
	public MapTileProviderArray tileProviderArray;
	public String[] tileUrls;
	public XYTileSource tileSource;
	public TilesOverlay tilesOverlay;

	public MapView mapView;
	public ArrayList fileNames;
	public static final String TAG = Mbtile.class.getSimpleName();

	public static Logger logger = Logger.getLogger(Mbtile.class);

	/**
	 * Indexes match fileNames. A slot stays null when its file is missing, its name has four
	 * characters or fewer, or opening it failed.
	 */
	public IArchiveFile[] archives;

	public Mbtile(MapView mapView, ArrayList<String> fileNames) {
		this.mapView = mapView;
		this.fileNames = fileNames;

		tileUrls = new String[] { "http://i.dont.care.org/" };
		// The arguments are the source name, zoom levels 1 to 20, 256-pixel tiles and the ".png"
		// extension.
		tileSource = new XYTileSource("mbtiles", 1, 20, 256, ".png", tileUrls);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(SailGribApp.getAppContext());
		// A "custom_chart_directory" preference wins; otherwise the directory is the app base path
		// plus the custom_chart_directory string resource.
		String custom_chart_dir = prefs.getString("custom_chart_directory",
				SailGribApp.getAppBasePath().getAbsolutePath() + "/"
						+ SailGribApp.getAppContext().getString(R.string.custom_chart_directory));

		final SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(
				SailGribApp.getAppContext());

		try {
			archives = new IArchiveFile[fileNames.size()];

			for (int i = 0; i < fileNames.size(); i++) {
				File file = new File(custom_chart_dir + "/" + fileNames.get(i));
				if (file.exists()) {
					if ( fileNames.get(i).length() > 4) {
						try {
							archives[i] = MBTilesFileArchive.getDatabaseFileArchive(file);
						} catch (Exception e) {
							Log.e(TAG, "Exception" + e.getMessage());
						}
					}
				}
			}

			archiveProvider = new mMapTilefileArchiveProvider(simpleReceiver,
					tileSource, archives);
			// The provider array holds only the archive provider, so tiles come from the opened
			// files.
			tileProviderArray = new MapTileProviderArray(tileSource,
					null, new MapTileModuleProviderBase[] { this.archiveProvider });
			// a tile read from the file redraws the map
			tileProviderArray.setTileRequestCompleteHandler(new SimpleInvalidationHandler(mapView));
			tilesOverlay = new TilesOverlay(tileProviderArray, SailGribApp.getAppContext());
			tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
			// With the "night_mode" preference on, tile colors are inverted; otherwise any filter
			// is removed.
			if (prefs.getBoolean("night_mode", false))
				tilesOverlay.setColorFilter(TilesOverlay.INVERT_COLORS);
			else
				tilesOverlay.setColorFilter(null);
		}
		catch (Exception e) {Log.e(TAG, "Exception" + e.getMessage());}

	}

	public void addOverlay () {
		mapView.getOverlays().add(tilesOverlay);
	}

	/**
	 * Detaches the whole provider array, if one was built.
	 */
	public void clearCache () {
		if (tileProviderArray != null)
			tileProviderArray.detach();
	}

	/**
	 * Detaches only the archive provider, if one was built.
	 */
	public void detach () {
		if (archiveProvider != null)
			archiveProvider.detach();
	}

	/**
	 * Hides the overlay without removing it from the map's overlay list; enable shows it again.
	 */
	public void disable () {
		tilesOverlay.setEnabled(false);
	}

	public void enable () {
		tilesOverlay.setEnabled(true);
	}
}
