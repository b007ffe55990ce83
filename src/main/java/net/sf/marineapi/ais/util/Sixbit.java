package net.sf.marineapi.ais.util;

/**
 * The AIS payload decoder of the marine library (SixbitBase, the library's own Sixbit) with the
 * signed 24- and 25-bit getters that the binary message 8 parser reads positions with.
 */
public class Sixbit extends SixbitBase {

    public Sixbit(String payload, int fillBits) {
        super(payload, fillBits);
    }

    /** The bits from..to (exclusive end, like getInt) as a signed 24-bit value. */
    public int getAs24BitInt(int from, int to) {
        return signed(getInt(from, to), 24);
    }

    /** The bits from..to (exclusive end, like getInt) as a signed 25-bit value. */
    public int getAs25BitInt(int from, int to) {
        return signed(getInt(from, to), 25);
    }

    private static int signed(int value, int bits) {
        return (value << (32 - bits)) >> (32 - bits);
    }
}
