package com.valtarel.paid;

import android.graphics.drawable.Drawable;

import com.valtarel.tide.TideItemizedOverlay;

import org.osmdroid.views.MapView;

/**
 * Markers rotated by a bearing (the routing boat, the pivot point): a TideItemizedOverlay,
 * which draws any marker that way.
 */
public class MyItemizedOverlay extends TideItemizedOverlay {

	public MyItemizedOverlay(Drawable marker, MapView mapView) {
		super(marker, mapView);
	}
}
