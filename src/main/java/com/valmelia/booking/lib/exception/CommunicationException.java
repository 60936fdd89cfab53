/*
 * Communication failures, with code constants that ExceptionRenderer compares against an
 * exception's first code. Codes 500 and 503 both render as the internal server message with a
 * phone number; 4 renders as the unknown-error message.
 */
package com.valmelia.booking.lib.exception;

public class CommunicationException extends BookingException {

    public final static int INTERNAL_SERVER_ERROR = 500;
    public final static int CONNECTION_ERROR = 503;
    public static final int RESPONSE_PARSING_ERROR = 4;

    public CommunicationException(Throwable throwable) {
        super(throwable);
    }

    public CommunicationException(String detailMessage) {
        super(detailMessage);
    }

    public CommunicationException() {
    }

    /**
     * build() on this builder yields a CommunicationException that holds the cause, if one was
     * given.
     */
    public static class Builder extends ExceptionBuilder<CommunicationException> {
        @Override
        protected CommunicationException createInstance(Throwable cause) {
            return cause != null ? new CommunicationException(cause) : new CommunicationException();
        }
    }
}
