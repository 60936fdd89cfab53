/*
 * Turns a numeric request type from BookingRequestFactory into the work that executes it.
 * getImplementation picks an Operation class by switching on the type, and getOperationForType has
 * Injector build an instance of that class. getRequestContext separately classifies each type as
 * operations or sales. That is where each OC/SC pair differs, since the two types in a pair share
 * one operation class. Both switches need updating together when a type is added; an unlisted type
 * gets a null operation and the sales context.
 */
package com.valmelia.booking.lib.network.datadroid.booking;

import com.valmelia.booking.lib.network.datadroid.booking.operation.AddressByPointOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.AddressWithCorrectionByPatternOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.ApplyProfileOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.CancelBookingOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.ChangePasswordOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.CompleteBookingOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.ConfirmCompletionWithDefaultGratuitiesOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.CreateOrUpdateBookingOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.DeleteCreditCardsOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.DeleteFavouriteOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.LoadBookingsOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.LoadDataAndCreateBookingOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.LoginOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.LogoutOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.PrepareRemindOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.RegisterOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.RemindOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.SendPriceOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.UpdateContactOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.UpdateCreditCardOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.UpdateFavouriteOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.UpdateGratuitiesSettingsOperation;
import com.valmelia.booking.lib.network.datadroid.booking.operation.ValidateUserDetailsOperation;
import com.valmelia.booking.lib.network.datadroid.service.RequestService;
import com.valmelia.booking.lib.services.Injector;

public final class BookingRestRequestService extends RequestService {
    /**
     * Hold the same numbers as BookingRequestFactory.CONTEXT_SALES and CONTEXT_OPERATIONS;
     * changing one side alone would make the two sets disagree.
     */
    private static final int CONTEXT_SALES = 1;
    private static final int CONTEXT_OPERATIONS = 2;

    @Override
    public Operation getOperationForType(int type) {
        // Injector is asked only for classes listed in getImplementation; an unknown type returns
        // null here instead of throwing.
        Class<? extends Operation> operationClass = getImplementation(type);
        if (operationClass != null) {
            return Injector.getInstance().inject(operationClass);
        } else {
            return null;
        }
    }

    @Override
    protected int getRequestContext(int type) {
        // Nine types are listed as operations; every other value, including the _FROM_SC and _SC
        // pattern types and unknown ids, falls to the sales context. For example type 24 returns 2
        // and type 25 returns 1, though both run UpdateFavouriteOperation.
        switch (type) {
            case BookingRequestFactory.REQUEST_TYPE_PRICE:
            case BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING:
            case BookingRequestFactory.REQUEST_TYPE_CANCEL_BOOKING:
            case BookingRequestFactory.REQUEST_TYPE_ADDRESS_BY_POINT:
            case BookingRequestFactory.REQUEST_TYPE_LOAD_DATA_AND_CREATE_BOOKING:
            case BookingRequestFactory.REQUEST_TYPE_CONFIRM_BOOKING_COMPLETION:
            case BookingRequestFactory.REQUEST_TYPE_CONFIRM_COMPLETION_WITH_DEFAULT_GRATUITIES:
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_OC:
            case BookingRequestFactory.REQUEST_TYPE_ADDRESSES_WITH_CORRECTION_BY_PATTERN_OC:
                return CONTEXT_OPERATIONS;
            default:
                return CONTEXT_SALES;
        }
    }

    private Class<? extends Operation> getImplementation(int type) {
        // There is no default branch, so operationClass stays null for any id not listed, such as
        // 0.
        Class<? extends Operation> operationClass = null;
        switch (type) {
            case BookingRequestFactory.REQUEST_TYPE_PRICE:
                operationClass = SendPriceOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_LOGIN:
                operationClass = LoginOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_LOGOUT:
                operationClass = LogoutOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_REGISTER:
                operationClass = RegisterOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_APPLY_PROFILE:
                operationClass = ApplyProfileOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_PREPARE_REMIND:
                operationClass = PrepareRemindOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_REMIND:
                operationClass = RemindOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING:
                operationClass = CreateOrUpdateBookingOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_ADDRESS_BY_POINT:
                operationClass = AddressByPointOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_CANCEL_BOOKING:
                operationClass = CancelBookingOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_DELETE_FAVOURITE:
                operationClass = DeleteFavouriteOperation.class;
                break;
            // Both favourite-update types share one class; only getRequestContext tells them
            // apart.
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_OC:
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_FAVOURITE_FROM_SC:
                operationClass = UpdateFavouriteOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_CONTACT:
                operationClass = UpdateContactOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_CHANGE_PASSWORD:
                operationClass = ChangePasswordOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_LOAD_DATA_AND_CREATE_BOOKING:
                operationClass = LoadDataAndCreateBookingOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_CREDIT_CARD:
                operationClass = UpdateCreditCardOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_LOAD_BOOKINGS:
                operationClass = LoadBookingsOperation.class;
                break;
            // Completion confirmation runs CompleteBookingOperation, whose name differs from the
            // request type's.
            case BookingRequestFactory.REQUEST_TYPE_CONFIRM_BOOKING_COMPLETION:
                operationClass = CompleteBookingOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_UPDATE_GRATUITIES_SETTINGS:
                operationClass = UpdateGratuitiesSettingsOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_CONFIRM_COMPLETION_WITH_DEFAULT_GRATUITIES:
                operationClass = ConfirmCompletionWithDefaultGratuitiesOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_VALIDATE_USER_DATA:
                operationClass = ValidateUserDetailsOperation.class;
                break;
            case BookingRequestFactory.REQUEST_TYPE_DELETE_CREDIT_CARDS:
                operationClass = DeleteCreditCardsOperation.class;
                break;
            // Like the favourite pair, both pattern-search types run one class and differ only in
            // context.
            case BookingRequestFactory.REQUEST_TYPE_ADDRESSES_WITH_CORRECTION_BY_PATTERN_OC:
            case BookingRequestFactory.REQUEST_TYPE_ADDRESSES_WITH_CORRECTION_BY_PATTERN_SC:
                operationClass = AddressWithCorrectionByPatternOperation.class;
                break;
        }
        return operationClass;
    }
}
