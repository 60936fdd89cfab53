/*
 * Hooks called when a fragment is switched in from another fragment or out to one.
 */
package com.valmelia.booking.lib.utils.navigation;

import android.support.v4.app.Fragment;

public interface NavigableFragment {
	public void onSwitchToMe(Fragment from);
	public void onSwitchToNext(Fragment to);
}
