/*
 * Holds one position report for a target: its source, message type, MMSI, status, speed, course,
 * heading, position and update time. It also holds four values computed relative to the own boat:
 * distance, CPA, TCPA and a crossing-behind indicator. When a constructor does not receive these
 * computed values, they start at 9999 (crossingBehind at 0) and are filled later through their
 * setters. The three constructors differ in how the time arrives: as milliseconds only, as a
 * string plus milliseconds taken as given, or together with the computed values.
 */
package com.valtarel.nmea;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * PositionReport class
 *
 */
public class PositionReport {
    public int source;       //  NMEA source
    public int msgType;       //  message type (int)
    public int mmsi;          //  MMSI number (integer)
    public String status;     //  status, (string)
    public double speed;      //  speed over ground, (double)
    public boolean accuracy;  //  position accuracy, (boolean)
    public double longitude; //  longitude
    public double latitude;  //  latitude
    public double course;     //  course over ground, (double)
    public int heading;       //  true heading, (int)
    public int second;        //  UTC seconds, (int)
    public String maneuver;   //  maneuver, (string)
    public String strUpdated; //  date & time as string (ISO-8601 format)
    public long updated;  //  time of last update  (in millis)

    public double distance;  //  distance from AIS emitter to my boat
    public double cpa;  //  closest point of approach
    public double tcpa;  // time to closest point of approach
    public int crossingBehind; // crossing behind indicator

    /**
     * Derives strUpdated from the millisecond value in UTC, so for objects built here the string
     * matches updated; the DateTime wrap does not change the millisecond count.
     */
    public PositionReport(int source, int msgType, int mmsi, String status, double speed, boolean accuracy, double longitude, double latitude, double course, int heading, int second, String maneuver, long updated) {
        this.source = source;
        this.msgType = msgType;
        this.mmsi = mmsi;
        this.status = status;
        this.speed = speed;
        this.accuracy = accuracy;
        this.longitude = longitude;
        this.latitude = latitude;
        this.course = course;
        this.heading = heading;
        this.second = second;
        this.maneuver = maneuver;
        DateTime datetime = new DateTime(updated, DateTimeZone.UTC);
        this.updated = datetime.getMillis();
        this.strUpdated = ISODateTimeFormat.dateTime().print(datetime);

        this.distance = 9999d;  // No calculation done yet...
        this.cpa = 9999d;  // No calculation done yet...
        this.tcpa = 9999d;  // No calculation done yet...
        this.crossingBehind = 0; // No calculation done yet..;
    }

    /**
     * Takes strUpdated and updated exactly as passed, with no check that they describe the same
     * instant. crossingBehind is not assigned here, so it keeps the int default of 0, as in the
     * first constructor.
     */
    public PositionReport(int source, int msgType, int mmsi, String status, double speed, boolean accuracy, double longitude, double latitude, double course, int heading, int second, String maneuver, String strUpdated, long updated) {
        this.source = source;
        this.msgType = msgType;
        this.mmsi = mmsi;
        this.status = status;
        this.speed = speed;
        this.accuracy = accuracy;
        this.longitude = longitude;
        this.latitude = latitude;
        this.course = course;
        this.heading = heading;
        this.second = second;
        this.maneuver = maneuver;
        this.strUpdated = strUpdated;
        this.updated = updated;

        this.distance = 9999d;  // No calculation done yet...
        this.cpa = 9999d;  // No calculation done yet...
        this.tcpa = 9999d;  // No calculation done yet...
    }

    /**
     * Copies every field, including the computed ones, so a report rebuilt from existing values
     * keeps its distance, CPA, TCPA and crossingBehind instead of resetting them to 9999.
     */
    public PositionReport(int source, int msgType, int mmsi, String status, double speed, boolean accuracy, double longitude, double latitude, double course, int heading, int second, String maneuver, String strUpdated, long updated, double distance, double cpa, double tcpa, int crossingBehind) {
        this.source = source;
        this.msgType = msgType;
        this.mmsi = mmsi;
        this.status = status;
        this.speed = speed;
        this.accuracy = accuracy;
        this.longitude = longitude;
        this.latitude = latitude;
        this.course = course;
        this.heading = heading;
        this.second = second;
        this.maneuver = maneuver;
        this.strUpdated = strUpdated;
        this.updated = updated;

        this.distance = distance;
        this.cpa = cpa;
        this.tcpa = tcpa;
        this.crossingBehind = crossingBehind;
    }

    public boolean getAccuracy() {
        return accuracy;
    }

    public double getCourse() {
        return course;
    }

    public double getCpa() {
        return cpa;
    }

    /**
     * Underscored accessor names such as getCrossing_behind and getMsg_type differ from the field
     * names; a JavaBeans-style mapper sees crossing_behind and msg_type.
     */
    public int getCrossing_behind() {
        return crossingBehind;
    }

    public double getDistance() {
        return distance;
    }

    public int getHeading() {
        return heading;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getManeuver() {
        return maneuver;
    }

    public int getMmsi() {
        return mmsi;
    }

    public int getMsg_type() {
        return msgType;
    }

    public int getSecond() {
        return second;
    }

    public int getSource() {
        return source;
    }

    public double getSpeed() {
        return speed;
    }

    public String getStatus() {
        return status;
    }

    public String getStrUpdated() {
        return strUpdated;
    }

    public double getTcpa() {
        return tcpa;
    }

    public long getUpdated() {
        return updated;
    }

    /**
     * Only source and the four computed values have setters. The other fields change only by
     * writing the public fields directly.
     */
    public void setCpa(double cpa) {
        this.cpa = cpa;
    }

    public void setCrossing_behind(int crossingBehind) {
        this.crossingBehind = crossingBehind;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setTcpa(double tcpa) {
        this.tcpa = tcpa;
    }

}
