/*
 * Declares a single write of one string that may throw IOException.
 */
package com.valtarel.loggers;

import java.io.IOException;

public interface TextLineFileLogger {
    void write(String s) throws IOException;
}
