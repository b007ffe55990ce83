package com.valtarel.weather_buoy_nbdc;

import java.util.ArrayList;

/**
 * Implement this in your Java class to be told when download of the file BuoyNdbcObservation is complete.
 */
public interface BuoyNdbcObservationFileDownloadCallbacks {
	void didFinishDownload(final ArrayList<BuoyNdbcObservation> debugObservationFileDownload);
}
