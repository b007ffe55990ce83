/*
 * Builds the first isochrone of a routing leg from one start position. For each heading in a fan
 * around the reference course, it derives surface wind from the wind and current data and looks up
 * boat speed and best sail from the boat's polar. It then applies tack and sail-change penalties,
 * a timed speed cap, efficiency adjustments and the VMG rule, and moves the point through the
 * water and then with the current. The constructor loads preference settings into public fields
 * once; calcFirstIsochrone reads them and also writes shared fields (partner cap values,
 * slowZoneEfficiency, the three flags, pathId, currentPoint) that later headings of the same loop
 * see. Every computed RoutingPoint goes into a new Isochrone, the ones flagged best for their
 * sector are copied to its selected list, and the isochrone is appended to the run that is
 * returned.
 */
package com.valtarel.weather_routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.GeoMath;
import com.valtarel.paid.Route;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.ShorelineShapefile;
import com.valtarel.paid.Wind;
import com.valtarel.polar.Boat;
import com.valtarel.polar.Point;
import com.valtarel.polar.Sail;
import com.valtarel.slow_zone.SlowZone;
import com.valtarel.slow_zone.SlowZoneCheck;
import com.valtarel.util.MD5;
import com.valtarel.vr.PositionFile;
import com.valtarel.weather_routing.util.RoutingTools;

import java.util.ArrayList;
import java.util.Date;

public class FirstIsochrone {
	public static final String TAG = "FirstIsochrone";
	public Context context;
	public SharedPreferences prefs;
	public RoutingPoint currentPoint;
	/**
	 * pathId starts from the run's last id and grows by one per heading; the three flags are reset
	 * to 0 at the top of every heading, set to 1 when that adjustment happens, and stored in the
	 * point.
	 */
	public int pathId, tackPenaltyApplied, vmgAdjusted, sailChangeApplied;
	public boolean debug = false;
	public boolean slowZoneDebug = false;
	
	/**
	 * Percentage passed to calcAdjBoatSpeed; it is only recomputed when slowZone is set, otherwise
	 * it keeps its current value.
	 */
	public double slowZoneEfficiency = 100;
		
	// Preference settings
	public boolean greatCircleRouting, isVr, vrFoils, vrFoilsCopy, vrPolish, vrProWinches, tackPenalty, sailChangePenalty, roundWindAngle, slowZone;
	/**
	 * The two penalty "Seconds" fields are divided by 60 in the constructor, so they hold minutes,
	 * matching timeStep, which is in minutes; the Pct fields hold a fraction from 0 to 1.
	 */
	public double minimumWindKts, tackPenaltySeconds, tackPenaltyPct, sailChangePenaltySeconds, sailChangePenaltyPct;
	
	// Partner speed limit settings
	public int bpDurationHours = 0;
	/**
	 * These cap values are only recomputed inside the partner check of calcFirstIsochrone; when
	 * that check fails they keep whatever they held before, with bpSlowActive starting false.
	 */
	public long bpStartMillis;
	public long bpEndMillis;
	public boolean bpSlowActive = false;
	public double bpFraction = 0;
	public double bpSpeedLimit;
	
	// Constant wind settings
	public double constantWindDirection, constantWindSpeed;
	
	// windLimits settings
	public boolean windLimits;
	public double minWindAngleLimitUp, maxWindAngleLimitDown,minWindLimitUp, minWindLimitDown, maxWindLimitUp, maxWindLimitDown;
	
	// GRIB wind speed multiplier
	public double gribWindSpeedMultiplier;
	
	// Mixed Routing
	public boolean mixedRouting;
	public double mixedRoutingSpeedLimit, mixedRoutingMotoringSpeed;
	
	// Performance loss settings
	public double lowWindEfficiency, highWindEfficiency, nightEfficiencyLoss, crossedSeaEfficiency;
	
	public boolean tackInsideIsochrone;
	
	/**
	 * Raw list reassigned from the method's slow zone argument on every heading.
	 */
	public ArrayList slowZones; // slow zones used by the routing
	
