/*
 * Deletes credit cards by remote id. The ids arrive as a long array in a Bundle under the other
 * extra, are sent to the server as an IdListRequest, and then the local rows with a matching
 * remote_id are removed. The server call runs first, so if it throws, the local cards stay
 * untouched. A contact sync broadcast is sent only when at least one local row was deleted.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.network.http.request.IdListRequest;
import com.valmelia.booking.lib.services.merge.EverythingMerger;
import com.valmelia.booking.lib.services.sync.SyncProcessor;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.CreditCardDao;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;
import java.util.Arrays;

public class DeleteCreditCardsOperation implements RequestService.Operation {

    public static final String IDS_KEY = "ids_key";

    private static final String TAG = StringUtilities.tag(DeleteCreditCardsOperation.class);

    @Inject
    private BookingDataBaseHelper dataBaseHelper;

    @Override
    public Bundle execute(WsClient client, Context context, Request request) throws BookingException {
        Bundle params = request.getParcelable("com.dalmerio.booking.android.extra.other");
        long ids[] = params.getLongArray(IDS_KEY);

        // Boxed into Long[] so the same array can feed the request list and the Object[] values of
        // the IN clause.
        Long[] idsForRequest = new Long[ids.length];
        for(int i = 0; i < ids.length; i++) {
            idsForRequest[i] = ids[i];
        }

        // The ids are sent under the field name ids.
        IdListRequest idListRequest = new IdListRequest(Arrays.asList(idsForRequest), "ids");
        client.deleteCreditCards(idListRequest);

        try {
            CreditCardDao dao = (CreditCardDao) this.dataBaseHelper.getDao(CreditCard.class);
            DeleteBuilder<CreditCard, Long> db = dao.deleteBuilder();
            // The cast to Object[] passes the array elements as separate IN values rather than the
            // array as a single value.
            db.where().in("remote_id", (Object[])idsForRequest);
            int count = db.delete();
            // For example, ids whose cards are already gone locally give a count of 0 and no
            // broadcast; a SQLException is logged as a warning.
            if(count > 0) {
                new SyncProcessor.SyncNotificator(context).sendBroadcastNotification(EverythingMerger.CONTACT_MASK);
            }
        } catch (SQLException e) {
            ApplicationLog.w(TAG, e);
        }

        return null;
    }

}
