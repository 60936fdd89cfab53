/*
 * Lets the user set a new password for the profile passed in the launching intent. The confirm
 * menu item runs the two entered passwords through BookingBusinessLogic validation, shows a
 * progress dialog and sends a change-password request. The request callbacks replace the progress
 * dialog with an alert. Only the success alert is shown under SUCCESS_DIALOG_TAG, and onClose
 * finishes the activity only when that alert closes, so errors leave the form open for another
 * try.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.view.MenuItem;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.DialogListener;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.view.EditablePairView;
import com.valmelia.booking.lib.view.LabeledDrawable;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@BActionBar(menu = R.menu.ab_confirm)
@MenuToTextMapping(menuItemIds = R.id.menu_confirm, menuLabelAlign = LabeledDrawable.RIGHT, menuLabelIds = R.string.menu_done)
@ContentView(R.layout.a_change_password)
public class ChangePasswordActivity extends BaseActivity implements RequestManager.RequestCallback, DialogListener {

    /**
     * Intent extra key that is injected into profile; the launching intent must provide it.
     */
    public static final String EXTRA_PROFILE = "com.dalmerio.booking.android.extra.profile";

    @InjectView(R.id.pswd_new)
    private EditablePairView newPasswordView;

    @InjectView(R.id.pswd_repeat)
    private EditablePairView repeatPasswordView;

    @InjectExtra(EXTRA_PROFILE)
    private Profile profile;

    /**
     * The alert class tag plus "-suc", so the success alert can be told apart from error alerts in
     * onClose.
     */
    private static final String SUCCESS_DIALOG_TAG = StringUtilities.tag(AlertDialogFragment.class) + "-suc";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for the confirm item; any other item is passed to the base class, whose
        // answer is returned.
        boolean result = true;

        switch (item.getItemId()) {
        case R.id.menu_confirm:
            changePassword();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void changePassword() {
        try {
            String newPassword = newPasswordView.getValue();
            String repeatPassword = repeatPasswordView.getValue();

            BookingBusinessLogic.validatePasswords(newPassword, repeatPassword);
            // The progress dialog appears only after validation passes; a validation error goes
            // straight to the catch block.
            showDialog(ProgressDialogFragment.createProgressDialog());

            // profile chooses whose password changes; only newPassword is sent, while
            // repeatPassword served only for validation.
            Request request = BookingRequestFactory.changePasswordRequest(profile, newPassword);
            executeRequest(request, this);
        } catch (ValidationException ex) {
            showDialog(AlertDialogFragment.create(ex));
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        dismissDialog(ProgressDialogFragment.class);
        showDialog(AlertDialogFragment.create(getString(R.string.pswd_success)), SUCCESS_DIALOG_TAG);
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        dismissDialog(ProgressDialogFragment.class);
        showDialog(AlertDialogFragment.create(ex));
    }

    @Override
    public void onRequestCustomError(Request request, Throwable error) {
        dismissDialog(ProgressDialogFragment.class);
        // A non-booking throwable is wrapped in CommunicationException so the alert factory can
        // show it.
        showDialog(AlertDialogFragment.create(new CommunicationException(error)));
    }

    @Override
    public void onClick(DialogFragment dialogFragment, String dialogTag, int button) {

    }

    @Override
    public void onClose(DialogFragment dialogFragment) {
        // Error alerts are shown without this tag, so closing them keeps the screen open.
        if (SUCCESS_DIALOG_TAG.equals(dialogFragment.getTag())) {
            finish();
        }
    }
}
