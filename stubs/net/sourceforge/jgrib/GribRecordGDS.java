// Stand-in for JGRIB (net.sourceforge.jgrib, GRIB1 reader; no registry serves it): the grid
// description section (section 2) of a GRIB1 message; regular latitude/longitude grids only.
package net.sourceforge.jgrib;

public class GribRecordGDS {
    final int nx, ny, scanMode;
    final double lat1, lon1, lat2, lon2, dx, dy;

    GribRecordGDS(byte[] b, int o) throws NotSupportedException {
        int type = GribRecordPDS.u1(b, o + 5);
        if (type != 0) {
            throw new NotSupportedException("GRIB1 grid type " + type + " (only regular lat/lon)");
        }
        nx = GribRecordPDS.u2(b, o + 6);
        ny = GribRecordPDS.u2(b, o + 8);
        lat1 = GribRecordPDS.s3(b, o + 10) / 1000.0;
        lon1 = GribRecordPDS.s3(b, o + 13) / 1000.0;
        lat2 = GribRecordPDS.s3(b, o + 17) / 1000.0;
        lon2 = GribRecordPDS.s3(b, o + 20) / 1000.0;
        scanMode = GribRecordPDS.u1(b, o + 27);
        // increments carry the scanning direction: west-going i or south-going j is negative
        double di = GribRecordPDS.u2(b, o + 23) / 1000.0;
        double dj = GribRecordPDS.u2(b, o + 25) / 1000.0;
        dx = (scanMode & 0x80) != 0 ? -di : di;
        dy = (scanMode & 0x40) != 0 ? dj : -dj;
    }

    public int getGridNX() {
        return nx;
    }

    public int getGridNY() {
        return ny;
    }

    public double getGridLat1() {
        return lat1;
    }

    public double getGridLon1() {
        return lon1;
    }

    public double getGridLat2() {
        return lat2;
    }

    public double getGridLon2() {
        return lon2;
    }

    public double getGridDX() {
        return dx;
    }

    public double getGridDY() {
        return dy;
    }
}
