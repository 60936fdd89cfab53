/*
 * Extends the booking-creation screen with separate date and time pickers for the pickup and for
 * an airport landing. Taps on the pair views open a date or a time dialog. onDateSet merges the
 * picked part into the booking's current date through mergeBookingDate, stores it, and calls
 * updateViews to redraw the labels and, for an airport pickup stop, the landing date and hold-off
 * time. timeWasSelected is shared by onDateSet, updateViews and onOptionsItemSelected, so an ASAP
 * booking can be made to require an explicit time pick before Next proceeds.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.dialogs.AlertDialogFragment;
import com.valmelia.booking.lib.exception.ValidationException;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingDate;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.BReceiver;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.view.ClickablePairView;
import com.valmelia.booking.lib.view.DcDatePickerDialogFragment;
import com.valmelia.booking.lib.view.LabeledDrawable;

import java.util.Calendar;
import java.util.Date;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@BActionBar(
		menu = R.menu.ab_next
)
@ContentView(R.layout.a_dc_create_booking)
@MenuToTextMapping(
		menuItemIds = R.id.menu_next,
		menuLabelAlign = LabeledDrawable.LEFT,
		menuLabelIds = R.string.menu_next
)
@BReceiver(
		value = {
				"com.dalmerio.booking.android.extra.services_updated"
		}
)
public class DcCreateBookingActivity extends CreateBookingActivity implements DcDatePickerDialogFragment.OnDateSetListener {

	@InjectView(R.id.booking_pickup_date)
	private ClickablePairView pickupDateView;

	@InjectView(R.id.ll_pickup_divider)
	private View pickupDivider;

	@InjectView(R.id.booking_land_date)
	private ClickablePairView landingDateView;

	@InjectView(R.id.ll_landing_divider)
	private View landingDivider;

	// Set to true only by a time pick in onDateSet and never reset here; it lets an ASAP booking
	// pass the Next check.
	private boolean timeWasSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both pair views send their clicks to onPairClick, which chooses a dialog by the clicked
		// view's id.
		pickupDateView.setOnPairClickListener(this);
		landingDateView.setOnPairClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.menu_next:
				// Next is blocked only when all three conditions hold: the date is ASAP, no time
				// was picked, and the property is false. The property defaults to true when
				// absent, so with the default the check never triggers.
				if (getCurrentBooking().getBookingDate().isAsap() && !timeWasSelected &&
						!propertiesProvider.getBooleanProperty("setAsapAsDefault", true)) {
					showDialog(AlertDialogFragment.create(
									new ValidationException.Builder()
											.addCode(ValidationException.ERROR_B_NEED_PICKUP_SELECT_TIME)
											.build()
							)
					);
					// The parent's Next handling is skipped, so the screen does not advance.
					result = false;
					break;
				}
				// time is set: fall through to the default handling
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onPairClick(View v) {
		// Date ids open the date dialog and time ids open the time dialog. The result comes back
		// through onDateSet with that dialog's type, and any other id is handled by the parent.
		switch (v.getId()) {
			case R.id.booking_pickup_date:
				showDialog(DcDatePickerDialogFragment.createDateDialogFragment());
				break;
			case R.id.booking_pickup_time:
				showDialog(DcDatePickerDialogFragment.createTimeDialogFragment());
				break;
			case R.id.booking_land_time:
				showDialog(DcDatePickerDialogFragment.createTimeDialogFragment());
				break;
			case R.id.booking_land_date:
				showDialog(DcDatePickerDialogFragment.createDateDialogFragment());
				break;
			default:
				super.onPairClick(v);
				break;
		}
	}

	@Override
	protected void setAirportItemsVisible(boolean visible) {
		super.setAirportItemsVisible(visible);
		// The landing and pickup date rows are exclusive. A true value shows the landing row and
		// divider and hides the pickup ones, and false does the reverse.
		landingDateView.setVisibility(visible ? View.VISIBLE : View.GONE);
		landingDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
		pickupDateView.setVisibility(visible ? View.GONE : View.VISIBLE);
		pickupDivider.setVisibility(visible ? View.GONE : View.VISIBLE);

	}

	// type 1 - date picked, type 2 - time picked
	@Override
	public void onDateSet(BookingDate date, int type) {
		// Both branches merge and refresh, but only a time pick marks timeWasSelected. Unknown
		// types are ignored.
		switch (type) {
			case DcDatePickerDialogFragment.TYPE_DATE:
				updateBookingDate(mergeBookingDate(date, type));
				updateViews();
				break;
			case DcDatePickerDialogFragment.TYPE_TIME:
				timeWasSelected = true;
				updateBookingDate(mergeBookingDate(date, type));
				updateViews();
				break;
			default:
				break;
		}
	}

	// Returns null when there is no current booking; updateBookingDate then stores nothing.
	private BookingDate mergeBookingDate(BookingDate date, int type) {
		BookingDate result = null;
		Booking booking = getCurrentBooking();

		if (booking != null) {
			// An ASAP pick replaces the booking date as a whole instead of being merged.
			if (date.isAsap()) {
				result = date;
			} else {
				BookingDate bookingDate = booking.getBookingDate();
				Date d = bookingDate.getDate();
				// A booking date with no value falls back to the current moment.
				if (d == null) {
					d = new Date();
				}

				Calendar dateCalendar = Calendar.getInstance();
				dateCalendar.setTime(d);
				Calendar current = Calendar.getInstance();
				current.setTime(date.getDate());
				// Only the picked fields are copied; seconds and milliseconds keep the booking's
				// values. For example, a booking on day D at 14:30 with day E picked becomes day E
				// at 14:30, while picking 09:05 instead gives day D at 09:05.
				if (type == DcDatePickerDialogFragment.TYPE_DATE) {
					dateCalendar.set(Calendar.YEAR, current.get(Calendar.YEAR));
					dateCalendar.set(Calendar.MONTH, current.get(Calendar.MONTH));
					dateCalendar.set(Calendar.DAY_OF_MONTH, current.get(Calendar.DAY_OF_MONTH));
				} else if (type == DcDatePickerDialogFragment.TYPE_TIME) {
					dateCalendar.set(Calendar.HOUR_OF_DAY, current.get(Calendar.HOUR_OF_DAY));
					dateCalendar.set(Calendar.MINUTE, current.get(Calendar.MINUTE));
				}
				// Changes the booking's own BookingDate object in place and takes the type from
				// the picked date.
				bookingDate.setDate(dateCalendar.getTime());
				bookingDate.setType(date.getType());

				result = bookingDate;
			}
		}

		return result;
	}

	@Override
	public void onChangeTime(BookingDate bookingDate) {
		Booking booking = getCurrentBooking();
		BookingStop bookingStop = booking.getPickupStop();
		if (bookingStop != null && bookingStop.isAirport()) {
			if (bookingDate.isAsap()) {
				bookingStop.setScheduledLandingDate(null);
				bookingStop.setHoldOffTime(0);
				holdTimeView.setEnabled(false);
				populateHoldOffTime(0);
			} else {
				bookingStop.setScheduledLandingDate(bookingDate.getDate());
				holdTimeView.setEnabled(true);
				populateHoldOffTime(bookingStop.getHoldOffTime());
			}
			landingTimeView.setValue(formatUtilities.formatLandingDate(bookingDate, DateFormat.is24HourFormat(this)));
		} else {
			booking.setBookingDate(bookingDate);
			pickupTimeView.setValue(formatUtilities.formatBookingDate(bookingDate, DateFormat.is24HourFormat(this)));
		}
	}

	@Override
	protected void populateBooking(Booking booking) {
		// Refreshes the split date/time labels after the parent fills the screen from a loaded
		// booking.
		super.populateBooking(booking);
		updateViews();
	}

	private void updateViews() {
		Booking booking = getCurrentBooking();
		if (booking != null) {
			BookingDate bookingDate = booking.getBookingDate();
			BookingStop bookingStop = booking.getPickupStop();
			// Repeats the landing and hold-off sync from onChangeTime, so it also runs after each
			// date pick and each populate.
			if (bookingStop != null && bookingStop.isAirport()) {
				if (bookingDate.isAsap()) {
					bookingStop.setScheduledLandingDate(null);
					bookingStop.setHoldOffTime(0);
					holdTimeView.setEnabled(false);
					populateHoldOffTime(0);
				} else {
					bookingStop.setScheduledLandingDate(bookingDate.getDate());
					holdTimeView.setEnabled(true);
					populateHoldOffTime(bookingStop.getHoldOffTime());
				}
				if (bookingDate.isAsap()) {
					// An ASAP date shows today's date, because it carries no chosen day.
					landingDateView.setValue(formatUtilities.formatDateOnly(new Date()));
				} else {
					landingDateView.setValue(formatUtilities.formatDateOnly(bookingDate.getDate()));
				}
				landingTimeView.setValue(formatUtilities.formatLandingTimeOnly(bookingDate.getDate(), DateFormat.is24HourFormat(this)));
			} else {
				if (bookingDate.isAsap()) {
					pickupDateView.setValue(formatUtilities.formatDateOnly(new Date()));
				} else {
					pickupDateView.setValue(formatUtilities.formatDateOnly(bookingDate.getDate()));
				}
				// Uses the same condition as the Next check, so the prompt text is shown instead
				// of a time until one is picked.
				if (booking.getBookingDate().isAsap() && !timeWasSelected &&
						!propertiesProvider.getBooleanProperty("setAsapAsDefault", true)) {
					pickupTimeView.setValue(getString(R.string.select_time));
				} else {
					pickupTimeView.setValue(formatUtilities.formatTimeOnly(bookingDate.getDate(), DateFormat.is24HourFormat(this)));
				}
			}
		}
	}

	private void updateBookingDate(BookingDate bookingDate) {
		Booking booking = getCurrentBooking();
		if (booking != null) {
			booking.setBookingDate(bookingDate);
		}
	}
}
