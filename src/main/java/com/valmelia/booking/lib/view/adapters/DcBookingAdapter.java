package com.valmelia.booking.lib.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.Booking;

/**
 * Builds the booking summary view (pickup time, status, pickup and destination) shown on top of
 * the Dc booking detail and gratuities screens and as the Dc bookings list row.
 */
public class DcBookingAdapter {

	public static View makeBookingView(Context context, Booking booking) {
		View view = LayoutInflater.from(context).inflate(R.layout.i_booking, null);
		BookingGroupAdapter.fillBookingView(view, booking);
		return view;
	}
}
