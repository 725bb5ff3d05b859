package com.zendalia.ssp.base.core.image.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A least-recently-used map whose entries are weighed by sizeOf; past maxSize the eldest entries
 * leave.
 */
class SizedLruCache<K, V> {
    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true);
    private final int maxSize;
    private int size;

    SizedLruCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /** The weight of one value; 1 unless overridden. */
    protected int sizeOf(Object value) {
        return 1;
    }

    final synchronized V get(K key) {
        return map.get(key);
    }

    final synchronized void put(K key, V value) {
        V previous = map.put(key, value);
        size += sizeOf(value);
        if (previous != null) {
            size -= sizeOf(previous);
        }
        Iterator<Map.Entry<K, V>> eldest = map.entrySet().iterator();
        while (size > maxSize && eldest.hasNext()) {
            size -= sizeOf(eldest.next().getValue());
            eldest.remove();
        }
    }

    final synchronized void evictAll() {
        map.clear();
        size = 0;
    }
}
