/*
 * Draws each boat of the race whose id is stored in preferences onto an osmdroid map. For each
 * boat it draws a line through its recorded positions, a recolored boat icon turned to its course,
 * a ranking and name label, and optionally a speed and course label. The constructor reads the
 * race id, loads the boats once through DB_race_tracking and builds every paint; draw then reuses
 * those paints, paths and scratch objects on each frame. refreshTrackedRace reloads or empties the
 * boats depending on doDraw, so setDoDraw should come before it. Marker items added through
 * addItem are held separately in items and reach the base class through createItem and size.
 */
package com.valtarel.race_tracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class RaceTrackingItemizedOverlay extends ItemizedOverlay<OverlayItem> implements SharedPreferences.OnSharedPreferenceChangeListener {

	public boolean initialized = false;
	public MapView mapView;
	public DB_race_tracking db = new DB_race_tracking();
	
	protected Bitmap ais_target_bitmap;
	public Point startPixel, endPixel;
	/**
	 * Stays -1 when no race id is stored, and is reset to -1 by refreshTrackedRace while drawing
	 * is off.
	 */
	public int activeRaceId = -1;
	/**
	 * Untyped list of RaceBoat objects; draw casts each element.
	 */
	public ArrayList activeBoats;
	public SharedPreferences preferences;
	public Drawable boatDrawable, defaultDrawable;
	public ArrayList items = new ArrayList();
	/**
	 * Filled from the canvas matrix on each draw; its scale entries undo canvas scaling for the
	 * boat icon.
	 */
	public final float[] matrixValues = new float[9];
	public final Matrix boatMatrix,canvasMatrix;
	/**
	 * Rotation pivot of the boat bitmap: half its size minus half a pixel, so a 32 px wide bitmap
	 * gives 32/2 - 0.5 = 15.5.
	 */
	public final float boatCenterX, boatCenterY;
	/**
	 * currentPosition and currentPixel are overwritten for every boat in draw instead of being
	 * allocated per frame.
	 */
	public GeoPoint currentPosition = new GeoPoint(0,0),scratchPosition = new GeoPoint(0,0),scratchPosition2 = new GeoPoint(0,0);
	public Point currentPixel = new Point(),scratchPixel = new Point(),scratchPixel2 = new Point();
    public Paint trackPaint,greenDashPaint,redDashPaint, bluePaint, grayDashPaint, yellowPaint,textPaint, labelBackgroundPaint;
    public Path trackPath,labelPath;
    public int textSize;
    protected final Bitmap DIRECTION_BOAT_BITMAP;
 	protected final Paint bitmapPaint = new Paint();
 	
	public Context context;
	public Activity activity;
    public GeoPoint startGeoPoint, endGeoPoint;
    /**
     * Gate checked at the top of draw; set from preferences in the constructor and changed through
     * setDoDraw.
     */
    public boolean doDraw;
    
    /**
     * 
     * @param defaultMarker
     *            drawable that you want to be used for all the items.
     */
    public RaceTrackingItemizedOverlay( Activity activity, MapView mapView,  Drawable defaultMarker ) {
        super( defaultMarker );
        
        this.mapView = mapView;
        this.activity = activity;
        defaultDrawable = defaultMarker;
    	// Application context, used for resources and preferences.
    	context = SailGribApp.getAppContext();
		preferences = PreferenceManager.getDefaultSharedPreferences( context );
	    
    	// Decoded once; draw recolors a fresh copy of it for each boat.
    	DIRECTION_BOAT_BITMAP = BitmapFactory.decodeResource( context.getResources(), com.valtarel.paid.R.drawable.boat_white_race_tracking );
        boatCenterX = DIRECTION_BOAT_BITMAP.getWidth() / 2 - 0.5f;
        boatCenterY = DIRECTION_BOAT_BITMAP.getHeight() / 2 - 0.5f;
        boatMatrix = new Matrix();
        canvasMatrix = new Matrix();
    	preferences.registerOnSharedPreferenceChangeListener( this );

    	context = SailGribApp.getAppContext();

    	if(boatDrawable == null) boatDrawable = context.getResources().getDrawable(com.valtarel.paid.R.drawable.boat_white_race_tracking);
		// -1 when no race id is stored; it is passed to getActiveBoats unchanged.
		activeRaceId = preferences.getInt( "track_race_active_race_id", -1 );
		activeBoats = db.getActiveBoats( activeRaceId );
    	
       	trackPaint = new Paint();
       	trackPaint.setAntiAlias( true );
       	trackPaint.setStyle( Paint.Style.STROKE );
       	trackPaint.setStrokeWidth( 3.0f );
       	trackPaint.setColor( Color.rgb( 0, 0, 0 ) );
       	trackPath = new Path();
       	startGeoPoint = new GeoPoint( 0.0, 0.0 );
       	endGeoPoint = new GeoPoint( 0.0, 0.0 );
       	
       	doDraw = false;
    	// Drawing starts on only when "track_race" (default false) and "display_active_race_boats"
    	// (default true) are both true.
    	if( preferences.getBoolean( "track_race", false ) && preferences.getBoolean( "display_active_race_boats", true ) )
    		doDraw = true;

        	
       	greenDashPaint = new Paint();
       	Paint.Style style = greenDashPaint.getStyle();
       	greenDashPaint.setStyle( Paint.Style.STROKE );
       	float scale = 1;
       	greenDashPaint.setStrokeWidth( 2*scale );
       	greenDashPaint.setAntiAlias( true );
       	greenDashPaint.setColor( Color.rgb( 0, 142, 16 ) );
       	// Dash pattern of 10 on, 5 off, 5 on, 5 off with phase 3; scale is 1, so these are raw
       	// pixels.
       	greenDashPaint.setPathEffect( new DashPathEffect( new float[] {10*scale, 5*scale, 5*scale, 5*scale}, 3*scale ) );
       	
       	
       	redDashPaint = new Paint();
       	style = redDashPaint.getStyle();
       	redDashPaint.setStyle( Paint.Style.STROKE );
       	redDashPaint.setStrokeWidth( 4*scale );
       	redDashPaint.setAntiAlias( true );
       	redDashPaint.setColor( Color.RED );
        redDashPaint.setPathEffect( new DashPathEffect( new float[] {10*scale, 5*scale, 5*scale, 5*scale}, 3*scale ) );

      	bluePaint = new Paint();
      	style = bluePaint.getStyle();
      	bluePaint.setStyle( Paint.Style.FILL );
      	bluePaint.setStrokeWidth( 2*scale );
      	bluePaint.setAntiAlias( true );
      	bluePaint.setColor( Color.BLUE );
       	
      	yellowPaint = new Paint();
      	style = yellowPaint.getStyle();
      	yellowPaint.setStyle( Paint.Style.FILL );
      	yellowPaint.setStrokeWidth( 5*scale );
      	yellowPaint.setAntiAlias( true );
      	yellowPaint.setColor( Color.YELLOW );
       
      	grayDashPaint = new Paint();
      	style = grayDashPaint.getStyle();
      	grayDashPaint.setStyle( Paint.Style.STROKE );
      	
      	grayDashPaint.setStrokeWidth( 2*scale );
      	grayDashPaint.setAntiAlias( true );
      	grayDashPaint.setPathEffect( new DashPathEffect( new float[] {5*scale, 5*scale, 10*scale, 5*scale}, 0 ) );
      	grayDashPaint.setColor( Color.DKGRAY ); 
      	
    	// 12 units scaled by screen density, e.g. density 2.0 gives 24 px; draw also uses it as
    	// the height of the label backgrounds.
    	textSize = ( int )(12 * context.getResources().getDisplayMetrics().density);
      	
      	textPaint = new Paint();
   		textPaint.setTypeface( Typeface.DEFAULT );
   		textPaint.setStyle( Paint.Style.FILL );
   		textPaint.setStrokeWidth( 2 ); 
   		textPaint.setAntiAlias( true );
   		textPaint.setTextSize( textSize );
   		textPaint.setColor( Color.DKGRAY );

    	labelBackgroundPaint = new Paint();
    	style = labelBackgroundPaint.getStyle();
    	labelBackgroundPaint.setStyle( Paint.Style.FILL_AND_STROKE );
    	labelBackgroundPaint.setStrokeWidth( 2 );
    	labelBackgroundPaint.setAntiAlias( true );
    	labelBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
    	labelBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
    	// Corners rounded with radius 8, and alpha 200 out of 255 leaves the label backgrounds
    	// partly see-through.
    	labelBackgroundPaint.setPathEffect( new CornerPathEffect( 8 ) );
    	labelBackgroundPaint.setColor( Color.rgb( 255, 255, 255 ) );
    	labelBackgroundPaint.setAlpha(200);
       	labelPath = new Path();
       	
       	// Falls back to a transparent drawable when no default marker was given.
       	if(defaultDrawable == null)
       		defaultDrawable = context.getResources().getDrawable( com.valtarel.R.drawable.transparent );
    }

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable holding one; otherwise it
     * renders the drawable into a new ARGB_8888 bitmap of its intrinsic size, or 1x1 when that
     * size is not positive.
     */
    public static Bitmap drawableToBitmap( Drawable drawable ) {
        if( drawable instanceof BitmapDrawable )
        {
            BitmapDrawable bitmapDrawable = ( ( BitmapDrawable )drawable );
            if( bitmapDrawable.getBitmap() != null )
                return bitmapDrawable.getBitmap();
        }
        Bitmap bitmap;
        if( drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 )
        {
            bitmap = Bitmap.createBitmap( 1, 1, Bitmap.Config.ARGB_8888 ); // Single color bitmap will be created of
                                                                             // 1x1 pixel
        }
        else
        {
            bitmap = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888 );
        }
        Canvas canvas = new Canvas( bitmap );
        // Bounds match the bitmap so the drawable fills it entirely.
        drawable.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
        drawable.draw( canvas );
        return bitmap;
    }
    
     

    /**
     * Builds a new ARGB_8888 copy and sets every pixel whose value is not 0 to exactly color,
     * alpha included, so partly transparent edge pixels become fully that color; the input bitmap
     * is left unchanged.
     */
    public static Bitmap reColorBitmap( Bitmap bitmap, int color )
    {
        Bitmap recoloredBitmap = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( recoloredBitmap );
        canvas.drawBitmap( bitmap, 0, 0, new Paint() );
        
        int[] pixelsArray = new int[recoloredBitmap.getHeight() * recoloredBitmap.getWidth()];
        recoloredBitmap.getPixels( pixelsArray, 0, recoloredBitmap.getWidth(), 0, 0, recoloredBitmap.getWidth(),
                recoloredBitmap.getHeight() );
        
        for( int i = 0; i < pixelsArray.length; i++ )
        {
            // 0 is fully transparent black, the only value kept as is.
            if( pixelsArray[i] != 0 )
            {
                pixelsArray[i] = color;
            }
        }
        recoloredBitmap.setPixels( pixelsArray, 0, recoloredBitmap.getWidth(), 0, 0, recoloredBitmap.getWidth(),
                recoloredBitmap.getHeight() );
        return recoloredBitmap;
    }


	/**
	 * Wraps the point in an OverlayItem with a centered hotspot, appends it to items and
	 * repopulates the base class.
	 */
	public void addItem( GeoPoint point, String title, String snippet, Drawable marker, int resource) {
		OverlayItem item = new OverlayItem( title, snippet, point );
		if(resource == 0 )
			item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		else item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
	    item.setMarker( marker );
	    items.add( item );

	    // The base class rereads size and createItem only on populate, so without this call new
	    // items stay unseen.
	    populate();
	}

    
    /**
     * @see org.osmdroid.views.overlay.ItemizedOverlay#createItem(int)
     */
	@Override
	public OverlayItem createItem( int i ) 
	{
		return ( OverlayItem )items.get( i ); 
	}
	
	@Override
	public void draw( Canvas canvas, MapView mapView, boolean shadow )
	{
		// Nothing is drawn in the shadow pass.
		if( shadow ) return;
		
		if( !doDraw )
			return;
		
		if( activeBoats == null )
			return;
		
		// Race without boats
		if( activeBoats.size() == 0 )
			return;
		
		final Projection pj = mapView.getProjection(); // To avoid multiple calls!!
		// Read each frame because the canvas scale can change between frames.
		canvas.getMatrix( canvasMatrix );
		canvasMatrix.getValues( matrixValues );
		
		String label;

		// Stored as a string; 0 to 3 choose a gross, net, class gross or class net ranking, other
		// numbers give an empty label, and a non-numeric value throws NumberFormatException.
		int displayRanking = Integer.parseInt( preferences.getString( "track_race_displayed_ranking", "0" ) );
		// Also controls whether the boat name is appended to the ranking label.
		boolean displaySpeed =  preferences.getBoolean( "display_active_race_boat_speed", true );
		for( int i = 0; i < activeBoats.size(); i++ )
		{
			RaceBoat boat = ( RaceBoat )activeBoats.get( i );
			
			// The color is stored as a decimal int string. Its red and blue channels are swapped
			// and alpha is forced to 255, so "16711680" (0xFF0000) becomes opaque blue.
			trackPaint.setColor( Integer.parseInt( boat.getDisplay_color() ) );
			int red = Color.red( Integer.parseInt( boat.getDisplay_color() ) );
			int green = Color.green( Integer.parseInt( boat.getDisplay_color() ) );
			int blue = Color.blue( Integer.parseInt( boat.getDisplay_color() ) );        			
			int reversedColor = Color.argb( 255, blue, green, red );
			trackPaint.setColor( reversedColor );
			
			// rewind drops the previous boat's segments while keeping the path's storage.
			trackPath.rewind();
			
			// At least two positions are needed to form one segment.
			if( boat.getBoatPositions().size() >= 2 )
			{
				for( int j = 0; j < boat.getBoatPositions().size() - 1; j++ )
				{
					startGeoPoint.setLatitude( ( boat.getBoatPositions().get( j ) ).getLatitude() );
					startGeoPoint.setLongitude( ( boat.getBoatPositions().get( j ) ).getLongitude() );
					endGeoPoint.setLatitude( ( boat.getBoatPositions().get( j+1 ) ).getLatitude() );
					endGeoPoint.setLongitude( ( boat.getBoatPositions().get( j+1 ) ).getLongitude() );
					// Convert to screen pixels and add the segment to the path
					startPixel = pj.toPixels( startGeoPoint, null );
					endPixel = pj.toPixels( endGeoPoint, null );

			        // Each segment starts with its own moveTo, so the track is stroked as separate
			        // pieces that meet at shared points.
			        trackPath.moveTo( startPixel.x, startPixel.y );
			        trackPath.lineTo( endPixel.x, endPixel.y );
				}
				canvas.drawPath( trackPath, trackPaint );
			}

			// Boat position on screen
			currentPosition.setCoords( boat.getCurrentLatitude(), boat.getCurrentLongitude() );
			// The icon uses the boat's current coordinates, not the last entry of its position
			// list.
			pj.toPixels( currentPosition, currentPixel );

			// Draw boat icon rotated to its course
			boatMatrix.setRotate( boat.getCurrentCOG(), boatCenterX, boatCenterY );
			// Rotate about the bitmap center by COG degrees, move that center to the origin, then
			// divide by the canvas scale.
			boatMatrix.postTranslate( -boatCenterX, -boatCenterY );
			// With a canvas scale of 2 this scales by 0.5, so the icon keeps its screen size while
			// the canvas is scaled.
			boatMatrix.postScale( 1 / matrixValues[Matrix.MSCALE_X], 1 / matrixValues[Matrix.MSCALE_Y] );
			boatMatrix.postTranslate( currentPixel.x, currentPixel.y );
			// reColorBitmap allocates a new bitmap for each boat on every frame.
			canvas.drawBitmap(reColorBitmap(DIRECTION_BOAT_BITMAP, reversedColor), boatMatrix, bitmapPaint);
			
			// Text shown next to icon
			switch(displayRanking)
			{
				case 0:
					label = String.valueOf(boat.getRanking_gross());
					break;
					
				case 1:
					label = String.valueOf(boat.getRanking_net());
					break;
					
				case 2:
					label = String.valueOf(boat.getRanking_gross_class());
					break;
				
				case 3:
					label = String.valueOf(boat.getRanking_net_class());
					break;
				
				default: 
					label = "";
				
			}
			
			// The name is cut to at most 20 characters and then trimmed.
			if( displaySpeed ) 
				label += " - " + boat.getName().substring( 0, Math.min( boat.getName().length(), 20) ).trim();
			
			// Boat position on screen
			currentPosition.setCoords( boat.getCurrentLatitude(), boat.getCurrentLongitude() );
			pj.toPixels( currentPosition, currentPixel );
			
			// Draw label
			float textWidth = textPaint.measureText( label );
			
			// The label starts at the boat's x position, with its baseline 25 px below the boat.
			int px = currentPixel.x;
			int py = currentPixel.y + 25;
			
	        labelPath.rewind();
	        labelPath.setFillType(Path.FillType.EVEN_ODD);
	        // The background spans textSize above the baseline to the baseline itself, with a 1 px
	        // margin on every side.
	        labelPath.moveTo(px - 1,py - textSize - 1);
	        labelPath.lineTo(px + textWidth + 1,py - textSize - 1);
	        labelPath.lineTo(px + textWidth + 1,py - textSize + textSize + 1);
	        labelPath.lineTo(px - 1,py - textSize + textSize + 1);
	        labelPath.close();
	        canvas.drawPath(labelPath, labelBackgroundPaint);
			canvas.drawText( label, px, py, textPaint );
			

			// Draw speed
			if(displaySpeed && (boat.getCurrentSOG() > 0))
			{
				// Boat position on screen
				currentPosition.setCoords( boat.getCurrentLatitude(), boat.getCurrentLongitude() );
				pj.toPixels( currentPosition, currentPixel );
				

				// SOG to one decimal and COG to whole degrees, with locale grouping, e.g. 7.46 and
				// 183.4 give "7.5 - 183".
				String speed = String.format( "%1$,.1f", boat.getCurrentSOG() ).trim() + " - " + String.format("%1$,.0f", boat.getCurrentCOG()).trim();
				
				// Draw text background
				px = currentPixel.x;
				// One text height plus 2 px below the name label's baseline.
				py = currentPixel.y + 25 + textSize + 2; // below the name label
				
				textWidth = textPaint.measureText( speed );
		        labelPath.rewind();
		        labelPath.setFillType(Path.FillType.EVEN_ODD);
		        labelPath.moveTo(px - 1,py - textSize - 1);
		        labelPath.lineTo(px + textWidth + 1,py - textSize - 1);
		        labelPath.lineTo(px + textWidth + 1,py - textSize + textSize + 1);
		        labelPath.lineTo(px - 1,py - textSize + textSize + 1);
		        labelPath.close();
		        canvas.drawPath(labelPath, labelBackgroundPaint);
				canvas.drawText( speed, px, py, textPaint );
			}
		}
	}

	
	 
	public boolean getDoDraw()
	{
		return doDraw;
	}

	/**
	 * While drawing is on, reloads the boats for the stored race id; otherwise resets the id and
	 * empties the list so draw returns early.
	 */
	public void refreshTrackedRace()
	{
		if( doDraw )
		{
			activeRaceId = preferences.getInt( "track_race_active_race_id", -1 );
			activeBoats = db.getActiveBoats( activeRaceId );
		}
		else 
		{
			activeRaceId = -1;
			activeBoats.clear();
		}
		
	}
	
	
	public void setDoDraw( boolean doDraw ) {
		this.doDraw = doDraw;
	}


	/**
	 * Counts the marker items from addItem, not the drawn boats.
	 */
	@Override
	public int size() { 
	    return items.size();
	}


	/**
	 * Snapping to items is never offered.
	 */
	@Override
	public boolean onSnapToItem( int x, int y, Point snapPoint, IMapView mapView ) {
	    return false;
	}


	@Override
	public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {
	}


	/**
	 * Reports every item tap as handled and takes no other action.
	 */
	@Override
	public boolean onTap(int index) {
		return true;
	}

	
}
