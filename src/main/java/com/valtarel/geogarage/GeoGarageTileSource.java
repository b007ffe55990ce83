/*
 * An osmdroid online tile source whose tile URLs are the base URL, the source name, a quadtree key
 * split into folders, and then the file ending.
 */
package com.valtarel.geogarage;

import java.util.ArrayList;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class GeoGarageTileSource extends OnlineTileSourceBase {
	// Default get
	// /{layerName}/t/{qrst_path}.{ext}


	public GeoGarageTileSource(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aTileSizePixels, final String aImageFilenameEnding, final String[] aBaseUrl) {
		this(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl, null);
	}

	public GeoGarageTileSource(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aTileSizePixels, final String aImageFilenameEnding, final String[] aBaseUrl, final String aUserAgent) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl, aUserAgent);
	}

	/**
	 * The key starts with t and adds one letter per zoom level, most significant bit first: q for
	 * neither bit, r for x only, t for y only, s for both. For example x=2, y=3, zoom 2 gives tst.
	 */
	public static String genQrst(int xtile, int ytile, int zoomlevel) {
		int x = xtile;
		int y = ytile;

		String qrst = "t";
		for (int i = 1, index = zoomlevel; i <= zoomlevel; i++, index--) {
			int mask = 1 << (index - 1);

			if ((x & mask) != 0 && (y & mask) != 0) {
				qrst += "s";
			} else if ((x & mask) != 0 && (y & mask) == 0) {
				qrst += "r";
			} else if ((x & mask) == 0 && (y & mask) == 0) {
				qrst += "q";
			} else if ((x & mask) == 0 && (y & mask) != 0) {
				qrst += "t";
			}
		}
		return qrst;
	}

	/**
	 * Each full six-letter block of the key becomes a folder, followed by the whole key; tqrstqr
	 * gives tqrstq/tqrstqr, and a key shorter than six letters gets no folder.
	 */
	public static String genPathFromQrst(String aQrst) {
		
		ArrayList<String> listOfQRSTStringSplittedBy6 = new ArrayList<String>();
		int qrstLength = aQrst.length();
		int i = 0;
		while ((i + 1) * 6 <= qrstLength) {
			listOfQRSTStringSplittedBy6.add(aQrst.substring(i * 6, i * 6 + 6));
			i++;
		}

		String result = "";
		for (i = 0; i < listOfQRSTStringSplittedBy6.size(); i++) {
			result += listOfQRSTStringSplittedBy6.get(i) + "/";
		}
		result += aQrst;

		return result;
	}

	@Override
	public String getTileURLString(MapTile aTile) {
		String qrst = genQrst(aTile.getX(), aTile.getY(), aTile.getZoomLevel());
		return getBaseUrl() + mName + "/" + genPathFromQrst(qrst) + mImageFilenameEnding;
	}
}
