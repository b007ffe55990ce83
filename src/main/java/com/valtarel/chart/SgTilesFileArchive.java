package com.valtarel.chart;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * An offline chart file (.sgtiles): an SQLite database laid out as MBTiles, tile rows counted from
 * the south (TMS).
 */
public class SgTilesFileArchive implements IArchiveFile {

	public static final String LOG_TAG = SgTilesFileArchive.class.getSimpleName();

	public SQLiteDatabase database;

	public SgTilesFileArchive(File aFile, boolean debug) {
		init(aFile, debug);
	}

	private void init(File aFile, boolean debug) {
		database = SQLiteDatabase.openDatabase(aFile.getAbsolutePath(), null,
				(debug ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY)
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	@Override
	public void init(File pFile) {
		init(pFile, false);
	}

	@Override
	public InputStream getInputStream(ITileSource pTileSource, MapTile aTile) {
		Cursor cursor = null;
		try {
			String[] col = { "tile_data" };
			String[] where = { String.valueOf(aTile.getX()),
					String.valueOf((1L << aTile.getZoomLevel()) - aTile.getY() - 1),
					String.valueOf(aTile.getZoomLevel()) };
			cursor = database.query("tiles", col, "tile_column=? and tile_row=? and zoom_level=?",
					where, null, null, null);
			if (cursor.moveToFirst()) {
				return new ByteArrayInputStream(cursor.getBlob(0));
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error getting tile " + aTile + ": " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}

	@Override
	public Set<String> getTileSources() {
		return Collections.emptySet();
	}

	@Override
	public void close() {
		database.close();
	}
}
