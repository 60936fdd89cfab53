/*
 * Loads a booking from the local database by the "_id" intent extra, shows its price breakdown,
 * rating and a gratuities stepper, and on confirm sends the chosen rating and tip percentage to
 * the server. The loader's result arrives in onLoadFinished, which stores it in booking and calls
 * populateBooking. The stepper's listener then recalculates the total from that booking's price
 * whenever the tip changes. Confirm copies the percentage and rating into the booking, starts
 * progress and executes confirmCompletion. Success stops progress and leaves the screen, while
 * either error callback stops progress and shows an alert.
 */
package com.valmelia.booking.lib.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.EntityLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.GratuitiesSettings;
import com.valmelia.booking.lib.model.Price;
import com.valmelia.booking.lib.model.PriceDetail;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.BookingPropertiesProvider;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.BundleBuilder;
import com.valmelia.booking.lib.utils.FormatUtilities;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.view.GratuitiesView;
import com.valmelia.booking.lib.view.LabeledDrawable;
import com.valmelia.booking.lib.view.StepperView;
import com.valmelia.booking.lib.view.adapters.DcBookingAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.a_gratuities)
@MenuToTextMapping(menuItemIds = { R.id.menu_confirm }, menuLabelIds = { R.string.menu_confirm }, menuLabelAlign = LabeledDrawable.RIGHT)
@BActionBar(menu = R.menu.ab_confirm)
public class GratuitiesActivity extends ProgressBaseActivity implements LoaderManager.LoaderCallbacks<Booking>,
        RequestManager.RequestCallback {

    // Constants
    private final static String TAG = StringUtilities.tag(GratuitiesActivity.class);
    // Bundle key under which booking is saved as a Parcelable.
    private final static String STATE_BOOKING = "state_booking";

    // Views
    @InjectView(R.id.booking_container)
    private LinearLayout bookingContainer;

    @InjectView(R.id.rating)
    private RatingBar ratingBar;

    @InjectView(R.id.gratuities)
    private GratuitiesView gratuitiesView;

    @InjectView(R.id.unrated)
    private TextView unratedView;

    @InjectView(R.id.price_classification_el_list)
    private LinearLayout eligiblePriceDetailsView;
    
    @InjectView(R.id.price_classification_nel_list)
    private LinearLayout notEligiblePriceDetailsView;

    @InjectView(R.id.total)
    private TextView totalView;

    // Injects
    @Inject
    private BookingDataBaseHelper dbHelper;

    @Inject
    private BookingPropertiesProvider propertiesProvider;

    // Members
    private FormatUtilities formatUtilities;
    // Null until the loader delivers or a saved state is restored; the stepper listener and the
    // confirm action both check for null.
    private Booking booking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        formatUtilities = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities();

        // A restored booking is replaced again when the loader delivers in afterInit.
        if (savedInstanceState != null) {
            booking = savedInstanceState.getParcelable(STATE_BOOKING);
        }

        afterInit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(STATE_BOOKING, booking);
    }

    private void afterInit() {
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The unrated label is shown only while the rating is 0. The listener also fires
                // on programmatic changes, so it updates when populateBooking sets the stored
                // rating.
                unratedView.setVisibility(rating > 0 ? View.GONE : View.VISIBLE);
            }
        });

        gratuitiesView.setListener(new StepperView.OnValueChangedListener() {
            @Override
            public void valueChanged(double value) {
                if (booking != null) {
                    // Uses the loaded booking's price, so stepper changes before the load finishes
                    // do not touch the total.
                    totalView.setText(formatUtilities.formatCurrency(recalculateTotal(booking.getPrice())));
                }
            }
        });

        // Defaults to 0 when the extra is absent; the lookup then simply finds no booking.
        long selectedBookingId = getIntent().getLongExtra("_id", 0);

        // initLoader reuses an existing loader with id 0 after a configuration change, so the
        // database read is not repeated and onLoadFinished receives the cached booking.
        getSupportLoaderManager().initLoader(0, new BundleBuilder().put("_id", selectedBookingId).build(), this);
    }

    /**
     * Populate Booking.
     * 
     * @param booking
     */
    private void populateBooking(Booking booking) {

        // Cleared so repeated loads do not stack booking views; the fresh view is added at the end
        // of this method.
        bookingContainer.removeAllViews();

        ratingBar.setRating(booking.getJobRating());

        Price bookingPrice = booking.getPrice();
        // A missing price is replaced with Price.ZERO so the rest of the method can run on it.
        if (bookingPrice == null) {
            bookingPrice = Price.ZERO;
        }

        // Eligible details come first, then non-eligible ones. fillPriceDetails later splits the
        // rows back into two layouts by checking membership in the eligible list.
        List<PriceDetail> priceDetails = new ArrayList<PriceDetail>();
        List<PriceDetail> eligiblePriceDetails = bookingPrice.getEligibleForGratuitiesPriceDetails();
        List<PriceDetail> notEligiblePriceDetails = bookingPrice.getNotEligibleForGratuitiesPriceDetails();
        priceDetails.addAll(eligiblePriceDetails);
        priceDetails.addAll(notEligiblePriceDetails);
        
        final PriceDetailsAdapter priceDetailsAdapter = new PriceDetailsAdapter(this, priceDetails);
        fillPriceDetails(priceDetailsAdapter, eligiblePriceDetails);

        // Starts from the stored total, which already includes any stored gratuity amount.
        totalView.setText(formatUtilities.formatCurrency(bookingPrice.getTotalPrice()));

        // The stepper appears only when the base amount for gratuities is non-zero.
        boolean showGratuities = bookingPrice.getBasePriceForGratuities().doubleValue() != 0.0;
        gratuitiesView.setVisibility(showGratuities ? View.VISIBLE : View.GONE);
        if (showGratuities) {
            GratuitiesSettings gratuitiesSettings = propertiesProvider.getGratuitiesSettings();

            // The percentage stays 0 without settings; otherwise isUseAccountSettings chooses
            // between the account and the contact percentage.
            double percent = 0;
            if (gratuitiesSettings != null) {
                if (gratuitiesSettings.isUseAccountSettings()) {
                    percent = gratuitiesSettings.getAccount().getPercentage();
                } else {
                    percent = gratuitiesSettings.getContact().getPercentage();
                }
            }
            
            gratuitiesView.setNet(bookingPrice.getBasePriceForGratuities());
            gratuitiesView.setPercent(percent);

            // A stored gratuity amount is loaded into the stepper and the stored total is kept.
            // Without one, the total is recomputed from the stepper's current value.
            double gratuities = bookingPrice.getGratuitiesPrice();
            if (gratuities != 0) {
                gratuitiesView.setValue(formatUtilities.formatCurrency(gratuities));
            } else {
                totalView.setText(formatUtilities.formatCurrency(recalculateTotal(bookingPrice)));
            }
        }

        bookingContainer.addView(DcBookingAdapter.makeBookingView(this, booking));
    }

    private double recalculateTotal(Price price) {
        // Replaces the stored tip with the stepper's value. For example, a total of 50 with a
        // stored tip of 5 and a stepper value of 7.5 gives 50 − 5 + 7.5 = 52.5.
        return price.getTotalPrice() - price.getGratuitiesPrice() + gratuitiesView.getGratuities();
    }

    private void fillPriceDetails(PriceDetailsAdapter priceDetailsAdapter, List<PriceDetail> eligiblePriceDetails) {
        // Both layouts are emptied first, so a reload does not duplicate rows.
        eligiblePriceDetailsView.removeAllViewsInLayout();
        notEligiblePriceDetailsView.removeAllViewsInLayout();

        View view;
        for (int i = 0; i < priceDetailsAdapter.getCount(); i++) {
            PriceDetail item = priceDetailsAdapter.getItem(i);
            // Placement uses List.contains, so PriceDetail.equals decides which layout a row goes
            // to.
            if (eligiblePriceDetails.contains(item)) {
                // A null convertView is passed each time, so every row is inflated fresh and added
                // straight into the layout.
                view = priceDetailsAdapter.getView(i, null, eligiblePriceDetailsView);
                eligiblePriceDetailsView.addView(view);
            } else {
                view = (priceDetailsAdapter.getView(i, null, notEligiblePriceDetailsView));
                notEligiblePriceDetailsView.addView(view);
            }
        }
    }

    // OptionMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_confirm: {
                // Confirm does nothing without a loaded booking; either way the item is then
                // passed to the superclass.
                if (booking != null) {
                    updateBooking(booking);
                }
                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does request to save updated Booking on server side.
     * 
     * @param booking
     */
    private void updateBooking(Booking booking) {
        // Both values are truncated to int, for example a percentage of 12.5 becomes 12 and a
        // rating of 3.5 becomes 3.
        int percent = (int) gratuitiesView.getPercent();
        booking.setGratuitiesPercent(percent);
        booking.setJobRating((int) ratingBar.getRating());

        startProgress();
        executeRequest(BookingRequestFactory.confirmCompletion(booking), this);
    }

    // LoaderManager

    @Override
    public Loader<Booking> onCreateLoader(int id, final Bundle args) {

        // Runs the query on the loader's background thread. A SQLException is logged and null is
        // returned, which onLoadFinished treats as no booking found.
        return new EntityLoader<Booking>(this) {

            @Override
            public Booking loadInBackground() {
                Booking booking = null;
                try {
                    BookingDao bookingDao = dbHelper.getDao(Booking.class);
                    booking = bookingDao.queryForId(args.getLong("_id"));
                } catch (SQLException e) {
                    ApplicationLog.e(TAG, "error", e);
                }
                return booking;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Booking> loader, Booking data) {
        if (data != null) {
            booking = data;
            populateBooking(data);

        } else {
            ApplicationLog.w(TAG, "No booking was found");
        }
    }

    @Override
    public void onLoaderReset(Loader<Booking> loader) {
    }

    // Request callbacks

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only request type 18 is expected here; any other type throws.
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_CONFIRM_BOOKING_COMPLETION: {
                stopProgress();
                goBack();
                break;
            }

            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        stopProgress();
        showDialog(new AlertDialogFragment.Builder().exception(ex).build());
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        stopProgress();
        // Wraps the throwable in BookingException so the alert builder receives the same type as
        // in the communication-error path.
        showDialog(new AlertDialogFragment.Builder().exception(new BookingException(throwable)).build());
    }

    // Builds row views that fillPriceDetails adds into plain linear layouts, rather than backing a
    // list view.
    private static final class PriceDetailsAdapter extends ArrayAdapter<PriceDetail> {

        private FormatUtilities formatUtilities = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities();

        public PriceDetailsAdapter(Context context, List<PriceDetail> priceDetails) {
            // The layout and text view ids given to the superclass are not used for rows, because
            // getView inflates its own layout.
            super(context, android.R.layout.simple_list_item_1, 0, priceDetails);
        }

        @Override
        public int getCount() {
            return super.getCount();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (convertView == null) {
                holder = new ViewHolder();
                // The row layout comes from the theme attribute simplePairViewLayout and must
                // contain TextViews with the ids key and value.
                convertView = inflater.inflate(Utilities.getResourceIdByAttrId(getContext(), R.attr.simplePairViewLayout), parent,
                        false);

                holder.keyView = (TextView) convertView.findViewById(R.id.key);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PriceDetail priceDetail = getItem(position);
            holder.keyView.setText(priceDetail.getName());
            // The price is converted to double before being formatted as currency.
            holder.valueView.setText(formatUtilities.formatCurrency(priceDetail.getPrice().doubleValue()));

            return convertView;
        }

        private static class ViewHolder {
            TextView keyView;
            TextView valueView;
        }
    }
}
