/*
 * Lists the addresses the service finds at the device's current location. FindAddressActivity
 * starts it for a result with the stop type, stop id and activity mode. On first start the
 * current location is read and an address-by-point request is sent; the results are listed and
 * kept across recreation. Picking an address with an alias returns it at once, as
 * AddressCorrectActivity does; any other address goes through AddressCorrectActivity first, whose
 * OK result is passed straight on as this activity's own.
 */
package com.valmelia.booking.lib.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.location.BLocationServiceWrapper;
import com.valmelia.booking.lib.services.location.LocationException;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.conf.IConfigurationManager;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.adapters.AddressAdapter;

import java.util.ArrayList;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@BActionBar(title = R.string.my_location_screen_title)
@ContentView(R.layout.a_my_location)
public class MyLocationActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        RequestManager.RequestCallback {

    private final static String TAG = StringUtilities.tag(MyLocationActivity.class);

    // Bundle key for foundAddresses.
    private final static String STATE_FOUND_ADDRESSES = "state_found_addresses";

    @InjectView(R.id.address_list)
    private ListView addressesList;

    private ArrayList<Address> foundAddresses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addressesList.setOnItemClickListener(this);

        // After recreation a pending request is delivered again by the request decorator, so the
        // search runs only on first start.
        if (savedInstanceState == null) {
            findAddressesAtMyLocation();
        } else {
            restoreSavedInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(STATE_FOUND_ADDRESSES, foundAddresses);
    }

    @SuppressWarnings("unchecked")
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        foundAddresses = (ArrayList<Address>) savedInstanceState.getSerializable(STATE_FOUND_ADDRESSES);
        if (foundAddresses != null) {
            addressesList.setAdapter(new AddressAdapter<Address>(this, foundAddresses));
        }
    }

    /**
     * Without a current location (none known yet, or the service is unavailable) a message is
     * shown and no request is sent.
     */
    void findAddressesAtMyLocation() {
        Location location = null;
        try {
            location = BLocationServiceWrapper.getInstance(this).getCurrentLocation();
        } catch (LocationException e) {
            ApplicationLog.w(TAG, "failed to obtain current location", e);
        }

        if (location != null) {
            showDialog(ProgressDialogFragment.createProgressDialog());
            Request request = BookingRequestFactory.addressByPointRequest(location.getLongitude(), location.getLatitude());
            executeRequest(request, this);
        } else {
            showDialog(AlertDialogFragment.create(getString(R.string.my_location_screen_unknown)));
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        switch (request.getRequestType()) {
            case BookingRequestFactory.REQUEST_TYPE_ADDRESS_BY_POINT: {
                dismissDialog(ProgressDialogFragment.class);
                foundAddresses = resultData.getParcelableArrayList("com.dalmerio.booking.android.extra.address");
                addressesList.setAdapter(new AddressAdapter<Address>(this, foundAddresses));
                if (foundAddresses.isEmpty()) {
                    showDialog(AlertDialogFragment.create(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities()
                            .getMessageWithPhone(R.string.address_no_addresses_was_found, Utilities.getRequestContext(this))));
                }
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        dismissDialog(ProgressDialogFragment.class);
        showDialog(AlertDialogFragment.create(ex));
        ApplicationLog.w(TAG, "error", ex);
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        onRequestCommunicationError(request, new CommunicationException(throwable));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        onSelectAddress((Address) adapterView.getItemAtPosition(position));
    }

    /**
     * As in FindAddressActivity, an address with an alias is final and is returned at once; any
     * other address is opened in AddressCorrectActivity with the same stop context and mode.
     */
    void onSelectAddress(Address address) {
        if (!StringUtilities.isNullOrEmpty(address.getAlias())) {
            setResultAndFinish(address);
        } else {
            NavigationToken navigationToken = new NavigationToken(AddressCorrectActivity.class)
                    .putParam(CreateBookingActivity.EXTRA_ADDRESS, address)
                    .putParam(CreateBookingActivity.EXTRA_STOP_TYPE, getIntent().getStringExtra(CreateBookingActivity.EXTRA_STOP_TYPE))
                    .putParam(CreateBookingActivity.EXTRA_STOP_ID, getIntent().getLongExtra(CreateBookingActivity.EXTRA_STOP_ID, 0))
                    .putParam(IConfigurationManager.EXTRA_ACTIVITY_MODE, getConfigurationManager().getMode());

            getNavigationManager().openForResult(navigationToken, AddressCorrectActivity.ACTIVITY_REQUEST_ADDRESS_CORRECTION);
        }
    }

    // The same extras as AddressCorrectActivity returns.
    private void setResultAndFinish(Address address) {
        Intent intent = new Intent();
        intent.putExtra(CreateBookingActivity.EXTRA_ADDRESS, (Parcelable) address);
        intent.putExtra(CreateBookingActivity.EXTRA_STOP_TYPE, getIntent().getStringExtra(CreateBookingActivity.EXTRA_STOP_TYPE));
        intent.putExtra(CreateBookingActivity.EXTRA_STOP_ID, getIntent().getLongExtra(CreateBookingActivity.EXTRA_STOP_ID, 0));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case AddressCorrectActivity.ACTIVITY_REQUEST_ADDRESS_CORRECTION: {
                if (resultCode == RESULT_OK) {
                    setResult(resultCode, data);
                    finish();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
