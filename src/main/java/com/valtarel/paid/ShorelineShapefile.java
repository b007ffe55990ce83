package com.valtarel.paid;

import com.valtarel.weather_routing.RoutingPoint;
import com.valtarel.weather_routing.RoutingRun;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.nocrala.tools.gis.data.esri.shapefile.ShapeFileReader;
import org.nocrala.tools.gis.data.esri.shapefile.exception.InvalidShapeFileException;
import org.nocrala.tools.gis.data.esri.shapefile.shape.AbstractShape;
import org.nocrala.tools.gis.data.esri.shapefile.shape.PointData;
import org.nocrala.tools.gis.data.esri.shapefile.shape.shapes.PolygonShape;

/**
 * Holds the shoreline polygons in the static field shoreline, which the constructor fills; every
 * static test reads that one shared field.
 */
public class ShorelineShapefile {

	public static Logger logger = Logger.getLogger(ShorelineShapefile.class);
	public static DecimalFormat dfShapefile = new DecimalFormat("########.0000");
	public static DecimalFormat df = new DecimalFormat("########.00");

	public static final double EARTH_MEAN_RADIUS_KM = 6.371000790E6;
	public static final double EARTH_MEAN_RADIUS_NM = 34400.64837473002;

	/**
	 * Null until a constructor has run. While null, checkAtSea returns true and isIntersecting
	 * returns false, so no point is ever rejected.
	 */
	public static ShorelineData shoreline;

	public ShorelineShapefile() {
	}

	/**
	 * Marks the point closest to the finish and the points farthest from the start, through
	 * r.updatePointsIsAtSea, with an at-sea flag and an intersecting flag (0 or 1).
	 */
	public static void CheckAtSeaFast(int scenario, RoutingRun r, int handle) {

		RoutingPoint p = r.getMinDistToFinishPoint(scenario);

		int[] atSeaNew = checkAtSeaAndIntersecting(p.getLat1(), p.getLng1(), p.getLat2(), p.getLng2(), true, true);

		int path_id = p.getPath_id();
		int isAtSea = atSeaNew[0];
		int isIntersecting = atSeaNew[1];

		int isAtSea_sub1 = 1;
		int isAtSea_sub2 = 1;

		// The via-point legs are only tested when the direct segment is clear. Otherwise the flags
		// from the direct test are kept.
		if (isAtSea == 1 && isIntersecting == 0) {
			// If the point is at sea, test the first with the via point of the
			// route, if available.

			// Lat3 & Lng3 = 0 means no via point.
			if (p.getLat3() != 0 || p.getLng3() != 0) {
				int[] atSea_sub1 = checkAtSeaAndIntersecting(p.getLat1(), p.getLng1(), p.getLat3(), p.getLng3(), true, true);
				isAtSea_sub1 = atSea_sub1[0]; // 1 is at sea
				// Math.min keeps the flag at 1 when more than one check reports a crossing.
				isIntersecting = Math.min(1, isIntersecting + atSea_sub1[1]);

				// Second part : via point -> to current destination.
				int[] atSea_sub2 = checkAtSeaAndIntersecting(p.getLat3(), p.getLng3(), p.getLat2(), p.getLng2(), true, true);
				isAtSea_sub2 = atSea_sub2[0]; // 1 is at sea
				isIntersecting = Math.min(1, isIntersecting + atSea_sub2[1]);
			}
		}

		// Set isAtSea if the point AND the subsegments are at sea.
		r.updatePointsIsAtSea(scenario, path_id, isAtSea * isAtSea_sub1 * isAtSea_sub2, isIntersecting);

		// for the points with the max dist from start
		ArrayList<RoutingPoint> list = r.getMaxDistFromStartPoints(scenario);
		for (int j = 0; j < list.size(); j++) {

			p = list.get(j);

			atSeaNew = checkAtSeaAndIntersecting(p.getLat1(), p.getLng1(), p.getLat2(), p.getLng2(), true, true);

			path_id = p.getPath_id();
			isAtSea = atSeaNew[0];
			isIntersecting = atSeaNew[1];

			isAtSea_sub1 = 1;
			isAtSea_sub2 = 1;

			if (isAtSea == 1 && isIntersecting == 0) {
				// If the point is at sea, test the first with the via point of the
				// route, if available.
				// Lat3 & Lng3 = 0 means no via point.
				if (p.getLat3() != 0 || p.getLng3() != 0) {
					int[] atSea_sub1 = checkAtSeaAndIntersecting(p.getLat1(), p.getLng1(), p.getLat3(), p.getLng3(), true, true);
					isAtSea_sub1 = atSea_sub1[0]; // 1 is at sea
					isIntersecting = Math.min(1, isIntersecting + atSea_sub1[1]);

					// Second part : via point -> to current destination.
					int[] atSea_sub2 = checkAtSeaAndIntersecting(p.getLat3(), p.getLng3(), p.getLat2(), p.getLng2(), true, true);
					isAtSea_sub2 = atSea_sub2[0]; // 1 is at sea
					isIntersecting = Math.min(1, isIntersecting + atSea_sub2[1]);
				}
			}

			// Set isAtSea if the point AND the subsegments are at sea.
			r.updatePointsIsAtSea(scenario, path_id, isAtSea * isAtSea_sub1 * isAtSea_sub2, isIntersecting);
		}
	}

