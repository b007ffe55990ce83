/*
 * Holds one current sample: a position in degrees, u and v components in m/s, an optional
 * timestamp in milliseconds, and an E6 Point built from the position when constructed.
 * getKnotsCurr and getDegCurr compute speed and angle from u and v on each call. The other members
 * are plain accessors.
 */
package com.valtarel.current_atlas;

import android.graphics.Point;

public class CurrentPoint {
    public int atlasId;
    public int minZoomLevel;
    public Point point;
    public double latitude;
    public double longitude;
    public double uCurr;
    public double vCurr;
    public boolean precomputed;
    public long tideTimeMille;

    //-----------------------------------------------
    public CurrentPoint(double lat, double lon, double ucurr, double vcurr) {
        this.latitude = lat;
        this.longitude = lon;
        this.uCurr = ucurr;
        this.vCurr = vcurr;
        // Point x is latitude × 1e6 and y is longitude × 1e6, truncated to int; 48.5 becomes
        // 48500000. minZoomLevel defaults to 11.
        this.point = new Point((int)(latitude*1e6), (int)(longitude*1e6));
        this.precomputed = false;
        this.minZoomLevel = 11;
        this.tideTimeMille = 0;
    }

    //-----------------------------------------------
    public CurrentPoint(double lat, double lon, double ucurr, double vcurr, long time_stamp) {
        this.latitude = lat;
        this.longitude = lon;
        this.uCurr = ucurr;
        this.vCurr = vcurr;
        this.point = new Point((int)(latitude*1e6), (int)(longitude*1e6));
        this.precomputed = false;
        this.minZoomLevel = 11;
        this.tideTimeMille = time_stamp;
    }

    //-----------------------------------------------
    public CurrentPoint() {
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.uCurr = 0.0;
        this.vCurr = 0.0;
        this.point = new Point(0, 0);
        this.precomputed = false;
        this.minZoomLevel = 11;
        this.tideTimeMille = 0;
    }

    //-----------------------------------------------
    public int getAtlasId() {
        return atlasId;
    }

    //-----------------------------------------------
    // in KTS
    public double getKnotsCurr()
    {
        // in m/s
        double CurrentSpeedMpS = Math.sqrt(((uCurr) * (uCurr)) + ((vCurr) * (vCurr)));
        // 1 m/s is about 1.94384449 knots; u = 3, v = 4 gives 5 m/s, about 9.72 knots.
        double CurrentSpeedKts = 1.94384449 * CurrentSpeedMpS;
        return CurrentSpeedKts;
    }

    //-----------------------------------------------
    public double getDegCurr()
    {
        // Gives the angle from +v turning toward +u, cut down to whole degrees: (1,1) gives 45,
        // (1,-1) gives -45 + 180 = 135, (-1,-1) gives 45 + 180 = 225, and (-1,1) gives -45 + 360 =
        // 315.
        int TWD = 0;
        // in degrees
        if ((uCurr >= 0) && (vCurr >= 0)) {
            // first cadran
            TWD = (int)(Math.atan(uCurr / vCurr) * 180 / Math.PI);
        } else { // second cadran

            if ((uCurr >= 0) && (vCurr < 0)) {
                TWD = (int)((Math.atan(uCurr / vCurr) * 180 / Math.PI) + 180);
            }
            else
            { // third cadran
                // With u = 0 and v = 0 the first branch divides 0 by 0, giving NaN, and the int
                // cast turns that into 0.
                if ((uCurr <= 0) && (vCurr < 0))
                    TWD = (int)((Math.atan(uCurr / vCurr) * 180 / Math.PI) + 180);
                else {
                    // last cadran
                    if ((uCurr <= 0) && (vCurr >= 0))
                        TWD = (int)((Math.atan(uCurr / vCurr) * 180 / Math.PI) + 360);

                }
            }
        }
        return TWD;
    }

    //-----------------------------------------------
    public double getUCurr()
    {
        return uCurr;
    }

    //-----------------------------------------------
    public double getVCurr()
    {
        return vCurr;
    }

    //-----------------------------------------------
    public int getMinZoomLevel()
    {
        return minZoomLevel;
    }

    //-----------------------------------------------
    public double getLatitude()
    {
        return latitude;
    }

    //-----------------------------------------------
    public double getLongitude()
    {
        return longitude;
    }

    //-----------------------------------------------
    public Point getPoint()
    {
        return point;
    }

    //-----------------------------------------------
    public boolean getPrecomputed()
    {
        return this.precomputed;
    }

    //-----------------------------------------------
    public long getTideTimeMille() {
        return tideTimeMille;
    }

    //-----------------------------------------------
    public void setAtlasId(int i) {
        this.atlasId = i;
    }

    //-----------------------------------------------
    public void setLatitude(double l)
    {
        // Changing the latitude or longitude does not rebuild point, which keeps its value from
        // construction or setPoint.
        this.latitude = l;
    }

    //-----------------------------------------------
    public void setLongitude(double l)
    {
        this.longitude = l;
    }

    //-----------------------------------------------
    public void setMinZoomLevel(int i)
    {
        this.minZoomLevel = i;
    }

    //-----------------------------------------------
    public void setPoint(Point p)
    {
        this.point = p;
    }

    //-----------------------------------------------
    public void setPrecomputed(boolean b)
    {
        this.precomputed = b;
    }

    //-----------------------------------------------
    public void setTideTimeMilli(long timeMille) {
        this.tideTimeMille = timeMille;
    }

    //-----------------------------------------------
    public void setUCurr(double u)
    {
        this.uCurr = u;
    }

    //-----------------------------------------------
    public void setVCurr(double v)
    {
        this.vCurr = v;
    }
}
