/*
 * Holds one offline chart record as public fields, each paired with a getter and setter that read
 * or assign it directly and do no checks or conversion. Because the fields are public, callers can
 * use either the accessors or the fields and reach the same state. Several accessor names use
 * underscores, such as getDownload_status for downloadStatus, while the fields themselves are
 * camelCase.
 */
package com.valtarel.chart;

public class OfflineChart {
	public String sku;
	public String name;
	public String format;
	public String url;
	public String version;
	public String description;
	public String source;
	/**
	 * The four bounds give the chart's west and east longitudes and south and north latitudes.
	 */
	public double westlong;
	public double eastlong;
	public double southlat;
	public double northlat;
	/**
	 * The center point is stored separately from the bounds and is set on its own; nothing here
	 * derives it from them.
	 */
	public double centerLat;
	public double centerLon;
	public double size;
	/**
	 * downloadStatus and downloadPct are plain ints; no range is enforced.
	 */
	public int downloadStatus;
	public int downloadPct;
	public long updated;
	public long purchaseTime;
	/**
	 * minzoom and maxzoom are independent ints; nothing here keeps minzoom at or below maxzoom.
	 */
	public int minzoom;
	public int maxzoom;
	public boolean active;
	public boolean owned; /* indicates whether the chart is already owned */
	public String polygonString;
	/**
	 * The price is kept as text rather than as a number.
	 */
	public String price;
	public double distance;
	
	/**
	 * Leaves every field at its Java default: null strings, zero numbers and false flags.
	 */
	public OfflineChart()
	{
		
	}
	
	public int getDownload_status() {
		return downloadStatus;
	}
	public void setDownload_status(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
	
	public long getPurchase_time() {
		return purchaseTime;
	}
	public void setPurchase_time(long time) {
		this.purchaseTime = time;
	}
	
	public int getDownload_pct() {
		return downloadPct;
	}
	public void setDownload_pct(int downloadPct) {
		this.downloadPct = downloadPct;
	}

	public String getSku() {
		return sku;
	}
	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}

	public double getWestlong() {
		return westlong;
	}
	public void setWestlong(double westlong) {
		this.westlong = westlong;
	}

	public double getEastlong() {
		return eastlong;
	}
	public void setEastlong(double eastlong) {
		this.eastlong = eastlong;
	}

	public double getSouthlat() {
		return southlat;
	}
	public void setSouthlat(double southlat) {
		this.southlat = southlat;
	}

	public double getNorthlat() {
		return northlat;
	}
	public void setNorthlat(double northlat) {
		this.northlat = northlat;
	}

	public double getCenterLat() {
		return centerLat;
	}
	/**
	 * The parameter is named centroid_lat but is stored in centerLat, and setCenterLon likewise
	 * stores centroid_lon in centerLon.
	 */
	public void setCenterLat(double centroid_lat) {
		this.centerLat = centroid_lat;
	}

	public double getCenterLon() {
		return centerLon;
	}
	public void setCenterLon(double centroid_lon) {
		this.centerLon = centroid_lon;
	}

	public double getSize() {
		return size;
	}
	public void setSize(double size) {
		this.size = size;
	}

	public long getUpdated() {
		return updated;
	}
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public int getMinzoom() {
		return minzoom;
	}
	public void setMinzoom(int minzoom) {
		this.minzoom = minzoom;
	}

	public int getMaxzoom() {
		return maxzoom;
	}
	public void setMaxzoom(int maxzoom) {
		this.maxzoom = maxzoom;
	}

	public boolean isActive() {
		return active;
	}
	/**
	 * The parameter activated is stored in the active field.
	 */
	public void setActive(boolean activated) {
		this.active = activated;
	}

	public boolean isOwned() {
		return owned;
	}
	
	public void setOwned(boolean owned) {
		this.owned = owned;
	}

	public String getPolygon_string() {
		return polygonString;
	}

	public void setPolygon_string(String polygonString) {
		this.polygonString = polygonString;
	}
	
	public String getPrice() {
		return price;
	}
	
	public void setPrice(String price) {
		this.price = price;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}

}
