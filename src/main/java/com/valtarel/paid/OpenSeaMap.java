/*
 * Builds a seamark tile layer from the OpenSeaMap tile service, loaded through
 * mMaptileProviderBasic, to draw over the base map. The constructor only configures the layer, and
 * addOverlay must be called to show it.
 */
package com.valtarel.paid;

import android.content.Context;
import android.graphics.Color;

import com.valtarel.chart.mMaptileProviderBasic;

import org.apache.log4j.Logger;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * This class handle the openseamap layer
 */
public class OpenSeaMap{

	public static Logger log = Logger.getLogger(OpenSeaMap.class);
	public MapView mapView;
	public MapTileProviderBase tileProvider;
	public TilesOverlay seaMapOverlay;

	public OpenSeaMap(MapView map){

		this.mapView = map;

		Context context = SailGribApp.getAppContext();
		// create a MapTileProviderBase with internet tilesource
		tileProvider = new mMaptileProviderBasic(context);

		//add the tilesource provider to the tilesOverlay
		seaMapOverlay = new TilesOverlay(tileProvider, context);
		// remove borders 
		seaMapOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
		// Transparent loading background and grid lines, with no loading drawable, keep tiles that
		// have not arrived from covering the base map.
		seaMapOverlay.setLoadingLineColor(Color.TRANSPARENT); 
		seaMapOverlay.setLoadingDrawable(null);
		
		// Tiles cover zoom levels 3 to 18 and are 256-pixel PNG images.
		XYTileSource tileSource = new XYTileSource("OpenSeaMap", 3, 18, 256, ".png",new String[] {"https://tiles.openseamap.org/seamark/"}, "OpenSeaMap");

		tileProvider.setTileSource(tileSource);

	}

	/**
	 * Each call appends the same overlay again, because the overlay list accepts duplicates.
	 */
	public void addOverlay(){
		mapView.getOverlays().add(seaMapOverlay);
	}
	
}
