/*
 * Plain data holder for one recorded position of a boat in a race: the race id, the boat's number
 * in that race, latitude, longitude, position_time and created. Every field is public and also
 * exposed through getters and setters, and nothing is validated or converted.
 */
package com.valtarel.race_tracking;

public class BoatPosition {
	public int id;
	public int race_id;
	public int boat_id_in_race;
	public double latitude;
	public double longitude;
	public long position_time;
	public long created;
	
	/**
	 * Leaves every field at 0, to be filled through the setters.
	 */
	public BoatPosition() {
	}

	/**
	 * Stores only the id, boat number, coordinates and position_time; race_id and created stay 0 until
	 * their setters run.
	 */
	public BoatPosition(int id, int boat_id_in_race, double latitude,
			double longitude, long position_time) {
		super();
		this.id = id;
		this.boat_id_in_race = boat_id_in_race;
		this.latitude = latitude;
		this.longitude = longitude;
		this.position_time = position_time;
	}

	public int getBoat_id_in_race() {
		return boat_id_in_race;
	}

	public long getCreated() {
		return created;
	}

	public int getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public long getPosition_time() {
		return position_time;
	}

	public int getRace_id() {
		return race_id;
	}

	public void setBoat_id_in_race(int boat_id_in_race) {
		this.boat_id_in_race = boat_id_in_race;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setPosition_time(long position_time) {
		this.position_time = position_time;
	}

	public void setRace_id(int race_id) {
		this.race_id = race_id;
	}
}
