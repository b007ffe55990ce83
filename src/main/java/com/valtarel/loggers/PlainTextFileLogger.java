package com.valtarel.loggers;

import android.location.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * Appends one CSV line per fix: time,lat,lon,elevation,accuracy,bearing,speed. The header line is
 * written when the file is created.
 */
public class PlainTextFileLogger implements IFileLogger {

	protected final String name = "TXT";
	public final File file;

	public PlainTextFileLogger(File file) {
		this.file = file;
	}

	@Override
	public void Write(Location loc) throws IOException {
		boolean isNew = !file.exists();
		if (isNew) file.createNewFile();
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
			if (isNew) writer.write("time,lat,lon,elevation,accuracy,bearing,speed\n");
			long time = loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();
			writer.write(Utilities.GetIsoDateTime(new Date(time)) + "," + loc.getLatitude() + "," + loc.getLongitude() + ","
					+ (loc.hasAltitude() ? loc.getAltitude() : "") + "," + (loc.hasAccuracy() ? loc.getAccuracy() : "") + ","
					+ (loc.hasBearing() ? loc.getBearing() : "") + "," + (loc.hasSpeed() ? loc.getSpeed() : "") + "\n");
		}
	}

	@Override
	public void Annotate(String message, Location loc) {
		// The text format has no room for annotations
	}

	@Override
	public String getName() {
		return name;
	}
}
