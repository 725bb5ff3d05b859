/*
 * Runs a rewarded video as a waterfall over an ordered list of configured sources, each served by
 * a wk or gdt wrapper. The constructor fetches the list and keeps one wrapper per type in its
 * fields. loadAd loads the source at channelIndex, and mInnerVideoListener handles each wrapper
 * callback. A failure moves channelIndex forward and loads the next source until the list runs
 * out, when the caller gets onFail and the index returns to 0. A successful load records its
 * channel in channelSuccess, which show() uses, and the static ishowing flag stops a second show
 * from starting while one ad is on screen.
 */
package com.zendalia.fs.sdk;

import app.common.CacheKeys;
import app.ad.bidding.AdSourceSelector;
import app.ad.bidding.AdSourceSelector.AdSourceConfig;
import app.ad.bidding.AdSourceSelector.GdtSourceConfig;
import app.ad.bidding.AdSourceSelector.WkSourceConfig;
import app.ads.listener.VideoListener;
import app.ads.gdt.reward.GdtRewardVideoAd;
import app.ads.reward.RewardVideoWrapper;
import app.util.FileUtils;
import app.util.Logger;

import android.app.Activity;

import com.zendalia.fs.sdk.listener.HjVideolistener;

import java.util.ArrayList;

public class HjVideoAd {
    /**
     * Static, so it is shared by every instance: set on onAdShow, cleared on onAdClose and checked
     * by show().
     */
    public static boolean ishowing = false;
    private RewardVideoWrapper wkRewardVideo;
    private GdtRewardVideoAd gdtRewardVideo;
    private HjVideolistener mVideoListener;
    private String TAG = "RewardVideoActivity:Hj_fusion_VideoAd:  ";
    private ArrayList<AdSourceConfig> sources;
    /**
     * Configuration codes reported by loadAd: 157 empty source list, 158 requests not allowed, 159
     * no configuration for the slot; otherwise 0.
     */
    private int currentState;
    private boolean loading = false;
    /**
     * Index in sources of the source being loaded; onFailCheck advances it, and it returns to 0
     * when the waterfall ends, an ad shows or onDestroy runs.
     */
    public int channelIndex = 0;
    /**
     * Channel from the last onLoad, 0 until then; show() picks the wrapper by it.
     */
    private int channelSuccess = 0;

    public HjVideoAd(String adslotId, Activity mActivity, HjVideolistener videolistener) {
        if (mActivity == null || adslotId == null) {
            return;
        }
        mVideoListener = videolistener;
        if (FileUtils.isRequestAllowed()) {
            AdSourceSelector selector = FileUtils.getAdInfo(adslotId);
            if (selector != null) {
                sources = selector.selectSources(adslotId);
                // A list of more than four sources matches no case, so no wrappers are built and
                // each load falls through every source to onFail.
                switch (sources.size()) {
                    case 0:
                        currentState = 157;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        initRewardAd(mActivity, sources);
                        break;
                }
            } else {
                currentState = 159;
            }
        } else {
            currentState = 158;
        }
    }

    private void initRewardAd(Activity activity, ArrayList<AdSourceConfig> sources) {
        Logger.error(CacheKeys.builder("RewardVideoActivity init channel: ").append(sources.size()).toString());
        channelIndex = 0;
        // Each source of type 1 or 2 builds a new wrapper into the matching field, so a repeated
        // type leaves the later source's wrapper in place; other types build nothing.
        for (int i = 0; i < sources.size(); i++) {
            switch (sources.get(i).sourceType) {
                case 1:
                    initWkVideo(activity, sources.get(i), mInnerVideoListener);
                    break;
                case 2:
                    initGdt(activity, sources.get(i), mInnerVideoListener);
                    break;
            }
        }
    }

    private void initWkVideo(Activity activity, AdSourceConfig adSourceConfig, VideoListener videoListener) {
        WkSourceConfig sourceConfig = (WkSourceConfig) adSourceConfig;
        Logger.error(CacheKeys.builder("RewardVideoActivity wk: init :").append(sourceConfig.adSlotId).toString());
        wkRewardVideo = new RewardVideoWrapper(activity, sourceConfig, videoListener);
    }

    private void initGdt(Activity activity, AdSourceConfig adSourceConfig, VideoListener videoListener) {
        GdtSourceConfig sourceConfig = (GdtSourceConfig) adSourceConfig;
        Logger.error(CacheKeys.builder("RewardVideoActivity gdt: init ").append(sourceConfig.adSlotId).toString());
        gdtRewardVideo = new GdtRewardVideoAd(activity, sourceConfig, videoListener);
    }

