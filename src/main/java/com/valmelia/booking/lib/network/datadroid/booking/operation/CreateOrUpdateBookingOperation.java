/*
 * Sends a booking to the server for creation and merges the booking the server returns into the
 * local database. A credit card is sent only for credit payments. It is stored locally only when
 * the request's card asked to be saved and the server's answer carries a card, and a contact sync
 * broadcast follows that save. The context must be a RequestService, because the merge step casts
 * it. Returns null.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.services.CreditCardManager;
import com.valmelia.booking.lib.services.merge.AbstractMerger;
import com.valmelia.booking.lib.services.merge.BookingMerger;
import com.valmelia.booking.lib.services.merge.EverythingMerger;
import com.valmelia.booking.lib.services.merge.MergerFactory;
import com.valmelia.booking.lib.services.sync.SyncProcessor;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

public class CreateOrUpdateBookingOperation implements RequestService.Operation {

    private static final String TAG = StringUtilities.tag(CreateOrUpdateBookingOperation.class);

    @Inject
    private BookingDataBaseHelper dbHelper;
    @Inject
    private CreditCardManager creditCardManager;

    @Override
    public Bundle execute(WsClient client, Context context, Request request) throws BookingException {
        Booking booking = request.getParcelable("com.dalmerio.booking.android.extra.booking");
        // Any other payment method drops the card, so no card data is sent and the save step below
        // finds no card.
        if (booking.getMethodOfPayment() != PaymentType.CREDIT) {
            booking.setCreditCard(null);
        }
        Booking newBooking = client.createBooking(booking);

        CreditCard creditCard = booking.getCreditCard();
        // The save flag is read from the request's card, but the card saved is the one in the
        // server's answer. For example, a request card marked to save plus a server booking with a
        // card stores the server's card, while an answer without a card only logs a warning.
        if (creditCard != null && creditCard.isSave()) {
            creditCard = newBooking != null ? newBooking.getCreditCard() : null;
            if (creditCard != null) {
                saveCreditCard(context, creditCard);
                new SyncProcessor.SyncNotificator(context).sendBroadcastNotification(EverythingMerger.CONTACT_MASK);
            } else {
                ApplicationLog.w(TAG, "can't save credit card");
            }
        }

        mergeBookingChanges((RequestService)context, newBooking);

        return null;
    }

    private void saveCreditCard(Context context, CreditCard creditCard) {
        // The card is given the current account id before saving, so it is stored under that
        // account.
        creditCard.setAccountId(MagentaBaseDao.currentAccountId(context));
        creditCardManager.saveCreditCard(creditCard);
    }

    /**
     * A null server booking skips the merge. Any exception while merging is only logged, so a
     * local database problem does not fail the request once the server has accepted the booking.
     */
    private void mergeBookingChanges(RequestService context, Booking newBooking) {
        if (newBooking != null) {
            try {
                AbstractMerger<Booking> merger = MergerFactory.getInstance().createMerger(Booking.class);
                merger.init(context, null, dbHelper);
                // The account id is set before merging. The merger is cast to BookingMerger to use
                // its unfiltered server-only merge, and a failed cast is also caught below.
                newBooking.setAccountId(MagentaBaseDao.currentAccountId(context));
                ((BookingMerger) merger).processServerOnlyWithoutFilter(Utilities.asList(newBooking));
            } catch (Exception e) {
                ApplicationLog.e(TAG, "error on insert booking to local db", e);
            }
        }
    }
}
