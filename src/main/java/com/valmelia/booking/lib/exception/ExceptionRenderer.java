/*
 * Turns a BookingException into the text shown to the user. getUiMessage prefers the exception's
 * own custom message and passes it, with the exception's context, to FormatUtilities to add a
 * phone number. Otherwise getUiMessageByCode picks a string resource, first by exception type and
 * then by first error code. Strings come from the FormatUtilities obtained at construction.
 * Messages for invalid phone numbers are finished by a BookingPropertiesProvider fetched lazily
 * from the Injector.
 */
package com.valmelia.booking.lib.exception;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.services.BookingPropertiesProvider;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.utils.FormatUtilities;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

public class ExceptionRenderer {

    /**
     * Taken from the default factory once, in the constructor, and used for every lookup after
     * that.
     */
    private FormatUtilities formatUtilities;
    /**
     * Stays null until the first phone-validation code is rendered; see getPropertiesProvider.
     */
    private BookingPropertiesProvider propertiesProvider;

    public ExceptionRenderer() {
        this.formatUtilities = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities();
    }

    public String getUiMessage(BookingException ex) {
        String customErrorMessage = ex.getCustomErrorMessage();
        // A null or empty custom message falls through to the code lookup. Here the context is
        // passed as stored, so 0 reaches FormatUtilities unchanged; the code path maps 0 to 1
        // through getExceptionContext. For DataNotConsistenceForBookingCreationException, any set
        // mask bit produces a custom message, so this branch wins.
        return !StringUtilities.isNullOrEmpty(customErrorMessage)
           ? formatUtilities.getMessageWithPhone(customErrorMessage, ex.getContext())
           : getUiMessageByCode(ex);
    }

