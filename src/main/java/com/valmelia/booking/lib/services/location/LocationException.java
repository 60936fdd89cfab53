/*
 * Thrown by location helpers when the location service is unavailable; it adds nothing to
 * BookingException.
 */
package com.valmelia.booking.lib.services.location;

import com.valmelia.booking.lib.exception.BookingException;

public class LocationException extends BookingException
{
}
