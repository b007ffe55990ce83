package net.sf.lorvorio.ais.util;

/**
 * A longitude in 1/1000 minute, as the 25-bit field of AIS binary messages holds it.
 */
public class Longitude25 {

    public static double toDegrees(int value) {
        return value / 60000.0;
    }
}
