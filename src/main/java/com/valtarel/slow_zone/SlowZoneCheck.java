/*
 * Marks the points of a routing run as open water, or as crossing or lying inside a slow zone, and
 * looks up the speed efficiency inside those zones. CheckIfSlowZoneFast stores the zone list in
 * the static slowZones field. It then runs checkSlowAndIntersecting on each point's leg, which
 * combines the checkSlow point-in-polygon test with the isIntersecting edge-crossing test, and
 * writes the resulting flags back through run.updatePointsIsAtSea. checkSlow and isIntersecting
 * read the static slowZones, so they see whatever list was stored last. currentZone,
 * currentPolygon and minEfficiency are static scratch state shared by every method.
 * getSlowZoneEfficiency takes its own zone list.
 */
package com.valtarel.slow_zone;

import android.util.Log;

import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;
import com.valtarel.weather_routing.RoutingRun;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SlowZoneCheck {
    public final static String TAG = "SlowZoneCheck";
    /**
     * A null list means no zones: checkSlow then reports every point as outside, and
     * isIntersecting reports no crossing.
     */
    public static ArrayList slowZones;
    /**
     * Overwritten on each pass of the zone loops in checkSlow, getSlowZoneEfficiency and
     * isIntersecting, so it only holds the last zone visited.
     */
    public static SlowZone currentZone;
    public static SlowZone.PolygonBounds currentPolygon;

    public static Logger LOG = Logger.getLogger(com.valtarel.slow_zone.SlowZoneCheck.class);
    /**
     * Starts at 100 and moves down through Math.min. getSlowZoneEfficiency resets it to 100 on
     * entry, so after a lookup it holds the lowest efficiency among the zones containing that point.
     */
    public static double minEfficiency = 100;
    /**
     * Forces exactly two fraction digits, so 3.5 is formatted as "3.50".
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("########.00");

    /**
     * i selects the step whose points are tested, or the isochrone when isIsochrone is true.
     * slowZones is assigned first because checkSlow and isIntersecting read the static field, not
     * this parameter.
     */
    public static void CheckIfSlowZoneFast(Integer i, RoutingRun run, ArrayList<SlowZone> slowzones, boolean isIsochrone) {
        slowZones = slowzones;
        if (!isIsochrone) {
            // In non-isochrone mode this is step i's point nearest the finish. It is retested only
            // while it is still flagged at sea and not crossing, so a point already marked keeps
            // its flags.
            RoutingPoint current_point = run.getMinDistToFinishPoint(i);
            double current_point_is_at_sea = current_point.getIs_at_sea();
            double current_point_is_xing = current_point.getIs_xing();

            //ONLY PROCESS CURRENT POINT IF ITS NOT INSIDE A SLOW ZONE
            if (current_point_is_at_sea == 1 && current_point_is_xing == 0) {
                // Tests the leg from position 1 to position 2. slowOne[0] is 1 when position 2
                // lies outside every zone, and slowOne[1] is 1 when the leg crosses a zone edge or
                // ends inside a zone.
                int[] slowOne = checkSlowAndIntersecting(current_point.getLat1(), current_point.getLng1(), current_point.getLat2(), current_point.getLng2(), true, true);
                int path_id = current_point.getPath_id();

                int is_at_sea = 1, is_xing = 0;
                // The leg is split at position 3 only when the direct leg is clean. A position 3
                // of exactly (0.0, 0.0) counts as absent.
                if (slowOne[0] == 1 && slowOne[1] == 0 && (current_point.getLat3() != 0.0 || current_point.getLng3() != 0.0)) {
                    int[] slowTwo = checkSlowAndIntersecting(current_point.getLat1(), current_point.getLng1(), current_point.getLat3(), current_point.getLng3(), true, true);
                    int[] slowThree = checkSlowAndIntersecting(current_point.getLat3(), current_point.getLng3(), current_point.getLat2(), current_point.getLng2(), true, true);
                    // The point is at sea only if both halves end outside (a product of 0/1
                    // flags). It is crossing if either half crosses (a sum clamped to 1). For
                    // example, {1,0} and {1,1} give is_at_sea 1 and is_xing 1.
                    is_at_sea = slowTwo[0] * slowThree[0];
                    is_xing = Math.min(1, slowTwo[1] + slowThree[1]);
                }
                // When the split was skipped, the defaults 1 and 0 leave slowOne unchanged; for
                // example, {0,1} stays is_at_sea 0, is_xing 1.
                is_at_sea = slowOne[0] * is_at_sea;
                is_xing = Math.min(1, slowOne[1] + is_xing);
                // Flags are written back by step index and path id, not by the point object.
                run.updatePointsIsAtSea(i, path_id, is_at_sea, is_xing);
            }


            //PROCESS THE POINTS FURTHEST FROM THE START
            ArrayList<RoutingPoint> side_points = run.getMaxDistFromStartPoints(i);
            RoutingPoint max_dist_from_start_point;
            double is_at_sea, is_xing;

            // Each side point gets the same test as the nearest point above, with the same rule of
            // skipping points already flagged.
            for (int c = 0; c < side_points.size(); c++) {
                max_dist_from_start_point = side_points.get(c);
                is_at_sea = max_dist_from_start_point.getIs_at_sea();
                is_xing = max_dist_from_start_point.getIs_xing();

                if (is_at_sea == 1 && is_xing == 0) {
                    int[] slowOne = checkSlowAndIntersecting(max_dist_from_start_point.getLat1(), max_dist_from_start_point.getLng1(), max_dist_from_start_point.getLat2(), max_dist_from_start_point.getLng2(), true, true);
                    int path_id = max_dist_from_start_point.getPath_id();
                    int is_at_sea_new = 1, is_xing_new = 0;
                    if (slowOne[0] == 1 && slowOne[1] == 0 && (max_dist_from_start_point.getLat3() != 0.0 || max_dist_from_start_point.getLng3() != 0.0)) {
                        int[] slowTwo = checkSlowAndIntersecting(max_dist_from_start_point.getLat1(), max_dist_from_start_point.getLng1(), max_dist_from_start_point.getLat3(), max_dist_from_start_point.getLng3(), true, true);
                        int[] slowThree = checkSlowAndIntersecting(max_dist_from_start_point.getLat3(), max_dist_from_start_point.getLng3(), max_dist_from_start_point.getLat2(), max_dist_from_start_point.getLng2(), true, true);
                        is_at_sea_new = slowTwo[0] * slowThree[0];
                        is_xing_new = Math.min(1, slowTwo[1] + slowThree[1]);
                    }
                    is_at_sea_new = slowOne[0] * is_at_sea_new;
                    is_xing_new = Math.min(1, slowOne[1] + is_xing_new);

                    run.updatePointsIsAtSea(i, path_id, is_at_sea_new, is_xing_new);
                }
            }
        } else {
            //ISOCHRONE ALGORITHM

            RoutingPoint current_point = new RoutingPoint();

            // In isochrone mode every calculated point of isochrone i is tested, using the same
            // leg split and flag combination.
            ArrayList<RoutingPoint> points = run.getIsochrones().get(i).getCalculatedIsochronePoints();

            //ONLY PROCESS CURRENT POINT IF ITS NOT INSIDE A SLOW ZONE
            for (int c = 0; c < points.size(); c++) {
                current_point = points.get(c);
                double iso_point_is_at_sea = current_point.getIs_at_sea();
                double iso_point_is_xing = current_point.getIs_xing();

                if (iso_point_is_at_sea == 1 && iso_point_is_xing == 0) {
                    int[] slowOne = checkSlowAndIntersecting(current_point.getLat1(), current_point.getLng1(), current_point.getLat2(), current_point.getLng2(), true, true);
                    int path_id = current_point.getPath_id();

                    int is_at_sea = 1, is_xing = 0;
                    if (slowOne[0] == 1 && slowOne[1] == 0 && (current_point.getLat3() != 0.0 || current_point.getLng3() != 0.0)) {
                        int[] slowTwo = checkSlowAndIntersecting(current_point.getLat1(), current_point.getLng1(), current_point.getLat3(), current_point.getLng3(), true, true);
                        int[] slowThree = checkSlowAndIntersecting(current_point.getLat3(), current_point.getLng3(), current_point.getLat2(), current_point.getLng2(), true, true);
                        is_at_sea = slowTwo[0] * slowThree[0];
                        is_xing = Math.min(1, slowTwo[1] + slowThree[1]);
                    }

                    is_at_sea = slowOne[0] * is_at_sea;
                    is_xing = Math.min(1, slowOne[1] + is_xing);

                    run.updatePointsIsAtSea(i, path_id, is_at_sea, is_xing);
                }

            }
        }

    }

    /*
     * Returns false if the point (x = lat, y = lng) lies inside a slow zone polygon
     */
    public static Boolean checkSlow(double x, double y) {
        // With no zones loaded, every point counts as outside.
        if (slowZones == null) {
            return true;
        }
        int nSlow = slowZones.size(); // number of slow zones
        boolean pointFound = false;

        for (int is = 0; is < nSlow; is++) {
            currentZone = (SlowZone) slowZones.get(is);
            int npolys = currentZone.getNumberOfPolygons();

            for (int i = 0; i < npolys; i++) {
                try {
                    currentPolygon = currentZone.getPolygons().get(i);
                    // Cheap bounding-box check: the ray cast runs only when the point lies inside
                    // the polygon's lat/lng box.
                    if (!(y < currentPolygon.getMinLng()
                            || y > currentPolygon.getMaxLng()
                            || x < currentPolygon.getMinLat() || x > currentPolygon.getMaxLat())) {
                        int nVertices = currentPolygon.getNumberOfVertices();

                        // ray casting: an odd number of crossings means the point is inside
                        boolean inside = false;
                        // j trails k and starts at the last vertex. Each pass therefore tests the
                        // edge (j, k), including the closing edge from the last vertex back to the
                        // first.
                        int j = nVertices - 1;
                        for (int k = 0; k < nVertices; k++) {

                            // An edge counts when it straddles lat x (one end above, one not) and
                            // y is below the edge's lng at that lat. The straddle test keeps the
                            // divisor from being zero. For the square with corners (0,0) and
                            // (10,10) and the point (5,5), only the edge at lng 10 counts, so the
                            // point is inside.
                            if (currentPolygon.getVertices().get(k).getLat() > x != currentPolygon
                                    .getVertices().get(j).getLat() > x
                                    && y < (currentPolygon.getVertices().get(j).getLng() - currentPolygon
                                    .getVertices().get(k).getLng())
                                    * (x - currentPolygon.getVertices().get(k).getLat())
                                    / (currentPolygon.getVertices().get(j).getLat() - currentPolygon
                                    .getVertices().get(k).getLat())
                                    + currentPolygon.getVertices().get(k).getLng()) {
                                inside = !inside;
                            }
                            j = k;
                        }
                        if (inside) {
                            pointFound = true;
                        }

                    }
                    // Until a containing polygon is found, each polygon visited lowers
                    // minEfficiency to its zone's efficiency, whether or not its box held the
                    // point. After a polygon is found, later polygons leave the value alone.
                    if (!pointFound) {
                        minEfficiency = Math.min(minEfficiency, currentZone.getPolarEfficiency());
                    }

                } catch (IndexOutOfBoundsException err) {
                    Log.e(TAG, "" + err.getMessage());
                }
            }

        }
        // Gives true for "outside every zone", so callers read it as "at sea".
        return !pointFound;
    }

    /*
     * Returns a pair <outside the slow zones, crossing or inside a slow zone>
     */
    public static int[] checkSlowAndIntersecting(double x1, double y1, double x2, double y2, boolean checkOutside, boolean checkXing) {
        // The pair stays {0,0} when checkOutside is false. Otherwise the result is one of {1,0}
        // clear, {1,1} end outside but crossing, or {0,1} end inside.
        int[] is_at_sea_and_xing = new int[2];
        is_at_sea_and_xing[0] = 0;
        is_at_sea_and_xing[1] = 0;
        if (checkOutside) {
            // Only the end point (x2, y2) is tested for containment. The start of a leg is covered
            // as the end of an earlier leg.
            if (checkSlow(x2, y2)) {
                is_at_sea_and_xing[0] = 1;
                if (checkXing) {
                    // The ends are passed in reverse order, which does not change the result:
                    // swapping a segment's ends only maps t to 1 - t in intersects.
                    boolean intersection = isIntersecting(x2, y2, x1, y1);
                    if (intersection) {
                        is_at_sea_and_xing[1] = 1;
                    }
                }
            } else {
                is_at_sea_and_xing[1] = 1; // inside a slow zone
            }
        }

        return is_at_sea_and_xing;
    }

    /*
     * Returns the actual efficiency if we are inside a slow zone, or 100% in the open ocean
     */
    public static double getSlowZoneEfficiency(double x, double y, ArrayList<SlowZone> slowZones) {
        if (slowZones == null) {
            return 100;
        }
        // The reset keeps a value left by checkSlow or an earlier lookup from leaking into this
        // result.
        minEfficiency = 100;
        int nSlow = slowZones.size(); // number of slow zones
        boolean pointFound = false;

        for (int is = 0; is < nSlow; is++) {
            // This reads the parameter list, which shadows the static slowZones field, so this
            // lookup does not depend on CheckIfSlowZoneFast.
            currentZone = slowZones.get(is);
            int npolys = currentZone.getNumberOfPolygons();

            for (int i = 0; i < npolys; i++) {
                try {
                    currentPolygon = currentZone.getPolygons().get(i);
                    if (!(y < currentPolygon.getMinLng()
                            || y > currentPolygon.getMaxLng()
                            || x < currentPolygon.getMinLat() || x > currentPolygon.getMaxLat())) {
                        int nVertices = currentPolygon.getNumberOfVertices();

                        // ray casting: an odd number of crossings means the point is inside
                        boolean inside = false;
                        int j = nVertices - 1;
                        for (int k = 0; k < nVertices; k++) {

                            if (currentPolygon.getVertices().get(k).getLat() > x != currentPolygon
                                    .getVertices().get(j).getLat() > x
                                    && y < (currentPolygon.getVertices().get(j).getLng() - currentPolygon
                                    .getVertices().get(k).getLng())
                                    * (x - currentPolygon.getVertices().get(k).getLat())
                                    / (currentPolygon.getVertices().get(j).getLat() - currentPolygon
                                    .getVertices().get(k).getLat())
                                    + currentPolygon.getVertices().get(k).getLng()) {
                                inside = !inside;
                            }
                            j = k;
                        }
                        if (inside) {
                            pointFound = true;
                            // The value only falls across containing zones. A point inside zones
                            // at 80 and 60 gets 60.
                            minEfficiency = Math.min(minEfficiency, currentZone.getPolarEfficiency());
                        }

                    }

                } catch (IndexOutOfBoundsException err) {
                    Log.e(TAG, "" + err.getMessage());
                }
            }

        }

        // Returns the lowest efficiency among the zones whose polygons contain the point.
        if (pointFound) {
            return minEfficiency;
        } else {
            return 100;
        }
    }

    /*
     * Tests whether a line segment (x1,y1,x2,y2) intersects another (x3,y3,x4,y4).
     * This method returns true if the line segments intersect, and false if they
     * don't, or if they are parallel.
     */
    public static boolean intersects(double x1, double y1, double x2, double y2, double x3, double y3, double x4,
                                     double y4) {
        // The four early returns reject pairs whose bounding boxes do not overlap.
        double d;
        /*
         * Look for non-intersection cases.
         */
        if (Math.max(x1, x2) < Math.min(x3, x4)) {
            return false;
        }
        if (Math.min(x1, x2) > Math.max(x3, x4)) {
            return false;
        }
        if (Math.max(y1, y2) < Math.min(y3, y4)) {
            return false;
        }
        if (Math.min(y1, y2) > Math.max(y3, y4)) {
            return false;
        }

        /*
         * Parallel or coincident segments: avoid the division by zero.
         */
        d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (d == 0.0)
            return false;

        /*
         * Find the position of the point of intersection along each segment, 0 at its first end
         * and 1 at its second.
         */
        double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / d;
        // t places the hit on the first segment and u on the second. For (0,0)-(2,2) against
        // (0,2)-(2,0): d = -8, t = 0.5 and u = 0.5, so the hit is at (1,1). Touching at an end
        // point counts because the bounds are inclusive.
        double u = ((x1 - x3) * (y1 - y2) - (y1 - y3) * (x1 - x2)) / d;

        /*
         * Check that the point lies within both segments
         */
        return (t >= 0) && (t <= 1) && (u >= 0) && (u <= 1);
    }

    public static Boolean isIntersecting(double x1, double y1, double x2, double y2) {
        // segment crossing the antimeridian: shift negative longitudes by 360, the zones' too
        boolean crossed180 = Math.abs(y2 - y1) > 300;
        if (crossed180) {
            y2 = (y2 < 0) ? 360 + y2 : y2;
            y1 = (y1 < 0) ? 360 + y1 : y1;
        }

        // This check follows the shift; with no zones there is nothing to cross.
        if (slowZones == null) {
            return false;
        }

        boolean foundIntersection = false;
        try {
            int nSlow = slowZones.size(); // number of slow zones
            for (int is = 0; is < nSlow; is++) {
                currentZone = (SlowZone) slowZones.get(is);
                // Taking the smaller of the stated polygon count and the list size keeps get(i)
                // within the list.
                int npolys = Math.min(currentZone.getNumberOfPolygons(),
                        currentZone.getPolygons().size()); // security check for below
                for (int i = 0; i < npolys; i++) {
                    currentPolygon = currentZone.getPolygons().get(i);
                    // The segment's own extents widen the polygon box. A long segment whose ends
                    // both lie outside the box can still pass through it.
                    double dx = Math.abs(x2 - x1);
                    double dy = Math.abs(y2 - y1);
                    // a zone wholly at negative longitudes is shifted with the segment
                    double shift = (crossed180 && currentPolygon.getMaxLng() < 0) ? 360 : 0;

                    // only test the edges when one end of the segment is near the polygon's bounding box
                    if (!((y1 < currentPolygon.getMinLng() + shift - dy || y1 > currentPolygon.getMaxLng() + shift + dy
                            || x1 < currentPolygon.getMinLat() - dx || x1 > currentPolygon.getMaxLat() + dx)
                            && (y2 < currentPolygon.getMinLng() + shift - dy || y2 > currentPolygon.getMaxLng() + shift + dy
                            || x2 < currentPolygon.getMinLat() - dx || x2 > currentPolygon.getMaxLat() + dx))) {
                        // Edges are tested unless both ends of the segment lie outside the widened
                        // box.
                        int nVertices = currentPolygon.getNumberOfVertices();
                        ArrayList<SlowZone.Point2> points = currentPolygon.getVertices();
                        // Edges join consecutive list entries only. The edge from the last vertex
                        // back to the first is tested only if the list repeats the first vertex at
                        // its end.
                        double lastx = points.get(0).getLat();
                        double lasty = points.get(0).getLng();
                        if (crossed180 && lasty < 0) lasty += 360;

                        // The loop stops at the first hit. foundIntersection is never reset, so
                        // every later polygon skips its edge loop and true is returned.
                        for (int j = 0; j < nVertices - 1 && !foundIntersection; j++) {
                            double nx = points.get(j + 1).getLat();
                            double ny = points.get(j + 1).getLng();
                            if (crossed180 && ny < 0) ny += 360;

                            foundIntersection = intersects(x1, y1, x2, y2, lastx, lasty, nx, ny);
                            lastx = nx;
                            lasty = ny;

                        }

                    }

                }

            }
        } catch (IndexOutOfBoundsException e) {
            // The catch wraps the whole scan. An out-of-range index ends the scan over all
            // remaining zones and returns what was found so far, logged both to the Android log
            // and to log4j.
            Log.e(TAG, "" + e.getMessage());
            LOG.error("" + e.getMessage());
        }

        return foundIntersection;
    }
}
