package net.sf.marineapi.ais.util;

/** A longitude in 1/1000 minutes held in 25 bits (AIS binary messages); 181 degrees is "not available". */
public class Longitude25 {

    public static double toDegrees(int value) {
        return value / 60000.0;
    }
}
