package net.sf.lorvorio.ais.util;

/**
 * A latitude in 1/1000 minute, as the 24-bit field of AIS binary messages holds it.
 */
public class Latitude24 {

    public static double toDegrees(int value) {
        return value / 60000.0;
    }
}
