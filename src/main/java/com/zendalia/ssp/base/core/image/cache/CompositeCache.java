/*
 * Layers a memory cache over a disk cache. Reads check memory first, writes go to both levels, and
 * clear calls clear on both.
 */
package com.zendalia.ssp.base.core.image.cache;

public final class CompositeCache implements ImageCache {
    private DiskCache diskCache;
    private MemoryCache memoryCache;

    public CompositeCache() {
        this.memoryCache = new MemoryCache();
        this.diskCache = new DiskCache();
    }

    @Override
    public final void clear() {
        this.memoryCache.clear();
        this.diskCache.clear();
    }

    @Override
    public final byte[] get(final String url) {
        byte[] data;
        // A memory hit skips the disk; a disk hit is copied into memory so the next get is served
        // there.
        if ((data = this.memoryCache.get(url)) == null && (data = this.diskCache.get(url)) != null) {
            this.memoryCache.put(url, data);
        }
        return data;
    }

    @Override
    public final void put(final String url, final byte[] data) {
        this.memoryCache.put(url, data);
        this.diskCache.put(url, data);
    }
}
