package com.valtarel.weather_routing.overlay;

import android.content.Context;

import com.valtarel.paid.MyPathOverlayOld;

/**
 * A Virtual Regatta boat's path (micro-degree points) drawn as a line in one colour.
 */
public class PathVrOverlay extends MyPathOverlayOld {

	public PathVrOverlay(int color, Context context) {
		super(color, context);
	}
}
