// Stand-in for the Brinotor chart SDK's map view (com.brinotor.android.nms), which no registry
// serves. It draws nothing; it keeps the place and zoom it is moved to.
package com.brinotor.android.nms;

import com.brinotor.android.nms.model.NMSLocationCoordinate2D;

public class NMSMapView {
    private NMSLocationCoordinate2D location;
    private int zoomLevel;

    public void moveToLocation(NMSLocationCoordinate2D location, int zoomLevel, boolean animated) {
        this.location = location;
        this.zoomLevel = zoomLevel;
    }

    public NMSLocationCoordinate2D getLocation() {
        return location;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }
}
