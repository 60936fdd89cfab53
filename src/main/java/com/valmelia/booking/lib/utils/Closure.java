/*
 * Callback with a single method taking any number of untyped arguments.
 */
package com.valmelia.booking.lib.utils;

public interface Closure {

    void call(Object... args);

}
