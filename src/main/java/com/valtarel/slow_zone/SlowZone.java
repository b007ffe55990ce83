package com.valtarel.slow_zone;

import java.util.ArrayList;

/**
 * One slow zone as read from a KML file: its name, the file it came from, the polar efficiency
 * (a fraction, 0.75 for 75 %) that the routing applies inside it, and its polygons.
 */
public class SlowZone {

	private String fileName;
	private String zoneName;
	private double polarEfficiency = 1.0;
	private int numberOfPolygons = 0;
	private ArrayList<Polygon> polygons = new ArrayList<Polygon>();

	public SlowZone(String fileName) {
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

	public double getPolarEfficiency() {
		return polarEfficiency;
	}

	public void setPolarEfficiency(double polarEfficiency) {
		this.polarEfficiency = polarEfficiency;
	}

	/** The efficiency in whole percent, as the editor shows it. */
	public int getPolarEfficiencyInt() {
		return (int) Math.round(polarEfficiency * 100);
	}

	public ArrayList<Polygon> getPolygons() {
		return polygons;
	}

	public void addPolygon(Polygon polygon) {
		polygons.add(polygon);
	}

	public int getNumberOfPolygons() {
		return numberOfPolygons;
	}

	public void setNumberOfPolygons(int numberOfPolygons) {
		this.numberOfPolygons = numberOfPolygons;
	}

	/** A vertex, in decimal degrees. */
	public static class Point2 {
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

		public double getLng() {
			return longitude;
		}
	}

	/**
	 * The vertices of a polygon and the box around them, as SlowZoneCheck reads them. The box
	 * starts empty (min above max), so the first point added by the reader sets it.
	 */
	public static class PolygonBounds {
		public ArrayList<Point2> points = new ArrayList<Point2>();
		protected int numberOfPoints = 0;
		protected double minLatitude = Double.MAX_VALUE;
		protected double maxLatitude = -Double.MAX_VALUE;
		protected double minLongitude = Double.MAX_VALUE;
		protected double maxLongitude = -Double.MAX_VALUE;

		public ArrayList<Point2> getVertices() {
			return points;
		}

		public int getNumberOfVertices() {
			return numberOfPoints;
		}

		public double getMinLat() {
			return minLatitude;
		}

		public double getMaxLat() {
			return maxLatitude;
		}

		public double getMinLng() {
			return minLongitude;
		}

		public double getMaxLng() {
			return maxLongitude;
		}
	}

	/** A named polygon of a slow zone. */
	public static class Polygon extends PolygonBounds {
		public String name;

		public Polygon(String name) {
			this.name = name;
		}

		public ArrayList<Point2> getPoints() {
			return points;
		}

		public void addPoint(Point2 point) {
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

		public double getMinLon() {
			return minLongitude;
		}

		public double getMaxLon() {
			return maxLongitude;
		}
	}
}