	public FirstIsochrone() {
		// Get context, sharedPreferences and preferences
		context = SailGribApp.getAppContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		greatCircleRouting = prefs.getBoolean("great_circle_routing", false);
		isVr = prefs.getBoolean("is_vr", false);
		vrFoils = prefs.getBoolean("vr_foils", false);
		vrFoilsCopy = prefs.getBoolean("vr_foils", false);
		vrPolish = prefs.getBoolean("vr_polish", false);
		vrProWinches = prefs.getBoolean("vr_pro_winches", false);
		// Integer preference widened to double, e.g. the default 2 becomes 2.0.
		minimumWindKts = (double)prefs.getInt("minimum_wind_kts", 2)*1d; 
		tackPenalty = prefs.getBoolean("tack_penalty", false);
		// Seconds converted to minutes: the default 75 becomes 1.25, so with a 60-minute step the
		// penalty covers 1.25/60 ≈ 2.1% of the step.
		tackPenaltySeconds = (double)prefs.getInt("tack_penalty_seconds", 75)/60d;
		tackPenaltyPct = (double)prefs.getInt("tack_penalty_pct", 50)/100d;
		sailChangePenalty = prefs.getBoolean("sail_change_penalty", false);
		sailChangePenaltySeconds = (double)prefs.getInt("sail_change_penalty_seconds", 75)/60d;
		sailChangePenaltyPct = (double)prefs.getInt("sail_change_penalty_pct", 50)/100d;
		
		slowZone = prefs.getBoolean("slowzone", false);
		
		// Wind-angle rounding can only be on in VR mode, where it defaults to true.
		if (!isVr)
			roundWindAngle = false;
		else
			roundWindAngle = prefs.getBoolean("is_round_wind_angle", true);
	
		// These string preferences go through Double.parseDouble, which throws
		// NumberFormatException on non-numeric text; only the two mixed-routing values below catch
		// it and fall back to their defaults.
		constantWindDirection = Double.parseDouble(prefs.getString("constant_wind_direction", "0"));
		constantWindSpeed = Double.parseDouble(prefs.getString("constant_wind_speed", "12"));

		windLimits = prefs.getBoolean("wind_limits", false);
		minWindAngleLimitUp = Double.parseDouble(prefs.getString("min_wind_angle_limit_up", "0"));
		maxWindAngleLimitDown = Double.parseDouble(prefs.getString("max_wind_angle_limit_down", "180"));
		minWindLimitUp = Double.parseDouble(prefs.getString("min_wind_limit_up", "0"));
		minWindLimitDown = Double.parseDouble(prefs.getString("min_wind_limit_down", "0"));
		maxWindLimitUp = Double.parseDouble(prefs.getString("max_wind_limit_up", "60"));
		maxWindLimitDown = Double.parseDouble(prefs.getString("max_wind_limit_down", "60"));
		gribWindSpeedMultiplier = Double.parseDouble(prefs.getString("grib_wind_speed_multiplier", "100"));

		mixedRouting = prefs.getBoolean("mixed_routing", false);
		try{
			mixedRoutingSpeedLimit = Double.parseDouble(prefs.getString("mixed_routing_speed_limit", "3"));
		}
		catch (NumberFormatException e) { Log.e(TAG, "" + e.getMessage()); mixedRoutingSpeedLimit = 3;}
		try{
			mixedRoutingMotoringSpeed = Double.parseDouble(prefs.getString("mixed_routing_motoring_speed", "6"));
		}
		catch (NumberFormatException e) { Log.e(TAG, "" + e.getMessage()); mixedRoutingMotoringSpeed = 6;}

		lowWindEfficiency = Double.parseDouble(prefs.getString("low_wind_efficiency", "100"));
		highWindEfficiency = Double.parseDouble(prefs.getString("high_wind_efficiency", "100"));
		nightEfficiencyLoss = Double.parseDouble(prefs.getString("night_efficiency_loss", "0"));
		crossedSeaEfficiency = Double.parseDouble(prefs.getString("crossed_sea_efficiency", "85"));
		tackInsideIsochrone = prefs.getBoolean("tack_inside_isochrone", true);
	}
	
