/*
 * Stand-in for Google Play services location: what a LocationClient is asked for. High accuracy
 * is served by the GPS provider, anything else by the network provider; fixes come every interval
 * (one hour unless set, as in Google Play services), never faster than the fastest interval; the
 * expiration time is on the SystemClock.elapsedRealtime() clock.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long interval = 60 * 60 * 1000;
    long fastestInterval;
    long expirationTime = Long.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setExpirationTime(long millis) {
        this.expirationTime = millis;
        return this;
    }
}