	/**
	 * Point inclusion in polygon test (crossing number). The crossings test tells whether the point is inside or
	 * outside the polygon, but can't give the winding number.
	 */
	public static Boolean checkAtSea(double lat, double lng) {
		// With no shoreline loaded, every point counts as at sea.
		if (shoreline == null)
			return true;
		double y = lat; // Y Coordinate of point.-90..90
		double x = lng; // X Coordinate of point.-360..360
		int numrings = shoreline.getPolygonCount();
		PolygonBox polygon;

		boolean isInPolygon = false;
		for (int i = 0; i < numrings; i++) {
			polygon = (PolygonBox) shoreline.getPolygons().get(i);
			// Box rejection avoids the ring loops for polygons that cannot contain the point.
			if (x < polygon.getMinX() || x > polygon.getMaxX() || y < polygon.getMinY() || y > polygon.getMaxY()) {
				continue;
			}

			int numparts = polygon.getPartCount();
			Ring ring;
			for (int j = 0; j < numparts; j++) {
				ring = (Ring) polygon.getRings().get(j);

				int n = ring.getPointCount();
				int p;
				// Orientation is computed once per ring and cached in the Ring. The sum of
				// (x2-x1)*(y2+y1) is positive for a clockwise ring when y points up. The last pair
				// closes the ring, because shapefile rings repeat their first point at the end.
				if (!ring.isAreaComputed()) {
					// The sign of this sum gives the orientation of the ring
					double area = 0.0;
					for (int v = 0; v < n - 1; v++) {
						area += (((Vertex) ring.getPoints().get(v + 1)).getX2() - ((Vertex) ring.getPoints().get(v)).getX2()) * (((Vertex) ring.getPoints().get(v + 1)).getY2() + ((Vertex) ring.getPoints().get(
								v)).getY2());
					}
					ring.setClockwise(area > 0);
					ring.setAreaComputed(true);
				}
				boolean isInPolygon_ring = false;
				int k = n - 1;

				// Crossing number: toggle each time an edge crosses the horizontal ray from the
				// point towards +x. k trails p, so the first edge runs from the last vertex to
				// the first. The y test guarantees the two edge ends differ in y, so the division
				// never divides by zero.
				for (p = 0; p < n; p++) {

					if (((Vertex) ring.getPoints().get(p)).getY2() > y != ((Vertex) ring.getPoints().get(k)).getY2() > y && x < (((Vertex) ring.getPoints().get(k)).getX2() - ((Vertex) ring.getPoints().get(p))
							.getX2()) * (y - ((Vertex) ring.getPoints().get(p)).getY2()) / (((Vertex) ring.getPoints().get(k)).getY2() - ((Vertex) ring.getPoints().get(p)).getY2()) + ((Vertex) ring
							.getPoints().get(p)).getX2())

						isInPolygon_ring = !isInPolygon_ring;
					k = p;

				}

				// A clockwise ring containing the point sets the result, and a counter-clockwise
				// ring containing it clears it. The last containing ring across all polygons
				// decides.
				if (ring.isClockwise() && isInPolygon_ring) {
					isInPolygon = true;
				}
				if (!ring.isClockwise() && isInPolygon_ring) {
					isInPolygon = false;
				}

			}
		}
		// In mode 0 the polygons are land, so being at sea means being outside them. In any other
		// mode the polygons themselves are the sea.
		if (shoreline.getMode()==0)
			return !isInPolygon;
		return isInPolygon;
	}

