package com.valtarel.loggers;

/**
 * Writes the navigation data records sent by FTP (<code>FtpFileLogger</code> under the name its
 * logger implements).
 */
public interface LFileLogger extends FtpFileLogger {
}
