/*
 * Radio button that feeds every touch to a GestureDetector that logs double taps, while keeping
 * normal click and check handling.
 */
package com.valtarel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RadioButton;

public class RadioButtonDoubleTap extends RadioButton {

    GestureDetector gestureDetector;
    public RadioButtonDoubleTap(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, new DoubleTapListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        // The widget's own handling runs even when the detector consumed the event, so single taps
        // still check the button.
        return super.onTouchEvent(event) || handled;
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Log.d("Double Tap", "Tapped at: (" + event.getX() + "," + event.getY() + ")");
            return true;
        }
        @Override
        public boolean onDown(MotionEvent event){
            return true;
        }
    }
}
