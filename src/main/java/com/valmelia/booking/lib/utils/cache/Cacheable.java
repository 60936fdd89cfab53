package com.valmelia.booking.lib.utils.cache;

/**
 * Objects stored in StrongReferenceCache are keyed by getKey(). Equal keys overwrite each other.
 */
public interface Cacheable {
    /**
     * @return get unique key for this object
     */
    public String getKey();
}
