/*
 * Lays out three NumberPickers side by side in a horizontal row: hours 0..23, then minutes and
 * seconds 0..59. Each shows two digits. setTime pushes the three values in, and the getters read
 * back whatever the pickers show at that moment.
 */
package com.valtarel.util;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * A 24 h time picker with hours, minutes and seconds.
 */
public class TimePickerWithSeconds extends FrameLayout {

	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;
	private final NumberPicker secondPicker;

	public TimePickerWithSeconds(Context context) {
		super(context);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		hourPicker = newPicker(context, 23);
		minutePicker = newPicker(context, 59);
		secondPicker = newPicker(context, 59);
		row.addView(hourPicker);
		row.addView(minutePicker);
		row.addView(secondPicker);
		addView(row);
	}

	private static NumberPicker newPicker(Context context, int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		// Shows 5 as "05"; Locale.US keeps the digits ASCII.
		picker.setFormatter(value -> String.format(Locale.US, "%02d", value));
		return picker;
	}

	public void setTime(int hour, int minute, int second) {
		// Values are not range-checked here; out-of-range input is left to NumberPicker.setValue.
		hourPicker.setValue(hour);
		minutePicker.setValue(minute);
		secondPicker.setValue(second);
	}

	public int getHour() {
		return hourPicker.getValue();
	}

	public int getMinute() {
		return minutePicker.getValue();
	}

	public int getSecond() {
		return secondPicker.getValue();
	}
}
