package com.valtarel.paid;

import android.util.Log;

import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;
import com.valtarel.weather_routing.RoutingRun;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Checks routing points against the NoGoZone polygons held in noGoZones. All state is static.
 * noGoZones is replaced by each CheckIfNoGoZoneFast call and read by checkNoGo and isIntersecting.
 * noGoZone and noGoZonePolygon are overwritten at every loop step and hold only the last zone and
 * polygon visited.
 */
public class NoGoZoneCheck  {
    public static final String logTag = NoGoZoneCheck.class.getSimpleName();
    public static Logger logger = Logger.getLogger(NoGoZoneCheck.class);
    public static ArrayList<NoGoZone> noGoZones;
    public static NoGoZone noGoZone;
    public static NoGoZone.NoGoZonePolygon noGoZonePolygon;
    public static DecimalFormat decimalFormat = new DecimalFormat("########.00");


    /**
     * Rechecks points of the isochrone at index_to_check. When calculatedIsoChrone is false, only
     * the point nearest the finish and the points farthest from the start are checked. Otherwise
     * every calculated point of that isochrone is checked. Points already flagged as off sea or
     * crossing are skipped and left unchanged.
     */
    public static void CheckIfNoGoZoneFast(Integer index_to_check, RoutingRun routingRun, ArrayList<NoGoZone> idNoGoZones, boolean calculatedIsoChrone) {
        // A null list makes every point count as at sea and every leg as clear.
        noGoZones = idNoGoZones; // the NoGoZones to check against

        // Check only the routingpoints with minimum distance to finish point

        RoutingPoint minDisToFinishPointRoutingPoint;
        double isAtSea;
        double isXing;

        if (!calculatedIsoChrone) { // check only the min distance to finish and max distance from start points

            minDisToFinishPointRoutingPoint = routingRun.getMinDistToFinishPoint(index_to_check);
            isAtSea = minDisToFinishPointRoutingPoint.getIs_at_sea();
            isXing = minDisToFinishPointRoutingPoint.getIs_xing();

            if ( (isAtSea == 1.0) && (isXing == 0.0) ) {// point is at sea and not crossing
                // First check the destination
                int[] destinationSeaXing = checkNoGoAndIntersecting(minDisToFinishPointRoutingPoint.getLat1(), minDisToFinishPointRoutingPoint.getLng1(), minDisToFinishPointRoutingPoint.getLat2(), minDisToFinishPointRoutingPoint.getLng2(), true, true);
                int path_id = minDisToFinishPointRoutingPoint.getPath_id();
                int i_atSea = 1;
                int i_xing = 0;

                i_atSea = 1 * destinationSeaXing[0];
                i_xing = Math.min(1, destinationSeaXing[1]);

                // check all the path itself
                if ((i_atSea == 1) && (i_xing == 0)){
                    // The {1,0} defaults are neutral for the product and the sum below. A point
                    // without a third position therefore gets the result of the direct check
                    // alone.
                    int[] mappimntPointSeaXing = {1,0};
                    int[] pointToMappointSeaXing = {1,0};
                    // A third position of exactly 0.0, 0.0 is taken as absent, so the two legs
                    // through it are not checked.
                    if (!((minDisToFinishPointRoutingPoint.getLat3() == 0.0) && (minDisToFinishPointRoutingPoint.getLng3() == 0.0))) {
                        // The path is tested as leg 1 to 3 and leg 3 to 2. In each call the second
                        // position is the one tested for lying inside a zone.
                        mappimntPointSeaXing = checkNoGoAndIntersecting(minDisToFinishPointRoutingPoint.getLat1(), minDisToFinishPointRoutingPoint.getLng1(), minDisToFinishPointRoutingPoint.getLat3(), minDisToFinishPointRoutingPoint.getLng3(), true, true);
                        pointToMappointSeaXing = checkNoGoAndIntersecting(minDisToFinishPointRoutingPoint.getLat3(), minDisToFinishPointRoutingPoint.getLng3(), minDisToFinishPointRoutingPoint.getLat2(), minDisToFinishPointRoutingPoint.getLng2(), true, true);
                    }
                    // The point is at sea only if all three checks say so, e.g. 1 * 1 * 0 = 0. The
                    // direct leg's crossing flag is left out of the sum below because this branch
                    // is reached only when it is 0. The sum is capped, so 1 + 1 gives 1.
                    i_atSea = destinationSeaXing[0] * mappimntPointSeaXing[0] * pointToMappointSeaXing[0];
                    i_xing = Math.min(1, mappimntPointSeaXing[1] + pointToMappointSeaXing[1]);

                }

                // Written for every point that passed the gate, even when its flags did not
                // change.
                routingRun.updatePointsIsAtSea(index_to_check, path_id, i_atSea, i_xing);
            }

            // Also check the points with the max distance from start point
            ArrayList<RoutingPoint> maxDistFromStartPointList = routingRun.getMaxDistFromStartPoints(index_to_check);
            for (int u =0; u < maxDistFromStartPointList.size(); u++) {
                // Only check this item if if is at_sea and there is no intersection
                RoutingPoint maxDistPoint = maxDistFromStartPointList.get(u);
                isAtSea = maxDistPoint.getIs_at_sea();
                isXing = maxDistPoint.getIs_xing();
                if ( (isAtSea == 1.0) && (isXing == 0.0) ) {// point is at sea and not crossing

                    // First check the destination
                    int[] destinationSeaXing = checkNoGoAndIntersecting(maxDistPoint.getLat1(), maxDistPoint.getLng1(), maxDistPoint.getLat2(), maxDistPoint.getLng2(), true, true);
                    int path_id = maxDistPoint.getPath_id();
                    int i_atSea = 1;
                    int i_xing = 0;

                    i_atSea = 1 * destinationSeaXing[0];
                    i_xing = Math.min(1, destinationSeaXing[1]);

                    // check all the path itself
                    if ((i_atSea == 1) && (i_xing == 0)){
                        int[] mappimntPointSeaXing = {1,0};
                        int[] pointToMappointSeaXing = {1,0};
                        if (!((maxDistPoint.getLat3() == 0.0) && (maxDistPoint.getLng3() == 0.0))) {
                            mappimntPointSeaXing = checkNoGoAndIntersecting(maxDistPoint.getLat1(), maxDistPoint.getLng1(), maxDistPoint.getLat3(), maxDistPoint.getLng3(), true, true);
                            pointToMappointSeaXing = checkNoGoAndIntersecting(maxDistPoint.getLat3(), maxDistPoint.getLng3(), maxDistPoint.getLat2(), maxDistPoint.getLng2(), true, true);
                        }
                        i_atSea = destinationSeaXing[0] * mappimntPointSeaXing[0] * pointToMappointSeaXing[0];
                        i_xing = Math.min(1, mappimntPointSeaXing[1] + pointToMappointSeaXing[1]);

                    }

                    routingRun.updatePointsIsAtSea(index_to_check, path_id, i_atSea, i_xing);
                }

            }

        } else { // calculateIsoChrone
            RoutingPoint toCheck = new RoutingPoint();
            ArrayList<RoutingPoint> points;
            Isochrone currentIso = routingRun.getIsochrones().get(index_to_check); // the set we want to check
            points = currentIso.getCalculatedIsochronePoints();
            for (int u =0; u < points.size(); u++) {
                // Only check this item if if is at_sea and there is no intersection
                toCheck = points.get(u);
                isAtSea = toCheck.getIs_at_sea();
                isXing = toCheck.getIs_xing();
                if ( (isAtSea == 1.0) && (isXing == 0.0) ) {// point is at sea and not crossing

                    // First check the destination
                    int[] destinationSeaXing = checkNoGoAndIntersecting(toCheck.getLat1(), toCheck.getLng1(), toCheck.getLat2(), toCheck.getLng2(), true, true);
                    int path_id = toCheck.getPath_id();
                    int i_atSea = 1;
                    int i_xing = 0;

                    i_atSea = 1 * destinationSeaXing[0];
                    i_xing = Math.min(1, destinationSeaXing[1]);

                    // check all the path itself
                    if ((i_atSea == 1) && (i_xing == 0)){
                        int[] mappimntPointSeaXing = {1,0};
                        int[] pointToMappointSeaXing = {1,0};
                        if (!((toCheck.getLat3() == 0.0) && (toCheck.getLng3() == 0.0))) {
                            mappimntPointSeaXing = checkNoGoAndIntersecting(toCheck.getLat1(), toCheck.getLng1(), toCheck.getLat3(), toCheck.getLng3(), true, true);
                            pointToMappointSeaXing = checkNoGoAndIntersecting(toCheck.getLat3(), toCheck.getLng3(), toCheck.getLat2(), toCheck.getLng2(), true, true);
                        }
                        i_atSea = destinationSeaXing[0] * mappimntPointSeaXing[0] * pointToMappointSeaXing[0];
                        i_xing = Math.min(1, mappimntPointSeaXing[1] + pointToMappointSeaXing[1]);

                    }

                    routingRun.updatePointsIsAtSea(index_to_check, path_id, i_atSea, i_xing);
                }


            }
        }
    }

