/*
 * A list item that plots one realtime series as three smoothed lines and shows the latest averages
 * beside the chart. addEntry pushes each sample into avg0, then feeds avg0's mean into avg1 and
 * avg2. It appends the three means at the same x to data sets 0, 1 and 2 of the inherited
 * mChartData. getView builds or reuses the row view and writes the title with avg0's mean. It
 * fills two rows with mean, minimum, maximum and a progress bar, then reconfigures the chart on
 * every call. The three averages stay null until the first addEntry, and getView checks for that
 * before reading them.
 */
package com.valtarel.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.valtarel.R;

import java.util.Locale;

@SuppressWarnings("unused")
public class RealtimeLineChartItem extends ChartItem {
    public static final String TAG = "RealtimeLineChartItem";
    public String title;
    public String unit;
    public int decimals;
    public int heightDp;
    public Typeface regularFont;
    public Typeface lightFont;
    /**
     * Created on the first addEntry, never in the constructor, so all three are null until a
     * sample arrives.
     */
    public MovingAverage avg0;
    public MovingAverage avg1;
    public MovingAverage avg2;
    /**
     * The x of the last entry added, or the value passed to setMx. getView scrolls the chart to it
     * in realtime mode.
     */
    public float xValue;
    public float currentAvg;
    /**
     * Multiplies each avg*Period to give the window length in samples, while the row labels show
     * the unscaled periods.
     */
    public int averageScale;
    public int avg0Period;
    public int avg1Period;
    public int avg2Period;
    public boolean realTime = true;
    public long startTimestamp;
    /**
     * Replaced on every getView call with the holder of the row being bound. The delayed runnable
     * reads it when it runs, not when it is posted.
     */
    public ViewHolder viewHolder;
    public Context context;
    /**
     * The visibleXRangeMaximum last applied through the delayed refit. It starts at 0, so the
     * first getView with a nonzero range posts a refit.
     */
    public int lastVisibleRange;
    public boolean displayAverages;
    public int chartMode = 1;
    public boolean styling = false;

    public boolean debug = false;
    public boolean debugLocation = false;

    public TimeAxisValueFormatter timeFormatter;

    public YAxis leftAxis;

    public Description description;

    /**
     * Both typefaces are loaded from the app assets on every construction, and context is kept for
     * strings, resources and later font use.
     */
    public RealtimeLineChartItem(String title, String unit, int decimals, int heightDp, int averageScale, int avg0Period, int avg1Period, int avg2Period, long startTimestamp, ChartData<?> cd, Context context) {
        super(cd);

        this.context = context;
        this.title = title;
        this.unit = unit;
        this.decimals = decimals;
        this.heightDp = heightDp;
        this.averageScale = averageScale;
        this.avg0Period = avg0Period;
        this.avg1Period = avg1Period;
        this.avg2Period = avg2Period;
        this.startTimestamp = startTimestamp;

        regularFont = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
        lightFont = Typeface.createFromAsset(context.getAssets(), "OpenSans-Light.ttf");

    }

    public static ViewHolder getViewHolder(RealtimeLineChartItem realtimeLineChartItem) {
        return realtimeLineChartItem.viewHolder;
    }

    @Override
    public void addEntry(float mx, float my, int graphType, boolean updatExtremes, boolean isCircular) {

        // Initialize the moving averages if they are not already done
        if (this.avg0 == null) {
            // The isCircular value of the first call fixes the mode of all three averages, and
            // later values are ignored. For example, avg1Period 60 with averageScale 2 gives a
            // window of 120 samples.
            this.avg0 = new MovingAverage(this.avg0Period * this.averageScale, isCircular);
        }
        if (this.avg1 == null) {
            this.avg1 = new MovingAverage(this.avg1Period * this.averageScale, isCircular);
        }
        if (this.avg2 == null) {
            this.avg2 = new MovingAverage(this.avg2Period * this.averageScale, isCircular);
        }

        // Save the x (time) value
        this.xValue = mx;

        // Add the value to the array
        this.avg0.newNum(my, updatExtremes);

        // Save the most current value
        this.currentAvg = (float) this.avg0.getAvg();

        // avg1 and avg2 below are fed currentAvg rather than my, so they average an already
        // smoothed series. In circular mode this is a value in degrees from 0 up to 360.
        if (debug || debugLocation) {
            Log.d(TAG, "Processing location - mYAvg0 = " + (float) this.avg0.getAvg() + " / " + this.avg0.getCount() + " / " + this.avg0.getWindow());
        }

        // Add the value to the second level array
        this.avg1.newNum(this.currentAvg, updatExtremes);
        if (debug) {
            Log.d(TAG, "mYAvg1 = " + (float) this.avg1.getAvg() + " / " + this.avg1.getCount() + " / " + this.avg1.getWindow());
        }

        // Add the value to the third level array
        this.avg2.newNum(this.currentAvg, updatExtremes);
        if (debug) {
            Log.d(TAG, "mYAvg2 = " + (float) this.avg2.getAvg() + " / " + this.avg2.getCount() + " / " + this.avg2.getWindow());
        }

        // add the array entries to the graph
        mChartData.addEntry(new Entry(this.xValue, this.currentAvg), 0);
        // The chart data must already hold data sets at indices 0, 1 and 2. All three points share
        // xValue, so the lines stay aligned in time.
        mChartData.addEntry(new Entry(this.xValue, (float) this.avg1.getAvg()), 1);
        mChartData.addEntry(new Entry(this.xValue, (float) this.avg2.getAvg()), 2);

    }

