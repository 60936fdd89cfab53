/*
 * Runs a pattern search near a coordinate that returns results for both the typed query and a
 * corrected query. Each list is corrected against the favourites through
 * AbstractAddressOperation.correctAddressesIfNeed, and the whole QueryCorrectionAddress is
 * returned under the address extra. Both lists are corrected in place before the object is packed,
 * so the receiver sees corrected entries in each.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.QueryCorrectionAddress;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.Utilities;

import java.util.ArrayList;

public class AddressWithCorrectionByPatternOperation implements RequestService.Operation {

    @Inject
    private BookingDataBaseHelper dataBaseHelper;

    @Override
    public Bundle execute(WsClient client, Context context, Request request) throws BookingException {
        String pattern = request.getString("com.dalmerio.booking.android.extra.address_pattern");
        Double latitude = request.getDouble("com.dalmerio.booking.android.extra.latitude");
        Double longitude = request.getDouble("com.dalmerio.booking.android.extra.longitude");

        QueryCorrectionAddress qcAddress = client.findAddressesWithCorrectionByPattern(pattern, latitude, longitude);

        // The two lists are corrected separately, and each call reads the favourites again.
        correctAddresses(context, qcAddress.getOriginalQueryResult());
        correctAddresses(context, qcAddress.getCorrectedQueryResult());

        Bundle bundle = new Bundle();
        bundle.putParcelable("com.dalmerio.booking.android.extra.address", qcAddress);
        return bundle;
    }

    /**
     * Only lists with at least one entry are corrected, so an empty result never causes a
     * favourites query.
     */
    private void correctAddresses(Context context, ArrayList<Address> addresses) {
        if (Utilities.size(addresses) > 0) {
            AbstractAddressOperation.correctAddressesIfNeed(context, addresses, dataBaseHelper);
        }
    }

}
