package com.valmelia.booking.lib.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * List adapter for sectioned data. Each section has an optional header cell followed by its rows,
 * and subclasses describe the data by section and row instead of by list position.
 * <p>
 * The positions are computed on demand and cached in sectionPosition and mCount; a subclass whose
 * data changes sets sectionPosition to null (or mCount to -1) before notifyDataSetChanged.
 */
public abstract class GroupAdapter extends BaseAdapter {

	private static final int ROW_VIEW_TYPE = 0;

	/**
	 * List position of each section's first cell (its header, when it has one).
	 */
	protected int[] sectionPosition;

	/**
	 * Number of cells, headers included; -1 when not computed yet.
	 */
	protected int mCount = -1;

	private OnItemClickListener clickListener;

	public abstract int numberOfSections();

	public abstract int numberOfRows(int section);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	public abstract Object getRowItem(int section, int row);

	public Object getSectionHeaderItem(int section) {
		return null;
	}

	public boolean hasSectionHeaderView(int section) {
		return false;
	}

	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		return null;
	}

	public int getSectionHeaderViewTypeCount() {
		return 1;
	}

	/**
	 * @return a header view type from 0 to getSectionHeaderViewTypeCount() - 1
	 */
	public int getSectionHeaderItemViewType(int section) {
		return 0;
	}

	/**
	 * @return the list position of every section's first cell, in section order
	 */
	public int[] getSectionPositions() {
		computePositions();
		return sectionPosition;
	}

	/**
	 * @return the section that the cell at the list position belongs to
	 */
	public int getSection(int position) {
		computePositions();
		// Searching from the end skips empty sections without a header, which start at the same
		// position as the section after them.
		int section = sectionPosition.length - 1;
		while (section > 0 && sectionPosition[section] > position) {
			section--;
		}
		return section;
	}

	/**
	 * @return the row within its section of the cell at the list position, or -1 for a header
	 */
	private int getRow(int section, int position) {
		int row = position - sectionPosition[section];
		if (hasSectionHeaderView(section)) {
			row--;
		}
		return row;
	}

	private void computePositions() {
		if (sectionPosition == null || mCount < 0) {
			int sections = numberOfSections();
			sectionPosition = new int[sections];
			int position = 0;
			for (int section = 0; section < sections; section++) {
				sectionPosition[section] = position;
				if (hasSectionHeaderView(section)) {
					position++;
				}
				position += numberOfRows(section);
			}
			mCount = position;
		}
	}

	@Override
	public int getCount() {
		computePositions();
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		int section = getSection(position);
		int row = getRow(section, position);
		return row < 0 ? getSectionHeaderItem(section) : getRowItem(section, row);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSection(position);
		int row = getRow(section, position);
		return row < 0 ? getSectionHeaderView(section, convertView, parent)
				: getRowView(section, row, convertView, parent);
	}

	/**
	 * Rows share type 0; header types follow it.
	 */
	@Override
	public int getViewTypeCount() {
		return 1 + getSectionHeaderViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		int section = getSection(position);
		int row = getRow(section, position);
		return row < 0 ? ROW_VIEW_TYPE + 1 + getSectionHeaderItemViewType(section) : ROW_VIEW_TYPE;
	}

	/**
	 * Headers are not clickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int section = getSection(position);
		return getRow(section, position) >= 0;
	}

	/**
	 * Passes a click on a row to the click listener as section and row; clicks on headers are
	 * dropped.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int section = getSection(position);
		int row = getRow(section, position);
		if (row >= 0 && clickListener != null) {
			clickListener.onItemClick(parent, view, section, row, id);
		}
	}

	public void setClickListener(OnItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public interface OnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int section, int row, long id);
	}
}
