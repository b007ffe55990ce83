/*
 * Builds an osmdroid tile overlay whose tiles are read from local encrypted archive files instead
 * of the network. The constructor opens a read-only GeogarageTilesFileArchive for each path, keyed
 * with the stored geogarage_username preference. It chains them through
 * mMapTilefileArchiveProvider and a MapTileProviderArray into an mTilesOverlay and applies
 * night-mode colour inversion. If the path list is empty or construction throws, tilesOverlay
 * stays null, and addOverlay, enable and disable then do nothing.
 */
package com.valtarel.chart;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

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

public class GeogarageTile {
	
	public mMapTilefileArchiveProvider tileProvider;
	public MapTileProviderArray tileProviderArray;
	public XYTileSource tileSource;
	public mTilesOverlay tilesOverlay;
	public MapView mapView;
	public boolean loaded=false;
	public static Logger logger = Logger.getLogger(GeogarageTile.class);
	public static final String TAG = GeogarageTile.class.getSimpleName();
	/**
	 * XYTileSource requires a base URL array, but the only provider below reads from archives and
	 * never fetches from it.
	 */
	public String[] tileUrls  = { "http://i.dont.care.org/" };
	
	
	public GeogarageTile(MapView mapView, ArrayList<String> filePathList) {
		this.mapView = mapView;
    // Zoom 1 to 20, 256-pixel square tiles with a ".png" extension.
    tileSource	= new XYTileSource("ggtiles", 1, 20, 256, ".png", tileUrls);

    try {
	    // An empty list returns early, leaving tileProvider and tilesOverlay null; a null list
	    // throws and is caught below.
	    if (filePathList.size() <= 0)
	    	return;

	    final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
			// The username forms the first part of each archive's password; it defaults to an
			// empty string.
			final String userKey = mPrefs.getString("geogarage_username", "");

	    final SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(SailGribApp.getAppContext());
	
	    IArchiveFile[] fa = new IArchiveFile[filePathList.size()];
	    
	    for (int i=0;i < filePathList.size();i++) {
	    			File file = new File(filePathList.get(i));
		        // false opens each archive read-only.
		        fa[i] = new GeogarageTilesFileArchive(file, userKey, false);
	    }
	    
	    tileProvider = new mMapTilefileArchiveProvider(simpleReceiver, tileSource, fa);
	    // tileProvider is the only module, so tiles missing from the archives are never requested
	    // from elsewhere.
	    tileProviderArray = new MapTileProviderArray(tileSource, null, new MapTileModuleProviderBase[] {tileProvider});
	    // a tile read from the file redraws the map
	    tileProviderArray.setTileRequestCompleteHandler(new SimpleInvalidationHandler(mapView));
	    tilesOverlay = new mTilesOverlay(tileProviderArray, SailGribApp.getAppContext());
	    // Tiles still loading draw transparent rather than a background.
	    tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
	    
	    boolean nightmode = mPrefs.getBoolean("night_mode", false);
	    // Night mode inverts tile colours; otherwise any earlier filter is cleared.
	    if (nightmode) {
	    		tilesOverlay.setColorFilter(TilesOverlay.INVERT_COLORS);
	    } else {
	    		tilesOverlay.setColorFilter(null);
	    }
    } catch (Exception e) {
			// Only logged, so the object may be left half built with tilesOverlay null.
			Log.e(TAG, "Exception" + e.getMessage());
    }
    
	}
	
	/**
	 * The overlay is shown only after this call; enable and disable toggle it afterwards.
	 */
	public void addOverlay() {
    if (tilesOverlay != null) {
    		mapView.getOverlays().add(tilesOverlay);
    }
	}
	
	public void disable() {
		if (tilesOverlay != null) {
			tilesOverlay.setEnabled(false);
		}
	}
	public void enable() {
		if (tilesOverlay != null) {
			tilesOverlay.setEnabled(true);
		}
	}

}
