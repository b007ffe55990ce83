/*
 * Computes one time step of an isochrone-based sailing route. For every point of the previous
 * isochrone it reads the wind (from one of two GRIB wind sets or a constant), the current (atlas,
 * GRIB or constant) and the sea state, looks up boat speed in the polar, and moves the point
 * forward over ground. The constructor loads all routing options from the default shared
 * preferences once, and the methods then share that state through public fields.
 * checkIfDestinationCanBeReached tests whether any previous point reaches the end within the step
 * and records slow-period fields that the course sweep in loopOnNewPointsNotAtDestination reads
 * later. loopOnBearingSectors builds the next Isochrone: when isArrived is set it adds one arrival
 * point per sector, otherwise it fans out candidate courses and keeps the farthest point per
 * bearing sector through isMaxDistanceByBs.
 */
package com.valtarel.weather_routing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.current_atlas.CurrentsOverlay;
import com.valtarel.paid.Current;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.Route;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.SeaStatePoint;
import com.valtarel.paid.ShorelineShapefile;
import com.valtarel.paid.Wind;
import com.valtarel.polar.Boat;
import com.valtarel.polar.Point;
import com.valtarel.polar.Sail;
import com.valtarel.slow_zone.SlowZone;
import com.valtarel.slow_zone.SlowZoneCheck;
import com.valtarel.util.MD5;
import com.valtarel.weather_routing.util.RoutingGrib;
import com.valtarel.weather_routing.util.RoutingTools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sourceforge.jgrib.GribRecord;

import org.osmdroid.views.MapView;

public class OtherIsochrone {
	public static final String logTag = "OtherIsochrone";
	/**
	 * Holds the RoutingPoint being added only for the duration of an addRoutingPoint call; each
	 * adding site resets it to null straight afterwards.
	 */
	public RoutingPoint currentRoutingPoint;
	/**
	 * Default shared preferences captured in the constructor; checkIfDestinationCanBeReached reads
	 * the slow-period, constant current and GRIB current file options from it again on every call.
	 */
	public SharedPreferences prefs;
	/**
	 * Passed to RoutingTools.calcLimCTW when the sweep limits for a non-arrival point are
	 * computed.
	 */
	public boolean greatCircleRouting;
	public boolean useWaves;
	public boolean useCurrent;
	/**
	 * The current source is chosen in the order atlasCurrent, gribCurrent, constantCurrent; the
	 * first flag that is set wins, and none of them matters unless useCurrent is true.
	 */
	public boolean atlasCurrent;
	public boolean gribCurrent;
	public boolean constantCurrent;
	/**
	 * Percentage handed to Current.getSpeedMultiplied; the preference is a string, so a
	 * non-integer value makes Integer.parseInt throw NumberFormatException out of the constructor.
	 */
	public int currentSpeedMultiplier;
	/**
	 * Static, so every instance shares one overlay, and each new instance replaces it with the
	 * overlay at the current-atlas index of the map; the cast throws ClassCastException if another
	 * overlay type sits there.
	 */
	public static CurrentsOverlay currentsOverlay;
	/**
	 * When a course lies inside the VMG angle, true lets the boat keep its VMG speed projected
	 * onto that course (tacking within the step); false sets the speed to zero.
	 */
	public boolean tackInsideIsochrone;
	public boolean isVr;
	public boolean vrFoils;
	public boolean tackPenalty;
	/**
	 * Stored in minutes although the preference is in seconds: the default 75 seconds becomes 1.25
	 * minutes.
	 */
	public double tackPenaltyMinutes;
	/**
	 * Fraction of speed kept while the penalty lasts: 50 becomes 0.5. Every penalty below blends
	 * speed*(1 - m/incrTime) + speed*pct*m/incrTime; with incrTime 60, m 1.25 and pct 0.5 a 7 kn
	 * speed drops to about 6.93 kn.
	 */
	public double tackPenaltyPct;
	public boolean sailChangePenalty;
	public double sailChangePenaltyMinutes;
	public double sailChangePenaltyPct;
	/**
	 * True only when isVr is set and the preference allows it; the course sweep then rounds the
	 * wind angle to a whole degree.
	 */
	public boolean isRoundWindAngle;
	public boolean slowZoneEnabled;
	public boolean constantWind;
	public boolean windLimits;
	/**
	 * Limit values parsed with Double.parseDouble outside any try block, so a non-numeric
	 * preference throws from the constructor; the four wind speed limits are passed to
	 * RoutingTools.calcAdjBoatSpeed.
	 */
	public double minWindAngleLimitUp;
	public double maxWindAngleLimitDown;
	public double minWindLimitUp;
	public double minWindLimitDown;
	public double maxWindLimitUp;
	public double maxWindLimitDown;
	/**
	 * Percentage passed to Wind.getWind to scale GRIB wind speeds; the default of 100 leaves them
	 * unchanged.
	 */
	public double gribWindSpeedMultiplier;
	/**
	 * With mixed routing on, a speed exactly equal to mixedRoutingMotoringSpeed escapes every
	 * VMG-angle adjustment in this class, because the exact equality check tests for the motoring
	 * value.
	 */
	public boolean mixedRouting;
	public double mixedRoutingSpeedLimit;
	public double mixedRoutingMotoringSpeed;
	/**
	 * Efficiency percentages forwarded to calcAdjBoatSpeed; a nightEfficiencyLoss of 0 also stops
	 * loopOnBearingSectors from looking up whether a point is at night.
	 */
	public double lowWindEfficiency;
	public double highWindEfficiency;
	public double nightEfficiencyLoss;
	/**
	 * When true, an arrival candidate is accepted only if
	 * ShorelineShapefile.checkAtSeaAndIntersecting returns 0 in its second slot for the leg to the
	 * end point.
	 */
	public boolean landAvoidance;
	/**
	 * Formats numbers with at least one integer digit and exactly three decimals, so 1.5 prints as
	 * 1.500.
	 */
	public DecimalFormat decimalFormat = new DecimalFormat("#0.000");

	public ShorelineShapefile shorelineShapefile;

	/**
	 * Running id counter: loopOnBearingSectors seeds it from routingRun.getLastPathId(), and each
	 * candidate raises it by one whether or not it is kept, so the stored ids can have gaps.
	 */
	public int pathId;
	/**
	 * Percentage applied by calcAdjBoatSpeed when xsea is true; the default is 85.
	 */
	public double crossedSeaEfficiency;

	/**
	 * Wind speed and direction (slots 2 and 3 of the wind array) from the latest sector handled in
	 * checkIfDestinationCanBeReached; a speed above 1000 is written to the verbose log.
	 */
	public double mTWS;
	public double mTWD;

	/**
	 * Per-point 0/1 flags: reset at the start of each sector or swept course, set when a penalty
	 * changes a speed, and copied into every RoutingPoint built afterwards.
	 */
	public int tackPenaltyApplied;
	public int tackPenaltyAppliedVmg;
	public int sailChangePenaltyApplied;


	/**
	 * Static tolerance in nautical miles (remaining distance is converted to meters with 1852):
	 * 0.001 nm is about 1.85 m. checkIfDestinationCanBeReached widens it to 0.1 with current or
	 * 0.2 with current plus penalties, and the arrival branch of loopOnBearingSectors uses
	 * whatever value was set last.
	 */
	public static double distanceTolerance = 0.001;

	public boolean debugSlowZone = false;
	/**
	 * Percentage handed to calcAdjBoatSpeed; updated per point only while slow zones are enabled,
	 * so the last looked-up value carries over to later points and calls.
	 */
	public double slowZoneEfficiency = 100.0;

	/**
	 * Raw list set from the argument of checkIfDestinationCanBeReached; loopOnBearingSectors
	 * passes this field to SlowZoneCheck, so it sees the list given in the latest check call.
	 */
	public ArrayList slowZones;
	/**
	 * Slow-period window and share of the current step inside it; checkIfDestinationCanBeReached
	 * writes them and the course sweep in loopOnNewPointsNotAtDestination reads them.
	 */
	public long slowPeriodStartMilli;
	public long slowPeriodEndMilli;
	public int slowPeriodDurationHours = 0;
	public double slowPeriodSpeedLimit;
	public boolean slowPeriodActive = false;
	public double slowPeriodPercent = 0.0;

	/**
	 * List of DistFromStart entries holding the farthest distance from the start per bearing
	 * sector; it is rebuilt for each start point in loopOnNewPointsNotAtDestination.
	 */
	public ArrayList distFromStarts;

	/**
	 * Reads every routing option once; later changes to the preferences reach this instance only
	 * through the few values the methods read again from prefs.
	 */
	public OtherIsochrone(MapView mapView, ShorelineShapefile s) {
		shorelineShapefile = s;
	    prefs =  PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
	    greatCircleRouting = prefs.getBoolean("great_circle_routing",	false);
	    useWaves = prefs.getBoolean("use_waves", false);
	    useCurrent = prefs.getBoolean("use_current", false);
	    atlasCurrent = prefs.getBoolean("atlas_current", false);
        gribCurrent = prefs.getBoolean("grib_current", false);
        constantCurrent = prefs.getBoolean("constant_current", false);
        // Preferences hold numbers as strings, so each one is parsed here; parse failures
        // propagate except for the two mixed-routing values below, which fall back to 3 and 6.
        currentSpeedMultiplier = Integer.parseInt(prefs.getString("current_speed_multiplier", "100"));
        // The current atlas overlay is taken from the map by a fixed index, so the map must
        // already carry that overlay when the constructor runs.
        currentsOverlay = (CurrentsOverlay) mapView.getOverlays().get(SailGribApp.getStaticOverlayCurrentatlas());
	    tackInsideIsochrone = prefs.getBoolean("tack_inside_isochrone", true);
	    isVr = prefs.getBoolean("is_vr", false);
		vrFoils = prefs.getBoolean("vr_foils", false);
	    tackPenalty = prefs.getBoolean("tack_penalty", false);
	    tackPenaltyMinutes = prefs.getInt("tack_penalty_seconds", 75)/60.0;
	    tackPenaltyPct = prefs.getInt("tack_penalty_pct", 50)/100.0;
	    sailChangePenalty = prefs.getBoolean("sail_change_penalty", false);
	    sailChangePenaltyMinutes = prefs.getInt("sail_change_penalty_seconds", 75)/60.0;
	    sailChangePenaltyPct = prefs.getInt("sail_change_penalty_pct", 50)/100.0;


		// Rounding the wind angle applies only in VR mode; outside it the flag is forced off
		// whatever the stored preference says.
		if(!isVr) {
			isRoundWindAngle = false;
		}
		else {
			isRoundWindAngle = prefs.getBoolean("is_round_wind_angle", true);
		}

	    slowZoneEnabled = prefs.getBoolean("slowzone", false);
	    constantWind = prefs.getBoolean("constant_wind", false);

	    windLimits = prefs.getBoolean("wind_limits", false);
			this.minWindAngleLimitUp = Double.parseDouble(prefs.getString("min_wind_angle_limit_up", "0"));
			this.maxWindAngleLimitDown = Double.parseDouble(prefs.getString("max_wind_angle_limit_down", "180"));
			this.minWindLimitUp = Double.parseDouble(prefs.getString("min_wind_limit_up", "0"));
			this.minWindLimitDown = Double.parseDouble(prefs.getString("min_wind_limit_down", "0"));
			this.maxWindLimitUp = Double.parseDouble(prefs.getString("max_wind_limit_up", "60"));
			this.maxWindLimitDown = Double.parseDouble(prefs.getString("max_wind_limit_down", "60"));

	    gribWindSpeedMultiplier = Double.parseDouble(prefs.getString("grib_wind_speed_multiplier", "100"));


			this.mixedRouting = prefs.getBoolean("mixed_routing", false);
			// An invalid speed limit is logged and replaced by the default 3.0 rather than
			// aborting construction.
			try {
				this.mixedRoutingSpeedLimit = Double.parseDouble(prefs.getString("mixed_routing_speed_limit", "3"));
			}
			catch(NumberFormatException e) {
				Log.e(logTag, ""+e.getMessage());
				this.mixedRoutingSpeedLimit = 3.0;
			}
			try {
				this.mixedRoutingMotoringSpeed = Double.parseDouble(prefs.getString("mixed_routing_motoring_speed", "6"));
			}
			catch(NumberFormatException e) {
				Log.e(logTag, ""+e.getMessage());
				this.mixedRoutingMotoringSpeed = 6.0;
			}

	    lowWindEfficiency = Double.parseDouble(prefs.getString("low_wind_efficiency", "100"));
			this.highWindEfficiency = Double.parseDouble(prefs.getString("high_wind_efficiency", "100"));
			this.nightEfficiencyLoss = Double.parseDouble(prefs.getString("night_efficiency_loss", "0"));
		this.landAvoidance = prefs.getBoolean("land_avoidance", true);
			this.crossedSeaEfficiency = Double.parseDouble(prefs.getString("crossed_sea_efficiency", "85"));



	}

