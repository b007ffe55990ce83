package com.valtarel.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap helpers for the satellite images and weather charts.
 */
public class ImageUtil {

	/** Returns the bitmap turned clockwise by the given angle in degrees (the same one for 0). */
	public static Bitmap rotateBitmap(Bitmap source, float angle) {
		if (source == null || angle == 0) return source;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
}
