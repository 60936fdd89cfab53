/*
 * Contract for PreferenceWriter: keys lists the stored properties, write fills a map, and read
 * restores from one.
 */
package com.valmelia.booking.lib.store.preference;

import java.util.Collection;
import java.util.Map;

public interface SerializableToPreferences {
    public void read(Map<String, String> properties);

    public void write(Map<String, String> properties);

    public Collection<String> keys();
}
