/*
 * Holds one track point, a latitude and longitude with a long timestamp named updated, and prints
 * all three in toString.
 */
package com.valtarel.nmea;

public class TrackPoint {
    public double latitude;
    public double longitude;
    public long updated;

    @Override
    public String toString() {
        return "TrackPoint{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", updated=" + updated +
                '}';
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getUpdated() {
        return updated;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * Sets all three fields. With no no-argument constructor, every point is created with a
     * position and a time.
     */
    public TrackPoint(double latitude, double longitude, long updated) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.updated = updated;
    }
}
