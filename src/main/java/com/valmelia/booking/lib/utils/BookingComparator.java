/*
 * Orders bookings by booking date and splits them into two groups. sortAndGroupBookings puts
 * bookings that are neither active nor awaiting confirmation into the second list and all others
 * into the first, then sorts each list with this comparator. sortBookings joins the first list
 * ahead of the second.
 */
package com.valmelia.booking.lib.utils;

import android.util.Pair;

import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.services.BookingBusinessLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BookingComparator implements Comparator<Booking> {

    public static final int DIRECT_ORDER = 1;
    public static final int REVERSE_ORDER = -1;

    /**
     * Multiplier applied to every comparison result. DIRECT_ORDER keeps the sign and REVERSE_ORDER
     * flips it.
     */
    private int order;

    public BookingComparator() {
        this(DIRECT_ORDER);
    }

    public BookingComparator(int order) {
        this.order = order;
    }

    @Override
    public int compare(Booking lhs, Booking rhs) {
        return order * innerCompare(lhs, rhs);
    }

    /**
     * A booking whose date is null compares as less, so it is placed before dated bookings; two
     * bookings without a date are equal. When both dates are present, the result is the negation
     * of Utilities.compare on their millisecond values, which inverts that method's order.
     */
    private int innerCompare(Booking lhs, Booking rhs) {
        int res = 0;
        final Date fromDate = lhs.getBookingDate().getDate();

        if (fromDate == null) {
            res = rhs.getBookingDate().getDate() == null ? 0 : -1;
        } else {
            final Date nextFromDate = rhs.getBookingDate().getDate();

            if (nextFromDate == null) {
                res = 1;
            } else {
                res = -Utilities.compare(fromDate.getTime(), nextFromDate.getTime());
            }
        }

        return res;
    }

    public static Pair<List<Booking>, List<Booking>> sortAndGroupBookings(List<Booking> bookings) {
        List<Booking> actualResult = new ArrayList<Booking>();
        List<Booking> recentResult = new ArrayList<Booking>();

        for (Booking booking : bookings) {
            // A booking that needs confirmation stays in the first list even when its status is
            // not active.
            if (!BookingBusinessLogic.isActive(booking.getStatus()) && !Boolean.TRUE.equals(booking.getNeedConfirmation())) {
                recentResult.add(booking);
            } else {
                actualResult.add(booking);
            }
        }
        Collections.sort(actualResult, new BookingComparator(BookingComparator.DIRECT_ORDER));
        Collections.sort(recentResult, new BookingComparator(BookingComparator.DIRECT_ORDER));

        return new Pair<List<Booking>, List<Booking>>(actualResult, recentResult);
    }

    public static List<Booking> sortBookings(List<Booking> bookings) {
        Pair<List<Booking>, List<Booking>> result = sortAndGroupBookings(bookings);

        List<Booking> resultList = new ArrayList<Booking>();

        resultList.addAll(result.first);
        resultList.addAll(result.second);

        return resultList;
    }

}
