package com.valtarel.loggers;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Adds one point to the track (a LineString) of a KML 2.2 file, creating the file when it does not
 * exist. The coordinates end the file, so each point is written in front of the closing tags.
 */
public class WriteKmlTask implements Runnable {

	static final String CLOSING = "\n</coordinates></LineString></Placemark></Document></kml>";

	private final Location loc;
	private final File file;
	private final boolean append;

	public WriteKmlTask(Location loc, File file, boolean append) {
		this.loc = loc;
		this.file = file;
		this.append = append;
	}

	@Override
	public void run() {
		synchronized (Kml22FileLogger.lock) {
			try {
				if (!file.exists() || file.length() == 0) {
					String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
							+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>" + file.getName() + "</name>\n"
							+ "<Placemark><name>Track</name><LineString><tessellate>1</tessellate><coordinates>";
					try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
						raf.setLength(0);
						raf.write((header + CLOSING).getBytes("UTF-8"));
					}
				}
				insertBeforeClosing(file, CLOSING, "\n" + loc.getLongitude() + "," + loc.getLatitude() + ","
						+ (loc.hasAltitude() ? loc.getAltitude() : 0));
			} catch (IOException e) {
				Log.e("WriteKmlTask", "KML: " + e.getMessage());
			}
		}
	}

	static void insertBeforeClosing(File file, String closing, String text) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.seek(Math.max(0, raf.length() - closing.length()));
			raf.write((text + closing).getBytes("UTF-8"));
		}
	}
}
