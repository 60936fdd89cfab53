/*
 * Wires the shared booking library to this app's variants with Guice. Abstract fragment types and
 * the price-population strategy are bound to concrete classes, and named activity slots are bound
 * to this app's activity classes. Two booking-creation policies are gathered into one injectable
 * set. Library code that injects the base types, the named activities or the policy set then
 * receives these implementations.
 */
package com.valmelia.booking.washington.service;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;
import com.valmelia.booking.lib.activities.BookingDetailsBase;
import com.valmelia.booking.lib.activities.DcBookingDetailsActivity;
import com.valmelia.booking.lib.activities.DcBookingDetailsWithMapActivity;
import com.valmelia.booking.lib.activities.DcCreateBookingActivity;
import com.valmelia.booking.lib.activities.DcEditCreditCardDetailsActivity;
import com.valmelia.booking.lib.decorators.booking.BookingCreationPolicy;
import com.valmelia.booking.lib.decorators.booking.CreditCardPolicy;
import com.valmelia.booking.lib.decorators.booking.UncompletedBookingsPolicy;
import com.valmelia.booking.lib.fragments.BookingsFragment;
import com.valmelia.booking.lib.fragments.DcBookingsFragment;
import com.valmelia.booking.lib.fragments.DcInfoFragment;
import com.valmelia.booking.lib.fragments.DcProfilesFragment;
import com.valmelia.booking.lib.fragments.InfoFragment;
import com.valmelia.booking.lib.fragments.ProfilesFragment;
import com.valmelia.booking.lib.services.GuiceIntegrationModule;

public class DcGuiceModule implements Module {

    @Override
    public void configure(Binder binder) {
        binder.bind(BookingsFragment.class).to(DcBookingsFragment.class);
        binder.bind(ProfilesFragment.class).to(DcProfilesFragment.class);
        binder.bind(InfoFragment.class).to(DcInfoFragment.class);
        // Price population goes to the library's GtcPopulatePriceStrategy rather than to any
        // subclass defined in this app.
        binder.bind(BookingDetailsBase.PopulatePriceStrategy.class).to(BookingDetailsBase.GtcPopulatePriceStrategy.class);

        // Each call uses the library helper to pair a string key with an activity class.
        GuiceIntegrationModule.bindActivity(binder, "edit_credit_card_details_activity", DcEditCreditCardDetailsActivity.class);
        GuiceIntegrationModule.bindActivity(binder, "booking_details_activity", DcBookingDetailsActivity.class);
        GuiceIntegrationModule.bindActivity(binder, "booking_details_with_map_activity", DcBookingDetailsWithMapActivity.class);
        GuiceIntegrationModule.bindActivity(binder, "create_booking_activity", DcCreateBookingActivity.class);

        // Multibinder merges every addBinding into one injected Set<BookingCreationPolicy>, so
        // this app contributes the credit-card and uncompleted-bookings policies together.
        Multibinder<BookingCreationPolicy> creationPolicy = Multibinder.newSetBinder(binder, BookingCreationPolicy.class);
        creationPolicy.addBinding().to(CreditCardPolicy.class);
        creationPolicy.addBinding().to(UncompletedBookingsPolicy.class);
    }
}
