/*
 * Stand-in for Google Play services location: a client that hands on to the device's
 * LocationManager. connect() reports the connection at once (it cannot fail), getLastLocation()
 * gives the newest last known fix of the enabled providers, and requested updates come from the
 * LocationManager on the main looper until they are removed, the client disconnects or the
 * request expires.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final Map<LocationListener, android.location.LocationListener> forwarders =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connected;

    /**
     * The connectionFailedListener argument is ignored in this stub, unlike Google Play services,
     * which reports a failed connection to it.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * onConnected runs before connect() returns in this stub, unlike Google Play services, where
     * connect() returns at once and the connection is made in the background.
     */
    public void connect() {
        connected = true;
        connectionCallbacks.onConnected(null);
    }

    public void disconnect() {
        for (android.location.LocationListener forwarder : forwarders.values()) {
            locationManager.removeUpdates(forwarder);
        }
        forwarders.clear();
        connected = false;
    }

    /**
     * This works here even while not connected, unlike Google Play services, which throws
     * IllegalStateException until onConnected has been called.
     */
    public Location getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (SystemClock.elapsedRealtime() >= request.expirationTime) {
                    removeLocationUpdates(listener);
                } else {
                    listener.onLocationChanged(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        forwarders.put(listener, forwarder);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        locationManager.requestLocationUpdates(provider, Math.max(request.interval, request.fastestInterval), 0, forwarder,
                Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager.removeUpdates(forwarder);
        }
    }
}
