package com.valtarel.paid;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Read Waypoints in a GPX file
 */
public class GPXFileReader {

	public static final String logTag = GPXFileReader.class.getSimpleName();

	/**
	 * The trailing 'Z' is matched as a literal, not as a zone, so times are read in the default
	 * time zone. Fractional seconds do not match the pattern.
	 */
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$

	/**
	 * Get a new instance of the RFC3339 ISO date formatter (thread-safe).
	 *
	 * @return
	 */
	public static SimpleDateFormat getDateFormatter() {
		// SimpleDateFormat keeps mutable parse state, so each caller gets its own clone instead of
		// sharing the static instance.
		return (SimpleDateFormat) isoDateFormat.clone();
	}

	Logger logger = Logger.getLogger(GPXFileReader.class);

	/**
	 * Return a list of the waypoints (Location) contained in the filename for a route (gpx file).
	 * 
	 * @param gpxFile
	 * @return
	 */
	public List<Location> getPoints(File gpxFile) {

		FileInputStream inputGpXStream = null;
		// Stays null if opening or parsing fails. A parsed file with no rtept gives an empty list
		// instead.
		List<Location> points = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				// External entities are turned off so parsing never loads content from outside the
				// file. Parsers that lack the feature keep their default behaviour.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}

			// On recupere un DocumentBuilder
			DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();

			inputGpXStream = new FileInputStream(gpxFile);

			// On parse le fichier GPX en un objet Document
			Document document = dbBuilder.parse(inputGpXStream);
			// On affiche l'element racine du document. Dans notre cas le
			// GPX.
			Element rootElement = document.getDocumentElement();

			// On cree un nodeList pour obtenir la liste des trackpoints
			NodeList listeNode = rootElement.getElementsByTagName("rtept");

			// Attributes
			NamedNodeMap attributes;

			// Routepoints lists
			NodeList routePointchilds;
			points = new ArrayList<Location>();

			for (int i = 0; i < listeNode.getLength(); i++) {

				// On recupere le premier routepoint
				Node routePoint = listeNode.item(i);
				attributes = routePoint.getAttributes();
				routePointchilds = routePoint.getChildNodes();

				// The "temp" provider is replaced by the point's name child when one exists.
				Location location = new Location("temp"); //$NON-NLS-1$
				// A missing or non-numeric lat or lon fails the reading, as a file that does not
				// parse does: the list is null.
				location.setLatitude(Double.parseDouble(attributes.getNamedItem("lat").getTextContent()));
				location.setLongitude(Double.parseDouble(attributes.getNamedItem("lon").getTextContent()));

				// get time from file
				for (int j = 0; j < routePointchilds.getLength(); j++) {
					Node routePointChild = routePointchilds.item(j);
					if (routePointChild.getNodeName().equalsIgnoreCase("time") && routePointChild.getFirstChild() != null) {
						try {
							// An unparsable time is logged and the location keeps time 0.
							location.setTime(getDateFormatter().parse(routePointChild.getFirstChild().getNodeValue()).getTime());
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}

				for (int j = 0; j < routePointchilds.getLength(); j++) {
					Node routePointChild = routePointchilds.item(j);
					if (routePointChild.getNodeName().equalsIgnoreCase("ele") && routePointChild.getFirstChild() != null) {
						location.setAltitude(Double.parseDouble(routePointChild.getFirstChild().getNodeValue()));
					}
				}

				for (int j = 0; j < routePointchilds.getLength(); j++) {
					Node routePointChild = routePointchilds.item(j);
					if (routePointChild.getNodeName().equalsIgnoreCase("name") && routePointChild.getFirstChild() != null) {
						location.setProvider(routePointChild.getFirstChild().getNodeValue());
					}
				}
				points.add(location);
			}

			inputGpXStream.close();

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			Log.e("GPXFileReader", "getPoint IOException: " + e.getMessage()); //$NON-NLS-1$

			this.logger.error("GPXFileReader getPoint, IOException: " + e.getMessage()); //$NON-NLS-1$
		} catch (ParserConfigurationException e) {

			Log.e("GPXFileReader", "getPoint ParserConfigurationException: " + e.getMessage()); //$NON-NLS-1$

			this.logger.error("GPXFileReader getPoint, ParserConfigurationException: " + e.getMessage()); //$NON-NLS-1$
		} catch (SAXException e) {

			Log.e("GPXFileReader", "getPoint SAXException: " + e.getMessage()); //$NON-NLS-1$

			this.logger.error("GPXFileReader getPoint, SAXException: " + e.getMessage()); //$NON-NLS-1$
		} catch (NullPointerException | NumberFormatException e) {
			points = null;
		} finally {
			if (inputGpXStream != null) {
				try {
					inputGpXStream.close();
				} catch (IOException e) {
					// already closed or unable to close
				}
			}
		}
		
		return points;
	}

	/**
	 * Return the text of the first name element of the GPX file, or "GPX imported".
	 * 
	 * @param gpxFile
	 * @return
	 */
	public String getRouteName(File gpxFile) {

		FileInputStream inputGpXStream = null;
		String routeName = "GPX imported";
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}

			// On recupere un DocumentBuilder
			DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();

			inputGpXStream = new FileInputStream(gpxFile);

			// On parse le fichier GPX en un objet Document
			Document document = dbBuilder.parse(inputGpXStream);
			// On affiche l'element racine du document. Dans notre cas le
			// GPX.
			Element rootElement = document.getDocumentElement();

			// On cree un nodeList pour obtenir la liste des routes / waypoints
			NodeList listeNode = rootElement.getElementsByTagName("name");

			try {
				// item(0) is null when there is no name element, and an empty name has no child.
				// The resulting exception is caught below, and the default name is kept.
				Node routeNode = listeNode.item(0);

				// Attributs
				@SuppressWarnings("unused")
				NamedNodeMap attributes = routeNode.getAttributes();

				NodeList routePointchilds = routeNode.getChildNodes();

				Node routePointChild = routePointchilds.item(0);
				routeName = routePointChild.getNodeValue();
			} catch (IndexOutOfBoundsException e) {
				Log.e(logTag, " " + e.getMessage());
			} catch (Exception e) {
				Log.e(logTag, " " + e.getMessage());
			}

			inputGpXStream.close();

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			Log.e("GPXFileReader", "getPoint IOException: " + e.getMessage()); //$NON-NLS-1$

			this.logger.error("GPXFileReader getPoint, IOException: " + e.getMessage()); //$NON-NLS-1$
		} catch (ParserConfigurationException e) {

			Log.e("GPXFileReader", "getPoint ParserConfigurationException: " + e.getMessage()); //$NON-NLS-1$

			this.logger.error("GPXFileReader getPoint, ParserConfigurationException: " + e.getMessage()); //$NON-NLS-1$
		} catch (SAXException e) {

			Log.e("GPXFileReader", "getPoint SAXException: " + e.getMessage()); //$NON-NLS-1$

			this.logger.error("GPXFileReader getPoint, SAXException: " + e.getMessage()); //$NON-NLS-1$
		} finally {
			if (inputGpXStream != null) {
				try {
					inputGpXStream.close();
				} catch (IOException e) {
					// already closed or unable to close
				}
			}
		}
		
		return routeName;
	}

}
