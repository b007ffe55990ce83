/*
 * Holds one AIS target's display state as plain public fields with getters, plus setters only for
 * the track and the averaged speed and course, which are filled in after construction. Three
 * constructors build it: one from the MMSI alone, one from a position report's fields that fills
 * everything else with defaults, and a full one that the second delegates to. Nothing here
 * computes distance, CPA or the averages; they arrive as given values.
 */
package com.valtarel.nmea;

import java.util.ArrayList;

/**
 * A target as the map and the target list show it: its latest report joined with its static data,
 * the distance, CPA and alarm state computed against the own boat, its track and averaged motion.
 * Nav aids and base stations are shown through the same class (msg_type 21 and 4).
 */
public class ActiveShip {
    public int source;
    public int msg_type;
    public int mmsi;
    public String shipname = "";
    public String status = "";
    public double speed;
    public double lon;
    public double lat;
    public double course;
    /**
     * Starts at 511, the same value the shorter position constructor passes, until a caller
     * supplies a heading.
     */
    public double heading = 511;
    public long updated;
    /**
     * Distance, CPA and TCPA start at 999 and keep it until the caller passes computed values.
     */
    public double distance = 999;
    public double cpa = 999;
    public double tcpa = 999;
    /**
     * Starts at -1 until a value is given.
     */
    public int crossing_behind = -1;
    public int alarm_status;
    public long alarm_updated;
    public long alarm_acknowledged;
    public MeteoHydro meteoHydro;

    /**
     * Starts as an empty list rather than null, so callers can read its size or add points without
     * a null check.
     */
    public ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
    /**
     * The four averages stay at zero until their setters are called; no code in this class fills
     * them.
     */
    public double shortAvgSOG;
    public double shortAvgCOG;
    public double longAvgSOG;
    public double longAvgCOG;

    /**
     * Sets only the MMSI and an empty meteo/hydro record for it. Every other field keeps its
     * initializer: names "", heading 511, and distance, CPA and TCPA 999.
     */
    public ActiveShip(int mmsi) {
        this.mmsi = mmsi;
        this.meteoHydro = new MeteoHydro(mmsi);
    }

    public ActiveShip(int source, int msg_type, int mmsi, String shipname, String status, double speed, double lon, double lat, double course, long updated, double distance, double cpa, double tcpa, int crossing_behind) {
        // Delegates with heading 511, no alarm (status and both alarm times 0) and a fresh, empty
        // meteo/hydro record for the same MMSI.
        this(source, msg_type, mmsi, shipname, status, speed, lon, lat, course, 511, updated, distance, cpa, tcpa, crossing_behind, 0, 0, 0, new MeteoHydro(mmsi));
    }

    public ActiveShip(int source, int msg_type, int mmsi, String shipname, String status, double speed, double lon, double lat, double course, double heading, long updated, double distance, double cpa, double tcpa, int crossing_behind, int alarm_status, long alarm_updated, long alarm_acknowledged, MeteoHydro meteoHydro) {
        this.source = source;
        this.msg_type = msg_type;
        this.mmsi = mmsi;
        // A null name or status becomes "", so the list and the map can print them without a null
        // check.
        this.shipname = shipname == null ? "" : shipname;
        this.status = status == null ? "" : status;
        this.speed = speed;
        this.lon = lon;
        this.lat = lat;
        this.course = course;
        this.heading = heading;
        this.updated = updated;
        this.distance = distance;
        this.cpa = cpa;
        this.tcpa = tcpa;
        this.crossing_behind = crossing_behind;
        this.alarm_status = alarm_status;
        this.alarm_updated = alarm_updated;
        this.alarm_acknowledged = alarm_acknowledged;
        // The record is kept exactly as passed, so a null argument leaves meteoHydro null, which
        // the other two constructors never do.
        this.meteoHydro = meteoHydro;
    }

    public int getSource() {
        return source;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public int getMmsi() {
        return mmsi;
    }

    public String getShipname() {
        return shipname;
    }

    public String getStatus() {
        return status;
    }

    public double getSpeed() {
        return speed;
    }

    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    public double getCourse() {
        return course;
    }

    public double getHeading() {
        return heading;
    }

    public long getUpdated() {
        return updated;
    }

    public double getDistance() {
        return distance;
    }

    public double getCpa() {
        return cpa;
    }

    public double getTcpa() {
        return tcpa;
    }

    public int getCrossing_behind() {
        return crossing_behind;
    }

    public int getAlarm_status() {
        return alarm_status;
    }

    public long getAlarm_acknowledged() {
        return alarm_acknowledged;
    }

    public MeteoHydro getMeteoHydro() {
        return meteoHydro;
    }

    public ArrayList<TrackPoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(ArrayList<TrackPoint> trackPoints) {
        // Stores the given list itself, so later changes the caller makes to that list show up in
        // this target.
        this.trackPoints = trackPoints;
    }

    public double getShortAvgSOG() {
        return shortAvgSOG;
    }

    public void setShortAvgSOG(double shortAvgSOG) {
        this.shortAvgSOG = shortAvgSOG;
    }

    public double getShortAvgCOG() {
        return shortAvgCOG;
    }

    public void setShortAvgCOG(double shortAvgCOG) {
        this.shortAvgCOG = shortAvgCOG;
    }

    public double getLongAvgSOG() {
        return longAvgSOG;
    }

    public void setLongAvgSOG(double longAvgSOG) {
        this.longAvgSOG = longAvgSOG;
    }

    public double getLongAvgCOG() {
        return longAvgCOG;
    }

    public void setLongAvgCOG(double longAvgCOG) {
        this.longAvgCOG = longAvgCOG;
    }
}
