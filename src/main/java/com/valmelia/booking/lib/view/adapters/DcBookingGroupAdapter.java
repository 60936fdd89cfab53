package com.valmelia.booking.lib.view.adapters;

import android.content.Context;

import com.valmelia.booking.lib.model.Booking;

import java.util.List;

/**
 * Bookings list of the Dc screens. Its rows are the same booking view that DcBookingAdapter puts
 * on top of the Dc detail screens.
 */
public class DcBookingGroupAdapter extends BookingGroupAdapter {

	public DcBookingGroupAdapter(Context context, List<Booking> current, List<Booking> recent) {
		super(context, current, recent);
	}
}
