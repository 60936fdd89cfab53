/*
 * Exposes one process-wide location helper that passes start, stop and location queries to a
 * helper built on Google Play services, and logs a warning when no current location is available.
 */
package com.valmelia.booking.lib.services.location;

import android.content.Context;
import android.location.Location;

import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.utils.StringUtilities;

public class BLocationServiceWrapper implements ILocationHelper
{
    /**
     * Volatile so that the double-checked lock in getInstance sees a fully built instance from
     * other threads.
     */
    private static volatile ILocationHelper ourInstance = null;

    public static ILocationHelper getInstance(Context context)
    {
        if (ourInstance == null)
        {
            synchronized (BLocationServiceWrapper.class)
            {
                if (ourInstance == null)
                {
                    // The application context is kept instead of whatever context the first caller
                    // passed, because the singleton lives for the whole process.
                    ourInstance = new BLocationServiceWrapper(context.getApplicationContext());
                }
            }
        }
        return ourInstance;
    }

    private BLocationServiceWrapper(Context context)
    {
        locationHelper = new GooglePlayServicesBasedLocationHelper(context);
    }

    private ILocationHelper locationHelper;

    @Override
    public void start()
    {
        locationHelper.start();
    }

    @Override
    public void stop()
    {
        locationHelper.stop();
    }

    @Override
    public Location getCurrentLocation() throws LocationException
    {
        // A null result is logged as a warning and still returned; a LocationException from the
        // delegate is not caught here.
        Location location = locationHelper.getCurrentLocation();
        if (location == null)
        {
            ApplicationLog.w(StringUtilities.tag(getClass()), "Navigation service cannot obtain actual location");
        }
        return location;
    }
}
