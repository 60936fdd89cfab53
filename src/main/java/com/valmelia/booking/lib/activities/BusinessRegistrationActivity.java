/*
 * Collects business account details from four form fields, validates them locally through
 * LoginManager, and sends a registration request with no authentication token while a progress
 * dialog shows. Each request callback replaces the progress dialog with an alert that carries a
 * result code in its transient argument. When that alert closes, onClose reads the code, and only
 * for RESULT_OK does it return the registered authentication info to the caller and finish.
 * detailsToProcess is written in register and saved across recreation because onClose still needs
 * it after the request completes.
 */
package com.valmelia.booking.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.DialogListener;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.utils.BundleBuilder;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.view.EditablePairView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.a_business_registration)
public class BusinessRegistrationActivity extends BaseActivity implements RequestManager.RequestCallback,
        DialogListener {

    public static final int ACTIVITY_REQUEST_CREATE_BUSINESS_USER = 10;

    /**
     * Bundle key under which detailsToProcess survives activity recreation.
     */
    private static final String DETAILS_TO_PROCESS_KEY = "details_to_process_key";

    /**
     * Key in an alert's transient argument that holds the Activity result code onClose acts on.
     */
    private static final String ARG_RESULT = "arg_result";

    @InjectView(R.id.details_account_number)
    private EditablePairView accountNumberView;

    @InjectView(R.id.details_email)
    private EditablePairView emailView;

    @InjectView(R.id.details_name)
    private EditablePairView nameView;

    @InjectView(R.id.details_phone)
    private EditablePairView phoneView;

    @InjectView(R.id.details_bs_registration_instructions)
    private TextView detailsBsRegistrationInstructionsView;

    @Inject
    private LoginManager loginManager;

    /**
     * User details being registered, kept to return their authentication info on success
     */
    private UserDetails detailsToProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                register();
            }
        });

        // The instruction text is built at runtime from a string resource through
        // getMessageWithPhone, not taken as-is from the layout.
        detailsBsRegistrationInstructionsView.setText(FormatUtilitiesFactory.getDefaultInstance()
                .getFormatUtilities().getMessageWithPhone(R.string.details_bs_registration_instructions));

        // Only detailsToProcess is restored here; the form field values are not touched.
        restoreSavedInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // detailsToProcess is still null if register was never called, so a later restore gives
        // null back.
        outState.putParcelable(DETAILS_TO_PROCESS_KEY, detailsToProcess);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            detailsToProcess = savedInstanceState.getParcelable(DETAILS_TO_PROCESS_KEY);
        }
    }

    /**
     * Builds a fresh UserDetails from the current field values: the email field fills both the
     * login and the email, and the profile is always BUSINESS.
     */
    private UserDetails getUserDetailsFromView() {
        UserDetails details = new UserDetails();
        AuthenticationInfo authenticationInfo = new AuthenticationInfo();
        details.setAuthenticationInfo(authenticationInfo);
        authenticationInfo.setAccountNumber(accountNumberView.getValue());
        authenticationInfo.setLogin(emailView.getValue());
        authenticationInfo.setProfile(Profile.BUSINESS);
        
        details.setEmail(emailView.getValue());
        details.setName(nameView.getValue());
        details.setPhone(phoneView.getValue());

        return details;
    }

    private void register() {
        try {
            // Assigned before validation, so the latest entered details are kept even when
            // validation throws; onClose reads them only after a successful request.
            detailsToProcess = getUserDetailsFromView();

            // check details on errors
            loginManager.preregistrationValidation(detailsToProcess);

            // execute register (authentication token is not needed!)
            Request request = BookingRequestFactory.registerUserRequest(detailsToProcess, null);
            // The outcome arrives in onRequestFinished or in one of the two error callbacks below.
            executeRequest(request, this);
            // Each callback dismisses this progress dialog by its class before showing its alert.
            showDialog(new ProgressDialogFragment());
        } catch (ValidationException ex) {
            // This alert sets no result code, so onClose takes its default branch and the form
            // stays open.
            showDialog(AlertDialogFragment.create(ex));
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        dismissDialog(ProgressDialogFragment.class);
        AlertDialogFragment dialogFragment = AlertDialogFragment.create(getString(R.string.registration_succeed));
        // The result code rides on the dialog itself, so onClose knows which outcome the closing
        // alert reported.
        dialogFragment.setTransientArgument(new BundleBuilder().put(ARG_RESULT, Activity.RESULT_OK).build());
        showDialog(dialogFragment);
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        dismissDialog(ProgressDialogFragment.class);
        AlertDialogFragment dialogFragment = AlertDialogFragment.create(ex);
        // RESULT_CANCELED makes onClose leave the screen open for another attempt.
        dialogFragment.setTransientArgument(new BundleBuilder().put(ARG_RESULT, Activity.RESULT_CANCELED).build());
        showDialog(dialogFragment);
    }

    @Override
    public void onRequestCustomError(Request request, Throwable error) {
        dismissDialog(ProgressDialogFragment.class);
        // A non-booking throwable is wrapped in CommunicationException so the same alert factory
        // can show it.
        AlertDialogFragment dialogFragment = AlertDialogFragment.create(new CommunicationException(error));
        dialogFragment.setTransientArgument(new BundleBuilder().put(ARG_RESULT, Activity.RESULT_CANCELED).build());
        showDialog(dialogFragment);
    }

    @Override
    public void onClick(DialogFragment dialogFragment, String dialogTag, int button) {

    }

    @Override
    public void onClose(DialogFragment dialogFragment) {
        // -100 matches neither RESULT_OK (-1) nor RESULT_CANCELED (0), so an alert without a code
        // falls to the default branch.
        int result = -100;
        // Every dialog reporting a close here must be an AlertDialogFragment, or this cast throws.
        Bundle transientArgument = ((AlertDialogFragment) dialogFragment).getTransientArgument();
        if (transientArgument != null) {
            result = transientArgument.getInt(ARG_RESULT, -100);
        }

        switch (result) {
        case Activity.RESULT_OK: {
            Intent intent = new Intent();
            // Holds the details from the latest register call, restored from saved state if the
            // activity was recreated; the caller reads the "authInfo" extra.
            intent.putExtra("authInfo", detailsToProcess.getAuthenticationInfo());
            setResult(Activity.RESULT_OK, intent);
            finish();
            break;
        }
        // After a failure alert the activity stays open with the form as entered.
        case Activity.RESULT_CANCELED: {
            break;
        }
        default: {
            break;
        }
        }
    }

}
