/*
 * Builds a RequestExecutionContext for a fragment or an activity. Each private implementation
 * keeps a reference to its screen and forwards dialog display and callback lookup to it.
 */
package com.valmelia.booking.lib.decorators.request;

import android.support.v4.app.DialogFragment;

import com.valmelia.booking.lib.activities.BaseActivity;
import com.valmelia.booking.lib.fragments.BaseFragment;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;

public class RequestExecutionContextFactory {
    /**
     * The overload is chosen by the argument's static type, and the returned context holds the
     * given screen for its whole lifetime.
     */
    public static RequestExecutionContext create(BaseFragment fragment) {
        return new FragmentRequestExecutionContext(fragment);
    }

    public static RequestExecutionContext create(BaseActivity activity) {
        return new ActivityRequestExecutionContext(activity);
    }

    /**
     * Forwards to the fragment; if getCallbackFor returns null, the decorator's wrapper only
     * removes the finished request and notifies no one.
     */
    private static class FragmentRequestExecutionContext implements RequestExecutionContext {
        private BaseFragment fragment;

        public FragmentRequestExecutionContext(BaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void showDialog(DialogFragment dialogFragment) {
            fragment.showDialog(dialogFragment);
        }

        @Override
        public RequestManager.RequestCallback getCallback(Request request) {
            return fragment.getCallbackFor(request);
        }
    }

    /**
     * Same forwarding as the fragment variant, against the activity's showDialog and
     * getCallbackFor.
     */
    private static class ActivityRequestExecutionContext implements RequestExecutionContext {
        private BaseActivity activity;

        public ActivityRequestExecutionContext(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void showDialog(DialogFragment dialogFragment) {
            activity.showDialog(dialogFragment);
        }

        @Override
        public RequestManager.RequestCallback getCallback(Request request) {
            return activity.getCallbackFor(request);
        }
    }
}
