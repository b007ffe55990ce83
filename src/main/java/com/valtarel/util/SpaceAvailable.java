/*
 * Reports storage sizes for the device's data directory and for the filesystem that holds the app
 * base path, as doubles. Most methods build a StatFs for a path and multiply its block size by a
 * block count to get megabytes. Three methods instead scale the free, total or usable byte counts
 * of the File. The external methods first call externalMemoryAvailable and return 0 unless the
 * storage is mounted.
 */
package com.valtarel.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.valtarel.paid.SailGribApp;

import java.io.File;

public class SpaceAvailable {
	public final static String logTag = SpaceAvailable.class.getSimpleName();
	
	public SpaceAvailable() {
	}

	/**
	 * Only the exact mounted state gives true, so read-only and all other states give false.
	 */
	public static boolean externalMemoryAvailable() {
		 if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		 {
			 return true;
		 }
		 else{
			 return false;
		 }
	}
	
	@SuppressWarnings("deprecation")
	public static double getAvailableInternalMemorySize() {
		    File path = Environment.getDataDirectory();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    int availableBlocks = stat.getAvailableBlocks();
		    
		    // Example: 25000 available blocks of 4096 bytes give 102400000 bytes, and dividing by
		    // 1048576 gives 97.65625.
		    return availableBlocks * blockSize / 1048576.0; // return in Mb
	 }
	
	@SuppressWarnings("deprecation")
	public static double getFreeSpaceForInternalMemory()
	{
		double returnval = 0;
		// The byte count is divided by 1048576 and then multiplied by 0.000977. For example,
		// 1048576000 free bytes give 1000 × 0.000977 = 0.977.
		returnval = Environment.getDataDirectory().getFreeSpace() / 1048576.0 * 0.000977;
		return(returnval);
	}
	@SuppressWarnings("deprecation")
	public static double getTotalSpaceForInternalMemory()
	{
		double returnval = 0;
		returnval = Environment.getDataDirectory().getTotalSpace() / 1048576.0 * 0.000977;
		return(returnval);
	}
	@SuppressWarnings("deprecation")
	public static double getUsableSpaceForInternalMemory()
	{
		double returnval = 0;
		returnval = Environment.getDataDirectory().getUsableSpace() / 1048576.0 * 0.000977;
		return(returnval);
	}
	 
	  @SuppressWarnings("deprecation")
	public static double getTotalInternalMemorySize() {
		  
		  double returnval = 0;
		  File path = Environment.getDataDirectory();
		  path.getFreeSpace();
		  StatFs stat = new StatFs(path.getPath());
		  long blockSize = stat.getBlockSize();
		  
		  returnval = stat.getBlockCount() * blockSize / 1048576.0;
		  return (returnval);
	  } 
	  
	  @SuppressWarnings("deprecation")
	  public static double getAvailableExternalMemorySize() {
		  double returnval = 0;
		  if(externalMemoryAvailable()) {
		    // This measures the filesystem that contains the app base path. The mounted check
		    // above only decides whether the measurement is made.
		    File path = SailGribApp.getAppBasePath();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();

		    returnval = availableBlocks * blockSize / 1048576.0; // return in Mb
		    return(returnval);
		  } else {
		    return 0;
		  }
		 }
	  @SuppressWarnings("deprecation")
	  public static double getAvailableExternalMemorySizeForPath(String sTarget) {
		  double returnval = 0;
		  try
		  {
			  File file = new File(sTarget);
			    // StatFs throws on a path it cannot stat. Any exception is logged and reported as
			    // 0, so a 0 result can mean either no space or a failure.
			    StatFs stat = new StatFs(file.getPath());
			    long blockSize = stat.getBlockSize();
			    long availableBlocks = stat.getAvailableBlocks();
	
			    returnval = availableBlocks * blockSize / 1048576.0; // return in Mb
			    return(returnval);
		  }
		  catch(Exception e)
		  {
			  Log.e(logTag, ""+e.getMessage());
			  return 0;
		  }
	 }
	 
	 @SuppressWarnings("deprecation")
	 public static double getTotalExternalMemorySize() {
		  double returnval = 0;
		  if(externalMemoryAvailable()){
			File path = SailGribApp.getAppBasePath();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long totalBlocks = stat.getBlockCount();
		    // This uses the total block count, so the result is the full size of the filesystem
		    // rather than its free space.
		    returnval = totalBlocks * blockSize / 1048576.0; // return in Mb
		    return(returnval);
		  } else {
		    return 0;
		  }
		 }
	
	
}
