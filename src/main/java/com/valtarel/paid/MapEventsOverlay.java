package com.valtarel.paid;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * This overlay draws nothing. It turns taps and long presses into geo points and passes them to
 * the receiver. The receiver's return value decides whether the event is consumed.
 */
public class MapEventsOverlay extends Overlay {
	public MapEventsReceiver receiver;

	public MapEventsOverlay(Context ctx, MapEventsReceiver receiver) {
		super(ctx);
		this.receiver = receiver;
	}

	/**
	 * Override the single tap to handle a tap.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
		// Event coordinates are truncated to whole pixels before projection.
		IGeoPoint pt = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
		return receiver.singleTapUpHelper(pt);
	}

	/**
	 * Override the long press event to handle a long press.
	 */
	@Override
	public boolean onLongPress(MotionEvent event, MapView mapView) {
		IGeoPoint pt = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
		return receiver.longPressHelper(pt);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// nothing to draw, this overlay only handles events
	}
}
