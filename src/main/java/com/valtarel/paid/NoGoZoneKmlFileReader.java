/*
 * Builds a NoGoZone from a KML file with a SAX parser. The handler tracks which elements it is
 * inside with one flag per tag and collects their text in textBuffer. At each end tag it checks
 * the flags: the Document's own name becomes the zone name, a Placemark description starts a new
 * polygon, and coordinates inside Polygon, outerBoundaryIs and LinearRing become points with a
 * running bounding box. Parsing state lives in fields, so each reader is meant for one file. Parse
 * errors are logged, and whatever was read before the error is returned.
 */
package com.valtarel.paid;

import android.util.Log;

import com.valtarel.paid.NoGoZone.NoGoZoneCoordinate;
import com.valtarel.paid.NoGoZone.NoGoZonePolygon;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Overview: Parse a KML NoGoZone file to a NoGoZone object
 */
public class NoGoZoneKmlFileReader
{

	/**
	 * Cleared at every start tag, so at an end tag it holds the text since the most recent start
	 * tag.
	 */
	private StringBuffer textBuffer = new StringBuffer();
	private String lastText;
	/**
	 * Set to null at each Placemark start, so coordinates never fall into the previous Placemark's
	 * polygon.
	 */
	private NoGoZonePolygon currentPolygon;
	private NoGoZoneCoordinate currentPoint;
	private Logger log = Logger.getLogger(NoGoZoneKmlFileReader.class);
	private boolean debug = false;
	private NoGoZone zone;
	/**
	 * Counts the polygons added so far. It is not reset between calls, so a second file on the
	 * same reader would continue the count.
	 */
	private int polygonCount = 0;

