/*
 * Extends the favourites list with a context menu that edits the chosen address, deletes it or
 * starts a booking from it, and with a menu action that opens address search to add a new
 * favourite. A click or long click stores the item in selectedAddress and opens the menu. That
 * field is kept across recreation through the saved state and is read again by the menu handler
 * and by onClickOk. Edit and delete run only through doInternetRequiredOperation; delete asks for
 * confirmation and then sends a network request whose result, like that of a favourite update, is
 * reported to the host activity. Starting a booking can instead raise a gratuities prompt whose OK
 * sends the ids of completed bookings without gratuities in a confirm-completion request.
 */
package com.valmelia.booking.lib.fragments.favorites;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.activities.FindAddressActivity;
import com.valmelia.booking.lib.decorators.FavoriteCreator;
import com.valmelia.booking.lib.decorators.booking.BookingCreator;
import com.valmelia.booking.lib.dialogs.AddFavouriteDialogFragment;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.ConfirmDialogFragment;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.exception.UncompletedBookingException;
import com.valmelia.booking.lib.fragments.OnUpdateReceiveListener;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.Closure;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.conf.IConfigurationManager;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;

import java.sql.SQLException;

public class FavouritesFragment extends BaseFavouritesFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, RequestManager.RequestCallback,
        ConfirmDialogFragment.ConfirmDialogListener, AddFavouriteDialogFragment.FavoriteDialogListener, OnUpdateReceiveListener {

    private static final String TAG = StringUtilities.tag(FavouritesFragment.class);

    /**
     * onClickOk compares the dialog id with this value, and every other id falls to the delete
     * branch.
     */
    private static final int DIALOG_CONFIRM_COMPLETION = 1;
    private static final String SELECTED_ADDRESS_KEY = "selected_address_key";

    @Inject
    private BookingCreator bookingCreator;
    @Inject
    private BookingDataBaseHelper dbHelper;
    private FavoriteCreator favoriteCreator;
    /**
     * The address the context menu acts on; it is set in handleClick and may be restored from
     * saved state after recreation.
     */
    SpecialAddress selectedAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BaseActivity, or this cast fails.
        bookingCreator.setActivity((BaseActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restoring before the view is built means a menu action chosen after recreation still
        // finds the address picked earlier.
        restoreSavedInstanceState(savedInstanceState);
        return inflater.inflate(R.layout.f_favourites, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection is stored as a Parcelable, so a null selection is saved and restored as
        // null.
        outState.putParcelable(SELECTED_ADDRESS_KEY, selectedAddress);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedAddress = savedInstanceState.getParcelable(SELECTED_ADDRESS_KEY);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // favoriteCreator is set before the parent's view setup, which starts the favourites
        // loader.
        favoriteCreator = new FavoriteCreator(this);
        super.onViewCreated(view,savedInstanceState);
        // Registered after super.onViewCreated because addressList is only assigned there.
        registerForContextMenu(addressList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_add:
                addFavourite();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    void addFavourite() {
        doInternetRequiredOperation(new Closure() {
            @Override
            public void call(Object... params) {
                // The search screen opens in MODE_NF through an activity-mode extra, and only once
                // doInternetRequiredOperation calls this closure.
                getNavigationManager().open(new NavigationToken(FindAddressActivity.class)
                        .putParam("com.dalmerio.booking.android.intent.extra.activity_mode", IConfigurationManager.MODE_NF));
            }
        });
    }

    @Override
    protected void handleClick(AdapterView<?> adapterView, int position) {
        // Both clicks and long clicks arrive here from the parent, so either one selects the item
        // and opens the menu programmatically.
        selectedAddress = (SpecialAddress) adapterView.getAdapter().getItem(position);
        getActivity().openContextMenu(addressList);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.ctx_favourites, menu);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        final SpecialAddress address = getSelectedAddress();
        boolean handled;
        // With no selection, the item is reported as not handled and no action runs.
        if (address == null) {
            ApplicationLog.w(TAG, "selected address is null for some reason");
            handled = false;
        } else {
            switch (item.getItemId()) {
                case R.id.menu_edit:
                    doInternetRequiredOperation(new Closure() {
                        @Override
                        public void call(Object... parameters) {
                            showDialog(AddFavouriteDialogFragment.createEditDialog(address.getAddressRef()));
                        }
                    });

                    break;
                case R.id.menu_delete:
                    doInternetRequiredOperation(new Closure() {
                        @Override
                        public void call(Object... parameters) {
                            // The dialog id stays 0, which sends the user's OK to the delete
                            // branch of onClickOk.
                            ConfirmDialogFragment cdf = ConfirmDialogFragment.createDialog(getString(R.string.favourite_delete) + " " + address.getAlias(), ConfirmDialogFragment.OK_CANCEL_MODE);
                            showDialog(cdf);
                        }
                    });
                    break;
                case R.id.menu_pickup:
                    // Pickup and drop go straight to booking creation without the internet check
                    // that edit and delete use.
                    createNewBooking(address.getAddressRef(), BookingStop.StopType.PICKUP);
                    break;
                case R.id.menu_drop:
                    createNewBooking(address.getAddressRef(), BookingStop.StopType.DROP);
                    break;
                default:
                    // Any menu id other than the four handled here fails fast.
                    throw new IllegalArgumentException("Unknown context menu item");
            }
            handled = true;
        }
        return handled;
    }

    private SpecialAddress getSelectedAddress() {
        return selectedAddress;
    }

    private void createNewBooking(Address address, BookingStop.StopType stopType) {
        try {
            // Creation may stop with UncompletedBookingException, which opens a gratuities confirm
            // dialog under DIALOG_CONFIRM_COMPLETION so that its OK reaches the completion branch
            // of onClickOk; any other BookingException is shown in an alert.
            bookingCreator.createBookingWithPredefinedStop(address, stopType);
        } catch (UncompletedBookingException e) {
            showDialog(ConfirmDialogFragment.createDialog(getString(R.string.message_gratuities), ConfirmDialogFragment.OK_CANCEL_MODE, DIALOG_CONFIRM_COMPLETION));
        } catch (BookingException e) {
            showDialog(new AlertDialogFragment.Builder().exception(e).build());
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_CONFIRM_COMPLETION_WITH_DEFAULT_GRATUITIES:
                // Confirming completion needs no follow-up here beyond closing the progress dialog
                // below.
                break;
            case BookingRequestFactory.REQUEST_TYPE_DELETE_FAVOURITE:
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_SC: {
                BaseActivity activity = getBaseActivity();
                // Deleting or updating a favourite is announced to the host activity with an
                // address-updated action.
                activity.onReceiveUpdate("com.dalmerio.booking.android.extra.address_updated");
            }
            break;
            default:
                // An unexpected request type throws before the progress dialog is dismissed.
                throw new IllegalArgumentException();
        }
        dismissDialog(ProgressDialogFragment.class);
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        // Both error callbacks close the progress dialog shown in onClickOk before they show an
        // alert.
        dismissDialog(ProgressDialogFragment.class);
        showDialog(AlertDialogFragment.create(ex));
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        dismissDialog(ProgressDialogFragment.class);
        // A non-network failure is wrapped in CommunicationException before it reaches the alert.
        showDialog(AlertDialogFragment.create(new CommunicationException(throwable)));
    }

    @Override
    public void onClickOk(int dialogId) {
        if (dialogId == DIALOG_CONFIRM_COMPLETION) {
            try {
                // The progress dialog is shown first and is dismissed either by a request callback
                // or, if the database read fails, in the catch below.
                showDialog(ProgressDialogFragment.createProgressDialog());
                BookingDao dao = dbHelper.getDao(Booking.class);
                // The ids reach the request factory in a Bundle under ids_key.
                long[] ids = dao.loadCompletedBookingsWithoutGratuities();
                Bundle bundleWithIds = new Bundle();
                bundleWithIds.putLongArray("ids_key", ids);
                Request request = BookingRequestFactory.confirmCompletionWithDefaultGratuitiesRequest(bundleWithIds);
                executeRequest(request, this);
            } catch (SQLException ex) {
                ApplicationLog.d(TAG, "sql error", ex);
                dismissDialog(ProgressDialogFragment.class);
            }
        } else {
            // Any other dialog id confirms deleting the selected address; a null selection only
            // logs a warning and sends nothing.
            SpecialAddress address = getSelectedAddress();
            if (address != null) {
                showDialog(ProgressDialogFragment.createProgressDialog());
                Request request = BookingRequestFactory.deleteFavouriteRequest(address);
                executeRequest(request, this);
            } else {
                ApplicationLog.w(TAG, "selected address is null for some reason");
            }
        }
    }

    @Override
    public void onCreateFavorite(String alias, Address address) {
        // The favourite is sent in the sales context; this fragment receives the result.
        favoriteCreator.editFavorite(BookingRequestFactory.CONTEXT_SALES, alias, address, this);
    }

    /**
     * Routes responses of default gratuities requests to the booking creator.
     *
     * @param request {@link com.valmelia.booking.lib.network.datadroid.requestmanager.Request} instance.
     * @return callback which needs to receive the network response.
     */
    @Override
    public RequestManager.RequestCallback getCallbackFor(Request request) {
        // Only load-data-and-create-booking requests are routed to the injected booking creator,
        // and every other type goes to the parent's lookup.
        if (request.getRequestType() == BookingRequestFactory.REQUEST_TYPE_LOAD_DATA_AND_CREATE_BOOKING) {
            return bookingCreator;
        }

        return super.getCallbackFor(request);
    }
}
