/*
 * Holds one navigational aid's identity, position, dimensions and status flags, with the time of
 * its last update kept both as epoch milliseconds and as an ISO-8601 string. There are two ways to
 * build one. The first constructor takes every position and dimension field. The second takes a
 * reduced set plus a MeteoHydro and fills the rest with zero, false or an empty string. Both
 * constructors derive strUpdated from the same millisecond value in UTC, so the two time fields
 * agree at construction; the accessors are plain reads and writes of the public fields.
 */
package com.valtarel.nmea;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * NavAid class
 *
 */
public class NavAid {
    public int mmsi;        //  navigational aid MMSI number (integer)
    public String aidType;   //  aid type, (string)
    public String name;      //  name
    public boolean accuracy; //  position accuracy, (boolean)
    public double longitude;//  longitude
    public double latitude; //  latitude

    public int toBow;         //  distance from GPS antenna to bow, (int)
    public int toStern;       //  distance from GPS antenna to stern, (int)
    public int toPort;        //  distance from GPS antenna to port, (int)
    public int toStarboard;   //  distance from GPS antenna to starboard, (int)
    public String epfd;      //  electronic fix device, (string)
    public int second;        //  UTC seconds, (int)
    public boolean offPosition;//  off position flag, (boolean)
    public int regional;      //  regional, (int)
    public boolean raim;           // RAIM, (boolean)
    public boolean virtualAid;   //  true = aid is virtual, (boolean)
    public boolean assigned;     //  true = assigned mode, (boolean)

    /**
     * Only the second constructor sets this. An object built by the first constructor holds null
     * here until setMeteoHydro is called.
     */
    public MeteoHydro meteoHydro;

    public  String strUpdated;  // date & time as string (ISO-8601 format)
    public long   updated; //time of last update  (in millis)

    /**
     * Fills every field from the arguments except meteoHydro, which stays null.
     */
    public NavAid(int mmsi, String aidType, String name, boolean accuracy, double longitude, double latitude, int to_bow, int to_stern, int to_port, int to_starboard, String epfd, int second, boolean off_position, int regional, boolean raim, boolean virtual_aid, boolean assigned, long updated) {
        this.mmsi = mmsi;
        this.aidType = aidType;
        this.name = name;
        this.accuracy = accuracy;
        this.longitude = longitude;
        this.latitude = latitude;
        this.toBow = to_bow;
        this.toStern = to_stern;
        this.toPort = to_port;
        this.toStarboard = to_starboard;
        this.epfd = epfd;
        this.second = second;
        this.offPosition = off_position;
        this.regional = regional;
        this.raim = raim;
        this.virtualAid = virtual_aid;
        this.assigned = assigned;
        // Wrapping the milliseconds in a UTC DateTime leaves the instant unchanged, so updated
        // equals the argument. The zone only fixes the offset printed in strUpdated, which takes
        // the ISO-8601 date-time form with milliseconds.
        DateTime datetime = new DateTime(updated, DateTimeZone.UTC);
        this.updated = datetime.getMillis();
        this.strUpdated = ISODateTimeFormat.dateTime().print(datetime);
    }

    /**
     * Builds an aid from a reduced report. The four antenna distances, second and regional are
     * zeroed, epfd is empty, and raim and assigned are false. The isFixedStation argument is what
     * fills virtualAid, so passing true makes getVirtual_aid() return true.
     */
    public NavAid(int mmsi, String aidType, String name, boolean accuracy, double longitude, double latitude, boolean offPosition, boolean isFixedStation, long updated, MeteoHydro meteoHydro) {
        this.mmsi = mmsi;
        this.aidType = aidType;
        this.name = name;
        this.accuracy = accuracy;
        this.longitude = longitude;
        this.latitude = latitude;
        this.toBow = 0;
        this.toStern = 0;
        this.toPort = 0;
        this.toStarboard = 0;
        this.epfd = "";
        this.second = 0;
        this.offPosition = offPosition;
        this.regional = 0;
        this.raim = false;
        this.virtualAid = isFixedStation;
        this.assigned = false;
        this.updated = updated;
        // The formatter is set to UTC so strUpdated matches the UTC form produced by the other
        // constructor, whatever the device time zone is.
        this.strUpdated = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).print(updated);

        this.meteoHydro = meteoHydro;
    }

    public boolean getAccuracy() {
        return accuracy;
    }

    /**
     * Accessor names use underscores (getAid_type, getOff_position, getTo_bow and so on) while the
     * fields do not. Anything that maps properties by accessor name under JavaBeans rules sees
     * aid_type, off_position and to_bow.
     */
    public String getAid_type() {
        return aidType;
    }

    public boolean getAssigned() {
        return assigned;
    }

    public String getEpfd() {
        return epfd;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public MeteoHydro getMeteoHydro() {
        return meteoHydro;
    }

    public int getMmsi() {
        return mmsi;
    }

    public String getName() {
        return name;
    }

    public boolean getOff_position() {
        return offPosition;
    }

    public boolean getRaim() {
        return raim;
    }

    public int getRegional() {
        return regional;
    }

    public int getSecond() {
        return second;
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

    public boolean getVirtual_aid() {
        return virtualAid;
    }

    public void setAccuracy(boolean accuracy) {
        this.accuracy = accuracy;
    }

    public void setAid_type(String aidType) {
        this.aidType = aidType;
    }

    public void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }

    public void setEpfd(String epfd) {
        this.epfd = epfd;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMeteoHydro(MeteoHydro meteoHydro) {
        this.meteoHydro = meteoHydro;
    }

    public void setMmsi(int mmsi) {
        this.mmsi = mmsi;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOff_position(boolean offPosition) {
        this.offPosition = offPosition;
    }

    public void setRaim(boolean raim) {
        this.raim = raim;
    }

    public void setRegional(int regional) {
        this.regional = regional;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    /**
     * Replaces only the string form and leaves updated as it was, so the two time fields can
     * disagree after this call.
     */
    public void setStrUpdated(String str_updated) {
        this.strUpdated = str_updated;
    }

    public void setTo_bow(int to_bow) {
        this.toBow = to_bow;
    }

    public void setTo_port(int to_port) {
        this.toPort = to_port;
    }

    public void setTo_starboard(int to_starboard) {
        this.toStarboard = to_starboard;
    }

    public void setTo_stern(int to_stern) {
        this.toStern = to_stern;
    }

    /**
     * Replaces only the millisecond value; strUpdated is not reformatted to match.
     */
    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setVirtual_aid(boolean virtualAid) {
        this.virtualAid = virtualAid;
    }
}