    protected String getUiMessageByCode(BookingException ex) {
        String uiMsg;

        // The type checks come before any code, so an AuthenticationException or PaymentException
        // gets its fixed message whatever codes it holds.
        if (ex instanceof AuthenticationException) {
            uiMsg = getString(R.string.error_unauthorized);
        } else if (ex instanceof PaymentException) {
            uiMsg = getString(R.string.error_paypal_integration);
        } else {
            // Only the first code is used. For example, codes [1006, 1013] render the passenger
            // phone message and 1013 is ignored. Case labels must stay distinct across the
            // BookingException, CommunicationException and ValidationException constants, because
            // a duplicate value would not compile.
            if (!Utilities.isNullOrEmpty(ex.getCodes())) {
                switch (ex.getCodes().get(0)) {
                    case BookingException.ERROR_UNKNOWN://Unknown exception
                        uiMsg = getString(R.string.error_unknown);
                        break;
                    // 503 and 500 render the same internal-server text, formatted with a phone
                    // number for the exception's context.
                    case CommunicationException.CONNECTION_ERROR:
                        uiMsg = formatUtilities.getMessageWithPhone(R.string.error_internal_server, getExceptionContext(ex));
                        break;
                    case CommunicationException.INTERNAL_SERVER_ERROR:
                        uiMsg = formatUtilities.getMessageWithPhone(R.string.error_internal_server, getExceptionContext(ex));
                        break;
                    case CommunicationException.RESPONSE_PARSING_ERROR:
                        uiMsg = getString(R.string.error_unknown);
                        break;

                    case ValidationException.ERROR_B_PICKUP:
                        uiMsg = getString(R.string.error_pickup);
                        break;
                    case ValidationException.ERROR_B_DROP:
                        uiMsg = getString(R.string.error_drop);
                        break;
                    case ValidationException.ERROR_B_DUPLICATIONS:
                        uiMsg = getString(R.string.error_duplications);
                        break;
                    case ValidationException.ERROR_B_PICKUP_TIME:
                        uiMsg = getString(R.string.error_pickup_time);
                        break;
                    case ValidationException.ERROR_PASSENGER_EMAIL:
                        uiMsg = getString(R.string.error_passenger_email);
                        break;
                    case ValidationException.ERROR_PASSENGER_PHONE:
                        // The three phone-validation cases pass the localized base message to the
                        // properties provider, which returns the final text. ERROR_REMIND_PHONE
                        // reuses the profile phone string.
                        uiMsg = getPropertiesProvider().getInvalidPhoneMsg(getString(R.string.error_passenger_phone));
                        break;
                    case ValidationException.ERROR_PASSENGER_NAME:
                        uiMsg = getString(R.string.error_passenger_name);
                        break;
                    case ValidationException.ERROR_CC_NUMBER:
                        uiMsg = getString(R.string.error_cc_number);
                        break;
                    case ValidationException.ERROR_CC_HOLDER:
                        uiMsg = getString(R.string.error_cc_holder);
                        break;
                    case ValidationException.ERROR_CC_EXP_DATE:
                        uiMsg = getString(R.string.error_cc_date);
                        break;
                    case ValidationException.ERROR_CC_CVV:
                        uiMsg = getString(R.string.error_cc_cvv);
                        break;
                    case ValidationException.ERROR_P_AC_NUMBER:
                        uiMsg = getString(R.string.error_p_ac_number);
                        break;
                    case ValidationException.ERROR_P_EMAIL:
                        uiMsg = getString(R.string.error_p_email);
                        break;
                    case ValidationException.ERROR_P_PHONE:
                        uiMsg = getPropertiesProvider().getInvalidPhoneMsg(getString(R.string.error_p_phone));
                        break;
                    case ValidationException.ERROR_P_NAME:
                        uiMsg = getString(R.string.error_p_name);
                        break;
                    case ValidationException.ERROR_P_EMPTY_PASSWORD:
                        uiMsg = getString(R.string.error_p_password);
                        break;
                    case ValidationException.ERROR_REMIND_PHONE:
                        uiMsg = getPropertiesProvider().getInvalidPhoneMsg(getString(R.string.error_p_phone));
                        break;
                    case ValidationException.ERROR_REMIND_CODE:
                        uiMsg = getString(R.string.error_remind_code);
                        break;
                    case ValidationException.ERROR_B_REFERENCE:
                        uiMsg = getString(R.string.error_reference);
                        break;
                    case ValidationException.ERROR_FAV_INC_ALIAS:
                        uiMsg = getString(R.string.error_fav_inc_alias);
                        break;
                    case ValidationException.ERROR_FAV_DUP_ALIAS:
                        uiMsg = getString(R.string.error_fav_dup_alias);
                        break;
                    case ValidationException.ERROR_B_DIRECTED_BOOKING:
                        // Unlike the server-error cases, this overload and the one for unknown
                        // destinations take no context argument.
                        uiMsg = formatUtilities.getMessageWithPhone(R.string.error_b_directed);
                        break;
                    case ValidationException.ERROR_B_EMPTY_SERVICE:
                        uiMsg = getString(R.string.error_b_empty_service);
                        break;
                    case ValidationException.ERROR_CHANGE_PASS_EMPTY_PASSWORD:
                        uiMsg = getString(R.string.error_change_pass_empty_password);
                        break;
                    case ValidationException.ERROR_CHANGE_PASS_LONG_PASSWORD:
                        uiMsg = getString(R.string.error_change_pass_long_password);
                        break;
                    case ValidationException.ERROR_CHANGE_PASS_DIFFERENT_PASSWORD:
                        uiMsg = getString(R.string.error_change_pass_diff_password);
                        break;
                    case ValidationException.ERROR_B_UNKNOWN_DESTINATION_BOOKING:
                        uiMsg = formatUtilities.getMessageWithPhone(R.string.error_b_unknown_destination);
                        break;
                    case ValidationException.ERROR_P_EMPTY_PHONE:
                        uiMsg = getString(R.string.error_p_empty_phone);
                        break;
                    case ValidationException.ERROR_B_NO_INTERNET_CONNECTION:
                        uiMsg = getString(R.string.error_connection);
                        break;
                    case ValidationException.ERROR_B_CREDIT_CARD_REQUIRED:
                        uiMsg = getString(R.string.message_no_credit_card);
                        break;
                    case ValidationException.ERROR_B_AIRPORT_MEETING_TYPE_IS_EMPTY:
                        uiMsg = getString(R.string.error_airport_meeting_type_is_empty);
                        break;
                    case ValidationException.ERROR_B_NEED_PICKUP_SELECT_TIME:
                        uiMsg = getString(R.string.error_please_select_time);
                        break;
                    case ValidationException.ERROR_UNSUPPORTED_PAYMENT_TYPE:
                        uiMsg = formatUtilities.getMessageWithPhone(R.string.error_unsupported_payment_type, getExceptionContext(ex));
                        break;
                    // Any code without a case, including unrecognised server codes, falls back to
                    // the unknown-error text.
                    default:
                        uiMsg = getString(R.string.error_unknown);
                }
            } else {
                // Reached when the exception carries no codes, such as one made with a plain
                // constructor and never given codes.
                uiMsg = getString(R.string.error_unknown);
            }
        }

        return uiMsg;
    }

    /**
     * Forwards the resource id and optional format arguments to FormatUtilities. Subclasses can
     * override it to change where strings come from.
     */
    protected String getString(int id, String... args) {
        return formatUtilities.getString(id, args);
    }

    // falls back to context 1 when the exception carries none
    protected int getExceptionContext(BookingException e) {
         // Example: context 0 becomes 1, and context 3 stays 3.
         return e.getContext() == 0 ? 1 : e.getContext();
    }

    private BookingPropertiesProvider getPropertiesProvider() {
        // Resolved from the Injector on first use and cached for later calls, so a renderer that
        // never sees a phone error never touches the Injector.
        if (propertiesProvider == null) {
            propertiesProvider = Injector.getInstance().inject(BookingPropertiesProvider.class);
        }
        return propertiesProvider;
    }
}
