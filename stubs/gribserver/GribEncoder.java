// Stand-in for the GRIB servers' file making (no outside server can be reached): writes GRIB1
// messages (regular lat/lon grid, simple packing, optional bit map) that the JGRIB stand-in and
// any GRIB1 reader can decode. Used by GribServer and by the tests.
package gribserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds one Field into a complete GRIB1 message in memory. It first scans the values for their
 * range and for missing points, then builds the product definition, grid description, optional bit
 * map and binary data sections in that order. These are wrapped in the GRIB header with the total
 * length and the 7777 trailer. Values are scaled by 10^decimalScale, offset by an IBM-float
 * reference that is lowered when its rounding lands above the minimum, and packed at 16 bits each
 * with clamping. NaN points are left out of the data and marked absent in the bit map.
 */
public class GribEncoder {

    /** One field on a regular grid, rows from north (lat1) to south, columns from west (lon1) east. */
    public static class Field {
        public int parameter, levelType = 1, level = 0, timeRange = 0, p1, p2, decimalScale = 1;
        public long referenceMillis;
        public double lat1, lon1, dLat, dLon;
        public int nx, ny;
        public float[] values; // i fastest; NaN = missing (bit map)

        public Field(int parameter, long referenceMillis, int p1, double lat1, double lon1, double dLat, double dLon, int nx, int ny, float[] values) {
            this.parameter = parameter;
            this.referenceMillis = referenceMillis;
            this.p1 = p1;
            this.lat1 = lat1;
            this.lon1 = lon1;
            this.dLat = dLat;
            this.dLon = dLon;
            this.nx = nx;
            this.ny = ny;
            this.values = values;
        }
    }

    public static void write(OutputStream out, Field f) throws IOException {
        out.write(encode(f));
    }