    // Point in polygon test (ray casting): returns true if the point is not inside any NoGoZone polygon
    public static Boolean checkNoGo(double lat, double lon) {
        double y = lat; // for consistency with the used algorithm
        double x = lon; // for consistency with the used algorithm
        int nb_cords;
        // With no zones loaded every point counts as at sea.
        if (noGoZones == null) {
            return true; // no NoGoZones file at all loaded
        }
        int numberOfNoGoZones = noGoZones.size();
        boolean inNoGoZone = false;

        for (int count = 0; count < numberOfNoGoZones; count++) { // loop over all the NoGoZones
            noGoZone = noGoZones.get(count);
            int numberOfPolygons = noGoZone.getNumberOfPolygons();
            for (int i=0; i < numberOfPolygons; i++) { // loop over all the polygons for this NoGoZone
                try {
                    noGoZonePolygon = noGoZone.getPolygons().get(i);
                    // Bounding-box prefilter. A point lying exactly on the box edge still goes to
                    // the full test.
                    if (!(x < noGoZonePolygon.getMinLon()) && !(x > noGoZonePolygon.getMaxLon()) && !(y < noGoZonePolygon.getMinLat()) && !(y > noGoZonePolygon.getMaxLat())) {   // Limiting double check only to polygons in this area
                        nb_cords = noGoZonePolygon.getNumberOfCoordinates();
                        boolean oddTransitions = false;
                        // k trails j by one vertex and starts at the last one, so the closing edge
                        // from last to first is included. A polygon with no coordinates has no
                        // edges and contains nothing.
                        for (int j = 0, k = nb_cords - 1; j < nb_cords; k = j++) {
                            boolean tmp_j = noGoZonePolygon.getCoordinates().get(j).getLat() > y;
                            boolean tmp_k = noGoZonePolygon.getCoordinates().get(k).getLat() > y;
                            // Only edges whose ends lie on opposite sides of latitude y count.
                            // This also keeps the divisor below from being zero.
                            if (tmp_j != tmp_k) {
                                // Longitude where the edge meets latitude y. With j at (lat 0, lon
                                // 0), k at (lat 10, lon 10) and y = 5: (10 - 0) * (5 - 0) / (10 -
                                // 0) + 0 = 5, so a point at lon 3 toggles the flag.
                                boolean tmp_left = x < (noGoZonePolygon.getCoordinates().get(k).getLon()-noGoZonePolygon.getCoordinates().get(j).getLon()) * (y-noGoZonePolygon.getCoordinates().get(j).getLat()) / (noGoZonePolygon.getCoordinates().get(k).getLat() - noGoZonePolygon.getCoordinates().get(j).getLat()) + noGoZonePolygon.getCoordinates().get(j).getLon();
                                if (tmp_left) {
                                    oddTransitions = !oddTransitions;
                                }
                            }
                    }
                    // Lying inside any one polygon is enough, though the remaining polygons are
                    // still scanned.
                    if (oddTransitions) {
                        inNoGoZone = true; // seapoint in a NoGoZone
                    }
                    }
                } catch (IndexOutOfBoundsException ev) {
                    Log.e(logTag, ev.getMessage() + "");
                }
            }

        }
        return !inNoGoZone;
    }

