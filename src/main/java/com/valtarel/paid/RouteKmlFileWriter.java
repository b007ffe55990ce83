/*
 * Writes a route as a KML document: a header with the route name, one Placemark with a Point for
 * each waypoint, a single LineString Placemark joining them in list order, then the closing tags.
 * writeKmlRouteFile opens the file, calls the other writers in that order and closes it even when
 * a write fails; the public parts only make a complete document when called in that order.
 * Coordinates are written as longitude, latitude, altitude, the form RouteKmlFileReader reads
 * back.
 */
package com.valtarel.paid;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class RouteKmlFileWriter {

	public static void writeKmlRouteFile(String routeName, List<Waypoint> waypointList, File file) throws IOException {
		// An existing file with the same name is overwritten.
		FileWriter writer = new FileWriter(file);
		try {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
		writer.write("<kml xmlns:sg=\"http://www.sailgrib.com\" xmlns=\"http://www.opengis.net/kml/2.2\">\r\n");
		RouteKmlFileWriter.writeRouteHeader(writer, routeName);
		RouteKmlFileWriter.writeRouteWaypoints(writer,waypointList);
		RouteKmlFileWriter.writeRoute(writer,waypointList);
		RouteKmlFileWriter.writeFooter(writer);
		} finally {
			writer.close();
		}
	}

	// Escapes XML special characters in text content
	private static String escapeXml(String text) {
		// A null name passes through and the string concatenation writes it as the text "null".
		if (text == null)
			return null;
		// "&" is replaced first so the entities added afterwards are not escaped again, e.g.
		// "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void writeRouteHeader(FileWriter writer,String routeName) throws IOException {


		writer.write("\t<Document>\r\n");
		// The name gets a ".kml" suffix here, so a route named "Brest" shows as "Brest.kml" in
		// both the document and the folder.
		writer.write("\t\t<name>"+escapeXml(routeName)+".kml</name>\r\n");
		writer.write("\t\t<description>Powered by SailGrib (http://www.sailgrib.com)</description>\r\n");
		writer.write("\t\t<ExtendedData xmlns:prefix=\"sg\">\r\n");
		writer.write("\t\t\t<sg:version>1.0</sg:version>\r\n");
		writer.write("\t\t</ExtendedData>\r\n");
		writer.write("\t\t<Folder>\r\n");
		writer.write("\t\t\t<name>"+escapeXml(routeName)+".kml</name>\r\n");
		writer.write("\t\t\t<description></description>\r\n");
		writer.write("\t\t\t<ExtendedData xmlns:prefix=\"sg\">\r\n");
		writer.write("\t\t\t<sg:type>route</sg:type>\r\n");
		writer.write("\t\t\t</ExtendedData>\r\n");

	}

	public static void writeRouteWaypoints(FileWriter writer, List<Waypoint> waypointList) throws IOException {
		for(int i=0;i < waypointList.size();i++)
    	{
    		Waypoint wp = waypointList.get(i);

    		writer.write("\t\t\t<Placemark>\r\n");
    		writer.write("\t\t\t\t<name>"+escapeXml(wp.getName())+"</name>\r\n");
    		writer.write("\t\t\t\t<Point>\r\n");
    		// Altitude is written as the third value so the reader restores it instead of
    		// defaulting to 0.
    		writer.write("\t\t\t\t\t<coordinates>"+wp.getLongitude()+","+wp.getLatitude()+"," + wp.getAltitude() + "</coordinates>\r\n");
    		writer.write("\t\t\t\t</Point>\r\n");
    		writer.write("\t\t\t</Placemark>\r\n");
    	}

	}

	public static void writeRoute(FileWriter writer, List<Waypoint> waypointList) throws IOException
	{

    	// This placemark has no Point, so the reader adds no waypoint for it on reload.
    	writer.write("\t\t\t<Placemark>\r\n");
    	writer.write("\t\t\t\t<name>Route</name>\r\n");
    	writer.write("\t\t\t\t<Description>SailGribRoute</Description>\r\n");
    	writer.write("\t\t\t\t<LineString>\r\n");
    	writer.write("\t\t\t\t\t<tessellate>1</tessellate>\r\n");
    	writer.write("\t\t\t\t\t<coordinates>\r\n");
    	// An empty list writes an empty coordinates element.
    	for(int i=0;i < waypointList.size();i++)
    	{
    		Waypoint wp = waypointList.get(i);
    		writer.write("\t\t\t\t\t"+wp.getLongitude()+","+wp.getLatitude()+"," + wp.getAltitude() + "\r\n");
    	}
    	writer.write("\t\t\t\t\t</coordinates>\r\n");
    	writer.write("\t\t\t\t</LineString>\r\n");
    	writer.write("\t\t\t</Placemark>\r\n");


	}

	public static void writeFooter(FileWriter writer) throws IOException {
		// Closes the Folder and Document opened by writeRouteHeader, so it has to follow it.
		writer.write("\t\t</Folder>\r\n");
		writer.write("\t</Document>\r\n");
		writer.write("</kml>\r\n");

	}
}
