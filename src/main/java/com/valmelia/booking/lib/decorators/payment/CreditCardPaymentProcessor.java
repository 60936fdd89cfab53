/*
 * Starts a credit-card payment. It checks the booking's card against the cards the
 * CreditCardManager holds, then opens the new-card booking screen with the booking as a parameter
 * or shows a chooser dialog of the saved cards. Nothing here calls onPaid or onFail.
 */
package com.valmelia.booking.lib.decorators.payment;

import com.valmelia.booking.lib.activities.BookingWithNewCreditCardActivity;
import com.valmelia.booking.lib.dialogs.ChooserDialogFragment;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.services.CreditCardManager;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;

import java.util.List;

public class CreditCardPaymentProcessor extends AbstractPaymentProcessor {

	@Override
	public void pay(Booking booking) {
		CreditCard card = booking.getCreditCard();

		final CreditCardManager ccManager = getCreditCardManager();

		List<CreditCard> cards = ccManager.getCreditCards();

		// A selected card the manager does not know is dropped, so it is never preselected, and
		// with no saved cards the flow goes to the new-card screen.
		if (card != null && !ccManager.isCardExists(card)) {
			card = null;
		}
		// if there no saved credit cards in application and non selected
		if (card == null && Utilities.isNullOrEmpty(cards)) {
			this.activity
					.getNavigationManager()
					.open(new NavigationToken(BookingWithNewCreditCardActivity.class).putParam("com.dalmerio.booking.android.extra.booking", booking));


		} else {
			// Reached when a known card is selected or saved cards exist; card is null when
			// nothing is preselected.
			activity.showDialog(ChooserDialogFragment.createCreditCardDialog(cards, card));
		}
	}

	private CreditCardManager getCreditCardManager() {
		return Injector.getInstance().inject(CreditCardManager.class);
	}
}
