package com.valtarel.nmea;

import com.valtarel.paid.GeoMath;

public class CPAMath {


    /**
     * @param aLat Latitude of point A in Degree
     * @param aLon Longitude of point A in Degree
     * @param aCog Course Over Ground of point A in Degree
     * @param aSog Speed Over Ground of point A
     * @param bLat Latitude of point B in Degree
     * @param bLon Longitude of point B in Degree
     * @param bSog Speed Over Ground of point B
     * @param bCog Course Over Ground of point B in Degree
     * @return Object CPA {cpa, bearingAtCpa, relativedistanceToCpa, timeToCpa, crossingBehind(-2 = no close intersection, 0 = crossing ahead of point A, 1 = crossing behind of point A)}
     */
    public static CPA calcCpa(double aLat, double aLon, double aCog, double aSog, double bLat, double bLon, double bSog, double bCog) {

        CPA cpa = new CPA();

        // A vessel with both course and speed at 0 is treated as having no motion data, and the
        // defaults are returned unchanged.
        if ((aCog != 0 || aSog != 0) && (bCog != 0 || bSog != 0)) {
            // Calculate distance between both points
            double distance = GeoMath.distance(aLat, aLon, bLat, bLon);

            //Calculate Bearing of point B as seen from point A
            double bearingOfPointBFromA = GeoMath.loxo_bearing(aLat, aLon, bLat, bLon);

            //Calculate the relative course of point B compared to point A
            double bearingChangePointB = (aCog - bCog) % 360;
            // Keeps the degree value, because bearingCPA below needs degrees after the radian
            // conversion.
            double relPointB = bearingChangePointB;
            bearingChangePointB = GeoMath.toRadians(bearingChangePointB);

            //Calculate the bearing where the distance between both points proceeding constantly is at a minimum
            double angleDegree = Math.atan((Math.sin(bearingChangePointB) * aSog) / (bSog - Math.cos(bearingChangePointB) * aSog)) * (180 / Math.PI);
            // atan gives an angle within [-90, 90] degrees.
            double angle = GeoMath.toRadians(angleDegree);

            // 0 is excluded here. It occurs when sin(bearingChangePointB) is 0, for example
            // when both vessels steer 90°, so course difference 0. In that case sin(angle) would
            // be 0 in the next division, and the defaults are kept. So is NaN, from 0/0 when both
            // also sail at the same speed.
            if (angleDegree % 180 != 0 && !Double.isNaN(angleDegree)) {


                // Law of sines gives the speed of B relative to A.
                double relSogBToA = Math.sin(bearingChangePointB) * aSog / Math.sin(angle);

                //angle between the line A-B and the relative track of point B
                double bearingCPA = 360 - (180 - angleDegree - relPointB + aCog + 180) - (180 - bearingOfPointBFromA);

                // Get distance to CPA
                double distanceToCPA = distance * Math.cos(GeoMath.toRadians(bearingCPA));

                // Get CPA distance
                double CPA = Math.sin(GeoMath.toRadians(bearingCPA)) * distance;
                //convert to [0-360] range
                bearingCPA = (90 - bearingCPA + bearingOfPointBFromA) % 360;


                    /*Calculate time to CPA*/
                if (relSogBToA != 0) {
                    // Result is in distance units per speed unit. It is negative when
                    // distanceToCPA is negative, because cos(bearingCPA) is below 0.
                    double timeToCPA = distanceToCPA / relSogBToA;
                    cpa.setTimeToCpa(timeToCPA);
                } else {
                    // 999 matches the "no value" default of CPA.
                    cpa.setTimeToCpa(999.0);
                }


                // The sine carries the side on which B passes. Only the magnitude is stored.
                cpa.setCpa(Math.abs(CPA));
                cpa.setBearingAtCpa(bearingCPA);
                cpa.setRelativedistanceToCpa(distanceToCPA);

                //Calculate crossing behind

                double[] radialIntersection = GeoMath.radial_intersection(aLat, aLon, aCog, bLat, bLon, bCog);
                double bearingFromAToInterSection = GeoMath.loxo_bearing(aLat, aLon, radialIntersection[0], radialIntersection[1]);
                double bearingFromBToInterSection = GeoMath.loxo_bearing(bLat, bLon, radialIntersection[0], radialIntersection[1]);
                double distaneAToInterSection = GeoMath.distance(aLat, aLon, radialIntersection[0], radialIntersection[1]);
                // An intersection at (0,0) is taken as "none". The 100 is in GeoMath.distance
                // units.
                if (!(radialIntersection[0] == 0 && radialIntersection[1] == 0 || distaneAToInterSection > 100)) { //if radial intersection is > 100, we don't care as they are far away and are not expected to come near within the next hours

                    // Opposite Direction
                    if (Math.abs(((bearingFromAToInterSection - aCog) % 360 + 540) % 360 - 180) > 170) {
                        // The intersection lies behind A on its course. This counts as crossing
                        // behind and returns before the time comparison.
                        cpa.setcrossingBehind(1);
                        return cpa;
                    }


                    //time each vessel needs to reach the intersection of both tracks
                    double timeFromAToInterSection = GeoMath.distance(aLat, aLon, radialIntersection[0], radialIntersection[1]) / aSog;
                    // A bSog of 0 with a nonzero bCog yields Infinity. That is always >= the time
                    // for A, so the result is 1.
                    double timeFromBToInterSection = GeoMath.distance(bLat, bLon, radialIntersection[0], radialIntersection[1]) / bSog;


                    // B reaching the intersection no earlier than A means B passes astern of A.
                    if (timeFromBToInterSection >= timeFromAToInterSection) {
                        cpa.setcrossingBehind(1);
                    } else {
                        cpa.setcrossingBehind(0);
                    }
                } else {
                    cpa.setcrossingBehind(-2);
                }
            }
        }

        return cpa;
    }


}
