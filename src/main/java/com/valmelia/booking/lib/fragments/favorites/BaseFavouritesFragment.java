/*
 * Shows the user's favourite special addresses in a list, loading them off the main thread through
 * a support Loader and swapping each result into the list's AddressAdapter. onViewCreated wires
 * the list, builds the SpecialAddressProvider from the injected database helper and starts the
 * loader, so it must run before onResume, whose refresh goes through the update receiver created
 * there. Item clicks and long clicks both end in handleClick, which does nothing here and is the
 * hook subclasses override.
 */
package com.valmelia.booking.lib.fragments.favorites;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.EntityLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.valmelia.booking.lib.AndroidBookingApp;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.fragments.BaseFragment;
import com.valmelia.booking.lib.fragments.DefaultUpdateReceiver;
import com.valmelia.booking.lib.fragments.OnUpdateReceiveListener;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.services.SpecialAddressProvider;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.view.adapters.AddressAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseFavouritesFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<List<SpecialAddress>> {
    private static final String TAG = StringUtilities.tag(BaseFavouritesFragment.class);
    /**
     * The same id is given to the update receiver and to initLoader, so both refer to one loader.
     */
    private static final int SPECIAL_ADDRESS_LOADER_ID = 2;
    protected ListView addressList;
    @Inject
    private BookingDataBaseHelper dbHelper;
    protected SpecialAddressProvider addressProvider;
    protected AndroidBookingApp app;
    private OnUpdateReceiveListener updateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AndroidBookingApp) getActivity().getApplication();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addressList = (ListView) view.findViewById(R.id.address_list);
        addressList.setOnItemClickListener(this);
        addressList.setOnItemLongClickListener(this);
        // The list starts with an empty adapter so that updateUi has an adapter to swap data into
        // when the first load finishes.
        addressList.setAdapter(new AddressAdapter(getActivity(), new ArrayList<SpecialAddress>()));
        updateListener = new DefaultUpdateReceiver(getActivity(), SPECIAL_ADDRESS_LOADER_ID);
        // The provider is created before initLoader because the loader's background load reads it.
        addressProvider = new SpecialAddressProvider(dbHelper);
        getActivity().getSupportLoaderManager().initLoader(SPECIAL_ADDRESS_LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        onReceiveUpdate(null);
    }

    void updateUi(List<SpecialAddress> addresses) {
        AddressAdapter addressAdapter = (AddressAdapter) addressList.getAdapter();
        // With no adapter set, the loaded list is dropped.
        if (addressAdapter != null) {
            addressAdapter.swapData(addresses);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        handleClick(adapterView, position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        handleClick(parent, position);
        // Returning true consumes the long click.
        return true;
    }

    protected void handleClick(AdapterView<?> adapterView, int position) {
        //ignore, will be overridden in child classes if needed.
    }

    public void onReceiveUpdate(String action) {
        // Needs onViewCreated to have run first, because updateListener is still null before that.
        updateListener.onReceiveUpdate(action);
    }

    @Override
    public Loader<List<SpecialAddress>> onCreateLoader(int i, Bundle bundle) {
        return new EntityLoader<List<SpecialAddress>>(getActivity()) {
            @Override
            public List<SpecialAddress> loadInBackground() {
                try {
                    // A database failure is logged and turned into an empty list, so the list
                    // shows no favourites instead of the load failing.
                    return addressProvider.getFavorites();
                } catch (SQLException e) {
                    ApplicationLog.e(TAG, "error", e);
                }
                return Collections.emptyList();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<SpecialAddress>> listLoader, List<SpecialAddress> o) {
        updateUi(o);

    }

    @Override
    public void onLoaderReset(Loader<List<SpecialAddress>> listLoader) {

    }
}
