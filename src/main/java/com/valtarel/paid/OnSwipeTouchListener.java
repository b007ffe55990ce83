/*
 * Turns horizontal flings on a view into onSwipeLeft and onSwipeRight calls, which do nothing here
 * until overridden. onTouch passes each event to a GestureDetector whose listener claims every
 * down event. That makes onTouch return true for the down, so the view keeps receiving the rest of
 * the gesture and the fling can be seen.
 */
package com.valtarel.paid;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    public final GestureDetector gestureDetector;

    public OnSwipeTouchListener (Context ctx){
        gestureDetector = new GestureDetector(ctx, new SwipeGestureListener());
    }

    public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener{

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // Determines the fling velocity and then fires the appropriate swipe event accordingly
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    result = true;
                }
            } 

            return result;
        }

    }
    

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean eventConsumed = false;
		// A NullPointerException is printed and the event reported as not consumed.
		try{
		eventConsumed = gestureDetector.onTouchEvent(event);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return eventConsumed;
	}

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

}
