/*
 * Reads the phone number from the request and sends a remind payload for it to the web service.
 * The code field is deliberately null, and no result bundle is returned.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.network.http.request.RemindPasswordRequest;

/**
 * Sends the remind request without a code.<br>
 * 
 * First part for the password recovery functionality.
 * 
 * @see RemindOperation
 *
 */
public class PrepareRemindOperation implements RequestService.Operation {

	public Bundle execute(WsClient wsClient, Context context, Request request) throws BookingException {
		
		String phone = request.getString("com.dalmerio.booking.android.extra.phone");
		RemindPasswordRequest payload = new RemindPasswordRequest();
		payload.phone = phone;
		// Setting the code to null is what separates this call from RemindOperation, which sends a
		// code.
		payload.code = null;
		wsClient.remind(payload);
		return null;
	}

}
