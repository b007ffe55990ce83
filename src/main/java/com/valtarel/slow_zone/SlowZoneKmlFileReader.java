/*
 * Builds a SlowZone from a KML file by streaming it through a SAX parser with an anonymous
 * handler. The handler keeps one boolean flag for each element it cares about, and it tests
 * combinations of these flags to recognise element paths. Document>name sets the zone name,
 * sg:polar_efficiency sets the efficiency, each Placemark description starts a polygon, and
 * coordinates fill that polygon's points and bounding box. Text is collected in textBuffer between
 * a start tag and the matching end tag. Parsing state lives in the instance fields, so one reader
 * instance should parse one file at a time.
 */
package com.valtarel.slow_zone;

import android.util.Log;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * This class represent the SlowZone Kml file reader
 */
public class SlowZoneKmlFileReader {

	// ===========================================================
	// Constants
	// ===========================================================
	public static final String TAG = SlowZoneKmlFileReader.class.getSimpleName();
	
	// ===========================================================
	// Fields
	// ===========================================================
	public Logger logger = Logger.getLogger(SlowZoneKmlFileReader.class);

	/**
	 * A fresh SlowZone is created on each call that gets a usable file, and the handler fills it
	 * in. For a null or directory argument the call returns this field as it already stands, which
	 * is null before any successful call.
	 */
	public SlowZone slowZone;

	public boolean debug = false;

	/**
	 * SAX may deliver an element's text in several characters() chunks, so the chunks are appended
	 * here and read as a whole in endElement.
	 */
	public StringBuffer textBuffer = new StringBuffer();

	public String tempValue;

	public SlowZone.Polygon currentPolygon;



	/**
	 * Counts the polygons added so far and feeds both setNumberOfPolygons and the default polygon
	 * names.
	 */
	public int polygonCount = 0;


	public SlowZone.Point2 currentPoint;

	// ===========================================================
	// Methods
	// ===========================================================

