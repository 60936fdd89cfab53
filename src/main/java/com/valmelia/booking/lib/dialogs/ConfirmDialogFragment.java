/*
 * Shows a confirmation message with either OK/Cancel or Yes/No buttons. The factory stores the
 * message, the button mode and a caller-chosen id in the arguments. onCreateDialog maps the mode
 * to button labels. Only the positive button reports back, by calling
 * ConfirmDialogListener.onClickOk with that id on the owner found by DialogShower.
 */
package com.valmelia.booking.lib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.internal.DialogBuilder;

public class ConfirmDialogFragment extends DialogFragment {

    private static final String ARG_DIALOG_ID = "arg_dialog_id";
    private static final String ARG_MESSAGE = "arg_msg";
    private static final String ARG_BUTTONS = "arg_buttons_mode";

    public static final int OK_CANCEL_MODE = 1;
    public static final int YES_NO_MODE = 2;

    /**
     * dialogId lets a single owner tell apart several confirmations it has shown.
     */
    public static ConfirmDialogFragment createDialog(String msg, int buttonsMode, int dialogId) {
        ConfirmDialogFragment cdf = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, msg);
        bundle.putInt(ARG_BUTTONS, buttonsMode);
        bundle.putInt(ARG_DIALOG_ID, dialogId);
        cdf.setArguments(bundle);
        return cdf;
    }

    public static ConfirmDialogFragment createDialog(String msg, int buttonsMode) {
        // Uses id 0 for callers that show only one confirmation.
        return createDialog(msg, buttonsMode, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String msg = getArguments().getString(ARG_MESSAGE);
        int buttonsMode = getArguments().getInt(ARG_BUTTONS);
        final int dialogId = getArguments().getInt(ARG_DIALOG_ID);

        return DialogBuilder.DialogBuilderFactory.create(getActivity())
                .setMessage(msg)
                .setPositiveButton(getPositiveButtonLabel(buttonsMode), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConfirmDialogListener listener = DialogShower.getDialogOwner(ConfirmDialogListener.class, ConfirmDialogFragment.this);
                        if (listener != null) {
                            listener.onClickOk(dialogId);
                        }
                    }
                })
                .setNegativeButton(getNegativeButtonLabel(buttonsMode), null)
                .create();
    }

    private int getPositiveButtonLabel(int mode) {
        int label;
        switch (mode) {
            case OK_CANCEL_MODE:
                label = R.string.ok;
                break;
            case YES_NO_MODE:
                label = R.string.yes;
                break;
            // A mode other than the two constants, such as 0 from a missing argument, throws while
            // the dialog is being built.
            default:
                throw new IllegalArgumentException();
        }
        return label;
    }

    private int getNegativeButtonLabel(int mode) {
        int label;
        switch (mode) {
            case OK_CANCEL_MODE:
                label = R.string.cancel;
                break;
            case YES_NO_MODE:
                label = R.string.no;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return label;
    }

    public interface ConfirmDialogListener {
        void onClickOk(int dialogId);
    }

}
