package com.valtarel.weather_buoy_uk;

import android.graphics.Bitmap;

/**
 * Represents one UK buoy observation.
 *
 */
public class BuoyUkObservation {
	public static final String TAG = "BuoyUkObservation";

	/**
	 * Id of the station
	 */
    public String ukId;
	/**
	 * station or buoy name
	 */
	public String name;
	/**
	 * type of buoy
	 */
	public String type;
	/**
	 * poll and interval hold -9999 when the source field is missing or not numeric, so check for
	 * that value before using either as a count or a duration.
	 */
	public int poll;
	public int interval;
	/**
	 * Latitude and longitude also use -9999.0 for a missing value. It lies outside any real
	 * coordinate range, so it marks absence, but code that plots positions must test for it.
	 */
	public double latitude;
	public double longitude;
	public String site;
	/**
	 * observation timestamp
	 */
	public String timestampStr;
	/**
	 * wind_direction
	 */
	public double windDirection;
	/**
	 * wind_speed - meters per sec
	 */
	public double windSpeed;
	/**
	 * wind_gust - meters per sec
	 */
	public double windGust;
	/**
	 * significant_wave_height
	 */
	public double significantWaveHeight;
	/**
	 * average_wave_period
	 */
	public double averageWavePeriod;
	/**
	 * sea_level_pressure
	 */
	public double seaLevelPressure;
	/**
	 * air_temperature
	 */
	public double airTemperature;
	/**
	 * sea_surface_temperature
	 */
	public double seaSurfaceTemperature;


	/**
	 * observation bitmap image
	 */
    public Bitmap obsBitmap;
	/**
	 * Observation datetime - converted to milliseconds
	 */
	public long obsDatetimeMillis;

	/**
	 * Getter for the station's id
	 * 
	 * @return The id of the station
	 */
	public String getUk_id() {
		// Holds "" when the source entry had no id. The file reader calls contains on this value
		// to exclude stations, so it must not be null.
		return ukId;
	}

	/**
	 * Setter for the station's id
	 * 
	 * @param uk_id
	 *            The id of the station
	 */
	public void setUk_id(String uk_id) {
		this.ukId = uk_id;
	}

	/**
	 * Getter for the station name
	 * 
	 * @return The name of the station
	 */
	public String getName() {
		return name;
	}

	/**
	 * Setter for the station name
	 * 
	 * @param name
	 *            The name of the station
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Getter for the type
	 * 
	 * @return The type of the station
	 */
	public String getType() {
		return type;
	}

	/**
	 * Setter for the type
	 * 
	 * @param type
	 *            The type of the station
	 */
	public void setType(String type) {
		this.type = type;
	}

	public int getPoll() {
		return poll;
	}