    public static byte[] encode(Field f) {
        int n = f.nx * f.ny;
        boolean bitmap = false;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, tens = Math.pow(10, f.decimalScale);
        for (float v : f.values) {
            if (Float.isNaN(v)) { bitmap = true; continue; }
            min = Math.min(min, v * tens);
            max = Math.max(max, v * tens);
        }
        if (min > max) { min = 0; max = 0; }
        int nbits = 16;
        int e = max - min <= 0 ? 0 : (int) Math.ceil(Math.log((max - min) / ((1 << nbits) - 1)) / Math.log(2));
        byte[] refBytes = ibm(min);
        double ref = ibmValue(refBytes);
        if (ref > min) { refBytes = ibm(min - Math.abs(min) * 1e-6 - 1e-6); ref = ibmValue(refBytes); }
        double scale = Math.pow(2, e);

        ByteArrayOutputStream pds = new ByteArrayOutputStream();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(f.referenceMillis);
        int year = c.get(Calendar.YEAR);
        int century = (year - 1) / 100 + 1, yearOfCentury = year - (century - 1) * 100;
        put3(pds, 28);
        pds.write(2); pds.write(7); pds.write(81); pds.write(255);
        pds.write(0x80 | (bitmap ? 0x40 : 0));
        pds.write(f.parameter); pds.write(f.levelType); put2(pds, f.level);
        pds.write(yearOfCentury); pds.write(c.get(Calendar.MONTH) + 1); pds.write(c.get(Calendar.DAY_OF_MONTH));
        pds.write(c.get(Calendar.HOUR_OF_DAY)); pds.write(c.get(Calendar.MINUTE));
        pds.write(1); pds.write(f.p1); pds.write(f.p2); pds.write(f.timeRange);
        put2(pds, 0); pds.write(0); pds.write(century); pds.write(0);
        putSigned2(pds, f.decimalScale);

        ByteArrayOutputStream gds = new ByteArrayOutputStream();
        put3(gds, 32);
        gds.write(0); gds.write(255); gds.write(0);
        put2(gds, f.nx); put2(gds, f.ny);
        putSigned3(gds, (int) Math.round(f.lat1 * 1000)); putSigned3(gds, (int) Math.round(f.lon1 * 1000));
        gds.write(0x80);
        putSigned3(gds, (int) Math.round((f.lat1 - (f.ny - 1) * f.dLat) * 1000));
        putSigned3(gds, (int) Math.round((f.lon1 + (f.nx - 1) * f.dLon) * 1000));
        put2(gds, (int) Math.round(f.dLon * 1000)); put2(gds, (int) Math.round(f.dLat * 1000));
        gds.write(0);
        put2(gds, 0); put2(gds, 0);

        ByteArrayOutputStream bms = new ByteArrayOutputStream();
        int present = n;
        if (bitmap) {
            byte[] bits = new byte[(n + 7) / 8];
            present = 0;
            for (int k = 0; k < n; k++) {
                if (!Float.isNaN(f.values[k])) { bits[k / 8] |= (byte) (0x80 >> (k % 8)); present++; }
            }
            int len = 6 + bits.length + (bits.length % 2);
            put3(bms, len); bms.write((8 - n % 8) % 8); put2(bms, 0);
            bms.write(bits, 0, bits.length);
            if (bits.length % 2 == 1) bms.write(0);
        }

        byte[] packed = new byte[(present * nbits + 7) / 8];
        long bit = 0;
        for (float v : f.values) {
            if (Float.isNaN(v)) continue;
            long x = Math.max(0, Math.min((1L << nbits) - 1, Math.round((v * tens - ref) / scale)));
            for (int i = nbits - 1; i >= 0; i--, bit++) {
                if (((x >> i) & 1) != 0) packed[(int) (bit >> 3)] |= (byte) (0x80 >> (bit & 7));
            }
        }
        int bdsLen = 11 + packed.length;
        int pad = bdsLen % 2;
        ByteArrayOutputStream bds = new ByteArrayOutputStream();
        put3(bds, bdsLen + pad);
        bds.write((int) ((packed.length * 8L - present * (long) nbits) + pad * 8) & 0x0f);
        putSigned2(bds, e);
        bds.write(refBytes, 0, 4);
        bds.write(nbits);
        bds.write(packed, 0, packed.length);
        if (pad == 1) bds.write(0);

        int total = 8 + pds.size() + gds.size() + bms.size() + bds.size() + 4;
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write('G'); msg.write('R'); msg.write('I'); msg.write('B');
        put3(msg, total); msg.write(1);
        msg.write(pds.toByteArray(), 0, pds.size());
        msg.write(gds.toByteArray(), 0, gds.size());
        msg.write(bms.toByteArray(), 0, bms.size());
        msg.write(bds.toByteArray(), 0, bds.size());
        msg.write('7'); msg.write('7'); msg.write('7'); msg.write('7');
        return msg.toByteArray();
    }

    static byte[] ibm(double v) {
        if (v == 0) return new byte[4];
        int sign = v < 0 ? 0x80 : 0;
        v = Math.abs(v);
        int exp = 64;
        while (v >= 1) { v /= 16; exp++; }
        while (v < 1.0 / 16) { v *= 16; exp--; }
        long mant = (long) (v * 16777216.0);
        return new byte[]{(byte) (sign | exp), (byte) (mant >> 16), (byte) (mant >> 8), (byte) mant};
    }

    static double ibmValue(byte[] b) {
        int exp = (b[0] & 0x7f) - 64;
        double mant = (((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff)) / 16777216.0;
        double v = mant * Math.pow(16, exp);
        return (b[0] & 0x80) != 0 ? -v : v;
    }

    static void put2(ByteArrayOutputStream o, int v) { o.write(v >> 8); o.write(v); }

    static void put3(ByteArrayOutputStream o, int v) { o.write(v >> 16); o.write(v >> 8); o.write(v); }

    static void putSigned2(ByteArrayOutputStream o, int v) { put2(o, v < 0 ? 0x8000 | -v : v); }

    static void putSigned3(ByteArrayOutputStream o, int v) { put3(o, v < 0 ? 0x800000 | -v : v); }
}