	/**
	 * result[0] is 1 when the first end is at sea. result[1] is 1 when the segment crosses a ring
	 * edge, or when the first end is on land. Both stay 0 when checkAtSea is false.
	 */
	public static int[] checkAtSeaAndIntersecting(double lat1, double lng1, double lat2, double lng2, boolean checkAtSea, boolean checkIntersecting) {
		int[] result = new int[2];

		if (checkAtSea) {
			if (checkAtSea(lat1, lng1)) {
				result[0] = 1;
				if (checkIntersecting) {
					if (isIntersecting(lat2, lng2, lat1, lng1)) {
						result[1] = 1;
					}
				}

			} else {
				// A start point on land is also reported as intersecting, so callers that test
				// only result[1] still reject it.
				result[1] = 1;
			}
		}

		return result;
	}
	public static int checkAtSeaNum(double lat1, double lng1) {
		double x = lng1;
		double y = lat1;
		if (checkAtSea(y, x)) {
			return 1;
		} else {
			return 0;
		}
	}

	public static int checkIntersectingNum(double lat1, double lng1, double lat2, double lng2) {
		if (isIntersecting(lat1, lng1, lat2, lng2)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns true only when a first shape can be read from the file. Any read or format error is
	 * printed and gives false.
	 */
	public static boolean checkShapefile(String shapefileName) {
		boolean fileOK = false;
		File shapeFile = new File (SailGribApp.getAppBasePath(), shapefileName);
		try {
			
			FileInputStream fis = new FileInputStream(shapeFile);
			ShapeFileReader r = new ShapeFileReader(fis);

			AbstractShape s = null;
			try {
				s = r.next();
			} catch (InvalidShapeFileException e) {
				e.printStackTrace();
			}
			// The file is OK when a first shape can be read
			if (s != null)
				fileOK = true;

		} catch (InvalidShapeFileException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileOK;

	}

	/**
	 * Box rejection first, then the line intersection by Cramer's rule, with its position checked
	 * along both segments. Example: (0,0)-(2,2) and (0,2)-(2,0) give det_A = -8 and t = u = 0.5,
	 * which is inside both, so the result is true.
	 */
	public static boolean intersects(double X1, double Y1, double X2, double Y2, double X3, double Y3, double X4, double Y4) {
		// X is horizontal, Y is vertical

		if (Math.max(X1, X2) < Math.min(X3, X4)) {
			return false; // There is no mutual abcisse
		}

		if (Math.min(X1, X2) > Math.max(X3, X4)) {
			return false; // There is no mutual abcisse
		}

		if (Math.max(Y1, Y2) < Math.min(Y3, Y4)) {
			return false; // There is no mutual ordonnee
		}

		if (Math.min(Y1, Y2) > Math.max(Y3, Y4)) {
			return false; // There is no mutual ordonnee
		}

		double A1 = (Y1 - Y2);
		double A2 = (Y3 - Y4);
		double B1 = (X2 - X1);
		double B2 = (X4 - X3);
		double det_A = (A1 * B2 - A2 * B1);

		// Parallel lines, including overlapping collinear ones, count as not intersecting.
		if (det_A == 0) {
			return false; // Lines are parallel
		}

		// Position of the crossing along each segment, 0 at its first end and 1 at its second
		double t = ((X1 - X3) * A2 + (Y1 - Y3) * B2) / det_A;
		double u = ((X1 - X3) * A1 + (Y1 - Y3) * B1) / det_A;

		return t >= 0 && t <= 1 && u >= 0 && u <= 1;
	}

	/**
	 * Segment and ring edges are both passed to intersects as (lat, lng) pairs, so its X is
	 * latitude here, consistently for both.
	 */
	public static Boolean isIntersecting(double lat1, double lng1, double lat2, double lng2) {
		ShorelineData seaMask = ShorelineShapefile.shoreline;
		if (seaMask == null)
			return false;

		// Shift one end by 360 degrees when the segment crosses the antimeridian
		if (lng1 > 170 && lng2 < -170) {
			// Example: lng1 = 179 and lng2 = -179 becomes 179 to 181, a 2 degree segment instead
			// of one spanning 358 degrees.
			lng2 = lng2 + 360;
		}

		if (lng1 < -170 && lng2 > 170) {
			lng1 = lng1 + 360;
		}

		int numrings = seaMask.getPolygonCount();

		PolygonBox polygon;
		boolean isIntersec = false;

		for (int i = 0; i < seaMask.getPolygonCount(); i++) {

			polygon = (PolygonBox) seaMask.getPolygons().get(i);
			int numparts = polygon.getPartCount();

			if (!isInBox(lat1, lng1, lat2, lng2, polygon)) {
				continue;
			}

			Ring ring;

			for (int j = 0; j < numparts; j++) {

				ring = (Ring) polygon.getRings().get(j);

				int n = ring.getPointCount();
				ArrayList points = ring.getPoints();

				double xd, yd;

				// Edges join consecutive points. The closing edge comes from the repeated first
				// point at the end of a shapefile ring.
				double yprec = ((Vertex) points.get(0)).getY2();
				double xprec = ((Vertex) points.get(0)).getX2();
				// Intersection test of the segment with every side of the ring
				for (int p = 0; p < n - 1 && (!isIntersec); p++) {
					yd = ((Vertex) points.get(p + 1)).getY2();
					xd = ((Vertex) points.get(p + 1)).getX2();
					isIntersec = intersects(lat1, lng1, lat2, lng2, yprec, xprec, yd, xd);

					xprec = xd;
					yprec = yd;

				}

			} // END RING
		} // END POLYGON
		return isIntersec;

	}

	/**
	 * The polygon box is enlarged on each side by the segment's own extent, and at least one end
	 * must fall inside it. Example: box lng 10..12 with segment lng 8 to 9.5 gives lnglength 1.5
	 * and enlarged min 8.5; 9.5 is inside.
	 */
	private static boolean isInBox(double lat1, double lng1, double lat2, double lng2, PolygonBox polygon) {

		double latlength = Math.abs(lat2 - lat1);
		double lnglength = Math.abs(lng2 - lng1);

		// At least one end of the segment lies in the box enlarged by the segment size
		boolean firstIn = !(lng1 < polygon.getMinX() - lnglength) && !(lng1 > polygon.getMaxX() + lnglength)
				&& !(lat1 < polygon.getMinY() - latlength) && !(lat1 > polygon.getMaxY() + latlength);
		boolean secondIn = !(lng2 < polygon.getMinX() - lnglength) && !(lng2 > polygon.getMaxX() + lnglength)
				&& !(lat2 < polygon.getMinY() - latlength) && !(lat2 > polygon.getMaxY() + latlength);

		return firstIn || secondIn;
	}

	/**
	 * Loads the polygons of the shapefile whose boxes overlap the given bounding box, enlarged by bounding_box_size
	 * degrees.
	 */
	public ShorelineShapefile(double bounding_lat1, double bounding_lng1, double bounding_lat2, double bounding_lng2, int bounding_box_size, String filename, int mode) {
		// Replaces the shared static shoreline, so earlier data is dropped even if this load
		// fails. On an exception, polygonCount stays 0 and the tests see no polygons.
		shoreline = new ShorelineData();
		shoreline.setMode(mode);
		File f = new File(SailGribApp.getAppBasePath(), filename);
		try {
			FileInputStream fis = new FileInputStream(f);
			ShapeFileReader r = new ShapeFileReader(fis);
			AbstractShape s = null;
			int numrings = 0;

			final int segmentBorderSize = bounding_box_size;
			final double boudingBoxMinLat = bounding_lat1;
			final double boudingBoxMinLng = bounding_lng1;
			final double boudingBoxMaxLat = bounding_lat2;
			final double boudingBoxMaxLng = bounding_lng2;

			final double TemplatefilemaxLat = Math.max(boudingBoxMinLat, boudingBoxMaxLat);

			// min and max of the template file : enlarged to segmentBorderSize
			final double Templatefile_minLng = Math.ceil(Math.min(boudingBoxMinLng, boudingBoxMaxLng) - segmentBorderSize);
			final double Templatefile_maxLat = Math.ceil(TemplatefilemaxLat + segmentBorderSize);
			final double Templatefile_minLat = Math.ceil(Math.min(boudingBoxMinLat, boudingBoxMaxLat) - segmentBorderSize);
			final double Templatefile_maxLng = Math.ceil(Math.max(boudingBoxMinLng, boudingBoxMaxLng) + segmentBorderSize);

			while (true) {

				try {
					s = r.next();

				} catch (InvalidShapeFileException e) {
					e.printStackTrace();
				}
				if (s == null)
					break;

				switch (s.getShapeType()) {

					case POLYGON:
						PolygonShape ps = (PolygonShape) s;

						PolygonBox polygon = new PolygonBox(ps.getBoxMinX(), ps.getBoxMinY(), ps.getBoxMaxX(), ps.getBoxMaxY(), ps.getNumberOfParts());

						// Keep only the polygons whose box overlaps the enlarged bounding box
						if (!(ps.getBoxMaxX() >= Templatefile_minLng) || !(ps.getBoxMinX() <= Templatefile_maxLng))
							break;
						if (!(ps.getBoxMinY() <= Templatefile_maxLat) || !(ps.getBoxMaxY() >= Templatefile_minLat))
							break;

						// Overall extent of the kept polygons. It starts from the sentinels set in
						// ShorelineData.
						if (polygon.getMaxX() > shoreline.getMaxX())
							shoreline.setMaxX(polygon.getMaxX());
						if (polygon.getMaxY() > shoreline.getMaxY())
							shoreline.setMaxY(polygon.getMaxY());
						if (polygon.getMinX() < shoreline.getMinX())
							shoreline.setMinX(polygon.getMinX());
						if (polygon.getMinY() < shoreline.getMinY())
							shoreline.setMinY(polygon.getMinY());

						int numparts = ps.getNumberOfParts();
						Ring ring;
						for (int j = 0; j < numparts; j++) {
							PointData[] points = ps.getPointsOfPart(j);
							int n = points.length;
							// pointCount is fixed here from the part's length and is the count the
							// loops use.
							ring = new Ring(n);
							for (int p = 0; p < n; p++) {
								ring.addPoint(new Vertex(points[p].getX(), points[p].getY()));

							}
							polygon.addRing(ring);
						}

						shoreline.addPolygon(polygon);
						numrings++;
						break;

					default:
						// Non-polygon shapes are skipped; continue goes straight to the next read.
						continue;
				}

			}
			shoreline.setPolygonCount(numrings);

		} catch (InvalidShapeFileException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public class Vertex {
		public double x;
		public double y;

		public Vertex(double d, double e) {
			x = d;
			y = e;
		}

		/**
		 * @ return the x
		 */
		public double getX2() {
			return x;
		}

		/**
		 * @ return the y
		 */
		public double getY2() {
			return y;
		}

	}

	public class Ring {

		public boolean clockwise;
		public boolean areaComputed = false;

		public int pointCount;

		public ArrayList points;

		/**
		 * Store points that draw a polygon boundary
		 * 
		 * @param size
		 *            The number of points of the ring
		 */
		public Ring(int size) {
			pointCount = size;
			points = new ArrayList();
		}

		public void addPoint(Vertex vertex) {
			points.add(vertex);
		}

		/**
		 * @ return the clockwise
		 */
		public boolean isClockwise() {
			return clockwise;
		}

		/**
		 * @ return the areaComputed
		 */
		public boolean isAreaComputed() {
			return areaComputed;
		}

		/**
		 * @ return the pointCount
		 */
		public int getPointCount() {
			return pointCount;
		}

		/**
		 * @ return the points
		 */
		public ArrayList getPoints() {
			return points;
		}

		/**
		 * @ param clockwise
		 *            the clockwise to set
		 */
		public void setClockwise(boolean clockwise) {
			this.clockwise = clockwise;
		}

		/**
		 * @ param areaComputed
		 *            the areaComputed to set
		 */
		public void setAreaComputed(boolean areaComputed) {
			this.areaComputed = areaComputed;
		}
	}

	public class PolygonBox {
		public double minX;
		public double minY;
		public double maxX;
		public double maxY;
		public int partCount;
		public ArrayList rings;

		public PolygonBox(double minX, double minY, double maxX, double maxY, int partCount) {
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
			this.partCount = partCount;
			this.rings = new ArrayList();
		}

		public void addRing(Ring ring) {
			this.rings.add(ring);

		}

		public double getMaxX() {
			return maxX;
		}

		public double getMaxY() {
			return maxY;
		}

		public double getMinX() {
			return minX;
		}

		public double getMinY() {
			return minY;
		}

		public int getPartCount() {
			return partCount;
		}

		public ArrayList getRings() {
			return rings;
		}
	} // POLYGONBOX

	public class ShorelineData {
		public int mode;
		public double minX;
		public double minY;
		public double maxX;
		public double maxY;
		public int polygonCount;
		public ArrayList polygons;

		public ShorelineData() {
			mode=0;
			// Sentinels outside any lat/lng range, so the first kept polygon replaces them. With
			// no polygon kept, min stays above max.
			minX = 10000.0;
			minY = 10000.0;
			maxX = -10000.0;
			maxY = -10000.0;
			polygonCount = 0;
			polygons = new ArrayList();

		}
		
		public void addPolygon(PolygonBox polygon) {
			this.polygons.add(polygon);
		}

		public double getMaxX() {
			return maxX;
		}

		public double getMaxY() {
			return maxY;
		}

		public double getMinX() {
			return minX;
		}

		public double getMinY() {
			return minY;
		}

		public int getPolygonCount() {
			return polygonCount;
		}

		public ArrayList getPolygons() {
			return polygons;
		}
		
		public int getMode(){
			return mode;
		}

		public void setMaxX(double maxX) {
			this.maxX = maxX;
		}

		public void setMaxY(double maxY) {
			this.maxY = maxY;
		}

		public void setMinX(double minX) {
			this.minX = minX;
		}

		public void setMinY(double minY) {
			this.minY = minY;
		}

		public void setPolygonCount(int polygonCount) {
			this.polygonCount = polygonCount;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

	}

} // ShorelineShapefile
