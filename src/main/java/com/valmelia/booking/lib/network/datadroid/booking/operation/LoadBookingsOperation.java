/*
 * Loads a range of bookings from the web service and stores them locally before returning them.
 * Each booking is stamped with the current account id and merged into the database through the
 * booking merger. A database error during the merge is only logged, so the caller still gets the
 * server list in the result bundle even when nothing was saved.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.services.merge.AbstractMerger;
import com.valmelia.booking.lib.services.merge.BookingMerger;
import com.valmelia.booking.lib.services.merge.MergerFactory;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.BundleBuilder;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class LoadBookingsOperation implements RequestService.Operation {

	private static final String TAG = StringUtilities.tag(LoadBookingsOperation.class);

	@Inject
	private BookingDataBaseHelper dataBaseHelper;
	
	public Bundle execute(WsClient wsClient, Context context, Request request) throws BookingException {
		int from = request.getInt("com.dalmerio.booking.android.extra.from");
		int to = request.getInt("com.dalmerio.booking.android.extra.to");
		// The two range bounds are passed to the web service exactly as read from the request.
		List<Booking> bookingsList = wsClient.getBookings(from, to);
		try {
			for (Booking booking : bookingsList) {
				// Stamps every booking with the current account so the merge files the rows under
				// that account.
				booking.setAccountId(MagentaBaseDao.currentAccountId(context));
			}
			AbstractMerger<Booking> bookingMerger = MergerFactory.getInstance().createMerger(Booking.class);
			// The cast on the next line needs the factory to return a BookingMerger for
			// Booking.class. A ClassCastException there is not caught, because only SQLException
			// is handled.
			bookingMerger.init(context, null, dataBaseHelper);
			((BookingMerger) bookingMerger).processServerOnlyWithoutFilter(bookingsList);
		} catch (SQLException e) {
			// A failed save is logged and swallowed, and execution goes on to return the list.
			ApplicationLog.e(TAG, "can't save bookings", e);
		}
		// The returned list holds the same objects that were given account ids above.
		return new BundleBuilder().put("com.dalmerio.booking.android.extra.booking", bookingsList).build();
	}
}
