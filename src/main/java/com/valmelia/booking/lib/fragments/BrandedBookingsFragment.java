/*
 * A bookings list with its own layout that shows a welcome fragment in the empty area while there
 * are no bookings. The welcome fragment is added only when no fragment with its tag exists, so
 * recreating the view adds no duplicate. Placeholder changes are recorded and the activity is
 * asked to rebuild its title, which getTitleId blanks while the welcome screen is visible.
 */
package com.valmelia.booking.lib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valmelia.booking.lib.R;

public class BrandedBookingsFragment extends BookingsFragment {
    private static final String WELCOME_FRAGMENT_TAG = "welcome_fragment";
    protected boolean welcomeEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_bookings_br, container, false);
    }

    @Override
    protected void afterInit() {
        // The welcome screen is set up before the base setup, because that setup can already call
        // setPlaceHolderEnabled through cached bookings.
        loadWelcomeScreen();

        super.afterInit();
    }

    private void loadWelcomeScreen() {
        if (getChildFragmentManager().findFragmentByTag(WELCOME_FRAGMENT_TAG) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.empty, new BrandedWelcomeFragment(), WELCOME_FRAGMENT_TAG).commit();
        }
    }

    @Override
    protected void setPlaceHolderEnabled(boolean enable) {
        welcomeEnabled = enable;

        emptyView.setVisibility(enable ? View.VISIBLE : View.GONE);

        // configureTitle presumably reads getTitleId again, so welcomeEnabled must be set first.
        getBaseActivity().configureTitle();
    }

    @Override
    public int getTitleId() {
        return welcomeEnabled ? R.string.empty : super.getTitleId();
    }
}
