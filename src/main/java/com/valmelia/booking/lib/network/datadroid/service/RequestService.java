/*
 * Runs one request for each intent and reports the outcome to the ResultReceiver that came with
 * it. The Request and receiver are read from the intent extras RequestManager writes. The subclass
 * maps the request type to an Operation, which runs with the injected WsClient and returns the
 * success bundle. A BookingException is tagged with the subclass's request context and sent as a
 * communication failure. Any other Throwable is sent as a custom failure. Both failure kinds carry
 * the error-type keys RequestManager decodes.
 */
package com.valmelia.booking.lib.network.datadroid.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.utils.StringUtilities;

public abstract class RequestService extends MultiThreadedIntentService {

	public static final String INTENT_EXTRA_RECEIVER = "com.dalmerio.booking.android.request.extra.receiver";
	public static final String INTENT_EXTRA_REQUEST = "com.dalmerio.booking.android.request.extra.request";
	/**
	 * RequestManager compares only against ERROR_CODE, so any other code, including this one, is
	 * treated as success.
	 */
	private static final int SUCCESS_CODE = 0;
	public static final int ERROR_CODE = -1;
	private static final String TAG = StringUtilities.tag(RequestService.class);

	@Inject
	private volatile WsClient wsClient;

	private void sendSuccess(ResultReceiver receiver, Bundle data) {
		sendResult(receiver, data, SUCCESS_CODE);
	}

	private void sendCommunicationFailure(ResultReceiver receiver, BookingException e) {
		Bundle data = new Bundle();
		data.putInt(RequestManager.RECEIVER_EXTRA_ERROR_TYPE, RequestManager.ERROR_TYPE_COMMUNICATION);
		data.putSerializable(RequestManager.RECEIVER_EXTRA_COMMUNICATION_ERROR, e);
		sendResult(receiver, data, ERROR_CODE);
	}

	private void sendCustomFailure(ResultReceiver receiver, Throwable e) {
		Bundle data = new Bundle();
		data.putInt(RequestManager.RECEIVER_EXTRA_ERROR_TYPE, RequestManager.ERROR_TYPE_CUSTOM);
		data.putSerializable(RequestManager.RECEIVER_EXTRA_CUSTOM_ERROR, e);
		sendResult(receiver, data, ERROR_CODE);
	}

	private void sendResult(ResultReceiver receiver, Bundle data, int code) {
        ApplicationLog.d(TAG, "sendResult : " + (code == SUCCESS_CODE ? "Success" : "Failure"));
		// With no receiver the result is only logged; a null bundle becomes an empty one so
		// callbacks get a non-null bundle.
		if (receiver != null) {
			receiver.send(code, data == null ? new Bundle() : data);
		}
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Request request = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
		request.setClassLoader(getClassLoader());
		ResultReceiver receiver = intent.getParcelableExtra(INTENT_EXTRA_RECEIVER);
		// The lookup sits outside the try, so an exception thrown here is not reported to the
		// receiver.
		Operation operation = getOperationForType(request.getRequestType());
		try {
			// A null operation fails here with a NullPointerException, which the Throwable branch
			// reports as a custom failure.
			sendSuccess(receiver, operation.execute(wsClient, this, request));
        } catch (BookingException e) {
			ApplicationLog.d(TAG, "BookingException", e);
			e.setContext(getRequestContext(request.getRequestType()));
			sendCommunicationFailure(receiver, e);
        } catch (Throwable e) {
			ApplicationLog.d(TAG, "Throwable", e);
			sendCustomFailure(receiver, e);
		}
	}

	protected abstract int getRequestContext(int requestType);

	public abstract Operation getOperationForType(int requestType);

	/**
	 * The returned bundle is the success payload; a null return reaches callbacks as an empty
	 * bundle.
	 */
	public interface Operation {
		public Bundle execute(WsClient wsClient, Context context, Request request) throws BookingException;
	}

}
