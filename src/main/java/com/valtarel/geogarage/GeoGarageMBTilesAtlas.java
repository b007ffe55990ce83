package com.valtarel.geogarage;

import java.io.File;

/**
 * One downloaded .ggtiles atlas with its layer, max zoom, bounds, center and version.
 */
public class GeoGarageMBTilesAtlas {

	public File file;
	public String filePath;

	public String layerId;
	public int maxZoom;

	public double northLat;
	public double southLat;
	public double westLon;
	public double eastLon;
	public double centerLat;
	public double centerLon;

	/**
	 * Seconds since the epoch; the cache multiplies it by 1000 to build a DateTime.
	 */
	public long version;

	/**
	 * Constructor of a new GeoGarageMBTilesAtlas
	 * 
	 * @param file
	 * @param layerId
	 * @param maxZoom
	 * @param westLon
	 * @param southLat
	 * @param eastLon
	 * @param northLat
	 * @param centerLon
	 * @param centerLat
	 * @param version
	 */
	public GeoGarageMBTilesAtlas(File file, String layerId, int maxZoom, double westLon, double southLat,
			double eastLon, double northLat, double centerLon, double centerLat, long version) {

		// file must not be null, since its absolute path is read here. The arguments give
		// longitude before latitude for both bounds and center.
		this.file = file;
		this.filePath = file.getAbsolutePath();
		this.layerId = layerId;
		this.maxZoom = maxZoom;
		this.northLat = northLat;
		this.southLat = southLat;
		this.westLon = westLon;
		this.eastLon = eastLon;
		this.centerLat = centerLat;
		this.centerLon = centerLon;
		this.version = version;

	}

	/**
	 * @return the centerLat
	 */
	public double getCenterLat() {
		return centerLat;
	}

	/**
	 * @return the centerLon
	 */
	public double getCenterLon() {
		return centerLon;
	}

	/**
	 * @return the eastLon
	 */
	public double getEastLon() {
		return eastLon;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @return the layerId
	 */
	public String getLayer_id() {
		return layerId;
	}

	/**
	 * @return the maxZoom
	 */
	public int getMaxZoom() {
		return maxZoom;
	}

	/**
	 * @return the northLat
	 */
	public double getNorthLat() {
		return northLat;
	}

	/**
	 * @return the southLat
	 */
	public double getSouthLat() {
		return southLat;
	}

	/**
	 * @return the version
	 */
	public long getVersion() {
		return version;
	}

	/**
	 * @return the westLon
	 */
	public double getWestLon() {
		return westLon;
	}

}
