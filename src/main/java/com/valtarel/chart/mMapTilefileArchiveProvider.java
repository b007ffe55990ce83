package com.valtarel.chart;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Reads the tiles of the offline charts from the given archives only (MBTiles, sgtiles, ggtiles),
 * wherever the files are stored: unlike osmdroid's provider it does not wait for an SD card.
 * Archives that could not be opened (null) are left out.
 */
public class mMapTilefileArchiveProvider extends MapTileFileArchiveProvider {
	public static final String TAG = mMapTilefileArchiveProvider.class.getSimpleName();

	public final IArchiveFile[] archives;
	public final ITileSource tileSource;

	public mMapTilefileArchiveProvider(IRegisterReceiver registerReceiver, ITileSource tileSource,
			IArchiveFile[] archives) {
		super(registerReceiver, tileSource, withoutNulls(archives));
		this.archives = withoutNulls(archives);
		this.tileSource = tileSource;
	}

	static IArchiveFile[] withoutNulls(IArchiveFile[] archives) {
		ArrayList<IArchiveFile> opened = new ArrayList<IArchiveFile>();
		for (IArchiveFile archive : archives) {
			if (archive != null) opened.add(archive);
		}
		return opened.toArray(new IArchiveFile[0]);
	}

	@Override
	protected Runnable getTileLoader() {
		return new ArchiveTileLoader();
	}

	protected class ArchiveTileLoader extends TileLoader {
		@Override
		public Drawable loadTile(MapTileRequestState state) {
			MapTile tile = state.getMapTile();
			for (IArchiveFile archive : archives) {
				InputStream in = archive.getInputStream(tileSource, tile);
				if (in != null) {
					try {
						return tileSource.getDrawable(in);
					} catch (Exception e) {
						Log.e(TAG, "Cannot read tile " + tile + ": " + e.getMessage());
					}
				}
			}
			return null;
		}
	}
}
