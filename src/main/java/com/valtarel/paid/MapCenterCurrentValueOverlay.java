/*
 * Draws an arrow for the current at the map centre, starting at the centre of the canvas, and
 * labels it with the speed in knots. On each non-shadow draw it checks its own switch and two
 * preferences. It then finds the current-atlas overlay and the centre-target overlay by their
 * indexes in the map's overlay list, hands the atlas to the target and asks the target for the
 * current at the centre's coordinates and time. The target's currentTime is used when it is set,
 * and the clock otherwise; a speed of 0.05 knot or less draws nothing.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;

import com.valtarel.current_atlas.CurrentPoint;
import com.valtarel.current_atlas.CurrentsOverlay;

import org.joda.time.DateTime;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the current atlas' current at the map centre as an arrow from the centre target, with its
 * speed in knots. DisplayMapCenterValues switches it off while it lists the centre values itself.
 */
public class MapCenterCurrentValueOverlay extends Overlay {

	/**
	 * Set by enableDrawing and disableDrawing; while false, draw returns at once.
	 */
	public boolean drawingEnabled = true;
	public SharedPreferences preferences;
	public Paint arrowPaint, textPaint;
	public float density;

	public MapCenterCurrentValueOverlay(Context context) {
		super(context);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		density = context.getResources().getDisplayMetrics().density;
		arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrowPaint.setStyle(Paint.Style.STROKE);
		arrowPaint.setStrokeWidth(3 * density);
		arrowPaint.setColor(Color.rgb(0, 96, 200));
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(14 * density);
		textPaint.setColor(Color.rgb(0, 96, 200));
	}

	public void enableDrawing() {
		drawingEnabled = true;
	}

	public void disableDrawing() {
		drawingEnabled = false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || !drawingEnabled || !preferences.getBoolean("show_current_atlases", true)
				|| !preferences.getBoolean("current_atlas_loaded", false)) {
			return;
		}
		Overlay atlas = mapView.getOverlays().get(SailGribApp.getStaticOverlayCurrentatlas());
		Overlay target = mapView.getOverlays().get(SailGribApp.getStaticOverlayMapcentertarget());
		if (!(atlas instanceof CurrentsOverlay) || !(target instanceof MapCenterTargetOverlay)) {
			return;
		}
		MapCenterTargetOverlay centerTarget = (MapCenterTargetOverlay) target;
		// Set on every draw before getCurrent, so the target holds whatever overlay currently sits
		// at the atlas index.
		centerTarget.currentsOverlay = (CurrentsOverlay) atlas;
		// With no harbour in the atlas's tide data, nothing is drawn.
		if (centerTarget.currentsOverlay.getDB_Tide().getHarborCount() == 0) {
			return;
		}
		double lat = mapView.getMapCenter().getLatitude();
		double lon = mapView.getMapCenter().getLongitude();
		long time = centerTarget.currentTime != 0 ? centerTarget.currentTime : new DateTime().getMillis();
		double[] current = centerTarget.getCurrent(lat, lon, time);
		// current[0] and current[1] become the point's two current values; speed and direction are
		// then read back through CurrentPoint's getters.
		CurrentPoint point = new CurrentPoint(lat, lon, current[0], current[1]);
		if (point.getKnotsCurr() <= 0.05) {
			return;
		}
		// The arrow points where the current goes, 20 dp long per knot, at most 80 dp.
		float cx = canvas.getWidth() / 2f;
		float cy = canvas.getHeight() / 2f;
		// For example, 1.5 kt gives 30 dp and 5 kt would give 100 dp but is capped at 80 dp; at
		// density 2 that cap is 160 px.
		float length = (float) Math.min(point.getKnotsCurr() * 20, 80) * density;
		double dir = Math.toRadians(point.getDegCurr());
		float ex = cx + (float) (length * Math.sin(dir));
		// Screen y grows downward, so the north component is subtracted: 0° draws straight up and
		// 90° to the right.
		float ey = cy - (float) (length * Math.cos(dir));
		canvas.drawLine(cx, cy, ex, ey, arrowPaint);
		// Two 8 dp barbs, each turned 150° from the shaft, so they point back toward the centre at
		// 30° on either side.
		for (double side : new double[] { 150, -150 }) {
			double a = dir + Math.toRadians(side);
			canvas.drawLine(ex, ey, ex + (float) (8 * density * Math.sin(a)),
					ey - (float) (8 * density * Math.cos(a)), arrowPaint);
		}
		// The label's baseline starts 4 dp right of the tip; one decimal is shown, so 2.34 kt
		// prints as "2.3 kt".
		canvas.drawText(String.format("%,.1f kt", point.getKnotsCurr()), ex + 4 * density, ey, textPaint);
	}
}
