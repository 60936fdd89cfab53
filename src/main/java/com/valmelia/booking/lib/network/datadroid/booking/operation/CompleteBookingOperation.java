/*
 * Confirms that a booking is complete: sends its remote id, gratuity percent and job rating to the
 * server. It then copies the rating, gratuity, price and need-confirmation flag from the server's
 * answer onto the local booking and updates its database row.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.network.http.request.ConfirmBookingRequest;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;

public class CompleteBookingOperation implements RequestService.Operation {

    private static final String TAG = StringUtilities.tag(CompleteBookingOperation.class);

    @Inject
    private BookingDataBaseHelper dataBaseHelper;

    @Override
    public Bundle execute(WsClient client, Context context, Request request) throws BookingException {
        Booking booking = request.getParcelable("com.dalmerio.booking.android.extra.booking");

        ConfirmBookingRequest confirmBookingRequest = new ConfirmBookingRequest(
                booking.getRemoteId(), booking.getGratuitiesPercent(), booking.getJobRating());

        // An exception from the server call leaves execute before any local change, so the stored
        // booking stays as it was.
        Booking returnedBooking = client.confirmCompletion(confirmBookingRequest);

        // The server's values replace those the user sent, so the row stores what the server
        // returned. A SQLException is logged and the operation still returns null.
        try {
            booking.setJobRating(returnedBooking.getJobRating());
            booking.setGratuitiesPercent(returnedBooking.getGratuitiesPercent());
            booking.setPrice(returnedBooking.getPrice());
            booking.setNeedConfirmation(returnedBooking.getNeedConfirmation());
            dataBaseHelper.getDao(Booking.class).update(booking);
        } catch (SQLException ex) {
            ApplicationLog.e(TAG, "can't update booking", ex);
        }

        return null;
    }

}
