/*
 * Turns a request for a new, stop-preset, repeated, return or edited booking into an opened
 * booking screen. Each public entry point passes an operation code and its arguments to
 * startCreatingBooking. That method runs the injected policies in order, then builds the booking
 * through BookingBusinessLogic. When a policy reports missing data, the arguments are parked under
 * a timestamp key and a load request runs with this object as callback; on success the same
 * creation is retried once with data loading disabled. Dialogs, requests and navigation all use
 * the activity given to setActivity, so it must be set before any create call.
 */
package com.valmelia.booking.lib.decorators.booking;

import android.os.Bundle;
import android.support.v4.util.LongSparseArray;

import com.google.inject.Inject;
import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.DataNotConsistenceForBookingCreationException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BookingCreator implements RequestManager.RequestCallback {
    public static final String CREATION_ARGUMENTS_KEY = "creation_arguments_key";
    private static final String TAG = StringUtilities.tag(BookingCreator.class);
    @Inject
    private BookingDataBaseHelper dbHelper;

    /**
     * These operation codes are stored in CreationArguments and dispatched by doCreate; each code
     * decides which positional arguments are expected.
     */
    private static final int NEW_BOOKING = 0;
    private static final int NEW_BOOKING_WITH_STOP = 1;
    private static final int REPEAT_BOOKING = 2;
    private static final int RETURN_BOOKING = 3;
    private static final int EDIT_BOOKING = 4;

    private BaseActivity activity;
    private LoginManager loginManager;
    /**
     * Holds creation requests that are waiting for a data load, keyed by the timestamp sent with
     * that load request; an entry is removed when its request finishes or fails.
     */
    private LongSparseArray<CreationArguments> arguments;
    private List<BookingCreationPolicy> policies;

    @Inject
    private BookingCreator(LoginManager loginManager, Set<BookingCreationPolicy> policies) {
        this.loginManager = loginManager;
        this.arguments = new LongSparseArray<CreationArguments>();
        this.policies = new ArrayList<>(policies);
        // Sorting by getOrder makes lower numbers run first; if all four policies of this package
        // are bound, connectivity (10) is tested before data consistency (15), credit cards (20)
        // and unfinished bookings (30).
        Collections.sort(this.policies, BookingCreationPolicy.COMPARATOR);
    }

    public void setActivity(BaseActivity activity) {
        // Rejects null early, because every later dialog, request and navigation step goes through
        // this activity.
        if (activity == null) {
            throw new IllegalArgumentException();
        }
        this.activity = activity;
    }

    private boolean startCreatingBooking(int operationType, Object... args) throws BookingException {
        return startCreatingBooking(true, operationType, args);
    }

    /**
     * allowDataLoading is true for the user's first attempt and false for the retry after loading,
     * so a second consistency failure is thrown to the caller instead of starting another load.
     */
    private boolean startCreatingBooking(boolean allowDataLoading, int operationType, Object... args) throws BookingException {
        try {
            for (BookingCreationPolicy policy : policies) {
                policy.check();
            }
            doCreate(operationType, args);
        } catch (ValidationException ve) {
            // A validation failure from a policy or from the business logic ends the attempt with
            // a warning dialog, not an exception.
            getActivity().showDialog(new AlertDialogFragment.Builder().exception(ve).level(AlertDialogFragment.WARN).build());
        } catch (DataNotConsistenceForBookingCreationException ex) {
            if (!allowDataLoading) {
                throw ex;
            }
            // The policy sets one flag in the mask for each missing category (services, payments,
            // references), and the mask is handed to the load request.
            int mask = ex.getMask();
            doCreateWithDataLoading(operationType, args, mask);
        }

        return false;
    }

    private void doCreateWithDataLoading(int operationType, Object[] args, int mask) {
        CreationArguments creationArguments = new CreationArguments(operationType, args);
        // The current time in milliseconds is the lookup key; the same number travels inside the
        // request and is read back under CREATION_ARGUMENTS_KEY in the callbacks.
        long key = System.currentTimeMillis();
        arguments.put(key, creationArguments);
        getActivity().executeRequest(BookingRequestFactory.loadDataAndCreateBookingRequest(key, mask), this);
        // The progress dialog stays up until onRequestFinished or onRequestFail dismisses it.
        getActivity().showDialog(ProgressDialogFragment.createProgressDialog());
    }

    private void doCreate(int operationType, Object... args) throws ValidationException {
        try {
            Booking newBooking;
            // args are positional and cast without checks: NEW_BOOKING ignores them,
            // NEW_BOOKING_WITH_STOP reads an Address at index 0 and a stop type at index 1, and
            // the other three read a source Booking at index 0; a wrong type fails with
            // ClassCastException.
            switch (operationType) {
                case NEW_BOOKING: {
                    // Only the two new-booking paths receive the database helper; repeat, return
                    // and edit derive the result from the given booking.
                    newBooking = BookingBusinessLogic.createNewBooking(getBookingCaller(), dbHelper);
                    break;
                }
                case NEW_BOOKING_WITH_STOP: {
                    Address address = (Address) args[0];
                    BookingStop.StopType stopType = (BookingStop.StopType) args[1];
                    newBooking = BookingBusinessLogic.createNewBookingWithPredefinedStop(getBookingCaller(), address, stopType, dbHelper);
                    break;
                }
                case REPEAT_BOOKING: {
                    Booking src = (Booking) args[0];
                    newBooking = BookingBusinessLogic.repeatBooking(getBookingCaller(), src);
                    break;
                }
                case RETURN_BOOKING: {
                    Booking src = (Booking) args[0];
                    newBooking = BookingBusinessLogic.returnBooking(getBookingCaller(), src);
                    break;
                }
                case EDIT_BOOKING: {
                    Booking src = (Booking) args[0];
                    newBooking = BookingBusinessLogic.editBooking(getBookingCaller(), src);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown operation type: " + operationType);
            }

            // This is reached only after the switch has produced a booking, so navigation never
            // happens after a validation failure.
            onCreateBooking(newBooking);
        } catch (ValidationException ex) {
            throw ex;
        }
    }

    /**
     * The public entry points map one-to-one onto operation codes; for example, repeatBooking(b)
     * becomes startCreatingBooking(REPEAT_BOOKING, b) with args = [b].
     */
    public void createBooking() throws BookingException {
        startCreatingBooking(NEW_BOOKING);
    }

    public void createBookingWithPredefinedStop(Address address, BookingStop.StopType stopType) throws BookingException {
        startCreatingBooking(NEW_BOOKING_WITH_STOP, address, stopType);
    }

    public void repeatBooking(Booking booking) throws BookingException {
        startCreatingBooking(REPEAT_BOOKING, booking);
    }

    public void returnBooking(Booking booking) throws BookingException {
        startCreatingBooking(RETURN_BOOKING, booking);
    }

    public void editBooking(Booking booking) throws BookingException {
        startCreatingBooking(EDIT_BOOKING, booking);
    }

    private UserDetails getBookingCaller() {
        return loginManager.getCurrentUser();
    }

    private void onCreateBooking(Booking newBooking) {
        // Opens the booking form through the activity's navigation manager and passes the built
        // booking as a parameter of the token.
        activity.getNavigationManager().open(new NavigationToken("create_booking_activity")
                .putParam("com.dalmerio.booking.android.extra.booking", newBooking));
    }

    private void handleException(BookingException e) {
        ApplicationLog.i(TAG, "Offline booking creation was crashed, try create it with using web service", e);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        switch (request.getRequestType()) {
            // This object is passed as callback only for the load-data-and-create request, so any
            // other request type is rejected below.
            case BookingRequestFactory.REQUEST_TYPE_LOAD_DATA_AND_CREATE_BOOKING: {
                getActivity().dismissDialog(ProgressDialogFragment.class);
                long argumentsKey = request.getLong(CREATION_ARGUMENTS_KEY);
                CreationArguments creationArguments = arguments.get(argumentsKey);
                // The entry is removed before the retry, so the map drops it whether the retry
                // succeeds or throws.
                arguments.delete(argumentsKey);
                try {
                    // Retries with data loading disabled: if the data is still inconsistent, the
                    // exception lands in the catch below and is shown as an alert instead of
                    // starting another load.
                    startCreatingBooking(false, creationArguments.operationType, creationArguments.args);
                } catch (BookingException e) {
                    getActivity().showDialog(new AlertDialogFragment.Builder().exception(e).build());
                }
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        onRequestFail(request, ex);
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        // The throwable is wrapped so that both failure callbacks share onRequestFail.
        onRequestFail(request, new BookingException(throwable));
    }

    private void onRequestFail(Request request, BookingException ex) {
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_LOAD_DATA_AND_CREATE_BOOKING: {
                long argumentsKey = request.getLong(CREATION_ARGUMENTS_KEY);
                // Dropping the parked arguments abandons this creation, so it has to be started
                // again from an entry point.
                arguments.delete(argumentsKey);

                getActivity().dismissDialog(ProgressDialogFragment.class);
                getActivity().showDialog(AlertDialogFragment.create(ex));
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    private BaseActivity getActivity() {
        return activity;
    }

    /**
     * Snapshot of one creation call, kept while its data load runs; args is the same array the
     * entry point received.
     */
    public class CreationArguments implements Serializable {
        int operationType;
        Object[] args;

        private CreationArguments(int operationType, Object[] args) {
            this.operationType = operationType;
            this.args = args;
        }
    }
}
