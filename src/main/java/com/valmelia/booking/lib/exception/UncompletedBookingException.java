/*
 * Marker subclass with no added state, built only through its implicit no-argument constructor.
 */
package com.valmelia.booking.lib.exception;

public class UncompletedBookingException extends BookingException {
}
