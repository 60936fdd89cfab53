/*
 * Runs network requests for an activity or fragment and keeps them tied to that screen across
 * pauses and recreation. Each callback is wrapped, and its request stays in a map until the
 * wrapper hears it finish or fail. onPause detaches the wrappers from the request manager, and
 * onResume reattaches them and asks for cached data. The saved-state methods store pending
 * requests, so onResume can rebuild their callbacks through the execution context.
 */
package com.valmelia.booking.lib.decorators.request;

import android.os.Bundle;

import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.network.Warning;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestManager;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager.RequestCallback;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RequestDecorator {
    public static final String REQUESTS_IN_PROGRESS = "requestsInProgress";
    private final static String TAG = StringUtilities.tag(RequestDecorator.class);
    private RequestExecutionContext context;
    private BookingRequestManager requestManager;
    /**
     * Pending request to wrapped callbacks; a null set marks a request restored from saved state
     * whose callback is not yet looked up.
     */
    private Map<Request, Set<RequestCallback>> activeRequests;

    public RequestDecorator(RequestExecutionContext context) {
        this.context = context;
        requestManager = BookingRequestManager.getInstance();

        activeRequests = new HashMap<Request, Set<RequestCallback>>();
    }

    public synchronized void executeRequest(Request request, RequestCallback callback) {
        RequestCallback wrappedCallback = new DecorableRequestCallback(callback);
        request.setMemoryCacheEnabled(true);
        requestManager.execute(request, wrappedCallback);

        addActiveRequest(request, wrappedCallback);
    }

    /**
     * Adds to any existing set, so running an equal request twice keeps both wrappers; the put
     * covers the new-set case.
     */
    private synchronized void addActiveRequest(Request request, RequestCallback callback) {
        Set<RequestCallback> callbacks = activeRequests.get(request);

        if (callbacks == null) {
            callbacks = new HashSet<RequestCallback>();
        }

        callbacks.add(callback);

        activeRequests.put(request, callbacks);
    }

    public synchronized void onResume() {
        //To avoid ConcurrentModificationException
        Map<Request, Set<RequestCallback>> iteratableCopy = new HashMap<Request, Set<RequestCallback>>(activeRequests);

        for (Map.Entry<Request, Set<RequestCallback>> requestSetEntry : iteratableCopy.entrySet()) {
            Request request = requestSetEntry.getKey();
            Set<RequestCallback> callbacks = requestSetEntry.getValue();

            // A null set marks a request put back by onRestoreInstanceState.
            if (callbacks == null) {
                callbacks = new HashSet<RequestCallback>();
                // one null entry takes the recover case below
                callbacks.add(null);
            }

            for (RequestCallback callback : callbacks) {
                if (callback == null) {//recover case
                    // The screen's callback is fetched through the context and wrapped;
                    // addActiveRequest replaces the null set, so later resumes reuse this wrapper.
                    callback = new DecorableRequestCallback(getCallback(request));
                    addActiveRequest(request, callback);
                }
                requestManager.addRequestCallback(callback, request);
                // Reattaches the wrapper, then asks the manager to hand it any cached data for the
                // request.
                requestManager.callListenerWithCachedData(callback, request);
            }
        }
    }

    /**
     * Only detaches callbacks; the map is kept so onResume can reattach them, and null sets from
     * restored requests are skipped.
     */
    public synchronized void onPause() {
        for (Set<RequestCallback> requestCallbacks : activeRequests.values()) {
            if (requestCallbacks != null) {
                for (RequestCallback requestCallback : requestCallbacks) {
                    requestManager.removeRequestCallback(requestCallback);
                }
            }
        }
    }

    /**
     * Only requests are saved, since callbacks are rebuilt through the context in onResume.
     */
    public synchronized void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(REQUESTS_IN_PROGRESS, new ArrayList<Request>(activeRequests.keySet()));
    }

    public synchronized void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(REQUESTS_IN_PROGRESS)) {
            Collection<Request> restored = savedInstanceState.getParcelableArrayList(REQUESTS_IN_PROGRESS);

            for (Request request : restored) {
                // The null set defers callback lookup to onResume; an existing entry for an equal
                // request is overwritten.
                activeRequests.put(request, null);
            }
        }
    }

    private synchronized void removeFromProgressList(Request request) {
        activeRequests.remove(request);
    }

    private RequestCallback getCallback(Request request) {
        return context.getCallback(request);
    }

    /**
     * Wraps the screen's callback so every finish or error first removes the request from the
     * active map, even when the inner callback is null.
     */
    private class DecorableRequestCallback implements RequestCallback {
        private RequestCallback callback;

        private DecorableRequestCallback(RequestCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onRequestFinished(Request request, Bundle resultData) {

            ApplicationLog.d(TAG, "onRequestFinished " + request);

            removeFromProgressList(request);

            if (this.callback != null) {
                callback.onRequestFinished(request, resultData);

                // The warning is read only after the screen's callback has run, and only when that
                // callback exists.
                final Warning warn = resultData.getParcelable("com.dalmerio.booking.android.extra.warnings");
                showSimpleWarningIfCan(warn);
            }

        }

        private void showSimpleWarningIfCan(Warning warn) {
            // Only warnings with no button labels are shown here, as a WARN-level alert through
            // the context.
            if (warn != null && StringUtilities.isNullOrEmpty(warn.getNegativeButton()) && StringUtilities.isNullOrEmpty(warn.getPositiveButton())) {
                context.showDialog(new AlertDialogFragment.Builder()
                    .level(AlertDialogFragment.WARN)
                    .message(warn.getWarningMessage())
                    .build());
            }

        }

        @Override
        public void onRequestCommunicationError(Request request, BookingException ex) {

            ApplicationLog.d(TAG, "onRequestCommunicationError " + request);

            removeFromProgressList(request);

            if (this.callback != null) {
                callback.onRequestCommunicationError(request, ex);
            }

        }

        @Override
        public void onRequestCustomError(Request request, Throwable ex) {

            ApplicationLog.d(TAG, "onRequestCustomError " + request);

            removeFromProgressList(request);

            if (this.callback != null) {
                callback.onRequestCustomError(request, ex);
            }

        }
    }
}