    /**
     * Returns {atSea, crossing}. It gives {1,0} when the waypoint is outside every zone and no
     * crossing is found, {1,1} when the leg crosses an edge, and {0,1} when the waypoint lies
     * inside a zone. Only the waypoint is tested for containment, not the start. With
     * check_start_loc false nothing is tested and {0,0} is returned.
     */
    public static int[] checkNoGoAndIntersecting(double start_lat, double start_lon, double waypoint_lat, double waypoint_lon, boolean check_start_loc, boolean check_for_intersection) {
        int[] destinationSeaXing = {0,0}; // here we store if the waypoint is on the sea (0,1) and if no intersection complain (0,1)
        if (check_start_loc) {
            if ((checkNoGo(waypoint_lat, waypoint_lon))) {  // now also the waypoint is tested if it is on see
                destinationSeaXing[0] = 1; // waypoint is in the sea
                if (check_for_intersection) {
                    if ((isIntersecting(waypoint_lat, waypoint_lon, start_lat, start_lon))) { // We also need to check if the waypoint is intersecting with NoGoZones
                        destinationSeaXing[1] = 1; // waypoint crosses a nogozone
                    }
                }
            } else {
                // mark as intersecting !!!
                destinationSeaXing[1] = 1;
            }
        }
         return destinationSeaXing;
    }

