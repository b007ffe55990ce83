/*
 * Holds a weather route as an ordered list of WaypointRouting objects, together with the settings
 * a routing run uses, and answers questions about that route by scanning the list. The list is
 * filled either through the add methods or by the constructor that rebuilds waypoints from the
 * best points of a RoutingRun's last isochrone. That constructor gives each waypoint a time in
 * milliseconds, derived as loop time minus leg duration. getBoatData and getBoatData2 find the leg
 * that contains a given time, interpolate position and distance to finish along it, and take the
 * other values from the waypoint that starts the leg. Several summary getters recompute from the
 * list on each call and also overwrite the matching public fields, so those fields only hold the
 * result of the latest call.
 */
package com.valtarel.paid;

import android.content.Context;
import android.util.Log;

import com.valtarel.weather_routing.RoutingPoint;
import com.valtarel.weather_routing.RoutingRun;
import com.valtarel.weather_routing.WaypointRouting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Routing {

	public static final String LOG_TAG = "Routing";

	/**
	 * Set by the add methods to the waypoint they most recently created or appended, and by the
	 * isochrone constructor while it fills each one in; addWaypointsRouting leaves it unchanged
	 * for an empty input.
	 */
	public WaypointRouting waypoint; // last added waypoint
	/**
	 * Raw list in route order; every getter casts its elements to WaypointRouting, so any other
	 * type added here makes those casts throw ClassCastException. Index 0 is the start and the
	 * last index is the end for the start/end getters and the leg scans.
	 */
	public List waypoints = new ArrayList();
	/**
	 * Written by the summary getters below; reading these fields directly gives the value from the
	 * latest getter call, or 0 before any call.
	 */
	public double minLat, minLon, maxLat, maxLon, avgTWD, avgTWS, avgSWA,
			minTWS, maxTWS;
	public double length, distanceToFinish;
	public int routingId;
	public int isochroneTimeStep;
	public int overallSweepAngle;
	public int bearingSectorAngle;
	public double totDogMotoring;
	public String routingName;
	public Route route;
	public String polar;
	public String gribFile;
	public String gribCurrentFile;
	public String wavesGribFile;
	public int gribFileSpeedMultiplier;
	public double lowWindEfficiency;
	public double highWindEfficiency;
	public double nightEfficiencyLoss;
	public boolean gribCurrent;
	public boolean useWaves;
	public boolean autoParameters;
	public boolean mixedRouting;
	public double mixedRoutingSpeedLimit;
	public double mixedRoutingMotoringSpeed;
	public boolean windLimits;
	public int minWindLimitUp;
	public int minWindLimitDown;
	public int maxWindLimitUp;
	public int maxWindLimitDown;
	public int minWindAngleLimitUp;
	public int maxWindAngleLimitDown;
	public boolean landAvoidance;
	public String shorelineShapefileDesc;

	/**
	 * Each instance fetches the application context when it is constructed and then reads the
	 * default KML directory name from its string resources.
	 */
	public Context context = SailGribApp.getAppContext();
	public String kmlDirectory = context.getResources().getString(
			R.string.weatherrouting_parameters_default_my_routing_kml_directory);

	/**
	 * Used by the two constructors that generate a name; its zone is switched to UTC before
	 * formatting, so generated names do not depend on the device time zone.
	 */
	public SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	/**
	 * Captures the current time when the object is built; the generated default name uses this
	 * moment, not the moment of any later call.
	 */
	public Calendar calendar = Calendar.getInstance();

	/**
	 * Id 0 and a generated name of the form wr_yyyyMMdd_HHmmss in UTC, so two routings created
	 * within the same second get the same name.
	 */
	public Routing() {
		this.routingId = 0;
		timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		routingName = "wr_" + timestampFormat.format(calendar.getTime());
	}

	/**
	 * Same generated UTC name as the no-argument constructor, but with the caller's id.
	 */
	public Routing(int id) {
		this.routingId = id;
		timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		routingName = "wr_" + timestampFormat.format(calendar.getTime());
	}

	/**
	 * Neither this nor the String-only constructor generates a name; a null name stays null.
	 */
	public Routing(int id, String name) {
		this.routingId = id;
		this.routingName = name;
	}

	public Routing(String name) {
		this.routingId = 0;
		this.routingName = name;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later additions made through this
	 * Routing also appear in that list, and the reverse.
	 */
	public Routing(String name, List<WaypointRouting> waypointsIn) {
		this.routingId = 0;
		this.waypoints = waypointsIn;
		this.routingName = name;
	}

	/**
	 * Rebuilds waypoints from the best route points of the final isochrone; the run must hold at
	 * least one isochrone, or the get at size()-1 throws. This constructor sets neither
	 * routingName nor routingId, so the name stays null and the id stays 0 until a setter changes
	 * them.
	 */
	public Routing(Route routeIn, RoutingRun isochroneRoutingRun) {
		super();
		this.route = routeIn;

		// Rebuilt waypoints are named with a sequence number, an underscore and this UTC pattern:
		// date, hour and minute, then a trailing Z.
		SimpleDateFormat isoDate = new SimpleDateFormat("yyyyMMdd_HH:mm'Z'");
		isoDate.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Recreate routing from the best route points of the last isochrone
		List<RoutingPoint> bestRoutePoints = isochroneRoutingRun.getIsochrones()
				.get(isochroneRoutingRun.getIsochrones().size() - 1)
				.getBestRoutePoints();

		// With no best points, no waypoint is created and the list stays empty.
		if (bestRoutePoints.size() > 0) {
			RoutingPoint rp;
			int count = 0;
			long pointTimenr;
			double remDistToRouteEnd;

			// Walks from index 1, so the point at index 0 yields no waypoint of its own; each
			// later point yields one waypoint, or two when it has an intermediate position. count
			// is both the next list index and, once incremented, the 1-based number in the name,
			// so the first waypoint is named 1_ followed by its time.
			for (int i = 1; i < bestRoutePoints.size(); i++) {
				rp = bestRoutePoints.get(i);
				if (rp.getLat3() == 0.0 && rp.getLng3() == 0.0) { // no intermediate point on this leg
					// Time at the start of the leg is the point's loop time minus distance over
					// speed in hours, converted to milliseconds; the 0.00001 keeps the division
					// finite when speed is 0. Distance 6 at speed 6 gives about 0.9999983 h, so
					// the time is loop time minus 3599994 ms.
					pointTimenr = (long) (rp.getLoop_timenr()
							- rp.getDistance_over_ground()
							/ (rp.getSpeed_over_ground() + 0.00001) * 3600.
							* 1000.);

					{
						// addWaypoint appends at the end of a list that started empty, so index
						// count is the entry just added; its WP_ default name is replaced below.
						this.addWaypoint(count);
						waypoint = getWaypoint(count);
						count++;
						waypoint.setName(count + "_"
								+ isoDate.format(pointTimenr));
						waypoint.setTimenr(pointTimenr);
						// The timestamp is derived from the numeric time, so the time must be set
						// first.
						waypoint.setTimestamp(waypoint.getTimenr());

						waypoint.setLatitude(rp.getLat1());
						waypoint.setLongitude(rp.getLng1());
						waypoint.setCourseOverGround(rp.getCourse_over_ground());
						waypoint.setSpeedOverGround(rp.getSpeed_over_ground());
						waypoint.setDistanceOverGround(rp
								.getDistance_over_ground());
						waypoint.setTrueWindSpeed(rp.getTrue_wind_speed());
						waypoint.setTrueWindDirection(rp
								.getTrue_wind_direction());
						waypoint.setSurfaceWindAngle(rp
								.getSurface_wind_angle());
						waypoint.setDistToWaypoint(rp.getInit_dist_to_finish());
						waypoint.setIsMotoring(rp.getIs_motoring());
						waypoint.setCurrentSpeed(rp.getCurrent_speed());
						waypoint.setCurrentDirection(rp.getCurrent_direction());
						waypoint.setCourseThroughWater(rp
								.getCourse_through_water());
						waypoint.setSpeedThroughWater(rp
								.getSpeed_through_water());
						waypoint.setRemDistToRouteEnd(rp
								.getRem_distance_to_route_end());

						waypoint.setSail_name(rp.getSail_name());
						waypoint.setTack(rp.getTack());
						waypoint.setIs_tack_penalty(rp.getIs_tack_penalty());
						waypoint.setIs_sail_change_penalty(rp
								.getIs_sail_change_penalty());

						waypoint.setHtsgw(rp.getHtsgw());
						waypoint.setWvdir(rp.getWvdir());
						waypoint.setWvper(rp.getWvper());
						waypoint.setSwdir(rp.getSwdir());
						// The boolean cross-sea flag is stored as 1 or 0.
						if (rp.is_crossed_sea())
							waypoint.setIsXSea(1);
						else
							waypoint.setIsXSea(0);
					}

				} else { // leg with an intermediate point (lat3/lng3)
					// The leg start lies before both parts, so both part durations are subtracted.
					// With loop time T, a _3 part of 4 at speed 4 and a plain part of 6 at speed
					// 6, the start is about T minus 7200000 ms.
					pointTimenr = (long) (rp.getLoop_timenr()
							- rp.getDistance_over_ground()
							/ (rp.getSpeed_over_ground() + 0.00001) * 3600.
							* 1000. - rp.getDistance_over_ground3()
							/ (rp.getSpeed_over_ground3() + 0.00001) * 3600.
							* 1000.);
					// waypoint at the start of the leg (lat1/lng1)
					this.addWaypoint(count);
					// The first waypoint sits at lat1/lng1 but carries the _3 course, speed,
					// distance and course-through-water values, because by the times computed here
					// the _3 part runs from this waypoint to the intermediate one.
					waypoint = getWaypoint(count);

					count++;
					waypoint.setName(count + "_"
							+ isoDate.format(pointTimenr));
					waypoint.setTimenr(pointTimenr);
					waypoint.setTimestamp(waypoint.getTimenr());

					waypoint.setLatitude(rp.getLat1());
					waypoint.setLongitude(rp.getLng1());
					waypoint.setCourseOverGround(rp.getCourse_over_ground3());
					waypoint.setSpeedOverGround(rp.getSpeed_over_ground3());
					waypoint.setDistanceOverGround(rp
							.getDistance_over_ground3());
					waypoint.setTrueWindSpeed(rp.getTrue_wind_speed());
					waypoint.setTrueWindDirection(rp.getTrue_wind_direction());
					waypoint.setSurfaceWindAngle(rp.getSurface_wind_angle());
					waypoint.setDistToWaypoint(rp.getInit_dist_to_finish());
					waypoint.setIsMotoring(rp.getIs_motoring());
					waypoint.setCurrentSpeed(rp.getCurrent_speed());
					waypoint.setCurrentDirection(rp.getCurrent_direction());
					waypoint.setCourseThroughWater(rp.getCourse_through_water3());
					waypoint.setSpeedThroughWater(rp.getSpeed_through_water());
					waypoint.setRemDistToRouteEnd(rp
							.getRem_distance_to_route_end());

					waypoint.setSail_name(rp.getSail_name());
					// first part of the leg is sailed on the other tack
					if (rp.getTack() == 0)
						waypoint.setTack(1);
					else
						waypoint.setTack(0);

					waypoint.setHtsgw(rp.getHtsgw());
					waypoint.setWvdir(rp.getWvdir());
					waypoint.setWvper(rp.getWvper());
					waypoint.setSwdir(rp.getSwdir());
					if (rp.is_crossed_sea())
						waypoint.setIsXSea(1);
					else
						waypoint.setIsXSea(0);

					// waypoint at the intermediate point (lat3/lng3)
					pointTimenr = (long) (rp.getLoop_timenr()
							- rp.getDistance_over_ground()
							/ (rp.getSpeed_over_ground() + 0.00001) * 3600.
							* 1000.);

					// The intermediate waypoint's time is the loop time minus only the plain
					// part's duration, so it falls between the leg start and the loop time. It
					// carries the plain motion values, the _3 distance to finish and the point's
					// own tack.
					this.addWaypoint(count);
					waypoint = getWaypoint(count);
					count++;
					waypoint.setName(count + "_"
							+ isoDate.format(pointTimenr));
					waypoint.setTimenr(pointTimenr);
					waypoint.setTimestamp(waypoint.getTimenr());

					waypoint.setLatitude(rp.getLat3());
					waypoint.setLongitude(rp.getLng3());
					waypoint.setCourseOverGround(rp.getCourse_over_ground());
					waypoint.setSpeedOverGround(rp.getSpeed_over_ground());
					waypoint.setDistanceOverGround(rp
							.getDistance_over_ground());
					waypoint.setTrueWindSpeed(rp.getTrue_wind_speed());
					waypoint.setTrueWindDirection(rp.getTrue_wind_direction());
					waypoint.setSurfaceWindAngle(rp.getSurface_wind_angle());
					waypoint.setDistToWaypoint(rp.getInit_dist_to_finish3());
					waypoint.setIsMotoring(rp.getIs_motoring());
					waypoint.setCurrentSpeed(rp.getCurrent_speed());
					waypoint.setCurrentDirection(rp.getCurrent_direction());
					waypoint.setCourseThroughWater(rp
							.getCourse_through_water());
					waypoint.setSpeedThroughWater(rp.getSpeed_through_water());
					waypoint.setRemDistToRouteEnd(rp
							.getRem_distance_to_route_end());

					waypoint.setSail_name(rp.getSail_name());
					waypoint.setTack(rp.getTack());

					waypoint.setHtsgw(rp.getHtsgw());
					waypoint.setWvdir(rp.getWvdir());
					waypoint.setWvper(rp.getWvper());
					waypoint.setSwdir(rp.getSwdir());
					if (rp.is_crossed_sea())
						waypoint.setIsXSea(1);
					else
						waypoint.setIsXSea(0);
				}
			}

			// Add last point (destination or last calculated point)
			rp = bestRoutePoints.get(bestRoutePoints.size() - 1);
			// The final waypoint is added after the loop and gets only position lat2/lng2,
			// remaining distance, time and name; its other values are whatever a new
			// WaypointRouting holds.
			this.addWaypoint(count);
			this.waypoint = this.getWaypoint(count);

			waypoint.setLatitude(rp.getLat2());
			waypoint.setLongitude(rp.getLng2());

			remDistToRouteEnd = rp.getRem_distance_to_route_end();
			waypoint.setRemDistToRouteEnd(rp.getRem_distance_to_route_end());
			// All three branches take the loop time of the last point, so the end time is the same
			// whether or not the destination was reached.
			if (remDistToRouteEnd < 0.1) // means that we actually made it to
											// the destination
				pointTimenr = rp.getLoop_timenr();
			else if (bestRoutePoints.size() - 1 >= 2)
				pointTimenr = rp.getLoop_timenr();
			else
				pointTimenr = rp.getLoop_timenr();

			waypoint.setTimenr(pointTimenr);
			waypoint.setTimestamp(waypoint.getTimenr());
			// The sequence number here is the number of best points rather than count; with n
			// points and no intermediate positions that is n, one more than the last name given in
			// the loop.
			waypoint.setName((bestRoutePoints.size()) + "_"
					+ isoDate.format(waypoint.getTimenr()));
		}
	}

	/**
	 * Creates a waypoint with no position or time, named WP_ plus id+1 (id 0 gives WP_1), and
	 * appends it; id is not checked against the list position.
	 */
	public void addWaypoint(int id) {
		waypoint = new WaypointRouting(id);
		waypoint.setName("WP_" + Integer.toString(id + 1));
		waypoints.add(waypoint);
	}

	public void addWaypoint(int id, double lat, double lon) {
		waypoint = new WaypointRouting(id);
		waypoint.setLatitude(lat);
		waypoint.setLongitude(lon);
		waypoint.setName("WP_" + Integer.toString(id + 1));
		waypoints.add(waypoint);
	}

	/**
	 * Same as the two-coordinate form, but keeps the given name instead of WP_n.
	 */
	public void addWaypoint(int id, double lat, double lon, String name) {
		waypoint = new WaypointRouting(id);
		waypoint.setLatitude(lat);
		waypoint.setLongitude(lon);
		waypoint.setName(name);
		waypoints.add(waypoint);
	}

	/**
	 * Builds and appends a waypoint from the given values; unlike the isochrone constructor it
	 * sets no timestamp, tack, sail or wave values, which stay as a new WaypointRouting holds
	 * them.
	 */
	public void addWaypointRouting(int id, Long t, String name, double lat,
			double lon, double cog, double sog, double dpl, double tws,
			double twd, double swa, double dtwp, double mot, double cs,
			double cd) {
		waypoint = new WaypointRouting(id);
		waypoint.setTimenr(t);
		waypoint.setName(name);
		waypoint.setLatitude(lat);
		waypoint.setLongitude(lon);
		waypoint.setCourseOverGround(cog);
		waypoint.setSpeedOverGround(sog);
		waypoint.setDistanceOverGround(dpl);
		waypoint.setTrueWindDirection(twd);
		waypoint.setTrueWindSpeed(tws);
		waypoint.setSurfaceWindAngle(swa);
		waypoint.setDistToWaypoint(dtwp);
		waypoint.setIsMotoring(mot);
		waypoint.setCurrentSpeed(cs);
		waypoint.setCurrentDirection(cd);
		waypoints.add(waypoint);
	}

	/**
	 * Appends the caller's waypoint objects themselves, so later edits to them show here; waypoint
	 * ends as the last one appended.
	 */
	public void addWaypointsRouting(List<WaypointRouting> in) {

		for (int index = 0; index < in.size(); index++) {
			waypoint = in.get(index);
			waypoints.add(waypoint);
		}
	}

	// Getters & Setters
	public double getAvgSWA() {
		// Plain arithmetic mean of surface wind angle over waypoints whose true wind speed is
		// positive; waypoints without wind are skipped, and 0.0 is returned when none qualify.
		avgSWA = 0.0;
		double sum = 0.0;
		int count = 0;
		for (int i = 0; i < waypoints.size(); i++) {
			if (((WaypointRouting) waypoints.get(i)).getTrueWindSpeed() > 0) {
				sum += ((WaypointRouting) waypoints.get(i))
						.getSurfaceWindAngle();
				count++;
			}
		}
		if (count > 0) {
			avgSWA = sum / count;
			return avgSWA;
		} else
			return 0.0;
	}

	/**
	 * Circular mean of true wind direction over waypoints with positive wind speed, each counted
	 * as a unit vector regardless of its speed. A plain mean of 10 and 350 would give 180; here
	 * the sines cancel and the cosines add, so the result is 0.
	 */
	public double getAvgTWD() {
		avgTWD = 0.0;

		// average of the wind directions as unit vectors
		double sumX = 0.0;
		double sumY = 0.0;

		int count = 0;
		for (int i = 0; i < waypoints.size(); i++) {
			if (((WaypointRouting) waypoints.get(i)).getTrueWindSpeed() > 0) {
				double rads = Math.toRadians((((WaypointRouting) waypoints
						.get(i)).getTrueWindDirection()));
				sumX += Math.cos(rads);
				sumY += Math.sin(rads);
				count++;
			}
		}
		if (count > 0) {
			sumX /= count;
			sumY /= count;
			// atan2 yields (-180, 180], so negative results are shifted by 360 to give a compass
			// bearing: 340° and 350° give 345. When the directions
			// cancel, the result depends only on rounding residue.
			avgTWD = java.lang.Math.toDegrees(Math.atan2(sumY, sumX));
			if (avgTWD < 0)
				avgTWD += 360.0;
			return avgTWD;
		} else
			return 0.0;
	}

	/**
	 * Mean of the positive wind speeds only; calm waypoints are left out, so speeds 0, 10 and 20
	 * average to 15.
	 */
	public double getAvgTWS() {
		avgTWS = 0.0;

		double sum = 0.0;
		int count = 0;
		for (int i = 0; i < waypoints.size(); i++) {
			if (((WaypointRouting) waypoints.get(i)).getTrueWindSpeed() > 0) {
				sum += ((WaypointRouting) waypoints.get(i)).getTrueWindSpeed();
				count++;
			}
		}
		
		if (count > 0) {
			avgTWS = sum / count;
			return avgTWS;
		} else
			return 0.0;
	}

	public int getBearingSectorAngle() {
		return bearingSectorAngle;
	}

	/**
	 * Times in the same order and count as the waypoint list; an empty list gives an empty array.
	 */
	public long[] getTimes() {
		long[] timenr = new long[waypoints.size()];
		for (int i = 0; i < waypoints.size(); i++) {
			timenr[i] = ((WaypointRouting) waypoints.get(i)).getTimenr();
		}
		return timenr;
	}

	/**
	 * Returns 17 values describing the boat at time dt, on the same millisecond scale as waypoint
	 * times. Position is interpolated along the leg containing dt, and the other values come from
	 * the waypoint that starts the leg. Values are copied into the array only after all of them
	 * are computed, so an exception, including the one an empty list causes, is logged and leaves
	 * the array all zeros.
	 */
	public double[] getBoatData(long dt) {

		double[] boatData = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };

		try {

			// Add one minute as tolerance criteria
			long tcheck = dt + 60000;
			// get right leg of routing
			//   Move forward along waypoints until matching timenr covered
			long tprev;
			// The loop stops at the first waypoint whose time exceeds tcheck, leaving ind1 on it
			// and ttemp at its time, or at the last waypoint when none does. With times 0, 3600000
			// and 7200000 and dt 1800000, tcheck is 1860000 and the loop stops with ind1 at 1 and
			// ttemp at 3600000.
			long ttemp = (long) 0;
			int ind1 = 0, ind2;
			ind2 = 0;
			while ((ttemp <= tcheck) && (ind2 < waypoints.size())) {
				ttemp = ((WaypointRouting) waypoints.get(ind2)).getTimenr();
				ind1 = ind2;
				ind2++;
			}
			// ind2 starts equal to ind1, with tprev at its time; when dt lies past the last
			// waypoint both stay there and dt2 becomes 0.
			ind2 = ind1;
			tprev = ttemp;

			// When ind1 lies after tcheck, the leg runs from the previous waypoint to ind1, and
			// from here on ind2 is the earlier end and ind1 the later one. In the example ind2
			// becomes 0 with tprev 0.
			if (ind2 > 0 && tcheck <= ttemp) {
				ind2 = ind1 - 1;
				tprev = ((WaypointRouting) waypoints.get(ind2)).getTimenr();
			}
			// This fires when dt lies less than a minute before tprev, or anywhere before the
			// first waypoint; dt is then moved onto tprev so the result matches that waypoint
			// exactly.
			if (tcheck - tprev < 60000) // 1 min tolerance to take 1st or last
				// point if comparison is off by ms
				dt = tprev;
			double dt2;
			// Leg duration in ms. A value of 0 or less means no leg was found: a single waypoint,
			// dt before the first or after the last waypoint, or two consecutive equal times.
			dt2 = ttemp - tprev;
			double lat, lon, ctw, cog, sog, tws, twd, swa;
			double mot;
			double cs, cd;
			double dtf;
			double hs, wd, wp;
			double sdir;
			double is;
			// Without a leg, only the position of ind1 is reported, and every other value,
			// distance to finish included, is 0.
			if (dt2 <= 0.0) {
				lat = ((WaypointRouting) waypoints.get(ind1)).getLatitude();
				lon = ((WaypointRouting) waypoints.get(ind1)).getLongitude();
				ctw = 0.0;
				dtf = 0.0;
				hs = 0.0;
				wd = 0.0;
				is = 0.0;
				sog = 0.0;
				wp = 0.0;
				cog = 0.0;
				tws = 0.0;
				twd = 0.0;
				swa = 0.0;
				mot = 0.0;
				cs = 0.0;
				cd = 0.0;
				sdir = 0.0;
			} else {
				// share of the leg still ahead at dt
				double f = (ttemp - dt) / dt2;

				// position where vessel is at dt
				lat = ((WaypointRouting) waypoints.get(ind1)).getLatitude()
						+ f
						* (((WaypointRouting) waypoints.get(ind2)).getLatitude() - ((WaypointRouting) waypoints
								.get(ind1)).getLatitude());
				// Linear blend of degrees from ind1 toward ind2 by f. In the example f is 0.5,
				// giving the midpoint of waypoints 0 and 1; at dt equal to tprev, f is 1 and gives
				// ind2's position.
				lon = ((WaypointRouting) waypoints.get(ind1)).getLongitude()
						+ f
						* (((WaypointRouting) waypoints.get(ind2))
								.getLongitude() - ((WaypointRouting) waypoints
								.get(ind1)).getLongitude());

				// Motion, wind, current and sea values are not interpolated; they are taken from
				// ind2, the waypoint where the leg starts.
				ctw = ((WaypointRouting) waypoints.get(ind2))
						.getCourseThroughWater();
				sog = ((WaypointRouting) waypoints.get(ind2))
						.getSpeedOverGround();
				cog = ((WaypointRouting) waypoints.get(ind2))
						.getCourseOverGround();
				tws = ((WaypointRouting) waypoints.get(ind2))
						.getTrueWindSpeed();
				twd = ((WaypointRouting) waypoints.get(ind2))
						.getTrueWindDirection();
				swa = ((WaypointRouting) waypoints.get(ind2))
						.getSurfaceWindAngle();
				mot = ((WaypointRouting) waypoints.get(ind2)).getIsMotoring();
				cs = ((WaypointRouting) waypoints.get(ind2))
						.getCurrentSpeed();
				cd = ((WaypointRouting) waypoints.get(ind2))
						.getCurrentDirection();
				// Distance to finish is blended the other way, by (dt - tprev)/dt2, which equals 1
				// - f, from ind2 toward ind1. With 100 at ind2, 80 at ind1 and the example time,
				// the result is 90.
				dtf = getDistanceToFinish(ind2)
						+ (dt - tprev) / dt2
						* (getDistanceToFinish(ind1) - getDistanceToFinish(ind2));
				hs = ((WaypointRouting) waypoints.get(ind2)).getHtsgw();
				wd = ((WaypointRouting) waypoints.get(ind2)).getWvdir();
				wp = ((WaypointRouting) waypoints.get(ind2)).getWvper();
				sdir = ((WaypointRouting) waypoints.get(ind2)).getSwdir();
				is = ((WaypointRouting) waypoints.get(ind2)).getIsXSea();
			}
			// contains: lat, lon, ctw, sog, cog, tws, twd, swa, motoring
			// (1-yes, 0-no), current speed, current direction, dist2finish,
			// waves
			boatData[0] = lat;
			boatData[1] = lon;
			boatData[2] = ctw;
			boatData[3] = sog;
			boatData[4] = cog;
			boatData[5] = tws;
			boatData[6] = twd;
			boatData[7] = swa;
			boatData[8] = mot;
			boatData[9] = cs;
			boatData[10] = cd;
			boatData[11] = dtf;
			// Indices 12 to 15 carry ind2's htsgw, wvdir, wvper and swdir, and index 16 its
			// cross-sea flag as 1.0 or 0.0.
			boatData[12] = hs;
			boatData[13] = wd;
			boatData[14] = wp;
			boatData[15] = sdir;
			boatData[16] = is;
		} catch (Exception e) {
			// Concatenating with an empty string means a null message is logged as the text null
			// rather than passed as null.
			Log.e(LOG_TAG, ""+e.getMessage());
		}

		return boatData;
	}

	/**
	 * Same leg search and interpolation as getBoatData, returned as a BoatData that also carries
	 * ind2's sail name and tack. It has no try/catch; instead it checks for an empty list, for
	 * which it returns zeros, position included.
	 */
	public BoatData getBoatData2(long dt) {

		double lat, lon, ctw, cog, sog, tws, twd, swa;
		double mot;
		double cs, cd;
		double dtf;
		double hs, wp, wd;
		double sdir;
		int is;
		String snam = "";
		int tac = 0;
		// Add one minute as tolerance criteria
		long tcheck = dt + 60000;

		// get right leg of routing
		long tprev;
		long ttemp = (long) 0;
		int ind1 = 0, ind2;
		ind2 = 0;
		while ((ttemp <= tcheck) && (ind2 < waypoints.size())) {
			ttemp = ((WaypointRouting) waypoints.get(ind2)).getTimenr();
			ind1 = ind2;
			ind2++;
		}
		ind2 = ind1;
		tprev = ttemp;
		if (ind2 > 0 && tcheck <= ttemp) {
			ind2 = ind1 - 1;
			tprev = ((WaypointRouting) waypoints.get(ind2)).getTimenr();
		}
		if (tcheck - tprev < 60000) // 1 min tolerance to take 1st or last point if calculation is off by ms
			dt = tprev;
		double dt2;

		// dt2 stays 0 for an empty list, so the branch below reports no leg and never indexes the
		// list.
		dt2 = 0;
		if (waypoints.size() > 0)
			dt2 = ttemp - tprev;
		if (dt2 <= 0.0) {
			lon = 0.0;
			lat = 0.0;
			ctw = 0.0;
			cog = 0.0;
			sog = 0.0;
			twd = 0.0;
			tws = 0.0;
			swa = 0.0;
			dtf = 0.0;
			mot = 0.0;
			cs = 0.0;
			cd = 0.0;
			hs = 0.0;
			wd = 0.0;
			wp = 0.0;
			sdir = 0.0;
			is = 0;
			snam = "";
			tac = 0;
			if (waypoints.size() > 0) {
				lon = ((WaypointRouting) waypoints.get(ind1)).getLongitude();
				lat = ((WaypointRouting) waypoints.get(ind1)).getLatitude();
			}
		} else {
			// share of the leg still ahead at dt
			double f = (ttemp - dt) / dt2;

			lat = ((WaypointRouting) waypoints.get(ind1)).getLatitude()
					+ f
					* (((WaypointRouting) waypoints.get(ind2)).getLatitude() - ((WaypointRouting) waypoints
							.get(ind1)).getLatitude());
			lon = ((WaypointRouting) waypoints.get(ind1)).getLongitude()
					+ f
					* (((WaypointRouting) waypoints.get(ind2)).getLongitude() - ((WaypointRouting) waypoints
							.get(ind1)).getLongitude());

			ctw = ((WaypointRouting) waypoints.get(ind2)).getCourseThroughWater();
			sog = ((WaypointRouting) waypoints.get(ind2)).getSpeedOverGround();
			cog = ((WaypointRouting) waypoints.get(ind2)).getCourseOverGround();
			tws = ((WaypointRouting) waypoints.get(ind2)).getTrueWindSpeed();
			twd = ((WaypointRouting) waypoints.get(ind2)).getTrueWindDirection();
			swa = ((WaypointRouting) waypoints.get(ind2))
					.getSurfaceWindAngle();
			mot = ((WaypointRouting) waypoints.get(ind2)).getIsMotoring();
			cs = ((WaypointRouting) waypoints.get(ind2)).getCurrentSpeed();
			cd = ((WaypointRouting) waypoints.get(ind2)).getCurrentDirection();
			dtf = getDistanceToFinish(ind2)
					+ (dt - tprev) / dt2
					* (getDistanceToFinish(ind1) - getDistanceToFinish(ind2));
			// Sail name and tack, like the other non-position values, come from the leg's start
			// waypoint; the cross-sea flag is cast to int for BoatData.
			snam = ((WaypointRouting) waypoints.get(ind2)).getSail_name();
			tac = ((WaypointRouting) waypoints.get(ind2)).getTack();
			hs = ((WaypointRouting) waypoints.get(ind2)).getHtsgw();
			wd = ((WaypointRouting) waypoints.get(ind2)).getWvdir();
			wp = ((WaypointRouting) waypoints.get(ind2)).getWvper();
			sdir = ((WaypointRouting) waypoints.get(ind2)).getSwdir();
			is = (int) ((WaypointRouting) waypoints.get(ind2)).getIsXSea();

		}
		// Arguments follow the constructor's parameter order, which differs from the order in
		// which the fields are declared.
		BoatData boatData = new BoatData(lat, lon, ctw, sog, cog, tws, twd,
				swa, mot, cs, cd, dtf, snam, tac, hs, wd, wp, sdir, is);

		return boatData;
	}

	/**
	 * Sum of getDistToWaypoint and getRemDistToRouteEnd for one waypoint; it also overwrites the
	 * distanceToFinish field, and an index outside the list throws.
	 */
	public double getDistanceToFinish(int position) {
		distanceToFinish = 0.0;
		WaypointRouting wpRouting = (WaypointRouting) waypoints
				.get(position);
		distanceToFinish = wpRouting.getDistToWaypoint();
		distanceToFinish += wpRouting.getRemDistToRouteEnd();
		return distanceToFinish;
	}

	/**
	 * End time minus start time in the waypoints' milliseconds; 0 for an empty list, since both
	 * ends then return 0.
	 */
	public long getDuration() {
		return getEndTime() - getStartTime();
	}

	/**
	 * The end getters return 0 or an empty string for an empty list, unlike getStartLat and
	 * getStartLon.
	 */
	public double getEndLat() {
		if (waypoints.size() == 0)
			return 0.0;
		else
			return ((WaypointRouting) waypoints.get(waypoints.size() - 1))
					.getLatitude();
	}

	public double getEndLon() {
		if (waypoints.size() == 0)
			return 0.0;
		else
			return ((WaypointRouting) waypoints.get(waypoints.size() - 1))
					.getLongitude();
	}

	public Long getEndTime() {
		if (waypoints.size() == 0)
			return (long) 0;
		else
			return ((WaypointRouting) waypoints.get(waypoints.size() - 1))
					.getTimenr();
	}

	public String getEndTimeStamp() {
		if (waypoints.size() == 0)
			return "";
		else
			return ((WaypointRouting) waypoints.get(waypoints.size() - 1))
					.getTimestamp();
	}

	public boolean getGribCurrent() {
		return gribCurrent;
	}

	public String getGribCurrentFile() {
		return gribCurrentFile;
	}

	public String getGribFile() {
		return gribFile;
	}

	public int getGribFileSpeedMultiplier() {
		return gribFileSpeedMultiplier;
	}

	public double getHighWindEfficiency() {
		return highWindEfficiency;
	}

	public int getId() {
		return routingId;
	}

	public int getIsochroneTimeStep() {
		return isochroneTimeStep;
	}

	public boolean getLandAvoidance() {
		return landAvoidance;
	}

	/**
	 * Adds GeoMath.distance over each consecutive pair, so the result is in whatever unit that
	 * method returns; fewer than two waypoints give 0. Also overwrites the length field.
	 */
	public double getLength() {
		length = 0.0;
		for (int i = 0; i < waypoints.size() - 1; i++) {
			length = length
					+ GeoMath
							.distance(
									((WaypointRouting) waypoints.get(i))
											.getLatitude(),
									((WaypointRouting) waypoints.get(i))
											.getLongitude(),
									((WaypointRouting) waypoints.get(i + 1))
											.getLatitude(),
									((WaypointRouting) waypoints.get(i + 1))
											.getLongitude());
		}
		return length;
	}

	public double getLowWindEfficiency() {
		return lowWindEfficiency;
	}

	/**
	 * The min/max scans below start from waypoint 0 and so need a non-empty list; otherwise get(0)
	 * throws.
	 */
	public double getMaxLat() {
		maxLat = ((WaypointRouting) waypoints.get(0)).getLatitude();
		for (int i = 0; i < waypoints.size(); i++) {
			if (((WaypointRouting) waypoints.get(i)).getLatitude() > maxLat) {
				maxLat = ((WaypointRouting) waypoints.get(i)).getLatitude();
			}
		}
		return maxLat;
	}

	public double getMaxLon() {
		maxLon = ((WaypointRouting) waypoints.get(0)).getLongitude();
		for (int i = 0; i < waypoints.size(); i++) {
			if (((WaypointRouting) waypoints.get(i)).getLongitude() > maxLon) {
				maxLon = ((WaypointRouting) waypoints.get(i)).getLongitude();
			}
		}
		return maxLon;
	}

	/**
	 * Each call rewrites the maxTWS field, as getTWDForMaxTWS also does.
	 */
	public double getMaxTWS() {
		maxTWS = ((WaypointRouting) waypoints.get(0)).getTrueWindSpeed();
		for (int i = 0; i < waypoints.size(); i++) {
			if (((WaypointRouting) waypoints.get(i)).getTrueWindSpeed() > maxTWS) {
				maxTWS = ((WaypointRouting) waypoints.get(i))
						.getTrueWindSpeed();
			}
		}
		return maxTWS;
	}

	public int getMaxWindAngleLimitDown() {
		return maxWindAngleLimitDown;
	}

	public int getMaxWindLimitDown() {
		return maxWindLimitDown;
	}

	public int getMaxWindLimitUp() {
		return maxWindLimitUp;
	}

	public double getMinLat() {
		minLat = ((WaypointRouting) waypoints.get(0)).getLatitude();
		for (int i = 0; i < waypoints.size(); i++) {
			if (((WaypointRouting) waypoints.get(i)).getLatitude() < minLat) {
				minLat = ((WaypointRouting) waypoints.get(i)).getLatitude();
			}
		}
		return minLat;
	}

	public double getMinLon() {
		minLon = ((WaypointRouting) waypoints.get(0)).getLongitude();
		for (int i = 0; i < waypoints.size(); i++) {
			if (((WaypointRouting) waypoints.get(i)).getLongitude() < minLon) {
				minLon = ((WaypointRouting) waypoints.get(i)).getLongitude();
			}
		}
		return minLon;
	}

	/**
	 * Only positive speeds can replace the running minimum, which starts at waypoint 0's speed, so
	 * speeds 12, 0 and 8 give 8.
	 */
	public double getMinTWS() {
		minTWS = ((WaypointRouting) waypoints.get(0)).getTrueWindSpeed();
		for (int i = 0; i < waypoints.size(); i++) {
			if (((WaypointRouting) waypoints.get(i)).getTrueWindSpeed() < minTWS
					&& ((WaypointRouting) waypoints.get(i)).getTrueWindSpeed() > 0) {
				minTWS = ((WaypointRouting) waypoints.get(i))
						.getTrueWindSpeed();
			}
		}
		return minTWS;
	}

	public int getMinWindAngleLimitUp() {
		return minWindAngleLimitUp;
	}

	public int getMinWindLimitDown() {
		return minWindLimitDown;
	}

	public int getMinWindLimitUp() {
		return minWindLimitUp;
	}

	public boolean getMixedRouting() {
		return mixedRouting;
	}

	public double getMixedRoutingMotoringSpeed() {
		return mixedRoutingMotoringSpeed;
	}

	public double getMixedRoutingSpeedLimit() {
		return mixedRoutingSpeedLimit;
	}

	/**
	 * A leg counts toward the motoring total when its start waypoint's motoring value is exactly
	 * 1.0; legs are measured with GeoMath.distance, as in getLength.
	 */
	public double getMotoringLength() {
		double motLength = 0.0;
		for (int i = 0; i < waypoints.size() - 1; i++) {
			if (((WaypointRouting) waypoints.get(i)).getIsMotoring() == 1.0) {
				motLength = motLength
						+ GeoMath.distance(
								((WaypointRouting) waypoints.get(i))
										.getLatitude(),
								((WaypointRouting) waypoints.get(i))
										.getLongitude(),
								((WaypointRouting) waypoints.get(i + 1))
										.getLatitude(),
								((WaypointRouting) waypoints.get(i + 1))
										.getLongitude());
			}
		}
		return motLength;
	}

	public String getName() {
		return routingName;
	}

	public double getNightEfficiencyLoss() {
		return nightEfficiencyLoss;
	}

	public int getOverallSweepAngle() {
		return overallSweepAngle;
	}

	public String getPolar() {
		return polar;
	}

	public Route getRoute() {
		return route;
	}

	public String getRoutingName() {
		return routingName;
	}

	/**
	 * Times of all waypoints except the last, so n waypoints give n-1 entries and a single
	 * waypoint gives an empty list.
	 */
	public ArrayList<Long> getRoutingTimeMillis() {
		ArrayList<Long> routingTimeMillis = new ArrayList<Long>();
		for (int i = 0; i < waypoints.size() - 1; i++) {
			routingTimeMillis.add(((WaypointRouting) waypoints.get(i)).getTimenr());
		}
		return routingTimeMillis;
	}

	public String getShorelineShapefileDesc() {
		return shorelineShapefileDesc;
	}

	/**
	 * There is no empty-list guard here; get(0) throws for an empty route.
	 */
	public double getStartLat() {
		return ((WaypointRouting) waypoints.get(0)).getLatitude();
	}

	public double getStartLon() {
		return ((WaypointRouting) waypoints.get(0)).getLongitude();
	}

	public Long getStartTime() {
		if (waypoints.size() > 0)
			return ((WaypointRouting) waypoints.get(0)).getTimenr();
		else
			return (long) 0;
	}

	public double getTotDogMotoring() {
		return totDogMotoring;
	}

	public boolean getUseWaves() {
		return useWaves;
	}

	public String getWavesGribFile() {
		return wavesGribFile;
	}

	public WaypointRouting getWaypoint(int index) {
		return (WaypointRouting) waypoints.get(index);
	}

	/**
	 * Returns the internal list, not a copy, so changes made through it change this routing;
	 * getWaypointsRouting returns the same list.
	 */
	public List<WaypointRouting> getWaypoints() {
		return waypoints;
	}

	public int getWaypointsCount() {
		return waypoints.size();
	}

	public List<WaypointRouting> getWaypointsRouting() {
		return waypoints;
	}

	public boolean getWindLimits() {
		return windLimits;
	}

	/**
	 * True if any waypoint except the last has a positive current speed; the last one is not
	 * examined, and the scan stops at the first hit.
	 */
	public boolean isCurrent() {
		boolean current = false;
		int i = 0;
		while (!current && i < waypoints.size() - 1) {
			if (((WaypointRouting) waypoints.get(i)).getCurrentSpeed() > 0) {
				current = true;
			}
			i++;
		}
		return current;
	}

	/**
	 * Direction at the lowest positive wind speed; ties keep the earliest waypoint because the
	 * test is strict. Also rewrites the minTWS field, as getMinTWS does.
	 */
	public double getTWDForMinTWS() {
		double twdAtMinTWS = ((WaypointRouting) waypoints.get(0))
				.getTrueWindDirection();
		minTWS = ((WaypointRouting) waypoints.get(0)).getTrueWindSpeed();
		for (int i = 0; i < waypoints.size(); i++) {

			if (((WaypointRouting) waypoints.get(i)).getTrueWindSpeed() < minTWS
					&& ((WaypointRouting) waypoints.get(i)).getTrueWindSpeed() > 0) {
				minTWS = ((WaypointRouting) waypoints.get(i))
						.getTrueWindSpeed();
				twdAtMinTWS = ((WaypointRouting) waypoints.get(i))
						.getTrueWindDirection();
			}
		}
		return twdAtMinTWS;
	}

	/**
	 * Direction at the highest wind speed, with the earliest waypoint winning ties; rewrites the
	 * maxTWS field and needs a non-empty list.
	 */
	public double getTWDForMaxTWS() {
		double twdAtMaxTWS = ((WaypointRouting) waypoints.get(0))
				.getTrueWindDirection();
		maxTWS = ((WaypointRouting) waypoints.get(0)).getTrueWindSpeed();
		for (int i = 0; i < waypoints.size(); i++) {
			if (((WaypointRouting) waypoints.get(i)).getTrueWindSpeed() > maxTWS) {
				maxTWS = ((WaypointRouting) waypoints.get(i))
						.getTrueWindSpeed();
				twdAtMaxTWS = ((WaypointRouting) waypoints.get(i))
						.getTrueWindDirection();
			}
		}
		return twdAtMaxTWS;
	}

	public boolean getAutoParameters() {
		return autoParameters;
	}

	public void setAutoParameters(boolean autoParameters) {
		this.autoParameters = autoParameters;
	}

	public void setBearingSectorAngle(int bearingSectorAngle) {
		this.bearingSectorAngle = bearingSectorAngle;
	}

	public void setGribCurrent(boolean gribCurrent) {
		this.gribCurrent = gribCurrent;
	}

	public void setGribCurrentFile(String gribCurrentFile) {
		this.gribCurrentFile = gribCurrentFile;
	}

	public void setGribFile(String gribFile) {
		this.gribFile = gribFile;
	}

	public void setGribFileSpeedMultiplier(int gribFileSpeedMultiplier) {
		this.gribFileSpeedMultiplier = gribFileSpeedMultiplier;
	}

	public void setHighWindEfficiency(double highWindEfficiency) {
		this.highWindEfficiency = highWindEfficiency;
	}

	public void setIsochroneTimeStep(int isochroneTimeStep) {
		this.isochroneTimeStep = isochroneTimeStep;
	}

	public void setLandAvoidance(boolean landAvoidance) {
		this.landAvoidance = landAvoidance;
	}

	public void setLowWindEfficiency(double lowWindEfficiency) {
		this.lowWindEfficiency = lowWindEfficiency;
	}

	public void setMaxWindAngleLimitDown(int maxWindAngleLimitDown) {
		this.maxWindAngleLimitDown = maxWindAngleLimitDown;
	}

	public void setMaxWindLimitDown(int maxWindLimitDown) {
		this.maxWindLimitDown = maxWindLimitDown;
	}

	public void setMaxWindLimitUp(int maxWindLimitUp) {
		this.maxWindLimitUp = maxWindLimitUp;
	}

	public void setMinWindAngleLimitUp(int minWindAngleLimitUp) {
		this.minWindAngleLimitUp = minWindAngleLimitUp;
	}

	public void setMinWindLimitDown(int minWindLimitDown) {
		this.minWindLimitDown = minWindLimitDown;
	}

	public void setMinWindLimitUp(int minWindLimitUp) {
		this.minWindLimitUp = minWindLimitUp;
	}

	public void setMixedRouting(boolean mixedRouting) {
		this.mixedRouting = mixedRouting;
	}

	public void setMixedRoutingMotoringSpeed(double mixedRoutingMotoringSpeed) {
		this.mixedRoutingMotoringSpeed = mixedRoutingMotoringSpeed;
	}

	public void setMixedRoutingSpeedLimit(double mixedRoutingSpeedLimit) {
		this.mixedRoutingSpeedLimit = mixedRoutingSpeedLimit;
	}

	public void setName(String name) {
		routingName = name;
	}

	public void setNightEfficiencyLoss(double nightEfficiencyLoss) {
		this.nightEfficiencyLoss = nightEfficiencyLoss;
	}

	public void setOverallSweepAngle(int overallSweepAngle) {
		this.overallSweepAngle = overallSweepAngle;
	}

	public void setPolar(String polar) {
		this.polar = polar;
	}

	public void setRoute(Route routeIn) {
		this.route = routeIn;
	}

	public void setShorelineShapefileDesc(String shorelineShapefileDesc) {
		this.shorelineShapefileDesc = shorelineShapefileDesc;
	}

	public void setTotDogMotoring(double totDogMotoring) {
		this.totDogMotoring = totDogMotoring;
	}

	public void setUseWaves(boolean useWaves) {
		this.useWaves = useWaves;
	}

	public void setWavesGribFile(String wavesGribFile) {
		this.wavesGribFile = wavesGribFile;
	}

	public void setWindLimits(boolean windLimits) {
		this.windLimits = windLimits;
	}
	
	
/**
 * Inner (non-static) class, so each instance belongs to a Routing, and code outside Routing must
 * create one as routing.new BoatData(...). Its fields are primitives and a String that hold the
 * values at one moment, with no link back to the waypoint list.
 */
public class BoatData {
    public String sailName;
    public int tack;
    public int isXSea;
    public double lat, lon, courseThroughWater, speedOverGround, currentDirection, 
                   courseOverGround, currentSpeed, distToFinish, trueWindDirection, 
                   trueWindSpeed, surfaceWindAngle, isMotoring, htsgw, wvdir, wvper, swdir; 

    /**
     * cotw fills courseThroughWater; all values are stored as given, with no range checks.
     */
    public BoatData(double lat, double lon, double cotw, double sog,
                    double cog, double tws, double twd, double swa,
                    double isMotoring, double currentSpeed, double currentDirection, 
                    double distToFinish, String sailName, int tack, double htsgw, double wvdir, 
                    double wvper, double swdir, int isXSea) {
        this.lat = lat;
        this.lon = lon;
        this.courseThroughWater = cotw;
        this.speedOverGround = sog;
        this.courseOverGround = cog;
        this.trueWindSpeed = tws;
        this.trueWindDirection = twd;
        this.surfaceWindAngle = swa;
        this.isMotoring = isMotoring;
        this.currentSpeed = currentSpeed;
        this.currentDirection = currentDirection;
        this.distToFinish = distToFinish;
        this.sailName = sailName;
        this.tack = tack;
        this.htsgw = htsgw;
        this.wvdir = wvdir;
        this.wvper = wvper;
        this.swdir = swdir;
        this.isXSea = isXSea;
    }

	/**
	 * The accessors use the short codes of the constructor parameters while the fields have long
	 * names; getCd, for example, returns currentDirection.
	 */
	public double getCd() {
		return currentDirection;
	}

	public double getCog() {
		return courseOverGround;
	}

	public double getCs() {
		return currentSpeed;
	}

	public double getCtw() {
		return courseThroughWater;
	}

	public double getDtf() {
		return distToFinish;
	}

	public double getHtsgw() {
		return htsgw;
	}

	public double getIsMotoring() {
		return isMotoring;
	}

	public int getIsXSea() {
		return isXSea;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public String getSail_name() {
		return sailName;
	}

	public double getSog() {
		return speedOverGround;
	}

	public double getSwa() {
		return surfaceWindAngle;
	}

	public double getSwdir() {
		return swdir;
	}

	public int getTack() {
		return tack;
	}

	public double getTwd() {
		return trueWindDirection;
	}

	public double getTws() {
		return trueWindSpeed;
	}

	public double getWvdir() {
		return wvdir;
	}

	public double getWvper() {
		return wvper;
	}

	public void setCd(double currentDirection) {
		this.currentDirection = currentDirection;
	}

	public void setCog(double courseOverGround) {
		this.courseOverGround = courseOverGround;
	}

	public void setCs(double currentSpeed) {
		this.currentSpeed = currentSpeed;
	}

	public void setCtw(double courseThroughWater) {
		this.courseThroughWater = courseThroughWater;
	}

	public void setDtf(double distToFinish) {
		this.distToFinish = distToFinish;
	}

	public void setHtsgw(double htsgw) {
		this.htsgw = htsgw;
	}

	public void setIsMotoring(double isMotoring) {
		this.isMotoring = isMotoring;
	}

	public void setIsXSea(int isXSea) {
		this.isXSea = isXSea;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setSail_name(String sailName) {
		this.sailName = sailName;
	}

	public void setSog(double speedOverGround) {
		this.speedOverGround = speedOverGround;
	}

	public void setSwa(double surfaceWindAngle) {
		this.surfaceWindAngle = surfaceWindAngle;
	}

	public void setSwdir(double swdir) {
		this.swdir = swdir;
	}

	public void setTack(int tack) {
		this.tack = tack;
	}

	public void setTwd(double trueWindDirection) {
		this.trueWindDirection = trueWindDirection;
	}

	public void setTws(double trueWindSpeed) {
		this.trueWindSpeed = trueWindSpeed;
	}

	public void setWvdir(double wvdir) {
		this.wvdir = wvdir;
	}

	public void setWvper(double wvper) {
		this.wvper = wvper;
	}

}

}
