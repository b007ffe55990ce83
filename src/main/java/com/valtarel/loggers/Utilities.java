package com.valtarel.loggers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the file loggers.
 */
public class Utilities {

	/**
	 * The date as ISO 8601 UTC with milliseconds, e.g. 2026-06-15T12:00:00.000Z (GPX, KML and CSV
	 * time stamps).
	 */
	public static String GetIsoDateTime(Date dateToFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(dateToFormat);
	}
}
