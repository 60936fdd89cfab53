/*
 * Marks an authentication failure as a kind of CommunicationException, so handlers for that type
 * also catch it. ExceptionRenderer tests for it before looking at any code.
 */
package com.valmelia.booking.lib.exception;

public class AuthenticationException extends CommunicationException {

    public AuthenticationException(Throwable throwable) {
        super(throwable);
    }

    public AuthenticationException(String detailMessage) {
        super(detailMessage);
    }

    public AuthenticationException() {
    }
}
