/*
 * Keeps image bytes in a SizedLruCache keyed by CacheKeys.toKey(url).
 */
package com.zendalia.ssp.base.core.image.cache;

import com.zendalia.ssp.base.util.CacheKeys;

public final class MemoryCache implements ImageCache {
    private SizedLruCache<String, byte[]> lruCache;

    public MemoryCache() {
        // The limit is an eighth of max heap, measured in bytes because sizeOf returns the array
        // length. For example, a 268435456-byte heap gives 33554432.
        this.lruCache = new SizedLruCache<String, byte[]>((int) Runtime.getRuntime().maxMemory() / 8) {
            @Override
            protected final int sizeOf(final Object o) {
                return ((byte[]) o).length;
            }
        };
    }

    @Override
    public final void clear() {
        this.lruCache.evictAll();
    }

    @Override
    public final byte[] get(final String url) {
        return this.lruCache.get(CacheKeys.toKey(url));
    }

    @Override
    public final void put(final String url, final byte[] data) {
        this.lruCache.put(CacheKeys.toKey(url), data);
    }
}
