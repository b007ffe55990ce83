/*
 * Holds one AIS station's meteorological and hydrological readings as mutable fields keyed by its
 * MMSI. The id-only constructor leaves every reading at the Java default of zero, while the full
 * constructor sets all thirteen fields at once. Getters and setters read and write the fields
 * directly, with no checks on range or units. toString prints every field for logging.
 */
package com.valtarel.nmea;

/**
 * Meteo and hydro data reported by an AIS station.
 */
public class MeteoHydro {

	/**
	 * The station identifier, which is also the only value the short constructor requires.
	 */
	private int mmsi;
	private double latitude;
	private double longitude ;
	private double wind_speed;
	private int wind_direction;
	private double gust_speed;
	private int gust_direction;
	private double air_temperature;
	/**
	 * An int, unlike the temperatures and speeds, so any fractional pressure is lost before it
	 * reaches this object.
	 */
	private int air_pressure;
	private double current_speed;
	private int current_direction;
	private double water_temperature;
	/**
	 * A timestamp of the last update, set to 0 by the id-only constructor to mark an entry that
	 * has not been filled in yet.
	 */
	private long updated;

	/**
	 * Used to create an entry before any report has arrived; position and readings all stay zero.
	 */
	public MeteoHydro(int mmsi) {
		this.mmsi = mmsi;
		updated = 0;
	}

	/**
	 * The parameter order puts wind_direction before gust_speed, so callers must match this order;
	 * the assignment order in the body does not matter.
	 */
	public MeteoHydro(int mmsi, double latitude, double longitude,
	          double wind_speed, int wind_direction, double gust_speed,
					  int gust_direction, double air_temperature, int air_pressure,
					  double current_speed, int current_direction,
					  double water_temperature, long updated) {
		super();
		this.mmsi = mmsi;
		this.latitude = latitude;
		this.longitude = longitude;
		this.wind_speed = wind_speed;
		this.gust_speed = gust_speed;
		this.wind_direction = wind_direction;
		this.gust_direction = gust_direction;
		this.air_temperature = air_temperature;
		this.air_pressure = air_pressure;
		this.current_speed = current_speed;
		this.current_direction = current_direction;
		this.water_temperature = water_temperature;
		this.updated = updated;
	}

	/**
	 * The accessors do no validation, so callers are responsible for keeping units, ranges and the
	 * updated stamp consistent.
	 */
	public int getMmsi() {
		return mmsi;
	}

	public void setMmsi(int mmsi) {
		this.mmsi = mmsi;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getWind_speed() {
		return wind_speed;
	}

	public void setWind_speed(double wind_speed) {
		this.wind_speed = wind_speed;
	}

	public int getWind_direction() {
		return wind_direction;
	}

	public void setWind_direction(int wind_direction) {
		this.wind_direction = wind_direction;
	}

	public double getGust_speed() {
		return gust_speed;
	}

	public void setGust_speed(double gust_speed) {
		this.gust_speed = gust_speed;
	}

	public int getGust_direction() {
		return gust_direction;
	}

	public void setGust_direction(int gust_direction) {
		this.gust_direction = gust_direction;
	}

	public double getAir_temperature() {
		return air_temperature;
	}

	public void setAir_temperature(double air_temperature) {
		this.air_temperature = air_temperature;
	}

	public int getAir_pressure() {
		return air_pressure;
	}

	public void setAir_pressure(int air_pressure) {
		this.air_pressure = air_pressure;
	}

	public double getCurrent_speed() {
		return current_speed;
	}

	public void setCurrent_speed(double current_speed) {
		this.current_speed = current_speed;
	}

	public int getCurrent_direction() {
		return current_direction;
	}

	public void setCurrent_direction(int current_direction) {
		this.current_direction = current_direction;
	}

	public double getWater_temperature() {
		return water_temperature;
	}

	public void setWater_temperature(double water_temperature) {
		this.water_temperature = water_temperature;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	@Override
	public String toString() {
		// Appends the fields in declaration order inside "MeteoHydro{...}", giving one line per
		// station for the logs.
		StringBuilder builder = new StringBuilder();
		builder.append("MeteoHydro{mmsi=");
		builder.append(mmsi);
		builder.append(", latitude=");
		builder.append(latitude);
		builder.append(", longitude=");
		builder.append(longitude);
		builder.append(", wind_speed=");
		builder.append(wind_speed);
		builder.append(", wind_direction=");
		builder.append(wind_direction);
		builder.append(", gust_speed=");
		builder.append(gust_speed);
		builder.append(", gust_direction=");
		builder.append(gust_direction);
		builder.append(", air_temperature=");
		builder.append(air_temperature);
		builder.append(", air_pressure=");
		builder.append(air_pressure);
		builder.append(", current_speed=");
		builder.append(current_speed);
		builder.append(", current_direction=");
		builder.append(current_direction);
		builder.append(", water_temperature=");
		builder.append(water_temperature);
		builder.append(", updated=");
		builder.append(updated);
		builder.append("}");

		return builder.toString();
	}


}
