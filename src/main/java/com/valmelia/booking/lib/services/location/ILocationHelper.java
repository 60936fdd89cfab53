/*
 * Contract for starting, stopping and querying a source of the device's current location.
 */
package com.valmelia.booking.lib.services.location;

import android.location.Location;

public interface ILocationHelper
{
    void start();

    void stop();

    Location getCurrentLocation() throws LocationException;
}
