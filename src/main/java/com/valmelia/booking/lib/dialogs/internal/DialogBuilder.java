/*
 * Defines a chainable dialog-building API that mirrors the platform AlertDialog.Builder setters. A
 * nested factory supplies the AlertDialog-backed implementation for a given Context. Callers set
 * the title, message, buttons, view and cancel behaviour through the returned builder, then call
 * create() to get the dialog.
 */
package com.valmelia.booking.lib.dialogs.internal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public interface DialogBuilder {
    Context getContext();

    DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener);

    DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener);

    DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener);

    DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener);

    DialogBuilder setView(View view);

    DialogBuilder setCancelable(boolean cancelable);

    DialogBuilder setTitle(CharSequence title);

    DialogBuilder setTitle(int titleId);

    DialogBuilder setCustomTitle(View customTitleView);

    DialogBuilder setMessage(int messageId);

    DialogBuilder setMessage(CharSequence message);

    DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener);

    Dialog create();

    class DialogBuilderFactory {
        /**
         * Each call wraps a fresh AlertDialog.Builder, so builders from separate calls share no
         * settings.
         */
        public static DialogBuilder create(Context context) {
            return new AndroidNativeDialogBuilder(new AlertDialog.Builder(context));
        }
    }
}
