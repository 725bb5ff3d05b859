/*
 * Static entry point of the ad SDK: init saves the application context, sets up SdkUtil and
 * DeviceInfo, then queues crash and error reporting, dex updates, host mapping and download setup
 * on a cached thread pool. The show, request and teardown methods first call isAdInit and return
 * quietly when it fails, then delegate to NormalAdManager or to the given NativeAd. getProxy
 * lazily builds one shared video cache server from the saved context, so init must run before it.
 */
package com.zendalia.ssp.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.danikula.videocache.HttpProxyCacheServer;
import com.zendalia.ssp.base.core.task.ThreadPools;
import com.zendalia.ssp.base.core.common.DeviceInfo;
import com.zendalia.ssp.base.core.common.NetEnvironment;
import com.zendalia.ssp.base.core.download.DownloadTaskManager;
import com.zendalia.ssp.base.core.download.receiver.DownloadReceiver;
import com.zendalia.ssp.base.core.hostmapping.HostMappingCache;
import com.zendalia.ssp.base.core.render.PermissionHelper;
import com.zendalia.ssp.base.core.crash.CrashHandler;
import com.zendalia.ssp.base.core.error.ErrorReporter;
import com.zendalia.ssp.base.dex.DexManager;
import com.zendalia.ssp.base.util.Logger;
import com.zendalia.ssp.base.util.RewardVideoManager;
import com.zendalia.ssp.base.util.SdkUtil;
import com.zendalia.ssp.sdk.listener.AdListener;
import com.zendalia.ssp.sdk.listener.NativeAdListener;
import com.zendalia.ssp.sdk.listener.NativeEventListener;
import com.zendalia.ssp.sdk.normal.NativeAd;
import com.zendalia.ssp.sdk.normal.NormalAdManager;
import com.zendalia.ssp.sdk.normal.SplashAd;

import java.util.ArrayList;

public final class AdManager {

    /**
     * Built on the first getProxy call and kept afterwards; onDestroy only detaches the cache
     * listener from it.
     */
    private static HttpProxyCacheServer proxyServer;
    /**
     * Application context saved by init; getProxy reads it, so init must come first.
     */
    private static Context mContext;

    private AdManager() {
    }

    public static boolean init(Context context, String channelId) {
        return init(context, channelId, false);
    }

    /**
     * Returns false without touching any state when context is null or channelId is null or empty;
     * otherwise returns true as soon as the background work is queued, before it has run.
     */
    public static boolean init(Context context, String channelId, boolean debug) {
        if (context == null || TextUtils.isEmpty(channelId)) return false;
        mContext = context.getApplicationContext();
        // These two run on the calling thread, ahead of the queued task; isAdInit reads its state
        // from these same classes.
        SdkUtil.init(context, debug);
        DeviceInfo.init(channelId);
        ThreadPools.getCachedPool().execute(new Runnable() {
            // Captured on the calling thread when the task is built, so run() works with the
            // application context rather than the context passed in.
            private final Context applicationContext = context.getApplicationContext();

            @Override
            public final void run() {
                CrashHandler.getInstance().register();
                CrashHandler.getInstance().reportCrashes();
                ErrorReporter.getInstance().reportCachedErrors();
                ErrorReporter.getInstance().reportInstallFailure();
                DexManager.getInstance(applicationContext).startUpdate();
                HostMappingCache.getInstance();
                HostMappingCache.requestMapping();
                DownloadReceiver.registerReceiver(applicationContext);
                DownloadTaskManager.getInstance(applicationContext);
            }
        });
        return true;
    }

    /**
     * Returns the shared cache server after registering RewardVideoManager's listener for url;
     * each call registers again.
     */
    public static HttpProxyCacheServer getProxy(String url) {
        if (proxyServer == null) {
            // Limits are five cached files and 1024*1024*1024 bytes, that is 1 GiB in total.
            proxyServer = new HttpProxyCacheServer.Builder(mContext)
                    .maxCacheFilesCount(5)
                    .maxCacheSize(1024 * 1024 * 1024)
                    .build();
        }
        proxyServer.registerCacheListener(RewardVideoManager.getInstance().cacheListener, url);
        return proxyServer;
    }

    /**
     * 显示开屏广告
     */
    public static void showSplashAd(Activity activity, SplashAd splashAd) {
        // Overloads without a listener pass null through to the full form.
        showSplashAd(activity, splashAd, null);
    }

