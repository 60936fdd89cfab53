/*
 * Runs the screen where a user puts together a new booking: pickup, drops, time, passenger,
 * references, payment, service, passenger count, airport details and driver instructions. The
 * Booking is held by a BookingHolder that is created in onCreate and saved with the instance
 * state. Click, selection and time listeners write straight into that Booking, and onResume
 * corrects its stops and copies every value back into the views. Addresses, passengers and
 * references are edited in other activities started for a result, and their results are folded
 * into the Booking before the next onResume refreshes the screen. Three loaders fill the service,
 * reference and payment spinners, and the next menu item validates the Booking and opens the
 * booking details screen with it.
 */
package com.valmelia.booking.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.EntityLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.decorators.BookingHolder;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.TimePickerDialogFragment;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.AirportMeetingType;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingDate;
import com.valmelia.booking.lib.model.BookingService;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.Passenger;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.Reference;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.services.BookingPropertiesProvider;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.services.SpecialAddressProvider;
import com.valmelia.booking.lib.services.location.BLocationServiceWrapper;
import com.valmelia.booking.lib.services.merge.AddressCorrector;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.BookingServiceDao;
import com.valmelia.booking.lib.store.database.ReferenceTypeDao;
import com.valmelia.booking.lib.utils.FormatUtilities;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.IdGenerator;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.BReceiver;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.utils.conf.IConfigurationManager;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.ClickablePairView;
import com.valmelia.booking.lib.view.ComboPairView;
import com.valmelia.booking.lib.view.EditablePairView;
import com.valmelia.booking.lib.view.LabeledDrawable;
import com.valmelia.booking.lib.view.PairView;
import com.valmelia.booking.lib.view.TextWatchAdapter;
import com.valmelia.booking.lib.view.adapters.ServiceAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * The activity is its own listener for pair clicks, spinner selection changes, drop removal, time
 * changes and loader callbacks, so each callback works out its source from a view id or a loader
 * id.
 */
@BActionBar(menu = R.menu.ab_next)
@BReceiver("com.dalmerio.booking.android.extra.services_updated")
@MenuToTextMapping(menuItemIds = { R.id.menu_next },
                   menuLabelIds = { R.string.menu_next },
                   menuLabelAlign = LabeledDrawable.LEFT)
