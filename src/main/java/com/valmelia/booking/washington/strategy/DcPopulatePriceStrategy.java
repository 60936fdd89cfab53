package com.valmelia.booking.washington.strategy;

import android.app.Activity;

import com.valmelia.booking.lib.activities.BookingDetailsBase;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.view.PairView;

/**
 * Not bound to the price strategy, which the library's GtcPopulatePriceStrategy serves; its
 * methods end by throwing.
 */
@Deprecated
public class DcPopulatePriceStrategy extends BookingDetailsBase.GtcPopulatePriceStrategy {

    @Override
    public void populatePrice(Booking booking, boolean newBooking, Activity activity) {

        // The base implementation runs fully before the exception, so its effects on the activity
        // remain.
        super.populatePrice(booking, newBooking, activity);

        throw new RuntimeException("don't use this");
    }


    /**
     * Not called within this class; it always throws.
     */
    private void fillGratuities(Booking booking, PairView gratuitiesView, int gratuitiesPercentage) {
        throw new RuntimeException("don't use this");
    }
}
