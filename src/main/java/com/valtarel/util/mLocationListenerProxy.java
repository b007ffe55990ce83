/*
 * Forwards every LocationListener callback to a replaceable delegate while registering itself with
 * the LocationManager. startListening stores the delegate and then requests updates on each
 * enabled GPS, network or "NmeaWifi" provider. stopListening clears the delegate and then removes
 * the registration, and callbacks that arrive with no delegate are dropped.
 */
package com.valtarel.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/*
 * Proxy location listener that forwards all methods to an
 * actual listener once it's available.
 */
public class mLocationListenerProxy implements LocationListener {
    public final LocationManager locationManager;
    /**
     * Null until startListening runs and again after stopListening; each callback reads it once
     * into a local so a concurrent clear cannot cause a null call.
     */
    public LocationListener listener = null;

    public mLocationListenerProxy(LocationManager locationManager) {
        this.locationManager = locationManager;
    }
    @Override
    public void onLocationChanged(final Location location) {
        LocationListener listener;
        if ((listener = this.listener) != null) {
        	
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(final String provider) {
        LocationListener listener;
        if ((listener = this.listener) != null) {
            listener.onProviderDisabled(provider);
        }
    }

    @Override
    public void onProviderEnabled(final String provider) {
        LocationListener listener;
        if ((listener = this.listener) != null) {
            listener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        LocationListener listener;
        if ((listener = this.listener) != null) {
            listener.onStatusChanged(provider, status, extras);
        }
    }

    /**
     * Returns true only if at least one enabled provider matched and was registered; with none,
     * the delegate is stored but nothing is requested.
     */
    public boolean startListening(final LocationListener listener, final long minTime,
            final float minDistance) {
        this.listener = listener;
        boolean started = false;

        for (final String provider : locationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider)
                || LocationManager.NETWORK_PROVIDER.equals(provider)
                    || provider.equals("NmeaWifi")) {
                locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
                started = true;
            }
        }

        return started;
    }

    public void stopListening() {
        listener = null;
        locationManager.removeUpdates(this);
    }
}
