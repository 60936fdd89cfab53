/*
 * Shows one stored booking, loaded by the id in the intent extra "_id", and marks its map point on
 * a map when the booking's status allows a map. A loader reads the booking from the database, and
 * onLoadFinished stores it, rebuilds the options menu and fills the view; each update broadcast
 * forces a reload. Repeat, return and edit go through bookingCreator; on
 * UncompletedBookingException the chosen action is remembered, a gratuity request runs, and its
 * success replays that action. Cancelling first asks without penalty and, if the server refuses,
 * offers to resend with the penalty accepted.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.EntityLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.inject.Inject;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.decorators.FavoriteCreator;
import com.valmelia.booking.lib.decorators.booking.BookingCreator;
import com.valmelia.booking.lib.dialogs.AddFavouriteDialogFragment;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.ConfirmDialogFragment;
import com.valmelia.booking.lib.dialogs.DialogListener;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.UncompletedBookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingStatus;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.MapPoint;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.network.http.response.CancellationResultResponse;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.Closure;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.BReceiver;

import java.sql.SQLException;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@BActionBar(menu = R.menu.ab_booked_details)
@ContentView(R.layout.a_booking_preview_with_map)
@BReceiver("com.dalmerio.booking.android.extra.bookings_updated")
public class BookingDetailsWithMapActivity extends BookingDetailsBase implements LoaderManager.LoaderCallbacks<Booking>, RequestManager.RequestCallback,
        AddFavouriteDialogFragment.FavoriteDialogListener, ConfirmDialogFragment.ConfirmDialogListener, DialogListener {

    private static final String TAG = StringUtilities.tag(BookingDetailsWithMapActivity.class);

    /**
     * Dialog ids given to ConfirmDialogFragment and matched in onClickOk; they share the values 1
     * and 2 with the completion codes below, but the two sets are never compared with each other.
     */
    private static final int DIALOG_CONFIRM_CANCEL = 1;
    private static final int DIALOG_CONFIRM_COMPLETION = 2;

    /**
     * Codes stored in lastConfirmCompletion so processCompletion knows which action to replay
     * after the gratuity request; 0 means nothing is pending.
     */
    private static final int CONFIRM_COMPLETION_REPEAT = 1;
    private static final int CONFIRM_COMPLETION_EDIT = 2;
    private static final int CONFIRM_COMPLETION_RETURN = 3;

    /**
     * Tag of the alert that offers cancelling with a penalty; onClick matches it by string
     * equality to resend the cancel request with confirmPenalty set.
     */
    private static final String DIALOG_CONFIRM_CANCEL_WITH_PENALTY = StringUtilities.tag(AlertDialogFragment.class) + "_cancel_with_penalty";
    
    @Inject private BookingDataBaseHelper dbHelper;
    @Inject private BookingCreator bookingCreator;

    @InjectView(R.id.booking_preview) private View previewParent;

    private GoogleMap gMap;

    private FavoriteCreator favoriteCreator;

	/**
	 * Null until the loader delivers a booking, and never reset to null afterwards, so a later
	 * load that finds nothing keeps the previous booking.
	 */
	private Booking selectedBooking;
	
	/**
	 * Holds one CONFIRM_COMPLETION_* code from the gratuity prompt until processCompletion replays
	 * it and resets it to 0.
	 */
	private int lastConfirmCompletion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookingCreator.setActivity(this);
        afterInit();
    }

    void afterInit() {
        favoriteCreator = new FavoriteCreator(this);
        stopProgress();
        // A missing extra yields id 0, which is passed on unchanged; if no row matches,
        // onLoadFinished gets null and shows an alert.
        long selectedBookingId = getIntent().getLongExtra("_id", 0);

        Bundle args = new Bundle();
        args.putLong("_id", selectedBookingId);
        // Loader id 0 is the id onReceiveUpdate looks up to force a reload; initLoader reuses an
        // existing loader with that id instead of creating a new one.
        getSupportLoaderManager().initLoader(0, args, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// While no booking is loaded this returns false and the && skips super.onCreateOptionsMenu
    	// entirely; onLoadFinished later posts a menu rebuild once the booking is set.
    	Booking booking = getSelectedBooking();
    	return booking != null && super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected int getOptionMenuId() {
    	// Requires a loaded booking, since its status is read without a null check. Only BOOKED
    	// gets the booked menu; IN_PROGRESS, COMPLETED, CANCELLED and COA share the recent menu;
    	// any other status gets the progress menu.
    	Booking booking = getSelectedBooking();
        int menuId;
        switch (booking.getStatus()) {
            case BOOKED:
                menuId = R.menu.ab_booked_details;
                break;
            case IN_PROGRESS:
            case COMPLETED:
            case CANCELLED:
            case COA:
                menuId = R.menu.ab_recent_details;
                break;
            default:
                menuId = R.menu.ab_progress_details;
        }
        return menuId;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; unknown ids are passed to the base class and its answer is
        // returned.
        boolean result = true;
        switch (item.getItemId()) {
        	case R.id.menu_repeat:
        		repeatBooking();
        		break;
        	case R.id.menu_return:
        		returnBooking();
        		break;
            case R.id.menu_edit:
                editBooking();
                break;
            case R.id.menu_cancel:
                cancelBooking();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    void cancelBooking() {
        // The confirm dialog is opened through doInternetRequiredOperation; its OK arrives in
        // onClickOk as DIALOG_CONFIRM_CANCEL and starts a cancel without penalty.
        doInternetRequiredOperation(new Closure() {
            @Override
            public void call(Object... args) {
                ConfirmDialogFragment cdf = ConfirmDialogFragment.createDialog(getString(R.string.booking_cancel), ConfirmDialogFragment.YES_NO_MODE, DIALOG_CONFIRM_CANCEL);
                showDialog(cdf);
            }
        });
    }

    void returnBooking() {
        // UncompletedBookingException is caught ahead of BookingException: it opens the gratuity
        // confirmation and records the return action, so processCompletion can call this method
        // again after the gratuity request succeeds. Other booking errors show an alert.
        try {
            bookingCreator.returnBooking(getSelectedBooking());
        } catch (UncompletedBookingException e) {
            showDialog(ConfirmDialogFragment.createDialog(getString(R.string.message_gratuities), ConfirmDialogFragment.OK_CANCEL_MODE, DIALOG_CONFIRM_COMPLETION));
            lastConfirmCompletion = CONFIRM_COMPLETION_RETURN;
        } catch (BookingException e) {
            showDialog(new AlertDialogFragment.Builder().exception(e).build());
        }
    }
    
    void repeatBooking() {
        // Same flow as returnBooking, recording CONFIRM_COMPLETION_REPEAT for replay.
        try {
            bookingCreator.repeatBooking(getSelectedBooking());
        } catch (UncompletedBookingException e) {
            showDialog(ConfirmDialogFragment.createDialog(getString(R.string.message_gratuities), ConfirmDialogFragment.OK_CANCEL_MODE, DIALOG_CONFIRM_COMPLETION));
            lastConfirmCompletion = CONFIRM_COMPLETION_REPEAT;
        } catch (BookingException e) {
            showDialog(new AlertDialogFragment.Builder().exception(e).build());
        }
    }

    void editBooking() {
        // Same flow as returnBooking, recording CONFIRM_COMPLETION_EDIT for replay.
        try {
            bookingCreator.editBooking(getSelectedBooking());
        } catch (UncompletedBookingException e) {
            showDialog(ConfirmDialogFragment.createDialog(getString(R.string.message_gratuities), ConfirmDialogFragment.OK_CANCEL_MODE, DIALOG_CONFIRM_COMPLETION));
            lastConfirmCompletion = CONFIRM_COMPLETION_EDIT;
        } catch (BookingException e) {
            showDialog(new AlertDialogFragment.Builder().exception(e).build());
        }
    }

    @Override
    public void onClickOk(int dialogId) {
        // Dialog ids other than the two confirm ids are ignored.
        switch (dialogId) {
            case DIALOG_CONFIRM_CANCEL:
                doCancelBooking(false);
                break;
            case DIALOG_CONFIRM_COMPLETION:
                processConfirmCompletion();
                break;
        }
    }
    
    /**
     * Sends the ids of completed bookings without gratuities, under "ids_key", in one request. The
     * progress dialog shown first is dismissed in onRequestFinished or the error callbacks, or
     * below if the query throws; in that case no request is sent and the pending action is not
     * replayed.
     */
    private void processConfirmCompletion() {
        try {
            showDialog(ProgressDialogFragment.createProgressDialog());
            BookingDao dao = dbHelper.getDao(Booking.class);
            long[] ids = dao.loadCompletedBookingsWithoutGratuities();
            Bundle bundleWithIds = new Bundle();
            bundleWithIds.putLongArray("ids_key", ids);
            executeRequest(BookingRequestFactory.confirmCompletionWithDefaultGratuitiesRequest(bundleWithIds), this);
        } catch (SQLException ex) {
            ApplicationLog.d(TAG, "sql error", ex);
            dismissDialog(ProgressDialogFragment.class);
        }
    }

    /**
     * confirmPenalty is false when called from the first confirm dialog and true only when the
     * user accepts the penalty alert in onClick.
     */
    private void doCancelBooking(boolean confirmPenalty) {
    	
        Booking booking = getSelectedBooking();
        if(booking != null) {
            Request request = BookingRequestFactory.cancelBookingRequest(booking, confirmPenalty);
            executeRequest(request, this);
            // Matched by stopProgress in onRequestFinished and in both error callbacks for the
            // cancel request type.
            startProgress();
        } else {
        	ApplicationLog.w(TAG, "current booking was not initialized for some reasons");
        }
    }

    @Override
    public Loader<Booking> onCreateLoader(int id, final Bundle args) {
        // A failed query is logged and the loader returns null, which onLoadFinished handles like
        // a missing row.
        return new EntityLoader<Booking>(this) {
            @Override
            public Booking loadInBackground() {
                Booking booking = null;
                try {
                    final BookingDao dao = dbHelper.getDao(Booking.class);
                    // args is captured by the anonymous loader, so every forceLoad reads the same
                    // booking id again.
                    booking = dao.queryForId(args.getLong("_id"));
                } catch (SQLException e) {
                    ApplicationLog.e(TAG, "error", e);
                }
                return booking;
            }
        };
    }

    @Override
    public void onReceiveUpdate(String action) {
        super.onReceiveUpdate(action);
        // Looks up loader 0 created in afterInit and re-queries the same booking;
        // processCancelBookingResult also calls this method directly to refresh after a cancel.
        Loader<Booking> loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    @Override
    public void onLoadFinished(Loader<Booking> loader, final Booking data) {
        // Only a non-null booking replaces selectedBooking; a null result leaves the field and
        // menu as they were and shows an alert.
        if (data != null) {
        	selectedBooking = data;
            // The booking is stored before the menu rebuild is posted, so onCreateOptionsMenu
            // finds it when the rebuild runs.
            handler.post(invalidateOptionsMenuWorker);
            populateBooking(data);
        } else {
            showAlertFromNonMainThread("Booking can't be appeared because it too older");
            ApplicationLog.w(TAG, "No booking was found");
        }
    }

    protected void showAlertFromNonMainThread(final String text) {
        // Posting to handler shows the alert from the handler's thread, whatever thread calls this
        // method.
        handler.post(new Runnable() {
            public void run() {
                showDialog(AlertDialogFragment.create(text));
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Booking> loader) {
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Unknown request types throw IllegalArgumentException, so a new request sent with this
        // activity as callback needs a case here and in both error callbacks.
        switch (request.getRequestType()) {
        	case BookingRequestFactory.REQUEST_TYPE_CONFIRM_COMPLETION_WITH_DEFAULT_GRATUITIES:
        		dismissDialog(ProgressDialogFragment.class);
        		// Only after the gratuity request succeeds is the remembered repeat, edit or
        		// return replayed.
        		processCompletion();
        		break;
            case BookingRequestFactory.REQUEST_TYPE_CANCEL_BOOKING:
                processCancelBookingResult(resultData);
                stopProgress();
                break;
            // Favourite updates started by favoriteCreator only need their progress dialog closed.
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_OC:
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_SC:
            	dismissDialog(ProgressDialogFragment.class);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Replays the action recorded in lastConfirmCompletion and then sets it to 0; with 0 or an
     * unknown code nothing runs. The reset happens after the replayed call returns.
     */
    private void processCompletion() {
    	switch(lastConfirmCompletion) {
    		case CONFIRM_COMPLETION_REPEAT:
    			repeatBooking();
    			break;
    		case CONFIRM_COMPLETION_EDIT:
    			editBooking();
    			break;
    		case CONFIRM_COMPLETION_RETURN:
    			returnBooking();
    			break;
    	}
    	lastConfirmCompletion = 0;
	}

	private void processCancelBookingResult(Bundle resultData) {
        // A null bundle or a missing parcel ends here without showing a dialog or reloading the
        // booking.
        if (resultData != null) {
            CancellationResultResponse cancellation = resultData.getParcelable("com.dalmerio.booking.android.extra.other");
            if (cancellation == null) {
                ApplicationLog.w(TAG, "Cancellation result is null");
            } else {
                // A refusal shows a warning tagged DIALOG_CONFIRM_CANCEL_WITH_PENALTY; its
                // positive button reaches onClick and resends the cancel with the penalty
                // accepted. A success shows the server message as information.
                if (!cancellation.isCancelled()) {
                    showDialog(new AlertDialogFragment.Builder().message(cancellation.getMessage())
                            .level(AlertDialogFragment.WARN)
                            .positiveButton(getString(R.string.ok))
                            .negativeButton(getString(R.string.no)).
                                    build(DIALOG_CONFIRM_CANCEL_WITH_PENALTY));
                } else {
                    showDialog(new AlertDialogFragment.Builder().message(cancellation.getMessage())
                            .level(AlertDialogFragment.INFO)
                            .positiveButton(getString(R.string.ok)).build());
                }
                // Reloads the booking in both outcomes so its status and menu are read again from
                // the database.
                onReceiveUpdate("com.dalmerio.booking.android.extra.bookings_updated");
            }
        }
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        // Progress is cleared the way it was started, stopProgress for a cancel and the progress
        // dialog for the others, before the exception is shown.
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_CANCEL_BOOKING:
            	stopProgress();
                break;
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_OC:
        	case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_SC:
        	case BookingRequestFactory.REQUEST_TYPE_CONFIRM_COMPLETION_WITH_DEFAULT_GRATUITIES:
                dismissDialog(ProgressDialogFragment.class);
                break;
            default:
                throw new IllegalArgumentException();
        }
        showDialog(AlertDialogFragment.create(ex));
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        // Same cleanup as onRequestCommunicationError, but the alert shows the throwable's message
        // text.
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_CANCEL_BOOKING:
            	stopProgress();
                break;
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_OC:
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_SC:
            case BookingRequestFactory.REQUEST_TYPE_CONFIRM_COMPLETION_WITH_DEFAULT_GRATUITIES:
            	dismissDialog(ProgressDialogFragment.class);
                break;
            default:
                throw new IllegalArgumentException();
        }
        showDialog(AlertDialogFragment.create("Error: " + throwable.getMessage()));
    }

    @Override
    void populateBooking(Booking booking) {
        super.populateBooking(booking);
        populatePointOnMap(booking);
    }

    /**
     * Three outcomes: a status without a map hides it; a status with a map and a point shows a car
     * marker centred at zoom 16; a status with a map but no point hides the map and shows text
     * saying tracking will come or is unavailable.
     */
    private void populatePointOnMap(Booking booking) {
        MapPoint point = booking.getMapPoint();
        BookingStatus status = booking.getStatus();
        if(BookingBusinessLogic.isMapShouldShownForStatus(status)) {
            // Must run before the gMap check, since showing the map is what fetches gMap from the
            // map fragment.
            setMapVisible(point != null);
            if (point != null) {
                // gMap stays null when the fragment's getMap returns null; the marker is then
                // skipped with only a warning.
                if (gMap == null) {
                    ApplicationLog.w(TAG, "GoogleMap instance is null, possible Google Services not installed");
                } else {
                    LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                    // Clearing first leaves exactly one marker after each reload.
                    gMap.clear();
                    gMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car)).visible(true)).showInfoWindow();
                    CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
                    // moveCamera centres at once; animateCamera then zooms to level 16 around that
                    // centre.
                    gMap.moveCamera(center);
                    gMap.animateCamera(zoom);
                    mapStatusView.setVisibility(View.GONE);
                }
            } else {
                final String mapAlert;
                if (BookingBusinessLogic.isMapWillBeAvailable(booking)) {
                    mapAlert = getString(R.string.my_location_tracking_will_be_available);
                } else {
                    mapAlert = getString(R.string.my_location_tracking_unavailable);
                }
                mapStatusView.setText(mapAlert);
                mapStatusView.setVisibility(View.VISIBLE);
            }
        } else {
            setMapVisible(false);
        }
    }

    /**
     * Acts only on a change, using gMap as the flag for whether the map is shown: showing fetches
     * the map and reveals the wrapper, hiding drops the reference and collapses the wrapper.
     */
    private void setMapVisible(boolean visible) {
        if(visible) {
            if(gMap == null) {
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                // If getMap returns null, gMap stays null, so the next call with true repeats the
                // lookup and the layout change.
                gMap = mapFragment.getMap();
                findViewById(R.id.mapWrapper).setVisibility(View.VISIBLE);
                correctDetailsLayout(visible);
            }
        } else {
            if (gMap != null) {
                gMap = null;
                findViewById(R.id.mapWrapper).setVisibility(View.GONE);
                correctDetailsLayout(visible);
            }
        }
    }

    private void correctDetailsLayout(boolean isMapVisible) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) previewParent.getLayoutParams();
        // Within the parent LinearLayout the details panel gets weight 3 when the map is shown and
        // 5 when it is not; the cast requires a LinearLayout parent.
        params.weight = isMapVisible ? 3 : 5;
        previewParent.setLayoutParams(params);
        previewParent.requestLayout();
    }

	public Booking getSelectedBooking() {
		return selectedBooking;
	}

    @Override
    public void onCreateFavorite(String alias, Address address) {
        // Favourite updates use CONTEXT_SALES and report to this activity; their completion only
        // dismisses the progress dialog in onRequestFinished.
        favoriteCreator.editFavorite(BookingRequestFactory.CONTEXT_SALES, alias, address, this);
    }

    @Override
    public void onAddFavoriteClick(final BookingStop stop) {
        doInternetRequiredOperation(new Closure() {
            @Override
            public void call(Object... args) {
                showDialog(AddFavouriteDialogFragment.createNewDialog(stop));
            }
        });
    }

    @Override
    public void onClick(DialogFragment fragment, String dialogId, int button) {
        // Only the positive button of the penalty alert resends the cancel; every other dialog and
        // button is ignored.
        if (DIALOG_CONFIRM_CANCEL_WITH_PENALTY.equals(dialogId) && button == DialogListener.POSITIVE_BUTTON) {
            doCancelBooking(true);
        }
    }

    @Override
    public void onClose(DialogFragment fragment) {
    }
}
