package com.valtarel.loggers;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Adds a waypoint carrying a text to a GPX file written by WriteGpxTask.
 */
public class AnnotateGpxTask implements Runnable {

	private final String message;
	private final File file;
	private final Location loc;
	private final String isoTime;

	public AnnotateGpxTask(String message, File file, Location loc, String isoTime) {
		this.message = message;
		this.file = file;
		this.loc = loc;
		this.isoTime = isoTime;
	}

	@Override
	public void run() {
		synchronized (Gpx10FileLogger.lock) {
			if (!file.exists()) return;
			String wpt = "<wpt lat=\"" + loc.getLatitude() + "\" lon=\"" + loc.getLongitude() + "\"><time>" + isoTime
					+ "</time><name>" + escape(message) + "</name></wpt>\n";
			try {
				WriteGpxTask.insertBeforeClosing(file, wpt);
			} catch (IOException e) {
				Log.e("AnnotateGpxTask", "GPX: " + e.getMessage());
			}
		}
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
