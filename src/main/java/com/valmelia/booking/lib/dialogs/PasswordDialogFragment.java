/*
 * Asks for a password in one masked text field and passes it to the dialog's owner. OK reads the
 * text, calls onEnterPassword on the owner found by DialogShower.getDialogOwner if it implements
 * OnPasswordEnterListener, then dismisses. Cancel has no listener and only closes the dialog.
 */
package com.valmelia.booking.lib.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.internal.DialogBuilder;

public class PasswordDialogFragment extends DialogFragment {

    /**
     * The password is passed exactly as typed and may be empty; nothing here checks it.
     */
    public interface OnPasswordEnterListener {
        void onEnterPassword(String password);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.d_with_edit_text, null);
        final EditText input = (EditText) layout.findViewById(R.id.edit_text);

        // The input type picks a password keyboard, and the transformation method separately masks
        // the characters shown.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Show the soft keyboard once the field gets focus
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Forces the keyboard to stay visible on the dialog window; getDialog is
                    // available here because focus only arrives once the dialog is shown.
                    getDialog().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        return DialogBuilder.DialogBuilderFactory.create(getActivity())
                .setTitle(R.string.details_enter_password)
                .setView(layout)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = input.getText().toString();

                        OnPasswordEnterListener listener = DialogShower.getDialogOwner(
                                OnPasswordEnterListener.class, PasswordDialogFragment.this);
                        // An owner that does not implement the listener just gets the dialog
                        // closed, with the text dropped.
                        if (listener != null) {
                            listener.onEnterPassword(password);
                        }
                        PasswordDialogFragment.this.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
