package com.valtarel.loggers;

import android.location.Location;

import java.io.IOException;

/**
 * Writes the boat's track (Locations) to a file.
 */
public interface IFileLogger {

    void Write(Location loc) throws IOException;

    void Annotate(String message, Location loc) throws IOException;

    String getName();
}
