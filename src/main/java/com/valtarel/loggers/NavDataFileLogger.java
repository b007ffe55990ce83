package com.valtarel.loggers;

import com.valtarel.anemomind.CSVLogRecord;

import java.io.IOException;

/**
 * Writes navigation data records (<code>CSVLogRecord</code>) to a file.
 */
public interface NavDataFileLogger {

    void Write(CSVLogRecord record) throws IOException;

    void Annotate(String message, CSVLogRecord record);

    String getName();
}
