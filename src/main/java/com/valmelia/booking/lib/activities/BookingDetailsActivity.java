/*
 * Booking preview screen that prices a booking and then confirms it. onCreate restores the booking
 * holder and saved state, then afterInit shows either the saved priced copy or the held booking,
 * builds a payment processor for its payment method and sends a price request if it is not priced
 * yet. The price result becomes bookingClone, and its price, payment credentials and method are
 * copied onto the held booking. The confirm menu item hands the booking to the processor, onPaid
 * sends a create-or-update request, and success opens the home screen. Any processor or request
 * failure sets bookingCreationFailed, which hides the confirm menu.
 */
package com.valmelia.booking.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.decorators.BookingHolder;
import com.valmelia.booking.lib.decorators.payment.IPaymentProcessor;
import com.valmelia.booking.lib.decorators.payment.PaymentProcessorFactory;
import com.valmelia.booking.lib.decorators.payment.PaymentScreen;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.ChooserDialogFragment;
import com.valmelia.booking.lib.dialogs.DialogListener;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.log.Event;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.network.Warning;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.LabeledDrawable;

import roboguice.inject.ContentView;

/**
 * BaseActivity reads MenuToTextMapping to draw a text label to the right of the confirm item's
 * icon.
 */
@ContentView(R.layout.a_booking_preview)
@BActionBar(menu = R.menu.ab_confirm)
@MenuToTextMapping(menuItemIds = { R.id.menu_confirm }, menuLabelIds = { R.string.menu_confirm }, menuLabelAlign = { LabeledDrawable.RIGHT })
public class BookingDetailsActivity extends BookingDetailsBase implements RequestManager.RequestCallback, ChooserDialogFragment.ChooseDialogCallback, DialogListener, PaymentScreen {

    private static final String TAG = StringUtilities.tag(BookingDetailsActivity.class);
    private static final String PRICE_WARN_DIALOG = "price_warn_dialog";
    private static final String BOOKING_CLONE_KEY = "booking_clone_key";
    private static final String BOOKING_CREATION_FAILED_KEY = "booking_creation_failed_key";

    // Built in afterInit, rebuilt in checkAndApplyChanges when the payment method changes, and
    // destroyed in onDestroy.
    private IPaymentProcessor paymentProcessor;
    private BookingHolder bookingHolder;
    // Priced copy from the last price response; it is saved across recreation so afterInit can
    // show it instead of the held booking.
    private Booking bookingClone;
    // Once true, onCreateOptionsMenu returns false and the confirm item is not shown; it is saved
    // and restored with the instance state.
    private boolean bookingCreationFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The holder and the saved clone must both be restored before afterInit, which reads them.
        bookingHolder = BookingHolder.createInstance(this);
        bookingHolder.onCreate(savedInstanceState);

        restoreSavedInstanceState(savedInstanceState);

