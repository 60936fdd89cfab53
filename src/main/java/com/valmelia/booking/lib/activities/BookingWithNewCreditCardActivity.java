/*
 * Collects new card details for a booking, adding a security-code field and a remember checkbox to
 * the card form of CreditCardDetailsActivity. injectViews binds the two extra views,
 * populateCreditCard fills them from a card, and applyViewChanges copies them into
 * creditCardChanges. processCreditCard sends creditCardChanges with the held booking through
 * creditBookingCreator, which also gets create-or-update booking responses and back navigation.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.widget.CheckBox;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.decorators.BookingHolder;
import com.valmelia.booking.lib.decorators.CreditBookingCreator;
import com.valmelia.booking.lib.dialogs.TimePickerDialogFragment;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.view.ClickablePairView;
import com.valmelia.booking.lib.view.ComboPairView;
import com.valmelia.booking.lib.view.EditablePairView;
import com.valmelia.booking.lib.view.LabeledDrawable;

@BActionBar(menu = R.menu.ab_confirm, homeViewName = "create_booking_activity")
@MenuToTextMapping(menuItemIds = R.id.menu_confirm, menuLabelAlign = LabeledDrawable.RIGHT, menuLabelIds = R.string.menu_done)
public class BookingWithNewCreditCardActivity extends CreditCardDetailsActivity implements
        ClickablePairView.OnPairClickListener, TimePickerDialogFragment.OnTimeChangeListener, ComboPairView.OnChangeSelectionListener {

    private CheckBox rememberView;
    private EditablePairView ccCvvView;

    private BookingHolder bookingHolder;
    private CreditBookingCreator creditBookingCreator;

    @Override
    protected void injectViews() {
        // Base form views are bound first, then the two views this screen adds.
        super.injectViews();
        ccCvvView = (EditablePairView) findViewById(R.id.cc_cvv);
        rememberView = (CheckBox) findViewById(R.id.cc_remember);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As on the existing-card screen, the holder and the creditBookingCreator restore their
        // state before super.onCreate.
        bookingHolder = BookingHolder.createInstance(this);
        bookingHolder.onCreate(savedInstanceState);
        creditBookingCreator = new CreditBookingCreator(this);
        creditBookingCreator.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.a_credit_card;
    }

    public Booking getCurrentBooking() {
        return bookingHolder.getCurrentBooking();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        bookingHolder.onSaveInstanceState(outState);
        creditBookingCreator.onSaveInstanceState(outState);
    }

    @Override
    protected void applyViewChanges() {
        super.applyViewChanges();
        // The code and save flag are copied after the base fields, so they travel with
        // creditCardChanges when processCreditCard sends it.
        creditCardChanges.setSecureCode(ccCvvView.getValue());
        creditCardChanges.setSave(rememberView.isChecked());
    }

    @Override
    void processCreditCard(CreditCard card) {
        // The card argument is not used; creditCardChanges is sent, with whatever applyViewChanges
        // last copied into it.
        creditBookingCreator.doCreateBooking(getCurrentBooking(), creditCardChanges);
    }

    @Override
    protected void populateCreditCard(CreditCard creditCard) {
        super.populateCreditCard(creditCard);
        // Fills the extra fields after the base form, from the same card.
        ccCvvView.setValue(creditCard.getSecureCode());
        rememberView.setChecked(creditCard.isSave());
    }

    @Override
    protected void goBack() {
        creditBookingCreator.onBackPressed(getCurrentBooking());
    }

    @Override
    public RequestManager.RequestCallback getCallbackFor(Request request) {
        // Only create-or-update booking requests go to creditBookingCreator; the base class
        // chooses the callback for all others.
        return request.getRequestType() == BookingRequestFactory.REQUEST_TYPE_CREATE_OR_UPDATE_BOOKING ? creditBookingCreator : super.getCallbackFor(request);
    }
}
