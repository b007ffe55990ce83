/*
 * Writes a GPX 1.0 file containing a single route whose points come from the rows of a database
 * cursor. writeGpxRouteFile writes the XML header and the gpx element, delegates the route to
 * writeRoutePoints, and closes the writer even when a write throws.
 */
package com.valtarel.paid;

import android.database.Cursor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GPXFileWriter {

	/**
	 * 'Z' is a literal here, so times are formatted in UTC.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HH:mm'Z'");
	static {
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Creating the writer truncates any existing target file.
	 */
	public static void writeGpxRouteFile(String routeName, Cursor cursor, File targetFile) throws IOException {
		FileWriter fileWriter = new FileWriter(targetFile);
		try {

		fileWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");

		fileWriter.write(
				"<gpx\n" + 
				"\tversion=\"1.0\"\n" + 
				"\tcreator=\"SailGrib\"\n" + 
				"\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + 
				"\txmlns=\"http://www.topografix.com/GPX/1/0\"\n" + 
				"\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n"
				);

		writeRoutePoints(routeName, fileWriter, cursor);

		fileWriter.write("</gpx>");

		} finally {
			fileWriter.close();
		}
	}

	/**
	 * @param routeName
	 * @param fileWriter
	 * @param cursor
	 * @throws IOException 
	 */
	public static void writeRoutePoints(String routeName, FileWriter fileWriter, Cursor cursor) throws IOException {

		fileWriter.write("\t<rte>\n");
		// escape XML special characters in the route name
		fileWriter.write("\t\t<name>" + String.valueOf(routeName).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</name>\n");
		// Iterates from the first row until past the last, so an empty cursor yields a route with
		// a name and no points.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Each point takes lat1 and lng1, a fixed elevation of 0.0, and a name of loop_id,
			// underscore, then loop_timenr in UTC: loop_id 3 at time 0 gives "3_19700101_00:00Z".
			fileWriter.write(
					"\t\t<rtept lat=\"" + cursor.getDouble(cursor.getColumnIndex("lat1")) + "\" lon=\"" + cursor.getDouble(cursor.getColumnIndex("lng1")) + "\">\n"
							+ "\t\t\t<ele>0.0</ele>\n"
							+ "\t\t\t<name>" + cursor.getInt(cursor.getColumnIndex("loop_id")) + "_"
							+ timeFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("loop_timenr")))) + "</name>\n"
							+ "\t\t</rtept>\n"
					);
			cursor.moveToNext();
		}

		fileWriter.write("</rte>\n");
	}
}
