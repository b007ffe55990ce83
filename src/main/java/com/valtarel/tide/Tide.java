/*
 * Predicts sea level at a harbor from a harmonic model of 21 constituents plus a mean level, all
 * held in static state. init_calHeight must run first: it sets the astronomical base arguments and
 * speeds and builds harmonicTable from the harbor's amplitudes, phases, mean level and clock
 * offset read through DB_Tides. calHeightPrincipal sums the constituents for one instant, and
 * calSlope gives their time derivative. calHLTides walks that slope in half-hour steps to place
 * high and low waters, which the closest-tide, percent and interpolation methods then use. Every
 * evaluation overwrites the shared currentArgs and referenceTime.
 */
package com.valtarel.tide;

import android.content.Context;
import android.util.Log;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Tide {
    public static final String TAG = "Tide";
    /**
     * Set by init_calHeight and queried there for the harbor's amplitudes, phases, mean level and
     * offset.
     */
    public static DB_Tides tideDatabase;
    public static int harborId;
    /**
     * Harbor clock offset in milliseconds (database hours times 3,600,000), added to the instant
     * before the harmonic arguments are computed.
     */
    public static double timeZoneOffset;

    public static double degToRad = (Math.PI / 180d);
    public static double twoPi = (2d * Math.PI);
    /**
     * Reassigned to 1980-01-01 UTC by each calHeightPrincipal or calSlope call; the day count xx
     * is measured from it.
     */
    public static DateTime referenceTime;
    /**
     * Phase of each of the six astronomical arguments at the reference time, in radians; index 0
     * stays 0.
     */
    public static double[] baseArgs = new double[6];
    /**
     * Scratch array holding the arguments at the instant being evaluated; every call rewrites it,
     * so it only describes the most recent instant.
     */
    public static double[] currentArgs = new double[6];
    /**
     * Rates in radians per day; index 0 is one full turn per day, so the derivative from calSlope
     * is per day.
     */
    public static double[] angularSpeeds = new double[6];
    /**
     * 22 rows by 11 columns: rows 0-20 are constituents, and row 21 holds the mean level in column
     * 7; the column meanings are listed where the table is built.
     */
    public static double[][] harmonicTable;

    /**
     * Used only by getHLTypeString to look up localized labels.
     */
    public static Context appContext;

    /**
     * One sample or extremum. type is 1 for high water, -1 low, 2 rising, -2 falling and 0 unset,
     * matching getHLTypeString; percent, previousHeight and nextHeight are filled only by
     * calHeight and calHeightInterpol.
     */
    public static class TidePoint2 {
        public double percent = 0;
        public double previousHeight = 0;
        public double nextHeight = 0;

        public DateTime time = new DateTime(1980, 1, 1, 0, 0, 0, DateTimeZone.UTC);
        public Double height = 0d;
        public int type = 0;
    }

    static {
        // Captured once, when the class is first loaded.
        appContext = SailGribApp.getAppContext();
    }

    /**
     * Maps mult_factor_ht, times 100, from the reference range in row 0 of aiHighs onto the
     * matching range in row 0 of aiLows by linear interpolation, then scales by 0.01. type -1
     * reads columns 2 and 3, any other type columns 1 and 0. Example: high range 300 to 500, low
     * range 100 to 200, factor 4: (400-300)/200 = 0.5, giving 150, returned as 1.5.
     */
    public static double adjustHeight(int type, Double mult_factor_ht, double[][] aiHighs, double[][] aiLows) {
        double l_dRefTimeLow2, l_dRefTimeHigh2, l_dRefLow, l_dRefHigh, miab, miba, miooa;

        if (type == -1) // if return row 0
        {
            l_dRefHigh = aiHighs[0][2];
            l_dRefTimeHigh2 = aiHighs[0][3];
            l_dRefLow = aiLows[0][2];
            l_dRefTimeLow2 = aiLows[0][3];
        }
        else // if return row 1
        {
            l_dRefHigh = aiHighs[0][1];
            l_dRefTimeHigh2 = aiHighs[0][0];
            l_dRefLow = aiLows[0][1];
            l_dRefTimeLow2 = aiLows[0][0];
        }

        miab = mult_factor_ht * 100 - l_dRefHigh;
        miooa = l_dRefTimeHigh2 - l_dRefHigh;
        miba = l_dRefLow + (l_dRefTimeLow2 - l_dRefLow) * miab / miooa;

        return miba * 0.01;
    }

    /**
     * Returns a weighted average, not a time: two row-1 values of aiLows are weighted by squared
     * sines of the day count since 1900, shifted by two row-1 values of aiHighs. type -1 reads
     * columns 2 and 3, otherwise columns 1 and 0. When both weights are zero the quotient is 0/0
     * and the result is NaN.
     */
    public static double adjustTime(int type, DateTime time, double[][] aiHighs, double[][] aiLows) {
        double l_dRefPeriodLow2, l_dRefPeriodHigh2, l_dRefAmpLow2, l_dRefAmpHigh2;

        final DateTime epoch1900 = new DateTime(1900, 1, 1, 0, 0, 0, DateTimeZone.UTC);
        // 86,400,000 ms per day, so miab is a fractional day count; each squared sine below
        // repeats every half day of it.
        double miab = (time.getMillis() - epoch1900.getMillis()) / 86400000.0; // tide constant epoch is 1/1/1900
        double miba, mibanu, mibadu, mibda, mibdo;

        if (type == -1) // if return row 0
        {
            l_dRefAmpHigh2 = aiHighs[1][2];
            l_dRefPeriodHigh2 = aiHighs[1][3];
            l_dRefAmpLow2 = aiLows[1][2];
            l_dRefPeriodLow2 = aiLows[1][3];
        }
        else // if return row 1
        {
            l_dRefAmpHigh2 = aiHighs[1][1];
            l_dRefPeriodHigh2 = aiHighs[1][0];
            l_dRefAmpLow2 = aiLows[1][1];
            l_dRefPeriodLow2 = aiLows[1][0];
        }

        mibda = Math.pow(Math.sin(twoPi * (miab - l_dRefPeriodHigh2)), 2);
        mibdo = Math.pow(Math.sin(twoPi * (miab - l_dRefAmpHigh2)), 2);
        // The pairing crosses: the low amplitude value takes the weight built from the high period
        // value, and the low period value the weight built from the high amplitude value.
        mibanu = l_dRefAmpLow2 * mibda + l_dRefPeriodLow2 * mibdo;
        mibadu = mibda + mibdo;
        miba = mibanu / mibadu;

        return miba;
    }

    /*
         * Returns: 
         * int: number of minutes elapsed since the closest high tide.
         * If return < 0 that tide is still to come	
         */
    public static int calClosestHighTide(long time, boolean isLocalTime) {
        // Extremums come from calHLTides, so with isLocalTime the search spans 12 hours before to
        // 36 hours after time, otherwise the next 24 hours.
        ArrayList<TidePoint2> tides = new ArrayList<>();
        tides = calHLTides(time, isLocalTime);
        // With no extremum found the method reports 0, the same as a high water exactly at time.
        if (tides.size() == 0)
            return 0;

        long previousTide = Long.MAX_VALUE;
        // If the list holds no high water, this first entry, whatever its type, is what gets
        // measured.
        long tideValue = tides.get(0).time.getMillis();

        for (TidePoint2 tp : tides) {
            // Only high waters (type 1) replace the candidate, so previousTide is the distance to
            // the nearest high water seen so far.
            if (Math.abs(time - tp.time.getMillis()) < previousTide)
                if (tp.type == 1) {
                    tideValue = tp.time.getMillis();
                    previousTide = Math.abs(time - tp.time.getMillis());
                }
        }

        // Positive when the high water is past, negative when it is ahead; the cast truncates
        // toward zero, so 90.6 minutes ago gives 90.
        int result = (int) ((time - tideValue) / 60000.0);
        return result;
    }

    /**
     * Scans about a day of heights at half-hour steps for local maxima, refines each peak with a
     * parabola and returns the coefficient (peak height times 100, rounded up) of the peak nearest
     * to time. At least one peak must fall between 0.5 and 23 hours after time, otherwise
     * highTideTimes.get(0) throws IndexOutOfBoundsException.
     */
    public static int calClosestHighTideCoeff(long time) {
        double level = 0;
        double level_before, level_after;
        // level_before, level_after and level form a sliding three-sample window whose middle
        // sample is level_after.
        long time2h = (long) (time + 0.5 * 3600000);
        level_before = calHeightPrincipal(time);
        level_after = calHeightPrincipal(time2h);
        ArrayList<Integer> coeffTides = new ArrayList<>();
        ArrayList<Long> highTideTimes = new ArrayList<>();
        long peakTime;

        // i from 3 to 48 samples 1 to 23.5 hours ahead; the middle sample sits (i-2) half-hours
        // after time.
        for (int i = 3; i <= 48; i++) {
            level = calHeightPrincipal((long) (time + (i - 1) * 0.5 * 3600000));
            if (level_after > level_before && level_after > level) {
                // Parabola vertex: 1/96 day is 15 minutes, half a step, so the peak lies 15 min
                // times (level - level_before)/(2·level_after - level_before - level) from the
                // middle sample. Example: samples 1.0, 1.2, 1.1 give 0.1/0.3, so 5 minutes after
                // it.
                peakTime = (long) (time + 0.5 * (i - 2) * 3600000 + ((level - level_before) / (2 * level_after - level_before - level)) / 96 * 86400000);
                coeffTides.add((int) Math.ceil(0 + calHeightPrincipal(peakTime) * 100));
                highTideTimes.add(peakTime);
            }
            level_before = level_after;
            level_after = level;
        }
        // coeffTides and highTideTimes are filled together, so an index into one addresses the
        // same peak in the other.
        long previousTide = Math.abs(time - highTideTimes.get(0));
        int coeff_tide = 0;
        int i = 0;
        for (long tp : highTideTimes) {
            // Strict comparison: on a tie the earlier peak keeps the index.
            if (Math.abs(time - tp) < previousTide) {
                previousTide = Math.abs(time - tp);
                coeff_tide = i;
            }
            i++;
        }
        return coeffTides.get(coeff_tide);
    }

    /*
         * Returns: 
         * int: number of minutes elapsed since the closest low tide.
         * If return < 0 that tide is still to come	
         */
    public static int calClosestLowTide(long time, boolean isLocalTime) {
        // Same search as calClosestHighTide restricted to low waters (type -1). The list is read
        // at index 0 before any check, so calHLTides must find at least one extremum.
        ArrayList<TidePoint2> tides = new ArrayList<>();
        tides = calHLTides(time, isLocalTime);

        long previousTide = Long.MAX_VALUE;
        long tideValue = tides.get(0).time.getMillis();

        for (TidePoint2 tp : tides) {
            if (Math.abs(time - tp.time.getMillis()) < previousTide)
                if (tp.type == -1) {
                    tideValue = tp.time.getMillis();
                    previousTide = Math.abs(time - tp.time.getMillis());
                }
        }

        // Same sign rule as calClosestHighTide: negative means the low water is still ahead.
        int result = (int) ((time - tideValue) / 60000.0);
        return result;
    }

    /**
     * Same peak scan and parabolic refinement as calClosestHighTideCoeff, returning every
     * coefficient in time order; the list is empty when no peak is found.
     */
    public static ArrayList<Integer> calCoeffTides(long time) {
        double level = 0;
        double level_before, level_after;
        long time2h = (long) (time + 0.5 * 3600000);
        level_before = calHeightPrincipal(time);
        level_after = calHeightPrincipal(time2h);
        ArrayList<Integer> coeffTides = new ArrayList<>();
        long peakTime;

        for (int i = 3; i <= 48; i++) {
            level = calHeightPrincipal((long) (time + (i - 1) * 0.5 * 3600000));
            if (level_after > level_before && level_after > level) {
                peakTime = (long) (time + 0.5 * (i - 2) * 3600000 + ((level - level_before) / (2 * level_after - level_before - level)) / 96 * 86400000);
                coeffTides.add((int) Math.ceil(0 + calHeightPrincipal(peakTime) * 100));
            }
            level_before = level_after;
            level_after = level;
        }
        return coeffTides;
    }

    /**
     * Finds high and low waters as sign changes of calSlope sampled every half hour. With
     * isLocalTime the scan starts 12 hours before time and covers 48 hours (96 steps), otherwise
     * it covers the 24 hours after time (48 steps). Results are in time order, with UTC instants
     * and heights from calHeightPrincipal.
     */
    public static ArrayList<TidePoint2> calHLTides(long time, boolean isLocalTime) {

        ArrayList<TidePoint2> extremums = new ArrayList<>();
        double dhduree;
        double level = 0;
        double slope = 0;
        double cycleSlope = 0;

        if (isLocalTime) {
            time -= 12 * 3600000;
            dhduree = 48;
        }
        else dhduree = 24;

        // slope and time1 always describe the previous sample and are advanced at the end of each
        // step.
        slope = calSlope(time);
        long time1 = time;

        for (double t = 0.5; t <= dhduree; t += 0.5) {
            long time2 = (long) (time + t * 3600000);
            cycleSlope = calSlope(time2);

            // A negative slope reaching zero or above marks a low water. The zero is placed by
            // linear interpolation, time1 - 30 min × slope/(cycleSlope - slope), so slopes -2 and
            // 2 put it 15 minutes after time1. The denominator cannot be zero here, because slope
            // is nonzero and cycleSlope does not share its sign.
            if (slope * cycleSlope <= 0 && slope < 0) {
                // slope changes sign from negative: low tide
                DateTime tideTime = new DateTime(time1 - (long) (0.5 * 3600000 * slope / (cycleSlope - slope)), DateTimeZone.UTC);

                level = calHeightPrincipal(tideTime.getMillis());
                TidePoint2 ext2 = new TidePoint2();
                ext2.type = -1;
                ext2.height = level;
                ext2.time = tideTime;
                extremums.add(ext2);

            }
            else if (slope * cycleSlope <= 0 && slope > 0) {
                // slope changes sign from positive: high tide
                DateTime tideTime = new DateTime(time1 - (long) (0.5 * 3600000 * slope / (cycleSlope - slope)), DateTimeZone.UTC);
                // Mirror case: a positive slope falling to zero or below marks a high water,
                // placed by the same interpolation.
                level = calHeightPrincipal(tideTime.getMillis());
                TidePoint2 ext2 = new TidePoint2();
                ext2.type = 1;
                ext2.height = level;
                ext2.time = tideTime;
                extremums.add(ext2);
            }
            // Both branches need a nonzero previous slope, so a sample whose slope is exactly zero
            // is reported once, by the step reaching it, not again by the step leaving it.
            slope = cycleSlope;
            time1 = time2;

        }
        return extremums;
    }

    //prediction
    public static TidePoint2 calHeight(long time) {
        // Computes the model height at time, classifies the trend from samples 6 minutes (360,000
        // ms) either side, and finds the surrounding extremums from calHLTides(time, true) to
        // express progress between them as a percent.
        DateTime outTime = new DateTime(time, DateTimeZone.UTC);
        double extremum = calHeightPrincipal(time);
        double extremumm30 = calHeightPrincipal((long) (time - 360000.0));
        double extremump30 = calHeightPrincipal((long) (time + 360000.0));

        TidePoint2 tmp = new TidePoint2();
        // Equal neighbours mean a turning point: a height above the earlier sample counts as high
        // water, otherwise as low water.
        if (extremump30 - extremumm30 > 0) tmp.type = 2;
        else if (extremump30 - extremumm30 < 0) tmp.type = -2;
        else if (extremump30 - extremumm30 == 0) {
            if (extremum - extremumm30 > 0)
                tmp.type = 1; // high tide
            else tmp.type = -1;  // low tide
        }

        // The local-time window starts 12 hours back, so the previous extremum is normally in the
        // list.
        ArrayList<TidePoint2> hiloA = calHLTides(time, true);
        TidePoint2 prevHiLo = new TidePoint2();
        TidePoint2 nextHiLo = new TidePoint2();
        for (TidePoint2 ttd : hiloA) {
            // The list is in time order, so the first extremum at or after time is the next one
            // and the last before it is the previous one; if none comes before, prevHiLo keeps its
            // defaults, height 0 at 1980-01-01 UTC.
            if (ttd.time.getMillis() >= time) {
                nextHiLo = ttd;
                break;
            }
            prevHiLo = ttd;
        }
        tmp.height = extremum;
        tmp.time = outTime;

        // percent is the share of the range already covered. Example: previous high 4.0, next low
        // 1.0, height 3.0 gives (4.0-3.0)/(4.0-1.0) = 33.3. If nextHiLo keeps its default type 0,
        // percent stays 0.
        if (nextHiLo.type == -1) {
            tmp.percent = ((prevHiLo.height - extremum) / (prevHiLo.height - nextHiLo.height)) * 100.0;
        }
        else if (nextHiLo.type == 1) {
            tmp.percent = ((extremum - prevHiLo.height) / (nextHiLo.height - prevHiLo.height)) * 100.0;
        }
        tmp.previousHeight = prevHiLo.height;
        tmp.nextHeight = nextHiLo.height;
        return tmp;
    }

    /**
     * Same result shape as calHeight, but the height is interpolated from the caller's extremum
     * list instead of the harmonic model; hiloA must be in time order, as calHLTides returns it.
     */
    public static TidePoint2 calHeightInterpol(long time2, ArrayList<TidePoint2> hiloA) {
        DateTime outTime = new DateTime(time2, DateTimeZone.UTC);
        TidePoint2 prevHiLo = new TidePoint2();
        TidePoint2 nextHiLo = new TidePoint2();

        // Between the bracketing extremums the height follows half a cosine: at prevHiLo's time it
        // equals that height, at nextHiLo's time the next height. Example: 4.0 then 1.0, halfway
        // between, gives 2.5.
        for (TidePoint2 ttd : hiloA) {
            if (ttd.time.getMillis() >= time2) {
                nextHiLo = ttd;
                break;
            }
            prevHiLo = ttd;
        }

        //calculate Interpolation
        double result = 0.5 * (prevHiLo.height + nextHiLo.height + ((prevHiLo.height - nextHiLo.height) * Math.cos(Math.PI * (time2 - prevHiLo.time.getMillis()) / (nextHiLo.time.getMillis() - prevHiLo.time.getMillis()))));
        TidePoint2 tmp = new TidePoint2();
        // Falling whenever the previous extremum is higher, and equal heights count as rising;
        // interpolated points never get type 1 or -1.
        if (prevHiLo.height - nextHiLo.height > 0) tmp.type = -2;
        else tmp.type = 2;
        tmp.height = result;
        tmp.time = outTime;

        // Same percent rule as calHeight, applied to the interpolated height.
        if (nextHiLo.type == -1) {
            tmp.percent = ((prevHiLo.height - result) / (prevHiLo.height - nextHiLo.height)) * 100.0;
        }
        else if (nextHiLo.type == 1) {
            tmp.percent = ((result - prevHiLo.height) / (nextHiLo.height - prevHiLo.height)) * 100.0;
        }
        tmp.previousHeight = prevHiLo.height;
        tmp.nextHeight = nextHiLo.height;

        return tmp;
    }

    public static double calHeightPrincipal(long time) {
        /*Calcule la hauteur de la mer pour un instant time donné:
        Z0 plus la somme des 21 composantes harmoniques, après
        calcul de l'argument de chaque composante
         */
        referenceTime = new DateTime(1980, 1, 1, 0, 0, 0, DateTimeZone.UTC);
        double out = 0;

        // Before init_calHeight, harmonicTable is null; the NullPointerException is caught below
        // and the method returns 0.
        try {
            // The harbor offset shifts time before it becomes a day count; noon UTC on 1980-01-02
            // with offset 0 gives xx = 1.5.
            double xx = (time + timeZoneOffset - referenceTime.getMillis()) / 86400000.0; // xx is the number of days (decimal) since 1/1/1980
            // Only argument 0 is reduced: 2π times the fractional day, so xx = 1.5 gives π. The
            // others grow with xx and are passed to cos unreduced.
            currentArgs[0] = angularSpeeds[0] * (xx - Math.floor(xx)); //  ARG(1)"T" compute T modulo PI*2

            for(int i=1;i<=5;i++) {
                currentArgs[i] = baseArgs[i] + (angularSpeeds[i] * xx);
            }

            //Z0
            out = harmonicTable[21][7] * 0.01;
            for (int w = 0; w <= 20; w++) {
                // Constant phase of the constituent: column 6 in quarter turns (90 degrees each)
                // minus the harbor phase in column 8, converted to radians.
                double yy = Tide.degToRad * ((harmonicTable[w][6] * 90.0d) - harmonicTable[w][8]);
                for (int h = 0; h <= 5; h++) {
                    // Multipliers are whole numbers stored as doubles, and zero multipliers are
                    // skipped.
                    if ((int) harmonicTable[w][h] != 0)
                        yy += currentArgs[h] * ((int) harmonicTable[w][h]);
                }
                // Constituent amplitudes are scaled by 0.001, while the mean level above is scaled
                // by 0.01.
                out += harmonicTable[w][7] * 0.001 * Math.cos(yy);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return out;
    }


    /**
     * Returns 98 model samples every 15 minutes from time through time + 24.25 hours, each typed
     * by comparing heights 15 minutes before and after, as in calHeight. Steps of 0.25 are exact
     * in binary doubles, so the loop ends without drift.
     */
    public static ArrayList<TidePoint2> calHeights(long time) {
        ArrayList<TidePoint2> out = new ArrayList<>();

        for (double t = 0; t <= 24.25; t += 0.25) {
            long time2 = (long) (time + t * 3600000);
            DateTime outTime = new DateTime(time2, DateTimeZone.UTC);
            double extremum = calHeightPrincipal(time2);
            double extremumm30 = calHeightPrincipal((long) (time2 - 0.25 * 3600000));
            double extremump30 = calHeightPrincipal((long) (time2 + 0.25 * 3600000));

            TidePoint2 tmp = new TidePoint2();
            if (extremump30 - extremumm30 > 0) tmp.type = 2;
            else if (extremump30 - extremumm30 < 0) tmp.type = -2;
            else if (extremump30 - extremumm30 == 0) {
                if (extremum - extremumm30 > 0) tmp.type = 1; // high tide
                else tmp.type = -1;  // low tide
            }

            tmp.height = extremum;
            tmp.time = outTime;

            out.add(tmp);
        }
        return out;
    }

    /**
     * Produces the same 98 quarter-hour instants as calHeights, but with heights from the cosine
     * interpolation of calHeightInterpol over hiloA; percent and neighbour heights stay 0.
     */
    public static ArrayList<TidePoint2> calHeightsInterpol(long time, ArrayList<TidePoint2> hiloA) {
        ArrayList<TidePoint2> out = new ArrayList<>();

        for (double t = 0; t <= 24.25; t += 0.25) {
            long time2 = (long) (time + t * 3600000);

            DateTime outTime = new DateTime(time2, DateTimeZone.UTC);
            TidePoint2 prevHiLo = new TidePoint2();
            TidePoint2 nextHiLo = new TidePoint2();

            // The bracket search restarts from the beginning of hiloA for every sample.
            for (TidePoint2 ttd : hiloA) {
                if (ttd.time.getMillis() >= time2) {
                    nextHiLo = ttd;
                    break;
                }
                prevHiLo = ttd;
            }

            //calculate Interpolation
            double result = 0.5 * (prevHiLo.height + nextHiLo.height + ((prevHiLo.height - nextHiLo.height) * Math.cos(Math.PI * (time2 - prevHiLo.time.getMillis()) / (nextHiLo.time.getMillis() - prevHiLo.time.getMillis()))));
            TidePoint2 tmp = new TidePoint2();
            if (prevHiLo.height - nextHiLo.height > 0) tmp.type = -2;
            else tmp.type = 2;
            tmp.height = result;
            tmp.time = outTime;

            out.add(tmp);
        }
        return out;
    }

    /*
        returns the slope trend
     */
    public static double calSlope(long time) {
        // Derivative of calHeightPrincipal's sum, term by term: each constituent adds -amplitude ×
        // sin(argument) × its speed, in height per day, and the mean level drops out. calHLTides
        // uses only its sign and the ratio of successive values.
        double out = 0;
        referenceTime = new DateTime(1980, 1, 1, 0, 0, 0, DateTimeZone.UTC);

        double xx = (time + timeZoneOffset - referenceTime.getMillis()) / 86400000.0;
        currentArgs[0] = angularSpeeds[0] * (xx - Math.floor(xx));

        for (int i = 1; i <= 5; i++) {
            currentArgs[i] = baseArgs[i] + (angularSpeeds[i] * xx);
        }

        for (int w = 0; w <= 20; w++) {
            double yy = Tide.degToRad * ((harmonicTable[w][6] * 90.0d) - harmonicTable[w][8]);
            double yyy = 0;
            for (int h = 0; h <= 5; h++) {
                if ((int) harmonicTable[w][h] != 0) {
                    yy += currentArgs[h] * ((int) harmonicTable[w][h]);
                    // yyy is the constituent's angular speed: the same multipliers applied to
                    // angularSpeeds.
                    yyy += angularSpeeds[h] * ((int) harmonicTable[w][h]);
                }
            }
            out -= harmonicTable[w][7] * 0.001 * Math.sin(yy) * yyy;
        }
        return out;
    }

    /**
     * Turns a TidePoint2 type into display text: four codes use localized resources through
     * appContext, 0 gives "Not set" and any other value gives "Invalid".
     */
    public static String getHLTypeString(int type) {
        String typeString;

        switch (type) {
            case 2:
                typeString = appContext.getString(R.string.tide_ascending_txt);
                break;
            case 1:
                typeString = appContext.getString(R.string.tide_high_txt);
                break;
            case 0:
                typeString = "Not set";
                break;
            case -1:
                typeString = appContext.getString(R.string.tide_low_txt);
                break;
            case -2:
                typeString = appContext.getString(R.string.tide_descending_txt);
                break;
            default:
                typeString = "Invalid";
                break;
        }
        return typeString;
    }

    /**
     * Must run before any height or slope evaluation: it stores the database and harbor, sets the
     * six base arguments and speeds, then fills the amplitude and phase columns of harmonicTable
     * from the harbor record.
     */
    public static void init_calHeight(DB_Tides tide, int harbor) {
        tideDatabase = tide;
        harborId = harbor;

        // Degrees at the 1980 reference, converted to radians.
        baseArgs[0] = 0 * degToRad;
        baseArgs[1] = 78.16d * degToRad;
        baseArgs[2] = 279.82d * degToRad;
        baseArgs[3] = 349.50d * degToRad;
        baseArgs[4] = 208.10d * degToRad;
        baseArgs[5] = 282.60d * degToRad;

        // Index 0 turns once per day; the rest are degrees per day converted to radians per day.
        angularSpeeds[0] = twoPi;
        angularSpeeds[1] = 13.17639673d * degToRad;
        angularSpeeds[2] = 0.98564734d * degToRad;
        angularSpeeds[3] = 0.11140408d * degToRad;
        angularSpeeds[4] = 0.05295392d * degToRad;
        angularSpeeds[5] = 4.7069e-05d * degToRad;

        // Column 6 is a phase offset in quarter turns. Columns 7 and 8 start at -1 and are
        // overwritten below. Column 9 scales the harbor amplitude, and column 10 is a 1-based
        // index into the harbor parameters. Several rows share an index: rows 1, 4 and 6 all read
        // parameter 4, with ratios 1, -1/3 and about 0.135.
        double[][] tmpHarmT = {
                /* row */        /* columns 0-5: argument multipliers */                                                         /* column 6 */    /* column 7 = amplitude */    /* column 8 = phase */    /* column 9 = amplitude ratio */   /* column 10 = harbor parameter number */
                /*row 0*/  {	0,              0,             1,             0,             0,             0,             0,             -1,             -1,             1,             1          },
                /*row 1*/  {	1,             0,             1,             0,             0,             0,             1,             -1,             -1,             1,             4          },
                /*row 2*/  {	1,             -2,            1,             0,             0,             0,             -1,            -1,             -1,             1,             3          },
                /*row 3*/  {	1,             -3,            1,             1,             0,             0,             -1,            -1,             -1,             1,             2          },
                /*row 4*/  {	1,             0,             -1,            0,             0,             0,             1,             -1,             -1,             -0.333333333333333,     4          },
                /*row 5*/  {	1,             -2,            1,             0,             -1,            0,             -1,            -1,             -1,             0.188679245283019,     3          },
                /*row 6*/  {	1,             0,             1,             0,             1,             0,             1,             -1,             -1,             0.135135135135135,     4          },
                /*row 7*/  {	2,             -2,            2,             0,             0,             0,             0,             -1,             -1,             1,             6          },
                /*row 8*/  {	2,             -3,            2,             1,             0,             0,             0,             -1,             -1,             1,             5          },
                /*row 9*/  {	2,             0,             0,             0,             0,             0,             0,             -1,             -1,             1,             7          },

                /*row 10*/ {	2,             -4,            2,             2,             0,             0,             0,             -1,             -1,             0.131578947368421,     5          },
                /*row 11*/ {	2,             -4,            4,             0,             0,             0,             0,             -1,             -1,             0.158730158730159,     5          },
                /*row 12*/ {	2,             -3,            4,             -1,            0,             0,             0,             -1,             -1,             0.188679245283019,     5          },
                /*row 13*/ {	2,             -1,            2,             -1,            0,             0,             0,             -1,             -1,             -0.0285714285714286,    6          },
                /*row 14*/ {	2,             0,             2,             0,             0,             0,             0,             -1,             -1,             0.27027027027027,     7          },
                /*row 15*/ {	2,             0,             -1,            0,             0,             1,             0,             -1,             -1,             0.0588235294117647,     7          },
                /*row 16*/ {	2,             -2,            2,             0,             -1,            0,             0,             -1,             -1,             -0.037037037037037,    6          },
                /*row 17*/ {	2,             0,             2,             0,             1,             0,             0,             -1,             -1,             0.0833333333333333,     7          },

                /*row 18*/ {	4,         -5,            4,             1,             0,             0,             0,             -1,             -1,             1,             8          },
                /*row 19*/ {	4,         -4,            4,             0,             0,             0,             0,             -1,             -1,             1,             9          },
                /*row 20*/ {	4,         -2,            2,             0,             0,             0,             0,             -1,             -1,             1,             10         },
                /*row 21 - Z0*/ {	0,              0,             0,             0,             0,             0,             0,             -1,             1,             1,             0          },
        };
        harmonicTable = tmpHarmT;

        // Row 0 holds amplitudes and row 1 phases; column 10 reaches 10, so each row needs at
        // least ten entries.
        int[][] tmpDef = tideDatabase.getHarborHarmonicParameters(harborId);

        for (int ap = 0; ap <= 20; ap++) {
            // Converts the 1-based parameter number to an array index from 0 to 9.
            int row40 = (int) ((harmonicTable[ap][10] - 1));
            // Row 4, for example: ratio -0.333 times a harbor amplitude of 120 gives -40.
            harmonicTable[ap][7] = harmonicTable[ap][9] * tmpDef[0][row40];
            harmonicTable[ap][8] = tmpDef[1][row40];

        }
        // Row 21 lies outside the loop; its column 7 gets the mean level, which calHeightPrincipal
        // reads with a 0.01 scale.
        harmonicTable[21][7] = tideDatabase.getHarborZ0(harborId);

        // Hours to milliseconds, so an offset of 2 gives 7,200,000.
        timeZoneOffset = tideDatabase.getHarborTZ(harborId) * 3600000.0;
    }
}
