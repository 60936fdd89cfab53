/*
 * Maps an Address to and from JSON under property names that differ from its getters: the alias
 * goes to "alias", the address text to "details" and the special place type to "typeOrdinal". On
 * read, each value is set back only when its key is present and not null, so a missing key leaves
 * that Address field as it was.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmelia.booking.lib.model.Address;

public class AddressAdapterFactory extends TypeAdapterFactory<Address> {

    public AddressAdapterFactory(Class<? extends Address> customizedClass) {
        super(customizedClass);
    }

    @Override
    protected void beforeWrite(Address source, JsonElement toSerialize) {
        // The cast assumes an Address always serializes to a JSON object; an array or primitive
        // here would throw ClassCastException.
        JsonObject jObj = (JsonObject) toSerialize;
        jObj.addProperty("alias", source.getAlias());
        jObj.addProperty("details", source.getAddress());
        jObj.addProperty("typeOrdinal", source.getSpecialPlaceType());
    }

    @Override
    protected void afterRead(Address deserialized, JsonElement tree) {
        JsonObject obj = (JsonObject) tree;
        JsonElement elem = obj.get("alias");
        if (!isNull(elem)) {
            deserialized.setAlias(elem.getAsString());
        }

        elem = obj.get("details");
        if (!isNull(elem)) {
            deserialized.setAddress(elem.getAsString());
        }

        elem = obj.get("typeOrdinal");
        if (!isNull(elem)) {
            deserialized.setSpecialPlaceType(elem.getAsInt());
        }
    }

}
