/*
 * Deletes a fixed list of no-go zone KML files from the app's no-go zone directory, through a
 * delete helper that never throws and reports each outcome in the log and its boolean result. The
 * directory path is rebuilt on each call from the app base path and a string resource, so the app
 * context must be available when it runs.
 */
package com.valtarel.util;

import android.util.Log;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

import java.io.File;

import org.apache.log4j.Logger;

public class CleanUp {
    public static final String TAG = CleanUp.class.getSimpleName();
    public static Logger logger = Logger.getLogger(CleanUp.class);
	
    public static void cleanUpOldNogoZoneFiles() {
		// delete the old nogo zone files
		String nogoZoneKMLDirectory = SailGribApp.getAppContext().getString(R.string.nogozone_parameters_default_nogozone_kml_directory);
		// The path ends with a slash so each file name below can be appended directly; a file that
		// is not there is simply skipped by the helper.
		String fullNogoZoneKMLDirectoryPath = SailGribApp.getAppBasePath() + "/" + nogoZoneKMLDirectory + "/";
		
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"55_south_east.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"55_south_west.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"60_south_east.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"60_south_west.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"vg2016_zea_e.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"vg2016_zea_e2.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"vg2016_zea_full.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"vg2016_zea_w.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"vg2016_zea_w2.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"vg2016_zea_e3.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"vg2016_zea_w3.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"vg2016_zea_20161207_E.kml");
		safeFileDelete(fullNogoZoneKMLDirectoryPath+"vg2016_zea_20161207_W.kml");
        safeFileDelete(fullNogoZoneKMLDirectoryPath+"tss_fastnet_rock.kml");
	}

	/**
	 * Returns true only when the file existed and was removed; a missing file, a refused delete
	 * and any exception all give false, and the last two are logged.
	 */
	public static boolean safeFileDelete(String fileName) {
		try {
			File f = new File(fileName);
			
			if (f.exists()) {
				if (f.delete()) {
					Log.d(TAG, f.getName() + " was deleted");
					return true;
				} else {
				    Log.d(TAG, fileName + ": delete operation failed");
					return false;
				} 
			}
			return false;
		} catch (Exception e) {
		    Log.e(TAG, fileName + ": delete operation failed with an exception " + e.getMessage());
		    return false;
		}		 
	}
}
