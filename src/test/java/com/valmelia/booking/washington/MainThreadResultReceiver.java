package com.valmelia.booking.washington;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * ResultReceiver as Android runs it in one process: a result sent to a receiver made with a
 * Handler runs on that Handler's thread. Robolectric's own shadow runs it on the sending thread,
 * so the request service's worker would call the screens' request callbacks.
 */
@Implements(ResultReceiver.class)
public class MainThreadResultReceiver {

    @RealObject
    private ResultReceiver receiver;

    @Implementation
    protected void send(final int resultCode, final Bundle resultData) {
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                        ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
            }
        };
        Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
