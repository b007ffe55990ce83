/*
 * Draws an osmdroid overlay that shows, on each non-shadow pass, a rounded box at the top left
 * with the map center's latitude and longitude, and can also show the tidal current at that point
 * and a nautical-mile scale bar near the bottom left. The constructor reads the shared preferences
 * and builds the paints. draw reads the satellite preference again on every frame to pick light or
 * dark colors for the paints, the center target image and the zoom buttons. The current value
 * comes from getCurrent, which queries the current atlas and the tide tables held by the
 * CurrentsOverlay that draw looks up first. The setters at the end copy single preferences into
 * fields, so changed settings take effect only after they are called.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valtarel.current_atlas.CurrentPoint;
import com.valtarel.current_atlas.CurrentsOverlay;
import com.valtarel.tide.Tide;

import org.joda.time.DateTime;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapCenterTargetOverlay extends Overlay {

	/**
	 * textOffsetX is used as raw pixels, while verticalOffset is multiplied by density in draw, so
	 * it is in density-independent units.
	 */
	public int textOffsetX = 10;
	public int verticalOffset = 45;
	/**
	 * Both are recomputed on every draw, and textY is then moved down one line for each line of
	 * text drawn.
	 */
	public int textX = 0;
	public int textY = 0;
	public Context context;
	public String text;
	public String currentLine;
	public ImageView centerTarget;
	public GeoPoint mapCenter;
	public float centerLatitude, centerLongitude;
	public Point centerPixel;
	public int centerX, centerY;
	public boolean drawingEnabled, satelliteView, showCurrentAtlases, showMapScale;
	public Paint crosshairPaint, textPaint, borderPaint, backgroundPaint, smallTextPaint, scalePaint;
	public float density, textWidth;
	public int textSize, lineHeight;
	public Path path;
	public String coordinateUnit;
	/**
	 * Number of lines in the text box, which sets the height of its background.
	 */
	public int lineCount = 0;
	/**
	 * Zero means no time has been set; draw then stores the current clock time here on first use
	 * and keeps reusing it.
	 */
	public long currentTime;
	public SharedPreferences preferences;
	public CurrentsOverlay currentsOverlay;
	public ImageButton zoomOutButton, zoomInButton;
	/**
	 * These scale-bar offsets are raw pixels and are not scaled by density.
	 */
	public int scaleMargin = 10;
	public int lineMultiplier = 2;
	public int scaleBottomOffset = 88;

	/**
	 * Corners of the visible map, refreshed only when the scale bar is being drawn.
	 */
	public GeoPoint topLeft;
	public GeoPoint bottomRight;

	/**
	 * Default constructor
	 * 
	 * @param context
	 */
	public MapCenterTargetOverlay(Context context, Activity activity) {
		super(context);

		this.context = context;
		// Kept in a field because draw and the setters read preferences again later.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		satelliteView = preferences.getBoolean("satellite_view", false);
		showCurrentAtlases = preferences.getBoolean("show_current_atlases", true);
		coordinateUnit = preferences.getString("unit_coordinates", "ddm");
		showMapScale = preferences.getBoolean("map_scale", false);

		// we allow drawing by default
		drawingEnabled = true;

		// conversion between density independant pixel (used to define xml
		// layout size) and real pixels
		density = context.getResources().getDisplayMetrics().density;

		// get the font size pref, in case we need it
		int fontSize = Integer.parseInt(preferences.getString("font_size_int", "1"));
		// font_size_int 0 gives small text, 2 gives large, and any other number, including the
		// default 1, gives medium; for example, density 2 gives textSize 28 and lineHeight 34. A
		// value that is not a number makes parseInt throw.
		textSize = (int) (14 * density);
		lineHeight = (int) (17 * density);
		if (fontSize == 0) {
			textSize = (int) (10 * density);
			lineHeight = (int) (12 * density);
		} else if (fontSize == 2) {
			textSize = (int) (18 * density);
			lineHeight = (int) (21 * density);
		}

		// define the image and the paths we will use
		centerTarget = (ImageView) activity.findViewById(R.id.center_target);

		crosshairPaint = new Paint();
		crosshairPaint.getStyle();
		crosshairPaint.setStyle(Paint.Style.STROKE);
		crosshairPaint.setStrokeWidth(2);
		// Thicker stroke on screens of density 3 or more.
		if (density >= 3) {
			crosshairPaint.setStrokeWidth(3);
		}
		crosshairPaint.setAntiAlias(true);
		// Only the starting colors; draw sets all of them again on each frame from the current
		// preference.
		if (satelliteView) {
			crosshairPaint.setColor(Color.rgb(255, 255, 255));
		} else {
			crosshairPaint.setColor(Color.rgb(26, 26, 26));
		}

		// Paint for the text with lat / lon
		textPaint = new Paint();
		textPaint.getStyle();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(2);
		textPaint.setAntiAlias(true);
		// The coordinate text is sized by lineHeight, while the smaller paints below use textSize.
		textPaint.setTextSize(lineHeight);
		if (satelliteView) {
			textPaint.setColor(Color.rgb(255, 255, 255));
		} else {
			textPaint.setColor(Color.rgb(26, 26, 26));
		}

		backgroundPaint = new Paint();
		backgroundPaint.getStyle();
		backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		backgroundPaint.setStrokeWidth(2);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
		backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
		// Rounds the corners of the text and scale boxes, radius 8 pixels.
		backgroundPaint.setPathEffect(new CornerPathEffect(8));
		if (!satelliteView) {
			backgroundPaint.setColor(Color.rgb(255, 255, 255));
		} else {
			backgroundPaint.setColor(Color.rgb(0, 0, 0));
		}
		// Alpha 200 of 255 lets the map show faintly through the boxes.
		backgroundPaint.setAlpha(200);

		borderPaint = new Paint();
		borderPaint.getStyle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeJoin(Paint.Join.ROUND);
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		borderPaint.setPathEffect(new CornerPathEffect(8));
		if (satelliteView) {
			borderPaint.setColor(Color.rgb(255, 255, 255));
		} else {
			borderPaint.setColor(Color.rgb(0, 0, 0));
		}

		smallTextPaint = new Paint();
		smallTextPaint.getStyle();
		smallTextPaint.setStyle(Paint.Style.FILL);
		smallTextPaint.setStrokeWidth(1);
		smallTextPaint.setAntiAlias(true);
		smallTextPaint.setTextSize(textSize);
		if (satelliteView) {
			smallTextPaint.setColor(Color.rgb(255, 255, 255));
		} else {
			smallTextPaint.setColor(Color.rgb(0, 0, 0));
		}

		scalePaint = new Paint();
		scalePaint.getStyle();
		scalePaint.setStyle(Paint.Style.FILL);
		scalePaint.setStrokeWidth(2);
		scalePaint.setAntiAlias(true);
		scalePaint.setTextSize(textSize);
		if (satelliteView) {
			scalePaint.setColor(Color.rgb(255, 255, 255));
		} else {
			scalePaint.setColor(Color.rgb(0, 0, 0));
		}

		// One Path is shared by the text box and the scale box, and it is rewound before each use.
		path = new Path();
		
		zoomOutButton = (ImageButton)activity.findViewById(R.id.imageButtonZoomOut);
		zoomInButton = (ImageButton)activity.findViewById(R.id.imageButtonZoomIn);

	}

	/** Display the latitude and longitude of the map center and the scale bar */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass is skipped so everything is drawn once per frame.
		if (shadow) {
			return;
		}

		if (!drawingEnabled)
			return;

		// Are we in satellite view mode?
		// do we need to switch the colors??
		if (preferences.getBoolean("satellite_view", false)) {
			crosshairPaint.setColor(Color.rgb(255, 255, 255));
			textPaint.setColor(Color.rgb(255, 255, 255));
			scalePaint.setColor(Color.rgb(255, 255, 255));
			borderPaint.setColor(Color.rgb(255, 255, 255));
			backgroundPaint.setColor(Color.rgb(0, 0, 0));
			centerTarget.setColorFilter(Color.WHITE);
			zoomInButton.setColorFilter(Color.WHITE);
			zoomOutButton.setColorFilter(Color.WHITE);
		} else {
			crosshairPaint.setColor(Color.rgb(26, 26, 26));
			textPaint.setColor(Color.rgb(26, 26, 26));
			scalePaint.setColor(Color.rgb(26, 26, 26));
			borderPaint.setColor(Color.rgb(0, 0, 0));
			backgroundPaint.setColor(Color.rgb(255, 255, 255));
			centerTarget.setColorFilter(Color.BLACK);
			zoomInButton.setColorFilter(Color.BLACK);
			zoomOutButton.setColorFilter(Color.BLACK);
		}
		// setColor with an opaque rgb value resets alpha to 255, so the translucency must be
		// applied again after each color change.
		backgroundPaint.setAlpha(200);

		// 10 dp; the scale bar uses this as the height of its end ticks.
		float halfCrosshairSize = 10 * density;
		// get map center latitude / longitude
		mapCenter = (GeoPoint) mapView.getMapCenter();
		// E6 integer coordinates are divided by one million to get degrees, held as floats.
		centerLatitude = (float) mapCenter.getLatitudeE6() / 1000000;
		centerLongitude = (float) mapCenter.getLongitudeE6() / 1000000;

		// get map center x and y
		centerPixel = mapView.getProjection().toPixels(mapCenter, null);
		centerX = centerPixel.x;
		centerY = centerPixel.y;

		// offset of the map center from the view center
		int deltax = centerX - mapView.getWidth() / 2;
		int deltay = centerY - mapView.getHeight() / 2;

		textX = deltax + textOffsetX;
		textY = deltay + (int) (verticalOffset * density);

		// Draw latitude and longitude
		currentLine = "Lat :  " + GeoMath.convertLatitudeDectoDegMin(centerLatitude);
		// Degrees and decimal minutes is the default; "dd" and "dms" replace it, and any other
		// unit string falls back to the default.
		if (coordinateUnit.equals("dd")) {
			currentLine = "Lat :  " + GeoMath.convertLatitudeDectoDec(centerLatitude);
		} else if (coordinateUnit.equals("dms")) {
			currentLine = "Lat :  " + GeoMath.convertLatitudeDectoDegMinSec(centerLatitude);
		}
		// The box is as wide as the widest line, so each added line updates this maximum.
		textWidth = textPaint.measureText(currentLine);
		text = currentLine + "\n";
		lineCount = 1;
		currentLine = "Lon: " + GeoMath.convertLongitudeDectoDegMin(centerLongitude);
		if (coordinateUnit.equals("dd")) {
			currentLine = "Lon :  " + GeoMath.convertLongitudeDectoDec(centerLongitude);
		} else if (coordinateUnit.equals("dms")) {
			currentLine = "Lon :  " + GeoMath.convertLongitudeDectoDegMinSec(centerLongitude);
		}
		textWidth = Math.max(textPaint.measureText(currentLine), textWidth);
		text = text + currentLine + "\n";
		lineCount++;

		// show current atlas velocity
		if (showCurrentAtlases) {
			// Select current overlay
			currentsOverlay = (CurrentsOverlay) mapView.getOverlays().get(
					SailGribApp.getStaticOverlayCurrentatlas());
			// The current is shown only when an atlas is marked loaded and the tide database holds
			// at least one harbor.
			boolean currentAtlasLoaded = preferences.getBoolean("current_atlas_loaded", false);
			boolean TideHarborLoaded = false;
			if (currentsOverlay.getDB_Tide().getHarborCount() > 0)
				TideHarborLoaded = true;
			if (currentAtlasLoaded && (TideHarborLoaded)) {
				// A time set through setCurrentTimemilli is used as is; otherwise the first frame
				// fixes "now" and later frames reuse it.
				if (currentTime == 0)
					currentTime = new DateTime().getMillis();
				double[] current = getCurrent(centerLatitude, centerLongitude, currentTime);
				CurrentPoint currentpt = new CurrentPoint(centerLatitude, centerLongitude,
						current[0], current[1]);
				// Speeds of 0.05 knots or less are not shown, including the {0, 0} that getCurrent
				// returns when no atlas covers the point.
				if (currentpt.getKnotsCurr() > 0.05) {
					currentLine = context.getString(R.string.current_atlas_center_text);
					// Speed has one decimal and grouping, so 2.34 shows as 2.3 kt; direction is
					// rounded to whole degrees.
					currentLine = currentLine + String.format(" %,.1f", currentpt.getKnotsCurr())
							+ " kt / ";
					currentLine = currentLine + String.format("%,.0f", currentpt.getDegCurr())
							+ "\u00b0";
					textWidth = Math.max(textPaint.measureText(currentLine), textWidth);
					text = text + currentLine + "\n";
					lineCount++;
				}
			}
		}
		

		// Draw text background
		path.rewind();
		// The top edge sits one line height above the first baseline, and each line adds
		// lineHeight + 3. For example, with textY 90, lineHeight 34 and two lines, the box runs
		// from 54 to 130, while the baselines fall at 90 and 126.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(textX - 1, textY - lineHeight - 2);
		path.lineTo(textX + textWidth + 1, textY - lineHeight - 2);
		path.lineTo(textX + textWidth + 1, textY - lineHeight + lineCount * (lineHeight + 3));
		path.lineTo(textX - 1, textY - lineHeight + lineCount * (lineHeight + 3));
		path.close();
		canvas.drawPath(path, backgroundPaint);
		canvas.drawPath(path, borderPaint);

		// Draw text
		String[] split = text.split("\n");
		for (String s : split) {
			canvas.drawText(s, textX, textY, textPaint);
			textY += (lineHeight + 2); // hard coded value
		}
		
		// The scale bar appears when the map_scale preference or the ZoomingInOut flag is true.
		if (showMapScale || preferences.getBoolean("ZoomingInOut", false)) {
			// Scale bar
			topLeft = (GeoPoint) mapView.getProjection().fromPixels(0, 0);
			// The visible latitude span, in E6 units, decides the scale step below.
			bottomRight = (GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth() - 1,
					mapView.getHeight() - 1);
			
			// check the latitude width so we know how long to make the scale on the screen.
			// the texts are hard coded but could depend on which view ??
			int deltalat = topLeft.getLatitudeE6() - bottomRight.getLatitudeE6();
			
			float latStep =0;
			// One nautical mile is 1/60 degree of latitude, so each latStep is a round number of
			// miles. For example, a visible span of 0.3 degrees is under 0.41666666, which gives
			// 1/60 degree, a 1 NM bar.
			if (Math.abs(deltalat) / 1E6f < 0.0033333333333333335) {
				latStep = 0.00016666666f; // 0.01nm
			} else if (Math.abs(deltalat) / 1E6f < 0.016666668f) {
				latStep = 0.00083333335f; // 0.05nm
			} else if (Math.abs(deltalat) / 1E6f < 0.033333335f) {
				latStep = 0.0016666667f; // 0.1nm
			} else if (Math.abs(deltalat) / 1E6f < 0.16666667f) {
				latStep = 0.008333334f; // 0.5nm
			} else if (Math.abs(deltalat) / 1E6f < 0.41666666f) {
				latStep = 0.016666668f; // 1nm
			} else if (Math.abs(deltalat) / 1E6f < 4.1666665f) {
				latStep = 0.16666667f; // 10nm
			} else if (Math.abs(deltalat) / 1E6f < 41.666668f) {
				latStep = 1.6666666f; // 100nm
			} else {
				latStep = 16.666666f; // 1000nm
			}
			
			// The pixel distance between the center and the point latStep to its north gives the
			// bar length, because a degree of latitude always covers the same distance.
			GeoPoint northGeoPoint = new GeoPoint(centerLatitude + latStep, centerLongitude);
			Point p_north = mapView.getProjection().toPixels(northGeoPoint, null);
			
			int deltax2 = centerX - mapView.getWidth() / 2;
			// When the center projects to half the view height, this is the bottom edge of the
			// view.
			int deltay2 = centerY + mapView.getHeight() / 2;
	
			// check the latitude width so we know how long to make the scale on the screen.
			// the texts are hard coded but could depend on which view
			if ((Math.abs(deltalat) / 1E6f) > 0.0008333333333333334) {
				// Steps under 0.1 NM get two decimals (0.01, 0.05), steps under 1 NM get one
				// decimal (0.1, 0.5), and larger steps are whole numbers.
				String scaleLabel = String.format("%,.0f", latStep * 60) + " NM";
				if (latStep * 60 < 0.1){
					scaleLabel = String.format("%,.2f", latStep * 60) + " NM";
				} else if (latStep * 60 < 1){
					scaleLabel = String.format("%,.1f", latStep * 60) + " NM";
				}
				// Draw scale background
				// Draw a distance scale unit at the left bottom
				float sbx = deltax2 + scaleMargin;
				// Baseline of the scale label: two small text lines, 5 pixels and
				// scaleBottomOffset above the bottom. With textSize 28 that is 153 pixels up.
				float sby = deltay2 - lineMultiplier * (textSize + 2) - 5 - scaleBottomOffset;
				// Bar length plus a 5 pixel gap, the label width and 4 pixels of padding.
				float width = Math.abs(centerY - p_north.y) + 5 + scalePaint.measureText(scaleLabel) + 4;
				
				path.rewind();
				path.setFillType(Path.FillType.EVEN_ODD);
				path.moveTo(sbx - 1, sby - textSize - 2);
				path.lineTo(sbx + width + 1, sby - textSize - 2);
				path.lineTo(sbx + width + 1, sby + 3);
				path.lineTo(sbx - 1, sby + 3);
				path.close();
				canvas.drawPath(path, backgroundPaint);
				canvas.drawPath(path, borderPaint);
	
				// The horizontal bar sits at half the tick height. The end ticks are a full
				// halfCrosshairSize tall, and the middle tick runs from a quarter to three
				// quarters of that height.
				scalePaint.setStrokeWidth(2);
				// scale horizontal
				canvas.drawLine(sbx + 2, sby - halfCrosshairSize / 2, sbx + 2
						+ Math.abs(centerY - p_north.y), sby - halfCrosshairSize / 2, scalePaint);
				// left vertical
				canvas.drawLine(sbx + 2, sby, sbx + 2, sby - halfCrosshairSize, scalePaint);
				// right vertical
				canvas.drawLine(sbx + 2 + +Math.abs(centerY - p_north.y), sby, sbx + 2
						+ Math.abs(centerY - p_north.y), sby - halfCrosshairSize, scalePaint);
				// center vertical
				canvas.drawLine(sbx + 2 + Math.abs(centerY - p_north.y) / 2, sby
						- halfCrosshairSize / 4, sbx + 2 + Math.abs(centerY - p_north.y) / 2, sby
						- halfCrosshairSize * 0.75f, scalePaint);
				// The stroke width goes back to 1 before the label is drawn.
				scalePaint.setStrokeWidth(1);
				// Text
				canvas
						.drawText(scaleLabel, sbx + 2 + Math.abs(centerY - p_north.y) + 5, sby, scalePaint);
			}
		}
	}

	/**
	 * draw returns at once while drawing is disabled.
	 */
	public void enableDrawing() {
		drawingEnabled = true;
	}

	public void disableDrawing() {
		drawingEnabled = false;
	}

	/**
	 * Returns {0, 0} unless an atlas with a positive id holds data for this exact point. It uses
	 * currentsOverlay as assigned in draw, so it must be called after draw has set it.
	 */
	double[] getCurrent(double lat, double lon, long gribTimemilli) {
		double[] pointResult = { 0, 0 };
		int atlasID = currentsOverlay.getDB_Current_atlas().getAtlasIdForCurrentPoint(lat, lon);
		if (atlasID > 0) { // we have one current atlas
			if (currentsOverlay.getDB_Current_atlas().isCurrentPoint(lat, lon, atlasID)) {
				// found current in DB for specific point found

				String TidePointreftype = currentsOverlay.getDB_Current_atlas().getAtlasTideRef(
						atlasID);
				// The reference harbor's tides are loaded only to find the reference tide time,
				// and the default harbor 0 is loaded again before the coefficient is computed.
				int tideHarboId = currentsOverlay.getDB_Current_atlas().getAtlasRefHarborId(atlasID);

				// get time and coefficiant

				// initiate the tide port
				Tide.init_calHeight(currentsOverlay.getDB_Tide(), tideHarboId);
				// The search for the closest high or low tide starts 12 hours (43,200,000 ms)
				// before the requested time. Any reference type other than "high_tide" uses the
				// low tide.
				long currentTimemilli;
				if (TidePointreftype.equalsIgnoreCase("high_tide"))
					currentTimemilli = Tide.calClosestHighTide(gribTimemilli - 43200000L, true);
				else
					currentTimemilli = Tide.calClosestLowTide(gribTimemilli - 43200000L, true);

				// initiate back the default port
				Tide.init_calHeight(currentsOverlay.getDB_Tide(), 0);

				// coefficient of the closest high tide
				int highTideCoeff = Tide.calClosestHighTideCoeff(gribTimemilli);

				// The first two values are passed to CurrentPoint, which yields the speed in knots
				// and the direction in degrees.
				pointResult = currentsOverlay.getDB_Current_atlas().getCurrentPoint(lat, lon,
						atlasID, highTideCoeff, currentTimemilli);
			}
		}
		return pointResult;

	}
	
	/**
	 * Zero sends draw back to using the clock time on its next frame.
	 */
	public void setCurrentTimemilli(long currentTimemilli){
		currentTime = currentTimemilli;
	}

	/**
	 * These setters copy one preference each into its field; until they are called, the values
	 * read in the constructor stay in effect.
	 */
	public void setUnitCoordinates() {
		this.coordinateUnit = preferences.getString("unit_coordinates", "ddm");
	}

	public void setShowCurrentAtlases() {
		this.showCurrentAtlases = preferences.getBoolean("show_current_atlases", true);
	}

	public void setShowMapScale() {
		this.showMapScale = preferences.getBoolean("map_scale", false);
	}
	
}
