package com.valtarel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

/**
 * ============================================================================
 * Description:
 * Draw latitude and longitude lines and associated labels on the screen.
 * ============================================================================
 */
public class LatLonGridlineOverlay2  extends Overlay{

	/**
	 * Decimal formatter used to display latitude and longitude values.
	 */
	protected DecimalFormat mDecimalFormatter = new DecimalFormat("#.#####");

	/**
	 * Multiplier
	 */
	protected float mMultiplier = 1.0f;

	/**
	 * Last FolderOverlay rendered during draw call.
	 */
	protected FolderOverlay mLastOverlay = null;

	/**
	 * Color for the line.
	 */
	protected int mLineColor = Color.BLACK;

	/**
	 * Color for the font.
	 */
	protected int mFontColor = Color.WHITE;
	
	/**
	 * Color for the background of the font.
	 */
	protected int mFontBackgroundColor = Color.BLACK;

	/**
	 * Width of the line.
	 */
	protected float mLineWidth = 1.0f;

	/**
	 * Font size of the labels.
	 */
	protected short mFontSizeDp = 32;
	
	/**
	 * Application context, used for display density and resources when rendering label bitmaps.
	 */
	protected Context context = null;

/*=============================================================================
 * Constructors
 *=============================================================================
 */

	public LatLonGridlineOverlay2() {
		context = SailGribApp.getAppContext();
	}

	/**
	 * Apply the marker label attributes.
	 *
	 * @param source - Marker into which to apply the settings in this
	 *               overlay.
	 */
	public void applyMarkerAttributes(final Marker source) {

			 source.setTextLabelBackgroundColor(mFontBackgroundColor);
		 source.setTextLabelFontSize(mFontSizeDp);
		 source.setTextLabelForegroundColor(mFontColor);

	} // End applyMarkerAttributes 

	/*=============================================================================
	 * Overridden Methods
	 *=============================================================================
	 */

	@Override
	public void draw(Canvas c, MapView mapView, boolean shadow) {

		// Only the non-shadow pass of an enabled overlay draws. The grid is rebuilt on every draw,
		// so it follows pan and zoom.
		if (shadow) // nothing to do
			return;
		if (!isEnabled())
			return;

		// Detach the last generated grid before building a new one
		if (null != mLastOverlay)
			 mLastOverlay.onDetach(mapView);

		// Generate and store map grid overlay
		mLastOverlay = getLatLonGrid(mapView);
		mLastOverlay.draw(c, mapView, shadow);

	} // End draw 

/*=============================================================================
 * Public Methods
 *=============================================================================
 */

	/**
	 * Get value used to move to the next line.
	 *
	 * @param zoom - Map view zoom level
	 *
	 * @return Value used to step to the next line.
	 */
	public double getIncrementor(final int zoom) {

		// Grid step in degrees per zoom level, scaled by mMultiplier. Zoom 0 and 1 share 30°, 7 to
		// 9 halve from 1°, 10 drops to 0.1°, and from 11 each level halves again, e.g. zoom 12
		// gives 0.025°. Negative zooms and zooms above 21 take the default.
		double value;
		switch (zoom) {
			case 0:
			case 1:
					value = mMultiplier * 30d;
					break;
			case 2:
					value = mMultiplier * 15d;
					break;
			case 3:
					value = mMultiplier * 9d;
					break;
			case 4:
					value = mMultiplier * 6d;
					break;
			case 5:
					value = mMultiplier * 3d;
					break;
			case 6:
					value = mMultiplier * 2d;
					break;
			case 7:
					value = mMultiplier * 1d;
					break;
			case 8:
					value = mMultiplier * 0.5d;
					break;
			case 9:
					value = mMultiplier * 0.25d;
					break;
			case 10:
					value = mMultiplier * 0.1d;
					break;
			case 11:
					value = mMultiplier * 0.05d;
					break;
			case 12:
					value = mMultiplier * 0.025d;
					break;
			case 13:
					value = mMultiplier * 0.0125d;
					break;
			case 14:
					value = mMultiplier * 0.00625d;
					break;
			case 15:
					value = mMultiplier * 0.003125d;
					break;
			case 16:
					value = mMultiplier * 0.0015625d;
					break;
			case 17:
					value = mMultiplier * 0.00078125d;
					break;
			case 18:
					value = mMultiplier * 0.000390625d;
					break;
			case 19:
					value = mMultiplier * 0.0001953125d;
					break;
			case 20:
					value = mMultiplier * 0.00009765625d;
					break;
			case 21:
					value = mMultiplier * 0.000048828125;
					break;
			default:
					value = mMultiplier * 0.0000244140625;

		} // switch zoom
		return value;

	} // End getIncrementor 



