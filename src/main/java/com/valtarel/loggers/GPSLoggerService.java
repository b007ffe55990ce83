/*
 * Runs as an Android service that registers a GPS location listener when created, shows a
 * persistent notification while alive, and removes both when destroyed. Each fix goes through
 * MyLocationListener. Fixes the network-location ignorer flags are dropped. Fixes whose reported
 * accuracy is within minAccuracyMeters are inserted into the shared DB_track in a transaction.
 * They are then handed to whichever KML, GPX and plain-text file loggers are enabled in
 * preferences, each writing to a per-UTC-day file under the track directory. Time, distance and
 * accuracy thresholds are statics read from default shared preferences when the class loads, so
 * every instance shares them.
 */
package com.valtarel.loggers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.valtarel.R;
import com.valtarel.paid.DB_track;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.util.NetworkLocationIgnorer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class GPSLoggerService extends Service {

    public static final Logger logger = LoggerFactory.getLogger(GPSLoggerService.class);
    public static final String simpleName = GPSLoggerService.class.getSimpleName();
    /**
     * Static initialisers run in order: appContext must exist before preferences can be read, and
     * the three thresholds below are parsed from preferences.
     */
    public static Context appContext = SailGribApp.getAppContext();
    public static SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);


    /**
     * The preference holds whole seconds as a string; the default "5" gives 5 * 1000 = 5000 ms. A
     * value that is not an integer string makes Integer.parseInt throw during class
     * initialisation.
     */
    public static long minTimeMillis  = 1000L * Integer.parseInt(preferences.getString("track_min_time", "5"));
    /**
     * Whole metres stored as a string, default 1; passed with minTimeMillis to
     * requestLocationUpdates.
     */
    public static long minDistanceMeters  = Integer.parseInt(preferences.getString("track_min_dist", "1"));
    // Minimum accuracy, 50 meters unless set in the preferences.
    public static float minAccuracyMeters  = Integer.parseInt(preferences.getString("track_min_accuracy", "50"));
    public NotificationManager notificationManager;
    public LocationManager locationManager;
    public LocationListener locationListener;
    /**
     * Static, so one track database handle is shared; startLocationUpdates creates it only after
     * the listener has been registered.
     */
    public static DB_track dbtrack = null;

    /**
     * Formats coordinates for debug output with up to seven decimals and drops trailing zeros, so
     * 43.1200 prints as 43.12.
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("0.#######");
    /**
     * Starts as OUT_OF_SERVICE, so a first status report of OUT_OF_SERVICE is not logged as a
     * change in onStatusChanged.
     */
    public int gpsStatus = LocationProvider.OUT_OF_SERVICE;
    /**
     * Gates every debug message in the listener through isDebug.
     */
    public boolean debug = false;
    /**
     * Consulted in onLocationChanged with the fix's provider name and the current time to decide
     * whether a non-GPS fix should be dropped.
     */
    public final NetworkLocationIgnorer locationIgnorer = new NetworkLocationIgnorer();

    /**
     * Returned by onBind; LocalBinder declares no members of its own.
     */
    public final IBinder binder = new LocalBinder();

    public GPSLoggerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Listener registration comes before the notification; if registration is skipped for lack
        // of permission, the notification is still posted.
        startLocationUpdates();
        showNotification();
    }

    public final void showNotification() {
        CharSequence text = getText(R.string.gps_logger_local_service_started);
        Notification notification;
        // Tapping the notification starts this service again through a service PendingIntent,
        // which FLAG_IMMUTABLE keeps unmodifiable by the receiver.
        PendingIntent contentIntent = PendingIntent.getService(this, 0,
                new Intent(this, GPSLoggerService.class), PendingIntent.FLAG_IMMUTABLE);
        notification = new Notification.Builder(appContext)
                .setContentIntent(contentIntent)
                .setSmallIcon(com.valtarel.paid.R.drawable.icon)
                .setContentTitle(text)
                .build();


        // FLAG_NO_CLEAR keeps the user from dismissing the notification while logging runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // The string resource id doubles as the notification id; onDestroy cancels with the same
        // id, so the two must stay equal.
        notificationManager.notify(R.string.gps_logger_local_service_started, notification);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener that startLocationUpdates registered.
        removeLocationUpdates();

        notificationManager.cancel(R.string.gps_logger_local_service_started);

        Toast.makeText(this, R.string.gps_logger_local_service_stopped, Toast.LENGTH_SHORT).show();
    }

    public final void removeLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    public final void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if(locationManager == null)
        {
            return;
        }
        // Define a listener that responds to location updates
        locationListener = new MyLocationListener();
        try {
            // Register the listener with the Location Manager to receive location updates
            int permissionCheck = ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION);
            // Fine location permission is checked first. If only coarse is granted, the same
            // GPS_PROVIDER request is made. With neither, the method returns before the database
            // and directory are set up.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            {

                // Uses the static thresholds as they are at this moment; later changes through the
                // setters apply only to a later call of this method.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, minDistanceMeters, locationListener);
            }
            else
            {
                permissionCheck = ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, minDistanceMeters, locationListener);
                else
                    return;
            }

        } catch (IllegalArgumentException e) {
            // Concatenating with "" turns a null message into the text "null", since Log.e needs a
            // non-null string; setup stops here.
            Log.e(simpleName, "" + e.getMessage());
            return;
        }

        // Created only when registration succeeded; onLocationChanged uses it for every fix that
        // passes the accuracy test.
        dbtrack= new DB_track(appContext);

        // Check if the log directory exists - If not create it
        File aFile = new File(SailGribApp.getAppBasePath() + "/sailgrib/track/");
        // Ensures the directory the daily track files are written into exists.
        if (!aFile.exists())
            aFile.mkdir();
    }

    /**
     * LocationManager calls this for each GPS update. It keeps no state of its own and reads the
     * thresholds, ignorer, status and database from the enclosing service.
     */
    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // A null location is dropped before any logging.
            if (location == null)
                return;


            // Ignore Non-GPS locations
            if (locationIgnorer.shouldIgnore(location.getProvider(), System.currentTimeMillis())) {
                // Ignored fixes return before the accuracy test, the database and the file
                // loggers.
                if (isDebug(GPSLoggerService.this))
                    getLogger().debug(getTag() + " - Ignore temporary non-gps location");
                return;
            }

            // Set before the database insert, so a fix that passes the accuracy test still reaches
            // the file loggers even if the insert throws.
            boolean log = false;

            // A fix without an accuracy value is never logged. With the default threshold of 50 m,
            // accuracy 12.5 is stored and 80 is not.
            try {
                // Only log a location whose accuracy is within the threshold
                if (location.hasAccuracy() && location.getAccuracy() <= getAccuracyThreshold()) {

                    log = true;

                    // Insert into database
                     dbtrack.mBeginTransaction();
                     // Begin, insert and commit run in this order; an exception at any step is
                     // caught below and only logged.
                     dbtrack.insertPoint(location);
                     dbtrack.mCommitTransaction();


                }
            } catch (Exception e) {

                Log.e(getTag(), e.toString());
            }

            // Debug output says whether the fix was stored. It prints coordinates through
            // decimalFormat, with ? for missing altitude or accuracy.
            if (isDebug(GPSLoggerService.this)) {
                if (log) {
                    getLogger().debug(getTag() + " - Location stored: Lat: " +
                            getDecimalFormat(GPSLoggerService.this).format(location.getLatitude()) + " Lon: " +
                            getDecimalFormat(GPSLoggerService.this).format(location.getLongitude()) + " Alt: " +
                            (location.hasAltitude() ? location.getAltitude() + "m" : "?") + " Acc: " +
                            (location.hasAccuracy() ? location.getAccuracy() + "m" : "?"));
                } else {
                    getLogger().debug(getTag() + " - Location not accurate enough: Lat: " +
                            getDecimalFormat(GPSLoggerService.this).format(location.getLatitude()) + " Lon: " +
                            getDecimalFormat(GPSLoggerService.this).format(location.getLongitude()) + " Alt: " +
                            (location.hasAltitude() ? location.getAltitude() + "m" : "?") + " Acc: " +
                            (location.hasAccuracy() ? location.getAccuracy() + "m" : "?"));
                }
            }


            // File names use the UTC date as yyyyMMdd in a US locale. All fixes of one UTC day
            // therefore share one .kml, .txt and .gpx file, whatever the device time zone or
            // language.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd");
            DateTime Datenow = new DateTime(DateTimeZone.UTC);
            String trackfilename = "track_" + formatter.withLocale(Locale.US).print(Datenow);
            File aFile = new File(SailGribApp.getAppBasePath() + "/sailgrib/track/" + trackfilename + ".kml");
            File TextFile = new File(SailGribApp.getAppBasePath() + "/sailgrib/track/" + trackfilename + ".txt");
            File GPXFile = new File(SailGribApp.getAppBasePath() + "/sailgrib/track/" + trackfilename + ".gpx");


            // New logger objects are built for every fix. The KML and GPX loggers hand writes to
            // their static single-thread executors, so order is kept across these short-lived
            // objects.
            if (log) {
                 // Pass the record to each logger which will serialise the record
                // and write it to its log file

                List<IFileLogger> fileLoggers = new ArrayList<IFileLogger>();
                // Each format defaults to enabled when its preference key is absent. KML gets
                // append false, and GPX gets append true with flags 0.
                if (preferences.getBoolean("log_track_kml", true))
                    fileLoggers.add(new Kml22FileLogger(aFile, false));
                if (preferences.getBoolean("log_track_gpx", true))
                    fileLoggers.add(new Gpx10FileLogger(GPXFile, true, 0));
                if (preferences.getBoolean("log_track_txtx", true))
                    fileLoggers.add(new PlainTextFileLogger(TextFile));


                // Each logger's exceptions are caught on their own, so one failing format does not
                // stop the others.
                for (IFileLogger logger : fileLoggers) {

                    try {
                        logger.Write(location);
                    } catch (Exception e) {
                        // lets try and continue and log some of this stuff rather then crashing
                        e.printStackTrace();
                    }
                }
            }

        }

        @Override
        public void onProviderDisabled(String provider) {

            getLogger().debug("onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            getLogger().debug("onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Stays null for any status other than the three constants, and in that case "null" is
            // logged.
            String showStatus = null;

            if (status == LocationProvider.AVAILABLE)
                showStatus = "Available";
            if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
                showStatus = "Temporarily Unavailable";
            if (status == LocationProvider.OUT_OF_SERVICE)
                showStatus = "Out of Service";

            // Only a change from the stored status is logged; the new value is stored either way.
            if (status != getGpsStatus(GPSLoggerService.this))
                getLogger().debug("new status: " + showStatus);

            setGpsStatus(GPSLoggerService.this, status);
        }
    }

    public class LocalBinder extends Binder {

    }


    /**
     * Static accessors read per-instance fields through the passed service and read thresholds
     * straight from the class statics.
     */
    public static boolean isDebug(GPSLoggerService gpsLoggerService) {
        return gpsLoggerService.debug;
    }


    public static String getTag() {
        return simpleName;
    }


    public static Logger getLogger() {
        return logger;
    }
    
    /**
     * Returns the same value as getMinAccuracyMeters; onLocationChanged uses it as the accuracy
     * cut-off.
     */
    public static float getAccuracyThreshold() {
        return minAccuracyMeters;
    }

    public static DecimalFormat getDecimalFormat(GPSLoggerService gpsLoggerService) {
        return gpsLoggerService.decimalFormat;
    }

    public static int getGpsStatus(GPSLoggerService gpsLoggerService) {
        return gpsLoggerService.gpsStatus;
    }

    public static NetworkLocationIgnorer getLocationIgnorer(GPSLoggerService gpsLoggerService) {
        return gpsLoggerService.locationIgnorer;
    }

    public static float getMinAccuracyMeters() {
        return minAccuracyMeters;
    }

    public static long getMinDistanceMeters() {
        return minDistanceMeters;
    }

    public static long getMinTimeMillis() {
        return minTimeMillis;
    }


    /**
     * Returns the value just assigned.
     */
    public static int setGpsStatus(GPSLoggerService gpsLoggerService, int gpsStatus) {
        return gpsLoggerService.gpsStatus = gpsStatus;
    }

    /**
     * The setters change only the static fields; a location request already registered keeps the
     * values it was given until startLocationUpdates runs again.
     */
    public static void setMinAccuracyMeters(float minAccuracyMeters) {
        GPSLoggerService.minAccuracyMeters = minAccuracyMeters;
    }

    public static void setMinDistanceMeters(long minDistanceMeters) {
        GPSLoggerService.minDistanceMeters = minDistanceMeters;
    }

    public static void setMinTimeMillis(long minTimeMillis) {
        GPSLoggerService.minTimeMillis = minTimeMillis;
    }
}
