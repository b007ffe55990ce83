/*
 * Holds a set of configuration values (flags, numeric settings, file names and a Route) as public
 * mutable fields, each paired with a getter and setter that read or write that field directly. The
 * constructor only binds the route, so every other field starts at Java's default (false, 0 or
 * null) until a caller assigns it. Because the fields are public, writing a field and calling its
 * setter change the same state. No setter validates, clamps or orders its input, and nothing here
 * synchronises access between threads.
 */
package com.valtarel.weather_routing;

import android.preference.PreferenceManager;

import com.valtarel.paid.Route;
import com.valtarel.paid.SailGribApp;

public class RoutingParameters {

	/**
	 * Held by reference: the constructor and setRoute store the object they are given, so later
	 * changes made to that Route are visible through this field.
	 */
	public Route route;
	public long startTime;
	public boolean useCurrent;
	public boolean autoParameters;
	public boolean greatCircleRouting;
	public boolean constantWind;
	public double constantWindSpeed;
	public double constantWindDirection;
	/**
	 * windLimits here and windLimit below are two independent flags with their own accessors
	 * (isWindLimits, isWindLimit); setting one never changes the other, so pick the pair
	 * deliberately.
	 */
	public boolean windLimits;
	public boolean continueAfterGribEnd;
	public boolean windLimit;
	/**
	 * The four limit values are stored exactly as given; nothing here orders them, so a max below
	 * its matching min, or a negative value, is accepted.
	 */
	public double maxWindLimitUp;
	public double maxWindLimitDown;
	public double minWindLimitUp;
	public double minWindLimitDown;
	/**
	 * Names are plain Strings, null until set; nothing in this class checks that they refer to
	 * anything that exists.
	 */
	public String polarName;
	public String windGribFileName;
	/**
	 * Both multipliers start at 0, not 1, because the constructor leaves them untouched; a speed
	 * multiplied by an unset multiplier becomes 0, e.g. 12 * 0 = 0.
	 */
	public double gribWindSpeedMultiplier, currentSpeedMultiplier;
	public boolean gribCurrent;
	public double low_wind_efficiency;
	public double highWindEfficiency;
	public double night_efficiency_loss;
	/**
	 * A boolean flag, separate from gribCurrent; unlike polarName and windGribFileName it holds no
	 * text.
	 */
	public boolean gribCurrentName;
	public double constantCurrentDirection;
	public double constantCurrentSpeed;
	public boolean constantCurrent;
	public boolean atlasCurrent;
	/**
	 * Whole number here, while RoutingPoint keeps its own incr_time as a double.
	 */
	public int incrTime;
	public int bearingSectorAngle;
	public int bearingSweepAngle;
	public double minSWAUp;
	public boolean landAvoidance;
	public boolean noGoZone;
	public String shorelineFileName;
	public boolean insideEllipse;
	public boolean mixedRouting;
	/**
	 * The explicit 0 is the same value the other numeric fields get implicitly.
	 */
	public double mixedRoutingSpeedLimit = 0;
	public double mixedRoutingMotoringSpeed;

	/**
	 * Stores route_ as given, null included; every other field keeps its default until set.
	 */
	public RoutingParameters(Route route_) {
		route = route_;

		//get default routing settings
		PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
	}

	public void initializeParameters(){
	}

	//setters and getters

	public boolean isLandAvoidance() {
		return landAvoidance;
	}

	public void setLandAvoidance(boolean landAvoidance) {
		this.landAvoidance = landAvoidance;
	}

	public boolean isNoGoZone() {
		return noGoZone;
	}

	public void setNoGoZone(boolean noGoZone) {
		this.noGoZone = noGoZone;
	}

	public String getShorelineFileName() {
		return shorelineFileName;
	}

	public void setShorelineFileName(String shorelineFileName) {
		this.shorelineFileName = shorelineFileName;
	}

	public boolean isInsideEllipse() {
		return insideEllipse;
	}

	public void setInsideEllipse(boolean insideEllipse) {
		this.insideEllipse = insideEllipse;
	}

	public boolean isMixedRouting() {
		return mixedRouting;
	}

	public void setMixedRouting(boolean mixedRouting) {
		this.mixedRouting = mixedRouting;
	}

	public double getMixedRoutingSpeedLimit() {
		return mixedRoutingSpeedLimit;
	}

	public void setMixedRoutingSpeedLimit(double mixedRoutingSpeedLimit) {
		this.mixedRoutingSpeedLimit = mixedRoutingSpeedLimit;
	}

	public double getMixedRoutingMotoringSpeed() {
		return mixedRoutingMotoringSpeed;
	}

	public void setMixedRoutingMotoringSpeed(double mixedRoutingMotoringSpeed) {
		this.mixedRoutingMotoringSpeed = mixedRoutingMotoringSpeed;
	}

	public boolean isAtlasCurrent() {
		return atlasCurrent;
	}

	public void setAtlasCurrent(boolean atlasCurrent) {
		this.atlasCurrent = atlasCurrent;
	}

	public boolean isConstantCurrent() {
		return constantCurrent;
	}

	public void setConstantCurrent(boolean constantCurrent) {
		this.constantCurrent = constantCurrent;
	}
	
	public double getConstantCurrentDirection() {
		return constantCurrentDirection;
	}

	public void setConstantCurrentDirection(double constantCurrentDirection) {
		this.constantCurrentDirection = constantCurrentDirection;
	}

	public double getConstantCurrentSpeed() {
		return constantCurrentSpeed;
	}

	public void setConstantCurrentSpeed(double constantCurrentSpeed) {
		this.constantCurrentSpeed = constantCurrentSpeed;
	}

	public boolean isUseCurrent() {
		return useCurrent;
	}

