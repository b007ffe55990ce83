/*
 * Lets the user drag two pins that mark opposite corners of a custom GRIB region on an osmdroid
 * map. A touch down on a pin takes it out of the item list and shows a floating ImageView that
 * follows the finger. On release, the new geographic position is the finger position minus the
 * grab offset. The pin list is then rebuilt, the labelled Marker for that corner is moved and
 * retitled in the coordinate unit from preferences, and the rectangle overlay and saved
 * preferences are updated. showGribRegionRectangle seeds both points, creates the two Markers the
 * drop handler relies on, and must therefore run before any drop; hideGribRegionRectangle removes
 * the Markers and clears the region.
 */
package com.valtarel.customgribregion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class CustomGribRegionPointsOverlay extends ItemizedOverlay<OverlayItem> {

    public static final String logTag = "CustomGribRegionPointsOverlay";
    public Logger logger = Logger.getLogger(CustomGribRegionPointsOverlay.class);

    public Context context;

    public Activity activity;

    /**
     * Raw list of OverlayItem backing size() and createItem(); each item's snippet is "1" or "2"
     * and tells which corner the pin holds.
     */
    public ArrayList items = new ArrayList();

    public Drawable pinDrawable;

    /**
     * Non-null only between a touch down that hit a pin and the matching up or cancel; during that
     * time the item is absent from items.
     */
    public OverlayItem draggedItem = null;
    public ImageView dragWaypointView = null;
    /**
     * Half width and full height of the drag icon, read in the constructor, so the icon's bottom
     * centre can be placed at a screen point.
     */
    public int iconHalfWidth = 0;
    public int iconHeight = 0;
    /**
     * Where inside the pin the finger grabbed it, in pixels relative to the pin's screen position;
     * subtracted on move and drop so the pin tip keeps its place under the finger.
     */
    public int touchOffsetX = 0;
    public int touchOffsetY = 0;

    public MapView mapView;
    public boolean showRegion;
    public CustomGribRegionOverlay regionOverlay;
    /**
     * geoPoint1 and geoPoint2 are the two opposite corners the user places; corner1 and corner2
     * are the other two corners derived from them in drawGribRegionRectangle.
     */
    public GeoPoint geoPoint1 = new GeoPoint(0.0, 0.0);
    public GeoPoint geoPoint2 = new GeoPoint(0.0, 0.0);
    public GeoPoint corner1 = new GeoPoint(0.0, 0.0);
    public GeoPoint corner2 = new GeoPoint(0.0, 0.0);

    public CustomGribRegion gribRegion;

    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;

    public String coordinateUnit;
    public DecimalFormat decimalFormat;
    public Marker point1Marker;
    public Marker point2Marker;

    public CustomGribRegionPointsOverlay(Activity activity, Drawable pinDrawable, MapView mapView,
                                         CustomGribRegionOverlay customGribRegionOverlay, CustomGribRegion gribRegion, boolean showRegion) {
        super(pinDrawable);
        this.activity = activity;
        this.pinDrawable = pinDrawable;
        this.mapView = mapView;
        regionOverlay = customGribRegionOverlay;
        this.showRegion = showRegion;
        this.gribRegion = gribRegion;

        this.context = SailGribApp.getAppContext();

        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // A single editor is kept for the overlay's lifetime; each drop writes through it and
        // calls apply().
        preferencesEditor = preferences.edit();

        // Get coordinate format
        coordinateUnit = PreferenceManager.getDefaultSharedPreferences(this.context).getString("unit_coordinates", "ddm");

        // The activity layout must contain this view inside a RelativeLayout, because
        // positionDragWaypoint casts its layout params to RelativeLayout.LayoutParams.
        dragWaypointView = (ImageView) activity.findViewById(R.id.drag_waypoint);
        iconHalfWidth = dragWaypointView.getDrawable().getIntrinsicWidth() / 2;
        iconHeight = dragWaypointView.getDrawable().getIntrinsicHeight();

        decimalFormat = new DecimalFormat("0.0");

        if (showRegion) {
            showGribRegionRectangle();
        }
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public OverlayItem createItem(int i) {
        return (OverlayItem) items.get(i);
    }

    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        final int action = event.getAction();
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        final Projection pj = mapView.getProjection();

        final Point mapCoords = new Point(0, 0);
        final Point pinHotSpot = new Point(0, 0);
        // Projection pixel coordinates are offset by this rect's left/top to get view coordinates,
        // which is why it appears in both the hit test and the grab offset.
        final Rect intrinsicScreenRect = pj.getIntrinsicScreenRect();
        if (action == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < items.size(); ++i) {
                final OverlayItem item = (OverlayItem) items.get(i);

                pj.fromPixels(x, y);
                pj.toPixels(item.getPoint(), mapCoords);

                // The hit pin's drawable is remembered in the shared field; it becomes the marker
                // of the item recreated on drop.
                pinDrawable = item.getDrawable();

                // A pin without a drawable ends touch handling at once, returning false without
                // passing the event to the superclass.
                if (pinDrawable == null) return false;

                // The hit test gets the finger position relative to the pin's anchor, e.g. pin at
                // view pixel (200,300) and finger at (205,290) gives (5,-10).
                if (hitTest(item, pinDrawable, -mapCoords.x + intrinsicScreenRect.left + x, -mapCoords.y + intrinsicScreenRect.top + y)) {
                    draggedItem = item;
                    items.remove(draggedItem);
                    populate();

                    // Offsets are zeroed so the first placement puts the icon's bottom centre at
                    // the finger itself; they are set to the grab offset only afterwards, for
                    // later moves and the drop.
                    touchOffsetX = 0;
                    touchOffsetY = 0;

                    this.positionDragWaypoint(x, y);
                    this.dragWaypointView.setVisibility(View.VISIBLE);
                    touchOffsetX = -mapCoords.x + intrinsicScreenRect.left + x;
                    touchOffsetY = -mapCoords.y + intrinsicScreenRect.top + y;

                    return true;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE && draggedItem != null) { // / move_pin
            this.dragWaypointView.setVisibility(View.VISIBLE);
            this.positionDragWaypoint(x, y);

            return true;
        } else if (action == MotionEvent.ACTION_UP && draggedItem != null) { // / drop_pin
            dragWaypointView.setVisibility(View.GONE);
            // The dropped point is the finger minus the grab offset, e.g. grabbed at (5,-10) and
            // released at (400,500), the pin goes to the geo position of pixel (395,510).
            GeoPoint newPoint = (GeoPoint) pj.fromPixels(x - touchOffsetX, y - touchOffsetY);

            OverlayItem newItem = new OverlayItem(draggedItem.getTitle(), draggedItem.getSnippet(), newPoint);
            newItem.setMarker(pinDrawable);

            items.add(newItem);

            // Read again on every drop so a change to the coordinate setting since construction is
            // used for the new label.
            coordinateUnit = PreferenceManager.getDefaultSharedPreferences(this.context).getString("unit_coordinates", "ddm");

            // addItem is always called here with snippet "1" or "2", so parseInt sees only those
            // values; any other snippet reaches the warning branch.
            if (Integer.parseInt(draggedItem.getSnippet()) == 1) {
                // The list is rebuilt from scratch with exactly two pins, the undragged one taken
                // from its stored geo point.
                items.clear();
                this.geoPoint1 = newPoint;
                addItem(geoPoint1, "geoPoint1", "1", 0.0, 0);
                addItem(geoPoint2, "geoPoint2", "2", 0.0, 0);
                geoPoint1.setLatitude(newPoint.getLatitude());
                geoPoint1.setLongitude(newPoint.getLongitude());
                point1Marker.setPosition(geoPoint1);
                point2Marker.setPosition(geoPoint2);

                // Degrees and decimal minutes is the default; "dd" and "dms" replace it.
                String region1Text = GeoMath.convertLatitudeDectoDegMin(geoPoint1.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMin(geoPoint1.getLongitude());

                if (coordinateUnit.equals("dd")) {
                    region1Text = GeoMath.convertLatitudeDectoDec(geoPoint1.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDec(geoPoint1.getLongitude());
                } else if (coordinateUnit.equals("dms")) {
                    region1Text = GeoMath.convertLatitudeDectoDegMinSec(geoPoint1.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMinSec(geoPoint1.getLongitude());
                }
                point1Marker.setTitle(region1Text);
                point1Marker.showInfoWindow();
            } else if (Integer.parseInt(draggedItem.getSnippet()) == 2) {
                items.clear();

                addItem(geoPoint1, "geoPoint1", "1", 0.0, 0);
                this.geoPoint2 = newPoint;
                addItem(geoPoint2, "geoPoint2", "2", 0.0, 0);

                geoPoint2.setLatitude(newPoint.getLatitude());
                geoPoint2.setLongitude(newPoint.getLongitude());
                point1Marker.setPosition(geoPoint1);
                point2Marker.setPosition(geoPoint2);

                String region2Text = GeoMath.convertLatitudeDectoDegMin(geoPoint2.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMin(geoPoint2.getLongitude());

                if (coordinateUnit.equals("dd")) {
                    region2Text = GeoMath.convertLatitudeDectoDec(geoPoint2.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDec(geoPoint2.getLongitude());
                } else if (coordinateUnit.equals("dms")) {
                    region2Text = GeoMath.convertLatitudeDectoDegMinSec(geoPoint2.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMinSec(geoPoint2.getLongitude());
                }
                point2Marker.setTitle(region2Text);
                point2Marker.showInfoWindow();
            } else {
                Log.w(logTag, "wrong snippet");
            }

            // Redraws the rectangle and copies both corners into gribRegion after either corner
            // moves.
            drawGribRegionRectangle();

            // The timestamp feeds the five-day freshness check in showGribRegionRectangle;
            // coordinates are stored as floats, so reloaded values carry float precision.
            preferencesEditor.putLong("custom_grib_region_timestamp", System.currentTimeMillis());
            preferencesEditor.putFloat("custom_grib_region_latitude1", (float) geoPoint1.getLatitude());
            preferencesEditor.putFloat("custom_grib_region_longitude1", (float) geoPoint1.getLongitude());
            preferencesEditor.putFloat("custom_grib_region_latitude2", (float) geoPoint2.getLatitude());
            preferencesEditor.putFloat("custom_grib_region_longitude2", (float) geoPoint2.getLongitude());
            preferencesEditor.apply();

            draggedItem = null;
            pj.fromPixels(x, y);
            mapView.postInvalidate();

            return true;
        } else if (action == MotionEvent.ACTION_CANCEL && draggedItem != null) {
            // The gesture was taken away: put the pin back where it was.
            dragWaypointView.setVisibility(View.GONE);
            // Cancel puts the original item back unchanged, so the pin returns to where it was
            // before the drag.
            items.add(draggedItem);
            populate();
            draggedItem = null;
            mapView.postInvalidate();

            return true;
        }

        // Events not handled above, including a down that hits no pin, go to ItemizedOverlay.
        if (!super.onTouchEvent(event, mapView))
            return false;
        else
            return true;
    }

    /**
     * Only the pin list is emptied; Markers, preferences and the rectangle stay as they are.
     */
    public void eraseWaypoints() {
        items.clear();
    }

    /**
     * Positions the waypoint icon at specified x/y interms of screen
     * pixels
     *
     * @param x
     * @param y
     */
    private void positionDragWaypoint(int x, int y) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dragWaypointView.getLayoutParams();
        // Margins put the icon's bottom centre at the finger minus the grab offset, e.g. half
        // width 20, height 50, offset (5,-10), finger (300,400) gives left 275 and top 360.
        layoutParams.setMargins(x - iconHalfWidth - touchOffsetX, y - iconHeight - touchOffsetY, 0, 0);
        dragWaypointView.setLayoutParams(layoutParams);
    }

    /**
     * Builds a pin for geoP whose snippet nb identifies the corner; typeOfMarker 0 anchors the pin
     * at its bottom centre so the tip marks the point, and any other value anchors at the centre.
     * The bitmap is rotated by orientation degrees about its middle.
     */
    public void addItem(GeoPoint geoP, String title, String nb, double orientation, int typeOfMarker) {
        OverlayItem item = new OverlayItem(title, nb, geoP);
        if (typeOfMarker == 0) {
            item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
        } else {
            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        }
        // The drawable when not dragged
        Drawable newMarker = pinDrawable;

        // The drawable when dragged
        this.dragWaypointView.setImageResource(R.drawable.pin_compass);

        Bitmap bm = drawableToBitmap(newMarker);

        int h = bm.getHeight();
        int w = bm.getWidth();

        // w / 2 and h / 2 are integer divisions, so odd sizes put the pivot half a pixel up and
        // left of the true centre.
        float pivotX = w / 2;
        float pivotY = h / 2;

        Matrix matrix = new Matrix();
        matrix.setRotate((float) orientation, pivotX, pivotY);

        Resources res = this.context.getResources();

        // With orientation 0 the matrix is the identity and the copy matches the source bitmap.
        Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, false);
        newMarker = new BitmapDrawable(res, rotated);

        item.setMarker(newMarker);
        items.add(item);
        populate();
    }

    /**
     * A BitmapDrawable yields its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap of its intrinsic size, which must be positive for createBitmap.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public CustomGribRegion getCustomGribRegion() {
        return gribRegion;
    }

    public void showGribRegionRectangle() {
        // 5 * 24 * 3600 * 1000 is 432,000,000 ms, five days, and fits in an int. A missing
        // timestamp defaults to 0 and fails the check. Any saved coordinate exactly 0, such as a
        // point on the equator, also sends the code to the map-based default.
        if (System.currentTimeMillis() - preferences.getLong("custom_grib_region_timestamp", 0) < 5 * 24 * 3600 * 1000
                && preferences.getFloat("custom_grib_region_latitude1", 0) != 0
                && preferences.getFloat("custom_grib_region_longitude1", 0) != 0
                && preferences.getFloat("custom_grib_region_latitude2", 0) != 0
                && preferences.getFloat("custom_grib_region_longitude2", 0) != 0) {
            geoPoint1.setLatitude(preferences.getFloat("custom_grib_region_latitude1", 0));
            geoPoint1.setLongitude(preferences.getFloat("custom_grib_region_longitude1", 0));
            geoPoint2.setLatitude(preferences.getFloat("custom_grib_region_latitude2", 0));
            geoPoint2.setLongitude(preferences.getFloat("custom_grib_region_longitude2", 0));

        } else {
            // The default corners lie halfway from the map centre toward the upper-left corner and
            // its mirror, e.g. centre (40,-10) and upper left (44,-16) give geoPoint1 (42,-13) and
            // geoPoint2 (38,-7).
            GeoPoint centerGeoP = (GeoPoint) this.mapView.getMapCenter();

            Projection proj = this.mapView.getProjection();
            GeoPoint upperLeftGeoP = (GeoPoint) proj.fromPixels(0, 0);

            geoPoint1.setLatitude(centerGeoP.getLatitude() + (upperLeftGeoP.getLatitude() - centerGeoP.getLatitude()) / 2);
            geoPoint1.setLongitude(centerGeoP.getLongitude() + (upperLeftGeoP.getLongitude() - centerGeoP.getLongitude()) / 2);
            geoPoint2.setLatitude(centerGeoP.getLatitude() - (upperLeftGeoP.getLatitude() - centerGeoP.getLatitude()) / 2);
            geoPoint2.setLongitude(centerGeoP.getLongitude() - (upperLeftGeoP.getLongitude() - centerGeoP.getLongitude()) / 2);
        }
        addItem(geoPoint1, "geoPoint1", "1", 0.0, 0);
        addItem(geoPoint2, "geoPoint2", "2", 0.0, 0);

        String region1Text = GeoMath.convertLatitudeDectoDegMin(geoPoint1.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMin(geoPoint1.getLongitude());
        String region2Text = GeoMath.convertLatitudeDectoDegMin(geoPoint2.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMin(geoPoint2.getLongitude());

        if (coordinateUnit.equals("dd")) {
            region1Text = GeoMath.convertLatitudeDectoDec(geoPoint1.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDec(geoPoint1.getLongitude());
            region2Text = GeoMath.convertLatitudeDectoDec(geoPoint2.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDec(geoPoint2.getLongitude());
        } else if (coordinateUnit.equals("dms")) {
            region1Text = GeoMath.convertLatitudeDectoDegMinSec(geoPoint1.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMinSec(geoPoint1.getLongitude());
            region2Text = GeoMath.convertLatitudeDectoDegMinSec(geoPoint2.getLatitude()) + "\n" + GeoMath.convertLongitudeDectoDegMinSec(geoPoint2.getLongitude());
        }

        // These Markers, separate from the draggable pins, carry the coordinate labels; they are
        // appended to the map's overlays, where hideGribRegionRectangle later finds and removes
        // them.
        point1Marker = new Marker(mapView);
        point1Marker.setPosition(geoPoint1);
        point1Marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        point1Marker.setIcon(this.context.getResources().getDrawable(R.drawable.pin_compass));
        point1Marker.setTitle(region1Text);
        mapView.getOverlays().add(point1Marker);

        point2Marker = new Marker(mapView);
        point2Marker.setPosition(geoPoint2);
        point2Marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        point2Marker.setIcon(this.context.getResources().getDrawable(R.drawable.pin_compass));
        point2Marker.setTitle(region2Text);
        mapView.getOverlays().add(point2Marker);
        // Only the second corner's label is opened here; the first opens once that corner is
        // dropped.
        point2Marker.showInfoWindow();

        drawGribRegionRectangle();
    }

    public void drawGribRegionRectangle() {
        gribRegion.setGeoPoint1(geoPoint1);
        gribRegion.setGeoPoint2(geoPoint2);

        // corner1 takes point 1's latitude and point 2's longitude, and corner2 the reverse,
        // completing the rectangle, e.g. (42,-13) and (38,-7) give (42,-7) and (38,-13).
        corner1.setLatitude(geoPoint1.getLatitude());
        corner1.setLongitude(geoPoint2.getLongitude());
        corner2.setLatitude(geoPoint2.getLatitude());
        corner2.setLongitude(geoPoint1.getLongitude());

        regionOverlay.setrectangleCoordinates(geoPoint1, geoPoint2, corner1, corner2);
        regionOverlay.show();
        mapView.postInvalidate();
    }

    public void hideGribRegionRectangle() {
        List<Overlay> overlays = mapView.getOverlays();
        // Walks backward so removing an overlay does not shift the indices still to visit, and
        // stops above the last static overlay so those are never touched. Entries that are not
        // Markers fail the cast and are skipped.
        for (int i = overlays.size() - 1; i > SailGribApp.getStaticOverlaysLastIndex(); i--) {
            try {
                Marker markerOverlay = (Marker) overlays.get(i);
                markerOverlay.closeInfoWindow();
                overlays.remove(markerOverlay);
            } catch (Exception e) {
                // Not a marker: leave it on the map
            }
        }

        // Zero points mark the region as unset; the saved preferences are not cleared.
        gribRegion.setGeoPoint1(new GeoPoint(0.0, 0.0));
        gribRegion.setGeoPoint2(new GeoPoint(0.0, 0.0));
        items.clear();
        populate();
        regionOverlay.hide();
        mapView.postInvalidate();
    }


}
