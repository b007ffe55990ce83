/*
 * Map overlay that lets the user mark a rectangular region with two taps and shades it while the
 * "custom_region" preference is on. onTap alternates between storing a first corner on odd tap
 * counts and a second corner on even counts. On the second tap it also derives whole-degree bounds
 * into static fields that all instances share. draw uses the parity of tapCount to show either a
 * dot for the pending first corner or a translucent rectangle between both corners.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class latlonglimitsOverlay extends Overlay {

	public static int mLat1;
	public static int mLong1;
	public static int mLat2;
	public static int mLong2;
	public int	tapCount;
	public GeoPoint firstPoint, secondPoint;
	public double firstLatitude, firstLongitude,  secondLatitude, secondLongitude;
	public Context context;
	public boolean customRegionEnabled;
	
	public latlonglimitsOverlay(Context context) {
		super(context);
		this.context=context;
		this.tapCount = 0;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
	    final Projection pj = mapView.getProjection();

	    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mapView.getContext());
		customRegionEnabled = p.getBoolean("custom_region", false);
	    
		if(customRegionEnabled) {
		    Paint paint = new Paint();
		    
			paint.setARGB(25, 255, 0, 0);
		    paint.setAntiAlias(true);
		    paint.setFakeBoldText(true);
		    RectF oval;

		    // An odd count means only the first corner exists, so a 10-pixel dot is drawn around
		    // it in opaque red.
		    if (tapCount > 0 && tapCount  % 2 == 1) {
		    	
		        Point point1_p = new Point();
		        pj.toPixels(firstPoint, point1_p);
		        
			    oval = new RectF(point1_p.x-5,point1_p.y-5,point1_p.x+5,point1_p.y+5);
			    paint.setARGB(250, 255, 0, 0);
			    canvas.drawOval(oval, paint);
		    } else if(tapCount > 0 && tapCount  % 2 ==0) {
		    	
		        Point point1_p = new Point();
		        pj.toPixels(secondPoint, point1_p);
		        
		        Point point2_p = new Point();
		        pj.toPixels(firstPoint, point2_p);
		        // Spans from the first corner's pixel position to the second's, filled at alpha 25
		        // so the map stays visible beneath.
		        RectF rect = new RectF(point2_p.x,point2_p.y,point1_p.x,point1_p.y);
		        paint.setARGB(25, 255, 0, 0);
			    canvas.drawRect(rect, paint);
		    }
		}
		
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		this.customRegionEnabled = sharedPreferences.getBoolean("custom_region", false);
	 }
	/**
	 * Counts every tap, even when custom_region is off, so the first/second-corner parity carries
	 * over once the preference is turned on.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mapView.getContext());
		customRegionEnabled =  prefs.getBoolean("custom_region", false);

			tapCount++;

			if ( tapCount  % 2 ==0){
				// E6 values are millionths of a degree, e.g. 45700000 becomes 45.7.
				secondLatitude = (double) p.getLatitudeE6() / 1000000;
				secondLongitude = (double) p.getLongitudeE6() / 1000000;
				// Rounds both latitude bounds inward to whole degrees: taps at 45.7 and 43.2 give
				// mLat1 = 45 and mLat2 = 44, whichever corner was tapped first.
				if(firstLatitude>=secondLatitude){
					mLat1 = (int) Math.floor(firstLatitude);
					mLat2 = (int) Math.floor(secondLatitude) + 1;
				}else{
					mLat1 = (int) Math.floor(secondLatitude);
					mLat2 = (int) Math.floor(firstLatitude) + 1;
				}
				// Rounds longitude bounds inward as well: -5.5 and 2.3 give mLong1 = floor(-5.5)+1
				// = -5 and mLong2 = 2.
				if(firstLongitude<=secondLongitude){
					mLong1 = (int) Math.floor(firstLongitude) + 1;
					mLong2 = (int) Math.floor(secondLongitude);
				}else{
					mLong1 = (int) Math.floor(secondLongitude) + 1;
					mLong2 = (int) Math.floor(firstLongitude);
				}
				secondPoint = new GeoPoint(p.getLatitudeE6(),p.getLongitudeE6());
				
				
			}else{
				firstLatitude = (double) p.getLatitudeE6() / 1000000;
				firstLongitude = (double) p.getLongitudeE6() / 1000000;
				firstPoint = new GeoPoint(p.getLatitudeE6(),p.getLongitudeE6());
			}

		return true;
	}
	
	
}
