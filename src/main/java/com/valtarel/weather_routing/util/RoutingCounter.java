/*
 * Persists an integer counter as text in a named file under the app base path. The reader joins
 * all lines and parses the result. It returns 0 when the file is missing or empty, and also when
 * the text is not an integer. The writer overwrites the file with the value followed by the system
 * line separator. Errors go to Android Log and log4j and are not thrown.
 */
package com.valtarel.weather_routing.util;

import android.util.Log;

import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Reads and writes an integer counter kept in a file under the app base path.
 */
public class RoutingCounter {

	public static final String	logTag	= RoutingCounter.class.getSimpleName();

	public static Logger		logger	= Logger.getLogger(RoutingCounter.class);

	/**
	 * Reads the counter value from internal storage, 0 if missing or unreadable
	 */
	public static int readFileCounterFromInternalStorage(String fileName){

		File appPath = SailGribApp.getAppBasePath();
		File file = new File(appPath.getAbsolutePath() + File.separator + fileName);

		StringBuilder text = new StringBuilder();

		// A missing file reads as 0, as does an empty one.
		if (file.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				try {
					String line;

					// Lines are joined without separators, so the newline the writer adds is
					// dropped: "42" plus a newline reads back as "42".
					while ((line = br.readLine()) != null) {
						text.append(line);
					}
				} finally {
					br.close();
				}
			} catch (IOException e) {
				Log.e("com.sailgrib.readFileCounterFromInternalStorage", "IOException: " + e.getMessage(), e);
				logger.error("WeatherRoutingCalcTools readFileCounterFromInternalStorage IOException: " + e.getMessage());
			}
			if (text.length() > 0) {
				int number = 0;
				try {
					// Text that is not an integer, such as "4x", is logged and 0 is returned.
					number = Integer.parseInt(text.toString());
				} catch (NumberFormatException e) {
					Log.e("readFileCounterFromInternalStorage", "trying to convert:" + text + " to integer failed");
				}
				return number;
			} else
				return 0;
		} else
			return 0;

	}

	/**
	 * Writes the counter value to internal storage
	 */
	public static void writeFileCounterToInternalStorage(String fileName, int counterValue){

		String NL = System.getProperty("line.separator");

		File appPath = SailGribApp.getAppBasePath();
		File file = new File(appPath.getAbsolutePath() + File.separator + fileName);

		BufferedWriter out;
		try {
			// FileWriter truncates an existing file, so the file holds only the latest value.
			out = new BufferedWriter(new FileWriter(file));
			
			try {
				out.write(counterValue + NL);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(logTag, "Exception: " + e.getMessage(), e);
			logger.error("RoutingCounter writeFileCounterToInternalStorage Exception: " + e.getMessage());

		}

	}

}
