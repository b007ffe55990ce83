/*
 * Lists the entries of <app base>/sailgrib/polar/ whose names contain ".xls", along with every
 * subfolder, as names sorted without regard to case. The folder is created first if missing. An
 * empty result becomes the single entry "no polar found", and null is returned when the folder
 * still does not exist.
 */
package com.valtarel.paid;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class PolarListExcel {
	
	public static CharSequence[] getPolarListExcel() {
		
	 	CharSequence [] polarName = null;
	 	
	 	String appFolder = String.valueOf(SailGribApp.getAppBasePath());
        File rep = new File(appFolder + "/sailgrib/polar/");
        try {
        	rep.mkdirs();
        } catch (SecurityException se) {}
        if(rep.exists()){
        	// display only files with .xls extension and directories

        	File[] polarList = rep.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File f = new File(dir, name);
                    // Any name containing ".xls" passes, so "boat.xlsx" is listed too.
                    return (name.contains(".xls") || f.isDirectory());
                }
            });
        	
            // listFiles gives null when the folder cannot be read, which is handled like an empty
            // folder.
            int len = (polarList == null) ? 0 : polarList.length;
            if (len > 0) {
            	
            	/* By Name */
                Arrays.sort( polarList, new Comparator() {

					@Override
					public int compare(Object object1, Object object2) {
						return ((File)object1).getName().toLowerCase().compareTo(((File)object2).getName().toLowerCase());  
					}
                });

        		polarName = new CharSequence[polarList.length];
        		for (int i=0; i<polarList.length; i++) {
        			polarName[i] = polarList[i].getName(); 
        		}

            } else {
   	 	 		polarName = new CharSequence[] {"no polar found"};
            }
        } else {
	 	 	polarName = null;
        }
        
        return polarName;
        
	 }
	
}
