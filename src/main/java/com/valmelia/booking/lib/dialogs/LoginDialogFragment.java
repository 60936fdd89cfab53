/*
 * Builds the business login dialog with account number, email and password fields. With the
 * DIALOG_REGISTER type it first shows a choice panel: "have account" switches to the fields, "new
 * account" asks the owner's navigation manager to open BusinessRegistrationActivity for a result.
 * Any other type goes straight to the fields. The login button reads all three values and hands
 * them to the owner, found by DialogShower.getDialogOwner, if it implements OnLoginClickListener.
 * Non-empty argument values prefill the fields.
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
import com.valmelia.booking.lib.activities.BusinessRegistrationActivity;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.navigation.INavigationManager;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.EditablePairView;

public class LoginDialogFragment extends DialogFragment {
    /**
     * Any type other than DIALOG_REGISTER, including this one, skips the choice panel.
     */
    public static final int DIALOG_LOGIN = 1;
    public static final int DIALOG_REGISTER = 2;

    private static final String ARG_ACCOUNT = "arg_account";
    private static final String ARG_EMAIL = "arg_email";
    private static final String ARG_PASSWORD = "arg_password";
    private static final String ARG_DIALOG_TYPE = "arg_dialog_type";

    /**
     * Implemented by the dialog's owner; the values arrive exactly as typed, with no checks made
     * here.
     */
    public interface OnLoginClickListener {
        void onLoginClick(String accountNumber, String username, String password);
    }

    /**
     * Both create overloads use DIALOG_REGISTER; only createLoginOrRegister with DIALOG_LOGIN
     * opens directly on the login fields.
     */
    public static LoginDialogFragment create() {
        return createLoginOrRegister(DIALOG_REGISTER, null, null, null);
    }
    
    public static LoginDialogFragment create(String account, String email, String password) {
        return createLoginOrRegister(DIALOG_REGISTER, account, email, password);
    }

    public static LoginDialogFragment createLoginOrRegister(int dialogType, String account, String email, String password) {
        LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
        Bundle bundle = new Bundle();
        // Null values are stored as is and later skipped by the isNullOrEmpty checks, leaving the
        // fields at their layout defaults.
        bundle.putString(ARG_ACCOUNT, account);
        bundle.putString(ARG_EMAIL, email);
        bundle.putString(ARG_PASSWORD, password);
        bundle.putInt(ARG_DIALOG_TYPE, dialogType);
        loginDialogFragment.setArguments(bundle);
        return loginDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.v_bs_login_dialog, null);
        final EditablePairView accountNumberView = (EditablePairView) v.findViewById(R.id.details_account_number);
        final EditablePairView emailView = (EditablePairView) v.findViewById(R.id.details_email);
        final EditablePairView passwordView = (EditablePairView) v.findViewById(R.id.details_password);
        final View buttonsView = v.findViewById(R.id.details_business_flow);
        final View loginView = v.findViewById(R.id.details_business_login_flow);
        
        // Shared by the "have account" button and the direct-login path: hides the choice panel,
        // reveals the fields, focuses the account number and raises the keyboard.
        Runnable switchToLoginDialog = new Runnable() {
            @Override
            public void run() {
                buttonsView.setVisibility(View.GONE);
                loginView.setVisibility(View.VISIBLE);
                accountNumberView.requestFocus();
                accountNumberView.showSoftKeyboard();
            }
        };
        
        if (getArguments().getInt(ARG_DIALOG_TYPE) == DIALOG_REGISTER) {
            Button haveAccButton = (Button) v.findViewById(R.id.details_business_have_acc);
            Button newAccButton = (Button) v.findViewById(R.id.details_business_new_acc);
            
            haveAccButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToLoginDialog.run();
                }
            });
            
            newAccButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The owner is used without a null check, so when the dialog opens on the
                    // choice panel its owner must implement Navigable.
                    INavigationManager.Navigable parent = DialogShower.getDialogOwner(INavigationManager.Navigable.class, LoginDialogFragment.this);
                    // This is the request code that the owner's result handling receives when
                    // registration returns.
                    parent.getNavigationManager().openForResult(new NavigationToken(BusinessRegistrationActivity.class), 
                            BusinessRegistrationActivity.ACTIVITY_REQUEST_CREATE_BUSINESS_USER);
                    // The dialog closes once registration is opened; its result goes to the owner,
                    // not to this dialog.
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
                String accountNumber = accountNumberView.getValue();
                String username = emailView.getValue();
                String password = passwordView.getValue();
                // If the owner does not implement the listener, the typed values are dropped, but
                // the dialog still dismisses.
                OnLoginClickListener loginListener = DialogShower.getDialogOwner(OnLoginClickListener.class, LoginDialogFragment.this);
                if (loginListener != null) {
                    loginListener.onLoginClick(accountNumber, username, password);
                }
                dismiss();
            }
        });

        // Prefill runs after the listeners are attached; only non-empty values overwrite the
        // fields.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String accountNumber = bundle.getString(ARG_ACCOUNT);
            if (!StringUtilities.isNullOrEmpty(accountNumber)) {
                accountNumberView.setValue(accountNumber);
            }

            String email = bundle.getString(ARG_EMAIL);
            if (!StringUtilities.isNullOrEmpty(email)) {
                emailView.setValue(email);
            }

            String password = bundle.getString(ARG_PASSWORD);
            if (!StringUtilities.isNullOrEmpty(password)) {
                passwordView.setValue(password);
            }
        }

        Rect displayRectangle = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // Keeps the content at least 90% of the visible window width, e.g. a 1080 px frame gives a
        // 972 px minimum.
        v.setMinimumWidth((int) (displayRectangle.width() * 0.9f));

        Dialog dialog = new Dialog(getActivity(), Utilities.getResourceIdByAttrId(getActivity(), R.attr.mainDialogTheme));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        // Touches outside do not close the dialog; the back key still can, as the fragment stays
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
