/*
 * Registers a new user with the web service and then saves the user's details locally. The payload
 * is built from the request's user details and credit card. Private profiles also carry an
 * anonymous login. The base class pauses sync while this runs, and no bundle is returned.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;
import com.valmelia.booking.lib.services.LoginManager;

public class RegisterOperation extends SessionManagementOperation {
	
	@Inject
	private LoginManager loginManager;
	
	public Bundle doSessionManagement(WsClient wsClient, Context context, Request request) throws BookingException {

		UserDetails userDetails = request.getParcelable("com.dalmerio.booking.android.extra.user_details");
		CreditCard creditCard = request.getParcelable("com.dalmerio.booking.android.extra.credit_card");
		
		RegistrationRequest payload = new RegistrationRequest();
		payload.fullname = userDetails.getName();
		payload.email = userDetails.getEmail();
		payload.phone = userDetails.getPhone();
		// The user details must already contain authentication info, because the account number is
		// read from it.
		payload.accountNumber = userDetails.getAuthenticationInfo().getAccountNumber();
		payload.creditCard = creditCard;
		// Only PRIVATE profiles send an anonymous login, taken from authentication info the login
		// manager creates for the ANONYMOUS profile.
		if (userDetails.getProfile() == Profile.PRIVATE) {
			payload.anonymousUserLogin = loginManager.createAuthenticationInfo(Profile.ANONYMOUS).getLogin();
		}
		wsClient.register(payload);
		// The details are saved only after register returns. If the server call throws, nothing is
		// stored.
		loginManager.saveUserDetails(userDetails);
		return null;
	}
}
