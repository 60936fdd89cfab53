/*
 * Reports which parts of a booking are absent by recording a bit flag for each one and turning the
 * set flags into a readable message. noServices, noPayments and noReferences each OR their bit
 * into mask. getCustomErrorMessage builds its text from the mask and falls back to the inherited
 * message when no bit is set.
 */
package com.valmelia.booking.lib.exception;

public class DataNotConsistenceForBookingCreationException extends BookingException {

    public static final int SERVICES = 1 << 0;
    public static final int PAYMENT = 1 << 1;
    public static final int REFERENCES = 1 << 2;

    public static final String MASK_KEY = "mask_key";

    private int mask;

    @Override
    public String getCustomErrorMessage() {
        // Example: noServices() then noReferences() gives mask 1 | 4 = 5, which produces "There
        // are no services references for booking". Repeating a call leaves the mask unchanged.
        if (mask != 0) {
            StringBuilder result = new StringBuilder();
            result.append("There are no ");
            if ((mask & SERVICES) != 0) {
                result.append("services ");
            }
            if ((mask & PAYMENT) != 0) {
                result.append("payments ");
            }
            if ((mask & REFERENCES) != 0) {
                result.append("references ");
            }
            result.append("for booking");
            return result.toString();
        } else {
            return super.getCustomErrorMessage();
        }
    }

    public enum Type {
        SERVICES, PAYMENT, REFERENCES
    }

    public void noServices() {
        this.mask |= SERVICES;
    }

    public void noPayments() {
        this.mask |= PAYMENT;
    }

    public void noReferences() {
        this.mask |= REFERENCES;
    }

    public int getMask() {
        return mask;
    }
}
