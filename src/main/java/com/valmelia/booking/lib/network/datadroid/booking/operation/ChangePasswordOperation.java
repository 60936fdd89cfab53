/*
 * Changes the password for one profile: the integer profile extra is mapped to the Profile
 * constant whose code field matches, and that profile goes with the new password from the request
 * to LoginManager.changePassword. Returns null, so the caller gets no result Bundle.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.utils.Utilities;

public class ChangePasswordOperation implements RequestService.Operation {

    @Inject
    private LoginManager loginManager;

    @Override
    public Bundle execute(WsClient client, Context context, Request request) throws BookingException {
        Profile profile = Utilities.lookupEnumBy(Profile.class, "code", request.getInt("com.dalmerio.booking.android.extra.profile"));
        String password = request.getString("com.dalmerio.booking.android.extra.password");

        loginManager.changePassword(profile, password);
        return null;
    }

}
