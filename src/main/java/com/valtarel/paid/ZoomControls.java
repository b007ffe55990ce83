/*
 * Binds the activity's zoom-in and zoom-out image buttons to an osmdroid map: a tap steps the zoom
 * by one level, a long press jumps to a fixed level, and other methods hide, show or tint both
 * buttons together. The constructor stores the activity, map and app context in static fields,
 * which every listener and method reads later, so creating another ZoomControls replaces them for
 * all instances. Both buttons must already be in the activity's layout when the constructor runs,
 * because it looks them up there to attach listeners.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import org.osmdroid.views.MapView;

public class ZoomControls {

    public static MapView mapView;
    public static Activity activity;
    public static Context context;
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;

    public ZoomControls(Activity registeredActivity, MapView map) {
        activity = registeredActivity;
        mapView = map;
        context = SailGribApp.getAppContext();

        // Initialize preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferencesEditor = preferences.edit();

        initZoomInButton();
        initZoomOutButton();
    }

    public static MapView getMapView() {
        return mapView;
    }

    /**
     * Uses GONE rather than INVISIBLE, so the buttons also give up their layout space;
     * enableZoomcontrols undoes this. The one local variable first holds the zoom-in button and is
     * then reused for the zoom-out button.
     */
    public void disableZoomcontrols() {
        ImageButton buttonZoomOut = activity.findViewById(R.id.imageButtonZoomIn);
        buttonZoomOut.setVisibility(View.GONE);
        buttonZoomOut = activity.findViewById(R.id.imageButtonZoomOut);
        buttonZoomOut.setVisibility(View.GONE);
    }

    public void enableZoomcontrols() {
        ImageButton buttonZoomOut = activity.findViewById(R.id.imageButtonZoomIn);
        buttonZoomOut.setVisibility(View.VISIBLE);
        buttonZoomOut = activity.findViewById(R.id.imageButtonZoomOut);
        buttonZoomOut.setVisibility(View.VISIBLE);
    }

    /**
     * SRC_IN keeps the icon's alpha shape and replaces its colour, so only the glyph turns white;
     * blackZoomcontrols applies the same filter in black.
     */
    public void whiteZoomcontrols() {
        ImageButton buttonZoomOut = activity.findViewById(R.id.imageButtonZoomIn);
        buttonZoomOut.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
        buttonZoomOut = activity.findViewById(R.id.imageButtonZoomOut);
        buttonZoomOut.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
    }

    public void blackZoomcontrols() {
        ImageButton buttonZoomOut = activity.findViewById(R.id.imageButtonZoomIn);
        buttonZoomOut.setColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_IN);
        buttonZoomOut = activity.findViewById(R.id.imageButtonZoomOut);
        buttonZoomOut.setColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_IN);
    }

    public void initZoomInButton() {
        View.OnClickListener ZoomIn = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads the map through the static getter on each tap, so a click acts on
                // whichever map the latest constructor stored.
                getMapView().getController().zoomIn();

            }
        };

        ImageButton buttonZoomIn = activity.findViewById(R.id.imageButtonZoomIn);
        buttonZoomIn.setOnClickListener(ZoomIn);

        buttonZoomIn.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                // Jumps only if the map is shallower than level 14: level 10 goes to 14, while
                // level 16 is left as is. Returning true consumes the long press, so the click
                // listener does not also zoom.
                if (getMapView().getZoomLevel() < 14)
                    getMapView().getController().setZoom(14);

                return true;
            }
        });
    }

    public void initZoomOutButton() {
        View.OnClickListener ZoomOut = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getMapView().getController().zoomOut();

            }
        };

        ImageButton buttonZoomOut = activity.findViewById(R.id.imageButtonZoomOut);
        buttonZoomOut.setOnClickListener(ZoomOut);

        buttonZoomOut.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                // Mirrors the zoom-in long press: level 9 drops to 6, while level 4 is left as is.
                if (getMapView().getZoomLevel() > 6)
                    getMapView().getController().setZoom(6);
                return true;
            }
        });
    }
}
