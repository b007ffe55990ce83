/*
 * Holds the key as four big-endian ints taken from 16 bytes. encrypt writes a 4-byte length and
 * the data into a zero-filled buffer of whole 8-byte blocks, enciphers each pair of ints in place
 * and returns the bytes. decrypt deciphers each pair, reads the length back, checks it against the
 * input size and copies that many bytes. decipher runs the 32 rounds backwards, so both directions
 * need the same key.
 */
package com.valtarel.util;

import java.nio.ByteBuffer;

/**
 * Tiny Encryption Algorithm (32 cycles) over byte arrays. The key is the first 16 bytes of the
 * given key (zero-padded when shorter). encrypt prefixes the clear length, pads to whole 8-byte
 * blocks and enciphers each block; decrypt reverses it and drops the padding.
 */
public class TEA {
    private static final int DELTA = 0x9E3779B9;
    private static final int CYCLES = 32;

    private final int[] key = new int[4];

    public TEA(byte[] keyBytes) {
        byte[] k = new byte[16];
        // Key bytes past the sixteenth are ignored, and a shorter key leaves the remaining bytes
        // zero.
        System.arraycopy(keyBytes, 0, k, 0, Math.min(16, keyBytes.length));
        ByteBuffer buffer = ByteBuffer.wrap(k);
        for (int i = 0; i < 4; i++) {
            key[i] = buffer.getInt();
        }
    }

    public byte[] encrypt(byte[] clear) {
        // Example: 10 clear bytes plus the 4-byte length make 14, rounded up to 16, which is two
        // blocks; an empty input still gives one 8-byte block.
        int padded = ((clear.length + 4 + 7) / 8) * 8;
        ByteBuffer buffer = ByteBuffer.allocate(padded);
        // ByteBuffer writes big-endian, and the bytes after the data stay zero as padding.
        buffer.putInt(clear.length);
        buffer.put(clear);
        int[] blocks = toInts(buffer.array());
        for (int i = 0; i < blocks.length; i += 2) {
            encipher(blocks, i);
        }
        return toBytes(blocks);
    }

    public byte[] decrypt(byte[] crypt) {
        if (crypt.length % 8 != 0 || crypt.length == 0) {
            throw new IllegalArgumentException("TEA: the data is not a whole number of blocks");
        }
        int[] blocks = toInts(crypt);
        for (int i = 0; i < blocks.length; i += 2) {
            decipher(blocks, i);
        }
        ByteBuffer buffer = ByteBuffer.wrap(toBytes(blocks));
        int length = buffer.getInt();
        // A wrong key or altered bytes yield a meaningless length; with 16 bytes of input,
        // anything outside 0..12 is refused.
        if (length < 0 || length > crypt.length - 4) {
            throw new IllegalArgumentException("TEA: wrong key or damaged data");
        }
        byte[] clear = new byte[length];
        buffer.get(clear);
        return clear;
    }

    private void encipher(int[] v, int i) {
        int v0 = v[i], v1 = v[i + 1], sum = 0;
        for (int n = 0; n < CYCLES; n++) {
            sum += DELTA;
            v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
            v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
        }
        v[i] = v0;
        v[i + 1] = v1;
    }

    private void decipher(int[] v, int i) {
        // DELTA * CYCLES wraps around in int arithmetic exactly as 32 additions of DELTA do in
        // encipher, so both start from the same sum.
        int v0 = v[i], v1 = v[i + 1], sum = DELTA * CYCLES;
        for (int n = 0; n < CYCLES; n++) {
            // v1 is undone before v0 because encipher updated v0 first.
            v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
            v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
            sum -= DELTA;
        }
        v[i] = v0;
        v[i + 1] = v1;
    }

    private static int[] toInts(byte[] bytes) {
        int[] ints = new int[bytes.length / 4];
        ByteBuffer.wrap(bytes).asIntBuffer().get(ints);
        return ints;
    }

    private static byte[] toBytes(int[] ints) {
        ByteBuffer buffer = ByteBuffer.allocate(ints.length * 4);
        buffer.asIntBuffer().put(ints);
        return buffer.array();
    }
}
