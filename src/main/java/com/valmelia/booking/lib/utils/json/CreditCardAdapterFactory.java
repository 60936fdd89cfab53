/*
 * Converts a CreditCard's type, expiration date and usage code between model values and JSON. On
 * write, the type becomes its code and the date is formatted by the default FormatUtilities. The
 * usage code becomes an "enabled" boolean unless it is UNDEFINED. On read, type and date are
 * parsed back unconditionally, while "enabled" is applied only when present and not null.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.CreditCardType;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.Utilities;

import java.util.Date;

public class CreditCardAdapterFactory extends TypeAdapterFactory<CreditCard> {

    public CreditCardAdapterFactory(Class<? extends CreditCard> customizedClass) {
        super(customizedClass);
    }

    @Override
    protected void beforeWrite(CreditCard source, JsonElement toSerialize) {
        if (!isNull(toSerialize)) {
            JsonObject obj = (JsonObject) toSerialize;
            CreditCardType type = source.getType();
            obj.addProperty("type", type != null ? type.code() : null);
            Date date = source.getExpirationDate();
            obj.addProperty("date", date != null ? FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().formatCCExpDateForJson(date) : null);
            if (source.getUsageCode() != CreditCard.UNDEFINED) {
                // Only USE_AS_DEFAULT writes true; any other defined usage code writes false, and
                // UNDEFINED writes no "enabled" key at all.
                obj.addProperty("enabled", source.getUsageCode() == CreditCard.USE_AS_DEFAULT ? true : false);
            }
        }
    }

    @Override
    protected void afterRead(CreditCard deserialized, JsonElement tree) {
        if (!isNull(tree)) {
            JsonObject obj = (JsonObject) tree;
            // Type and date must be present and non-null here. A missing key makes obj.get return
            // null, and the following call fails.
            deserialized.setType(Utilities.lookupEnumBy(CreditCardType.class, "code", obj.get("type").getAsInt()));
            deserialized.setExpirationDate(FormatUtilitiesFactory
                    .getDefaultInstance().getFormatUtilities().parseCCExpDateFromJson(obj.get("date").getAsString()));

            JsonElement enableRecord = obj.get("enabled");
            if (enableRecord != null && !enableRecord.isJsonNull()) {
                // The boolean goes to setUseAsDefault; how that maps back onto a usage code is up
                // to CreditCard.
                deserialized.setUseAsDefault(enableRecord.getAsBoolean());
            }
        }
    }

}
