/*
 * Holds one sail-setting log entry: the shared timestamp, position, boat, event and uuid fields,
 * plus which sails are set. main is a boolean, while jib, spinnaker and reef are free strings.
 * Fields are public and also reachable through getters and setters, with no validation. toString
 * renders every field for debugging.
 */
package com.valtarel.navygatio;

public class GTSSailRecord {
    public long timeMilli;
    public float mLatitude;
    public float mLongitude;
    public String boat_id;
    public String event_id;
    public String uuid;
    /**
     * These flags are primitive, unlike the boxed Boolean flags of the other record types, so they
     * default to false and can never be null.
     */
    public boolean is_valid;
    public boolean is_public;
    /**
     * Only the mainsail is a yes/no flag; the other sail fields take arbitrary text whose values
     * this class does not check.
     */
    public boolean main;
    public String jib;
    public String spinnaker;
    public String reef;

    /**
     * The parameter order main, reef, jib, spinnaker differs from the field order jib, spinnaker,
     * reef. The last three are all Strings, so passing them in field order compiles but fills the
     * wrong fields.
     */
    public GTSSailRecord(long timeMilli, float mLatitude, float mLongitude, String boat_id, String event_id, String uuid, boolean is_valid, boolean is_public, boolean main, String reef, String jib, String spinnaker) {
        this.timeMilli = timeMilli;
        this.mLatitude = mLatitude;
        this.mLongitude = mLongitude;
        this.boat_id = boat_id;
        this.event_id = event_id;
        this.uuid = uuid;
        this.is_valid = is_valid;
        this.is_public = is_public;
        this.main = main;
        this.reef = reef;
        this.jib = jib;
        this.spinnaker = spinnaker;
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

    /**
     * Autoboxes the primitive flag, so the Boolean returned is never null.
     */
    public Boolean getIs_valid() {
        return is_valid;
    }

    public Boolean getIs_public() {
        return is_public;
    }

    public boolean getMain() {
        return main;
    }

    public String getJib() {
        return jib;
    }

    public String getReef() {
        return reef;
    }

    public String getSpinnaker() {
        return spinnaker;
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

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws
     * NullPointerException; the same holds for setIs_public.
     */
    public void setIs_valid(Boolean is_valid) {
        this.is_valid = is_valid;
    }

    public void setIs_public(Boolean is_public) {
        this.is_public = is_public;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public void setJib(String jib) {
        this.jib = jib;
    }

    public void setReef(String reef) {
        this.reef = reef;
    }

    public void setSpinnaker(String spinnaker) {
        this.spinnaker = spinnaker;
    }

    /**
     * main is printed inside quotes although it is a boolean, and reef comes last without quotes,
     * so the output order does not match the field order.
     */
    public String toString(){
        return "GTSSailRecord{" +
                "timeMilli=" + timeMilli +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", boat_id='" + boat_id + '\'' +
                ", event_id='" + event_id + '\'' +
                ", uuid='" + uuid + '\'' +
                ", is_valid=" + is_valid +
                ", is_public=" + is_public +
                ", main='" + main + '\'' +
                ", jib='" + jib + '\'' +
                ", spinnaker='" + spinnaker + '\'' +
                ", reef=" + reef +
                '}';
    }


}