	/**
	 * Takes the start point (lat1, lon1), the end point (lat2, lon2), the step length in minutes,
	 * and wind and current arrays for the start point, and returns the same mRun with one new
	 * isochrone appended.
	 */
	public RoutingRun calcFirstIsochrone(RoutingRun mRun, int iIsochrone, Route mRoute, double mOSDOrthodromicDistance, int iLeg, int timeStep, Long currentDate, double lat1, double lon1, double lat2, double lon2, double mOrthodromicDirection, double mAlpha1, int mTWAWindow, int angleWindow, int mIsocroneSector, Boat mBoat, double[] windData, double[] currentData, ShorelineShapefile mShorelineShapefile, boolean mUseShoreline, boolean mIsocroneCheckIntersections, PositionFile positionFile, ArrayList<SlowZone> mSlowZoneArrayList, double mUGRDTWS, double mVGRDTWD, double mWindVelocitySTWA, double mWindDirectionSTWA, boolean mUseFlowCourseSTWA) {
		Isochrone mIsochrone = new Isochrone(iLeg, iIsochrone);
		// Continue numbering after the run's last path id so the new points get the ids that
		// follow it.
		pathId = mRun.getLastPathId();
        double dOrthodromicDistance = GeoMath.distance(lat1, lon1, lat2, lon2);
        
		boolean isAtNight;
		// The night check only runs when a night loss is configured, and it uses the step's start
		// time and the start position.
		if (nightEfficiencyLoss > 0) {		
			isAtNight = RoutingTools.isAtNight(new Date(currentDate), lat1, lon1);
		}
		else {
			isAtNight = false;
		}
		
		// Partner speed limit settings
		String mPartnerPassword =  MD5.MD5_Hash(prefs.getString("partner_authentication", ""));
		if (mPartnerPassword.equals("8ad7c7e65aafee7102ab1a5ca0ce7326")) {
			if (!isVr && prefs.getBoolean("bp_slow_the_boat", false)) {
				Date start = RoutingTools.initializeStartTime(prefs.getString("bp_slow_the_boat_start_date_time1_utc", ""));
				bpStartMillis = start.getTime();
				bpDurationHours = Integer.parseInt(prefs.getString("bp_slow_the_boat_duration_hours1", "24"));
				// Hours to milliseconds, e.g. the default 24 gives an end 86,400,000 ms after the
				// start.
				bpEndMillis = start.getTime() + bpDurationHours*60*60*1000;
				
				// Compute bp fraction and bp active status
				// Initial time
				long t1 = currentDate;
				// Final time;
				long t2 =  currentDate+timeStep*60000L;
				// The four cases measure how much of the step [t1, t2] falls inside the cap
				// window; bpFraction is that share of the step.
				if (bpStartMillis <= t1 && bpEndMillis >= t2) {
					// active for entire timestep
					bpSlowActive = true;
					bpFraction = 1;
				}
				else if (bpStartMillis < t1 && bpEndMillis > t1 && bpEndMillis < t2 && timeStep >0) {
					// started before timestep, ended during the timestep
					bpSlowActive = true;
					// E.g. timeStep 60 with the window ending 15 minutes after t1: 900,000 /
					// 3,600,000 = 0.25.
					bpFraction = (bpEndMillis - t1) / (timeStep*60.*1000.);
				}
				else if (bpStartMillis > t1 && bpStartMillis < t2 && bpEndMillis > t2 && timeStep >0) {
					// started during the timestep, ended after the timestep
					bpSlowActive = true;
					// (t1 + step) equals t2, so this is (t2 − start) / step, e.g. a start 40
					// minutes into a 60-minute step gives 20/60 ≈ 0.33.
					bpFraction = ((t1 + timeStep*60.*1000) - bpStartMillis) / (timeStep*60.*1000.);
				}
				else if (bpStartMillis > t1 && bpEndMillis < t2 && timeStep >0) {
					// started and ended during the timestep
					bpSlowActive = true;
					// Window wholly inside the step: its length over the step, e.g. 30 minutes in
					// 60 gives 0.5.
					bpFraction = (bpEndMillis - bpStartMillis) / (timeStep*60.*1000);
				}
				else {
					bpSlowActive = false;
					bpFraction = 0;
				}
				// Get the speed limit
				bpSpeedLimit = Double.parseDouble(prefs.getString("bp_slow_the_boat_speed_limit1", "0"));
			}
		}
		
		// Caps the fan used for maxDegree at a full circle.
		int twaWindow = Math.min(360, mTWAWindow); // Limit the window to a full circle
	
		double mCurrentAngle;
		
		// Half the fan, so headings run from the reference course minus this value upward.
		double maxDegree = (double) twaWindow / 2d;
		
		Boat.BestPoint mBestPoint = mBoat.new BestPoint();
		slowZones = mSlowZoneArrayList;
		int k;
		// One heading per angleWindow degrees, using integer division, e.g. 360/10 gives k =
		// 1..36.
		for (k=1;k<=mTWAWindow/angleWindow;k++) {
			tackPenaltyApplied = 0;
			vmgAdjusted = 0;
			sailChangeApplied = 0;
			
			// Calculate the current angle
			mCurrentAngle = (mAlpha1 - maxDegree + (double) (k-1) * angleWindow + 360d) % 360;  // In order to start with the lower value possible
			// Great-circle routing fans around the orthodromic direction instead of mAlpha1.
			if (greatCircleRouting)
				mCurrentAngle = (mOrthodromicDirection - maxDegree + (double) (k-1) * angleWindow + 360d) % 360;
			
			// Use passed wind speed and direction
			constantWindDirection = windData[3];
			constantWindSpeed = windData[2];

			// Defaults used when no position file is given.
			String sail = prefs.getString("start_sail", "jib");
			boolean raceStart = prefs.getBoolean("race_start", false);
			
			boolean coursePruned = false;
			int startTack = 0;

			// If a position file exists check for previous sail and tack
			if (positionFile != null) {
				sail = positionFile.getPosition().getSailName();
				// Get tack from position file
				startTack = Wind.calcTack(positionFile.getPosition().getCap(), constantWindDirection);
				
				if (positionFile.getPosition().getDistanceparcourue() == 0)
					raceStart = true;

				coursePruned = positionFile.getPosition().getDistancerestante() > 0;

			} 

			// Get current, then surface wind speed and direction
			double U_Current_Surface = currentData[2];
			double V_Current_Surface = currentData[3];
			// Wind speed and direction relative to the water, combining wind and current.
			double mUGRDSTWA = Wind.calcSWS(windData, currentData);
			double mVGRDSTWA = Wind.calcSWD(windData, currentData);
			double calcWindAngle;
			double mCTW;
	        // The angle is rounded to a whole degree and the course is moved by the rounding
	        // difference, e.g. heading 45 with angle 43.6 gives angle 44 and course 45 − 44 + 43.6
	        // = 44.6.
	        if (roundWindAngle) {
		   	    	calcWindAngle = Math.round(Wind.calcWindAngle(mCurrentAngle, mVGRDSTWA)); // swa
		   	    	// Correct mCTW if roundWindAngle is checked
		   	    	mCTW = mCurrentAngle - calcWindAngle + Wind.calcWindAngle(mCurrentAngle, mVGRDSTWA);
	        }
	        else {
	        	mCTW = mCurrentAngle;
	        	calcWindAngle = Wind.calcWindAngle(mCurrentAngle, mVGRDSTWA);
	        }
	        if (debug) Log.v(TAG, "===================\nk=" + k + "\n --Wind--\nmCTW0 : "+
	  		     		String.format("%1$,.2f", mCurrentAngle) +"\n"+"mUGRD : "+ String.format("%1$,.2f", windData[0]) +
	  		     		" mVGRD : "+ String.format("%1$,.2f", windData[1]) +"\n"+"mTWS : "+
	  		     		String.format("%1$,.2f", constantWindSpeed) +" mTWD : "+ String.format("%1$,.2f", constantWindDirection)+"\n"+
	  		     		"mSWS : "+ String.format("%1$,.2f", mUGRDSTWA) +" mSWD : "+ String.format("%1$,.2f", mVGRDSTWA)+ " mSWA : "+ String.format("%1$,.2f", calcWindAngle)+
	  		     		"\n--Current--\nmUOGRD : "+ String.format("%1$,.2f", currentData[0]) +" mVOGRD : "+ String.format("%1$,.2f", currentData[1])+"\n"+
			     		"mCurSpeed : "+ String.format("%1$,.2f", U_Current_Surface) +" mCurDirection : "+ String.format("%1$,.2f", V_Current_Surface));
	        
			// Get the best speed through the water to the wind
			mBestPoint = mBoat.getSpeedThroughWater(mUGRDSTWA, calcWindAngle, isVr, vrFoils, mBestPoint);
			double mSTW;
			Sail vmgBestSail;
			Point VMG;
			double mTWA;
			mSTW = mBestPoint.getBoatSpeed();
			vmgBestSail = mBestPoint.getBestSail();
			
			// Recalculate STW based on tack or sail change if penalties are checked. 
			double mSTWPenalized = mSTW;
			// Penalised speed mixes full speed for the rest of the step with pct speed for the
			// manoeuvre time, e.g. STW 8, 1.25 of 60 minutes, pct 0.5: 8×(1−0.0208)+0.5×8×0.0208 ≈
			// 7.92.
			if (tackPenalty && coursePruned && raceStart == false) {
				// Recompute STW if tack penalty applies
				if (Wind.calcTack(mCTW, constantWindDirection) != startTack) {
					mSTWPenalized = (1-(tackPenaltySeconds/(double)timeStep))*mSTW + tackPenaltyPct*mSTW*tackPenaltySeconds/(double)timeStep;
					tackPenaltyApplied = 1;
				}
			}
			// Only applied when no tack penalty was applied on this heading, so the two never
			// stack; it starts from mSTWPenalized, which then equals mSTW.
			if (sailChangePenalty && tackPenaltyApplied == 0 && coursePruned && raceStart == false) {
				// Recompute STW if sail change penalty applies
				if (!sail.equalsIgnoreCase(vmgBestSail.getName())) {
					mSTWPenalized = (1-(sailChangePenaltySeconds/(double)timeStep))*mSTWPenalized + mSTWPenalized*sailChangePenaltyPct*sailChangePenaltySeconds/(double)timeStep;
					sailChangeApplied = 1;
				}
			}
	
	        // Compute VMG
			VMG = vmgBestSail.getVelocityMadeGood(mUGRDSTWA, calcWindAngle, roundWindAngle);
	
			double mVMG = VMG.getBoatSpeed();
			mTWA = VMG.getTrueWindAngle();
	
	        // Get the slow zone efficiency for the start point
			if (slowZone) {
				this.slowZoneEfficiency = SlowZoneCheck.getSlowZoneEfficiency(lat1, lon1, mSlowZoneArrayList);
				if (slowZoneDebug) Log.d (TAG, "Coords: " + lat1 + " / " + lon1 + " | slow zone efficiency: " + slowZoneEfficiency);
			}
			
	    	// Apply the speed limit over the active fraction of the time step
			if (bpSlowActive) {
				double limitedSTW = Math.min(mSTWPenalized, bpSpeedLimit);
				double limitedVMG = Math.min(mVMG, bpSpeedLimit*Math.abs(Math.cos(GeoMath.toRadians(mTWA))));
				mSTWPenalized = limitedSTW*bpFraction + mSTWPenalized*(1-bpFraction);
				mVMG = limitedVMG*bpFraction + mVMG*(1-bpFraction);
			}	
	        
			// Element [0] is the adjusted STW, [1] the adjusted VMG and [2] is cast to int and
			// stored in the point.
			double[] mBoatSpeed = RoutingTools.calcAdjBoatSpeed(mSTWPenalized, mVMG, mTWA, mUGRDSTWA, lowWindEfficiency,  highWindEfficiency,  isAtNight,  nightEfficiencyLoss,  mixedRouting,  mixedRoutingSpeedLimit,  mixedRoutingMotoringSpeed, windLimits, minWindLimitUp, minWindLimitDown, maxWindLimitUp, maxWindLimitDown, calcWindAngle, slowZone, slowZoneEfficiency, mUseFlowCourseSTWA, crossedSeaEfficiency);
			double mAdjSTW = mBoatSpeed[0];
			double mAdjVMG = mBoatSpeed[1];

			// Unless motoring, a course inside the VMG angle is sailed at the VMG speed
			if ((!mixedRouting || mAdjSTW != mixedRoutingMotoringSpeed) &&
			        ((calcWindAngle < mTWA && calcWindAngle < 90) || 
		            (calcWindAngle > mTWA && calcWindAngle > 90))) {
		        mAdjSTW = mAdjVMG / Math.abs(Math.cos(GeoMath.toRadians(calcWindAngle)));
		        
		        // Reduce boat speed by tack penalty if necessary
		    	if (tackPenalty) {
			        // This penalty uses tackPenalty alone, without the coursePruned and race-start
			        // tests above.
			        mAdjVMG = (1-(tackPenaltySeconds/(double)timeStep))*mAdjVMG + tackPenaltyPct*mAdjVMG*tackPenaltySeconds/(double)timeStep;
			        mAdjSTW = (1-(tackPenaltySeconds/(double)timeStep))*mAdjSTW + tackPenaltyPct*mAdjSTW*tackPenaltySeconds/(double)timeStep;
		    	}
		        vmgAdjusted = 1;
		        
		        mSTW = mAdjSTW;
			} 
			
			// Speed times minutes over 60, e.g. 6 for a 30-minute step gives 3.
			double D_T_W = mAdjSTW *(double)timeStep / 60;		// Distance through water
	        
	        // Convert to lat/lon
	        double[] mCoord =  GeoMath.destination(lat1, lon1, mCTW, D_T_W);
	        double mLatTemp = mCoord[0];
	        double mLonTemp = mCoord[1];
	        // Add ocean current to compute Speed/Direction over the ground
	        double mLat;
	        double mLon;
	        // Drift is only added for a positive current speed: the point moves along the current
	        // direction by speed × minutes / 60.
	        if (U_Current_Surface > 0) {
		        double[] mCoord1 = GeoMath.destination(mLatTemp, mLonTemp, V_Current_Surface, U_Current_Surface*(double)timeStep/60);
		        mLat = mCoord1[0];
		        mLon = mCoord1[1];
	        } else {
	        	mLat = mLatTemp;
	        	mLon = mLonTemp;
	        }
	        
	        // Over the ground boat speed
	        double mSOGTemp = GeoMath.addSpeeds(mAdjSTW, mCTW, U_Current_Surface, V_Current_Surface);
	        double mCOGTemp = GeoMath.addDirections(mAdjSTW, mCTW, U_Current_Surface, V_Current_Surface);
	        double mDOGTemp = mSOGTemp * timeStep/ 60.;
	
	        // Sea check results of the two VMG legs
			// if sea result = 1
			// if land result = 0
	        int[] isAtSeaResult1 = {1, 0};
	        int[] isAtSeaResult2 = {1, 0};
	        
	        // Intermediate point
	        double mLatVMG;
	        double mLonVMG;
	        double VMG_SOG;
	        double VMG_COG;
	        double VMG_DOG;
	        double VMG_CTW;
	        // Inside the VMG angle, the straight leg is replaced by two legs through an
	        // intermediate point: vmgPoint [0],[1] are its position, [2],[3] the first leg's
	        // course and distance, [4],[5] the second leg's course and water distance, and [6] the
	        // first leg's time in minutes.
	        if ((!mixedRouting || mAdjSTW != mixedRoutingMotoringSpeed) &&
	               (mSOGTemp > 0 && ((calcWindAngle < mTWA && calcWindAngle < 90) || 
	                               (calcWindAngle > mTWA && calcWindAngle > 90)))) {
	        	double[] vmgPoint = RoutingTools.calcIntermediatePointIfInsideVMGAngle(lat1, lon1, mLatTemp, mLonTemp, mAdjSTW, mCTW, mUGRDSTWA, mVGRDSTWA, calcWindAngle, mAdjVMG, mTWA, mBoat, (double)timeStep, lowWindEfficiency, highWindEfficiency, isAtNight, nightEfficiencyLoss, mixedRouting, mixedRoutingSpeedLimit, mixedRoutingMotoringSpeed, windLimits, minWindLimitUp, minWindLimitDown, maxWindLimitUp, maxWindLimitDown);
	        	mAdjSTW = mAdjVMG / Math.abs(Math.cos(GeoMath.toRadians(mTWA)));
	        	mCTW = vmgPoint[4];
	        	D_T_W = vmgPoint[5];
	        	mSOGTemp = GeoMath.addSpeeds(mAdjSTW, mCTW, U_Current_Surface, V_Current_Surface);
	        	mCOGTemp = GeoMath.addDirections(mAdjSTW, mCTW, U_Current_Surface, V_Current_Surface);
	        	// Over-ground distance for the second leg only, over the step minus the first
	        	// leg's time.
	        	mDOGTemp = mSOGTemp * (((double)timeStep - vmgPoint[6]) / 60.);
		        if (debug) Log.v(TAG, "-- inside VMG -- ");
		        
		        // First leg: start point to intermediate point
		        VMG_CTW = vmgPoint[2];
		        double vmgLegDistance = vmgPoint[3];
		        double vmgLegTime = vmgPoint[6];
		        // Distance over time in hours, e.g. 2 over 20 minutes gives 6.
		        double vmgLegSpeed = vmgLegDistance / (vmgLegTime / 60.);
		        mLatVMG = vmgPoint[0];
		        mLonVMG = vmgPoint[1];
		        // Drift for the first leg uses only that leg's time.
		        if (U_Current_Surface > 0) {
			        // Add ocean current to the intermediate point
		        	double[] mCoordVMG = GeoMath.destination(mLatVMG, mLonVMG, V_Current_Surface, vmgLegTime*U_Current_Surface/60.);
		        	mLatVMG = mCoordVMG[0];
		        	mLonVMG = mCoordVMG[1];
		        }
		        VMG_SOG = GeoMath.addSpeeds(vmgLegSpeed, VMG_CTW, U_Current_Surface, V_Current_Surface);
		        VMG_COG = GeoMath.addDirections(vmgLegSpeed, VMG_CTW, U_Current_Surface, V_Current_Surface);
		        VMG_DOG = VMG_SOG * (vmgPoint[6] / 60.);
	
				// Both legs are checked against the shoreline; the second leg ends at the position
				// before current drift.
				if (mUseShoreline) {
					// Check both legs (start:VMG, VMG:end) against the shoreline
		            isAtSeaResult1 = ShorelineShapefile.checkAtSeaAndIntersecting(lat1, lon1, mLatVMG, mLonVMG, mUseShoreline, mIsocroneCheckIntersections);
		            isAtSeaResult2 = ShorelineShapefile.checkAtSeaAndIntersecting(mLatVMG, mLonVMG, mLatTemp, mLonTemp, mUseShoreline, mIsocroneCheckIntersections);
				}
	        } 
	        else {
	        	// Zero coordinates mark "no intermediate point"; later code tests both for 0, and
	        	// mTWA falls back to the heading's actual wind angle.
	        	mLonVMG = 0;
	        	VMG_SOG = 0;
	        	VMG_COG = 0;
	        	VMG_DOG = 0;
	        	VMG_CTW = 0;
	        	mTWA = calcWindAngle;
	        	mLatVMG = 0;
	        }
	
	        // Calculate COG/SOG with current
	        double[] COG = GeoMath.calc_sog_cog(mCurrentAngle, mSTW, V_Current_Surface, U_Current_Surface);
	        double mSOG = COG[0];
	        double mCOG = COG[1];
	        double mDOG = mSOG * timeStep / 60;
	
	        double[] mCoord1 = GeoMath.destination(lat1, lon1, mCOG, mDOG);
	        double mLatwt = mCoord1[0];
	        double mLonwt = mCoord1[1];
	
	        // Check the line between the isochrone point and the start point
	        // if sea result = 1
			// if land result = 0
	        int isAtSea;
	        int anyLeg;
	        if (mUseShoreline) {	            
		        int[] isAtSeaResult = ShorelineShapefile.checkAtSeaAndIntersecting(mLat, mLon, lat1, lon1, mUseShoreline, mIsocroneCheckIntersections);
	            // Multiplying the three sea flags makes any land result 0; anyLeg is 1 if any of
	            // the three lines reports a crossing.
	            isAtSea = isAtSeaResult[0] * isAtSeaResult1[0] * isAtSeaResult2[0];
	            anyLeg = Math.min(1, isAtSeaResult[1] + isAtSeaResult1[1] + isAtSeaResult2[1]);
	        } 
	        else {
	            isAtSea = 1;
	            anyLeg = 0;
	        } 
	        
			if (debug) Log.v(TAG, "iLeg + 1 before: " + String.format("%1$,2d", iLeg+1) +"\n"+ 
    	    		"isAtSea : "+ isAtSea +"\n"+ "mXing : "+ anyLeg + "\n\n");

	        // Distance and bearing from the new point to the end point
	        double dDistanceToEnd = GeoMath.distance(mLat, mLon, lat2, lon2);
	        double bearing_to_end = GeoMath.bearing(mLat, mLon, lat2, lon2);
			
	        // Distance and bearing from the start point to the new point
	        double dOrthodromicDistance_new = GeoMath.distance(lat1, lon1, mLat, mLon);
            double bearing_sub;
            if (dOrthodromicDistance_new > 0)
            	bearing_sub = GeoMath.bearing(lat1, lon1, mLat, mLon);
            else
            	bearing_sub = mCTW;
            // Distance from VMG point to finish point
	        double dVMGDistance_new;
	        // With no intermediate point the VMG distance to the finish is stored as 0.
	        if (mLatVMG == 0 && mLonVMG == 0) {
	        	dVMGDistance_new = 0;
	        } else {
	        	dVMGDistance_new = GeoMath.distance(mLatVMG, mLonVMG, lat2, lon2);
	        }
	        
	        // Round the bearing to the nearest sector
	        double bearing_sub_rounded_temp; 
	        // Adding half a sector then dropping the remainder rounds to the nearest sector, e.g.
	        // bearing 47 with sector 10 gives 52 → 50, and 356 gives 361 → 360, which wraps to 0.
	        bearing_sub_rounded_temp = bearing_sub+  0  + mIsocroneSector / 2d;   // Middle of the arc
	        int bearing_sub_rounded = (int) (bearing_sub_rounded_temp - (bearing_sub_rounded_temp % mIsocroneSector));
	        if (bearing_sub_rounded >= 360)
	        		bearing_sub_rounded = bearing_sub_rounded - 360;  	
	        
	        String track_to_take;
	        // Leg 0 keys the track on the orthodromic direction; later legs take the bearing path
	        // of the last best route point stored at isochrones.get(iLeg).
	        if (iLeg==0) {
	        	track_to_take = String.valueOf((int)mOrthodromicDirection) + "/" + String.valueOf(bearing_sub_rounded);
	        } else {
	        	// track_to_take is (the bearing_path of the last best route point from the previous leg)
	        	track_to_take = String.valueOf( mRun.getIsochrones().get(iLeg).getBestRoutePoints().get(mRun.getIsochrones().get(iLeg).getBestRoutePoints().size()-1).getBearing_path() ) + "/" + String.valueOf(bearing_sub_rounded);
	        }
	        
	        double bearing_aim_temp = bearing_to_end + 0;
	        // Truncates to a whole degree, e.g. 359.7 becomes 359; 360 wraps to 0.
	        int bearing_aim = (int) (bearing_aim_temp - (bearing_aim_temp % 1));
	        if (bearing_aim >= 360)
	        	bearing_aim = bearing_aim - 360;
	        	
		    if (debug) {
		    	Log.v(TAG, "iLeg + 1 : " + String.format("%1$,2d", iLeg+1) +"\n"+ 
	    	    		"isAtSea : "+ isAtSea +"\n"+ "mXing : "+ anyLeg +"\n"+
	    	    		"startLat : "+ String.format("%1$,.2f", lat1) +" startLng : "+ String.format("%1$,.2f", lon1) +"\n"+
	    	    		"mLat : "+ String.format("%1$,.2f", mLatTemp) +" mLng : "+ String.format("%1$,.2f", mLonTemp) +"\n"+
	    	    		"mLatWithCurrent : "+ String.format("%1$,.2f", mLat) +" mLngWithCurrent : "+ String.format("%1$,.2f", mLon) +"\n\n"+
	    	    		"mLatwt : "+ String.format("%1$,.2f", mLatwt) +" mLngwt : "+ String.format("%1$,.2f", mLonwt) +"\n"+
	    	    		"mCurSpeed : "+ String.format("%1$,.2f", U_Current_Surface) +" mCurDirection : "+ String.format("%1$,.2f", V_Current_Surface)+"\n"+"mVMG : "+ String.format("%1$,.2f", mAdjVMG) +"\n"+"mCTW : "+ String.format("%1$,.2f", mCTW) +" mSTW : "+ String.format("%1$,.2f", mAdjSTW) +" mDTW : "+ String.format("%1$,.2f", D_T_W)+"\n"+
	    	    		"mCOG : "+ String.format("%1$,.2f", mCOGTemp) +" mSOG : "+ String.format("%1$,.2f", mSOGTemp) +" mDOG : "+ String.format("%1$,.2f", mDOGTemp)+"\n"+"mCOGwt : "+ String.format("%1$,.2f", mCOG) +" mSOGwt : "+ String.format("%1$,.2f", mSOG) +" mDOGwt : "+ String.format("%1$,.2f", mDOG));
		    }
	
	        pathId++;
	        
	        String path_id_path;    // pathId is a particular path
	        // Parent/child id pair: 0 on the first leg, else the path id of the previous leg's
	        // last best route point.
	        if (iLeg==0) {
	        	path_id_path =  String.valueOf(0) + "/" + String.valueOf(pathId);
	        } 
	        else {
	        	// path_id_path is (the pathId from the previous leg)
	        	path_id_path =  String.valueOf( mRun.getIsochrones().get(iLeg).getBestRoutePoints().get(mRun.getIsochrones().get(iLeg).getBestRoutePoints().size()-1).getPath_id_path() ) + "/" + String.valueOf(pathId);
	        }
	
	        // Only sea points without crossings can be flagged as top; one that used an
	        // intermediate point is not flagged when tackInsideIsochrone is false.
	        if (isAtSea == 1 && anyLeg == 0) {
	        	int isTopInSector;
	        	int isOverallTopInSector;
	        	int isOverallTop;
				if (!tackInsideIsochrone && (mLatVMG != 0 || mLonVMG != 0)) {
		            isTopInSector = 0;
		            isOverallTopInSector = 0;
		            isOverallTop = 0;
				}
				else {
		            isTopInSector = 1;
		            isOverallTopInSector = 1;
		            isOverallTop = 1;
				}
				
				// The point's time is the end of the step, currentDate plus timeStep minutes.
				currentPoint = new RoutingPoint(pathId, iLeg+1, currentDate+60000*timeStep, k, 
						bearing_sub_rounded, path_id_path, track_to_take, 
						dOrthodromicDistance_new, bearing_sub,
						dDistanceToEnd, bearing_to_end,
						lat1, lon1, mLat, mLon,
						constantWindSpeed, constantWindDirection, mUGRDSTWA, mVGRDSTWA, mTWA, 0.0, 0.0, 0.0,
						U_Current_Surface, V_Current_Surface, mCOGTemp, mSOGTemp, mDOGTemp,
						mCTW, mAdjSTW, D_T_W,
						isTopInSector, isOverallTopInSector, isOverallTop,
						isAtSea, anyLeg,
						mLatVMG, mLonVMG,
						VMG_SOG, VMG_COG, VMG_DOG, VMG_CTW, (int) mBoatSpeed[2],
						iIsochrone, dOrthodromicDistance, mOSDOrthodromicDistance, dVMGDistance_new, bearing_aim, 
						vmgBestSail.getName(), Wind.calcTack(mCTW, constantWindDirection), tackPenaltyApplied, vmgAdjusted, sailChangeApplied, (double) timeStep, mUGRDTWS, mVGRDTWD, mWindVelocitySTWA, mWindDirectionSTWA, mUseFlowCourseSTWA);
	        } 
	        else {
		        // Land or crossing points are still kept, with all three top flags 0.
		        currentPoint = new RoutingPoint(pathId, iLeg+1, currentDate+60000*timeStep, k, 
		        		bearing_sub_rounded, path_id_path, track_to_take, 
		        		dOrthodromicDistance_new, bearing_sub,
						dDistanceToEnd, bearing_to_end,
						lat1, lon1, mLat, mLon,
						constantWindSpeed, constantWindDirection, mUGRDSTWA, mVGRDSTWA, mTWA, 0.0, 0.0, 0.0, 
						U_Current_Surface, V_Current_Surface, mCOGTemp, mSOGTemp, mDOGTemp,
						mCTW, mAdjSTW, D_T_W,
						0, 0, 0,
						isAtSea, anyLeg,
						mLatVMG, mLonVMG,
						VMG_SOG, VMG_COG, VMG_DOG, VMG_CTW, (int) mBoatSpeed[2], 
						iIsochrone, dOrthodromicDistance, mOSDOrthodromicDistance, dVMGDistance_new, bearing_aim,
						vmgBestSail.getName(), Wind.calcTack(mCTW, constantWindDirection), tackPenaltyApplied, vmgAdjusted, sailChangeApplied, (double) timeStep, mUGRDTWS, mVGRDTWD, mWindVelocitySTWA, mWindDirectionSTWA, mUseFlowCourseSTWA);
	        }
	        // Every heading adds a point, including rejected ones.
	        mIsochrone.addRoutingPoint(currentPoint);
		}

		int i;
		ArrayList<RoutingPoint> calculatedIsochronePoints = mIsochrone.getCalculatedIsochronePoints();
		ArrayList<RoutingPoint> selectedIsochronePoints = new ArrayList<RoutingPoint>();
		// Copies only points whose best-for-sector flag is 1 into the selected list.
		for (i=0;i<calculatedIsochronePoints.size(); i++) {
			int mIsBestPathForSector = calculatedIsochronePoints.get(i).getIs_best_path_for_sector();
			if (mIsBestPathForSector == 1) {
				selectedIsochronePoints.add(calculatedIsochronePoints.get(i));
			}
		}
		mIsochrone.setSelectedIsochronePoints(selectedIsochronePoints);
		// k is the loop count plus one here, so k - 1 is stored: 36 headings store 36.
		mIsochrone.setCalculatedPointsCount(k - 1);
		// The run itself is modified and also returned.
		mRun.getIsochrones().add(mIsochrone);
        
	    mRun.setCalculatedPointsCount(k - 1);
		return mRun;
	}

}
