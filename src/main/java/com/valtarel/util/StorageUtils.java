package com.valtarel.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.valtarel.paid.SailGribApp;

import java.io.File;

/**
 * Utility functions for getting information from the storage manager.
 */
public class StorageUtils {
  public final static String logTag = StorageUtils.class.getSimpleName();

  /**
   * Determines whether the DCIM directory can be written to.
   */
  public static boolean isDcimWritable() {
	File baseDir = SailGribApp.getAppBasePath();
    String path = baseDir.toString() + "/DCIM";
    File dir = new File(path);
    // If the path exists as a plain file, isDirectory and mkdirs both fail and the result is
    // false.
    if (dir.isDirectory()) {
      return dir.canWrite();
    }
    // Try to create the path
    if (dir.mkdirs()) {
      return dir.canWrite();
    } else {
      return false;
    }
  }
  
  public StorageUtils() {
  }
  
  public static float megabytesAvailable(File f) {
      StatFs stat = new StatFs(f.getPath());
      // The byte product is computed in long before the division; 1,073,741,824 bytes give 1024.0.
      return stat.getBlockSizeLong() * stat.getAvailableBlocksLong()/1048576f;
  } 
  
  public static float bytesAvailable(File f) {
      StatFs stat = new StatFs(f.getPath());
      return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
  } 
  
  /**
   * Returns whether the sdcard has storage or not. If it is found but read-only or
   * can't be written to then this will return false
   *
   * @param writable If true, will check whether the sdcard can be written to.
   * @return true if it is available.
   */
  public static boolean hasStorage(boolean writable) {
    String state = Environment.getExternalStorageState();
    Log.v(logTag, "storage state is " + state);

    // Read-only media count as available only when write access is not asked for. Writability is
    // tested under the app base path, not the storage root.
    if (Environment.MEDIA_MOUNTED.equals(state)) {

      if (writable) {
        boolean canWrite = isDcimWritable();
        Log.v(logTag, "storage writable is " + canWrite);
        return canWrite;
      } else {
        return true;
      }
    } else if (!writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      return true;
    }
    return false;
  }
}
