/*
 * Carries one logbook entry: an identifier, a class label, a long timestamp, a value string and a
 * filename, exposed through getters, setters and toString.
 */
package com.valtarel.navygatio.model;

public class LogBookEvent {
    /**
     * Fields are package-private, so classes in this package can read and write them without going
     * through the accessors.
     */
    String uuid;
    String logbook_class;
    long timestamp;
    String value;
    String filename;

    public String getFilename() {
        return filename;
    }

    public String getLogbook_class() {
        return logbook_class;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public String getValue() {
        return value;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setLogbook_class(String logbook_class) {
        this.logbook_class = logbook_class;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Every field but timestamp is quoted, so an empty value prints as value='' and a null one
        // as value='null'.
        return "LogBookEvent{" +
                "uuid='" + uuid + '\'' +
                ", logbook_class='" + logbook_class + '\'' +
                ", timestamp=" + timestamp +
                ", value='" + value + '\'' +
                ", filename='" + filename + '\'' +
                '}';
    }
}
