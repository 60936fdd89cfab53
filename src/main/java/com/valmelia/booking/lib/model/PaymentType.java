/*
 * Lists the payment methods, each with a fixed integer code from 0 to 3 that code() returns.
 */
package com.valmelia.booking.lib.model;

public enum PaymentType {
    ACCOUNT_TYPE(0), CREDIT(1), CASH(2), PAYPAL(3);

    private PaymentType(int code) {
        this.code = code;
    }

    public final int code;

    public int code() {
        return code;
    }
}
