/*
 * Radio group that sends its own touches only to a GestureDetector that logs double taps.
 */
package com.valtarel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RadioGroup;

public class RadioGroupDoubleTap extends RadioGroup {

    GestureDetector gestureDetector;
    public RadioGroupDoubleTap(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, new DoubleTapListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // RadioGroup's own touch handling is bypassed; the result comes only from the detector.
        return gestureDetector.onTouchEvent(event);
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
