/*
 * Collects diagnostic files and device details and hands them to an email chooser as attachments,
 * then closes itself without showing a screen of its own. onCreate builds an ACTION_SEND_MULTIPLE
 * intent. Its subject carries the app name, version and device model. Its body carries the Android
 * ID, the three-letter language code and, for version 0, the premium status. It then gathers the
 * app log, last routing, route, polar, wind and current GRIB files, today's NMEA log, a fresh
 * logcat dump, a preferences dump and the caller's screenshot, keeping only files that exist,
 * turns each path into a FileProvider content URI and starts the chooser.
 */
package com.valtarel.paid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.valtarel.util.SharedPreferencesBackup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class ContactUsActivity extends BaseActivity{
	public static final String TAG = ContactUsActivity.class.getSimpleName();
	/**
	 * Directory roots end in a slash so a file name can be appended directly, as in ROUTE_DIR +
	 * name.
	 */
	public static final String SAILGRIB_DIR = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/";
	public static final String ROUTE_DIR = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/route/";
	public static final String ROUTING_DIR = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/routing/";
	public static final String POLAR_DIR = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/polar/";
	public static final String NMEA_DIR = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/nmea/";

	public Logger log = Logger.getLogger(ContactUsActivity.class);

	// Dumps logcat to the given file
	public static void dumpLogcat(String filePath) {
		// Starts logcat to dump its current buffer with timestamps into filePath and returns
		// without waiting for the process; a failure to start is only printed, so callers check
		// for the file themselves.
		String cmd;
		cmd = "logcat -d -v time -f " + filePath;

		try {
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Path of the screenshot to attach, read from the launching intent; it is attached only if a
	 * file exists there.
	 */
	public String screenshotPath = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		mySharedPreferences.getBoolean("log4jdebug", false);

		// The launching intent must carry an extras bundle.
		Bundle extras = getIntent().getExtras();
		screenshotPath = extras.getString("screenshotPath");

		// Installs a VM policy built with no checks, replacing any earlier VM policy for the
		// process.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		String appVersionCode = "";
		String appVersionName = "";
		String appName = "";

		// If the package lookup fails, the three strings stay empty and the subject is still built
		// from them.
		try {
			PackageManager packageManager = getApplicationContext().getPackageManager();
			PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
			appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(getPackageName(), 0));
			appVersionName = info.versionName;
			appVersionCode = Integer.toString(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, " " + e.getMessage());
		}

		String appVersion = appName + " " + appVersionName + " vc" + appVersionCode + " - " + Build.MODEL + " (" + Build.DEVICE + ")" + " - Android " + Build.VERSION.RELEASE;
		String secureID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		i.setType("plain/text");

		String[] supportEmailAddressesArray = {"support@contact.example"};
		i.putExtra(Intent.EXTRA_EMAIL  , supportEmailAddressesArray);
		i.putExtra(Intent.EXTRA_SUBJECT, appVersion);

		// get 3 letters language code
		String mLocale = Locale.getDefault().getISO3Language();
		// The premium line is appended only when the stored sailgrib_free_paid value parses to 0;
		// this parse runs outside the try below, so a non-numeric stored value is not caught
		// there.
		int freeOrPaidVersion = Integer.parseInt(mySharedPreferences.getString("sailgrib_free_paid", Integer.toString(SailGribApp.getVersion())));
		boolean isPremiumSubscribed	= mySharedPreferences.getBoolean("isPremiumSubscribed", false);
		boolean isPremiumPurchased = mySharedPreferences.getBoolean("isPremiumPurchased", false);
		String mFreeOrPaidVersion = "Android_id: " + secureID + "\n" + "mLocale: " + mLocale + "\n";

		if (freeOrPaidVersion == 0) {
			if (isPremiumSubscribed) {
				mFreeOrPaidVersion = mFreeOrPaidVersion + "Premium subscribed";
			} else if (isPremiumPurchased) {
				mFreeOrPaidVersion = mFreeOrPaidVersion + "Premium purchased";
			} else {
				mFreeOrPaidVersion = mFreeOrPaidVersion + "No Premium option";
			}
		}

		i.putExtra(Intent.EXTRA_TEXT, mFreeOrPaidVersion);

		// Any exception while collecting files or building URIs skips the chooser, and the
		// activity still finishes below.
		try {
			List<String> logFiles = new ArrayList<>();

			Map<String, ?> sharedPrefs = mySharedPreferences.getAll();

			log.debug("=== sharedPrefs ===");
			// Writes every preference key and value to the log4j logger at debug level.
			for (Map.Entry<String, ?> entry : sharedPrefs.entrySet()) {
				log.debug("sharedPrefs: " + entry.getKey() + ": " + entry.getValue().toString() );
			}
			log.debug("=== sharedPrefs ===");


			File mDir = new File(SAILGRIB_DIR);
			File mfile = new File(mDir, "valtaRel.log");
			if (mfile.exists()) {
				logFiles.add(SAILGRIB_DIR + "valtaRel.log");
			}

			// add last routing used or calculated to the list of attached files
			mDir = new File(ROUTING_DIR);
			String mRoute = mySharedPreferences.getString("last_calculated_routing_file", "");
			mfile = new File(mDir, mRoute);
			// An empty preference makes mfile the directory itself, which exists, so the length
			// check is what keeps the directory out of the list.
			if (mfile.exists() && mRoute.length()>0) {
				logFiles.add(ROUTING_DIR + mRoute);
			}

			mDir = new File(ROUTE_DIR);
			mRoute = mySharedPreferences.getString("route", "");
			mfile = new File(mDir, mRoute);
			if (mfile.exists() && mRoute.length()>0) {
				logFiles.add(ROUTE_DIR + mRoute);
			}

			mDir = new File(POLAR_DIR);
			String mPolar = mySharedPreferences.getString("polar", "sunfast3200.pol");
			mfile = new File(mDir, mPolar);
			if (mfile.exists() && mPolar.length()>0) {
				logFiles.add(POLAR_DIR + mPolar);
			}

			// add wind grib file in use to the list
			String myGribFileName = mySharedPreferences.getString("wind_gribfile_name", "");

			// This preference holds a full path, unlike the route and polar entries, which are
			// names inside their directories.
			mfile = new File(myGribFileName);
			if (mfile.exists()) {
				logFiles.add(myGribFileName);
			}

			boolean mGribCurrent = mySharedPreferences.getBoolean("grib_current", false);
			boolean mConstantCurrent =  mySharedPreferences.getBoolean("constant_current", false);
			// The current GRIB file is attached only when GRIB currents are on and constant
			// current is off; its path is the app base path plus my_grib_directory plus
			// grib_current_file.
			if ( mGribCurrent && !mConstantCurrent) {
				String myGribDir = SailGribApp.getAppBasePath().getAbsolutePath() + "/" + mySharedPreferences.getString("my_grib_directory", "Download");
				String myCurrentGribFileName = myGribDir+"/"+mySharedPreferences.getString("grib_current_file", "");
				mfile = new File(myCurrentGribFileName);
				if (mfile.exists()) {
					logFiles.add(myCurrentGribFileName);
				}
			}

			// add today's nmea file if size is less than 5 Mo
			boolean nmeaenabled = mySharedPreferences.getBoolean("nmea_enabled", false);
			if (nmeaenabled) {
				// The file name uses the UTC date in yyyyMMdd form, so it is nmealog_ followed by
				// eight digits and .txt.
				DateTime date = new DateTime(DateTimeZone.UTC);
				String log_date = DateTimeFormat.forPattern("yyyyMMdd").withLocale(Locale.US).print(date);
				String nmeaFileName = "nmealog_" + log_date;

				mfile = new File(NMEA_DIR + nmeaFileName + ".txt");
				if (mfile.exists()) {
					double fileSizeMo = mfile.length() / 1048576d; // 1024 x 1024 = 1048576
					// Size is in mebibytes: a 6,291,456-byte file gives 6.0 and is skipped, and a
					// 3,145,728-byte file gives 3.0 and is attached.
					if (fileSizeMo < 5) {
						if ((new File(NMEA_DIR + nmeaFileName + ".txt")).exists()) {
							logFiles.add(NMEA_DIR + nmeaFileName + ".txt");
						}
					}
				}
			}

			// sailgrib logcat file, deleted first if larger than 2 Mo
			String filename = SailGribApp.getAppBasePath() + "/sailgrib/logcat.txt";
			mfile = new File(filename);
			if (mfile.exists()) {
				double fileSizeMo = mfile.length() / 1048576d;
				// A dump over 2 MiB is removed before the new dump is written.
				if (fileSizeMo > 2) {
					mfile.delete();
				}

			}
			dumpLogcat(filename);
			// dumpLogcat does not wait for logcat, so this pause gives it time to create the file
			// before the existence check.
			Thread.sleep(300);
			if ((new File(filename)).exists()) {
				logFiles.add(filename);
			}

			// sailgrib sharedpreferences file
			filename = SailGribApp.getAppBasePath() + "/sailgrib/sharedpreferences.txt";
			mfile = new File(filename);
			// Deleting the old dump first means the existence check below passes only if
			// saveSharedPreferencesToFile wrote a new one.
			if (mfile.exists()) {
				mfile.delete();
			}
			SharedPreferencesBackup.saveSharedPreferencesToFile(mfile);
			if ((new File(filename)).exists()) {
				logFiles.add(filename);
			}

			// add screenshot file
			mfile = new File(screenshotPath);
			if (mfile.exists()) {
				logFiles.add(screenshotPath);
			}

			ArrayList<Uri> uris = new ArrayList<Uri>();

			for (String file : logFiles) {
				//convert from paths to Android friendly Parcelable Uri's
				File fileIn  = new File(file);

				// Each path must lie under a root configured for this FileProvider authority;
				// otherwise getUriForFile throws IllegalArgumentException and the catch skips the
				// chooser.
				Uri u = FileProvider.getUriForFile(getApplicationContext(), "com.valtarel.fileprovider", fileIn);
				uris.add(u);
			}

			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivity(Intent.createChooser(i, "email ..."));

			// remove screenshot file from the list
			mfile = new File(screenshotPath);
			if (mfile.exists()) {
				logFiles.remove(screenshotPath);
			}
		} catch(Exception ex) {
			Log.e(TAG, "Exception: " + ex.getMessage(), ex);
			log.error("ContactUsActivity, Exception: " + ex.getMessage());
		}
		// Runs after success and after failure alike, so this activity never stays open; only the
		// chooser remains for the user.
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
