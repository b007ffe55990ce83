/*
 * Holds one technical-failure log entry with the same shape as the tech-event record: timestamp,
 * float position, boat and event identifiers, a uuid, two nullable Boolean flags, a category and a
 * comment. Public fields and plain getters and setters expose the state without validation.
 * toString formats the fields for debugging.
 */
package com.valtarel.navygatio;

public class GTSTechFailureRecord {
    public long timeMilli;
    public float mLatitude;
    public float mLongitude;
    public String boat_id;
    public String event_id;
    public String uuid;
    /**
     * Boxed Boolean flags may be null; unboxing a null one throws NullPointerException.
     */
    public Boolean is_valid;
    public Boolean is_public;
    public String category;
    public String comment;

    /**
     * The arguments run category then comment, matching the field order here. Both are Strings, so
     * their order at call sites is not checked by the compiler.
     */
    public GTSTechFailureRecord(long timeMilli, float mLatitude, float mLongitude, String boat_id, String event_id, String uuid, Boolean is_valid, Boolean is_public, String category, String comment) {
        this.timeMilli = timeMilli;
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.boat_id = boat_id;
        this.event_id = event_id;
        this.uuid = uuid;
        this.is_valid = is_valid;
        this.is_public = is_public;
        this.category = category;
        this.comment = comment;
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

    public String getCategory() {
        return category;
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

    public void setCategory(String category) {
        this.category = category;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The output is prefixed GTSTechEventRecord, the same label the tech-event type prints, so a
     * log line alone does not tell a failure from an event.
     */
    public String toString(){
        return "GTSTechEventRecord{" +
                "timeMilli=" + timeMilli +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", boat_id='" + boat_id + '\'' +
                ", event_id='" + event_id + '\'' +
                ", uuid='" + uuid + '\'' +
                ", is_valid=" + is_valid +
                ", is_public=" + is_public +
                ", category='" + category + '\'' +
                ", comment='" + comment + '\'' +
                '}';
    }



}
