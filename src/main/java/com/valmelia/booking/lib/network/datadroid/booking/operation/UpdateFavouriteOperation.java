/*
 * Saves an address as a favourite on the server and mirrors it in the local database. execute
 * sends the address, sets the id the server returns as the address's remote id, then wraps the
 * address in a SpecialAddress that is merged as server-only data. After the merge, recent entries
 * for the address are recalculated and a sync broadcast may be sent. Local storage errors are only
 * logged, so the caller still gets the address back in the result bundle.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.services.SpecialAddressProvider;
import com.valmelia.booking.lib.services.merge.AbstractMerger;
import com.valmelia.booking.lib.services.merge.EverythingMerger;
import com.valmelia.booking.lib.services.merge.MergerFactory;
import com.valmelia.booking.lib.services.sync.SyncProcessor;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;

public class UpdateFavouriteOperation implements RequestService.Operation {
    private static final String TAG = StringUtilities.tag(UpdateFavouriteOperation.class);

    /**
     * Injected helper shared by the address provider and the merger below; it has to be set before
     * execute runs.
     */
    @Inject
    private BookingDataBaseHelper dataBaseHelper;

    @Override
    public Bundle execute(WsClient client, Context context, Request request) throws BookingException {
        Address address = request.getParcelable("com.dalmerio.booking.android.extra.address");

        // A BookingStop is swapped for a plain Address copy with no remote id, so the stop in the
        // request is left untouched and the returned bundle holds an Address, not a stop.
        if (address instanceof BookingStop) {
            address = new Address(address);
            address.setRemoteId(null);
        }

        final String favIdAsString = client.updateFavourite(address);

        // If the returned id isn't numeric, the failure is only logged and favId stays null, so
        // the address gets a null remote id and the lookup below runs with null.
        Long favId = null;
        try {
            favId = Long.parseLong(favIdAsString);
        } catch (NumberFormatException nfe) {
            ApplicationLog.e(TAG, "can't parse favorite id", nfe);
        }

        address.setRemoteId(favId);

        // Store the updated favourite locally
        try {
            final SpecialAddressProvider addressProvider = new SpecialAddressProvider(dataBaseHelper);
            // An existing favourite with this id is reused so the merge updates it; otherwise a
            // new SpecialAddress is created.
            SpecialAddress toUpdate = addressProvider.getFavoriteById(favId);
            if (toUpdate == null) {
                toUpdate = new SpecialAddress();
            }
            toUpdate.setAddressRef(address);
            toUpdate.setAccountId(MagentaBaseDao.currentAccountId(context));
            toUpdate.setSpecialAddressType(1);
            toUpdate.setSpecData(address.getAlias());

            // A new merger is created for each call and given a one-item list as server-only data;
            // its update code then decides whether the broadcast below is sent.
            final AbstractMerger<SpecialAddress> merger = MergerFactory.getInstance().createMerger(SpecialAddress.class);
            merger.init(context, null, dataBaseHelper);
            merger.processServerOnly(Utilities.asList(new SpecialAddress[]{toUpdate}));
            addressProvider.recalculateRecentForAddress(toUpdate.getAddressRef());

            // notify ui
            if ((merger.getUpdateCode() & EverythingMerger.BOOKING_MASK) != 0) {
                SyncProcessor.SyncNotificator notificator = new SyncProcessor.SyncNotificator(context);
                notificator.sendBroadcastNotification(merger.getUpdateCode());
            }
        } catch (SQLException e) {
            ApplicationLog.e(TAG, "error", e);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("com.dalmerio.booking.android.extra.address", address);

        return bundle;
    }
}
