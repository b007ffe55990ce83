package net.sf.marineapi.ais.util;

/** A latitude in 1/1000 minutes held in 24 bits (AIS binary messages); 91 degrees is "not available". */
public class Latitude24 {

    public static double toDegrees(int value) {
        return value / 60000.0;
    }
}