    // Segment intersection test; parallel or overlapping segments are not reported as intersecting
    public static boolean intersects(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        // Bounding-box rejection. Boxes that only touch still go on to the exact test.
        if (Math.max(x1, x2) < Math.min(x3, x4)) {
            return false; // There is no mutual abcisse
        }
        if (Math.min(x1, x2) > Math.max(x3, x4)) {
            return false; // There is no mutual abcisse
        }
        if (Math.max(y1, y2) < Math.min(y3, y4)) {
            return false; // There is no mutual ordinate
        }
        if (Math.min(y1, y2) > Math.max(y3, y4)) {
            return false; // There is no mutual ordinate
        }
        double x12 = x1 - x2;
        double x34 = x3 - x4;
        double y12 = y1 - y2;
        double y34 = y3 - y4;

        // Cross product of the two direction vectors. Zero means the lines are parallel or
        // collinear.
        double c = x12 * y34 - y12 * x34;

        if (c == 0) {
            // No intersection
            return false;
        } else {
            // Intersection
            // Position of the crossing along each segment, 0 at its first end and 1 at its second.
            // For (0,0)-(2,2) against (0,2)-(2,0): c = -8 and t = u = 0.5, so the crossing (1,1)
            // lies on both segments and the result is true.
            double t = ((x1 - x3) * y34 - (y1 - y3) * x34) / c;
            double u = ((x1 - x3) * y12 - (y1 - y3) * x12) / c;

            // Both positions are compared with 0..1, and segment ends count as inside.
            if ((t < 0) || (t > 1) || (u < 0) || (u > 1)) {
                return false; // Intersection outside segment
            } else {
                return true; // Intersection inside segment
            }
        }
    }

