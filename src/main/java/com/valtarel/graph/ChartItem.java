/*
 * Abstract base for one chart row: it holds the chart data and the display settings given through
 * the setters, while each subclass reports one of the TYPE_ values from getItemType and builds its
 * View in getView.
 */
package com.valtarel.graph;

import android.content.Context;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;

public abstract class ChartItem {
    
    /**
     * The five type codes are the distinct values 0 to 4.
     */
    protected static final int TYPE_BARCHART = 0;
    protected static final int TYPE_LINECHART = 1;
    protected static final int TYPE_PIECHART = 2;
    protected static final int TYPE_REALTIMELINECHART = 3;
    protected static final int TYPE_LINECHART2 = 4;
    protected ChartData<?> mChartData;
    //for real time charts
    protected boolean isRealTime;
    protected boolean displayaverages;
    protected int visibleXRangeMaximum;
    protected int chartHeight;
    protected float mX;
    
    public ChartItem() {
    }
    
    public ChartItem(ChartData<?> cd) {
        this.mChartData = cd;
    }
    
    /**
     * Adds point (x, y) to the data set at index id of mChartData; this base ignores isStarboard
     * and isPort, and mChartData must have been set through the ChartData constructor.
     */
    public void addEntry(float x, float y , int id, boolean isStarboard, boolean isPort) {
        mChartData.addEntry(new Entry(x,y),id);
    }
    
    public void setChartHeight(int charthheight){
        this.chartHeight = charthheight;
    }
    
    public void setDisplayAverages(boolean displayavg){
        this.displayaverages = displayavg;
    }
    
    public void setMx(float x){
        this.mX = x;
    }
    
    public void setRealTime(boolean istimerealtime){
        isRealTime = istimerealtime;
    }
    
    public void setVisibleXRangeMaximum(int visibleXRange){
        visibleXRangeMaximum = visibleXRange;
    }
    
    public abstract int getItemType();
    
    public abstract View getView(int position, View convertView, Context c);
}
