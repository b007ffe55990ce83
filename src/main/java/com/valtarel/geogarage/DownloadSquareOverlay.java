/*
 * Draws an osmdroid map overlay that shades the view with translucent bands around a centered
 * square, outlines that square, and records its geographic corners as the area to download. The
 * constructor reads display density and preferences to size text and build the paints. Each draw
 * call recomputes the square from the current map center and view size. It then writes the
 * square's north, south, left and right bounds to shared preferences, so other code can read the
 * last drawn area. The setters re-read individual preferences or swap colors, and take effect on a
 * later draw.
 */
package com.valtarel.geogarage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valtarel.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class DownloadSquareOverlay extends Overlay
{
	
	
	/**
	 * When false, draw returns at once, so nothing is painted and the stored download bounds stop
	 * updating until enableDrawing is called.
	 */
	public boolean drawingEnabled;
	public Context context;
	
	/** The latitude of the map center. */
	public float latitude;
	/** The longitude of the map center. */
	public float longitude;
	
	/** The position of the center of the screen on which this overlay is drawn. */
	public Point centerPixel;
	/** The x coordinate of the center of the screen on which this overlay is drawn. */
	public int centerX;
	/** The y coordinate of the center of the screen on which this overlay is drawn. */
	public int centerY;
	/**
	 * Recomputed in every draw as the view's top-left corner plus marginX and offsetY scaled by
	 * density; for example, offsetY 45 at density 2.0 gives 90 pixels.
	 */
	public int overlayX;
	public int overlayY;
	public int marginX = 10;
	public int marginY = 10;
	/** Y position of the overlay compared to the border of the screen. */
	public int offsetY = 45;
	
	public int padding = 0;
	public int lineWidth = 2;
	public int baseSize = 88;
	
	/** Stroke style used to draw the overlay. */
	public Paint strokePaint;
	/** Style used to draw the text. */
	public Paint textPaint;
	
	public Paint backgroundPaint;
	public Paint borderPaint;
	
	public Path path;
	/** The default shared preferences. */
    public SharedPreferences preferences;
    /** An editor of the default shared preferences. */
    public SharedPreferences.Editor preferencesEditor;

	/** The unit to use for coordinates. */
	public String unitCoordinates;
	/** The density of the current display. */
    public float density;
    /** The size in pixels of the small text. */
    public int smallTextSize;
    /** The size in pixels of the large text. */
    public int largeTextSize;

    public boolean showMapScale;
    
    public Paint labelPaint;
	public Paint valuePaint;
	
	public ImageView centerTarget;
	public ImageButton zoomInButton;
	public ImageButton zoomOutButton;
    
    public long currentTime;
    
    public boolean showCurrentAtlases;
    
	public boolean darkTheme;
	
	public GeoPoint mapCenter;
	
	public DownloadSquareOverlay(Context context, Activity activity)
	{
		super(context);
		
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferencesEditor = preferences.edit();
        
        showMapScale = preferences.getBoolean("map_scale", false);
        
		drawingEnabled = true;
		
		density = context.getResources().getDisplayMetrics().density;
        int textSize;
        smallTextSize = (int)(14 * density);
        largeTextSize = (int)(17 * density);
        // The preference holds a number as a string: "0" gives 10/12, "2" gives 18/21, and any
        // other integer keeps 14/17, all scaled by density. At density 2.0 the default is 28/34
        // pixels. A non-integer string makes Integer.parseInt throw.
        textSize = Integer.parseInt(preferences.getString("font_size_int", "1"));
        if (textSize == 0)
        {
        	smallTextSize = (int)(10 * density);
            largeTextSize = (int)(12 * density);
        }
        else if (textSize == 2)
        {
        	smallTextSize = (int)(18 * density);
            largeTextSize = (int)(21 * density);
        }
		
		
		// Initialize various style-related things.
		
		centerTarget = (ImageView)activity.findViewById(R.id.center_target); 
		
		strokePaint = new Paint();
		strokePaint.getStyle();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		// Dense screens of 3.0 and up get a 3-pixel stroke instead of 2.
		if (density >= 3.0f) strokePaint.setStrokeWidth(3);
		strokePaint.setAntiAlias(true);
		if(darkTheme) strokePaint.setColor(Color.rgb(255, 255, 255));
		else strokePaint.setColor(Color.rgb(26, 26, 26));
		
		textPaint = new Paint();
		textPaint.getStyle();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(largeTextSize);
		if(darkTheme) textPaint.setColor(Color.rgb(255, 255, 255));
		else textPaint.setColor(Color.rgb(26, 26, 26));
		
		backgroundPaint = new Paint();
		backgroundPaint.getStyle();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setAntiAlias(true);
		
		// With an alpha of 150 out of 255, the map stays visible under the shaded bands outside
		// the download square.
		backgroundPaint.setColor(Color.LTGRAY);
		backgroundPaint.setAlpha(150);
		
		
		borderPaint = new Paint();
		borderPaint.getStyle();
		borderPaint.setStyle(Paint.Style.STROKE);
		// A stroke is centered on the path, so this 20-pixel border reaches 10 pixels inside and
		// 10 outside the square's edge. The corner effect rounds the joins with a radius of 4.
		borderPaint.setStrokeWidth(20);
		borderPaint.setAntiAlias(true);
		borderPaint.setPathEffect(new CornerPathEffect(4));
		
		borderPaint.setColor(Color.GREEN);

		
		labelPaint = new Paint();
		labelPaint.getStyle();
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setStrokeWidth(1);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(smallTextSize);
		if(darkTheme) labelPaint.setColor(Color.rgb(255, 255, 255));
		else labelPaint.setColor(Color.rgb(0, 0, 0));
		
		valuePaint = new Paint();
		valuePaint.getStyle();
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setStrokeWidth(2);
		valuePaint.setAntiAlias(true);
		valuePaint.setTextSize(smallTextSize);
		if(darkTheme) valuePaint.setColor(Color.rgb(255, 255, 255));
		else valuePaint.setColor(Color.rgb(0, 0, 0));
		
		path = new Path();

		
		zoomOutButton = ((ImageButton)activity.findViewById(R.id.imageButtonZoomOut));
		zoomInButton = ((ImageButton)activity.findViewById(R.id.imageButtonZoomIn));
		
	}

	
	public void disableDrawing()
	{
		drawingEnabled = false;
	}
	
	/**
	 * Ignores the shadow pass, then paints the shading and border and saves the square's corners.
	 * The corners are saved on every frame that is actually drawn.
	 */
	@Override public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		if (shadow == true || !drawingEnabled) return;
		
		mapCenter = (GeoPoint) mapView.getMapCenter();
		// E6 values are microdegrees, so 48500000 becomes 48.5 degrees.
		latitude = mapCenter.getLatitudeE6() / 1E6f;
		longitude = mapCenter.getLongitudeE6() / 1E6f;
		centerPixel = mapView.getProjection().toPixels(mapCenter, null);
		centerX = centerPixel.x;
		centerY = centerPixel.y;
		
        // These are the view's left/top and right/bottom edges, in the same pixel coordinates that
        // the projection returned for the center.
        int currentX = centerX - mapView.getWidth() / 2;
        int currentY= centerY - mapView.getHeight() / 2;
        
        int currentX2 = centerX + mapView.getWidth() / 2;
        int currentY2= centerY + mapView.getHeight() / 2;
        
		overlayX = currentX + marginX;
		overlayY = currentY + (int)(offsetY * density);
		
		// Make the box at the center of the screen. The size of the box is :
		// ~2/3 the min of the screen size
		int min = Math.min(mapView.getWidth(), mapView.getHeight());
		// The square spans boxSize on each side of the center, so its side is 2/3 of the smaller
		// dimension. For a 1080x1920 view, min is 1080, boxSize is 360, and the square is 720
		// pixels wide.
		int boxSize = min/3;
		
		
		// Top band
		path.rewind();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(currentX, currentY);
        path.lineTo(currentX + mapView.getWidth(), currentY);
        path.lineTo(currentX + mapView.getWidth(), centerY - boxSize);
        path.lineTo(currentX, centerY - boxSize);
        path.lineTo(currentX, currentY);
        path.close();
		canvas.drawPath(path, backgroundPaint);
		
		// Bottom band
		path.rewind();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(currentX, centerY + boxSize);
        path.lineTo(currentX2, centerY + boxSize);
        path.lineTo(currentX2, currentY2);
        path.lineTo(currentX, currentY2);
        path.close();
		canvas.drawPath(path, backgroundPaint);
		
		// Left box
		path.rewind();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(currentX, centerY - boxSize);
        path.lineTo(centerX - boxSize, centerY - boxSize);
        path.lineTo(centerX - boxSize, centerY + boxSize);
        path.lineTo(currentX, centerY + boxSize);
        path.close();
		canvas.drawPath(path, backgroundPaint);
		
		// Right box
		path.rewind();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(centerX + boxSize, centerY - boxSize);
        path.lineTo(currentX2, centerY - boxSize);
        path.lineTo(currentX2, centerY + boxSize);
        path.lineTo(centerX + boxSize, centerY + boxSize);
        path.close();
		canvas.drawPath(path, backgroundPaint);
		
		// Center  box with border
		path.rewind();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(centerX - boxSize, centerY - boxSize);
        path.lineTo(centerX + boxSize, centerY - boxSize);
        path.lineTo(centerX + boxSize, centerY + boxSize);
        path.lineTo(centerX - boxSize, centerY + boxSize);
        path.lineTo(centerX - boxSize, centerY - boxSize);
        path.close();
		// Only the outline is drawn here, so the map inside the square stays unshaded.
		canvas.drawPath(path, borderPaint);
		
		// Store the corners of the download area
		Projection projection = mapView.getProjection();
		// The top-left pixel gives the north latitude and left longitude, and the bottom-right
		// pixel gives the south latitude and right longitude. These are the same square corners
		// that were just drawn.
		GeoPoint geoPoint1 = (GeoPoint) projection.fromPixels(centerX - boxSize, centerY - boxSize);
		GeoPoint geoPoint2 = (GeoPoint) projection.fromPixels(centerX + boxSize, centerY + boxSize);
		
		preferencesEditor.putFloat("geogarage_download_area_north_latitude", (float) geoPoint1.getLatitude());
		preferencesEditor.putFloat("geogarage_download_area_south_latitude", (float) geoPoint2.getLatitude());
		preferencesEditor.putFloat("geogarage_download_area_left_longitude",  (float) geoPoint1.getLongitude());
		preferencesEditor.putFloat("geogarage_download_area_right_longitude", (float) geoPoint2.getLongitude());
        // apply() queues the write without blocking the draw. Because it runs on every frame, the
        // stored bounds always match the most recently drawn square.
        preferencesEditor.apply();
	}

	
	/**
	 * Takes effect on the next draw, since the paint is read each time the border is drawn.
	 */
	public void setBorderPaintPaintColor(int color)
	{
		borderPaint.setColor(color);
	}	
	
	public void setbackgroundPaintColor(int color)
	{
		backgroundPaint.setColor(color);
	}	

    public void setCurrentTimemilli(long time)
    {
    	currentTime = time;
    }
    
    /**
     * Re-reads the preference, which defaults to true when it is unset. Call it after the setting
     * changes, because the value is not refreshed automatically.
     */
    public void setShowCurrentAtlases()
    {
    	showCurrentAtlases = preferences.getBoolean("show_current_atlases", true);
    }
	
    public void setShowMapScale()
    {
    	showMapScale = preferences.getBoolean("map_scale", false);
    }
    
    public void enableDrawing()
    {
    	drawingEnabled = true;
    }
    
    /**
     * Re-reads the coordinate unit, defaulting to "ddm" when the preference is unset.
     */
    public void setUnitCoordinates()
    {
    	unitCoordinates = preferences.getString("unit_coordinates", "ddm");
    }

}
