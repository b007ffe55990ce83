/*
 * Keeps a one-line AppCompatTextView at the largest size, not above its layout size, whose
 * measured text width fits the inner width. It recomputes on every text or size change. Sizes
 * found are cached per text length while the width stays the same.
 */
package com.valtarel.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line TextView whose text shrinks, from the size set in its layout, until it fits the
 * view's width. With the size cache on, the size found for a text length is reused.
 */
public class AutoFitTextView extends AppCompatTextView {
	/**
	 * Floor of the shrink loop: text still too wide at this size is left overflowing.
	 */
	private static final float MIN_TEXT_SIZE_PX = 8f;

	private final float maxTextSize;
	private final SparseArray<Float> sizeCache = new SparseArray<Float>();
	private boolean enableSizeCache = true;
	/**
	 * The cache is valid for one inner width only; any other width clears it in refit.
	 */
	private int cachedWidth;

	public AutoFitTextView(Context context) {
		this(context, null);
	}

	public AutoFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		setMaxLines(1);
	}

	public void setEnableSizeCache(boolean enable) {
		enableSizeCache = enable;
		sizeCache.clear();
		refit();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refit();
	}

	private void refit() {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Before layout the width is 0, so nothing is fitted until onSizeChanged reports a real
		// width.
		if (width <= 0 || maxTextSize == 0) return;
		if (width != cachedWidth) {
			sizeCache.clear();
			cachedWidth = width;
		}
		String text = getText().toString();
		// Keyed by length, not content, so two texts of equal length share one size even if their
		// glyph widths differ.
		Float size = enableSizeCache ? sizeCache.get(text.length()) : null;
		if (size == null) {
			TextPaint paint = new TextPaint(getPaint());
			float s = maxTextSize;
			paint.setTextSize(s);
			// Steps down 1px at a time. For example, a 20px start with text measuring 120px in a
			// 100px width shrinks until the measurement is at most 100 or the size reaches 8.
			while (s > MIN_TEXT_SIZE_PX && paint.measureText(text) > width) {
				s -= 1f;
				paint.setTextSize(s);
			}
			size = s;
			if (enableSizeCache) sizeCache.put(text.length(), size);
		}
		// Setting an unchanged size is skipped, avoiding a needless relayout.
		if (size != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
