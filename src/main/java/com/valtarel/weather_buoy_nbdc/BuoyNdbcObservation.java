/*
 * Holds one reading from one buoy station as a mutable set of public fields with matching getters
 * and setters. The file reader builds each instance with the no-argument constructor and fills it
 * through the setters. It stores -9999 for any measurement column that was not numeric, then sets
 * obs_datetimemilli from the date components as a UTC instant. Nothing here ties the fields
 * together: the date components and obs_datetimemilli are stored separately, so changing one does
 * not update the other.
 */
package com.valtarel.weather_buoy_nbdc;

import android.graphics.Bitmap;

/**
 * One observation of an NDBC weather buoy station.
 */

public class BuoyNdbcObservation {
    /**
     * Station identifier, copied as text from the first space-separated column of the file, so it
     * is never parsed as a number.
     */
    public String ndbc_id;
    public double latitude;     // latitude of the station
    public double longitude;    // longitude of the station
    public int obs_year;       // observation datetime  year
    /**
     * Month runs 1 to 12: the reader passes it unchanged to a Joda-Time DateTime, which rejects 0
     * or 13, unlike the 0-based months of java.util.Calendar.
     */
    public int obs_month;      //observation datetime month
    public int obs_day;        //observation datetime  day
    public int obs_hour;       //observation datetime hour. UTC always

    public int obs_minute;     //observation datetime minute
    /**
     * For this and every later measurement, the reader stores -9999 when the column is not
     * numeric, so callers must test for that value before drawing or averaging it.
     */
    public int wind_direction; // Wind direction
    public double wind_speed;      //Wind speed
    public double wind_gust;       //Peak gust speed
    public double significant_wave_height; //Significant wave height
    public double dominant_wave_period; // Dominant wave period
    public double average_wave_period; //Average wave period
    public int dominant_wave_direction;// Dominant wave direction
    public double sea_level_pressure;  //Sea level pressure
    public double sea_level_pressure_tendency; //Atmospheric pressure change
    public double air_temperature; //Air temperature
    public double sea_surface_temperature; //Sea surface temperature
    public double dewpoint; //Dewpoint temperature
    public double visibility; //Station visibility
    public double tide; //The water level
    /**
     * Milliseconds since the Unix epoch for the UTC instant of the date components; for example
     * year 1970, month 1, day 1, hour 0, minute 1 gives 60000.
     */
    public long obs_datetimemilli; //Converting date time components into long millisecond

    /**
     * Image for this observation; neither constructor sets it, so it stays null until
     * setObs_bitmap is called, and toString does not print it.
     */
    public Bitmap obs_bitmap;

    /**
     * Copies each argument into the field of the same name with no range checks; obs_datetimemilli
     * is taken as given rather than computed from the date arguments, so the caller must keep the
     * two in agreement.
     */
    public BuoyNdbcObservation(final String ndbc_id, final double latitude, final double longitude,
                               final int obs_year, final int obs_month, final int obs_day, final int obs_hour,
                               final int obs_minute, final int wind_direction, final double wind_speed, final double wind_gust,
                               final double significant_wave_height, final double dominant_wave_period, final double average_wave_period,
                               final int dominant_wave_direction, final double sea_level_pressure, final double sea_level_pressure_tendency,
                               final double air_temperature, final double sea_surface_temperature, final double dewpoint,
                               final double visibility, final double tide, final long obs_datetimemilli) {
        this.ndbc_id = ndbc_id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.obs_year = obs_year;
        this.obs_month = obs_month;
        this.obs_day = obs_day;
        this.obs_hour = obs_hour;
        this.obs_minute = obs_minute;
        this.wind_direction = wind_direction;
        this.wind_speed = wind_speed;
        this.wind_gust = wind_gust;
        this.significant_wave_height = significant_wave_height;
        this.dominant_wave_period = dominant_wave_period;
        this.average_wave_period = average_wave_period;
        this.dominant_wave_direction = dominant_wave_direction;
        this.sea_level_pressure = sea_level_pressure;
        this.sea_level_pressure_tendency = sea_level_pressure_tendency;
        this.air_temperature = air_temperature;
        this.sea_surface_temperature = sea_surface_temperature;
        this.dewpoint = dewpoint;
        this.visibility = visibility;
        this.tide = tide;
        this.obs_datetimemilli = obs_datetimemilli;
    }

    /**
     * Leaves every number at 0 and ndbc_id and obs_bitmap at null; a field that is never set
     * afterwards reads 0, not the -9999 missing marker the reader uses.
     */
    public BuoyNdbcObservation() {

    }

