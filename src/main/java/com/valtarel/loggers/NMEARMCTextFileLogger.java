/*
 * Appends one NMEA RMC sentence per location fix to a text file, each line prefixed with an
 * ISO-8601 UTC timestamp. Write opens the file in append mode on every call and builds the
 * sentence with the marine NMEA library. Position, speed and bearing come from the fix, and time
 * and date from the current system clock. It writes the line and closes the streams, keeping the
 * last timestamp and line in fields. Annotations are ignored.
 */
package com.valtarel.loggers;

import android.location.Location;
import android.util.Log;

import com.valtarel.paid.GeoMath;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.TalkerId;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.Date;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public  class NMEARMCTextFileLogger implements IFileLogger
{


    public static final String logTag = NMEARMCTextFileLogger.class.getSimpleName();

	protected final String name = "TXT";
	public File file;
	public FileOutputStream fileStream;
	public BufferedOutputStream bufferedStream;
	/**
	 * Hold the timestamp and full line of the latest Write; each call overwrites them.
	 */
	public String timestamp = null;
	
	public DateTimeFormatter timeFormatter = ISODateTimeFormat.dateTime().withZoneUTC();
	public String lastSentence = null;
	
	public boolean logSentences = true;
    
    
	public NMEARMCTextFileLogger(File file)
    {
		this.file = file;
	  
    }
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void Write(Location location) throws IOException
	{
	    // build and log the nmea sentences from the location fix
	    
	    
	    
	    // create the file if it does not exist
	    if (!file.exists())
        {
            file.createNewFile();
        }
	    
	  // open the output stream
        fileStream = new FileOutputStream(file, true);
        bufferedStream = new BufferedOutputStream(fileStream);
        try {

        // log the sentences
        
        long timeM = System.currentTimeMillis();
        // Sentence time and date come from the system clock in UTC, not from the fix's own time.
        // Because both are built from timeM, they match the line prefix.
        final DateTime time = new DateTime(timeM).withZone(DateTimeZone.UTC);
        this.timestamp = timeFormatter.print(timeM);
       

        SentenceFactory factory = SentenceFactory.getInstance();
        RMCSentence RMC = (RMCSentence) factory.createParser(TalkerId.GP, "RMC");
        RMC.setTime(new Time(time.getHourOfDay(), time.getMinuteOfHour(), time.getSecondOfMinute()));
        RMC.setStatus(DataStatus.ACTIVE);
        RMC.setPosition(new Position(location.getLatitude(), location.getLongitude()));
        // Location.getSpeed gives metres per second, while the RMC speed field is in knots.
        RMC.setSpeed(GeoMath.metersPerSecondToKnots(location.getSpeed())); // Convert to knots
        RMC.setCourse(location.getBearing());
        RMC.setDate(new Date(time.getYear(), time.getMonthOfYear(), time.getDayOfMonth()));

        this.lastSentence = this.timestamp+ " " + RMC.toSentence() + "\n";
        // getBytes uses the platform default charset; the timestamp and sentence are plain ASCII.
        bufferedStream.write(this.lastSentence.getBytes());
       

       
        
        // Flush the output and tidy up
        bufferedStream.flush();
        // Closing the buffered stream also closes fileStream. The finally block closes fileStream
        // again, so it is released even if building or writing the sentence throws.
        bufferedStream.close();

        if (logSentences)
            Log.d(logTag, "RMC: " + RMC.toSentence());
        } finally {
            fileStream.close();
        }
	}
	
	
	@Override
	public void Annotate(String message, Location loc) {
		// Currently annotations are not supported
	}

}
