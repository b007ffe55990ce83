package com.valtarel.paid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.polar.Boat;
import com.valtarel.slow_zone.SlowZone;
import com.valtarel.slow_zone.SlowZoneKmlFileReader;
import com.valtarel.vr.PositionFile;
import com.valtarel.weather_routing.FirstIsochrone;
import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.OtherIsochrone;
import com.valtarel.weather_routing.OtherIsochroneParameters;
import com.valtarel.weather_routing.RoutingPoint;
import com.valtarel.weather_routing.RoutingRun;
import com.valtarel.weather_routing.util.RoutingDebug;
import com.valtarel.weather_routing.util.RoutingGrib;
import com.valtarel.weather_routing.util.RoutingTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.jgrib.GribFile;
import org.apache.log4j.Logger;
import org.osmdroid.views.MapView;

/**
 * Runs the isochrone weather routing with the parameters of SetWeatherRoutingActivity: from the
 * route's first waypoint at start_date_time_utc to its last waypoint, leg by leg through the
 * waypoints it goes through and past its marks on their side, with the polar, the loaded
 * wind GRIB (and the second wind, current and waves GRIBs the parameters name), the shoreline,
 * the no-go zones and the slow zones. When the destination is reached the routing is drawn and
 * exported (ExportTask).
 */
public class RoutingTask extends AsyncTask<String, String, String> {
	public static final String TAG = "RoutingTask";
	public static Logger logger = Logger.getLogger(RoutingTask.class);

	public Activity activity;
	public MapView mapView;
	public SharedPreferences prefs;
	public RoutingRun routingRun;
	public boolean reached;
	public String message;
	public ExportTask exportTask;

	// the virtual regatta position the routing starts from, with its sail and tack (null: the route's start)
	public PositionFile positionFile;

	public RoutingTask(Activity activity, MapView mapView) {
		this.activity = activity;
		this.mapView = mapView;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
	}

	@Override
	public void onPreExecute() {
		Toast.makeText(activity, activity.getString(R.string.weatherrouting_messages_routing_started), Toast.LENGTH_SHORT).show();
	}

	@Override
	public String doInBackground(String... params) {
		try {
			routingRun = calcRouting();
		} catch (RuntimeException e) {
			Log.e(TAG, "RuntimeException: " + e.getMessage(), e);
			logger.error("RoutingTask RuntimeException: " + e.getMessage());
			message = activity.getString(R.string.weatherrouting_messages_routing_failed);
		}
		return message;
	}

	@Override
	public void onPostExecute(String result) {
		if (reached) {
			exportTask = new ExportTask(activity, routingRun);
			exportTask.routingTask = this;
			exportTask.execute();
		} else {
			RoutingTools.buildAlert(activity, message != null ? message : activity.getString(R.string.weatherrouting_messages_destination_not_reached));
		}
	}

	/**
	 * Once exported: the map shows the loaded routings (RoutingKml), then this run's isochrones,
	 * pivot points and best route above them.
	 */
	public void draw() {
		if (activity instanceof MainActivity) {
			((MainActivity) activity).showRoutings(routingRun.getStartTimeMilli());
		}
		int last = routingRun.getIsochrones().size() - 1;
		boolean isVr = prefs.getBoolean("is_vr", false);
		for (int i = 1; i < last; i++) {
			if (prefs.getBoolean("draw_isochrone", false)) routingRun.drawIsochrone(i);
			if (prefs.getBoolean("draw_isochrone_segment", false)) routingRun.drawIsochroneSegments(i);
			// tapping one of these points re-routes from it (runPivotWr)
			if (prefs.getBoolean("draw_isochrone_pivot_points", false)) {
				if (isVr) routingRun.drawVrWindShiftIsochronePoints(i);
				else routingRun.drawPivotIsochronePoints(i);
			}
		}
		routingRun.drawBestRoute(last);
		mapView.invalidate();
	}