	/**
	 * Pairs a bearing sector key with the largest distance from start recorded for it, so the
	 * sweep keeps a single farthest candidate per sector.
	 */
	public class DistFromStart {
		public int bs;
		public double distance;

		public DistFromStart() {
		}

		public DistFromStart(int bs, double distance) {
			this.bs = bs;
			this.distance = distance;
		}

		public int getBs() {
			return bs;
		}

		public double getDistance() {
			return distance;
		}

		public void setBs(int bs) {
			this.bs = bs;
		}

		public void setDistance(double distance) {
			this.distance = distance;
		}
	}


	/**
	 * Checks from each point of the previous isochrone whether the destination can be reached within the time increment.
	 * Returns {reached flag, best arrival time, best duration, remaining distance in meters}.
	 */
	public long[] checkIfDestinationCanBeReached(RoutingRun routingRun, int i, int[] bearingSectors,
												  long loopTimeMilli, int incrTime, Long lastIncrTimeMilli, RoutingGrib routingGrib,
												  long prevGribTime, long nextGribTime,
												  GribRecord prevRecUGRD, GribRecord prevRecVGRD, GribRecord nextRecUGRD, GribRecord nextRecVGRD,
												  long prevGribTime_2, long nextGribTime_2,
												  GribRecord prevRecUGRD_2, GribRecord prevRecVGRD_2, GribRecord nextRecUGRD_2, GribRecord nextRecVGRD_2,
												  long previousCurrentGribTime, long nextCurrentGribTime,
												  GribRecord prevRecUOGRD, GribRecord prevRecVOGRD, GribRecord nextRecUOGRD, GribRecord nextRecVOGRD,
												  long prevWavesGribTime, long nextWavesGribTime,
												  GribRecord prevRecHTSGW, GribRecord nextRecHTSGW,
												  GribRecord prevRecWVDIR, GribRecord nextRecWVDIR, GribRecord prevRecSWDIR, GribRecord nextRecSWDIR,
												  GribRecord prevRecWVPER, GribRecord nextRecWVPER,
												  double endLat, double endLng, Boat boat, boolean slowZoneEnabled, ArrayList<SlowZone> slowZones, boolean finished) {

		// Snapshot of landAvoidance passed as the start-point flag to the shoreline check.
		boolean landAvoidanceAtStart = landAvoidance;
		// Slots stay 0 until filled at the end; slot 0 becomes 1 only when finished is true.
		long[] result = {0L, 0L, 0L, 0L};
		int sectorsCount = bearingSectors.length;
		// Holder object reused by boat.getSpeedThroughWater for every sector, so it is replaced
		// rather than recreated on each pass.
		Boat.BestPoint bestPoint = boat.new BestPoint();
		this.slowZones = slowZones;

// The slow period is computed only when the hashed partner_authentication preference matches a
// fixed digest, VR mode is off, and bp_slow_the_boat is set; otherwise the slow-period fields keep
// their previous values.
if(MD5.MD5_Hash(prefs.getString("partner_authentication", "")).equals("8a8f68da190628ede5ea61e1d4798f14") && !isVr && prefs.getBoolean("bp_slow_the_boat", false)) {
			// Slow the boat partner option is active

			Date startDateTimeSlowPeriod = RoutingTools.initializeStartTime(prefs.getString("bp_slow_the_boat_start_date_time1_utc", ""));

			slowPeriodStartMilli = startDateTimeSlowPeriod.getTime();
			slowPeriodDurationHours = Integer.parseInt(prefs.getString("bp_slow_the_boat_duration_hours1", "24"));
			// End of the slow window is its start plus the configured hours converted to
			// milliseconds.
			slowPeriodEndMilli = startDateTimeSlowPeriod.getTime() + slowPeriodDurationHours * 60 * 60 * 1000;
			// End of the step being tested: the loop time plus incrTime minutes.
			long isochroneEndMilli = incrTime * 60000L + loopTimeMilli;

			// Five cases give the share of the step that lies inside the slow window; here the
			// whole step is inside, so the share is 1.
			if(slowPeriodStartMilli <= loopTimeMilli && slowPeriodEndMilli >= isochroneEndMilli) {
				slowPeriodActive = true;
				slowPeriodPercent = 1.0;
				Log.d(logTag, "bp_partner - Isochrone " + (i - 1) + " fully inside slow period");
			}
			else if(slowPeriodStartMilli <= loopTimeMilli && slowPeriodEndMilli > loopTimeMilli && slowPeriodEndMilli < isochroneEndMilli && incrTime > 0) {
				slowPeriodActive = true;
				// The window ends inside the step: with incrTime 60 and the end 15 minutes after
				// loopTimeMilli, the share is 900000/3600000 = 0.25.
				slowPeriodPercent = (slowPeriodEndMilli - loopTimeMilli) / (incrTime * 60000.0);
				Log.d(logTag, "bp_partner - Slow period ended inside isochrone " + (i - 1));
			}
			else if(slowPeriodStartMilli > loopTimeMilli && slowPeriodStartMilli < isochroneEndMilli && slowPeriodEndMilli >= isochroneEndMilli && incrTime > 0) {
				slowPeriodActive = true;
				double incrTimeMilli = incrTime * 60000.0;
				// The window starts inside the step: if it starts 20 minutes before the step ends,
				// the share is 20/60, about 0.33.
				slowPeriodPercent = (loopTimeMilli + incrTimeMilli - slowPeriodStartMilli) / incrTimeMilli;
				Log.d(logTag, "bp_partner - Slow period started inside isochrone " + (i - 1));
			}
			else if(slowPeriodStartMilli > loopTimeMilli && slowPeriodEndMilli < isochroneEndMilli && incrTime > 0) {
				slowPeriodActive = true;
				// The window lies entirely inside the step, so the share is its length divided by
				// the step length.
				slowPeriodPercent = (slowPeriodEndMilli - slowPeriodStartMilli) / (incrTime * 60000.0);
				Log.d(logTag, "bp_partner - Slow period started inside isochrone and ended inside isochrone " + (i - 1));
			}
			else {
				// No overlap with the step: the speed limit is not applied in this step.
				slowPeriodActive = false;
				slowPeriodPercent = 0.0;
				Log.d(logTag, "bp_partner - slow period outside isochrone " + (i - 1));
			}

			// Speed cap in knots applied during the window; the default "0" would stop the boat
			// for the share of the step inside it.
			slowPeriodSpeedLimit = Double.parseDouble(prefs.getString("bp_slow_the_boat_speed_limit1", "0"));

			Log.d(logTag, "bp_partner checIfDestinationCanBeReached line 264 slowPeriod1Percent=" + slowPeriodPercent);
			Log.d(logTag, "bp_partner checIfDestinationCanBeReached line 265 slowPeriod1STWLimit=" + slowPeriodSpeedLimit);
		}

		// Starts at the previous step length, so it is returned unchanged when no sector reaches
		// the end.
		Long bestDurationMilli = lastIncrTimeMilli;
		double lastNightLat = 0.0;
		double lastNightLng = 0.0;
		long remainingDistanceMeters = 0L;
		// Sentinel meaning no arrival yet; any accepted arrival time compares below it and
		// replaces it.
		long bestTimeMilli = 10000000000000L;
		// Night and sea state are carried across sectors; the night flag is only recomputed after
		// a move of more than 100 nm from the last lookup position.
		boolean xsea = false;
		boolean atNight = false;
		boolean lastNight = false;

			// j is 1-based, so sectorIndex = j - 1 indexes bearingSectors; each sector gives one
			// point of the previous isochrone.
			for (int j = 1; j <= sectorsCount; j++) {
				// Penalty flags are per sector, so they are cleared before any speed for this
				// point is computed.
				tackPenaltyApplied = 0;
				tackPenaltyAppliedVmg = 0;
				sailChangePenaltyApplied = 0;
				int prevIsochroneIndex = i - 1;
				int sectorIndex = j - 1;

				// Returns latitude and longitude of the point stored for this sector in the
				// previous isochrone.
				double[] startPoint = routingRun.getPoint(prevIsochroneIndex, bearingSectors[sectorIndex]);
				double lat = startPoint[0];
				double lon = startPoint[1];

				// bring longitude back into [-180, 180]
				if (lon < -180.0) {
					lon += 360.0;
				}
				else if (lon > 180.0) {
					lon -= 360.0;
				}

				double[] calcWindInRoutePoint;
				// WIND
				if (!constantWind) {
					int bestWindGribFile;
					// grib wind
					if (prevRecUGRD_2 != null) {
						bestWindGribFile = routingGrib.getBestWindGribFile(prevGribTime, nextGribTime, prevRecUGRD, prevGribTime_2, nextGribTime_2, prevRecUGRD_2, lat, lon, loopTimeMilli);
					}
					else {
						bestWindGribFile = 1;
					}

					if (bestWindGribFile == 2) {
						// the point is closest to 2nd grib wind file => use it
						calcWindInRoutePoint = Wind.getWind(lat, lon, loopTimeMilli, prevGribTime_2, nextGribTime_2, prevRecUGRD_2, prevRecVGRD_2, nextRecUGRD_2, nextRecVGRD_2, gribWindSpeedMultiplier, isVr);
					}
					else {
						calcWindInRoutePoint = Wind.getWind(lat, lon, loopTimeMilli, prevGribTime, nextGribTime, prevRecUGRD, prevRecVGRD, nextRecUGRD, nextRecVGRD, gribWindSpeedMultiplier, isVr);
					}
				}
				else {
					// constant wind
					calcWindInRoutePoint = 	Wind.getConstantWind();

				}

				// The wind array carries speed in slot 2 and direction in slot 3.
				mTWD = calcWindInRoutePoint[3];
				mTWS = calcWindInRoutePoint[2];
				if (mTWS > 1000.0) {
					Log.v(logTag, "------------------------\ni : " + i + " j : " + j + "\nmTWS : "
							+ String.format("%1$,.2f", Double.valueOf(mTWS)) + " mTWD : "
							+ String.format("%1$,.2f", Double.valueOf(mTWD)));
				}

				// Tack and sail stored with the start point; a change from them triggers the tack
				// or sail-change penalty below.
				int tack = routingRun.getTack(prevIsochroneIndex, bearingSectors[sectorIndex]);
				String sailName = routingRun.getSailName(prevIsochroneIndex, bearingSectors[sectorIndex]);

				// default current values (no current)
				double[] calcCurrent = new double[]{0.0, 0.0, 0.0, 0.0};

				// tolerance on the distance to the destination, wider with current and penalties
				distanceTolerance = 0.001;
				// Current makes the predicted arrival less exact, so the acceptance distance grows
				// from 0.001 to 0.1 nm, and to 0.2 nm when penalties also change speed.
				if (useCurrent) {
					distanceTolerance = 0.1;
				}
				if (useCurrent && (tackPenalty || sailChangePenalty)) {
					distanceTolerance = 0.2;
				}

				if (useCurrent) {
					if (atlasCurrent) {
						calcCurrent = currentsOverlay.getCurrentFull(lat, lon, loopTimeMilli);
					}
					else if (gribCurrent) {
						// GRIB current is used only when both bracketing record times are
						// positive; otherwise calcCurrent stays zero and the point has no current.
						if (previousCurrentGribTime > 0 && nextCurrentGribTime > 0) {
							// get current from grib file
							String baseDirPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + prefs.getString("my_grib_directory", "Download");
							String path = baseDirPath + "/" + prefs.getString("grib_current_file", "");

							calcCurrent = Current.getCurrent(path, lat, lon, loopTimeMilli, previousCurrentGribTime, nextCurrentGribTime, prevRecUOGRD, prevRecVOGRD, nextRecUOGRD, nextRecVOGRD);
						}
					}
					else if (constantCurrent) {
						double currentDir = Double.parseDouble(prefs.getString("constant_current_direction", "0"));
						double currentSpeed = Double.parseDouble(prefs.getString("constant_current_speed", "2.0"));

						calcCurrent = Current.getConstantCurrent(currentSpeed, currentDir);
					}

				}

				// The multiplier is applied after the current is looked up whatever its source, so
				// a 50 percent setting halves atlas, GRIB and constant currents alike.
				if (useCurrent) {
					calcCurrent = Current.getSpeedMultiplied(calcCurrent, currentSpeedMultiplier);

				}

				double currentSpeed = calcCurrent[2];
				double currentDirection = calcCurrent[3];

				if (useWaves) {
					// Test if we have wave grib
					if (prevWavesGribTime > 0 && nextWavesGribTime > 0) {

						// The cross-sea flag is set only when wave records exist; when they do
						// not, xsea keeps the value it had for the previous sector.
						if (prevRecWVPER != null) {
							xsea = new SeaStatePoint(lat, lon, loopTimeMilli, prevWavesGribTime, nextWavesGribTime, prevRecHTSGW, nextRecHTSGW,
									prevRecWVDIR, nextRecWVDIR, prevRecSWDIR, nextRecSWDIR, prevRecWVPER, nextRecWVPER).isXsea();
						}

					}
				}

				// Wind combined with current by Wind.calcSWS/calcSWD; every polar lookup below
				// uses these values rather than the raw wind.
				double mSWS = Wind.calcSWS(calcWindInRoutePoint, calcCurrent);
				double mSWD = Wind.calcSWD(calcWindInRoutePoint, calcCurrent);

				// calculate direction and distance to the destination
				double loxoDistToEndPoint = GeoMath.distance(lat, lon, endLat, endLng);
				double loxoBearingToEndPoint = GeoMath.bearing(lat, lon, endLat, endLng);

				double awa = Wind.calcWindAngle(loxoBearingToEndPoint, mSWD);

				// Polar lookup for the course straight at the end point; this speed and sail are
				// the first estimate before aiming up-current.
				Boat.BestPoint calculatedBestPoint = boat.getSpeedThroughWater(mSWS, awa, isVr, vrFoils, bestPoint);

				double currentPointBs = calculatedBestPoint.getBoatSpeed();
				Sail currentPointSail = calculatedBestPoint.getBestSail();

				Point mVMG = currentPointSail.getVelocityMadeGood(mSWS, awa, isRoundWindAngle);

				//retrieve boat speed from vmg angle
				double vmgVBoat = mVMG.getBoatSpeed();

				// extract vmg angle
				double vmgAngle = mVMG.getTrueWindAngle();

				// inside the VMG angle: tack inside the isochrone at VMG speed or stop
				if ((!mixedRouting || currentPointBs != mixedRoutingMotoringSpeed) && (awa < vmgAngle && awa < 90.0 || awa > vmgAngle && awa > 90.0)) {
					if (tackInsideIsochrone) {
						currentPointBs = vmgVBoat / Math.abs(Math.cos(GeoMath.toRadians(awa)));
						if (tackPenalty) {
							// The tack penalty lowers both the projected speed and the VMG speed
							// with the blend formula, and the VMG flag is set.
							currentPointBs = (1.0 - tackPenaltyMinutes / incrTime) * currentPointBs + currentPointBs * tackPenaltyPct * tackPenaltyMinutes / incrTime;
							vmgVBoat = (1.0 - tackPenaltyMinutes / incrTime) * vmgVBoat + vmgVBoat * tackPenaltyPct * tackPenaltyMinutes / incrTime;
							tackPenaltyAppliedVmg = 1;
						}
					}
					else {
						// Without tacking inside the step the boat makes no progress on this
						// course.
						currentPointBs = 0.0;
						vmgVBoat = 0.0;
					}
				}

				// SOG & CTW THROUGH CURRENT TRIANGLE
				double[] sog_cogToEndPoint = GeoMath.calc_sog_ctw(loxoBearingToEndPoint, currentPointBs, currentDirection, currentSpeed);
				double sog = sog_cogToEndPoint[0];
				// A tack is counted when the course from the current triangle puts the boat on a
				// different tack from the stored one; the sail-change penalty is skipped when the
				// tack penalty already applied.
				if (tackPenalty && Wind.calcTack(sog_cogToEndPoint[1], mTWD) != tack) {
					sog = sog * tackPenaltyPct * tackPenaltyMinutes / incrTime + (1.0 - tackPenaltyMinutes / incrTime) * sog;
					tackPenaltyApplied = 1;
				}
				if (sailChangePenalty && tackPenaltyApplied == 0 && !sailName.equalsIgnoreCase(currentPointSail.getName())) {
					sog = sog * sailChangePenaltyPct * sailChangePenaltyMinutes / incrTime + (1.0 - sailChangePenaltyMinutes / incrTime) * sog;
					sailChangePenaltyApplied = 1;
				}

				// Minutes to the end at this speed over ground; a zero speed gives infinity, which
				// sends the aim-point choice below to its else branch.
				double minutesToEnd = loxoDistToEndPoint / sog * 60.0;
				int currentSign = currentSpeed > 0.0 ? 1 : currentSpeed == 0.0 ? 0 : -1;

				// aim upstream of the destination to compensate the current drift
				double aimLat;
				double aimLng;
				// With a positive current the aim point is moved up-current from the end by the
				// drift expected before arrival: 2 kn of current and 30 minutes to go give 1 nm.
				// The drift time is capped at the step length.
				if (currentSign > 0 && minutesToEnd < incrTime) {
					double[] aimPoint = GeoMath.destination(endLat, endLng, GeoMath.addDegrees(currentDirection, 180.0), minutesToEnd * currentSpeed / 60.0);
					aimLat = aimPoint[0];
					aimLng = aimPoint[1];
				}
				else {
					// For a zero or negative current this point is still computed, but aimBearing
					// below falls back to the direct bearing and ignores it.
					double[] aimPoint = GeoMath.destination(endLat, endLng, GeoMath.addDegrees(currentDirection, 180.0), incrTime * currentSpeed / 60.0);
					aimLat = aimPoint[0];
					aimLng = aimPoint[1];
				}

				double aimBearing;
				if (currentSign > 0) {
					// The distance result is discarded; only the bearing to the aim point is used.
					GeoMath.distance(lat, lon, aimLat, aimLng);
					aimBearing = GeoMath.bearing(lat, lon, aimLat, aimLng);
				}
				else {
					aimBearing = loxoBearingToEndPoint;
				}

				double aimWindAngle = Wind.calcWindAngle(aimBearing, mSWD);
				// Polar lookup repeated for the aim bearing, reusing calculatedBestPoint as the
				// holder; bestPoint then carries this result into later sectors.
				bestPoint = boat.getSpeedThroughWater(mSWS, aimWindAngle, isVr, vrFoils, calculatedBestPoint);
				double aimBoatSpeed = bestPoint.getBoatSpeed();
				Sail aimSail = bestPoint.getBestSail();
				// The tack test still uses the course from the first current triangle, not the aim
				// bearing.
				if (tackPenalty && Wind.calcTack(sog_cogToEndPoint[1], mTWD) != tack) {
					aimBoatSpeed = aimBoatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime + (1.0 - tackPenaltyMinutes / incrTime) * aimBoatSpeed;
					tackPenaltyApplied = 1;
				}
				if (sailChangePenalty && tackPenaltyApplied == 0 && !sailName.equalsIgnoreCase(aimSail.getName())) {
					aimBoatSpeed = (1.0 - sailChangePenaltyMinutes / incrTime) * aimBoatSpeed + aimBoatSpeed * sailChangePenaltyPct * sailChangePenaltyMinutes / incrTime;
					sailChangePenaltyApplied = 1;
				}
				// The VMG angle from the direct-bearing lookup is reused to decide whether the aim
				// course must tack.
				if ((!mixedRouting || aimBoatSpeed != mixedRoutingMotoringSpeed) && (aimWindAngle < vmgAngle && aimWindAngle < 90.0 || aimWindAngle > vmgAngle && aimWindAngle > 90.0)) {
					if (tackInsideIsochrone) {
						aimBoatSpeed = vmgVBoat / Math.abs(Math.cos(GeoMath.toRadians(aimWindAngle)));
						if (tackPenalty) {
							aimBoatSpeed = aimBoatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime + (1.0 - tackPenaltyMinutes / incrTime) * aimBoatSpeed;
							tackPenaltyAppliedVmg = 1;
						}
					}
					else {
						aimBoatSpeed = 0.0;
					}
				}

				double aimSog;
				double aimCtw;
				// With current, the speed over ground and course through water toward the end
				// bearing come from the triangle; without it the boat simply sails the direct
				// bearing at boat speed.
				if (currentSign > 0) {
					double[] aimSogCtw = GeoMath.calc_sog_ctw(loxoBearingToEndPoint, aimBoatSpeed, currentDirection, currentSpeed);
					aimSog = aimSogCtw[0];
					aimCtw = aimSogCtw[1];
				}
				else {
					aimSog = aimBoatSpeed;
					aimCtw = loxoBearingToEndPoint;
				}

				// Points that cannot move toward the end are skipped entirely and never produce an
				// arrival.
				if (aimSog > 0.0) {
					if (currentSign > 0) {
						// iterate until the boat speed converges with the course through water
						double speedChange = 1.0;
						double iteratedBoatSpeed;
						// Fixed-point iteration: the boat speed changes the course through water,
						// which changes the wind angle and thus the speed. It stops after 30
						// passes or once the relative change drops below 1 percent, e.g. 6.00 to
						// 6.05 kn gives 0.05/6.05, about 0.008; 1e-08 keeps the ratio finite when
						// the new speed is 0.
						for (int iteration = 0; aimBoatSpeed > 0.0 && speedChange >= 0.01 && iteration < 30; iteration++, aimBoatSpeed = iteratedBoatSpeed) {
							aimWindAngle = Wind.calcWindAngle(aimCtw, mSWD);
							iteratedBoatSpeed = boat.getSpeedThroughWater(mSWS, aimWindAngle, isVr, vrFoils, bestPoint).getBoatSpeed();
							Point iteratedVMG = aimSail.getVelocityMadeGood(mSWS, aimWindAngle, isRoundWindAngle);
							double iteratedVmgBoatSpeed = iteratedVMG.getBoatSpeed();
							double iteratedVmgAngle = iteratedVMG.getTrueWindAngle();
							if (tackPenalty && Wind.calcTack(sog_cogToEndPoint[1], mTWD) != tack) {
								iteratedBoatSpeed = (1.0 - tackPenaltyMinutes / incrTime) * iteratedBoatSpeed + iteratedBoatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime;
								tackPenaltyApplied = 1;
							}
							if (sailChangePenalty && tackPenaltyApplied == 0 && !sailName.equalsIgnoreCase(aimSail.getName())) {
								iteratedBoatSpeed = iteratedBoatSpeed * (1.0 - sailChangePenaltyMinutes / incrTime) + sailChangePenaltyPct * iteratedBoatSpeed * sailChangePenaltyMinutes / incrTime;
								sailChangePenaltyApplied = 1;
							}
							if ((!mixedRouting || iteratedBoatSpeed != mixedRoutingMotoringSpeed) && (aimWindAngle < iteratedVmgAngle && aimWindAngle < 90.0 || aimWindAngle > iteratedVmgAngle && aimWindAngle > 90.0)) {
								if (tackInsideIsochrone) {
									iteratedBoatSpeed = iteratedVmgBoatSpeed / Math.abs(Math.cos(GeoMath.toRadians(aimWindAngle)));
									if (tackPenalty) {
										iteratedBoatSpeed = iteratedBoatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime + (1.0 - tackPenaltyMinutes / incrTime) * iteratedBoatSpeed;
										tackPenaltyAppliedVmg = 1;
									}
								}
								else {
									iteratedBoatSpeed = 0.0;
								}
							}
							speedChange = Math.abs((iteratedBoatSpeed - aimBoatSpeed) / (1e-08 + iteratedBoatSpeed));
							double[] iteratedSogCtw = GeoMath.calc_sog_ctw(loxoBearingToEndPoint, iteratedBoatSpeed, currentDirection, currentSpeed);
							aimCtw = iteratedSogCtw[1];
						}
					}

					// VMG is taken again at the final wind angle so the slow-period cap and the
					// efficiency adjustments work on matching values.
					Point aimVMG = aimSail.getVelocityMadeGood(mSWS, aimWindAngle, isRoundWindAngle);
					double aimVmgBoatSpeed = aimVMG.getBoatSpeed();
					double aimVmgAngle = aimVMG.getTrueWindAngle();

					boolean savedNight;
					// When night loss is off, atNight is swapped with lastNight for this point and
					// restored after it; otherwise it is refreshed only after the point moves more
					// than 100 nm from the last lookup.
					if (nightEfficiencyLoss == 0.0) {
						savedNight = atNight;
						atNight = lastNight;
					}
					else {
						if (GeoMath.distance(lat, lon, lastNightLat, lastNightLng) > 100.0) {
							atNight = RoutingTools.isAtNight(new Date(loopTimeMilli), lat, lon);
							lastNightLng = lon;
							lastNightLat = lat;
						}
						savedNight = atNight;
					}

					// Slow zones give a percentage for this position, which calcAdjBoatSpeed
					// applies.
					if(slowZoneEnabled) {
						slowZoneEfficiency = SlowZoneCheck.getSlowZoneEfficiency(lat, lon, slowZones);
						if (debugSlowZone) {
							Log.d(logTag, "Coords: " + lat + " / " + lon + " | slow zone efficiency: " + slowZoneEfficiency);
						}
					}

					if (slowPeriodActive) {
						// Blends a capped speed by the share of the step in the slow window: limit
						// 4 kn, speed 7 kn and share 0.25 give 4*0.25 + 7*0.75 = 6.25 kn. The VMG
						// cap is the limit projected at the VMG angle.
						double limitedBoatSpeed = Math.min(aimBoatSpeed, slowPeriodSpeedLimit);
						double limitedVmgBoatSpeed = Math.min(aimVmgBoatSpeed, slowPeriodSpeedLimit * Math.abs(Math.cos(GeoMath.toRadians(aimVmgAngle))));
						aimBoatSpeed = limitedBoatSpeed * slowPeriodPercent + aimBoatSpeed * (1.0 - slowPeriodPercent);
						aimVmgBoatSpeed = limitedVmgBoatSpeed * slowPeriodPercent + aimVmgBoatSpeed * (1.0 - slowPeriodPercent);
					}

					// Applies wind-strength, night, mixed-routing, wind-limit, slow-zone and
					// cross-sea efficiencies; slot 0 is the adjusted boat speed and slot 1 the
					// adjusted VMG speed.
					double[] adjSpeeds = RoutingTools.calcAdjBoatSpeed(aimBoatSpeed, aimVmgBoatSpeed, aimVmgAngle, mSWS, lowWindEfficiency, highWindEfficiency, atNight, nightEfficiencyLoss,
							mixedRouting, mixedRoutingSpeedLimit, mixedRoutingMotoringSpeed, windLimits, minWindLimitUp, minWindLimitDown, maxWindLimitUp, maxWindLimitDown, aimWindAngle, slowZoneEnabled, slowZoneEfficiency, xsea, crossedSeaEfficiency);
					double adjBoatSpeed = adjSpeeds[0];
					double adjVmgBoatSpeed = adjSpeeds[1];
					// Adjustments can lower VMG speed, so the inside-VMG-angle projection is
					// redone on the adjusted values.
					if ((!mixedRouting || adjBoatSpeed != mixedRoutingMotoringSpeed) && (aimWindAngle < aimVmgAngle && aimWindAngle < 90.0 || aimWindAngle > aimVmgAngle && aimWindAngle > 90.0)) {
						if (tackInsideIsochrone) {
							adjBoatSpeed = adjVmgBoatSpeed / Math.abs(Math.cos(GeoMath.toRadians(aimWindAngle)));
							if (tackPenalty) {
								adjBoatSpeed = adjBoatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime + (1.0 - tackPenaltyMinutes / incrTime) * adjBoatSpeed;
								tackPenaltyAppliedVmg = 1;
							}
						}
						else {
							adjBoatSpeed = 0.0;
						}
					}

					double increment = incrTime;
					// The boat moves along the course through water for the whole step, then the
					// drift of a positive current is added to find the point actually reached.
					double[] arrivalPoint = GeoMath.destination(lat, lon, aimCtw, adjBoatSpeed * increment / 60.0);
					double arrivalLat = arrivalPoint[0];
					double arrivalLng = arrivalPoint[1];
					// Over-ground speed and direction as the vector sum of boat and current, used
					// to check where the boat would really be at arrival time.
					double addSpeeds = GeoMath.addSpeeds(adjBoatSpeed, aimCtw, currentSpeed, currentDirection);
					double addDirections = GeoMath.addDirections(adjBoatSpeed, aimCtw, currentSpeed, currentDirection);
					if (currentSign > 0) {
						double[] driftedPoint = GeoMath.destination(arrivalLat, arrivalLng, currentDirection, currentSpeed * increment / 60.0);
						arrivalLat = driftedPoint[0];
						arrivalLng = driftedPoint[1];
					}
					double travelledDistance = GeoMath.distance(lat, lon, arrivalLat, arrivalLng);
					// The bearing result is discarded.
					GeoMath.bearing(lat, lon, arrivalLat, arrivalLng);

					// Only points that would cover at least the distance to the end within the
					// step are tested further.
					if (travelledDistance >= loxoDistToEndPoint) {
						boolean checkLand = landAvoidance;
						// With land avoidance on, a leg crossing land (second slot not 0) is
						// rejected.
						int intersecting = checkLand ? ShorelineShapefile.checkAtSeaAndIntersecting(lat, lon, endLat, endLng, checkLand, landAvoidanceAtStart)[1] : 0;
						Long arrivalTimeMilli = 10000000000000L;
						if (intersecting == 0) {
							// Arrival duration is the step scaled by the share of the travelled
							// distance needed: 3 nm to go with 6 nm travelled in 60 minutes gives
							// 30 minutes.
							long durationMilli = (long) (loxoDistToEndPoint / travelledDistance * increment * 60000.0);
							// Projects the over-ground vector for that duration (knots times
							// milliseconds over 3.6e6 gives nm) and accepts the arrival only if it
							// lands within distanceTolerance of the end.
							double[] reachedPoint = GeoMath.destination(lat, lon, addDirections, addSpeeds * durationMilli / 3.6E06);
							double missedDistance = GeoMath.distance(reachedPoint[0], reachedPoint[1], endLat, endLng);
							if (missedDistance <= distanceTolerance) {
								arrivalTimeMilli = loopTimeMilli + durationMilli;
								finished = true;
							}
							// Keeps the earliest arrival over all sectors; a rejected arrival
							// keeps the sentinel, which never beats the best time, so its missed
							// distance is not recorded.
							if (arrivalTimeMilli < bestTimeMilli) {
								bestTimeMilli = arrivalTimeMilli;
								bestDurationMilli = bestTimeMilli - loopTimeMilli;
								remainingDistanceMeters = (long) (missedDistance * 1852.0);
							}
						}
					}
					// Restores the night state so the swap done for this point does not leak into
					// the next sector.
					lastNight = atNight;
					atNight = savedNight;
				}
			}

		// finished may already be true on entry, in which case the reached flag is set even when
		// no sector arrives in this call.
		if (finished) {
			result[0] = 1L;
		}
		result[1] = bestTimeMilli;
		result[2] = bestDurationMilli;
		result[3] = remainingDistanceMeters;
		return result;
	}

