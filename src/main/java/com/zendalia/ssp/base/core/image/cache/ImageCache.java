/*
 * Contract shared by the memory, disk and composite image caches, keyed by URL.
 */
package com.zendalia.ssp.base.core.image.cache;

public interface ImageCache {
    void clear();

    byte[] get(final String url);

    void put(final String url, final byte[] data);
}
