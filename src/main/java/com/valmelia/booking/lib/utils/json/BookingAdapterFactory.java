/*
 * Writes a Booking's payment method and status as codes instead of enum names, and maps them back
 * on read. The payment method goes out as its numeric code under the name from getJsonFieldName,
 * and the status as its JSON name. On read, both are resolved with Utilities.lookupEnumBy against
 * those same fields, so the write and read mappings must stay matched.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingStatus;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.utils.Utilities;

import java.util.Locale;

public class BookingAdapterFactory extends TypeAdapterFactory<Booking> {

    public BookingAdapterFactory(Class<? extends Booking> customizedClass) {
        super(customizedClass);
    }

    @Override
    protected void beforeWrite(Booking source, JsonElement toSerialize) {
        super.beforeWrite(source, toSerialize);
        JsonObject obj = (JsonObject) toSerialize;

        String jsonFieldName = getJsonFieldName("methodOfPayment");
        PaymentType paymentType = source.getMethodOfPayment();
        // Unlike status, a null payment type still writes the key, with a JSON null value.
        obj.addProperty(jsonFieldName, paymentType == null ? null : paymentType.code());

        BookingStatus status = source.getStatus();
        if (status != null) {
            obj.addProperty("status", status.getJsonName());
        }
    }

    @Override
    protected void afterRead(Booking deserialized, JsonElement tree) {
        JsonObject obj = (JsonObject) tree;
        
        String jsonFieldName = getJsonFieldName("methodOfPayment");
        JsonElement element = obj.get(jsonFieldName);
        if (!isNull(element)) {
            // The code is read with getAsInt, so a non-numeric value in this field throws instead
            // of being skipped.
            deserialized.setMethodOfPayment(Utilities.lookupEnumBy(PaymentType.class, "code", obj.get(jsonFieldName).getAsInt()));
        }

        element = obj.get("status");
        if (!isNull(element)) {
            BookingStatus status = Utilities.lookupEnumBy(BookingStatus.class, "jsonName", element.getAsString().toLowerCase(Locale.ENGLISH));
            deserialized.setStatus(status);
        }
       
    }

}
