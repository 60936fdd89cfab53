/*
 * Pages bookings in from the server for a fragment. The start of the next page is the number of
 * bookings stored locally for the current account, which is recounted on construction and after
 * each successful request. loadNext asks for the range starting there, and the fragment runs the
 * request with this loader as its callback. Every outcome, success or error, ends in a
 * notification to the fragment if it implements BookingLoaderCallback.
 */
package com.valmelia.booking.lib.decorators;

import android.os.Bundle;

import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.fragments.BaseFragment;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.sql.SQLException;

/**
 * class handling booking loading and load more of the additional bookings
 */
public class BookingLoader implements RequestManager.RequestCallback {

    private static final String TAG = StringUtilities.tag(BookingLoader.class);
    private static final String STATE_CURRENT_POSITION = "state_current_position";

    private BookingDataBaseHelper dbHelper;
    private int currentPosition;
    private BaseFragment fragment;

    public BookingLoader(BaseFragment fragment) {
        this.fragment = fragment;
        this.dbHelper = Injector.getInstance().inject(BookingDataBaseHelper.class);
        refreshCurrentPosition();
    }

    public void refreshCurrentPosition() {
        try {
            BookingDao bd = dbHelper.getDao(Booking.class);
            // On SQLException the previous position is kept, which is 0 when this fails inside the
            // constructor.
            currentPosition = (int) bd.countOf(bd.getCurrentAccountId());
        } catch (SQLException e) {
            ApplicationLog.w(TAG, "sql exception", e);
        }
    }

    public void loadNext() {
        loadNext(Configuration.getInstance().getBookingPageStep());
    }

    public void loadNext(int n) {
        // For example, with 20 stored bookings and a step of 10, this requests the range from 20
        // to 30.
        loadRangeFromServer(currentPosition, currentPosition + n);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved position replaces the count taken in the constructor.
            currentPosition = savedInstanceState.getInt(STATE_CURRENT_POSITION);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_POSITION, currentPosition);
    }

    public void onDestroy() {

    }

    private void loadRangeFromServer(int from, int to) {
        Request request = BookingRequestFactory.loadBookingsRequest(from, to);
        fragment.executeRequest(request, this);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        refreshCurrentPosition();
        callListener();
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        // Errors leave the position unchanged, so the next loadNext asks for the same range again.
        callListener();
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        callListener();
    }

    private void callListener() {
        // Fragments that do not implement the callback are not notified.
        if (fragment instanceof BookingLoaderCallback) {
            ((BookingLoaderCallback) fragment).onNewBookings();
        }
    }

    public interface BookingLoaderCallback {
        public void onNewBookings();
    }
}
