/*
 * Shows an info, warning or error alert built entirely from fragment arguments. The text is either
 * a BookingException rendered by ExceptionRenderer or a plain message, the level picks the title,
 * and optional labels add positive and negative buttons. The Builder fills all of these arguments.
 * The deprecated static create methods set only a level and an exception or message. Button clicks
 * go to the DialogListener owner found by DialogShower, together with the id given to build(id).
 * With no labels, a single OK button reports onClose instead. A transient bundle can ride along in
 * the arguments for the caller to read back.
 */
package com.valmelia.booking.lib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.internal.DialogBuilder;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.ExceptionRenderer;
import com.valmelia.booking.lib.network.Warning;
import com.valmelia.booking.lib.utils.BundleBuilder;
import com.valmelia.booking.lib.utils.StringUtilities;

public class AlertDialogFragment extends DialogFragment {
    private static final String ARG_EXCEPTION = "exception";
    private static final String ARG_MESSAGE = "msg";
    private static final String ARG_LEVEL = "level";
    private static final String ARG_POS_BUTTON = "pos_button";
    private static final String ARG_NEG_BUTTON = "neg_button";
    private static final String ARG_ID = "id";
    private static final String ARG_TRANSIENT = "transient_arg";
    private static final String ARG_CANCELABLE = "cancelable_arg";

    /**
     * onCreateDialog maps these levels to titles. Any other value leaves the dialog without a
     * title.
     */
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;

    @Deprecated
    public static AlertDialogFragment create(BookingException ex) {
        return create(ERROR, ex);
    }

    @Deprecated
    public static AlertDialogFragment create(int level, BookingException ex) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_EXCEPTION, ex);
        bundle.putInt(ARG_LEVEL, level);
        return create(bundle);
    }

    @Deprecated
    public static AlertDialogFragment create(String text) {
        return create(INFO, text);
    }

    @Deprecated
    public static AlertDialogFragment create(int level, String text) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, text);
        bundle.putInt(ARG_LEVEL, level);
        return create(bundle);
    }

    /**
     * Dialogs from these factories carry no labels, id or cancelable flag, so they show a lone OK
     * button and cannot be cancelled.
     */
    @Deprecated
    private static AlertDialogFragment create(Bundle bundle) {
        AlertDialogFragment adf = new AlertDialogFragment();

        adf.setArguments(bundle);
        return adf;
    }

    /**
     * Requires the arguments to already exist, from a factory or the Builder, because the
     * transient bundle is added into that same bundle.
     */
    public void setTransientArgument(Bundle transientArgument) {
        Bundle dialogBundle = getArguments();
        dialogBundle.putBundle(ARG_TRANSIENT, transientArgument);
        setArguments(dialogBundle);
    }

    public Bundle getTransientArgument() {
        Bundle dialogBundle = getArguments();
        return dialogBundle.getBundle(ARG_TRANSIENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = DialogBuilder.DialogBuilderFactory.create(getActivity());

        // When an exception is present it takes precedence, and any message argument is ignored.
        BookingException exception = (BookingException) getArguments().getSerializable(ARG_EXCEPTION);

        // 0 stands for no title. It stays 0 for an unknown level, and the check below then skips
        // setTitle.
        int title = 0;
        switch (getArguments().getInt(ARG_LEVEL)) {
            case INFO:
                title = R.string.alert_info_title;
                break;
            case WARN:
                title = R.string.alert_warn_title;
                break;
            case ERROR:
                title = R.string.alert_error_title;
                break;
        }
        String message;
        if (exception != null) {
            message = new ExceptionRenderer().getUiMessage(exception);
        } else {
            message = getArguments().getString(ARG_MESSAGE);
        }

        String posButton = getArguments().getString(ARG_POS_BUTTON);
        String negButton = getArguments().getString(ARG_NEG_BUTTON);

        builder.setMessage(message);
        if (title > 0) {
            builder.setTitle(title);
        }

        if (!StringUtilities.isNullOrEmpty(posButton)) {
            builder.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callOnClick(DialogListener.POSITIVE_BUTTON);
                }
            });
        }

        if (!StringUtilities.isNullOrEmpty(negButton)) {
            builder.setNegativeButton(negButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callOnClick(DialogListener.NEGATIVE_BUTTON);
                }
            });
        }

        // Without any labels this fallback OK button gives the user a way to close the dialog. It
        // reports onClose instead of onClick.
        if (StringUtilities.isNullOrEmpty(posButton) && StringUtilities.isNullOrEmpty(negButton)) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callOnClose();
                }
            });
        }

        // Absent flag means not cancelable, which is the case for every dialog from the deprecated
        // factories.
        setCancelable(getArguments().getBoolean(ARG_CANCELABLE, false));

        return builder.create();
    }

    /**
     * The id is null when the dialog came from build() without an id or from a deprecated factory.
     */
    private void callOnClick(int button) {
        DialogListener listener = DialogShower.getDialogOwner(DialogListener.class, AlertDialogFragment.this);
        if (listener != null) {
            listener.onClick(this, getArguments().getString(ARG_ID), button);
        }
    }

    private void callOnClose() {
        DialogListener listener = DialogShower.getDialogOwner(DialogListener.class, AlertDialogFragment.this);
        if (listener != null) {
            listener.onClose(this);
        }
    }

    /**
     * Starts at INFO level, not cancelable, with no message, buttons or exception.
     */
    public static class Builder {

        private int level = INFO;
        private String message;
        private String positiveButton;
        private String negativeButton;
        private Exception ex;
        private boolean cancelable;

        public Builder level(int level) {
            this.level = level;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder positiveButton(String positiveButton) {
            this.positiveButton = positiveButton;
            return this;
        }

        public Builder negativeButton(String negativeButton) {
            this.negativeButton = negativeButton;
            return this;
        }

        public Builder exception(Exception ex) {
            // onCreateDialog renders a BookingException, so any other exception is wrapped in one
            this.ex = ex == null || ex instanceof BookingException ? ex : new BookingException(ex);
            // Forces ERROR level, overriding any earlier level() call. A level() call made
            // afterwards still wins.
            this.level = ERROR;
            return this;
        }

        /**
         * Replaces the level, message and both button labels with the warning's values. A null
         * warning throws here.
         */
        public Builder warning(Warning warning) {
            this.level = WARN;
            this.message = warning.getWarningMessage();
            this.positiveButton = warning.getPositiveButton();
            this.negativeButton = warning.getNegativeButton();
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialogFragment build() {
            return build(null);
        }

        public AlertDialogFragment build(String id) {
            // onCreateDialog treats a missing label and an empty label alike, so in either case
            // that button is not shown.
            Bundle bundle = new BundleBuilder()
                    .put(ARG_LEVEL, level)
                    .put(ARG_MESSAGE, message)
                    .putNotEmpty(ARG_POS_BUTTON, positiveButton)
                    .putNotEmpty(ARG_NEG_BUTTON, negativeButton)
                    .putSerializable(ARG_EXCEPTION, ex)
                    .put(ARG_ID, id)
                    .put(ARG_CANCELABLE, cancelable)
                    .build();

            AlertDialogFragment adf = new AlertDialogFragment();
            adf.setArguments(bundle);
            return adf;
        }
    }

}
