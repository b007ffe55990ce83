/*
 * Keeps an int between mMin and mMax and edits it in a dialog holding a label over a seek bar. The
 * bar's range starts at zero, so it works on offsets from mMin: progress = value - mMin going in
 * and value = progress + mMin coming out. mSeekBar and mValueText exist only once
 * onCreateDialogView has built the dialog, so the seek listener and onDialogClosed check them for
 * null. Subclasses change only how the label reads, through formatValue.
 */
package com.valtarel.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An integer preference set with a seek bar in a dialog. Reads android:max and android:min
 * (defaults 100 and 0) and android:defaultValue; the value is stored as an int.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	protected int mMin;
	protected int mMax;
	protected int mValue;
	protected SeekBar mSeekBar;
	protected TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With no attributes the defaults 100 and 0 are used; with attributes, a missing max or
		// min also falls back to them.
		mMax = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		mMin = attrs == null ? 0 : attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// An android:defaultValue that cannot be read as an int becomes mMin.
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// A restore reads the stored int and falls back to the current mValue; a fresh start takes
		// the XML default, or mMin when there is none. The cast relies on onGetDefaultValue having
		// returned an Integer.
		mValue = restoreValue ? getPersistedInt(mValue) : (defaultValue == null ? mMin : (Integer) defaultValue);
		// The first default is written at once, so later reads find a stored value.
		if (!restoreValue) persistInt(mValue);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		mValueText = new TextView(getContext());
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setTextSize(24);
		layout.addView(mValueText);
		mSeekBar = new SeekBar(getContext());
		// Example: min 5 and max 30 give a bar of 0..25, and a value of 12 shows as progress 7.
		mSeekBar.setMax(mMax - mMin);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar);
		// This runs after setMax, so a progress above the bar's initial range is not cut off.
		mSeekBar.setProgress(mValue - mMin);
		mValueText.setText(formatValue(mValue));
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && mSeekBar != null) {
			int value = mSeekBar.getProgress() + mMin;
			// The change listener may refuse the value; only an accepted one is clamped, stored
			// and shown.
			if (callChangeListener(value)) setProgress(value);
		}
	}

	protected String formatValue(int value) {
		return String.valueOf(value);
	}

	public void setProgress(int value) {
		// Clamps into the range: with min 0 and max 100, setProgress(120) stores 100.
		mValue = Math.max(mMin, Math.min(mMax, value));
		persistInt(mValue);
		notifyChanged();
	}

	public int getProgress() {
		return mValue;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Updates the label live while dragging; nothing is stored until the dialog closes with
		// OK.
		if (mValueText != null) mValueText.setText(formatValue(progress + mMin));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
