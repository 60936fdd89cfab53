/*
 * Shows a booking read-only by filling a fixed set of layout views, with a subclass supplying the
 * layout. onCreate prepares the formatting helper and configuration. The subclass's setContentView
 * call then triggers afterContentView, which looks up every view by id. After that,
 * populateBooking writes the booking into them. A booking with no status is treated as an unsaved
 * preview: the job number and status rows are hidden, stops cannot be added as favourites, and
 * payment shows the generic method instead of card details. The price row is delegated to an
 * injected PopulatePriceStrategy, and the stop rows are built in code.
 */
package com.valmelia.booking.lib.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingStatus;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.Passenger;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.model.Price;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.Reference;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.services.BookingPropertiesProvider;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.utils.FormatUtilities;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.view.PairView;
import com.valmelia.booking.lib.view.StopDetailsView;

import java.util.List;

/**
 * A base class for screens which show booking details in read-only mode
 */
public abstract class BookingDetailsBase extends ProgressBaseActivity implements StopDetailsView.OnAddFavouriteClick{

    private static final String TAG = StringUtilities.tag(BookingDetailsBase.class);

    /**
     * These view fields stay null until afterContentView runs. populateBooking dereferences most
     * of them, so the layout must contain these ids.
     */
    protected PairView passengersView;
    protected PairView pickupTimeView;
    protected PairView priceView;
    protected PairView instructionsView;
    protected PairView serviceView;
    protected PairView jobNumberView;
    protected PairView mopView;
    protected PairView statusView;
    protected PairView referenceView;
    protected PairView landTimeView;
    protected PairView flightNumberView;
    protected PairView meetingTypeView;

    /**
     * Shows the pickup stop; fillStops builds the via stops and the final drop-off.
     */
    protected StopDetailsView fromView;

    protected TextView mapStatusView;

    /**
     * Cleared and rebuilt on every fillStops call, so it holds only rows this class added.
     */
    protected LinearLayout stopsListView;
    protected LinearLayout passengersParent;
    protected LinearLayout airportView;
    protected PairView holdTimeView;

    /**
     * Assigned in onCreate, so populateBooking must not run before onCreate.
     */
    protected FormatUtilities formatUtilities;

    /**
     * Decides how the price row is shown; populatePrice forwards to it.
     */
    @Inject
    private PopulatePriceStrategy populatePriceStrategy;
    @Inject
    private BookingPropertiesProvider propertiesProvider;

    @Inject
    protected LoginManager loginManager;

