package com.valmelia.booking.lib.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The envelope of every web service answer: the success flag, a message, the data list with its
 * paging values and an optional warning. Gson fills it by field name unless a custom deserializer
 * is registered for the payload type.
 */
public class WsResponse<T> {

    @SerializedName("successful")
    private boolean successful;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private List<T> data;

    @SerializedName("totalRecords")
    private long totalRecords;

    @SerializedName("startIndex")
    private long startIndex;

    @SerializedName("warning")
    private Warning warning;

    public WsResponse() {
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    /**
     * Null when the answer carries no data.
     */
    public T getFirst() {
        return data == null || data.isEmpty() ? null : data.get(0);
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public void setStartIndex(long startIndex) {
        this.startIndex = startIndex;
    }

    public Warning getWarning() {
        return warning;
    }
}
