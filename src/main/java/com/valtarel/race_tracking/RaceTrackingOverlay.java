/*
 * Draws only the recorded tracks of the boats in the race whose id is stored in preferences, one
 * colored line per boat with no icons or labels. Boats are loaded in the constructor and again by
 * refreshTrackedRace. The enabled flag is set from preferences at construction and by setEnabled,
 * and draw returns at once while it is off or there are no boats.
 */
package com.valtarel.race_tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class RaceTrackingOverlay extends Overlay {
    
    public static final String LOG_TAG = "RaceTrackingOverlay";

	/**
	 * When debug is true, draw logs the race name and boat count on every frame.
	 */
	public boolean enabled, debug = false;
	public Projection projection;
	public DB_race_tracking db = new DB_race_tracking();
	public int activeRaceId = -1;
	public ArrayList activeBoats;
	public SharedPreferences preferences;
    public Paint trackPaint;
    public Path trackPath;
	public Context context;
    public GeoPoint startGeoPoint, endGeoPoint;
	public Point startPixel, endPixel;
	
    public RaceTrackingOverlay() {
        super();

    	context = SailGribApp.getAppContext();

    	preferences = PreferenceManager.getDefaultSharedPreferences( context );
    	
		// -1 when no race id is stored.
		activeRaceId = preferences.getInt( "track_race_active_race_id", -1 );

		activeBoats = db.getActiveBoats( activeRaceId );

		trackPaint = new Paint();
    	trackPaint.setAntiAlias(true);
    	trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(3.0f);
        trackPaint.setColor(Color.rgb(0, 0, 254));
       	trackPath = new Path();
       	startGeoPoint = new GeoPoint(0.0, 0.0);
       	endGeoPoint = new GeoPoint(0.0, 0.0);

       	// On only when "settings_race_tracking_category" (default false) and
       	// "display_active_race_boats" (default true) are both true.
       	enabled = false;
    	if( preferences.getBoolean( "settings_race_tracking_category", false ) && preferences.getBoolean( "display_active_race_boats", true ) )
    		enabled = true;
    	
    }


    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if( shadow )
            return;
        
        // Category not enabled
		if( !enabled )
			return;

		if( activeBoats == null )
			return;
		
		// Race without boats
		if( activeBoats.size() == 0 )
			return;
		
		projection = mapView.getProjection(); // To avoid multiple calls!!
		
		if( debug ) Log.v( LOG_TAG, "race: " + db.getRaceName( activeRaceId ) + " / boats.size() = " + activeBoats.size() );
		
		for( int i = 0; i < activeBoats.size(); i++ )
		{
			RaceBoat boat = ( RaceBoat )activeBoats.get( i );
			
			// The stored decimal color has its red and blue channels swapped; Color.rgb makes the
			// result opaque.
			trackPaint.setColor( Integer.parseInt( boat.getDisplay_color() ) );
			int red = Color.red( Integer.parseInt( boat.getDisplay_color() ) );
			int green = Color.green( Integer.parseInt( boat.getDisplay_color() ) );
			int blue = Color.blue( Integer.parseInt( boat.getDisplay_color() ) );        			
			trackPaint.setColor( Color.rgb( blue, green, red ) );
			
			// Clears the previous boat's segments so tracks do not accumulate.
			trackPath.rewind();
			
			// Boats with fewer than two positions get no track.
			if( boat.getBoatPositions().size() >= 2 )
			{
				for( int j = 0; j < boat.getBoatPositions().size() - 1; j++ )
				{
					startGeoPoint.setLatitude( ( boat.getBoatPositions().get( j ) ).getLatitude() );
					startGeoPoint.setLongitude( ( boat.getBoatPositions().get( j ) ).getLongitude() );
					endGeoPoint.setLatitude( ( boat.getBoatPositions().get( j+1 ) ).getLatitude() );
					endGeoPoint.setLongitude( ( boat.getBoatPositions().get( j+1 ) ).getLongitude() );
					// Convert to screen pixels and add the segment to the path
					startPixel = projection.toPixels( startGeoPoint, null );
					endPixel = projection.toPixels( endGeoPoint, null );

			        trackPath.moveTo( startPixel.x, startPixel.y );
			        trackPath.lineTo( endPixel.x, endPixel.y );
				}
				canvas.drawPath( trackPath, trackPaint );
			}
		}

    }



	/**
	 * Returns this class's own flag, the one draw checks.
	 */
	@Override
	public boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * Reloads whether or not the overlay is enabled.
	 */
	public void refreshTrackedRace()
	{
		activeRaceId = preferences.getInt( "track_race_active_race_id", -1 );
		activeBoats = db.getActiveBoats( activeRaceId );
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

    
}
