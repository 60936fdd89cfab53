/*
 * Stops booking creation with a no-internet validation error when the server cannot be reached;
 * its order of 10 is the lowest shown, so it runs before the other policies.
 */
package com.valmelia.booking.lib.decorators.booking;

import android.content.Context;

import com.google.inject.Inject;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.network.NetworkManager;

public class InternetPolicy implements BookingCreationPolicy {

    @Inject
    private Context context;

    @Override
    public int getOrder() {
        return 10;
    }

    @Override
    public void check() throws ValidationException {
        if (!NetworkManager.getInstance().hasConnectionToServer(context)) {
            throw new ValidationException.Builder().addCode(ValidationException.ERROR_B_NO_INTERNET_CONNECTION).build();
        }
    }
}
