/*
 * Shrinks text to fit the view's inner height. Each text change restores the original size and
 * requests layout. onLayout then calls fitText, which lowers the size 1px at a time, re-measuring
 * after each step, until the laid-out text fits or the 8sp floor is reached.
 */
package com.valtarel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shrinks its text, down to a minimum size, until it fits its height.
 */
public class AutoResizeTextView extends AppCompatTextView {

    public static final float MIN_TEXT_SIZE_SP = 8;

    public float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The guard skips calls made from the TextView constructor, before maxTextSize is
        // assigned. Resetting to full size lets new text regrow before fitText shrinks it again.
        if (maxTextSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
            requestLayout();
        }
    }

    public void fitText() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Converts the 8sp floor to pixels using the current display metrics, so it scales with
        // the user's font setting.
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        if (height <= 0 || getLayout() == null) return;
        float size = getTextSize();
        while (getLayout().getHeight() > height && size > min) {
            size = Math.max(min, size - 1);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // Re-measuring at the fixed view size rebuilds getLayout(), so the next loop test sees
            // the height at the new size.
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        }
    }
}
