/*
 * Process-wide singleton map from each Cacheable's key to the object, holding strong references so
 * entries stay until removed. getInstance creates it lazily with double-checked locking on the
 * class, relying on the volatile field to publish the built instance.
 */
package com.valmelia.booking.lib.utils.cache;

import java.util.HashMap;
import java.util.Map;

public class StrongReferenceCache {
    private static volatile StrongReferenceCache instance;

    private Map<String, Cacheable> innerCache;

    private StrongReferenceCache() {
        innerCache = new HashMap<String, Cacheable>();
    }


    public static StrongReferenceCache getInstance() {
        if (instance == null) {
            synchronized (StrongReferenceCache.class) {
                if (instance == null) {
                    instance = new StrongReferenceCache();
                }
            }
        }

        return instance;
    }

    /**
     * An object whose key is already present replaces the earlier one.
     */
    public void putToCache(Cacheable obj) {
        innerCache.put(obj.getKey(), obj);
    }

    public void removeFromCache(String key) {
        innerCache.remove(key);
    }

    public Cacheable getFromCache(String key) {
        return innerCache.get(key);
    }
}
