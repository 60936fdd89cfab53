/*
 * Base payment processor that holds the hosting activity from initialize until destroy. Its pay
 * and receiveResult do nothing, and it reports success or failure to that activity as a
 * PaymentScreen.
 */
package com.valmelia.booking.lib.decorators.payment;

import android.content.Intent;

import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.model.Booking;

public class AbstractPaymentProcessor implements IPaymentProcessor {
	protected BaseActivity activity;

	@Override
	public void initialize(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void pay(Booking booking) {
	}

	@Override
	public void receiveResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void destroy() {
		activity = null;
	}

	/**
	 * Casts the activity to PaymentScreen, so the activity given to initialize must implement it.
	 * After destroy the field is null and this call throws.
	 */
	protected void onPaid(Booking booking){
		((PaymentScreen) activity).onPaid(booking);
	}

	protected void onFail(BookingException ex){
		((PaymentScreen) activity).onFail(ex);
	}
}
