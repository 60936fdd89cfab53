/*
 * Finishes reading an Everything by parsing two parts of the JSON by hand. The "bookingSettings"
 * object becomes a list of name/value BookingProperty entries. The "accountMops" array becomes the
 * list of payment types marked allowed. Each part is set only when its key is present and not
 * null, so a response lacking one leaves that property untouched.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmelia.booking.lib.model.BookingProperty;
import com.valmelia.booking.lib.model.Everything;
import com.valmelia.booking.lib.model.PaymentType;
import com.valmelia.booking.lib.utils.Utilities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Parses the booking settings and the allowed methods of payment manually.
 */
public class EverythingAdapterFactory extends TypeAdapterFactory<Everything> {

    public EverythingAdapterFactory(Class<? extends Everything> customizedClass) {
        super(customizedClass);
    }
    
    @Override
    protected void afterRead(Everything deserialized, JsonElement tree) {
        super.afterRead(deserialized, tree);
        
        JsonObject jObj = (JsonObject) tree;
        JsonElement jSettingsElement = jObj.get("bookingSettings");
        if (!isNull(jSettingsElement)) {
            JsonObject jSettings = jSettingsElement.getAsJsonObject();
            if (!isNull(jSettings)) {
                deserialized.setSettings(parseBookingProperties(jSettings));
            }
        }
        
        JsonElement element = jObj.get("accountMops");
        if (!isNull(element)) {
            // The capacity of 4 is only a starting size; the list grows if more types are allowed.
            List<PaymentType> allowedTypes = new ArrayList<PaymentType>(4);
            final JsonArray mopsArray = element.getAsJsonArray();
            
            for (int i = 0; i < mopsArray.size(); i++) {
                // Each array entry must be a JSON object with an "allowed" key. A missing key
                // makes allowedJsonElement null, and the isJsonNull call then fails.
                JsonObject mopJsonObject = (JsonObject) mopsArray.get(i);
                final JsonElement allowedJsonElement = mopJsonObject.get("allowed");
                if (!allowedJsonElement.isJsonNull()) {
                    final boolean allowed = allowedJsonElement.getAsBoolean();
                    
                    if (allowed) {
                        // When the id has no matching PaymentType the lookup yields null and the
                        // entry is dropped, so unknown ids are ignored rather than failing the
                        // read.
                        final PaymentType type = Utilities.lookupEnumBy(PaymentType.class, "code", mopJsonObject.get("id").getAsInt());
                        if (type != null) {
                            allowedTypes.add(type);
                        }
                    }
                }
            }

            // This is set even when nothing is allowed, so an array whose entries are all false or
            // null replaces the mops with an empty list.
            deserialized.setMops(allowedTypes);
        }
    }

    /**
     * Turns each top-level setting into a BookingProperty, in the object's key order. Primitives
     * go through getAsString, so the number 5 becomes "5" and the string "x" becomes x without
     * quotes. Arrays and objects keep their JSON text, so [1,2] becomes "[1,2]". A JSON null
     * becomes a null value.
     */
    private List<BookingProperty> parseBookingProperties(JsonObject jSettings) {
        List<BookingProperty> parsedSettings = new LinkedList<BookingProperty>();
        
        for (Map.Entry<String, JsonElement> entry : jSettings.entrySet()) {
            // These two keys are metadata of the settings block, not settings, so they never
            // become BookingProperty entries.
            if ("source".equals(entry.getKey()) || "lastUpdateTimestamp".equals(entry.getKey())) {
                continue;
            }
            
            String propertyValue;
            if (entry.getValue().isJsonNull()) {
                propertyValue = null;
            } else if (entry.getValue().isJsonPrimitive()) {
                propertyValue = entry.getValue().getAsString();
            } else {
                propertyValue = entry.getValue().toString();
            }
            
            parsedSettings.add(new BookingProperty(entry.getKey(), propertyValue));
        }
        
        return parsedSettings;
    }

}
