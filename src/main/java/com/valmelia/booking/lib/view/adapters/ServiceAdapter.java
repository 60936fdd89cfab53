package com.valmelia.booking.lib.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.BookingService;

import java.util.List;

/**
 * Spinner adapter of booking services showing their names, with the same rows as the other
 * booking spinners.
 */
public class ServiceAdapter extends ArrayAdapter<BookingService> {

	private static final int I_LAYOUT = R.layout.i_simple_li;
	private static final int I_DROP_DOWN_LAYOUT = R.layout.i_simple_drop_down_li;

	public ServiceAdapter(Context context, List<BookingService> services) {
		super(context, I_LAYOUT, services);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, I_LAYOUT);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, I_DROP_DOWN_LAYOUT);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int layout) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.title);
		tv.setText(getItem(position).getName());
		return convertView;
	}
}
