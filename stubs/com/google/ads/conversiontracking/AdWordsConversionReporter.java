/*
 * Stand-in for the AdWords conversion tracking library: reports nothing, it logs each conversion
 * it is given to android.util.Log.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsConversionReporter {

    private static final String TAG = "AdWordsConversionReporter";

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean repeatable) {
        Log.d(TAG, "conversion " + conversionId + " label " + label + " value " + value
                + (repeatable ? " (repeatable)" : ""));
    }
}
