package com.valtarel.paid;

import java.util.ArrayList;

/**
 * One no-go zone as read from a KML file: its name, the file it came from and its polygons. Each
 * polygon keeps its vertices and the box around them, which NoGoZoneKmlFileReader widens as it
 * adds points.
 */
public class NoGoZone {

	private String fileName;
	private String zoneName;
	private int numberOfPolygons = 0;
	private ArrayList<NoGoZonePolygon> polygons = new ArrayList<NoGoZonePolygon>();

	public NoGoZone(String fileName) {
		this.fileName = fileName;
		this.zoneName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public ArrayList<NoGoZonePolygon> getPolygons() {
		return polygons;
	}

	public void addPolygon(NoGoZonePolygon polygon) {
		polygons.add(polygon);
	}

	public int getNumberOfPolygons() {
		return numberOfPolygons;
	}

	public void setNumberOfPolygons(int numberOfPolygons) {
		this.numberOfPolygons = numberOfPolygons;
	}

	/** A vertex of a polygon, in decimal degrees. */
	public static class NoGoZoneCoordinate {
		private double latitude;
		private double longitude;

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public double getLat() {
			return latitude;
		}

		public double getLon() {
			return longitude;
		}
	}

	/**
	 * A named ring of vertices. The box starts empty (min above max), so the first point added by
	 * the reader sets it.
	 */
	public static class NoGoZonePolygon {
		public String name;
		public ArrayList<NoGoZoneCoordinate> points = new ArrayList<NoGoZoneCoordinate>();
		private int numberOfPoints = 0;
		private double minLatitude = Double.MAX_VALUE;
		private double maxLatitude = -Double.MAX_VALUE;
		private double minLongitude = Double.MAX_VALUE;
		private double maxLongitude = -Double.MAX_VALUE;

		public NoGoZonePolygon(String name) {
			this.name = name;
		}

		public ArrayList<NoGoZoneCoordinate> getPoints() {
			return points;
		}

		public ArrayList<NoGoZoneCoordinate> getCoordinates() {
			return points;
		}

		public void addPoint(NoGoZoneCoordinate point) {
			points.add(point);
			numberOfPoints = points.size();
		}

		public void removePoint(int index) {
			points.remove(index);
			numberOfPoints = points.size();
		}

		public void setNumberOfPoints(int numberOfPoints) {
			this.numberOfPoints = numberOfPoints;
		}

		public int getNumberOfCoordinates() {
			return numberOfPoints;
		}

		public int getPointCount() {
			return numberOfPoints;
		}

		public double getMinLatitude() {
			return minLatitude;
		}

		public void setMinLatitude(double minLatitude) {
			this.minLatitude = minLatitude;
		}

		public double getMaxLatitude() {
			return maxLatitude;
		}

		public void setMaxLatitude(double maxLatitude) {
			this.maxLatitude = maxLatitude;
		}

		public double getMinLongitude() {
			return minLongitude;
		}

		public void setMinLongitude(double minLongitude) {
			this.minLongitude = minLongitude;
		}

		public double getMaxLongitude() {
			return maxLongitude;
		}

		public void setMaxLongitude(double maxLongitude) {
			this.maxLongitude = maxLongitude;
		}

		public double getMinLat() {
			return minLatitude;
		}

		public double getMaxLat() {
			return maxLatitude;
		}

		public double getMinLon() {
			return minLongitude;
		}

		public double getMaxLon() {
			return maxLongitude;
		}
	}
}
