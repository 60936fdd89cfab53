/*
 * Builds the private-customer login dialog with phone and password fields. With the
 * DIALOG_REGISTER type it starts on a choice panel whose "have account" button reveals the fields
 * and whose "new account" button opens RegistryActivity in private mode through the owner's
 * navigation manager. Other types show the fields at once. The login button passes phone and
 * password to the owner, found by DialogShower.getDialogOwner, when it implements
 * OnLoginClickListener. Non-empty argument values prefill the fields.
 */
package com.valmelia.booking.lib.dialogs;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.RegistryActivity;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.navigation.INavigationManager;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.EditablePairView;

public class LoginPrivateDialogFragment extends DialogFragment {
    /**
     * Any type other than DIALOG_REGISTER, including this one, skips the choice panel and shows
     * the fields directly.
     */
    public static final int DIALOG_LOGIN = 1;
    public static final int DIALOG_REGISTER = 2;

    private static final String ARG_PHONE = "arg_phone";
    private static final String ARG_PASSWORD = "arg_password";
    private static final String ARG_DIALOG_TYPE = "arg_dialog_type";

    /**
     * Implemented by the owner; it receives the phone and password as typed, with no validation
     * here.
     */
    public interface OnLoginClickListener {
        void onLoginClick(String phone, String password);
    }

    /**
     * Both create overloads pass DIALOG_REGISTER, so they open on the choice panel; createLogin
     * with DIALOG_LOGIN is needed to start on the fields.
     */
    public static LoginPrivateDialogFragment create() {
        return createLogin(DIALOG_REGISTER, null, null);
    }
    
    public static LoginPrivateDialogFragment create(String phone, String password) {
        return createLogin(DIALOG_REGISTER, phone, password);
    }

    public static LoginPrivateDialogFragment createLogin(int dialogType, String phone, String password) {
        LoginPrivateDialogFragment loginDialogFragment = new LoginPrivateDialogFragment();
        Bundle bundle = new Bundle();
        // Null values are stored unchanged and skipped later by the isNullOrEmpty checks.
        bundle.putString(ARG_PHONE, phone);
        bundle.putString(ARG_PASSWORD, password);
        bundle.putInt(ARG_DIALOG_TYPE, dialogType);
        loginDialogFragment.setArguments(bundle);
        return loginDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.v_login_private_dialog, null);
        final EditablePairView phoneView = (EditablePairView) v.findViewById(R.id.details_phone);
        final EditablePairView passwordView = (EditablePairView) v.findViewById(R.id.details_password);
        final View buttonsView = v.findViewById(R.id.details_private_flow);
        final View loginView = v.findViewById(R.id.details_private_login_flow);

        // Used both by the "have account" button and by the non-register path: swaps the choice
        // panel for the fields, focuses the phone field and shows the keyboard.
        Runnable switchToLoginDialog = new Runnable() {
            @Override
            public void run() {
                buttonsView.setVisibility(View.GONE);
                loginView.setVisibility(View.VISIBLE);
                phoneView.requestFocus();
                phoneView.showSoftKeyboard();
            }
        };
        
        if (getArguments().getInt(ARG_DIALOG_TYPE) == DIALOG_REGISTER) {
            Button haveAccButton = (Button) v.findViewById(R.id.details_private_have_acc);
            Button newAccButton = (Button) v.findViewById(R.id.details_private_new_acc);
            
            haveAccButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToLoginDialog.run();
                }
            });
            
            newAccButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No null check here, so an owner showing the register variant must implement
                    // Navigable.
                    INavigationManager.Navigable parent = DialogShower.getDialogOwner(INavigationManager.Navigable.class, LoginPrivateDialogFragment.this);
                    // MODE_PRIVATE is passed to RegistryActivity to select its mode; the dialog
                    // starts it without waiting for a result.
                    parent.getNavigationManager().open(new NavigationToken(RegistryActivity.class).putParam
                            ("mode_key", RegistryActivity.MODE_PRIVATE));
                    // Dismissed right after RegistryActivity opens; nothing comes back to this
                    // dialog.
                    dismiss();
                }
            });
        } else {
            switchToLoginDialog.run();
        }

        Button loginButton = (Button) v.findViewById(R.id.login);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneView.getValue();
                String password = passwordView.getValue();
                // Without a listener on the owner the entered phone and password are discarded,
                // but the dialog still closes.
                OnLoginClickListener loginListener = DialogShower.getDialogOwner(OnLoginClickListener.class, LoginPrivateDialogFragment.this);
                if (loginListener != null) {
                    loginListener.onLoginClick(phone, password);
                }
                dismiss();
            }
        });

        // Runs after the listeners are set; only non-empty stored values replace the field
        // contents.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String phone = bundle.getString(ARG_PHONE);
            if (!StringUtilities.isNullOrEmpty(phone)) {
                phoneView.setValue(phone);
            }

            String password = bundle.getString(ARG_PASSWORD);
            if (!StringUtilities.isNullOrEmpty(password)) {
                passwordView.setValue(password);
            }
        }

        Rect displayRectangle = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // Minimum width is 90% of the visible window frame, truncated to int, e.g. 720 px gives
        // 648 px.
        v.setMinimumWidth((int) (displayRectangle.width() * 0.9f));

        Dialog dialog = new Dialog(getActivity(), Utilities.getResourceIdByAttrId(getActivity(), R.attr.mainDialogTheme));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        // Outside touches are ignored; back still cancels because the fragment itself remains
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
