/*
 * Shows one icon per downloaded atlas at its center on an osmdroid map, coloured by the atlas's
 * maximum zoom, and draws a "new version available" label under centers whose server layer has a
 * newer version date. setAtlasesCenters must run before anything is drawn: it stores the atlas
 * list and rebuilds the overlay items, each with its bubble text, update flag and icon. It also
 * sets the icon offsets that draw uses to center the icons. The items and atlases lists share the
 * same order, so onTap can use a tapped item's index to pick the atlas. onTap moves one shared
 * Marker to that center and opens an AtlasBubbleInfoWindow, whose buttons either pass the selected
 * atlas to the callbacks or delete its file and rebuild this overlay and the limits overlay.
 */
package com.valtarel.geogarage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Show an overlay with the geogarage atlases the user has downloaded
 */
public class DownloadedAtlasesCentersOverlayItems extends ItemizedOverlay<OverlayItem> {

    /**
     * Tag for every Log.d message written by this overlay and its bubble.
     */
    final static String LOG_TAG = DownloadedAtlasesCentersOverlayItems.class.getSimpleName();
    /**
     * Default shared preferences, read for the atlas download flag and for the layer id used to
     * reload atlases after a delete.
     */
    final SharedPreferences prefs;
    /**
     * Refreshed with the same reloaded atlas list after a deletion, so the chart outlines and
     * centers show the same set.
     */
    final DownloadedAtlasesLimitsOverlay limitsOverlay;
    final Activity activity;
    final MapView mapView;
    final private Context context;
    final private GeogarageCallbacks callbacks;
    /**
     * Atlas of the last tapped center, set in onTap and read by the bubble's update and delete
     * buttons; null until the first tap.
     */
    GeoGarageMBTilesAtlas selectedAtlas;
    /**
     * Same order as items, so index i in one matches index i in the other; null until
     * setAtlasesCenters runs, and draw does nothing while it is null.
     */
    private ArrayList<GeoGarageMBTilesAtlas> atlases;
    /**
     * Half the icon size minus half a pixel, taken from the last icon built in setAtlasesCenters;
     * draw subtracts them to center every bitmap on its point, e.g. a 48 px icon gives 23.5.
     */
    private float offsetX, offsetY;
    /**
     * Server layer list carrying ISO version dates, compared in seconds against each atlas's
     * stored version.
     */
    private final Layers layers;
    /**
     * A single marker is reused for every tap; only its position, title and info window change.
     */
    private Marker marker;        // the marker that activate the bubble
    /**
     * Label text size in pixels, also used as the height of the label's background rectangle.
     */
    private int textSizePx;
    private Paint textPaint, bubblePaint;
    private Path bubblePath;

    /**
     * Items in insertion order; createItem and size serve them to ItemizedOverlay once populate
     * has run.
     */
    private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

    //############ GRAPHIC CREATION ################
    private final Paint iconPaint = new Paint();

    private final Matrix iconMatrix = new Matrix();

    /**
     * The scratch point, pixel point and matrix are reused for every item on every frame instead
     * of being allocated inside draw.
     */
    private final GeoPoint scratchGeoPoint = new GeoPoint(0.0, 0.0);

    private final Point scratchPoint = new Point();


    //###########################################

    @SuppressLint("UseCompatLoadingForDrawables")
    public DownloadedAtlasesCentersOverlayItems(Activity activity, final MapView mapView, DownloadedAtlasesLimitsOverlay limitsOverlay, final Drawable drawable, final Layers layers, GeogarageCallbacks callbacks) {
        // The drawable given to the superclass is only the default marker; each item gets its own
        // marker in addItem.
        super(drawable);
        this.activity = activity;
        this.mapView = mapView;
        this.limitsOverlay = limitsOverlay;
        this.layers = layers;
        this.callbacks = callbacks;
        // Resources and preferences come from the application context; the activity is only needed
        // to build the delete confirmation dialog.
        context = SailGribApp.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        //We create the marker to be shown
        Drawable markerDraw = context.getResources().getDrawable(R.drawable.ais_transparent);

        // The marker is added to the map overlays once here, at a placeholder position; onTap only
        // moves it and attaches a new info window.
        marker = new Marker(mapView);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);

        marker.setIcon(markerDraw);
        GeoPoint ptMarker = new GeoPoint(0, 0, 0); //The first point is never true but not displayed so no problem
        marker.setPosition(ptMarker);
        marker.setTitle("");
        //add to overlay
        mapView.getOverlays().add(marker);

