/*
 * Stores a ReferenceType's status under "activityStatus" as the enum constant name. Reading treats
 * a missing or null value as CURRENT.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmelia.booking.lib.model.ReferenceType;

public class ReferenceTypeAdapterFactory extends TypeAdapterFactory<ReferenceType> {

    public ReferenceTypeAdapterFactory(Class<? extends ReferenceType> customizedClass) {
        super(customizedClass);
    }
    
    @Override
    protected void beforeWrite(ReferenceType source, JsonElement toSerialize) {
        super.beforeWrite(source, toSerialize);
        
        JsonObject obj = (JsonObject) toSerialize;
        // getStatus() must be non-null here, otherwise name() throws NullPointerException.
        obj.addProperty("activityStatus", source.getStatus().name());
    }
    
    @Override
    protected void afterRead(ReferenceType deserialized, JsonElement tree) {
        JsonObject obj = (JsonObject) tree;
        JsonElement elem = obj.get("activityStatus");
        // valueOf is case-sensitive and throws IllegalArgumentException for any string that is not
        // exactly a constant name.
        deserialized.setStatus(isNull(elem) ? ReferenceType.Status.CURRENT : ReferenceType.Status.valueOf(elem.getAsString()));
    }

}
