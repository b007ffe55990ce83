package com.valtarel.util;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * A SeekBarPreference whose stored int is tenths: the dialog shows value / 10 with one decimal.
 */
public class SeekBarDecimalPreference extends SeekBarPreference {

	public SeekBarDecimalPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String formatValue(int value) {
		return String.format(Locale.US, "%.1f", value / 10.0);
	}
}
