/*
 * Turns a JSON error body into the message shown to the user, optionally followed by a localized
 * call-us text from the app resources.
 */
package com.valmelia.booking.lib.network.http.error;

import android.content.Context;

import com.google.inject.Inject;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.json.JsonSerializer;

public class BErrorParser implements ErrorParser {
    private static final String TAG = StringUtilities.tag(BErrorParser.class);

    private JsonSerializer jsonSerializer;

    private Context context;

    @Inject
    private BErrorParser(final Context context) {
        this.context = context;
        jsonSerializer = new JsonSerializer();
    }

    /**
     * Deserializes the text into ErrorResponse and takes its message. When the response asks for
     * the call-us option, the resource string is appended with a space before it unless it begins
     * with a newline, so Booking failed plus Call us gives Booking failed Call us. Any failure,
     * including unparseable or null input, yields null.
     */
    @Override
    public String parserError(final String rawText) {
        String message;
        try {
            ErrorResponse errorResponse = jsonSerializer.fromJson(ErrorResponse.class, rawText);
            message = errorResponse.getMessage();
            if (errorResponse.isNeedToShowCallUsOption()) {
                String callUsPostfix = context.getString(R.string.text_call_us);
                if (!callUsPostfix.startsWith("\n")) {
                    callUsPostfix = " " + callUsPostfix;
                }
                message += callUsPostfix;
            }
        } catch (Throwable e) {
            ApplicationLog.d(TAG, "can't deserialize json error report");
            message = null;
        }
        return message;
    }
}
