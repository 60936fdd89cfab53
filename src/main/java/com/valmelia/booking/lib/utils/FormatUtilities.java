/*
 * Turns booking model values (dates, payment and card types, statuses, stops, references, prices)
 * into display strings from Android string resources, and converts dates to and from the JSON text
 * forms dd/MM/yyyy HH:mm and MM yyyy. initialize must run before any method that reads a resource,
 * because resources is a static field filled only there. The shared formats are static and read
 * LocaleUtilities.getLocale when the class loads, so the locale must be set first. The day-level
 * formats are per instance and protected, and formatCurrency can be overridden, so subclasses can
 * change those outputs.
 */
package com.valmelia.booking.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.AirportMeetingType;
import com.valmelia.booking.lib.model.BookingDate;
import com.valmelia.booking.lib.model.BookingStatus;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.CreditCardType;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.model.Reference;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FormatUtilities {

    private static final String TAG = StringUtilities.tag(FormatUtilities.class);

    /**
     * Static formats are shared by every instance and subclass; they are built once with the
     * locale LocaleUtilities holds when this class loads, so later locale changes do not reach
     * them.
     */
    private static final SimpleDateFormat timeOnlyFormat12 =
            new SimpleDateFormat("hh:mm a", LocaleUtilities.getLocale());
    private static final SimpleDateFormat timeOnlyFormat24 =
            new SimpleDateFormat("HH:mm", LocaleUtilities.getLocale());
    private static final SimpleDateFormat jsonDateFormat =
            new SimpleDateFormat("dd/MM/yyyy HH:mm", LocaleUtilities.getLocale());
    private static final SimpleDateFormat ccExpirationDateFormat =
            new SimpleDateFormat("MMM yy", LocaleUtilities.getLocale());
    private static final SimpleDateFormat jsonCcExpirationDateFormat =
            new SimpleDateFormat("MM yyyy", LocaleUtilities.getLocale());

    /**
     * Grouping and decimal symbols come from the JVM default locale at class load, not from
     * LocaleUtilities; the static block fixes exactly two decimals, so under a UK default 1234.5
     * becomes 1,234.50.
     */
    protected static final NumberFormat currencyFormat = NumberFormat.getNumberInstance();

    /**
     * Set only by initialize; every method that looks up a string dereferences it, so calls before
     * initialize fail with a NullPointerException.
     */
    protected static Resources resources;

    /**
     * Instance formats for dates other than yesterday, today and tomorrow; they are protected so a
     * subclass can swap the patterns, and formatDateTime picks the 24-hour or the 12-hour AM/PM
     * one.
     */
    protected SimpleDateFormat dateTimeFormat24 =
            new SimpleDateFormat("dd-MMM, HH:mm", LocaleUtilities.getLocale());
    protected SimpleDateFormat dateTimeFormat12 =
            new SimpleDateFormat("dd-MMM, hh:mm a", LocaleUtilities.getLocale());
    protected SimpleDateFormat dateOnlyFormat =
            new SimpleDateFormat("dd-MMM", LocaleUtilities.getLocale());

    static {
        currencyFormat.setMinimumFractionDigits(2);
        currencyFormat.setMaximumFractionDigits(2);
    }

    /**
     * Builds the relative-day text: a date today at 14:30 in 24-hour mode gives the today label, a
     * comma and a space, then 14:30. A blank label leaves just the time, and whitespace counts as
     * blank because the trimming String overload is used.
     */
    protected static String makeTodayDate(int todayStringId, String dateString) {
        StringBuilder sb = new StringBuilder();
        String dayString = resources.getString(todayStringId);

        if (!StringUtilities.isNullOrEmpty(dayString)) {
            sb.append(dayString).append(", ");
        }

        sb.append(dateString);

        return sb.toString();
    }

    public static void initialize(Resources resources) {
        FormatUtilities.resources = resources;
    }

    /**
     * Returns null both for null input and for text that does not match the day/month/year 24-hour
     * pattern, and logs only the latter, as a warning.
     */
    public Date parseDateFromJson(String date) {
        Date result = null;

        if (date != null) {
            try {
                result = jsonDateFormat.parse(date);
            } catch (ParseException e) {
                ApplicationLog.w(TAG, "Can't parse date from " + date, e);
            }
        }

        return result;
    }

    /**
     * Same parsing as parseDateFromJson but yields epoch milliseconds; null or unparsable input
     * returns 0, which a caller cannot tell apart from the epoch itself.
     */
    public long parseTimestampFromJson(String date) {
        long timestamp = 0;
        if (date != null) {
            try {
                timestamp = jsonDateFormat.parse(date).getTime();
            } catch (ParseException e) {
                ApplicationLog.e(TAG, "Can't parse date from " + date, e);
            }
        }
        return timestamp;
    }

    public String formatLandingDate(BookingDate date, boolean is24HourFormat) {
        String text;

        // A missing date and an ASAP booking both show the landed text rather than a time;
        // otherwise formatDate picks the relative or the full form.
        if (date == null || date.isAsap()) {
            text = resources.getString(R.string.booking_landed);
        } else {
            Date innerDate = date.getDate();
            text = formatDate(innerDate, is24HourFormat);
        }

        return text;
    }

    public String formatBookingDate(BookingDate date, boolean is24HourFormat) {
        String text;

        // Four outcomes: null gives an empty string, ASAP with no date gives the plain ASAP text,
        // and ASAP with a date fills the asap_with_date template with formatDate's output. Any
        // other booking gets formatDate alone, which is empty when the inner date is null.
        if (date == null) {
            text = "";
        } else {
            Date innerDate = date.getDate();
            if (date.isAsap()) {
                if (innerDate == null) {
                    text = resources.getString(R.string.asap_ext);
                } else {
                    text = resources.getString(R.string.asap_with_date, formatDate(innerDate, is24HourFormat));
                }
            } else {
                text = formatDate(innerDate, is24HourFormat);
            }
        }

        return text;
    }

    public String formatDateForJson(Date date) {
        return date == null ? null : jsonDateFormat.format(date);
    }

    public String formatBookingDateForJson(BookingDate date) {
        // The literal ASAP is the wire value and is not localised; a non-ASAP BookingDate must
        // carry a date, since SimpleDateFormat.format throws on null.
        return date == null ? "" : date.isAsap() ? "ASAP" : jsonDateFormat.format(date.getDate());
    }

    public String formatPayment(PaymentType paymentType) {
        String text;

        // Null and any constant not listed below both map to the unknown text, so a new
        // PaymentType never throws here.
        if (paymentType == null) {
            text = resources.getString(R.string.unknown);
        } else {
            switch (paymentType) {
                case ACCOUNT_TYPE:
                    text = resources.getString(R.string.account);
                    break;

                case CREDIT:
                    text = resources.getString(R.string.credit);
                    break;

                case CASH:
                    text = resources.getString(R.string.cash);
                    break;

                case PAYPAL:
                    text = resources.getString(R.string.paypal);
                    break;
                default:
                    text = resources.getString(R.string.unknown);
            }
        }

        return text;
    }

    public String formatCreditCard(CreditCard creditCard) {
        // The card number goes into the booking_cc_number_format template as a format argument
        // through getString; a null card gives an empty string.
        return creditCard == null ?
                "" :
                getString(R.string.booking_cc_number_format, creditCard.getNumber());
    }

    public CharSequence formatBookingStop(Context context, BookingStop stop) {
        CharSequence sequence;

        // A non-blank alias wins and comes back as a SpannableString styled with text_alias over
        // its whole length. Otherwise the address is returned, prefixed by the notes and a space
        // when the stop is a meeting place with non-blank notes.
        if (stop == null) {
            sequence = "";
        } else {
            String alias = stop.getAlias();
            if (StringUtilities.isNullOrEmpty(alias)) {
                if (stop.isMeetingPlace()) {
                    String notes = stop.getNotes();
                    sequence = !StringUtilities.isNullOrEmpty(notes) ? notes + " " + stop.getAddress() : stop.getAddress();
                } else {
                    sequence = stop.getAddress();
                }
            } else {
                SpannableString spannableString = new SpannableString(alias);
                spannableString.setSpan(
                        new TextAppearanceSpan(context, R.style.text_alias),
                        0, alias.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sequence = spannableString;
            }
        }

        return sequence;
    }

    public String formatCurrency(double currency) {
        // The pound sign is placed before the two-decimal number, so 3.5 gives £3.50 under a UK
        // default locale; subclasses override this for other currencies.
        return "£" + currencyFormat.format(currency);
    }

    public String formatCreditCardType(CreditCardType type) {
        String text;

        if (type == null) {
            text = "";
        } else {
            // Unlike formatPayment, a constant missing from this switch throws
            // IllegalArgumentException, so a new CreditCardType needs a case here.
            switch (type) {
                case AMEX:
                    text = resources.getString(R.string.cc_amex);
                    break;

                case MASTERCARD:
                    text = resources.getString(R.string.not_localize_cc_mastercard);
                    break;

                case SWITCH_SOLO:
                    text = resources.getString(R.string.not_localize_cc_solo);
                    break;
                case VISA_DELTA:
                    text = resources.getString(R.string.not_localize_cc_visa);
                    break;
                case DISCOVER:
                    text = resources.getString(R.string.not_localize_cc_discover);
                    break;
                case DINERS_CLUB:
                    text = resources.getString(R.string.not_localize_cc_diners_club);
                    break;
                case JCB:
                    text = resources.getString(R.string.not_localize_cc_jcb);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown credit card type");
            }
        }

        return text;
    }

    public String formatCCExpirationDate(Date date) {
        // The display form is abbreviated month plus two-digit year; the JSON forms below use
        // two-digit month plus four-digit year.
        return date == null ? "" : ccExpirationDateFormat.format(date);
    }

    public String formatCCExpDateForJson(Date date) {
        return date == null ? "" : jsonCcExpirationDateFormat.format(date);
    }

    public Date parseCCExpDateFromJson(String json) {
        Date date = null;

        // A string that does not match month and four-digit year yields null, with no log entry.
        try {
            date = jsonCcExpirationDateFormat.parse(json);
        } catch (ParseException e) {
        }

        return date;
    }

    public String formatBookingStatus(BookingStatus status) {
        String text;

        if (status == null) {
            text = "";
        } else {
            // Each listed BookingStatus maps to its own string; any other constant throws, while
            // null yields an empty string.
            switch (status) {
                case BOOKED:
                    text = resources.getString(R.string.status_booked);
                    break;

                case ALLOCATED:
                    text = resources.getString(R.string.status_allocated);
                    break;

                case ON_ROUTE:
                    text = resources.getString(R.string.status_on_route);
                    break;

                case ARRIVED:
                    text = resources.getString(R.string.status_arrived);
                    break;

                case IN_PROGRESS:
                    text = resources.getString(R.string.status_in_progress);
                    break;

                case COMPLETED:
                    text = resources.getString(R.string.status_completed);
                    break;

                case CANCELLED:
                    text = resources.getString(R.string.status_cancelled);
                    break;

                case COA:
                    text = resources.getString(R.string.status_coa);
                    break;

                default:
                    throw new IllegalArgumentException("unknown status");
            }
        }

        return text;
    }

    public String getString(int id, String... args) {
        // args become format arguments for the resource string, so positional placeholders in it
        // are filled in order.
        return resources.getString(id, args);
    }

    public String formatDate(Date date, boolean is24HourFormat) {
        // Checks today, then tomorrow, then yesterday, and each of these gives the day label plus
        // the time only; any other date gets day, abbreviated month and time from formatDateTime.
        // For a 24-hour date tomorrow at 09:05, the result is the tomorrow label, a comma and
        // 09:05.
        return date == null ? "" :
                DateUtilities.isToday(date) ?
                        makeTodayDate(R.string.today, formatTimeOnly(date, is24HourFormat)) :
                        DateUtilities.isTomorrow(date) ?
                                makeTodayDate(R.string.tomorrow, formatTimeOnly(date, is24HourFormat)) :
                                DateUtilities.isYesterday(date) ?
                                        makeTodayDate(R.string.yesterday, formatTimeOnly(date, is24HourFormat)) :
                                        formatDateTime(date, is24HourFormat);
    }

    protected String formatDateTime(Date date, boolean is24HourFormat) {
        // There is no null check here: formatDate guards against null before reaching this, and
        // direct callers must do the same.
        return is24HourFormat ? dateTimeFormat24.format(date) : dateTimeFormat12.format(date);
    }

    public String formatDateOnly(Date date) {
        return date == null ? "" : dateOnlyFormat.format(date);
    }

    public String formatTimeOnly(Date date, boolean is24HourFormat) {
        // A null date here means an ASAP booking, so the ASAP text replaces the time; 12-hour
        // output ends with the locale's AM/PM marker.
        return date == null ? resources.getString(R.string.asap_ext) :
                is24HourFormat ? timeOnlyFormat24.format(date) : timeOnlyFormat12.format(date);
    }

    /**
     * IF date is null we are assume that it represents landing so "landed" text is displayed
     */
    public String formatLandingTimeOnly(Date date, boolean is24HourFormat) {
        return date == null ? resources.getString(R.string.booking_landed)
                : formatTimeOnly(date, is24HourFormat);
    }

    public String formatReferenceValues(List<Reference> references) {

        // Joins only non-blank values with a comma and a space, then cuts the final two
        // characters, so values A, blank and B give A, B. Returns null when the list is null or
        // empty, or holds no non-blank value.
        if (!Utilities.isNullOrEmpty(references)) {

            StringBuilder builder = new StringBuilder();

            for (Reference ref : references) {

                String val = ref.getValue();

                if (!StringUtilities.isNullOrEmpty(val)) {
                    builder.append(val).append(", ");
                }
            }

            if (builder.length() > 0) {
                return builder.substring(0, builder.length() - 2);
            }
        }

        return null;
    }

    public String formatReferences(List<Reference> references) {

        // Unlike formatReferenceValues, every reference contributes its type name and a colon even
        // when its value is blank. So PO with 12 and Dept with a blank value give PO: 12, Dept:
        // followed by a space. Each reference needs a non-null reference type.
        if (!Utilities.isNullOrEmpty(references)) {

            StringBuilder builder = new StringBuilder();

            for (Reference ref : references) {

                String refName = ref.getReferenceType().getName();
                String refValue = ref.getValue();

                builder.append(refName).append(": ");

                if (!StringUtilities.isNullOrEmpty(refValue)) {
                    builder.append(refValue);
                }

                builder.append(", ");
            }

            if (builder.length() > 0) {
                return builder.substring(0, builder.length() - 2);
            }
        }

        return null;
    }

    public String getMessageWithPhone(int id) {
        // Fills only the sales and operations placeholders; a bare [phone] placeholder stays in
        // place, unlike in the overload that takes a request context.
        String message = getString(id);

        return message
                .replace("[phone_sales]", getString(R.string.not_localize_phone_number_sales))
                .replace("[phone_operations]", getString(R.string.not_localize_phone_number_operations));
    }

    public String getMessageWithPhone(int id, int context) {
        // Resolves the resource id first, then replaces all three placeholders through the String
        // overload.
        return getMessageWithPhone(getString(id), context);
    }

    /**
     * Replaces [phone] with phone number depending on specified context
     */
    public String getMessageWithPhone(String message, int context) {
        // The generic [phone] is resolved through getPhoneForContext, so the same message text can
        // show either number depending on the request context.
        return message
                .replace("[phone_sales]", getString(R.string.not_localize_phone_number_sales))
                .replace("[phone_operations]", getString(R.string.not_localize_phone_number_operations))
                .replace("[phone]", getPhoneForContext(context));
    }

    /**
     * Context 2 gives the operations number, any other context the sales number
     */
    public String getPhoneForContext(int requestContext) {
        return requestContext == BookingRequestFactory.CONTEXT_OPERATIONS ?
                getString(R.string.not_localize_phone_number_operations) :
                getString(R.string.not_localize_phone_number_sales);
    }

    public String formatAirportMeetingType(AirportMeetingType airportMeetingType) {
        // Returns null, not an empty string, both for a null type and for any constant besides the
        // two handled.
        String text = null;

        if (airportMeetingType != null) {
            switch (airportMeetingType) {
                case MEET_GREET:
                    text = getString(R.string.meet_greet);
                    break;

                case WILL_CALL:
                    text = getString(R.string.will_call);
                    break;
            }
        }

        return text;
    }
}
