/*
 * Holds a region as two GeoPoints that callers read and replace through getters and setters. The
 * region counts as active unless all four coordinates are exactly zero, so the no-argument
 * constructor gives an inactive region.
 */
package com.valtarel.customgribregion;

import org.osmdroid.util.GeoPoint;

public class CustomGribRegion
{
    public GeoPoint point1;
    public GeoPoint point2;

    public CustomGribRegion()
    {
        this.point1 = new GeoPoint(0d,0d);
        this.point2 = new GeoPoint(0d,0d);
    }

    public CustomGribRegion(GeoPoint point1, GeoPoint point2)
    {
        this.point1 = point1;
        this.point2 = point2;
    }

    public GeoPoint getGeoPoint1() {
        return point1;
    }

    public GeoPoint getGeoPoint2() {
        return point2;
    }

    public void setGeoPoint1(GeoPoint point1) {
        this.point1 = point1;
    }

    public void setGeoPoint2(GeoPoint point2) {
        this.point2 = point2;
    }

    public boolean isActive()
    {
        // A point on the equator at longitude 0 still makes the region active if the other point
        // differs, for example (0,0) and (10,0).
        return (this.point1.getLatitude() != 0 || this.point1.getLongitude() != 0 || this.point2.getLatitude() != 0 || this.point2.getLongitude() != 0);
    }
}
