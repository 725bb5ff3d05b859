/*
 * Wraps one SDK reward video ad for a single ad slot and forwards its lifecycle callbacks to the
 * app's VideoListener. The constructor builds the SDK ad with the internal rewardListener. load()
 * first checks the stored click and close deadlines for the slot, and reports an error instead of
 * loading while either deadline lies in the future. Clicks and closes write those deadlines, so
 * either one suppresses later loads for the configured number of seconds.
 */
package app.ads.reward;

import app.ad.bidding.AdSourceSelector.WkSourceConfig;
import app.ads.listener.VideoListener;
import app.net.config.AppContext;
import app.common.CacheKeys;
import app.util.Logger;

import android.app.Activity;

import com.zendalia.ssp.sdk.listener.RewardVideoListener;
import com.zendalia.ssp.sdk.normal.RewardVideoAd;

public class RewardVideoWrapper{

    private WkSourceConfig mWkBean;
    private VideoListener mInnerVideoListener;

    RewardVideoAd rewardVideoAd;

    public RewardVideoWrapper(final Activity activity, WkSourceConfig wkbean, final VideoListener innerVideoListener) {
        mInnerVideoListener = innerVideoListener;
        mWkBean = wkbean;
        // rewardListener is a field initializer, so it is already assigned when this constructor
        // body runs, even though it is declared further down.
        this.rewardVideoAd = new RewardVideoAd(activity, wkbean.adSlotId, rewardListener);
    }

    public void load() {
        // skip loading while a click or close limit is still running
        if (mWkBean != null && (System.currentTimeMillis() < CacheKeys.getLong(CacheKeys.keyBuilder("wk_click_limit_time"),
                mWkBean.adSlotId, 0L) || System.currentTimeMillis() < CacheKeys.getLong(CacheKeys.keyBuilder("wk_close_limit_time"), mWkBean.adSlotId, 0L))) {
            // The error goes through the same listener the SDK uses, so the app sees it as an
            // ordinary load failure.
            rewardListener.onError(-1, " loadWk: 暂无广告,请稍后重试,-1");
            Logger.error(" loadYD: 暂无广告,请稍后重试,-1");
            return;
        }
        if (rewardVideoAd != null) {
            rewardVideoAd.loadAd();
        }
    }

    public boolean isReady() {
        if (rewardVideoAd != null) {
            return rewardVideoAd.isReady();
        }
        return false;
    }

    public void onDestroy() {
        // Only drops the reference, so show() and the SDK load no longer run and isReady() returns
        // false. A load() during an active limit still reports its error through rewardListener.
        this.rewardVideoAd = null;
    }

    public void show() {
        if (rewardVideoAd != null) {
            rewardVideoAd.show();
        }
    }


    private RewardVideoListener rewardListener = new RewardVideoListener() {

        @Override
        public void onSuccess() {
            Logger.error("RewardVideoActivity:wk onSuccess");
            if (mInnerVideoListener != null) {
                mInnerVideoListener.onLoad(1);
            }
        }

        @Override
        public void onCacheSuccess() {
            Logger.error("RewardVideoActivity:wk onCacheSuccess");
        }

        @Override
        public void onCacheFailed() {
            Logger.error("RewardVideoActivity:wk onCacheFailed");
        }

        @Override
        public void onError(int errCode, String msg) {
            Logger.error("RewardVideoActivity:wk onError: code:" + errCode + " msg:" + msg);
            if (mInnerVideoListener != null) {
                // Codes 1025 and 1026 go to onAdFailed with the SDK message. Every other code,
                // including the -1 sent by load(), goes to onFail().
                if (errCode == 1025 || errCode == 1026) {
                    mInnerVideoListener.onAdFailed("播放失败: msg:" + msg);
                } else {
                    mInnerVideoListener.onFail();
                }
            }
        }

        @Override
        public void onAdShow() {
            Logger.error("RewardVideoActivity:wk onAdShow");
            if (mInnerVideoListener != null) {
                mInnerVideoListener.onAdShow();
            }
        }

        @Override
        public void onAdClose() {
            Logger.error("RewardVideoActivity:wk onAdClose");
            // Stores now plus closeLimitTime treated as seconds; for closeLimitTime 30 the slot
            // stays blocked until 30000 ms after this close.
            AppContext.putLong("wk_close_limit_time" + mWkBean.adSlotId,
                    System.currentTimeMillis() + mWkBean.closeLimitTime * 1000);
            if (mInnerVideoListener != null) {
                mInnerVideoListener.onAdClose();
            }
        }

        @Override
        public void onAdClick() {
            Logger.error("RewardVideoActivity:wk onAdClick");
            // Same deadline scheme as onAdClose but using clickLimitTime, so a click also blocks
            // later load() calls for this slot.
            AppContext.putLong("wk_click_limit_time" + mWkBean.adSlotId,
                    System.currentTimeMillis() + mWkBean.clickLimitTime * 1000);
            if (mInnerVideoListener != null) {
                mInnerVideoListener.onAdClick();
            }
        }

        @Override
        public void onPlayEnd() {
            Logger.error("RewardVideoActivity:wk onPlayEnd");
            if (mInnerVideoListener != null) {
                mInnerVideoListener.onPlayEnd();
            }
        }
    };



}
