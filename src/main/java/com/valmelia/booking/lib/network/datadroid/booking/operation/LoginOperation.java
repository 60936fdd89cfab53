/*
 * Logs the user in with the details carried by the request and then broadcasts a sync
 * notification. It runs through SessionManagementOperation.execute, so sync is paused for the
 * login and resumed even if the login throws. No result bundle is returned.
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
import com.valmelia.booking.lib.services.sync.SyncProcessor;

/**
 * @see LoginManager
 *
 */
public class LoginOperation extends SessionManagementOperation {
	
	@Inject
	private LoginManager loginManager;
	
	public Bundle doSessionManagement(WsClient wsClient, Context context, Request request) throws BookingException {

		UserDetails userDetails = request.getParcelable("com.dalmerio.booking.android.extra.user_details");
		loginManager.login(userDetails);
		// This broadcast is reached only after login returns normally. An exception skips it.
		new SyncProcessor.SyncNotificator(context).sendBroadcastNotification();
		return null;
	}
	
}
