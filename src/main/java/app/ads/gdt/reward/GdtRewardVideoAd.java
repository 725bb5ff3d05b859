/*
 * Loads and shows a GDT rewarded video for one ad slot. Each load is gated on per-slot click and
 * close cool-downs, and, when HjAdClient.sCategory is 1, on a daily show count below three. A
 * single RewardVideoADListener field receives every SDK event, updates adLoaded and forwards the
 * event to the caller's VideoListener. load also calls that listener directly to report refusals.
 * The order of use is: construct, load, wait for onLoad, check isReady, then show.
 */
package app.ads.gdt.reward;

import app.common.CacheKeys;
import app.ads.listener.VideoListener;
import app.ad.bidding.AdSourceSelector;
import app.net.config.AppContext;
import app.util.Logger;
import app.util.SpUtils;

import android.app.Activity;

import com.zendalia.fs.sdk.HjAdClient;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

public class GdtRewardVideoAd {

    /**
     * Set true on onADLoad and false after playback completes or a load is refused; isReady
     * depends on it.
     */
    private boolean adLoaded = false;
    private RewardVideoAD rewardVideoAd;

    private VideoListener mVideoListener;
    private AdSourceSelector.GdtSourceConfig mGdtBean;
    /**
     * Created during field initialization, before the constructor body assigns mVideoListener and
     * mGdtBean. Its callbacks read those fields only when invoked, so they see the assigned
     * values.
     */
    private RewardVideoADListener listener = new RewardVideoADListener() {

        @Override
        public void onADLoad() {
            Logger.error("RewardVideoActivity:gdt onADLoadonADLoad");
            if (mVideoListener != null) {
                // adLoaded is set only when a VideoListener exists, so without one isReady stays
                // false.
                adLoaded = true;
                mVideoListener.onLoad(2);
            }
        }

        @Override
        public void onVideoCached() {
            Logger.error("RewardVideoActivity:gdt onVideoCachedonVideoCached");

        }

        @Override
        public void onADShow() {
            Logger.error("RewardVideoActivity:gdt onADShowonADShow");
            if (mVideoListener != null) {
                mVideoListener.onAdShow();

                // The count grows only in this category, and load compares the same stored count
                // against the limit.
                if (HjAdClient.sCategory == 1) {
                    // 展示广告，数加一
                    int todayShowCount = SpUtils.getInstance().getInt(AppContext.getTodayStartMillis(), 0);
                    SpUtils.getInstance().put(AppContext.getTodayStartMillis(), ++todayShowCount);
                }
            }
        }

        @Override
        public void onADExpose() {

        }

        @Override
        public void onReward() {

        }

        @Override
        public void onADClick() {
            Logger.error("RewardVideoActivity:gdt onADClickonADClick");
            if (mVideoListener != null) {
                // The deadline is now + clickLimitTime seconds. For example, 60 gives now + 60000
                // ms, and load refuses until then. It is written only when a listener exists.
                AppContext.putLong(CacheKeys.keyBuilder("gdt_click_limit_time").append(mGdtBean.adSlotId).toString(), System.currentTimeMillis() + mGdtBean.clickLimitTime * 1000);
                mVideoListener.onAdClick();
            }
        }

        @Override
        public void onVideoComplete() {
            Logger.error("RewardVideoActivity:gdt onVideoCompleteonVideoComplete");
            if (mVideoListener != null) {
                mVideoListener.onPlayEnd();
            }
            // Cleared even without a listener, so a finished video is not reported as ready again.
            adLoaded = false;
        }

        @Override
        public void onADClose() {
            Logger.error("RewardVideoActivity:gdt onADCloseclose");
            if (mVideoListener != null) {
                // Writes the close deadline in the same way, using closeLimitTime.
                AppContext.putLong(CacheKeys.keyBuilder("gdt_close_limit_time").append(mGdtBean.adSlotId).toString(), System.currentTimeMillis() + mGdtBean.closeLimitTime * 1000);
                mVideoListener.onAdClose();
            }
        }

        @Override
        public void onError(AdError adError) {
            Logger.error("RewardVideoActivity:gdt onError" + adError.getErrorMsg());
            if (mVideoListener != null) {
                // Every error, including load refusals, reaches the caller as onFail, with no
                // message or code.
                mVideoListener.onFail();
            }
        }
    };

    public GdtRewardVideoAd(Activity activity, AdSourceSelector.GdtSourceConfig gdtBean, VideoListener videoListener) {
        mVideoListener = videoListener;
        this.mGdtBean = gdtBean;

        rewardVideoAd = new RewardVideoAD(activity, gdtBean.appId, gdtBean.adSlotId, listener);
    }

    public void load() {
        // Does nothing when no source config was given.
        if (mGdtBean != null) {
            // refuse while a click or close cool-down for this slot is still running
            if (System.currentTimeMillis() < CacheKeys.readLong(CacheKeys.keyBuilder("gdt_click_limit_time"), mGdtBean.adSlotId, 0L)
                    || System.currentTimeMillis() < CacheKeys.readLong(CacheKeys.keyBuilder("gdt_close_limit_time"), mGdtBean.adSlotId, 0L)) {

                adLoaded = false;
                // The refusal goes through the SDK listener, so the caller receives onFail
                // synchronously inside load.
                listener.onError(new AdError(-1, "在控制时间内"));
                return;
            }

            int todayShowCount = 0;
            if (HjAdClient.sCategory == 1) {
                todayShowCount = SpUtils.getInstance().getInt(AppContext.getTodayStartMillis(), 0);
                // For example, with two shows today the count is 2 and loading proceeds. After the
                // third onADShow it is 3, and every later load is refused.
                if (todayShowCount >= 3) {
                    adLoaded = false;
                    Logger.error("超过3次激励视频展示");
                    listener.onError(new AdError(-2,"超过3次激励视频展示"));
                    return;
                }
            }


            // The SDK answers later through onADLoad or onError.
            rewardVideoAd.loadAD();
        }
    }

    public void show() {
            if (rewardVideoAd != null) {
                    rewardVideoAd.showAD();
            }
        }

    public boolean isReady() {
        // Ready means an ad was received and the SDK reports it as not yet shown. Once shown,
        // hasShown makes this false even before playback ends.
        if (rewardVideoAd != null && adLoaded && !rewardVideoAd.hasShown()) {
            return true;
        }

        return false;
    }

    public void onDestroy() {
        if (rewardVideoAd != null) {
            // Drops only the reference; after this, show returns early and isReady returns false.
            rewardVideoAd = null;
        }
    }

}
