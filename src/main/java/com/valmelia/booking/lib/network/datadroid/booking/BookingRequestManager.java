/*
 * Keeps one process-wide RequestManager bound to BookingRestRequestService; initialize creates it
 * on the first call and returns that same instance afterwards, ignoring later contexts.
 */
package com.valmelia.booking.lib.network.datadroid.booking;

import android.content.Context;

import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;

public final class BookingRequestManager extends RequestManager {
    private BookingRequestManager(Context context) {
        super(context, BookingRestRequestService.class);
    }

    private static BookingRequestManager instance;

    public static synchronized BookingRequestManager initialize(Context context) {
        if (instance == null) {
            instance = new BookingRequestManager(context);
        }
        return instance;
    }

    /**
     * Returns null until initialize has run once.
     */
    public static BookingRequestManager getInstance() {
        return instance;
    }
}
