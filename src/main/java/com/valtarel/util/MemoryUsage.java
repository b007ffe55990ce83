/*
 * Reports JVM heap figures from Runtime in megabytes. Here "free" means max heap minus the heap
 * allocated so far, so unused space inside the allocated heap is not counted. The static methods
 * return this amount, its fraction of the max, or a low-memory flag, and logHeap writes a summary
 * to both the Android log and log4j.
 */
package com.valtarel.util;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

public class MemoryUsage {
	public final static String TAG = "MemoryUsage";
	public static Logger log = Logger.getLogger(MemoryUsage.class);   
	public static DecimalFormat formatter = new DecimalFormat();
	 
	public static double getFreeMemory() {
		try {
			// The long division truncates before boxing, so each figure is whole megabytes; for
			// example, 50.9 MB counts as 50.
			Double totalMemory = new Double((Runtime.getRuntime().totalMemory()/1048576));
			Double maxMemory = new Double((Runtime.getRuntime().maxMemory()/1048576));
			return maxMemory - totalMemory;

		} catch (Exception e) {
			Log.e(TAG, "Exception " + e.getMessage());
			return(0);
		}
	}

	public static double getFreeMemoryPct() {
		try {
			Double totalMemory = new Double((Runtime.getRuntime().totalMemory()/1048576));
			Double maxMemory = new Double((Runtime.getRuntime().maxMemory()/1048576));
			// For example, with a max of 256 MB and 64 MB allocated, the result is (256 − 64) /
			// 256 = 0.75.
			return (maxMemory - totalMemory)/maxMemory;

		} catch (Exception e) {
			Log.e(TAG, "Exception " + e.getMessage());
			return(0);
		}
	}

	public static double getTotaleMemory() {
		try {
			Double maxMemory = new Double((Runtime.getRuntime().maxMemory()/1048576));
			return maxMemory;
	
		} catch (Exception e) {
			Log.e(TAG, "Exception " + e.getMessage());
			return(0);
		}
	}

	/**
	 * For example, a threshold of 0.1 with 240 of 256 MB allocated gives 0.0625, which returns
	 * true. Any exception returns false.
	 */
	public static boolean isLowMemory(double threshold) {
		try {
			Double totalMemory = new Double((Runtime.getRuntime().totalMemory()/1048576));
			Double maxMemory = new Double((Runtime.getRuntime().maxMemory()/1048576));
			if ((maxMemory - totalMemory)/maxMemory < threshold) {
				return(true);
			} else {
				return(false);
			}
	
		} catch (Exception e) {
			Log.e(TAG, "Exception " + e.getMessage());
			return(false);
		}
	}

	public static void logHeap() {
		NumberFormat nf;

		// formatter is a shared static, so these settings remain on it after the call returns.
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		NumberFormat.getPercentInstance(Locale.US);
		nf = NumberFormat.getPercentInstance();
		nf.setMaximumFractionDigits(1);

		// The free figure divides the exact byte difference, so it can differ from the
		// whole-megabyte totals. The percent format shows a fraction of 0.75 as 75%.
		Log.v(TAG, "Large heap memory used : "+ formatter.format(new Double((Runtime.getRuntime().totalMemory()/1048576)))+"MB of " + 
				formatter.format(new Double((Runtime.getRuntime().maxMemory()/1048576))) +
				"MB (" +
				formatter.format( new Double((Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory())).doubleValue()/(double)(1024*1024))+"MB free - " +
					 nf.format(MemoryUsage.getFreeMemoryPct()) + ")");
		log.debug("Large heap memory used : "+ formatter.format(new Double((Runtime.getRuntime().totalMemory()/1048576)))+"MB of " + 
				formatter.format(new Double((Runtime.getRuntime().maxMemory()/1048576))) +
				"MB (" +
				formatter.format( new Double((Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory())).doubleValue()/(double)(1024*1024))+"MB free)");
	}

}
