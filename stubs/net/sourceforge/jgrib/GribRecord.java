// Stand-in for JGRIB (net.sourceforge.jgrib, GRIB1 reader; no registry serves it): one GRIB1
// message, decoded from its sections (PDS, GDS, optional bit map, BDS with simple packing).
package net.sourceforge.jgrib;

import java.util.Calendar;

public class GribRecord {
    /** Value given to grid points that the bit map marks as absent. */
    public static final float MISSING = 9.999e20f;

    // NCEP GRIB1 table 2: parameter number -> name, unit
    private static final Object[][] TABLE = {
            {1, "pres", "Pa"}, {2, "prmsl", "Pa"}, {7, "hgt", "gpm"}, {11, "tmp", "K"},
            {33, "ugrd", "m/s"}, {34, "vgrd", "m/s"}, {49, "uogrd", "m/s"}, {50, "vogrd", "m/s"},
            {52, "rh", "%"}, {59, "prate", "kg/m^2/s"}, {61, "apcp", "kg/m^2"}, {71, "tcdc", "%"},
            {100, "htsgw", "m"}, {101, "wvdir", "deg"}, {102, "wvhgt", "m"}, {103, "wvper", "s"},
            {104, "swdir", "deg"}, {105, "swell", "m"}, {106, "swper", "s"}, {107, "dirpw", "deg"},
            {108, "perpw", "s"}, {157, "cape", "J/kg"}, {180, "gust", "m/s"}, {204, "dswrf", "W/m^2"}};

    private final byte[] data;
    private final int bmsOffset, bdsOffset;
    private final GribRecordPDS pds;
    private final GribRecordGDS gds;
    private float[] values;

    GribRecord(byte[] b, int o) throws NoValidGribException, NotSupportedException {
        data = b;
        if (GribRecordPDS.u1(b, o + 7) != 1) {
            throw new NoValidGribException("GRIB edition " + GribRecordPDS.u1(b, o + 7) + " is not GRIB1");
        }
        int p = o + 8;
        pds = new GribRecordPDS(b, p);
        p += GribRecordPDS.u3(b, p);
        if (!pds.hasGds) {
            throw new NotSupportedException("GRIB1 record without grid description");
        }
        gds = new GribRecordGDS(b, p);
        p += GribRecordPDS.u3(b, p);
        bmsOffset = pds.hasBms ? p : -1;
        if (pds.hasBms) {
            p += GribRecordPDS.u3(b, p);
        }
        bdsOffset = p;
        if ((GribRecordPDS.u1(b, p + 3) & 0x40) != 0) {
            throw new NotSupportedException("GRIB1 complex packing");
        }
    }

    public GribRecordPDS getPDS() {
        return pds;
    }

    public GribRecordGDS getGDS() {
        return gds;
    }

    public String getType() {
        Object[] row = row();
        return row == null ? "var" + pds.parameter : (String) row[1];
    }

    public String getUnit() {
        Object[] row = row();
        return row == null ? "" : (String) row[2];
    }

    /**
     * Looks the parameter up in one fixed NCEP table, whatever the record's centre, subcenter and
     * table version; JGRIB picks its parameter table by those three.
     */
    private Object[] row() {
        for (Object[] row : TABLE) {
            if ((Integer) row[0] == pds.parameter) return row;
        }
        return null;
    }

    /** Valid time: reference time + P1. */
    public Calendar getTime() {
        return pds.at(pds.p1);
    }

    /** End of the period: reference time + P2 (the valid time when the record has no period). */
    public Calendar getTime2() {
        return pds.timeRange >= 2 && pds.timeRange <= 5 ? pds.at(pds.p2) : getTime();
    }

    /** Length of the period in milliseconds. */
    public long getPeriod() {
        return getTime2().getTimeInMillis() - getTime().getTimeInMillis();
    }

    /** Values in grid order, i fastest; points absent from the bit map get MISSING. */
    public float[] getValues() {
        if (values != null) return values;
        byte[] b = data;
        int o = bdsOffset;
        int e = GribRecordPDS.s2(b, o + 4);
        double ref = ibm(b, o + 6);
        int nbits = GribRecordPDS.u1(b, o + 10);
        double scale = Math.pow(2, e), tens = Math.pow(10, -pds.decimalScale);
        int n = gds.nx * gds.ny;
        float[] v = new float[n];
        long bit = (long) (o + 11) * 8;
        for (int k = 0; k < n; k++) {
            if (bmsOffset >= 0) {
                int m = bmsOffset + 6 + k / 8;
                if ((b[m] & (0x80 >> (k % 8))) == 0) {
                    v[k] = MISSING;
                    continue;
                }
            }
            long x = 0;
            for (int i = 0; i < nbits; i++, bit++) {
                x = (x << 1) | ((b[(int) (bit >> 3)] >> (7 - (bit & 7))) & 1);
            }
            v[k] = (float) ((ref + x * scale) * tens);
        }
        if ((gds.scanMode & 0x20) != 0) {
            float[] t = new float[n];
            for (int k = 0; k < n; k++) t[(k % gds.ny) * gds.nx + k / gds.ny] = v[k];
            v = t;
        }
        values = v;
        return v;
    }

    public float getValue(int x, int y) throws NoValidGribException {
        if (x < 0 || y < 0 || x >= gds.nx || y >= gds.ny) {
            throw new NoValidGribException("getValue: x (" + x + ") or y (" + y + ") out of the grid");
        }
        return getValues()[y * gds.nx + x];
    }

    /** Longitude, latitude of each point in grid order. */
    public double[] getGridCoords() {
        double[] c = new double[gds.nx * gds.ny * 2];
        for (int y = 0; y < gds.ny; y++) {
            for (int x = 0; x < gds.nx; x++) {
                int k = 2 * (y * gds.nx + x);
                c[k] = gds.lon1 + x * gds.dx;
                c[k + 1] = gds.lat1 + y * gds.dy;
            }
        }
        return c;
    }

    static double ibm(byte[] b, int o) {
        int sign = b[o] & 0x80, exp = (b[o] & 0x7f) - 64;
        double mant = GribRecordPDS.u3(b, o + 1) / 16777216.0;
        double v = mant * Math.pow(16, exp);
        return sign != 0 ? -v : v;
    }
}
