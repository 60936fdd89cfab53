/*
 * Base for operations that fetch addresses from the web service and return them in a Bundle: a
 * subclass supplies the lookup in doFind, and execute corrects the results against the saved
 * favourites before packing them. correctAddressesIfNeed is static and package-visible, so other
 * operations in this package can apply the same favourite correction to their own lists.
 * Correction runs only on a non-empty result and needs the injected database helper to read the
 * favourites.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Addressable;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.services.SpecialAddressProvider;
import com.valmelia.booking.lib.services.merge.AddressCorrector;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractAddressOperation implements RequestService.Operation {

    private static final String TAG = StringUtilities.tag(AbstractAddressOperation.class);

    @Inject
    private BookingDataBaseHelper dataBaseHelper;

    @Override
    public Bundle execute(WsClient client, Context context, Request request) throws BookingException {
        // The lookup is left to the subclass; a CommunicationException from it leaves execute
        // unchanged.
        List<? extends Addressable> addressList = doFind(client, request);

        ArrayList<? extends Addressable> result;
        // A null or empty lookup becomes an empty list, so the caller still finds a list under the
        // address key and no favourites are read.
        if (Utilities.isNullOrEmpty(addressList)) {
            result = new ArrayList<>(0);
        } else {
            correctAddressesIfNeed(context, addressList, dataBaseHelper);
            // Copied into an ArrayList because putParcelableArrayList accepts only that type; the
            // copy holds the same entries, already corrected in place.
            result = new ArrayList<>(addressList);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("com.dalmerio.booking.android.extra.address", result);

        return bundle;
    }

    protected abstract List<? extends Addressable> doFind(WsClient client, Request request) throws CommunicationException;

    /**
     * Reads the favourites and lets AddressCorrector change the given addresses in place. A
     * SQLException while reading is logged and the list stays uncorrected. The
     * IllegalArgumentException for a context that is not a RequestService is not caught here and
     * reaches the caller.
     */
    static void correctAddressesIfNeed(Context context, List<? extends Addressable> addressesForPattern, BookingDataBaseHelper dataBaseHelper) {
        try {
            if (!(context instanceof RequestService)) {
                throw new IllegalArgumentException("Context must be an instance of RequestService");
            }

            List<SpecialAddress> favourites;
            SpecialAddressProvider favouriteProvider = new SpecialAddressProvider(dataBaseHelper);
            favourites = favouriteProvider.getFavorites();

            correctAddresses(addressesForPattern, favourites);
        } catch (SQLException ex) {
            ApplicationLog.e(TAG, "error", ex);
        }
    }

    private static void correctAddresses(Collection<? extends Addressable> addressesForCorrection, List<SpecialAddress> favourites) {
        new AddressCorrector(favourites).correct(addressesForCorrection);
    }

}
