/*
 * Holds one location sample: a timestamp kept as its JSON string, plus latitude and longitude,
 * with database column names prefixed mp_. It is Serializable and has a copy constructor that
 * copies all three fields.
 */
package com.valmelia.booking.lib.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;

import java.io.Serializable;

public class MapPoint implements Serializable {

    @SerializedName("timestamp")
    @DatabaseField(columnName = "mp_timestamp")
    private String timestamp;

    @SerializedName("latitude")
    @DatabaseField(columnName = "mp_lat")
    private double latitude;

    @SerializedName("longitude")
    @DatabaseField(columnName = "mp_long")
    private double longitude;

    public MapPoint() {
    }

    public MapPoint(MapPoint mapPoint) {
        this.timestamp = mapPoint.timestamp;
        this.latitude = mapPoint.latitude;
        this.longitude = mapPoint.longitude;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Parses the stored string through the default format utilities on every call; nothing is
     * cached, so changing the timestamp changes the next result.
     */
    public long getTimestampAsLong() {
        return FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().parseTimestampFromJson(timestamp);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
