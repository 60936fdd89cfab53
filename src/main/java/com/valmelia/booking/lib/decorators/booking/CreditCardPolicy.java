/*
 * Blocks booking creation when a card is required but none is stored, at order 20.
 */
package com.valmelia.booking.lib.decorators.booking;

import com.google.inject.Inject;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.services.CreditCardManager;
import com.valmelia.booking.lib.services.LoginManager;

public class CreditCardPolicy implements BookingCreationPolicy {
    @Inject
    private Configuration configuration;
    @Inject
    private CreditCardManager cardManager;
    @Inject
    private LoginManager loginManager;

    @Override
    public int getOrder() {
        return 20;
    }

    @Override
    public void check() throws ValidationException {
        // Business-profile users are exempt; other users need a card only when the configuration
        // requires one. For example, a personal user with the flag on and zero cards fails this
        // check.
        boolean creditCardRequired = loginManager.getCurrentUser().getProfile() != Profile.BUSINESS && configuration.isCreditCardRequired();
        if (creditCardRequired && cardManager.getCreditCards().size() == 0) {
            throw new ValidationException.Builder().addCode(ValidationException.ERROR_B_CREDIT_CARD_REQUIRED).build();
        }
    }
}
