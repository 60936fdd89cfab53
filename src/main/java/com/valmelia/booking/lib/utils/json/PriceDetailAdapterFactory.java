/*
 * Writes a PriceDetail's type as its enum constant name and reads it back by name, after the
 * superclass hooks have run. A null type writes no key, and a missing or null "type" leaves the
 * object's type untouched.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmelia.booking.lib.model.PriceDetail;
import com.valmelia.booking.lib.utils.Utilities;

public class PriceDetailAdapterFactory extends TypeAdapterFactory<PriceDetail> {

    public PriceDetailAdapterFactory(Class<? extends PriceDetail> customizedClass) {
        super(customizedClass);
    }

    @Override
    protected void beforeWrite(PriceDetail source, JsonElement toSerialize) {
        super.beforeWrite(source, toSerialize);
        
        JsonObject obj = (JsonObject) toSerialize;
        PriceDetail.Type type = source.getType();
        if (type != null) {
            obj.addProperty("type", type.name());
        }
    }
    
    @Override
    protected void afterRead(PriceDetail deserialized, JsonElement tree) {
        super.afterRead(deserialized, tree);
        
        JsonObject obj = (JsonObject) tree;
        JsonElement element = obj.get("type");
        if (!isNull(element)) {
            // This pairs with type.name() in beforeWrite, so renaming a PriceDetail.Type constant
            // changes the JSON value expected here.
            deserialized.setType(Utilities.lookupEnumByName(PriceDetail.Type.class, element.getAsString()));
        }
    }
}
