/*
 * Confirms completion of several bookings at once with default gratuities. The ids arrive as a
 * long array inside a Bundle under the other extra, stored with IDS_KEY, and are sent in a
 * ConfirmRequest. The bookings the server returns are given the current account id and merged into
 * the local database. If the Bundle holds no ids array, nothing is sent and null is returned.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.services.merge.AbstractMerger;
import com.valmelia.booking.lib.services.merge.MergerFactory;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConfirmCompletionWithDefaultGratuitiesOperation implements RequestService.Operation {

    public static final String IDS_KEY = "ids_key";

    private static final String TAG = StringUtilities.tag(ConfirmCompletionWithDefaultGratuitiesOperation.class);

    @Inject
    private BookingDataBaseHelper dataBaseHelper;

    @Override
    public Bundle execute(WsClient client, Context context, Request request) throws BookingException {
        Bundle params = request.getParcelable("com.dalmerio.booking.android.extra.other");
        long[] ids = params.getLongArray(IDS_KEY);

        if (ids != null) {
            // The ids are boxed into a List<Long> to fit the request field, keeping their order;
            // for example, ids {7, 9} become [7, 9].
            List<Long> idsInTypedList = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                idsInTypedList.add(ids[i]);
            }

            ConfirmRequest confirmRequest = new ConfirmRequest();
            confirmRequest.idsOfBookingsToConfirm = idsInTypedList;

            List<Booking> bookings = client.confirmCompletionWithDefaultGratuities(confirmRequest);

            try {
                for (Booking booking : bookings) {
                    // Each returned booking is tied to the current account before merging, so it
                    // is stored under that account.
                    booking.setAccountId(MagentaBaseDao.currentAccountId(context));
                }

                AbstractMerger<Booking> merger = MergerFactory.getInstance().createMerger(Booking.class);
                merger.init(context, null, dataBaseHelper);
                // A SQLException from creating or running the merger is logged, and the
                // server-side confirmation is left as it is.
                merger.processServerOnly(bookings);
            } catch (SQLException ex) {
                ApplicationLog.e(TAG, "can't save bookings", ex);
            }
        }

        return null;
    }

    /**
     * Body of the server request. Gson writes the list under the JSON name idsOfBookingsToConfirm,
     * and execute sets the private field directly because this is a nested class.
     */
    public static class ConfirmRequest {
        @SerializedName("idsOfBookingsToConfirm")
        private List<Long> idsOfBookingsToConfirm;
    }

}
