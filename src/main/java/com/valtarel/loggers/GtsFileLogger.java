package com.valtarel.loggers;

import com.valtarel.navygatio.GTSLogRecord;

import java.io.IOException;

/**
 * Interface for writing <code>GTSLogRecord</code> objects to an underlying
 * file system
 */
public interface GtsFileLogger {

    /**
     * Write the attached <code>GTSLogRecord</code> record to the file
     *
     * @param record The record to be written
     */
    void Write(GTSLogRecord record) throws IOException;

    /**
     * Write an arbitrary annotation to the file
     *
     * @param message The annotation
     * @param record  The record tagged with the annotation
     */
    void Annotate(String message, GTSLogRecord record);

    /**
     * Gets the name of the logger
     */
    String getName();
}