	/**
	 * Computes the isochrones of each leg until one reaches the leg's end, where the next leg
	 * starts, and the last one the destination; or until the routing runs past
	 * routing_days_max days or the last wind forecast. Sets reached, or message on failure.
	 */
	public RoutingRun calcRouting() {
		long runStartMillis = System.currentTimeMillis();
		Route route = new Route(prefs.getString("route", ""), true);
		RoutingRun run = new RoutingRun(mapView, route, activity);
		// one leg from each go-through waypoint (|altitude| <= 1) to the next; the marks between
		// them are passed on their side
		List<Waypoint> legEnds = route.getGoThroughWaypoints();
		if (legEnds.size() < 2) {
			message = activity.getString(R.string.no_route_msg);
			return run;
		}
		double startLat = legEnds.get(0).getLatitude(), startLng = legEnds.get(0).getLongitude();
		if (positionFile != null) {
			startLat = positionFile.getPosition().getLatitude();
			startLng = positionFile.getPosition().getLongitude();
		}
		// the Excel summary's From and To
		Waypoint finish = legEnds.get(legEnds.size() - 1);
		prefs.edit().putString("start_latitude", GeoMath.convertLatitudeDectoDegMin(startLat)).putString("start_longitude", GeoMath.convertLongitudeDectoDegMin(startLng))
				.putString("end_latitude", GeoMath.convertLatitudeDectoDegMin(finish.getLatitude())).putString("end_longitude", GeoMath.convertLongitudeDectoDegMin(finish.getLongitude())).commit();
		double minLat = Math.min(startLat, route.getMinLat()), minLng = Math.min(startLng, route.getMinLon());
		double maxLat = Math.max(startLat, route.getMaxLat()), maxLng = Math.max(startLng, route.getMaxLon());

		Boat boat = new Boat(prefs.getString("polar", ""));
		if (boat.getSails().isEmpty()) {
			message = activity.getString(R.string.weatherrouting_messages_no_polar);
			return run;
		}
		int timeStep = Integer.parseInt(prefs.getString("isochrone_time_step", "60"));
		int sweepAngle = Integer.parseInt(prefs.getString("overall_sweep_angle", "180"));
		int sectorAngle = Math.max(1, Integer.parseInt(prefs.getString("bearing_sector_angle", "2")));
		int daysMax = prefs.getInt("routing_days_max", 8);
		boolean constantWind = prefs.getBoolean("constant_wind", false);
		boolean landAvoidance = prefs.getBoolean("land_avoidance", true);
		Date startDate = RoutingTools.initializeStartTime(prefs.getString("start_date_time_utc", ""));
		long loopTime = startDate != null ? startDate.getTime() : System.currentTimeMillis();
		long startTime = loopTime;
		long endTimeMax = loopTime + daysMax * 86400000L;

		// GRIB files: the loaded wind file, and the others the parameters name
		RoutingGrib grib = new RoutingGrib();
		GribFile windFile = constantWind ? null : grib.readGribFile(prefs.getString("wind_gribfile_name", ""));
		if (!constantWind && windFile == null) {
			message = activity.getString(R.string.weather_routing_parameters_summary_wind_gribfile_1_not_loaded);
			return run;
		}
		String gribDirectory = SailGribApp.getExternalStoragePath().getAbsolutePath() + "/" + prefs.getString("my_grib_directory", "Download") + "/";
		GribFile windFile2 = prefs.getBoolean("wind_gribfile_2_use", false) ? grib.readGribFile(gribDirectory + prefs.getString("wind_gribfile_2_name", "")) : null;
		GribFile currentFile = prefs.getBoolean("use_current", false) && prefs.getBoolean("grib_current", false) && !prefs.getBoolean("constant_current", false)
				? grib.readGribFile(gribDirectory + prefs.getString("grib_current_file", "")) : null;
		GribFile wavesFile = prefs.getBoolean("use_waves", false) ? grib.readGribFile(gribDirectory + prefs.getString("grib_waves_file", "")) : null;
		long lastWindTime = constantWind ? endTimeMax : grib.getPrevGribTime(Long.MAX_VALUE, "ugrd");

		// land, no-go and slow zones
		boolean useShoreline = false;
		if (landAvoidance) {
			Shoreline shoreline = new Shoreline(Integer.parseInt(prefs.getString("shoreline", "0")), minLat, minLng, maxLat, maxLng);
			// the unclipped file, the one the map's ShorelineOverlay draws
			String shapefile = shoreline.getInShapefile().replace("_clipped.shp", ".shp");
			if (ShorelineShapefile.checkShapefile(shapefile)) {
				new ShorelineShapefile(minLat, minLng, maxLat, maxLng, 2, shapefile, 0);
				useShoreline = true;
			} else {
				ShorelineShapefile.shoreline = null;
			}
		}
		ArrayList<NoGoZone> noGoZones = loadNoGoZones();
		ArrayList<SlowZone> slowZones = loadSlowZones();

		// isochrone 0 holds the start alone, with path id 0, where every best route's path begins
		Isochrone startIsochrone = new Isochrone(0, 0);
		RoutingPoint startPoint = new RoutingPoint(0);
		startPoint.setLat1(startLat);
		startPoint.setLng1(startLng);
		startPoint.setLat2(startLat);
		startPoint.setLng2(startLng);
		startPoint.setLoop_timenr(loopTime);
		startPoint.setIs_at_sea(1);
		startPoint.setIs_best_path_for_sector(1);
		startPoint.setPath_id_path("0");
		startPoint.setSail_name(positionFile != null ? positionFile.getPosition().getSailName() : prefs.getString("start_sail", "jib"));
		startIsochrone.addRoutingPoint(startPoint);
		startIsochrone.getSelectedIsochronePoints().add(startPoint);
		run.addIsochrone(startIsochrone);

		OtherIsochrone other = new OtherIsochrone(mapView, new ShorelineShapefile());
		other.landAvoidance = useShoreline;
		int leg = 0;
		for (boolean legReached = true; legReached && leg < legEnds.size() - 1; leg++) {
			int legStart = legEnds.get(leg).getId(), legEnd = legEnds.get(leg + 1).getId();
			double endLat = legEnds.get(leg + 1).getLatitude(), endLng = legEnds.get(leg + 1).getLongitude();
			double remDistance = route.getDistanceToFinish(legEnd);
			// a leg after the first starts where the previous one arrived
			int arrivalIso = run.getIsochrones().size() - 1;
			RoutingPoint legStartPoint = startPoint;
			if (arrivalIso > 0) {
				ArrayList<RoutingPoint> best = run.getIsochrones().get(arrivalIso).getBestRoutePoints();
				legStartPoint = best.get(best.size() - 1);
				startLat = legStartPoint.getLat2();
				startLng = legStartPoint.getLng2();
				loopTime = legStartPoint.getLoop_timenr();
			}
			double loxoBear = GeoMath.bearing(startLat, startLng, endLat, endLng);
			double orthoDist = GeoMath.distance(startLat, startLng, endLat, endLng);

			legReached = false;
			// from the leg's start on: a leg shorter than one step is reached in the first one
			for (int i = arrivalIso + 1; loopTime <= Math.min(endTimeMax, lastWindTime + timeStep * 60000L); i++) {
				int[] sectors = i == arrivalIso + 1 ? new int[]{legStartPoint.getBearing_sector()} : run.getBearingSectors(i - 1, 2, false);
				if (sectors == null || sectors.length == 0) break;
				OtherIsochroneParameters p = parameters(run, route, i, sectors, loopTime, timeStep, grib, windFile, windFile2, currentFile, wavesFile,
						startLat, startLng, endLat, endLng, loxoBear, orthoDist, sweepAngle, sectorAngle, boat);
				p.setpLeg(leg);
				p.setRem_distance_to_route_end(remDistance);
				long[] arrival = other.checkIfDestinationCanBeReached(run, i, sectors, loopTime, timeStep, p.getLastIncrTimeMilli(), grib,
						p.getPrevGribTime(), p.getNextGribTime(), p.getPrevRecUGRD(), p.getPrevRecVGRD(), p.getNextRecUGRD(), p.getNextRecVGRD(),
						p.getPrevGribTime_2(), p.getNextGribTime_2(), p.getPrevRecUGRD_2(), p.getPrevRecVGRD_2(), p.getNextRecUGRD_2(), p.getNextRecVGRD_2(),
						p.getPrevCurrentGribTime(), p.getNextCurrentGribTime(), p.getPrevRecUOGRD(), p.getPrevRecVOGRD(), p.getNextRecUOGRD(), p.getNextRecVOGRD(),
						p.getPrevWavesGribTime(), p.getNextWavesGribTime(), p.getPrevRecHTSGW(), p.getNextRecHTSGW(), p.getPrevRecWVDIR(), p.getNextRecWVDIR(),
						p.getPrevRecSWDIR(), p.getNextRecSWDIR(), p.getPrevRecWVPER(), p.getNextRecWVPER(), endLat, endLng, boat, !slowZones.isEmpty(), slowZones, false);
				if (arrival[0] == 1) {
					// last, partial step straight to the leg's end
					p.setIsArrived(true);
					p.setLastIncrTimeMilli(arrival[2]);
					other.loopOnBearingSectors(p);
					int last = run.getIsochrones().size() - 1;
					selectPoints(run, last, false, noGoZones, route, legStart, legEnd);
					// the best route with its tacks and gybes, as the Excel and VRTools exports list it
					run.updateBestRoutePointsWithTackGybe(last);
					legReached = !run.getIsochrones().get(last).getBestRoutePoints().isEmpty();
					RoutingDebug.printDebugInfo_3(i, loopTime + arrival[2], startTime);
					break;
				}
				if (i == arrivalIso + 1) {
					// first isochrone, around the leg's start, with the wind, current and waves
					// there as the other isochrones take them
					double[] wind = windAt(grib, windFile, constantWind, startLat, startLng, loopTime);
					if (!constantWind && windFile2 != null && grib.getBestWindGribFile(windFile, windFile2, startLat, startLng, loopTime) == 2) {
						wind = Wind.getWind(startLat, startLng, loopTime, p.getPrevGribTime_2(), p.getNextGribTime_2(), p.getPrevRecUGRD_2(), p.getPrevRecVGRD_2(),
								p.getNextRecUGRD_2(), p.getNextRecVGRD_2(), other.gribWindSpeedMultiplier, other.isVr);
					}
					double[] current = currentAt(other, p, gribDirectory, startLat, startLng, loopTime);
					SeaStatePoint sea = new SeaStatePoint(startLat, startLng, loopTime);
					if (other.useWaves && p.getPrevWavesGribTime() > 0 && p.getNextWavesGribTime() > 0 && p.getPrevRecWVPER() != null) {
						sea = new SeaStatePoint(startLat, startLng, loopTime, p.getPrevWavesGribTime(), p.getNextWavesGribTime(), p.getPrevRecHTSGW(), p.getNextRecHTSGW(),
								p.getPrevRecWVDIR(), p.getNextRecWVDIR(), p.getPrevRecSWDIR(), p.getNextRecSWDIR(), p.getPrevRecWVPER(), p.getNextRecWVPER());
					}
					new FirstIsochrone().calcFirstIsochrone(run, leg, route, remDistance, arrivalIso, timeStep, loopTime, startLat, startLng, endLat, endLng,
							loxoBear, loxoBear, sweepAngle, sectorAngle, sectorAngle, boat, wind, current, new ShorelineShapefile(), useShoreline, true,
							arrivalIso == 0 ? positionFile : null, slowZones, sea.getTotalSeaHeight(), sea.getWindWavesDirection(), sea.getWindWavesPeriod(),
							sea.getSwellDirection(), sea.isXsea());
				} else {
					other.loopOnBearingSectors(p);
				}
				selectPoints(run, i, useShoreline, noGoZones, route, legStart, legEnd);
				loopTime += timeStep * 60000L;
			}
			reached = legReached;
		}
		RoutingDebug.printDebugInfo_5(runStartMillis);
		if (!reached && message == null) {
			message = activity.getString(R.string.weatherrouting_messages_destination_not_reached);
		}
		return run;
	}

