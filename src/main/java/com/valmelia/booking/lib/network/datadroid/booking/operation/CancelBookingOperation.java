/*
 * Cancels a booking on the server. When the server confirms the cancellation, the server's status
 * and price are written into the local copy, which is then merged into the database. The
 * cancellation result is returned under the other extra in every case, so the caller can check
 * whether the cancellation happened.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingStatus;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.network.http.response.CancellationResultResponse;
import com.valmelia.booking.lib.services.merge.AbstractMerger;
import com.valmelia.booking.lib.services.merge.MergerFactory;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.BundleBuilder;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;

public class CancelBookingOperation implements RequestService.Operation {

    private static final String TAG = StringUtilities.tag(CancelBookingOperation.class);
    @Inject
    private BookingDataBaseHelper dbHelper;

    @Override
    public Bundle execute(WsClient client, Context context, Request request) throws BookingException {
        Booking booking = request.getParcelable("com.dalmerio.booking.android.extra.booking");
        boolean confirmPenalty = request.getBoolean("com.dalmerio.booking.android.extra.other");

        // When the caller has confirmed the penalty, the status is set to COA before sending, so
        // the server receives the booking with that status.
        if(confirmPenalty) {
            booking.setStatus(BookingStatus.COA);
        }

        CancellationResultResponse cancellationResult = client.cancelBooking(booking);

        // Only a confirmed cancellation changes local data; otherwise the stored booking stays as
        // it was.
        if (cancellationResult.isCancelled()) {
            booking.setStatus(cancellationResult.getBooking().getStatus());
            booking.setPrice(cancellationResult.getBooking().getPrice());
            try {
                AbstractMerger<Booking> merger = MergerFactory.getInstance().createMerger(Booking.class);
                // If creating or running the merger fails with a SQLException, the error is logged
                // and the cancellation result is still returned.
                merger.init(context, null, dbHelper);
                merger.processServerOnly(Utilities.asList(booking));
            } catch (SQLException e) {
                ApplicationLog.e(TAG, "error", e);
            }
        }

        return new BundleBuilder().put("com.dalmerio.booking.android.extra.other", cancellationResult).build();
    }

}
