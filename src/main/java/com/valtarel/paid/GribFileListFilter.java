package com.valtarel.paid;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Accepts the GRIB files of a folder: .grb, .grib, .grb2, .grib2 (any case).
 */
public class GribFileListFilter implements FilenameFilter {

	public static final String[] GRIB_EXTENSIONS = {".grb", ".grib", ".grb2", ".grib2"};

	@Override
	public boolean accept(File dir, String name) {
		String lower = name.toLowerCase(Locale.US);
		for (String ext : GRIB_EXTENSIONS) {
			if (lower.endsWith(ext) && new File(dir, name).isFile()) return true;
		}
		return false;
	}
}