	/**
	 * Get a overlay grid of lat/lon lines and associated labels.
	 *
	 * @param mapView - The MapView on which to overlay the grid.
	 *
	 * @return FolderOverlay - Containing the requested grid.
	 */
	public FolderOverlay getLatLonGrid(final MapView mapView) {

		BoundingBox bounds = mapView.getBoundingBox();
		int zoom = mapView.getZoomLevel();

		FolderOverlay folder = new FolderOverlay();

		// Below zoom 2 an empty folder is returned, so nothing is drawn.
		if (zoom < 2)  // we want to start marking at zoom 2
				return folder;

		double north = bounds.getLatNorth();
		double south = bounds.getLatSouth();
		double east = bounds.getLonEast();
		double west = bounds.getLonWest();

		// Inverted latitude bounds also yield an empty grid.
		if (north < south) //northern latitude less than Southern latitude
			return folder;

		// Lines and markers may straddle the 180th meridian
		boolean straddlesMeridian = east < 0.0 && west > 0.0;

		// Compute y (latitude) lines

		double incr_y = getIncrementor(zoom);
		
		// Latitude lines run from the aligned south start up to the aligned north end, each
		// spanning the east to west edge.
		double startValues[] = getStartEndPointsNS(north, south, zoom);
		for (double lat_i = startValues[0]; lat_i <= startValues[1]; lat_i += incr_y) {

				Polyline line = new Polyline();
				line.getPaint().setStrokeWidth(mLineWidth);
				line.getPaint().setColor(mLineColor);

				List<GeoPoint> points = new ArrayList<GeoPoint>();

				GeoPoint newGp = new GeoPoint(lat_i, east);
				points.add(newGp);
				newGp = new GeoPoint(lat_i, west);
				points.add(newGp);

				line.setPoints(points);
				folder.add(line);    // addGridElement
				
				Marker marker = new Marker(mapView);
				applyMarkerAttributes(marker);
				String text;
				// Up to zoom 13 labels use the DegIntMin conversion, above it the DegMin one.
				if (mapView.getZoomLevel() <= 13) {
					text = GeoMath.convertLatitudeDectoDegIntMin(lat_i);
				} else {
					text = GeoMath.convertLatitudeDectoDegMin(lat_i);
				}
				marker.setTitle( text );
				marker.setIcon(setTextIcon(text));
				marker.setAnchor(0.5f, 0.5f);
				// The label sits one step inside the western edge, reusing the latitude step as a
				// longitude offset.
				GeoPoint mgp = new GeoPoint( lat_i, west + incr_y);
				marker.setPosition(mgp);
				folder.add(marker); // addMarkerElement

		} //end for lat_i

		// Compute x (longitude) lines

		double incr_x = getIncrementor(zoom);

		startValues = getStartEndPointsWE(west, east, zoom);
		// startValues holds {east end, west start}, so this walks west to east. When the view
		// straddles the 180th meridian, west exceeds east and the loop runs zero times. The branch
		// below handles that case.
		for (double lon_i = startValues[1]; lon_i <= startValues[0]; lon_i += incr_x) {

			Polyline line = new Polyline();
			line.getPaint().setStrokeWidth(mLineWidth);
			line.getPaint().setColor(mLineColor);

			List<GeoPoint> points = new ArrayList<GeoPoint>();

			GeoPoint newGp1 = new GeoPoint(north, lon_i);
			points.add(newGp1);
			GeoPoint newGp2 = new GeoPoint(south, lon_i);
			points.add(newGp2);

			line.setPoints(points);
			folder.add(line);    // addGridElement
			
			Marker marker = new Marker(mapView);
			applyMarkerAttributes(marker);
			marker.setRotation(-90f);
			String text;
			if (mapView.getZoomLevel() <= 13) {
				text = GeoMath.convertLongitudeDectoDegIntMin(lon_i);
			} else {
				text = GeoMath.convertLongitudeDectoDegMin(lon_i);
			}
			marker.setTitle( text );
			marker.setIcon(setTextIcon(text));
			marker.setAnchor(0.5f, 0.5f);
			// Labels are rotated a quarter turn and sit one step above the southern edge.
			GeoPoint mgp = new GeoPoint( south + incr_x, lon_i);
			marker.setPosition(mgp);
			folder.add(marker); // addMarkerElement

		} //end for lon_i
		
		// Handle situation where grid straddles the meridian

		if( straddlesMeridian ) {

			// get right line/marker values
			for (double lon_i = startValues[1]; lon_i <= 180; lon_i += incr_x) {
				// Right side: lines from the western start up to 180. Their labels come from the
				// third loop.
				Polyline line = new Polyline();
				line.getPaint().setStrokeWidth(mLineWidth);
				line.getPaint().setColor(mLineColor);

				List<GeoPoint> points = new ArrayList<GeoPoint>();

				GeoPoint newGp1 = new GeoPoint(north, lon_i);
				points.add(newGp1);
				newGp1 = new GeoPoint(south, lon_i);
				points.add(newGp1);

				line.setPoints(points);
				folder.add(line);    // addGridElement
				
			}
			// get left line/marker values

			for (double lon_i = -180; lon_i <= startValues[0]; lon_i += incr_x) {
				// Left side: lines and labels from -180 up to the eastern end.
				Polyline line = new Polyline();
				line.getPaint().setStrokeWidth(mLineWidth);
				line.getPaint().setColor(mLineColor);

				List<GeoPoint> points = new ArrayList<GeoPoint>();

				GeoPoint newGp1 = new GeoPoint(north, lon_i);
				points.add(newGp1);
				newGp1 = new GeoPoint(south, lon_i);
				points.add(newGp1); 

				line.setPoints(points);
				folder.add(line);    // addGridElement
				
				Marker marker = new Marker(mapView);
				applyMarkerAttributes(marker);
				marker.setRotation(-90f);
				String text;
				if (mapView.getZoomLevel() <= 13) {
					text = GeoMath.convertLongitudeDectoDegIntMin(lon_i);
				} else {
					text = GeoMath.convertLongitudeDectoDegMin(lon_i);
				}
				marker.setTitle( text );
				marker.setIcon(setTextIcon(text));
				marker.setAnchor(0.5f, 0.5f);
				GeoPoint mgp = new GeoPoint( south + incr_x, lon_i);
				marker.setPosition(mgp);
				folder.add(marker); // addMarkerElement
			}
			
			// fill remaining markers on the screen
			for (double label = startValues[1]; label < 180; label += incr_x) {
				// Right-side labels stop before 180, because the left loop already labels -180,
				// which is the same meridian.
				Marker marker = new Marker(mapView);
				applyMarkerAttributes(marker);
				marker.setRotation(-90f);
				String text;
				if (mapView.getZoomLevel() <= 13) {
					text = GeoMath.convertLongitudeDectoDegIntMin(label);
				} else {
					text = GeoMath.convertLongitudeDectoDegMin(label);
				}
				marker.setTitle( text );
				marker.setIcon(setTextIcon(text));
				marker.setAnchor(0.5f, 0.5f);
				GeoPoint mgp = new GeoPoint( south + incr_x, label);
				marker.setPosition(mgp);
				folder.add(marker); // addMarkerElement
			}

		} // End if grid straddles

		return folder;

	} // End getLatLonGrid

