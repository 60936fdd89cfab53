package com.valmelia.booking.lib.fragments;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;

/**
 * Reloads one loader of an activity on every update, whatever the action.
 */
public class DefaultUpdateReceiver implements OnUpdateReceiveListener {

    private final FragmentActivity activity;
    private final int loaderId;

    public DefaultUpdateReceiver(FragmentActivity activity, int loaderId) {
        this.activity = activity;
        this.loaderId = loaderId;
    }

    @Override
    public void onReceiveUpdate(String action) {
        // The loader may not exist yet if an update arrives before it was initialised, hence the
        // null check.
        Loader<Object> loader = activity.getSupportLoaderManager().getLoader(loaderId);
        if (loader != null) {
            loader.forceLoad();
        }
    }
}
