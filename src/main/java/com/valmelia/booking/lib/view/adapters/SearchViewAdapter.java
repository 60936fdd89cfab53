package com.valmelia.booking.lib.view.adapters;

import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.widget.SearchView;

/**
 * Turns the magnifier icon inside a SearchView's query field into a search button with an icon of
 * our own.
 */
public class SearchViewAdapter {

	private final ImageView searchIcon;

	public SearchViewAdapter(SearchView searchView) {
		// The icon inside the field is shown only when the view is not iconified by default.
		searchView.setIconifiedByDefault(false);
		searchIcon = (ImageView) searchView.findViewById(com.actionbarsherlock.R.id.abs__search_mag_icon);
	}

	public void setIcon(int resId) {
		searchIcon.setImageResource(resId);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		searchIcon.setOnClickListener(listener);
	}
}
