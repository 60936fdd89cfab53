/*
 * Fills a booking detail screen from a Booking: a price breakdown, a booking view built by
 * DcBookingAdapter, and a set of key/value rows covering pickup, hold-off, flight, meeting type,
 * payment, references, instructions, passengers and job number. onCreate sets up the
 * configuration, format utilities, inflater and booking holder, and the populate methods rely on
 * all of these, so populating only works after onCreate. populateBooking clears the container and
 * then runs three steps in order: price rows, the adapter view, then the pair views. Which rows
 * appear depends on the current user's profile, on feature flags from BookingPropertiesProvider
 * and Configuration, and on whether the booking has a status.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.decorators.BookingHolder;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingDate;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.GratuitiesSettings;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.model.Price;
import com.valmelia.booking.lib.model.PriceDetail;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.services.BookingPropertiesProvider;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.FormatUtilities;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.view.PairView;
import com.valmelia.booking.lib.view.SimplePairView;
import com.valmelia.booking.lib.view.adapters.DcBookingAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public abstract class DcBookingDetailsBase extends BookingDetailsBase {

    @SuppressWarnings("unused")
    private static final String TAG = StringUtilities.tag(DcBookingDetailsBase.class);

    @InjectView(R.id.booking_flight_number)
    protected PairView flightNumberView;
    @InjectView(R.id.booking_pickup_date)
    protected SimplePairView pickupDateView;
    @InjectView(R.id.booking_pickup_time)
    protected SimplePairView pickupTimeView;
    @InjectView(R.id.booking_land_time)
    protected PairView landTimeView;
    @InjectView(R.id.booking_hold_time)
    protected SimplePairView holdOffView;
    @InjectView(R.id.booking_service)
    protected SimplePairView serviceView;
    @InjectView(R.id.booking_payment)
    protected SimplePairView paymentView;
    @InjectView(R.id.booking_reference)
    protected SimplePairView referencesView;
    @InjectView(R.id.booking_passenger)
    protected SimplePairView passengerView;
    @InjectView(R.id.booking_passenger_count)
    protected SimplePairView passengerCountView;
    @InjectView(R.id.booking_job_number)
    protected SimplePairView jobNumberView;
    @InjectView(R.id.booking_driver_instructions)
    protected SimplePairView instructionsView;
    @InjectView(R.id.booking_airport_meeting_type)
    protected PairView meetingTypeView;
    @InjectView(R.id.booking_container)
    protected LinearLayout bookingContainer;
    @InjectView(R.id.ll_price_container)
    protected LinearLayout priceContainerView;

    /**
     * Both are null until onCreate assigns them, so neither populate method may run before it.
     */
    protected Configuration configuration;
    protected FormatUtilities formatUtilities;

    protected LayoutInflater inflater;

    /**
     * Created in onCreate and given the same saved-state bundle the activity receives;
     * onSaveInstanceState writes its state back into the outgoing bundle.
     */
    protected BookingHolder bookingHolder;

    @Inject
    protected BookingDataBaseHelper dbHelper;
    @Inject
    protected BookingPropertiesProvider propertiesProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.configuration = Configuration.getInstance();
        this.formatUtilities = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities();
        bookingHolder = BookingHolder.createInstance(this);
        bookingHolder.onCreate(savedInstanceState);

        // myPopulatePrice uses this inflater to build each price row.
        inflater = LayoutInflater.from(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        bookingHolder.onSaveInstanceState(outState);
    }

    @Override
    protected void populateBooking(Booking booking) {
        // Clearing first means that repeated calls replace the adapter view instead of stacking a
        // copy on each call.
        bookingContainer.removeAllViews();

        // The price container clears itself, so the price rows are rebuilt as well.
        myPopulatePrice(booking);

        bookingContainer.addView(DcBookingAdapter.makeBookingView(this, booking));

        myPopulateBooking(booking);
    }

    /**
     * Does nothing for a null booking. Otherwise the booking date, service record and pickup stop
     * must be non-null. A booking with a null status counts as new: its job number is hidden and
     * its card details are not shown.
     */
    protected void myPopulateBooking(Booking booking) {
        if (booking != null) {
            Profile currentProfile = loginManager.getCurrentUser().getProfile();
            boolean isNewBooking = booking.getStatus() == null;

            BookingDate bookingDate = booking.getBookingDate();
            Date bookingDateInner = bookingDate.getDate();
            // A booking with no date shows today's date. The time row still formats the inner date
            // as it is.
            if (bookingDateInner == null) {
                pickupDateView.setValue(formatUtilities.formatDateOnly(new Date()));
            } else {
                pickupDateView.setValue(formatUtilities.formatDateOnly(bookingDate.getDate()));
            }
            pickupTimeView.setValue(formatUtilities.formatTimeOnly(bookingDateInner, DateFormat.is24HourFormat(this)));
            serviceView.setValue(booking.getServiceRecord().getName());

            BookingStop pickupStop = booking.getPickupStop();

            // For an airport pickup only the keys change, to landing date and time; the values
            // stay the same.
            if (pickupStop.isAirport()) {
                pickupDateView.setKey(getResources().getString(R.string.booking_landing_date));
                pickupTimeView.setKey(getResources().getString(R.string.booking_landing_time));
            }

            // The land time row is always hidden on this screen.
            landTimeView.setVisibility(View.GONE);

            if (propertiesProvider.isHoldOffEnabled()) {
                String s = null;
                // Only a positive hold-off produces text. For example, 15 gives "15 " followed by
                // the unit string, while zero or a negative value passes null.
                if (pickupStop.getHoldOffTime() > 0) {
                    s = pickupStop.getHoldOffTime() + " " + getString(R.string.booking_preview_hold_off_time_value);
                }
                setNonEmptyValue(holdOffView, s);
            } else {
                holdOffView.setVisibility(View.GONE);
            }

            setNonEmptyValue(flightNumberView, pickupStop.getFlightNumber());

            // The meeting type row needs both the feature flag and an airport pickup; otherwise it
            // is hidden.
            if (propertiesProvider.isMeetWillCallEnabled() && pickupStop.isAirport()) {
                setNonEmptyValue(meetingTypeView, formatUtilities.formatAirportMeetingType(pickupStop.getAirportMeetingType()));
            } else {
                meetingTypeView.setVisibility(View.GONE);
            }

            // A missing flag counts as false, so business users see no payment row unless the
            // configuration enables it.
            boolean businessAccountCanChooseMop = configuration.getBoolean("property_business_account_can_choose_mop", false);
            if (currentProfile == Profile.BUSINESS && !businessAccountCanChooseMop) {
                paymentView.setVisibility(View.GONE);
            } else {
                paymentView.setVisibility(View.VISIBLE);
                // The label starts as the formatted payment type. It is replaced by the formatted
                // card only for a credit payment on an existing booking that has a card, so a new
                // credit booking keeps the generic label.
                String ccLabel = formatUtilities.formatPayment(booking.getMethodOfPayment());
                if (booking.getMethodOfPayment() == PaymentType.CREDIT) {
                    if (!isNewBooking) {
                        CreditCard creditCard = booking.getCreditCard();
                        if (creditCard != null) {
                            ccLabel = formatUtilities.formatCreditCard(creditCard);
                        }
                    }
                }
                paymentView.setValue(ccLabel);
            }

            // References are shown only to business profiles, and empty reference text is replaced
            // by a placeholder string.
            if (currentProfile != Profile.BUSINESS) {
                referencesView.setVisibility(View.GONE);
            } else {
                referencesView.setVisibility(View.VISIBLE);
                String text = formatUtilities.formatReferenceValues(booking.getReferencesWithTypes());
                if (StringUtilities.isNullOrEmpty(text))
                    text = getString(R.string.reference_empty);
                referencesView.setValue(text);
            }

            setNonEmptyValue(instructionsView, booking.getAdditionalInstructions());

            passengerCountView.setValue(String.valueOf(booking.getNotZeroPassengerCount()));
            setNonEmptyValue(passengerView, booking.getFirstPassenger() != null ? booking.getFirstPassenger().getFullName() : null);
            // Existing bookings show their remote id as the job number.
            if (!isNewBooking) {
                jobNumberView.setVisibility(View.VISIBLE);
                jobNumberView.setValue(String.valueOf(booking.getRemoteId()));
            } else {
                jobNumberView.setVisibility(View.GONE);
            }
        }
    }

    protected void myPopulatePrice(Booking booking) {
        // The container is cleared even for a null booking, which leaves the price area empty in
        // that case.
        priceContainerView.removeAllViews();

        if (booking != null) {
            Price price = booking.getPrice();
            List<PriceDetail> priceDetails = price.getPriceDetails();
            // Sorts the list returned by getPriceDetails in place, by the natural order of Type.
            // Any detail with a null type compares equal to every other detail, and because
            // Collections.sort is stable, equal items keep their original relative order.
            Collections.sort(priceDetails, new Comparator<PriceDetail>() {
                @Override
                public int compare(PriceDetail lhs, PriceDetail rhs) {
                    int result = 0;
                    PriceDetail.Type lhsType = lhs.getType();
                    PriceDetail.Type rhsType = rhs.getType();

                    if (lhsType != null && rhsType != null) {
                        result = lhs.getType().compareTo(rhs.getType());
                    }
                    return result;
                }
            });
            for (PriceDetail priceDetail : priceDetails) {
                String name = priceDetail.getName();
                double value = priceDetail.getPrice();
                PriceDetail.Type type = priceDetail.getType();
                //Skip "Base price"
                if (type == PriceDetail.Type.BASE_PRICE_FOR_GRATS) {
                    continue;
                }
                // The row is not attached on inflation; it is added only at the end of the loop
                // body, so a skipped gratuities row is simply discarded.
                View inflate = inflater.inflate(R.layout.i_price_detail, priceContainerView, false);
                SimplePairView simplePairView = (SimplePairView) inflate.findViewById(R.id.spv);
                if (type == PriceDetail.Type.GRATS) {
                    //If price is 0, GRATUTIES - skip this row
                    if (value == 0) {
                        continue;
                    }
                    simplePairView.setKey(getString(R.string.word_gratuities));
                    // The percent comes first from the booking; if that is null or 0, it comes
                    // from the account or contact settings and is truncated to int. For example,
                    // no booking percent and account settings of 12.5 give 12. With no settings,
                    // the percent stays 0.
                    int percent = 0;
                    //First try to retrieve persent from booking
                    if (booking.getGratuitiesPercent() != null) {
                        percent = booking.getGratuitiesPercent();
                    }
                    //If no percents - retrieve from profile/account
                    if (percent == 0 && value != 0) {
                        GratuitiesSettings gs = propertiesProvider.getGratuitiesSettings();
                        if (gs != null) {
                            if (gs.isUseAccountSettings()) {
                                percent = (int) gs.getAccount().getPercentage();
                            } else {
                                percent = (int) gs.getContact().getPercentage();
                            }
                        }
                    }
                    // The format receives the integer percent and the currency-formatted gratuity
                    // amount, in that order.
                    simplePairView.setValue(String.format(getString(R.string.not_localize_gratuities_percent_and_value_format), percent, formatUtilities
                            .formatCurrency(value)));
                } else {
                    // Every other detail shows its own name and its formatted price.
                    simplePairView.setKey(name);
                    simplePairView.setValue(formatUtilities.formatCurrency(value));
                }
                priceContainerView.addView(inflate);

                // After a shown gratuities row, an explanation text is appended when the booking
                // is new (null status) or when BookingBusinessLogic reports its status as active.
                if (type == PriceDetail.Type.GRATS && (booking.getStatus() == null || BookingBusinessLogic.isActive(booking.getStatus()))) {
                    View gratitudaText = inflater.inflate(R.layout.i_gratuities_text, priceContainerView, false);
                    priceContainerView.addView(gratitudaText);
                }
            }
        }
    }
}
