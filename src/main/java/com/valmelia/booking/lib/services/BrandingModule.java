/*
 * Guice module with brand-specific bindings. It swaps in the branded bookings fragment and price
 * strategy, and registers named activity classes through GuiceIntegrationModule.bindActivity. It
 * also binds a credit card type list limited to four types. When applied as an override of
 * GuiceIntegrationModule, as Injector does with the application's module, these bindings replace
 * the base bindings with the same key.
 */
package com.valmelia.booking.lib.services;

import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.valmelia.booking.lib.activities.BookingDetailsActivity;
import com.valmelia.booking.lib.activities.BookingDetailsBase;
import com.valmelia.booking.lib.activities.BookingDetailsWithMapActivity;
import com.valmelia.booking.lib.activities.CreateBookingActivity;
import com.valmelia.booking.lib.activities.EditCreditCardDetailsActivity;
import com.valmelia.booking.lib.fragments.BookingsFragment;
import com.valmelia.booking.lib.fragments.BrandedBookingsFragment;
import com.valmelia.booking.lib.model.CreditCardType;

import java.util.Arrays;
import java.util.List;

public class BrandingModule implements com.google.inject.Module {
	@Override
	public void configure(Binder binder) {
        binder.bind(BookingsFragment.class).to(BrandedBookingsFragment.class);
		binder.bind(BookingDetailsBase.PopulatePriceStrategy.class).to(BookingDetailsBase.GtcPopulatePriceStrategy.class);

        // Each call binds Class annotated @Named(name) to a provider that loads the activity class
        // by name, so injection points can ask for the activity through the shared name constant.
        GuiceIntegrationModule.bindActivity(binder, GuiceIntegrationModule.BOOKING_DETAILS_ACTIVITY_NAME, BookingDetailsActivity.class);
        GuiceIntegrationModule.bindActivity(binder, GuiceIntegrationModule.BOOKING_DETAILS_WITH_MAP_ACTIVITY_NAME, BookingDetailsWithMapActivity.class);
        GuiceIntegrationModule.bindActivity(binder, GuiceIntegrationModule.EDIT_CREDIT_CARD_DETAILS_ACTIVITY_NAME, EditCreditCardDetailsActivity.class);
        GuiceIntegrationModule.bindActivity(binder, GuiceIntegrationModule.CREATE_BOOKING_ACTIVITY_NAME, CreateBookingActivity.class);

        // The anonymous Key subclass keeps the full generic type List<CreditCardType>, so this
        // binding matches the key GuiceIntegrationModule binds to every card type.
        binder.bind(new Key<List<CreditCardType>>() {}).toProvider(new Provider<List<CreditCardType>>() {
            @Override
            public List<CreditCardType> get() {
                // Arrays.asList gives a fixed-size list, and get builds a new one on each call.
                return Arrays.asList(CreditCardType.AMEX, CreditCardType.MASTERCARD,  CreditCardType.VISA_DELTA, CreditCardType.SWITCH_SOLO);
            }
        });
    }
}