	/**
	 * Returns null for a null file or a directory when called on a fresh reader. Otherwise it
	 * returns a zone first named after the file, e.g. "Reef.kml", and renamed if the document has
	 * its own name.
	 */
	public NoGoZone getNoGoZone(File kmlFile)
	{
		if (kmlFile != null && !kmlFile.isDirectory())
		{
			zone = new NoGoZone(kmlFile.getName());
			try
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				DefaultHandler handler = new DefaultHandler()
				{
					boolean inDocument = false;
					boolean inName = false;
					boolean inPlacemark = false;
					boolean inDescription = false;

					boolean inPolygon = false;
					boolean inOuterBoundary = false;
					boolean inLinearRing = false;
					boolean inCoordinates = false;

					// never load external entities
					@Override
					public InputSource resolveEntity(String publicId, String systemId)
					{
						// Any external entity is resolved to empty input, so its reference
						// contributes no text.
						return new InputSource(new StringReader(""));
					}

					public void characters(char ch[], int start, int length)
					{
						// A text node may arrive in several chunks, so each chunk is appended.
						textBuffer.append(ch, start, length);
						if (debug) Log.v("kmlNoGoZoneFileReader", "tempValue " + textBuffer);
					}

					public void endElement(String namespaceURI, String localName, String qName)
					{

						lastText = textBuffer.toString();

						// Name of the whole file => name of the NoGoZone
						if (inDocument && inName && !inPlacemark)
						{
							// Drops everything from the last '.', so "Reef.kml" becomes "Reef". A
							// name without '.' is kept whole.
							int dot = lastText.lastIndexOf('.');
							zone.setZoneName(dot >= 0 ? lastText.substring(0, dot) : lastText);
						}

						// Get Polygon name => description balise
						if (inDocument && inPlacemark && inDescription)
						{
							// Each Placemark description starts a new polygon, and later
							// coordinates go to it. A Placemark without a description gets a
							// numbered polygon when its coordinates are read.
							currentPolygon = new NoGoZonePolygon(lastText);
							zone.addPolygon(currentPolygon);

							polygonCount++;
							zone.setNumberOfPolygons(polygonCount);
						}

						// Get coordinates
						if (inDocument && inPlacemark && inPolygon && inOuterBoundary && inLinearRing && inCoordinates)
						{
							// coordinates are whitespace separated
							String[] points = lastText.split("\\s+");
							if (currentPolygon == null)
							{
								// Example: after two polygons, a Placemark without a description
								// gets the name "Polygon 3".
								currentPolygon = new NoGoZonePolygon("Polygon " + (polygonCount + 1));
								zone.addPolygon(currentPolygon);

								polygonCount++;
								zone.setNumberOfPolygons(polygonCount);
							}
							// add each point (coordinate) to the polygon's list
							for (int i = 0; i < points.length; i++)
							{
								currentPoint = new NoGoZoneCoordinate();
								String[] f = points[i].split(",");
								// Accepts lon,lat or lon,lat,alt; the altitude is ignored. A
								// non-numeric field throws NumberFormatException, which ends the
								// whole parse in the catch below.
								if (f.length == 2 || f.length == 3)
								{
									// coordinates in KML are Longitude and Latitude, in that order
									currentPoint.setLatitude(Double.parseDouble(f[1]));
									currentPoint.setLongitude(Double.parseDouble(f[0]));
									// add this point to the current polygons list
									currentPolygon.addPoint(currentPoint);
									// Keeps the stored point count equal to the list size after
									// each addition.
									currentPolygon.setNumberOfPoints(currentPolygon.getPoints().size());

									// Update Max and Min coordinates of the polygon
									if (currentPoint.getLongitude() > currentPolygon.getMaxLongitude())
									{
										currentPolygon.setMaxLongitude(currentPoint.getLongitude());
									}
									if (currentPoint.getLatitude() > currentPolygon.getMaxLatitude())
									{
										currentPolygon.setMaxLatitude(currentPoint.getLatitude());
									}
									if (currentPoint.getLongitude() < currentPolygon.getMinLongitude())
									{
										currentPolygon.setMinLongitude(currentPoint.getLongitude());
									}
									if (currentPoint.getLatitude() < currentPolygon.getMinLatitude())
									{
										currentPolygon.setMinLatitude(currentPoint.getLatitude());
									}
								}
							}
						}

						// Flags are cleared by qName compared without regard to case, so a
						// prefixed name such as "kml:Placemark" does not match.
						if (qName.equalsIgnoreCase("DOCUMENT"))
						{
							inDocument = false;
						}
						if (qName.equalsIgnoreCase("NAME"))
						{
							inName = false;
						}
						if (qName.equalsIgnoreCase("PLACEMARK"))
						{
							inPlacemark = false;
						}

						if (qName.equalsIgnoreCase("DESCRIPTION"))
						{
							inDescription = false;
						}

						if (qName.equalsIgnoreCase("POLYGON"))
						{
							inPolygon = false;
						}
						if (qName.equalsIgnoreCase("OUTERBOUNDARYIS"))
						{
							inOuterBoundary = false;
						}
						if (qName.equalsIgnoreCase("LINEARRING"))
						{
							inLinearRing = false;
						}
						if (qName.equalsIgnoreCase("COORDINATES"))
						{
							inCoordinates = false;
						}

						if (qName.equalsIgnoreCase("PLACEMARK"))
						{
							inPlacemark = false;
						}
					}

					public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
					{
						// Discards text collected before this element, so a parent's earlier text
						// does not mix into a child's value.
						textBuffer.setLength(0);

						if (qName.equalsIgnoreCase("DOCUMENT"))
						{
							inDocument = true;
						}
						if (qName.equalsIgnoreCase("NAME"))
						{
							inName = true;
						}

						if (qName.equalsIgnoreCase("PLACEMARK"))
						{
							inPlacemark = true;
							// Clearing currentPolygon here is what makes a Placemark without a
							// description get its own numbered polygon.
							currentPolygon = null;
						}

						if (qName.equalsIgnoreCase("DESCRIPTION"))
						{
							inDescription = true;
						}

						if (qName.equalsIgnoreCase("POLYGON"))
						{
							inPolygon = true;
						}
						if (qName.equalsIgnoreCase("OUTERBOUNDARYIS"))
						{
							inOuterBoundary = true;
						}
						if (qName.equalsIgnoreCase("LINEARRING"))
						{
							inLinearRing = true;
						}
						if (qName.equalsIgnoreCase("COORDINATES"))
						{
							inCoordinates = true;
						}

						if (qName.equalsIgnoreCase("PLACEMARK"))
						{
							inPlacemark = true;
						}

					}
				};

				parser.parse(kmlFile, handler);
			}
			catch (Exception e)
			{
				Log.e("com.sailgrib.KMLNoGoZoneFileReader", "Exception: " + e.getMessage(), e);
				log.error("KMLNoGoZoneFileReader getNoGoZone Exception: " + e.getMessage());
			}
			// Reached after parsing and also after a caught error, returning the partly filled
			// zone.
			return zone;
		}
		// Reached for a null file or a directory; zone is then whatever this reader last held,
		// null on a fresh reader.
		return zone;
	}

}
