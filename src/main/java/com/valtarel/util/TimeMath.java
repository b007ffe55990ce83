/*
 * Converts durations given in hours or milliseconds into localized text made of day, hour, minute
 * and second counts, with each count followed by its singular or plural label from the app's
 * string resources. The hour-based methods convert to milliseconds by truncation and delegate to
 * the millisecond formatters. Those formatters split the value by integer division, carry
 * overflowing units upward and append only the units that are greater than zero.
 */
package com.valtarel.util;

import android.content.Context;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

public class TimeMath {

    public static String getHoursStringDDHHMM(double hours)
    {
        // The cast truncates toward zero; for example, 1.5 hours becomes 5,400,000 ms.
        long mHigh = (long) (((hours * 60) * 60) * 1000);
        return getTimeStringDDHHMM(mHigh);

    }

    public static String getHoursStringDDHHMMSS(double hours)
    {
        long mHigh = (long) (((hours * 60) * 60) * 1000);
        return getTimeStringDDHHMMSS(mHigh);

    }



    public static String getTimeStringDDHHMM(long remainingMilis)
    {
        Context mContext = SailGribApp.getAppContext();
        long tmpJours;
        long tmpHeures;
        long tmpMin;

        // A count of 1 selects the singular label, a count above 1 the plural label, and 0 or
        // negative counts are left out, so an input of 0 ms returns an empty string.
        tmpJours =  remainingMilis / (24L  * 3600L * 1000L);
        //heures qui restent - jours * 24
        tmpHeures = remainingMilis / (3600L * 1000L) - tmpJours * 24;
        //minutes arrondies qui restent - heures * 60 - jours * 24 * 60
        tmpMin = (remainingMilis + 29999L) / (60L * 1000L) - tmpHeures * 60 - tmpJours * 24 * 60;

        // A minute count of 60 can only come from the rounding above, and carrying it into hours
        // can in turn push hours to 24.
        if (tmpMin == 60){
            tmpHeures = tmpHeures + 1;
            tmpMin = 0;
        }
        if (tmpHeures == 24){
            tmpJours = tmpJours + 1;
            tmpHeures = 0;
        }

        String resultat = "";
        if (tmpJours > 0 && tmpJours < 2)
        {
            resultat = resultat + tmpJours + mContext.getString(R.string.weatherrouting_show_route_day);
        }
        else if (tmpJours > 0 && tmpJours > 1)
        {
            resultat = resultat + tmpJours + mContext.getString(R.string.weatherrouting_show_route_days);
        }

        if (tmpHeures > 0 && tmpHeures < 2)
        {
            resultat = resultat + tmpHeures + mContext.getString(R.string.weatherrouting_show_route_hour);
        }
        else if (tmpHeures > 0 && tmpHeures > 1)
        {
            resultat = resultat + tmpHeures + mContext.getString(R.string.weatherrouting_show_route_hours);
        }
        if (tmpMin > 0 && tmpMin < 2)
        {
            resultat = resultat + tmpMin + mContext.getString(R.string.weatherrouting_show_route_minute);
        }
        else if (tmpMin > 0 && tmpMin > 1)
        {
            resultat = resultat + tmpMin + mContext.getString(R.string.weatherrouting_show_route_minutes);
        }

        return resultat;

    }

    public static String getTimeStringDDHHMMSS(long remainingMilis)
    {
        Context mContext = SailGribApp.getAppContext();
        // Unlike the minute formatter, this one truncates at every unit and does not round.
        long tmpJours   =  remainingMilis / (24L * 3600L * 1000L);
        long tmpHeures  =  remainingMilis / (3600L * 1000L) - tmpJours * 24;
        long tmpMin     =  remainingMilis / (60L * 1000L) - tmpHeures * 60 - tmpJours * 24 * 60;
        long tmpSecs    =  remainingMilis / 1000L - tmpMin * 60 - tmpHeures * 3600 - tmpJours * 24 * 3600;

        if (tmpSecs == 60){
            tmpMin = tmpMin + 1;
            tmpSecs = 0;
        }
        if (tmpMin == 60){
            tmpHeures = tmpHeures + 1;
            tmpMin = 0;
        }
        if (tmpHeures == 24){
            tmpJours = tmpJours + 1;
            tmpHeures = 0;
        }
        String resultat = "";
        if (tmpJours > 0 && tmpJours < 2)
        {
            resultat = resultat + tmpJours + mContext.getString(R.string.weatherrouting_show_route_day);
        }
        else if (tmpJours > 0 && tmpJours > 1)
        {
            resultat = resultat + tmpJours + mContext.getString(R.string.weatherrouting_show_route_days);
        }

        if (tmpHeures > 0 && tmpHeures < 2)
        {
            resultat = resultat + tmpHeures + mContext.getString(R.string.weatherrouting_show_route_hour);
        }
        else if (tmpHeures > 0 && tmpHeures > 1)
        {
            resultat = resultat + tmpHeures + mContext.getString(R.string.weatherrouting_show_route_hours);
        }
        if (tmpMin > 0 && tmpMin < 2)
        {
            resultat = resultat + tmpMin + mContext.getString(R.string.weatherrouting_show_route_minute);
        }
        else if (tmpMin > 0 && tmpMin > 1)
        {
            resultat = resultat + tmpMin + mContext.getString(R.string.weatherrouting_show_route_minutes);
        }
        // under ten minutes: show minutes and seconds only
        if (tmpJours == 0 && tmpHeures == 0 && tmpMin < 10){
            if (tmpMin > 1) {
                resultat = tmpMin + mContext.getString(R.string.weatherrouting_show_route_minutes);
            } else if (tmpMin == 1) {
                resultat = tmpMin + mContext.getString(R.string.weatherrouting_show_route_minute);
            }
            // Seconds are always appended in this branch, even when they are 0, so 0 ms gives "0"
            // followed by the seconds label, and 125,000 ms gives "2" plus the minutes label plus
            // "5" plus the seconds label.
            resultat = resultat + tmpSecs + mContext.getString(R.string.weatherrouting_show_route_secondes);
        }
        return resultat;

    }

    public static long getMilliFromHours(double hours)
    {
        // This is the same truncating conversion used by the two hour-based formatters above.
        return (long) (((hours * 60) * 60) * 1000);
    }
}
