/*
 * Edits the booking's passenger. CreateBookingActivity starts it for a result with the current
 * first passenger (or none) under EXTRA_PASSENGER; confirming checks name, phone and email and
 * returns the edited passenger under the same key with RESULT_OK.
 */
package com.valmelia.booking.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.actionbarsherlock.view.MenuItem;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.model.Passenger;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.view.EditablePairView;
import com.valmelia.booking.lib.view.LabeledDrawable;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@BActionBar(menu = R.menu.ab_confirm, title = R.string.booking_passenger)
@MenuToTextMapping(menuItemIds = R.id.menu_confirm, menuLabelAlign = LabeledDrawable.RIGHT, menuLabelIds = R.string.menu_done)
@ContentView(R.layout.a_passenger_info)
public class PassengerInfoActivity extends BaseActivity {

    @InjectView(R.id.epv_name)
    private EditablePairView nameView;
    @InjectView(R.id.epv_phone)
    private EditablePairView phoneView;
    @InjectView(R.id.epv_email)
    private EditablePairView emailView;

    private Passenger passenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller puts the extra even when the booking has no passenger yet, with a null value;
        // a new passenger is edited then.
        passenger = getIntent().getParcelableExtra(CreateBookingActivity.EXTRA_PASSENGER);
        if (passenger == null) {
            passenger = new Passenger();
        }
        // On recreation the pair views restore their own text.
        if (savedInstanceState == null) {
            nameView.setValue(passenger.getFullName());
            phoneView.setValue(passenger.getPhone());
            emailView.setValue(passenger.getEmail());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_confirm:
                confirmPassenger();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Name, phone and email are checked in that order and only the first failing check is shown;
     * an empty email is allowed.
     */
    private void confirmPassenger() {
        String name = nameView.getValue();
        String phone = phoneView.getValue();
        String email = emailView.getValue();

        if (!BookingBusinessLogic.isNameValid(name)) {
            showDialog(AlertDialogFragment.create(new ValidationException.Builder().addCode(ValidationException.ERROR_PASSENGER_NAME).build()));
        } else if (!BookingBusinessLogic.isPhoneValid(phone)) {
            showDialog(AlertDialogFragment.create(new ValidationException.Builder().addCode(ValidationException.ERROR_PASSENGER_PHONE).build()));
        } else if (!BookingBusinessLogic.isEmailValid(true, email)) {
            showDialog(AlertDialogFragment.create(new ValidationException.Builder().addCode(ValidationException.ERROR_PASSENGER_EMAIL).build()));
        } else {
            passenger.setFullName(name);
            passenger.setPhone(phone);
            passenger.setEmail(email);

            Intent data = new Intent();
            data.putExtra(CreateBookingActivity.EXTRA_PASSENGER, (Parcelable) passenger);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
