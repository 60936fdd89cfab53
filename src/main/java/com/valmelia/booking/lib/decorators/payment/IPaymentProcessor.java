/*
 * Contract for a payment method: initialize binds it to an activity before pay starts a payment,
 * receiveResult takes activity results, and destroy releases the activity.
 */
package com.valmelia.booking.lib.decorators.payment;

import android.content.Intent;

import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.model.Booking;

public interface IPaymentProcessor {
    void pay(Booking booking);
    void receiveResult(int requestCode, int resultCode, Intent data);
    void initialize(BaseActivity activity);
    void destroy();
}