	public void setUseCurrent(boolean useCurrent) {
		this.useCurrent = useCurrent;
	}

	public boolean isGribCurrentName() {
		return gribCurrentName;
	}

	public void setGribCurrentName(boolean gribCurrentName) {
		this.gribCurrentName = gribCurrentName;
	}

	public double getGribWindSpeedMultiplier() {
		return gribWindSpeedMultiplier;
	}

	public void setGribWindSpeedMultiplier(double gribWindSpeedMultiplier) {
		this.gribWindSpeedMultiplier = gribWindSpeedMultiplier;
	}

	public double getNight_efficiency_loss() {
		return night_efficiency_loss;
	}

	public void setNight_efficiency_loss(double night_efficiency_loss) {
		this.night_efficiency_loss = night_efficiency_loss;
	}

	/**
	 * Accessor pair for the greatCircleRouting field; the method spelling differs from the field
	 * name, so search by the field when tracing where it is read or written.
	 */
	public boolean isGreatCcircleRouting() {
		return greatCircleRouting;
	}

	public void setGreatCcircleRouting(boolean greatCircleRouting) {
		this.greatCircleRouting = greatCircleRouting;
	}

	public boolean isGribCurrent() {
		return gribCurrent;
	}

	public void setGribCurrent(boolean gribCurrent) {
		this.gribCurrent = gribCurrent;
	}

	public Route getRoute() {
		return route;
	}

	/**
	 * Replaces the reference bound by the constructor; null is accepted without a check.
	 */
	public void setRoute(Route route) {
		this.route = route;
	}

	public double getMinSWAUp() {
		return minSWAUp;
	}

	public void setMinSWAUp(double minSWAUp) {
		this.minSWAUp = minSWAUp;
	}

	public double getConstantWindSpeed() {
		return constantWindSpeed;
	}

	public void setConstantWindSpeed(double constantWindSpeed) {
		this.constantWindSpeed = constantWindSpeed;
	}

	public double getConstantWindDirection() {
		return constantWindDirection;
	}

	public void setConstantWindDirection(double constantWindDirection) {
		this.constantWindDirection = constantWindDirection;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getWindGribFileName() {
		return windGribFileName;
	}

	public void setWindGribFileName(String windGribFileName) {
		this.windGribFileName = windGribFileName;
	}

	public double getCurrentSpeedMultiplier() {
		return currentSpeedMultiplier;
	}

	public void setCurrentSpeedMultiplier(double currentSpeedMultiplier) {
		this.currentSpeedMultiplier = currentSpeedMultiplier;
	}

	/**
	 * Reads windLimit, not windLimits; the other flag has its own getter further down.
	 */
	public boolean isWindLimit() {
		return windLimit;
	}

	public void setWindLimit(boolean windLimit) {
		this.windLimit = windLimit;
	}

	public double getMinWindLimitDown() {
		return minWindLimitDown;
	}

	public void setMinWindLimitDown(double minWindLimitDown) {
		this.minWindLimitDown = minWindLimitDown;
	}

	/**
	 * Reads windLimits, the flag kept apart from windLimit.
	 */
	public boolean isWindLimits() {
		return windLimits;
	}

	public void setWindLimits(boolean windLimits) {
		this.windLimits = windLimits;
	}

	public double getMaxWindLimitUp() {
		return maxWindLimitUp;
	}

	public void setMaxWindLimitUp(double maxWindLimitUp) {
		this.maxWindLimitUp = maxWindLimitUp;
	}

	public double getMaxWindLimitDown() {
		return maxWindLimitDown;
	}

	public void setMaxWindLimitDown(double maxWindLimitDown) {
		this.maxWindLimitDown = maxWindLimitDown;
	}

	public double getMinWindLimitUp() {
		return minWindLimitUp;
	}

	public void setMinWindLimitUp(double minWindLimitUp) {
		this.minWindLimitUp = minWindLimitUp;
	}

	public boolean isConstantWind() {
		return constantWind;
	}

	public void setConstantWind(boolean constantWind) {
		this.constantWind = constantWind;
	}

	public boolean isContinueAfterGribEnd() {
		return continueAfterGribEnd;
	}

	public void setContinueAfterGribEnd(boolean continueAfterGribEnd) {
		this.continueAfterGribEnd = continueAfterGribEnd;
	}

	public String getPolarName() {
		return polarName;
	}

	public void setPolarName(String polarName) {
		this.polarName = polarName;
	}

	public boolean isAutoParameters() {
		return autoParameters;
	}

	public void setAutoParameters(boolean autoParameters) {
		this.autoParameters = autoParameters;
	}

	public double getLow_wind_efficiency() {
		return low_wind_efficiency;
	}

	public void setLow_wind_efficiency(double low_wind_efficiency) {
		this.low_wind_efficiency = low_wind_efficiency;
	}

	public double getHighWindEfficiency() {
		return highWindEfficiency;
	}

	public void setHighWindEfficiency(double highWindEfficiency) {
		this.highWindEfficiency = highWindEfficiency;
	}

	public int getIncrTime() {
		return incrTime;
	}

	public void setIncrTime(int incrTime) {
		this.incrTime = incrTime;
	}

	public int getBearingSectorAngle() {
		return bearingSectorAngle;
	}

	public void setBearingSectorAngle(int bearingSectorAngle) {
		this.bearingSectorAngle = bearingSectorAngle;
	}

	public int getBearingSweepAngle() {
		return bearingSweepAngle;
	}

	/**
	 * Any int is stored, including 0 or negative values; there is no range check on either angle.
	 */
	public void setBearingSweepAngle(int bearingSweepAngle) {
		this.bearingSweepAngle = bearingSweepAngle;
	}
}
