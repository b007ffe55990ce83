package com.valtarel.nmea.binary;

/**
 * Packs AIS fields, most significant bit first, and armours them as the six-bit payload of an
 * AIVDM/AIVDO sentence.
 */
public class SixbitEncoder {

    private final StringBuilder bits = new StringBuilder();
    private String error = null;

    /**
     * Adds the lowest bits of value; a negative value is written in two's complement.
     */
    public void addVal(long value, int bits) {
        for (int i = bits - 1; i >= 0; i--) {
            this.bits.append(((value >> i) & 1L) == 1L ? '1' : '0');
        }
    }

    public void addVal(int value, int bits) {
        addVal((long) value, bits);
    }

    /**
     * Adds text of exactly length six-bit characters: cut if longer, padded with '@' if shorter.
     */
    public void addString(String text, int length) {
        for (int i = 0; i < length; i++) {
            int c = i < text.length() ? text.charAt(i) : '@';
            if (c < 32 || c > 95) {
                error = "character '" + (char) c + "' has no six-bit code";
                c = '@';
            }
            addVal(c >= 64 ? c - 64 : c, 6);
        }
    }

    /**
     * Number of zero bits that fill the last character.
     */
    public int getPadBits() {
        return (6 - bits.length() % 6) % 6;
    }

    public String encode() throws SixbitException {
        if (error != null) {
            throw new SixbitException(error);
        }
        StringBuilder payload = new StringBuilder();
        int padBits = getPadBits();
        String all = bits.toString() + "000000".substring(0, padBits);
        for (int i = 0; i < all.length(); i += 6) {
            int value = Integer.parseInt(all.substring(i, i + 6), 2);
            payload.append((char) (value < 40 ? value + 48 : value + 56));
        }
        return payload.toString();
    }
}
