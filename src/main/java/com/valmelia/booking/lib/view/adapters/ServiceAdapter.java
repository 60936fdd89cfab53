package com.valmelia.booking.lib.view.adapters;

import android.content.Context;

import com.valmelia.booking.lib.activities.CreateBookingActivity;
import com.valmelia.booking.lib.model.BookingService;

import java.util.List;

/**
 * Spinner adapter of booking services showing their names, with the same rows as the other
 * booking spinners.
 */
public class ServiceAdapter extends CreateBookingActivity.SimpleSpinnerAdapter<BookingService> {

	public ServiceAdapter(Context context, List<BookingService> services) {
		super(context, services);
	}

	/**
	 * Replaces the services with the given ones and refreshes the spinner once; the services are
	 * loaded again on every services update.
	 */
	public void addAllServices(List<BookingService> services) {
		setNotifyOnChange(false);
		clear();
		for (BookingService service : services) {
			add(service);
		}
		notifyDataSetChanged();
	}

	@Override
	protected String getStringRepresentation(int position, int type) {
		return getItem(position).getName();
	}
}
