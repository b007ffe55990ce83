package net.sf.lorvorio.ais.util;

/**
 * The bits of an armoured AIS payload. This class takes the place of the marine library's Sixbit
 * (the same members its parsers call) and adds the signed 24- and 25-bit getters of the
 * binary-message positions.
 */
public class Sixbit {

    public static final int BITSPERCHAR = 6;

    private final boolean[] bits;
    private final int length;

    /**
     * @param payload  armoured payload characters ('0' to 'W' and '`' to 'w')
     * @param fillBits number of fill bits at the end of the payload
     */
    public Sixbit(String payload, int fillBits) {
        bits = new boolean[payload.length() * BITSPERCHAR];
        for (int i = 0; i < payload.length(); i++) {
            char c = payload.charAt(i);
            if (c < 48 || c > 119 || (c > 87 && c < 96)) {
                throw new IllegalArgumentException("Invalid payload characters");
            }
            int value = c - 48;
            if (value > 40) {
                value -= 8;
            }
            for (int b = 0; b < BITSPERCHAR; b++) {
                bits[i * BITSPERCHAR + b] = ((value >> (BITSPERCHAR - 1 - b)) & 1) == 1;
            }
        }
        length = bits.length - fillBits;
    }

    public int length() {
        return length;
    }

    public boolean getBoolean(int index) {
        return index < bits.length && bits[index];
    }

    /** Unsigned value of bits from (inclusive) to to (exclusive); bits past the payload read 0. */
    public int getInt(int from, int to) {
        int value = 0;
        for (int i = from; i < to; i++) {
            value = (value << 1) | (getBoolean(i) ? 1 : 0);
        }
        return value;
    }

    private int getSigned(int from, int to, int width) {
        int value = getInt(from, to);
        return (value << (32 - width)) >> (32 - width);
    }

    public int getAs8BitInt(int from, int to) {
        return getSigned(from, to, 8);
    }

    public int getAs24BitInt(int from, int to) {
        return getSigned(from, to, 24);
    }

    public int getAs25BitInt(int from, int to) {
        return getSigned(from, to, 25);
    }

    public int getAs27BitInt(int from, int to) {
        return getSigned(from, to, 27);
    }

    public int getAs28BitInt(int from, int to) {
        return getSigned(from, to, 28);
    }

    /** Six-bit text of bits from to to, without the '@' padding at its end. */
    public String getString(int from, int to) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i += BITSPERCHAR) {
            int value = getInt(i, i + BITSPERCHAR);
            text.append((char) (value < 32 ? value + 64 : value));
        }
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '@') {
            end--;
        }
        return text.substring(0, end);
    }
}
