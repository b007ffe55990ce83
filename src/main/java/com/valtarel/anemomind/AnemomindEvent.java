/*
 * Carries one event tied to a boat and an author, with an optional comment, photo id, date string
 * and coordinates, exposed as public fields plus accessors and a toString. Neither constructor
 * sets latitude or longitude, so they stay 0.0 until the setters run.
 */
package com.valtarel.anemomind;

public class AnemomindEvent {

    /**
     * Leaves comment, photoId and datestring null.
     */
    public AnemomindEvent(String boat_id, String author_id) {
        this.boatId = boat_id;
        this.authorId = author_id;
    }

    /**
     * datestring is stored exactly as given, with no parsing or format check.
     */
    public AnemomindEvent(String boat_id, String author_id, String comment, String photo_id, String datestring) {
        this.boatId = boat_id;
        this.authorId = author_id;
        this.comment = comment;
        this.photoId = photo_id;
        this.datestring = datestring;
    }

    public String boatId;
    public String authorId;
    public String comment;
    public String photoId;
    public String datestring;
    /**
     * A stored 0.0 cannot be told apart from an unset position, since both constructors leave the
     * coordinates at their default.
     */
    public double latitude;
    public double longitude;

    public String getBoat_id() {
        return boatId;
    }

    public void setBoat_id(String boat_id) {
        this.boatId = boat_id;
    }

    public String getAuthor_id() {
        return authorId;
    }

    public void setAuthor_id(String author_id) {
        this.authorId = author_id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPhoto_id() {
        return photoId;
    }

    public void setPhoto_id(String photo_id) {
        this.photoId = photo_id;
    }

    public String getDatestring() {
        return datestring;
    }

    public void setDatestring(String datestring) {
        this.datestring = datestring;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Coordinates print as plain doubles without quotes; string fields are single-quoted, so a
     * null one shows as 'null'.
     */
    @Override
    public String toString() {
        return "AnemomindEvent{" +
                "boat_id='" + boatId + '\'' +
                ", author_id='" + authorId + '\'' +
                ", comment='" + comment + '\'' +
                ", photo_id='" + photoId + '\'' +
                ", datestring='" + datestring + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
