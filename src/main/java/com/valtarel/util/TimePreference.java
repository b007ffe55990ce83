/*
 * Keeps the time as a "HH:mm" string. The dialog builds a 24-hour TimePicker preset from the
 * stored string, and OK writes the picker's hour and minute back in that format if the change
 * listener accepts it.
 */
package com.valtarel.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A time preference picked in a dialog (24 h), stored as a "HH:mm" string.
 */
public class TimePreference extends DialogPreference {

	private String mTime = "00:00";
	private TimePicker mPicker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a string and may be null.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// The fallback is the XML default, or "00:00" when there is none.
		String fallback = defaultValue != null ? (String) defaultValue : mTime;
		mTime = restoreValue ? getPersistedString(fallback) : fallback;
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new TimePicker(getContext());
		mPicker.setIs24HourView(true);
		// The picker reads the stored string, not mTime. A string without a colon fails on
		// parts[1] and a non-number fails parsing; both are caught below.
		String[] parts = getPersistedString(mTime).split(":");
		try {
			mPicker.setHour(Integer.parseInt(parts[0]));
			mPicker.setMinute(Integer.parseInt(parts[1]));
		} catch (RuntimeException e) {
			// an unreadable stored time leaves the picker at its default
		}
		return mPicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && mPicker != null) {
			// Example: 7 and 5 are stored as "07:05".
			String time = String.format(Locale.US, "%02d:%02d", mPicker.getHour(), mPicker.getMinute());
			if (callChangeListener(time)) setTime(time);
		}
	}

	public void setTime(String time) {
		mTime = time;
		persistString(time);
		notifyChanged();
	}
}
