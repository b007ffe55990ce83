/*
 * Reads map tiles and mbtiles-style metadata from an SQLCipher-encrypted SQLite file for osmdroid.
 * The main constructor forms the password from the user key followed by keySuffix, and sets cipher
 * parameters in a postKey hook. It then opens the file read-only or read-write and records whether
 * the open succeeded. getInputStream maps an osmdroid tile to a row of the tiles table, flipping
 * the y axis. Each metadata getter looks up one name in the metadata table and falls back to 0 or
 * an empty string when the row is missing or the query fails.
 */
package com.valtarel.chart;

import android.database.Cursor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class GeogarageTilesFileArchive implements IArchiveFile {

	public static final String LOG_TAG = GeogarageTilesFileArchive.class.getSimpleName();
	public static final String TABLE_METADATA = "metadata";
	public static final String COL_METADATA_NAME = "name";
	public static final String COL_METADATA_VALUE = "value";

	public static final String TABLE_TILES = "tiles";
	public static final String COL_TILES_ZOOM_LEVEL = "zoom_level";
	public static final String COL_TILES_TILE_DATA = "tile_data";
	public static final String COL_TILES_TILE_ROW = "tile_row";
	public static final String COL_TILES_TILE_COLUMN = "tile_column";

	/**
	 * Stays null when opening fails; getInputStream and the metadata getters then catch the
	 * resulting exception and return their defaults.
	 */
	public SQLiteDatabase database;
	public SQLiteDatabaseHook databaseHook;
	/**
	 * True only after openDatabase returned without throwing in the main constructor.
	 */
	public boolean validDatabase;
	public String password;
	public String keySuffix = "YOUR_KEY_SUFFIX";	

	/**
	 * Leaves every field unset, including password and databaseHook.
	 */
	public GeogarageTilesFileArchive() {
	}

	public GeogarageTilesFileArchive(File aFile, final String userKey, boolean debug) {
		validDatabase = false;
			password = userKey + keySuffix;

			// The native SQLCipher library has to be loaded before any database call.
			System.loadLibrary("sqlcipher");
			databaseHook = new SQLiteDatabaseHook() {
	            @Override
	            public void preKey(SQLiteConnection connection) { }

	            @Override
	            public void postKey(SQLiteConnection connection) {
	                // postKey runs after the key is applied; the iteration count, page size, HMAC
	                // and KDF algorithms must match those the file was encrypted with, or
	                // decryption fails.
	                connection.execute("PRAGMA kdf_iter = 64000;", null, null);
                 connection.execute("PRAGMA cipher_page_size = 1024;",null,null);
                 connection.execute("PRAGMA cipher_hmac_algorithm = HMAC_SHA1;", null, null);
                 connection.execute("PRAGMA cipher_kdf_algorithm = PBKDF2_HMAC_SHA1;", null, null);	            	
	            }
			};

	    try {
				if (debug) {
					// 16: read-write, no localized collators
					database = SQLiteDatabase.openDatabase(aFile.getAbsolutePath(), password, null, 16, databaseHook);
					validDatabase = true;
					Log.d(LOG_TAG, "Geogarage - Opened a sqlcipher database " + aFile.getName() + " as OPEN_READWRITE");
				} else {
					// 17: read-only, no localized collators
					database = SQLiteDatabase.openDatabase(aFile.getAbsolutePath(), password, null, 17, databaseHook);
					validDatabase = true;
					Log.d(LOG_TAG, "Geogarage - Opened a sqlcipher database " + aFile.getName() + " as OPEN_READONLY");
				}
			}
			catch (Exception e){
				Log.e(LOG_TAG, "Geogarage - Failed to open a sqlcipher database " + e.getMessage()) ;
			}
	}

    /**
     * Opens read-write with this instance's password and hook, and wraps the result using the
     * single-argument constructor, which leaves validDatabase false.
     */
    public GeogarageTilesFileArchive getDatabaseFileArchive(File aFile) {
        return new GeogarageTilesFileArchive(SQLiteDatabase.openDatabase(aFile.getAbsolutePath(), password, null, 16, databaseHook));
    }

		public GeogarageTilesFileArchive(SQLiteDatabase aDatabase) {
        database = aDatabase;
    }
    
    /**
     * Writes an InputStream into a byte array
     */

    public byte[] toByteArray(final InputStream data) throws IOException {
        // Copies the stream in 1024-byte chunks until read returns -1.
        final ByteArrayOutputStream lBuffer = new ByteArrayOutputStream();
        int lRead = 0;
        byte[] lBuf = new byte[1024];
        while ((lRead = data.read(lBuf, 0, lBuf.length)) != -1) {
            lBuffer.write(lBuf, 0, lRead);
        }
        lBuffer.flush();
        return lBuffer.toByteArray();
    }

    /**
     * Get the InputStream from the requested MapTile
     */
    @Override
    public InputStream getInputStream(final ITileSource pTileSource, final MapTile aTile) {
    	Cursor cursor;
        InputStream res = null;

        try {
            String[] col = { COL_TILES_TILE_DATA };
            // The bind arguments are column = x, row = 2^zoom - y - 1 and zoom; for example zoom 3
            // and y 2 give row 8 - 2 - 1 = 5, because stored rows count from the bottom while
            // osmdroid counts from the top.
            String[] where = {String.valueOf((long) aTile.getX()), String.valueOf((Math.pow(2.0, (double)(aTile.getZoomLevel()) ) - (double)aTile.getY() - 1.0)), String.valueOf((long) aTile.getZoomLevel()) };
            cursor = database.query(TABLE_TILES, col, COL_TILES_TILE_COLUMN + "=? and " + COL_TILES_TILE_ROW + "=? and " + COL_TILES_ZOOM_LEVEL + "=?", where, null, null, null);
            byte[] rst = null;
            // Only the first matching row is used; with no match the method returns null.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                rst = cursor.getBlob(0);
                res = new ByteArrayInputStream(rst);
            }
            cursor.close();
            // Returns a fresh in-memory stream over the blob, so the cursor is already closed when
            // osmdroid reads it.
            if (res != null)
                return new ByteArrayInputStream(toByteArray(res));
            else
                return null;
        } catch (Throwable t) {
            // Any failure, including a null database, returns null so that osmdroid treats the
            // tile as missing.
            Log.e("OsmDroid", "Geogarage - Error getting db stream: " + aTile, t);
            return null;
        }
    }


    @Override
    public void init(File pFile) {
        // Reopens read-write with the stored password and hook, replacing any current database
        // reference.
        database = (SQLiteDatabase) SQLiteDatabase.openDatabase(pFile.getAbsolutePath(), password, null, 16, databaseHook);
    }

    @Override
    public Set<String> getTileSources() {
        // The archive names no tile sources.
        return Collections.emptySet();
    }

    @Override
    public void close() {
        database.close();
    }

		/*
		 * Meta information for tiles. From mbtiles specification
		 * ! = required
		 * 
		 * name! 				A human-readable name for the tileset
		 * description! String
		 * format! 				png | jpg
		 * version				Version number of the tileset
		 * bounds!				The maximum extent of the rendered map area (minlon, minlat, maxlon, maxlat)
		 * minzoom				Minimum zoom level for which tiles are available
		 * maxzoom				Maximum zoom level for which tiles are available
		 * center				The longitude, latitude, and zoom level for the default view of the map
		 * type 				overlay | baselayer
		 * attribution 	Attribution string 
		 * 
		 */
		
    public String getName() {
    		// Looks up the row whose name is "name"; returns an empty string when the row is
    		// absent or the query fails.
    		String[] columns = {"value"};
        String[] whereArgs = {"name"};
        Cursor res = null;
        String name = "";
        try {
            res = database.query("metadata", columns, "name=?", whereArgs, null, null, null);
            if (res.getCount() == 0) {
                return name;
            }
            res.moveToFirst();
            name = res.getString(0);
            return name;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Geogarage - getName - error " + e.getMessage());
            return name;
        } finally {
            if (res != null)
                res.close();
        }
    }
    
    public int getMaxZoom() {
    		String[] columns = { "value" };
        String[] whereArgs = { "maxzoom" };
        Cursor res = null;
        int maxzoom = 0;
        try {
            res = database.query(TABLE_METADATA, columns, COL_METADATA_NAME + "=?", whereArgs, null, null, null);
            if (res.getCount() == 0) {
                return maxzoom;
            }
            res.moveToFirst();
            // A non-numeric value throws NumberFormatException, which is caught and yields 0.
            maxzoom = Integer.valueOf(res.getString(0));
            return maxzoom;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Geogarage -  " + e.getMessage());
            return maxzoom;
        } finally {
            if (res != null)
                res.close();
        }
    }

    public long getVersion() {
    		String[] columns = {"value"};
        String[] whereArgs = {"version"};
        Cursor res = null;
        long version = 0;
        try {
            res = database.query(TABLE_METADATA, columns, COL_METADATA_NAME + "=?", whereArgs, null, null, null);
            if (res.getCount() == 0) {
                return version;
            }
            res.moveToFirst();
            // Parsed as a long; a missing row, bad number or query error all give 0.
            version = Long.valueOf(res.getString(0));
            return version;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Geogarage -  " + e.getMessage());
            return version;
        } finally {
            if (res != null)
                res.close();
        }
    }

    /**
     * Returns the raw bounds text unparsed, or an empty string.
     */
    public String getBounds() {
    		String[] columns = {"value"};
        String[] whereArgs = {"bounds"};
        Cursor res = null;
        String bounds = "";
        try {
            res = database.query("metadata", columns, "name=?", whereArgs, null, null, null);
            if (res.getCount() == 0) {
                return bounds;
            }
            res.moveToFirst();
            bounds = res.getString(0);
            return bounds;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Geogarage -  " + e.getMessage());
            return bounds;
        } finally {
            if (res != null)
                res.close();
        }
    }

    /**
     * Returns the raw center text unparsed, or an empty string.
     */
    public String getCenter() {
    		String[] columns = {"value"};
        String[] whereArgs = {"center"};
        Cursor res = null;
        String center = "";
        try {
            res = database.query("metadata", columns, "name=?", whereArgs, null, null, null);
            if (res.getCount() == 0) {
                return center;
            }
            res.moveToFirst();
            center = res.getString(0);
            return center;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Geogarage -  " + e.getMessage());
            return center;
        } finally {
            if (res != null)
                res.close();
        }
    }
    
    /**
     * For debugging purpose.
     */
    @Override
    public String toString() {
        // A fixed string that includes no database details.
        return "DatabaseFileArchive [mDatabase= ]";
    }

		/**
		 * Reflects only the main constructor's open attempt; the other constructors and init never
		 * set it.
		 */
		public boolean isValidDatabase() {
			return validDatabase;
		}
}
