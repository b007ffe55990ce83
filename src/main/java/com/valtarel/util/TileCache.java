/*
 * Builds plain-text diagnostics about the osmdroid SQLite tile cache: tile counts overall, per
 * provider and already expired, the average expiry time, the cache file size and the external
 * storage state. Each query method builds the path to cache.db from the tile cache directory in
 * Configuration, opens its own connection, runs one aggregate query and closes the connection in a
 * finally block. The count and expiry queries log any failure and return 0. getSQLCacheInfo,
 * getSourcesInfo and getStorageInfo combine these results into multi-line strings, so building one
 * string opens the database several times.
 */
package com.valtarel.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.SqlTileWriter;

public class TileCache {

    // ===========================================================
    // Constants
    // ===========================================================
    public static final String TAG = "TileCache";


    /**
     * Returns the mean of the expires column over all tiles; SQLite avg yields a real value, which
     * getLong truncates to whole milliseconds.
     */
    public static long getAverageTileExpiry() {
        Long r = Long.valueOf(0L);
        // creating the writer makes sure the cache database exists
        SqlTileWriter tileWriter = new SqlTileWriter();
        String path = Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath() + File.separator + "cache.db";
        // The same path construction is repeated in every query method, so a change to the cache
        // file name must be made in each of them.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(path), null);
        if (db == null) {
            return r;
        }
        Cursor c = null;
        try {
            c = db.rawQuery(new StringBuilder("select avg(expires) as avgExpiry from tiles").toString(), null);
            if (c.moveToFirst()) {
                r = c.getLong(0);
            }
            c.close();
            return r;
        } catch (Throwable th) {
            Log.e(TAG, "Unable to query for avg expiry", th);
            return r;
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }

    }

    /**
     * Formats the average expiry as a date and time on a 12-hour clock with an AM/PM marker, and
     * returns "N/A" when no tiles are stored; the count check comes first so the average is only
     * queried when at least one row exists.
     */
    public static String getAverageTileExpiryInfo() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");
        if (TileCache.getRowCount() > 0) {
            return formatter.format(Long.valueOf(TileCache.getAverageTileExpiry())).toString();
        }
        return "N/A";
    }

    public static String getOSMdroidInfo() {
        return "Osmdroid info\n"
               + "Version: 5.6.5 release";
    }

    /**
     * Counts every row in the tiles table and returns 0 when the database cannot be opened or the
     * query throws.
     */
    public static long getRowCount() {
        Long r = Long.valueOf(0L);
        SqlTileWriter tileWriter = new SqlTileWriter();
        String path = Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath() + File.separator + "cache.db";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(path), null);
        if (db == null) {
            return r.longValue();
        }
        try {
            Cursor c = db.rawQuery("select count(*) from tiles", null);
            if (c.moveToFirst()) {
                r = Long.valueOf(c.getLong(0));
            }
            c.close();
            return r.longValue();
        } catch (Throwable th) {

            Log.e(TAG, "Unable to query for tiles", th);
            return r.longValue();
        } finally {
            db.close();
        }
    }

    /**
     * Counts tiles whose expires value is earlier than the current epoch time in milliseconds; the
     * time is read once, when the query string is built.
     */
    public static long getRowCountExpired() {
        Long r = Long.valueOf(0L);
        SqlTileWriter tileWriter = new SqlTileWriter();
        String path = Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath() + File.separator + "cache.db";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(path), null);
        try {
            Cursor c = db.rawQuery("select count(*) from tiles where expires < '" + System.currentTimeMillis() + "'", null);
            if (c.moveToFirst()) {
                r = Long.valueOf(c.getLong(0));
            }
            c.close();
            return r.longValue();
        } catch (Throwable th) {

            Log.e(TAG, "Unable to query for expired tiles", th);
            return r.longValue();
        } finally {
            db.close();
        }
    }

    /**
     * Each line calls a separate query method, so the count, the average and the expired count are
     * read over separate connections rather than from one snapshot.
     */
    public static String getSQLCacheInfo() {
        return "SQL CacheInfo"
                + "\nOsmdroid tile cache path: " + Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath()
                + "\nTile count: " + TileCache.getRowCount()
                + "\nAvg tile expiry: " + TileCache.getAverageTileExpiryInfo()
                + "\nTile count expired: " + TileCache.getRowCountExpired();
    }

    /**
     * Lists each distinct provider in the tiles table with its tile count, one per line. This
     * method has no catch block, so a query error propagates to the caller after the cursor and
     * connection are closed.
     */
    public static String getSourcesInfo() {
        SqlTileWriter tileWriter = new SqlTileWriter();
        String path = Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath() + File.separator + "cache.db";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(path), null);
        if (db == null) {
            return "N/A";
        }
        String s = "Tile sources\n";
        Cursor c = null;
        try {
            c = db.rawQuery("select distinct (" + "provider" + ") from tiles", null);
            while (c.moveToNext()) {
                String p = c.getString(c.getColumnIndex("provider"));
                // getRowCount(p) opens a second connection to the same file while this cursor is
                // still open.
                s = s + p + ": " + TileCache.getRowCount(p) + "\n";
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        return s;
    }

    /**
     * The "Mounted" check only reports the external storage state; the size shown comes from the
     * cache file itself.
     */
    public static String getStorageInfo() {
        return "Storage info\nMedia state: "
                + (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? "Mounted" : "Not Available")
                + "\nCache size" +
                ": " + TileCache.getStorageSizeInfo() ;
    }

    /**
     * Reloads Configuration from the default shared preferences before reading the cache
     * directory, and returns -1 when cache.db does not exist.
     */
    public static long getStorageSize() {
        Context ctx = SailGribApp.getAppContext();
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        File file = new File(Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath() + File.separator + "cache.db");
        return file.exists() ? file.length() : -1;
    }

    public static String getStorageSizeInfo() {
        return readableFileSize(TileCache.getStorageSize());
    }

    /**
     * Scales a byte count by powers of 1024, and returns "0" for zero or negative input, so a
     * missing cache file (-1) shows as "0". For example, 1536 gives log10(1536)/log10(1024) ≈
     * 1.06, so digitGroups is 1 and the result is "1.5 kB".
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * With a null provider this counts all tiles, like getRowCount(); otherwise the provider is
     * bound as a query argument.
     */
    public static long getRowCount(String provider) {
        Long r = Long.valueOf(0L);
        SqlTileWriter tileWriter = new SqlTileWriter();
        String path = Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath() + File.separator + "cache.db";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(path), null);
        if (db == null) {
            return r.longValue();
        }
        try {

            Cursor c = null;
            if (provider == null) {
                c = db.rawQuery(new StringBuilder("select count(*) from tiles").toString(), null);
            } else {
                c = db.rawQuery(new StringBuilder("select count(*) from tiles where ").append("provider").append("=?").toString(), new String[] { provider });
            }

            if (c.moveToFirst()) {
                r = Long.valueOf(c.getLong(0));
            }
            c.close();
            return r.longValue();
        } catch (Throwable th) {
            Log.e(TAG, "Unable to query for row count " + provider, th);
            return r.longValue();
        } finally {
            db.close();
        }
    }
}