	// Keeps, for each bearing sector, the point closest to the destination that is at sea,
	// crosses no land and lies in no no-go zone; the next isochrone starts from these points.
	public void selectPoints(RoutingRun run, int iso, boolean useShoreline, ArrayList<NoGoZone> noGoZones, Route route, int legStart, int legEnd) {
		if (useShoreline) {
			for (RoutingPoint point : run.getIsochrones().get(iso).getCalculatedIsochronePoints()) {
				if (point.getIs_at_sea() == 1 && point.getIs_xing() == 0) {
					int[] sea = ShorelineShapefile.checkAtSeaAndIntersecting(point.getLat1(), point.getLng1(), point.getLat2(), point.getLng2(), true, true);
					run.updatePointsIsAtSea(iso, point.getPath_id(), sea[0], sea[1]);
				}
			}
		}
		if (!noGoZones.isEmpty()) {
			NoGoZoneCheck.CheckIfNoGoZoneFast(iso, run, noGoZones, true);
		}
		run.updateMinEndDistforSector(iso, true);
		markBestPaths(run, iso);
		run.updateSelectedPoints(iso);
		// a re-route from a pivot point keeps only the pivot in its isochrone, so the run from the
		// start passes there at the first routing's time
		if (prefs.getBoolean("isPivotWr", false)) run.updateBestPathforSectorForPivot(iso);
		// a path crossing the line drawn off a mark of the leg passes it on the wrong side
		run.checkForNonGoThroughWaypoints(legStart, legEnd, route, iso);
		run.updateSelectedPoints(iso);
		// the best route so far, to the isochrone's point closest to the destination
		run.updateBestRoutePoints(iso);
	}

