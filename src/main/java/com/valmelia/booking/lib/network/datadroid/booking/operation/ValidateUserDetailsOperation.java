/*
 * Sends the phone, email, name and the account number from the user details' authentication info
 * to the server for validation. No result bundle is built. Nothing is caught here, so any
 * exception from the client reaches the caller.
 */
package com.valmelia.booking.lib.network.datadroid.booking.operation;

import android.content.Context;
import android.os.Bundle;

import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.WsClient;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.network.http.request.UserDetailsValidationRequest;

public class ValidateUserDetailsOperation implements RequestService.Operation {

    @Override
    public Bundle execute(WsClient service, Context context, Request request) throws BookingException {
        final UserDetails userDetails = request.getParcelable("com.dalmerio.booking.android.extra.user_details");
        AuthenticationInfo auth = userDetails.getAuthenticationInfo();
        service.validateUserDetails(new UserDetailsValidationRequest(userDetails.getPhone(),
                userDetails.getEmail(), userDetails.getName(), auth.getAccountNumber()));

        // A null return means no data goes back to the caller after a successful call.
        return null;
    }
}
