package com.valtarel.loggers;

import com.valtarel.ftp.FtpCSVLogRecord;

import java.io.IOException;

/**
 * Interface for writing <code>FtpCSVLogRecord</code> objects to an underlying
 * file system
 */
public interface FtpFileLogger {

    /**
     * Write the attached <code>FtpCSVLogRecord</code> record to the file
     * @param record The record to be written
     */
    void Write(FtpCSVLogRecord record) throws IOException;

    /**
     * Write an arbitrary annotation to the file
     * @param message The annotation 
     * @param record The record tagged with the annotation
     */
    void Annotate(String message, FtpCSVLogRecord record);

    /**
     * Gets the name of the logger
     */
    String getName();
}
