/*
 * Adapts the platform AlertDialog.Builder to the DialogBuilder interface so dialog code can be
 * written against that interface. Each setter passes its arguments unchanged to the wrapped
 * builder and then returns this adapter, not the platform builder, so chained calls stay on the
 * interface. create() hands back whatever the wrapped builder produces.
 */
package com.valmelia.booking.lib.dialogs.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AndroidNativeDialogBuilder implements DialogBuilder {
    /**
     * All settings collect in this one wrapped builder, and the adapter keeps no copy of its own.
     * Anything set through the adapter, or set directly on the same builder object elsewhere, ends
     * up in the same dialog.
     */
    private AlertDialog.Builder builder;

    public AndroidNativeDialogBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    @Override
    public Context getContext() {
        return builder.getContext();
    }

    @Override
    public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.builder.setOnCancelListener(onCancelListener);
        // Returning this, not the result of the wrapped call, keeps the chain typed as
        // DialogBuilder.
        return this;
    }

    @Override
    public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    @Override
    public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public AlertDialog create() {
        // Declared to return AlertDialog, which is narrower than the interface's Dialog; Java
        // allows this for an overriding method.
        return builder.create();
    }

    @Override
    public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public DialogBuilder setView(View view) {
        builder.setView(view);
        return this;
    }

    @Override
    public DialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    @Override
    public DialogBuilder setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    @Override
    public DialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    @Override
    public DialogBuilder setCustomTitle(View customTitleView) {
        builder.setCustomTitle(customTitleView);
        return this;
    }

    @Override
    public DialogBuilder setMessage(int messageId) {
        builder.setMessage(messageId);
        return this;
    }

    @Override
    public DialogBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    @Override
    public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }
}
