/*
 * Keeps a sliding window of at most period numbers and reports their mean, median, minimum and
 * maximum. In linear mode the window holds the raw inputs and sum tracks their total, so the mean
 * needs only one division. In circular mode each input is read as degrees. Its sine and cosine go
 * into two parallel queues with running sums, and the mean is the atan2 of those sums. In that
 * mode the window stores the running circular mean computed after each add rather than the inputs.
 * newNum is the only method that changes state, and min and max follow the window only when it is
 * called with updateExtremes true.
 */
package com.valtarel.graph;

import android.util.Log;

import com.valtarel.paid.GeoMath;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * MovingAverage class
 * - holds the last [period] values
 * - can optionally consider the source as circular (like angles)
 */
public class MovingAverage {
    public static final String TAG = "MovingAverage";
    /**
     * Declared as raw Queue but always built as LinkedList. The methods below cast it back to
     * LinkedList to index into it and read its head and tail.
     */
    public final Queue window = new LinkedList();
    public final Queue sinWindow = new LinkedList();
    public final Queue cosWindow = new LinkedList();
    public final int period;
    public final boolean circular;
    /**
     * sinSum and cosSum change only in circular mode, and sum only in linear mode.
     */
    public double sinSum;
    public double cosSum;
    public double sum;
    /**
     * Set by newNum to the head of the window before the new value goes in, which is the value
     * that leaves if the window is then over period.
     */
    public double firstValue;
    /**
     * Sentinels that the first extremes update replaces. For example, with an empty window and
     * input 5, firstValue is 5 and 5 < -1000000 is false, so max = findMax() = 5. Likewise 5 >
     * 1000000 is false, so min = findMin() = 5.
     */
    public double min = 1000000;
    public double max = -1000000;

    public MovingAverage(int period, boolean circular) {
        this.period = period;
        this.circular = circular;
        // A period of zero or less is only logged, and the object is still built with that period.
        if (period <= 0) {
            Log.e(TAG, "Period must be a positive integer");
        }
    }

    /**
     * Partially drains a min-heap. With count 5, the loop discards 2 values, so the third smallest
     * is returned. With count 4, it discards 1 and averages the 2nd and 3rd smallest. The caller
     * must not pass an empty list, as getMedian ensures.
     */
    public static double median(List<Double> originalArray) {
        PriorityQueue<Double> pq = new PriorityQueue<>(originalArray);
        int count = originalArray.size();

        for (int i = 0; i < (count - 1) / 2; i++) {
            pq.poll();
        }

        if (count % 2 != 0)
            return pq.poll();
        else
            return (pq.poll() + pq.poll()) / 2.0;
    }

    /**
     * A linear scan of the current window that gives 0 when the window is empty. newNum uses it to
     * rebuild max after the old maximum may have left.
     */
    public double findMax() {
        if (this.window.isEmpty()) {
            return 0;
        }

        double maxValue = ((LinkedList<Double>) this.window).getFirst();
        for (int i = 0; i < ((LinkedList<Double>) this.window).size(); i++) {
            if (((LinkedList<Double>) this.window).get(i) > maxValue) {
                maxValue = ((LinkedList<Double>) this.window).get(i);
            }
        }
        return maxValue;
    }

    public double findMin() {
        if (this.window.isEmpty()) {
            return 0;
        }

        double minValue = ((LinkedList<Double>) this.window).getFirst();
        for (int i = 0; i < ((LinkedList<Double>) this.window).size(); i++) {
            if (((LinkedList<Double>) this.window).get(i) < minValue) {
                minValue = ((LinkedList<Double>) this.window).get(i);
            }
        }
        return minValue;
    }

    /**
     * The linear mean is sum / size. The circular mean uses the sine and cosine sums, not the
     * window. For example, inputs 350 and 10 give a sine sum of about 0 and a cosine sum of about
     * 1.97, so atan2 is 0 and the mean is 0, not 180.
     */
    public double getAvg() {
        if (this.window.isEmpty()) {
            return 0;
        }
        if (!this.circular) {
            return this.sum / ((LinkedList<Double>) this.window).size();
        } else {
            // Adding 360 and taking % 360 maps the atan2 result from (-180, 180] onto [0, 360).
            // For example, -90 becomes 270.
            return (GeoMath.toDegrees(Math.atan2(this.sinSum, this.cosSum)) + 360) % 360;
        }
    }

