package com.valtarel.chart;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * The overlay that draws an offline chart's tiles over the base map.
 */
public class mTilesOverlay extends TilesOverlay {

	public mTilesOverlay(MapTileProviderBase tileProvider, Context context) {
		super(tileProvider, context);
	}
}
