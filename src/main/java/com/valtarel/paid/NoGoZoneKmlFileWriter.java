/*
 * Writes one no-go zone out as a KML document, replacing whatever the target file held.
 * writeKmlNoGoZoneFile writes the XML prolog and the kml root. It then calls writeHeader
 * (Document, name and styles), writeNoGoZonePolygon (one Placemark) and writeFooter, in that
 * order, because each helper only appends to the shared writer and the footer closes elements the
 * earlier calls opened. The finally block closes the writer even when a write throws. Only the
 * first polygon of the zone reaches the file.
 */
package com.valtarel.paid;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class NoGoZoneKmlFileWriter {
	public static final String logTag = NoGoZoneKmlFileWriter.class.getSimpleName();

	public static void writeKmlNoGoZoneFile(NoGoZone noGoZone, File kmlFile) throws IOException {
		FileWriter fwriter = new FileWriter(kmlFile);
		try {


		// XML prolog and kml root element
		fwriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
		fwriter.write("<kml xmlns:sg=\"http://www.sailgrib.com\" xmlns=\"http://www.opengis.net/kml/2.2\">\r\n");
		writeHeader(fwriter, noGoZone.getFileName());

		writeNoGoZonePolygon(fwriter, noGoZone);

		writeFooter(fwriter);
		} finally {
			// close file
			fwriter.close();
		}
	}

	public static void writeHeader(FileWriter fwriter, String fileName)
			throws IOException {
		fwriter.write("<Document>\r\n");
		// The document name always ends in ".kml": "brest" becomes "brest.kml", while "brest.kml"
		// is kept as is. htmlEncode escapes characters such as & and < so the name cannot break
		// the XML.
		if (fileName.endsWith(".kml")){
			fwriter.write("\t<name>"+TextUtils.htmlEncode(fileName)+"</name>\r\n");
		} else {
			fwriter.write("\t<name>"+TextUtils.htmlEncode(fileName)+".kml</name>\r\n");	
		}	
		// KML colors are aabbggrr, so "7f0000ff" is half-transparent red fill and "ff9a9a9a" is
		// opaque grey outline. The StyleMap id here is the one the Placemark's styleUrl points at,
		// so both must change together.
		fwriter.write("\t<Style id=\"sn_ylw-pushpin\">\r\n");
		fwriter.write("\t\t<LineStyle>\r\n");
		fwriter.write("\t\t\t<color>ff9a9a9a</color>\r\n");
		fwriter.write("\t\t</LineStyle>\r\n");
		fwriter.write("\t\t<PolyStyle>\r\n");
		fwriter.write("\t\t\t<color>7f0000ff</color>\r\n");
		fwriter.write("\t\t</PolyStyle>\r\n");
		fwriter.write("\t</Style>\r\n");
		fwriter.write("\t<Style id=\"sh_ylw-pushpin\">\r\n");
		fwriter.write("\t\t<IconStyle>\r\n");
		fwriter.write("\t\t\t<scale>1.2</scale>\r\n");
		fwriter.write("\t\t</IconStyle>\r\n");
		fwriter.write("\t\t<LineStyle>\r\n");
		fwriter.write("\t\t\t<color>ff9a9a9a</color>\r\n");
		fwriter.write("\t\t</LineStyle>\r\n");
		fwriter.write("\t\t<PolyStyle>\r\n");
		fwriter.write("\t\t\t<color>7f0000ff</color>\r\n");
		fwriter.write("\t\t</PolyStyle>\r\n");
		fwriter.write("\t</Style>\r\n");
		fwriter.write("\t<StyleMap id=\"msn_ylw-pushpin\">\r\n");
		fwriter.write("\t\t<Pair>\r\n");
		fwriter.write("\t\t\t<key>normal</key>\r\n");
		fwriter.write("\t\t\t<styleUrl>#sn_ylw-pushpin</styleUrl>\r\n");
		fwriter.write("\t\t</Pair>\r\n");
		fwriter.write("\t\t<Pair>\r\n");
		fwriter.write("\t\t\t<key>highlight</key>\r\n");
		fwriter.write("\t\t\t<styleUrl>#sh_ylw-pushpin</styleUrl>\r\n");
		fwriter.write("\t\t</Pair>\r\n");
		fwriter.write("\t</StyleMap>\r\n");

	}

	/**
	 * Closes the Document opened by writeHeader and the kml root opened by writeKmlNoGoZoneFile.
	 */
	public static void writeFooter(FileWriter fwriter) throws IOException {
		fwriter.write("\t</Document>\r\n");
		fwriter.write("</kml>\r\n");

	}

	public static void writeNoGoZonePolygon(FileWriter fwriter, NoGoZone noGoZone) throws IOException {
		NoGoZone.NoGoZonePolygon polygon;
		String strCoords = "";
		DecimalFormat df = new DecimalFormat("0.0000");


		ArrayList<NoGoZone.NoGoZonePolygon> polygons;
		polygons = noGoZone.getPolygons();
		// With an empty polygon list this get throws before any Placemark text is written, and the
		// exception reaches the caller after the finally has closed the file.
		polygon = polygons.get(0);


		try {
			for (int i = 0 ; i < polygon.points.size() ; i++) {
				// KML wants longitude first; Locale.US forces a dot separator, so lon -4.5, lat
				// 48.39 gives "-4.5000,48.3900,0 ".
				strCoords = strCoords + String.format(Locale.US, "%.4f", polygon.getPoints().get(i).getLongitude()) + "," + String.format(Locale.US, "%.4f", polygon.getPoints().get(i).getLatitude()) + ",0 ";
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.w(logTag, "trying to access a polygon point that does not exist " + e );
	
		}
		fwriter.write("\t<Placemark>\r\n");

		fwriter.write("\t<name>"+TextUtils.htmlEncode(noGoZone.getZoneName())+"</name>\r\n");
		fwriter.write("\t<description>"+TextUtils.htmlEncode(noGoZone.getZoneName())+"</description>\r\n");
		fwriter.write("\t<styleUrl>#msn_ylw-pushpin</styleUrl>\r\n");
		fwriter.write("\t\t<Polygon>\r\n");
		fwriter.write("\t\t\t<tessellate>1</tessellate>\r\n");
		fwriter.write("\t\t\t<outerBoundaryIs>\r\n");
		fwriter.write("\t\t\t\t<LinearRing>\r\n");
		fwriter.write("\t\t\t\t\t<coordinates>\r\n");
		// All coordinate tuples go on a single line, separated by the trailing spaces added above.
		fwriter.write("\t\t\t\t\t" + strCoords + "\r\n");
		fwriter.write("\t\t\t\t\t</coordinates>\r\n");
		fwriter.write("\t\t\t\t</LinearRing>\r\n");
		fwriter.write("\t\t\t</outerBoundaryIs>\r\n");
		fwriter.write("\t\t</Polygon>\r\n");
		fwriter.write("\t</Placemark>\r\n");

	}
	
}
