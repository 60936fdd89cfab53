/*
 * Keeps one Booking for an activity across recreation: onCreate restores it from the saved state,
 * onSaveInstanceState writes it back, and getCurrentBooking falls back to the launching intent and
 * caches what it finds.
 */
package com.valmelia.booking.lib.decorators;

import android.app.Activity;
import android.os.Bundle;

import com.valmelia.booking.lib.model.Booking;

/**
 * this class is abstraction of holding current booking object mechanism<br>
 * when no current booking is held, getCurrentBooking() takes it from the activity intent
 */
public class BookingHolder {
    private static final String CURRENT_BOOKING = "currentBooking";
    private Activity activity;
    private Booking currentBooking;

    /**
     * The activity must be set here before getCurrentBooking is called, since the intent fallback
     * reads from it.
     */
    public static BookingHolder createInstance(Activity activity) {
        BookingHolder bh = new BookingHolder();
        bh.activity = activity;

        return bh;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentBooking = savedInstanceState.getParcelable(CURRENT_BOOKING);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Goes through the getter so that a booking which so far exists only in the intent extra
        // is saved too; with no booking, nothing is written.
        Booking currentBooking = getCurrentBooking();
        if (currentBooking != null) {
            outState.putParcelable(CURRENT_BOOKING, currentBooking);
        }
    }

    public Booking getCurrentBooking() {
        if (currentBooking == null) {
            currentBooking = activity.getIntent().getParcelableExtra("com.dalmerio.booking.android.extra.booking");
        }
        return currentBooking;
    }
}