@ContentView(R.layout.a_create_booking)
public class CreateBookingActivity extends BaseActivity implements ClickablePairView.OnPairClickListener,
        LoaderManager.LoaderCallbacks, ComboPairView.OnChangeSelectionListener, PairView.OnRemoveListener,
        TimePickerDialogFragment.OnTimeChangeListener {

    // Request codes passed to openForResult and dispatched again in onActivityResult, so each one
    // must stay distinct.
    private static final int ACTIVITY_REQUEST_ADDRESS = 1;
    private static final int ACTIVITY_REQUEST_PASSENGER = 2;
    private static final int ACTIVITY_REQUEST_REFERENCE = 3;

    // Intent extra keys shared with the address, passenger and reference screens; the same keys
    // are read back from result intents and, in afterInit, from the start intent.
    public static final String EXTRA_ADDRESS = "com.dalmerio.booking.android.extra.address";
    public static final String EXTRA_PASSENGER = "com.dalmerio.booking.android.extra.passenger";

    public static final String EXTRA_STOP_TYPE = "com.dalmerio.booking.android.extra.stop_type";
    public static final String EXTRA_STOP_ID = "com.dalmerio.booking.android.extra.stop_id";

    public static final String EXTRA_REFERENCE_TYPES = "com.dalmerio.booking.android.extra.reference_types";
    public static final String EXTRA_REFERENCES = "com.dalmerio.booking.android.extra.references";

    // Loader ids; onCreateLoader and onLoadFinished switch on them and throw
    // IllegalArgumentException for any other id.
    private static final int LOAD_SERVICES = 0;
    private static final int LOAD_REFERENCES = 1;
    private static final int LOAD_PAYMENTS = 2;

    // Lets an adapter hold an enabled flag for the rows it draws; HoldOffTimeAdapter applies the
    // flag in getView.
    public interface EnabledAdapter {
        public void setEnabled(boolean enabled);
    }

    private static final String TAG = StringUtilities.tag(CreateBookingActivity.class);

    // Maps the generated id of each drop row in stopListView to its BookingStop, and the trailing
    // empty row, used to add a drop, to null; onPairClick and onRemove use it to tell drop rows
    // from the fixed views and to find their stop.
    private Map<Integer, BookingStop> dropsMap = new TreeMap<Integer, BookingStop>();

    // Owns the Booking being edited and carries it across instance-state saves; every read of the
    // booking in this class goes through getCurrentBooking.
    private BookingHolder bookingHolder;

    @InjectView(R.id.booking_service) ComboPairView bookingServiceView;
    @InjectView(R.id.booking_from) ClickablePairView fromView;
    @InjectView(R.id.booking_stop_list) LinearLayout stopListView;

    @InjectView(R.id.booking_pickup_time) protected ClickablePairView pickupTimeView;

    @InjectView(R.id.booking_passenger) ClickablePairView bookingPassengerView;

    @InjectView(R.id.booking_reference) ClickablePairView referenceView;
    @InjectView(R.id.booking_payment) ComboPairView bookingPaymentView;
    @InjectView(R.id.booking_passenger_count) ComboPairView bookingPassengerCountView;
    @InjectView(R.id.booking_driver_instructions) EditText instructionsView;

    // Airport group, shown in place of pickupTimeView only when the pickup stop is an airport; see
    // setAirportItemsVisible.
    @InjectView(R.id.booking_airport_view) LinearLayout airportView;
    @InjectView(R.id.booking_land_time) protected ClickablePairView landingTimeView;
    @InjectView(R.id.booking_flight_number) EditablePairView flightNumberView;
    @InjectView(R.id.booking_hold_time) protected ComboPairView holdTimeView;
    @InjectView(R.id.ll_hold_time_divider) protected View holdTimeViewDivider;
    @InjectView(R.id.booking_meet) protected ComboPairView meetCallView;

    @InjectView(R.id.booking_footer_note)
    TextView bookingFooterNoteView;

    @InjectView(R.id.booking_meet_divider) protected View meetCallDivView;

    @InjectView(R.id.booking_references_view) LinearLayout referencesParentView;
    @InjectView(R.id.booking_payment_view) LinearLayout paymentParentView;

    @Inject private BookingDataBaseHelper dbHelper;
    @Inject private LoginManager loginManager;
    @Inject protected BookingPropertiesProvider propertiesProvider;

    // Both are set in onCreate before afterInit runs; loadData reads configuration and
    // onChangeTime uses formatUtilities, so neither may be used earlier.
    protected Configuration configuration;
    protected FormatUtilities formatUtilities;

    // Supplies ids for the drop rows built at runtime, and the dropsMap keys are these ids.
    private IdGenerator idGenerator = new IdGenerator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the injected views and fields exist; the holder must be
        // created and restored before afterInit, which reads the booking in onAddressResult and
        // fillStops.
        super.onCreate(savedInstanceState);
        bookingHolder = BookingHolder.createInstance(this);
        bookingHolder.onCreate(savedInstanceState);
        formatUtilities = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities();
        configuration = Configuration.getInstance();
        afterInit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the booking so that onCreate of a recreated activity gets it back through the
        // holder.
        bookingHolder.onSaveInstanceState(outState);
    }

    public Booking getCurrentBooking() {
        return bookingHolder.getCurrentBooking();
    }

    // Sets up the screen once per creation: it applies an address passed in the start intent,
    // builds the drop rows, sets the spinner adapters, shows or hides the optional rows, wires
    // listeners and then starts the loaders. Adapters are set before configureListeners and
    // loadData so that later selection and load callbacks find them in place.
    void afterInit() {
        // if created immediately after assign address
        Intent startIntent = getIntent();
        if (getIntent().hasExtra(EXTRA_ADDRESS)) {
            onAddressResult(RESULT_OK, getIntent());
            // The address extras are removed once applied, so a later read of this intent does not
            // add the same stop again.
            startIntent.removeExtra(EXTRA_ADDRESS);
            startIntent.removeExtra(EXTRA_STOP_ID);
            startIntent.removeExtra(EXTRA_STOP_TYPE); 
        }

        fillStops();

        // The service and payment adapters start empty; onLoadFinished fills them once the loaders
        // return.
        bookingServiceView.setAdapter(new ServiceAdapter(this, new ArrayList<BookingService>()));
        bookingPaymentView.setAdapter(new PaymentTypeAdapter(this, new ArrayList<PaymentType>()));

        bookingPassengerCountView.setAdapter(new PassengerCountAdapter(this));

        meetCallView.setAdapter(new MeetCallAdapter(this));

        // Hold-off has both its row and its divider hidden when disabled; populateHoldOffTime
        // checks the same property before touching the spinner.
        if (propertiesProvider.isHoldOffEnabled()) {
            holdTimeViewDivider.setVisibility(View.VISIBLE);
            holdTimeView.setVisibility(View.VISIBLE);
            holdTimeView.setAdapter(new HoldOffTimeAdapter(this));
        } else {
            holdTimeViewDivider.setVisibility(View.GONE);
            holdTimeView.setVisibility(View.GONE);
        }

        String noteText = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().getMessageWithPhone
                (R.string.booking_footer_note);

        bookingFooterNoteView.setText(noteText);

        // don't shown if text is empty
        if (StringUtilities.isNullOrEmpty(noteText)) {
            bookingFooterNoteView.setVisibility(View.GONE);
        } else {
            bookingFooterNoteView.setVisibility(View.VISIBLE);
        }

        boolean showMeetCall = propertiesProvider.isMeetWillCallEnabled();
        meetCallView.setVisibility(showMeetCall ? View.VISIBLE : View.GONE);
        meetCallDivView.setVisibility(showMeetCall ? View.VISIBLE : View.GONE);

        configureListeners();

        loadData();
    }

    // The services loader always starts. A business user starts the references loader, and the
    // payments loader only when property_business_account_can_choose_mop is true; every other
    // profile always starts the payments loader. populatePaymentType applies the same profile and
    // property test.
    private void loadData() {
        LoaderManager loaderManager = getSupportLoaderManager();
        loaderManager.initLoader(LOAD_SERVICES, null, this);

        if (loginManager.getCurrentUser().getProfile() == Profile.BUSINESS) {
            loaderManager.initLoader(LOAD_REFERENCES, null, this);
            if (configuration.getBoolean("property_business_account_can_choose_mop", false)) {
                loaderManager.initLoader(LOAD_PAYMENTS, null, this);
            }
        } else {
            loaderManager.initLoader(LOAD_PAYMENTS, null, this);
        }
    }

    @Override
    protected void onResume() {
        BLocationServiceWrapper.getInstance(this).start();
        Booking booking = getCurrentBooking();
        correctBookingStops(booking);
        populateBooking(booking);
        super.onResume();
    }

    // Leaves the stops as they are when the favourites could not be read.
    private void correctBookingStops(Booking booking) {
        AddressCorrector addressCorrector = getCorrector();
        if (addressCorrector != null) {
            addressCorrector.correct(booking.getStops());
        }
    }

    // Builds an AddressCorrector from the stored favourite addresses. If the query throws
    // SQLException it logs the error and returns null, so callers must check for null.
    private AddressCorrector getCorrector() {
        AddressCorrector corrector;
        try {
            SpecialAddressProvider specialAddressProvider = new SpecialAddressProvider(dbHelper);
            List<SpecialAddress> favourites = specialAddressProvider.getFavorites();
            corrector = new AddressCorrector(favourites);
        } catch (SQLException e) {
            ApplicationLog.e(TAG, "error", e);
            corrector = null;
        }
        return corrector;
    }

    @Override
    protected void onPause() {
        // The instructions text is the one value no listener writes into the booking, so it is
        // copied here and again in prepareBookingForPricing before moving on.
        super.onPause();
        instructionsView.clearFocus();
        Booking currentBooking = getCurrentBooking();
        if (currentBooking != null) {
            setInstructions(currentBooking);
        }
    }

    // Copies every booking field into its view and does nothing for a null booking. Airport fields
    // are filled only for an airport pickup, and the hold-off spinner is disabled when the landing
    // date is ASAP.
    protected void populateBooking(Booking booking) {
        if (booking != null) {

            pickupTimeView.setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities()
                    .formatBookingDate(booking.getBookingDate(), DateFormat.is24HourFormat(this)));

            BookingStop pickupStop = booking.getPickupStop();

            if (pickupStop != null) {
                fromView.setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities()
                        .formatBookingStop(this, pickupStop));
                if (pickupStop.isAirport()) {
                    landingTimeView.setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities()
                        .formatLandingDate(pickupStop.getLandingDate(), DateFormat.is24HourFormat(this)));
                    flightNumberView.setValue(pickupStop.getFlightNumber());
                    holdTimeView.setEnabled(!pickupStop.getLandingDate().isAsap());

                    populateHoldOffTime(pickupStop.getHoldOffTime());

                    MeetCallAdapter adapter = (MeetCallAdapter) meetCallView.getAdapter();
                    if (adapter != null) {
                        // getPosition returns -1 when the stored meeting type is not one of the
                        // adapter's three entries, for example when it is null; an error is then
                        // logged and the selection is left as it was.
                        int pos = adapter.getPosition(pickupStop.getAirportMeetingType());
                        if (pos < 0) {
                            ApplicationLog.e(TAG, "airport meeting type is null");
                        } else {
                            meetCallView.setSelectPosition(pos);
                        }
                    }
                }
            }

            // Drop rows are rebuilt on each populate so stops added or removed in the address
            // screen appear.
            fillStops();

            setAirportItemsVisible(pickupStop != null && pickupStop.isAirport());

            referenceView.setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities()
                    .formatReferenceValues(booking.getReferencesWithTypes()));

            populatePaymentType(booking.getMethodOfPayment());

            populateService(booking);

            // Passenger information
            Passenger passenger = booking.getFirstPassenger();
            if (passenger != null) {
                bookingPassengerView.setValue(passenger.getFullName());
            }

            // Number of passengers
            int position = booking.getNotZeroPassengerCount() - 1;
            if (position >= bookingPassengerCountView.getAdapter().getCount()) {
                position = 0;
            }

            bookingPassengerCountView.setSelectPosition(position);

            instructionsView.setText(booking.getAdditionalInstructions());
        }
    }

    // Acts only for a non-business user, or for a business user when business accounts may choose
    // the method of payment. It selects the booking's payment if the adapter holds it. For a
    // business user the row is made visible only with two or more choices; with exactly one, that
    // choice is written into the booking without showing the row, and with none nothing changes.
    private void populatePaymentType(PaymentType paymentType) {
        boolean businessAccountCanChooseMop =
                configuration.getBoolean("property_business_account_can_choose_mop", false);
        if (loginManager.getCurrentUser().getProfile() != Profile.BUSINESS || businessAccountCanChooseMop) {
            PaymentTypeAdapter adapter = (PaymentTypeAdapter) bookingPaymentView.getAdapter();
            if (paymentType != null) {
                int position = adapter.getPosition(paymentType);
                if (position >= 0) {
                    bookingPaymentView.setSelectPosition(position);
                }
            }

            if (loginManager.getCurrentUser().getProfile() == Profile.BUSINESS) {
                if (adapter.getCount() > 1) {
                    paymentParentView.setVisibility(View.VISIBLE);
                } else if (adapter.getCount() == 1) {
                    getCurrentBooking().setMethodOfPayment(adapter.getItem(0));
                }
            } else {
                paymentParentView.setVisibility(View.VISIBLE);
            }
        }
    }

    // The position starts from the adapter's equality lookup, then any item with the same remote
    // id overrides it, the last match winning; so a service with an equal remote id selects its
    // row even when the objects are not equal. Nothing is selected when neither finds the service.
    private void populateService(Booking booking) {
        BookingService service = booking.getServiceRecord();
        if (service != null) {
            ServiceAdapter adapter = (ServiceAdapter) bookingServiceView.getAdapter();
            int position = adapter.getPosition(service);
            for (int i = 0; i < adapter.getCount(); i++) {
                BookingService s = adapter.getItem(i);
                if (Utilities.safeEquals(s.getRemoteId(), service.getRemoteId())) {
                    position = i;
                }
            }
            if (position >= 0) {
                bookingServiceView.setSelectPosition(position);
            }
        }
    }

    // Rebuilds the drop rows from the booking: one deletable row per drop, all labelled via except
    // the last, which is labelled to, then a trailing empty to row mapped to null for adding a
    // drop. With two drops this gives via, to and the empty row; with one drop the single to row
    // cannot be deleted. The rebuild is skipped when every drop already has a row and the null row
    // is present.
    private void fillStops() {
        Booking booking = getCurrentBooking();
        if (dropsMap.values().containsAll(booking.getDrops()) && dropsMap.values().contains(null)) {
            return;
        }

        stopListView.removeAllViews();
        ClickablePairView newRow = null;
        List<BookingStop> drops = booking.getDrops();
        for (BookingStop stop : drops) {
            newRow = addDropRowView();

            newRow.setOnPairClickListener(this);
            newRow.setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().formatBookingStop(this,
                    stop));
            newRow.setDeletable(true);
            newRow.setOnRemoveListener(this);
            dropsMap.put(newRow.getId(), stop);
        }
        // from and to have key To
        if (drops.size() > 0) {
            // After the loop newRow is the last drop, which gets the to label.
            newRow.setKey(getString(R.string.booking_to));
            // delete button on the 1st element makes no sense
            if (drops.size() == 1) {
                newRow.setDeletable(false);
            }
        }

        // The trailing row has no value and is never deletable; clicking it opens the address
        // screen with stop id 0.
        newRow = addDropRowView();
        newRow.setKey(getString(R.string.booking_to));
        newRow.setOnPairClickListener(this);

        dropsMap.put(newRow.getId(), null);
    }

    // Appends a divider image and then a new via row with a fresh generated id, so each drop takes
    // two children of stopListView; onRemove relies on this pairing when it removes the divider
    // just before a row.
    private ClickablePairView addDropRowView() {
        ImageView image = new ImageView(this, null);
        image.setImageResource(R.drawable.list_divider);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        stopListView.addView(image, imageParams);

        ClickablePairView pairView = new ClickablePairView(this, null);
        pairView.setKey(getString(R.string.booking_via));

        pairView.setWrap(false);
        LinearLayout.LayoutParams pairParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The id must be unique among the views so dropsMap keys cannot collide with the fixed
        // layout ids used in onPairClick.
        int generatedId = idGenerator.generateViewId(this);
        pairView.setId(generatedId);

        int margin = (int) getResources().getDimension(R.dimen.li_margin);
        int marginLarge = (int) getResources().getDimension(R.dimen.li_margin_large);
        pairParams.setMargins(marginLarge, margin, marginLarge, margin);
        stopListView.addView(pairView, pairParams);
        return pairView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The next item starts validation and navigation; every other item is left to the base
            // class.
            case R.id.menu_next:
                prepareBookingForPricing();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    // prepareForBooking runs before validateBooking, and a ValidationException from either is
    // shown in an alert while the screen stays open. Only on success are the instructions copied,
    // location updates stopped and the booking details screen opened with the booking.
    void prepareBookingForPricing() {
        try {
            Booking booking = getCurrentBooking();
            BookingBusinessLogic.prepareForBooking(booking, dbHelper);
            BookingBusinessLogic.validateBooking(booking, dbHelper);

            setInstructions(booking);

            BLocationServiceWrapper.getInstance(this).stop();
            getNavigationManager().open(new NavigationToken("booking_details_activity")
                    .putParam("com.dalmerio.booking.android.extra.booking", booking));

        } catch (ValidationException ve) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.create(ve);
            showDialog(alertDialogFragment);
        }
    }

    private void setInstructions(Booking booking) {
        booking.setAdditionalInstructions(instructionsView.getText().toString());
    }

    private void configureListeners() {
        fromView.setOnPairClickListener(this);

        pickupTimeView.setOnPairClickListener(this);

        bookingPassengerView.setOnPairClickListener(this);

        landingTimeView.setOnPairClickListener(this);

        referenceView.setOnPairClickListener(this);

        holdTimeView.setSelectionListener(this);

        bookingServiceView.setSelectionListener(this);

        bookingPaymentView.setSelectionListener(this);

        bookingPassengerCountView.setSelectionListener(this);

        meetCallView.setSelectionListener(this);

        // Each edit of the flight number goes straight into the pickup stop, which must not be
        // null when the field changes.
        flightNumberView.setOnTextChangeListener(new TextWatchAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                BookingStop pickupStop = getCurrentBooking().getPickupStop();
                pickupStop.setFlightNumber(s.toString());
            }
        });
    }

    // Pickup time and landing time both open this dialog seeded with the booking date;
    // onChangeTime decides from the pickup stop which value the chosen time updates.
    void showTimeDialog() {
        TimePickerDialogFragment timePickerDialogFragment =
                TimePickerDialogFragment.createTimeDialogFragment(getCurrentBooking().getBookingDate().getDate());
        showDialog(timePickerDialogFragment);
    }

    @Override
    public void onPairClick(View view) {
        // Drop rows have generated ids, so they are looked up in dropsMap before the switch on
        // fixed layout ids. The trailing row maps to null and sends stop id 0, as does a missing
        // pickup stop.
        int src = view.getId();
        // if onClick from drop pairView
        if (dropsMap.keySet().contains(src)) {
            // if pairview isn't last
            BookingStop stop = dropsMap.get(src);
            long stopId = stop != null ? dropsMap.get(src).getRemoteId() : 0;
            openActivityToSelectAddress(stopId, BookingStop.StopType.DROP);
            return;
        }
        switch (view.getId()) {
            case R.id.booking_from: {
                BookingStop pickupStop = getCurrentBooking().getPickupStop();
                long stopId = pickupStop != null ? pickupStop.getRemoteId() : 0;
                openActivityToSelectAddress(stopId, BookingStop.StopType.PICKUP);
                break;
            }

            case R.id.booking_pickup_time:
                showTimeDialog();
                break;

            case R.id.booking_passenger: {
                NavigationToken token = new NavigationToken(PassengerInfoActivity.class)
                        .putParam(EXTRA_PASSENGER, getCurrentBooking().getFirstPassenger());
                getNavigationManager().openForResult(token, ACTIVITY_REQUEST_PASSENGER);
                break;
            }

            case R.id.booking_land_time:
                showTimeDialog();
                break;

            case R.id.booking_reference: {
                List<Reference> references = getCurrentBooking().getReferencesWithTypes();
                NavigationToken token = new NavigationToken(ReferenceActivity.class);
                // The references extra is added only when the booking has at least one reference.
                if (!Utilities.isNullOrEmpty(references)) {
                    token.putParam(EXTRA_REFERENCES, new ArrayList<Reference>(references));
                }
                getNavigationManager().openForResult(token, ACTIVITY_REQUEST_REFERENCE);
                break;
            }
            default:
                // Any other clicked view id is unexpected and throws.
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onRemove(View view) {
        // Removes the stop from the booking, then the divider added just before the row, then the
        // row and its map entry. For example, with the row at child 3 the divider at child 2 is
        // removed first, and removeView still finds the row by reference. Ids not in dropsMap are
        // ignored.
        if (dropsMap.keySet().contains(view.getId())) {

            BookingStop stop = dropsMap.get(view.getId());

            BookingBusinessLogic.removeStop(getCurrentBooking(), stop);

            int childIndex = stopListView.indexOfChild(view);

            if ((childIndex - 1) >= 0) {
                stopListView.removeViewAt(childIndex - 1);
            }
            stopListView.removeView(view);

            dropsMap.remove(view.getId());
            // The rows left are rebuilt, so the last drop takes the to label and a single drop
            // loses its delete button.
            dropsMap.clear();
            fillStops();
        }
    }

    @Override
    public void onReceiveUpdate(String action) {
        super.onReceiveUpdate(action);
        Loader loader = getSupportLoaderManager().getLoader(LOAD_SERVICES);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    // Stores the chosen hold-off on the pickup stop, which must exist, then moves the spinner to
    // match.
    private void handleHoldOffTime(int holdOff) {
        getCurrentBooking().getPickupStop().setHoldOffTime(holdOff);
        populateHoldOffTime(holdOff);
    }

    /**
     * Selects the hold off time in the spinner, in steps of 10.
     */
    protected void populateHoldOffTime(int holdOff) {
        if (propertiesProvider.isHoldOffEnabled()) {
            // Example: 25 minutes gives 25 / 10 = 2, the 20 entry; limit keeps the position
            // between 0 and the last adapter index.
            int position = holdOff / 10;
            position = Utilities.limit(position, 0, holdTimeView.getAdapter().getCount() - 1);
            holdTimeView.setSelectPosition(position);
        }
    }

    // onAddressResult reads the stop type, stop id and address from the result intent under these
    // same keys.
    private void openActivityToSelectAddress(long stopId, BookingStop.StopType type) {
        NavigationToken token = new NavigationToken(FindAddressActivity.class)
                .putParam(EXTRA_STOP_TYPE, type.name())
                .putParam(EXTRA_STOP_ID, stopId)
                .putParam("com.dalmerio.booking.android.intent.extra.activity_mode", IConfigurationManager.MODE_NB);
        getNavigationManager().openForResult(token, ACTIVITY_REQUEST_ADDRESS);
    }

    protected void setAirportItemsVisible(boolean visible) {
        // Airport details and pickup time are never shown together; an airport pickup is timed by
        // its landing date instead.
        airportView.setVisibility(visible ? View.VISIBLE : View.GONE);
        pickupTimeView.setVisibility(!visible ? View.VISIBLE : View.GONE);
    }

    private void setReferencesVisible(boolean visible) {
        referencesParentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Each loader's loadInBackground runs off the main thread. A SQLException in the service or
    // reference query is logged and yields an empty list; the payments loader returns whatever the
    // properties provider gives.
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        EntityLoader loader;
        switch (id) {
            case LOAD_SERVICES:
                loader = new EntityLoader<List<BookingService>>(this) {
                    @Override
                    public List<BookingService> loadInBackground() {
                        List<BookingService> list;
                        try {
                            BookingServiceDao dao = dbHelper.getDao(BookingService.class);
                            list = dao.queryActiveServices();
                        } catch (SQLException e) {
                            ApplicationLog.e(TAG, "can't obtain services", e);
                            list = Collections.emptyList();
                        }
                        return list;
                    }
                };
                break;
            case LOAD_REFERENCES:
                loader = new EntityLoader<List<ReferenceType>>(this) {
                    @Override
                    public List<ReferenceType> loadInBackground() {
                        List<ReferenceType> list;
                        try {
                            ReferenceTypeDao dao = dbHelper.getDao(ReferenceType.class);
                            list = dao.queryActiveReferenceTypes();
                        } catch (SQLException e) {
                            ApplicationLog.e(TAG, "error", e);
                            list = Collections.emptyList();
                        }
                        return list;
                    }
                };
                break;
            case LOAD_PAYMENTS:
                loader = new EntityLoader<List<PaymentType>>(this) {
                    @Override
                    public List<PaymentType> loadInBackground() {
                        return propertiesProvider.getAvailablePayments();
                    }
                };
                break;
            default:
                throw new IllegalArgumentException();
        }
        return loader;
    }

    // After filling an adapter it reselects the booking's current value, since no selection could
    // be made while the adapter was empty. The reference types are only counted: an empty list
    // hides the whole references group.
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case LOAD_SERVICES:
                List<BookingService> services = (List<BookingService>) data;
                ServiceAdapter adapter = (ServiceAdapter) bookingServiceView.getAdapter();
                adapter.addAllServices(services);
                populateService(getCurrentBooking());
                break;
            case LOAD_REFERENCES:
                List referenceTypes = (List) data;
                setReferencesVisible(!referenceTypes.isEmpty());
                break;
            case LOAD_PAYMENTS:
                List<PaymentType> paymentTypes = (List<PaymentType>) data;
                PaymentTypeAdapter paymentTypeAdapter = (PaymentTypeAdapter) bookingPaymentView.getAdapter();
                // Clearing first makes a reload replace the payment list instead of appending to
                // it.
                paymentTypeAdapter.clear();
                paymentTypeAdapter.addAll(paymentTypes);
                populatePaymentType(getCurrentBooking().getMethodOfPayment());
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    // Entries 0 to 50 in steps of 10 match the division by 10 in populateHoldOffTime. The closed
    // spinner shows the value with a label string and the drop-down shows the bare number; getView
    // enables or disables the drawn row's children according to the flag.
    private static class HoldOffTimeAdapter extends SimpleSpinnerAdapter<Integer> implements EnabledAdapter {

        private boolean enabled = true;

        public HoldOffTimeAdapter(Context context) {
            super(context, new Integer[] { 0, 10, 20, 30, 40, 50 });
        }

        @Override
        protected String getStringRepresentation(int position, int type) {
            String s;
            switch (type) {
                case REGULAR:
                    s = getItem(position) + " " + getContext().getString(R.string.booking_collect_time_val);
                    break;
                case DROP_DOWN:
                    s = String.valueOf(getItem(position));
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return s;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Utilities.enableDisableViewGroup((ViewGroup) view, enabled);
            return view;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

    }

    // Entries are passenger totals; onChangeSelection stores the total minus one as additional
    // passengers, and populateBooking selects total minus one as the position.
    private static class PassengerCountAdapter extends SimpleSpinnerAdapter<Integer> {

        public PassengerCountAdapter(Context context) {
            super(context, new Integer[] { 1, 2, 3, 4 });
        }

        @Override
        protected String getStringRepresentation(int position, int type) {
            return String.valueOf(getItem(position));
        }

    }

    // Starts with an empty list that onLoadFinished fills; rows are formatted with formatPayment.
    private static class PaymentTypeAdapter extends SimpleSpinnerAdapter<PaymentType> {

        public PaymentTypeAdapter(Context context, List<PaymentType> types) {
            super(context, new ArrayList<PaymentType>());
        }

        @Override
        protected String getStringRepresentation(int position, int type) {
            return FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().formatPayment(getItem(position));
        }

    }

    // populateBooking finds the stored meeting type by value with getPosition, so a type missing
    // from this list cannot be selected.
    private static class MeetCallAdapter extends SimpleSpinnerAdapter<AirportMeetingType> {

        public MeetCallAdapter(Context context) {
            super(context, new AirportMeetingType[] { AirportMeetingType.EMPTY, AirportMeetingType.MEET_GREET,
                                                      AirportMeetingType.WILL_CALL });
        }

        @Override
        protected String getStringRepresentation(int position, int type) {
            return FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().formatAirportMeetingType
                    (getItem(position));
        }

    }

    // Inflates one layout for the closed spinner and another for drop-down rows, and lets
    // subclasses supply the text through getStringRepresentation, told which kind of row is being
    // drawn.
    public static abstract class SimpleSpinnerAdapter<T> extends ArrayAdapter<T> {

        protected static final int REGULAR = 1;
        protected static final int DROP_DOWN = 2;

        private static final int I_LAYOUT = R.layout.i_simple_li;
        private static final int I_DROP_DOWN_LAYOUT = R.layout.i_simple_drop_down_li;

        protected abstract String getStringRepresentation(int position, int type);

        public SimpleSpinnerAdapter(Context context, T[] items) {
            super(context, I_LAYOUT, items);
        }

        public SimpleSpinnerAdapter(Context context, List<T> items) {
            super(context, I_LAYOUT, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, I_LAYOUT);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, I_DROP_DOWN_LAYOUT);
        }

        /**
         * Reuses convertView when one is given; either layout must contain a TextView with id
         * title. The layout passed in decides whether REGULAR or DROP_DOWN is asked for.
         */
        private View createViewFromResource(int position, View convertView, ViewGroup parent, int layout) {
            if (convertView == null) {
                convertView = ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, parent, false);
            }
            TextView tv = ((TextView) convertView.findViewById(R.id.title));
            tv.setText(getStringRepresentation(position, layout == I_LAYOUT ? REGULAR : DROP_DOWN));
            return convertView;
        }

        /**
         * With notify-on-change off, each add does not redraw the spinner; the single
         * notifyDataSetChanged at the end notifies once and, as ArrayAdapter does, turns
         * notify-on-change back on.
         */
        @Override
        public void addAll(Collection<? extends T> collection) {
            // do not notify of data changes
            setNotifyOnChange(false);

            // ArrayAdapter.addAll is only available from API 11
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.addAll(collection);
            } else {
                for (T obj : collection) {
                    add(obj);
                }
            }

            // notify of data changes
            notifyDataSetChanged();
        }
    }

    @Override
    public void onChangeSelection(int sourceId, int position) {
        switch (sourceId) {
            case R.id.booking_hold_time: {
                handleHoldOffTime((Integer) holdTimeView.getAdapter().getItem(position));
                break;
            }
            case R.id.booking_service: {
                BookingService service = (BookingService) bookingServiceView.getAdapter().getItem(position);
                getCurrentBooking().setServiceRecord(service);
                break;
            }
            case R.id.booking_payment: {
                PaymentType paymentType = (PaymentType) bookingPaymentView.getAdapter().getItem(position);
                getCurrentBooking().setMethodOfPayment(paymentType);
                break;
            }
            case R.id.booking_passenger_count: {
                Integer count = (Integer) bookingPassengerCountView.getAdapter().getItem(position);
                getCurrentBooking().setAdditionalPassengers(count - 1);
                break;
            }
            case R.id.booking_meet: {
                AirportMeetingType airportMeetingType = (AirportMeetingType)
                        meetCallView.getAdapter().getItem(position);
                getCurrentBooking().getPickupStop().setAirportMeetingType(airportMeetingType);

                break;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onChangeTime(BookingDate date) {
        // update booking date
        Booking booking = getCurrentBooking();
        BookingStop pickupStop = booking.getPickupStop();
        if (pickupStop != null && pickupStop.isAirport()) {
            if (date.isAsap()) {
                pickupStop.setScheduledLandingDate(null);
                // reset hold off time
                pickupStop.setHoldOffTime(0);

                holdTimeView.setEnabled(false);
                populateHoldOffTime(0);
            } else {
                pickupStop.setScheduledLandingDate(date.getDate());

                holdTimeView.setEnabled(true);
                populateHoldOffTime(pickupStop.getHoldOffTime());
            }

            landingTimeView.setValue(formatUtilities.formatLandingDate(date, DateFormat.is24HourFormat(this)));
        } else {
            booking.setBookingDate(date);
            pickupTimeView.setValue(formatUtilities.formatBookingDate(date, DateFormat.is24HourFormat(this)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_ADDRESS:
                onAddressResult(resultCode, data);
                break;
            case ACTIVITY_REQUEST_PASSENGER:
                onPassengerResult(resultCode, data);
                break;
            case ACTIVITY_REQUEST_REFERENCE:
                onReferenceResult(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // Adds the returned passenger to the booking. For an anonymous user, each invalid phone, email
    // or name in the stored user details is replaced from the passenger, and the details are saved
    // once if anything changed. Phone and email are also copied onto the booking, the name is not.
    void onPassengerResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Booking booking = getCurrentBooking();

            Passenger passenger = data.getParcelableExtra(EXTRA_PASSENGER);
            booking.addPassenger(passenger);

            UserDetails details = loginManager.getCurrentUser();
            if (details.getProfile() == Profile.ANONYMOUS) {
                boolean update = false;
                if (!BookingBusinessLogic.isPhoneValid(details.getPhone())) {
                    details.setPhone(passenger.getPhone());
                    booking.setPhone(passenger.getPhone());
                    update = true;
                }
                if (!BookingBusinessLogic.isEmailValid(true, details.getEmail())) {
                    details.setEmail(passenger.getEmail());
                    booking.setEmail(passenger.getEmail());
                    update = true;
                }
                if (!BookingBusinessLogic.isNameValid(details.getName())) {
                    details.setName(passenger.getFullName());
                    update = true;
                }

                if (update) {
                    loginManager.saveUserDetails(details);
                }
            }
        }
    }

    // Both lists replace the booking's own; getParcelableArrayListExtra gives null for an extra
    // that is absent.
    void onReferenceResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            List<Reference> references = data.getParcelableArrayListExtra(EXTRA_REFERENCES);
            List<ReferenceType> referenceTypes = data.getParcelableArrayListExtra(EXTRA_REFERENCE_TYPES);

            Booking curBooking = getCurrentBooking();
            curBooking.setReferences(references);
            curBooking.setReferenceTypes(referenceTypes);
        }
    }

    // Also called from afterInit with the start intent. StopType.valueOf throws if the stop type
    // extra is missing or not a known name, and the stop id falls back to 0 when absent.
    void onAddressResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            BookingStop.StopType stopType = BookingStop.StopType.valueOf(data.getStringExtra(EXTRA_STOP_TYPE));
            long stopId = data.getLongExtra(EXTRA_STOP_ID, 0L);
            Address address = data.getParcelableExtra(EXTRA_ADDRESS);

            BookingBusinessLogic.createStop(getCurrentBooking(), address, stopType, stopId);
        }
    }

    @Override
    protected void goBack() {
        BLocationServiceWrapper.getInstance(this).stop();
        super.goBack();
    }
    
}
