/*
 * A DialogPreference that stores a "yyyy.MM.dd" date string. onSetInitialValue sets mDate from the
 * stored value or the fallback. The dialog opens a DatePicker on the persisted date. A positive
 * close formats the picked date and saves it through setDate, unless a change listener rejects it.
 */
package com.valtarel.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A date preference picked in a dialog, stored as a "yyyy.MM.dd" string.
 * Without a stored or default value it holds today's date.
 */
public class DatePreference extends DialogPreference {

	public static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("yyyy.MM.dd");

	private String mDate;
	private DatePicker mPicker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a raw string, expected in FORMAT.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// The XML default wins over today. restoreValue picks the persisted string, falling back
		// to that value.
		String fallback = defaultValue != null ? (String) defaultValue : FORMAT.print(new LocalDate());
		mDate = restoreValue ? getPersistedString(fallback) : fallback;
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new DatePicker(getContext());
		LocalDate date = getLocalDate();
		// DatePicker months run 0 to 11 while Joda months run 1 to 12, hence the minus 1 here and
		// the plus 1 when reading back.
		mPicker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
		return mPicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && mPicker != null) {
			String date = FORMAT.print(new LocalDate(mPicker.getYear(), mPicker.getMonth() + 1, mPicker.getDayOfMonth()));
			// A listener returning false vetoes the change, and nothing is stored.
			if (callChangeListener(date)) setDate(date);
		}
	}

	private LocalDate getLocalDate() {
		try {
			// Text that is unparsable or null falls back to today's date rather than failing the
			// dialog.
			return FORMAT.parseLocalDate(getPersistedString(mDate));
		} catch (IllegalArgumentException | NullPointerException e) {
			return new LocalDate();
		}
	}

	public void setDate(String date) {
		mDate = date;
		persistString(date);
		// Refreshes any summary or view bound to this preference.
		notifyChanged();
	}
}
