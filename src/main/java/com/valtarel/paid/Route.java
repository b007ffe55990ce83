/*
 * Keeps an ordered list of waypoints whose altitude field is used as a routing code: 0 for a
 * waypoint the route must visit, negative for a mark that must lie left of the route and positive
 * for one that must lie right. calcShortestRouteLength picks the shortest feasible path through
 * each run of marks and recodes them to ±1 (passed through), ±2 (passed with a wide angle) or ±3
 * (skipped). The distance, bearing, constraint and go-through helpers then filter on the absolute
 * code, so their results depend on the last run of that method. Every add or remove renumbers
 * waypoint ids to list positions, which the path search relies on when it turns ids into index
 * ranges.
 */
package com.valtarel.paid;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Route {
    public double distToFinish;
    /**
     * minAngle is in degrees and every constructor sets it to 130. A passed mark whose angle
     * reaches it is demoted from ±1 to ±2, and checkConstraintWaypointsConsistency fails on a ±1
     * mark whose angle falls below it.
     */
    public int id, minAngle;
    /**
     * getLength and getLength_back overwrite lengthNM. The four bounds are only refreshed when
     * their own getters run.
     */
    public double lengthNM, maxLat, maxLon, minLat, minLon;
    /**
     * routeDir is appended to the app base path when a KML file is loaded.
     */
    public String name, routeDir;
    /**
     * Holds the last waypoint built by an addWaypoint overload or moved by moveWaypoint.
     */
    public Waypoint wpt;
    /**
     * The getters rebuild constraintWaypoints and goThroughWaypoints from waypoints, so edits made
     * to those two lists are lost on the next getter call.
     */
    public List<Waypoint> waypoints, constraintWaypoints, goThroughWaypoints;
    /**
     * Used only by the constructors, to stamp default names.
     */
    public Calendar calendar;
    public SimpleDateFormat dateFormat;

    /**
     * The default name is route_ followed by the current time as yyyyMMdd_HHmmss in UTC.
     */
    public Route() {
        this.routeDir = "/sailgrib/route";
        this.id = 0;
        this.minAngle = 130;
        this.waypoints = new ArrayList<>();
        this.constraintWaypoints = new ArrayList<>();
        this.goThroughWaypoints = new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The zone is set before format is called, so the stamp uses UTC rather than the device
        // zone.
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.calendar = Calendar.getInstance();
        this.name = "route_" + this.dateFormat.format(this.calendar.getTime());
    }

    /**
     * Same as the no-argument constructor, except the id is set to the given id.
     */
    public Route(int id) {
        this.routeDir = "/sailgrib/route";
        this.id = 0;
        this.minAngle = 130;
        this.waypoints = new ArrayList<>();
        this.constraintWaypoints = new ArrayList<>();
        this.goThroughWaypoints = new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        this.calendar = Calendar.getInstance();
        this.id = id;
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.name = "route_" + this.dateFormat.format(this.calendar.getTime());
    }

    /**
     * Takes the name as given, so no timestamp is formatted.
     */
    public Route(int id, String name) {
        this.routeDir = "/sailgrib/route";
        this.id = 0;
        this.minAngle = 130;
        this.waypoints = new ArrayList<>();
        this.constraintWaypoints = new ArrayList<>();
        this.goThroughWaypoints = new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        this.calendar = Calendar.getInstance();
        this.id = id;
        this.name = name;
    }

    public Route(String name) {
        this.routeDir = "/sailgrib/route";
        this.id = 0;
        this.minAngle = 130;
        this.waypoints = new ArrayList<>();
        this.constraintWaypoints = new ArrayList<>();
        this.goThroughWaypoints = new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        this.calendar = Calendar.getInstance();
        this.id = 0;
        this.name = name;
    }

    /**
     * When loadFile is true, waypoints are loaded from the route's KML file under the app base path.
     */
    public Route(String name, boolean loadFile) {
        this.routeDir = "/sailgrib/route";
        this.id = 0;
        this.minAngle = 130;
        this.waypoints = new ArrayList<>();
        this.constraintWaypoints = new ArrayList<>();
        this.goThroughWaypoints = new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        this.calendar = Calendar.getInstance();
        this.id = 0;
        this.name = name;
        // A null name, loadFile false or a one-character name leaves the route empty.
        if (name == null || !loadFile || name.length() <= 1) {
            return;
        }
        RouteKmlFileReader routeKmlFileReader = new RouteKmlFileReader();
        // Everything from the first dot onward is dropped before .kml is added. For example, a
        // name of race.kml or race.bak opens race.kml in the route folder under the app base path.
        List<Waypoint> waypoints = routeKmlFileReader.getWaypoints(new File(SailGribApp.getAppBasePath() + this.routeDir + "/" + this.name.split("\\.")[0] + ".kml"));
        for (int i = 0; i < waypoints.size(); i++) {
            // Each loaded waypoint keeps its altitude code and name, while addWaypoint replaces
            // its id with its list position.
            addWaypoint(waypoints.get(i).getId(), waypoints.get(i).getLatitude(), waypoints.get(i).getLongitude(), waypoints.get(i).getAltitude(), waypoints.get(i).getName());
        }
    }

    /**
     * Takes the sign of the cross product of p0→p1 and p0→p2, with longitude as x and latitude as
     * y, and counts zero as left. Example: p0=(0,0), p1=(0,1) heading north and p2 at longitude
     * -1, latitude 0.5 give 0*0.5 - 1*(-1) = 1, so p2 is left.
     */
    public boolean isLeft(Waypoint p0, Waypoint p1, Waypoint p2) {
        return (p1.getLongitude() - p0.getLongitude()) * (p2.getLatitude() - p0.getLatitude()) - (p1.getLatitude() - p0.getLatitude()) * (p2.getLongitude() - p0.getLongitude()) >= 0.0d;
    }

    /**
     * Uses the same cross product and also counts zero, so a point on the line, or equal to p0,
     * passes both isLeft and isRight.
     */
    public boolean isRight(Waypoint p0, Waypoint p1, Waypoint p2) {
        return (p1.getLongitude() - p0.getLongitude()) * (p2.getLatitude() - p0.getLatitude()) - (p1.getLatitude() - p0.getLatitude()) * (p2.getLongitude() - p0.getLongitude()) <= 0.0d;
    }

    /**
     * Appends the waypoint, then renumbers every id to its list index, replacing whatever id the
     * waypoint carried.
     */
    public void addWaypoint(Waypoint waypoint) {
        this.waypoints.add(waypoint);
        resetWaypointIds();
    }

    /**
     * Appends the waypoint and sets each id to its list index. The waypoint's name is not touched.
     */
    public void addWaypointKeepName(Waypoint waypoint) {
        this.waypoints.add(waypoint);
        resetWaypointIdsOnly();
    }

    /**
     * Returns the route length. Legs between two consecutive zero-code waypoints count at their
     * straight distance; each run of nonzero-code marks between zero-code waypoints counts as its
     * shortest feasible path through a subset of those marks. As side effects it forces the first
     * and last codes to 0 and recodes each run's marks. It returns 0.0 outright when a run has
     * more than five marks or no feasible path.
     */
    public double calcShortestRouteLength() {
        // A candidate path through a run of intermediary waypoints, as a comma-separated list of indices
        class PathCandidate {
            String indexPath;
            boolean feasible;
            double length;
            /**
             * gapSize, fromIndex and toIndex record which run the candidate belongs to. fromIndex
             * is where the recoding loops start.
             */
            int gapSize = 0;
            int fromIndex = 0;
            int toIndex = 0;
        }
        PathCandidate best = new PathCandidate();
        // 1000000.0 acts as infinity, so any feasible candidate shorter than it wins.
        best.length = 1000000.0d;
        // Each template lists relative indices from the run's start (0) to its end (marks+1), one
        // per subset of marks kept in order. So n marks give 2^n templates: 2, 4, 8, 16 or 32.
        List pathsFor1Mark = Arrays.asList("0,2", "0,1,2");
        List pathsFor2Marks = Arrays.asList("0,3", "0,1,3", "0,2,3", "0,1,2,3");
        List pathsFor3Marks = Arrays.asList("0,4", "0,1,4", "0,2,4", "0,3,4", "0,1,2,4", "0,1,3,4", "0,2,3,4", "0,1,2,3,4");
        List pathsFor4Marks = Arrays.asList("0,5", "0,1,5", "0,2,5", "0,3,5", "0,4,5", "0,1,2,5", "0,1,3,5", "0,1,4,5", "0,2,3,5", "0,2,4,5", "0,3,4,5", "0,1,2,3,5", "0,1,2,4,5", "0,1,3,4,5", "0,2,3,4,5", "0,1,2,3,4,5");
        List pathsFor5Marks = Arrays.asList("0,6", "0,1,6", "0,2,6", "0,3,6", "0,4,6", "0,5,6", "0,1,2,6", "0,1,3,6", "0,1,4,6", "0,1,5,6", "0,2,3,6", "0,2,4,6", "0,2,5,6", "0,3,4,6", "0,3,5,6", "0,4,5,6", "0,1,2,3,6", "0,1,2,4,6", "0,1,2,5,6", "0,1,3,4,6", "0,1,3,5,6", "0,1,4,5,6", "0,2,3,4,6", "0,2,3,5,6", "0,2,4,5,6", "0,3,4,5,6", "0,1,2,3,4,6", "0,1,2,3,5,6", "0,1,3,4,5,6", "0,1,2,4,5,6", "0,2,3,4,5,6", "0,1,2,3,4,5,6");
        // Forcing both ends to code 0 guarantees a zero-code waypoint on each side of every run,
        // so the gap scan below always finds an end.
        this.waypoints.get(0).setAltitude(0.0d);
        List<Waypoint> list = this.waypoints;
        list.get(list.size() - 1).setAltitude(0.0d);
        // Each gap is stored as "start,end", the indices of the zero-code waypoints around a run
        // of marks.
        ArrayList<String> gaps = new ArrayList<>();
        double total = 0.0d;
        for (int i = 0; i < this.waypoints.size() - 1; i++) {
            String.valueOf(i);
            // A leg touching a nonzero code opens a gap at i. Here i is always a zero-code
            // waypoint (index 0, the end of a direct leg, or the end of a previous gap). Example:
            // codes 0,-1,1,0,0 give gap 0,3 and then a direct leg 3→4.
            if (this.waypoints.get(i).getAltitude() != 0.0d || this.waypoints.get(i + 1).getAltitude() != 0.0d) {
                for (int gapEnd = i + 1; gapEnd < this.waypoints.size(); gapEnd++) {
                    if (this.waypoints.get(gapEnd).getAltitude() == 0.0d) {
                        gaps.add(String.valueOf(i) + "," + String.valueOf(gapEnd));
                        // With the loop's i++, the scan resumes at gapEnd, so the gap's end is the
                        // next gap's possible start.
                        i = gapEnd - 1;
                        break;
                    }
                }
            } else {
                // Both ends have code 0, so the leg counts at its straight distance.
                total += GeoMath.distance(this.waypoints.get(i).getLatitude(), this.waypoints.get(i).getLongitude(), this.waypoints.get(i + 1).getLatitude(), this.waypoints.get(i + 1).getLongitude());
            }
        }
        // Each gap is solved on its own, and its best length is added to total.
        for (int g = 0; g < gaps.size(); g++) {
            best = new PathCandidate();
            best.length = 1000000.0d;
            String[] gapBounds = gaps.get(g).split(",");
            int gapStart = Integer.parseInt(gapBounds[0]);
            int gapEnd = Integer.parseInt(gapBounds[1]);
            // Counts the marks strictly inside the gap; for example, gap 2,5 holds 2 marks.
            int gapSize = (gapEnd - gapStart) - 1;
            ArrayList<PathCandidate> candidates = new ArrayList<>();
            // Sizes 1 to 5 turn their template list into candidates; any other size adds none,
            // which leaves best without a path.
            if (gapSize == 1) {
                for (int p = 0; p < 2; p++) {
                    PathCandidate candidate = new PathCandidate();
                    String[] relativeIndices = ((String) pathsFor1Mark.get(p)).split(",");
                    String indexPath = "";
                    for (int j = 0; j < relativeIndices.length; j++) {
                        // Shifts each relative index by gapStart; for example, template 0,2,3 with
                        // gapStart 4 becomes 4,6,7,.
                        indexPath = indexPath + String.valueOf(Integer.parseInt(relativeIndices[j]) + gapStart) + ",";
                    }
                    // Drops the trailing comma left by the loop.
                    candidate.indexPath = indexPath.substring(0, indexPath.length() - 1);
                    candidate.gapSize = gapSize;
                    candidate.fromIndex = gapStart;
                    candidate.toIndex = gapEnd;
                    // Candidates start feasible with zero length; the next loop may clear feasible
                    // and adds the leg lengths.
                    candidate.feasible = true;
                    candidate.length = 0.0d;
                    candidates.add(candidate);
                }
            } else if (gapSize == 2) {
                for (int p = 0; p < 4; p++) {
                    PathCandidate candidate = new PathCandidate();
                    String[] relativeIndices = ((String) pathsFor2Marks.get(p)).split(",");
                    String indexPath = "";
                    for (int j = 0; j < relativeIndices.length; j++) {
                        indexPath = indexPath + String.valueOf(Integer.parseInt(relativeIndices[j]) + gapStart) + ",";
                    }
                    candidate.indexPath = indexPath.substring(0, indexPath.length() - 1);
                    candidate.gapSize = gapSize;
                    candidate.fromIndex = gapStart;
                    candidate.toIndex = gapEnd;
                    candidate.feasible = true;
                    candidate.length = 0.0d;
                    candidates.add(candidate);
                }
            } else if (gapSize == 3) {
                for (int p = 0; p < 8; p++) {
                    PathCandidate candidate = new PathCandidate();
                    String[] relativeIndices = ((String) pathsFor3Marks.get(p)).split(",");
                    String indexPath = "";
                    for (int j = 0; j < relativeIndices.length; j++) {
                        indexPath = indexPath + String.valueOf(Integer.parseInt(relativeIndices[j]) + gapStart) + ",";
                    }
                    candidate.indexPath = indexPath.substring(0, indexPath.length() - 1);
                    candidate.gapSize = gapSize;
                    candidate.fromIndex = gapStart;
                    candidate.toIndex = gapEnd;
                    candidate.feasible = true;
                    candidate.length = 0.0d;
                    candidates.add(candidate);
                }
            } else if (gapSize == 4) {
                for (int p = 0; p < 16; p++) {
                    PathCandidate candidate = new PathCandidate();
                    String[] relativeIndices = ((String) pathsFor4Marks.get(p)).split(",");
                    String indexPath = "";
                    for (int j = 0; j < relativeIndices.length; j++) {
                        indexPath = indexPath + String.valueOf(Integer.parseInt(relativeIndices[j]) + gapStart) + ",";
                    }
                    candidate.indexPath = indexPath.substring(0, indexPath.length() - 1);
                    candidate.gapSize = gapSize;
                    candidate.fromIndex = gapStart;
                    candidate.toIndex = gapEnd;
                    candidate.feasible = true;
                    candidate.length = 0.0d;
                    candidates.add(candidate);
                }
            } else if (gapSize == 5) {
                for (int p = 0; p < 32; p++) {
                    PathCandidate candidate = new PathCandidate();
                    String[] relativeIndices = ((String) pathsFor5Marks.get(p)).split(",");
                    String indexPath = "";
                    for (int j = 0; j < relativeIndices.length; j++) {
                        indexPath = indexPath + String.valueOf(Integer.parseInt(relativeIndices[j]) + gapStart) + ",";
                    }
                    candidate.indexPath = indexPath.substring(0, indexPath.length() - 1);
                    candidate.gapSize = gapSize;
                    candidate.fromIndex = gapStart;
                    candidate.toIndex = gapEnd;
                    candidate.feasible = true;
                    candidate.length = 0.0d;
                    candidates.add(candidate);
                }
            }
            Iterator<PathCandidate> it = candidates.iterator();
            while (it.hasNext()) {
                PathCandidate candidate = it.next();
                String[] pathIndices = candidate.indexPath.split(",");
                // Walks every leg of the candidate. The mark range uses ids as list indices, which
                // holds because resetWaypointIds keeps them equal.
                for (int j = 0; j < pathIndices.length - 1; j++) {
                    Waypoint legStart = this.waypoints.get(Integer.parseInt(pathIndices[j]));
                    Waypoint legEnd = this.waypoints.get(Integer.parseInt(pathIndices[j + 1]));
                    // Checks marks from the leg's start up to, but not including, its end. The
                    // start always passes because a point on the leg satisfies both side tests, so
                    // only marks skipped between the ends can fail.
                    int max = Math.max(legStart.getId(), gapStart);
                    int min = Math.min(legEnd.getId(), gapEnd);
                    for (int mark = max; mark < min; mark++) {
                        // A negative code must lie left of or on the leg, and a positive code
                        // right of or on it. One failure makes the candidate infeasible, but its
                        // length is still summed.
                        if (this.waypoints.get(mark).getAltitude() < 0.0d) {
                            if (!isLeft(legStart, legEnd, this.waypoints.get(mark))) {
                                candidate.feasible = false;
                            }
                        } else if (this.waypoints.get(mark).getAltitude() > 0.0d && !isRight(legStart, legEnd, this.waypoints.get(mark))) {
                            candidate.feasible = false;
                        }
                    }
                    candidate.length += GeoMath.distance(legStart.getLatitude(), legStart.getLongitude(), legEnd.getLatitude(), legEnd.getLongitude());
                }
            }
            Iterator<PathCandidate> it2 = candidates.iterator();
            while (it2.hasNext()) {
                PathCandidate candidate = it2.next();
                // The strict < keeps the earlier of two equally short candidates.
                if (candidate.feasible && candidate.length < best.length) {
                    best = candidate;
                }
            }
            String bestPath = best.indexPath;
            // A null path means no feasible candidate, or a run of more than five marks. The whole
            // method then returns 0.0, though earlier gaps' codes and both end codes have already
            // been rewritten.
            if (bestPath == null) {
                return 0.0d;
            }
            String[] bestIndices = bestPath.split(",");
            // Recodes in two steps: every code ≤-1 or ≥1 in the gap becomes ±3, then the waypoints
            // whose id is in the best path go back to ±1. Example: codes -1 and 1 at indices 1 and
            // 2, with best path 0,2,3, end as -3 and 1.
            for (int i = best.fromIndex; i < gapEnd; i++) {
                if (this.waypoints.get(i).getAltitude() <= -1.0d) {
                    this.waypoints.get(i).setAltitude(-3.0d);
                }
                if (this.waypoints.get(i).getAltitude() >= 1.0d) {
                    this.waypoints.get(i).setAltitude(3.0d);
                }
                for (int j = 0; j < bestIndices.length; j++) {
                    if (Integer.parseInt(bestIndices[j]) == this.waypoints.get(i).getId()) {
                        if (this.waypoints.get(i).getAltitude() == -3.0d) {
                            this.waypoints.get(i).setAltitude(-1.0d);
                        }
                        if (this.waypoints.get(i).getAltitude() == 3.0d) {
                            this.waypoints.get(i).setAltitude(1.0d);
                        }
                    }
                }
            }
            // Compares each passed mark (code ±1) with the nearest waypoints coded within ±1
            // before and after it. If the angle there is at least minAngle, the path barely bends
            // at the mark and it becomes ±2, which the constraint helpers still count but
            // getGoThroughWaypoints and getLegsCount leave out.
            for (int i = best.fromIndex; i < gapEnd; i++) {
                if (Math.abs(this.waypoints.get(i).getAltitude()) == 1.0d) {
                    Waypoint mark = this.waypoints.get(i);
                    Waypoint previous = new Waypoint();
                    // The backward scan passes over skipped ±3 and demoted ±2 marks. Index 0 has
                    // code 0 here, so a previous point is found.
                    for (int j = i - 1; j >= 0; j--) {
                        if (Math.abs(this.waypoints.get(j).getAltitude()) <= 1.0d) {
                            previous = this.waypoints.get(j);
                            break;
                        }
                    }
                    Waypoint following = new Waypoint();
                    int j = i + 1;
                    // The forward scan likewise ends at the last waypoint at the latest, since its
                    // code was forced to 0.
                    while (true) {
                        if (j >= this.waypoints.size()) {
                            break;
                        } else if (Math.abs(this.waypoints.get(j).getAltitude()) <= 1.0d) {
                            following = this.waypoints.get(j);
                            break;
                        } else {
                            j++;
                        }
                    }
                    // If the mark coincides with a neighbour, findAngle gives NaN, this test is
                    // false and the mark stays ±1.
                    if (findAngle(previous, mark, following) >= this.minAngle) {
                        if (mark.getAltitude() == -1.0d) {
                            mark.setAltitude(-2.0d);
                        }
                        if (mark.getAltitude() == 1.0d) {
                            mark.setAltitude(2.0d);
                        }
                    }
                }
            }
            // Adds the best path's length, which runs from the gap start to the gap end.
            total += best.length;
        }
        return total;
    }

    /**
     * Walks each consecutive triple of constraint waypoints (codes within ±2). Returns false at
     * the first triple whose middle is coded ±1 and has an angle under minAngle; otherwise returns
     * true. The result reflects the codes left by calcShortestRouteLength.
     */
    public boolean checkConstraintWaypointsConsistency() {
        List<Waypoint> constraintWaypoints = getConstraintWaypoints();
        Waypoint waypoint = new Waypoint();
        new Waypoint();
        new Waypoint();
        boolean consistent = false;
        int i = 0;
        while (true) {
            // Stops once i+2 would pass the end. With fewer than three constraint waypoints the
            // bound is at most 0, so the method returns true at once.
            if (i >= constraintWaypoints.size() - 2) {
                consistent = true;
                break;
            }
            waypoint = constraintWaypoints.get(i);
            Waypoint waypoint2 = constraintWaypoints.get(i + 1);
            Waypoint waypoint3 = constraintWaypoints.get(i + 2);
            // A NaN angle from coinciding points never compares below minAngle, so such a triple
            // does not fail the check.
            if (Math.abs(waypoint2.getAltitude()) == 1.0d && findAngle(waypoint, waypoint2, waypoint3) < this.minAngle) {
                break;
            }
            i++;
        }
        return consistent;
    }

    // Angle at wpt2 in degrees, by the law of cosines
    public double findAngle(Waypoint wpt1, Waypoint wpt2, Waypoint wpt3) {
        // These are planar squared distances in degrees of longitude and latitude, with no scaling
        // by latitude.
        double side12Squared = Math.pow(wpt2.getLongitude() - wpt1.getLongitude(), 2.0d) + Math.pow(wpt2.getLatitude() - wpt1.getLatitude(), 2.0d);
        double side23Squared = Math.pow(wpt2.getLongitude() - wpt3.getLongitude(), 2.0d) + Math.pow(wpt2.getLatitude() - wpt3.getLatitude(), 2.0d);
        // sqrt(4·a²·b²) equals 2ab, so this is acos((a²+b²−c²)/2ab). Example (lon,lat):
        // wpt1=(0,1), wpt2=(0,0), wpt3=(1,0) give (1+1−2)/2=0, so 90; three collinear points with
        // wpt2 in the middle give −1, so 180. If wpt2 equals a neighbour, 0/0 makes it NaN.
        return GeoMath.toDegrees(Math.acos(((side23Squared + side12Squared) - (Math.pow(wpt3.getLongitude() - wpt1.getLongitude(), 2.0d) + Math.pow(wpt3.getLatitude() - wpt1.getLatitude(), 2.0d))) / Math.sqrt((side23Squared * 4.0d) * side12Squared)));
    }

    /**
     * Returns -1 when the current waypoint is a skipped mark (code beyond ±2). Otherwise returns
     * the GeoMath bearing to the next waypoint coded within ±2, or 0 when none follows. Example:
     * codes 0,3,2 starting from index 0 skip index 1 and aim at index 2.
     */
    public double getBearingToNextConstraintWaypoint(int currentWaypointId) {
        int i = 0;
        if (Math.abs(this.waypoints.get(currentWaypointId).getAltitude()) > 2.0d) {
            return -1.0d;
        }
        double bearing = 0.0d;
        try {
            if (this.waypoints.size() > 1) {
                while (true) {
                    // i counts forward from 1, passing over skipped marks until it runs off the
                    // end.
                    i++;
                    if (currentWaypointId + i >= this.waypoints.size()) {
                        break;
                    } else if (Math.abs(this.waypoints.get(currentWaypointId + i).getAltitude()) <= 2.0d) {
                        bearing = GeoMath.bearing(this.waypoints.get(currentWaypointId).getLatitude(), this.waypoints.get(currentWaypointId).getLongitude(), this.waypoints.get(currentWaypointId + i).getLatitude(), this.waypoints.get(currentWaypointId + i).getLongitude());
                        break;
                    }
                }
            }
            return bearing;
        } catch (IndexOutOfBoundsException unused) {
            return bearing;
        }
    }

    /**
     * Rebuilds the field as a new list of every waypoint coded within ±2, which is all but the
     * marks the chosen paths skip. The list holds the same waypoint objects as waypoints.
     */
    public List<Waypoint> getConstraintWaypoints() {
        this.constraintWaypoints = new ArrayList();
        for (int i = 0; i < this.waypoints.size(); i++) {
            if (Math.abs(this.waypoints.get(i).getAltitude()) <= 2.0d) {
                this.constraintWaypoints.add(this.waypoints.get(i));
            }
        }
        return this.constraintWaypoints;
    }

    /**
     * Returns -1 when starting from a skipped mark. Otherwise sums the legs from currentWaypointId
     * to the last waypoint, hopping over codes beyond ±2. Example: codes 0,3,-2,0 starting from 0
     * give d(0,2)+d(2,3).
     */
    public double getDistanceToEnd(int currentWaypointId) {
        if (Math.abs(this.waypoints.get(currentWaypointId).getAltitude()) > 2.0d) {
            return -1.0d;
        }
        double distance = 0.0d;
        try {
            if (this.waypoints.size() > 1) {
                double total = 0.0d;
                for (int i = currentWaypointId; i < this.waypoints.size() - 1; i++) {
                    for (int next = i + 1; next < this.waypoints.size(); next++) {
                        if (Math.abs(this.waypoints.get(next).getAltitude()) <= 2.0d) {
                            total += GeoMath.distance(this.waypoints.get(i).getLatitude(), this.waypoints.get(i).getLongitude(), this.waypoints.get(next).getLatitude(), this.waypoints.get(next).getLongitude());
                            // With the outer i++, the next leg starts at next, so skipped
                            // waypoints in between never start a leg.
                            i = next - 1;
                            break;
                        }
                    }
                }
                distance = total;
            }
            return distance;
        } catch (IndexOutOfBoundsException unused) {
            return distance;
        }
    }

    /**
     * Sums the legs the same way as getDistanceToEnd, but with no check on the start. A skipped
     * mark used as the start is measured from itself, and an index at or past the last waypoint
     * gives 0.0.
     */
    public double getDistanceToFinish(int i) {
        try {
            double total = 0.0d;
            for (; i < this.waypoints.size() - 1; i++) {
                for (int next = i + 1; next < this.waypoints.size(); next++) {
                    if (Math.abs(this.waypoints.get(next).getAltitude()) <= 2.0d) {
                        total += GeoMath.distance(this.waypoints.get(i).getLatitude(), this.waypoints.get(i).getLongitude(), this.waypoints.get(next).getLatitude(), this.waypoints.get(next).getLongitude());
                        i = next - 1;
                        break;
                    }
                }
            }
            return total;
        } catch (IndexOutOfBoundsException unused) {
            return 0.0d;
        }
    }

    /**
     * Works like getBearingToNextConstraintWaypoint but returns the GeoMath distance to that next
     * waypoint: -1 from a skipped mark and 0 when none follows.
     */
    public double getDistanceToNextConstraintWaypoint(int currentWaypointId) {
        int i = 0;
        if (Math.abs(this.waypoints.get(currentWaypointId).getAltitude()) > 2.0d) {
            return -1.0d;
        }
        double distance = 0.0d;
        try {
            if (this.waypoints.size() > 1) {
                while (true) {
                    i++;
                    if (currentWaypointId + i >= this.waypoints.size()) {
                        break;
                    } else if (Math.abs(this.waypoints.get(currentWaypointId + i).getAltitude()) <= 2.0d) {
                        distance = GeoMath.distance(this.waypoints.get(currentWaypointId).getLatitude(), this.waypoints.get(currentWaypointId).getLongitude(), this.waypoints.get(currentWaypointId + i).getLatitude(), this.waypoints.get(currentWaypointId + i).getLongitude());
                        break;
                    }
                }
            }
            return distance;
        } catch (IndexOutOfBoundsException unused) {
            return distance;
        }
    }

    /**
     * For an empty list, get(-1) throws; the exception is caught and 0.0 is returned.
     */
    public double getEndLat() {
        try {
            List<Waypoint> list = this.waypoints;
            return list.get(list.size() - 1).getLatitude();
        } catch (IndexOutOfBoundsException unused) {
            return 0.0d;
        }
    }

    /**
     * Returns 0.0 for an empty list, in the same way as getEndLat.
     */
    public double getEndLon() {
        try {
            List<Waypoint> list = this.waypoints;
            return list.get(list.size() - 1).getLongitude();
        } catch (IndexOutOfBoundsException unused) {
            return 0.0d;
        }
    }

    /**
     * Rebuilds the field with codes within ±1 only: zero-code waypoints and marks the chosen paths
     * pass. Demoted ±2 and skipped ±3 marks are left out.
     */
    public List<Waypoint> getGoThroughWaypoints() {
        this.goThroughWaypoints = new ArrayList();
        for (int i = 0; i < this.waypoints.size(); i++) {
            if (Math.abs(this.waypoints.get(i).getAltitude()) <= 1.0d) {
                this.goThroughWaypoints.add(this.waypoints.get(i));
            }
        }
        return this.goThroughWaypoints;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Counts every nonzero code whatever its recoding, so a mark stays counted after it is
     * skipped.
     */
    public int getIntermediaryWaypointsCount() {
        int count = 0;
        for (int i = 0; i < this.waypoints.size(); i++) {
            if (Math.abs(this.waypoints.get(i).getAltitude()) > 0.0d) {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts at -1, so n go-through waypoints (codes within ±1) give n-1 legs; an empty route
     * gives -1.
     */
    public int getLegsCount() {
        int count = -1;
        for (int i = 0; i < this.waypoints.size(); i++) {
            if (Math.abs(this.waypoints.get(i).getAltitude()) <= 1.0d) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums the route from index 0 over waypoints coded within ±2, skipping ±3 marks, and stores
     * the result in lengthNM. For example, codes 0,3,0 give d(0,2); a single waypoint gives 0.
     */
    public double getLength() {
        this.lengthNM = 0.0d;
        try {
            if (this.waypoints.size() > 1) {
                for (int i = 0; i < this.waypoints.size() - 1; i++) {
                    for (int next = i + 1; next < this.waypoints.size(); next++) {
                        if (Math.abs(this.waypoints.get(next).getAltitude()) <= 2.0d) {
                            this.lengthNM += GeoMath.distance(this.waypoints.get(i).getLatitude(), this.waypoints.get(i).getLongitude(), this.waypoints.get(next).getLatitude(), this.waypoints.get(next).getLongitude());
                            i = next - 1;
                            break;
                        }
                    }
                }
            }
            return this.lengthNM;
        } catch (IndexOutOfBoundsException unused) {
            return 0.0d;
        }
    }

    /**
     * Sums every consecutive pair whatever the codes, so it matches getLength only when no
     * waypoint is coded beyond ±2. It also overwrites lengthNM.
     */
    public double getLength_back() {
        int next;
        this.lengthNM = 0.0d;
        try {
            if (this.waypoints.size() > 1) {
                int i = 0;
                while (i < this.waypoints.size() - 1) {
                    double latitude = this.waypoints.get(i).getLatitude();
                    double longitude = this.waypoints.get(i).getLongitude();
                    next = i + 1;
                    this.lengthNM = this.lengthNM + GeoMath.distance(latitude, longitude, this.waypoints.get(next).getLatitude(), this.waypoints.get(next).getLongitude());
                    i = next;
                }
            }
            return this.lengthNM;
        } catch (IndexOutOfBoundsException unused) {
            return 0.0d;
        }
    }

    /**
     * Seeds with the first latitude and scans all waypoints, casting the double counter to int for
     * each lookup. An empty route returns 0.0 without updating maxLat.
     */
    public double getMaxLat() {
        if (this.waypoints.size() == 0) {
            return 0.0d;
        }
        double d = 0.0d;
        this.maxLat = this.waypoints.get(0).getLatitude();
        while (d < this.waypoints.size()) {
            if (this.waypoints.get((int) d).getLatitude() > this.maxLat) {
                this.maxLat = this.waypoints.get((int) d).getLatitude();
            }
            d += 1.0d;
        }
        return this.maxLat;
    }

    /**
     * Same scan as getMaxLat, keeping the largest longitude in maxLon.
     */
    public double getMaxLon() {
        if (this.waypoints.size() == 0) {
            return 0.0d;
        }
        double d = 0.0d;
        this.maxLon = this.waypoints.get(0).getLongitude();
        while (d < this.waypoints.size()) {
            if (this.waypoints.get((int) d).getLongitude() > this.maxLon) {
                this.maxLon = this.waypoints.get((int) d).getLongitude();
            }
            d += 1.0d;
        }
        return this.maxLon;
    }

    /**
     * Same scan as getMaxLat, keeping the smallest latitude in minLat.
     */
    public double getMinLat() {
        if (this.waypoints.size() == 0) {
            return 0.0d;
        }
        double d = 0.0d;
        this.minLat = this.waypoints.get(0).getLatitude();
        while (d < this.waypoints.size()) {
            if (this.waypoints.get((int) d).getLatitude() < this.minLat) {
                this.minLat = this.waypoints.get((int) d).getLatitude();
            }
            d += 1.0d;
        }
        return this.minLat;
    }

    /**
     * Same scan as getMaxLat, keeping the smallest longitude in minLon.
     */
    public double getMinLon() {
        if (this.waypoints.size() == 0) {
            return 0.0d;
        }
        double d = 0.0d;
        this.minLon = this.waypoints.get(0).getLongitude();
        while (d < this.waypoints.size()) {
            if (this.waypoints.get((int) d).getLongitude() < this.minLon) {
                this.minLon = this.waypoints.get((int) d).getLongitude();
            }
            d += 1.0d;
        }
        return this.minLon;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns 0.0 for an empty route, via the caught exception.
     */
    public double getStartLat() {
        try {
            return this.waypoints.get(0).getLatitude();
        } catch (IndexOutOfBoundsException unused) {
            return 0.0d;
        }
    }

    public double getStartLon() {
        try {
            return this.waypoints.get(0).getLongitude();
        } catch (IndexOutOfBoundsException unused) {
            return 0.0d;
        }
    }

    public List<Waypoint> getWaypoints() {
        return this.waypoints;
    }

    public int getWaypointsCount() {
        return this.waypoints.size();
    }

    /**
     * Updates coordinates in place and leaves codes and ids untouched. The ±1/±2/±3 codes from an
     * earlier calcShortestRouteLength stay as they were until it runs again.
     */
    public void moveWaypoint(int index, double lat, double lon) {
        Waypoint waypoint = this.waypoints.get(index);
        this.wpt = waypoint;
        waypoint.setLatitude(lat);
        this.wpt.setLongitude(lon);
    }

    /**
     * Renumbering keeps ids equal to list indices, which calcShortestRouteLength's mark ranges
     * depend on.
     */
    public void removeWaypoint(int i) {
        this.waypoints.remove(i);
        resetWaypointIds();
    }

    /**
     * Sets each id to its index; every insertion or removal method here calls either this or
     * resetWaypointIdsOnly.
     */
    public void resetWaypointIds() {
        for (int i = 0; i < this.waypoints.size(); i++) {
            this.waypoints.get(i).setId(i);
        }
    }

    /**
     * Sets each id to its index, just as resetWaypointIds does; addWaypointKeepName is its caller
     * here.
     */
    public void resetWaypointIdsOnly() {
        for (int i = 0; i < this.waypoints.size(); i++) {
            this.waypoints.get(i).setId(i);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name uses the id passed in, but the id is then replaced by the list position. For
     * example, id 7 appended after three waypoints gives name WP_7 and id 3.
     */
    public void addWaypoint(int id, double lat, double lon) {
        Waypoint waypoint = new Waypoint(id);
        this.wpt = waypoint;
        waypoint.setLatitude(lat);
        this.wpt.setLongitude(lon);
        this.wpt.setName("WP_" + Integer.toString(id));
        this.waypoints.add(this.wpt);
        resetWaypointIds();
    }

    /**
     * Stores the altitude as given, so the caller supplies the routing code; the KML-loading
     * constructor uses this overload.
     */
    public void addWaypoint(int id, double lat, double lon, double altitude, String waypointName) {
        Waypoint waypoint = new Waypoint(id);
        this.wpt = waypoint;
        waypoint.setLatitude(lat);
        this.wpt.setLongitude(lon);
        this.wpt.setAltitude(altitude);
        this.wpt.setName(waypointName);
        this.waypoints.add(this.wpt);
        resetWaypointIds();
    }

    /**
     * Same as the three-coordinate form, but with a name supplied by the caller.
     */
    public void addWaypoint(int id, double lat, double lon, String waypointName) {
        Waypoint waypoint = new Waypoint(id);
        this.wpt = waypoint;
        waypoint.setLatitude(lat);
        this.wpt.setLongitude(lon);
        this.wpt.setName(waypointName);
        this.waypoints.add(this.wpt);
        resetWaypointIds();
    }

    /**
     * When insertByDistance is true and the route has at least two waypoints, the new waypoint is inserted by
     * straight-line distance from the first waypoint. Otherwise it is appended.
     */
    public void addWaypoint(int id, double lat, double lon, String waypointName, boolean insertByDistance) {
        Waypoint waypoint = new Waypoint(id);
        this.wpt = waypoint;
        waypoint.setLatitude(lat);
        this.wpt.setLongitude(lon);
        this.wpt.setName(waypointName);
        if (!insertByDistance || this.waypoints.size() < 2) {
            this.waypoints.add(this.wpt);
        } else {
            double distance = GeoMath.distance(this.waypoints.get(0).getLatitude(), this.waypoints.get(0).getLongitude(), lat, lon);
            double scannedDistance = 0.0d;
            int pos = 1;
            // The loop stops one past the first waypoint at least as far from the start as the new
            // one. With distances 0,10,20 and a new one at 15, it stops with pos=3.
            while (distance > scannedDistance && pos < this.waypoints.size()) {
                scannedDistance = GeoMath.distance(this.waypoints.get(0).getLatitude(), this.waypoints.get(0).getLongitude(), this.waypoints.get(pos).getLatitude(), this.waypoints.get(pos).getLongitude());
                pos++;
            }
            // Appends only when the new waypoint is farther from the start than the last scanned
            // one. Otherwise it goes just before the first waypoint that is at least as far away.
            // With distances 0,10,20, a new point at 25 is appended and one at 5 lands at index 1.
            if (distance > scannedDistance && pos == this.waypoints.size()) {
                this.waypoints.add(pos, this.wpt);
            } else {
                this.waypoints.add(pos - 1, this.wpt);
            }
        }
        resetWaypointIds();
    }

    /**
     * Uses the same distance-based placement as the overload that takes a name, but generates the
     * name instead.
     */
    public void addWaypoint(int id, double lat, double lon, boolean insertByDistance) {
        Waypoint waypoint = new Waypoint(id);
        this.wpt = waypoint;
        waypoint.setLatitude(lat);
        this.wpt.setLongitude(lon);
        // The name is numbered id+1, unlike the other overloads, while the id still becomes the
        // list position.
        this.wpt.setName("WP_" + Integer.toString(id + 1));
        if (!insertByDistance || this.waypoints.size() < 2) {
            this.waypoints.add(this.wpt);
        } else {
            double distance = GeoMath.distance(this.waypoints.get(0).getLatitude(), this.waypoints.get(0).getLongitude(), lat, lon);
            double scannedDistance = 0.0d;
            int pos = 1;
            while (distance > scannedDistance && pos < this.waypoints.size()) {
                scannedDistance = GeoMath.distance(this.waypoints.get(0).getLatitude(), this.waypoints.get(0).getLongitude(), this.waypoints.get(pos).getLatitude(), this.waypoints.get(pos).getLongitude());
                pos++;
            }
            // Same placement rule as the named overload: append past the last scanned waypoint,
            // else insert at pos-1.
            if (distance > scannedDistance && pos == this.waypoints.size()) {
                this.waypoints.add(pos, this.wpt);
            } else {
                this.waypoints.add(pos - 1, this.wpt);
            }
        }
        resetWaypointIds();
    }
}