    public static Boolean isIntersecting(double lat_a, double lon_a, double lat_b, double lon_b) {
        double alat,alon,blat,blon;

        // E.g. lon_a = 179 and lon_b = -179 differ by 358 > 300, so lon_b becomes 181 and the leg
        // spans 2 degrees. Zone longitudes below 0 are then shifted the same way.
        boolean crossed180 = Math.abs(lon_b - lon_a) > 300;
        if (crossed180) { // We have crossed 180 deg E/W
            lon_b = (lon_b < 0) ? lon_b+360 : lon_b;
            lon_a = (lon_a < 0) ? lon_a+360 : lon_a;
        }
        if (noGoZones == null) { // there is no GeoJson NoGoZone file loaded
            return false;
        }
            int numberOfNoGoZones = noGoZones.size();
        boolean crossNoGo = false;
        try {
            for (int nb_pol = 0; nb_pol < numberOfNoGoZones; nb_pol++) { // loop over all the NoGoZones
            noGoZone = noGoZones.get(nb_pol);

            // Caps the count at the list size, so get stays in range even when the stored count is
            // larger.
            int numberOfPolygons = Math.min(noGoZone.getNumberOfPolygons(),noGoZone.getPolygons().size());

            for (int nb_crosoing = 0; nb_crosoing < numberOfPolygons; nb_crosoing++) {
                noGoZonePolygon = noGoZone.getPolygons().get(nb_crosoing);

                // Each polygon box is widened by the leg's own span, and the polygon is tested if
                // either end falls inside it. E.g. for a leg spanning 2 degrees of longitude and a
                // box from 10 to 20, an end anywhere from 8 to 22 passes.
                double distance_lng = Math.abs(lon_b - lon_a);
                double distance_lat = Math.abs(lat_b - lat_a);
                double minLon = noGoZonePolygon.getMinLon();
                double maxLon = noGoZonePolygon.getMaxLon();
                if (crossed180 && (maxLon < 0)) { // zone lies wholly at negative longitudes
                    minLon += 360;
                    maxLon += 360;
                }
                if ((!(lon_a < minLon - distance_lng) && !(lon_a > maxLon + distance_lng) && !(lat_a < noGoZonePolygon.getMinLat() - distance_lat) && !(lat_a > noGoZonePolygon.getMaxLat() + distance_lat))
                        || (!(lon_b < minLon - distance_lng) && !(lon_b > maxLon + distance_lng) && !(lat_b < noGoZonePolygon.getMinLat() - distance_lat) && !(lat_b > noGoZonePolygon.getMaxLat() + distance_lat))) {
                    int nb_cords = noGoZonePolygon.getNumberOfCoordinates();

                    ArrayList<NoGoZone.NoGoZoneCoordinate> tabCrossing_coordinates = noGoZonePolygon.getCoordinates();

                    // Edges run only between consecutive stored vertices. The last-to-first edge
                    // is tested only when the ring repeats its first vertex at the end, as GeoJSON
                    // rings do.
                    alat = tabCrossing_coordinates.get(0).getLat();
                    alon = shiftLon(tabCrossing_coordinates.get(0).getLon(), crossed180);
                    // Stops at the first crossing. Once crossNoGo is true, no later polygon tests
                    // any edge.
                    for (int count = 0; !crossNoGo && (count < nb_cords - 1); count++) {// loop over all the polygon edges
                        blat = tabCrossing_coordinates.get(count + 1).getLat();
                        blon = shiftLon(tabCrossing_coordinates.get(count + 1).getLon(), crossed180);

                        // Passed as (lat, lon), so intersects treats latitude as x and longitude
                        // as y.
                        crossNoGo = intersects(lat_a, lon_a, lat_b, lon_b, alat, alon, blat, blon);

                        alat = blat;
                        alon = blon;
                    }
                }
            }
        }
        } catch (IndexOutOfBoundsException iae) {
            // One catch covers all zones, so an index error ends the whole scan and returns the
            // value held so far.
            Log.e(logTag, iae.getMessage() + "");
            logger.error(iae.getMessage() + "");
        }
        return crossNoGo;

    }

    private static double shiftLon(double lon, boolean crossed180) {
        return (crossed180 && (lon < 0)) ? lon + 360 : lon;
    }

}
