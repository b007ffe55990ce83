// Stand-in for JGRIB (net.sourceforge.jgrib, GRIB1 reader; no registry serves it): thrown for a
// GRIB1 feature this reader does not decode (other grids than regular lat/lon, complex packing).
package net.sourceforge.jgrib;

public class NotSupportedException extends Exception {
    public NotSupportedException(String message) {
        super(message);
    }
}