	/**
	 * Returns true and records the distance when this sector has no entry yet or the distance
	 * beats the stored maximum; returns false otherwise. Example: entries {45: 3.0}; (45, 2.5)
	 * gives false, (45, 3.2) stores 3.2 and gives true, (50, 1.0) adds a new entry. distFromStarts
	 * must be set first.
	 */
	public boolean isMaxDistanceByBs(int bs, double distance) {
		int size = distFromStarts.size();
		// Empty list: the first candidate always becomes the sector maximum.
		if (size == 0) {
			distFromStarts.add(new DistFromStart(bs, distance));
			return true;
		}
		boolean found = false;
		for (int index = 0; index < size; index++) {
			if (((DistFromStart) distFromStarts.get(index)).getBs() == bs) {
				found = true;
			}
		}
		// At most one entry exists per sector, because a new one is added only when no matching
		// entry was found.
		if (found) {
			for (int index = 0; index < size; index++) {
				if (((DistFromStart) distFromStarts.get(index)).getBs() == bs && distance > ((DistFromStart) distFromStarts.get(index)).getDistance()) {
					((DistFromStart) distFromStarts.get(index)).setDistance(distance);
					return true;
				}
			}
			return false;
		}
		distFromStarts.add(new DistFromStart(bs, distance));
		return true;
	}

