/*
 * A bookings list with a different group adapter. Bookings flagged as needing confirmation open
 * the gratuities screen, and all other bookings open the usual details screen.
 */
package com.valmelia.booking.lib.fragments;

import android.content.Context;

import com.valmelia.booking.lib.activities.GratuitiesActivity;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.adapters.BookingGroupAdapter;
import com.valmelia.booking.lib.view.adapters.DcBookingGroupAdapter;

import java.util.List;

public class DcBookingsFragment extends BookingsFragment {

    @Override
    protected void clickOnBooking(Booking booking) {
        Boolean needConfirnmation = booking.getNeedConfirmation();
        // A null or FALSE flag falls through to the default details screen.
        if (needConfirnmation == Boolean.TRUE) {
            NavigationToken token = new NavigationToken(GratuitiesActivity.class)
                    .putParam("_id", booking.getLocalId());
            getNavigationManager().open(token);
        } else {
            super.clickOnBooking(booking);
        }
    }

    @Override
    protected BookingGroupAdapter createBookingAdapter(Context context, List<Booking> current, List<Booking> recent) {
        // Only the adapter type changes; the current and recent lists are passed on unchanged.
        return new DcBookingGroupAdapter(context, current, recent);
    }
}
