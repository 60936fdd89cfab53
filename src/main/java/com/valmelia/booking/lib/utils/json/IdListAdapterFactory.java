/*
 * Writes an IdListRequest's id collection into its JSON object as an array. The key name is
 * supplied by the request itself, and the array tree is built by the factory's gson.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmelia.booking.lib.network.http.request.IdListRequest;

public class IdListAdapterFactory extends TypeAdapterFactory<IdListRequest> {

    public IdListAdapterFactory(Class<? extends IdListRequest> customizedClass) {
        super(customizedClass);
    }
    
    @Override
    protected void beforeWrite(IdListRequest source, JsonElement toSerialize) {
        super.beforeWrite(source, toSerialize);
        
        JsonObject jObj = (JsonObject) toSerialize;
        String name = source.getSerializeName();
        JsonElement array = gson.toJsonTree(source.getIds());
        // If the name matches a property already on the object, add replaces that property with
        // the id array.
        jObj.add(name, array);
    }
    
}
