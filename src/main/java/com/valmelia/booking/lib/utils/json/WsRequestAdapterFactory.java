/*
 * Gson factory for a request class: after the delegate has serialized a request, it copies each
 * entry of the request's additional-params map into the top-level JSON object as a string
 * property.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmelia.booking.lib.network.http.request.WsRequest;

import java.util.Map;

public class WsRequestAdapterFactory extends TypeAdapterFactory<WsRequest> {

	public WsRequestAdapterFactory(Class<? extends WsRequest> customizedClass) {
		super(customizedClass);
	}
	
	@Override
	protected void beforeWrite(WsRequest source, JsonElement toSerialize) {
		super.beforeWrite(source, toSerialize);

		JsonObject jObj = (JsonObject)toSerialize;
		// An entry whose key matches a reflected field replaces that member, since addProperty
		// overwrites existing keys.
		if (source.getAdditionalParams() != null) {
			for (Map.Entry<String, String> entry : source.getAdditionalParams().entrySet()) {
				jObj.addProperty(entry.getKey(), entry.getValue());
			}
		}		
	}
}
