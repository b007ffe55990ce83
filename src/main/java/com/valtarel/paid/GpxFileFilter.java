package com.valtarel.paid;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the GPX files of a directory (name ending in .gpx, any case), no directories.
 */
public class GpxFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(".gpx") && !new File(dir, name).isDirectory();
	}
}
