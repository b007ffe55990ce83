/*
 * Shows beacons stored in DB_Beacons on an osmdroid map, and lets one chosen beacon be dragged to
 * a new position while edit mode is on. drawBeacons loads the beacon list from the database and
 * rebuilds the items that ItemizedOverlay uses for taps and hit tests. draw paints each non-null
 * beacon straight from that same list, using preloaded bitmaps sized to cancel canvas scaling.
 * Below the zoom level set in preferences every beacon is an orange circle; at or above it, each
 * beacon gets its own icon and optionally its name. A drag first needs setAllowedDragId with a
 * positive id; onTouchEvent then moves a floating ImageView, saves the drop point, updates a
 * matching active waypoint, and clears the allowed id three seconds later on a background thread.
 */
package com.valtarel.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.NavPanel;
import com.valtarel.paid.SailGribApp;
import com.valtarel.paid.Waypoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Also listens to shared preference changes, so toggling the name label takes effect on the next
 * frame without rebuilding the items.
 */
public class BeaconItemizedOverlay extends ItemizedOverlay<OverlayItem> implements
		OnSharedPreferenceChangeListener {
	public static final String TAG = "BeaconItemizedOverlay";

	public Context context;
	/**
	 * Beacon rows last read by drawBeacons; draw iterates this list directly. It stays null until
	 * drawBeacons runs while the overlay is enabled.
	 */
	public List beacons;// List of displayed beacons
	/**
	 * Backs createItem and size. A drag removes the dragged item from this list, so it no longer
	 * lines up index for index with beacons until drawBeacons rebuilds it.
	 */
	public ArrayList items = new ArrayList();// List of items in this itemized
												// overlay. An item is a
												// beacon.
	public boolean showBeaconName;
	public String coordinateFormat;
	public DB_Beacons beaconDb;
	/**
	 * Set on ACTION_DOWN when a hit beacon may be dragged; non-null is what lets the move, up and
	 * cancel branches run, and it is cleared again on up or cancel.
	 */
	public OverlayItem draggedItem = null;
	public ImageView dragView = null;
	/**
	 * Half the drag image's intrinsic size, so that positionDragView centres the image on the
	 * given point.
	 */
	public int dragHalfWidth = 0;
	public int dragHalfHeight = 0;
	/**
	 * Distance from the finger to the marker's anchor at touch-down; subtracting it keeps the grab
	 * point fixed relative to the image while dragging and when dropping.
	 */
	public int touchOffsetX = 0;
	public int touchOffsetY = 0;

	public Paint textPaint;
	public Drawable markerDrawable;

	public final float iconHalfWidth;

	public final float iconHalfHeight;
	public final float[] matrixValues = new float[9];
	/**
	 * beaconPoint and screenPoint are overwritten for every beacon in draw, so drawing allocates
	 * no new points per frame.
	 */
	public GeoPoint beaconPoint = new GeoPoint(0, 0);
	public GeoPoint spareGeoPoint = new GeoPoint(0, 0);
	public GeoPoint anchorGeoPoint = new GeoPoint(0, 0);
	public final Matrix canvasMatrix = new Matrix();
	public final Matrix iconMatrix = new Matrix();
	public Point screenPoint = new Point();
	public Point touchPoint = new Point();
	public Point projectedPoint = new Point();
	public Activity activity;
	protected final Paint bitmapPaint = new Paint();
	protected Bitmap beacon_bitmap;
	public Toast lastToast;
	public SharedPreferences preferences;
	public MapView mapView;
	public MainActivity mainActivity;
	public boolean editMode;
	public int draggedBeaconId;
	/**
	 * Id of the only beacon that may be dragged; 0 disables dragging. Volatile because the delayed
	 * reset writes it from an executor thread while touch handling reads it on the UI thread.
	 */
	public volatile int allowedDragId;
	public int zoomLevel;
	public Drawable fallbackDrawable;
	/**
	 * Timer that zeroes allowedDragId three seconds after a drop. It is cancelled by a newer drop
	 * or by setAllowedDragId, so an old timer cannot wipe a freshly set id.
	 */
	public ScheduledFuture pendingReset;

	/**
	 * All beacon bitmaps are decoded once in the constructor and shared by every draw call;
	 * getTargetBitmap maps file names onto them.
	 */
	protected final Bitmap ICO_CIRCLE_ORANGE_BITMAP;
	protected final Bitmap CARDINAL_EAST_BITMAP;
	protected final Bitmap CARDINAL_NORTH_BITMAP;
	protected final Bitmap CARDINAL_SOUTH_BITMAP;
	protected final Bitmap CARDINAL_WEST_BITMAP;
	protected final Bitmap LIGHTHOUSE_1_BITMAP;
	protected final Bitmap LIGHTHOUSE_2_BITMAP;
	protected final Bitmap LIGHTHOUSE_3_BITMAP;
	protected final Bitmap MARK_CHANNEL_PORT_BITMAP;
	protected final Bitmap MARK_CHANNEL_STARBOARD_BITMAP;
	protected final Bitmap MARK_ISOLATED_DANGER_BITMAP;
	protected final Bitmap MARK_LATERAL_PORT_BITMAP;
	protected final Bitmap MARK_LATERAL_STARBOARD_BITMAP;
	protected final Bitmap MARK_SAFE_WATER_BITMAP;
	protected final Bitmap MARK_SPECIAL_BITMAP;
	protected final Bitmap OTHER_ANCHOR_BITMAP;
	protected final Bitmap OTHER_ANTENNA_BITMAP;
	protected final Bitmap OTHER_BOAT_BLUE_BITMAP;
	protected final Bitmap OTHER_BOAT_GREEN_BITMAP;
	protected final Bitmap OTHER_BOAT_RED_BITMAP;
	protected final Bitmap OTHER_BOAT_YELLOW_BITMAP;
	protected final Bitmap OTHER_FORM_CIRCLE_BITMAP;
	protected final Bitmap OTHER_FORM_SQUARE_BITMAP;
	protected final Bitmap OTHER_FORM_STAR_BITMAP;
	protected final Bitmap OTHER_FORM_TRIANGLE_BITMAP;
	protected final Bitmap OTHER_FORT_BITMAP;
	protected final Bitmap OTHER_HOUSE_BITMAP;
	protected final Bitmap OTHER_MOB_BITMAP;
	protected final Bitmap OTHER_ROCK_BITMAP;
	protected final Bitmap OTHER_WRECK_BITMAP;
	protected final Bitmap REGATTA_CYLINDER_ORANGE_BITMAP;
	protected final Bitmap REGATTA_CYLINDER_RED_BITMAP;
	protected final Bitmap REGATTA_CYLINDER_YELLOW_BITMAP;
	protected final Bitmap REGATTA_TETRA_ORANGE_BITMAP;
	protected final Bitmap REGATTA_TETRA_RED_BITMAP;
	protected final Bitmap REGATTA_TETRA_YELLOW_BITMAP;
	protected final Bitmap REGATTA_YELLOW_1_BITMAP;
	protected final Bitmap REGATTA_YELLOW_2_BITMAP;
	protected final Bitmap REGATTA_YELLOW_3_BITMAP;
	protected final Bitmap TARGET_BITMAP;
	/**
	 * Decoded from the east cardinal resource and used only to measure the anchor offsets applied
	 * to every icon.
	 */
	protected final Bitmap DIRECTION_BEACON_BITMAP;
	public int textSizePx;

	public BeaconItemizedOverlay(Activity activity,
			MainActivity mainActivity, Drawable marker, MapView mapView) {
		super(marker);
		markerDrawable = marker;
		this.mapView = mapView;
		this.activity = activity;
		this.mainActivity = mainActivity;
		context = SailGribApp.getAppContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Register for preferences changes
		preferences.registerOnSharedPreferenceChangeListener(this);
		// Load beacon bitmaps from resources
		ICO_CIRCLE_ORANGE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ico_circle_orange);
		CARDINAL_EAST_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_cardinal_east);
		CARDINAL_NORTH_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_cardinal_north);
		CARDINAL_SOUTH_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_cardinal_south);
		CARDINAL_WEST_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_cardinal_west);
		LIGHTHOUSE_1_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_lighthouse_1);
		LIGHTHOUSE_2_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_lighthouse_2);
		LIGHTHOUSE_3_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_lighthouse_3);
		MARK_CHANNEL_PORT_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_mark_channel_port);
		MARK_CHANNEL_STARBOARD_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_mark_channel_starboard);
		MARK_ISOLATED_DANGER_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_mark_isolated_danger);
		MARK_LATERAL_PORT_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_mark_lateral_port);
		MARK_LATERAL_STARBOARD_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_mark_lateral_starboard);
		MARK_SAFE_WATER_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_mark_safe_water);
		MARK_SPECIAL_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_mark_special);
		OTHER_ANCHOR_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_anchor);
		OTHER_ANTENNA_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_antenna);
		OTHER_BOAT_BLUE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_boat_blue);
		OTHER_BOAT_GREEN_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_boat_green);
		OTHER_BOAT_RED_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_boat_red);
		OTHER_BOAT_YELLOW_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_boat_yellow);
		OTHER_FORM_CIRCLE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_form_circle);
		OTHER_FORM_SQUARE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_form_square);
		OTHER_FORM_STAR_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_form_star);
		OTHER_FORM_TRIANGLE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_form_triangle);
		OTHER_FORT_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_fort);
		OTHER_HOUSE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_house);
		OTHER_MOB_BITMAP = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.beacon_other_mob);
		OTHER_ROCK_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_rock);
		OTHER_WRECK_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_other_wreck);
		REGATTA_CYLINDER_ORANGE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_regatta_cylinder_orange);
		REGATTA_CYLINDER_RED_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_regatta_cylinder_red);
		REGATTA_CYLINDER_YELLOW_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_regatta_cylinder_yellow);
		REGATTA_TETRA_ORANGE_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_regatta_tetra_orange);
		REGATTA_TETRA_RED_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_regatta_tetra_red);
		REGATTA_TETRA_YELLOW_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_regatta_tetra_yellow);
		REGATTA_YELLOW_1_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_regatta_yellow_1);
		REGATTA_YELLOW_2_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_regatta_yellow_2);
		REGATTA_YELLOW_3_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_regatta_yellow_3);
		TARGET_BITMAP = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.beacon_target);

		// Dragging stays off until setAllowedDragId supplies a positive id.
		allowedDragId = 0;

		// The drag image comes from the activity layout; if R.id.drag_beacon is absent,
		// findViewById returns null and the next line throws.
		dragView = (ImageView) activity.findViewById(R.id.drag_beacon);
		dragHalfWidth = dragView.getDrawable().getIntrinsicWidth() / 2;
		dragHalfHeight = dragView.getDrawable().getIntrinsicHeight() / 2;

		beaconDb = new DB_Beacons(activity);
		fallbackDrawable = context.getResources().getDrawable(
				R.drawable.ico_circle_orange);

		// Falls back to default_beacon when the caller passes null, so markerDrawable starts
		// non-null.
		if (markerDrawable == null)
			markerDrawable = context.getResources().getDrawable(
					R.drawable.default_beacon);

		// Read once here; onSharedPreferenceChanged does not refresh it.
		coordinateFormat = preferences.getString("unit_coordinates", "ddm");

		DIRECTION_BEACON_BITMAP = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.beacon_cardinal_east);

		// Integer division comes first, so a 41 px wide bitmap gives 20 - 0.5 = 19.5. The height
		// offset is the full height, so draw lifts each icon by its whole height and its bottom
		// edge sits on the beacon point. Every icon uses these offsets, so they match icons of the
		// same size as the east cardinal bitmap.
		iconHalfWidth = ((DIRECTION_BEACON_BITMAP.getWidth() / 2) - 0.5f);
		iconHalfHeight = (DIRECTION_BEACON_BITMAP
				.getHeight());

		// get the display density - used to compute the correct name paint
		// size
		final float density = context.getResources().getDisplayMetrics().density;

		showBeaconName = preferences.getBoolean("show_beacon_name", false);

		// Converts 14 density-independent units to pixels; at density 2.0 this is 28 px.
		textSizePx = (int) (14 * density);

		textPaint = new Paint();
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(3);
		// Set up the paint for use with our Canvas
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSizePx);
		textPaint.setColor(Color.DKGRAY);

		// show_beacons defaults to true. When it is off, the overlay is disabled and neither
		// beacons nor items are loaded here.
		if (preferences.getBoolean("show_beacons", true)) {
			setEnabled(true);

			// Then draw beacon overlay
			drawBeacons(mapView.getZoomLevel());

		} else {
			setEnabled(false);
		}

	}

	/**
	 * Static helper that the delayed reset runnable calls to write allowedDragId; it returns the
	 * value it stored.
	 */
	public static int resetAllowedDragId(BeaconItemizedOverlay beaconItemizedOverlay, int i) {
		beaconItemizedOverlay.allowedDragId = i;
		return i;
	}

	/**
	 * Returning false means the map never snaps to a beacon.
	 */
	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}

	/**
	 * ref 0 anchors the marker at its bottom centre and any other ref at its centre, matching the
	 * offsets draw applies. populate runs after every add so that size and createItem see the new
	 * item at once.
	 */
	public void addItem(GeoPoint p, String title, String snippet,
			Drawable marker, int ref) {
		OverlayItem newItem = new OverlayItem(title, snippet, p);
		if (ref == 0)
			newItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
		else
			newItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

		newItem.setMarker(marker);
		items.add(newItem);
		populate();
	}

	/**
	 * Margins place the image's top-left corner. For x = 300, dragHalfWidth = 24 and touchOffsetX
	 * = 10, the left margin is 266, so the image centre stays 10 px left of the finger.
	 */
	public final void positionDragView(int x, int y) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dragView
				.getLayoutParams();
		params.setMargins(x - dragHalfWidth - touchOffsetX, y - dragHalfHeight
				- touchOffsetY, 0, 0);
		dragView.setLayoutParams(params);
	}

	/**
	 * ItemizedOverlay calls this during populate for each index below size().
	 */
	@Override
	public OverlayItem createItem(int i) {
		return (OverlayItem) items.get(i);
	}

	/**
	 * Paints only in the non-shadow pass. Because this replaces the inherited drawing, item
	 * markers are never painted; the visible icons come from the beacons list, and item drawables
	 * only serve touch bounds.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		final Projection pj = mapView.getProjection();

		zoomLevel = mapView.getZoomLevel();

		canvas.getMatrix(canvasMatrix);
		canvasMatrix.getValues(matrixValues);

		canvas.getMatrix(canvasMatrix);
		// then calculate involved magnification factors and zoom to be used to
		// draw transformed icons
		canvasMatrix.getValues(matrixValues);
		// Each scale is the length of one column of the canvas matrix, so rotation does not
		// distort it. A plain 2x zoom gives matrixValues[0] = 2 and [3] = 0, so scaleX = 2 and the
		// icon is later scaled by 0.5, keeping a constant on-screen size.
		scaleX = (float) Math.sqrt(matrixValues[0] * matrixValues[0]
				+ matrixValues[3] * matrixValues[3]);
		scaleY = (float) Math.sqrt(matrixValues[4] * matrixValues[4]
				+ matrixValues[1] * matrixValues[1]);

		// Null entries are skipped, so they draw nothing and get no label.
		for (int i = 0; i < beacons.size(); i++) {
			if (beacons.get(i) != null) {
				beaconPoint.setCoords(((Beacon) beacons.get(i)).getLatitude(),
						((Beacon) beacons.get(i)).getLongitude());
				pj.toPixels(beaconPoint, screenPoint);

				// A zero rotation resets the matrix, discarding the previous beacon's transform.
				// The chain that follows anchors the icon, shifts the MOB icon, cancels canvas
				// scale, and moves the icon to the beacon's pixel position, in that order.
				iconMatrix.setRotate(0, iconHalfWidth, iconHalfHeight);
				iconMatrix.postTranslate(-iconHalfWidth, -iconHalfHeight);
				// For the MOB icon the net vertical shift is -h + h/2 = -h/2, which centres it on
				// the point, matching the CENTER hotspot addItem gives it.
				if (((Beacon) beacons.get(i)).getImage_filename()
						.equalsIgnoreCase("beacon_other_mob.png"))
					iconMatrix.postTranslate(0, iconHalfHeight / 2);
				// Scaling after the anchor translation scales the offsets too, so the anchor stays
				// correct at any canvas scale.
				iconMatrix.postScale(1f / scaleX, 1f / scaleY);
				iconMatrix.postTranslate(screenPoint.x, screenPoint.y);

				String img_filename = ((Beacon) beacons.get(i))
						.getImage_filename();

				// True when the current zoom is at or above the switch level; it also gates the
				// name label below.
				boolean detailZoom = false;
				try{
					// The preference is parsed for every beacon. A non-numeric value throws, and
					// the beacon falls back to the orange circle. With the default of 12, zoom 11
					// gives the circle and zoom 12 the beacon's own icon.
					detailZoom = zoomLevel >= Integer
							.parseInt(preferences.getString("beacon_zoom_level_switch", "12"));
					if (detailZoom){
						beacon_bitmap = this.getTargetBitmap(img_filename);
					} else {
						beacon_bitmap = this.ICO_CIRCLE_ORANGE_BITMAP;
					}
				}catch (Exception e){
					beacon_bitmap = this.ICO_CIRCLE_ORANGE_BITMAP;
				}

				canvas.drawBitmap(beacon_bitmap, iconMatrix, bitmapPaint);

				// The label needs the preference on, a non-empty name and detail zoom; at lower
				// zoom only circles are shown.
				if (showBeaconName && beacons.get(i) != null
						&& ((Beacon) beacons.get(i)).getName().length() > 0
						&& detailZoom) {
					beaconPoint.setCoords(
							((Beacon) beacons.get(i)).getLatitude(),
							((Beacon) beacons.get(i)).getLongitude());
					pj.toPixels(beaconPoint, screenPoint);
					// Subtracting half the measured text width centres the name horizontally; it
					// is drawn 25 px below the beacon's pixel position.
					canvas.drawText(
							((Beacon) beacons.get(i)).getName(),
							screenPoint.x
									- (int) (textPaint
											.measureText(((Beacon) beacons.get(i))
													.getName()) / 2),
							screenPoint.y + 25, textPaint);
				}
			}
		}
	}

	/**
	 * The zoom argument picks icon or fallback drawable for the items, while the zoomLevel field
	 * is set from the map view. Nothing is rebuilt while the overlay is disabled.
	 */
	public void drawBeacons(int zoom) {
		zoomLevel = mapView.getZoomLevel();
		String beaconName;
		String beaconDescription;
		if (isEnabled()) {
			// The list is replaced and populated empty before reading the database, so no stale
			// items survive if the read or a later step throws.
			items = new ArrayList();
			populate();

			beacons = beaconDb.getBeaconList();
			Drawable finalDrawable;
			for (int i = 0; i < beacons.size(); i++) {
				// Degrees become microdegrees truncated to int; 43.5 becomes 43500000.
				int lat = (int) (((Beacon) beacons.get(i)).getLatitude() * 1E6);
				int lng = (int) (((Beacon) beacons.get(i)).getLongitude() * 1E6);

				// Comment and light text joined by a newline; onTap shows this as the snippet.
				beaconDescription = ((Beacon) beacons.get(i)).getComment() + "\n"
						+ ((Beacon) beacons.get(i)).getLight();
				beaconName = ((Beacon) beacons.get(i)).getName();

				String img_filename = ((Beacon) beacons.get(i))
						.getImage_filename();

				// The int constructor takes microdegrees, with altitude 0.
				GeoPoint p = new GeoPoint(lat, lng, 0);
				try {
					// The drawable name is the file name without its extension, so
					// beacon_other_rock.png looks up beacon_other_rock. A name with no dot makes
					// substring throw, and an unknown name gives id 0, so getDrawable throws; both
					// cases fall back to the orange circle drawable.
					if (zoom >= Integer
							.parseInt(preferences.getString("beacon_zoom_level_switch", "12"))) {
						//Get the resource id for resource name in drawable
						int resId = 0;
						resId = context.getResources().getIdentifier(
								img_filename.substring(0,
										img_filename.lastIndexOf('.')), "drawable",
										this.context.getPackageName());

						finalDrawable = context.getResources().getDrawable(
								resId);
					} else {
						finalDrawable = fallbackDrawable;
					}
				} catch (Exception e) {
					finalDrawable = fallbackDrawable;
				}
				// Only the MOB beacon is centred; every other item is anchored at the bottom
				// centre.
				if (!img_filename
						.equalsIgnoreCase("beacon_other_mob.png"))
					addItem(p, beaconName, beaconDescription,
							finalDrawable, 0);
				else
					addItem(p, beaconName, beaconDescription,
							finalDrawable, 1);
			}
		}
	}

	/**
	 * Matches exact, case-sensitive file names; any name not listed returns the circle form
	 * bitmap. The MOB offset check in draw ignores case, so a MOB name in another case gets the
	 * centred offset but this fallback bitmap.
	 */
	public Bitmap getTargetBitmap(String img_filename) {

		if (img_filename.equals("beacon_cardinal_east.png")) {
			return this.CARDINAL_EAST_BITMAP;
		}

		else if (img_filename.equals("beacon_cardinal_north.png")) {
			return this.CARDINAL_NORTH_BITMAP;
		}

		else if (img_filename.equals("beacon_cardinal_south.png")) {
			return this.CARDINAL_SOUTH_BITMAP;
		}

		else if (img_filename.equals("beacon_cardinal_west.png")) {
			return this.CARDINAL_WEST_BITMAP;
		}

		else if (img_filename.equals("beacon_lighthouse_1.png")) {
			return this.LIGHTHOUSE_1_BITMAP;
		} else if (img_filename.equals("beacon_lighthouse_2.png")) {
			return this.LIGHTHOUSE_2_BITMAP;
		}

		else if (img_filename.equals("beacon_lighthouse_3.png")) {
			return this.LIGHTHOUSE_3_BITMAP;
		}

		else if (img_filename.equals("beacon_mark_channel_port.png")) {
			return this.MARK_CHANNEL_PORT_BITMAP;
		}

		else if (img_filename.equals("beacon_mark_channel_starboard.png")) {
			return this.MARK_CHANNEL_STARBOARD_BITMAP;
		}

		else if (img_filename.equals("beacon_mark_isolated_danger.png")) {
			return this.MARK_ISOLATED_DANGER_BITMAP;
		}

		else if (img_filename.equals("beacon_mark_lateral_port.png")) {
			return this.MARK_LATERAL_PORT_BITMAP;
		}

		else if (img_filename.equals("beacon_mark_lateral_starboard.png")) {
			return this.MARK_LATERAL_STARBOARD_BITMAP;
		}

		else if (img_filename.equals("beacon_mark_safe_water.png")) {
			return this.MARK_SAFE_WATER_BITMAP;
		}

		else if (img_filename.equals("beacon_mark_special.png")) {
			return this.MARK_SPECIAL_BITMAP;
		}

		else if (img_filename.equals("beacon_other_anchor.png")) {
			return this.OTHER_ANCHOR_BITMAP;
		}

		else if (img_filename.equals("beacon_other_antenna.png")) {
			return this.OTHER_ANTENNA_BITMAP;
		}

		else if (img_filename.equals("beacon_other_boat_blue.png")) {
			return this.OTHER_BOAT_BLUE_BITMAP;
		}

		else if (img_filename.equals("beacon_other_boat_green.png")) {
			return this.OTHER_BOAT_GREEN_BITMAP;
		}

		else if (img_filename.equals("beacon_other_boat_red.png")) {
			return this.OTHER_BOAT_RED_BITMAP;
		}

		else if (img_filename.equals("beacon_other_boat_yellow.png")) {
			return this.OTHER_BOAT_YELLOW_BITMAP;
		}

		else if (img_filename.equals("beacon_other_form_circle.png")) {
			return this.OTHER_FORM_CIRCLE_BITMAP;
		}

		else if (img_filename.equals("beacon_other_form_square.png")) {
			return this.OTHER_FORM_SQUARE_BITMAP;
		}

		else if (img_filename.equals("beacon_other_form_star.png")) {
			return this.OTHER_FORM_STAR_BITMAP;
		}

		else if (img_filename.equals("beacon_other_form_triangle.png")) {
			return this.OTHER_FORM_TRIANGLE_BITMAP;
		}

		else if (img_filename.equals("beacon_other_fort.png")) {
			return this.OTHER_FORT_BITMAP;
		}

		else if (img_filename.equals("beacon_other_house.png")) {
			return this.OTHER_HOUSE_BITMAP;
		}

		else if (img_filename.equals("beacon_other_mob.png")) {
			return this.OTHER_MOB_BITMAP;
		}

		else if (img_filename.equals("beacon_other_rock.png")) {
			return this.OTHER_ROCK_BITMAP;
		}

		else if (img_filename.equals("beacon_other_wreck.png")) {
			return this.OTHER_WRECK_BITMAP;
		}

		else if (img_filename.equals("beacon_regatta_cylinder_orange.png")) {
			return this.REGATTA_CYLINDER_ORANGE_BITMAP;
		}

		else if (img_filename.equals("beacon_regatta_cylinder_red.png")) {
			return this.REGATTA_CYLINDER_RED_BITMAP;
		}

		else if (img_filename.equals("beacon_regatta_cylinder_yellow.png")) {
			return this.REGATTA_CYLINDER_YELLOW_BITMAP;
		}

		else if (img_filename.equals("beacon_regatta_tetra_orange.png")) {
			return this.REGATTA_TETRA_ORANGE_BITMAP;
		}

		else if (img_filename.equals("beacon_regatta_tetra_red.png")) {
			return this.REGATTA_TETRA_RED_BITMAP;
		}

		else if (img_filename.equals("beacon_regatta_tetra_yellow.png")) {
			return this.REGATTA_TETRA_YELLOW_BITMAP;
		}

		else if (img_filename.equals("beacon_regatta_yellow_1.png")) {
			return this.REGATTA_YELLOW_1_BITMAP;
		}

		else if (img_filename.equals("beacon_regatta_yellow_2.png")) {
			return this.REGATTA_YELLOW_2_BITMAP;
		}

		else if (img_filename.equals("beacon_regatta_yellow_3.png")) {
			return this.REGATTA_YELLOW_3_BITMAP;
		}

		else if (img_filename.equals("beacon_target.png")) {
			return this.TARGET_BITMAP;
		}

		else {
			return this.OTHER_FORM_CIRCLE_BITMAP;
		}

	}

	/**
	 * Tests a point given relative to the marker anchor against an 80 by 80 box above it;
	 * Rect.contains includes the left and top edges but not the right and bottom. A touch 10 px
	 * left of and 30 px above the anchor, (-10, -30), hits.
	 */
	public boolean mHitTest(int x, int y) {
		Rect rec = new Rect(-40, -80, 40, 0);
		return rec.contains(x, y);
	}

	/**
	 * Acts only while the bBeaconEditMode preference is on and a positive drag id is set.
	 * Otherwise it returns false without calling the inherited handler.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		boolean eventHandled = false;

		editMode = preferences.getBoolean("bBeaconEditMode", false);

		if (editMode && allowedDragId > 0) {
			final int action = event.getAction();
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			final Projection proj = mapView
					.getProjection();
			final Point markerPoint = new Point(0, 0);
			final Point cursorPoint = new Point(0, 0);

			// get the position and bounds of the screen from the map view
			final Rect currentScreen = proj.getIntrinsicScreenRect();
			// Checks items in list order and stops at the first hit.
			if (action == MotionEvent.ACTION_DOWN) {// check every active
													// overlayitem if hit
				Iterator<OverlayItem> it = (Iterator<OverlayItem>) items
						.iterator();
				while (it.hasNext()) {
					OverlayItem item = it.next();
					proj.fromPixels(x, y);
					proj.toPixels(item.getPoint(), markerPoint);
					// Keeps the hit item's drawable in markerDrawable, which the drop later uses
					// for the moved item. An item without a drawable ends the whole event with
					// false.
					markerDrawable = item.getDrawable();

					if (markerDrawable == null) {
						return false;
					}

					// markerPoint minus the screen rect's left/top is the marker's on-screen
					// position, so each value is the touch position relative to the marker anchor.
					// The x value is further shifted by half the drawable's right bound before the
					// hit test.
					int xSideTouch = x
							+ (-markerPoint.x + currentScreen.left)
							- markerDrawable.getBounds().right / 2;
					int ySideTouch = y
							+ (-markerPoint.y + currentScreen.top);

					boolean hitTest = this.mHitTest(xSideTouch, ySideTouch);

					if (hitTest) {
						Log.d(TAG, "hitTest: SUCCESS, moving item: "
								+ item.getTitle());
						draggedItem = item;
						// Items carry no beacon id, so the id is recovered from the database as
						// the beacon closest to the item's point.
						int dragbeaconId = beaconDb.getClosestBeaconId(draggedItem
								.getPoint().getLatitude(), draggedItem.getPoint()
								.getLongitude());
						draggedBeaconId = dragbeaconId;
						// A hit on any other beacon is still consumed, but nothing moves and no
						// drag state beyond draggedItem is set.
						if (draggedBeaconId == allowedDragId) {
							// hide the marker and setup for dragging
							items.remove(draggedItem);
							populate();
							// Offsets are zeroed first so the drag image appears centred on the
							// finger; they are set afterwards for the moves that follow.
							touchOffsetX = 0;
							touchOffsetY = 0;
							positionDragView(x, y);
							dragView.setVisibility(View.VISIBLE);

							// With the marker on screen at (200, 300) and a touch at (210, 280),
							// the offsets become (10, -20).
							touchOffsetX = (-markerPoint.x + currentScreen.left)
									+ x;
							touchOffsetY = (-markerPoint.y + currentScreen.top)
									+ y;
						}
						eventHandled = true;
						break;
					}
				}
			} else if (action == MotionEvent.ACTION_MOVE && draggedItem != null && draggedBeaconId == allowedDragId) {

				// Only the floating image follows the finger; the map item stays removed until the
				// drop.
				dragView.setVisibility(View.VISIBLE);
				positionDragView(x, y);
				eventHandled = true;
			} else if (action == MotionEvent.ACTION_UP && draggedItem != null && draggedBeaconId == allowedDragId) {
				dragView.setVisibility(View.GONE);// -- remove the thumb

				// Subtracting the grab offset drops the marker anchor rather than the finger. With
				// offsets (10, -20), a release at (400, 500) becomes pixel (390, 520).
				GeoPoint destination = (GeoPoint) proj.fromPixels(x
						- touchOffsetX, y - touchOffsetY);

				OverlayItem newItem = null;

				newItem = new OverlayItem(draggedItem.getTitle(),
						draggedItem.getSnippet(), destination);
				// markerDrawable still holds the dragged item's drawable from ACTION_DOWN.
				newItem.setMarker(this.markerDrawable);

				items.add(newItem);
				// Update overlay with the moved beacon
				populate();
				
				// The old position is read before the database update so it can be compared with
				// the active waypoint; that comparison needs exact double equality.
				double oldBeaconLatitude = beaconDb.getBeaconLatitude(draggedBeaconId);
				double oldBeaconLongitude = beaconDb.getBeaconLongitude(draggedBeaconId);
				
				
				// Stores the new position under the id found at touch-down.
				beaconDb.updateBeaconLocation(draggedBeaconId, destination.getLatitude(), destination.getLongitude());
				
				// An active waypoint placed exactly on the old beacon position is replaced by one
				// at the new position, with the beacon's name.
				NavPanel navPanel = mainActivity.getNavPanel();
				// if this is the active waypoint, update it
				if(navPanel.getActiveWaypoint() != null && navPanel.getActiveWaypoint().getLatitude() == oldBeaconLatitude && navPanel.getActiveWaypoint().getLongitude() == oldBeaconLongitude ){
					navPanel.setActiveWaypoint(new Waypoint(1, beaconDb.getBeaconName(draggedBeaconId), destination.getLatitude(), destination.getLongitude()));
				}				
				
				beaconDb.updateBeaconLocation(draggedBeaconId, destination
						.getLatitude(), destination.getLongitude());
				draggedItem = null;
				proj.fromPixels(x, y);
				
				// Cancelling any earlier timer keeps two resets from overlapping.
				if (pendingReset != null) {
		            pendingReset.cancel(true);
		        }
				
				// dragging is allowed again only after a new id is set
				ScheduledExecutorService resetExecutor = Executors.newSingleThreadScheduledExecutor();
				// After three seconds the allowed id returns to 0, so another drag needs a new
				// setAllowedDragId call.
				pendingReset = resetExecutor.schedule(
		                new Runnable() {
		                    @Override
		                    public void run() {
		                    	// Shares the overlay's monitor with setAllowedDragId, so a reset
		                    	// and a new id cannot interleave. cancel(true) interrupts a
		                    	// running task, and the check then skips the reset.
		                    	synchronized (BeaconItemizedOverlay.this) {
		                    		if (!Thread.currentThread().isInterrupted()) {
		                    			resetAllowedDragId(BeaconItemizedOverlay.this, 0);
		                    		}
		                    	}
		                    }
		                },
		                3, TimeUnit.SECONDS);
				// Shutting down right after scheduling still lets the delayed task run under the
				// executor's default policy; its thread ends afterwards.
				resetExecutor.shutdown();
				
				// Rebuilding from the database replaces the temporary item with one built from
				// stored data, and invalidate repaints the map.
				drawBeacons(mapView.getZoomLevel());
				mapView.invalidate();
				eventHandled = true;
			} else if (action == MotionEvent.ACTION_CANCEL && draggedItem != null && draggedBeaconId == allowedDragId) {
				// The gesture was taken away: put the beacon back where it was.
				dragView.setVisibility(View.GONE);
				// The original item goes back at the end of the list; the database is not touched.
				items.add(draggedItem);
				populate();
				draggedItem = null;
				mapView.invalidate();
				eventHandled = true;
			}

			// In edit mode, events not used for dragging go to the inherited ItemizedOverlay
			// handler.
			if (!eventHandled && super.onTouchEvent(event, mapView)) {
				eventHandled = true;
			}
		}

		return eventHandled;

	}

	/**
	 * The item count that ItemizedOverlay uses when populating.
	 */
	@Override
	public int size() {
		int result = 0;
		result = items.size();
		return result;
	}

	/**
	 * Only the name toggle is handled; draw reads the updated flag on the next frame.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equalsIgnoreCase("show_beacon_name")) {
			showBeaconName = prefs.getBoolean("show_beacon_name", false);
		}

	}

	/**
	 * The index refers to items, which is what populate built the overlay from.
	 */
	@Override
	public boolean onTap(int i) {
		OverlayItem item = (OverlayItem) items.get(i);
		// Cancelling the previous toast keeps rapid taps from queueing messages.
		if (lastToast != null) {
			lastToast.cancel();
		}
		// The point's microdegree coordinates are formatted by GeoMath as degrees and minutes.
		String latitudeForTap = GeoMath.convertLatitudeE6toDegMin(item
				.getPoint().getLatitudeE6());
		String longitudeForTap = GeoMath.convertLongitudeE6toDegMin(item
				.getPoint().getLongitudeE6());

		lastToast = Toast.makeText(context, item.getTitle() + "\n"
				+ item.getSnippet() + "\nLat : " + latitudeForTap + "\nLon : "
				+ longitudeForTap, Toast.LENGTH_SHORT);
		lastToast.show();
		return true;
	}

	public void updateBeaconsOverlay() {
	}

	/**
	 * Cancels any pending reset before storing the id, so a timer from an earlier drop cannot zero
	 * the new value.
	 */
	public void setAllowedDragId(int i) {
		synchronized (this) {
			if (pendingReset != null) {
				pendingReset.cancel(true);
			}
			allowedDragId = i;
		}
	}

}
