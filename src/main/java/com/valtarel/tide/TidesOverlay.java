/*
 * Draws tide markers for the harbors visible on an osmdroid map, and opens a tide detail screen
 * when a marker is tapped. updateTidesOverlay is the entry point. It reads preferences, may
 * recenter the map on a searched harbor, and queries the harbors inside the visible bounds. It
 * then makes sure one icon overlay is attached to the map and starts a HarborTidesTask. The task
 * computes one tide point per harbor off the main thread at the time held in mCurrentTime; back on
 * the UI thread it refills the overlay with markers whose icons come from getTideDrawable. The map
 * view sits in a static field shared by every instance, while the overlay, harbor list, show flag
 * and time are instance state written by the update and read by the task.
 */
package com.valtarel.tide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.R;
import com.valtarel.paid.MainActivity;
import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class TidesOverlay {

    protected static final String TAG = TidesOverlay.class.getSimpleName();
    private Activity activity;
    private DB_Tides tideDb;
    /**
     * Static, so the map passed to the most recently constructed instance is the one getMapView
     * returns for all instances.
     */
    private static MapView mapView = null;
    private SharedPreferences prefs;
    /**
     * Replaced by a fresh list from the database on every updateTidesOverlay call; a task reads
     * the list that was current when the task was created.
     */
    private ArrayList<Harbor> harborList;
    private ArrayList<Tide.TidePoint2> tideList;
    /**
     * Created once, either in updateTidesOverlay or in onPostExecute, and then kept; later updates
     * only clear and re-add its items.
     */
    org.osmdroid.views.overlay.ItemizedIconOverlay itemOverlay;

    private boolean debug = false;
    private boolean showTides;
    /**
     * Time the tides are computed for; set by updateTidesOverlay before the task starts and read
     * on the background thread.
     */
    MutableDateTime mCurrentTime;
    private DateTimeZone timeZone;
    private Context context;
    private static Logger logger = Logger.getLogger(TidesOverlay.class);
    /**
     * The context kept is the application context rather than the activity, which is why the tap
     * handlers add FLAG_ACTIVITY_NEW_TASK before starting an activity.
     */
    public TidesOverlay(Activity activity, MapView mapView){
        this.activity = activity;
        TidesOverlay.mapView = mapView;
        tideDb = new DB_Tides(this.activity);
        this.context = SailGribApp.getAppContext();
    }

    /**
     * @return the logger
     */
    public static Logger getLogger() {
        return logger;
    }
    /**
     * @return the TAG
     */
    public static String getTag() {
        return TAG;
    }

    /**
     * Takes the map zoom level as its only parameter, computes tide points in doInBackground and
     * rebuilds the overlay markers in onPostExecute on the UI thread.
     */
    private class HarborTidesTask extends AsyncTask<Integer, Void, Void> {
        // Each run keeps its own lists, so a newer update cannot replace them while this one runs.
        private final ArrayList<Harbor> harborList = TidesOverlay.this.harborList;
        private ArrayList<Tide.TidePoint2> tideList;

        @Override
        protected Void doInBackground(Integer... params) {
            // A new list on every run; it stays empty when the conditions below fail, and
            // onPostExecute then falls back to the plain circle icon.
            tideList = new ArrayList<Tide.TidePoint2>();
            if(debug){
                Log.d("SailGrib_tides", "mZoomLevel[0] :  " + params[0]);
                Log.d("SailGrib_tides", "mHarborList.size() : " + harborList.size());
            }
            // Tides are computed only at zoom 8 or more, with at most 50 harbors and show_tides
            // on; at zoom 7, or with 51 harbors, no tide is computed and every marker gets the
            // blue circle.
            if(params[0] >= 8 && harborList.size() <= 50 && showTides){
                for(int i = 0; i<harborList.size(); i++){
                    int id = harborList.get(i).getId();
                    Tide.TidePoint2 tide = new Tide.TidePoint2();
                    // Adds exactly one point per harbor in list order, so index i here matches
                    // harbor i in onPostExecute.
                    tide = computeTide(id, mCurrentTime);
                    tideList.add(tide);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(null);
            GeoPoint harborPosition;
            // Default marker for harbors without a tide point; tideList is either empty or as long
            // as harborList, so either every harbor gets a tide icon or none does.
            Drawable tideDrawable = context.getResources().getDrawable(R.drawable.ico_circle_blue);
            List<OverlayItem> items = new ArrayList<OverlayItem>();

            try {
                for(int i=0; i<harborList.size(); i++){
                    harborPosition = new GeoPoint(harborList.get(i).latitude, harborList.get(i).longitude);
                    // Checks the zoom of the map as it is now, which may differ from the zoom the
                    // task started with; the size check keeps get(i) inside tideList.
                    if(getMapView().getZoomLevel() >= 8 && harborList.size() <= 50 && i < tideList.size())
                        tideDrawable=getTideDrawable(tideList.get(i));
                    // The marker title is the harbor name, which the tap handler logs.
                    final OverlayItem tmphh = new OverlayItem(harborList.get(i).name, "tide", harborPosition);
                    tmphh.setMarker(tideDrawable);
                    items.add(tmphh);
                }

                // On the first run the overlay is built with the new items and attached; on later
                // runs the old items are cleared and the new ones added only when show_tides is
                // on.
                if(itemOverlay==null){
                    itemOverlay = new org.osmdroid.views.overlay.ItemizedIconOverlay<OverlayItem>(items, new org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, OverlayItem item) {
                            logger.debug("TidesOverlay, onItemSingleTapUp : "+item.getTitle());
                            Log.d(TAG, "onItemSingleTapUp timer1: "+item.getTitle());
                            // Opens the tide screen with the tapped marker's coordinates as
                            // extras; NEW_TASK is needed because the context is not an activity.
                            Intent intent = new Intent(getContext(), TideShowActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("mLatitude", item.getPoint().getLatitude());
                            intent.putExtra("mLongitude", item.getPoint().getLongitude());
                            getContext().startActivity(intent);
                            return true; // We 'handled' this event.
                        }

                        @Override
                        public boolean onItemLongPress(int index, OverlayItem item) {
                            // Returning false leaves long presses to other handlers.
                            return false;
                        }
                    }, context);
                    getMapView().getOverlays().add(itemOverlay);
                }else{
                    TidesOverlay.this.removeOverlayItems();
                    if(showTides)
                        itemOverlay.addItems(items);
                }
                // Forces the map to redraw so the new markers appear.
                getMapView().invalidate();
            }
            catch (IndexOutOfBoundsException ex) {
                Log.e(TAG, "IndexOutOfBoundsException" + ex);
            }
            catch (Exception ex) {
                Log.e(TAG, "Exception" + ex);
            }
        }
    }

    /**
     * Picks a marker icon from the tide's type and percent. Types -2 and 2 round the percent up to
     * the next tenth, so 37 gives tide_40_d for -2 and tide_40_r for 2. A percent above 100
     * matches no branch and keeps the tide_100_d set at the start, for both types. Type 1 gives
     * the high icon, and -1 or any other type the low icon.
     */
    private Drawable getTideDrawable(Tide.TidePoint2 currentTide){
        Drawable tideDrawable = context.getResources().getDrawable(R.drawable.tide_100_d);
        // Tide type: -2 and 2 use a percentage icon, -1 and 1 the low and high markers
        switch(currentTide.type) {
            case -2:
                if (currentTide.percent <= 10) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_10_d);
                } else if (currentTide.percent <= 20) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_20_d);
                } else if (currentTide.percent <= 30) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_30_d);
                } else if (currentTide.percent <= 40) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_40_d);
                } else if (currentTide.percent <= 50) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_50_d);
                } else if (currentTide.percent <= 60) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_60_d);
                } else if (currentTide.percent <= 70) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_70_d);
                } else if (currentTide.percent <= 80) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_80_d);
                } else if (currentTide.percent <= 90) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_90_d);
                } else if (currentTide.percent <= 100) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_100_d);
                }
                break;
            case 2:
                if (currentTide.percent <= 10) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_10_r);
                } else if (currentTide.percent <= 20) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_20_r);
                } else if (currentTide.percent <= 30) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_30_r);
                } else if (currentTide.percent <= 40) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_40_r);
                } else if (currentTide.percent <= 50) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_50_r);
                } else if (currentTide.percent <= 60) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_60_r);
                } else if (currentTide.percent <= 70) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_70_r);
                } else if (currentTide.percent <= 80) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_80_r);
                } else if (currentTide.percent <= 90) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_90_r);
                } else if (currentTide.percent <= 100) {
                    tideDrawable = context.getResources().getDrawable(R.drawable.tide_100_r);
                }
                break;
            case -1:
                tideDrawable = context.getResources().getDrawable(R.drawable.tide_low);
                break;
            case 1:
                tideDrawable = context.getResources().getDrawable(R.drawable.tide_high);
                break;
            default:
                tideDrawable = context.getResources().getDrawable(R.drawable.tide_low);
                break;
        }
        return tideDrawable;
    }

    /**
     * Principal harbors (id 0 or more) get their height straight from the harmonic model at the
     * given time. For a sub harbor, whose id is negative, the highs and lows of its principal
     * harbor are computed from the start of that day. Each of them is shifted in time and height
     * by the adjustment parameters, and the height at the given time is then interpolated from the
     * shifted list.
     */
    private Tide.TidePoint2 computeTide(int harborId, MutableDateTime timeToCompute) {
        HarborRec currentHarbor;
        double mLatitude = tideDb.getHarborLatitude(harborId);
        double mLongitude = tideDb.getHarborLongitude(harborId);
        if(debug) {
            Log.d("SailGrib_tides", "======== Tide for " + harborId + " ========");
            Log.d("SailGrib_tides", "mLatitude :  " + mLatitude);
            Log.d("SailGrib_tides", "mLongitude : " + mLongitude);
        }
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm ZZ").withZone(timeZone);

        Sub_HarborRec currentSubHarbor = new Sub_HarborRec();
        boolean hasSubHarbor = false;
        //compute harbor ids
        int principalHarborId;
        // A negative id marks a sub harbor; its principal harbor id comes from the database.
        if (harborId < 0) {
            hasSubHarbor = true;
            currentSubHarbor.setId(harborId);
            currentSubHarbor.setName(tideDb.getSubHarborName(harborId));
            principalHarborId = tideDb.getPrincipalHarborId(harborId);
        } else {
            hasSubHarbor = false;
            principalHarborId = harborId;
        }
        //retrieve current harbor
        currentHarbor = new HarborRec();
        currentHarbor.setId(principalHarborId);
        currentHarbor.setName(tideDb.getHarborName(principalHarborId));
        currentHarbor.setLatitude(tideDb.getHarborLatitude(principalHarborId));
        currentHarbor.setLongitude(tideDb.getHarborLongitude(principalHarborId));
        currentHarbor.setTZ(tideDb.getHarborTZ(principalHarborId));
        currentHarbor.setZ0(tideDb.getHarborZ0(principalHarborId));
        currentHarbor.setHarmonicParameters(tideDb.getHarborHarmonicParameters(principalHarborId));

        //init compute height
        Tide.init_calHeight(tideDb, principalHarborId);

        ArrayList<Tide.TidePoint2> hlList = new ArrayList<Tide.TidePoint2>();
        Tide.TidePoint2 tide = new Tide.TidePoint2();

        if (hasSubHarbor == false) {
            tide = Tide.calHeight(timeToCompute.getMillis());
        } else {
            double[][] primaryAdjustmentParams = tideDb
                    .getPrincipalHarborAdjustmentParameters(principalHarborId);
            double[][] secondaryAdjustmentParams = tideDb
                    .getSubHarborAdjustmentParameters(harborId);

            //Compute tides minima and maxima
            hlList = Tide.calHLTides(timeToCompute.toDateTime().withTimeAtStartOfDay().getMillis(), true);

            //Adjust tides
            ArrayList<Tide.TidePoint2> adjustedHighLowList = new ArrayList<Tide.TidePoint2>();
            for(Tide.TidePoint2 point:hlList){
                // The time delta is in days, as the conversion below multiplies it by
                // 24*60*60*1000; 0.0125 days becomes 1,080,000 ms, which is 18 minutes.
                double adjustmentTimeDelta = Tide.adjustTime(
                        point.type, point.time,
                        primaryAdjustmentParams,
                        secondaryAdjustmentParams);
                double adjustmentHeightDelta = Tide.adjustHeight(
                        point.type, point.height,
                        primaryAdjustmentParams,
                        secondaryAdjustmentParams);
                Tide.TidePoint2 calctide = new Tide.TidePoint2();
                calctide.type = point.type;
                calctide.height = point.height + adjustmentHeightDelta;
                // The cast to long drops any fraction of a millisecond before the shift is added
                // to the principal harbor's time.
                calctide.time = new DateTime((point.time.getMillis() + (long) (adjustmentTimeDelta * 24.0 * 60 * 60 * 1000)), timeZone);
                adjustedHighLowList.add(calctide);
            }
            //Now interpolate accurate height for current time
            tide = Tide.calHeightInterpol(timeToCompute.getMillis(), adjustedHighLowList);
        }

        if(debug) {
            if (hasSubHarbor == false) {
                Log.d("SailGrib_tides", "Harbor Id: " + principalHarborId);
                Log.d("SailGrib_tides", "Name : " + currentHarbor.getName());
            } else {
                Log.d("SailGrib_tides", "Harbor Id: " + harborId);
                Log.d("SailGrib_tides", "Name : " + currentSubHarbor.getName());
            }
            Log.d("SailGrib_tides", "Time : " + formatter.print(timeToCompute));
            Log.d("SailGrib_tides", "Height : " + tide.height + " | " + Tide.getHLTypeString(tide.type));
            Log.d("SailGrib_tides", "Pct : " + tide.percent);
            Log.d("SailGrib_tides", "Prev height : " + tide.previousHeight);
            Log.d("SailGrib_tides", "Next height: " + tide.nextHeight);
        }
        return tide;
    }

    /**
     * Empties the overlay but leaves it attached to the map, so the next update can refill it; a
     * NullPointerException here is only logged.
     */
    public void removeOverlayItems() {
        if (itemOverlay != null) {
            try{
                itemOverlay.removeAllItems();
            }catch (NullPointerException e){
                Log.e(TAG, "NullPointerException: " + e.getMessage());
            }

        }
    }

    /**
     * Starts an AsyncTask, so it is expected to run on the UI thread; each call starts a separate
     * task, and each task rebuilds the markers when it ends.
     */
    public void updateTidesOverlay(MutableDateTime currentTime, MainActivity mainActivity){
        mCurrentTime = currentTime;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Tides are shown unless the preference has been set to false.
        showTides = prefs.getBoolean("show_tides", true);

        // The search flag is a one-time request: the map is centered on the found harbor, then the
        // flag and id are reset so later updates leave the map alone. An id of 0 means no harbor
        // and skips the move.
        if(prefs.getBoolean("harbor_search_flag", false)){
            int harborSearchId = prefs.getInt("harbor_search_id", 0);
            if(harborSearchId!=0){
                double mLatitude = tideDb.getHarborLatitude(harborSearchId);
                double mLongitude = tideDb.getHarborLongitude(harborSearchId);
                GeoPoint harborPos = new GeoPoint(mLatitude, mLongitude);
                IMapController mapController = mapView.getController();
                // Zoom 10 is above the limit of 8, so the harbor found in search shows tide icons.
                // The map is set there at once, so the harbors read below are the harbor's view.
                mapController.setZoom(10);
                mapController.setCenter(harborPos);
            }
            //Reset flag
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("harbor_search_flag", false);
            editor.putInt("harbor_search_id", 0);
            // commit writes synchronously, so the reset is stored before the bounds are read.
            editor.commit();
        }

        //Now, redraw tides
        //compute geographical visible boundaries
        BoundingBoxE6 boundingBox = mapView.getBoundingBoxE6();
        // The bounds come as integer micro-degrees; 48500000 divided by 1E6 gives 48.5 degrees.
        double topLat = (boundingBox.getLatNorthE6() / 1E6);
        double topLon = (boundingBox.getLonEastE6() / 1E6);
        double bottomLat = (boundingBox.getLatSouthE6() / 1E6);
        double bottomLon = (boundingBox.getLonWestE6() / 1E6);
        //when the top latitude equals the center, use a 10 degree box around the center
        GeoPoint center = (GeoPoint) mapView.getMapCenter();
        if(topLat == center.getLatitude()){
            // With a center at 45, -3 the box becomes latitude 35 to 55 and longitude -13 to 7.
            topLat = center.getLatitude()+10;
            bottomLat = center.getLatitude()-10;
            topLon = center.getLongitude()+10;
            bottomLon = center.getLongitude()-10;
        }

        // The final argument is true only at zoom 8 or more, the same limit the task uses for
        // computing tides.
        if(mapView.getZoomLevel() >= 8) {
            harborList = tideDb.getBoundedHarbourList(topLat, bottomLat, topLon, bottomLon, true);
        }else {
            harborList = tideDb.getBoundedHarbourList(topLat, bottomLat, topLon, bottomLon, false);
        }
        //filter sub harbor if we have too many...
        if(mapView.getZoomLevel() >= 8 && harborList.size() > 50)
            harborList = tideDb.getBoundedHarbourList(topLat, bottomLat, topLon, bottomLon, false);
        if(debug) {
            Log.v("SailGrib_tides", " ============== Creating new tides overlay ===============");
            Log.v("SailGrib_tides", "Zoom Level :  " + mapView.getZoomLevel());
            Log.v("SailGrib_tides", "HarborList size :  " + harborList.size());
            java.text.NumberFormat nbf = new java.text.DecimalFormat("#0.00");
            Log.v("SailGrib_tides", "topLat :  " + nbf.format(topLat));
            Log.v("SailGrib_tides", "bottomLat :  " + nbf.format(bottomLat));
            Log.v("SailGrib_tides", "topLon :  " + nbf.format(topLon));
            Log.v("SailGrib_tides", "bottomLon :  " + nbf.format(bottomLon));
        }

        // Builds and attaches an empty overlay before the task runs, so onPostExecute takes its
        // refill branch instead of attaching a second overlay.
        if(itemOverlay == null){
            List<OverlayItem> items = new ArrayList<OverlayItem>();
            itemOverlay = new org.osmdroid.views.overlay.ItemizedIconOverlay<OverlayItem>(items, new org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                @Override
                public boolean onItemSingleTapUp(int index, OverlayItem item) {
                    logger.debug("TidesOverlay, onItemSingleTapUp : "+item.getTitle());
                    Log.d(TAG, "onItemSingleTapUp timer1: "+item.getTitle());
                    Intent intent = new Intent(getContext(), TideShowActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("mLatitude", item.getPoint().getLatitude());
                    intent.putExtra("mLongitude", item.getPoint().getLongitude());
                    getContext().startActivity(intent);
                    return true; // We 'handled' this event.
                }

                @Override
                public boolean onItemLongPress(int index, OverlayItem item) {
                    return false;
                }
            }, context);
            getMapView().getOverlays().add(itemOverlay);
        }
        // A new task each time, since an AsyncTask instance can be executed only once; the zoom is
        // read now and passed in as params[0].
        HarborTidesTask harborTidesTask = new HarborTidesTask();
        harborTidesTask.execute(mapView.getZoomLevel());

    }

    /**
     * @return the context
     */
    private Context getContext() {
        return context;
    }

    /**
     * @return the mapView
     */
    private static MapView getMapView() {
        return mapView;
    }
}