    public int getCount() {
        if (this.window.isEmpty()) {
            return 0;
        }
        return ((LinkedList) this.window).size();
    }

    /** The number of values the window holds now (at most period). */
    public int getWindowsize() {
        return getCount();
    }

    /**
     * Returns the tracked max rather than scanning, so it lags the window when newNum is called
     * with updateExtremes false.
     */
    public double getMax() {
        if (this.window.isEmpty()) {
            return 0;
        }
        return this.max;
    }

    public double getMedian() {
        if (this.window.isEmpty()) {
            return 0;
        }
        return median(new ArrayList<>(this.window));
    }

    public double getMin() {
        if (this.window.isEmpty()) {
            return 0;
        }
        return this.min;
    }

    /**
     * Builds a display string such as "[1.000 , 2.500]" with three decimals in the default locale.
     * An empty window gives "".
     */
    public String getWindow() {
        String wOut = "";
        if (this.window.isEmpty()) {
            return wOut;
        }
        wOut += "[";
        for (int i = 0; i < ((LinkedList<Double>) this.window).size(); i++) {
            if (i > 0) {
                wOut += " , ";
            }
            //noinspection RedundantBoxing
            Double oneVal = Double.valueOf(((LinkedList<Double>) this.window).get(i));
            wOut += String.format("%.03f", oneVal);
        }
        wOut += "]";
        return wOut;
    }

    /**
     * Both branches below set firstValue the same way, whatever the mode.
     */
    public void newNum(double num, boolean updateExtremes) {
        if (!this.circular) {
            if (!this.window.isEmpty()) {
                this.firstValue = ((LinkedList<Double>) this.window).getFirst();
            } else {
                this.firstValue = num;
            }
        } else {
            if (!this.window.isEmpty()) {
                this.firstValue = ((LinkedList<Double>) this.window).getFirst();
            } else {
                this.firstValue = num;
            }
        }

        if (!this.circular) {
            this.sum += num;
            //noinspection unchecked
            this.window.add(num);
            // Evicts the oldest value once the window exceeds period. For example, with period 3
            // and inputs 1, 2, 3, 4, sum reaches 10, then loses the evicted 1 to become 9, and the
            // window is [2, 3, 4].
            if (this.window.size() > this.period) {
                //noinspection RedundantBoxing
                this.sum -= ((LinkedList<Double>) this.window).remove();
            }
        } else {
            this.sinSum += Math.sin(GeoMath.toRadians(num));
            this.cosSum += Math.cos(GeoMath.toRadians(num));
            //noinspection unchecked
            this.sinWindow.add(Math.sin(GeoMath.toRadians(num)));
            // The window entry below is computed from sums that still include the value about to
            // be evicted, so it averages up to period + 1 inputs.
            this.cosWindow.add(Math.cos(GeoMath.toRadians(num)));

            //noinspection unchecked
            this.window.add((GeoMath.toDegrees(Math.atan2(this.sinSum, this.cosSum)) + 360) % 360);
            // sinWindow's size decides eviction, and all three queues drop their head together, so
            // they stay the same length.
            if (this.sinWindow.size() > this.period) {
                //noinspection RedundantBoxing
                this.sinSum -= ((LinkedList<Double>) this.sinWindow).remove();
                this.cosSum -= ((LinkedList<Double>) this.cosWindow).remove();
                //noinspection RedundantBoxing
                ((LinkedList<Double>) this.window).remove();
            }
        }

        // Update max and min
        if (updateExtremes) {
            // If the evicted oldest value was below max, max is still in the window and only the
            // value just added to the window can raise it. Otherwise the window is rescanned after
            // eviction. min is kept the same way.
            double added = ((LinkedList<Double>) this.window).getLast();
            // For example, with period 3, window [9, 2, 3] and max 9, adding 4 gives firstValue 9.
            // Since 9 < 9 is false, max is rescanned from [2, 3, 4] and becomes 4.
            if (this.firstValue < this.max) {
                if (added > this.max) {
                    this.max = added;
                }
            } else {
                this.max = findMax();
            }

            if (this.firstValue > this.min) {
                if (added < this.min) {
                    this.min = added;
                }
            } else {
                this.min = findMin();
            }
        }
    }
}
