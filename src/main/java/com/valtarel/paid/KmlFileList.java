/*
 * Lists the names of .kml files in a folder under the app's base path, creating the folder first
 * if needed. Names are sorted newest-first by modification time or case-insensitively by name. The
 * order is kept in a static field that the comparator reads, and each call overwrites it.
 */
package com.valtarel.paid;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class KmlFileList {
	public static String 	sortOrder; 
	
	public static  String[] getKmlList(String path, String order) {
		sortOrder = order;

		// Get the list of Kml files
		File sgFolder = new File(SailGribApp.getAppBasePath() + "/" + path);
		try {
			sgFolder.mkdirs();
		} catch (SecurityException securityException) {
		}
		// Stays null if the folder still does not exist after mkdirs; an existing folder with no
		// match yields a one-element array holding a message.
		String[] kmlList = null;
		if ( sgFolder.exists() ) {
			File[] kmlFiles = sgFolder.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return (name.contains(".kml")); }
			});

			if (kmlFiles == null) return null;

			// if kml files exist
			if (kmlFiles.length > 0) {
				Arrays.sort(kmlFiles, new Comparator() {
					private int compareFiles(File file, File file2) {
						if (sortOrder.equalsIgnoreCase("lastModified")) {
							// Operands are swapped so that later modification times sort first;
							// any other order value falls through to the name comparison.
							return Long.valueOf(file2.lastModified()).compareTo(file.lastModified());
						}
						return String.valueOf(file.getName().toLowerCase()).compareTo(
								file2.getName().toLowerCase());
					}
					
					@Override
					public int compare(Object object, Object object2) {
						return compareFiles((File) object, (File) object2); } });
			
				kmlList = new String[kmlFiles.length];
				for (int i = 0; i < kmlFiles.length; i++) kmlList[i]=kmlFiles[i].getName();
			} else kmlList = new String[] { "no kml file found" };
		}
		return kmlList;
	}
}
