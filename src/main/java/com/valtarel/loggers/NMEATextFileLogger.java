/*
 * Appends raw NMEA sentences to a text file, one per line, each prefixed with a timestamp whose
 * form the caller picks per call. The file is created if missing, opened in append mode on every
 * Write and closed before returning.
 */
package com.valtarel.loggers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class NMEATextFileLogger implements NmeaFileLogger
{

	protected final String name = "TXT";
	public File file;
	public FileOutputStream fileStream;
	public BufferedOutputStream bufferedStream;
	public String timestamp = null;
	public String lastLine = null;
	public DateTimeFormatter timeFormatter = ISODateTimeFormat.dateTime().withZoneUTC();

	public NMEATextFileLogger(File file)
	{
		this.file = file;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void Write(String sentence, int timeFormat) throws IOException
	{
		// create the file if it does not exist
		if (!file.exists())
			file.createNewFile();

		fileStream = new FileOutputStream(file, true);
		bufferedStream = new BufferedOutputStream(fileStream);


		// A value of 0, or any value other than 1, gives an ISO-8601 UTC timestamp. A value of 1
		// gives seconds since midnight in the default time zone, so 3,723,500 ms into the day
		// prints as 3723.5.
		switch (timeFormat)
		{
			case 0:
				this.timestamp = timeFormatter.print(System.currentTimeMillis());
				break;
			case 1:
			{
				// Use the seconds elapsed since midnight as the time stamp
				final DateTime time = new DateTime();
				this.timestamp = Double.toString((double) time.getMillisOfDay() / 1000.0);
			} break;
			default:
				this.timestamp = timeFormatter.print(System.currentTimeMillis());
		}
		this.lastLine = this.timestamp+ " " + sentence + "\n";
		try {
			bufferedStream.write(this.lastLine.getBytes());

			// Flush the output and tidy up
			bufferedStream.flush();
		} finally {
			// Closing the buffered stream also closes the underlying file stream, even when the
			// write throws.
			bufferedStream.close();
		}

	}

	@Override
	public void Annotate(String message, String data) {
		// Currently annotations are not supported
	}

}
