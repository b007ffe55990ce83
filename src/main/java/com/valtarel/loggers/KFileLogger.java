package com.valtarel.loggers;

import com.valtarel.anemomind.CSVLogRecord;

import java.io.IOException;

/**
 * Writes the boat data records shared with Anemomind (<code>CSVLogRecord</code>) to a file.
 */
public interface KFileLogger {

    void Write(CSVLogRecord record) throws IOException;

    void Annotate(String message, CSVLogRecord record);

    String getName();
}
