/*
 * Holds one boat-status log entry: timestamp, float position, boat and event identifiers, a uuid,
 * two nullable Boolean flags and a free-text status string. Each field is public and also has a
 * getter and setter with no checks. toString lists every field, uuid included, for debugging.
 */
package com.valtarel.navygatio;

public class GTSStatusRecord {
    public long timeMilli;
    public float mLatitude;
    public float mLongitude;
    public String boat_id;
    public String event_id;
    public String uuid;
    /**
     * Boxed so the validity and public flags can be left null; code that unboxes them must handle
     * that case.
     */
    public Boolean is_valid;
    public Boolean is_public;
    public String status;

    /**
     * The arguments are taken in the same order the fields are declared, ending with the status
     * text.
     */
    public GTSStatusRecord(long timeMilli, float mLatitude, float mLongitude, String boat_id, String event_id, String uuid, Boolean is_valid, Boolean is_public, String status) {
        this.timeMilli = timeMilli;
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.boat_id = boat_id;
        this.event_id = event_id;
        this.uuid = uuid;
        this.is_valid = is_valid;
        this.is_public = is_public;
        this.status = status;
    }

    public long getTimeMilli() {
        return timeMilli;
    }

    public float getmLatitude() {
        return mLatitude;
    }

    public float getmLongitude() {
        return mLongitude;
    }

    public String getBoat_id() {
        return boat_id;
    }

    public String getEvent_id() {
        return event_id;
    }

    public String getUuid() {
        return uuid;
    }

    public Boolean getIs_valid() {
        return is_valid;
    }

    public Boolean getIs_public() {
        return is_public;
    }

    public String getStatus() {
        return status;
    }

    public void setTimeMilli(long timeMilli) {
        this.timeMilli = timeMilli;
    }

    public void setmLatitude(float mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setmLongitude(float mLongitude) {
        this.mLongitude = mLongitude;
    }

    public void setBoat_id(String boat_id) {
        this.boat_id = boat_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setIs_valid(Boolean is_valid) {
        this.is_valid = is_valid;
    }

    public void setIs_public(Boolean is_public) {
        this.is_public = is_public;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Strings are wrapped in single quotes, while numbers and flags are printed bare, so a null
     * string shows as 'null' and a null flag as null.
     */
    public String toString(){
        return "GTSStatusRecord{" +
                "timeMilli=" + timeMilli +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", boat_id='" + boat_id + '\'' +
                ", event_id='" + event_id + '\'' +
                ", uuid='" + uuid + '\'' +
                ", is_valid=" + is_valid +
                ", is_public=" + is_public +
                ", status='" + status + '\'' +
                '}';
    }



}
