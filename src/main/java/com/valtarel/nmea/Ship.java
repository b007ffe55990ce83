/*
 * Holds one vessel's static data (identity, call sign, type, antenna-to-hull distances, fix
 * device, draught and destination), its list of PositionReport objects, its alarm state and the
 * time the static data were recorded. The full constructor stamps updated and strUpdated with the
 * current UTC time. The no-argument constructor leaves them at 0 and null and fills only the
 * strings, for callers that set fields one by one. positionReports is never created here: it is
 * null until setPositionReports receives a list.
 */
package com.valtarel.nmea;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Ship class
 *
 */
public class Ship {
    // Static Ship Data
    public int mmsi;          // 	MMSI number (integer)
    public String callsign;   // 	call sign (string)
    public String name;       //  name string
    public String shiptype;   //  ship type (string)
    public int toBow;         //  distance from GPS antenna to bow, (int)
    public int toStern;       //  distance from GPS antenna to stern, (int)
    public int toPort;        //  distance from GPS antenna to port, (int)
    public int toStarboard;   //  distance from GPS antenna to starboard, (int)
    public String epfd;      //  electronic fix device, (string)
    public double draught;    //  draught, (double)
    public String destination;//  destination, (string)

    //Dynamic Data
    public ArrayList<PositionReport> positionReports; // PositionReports (arrayList)

    // Alarm
    public int alarmStatus;
    /**
     * No constructor sets alarmStatus, alarmUpdated or alarmAcknowledged, so they start at 0 and
     * change only through their setters or direct field writes.
     */
    public long alarmUpdated;
    public long alarmAcknowledged;

    public String strUpdated; //  date & time as string (ISO-8601 format)
    public long   updated;  //  time of last update  (in millis)

    /**
     * Leaves mmsi, the distances, draught, updated and the alarm fields at 0, and leaves
     * strUpdated and positionReports null. epfd gets the text "not defined" while the other
     * strings are empty.
     */
    public Ship () {
        this.callsign = "";
        this.name = "";
        this.shiptype = "";
        this.epfd = "not defined";
        this.destination = "";
    }

    public Ship(int mmsi, String callsign, String name, String shiptype, int toBow, int toStern, int toPort, int toStarboard, String epfd, double draught, String destination) {
        this.mmsi = mmsi;
        this.callsign = callsign;
        this.name = name;
        this.shiptype = shiptype;
        this.toBow = toBow;
        this.toStern = toStern;
        this.toPort  = toPort;
        this.toStarboard = toStarboard;
        this.epfd = epfd;
        this.draught = draught;
        this.destination = destination;
        // The timestamp comes from the clock at construction, not from any message time, and is
        // printed in UTC as ISO-8601 with milliseconds.
        DateTime datetime = new DateTime(DateTimeZone.UTC);
        this.updated = datetime.getMillis();
        this.strUpdated = ISODateTimeFormat.dateTime().print(datetime);
    }

    public long getAlarm_acknowledged() {
        return alarmAcknowledged;
    }

    public int getAlarm_status() {
        return alarmStatus;
    }

    public long getAlarm_updated() {
        return alarmUpdated;
    }

    public String getCallsign() {
        return callsign;
    }

    public String getDestination() {
        return destination;
    }

    public double getDraught() {
        return draught;
    }

    public String getEpfd() {
        return epfd;
    }

    public int getMmsi() {
        return mmsi;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so changes made through it show on this Ship; it returns
     * null if no list has been set.
     */
    public ArrayList<PositionReport> getPositionReports() {
        return positionReports;
    }

    public String getShiptype() {
        return shiptype;
    }

    public String getStrUpdated() {
        return strUpdated;
    }

    public int getTo_bow() {
        return toBow;
    }

    public int getTo_port() {
        return toPort;
    }

    public int getTo_starboard() {
        return toStarboard;
    }

    public int getTo_stern() {
        return toStern;
    }

    public long getUpdated() {
        return updated;
    }

    public void setAlarm_acknowledged(long alarmAcknowledged) {
        this.alarmAcknowledged = alarmAcknowledged;
    }

    public void setAlarm_status(int alarmStatus) {
        this.alarmStatus = alarmStatus;
    }

    public void setAlarm_updated(long alarmUpdated) {
        this.alarmUpdated = alarmUpdated;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setDraught(double draught) {
        this.draught = draught;
    }

    public void setEpfd(String epfd) {
        this.epfd = epfd;
    }

    public void setMmsi(int mmsi) {
        this.mmsi = mmsi;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPositionReports(ArrayList<PositionReport> positionReports) {
        this.positionReports = positionReports;
    }

    public void setShiptype(String shiptype) {
        this.shiptype = shiptype;
    }

    public void setStrUpdated(String strUpdated) {
        this.strUpdated = strUpdated;
    }

    public void setTo_bow(int toBow) {
        this.toBow = toBow;
    }

    public void setTo_port(int toPort) {
        this.toPort = toPort;
    }

    public void setTo_starboard(int toStarboard) {
        this.toStarboard = toStarboard;
    }

    public void setTo_stern(int toStern) {
        this.toStern = toStern;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    @Override
    public String toString() {
        // Prints positionReports through ArrayList's toString. PositionReport defines no toString,
        // so each element appears as its class name and hash code, and a null list prints as null.
        // Labels use underscore forms such as to_bow and alarm_status.
        return "Ship{" +
                "mmsi=" + mmsi +
                ", callsign='" + callsign + '\'' +
                ", name='" + name + '\'' +
                ", shiptype='" + shiptype + '\'' +
                ", to_bow=" + toBow +
                ", to_stern=" + toStern +
                ", to_port=" + toPort +
                ", to_starboard=" + toStarboard +
                ", epfd='" + epfd + '\'' +
                ", draught=" + draught +
                ", destination='" + destination + '\'' +
                ", positionReports=" + positionReports +
                ", strUpdated='" + strUpdated + '\'' +
                ", updated=" + updated +
                ", alarm_status=" + alarmStatus +
                ", alarm_updated=" + alarmUpdated +
                ", alarm_acknowledged=" + alarmAcknowledged +
                '}';
    }
}
