/*
 * Stand-in for TiffBitmapFactory (org.beyka.tiffbitmapfactory), which no registry serves: decodes
 * baseline TIFF files with uncompressed strips, 8-bit grey, palette or RGB(A) samples, into an
 * ARGB bitmap. Other compressions give null, as a file the library cannot read does.
 */
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class TiffBitmapFactory {

    public static Bitmap decodeFile(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel channel = raf.getChannel()) {
            ByteBuffer b = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            b.order(b.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            if (b.getShort(2) != 42) return null;
            int ifd = b.getInt(4);
            int width = 0, height = 0, compression = 1, photometric = 1, samples = 1, rowsPerStrip = Integer.MAX_VALUE;
            int[] offsets = null, colorMap = null;
            int entries = b.getShort(ifd) & 0xffff;
            for (int i = 0; i < entries; i++) {
                int e = ifd + 2 + 12 * i;
                int tag = b.getShort(e) & 0xffff, type = b.getShort(e + 2) & 0xffff, count = b.getInt(e + 4);
                int[] values = values(b, e + 8, type, count);
                switch (tag) {
                    case 256: width = values[0]; break;
                    case 257: height = values[0]; break;
                    case 259: compression = values[0]; break;
                    case 262: photometric = values[0]; break;
                    case 273: offsets = values; break;
                    case 277: samples = values[0]; break;
                    case 278: rowsPerStrip = values[0]; break;
                    case 320: colorMap = values; break;
                    default: break;
                }
            }
            // A tiled file has no strip offsets and so gives null here, while the library, built
            // on libtiff, decodes tiled images as well.
            if (compression != 1 || offsets == null || width <= 0 || height <= 0) return null;
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int strip = y / Math.min(rowsPerStrip, height);
                int pos = offsets[strip] + (y - strip * Math.min(rowsPerStrip, height)) * width * samples;
                for (int x = 0; x < width; x++, pos += samples) {
                    int v = b.get(pos) & 0xff;
                    int argb;
                    if (samples >= 3) {
                        int a = samples >= 4 ? b.get(pos + 3) & 0xff : 0xff;
                        argb = (a << 24) | (v << 16) | ((b.get(pos + 1) & 0xff) << 8) | (b.get(pos + 2) & 0xff);
                    } else if (photometric == 3 && colorMap != null) {
                        int n = colorMap.length / 3;
                        argb = 0xff000000 | ((colorMap[v] >> 8) << 16) | ((colorMap[n + v] >> 8) << 8) | (colorMap[2 * n + v] >> 8);
                    } else {
                        int g = photometric == 0 ? 255 - v : v;
                        argb = 0xff000000 | (g << 16) | (g << 8) | g;
                    }
                    pixels[y * width + x] = argb;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static int[] values(ByteBuffer b, int field, int type, int count) {
        int size = type == 3 ? 2 : type == 4 ? 4 : 1;
        int at = size * count > 4 ? b.getInt(field) : field;
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = size == 2 ? b.getShort(at + 2 * i) & 0xffff : size == 4 ? b.getInt(at + 4 * i) : b.get(at + i) & 0xff;
        }
        return out;
    }
}