    /**
     * Getters return the fields directly; since the fields are also public, callers can read and
     * write them without these methods.
     */
    public String getNdbc_id() {
        return ndbc_id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getObs_year() {
        return obs_year;
    }

    public int getObs_month() {
        return obs_month;
    }

    public int getObs_day() {
        return obs_day;
    }

    public int getObs_hour() {
        return obs_hour;
    }

    public int getObs_minute() {
        return obs_minute;
    }

    public int getWind_direction() {
        return wind_direction;
    }

    public double getWind_speed() {
        return wind_speed;
    }

    public double getWind_gust() {
        return wind_gust;
    }

    public double getSignificant_wave_height() {
        return significant_wave_height;
    }

    public double getDominant_wave_period() {
        return dominant_wave_period;
    }

    public double getAverage_wave_period() {
        return average_wave_period;
    }

    public int getDominant_wave_direction() {
        return dominant_wave_direction;
    }

    public double getSea_level_pressure() {
        return sea_level_pressure;
    }

    public double getSea_level_pressure_tendency() {
        return sea_level_pressure_tendency;
    }

    public double getAir_temperature() {
        return air_temperature;
    }

    public double getSea_surface_temperature() {
        return sea_surface_temperature;
    }

    public double getDewpoint() {
        return dewpoint;
    }

    public double getVisibility() {
        return visibility;
    }

    public double getTide() {
        return tide;
    }

    public Bitmap getObs_bitmap() {
        return obs_bitmap;
    }

    public long getObs_datetimemilli() {
        return obs_datetimemilli;
    }

    /**
     * Setters assign without validation; setting any date component leaves obs_datetimemilli
     * unchanged.
     */
    public void setNdbc_id(String ndbc_id) {
        this.ndbc_id = ndbc_id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setObs_year(int obs_year) {
        this.obs_year = obs_year;
    }

    public void setObs_month(int obs_month) {
        this.obs_month = obs_month;
    }

    public void setObs_day(int obs_day) {
        this.obs_day = obs_day;
    }

    public void setObs_hour(int obs_hour) {
        this.obs_hour = obs_hour;
    }

    public void setObs_minute(int obs_minute) {
        this.obs_minute = obs_minute;
    }

    public void setWind_direction(int wind_direction) {
        this.wind_direction = wind_direction;
    }

    public void setWind_speed(double wind_speed) {
        this.wind_speed = wind_speed;
    }

    public void setWind_gust(double wind_gust) {
        this.wind_gust = wind_gust;
    }

    public void setSignificant_wave_height(double significant_wave_height) {
        this.significant_wave_height = significant_wave_height;
    }

    public void setDominant_wave_period(double dominant_wave_period) {
        this.dominant_wave_period = dominant_wave_period;
    }

    public void setAverage_wave_period(double average_wave_period) {
        this.average_wave_period = average_wave_period;
    }

    public void setDominant_wave_direction(int dominant_wave_direction) {
        this.dominant_wave_direction = dominant_wave_direction;
    }

    public void setSea_level_pressure(double sea_level_pressure) {
        this.sea_level_pressure = sea_level_pressure;
    }

    public void setSea_level_pressure_tendency(double sea_level_pressure_tendency) {
        this.sea_level_pressure_tendency = sea_level_pressure_tendency;
    }

    public void setAir_temperature(double air_temperature) {
        this.air_temperature = air_temperature;
    }

    public void setSea_surface_temperature(double sea_surface_temperature) {
        this.sea_surface_temperature = sea_surface_temperature;
    }

    public void setDewpoint(double dewpoint) {
        this.dewpoint = dewpoint;
    }

    public void setVisibility(double visibility) {
        this.visibility = visibility;
    }

    public void setTide(double tide) {
        this.tide = tide;
    }

    public void setObs_bitmap(Bitmap obs_bitmap) {
        this.obs_bitmap = obs_bitmap;
    }

    public void setObs_datetimemilli(long obs_datetimemilli) {
        this.obs_datetimemilli = obs_datetimemilli;
    }

    @Override
    public String toString() {
        // Lists every field except obs_bitmap in declaration order for logging; missing
        // measurements show as -9999.0 for doubles and -9999 for ints.
        return "BuoyNdbcObservation{" +
                "ndbc_id='" + ndbc_id + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", obs_year=" + obs_year +
                ", obs_month=" + obs_month +
                ", obs_day=" + obs_day +
                ", obs_hour=" + obs_hour +
                ", obs_minute=" + obs_minute +
                ", wind_direction=" + wind_direction +
                ", wind_speed=" + wind_speed +
                ", wind_gust=" + wind_gust +
                ", significant_wave_height=" + significant_wave_height +
                ", dominant_wave_period=" + dominant_wave_period +
                ", average_wave_period=" + average_wave_period +
                ", dominant_wave_direction=" + dominant_wave_direction +
                ", sea_level_pressure=" + sea_level_pressure +
                ", sea_level_pressure_tendency=" + sea_level_pressure_tendency +
                ", air_temperature=" + air_temperature +
                ", sea_surface_temperature=" + sea_surface_temperature +
                ", dewpoint=" + dewpoint +
                ", visibility=" + visibility +
                ", tide=" + tide +
                ", obs_datetimemilli=" + obs_datetimemilli +
                '}';
    }
}
