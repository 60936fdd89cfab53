/*
 * Shows either a credit-card expiry month/year picker or a date-time picker, chosen by a type
 * argument the two factories set. On first creation the picker starts at the argument time; when
 * recreated, it starts at the calendar restored from saved state; with neither, it starts at the
 * calendar's construction time. The set and ASAP buttons build a BookingDate and pass it to the
 * owner's OnTimeChangeListener found by DialogShower.getDialogOwner. onSaveInstanceState stores
 * the picker's current date under "time", and onRestoreInstanceState loads it back into the
 * calendar.
 */
package com.valmelia.booking.lib.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.dalmerio.wheel.MagentaTimePicker;
import com.dalmerio.wheel.view.MagentaMonthYearPicker;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.BookingDate;
import com.valmelia.booking.lib.utils.ApplicationClock;
import com.valmelia.booking.lib.utils.BundleBuilder;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = StringUtilities.tag(TimePickerDialogFragment.class);

    /**
     * Stored under ARG_TYPE; onCreateDialog throws for any value other than CC or TIME.
     */
    private static final int CC = 1;
    private static final int TIME = 2;

    private static final String ARG_TYPE = "arg_type";
    private static final String ARG_TIME = "arg_time";
    /**
     * Set by whichever create method runs; the month/year picker is stored here too, so it can be
     * used as a MagentaTimePicker.
     */
    private MagentaTimePicker timePicker;

    public interface OnTimeChangeListener {

        void onChangeTime(BookingDate bookingDate);
    }

    /**
     * Holds the construction-time now until onRestoreInstanceState replaces it; getInitialDate
     * falls back to it.
     */
    private GregorianCalendar calendar = new GregorianCalendar();

    public static TimePickerDialogFragment createCCDateDialogFragment(Date date) {
        return createDialogFragment(CC, date);
    }

    public static TimePickerDialogFragment createTimeDialogFragment(Date date) {
        return createDialogFragment(TIME, date);
    }

    /**
     * A null date is stored as 0, which getInitialDate treats as "no time" and replaces with the
     * calendar value.
     */
    private static TimePickerDialogFragment createDialogFragment(int type, Date date) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        fragment.setArguments(new BundleBuilder()
                .put(ARG_TYPE, type)
                .put(ARG_TIME, date == null ? 0 : date.getTime())
                .build());
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing type reads as 0 and ends in the IllegalArgumentException below.
        int type = getArguments().getInt(ARG_TYPE, 0);
        // A recreated dialog starts from its saved calendar rather than the argument time.
        long time = savedInstanceState != null ? 0 : getArguments().getLong(ARG_TIME, 0);

        // Must run before the dialog is built so that restored values reach getInitialDate.
        onRestoreInstanceState(savedInstanceState);
        Dialog dialog;
        switch (type) {
            case CC:
                dialog = createCCExpiringDialog(time);
                break;
            case TIME:
                dialog = createTimeDialog(time);
                break;
            default:
                // Reached only for an unknown type, i.e. arguments not built by the factories.
                throw new IllegalArgumentException();
        }
        return dialog;
    }

    public Dialog createCCExpiringDialog(long time) {
        Dialog dateDialog = new Dialog(getActivity(),
                Utilities.getResourceIdByAttrId(getActivity(), R.attr.alertDialogTheme));
        dateDialog.setContentView(R.layout.v_date_picker);
        dateDialog.setTitle(getString(R.string.cc_expire_dialog));
        MagentaMonthYearPicker expDatePicker = (MagentaMonthYearPicker) dateDialog.findViewById(R.id.picker);

        // Set min year to current and the max to 100 years in the future
        int curYear = new GregorianCalendar().get(Calendar.YEAR);
        // Allows expiry years from the current year Y up to Y + 100 inclusive.
        expDatePicker.setYearRange(curYear, curYear + 100);
        expDatePicker.setDate(getInitialDate(time), false);
        timePicker = expDatePicker;

        Button timeButton = (Button) dateDialog.findViewById(R.id.time_picker_time);
        Button cancelButton = (Button) dateDialog.findViewById(R.id.time_picker_cancel);
        timeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return dateDialog;
    }

    private Date getInitialDate(long time) {
        // Only a positive time is used; 0 or less falls back to the calendar, e.g. a recreated
        // dialog passes 0 and gets the restored value.
        return time > 0 ? new Date(time) : calendar.getTime();
    }

    private Dialog createTimeDialog(long time) {
        Dialog dateDialog = new Dialog(getActivity(),
                Utilities.getResourceIdByAttrId(getActivity(), R.attr.alertDialogTheme));
        dateDialog.setContentView(R.layout.v_date_time_picker);
        dateDialog.setTitle(R.string.dialog_title_choose_time);
        MagentaTimePicker datePicker = (MagentaTimePicker) dateDialog.findViewById(R.id.picker);
        datePicker.setDate(getInitialDate(time), false);
        timePicker = datePicker;
        // Only the time dialog has an ASAP button, so asapPressed is reachable only from this
        // layout.
        Button asapButton = (Button) dateDialog.findViewById(R.id.time_picker_asap);
        Button timeButton = (Button) dateDialog.findViewById(R.id.time_picker_time);
        Button cancelButton = (Button) dateDialog.findViewById(R.id.time_picker_cancel);
        asapButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return dateDialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.time_picker_time:
                timePressed();
                break;
            case R.id.time_picker_asap:
                asapPressed();
                break;
            case R.id.time_picker_cancel:
                dismiss();
                break;
            default:
                // Any other clicked id throws, so new buttons need a case here.
                throw new IllegalArgumentException();
        }
    }

    void asapPressed() {
        // ASAP reports a BookingDate built without a date, whereas timePressed passes the picker's
        // chosen date.
        notifyListener(new BookingDate());
        dismiss();
    }

    void timePressed() {
        notifyListener(new BookingDate(getTime()));
        dismiss();
    }

    private Date getTime() {
        return timePicker.getDate();
    }

    /**
     * Without a listener on the owner, the chosen date is dropped silently; callers dismiss
     * regardless.
     */
    private void notifyListener(BookingDate date) {
        OnTimeChangeListener timeListener = DialogShower.getDialogOwner(
                OnTimeChangeListener.class, this);
        if (timeListener != null) {
            timeListener.onChangeTime(date);
        }
    }

    /**
     * A private helper called by hand from onCreateDialog; a saved time of 0 falls back to
     * ApplicationClock's current time.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            long time = savedInstanceState.getLong("time");
            calendar.setTimeInMillis(time != 0 ? time : ApplicationClock.getInstance().getTime());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves what the user has scrolled to, so a recreated dialog reopens there rather than at
        // the argument time.
        outState.putLong("time", getTime().getTime());
    }

}
