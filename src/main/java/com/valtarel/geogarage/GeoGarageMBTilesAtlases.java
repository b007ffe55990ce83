/*
 * Wraps a list of atlases in one object, so that GeoGarageMBTilesCache can save it as a single
 * JSON string and build a cache from it.
 */
package com.valtarel.geogarage;

import java.util.ArrayList;

public class GeoGarageMBTilesAtlases {

	private ArrayList<GeoGarageMBTilesAtlas> geoGarageMBTilesAtlases;

	public GeoGarageMBTilesAtlases() {
	}

	/**
	 * @return the atlases
	 */
	public ArrayList<GeoGarageMBTilesAtlas> getGeoGarageMBTilesAtlases() {
		return geoGarageMBTilesAtlases;
	}

	/**
	 * Constructor
	 * 
	 * @param geoGarageMBTilesAtlases
	 */
	public GeoGarageMBTilesAtlases(ArrayList<GeoGarageMBTilesAtlas> geoGarageMBTilesAtlases) {
		super();
		this.geoGarageMBTilesAtlases = geoGarageMBTilesAtlases;
	}

}
