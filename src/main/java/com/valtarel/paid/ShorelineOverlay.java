/*
 * Draws coastline outlines from an ESRI shapefile onto an osmdroid map. setShapefile, run by the
 * constructor and public for later calls, reads preferences, opens the chosen file and starts a
 * ShapeLoader. The loader turns each polygon part into a Polyline2 in the shared polylines list on
 * a background thread. draw walks that list each frame, letting every Polyline2 append its outline
 * to the shared path, which is stroked and rewound per polyline. Points are projected once, on
 * their first draw, and screen positions reuse two scratch points shared by all polylines.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.nocrala.tools.gis.data.esri.shapefile.ShapeFileReader;
import org.nocrala.tools.gis.data.esri.shapefile.ValidationPreferences;
import org.nocrala.tools.gis.data.esri.shapefile.exception.InvalidShapeFileException;
import org.nocrala.tools.gis.data.esri.shapefile.shape.AbstractShape;
import org.nocrala.tools.gis.data.esri.shapefile.shape.PointData;
import org.nocrala.tools.gis.data.esri.shapefile.shape.shapes.PolygonShape;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class ShorelineOverlay extends org.osmdroid.views.overlay.Overlay {
	public static final String TAG = ShorelineOverlay.class.getSimpleName();
	public boolean debug = false;
	public Paint paint;
	public AbstractShape shape;
	public File shapeFile;
	public PolygonShape polygon;
	public int partIndex;
	public PointData[] points;
	public int pointIndex;
	/**
	 * Replaced by a new list on every ShapeLoader run and filled from its thread while draw may be
	 * iterating it.
	 */
	public ArrayList polylines;
	public Polyline2 currentPolyline;
	public GeoPoint currentGeoPoint;
	public Context context;
	public SharedPreferences prefs;
	public ShapeFileReader reader;
	/**
	 * Stream behind reader; handed to ShapeLoader, which closes it when loading ends.
	 */
	private FileInputStream shapeStream;
	public boolean drawShoreline;
	public boolean satelliteView;
	public int numPoints = 0;
	public Logger logger = Logger.getLogger(ShorelineOverlay.class);
	public int shapeCount = 0;
	public DecimalFormat coordinateFormat;
	public final Path path;
	public String loadedFilename;
	public Point screenSize;
	public int screenWidth;
	/**
	 * Half the world width in pixels at the current zoom, set by draw and read by drawPath to spot
	 * horizontal wraps.
	 */
	public int mapHalfSize;
	
	/**
	 * A holds the last point drawn and B the current one, reused across every polyline and frame.
	 */
	public final android.graphics.Point scratchPointA;
	public final android.graphics.Point scratchPointB;
	
	public int centerY;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Manhattan distance in pixels at or above which drawPath lifts the pen instead of drawing a
	 * segment.
	 */
	public int maxStep;
	public WindowManager windowManager;
	public Display display;

	public ShorelineOverlay(Context context) {
		super(context);
		this.path = new Path();
		this.scratchPointA = new android.graphics.Point();
		this.scratchPointB = new android.graphics.Point();

		this.context = context;
		windowManager = (WindowManager) SailGribApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay(); 
		// Also creates paint, prefs and polylines, which draw needs.
		setShapefile();
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || polylines==null || !drawShoreline) {
			return;
		}

		// Colour is re-read from preferences each frame, so switching satellite view needs no
		// reload.
		if (prefs.getBoolean("satellite_view", false)) {
			paint.setColor(Color.rgb(255, 255, 255));
		}
		else {
			paint.setColor(Color.rgb(32, 32, 32));
		}
		int zoom = mapView.getZoomLevel();
		if (zoom < 6) {
			return;
		}
		
		final Projection pj = mapView.getProjection();
		viewWidth = mapView.getWidth();
		viewHeight = mapView.getHeight();

		// clear path
		path.rewind();

		mapHalfSize = TileSystem.MapSize(pj.getZoomLevel())/2;
		// Screen y of the Mercator row at full map height; drawPath treats points on opposite
		// sides of it as a vertical wrap.
		centerY = pj.toPixelsFromMercator(0, mapHalfSize*2, null).y;
		// get the screen size
		screenSize = new Point();
		display.getSize(screenSize);
		screenWidth = screenSize.x;
		try {

			Iterator itr = polylines.iterator();
			while (itr.hasNext()) {
				((Polyline2)itr.next()).drawPath(pj);
				// Each polyline is stroked and the path rewound before the next, so drawPath
				// always starts from an empty path.
				canvas.drawPath(path, paint);
				// clear path
				path.rewind();
			}
		}
		catch (ConcurrentModificationException e ) {
			Log.e(TAG,"ConcurrentModificationException" + e);
		} catch (Exception e) {
			Log.e(TAG, "Exception" + e);
		}
		
	}
	
	/**
	 * Returns true only when a new reader was opened; false means a bad name, the same file
	 * already loaded, or an open failure.
	 */
	public boolean setShapefile() {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		drawShoreline = prefs.getBoolean("draw_shoreline", false);
		satelliteView = prefs.getBoolean("satellite_view", false);
		coordinateFormat = new DecimalFormat("########.00");
		reader = null;
		shapeStream = null;
		shape =null;
		polygon = null;
		String in_shapefile = prefs.getString("shoreline_filename", "sailgrib/shapefile/GSHHS_l_L1_clipped.shp");

		if (!drawShoreline) {
			//use an empty small shapefile
			in_shapefile = "sailgrib/shapefile/empty_clipped.shp";
		}
		if (debug) {
			Log.v("shoreline","drawShoreline: " + drawShoreline);
			Log.v("shoreline","in_shapefile: " + in_shapefile);
		}
		//test if the filename is correct
		if (in_shapefile.length() < 12) {
			return false; 
		}
		if (!in_shapefile.substring(in_shapefile.length() - 12).equalsIgnoreCase("_clipped.shp")) {
			return false;
		}
		// Example: "sailgrib/shapefile/GSHHS_l_L1_clipped.shp" splits at its first dot to
		// ".../GSHHS_l_L1_clipped", dropping the eight characters of "_clipped" gives
		// ".../GSHHS_l_L1", and ".../GSHHS_l_L1.shp" is the file opened.
		String fname = in_shapefile.split("\\.")[0];
		String short_fname = fname.substring(0, fname.length() - 8);
		String clipped_fname = short_fname + ".shp";
		//if short file is already loaded, just return
		if (clipped_fname.equals(loadedFilename)) {
			return false;
		}
		try {
			shapeFile = new File(SailGribApp.getAppBasePath(), clipped_fname);
			FileInputStream is = new FileInputStream(shapeFile);
			shapeStream = is;

			ValidationPreferences prefs = new ValidationPreferences();
			// Shapes with up to 30000 points pass the reader's validation.
			prefs.setMaxNumberOfPointsPerShape(30000);

			this.reader = new ShapeFileReader(is, prefs);
		} catch (IOException ioex) {
			Log.e(TAG, "IOException: " + ioex.getMessage(), ioex);
			logger.error("ShorelineOverlay ShorelineOverlay IOException: " + ioex.getMessage());
		} catch (InvalidShapeFileException e) {
			Log.e(TAG, "InvalidShapeFileException: " + e.getMessage(), e);
			logger.error("ShorelineOverlay ShorelineOverlay InvalidShapeFileException: " + e.getMessage());
		}
		// draw sees this empty list until the loader publishes its own.
		currentPolyline = new Polyline2();
		polylines = new ArrayList();
		
		paint = new Paint();
		paint.getStyle();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		if (satelliteView) {
			paint.setColor(Color.rgb(255, 255, 255));
		}
		else {
			paint.setColor(Color.rgb(32, 32, 32));
		}
		// Loading runs off the UI thread; this method returns before any shape is read, and with a
		// null reader the loader only clears polylines.
		new ShapeLoader().execute();
		loadedFilename = (reader != null) ? clipped_fname : null;
		return reader != null;
	}

	/**
	 * Close errors are only logged, since nothing more is done with the stream.
	 */
	private static void closeStream(FileInputStream stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * One polygon part: points holds Points with x = latitude E6 and y = longitude E6, which
	 * drawPath overwrites in place with projected pixels.
	 */
	public class Polyline2 {
		public int[][] latLonE6;
		public ArrayList points;
		public boolean projected;


		public Polyline2() {
			this.latLonE6 = new int[0][2];
			this.points = new ArrayList();
			this.projected = false;
		}

		public void drawPath (Projection pj) {
			final int len = points.size();
			//iterate through the Points
			if ( len < 2)  {
				return;
			}
			// The projected flag keeps later frames from projecting again; each frame only
			// converts projected to screen pixels.
			if ( !projected ) {
				for (int i = 0; i < len; i++) {
					android.graphics.Point p = (android.graphics.Point) points.get(i);
					pj.toProjectedPixels(p.x, p.y, p);
				}
				projected = true;
			}
			
			final android.graphics.Point screenSame = pj.toPixelsFromProjected((android.graphics.Point) points.get(0), scratchPointA);
			path.moveTo(screenSame.x, screenSame.y);
			// An unmeasured view has height 0, so a 500-pixel fallback is used.
			if (viewHeight == 0) {
				maxStep = 500;
			}
			else {
				maxStep = Math.min(viewHeight, viewWidth);
			}
			
			// Starting at 0 is harmless: the first point equals screenSame, so the one-pixel test
			// skips it.
			for (int i = 0; i < len; i++) {
				final android.graphics.Point screen = pj.toPixelsFromProjected((android.graphics.Point) points.get(i), scratchPointB);

				if (Math.abs(screen.x - screenSame.x) + Math.abs(screen.y - screenSame.y) > 1) {
					
					// A horizontal jump over half the map width, or a change of side of centerY,
					// is treated as a wrap.
					if (Math.abs(screen.x - screenSame.x) > mapHalfSize || (screen.y >= centerY) != (screenSame.y >= centerY)) {

						// definitely crossing the +/- 180 deg. line,
						// perhaps also the 90 deg. line.
						int sx = screenSame.x;
						int sy = screenSame.y;
						int ex = screen.x;
						int ey = screen.y;

						// Example with mapHalfSize 8192: sx = 100, ex = 16000 jumps 15900, so ex
						// becomes -384 and sx 16484; the line runs off the left edge and a new
						// subpath starts beyond the right.
						if(Math.abs(ex - sx) > mapHalfSize) { 
							if (ex < sx){
								// we are moving from left to right 
								ex += 2 * mapHalfSize;
								sx -= 2 * mapHalfSize;
							}
							else {
								//we are moving from right to left 		
								ex -= 2 * mapHalfSize;
								sx += 2 * mapHalfSize;
							}
						}			

						if((screen.y >= centerY) != (screenSame.y >= centerY)) {

							if(screen.y >= centerY) {
								//	we are moving from top to bottom
								ey -= 2 * mapHalfSize;
								sy = sy + (2 * mapHalfSize);
							}
							else {  
								//We are moving from bottom to top
								ey += 2 * mapHalfSize;
								sy = sy - (2 * mapHalfSize); 
							}

						}

						// Draws to the shifted end, then moves to the shifted start so the next
						// segment re-enters from the other side.
						path.lineTo(ex, ey);
						path.moveTo(sx, sy);

					}


					// Uses unshifted positions: with maxStep 1080, the 15900-pixel wrap above ends
					// in moveTo, so only the segment to the shifted end is drawn.
					if (Math.abs(screen.x - screenSame.x) + Math.abs(screen.y - screenSame.y) >= maxStep) {

						path.moveTo(screen.x, screen.y);
					} 
					else {
						path.lineTo(screen.x, screen.y);
					}

					// Distances are measured from the last point drawn, not the last visited.
					screenSame.x = screen.x;
					screenSame.y = screen.y;

				}
			}
			// Closes the last subpath back to its latest moveTo, restoring the edge the loader
			// dropped.
			path.close();
		}

		/**
		 * Builds a polyline from a list of GeoPoints
		 * @param geopoints
		 */
		public void setFromGeoPoints(List geopoints) {
			int i = 0;
			int[][] polyline = new int[geopoints.size()][2];		

			ArrayList polylinePoints = new ArrayList(geopoints.size());
			GeoPoint p;
			for (Iterator localIterator = geopoints.iterator(); localIterator.hasNext();  i++) {
				p = (GeoPoint)localIterator.next();
				polyline[i][0] = p.getLatitudeE6();
				polyline[i][1] = p.getLongitudeE6();
				polylinePoints.add(new android.graphics.Point(p.getLatitudeE6(),p.getLongitudeE6()));
			}
			// Resetting the flag makes the next drawPath project the new points.
			this.projected = false;

			this.latLonE6 = polyline;
			this.points = polylinePoints;		

		}
	}

	public class ShapeLoader extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured at construction, like the reader below, so finally closes the stream of the
		 * same setShapefile call.
		 */
		private final FileInputStream stream = shapeStream;
		// The reader of the setShapefile call that started this loader, not of a later one.
		private final ShapeFileReader shapeReader = reader;

		@Override
		public Void doInBackground(Void ... p) {
			// its own shape and polygon, which a later setShapefile call doesn't clear under it
			AbstractShape shape; PolygonShape polygon;
			// The list is published before it is filled, so draw can show a partly loaded
			// coastline.
			polylines = new ArrayList();
			try {
				while (shapeReader != null) {
					try {
						shape = shapeReader.next();
					} catch (IOException ioex) {
						Log.e(TAG, "IOException: " + ioex.getMessage(), ioex);
						logger.error("ShorelineOverlay draw IOException: " + ioex.getMessage());
						return null;
					} catch (InvalidShapeFileException e) {
						Log.e(TAG, "InvalidShapeFileException: " + e.getMessage(), e);
						logger.error("ShorelineOverlay ShorelineOverlay InvalidShapeFileException: " + e.getMessage());
						return null;
					}
					// A null shape marks the end of the file.
					if (shape == null) break;
					shapeCount += 1;

					// Only polygons become polylines; every shape, of any type, is counted in
					// shapeCount.
					if (shape.getShapeType().toString().equals("POLYGON") ) {

						polygon = (PolygonShape) shape;
						if (polygon == null) {
							return null; 
						}				
						for (partIndex =0 ; partIndex < polygon.getNumberOfParts() ; partIndex++) {
							points = polygon.getPointsOfPart(partIndex);
							numPoints = points.length;
							if (debug) {
								Log.v("mylog", "Part number: " + partIndex + " | Number of Points: " + numPoints);
								if (debug) {
									for (int i=0 ; i < numPoints ; i++) {
										Log.v("mylog","Part number: " + partIndex + " | Point number: " + i + " | " + coordinateFormat.format(points[i].getY()) + " , " + coordinateFormat.format(points[i].getX()));
									}
								}
							}

							pointIndex = 0;
							List tmpPoints = new ArrayList(numPoints);
							currentPolyline = new Polyline2();
							// The last point of each part is left out, as a shapefile ring repeats
							// its first point at the end.
							for (pointIndex = 0 ; pointIndex < numPoints-1 ; pointIndex++) {
								// Y is used as latitude and X as longitude; times 1E6 gives
								// GeoPoint's E6 integers, so 43.5 becomes 43500000.
								int y = (int) (points[pointIndex].getY() * 1E6);
								int x = (int) (points[pointIndex].getX() * 1E6);
								currentGeoPoint = new GeoPoint(y, x);
								tmpPoints.add(currentGeoPoint);
							}
							currentPolyline.setFromGeoPoints(tmpPoints);
							polylines.add(currentPolyline);

						}
					}
				}
			}
			catch (NullPointerException e) {
				Log.e("Shoreline Overlay", "NullPointerException " + e);
			} catch (Exception e) {
				Log.e("Shoreline Overlay", "Exception " + e);
			} finally {
				// Runs on every exit, including the early returns on read errors.
				closeStream(stream);
			}
			return null;
		}


	}
}
