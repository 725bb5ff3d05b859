/*
 * Holds SDK-wide endpoint and callback settings. Static getters build the ad, error, mapping,
 * crash and update endpoint templates from a host that DeviceInfo's network environment selects.
 * Two static completion callbacks are stored; getCallback prefers the primary, and
 * releaseCallbacks drains both. An instance only carries a url and a key derived from its own
 * random request id.
 */
package com.zendalia.ssp.base;

import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.video.player.widget.CompletionCallback;
import com.zendalia.ssp.base.util.CacheKeys;

import java.util.UUID;

public final class SdkConfig {
    /**
     * Shared by every instance and returned by getCallback only while primaryCallback is null.
     */
    public static CompletionCallback fallbackCallback;
    public static CompletionCallback primaryCallback;

    private String url;
    private String packageName;
    /**
     * A field initialiser runs before the constructor body, so toKey below already sees this fresh
     * UUID.
     */
    private String requestId = UUID.randomUUID().toString();

    public SdkConfig(String url, long contentLength) {
        this.url = url;
        // The key comes from requestId, not from url, so two configs built for the same url get
        // different keys.
        this.packageName = CacheKeys.toKey(requestId);
    }

    public static CompletionCallback getCallback() {
        if (primaryCallback != null) {
            return primaryCallback;
        }
        return fallbackCallback;
    }

    /**
     * Each callback is told it has completed before it is cleared, primary first, so getCallback
     * returns null afterwards.
     */
    public static void releaseCallbacks() {
        if (primaryCallback != null) {
            primaryCallback.onCompletion();
            primaryCallback = null;
        }
        if (fallbackCallback != null) {
            fallbackCallback.onCompletion();
            fallbackCallback = null;
        }
    }

    private static String getHost() {
        // ONLINE and any unlisted environment both resolve to the live host.
        switch (DeviceInfo.getNetEnvironment()) {
            case DEV:
                return "http://dev.sspapi.testhost.example/";
            case DEBUG:
                return "http://sspapi.testhost.example/";
            case SANDBOX:
                return "http://sandbox.sspapi.testhost.example/";
            case ONLINE:
                return "http://sspapi.livehost.example/";
            default:
                return "http://sspapi.livehost.example/";
        }
    }

    public static String getAdUrl() {
        // %s is a format placeholder for the JSON carried in the reqjson parameter.
        return getHost() + "v2.0/getad?reqjson=%s";
    }

    public static String getErrorUrl() {
        // Ends in '?' so query parameters can be appended directly.
        return getHost() + "RBI/error?";
    }

    public static String getMappingUrl() {
        return getHost() + "v1.0/mapping?";
    }

    public static String getCrashUrl() {
        String host;
        // Uses its own host table: SANDBOX reuses the sandbox API host, and ONLINE falls through
        // to default.
        switch (DeviceInfo.getNetEnvironment()) {
            case DEV:
                host = "http://dev.errorlog.testhost.example/";
                break;
            case DEBUG:
                host = "http://errorlog.testhost.example/";
                break;
            case SANDBOX:
                host = "http://sandbox.sspapi.testhost.example/";
                break;
            default:
                host = "http://errorlog.livehost.example/";
                break;
        }
        return host + "RBI/crash?from=%s";
    }

    public static String getUpdateUrl() {
        String updateHost;
        // DEBUG and SANDBOX share one test host, and everything else, ONLINE included, uses the
        // live update host.
        switch (DeviceInfo.getNetEnvironment()) {
            case DEV:
                updateHost = "http://dev.checkupdate.testhost.example/";
                break;
            case DEBUG:
            case SANDBOX:
                updateHost = "http://sdktest.checkupdate.testhost.example/";
                break;
            default:
                updateHost = "http://sdk.checkupdate.livehost.example/";
                break;
        }
        // Three placeholders, filled in order for svr, channel_id and app_id.
        return updateHost + "sspsdk/checkupdate?svr=%s&channel_id=%s&app_id=%s";
    }

    /**
     * Returns the key derived from the request id, not an Android package name.
     */
    public final String getPackageName() {
        return packageName;
    }

    public final String getUrl() {
        return url;
    }
}