    private VideoListener mInnerVideoListener = new VideoListener() {
        @Override
        public void onFail() {
            Logger.error(TAG + "onFail currentState: channelIndex");
            // onFailCheck either starts the next source, keeping this failure from the caller, or
            // resets the waterfall; only in the second case is loading cleared and onFail
            // forwarded.
            if (!onFailCheck()) {
                loading = false;
                if (mVideoListener != null) {
                    channelIndex = 0;
                    mVideoListener.onFail();
                }
            }
        }

        @Override
        public void onLoad(int channel) {
            Logger.error(TAG + "onSuccess channel: " + channel);
            // Recorded so show() uses the wrapper that loaded, whatever channelIndex is at show
            // time.
            channelSuccess = channel;
            loading = false;
            if (mVideoListener != null) mVideoListener.onSuccess();
        }

        @Override
        public void onAdShow() {
            Logger.error(TAG + "onAdShow");
            ishowing = true;
            loading = false;
            channelIndex = 0;
            if (mVideoListener != null) mVideoListener.onAdShow();
        }

        @Override
        public void onAdClose() {
            Logger.error(TAG + "onAdClose");
            ishowing = false;
            loading = false;
            if (mVideoListener != null) mVideoListener.onAdClose();
        }

        @Override
        public void onAdClick() {
            Logger.error(TAG + "onAdClick");
            loading = false;
            if (mVideoListener != null) mVideoListener.onAdClick();
        }

        @Override
        public void onAdFailed(String message) {
            Logger.error(TAG + "onAdFailed msg:" + message);
            loading = false;
            if (mVideoListener != null) mVideoListener.onAdFailed(message);
        }

        @Override
        public void onPlayEnd() {
            Logger.error(TAG + "onPlayEnd");
            loading = false;
            if (mVideoListener != null) mVideoListener.onPlayEnd();
        }
    };

    private boolean onFailCheck() {
        try {
            // Example with [wk, gdt]: wk fails at index 0, 2 > 1 holds, so index 1 loads gdt; if
            // gdt fails, 2 > 2 is false, the index returns to 0 and false is returned.
            if (sources != null && sources.size() > (channelIndex + 1)) {
                channelIndex++;
                // loading must be cleared first, or the nested loadAd would stop at its guard.
                loading = false;
                loadAd();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        channelIndex = 0;
        return false;
    }

    public void loadAd() {
        if (loading) {
            return;
        } else {
            loading = true;
        }
        // No source at channelIndex covers a null list and an empty list; then the configuration
        // codes are reported with their number and any other state gets the generic message.
        if (sources != null && sources.size() > channelIndex) {
            CacheKeys.appendLog(new StringBuilder().append(TAG).append("loadChannel: "), sources.get(channelIndex).sourceType);
            switch (sources.get(channelIndex).sourceType) {
                // A source without a wrapper fails like a load, so the next source is tried.
                case 1:
                    if (wkRewardVideo != null) wkRewardVideo.load();
                    else mInnerVideoListener.onFail();
                    break;
                case 2:
                    if (gdtRewardVideo != null) gdtRewardVideo.load();
                    else mInnerVideoListener.onFail();
                    break;
                // An unknown source type clears loading and reports nothing.
                default:
                    loading = false;
                    break;
            }
        } else {
            loading = false;
            switch (currentState) {
                case 157:
                case 158:
                case 159:
                    if (mVideoListener != null)
                        mVideoListener.onAdFailed(CacheKeys.builder("广告位配置出错 code:").append(currentState).toString());
                    break;
                default:
                    if (mVideoListener != null) mVideoListener.onAdFailed("广告请求失败,请重试.");
            }
        }
    }

    public boolean isReady() {
        try {
            if (sources == null) return false;
            if (sources.size() <= channelIndex) return false;
            // Only the source at channelIndex is checked, not the channel that reported onLoad.
            switch (sources.get(channelIndex).sourceType) {
                case 1:
                    if (wkRewardVideo == null) return false;
                    return wkRewardVideo.isReady();
                case 2:
                    if (gdtRewardVideo != null) {
                        return gdtRewardVideo.isReady();
                    } else {
                        return false;
                    }
                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public void show() {
        try {
            if (ishowing) return;
            // Before any onLoad, channelSuccess is 0 and nothing is shown.
            switch (channelSuccess) {
                case 1:
                    if (wkRewardVideo != null) wkRewardVideo.show();
                    break;
                case 2:
                    if (gdtRewardVideo != null) gdtRewardVideo.show();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        if (gdtRewardVideo != null) gdtRewardVideo.onDestroy();
        if (wkRewardVideo != null) wkRewardVideo.onDestroy();
        // Resetting the index makes the next loadAd begin at the first source.
        channelIndex = 0;
    }
}
