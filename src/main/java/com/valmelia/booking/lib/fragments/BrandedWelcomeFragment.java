/*
 * Shows the welcome layout that BrandedBookingsFragment places into its empty area when no
 * bookings exist.
 */
package com.valmelia.booking.lib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valmelia.booking.lib.R;

public class BrandedWelcomeFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_welcome, container, false);
    }
}
