package com.valtarel.paid;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Return the list of all the files located into a specify folder.
 */
public abstract class FileList {

	/** The Constant TAG. */
	public static final String TAG = "FileList";

	/** Allowed file extension to show */
	public static String[] fileExtensions;

	/** The sort order. 0: newest first, 1: oldest first, 2: name ascending, 3: name descending, otherwise name ascending */
	public static int sortOrder;

	/**
	 * Resolved once when the class loads, so SailGribApp must supply the path before FileList is
	 * first used.
	 */
	public static final String privatePath = SailGribApp.getSailGribPrivatePath().getAbsolutePath();

	/**
	 * List file in a directory.
	 * 
	 * @param pathToList
	 *            : pathToList
	 * @param fileExtensions
	 *            : fileExtension to filter the list
	 * @param sortOrder
	 *            : sortOrder
	 * @return strFiles: a String array with all the files inside pathToList that satisfy the filter,
	 *         a single "no file found" entry if there are none, or null if the directory does not exist
	 */
	public static String[] listFilesInDirectory(String pathToList, String[] fileExtensions, int sortOrder) {
		String[] strFiles = null;

		// Kept in static fields that the comparator reads, so each call's settings stay in place
		// until the next call.
		FileList.sortOrder = sortOrder;
		FileList.fileExtensions = fileExtensions;

		String DIRECTORY_TO_LIST = privatePath + "/" + pathToList;

		File dir = new File(DIRECTORY_TO_LIST);
		//check or create VALTAREL directory
		File my_path = new File(privatePath);
		// mkdir creates one level only. The private root is made first so that a single-level
		// pathToList can then be created.
		if (!my_path.exists()) {
			boolean success  = my_path.mkdir();
			Log.d(TAG, "Created SAILGRIB_PRIVATE_PATH: " + privatePath + " | success: " + success);
		}
		//check or create directory
		if (!dir.exists()) {
			boolean success  = dir.mkdir();
			Log.d(TAG, "Created " + privatePath + "/" + pathToList + " | success: " + success);
		}

		// If the directory could not be created, the method returns null.
		if (dir.exists()) {
			dir.listFiles(new GenericExtensionFilter(FileList.fileExtensions));

			File[] filesToList = dir.listFiles(new GenericExtensionFilter(FileList.fileExtensions));

			// Two passes follow: the first counts non-directories to size the array, and the
			// second copies the regular files.
			if (filesToList.length > 0) {
				int n = 0;
				for (int i = 0; i < filesToList.length; i++) {
					if (filesToList[i].isDirectory()) {
						continue;
					} else {
						n++;
					}
				}
				File[] files = new File[n];
				int j = 0;
				for (int i = 0; i < filesToList.length; i++) {
					if (filesToList[i].isFile()) {
						files[j] = filesToList[i];
						j++;
					}
				}

				// Sorting files

				Arrays.sort(files, new Comparator() {
					/**
					 * Sorting method.
					 * 
					 * @param file1
					 *            the file1
					 * @param file2
					 *            the file2
					 * @return the int
					 */
					public int compareFiles(File file1, File file2) {
						// 0 Newest first
						// 1 Oldest first
						// 2 Name ascending
						// 3 Name descending

						if (sortOrder == 0) {
							// Newest first, by swapping the operands.
							return Long.valueOf(file2.lastModified()).compareTo(file1.lastModified());
						} else if (sortOrder == 1) {
							return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
						} else if (sortOrder == 2) {
							// Names are compared case-insensitively by lowercasing with the
							// default locale.
							return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
						} else if (sortOrder == 3) {
							return file2.getName().toLowerCase().compareTo(file1.getName().toLowerCase());
						} else {
							return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
						}

					}

					@Override
					public int compare(Object o1, Object o2) {
						return compareFiles((File) o1, (File) o2);
					}

				});

				strFiles = new String[files.length];
				for (int i = 0; i < files.length; i++) {
					strFiles[i] = files[i].getName();
				}
			} else {
				// This placeholder is reached only when the filter matched nothing. If every match
				// is a directory, an empty array is returned instead.
				strFiles = new String[]{SailGribApp.getAppContext().getString(R.string.multiple_file_picker_n_file_found)};

			}

		}

		return strFiles;
	}

	/**
	 * The Class GenericExtensionFilter.
	 */
	public static class GenericExtensionFilter implements FilenameFilter {

		/** The extension to filter. */
		public String[] extension;

		/**
		 * Instantiates a new generic extension filter.
		 * 
		 * @param exts
		 *            the exts
		 */
		public GenericExtensionFilter(String... exts) {
			extension = exts;
		}

		/**
		 * Accepts file names ending with one of the extensions.
		 * 
		 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
		 */
		@Override
		public boolean accept(File dir, String name) {

			// endsWith is case-sensitive and needs no dot, so "grb" also accepts "xgrb". An empty
			// extension list accepts nothing.
			for (String ext : extension) {
				if (name.endsWith(ext)) {
					return true;
				}
			}
			return false;
		}
	}
}
