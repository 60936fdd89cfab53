/*
 * Edits the stored credit card and saves it with an update request. processCreditCard validates
 * the card, sends the request from createRequest with this activity as callback, and shows
 * progress. On success the activity stops progress and leaves the screen; on an error it stops
 * progress and shows an alert. Saving marks the card as default, while deleting sends the initial
 * card with that flag cleared.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.view.View;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.utils.Closure;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.view.LabeledDrawable;

@BActionBar(
		menu = R.menu.ab_confirm
)
@MenuToTextMapping(
		menuItemIds = R.id.menu_confirm,
		menuLabelAlign = LabeledDrawable.RIGHT,
		menuLabelIds = R.string.menu_done
)
public class EditCreditCardDetailsActivity extends CreditCardDetailsActivity implements RequestManager.RequestCallback {

	@Override
	protected int getLayoutId() {
		return R.layout.a_credit_card_profile;
	}

	@Override
	protected void injectViews() {
		super.injectViews();

		View deleteCCButton = findViewById(R.id.cc_delete);
		// Delete is enabled only when there is an initial card to remove.
		deleteCCButton.setEnabled(creditCardInitial != null);
		deleteCCButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteButtonPressed();
			}
		});
	}

	protected void deleteButtonPressed() {
		// Runs through doInternetRequiredOperation and does nothing without an initial card.
		doInternetRequiredOperation(new Closure() {
			@Override
			public void call(Object... args) {
				if (creditCardInitial != null) {
					creditCardInitial.setUseAsDefault(false);
					processCreditCard(creditCardInitial);
				}
			}
		});
	}

	@Override
	CreditCard getCreditCardForProcessing() {
		CreditCard card = super.getCreditCardForProcessing();
		card.setUseAsDefault(true);

		return card;
	}

	@Override
	void processCreditCard(CreditCard card) {
		try {
			// If validation fails, an alert is shown and no request or progress starts; progress
			// begins only after the request is queued.
			BookingBusinessLogic.validateCreditCard(card, false);
			executeRequest(createRequest(card), this);
			startProgress();
		} catch (ValidationException e) {
			showDialog(new AlertDialogFragment.Builder()
					.exception(e)
					.build());
		}
	}

	/**
	 * Protected so that a subclass can send a different request for the same card.
	 */
	protected Request createRequest(CreditCard card) {
		return BookingRequestFactory.updateCreditCardRequest(card);
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		switch (request.getRequestType()) {
			case BookingRequestFactory.REQUEST_TYPE_UPDATE_CREDIT_CARD:
				stopProgress();
				goBack();
				break;
			default:
				// Any other request type is rejected with an exception, because this screen issues
				// only the update request.
				throw new IllegalArgumentException("unknown request type " + request.getRequestType());
		}
	}

	@Override
	public void onRequestCommunicationError(Request request, BookingException ex) {
		stopProgress();
		showDialog(new AlertDialogFragment.Builder()
				.exception(ex)
				.build());
	}

	@Override
	public void onRequestCustomError(Request request, Throwable throwable) {
		// Wraps custom errors so they share the communication-error path that stops progress and
		// shows the alert.
		onRequestCommunicationError(request, new BookingException(throwable));
	}
}
