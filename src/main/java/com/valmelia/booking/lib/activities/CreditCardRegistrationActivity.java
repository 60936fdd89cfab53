/*
 * Reuses the inherited card-entry screen to finish a user registration. It hides the delete
 * control and turns the entered card, together with the user details passed in, into a
 * registration request. When the request of type 5 succeeds, it shows a dialog that cannot be
 * cancelled. Confirming that dialog opens the login screen in a new task, which replaces the
 * registration flow.
 */
package com.valmelia.booking.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.DialogListener;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.log.Event;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.LabeledDrawable;

import roboguice.inject.InjectExtra;

@BActionBar(menu = R.menu.ab_confirm)
@MenuToTextMapping(menuLabelAlign = LabeledDrawable.RIGHT,
		menuLabelIds = R.string.menu_register,
		menuItemIds = R.id.menu_confirm)
public class CreditCardRegistrationActivity extends EditCreditCardDetailsActivity implements DialogListener {
	/**
	 * Filled from the launching intent extra and sent to the server together with the card.
	 */
	@InjectExtra("register_details") private UserDetails registerDetails;
	private static final String DIALOG_PASSWORD_SENT = "dialog_password";

	@Override
	protected void injectViews() {
		super.injectViews();
		// Hidden because there is no stored card to delete during registration.
		findViewById(R.id.cc_delete).setVisibility(View.GONE);
	}

	@Override
	protected Request createRequest(CreditCard creditCard) {
		return BookingRequestFactory.registerUserRequest(registerDetails, creditCard);
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		switch (request.getRequestType()) {
		// Only request type 5 is handled here; every other type goes to the parent's handling.
		case BookingRequestFactory.REQUEST_TYPE_REGISTER:
			stopProgress();
			showDialog(new AlertDialogFragment.Builder()
					.message(getString(R.string.registration_pr_succeed))
					.positiveButton(getString(R.string.ok))
					.cancelable(false)
					.build(DIALOG_PASSWORD_SENT));
			ApplicationLog.logEvent(Event.EVENT_REGISTER_USER, null);
			break;
		default:
			super.onRequestFinished(request, resultData);
			break;
		}

	}

	@Override
	public void onClick(DialogFragment dialog, String dialogTag, int which) {
		// Clearing the task and starting a new one drops the registration screens from the back
		// stack, so Back cannot return to them.
		if (DIALOG_PASSWORD_SENT.equals(dialogTag)) {
			getNavigationManager().open(
					new NavigationToken(LoginActivity.class)
							.putParam("mode_key", LoginActivity.MODE_PRIVATE),
					Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}

	@Override
	public void onClose(DialogFragment dialog) {
	}
}
