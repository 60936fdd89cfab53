package com.valmelia.booking.lib.utils;

/**
 * The platform LRU cache, counted in entries, with a check for a key that neither creates nor
 * touches the entry.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }

    public boolean hasInCache(K key) {
        return snapshot().containsKey(key);
    }
}
