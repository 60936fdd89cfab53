/*
 * Passes the user details from the request to the login manager as a profile change. The base
 * class pauses sync around the call and resumes it afterwards, and no bundle is returned.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.services.LoginManager;

public class UpdateContactOperation extends SessionManagementOperation {
	
	@Inject
	private LoginManager loginManager;
	
	public Bundle doSessionManagement(WsClient wsClient, Context context, Request request) throws BookingException {

		UserDetails userDetails = request.getParcelable("com.dalmerio.booking.android.extra.user_details");
		// Any exception from this call passes to the caller once sync has been resumed.
		loginManager.profileChanged(userDetails);
		return null;
	}

}
