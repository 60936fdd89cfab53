package com.valmelia.booking.lib.view.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.utils.FormatUtilities;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;

import java.util.List;

/**
 * Credit card rows as the card chooser shows them (type and number), with a selection of rows
 * kept by position and shown as a highlighted background.
 */
public class CreditCardAdapter extends ArrayAdapter<CreditCard> {

	private static final int I_LAYOUT = R.layout.i_simple_li_center;

	/**
	 * Holds only selected positions, so its size is the number of selected rows.
	 */
	private final SparseBooleanArray selectedItems = new SparseBooleanArray();
	private final FormatUtilities formatUtilities;

	public CreditCardAdapter(Context context, List<CreditCard> cards) {
		super(context, I_LAYOUT, cards);
		formatUtilities = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities();
	}

	/**
	 * Replaces the cards and refreshes the list once.
	 */
	public void update(List<CreditCard> cards) {
		setNotifyOnChange(false);
		clear();
		for (CreditCard card : cards) {
			add(card);
		}
		notifyDataSetChanged();
	}

	public SparseBooleanArray getSelectedItems() {
		return selectedItems;
	}

	public void toggleItemSelected(int position) {
		if (selectedItems.get(position)) {
			selectedItems.delete(position);
		} else {
			selectedItems.put(position, true);
		}
		notifyDataSetChanged();
	}

	public void clearSelection() {
		selectedItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) super.getView(position, convertView, parent);
		CreditCard card = getItem(position);
		tv.setText(getContext().getString(R.string.cc_default,
				formatUtilities.formatCreditCardType(card.getType()),
				card.getNumber()));
		tv.setBackgroundColor(selectedItems.get(position)
				? getContext().getResources().getColor(R.color.li_selected)
				: Color.TRANSPARENT);
		return tv;
	}
}
