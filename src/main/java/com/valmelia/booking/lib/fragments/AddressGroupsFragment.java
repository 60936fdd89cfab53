/*
 * Shows saved addresses in a grouped list and hands a copy of the tapped address to the host
 * activity. The groups are favourites, recent addresses and meeting places. After the view exists,
 * loadData sets up the provider, the click listener and the adapter, then starts loader 0. That
 * loader queries the provider in the background, and onLoadFinished passes the result through
 * updateView into the adapter. When the address-updated action arrives through onReceiveUpdate,
 * loader 0 is forced to reload, so the list follows changes to stored addresses.
 */
package com.valmelia.booking.lib.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.EntityLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.inject.Inject;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.Addressable;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.services.SpecialAddressProvider;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BReceiver;
import com.valmelia.booking.lib.view.GroupAdapter;
import com.valmelia.booking.lib.view.GroupListView;
import com.valmelia.booking.lib.view.adapters.AddressGroupAdapter;
import com.valmelia.booking.lib.view.adapters.AddressGroupAdapter.Group;
import com.valmelia.booking.lib.view.adapters.ConcreteAddressGroup;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Addresses fragment
 */
@BReceiver("com.dalmerio.booking.android.extra.address_updated")
public class AddressGroupsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Map<Group, List<SpecialAddress>>>, OnUpdateReceiveListener {
    private static final String TAG = StringUtilities.tag(AddressGroupsFragment.class);

    /**
     * Injected from the inflated layout, so it can only be used once onViewCreated has run, which
     * is where loadData is called.
     */
    @InjectView(R.id.addresses)
    GroupListView addressList;

    @Inject
    private BookingDataBaseHelper dbHelper;
    /**
     * Built in loadData from the injected database helper; the background loader reads it, so it
     * must be set before initLoader runs.
     */
    private SpecialAddressProvider specialAddressProvider;

    /**
     * Holder adapter
     */
    private AddressGroupAdapter<AddressGroupAdapter.Group> adapter;
    private GroupAdapter.OnItemClickListener clickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_address_groups, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }

    /**
     * The order matters: the provider and adapter must exist before initLoader, because the
     * loader's callbacks use both.
     */
    void loadData() {
        specialAddressProvider = new SpecialAddressProvider(dbHelper);
        clickListener = new GroupAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int section, int row, long id) {
                // Rows are looked up by section and row in the adapter, not by the flat position
                // the list reports.
                Addressable selectedAddress = adapter.getRowItem(section, row);

                // If the host activity does not implement OnSelectAddressListener, the tap is
                // ignored.
                if (getActivity() instanceof OnSelectAddressListener) {
                    // The cast holds because the loader only ever fills the adapter with
                    // SpecialAddress lists.
                    SpecialAddress specialAddress = (SpecialAddress) selectedAddress;
                    // A new Address is built from the referenced address and passed on, instead of
                    // the stored entry itself.
                    Address copy = new Address(specialAddress.getAddressRef());
                    // For every type other than FAVORITE, the remote id and alias are cleared on
                    // the copy, so only favourites keep them.
                    if (specialAddress.getSpecialAddressType() != SpecialAddress.FAVORITE) {
                        copy.setRemoteId(null);
                        copy.setAlias(null);
                    }
                    ((OnSelectAddressListener) getActivity()).onSelectAddress(copy);
                }

            }
        };

        adapter = new AddressGroupAdapter<Group>(getActivity());

        addressList.setAdapter(adapter);
        addressList.setOnItemClickListener(clickListener);

        // Id 0 is the same id that onReceiveUpdate looks up to force a reload.
        getLoaderManager().initLoader(0, null, this);
    }

    private void updateView(Map<Group, List<SpecialAddress>> map) {
        // The entries are copied into a new map whose values are List<? extends Addressable>,
        // because a Map<Group, List<SpecialAddress>> cannot be assigned to that type directly.
        Map<Group, List<? extends Addressable>> mmap = new HashMap<Group, List<? extends Addressable>>();
        mmap.putAll(map);

        adapter.swapData(mmap);
    }


    public interface OnSelectAddressListener {
        public void onSelectAddress(Address address);
    }

    @Override
    public Loader<Map<Group, List<SpecialAddress>>> onCreateLoader(int id, Bundle args) {
        return new EntityLoader<Map<Group, List<SpecialAddress>>>(getActivity()) {

            @Override
            public Map<Group, List<SpecialAddress>> loadInBackground() {
                Map<Group, List<SpecialAddress>> map = new HashMap<AddressGroupAdapter.Group, List<SpecialAddress>>();

                List<SpecialAddress> favorites = null;
                List<SpecialAddress> recents = null;
                Map<ConcreteAddressGroup, List<SpecialAddress>> meetingPlaces = null;

                // All three queries share one try block. If one of them throws, the later ones do
                // not run and stay null, yet the favourites and recent keys are still put,
                // possibly with null values.
                try {
                    favorites = specialAddressProvider.getFavorites();
                    recents = specialAddressProvider.getRecentAddresses();
                    meetingPlaces = specialAddressProvider.getMeetingPlaces();
                } catch (SQLException e) {
                    ApplicationLog.e(TAG, "error", e);
                }

                map.put(ConcreteAddressGroup.FAVOURITES, favorites);
                map.put(ConcreteAddressGroup.RECENT, recents);

                // meetingPlaces is null only when a query failed. Otherwise its groups are merged
                // in next to the two fixed groups.
                if (meetingPlaces != null)
                    map.putAll(meetingPlaces);

                return map;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Map<Group, List<SpecialAddress>>> loader, Map<Group, List<SpecialAddress>> data) {
        updateView(data);
    }

    @Override
    public void onLoaderReset(Loader<Map<Group, List<SpecialAddress>>> loader) {
    }

    @Override
    public void onReceiveUpdate(String action) {
        // Only the address-updated action triggers a reload; any other action is ignored.
        if ("com.dalmerio.booking.android.extra.address_updated".equals(action)) {
            Loader<Map<Group, List<SpecialAddress>>> loader = getLoaderManager().getLoader(0);
            // getLoader returns null until initLoader has run, so an early broadcast does nothing.
            if (loader != null) {
                loader.forceLoad();
            }
        }
    }
}
