/*
 * Holds one key-value report tagged with an Event type, with the public constants as the standard
 * keys. The text form from getReportAsString is built on first use and cached until the next put.
 */
package com.valmelia.booking.lib.log;

import java.util.HashMap;
import java.util.Map;

public class Report {
    public static final String DATE = "date";
    public static final String APP_VERSION = "app_version";
    public static final String BRAND = "brand";
    public static final String ANDROID_VERSION = "android_version";
    public static final String PHONE_MODEL = "phone_model";
    public static final String PRODUCT = "product";
    public static final String URL = "url";
    public static final String HTTP_STATUS = "http_status";
    public static final String TIME = "time";
    public static final String PREFERENCES = "preferences";
    public static final String MODE = "mode";
    public static final String STACK_TRACE = "stack_trace";

    private Event type;
    private Map<String, String> reportData = new HashMap<String, String>();
    /**
     * Marked transient, so serializers that honour the modifier skip this cached copy; null means
     * the text must be rebuilt.
     */
    private transient String asString;

    public void setType(Event type) {
        this.type = type;
    }

    public Event getType() {
        return type;
    }

    public void put(String key, String value) {
        // Dropping the cache here keeps the string form in step with the data after each put.
        asString = null;
        reportData.put(key, value);
    }

    public Map<String, String> getReportAsMap() {
        return reportData;
    }

    public String getReportAsString() {
        if(asString == null) {
            StringBuilder b = new StringBuilder();
            // Writes one "key: value" line per entry in HashMap iteration order, so the line order
            // is not fixed; a null value prints as null.
            for (Map.Entry<String, String> entry : reportData.entrySet()) {
                b.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
            asString = b.toString();
        }
        return asString;
    }
}
