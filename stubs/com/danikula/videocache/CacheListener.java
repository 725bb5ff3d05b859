// Stand-in for the video cache library's CacheListener (not served by any registry).
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {

    /** Called as more of url is cached in cacheFile; percentsAvailable ends at 100. */
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
