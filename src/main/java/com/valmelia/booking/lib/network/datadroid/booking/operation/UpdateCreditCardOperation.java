/*
 * Sends a credit card from the request to the web service and stores the result locally. A
 * configuration flag chooses the path. With multiple cards the card is added, and otherwise the
 * single stored card is replaced. In both cases a contact-masked sync broadcast follows, and no
 * bundle is returned.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.services.CreditCardManager;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.services.merge.EverythingMerger;
import com.valmelia.booking.lib.services.sync.SyncProcessor;

/**
 *
 * Adds a new credit card or updates the existing one, depending on the configuration
 *
 */
public class UpdateCreditCardOperation implements RequestService.Operation {

	@Inject
	private CreditCardManager creditCardManager;

	@Inject
	private LoginManager loginManager;

	public Bundle execute(WsClient wsClient, Context context, Request request) throws BookingException {

		CreditCard creditCard = request.getParcelable("com.dalmerio.booking.android.extra.credit_card");
		// The flag is false when the property is absent, which selects the update path.
		boolean imApplication = Configuration.getInstance().getBoolean("property_support_multiple_credit_card", false);

		if (imApplication) {
			// The card returned by the server replaces the request's card before it is saved.
			creditCard = wsClient.addCreditCard(creditCard);
			creditCardManager.saveCreditCard(creditCard);
		} else {
			CreditCard updatedCreditCard = wsClient.updateCreditCard(creditCard);
			// The stored cards of the current user's profile are cleared first. The server's
			// updated card is saved only when the request's card was marked as default, and null
			// is passed otherwise.
			creditCardManager.cleanCreditCards(loginManager.getCurrentUser().getProfile());
			creditCardManager.saveCreditCard(creditCard.isUseAsDefault() ? updatedCreditCard : null);
		}

		// The broadcast carries the contact mask and is reached only when both branches above
		// return normally.
		new SyncProcessor.SyncNotificator(context).sendBroadcastNotification(EverythingMerger.CONTACT_MASK);

		return null;
	}
}
