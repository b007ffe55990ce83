/*
 * Holds one racing-event log entry: a timestamp, a float latitude and longitude, boat and event
 * identifiers, a uuid, two flags and a free-text comment. Every field is public and also has a
 * getter and setter, so callers can read and write it either way. Nothing is validated or copied.
 * toString builds a one-line debug string.
 */
package com.valtarel.navygatio;

public class GTSRacingEventRecord {
    public long timeMilli;
    public float mLatitude;
    public float mLongitude;
    public String boat_id;
    public String event_id;
    public String uuid;
    /**
     * is_valid and is_public are boxed Boolean, so they can hold null, and unboxing a null one in
     * a boolean test throws NullPointerException.
     */
    public Boolean is_valid;
    public Boolean is_public;
    public String comment;

    /**
     * Arguments follow the field order. The last one, named status, is stored in comment.
     */
    public GTSRacingEventRecord(long timeMilli, float mLatitude, float mLongitude, String boat_id, String event_id, String uuid, Boolean is_valid, Boolean is_public, String status) {
        this.timeMilli = timeMilli;
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.boat_id = boat_id;
        this.event_id = event_id;
        this.uuid = uuid;
        this.is_valid = is_valid;
        this.is_public = is_public;
        this.comment = status;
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

    public String getComment() {
        return comment;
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

    /**
     * The parameter is named status, but the value goes into comment, the same field the
     * constructor's last argument fills.
     */
    public void setComment(String status) {
        this.comment = status;
    }

    /**
     * The output is prefixed GTSCommentRecord and prints comment under the key status. It leaves
     * out uuid and prints timeMilli as the raw long.
     */
    public String toString(){
        return "GTSCommentRecord{" +
                "timeMilli=" + timeMilli +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", boat_id='" + boat_id + '\'' +
                ", event_id='" + event_id + '\'' +
                ", is_valid=" + is_valid +
                ", is_public=" + is_public +
                ", status='" + comment + '\'' +
                '}';
    }
}
