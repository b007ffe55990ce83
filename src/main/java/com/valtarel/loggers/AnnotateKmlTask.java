package com.valtarel.loggers;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Adds a point placemark carrying a text to a KML file written by WriteKmlTask, in front of its
 * track (the track's coordinates stay at the end of the file, where new points go).
 */
public class AnnotateKmlTask implements Runnable {

	private final File file;
	private final String message;
	private final Location loc;

	public AnnotateKmlTask(File file, String message, Location loc) {
		this.file = file;
		this.message = message;
		this.loc = loc;
	}

	@Override
	public void run() {
		synchronized (Kml22FileLogger.lock) {
			if (!file.exists()) return;
			String placemark = "<Placemark><name>" + AnnotateGpxTask.escape(message) + "</name><Point><coordinates>"
					+ loc.getLongitude() + "," + loc.getLatitude() + "</coordinates></Point></Placemark>";
			try {
				String kml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
				int track = kml.indexOf("<Placemark><name>Track</name>");
				if (track < 0) return;
				kml = kml.substring(0, track) + placemark + "\n" + kml.substring(track);
				Files.write(file.toPath(), kml.getBytes("UTF-8"));
			} catch (IOException e) {
				Log.e("AnnotateKmlTask", "KML: " + e.getMessage());
			}
		}
	}
}