    /**
     * decimals 0 and 1 select those precisions, and any other value, negative or above 2, gives
     * two decimals. Locale.US keeps a dot as the separator, so 3.14159 with decimals 1 gives
     * "3.1".
     */
    public final String formatValue(float input) {
        if (this.decimals == 0) {
            return String.format(Locale.US, "%.00f", input);
        } else if (this.decimals == 1) {
            return String.format(Locale.US, "%.01f", input);
        } else {
            return String.format(Locale.US, "%.02f", input);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, Context c) {

        View result;

        // A fresh row is inflated, its views are looked up once into a new holder, and the holder
        // is stored as the view tag so later calls can reuse it.
        if (convertView == null) {

            this.viewHolder = new ViewHolder();

            result = LayoutInflater.from(c).inflate(
                    R.layout.list_item_realtime_linechart, null);
            this.viewHolder.chart = result.findViewById(R.id.chart);

            Log.d(TAG, "getView() called " + position + " / " + result.toString());

            this.viewHolder.titleView = result.findViewById(R.id.textViewTitle);
            this.viewHolder.titleView.setText(this.title);
            this.viewHolder.titleView.setTypeface(this.regularFont);

            this.viewHolder.avgLayout1 = result.findViewById(R.id.ll_Avg1);
            this.viewHolder.avg1Value = result.findViewById(R.id.textViewAvg1);
            this.viewHolder.avg1Value.setTypeface(this.regularFont);

            this.viewHolder.avg1Label = result.findViewById(R.id.textViewAvg1Label);
            this.viewHolder.avg1Label.setTypeface(this.regularFont);

            this.viewHolder.avg1Min = result.findViewById(R.id.textViewAvg1Min);
            this.viewHolder.avg1Min.setTypeface(this.regularFont);

            this.viewHolder.avg1Max = result.findViewById(R.id.textViewAvg1Max);
            this.viewHolder.avg1Max.setTypeface(this.regularFont);

            // The progress bars go through the holder's static setters, while the other views are
            // assigned directly.
            ViewHolder.setProgressBar1(this.viewHolder, (ProgressBar) result.findViewById(R.id.progressBarAvg1));

            this.viewHolder.avgLayout2 = result.findViewById(R.id.ll_Avg2);
            this.viewHolder.avg2Value = result.findViewById(R.id.textViewAvg2);
            this.viewHolder.avg2Value.setTypeface(this.regularFont);

            this.viewHolder.avg2Label = result.findViewById(R.id.textViewAvg2Label);
            this.viewHolder.avg2Label.setTypeface(this.regularFont);

            this.viewHolder.avg2Min = result.findViewById(R.id.textViewAvg2Min);
            this.viewHolder.avg2Min.setTypeface(this.regularFont);

            this.viewHolder.avg2Max = result.findViewById(R.id.textViewAvg2Max);
            this.viewHolder.avg2Max.setTypeface(this.regularFont);

            ViewHolder.setProgressBar2(this.viewHolder, (ProgressBar) result.findViewById(R.id.progressBarAvg2));

            result.setTag(this.viewHolder);
        } else {
            // Reuse relies on the tag of convertView being a ViewHolder stored by the branch
            // above.
            this.viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Set the content of the chart
        this.viewHolder.chart.setData((LineData) this.mChartData);

        if (this.avg0 != null) {
            // Until the first addEntry the averages are null, so the title shows alone and the
            // average rows are cleared.
            this.viewHolder.titleView.setText(this.title + ": " + formatValue((float) this.avg0.getAvg()) + this.unit);
        } else {
            this.viewHolder.titleView.setText(this.title);
        }

        if (this.avg1 != null) {
            this.viewHolder.avg1Value.setText(formatValue((float) this.avg1.getAvg()) + this.unit);
            int progress1;
            // The bar places avg0's current mean within avg1's min-max range. For example, with
            // max 10, min 6 and currentAvg 8, (10 - 8) / 4 * 100 is 50, so progress is 100 - 50 =
            // 50. A zero range sets 0 instead of dividing by zero.
            if (this.avg1.getMax() - this.avg1.getMin() != 0) {
                progress1 = 100 - (int) (((this.avg1.getMax() - this.currentAvg) / (this.avg1.getMax() - this.avg1.getMin())) * 100);
            } else {
                progress1 = 0;
            }
            ViewHolder.getProgressBar1(this.viewHolder).setProgress(progress1);

            // Periods under 120 are shown with the seconds string as they are. Larger ones are
            // divided by 60 and rounded, so 150 becomes 2.5, which rounds to 3 with the minutes
            // string.
            if (this.avg1Period < 120) {
                this.viewHolder.avg1Label.setText(this.avg1Period + " " + this.context.getString(R.string.mpandroidchart_seconds_full));
            } else {
                long minutes = Math.round((double) this.avg1Period / 60);
                this.viewHolder.avg1Label.setText(minutes + " " + this.context.getString(R.string.mpandroidchart_minutes_full));
            }
            this.viewHolder.avg1Min.setText(formatValue((float) this.avg1.getMin()) + this.unit);
            this.viewHolder.avg1Max.setText(formatValue((float) this.avg1.getMax()) + this.unit);
        } else {
            this.viewHolder.avg1Value.setText("");
            ViewHolder.getProgressBar1(this.viewHolder).setProgress(0);
            this.viewHolder.avg1Label.setText("");
            this.viewHolder.avg1Min.setText("");
            this.viewHolder.avg1Max.setText("");
        }
        if (this.avg2 != null) {
            this.viewHolder.avg2Value.setText(formatValue((float) this.avg2.getAvg()) + this.unit);
            int progress2;
            if (this.avg2.getMax() - this.avg2.getMin() != 0) {
                // The same calculation as the first row, against avg2's range.
                progress2 = 100 - (int) (((this.avg2.getMax() - this.currentAvg) / (this.avg2.getMax() - this.avg2.getMin())) * 100);
            } else {
                progress2 = 0;
            }
            ViewHolder.getProgressBar2(this.viewHolder).setProgress(progress2);

            if (this.avg2Period < 120) {
                this.viewHolder.avg2Label.setText(this.avg2Period + " " + this.context.getString(R.string.mpandroidchart_seconds_full));
            } else {
                long minutes = Math.round((double) this.avg2Period / 60);
                this.viewHolder.avg2Label.setText(minutes + " " + this.context.getString(R.string.mpandroidchart_minutes_full));
            }
            this.viewHolder.avg2Min.setText(formatValue((float) this.avg2.getMin()) + this.unit);
            this.viewHolder.avg2Max.setText(formatValue((float) this.avg2.getMax()) + this.unit);

        } else {
            this.viewHolder.avg2Value.setText("");
            ViewHolder.getProgressBar2(this.viewHolder).setProgress(0);
            this.viewHolder.avg2Label.setText("");
            this.viewHolder.avg2Min.setText("");
            this.viewHolder.avg2Max.setText("");
        }

        // Styling hook, currently only logs
        if (this.styling) {
            Log.d(TAG, "Applying styling");
        }

        // Resize the Chart to the height given in the parameter
        ViewGroup.LayoutParams p = this.viewHolder.chart.getLayoutParams();
        // Converts heightDp to pixels using the screen density. For example, 200 dp at density 2.0
        // gives 400 px.
        p.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.heightDp, this.context.getResources().getDisplayMetrics());
        this.viewHolder.chart.setLayoutParams(p);

        this.viewHolder.chart.getDescription().setEnabled(true);

        // A new Description with empty text replaces the chart's own on each call, so the
        // description is enabled but shows nothing.
        this.description = new Description();
        description.setText("");
        description.setTextSize(15);
        viewHolder.chart.setDescription(description);

        // enable touch gestures
        this.viewHolder.chart.setTouchEnabled(true);

        // enable scaling and dragging
        this.viewHolder.chart.setDragEnabled(true);
        // Dragging stays on, but scaling is limited to the x axis.
        this.viewHolder.chart.setScaleYEnabled(false);

        // Don't draw the grid
        this.viewHolder.chart.setDrawGridBackground(false);
        // Allow zooming in on x-axis
        this.viewHolder.chart.setPinchZoom(true);
        // Set background to gray
        this.viewHolder.chart.setBackgroundColor(Color.LTGRAY);
        // Configure the legend
        Legend l = this.viewHolder.chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        // set text format for legend
        l.setTypeface(this.regularFont);
        // set text color for legend
        l.setTextColor(Color.BLUE);

        XAxis xAxis = this.viewHolder.chart.getXAxis();
        // A later setPosition call in this method replaces this with BOTTOM.
        xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
        xAxis.setTypeface(this.lightFont);
        xAxis.setTextColor(Color.BLUE);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setCenterAxisLabels(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setEnabled(true);

        // Set custom formatter
        this.timeFormatter = new TimeAxisValueFormatter();
        // A new formatter is built on every call and given startTimestamp, so the axis labels show
        // clock times rather than raw offsets.
        this.timeFormatter.setStartTimestamp(this.startTimestamp);
        xAxis.setValueFormatter(this.timeFormatter);
        // Position the text of the axis
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Rotate the label as they are too long
        xAxis.setLabelRotationAngle(-45f);

        // Configure the left axis
        this.leftAxis = this.viewHolder.chart.getAxisLeft();
        // A granularity of 1 keeps left-axis label steps at least one unit apart.
        this.leftAxis.setTypeface(this.regularFont);
        this.leftAxis.setTextSize(14);
        this.leftAxis.setTextColor(Color.BLUE);
        this.leftAxis.setGranularity(1f);
        this.leftAxis.setDrawGridLines(true);

        this.viewHolder.chart.getAxisRight().setEnabled(false);

        // The y range is recomputed from the entries in view whenever the visible part changes.
        this.viewHolder.chart.setAutoScaleMinMaxEnabled(true);

        // Set the visible range
        this.viewHolder.chart.setVisibleXRangeMaximum((float) this.visibleXRangeMaximum * 1000);

        // When realTime is false the view stays where the user left it, letting them drag back
        // through history.
        if (this.realTime) {
            // Move the view to follow the last added value
            this.viewHolder.chart.moveViewToX(this.xValue);
        }
        // Force the refresh of the chart
        this.viewHolder.chart.invalidate();
        // This is needed to ensure that the chart displays correctly when the screen
        //  has a full re-render
        if (this.visibleXRangeMaximum != this.lastVisibleRange) {
            // The new Handler posts to the Looper of the calling thread, which is the UI thread
            // when getView runs there. After 10 ms it calls fitScreen and then reapplies the
            // range. This runs only when visibleXRangeMaximum differs from the last value applied.
            this.lastVisibleRange = this.visibleXRangeMaximum;
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getViewHolder(RealtimeLineChartItem.this).chart.fitScreen();
                    getViewHolder(RealtimeLineChartItem.this).chart.setVisibleXRangeMaximum((float) visibleXRangeMaximum * 1000);
                }
            }, 10);  //the time is in miliseconds
        }

