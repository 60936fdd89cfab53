/*
 * Shows an address received as an intent extra and lets the user type extra details. The user can
 * then return the corrected address to the caller or save it as a favourite. Confirming merges the
 * details into the received address and finishes with RESULT_OK. The favourite path opens a dialog
 * on a corrected copy; the dialog callback sends an edit request through FavoriteCreator. The
 * request callbacks then either return the saved favourite or navigate home, depending on the mode
 * chosen by the multi-mode configuration manager.
 */
package com.valmelia.booking.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.decorators.FavoriteCreator;
import com.valmelia.booking.lib.dialogs.AddFavouriteDialogFragment;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.utils.conf.ActivityConf;
import com.valmelia.booking.lib.utils.conf.ConfigurationManager;
import com.valmelia.booking.lib.utils.conf.IConfigurationManager;
import com.valmelia.booking.lib.utils.conf.MultiModeConfigurationManager;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.LabeledDrawable;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@BActionBar
@MenuToTextMapping(menuItemIds = {R.id.menu_confirm, R.id.menu_next},
        menuLabelAlign = {LabeledDrawable.RIGHT, LabeledDrawable.LEFT},
        menuLabelIds = {R.string.menu_done, R.string.menu_next})
@ContentView(R.layout.a_correct_address)
public class AddressCorrectActivity extends BaseActivity
        implements AddFavouriteDialogFragment.FavoriteDialogListener, RequestManager.RequestCallback {

    private static final String TAG = StringUtilities.tag(AddressCorrectActivity.class);

    public static final int ACTIVITY_REQUEST_ADDRESS_CORRECTION = 6;

    @InjectView(R.id.address_confirm_selected_address)
    private TextView selectedAddressView;
    @InjectView(R.id.address_confirm_details)
    private EditText addressDetailsView;

    // Read from the launching intent. afterInit dereferences it, so the extra must be present.
    @InjectExtra("com.dalmerio.booking.android.extra.address")
    private Address address;

    private FavoriteCreator favoriteCreator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The injected view and extra are used only after super.onCreate has run.
        afterInit();
    }

    void afterInit() {
        favoriteCreator = new FavoriteCreator(this);
        selectedAddressView.setText(address.getAddress());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The MODE_NF menu offers "next", which takes the same favourite-saving path as
            // menu_add.
            case R.id.menu_next:
            case R.id.menu_add: {
                addToFavourites();
                break;
            }
            case R.id.menu_confirm: {
                confirmAddress();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    void confirmAddress() {
        // This changes the received address object itself before returning it.
        updateAddress(address);
        setResultAndFinish(address);
    }

    // Blank or null details leave the address unchanged. For a meeting place, the details replace
    // the notes. Otherwise they are prefixed to the address: details "Apt 4B" with address "10
    // Main St" gives "Apt 4B 10 Main St".
    private void updateAddress(Address address) {
        String additionalDetails = addressDetailsView.getText().toString();
        if (!StringUtilities.isNullOrEmpty(additionalDetails)) {
            if (address.isMeetingPlace()) {
                address.setNotes(additionalDetails);
            } else {
                String newAddressDetails = additionalDetails + " " + address.getAddress();
                address.setAddress(newAddressDetails);
            }
        }
    }

    void addToFavourites() {
        // The corrections go onto a new Address object built from the received one, not onto the
        // received object itself.
        Address correctedCopy = new Address(address);
        updateAddress(correctedCopy);
        showDialog(AddFavouriteDialogFragment.createEditDialog(correctedCopy));
    }

    @Override
    protected ConfigurationManager createConfigurationManager() {
        // MODE_NB shows the confirm menu, and MODE_NF shows the next menu. onRequestFinished
        // branches on the same two modes.
        return new MultiModeConfigurationManager(this,
                new ActivityConf(IConfigurationManager.MODE_NB, R.menu.ab_address_confirm, null, 0),
                new ActivityConf(IConfigurationManager.MODE_NF, R.menu.ab_next, null, 0));
    }

    @Override
    public void onCreateFavorite(String alias, Address address) {
        // The dialog is dismissed before the favourite request is sent. Its results come back
        // through the RequestCallback methods below.
        dismissDialog(AddFavouriteDialogFragment.class);
        int context = Utilities.getRequestContext(this);
        favoriteCreator.editFavorite(context, alias, address, this);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // only the favourite edit/create requests are expected here
        if (request.getRequestType() != BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_OC && request.getRequestType() != BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_SC) {
            throw new IllegalArgumentException();
        } else {
            // Requests of any other type were already rejected by the exception above.
            dismissDialog(ProgressDialogFragment.class);
            switch (getConfigurationManager().getMode()) {
                case IConfigurationManager.MODE_NB: {
                    // The address returned by the request, not the local copy, is passed back to
                    // the caller.
                    Address newFavourite = resultData.getParcelable("com.dalmerio.booking.android.extra.address");
                    setResultAndFinish(newFavourite);
                    break;
                }
                case IConfigurationManager.MODE_NF: {
                    // In this mode no result is set and this activity does not finish itself; it
                    // opens the home screen on the favourites tab instead.
                    NavigationToken token = new NavigationToken(HomeActivity.class)
                            .putParam("com.dalmerio.booking.android.intent.extra.activity_mode", IConfigurationManager.MODE_NF)
                            .putParam("com.dalmerio.booking.android.extra.active_tab", HomeActivity.TabInfo.FAVORITES.name());
                    getNavigationManager().open(token);
                    break;
                }
                default: {
                    // Any mode other than the two configured ones is rejected.
                    throw new IllegalArgumentException();
                }
            }
        }
    }

    private void setResultAndFinish(Address address) {
        Intent intent = new Intent();
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("com.dalmerio.booking.android.extra.address", (Parcelable) address);
        // The stop type and stop id from the incoming intent are passed back unchanged. A missing
        // stop id becomes 0, and a missing stop type becomes null.
        intent.putExtra("com.dalmerio.booking.android.extra.stop_type", getIntent().getStringExtra("com.dalmerio.booking.android.extra.stop_type"));
        intent.putExtra("com.dalmerio.booking.android.extra.stop_id", getIntent().getLongExtra("com.dalmerio.booking.android.extra.stop_id", 0));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        dismissDialog(ProgressDialogFragment.class);
        showDialog(AlertDialogFragment.create(ex));
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        dismissDialog(ProgressDialogFragment.class);
        // Non-communication failures are wrapped in a BookingException so the same alert dialog
        // can show them.
        showDialog(AlertDialogFragment.create(new BookingException(throwable)));
    }

}
