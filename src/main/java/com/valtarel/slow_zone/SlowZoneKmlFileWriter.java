/*
 * Writes a SlowZone as a KML file that SlowZoneKmlFileReader can read back. writeKmlSlowZoneFile
 * drives the output. It writes the XML declaration and the kml root, then writeHeader opens
 * Document with its name and styles, writeSlowZonePolygon adds one Placemark, and writeFooter
 * closes Document and kml. The helpers write no enclosing tags of their own, so they only form
 * valid KML when called in this order on one writer.
 */
package com.valtarel.slow_zone;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This class allow to write a SlowZone objet to a KML file format.
 */
public class SlowZoneKmlFileWriter {

	// ===========================================================
	// Constants
	// ===========================================================
	public static final String TAG = SlowZoneKmlFileWriter.class.getSimpleName();

	// ===========================================================
	// Methods
	// ===========================================================
	public static void writeFooter(FileWriter fw)
			throws IOException {
		// Closes the Document opened by writeHeader and the kml root opened by
		// writeKmlSlowZoneFile, so it must be the last write.
		fw.write("\t</Document>\r\n");
		fw.write("</kml>\r\n");

	}

	/**
	 * Opens Document and defines two styles plus a StyleMap pairing "normal" and "highlight" with
	 * them. The Placemark refers to that StyleMap through #msn_ylw-pushpin.
	 */
	public static void writeHeader(FileWriter fw, String id)
			throws IOException {
		fw.write("<Document>\r\n");
		// "zone1" is written as <name>zone1.kml</name>, and the reader strips the extension back
		// to "zone1". htmlEncode escapes XML special characters such as & and <.
		if (id.endsWith(".kml"))
			fw.write("\t<name>" + TextUtils.htmlEncode(id) + "</name>\r\n");
		else
			fw.write("\t<name>" + TextUtils.htmlEncode(id) + ".kml</name>\r\n");
		//write the style of the slow zone
		fw.write("\t<Style id=\"sn_ylw-pushpin\">\r\n");
		fw.write("\t\t<LineStyle>\r\n");
		fw.write("\t\t\t<color>ff9a9a9a</color>\r\n");
		fw.write("\t\t</LineStyle>\r\n");
		fw.write("\t\t<PolyStyle>\r\n");
		fw.write("\t\t\t<color>7f0000ff</color>\r\n");  
		fw.write("\t\t</PolyStyle>\r\n");
		fw.write("\t</Style>\r\n");
		fw.write("\t<Style id=\"sh_ylw-pushpin\">\r\n");
		fw.write("\t\t<IconStyle>\r\n");
		fw.write("\t\t\t<scale>1.2</scale>\r\n");
		fw.write("\t\t</IconStyle>\r\n");
		fw.write("\t\t<LineStyle>\r\n");
		fw.write("\t\t\t<color>ff9a9a9a</color>\r\n");
		fw.write("\t\t</LineStyle>\r\n");
		fw.write("\t\t<PolyStyle>\r\n");
		fw.write("\t\t\t<color>7f0000ff</color>\r\n");
		fw.write("\t\t</PolyStyle>\r\n");
		fw.write("\t</Style>\r\n");
		fw.write("\t<StyleMap id=\"msn_ylw-pushpin\">\r\n");
		fw.write("\t\t<Pair>\r\n");
		fw.write("\t\t\t<key>normal</key>\r\n");
		fw.write("\t\t\t<styleUrl>#sn_ylw-pushpin</styleUrl>\r\n");
		fw.write("\t\t</Pair>\r\n"); 
		fw.write("\t\t<Pair>\r\n");
		fw.write("\t\t\t<key>highlight</key>\r\n");
		fw.write("\t\t\t<styleUrl>#sh_ylw-pushpin</styleUrl>\r\n");
		fw.write("\t\t</Pair>\r\n");
		fw.write("\t</StyleMap>\r\n");

	}


	/**
	 * The finally block closes the file even when a write throws, and the exception still reaches
	 * the caller.
	 */
	public static void writeKmlSlowZoneFile(SlowZone slowZone, File fileToWrite)
			throws IOException {
		FileWriter fw = new FileWriter(fileToWrite);
		try {
		fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
		// The sg prefix is declared on the root so the sg:polar_efficiency element written later
		// is bound to a namespace.
		fw.write("<kml xmlns:sg=\"http://www.sailgrib.com\" xmlns=\"http://www.opengis.net/kml/2.2\">\r\n");
		writeHeader(fw, slowZone.getFileName());
		writeSlowZonePolygon(fw,slowZone);
		writeFooter(fw);
		} finally {
		fw.close();
		}
	}

	/**
	 * Only the first polygon is written. An empty polygon list makes get(0) throw before any
	 * Placemark text is written.
	 */
	public static void writeSlowZonePolygon(FileWriter fw,SlowZone slowZone)
			throws IOException {


		DecimalFormat df = new DecimalFormat("0.0000");
		ArrayList<SlowZone.Polygon> polygons= slowZone.getPolygons();
		SlowZone.Polygon polygon = polygons.get(0);
		double point =0;
		String points = "";


		try { 
			for (int j = 0;j<polygon.points.size();j++)
			{
				point = polygon.getPoints().get(j).getLongitude();
				// Locale.US keeps '.' as the decimal separator so that commas only separate
				// values, which the reader relies on when it splits on ','. For example, lon -4.5
				// and lat 48.25 give "-4.5000,48.2500,0 ".
				points = points + String.format(Locale.US, "%.4f",point)+",";
				point = polygon.getPoints().get(j).getLatitude();
				points = points + String.format(Locale.US, "%.4f",point)+",0 ";
			}


		}  catch (ArrayIndexOutOfBoundsException e) {
			// if this exception is caught it means that we try to access a 
			// polygon point that does not exist 
			Log.w(TAG, "trying to access a polygon point that does not exist "+e);
		}

		fw.write("\t<Placemark>\r\n");
		// The zone name is written as both name and description. The reader ignores a name inside
		// a Placemark and uses the description as the polygon name. String.valueOf turns a null
		// name into "null".
		fw.write("\t<name>"+TextUtils.htmlEncode(String.valueOf(slowZone.getZoneName()))+"</name>\r\n");

		fw.write("\t<ExtendedData xmlns:prefix=\"sg\">\r\n");
		// The efficiency is written with default string conversion, which the reader parses back
		// with Double.parseDouble.
		fw.write("\t\t<sg:polar_efficiency>"+slowZone.getPolarEfficiency()+"</sg:polar_efficiency>\r\n");
		fw.write("\t</ExtendedData>\r\n");
		fw.write("\t<description>"+TextUtils.htmlEncode(String.valueOf(slowZone.getZoneName()))+"</description>\r\n");
		fw.write("\t<styleUrl>#msn_ylw-pushpin</styleUrl>\r\n");
		fw.write("\t\t<Polygon>\r\n");
		fw.write("\t\t\t<tessellate>1</tessellate>\r\n");
		fw.write("\t\t\t<outerBoundaryIs>\r\n");
		fw.write("\t\t\t\t<LinearRing>\r\n");
		fw.write("\t\t\t\t\t<coordinates>\r\n");
		// All points go on one line, separated by single spaces with a trailing space, matching
		// the whitespace split in the reader.
		fw.write("\t\t\t\t\t"+points+"\r\n");
		fw.write("\t\t\t\t\t</coordinates>\r\n");
		fw.write("\t\t\t\t</LinearRing>\r\n");
		fw.write("\t\t\t</outerBoundaryIs>\r\n");
		fw.write("\t\t</Polygon>\r\n");
		fw.write("\t</Placemark>\r\n");


	}
}
