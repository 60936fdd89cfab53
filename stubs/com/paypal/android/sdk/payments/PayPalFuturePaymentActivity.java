/*
 * Stand-in for the PayPal Android SDK: the screen where the user consents to future payments. The
 * stand-in answers unpaid: it finishes at once with RESULT_CANCELED.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

public class PayPalFuturePaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