	/**
	 * Returns {south start, north end}, aligned to the grid.
	 */
	public double[] getStartEndPointsNS(final double north, final double south, final int zoom) {
		double start;
		double end;
		// Below zoom 10, lines align to multiples of the step counted from ±90. E.g. zoom 5, step
		// 3, south 41.3: start climbs from -90 to 42, the first value not below floor(south).
		if (zoom < 10) {
			start = -90.;
			double southLimit = Math.floor(south); // next multiple up
			double incr_y = getIncrementor(zoom);
			while (start < southLimit) { start += incr_y; }
			start = (start < -90.) ? -90. : start; // force within lat bounds 
			double northLimit = Math.ceil(north);  // next multiple down
			end = 90.;
			while (end > northLimit) { end -= incr_y; }
			end = (end > 90.) ? 90. : end; // force within lat bounds

		} else {
			// zoom >= 10
			start = (south > 0.) ? 0. : -90.;
			end = (north < 0.) ? 0. : 90.;
			
			// From zoom 10 the bounds start at 0 or ±90 and are refined with each level's step
			// from 2 up to zoom, coarse to fine. They land on multiples of every step, and start
			// ends at most one step below south, end at most one step above north.
			for (int zoom_i = 2; zoom_i <= zoom; zoom_i++) {
				double incr_y = getIncrementor(zoom_i);
				while (start < south - incr_y) { start += incr_y; }
				while (end > north + incr_y)  { end -= incr_y; }
			}
		}
		double[] sp = {start, end};
		return sp;
	}
		
