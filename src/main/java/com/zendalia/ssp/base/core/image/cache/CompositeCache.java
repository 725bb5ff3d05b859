package com.zendalia.ssp.base.core.image.cache;

/**
 * Lookup order is memory, then disk. A disk hit is copied into memory so the next lookup skips the
 * disk. put writes to both.
 */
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
    public final byte[] get(final String s) {
        byte[] array;
        if ((array = this.memoryCache.get(s)) == null && (array = this.diskCache.get(s)) != null) {
            this.memoryCache.put(s, array);
        }
        return array;
    }

    @Override
    public final void put(final String s, final byte[] array) {
        this.memoryCache.put(s, array);
        this.diskCache.put(s, array);
    }
}
