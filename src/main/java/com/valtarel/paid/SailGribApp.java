/*
 * Captures the application context and a base storage directory at startup and exposes them, with
 * fixed configuration constants, through static getters. onCreate uses the app-specific external
 * files directory, or internal storage when that is unavailable. It creates the sailgrib,
 * sailgrib/anemomind and Download folders there, installs a Joda-Time zone provider and configures
 * logging. Getters that read appContext or appBasePath depend on attachBaseContext and onCreate
 * having run first. One shared screen-dim wake lock is created lazily and held or released through
 * the two wake-lock methods.
 */
package com.valtarel.paid;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;

import com.valtarel.util.FastDateTimeZoneProvider;

import org.joda.time.DateTimeZone;

import java.io.File;

/**
 * The application: holds the context and the storage paths that the other classes read through
 * static getters, some of them from static field initialisers, so they are set before any screen.
 */
public class SailGribApp extends Application {

    // 0 for the free version, 1 for the paid one
    public static final Integer VERSION = 0;
    // 0 for production, 1 for development servers
    public static final int PROD_DEV = 0;
    public static final String SALT = "valtarel-beta";

    // Indexes of the overlays that MainActivity puts first on the map and that stay there
    public static final int STATIC_OVERLAY_PATH = 0;
    public static final int STATIC_OVERLAY_CURRENTATLAS = 1;
    public static final int STATIC_OVERLAY_NOGOZONES = 2;
    public static final int STATIC_OVERLAY_SLOWZONES = 3;
    public static final int STATIC_OVERLAY_MAPCENTERVALUES = 4;
    public static final int STATIC_OVERLAY_MAPCENTERTARGET = 5;
    /**
     * Equals the highest static overlay index, so there are six static overlays (indexes 0 to 5)
     * and dynamic overlays start at this value plus one.
     */
    public static final int STATIC_OVERLAYS_LAST_INDEX = 5;

    public static final String[] INAPP_SKUS = {};
    public static final String[] SUB_SKUS = {"premium_3m"};

    /**
     * Set twice: to the base context in attachBaseContext, then to the application context in
     * onCreate.
     */
    private static Context appContext;
    private static File appBasePath;
    /**
     * Created on first acquire and kept for the life of the process; it is released but never
     * cleared.
     */
    private static PowerManager.WakeLock screenDimWakeLock;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Stored this early so getAppContext is already non-null between attachBaseContext and
        // onCreate.
        appContext = base;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        appBasePath = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, and the fallback
        // keeps every path derived from appBasePath non-null.
        if (appBasePath == null) appBasePath = getFilesDir();
        // mkdirs creates missing parents and just returns false when the directory already exists,
        // so this is harmless on every start.
        getSailGribPrivatePath().mkdirs();
        new File(getSailGribPrivatePath(), "anemomind").mkdirs();
        new File(appBasePath, "Download").mkdirs(); // the user guides and Iridium GO images are saved there
        // Joda-Time's provider is process-wide, so it is set here before any screen builds
        // zone-aware times.
        DateTimeZone.setProvider(new FastDateTimeZoneProvider());
        ConfigureLog4J.configure();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static File getAppBasePath() {
        return appBasePath;
    }

    public static File getSailGribPrivatePath() {
        return new File(appBasePath, "sailgrib");
    }

    public static File getExternalStoragePath() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getDownloadPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static String getRacePath() {
        return "/sailgrib/race";
    }

    public static String getWeatherChartPath() {
        return "sailgrib/weatherchart";
    }

    public static String getBeaconPath() {
        return "sailgrib/marks";
    }

    public static Integer getVersion() {
        return VERSION;
    }

    public static int getProdDev() {
        return PROD_DEV;
    }

    public static String getSalt() {
        return SALT;
    }

    public static String getMPackageName() {
        return appContext.getPackageName();
    }

    public static String[] getInappSkus() {
        return INAPP_SKUS;
    }

    public static String[] getSubSkus() {
        return SUB_SKUS;
    }

    // The GRIB and file server; the JVM setting sailgrib.server points it elsewhere (a local server).
    public static String getSailgribGribServerIp() {
        // The property is read on each call, so setting it at runtime redirects the next request
        // without a restart.
        return System.getProperty("sailgrib.server", "http://gribserver.example");
    }

    public static int getStaticOverlayPath() {
        return STATIC_OVERLAY_PATH;
    }

    public static int getStaticOverlayCurrentatlas() {
        return STATIC_OVERLAY_CURRENTATLAS;
    }

    public static int getStaticOverlayNogozones() {
        return STATIC_OVERLAY_NOGOZONES;
    }

    public static int getStaticOverlaySlowzones() {
        return STATIC_OVERLAY_SLOWZONES;
    }

    public static int getStaticOverlayMapcentervalues() {
        return STATIC_OVERLAY_MAPCENTERVALUES;
    }

    public static int getStaticOverlayMapcentertarget() {
        return STATIC_OVERLAY_MAPCENTERTARGET;
    }

    public static int getStaticOverlaysLastIndex() {
        return STATIC_OVERLAYS_LAST_INDEX;
    }

    public static void acquireScreenDimWakeLock() {
        if (screenDimWakeLock == null) {
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while held; it is built from
            // appContext, which must already be set.
            screenDimWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "valtarel:screen_dim");
        }
        // Wake locks are reference-counted by default, so a second acquire would need a second
        // release; the isHeld check keeps it at one acquire, which one release undoes.
        if (!screenDimWakeLock.isHeld()) screenDimWakeLock.acquire();
    }

    public static void releaseScreenDimWakeLock() {
        // Does nothing when the lock was never created or is not held, so release calls need not
        // be paired with acquires.
        if (screenDimWakeLock != null && screenDimWakeLock.isHeld()) screenDimWakeLock.release();
    }
}
