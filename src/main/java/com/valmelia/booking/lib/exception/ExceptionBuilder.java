/*
 * Collects an optional cause, error codes in insertion order and a message. It then produces a
 * BookingException subtype whose concrete class is chosen by the subclass's createInstance.
 */
package com.valmelia.booking.lib.exception;

import java.util.ArrayList;
import java.util.List;

public abstract class ExceptionBuilder<T extends BookingException> {
    private Throwable ex;
    private List<Integer> codes;
    private String msg;

    protected ExceptionBuilder() {
        // 6 is only the initial capacity; any number of codes can be added.
        codes = new ArrayList<>(6);
    }

    public ExceptionBuilder<T> exception(Throwable ex) {
        this.ex = ex;
        return this;
    }

    public ExceptionBuilder<T> addCode(int code) {
        codes.add(code);
        return this;
    }

    public ExceptionBuilder<T> msg(String msg) {
        this.msg = msg;
        return this;
    }

    public T build() {
        T exception = createInstance(ex);
        // The list is handed over, not copied, so codes added to this builder after build() also
        // appear in the exception already built. msg replaces customErrorMessage and is null when
        // msg() was never called.
        exception.codes = codes;
        exception.customErrorMessage = msg;

        return exception;
    }

    abstract protected T createInstance(Throwable cause);
}
