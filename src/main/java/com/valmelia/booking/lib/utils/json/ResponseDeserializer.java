/*
 * Builds a WsResponse from the response envelope by hand. It reads the paging fields totalRecords
 * and startIndex, the message and the successful flag, then the data array. Only the first element
 * of data is deserialized, through the context as the class given to the constructor, so that
 * element still goes through the other registered adapters.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.valmelia.booking.lib.network.WsResponse;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class ResponseDeserializer<T> implements JsonDeserializer<WsResponse<T>> {

    /**
     * The raw target class for data elements; it must match T, since the cast from the context's
     * result is unchecked.
     */
    private Class clazz;

    public ResponseDeserializer(Class clazz) {
        this.clazz = clazz;
    }

    @Override
    public WsResponse<T> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        WsResponse<T> response = new WsResponse<T>();

        JsonObject jObj = (JsonObject) jsonElement;
        JsonElement elem = jObj.get("totalRecords");
        // Each of the four envelope keys must be present. These checks only handle a JSON null,
        // and a missing key leaves elem null.
        if (!elem.isJsonNull()) {
            response.setTotalRecords(elem.getAsLong());
        }

        elem = jObj.get("startIndex");
        if (!elem.isJsonNull()) {
            response.setStartIndex(elem.getAsLong());
        }

        elem = jObj.get("message");
        if (!elem.isJsonNull()) {
            response.setMessage(elem.getAsString());
        }

        elem = jObj.get("successful");
        if (!elem.isJsonNull()) {
            response.setSuccessful(elem.getAsBoolean());
        }

        // "data" must be present as an array. An empty array leaves the response's data unset.
        JsonArray array = jObj.getAsJsonArray("data");
        if (array.size() > 0) {
            response.setData(deserializeData(jsonDeserializationContext, array));
        }

        return response;
    }

    /**
     * Only index 0 is used, so a data array of three objects yields a one-element list.
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    protected List<T> deserializeData(JsonDeserializationContext jsonDeserializationContext, JsonArray array) {
        T value = jsonDeserializationContext.deserialize(array.get(0), clazz);
        return Arrays.asList(value);
    }

}
