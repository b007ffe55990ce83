/*
 * Holds one point of a computed route as a mutable record: position, motion over ground and
 * through water, wind, waves, sail, tack and penalty flags, set through public fields, setters or
 * constructors. Time is kept twice: timenr as epoch milliseconds and timestamp as a UTC text of
 * the form yyyy-MM-ddTHH:mm:ssZ. The shared dateFormat converts in each direction:
 * setTimenr(String) parses text into timenr, and setTimestamp(long) formats milliseconds into
 * timestamp. No setter updates the other time field, so callers must keep the two consistent
 * themselves.
 */
package com.valtarel.weather_routing;

import android.util.Log;

import com.valtarel.paid.SplashActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class WaypointRouting {
	public static final String TAG = "WaypointRouting";
	/**
	 * Taken for the SplashActivity class, so parse errors from setTimenr(String) are filed under
	 * that logger's category rather than this class.
	 */
	public Logger log = Logger.getLogger(SplashActivity.class);
	/**
	 * The 'T' and 'Z' are quoted literals, so the text itself carries no zone; the zone comes from
	 * setTimeZone, which both conversion methods set to UTC before each use.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	public int id;
	/**
	 * Epoch milliseconds; the long setter stores it directly, while the String overload fills it
	 * by parsing.
	 */
	public long timenr;
	public String timestamp;
	public String name;
	public double latitude, longitude;	
    public double courseOverGround;
    public double speedOverGround; 
    public double distanceOverGround;
    public double trueWindSpeed;
    public double trueWindDirection;
    public double surfaceWindAngle;
    public double distToWaypoint; 
    /**
     * Held as a double, and its getter and setter also use double, unlike the int flags further
     * down.
     */
    public double isMotoring;
    public double currentSpeed;
    public double currentDirection;
    public double courseThroughWater;
    public double speedThroughWater;
    public double remDistToRouteEnd;
    public String sail_name;
    public int tack;
    public double htsgw;
    public double wvdir;
    public double wvper;
    public double swdir;
    /**
     * Stored as an int, but getIsXSea widens it to a double when returned.
     */
    public int isXSea;
    public int is_tack_penalty;
    public int is_tack_inside_penalty;
    public int is_sail_change_penalty;
    
    
	
	public double getCourseOverGround() {
		return courseOverGround;
	}
	public double getCourseThroughWater() {
		return courseThroughWater;
	}
	public double getCurrentDirection() {
		return currentDirection;
	}
	public double getCurrentSpeed() {
		return currentSpeed;
	}
	public double getDistToWaypoint() {
		return distToWaypoint;
	}
	public double getDistanceOverGround() {
		return distanceOverGround;
	}
	public double getHtsgw() {
		return htsgw;
	}
	public int getId() {
		return this.id;
	}
	public double getIsMotoring() {
		return isMotoring;
	}
	public double getIsXSea() {
		return isXSea;
	}
	
	public int getIs_sail_change_penalty() {
		return is_sail_change_penalty;
	}
	public int getIs_tack_inside_penalty() {
		return is_tack_inside_penalty;
	}
	public int getIs_tack_penalty() {
		return is_tack_penalty;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public String getName() {
		return name;
	}
	
	public double getRemDistToRouteEnd() {
		return remDistToRouteEnd;
	}
	public String getSail_name() {
		return sail_name;
	}
	public double getSpeedOverGround() {
		return speedOverGround;
	}
	public double getSpeedThroughWater() {
		return speedThroughWater;
	}
	
	public double getSurfaceWindAngle() {
		return surfaceWindAngle;
	}
	public double getSwdir() {
		return swdir;
	}
	
	public int getTack() {
		return tack;
	}
	
	
	public long getTimenr() {
		return timenr;
	}
	public String getTimestamp() {
		return timestamp;
	}
	
	public double getTrueWindDirection() {
		return trueWindDirection;
	}
	public double getTrueWindSpeed() {
		return trueWindSpeed;
	}

	public double getWvdir() {
		return wvdir;
	}
	public double getWvper() {
		return wvper;
	}
	public void setCourseOverGround(double courseOverGround) {
		this.courseOverGround = courseOverGround;
	}
	public void setCourseThroughWater(double courseThroughWater) {
		this.courseThroughWater = courseThroughWater;
	}
	public void setCurrentDirection(double currentDirection) {
		this.currentDirection = currentDirection;
	}
	public void setCurrentSpeed(double currentSpeed) {
		this.currentSpeed = currentSpeed;
	}
	public void setDistToWaypoint(double distToWaypoint) {
		this.distToWaypoint = distToWaypoint;
	}
	public void setDistanceOverGround(double distanceOverGround) {
		this.distanceOverGround = distanceOverGround;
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
	
	public void setIs_sail_change_penalty(int is_sail_change_penalty) {
		this.is_sail_change_penalty = is_sail_change_penalty;
	}
	public void setIs_tack_inside_penalty(int is_tack_inside_penalty) {
		this.is_tack_inside_penalty = is_tack_inside_penalty;
	}
	public void setIs_tack_penalty(int is_tack_penalty) {
		this.is_tack_penalty = is_tack_penalty;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public void setRemDistToRouteEnd(double remDistToRouteEnd) {
		this.remDistToRouteEnd = remDistToRouteEnd;
	}
	public void setSail_name(String sail_name) {
		this.sail_name = sail_name;
	}
	public void setSpeedOverGround(double speedOverGround) {
		this.speedOverGround = speedOverGround;
	}
	public void setSpeedThroughWater(double speedThroughWater) {
		this.speedThroughWater = speedThroughWater;
	}
	
	
	public void setSurfaceWindAngle(double surfaceWindAngle) {
		this.surfaceWindAngle = surfaceWindAngle;
	}
	public void setSwdir(double swdir) {
		this.swdir = swdir;
	}
	
	public void setTack(int tack) {
		this.tack = tack;
	}
	
	public void setTimenr(long timenr) {
		this.timenr = timenr;
	}
	
	/**
	 * Parses the text in UTC and stores the result in milliseconds. On a ParseException the error
	 * goes to both the Android log and the log4j logger, and timenr keeps whatever value it had
	 * before.
	 */
	public void setTimenr(String time) {
		// time string
		
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		 Date parsedDate;
		try {
			parsedDate = dateFormat.parse(time);
		} catch (ParseException e) {
			Log.e(TAG, "ParseException: " + e.getMessage(), e);
			log.error("WaypointRouting SetTimenr ParseException: " + e.getMessage());
			// Null marks a failed parse, so the check below skips the assignment instead of
			// storing a bogus time.
			parsedDate = null;
		}
		
		if (parsedDate != null) {
			timenr  = parsedDate.getTime();
		}
	}
	
	/**
	 * The long is boxed and passed to DateFormat.format(Object), which treats a Number as epoch
	 * milliseconds; timenr is left untouched. For example, 0 formats to the UTC start of the epoch
	 * with a trailing Z.
	 */
	public void setTimestamp(long timestamp) {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.timestamp = dateFormat.format(timestamp);
	}
	/**
	 * Stored exactly as given, with no format check and no update of timenr.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public void setTrueWindDirection(double trueWindDirection) {
		this.trueWindDirection = trueWindDirection;
	}
	public void setTrueWindSpeed(double trueWindSpeed) {
		this.trueWindSpeed = trueWindSpeed;
	}
	public void setWvdir(double wvdir) {
		this.wvdir = wvdir;
	}
	public void setWvper(double wvper) {
		this.wvper = wvper;
	}
	
	/**
	 * Leaves every numeric field at zero and name, timestamp and sail_name null.
	 */
	public WaypointRouting() {
		
	}
	public WaypointRouting(int id) {
		this.id = id;
	}
	
	public WaypointRouting(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Fills every data field except the three penalty flags, which stay zero. timenr is a boxed
	 * Long that is unboxed on assignment, so passing null throws a NullPointerException. timenr
	 * and timestamp are stored as given, without any check that they describe the same instant.
	 */
	public WaypointRouting(int id, Long timenr, String timestamp, String name, double latitude, double longitude,
			double cog, double sog, double dog, double tws, double twd, double twa,	double distToWaypoint,
			double isMotoring, double cs, double cd, double cog_w, double sog_w, double remDistToEnd,
			String sail_name, int tack, double htsgw, double wvdir, double wvper, double swdir,
			int isXSea) {
		
		this.id = id;
		this.timenr = timenr;
		this.timestamp = timestamp;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		
		
		// The short parameters map as follows: twa goes to surfaceWindAngle, cs and cd go to
		// currentSpeed and currentDirection, and cog_w and sog_w go to courseThroughWater and
		// speedThroughWater.
		this.courseOverGround = cog;
		this.speedOverGround = sog;
		this.distanceOverGround = dog;
		this.trueWindSpeed = tws;
		this.trueWindDirection = twd;
		this.surfaceWindAngle = twa;
		this.distToWaypoint = distToWaypoint;
		this.isMotoring = isMotoring; 
		this.currentSpeed = cs;
		this.currentDirection = cd;
		this.courseThroughWater = cog_w;
		this.speedThroughWater = sog_w;
		this.remDistToRouteEnd = remDistToEnd;
		this.sail_name = sail_name;
		this.tack = tack;
		this.htsgw = htsgw;
		this.wvdir = wvdir;
		this.wvper = wvper;
		this.swdir = swdir;
		this.isXSea = isXSea;
		
		
	}
	
	
	
	
}
