/*
 * Pays for a booking with a card passed in the intent extra, asking only for its security code.
 * bookingHolder and creditBookingCreator restore their state before super.onCreate and save theirs
 * after the base class. getCreditCardForProcessing puts the typed code on the card, and
 * processCreditCard hands a card and the held booking to creditBookingCreator, which also receives
 * create-or-update booking responses and back navigation.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.decorators.BookingHolder;
import com.valmelia.booking.lib.decorators.CreditBookingCreator;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.view.LabeledDrawable;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@BActionBar(menu = R.menu.ab_confirm, homeViewName = "create_booking_activity")
@ContentView(R.layout.a_booking_with_existed_card)
@MenuToTextMapping(menuItemIds = R.id.menu_confirm, menuLabelAlign = LabeledDrawable.RIGHT, menuLabelIds = R.string.menu_done)
public class BookingWithExistedCreditCardActivity extends CreditCardBaseActivity {

    private BookingHolder bookingHolder;
    private CreditBookingCreator creditBookingCreator;

    private CreditCard creditCard;

    @InjectView(R.id.cc_cvv) private EditText cvvCodeView;
    @InjectView(R.id.cc_confirm_text) private TextView confirmText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both helpers are created and restored from the saved bundle before super.onCreate runs.
        bookingHolder = BookingHolder.createInstance(this);
        bookingHolder.onCreate(savedInstanceState);
        creditBookingCreator = new CreditBookingCreator(this);
        creditBookingCreator.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so confirmText is set once the base class has finished.
        afterView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        bookingHolder.onSaveInstanceState(outState);
        creditBookingCreator.onSaveInstanceState(outState);
    }

    public Booking getCurrentBooking() {
        return bookingHolder.getCurrentBooking();
    }

    void afterView() {
        CreditCard creditCard = getCreditCard();
        confirmText.setText(getString(R.string.cc_pay_using, creditCard.getNumber()));
    }

    private CreditCard getCreditCard() {
        // Reads the extra once and caches it; afterView and getCreditCardForProcessing dereference
        // the result, so the screen needs the extra.
        if (creditCard == null) {
            creditCard = getIntent().getParcelableExtra("com.dalmerio.booking.android.extra.credit_card");
        }
        return creditCard;
    }

    @Override
    CreditCard getCreditCardForProcessing() {
        CreditCard creditCard = getCreditCard();
        // The code is written onto the cached card, so each attempt replaces the previous one.
        creditCard.setSecureCode(cvvCodeView.getText().toString());
        return creditCard;
    }

    @Override
    void processCreditCard(CreditCard card) {
        creditBookingCreator.doCreateBooking(getCurrentBooking(), card);
    }

    @Override
    public RequestManager.RequestCallback getCallbackFor(Request request) {
        // Only create-or-update booking requests go to creditBookingCreator; the base class
        // chooses the callback for all others.
        return request.getRequestType() == BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING ? creditBookingCreator : super.getCallbackFor(request);
    }

    @Override
    protected void goBack() {
        // Back navigation is handed to creditBookingCreator with the current booking instead of
        // the base behaviour.
        creditBookingCreator.onBackPressed(getCurrentBooking());
    }
}
