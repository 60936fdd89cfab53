package com.valmelia.booking.lib.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Blocking indeterminate progress shown while a request runs. It is shown and dismissed by class
 * through showDialog / dismissDialog, so it lives under the tag of its class.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment createProgressDialog() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // The screen that started the request dismisses the dialog when the request ends.
        setCancelable(false);
        return dialog;
    }
}