	@SuppressWarnings("deprecation")
	public SlowZone getSlowZone(File slowZoneFile)
	{
		if (slowZoneFile != null && !slowZoneFile.isDirectory())
		{
			slowZone = new SlowZone(slowZoneFile.getName());
			try {


				SAXParserFactory spf = SAXParserFactory.newInstance();   
				SAXParser sp = spf.newSAXParser(); 
				// Each in* flag is set when its start tag opens and cleared when its end tag
				// closes, matched case-insensitively on the qualified name, so the checks in
				// endElement test the element path.
				DefaultHandler dh =  new DefaultHandler(){

					boolean inDocument = false;
					boolean inName = false;
					boolean inPlacemark = false;
					boolean inExtendedData = false;
					boolean inPolarEfficiency = false;
					boolean inDescription = false;
					boolean inPolygon = false;
					boolean inOuterBoundary = false;
					boolean inLinearRing = false;
					boolean inCoordinates = false;


					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) 
					{
						// Clearing the buffer on every start tag keeps a parent's leading
						// whitespace or text out of the child's value.
						textBuffer.setLength(0);
						if (qName.equalsIgnoreCase("DOCUMENT"))
							inDocument = true;
						if (qName.equalsIgnoreCase("NAME"))
							inName = true;
						if (qName.equalsIgnoreCase("PLACEMARK"))
						{
							inPlacemark = true;
							// A new Placemark forgets the previous polygon, so its coordinates
							// cannot be appended to the last placemark's polygon.
							currentPolygon = null;
						}
						if (qName.equalsIgnoreCase("EXTENDEDDATA"))
							inExtendedData = true;
						if (qName.equalsIgnoreCase("SG:POLAR_EFFICIENCY"))
							inPolarEfficiency = true;
						if (qName.equalsIgnoreCase("DESCRIPTION"))
							inDescription = true;
						if (qName.equalsIgnoreCase("POLYGON"))
							inPolygon = true;
						if (qName.equalsIgnoreCase("OUTERBOUNDARYIS"))
							inOuterBoundary = true;
						if (qName.equalsIgnoreCase("LINEARRING"))
							inLinearRing = true;
						if (qName.equalsIgnoreCase("COORDINATES"))
							inCoordinates = true;
						if (qName.equalsIgnoreCase("PLACEMARK"))
							inPlacemark = true;
					}

					@Override
					public void endElement(String uri, String localName, String qName) 
					{
						// The path checks below run before this end tag clears its own flag, so at
						// </name> inName is still true.
						tempValue = textBuffer.toString();
						//The zone name is given by Document>Name, without the file extension
						if (inDocument && inName && !inPlacemark)
						{
							// "Brest zone.kml" becomes "Brest zone", and a name without a dot is
							// kept whole.
							int extensionIndex = tempValue.lastIndexOf('.');
							slowZone.setZoneName(extensionIndex >= 0 ? tempValue.substring(0, extensionIndex) : tempValue);
						}


						//The polar efficiency is given by Placemark>ExtendedData>sg:polar_efficiency
						if (inPlacemark && inExtendedData && inPolarEfficiency)
							slowZone.setPolarEfficiency(Double.parseDouble(tempValue));
						
						//A polygon in the water is represented by  Document>Placemark->Description
						if (inDocument && inPlacemark && inDescription)
						{
							// The description text becomes the polygon name, and coordinates later
							// in the same Placemark are added to this polygon.
							currentPolygon = new SlowZone.Polygon(tempValue);
							slowZone.addPolygon(currentPolygon);
							polygonCount++;
							slowZone.setNumberOfPolygons(polygonCount);
						}
						//the points of a Polygon are in Document>Placemark>Polygon>outerBoundaryIs>LinearRing>coordinates,
						//as "lon,lat,alt" or "lon,lat" separated with whitespace
						if (inDocument && inPlacemark && inPolygon && inOuterBoundary && inLinearRing && inCoordinates)
						{
							// Leading whitespace yields an empty first token: "\n 1.5,43.2,0
							// 1.6,43.3" splits into "", "1.5,43.2,0" and "1.6,43.3", and the empty
							// one is skipped by the length check below.
							String[] polyCoords = tempValue.split("\\s+");
							// a Placemark without a description gets a numbered polygon
							if (currentPolygon == null)
							{
								// With two polygons already read, a Placemark with no description
								// gets "Polygon 3".
								currentPolygon = new SlowZone.Polygon("Polygon " + (polygonCount + 1));
								slowZone.addPolygon(currentPolygon);
								polygonCount++;
								slowZone.setNumberOfPolygons(polygonCount);
							}
							for (int j=0; j< polyCoords.length;j++)
							{
								currentPoint = new SlowZone.Point2();
								String[] coords = polyCoords[j].split(",");
								// Tokens are longitude first, then latitude, with an optional
								// altitude that is ignored; any other field count is skipped.
								if (coords.length == 2 || coords.length == 3) 
								{
									currentPoint.setLatitude(Double.parseDouble(coords[1]));
									currentPoint.setLongitude(Double.parseDouble(coords[0]));

									currentPolygon.addPoint(currentPoint);	
									// The point count and the bounding box are updated point by
									// point, so they stay consistent with the points added so far.
									currentPolygon.setNumberOfPoints(currentPolygon.getPoints().size());
									//update the polygon bounds
									if(currentPoint.getLongitude() > currentPolygon.getMaxLongitude()) {
										currentPolygon.setMaxLongitude(currentPoint.getLongitude());
									}
									if(currentPoint.getLatitude() > currentPolygon.getMaxLatitude()) {
										currentPolygon.setMaxLatitude(currentPoint.getLatitude());
									}
									if(currentPoint.getLongitude() < currentPolygon.getMinLongitude()) {
										currentPolygon.setMinLongitude(currentPoint.getLongitude());
									}
									if(currentPoint.getLatitude() < currentPolygon.getMinLatitude()){
										currentPolygon.setMinLatitude(currentPoint.getLatitude());
									}
								}		
							}
						}
						// Flags are cleared only after the checks above have read them.
						if(qName.equalsIgnoreCase("DOCUMENT"))
							inDocument = false;
						if(qName.equalsIgnoreCase("NAME"))
							inName = false;
						if(qName.equalsIgnoreCase("PLACEMARK"))
							inPlacemark = false;
						if (qName.equalsIgnoreCase("EXTENDEDDATA"))
							inExtendedData = false;
						if (qName.equalsIgnoreCase("SG:POLAR_EFFICIENCY"))
							inPolarEfficiency = false;
						if (qName.equalsIgnoreCase("DESCRIPTION"))
							inDescription = false;
						if (qName.equalsIgnoreCase("POLYGON"))
							inPolygon = false;
						if (qName.equalsIgnoreCase("OUTERBOUNDARYIS"))
							inOuterBoundary = false;
						if (qName.equalsIgnoreCase("LINEARRING"))
							inLinearRing = false;
						if (qName.equalsIgnoreCase("COORDINATES"))
							inCoordinates = false;
						if(qName.equalsIgnoreCase("PLACEMARK"))
							inPlacemark = false;
					}
					@Override
					public void characters(char[] ch, int start, int length) {
						// When debug is on, the whole buffer is logged after each chunk, not just
						// the new chunk.
						textBuffer.append(ch, start, length);
						if (debug)
							Log.v("kmlSlowZoneFileReader", "tempValue "+textBuffer);
					}
				};

				// A NumberFormatException from parsing the efficiency or a coordinate, or
				// malformed XML, stops the parse, and the catch below logs it. The partly filled
				// slowZone is still returned.
				sp.parse(slowZoneFile, dh);
			} catch (Exception ee) {
				Log.e(TAG, "Exception: "+ee.getMessage(), ee);
				logger.error("KMLSlowZoneFileReader getSlowZone Exception: "+ee.getMessage());
			}
		}
		

		return slowZone;
	}
}