        // We create the Paint objects to draw the bubble
        // Calculate text size whatever the screen
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts 12 density-independent units to pixels, e.g. density 2.0 gives 24 px, truncated
        // by the int cast.
        textSizePx = (int) (12 * +scale);

        textPaint = new Paint();
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSizePx);
        textPaint.setColor(Color.DKGRAY);

        // Draw bubble
        bubblePaint = new Paint();
        bubblePaint.getStyle();
        bubblePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bubblePaint.setStrokeWidth(2);
        bubblePaint.setAntiAlias(true);
        bubblePaint.setStrokeJoin(Paint.Join.ROUND);
        bubblePaint.setStrokeCap(Paint.Cap.ROUND);
        CornerPathEffect cornerPathEffect = new CornerPathEffect(8);
        bubblePaint.setPathEffect(cornerPathEffect);
        bubblePaint.setColor(Color.rgb(255, 255, 255));
        // Alpha 200 of 255 makes the white label background slightly see-through.
        bubblePaint.setAlpha(200);
        bubblePath = new Path();
    }

    /**
     * Calls populate after every add so ItemizedOverlay reads size and createItem again;
     * setAtlasesCenters calls this once per atlas.
     */
    public void addItem(final GeoPoint point, final String title, final String snippet, final Drawable marker, final int index) {
        final OverlayItem item = new OverlayItem(title, snippet, point);
        item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        item.setMarker(marker);
        items.add(item);
        populate();
    }

    @Override
    public OverlayItem createItem(final int index) {
        // No bounds check here; the framework asks only for indexes below size().
        return items.get(index);
    }

    //    ############# DRAWING FUNCTIONS AREA ###############

    @Override
    public void draw(Canvas canvas, MapView view, boolean shadow) {

        // Nothing is drawn on the shadow pass, so icons and labels appear once per frame.
        if (shadow)
            return;

        if (atlases == null)
            return;

        if (items == null)
            return;

        // Get MapView projection
        final Projection pj = view.getProjection();

        //Display the center of each chart on the map

        for (int i = 0; i < items.size(); i++) {
            //using 'set' so we don't reallocate the GeoPoint
            scratchGeoPoint.setCoords(items.get(i).getPoint().getLatitude(), items.get(i).getPoint().getLongitude());
            //get the location we are at
            pj.toPixels(scratchGeoPoint, scratchPoint);
            // Reset matrix to identity
            iconMatrix.setRotate(0);
            //icon center on screen
            iconMatrix.postTranslate(-offsetX, -offsetY);
            // The first translation moves the icon's center to the origin and the second moves it
            // to the screen point, e.g. point (300, 400) with offset 23.5 puts the top-left corner
            // at (276.5, 376.5).
            iconMatrix.postTranslate(scratchPoint.x, scratchPoint.y);

            //We get the bitmap from the drawable object
            Drawable bubbleDrawable = rasterize(items.get(i).getDrawable());
            // rasterize always returns a BitmapDrawable, so this cast holds; a new bitmap is
            // allocated for every item on every frame.
            Bitmap icon = ((BitmapDrawable) bubbleDrawable).getBitmap();
            // draw the center
            canvas.drawBitmap(icon, iconMatrix, iconPaint);
        }

        //Display a label under the chart center if it has a new version available
        DateTimeFormatter dtf = ISODateTimeFormat.dateTimeParser();
        // A second pass, independent of items, that walks the atlases and finds each atlas's layer
        // by a case-insensitive id match.
        if (layers != null) {
            for (int i = 0; i < atlases.size(); i++) {
                for (Layer layer : layers.getLayers()) {
                    if (layer.getLayer().equalsIgnoreCase(atlases.get(i).getLayer_id())) {
                        // Milliseconds divided by 1000 give epoch seconds, the unit that atlas
                        // versions are stored and compared in.
                        long version_date = dtf.parseDateTime(layer.getVersion_date()).getMillis() / 1000L;
                        if (version_date > atlases.get(i).getVersion()) {
                            //using 'set' so we don't reallocate the GeoPoint
                            scratchGeoPoint.setCoords(atlases.get(i).getCenterLat(), atlases.get(i).getCenterLon());
                            //get the location we are at
                            pj.toPixels(scratchGeoPoint, scratchPoint);

                            final String mTxt = context.getString(R.string.geogarage_chart_download_new_version_available);
                            final float mTxtWidth = textPaint.measureText(mTxt);
                            // The baseline sits a fixed 50 pixels below the center, not scaled by
                            // screen density.
                            final int mTxtHeight = 50;
                            final int mLabelMargin = 0;

                            // Centers the text on the point horizontally, e.g. a 120 px wide text
                            // at x 300 starts at x 240.
                            final int labelX = (int) (scratchPoint.x - (mTxtWidth / 2.0f));
                            final int labelY = scratchPoint.y + mTxtHeight + mLabelMargin;
                            final float bubbleWidth = mTxtWidth + 2;

                            bubblePath.rewind();

                            // Draw a rectangle
                            bubblePath.setFillType(Path.FillType.EVEN_ODD);
                            // The rectangle runs from one pixel above the text top (baseline minus
                            // text size) to one pixel below the baseline, e.g. text size 24 and
                            // baseline 450 give top 425 and bottom 451.
                            bubblePath.moveTo(labelX - 1, labelY - textSizePx - 1);
                            bubblePath.lineTo(labelX - 1 + bubbleWidth, labelY - textSizePx - 1);
                            bubblePath.lineTo(labelX - 1 + bubbleWidth, labelY - textSizePx + (textSizePx + 1));
                            bubblePath.lineTo(labelX - 1, labelY - textSizePx + (textSizePx + 1));
                            bubblePath.close();
                            // The background is filled before the text so the text is drawn on top
                            // of it.
                            canvas.drawPath(bubblePath, bubblePaint);
                            canvas.drawText(mTxt, labelX, labelY, textPaint);
                        }
                        // Stops at the first layer whose id matches, whether or not it is newer,
                        // so later layers with the same id are never checked.
                        break;
                    }
                }
            }
        }

    }

    /**
     * Draws any drawable into a new ARGB_8888 bitmap at its intrinsic size; Bitmap.createBitmap
     * throws if that width or height is zero or negative.
     */
    private Drawable rasterize(Drawable overlayDrawable) {

        final int w = overlayDrawable.getIntrinsicWidth();
        final int h = overlayDrawable.getIntrinsicHeight();

        final Bitmap overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas overlayCanvas = new Canvas(overlayBitmap);

        overlayDrawable.setBounds(0, 0, w, h);
        overlayDrawable.draw(overlayCanvas);

        return new BitmapDrawable(context.getResources(), overlayBitmap);
    }

    //    ############ ALL OVERLAY CALLBACKS ##################
    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        // Returning false means a tap near an atlas center never snaps to it.
        return false;
    }

    /**
     * Action when tapping on an atlas center point.
     * Show the bubble with the information of the selected atlas
     *
     * @param index of the tapped center point
     */
    @Override
    public boolean onTap(int index) {
        // Guards the index against the items list only; an out-of-range index is logged and the
        // tap is still reported as consumed.
        if (index < items.size()) {
            final OverlayItem item = items.get(index);
            final GeoPoint markPos;
            // Relies on atlases having the same order as items, which setAtlasesCenters guarantees
            // by building items from that list.
            selectedAtlas = atlases.get(index);

            markPos = new GeoPoint(item.getPoint().getLatitude(), item.getPoint().getLongitude(), 0.0);
            // The item title works as a flag: setAtlasesCenters writes "updateAvailable" only when
            // the server version is newer.
            Boolean update_available = item.getTitle().equalsIgnoreCase("updateAvailable");
            //Set the position
            marker.setPosition(markPos);
            marker.setTitle(item.getSnippet());
            AtlasBubbleInfoWindow atlasBubbleInfoWindow = new AtlasBubbleInfoWindow(R.layout.layer_bubble_layout, mapView, item.getTitle(), item.getSnippet(), markPos, update_available);
            marker.setInfoWindow(atlasBubbleInfoWindow);
            marker.showInfoWindow();
        } else {
            Log.d(LOG_TAG, "overlayItemList size issue: Size " + items.size() + "Index: " + index);
        }
        // Returning true consumes the tap so overlays below do not handle it.
        return true;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public void setAtlasesCenters(final ArrayList<GeoGarageMBTilesAtlas> atlases) {
        // Keeps the caller's list itself; the delete handler later replaces it with a list
        // reloaded from the cache.
        this.atlases = atlases;
        // Old items are dropped before rebuilding, so calling this again replaces every center
        // rather than adding duplicates.
        items.clear();

        // format for the version dates
        final DateTimeFormatter fmt = DateTimeFormat.forPattern("dd-MMM-yyyy");
        for (GeoGarageMBTilesAtlas atlas : atlases) {
            // Stays 0 when no layer matches the atlas id, so such an atlas is never flagged as
            // outdated.
            long most_recent_version = 0;

            //Get the most recent version of this layer
            DateTimeFormatter dtf = ISODateTimeFormat.dateTimeParser();
            // Find the layer corresponding to the atlas
            for (Layer layer : layers.getLayers()) {
                if (layer.getLayer().equalsIgnoreCase(atlas.getLayer_id())) {
                    most_recent_version = dtf.parseDateTime(layer.getVersion_date()).getMillis() / 1000L;
                    break;
                }
            }

            //Get informations to show in the bubble for the atlas
            final String layerDesc = context.getString(R.string.geogarage_chart_download_layer).replace("$1", atlas.getLayer_id()) + "\n";
            final String northLat = GeoMath.convertLatitudeDectoDegMin(atlas.getNorthLat());
            final String southLat = GeoMath.convertLatitudeDectoDegMin(atlas.getSouthLat());
            final String eastLon = GeoMath.convertLongitudeDectoDegMin(atlas.getWestLon());
            final String westLon = GeoMath.convertLongitudeDectoDegMin(atlas.getEastLon());

            String bubbleDescription = layerDesc;
            bubbleDescription += context.getString(R.string.geogarage_chart_download_north).replace("$1", northLat) + "\n";
            bubbleDescription += context.getString(R.string.geogarage_chart_download_south).replace("$1", southLat) + "\n";
            bubbleDescription += context.getString(R.string.geogarage_chart_download_west).replace("$1", eastLon) + "\n";
            bubbleDescription += context.getString(R.string.geogarage_chart_download_east).replace("$1", westLon) + "\n";

            //display the zoom level in human terms
            String detailLevelTxt;
            // Maximum zoom 10 or less reads as offshore, 11 to 15 as coastal, and above as harbor;
            // the same thresholds choose the icon colour below, e.g. maximum zoom 14 gives coastal
            // text and a green icon.
            if (atlas.getMaxZoom() <= 10) {
                detailLevelTxt = context.getString(R.string.geogarage_chart_max_zoom_offhore);
            } else if (atlas.getMaxZoom() <= 15) {
                detailLevelTxt = context.getString(R.string.geogarage_chart_max_zoom_coastal);
            } else {
                detailLevelTxt = context.getString(R.string.geogarage_chart_max_zoom_harbor);
            }

            bubbleDescription += context.getString(R.string.geogarage_chart_detail_level_title).replace("$1", detailLevelTxt) + "\n\n";

            String title;
            long currentAtlasVers = atlas.getVersion();

            // Both values are epoch seconds; a newer server date adds both dates to the text and
            // sets the title flag that onTap reads.
            if (most_recent_version > currentAtlasVers) {
                // Seconds are multiplied back to milliseconds because Joda DateTime takes
                // milliseconds.
                bubbleDescription += context.getString(R.string.geogarage_chart_download_current_version).replace("$1", fmt.print(new DateTime(currentAtlasVers * 1000L))) + "\n";
                bubbleDescription += context.getString(R.string.geogarage_chart_download_most_recent_version).replace("$1", fmt.print(new DateTime(most_recent_version * 1000L)));
                title = "updateAvailable";
            } else {
                bubbleDescription += context.getString(R.string.geogarage_chart_download_current_version).replace("$1", fmt.print(new DateTime(currentAtlasVers * 1000L))) + "\n";
                bubbleDescription += context.getString(R.string.geogarage_chart_download_current_version_ok);
                title = "no update available";
            }

            //Select an icon to show on the center point
            Drawable bubbleDrawable;
            Bitmap iconDrawable;
            //Show a different icon depending on the quality of the chart
            if (atlas.getMaxZoom() <= 10) {
                bubbleDrawable = rasterize(context.getResources().getDrawable(R.drawable.geogarage_center_point_round_large_red));
                iconDrawable = ((BitmapDrawable) rasterize(bubbleDrawable)).getBitmap();
            } else if (atlas.getMaxZoom() <= 15) {
                bubbleDrawable = rasterize(context.getResources().getDrawable(R.drawable.geogarage_center_point_round_large_green));
                iconDrawable = ((BitmapDrawable) rasterize(bubbleDrawable)).getBitmap();
            } else {
                bubbleDrawable = rasterize(context.getResources().getDrawable(R.drawable.geogarage_center_point_round_large_blue));
                iconDrawable = ((BitmapDrawable) rasterize(bubbleDrawable)).getBitmap();
            }

            // Overwritten for each atlas, so draw uses the size of the last icon built for all
            // centers, e.g. a 32 px icon gives 15.5.
            offsetX = (float) iconDrawable.getWidth() / 2 - 0.5f;
            offsetY = (float) iconDrawable.getHeight() / 2 - 0.5f;

            //add the center point of the chart

            addItem(new GeoPoint(atlas.getCenterLat(), atlas.getCenterLon(), 0), title, bubbleDescription, bubbleDrawable, 0);

        }
        // Invalidating the map makes draw run again with the rebuilt items.
        this.mapView.invalidate();
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Bubble showing an atlas's description and update and delete buttons; it reads the outer
     * overlay's preferences, callbacks and selected atlas.
     */
    public class AtlasBubbleInfoWindow extends MarkerInfoWindow {

        private final String description;
        private final boolean update_available;

        /**
         * Only the description and the update flag are kept; everything else the bubble shows
         * comes from the outer overlay.
         */
        public AtlasBubbleInfoWindow(final int layoutResId, final MapView mapView, final String title, final String description, final GeoPoint markPos, final boolean update_available) {
            super(layoutResId, mapView);
            this.description = description;
            this.update_available = update_available;
        }

        @Override
        public void onClose() {
            // The visibility flag ensures the bubble view is detached from its parent at most
            // once.
            if (mIsVisible) {
                mIsVisible = false;
                ((ViewGroup) mView.getParent()).removeView(mView);
                onClose();
            }
        }

        @Override
        public void onOpen(Object arg0) {

            // These ids must exist in the layout passed to the constructor, or the calls below
            // fail on a null view.
            final LinearLayout layout = mView.findViewById(R.id.bubble_layout);
            final Button btnUpdateAtlas = mView.findViewById(R.id.but_update_atlas);
            final Button btnDeleteAtlas = mView.findViewById(R.id.but_delete_atlas);

            final TextView title = mView.findViewById(R.id.bubble_title);
            final TextView desc = mView.findViewById(R.id.bubble_description);

            // The title view is hidden; the description text holds everything the bubble shows.
            title.setVisibility(View.GONE);

            desc.setText(description);

            //If a download to update an atlas is in progress, don't allow to create a new download
            if (!prefs.getBoolean("downloading_geogarage_atlas", false)) {
                btnUpdateAtlas.setVisibility(View.VISIBLE);
            } else {
                btnUpdateAtlas.setVisibility(View.GONE);
            }

            //Don't show the update button if the chart is already the last version available
            if (update_available && !prefs.getBoolean("downloading_geogarage_atlas", false)) {
                btnUpdateAtlas.setVisibility(View.VISIBLE);
            } else {
                btnUpdateAtlas.setVisibility(View.GONE);
            }

            /*
            * Consume the touch so nothing behind will be trigger (we had problem zooming with
            * 2 fingers on the bubble)
             */
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                }
            });

            /* Set the listener for the  btnUpdateAtlas button */
            btnUpdateAtlas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.d(LOG_TAG, "btnUpdateAtlas - Update the atlas");
                    // Hands the selected atlas to the host, which starts the update, then closes
                    // the bubble.
                    callbacks.readyToUpdateMBTilesFile(selectedAtlas);
                    onClose();
                }
            });

            /* Set the listener for the  DeleteAtlas button */
            btnDeleteAtlas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.d(LOG_TAG, "btnUpdateAtlas - Delete the atlas");

                    // The bubble closes right after the dialog is shown, without waiting for the
                    // user's answer.
                    new AlertDialog.Builder(activity)
                            .setTitle(context.getString(R.string.geogarage_chart_download_delete_atlas))
                            .setMessage(context.getString(R.string.geogarage_chart_download_delete_atlas_message))
                            .setPositiveButton(context.getString(R.string.msg_update_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // A file that is missing or fails to delete is skipped without
                                    // any message; the display is refreshed either way.
                                    if (selectedAtlas.getFile().exists()) {
                                        final String MBTilesFilename = selectedAtlas.getFile().getName();
                                        if (selectedAtlas.getFile().delete()) {
                                            Log.d(LOG_TAG, "Deleted Geogarage atlas : " + MBTilesFilename);
                                        }
                                    }
                                    //update the display with the atlases stored in cache
                                    GeoGarageMBTilesCache geoGarageMBTilesCache = new GeoGarageMBTilesCache();
                                    // Reloads the atlases kept in the cache for the layer id
                                    // stored in preferences, with an empty string when none is
                                    // saved.
                                    atlases = geoGarageMBTilesCache.getGeoGarageMBTilesAtlasForLayerId(prefs.getString("geogarage_layer", ""));
                                    //Refresh the display of each chart center
                                    setAtlasesCenters(atlases);
                                    //Refresh the display of each limit
                                    limitsOverlay.setOfflineCharts(atlases);
                                    //we need to invalidate the mapView to refresh the display
                                    mapView.invalidate();
                                }
                            })
                            .setNegativeButton(context.getString(R.string.msg_update_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                    onClose();
                }
            });

        }
    }

}
