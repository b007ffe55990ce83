// Stand-in for the Brinotor chart SDK's coordinate (com.brinotor.android.nms.model), which no
// registry serves.
package com.brinotor.android.nms.model;

public class NMSLocationCoordinate2D {
    public final double latitude;
    public final double longitude;

    public NMSLocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
