/* Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by any registry here): only the
   members the app calls; it keeps the data and draws plain lines. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a labelled series of entries with colour, line width and axis side; its circle, fill,
 * highlight and value-text setters are empty, whereas the library's change how the set is drawn.
 */
public class LineDataSet implements ILineDataSet {
    protected List<Entry> mValues;
    protected String mLabel;
    protected int mColor = Color.rgb(140, 234, 255);
    protected float mLineWidth = 2.5f;
    protected YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> values, String label) {
        this.mValues = values == null ? new ArrayList<Entry>() : values;
        this.mLabel = label;
    }

    @Override public boolean addEntry(Entry e) { return mValues.add(e); }
    @Override public int getEntryCount() { return mValues.size(); }
    @Override public Entry getEntryForIndex(int index) { return mValues.get(index); }
    @Override public String getLabel() { return mLabel; }
    @Override public int getColor() { return mColor; }
    @Override public float getLineWidth() { return mLineWidth; }

    public void setAxisDependency(YAxis.AxisDependency dependency) { this.mAxisDependency = dependency; }
    public void setColor(int color) { this.mColor = color; }
    public void setLineWidth(float width) { this.mLineWidth = width; }
    public void setCircleColor(int color) { }
    public void setDrawCircles(boolean enabled) { }
    public void setDrawCircleHole(boolean enabled) { }
    public void setCircleRadius(float radius) { }
    public void setFillAlpha(int alpha) { }
    public void setFillColor(int color) { }
    public void setHighLightColor(int color) { }
    public void setValueTextColor(int color) { }
    public void setValueTextSize(float size) { }
    public void setDrawValues(boolean enabled) { }
}