	// updateBestPathforSector flags one more sector's closest point at each call
	public void markBestPaths(RoutingRun run, int iso) {
		Set<Integer> sectors = new HashSet<Integer>();
		for (RoutingPoint point : run.getIsochrones().get(iso).getCalculatedIsochronePoints()) {
			sectors.add(point.getBearing_sector());
		}
		for (int k = 0; k < sectors.size(); k++) {
			run.updateBestPathforSector(iso, Double.MAX_VALUE);
		}
	}

	public OtherIsochroneParameters parameters(RoutingRun run, Route route, int i, int[] sectors, long loopTime, int timeStep, RoutingGrib grib,
			GribFile windFile, GribFile windFile2, GribFile currentFile, GribFile wavesFile, double startLat, double startLng, double endLat, double endLng,
			double loxoBear, double orthoDist, int sweepAngle, int sectorAngle, Boat boat) {
		OtherIsochroneParameters p = new OtherIsochroneParameters();
		p.setRoutingRun(run);
		p.setRoutingGrib(grib);
		p.setRoute(route);
		p.setI(i);
		p.setBearingSectors(sectors);
		p.setLoopTimeMilli(loopTime);
		p.setIncrTime(timeStep);
		p.setLastIncrTimeMilli(timeStep * 60000L);
		if (windFile != null) {
			long prev = prevTime(grib, loopTime, "ugrd");
			long next = nextTime(grib, loopTime, "ugrd", prev);
			p.setPrevGribTime(prev);
			p.setNextGribTime(next);
			p.setPrevRecUGRD(grib.getGribRecord(windFile, prev, "ugrd"));
			p.setPrevRecVGRD(grib.getGribRecord(windFile, prev, "vgrd"));
			p.setNextRecUGRD(grib.getGribRecord(windFile, next, "ugrd"));
			p.setNextRecVGRD(grib.getGribRecord(windFile, next, "vgrd"));
		}
		if (windFile2 != null) {
			long prev = grib.getPrevWindGribTime(2, loopTime + 1, "ugrd");
			long next = grib.getNextWindGribTime(2, loopTime, "ugrd");
			if (prev == 0) prev = next;
			if (next == 0) next = prev;
			p.setPrevGribTime_2(prev);
			p.setNextGribTime_2(next);
			p.setPrevRecUGRD_2(grib.getWindGribRecord(2, windFile2, prev, "ugrd"));
			p.setPrevRecVGRD_2(grib.getWindGribRecord(2, windFile2, prev, "vgrd"));
			p.setNextRecUGRD_2(grib.getWindGribRecord(2, windFile2, next, "ugrd"));
			p.setNextRecVGRD_2(grib.getWindGribRecord(2, windFile2, next, "vgrd"));
		}
		long prevCurrent = 0, nextCurrent = 0;
		if (currentFile != null) {
			prevCurrent = prevTime(grib, loopTime, "uogrd");
			nextCurrent = nextTime(grib, loopTime, "uogrd", prevCurrent);
			p.setPrevRecUOGRD(grib.getGribRecord(currentFile, prevCurrent, "uogrd"));
			p.setPrevRecVOGRD(grib.getGribRecord(currentFile, prevCurrent, "vogrd"));
			p.setNextRecUOGRD(grib.getGribRecord(currentFile, nextCurrent, "uogrd"));
			p.setNextRecVOGRD(grib.getGribRecord(currentFile, nextCurrent, "vogrd"));
		}
		p.setPrevCurrentGribTime(prevCurrent);
		p.setNextCurrentGribTime(nextCurrent);
		if (wavesFile != null) {
			long prev = prevTime(grib, loopTime, "htsgw");
			long next = nextTime(grib, loopTime, "htsgw", prev);
			p.setPrevWavesGribTime(prev);
			p.setNextWavesGribTime(next);
			p.setPrevRecHTSGW(grib.getGribRecord(wavesFile, prev, "htsgw"));
			p.setNextRecHTSGW(grib.getGribRecord(wavesFile, next, "htsgw"));
			p.setPrevRecWVDIR(grib.getGribRecord(wavesFile, prev, "wvdir"));
			p.setNextRecWVDIR(grib.getGribRecord(wavesFile, next, "wvdir"));
			p.setPrevRecSWDIR(grib.getGribRecord(wavesFile, prev, "swdir"));
			p.setNextRecSWDIR(grib.getGribRecord(wavesFile, next, "swdir"));
			p.setPrevRecWVPER(grib.getGribRecord(wavesFile, prev, "wvper"));
			p.setNextRecWVPER(grib.getGribRecord(wavesFile, next, "wvper"));
		}
		p.setStartLat(startLat);
		p.setStartLng(startLng);
		p.setEndLat(endLat);
		p.setEndLng(endLng);
		p.setOrtho_bear(GeoMath.bearing(startLat, startLng, endLat, endLng));
		p.setOrtho_dist(orthoDist);
		p.setLoxo_bear(loxoBear);
		p.setBearingSweepAngle(sweepAngle);
		p.setmSectorIncrement(sectorAngle);
		p.setbMixedBs(false);
		p.setbOverHalf(false);
		p.setBoat(boat);
		p.setEndAtSea(1);
		p.setIsArrived(false);
		p.setmMinCTW0(loxoBear - sweepAngle / 2.0);
		p.setmMaxCTW0(loxoBear + sweepAngle / 2.0);
		p.setBs_multiplier(1);
		return p;
	}

