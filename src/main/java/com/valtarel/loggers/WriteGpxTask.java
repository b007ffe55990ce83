package com.valtarel.loggers;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Adds one track point to a GPX 1.0 file, creating the file with its track when it does not exist
 * (or when append is false). The file always ends with the closing tags, which each new point is
 * written in front of.
 */
public class WriteGpxTask implements Runnable {

	static final String CLOSING = "</trkseg></trk></gpx>";

	private final String isoTime;
	private final File file;
	private final Location loc;
	private final boolean append;
	private final int flags;

	public WriteGpxTask(String isoTime, File file, Location loc, boolean append, int flags) {
		this.isoTime = isoTime;
		this.file = file;
		this.loc = loc;
		this.append = append;
		this.flags = flags;
	}

	@Override
	public void run() {
		synchronized (Gpx10FileLogger.lock) {
			try {
				if (!append || !file.exists() || file.length() == 0) {
					String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
							+ "<gpx version=\"1.0\" creator=\"SailGrib\" xmlns=\"http://www.topografix.com/GPX/1/0\">\n"
							+ "<time>" + isoTime + "</time><trk><trkseg>\n" + CLOSING;
					writeAll(header);
				}
				insertBeforeClosing(file, trackPoint());
			} catch (IOException e) {
				Log.e("WriteGpxTask", "GPX: " + e.getMessage());
			}
		}
	}

	String trackPoint() {
		StringBuilder sb = new StringBuilder();
		sb.append("<trkpt lat=\"").append(loc.getLatitude()).append("\" lon=\"").append(loc.getLongitude()).append("\">");
		if (loc.hasAltitude()) sb.append("<ele>").append(loc.getAltitude()).append("</ele>");
		sb.append("<time>").append(isoTime).append("</time>");
		if (loc.hasBearing()) sb.append("<course>").append(loc.getBearing()).append("</course>");
		if (loc.hasSpeed()) sb.append("<speed>").append(loc.getSpeed()).append("</speed>");
		sb.append("<src>").append(loc.getProvider()).append("</src>");
		sb.append("</trkpt>\n");
		return sb.toString();
	}

	private void writeAll(String text) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(0);
			raf.write(text.getBytes("UTF-8"));
		}
	}

	/** Writes text in front of the closing tags at the end of the file. */
	static void insertBeforeClosing(File file, String text) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			long at = Math.max(0, raf.length() - CLOSING.length());
			raf.seek(at);
			raf.write((text + CLOSING).getBytes("UTF-8"));
		}
	}
}
