package com.valtarel.loggers;

import java.io.IOException;

/**
 * Writes received NMEA sentences to a file.
 */
public interface NmeaFileLogger {

    /**
     * Write one sentence, stamped with the time in the given format (0: ISO UTC, 1: seconds since
     * local midnight)
     */
    void Write(String sentence, int timeFormat) throws IOException;

    void Annotate(String message, String data);

    String getName();
}
