/*
 * Parses the XML file at a fixed path under the app base path into a PositionFile. It reads the
 * user's attributes, then one position with its UTC date, then the points of an optional path, and
 * finally each ami with its attributes and its own points. Position, Ami and PathPoint are built
 * with positionFile.new, tying each to this PositionFile. Any failure, such as a missing user or
 * position element or an unreadable number or date, is caught and logged, and the whole file comes
 * back as null.
 */
package com.valtarel.vr;

import android.util.Log;

import com.valtarel.paid.SailGribApp;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the position file that PositionFileDownloadV2 saves (sailgrib/vrtools/position.xml): my
 * boat (user), its last position, its path, and my friends with their positions and paths.
 * <pre>
 * &lt;position_file&gt;
 *   &lt;user id_user="" pseudo="" classement=""/&gt;
 *   &lt;position date_gmt="yyyy-MM-dd HH:mm:ss" latitude="" longitude="" voile="" vitesse="" wind_speed=""
 *             wind_angle="" cap="" distance_restante="" distance_parcourue=""/&gt;
 *   &lt;path&gt;&lt;point lat="" lon=""/&gt;...&lt;/path&gt;
 *   &lt;ami pseudo="" classement="" (the position attributes)&gt;&lt;point lat="" lon=""/&gt;...&lt;/ami&gt;...
 * &lt;/position_file&gt;
 * </pre>
 */
public class PositionFileReader {
	private static final String TAG = PositionFileReader.class.getSimpleName();

	private final String filePath;

	public PositionFileReader() {
		// The path is fixed when the reader is created.
		filePath = SailGribApp.getAppBasePath() + "/sailgrib/vrtools/position.xml";
	}

	/** The position file, or null when it is missing or cannot be read. */
	public PositionFile getPositionFile() {
		File file = new File(filePath);
		// A missing file returns null without a log entry.
		if (!file.exists())
			return null;
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			PositionFile positionFile = new PositionFile();

			// first searches all descendants, not only direct children; a missing user element is
			// null, and the call on it fails into the catch.
			Element user = first(document.getDocumentElement(), "user");
			positionFile.setId_user(user.getAttribute("id_user"));
			positionFile.setPseudo(user.getAttribute("pseudo"));
			// An empty or missing classement becomes 0.
			positionFile.setClassement(integer(user, "classement"));

			Element p = first(document.getDocumentElement(), "position");
			String dateGMT = p.getAttribute("date_gmt");
			// The date is read as UTC; text in any other layout throws and the file is rejected.
			DateTime dateTimeGMT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC().parseDateTime(dateGMT);
			// Both the raw date text and the parsed DateTime are kept.
			PositionFile.Position position = positionFile.new Position(dateGMT, number(p, "latitude"), number(p, "longitude"),
					p.getAttribute("voile"), number(p, "vitesse"), number(p, "wind_speed"), number(p, "wind_angle"), number(p, "cap"),
					number(p, "distance_restante"), number(p, "distance_parcourue"), dateTimeGMT);
			position.setSailNameFromVoile(p.getAttribute("voile"));
			positionFile.setPosition(position);

			Element path = first(document.getDocumentElement(), "path");
			// A file without a path element still loads, with no path points.
			if (path != null)
				positionFile.getPathPoints().addAll(points(positionFile, path));

			// Every ami element anywhere in the document counts, in document order.
			NodeList amis = document.getElementsByTagName("ami");
			for (int i = 0; i < amis.getLength(); i++) {
				Element a = (Element) amis.item(i);
				PositionFile.Ami ami = positionFile.new Ami(a.getAttribute("pseudo"));
				ami.setClassement(integer(a, "classement"));
				ami.setLatitude(number(a, "latitude"));
				ami.setLongitude(number(a, "longitude"));
				ami.setVoile(a.getAttribute("voile"));
				ami.setVitesse(number(a, "vitesse"));
				ami.setWind_speed(number(a, "wind_speed"));
				ami.setWind_angle(number(a, "wind_angle"));
				ami.setCap(number(a, "cap"));
				ami.setDistancerestante(number(a, "distance_restante"));
				ami.setDistanceparcourue(number(a, "distance_parcourue"));
				// Only the points inside this ami element are taken.
				ami.getPathPoints().addAll(points(positionFile, a));
				positionFile.getAmis().add(ami);
			}
			return positionFile;
		} catch (Exception e) {
			Log.e(TAG, "Unable to read the position file " + filePath + ": " + e.getMessage());
			return null;
		}
	}

	private static Element first(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	private static java.util.ArrayList<PositionFile.PathPoint> points(PositionFile positionFile, Element parent) {
		java.util.ArrayList<PositionFile.PathPoint> points = new java.util.ArrayList<>();
		// Collects point elements at any depth under parent, in document order.
		NodeList nodes = parent.getElementsByTagName("point");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element point = (Element) nodes.item(i);
			points.add(positionFile.new PathPoint(number(point, "lat"), number(point, "lon")));
		}
		return points;
	}

	private static double number(Element element, String name) {
		// Unlike integer, an empty or missing attribute gives "" here, which fails to parse and
		// rejects the whole file.
		return Double.parseDouble(element.getAttribute(name));
	}

	private static int integer(Element element, String name) {
		String value = element.getAttribute(name);
		// Example: "" gives 0 and "12" gives 12; text that is not a number still throws.
		return value.length() == 0 ? 0 : Integer.parseInt(value);
	}
}
