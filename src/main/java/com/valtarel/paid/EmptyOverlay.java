package com.valtarel.paid;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An overlay that draws nothing.
 */
public class EmptyOverlay extends Overlay {
	
	/** The context. */
	public Context context;

	/**
	 * Instantiates a new empty overlay.
	 *
	 * @param context the context
	 */
	public EmptyOverlay(Context context) {
		super(context);
		// The context is stored but never read here, and draw() renders nothing on either pass.
		this.context = context;
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.Overlay#draw(android.graphics.Canvas, org.osmdroid.views.MapView, boolean)
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

	}

}
