/*
 * Holds a list of ids and a name to serialize them under; both fields are marked @CustomJsonRule
 * rather than @SerializedName, and the list is stored as passed.
 */
package com.valmelia.booking.lib.network.http.request;

import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.util.List;

public class IdListRequest {

    public IdListRequest(final List<Long> ids, final String serializeName) {
        this.ids = ids;
        this.serializeName = serializeName;
    }

    @CustomJsonRule
    private List<Long> ids;

    @CustomJsonRule
    private String serializeName;

    public List<Long> getIds() {
        return ids;
    }

    public String getSerializeName() {
        return serializeName;
    }
}