    protected Configuration configuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formatUtilities = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities();
        configuration = Configuration.getInstance();
    }

    /**
     * Overriding this overload means views are bound right after inflation without extra calls
     * from subclasses. Other setContentView overloads do not trigger afterContentView.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterContentView();
    }

    /**
     * Protected so subclasses can bind extra views, but they must call super first. Each cast
     * throws ClassCastException if an id belongs to a different view type in the layout.
     */
    protected void afterContentView(){
        passengersView = (PairView) findViewById(R.id.booking_passenger_count);
        fromView = (StopDetailsView) findViewById(R.id.booking_from);
        jobNumberView = (PairView) findViewById(R.id.booking_job_number);
        mapStatusView = (TextView) findViewById(R.id.booking_map_status);
        statusView = (PairView) findViewById(R.id.booking_status);
        priceView = (PairView) findViewById(R.id.booking_price);
        serviceView = (PairView) findViewById(R.id.booking_service);
        instructionsView = (PairView) findViewById(R.id.booking_driver_instructions);
        passengersParent = (LinearLayout) findViewById(R.id.booking_passengers_parent);
        pickupTimeView = (PairView) findViewById(R.id.booking_pickup_time);
        stopsListView = (LinearLayout) findViewById(R.id.booking_to_list);
        mopView = (PairView) findViewById(R.id.booking_payment);
        airportView = (LinearLayout) findViewById(R.id.booking_airport_view);
        referenceView = (PairView) findViewById(R.id.booking_reference);
        landTimeView = (PairView) findViewById(R.id.booking_land_time);
        holdTimeView = (PairView) findViewById(R.id.booking_hold_time);
        flightNumberView = (PairView) findViewById(R.id.booking_flight_number);
        meetingTypeView = (PairView) findViewById(R.id.booking_airport_meeting_type);
    }

    /** Sets a value of a pair view if it's not empty, hides otherwise */
    protected static void setNonEmptyValue(PairView view, String value) {
        // A null value and an empty string are both hidden. A hidden view keeps whatever value it
        // showed before.
        if (StringUtilities.isNullOrEmpty(value)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setValue(value);
        }
    }

    /**
     * A null booking is silently ignored, which leaves any previously shown values on screen.
     */
    void populateBooking(Booking booking) {
        if (booking != null) {

            // Only existing bookings have a status, so a null status marks a preview that has not
            // been submitted yet.
            boolean isNewBooking = booking.getStatus() == null; //i.e. preview

            if (!isNewBooking) {
                jobNumberView.setVisibility(View.VISIBLE);
                jobNumberView.setValue(String.valueOf(booking.getRemoteId()));

                statusView.setVisibility(View.VISIBLE);
                statusView.setValue(formatUtilities.formatBookingStatus(booking.getStatus()));
            } else {
                jobNumberView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
            }

            // Assumes a user is logged in; a null current user would throw here.
            Profile profile = loginManager.getCurrentUser().getProfile();

            populatePrice(booking, isNewBooking);

            BookingStop pickup = booking.getPickupStop();

            // Favourite-adding is offered only for existing bookings. The listener is this
            // activity, whose handler is empty unless a subclass overrides it.
            fromView.setEnableFavouriteAddFunction(!isNewBooking);
            fromView.setStop(pickup, true);
            fromView.setFavouriteClickListener(this);

            fillStops(booking, !isNewBooking);

            setNonEmptyValue(landTimeView, formatUtilities.formatDate(pickup.getScheduledLandingDate(),
                    DateFormat.is24HourFormat(this)));

            // Hold time is shown only when the feature is enabled and the value is positive. For
            // example, 0 gives a null value and the row is hidden, while 15 shows "15" followed by
            // the unit string.
            if(propertiesProvider.isHoldOffEnabled()) {
                String value = null;
                if (pickup.getHoldOffTime() > 0) {
                    value = pickup.getHoldOffTime() + " " + getString(R.string.booking_preview_hold_off_time_value);
                }
                setNonEmptyValue(holdTimeView, value);
            } else {
                holdTimeView.setVisibility(View.GONE);
            }

            setNonEmptyValue(flightNumberView, pickup.getFlightNumber());

            if(propertiesProvider.isMeetWillCallEnabled()) {
                setNonEmptyValue(meetingTypeView, formatUtilities.formatAirportMeetingType(pickup.getAirportMeetingType()));
            } else {
                meetingTypeView.setVisibility(View.GONE);
            }

            // Pickup time and service are set without touching visibility, so the layout must show
            // these rows by default.
            pickupTimeView.setValue(formatUtilities.formatBookingDate(booking.getBookingDate(), DateFormat.is24HourFormat(this)));
            serviceView.setValue(booking.getServiceRecord().getName());

            // Business users who cannot pick a method of payment see their references instead of a
            // payment row.
            boolean businessCanChooseMop = configuration.getBoolean("property_business_account_can_choose_mop", false);

            if(profile == Profile.BUSINESS && !businessCanChooseMop){
                List<Reference> references = booking.getReferencesWithTypes();
                setNonEmptyValue(referenceView, formatUtilities.formatReferences(references));
            } else {
                mopView.setVisibility(View.VISIBLE);

                String mop = formatUtilities.formatPayment(booking.getMethodOfPayment());
                // Card details replace the generic label only for saved credit bookings that have
                // a card attached. Previews and card-less bookings show the formatted payment
                // type.
                if(booking.getMethodOfPayment() == PaymentType.CREDIT && !isNewBooking){
                   CreditCard cc = booking.getCreditCard();
                   if(cc != null){
                       mop = formatUtilities.formatCreditCard(cc);
                   }
                }
                mopView.setValue(mop);

                referenceView.setVisibility(View.GONE);
            }

            setNonEmptyValue(instructionsView, booking.getAdditionalInstructions());

            passengersView.setValue(String.valueOf(booking.getNotZeroPassengerCount()));
            // Clearing first keeps passengers from being duplicated when populateBooking runs
            // again.
            passengersParent.removeAllViews();

            int i = 0;

            // Numbers are added only when there are two or more passengers. The counter advances
            // only for passengers that are actually shown, so numbering stays consecutive. For
            // example, with three passengers and an all-empty second one, the result is "Passenger
            // 1" and "Passenger 2".
            boolean addPassengerNumberPostfix = booking.getPassengers().size() > 1;
            for (Passenger passenger : booking.getPassengers()) {
                final String phone = passenger.getPhone();
                final String name = passenger.getFullName();
                final String email = passenger.getEmail();

                // A passenger with no phone, name or email gets no card at all.
                if (!StringUtilities.allIsNullOrEmpty(phone, name, email)) {
                    View passengerView = getLayoutInflater().inflate(R.layout.v_passenger_preview, null);

                    String title;
                    if (addPassengerNumberPostfix) {
                        title = getString(R.string.booking_passenger) + " " + (++i);
                    }
                    else {
                        title = getString(R.string.booking_passenger);
                    }

                    ((TextView) passengerView.findViewById(R.id.passenger_title)).setText(title);

                    setNonEmptyValue((PairView) passengerView.findViewById(R.id.passenger_name), name);
                    setNonEmptyValue((PairView) passengerView.findViewById(R.id.passenger_phone), phone);
                    setNonEmptyValue((PairView) passengerView.findViewById(R.id.passenger_email), email);
                    passengersParent.addView(passengerView);
                }
            }

        }
    }

    /**
     * Protected hook so subclasses can replace the price handling without changing the injected
     * strategy.
     */
    protected void populatePrice(Booking booking, boolean isNewBooking) {
        populatePriceStrategy.populatePrice(booking, isNewBooking, this);
    }

    /**
     * Adds via stops in order, then the last drop labelled with the "to" string. Each row is
     * preceded by a divider.
     */
    private void fillStops(Booking booking, boolean enableAddFavourite) {
        stopsListView.removeAllViews();

        for (BookingStop stop : booking.getViaStops()) {
            StopDetailsView view = addDropRowView();
            view.setEnableFavouriteAddFunction(enableAddFavourite);
            view.setStop(stop);
            view.setFavouriteClickListener(this);
        }

        BookingStop lastDrop = booking.getLastDrop();
        if (lastDrop != null) {
            StopDetailsView view = addDropRowView();
            view.setEnableFavouriteAddFunction(enableAddFavourite);
            view.setStop(lastDrop);
            view.setKey(getString(R.string.booking_to));
            view.setFavouriteClickListener(this);
        }
    }

    /**
     * Appends a full-width divider and then a stop view to stopsListView, and returns the stop
     * view for the caller to fill. Margins come from dimension resources and are truncated to
     * whole pixels.
     */
    private StopDetailsView addDropRowView() {
        // add divider image because LinearLayout doesn't add dividers programmatically
        ImageView imageView = new ImageView(this, null);
        imageView.setImageResource(R.drawable.list_divider);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stopsListView.addView(imageView, params);

        // add stop view
        StopDetailsView view = new StopDetailsView(this, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int verticalMargin = (int) getResources().getDimension(R.dimen.li_margin);
        int horizontalMargin = (int) getResources().getDimension(R.dimen.li_margin_large);
        lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        stopsListView.addView(view, lp);

        return view;
    }

    /**
     * No action by default; subclasses that allow favourites override this.
     */
    @Override
    public void onAddFavoriteClick(BookingStop stop) {

    }

    /**
     * The strategy receives the activity so it can find and update the price row itself.
     */
    public interface PopulatePriceStrategy {
        public void populatePrice(Booking booking, boolean isNewBooking, Activity activity);
    }

    /**
     * Shows an estimated price only for previews and cancelled bookings whose total is non-zero.
     * For example, a confirmed booking hides the row, a preview totalling 0 hides it too, and a
     * preview totalling 12.5 shows the formatted currency.
     */
    public static class GtcPopulatePriceStrategy implements PopulatePriceStrategy {

        @Inject
        protected BookingPropertiesProvider propertiesProvider;

        @Override
        public void populatePrice(Booking booking, boolean isNewBooking, Activity activity) {
            // Looks the view up by id rather than using the activity's field, so it works with any
            // Activity whose layout has this id.
            PairView priceView = (PairView) activity.findViewById(R.id.booking_price);

            boolean priceVisible = false;
            if (isNewBooking || BookingBusinessLogic.isCancelled(booking.getStatus())) {
                // show estimated price only for preview bookings or cancelled
                Price price = booking.getPrice();
                double totalPrice = price.getTotalPrice();

                // Uses exact comparison with zero, so any non-zero total, negative included, makes
                // the row visible.
                priceVisible = totalPrice != 0;
                if (priceVisible) {
                    priceView.setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().formatCurrency(totalPrice));
                }
            }
            priceView.setVisibility(priceVisible ? View.VISIBLE : View.GONE);
        }
    }

}