	/**
	 * Builds isochrone i from the points of isochrone i-1. Each sector either adds one arrival
	 * point, when isArrived is set, or a swept fan of candidate courses. The method then marks the
	 * points flagged best for their sector as selected, appends the isochrone to the run and adds
	 * its point count to the run total.
	 */
	public RoutingRun loopOnBearingSectors(OtherIsochroneParameters parameters) {
		RoutingRun routingRun = parameters.getRoutingRun();
		int pLeg = parameters.getpLeg();
		Route route = parameters.getRoute();
		double rem_distance_to_route_end = parameters.getRem_distance_to_route_end();
		int i = parameters.getI();
		int[] bearingSectors = parameters.getBearingSectors();
		long loopTimeMilli = parameters.getLoopTimeMilli();
		int incrTime = parameters.getIncrTime();
		Long lastIncrTimeMilli = parameters.getLastIncrTimeMilli();
		// Unboxed once; a null lastIncrTimeMilli throws NullPointerException here.
		long lastIncrTimeMilliValue = lastIncrTimeMilli;
		RoutingGrib routingGrib = parameters.getRoutingGrib();
		long prevGribTime = parameters.getPrevGribTime();
		long nextGribTime = parameters.getNextGribTime();
		GribRecord prevRecUGRD = parameters.getPrevRecUGRD();
		GribRecord prevRecVGRD = parameters.getPrevRecVGRD();
		GribRecord nextRecUGRD = parameters.getNextRecUGRD();
		GribRecord nextRecVGRD = parameters.getNextRecVGRD();
		long prevGribTime_2 = parameters.getPrevGribTime_2();
		long nextGribTime_2 = parameters.getNextGribTime_2();
		GribRecord prevRecUGRD_2 = parameters.getPrevRecUGRD_2();
		GribRecord prevRecVGRD_2 = parameters.getPrevRecVGRD_2();
		GribRecord nextRecUGRD_2 = parameters.getNextRecUGRD_2();
		GribRecord nextRecVGRD_2 = parameters.getNextRecVGRD_2();
		long prevCurrentGribTime = parameters.getPrevCurrentGribTime();
		long nextCurrentGribTime = parameters.getNextCurrentGribTime();
		GribRecord prevRecUOGRD = parameters.getPrevRecUOGRD();
		GribRecord prevRecVOGRD = parameters.getPrevRecVOGRD();
		GribRecord nextRecUOGRD = parameters.getNextRecUOGRD();
		GribRecord nextRecVOGRD = parameters.getNextRecVOGRD();
		long prevWavesGribTime = parameters.getPrevWavesGribTime();
		long nextWavesGribTime = parameters.getNextWavesGribTime();
		GribRecord prevRecHTSGW = parameters.getPrevRecHTSGW();
		GribRecord nextRecHTSGW = parameters.getNextRecHTSGW();
		GribRecord prevRecWVDIR = parameters.getPrevRecWVDIR();
		GribRecord nextRecWVDIR = parameters.getNextRecWVDIR();
		GribRecord prevRecSWDIR = parameters.getPrevRecSWDIR();
		GribRecord nextRecSWDIR = parameters.getNextRecSWDIR();
		GribRecord prevRecWVPER = parameters.getPrevRecWVPER();
		GribRecord nextRecWVPER = parameters.getNextRecWVPER();
		double startLat = parameters.getStartLat();
		double startLng = parameters.getStartLng();
		double endLat = parameters.getEndLat();
		double endLng = parameters.getEndLng();
		double ortho_bear = parameters.getOrtho_bear();
		double ortho_dist = parameters.getOrtho_dist();
		double loxo_bear = parameters.getLoxo_bear();
		int bearingSweepAngle = parameters.getBearingSweepAngle();
		int sectorIncrement = parameters.getmSectorIncrement();
		boolean mixedBs = parameters.getbMixedBs();
		boolean overHalf = parameters.getbOverHalf();
		Boat boat = parameters.getBoat();
		int endAtSea = parameters.getEndAtSea();
		// These getter results are discarded; the fields they read are not used in this method.
		parameters.getmTWD();
		parameters.getmTWS();
		boolean isArrived = parameters.getisArrived();
		parameters.getmDist2End();
		double minCTW0 = parameters.getmMinCTW0();
		double maxCTW0 = parameters.getmMaxCTW0();
		int bs_multiplier = parameters.getBs_multiplier();
		boolean landAvoidanceAtStart = landAvoidance;
		Isochrone isochrone = new Isochrone(i, pLeg);
		// Continues the id sequence of the run so new point ids follow the ones already used.
		pathId = routingRun.getLastPathId();
		Boat.BestPoint bestPoint = boat.new BestPoint();
		double[] calcCurrent = {0.0, 0.0, 0.0, 0.0};
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		double[] sogCtw = {0.0, 0.0};
		int[] seaCheck = new int[2];
		// Read even when the slow option is off; it matters only if slowActive ends up true.
		double slowSpeedLimit = Double.parseDouble(defaultSharedPreferences.getString("bp_slow_the_boat_speed_limit1", "0"));
		double slowPercent;
		boolean slowActive;
		// Same slow-window calculation as in checkIfDestinationCanBeReached, but the results stay
		// in local variables and affect only the arrival branch; the swept courses use the fields
		// written by the check call.
		if (MD5.MD5_Hash(defaultSharedPreferences.getString("partner_authentication", ""))
				.equals("8a8f68da190628ede5ea61e1d4798f14") && !isVr
				&& defaultSharedPreferences.getBoolean("bp_slow_the_boat", false)) {
			// Slow the boat partner option is active
			Date startDateTimeSlowPeriod = RoutingTools.initializeStartTime(defaultSharedPreferences.getString("bp_slow_the_boat_start_date_time1_utc", ""));
			long slowStartMilli = startDateTimeSlowPeriod.getTime();
			slowPeriodDurationHours = Integer.parseInt(defaultSharedPreferences.getString("bp_slow_the_boat_duration_hours1", "24"));
			long slowEndMilli = startDateTimeSlowPeriod.getTime() + slowPeriodDurationHours * 3600000;
			long isochroneEndMilli = incrTime * 60000L + loopTimeMilli;
			if (slowStartMilli <= loopTimeMilli && slowEndMilli >= isochroneEndMilli) {
				Log.d(logTag, "bp_partner - Isochrone " + (i - 1) + " fully inside slow period");
				slowPercent = 1.0;
				slowActive = true;
			}
			else if (slowStartMilli < loopTimeMilli && slowEndMilli > loopTimeMilli && slowEndMilli < isochroneEndMilli && incrTime > 0) {
				slowPercent = (slowEndMilli - loopTimeMilli) / (incrTime * 60000.0);
				Log.d(logTag, "bp_partner - Slow period ended inside isochrone " + (i - 1));
				slowActive = true;
			}
			else if (slowStartMilli > loopTimeMilli && slowStartMilli < isochroneEndMilli && slowEndMilli > isochroneEndMilli && incrTime > 0) {
				double incrTimeMilli = incrTime * 60000.0;
				slowPercent = (loopTimeMilli + incrTimeMilli - slowStartMilli) / incrTimeMilli;
				Log.d(logTag, "bp_partner - Slow period started inside isochrone " + (i - 1));
				slowActive = true;
			}
			else if (slowStartMilli <= loopTimeMilli || slowEndMilli >= isochroneEndMilli || incrTime <= 0) {
				Log.d(logTag, "bp_partner - slow period outside isochrone " + (i - 1));
				slowPercent = 0.0;
				slowActive = false;
			}
			else {
				// Share for a window inside the step: a 15-minute window in a 60-minute step gives
				// 0.25.
				slowPercent = (slowEndMilli - slowStartMilli) / (incrTime * 60000.0);
				Log.d(logTag, "bp_partner - Slow period started inside isochrone and ended inside isochrone " + (i - 1));
				slowActive = true;
			}
			Log.d(logTag, "bp_partner - loopOnBearingSectors 1139 1142 slowPeriod1Percent=" + slowPercent);
			Log.d(logTag, "bp_partner loopOnBearingSectors line 1142 slowPeriod1Percent=" + slowPercent);
		}
		else {
			slowPercent = 0.0;
			slowActive = false;
		}

		int sectorsCount = bearingSectors.length;
		double lastNightLat = 0.0;
		double lastNightLng = 0.0;
		boolean lastNight = false;
		boolean atNight = false;
		boolean xsea = false;
		for (int j = 1; j <= sectorsCount; j++) {
			tackPenaltyApplied = 0;
			tackPenaltyAppliedVmg = 0;
			sailChangePenaltyApplied = 0;
			int prevIsochroneIndex = i - 1;
			int sectorIndex = j - 1;
			double[] startPoint = routingRun.getPoint(prevIsochroneIndex, bearingSectors[sectorIndex]);
			double lat = startPoint[0];
			double lon = startPoint[1];
			// bring longitude back into [-180, 180]
			if (lon < -180.0) {
				lon += 360.0;
			}
			else if (lon > 180.0) {
				lon -= 360.0;
			}
			// Path strings of the start point: sector keys and path ids joined by "/", extended by
			// one element for every new point.
			String path = routingRun.getPath(prevIsochroneIndex, bearingSectors[sectorIndex]);
			String pathIdPath = routingRun.getPathIdPath(prevIsochroneIndex, bearingSectors[sectorIndex]);
			double distanceToEnd = GeoMath.distance(lat, lon, endLat, endLng);
			// Distance from the start is computed and discarded.
			GeoMath.distance(lat, lon, startLat, startLng);
			// Night lookup is cached by position: it is recomputed only after the point moves more
			// than 100 nm from the last lookup; with zero night loss atNight stays false.
			if (nightEfficiencyLoss != 0.0) {
				if (GeoMath.distance(lat, lon, lastNightLat, lastNightLng) > 100.0) {
					lastNight = RoutingTools.isAtNight(new Date(loopTimeMilli), lat, lon);
					atNight = lastNight;
					lastNightLng = lon;
					lastNightLat = lat;
				}
				else {
					atNight = lastNight;
				}
			}
			if (slowZoneEnabled) {
				slowZoneEfficiency = SlowZoneCheck.getSlowZoneEfficiency(lat, lon, slowZones);
				if (debugSlowZone) {
					Log.d(logTag, "Coords: " + lat + " / " + lon + " | slow zone efficiency: " + slowZoneEfficiency);
				}
			}

			// Wind is chosen exactly as in checkIfDestinationCanBeReached, but is kept in locals
			// rather than mTWS/mTWD.
			double[] calcWindInRoutePoint;
			if (!constantWind) {
				int bestWindGribFile;
				if (prevRecUGRD_2 != null) {
					bestWindGribFile = routingGrib.getBestWindGribFile(prevGribTime, nextGribTime, prevRecUGRD, prevGribTime_2,
							nextGribTime_2, prevRecUGRD_2, lat, lon, loopTimeMilli);
				}
				else {
					bestWindGribFile = 1;
				}
				if (bestWindGribFile == 2) {
					calcWindInRoutePoint = Wind.getWind(lat, lon, loopTimeMilli, prevGribTime_2, nextGribTime_2, prevRecUGRD_2, prevRecVGRD_2,
							nextRecUGRD_2, nextRecVGRD_2, gribWindSpeedMultiplier, isVr);
				}
				else {
					calcWindInRoutePoint = Wind.getWind(lat, lon, loopTimeMilli, prevGribTime, nextGribTime, prevRecUGRD, prevRecVGRD,
							nextRecUGRD, nextRecVGRD, gribWindSpeedMultiplier, isVr);
				}
			}
			else {
				calcWindInRoutePoint = Wind.getConstantWind();
			}
			double twd = calcWindInRoutePoint[3];
			double tws = calcWindInRoutePoint[2];

			double currentSpeed;
			double currentDirection;
			// Current speed and direction come from the same sources as in the check method; when
			// GRIB times are missing or no source applies, speed and direction are zero and
			// calcCurrent keeps its previous contents.
			if (useCurrent && atlasCurrent) {
				calcCurrent = currentsOverlay.getCurrentFull(lat, lon, loopTimeMilli);
				currentSpeed = calcCurrent[2];
				currentDirection = calcCurrent[3];
			}
			else if (useCurrent && gribCurrent) {
				if (prevCurrentGribTime > 0L && nextCurrentGribTime > 0L) {
					String baseDirPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/"
							+ defaultSharedPreferences.getString("my_grib_directory", "Download");
					calcCurrent = Current.getCurrent(baseDirPath + "/" + defaultSharedPreferences.getString("grib_current_file", ""), lat,
							lon, loopTimeMilli, prevCurrentGribTime, nextCurrentGribTime, prevRecUOGRD, prevRecVOGRD, nextRecUOGRD,
							nextRecVOGRD);
					currentSpeed = calcCurrent[2];
					currentDirection = calcCurrent[3];
				}
				else {
					currentSpeed = 0.0;
					currentDirection = 0.0;
				}
			}
			else if (useCurrent && constantCurrent) {
				currentDirection = Double.parseDouble(defaultSharedPreferences.getString("constant_current_direction", "0"));
				currentSpeed = Double.parseDouble(defaultSharedPreferences.getString("constant_current_speed", "2.0"));
				calcCurrent = Current.getConstantCurrent(currentSpeed, currentDirection);
			}
			else {
				currentSpeed = 0.0;
				currentDirection = 0.0;
			}
			// The speed multiplier is applied and speed and direction are re-read from the scaled
			// array.
			if (useCurrent) {
				calcCurrent = Current.getSpeedMultiplied(calcCurrent, currentSpeedMultiplier);
				currentSpeed = calcCurrent[2];
				currentDirection = calcCurrent[3];
			}

			// A position-only SeaStatePoint is built first so the RoutingPoint always has
			// sea-state getters to read, and it is replaced when wave records exist.
			SeaStatePoint seaStatePoint = new SeaStatePoint(lat, lon, loopTimeMilli);
			if (useWaves && prevWavesGribTime > 0L && nextWavesGribTime > 0L && prevRecWVPER != null) {
				seaStatePoint = new SeaStatePoint(lat, lon, loopTimeMilli, prevWavesGribTime, nextWavesGribTime, prevRecHTSGW,
						nextRecHTSGW, prevRecWVDIR, nextRecWVDIR, prevRecSWDIR, nextRecSWDIR, prevRecWVPER,
						nextRecWVPER);
				xsea = seaStatePoint.isXsea();
			}
			double mSWS = Wind.calcSWS(calcWindInRoutePoint, calcCurrent);
			double mSWD = Wind.calcSWD(calcWindInRoutePoint, calcCurrent);
			int tack = routingRun.getTack(prevIsochroneIndex, bearingSectors[sectorIndex]);
			String sailName = routingRun.getSailName(prevIsochroneIndex, bearingSectors[sectorIndex]);
			// A normal step lasts incrTime minutes; in the arrival step the shorter final step is
			// used, e.g. 900000 ms gives 15 minutes.
			double stepMinutes;
			if (!isArrived) {
				stepMinutes = incrTime;
			}
			else {
				stepMinutes = lastIncrTimeMilliValue / 60000.0;
			}

			// Arrival branch: each start point aims straight at the end, and at most one point is
			// added per sector.
			if (isArrived) {
				int currentSign = currentSpeed > 0.0 ? 1 : currentSpeed == 0.0 ? 0 : -1;
				// aim upstream of the destination to compensate the current drift
				double aimLat;
				double aimLng;
				if (currentSign > 0) {
					// Aim up-current by the drift over the step: 1.5 kn for 20 minutes moves the
					// aim point 0.5 nm against the current.
					double[] aimPoint = GeoMath.destination(endLat, endLng, GeoMath.addDegrees(currentDirection, 180.0), currentSpeed * stepMinutes / 60.0);
					aimLat = aimPoint[0];
					aimLng = aimPoint[1];
				}
				else {
					aimLat = endLat;
					aimLng = endLng;
				}
				double distanceToEndNow = GeoMath.distance(lat, lon, endLat, endLng);
				double bearing = GeoMath.bearing(lat, lon, endLat, endLng);
				GeoMath.distance(lat, lon, aimLat, aimLng);
				double aimBearing = GeoMath.bearing(lat, lon, aimLat, aimLng);
				double windAngle = Wind.calcWindAngle(aimBearing, mSWD);
				bestPoint = boat.getSpeedThroughWater(mSWS, windAngle, isVr, vrFoils, bestPoint);
				double boatSpeed = bestPoint.getBoatSpeed();
				Sail bestSail = bestPoint.getBestSail();
				// Here the tack test uses the aim bearing, and penalties are still scaled by
				// incrTime rather than by the shorter step.
				if (tackPenalty && Wind.calcTack(aimBearing, twd) != tack) {
					boatSpeed = (1.0 - tackPenaltyMinutes / incrTime) * boatSpeed + boatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime;
					tackPenaltyApplied = 1;
				}
				if (sailChangePenalty && tackPenaltyApplied == 0 && !sailName.equalsIgnoreCase(bestSail.getName())) {
					boatSpeed = boatSpeed * sailChangePenaltyPct * sailChangePenaltyMinutes / incrTime + (1.0 - sailChangePenaltyMinutes / incrTime) * boatSpeed;
					sailChangePenaltyApplied = 1;
				}
				Point velocityMadeGood = bestSail.getVelocityMadeGood(mSWS, windAngle, isRoundWindAngle);
				double vmgBoatSpeed = velocityMadeGood.getBoatSpeed();
				double vmgAngle = velocityMadeGood.getTrueWindAngle();
				// Inside the VMG angle the speed is the VMG speed projected on the course; without
				// tacking inside the step both speeds become zero.
				if ((!mixedRouting || boatSpeed != mixedRoutingMotoringSpeed) && (windAngle < vmgAngle && windAngle < 90.0
						|| windAngle > vmgAngle && windAngle > 90.0)) {
					if (tackInsideIsochrone) {
						boatSpeed = vmgBoatSpeed / Math.abs(Math.cos(GeoMath.toRadians(windAngle)));
						if (tackPenalty) {
							boatSpeed = (1.0 - tackPenaltyMinutes / incrTime) * boatSpeed + boatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime;
							vmgBoatSpeed = (1.0 - tackPenaltyMinutes / incrTime) * vmgBoatSpeed + vmgBoatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime;
							tackPenaltyAppliedVmg = 1;
						}
					}
					else {
						vmgBoatSpeed = 0.0;
						boatSpeed = 0.0;
					}
				}
				sogCtw[0] = boatSpeed;
				sogCtw[1] = bearing;
				double sog;
				double ctw;
				if (currentSign > 0) {
					sogCtw = GeoMath.calc_sog_ctw(bearing, boatSpeed, currentDirection, currentSpeed);
					sog = sogCtw[0];
					ctw = sogCtw[1];
				}
				else {
					sog = boatSpeed;
					ctw = bearing;
				}
				// A boat that makes no headway gets a course through water of 180 degrees.
				if (sog == 0.0) {
					ctw = 180.0;
				}
				// Same convergence loop as in checkIfDestinationCanBeReached, here using the fixed
				// aim bearing for the tack test.
				if (currentSign > 0) {
					// iterate until the boat speed converges with the course through water
					double speedChange = 1.0;
					double iteratedBoatSpeed;
					for (int iteration = 0; boatSpeed > 0.0 && speedChange >= 0.01 && iteration < 30; iteration++, boatSpeed = iteratedBoatSpeed) {
						windAngle = Wind.calcWindAngle(ctw, mSWD);
						iteratedBoatSpeed = boat.getSpeedThroughWater(mSWS, windAngle, isVr, vrFoils, bestPoint).getBoatSpeed();
						if (tackPenalty && Wind.calcTack(aimBearing, twd) != tack) {
							iteratedBoatSpeed = iteratedBoatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime + (1.0 - tackPenaltyMinutes / incrTime) * iteratedBoatSpeed;
							tackPenaltyApplied = 1;
						}
						if (sailChangePenalty && tackPenaltyApplied == 0 && !sailName.equalsIgnoreCase(bestSail.getName())) {
							iteratedBoatSpeed = iteratedBoatSpeed * sailChangePenaltyPct * sailChangePenaltyMinutes / incrTime + (1.0 - sailChangePenaltyMinutes / incrTime) * iteratedBoatSpeed;
							sailChangePenaltyApplied = 1;
						}
						Point iteratedVMG = bestSail.getVelocityMadeGood(mSWS, windAngle, isRoundWindAngle);
						double iteratedVmgBoatSpeed = iteratedVMG.getBoatSpeed();
						double iteratedVmgAngle = iteratedVMG.getTrueWindAngle();
						if ((!mixedRouting || iteratedBoatSpeed != mixedRoutingMotoringSpeed) && (windAngle < iteratedVmgAngle && windAngle < 90.0
								|| windAngle > iteratedVmgAngle && windAngle > 90.0)) {
							if (tackInsideIsochrone) {
								iteratedBoatSpeed = iteratedVmgBoatSpeed / Math.abs(Math.cos(GeoMath.toRadians(windAngle)));
								if (tackPenalty) {
									iteratedBoatSpeed = (1.0 - tackPenaltyMinutes / incrTime) * iteratedBoatSpeed + iteratedBoatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime;
									// The VMG speed is penalized at most once per point, guarded
									// by the VMG penalty flag.
									if (tackPenaltyAppliedVmg == 0) {
										vmgBoatSpeed = (1.0 - tackPenaltyMinutes / incrTime) * vmgBoatSpeed + tackPenaltyPct * vmgBoatSpeed * tackPenaltyMinutes / incrTime;
									}
									tackPenaltyAppliedVmg = 1;
								}
							}
							else {
								vmgBoatSpeed = 0.0;
								iteratedBoatSpeed = 0.0;
							}
						}
						speedChange = Math.abs((iteratedBoatSpeed - boatSpeed) / (1e-08 + iteratedBoatSpeed));
						sogCtw = GeoMath.calc_sog_ctw(bearing, iteratedBoatSpeed, currentDirection, currentSpeed);
						ctw = sogCtw[1];
					}
				}
				// Slow-window blend using the local share computed above for this arrival step.
				if (slowActive) {
					double limitedBoatSpeed = Math.min(boatSpeed, slowSpeedLimit);
					double limitedVmgBoatSpeed = Math.min(vmgBoatSpeed, slowSpeedLimit * Math.abs(Math.cos(GeoMath.toRadians(vmgAngle))));
					double remainingPercent = 1.0 - slowPercent;
					vmgBoatSpeed = limitedVmgBoatSpeed * slowPercent + vmgBoatSpeed * remainingPercent;
					boatSpeed = limitedBoatSpeed * slowPercent + boatSpeed * remainingPercent;
				}
				double[] adjSpeeds = RoutingTools.calcAdjBoatSpeed(boatSpeed, vmgBoatSpeed, vmgAngle, mSWS, lowWindEfficiency, highWindEfficiency, atNight, nightEfficiencyLoss,
						mixedRouting, mixedRoutingSpeedLimit, mixedRoutingMotoringSpeed, windLimits, minWindLimitUp, minWindLimitDown, maxWindLimitUp, maxWindLimitDown, windAngle, slowZoneEnabled, slowZoneEfficiency, xsea, crossedSeaEfficiency);
				double adjBoatSpeed = adjSpeeds[0];
				double adjVmgBoatSpeed = adjSpeeds[1];
				// Third slot of the adjusted speeds, stored with the point as an integer flag.
				int adjFlag = (int) adjSpeeds[2];
				// Re-projection inside the VMG angle after adjustment; unlike the other sites, no
				// tack penalty is applied here.
				if ((!mixedRouting || adjBoatSpeed != mixedRoutingMotoringSpeed) && (windAngle < vmgAngle && windAngle < 90.0
						|| windAngle > vmgAngle && windAngle > 90.0)) {
					if (tackInsideIsochrone) {
						adjBoatSpeed = adjVmgBoatSpeed / Math.abs(Math.cos(GeoMath.toRadians(windAngle)));
					}
					else {
						adjBoatSpeed = 0.0;
					}
				}
				// Moves the boat for the step along the course through water, then adds the drift
				// of a positive current.
				double[] arrivalPoint = GeoMath.destination(lat, lon, ctw, adjBoatSpeed * stepMinutes / 60.0);
				double arrivalLat = arrivalPoint[0];
				double arrivalLng = arrivalPoint[1];
				double addSpeeds = GeoMath.addSpeeds(adjBoatSpeed, ctw, currentSpeed, currentDirection);
				double addDirections = GeoMath.addDirections(adjBoatSpeed, ctw, currentSpeed, currentDirection);
				double distanceOverGround = addSpeeds * stepMinutes / 60.0;
				if (currentSign > 0) {
					double[] driftedPoint = GeoMath.destination(arrivalLat, arrivalLng, currentDirection, currentSpeed * stepMinutes / 60.0);
					arrivalLat = driftedPoint[0];
					arrivalLng = driftedPoint[1];
				}
				// The distance result is discarded.
				GeoMath.distance(arrivalLat, arrivalLng, endLat, endLng);
				double travelledDistance = GeoMath.distance(lat, lon, arrivalLat, arrivalLng);
				double[] reachedPoint = GeoMath.destination(lat, lon, addDirections, distanceOverGround);
				// The arrival point is added only when the over-ground projection for the step
				// ends within distanceTolerance of the end, using the static value set by the
				// latest check call.
				if (GeoMath.distance(reachedPoint[0], reachedPoint[1], endLat, endLng) <= distanceTolerance) {
					// Defaults stand for "at sea, no crossing" when the land check is skipped.
					seaCheck[0] = 1;
					seaCheck[1] = 0;
					boolean checkLand = landAvoidance;
					int intersecting;
					if (checkLand) {
						seaCheck = ShorelineShapefile.checkAtSeaAndIntersecting(lat, lon, endLat, endLng, checkLand, landAvoidanceAtStart);
						intersecting = seaCheck[1];
					}
					else {
						intersecting = 0;
					}
					if (intersecting == 0) {
						// Time to cover the remaining distance, scaled from the step: 2 nm to go
						// with 4 nm travelled in 30 minutes gives 15 minutes.
						long durationMilli = (long) (distanceToEndNow / travelledDistance * stepMinutes * 60000.0);
						boolean mixed = mixedRouting;
						double intermediateDirection;
						double intermediateDistance;
						double intermediateBearing;
						double intermediateLat;
						double intermediateLng;
						double intermediateSpeed;
						// The labelled block breaks out once an intermediate point has been
						// computed; every other path falls through to the zero assignments at its
						// end.
						intermediatePoint: {
							if ((!mixed || adjBoatSpeed != mixedRoutingMotoringSpeed) && (addSpeeds > 0.0 && (windAngle < vmgAngle
									&& windAngle < 90.0 || windAngle > vmgAngle && windAngle > 90.0))) {
								// The end lies inside the VMG angle, so the route goes through a
								// turning point: slots 0 and 1 of the result are its position, 2
								// its leg bearing, 3 the leg distance, 4 the bearing used
								// afterwards and 6 the leg minutes.
								if (tackInsideIsochrone) {
									// the destination is inside the VMG angle: go through an intermediate point at VMG angle
									double[] intermediate = RoutingTools.calcIntermediatePointIfInsideVMGAngle(lat, lon, endLat,
											endLng, adjVmgBoatSpeed / Math.abs(Math.cos(GeoMath.toRadians(windAngle))), bearing,
											mSWS, mSWD, windAngle, adjVmgBoatSpeed, vmgAngle, boat,
											lastIncrTimeMilliValue / 60000.0, lowWindEfficiency, highWindEfficiency, atNight, nightEfficiencyLoss, mixedRouting, mixedRoutingSpeedLimit, mixedRoutingMotoringSpeed, windLimits, minWindLimitUp, minWindLimitDown, maxWindLimitUp, maxWindLimitDown);
									bearing = intermediate[4];
									double vmgSpeedAtAngle = adjVmgBoatSpeed / Math.abs(Math.cos(GeoMath.toRadians(vmgAngle)));
									addSpeeds = GeoMath.addSpeeds(vmgSpeedAtAngle, bearing, currentSpeed, currentDirection);
									GeoMath.addDirections(vmgSpeedAtAngle, bearing, currentSpeed, currentDirection);
									// Over-ground distance covered in the time left after the
									// intermediate leg, converting the duration from milliseconds
									// to hours.
									distanceOverGround = (durationMilli / 1000.0 / 60.0 / 60.0 - intermediate[6] / 60.0) * addSpeeds;
									adjBoatSpeed = adjVmgBoatSpeed / Math.abs(Math.cos(GeoMath.toRadians(vmgAngle)));
									double intermediateLegDistance = intermediate[3];
									double intermediateMinutes = intermediate[6];
									// Boat speed on the first leg is its distance divided by its
									// time in hours: 2 nm in 20 minutes gives 6 kn.
									double intermediateBoatSpeed = intermediateLegDistance / (intermediateMinutes / 60.0);
									intermediateBearing = intermediate[2];
									intermediateLat = intermediate[0];
									intermediateLng = intermediate[1];
									if (currentSign > 0) {
										// The intermediate position drifts with a positive current
										// for the minutes of the first leg.
										double[] driftedIntermediate = GeoMath.destination(intermediateLat, intermediateLng, currentDirection, intermediateMinutes * currentSpeed / 60.0);
										intermediateLat = driftedIntermediate[0];
										intermediateLng = driftedIntermediate[1];
									}
									intermediateSpeed = GeoMath.addSpeeds(intermediateBoatSpeed, intermediateBearing, currentSpeed, currentDirection);
									intermediateDirection = GeoMath.addDirections(intermediateBoatSpeed, intermediateBearing, currentSpeed, currentDirection);
									intermediateDistance = intermediate[6] / 60.0 * intermediateSpeed;
									// The stored wind angle becomes the VMG angle actually sailed
									// after the turn.
									windAngle = vmgAngle;
									break intermediatePoint;
								}
								// Inside the VMG angle without tacking: the boat stops and no
								// intermediate point exists.
								adjBoatSpeed = 0.0;
								intermediateLat = 0.0;
							}
							else {
								intermediateLat = 0.0;
							}
							intermediateLng = 0.0;
							intermediateSpeed = 0.0;
							intermediateDirection = 0.0;
							intermediateDistance = 0.0;
							intermediateBearing = 0.0;
						}
						// A latitude and longitude of 0/0 mean "no intermediate point", so its
						// distance to the end is 0.
						double intermediateDistToEnd = intermediateLat == 0.0 && intermediateLng == 0.0 ? 0.0 : GeoMath.distance(intermediateLat, intermediateLng, endLat, endLng);
						int sector;
						// Sector key rounds a bearing to a multiple of sectorIncrement;
						// sectorIncrement / 2 is integer division, so with an increment of 5 a
						// bearing of 47.6 gives 49.6, keyed 45, and 48 gives 50.
						if (mixedBs && overHalf) {
							double sectorBearing = sectorIncrement / 2 + bearing;
							sector = (int) (sectorBearing - sectorBearing % sectorIncrement);
						}
						else {
							double sectorBearing = ortho_bear + sectorIncrement / 2;
							sector = (int) (sectorBearing - sectorBearing % sectorIncrement);
						}
						// Keys of 360 and above wrap back to the start of the circle.
						if (sector >= 360) {
							sector -= 360;
						}
						String newPath = path + "/" + sector;
						double bearingValue = 0 + bearing;
						// Whole degrees by truncation, e.g. 359.7 becomes 359.
						int roundedBearing = (int) (bearingValue - bearingValue % 1);
						if (roundedBearing >= 360) {
							roundedBearing -= 360;
						}
						// pathId is raised before use, so the new id string and newPathId carry
						// the same value.
						int newPathId = ++pathId;
						isochrone.addRoutingPoint(currentRoutingPoint = new RoutingPoint(newPathId, i, loopTimeMilli + lastIncrTimeMilliValue, j, sector,
								pathIdPath + "/" + pathId, newPath, ortho_dist, ortho_bear, 0.0, bearing, lat, lon, endLat, endLng,
								tws, twd, mSWS, mSWD, windAngle, 0.0, 0.0, 0.0, currentSpeed, currentDirection, bearing, addSpeeds, distanceOverGround,
								ctw, adjBoatSpeed, adjBoatSpeed * stepMinutes / 60.0, 0, 1, 1, endAtSea, intersecting, intermediateLat, intermediateLng, intermediateSpeed, intermediateDirection,
								intermediateDistance, intermediateBearing, adjFlag, pLeg, distanceToEnd, rem_distance_to_route_end, intermediateDistToEnd, roundedBearing, bestSail.getName(),
								Wind.calcTack(ctw, twd), tackPenaltyApplied, tackPenaltyAppliedVmg, sailChangePenaltyApplied, stepMinutes, seaStatePoint.getTotalSeaHeight(),
								seaStatePoint.getWindWavesDirection(), seaStatePoint.getWindWavesPeriod(), seaStatePoint.getSwellDirection(),
								seaStatePoint.isXsea()));
						// Cleared straight away so the field does not hold the point between
						// calls.
						currentRoutingPoint = null;
					}
				}
			}
			else {
				// Non-arrival branch: sweep limits for the course through water; slot 0 is the
				// minimum and slot 1 the maximum, each from its own identical call.
				double minCTW = RoutingTools.calcLimCTW(lat, lon, endLat, endLng, bearingSweepAngle, loxo_bear, minCTW0,
						maxCTW0, greatCircleRouting)[0];
				double maxCTW = RoutingTools.calcLimCTW(lat, lon, endLat, endLng, bearingSweepAngle, loxo_bear, minCTW0,
						maxCTW0, greatCircleRouting)[1];
				// Only the starting course is wrapped into [0, 360); minCTW keeps its negative
				// value so the sweep can compare it with maxCTW.
				double startCTW = minCTW < 0.0 ? minCTW + 360.0 : minCTW;
				// A time offset of 0 makes the sweep run; the returned isochrone holds the points
				// kept for this start point.
				isochrone = loopOnNewPointsNotAtDestination(isochrone, pLeg, route, rem_distance_to_route_end, i, j,
						0L, incrTime, lastIncrTimeMilli, loopTimeMilli, lat, lon, startLat, startLng, endLat, endLng, startCTW,
						minCTW, maxCTW, tws, twd, constantWind, mSWD, mSWS, calcWindInRoutePoint, calcCurrent, boat, lowWindEfficiency, highWindEfficiency, atNight, nightEfficiencyLoss, sectorIncrement, path,
						pathIdPath, mixedBs, overHalf, isArrived, mixedRouting, mixedRoutingSpeedLimit, mixedRoutingMotoringSpeed, windLimits, minWindLimitUp, minWindLimitDown, maxWindLimitUp, maxWindLimitDown, tack, sailName,
						bs_multiplier, slowZoneEnabled, slowZoneEfficiency, seaStatePoint.getTotalSeaHeight(), seaStatePoint.getWindWavesDirection(),
						seaStatePoint.getWindWavesPeriod(), seaStatePoint.getSwellDirection(), seaStatePoint.isXsea(), crossedSeaEfficiency);
			}
		}
		ArrayList<RoutingPoint> calculatedIsochronePoints = isochrone.getCalculatedIsochronePoints();
		ArrayList<RoutingPoint> selectedIsochronePoints = new ArrayList<>();
		// Only points flagged best path for their sector become the selected points of the
		// isochrone.
		for (int index = 0; index < calculatedIsochronePoints.size(); index++) {
			if (calculatedIsochronePoints.get(index).getIs_best_path_for_sector() == 1) {
				selectedIsochronePoints.add(calculatedIsochronePoints.get(index));
			}
		}
		isochrone.setSelectedIsochronePoints(selectedIsochronePoints);
		routingRun.getIsochrones().add(isochrone);
		routingRun.setCalculatedPointsCount(routingRun.getCalculatedPointsCount() + isochrone.getCalculatedPointsCount());
		return routingRun;
	}

