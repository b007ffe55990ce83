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
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class ShorelineOverlay_back extends Overlay
{

	/** constants **/	
	public static final String TAG = ShorelineOverlay_back.class.getSimpleName();	
	
	public int viewHeight;	
	public int viewWidth;	
	public final Point startPixel = new Point();
	public final Point pointPixel = new Point();
	
	public final Path path = new Path();
	
	public Logger logger = Logger.getLogger(ShorelineOverlay_back.class);
	
	public File shapefile;
	public DecimalFormat numberFormat;
	public ShapeFileReader shapeReader;
	private FileInputStream shapeStream;
	public AbstractShape currentShape;
	public PolygonShape currentPolygon;
	public PointData[] currentPoints;	
	public ShorelineSegment currentSegment;
	public GeoPoint tempGeoPoint;
	
	/** For debugging **/
	public boolean debug = false;
	public int shapeCount = 0;
	public int partIndex;
	public int pointCount = 0;	
	public int pointIndex;
	
	/** The list of shoreline segments **/
	public ArrayList<ShorelineSegment> segments;
	
	/** Used to determine whether the line between two segment points should be straight or we should assume the points are on opposite
	 * sides of the screen and no line should be drawn **/
	public int moveThreshold;	

	/** Set to false to hide shoreline **/
    public boolean drawShoreline;
    
    public SharedPreferences prefs;
    
	public boolean satelliteView;
    
    /** Paint used to draw the shoreline **/
    public Paint paint;
	
	/** store the shapefilename before the prefence change. Used to now if we need to change the file or not **/
	public String lastShapefileName;

	public Context context;

	public ShorelineOverlay_back(Context context) 
	{
		super(context);
		this.context = context;
		setShapefile();
	}

	/** @see org.osmdroid.views.overlay.Overlay#draw(android.graphics.Canvas, org.osmdroid.views.MapView, boolean) */
	@Override
	public void draw(Canvas pCanvas, MapView pMapView, boolean pMapShadow) 
	{
		if (this.segments == null || pMapShadow || !drawShoreline)
		{			
			return;			
		}	
 
       // Re-read on every draw so the satellite toggle changes the color without reloading the
       // file: white over satellite imagery, dark grey otherwise.
       if (prefs.getBoolean("satellite_view", false))
	    {
	    	paint.setColor(Color.rgb(255, 255, 255));	
	    }
	    else
	    {
	    	paint.setColor(Color.rgb(32, 32,32));	
	    }
		
		// don't draw the shoreline at zoom level lowers than 3
		if (pMapView.getZoomLevel()<3)
			return;
		
		final Projection pj = pMapView.getProjection();
		viewWidth = pMapView.getWidth();
		viewHeight = pMapView.getHeight();
		
		// drawSegment writes into the shared path, so it is drawn and rewound once per segment.
		path.rewind();
		try
		{
			for (ShorelineSegment segment : segments)
			{
				segment.drawSegment(pj);
				pCanvas.drawPath(path, paint);
				path.rewind();
				
			}
		} 
		catch(ConcurrentModificationException cme)
		{
			Log.e("Shoreline Overlay", "ConcurrentModificationException" + cme);
		}
		catch(Exception e)
		{
			Log.e("Shoreline Overlay", "Exception" + e);
		}
	}

	public boolean setShapefile()
	{

		// Refresh settings
		prefs =  PreferenceManager.getDefaultSharedPreferences(context);
	    drawShoreline = prefs.getBoolean("draw_shoreline", true);
	    
	    satelliteView = prefs.getBoolean("satellite_view", false);
	    numberFormat = new DecimalFormat("########.00");
	    
	    // Free up memory 
	    shapeReader = null;
	    shapeStream = null;
	    currentShape = null;
	    currentPolygon = null;
	    
	    String in_shapefile = prefs.getString("shoreline_filename", "sailgrib/shapefile/GSHHS_l_L1_clipped.shp");
	    
	    if ( !drawShoreline)
	    {
	    	// Load an empty shapefile when the shoreline is hidden
	    	in_shapefile = "sailgrib/shapefile/empty_clipped.shp";
	    }

		if (debug){
		
		    Log.v("shoreline", "drawShoreline: " + drawShoreline);
		    Log.v("shoreline", "in_shapefile: " + in_shapefile);
		}
	    
	    	    
	    // A name shorter than 12 characters cannot end in "_clipped.shp", and the substring below
	    // would throw.
	    if (in_shapefile.length() < 12)
	    	return false;
				
		// We only accept clipped shapefiles
		String fileEnding = in_shapefile.substring(in_shapefile.length() - 12);
		if (!fileEnding.equalsIgnoreCase("_clipped.shp")){
			return false;
		}
				
		
		// Transform xxxx_clipped.shp into file xxxx.shp for shapefile reader
		String[] temp = in_shapefile.split("\\.");
		// Strips "_clipped" from the part before the first dot. For example,
		// "sailgrib/shapefile/GSHHS_l_L1_clipped.shp" becomes "sailgrib/shapefile/GSHHS_l_L1.shp".
		String temp2 = temp[0].substring(0, temp[0].length() - 8) + ".shp";		

		
		// Don't reload the file if its filename hasn't changed
		if (temp2.equals(lastShapefileName))
			return false;
		
		try { 
			shapefile = new File(SailGribApp.getAppBasePath(), temp2);
			FileInputStream is = new FileInputStream(shapefile);
			shapeStream = is;
			ValidationPreferences validationPrefs = new ValidationPreferences();
			// Shapes with more than 30000 points fail validation.
			validationPrefs.setMaxNumberOfPointsPerShape(30000);
			shapeReader = new ShapeFileReader(is, validationPrefs);

			
			
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage(), e);
			logger.error("ShorelineOverlay ShorelineOverlay IOException: " + e.getMessage());			
		} catch (InvalidShapeFileException ise) {
			// the file was not a valid shape file
		
			Log.e(TAG, "InvalidShapeFileException: " + ise.getMessage(), ise);
			logger.error("ShorelineOverlay ShorelineOverlay InvalidShapeFileException: " + ise.getMessage());
		}
		currentSegment = new ShorelineSegment();
		segments = new ArrayList();
		
		
		this.paint = new Paint();
		this.paint.getStyle();
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(1);
		
		this.paint.setAntiAlias(true);
		
	    if (satelliteView)
	    {
	    	this.paint.setColor(Color.rgb(255, 255, 255));	
	    }
	    else
	    {
	    	this.paint.setColor(Color.rgb(32, 32,32));	
	    }
  
		new ShapeLoadTask().execute();
		// Set only when the file opened, so a missing or invalid file is tried again.
		lastShapefileName = (shapeReader != null) ? temp2 : null;
		
		return shapeReader != null;
		
		
	}
	
	public class ShapeLoadTask extends AsyncTask<Void, Void, Void>
	{
		// Captured when the task is created, so a later file change does not affect this load.
		private final ShapeFileReader reader = shapeReader;
		private final FileInputStream stream = shapeStream;
		private final ArrayList<ShorelineSegment> taskSegments = segments;
		
		 @Override
		 public Void doInBackground(Void... inputs)
		 {
   
				// draw may iterate this list while it is being filled. The
				// ConcurrentModificationException caught there ends that frame early.
				
				try
				{
				// reader is null when the file failed to open, so the list stays empty.
				while (reader != null)
				{
					try {
						
						currentShape = reader.next();
						
						
					} catch (IOException e) {

						Log.e(TAG, "IOException: " + e.getMessage(), e);
						logger.error("ShorelineOverlay draw IOException: " + e.getMessage());
						return null;
						
					} catch (InvalidShapeFileException ise) {
					
						Log.e(TAG, "InvalidShapeFileException: " + ise.getMessage(), ise);
						logger.error("ShorelineOverlay ShorelineOverlay InvalidShapeFileException: " + ise.getMessage());
						
						return null;
					}
					if (currentShape == null){
						// end of file reached
						return null;
					}
					
					shapeCount = shapeCount +1;
					
					// Only polygon shapes produce segments. Other shapes are counted but skipped.
					if (currentShape.getShapeType().toString().equals("POLYGON"))
					{
						currentPolygon = (PolygonShape) currentShape;
						
						if (currentPolygon == null){
							return null;
						}
						
						// There should leat be one segment (the outer coastline)
						for (partIndex = 0; partIndex < currentPolygon.getNumberOfParts(); partIndex++)
						{
							// get point coordinate of segment
							currentPoints = currentPolygon.getPointsOfPart(partIndex);	
							
							pointCount = currentPoints.length;
							
							if (debug){
								// Display points coordinates for debugging
								Log.v("mylog", "Part number: " + partIndex + " | Number of Points: " + pointCount);
								
								if (debug){
									for (int i = 0; i<pointCount; i++){
										Log.v("mylog", "Part number: " + partIndex + " | Point number: " + i + " | " + numberFormat.format(currentPoints[i].getY())+ " , " + numberFormat.format(currentPoints[i].getX()));
									} 
								}
							}
							
							// Parse points to create a Shoreline segment
							pointIndex = 0;
							
							List<GeoPoint> parsedPoints = new ArrayList<GeoPoint>(pointCount);
							
							currentSegment = new ShorelineSegment();
							
							// Stops before the last point because a shapefile ring repeats its
							// first point at the end.
							for (pointIndex = 0; pointIndex<pointCount-1; pointIndex++)
							{

								// Y is latitude and X is longitude, scaled by 1e6 and truncated to
								// int. For example, 43.5 becomes 43500000.
								tempGeoPoint = new GeoPoint((int) (currentPoints[pointIndex].getY() *1e6), (int) (currentPoints[pointIndex].getX() *1e6));
								parsedPoints.add(tempGeoPoint);
							} 
							
							currentSegment.setPoints(parsedPoints);
							taskSegments.add(currentSegment);
							
						}										
					}
					
				}
	
			 
			 return null;
				}
				catch (NullPointerException npe)
				{
					Log.e("Shoreline Overlay", "NullPointerException " + npe);
				}
				catch (Exception e)
				{
					Log.e("Shoreline Overlay", "Exception " + e);
				}
				finally
				{
					if (stream != null)
					{
						try {
							stream.close();
						} catch (IOException e) {
							Log.e(TAG, "IOException: " + e.getMessage(), e);
						}
					}
				}
			 return null;
		 }
		 
	}

	/** A shoreline segment: its coordinates and their projected pixels */
	public class ShorelineSegment
	{
		/** A list of the segment coordinates. The numbers here are latitudes and longitudes multiplied by 1e6 **/
		public int[][] coordinates;
		
		/** A list of projected screen pixels (from Mercator projection) at the current map view **/
		public ArrayList points;
		
		public boolean projected;
		
		public ShorelineSegment(){
			
			this.coordinates = new int[0][2];
			this.points = new ArrayList();
			
			this.projected = false;
		}			
		
		public void drawSegment(Projection pj)
		{

			int pointCount = points.size();
			// Fewer than two points cannot form a line.
			if (pointCount < 2)
				return;
				
			// Coordinates are converted to projected pixels once, in place, and cached by the
			// projected flag. Each draw then only converts projected pixels to screen pixels.
			if (!projected)
			{
				Point curPoint = null;
				for (int i = 0; i < pointCount; i++) 
				{
					curPoint = (Point) points.get(i);
					pj.toProjectedPixels(curPoint.x,curPoint.y,curPoint);
				}
				projected=true;
			}
			
			Point curPixel = pj.toPixelsFromProjected((Point) points.get(0), startPixel);
			Point nextPixel = null;
			
			path.moveTo(curPixel.x, curPixel.y);
			
			/* Set move threshold size to the smaller of the screen dimensions. This handles some weird direct jump points */
			if (viewHeight == 0)
			{
				// Fallback threshold before draw has recorded the view size.
				moveThreshold = 500;
			} 
			else
			{
				moveThreshold = Math.min(viewHeight, viewWidth);
			}
			
			for (int i = 0; i < pointCount; i++)
			{
				nextPixel = pj.toPixelsFromProjected((Point) points.get(i), pointPixel);
				
				// Pixel steps of 1 or less (Manhattan distance) are skipped without moving
				// curPixel, so short steps add up until one is long enough to draw.
				if (Math.abs(nextPixel.x - curPixel.x) + Math.abs(nextPixel.y - curPixel.y) <= 1)
					continue;
				
				// A jump at least as long as the smaller view side starts a new subpath instead of
				// drawing a line, so a segment that crosses the map edge does not streak across
				// the screen. On a 1080 x 1920 view the threshold is 1080.
				if (Math.abs(nextPixel.x - curPixel.x) + Math.abs(nextPixel.y - curPixel.y) >= moveThreshold) 
				{
					path.moveTo(nextPixel.x, nextPixel.y);
				} 
				else 
				{
					path.lineTo(nextPixel.x, nextPixel.y);
				}
				
				// curPixel is startPixel and nextPixel is pointPixel. Both are shared fields, and
				// pointPixel is overwritten on the next call, so the values are copied rather than
				// the reference.
				curPixel.x = nextPixel.x;
				curPixel.y = nextPixel.y;
			}
			
			// Closes the current contour back to its last moveTo point. This redraws the ring's
			// closing edge, since the parser drops the last point.
			path.close();
		}
		
		public void setPoints(List p_points)
		{
			int pointCount = p_points.size();				
			this.coordinates = new int[pointCount][2];
			this.points = new ArrayList(pointCount);
			
			int i = 0;
			for(Iterator it = p_points.iterator(); it.hasNext(); i++) {
				GeoPoint point = ((GeoPoint) it.next());
				coordinates[i][0] =  point.getLatitudeE6();
				coordinates[i][1] =  point.getLongitudeE6();
				// Point x holds latitude and y holds longitude, in the order they are passed to
				// toProjectedPixels.
				points.add(new Point(point.getLatitudeE6(), point.getLongitudeE6()));
			}
			
			// New points must be projected again before drawing.
			projected = false;
			
		}
	}

}
