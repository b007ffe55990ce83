// Stand-in for JGRIB (net.sourceforge.jgrib, GRIB1 reader; no registry serves it): thrown when the
// bytes read are not a valid GRIB1 message.
package net.sourceforge.jgrib;

public class NoValidGribException extends Exception {
    public NoValidGribException(String message) {
        super(message);
    }
}
