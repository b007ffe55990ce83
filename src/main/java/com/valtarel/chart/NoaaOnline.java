/*
 * Creates an osmdroid tile source for a NOAA chart tile service and makes it the map's tile source
 * when enable is called.
 */
package com.valtarel.chart;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;

public class NoaaOnline {
    public MapView mapView;
    public OnlineTileSourceBase tileSource;

    public NoaaOnline(MapView mapView) {
        this.mapView = mapView;
        String[] tileUrls = new String[]{"https://tileservice.charts.noaa.gov/tiles/wmts/50000_1/"};
        // Covers zoom levels 0 to 16 with 256-pixel ".png" tiles.
        this.tileSource = new XYTileSource("", 0, 16, 256, ".png", tileUrls);
    }

    public void enable()
    {
        // The source is registered with TileSourceFactory before the map view is switched to it.
        TileSourceFactory.addTileSource(tileSource);
        mapView.setTileSource(tileSource);
    }
}