	/**
	 * @return the eastern end point first, then the western start point.
	 */
	public double[] getStartEndPointsWE(final double west, final double east, final int zoom) {
		double start;
		double end;
		// Below zoom 10 the western end steps down from 180 to the first value not above
		// floor(west), e.g. step 2 and west -5.4 give -6. The eastern start is ceil(east), clamped
		// to 180.
		double incr_x = getIncrementor(zoom);
		if (zoom < 10) {
			double westLimit = Math.floor(west); // next multiple down
			end = 180.;
			while (end > westLimit) { end -= incr_x; }
			start = Math.ceil(east); // next multiple up
			for (double lon_i = -180.; lon_i < start; lon_i += incr_x) { }
			start = (start > 180.) ? 180. : start; // force within lon bounds
			end = (end < -180.) ? -180. : end;  // force within lon bounds
		} else {
			// From zoom 10 both ends are refined coarse to fine as in getStartEndPointsNS, ending
			// at most one step beyond east and west.
			start = (east < 0.) ? 0. : 180.;
			end = (west > 0.) ? 0. : -180.;
			// zoom >= 10
			for (int zoom_i = 2; zoom_i <= zoom; zoom_i++) {
				incr_x = getIncrementor(zoom_i);
				while (start > east + incr_x) { start -= incr_x; } 
				while (end < west - incr_x) { end +=incr_x; }
			}
		}
		
		double[] sp = {start, end};
		return sp;
	}

	public void setBackgroundColor(int color) {
		mFontBackgroundColor = color;
	} //End setBackgroundColor 

	/**
	 * Set the decimal formatter used to display the grid coordinates.
	 */
	public void setDecimalFormatter(final DecimalFormat formatter) {
		mDecimalFormatter = formatter;
	} // End setDecimalFormatter 

	/**
	 * Sets font color
	 *
	 * @param color - Desired color
	 */
	public void setFontColor(final int color) {
		mFontColor = color;
	} // End setFontColor 

	/**
	 * Sets font size
	 *
	 * @param size - in dp (density dependent pixels)
	 */
	public void setFontSizeDp(final short size) {
		mFontSizeDp = size;
	} // End setFontSizeDp 

	/**
	 * Sets line color
	 *
	 * @param color - Desired color
	 */
	public void setLineColor(final int color) {
		mLineColor = color;
	} // End setLineColor 

	/**
	 * Sets line width.
	 *
	 * @param width - Desired with.
	 */
	public void setLineWidth(final float width) {
		mLineWidth = width;
	} // End setLineWidth 

	/**
	 * Set zoom level multiplier.
	 *
	 * Note:
	 *					A value less than 1 will make the grid lines
	 *					spaced closer. A value greater than 1 will
	 *					make the grid spacing wider.
	 *
	 * @param mult - Desired multiplier of zoom increment value.
	 *
	 */
	public void setMultiplier(final float mult) {

			 mMultiplier = mult;

	} // End setMultiplier 
	
	
	/**
	 * Renders the text in bold black on white at a fixed 15 dp, e.g. 30 px at density 2.0, in a
	 * bitmap sized to the measured text. Empty text measures 0 wide, and Bitmap.createBitmap
	 * rejects a zero width.
	 */
	public BitmapDrawable setTextIcon(String text){
		// height and width are adjusted to enclose the String inserted.
		Paint textPaint;
		Paint backgroundPaint;
		int textSize;
		int height;
		int width; 

		// Get the density of the screen and calculate the size of the text (assume 15dp)
		final float scale = context.getResources().getDisplayMetrics().density;
		textSize = (int) (15 * scale);

		// Creat the background to the text (the canvas)
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.WHITE);

		// create the text for this icon
		textPaint =  new Paint();
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.LEFT);        

		// get the true dimension of the string
		width = (int) (textPaint.measureText(text) + 0.5f); // round

		// The baseline is the rounded ascent, so glyph tops touch the bitmap top. The height then
		// adds the descent.
		float baseline = (int) (-textPaint.ascent() + 0.5f); // ascent() is negative
		height = (int) (baseline + textPaint.descent() + 0.5f);

		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawPaint(backgroundPaint);
		canvas.drawText(text, 0, baseline, textPaint);

		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), image);

		return drawable;
	}
	

} // End LatLonGridlineOverlay2
