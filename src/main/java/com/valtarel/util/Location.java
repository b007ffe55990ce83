/*
 * Holds a latitude and longitude as BigDecimal values, built from strings or from doubles.
 */
package com.valtarel.util;

import java.math.BigDecimal;

public class Location {

	public BigDecimal latitude;
	public BigDecimal longitude;
	
	public Location(String lat, String lon) {
		this.latitude = new BigDecimal(lat);
		this.longitude = new BigDecimal(lon);
	}
	
	public BigDecimal getLatitude() {
		return latitude;
	}
	
	public BigDecimal getLongitude() {
		return longitude;
	}
	
	public Location(double latitude, double longitude) {
		// The double constructor keeps the exact binary value, so 0.1 becomes a long expansion.
		this.latitude = new BigDecimal(latitude);
		this.longitude = new BigDecimal(longitude);
	}
}
