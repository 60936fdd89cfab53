/*
 * Logs out the profile named by an integer code in the request and then broadcasts a sync
 * notification. The base class pauses sync around this work and resumes it afterwards, even on
 * failure.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.services.sync.SyncProcessor;
import com.valmelia.booking.lib.utils.Utilities;

public class LogoutOperation extends SessionManagementOperation {

	@Inject
	private LoginManager loginManager;

	@Override
	protected Bundle doSessionManagement(WsClient wsClient, Context context, Request request) throws BookingException {
				
		int profileCode = request.getInt("com.dalmerio.booking.android.extra.profile");
		// The profile is found by matching the enum's "code" field against the integer from the
		// request.
		Profile profile = Utilities.lookupEnumBy(Profile.class, "code", profileCode);
 		loginManager.logout(profile);
 		
 		// The broadcast runs only after logout completes without an exception.
 		new SyncProcessor.SyncNotificator(context).sendBroadcastNotification();
 		
 		return null;
	}
}
