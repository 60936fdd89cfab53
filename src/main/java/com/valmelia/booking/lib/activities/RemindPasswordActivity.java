/*
 * Runs a password reminder as a three-step flow kept in mode: the user enters a phone number, then
 * a code sent to that phone, after which a new password is sent and the screen is done. doNext,
 * triggered by the next menu item or the Enter key, validates the field for the current step and
 * sends the matching request. All three request callbacks funnel into onFinishRequest, which
 * advances mode on success and updates the title and field through refreshTitle. mode and the
 * phone survive recreation, back from the code step returns to the phone step, and closing the
 * final dialog leaves the screen.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.dialogs.DialogListener;
import com.valmelia.booking.lib.dialogs.ProgressDialogFragment;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.view.LabeledDrawable;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@BActionBar(menu = R.menu.ab_next)
@MenuToTextMapping(menuItemIds = R.id.menu_next, menuLabelIds = R.string.menu_next, menuLabelAlign = LabeledDrawable.LEFT)
@ContentView(R.layout.a_remind_password)
public class RemindPasswordActivity extends BaseActivity implements RequestManager.RequestCallback, DialogListener {

    /**
     * Initial step, in which the user enters the phone number the code is sent to.
     */
    private static final int PHONE = 1;

    // after phone number is confirmed user is ready to enter code
    private static final int CODE = 2;

    // once the code is accepted the new password has been sent,
    // the user is ready for login
    private static final int DONE = 3;

    private static final String TAG = StringUtilities.tag(RemindPasswordActivity.class);

    /**
     * Extra that may pre-fill the phone field; when a saved state exists, restoreState replaces it
     * with the saved phone.
     */
    public static final String EXTRA_PHONE = "com.dalmerio.booking.android.extra.bookings_updated";

    @InjectView(R.id.remind_title) private TextView titleView;
    @InjectView(R.id.remind_text) private EditText editText;

    @InjectExtra(EXTRA_PHONE) private String phone;

    /**
     * Current step; refreshTitle throws IllegalArgumentException for any value other than PHONE,
     * CODE or DONE.
     */
    private int mode;

    /**
     * Shows the current step's texts and lets Enter or numpad Enter act like the next item; only
     * key-down is handled so one press sends one step, and other keys fall through to normal
     * editing.
     */
    private void afterView() {
        refreshTitle();
        editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result;
                if (event.getAction() == KeyEvent.ACTION_DOWN && Utilities.in(keyCode, new Integer[]{KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER})) {
                    doNext();
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State is restored before afterView so refreshTitle shows the saved step rather than the
        // phone step.
        restoreState(savedInstanceState);
        afterView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // hide 'next' button once the new password has been sent,
        // the user is ready to login
        return mode == DONE || super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys read back by restoreState; without them a rotation during the code step would fall
        // back to the phone step.
        outState.putInt("remindMode", mode);
        outState.putString("remindPhone", phone);
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // PHONE is the fallback when the bundle lacks the mode key.
            mode = savedInstanceState.getInt("remindMode", PHONE);
            phone = savedInstanceState.getString("remindPhone");
        } else {
            mode = PHONE;
        }
    }

    /**
     * Sets title, hint and text for the step: the phone step refills the field with the stored
     * phone, the code step clears it, and the done step only invalidates the menu so
     * onCreateOptionsMenu drops the next item.
     */
    private void refreshTitle() {
        switch (mode) {
            case PHONE: {
                titleView.setText(R.string.remind_enter_phone);
                editText.setText(phone);
                editText.setHint(R.string.remind_enter_phone_hint);
                break;
            }
            case CODE: {
                titleView.setText(R.string.remind_enter_code);
                editText.setHint(R.string.remind_enter_code_hint);
                editText.setText(null);
                break;
            }
            case DONE: {
                invalidateOptionsMenu();
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_next:
                doNext();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Phone step: an invalid number shows an alert and a valid one sends the prepare request, and
     * the typed text is stored as phone either way, so back from the code step and the later
     * remind request use it. Code step: only emptiness is checked before sending.
     */
    private void doNext() {
        switch (mode) {
            case PHONE:
                if (!BookingBusinessLogic.isPhoneValid(editText.getText().toString())) {
                    showDialog(AlertDialogFragment.create(new ValidationException.Builder().addCode(ValidationException.ERROR_REMIND_PHONE).build()));
                } else {
                    prepareRemind();
                }
                phone = editText.getText().toString();
                break;
            case CODE:
                if (StringUtilities.isNullOrEmpty(editText.getText().toString())) {
                    showDialog(AlertDialogFragment.create(new ValidationException.Builder().addCode(ValidationException.ERROR_REMIND_CODE).build()));
                } else {
                    remind();
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Sends the stored phone together with the typed code; success moves to DONE.
     */
    private void remind() {
        showDialog(ProgressDialogFragment.createProgressDialog());
        String code = editText.getText().toString();
        Request request = BookingRequestFactory.remindRequest(phone, code);
        executeRequest(request, this);
    }

    /**
     * Sends the phone currently typed in the field; success moves to CODE.
     */
    private void prepareRemind() {
        showDialog(ProgressDialogFragment.createProgressDialog());
        String phone = editText.getText().toString();
        Request request = BookingRequestFactory.prepareRemindRequest(phone);
        executeRequest(request, this);
    }

    /**
     * Common end of all three callbacks. Removes any progress dialog found by its tag, then on
     * success picks the message for the request type, advances mode and refreshes the screen; on
     * failure it shows the error and keeps the step, so the user can retry.
     */
    private void onFinishRequest(int requestType, BookingException e) {
        ProgressDialogFragment progressFragment = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(StringUtilities.tag(ProgressDialogFragment.class));
        if (progressFragment != null) {
            progressFragment.dismiss();
        }

        AlertDialogFragment fragment;
        if (e == null) {
            switch (requestType) {
                case BookingRequestFactory.REQUEST_TYPE_PREPARE_REMIND: {
                    fragment = AlertDialogFragment.create(getString(R.string.remind_code_send));
                    mode = CODE;
                    break;
                }
                case BookingRequestFactory.REQUEST_TYPE_REMIND: {
                    fragment = AlertDialogFragment.create(getString(R.string.remind_password_send));
                    mode = DONE;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown request type " + requestType);
            }
            refreshTitle();
        } else {
            fragment = AlertDialogFragment.create(e);
        }
        // The tag appends the mode after the update, e.g. a success for the prepare request is
        // tagged with 2 appended, which keeps tags of different steps apart.
        fragment.show(getSupportFragmentManager(), StringUtilities.tag(fragment.getClass()) + mode);
    }

    /**
     * Back during the code step returns to the phone step with the stored number refilled instead
     * of leaving; in other steps it leaves as usual.
     */
    @Override
    protected void goBack() {
        if (mode == CODE) {
            mode = PHONE;
            refreshTitle();
        } else {
            super.goBack();
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        ApplicationLog.d(TAG, "request = [" + request + "], resultData = [" + resultData + "]");
        onFinishRequest(request.getRequestType(), null);
    }

    @Override
    public void onRequestCommunicationError(Request request, BookingException ex) {
        onFinishRequest(request.getRequestType(), ex);
    }

    @Override
    public void onRequestCustomError(Request request, Throwable throwable) {
        // Wraps the throwable in a CommunicationException so it is shown like any communication
        // error.
        onFinishRequest(request.getRequestType(), new CommunicationException(throwable));
    }

    @Override
    public void onClick(DialogFragment fragment, String tag, int which) {
        // ignored
    }

    /**
     * Once the new password has been sent, closing the confirmation dialog leaves the screen
     * through the base back handling, bypassing this class's step-back logic.
     */
    @Override
    public void onClose(DialogFragment fragment) {
        if (mode == DONE) {
            super.goBack();
        }
    }
}
