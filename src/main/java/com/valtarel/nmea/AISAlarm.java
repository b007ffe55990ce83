/*
 * Keeps alarm state for one MMSI: an integer status plus updated and acknowledged values held as
 * longs, all defaulting to 0. Fields are public and also have getters and setters, so callers may
 * use either route.
 */
package com.valtarel.nmea;

public class AISAlarm {
    public int mmsi = 0;
    public int alarm_status = 0;
    public long alarm_updated = 0;
    public long alarm_acknowledged = 0;

    public long getAlarm_acknowledged() {
        return alarm_acknowledged;
    }

    public int getAlarm_status() {
        return alarm_status;
    }

    public long getAlarm_updated() {
        return alarm_updated;
    }

    public int getMmsi() {
        return mmsi;
    }

    public void setAlarm_acknowledged(long alarm_acknowledged) {
        this.alarm_acknowledged = alarm_acknowledged;
    }

    public void setAlarm_status(int alarm_status) {
        this.alarm_status = alarm_status;
    }

    public void setAlarm_updated(long alarm_updated) {
        this.alarm_updated = alarm_updated;
    }

    public void setMmsi(int mmsi) {
        this.mmsi = mmsi;
    }

    @Override
    public String toString() {
        return "AISAlarm{" +
                "mmsi=" + mmsi +
                ", alarm_status=" + alarm_status +
                ", alarm_updated=" + alarm_updated +
                ", alarm_acknowledged=" + alarm_acknowledged +
                '}';
    }

    /**
     * The explicit zero assignments repeat the field initializers, so a record built this way
     * matches the defaults in everything but mmsi.
     */
    public AISAlarm(int mmsi) {
        this.mmsi = mmsi;
        this.alarm_status = 0;
        this.alarm_updated = 0;
        this.alarm_acknowledged = 0;
    }

    public AISAlarm(int mmsi, int alarm_status, long alarm_updated, long alarm_acknowledged) {
        this.mmsi = mmsi;
        this.alarm_status = alarm_status;
        this.alarm_updated = alarm_updated;
        this.alarm_acknowledged = alarm_acknowledged;
    }

    /**
     * Leaves every field at 0, mmsi included; callers must set mmsi before this record can be told
     * apart from another built the same way.
     */
    public AISAlarm() {
    }
}