	public void setPoll(int poll) {
		this.poll = poll;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * Getter for the latitude
	 * 
	 * @return The latitude of the buoy
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Setter for the latitude
	 * 
	 * @param latitude
	 *            The latitude of the buoy
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Getter for the longitude
	 * 
	 * @return The longitude of the buoy
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * Setter for the longitude
	 * 
	 * @param longitude
	 *            The longitude of the buoy
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Getter for the site
	 * 
	 * @return The site
	 */
	public String getSite() {
		return site;
	}

	/**
	 * Setter for the site
	 * 
	 * @param site
	 *            The site
	 */
	public void setSite(String site) {
		this.site = site;
	}

	/**
	 * Getter for the observation time stamp
	 * 
	 * @return The datetime string
	 */
	public String getTimestamp_str() {
		return timestampStr;
	}

	/**
	 * Setter for the observation time stamp
	 * 
	 * @param timestamp_str
	 *            The datetime string
	 */
	public void setTimestamp_str(String timestamp_str) {
		// Kept exactly as received. obsDatetimeMillis is derived from it separately, and setting
		// one never updates the other.
		this.timestampStr = timestamp_str;
	}

	/**
	 * Getter for the wind direction
	 * 
	 * @return The wind direction
	 */
	public double getWind_direction() {
		return windDirection;
	}

	/**
	 * Setter for the wind direction
	 * 
	 * @param wind_direction
	 *            The wind direction
	 */
	public void setWind_direction(double wind_direction) {
		this.windDirection = wind_direction;
	}

	/**
	 * Getter for the wind_speed (m/s)
	 * 
	 * @return The wind_speed (m/s)
	 */
	public double getWind_speed() {
		return windSpeed;
	}

	/**
	 * Setter for the wind speed (m/s)
	 * 
	 * @param wind_speed
	 *            The wind speed (m/s)
	 */
	public void setWind_speed(double wind_speed) {
		// The file reader passes the feed value through GeoMath.knotsToMetersPerSec before calling
		// this. A missing value is stored as -9999.0 without conversion, so the sentinel stays
		// recognisable.
		this.windSpeed = wind_speed;
	}

	/**
	 * Getter for the wind_gust (m/s)
	 * 
	 * @return The wind_gusts (m/s)
	 */
	public double getWind_gust() {
		return windGust;
	}

	/**
	 * Setter for the wind_gust (m/s)
	 * 
	 * @param wind_gust
	 *            The wind_gust (m/s)
	 */
	public void setWind_gust(double wind_gust) {
		this.windGust = wind_gust;
	}

	/**
	 * Getter for significant_wave_height
	 * 
	 * @return The significant_wave_height
	 */
	public double getSignificant_wave_height() {
		return significantWaveHeight;
	}

	/**
	 * Setter for significant_wave_height
	 * 
	 * @param significant_wave_height
	 *            The significant_wave_height
	 */
	public void setSignificant_wave_height(double significant_wave_height) {
		// As with the other measured values, -9999.0 here means missing or non-numeric, not a
		// reading. Averages or minima taken over many observations must skip it.
		this.significantWaveHeight = significant_wave_height;
	}

	/**
	 * Getter for average_wave_period
	 * 
	 * @return The average_wave_period
	 */
	public double getAverage_wave_period() {
		return averageWavePeriod;
	}

	/**
	 * Setter for average_wave_period
	 * 
	 * @param average_wave_period
	 *            The average_wave_period
	 */
	public void setAverage_wave_period(double average_wave_period) {
		this.averageWavePeriod = average_wave_period;
	}

	/**
	 * Getter for sea_level_pressure
	 * 
	 * @return The sea_level_pressure
	 */
	public double getSea_level_pressure() {
		return seaLevelPressure;
	}

	/**
	 * Setter for sea_level_pressure
	 * 
	 * @param sea_level_pressure
	 *            The sea_level_pressure
	 */
	public void setSea_level_pressure(double sea_level_pressure) {
		this.seaLevelPressure = sea_level_pressure;
	}

	/**
	 * Getter for air_temperature
	 * 
	 * @return The air_temperature
	 */
	public double getAir_temperature() {
		return airTemperature;
	}

	/**
	 * Setter for air_temperature
	 * 
	 * @param air_temperature
	 *            The air_temperature
	 */
	public void setAir_temperature(double air_temperature) {
		this.airTemperature = air_temperature;
	}

	/**
	 * Getter for sea_surface_temperature
	 * 
	 * @return The sea_surface_temperature
	 */
	public double getSea_surface_temperature() {
		return seaSurfaceTemperature;
	}

	/**
	 * Setter for sea_surface_temperature
	 * 
	 * @param sea_surface_temperature
	 *            The sea_surface_temperature
	 */
	public void setSea_surface_temperature(double sea_surface_temperature) {
		this.seaSurfaceTemperature = sea_surface_temperature;
	}


	public void setObs_bitmap(Bitmap obs_bitmap) {
		this.obsBitmap = obs_bitmap;
	}

	/**
	 * Getter for obs_datetimemilli
	 * 
	 * @return The obs_datetime in milliseconds
	 */
	public long getObs_datetimemilli() {
		// Returns 0 when the file reader could not parse the timestamp string, because the field
		// keeps its default. A reading exactly at the epoch would look the same.
		return obsDatetimeMillis;
	}

	/**
	 * Setter for obs_datetimemilli
	 * 
	 * @param obs_datetimemilli
	 *            The observation datetime in milliseconds
	 */
	public void setObs_datetimemilli(long obs_datetimemilli) {
		this.obsDatetimeMillis = obs_datetimemilli;
	}

    /**
     * Getter for the bitmap image for this observation
     * 
     * @return The bitmap for this observation
     */
    public Bitmap getObs_bitmap() {
        // Null unless setObs_bitmap was called; the file reader never sets it.
        return obsBitmap;
    }

    public static String getTAG() {
		return TAG;
	}

	@Override
	public String toString() {
		// The bitmap is left out. Null strings print as null, and missing numbers show as -9999 or
		// -9999.0.
		return "BuoyUkObservation{" +
                "uk_id='" + ukId + '\'' +
				", name='" + name + '\'' +
				", type='" + type + '\'' +
				", poll=" + poll +
				", interval=" + interval +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", site='" + site + '\'' +
				", timestamp_str='" + timestampStr + '\'' +
				", wind_direction=" + windDirection +
				", wind_speed=" + windSpeed +
				", wind_gust=" + windGust +
				", significant_wave_height=" + significantWaveHeight +
				", average_wave_period=" + averageWavePeriod +
				", sea_level_pressure=" + seaLevelPressure +
				", air_temperature=" + airTemperature +
				", sea_surface_temperature=" + seaSurfaceTemperature +
				", obs_datetimemilli=" + obsDatetimeMillis +
				'}';
	}
}
