/*
 * Keeps cached bytes in a single in-memory array. append builds a larger copy and swaps it in, so
 * a reader holding the previous array keeps a consistent view. read copies from a position onward,
 * and completion is only a flag with no effect on reading or appending.
 */
package com.danikula.videocache;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * {@link Cache} implementation that works with no external memory.
 *
 */
public class ByteArrayCache implements Cache {

    private volatile byte[] data;
    private volatile boolean completed;

    public ByteArrayCache() {
        this(new byte[0]);
    }

    public ByteArrayCache(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        } else {
            this.data = data;
        }
    }

    @Override
    public int read(byte[] buffer, long offset, int length) throws ProxyCacheException {
        // Offsets at or past the end return -1, which includes any offset on an empty cache.
        if (offset >= data.length) {
            return -1;
        }
        if (offset > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Too long offset for memory cache " + offset);
        }
        // offset is a position in the cached data, not in the target buffer
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data, (int) offset, data.length - (int) offset);
        // Reads at most what remains: with 10 bytes cached, offset 4 and length 8 return 6.
        int readByteCount = byteArrayInputStream.read(buffer, 0, length);
        return readByteCount;
    }

    @Override
    public int available() throws ProxyCacheException {
        // Reports the total cached length, not the bytes left from any offset.
        return data.length;
    }

    @Override
    public void append(byte[] newData, int length) throws ProxyCacheException {
        Preconditions.checkNotNull(data);
        Preconditions.checkArgument(length >= 0 && length <= newData.length);
        // Copies the first length bytes of newData. A length of 0 leaves the contents unchanged
        // but still replaces the array.
        byte[] appendedData = Arrays.copyOf(data, data.length + length);
        System.arraycopy(newData, 0, appendedData, data.length, length);
        data = appendedData;
    }

    @Override
    public void close() throws ProxyCacheException {
        // do nothing
    }

    @Override
    public void complete() {
        completed = true;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

}
