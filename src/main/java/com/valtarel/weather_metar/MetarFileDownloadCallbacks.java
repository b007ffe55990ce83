/*
 * Declares one callback that receives a list of METAR observations.
 */
package com.valtarel.weather_metar;

import java.util.ArrayList;

public interface MetarFileDownloadCallbacks {
    void didFinishDownload(ArrayList<MetarObservation> metarObservations);
}
