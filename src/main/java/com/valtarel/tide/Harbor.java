package com.valtarel.tide;

/**
 * A tide harbour (or secondary harbour) as listed around a position: id, name, position and its
 * distance from that position, by which the lists are sorted.
 */
public class Harbor {

	public int id;
	public String name;
	public double latitude;
	public double longitude;
	public double distance;

	public Harbor(int id, String name, double latitude, double longitude, double distance) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getDistance() {
		return distance;
	}
}
