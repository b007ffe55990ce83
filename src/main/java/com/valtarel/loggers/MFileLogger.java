package com.valtarel.loggers;

/**
 * Writes one line of the FTP transfer history (<code>TextLineFileLogger</code> under the name its
 * callers use).
 */
public interface MFileLogger extends TextLineFileLogger {
}
