// Stand-in for JGRIB (net.sourceforge.jgrib, GRIB1 reader; no registry serves it): the product
// definition section (section 1) of a GRIB1 message.
package net.sourceforge.jgrib;

import java.util.Calendar;
import java.util.TimeZone;

public class GribRecordPDS {
    final int tableVersion, centerId, subcenterId, parameter, levelType, level, timeUnit, p1, p2, timeRange;
    final int decimalScale;
    final boolean hasGds, hasBms;
    final Calendar reference;

    GribRecordPDS(byte[] b, int o) {
        tableVersion = u1(b, o + 3);
        centerId = u1(b, o + 4);
        hasGds = (u1(b, o + 7) & 0x80) != 0;
        hasBms = (u1(b, o + 7) & 0x40) != 0;
        parameter = u1(b, o + 8);
        levelType = u1(b, o + 9);
        level = u2(b, o + 10);
        int century = u1(b, o + 24);
        int year = (century - 1) * 100 + u1(b, o + 12);
        reference = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        reference.clear();
        reference.set(year, u1(b, o + 13) - 1, u1(b, o + 14), u1(b, o + 15), u1(b, o + 16));
        timeUnit = u1(b, o + 17);
        timeRange = u1(b, o + 20);
        if (timeRange == 10) {
            p1 = u2(b, o + 18);
            p2 = 0;
        } else {
            p1 = u1(b, o + 18);
            p2 = u1(b, o + 19);
        }
        subcenterId = u1(b, o + 25);
        decimalScale = s2(b, o + 26);
    }

    public int getCenterId() {
        return centerId;
    }

    public int getSubcenterId() {
        return subcenterId;
    }

    public int getTableVersion() {
        return tableVersion;
    }

    /** Text of GRIB1 table 5 for this record's time range indicator. */
    public String getTimeRange() {
        switch (timeRange) {
            case 0: case 1: case 10: return "forecast at reference time + P1";
            case 2: return "valid between reference time + P1 and + P2";
            case 3: return "average from reference time + P1 to + P2";
            case 4: return "accumulation from reference time + P1 to + P2";
            case 5: return "difference from reference time + P1 to + P2";
            default: return "time range " + timeRange;
        }
    }

    long unitMillis() {
        switch (timeUnit) {
            case 0: return 60000L;
            case 1: return 3600000L;
            case 2: return 86400000L;
            case 10: return 3 * 3600000L;
            case 11: return 6 * 3600000L;
            case 12: return 12 * 3600000L;
            case 254: return 1000L;
            default: return 3600000L;
        }
    }

    Calendar at(int p) {
        Calendar c = (Calendar) reference.clone();
        c.setTimeInMillis(reference.getTimeInMillis() + p * unitMillis());
        return c;
    }

    static int u1(byte[] b, int o) {
        return b[o] & 0xff;
    }

    static int u2(byte[] b, int o) {
        return (u1(b, o) << 8) | u1(b, o + 1);
    }

    static int u3(byte[] b, int o) {
        return (u1(b, o) << 16) | u2(b, o + 1);
    }

    /** Two octets, sign in the high bit (GRIB1 sign and magnitude). */
    static int s2(byte[] b, int o) {
        int v = u2(b, o);
        return (v & 0x8000) != 0 ? -(v & 0x7fff) : v;
    }

    static int s3(byte[] b, int o) {
        int v = u3(b, o);
        return (v & 0x800000) != 0 ? -(v & 0x7fffff) : v;
    }
}
