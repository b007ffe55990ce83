/*
 * Draws a 24-hour tide chart as a custom Android view: a background, horizontal metre grid lines
 * with left-hand labels, one vertical line per hour with even-hour labels, the tide curve, and a
 * marker for the current tide when it falls on today's date. setTide supplies the point list and
 * the current point, then requests a redraw; onDraw returns early until the list is set. Paints,
 * number formats and the time zone are prepared once in initTideView, which every constructor
 * calls.
 */
package com.valtarel.tide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TideView extends View {

	/**
	 * Raw list of Tide.TidePoint2 read in order; the first element fixes the left edge of the time
	 * axis.
	 */
	public ArrayList tides;

	public Tide.TidePoint2 currentTide;
	public Tide.TidePoint2 lastTide;
	public Rect bounds;
	public Path curvePath;
	public float labelWidth;
	public Paint backgroundPaint;
	public Paint currentTidePaint;
	public Paint markerPaint;
	public Paint horizontalGridPaint;
	public Paint verticalGridPaint;
	public Paint curvePaint;
	public Paint labelPaint;
	public Paint hourLabelPaint;
	public float textSize;
	public NumberFormat meterFormat;
	public NumberFormat preciseMeterFormat;
	public int paddingTop = 5;
	public int paddingBottom = 5;
	public int paddingLeft = 5;
	public int paddingRight = 5;
	/**
	 * Read once from the default shared preferences key "use_gmt" (default false); selects UTC
	 * over the device zone for all date work.
	 */
	public boolean useGmt;
	/**
	 * Captured at init, so the "today" check in onDraw compares against the time the view was
	 * created.
	 */
	public DateTime now;
	public DateTimeZone timeZone;
	


	public TideView(Context context) {
		super(context);
		initTideView();
	}

	public TideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTideView();
	}

	public TideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTideView();
	}

	/**
	 * UNSPECIFIED gets a fixed 200 px; EXACTLY and AT_MOST both take the full spec size, so under
	 * wrap_content the view fills the space offered.
	 */
	public final int measureSize(int measureSpec){
		int size = 0;	
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.UNSPECIFIED) {
			size = 200;
		} else {
			size = specSize;
		}
		return size;
	}

	/**
	 * Text is filled in by the superclass; the event is reported handled only while the view is
	 * visible.
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(
			AccessibilityEvent event) {
		super.dispatchPopulateAccessibilityEvent(event);
		if (isShown()) {
			return true;
		} else {
			return false;
		}
	}

	public void initTideView(){

		setFocusable(true);

		Resources res = this.getResources();	

		/// PAINTS ///
		//Paint on background
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(res.getColor(R.color.tide_background_color));
		backgroundPaint.setStrokeWidth(1);
		backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);


		//Paint for horizontal grid
		horizontalGridPaint = new Paint();
		horizontalGridPaint.setAntiAlias(true);
		horizontalGridPaint.setColor(res.getColor(R.color.horizontal_grid_color));
		horizontalGridPaint.setStrokeWidth(2);
		horizontalGridPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		//Paint for vertical grid
		verticalGridPaint = new Paint();
		verticalGridPaint.setAntiAlias(true);
		verticalGridPaint.setColor(res.getColor(R.color.vertical_grid_color));
		verticalGridPaint.setStrokeWidth(2);
		verticalGridPaint.setStyle(Paint.Style.STROKE);

		//Paint for text on Y axis
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(res.getColor(R.color.text_color));
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setStrokeWidth(1);
		// Density scaling: on a screen with density 2.0 text is 40 px; textSize is also reserved
		// at the bottom of the chart for hour labels.
		final float scale = res.getDisplayMetrics().density;
		textSize = 20.0f*scale;
		labelPaint.setTextSize(20.0f*scale);

		//Paint for text on hours (X axis)
		hourLabelPaint = new Paint();
		hourLabelPaint.setAntiAlias(true);
		hourLabelPaint.setColor(res.getColor(R.color.text_color));
		hourLabelPaint.setTextAlign(Paint.Align.CENTER);
		hourLabelPaint.setStyle(Paint.Style.FILL);
		hourLabelPaint.setStrokeWidth(1);
		hourLabelPaint.setTextSize(textSize);

		// Paint for the current tide
		currentTidePaint = new Paint();
		currentTidePaint.setAntiAlias(true);
		currentTidePaint.setColor(res.getColor(R.color.curent_tide_color));
		currentTidePaint.setTextAlign(Paint.Align.CENTER);
		currentTidePaint.setStyle(Paint.Style.FILL);
		currentTidePaint.setStrokeWidth(4);
		currentTidePaint.setTextSize(20.0f*scale);

		// Paint for the tide curve
		curvePaint = new Paint();
		curvePaint.setAntiAlias(true);
		curvePaint.setTextAlign(Paint.Align.CENTER);
		curvePaint.setStyle(Paint.Style.STROKE);
		curvePaint.setColor(res.getColor(R.color.tide_curve_color));
		curvePaint.setStrokeWidth(4);
		curvePaint.setStrokeJoin(Paint.Join.ROUND);    
		curvePaint.setStrokeCap(Paint.Cap.ROUND);
		curvePaint.setPathEffect(new CornerPathEffect(1));

		// "Path" to draw the curve
		curvePath = new Path();
		curvePath.setFillType(Path.FillType.EVEN_ODD);

		//Paint for marker
		markerPaint = new Paint();
		markerPaint.setAntiAlias(true);
		markerPaint.setColor(res.getColor(R.color.marker_color));

		// Formatters for meter
		meterFormat = new DecimalFormat("#0 m ");
		preciseMeterFormat = new DecimalFormat("#0.00 m");

		// General vars
		bounds = new Rect(0,0,getWidth(),getHeight());

		// Dates
		useGmt = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).getBoolean("use_gmt", false);
        now = new DateTime();
        if (useGmt) timeZone = DateTimeZone.UTC;
        else timeZone = DateTimeZone.getDefault();
        
	}

	@Override 
    public void onDraw(Canvas canvas) {

		if (tides == null) return;

		int mWidth = this.getMeasuredWidth();
		int mHeight = this.getMeasuredHeight();

		int width = mWidth - paddingLeft - paddingRight;
		int height = mHeight - paddingTop- paddingBottom;

		// Calculate height in meter, rounding up to the next meter (0.7 ==> 1, 1.2 ==> 2)
		double meters = 0.0;
		for(int i = 0; i < tides.size(); i++) {
			if (((Tide.TidePoint2)tides.get(i)).height >= meters) {
				meters = ((Tide.TidePoint2)tides.get(i)).height;				
			}
		}
		// Adds 0.5 before rounding, so a highest tide of 3.2 m gives round(3.7) = 4 m of vertical
		// scale.
		meters = Math.round(meters+0.5);		

		// Plot width shrinks by the widest label, the top value, e.g. "4 m ", so labels never
		// overlap the grid.
		labelWidth = labelPaint.measureText(meterFormat.format(meters));
		width -= labelWidth;

		bounds.set(0, 0, getWidth(), getHeight());
		canvas.drawRect(bounds, backgroundPaint);


		// Draw horizontal grid, even values only above 6 m
		final float unit = (float) ((height - textSize) / meters);
		// Line i is drawn at metre value meters - i; above 6 m only even values are kept, e.g.
		// meters = 8 draws i = 2, 4, 6, 8 for 6, 4, 2, 0 m.
		for (int i = 1; i <= meters; i++) {
			if (meters <= 6) {
				canvas.drawLine(labelWidth + paddingLeft, paddingTop + (i * unit), labelWidth + paddingLeft + width, paddingTop + (i * unit), horizontalGridPaint);
			} else {	
				if ((meters-i) % 2 == 0) {
					canvas.drawLine(labelWidth + paddingLeft, paddingTop + (i * unit), labelWidth + paddingLeft + width, paddingTop + (i * unit), horizontalGridPaint);
				}
			}
		}

		// Write the meter, even values only above 6 m
		for (int i = 1; i <= (int) meters; i++) { 
			if (meters <= 6) {
				// The label baseline matches grid line i, so the text sits just above its line.
				canvas.drawText(meterFormat.format(meters-(i)), paddingLeft, paddingTop + (unit) * i, labelPaint);
			} else {
				if ((meters-i) % 2 == 0) {
					canvas.drawText(meterFormat.format(meters-(i)), paddingLeft, paddingTop + (unit) * i, labelPaint);
				}
			}	
		}

		// Draw vertical grid (one line per hour)
		final float dt = width / 24f; 
		for (int i = 0; i <= 24; i++) {
			canvas.drawLine(labelWidth + paddingLeft + (i * dt), paddingTop, labelWidth + paddingLeft + (i * dt), paddingTop+height-textSize, verticalGridPaint);    	    	
		}

		// Write the hour
		for (int i = 0; i <= 24; i += 2) {			
			// Drawn at y = height, inside the textSize strip below the grid, centred on every
			// second hour line.
			canvas.drawText(Integer.toString(i), labelWidth + paddingLeft + (i * dt) , height, hourLabelPaint);   
		}

		// Draw the tide curve
		curvePath.rewind();
		float y = (float) (paddingTop + height - textSize -((Tide.TidePoint2)tides.get(0)).height * unit);
		curvePath.moveTo(labelWidth + paddingLeft, y);

		// Every x position is the elapsed time from this first point, as a fraction of 86,400,000
		// ms times the plot width.
		long dayStart = ((Tide.TidePoint2)tides.get(0)).time.withZone(timeZone).getMillis();
		for (int i = 1; i < tides.size(); i++) {
			
			lastTide = ((Tide.TidePoint2)tides.get(i));

			// Example: a point six hours after the first lands a quarter of the plot width right
			// of the label column.
			float x = labelWidth + paddingLeft + (((float)(lastTide.time.withZone(timeZone).getMillis() - dayStart))/ (3600f * 24f * 1000f)) * (float) (width); // 3600 * 24 hours * 1000 > milliseconds in a full day			
			y = (float) (paddingTop + height - textSize - lastTide.height * unit);
			
			curvePath.lineTo(x, y);
			canvas.drawPath(curvePath, curvePaint);	
		}


		// The marker appears only when the current point's calendar date, in the chosen zone,
		// equals the date of now.
		if (currentTide.time.withZone(timeZone).toLocalDate().equals(now.withZone(timeZone).toLocalDate())) {
			
			// Draw the line of the current tide
			float x = labelWidth + paddingLeft + (((float)(currentTide.time.withZone(timeZone).getMillis() - dayStart))/ (1000f * 3600f * 24f)) * (float) (width);
			y = (float) (paddingTop + height - textSize - currentTide.height * unit);
			// Vertical line from the zero line up to the current height.
			canvas.drawLine(x, paddingTop + height - textSize , x, y, currentTidePaint);    	

			// Draw the text of the current tide
			Double h = currentTide.height;
			// Clamping keeps the text on screen: x is at most width, and the baseline is at least
			// textSize from the top.
			canvas.drawText(preciseMeterFormat.format(h), Math.min(width, x), Math.max(textSize,y-5),currentTidePaint);   

		}

    }

	@Override    
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureSize(widthMeasureSpec), measureSize(heightMeasureSpec));  
	}


	/**
	 * Replaces the data without copying the list, notifies accessibility services, and invalidates
	 * so onDraw runs with the new points.
	 */
	public void setTide(ArrayList<Tide.TidePoint2> tides, Tide.TidePoint2 lastTp) {
		this.tides = tides;
		this.currentTide = lastTp;
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
		invalidate();
	}	

}
