/*
 * Turns chart x values into clock labels by adding each value to startTimestamp as a millisecond
 * offset and printing the result as HH:mm:ss. The use_gmt preference, read on every call, chooses
 * between UTC and the default time zone. A change in that setting therefore shows at the next
 * redraw. If startTimestamp is never set, offsets are counted from the epoch.
 */
package com.valtarel.graph;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.valtarel.paid.SailGribApp;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeAxisValueFormatter implements IAxisValueFormatter {
    public long startTimestamp;
    public DateTimeFormatter utcFormatter;
    public DateTimeFormatter localFormatter;
    public DateTimeFormatter utcDateFormatter;
    public SharedPreferences preferences;

    public TimeAxisValueFormatter() {
        utcFormatter = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC);
        localFormatter = DateTimeFormat.forPattern("HH:mm:ss");
        utcDateFormatter = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss").withZone(DateTimeZone.UTC);
        // Preferences come from the application context, which must be available when this is
        // constructed.
        preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // longValue drops the fraction, so 1500.9 becomes 1500 ms past startTimestamp.
        long convertedValue = this.startTimestamp + Float.valueOf(value).longValue();
        if (preferences.getBoolean("use_gmt", false)) {
            return utcFormatter.print(convertedValue);
        } else {
            return localFormatter.print(convertedValue);
        }

    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }
}
