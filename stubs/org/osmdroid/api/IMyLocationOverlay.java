// Stand-in for osmdroid's org.osmdroid.api.IMyLocationOverlay, which osmdroid 5.6.5 no longer has.
package org.osmdroid.api;

import android.location.Location;

/** An overlay that shows the device's own position and, optionally, a compass. */
public interface IMyLocationOverlay {
    boolean enableCompass();

    void disableCompass();

    boolean isCompassEnabled();

    boolean enableMyLocation();

    void disableMyLocation();

    boolean isMyLocationEnabled();

    boolean runOnFirstFix(Runnable runnable);

    Location getLastFix();

    float getOrientation();
}
