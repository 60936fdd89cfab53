package com.valmelia.booking.lib.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.utils.FormatUtilities;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;

import roboguice.inject.InjectView;

/**
 * Info tab of the home screen: shows the operator's phone numbers, and the call item of the tab's
 * menu (ab_info) opens the dialer with the operations number.
 */
public class InfoFragment extends BaseFragment {

    @InjectView(R.id.info_phones)
    private TextView phonesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The text carries [phone_operations] and [phone_sales] placeholders.
        phonesView.setText(getFormatUtilities().getMessageWithPhone(R.string.info_screen_phones));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;

        switch (item.getItemId()) {
            case R.id.menu_call:
                call();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // ACTION_DIAL only fills in the number; the user starts the call.
    void call() {
        String phone = getFormatUtilities().getPhoneForContext(BookingRequestFactory.CONTEXT_OPERATIONS);
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    private FormatUtilities getFormatUtilities() {
        return FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities();
    }
}
