/* Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry here): only the
   members the app calls; it keeps the data and draws plain lines. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private LineData mData;
    private Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mViewLeftX = Float.NaN;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) { this.mData = data; }
    public LineData getData() { return mData; }
    public Description getDescription() { return mDescription; }
    public void setDescription(Description description) { this.mDescription = description; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    /**
     * This setter and the five after it are empty, so touch, drag, Y scaling, pinch zoom, grid
     * background and auto-scaling have no effect here, whereas MPAndroidChart applies them to
     * gestures and drawing.
     */
    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleYEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setDrawGridBackground(boolean enabled) { }
    public void setAutoScaleMinMaxEnabled(boolean enabled) { }

    public void setVisibleXRangeMaximum(float maxXRange) {
        this.mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /** Shows all the data again. */
    public void fitScreen() {
        mVisibleXRangeMaximum = Float.MAX_VALUE;
        mViewLeftX = Float.NaN;
        invalidate();
    }

    /** Moves the left side of the view to xValue, as far as the data and the visible range allow. */
    public void moveViewToX(float xValue) {
        mViewLeftX = xValue;
        invalidate();
    }

    /** The x range shown: {left, right}, or null without data. */
    public float[] getVisibleXRange() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        if (mData == null) {
            return null;
        }
        for (ILineDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                xMin = Math.min(xMin, set.getEntryForIndex(i).getX());
                xMax = Math.max(xMax, set.getEntryForIndex(i).getX());
            }
        }
        if (xMin > xMax) {
            return null;
        }
        float range = Math.min(mVisibleXRangeMaximum, xMax - xMin);
        float left = Float.isNaN(mViewLeftX) ? xMin : Math.max(xMin, Math.min(mViewLeftX, xMax - range));
        return new float[]{left, left + range};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] xr = getVisibleXRange();
        if (xr == null) {
            return;
        }
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() >= xr[0] && e.getX() <= xr[1]) {
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (yMax - yMin < 1f) {
            yMax += 0.5f;
            yMin -= 0.5f;
        }
        float textSize = mAxisLeft.getTextSize() * getResources().getDisplayMetrics().density;
        float left = 3 * textSize, top = textSize, right = getWidth() - textSize, bottom = getHeight() - 2.5f * textSize;
        float w = Math.max(1, right - left), h = Math.max(1, bottom - top);
        float xSpan = Math.max(1e-6f, xr[1] - xr[0]);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.GRAY);
        canvas.drawRect(left, top, right, bottom, paint);
        for (ILineDataSet set : mData.getDataSets()) {
            Path path = new Path();
            boolean first = true;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() < xr[0] || e.getX() > xr[1]) {
                    continue;
                }
                float px = left + (e.getX() - xr[0]) / xSpan * w;
                float py = bottom - (e.getY() - yMin) / (yMax - yMin) * h;
                if (first) {
                    path.moveTo(px, py);
                    first = false;
                } else {
                    path.lineTo(px, py);
                }
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextSize(textSize);
        paint.setTypeface(mAxisLeft.getTypeface());
        paint.setColor(mAxisLeft.getTextColor());
        canvas.drawText(mAxisLeft.getFormattedLabel(yMax), 2, top + textSize, paint);
        canvas.drawText(mAxisLeft.getFormattedLabel(yMin), 2, bottom, paint);
        paint.setColor(mXAxis.getTextColor());
        paint.setTypeface(mXAxis.getTypeface());
        canvas.drawText(mXAxis.getFormattedLabel(xr[0]), left, bottom + textSize, paint);
        String last = mXAxis.getFormattedLabel(xr[1]);
        canvas.drawText(last, right - paint.measureText(last), bottom + textSize, paint);
        float lx = left;
        for (ILineDataSet set : mData.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(lx, bottom + 1.6f * textSize, lx + textSize, bottom + 2.2f * textSize, paint);
            paint.setColor(mLegend.getTextColor());
            canvas.drawText(set.getLabel(), lx + 1.3f * textSize, bottom + 2.3f * textSize, paint);
            lx += 2 * textSize + paint.measureText(set.getLabel());
        }
    }
}
