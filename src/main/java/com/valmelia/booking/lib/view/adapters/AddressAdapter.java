/*
 * An array-backed list adapter shows each Addressable as one text row: an optional alias line in a
 * highlight style, then the address. Rows are reused through a ViewHolder tag, and swapData
 * replaces the whole list with one change notification.
 */
package com.valmelia.booking.lib.view.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.Addressable;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.util.List;

public class AddressAdapter<T extends Addressable> extends ArrayAdapter<T> {

	private static final int I_LAYOUT = R.layout.i_address;

	public AddressAdapter(Context context, List<T> addreses) {
		super(context, I_LAYOUT, addreses);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; its holder is stored as the tag
		// so later calls skip the id lookup.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(I_LAYOUT, parent, false);
			holder = new ViewHolder();
			holder.detailsView = (TextView) row
					.findViewById(R.id.address_details);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		StringBuilder text = new StringBuilder();
		int aliasLen = 0;
		String alias = getItem(position).getAlias();
		if (!StringUtilities.isNullOrEmpty(alias)) {
			text.append(alias).append("\n");
			aliasLen = alias.length();
		}
		text.append(getItem(position).getAddress());

		if (aliasLen > 0) {
			SpannableString aliasHighlight = new SpannableString(
					text.toString());
			// The span ends at aliasLen + 1 to cover the alias and its newline: alias "Home"
			// styles characters 0 to 5 of "Home\n...".
			aliasHighlight.setSpan(new TextAppearanceSpan(getContext(),
					R.style.text_favorite_alias_large), 0, aliasLen+1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.detailsView.setText(aliasHighlight);
		} else {
			holder.detailsView.setText(text.toString());
		}

		// Converts 45 dp to pixels for the screen density on every call, including for recycled
		// rows.
		float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 45, getContext().getResources()
						.getDisplayMetrics());
		holder.detailsView.setMinHeight((int) px);

		return row;
	}

	public void swapData(List<T> addresses) {
		// With auto-notify off, clear and each add do not refresh the list one by one; a single
		// notifyDataSetChanged follows. The addresses list must not be null.
		setNotifyOnChange(false);
		clear();
		for (T a : addresses) {
			add(a);
		}
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		TextView detailsView;
	}
}
