/*
 * Draws METAR weather-station observations on an osmdroid map as wind arrows colored by speed,
 * adds a speed label at closer zoom, and shows a text bubble with station details when a station
 * is tapped. Observations arrive through setMetarObservations, which filters them by elevation and
 * age and gives each one a recolored arrow bitmap; draw then paints that filtered list on every
 * frame. processMetars turns the same list into OverlayItems whose snippets hold the formatted
 * details, and onTap copies the tapped item's snippet into one shared transparent Marker to open
 * its info window. setMetarObservations must therefore run before processMetars, and processMetars
 * runs again whenever a wind-speed, wind-direction or temperature unit preference changes.
 */
package com.valtarel.weather_metar;

import android.app.Activity;
import android.content.Context;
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

import androidx.core.content.ContextCompat;

import com.valtarel.R;
import com.valtarel.paid.DisplayMapCenterValues2;
import com.valtarel.paid.SailGribApp;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The constructor registers this overlay as a preference listener so unit changes rebuild the tap
 * items; ItemizedOverlay gets its items through size and createItem, and both read overlayItems.
 */
public class MetarObservationItemizedOverlay extends ItemizedOverlay<OverlayItem> implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Arrow bitmap rendered once from the vector drawable; every observation gets a recolored copy
     * of it, so all arrows share its size and pivot.
     */
    protected final Bitmap DIRECTION_WIND_BITMAP;
    public static final String LOG_TAG = "MetarObservationItemizedOverlay";
    /**
     * Backing list for size and createItem; processMetars replaces it and addItem grows it, and
     * each change is followed by populate so the superclass sees it.
     */
    public ArrayList overlayItems;

    /**
     * Below this zoom draw paints nothing and onTap opens no bubble.
     */
    public static int MIN_ZOOM_LEVEL_TO_DISPLAY_METARS = 7;
    /**
     * From this zoom upward each arrow also gets a speed label, so at zoom 7 only the arrows show.
     */
    public static int WIND_ICON_ZOOM_LIMIT = 8;
    /**
     * Starts from the display_weather_stations preference and can be switched by setDoDraw; draw
     * checks it on each frame.
     */
    public boolean doDraw;
    public boolean hasData = false;
    public Activity activity;
    public int zoomLevel;
    public MapView mapView;
    public Marker infoMarker;
    public Context context;
    public SharedPreferences prefs;
    public int windSpeedUnitSetting;
    public int windDirectionUnitSetting;
    public String windSpeedUnitLabel;
    public String temperatureUnitSetting;
    public final float iconOffsetX;
    public final float iconOffsetY;

    public Drawable windIcon;
    public Drawable defaultMarkerIcon;

    /**
     * Filtered observations built by setMetarObservations; draw and processMetars both read it and
     * only return or log while it is null.
     */
    public ArrayList metarObservations;
    /**
     * Filled from the canvas matrix on each frame; entries 0 and 4 are the x and y scale that draw
     * divides out so arrows keep their screen size.
     */
    public final float[] matrixValues = new float[9];
    /**
     * Reused for every observation in draw, together with pixelPoint, so no objects are allocated
     * per frame.
     */
    public GeoPoint tempGeoPoint = new GeoPoint(0, 0);
    // transform matrices
    public final Matrix canvasMatrix = new Matrix();
    /**
     * Rebuilt for each arrow, because setRotate resets the matrix before the post operations are
     * added.
     */
    public final Matrix drawMatrix = new Matrix();
    // bitmap paint
    protected final Paint bitmapPaint = new Paint();
    // For drawing speed label
    public Paint textPaint;
    public Paint bubblePaint;
    public int textSizePx;
    public Point pixelPoint = new Point();

    /**
     * Rewound and refilled for each label, so one Path serves all bubbles.
     */
    public Path bubblePath;
    public long lastPopulateTime = 0;



    /**
     * Order matters: the context and prefs must be ready before the bitmap and paints are built,
     * and the shared info marker is added to the map's overlays so it exists before any tap.
     */
    public MetarObservationItemizedOverlay(Activity activity, MapView mapView, Drawable defaultMarker) {
        super(defaultMarker);
        this.mapView = mapView;
        this.activity = activity;
        this.defaultMarkerIcon = defaultMarker;
        this.overlayItems = new ArrayList();
        this.context = SailGribApp.getAppContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.prefs.registerOnSharedPreferenceChangeListener(this);
        zoomLevel = mapView.getZoomLevel();

        // Rendered before the offsets below, which need its size.
        DIRECTION_WIND_BITMAP = getBitmapFromVectorDrawable(context, R.drawable.ic_obs_wind_36);

        // Initialize icon anchor points because they are the same for all the icons
        iconOffsetX = DIRECTION_WIND_BITMAP.getWidth() / 2-0.5f;
        // Integer division halves the size before 0.5 is subtracted, so a 73-pixel width gives 36
        // - 0.5 = 35.5; these offsets are the pivot for rotating and centering every arrow.
        iconOffsetY = DIRECTION_WIND_BITMAP.getHeight() / 2-0.5f;


        if (windIcon == null) {
            // processMetars attaches this same small icon to every tap item.
            windIcon = context.getResources().getDrawable(R.drawable.obs_wind_white_16);
        }

        // Drawing is on when the preference has never been set.
        if (prefs.getBoolean("display_weather_stations", true)) {
            this.doDraw = true;
        } else {
            this.doDraw = false;
        }
        // Set the text size depending on screen density
        final float scale = context.getResources().getDisplayMetrics().density;
        // Twelve density-independent pixels, e.g. 24 px at density 2; draw also sizes the label
        // bubble from this value.
        textSizePx = (int) (12 * scale);

        // Init text paint
        textPaint = new Paint();
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSizePx);

        textPaint.setColor(Color.DKGRAY);

        //Init bubble text background
        bubblePaint = new Paint();
        bubblePaint.getStyle();
        bubblePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bubblePaint.setStrokeWidth(2);
        bubblePaint.setAntiAlias(true);
        bubblePaint.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        bubblePaint.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        bubblePaint.setPathEffect(new CornerPathEffect( 8 ) );   // set the path effect when they join.
        bubblePaint.setColor(Color.rgb(255, 255, 255));
        // Alpha 100 of 255 leaves the white bubble partly see-through, so the map shows beneath
        // the labels.
        bubblePaint.setAlpha(100);

        bubblePath = new Path();


        // Falls back to a transparent drawable when none was passed; the superclass already
        // received the original argument.
        if (defaultMarkerIcon == null) {
            defaultMarkerIcon = context.getResources().getDrawable(R.drawable.transparent);
        }

        // We want to have only one open bubble at a time
        infoMarker = new Marker(mapView);
        infoMarker.setAnchor(0.5f, 0.5f);
        Drawable icon = context.getResources().getDrawable(R.drawable.ais_transparent);

        infoMarker.setIcon(icon);
        infoMarker.setPosition(new GeoPoint(0, 0, 0));
        infoMarker.setTitle("");
        // Transparent marker used to show the info window
        mapView.getOverlays().add(infoMarker);
    }


    /**
     * Maps the speed in knots onto 0..1020 and walks four ramps of 255 steps each. For example, 10
     * kt gives floor(291.4) = 291, in the cyan-to-green band, so r=0, g=255, b=min(200, 219)=200.
     * 20 kt gives 582, so r=72, g=255, b=0. From 35 kt on, c is capped at 1020, which is pure red.
     * A negative speed makes c negative and falls through to the white else branch.
     */
    private int windColor(double windSpeed_kt) {
        // Colors: 0 = blue, then cyan, green, yellow and red at 35 kt and above
        int c = (int) Math.min(1020, Math.floor(windSpeed_kt * 1.0 * 1020 / 35.0));
        int r = 0;
        int g = 0;
        int b = 200;
        // ------------------- BLUE to CYAN
        if (c >= 0 && c < 255) {
            r = 0;
            g = c;
            b = 200;
            // ------------------- CYAN to GREEN
        } else if (c >= 255 && c < 510) {
            r = 0;
            g = 255;
            // Blue stays at 200 until c passes 310 and then falls to 0 at 510.
            b = Math.min(200, 510 - c);
            // ------------------- GREEN to YELLOW
        } else if (c >= 510 && c < 765) {
            r = c - 510;
            g = 255;
            b = 0;
            // ------------------- YELLOW to RED
        } else if (c >= 765 && c <= 1020) {
            r = 255;
            g = 1020 - c;
            b = 0;
        } else {
            r = 255;
            g = 255;
            b = 255;
        }
        return Color.argb(255, r, g, b);
    }

    /**
     * Returns the drawable's own bitmap when it already has one. Otherwise it rasterizes the
     * drawable at its intrinsic size, or into a 1x1 bitmap when no size is reported, as with a
     * plain color.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Rasterizes a drawable, vector or not, at its intrinsic pixel size; the wind arrow goes
     * through here so it can be rotated and scaled as a bitmap.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    private String getTimeStringDDHHMM(long millis) {
        long days = 0, hours = 0, minutes = 0, seconds = 0;

        seconds = millis / 1000;
        hours = seconds / 3600;
        days = hours / 24;

        hours = hours - (days * 24);
        // Round to the nearest minute
        minutes = (millis + 29999) / 60 / 1000 - (hours * 60) - (1440 * days);

        // Rounding can reach 60: 3,585,000 ms (59m 45s) gives 60 minutes, which is carried here
        // into 1 hour 0 minutes; the hour carry below handles 23h 59m 45s the same way.
        if (minutes == 60) {
            hours = hours + 1;
            minutes = 0;
        }
        if (hours == 24) {
            days = days + 1;
            hours = 0;
        }

        String remaingingTimeString = "";
        // Each part uses the singular label for 1 and the plural above 1; zero parts are left out,
        // so 0 ms yields an empty string.
        if (days > 0 && days < 2) {
            remaingingTimeString = days + context.getString(R.string.weatherrouting_show_route_day);
        } else if (days > 0 && days > 1) {
            remaingingTimeString = days + context.getString(R.string.weatherrouting_show_route_days);
        }

        if (hours > 0 && hours < 2) {
            remaingingTimeString += hours + context.getString(R.string.weatherrouting_show_route_hour);
        } else if (hours > 0 && hours > 1) {
            remaingingTimeString += hours + context.getString(R.string.weatherrouting_show_route_hours);
        }

        if (minutes > 0 && minutes < 2) {
            remaingingTimeString += minutes + context.getString(R.string.weatherrouting_show_route_minute);
        } else if (minutes > 0 && minutes > 1) {
            remaingingTimeString += minutes + context.getString(R.string.weatherrouting_show_route_minutes);
        }

        return (remaingingTimeString);
    }

    /**
     * Copies the source into a new mutable ARGB bitmap, then sets every pixel whose value is not
     * exactly 0 (fully transparent) to the given color, alpha included. The shape survives, but
     * partly transparent edge pixels become solid.
     */
    public static Bitmap reColorBitmap(Bitmap sourceBitmap, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, p);

        int[] allpixels = new int[resultBitmap.getHeight() * resultBitmap.getWidth()];
        resultBitmap.getPixels(allpixels, 0, resultBitmap.getWidth(), 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());

        for (int i = 0; i < allpixels.length; i++) {
            if (allpixels[i] != Color.TRANSPARENT) {
                allpixels[i] = color;
            }
        }

        resultBitmap.setPixels(allpixels, 0, resultBitmap.getWidth(), 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
        return resultBitmap;

    }

    /**
     * Wraps the point in an OverlayItem whose snippet is markerDescription, which onTap later
     * shows. populate runs after each add so the superclass rereads size and createItem, which
     * means a batch of n adds repopulates n times.
     */
    public void addItem(GeoPoint pt, String title, String markerDescription, Drawable marker, int markerAlign) {
        OverlayItem newItem = new OverlayItem(title, markerDescription, pt);

        if (markerAlign == 0) {
            newItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        } else {
            newItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        }

        newItem.setMarker(marker);

        overlayItems.add(newItem);
        this.populate();
    }


    @Override
    public OverlayItem createItem(int i) {
        // The cast is needed because overlayItems is a raw list; addItem only ever puts
        // OverlayItems into it.
        return (OverlayItem) overlayItems.get(i);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        if (!doDraw) {
            return;
        }
        zoomLevel = this.mapView.getZoomLevel();

        if (zoomLevel < MIN_ZOOM_LEVEL_TO_DISPLAY_METARS) {
            return;
        }

        if (metarObservations == null) {
            return;
        }
        if (metarObservations.size() == 0) {
            return;
        }

        Projection pj = mapView.getProjection();
        // WORKAROUND: getting the matrix from maps draw canvas
        canvas.getMatrix(canvasMatrix);
        canvasMatrix.getValues(matrixValues);

        final float density = context.getResources().getDisplayMetrics().density;
        // The label sits 20 dp below the station point.
        int yOffset = (int) (20 * density);

        for (int i = 0; i < metarObservations.size(); i++) {
            MetarObservation observation = (MetarObservation) (metarObservations.get(i));
            // -9999 marks missing wind; such stations get neither an arrow nor a label.
            if (observation.getWind_speed_kt() == -9999  ||  observation.getWind_dir_degrees() == -9999){
                continue;
            }
            tempGeoPoint.setCoords(observation.getLatitude(), observation.getLongitude());
            pj.toPixels(tempGeoPoint, pixelPoint);

            // Offset the wind direction to match the orientation of the arrow bitmap
            int windDirectionDegrees = observation.getWind_dir_degrees();
            // Shifts the direction by -225 to match the arrow bitmap's own orientation; when that
            // result is positive, dir + 135 is the same angle plus 360. For example, 270 gives 45
            // and then 405, which equals 45, while 90 stays at -135.
            int rotation = windDirectionDegrees - 225;
            if (rotation > 0 ){
                rotation = windDirectionDegrees + 135;
            }

            if (mapView.getZoomLevel() < WIND_ICON_ZOOM_LIMIT) {                                      // draw wind arrow by matrix
                // Rotates about the bitmap center, moves that center to the origin, undoes the
                // canvas scale, then moves to the station pixel, so each arrow stays centered and
                // unscaled at any canvas zoom.
                drawMatrix.setRotate(rotation, iconOffsetX, iconOffsetY);
                drawMatrix.postTranslate(-iconOffsetX, -iconOffsetY);
                drawMatrix.postScale(1f / matrixValues[0], 1f / matrixValues[4]);
                drawMatrix.postTranslate(pixelPoint.x, pixelPoint.y);                               // move to the cross location
                canvas.drawBitmap(observation.getObs_bitmap(), drawMatrix, bitmapPaint);

            } else {
                // Draw the wind arrow with the speed label

                drawMatrix.setRotate(rotation, iconOffsetX, iconOffsetY);
                drawMatrix.postTranslate(-iconOffsetX, -iconOffsetY);
                drawMatrix.postScale(1f / matrixValues[0], 1f / matrixValues[4]);
                drawMatrix.postTranslate(pixelPoint.x, pixelPoint.y);                               // move to the cross location
                // Draw wind bitmap
                canvas.drawBitmap(observation.getObs_bitmap(), drawMatrix, bitmapPaint);
                // The speed is rounded to whole knots before conversion; windSpeedUnitSetting and
                // windSpeedUnitLabel are assigned only in processMetars, so the labels depend on
                // it having run.
                int windSpeed = DisplayMapCenterValues2.ConvertWindSpeedInt(Math.round(observation.getWind_speed_kt()), windSpeedUnitSetting);
                String text = String.format("%3d", windSpeed) + windSpeedUnitLabel;
                pj.toPixels(tempGeoPoint, pixelPoint);

                // populate bubble text path
                float width = textPaint.measureText(text);
                int x = pixelPoint.x;
                int y = pixelPoint.y + yOffset;

                bubblePath.rewind();
                bubblePath.setFillType(Path.FillType.EVEN_ODD);
                // The rectangle runs from 16 px left of the station to just past the end of the
                // text, and from one pixel above the text height to one pixel below the baseline;
                // the corner effect of bubblePaint rounds it.
                bubblePath.moveTo(x - 16, y - textSizePx - 1);
                bubblePath.lineTo(x - 15 + width + 1, y - textSizePx - 1);
                bubblePath.lineTo(x - 15 + width + 1, y - textSizePx + textSizePx + 1);
                bubblePath.lineTo(x - 16, y - textSizePx + textSizePx + 1);
                bubblePath.close();

                // Draw the bubble
                canvas.drawPath(bubblePath, bubblePaint);
                // Text starts 15 px left of the station point with its baseline at y, inside the
                // bubble.
                canvas.drawText(text, x - 15, y, textPaint);
            }


        }
    }

    @Override
    public int size() {
        // The superclass counts tap items, not metarObservations.
        return overlayItems.size();
    }

    public boolean getDoDraw() {
        return doDraw;
    }

    public void setDoDraw(boolean doDraw) {
        this.doDraw = doDraw;
    }

    /**
     * Builds a fresh filtered list. Stations below sea level, above metarAltitudeMax metres, or at
     * least metarAgeMaxMinutes old are dropped; with 60 minutes, an observation 3,600,000 ms old
     * is dropped and one 3,599,999 ms old is kept. Tap items are not rebuilt here; processMetars
     * does that.
     */
    public void setMetarObservations(ArrayList<MetarObservation> metarsIn, int metarAgeMaxMinutes, int metarAltitudeMax) {

        this.metarObservations = new ArrayList<MetarObservation>();
        Log.d(LOG_TAG, "Filtering "+ metarsIn.size() +" metars" );
        // Filter obs. for max altitude and time
        MetarObservation obs = new MetarObservation();
        for (int i = 0; i < metarsIn.size(); i++) {
            obs =  metarsIn.get(i);
            if ( (obs.getElevation_m() < 0.0 || obs.getElevation_m()> metarAltitudeMax  ) ||  new DateTime(DateTimeZone.UTC).getMillis() - obs.getObs_datetimemilli() >= (metarAgeMaxMinutes*1000*60)) {
                continue;
            }
            int c = windColor(obs.getWind_speed_kt());
            // The arrow is recolored once here and stored on the shared observation object, so
            // draw only transforms it; observations with missing wind are recolored too, and draw
            // skips them later.
            obs.setObs_bitmap(reColorBitmap(DIRECTION_WIND_BITMAP,c));
            metarObservations.add(metarsIn.get(i));
        }
        Log.d(LOG_TAG, "Found "+ metarObservations.size() +" metar observations where altitude  < " + metarAltitudeMax +  " and age less than " + metarAgeMaxMinutes );

    }

    @Override
    public boolean onTap(int i) {

        // Uses zoomLevel as last stored by draw or the constructor, not a fresh read from the map.
        if (zoomLevel < MIN_ZOOM_LEVEL_TO_DISPLAY_METARS) {
            return true;
        }

        // Reads the preference directly instead of doDraw, so setDoDraw alone does not stop the
        // bubbles.
        if (!prefs.getBoolean("display_weather_stations", true)) {
            return true;
        }

        // An index past the current list is only logged.
        if (i < overlayItems.size()) {

            OverlayItem item = (OverlayItem) overlayItems.get(i);

            // The marker position gets altitude 0.
            GeoPoint markerGeoPoint = new GeoPoint(item.getPoint().getLatitude(), item.getPoint().getLongitude(), 0.0);
            infoMarker.setPosition(markerGeoPoint);
            // The snippet holds the full multi-line description from processMetars and becomes the
            // info window text.
            infoMarker.setTitle(item.getSnippet());

            infoMarker.showInfoWindow();
        } else {
            Log.d(LOG_TAG, "overlayItemList size issue: Size "+ overlayItems.size() + "Index: " + i);
        }


        // Always true, so every tap on an item is consumed, including the ones ignored above.
        return true;

    }

    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        // False means the map never snaps to these items.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only unit keys trigger a rebuild, because the descriptions embed formatted units; other
        // keys, including display_weather_stations, are ignored here.
        if ((key.equalsIgnoreCase("unit_wind_speed")) || (key.equalsIgnoreCase("unit_wind_direction"))  || (key.equalsIgnoreCase("unit_tmp")) ) {
            processMetars();
        }
    }

    /**
     * Rebuilds all tap items from metarObservations using the current unit preferences; while the
     * list is null it only logs.
     */
    public void processMetars() {
        if (metarObservations == null) {
            Log.d(LOG_TAG, "Processing metars called but metarObservations == null");
        } else {
            Log.d(LOG_TAG, "Processing metar observationss");
            // Clearing the list and populating first empties the superclass's items before the new
            // ones are added.
            this.overlayItems = new ArrayList();
            this.populate();
            // get wind direction and speed units
            windSpeedUnitSetting = Integer.valueOf(prefs.getString("unit_wind_speed", "1"));
            windDirectionUnitSetting = Integer.valueOf(prefs.getString("unit_wind_direction", "1"));
            windSpeedUnitLabel = DisplayMapCenterValues2.ConvertWindSpeedUnitInt(windSpeedUnitSetting);

            temperatureUnitSetting = this.prefs.getString("unit_tmp", context.getString(R.string.display_parameters_default_unit_tmp));
            for (int i = 0; i < metarObservations.size(); i++) {
                MetarObservation obs = (MetarObservation) metarObservations.get(i);
                if (obs.getWind_speed_kt() == -9999  ||  obs.getWind_dir_degrees() == -9999){
                    continue;
                }
                // Coordinates are scaled by 1e6 into integers, e.g. 45.5 becomes 45,500,000, for
                // the integer GeoPoint constructor below.
                int latitude = (int) (obs.getLatitude() * 1e6);
                int longitude = (int) (obs.getLongitude() * 1e6);

                // Age is the current UTC time minus the observation time in milliseconds,
                // formatted as days, hours and minutes and placed into the "$1" slot of the age
                // text.
                String age =  getTimeStringDDHHMM(new DateTime(System.currentTimeMillis()).withZone(DateTimeZone.UTC).getMillis() - obs.getObs_datetimemilli());
                String snippet = context.getString(R.string.map_center_values_airport) + obs.getStation_id() + "\n" + context.getString(R.string.map_center_values_age).replace("$1", age) +  "\n";
                String markerDescription = snippet;

                int windSpeed = DisplayMapCenterValues2.ConvertWindSpeedInt(Math.round(obs.getWind_speed_kt()), windSpeedUnitSetting);
                String windDirString = DisplayMapCenterValues2.ConvertWindDirectionInt(obs.getWind_dir_degrees(), windDirectionUnitSetting);

                // Unit 0 uses the converted direction string and shows 999 (variable) as text;
                // unit 1 prints degrees; any other unit value adds no wind line.
                if (windDirectionUnitSetting == 0){
                    if (obs.getWind_dir_degrees() == 999) {     // Direction variable
                        windDirString = context.getString(R.string.metar_variable);
                    }
                    markerDescription += context.getString(R.string.map_center_values_wind) + String.format("%3d", windSpeed) + windSpeedUnitLabel + " " + windDirString + "\n";

                }else if( windDirectionUnitSetting == 1){
                    if (obs.getWind_dir_degrees() == 999) {     // Direction variable
                        markerDescription += context.getString(R.string.map_center_values_wind) + String.format("%3d", windSpeed) + windSpeedUnitLabel + context.getString(R.string.metar_variable)  + "\n";
                    } else{
                        markerDescription += context.getString(R.string.map_center_values_wind) + String.format("%3d", windSpeed) + windSpeedUnitLabel + String.format("%3d", obs.getWind_dir_degrees()) + "°" +"\n";
                    }
                }


                    // Gust is listed only when positive.
                    if (obs.getWind_gust_kt() > 0) {                                             // wind gust is defined
                        windSpeed = DisplayMapCenterValues2.ConvertWindSpeedInt(Math.round(obs.getWind_gust_kt()), windSpeedUnitSetting);
                        markerDescription += context.getString(R.string.map_center_values_gust) + String.format("%3d", windSpeed) + windSpeedUnitLabel + "\n";
                    }

                    // Pressure
                    String pressureString = "";
                    // Sea-level pressure is preferred; otherwise the altimeter setting is
                    // converted, e.g. 29.92 inHg gives 1013.2 hPa. With neither value positive, no
                    // pressure line appears.
                    if (obs.getSea_level_pressure_mb() > 0) {
                        pressureString = context.getString(R.string.map_center_values_pressure) + String.format("%.1f", obs.getSea_level_pressure_mb()) + " hPa ";
                    } else if (obs.getAltim_in_hg() > 0){
                        double altim_mb =    obs.getAltim_in_hg() * 33.8639;      // 1inHg = 33,8639 mb
                        pressureString = context.getString(R.string.map_center_values_pressure) + String.format("%.1f", altim_mb) + " hPa ";
                    }
                    if (pressureString.length() > 0 ){
                        markerDescription += pressureString + "\n" ;
                    }
                    // Temperature
                    if (obs.getTemp_c() != -999.0){
                        if (temperatureUnitSetting.equals("Fahrenheit")) {
                            markerDescription += context.getString(R.string.map_center_values_air_temperature) + String.format("%.1f", obs.getTemp_c() * 1.80 + 32.00) + " °F\n";
                        } else {
                            markerDescription += context.getString(R.string.map_center_values_air_temperature) + String.format("%.1f", (double) obs.getTemp_c()) + " °C\n";
                        }
                    }

                    // Elevation
                    if (obs.getElevation_m() > 0){

                    markerDescription += context.getString(R.string.map_center_values_altitude) + String.format("%.1f", (double) obs.getElevation_m()) + " m\n";

                    }


                // The source line ends the description without a trailing newline.
                markerDescription += context.getString(R.string.weather_station_source).replace("$1", "METAR");
                GeoPoint location = new GeoPoint(latitude, longitude, 0);

                    // Passes an empty title and the description as the snippet; each call
                    // repopulates the overlay.
                    addItem(location, "", markerDescription, windIcon, 0);
                }
            Log.d(LOG_TAG, "Processed "+ metarObservations.size() +" metar observations" );

            }
        }

}
