/*
 * Holds one timestamped row of boat and wind readings: a long time value and seventeen doubles,
 * with public fields, getters, setters and a toString. Nothing is computed or checked, and every
 * value is stored and returned as given. The first eleven numeric getters return boxed Double and
 * the remaining six return primitive double, which matters to callers that compare the results.
 */
package com.valtarel.anemomind;

public class CSVLogRecord {

    /**
     * All seventeen numeric arguments are doubles, so passing two of them in the wrong order still
     * compiles. The order is LAT, LON, COG, SOG, HDG, STW, AWS, AWA, TWS, TWA and TWD, followed by
     * the target, efficiency and VMG values, and each one is copied straight into its matching
     * field.
     */
    public CSVLogRecord(long timeMilli, double LAT, double LON, double COG, double SOG, double HDG, double STW, double AWS, double AWA, double TWS, double TWA, double TWD, double STW_Target, double STW_Efficiency, double VMG, double VMG_Target, double VMG_target_Angle, double VMG_Target_Efficiency) {
        this.timeMilli = timeMilli;
        this.lat = LAT;
        this.lon = LON;
        this.cog = COG;
        this.sog = SOG;
        this.hdg = HDG;
        this.stw = STW;
        this.aws = AWS;
        this.awa = AWA;
        this.tws = TWS;
        this.twa = TWA;
        this.twd = TWD;
        this.stwTarget = STW_Target;
        this.stwEfficiency = STW_Efficiency;
        this.vmg = VMG;
        this.vmgTarget = VMG_Target;
        this.vmgTargetAngle = VMG_target_Angle;
        this.vmgTargetEfficiency = VMG_Target_Efficiency;
    }

    public long timeMilli;

    /**
     * The fields are primitive doubles, so they can never be null; the only constructor requires a
     * value for each of them.
     */
    public double lat;
    public double lon;
    public double cog;
    public double sog;
    public double hdg;
    public double stw;
    public double aws;
    public double awa;
    public double tws;
    public double twa;
    public double twd;
    public double stwTarget;
    public double stwEfficiency;
    public double vmg;
    public double vmgTarget;
    public double vmgTargetAngle;
    public double vmgTargetEfficiency;

    public long getTimeMilli() {return this.timeMilli;}
    /**
     * Autoboxes the primitive field into a Double, so the result is never null. Comparing two such
     * results with == compares references, so use equals or unbox first. The same holds for every
     * getter from getLAT through getTWD.
     */
    public Double getLAT() {
        return lat;
    }

    public Double getLON() {
        return lon;
    }

    public Double getCOG() {
        return cog;
    }
    public Double getSOG() {
        return sog;
    }

    public Double getHDG() {
        return hdg;
    }

    public Double getSTW() {
        return stw;
    }

    public Double getAWS() {
        return aws;
    }

    public Double getAWA() {
        return awa;
    }
    public Double getTWS() {
        return tws;
    }

    public Double getTWA() {
        return twa;
    }

    public Double getTWD() {
        return twd;
    }

    /**
     * From here on the getters return primitive double, so no boxing happens and == compares the
     * values.
     */
    public double getSTW_Target() {
        return stwTarget;
    }

    public double getSTW_Efficiency() {
        return stwEfficiency;
    }

    public double getVMG() {
        return vmg;
    }

    public double getVMG_Target() {
        return vmgTarget;
    }

    public double getVMG_target_Angle() {
        return vmgTargetAngle;
    }

    public double getVMG_Target_Efficiency() {
        return vmgTargetEfficiency;
    }

    public void setTimeMilli(long pTimeMilli)  {timeMilli = pTimeMilli;}

    /**
     * Every setter takes a primitive double, including those whose getters return Double. Passing
     * a null Double therefore throws NullPointerException when it is unboxed.
     */
    public void setLAT(double lat) {
        this.lat = lat;
    }

    public void setLON(double lon) {
        this.lon = lon;
    }

    public void setCOG(double cog) {
        this.cog = cog;
    }

    public void setSOG(double sog) {
        this.sog = sog;
    }

    public void setHDG(double hdg) {
        this.hdg = hdg;
    }

    public void setSTW(double stw) {
        this.stw = stw;
    }

    public void setAWS(double aws) {

        this.aws = aws;
    }

    public void setAWA(double awa) {
        this.awa = awa;
    }

    public void setTWS(double tws) {
        this.tws = tws;
    }

    public void setTWA(double twa) {
        this.twa = twa;
    }

    public void setTWD(double twd) {
        this.twd = twd;
    }

    public void setSTW_Target(double STW_Target) {
        this.stwTarget = STW_Target;
    }

    public void setSTW_Efficiency(double STW_Efficiency) {
        this.stwEfficiency = STW_Efficiency;
    }

    public void setVMG(double VMG) {
        this.vmg = VMG;
    }

    public void setVMG_Target(double VMG_Target) {
        this.vmgTarget = VMG_Target;
    }

    public void setVMG_target_Angle(double VMG_target_Angle) {
        this.vmgTargetAngle = VMG_target_Angle;
    }

    public void setVMG_Target_Efficiency(double VMG_Target_Efficiency) {
        this.vmgTargetEfficiency = VMG_Target_Efficiency;
    }

    /**
     * Labels use the constructor's parameter spellings, such as LAT and VMG_target_Angle, rather
     * than the field names, and values print in Double's default text form.
     */
    @Override
    public String toString() {
        return "CSVLogRecord{" +
                "timeMilli=" + timeMilli +
                ", LAT=" + lat +
                ", LON=" + lon +
                ", COG=" + cog +
                ", SOG=" + sog +
                ", HDG=" + hdg +
                ", STW=" + stw +
                ", AWS=" + aws +
                ", AWA=" + awa +
                ", TWS=" + tws +
                ", TWA=" + twa +
                ", TWD=" + twd +
                ", STW_Target=" + stwTarget +
                ", STW_Efficiency=" + stwEfficiency +
                ", VMG=" + vmg +
                ", VMG_Target=" + vmgTarget +
                ", VMG_target_Angle=" + vmgTargetAngle +
                ", VMG_Target_Efficiency=" + vmgTargetEfficiency +
                '}';
    }
}
