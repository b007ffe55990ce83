/*
 * Keeps one Matrix for the image and applies it after every change. Two-finger scale gestures
 * scale around their focus point, and one-finger moves shift the image by how far the finger
 * travelled since the last event. lastX and lastY hold that last point across events.
 */
package com.valtarel.util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view the user zooms with two fingers and pans with one, to read a satellite image or
 * a weather chart.
 */
public class ZoomableImageView extends AppCompatImageView {

	private final Matrix imageMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Other scale types would replace the matrix set on this view.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Factors compound: two steps of 1.1 give 1.21, and the point under the fingers
				// stays fixed.
				imageMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(imageMatrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress below is current.
		scaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = event.getX();
			lastY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			// When one of two fingers lifts, the anchor moves to the one left down; without this
			// the next move would jump by the distance between them.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(remaining);
			lastY = event.getY(remaining);
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
			// getX and getY read pointer 0; moves made during a scale are skipped.
			imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			setImageMatrix(imageMatrix);
			lastX = event.getX();
			lastY = event.getY();
		}
		// Every touch is consumed, so gestures never reach parent views.
		return true;
	}
}
