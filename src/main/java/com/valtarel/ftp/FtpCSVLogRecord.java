/*
 * Mutable holder for one navigation sample: a time in milliseconds, latitude and longitude, COG,
 * SOG, HDG, STW, AWS, AWA, TWS, TWA and TWD, plus an STW target and STW efficiency. Callers fill
 * it through the constructor, can change it through the setters, and read it back through the
 * getters or as a single line from toString.
 */
package com.valtarel.ftp;

public class FtpCSVLogRecord 
{
    private double lat;
    private double lon;
    private long timeMilli;
    private double cog;
    private double sog;
    private double hdg;
    private double stw;
    private double aws;
    private double awa;
    private double tws;
    private double twa;
    private double twd;
    private double stwTarget;
    private double stwEfficiency;
    
    /**
     * Parameters come in a different order from the fields (time first, then lat and lon), so
     * callers must follow this list.
     */
    public FtpCSVLogRecord (long time, double lat, double lon, double cog, double sog, double hdg, double stw, double aws, double awa,
    		double tws, double twa, double twd, double stwTarget, double stwEfficiency )
    {
        this.timeMilli = time;
        this.lat = lat;
        this.lon = lon;
        this.cog = cog;
        this.sog = sog;
        this.hdg = hdg;
        this.stw = stw;
        this.aws = aws;
        this.awa = awa;
        this.tws = tws;
        this.twa = twa;
        this.twd = twd;
        this.stwTarget = stwTarget;
        this.stwEfficiency = stwEfficiency;
    }
    
    /**
     * Most getters return a boxed Double built from a primitive field, so they never return null;
     * the time and the two STW target and efficiency values stay primitive.
     */
    public Double getAWA() {
		return awa;
	}


	public Double getAWS() {
		return aws;
	}


	public Double getCOG() {
		return cog;
	}


	public Double getHDG() {
		return hdg;
	}


	public Double getLAT() {
		return lat;
	}


	public Double getLON() {
		return lon;
	}

	public Double getSOG() {
		return sog;
	}


	public Double getSTW() {
		return stw;
	}

	public double getSTW_Efficiency() {
		return stwEfficiency;
	}
	public double getSTW_Target() {
		return stwTarget;
	}


	public Double getTWA() {
		return twa;
	}


	public Double getTWD() {
		return twd;
	}


	public Double getTWS() {
		return tws;
	}

	public long getTimeMilli() {
        return timeMilli;
    }    

 
	public void setAWA(double awa) {
		this.awa = awa;
	}

	public void setAWS(double aws) {
		this.aws = aws;
	}

	public void setCOG(double cog) {
		this.cog = cog;
	}


	public void setHDG(double hdg) {
		this.hdg = hdg;
	}


	public void setLAT(double lat) {
		this.lat = lat;
	}


	public void setLON(double lon) {
		this.lon = lon;
	}

	public void setSOG(double sog) {
		this.sog = sog;
	}

	public void setSTW(double stw) {
		this.stw = stw;
	}
	
	public void setSTW_Efficiency(double stwEfficiency) {
		this.stwEfficiency = stwEfficiency;
	}
	
	public void setSTW_Target(double stwTarget) {
		this.stwTarget = stwTarget;
	}

	public void setTWA(double twa) {
		this.twa = twa;
	}


	public void setTWD(double twd) {
		this.twd = twd;
	}


	public void setTWS(double tws) {
		this.tws = tws;
	}

    public void setTimeMilli(long timeMilli) {
        this.timeMilli = timeMilli;
    }
    
    /**
     * Writes every field as name=value in a fixed order, starting with the time, which makes it
     * handy for logging one record per line.
     */
    @Override
    public java.lang.String toString()
    {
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
                '}';
    }

}
