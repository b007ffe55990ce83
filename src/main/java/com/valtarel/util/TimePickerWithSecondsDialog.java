/*
 * Shows a TimePickerWithSeconds preset to the given time as the dialog body. OK reads the three
 * pickers and passes them to the listener, and Cancel cancels the dialog.
 */
package com.valtarel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog to pick a time with seconds; OK hands it to the listener.
 */
public class TimePickerWithSecondsDialog extends AlertDialog {

	public interface OnTimeSetListener {
		void onTimeSet(TimePickerWithSeconds view, int hourOfDay, int minute, int seconds);
	}

	private final TimePickerWithSeconds mPicker;

	public TimePickerWithSecondsDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, int seconds, boolean is24HourView) {
		super(context);
		mPicker = new TimePickerWithSeconds(context);
		mPicker.setTime(hourOfDay, minute, seconds);
		setView(mPicker);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface dialog, int which) -> {
			// The values sent are those the pickers show when OK is pressed, not the ones passed
			// in; with a null listener, OK only closes the dialog.
			if (listener != null) listener.onTimeSet(mPicker, mPicker.getHour(), mPicker.getMinute(), mPicker.getSecond());
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface dialog, int which) -> dialog.cancel());
	}
}
