/*
 * Holds one base station's report as public fields. The constructor also renders the report time
 * in ISO 8601 form in UTC and gives the station an empty meteo/hydro record for its MMSI, which
 * setMeteoHydro can replace.
 */
package com.valtarel.nmea;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * AIS base station (message 4): fixed position, accuracy flag, fixing device and the time it was
 * last heard, with the meteo/hydro report it may also broadcast.
 */
public class BaseStation {
    public int mmsi;
    public boolean accuracy;
    public double longitude;
    public double latitude;
    /**
     * The same text ExternalDataService uses when no fixing device is known.
     */
    public String epfd = "not defined";
    public long updated;
    public String strUpdated;
    public MeteoHydro meteoHydro;

    public BaseStation(int mmsi, boolean accuracy, double longitude, double latitude, long updated) {
        this.mmsi = mmsi;
        this.accuracy = accuracy;
        this.longitude = longitude;
        this.latitude = latitude;
        this.updated = updated;
        // Worked out once here, so changing updated later leaves strUpdated showing the old time.
        this.strUpdated = ISODateTimeFormat.dateTime().print(new DateTime(updated, DateTimeZone.UTC));
        // Not null after construction unless setMeteoHydro is later given null.
        this.meteoHydro = new MeteoHydro(mmsi);
    }

    public int getMmsi() {
        return mmsi;
    }

    public boolean getAccuracy() {
        return accuracy;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getEpfd() {
        return epfd;
    }

    public long getUpdated() {
        return updated;
    }

    public String getStrUpdated() {
        return strUpdated;
    }

    public MeteoHydro getMeteoHydro() {
        return meteoHydro;
    }

    public void setMeteoHydro(MeteoHydro meteoHydro) {
        this.meteoHydro = meteoHydro;
    }
}