	/**
	 * Sweeps courses from minCTW to maxCTW in steps of sectorIncrement from one start point and
	 * moves the boat for the step along each one. In each bearing sector it keeps the candidate
	 * farthest from the route start, and it also adds the candidate closest to the end when that
	 * beats the isochrone's minimum. Nothing is computed unless timeOffset is 0.
	 */
	public Isochrone loopOnNewPointsNotAtDestination(Isochrone isochrone, int pLeg, Route route, double remDistanceToRouteEnd, int isochroneIndex, int sectorIndex,
			Long timeOffset, int incrTime, Long lastIncrTimeMilli, Long loopTimeMilli, double lat, double lon,
			double startLat, double startLng, double endLat, double endLng, double ctw, double minCTW, double maxCTW, double tws, double twd, boolean constantWind, double swd, double sws, double[] calcWindInRoutePoint,
			double[] calcCurrent, Boat boat, double lowWindEfficiency, double highWindEfficiency, boolean atNight, double nightEfficiencyLoss, int sectorIncrement, String path, String pathIdPath,
			boolean mixedBs, boolean overHalf, boolean isArrived, boolean mixedRouting, double mixedRoutingSpeedLimit, double mixedRoutingMotoringSpeed, boolean windLimits, double minWindLimitUp, double minWindLimitDown,
			double maxWindLimitUp, double maxWindLimitDown, int tack, String sailName, int bsMultiplier, boolean slowZoneEnabled, double slowZoneEfficiency, double totalSeaHeight,
			double windWavesDirection, double windWavesPeriod, double swellDirection, boolean xsea, double crossedSeaEfficiency) {
		RoutingPoint closestPoint = new RoutingPoint();
		double distanceToEndMin = isochrone.getDistanceToEndMin();
		// Any nonzero offset returns the isochrone unchanged.
		if (timeOffset.longValue() == 0L) {
			double distanceToEnd = GeoMath.distance(lat, lon, endLat, endLng);
			double currentSpeed = calcCurrent[2];
			double currentDirection = calcCurrent[3];
			double mSWS = Wind.calcSWS(calcWindInRoutePoint, calcCurrent);
			double mSWD = Wind.calcSWD(calcWindInRoutePoint, calcCurrent);
			Boat.BestPoint bestPoint = boat.new BestPoint();
			// Per-sector maxima restart for each start point; the isochrone's own stored points
			// are compared separately below.
			distFromStarts = new ArrayList<>();
			int pointsCount = 1;
			// sweep the course through water from the min to the max sailable bearing
			while (minCTW < maxCTW && pointsCount < 360) {
				this.tackPenaltyApplied = 0;
				this.tackPenaltyAppliedVmg = 0;
				this.sailChangePenaltyApplied = 0;
				double calcWindAngle = Wind.calcWindAngle(ctw, mSWD);
				double windAngle;
				// In rounding mode the wind angle is rounded and the course is shifted by the
				// rounding difference: 42.6 becomes 43 and the course moves by -0.4 degrees.
				if (isRoundWindAngle) {
					windAngle = Math.round(calcWindAngle);
					ctw = ctw - windAngle + calcWindAngle;
				}
				else {
					windAngle = calcWindAngle;
				}
				bestPoint = boat.getSpeedThroughWater(mSWS, windAngle, isVr, vrFoils, bestPoint);
				double boatSpeed = bestPoint.getBoatSpeed();
				Sail bestSail = bestPoint.getBestSail();
				if (tackPenalty && Wind.calcTack(ctw, twd) != tack) {
					boatSpeed = (1.0 - tackPenaltyMinutes / incrTime) * boatSpeed + boatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime;
					this.tackPenaltyApplied = 1;
				}
				if (sailChangePenalty && this.tackPenaltyApplied == 0 && !sailName.equalsIgnoreCase(bestSail.getName())) {
					boatSpeed = (1.0 - sailChangePenaltyMinutes / incrTime) * boatSpeed + boatSpeed * sailChangePenaltyPct * sailChangePenaltyMinutes / incrTime;
					this.sailChangePenaltyApplied = 1;
				}
				if (bestSail == null) {
					Log.e(logTag, "mSail is null mSWS, mSWA" + mSWS + " " + windAngle);
				}
				Point velocityMadeGood = bestSail.getVelocityMadeGood(mSWS, windAngle, isRoundWindAngle);
				double vmgBoatSpeed = velocityMadeGood.getBoatSpeed();
				double vmgAngle = velocityMadeGood.getTrueWindAngle();
				// These are the fields last written by checkIfDestinationCanBeReached, not the
				// locals of loopOnBearingSectors.
				if (slowPeriodActive) {
					double limitedBoatSpeed = Math.min(boatSpeed, slowPeriodSpeedLimit);
					double limitedVmgBoatSpeed = Math.min(vmgBoatSpeed, slowPeriodSpeedLimit * Math.abs(Math.cos(GeoMath.toRadians(vmgAngle))));
					boatSpeed = limitedBoatSpeed * slowPeriodPercent + boatSpeed * (1.0 - slowPeriodPercent);
					vmgBoatSpeed = limitedVmgBoatSpeed * slowPeriodPercent + vmgBoatSpeed * (1.0 - slowPeriodPercent);
				}
				double[] adjSpeeds = RoutingTools.calcAdjBoatSpeed(boatSpeed, vmgBoatSpeed, vmgAngle, mSWS, lowWindEfficiency, highWindEfficiency, atNight,
						nightEfficiencyLoss, mixedRouting, mixedRoutingSpeedLimit, mixedRoutingMotoringSpeed, windLimits, minWindLimitUp, minWindLimitDown, maxWindLimitUp, maxWindLimitDown, windAngle, slowZoneEnabled, slowZoneEfficiency, xsea, crossedSeaEfficiency);
				double adjBoatSpeed = adjSpeeds[0];
				double adjVmgBoatSpeed = adjSpeeds[1];
				int adjFlag = (int) adjSpeeds[2];
				if ((!mixedRouting || adjBoatSpeed != mixedRoutingMotoringSpeed) && (windAngle < vmgAngle && windAngle < 90.0 || windAngle > vmgAngle && windAngle > 90.0)) {
					if (tackInsideIsochrone) {
						adjBoatSpeed = adjVmgBoatSpeed / Math.abs(Math.cos(GeoMath.toRadians(windAngle)));
						if (tackPenalty) {
							// In the sweep the tack penalty lowers both the adjusted VMG speed and
							// the projected boat speed.
							adjVmgBoatSpeed = adjVmgBoatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime + (1.0 - tackPenaltyMinutes / incrTime) * adjVmgBoatSpeed;
							this.tackPenaltyAppliedVmg = 1;
							adjBoatSpeed = (1.0 - tackPenaltyMinutes / incrTime) * adjBoatSpeed + adjBoatSpeed * tackPenaltyPct * tackPenaltyMinutes / incrTime;
						}
					}
					else {
						adjBoatSpeed = 0.0;
						adjVmgBoatSpeed = 0.0;
					}
				}
				// In the arrival case the long division drops seconds: 150000 ms gives 2 minutes.
				double stepMinutes = !isArrived ? incrTime : lastIncrTimeMilli.longValue() / 60000L;
				double[] boatPoint = GeoMath.destination(lat, lon, ctw, adjBoatSpeed * stepMinutes / 60.0);
				double boatLat = boatPoint[0];
				double boatLng = boatPoint[1];
				double arrivalLat;
				double arrivalLng;
				// Only a positive current speed adds drift; a zero or negative value leaves the
				// point where the boat speed took it.
				if (currentSpeed > 0.0) {
					double[] driftedPoint = GeoMath.destination(boatLat, boatLng, currentDirection, currentSpeed * stepMinutes / 60.0);
					arrivalLat = driftedPoint[0];
					arrivalLng = driftedPoint[1];
				}
				else {
					arrivalLat = boatLat;
					arrivalLng = boatLng;
				}
				double addSpeeds;
				double addDirections;
				if (currentSpeed > 0.0) {
					addSpeeds = GeoMath.addSpeeds(adjBoatSpeed, ctw, currentSpeed, currentDirection);
					addDirections = GeoMath.addDirections(adjBoatSpeed, ctw, currentSpeed, currentDirection);
				}
				else {
					addSpeeds = adjBoatSpeed;
					addDirections = ctw;
				}
				double distanceOverGround = addSpeeds * stepMinutes / 60.0;
				double intermediateDistance;
				double intermediateDirection;
				double intermediateSpeed;
				double intermediateBearing;
				double intermediateLat;
				double intermediateLng;
				// The course is inside the VMG angle: the point is reached through a turning
				// point, and the boat then continues at VMG speed.
				intermediatePoint: {
					if ((!mixedRouting || adjBoatSpeed != mixedRoutingMotoringSpeed) && addSpeeds > 0.0
							&& (windAngle < vmgAngle && windAngle < 90.0 || windAngle > vmgAngle && windAngle > 90.0)) {
						if (tackInsideIsochrone) {
							// the course is inside the VMG angle: go through an intermediate point at VMG angle
							double[] intermediate = RoutingTools.calcIntermediatePointIfInsideVMGAngle(lat, lon, boatLat, boatLng, adjBoatSpeed, ctw,
									mSWS, mSWD, windAngle, adjVmgBoatSpeed, vmgAngle, boat, stepMinutes * 1.0, lowWindEfficiency, highWindEfficiency, atNight, nightEfficiencyLoss, false,
									mixedRoutingSpeedLimit, mixedRoutingMotoringSpeed, windLimits, minWindLimitUp, minWindLimitDown, maxWindLimitUp, maxWindLimitDown);
							ctw = intermediate[4];
							addSpeeds = adjVmgBoatSpeed / Math.abs(Math.cos(GeoMath.toRadians(vmgAngle)));
							if (currentSpeed > 0.0) {
								double combinedSpeed = GeoMath.addSpeeds(addSpeeds, ctw, currentSpeed, currentDirection);
								addDirections = GeoMath.addDirections(addSpeeds, ctw, currentSpeed, currentDirection);
								addSpeeds = combinedSpeed;
							}
							else {
								addDirections = ctw;
							}
							// Distance over ground for the incrTime minutes left after the
							// intermediate leg.
							distanceOverGround = (incrTime - intermediate[6]) / 60.0 * addSpeeds;
							adjBoatSpeed = adjVmgBoatSpeed / Math.abs(Math.cos(GeoMath.toRadians(vmgAngle)));
							double intermediateLegDistance = intermediate[3];
							double intermediateMinutes = intermediate[6];
							intermediateSpeed = intermediateLegDistance / (intermediateMinutes / 60.0);
							intermediateBearing = intermediate[2];
							intermediateLat = intermediate[0];
							intermediateLng = intermediate[1];
							if (currentSpeed > 0.0) {
								double[] driftedIntermediate = GeoMath.destination(intermediateLat, intermediateLng, currentDirection, intermediateMinutes * currentSpeed / 60.0);
								intermediateLat = driftedIntermediate[0];
								intermediateLng = driftedIntermediate[1];
							}
							if (currentSpeed > 0.0) {
								double combinedSpeed = GeoMath.addSpeeds(intermediateSpeed, intermediateBearing, currentSpeed, currentDirection);
								intermediateDirection = GeoMath.addDirections(intermediateSpeed, intermediateBearing, currentSpeed, currentDirection);
								intermediateSpeed = combinedSpeed;
							}
							else {
								intermediateDirection = intermediateBearing;
							}
							intermediateDistance = intermediate[6] / 60.0 * intermediateSpeed;
							break intermediatePoint;
						}
						// Without tacking the boat stops; the stored angle becomes the sailed wind
						// angle instead of the VMG angle.
						vmgAngle = windAngle;
						adjBoatSpeed = 0.0;
						intermediateLat = 0.0;
					}
					else {
						// Outside the VMG angle the stored angle is the sailed wind angle.
						vmgAngle = windAngle;
						intermediateLat = 0.0;
					}
					intermediateLng = 0.0;
					intermediateSpeed = 0.0;
					intermediateDirection = 0.0;
					intermediateDistance = 0.0;
					intermediateBearing = 0.0;
				}
				double distanceToFinish = GeoMath.distance(arrivalLat, arrivalLng, endLat, endLng);
				double bearingToFinish = GeoMath.bearing(arrivalLat, arrivalLng, endLat, endLng);
				double distanceFromStart = GeoMath.distance(startLat, startLng, arrivalLat, arrivalLng);
				double bearingFromStart;
				// A point at the start itself has no bearing from the start, so the course through
				// water is used instead.
				if (distanceFromStart > 0.0) {
					bearingFromStart = GeoMath.bearing(startLat, startLng, arrivalLat, arrivalLng);
				}
				else {
					bearingFromStart = ctw;
				}
				double intermediateDistToEnd;
				if (intermediateLat == 0.0 && intermediateLng == 0.0) {
					intermediateDistToEnd = 0.0;
				}
				else {
					intermediateDistToEnd = GeoMath.distance(intermediateLat, intermediateLng, endLat, endLng);
				}
				int sectorLimit;
				int sector;
				if (mixedBs && overHalf) {
					// Sector key scaled by bsMultiplier: with multiplier 2 and increment 5, a
					// bearing of 100 gives (100+2)*2 = 204, keyed 200 within a range of 720. Mixed
					// mode past halfway keys on the bearing to the end, otherwise on the bearing
					// from the start.
					double sectorBearing = (bearingToFinish + sectorIncrement / 2) * bsMultiplier;
					sector = (int) (sectorBearing - sectorBearing % sectorIncrement);
					sectorLimit = bsMultiplier * 360;
					if (sector >= sectorLimit) {
						sector -= sectorLimit;
					}
				}
				else {
					double sectorBearing = (bearingFromStart + sectorIncrement / 2) * bsMultiplier;
					sector = (int) (sectorBearing - sectorBearing % sectorIncrement);
					sectorLimit = bsMultiplier * 360;
					if (sector >= sectorLimit) {
						sector -= sectorLimit;
					}
				}
				double bearingValue = bearingToFinish + 0;
				int roundedBearing = (int) (bearingValue - bearingValue % 1);
				if (roundedBearing >= 360) {
					roundedBearing -= 360;
				}
				String newPath = path + "/" + sector;
				long baseTimeMilli;
				long addedTimeMilli;
				// Both branches start from the loop time; only the added step length differs.
				if (!isArrived) {
					baseTimeMilli = loopTimeMilli;
					addedTimeMilli = 60000 * incrTime;
				}
				else {
					baseTimeMilli = loopTimeMilli;
					addedTimeMilli = lastIncrTimeMilli;
				}
				long pointTimeMilli = baseTimeMilli + addedTimeMilli;
				// Incremented before the keep test, so rejected candidates also use up ids.
				this.pathId++;
				// keep only the farthest point from start in each bearing sector
				if (isMaxDistanceByBs(sector, distanceFromStart)) {
					double dist_from_start;
					if (isochrone.getCalculatedIsochronePoints().size() > 0) {
						int distanceFromStartMaxIndex = isochrone.getDistanceFromStartMaxIndex(sector);
						// A negative index means the isochrone has no stored point in this sector,
						// so the distance to beat is 0.
						if (distanceFromStartMaxIndex >= 0) {
							dist_from_start = isochrone.getCalculatedIsochronePoints()
									.get(distanceFromStartMaxIndex).getDist_from_start();
						}
						else {
							dist_from_start = 0.0;
						}
						if (distanceFromStart > dist_from_start && distanceFromStartMaxIndex >= 0) {
							isochrone.removeCalculatedIsochronePoint(distanceFromStartMaxIndex);
						}
					}
					else {
						dist_from_start = 0.0;
					}
					// The candidate is added only when it is strictly farther from the start than
					// the stored sector point.
					if (dist_from_start < distanceFromStart) {
						isochrone.addRoutingPoint(this.currentRoutingPoint = new RoutingPoint(this.pathId, isochroneIndex, pointTimeMilli, sectorIndex, sector,
								pathIdPath + "/" + this.pathId, newPath, distanceFromStart, bearingFromStart, distanceToFinish, bearingToFinish, lat, lon,
								arrivalLat, arrivalLng, tws, twd, mSWS, mSWD, vmgAngle, 0.0, 0.0, 0.0, currentSpeed, currentDirection, addDirections,
								addSpeeds, distanceOverGround, ctw, adjBoatSpeed, adjBoatSpeed * stepMinutes / 60.0, 0, 0, 0, 1, 0, intermediateLat,
								intermediateLng, intermediateSpeed, intermediateDirection, intermediateDistance, intermediateBearing, adjFlag, pLeg,
								distanceToEnd, remDistanceToRouteEnd, intermediateDistToEnd, roundedBearing, bestSail.getName(), Wind.calcTack(ctw, twd),
								this.tackPenaltyApplied, this.tackPenaltyAppliedVmg, this.sailChangePenaltyApplied, stepMinutes, totalSeaHeight,
								windWavesDirection, windWavesPeriod, swellDirection, xsea));
						this.currentRoutingPoint = null;
					}
				}
				// remember the point closest to the destination
				if (isochrone.getCalculatedIsochronePoints().size() > 0 && distanceToFinish < distanceToEndMin) {
					closestPoint = new RoutingPoint(this.pathId, isochroneIndex, pointTimeMilli, sectorIndex, sector,
							pathIdPath + "/" + this.pathId, newPath, distanceFromStart, bearingFromStart, distanceToFinish, bearingToFinish, lat, lon,
							arrivalLat, arrivalLng, tws, twd, mSWS, mSWD, vmgAngle, 0.0, 0.0, 0.0, currentSpeed, currentDirection, addDirections,
							addSpeeds, distanceOverGround, ctw, adjBoatSpeed, adjBoatSpeed * stepMinutes / 60.0, 0, 0, 0, 1, 0, intermediateLat,
							intermediateLng, intermediateSpeed, intermediateDirection, intermediateDistance, intermediateBearing, adjFlag, pLeg,
							distanceToEnd, remDistanceToRouteEnd, intermediateDistToEnd, roundedBearing, bestSail.getName(), Wind.calcTack(ctw, twd),
							this.tackPenaltyApplied, this.tackPenaltyAppliedVmg, this.sailChangePenaltyApplied, stepMinutes, totalSeaHeight,
							windWavesDirection, windWavesPeriod, swellDirection, xsea);
					distanceToEndMin = distanceToFinish;
				}
				pointsCount++;
				// Advance the sweep by one increment and wrap the course into [0, 360): -5 becomes
				// 355.
				minCTW += (double) sectorIncrement;
				ctw = minCTW % 360.0;
				if (ctw < 0.0) {
					ctw += 360.0;
				}
			}
			// The closest candidate is added when it is nearer than the isochrone's recorded
			// minimum and its distance is positive.
			if (closestPoint.getDist_to_finish() < isochrone.getDistanceToEndMin() && closestPoint.getDist_to_finish() > 0.0) {
				isochrone.addRoutingPoint(closestPoint);
			}
			// pointsCount starts at 1, so the added count is the number of courses tried plus one.
			isochrone.setCalculatedPointsCount(isochrone.getCalculatedPointsCount() + pointsCount);
		}
		return isochrone;
	}

}
