/*
 * Derives two timestamps for an installed package and compares them: the first-install time read
 * from the package manager's PackageInfo, and the last-modified time of the package's source file
 * on disk. isNewInstall looks up the running app's own package through the app-wide context and
 * fetches both dates via the getInstallTime and getUpdateTime wrappers. It treats them as a fresh
 * install when they lie within a minute of each other. Lookup failures are logged to both the
 * Android log and the log4j logger and become a null result.
 */
package com.valtarel.paid;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import org.apache.log4j.Logger;

public class InstalledDate {

	public static final String TAG = InstalledDate.class.getSimpleName();
	public static Logger LOG = Logger.getLogger(InstalledDate.class);

    /**
     * Returns apk's last updated time
     * @param pm
     * @param pkgName
     * @return
     */
    public static Date updateTimeFromApk(PackageManager pm, String pkgName) {
    	try {
    		// Flag 0 asks for no extra metadata; only sourceDir is needed, the path of the package
    		// file whose modification time is returned as the update time.
    		ApplicationInfo appInfo = pm.getApplicationInfo( pkgName, 0);
            File apkFile = new File(appInfo.sourceDir);
            if (apkFile.exists()) {
                return new Date(apkFile.lastModified());
            }
        
		} catch (NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException: " + e.getMessage(), e );
			LOG.error( "InstalledDate apkUpdateTime NameNotFoundException: " + e.getMessage() );
		}
          // Reached when the package is unknown or its file does not exist, so callers must expect
          // null.
          return null;
    }

    /**
     * Returns application's first installation time
     * @param pm
     * @param pkgName
     * @return
     */
    public static Date installTimeFromPackageManager(PackageManager pm, String pkgName) {
    	try {
    		PackageInfo info = pm.getPackageInfo(pkgName, 0 );
    			// The field is looked up by name through reflection; if it is absent,
    			// NoSuchFieldException is caught below and the method returns null.
    			Field field = PackageInfo.class.getField("firstInstallTime");
    			long firstInstallTime = field.getLong(info);
    			return new Date(firstInstallTime);
			
		} catch (NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException: " + e.getMessage(), e);
			LOG.error( "InstalledDate installTimeFromPackageManager NameNotFoundException: " + e.getMessage() );
		} catch (IllegalAccessException e) {
			Log.e(TAG, "NameNotFoundException: " + e.getMessage(), e);
			LOG.error( "InstalledDate installTimeFromPackageManager NameNotFoundException: " + e.getMessage() );
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "NoSuchFieldException: " + e.getMessage(), e);
			LOG.error( "InstalledDate installTimeFromPackageManager NoSuchFieldException: " + e.getMessage() );
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException: " + e.getMessage(), e);
			LOG.error( "InstalledDate installTimeFromPackageManager IllegalArgumentException: " + e.getMessage() );
		} catch (SecurityException e) {
			Log.e(TAG, "SecurityException: " + e.getMessage(), e);
			LOG.error( "InstalledDate installTimeFromPackageManager SecurityException: " + e.getMessage() );
		}
    		return null;
    }

    /**
     * Returns application's first installation time by calling installTimeFromPackageManager.
     * @param pm
     * @param pkgName
     * @return
     */
    public static Date getInstallTime(PackageManager pm, String pkgName) {
        return installTimeFromPackageManager(pm, pkgName);
    }

    /**
     * Returns application's last updated time by checking the source dir's last modified time.
     * @param pm
     * @param pkgName
     * @return
     */
    public static Date getUpdateTime(PackageManager pm, String pkgName) {
        return updateTimeFromApk(pm, pkgName);
    }
    
    /**
     * Returns whether installation time is equal last updated time comparing them to the threshold value.
     * @return
     */
    public static boolean isNewInstall() {
    	try {
    		// Seconds allowed between install time and file modification time for the install to
    		// still count as new.
    		final int threshold = 60;
    		PackageManager pm = SailGribApp.getAppContext().getPackageManager();
    		String packageName =  SailGribApp.getAppContext().getPackageName();
    		Date installDate = getInstallTime(pm , packageName);
    		Date updateDate = getUpdateTime(pm , packageName);
    		long diff = Math.abs(installDate.getTime() - updateDate.getTime());
    		// Example: install at 10:00:00.000 and file modified at 10:00:45.500 give diff 45500
    		// ms, i.e. 45.5 s, below 60, so the result is true.
    		double differenceInSeconds = (diff  / 1000.0);
    		if (differenceInSeconds < threshold) {
    			return true;
    		}
    		else {
    			return false;
    		}
    	
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
			return false;
		}
    }
}