	// forecast time at or before t (the first one when t is before the file starts)
	public static long prevTime(RoutingGrib grib, long t, String type) {
		long prev = grib.getPrevGribTime(t + 1, type);
		return prev != 0 ? prev : grib.getNextGribTime(t, type);
	}

	// forecast time after t (prev when t is past the file's end)
	public static long nextTime(RoutingGrib grib, long t, String type, long prev) {
		long next = grib.getNextGribTime(t + 1, type);
		return next != 0 ? next : prev;
	}

	public double[] windAt(RoutingGrib grib, GribFile windFile, boolean constantWind, double lat, double lng, long t) {
		if (constantWind) return Wind.getConstantWind();
		long prev = prevTime(grib, t, "ugrd");
		long next = nextTime(grib, t, "ugrd", prev);
		double multiplier = Double.parseDouble(prefs.getString("grib_wind_speed_multiplier", "100"));
		return Wind.getWind(lat, lng, t, prev, next, grib.getGribRecord(windFile, prev, "ugrd"), grib.getGribRecord(windFile, prev, "vgrd"),
				grib.getGribRecord(windFile, next, "ugrd"), grib.getGribRecord(windFile, next, "vgrd"), multiplier, prefs.getBoolean("is_vr", false));
	}

	// the current at a point as OtherIsochrone takes it: from the current atlas, the current GRIB or the constant current
	public double[] currentAt(OtherIsochrone other, OtherIsochroneParameters p, String gribDirectory, double lat, double lng, long t) {
		double[] current = {0, 0, 0, 0};
		if (!other.useCurrent) return current;
		if (other.atlasCurrent) {
			current = OtherIsochrone.currentsOverlay.getCurrentFull(lat, lng, t);
		} else if (other.gribCurrent) {
			if (p.getPrevCurrentGribTime() > 0 && p.getNextCurrentGribTime() > 0) {
				current = Current.getCurrent(gribDirectory + prefs.getString("grib_current_file", ""), lat, lng, t, p.getPrevCurrentGribTime(), p.getNextCurrentGribTime(),
						p.getPrevRecUOGRD(), p.getPrevRecVOGRD(), p.getNextRecUOGRD(), p.getNextRecVOGRD());
			}
		} else if (other.constantCurrent) {
			current = Current.getConstantCurrent(Double.parseDouble(prefs.getString("constant_current_speed", "2.0")), Double.parseDouble(prefs.getString("constant_current_direction", "0")));
		}
		return Current.getSpeedMultiplied(current, other.currentSpeedMultiplier);
	}

	// the no-go zones shown on the map (loaded_nogozone_files)
	public ArrayList<NoGoZone> loadNoGoZones() {
		ArrayList<NoGoZone> zones = new ArrayList<NoGoZone>();
		for (String name : prefs.getString("loaded_nogozone_files", "").split(",")) {
			File file = new File(SailGribApp.getAppBasePath() + "/" + activity.getString(R.string.nogozone_parameters_default_nogozone_kml_directory), name);
			if (name.length() > 0 && file.exists()) zones.add(new NoGoZoneKmlFileReader().getNoGoZone(file));
		}
		return zones;
	}

	// the slow zones shown on the map (loaded_slowzone_files)
	public ArrayList<SlowZone> loadSlowZones() {
		ArrayList<SlowZone> zones = new ArrayList<SlowZone>();
		for (String name : prefs.getString("loaded_slowzone_files", "").split(",")) {
			File file = new File(SailGribApp.getAppBasePath() + "/" + activity.getString(R.string.slowzone_parameters_default_slowzone_kml_directory), name);
			if (name.length() > 0 && file.exists()) zones.add(new SlowZoneKmlFileReader().getSlowZone(file));
		}
		return zones;
	}
}
