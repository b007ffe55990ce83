/*
 * Scans the GeoGarage chart directory for .ggtiles archives and turns each one with complete
 * metadata into a GeoGarageMBTilesAtlas. Callers can then filter the result by layer id. All the
 * scanning happens in the no-argument constructor, so each new instance reads the directory again.
 * The list found is also saved as JSON in shared preferences through GeoGarageMBTilesAtlases. The
 * other constructor wraps an existing container without touching the disk or preferences.
 */
package com.valtarel.geogarage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.valtarel.chart.GeogarageTilesFileArchive;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The Class GeoGarageMBTilesCache.
 * 
 */
public class GeoGarageMBTilesCache {

	public static final String TAG = GeoGarageMBTilesCache.class.getSimpleName();

	/** The atlases. */
	public ArrayList<GeoGarageMBTilesAtlas> atlases;

	/** The chart directory */
	public String chartDirectory;

	/** The context. */
	public final Context context = SailGribApp.getAppContext();

	public SharedPreferences preferences;
	public GeoGarageMBTilesAtlases atlasesContainer;

	/**
	 * Instantiates a new GeoGarageMBTilesCache.
	 */
	public GeoGarageMBTilesCache() {

		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.atlases = new ArrayList<GeoGarageMBTilesAtlas>();

		String geogarage_path = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/geogarage";
		// The directory comes from the geogarage_chart_directory preference and falls back to
		// sailgrib/geogarage under the app base path; the username preference is passed to every
		// archive opened below.
		this.chartDirectory = preferences.getString("geogarage_chart_directory", geogarage_path);
		String username = preferences.getString("geogarage_username", "");

		// Create the chart directory if necessary
		File oesencDir = new File(this.chartDirectory);
		if (!oesencDir.exists()) {
			// mkdir creates only the last directory level, so a missing parent leaves the
			// directory absent; listFiles then returns null, which the check below treats as no
			// charts.
			oesencDir.mkdir();
		}

		// Let's find the charts
		FilenameFilter tilesFilter = new GgTilesFilter();
		File[] tilesFiles = oesencDir.listFiles(tilesFilter);

		if (tilesFiles != null && tilesFiles.length > 0) {
			for (int i = 0; i < tilesFiles.length; i++) {
				GeogarageTilesFileArchive tilesArchive = null;
				try {
					tilesArchive = new GeogarageTilesFileArchive(tilesFiles[i],
							username, false);
					if (tilesArchive.isValidDatabase()) {
						String layer = tilesArchive.getName();
						// nbOfData counts the five required items (name, max zoom, bounds, center
						// and version), and the atlas is kept only when all five are present.
						int nbOfData = 0;
						File file = null;
						if (layer.length() > 0) {
							nbOfData++;
						}

						int max_zoom = tilesArchive.getMaxZoom();
						if (max_zoom > 0) {
							nbOfData++;
						}

						String bbox_string = tilesArchive.getBounds();
						String[] bbox_array = null;
						double westLon = 0.0;
						double southLat = 0.0;
						double eastLon = 0.0;
						double northLat = 0.0;
						// Bounds are read as west,south,east,north; for example
						// "-5.0,43.0,10.0,51.5" gives westLon -5.0 and northLat 51.5. A part that
						// Double.parseDouble rejects throws, and the catch below skips the
						// archive.
						if (bbox_string.length() > 3) {
							bbox_array = bbox_string.split(","); // west, south,
																	// east,
																	// north
							if (bbox_array.length == 4) {
								nbOfData++;
								westLon = Double.parseDouble(bbox_array[0]);
								southLat = Double.parseDouble(bbox_array[1]);
								eastLon = Double.parseDouble(bbox_array[2]);
								northLat = Double.parseDouble(bbox_array[3]);
							}
						}

						double centerLat = 0.0;
						double centerLon = 0.0;
						String center_string = tilesArchive.getCenter();
						String[] center_array = null;
						if (center_string.length() > 3) {
							// The center is read as lon,lat, so the first part goes to centerLon.
							center_array = center_string.split(",");
							if (center_array.length == 2) {
								nbOfData++;
								centerLon = Double.parseDouble(center_array[0]);
								centerLat = Double.parseDouble(center_array[1]);
							}
						}

						long version = tilesArchive.getVersion();
						if (version > 0) {
							nbOfData++;
						}

						if (nbOfData == 5) {
							file = tilesFiles[i];
							GeoGarageMBTilesAtlas geogarageMBTilesAtlas = new GeoGarageMBTilesAtlas(file, layer,
									max_zoom, westLon, southLat, eastLon, northLat, centerLon, centerLat, version);
							Gson ggNewMBTilesAtlasGson = new Gson();
							String ggNewMBTilesAtlasJson = ggNewMBTilesAtlasGson.toJson(geogarageMBTilesAtlas);
							this.atlases.add(geogarageMBTilesAtlas);
							
							DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd-MMM-yyyy");
							// The version is multiplied by 1000 to build the DateTime, which
							// treats it as seconds since the epoch for this log line.
							Log.d(TAG,
									"Geogarage - Added file " + tilesFiles[i].getName() + " for layer " + layer
											+ " with max_zoom of " + max_zoom + " ,bounds " + bbox_string
											+ " version: " + dtfOut.print(new DateTime(version * 1000)));
						}

					}
				} catch (Exception e) {
					// A failure while opening or reading one archive is logged, and only that file
					// is left out.
					Log.e(TAG, " " + e.getMessage());
				} finally {
					// The archive is closed whether it was valid, invalid or threw.
					if (tilesArchive != null) {
						try {
							tilesArchive.close();
						} catch (Exception e) {
							Log.e(TAG, " " + e.getMessage());
						}
					}
				}
			}

			// Reached only when at least one .ggtiles file was listed; with none, the JSON saved
			// earlier stays in preferences. apply() writes asynchronously.
			atlasesContainer = new GeoGarageMBTilesAtlases(this.atlases);
			Gson gson = new Gson();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("geoGarageMBTilesAtlases", gson.toJson(atlasesContainer));
			editor.apply();

		}
	}

