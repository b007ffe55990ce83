/*
 * A LinearLayout whose dispatchDraw only delegates to the superclass, so its children draw exactly
 * as in a plain LinearLayout.
 */
package com.valtarel.paid;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DatesOverlay extends LinearLayout {

	public DatesOverlay(Context context) {
		super(context);
	}

	public DatesOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
}
