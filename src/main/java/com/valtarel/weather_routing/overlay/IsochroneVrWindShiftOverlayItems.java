/*
 * Builds tappable map markers for the selected points of one isochrone and lets the user pick one
 * as a pivot point for weather routing. The constructor fills the item list only when the
 * isochrone's UTC start minute of day matches one of four values. Marker size depends on zoom, and
 * below zoom 8 only points near the isochrone's closest point are shown. Each marker's snippet
 * holds the point's index in the selected list. A confirmed tap writes the pivot coordinates and
 * routing flags into the default shared preferences.
 */
package com.valtarel.weather_routing.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.Route;
import com.valtarel.paid.SailGribApp;
import com.valtarel.weather_routing.Isochrone;
import com.valtarel.weather_routing.RoutingPoint;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Items live in the public items list, which createItem and size read; every add is followed by
 * populate so the base class sees the new count.
 */
public class IsochroneVrWindShiftOverlayItems extends ItemizedOverlay<OverlayItem> {
    public static final String LOG_TAG = IsochroneVrWindShiftOverlayItems.class
            .getSimpleName();
    public ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
    public Drawable pointDrawable;
    public Drawable closestDrawable;
    public Isochrone isochrone;
    /**
     * Reference point from the isochrone; markers within 0.01 of it, as measured by
     * GeoMath.distance, get the red drawable.
     */
    public RoutingPoint closestPoint;
    /**
     * Set only inside the minute-of-day branch of the constructor; toBitmapDrawable and onTap both
     * read it, so when that branch is skipped it stays null and the item list stays empty.
     */
    public Context context;
    /**
     * Item chosen by the latest tap; the positive button reads it through getSelectedItem when
     * pressed, not when the dialog is built.
     */
    public OverlayItem selectedItem;
    public Route route;
    public MapView mapView;
    public Activity activity;

    public IsochroneVrWindShiftOverlayItems(Isochrone isochrone, Route route, Drawable pDefaultMarker, MapView mapView, Activity activity) {
        super(pDefaultMarker);
        this.isochrone = isochrone;
        this.route = route;
        this.mapView = mapView;
        this.activity = activity;

        long startTime = isochrone.getStartTime();
        long endTime = isochrone.getEndTime();

		DateTime dtStart = new DateTime( startTime );
		dtStart=dtStart.withZone( DateTimeZone.UTC );
		DateTime dtEnd = new DateTime( endTime );
		dtEnd=dtEnd.withZone( DateTimeZone.UTC );

		int currentHour = dtStart.getHourOfDay();
		int currentMinutes = dtStart.getMinuteOfHour();
		int nextHour = dtEnd.getHourOfDay();
		int currentMinuteOfDay = dtStart.getMinuteOfDay();
		int nextMinuteOfDay = dtEnd.getMinuteOfDay();

        closestPoint = isochrone.getClosetPoint();

        // Same exact minute-of-day test as the line overlay; on any other start time the overlay
        // is created with no items.
        if (currentMinuteOfDay == 220 || currentMinuteOfDay == 580 || currentMinuteOfDay == 940 || currentMinuteOfDay == 1300) {

            // Must be assigned before toBitmapDrawable runs, because that method gets its
            // resources from context.
            context = SailGribApp.getAppContext();

            // Three zoom tiers: 14 and above uses the largest red marker, 10 to 13 a medium red
            // one, below 10 a tiny red one; grey is the larger size only at 14 and above.
            if (mapView.getZoomLevel() >= 14) {
                pointDrawable = context.getResources().getDrawable(R.drawable.isochrone_point_round_grey);
                closestDrawable = context.getResources().getDrawable(R.drawable.isochrone_point_round_large_red);
            } else if (mapView.getZoomLevel() >= 10) {
                pointDrawable = context.getResources().getDrawable(R.drawable.isochrone_point_round_tiny_grey);
                closestDrawable = context.getResources().getDrawable(R.drawable.isochrone_point_round_red);
            } else {
                pointDrawable = context.getResources().getDrawable(R.drawable.isochrone_point_round_tiny_grey);
                closestDrawable = context.getResources().getDrawable(R.drawable.isochrone_point_round_tiny_red);
            }

            // Both drawables are converted before any item is added, since the add methods hand
            // these fields to every marker.
            pointDrawable = toBitmapDrawable(pointDrawable);
            closestDrawable = toBitmapDrawable(closestDrawable);

// Do not show all isochrone points when zoom is too low
            if (mapView.getZoomLevel() > 7) {
                addIsochronePoints();
            } else {
                addClosestPoint();
            }
        }
    }

