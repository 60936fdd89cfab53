/*
 * Paging, sorting and freshness parameters shared by list requests, with optional extra key-value
 * parameters. Without arguments it asks for 100 entries from index 0, sorted by id ascending, with
 * a timestamp of 0.
 */
package com.valmelia.booking.lib.network.http.request;

import com.google.gson.annotations.SerializedName;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.util.HashMap;
import java.util.Map;

public class WsRequest {

    @SerializedName("startIndex")
    private int startIndex = 0;

    @SerializedName("count")
    private int count = 100;

    @SerializedName("sortField")
    private String sortField = "id";

    @SerializedName("sortDir")
    private String sortDir = "asc";

    @SerializedName("dataNewerThanTimestamp")
    private long dataNewerThanTimestamp = 0;

    @CustomJsonRule
    private Map<String, String> additionalParams;

    /**
     * Fixed to ANDROID for every instance, with no setter.
     */
    private final String source = "ANDROID";

    public WsRequest() {
    }

    public WsRequest(int startIndex, int count, String sortField, String sortDir) {
        this.startIndex = startIndex;
        this.count = count;
        this.sortField = sortField;
        this.sortDir = sortDir;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public void setSortDir(String sortDir) {
        this.sortDir = sortDir;
    }

    public void setDataNewerThanTimestamp(final long dataNewerThanTimestamp) {
        this.dataNewerThanTimestamp = dataNewerThanTimestamp;
    }

    /**
     * Returns the live map, or null if nothing was ever added.
     */
    public Map<String, String> getAdditionalParams() {
        return additionalParams;
    }

    /**
     * Creates the map on first use; adding an existing key replaces its value.
     */
    public void addAdditionalParam(final String key, final String value) {
        if (this.additionalParams == null) {
            this.additionalParams = new HashMap<String, String>();
        }
        this.additionalParams.put(key, value);
    }
}
