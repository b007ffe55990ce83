/*
 * Plain record for one stored current value: ids for the record, harbor and atlas, a coefficient,
 * a high_tide_dt value, a position, u and v components and a long timestamp. Each field has a
 * getter and a setter.
 */
package com.valtarel.current_atlas;

public class CurrentRec {
    public int id;
    public int harbor_id;
    public int atlas_id;
    public int coefficient;
    public int high_tide_dt;
    public double latitude;
    public double longitude;
    public double ucurr;
    public double vcurr;
    public long timestamp;

    /**
     * Arguments go in field order: id, harbor_id, atlas_id, coefficient, high_tide_dt, latitude,
     * longitude, u, v, timestamp.
     */
    public CurrentRec(int id, int harbor_id, int atlas_id, int coeff, int htdt, double lat, double lon, double uc, double vc, long ts) {
        this.id = id;
        this.harbor_id = harbor_id;
        this.atlas_id = atlas_id;
        this.coefficient = coeff;
        this.high_tide_dt = htdt;
        latitude = lat;
        longitude = lon;
        ucurr = uc;
        vcurr = vc;
        timestamp = ts;
    }

    /**
     * Leaves every field at its Java default of zero, to be filled through the setters.
     */
    public CurrentRec() {

    }

    public int getId() {return id;}
    public int getHarborId() {return harbor_id;}
    public int getAtlasId() {return atlas_id;}
    public int getCoefficient() {return coefficient;}
    public int getHighTideDt() {return high_tide_dt;}
    public double getLongitude() {return longitude;}
    public double getLatitude() {return latitude;}
    public double getUCurr() {return ucurr;}
    public double getVCurr() {return vcurr;}
    public long getTimeStamp() {return timestamp;}

    public void setId(int i) {id = i;}
    public void setHarborId(int h) {harbor_id = h;}
    public void setAtlasId(int a) {atlas_id = a;}
    public void setCoefficient(int c) {coefficient = c;}
    public void setHighTideDt(int h) {high_tide_dt = h;}
    public void setLongitude(double l) {longitude = l;}
    public void setLatitude(double l) {latitude = l;}
    public void setUCurr(double u) {ucurr = u;}
    public void setVCurr(double v) {vcurr = v;}
    public void setTimeStamp(long ts) {timestamp = ts;}
}
