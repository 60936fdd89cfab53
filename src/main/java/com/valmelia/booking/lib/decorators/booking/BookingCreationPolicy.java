/*
 * Contract for one check run before a booking is created; BookingCreator runs every bound check,
 * sorted by getOrder.
 */
package com.valmelia.booking.lib.decorators.booking;

import com.valmelia.booking.lib.exception.BookingException;

import java.util.Comparator;

public interface BookingCreationPolicy {
    Comparator<BookingCreationPolicy> COMPARATOR = new Comparator<BookingCreationPolicy>() {
        @Override
        public int compare(BookingCreationPolicy lhs, BookingCreationPolicy rhs) {
            // Sorts ascending by getOrder, so smaller values are checked earlier.
            return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
        }
    };

    void check() throws BookingException;

    int getOrder();
}
