package com.valtarel.nmea.binary;

/**
 * Thrown when an AIS payload can't be put in six-bit form.
 */
public class SixbitException extends Exception {

    public SixbitException(String message) {
        super(message);
    }
}
