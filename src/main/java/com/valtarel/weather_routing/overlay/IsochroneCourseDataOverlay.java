/*
 * Draws a partly transparent text box near the top-left corner of the visible map that sums up a
 * weather routing run. It always shows the start time. When the boat has reached the finish it
 * adds the end time and duration; otherwise it adds the isochrone time and the distances left. The
 * constructor works out everything that stays fixed between frames: paints from preferences, the
 * date formatter, the next waypoint and the distances. draw() only builds the lines, measures them
 * and paints the box each frame.
 */
package com.valtarel.weather_routing.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.R;
import com.valtarel.paid.Route;
import com.valtarel.paid.Waypoint;
import com.valtarel.weather_routing.RoutingRun;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class IsochroneCourseDataOverlay extends Overlay {

	public SharedPreferences preferences;
	public Context context;
	public Paint textPaint;
	public Paint fillPaint;
	public Paint strokePaint;
	public String language;
	public List dateLocaleLanguages;
	public boolean satelliteView;
	public boolean useGmt;
	public DateTimeFormatter dateFormatter;
	public boolean debug = false;
	public Path boxPath;
	public GeoPoint mapCenter;
	public Projection projection;
	/**
	 * Raw pixel offsets of the box from the visible corner; unlike textSize, they are not scaled
	 * by density.
	 */
	public int marginX = 10;
	public int marginY = 72;
	public int boxLeft = 0;
	public int boxTop = 0;
	public int defaultSize = 72;
	public int centerX,centerY;
	public float density;
	public Point centerPoint;
	public long startTime;
	public long endTime;
	public long isochroneTime;
	/**
	 * Kept as a running maximum across frames and never reset, so the box widens to fit its
	 * longest line and never shrinks.
	 */
	public float textWidth;
	public int textSize;
	public String text;
	public int fontSizeSetting;
	/**
	 * Number of lines in the current frame; draw() uses it to set the box height.
	 */
	public int lineCount;
	public String line;
	public int isochroneId;
	public Route route;
	public int startWaypointIndex;
	public int nextWaypointId;
	public double distToWaypoint;
	public double distToFinish;

	

	public IsochroneCourseDataOverlay(Context context, RoutingRun run, Integer isochroneId, long isochroneTime, Integer startWaypointIndex, Route route) {
		super(context);
		this.context = context;
		this.isochroneId = isochroneId;
		this.isochroneTime = isochroneTime;
		this.startWaypointIndex = startWaypointIndex;
		this.route = route;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.satelliteView = preferences.getBoolean("satellite_view", false);
		this.useGmt = preferences.getBoolean("use_gmt", false);

		this.density = context.getResources().getDisplayMetrics().density;
		// Integer.parseInt throws if the stored string is not numeric. Setting 0 gives 12dp, 2
		// gives 21dp, and any other value 17dp; at density 2 the default is 34 px.
		fontSizeSetting = Integer.parseInt(preferences.getString("font_size_int", "1"));
		textSize  = (int) (17f * density);
		if (fontSizeSetting == 0) {
			textSize  = (int) (12f * density);
		}
		else if (fontSizeSetting == 2) {
			textSize  = (int) (21f * density);
		}

		// text paint
		this.textPaint = new Paint();
		textPaint.getStyle();
		textPaint.setStyle(Style.FILL);
		textPaint.setStrokeWidth(2);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		// Colours invert for satellite view: white text on a black box there, dark text on a white
		// box otherwise.
		if (this.satelliteView) {
			textPaint.setColor(Color.rgb(255, 255, 255));
		}
		else {
			textPaint.setColor(Color.rgb(26, 26, 26));
		}


		// fill paint
		this.fillPaint = new Paint();
		fillPaint.getStyle();
		fillPaint.setStyle(Style.FILL_AND_STROKE);
		fillPaint.setStrokeWidth(2);
		fillPaint.setAntiAlias(true);
		fillPaint.setStrokeJoin(Join.ROUND);
		fillPaint.setStrokeCap(Cap.ROUND);
		fillPaint.setPathEffect(new CornerPathEffect(8));
		if (!this.satelliteView) {
			fillPaint.setColor(Color.rgb(255, 255, 255));
		}
		else {
			fillPaint.setColor(Color.rgb(0, 0, 0));
		}
		// Comes after setColor because setColor also replaces the alpha; 200 of 255 lets the map
		// show faintly through the box.
		fillPaint.setAlpha(200);

		// stroke paint
		this.strokePaint = new Paint();
		strokePaint.getStyle();
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(1);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeJoin(Join.ROUND);
		strokePaint.setStrokeCap(Cap.ROUND);
		strokePaint.setPathEffect(new CornerPathEffect(8));
		if (this.satelliteView) {
			strokePaint.setColor(Color.rgb(255, 255, 255));
		}
		else {
			strokePaint.setColor(Color.rgb(0, 0, 0));
		}

		// date format
		this.language = Locale.getDefault().getISO3Language();
		// languages for which the default locale is used to format dates
		this.dateLocaleLanguages = Arrays.asList("fre", "fra", "eng", "spa", "ger", "deu");
		// day of week, day of month, month, year, hour, minutes, time zone; US locale by default
		dateFormatter = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm Z").withLocale(Locale.US);
		// use the default locale if it is one of the listed languages
		if (this.dateLocaleLanguages.contains(this.language)) {
			// Other languages keep the US locale, so their day and month names print in English.
			dateFormatter = DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm Z").withLocale(Locale.getDefault());
		}
		// zoneGmt holds the device default zone, so the non-UTC branch prints local time.
		DateTimeZone zoneGmt = DateTimeZone.getDefault();
		if (useGmt == true) 
		{
			dateFormatter = this.dateFormatter.withZoneUTC();			
		}
		else {
			dateFormatter = dateFormatter.withZone(zoneGmt);
		}

		// path for drawing the box
		boxPath = new Path();

		this.nextWaypointId = 0;
		List<Waypoint> goThroughWaypoints = route.getGoThroughWaypoints();
		// Finds the first go-through waypoint after the start index whose altitude magnitude is at
		// most 1.0. If none matches, nextWaypointId stays 0.
		for (int i = this.startWaypointIndex + 1; i < goThroughWaypoints.size(); i++) 
		{
			if (Math.abs(goThroughWaypoints.get(i).getAltitude()) <= 1.0) {
				this.nextWaypointId = goThroughWaypoints.get(i).getId();
				break;
			}
		}
		// need to pass the WPT ID to get correct distance
		this.distToWaypoint = run.getMinDistToEnd(this.isochroneId);
		// Adds the route's remaining distance from that waypoint. For example, 12.4 + 30 gives
		// 42.4, which prints as "42".
		this.distToFinish = this.distToWaypoint + this.route.getDistanceToFinish(this.nextWaypointId);
		this.startTime  = run.getStartTimeMilli();
		this.endTime = run.getEndTimeMilli();
	}




	@Override
	public void draw (Canvas canvas, MapView mapView, boolean shadow){

		// nothing to draw in shadow
		if (shadow) 
			return;

		// get projection for converting waypoints coordinates to screen pixels
		projection = mapView.getProjection();
		
		
		// Reset each frame so the box height matches only the lines built now.
		lineCount = 0;
		// box position (top left corner)
		// get map center in lat/lon
		mapCenter = (GeoPoint) mapView.getMapCenter();
		centerPoint = projection.toPixels(mapCenter, null);
		centerX = centerPoint.x;
		centerY = centerPoint.y;
		// upper left corner of the rectangle where the text will be drawn
		boxLeft = (centerX - mapView.getWidth() / 2) + marginX;
		// Used as the baseline of the first text line, because drawText positions text by its
		// baseline; the box path therefore starts textSize + 2 above it.
		boxTop = (centerY - mapView.getHeight() / 2) + marginY;
		text = "";
		// date and time
		//it is formatted using the given locale, and time zone
		line = context.getString(R.string.weatherrouting_show_route_start_time) + dateFormatter.print(this.startTime);
		this.textWidth = Math.max(this.textPaint.measureText(line), textWidth);
		text += line + "\n";
		lineCount += 1;

		// A distance of exactly .01 fails this test and the two below, so only the isochrone time
		// is shown.
		if (this.distToFinish < .01) 
		{
			line = context.getString(R.string.weatherrouting_show_route_end_time) + dateFormatter.print(this.endTime);
			this.textWidth = Math.max(this.textPaint.measureText(line), textWidth);
			text += line + "\n";
			lineCount += 1;

			line = context.getString(R.string.weatherrouting_show_route_duration) + getTimeStringDDHHMM(this.endTime - this.startTime);
			this.textWidth = Math.max(this.textPaint.measureText(line), textWidth);
			text += line + "\n";
			lineCount += 1;
		}
		else {
			// Moves the whole box down one line height when the run is not finished.
			boxTop += textSize + 2;

			line = context.getString(R.string.weatherrouting_show_route_isochrone_time) + dateFormatter.print(this.isochroneTime);
			this.textWidth = Math.max(this.textPaint.measureText(line), textWidth);
			text += line + "\n";
			lineCount += 1;

			if (this.debug) {
				Log.v("WRouting", "Current boat isochrone and time : " + isochroneId + " / " + dateFormatter.withZone(DateTimeZone.UTC).withLocale(Locale.getDefault()).print(this.isochroneTime));
			}
		}

		// The waypoint distance only appears on routes with more than two waypoints.
		if (this.distToFinish > .01 && route.getWaypointsCount() > 2) 
		{
			// %.0f rounds to a whole number using the default locale.
			line = context.getString(R.string.weatherrouting_show_route_isochrone_dist_to_waypoint) + String.format("%.0f",this.distToWaypoint) + context.getString(R.string.weatherrouting_show_route_NM);
			this.textWidth = Math.max(this.textPaint.measureText(line), textWidth);
			text += line + "\n";
			lineCount += 1;
			if (this.debug) {
				Log.v("WRouting", "Current boat dist to waypoint : " + this.distToWaypoint);
			}
		}

		if (this.distToFinish > .01 ) 
		{
			line = context.getString(R.string.weatherrouting_show_route_isochrone_dist_to_finish) + String.format("%.0f",this.distToFinish) + context.getString(R.string.weatherrouting_show_route_NM);
			this.textWidth = Math.max(this.textPaint.measureText(line), textWidth);
			text += line + "\n";
			lineCount += 1;	
			if (this.debug) {
				Log.v("WRouting", "Current boat dist to finish : " + this.distToFinish);
			}
		}


		// Rewinding clears the path but keeps its storage, so the same Path is reused every frame.
		boxPath.rewind();
		boxPath.setFillType(FillType.EVEN_ODD);
		boxPath.moveTo(this.boxLeft - 1, this.boxTop - textSize - 2);
		boxPath.lineTo(this.boxLeft + this.textWidth + 1, this.boxTop - textSize - 2);
		// Box height is lineCount rows of textSize + 3. With textSize 34 and 3 lines, the top is
		// boxTop - 36 and the bottom is boxTop + 77. The baselines fall at boxTop, +36 and +72, so
		// every line fits inside.
		boxPath.lineTo(this.boxLeft + this.textWidth + 1, this.boxTop - textSize + ((textSize + 3) * lineCount));
		boxPath.lineTo(this.boxLeft - 1, this.boxTop - textSize + ((textSize + 3) * lineCount));
		boxPath.close();
		// draw the path
		canvas.drawPath(this.boxPath, fillPaint);
		canvas.drawPath(this.boxPath, strokePaint);

		// split drops the trailing empty string after the final "\n", so there is one entry per
		// counted line.
		String[] lines = text.split("\n");
		for (String textLine : lines) {
			canvas.drawText(textLine, boxLeft, boxTop, textPaint);
			// This changes boxTop for the rest of the frame only; the next draw() recomputes it
			// from the map centre.
			boxTop += textSize + 2;
		}
	}


	/**
	 * Splits a duration into days, hours and minutes, rounded to the nearest minute. Units equal
	 * to 0 are left out, and a zero duration returns an empty string. A unit of exactly 1 uses the
	 * singular string.
	 */
	private String getTimeStringDDHHMM(long milliSeconds) {
		String result = "";
		long days = milliSeconds / 24 / 3600 / 1000;
		long hours = milliSeconds / 3600 / 1000 - (days * 24);
		// Only the minute count gets the added 29999 ms. For 1d 2h 59m 40s (97180000 ms): days =
		// 1, hours = 2, minutes = 1620 - 120 - 1440 = 60, which the carry below turns into 3 hours
		// and 0 minutes.
		long minutes = ((milliSeconds + 29999) / 60 / 1000) - (hours * 60 ) - (days * 60 * 24);

		// correct the fact that we add thirty seconds to the total (to round to the nearest minute and not just take the lower minute)
		if (minutes == 60) {
			hours += 1;
			minutes = 0;
		}

		// The hour carry can only reach 24 through the minute carry just above.
		if (hours == 24) {
			days += 1;
			hours = 0;
		}

		if (days > 0 && days < 2) {
			result += days + context.getString(R.string.weatherrouting_show_route_day);
		}
		else if (days > 0 && days > 1) {
			result += days + context.getString(R.string.weatherrouting_show_route_days);
		}
		if (hours > 0 && hours < 2) {
			result += hours + context.getString(R.string.weatherrouting_show_route_hour);
		}
		else if (hours > 0 && hours > 1) {
			result += hours + context.getString(R.string.weatherrouting_show_route_hours);
		}
		if (minutes > 0 && minutes < 2) {
			result += minutes + context.getString(R.string.weatherrouting_show_route_minute);
		}
		else if (minutes > 0 && minutes > 1) {
			result +=  minutes + context.getString(R.string.weatherrouting_show_route_minutes);
		}
		
		return result;		
	}

}
