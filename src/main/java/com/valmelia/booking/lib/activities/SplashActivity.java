/*
 * Decides where the app starts: a locale picker, the login or registration screen, or the home
 * screen with the account's bookings. Each resume runs prepareApplication; when login details are
 * valid and bookings are not yet loaded, it starts a loader that trims the stored bookings and
 * reads the rest. The loader result re-runs prepareApplication through the handler, and this
 * second pass opens the home screen. The handler callback is removed on pause so no step runs
 * while the activity is not in front.
 */
package com.valmelia.booking.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.EntityLoader;
import android.support.v4.content.Loader;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.valmelia.booking.lib.AndroidBookingApp;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.LocalePickerDialogFragment;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.BookingComparator;
import com.valmelia.booking.lib.utils.LocaleUtilities;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.a_splash)
public class SplashActivity extends RoboFragmentActivity implements LoaderManager.LoaderCallbacks<List<Booking>> {

    /**
     * Database access used by the loader on its background thread.
     */
    @Inject private BookingDataBaseHelper dbHelper;

    @Inject private LoginManager loginManager;
    @InjectView(R.id.imageView)
    private ImageView imageView;

    private Handler handler;
    private Runnable serviceWaiter;
    private AndroidBookingApp app;
    /**
     * Null until the loader delivers; prepareApplication uses null to decide between starting the
     * loader and moving on to the home screen.
     */
    private List<Booking> bookings;

    private static final String TAG = StringUtilities.tag(SplashActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launch only brought an existing task to the front, this instance closes at once
        // instead of running the start-up flow again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        handler = new Handler();
        // Re-runs the start-up decision from the handler after loading finishes.
        serviceWaiter = new Runnable() {

            @Override
            public void run() {
                waitBookingService();
            }
        };

        app = (AndroidBookingApp) getApplication();

        // The splash image is resolved from a theme attribute, so each theme can supply its own
        // drawable.
        int imageId = Utilities.getResourceIdByAttrId(this, R.attr.splashDrawable);
        imageView.setImageResource(imageId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        waitBookingService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a queued serviceWaiter so the decision is not made while paused; onResume runs it
        // again.
        handler.removeCallbacks(serviceWaiter);
    }

    private void waitBookingService() {
        prepareApplication();
    }

    private void prepareApplication() {
        // A false result means the locale picker is showing, and nothing else happens until a
        // later resume.
        boolean processTansition = checkIfLocaleAvailable();
        if (processTansition) {
            if (loginManager.hasCorrectAuthInfo()) {
                if (bookings == null) {
                    // Loader id 0; on a repeat call the existing loader is reused and its result
                    // delivered again.
                    getSupportLoaderManager().initLoader(0, null, this);
                } else {
                    // Second pass, after loading: sync starts, the loaded bookings are passed as a
                    // copied ArrayList extra, and the splash finishes.
                    app.getSyncProcessor().launchSynchronisation();
                    Intent intent = new Intent(this, HomeActivity.class);
                    if (bookings != null) {
                        intent.putParcelableArrayListExtra("com.dalmerio.booking.android.extra.bookings", new ArrayList<Booking>(bookings));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Without valid login details, sync is stopped and the user is sent to login or
                // registration.
                ApplicationLog.w(TAG, "Authentication info is incorrect for some reason.");
                app.getSyncProcessor().postStop();
                startActivity(new Intent(this, LoginRegisterActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        }
    }

    private boolean checkIfLocaleAvailable() {
        boolean result = true;
        // The check applies only when the configuration allows locale changes; then an unavailable
        // current locale shows the picker and stops the transition.
        if (Configuration.getInstance().getBoolean("property_allow_change_locale", false)) {
            Locale currentLocale = LocaleUtilities.getLocale();
            if (!LocaleUtilities.isLocaleAvailable(currentLocale)) {
                DialogFragment fragment = LocalePickerDialogFragment.createSelectDialog();
                showDialog(fragment);
                result = false;
            }
        }

        return result;
    }

    /**
     * Shows the fragment only when no dialog of the same class is already added under its class
     * tag, so repeated resumes do not stack pickers.
     */
    public void showDialog(DialogFragment fragment) {
        String tag = StringUtilities.tag(fragment.getClass());
        DialogFragment prevFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (prevFragment == null || !prevFragment.isAdded()) {
            fragment.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Keeps the first initialPageSize entries of the second group returned by sortAndGroupBookings
     * and deletes the rest from the database; e.g. with 25 entries and a page size of 10, entries
     * 10 to 24 (15 bookings) are deleted, and with 10 or fewer nothing is.
     */
    private void deleteDeprecated(List<Booking> bookings) throws SQLException {
        List<Booking> deprecatedBookings = BookingComparator.sortAndGroupBookings(bookings).second;
        int initialPageSize = Configuration.getInstance().getInitialBookingPageSize();
        if (deprecatedBookings.size() > initialPageSize) {
            deprecatedBookings = deprecatedBookings.subList(initialPageSize, deprecatedBookings.size());
            dbHelper.getDao(Booking.class).delete(deprecatedBookings);
        }
    }

    @Override
    public Loader<List<Booking>> onCreateLoader(int id, Bundle args) {
        // Runs off the main thread: deletes the trimmed bookings, then queries again so the result
        // no longer contains them. A database error is logged and yields an empty list, so
        // start-up still continues to the home screen.
        return new EntityLoader<List<Booking>>(this) {

            @Override
            public List<Booking> loadInBackground() {
                List<Booking> bookings;
                try {
                    BookingDao bookingDao = dbHelper.getDao(Booking.class);
                    deleteDeprecated(bookingDao.queryAllForCurrentAccount());
                    bookings = bookingDao.queryAllForCurrentAccount();
                } catch (SQLException e) {
                    ApplicationLog.e(TAG, "error", e);
                    bookings = Collections.emptyList();
                }

                return bookings;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Booking>> loader, List<Booking> bookings) {
        // The list is stored before posting, so the re-run of prepareApplication sees non-null
        // bookings and opens the home screen; removing first keeps a single queued run.
        SplashActivity.this.bookings = bookings;
        handler.removeCallbacks(serviceWaiter);
        handler.post(serviceWaiter);
    }

    @Override
    public void onLoaderReset(Loader<List<Booking>> loader) {
        // ignored
    }
}
