/*
 * Base for card-editing screens: the action bar spinner is hidden on create and set from
 * inProgress on each resume. The confirm menu item becomes a call to getCreditCardForProcessing
 * followed by processCreditCard, both supplied by subclasses.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.model.CreditCard;

public abstract class CreditCardBaseActivity extends ProgressBaseActivity {

    public static final String EXTRA_CREDIT_CARD = "com.dalmerio.booking.android.extra.credit_card";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // inProgress comes from ProgressBaseActivity; applying it again on resume keeps the
        // spinner in step after returning to the screen.
        setSupportProgressBarIndeterminateVisibility(inProgress);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The base class gets the first chance; confirm is handled only when it declines, and any
        // other unhandled item returns false.
        if (!super.onOptionsItemSelected(item)) {
            if (R.id.menu_confirm == item.getItemId()) {
                CreditCard creditCard = getCreditCardForProcessing();
                processCreditCard(creditCard);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * @see #processCreditCard(CreditCard)
     * @return the credit card to be processed on confirm
     */
    abstract CreditCard getCreditCardForProcessing();

    /**
     * Processes the credit card confirmed by the user
     * @param creditCard the card to process
     */
    abstract void processCreditCard(CreditCard creditCard);

}
