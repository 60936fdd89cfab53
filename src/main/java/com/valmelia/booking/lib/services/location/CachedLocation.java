/*
 * Pairs a location with the wall-clock time in milliseconds at which it was recorded, so that
 * readers can reject it once it is older than a given age.
 */
package com.valmelia.booking.lib.services.location;

import android.location.Location;

class CachedLocation
{
    private final Location location;

    private final long timestamp;

    public CachedLocation(Location location)
    {
        this(location, System.currentTimeMillis());
    }

    public CachedLocation(Location location, long timestamp)
    {
        this.location = location;
        this.timestamp = timestamp;
    }

    public Location getLocation()
    {
        return location;
    }

    public Location getLocation(long maxAge)
    {
        return isStale(maxAge) ? null : location;
    }

    public boolean isStale(long maxAge)
    {
        // A null location is always stale. Example: a timestamp of 1000 with maxAge 120000 stays
        // fresh until the clock passes 121000.
        return (location == null) || (timestamp + maxAge < System.currentTimeMillis());
    }
}