        // GONE removes both average rows from the layout, not just from view, so the row shrinks
        // to the chart and title.
        if (this.displayAverages) {
            this.viewHolder.avgLayout1.setVisibility(View.VISIBLE);
            this.viewHolder.avgLayout2.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.avgLayout1.setVisibility(View.GONE);
            this.viewHolder.avgLayout2.setVisibility(View.GONE);
        }

        return result;
    }

    @Override
    public void setDisplayAverages(boolean displayValues) {
        this.displayAverages = displayValues;
    }

    /**
     * Updates only the scroll target for the next getView. No entry is added.
     */
    @Override
    public void setMx(float mx) {
        this.xValue = mx;
    }

    @Override
    public void setRealTime(boolean realTime) {
        this.realTime = realTime;
    }

    @Override
    public int getItemType() {
        return TYPE_REALTIMELINECHART;
    }

    /**
     * Caches the views of one inflated row so that a reused row skips findViewById.
     */
    public static class ViewHolder {
        public LineChart chart;
        public TextView titleView;
        public LinearLayout avgLayout1;
        public LinearLayout avgLayout2;
        public TextView avg1Value;
        public TextView avg1Label;
        public TextView avg1Min;
        public TextView avg1Max;
        public TextView avg2Value;
        public TextView avg2Label;
        public TextView avg2Min;
        public TextView avg2Max;
        public ProgressBar progressBar1;
        public ProgressBar progressBar2;

        public ViewHolder() {
        }

        /**
         * Static accessors for the two progress bars. The setter also returns the bar it stored.
         */
        public static ProgressBar getProgressBar1(ViewHolder viewHolder) {
            return viewHolder.progressBar1;
        }

        public static ProgressBar setProgressBar1(ViewHolder viewHolder, ProgressBar progressBar1) {
            viewHolder.progressBar1 = progressBar1;
            return progressBar1;
        }

        public static ProgressBar getProgressBar2(ViewHolder viewHolder) {
            return viewHolder.progressBar2;
        }

        public static ProgressBar setProgressBar2(ViewHolder viewHolder, ProgressBar progressBar2) {
            viewHolder.progressBar2 = progressBar2;
            return progressBar2;
        }
    }
}
