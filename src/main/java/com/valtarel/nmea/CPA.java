/*
 * Holds the result of one closest-point-of-approach calculation. CPAMath.calcCpa creates it and
 * fills it through the setters. When the calculation is skipped, for example because a vessel has
 * zero course and speed or the geometry is degenerate, the field defaults remain as markers.
 */
package com.valtarel.nmea;

public class CPA {

    /**
     * 999 is the value kept when no CPA was computed.
     */
    private double cpa = 999;
    private double bearingAtCpa = 0.0;
    private double relativedistanceToCpa = 0.0;
    private double timeToCpa = 999.0;
    private int crossingBehind=-1; // -2 = no close intersection, -1 = not calculated, 0 = crossing ahead, 1 = crossing behind

    public double getBearingAtCpa() {
        return bearingAtCpa;
    }

    public double getCpa() {
        return cpa;
    }

    public int getCrossingBehind() {
        return crossingBehind;
    }

    public double getRelativedistanceToCpa() {
        return relativedistanceToCpa;
    }


    /**
     * The primitive field is autoboxed, so this never returns null.
     */
    public Double getTimeToCpa() {
        return timeToCpa;
    }

    public void setBearingAtCpa(double bCpa) {
        this.bearingAtCpa = bCpa;
    }

    public void setCpa(double cpa) {
        this.cpa = cpa;
    }

    public void setRelativedistanceToCpa(double distanceToCpa) {
        this.relativedistanceToCpa = distanceToCpa;
    }

    public void setTimeToCpa(double time) {
        this.timeToCpa = time;
    }

    public void setcrossingBehind(int crossingBehind){this.crossingBehind = crossingBehind;}

    @Override
    public String toString() {
        // "%1$,.5f" gives five decimals with locale grouping, for example 1234.5 becomes
        // "1,234.50000" in an English locale.
        return "CPA{" +
                "cpa=" + String.format("%1$,.5f", cpa) +
                ", bearingAtCpa=" + bearingAtCpa+
                ", relativedistanceToCpa=" + String.format("%1$,.5f",relativedistanceToCpa)+
                ", timeToCpa=" + String.format("%1$,.5f",timeToCpa)+
                ", crossingBehind=" +crossingBehind+
                '}';
    }

}
