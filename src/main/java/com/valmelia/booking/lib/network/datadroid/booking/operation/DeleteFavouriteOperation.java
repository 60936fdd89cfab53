/*
 * Removes a favourite address: the server is told first, using the address reference, and then the
 * local data is updated. Locally, the alias is cleared, the booking stops that use the address are
 * corrected, the favourite row is deleted and the address's recent flag is recalculated. A booking
 * sync broadcast follows only when at least one booking was changed. Database errors are logged
 * and the operation still returns null.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.services.SpecialAddressProvider;
import com.valmelia.booking.lib.services.merge.AddressCorrector;
import com.valmelia.booking.lib.services.merge.EverythingMerger;
import com.valmelia.booking.lib.services.sync.SyncProcessor;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;

public class DeleteFavouriteOperation implements RequestService.Operation {

    private static final String TAG = StringUtilities.tag(DeleteFavouriteOperation.class);

    @Inject
    private BookingDataBaseHelper dataBaseHelper;

    @Override
    public Bundle execute(WsClient client, Context context, Request request) throws BookingException {
        SpecialAddress address = request.getParcelable("com.dalmerio.booking.android.extra.address");

        // If the server call throws, nothing local is changed.
        client.deleteFavourite(address.getAddressRef());
        try {
            AddressCorrector addressCorrector = new AddressCorrector((MagentaBaseDao<BookingStop, Long>)dataBaseHelper.getDao(BookingStop.class));

            //remove alias
            address.setAlias(null);
            // With the alias already cleared, the stops are rewritten without the favourite name;
            // the returned count decides whether the booking broadcast below is sent.
            int bookingsCount = addressCorrector.correctStops(address);

            // The recalculation after the delete still works because the address reference stays
            // on the object once its row is gone.
            dataBaseHelper.getDao(SpecialAddress.class).delete(address);
            //the address is no longer a favourite but may still be recent,
            //so its recent flag is recalculated
            new SpecialAddressProvider(dataBaseHelper).recalculateRecentForAddress(address.getAddressRef());

            if (bookingsCount > 0) {
                //send booking sync, because we updated name of the place, which can be in the booking stop
                new SyncProcessor.SyncNotificator(context).sendBroadcastNotification(EverythingMerger.BOOKING_MASK);
            }
        } catch (SQLException ex) {
            ApplicationLog.e(TAG, "error", ex);
        }

        return null;
    }

}
