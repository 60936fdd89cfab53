/*
 * Finishes payment at once for methods with no extra step: it logs the booking's method of payment
 * and reports the booking as paid to the hosting screen.
 */
package com.valmelia.booking.lib.decorators.payment;

import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.utils.StringUtilities;

public class EmptyPaymentProcessor extends AbstractPaymentProcessor {
    @Override
    public void pay(Booking booking) {
        ApplicationLog.d(StringUtilities.tag(getClass()), "Payment type " + booking.getMethodOfPayment() + " was proceed");
        onPaid(booking);
    }
}
