// Stand-in for the video cache library's Cache (not served by any registry): the storage that
// ByteArrayCache implements, with only the members it has.
package com.danikula.videocache;

public interface Cache {

    int available() throws ProxyCacheException;

    int read(byte[] buffer, long offset, int length) throws ProxyCacheException;

    void append(byte[] data, int length) throws ProxyCacheException;

    void close() throws ProxyCacheException;

    void complete() throws ProxyCacheException;

    boolean isCompleted();
}
