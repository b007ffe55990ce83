/*
 * Lists chart tile files ending in .mbtiles or .sgtiles in a directory, creating the directory
 * first. Files are sorted newest first when the order is "lastModified" in any case, and otherwise
 * by lower-cased name. One method returns the File objects and the other only their names. Both
 * store the order in the static sortOrder before sorting, and their comparators read it during the
 * sort, so the field holds whichever call ran last.
 */
package com.valtarel.chart;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class ChartTilesFileList {


    /**
     * Written at the start of each call and read inside compare by both methods' comparators.
     */
    private static String sortOrder;

    /**
     * Returns the matching files sorted, an empty array when none match, or null when the
     * directory is missing after mkdirs or listing fails.
     */
    public static File[] getChartTilesFiles(String path, String order) {
        sortOrder = order;

        File file = null;
        File[] files = null;
        file = new File(path);

        try {
            // A SecurityException from mkdirs is swallowed; the exists check below then decides
            // the result.
            file.mkdirs();
        } catch (SecurityException se) {
        }

        if (file.exists()) {

            FilenameFilter filter = new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    // endsWith is case-sensitive, so "Chart.MBTILES" is skipped.
                    return name.endsWith(".mbtiles") || name.endsWith(".sgtiles");
                }
            };

            files = file.listFiles(filter);
            if (files == null) return null;

            Comparator comparer = new Comparator() {
                public int compare(Object filea, Object fileb) {
                    // The arguments are swapped for the date compare, which makes the order
                    // descending. With file1 modified at 100 and file2 at 200, 200 is compared to
                    // 100, the result is positive, and file2 sorts first.
                    if (sortOrder.equalsIgnoreCase("lastModified")) {
                        File file1 = (File) filea;
                        File file2 = (File) fileb;
                        Long d1 = file2.lastModified();
                        Long d2 = file1.lastModified();
                        return (d1.compareTo(d2));

                    } else {
                        File file1 = (File) filea;
                        File file2 = (File) fileb;
                        // Both names are lower-cased, so "b.mbtiles" sorts after "A.sgtiles".
                        return String.valueOf(file1.getName().toLowerCase()).compareTo(file2.getName().toLowerCase());
                    }
                }
            };

            if (files.length > 0) {
                Arrays.sort(files, comparer);
            }
        }
        return files;
    }


    /**
     * Same listing and sort as getChartTilesFiles, but it returns names. When no file matches it
     * returns a one-element array holding a message, and null when the directory is missing or
     * unreadable.
     */
    public static String[] getChartTilesList(String path, String order) {

        sortOrder = order;

        File file = new File(path);
        File files[];
        try {
            file.mkdirs();
        } catch (SecurityException se) {
        }

        if (file.exists()) {

            FilenameFilter filter = new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    return name.endsWith(".mbtiles") || name.endsWith(".sgtiles");
                }
            };

            files = file.listFiles(filter);
            if (files == null) return null;

            Comparator comparer = new Comparator() {
                public int compare(Object filea, Object fileb) {
                    if (sortOrder.equalsIgnoreCase("lastModified")) {
                        File file1 = (File) filea;
                        File file2 = (File) fileb;
                        Long d1 = file2.lastModified();
                        Long d2 = file1.lastModified();
                        return (d1.compareTo(d2));

                    } else {
                        File file1 = (File) filea;
                        File file2 = (File) fileb;
                        return String.valueOf(file1.getName().toLowerCase()).compareTo(file2.getName().toLowerCase());
                    }
                }
            };

            if (files.length > 0) {
                Arrays.sort(files, comparer);
                String[] fileNames = new String[files.length];

                for (int i = 0; i < files.length; i++) {
                    fileNames[i] = files[i].getName();
                }
                return fileNames;
            } else {
                // The message entry has length 1, the same as a single-file result, so callers
                // must check its text to tell the two apart.
                String[] fileNames = new String[1];
                fileNames[0] = "no mbtiles or sgtiles file found";
                return fileNames;
            }
        }
        return null;
    }
}
