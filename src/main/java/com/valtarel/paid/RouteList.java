/*
 * Lists route files from two folders under the app base path for a picker: GPX files in Download
 * and KML files in sailgrib/route. Both methods create their folder if needed, keep names by
 * extension, sort newest first and return only the names. They fall back to a one-entry
 * placeholder when nothing matches.
 */
package com.valtarel.paid;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class RouteList {

	/**
	 * Returns null when the Download folder still does not exist after the mkdirs attempt, for
	 * example when creation failed or was denied.
	 */
	public static CharSequence[] getGPXRouteList() {
		CharSequence[] list = null;
		File folderCheck = new File(SailGribApp.getAppBasePath() + "/Download/");
		
		try {
			folderCheck.mkdirs(); 
		} catch(SecurityException e) { };
		
		if(folderCheck.exists()) {
			File routeDir = new File(SailGribApp.getAppBasePath() + "/Download/");
			FilenameFilter filter = new FilenameFilter()
				{
						public boolean accept(File dir, String name)
						{
							// Matches the extension anywhere in the name, so "a.gpx.bak" is listed
							// too.
							return name.contains(".gpx");    
						}
				};
				File[] files = routeDir.listFiles(filter);
				if(files != null && files.length > 0) {
					class FileModifiedComparator implements Comparator<Object>
					{
						public int compare(Object arg0, Object arg1) {
							return compareByLastModified((File) arg0,(File) arg1);
						}	 
						public int compareByLastModified(File file0, File file1) {
							// Compares file1 against file0 so that newer files come first: with
							// file0 modified at 100 and file1 at 200 the result is positive, so
							// file1 sorts before file0.
							return Long.valueOf(file1.lastModified()).compareTo(file0.lastModified());
						}
					} 
					Arrays.sort(files,new FileModifiedComparator());
					list = new CharSequence[files.length];
					for(int i=0;i<files.length;i++) {
						list[i] = files[i].getName();
					}
				} else {
					// A null listing and an empty one both end here, so callers get a non-empty
					// array whenever the folder exists.
					list = new CharSequence[1];
					list[0] = "no route found";
				}
		}
		return(list);
	}
	
	/**
	 * Same steps as getGPXRouteList, but for .kml names in sailgrib/route; it also returns null if
	 * that folder cannot be made.
	 */
	public static CharSequence[] getRouteList() {
		CharSequence[] list = null;
		File folderCheck = new File(SailGribApp.getAppBasePath() + "/sailgrib/route/");
		
		try {
			folderCheck.mkdirs(); 
		} catch(SecurityException e) { };
		
		if(folderCheck.exists()) {
			File routeDir = new File(SailGribApp.getAppBasePath() + "/sailgrib/route/");
			FilenameFilter filter = new FilenameFilter()
				{
						public boolean accept(File dir, String name)
						{
							return name.contains(".kml");    
						}
				};
				File[] files = routeDir.listFiles(filter);
				if(files != null && files.length > 0) {
					class FileModifiedComparator implements Comparator<Object>
					{
						public int compare(Object arg0, Object arg1) {
							return compareByLastModified((File) arg0,(File) arg1);
						}	 
						public int compareByLastModified(File file0, File file1) {
							return Long.valueOf(file1.lastModified()).compareTo(file0.lastModified());
						}
					} 
					Arrays.sort(files,new FileModifiedComparator());
					list = new CharSequence[files.length];
					for(int i=0;i<files.length;i++) {
						list[i] = files[i].getName();
					}
				} else {
					list = new CharSequence[1];
					list[0] = "no route found";
				}
		}
		return(list);
	}

}
