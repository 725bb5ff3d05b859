// Stand-in for the video cache library's ProxyCacheException (not served by any registry).
package com.danikula.videocache;

public class ProxyCacheException extends Exception {

    public ProxyCacheException(String message) {
        super(message);
    }
}
