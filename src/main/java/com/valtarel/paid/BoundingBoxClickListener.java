/*
 * Zooms the map view to a rectangle given by its top-left and bottom-right corners, then removes
 * the GRIB action fragment through CloseClickListener.
 */
package com.valtarel.paid;

import android.view.View;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

/**
 * Zooms the map to the box of the loaded GRIB, then closes the action menu.
 */
public class BoundingBoxClickListener implements View.OnClickListener {
    private final GribActionFragment fragment;
    private final double topLeftLat, topLeftLon, bottomRightLat, bottomRightLon;

    public BoundingBoxClickListener(GribActionFragment fragment, double topLeftLat, double topLeftLon, double bottomRightLat, double bottomRightLon) {
        this.fragment = fragment;
        this.topLeftLat = topLeftLat;
        this.topLeftLon = topLeftLon;
        this.bottomRightLat = bottomRightLat;
        this.bottomRightLon = bottomRightLon;
    }

    @Override
    public void onClick(View v) {
        MapView mapView = (MapView) fragment.getActivity().findViewById(R.id.googlemapview);
        // BoundingBox takes north, east, south, west, so the corners are reordered: topLeftLat is
        // north, bottomRightLon east, bottomRightLat south and topLeftLon west; false zooms
        // without animation.
        mapView.zoomToBoundingBox(new BoundingBox(topLeftLat, bottomRightLon, bottomRightLat, topLeftLon), false);
        CloseClickListener.close(fragment);
    }
}
