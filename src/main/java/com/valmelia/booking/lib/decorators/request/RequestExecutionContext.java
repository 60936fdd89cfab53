/*
 * Lets RequestDecorator show dialogs and look up the callback for a restored request without
 * knowing whether it serves an activity or a fragment.
 */
package com.valmelia.booking.lib.decorators.request;

import android.support.v4.app.DialogFragment;

import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;

public interface RequestExecutionContext {
    void showDialog(DialogFragment dialogFragment);

    RequestManager.RequestCallback getCallback(Request request);
}
