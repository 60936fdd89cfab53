/*
 * Formatter variant that replaces the inherited date patterns and labels dates near today.
 * formatDate tries today, then tomorrow, then yesterday, wrapping the formatted time with the
 * matching label through makeTodayDate. Otherwise it returns the bare formatted date.
 * formatBookingDate adds the ASAP case on top of that.
 */
package com.valmelia.booking.lib.utils;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.BookingDate;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DcFormatUtilities extends FormatUtilities {

    public DcFormatUtilities() {
        // Both time patterns leave out the year, while the date-only pattern keeps it.
        dateTimeFormat24 = new SimpleDateFormat("dd MMM, HH:mm", LocaleUtilities.getLocale());
        dateTimeFormat12 = new SimpleDateFormat("dd MMM, hh:mm a", LocaleUtilities.getLocale());
        dateOnlyFormat = new SimpleDateFormat("dd MMM yyyy", LocaleUtilities.getLocale());
    }

    @Override
    public String formatBookingDate(final BookingDate bDate, final boolean use24HourFormat) {
        String date = "";
        if (bDate != null) {
            Date innerDate = bDate.getDate();
            // An ASAP booking that carries a date is formatted like any other. Only an ASAP
            // booking without a date gets the asap_ext text, and a null booking date yields an
            // empty string.
            if (bDate.isAsap() && innerDate == null) {
                date = resources.getString(R.string.asap_ext);
            } else {
                date = formatDate(innerDate, use24HourFormat);
            }
        }
        return date;
    }

    @Override
    public String formatDate(final Date dateObj, final boolean use24HourFormat) {
        String date = "";
        if (dateObj != null) {
            if (DateUtilities.isToday(dateObj)) {
                date = makeTodayDate(R.string.today, formatDateTime(dateObj, use24HourFormat));
            } else if (DateUtilities.isTomorrow(dateObj)) {
                date = makeTodayDate(R.string.tomorrow, formatDateTime(dateObj, use24HourFormat));
            } else if (DateUtilities.isYesterday(dateObj)) {
                date = makeTodayDate(R.string.yesterday, formatDateTime(dateObj, use24HourFormat));
            } else {
                date = formatDateTime(dateObj, use24HourFormat);
            }
        }
        return date;
    }

    @Override
    public String formatCurrency(double value) {
        // The dollar sign is put in front of whatever currencyFormat produces, so "12.50" becomes
        // "$12.50".
        return "$" + currencyFormat.format(value);
    }

}
