/*
 * Appends text messages to a file, one per line, each prefixed with the current time in UTC in ISO
 * 8601 form. Empty messages are skipped, and the stream is opened and closed on each write.
 */
package com.valtarel.loggers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Implement a FTP message logger
 * 
 */
public class FtpMessageFileLogger implements MFileLogger {

	public File file;
	public DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
	
	public FtpMessageFileLogger(final File file) {
		this.file = file;
	}
	
	@Override
	public void write(String message) throws IOException {
		
		// A null message throws NullPointerException here, before any file is touched.
		if(message.length() == 0) return;
		
		if (!file.exists()) {
			file.createNewFile();
		}

        FileOutputStream fOut = new FileOutputStream(file, true);
		BufferedOutputStream bos = new BufferedOutputStream(fOut);
		try {
			// The timestamp is taken from the current instant when the line is written, not from
			// the message.
			bos.write((formatter.withLocale(Locale.US).withZoneUTC().print(new DateTime())+" "+message+"\n").getBytes());
			bos.flush();
		} finally {
			bos.close();
		}
		
	}

}
