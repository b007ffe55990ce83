/*
 * Parses a KML file with SAX into a list of Waypoint objects, one for each coordinates element
 * that sits inside a Point within a Placemark. The handler uses flags to track which of Placemark,
 * name, Point and coordinates are open and collects element text in the outer textBuffer. At each
 * closing tag it turns the latest name and the coordinates text into a waypoint numbered from 0 in
 * file order. getWaypoints runs one parse per call and returns whatever was collected, even after
 * a failure.
 */
package com.valtarel.paid;

import android.util.Log;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class RouteKmlFileReader {

	public boolean verbose = false;
	
    /**
     * Shared with the handler: it is cleared at every start tag and read at every end tag, so it
     * holds only the text since the most recent opening element.
     */
    public StringBuffer textBuffer = new StringBuffer();
    public String currentText;
    
    public Logger logger = Logger.getLogger(RouteKmlFileReader.class);

    /******************************************************************************************
     * SAX parser handler
     * *****************************************************************************************/
    private class SAX_Handler_getWayPoint extends DefaultHandler
    {
		boolean inPlacemark=false;
		boolean inName=false;
		boolean inPoint=false;
		boolean inCoordinates=false;
		
		Waypoint waypoint;
		String waypointName;
		/**
		 * Ids count up from 0 in file order, so each id is the waypoint's position among the
		 * parsed points.
		 */
		int waypointIndex = 0;
		List<Waypoint> waypoints;
				
		public SAX_Handler_getWayPoint(List<Waypoint> waypoints)
		{
			this.waypoints = waypoints;
		}
		
		 @Override
		  public InputSource resolveEntity(String publicId, String systemId) {
		    // Never load external entities
		    return new InputSource(new StringReader(""));
		  }
		
		 @Override
		  public void characters(char[] ch, int start, int length) {
		    textBuffer.append(ch, start, length);
		  }
		 
		  @Override
		  public void endElement(String uri, String localName, String qName) {
		    currentText = textBuffer.toString();
		    if (inName) {
		      // Every name element sets this, including the document and folder names, so a
		      // waypoint takes the most recent name before its coordinates, which is normally its
		      // placemark's own name.
		      waypointName = currentText;
		    }
		    if (inPoint) {
		    	// A new waypoint is made at every end tag while a Point is open, so the one filled
		    	// below is the one created at the coordinates end tag.
		    	waypoint = new Waypoint(waypointIndex, waypointName);
		    }
		    // The route line's coordinates are skipped because no Point is open around them, so it
		    // produces no waypoint.
		    if (inPlacemark && inPoint && inCoordinates){
		    	// Expects "lon,lat[,alt]", e.g. "-4.5,47.2,2.0" gives longitude -4.5, latitude
		    	// 47.2 and altitude 2.0; without a third value the altitude becomes 0.
		    	// Double.parseDouble ignores surrounding whitespace.
		    	String coordlist[] = currentText.split(",");
		    	waypoint.setLongitude(Double.parseDouble(coordlist[0]));
		    	waypoint.setLatitude(Double.parseDouble(coordlist[1]));
		    	if (coordlist.length>2) {
		    		waypoint.setAltitude(Double.parseDouble(coordlist[2]));
		    	} else {
		    		waypoint.setAltitude(0);
		    	}
		    	
		    	waypoints.add(waypoint);
		    	waypointIndex++;
		    	if (verbose) {
		    		Log.v("kmlFileReader", "Added Waypoint "+waypointIndex+ " / "+waypointName+" / "+waypoint.getLatitude()+" / "+waypoint.getLongitude()+" / "+waypoint.getAltitude());
		    	}
		    }
		    
		    if (qName.equalsIgnoreCase("PLACEMARK"))		    	
		    	inPlacemark=false;
		    
		    if (qName.equalsIgnoreCase("NAME"))		    	
		    	inName=false;
		    
		    if (qName.equalsIgnoreCase("POINT"))		    	
		    	inPoint=false;
		    
		    if (qName.equalsIgnoreCase("COORDINATES"))		    	
		    	inCoordinates=false;

		  }
		 
		 @Override
		  public void startElement(String uri, String localName, String qName,
		      Attributes attributes) {
		    textBuffer.setLength(0);

		    if (qName.equalsIgnoreCase("PLACEMARK"))		    	
		    	inPlacemark=true;
		    
		    if (qName.equalsIgnoreCase("NAME"))		    	
		    	inName=true;
		    
		    if (qName.equalsIgnoreCase("POINT"))		    	
		    	inPoint=true;
		    
		    if (qName.equalsIgnoreCase("COORDINATES"))		    	
		    	inCoordinates=true;

		  }
		 
   }/************************** End of handler *****************************************************/
    
 
    public List<Waypoint> getWaypoints(File kmlFileName)
    {
    	List<Waypoint> waypoints = null;
    	try
    	{
    		waypoints = new ArrayList<Waypoint>();
    		
	    	SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			
			// Any parse error, including a missing file, lands in the catch below, and the list
			// keeps the waypoints added before it.
			parser.parse(kmlFileName, new SAX_Handler_getWayPoint(waypoints));
    	} catch (Exception e) {
    		Log.e("com.sailgrib.KMLFileReader","Exception: "+e.getMessage(),e);
    		logger.error("KMLFileReader getWayPoint Exception: "+e.getMessage());
    	}
		return waypoints;
    }

}
