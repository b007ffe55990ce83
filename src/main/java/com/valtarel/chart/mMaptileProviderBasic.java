package com.valtarel.chart;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * The app's online tile provider: osmdroid's basic provider (file cache, archives, download), on
 * OpenStreetMap tiles unless a tile source is given.
 */
public class mMaptileProviderBasic extends MapTileProviderBasic {

	public mMaptileProviderBasic(Context context) {
		this(context, TileSourceFactory.DEFAULT_TILE_SOURCE);
	}

	public mMaptileProviderBasic(Context context, ITileSource tileSource) {
		super(context, tileSource);
	}
}
