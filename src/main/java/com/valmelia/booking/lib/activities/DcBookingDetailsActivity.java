/*
 * Shows a booking for confirmation, gets it priced first and takes payment before the booking is
 * submitted. The payment method decides which payment processor is created. If the server returns
 * a different method with the price, the processor is replaced. Confirm asks the processor to pay,
 * and its onPaid callback sends the create-or-update request. Success of that request (type 9)
 * opens the home screen. The bookingCreationFailed flag survives recreation and hides the confirm
 * menu after a processor setup failure or a failed price or create request.
 */
package com.valmelia.booking.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.EntityLoader;
import android.support.v4.content.Loader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmelia.booking.lib.R;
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
import com.valmelia.booking.lib.network.Warning;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.LabeledDrawable;

import java.sql.SQLException;

import roboguice.inject.ContentView;

@BActionBar(menu = R.menu.ab_confirm)
@MenuToTextMapping(menuLabelAlign = LabeledDrawable.RIGHT,
		menuLabelIds = R.string.menu_confirm,
		menuItemIds = R.id.menu_confirm)
@ContentView(R.layout.a_booking_details)
public class DcBookingDetailsActivity extends DcBookingDetailsBase implements LoaderManager.LoaderCallbacks<Booking>, RequestManager.RequestCallback, DialogListener,
		ChooserDialogFragment.ChooseDialogCallback, PaymentScreen {

	private static final String TAG = StringUtilities.tag(DcBookingDetailsActivity.class);
	private static final String PRICE_WARN_DIALOG = "price_warn_dialog";
	private static final String BOOKING_CREATION_FAILED_KEY = "booking_creation_failed_key";
	private IPaymentProcessor paymentProcessor;
	/**
	 * Once true this is never reset in this class. It is read only when the options menu is built.
	 */
	private boolean bookingCreationFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is restored before afterInit so that a failure raised during this startup is
		// not overwritten by the saved value.
		restoreSavedInstanceState(savedInstanceState);
		afterInit();
	}

	private IPaymentProcessor getInitializedPaymentProcessor (PaymentType paymentType) throws ValidationException {
		try {
			IPaymentProcessor processor = new PaymentProcessorFactory().getPaymentProcessor(paymentType);
			processor.initialize(this);
			return processor;
		} catch (ValidationException ex) {
			// Recording the failure here keeps the confirm menu hidden, which also keeps a null
			// paymentProcessor from being used by onMenuItemSelected.
			bookingCreationFailed = true;
			throw ex;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(BOOKING_CREATION_FAILED_KEY, bookingCreationFailed);
	}

	private void restoreSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			bookingCreationFailed = savedInstanceState.getBoolean(BOOKING_CREATION_FAILED_KEY);
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		Booking booking = getCurrentBooking();
		// The confirm menu appears only for a priced booking with no recorded failure. Until
		// pricing finishes it stays hidden.
		if (!bookingCreationFailed && booking != null && booking.isPriced()) {
			return super.onCreateOptionsMenu(menu);
		}

		return false;
	}

	private void afterInit() {
		Booking booking = getCurrentBooking();
		populateBooking(booking);
		try {
			// If this throws, paymentProcessor stays null and no price request is sent; the user
			// sees the validation error instead.
			paymentProcessor = getInitializedPaymentProcessor(getCurrentBooking().getMethodOfPayment());

			//send price request first
			if (!booking.isPriced()) {
				sendPriceRequest();
			} else {
				setProgressBarIndeterminateVisibility(false);
			}
		} catch (ValidationException e) {
			showDialog(new AlertDialogFragment.Builder().exception(e).build());
		}
	}

	private void sendPriceRequest() {
		// Pricing is done on a clone, so the current booking changes only through
		// checkAndApplyChanges once the priced copy arrives.
		Booking priceBooking = BookingBusinessLogic.cloneBookingForPricing(getCurrentBooking());
		Request req = BookingRequestFactory.priceRequest(priceBooking);
		executeRequest(req, this);
		startProgress();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_confirm:
			Booking booking = getCurrentBooking();
			paymentProcessor.pay(booking);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is forwarded to the processor, since payment screens it starts report back
		// here; before a processor exists the result is dropped.
		if (paymentProcessor != null) {
			paymentProcessor.receiveResult(requestCode, resultCode, data);
		}
	}


	protected void onBookingCreated() {
		getNavigationManager().open(new NavigationToken(HomeActivity.class));
		stopProgress();
		// The creation event is logged only when the current booking has no remote id.
		if (getCurrentBooking().getRemoteId() == null) {
			ApplicationLog.logEvent(Event.EVENT_CREATE_BOOKING, null);
		}
	}

	@Override
	public void onChose(int type, Object chosen, Bundle args) {
		switch (type) {
		case ChooserDialogFragment.CC_SOURCE:
			CreditCard creditCard = (CreditCard) chosen;
			NavigationToken token;
			// The chooser's placeholder entry is recognised by this number and leads to the
			// new-card screen with a null card. Any other card opens the existing-card screen with
			// that card.
			if ("new_card_number".equals(creditCard.getNumber())) {
				token = new NavigationToken(BookingWithNewCreditCardActivity.class)
						.putParam("com.dalmerio.booking.android.extra.credit_card", (Parcelable) null);
			} else {
				token = new NavigationToken(BookingWithExistedCreditCardActivity.class)
						.putParam("com.dalmerio.booking.android.extra.credit_card", creditCard);
			}
			token.putParam("com.dalmerio.booking.android.extra.booking", getCurrentBooking());
			getNavigationManager().open(token);
			break;
		default:
			break;
		}

	}


	@Override
	public Loader<Booking> onCreateLoader(int id, Bundle args) {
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
	public void onLoadFinished(Loader<Booking> loader, Booking booking) {
		if (booking != null) {
			populateBooking(booking);
		} else {
			ApplicationLog.w(TAG, "No booking was found");
		}
	}

	@Override
	public void onLoaderReset(Loader<Booking> loader) {
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		switch (request.getRequestType()) {
		case BookingRequestFactory.REQUEST_TYPE_PRICE:
			stopProgress();
			try {
				Booking b = resultData.getParcelable("com.dalmerio.booking.android.extra.booking");
				// The status is cleared on the priced copy before it is merged and displayed.
				b.setStatus(null);
				// The price, credentials and method are applied to the current booking before the
				// priced copy is shown. If a new processor cannot be set up, the validation dialog
				// appears and nothing is displayed.
				checkAndApplyChanges(getCurrentBooking(), b);
				populateBooking(b);
				Warning warn = resultData.getParcelable("com.dalmerio.booking.android.extra.warnings");
				if (warn != null) {
					showDialog(new AlertDialogFragment.Builder()
							.warning(warn).build(PRICE_WARN_DIALOG));
				}
			} catch (ValidationException e) {
				showDialog(new AlertDialogFragment.Builder().exception(e).build());
			}
			break;
		case BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING:
			onBookingCreated();
			break;
		default:
			break;
		}
	}

	private void checkAndApplyChanges(Booking old, Booking priced) throws ValidationException {
		// the priced booking may come back with another payment method
		if (old.getMethodOfPayment() != priced.getMethodOfPayment()) {
			// The old processor is destroyed before it is replaced so that two processors never
			// coexist. On the first pricing it may still be null.
			if (paymentProcessor != null) {
				paymentProcessor.destroy();
				paymentProcessor = null;
			}
			paymentProcessor = getInitializedPaymentProcessor(priced.getMethodOfPayment());
		}
		// The fields are copied only after the processor for the new method was set up. If setup
		// throws, the current booking keeps its old price and method.
		old.setPrice(priced.getPrice());
		old.setPaypalCredentials(priced.getPaypalCredentials());
		old.setMethodOfPayment(priced.getMethodOfPayment());
	}

	@Override
	public void onRequestCommunicationError(Request request,
			BookingException ex) {
		switch (request.getRequestType()) {
		// For the price and create requests the failure is recorded and progress stopped. Other
		// request types only show the error dialog.
		case BookingRequestFactory.REQUEST_TYPE_PRICE:
		case BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING:
			bookingCreationFailed = true;
			stopProgress();
			break;
		default:
			break;
		}

		showDialog(AlertDialogFragment.create(ex));
	}

	@Override
	public void onRequestCustomError(Request request, Throwable ex) {
		switch (request.getRequestType()) {
		case BookingRequestFactory.REQUEST_TYPE_PRICE:
		case BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING:
			bookingCreationFailed = true;
			stopProgress();
			break;
		default:
			break;
		}
		showDialog(AlertDialogFragment.create("Error: " + ex.getMessage()));
	}

	@Override
	public void onClose(DialogFragment dialog) {
	}

	@Override
	public void onClick(DialogFragment dialog, String dialogTag, int which) {
		if (PRICE_WARN_DIALOG.equals(dialogTag)) {
			switch (which) {
			// Choice 1 leaves the warning dialog without action and 2 leaves the screen. Any other
			// value is treated as a programming error.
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
	public Booking getCurrentBooking() {
		return bookingHolder.getCurrentBooking();
	}

	@Override
	public void onPaid(Booking booking) {
		// Submission starts only after the processor reports payment; the result arrives in
		// onRequestFinished as type 9.
		Request request = BookingRequestFactory.createOrUpdateBookingRequest(booking);
		executeRequest(request, this);
		startProgress();
	}

	@Override
	public void onFail(BookingException ex) {
		showDialog(new AlertDialogFragment.Builder().exception(ex).build());
	}

	@Override
	protected void onDestroy() {
		// The processor is released before the base class is torn down; it may be null if its
		// setup failed.
		if (paymentProcessor != null) {
			paymentProcessor.destroy();
		}
		super.onDestroy();
	}

}
