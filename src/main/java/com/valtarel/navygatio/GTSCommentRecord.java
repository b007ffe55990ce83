/*
 * Plain value holder for one timed, positioned comment tied to a boat and an event. The
 * constructor sets every field, and nothing is validated or derived. The fields are public, so
 * they can be read and written directly as well as through the getters and setters.
 */
package com.valtarel.navygatio;

//Comment record for GTS
public class GTSCommentRecord {
    public long timeMilli;
    public float mLatitude;
    public float mLongitude;
    public String boat_id;
    public String event_id;
    public String uuid;
    /**
     * Boxed Boolean, so these flags may be null, unlike the primitive flags in
     * GTSObservationRecord.
     */
    public Boolean is_valid;
    public Boolean is_public;
    public String comment;

    /**
     * Every argument is stored as given, including nulls.
     */
    public GTSCommentRecord(long timeMilli, float mLatitude, float mLongitude, String boat_id, String event_id, String uuid, Boolean is_valid, Boolean is_public, String comment) {
        this.timeMilli = timeMilli;
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.boat_id = boat_id;
        this.event_id = event_id;
        this.uuid = uuid;
        this.is_valid = is_valid;
        this.is_public = is_public;
        this.comment = comment;
    }

    public String getBoat_id() {
        return boat_id;
    }

    public void setBoat_id(String boat_id) {
        this.boat_id = boat_id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public Boolean getIs_public() {
        return is_public;
    }

    public void setIs_public(Boolean is_public) {
        this.is_public = is_public;
    }

    public Boolean getIs_valid() {
        return is_valid;
    }

    public void setIs_valid(Boolean is_valid) {
        this.is_valid = is_valid;
    }

    public long getTimeMilli() {
        return timeMilli;
    }

    public void setTimeMilli(long timeMilli) {
        this.timeMilli = timeMilli;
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
        // Prints the comment under the label status and leaves uuid out. Strings are quoted, so a
        // null boat_id prints as 'null'.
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
