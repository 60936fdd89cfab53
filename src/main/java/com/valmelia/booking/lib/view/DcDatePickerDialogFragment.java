/*
 * Dialog fragment that lets the user pick either a date or a time of day into one Calendar and
 * hands the result to its owner as a BookingDate. The factory methods store the mode in the
 * arguments. onCreateDialog reads that mode, restores any saved time and builds the matching
 * dialog. Picker change callbacks keep the calendar current, so OK only wraps the calendar's time.
 * The time dialog also offers an ASAP button that sends a BookingDate built without a date.
 */
package com.valmelia.booking.lib.view;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.DialogShower;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.BookingDate;
import com.valmelia.booking.lib.utils.ApplicationClock;
import com.valmelia.booking.lib.utils.BundleBuilder;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.lang.reflect.Field;
import java.util.Calendar;

public class DcDatePickerDialogFragment extends DialogFragment implements DatePicker.OnDateChangedListener, View.OnClickListener, TimePicker.OnTimeChangedListener {

	/**
	 * The mode is passed back to the listener, so one owner can tell which dialog answered.
	 */
	public static final int TYPE_DATE = 1;

	public static final int TYPE_TIME = 2;

	private static final String ARG_TYPE = "type";
	private static final String KEY_TIME = "key_time";

	private static final String TAG = StringUtilities.tag(DcDatePickerDialogFragment.class);

	private int type;
	/**
	 * Starts at the current time in the default zone; each picker edits only its own fields, so
	 * the time dialog keeps the starting date.
	 */
	private Calendar calendar = Calendar.getInstance();

	public static DcDatePickerDialogFragment createDateDialogFragment() {
		return createDialog(TYPE_DATE);
	}

	public static DcDatePickerDialogFragment createTimeDialogFragment() {
		return createDialog(TYPE_TIME);
	}

	private static DcDatePickerDialogFragment createDialog(int type) {
		DcDatePickerDialogFragment fragment = new DcDatePickerDialogFragment();
		// The mode is kept in the arguments so it survives the framework recreating the fragment.
		fragment.setArguments(new BundleBuilder().put(ARG_TYPE, type).build());

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Depends on creation through a factory method; any other mode value ends in the
		// IllegalStateException below.
		type = getArguments().getInt(ARG_TYPE);
		onRestoreInstanceState(savedInstanceState);

		Dialog result;

		switch (type) {
			case TYPE_DATE:
				result = createDateDialog();
				break;
			case TYPE_TIME:
				result = createTimeDialog();
				break;
			default:
				throw new IllegalStateException();
		}

		return result;
	}

	private void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null){
			long time = savedInstanceState.getLong(KEY_TIME);
			// A stored zero counts as absent and is replaced by ApplicationClock's time; without
			// saved state the calendar keeps its starting value.
			calendar.setTimeInMillis(time != 0 ? time : ApplicationClock.getInstance().getTime());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the calendar lets an edited but unconfirmed choice survive recreation such as
		// rotation.
		outState.putLong(KEY_TIME, calendar.getTimeInMillis());
	}

	private Dialog createTimeDialog() {
		Dialog dialog = new Dialog(getActivity(), Utilities.getResourceIdByAttrId(getActivity(), R.attr.mainDialogTheme));
		dialog.setContentView(R.layout.v_dc_time_picker);
		dialog.setTitle(R.string.dialog_title_choose_time);

		TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
		timePicker.setOnTimeChangedListener(this);
		// The 12 or 24 hour mode follows the system setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));


		Button asapButton = (Button) dialog.findViewById(R.id.bt_asap);
		Button okButton = (Button) dialog.findViewById(R.id.bt_ok);
		Button cancelButton = (Button) dialog.findViewById(R.id.bt_cancel);
		asapButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		return dialog;
	}

	private Dialog createDateDialog() {
		Dialog dialog = new Dialog(getActivity(), Utilities.getResourceIdByAttrId(getActivity(), R.attr.mainDialogTheme));
		dialog.setContentView(R.layout.v_dc_date_picker);
		dialog.setTitle(R.string.dialog_title_choose_date);

		DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
		// init both sets the starting date and registers this fragment as the change listener.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
		configureDatePicker(datePicker);
		// Shows only month and day by hiding the picker's private year field.
		hideYearField(datePicker);

		Button okButton = (Button) dialog.findViewById(R.id.bt_ok);
		Button cancelButton = (Button) dialog.findViewById(R.id.bt_cancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_cancel:
				dismiss();
				break;
			case R.id.bt_ok:
				okPressed();
				break;
			case R.id.bt_asap:
				asapPressed();
				break;
			default:
				break;
		}
	}

	private void asapPressed() {
		notifyListener(new BookingDate());
		dismiss();
	}

	private void okPressed() {
		notifyListener(new BookingDate(calendar.getTime()));
		dismiss();
	}

	private void notifyListener(BookingDate bookingDate) {
		// The owner is looked up through DialogShower at each call, so no reference is held across
		// recreation; with no matching owner the choice is dropped.
		OnDateSetListener timeListener = DialogShower.getDialogOwner(OnDateSetListener.class, this);
		if (timeListener != null)
			timeListener.onDateSet(bookingDate, type);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void configureDatePicker(DatePicker datePicker) {
		// setCalendarViewShown exists only from API 11; the runtime check keeps older devices from
		// calling it, and TargetApi quiets the lint warning.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			datePicker.setCalendarViewShown(false);
	}

	private void hideYearField(DatePicker datePicker) {
		try {
			// The private field name differs by platform version; any failure, such as a renamed
			// field, is logged at debug level and leaves the year visible.
			String pickerFieldName = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? "mYearPicker" : "mYearSpinner";

			Field yearPicker = datePicker.getClass().getDeclaredField(pickerFieldName);
			yearPicker.setAccessible(true);
			((View) yearPicker.get(datePicker)).setVisibility(View.GONE);
		} catch (Exception e) {
			ApplicationLog.d(TAG, "error", e);
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Leaves hour and minute unchanged; the month is zero-based, as DatePicker reports it.
		calendar.set(year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Sets only hour and minute; seconds and milliseconds from the starting time remain.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
	}

	public interface OnDateSetListener {
		void onDateSet(BookingDate bookingDate, int type);
	}
}
