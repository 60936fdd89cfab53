/*
 * A GroupAdapter subclass lists Addressable items under section headers, one section per group.
 * Groups are kept in a list sorted by Group.COMPARATOR, and their items in a map keyed by the same
 * group objects, so addItems always changes both together. Header and row views share one
 * ViewHolder class, each kind filling its own field. Rows show an alias above the address in a
 * style chosen by the item's type.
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
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.Addressable;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.view.GroupAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressGroupAdapter<G extends AddressGroupAdapter.Group> extends
		GroupAdapter {

	/**
	 * Keyed by group objects, so equals and hashCode of G decide which groups count as the same;
	 * groups.contains also uses equals.
	 */
	private final Map<G, List<? extends Addressable>> children;
	private final List<G> groups;
	private final LayoutInflater inflater;
	private Context context;

	public AddressGroupAdapter(Context context) {
		this.context = context;
		this.groups = new ArrayList<G>();
		this.children = new HashMap<G, List<? extends Addressable>>();
		this.inflater = LayoutInflater.from(context);
	}

	public AddressGroupAdapter(
			Context context, Map<G, List<? extends Addressable>> textItems) {
		this(context);
		for (Map.Entry<G, List<? extends Addressable>> entry : textItems.entrySet()) {
			addItems(entry.getKey(), entry.getValue());
		}
		// Sorting once after all entries are added gives the same section order however the map
		// happened to iterate.
		Collections.sort(groups, Group.COMPARATOR);
	}

	@Override
	public G getSectionHeaderItem(int section) {
		return groups.get(section);
	}

	@Override
	public int numberOfSections() {
		return Utilities.size(groups);
	}

	@Override
	public int numberOfRows(int section) {
		G group = getSectionHeaderItem(section);
		return Utilities.size(children.get(group));
	}

	@Override
	public Addressable getRowItem(int section, int row) {
		G group = getSectionHeaderItem(section);
		// addItems keeps only groups that have a non-empty list, so for any section in range the
		// map lookup finds a list.
		return children.get(group).get(row);
	}

	@Override
	public boolean hasSectionHeaderView(int section) {
		return true;
	}

	@Override
	public int getSectionHeaderViewTypeCount() {
		return 1;
	}

	@Override
	public int getSectionHeaderItemViewType(int section) {
		return 0;
	}

	/**
	 * Merges one group into the current data: other groups stay, and a null or empty list removes
	 * this group.
	 */
	public void swapData(G group, List<? extends Addressable> addresses) {
		addItems(group, addresses);
		Collections.sort(groups, Group.COMPARATOR);
		sectionPosition = null;
		notifyDataSetChanged();
	}

	public void swapData(Map<G, List<? extends Addressable>> textItems) {
		// Clearing first means groups absent from the new map disappear rather than linger.
		clearAll();
		for (Map.Entry<G, List<? extends Addressable>> entry : textItems.entrySet()) {
			addItems(entry.getKey(), entry.getValue());
		}
		Collections.sort(groups, Group.COMPARATOR);
		sectionPosition = null;
		notifyDataSetChanged();
	}

	private void clearAll() {
		if (children != null)
			children.clear();
		if (groups != null)
			groups.clear();
		mCount = -1;
	}

	private void addItems(G group, List<? extends Addressable> items) {
		// Null or empty items drop the group from both collections; otherwise the group is added
		// once and its list replaced, which keeps duplicates out of groups.
		if (Utilities.isNullOrEmpty(items)) {
			children.remove(group);
			groups.remove(group);
		} else {
			if (!groups.contains(group)) {
				groups.add(group);
			}
			children.put(group, items);
		}
	}

	@Override
	public View getRowView(int section, int row, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.i_address, parent, false);
			holder = new ViewHolder();
			v.setTag(holder);
			holder.addressDetails = (TextView) v
					.findViewById(R.id.address_details);
			// The 30 dp minimum height is set only when a row is inflated, and recycled rows keep
			// it.
			float px = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 30, inflater.getContext()
							.getResources().getDisplayMetrics());
			holder.addressDetails.setMinHeight((int) px);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// A recycled holder may carry the header field as well, so that field is cleared; the
		// header view does the same for addressDetails.
		if (holder.groupTitle!=null) {
			holder.groupTitle.setText(null);
		}
		holder.addressDetails
				.setText(getRenderedAddressDetails(getRowItem(section, row)));

		return v;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.i_address_groups_parent, parent,
					false);
			holder = new ViewHolder();
			v.setTag(holder);
			holder.groupTitle = (TextView) v.findViewById(R.id.title);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		String title = getSectionHeaderItem(section).getGroupName();
		// The sectionHeaderTextCaps theme attribute, false when absent, turns the title to upper
		// case.
		if (Utilities.getBooleanAttr(context, R.attr.sectionHeaderTextCaps,
				false)) {
			title = title.toUpperCase();
		}
		holder.groupTitle.setText(title);
		int icon = Utilities.getResourceIdByAttrId(context,
				getSectionHeaderItem(section).getIconAttrResId());
		// A lookup result of -1 becomes 0, which leaves the title with no left drawable.
		holder.groupTitle.setCompoundDrawablesWithIntrinsicBounds(icon != -1 ? icon
				: 0, 0, 0, 0);
		if (holder.addressDetails!=null) {
			holder.addressDetails.setText(null);
		}
		return v;
	}

	/**
	 * Styles the alias and its newline: alias "Office" styles characters 0 to 7. A SpecialAddress
	 * whose type is not FAVORITE gets text_meeting_alias_large; every other item with an alias
	 * gets text_favorite_alias_large.
	 */
	private CharSequence getRenderedAddressDetails(Addressable t) {
		CharSequence renderedText;
		StringBuilder text = new StringBuilder();
		int aliasLen = 0;
		String alias = t.getAlias();
		if (!StringUtilities.isNullOrEmpty(alias)) {
			text.append(alias).append("\n");
			aliasLen = alias.length();
		}
		text.append(t.getAddress());

		if (aliasLen > 0) {
			SpannableString aliasHighlight = new SpannableString(
					text.toString());
			int style = R.style.text_favorite_alias_large; 
			if (t instanceof SpecialAddress ) {				
				if (((SpecialAddress) t).getSpecialAddressType() != SpecialAddress.FAVORITE) {
					style = R.style.text_meeting_alias_large;
				}
			}
			aliasHighlight.setSpan(new TextAppearanceSpan(inflater.getContext(),
					style), 0, aliasLen + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			renderedText = aliasHighlight;
		} else {
			renderedText = text.toString();
		}
		return renderedText;
	}
	private static class ViewHolder {
		TextView groupTitle;
		TextView addressDetails;
	}

	public interface Group {

		int getId();

		int getIconAttrResId();

		String getGroupName();

		static final Comparator<Group> COMPARATOR = new Comparator<AddressGroupAdapter.Group>() {

			@Override
			public int compare(Group lhs, Group rhs) {
				// Orders by id first, then by name ignoring case: of ids 3 and 1, group 1 comes
				// first, and two groups with id 2 are ordered by their names.
				int res = Integer.valueOf(lhs.getId()).compareTo(rhs.getId());
				if (res == 0)
					res = StringUtilities.compareIgnoreCase(lhs.getGroupName(),
							rhs.getGroupName());
				return res;
			}
		};
	}
}
