/*
 * Base exception for booking failures. It carries a list of integer error codes, an optional
 * user-facing message and an integer context, which ExceptionRenderer reads to pick the text shown
 * to the user. ExceptionBuilder subclasses fill the codes and message fields directly after
 * construction.
 */
package com.valmelia.booking.lib.exception;

import java.util.ArrayList;
import java.util.List;

public class BookingException extends Exception {
    public final static int ERROR_UNKNOWN = -1;
    /**
     * Starts empty for instances made with a plain constructor; ExceptionBuilder.build() replaces
     * the whole list.
     */
    protected List<Integer> codes = new ArrayList<Integer>();
    protected String customErrorMessage;
    protected int context;

    public BookingException() {
    }

    /**
     * This is the only constructor that copies the detail message into customErrorMessage. The
     * other constructors leave it null unless it is set later.
     */
    public BookingException(String detailMessage) {
        super(detailMessage);
        this.customErrorMessage = detailMessage;
    }

    public BookingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BookingException(Throwable throwable) {
        super(throwable);
    }

    public List<Integer> getCodes() {
        return codes;
    }

    public int getCode() {
        // Throws IndexOutOfBoundsException when no code has been added, so call it only on
        // instances that carry at least one code.
        return codes.get(0);
    }

    public void setCustomErrorMessage(String customErrorMessage) {
        this.customErrorMessage = customErrorMessage;
    }

    public String getCustomErrorMessage() {
        return customErrorMessage;
    }

    public int getContext() {
        return context;
    }

    public void setContext(int context) {
        this.context = context;
    }

    public static class Builder extends ExceptionBuilder {
        @Override
        protected BookingException createInstance(Throwable cause) {
            return cause != null ? new BookingException(cause) : new BookingException();
        }
    }
}
