/*
 * Keeps the latest device location from the Google Play services location client and serves it
 * only while it is at most two minutes old. start connects the client when GPS is enabled.
 * onConnected seeds the cache with the last known fix and requests high-accuracy updates, and each
 * update replaces the cache. The connection callbacks and the request logic share the state field:
 * RUNNING marks an active update request, CONNECTION_FAILED makes getCurrentLocation throw, and
 * disconnecting or stopping returns it to READY. Connecting is asynchronous, so a location only
 * appears after onConnected fires and a fix is delivered.
 */
package com.valmelia.booking.lib.services.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.utils.StringUtilities;

public class GooglePlayServicesBasedLocationHelper implements ILocationHelper,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener
{
    private static final String TAG = StringUtilities.tag(GooglePlayServicesBasedLocationHelper.class);

    /**
     * A fix older than two minutes (120000 ms) is reported as no location.
     */
    private static final long MAX_LOCATION_AGE = 2 * DateUtils.MINUTE_IN_MILLIS;

    private State state = State.READY;

    /**
     * When the running update request expires, on the SystemClock.elapsedRealtime() clock.
     */
    private long expirationTime;

    private LocationClient mLocationClient;
    private LocationManager locationManager;

    /**
     * A null location with timestamp 0 is always stale, so getCurrentLocation returns null until a
     * fix arrives.
     */
    private CachedLocation cachedLocation = new CachedLocation(null, 0);

    public GooglePlayServicesBasedLocationHelper(Context context)
    {
        mLocationClient = new LocationClient(context, this, this);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void refreshLocation()
    {
        if (mLocationClient.isConnected())
        {
            // Updates are requested once per connection and again once the request has expired;
            // RUNNING is cleared by disconnect or release.
            if (state != State.RUNNING || SystemClock.elapsedRealtime() >= expirationTime)
            {
                state = State.RUNNING;
                // The expiry is five minutes ahead on the elapsed-realtime clock, so 1000000
                // becomes 1300000. Once it has passed, the next start or onConnected issues the
                // request again.
                expirationTime = SystemClock.elapsedRealtime() + DateUtils.MINUTE_IN_MILLIS * 5;
                // High accuracy with an update every 30 seconds, and the request expires five
                // minutes after it was made.
                LocationRequest locationRequest = LocationRequest.create().setInterval(DateUtils.SECOND_IN_MILLIS * 30).setFastestInterval(DateUtils.SECOND_IN_MILLIS * 30).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setExpirationTime(expirationTime);
                mLocationClient.requestLocationUpdates(locationRequest, this);
            }
        } else
        {
            // While the client is not connected this only starts the connection; the update
            // request is made later from onConnected, which calls back into this method.
            obtainGpsConnection();
        }
    }

    private void obtainGpsConnection()
    {
        // With GPS off the client is not connected at all. getCurrentLocation throws until a later
        // start finds GPS enabled and the connection completes.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            state = State.CONNECTION_FAILED;
            ApplicationLog.d(TAG, "gps disabled, cannot obtain location");
        } else
        {
            if (!mLocationClient.isConnected())
            {
                mLocationClient.connect();
                ApplicationLog.d(TAG, "connect to location service");
            }
        }
    }

    private void releaseGpsConnection()
    {
        ApplicationLog.d(TAG, "release location service");
        if (mLocationClient != null)
        {
            if (mLocationClient.isConnected())
            {
                // Updates can only be removed on a connected client. disconnect runs either way,
                // and the state returns to READY so the next start requests updates afresh.
                mLocationClient.removeLocationUpdates(this);
            }
            mLocationClient.disconnect();
            state = State.READY;
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // The fix is stamped with the current wall-clock time, not with its own fix time.
        cachedLocation = new CachedLocation(location);
        ApplicationLog.d(TAG, String.format("cachedLocation was refreshed by %s", location));
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        ApplicationLog.d(TAG, "connected to location service");
        Location location = mLocationClient.getLastLocation();
        // The last known fix keeps its own fix time, so an old fix is already stale and is not
        // served as current.
        if (location != null) cachedLocation = new CachedLocation(location, location.getTime());
        // The client is now connected, so this call issues the update request.
        refreshLocation();
    }

    @Override
    public void onDisconnected()
    {
        // Clearing RUNNING makes the next connected refresh request updates again.
        state = State.READY;
        ApplicationLog.d(TAG, "disconnected from location service");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        state = State.CONNECTION_FAILED;
        ApplicationLog.d(TAG, "connection to location service failed");
    }

    @Override
    public void start()
    {
        refreshLocation();
    }

    @Override
    public void stop()
    {
        releaseGpsConnection();
    }

    @Override
    public Location getCurrentLocation() throws LocationException
    {
        // A failure takes precedence over any cached fix, which is withheld while the state is
        // CONNECTION_FAILED.
        if (state == State.CONNECTION_FAILED) throw new LocationException();
        return cachedLocation.getLocation(MAX_LOCATION_AGE);
    }

    enum State
    {
        READY,
        RUNNING,
        CONNECTION_FAILED
    }
}
