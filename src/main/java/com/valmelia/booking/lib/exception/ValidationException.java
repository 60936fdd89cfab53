/*
 * Input validation failures identified by integer codes in the 1001–1035 range, each mapped by
 * ExceptionRenderer to its own string resource. The renderer has no type-specific branch for this
 * class, so its message comes from its custom message or, when that is empty, from its first code.
 * Codes are attached through the nested Builder.
 */
package com.valmelia.booking.lib.exception;

public class ValidationException extends BookingException {
    // booking validation
    public static final int ERROR_B_PICKUP = 1001;
    public static final int ERROR_B_DROP = 1002;
    public static final int ERROR_B_DUPLICATIONS = 1003;
    public static final int ERROR_B_PICKUP_TIME = 1004;
    // passenger validation
    public static final int ERROR_PASSENGER_EMAIL = 1005;
    public static final int ERROR_PASSENGER_PHONE = 1006;
    public static final int ERROR_PASSENGER_NAME = 1007;

    /**
     * Every constant here is a case label in ExceptionRenderer's switch, so a new code also needs
     * a case there or it renders as the unknown error.
     */
    public static final int ERROR_CC_NUMBER = 1008;
    public static final int ERROR_CC_HOLDER = 1009;
    public static final int ERROR_CC_EXP_DATE = 1010;
    public static final int ERROR_CC_CVV = 1011;
    // profile validation
    public static final int ERROR_P_AC_NUMBER = 1012;
    public static final int ERROR_P_EMAIL = 1013;
    public static final int ERROR_P_PHONE = 1014;
    public static final int ERROR_P_NAME = 1015;
    public static final int ERROR_P_EMPTY_PASSWORD = 1016;
    // remind password validation
    public static final int ERROR_REMIND_PHONE = 1017;
    public static final int ERROR_REMIND_CODE = 1018;
    // reference validation
    public static final int ERROR_B_REFERENCE = 1019;
    // Favourite validation
    public static final int ERROR_FAV_INC_ALIAS = 1020;
    public static final int ERROR_FAV_DUP_ALIAS = 1021;
    // directed bookings
    public static final int ERROR_B_DIRECTED_BOOKING = 1024;
    //empty services
    public static final int ERROR_B_EMPTY_SERVICE = 1025;
    //change password
    public static final int ERROR_CHANGE_PASS_EMPTY_PASSWORD = 1026;
    public static final int ERROR_CHANGE_PASS_LONG_PASSWORD = 1027;
    public static final int ERROR_CHANGE_PASS_DIFFERENT_PASSWORD = 1028;
    //particular error for unknown address
    public static final int ERROR_B_UNKNOWN_DESTINATION_BOOKING = 1029;
    //register validation
    public static final int ERROR_P_EMPTY_PHONE = 1030;
    //check for connection
    public static final int ERROR_B_NO_INTERNET_CONNECTION = 1031;
    //credit card validation
    public static final int ERROR_B_CREDIT_CARD_REQUIRED = 1032;
    //airport validation
    public static final int ERROR_B_AIRPORT_MEETING_TYPE_IS_EMPTY = 1033;
    //pickup time selection
    public static final int ERROR_B_NEED_PICKUP_SELECT_TIME = 1034;
    //Payment type validation
    public static final int ERROR_UNSUPPORTED_PAYMENT_TYPE = 1035;

    /**
     * Sets both the Throwable message and customErrorMessage. An exception built this way with
     * non-empty text renders that text, not a message chosen by code.
     */
    public ValidationException(String detailMessage) {
        super(detailMessage);
    }

    public ValidationException() {
    }

    public ValidationException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Usage: new ValidationException.Builder().addCode(ERROR_P_EMAIL).build() yields an exception
     * whose first code is 1013 and whose custom message is null, so it renders the profile email
     * string.
     */
    public static class Builder extends ExceptionBuilder<ValidationException> {
        @Override
        protected ValidationException createInstance(Throwable cause) {
            return cause != null ? new ValidationException(cause) : new ValidationException();
        }
    }
}