	/**
	 * Gets the local charts list.
	 * 
	 * @return the local charts list
	 */
	public ArrayList<GeoGarageMBTilesAtlas> getGeoGarageMBTilesAtlasArrayList() {
		return atlases;
	}

	/**
	 * 
	 * @param layer
	 */
	public ArrayList<GeoGarageMBTilesAtlas> getGeoGarageMBTilesAtlasForLayerId(String layer) {
		// Returns a new list with layer ids compared ignoring case; the list is empty when nothing
		// matches or when atlases is null or empty.
		ArrayList<GeoGarageMBTilesAtlas> listOfCorrespondingAtlases = new ArrayList<GeoGarageMBTilesAtlas>();
		if (atlases != null && atlases.size() > 0) {
			for (GeoGarageMBTilesAtlas atlas : atlases) {
				if (atlas.getLayer_id().equalsIgnoreCase(layer)) {
					listOfCorrespondingAtlases.add(atlas);
					Log.d(TAG, "Geogarage - Selected file " + atlas.getFilePath() + " for layer " + layer);
				}
			}
		}
		return listOfCorrespondingAtlases;
	}

	/**
	 * 
	 * @param layer
	 */
	public ArrayList<String> getGeoGarageMBTilesAtlasPathForLayerId(String layer) {
		ArrayList<String> listOfCorrespondingAtlases = new ArrayList<String>();
		if (atlases != null && atlases.size() > 0) {
			for (GeoGarageMBTilesAtlas atlas : atlases) {
				// Unlike the method above, this one skips atlases whose layer id is null before
				// comparing.
				if (atlas.getLayer_id() != null && atlas.getLayer_id().equalsIgnoreCase(layer)) {
					try {
						listOfCorrespondingAtlases.add(atlas.getFilePath());
						Log.d(TAG, "Geogarage - Selected file " + atlas.getFilePath() + " for layer " + layer);
					} catch (NullPointerException e) {
						Log.e(TAG, "file is null");
					}
				}

			}
		}
		return listOfCorrespondingAtlases;
	}

	/**
	 * Sets the charts list.
	 * 
	 * @param chartList
	 *            the chartList to set
	 */
	public void setGeoGarageMBTilesAtlasArrayList(ArrayList<GeoGarageMBTilesAtlas> chartList) {
		// Stores the given list reference, so later lookups read the caller's list.
		this.atlases = chartList;
	}

	/**
	 * Accepts only *.ggtiles files.
	 */
	public class GgTilesFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			// The match is case-sensitive, so a name ending in .GGTILES is rejected.
			return (name.endsWith(".ggtiles"));
		}
	}

	/**
	 * @param geoGarageMBTilesAtlases
	 */
	public GeoGarageMBTilesCache(GeoGarageMBTilesAtlases geoGarageMBTilesAtlases) {
		super();
		// Takes the container's list as it is; chartDirectory and preferences stay null, and no
		// scan or save happens.
		this.atlases = geoGarageMBTilesAtlases.getGeoGarageMBTilesAtlases();
	}

}
