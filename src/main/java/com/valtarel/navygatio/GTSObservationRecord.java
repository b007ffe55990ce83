/*
 * Plain value holder for one observation report. It holds a timed float position tied to a boat,
 * an event and a uuid, plus wind, pressure, cloud, sea and air readings. The single constructor
 * stores every argument as given. The public fields can be read and written directly or through
 * the getters and setters, and toString prints them all.
 */
package com.valtarel.navygatio;

//Observation record for GTS
public class GTSObservationRecord {

    public long timeMilli;
    public float mLatitude;
    public float mLongitude;
    public String boat_id;
    public String event_id;
    public String uuid;
    /**
     * Primitive flags, so unlike those in GTSCommentRecord they can never be null. Their getters
     * use the isIs_ naming.
     */
    public boolean is_valid;
    public boolean is_public ;
    /**
     * No units or ranges are enforced. Each reading is stored exactly as passed.
     */
    public float tws;
    public float twd;
    public float pressure;
    public float nebulosity;
    public float sea_temperature;
    public float air_temperature;
    /**
     * Free-text fields. null is accepted and printed by toString as 'null' in quotes.
     */
    public String cloud_type;
    public String sea_state;
    /**
     * Recorded only as present or absent, with no amount.
     */
    public boolean precipitation;

    /**
     * Arguments follow the field declaration order exactly. The eight float arguments are told
     * apart only by their position.
     */
    public GTSObservationRecord(long timeMilli, float mLatitude, float mLongitude, String boat_id, String event_id, String uuid, boolean is_valid, boolean is_public, float tws, float twd, float pressure, float nebulosity, float sea_temperature, float air_temperature, String cloud_type, String sea_state, boolean precipitation) {
        this.timeMilli = timeMilli;
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.boat_id = boat_id;
        this.event_id = event_id;
        this.uuid = uuid;
        this.is_valid = is_valid;
        this.is_public = is_public;
        this.tws = tws;
        this.twd = twd;
        this.pressure = pressure;
        this.nebulosity = nebulosity;
        this.sea_temperature = sea_temperature;
        this.air_temperature = air_temperature;
        this.cloud_type = cloud_type;
        this.sea_state = sea_state;
        this.precipitation = precipitation;
    }

    public float getAir_temperature() {
        return air_temperature;
    }

    public void setAir_temperature(float air_temperature) {
        this.air_temperature = air_temperature;
    }

    public String getBoat_id() {
        return boat_id;
    }

    public void setBoat_id(String boat_id) {
        this.boat_id = boat_id;
    }

    public String getCloud_type() {
        return cloud_type;
    }

    public void setCloud_type(String cloud_type) {
        this.cloud_type = cloud_type;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public boolean isIs_public() {
        return is_public;
    }

    public void setIs_public(boolean is_public) {
        this.is_public = is_public;
    }

    public boolean isIs_valid() {
        return is_valid;
    }

    public void setIs_valid(boolean is_valid) {
        this.is_valid = is_valid;
    }

    public float getNebulosity() {
        return nebulosity;
    }

    public void setNebulosity(float nebulosity) {
        this.nebulosity = nebulosity;
    }

    /**
     * Uses the usual boolean getter form, while the two flags use isIs_public and isIs_valid.
     */
    public boolean isPrecipitation() {
        return precipitation;
    }

    public void setPrecipitation(boolean precipitation) {
        this.precipitation = precipitation;
    }

    public float getPressure() {
        return pressure;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public String getSea_state() {
        return sea_state;
    }

    public void setSea_state(String sea_state) {
        this.sea_state = sea_state;
    }

    public float getSea_temperature() {
        return sea_temperature;
    }

    public void setSea_temperature(float sea_temperature) {
        this.sea_temperature = sea_temperature;
    }

    public long getTimeMilli() {
        return timeMilli;
    }

    public void setTimeMilli(long timeMilli) {
        this.timeMilli = timeMilli;
    }

    /**
     * These wind accessors use lower-case names and float values, unlike the upper-case TWD and
     * TWS double accessors in GTSLogRecord.
     */
    public float getTwd() {
        return twd;
    }

    public void setTwd(float twd) {
        this.twd = twd;
    }

    public float getTws() {
        return tws;
    }

    public void setTws(float tws) {
        this.tws = tws;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public float getmLatitude() {
        return mLatitude;
    }

    public void setmLatitude(float mLatitude) {
        this.mLatitude = mLatitude;
    }

    public float getmLongitude() {
        return mLongitude;
    }

    public void setmLongitude(float mLongitude) {
        this.mLongitude = mLongitude;
    }

    @Override
    public String toString() {
        // Includes uuid, unlike GTSCommentRecord.toString. Strings are quoted, so a null one
        // prints as 'null'.
        return "GTSObservationRecord{" +
                "timeMilli=" + timeMilli +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", boat_id='" + boat_id + '\'' +
                ", event_id='" + event_id + '\'' +
                ", uuid='" + uuid + '\'' +
                ", is_valid=" + is_valid +
                ", is_public=" + is_public +
                ", tws=" + tws +
                ", twd=" + twd +
                ", pressure=" + pressure +
                ", nebulosity=" + nebulosity +
                ", sea_temperature=" + sea_temperature +
                ", air_temperature=" + air_temperature +
                ", cloud_type='" + cloud_type + '\'' +
                ", sea_state='" + sea_state + '\'' +
                ", precipitation=" + precipitation +
                '}';
    }
}
