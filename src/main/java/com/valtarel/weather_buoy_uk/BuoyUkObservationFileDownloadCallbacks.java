package com.valtarel.weather_buoy_uk;

import java.util.ArrayList;

/**
 * Interface definition for callbacks to be invoked by the BuoyUk Observations File
 * Downloader. Classes interested in getting updates on the download
 * status can implement this interface to receive the callbacks
 * 
 * 
 */
public interface BuoyUkObservationFileDownloadCallbacks {
	/**
	 * The callback method that is invoked when the buoy observations file
	 * download completes.
	 * 
	 * @param buoyUkObservations
	 * The list of BuoyUkObservation objects created from the downloaded file.
	 */
    void didFinishDownload(ArrayList<BuoyUkObservation> buoyUkObservations);
}
