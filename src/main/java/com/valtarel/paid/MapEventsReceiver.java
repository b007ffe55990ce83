package com.valtarel.paid;

import org.osmdroid.api.IGeoPoint;

/**
 * Receives the map's taps and long presses from MapEventsOverlay, as geo points. Returns true when
 * it used the event.
 */
public interface MapEventsReceiver {
	boolean singleTapUpHelper(IGeoPoint p);

	boolean longPressHelper(IGeoPoint p);
}
