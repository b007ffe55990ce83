/*
 * Keeps a named, numbered position with an altitude, and answers navigation questions about it
 * from a caller's current position, speed and course. Bearing and distance come from GeoMath, each
 * measured from the given position to this waypoint. Time to go divides that distance by the
 * velocity made good on course, which comes from projecting speed onto the bearing.
 */
package com.valtarel.paid;

public class Waypoint {

	public int id;
	public String name;
	public double latitude;
	public double longitude;
	public double altitude;

	public double getAltitude()
	{
		return altitude;
	}

	public double getBearingToWaypoint(double latitude, double longitude) {

		return GeoMath.bearing(latitude, longitude, this.latitude, this.longitude);
	}

	/**
	 * @param lat current latitude
	 * @param lon current longitude
	 * @return the distance to the waypoint from the latitude, longitude specified
	 */
	public double getDistanceToWaypoint(double lat, double lon)
	{
		return GeoMath.distance(lat, lon, latitude, longitude);
	}

	/**
	 * Example: distance 12 with velocity made good 3 gives 4; the result stays 0.0 when the boat
	 * is not closing on the waypoint.
	 */
	public double getHoursToWaypoint(double latitude, double longitude, double speed, double course){

		double timeToDestination = 0.0;
		double vqmg = getVelocityMadeonCourse(latitude, longitude, speed, course);
		double distance = getDistanceToWaypoint(latitude, longitude);

		// A zero or negative velocity made good would give an infinite or negative time, so only
		// positive values divide.
		if(vqmg>0){
			timeToDestination = distance / vqmg;
		}
		return timeToDestination;
	}

	public int getId()
	{
		return id;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Projects speed onto the line to the waypoint: speed times the cosine of the angle between
	 * bearing and course. For example, speed 6 and an angle of 60 degrees give 3; an angle past 90
	 * degrees gives a negative result.
	 */
	public double getVelocityMadeonCourse(double latitude, double longitude, double speed, double course){
		double vmg = 0.0;
		double bearing = getBearingToWaypoint(latitude, longitude);

		double angle = GeoMath.getAngle2Directions(bearing, course);

		double angleRadians = GeoMath.toRadians(angle);

		double cosHeading = Math.cos(angleRadians);
		vmg = speed * cosHeading;
		return vmg;
	}


	public Waypoint(double latitude, double longitude)
	{
		this.id = 0;
		// The id is still 0 here, so the default name is always "WP_0".
		this.name = "WP_" + Integer.toString(this.id);
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = 0.0;
	}

	public void setAltitude(double altitude)
	{
		this.altitude = altitude;
	}

	public void setId(Integer id)
	{
		// The name is not rebuilt, so a default "WP_" name keeps its old id.
		this.id = id.intValue();
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Waypoint() {
		this.id = 0;
		this.name = "WP_" + Integer.toString(this.id);
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.altitude = 0.0;
	}

	public Waypoint(int id) {
		this.id = id;
		this.name = "WP_" + Integer.toString(this.id);
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.altitude = 0.0;
	}

	public Waypoint(int id, double latitude, double longitude) {
		this.id = id;
		this.name = "WP_" + Integer.toString(this.id);
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = 0.0;
	}

	public Waypoint(int id, String name) {
		this.id = id;
		this.name = name;
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.altitude = 0.0;
	}

	public Waypoint(int id, String name, double latitude, double longitude) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = 0.0;
	}

}
