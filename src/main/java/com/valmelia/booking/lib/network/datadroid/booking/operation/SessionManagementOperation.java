package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.services.sync.SyncProcessor;
import com.valmelia.booking.lib.utils.StringUtilities;

/**
 * An abstract 'operation' for the session management operations.
 * <br>
 * To pause and resume the sync process the {@link #execute(WsClient, Context, Request)}
 * method defined and the doSessionManagement method does the actual work.
 * 
 * 
 */
public abstract class SessionManagementOperation implements RequestService.Operation {
	
	private static final String TAG = StringUtilities.tag(SessionManagementOperation.class);

	@Inject
	private SyncProcessor syncProcessor;
	
	protected abstract Bundle doSessionManagement(WsClient wsClient, Context context, Request request) throws BookingException;
	
	@Override
	public Bundle execute(WsClient wsClient, Context context, Request request) throws BookingException {
		try {
			pauseSync();
			return doSessionManagement(wsClient, context, request);
		} finally {
			resumeSync();
		}
	}

	/**
	 * A null processor means no injection happened, and pausing becomes a no-op.
	 */
	public void pauseSync() {
		if (syncProcessor != null) syncProcessor.pause();
	}

	public void resumeSync() {
		if (syncProcessor != null) syncProcessor.resume();
	}


}
