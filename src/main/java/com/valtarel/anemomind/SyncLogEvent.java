/*
 * Holds one sync log entry: boat and author ids, a success flag, a comment, a filename and a
 * timestamp, as public fields with getters and setters. JSONFileLogger reads these getters to
 * build each logged object.
 */
package com.valtarel.anemomind;

public class SyncLogEvent {
    /**
     * Leaves every reference field null and success false, so those fields are omitted from the
     * logged object until they are set.
     */
    public SyncLogEvent (){}
    /**
     * Takes author_id before boat_id, the reverse of AnemomindEvent's constructor; both are
     * Strings, so swapping them still compiles.
     */
    public SyncLogEvent(String author_id, String boat_id, boolean success, String comment, String filename, Long timestamp) {
        this.boatId = boat_id;
        this.authorId = author_id;
        this.success = success;
        this.comment = comment;
        this.filename = filename;
        this.timestamp = timestamp;
    }

    public String boatId;
    public String authorId;
    public boolean success;
    public String comment;
    public String filename;
    /**
     * timestamp is a boxed Long and may be null, unlike success, which always holds a value.
     */
    public Long  timestamp;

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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }


}
