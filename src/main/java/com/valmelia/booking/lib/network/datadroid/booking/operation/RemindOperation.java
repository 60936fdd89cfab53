/*
 * Reads the phone number and the code from the request and sends both to the web service as a
 * remind payload. No result bundle is returned.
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
 * Sends the remind request with the received code.<br>
 * 
 * Second part for the password recovery functionality.
 * 
 * @see PrepareRemindOperation
 *
 */
public class RemindOperation implements RequestService.Operation {

	public Bundle execute(WsClient wsClient, Context context, Request request) throws BookingException {
		
		String phone = request.getString("com.dalmerio.booking.android.extra.phone");
		String code = request.getString("com.dalmerio.booking.android.extra.code");
		RemindPasswordRequest payload = new RemindPasswordRequest();
		payload.phone = phone;
		// Here the code comes from the request, while PrepareRemindOperation sends null.
		payload.code = code;
		wsClient.remind(payload);
		return null;
	}

}
