/*
 * Converts colours between hex strings, packed ints and separate RGB components, and tints
 * drawables with a colour-matrix filter that replaces each pixel's colour while keeping its alpha.
 */
package com.valtarel.util;

import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

public class ColorConverter {
	
	
	/**
	 * String in hex format to int
	 */
	public static int hex2int(String hex){
		return Color.parseColor(hex);
	}
	/**
	 * Int to hex String
	 */
	public static String int2hex(int int_color){
		// The lowest byte becomes the first hex pair and the top byte is dropped; for 197121
		// (0x030201) the pairs are 1, 2 and 3, giving "#010203".
		int red = int_color % 256;
		int green = (int_color / 256) % 256;
		int blue = (int_color / (256 * 256)) % 256;
		String hex_color = String.format("#%02x%02x%02x", red,green,blue);
		return hex_color;
	}

	/**
	 * Modify Drawable color
	 * @param color (as Int)
	 */
	public static Drawable repaintDrawable(Drawable drawable, int color){
		float red = (float)(color % 256);
		float green = (float)((color / 256) % 256);
		float blue = (float)((color / (256 * 256)) % 256);
	    // Each row of this 4x5 matrix has zero weights and a constant offset, so every pixel's
	    // red, green and blue become these fixed values while alpha is copied through.
	    float[] matrix = new float[] { 0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0, 0, blue, 0, 0, 0, 1, 0 };
	    drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
	    return drawable;
	}
	/**
	 * rgb2hex 
	 * @return hex String
	 */
	public static String rgb2hex(int red, int green, int blue){
		return String.format("#%02x%02x%02x", red,green,blue);
	}
	/**
	 * rgb2int
	 * @return int
	 */
	public static int rgb2int(int red, int green, int blue){
		// Components must be 0 to 255 so each formats to exactly two digits; the parsed colour is
		// opaque.
		return ColorConverter.hex2int(String.format("#%02x%02x%02x", red,green,blue));
	}
	
	/**
	 * repaintDrawable with RGB
	 */
	public static Drawable repaintDrawable(Drawable drawable, int red, int green,  int blue){
	    float[] matrix = new float[] { 0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0, 0, blue, 0, 0, 0, 1, 0 };
	    drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
	    return drawable;
	}
}
