/*
 * Shows bookings as a sectioned list on top of GroupAdapter. setGroups fills the parallel groups
 * and titles lists, GroupAdapter turns their sizes into list positions, and the section and row
 * callbacks read back from those same lists. onDataChanged regroups new bookings and clears the
 * cached positions before notifying, so the list lays itself out again. Rows are filled by the
 * static fillBookingView, which DcBookingAdapter also uses for single booking views.
 */
package com.valmelia.booking.lib.view.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.utils.BookingComparator;
import com.valmelia.booking.lib.utils.FormatUtilities;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.view.GroupAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookings list in two sections: current bookings (active or awaiting confirmation) and recent
 * ones, as BookingComparator.sortAndGroupBookings splits them. An empty group gets no section, so
 * the adapter is empty when there are no bookings. Rows are Booking items; headers are not
 * clickable.
 */
public class BookingGroupAdapter extends GroupAdapter {

	private final Context context;
	private final LayoutInflater inflater;

	/**
	 * The non-empty groups in section order, and the title of each.
	 */
	private final List<List<Booking>> groups = new ArrayList<List<Booking>>(2);
	/**
	 * Parallel to groups: titles.get(i) is the header text resource of groups.get(i), so the two
	 * lists must always be changed together.
	 */
	private final List<Integer> titles = new ArrayList<Integer>(2);

	public BookingGroupAdapter(Context context, List<Booking> current, List<Booking> recent) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// The lists are taken as given, already split; mCount starts at -1, so positions are
		// computed on first use without a reset here.
		setGroups(current, recent);
	}

	public void onDataChanged(List<Booking> bookings) {
		Pair<List<Booking>, List<Booking>> grouped = BookingComparator.sortAndGroupBookings(bookings);
		setGroups(grouped.first, grouped.second);
		// Without this reset GroupAdapter keeps the old layout: with 3 current and 2 recent
		// bookings the count is 7 (2 headers + 5 rows), and after regrouping to 0 current and 4
		// recent it must become 5.
		sectionPosition = null;
		mCount = -1;
		notifyDataSetChanged();
	}

	private void setGroups(List<Booking> current, List<Booking> recent) {
		groups.clear();
		titles.clear();
		// When current is skipped, recent becomes section 0; each add pairs a group with its
		// title, so the indices stay aligned.
		if (!Utilities.isNullOrEmpty(current)) {
			groups.add(current);
			titles.add(R.string.bookings_current);
		}
		if (!Utilities.isNullOrEmpty(recent)) {
			groups.add(recent);
			titles.add(R.string.bookings_recent);
		}
	}

	@Override
	public int numberOfSections() {
		return groups.size();
	}

	@Override
	public int numberOfRows(int section) {
		return groups.get(section).size();
	}

	@Override
	public Booking getRowItem(int section, int row) {
		return groups.get(section).get(row);
	}

	@Override
	public String getSectionHeaderItem(int section) {
		return context.getString(titles.get(section));
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		// Every section starts with a header, so row r of a section is at sectionPosition[section]
		// + 1 + r. With 3 current and 2 recent, the positions are [0, 4], and position 5 is recent
		// row 0.
		return true;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.i_address_groups_parent, parent, false);
		}
		String title = getSectionHeaderItem(section);
		// Same header look as the address groups.
		if (Utilities.getBooleanAttr(context, R.attr.sectionHeaderTextCaps, false)) {
			// toUpperCase() with no argument uses the device's default locale.
			title = title.toUpperCase();
		}
		((TextView) v.findViewById(R.id.title)).setText(title);
		return v;
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.i_booking, parent, false);
		}
		// A recycled convertView here is always a row view, because GroupAdapter gives headers
		// view types 1 and up and rows type 0.
		fillBookingView(v, getRowItem(section, row));
		return v;
	}

	/**
	 * Fills an i_booking view: pickup time, status, pickup and last drop. Rows that do not apply
	 * (no status yet, no drop) are hidden.
	 */
	static void fillBookingView(View view, Booking booking) {
		// The holder is kept in the view's tag, so each view looks up its children only once; a
		// view from DcBookingAdapter gets its holder on its first fill.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.date = (TextView) view.findViewById(R.id.li_booking_date);
			holder.status = (TextView) view.findViewById(R.id.li_booking_status);
			holder.from = (TextView) view.findViewById(R.id.li_booking_from);
			holder.toRow = view.findViewById(R.id.li_booking_to_row);
			holder.to = (TextView) view.findViewById(R.id.li_booking_to);
			view.setTag(holder);
		}

		Context context = view.getContext();
		FormatUtilities formatUtilities = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities();

		holder.date.setText(formatUtilities.formatBookingDate(booking.getBookingDate(),
				DateFormat.is24HourFormat(context)));

		String status = formatUtilities.formatBookingStatus(booking.getStatus());
		holder.status.setText(status);
		holder.status.setVisibility(StringUtilities.isNullOrEmpty(status) ? View.GONE : View.VISIBLE);

		holder.from.setText(formatUtilities.formatBookingStop(context, booking.getPickupStop()));

		BookingStop lastDrop = booking.getLastDrop();
		// Visibility is set in both branches because a recycled view may still have the row hidden
		// from an earlier booking.
		if (lastDrop != null) {
			holder.to.setText(formatUtilities.formatBookingStop(context, lastDrop));
			holder.toRow.setVisibility(View.VISIBLE);
		} else {
			holder.toRow.setVisibility(View.GONE);
		}
	}

	private static class ViewHolder {
		TextView date;
		TextView status;
		TextView from;
		View toRow;
		TextView to;
	}
}