    public static void showSplashAd(Activity activity, SplashAd splashAd, AdListener adListener) {
        if (!isAdInit()) return;
        NormalAdManager.showSplashAd(activity, splashAd, adListener);
    }

    /**
     * Variant that takes a target Activity class and a slot id instead of a prepared SplashAd and
     * passes both unchanged to NormalAdManager.
     */
    public static void showSplashAd(Activity activity, Class targetClass, String adSlotId) {
        showSplashAd(activity, targetClass, adSlotId, null);
    }

    public static void showSplashAd(Activity activity, Class targetClass, String adSlotId, AdListener adListener) {
        if (!isAdInit()) return;
        NormalAdManager.showSplashAd(activity, targetClass, adSlotId, adListener);
    }

    /**
     * 页面互动弹窗广告
     */
    public static void showInsertAdView(Activity activity, String adSlotId) {
        showInsertAdView(activity, adSlotId, null);
    }

    public static void showInsertAdView(Activity activity, String adSlotId, AdListener adListener) {
        if (!isAdInit()) return;
        NormalAdManager.showInsertAdView(activity, adSlotId, adListener);
    }

    public static void showBanner(Activity activity, String adSlotId, int position) {
        showBanner(activity, adSlotId, position, null);
    }

    public static void showBanner(Activity activity, String adSlotId, int position, AdListener adListener) {
        if (!isAdInit()) return;
        NormalAdManager.showBanner(activity, adSlotId, position, adListener);
    }

    /**
     * A null nativeAd is ignored with no callback, so adListener hears nothing.
     */
    public static void reqNativeAd(NativeAd nativeAd, NativeAdListener adListener) {
        if (!isAdInit()) return;
        if (nativeAd != null) {
            nativeAd.requestAd(adListener);
        }
    }

    /**
     * Starts the request before attaching eventListener; with a null nativeAd neither happens.
     */
    public static void reqNativeEventAd(NativeAd nativeAd, NativeAdListener adListener, NativeEventListener eventListener) {
        if (!isAdInit()) return;
        if (nativeAd != null) {
            nativeAd.requestAd(adListener);
            nativeAd.setNativeEventListener(eventListener);
        }
    }

    /**
     * 请求缺少的权限
     */
    public static void requestPermission(Activity activity) {
        PermissionHelper.getInstance();
        if (activity == null) {
            Logger.warn(" activity == null");
            return;
        }

        // Collects only those of phone state, fine location and external storage write that
        // checkPermission reports as missing.
        ArrayList<String> permissions = new ArrayList<>();
        if (!PermissionHelper.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!PermissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!PermissionHelper.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        String[] permission = permissions.toArray(new String[permissions.size()]);
        if (permission != null && permission.length > 0) {
            // Runtime requests exist from API 23 on, so older releases ask nothing; the result
            // reaches the activity's onRequestPermissionsResult with request code 10001.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(permission, 10001);
            }
        } else {
            Logger.debug("没有权限需要申请");
        }
    }

    /**
     * Throws a RuntimeException on purpose unless DeviceInfo reports the ONLINE environment, where
     * it just returns.
     */
    public static void crashTest() {
        NetEnvironment netEnvironment = DeviceInfo.getNetEnvironment();
        if (netEnvironment == NetEnvironment.ONLINE) {
            return;
        }
        throw new RuntimeException("crash test");
    }

    public static void setNetEnvironment(NetEnvironment netEnvironment) {
        DeviceInfo.setNetEnvironment(netEnvironment);
    }

    /**
     * Skipped when isAdInit fails; it releases dex, the download receiver and the thread pools,
     * and the cache server only loses RewardVideoManager's listener.
     */
    public static void onDestroy() {
        if (!isAdInit()) return;
        DexManager.getInstance(SdkUtil.getContext()).release();
        DownloadReceiver.unregisterReceiver(SdkUtil.getContext());
        ThreadPools.onDestroy();
        if (proxyServer != null) {
            proxyServer.unregisterCacheListener(RewardVideoManager.getInstance().cacheListener);
        }
    }

    /**
     * True only when SdkUtil holds a context and DeviceInfo.channel is non-empty; it does not look
     * at mContext.
     */
    public static boolean isAdInit() {
        if (SdkUtil.getContext() == null || TextUtils.isEmpty(DeviceInfo.channel)) {
            Logger.debug("未初始化！Utils.getContext()==" + SdkUtil.getContext());
            return false;
        }
        return true;
    }
}
