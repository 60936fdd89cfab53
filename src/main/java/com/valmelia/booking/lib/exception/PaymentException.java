/*
 * Payment failure; ExceptionRenderer shows one fixed payment-integration message for it unless a
 * custom message is set.
 */
package com.valmelia.booking.lib.exception;

public class PaymentException extends BookingException {

    public PaymentException(String detailMessage) {
        super(detailMessage);
    }

    public PaymentException() {
    }
}
