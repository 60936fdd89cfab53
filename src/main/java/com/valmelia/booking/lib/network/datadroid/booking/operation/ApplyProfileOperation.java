/*
 * Switches the running session to another profile: the integer profile extra is mapped to the
 * Profile constant whose code field matches, that profile is applied through LoginManager, and
 * then a sync notification broadcast is sent from the given context. Returns null, so the caller
 * gets no result Bundle.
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

public class ApplyProfileOperation extends SessionManagementOperation {

    @Inject
    private LoginManager loginManager;

    @Override
    public Bundle doSessionManagement(WsClient client, Context context, Request request) throws BookingException {
        Profile profile = Utilities.lookupEnumBy(Profile.class, "code", request.getInt("com.dalmerio.booking.android.extra.profile"));
        loginManager.applyProfileInRuntime(profile);
        new SyncProcessor.SyncNotificator(context).sendBroadcastNotification();
        return null;
    }

}