        this.afterInit();
    }

    private IPaymentProcessor getInitializedPaymentProcessor(PaymentType paymentType) throws ValidationException {
        try {
            IPaymentProcessor paymentProcessor = new PaymentProcessorFactory().getPaymentProcessor(paymentType);
            paymentProcessor.initialize(this);
            return paymentProcessor;
        } catch (ValidationException e) {
            // The flag is set before rethrowing so the confirm menu stays hidden when no processor
            // could be prepared.
            bookingCreationFailed = true;
            throw e;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        bookingHolder.onSaveInstanceState(outState);
        outState.putParcelable(BOOKING_CLONE_KEY, bookingClone);
        outState.putBoolean(BOOKING_CREATION_FAILED_KEY, bookingCreationFailed);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            bookingClone = savedInstanceState.getParcelable(BOOKING_CLONE_KEY);
            bookingCreationFailed = savedInstanceState.getBoolean(BOOKING_CREATION_FAILED_KEY);
        }
    }

    @Override
    public Booking getCurrentBooking() {
        return bookingHolder.getCurrentBooking();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Booking selectedBooking = getCurrentBooking();
        // The menu appears only with no failure, a booking present and already priced;
        // short-circuiting means super, and so the inflation, runs only in that case.
        return !bookingCreationFailed && selectedBooking != null && selectedBooking.isPriced() && super.onCreateOptionsMenu(menu);
    }

    /**
     * Populates all fields of this activity with booking data
     */
    void afterInit() {
        Booking currentBooking;
        // After recreation the saved priced clone is shown rather than the held booking.
        if (bookingClone == null) {
            currentBooking = getCurrentBooking();
        } else {
            currentBooking = bookingClone;
        }
        populateBooking(currentBooking);
        try {
            // The processor follows the held booking's payment method, which checkAndApplyChanges
            // keeps in step with the priced clone.
            paymentProcessor = getInitializedPaymentProcessor(getCurrentBooking().getMethodOfPayment());
            // Pricing is requested only when the shown booking has no price; otherwise the
            // progress indicator is turned off.
            if (!currentBooking.isPriced()) {
                sendPriceRequest();
            } else {
                setProgressBarIndeterminateVisibility(false);
            }
        } catch (ValidationException ex) {
            showDialog(new AlertDialogFragment.Builder().exception(ex).build());
        }

    }

    void sendPriceRequest() {
        // A copy made for pricing is sent, and the held booking changes only through
        // checkAndApplyChanges when the result arrives in onRequestFinished.
        Booking copyForPricing = BookingBusinessLogic.cloneBookingForPricing(getCurrentBooking());
        Request request = BookingRequestFactory.priceRequest(copyForPricing);
        executeRequest(request, this);
        startProgress();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_confirm:
            paymentProcessor.pay(getCurrentBooking());
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPaid(Booking booking) {
        Request request = BookingRequestFactory.createOrUpdateBookingRequest(booking);
        executeRequest(request, this);
        startProgress();
    }

    @Override
    public void onFail(BookingException ex) {
        showDialog(new AlertDialogFragment.Builder().exception(ex).build());
    }

    @Override
    public void onChose(int dialogType, Object choice, Bundle args) {
        switch (dialogType) {
        case ChooserDialogFragment.CC_SOURCE:
            CreditCard card = (CreditCard) choice;
            NavigationToken token;
            // The card number "new_card_number" picks the new-card screen with a null card extra;
            // any other card opens the existing-card screen with that card.
            if ("new_card_number".equals(card.getNumber())) {
                token = new NavigationToken(BookingWithNewCreditCardActivity.class).putParam("com.dalmerio.booking.android.extra.credit_card", (Parcelable) null);
            } else {
                token = new NavigationToken(BookingWithExistedCreditCardActivity.class).putParam("com.dalmerio.booking.android.extra.credit_card", card);
            }
            token.putParam(EXTRA_BOOKING, getCurrentBooking());
            getNavigationManager().open(token);
            break;
        default:
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        switch (request.getRequestType()) {
        case BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING:
            onBookingCreated();
            break;
        case BookingRequestFactory.REQUEST_TYPE_PRICE:
            stopProgress();
            try {
                bookingClone = resultData.getParcelable(EXTRA_BOOKING);
                bookingClone.setStatus(null);
                // If a changed payment method's processor fails to initialize, the
                // ValidationException skips populateBooking and the warning and shows an alert
                // instead.
                checkAndApplyChanges(this.getCurrentBooking(), bookingClone);
                populateBooking(bookingClone);
                Warning warn = resultData.getParcelable("com.dalmerio.booking.android.extra.warnings");
                if (warn != null) {
                    showDialog(new AlertDialogFragment.Builder().warning(warn).build(PRICE_WARN_DIALOG));
                }
            } catch (ValidationException ex) {
                showDialog(new AlertDialogFragment.Builder().exception(ex).build());
            }
            break;
        default:// do nothing
        }
    }

    private void checkAndApplyChanges(Booking original, Booking priced) throws ValidationException {

        // Payment methods are compared with !=; the processor is rebuilt only when the method
        // differs, and the old one is destroyed first.
        if (original.getMethodOfPayment() != priced.getMethodOfPayment()) {
            if (paymentProcessor != null) {
                paymentProcessor.destroy();
            }
            paymentProcessor = getInitializedPaymentProcessor(priced.getMethodOfPayment());
        }
        // Only price, payment credentials and payment method move from the priced copy onto the
        // original; other fields of the copy are not applied.
        original.setPrice(priced.getPrice());
        original.setPaypalCredentials(priced.getPaypalCredentials());
        original.setMethodOfPayment(priced.getMethodOfPayment());
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        switch (request.getRequestType()) {
        case BookingRequestFactory.REQUEST_TYPE_PRICE:
        // Both booking request types fall through to the empty default, so the error dialog below
        // is shown for every request type.
        case BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING:
            bookingCreationFailed = true;
            stopProgress();
        default:
        }
        showDialog(AlertDialogFragment.create(ex));
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        switch (request.getRequestType()) {
        case BookingRequestFactory.REQUEST_TYPE_PRICE:
        case BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING:
            bookingCreationFailed = true;
            stopProgress();
        default:
        }
        // The throwable's message is concatenated as is, so a null message shows as "Error: null".
        showDialog(AlertDialogFragment.create("Error: " + throwable.getMessage()));
    }

    @Override
    protected void goBack() {
        Booking booking = getCurrentBooking();
        if (booking != null) {
            // Clearing the price and the clone means a return to this screen prices the booking
            // again instead of reusing the old result.
            booking.resetPrice();
        }
        bookingClone = null;
        super.goBack();
    }

    protected void onBookingCreated() {
        // Home is opened before progress stops; the creation event is logged only when the booking
        // has no remote id and the current user's profile is PRIVATE.
        getNavigationManager().open(new NavigationToken(HomeActivity.class));
        stopProgress();

        if (getCurrentBooking().getRemoteId() == null && loginManager.getCurrentUser().getProfile() == Profile.PRIVATE) {
            ApplicationLog.logEvent(Event.EVENT_CREATE_BOOKING, null);
        }
    }

    @Override
    public void onClick(DialogFragment fragment, String dialogId, int button) {
        // Only the price warning dialog is handled: positive keeps the screen, negative goes back,
        // and any other button throws IllegalArgumentException.
        if (PRICE_WARN_DIALOG.equals(dialogId)) {
            switch (button) {
            case DialogListener.POSITIVE_BUTTON:
                break;
            case DialogListener.NEGATIVE_BUTTON:
                goBack();
                break;
            default:
                throw new IllegalArgumentException();
            }

        }

    }

    @Override
    public void onClose(DialogFragment fragment) {
        // do nothing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go only to the payment processor when one exists; super is not called.
        if (paymentProcessor != null) {
            paymentProcessor.receiveResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (paymentProcessor != null) {
            paymentProcessor.destroy();
        }
        super.onDestroy();
    }
}
