/*
 * Validates and saves a favourite address's alias from either an activity or a fragment. The two
 * constructors wrap the host in a small adapter, so the rest of the code shows dialogs and runs
 * requests the same way for both. editFavorite validates the alias against the database. Only a
 * changed alias leads to a progress dialog and an update request, whose result goes to the
 * caller's callback.
 */
package com.valmelia.booking.lib.decorators;

import android.support.v4.app.DialogFragment;

import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.fragments.BaseFragment;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.utils.Utilities;

/**
 * handler for favorite editing model
 */
public class FavoriteCreator {
    private ContextAdapter contextAdapter;

    public FavoriteCreator(BaseActivity activity) {
        this.contextAdapter = new ActivityAdapter(activity);
    }

    public FavoriteCreator(BaseFragment fragment) {
        this.contextAdapter = new FragmentAdapter(fragment);
    }

    /**
     * The caller's callback is handed to the host's request runner unchanged, so success and
     * errors are reported there rather than in this class.
     */
    public void editFavorite(int requestContext, String alias, Address address, RequestManager.RequestCallback callback) {
        try {
            BookingDataBaseHelper db = Injector.getInstance().inject(BookingDataBaseHelper.class);

            BookingBusinessLogic.validateFavourite(
                    alias,
                    address,
                    db);

            // An unchanged alias ends here silently: for example, alias "Home" on an address
            // already called "Home" sends no request and shows nothing.
            if (!Utilities.safeEquals(address.getAlias(), alias)) {
                // The alias is set on the passed address itself before the request is built from
                // it.
                address.setAlias(alias);
                doCreateFavourite(requestContext, address, callback);
            }

        } catch (ValidationException e) {
            // A validation failure is shown as an alert dialog and no request is sent.
            contextAdapter.showDialog(AlertDialogFragment.create(e));
        }
    }

    /**
     * @param requestContext CONTEXT_SALES or CONTEXT_OPERATIONS, passed to the request factory
     */
    void doCreateFavourite(int requestContext, Address favourite, RequestManager.RequestCallback callback) {
        // The progress dialog is shown before the request starts and is not dismissed anywhere in
        // this class.
        contextAdapter.showDialog(ProgressDialogFragment.createProgressDialog());

        Request request = BookingRequestFactory.updateFavouriteRequest(requestContext, favourite);
        contextAdapter.executeRequest(request, callback);
    }

    private interface ContextAdapter {
        void showDialog(DialogFragment dialogFragment);
        void executeRequest(Request r, RequestManager.RequestCallback rc);
    }

    private static class FragmentAdapter implements ContextAdapter {

        private BaseFragment baseFragment;

        private FragmentAdapter(BaseFragment fragment) {
            this.baseFragment = fragment;
        }

        @Override
        public void showDialog(DialogFragment dialogFragment) {
            baseFragment.showDialog(dialogFragment);
        }

        @Override
        public void executeRequest(Request r, RequestManager.RequestCallback callback) {
            baseFragment.executeRequest(r, callback);
        }
    }

    private static class ActivityAdapter implements ContextAdapter {

        private BaseActivity baseActivity;

        private ActivityAdapter(BaseActivity activity) {
            this.baseActivity = activity;
        }

        @Override
        public void showDialog(DialogFragment dialogFragment) {
            baseActivity.showDialog(dialogFragment);
        }

        @Override
        public void executeRequest(Request r, RequestManager.RequestCallback rc) {
            baseActivity.executeRequest(r, rc);
        }
    }
}
