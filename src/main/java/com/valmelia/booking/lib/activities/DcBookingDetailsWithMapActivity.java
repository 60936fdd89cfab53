/*
 * Shows one stored booking, looked up by the "_id" intent extra, and draws a car marker on a map
 * when the booking's status allows it and it has a position. It also offers cancel, edit, repeat
 * and return actions from the menu. onCreate starts loader 0, which queries the booking DAO off
 * the main thread; onLoadFinished stores selectedBooking, rebuilds the menu and fills the details
 * and the map, and each bookings-updated broadcast forces a reload. An edit, repeat or return that
 * fails with UncompletedBookingException is remembered in lastConfirmCompletion, a
 * confirm-completion request is sent on OK, and the action is replayed once that request succeeds.
 * Cancellation results come back through the request callbacks and may lead to a second,
 * penalty-confirming cancel request.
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
import com.valmelia.booking.lib.utils.Closure;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.BReceiver;

import java.sql.SQLException;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@BReceiver("com.dalmerio.booking.android.extra.bookings_updated")
@BActionBar(menu = R.menu.ab_booked_details)
@ContentView(R.layout.a_booking_details_with_map)
public class DcBookingDetailsWithMapActivity extends DcBookingDetailsBase
        implements LoaderManager.LoaderCallbacks<Booking>,
        RequestManager.RequestCallback, AddFavouriteDialogFragment.FavoriteDialogListener, ConfirmDialogFragment.ConfirmDialogListener, DialogListener {

    private static final String TAG = StringUtilities.tag(DcBookingDetailsWithMapActivity.class);
    /**
     * Built from the alert dialog class tag plus a suffix and passed to build(), then matched
     * against the dialog id in onClick to spot the penalty-cancel dialog.
     */
    private static final String DIALOG_CONFIRM_CANCEL_WITH_PENALTY = StringUtilities.tag(AlertDialogFragment.class) + "_cancel_with_penalty";
	@Inject
	private BookingCreator bookingCreator;
	@InjectView(R.id.booking_preview)
	protected View previewParent;
    private GoogleMap gMap;
    private Booking selectedBooking;
	private FavoriteCreator favoriteCreator;
    /**
     * Codes kept in lastConfirmCompletion to pick which action processCompletion replays; 0 means
     * nothing pending.
     */
    private static final int CONFIRM_COMPLETION_REPEAT = 1;
    private static final int CONFIRM_COMPLETION_EDIT = 2;
    private static final int CONFIRM_COMPLETION_RETURN = 3;

    /**
     * Set only in the UncompletedBookingException branches and cleared in processCompletion, so it
     * holds the last action that was blocked by an unconfirmed completion.
     */
    private int lastConfirmCompletion;

	/**
	 * Confirm dialog ids that come back to onClickOk. They share the values 1 and 2 with the
	 * completion codes but are compared in a separate switch.
	 */
	private static final int DIALOG_CONFIRM_CANCEL = 1;

	private static final int DIALOG_CONFIRM_COMPLETION = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The creator gets the activity here, before any menu action can call editBooking,
		// repeatBooking or returnBooking.
		bookingCreator.setActivity(this);
		favoriteCreator = new FavoriteCreator(this);

		afterInit();

	}

	private void afterInit() {
		stopProgress();
        // A missing extra gives id 0; whatever the query returns for it, a null result ends in the
        // "too older" alert in onLoadFinished.
        long selectedBookingId = getIntent().getLongExtra("_id", 0L);
        Bundle args = new Bundle();
        args.putLong("_id", selectedBookingId);
	    // Loader id 0 is the same id that onReceiveUpdate looks up to force a reload.
	    getSupportLoaderManager().initLoader(0, args, this);
	}

    @Override
    protected void populateBooking(Booking booking) {
        super.populateBooking(booking);
        // The map is updated after the base details, using the same booking.
        populatePointOnMap( booking );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Booking booking = getSelectedBooking();
        // No menu is built until a booking has loaded; onLoadFinished posts a menu invalidation so
        // the menu appears once selectedBooking is set.
        return booking != null && super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getOptionMenuId() {
        // Needs a loaded booking, because calling getStatus on a null booking would throw
        // NullPointerException.
        Booking booking = getSelectedBooking();

        int menuId;
        // BOOKED gets the booked menu; IN_PROGRESS, COMPLETED, CANCELLED and COA share the recent
        // menu; every other status falls to the progress menu.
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
		// Starts as true for the four action ids; any other id takes its result from the base
		// class.
		boolean handled = true;
		switch (item.getItemId()) {

		case R.id.menu_cancel:
			cancelBooking();
			break;
		case R.id.menu_edit:
			editBooking();
			break;
		case R.id.menu_repeat:
			repeatBooking();
			break;
		case R.id.menu_return:
			returnBooking();
			break;

        default:
			handled =  super.onOptionsItemSelected(item);
		}

		return handled;
	}


	void cancelBooking() {
		doInternetRequiredOperation(new Closure() {
			@Override
			public void call(Object... args) {
				// When the package name contains this substring, the cancel request is sent at
				// once with no confirmation; otherwise a YES/NO dialog is shown, and its OK comes
				// back to onClickOk as DIALOG_CONFIRM_CANCEL.
				if(getApplicationContext().getPackageName().contains("washington")) {
					doCancelBooking(false);
				} else {
					ConfirmDialogFragment cdf = ConfirmDialogFragment.createDialog(
							getString(R.string.booking_cancel), ConfirmDialogFragment.YES_NO_MODE, DIALOG_CONFIRM_CANCEL);
					showDialog(cdf);
				}
			}
		});
	}

    void returnBooking() {
        try {
            bookingCreator.returnBooking(getSelectedBooking());
        } catch (UncompletedBookingException e) {
            // OK on this dialog sends the confirm-completion request; the code set just below
            // makes processCompletion call returnBooking again after that request finishes.
            showDialog(ConfirmDialogFragment.createDialog(getString(R.string.message_gratuities),
                    ConfirmDialogFragment.OK_CANCEL_MODE, DIALOG_CONFIRM_COMPLETION));
            lastConfirmCompletion = CONFIRM_COMPLETION_RETURN;
        } catch (BookingException e) {
            // Any other booking failure is shown as an alert and nothing is remembered for replay.
            showDialog(new AlertDialogFragment.Builder().exception(e).build());
        }
    }

    void repeatBooking() {
        try {
            bookingCreator.repeatBooking(getSelectedBooking());
        } catch (UncompletedBookingException e) {
            showDialog(ConfirmDialogFragment.createDialog(getString(R.string.message_gratuities),
                    ConfirmDialogFragment.OK_CANCEL_MODE, DIALOG_CONFIRM_COMPLETION));
            lastConfirmCompletion = CONFIRM_COMPLETION_REPEAT;
        } catch (BookingException e) {
            showDialog(new AlertDialogFragment.Builder().exception(e).build());
        }
    }

    void editBooking() {
        try {
            bookingCreator.editBooking(getSelectedBooking());
        } catch (UncompletedBookingException e) {
            showDialog(ConfirmDialogFragment.createDialog(getString(R.string.message_gratuities),
                    ConfirmDialogFragment.OK_CANCEL_MODE, DIALOG_CONFIRM_COMPLETION));
            lastConfirmCompletion = CONFIRM_COMPLETION_EDIT;
        } catch (BookingException e) {
            showDialog(new AlertDialogFragment.Builder().exception(e).build());
        }
    }

	@Override
	public void onClickOk(int dialogId) {
		switch (dialogId) {
		case DIALOG_CONFIRM_CANCEL:
			doCancelBooking(false);
            break;
            case DIALOG_CONFIRM_COMPLETION:
                try {
                    // The progress dialog is dismissed in onRequestFinished or in either error
                    // callback, or right below if the DAO query throws.
                    showDialog(ProgressDialogFragment.createProgressDialog());

                    BookingDao dao = dbHelper.getDao(Booking.class);
                    // The ids of completed bookings that have no gratuities are sent under
                    // "ids_key" in the request bundle.
                    long[] ids = dao.loadCompletedBookingsWithoutGratuities();
                    Bundle bundleWithIds = new Bundle();
                    bundleWithIds.putLongArray("ids_key", ids);

                    Request request = BookingRequestFactory.confirmCompletionWithDefaultGratuitiesRequest(bundleWithIds);
                    executeRequest(request, this);

                } catch (SQLException ex) {
                    ApplicationLog.d(TAG, "sql error", ex);
                    dismissDialog(ProgressDialogFragment.class);
                }
                break;
        }
	}

    private void doCancelBooking(boolean confirmPenalty) {
        Booking booking = getSelectedBooking();
        // The booking is null until the loader has delivered, so a cancel before then is only
        // logged.
        if (null != booking) {
            // confirmPenalty is false on the first attempt and true only from the positive button
            // of the penalty dialog.
            Request request = BookingRequestFactory.cancelBookingRequest(booking, confirmPenalty);
            executeRequest(request, this);
            // Progress is stopped again by the cancel-type branches of onRequestFinished,
            // onRequestCommunicationError and onRequestCustomError.
            startProgress();
        } else {
            ApplicationLog.w(TAG, "current booking was not initialized for some reasons");
        }
    }

    @Override
    public Loader<Booking> onCreateLoader(int id, final Bundle args) {
        // The anonymous loader captures args for its id. An SQLException is logged and leaves the
        // result null, which onLoadFinished handles like a booking that was not found.
        return new EntityLoader<Booking>(this) {
            @Override
            public Booking loadInBackground() {
                Booking booking = null;
                try {
                    BookingDao dao = dbHelper.getDao(Booking.class);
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

        // Re-runs the same loader so the screen and menu reflect the changed booking; if the
        // loader does not exist yet, nothing happens.
        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    @Override
    public void onLoadFinished(Loader<Booking> loader, Booking data) {
        if (data != null) {
            selectedBooking = data;
            // selectedBooking is assigned first so that the rebuilt menu, run later through the
            // handler, sees a non-null booking.
            handler.post(invalidateOptionsMenuWorker);
            populateBooking(data);
        } else {
            showAlertFromNonMainThread("Booking can't be appeared because it too older");
            ApplicationLog.w(TAG, "No booking was found");
        }
    }

    @Override
    public void onLoaderReset(Loader<Booking> loader) {
    }

    protected void showAlertFromNonMainThread(final String text) {
        // Posting to the handler defers the dialog until the handler's thread runs it, so the
        // caller's thread does not matter.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showDialog(AlertDialogFragment.create(text));
            }
        });
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only the four listed request types are expected; any other type throws
        // IllegalArgumentException.
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_CANCEL_BOOKING:
                processCancelBookingResult(resultData);
                stopProgress();
                break;
            case BookingRequestFactory.REQUEST_TYPE_CONFIRM_COMPLETION_WITH_DEFAULT_GRATUITIES:
                dismissDialog(ProgressDialogFragment.class);

                // Called after the progress dialog is dismissed, so a replayed action that hits
                // the gratuity error again can show its own confirm dialog.
                processCompletion();

                break;
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_OC:
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_SC:
                dismissDialog(ProgressDialogFragment.class);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    private void processCompletion() {
        int confirmCompletion = lastConfirmCompletion;
        // Reset before the action, so a later completion result cannot replay it, while an
        // action that raises the error again sets it anew.
        lastConfirmCompletion = 0;
        switch (confirmCompletion) {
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

    }

    private void processCancelBookingResult(Bundle resultData) {
        if (resultData != null) {
            // If the bundle or the parcelable is missing, the result is only logged: no dialog is
            // shown and no reload is forced.
            CancellationResultResponse cancellation = resultData.getParcelable("com.dalmerio.booking.android.extra.other");
            if (cancellation == null) {
                ApplicationLog.w(TAG, "Cancellation result is null");
            } else {
                // A completed cancellation gets a plain OK alert. Otherwise the server message is
                // shown with yes/no buttons under the penalty dialog id, and yes leads to
                // doCancelBooking(true) through onClick.
                if (cancellation.isCancelled()) {
                    showDialog(new AlertDialogFragment.Builder().message(cancellation.getMessage())
                            .level(0)
                                    .positiveButton(getString(R.string.ok)).build());
                } else {
                    showDialog(new AlertDialogFragment.Builder().message(cancellation.getMessage())
                            .level(0)
                            .positiveButton(getString(R.string.booking_coa_yes))
                            .negativeButton(getString(R.string.booking_coa_no))
                            .build(DIALOG_CONFIRM_CANCEL_WITH_PENALTY));
                }
                // Calls the broadcast handler directly, so the booking is reloaded after either
                // outcome.
                onReceiveUpdate("com.dalmerio.booking.android.extra.bookings_updated");
            }
        }
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_CANCEL_BOOKING:
                stopProgress();
                break;
            case BookingRequestFactory.REQUEST_TYPE_CONFIRM_COMPLETION_WITH_DEFAULT_GRATUITIES:
                dismissDialog(ProgressDialogFragment.class);
                break;
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_OC:
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_SC:
                dismissDialog(ProgressDialogFragment.class);
                break;
            default:
                throw new IllegalArgumentException();
        }
        // Each request's progress UI is cleared before the exception alert is shown.
        showDialog(AlertDialogFragment.create(ex));
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_CANCEL_BOOKING:
                stopProgress();
                break;
            case BookingRequestFactory.REQUEST_TYPE_CONFIRM_COMPLETION_WITH_DEFAULT_GRATUITIES:
                dismissDialog(ProgressDialogFragment.class);
                break;
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_OC:
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_SC:
                dismissDialog(ProgressDialogFragment.class);
                break;
            default:
                throw new IllegalArgumentException();
        }
        // A throwable with message "timeout" gives the alert text "Error: timeout".
        showDialog(AlertDialogFragment.create(String.format("%s: %s", "Error", throwable.getMessage())));
    }

    private void populatePointOnMap(Booking booking) {
        MapPoint point = booking.getMapPoint();
        BookingStatus status = booking.getStatus();

        // The map is shown only when the status allows it and a point exists; for other statuses
        // it returns early and leaves mapStatusView as it was.
        if(BookingBusinessLogic.isMapShouldShownForStatus(status)) {
            setMapVisible(point != null);
        } else {
            setMapVisible(false);
            return;
        }
        if (point != null) {
            // gMap stays null when the map fragment returned no map, so only a warning is logged
            // and no marker is drawn.
            if(gMap == null) {
                ApplicationLog.w(TAG,"GoogleMap instance is null, possible Google Services not installed");
            } else {
                LatLng coordinates = new LatLng(point.getLatitude(), point.getLongitude());

                // Clearing first keeps a single marker after repeated reloads.
                gMap.clear();
                gMap.addMarker(new MarkerOptions().position(coordinates)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car)).visible(true)).showInfoWindow();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(coordinates);
                // The camera jumps to the point first, then animates to zoom level 16.
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
                gMap.moveCamera(cameraUpdate);
                gMap.animateCamera(zoom);
                mapStatusView.setVisibility(View.GONE);
            }
        } else {
            String text;
            // When there is no point, the status text chooses between "will be available" and
            // "unavailable" using the business-logic check on the booking.
            if(BookingBusinessLogic.isMapWillBeAvailable(booking)) {
                text = getString(R.string.my_location_tracking_will_be_available);
            } else {
                text = getString(R.string.my_location_tracking_unavailable);
            }
            mapStatusView.setText(text);
            mapStatusView.setVisibility(View.VISIBLE);
        }

    }

    private void setMapVisible(boolean visible) {
        if(visible) {
            // A null gMap doubles as the "map hidden" flag, so the wrapper and layout change only
            // on a hidden-to-shown transition. If getMap returns null, the next call tries again.
            if(gMap == null) {
                SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
                gMap = mapFragment.getMap();
                findViewById(R.id.mapWrapper).setVisibility(View.VISIBLE);
                correctDetailsLayout(visible);
            }
        } else {
            if(gMap != null) {
                // Dropping the reference marks the map as hidden, so the next show fetches the map
                // again.
                gMap = null;
                findViewById(R.id.mapWrapper).setVisibility(View.GONE);
                correctDetailsLayout(visible);
            }
        }
    }

    private void correctDetailsLayout(boolean isMapVisible) {
        LinearLayout.LayoutParams paramsPreviewParent = (LinearLayout.LayoutParams) previewParent.getLayoutParams();
        // The preview takes weight 3 while the map is visible and 5 once it is gone, giving it
        // more of the LinearLayout when there is no map.
        paramsPreviewParent.weight = isMapVisible ? 3f : 5f;
        previewParent.setLayoutParams(paramsPreviewParent);
        previewParent.requestLayout();
    }

    public Booking getSelectedBooking() {
		return selectedBooking;
	}

	@Override
	public void onCreateFavorite(String alias, Address address) {
		// The first argument, CONTEXT_SALES, is passed through as given to editFavorite.
		favoriteCreator.editFavorite(BookingRequestFactory.CONTEXT_SALES, alias, address, this);
	}

	@Override
	public void onAddFavoriteClick(final BookingStop stop) {
		// The add-favourite dialog for the stop is shown only from inside the closure passed to
		// doInternetRequiredOperation.
		doInternetRequiredOperation(new Closure() {

			@Override
			public void call(Object... args) {
				showDialog(AddFavouriteDialogFragment.createNewDialog(stop));
			}
		});
	}

    @Override
    public void onClick(DialogFragment fragment, String dialogId, int button) {
        // Only the penalty dialog is handled, and only its positive button resends the cancel with
        // the penalty confirmed; the negative button does nothing.
        if (DIALOG_CONFIRM_CANCEL_WITH_PENALTY.equals(dialogId)) {
            if (button == DialogListener.POSITIVE_BUTTON) {
                doCancelBooking(true);
            }
        }
    }

    @Override
    public void onClose(DialogFragment fragment) {

    }
}
