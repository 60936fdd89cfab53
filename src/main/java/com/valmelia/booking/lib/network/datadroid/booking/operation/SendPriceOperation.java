/*
 * Asks the web service to price a booking taken from the request and returns the first booking in
 * the response. Before returning, a service name missing from the priced booking is copied from
 * the original. The stops are corrected against the stored favorite addresses when those can be
 * loaded. Any warnings from the response go into the bundle next to the priced booking.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.WsResponse;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.services.SpecialAddressProvider;
import com.valmelia.booking.lib.services.merge.AddressCorrector;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.BundleBuilder;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;
import java.util.List;

/**
 * Requests the price of a booking
 * 
 */
public class SendPriceOperation implements RequestService.Operation {

	private static final String TAG = StringUtilities.tag(SendPriceOperation.class);

	@Inject
	private BookingDataBaseHelper dbHelper;
	
	public Bundle execute(WsClient wsClient, Context context, Request request) throws BookingException {

		Booking booking = request.getParcelable("com.dalmerio.booking.android.extra.booking");
		WsResponse<Booking> bookingResponse = wsClient.getBookingPrice(booking);
		// Only the first booking of the response is used.
		Booking pricedBooking = bookingResponse.getFirst();
		
		// This runs before the address correction, and both steps change pricedBooking in place.
		fixServiceName(booking, pricedBooking);
		
		AddressCorrector c = getCorrector(context);
		
		// The corrector is null when the favorites could not be loaded, and then the stops stay as
		// the server returned them.
		if (c != null) {
			c.correct(pricedBooking.getStops());
		}

		return new BundleBuilder()
							.put("com.dalmerio.booking.android.extra.booking", pricedBooking)
							.putNotEmpty("com.dalmerio.booking.android.extra.warnings", bookingResponse.getWarning())
							.build();
	}

	/**
	 * Runs only when the priced booking has a service record whose name is null or empty. The name
	 * is then taken from the original booking, so in that case the original must have a service
	 * record too.
	 */
	private void fixServiceName(Booking booking, Booking pricedBooking) {
		BookingService pricedService = pricedBooking.getServiceRecord(); 
		if (pricedService != null && StringUtilities.isNullOrEmpty(pricedService.getName())) {
			
			ApplicationLog.e(TAG, "service name is null or empty");
			
			pricedService.setName( booking.getServiceRecord().getName() );
		}
	}

	/**
	 * Returns null when loading favorites throws an SQLException. The error is logged and not
	 * rethrown.
	 */
	private AddressCorrector getCorrector(Context context) {
		AddressCorrector corrector = null;
		try {
			SpecialAddressProvider favouritesProvider = new SpecialAddressProvider(dbHelper);
			List<SpecialAddress> favorites = favouritesProvider.getFavorites();
			corrector = new AddressCorrector(favorites);
		} catch (SQLException e) {
			ApplicationLog.e(TAG, "error", e);
		}
		return corrector;
	}
}
