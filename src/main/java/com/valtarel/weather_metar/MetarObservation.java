/*
 * Holds one METAR station reading as plain mutable fields with getters and setters, plus a bitmap
 * for drawing the point. The one-argument constructor fills every field with fixed defaults, so a
 * partly read record still has values. The no-argument constructor leaves the boxed and object
 * fields null and the int fields zero.
 */
package com.valtarel.weather_metar;

import android.graphics.Bitmap;

public class MetarObservation
{

    private static final String TAG = MetarObservation.class.getSimpleName();
    private String station_id;
    private String observation_time;
    /**
     * Boxed Doubles, so after the no-argument constructor they are null and unboxing them throws;
     * check before use.
     */
    private Double latitude;
    private Double longitude;
    private Double temp_c;
    /**
     * Plain ints, so they can never be null; a missing value shows up as the -9999 default or as
     * zero, depending on the constructor.
     */
    private int wind_dir_degrees;
    private int wind_speed_kt;
    private int wind_gust_kt;
    private Double sea_level_pressure_mb;
    private Double altim_in_hg;
    private Double elevation_m;
    private long obs_datetimemilli; // normalized date in milli seconds utc
    private Bitmap obs_bitmap; // point bitmap

    public static String getTAG() {
        return TAG;
    }

    public Double getAltim_in_hg() {
        return altim_in_hg;
    }

    public Double getElevation_m() {
        return elevation_m;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Bitmap getObs_bitmap() {
        return obs_bitmap;
    }

    public long getObs_datetimemilli() {
        return obs_datetimemilli;
    }

    public String getObservation_time() {
        return observation_time;
    }

    public Double getSea_level_pressure_mb() {
        return sea_level_pressure_mb;
    }

    public String getStation_id() {
        return station_id;
    }

    public Double getTemp_c() {
        return temp_c;
    }

    public int getWind_dir_degrees() {
        return wind_dir_degrees;
    }

    public int getWind_gust_kt() {
        return wind_gust_kt;
    }

    public int getWind_speed_kt() {
        return wind_speed_kt;
    }

    public void setAltim_in_hg(Double altim_in_hg) {
        this.altim_in_hg = altim_in_hg;
    }

    public void setElevation_m(Double elevation_m) {
        this.elevation_m = elevation_m;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setObs_bitmap(Bitmap obs_bitmap) {
        this.obs_bitmap = obs_bitmap;
    }

    public void setObs_datetimemilli(long obs_datetimemilli) {
        this.obs_datetimemilli = obs_datetimemilli;
    }

    public void setObservation_time(String observation_time) {
        this.observation_time = observation_time;
    }

    public void setSea_level_pressure_mb(Double sea_level_pressure_mb) {
        this.sea_level_pressure_mb = sea_level_pressure_mb;
    }

    public void setStation_id(String station_id) {
        this.station_id = station_id;
    }

    public void setTemp_c(Double temp_c) {
        this.temp_c = temp_c;
    }

    public void setWind_dir_degrees(int wind_dir_degrees) {
        this.wind_dir_degrees = wind_dir_degrees;
    }

    public void setWind_gust_kt(int wind_gust_kt) {
        this.wind_gust_kt = wind_gust_kt;
    }

    public void setWind_speed_kt(int wind_speed_kt) {
        this.wind_speed_kt = wind_speed_kt;
    }

    public MetarObservation() {}

    /**
     * The XML reader creates records through this constructor when a station id closes;
     * temperature defaults to -999.0, wind and pressure and elevation to -9999, and position to
     * 0.0.
     */
    public MetarObservation(String station_id)
    {
        this.station_id = station_id;
        // The default time string and the millisecond default below stay in place unless the
        // reader parses an observation time.
        this.observation_time = "2000-01-01T00:00:00Z";
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.temp_c = -999.0;
        this.wind_dir_degrees = -9999;
        this.wind_speed_kt = -9999;
        this.wind_gust_kt = -9999;
        this.sea_level_pressure_mb = -9999.0;
        this.altim_in_hg = -9999.0;
        this.elevation_m = -9999.0;
        this.obs_datetimemilli = 946684800000L;
    }

    /**
     * The bitmap is left out of the text.
     */
    @Override
    public String toString() {
        return "MetarObservation{" +
                "station_id='" + station_id + '\'' +
                ", observation_time='" + observation_time + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", temp_c=" + temp_c +
                ", wind_dir_degrees=" + wind_dir_degrees +
                ", wind_speed_kt=" + wind_speed_kt +
                ", wind_gust_kt=" + wind_gust_kt +
                ", sea_level_pressure_mb=" + sea_level_pressure_mb +
                ", altim_in_hg=" + altim_in_hg +
                ", elevation_m=" + elevation_m +
                ", obs_datetimemilli=" + obs_datetimemilli +
                '}';
    }
}
