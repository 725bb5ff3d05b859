/*
 * Process-wide holder, reached through getInstance, for the current reward-video ad, its listener
 * and the ready and showing flags. Its cacheListener receives video cache progress, tells the
 * listener once when caching reaches 100%, and fires the ad's type-21 tracking URLs at that
 * moment. onDestroy clears all of this shared state.
 */
package com.zendalia.ssp.base.util;

import com.danikula.videocache.CacheListener;
import com.zendalia.ssp.base.core.ad.listener.TrackerTaskListener;
import com.zendalia.ssp.base.core.request.json.AdRequest;
import com.zendalia.ssp.base.core.track.TrackManager;
import com.zendalia.ssp.sdk.listener.RewardVideoListener;

import java.io.File;

/**
 * 激励视频管理类
 */
public class RewardVideoManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile RewardVideoManager instance;

    public AdRequest mAd;
    private RewardVideoListener listener;
    public boolean isReady = false;
    public boolean isShowing = false;

    public static RewardVideoManager getInstance() {
        if (instance == null) {
            synchronized (RewardVideoManager.class) {
                if (instance == null) {
                    instance = new RewardVideoManager();
                }
            }
        }
        return instance;
    }

    public final void setListener(RewardVideoListener mListener) {
        listener = mListener;
    }

    public final RewardVideoListener getListener() {
        return listener;
    }

    public final void onDestroy() {
        listener = null;
        mAd = null;
        isReady = false;
        isShowing = false;
    }

    public CacheListener cacheListener = new CacheListener() {

        @Override
        public final void onCacheAvailable(File file, String url, final int percentsAvailable) {
            Logger.error("RewardVideo:progress: " + percentsAvailable);
            //缓存完成后只通知一次
            if (mAd != null && !mAd.cacheReported) {
                // At 100% with no listener nothing is marked, so a later 100% callback after
                // setListener still reports.
                if (percentsAvailable == 100 && listener != null) {
                    // Set before notifying, so repeated 100% callbacks do not report again.
                    mAd.cacheReported = true;
                    listener.onCacheSuccess();
                    if (mAd.getTrackingUrls(21).size() > 0) {
                        TrackManager.sendTracksWithCallback(21, new TrackerTaskListener() {
                            @Override
                            public final void onComplete() {

                            }
                        }, mAd.getTrackingUrls(21));
                        // The type-21 entry is removed from urlsByType after sending.
                        mAd.urlsByType.remove(21);
                    }
                }
            }
        }
    };
}
