/*
 * Lists the current account's bookings in a pull-to-refresh list, opens booking details on tap and
 * starts new bookings from the menu. Bookings are read from the local database by loader
 * LOADER_BOOKINGS and pushed into the adapter by updateUi. Pulling from the end asks BookingLoader
 * for the next page, and its onNewBookings callback forces the database loader to run again;
 * onResume forces a reload too. If BookingCreator reports uncompleted bookings, a confirm dialog
 * leads to onClickOk, which sends a request confirming them with default gratuities and retries
 * makeBooking once that request finishes.
 */
package com.valmelia.booking.lib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.EntityLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.decorators.BookingLoader;
import com.valmelia.booking.lib.decorators.booking.BookingCreator;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.ConfirmDialogFragment;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.exception.UncompletedBookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.adapters.BookingGroupAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Список текущих заказов, предыдущих заказов.
 * Есть возможность отсюда перейти
 * • К детализации по заказу
 */
public class BookingsFragment extends BaseFragment implements BookingLoader.BookingLoaderCallback, OnUpdateReceiveListener,
        LoaderManager.LoaderCallbacks<List<Booking>>, ConfirmDialogFragment.ConfirmDialogListener, RequestManager.RequestCallback {

    private static final String TAG = StringUtilities.tag(BookingsFragment.class);

    @InjectView(R.id.bookings_list)
    private PullToRefreshListView bookingsList;
    @InjectView(R.id.empty)
    protected View emptyView;

    private BookingGroupAdapter bookingAdapter;
    private BookingLoader bookingLoader;

    @Inject
    private BookingCreator bookingCreator;
    @Inject
    private BookingDataBaseHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The creator needs the host activity; the cast fails if the host is not a BaseActivity.
        bookingCreator.setActivity((BaseActivity) getActivity());

        // BookingLoader reports to this fragment as its callback. Its state is restored here,
        // saved in onSaveInstanceState and released in onDestroy.
        bookingLoader = new BookingLoader(this);
        bookingLoader.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_bookings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        afterInit();
    }

    protected void afterInit() {
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // само нажатие
                Booking booking = (Booking) parent.getAdapter().getItem(position);
                clickOnBooking(booking);
            }
        };

        // The adapter starts with two empty lists, for current and recent bookings; subclasses
        // choose the adapter type through createBookingAdapter.
        bookingAdapter = createBookingAdapter(getActivity(), new ArrayList<Booking>(), new ArrayList<Booking>());

        bookingsList.setOnItemClickListener(clickListener);
        // A refresh is only triggered by pulling past the end of the list, and it fetches the next
        // page rather than reloading the top.
        bookingsList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        bookingsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                loadBookings();
            }
        });

        bookingsList.setAdapter(bookingAdapter);

        FragmentActivity activity = getActivity();
        // Bookings passed in with the intent are shown at once, before the database loader
        // returns. The extra is then removed so a later afterInit on the same intent does not show
        // them again.
        ArrayList<Booking> cachedBookings = activity.getIntent().getParcelableArrayListExtra("com.dalmerio.booking.android.extra.bookings");
        if (!Utilities.isNullOrEmpty(cachedBookings)) {
            updateUi(cachedBookings);

            activity.getIntent().removeExtra("com.dalmerio.booking.android.extra.bookings");
        }

        getLoaderManager().initLoader(LOADER_BOOKINGS, null, this);
    }

    protected BookingGroupAdapter createBookingAdapter(Context context, List<Booking> current, List<Booking> recent) {
        return new BookingGroupAdapter(context, current, recent);
    }

    protected void clickOnBooking(Booking booking) {
        // Details are opened through the navigation manager, keyed by the booking's local database
        // id.
        NavigationToken token = new NavigationToken("booking_details_with_map_activity")
                .putParam("_id", booking.getLocalId());
        getNavigationManager().open(token);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        bookingLoader.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        // The booking loader is released before the fragment's own teardown.
        bookingLoader.onDestroy();

        super.onDestroy();
    }

    private void loadBookings() {
        bookingLoader.loadNext();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onReceiveUpdate ignores its action, so passing null simply forces a database reload on
        // every resume.
        onReceiveUpdate(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The book item is always consumed here; any other item goes to the base class.
        boolean consume = true;
        switch (item.getItemId()) {
            case R.id.menu_book:
                makeBooking();
                // обработал
                break;
            default:
                consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    public void makeBooking() {
        try {
            bookingCreator.createBooking();
        } catch (UncompletedBookingException e) {
            // Its OK leads to onClickOk, which confirms outstanding completed bookings with
            // default gratuities.
            showDialog(ConfirmDialogFragment.createDialog(
                    getString(R.string.message_gratuities), ConfirmDialogFragment.OK_CANCEL_MODE));
        } catch (BookingException e) {
            // Any other booking failure is shown as an alert built from the exception.
            showDialog(new AlertDialogFragment.Builder()
                    .exception(e)
                    .build());
        }
    }

    @Override
    public void onClickOk(int dialogId) {
        try {
            // The progress dialog is dismissed either on a database error here or in one of the
            // three request callbacks below.
            showDialog(ProgressDialogFragment.createProgressDialog());

            BookingDao dao = dbHelper.getDao(Booking.class);
            // Loads the ids of completed bookings that have no gratuity yet; they are sent in the
            // bundle under "ids_key".
            long ids[] = dao.loadCompletedBookingsWithoutGratuities();

            Bundle bundleWithIds = new Bundle();
            bundleWithIds.putLongArray("ids_key", ids);
            executeRequest(BookingRequestFactory.confirmCompletionWithDefaultGratuitiesRequest(bundleWithIds), this);

        } catch (SQLException ex) {
            ApplicationLog.d(TAG, "sql error", ex);
            dismissDialog(ProgressDialogFragment.class);
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        dismissDialog(ProgressDialogFragment.class);
        // After the confirmation succeeds, booking is tried again. If bookings are still
        // uncompleted, the confirm dialog appears once more.
        makeBooking();
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        dismissDialog(ProgressDialogFragment.class);
        showDialog(AlertDialogFragment.create(ex));
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        dismissDialog(ProgressDialogFragment.class);
        // Errors that are not communication errors are wrapped in a CommunicationException so the
        // same alert can show them.
        showDialog(AlertDialogFragment.create(new CommunicationException(throwable)));
    }

    @Override
    public void onReceiveUpdate(String action) {
        // The loader is null until initLoader has run in afterInit; in that case there is nothing
        // to reload.
        Loader<List<Booking>> loader = getLoaderManager().getLoader(LOADER_BOOKINGS);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    @Override
    public RequestManager.RequestCallback getCallbackFor(Request request) {
        // Results are routed by request type: creation results go to the creator, page loads go to
        // the booking loader, and everything else goes to the base rule, which returns this
        // fragment.
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_LOAD_DATA_AND_CREATE_BOOKING:
                return bookingCreator;
            case BookingRequestFactory.REQUEST_TYPE_LOAD_BOOKINGS:
                return bookingLoader;
            default:
                return super.getCallbackFor(request);
        }
    }

    @Override
    public void onNewBookings() {
        // Rereads the database after new bookings arrive, then ends the pull-to-refresh indicator.
        onReceiveUpdate("com.dalmerio.booking.android.extra.bookings_updated");
        bookingsList.onRefreshComplete();
    }

    private void updateUi(List<Booking> bookings) {
        // The inner list's state is saved before the data change and restored after it, so the
        // scroll position survives the refresh.
        Parcelable state = bookingsList.getRefreshableView().onSaveInstanceState();
        bookingAdapter.onDataChanged(bookings);
        bookingsList.getRefreshableView().onRestoreInstanceState(state);

        // The placeholder shows exactly when the adapter has no rows, for example when the account
        // has no bookings.
        setPlaceHolderEnabled(bookingAdapter.getCount() == 0);

        bookingLoader.refreshCurrentPosition();
    }

    protected void setPlaceHolderEnabled(boolean enable) {
        emptyView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public int getTitleId() {
        return R.string.bookings_title;
    }

    public void changeTitleIcon() {
    }

    @Override
    public Loader<List<Booking>> onCreateLoader(int id, Bundle args) {
        return new EntityLoader<List<Booking>>(getActivity()) {

            @Override
            public List<Booking> loadInBackground() {
                // On a database error an empty list is returned, so the UI shows the placeholder
                // instead of failing.
                List<Booking> bookings = Collections.emptyList();
                try {
                    BookingDao bookingDao = dbHelper.getDao(Booking.class);
                    bookings = bookingDao.queryAllForCurrentAccount();
                } catch (SQLException ex) {
                    ApplicationLog.e(TAG, "error", ex);
                }
                return bookings;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Booking>> loader, List<Booking> data) {
        updateUi(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Booking>> loader) {
    }
}
