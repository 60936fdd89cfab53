/*
 * Treats a SpecialAddress in JSON as nothing more than its wrapped Address. Writing serializes
 * getAddressRef() through the context. Reading deserializes an Address from the same element and
 * wraps it in a new SpecialAddress, so the two directions are symmetric.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.SpecialAddress;

import java.lang.reflect.Type;

public class SpecialAddressSerializer implements com.google.gson.JsonSerializer<SpecialAddress>, JsonDeserializer<SpecialAddress> {
    
    @Override
    public JsonElement serialize(SpecialAddress src, Type typeOfSrc, JsonSerializationContext context) {
        // Going through the context instead of a separate Gson keeps the registered Address
        // factory and the exclusion strategies in effect for the wrapped address.
        return context.serialize(src.getAddressRef());
    }
    
    @Override
    public SpecialAddress deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Address address = context.deserialize(json, Address.class);
        SpecialAddress specialAddress = new SpecialAddress();
        specialAddress.setAddressRef(address);
        return specialAddress;
    }

}
