/*
 * Callbacks an activity hosting a payment processor must offer: the booking in progress, plus
 * success and failure reports.
 */
package com.valmelia.booking.lib.decorators.payment;

import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.model.Booking;

public interface PaymentScreen {
    Booking getCurrentBooking();
    void onPaid(Booking booking);
    void onFail(BookingException ex);
}
