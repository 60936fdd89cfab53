/*
 * Callbacks an alert's owner receives for a button click and for a close through OK.
 */
package com.valmelia.booking.lib.dialogs;

import android.support.v4.app.DialogFragment;

public interface DialogListener {
    int POSITIVE_BUTTON = 1;
    int NEGATIVE_BUTTON = 2;

    void onClose(DialogFragment dialog);

    void onClick(DialogFragment dialog, String id, int button);
}