    /**
     * A drawable with no intrinsic size reports -1, and Bitmap.createBitmap throws
     * IllegalArgumentException for a width or height that is not positive.
     */
    private Drawable toBitmapDrawable(Drawable drawable) {
        // renders the drawable into a bitmap-backed drawable
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Bounds match the bitmap size so the drawable fills it exactly.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Differs from addItem only in using closestDrawable as the marker.
     */
    public void addClosestItem(GeoPoint p, String title, String snippet, int extra) {
        OverlayItem item = new OverlayItem(title, snippet, p);
        item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        item.setMarker(closestDrawable);
        items.add(item);
        populate();
    }

    /**
     * Every selected point within 0.01 of closestPoint gets a red marker, so several points can
     * match, or none if closestPoint lies farther than that from all of them.
     */
    public void addClosestPoint() {
        int currentLatE6;
        int currentLongE6;

        List<RoutingPoint> selectedIsochronePoints = isochrone.getSelectedIsochronePoints();

        for (int i = 0; i < selectedIsochronePoints.size(); i++) {
            currentLatE6 = (int) (selectedIsochronePoints.get(i).getLat2() * 1E6);
            currentLongE6 = (int) (selectedIsochronePoints.get(i).getLng2() * 1E6);
            GeoPoint currentPoint = new GeoPoint(currentLatE6, currentLongE6, 0);

            if (GeoMath.distance(currentPoint.getLatitude(), currentPoint.getLongitude(), closestPoint.getLat2(), closestPoint.getLng2()) < 0.01) {
                this.addClosestItem(currentPoint, "", Integer.toString(i), 0);
            }
        }
    }

    /**
     * Two passes over the same list: the first adds the points near closestPoint, the second adds
     * all the others, so the red markers come first in items, ahead of the grey ones.
     */
    public void addIsochronePoints() {
        int currentLatE6;
        int currentLongE6;

        List<RoutingPoint> selectedIsochronePoints = isochrone.getSelectedIsochronePoints();

        for (int i = 0; i < selectedIsochronePoints.size(); i++) {
            currentLatE6 = (int) (selectedIsochronePoints.get(i).getLat2() * 1E6);
            currentLongE6 = (int) (selectedIsochronePoints.get(i).getLng2() * 1E6);
            GeoPoint currentPoint = new GeoPoint(currentLatE6, currentLongE6, 0);

            if (GeoMath.distance(currentPoint.getLatitude(), currentPoint.getLongitude(), closestPoint.getLat2(), closestPoint.getLng2()) < 0.01) {
                this.addClosestItem(currentPoint, "", Integer.toString(i), 0);
            }
        }

        for (int i = 0; i < selectedIsochronePoints.size(); i++) {
            currentLatE6 = (int) (selectedIsochronePoints.get(i).getLat2() * 1E6);
            currentLongE6 = (int) (selectedIsochronePoints.get(i).getLng2() * 1E6);
            GeoPoint currentPoint = new GeoPoint(currentLatE6, currentLongE6, 0);

            // The negated test is the exact complement of the first pass, so no point is added
            // twice or skipped.
            if (!(GeoMath.distance(currentPoint.getLatitude(), currentPoint.getLongitude(), closestPoint.getLat2(), closestPoint.getLng2()) < 0.01)) {
                this.addItem(currentPoint, "", Integer.toString(i), 0);
            }
        }
    }

    public void addItem(GeoPoint p, String title, String snippet, int extra) {
        OverlayItem item = new OverlayItem(title, snippet, p);
        item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        item.setMarker(pointDrawable);
        items.add(item);
        // populate rebuilds the base class's item cache through size and createItem, so items must
        // already hold the new entry.
        populate();
    }

    @Override
    public OverlayItem createItem(int i) {
        // Index i is the position in items, which after addIsochronePoints puts the near-closest
        // markers first; it is not the index stored in the snippet.
        return (items.get(i));
    }

    @Override
    public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
        // Returning false offers no item for snapping.
        return false;
    }

    @Override
    public int size() {
        return (items.size());
    }

    /**
     * Returning true marks the tap as handled; runPivotWr is cleared at once, before the dialog
     * shows, and is set true again only if the user confirms.
     */
    @Override
    public boolean onTap(int i) {
        selectedItem = items.get(i);
        Log.d(LOG_TAG, " Isochrone Vr Wind Shift Pivot Overlay Item tapped (index: " + i + ")");

        // context is non-null here, because items exist only when the constructor branch that sets
        // it ran.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("runPivotWr", false);
        editor.commit();

        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity)
                .setTitle(context.getString(R.string.weatherrouting_messages_set_pivot_title))
                .setMessage(context.getString(R.string.weatherrouting_messages_set_pivot_text))
                .setPositiveButton(context.getString(R.string.weatherrouting_messages_set_pivot_button_positive), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // The static helpers reach the outer instance's fields from this anonymous
                        // listener.
                        Context ctx = getContext(IsochroneVrWindShiftOverlayItems.this);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Coordinates are narrowed from double to float for storage.
                        editor.putFloat("pivot_point_latitude", (float) getSelectedItem(IsochroneVrWindShiftOverlayItems.this).getPoint().getLatitude());
                        editor.putFloat("pivot_point_longitude", (float) getSelectedItem(IsochroneVrWindShiftOverlayItems.this).getPoint().getLongitude());
                        editor.commit();

                        // then start weather route
                        editor.putBoolean("update_start_position_if_at_sea", false);
                        editor.commit();
                        editor.putBoolean("isPivotWr", true);
                        editor.commit();
                        // runPivotWr is written and committed last, after the pivot coordinates,
                        // update_start_position_if_at_sea and isPivotWr, so those values are
                        // already stored by the time it turns true.
                        editor.putBoolean("runPivotWr", true);
                        editor.commit();


                    }

                })
                .setNegativeButton(context.getString(R.string.weatherrouting_messages_set_pivot_button_negative), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Declining leaves runPivotWr false, as written at the start of onTap.
                        return;
                    }
                });

        confirmDialog.show();
        return true;
    }

    // Convenience method to get the context in the current instance from an inner class
    public static Context getContext(IsochroneVrWindShiftOverlayItems isochroneVrPivotOverlayItems) {
        return isochroneVrPivotOverlayItems.context;
    }

    public static OverlayItem getSelectedItem(IsochroneVrWindShiftOverlayItems isochroneVrPivotOverlayItems) {
        return isochroneVrPivotOverlayItems.selectedItem;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, final MapView view) {
        // touch events are not consumed here
        return false;
    }

}
